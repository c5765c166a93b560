// Stand-in for Minecraft 1.20.1 (the host): a villager's data (its profession).
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerProfession profession;

    public VillagerData(VillagerProfession profession) { this.profession = profession; }

    public VillagerProfession m_35571_() { return profession; }

    /**
     * The game's copy also keeps type and level.
     */
    public VillagerData m_35565_(VillagerProfession profession) { return new VillagerData(profession); }
}
