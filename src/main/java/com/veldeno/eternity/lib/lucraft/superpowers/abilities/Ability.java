/*
 * Base of every ability: a subclass supplies its type and tick hooks, and the base keeps its
 * values in a per-instance data manager and drives its life cycle each tick. The static side ties
 * abilities to entities: suppliers registered per context build containers and name providers, and
 * lookups reach an entity's containers through its superpower capability. onUpdate runs firstTick,
 * updateTick and lastTick and the cooldown, then moves the data manager's pending sync level into
 * the public sync field. Subclasses register their own data in their constructors, after the base
 * has registered its defaults.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.EnumSync;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.lib.lucraft.superpowers.capabilities.CapabilitySuperpower;
import com.veldeno.eternity.lib.lucraft.superpowers.capabilities.ISuperpowerCapability;
import com.veldeno.eternity.lib.lucraft.util.abilitybar.EnumAbilityBarColor;
import com.veldeno.eternity.lib.lucraft.util.helper.LCRenderHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One ability of a living entity. Abilities live in the {@link AbilityContainer}s of the
 * entity's superpower capability, one container per {@link EnumAbilityContext}; each container
 * asks the provider registered for its context which abilities it holds.
 *
 * <p>All state that has to reach the client (title, bar colour, enabled, unlocked, cooldowns and
 * the data of subclasses) is kept in the {@link AbilityDataManager}; a change there marks the
 * ability for the next sync.
 */
public abstract class Ability
{
	/** Every kind of ability, by class and by id. Filled from the mod's constructor. */
	public static final AbilityRegistry ABILITY_REGISTRY = new AbilityRegistry();

	public static final AbilityData<Component> TITLE = new AbilityData<>("title", EnumSync.EVERYONE,
			(tag, value) -> tag.m_128359_("title", Component.Serializer.m_130703_(value)),
			tag -> Component.Serializer.m_130701_(tag.m_128461_("title")));
	/**
	 * Bar colours are stored by enum name, so a tag name that EnumAbilityBarColor lacks makes
	 * valueOf throw on reading.
	 */
	public static final AbilityData<EnumAbilityBarColor> BAR_COLOR = new AbilityData<>("bar_color", EnumSync.EVERYONE,
			(tag, value) -> tag.m_128359_("bar_color", value.name()),
			tag -> EnumAbilityBarColor.valueOf(tag.m_128461_("bar_color")));
	public static final AbilityData<Boolean> ENABLED = AbilityData.ofBoolean("enabled", EnumSync.EVERYONE);
	public static final AbilityData<Boolean> UNLOCKED = AbilityData.ofBoolean("unlocked", EnumSync.EVERYONE);
	// The cooldown only matters to the ability's own player, so it is synced to nobody else.
	public static final AbilityData<Integer> COOLDOWN = AbilityData.ofInteger("cooldown", EnumSync.SELF);
	/**
	 * MAX_COOLDOWN starts at 0 and hasCooldown is true only above 0, so an ability has no cooldown
	 * until setMaxCooldown gives it one.
	 */
	public static final AbilityData<Integer> MAX_COOLDOWN = AbilityData.ofInteger("max_cooldown", EnumSync.SELF);

	/** The supplier of each context that has one, in registration order. */
	private static final Map<EnumAbilityContext, AbilitySupplier> SUPPLIERS = new LinkedHashMap<>();

	protected final LivingEntity entity;
	/**
	 * One manager per instance; the AbilityData constants are shared keys into it, so the same key
	 * holds different values in different abilities.
	 */
	protected final AbilityDataManager dataManager = new AbilityDataManager();
	/** How far this ability has to be synced; collected from the data manager in {@link #onUpdate()}. */
	public EnumSync sync = EnumSync.NONE;
	/** Ticks the ability has been running; 0 while it is not. */
	public int ticks;
	/** Its key in its container, set when the container takes it. */
	private String key;
	/**
	 * Written to the sync tag only when set; a tag without it sets it back to null.
	 */
	@Nullable
	private String group;

