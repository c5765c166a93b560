// Stand-in for Minecraft 1.20.1 (the host): a plain EntityType written from the mod's callers, not the real one.
// It keeps its factory, category, size and fire immunity; registry names come from Forge's entity type registry
// (vanilla types also know their own name).
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Husk> f_20458_ = vanilla("husk", Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F));
    public static final EntityType<WitherSkeleton> f_20497_ = vanilla("wither_skeleton", Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20719_().m_20699_(0.7F, 2.4F));
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ZombieVillager> f_20530_ = vanilla("zombie_villager", Builder.<ZombieVillager>m_20704_(ZombieVillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> f_20450_ = vanilla("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Boat> f_20552_ = vanilla("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
    public static final EntityType<Player> f_20532_ = vanilla("player", Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    // Types the mod only compares against: no stand-in class, so they create nothing.
    public static final EntityType<Mob> f_20562_ = vanilla("drowned", Builder.<Mob>m_20704_(null, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Mob> f_20524_ = vanilla("skeleton", Builder.<Mob>m_20704_(null, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Mob> f_20481_ = vanilla("stray", Builder.<Mob>m_20704_(null, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Mob> f_20509_ = vanilla("phantom", Builder.<Mob>m_20704_(null, MobCategory.MONSTER).m_20699_(0.9F, 0.5F));
    public static final EntityType<Mob> f_20502_ = vanilla("zombie_horse", Builder.<Mob>m_20704_(null, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F));
    public static final EntityType<Mob> f_20525_ = vanilla("skeleton_horse", Builder.<Mob>m_20704_(null, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        ForgeRegistry.of(Registries.f_256939_).register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** Makes the entity named by the tag's "id" and loads it from the tag. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        ResourceLocation id = new ResourceLocation(tag.m_128461_("id"));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return Optional.empty();
        Entity entity = type.m_20615_(level);
        if (entity == null) return Optional.empty();
        entity.m_20258_(tag);
        return Optional.of(entity);
    }

    /** Makes the entity from the tag and hands it to the function (passengers are not restored). */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        return m_20642_(tag, level).map(onLoaded).orElse(null);
    }

    /** Players and types without a factory are not saved with their level. */
    public boolean m_20584_() { return factory != null && this != f_20532_; }

    /** The holder of this type under its registry name (the stand-in binds no tags to entity types). */
    public Holder.Reference<EntityType<?>> m_204041_() {
        return Holder.Reference.standAlone(ResourceKey.m_135785_(Registries.f_256939_, m_20613_(this)));
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) { return m_204041_().m_203656_(tag); }

    @Nullable
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() { return dimensions; }

    public boolean m_20672_() { return fireImmune; }

    public Component m_20676_() {
        ResourceLocation key = m_20613_(this);
        // For an unregistered type this gives "entity.unregistered". The real class gives
        // "entity.unregistered_sadface".
        return Component.m_237115_(key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.'));
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "EntityType[unregistered]" : key.toString();
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /**
         * The range is ignored here. The real builder stores it as the type's client tracking
         * range.
         */
        public Builder<T> m_20702_(int range) { return this; }

        /**
         * The interval is ignored here. The real builder stores it as the type's update interval.
         */
        public Builder<T> m_20717_(int interval) { return this; }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, dimensions, fireImmune);
        }
    }
}
