// Stand-in for Minecraft 1.20.1 (the host): a villager (its villager data kept).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.f_35585_);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData m_7141_() { return villagerData; }

    /**
     * The game also clears trade offers on a profession change.
     */
    public void m_34375_(VillagerData data) { this.villagerData = data; }
}