	public Ability(LivingEntity entity)
	{
		this.entity = entity;
		// getAbilityEntry and, below, getAbilityType run while the subclass is still being built,
		// so overrides of them must not read subclass fields. An unregistered class gets its
		// simple class name as a literal title.
		AbilityEntry entry = getAbilityEntry();
		// The default title follows the lang convention of the ability's id, e.g.
		// eternity:rift_gate reads eternity.abilities.rift_gate.name.
		this.dataManager.register(TITLE, entry == null ? Component.m_237113_(getClass().getSimpleName())
				: Component.m_237115_(entry.getRegistryName().m_135827_() + ".abilities." + entry.getRegistryName().m_135815_() + ".name"));
		this.dataManager.register(BAR_COLOR, EnumAbilityBarColor.LIGHT_GRAY);
		// A constant ability is on for as long as it is unlocked.
		this.dataManager.register(ENABLED, getAbilityType() == AbilityType.CONSTANT);
		// Unlocked from the start; a locked ability neither runs nor starts a cooldown when it
		// stops.
		this.dataManager.register(UNLOCKED, true);
		this.dataManager.register(COOLDOWN, 0);
		this.dataManager.register(MAX_COOLDOWN, 0);
	}

	// ---------------------------------------------------------------- contexts and suppliers

	/** Adds a context by name (upper case by convention); adding a known name changes nothing. */
	public static EnumAbilityContext addAbilityContext(String name)
	{
		// The add under it is synchronized and reuses an existing entry, so the same name always
		// returns the same instance and contexts can be compared with ==.
		return EnumAbilityContext.add(name);
	}

	/**
	 * Makes the entities' containers of this context: {@code container} builds the container and
	 * {@code provider} names, each tick, what grants its abilities (null for nothing).
	 */
	public static void registerSupplier(EnumAbilityContext context, Function<LivingEntity, IAbilityProvider> provider,
			BiFunction<LivingEntity, EnumAbilityContext, AbilityContainer> container)
	{
		// A second call for the same context replaces the first supplier; this call only updates
		// the map.
		SUPPLIERS.put(context, new AbilitySupplier(provider, container));
	}

	/** The provider the context's supplier names for the entity now, or null. */
	@Nullable
	public static IAbilityProvider getAbilityProvider(EnumAbilityContext context, LivingEntity entity)
	{
		AbilitySupplier supplier = SUPPLIERS.get(context);
		// The provider function runs on every call, so its answer can follow what the entity
		// holds; a context without a supplier gives null.
		return supplier == null ? null : supplier.provider.apply(entity);
	}

	/** A new container of the context for the entity, or null when the context has no supplier. */
	@Nullable
	public static AbilityContainer createAbilityContainer(EnumAbilityContext context, LivingEntity entity)
	{
		AbilitySupplier supplier = SUPPLIERS.get(context);
		// Each call builds a new container, and the context is passed in so one function can serve
		// several contexts.
		return supplier == null ? null : supplier.container.apply(entity, context);
	}

	/** The entity's container of the context, or null when it has none. */
	@Nullable
	public static AbilityContainer getAbilityContainer(EnumAbilityContext context, @Nullable LivingEntity entity)
	{
		if (entity == null)
			return null;
		// An entity without the superpower capability gives null through orElse(null) instead of
		// throwing.
		ISuperpowerCapability capability = entity.getCapability(CapabilitySuperpower.SUPERPOWER_CAP).orElse(null);
		return capability == null ? null : capability.getAbilityContainer(context);
	}

	/** Every ability of every container of the entity, context by context. The list is new. */
	public static List<Ability> getAbilities(LivingEntity entity)
	{
		List<Ability> abilities = new ArrayList<>();
		// Contexts come in the order they were added, MAIN_HAND and OFF_HAND first, so the list
		// follows that order.
		for (EnumAbilityContext context : EnumAbilityContext.values())
		{
			AbilityContainer container = getAbilityContainer(context, entity);
			if (container != null)
				abilities.addAll(container.getAbilities());
		}
		return abilities;
	}

