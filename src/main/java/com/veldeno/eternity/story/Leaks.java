/*
 * Shapes story events in a world. kind() maps a faction index to one of six kind codes. land()
 * lays a rough ring and a trailing streak of turf and snow at a surface point, places the object
 * for that kind, plays sounds and sends a client effect. turf() and natural() decide which ground
 * blocks may be rewritten. drop(), named() and shield() build the loose items some kinds leave
 * behind. takeFromHome() runs the other way: it rewrites ground near a home position and may
 * remove one villager and one animal through vanish(), counting each change.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class Leaks {

	private Leaks() {
	}

	/**
	 * Kind codes returned by kind() and switched on in land(); TURF has no case of its own there
	 * and is handled by the default branch.
	 */
	static final int TURF = 0, BOAT = 1, DOOR = 2, BOWL = 3, SHIELD = 4, STONE = 5;

	// The first indices map to fixed kinds; any other index draws from a weighted pool.
	static int kind(int factionId, Random rng) {
		if (factionId == 0) return TURF;
		if (factionId == 1) return STONE;
		if (factionId == 2) return BOAT;
		if (factionId == 4) return DOOR;
		// Reached for index 3, for 5 and above, and for negatives. TURF fills three of the six
		// slots, so it comes up half the time, and BOWL, SHIELD and DOOR come up one time in six
		// each.
		int[] mix = {TURF, TURF, BOWL, SHIELD, DOOR, TURF};
		return mix[rng.nextInt(mix.length)];
	}

	/**
	 * Compares only x and z against the block centre, so height is ignored. For radius 8, a player
	 * at dx 6, dz 6 gives 72, which is not below 64, so that player does not block the spot.
	 */
	static boolean clear(Level world, BlockPos at, double radius) {
		for (Player p : world.m_6907_()) {
			double dx = p.m_20185_() - at.m_123341_() - 0.5, dz = p.m_20189_() - at.m_123343_() - 0.5;
			if (!p.m_5833_() && dx * dx + dz * dz < radius * radius) return false;
		}
		return true;
	}

	/**
	 * The horizontal direction from `from` to the surface point decides where the tail runs and
	 * which way objects face. The method returns that surface point.
	 */
	static BlockPos land(Level world, BlockPos at, Vec3 from, int kind, int radius, Random rng, boolean stoneIsNew) {
		BlockPos middle = Barrow.surface(world, at.m_123341_(), at.m_123343_());
		Vec3 along = new Vec3(middle.m_123341_() - from.f_82479_, 0, middle.m_123343_() - from.f_82481_);
		// A zero-length vector cannot be normalised, so when `from` sits straight above the point
		// the direction falls back to +x.
		along = along.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : along.m_82541_();
		for (int dx = -radius - 1; dx <= radius + 1; dx++) for (int dz = -radius - 1; dz <= radius + 1; dz++) {
			// Jittering the distance by up to ±0.6 makes the edge ragged. For radius 3, cell (3,1)
			// sits at 3.16 and is kept only when the jittered value is at most 3.3.
			double d = Math.sqrt(dx * dx + dz * dz) + (rng.nextFloat() - 0.5F) * 1.2F;
			if (d > radius + 0.3) continue;
			// Cells in the outer band, jittered distance above radius-1, get snow half the time;
			// inner cells get it with chance 0.85.
			turf(world, middle.m_123341_() + dx, middle.m_123343_() + dz, rng, d > radius - 1 ? 0.5F : 0.85F);
		}
		// For radius 3 the tail is 11 steps long, each one block further out than the last.
		int tail = 5 + radius * 2;
		for (int i = 1; i <= tail; i++) {
			double t = radius + i, spread = 1.2 + i * 0.18;
			// The bound is re-rolled on every pass, so passes 0 and 1 always run and pass 2 runs
			// half the time, giving two or three placements.
			for (int k = 0; k < 2 + rng.nextInt(2); k++) {
				double side = (rng.nextDouble() - 0.5) * 2 * spread;
				// Adds a sideways offset along the perpendicular (-z, x) of the direction vector.
				int x = Mth.m_14107_(middle.m_123341_() + 0.5 + along.f_82479_ * t - along.f_82481_ * side);
				int z = Mth.m_14107_(middle.m_123343_() + 0.5 + along.f_82481_ * t + along.f_82479_ * side);
				// The chance falls with distance. With tail 11, step 1 is kept about 92% of the
				// time and step 11 about 15%.
				if (rng.nextFloat() < 1.0F - i / (float) (tail + 2)) turf(world, x, z, rng, 0.3F);
			}
		}
		// The surface is read again because the turf pass has just changed blocks in this column.
		BlockPos top = Barrow.surface(world, middle.m_123341_(), middle.m_123343_());
		Direction facing = Direction.m_122372_((float) along.f_82479_, 0, (float) along.f_82481_);
		switch (kind) {
			case BOAT -> {
				Boat boat = new Boat(world, top.m_123341_() + 0.5, top.m_123342_() + 0.1, top.m_123343_() + 0.5);
				boat.m_28464_(Boat.Type.SPRUCE);
				boat.m_146922_(facing.m_122435_() + 70);
				world.m_7967_(boat);
				// The block and the dropped item go two steps out on opposite sides of the facing
				// direction.
				world.m_7731_(top.m_5484_(facing.m_122427_(), 2), Blocks.f_50033_.m_49966_(), 2);
				drop(world, top.m_5484_(facing.m_122428_(), 2), named(new ItemStack(Items.f_42526_), "A cod, still wet", "It came a long way to be here."));
			}
			case DOOR -> {
				Direction across = facing.m_122427_();
				// Builds two-high posts on either side, a three-block lintel at height 2 lying
				// along the crosswise axis, and a two-half door between the posts.
				BlockPos base = top;
				world.m_7731_(base.m_121945_(across), Blocks.f_50000_.m_49966_(), 2);
				world.m_7731_(base.m_121945_(across).m_7494_(), Blocks.f_50000_.m_49966_(), 2);
				world.m_7731_(base.m_121945_(across.m_122424_()), Blocks.f_50000_.m_49966_(), 2);
				world.m_7731_(base.m_121945_(across.m_122424_()).m_7494_(), Blocks.f_50000_.m_49966_(), 2);
				world.m_7731_(base.m_6630_(2), Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, across.m_122434_()), 2);
				world.m_7731_(base.m_6630_(2).m_121945_(across), Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, across.m_122434_()), 2);
				world.m_7731_(base.m_6630_(2).m_121945_(across.m_122424_()), Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, across.m_122434_()), 2);
				BlockState lower = Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, facing).m_61124_(DoorBlock.f_52727_, true).m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
				world.m_7731_(base, lower, 2);
				world.m_7731_(base.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
			}
			case BOWL -> drop(world, top, named(new ItemStack(Items.f_42399_), "A carved bowl", "Ravens are cut round its rim."));
			case SHIELD -> drop(world, top, shield());
			// The stone faces back toward `from`; its numeric argument is 4 when stoneIsNew is
			// true and 8 otherwise.
			case STONE -> Barrow.stone(world, top, facing.m_122424_(), stoneIsNew ? 4 : 8, false);
			// Covers TURF and any unlisted code: one of two blocks goes either on the top spot or
			// one step ahead of it.
			default -> {
				if (rng.nextBoolean()) world.m_7731_(top, Blocks.f_50747_.m_49966_(), 2);
				else world.m_7731_(top.m_121945_(facing), Blocks.f_50079_.m_49966_(), 2);
			}
		}
		world.m_5594_(null, middle, SoundEvents.f_12090_, SoundSource.AMBIENT, 3.0F, 0.45F);
		world.m_5594_(null, middle, SoundEvents.f_12474_, SoundSource.BLOCKS, 2.0F, 0.6F);
		// The effect carries the point's centre, the origin and the radius, and reaches clients
		// within 320 blocks.
		EternityNetwork.sendAround(MsgStory.fx((byte) 4, Vec3.m_82528_(middle).m_82520_(0.5, 0, 0.5), from, radius),
				world.m_46472_(), middle.m_123341_(), middle.m_123342_(), middle.m_123343_(), 320.0);
		return middle;
	}

	static void turf(Level world, int x, int z, Random rng, float snowChance) {
		BlockPos top = Barrow.surface(world, x, z);
		BlockPos ground = top.m_7495_();
		BlockState before = world.m_8055_(ground);
		// Leaves the column alone when the ground is not natural or holds a block entity.
		if (!natural(before) || world.m_7702_(ground) != null) return;
		float roll = rng.nextFloat();
		// Splits the roll 55%, 25%, 13% and 7% across four ground blocks.
		BlockState state = roll < 0.55F ? Blocks.f_50440_.m_49966_()
				: roll < 0.8F ? Blocks.f_50599_.m_49966_()
				: roll < 0.93F ? Blocks.f_50546_.m_49966_() : Blocks.f_50079_.m_49966_();
		world.m_7731_(ground, state, 2);
		BlockState above = world.m_8055_(top);
		// Adds one or two snow layers only on a replaceable, non-liquid spot above the new ground.
		if (LegacyMaterial.of(above).isReplaceable() && !LegacyMaterial.of(above).isLiquid() && rng.nextFloat() < snowChance)
			world.m_7731_(top, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 1 + rng.nextInt(2)), 2);
	}

	static boolean natural(BlockState state) {
		LegacyMaterial material = LegacyMaterial.of(state);
		// Rock counts only when it is that one specific block; all other rock is rejected.
		return material == LegacyMaterial.GRASS || material == LegacyMaterial.GROUND || material == LegacyMaterial.SAND
				|| (material == LegacyMaterial.ROCK && state.m_60734_() == Blocks.f_50069_)
				|| material == LegacyMaterial.CLAY
				|| material == LegacyMaterial.SNOW || material == LegacyMaterial.CRAFTED_SNOW;
	}

	private static void drop(Level world, BlockPos at, ItemStack stack) {
		ItemEntity item = new ItemEntity(world, at.m_123341_() + 0.5, at.m_123342_() + 0.2, at.m_123343_() + 0.5, stack);
		item.m_20256_(Vec3.f_82478_);
		// Sets the lifespan to the largest int so that the age limit is never reached.
		item.lifespan = Integer.MAX_VALUE;
		item.m_32010_(10);
		world.m_7967_(item);
	}

	static ItemStack named(ItemStack stack, String title, String lore) {
		CompoundTag display = new CompoundTag();
		// The § codes reset the name's style and make the lore grey italic.
		display.m_128359_("Name", Component.Serializer.m_130703_(Component.m_237113_("\u00a7r" + title)));
		ListTag lines = new ListTag();
		lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("\u00a77\u00a7o" + lore))));
		display.m_128365_("Lore", lines);
		// Keeps any existing tag data but replaces its whole display compound.
		CompoundTag tag = stack.m_41782_() ? stack.m_41783_() : new CompoundTag();
		tag.m_128365_("display", display);
		stack.m_41751_(tag);
		return stack;
	}

	private static ItemStack shield() {
		ItemStack stack = new ItemStack(Items.f_42740_);
		CompoundTag banner = new CompoundTag();
		// Stores banner data under BlockEntityTag so the shield shows a base colour and two
		// patterns.
		banner.m_128405_("Base", 0);
		ListTag patterns = new ListTag();
		CompoundTag flower = new CompoundTag();
		flower.m_128359_("Pattern", "flo");
		flower.m_128405_("Color", 15);
		patterns.add(flower);
		CompoundTag border = new CompoundTag();
		border.m_128359_("Pattern", "bo");
		border.m_128405_("Color", 8);
		patterns.add(border);
		banner.m_128365_("Patterns", patterns);
		CompoundTag tag = new CompoundTag();
		tag.m_128365_("BlockEntityTag", banner);
		stack.m_41751_(tag);
		return named(stack, "A shield with a raven on it", "Split along the grain. Somebody's.");
	}

	static int takeFromHome(Level world, ServerPlayer player, BlockPos home, Random rng) {
		int taken = 0;
		Vec3 center = Vec3.m_82528_(home).m_82520_(0.5, 0, 0.5);
		double angle = rng.nextDouble() * Math.PI * 2;
		// The x and z offsets use separately drawn distances of 3 to 9, so the point is not on a
		// true circle around home.
		BlockPos middle = BlockPos.m_274561_(center.f_82479_ + Math.cos(angle) * (3 + rng.nextInt(7)), home.m_123342_(), center.f_82481_ + Math.sin(angle) * (3 + rng.nextInt(7)));
		// Runs only when the config allows block destruction. The bound is re-rolled each pass, so
		// there are at least 10 and at most 17 passes.
		for (int i = 0; EternityConfig.destroyBlocks && i < 10 + rng.nextInt(8); i++) {
			int x = middle.m_123341_() + rng.nextInt(7) - 3, z = middle.m_123343_() + rng.nextInt(7) - 3;
			BlockPos top = Barrow.surface(world, x, z);
			BlockPos ground = top.m_7495_();
			// Skips columns whose ground is more than 6 blocks above or below the home level.
			if (Math.abs(ground.m_123342_() - home.m_123342_()) > 6) continue;
			BlockState state = world.m_8055_(ground);
			// Skips unbreakable blocks (negative hardness), block entities, liquid, air, the home
			// block and the block under it.
			if (state.m_60800_(world, ground) < 0 || world.m_7702_(ground) != null
					|| LegacyMaterial.of(state).isLiquid() || state.m_60795_() || ground.equals(home) || ground.equals(home.m_7495_())) continue;
			world.m_7731_(ground, rng.nextBoolean() ? Blocks.f_50127_.m_49966_() : Blocks.f_50599_.m_49966_(), 2);
			taken++;
		}
		List<Villager> villagers = world.m_45976_(Villager.class, new AABB(home).m_82400_(64));
		if (!villagers.isEmpty() && rng.nextInt(3) == 0) {
			vanish(world, villagers.get(rng.nextInt(villagers.size())));
			taken++;
		}
		List<Animal> animals = world.m_6443_(Animal.class, new AABB(home).m_82400_(24),
				e -> !(e instanceof TamableAnimal) && !(e instanceof AbstractHorse) && !e.m_8077_());
		if (!animals.isEmpty() && rng.nextBoolean()) {
			vanish(world, animals.get(rng.nextInt(animals.size())));
			taken++;
		}
		world.m_5594_(null, middle, SoundEvents.f_12090_, SoundSource.AMBIENT, 2.0F, 0.4F);
		EternityNetwork.sendAround(MsgStory.fx((byte) 14, Vec3.m_82528_(middle).m_82520_(0.5, 0, 0.5), center, taken),
				world.m_46472_(), middle.m_123341_(), middle.m_123342_(), middle.m_123343_(), 160.0);
		// The count includes changed blocks plus at most one villager and one animal.
		return taken;
	}

	private static void vanish(Level world, Entity e) {
		// The effect and sound are sent before removal, while the entity's position is still
		// current.
		EternityNetwork.sendAround(MsgStory.fx((byte) 14, e.m_20182_(), e.m_20182_(), 0),
				world.m_46472_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), 96.0);
		world.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(), SoundEvents.f_12474_, SoundSource.NEUTRAL, 1.5F, 0.5F);
		e.m_146870_();
	}
}
