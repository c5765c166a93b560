/*
 * Stores relic sightings and relic claims as world saved data. get returns the one ledger kept in
 * the overworld's data storage, reading it through load and readFromNBT or starting empty. m_7176_
 * writes both maps out as the "stones" and "claims" lists that readFromNBT reads back. Callers
 * change the public maps directly and must mark the ledger dirty, since saved data is only written
 * when dirty.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.compat.Relics;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The relic ledger: the last place each relic was seen, persisted in the overworld, and the claims made on relics. */
public class RelicLedger extends SavedData
{
	/**
	 * This is the key in the overworld's data storage, so changing it makes get look under a new
	 * key and miss data saved under the old one.
	 */
	public static final String NAME = "eternity_stones";

	/** The last place a relic was seen, whether it is still there or not. */
	public static final class Sighting
	{
		public final ResourceKey<Level> dimension;
		public final double x, y, z;
		/** The name of the player holding it then, or empty. */
		public final String holder;

		public Sighting(ResourceKey<Level> dimension, double x, double y, double z, String holder)
		{
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
			this.holder = holder;
		}
	}

	/** A claim on a relic: its mark, who claimed it, and when. */
	public static final class Claim
	{
		public final UUID mark;
		public final UUID claimant;
		public final String claimantName;
		public final long at;
		/** Whether the claimed relic has been opened. */
		public boolean opened;

		public Claim(UUID mark, UUID claimant, String claimantName, long at)
		{
			this.mark = mark;
			this.claimant = claimant;
			this.claimantName = claimantName;
			this.at = at;
		}
	}

	/** Last known location, keyed by the relic's registry id. */
	public final Map<String, Sighting> lastSeen = new HashMap<>();
	/** Claims, keyed by relic kind. */
	public final Map<Relics.Kind, Claim> claims = new EnumMap<>(Relics.Kind.class);

	/**
	 * Needs a running server with a loaded overworld; getCurrentServer gives null outside one.
	 */
	public static RelicLedger get()
	{
		ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
		return overworld.m_8895_().m_164861_(RelicLedger::load, RelicLedger::new, NAME);
	}

	private static RelicLedger load(CompoundTag tag)
	{
		RelicLedger data = new RelicLedger();
		data.readFromNBT(tag);
		return data;
	}

	/**
	 * Returns null for a kind that has no claim.
	 */
	@Nullable
	public Claim claim(Relics.Kind kind)
	{
		return claims.get(kind);
	}

	/**
	 * Both maps are cleared first, so a load replaces the contents instead of merging them.
	 */
	private void readFromNBT(CompoundTag nbt)
	{
		lastSeen.clear();
		// Type 10 is the NBT compound tag, so entries of any other type are skipped.
		ListTag list = nbt.m_128437_("stones", 10);
		for (int i = 0; i < list.size(); i++)
		{
			CompoundTag tag = list.m_128728_(i);
			// If two entries share an item id, the later one wins.
			lastSeen.put(tag.m_128461_("item"), new Sighting(Dimensions.read(tag, "dim"), tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"), tag.m_128461_("holder")));
		}

		claims.clear();
		ListTag claimList = nbt.m_128437_("claims", 10);
		for (int i = 0; i < claimList.size(); i++)
		{
			CompoundTag tag = claimList.m_128728_(i);
			Relics.Kind kind = Relics.Kind.byName(tag.m_128461_("kind"));
			// A claim entry is dropped without notice when its kind name is not recognised or it
			// has no mark.
			if (kind != null && tag.m_128403_("mark"))
			{
				// Missing name, time or opened flags read as an empty string, 0 and false.
				Claim claim = new Claim(tag.m_128342_("mark"), tag.m_128342_("claimant"), tag.m_128461_("claimantName"), tag.m_128454_("at"));
				claim.opened = tag.m_128471_("opened");
				claims.put(kind, claim);
			}
		}
	}

	@Override
	public CompoundTag m_7176_(CompoundTag nbt)
	{
		ListTag list = new ListTag();
		for (Map.Entry<String, Sighting> entry : lastSeen.entrySet())
		{
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("item", entry.getKey());
			Dimensions.write(tag, "dim", entry.getValue().dimension);
			tag.m_128347_("x", entry.getValue().x);
			tag.m_128347_("y", entry.getValue().y);
			tag.m_128347_("z", entry.getValue().z);
			tag.m_128359_("holder", entry.getValue().holder);
			list.add(tag);
		}
		nbt.m_128365_("stones", list);

		ListTag claimList = new ListTag();
		// An EnumMap iterates in declaration order, so claims are written in the order of the Kind
		// constants; sightings come from a HashMap and follow no fixed order.
		for (Map.Entry<Relics.Kind, Claim> entry : claims.entrySet())
		{
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("kind", entry.getKey().name());
			tag.m_128362_("mark", entry.getValue().mark);
			tag.m_128362_("claimant", entry.getValue().claimant);
			tag.m_128359_("claimantName", entry.getValue().claimantName);
			tag.m_128356_("at", entry.getValue().at);
			tag.m_128379_("opened", entry.getValue().opened);
			claimList.add(tag);
		}
		nbt.m_128365_("claims", claimList);

		return nbt;
	}
}