	/** The abilities of the list that are of the class, in a new list the caller may change. */
	public static <T> List<T> getAbilitiesFromClass(List<Ability> abilities, Class<T> abilityClass)
	{
		List<T> found = new ArrayList<>();
		for (Ability ability : abilities)
		{
			// isInstance also matches subclasses, so asking for Ability.class returns every
			// ability of the list.
			if (abilityClass.isInstance(ability))
				found.add(abilityClass.cast(ability));
		}
		return found;
	}

	public static boolean hasAbility(LivingEntity entity, Class<? extends Ability> abilityClass)
	{
		// Gathers every container's abilities before filtering, so a match in any context counts.
		return !getAbilitiesFromClass(getAbilities(entity), abilityClass).isEmpty();
	}

	// ---------------------------------------------------------------- icons

	/** Draws the ability's 16x16 icon. */
	@OnlyIn(Dist.CLIENT)
	public static void drawIcon(Ability ability, Minecraft mc, GuiGraphics gui, int x, int y)
	{
		// Dispatches to the instance method, so a subclass's own icon is what gets drawn.
		ability.drawIcon(mc, gui, x, y);
	}

	/** The icon of an ability that draws none of its own: the first cell of the Lucraft icon sheet. */
	@OnlyIn(Dist.CLIENT)
	public static void drawDefaultIcon(GuiGraphics gui, int x, int y)
	{
		LCRenderHelper.drawIcon(Minecraft.m_91087_(), gui, x, y, 0, 0);
	}

