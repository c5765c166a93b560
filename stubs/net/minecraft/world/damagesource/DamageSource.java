// Stand-in for Minecraft 1.20.1 (the host): a plain DamageSource (type holder, direct and causing entity, position).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    @Nullable
    public Entity m_7640_() { return directEntity; }

    @Nullable
    public Entity m_7639_() { return causingEntity; }

    @Nullable
    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public String m_19385_() { return type.m_203334_().msgId(); }

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203543_().map(key::equals).orElse(false); }

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }

    /** The death message, "death.attack." + message id, naming the victim and the attacker if any. */
    public Component m_6157_(LivingEntity victim) {
        // Here ".player" is added whenever there is an attacker, and the victim's kill credit is
        // ignored. Minecraft uses the plain key with the attacker's name, or the key plus ".item"
        // for a named held item, and adds ".player" only for the kill credit when there is no
        // attacker.
        String key = "death.attack." + m_19385_();
        return causingEntity == null && directEntity == null
                ? Component.m_237110_(key, victim.m_5446_())
                : Component.m_237110_(key + ".player", victim.m_5446_(), (causingEntity != null ? causingEntity : directEntity).m_5446_());
    }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
