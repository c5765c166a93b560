// Stand-in for Minecraft 1.20.1 (the host): the attribute suppliers by entity type: vanilla's own for its living types,
// and what the host adds from Forge's EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Only the listed types have suppliers here, so m_22297_ gives null for every other vanilla living
 * type, which the game covers.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Vanilla's values: the player, zombies, skeletons, the villager, the phantom and the undead horses.
        AttributeSupplier.Builder monster = Mob.m_21552_().m_22266_(Attributes.f_22281_);
        AttributeSupplier zombie = new AttributeSupplier.Builder(monster.m_22265_()).m_22268_(Attributes.f_22277_, 35.0)
                .m_22268_(Attributes.f_22279_, 0.23).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0).m_22265_();
        AttributeSupplier skeleton = new AttributeSupplier.Builder(monster.m_22265_()).m_22268_(Attributes.f_22279_, 0.25).m_22265_();
        AttributeSupplier undeadHorse = Mob.m_21552_().m_22268_(Attributes.f_22276_, 15.0).m_22268_(Attributes.f_22279_, 0.2).m_22265_();
        SUPPLIERS.put(EntityType.f_20532_, LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22265_());
        SUPPLIERS.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
        for (EntityType<?> type : new EntityType<?>[] {EntityType.f_20501_, EntityType.f_20458_, EntityType.f_20530_, EntityType.f_20562_})
            SUPPLIERS.put(type, zombie);
        for (EntityType<?> type : new EntityType<?>[] {EntityType.f_20524_, EntityType.f_20481_, EntityType.f_20497_}) SUPPLIERS.put(type, skeleton);
        SUPPLIERS.put(EntityType.f_20492_, Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 48.0).m_22265_());
        SUPPLIERS.put(EntityType.f_20509_, monster.m_22265_());
        SUPPLIERS.put(EntityType.f_20502_, undeadHorse);
        SUPPLIERS.put(EntityType.f_20525_, undeadHorse);
    }

    @Nullable
    public static AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.get(type); }

    /** Records the supplier of a living entity type (what EntityAttributeCreationEvent.put hands over). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