	@OnlyIn(Dist.CLIENT)
	public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y)
	{
		drawDefaultIcon(gui, x, y);
	}

	// ---------------------------------------------------------------- identity

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		// AbilityAttributeModifier derives its modifier id from the key, so the key needs to be
		// set before the ability first runs and stay fixed.
		this.key = key;
	}

	/** The registered kind of this exact class, or null for an unregistered class. */
	@Nullable
	public AbilityEntry getAbilityEntry()
	{
		// The lookup uses the exact runtime class, so an unregistered subclass of a registered
		// ability gets null and the fallback title.
		return ABILITY_REGISTRY.getEntry(getClass());
	}

	public abstract AbilityType getAbilityType();

	public AbilityDataManager getDataManager()
	{
		return dataManager;
	}

	public void setCustomTitle(Component title)
	{
		this.dataManager.set(TITLE, title);
	}

	/** The lang key of the description, beside the title's: e.g. eternity.abilities.rift_gate.desc. */
	public String getTranslationDescription()
	{
		AbilityEntry entry = getAbilityEntry();
		// An unregistered class gets an empty key here, while its title falls back to the class
		// name.
		return entry == null ? "" : entry.getRegistryName().m_135827_() + ".abilities." + entry.getRegistryName().m_135815_() + ".desc";
	}

	@Nullable
	public String getGroup()
	{
		return group;
	}

	public void setGroup(@Nullable String group)
	{
		// AbilityAdderHandler puts stone groups here, and stoneOfGroup maps them back.
		this.group = group;
	}

	/** The ability this one is nested under. No ability of the port is nested, so none. */
	@Nullable
	public Ability getParentAbility()
	{
		return null;
	}

	public boolean showInAbilityBar()
	{
		return true;
	}

	public boolean isHidden()
	{
		return false;
	}

	// ---------------------------------------------------------------- state

	public boolean isUnlocked()
	{
		return this.dataManager.get(UNLOCKED);
	}

	public boolean isEnabled()
	{
		return this.dataManager.get(ENABLED);
	}

	public void setEnabled(boolean enabled)
	{
		// A change takes effect at the next onUpdate, which compares ENABLED with ticks to decide
		// on firstTick or lastTick.
		this.dataManager.set(ENABLED, enabled);
	}

	public boolean hasCooldown()
	{
		// Decides whether a stopping ability pays the cooldown in onUpdate and whether an action
		// sets one.
		return getMaxCooldown() > 0;
	}

	public int getCooldown()
	{
		return this.dataManager.get(COOLDOWN);
	}

	public void setCooldown(int cooldown)
	{
		this.dataManager.set(COOLDOWN, cooldown);
	}

	public int getMaxCooldown()
	{
		return this.dataManager.get(MAX_COOLDOWN);
	}

	/** Sets the full cooldown and returns this ability, so it can be put in a map straight away. */
	public Ability setMaxCooldown(int maxCooldown)
	{
		this.dataManager.set(MAX_COOLDOWN, maxCooldown);
		// E.g. ability.setMaxCooldown(40) gives a two-second cooldown at 20 ticks a second.
		return this;
	}

	public boolean isCoolingdown()
	{
		// Both are needed, so a COOLDOWN of 10 with MAX_COOLDOWN 0 reads as not cooling down.
		return hasCooldown() && getCooldown() > 0;
	}

	/** Takes over what a replaced ability of the same key was doing: its cooldown and whether it ran. */
	public void copyState(Ability previous)
	{
		// The cooldown is copied as a number; MAX_COOLDOWN stays the new ability's own.
		setCooldown(previous.getCooldown());
		// A constant ability keeps its own ENABLED, which the constructor set to true.
		if (getAbilityType() != AbilityType.CONSTANT)
			setEnabled(previous.isEnabled());
		// With ticks copied, a running ability carries on without a new firstTick, since onUpdate
		// calls firstTick only at 0.
		this.ticks = previous.ticks;
	}

	// ---------------------------------------------------------------- ticking and keys

	/**
	 * Once a tick: a running ability (enabled toggle or held one, unlocked constant one) gets
	 * firstTick, then updateTick each tick and lastTick when it stops; when a toggle or held
	 * ability stops its cooldown starts, and a cooldown counts down while the ability is not
	 * running.
	 */
	public void onUpdate()
	{
		// ACTION abilities never run here because they do their work in onKeyPressed, so this
		// cycle and the stop-time cooldown are only for the other three types.
		boolean running = isUnlocked() && getAbilityType() != AbilityType.ACTION && isEnabled();
		if (running)
		{
			// firstTick sees ticks still at 0; the first updateTick sees 1.
			if (this.ticks == 0)
				firstTick();
			this.ticks++;
			updateTick();
		}
		else
		{
			if (this.ticks != 0)
			{
				// lastTick runs whether the ability was switched off or locked, with ticks still
				// holding the run's length.
				lastTick();
				// Only an ability that stopped while unlocked pays the cooldown.
				if (isUnlocked() && hasCooldown())
					setCooldown(getMaxCooldown());
				this.ticks = 0;
			}
			// E.g. with MAX_COOLDOWN 40, the stopping tick sets COOLDOWN to 40 and lowers it here
			// to 39 in the same tick, so it reaches 0 on the 39th tick after.
			if (hasCooldown() && getCooldown() > 0)
				setCooldown(getCooldown() - 1);
		}

		// Collected after the hooks, so changes they made this tick are included; the manager's
		// level is cleared, while the ability's own sync is only ever raised here.
		if (this.dataManager.sync != null)
		{
			this.sync = this.sync.add(this.dataManager.sync);
			this.dataManager.sync = EnumSync.NONE;
		}
	}

	/** Called when its container drops the ability, so whatever it was doing ends. */
	public void onRemoved()
	{
		// Ends a running ability as onUpdate would, but without starting a cooldown.
		if (this.ticks != 0)
		{
			lastTick();
			this.ticks = 0;
		}
	}

	public void firstTick()
	{
	}

	public void updateTick()
	{
	}

	public void lastTick()
	{
	}

	/** A toggle switches on a press, unless it is still cooling down; other kinds do their own. */
	public void onKeyPressed()
	{
		// A running toggle can always be switched off, while switching on waits for the cooldown
		// to reach 0; a locked toggle ignores the key.
		if (getAbilityType() == AbilityType.TOGGLE && isUnlocked() && (isEnabled() || !isCoolingdown()))
			setEnabled(!isEnabled());
	}

	public void onKeyReleased()
	{
	}

	// ---------------------------------------------------------------- sync

	public CompoundTag serializeNBTSync()
	{
		CompoundTag tag = new CompoundTag();
		AbilityEntry entry = getAbilityEntry();
		// An unregistered ability writes no Ability entry, and a null group writes no Group entry.
		if (entry != null)
			tag.m_128359_("Ability", entry.getRegistryName().toString());
		if (this.group != null)
			tag.m_128359_("Group", this.group);
		// Data holds every registered non-null value, not only changed ones.
		tag.m_128365_("Data", this.dataManager.serializeNBT());
		return tag;
	}

	public void deserializeNBTSync(CompoundTag tag)
	{
		// A tag without Group clears the group, so a null group carries over too.
		this.group = tag.m_128441_("Group") ? tag.m_128461_("Group") : null;
		this.dataManager.deserializeNBT(tag.m_128469_("Data"));
	}

	// ---------------------------------------------------------------- nested types

	/** What pressing the ability's key does. Lower-cased, the names are the bar's press types. */
	public enum AbilityType
	{
		ACTION, TOGGLE, HELD, CONSTANT
	}

	/** An ordered map of abilities by key, as providers fill it. */
	public static class AbilityMap extends LinkedHashMap<String, Ability>
	{
	}

	/**
	 * Where an ability container belongs: a hand, a suit, a gauntlet... Works like an enum whose
	 * constants can be added at run time by {@link Ability#addAbilityContext(String)}.
	 */
	public static final class EnumAbilityContext
	{
		/**
		 * Declared before MAIN_HAND and OFF_HAND so the map exists when their add calls run during
		 * class initialisation; below them those calls would fail with a null map.
		 */
		private static final Map<String, EnumAbilityContext> BY_NAME = new LinkedHashMap<>();

		public static final EnumAbilityContext MAIN_HAND = add("MAIN_HAND");
		public static final EnumAbilityContext OFF_HAND = add("OFF_HAND");

		private final String name;
		private final int ordinal;

		private EnumAbilityContext(String name, int ordinal)
		{
			this.name = name;
			this.ordinal = ordinal;
		}

		/**
		 * Every access to BY_NAME is synchronized on the class, so contexts can be added while
		 * others read.
		 */
		private static synchronized EnumAbilityContext add(String name)
		{
			// The ordinal is the map size before insertion, so contexts are numbered in the order
			// added: MAIN_HAND 0, OFF_HAND 1, the next 2.
			return BY_NAME.computeIfAbsent(name, n -> new EnumAbilityContext(n, BY_NAME.size()));
		}

		public static synchronized EnumAbilityContext[] values()
		{
			// A new array on each call, so a caller can change it without touching the registry.
			return BY_NAME.values().toArray(new EnumAbilityContext[0]);
		}

		/** The context of that name; like an enum's, an unknown name throws. */
		public static synchronized EnumAbilityContext valueOf(String name)
		{
			EnumAbilityContext context = BY_NAME.get(name);
			if (context == null)
				throw new IllegalArgumentException("No ability context " + name);
			return context;
		}

		/** The context of that name, or null; the inverse of {@link #toString()}. */
		@Nullable
		public static synchronized EnumAbilityContext fromString(String name)
		{
			return BY_NAME.get(name);
		}

		public String name()
		{
			return name;
		}

		public int ordinal()
		{
			return ordinal;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/** The two halves of a context's supplier. */
	private record AbilitySupplier(Function<LivingEntity, IAbilityProvider> provider,
			BiFunction<LivingEntity, EnumAbilityContext, AbilityContainer> container)
	{
	}

	/** The kinds of ability, by class and by id. */
	public static class AbilityRegistry
	{
		private final Map<Class<? extends Ability>, AbilityEntry> byClass = new LinkedHashMap<>();
		private final Map<ResourceLocation, AbilityEntry> byName = new LinkedHashMap<>();

		/**
		 * A second entry with the same class or id replaces the earlier one in that map only, so
		 * each lookup returns the last entry registered for its key.
		 */
		public void register(AbilityEntry entry)
		{
			this.byClass.put(entry.getAbilityClass(), entry);
			this.byName.put(entry.getRegistryName(), entry);
		}

		public void registerAll(AbilityEntry... entries)
		{
			for (AbilityEntry entry : entries)
				register(entry);
		}

		@Nullable
		public AbilityEntry getEntry(Class<?> abilityClass)
		{
			return this.byClass.get(abilityClass);
		}

		@Nullable
		public AbilityEntry getValue(ResourceLocation name)
		{
			return this.byName.get(name);
		}
	}

	/** One value an ability keeps: its name in NBT, how far a change syncs and how it is written. */
	public static final class AbilityData<T>
	{
		private final String name;
		private final EnumSync sync;
		private final BiConsumer<CompoundTag, T> writer;
		private final Function<CompoundTag, T> reader;

		public AbilityData(String name, EnumSync sync, BiConsumer<CompoundTag, T> writer, Function<CompoundTag, T> reader)
		{
			this.name = name;
			this.sync = sync;
			this.writer = writer;
			this.reader = reader;
		}

		public static AbilityData<Boolean> ofBoolean(String name, EnumSync sync)
		{
			// Both lambdas capture the name, so the NBT key is always the data's name.
			return new AbilityData<>(name, sync, (tag, value) -> tag.m_128379_(name, value), tag -> tag.m_128471_(name));
		}

		public static AbilityData<Integer> ofInteger(String name, EnumSync sync)
		{
			return new AbilityData<>(name, sync, (tag, value) -> tag.m_128405_(name, value), tag -> tag.m_128451_(name));
		}

		public static AbilityData<Float> ofFloat(String name, EnumSync sync)
		{
			return new AbilityData<>(name, sync, (tag, value) -> tag.m_128350_(name, value), tag -> tag.m_128457_(name));
		}

		public String getName()
		{
			return name;
		}
	}

	/** The values of one ability. */
	public static final class AbilityDataManager
	{
		/** How far the changes since the last collection have to be synced. */
		public EnumSync sync = EnumSync.NONE;
		/**
		 * Keyed by AbilityData instance, and AbilityData does not override equals, so the shared
		 * static constants must be used; a second AbilityData with the same name is a separate
		 * value.
		 */
		private final Map<AbilityData<?>, Object> values = new LinkedHashMap<>();

		/** Adds a value with its default; registering does not mark it for sync. */
		public <T> void register(AbilityData<T> data, T value)
		{
			// Registration order sets the order serializeNBT writes in; registering the same data
			// again replaces the default without moving it.
			this.values.put(data, value);
		}

		@SuppressWarnings("unchecked")
		public <T> T get(AbilityData<T> data)
		{
			// Data that was never registered gives null, which unboxing callers such as
			// getCooldown turn into a NullPointerException.
			return (T) this.values.get(data);
		}

		public <T> void set(AbilityData<T> data, T value)
		{
			// put returns the old value, so one call both stores and compares: setting OPACITY
			// from 1 to 1 marks nothing, from 1 to 0.95 adds EVERYONE.
			if (!Objects.equals(this.values.put(data, value), value))
				this.sync = this.sync.add(data.sync);
		}

		public CompoundTag serializeNBT()
		{
			CompoundTag tag = new CompoundTag();
			this.values.forEach((data, value) -> write(tag, data, value));
			return tag;
		}

		/** Reads back every value the tag holds; values it lacks (or can't be read) keep theirs. */
		public void deserializeNBT(CompoundTag tag)
		{
			for (AbilityData<?> data : this.values.keySet())
			{
				// The loop runs over registered data, not the tag, so tag entries for unregistered
				// data are ignored.
				Object value = tag.m_128441_(data.name) ? data.reader.apply(tag) : null;
				if (value != null)
					this.values.put(data, value);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T> void write(CompoundTag tag, AbilityData<T> data, Object value)
		{
			// A null value writes nothing, so the reading side keeps its own value.
			if (value != null)
				data.writer.accept(tag, (T) value);
		}
	}
}
