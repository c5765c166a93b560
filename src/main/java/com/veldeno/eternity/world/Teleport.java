package com.veldeno.eternity.world;

import com.veldeno.eternity.entity.EntityDestroyerArmor;

import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

// Moves a player to a point in a dimension.
public final class Teleport {

	private Teleport() {
	}

	// Sets a player down at (x, y, z) of the given dimension, optionally at the nearest standable
	// height of that column. Within the same dimension the player is simply placed.
	public static void player(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z,
			boolean safe) {
		// Same dimension: the player is moved directly, keeping yaw and pitch, and fall distance
		// is cleared.
		if (player.m_9236_().m_46472_() == dimension) {
			double landY = safe ? Terrain.safeY(player.m_9236_(), x, y, z) : y;
			EntityDestroyerArmor.place(player, x, landY, z, player.m_146908_(), player.m_146909_());
			player.f_19789_ = 0;
			return;
		}
		ServerLevel destination = player.f_8924_.m_129880_(dimension);
		// An unknown dimension does nothing.
		if (destination == null)
			return;
		ITeleporter teleporter = new ITeleporter() {
			public PortalInfo getPortalInfo(Entity entity, ServerLevel world,
					Function<ServerLevel, PortalInfo> defaultPortalInfo) {
				// The landing height is found in the destination world, because only that world's
				// blocks show where a player can stand.
				double landY = safe ? Terrain.safeY(world, x, y, z) : y;
				// Arrival has zero velocity and keeps the player's facing.
				return new PortalInfo(new Vec3(x, landY, z), Vec3.f_82478_,
						entity.m_146908_(), entity.m_146909_());
			}

			public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld,
					float yaw, Function<Boolean, Entity> repositionEntity) {
				// false: no portal is placed at the destination.
				return repositionEntity.apply(false);
			}
		};
		player.changeDimension(destination, teleporter);
		player.f_19789_ = 0; // no fall damage for the small drop onto the floor
	}
}
