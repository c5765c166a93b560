// Stand-in for Palladium: the projectile that data-made throwables (a mod's thrown weapons) fly as; what it is
// comes from its tags. It flies as a plain thrown item projectile in the stand-in.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;

public class CustomProjectile extends ThrowableItemProjectile {
    public CustomProjectile(EntityType<? extends CustomProjectile> type, Level level) {
        super(type, level);
    }
}
