/*
 * Builds and draws one power-screen tab that merges every Infinity Stone power into a single view.
 * It has a rail of stone items on the left, a header with the stone's name, places and progress,
 * and a pannable tree of ability nodes. Each drawContents call gathers cards again from the
 * player's Palladium power holders and the gauntlet's Lucraft ability container, lays them out,
 * and records what the cursor is over. drawTooltips and the input methods then read those hovered
 * fields, so they always act on the last drawn frame. Purchases and toggles are sent to the server
 * as BuyAbilityUnlockMessage, and the tab waits for the new unlock state to come back.
 * StonesTabEvents swaps this tab in for the separate stone tabs when the screen initialises, and
 * routes drag, release, scroll and key events to it.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.lib.infinity.api.AbilityAdderHandler;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.infinity.helpers.GauntletAbilities;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.mixin.palladium.PowerTabAccessor;
import com.veldeno.eternity.mixin.palladium.PowersScreenAccessor;
import com.veldeno.eternity.stones.StonePowers;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.advancements.FrameType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.pugmeowla.infinity.overlay.AbilityOverlays;
import net.pugmeowla.infinity.power.Settings;
import net.pugmeowla.infinity.power.ToggleAbility;
import net.threetag.palladium.client.dynamictexture.TextureReference;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.client.screen.power.ListPowerTab;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowerTabType;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.event.PalladiumClientEvents;
import net.threetag.palladium.network.BuyAbilityUnlockMessage;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityDescription;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.ItemIcon;
import org.lwjgl.glfw.GLFW;

/**
 * One tab of Palladium's power screen for all Infinity Stones: a rail of
 * stones on the left, and the chosen stone's abilities as a tree, gathered
 * from its Palladium power holders and from the Lucraft gauntlet abilities.
 */
@OnlyIn(Dist.CLIENT)
public class InfinityStonesTab extends PowerTab
{
    /** The Forge event handlers that feed mouse and keyboard input to the tab. */
    public static final StonesTabEvents EVENTS = new StonesTabEvents();

    /**
     * Id of the synthetic power built in holder(). The render hook in StonesTabEvents compares the
     * tab id it is given against this one before drawing the stone frame.
     */
    private static final ResourceLocation ID = new ResourceLocation("eternity", "infinity_stones");

    // Palladium's canvas is 234x169; the rail and the header take their share
    // and the tree gets the rest.
    private static final int INSIDE_W = 234;
    private static final int INSIDE_H = 169;
    /**
     * The rail plus its one-pixel divider leave 234 - 30 - 1 = 203 pixels of width for the header
     * and the tree view. The header leaves 169 - 26 = 143 pixels of height for the tree.
     */
    private static final int RAIL_W = 30;
    private static final int HEADER_H = 26;

    // One grid cell of an ability's GUI position, in pixels.
    private static final int GRID = 50;
    /**
     * Side of every square node in pixels. cx and cy add half of it, 13, to reach a node's centre,
     * and the card bounds add all of it to each x and y.
     */
    private static final int NODE = 26;
    /**
     * Smallest gap kept between an oversized tree and the view's edges while panning. It is also
     * the inset such a tree starts from.
     */
    private static final int MARGIN = 10;

    // Abilities without a position go in columns of four beside the placed ones.
    private static final int LOOSE_STEP = 32;
    /**
     * With LOOSE_STEP at 32, a column of four loose nodes spans 3 * 32 + 26 = 122 pixels. The
     * fifth loose node starts a new column GRID pixels to the right.
     */
    private static final int LOOSE_ROWS = 4;

    /**
     * ARGB gold pair for purchasable nodes, dashed connections and the unlock button. lerp blends
     * between the two for the pulsing border and the shimmer.
     */
    private static final int GOLD = 0xFFD49A1C;
    private static final int GOLD_BRIGHT = 0xFFFFE08A;

    /** One radial gradient, made once and stretched for every glow. */
    private static @Nullable ResourceLocation glow = null;

    /**
     * One ability of a stone, either a Palladium ability instance or a Lucraft
     * ability; exactly one of the two is set.
     */
    private record Entry(@Nullable AbilityInstance palladium, @Nullable Ability lucraft)
    {
        /**
         * A Palladium entry uses its configured display name. A Lucraft entry reads the TITLE
         * value from the ability's data manager.
         */
        Component title()
        {
            if (this.palladium != null)
                return this.palladium.getConfiguration().getDisplayName();
            return this.lucraft.getDataManager().get(Ability.TITLE);
        }

        @Nullable Component description()
        {
            // A Lucraft description is always a translatable key, while a Palladium one may be
            // absent. AbilityDescription is asked for different text depending on whether the
            // instance is unlocked.
            if (this.palladium == null) return Component.m_237115_(this.lucraft.getTranslationDescription());
            Object description = this.palladium.getProperty(net.threetag.palladium.power.ability.Ability.DESCRIPTION);
            return description == null ? null : ((AbilityDescription) description).get(this.palladium.isUnlocked());
        }

        boolean unlocked()
        {
            return this.palladium != null ? this.palladium.isUnlocked() : this.lucraft.isUnlocked();
        }

        @Nullable BuyableCondition price()
        {
            // Only Palladium abilities can be bought. Returns null for Lucraft entries, for
            // abilities without the buyable flag, when no buy condition is found, and once BOUGHT
            // is set. A non-null result therefore means the purchase is still open.
            if (this.palladium == null || !this.palladium.getConfiguration().isBuyable()) return null;
            BuyableCondition price = this.palladium.getConfiguration().findBuyCondition();
            return price == null || this.palladium.getProperty(BuyableCondition.BOUGHT) ? null : price;
        }

        // Parents that are still locked. Lucraft abilities have none here.
        List<AbilityInstance> missing()
        {
            var missing = new ArrayList<AbilityInstance>();
            // Each parent reported for this configuration is kept only while it is locked, so an
            // empty list means every prerequisite is met.
            if (this.palladium != null)
                for (var parent : net.threetag.palladium.power.ability.Ability.findParentsWithinHolder(this.palladium.getConfiguration(), this.palladium.getHolder()))
                    if (!parent.isUnlocked()) missing.add(parent);
            return missing;
        }

        boolean forSale()
        {
            // A node is for sale only when it is locked, is not a toggle, has an open price and
            // has no locked parents. connection, node, released and the tooltip all branch on
            // this.
            return !this.unlocked() && !this.toggle() && this.price() != null && this.missing().isEmpty();
        }

        // Toggles are switched on and off by clicking instead of being bought.
        boolean toggle()
        {
            return this.palladium != null && this.palladium.getConfiguration().getAbility() instanceof ToggleAbility;
        }

        // Null when the toggle has no setting to read.
        @Nullable Boolean switchedOn(Player player)
        {
            // The setting name comes from the ToggleAbility's SETTING property, and Settings.isOn
            // is asked only when that name is non-empty. This reads palladium directly; every
            // caller checks toggle() first, and toggle() is only true for Palladium entries.
            Object setting = this.palladium.getProperty(ToggleAbility.SETTING);
            return setting == null || ((String) setting).isEmpty() ? null : Settings.isOn(player, (String) setting);
        }

        boolean usable()
        {
            // With precedence this reads unlocked || (toggle && no missing parents), so a toggle
            // counts as usable once its parents are met, even if it was never unlocked. Usable
            // nodes light connections, count toward progress and trigger the unlock burst.
            return this.unlocked() || this.toggle() && this.missing().isEmpty();
        }

        FrameType frame()
        {
            // Lucraft abilities have no frame property, so they fall back to the plain TASK
            // square.
            return this.palladium == null ? FrameType.TASK
                : this.palladium.getProperty(net.threetag.palladium.power.ability.Ability.GUI_FRAME_TYPE);
        }
    }

    /** One ability placed in a stone's tree. */
    private static final class Node
    {
        final Entry entry;
        /**
         * Unique within a card: power id plus ability id for Palladium, "lucraft/" plus the
         * ability key otherwise. Hover, switch, pending and shaking state are all looked up by
         * this key.
         */
        final String key;
        /**
         * Top-left corner in tree pixels before panning. Card.add sets it, and shifts it down when
         * a second holder stacks under the first.
         */
        int x, y;
        /**
         * Nodes this one hangs from. connection draws an elbow path from each parent to this node.
         */
        final List<Node> parents = new ArrayList<>();

        Node(Entry entry, String key)
        {
            this.entry = entry;
            this.key = key;
        }

        int cx()
        {
            return x + NODE / 2;
        }

        int cy()
        {
            return y + NODE / 2;
        }
    }

    /**
     * One stone's rail entry and tree: the stone definition, an item stack used as its icon, the
     * places StonePowers.where reports for it, and the laid-out nodes with their bounding box.
     */
    private static final class Card
    {
        final StoneDefinition stone;
        final ItemStack item;
        final List<Component> where;
        final List<Node> nodes = new ArrayList<>();
        /**
         * Bounding box of all nodes in tree pixels; the max values include NODE. It is rebuilt
         * after each add and read by show, clampPan, order and the pan hint.
         */
        int minX, minY, maxX, maxY;

        Card(Player player, StoneDefinition stone)
        {
            this.stone = stone;
            this.item = new ItemStack(stone.item);
            this.where = StonePowers.where(player, stone);
        }

        int colour()
        {
            // Forces full opacity onto the stone's RGB, so 0x4060FF becomes 0xFF4060FF. Callers
            // mask with 0xFFFFFF wherever they need plain RGB back.
            return 0xFF000000 | this.stone.color;
        }

        int unlocked()
        {
            // Counts usable rather than unlocked nodes, so a toggle whose parents are met counts
            // even if it is switched off.
            int count = 0;
            for (Node node : this.nodes)
                if (node.entry.usable()) count++;
            return count;
        }

        void addTree(IPowerHolder holder)
        {
            // Abilities with a GUI position keep it. The rest are collected separately, and add
            // lays them out beside the placed ones.
            var placed = new ArrayList<Node>();
            var loose = new ArrayList<Node>();
            var byId = new HashMap<String, Node>();
            for (AbilityInstance instance : holder.getAbilities().values())
            {
                // Hidden abilities get no node, so they never appear and never count toward
                // progress.
                if (instance.getProperty(net.threetag.palladium.power.ability.Ability.HIDDEN_IN_GUI)) continue;

                Node node = new Node(new Entry(instance, null), holder.getPower().getId() + "/" + instance.getConfiguration().getId());
                Object position = instance.getProperty(net.threetag.palladium.power.ability.Ability.GUI_POSITION);
                if (position != null)
                {
                    // Grid cells to pixels.
                    Vec2 at = (Vec2) position;
                    // Example: a GUI position of (1.5, 2) becomes (75, 100) pixels.
                    node.x = Math.round(at.f_82470_ * GRID);
                    node.y = Math.round(at.f_82471_ * GRID);
                    placed.add(node);
                }
                else loose.add(node);

                // Indexed by configuration id alone, because parents are resolved within this one
                // holder.
                byId.put(instance.getConfiguration().getId(), node);
            }
            // Links are made only after every node exists, so a parent that comes later in the map
            // is still found.
            for (Node node : byId.values())
                for (var parent : net.threetag.palladium.power.ability.Ability.findParentsWithinHolder(node.entry.palladium.getConfiguration(), holder))
                {
                    Node from = byId.get(parent.getConfiguration().getId());
                    // Parents with no node, such as hidden ones, are dropped. A self-reference is
                    // ignored, so no zero-length connection is drawn.
                    if (from != null && from != node) node.parents.add(from);
                }
            this.add(placed, loose);
        }

        void addLoose(List<Node> loose)
        {
            // Lucraft abilities carry no positions, so they all go through the loose layout.
            this.add(new ArrayList<>(), loose);
        }

        private void add(List<Node> placed, List<Node> loose)
        {
            // Loose nodes start one GRID column right of the rightmost placed node, level with the
            // topmost one. Example: placed x values 0 and 100 with a lowest y of 50 put loose node
            // 0 at (150, 50), node 3 at (150, 146) and node 4 at (200, 50).
            int x = placed.isEmpty() ? 0 : placed.stream().mapToInt(n -> n.x).max().getAsInt() + GRID;
            int top = placed.isEmpty() ? 0 : placed.stream().mapToInt(n -> n.y).min().getAsInt();
            for (int i = 0; i < loose.size(); i++)
            {
                Node node = loose.get(i);
                node.x = x + i / LOOSE_ROWS * GRID;
                node.y = top + i % LOOSE_ROWS * LOOSE_STEP;
                placed.add(node);
            }
            // A holder with nothing visible adds nothing and leaves the bounds as they were.
            if (placed.isEmpty()) return;
            // Two holders in one card lay out from the same corner, so the
            // second one goes under the first rather than over it.
            if (!this.nodes.isEmpty())
            {
                // Shifts the new group so its top sits GRID pixels below the card's current bottom
                // edge. Example: a maxY of 126 and a new top of 0 give a drop of 176.
                int drop = this.maxY + GRID - placed.stream().mapToInt(n -> n.y).min().getAsInt();
                for (Node node : placed) node.y += drop;
            }
            this.nodes.addAll(placed);

            // The bounds are rebuilt from all nodes rather than extended; this is also where they
            // first get values. If nothing was ever added they keep their default zeros.
            this.minY = Integer.MAX_VALUE; this.minX = Integer.MAX_VALUE; this.maxY = Integer.MIN_VALUE; this.maxX = Integer.MIN_VALUE;
            for (Node node : this.nodes)
            {
                this.minX = Math.min(this.minX, node.x);
                this.minY = Math.min(this.minY, node.y);
                this.maxX = Math.max(this.maxX, node.x + NODE);
                this.maxY = Math.max(this.maxY, node.y + NODE);
            }
        }
    }

    /** A spark of an unlock burst, kept alive between frames. */
    private static final class Particle
    {
        /**
         * Position is in tree pixels and velocity in pixels per second. life counts down in
         * seconds, and life / maxLife sets both size and fade.
         */
        float x, y, vx, vy, life;
        final float maxLife, size;
        final int colour;

        Particle(float x, float y, float vx, float vy, float life, float size, int colour)
        {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.maxLife = this.life = life; this.size = size; this.colour = colour;
        }
    }

    /**
     * An expanding outline around a node. born may lie in the future, and effects waits until then
     * before drawing it.
     */
    private record Ring(float x, float y, float born, int colour)
    {
    }

    private static final Random RANDOM = new Random();

    /**
     * Replaced by a fresh gather on every drawContents call.
     */
    private List<Card> cards;
    /**
     * chosen is the stone last clicked in the rail; shown is the stone whose tree is laid out.
     * When current() yields a card whose stone differs from shown, show() runs.
     */
    private @Nullable StoneDefinition chosen, shown;
    /**
     * panX and panY offset tree pixels into the view. shownAt stamps the start of the appear
     * animation, and progress is the header bar's eased fill fraction.
     */
    private float panX, panY, shownAt, progress;
    /**
     * Wall-clock millis of the previous drawContents. It is zero until the first frame, which
     * makes the first dt zero.
     */
    private long lastFrame;

    /**
     * Keys that were usable last frame. Once primed, a key that is usable now but absent here
     * triggers an unlock burst.
     */
    private final Set<String> lastUnlocked = new HashSet<>();
    private boolean primed;
    private final List<Particle> particles = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Eased hover amounts from 0 to 1, for node keys and "rail/" keys alike. show() clears them
     * for each new stone.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Eased knob positions of the toggle switches, per node key. Unlike hover, these survive a
     * stone change.
     */
    private final Map<String, Float> switches = new HashMap<>();
    private float frameDt;
    /**
     * Key of the node whose purchase was sent but is not yet seen unlocked. pendingAt is when it
     * was sent.
     */
    private @Nullable String pending;
    private float pendingAt;
    /**
     * Key of the locked node that was clicked; it shakes for 0.35 s from shakingAt.
     */
    private @Nullable String shaking;
    private float shakingAt;

    /**
     * The tree view's screen rectangle from the last frame, used for clipping, hit tests and pan
     * limits.
     */
    private int viewX, viewY, viewW, viewH;
    private boolean mouseInView;
    private boolean dragging;
    /**
     * Total absolute mouse travel since the press. More than 4 pixels counts as a drag, which
     * cancels node hover and clicks.
     */
    private float dragged;
    /**
     * Key of the node under the cursor when the button went down. released() compares it with the
     * node under the cursor at release.
     */
    private @Nullable String pressed;

    // The purchase confirmation dialogue; while it is open the rest of the tab
    // takes no input.
    private @Nullable Node popup;
    /**
     * The stone colour captured when the dialogue opened. popupAt and popupClosingAt time the open
     * and close animations.
     */
    private int popupColour;
    private float popupAt;
    private boolean popupClosing;
    private float popupClosingAt;
    /**
     * 0 for nothing, 1 for the unlock button (only when affordable), 2 for cancel. Set while the
     * dialogue is drawn and read by mouseClicked.
     */
    private int popupButton;
    /**
     * Whether the cursor is over the dialogue box; mouseClicked treats a click outside it as
     * cancel.
     */
    private boolean popupHovered;

    // What the cursor was over this frame, for the tooltips and clicks that
    // come after drawing.
    private @Nullable Card hoveredCard;
    private @Nullable Node hoveredNode;

    /**
     * holder() reads cards.get(0) when no gauntlet is wielded, so the list needs at least one
     * card. addStonesTab returns before creating a tab when it is empty.
     */
    private InfinityStonesTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, List<Card> cards)
    {
        super(minecraft, screen, type, index, holder(minecraft.f_91074_, cards));
        this.cards = cards;
    }

    /**
     * Returns null when the index is past the sum of every type's maximum, and the caller then
     * adds no tab. If the first type held 7 tabs, index 9 would become index 2 of the next type.
     */
    private static @Nullable InfinityStonesTab create(Minecraft minecraft, PowersScreen screen, int tabIndex, List<Card> cards)
    {
        // The tab type is the first one with room left for this index.
        for (PowerTabType type : PowerTabType.values())
            if (tabIndex < type.getMax())
                return new InfinityStonesTab(minecraft, screen, type, tabIndex, cards);
            else tabIndex -= type.getMax();
        return null;
    }

    private static DefaultPowerHolder holder(Player player, List<Card> cards)
    {
        // The gauntlet if there is one, otherwise the first stone, as the tab's icon.
        ItemStack gauntlet = GauntelHelper.wielded(player);
        ItemStack icon = gauntlet.m_41619_() ? cards.get(0).item : gauntlet;
        // The tab's power uses ID as its id and the LIST display type. Its title, icon and two
        // colours serve only the tab itself.
        Power power = new Power(ID, Component.m_237115_("gui.eternity.stones.title"), new ItemIcon(icon.m_41777_()),
            null, null, new Color(0xE8B83A), new Color(0x7A5410), false, true, true, Power.GuiDisplayType.LIST);
        return new DefaultPowerHolder(player, power, IPowerValidator.ALWAYS_ACTIVE);
    }

    /**
     * Builds one card for each stone that has a Palladium power holder or a visible Lucraft
     * gauntlet ability. Palladium trees go in first; then each stone's Lucraft abilities are added
     * as loose nodes beneath them. The cards are returned sorted by StonePowers.order.
     */
    private static List<Card> gather(Player player)
    {
        // Keyed by stone, so several holders or abilities for one stone share a single card. The
        // sort at the end fixes the final order.
        var cards = new LinkedHashMap<StoneDefinition, Card>();
        PowerManager.getPowerHandler(player).ifPresent(handler ->
            {
                for (IPowerHolder holder : handler.getPowerHolders().values())
                {
                    // Powers that map to no stone are skipped.
                    StoneDefinition found = StonePowers.stoneOf(holder.getPower().getId());
                    if (found != null)
                        cards.computeIfAbsent(found, s -> new Card(player, s)).addTree(holder);
                }
            });

        // Without a gauntlet context there is no container, and only Palladium abilities appear.
        AbilityContainer container = GauntletAbilities.CONTEXT == null ? null : Ability.getAbilityContainer(GauntletAbilities.CONTEXT, player);
        if (container != null)
        {
            var loose = new LinkedHashMap<StoneDefinition, List<Node>>();
            for (Ability ability : container.getAbilities())
            {
                // A Lucraft ability belongs to a stone through its group. Abilities whose group
                // maps to no stone, and hidden ones, are skipped.
                EnumInfinityStone type = AbilityAdderHandler.stoneOfGroup(ability.getGroup());
                StoneDefinition stone = type == null ? null : StonePowers.definition(type);
                if (stone == null || ability.isHidden()) continue;

                loose.computeIfAbsent(stone, s -> new ArrayList<>())
                    .add(new Node(new Entry(null, ability), "lucraft/" + ability.getKey()));
            }
            // Grouped per stone first, so each stone's Lucraft abilities lay out together as one
            // loose block.
            loose.forEach((s, nodes) -> cards.computeIfAbsent(s, k -> new Card(player, k)).addLoose(nodes));
        }

        List<Card> sorted = new ArrayList<>(cards.values());
        // The sort is stable, so stones with equal order keep the order in which they were found.
        sorted.sort(Comparator.comparingInt(card -> StonePowers.order(card.stone)));
        return sorted;
    }

    // Nothing to populate: the cards are gathered again every frame in drawContents.
    public void populate()
    {
    }

    /**
     * Drops the dialogue and any half-finished press or drag, so a stale popup can't block input
     * when the tab is opened again.
     */
    @Override public void onClosed()
    {
        this.popup = null;
        this.pressed = null;
        this.dragging = false;
    }

    /**
     * Falls back to the first card when nothing was chosen or the chosen stone has vanished.
     * Returns null only when there are no cards.
     */
    private @Nullable Card current()
    {
        for (Card card : this.cards)
            if (card.stone == this.chosen) return card;
        return this.cards.isEmpty() ? null : this.cards.get(0);
    }

    /**
     * Runs the whole frame in order: timing, gathering, background, rail, header, the clipped tree
     * (connections, unlock detection, nodes, effects), then the pan hint. It also records
     * hoveredCard and hoveredNode for drawTooltips, mouseClicked and released.
     */
    public void drawContents(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick)
    {
        // t is seconds used for animation phases; millis is wall-clock time used for the frame
        // delta.
        float t = now();
        long millis = Util.m_137550_();
        // Clamped so a long pause between frames doesn't jump the animations.
        float dt = this.lastFrame == 0 ? 0 : Mth.m_14036_((millis - this.lastFrame) / 1000f, 0, 0.1f);
        this.lastFrame = millis;
        // Kept for node(), which has no dt parameter. Example: 250 ms between frames gives 0.25 s,
        // clamped to 0.1 s.
        this.frameDt = dt;
        // Cleared before drawing, so a hover left over from the previous frame can't be clicked
        // when nothing is under the cursor now.
        this.hoveredCard = null;
        this.hoveredNode = null;

        // Gathered every frame, so unlocks made elsewhere show up at once.
        this.cards = gather(this.minecraft.f_91074_);
        // When the card current() yields changes, through a rail click or because the chosen stone
        // disappeared, the layout and animations reset once.
        Card current = this.current();
        if (current != null && current.stone != this.shown) this.show(current, t);
        this.background(gui, x, y, current);

        // Darken the background a little.
        gui.m_280509_(x, y, x + INSIDE_W, y + INSIDE_H, 0x50000000);

        // While the confirmation is open nothing behind it reacts to the mouse.
        boolean interactive = this.popup == null;
        // The rail is drawn even with no cards, so the tab shows an empty rail before returning.
        this.rail(gui, x, y, mouseX, mouseY, t, dt, current, interactive);
        if (current == null) return;

        this.header(gui, x + RAIL_W + 1, y, current, t, dt);

        // View geometry is kept in fields because the input handlers run between frames and need
        // it.
        this.viewX = x + RAIL_W + 1;
        this.viewY = y + HEADER_H;
        this.viewW = INSIDE_W - RAIL_W - 1;
        this.viewH = INSIDE_H - HEADER_H;
        this.mouseInView = mouseX >= this.viewX && mouseX < this.viewX + this.viewW
            && mouseY >= this.viewY && mouseY < this.viewY + this.viewH;

        // Clamped every frame, because a freshly gathered tree can change size.
        this.clampPan(current);

        // Limits drawing to the view rectangle until the matching call after effects, so nodes,
        // lines and sparks never spill over the rail or header.
        gui.m_280588_(this.viewX, this.viewY, this.viewX + this.viewW, this.viewY + this.viewH);

        this.motes(gui, t, current.colour());
        if (current.nodes.isEmpty())
            gui.m_280653_(this.minecraft.f_91062_, Component.m_237115_("gui.eternity.stones.nothing"),
                this.viewX + this.viewW / 2, this.viewY + this.viewH / 2 - 4, 0xFF6E6880);

        // Screen position of tree pixel (0, 0). Rounding keeps nodes on whole pixels while the pan
        // stays fractional.
        int ox = this.viewX + Math.round(this.panX), oy = this.viewY + Math.round(this.panY);
        // Null when the stone has no power or the power has no overlay theme. Every theme colour
        // then falls back to the stone colour or a fixed grey.
        AbilityOverlays.Theme theme = current.stone.power == null ? null : AbilityOverlays.theme(current.stone.power);

        // Connections go under the nodes.
        for (Node node : current.nodes)
            for (Node parent : node.parents)
                this.connection(gui, ox, oy, parent, node, current, theme, t);
        // Runs before the nodes are drawn, so a burst spawned this frame is drawn by effects in
        // the same frame.
        this.unlockings(current, t);
        for (Node node : current.nodes)
        {
            // No hover while the popup is open or while the tree is being dragged.
            boolean over = interactive && this.mouseInView && !this.dragging(4f)
                && mouseX >= ox + node.x && mouseX < ox + node.x + NODE
                && mouseY >= oy + node.y && mouseY < oy + node.y + NODE;
            if (over) this.hoveredNode = node;

            // Eases hover toward 1 or 0. At 60 fps, dt * 14 is about 0.23, so roughly a quarter of
            // the remaining gap closes each frame.
            float h = this.hover.getOrDefault(node.key, 0f);
            h += ((over ? 1f : 0f) - h) * Math.min(1f, dt * 14f);
            this.hover.put(node.key, h);
            this.node(gui, ox, oy, node, current, theme, t, h);
        }
        this.effects(gui, ox, oy, t, dt);

        gui.m_280618_();

        // A hint that the tree can be panned, when it doesn't fit.
        if (current.maxX - current.minX + 2 * MARGIN > this.viewW
            || current.maxY - current.minY + 2 * MARGIN > this.viewH)
        {
            // Only the first wrapped line is drawn, at 0.6 scale, tucked into the view's
            // bottom-right corner.
            Component hint = Component.m_237115_("gui.eternity.stones.pan");
            float scale = 0.6f;
            int width = Math.round(this.minecraft.f_91062_.m_92852_(hint) * scale);
            scaled(gui, this.minecraft.f_91062_, hint, this.viewX + this.viewW - width - 4, this.viewY + this.viewH - 8, scale, 0x80A098B0, width + 2);
        }
    }

    /**
     * Resets the per-stone animation state, then centres or insets the tree. It measures against
     * the fixed view size, because viewW and viewH are not yet set when the first stone is shown.
     */
    private void show(Card card, float t)
    {
        // The first stone shown after the tab is built plays no sound.
        boolean first = this.shown == null;
        this.shown = card.stone;
        this.shownAt = t;
        this.primed = false;
        this.particles.clear();
        this.rings.clear();
        this.hover.clear();
        this.progress = 0;

        // A tree smaller than the view sits centred; a larger one starts a
        // margin in from its top-left.
        int width = card.maxX - card.minX, height = card.maxY - card.minY;
        // Example: a tree 150 wide needs 170 with margins, which fits in 203, so panX = (203 -
        // 150) / 2 - minX = 26.5 - minX.
        this.panX = width + 2 * MARGIN <= INSIDE_W - RAIL_W - 1 ? (INSIDE_W - RAIL_W - 1 - width) / 2f - card.minX : MARGIN - card.minX;
        this.panY = height + 2 * MARGIN <= INSIDE_H - HEADER_H ? (INSIDE_H - HEADER_H - height) / 2f - card.minY : MARGIN - card.minY;

        if (!first)
        {
            // The pitch rises with the stone's order.
            this.minecraft.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 0.8f + 0.08f * StonePowers.order(card.stone), 0.9f));
        }
    }

    /**
     * A tree that fits is centred again every frame. Otherwise the pan stays between its far edge
     * sitting MARGIN inside the view and its near edge sitting MARGIN inside. Example: view 203,
     * minX 0, maxX 400 keeps panX within [-207, 10].
     */
    private void clampPan(Card card)
    {
        int width = card.maxX - card.minX, height = card.maxY - card.minY;
        this.panX = width + 2 * MARGIN <= this.viewW ? (this.viewW - width) / 2f - card.minX
            : Mth.m_14036_(this.panX, this.viewW - MARGIN - card.maxX, MARGIN - card.minX);
        this.panY = height + 2 * MARGIN <= this.viewH ? (this.viewH - height) / 2f - card.minY
            : Mth.m_14036_(this.panY, this.viewH - MARGIN - card.maxY, MARGIN - card.minY);
    }

    /**
     * True only after more than beyond pixels of travel, so small jitter during a click doesn't
     * count as panning.
     */
    private boolean dragging(float beyond)
    {
        return this.dragging && this.dragged > beyond;
    }

    /* === rail === */

    private void rail(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float t, float dt, @Nullable Card current, boolean interactive)
    {
        // The rail's dark strip, plus a one-pixel divider tinted with the current stone's colour
        // at partial alpha.
        gui.m_280509_(x, y, x + RAIL_W, y + INSIDE_H, 0xB00E0C14);
        gui.m_280509_(x + RAIL_W, y, x + RAIL_W + 1, y + INSIDE_H,
            current == null ? 0xFF2E2838 : (0x90000000 | (current.colour() & 0xFFFFFF)));

        // Rows are 28 pixels tall unless too many stones are present. Example: seven cards give
        // min(28, 165 / 7 = 23) = 23.
        int pitch = this.cards.isEmpty() ? 28 : Math.min(28, (INSIDE_H - 4) / this.cards.size());
        for (int i = 0; i < this.cards.size(); i++)
        {
            Card card = this.cards.get(i);
            // Each row puts the item centre 11 pixels below its top and the progress bar 21 pixels
            // below.
            int sy = y + 3 + i * pitch, cx = x + RAIL_W / 2, cy = sy + 11;
            boolean chosen = card == current;
            boolean over = interactive && mouseX >= x && mouseX < x + RAIL_W
                && mouseY >= sy && mouseY < sy + pitch;
            // Recorded for mouseClicked and for the stone tooltip.
            if (over) this.hoveredCard = card;

            // Rail hover keys start with "rail/", so they never clash with node keys in the same
            // map.
            String key = "rail/" + card.stone.power;
            float h = this.hover.getOrDefault(key, 0f);
            // The chosen stone eases to full size as well as the hovered one.
            h += ((over || chosen ? 1f : 0f) - h) * Math.min(1f, dt * 12f);
            this.hover.put(key, h);

            int rgb = card.colour() & 0xFFFFFF;
            if (chosen)
            {
                glow(gui, cx, cy, 15 + 2 * Mth.m_14031_(t * 2.4f), rgb, 0.55f);
                gui.m_280509_(x, sy, x + 2, sy + NODE - 4, card.colour());
            }
            else if (over)
                glow(gui, cx, cy, 13, rgb, 0.3f);

            gui.m_280168_().m_85836_();
            // The chosen stone bobs gently.
            gui.m_280168_().m_252880_(cx, cy + (chosen ? Mth.m_14031_(t * 2.0f) * 0.8f : 0), 0);
            // Scale runs from 0.85 at rest to 1.1 when hovered or chosen.
            float scale = 0.85f + 0.25f * h;
            gui.m_280168_().m_85841_(scale, scale, 1);
            // Drawn at -8, -8 so the 16-pixel item centres on the translated point.
            gui.m_280480_(card.item, -8, -8);
            gui.m_280168_().m_85849_();

            // How much of the stone is unlocked.
            int total = card.nodes.size();
            if (total > 0)
            {
                int bx = x + 5, bw = RAIL_W - 10, by = sy + 21;
                gui.m_280509_(bx, by, bx + bw, by + 2, 0xFF1A1622);
                // Fill is proportional. Example: a 20-pixel bar with 3 of 8 nodes usable fills
                // round(7.5) = 8 pixels.
                gui.m_280509_(bx, by, bx + Math.round((float) bw * card.unlocked() / total), by + 2,
                    chosen ? card.colour() : (0xA0000000 | rgb));
            }
        }
    }

    /* === header === */

    private void header(GuiGraphics gui, int x, int y, Card card, float t, float dt)
    {
        int rgb = card.colour() & 0xFFFFFF, w = INSIDE_W - RAIL_W - 1;
        Font font = this.minecraft.f_91062_;

        // A vertical wash of the stone colour that fades toward the bottom, with a stronger
        // one-pixel line under it.
        gui.m_280024_(x, y, x + w, y + HEADER_H, 0x70000000 | rgb, 0x10000000 | rgb);
        gui.m_280509_(x, y + HEADER_H - 1, x + w, y + HEADER_H, 0x80000000 | rgb);

        gui.m_280430_(font, card.item.m_41786_().m_6881_().m_130940_(ChatFormatting.BOLD), x + 6, y + 4, card.colour());
        // The places the stone is reported in, on one scaled line cut to the width left of the
        // count.
        scaled(gui, font, where(card), x + 6, y + 15, 0.65f, 0xFFC8C0D4, w - 80);

        // Unlocked count and an animated progress bar.
        int total = card.nodes.size(), unlocked = card.unlocked();
        // progress eases toward usable / total at dt * 5 per frame, so a new unlock slides the bar
        // instead of jumping it.
        float target = total == 0 ? 0 : unlocked / (float) total;
        this.progress += (target - this.progress) * Math.min(1f, dt * 5f);
        Component count = Component.m_237110_("gui.eternity.stones.progress", new Object[] {unlocked, total});
        float scale = 0.65f;
        int countWidth = Math.round(font.m_92852_(count) * scale);
        int barW = 54, bx = x + w - barW - 6, by = y + HEADER_H - 10;
        scaled(gui, font, count, x + w - 6 - countWidth, y + 6, scale, 0xFFE0D8EC, countWidth + 2);
        gui.m_280509_(bx - 1, by - 1, bx + barW + 1, by + 4, 0xFF0A080E);
        gui.m_280509_(bx, by, bx + barW, by + 3, 0xFF1E1A26);
        int filled = Math.round(barW * this.progress);
        gui.m_280509_(bx, by, bx + filled, by + 3, card.colour());
        // A highlight sliding along the filled part.
        if (filled > 0)
        {
            // The highlight moves 30 pixels per second and wraps at the filled width; max(1, …)
            // keeps the modulus positive.
            int run = bx + Math.round(t * 30 % Math.max(1, filled));
            gui.m_280509_(run, by, Math.min(bx + filled, run + 3), by + 1, 0x90FFFFFF);
            glow(gui, bx + filled, by + 1.5f, 5, rgb, 0.7f);
        }
    }

    /* === motes === */

    // Faint specks of the stone's colour drifting up through the view.
    private void motes(GuiGraphics gui, float t, int colour)
    {
        int rgb = colour & 0xFFFFFF;
        // 26 motes, each given three stable pseudo-random values from hash, so it keeps its
        // column, speed and size across frames.
        for (int i = 0; i < 26; i++)
        {
            // Position is a function of time instead of being carried from
            // frame to frame, so nothing here can drift or need culling.
            float a = hash(i * 3 + 1), b = hash(i * 3 + 2), c = hash(i * 3 + 3);
            float speed = 3 + b * 8;
            float mx = this.viewX + a * this.viewW + Mth.m_14031_(t * 0.6f + i) * 5;
            // Rises at speed pixels per second and wraps through a band viewH + 12 tall that
            // starts 6 pixels below the view, so motes enter and leave out of sight.
            float my = this.viewY + this.viewH + 6 - (t * speed + c * (this.viewH + 12)) % (this.viewH + 12);
            float alpha = 0.12f + 0.22f * (0.5f + 0.5f * Mth.m_14031_(t * 1.7f + i * 1.3f));
            glow(gui, mx, my, 2.5f + c * 2.5f, rgb, alpha);
        }
    }

    /* === connections === */

    // Lit between unlocked nodes, dashed gold towards one that can be bought,
    // dim otherwise.
    private void connection(GuiGraphics gui, int ox, int oy, Node from, Node to, Card card, @Nullable AbilityOverlays.Theme theme, float t)
    {
        // Runs from the parent's centre to the child's centre in screen pixels, as an elbow from
        // path.
        int[][] points = path(ox + from.cx(), oy + from.cy(), ox + to.cx(), oy + to.cy());
        float length = length(points);

        // Lines grow in outward from the tree's corner after a stone is shown.
        float appear = Mth.m_14036_((t - this.shownAt - order(card, to) * 0.035f) / 0.35f, 0, 1);
        // Example: a child 100 right of and 50 below the corner has order 6, so its line starts
        // 0.21 s after the stone is shown and grows over 0.35 s.
        if (appear <= 0 || length <= 0) return;

        int rgb = card.colour() & 0xFFFFFF;
        // Lit needs both ends usable. Available needs a usable parent and a child that is for
        // sale.
        boolean lit = from.entry.usable() && to.entry.usable();
        boolean available = from.entry.usable() && to.entry.forSale();
        // The drawn length eases out, so most of the line appears early in the grow.
        float drawn = length * easeOutCubic(appear);

        if (lit)
        {
            int colour = theme != null ? 0xFF000000 | theme.line() : card.colour();
            // A 3-pixel dark line under a 1-pixel coloured one gives every connection an outline.
            line(gui, points, 0, drawn, 0xFF06050A, 3);
            line(gui, points, 0, drawn, colour, 1);
            // A glowing pulse running along the line.
            float speed = 45f;
            // head cycles through length + 40 at 45 pixels per second, from 10 before the line to
            // 30 past its end, so the pulse fully enters and leaves. Hashing the key offsets each
            // line's phase.
            float head = (t * speed + hash(to.key.hashCode()) * (length + 40f)) % (length + 40f) - 10f;
            // Six glows trail 3 pixels apart, each smaller and fainter. Those outside the drawn
            // part are skipped.
            for (int i = 0; i < 6; i++)
            {
                float d = head - i * 3f;
                if (d < 0 || d > drawn) continue;
                int[] p = point(points, d);
                glow(gui, p[0], p[1], 4.5f - i * 0.5f, rgb, 0.65f * (1f - i / 6f));
                if (i == 0) gui.m_280509_(p[0], p[1], p[0] + 1, p[1] + 1, 0xFFFFFFFF);
            }
        }
        else if (available)
        {
            line(gui, points, 0, drawn, 0xFF06050A, 3);
            line(gui, points, 0, drawn, 0x60D49A1C, 1);
            // Dashes marching toward the node.
            float offset = t * 18 % 8;
            for (float d = offset; d < drawn; d += 8)
                line(gui, points, d, Math.min(drawn, d + 4), GOLD_BRIGHT, 1);
        }
        else
        {
            int colour = theme != null ? 0xFF000000 | theme.lockedLine() : 0xFF2A2632;
            line(gui, points, 0, drawn, 0xFF06050A, 3);
            line(gui, points, 0, drawn, colour, 1);
        }
    }

    /* === nodes === */

    private void node(GuiGraphics gui, int ox, int oy, Node node, Card card, @Nullable AbilityOverlays.Theme theme, float t, float h)
    {
        // Uses the same stagger as connection but grows over 0.32 s; easeOutBack on this value
        // overshoots before settling.
        float appear = Mth.m_14036_((t - this.shownAt - order(card, node) * 0.035f) / 0.32f, 0, 1);
        if (appear <= 0) return;

        Entry entry = node.entry;
        int rgb = card.colour() & 0xFFFFFF;
        boolean unlocked = entry.usable(), forSale = entry.forSale();
        // Keeps the gold treatment on a bought node until its unlock arrives, since price() is
        // already null once BOUGHT is set.
        boolean pendingHere = node.key.equals(this.pending);
        // A toggle that is switched off gets a dimmer glow.
        boolean toggle = entry.toggle() && unlocked;
        Boolean on = toggle ? entry.switchedOn(this.minecraft.f_91074_) : null;
        // on is null for non-toggles and for toggles with no setting. Only a definite off dims the
        // glow to 0.35.
        float lit = Boolean.FALSE.equals(on) ? 0.35f : 1f;
        // A per-node phase in radians, taken from the key, so node pulses are out of step with
        // each other.
        float phase = hash(node.key.hashCode()) * 6.2831855f;
        float cx = ox + node.cx(), cy = oy + node.cy();

        // A click on a node that can't be unlocked shakes it.
        if (node.key.equals(this.shaking))
        {
            float age = t - this.shakingAt;
            // The shake decays linearly over 0.35 s from up to 3 pixels; after that the shaking
            // key is cleared.
            if (age < 0.35f) cx += Mth.m_14031_(age * 45f) * 3f * (1f - age / 0.35f);
            else this.shaking = null;
        }

        if (unlocked)
            glow(gui, cx, cy, 20 + 2 * Mth.m_14031_(t * 2.2f + phase), rgb, lit * (0.32f + 0.12f * Mth.m_14031_(t * 2.2f + phase)));
        else if (forSale || pendingHere)
            glow(gui, cx, cy, 19, 0xD49A1C, 0.25f + 0.2f * (0.5f + 0.5f * Mth.m_14031_(t * 4f + phase)));

        if (h > 0.01f) glow(gui, cx, cy, 22, 0xFFFFFF, 0.22f * h);

        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(cx, cy, 0);
        // Combines the appear overshoot with up to 12% hover growth, scaled about the node centre
        // and then shifted back to its corner.
        float scale = easeOutBack(appear) * (1f + 0.12f * h);
        gui.m_280168_().m_85841_(scale, scale, 1);
        gui.m_280168_().m_252880_(-NODE / 2f, -NODE / 2f, 0);

        this.frame(gui, entry, card, theme, unlocked, forSale || pendingHere, t, phase);
        this.icon(gui, entry, 5, 5);

        // Moves drawing 200 forward, so the dimming, padlock, flash and switch lie above the
        // ability icon.
        gui.m_280168_().m_252880_(0, 0, 200);

        if (!unlocked)
        {
            gui.m_280509_(3, 3, NODE - 3, NODE - 3, 0x99000000);
            if (!forSale && !pendingHere) padlock(gui, 17, 16);
        }
        if (pendingHere)
        {
            // Flashes until the server's unlock arrives, for at most three seconds.
            float flash = 0.5f + 0.5f * Mth.m_14031_((t - this.pendingAt) * 14f);
            // Pulses white with alpha from 0 to 90 at 14 radians per second.
            gui.m_280509_(3, 3, NODE - 3, NODE - 3, (Math.round(flash * 90) << 24) | 0xFFFFFF);
            // A three-second limit clears pending when the unlock never shows up.
            if (t - this.pendingAt > 3) this.pending = null;
        }
        else if (forSale)
            spark(gui, t, phase);

        // A small switch along the bottom of a toggle's node.
        if (toggle)
        {
            // With no setting the knob parks in the middle; otherwise it goes to 1 for on and 0
            // for off.
            float target = on == null ? 0.5f : on ? 1f : 0f;
            // A new switch starts at its target, so it doesn't slide in on its first frame.
            float knob = this.switches.getOrDefault(node.key, target);
            knob += (target - knob) * Math.min(1f, this.frameDt * 16f);
            this.switches.put(node.key, knob);
            if (Boolean.FALSE.equals(on)) gui.m_280509_(3, 3, NODE - 3, NODE - 3, 0x66000000);
            toggleSwitch(gui, 6, NODE - 4, knob, on);
        }
        gui.m_280168_().m_85849_();
    }

    /**
     * The node's frame: the theme's texture when there is one, otherwise drawn
     * in the shape of its frame type. Nodes for sale get a pulsing gold border.
     */
    private void frame(GuiGraphics gui, Entry entry, Card card, @Nullable AbilityOverlays.Theme theme, boolean unlocked, boolean forSale, float t, float phase)
    {
        int rgb = card.colour() & 0xFFFFFF;
        // A themed node uses the unlocked or locked frame texture. Only nodes for sale get an
        // extra outline on top.
        ResourceLocation texture = theme == null ? null : (unlocked ? theme.frameTexture() : theme.lockedFrameTexture());
        // Border order: a pulsing gold for sale, else the theme or stone colour when usable, else
        // the theme's locked colour or a fixed grey.
        int border = forSale ? lerp(GOLD, GOLD_BRIGHT, 0.5f + 0.5f * Mth.m_14031_(t * 4f + phase))
            : (unlocked ? (theme != null ? 0xFF000000 | theme.frame() : card.colour()) : (theme != null ? 0xFF000000 | theme.locked() : 0xFF3A3444));

        if (texture != null)
        {
            RenderSystem.enableBlend();
            gui.m_280163_(texture, 0, 0, 0, 0, NODE, NODE, NODE, NODE);
            if (forSale) outline(gui, 0, 0, NODE, NODE, border);
            return;
        }

        // The unlocked body is the stone colour at 22% brightness; for example 0xFF4060 becomes
        // 0x380E15.
        int body = unlocked ? (0xE8000000 | darken(rgb, 0.22f)) : 0xE8121006;
        FrameType type = entry.frame();
        if (type == FrameType.GOAL)
        {
            // Rounded corners.
            gui.m_280509_(2, 0, NODE - 2, NODE, body);
            gui.m_280509_(0, 2, NODE, NODE - 2, body);
            gui.m_280509_(1, 1, NODE - 1, NODE - 1, body);
            gui.m_280509_(2, 0, NODE - 2, 1, border);
            gui.m_280509_(2, NODE - 1, NODE - 2, NODE, border);
            gui.m_280509_(0, 2, 1, NODE - 2, border);
            gui.m_280509_(NODE - 1, 2, NODE, NODE - 2, border);
            gui.m_280509_(1, 1, 2, 2, border);
            gui.m_280509_(NODE - 2, 1, NODE - 1, 2, border);
            gui.m_280509_(1, NODE - 2, 2, NODE - 1, border);
            gui.m_280509_(NODE - 2, NODE - 2, NODE - 1, NODE - 1, border);
        }
        else
        {
            gui.m_280509_(0, 0, NODE, NODE, body);
            outline(gui, 0, 0, NODE, NODE, border);
            // Corner brackets stick out 2 pixels past the square on every side.
            if (type == FrameType.CHALLENGE)
            {
                // corner brackets
                gui.m_280509_(-2, -2, 3, 0, border); gui.m_280509_(-2, 0, 0, 3, border);
                gui.m_280509_(NODE - 3, -2, NODE + 2, 0, border); gui.m_280509_(NODE, 0, NODE + 2, 3, border);
                gui.m_280509_(-2, NODE, 3, NODE + 2, border); gui.m_280509_(-2, NODE - 3, 0, NODE, border);
                gui.m_280509_(NODE - 3, NODE, NODE + 2, NODE + 2, border); gui.m_280509_(NODE, NODE - 3, NODE + 2, NODE, border);
            }
        }
        // A top highlight and an inner shadow, shared by every drawn shape.
        gui.m_280509_(2, 1, NODE - 2, 2, unlocked ? 0x50FFFFFF : 0x18FFFFFF);
        outline(gui, 1, 1, NODE - 2, NODE - 2, 0x40000000);
    }

    // A short spark circling the inside of the frame.
    private void spark(GuiGraphics gui, float t, float phase)
    {
        // side is 24, so one lap of the 96-pixel perimeter takes about 1.1 s.
        int side = NODE - 2;
        for (int i = 0; i < 5; i++)
        {
            // Five points trail 2.5 pixels behind one another. Negative distances wrap back onto
            // the end of the lap.
            float along = ((t * 0.9f + phase / 6.2831855f) % 1f) * side * 4 - i * 2.5f;
            if (along < 0) along += side * 4;
            int px, py;
            // Walks the top edge, then the right, bottom and left edges, clockwise just inside the
            // frame.
            if (along < side) { px = 1 + Math.round(along); py = 1; }
            else if (along < side * 2) { px = 1 + side - 1; py = 1 + Math.round(along - side); }
            else if (along < side * 3) { px = 1 + side - 1 - Math.round(along - side * 2); py = 1 + side - 1; }
            else { px = 1; py = 1 + side - 1 - Math.round(along - side * 3); }
            // Alpha falls from 255 at the head to 51 at the tail. The head is a 2 by 2 white dot,
            // and the trail is pale gold.
            int alpha = Math.round(255 * (1f - i / 5f));
            gui.m_280509_(px - (i == 0 ? 1 : 0), py - (i == 0 ? 1 : 0), px + 1, py + 1, (alpha << 24) | (i == 0 ? 0xFFFFFF : 0xFFE08A));
        }
    }

    /**
     * A capsule with a sliding knob and a glow behind it when on. The track is
     * grey when there is no setting to read.
     */
    private static void toggleSwitch(GuiGraphics gui, int x, int y, float knob, @Nullable Boolean on)
    {
        int w = 14, h = 7;
        // The track blends between two colours as the knob moves, so it changes colour while
        // sliding.
        int track = on == null ? 0xFF4A4458 : lerp(0xFF6A2632, 0xFF2EA04A, knob);
        gui.m_280509_(x + 1, y - 1, x + w - 1, y + h + 1, 0xFF06050A);
        gui.m_280509_(x, y, x + w, y + h, 0xFF06050A);
        gui.m_280509_(x + 1, y, x + w - 1, y + h, track);
        gui.m_280509_(x + 2, y, x + w - 2, y + 1, 0x40FFFFFF);
        // Glow strength grows from 0 at mid-travel to 0.5 when fully on.
        if (on != null && knob > 0.5f)
            glow(gui, x + w / 2f, y + h / 2f, 9, 0x50FF70, 0.5f * (knob - 0.5f) * 2f);

        // The knob travels 7 pixels, from x + 1 when off to x + 8 when on.
        int kx = x + 1 + Math.round(knob * (w - 7));
        gui.m_280509_(kx, y + 1, kx + 5, y + h - 1, 0xFFF4F0FA);
        gui.m_280509_(kx + 1, y, kx + 4, y + h, 0xFFF4F0FA);
        gui.m_280509_(kx + 1, y + h - 2, kx + 4, y + h - 1, 0xFFB8B0C8);
    }

    /**
     * A 6 by 8 pixel padlock drawn relative to the node, with the shackle on top and a shaded
     * keyhole.
     */
    private static void padlock(GuiGraphics gui, int x, int y)
    {
        int colour = 0xFFB4ACC4, shade = 0xFF6E6880;
        gui.m_280509_(x + 1, y, x + 5, y + 1, colour);
        gui.m_280509_(x + 1, y + 1, x + 2, y + 4, colour);
        gui.m_280509_(x + 4, y + 1, x + 5, y + 4, colour);
        gui.m_280509_(x, y + 4, x + 6, y + 8, colour);
        gui.m_280509_(x + 2, y + 5, x + 4, y + 7, shade);
    }

    /* === effects === */

    private void unlockings(Card card, float t)
    {
        Set<String> now = new HashSet<>();
        for (Node node : card.nodes)
        {
            if (node.entry.usable())
            {
                now.add(node.key);
                // Only nodes that became unlocked since the previous frame.
                if (this.primed && !this.lastUnlocked.contains(node.key))
                    this.burst(node, card, t);
            }
        }
        // Seeing the pending node usable ends its flash before the three-second limit.
        if (this.pending != null && now.contains(this.pending)) this.pending = null;
        this.lastUnlocked.clear();
        this.lastUnlocked.addAll(now);
        // The first moments after showing a stone only record what was
        // already unlocked.
        this.primed = this.primed || t - this.shownAt > 0.2f;
    }

    /**
     * Thirty sparks fly out in random directions at 35 to 120 pixels per second, cycling white,
     * stone colour and pale gold. Two rings follow, the white one delayed by 0.12 s, along with
     * two sounds.
     */
    private void burst(Node node, Card card, float t)
    {
        int rgb = card.colour() & 0xFFFFFF;
        for (int i = 0; i < 30; i++)
        {
            float angle = RANDOM.nextFloat() * 6.2831855f, speed = 35 + RANDOM.nextFloat() * 85;
            int colour = i % 3 == 0 ? 0xFFFFFF : (i % 3 == 1 ? rgb : 0xFFE08A);
            this.particles.add(new Particle(node.cx(), node.cy(),
                Mth.m_14089_(angle) * speed, Mth.m_14031_(angle) * speed,
                0.5f + RANDOM.nextFloat() * 0.6f, 2 + RANDOM.nextFloat() * 2.5f, colour));
        }
        this.rings.add(new Ring(node.cx(), node.cy(), t, rgb));
        this.rings.add(new Ring(node.cx(), node.cy(), t + 0.12f, 0xFFFFFF));

        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.5f, 0.5f));
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144050_, 1.2f, 1.0f));
    }

    private void effects(GuiGraphics gui, int ox, int oy, float t, float dt)
    {
        gui.m_280168_().m_85836_();
        // Moved 250 forward, so particles and rings lie above the nodes and their overlays.
        gui.m_280168_().m_252880_(0, 0, 250);

        for (var iterator = this.particles.iterator(); iterator.hasNext(); )
        {
            Particle p = iterator.next();
            p.life -= dt;
            if (p.life <= 0) { iterator.remove(); continue; }
            // Each frame velocity loses 3 * dt of itself and gains 25 pixels per second downward,
            // e.g. drag 0.85 at a dt of 0.05.
            float drag = Math.max(0, 1f - 3 * dt);
            p.vx *= drag; p.vy = p.vy * drag + 25 * dt;
            p.x += p.vx * dt; p.y += p.vy * dt;
            float left = p.life / p.maxLife;
            // Size shrinks from 1.6 times to 0.6 times as life runs out, and alpha fades with it.
            glow(gui, ox + p.x, oy + p.y, p.size * (0.6f + left), p.colour, left);
        }

        for (var iterator = this.rings.iterator(); iterator.hasNext(); )
        {
            Ring ring = iterator.next();
            // Rings live 0.6 s, and their radius grows from 13 to 39 pixels.
            float age = (t - ring.born) / 0.6f;
            if (age >= 1) { iterator.remove(); continue; }
            // Delayed rings are kept but not drawn until their born time.
            if (age < 0) continue;
            int radius = Math.round(NODE / 2f + NODE * easeOutCubic(age));
            int alpha = Math.round(220 * (1 - age));
            int rx = ox + Math.round(ring.x), ry = oy + Math.round(ring.y);
            outline(gui, rx - radius, ry - radius, radius * 2, radius * 2, (alpha << 24) | ring.colour);
            if (age < 0.3f)
                glow(gui, rx, ry, radius * 1.4f, ring.colour, 0.5f * (1 - age / 0.3f));
        }

        gui.m_280168_().m_85849_();
    }

    /* === background === */

    // The theme's background if it has one, otherwise the stone power's own
    // background tiled over the window.
    private void background(GuiGraphics gui, int x, int y, @Nullable Card card)
    {
        gui.m_280509_(x, y, x + INSIDE_W, y + INSIDE_H, 0xFF0C0A10);

        ResourceLocation power = card == null ? null : card.stone.power;
        // With no power, or no player, only the plain dark fill remains.
        if (power == null || this.minecraft.f_91074_ == null) return;

        AbilityOverlays.Theme theme = AbilityOverlays.theme(power);
        RenderSystem.enableBlend();
        if (theme != null && theme.backgroundTexture() != null)
        {
            theme.backgroundTexture().draw(gui, x - 9, y - 18);
            return;
        }

        Power found = PowerManager.getInstance(this.minecraft.f_91074_.m_9236_()).getPower(power);
        TextureReference reference = found == null ? null : found.getBackground();
        ResourceLocation texture = reference == null ? null
            : reference.getTexture(DataContext.forEntity(this.minecraft.f_91074_));
        if (texture == null) return;

        // Tiled in 16 by 16 blocks from the top-left corner across the tab's area.
        for (int tx = 0; tx < INSIDE_W; tx += 16)
            for (int ty = 0; ty < INSIDE_H; ty += 16)
                gui.m_280163_(texture, x + tx, y + ty, 0, 0, 16, 16, 16, 16);
    }

    /** The power of the stone on show, or {@code null} when there is none. */
    @Nullable ResourceLocation shownPower()
    {
        // Returns the power of the same card current() would show; the frame hook in
        // StonesTabEvents reads it.
        Card card = this.cards == null ? null : this.current();
        return card == null ? null : card.stone.power;
    }

    /* === drawing === */

    private void icon(GuiGraphics gui, Entry entry, int x, int y)
    {
        // Palladium icons draw through their own ICON property with an ability context.
        if (entry.palladium != null)
        {
            IIcon icon = entry.palladium.getProperty(net.threetag.palladium.power.ability.Ability.ICON);
            icon.draw(this.minecraft, gui, DataContext.forAbility(this.minecraft.f_91074_, entry.palladium), x, y);
            return;
        }
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        // Lucraft icons draw through the legacy GL path.
        LegacyGL.beginGui(gui);
        // end() runs even if drawing throws, so the legacy GL state is never left open.
        try
        {
            Ability.drawIcon(entry.lucraft, this.minecraft, gui, 0, 0);
        }
        finally
        {
            LegacyGL.end();
        }
        gui.m_280168_().m_85849_();
    }

    private static Component where(Card card)
    {
        // Joins every place with ", ", so two places read "A, B". No places give an empty
        // component.
        if (card.where.isEmpty()) return Component.m_237119_();
        MutableComponent line = card.where.get(0).m_6881_();
        for (int i = 1; i < card.where.size(); i++)
            line.m_130946_(", ").m_7220_(card.where.get(i));
        return line;
    }

    /* === tooltips === */

    public void drawTooltips(GuiGraphics gui, int mouseX, int mouseY, int offsetX, int offsetY, float partialTick, boolean overlayActive)
    {
        gui.m_280509_(0, 0, INSIDE_W, INSIDE_H, Mth.m_14143_(this.fade * 255f) << 24);

        // The open dialogue is drawn here, after the tab, so it lies over everything and replaces
        // all tooltips.
        if (this.popup != null)
        {
            this.confirmation(gui, mouseX, mouseY, now());
            return;
        }

        // No tooltip appears while another overlay is active.
        if (overlayActive) return;

        Font font = this.minecraft.f_91062_;
        List<FormattedCharSequence> lines = new ArrayList<>();
        Card card = this.current();

        // A node tooltip takes precedence over a rail tooltip.
        if (this.hoveredNode != null && card != null)
        {
            Entry entry = this.hoveredNode.entry;
            int colour = card.colour();
            lines.add(entry.title().m_6881_().m_130938_(s -> s.m_178520_(colour & 0xFFFFFF)).m_7532_());
            Component description = entry.description();
            // The description is wrapped at 170 pixels and greyed.
            if (description != null && !description.getString().isEmpty())
                lines.addAll(font.m_92923_(description.m_6881_().m_130940_(ChatFormatting.GRAY), 170));

            // A toggle lists its state, then either the click hint or its locked parents.
            if (entry.toggle())
            {
                Boolean on = entry.switchedOn(this.minecraft.f_91074_);
                if (on != null)
                    lines.add(Component.m_237115_(on ? "gui.eternity.stones.switch.on" : "gui.eternity.stones.switch.off")
                        .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED).m_7532_());
                var missing = entry.missing();
                if (missing.isEmpty())
                    lines.add(Component.m_237115_("gui.eternity.stones.switch.click").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC).m_7532_());
                else
                {
                    var names = Component.m_237119_();
                    for (int i = 0; i < missing.size(); i++)
                        names.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", ")).m_7220_(missing.get(i).getConfiguration().getDisplayName());
                    lines.addAll(font.m_92923_(Component.m_237110_("gui.eternity.stones.requires", new Object[] {names}).m_130940_(ChatFormatting.RED), 170));
                }
            }
            else if (!entry.unlocked())
            {
                BuyableCondition price = entry.price();
                var missing = entry.missing();

                // The locked parents, if any.
                if (!missing.isEmpty())
                {
                    var names = Component.m_237119_();
                    for (int i = 0; i < missing.size(); i++)
                        names.m_7220_(i == 0 ? Component.m_237119_() : Component.m_237113_(", ")).m_7220_(missing.get(i).getConfiguration().getDisplayName());
                    lines.addAll(font.m_92923_(Component.m_237110_("gui.eternity.stones.requires", new Object[] {names}).m_130940_(ChatFormatting.RED), 170));
                }

                // The cost as Palladium words it.
                if (price != null)
                {
                    var cost = price.createData();
                    lines.add(Component.m_237110_("gui.eternity.stones.price", new Object[] {cost.amount, cost.description})
                        .m_130940_(ChatFormatting.GOLD).m_7532_());
                    // The buy hint shows only when no locked parent blocks the purchase.
                    if (missing.isEmpty())
                        lines.add(Component.m_237115_("gui.eternity.stones.buy").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC).m_7532_());
                }
                else if (missing.isEmpty())
                    lines.add(Component.m_237115_("gui.eternity.stones.locked").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC).m_7532_());
            }
        }
        else if (this.hoveredCard != null)
        {
            int colour = this.hoveredCard.colour();
            lines.add(this.hoveredCard.item.m_41786_().m_6881_()
                .m_130938_(s -> s.m_178520_(colour & 0xFFFFFF).m_131136_(true)).m_7532_());
            for (Component place : this.hoveredCard.where)
                lines.add(place.m_6881_().m_130940_(ChatFormatting.GRAY).m_7532_());
            lines.add(Component.m_237110_("gui.eternity.stones.progress", new Object[] {this.hoveredCard.unlocked(), this.hoveredCard.nodes.size()})
                .m_130940_(ChatFormatting.DARK_GRAY).m_7532_());

            // Choosing the stone also switches Palladium's ability bar to its page.
            if (barPage(this.hoveredCard.stone) >= 0)
                lines.add(Component.m_237115_("gui.eternity.stones.to_bar").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC).m_7532_());
        }

        if (!lines.isEmpty()) gui.m_280245_(font, lines, mouseX, mouseY);
    }

    /* === the confirmation === */

    private void confirmation(GuiGraphics gui, int mouseX, int mouseY, float t)
    {
        Node node = this.popup;
        // Opens over 0.18 s and closes over 0.12 s. Closing takes the lower of the two, so closing
        // during the open doesn't jump. Once fully closed, popup is cleared and nothing is drawn.
        float open = Mth.m_14036_((t - this.popupAt) / 0.18f, 0, 1);
        if (this.popupClosing)
        {
            open = Math.min(open, 1 - Mth.m_14036_((t - this.popupClosingAt) / 0.12f, 0, 1));
            if (open <= 0) { this.popup = null; return; }
        }

        Entry entry = node.entry;
        BuyableCondition price = entry.price();
        // Starts closing by itself once the ability is unlocked or no longer has an open price,
        // for instance after the purchase went through.
        if (price == null || entry.unlocked()) this.close(t);

        // Affordability is checked against the player on every frame through the buy condition.
        boolean affordable = price != null && price.isAvailable(this.minecraft.f_91074_);
        int colour = this.popupColour, rgb = colour & 0xFFFFFF;
        Font font = this.minecraft.f_91062_;

        int pw = 180, ph = 100;
        // Centres a 180 by 100 box at (27, 34) within the 234 by 169 tab.
        int px = (INSIDE_W - pw) / 2, py = (INSIDE_H - ph) / 2;

        // Dim everything behind the dialogue.
        gui.m_280509_(0, 0, INSIDE_W, INSIDE_H, Math.round(168 * open) << 24 | 0x05040A);

        gui.m_280168_().m_85836_();
        // Scales about the tab centre from 0.85 toward 1, overshooting as it opens.
        gui.m_280168_().m_252880_(INSIDE_W / 2f, INSIDE_H / 2f, 0);
        float scale = 0.85f + 0.15f * easeOutBack(open);
        gui.m_280168_().m_85841_(scale, scale, 1);
        gui.m_280168_().m_252880_(-INSIDE_W / 2f, -INSIDE_H / 2f, 0);

        glow(gui, INSIDE_W / 2f, INSIDE_H / 2f, 120, rgb, 0.22f * open);
        gui.m_280509_(px, py, px + pw, py + ph, 0xF20E0C14);
        gui.m_280024_(px + 1, py + 1, px + pw - 1, py + 22, 0x90000000 | rgb, 0x00000000 | rgb);
        outline(gui, px, py, pw, ph, colour);
        outline(gui, px + 2, py + 2, pw - 4, ph - 4, 0x30000000 | rgb);

        scaled(gui, font, Component.m_237115_("gui.eternity.stones.confirm.title"), px + 8, py + 7, 0.75f, 0xFFE8E0F0, pw - 16);

        // The node itself, enlarged.
        int ix = px + 10, iy = py + 26;
        glow(gui, ix + NODE * 0.6f, iy + NODE * 0.6f, NODE + 2 * Mth.m_14031_(t * 3f), GOLD, 0.35f);
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(ix, iy, 0);
        gui.m_280168_().m_85841_(1.2f, 1.2f, 1);
        Card tree = this.current();
        // Drawn as locked and for sale, with phase 0, whatever the node's real state.
        if (tree != null)
            this.frame(gui, entry, tree, tree.stone.power == null ? null : AbilityOverlays.theme(tree.stone.power), false, true, t, 0);
        this.icon(gui, entry, 5, 5);
        gui.m_280168_().m_252880_(0, 0, 200);
        spark(gui, t, 0);
        gui.m_280168_().m_85849_();

        int tx = px + 48;
        int tw = pw - (tx - px) - 8;
        List<FormattedCharSequence> name = font.m_92923_(entry.title().m_6881_().m_130940_(ChatFormatting.BOLD), tw);
        // Only the first wrapped line of the bold title is drawn.
        if (!name.isEmpty()) gui.m_280648_(font, name.get(0), tx, py + 27, colour);

        Component description = entry.description();
        if (description != null)
        {
            // Up to three scaled-down lines of the description.
            float small = 0.7f;
            // Wrapped at tw / 0.7, so the lines drawn at 0.7 scale fit tw. At most three are
            // drawn, 7 pixels apart.
            List<FormattedCharSequence> lines = font.m_92923_(description, Math.round(tw / small));
            for (int i = 0; i < Math.min(3, lines.size()); i++)
            {
                gui.m_280168_().m_85836_();
                gui.m_280168_().m_252880_(tx, py + 39 + i * 7, 0);
                gui.m_280168_().m_85841_(small, small, 1);
                gui.m_280648_(font, lines.get(i), 0, 0, 0xFFA8A0B8);
                gui.m_280168_().m_85849_();
            }
        }

        // Palladium's own wording and icon for the cost.
        if (price != null)
        {
            var cost = price.createData();
            int cy = py + 63;
            gui.m_280168_().m_85836_();
            gui.m_280168_().m_252880_(tx, cy - 2, 0);
            gui.m_280168_().m_85841_(0.75f, 0.75f, 1);
            cost.icon.draw(this.minecraft, gui, DataContext.forEntity(this.minecraft.f_91074_), 0, 0);
            gui.m_280168_().m_85849_();
            Component costText = Component.m_237110_("gui.eternity.stones.confirm.cost", new Object[] {cost.amount, cost.description});
            scaled(gui, font, costText, tx + 15, cy + 1,
                0.75f, affordable ? 0xFFFFD27A : 0xFFFF6A5E, tw - 15);
            if (!affordable)
                scaled(gui, font, Component.m_237115_("gui.eternity.stones.confirm.poor"),
                    tx + 15, cy + 9, 0.65f, 0xFFB04A42, tw - 15);
        }

        int bw = 64, bh = 16, by = py + ph - bh - 7;
        int unlockX = px + pw / 2 - bw - 4, cancelX = px + pw / 2 + 4;
        // No button reacts while the dialogue is closing.
        boolean overUnlock = !this.popupClosing && mouseX >= unlockX && mouseX < unlockX + bw && mouseY >= by && mouseY < by + bh;
        boolean overCancel = !this.popupClosing && mouseX >= cancelX && mouseX < cancelX + bw && mouseY >= by && mouseY < by + bh;
        // Unlock only registers when affordable, so clicking a dimmed Unlock does nothing.
        this.popupButton = overUnlock && affordable ? 1 : (overCancel ? 2 : 0);
        this.popupHovered = mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph;

        if (affordable)
        {
            float shimmer = 0.5f + 0.5f * Mth.m_14031_(t * 3.5f);
            if (overUnlock) glow(gui, unlockX + bw / 2f, by + bh / 2f, 34, GOLD, 0.45f);
            gui.m_280509_(unlockX, by, unlockX + bw, by + bh, overUnlock ? (0xD0000000 | darken(GOLD, 0.55f)) : (0xD0000000 | darken(GOLD, 0.3f)));
            outline(gui, unlockX, by, bw, bh, lerp(GOLD, GOLD_BRIGHT, overUnlock ? 1f : shimmer));
            gui.m_280653_(font, Component.m_237115_("gui.eternity.stones.confirm.unlock"), unlockX + bw / 2, by + 4, overUnlock ? 0xFFFFFFFF : 0xFFFFE6A8);
        }
        else
        {
            gui.m_280509_(unlockX, by, unlockX + bw, by + bh, 0xD0141218);
            outline(gui, unlockX, by, bw, bh, 0xFF3A3444);
            gui.m_280653_(font, Component.m_237115_("gui.eternity.stones.confirm.unlock"), unlockX + bw / 2, by + 4, 0xFF5A5468);
        }

        gui.m_280509_(cancelX, by, cancelX + bw, by + bh, overCancel ? (0xD0000000 | darken(rgb, 0.45f)) : 0xD0141218);
        outline(gui, cancelX, by, bw, bh, overCancel ? colour : 0xFF4A4458);
        gui.m_280653_(font, Component.m_237115_("gui.eternity.stones.confirm.cancel"), cancelX + bw / 2, by + 4, overCancel ? 0xFFFFFFFF : 0xFFC0B8D0);

        gui.m_280168_().m_85849_();
    }

    private void open(Node node, Card card)
    {
        // Input is blocked from here on: drawContents turns hover off, and the handlers route
        // everything to the dialogue.
        this.popup = node;
        this.popupColour = card.colour();
        this.popupAt = now();
        this.popupClosing = false;
        this.popupButton = 0;
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_276532_, 1.3f, 0.8f));
    }

    private void close(float t)
    {
        // Repeat calls are ignored, so the closing start time isn't reset.
        if (this.popup == null || this.popupClosing) return;
        this.popupClosing = true;
        this.popupClosingAt = t;
    }

    // Buys the ability through Palladium's own message; the node flashes until
    // the unlock comes back.
    private void confirm()
    {
        Node node = this.popup;
        BuyableCondition price = node == null ? null : node.entry.price();
        // Everything is checked again at click time. Lucraft entries, open prices that are gone,
        // and unaffordable prices send nothing.
        if (node == null || node.entry.palladium == null || price == null || !price.isAvailable(this.minecraft.f_91074_)) return;

        new BuyAbilityUnlockMessage(node.entry.palladium.getReference()).send();
        // pending makes node() flash the node and keep it gold until it shows unlocked or three
        // seconds pass.
        this.pending = node.key;
        this.pendingAt = now();
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 0.7f, 0.8f));
        this.close(now());
    }

    /* === input === */

    public void mouseClicked(double mouseX, double mouseY, int button)
    {
        // Only the left button is handled.
        if (button != 0) return;

        if (this.popup != null)
        {
            if (this.popupClosing) return;
            // A click inside the box but on no button does nothing.
            if (this.popupButton == 1) this.confirm();
            else if (this.popupButton == 2 || !this.popupHovered) { this.click(); this.close(now()); }
            return;
        }

        // A press inside the view may start a pan, and the node under the cursor is noted for
        // released().
        this.dragging = this.mouseInView;
        this.dragged = 0;
        this.pressed = this.hoveredNode == null ? null : this.hoveredNode.key;

        if (this.hoveredCard != null)
        {
            // The next frame's current() returns this card, and show() then resets the tree for
            // it.
            this.chosen = this.hoveredCard.stone;
            int list = barPage(this.hoveredCard.stone);
            if (list >= 0) AbilityBarRenderer.SELECTED = list;
            this.click();
        }
    }

    /** A node counts as clicked only when released over the node it was pressed on, without dragging. */
    void released()
    {
        String was = this.pressed;
        boolean moved = this.dragging(4f);
        this.pressed = null;
        this.dragging = false;

        Card card = this.current();
        // Returns early when nothing was pressed, the mouse dragged past 4 pixels, the dialogue is
        // open, or the cursor left the pressed node.
        if (was == null || moved || this.popup != null || card == null
            || this.hoveredNode == null || !this.hoveredNode.key.equals(was)) return;

        Entry entry = this.hoveredNode.entry;
        // Toggles flip, nodes for sale ask first, locked ones shake.
        if (entry.toggle() && entry.usable()) this.flip(this.hoveredNode);
        else if (entry.forSale()) this.open(this.hoveredNode, card);
        else if (!entry.usable())
        {
            this.shaking = this.hoveredNode.key;
            this.shakingAt = now();
            this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_((Holder) SoundEvents.f_12490_, 0.6f));
        }
    }

    /**
     * Sends the toggle's reference with the same message type used for purchases, then plays local
     * feedback only.
     */
    private void flip(Node node)
    {
        new BuyAbilityUnlockMessage(node.entry.palladium.getReference()).send();

        // The new state comes back from the server; this only plays the feedback.
        boolean wasOn = !Boolean.FALSE.equals(node.entry.switchedOn(this.minecraft.f_91074_));
        this.rings.add(new Ring(node.cx(), node.cy(), now(), wasOn ? 0xFF6A5E : 0x50FF70));
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12088_, wasOn ? 0.5f : 0.6f, 0.7f));
    }

    boolean drag(double dragX, double dragY)
    {
        // While the dialogue is open, drags are swallowed. Otherwise only a press that began in
        // the view pans. Returning true cancels the event.
        if (this.popup != null) return true;
        if (!this.dragging) return false;

        this.panX += (float) dragX;
        this.panY += (float) dragY;
        this.dragged += (float) (Math.abs(dragX) + Math.abs(dragY));
        return true;
    }

    boolean scrolled(double delta)
    {
        if (this.popup != null) return true;
        if (!this.mouseInView) return false;

        // Each scroll unit moves the tree 24 pixels vertically; clampPan limits it on the next
        // frame.
        this.panY += (float) delta * 24;
        return true;
    }

    boolean keyPressed(int key)
    {
        // Keys pass through unless the dialogue is open and not closing.
        if (this.popup == null || this.popupClosing) return false;
        // Escape cancels, Enter confirms.
        if (key == GLFW.GLFW_KEY_ESCAPE) { this.close(now()); return true; }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { this.confirm(); return true; }
        return false;
    }

    /** The button click sound, since these controls are drawn rather than widgets. */
    private void click()
    {
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_((Holder) SoundEvents.f_12490_, 1f));
    }

    /* === bar sync === */

    /** The page of Palladium's ability bar that shows this stone, or -1. */
    private static int barPage(StoneDefinition stone)
    {
        // Returns the first matching page, checking each list's own power before the abilities it
        // displays.
        var lists = AbilityBarRenderer.ABILITY_LISTS;
        for (int i = 0; i < lists.size(); i++)
        {
            AbilityBarRenderer.AbilityList list = lists.get(i);
            // A list built from this stone's power ...
            if (list.getPower() != null && StonePowers.stoneOf(list.getPower().getId()) == stone)
                return i;
            // ... or one showing abilities that mirror this stone's Lucraft abilities.
            for (AbilityInstance shown : list.getDisplayedAbilities())
            {
                // Abilities are mapped back to their Lucraft originals, and through their group to
                // a stone.
                Ability ability = shown == null ? null : LucraftPowers.mirror(shown);
                EnumInfinityStone type = ability == null ? null : AbilityAdderHandler.stoneOfGroup(ability.getGroup());
                if (type != null && StonePowers.definition(type) == stone) return i;
            }
        }
        return -1;
    }

    /* === helpers === */

    static float now()
    {
        // Seconds within the current hour, from 0 up to 3600. Keeping the value this small lets a
        // float hold sub-millisecond precision.
        return Util.m_137550_() % 3_600_000L / 1000f;
    }

    /** Distance from the tree's top-left corner, used to stagger the opening animation. */
    private static float order(Card card, Node node)
    {
        // Manhattan distance divided by 25; for example, a node 50 right and 75 down has order 5.
        return (node.x - card.minX + node.y - card.minY) / 25f;
    }

    /* === paths === */

    // Connections are drawn as right-angled elbows rather than diagonals.
    static int[][] path(int x1, int y1, int x2, int y2)
    {
        // Points that share an axis need no elbow.
        if (x1 == x2 || y1 == y2) return new int[][] {{x1, y1}, {x2, y2}};

        // Bends at the horizontal midpoint; for example, (0, 0) to (100, 40) goes via (50, 0) and
        // (50, 40).
        int mid = (x1 + x2) / 2;
        return new int[][] {{x1, y1}, {mid, y1}, {mid, y2}, {x2, y2}};
    }

    static float length(int[][] points)
    {
        // Segments are axis-aligned, so the sum of |dx| + |dy| is their true length.
        float length = 0;
        for (int i = 1; i < points.length; i++)
            length += Math.abs(points[i][0] - points[i - 1][0]) + Math.abs(points[i][1] - points[i - 1][1]);
        return length;
    }

    static int[] point(int[][] points, float distance)
    {
        for (int i = 1; i < points.length; i++)
        {
            int[] a = points[i - 1], b = points[i];
            float segment = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            // A distance past the end lands on the last segment and clamps to its end. A negative
            // distance clamps to the first point.
            if (distance <= segment || i == points.length - 1)
            {
                float f = segment == 0 ? 0 : Mth.m_14036_(distance / segment, 0, 1);
                return new int[] {
                    Math.round(a[0] + (b[0] - a[0]) * f),
                    Math.round(a[1] + (b[1] - a[1]) * f)
                };
            }
            distance -= segment;
        }
        return points[points.length - 1];
    }

    static void line(GuiGraphics gui, int[][] points, float from, float to, int colour, int thickness)
    {
        // Thickness is centred on the path. Thickness 3 spans offsets -1 to +2, and thickness 1
        // spans 0 to +1.
        int lo = -(thickness / 2), hi = lo + thickness;
        float start = 0;
        for (int i = 1; i < points.length && start < to; i++)
        {
            int[] a = points[i - 1], b = points[i];
            float segment = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            // Intersects [from, to] with this segment's range, so a dash can cross an elbow.
            float s = Math.max(from, start), e = Math.min(to, start + segment);
            if (e > s && segment > 0)
            {
                int[] p = point(new int[][] {a, b}, s - start), q = point(new int[][] {a, b}, e - start);
                // A horizontal segment widens vertically, and a vertical one widens horizontally.
                if (a[1] == b[1])
                    gui.m_280509_(Math.min(p[0], q[0]) + lo, p[1] + lo, Math.max(p[0], q[0]) + hi, p[1] + hi, colour);
                else
                    gui.m_280509_(p[0] + lo, Math.min(p[1], q[1]) + lo, p[0] + hi, Math.max(p[1], q[1]) + hi, colour);
            }
            start += segment;
        }
    }

    static void glow(GuiGraphics gui, float cx, float cy, float radius, int rgb, float alpha)
    {
        if (alpha <= 0.01f || radius <= 0.5f) return;
        // Additive blending (source alpha, one) makes glows brighten whatever is beneath. The
        // shader colour tints the white texture, and both are reset afterwards.
        gui.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, Math.min(1, alpha));
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(cx - radius, cy - radius, 0);
        // The 32-pixel texture scaled by radius / 16 covers 2 * radius pixels centred on cx, cy.
        gui.m_280168_().m_85841_(radius / 16, radius / 16, 1);
        gui.m_280163_(glowTexture(), 0, 0, 0, 0, 32, 32, 32, 32);
        gui.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }

    private static ResourceLocation glowTexture()
    {
        // Built once, lazily, and registered with the texture manager. Later calls reuse the
        // stored location.
        if (glow == null)
        {
            NativeImage image = new NativeImage(32, 32, true);
            for (int x = 0; x < 32; x++)
                for (int y = 0; y < 32; y++)
                {
                    // Maps pixel centres to -1 through 1 around the middle.
                    float dx = (x + 0.5f - 16) / 16f, dy = (y + 0.5f - 16) / 16f;
                    // Smoothstep of the distance, squared, for a soft falloff.
                    float a = Mth.m_14036_(1 - Mth.m_14116_(dx * dx + dy * dy), 0, 1);
                    a = a * a * (3 - 2 * a);
                    // White with varying alpha, so the shader colour alone sets the hue.
                    image.m_84988_(x, y, (Math.round(a * a * 255) << 24) | 0x00FFFFFF);
                }
            glow = Minecraft.m_91087_().m_91097_().m_118490_("eternity_stones_glow", new DynamicTexture(image));
        }
        return glow;
    }

    static float hash(int seed)
    {
        // Mixes the seed's bits and scales the top 24 bits of the result into [0, 1).
        int h = seed * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h >>> 8) / 16777216f;
    }

    static float easeOutCubic(float t)
    {
        // 0 maps to 0 and 1 to 1; 0.5 gives 0.875.
        float u = 1 - t;
        return 1 - u * u * u;
    }

    static float easeOutBack(float t)
    {
        // Starts at 0, overshoots past 1 (0.6 gives about 1.10), and ends at exactly 1.
        float c1 = 1.70158f, c3 = c1 + 1;
        float u = t - 1;
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    private static int lerp(int from, int to, float f)
    {
        // Interpolates every channel, alpha included. Example: halfway between GOLD and
        // GOLD_BRIGHT gives 0xFFEABD53.
        int a = Math.round(Mth.m_14179_(f, from >>> 24, to >>> 24));
        int r = Math.round(Mth.m_14179_(f, (from >> 16) & 255, (to >> 16) & 255));
        int g = Math.round(Mth.m_14179_(f, (from >> 8) & 255, (to >> 8) & 255));
        int b = Math.round(Mth.m_14179_(f, from & 255, to & 255));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int darken(int rgb, float f)
    {
        // Scales each RGB channel by f and drops alpha, so callers OR in their own.
        return (Math.round(((rgb >> 16) & 255) * f) << 16)
            | (Math.round(((rgb >> 8) & 255) * f) << 8)
            | Math.round((rgb & 255) * f);
    }

    private static void scaled(GuiGraphics gui, Font font, Component text, int x, int y, float scale, int colour, int width)
    {
        // Wrapped to the unscaled width, so the scaled line fits the given width.
        List<FormattedCharSequence> lines = font.m_92923_(text, (int) (width / scale));
        // Only the first line is drawn; anything past the width is cut.
        if (lines.isEmpty()) return;
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        gui.m_280168_().m_85841_(scale, scale, 1);
        gui.m_280648_(font, lines.get(0), 0, 0, colour);
        gui.m_280168_().m_85849_();
    }

    static void outline(GuiGraphics gui, int x, int y, int w, int h, int colour)
    {
        // Four one-pixel edges inside the w by h box. The sides are trimmed so the corners aren't
        // drawn twice.
        gui.m_280509_(x, y, x + w, y + 1, colour);
        gui.m_280509_(x, y + h - 1, x + w, y + h, colour);
        gui.m_280509_(x, y + 1, x + 1, y + h - 1, colour);
        gui.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /* === logos === */

    /**
     * Draws the stone item of an ability group scaled into the given box.
     * Returns false when the group belongs to no stone.
     */
    public static boolean emblem(String group, GuiGraphics gui, int x, int y, int width, int height)
    {
        EnumInfinityStone type = AbilityAdderHandler.stoneOfGroup(group);
        if (type == null) return false;
        // Items are 16 pixels, so the scale fits the smaller side; 24 by 32 gives 1.5.
        float scale = Math.min(width, height) / 16f;
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        gui.m_280168_().m_85841_(scale, scale, 1);
        gui.m_280480_(new ItemStack(type.getItem()), 0, 0);
        gui.m_280168_().m_85849_();
        return true;
    }


    /** The screen events that add the tab and feed it input. See {@link #EVENTS}. */
    public static final class StonesTabEvents
    {
        /**
         * Only the EVENTS instance is created.
         */
        private StonesTabEvents()
        {
        }

        /**
         * Hooks Infinity Stone Core's power screen frame into Palladium's
         * power screen rendering for this tab, found by reflection; without it
         * the tab goes unframed.
         */
        public static void registerWindow()
        {
            Method method;
            try
            {
                // Looked up by name at runtime. Any failure logs a warning and leaves the render
                // hook unregistered.
                Class<?> scripts = Class.forName("net.pugmeowla.infinity.forge.InfinityClientScripts");
                method = scripts.getDeclaredMethod("renderPowerScreen", PowersScreen.class, GuiGraphics.class, int.class, int.class, float.class, ResourceLocation.class);
                method.setAccessible(true);
                // unreflect turns the accessible Method into a handle, kept in frames for the
                // listener.
                frames = MethodHandles.lookup().unreflect(method);
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                Eternity.LOG.warn("Infinity Stone Core's stone frames aren't where they were; the Infinity Stones tab goes without them", e);
                return;
            }

            PalladiumClientEvents.RENDER_POWER_SCREEN.register((screen, gui, mouseX, mouseY, partialTick, tab) ->
                {
                    // Acts only for this tab's ID, only while our tab is selected, and only while
                    // the handle is still present.
                    if (!ID.equals(tab)) return;
                    PowerTab selected = screen.selectedTab;
                    if (!(selected instanceof InfinityStonesTab stones) || frames == null) return;
                    ResourceLocation power = stones.shownPower();
                    if (power == null) return;
                    try
                    {
                        frames.invoke(screen, gui, mouseX, mouseY, partialTick, power);
                    }
                    catch (Throwable e)
                    {
                        Eternity.LOG.warn("Couldn't frame the Infinity Stones tab", e);
                        // Clearing frames after one failure stops the listener from trying and
                        // logging again every frame.
                        frames = null;
                    }
                });
        }

        private static @Nullable MethodHandle frames;

        /** Our tab when it is the selected tab of a power screen, otherwise {@code null}. */
        private static @Nullable InfinityStonesTab open(Screen screen)
        {
            return screen instanceof PowersScreen powersScreen
                && powersScreen.selectedTab instanceof InfinityStonesTab tab ? tab : null;
        }

        @SubscribeEvent public void dragStonesTab(ScreenEvent.MouseDragged.Pre event)
        {
            InfinityStonesTab tab = open(event.getScreen());
            // Only left-button drags are handled, and the event is cancelled only when the tab
            // used it.
            if (tab != null && event.getMouseButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT && tab.drag(event.getDragX(), event.getDragY()))
                event.setCanceled(true);
        }

        @SubscribeEvent public void releaseStonesTab(ScreenEvent.MouseButtonReleased.Pre event)
        {
            InfinityStonesTab tab = open(event.getScreen());
            // The release is not cancelled, so the screen still receives it.
            if (tab != null && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) tab.released();
        }

        @SubscribeEvent public void scrollStonesTab(ScreenEvent.MouseScrolled.Pre event)
        {
            InfinityStonesTab tab = open(event.getScreen());
            if (tab != null && tab.scrolled(event.getScrollDelta()))
                event.setCanceled(true);
        }

        @SubscribeEvent public void keyStonesTab(ScreenEvent.KeyPressed.Pre event)
        {
            InfinityStonesTab tab = open(event.getScreen());
            if (tab != null && tab.keyPressed(event.getKeyCode()))
                event.setCanceled(true);
        }

        // Replaces the stones' own tabs with one Infinity Stones tab, placed
        // where the first stone tab was, and rebuilds the other power tabs
        // around it.
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void addStonesTab(ScreenEvent.Init.Post event)
        {
            Minecraft minecraft = Minecraft.m_91087_();
            // Acts only on power screens that have a player. With no stone cards, the screen's
            // tabs are left untouched.
            if (!(event.getScreen() instanceof PowersScreen screen) || minecraft.f_91074_ == null) return;

            List<Card> cards = gather(minecraft.f_91074_);
            if (cards.isEmpty()) return;

            List<PowerTab> tabs = ((PowersScreenAccessor) screen).eternity$getTabs();

            // The holders of the non-stone power tabs, and where the first
            // stone tab sat among them.
            List<IPowerHolder> kept = new ArrayList<>();
            int first = -1;
            for (PowerTab tab : tabs)
            {
                IPowerHolder holder = (((PowerTabAccessor) tab).eternity$getPowerHolder());
                // Tabs with no holder, or with a power that maps to no stone, are not stone tabs.
                boolean stone = holder != null && StonePowers.stoneOf(holder.getPower().getId()) != null;
                // first counts the non-stone holders kept before the first stone tab; that is the
                // slot for our tab. Example: tree, stone, list, stone gives first = 1.
                if (stone && first < 0) first = kept.size();
                // Only tree and list tabs are rebuilt. Stone tabs are dropped, and other kinds are
                // kept as they are in others.
                if (!stone && (tab instanceof TreePowerTab || tab instanceof ListPowerTab))
                    kept.add(holder);
            }
            // With no stone tab at all, ours goes after every kept tab.
            if (first < 0) first = kept.size();

            List<PowerTab> others = new ArrayList<>();
            for (PowerTab tab : tabs)
                if (!(tab instanceof TreePowerTab) && !(tab instanceof ListPowerTab))
                    others.add(tab);

            // The selected tab is about to be discarded, so it is closed first.
            if (screen.selectedTab != null) screen.selectedTab.onClosed();

            // Ours, and the kept power tabs rebuilt around it with new indices.
            tabs.clear();
            // Runs one step past the end, so i == first can match when first equals kept.size().
            // Indices come from tabs.size(), so they stay consecutive even when a creation returns
            // null.
            for (int i = 0; i <= kept.size(); i++)
            {
                if (i == first)
                {
                    InfinityStonesTab tab = create(minecraft, screen, tabs.size(), cards);
                    if (tab != null) tabs.add(tab);
                }
                if (i < kept.size())
                {
                    PowerTab tab = remade(minecraft, screen, tabs.size(), kept.get(i));
                    if (tab != null) tabs.add(tab);
                }
            }
            // Tabs of other kinds follow the rebuilt ones, keeping their own indices.
            tabs.addAll(others);

            // The previously selected tab is gone; select the first one.
            screen.selectedTab = tabs.isEmpty() ? null : tabs.get(0);
            if (screen.selectedTab != null) screen.selectedTab.onOpened();
        }

        // Builds a power tab the way Palladium chooses between tree and list.
        private static @Nullable PowerTab remade(Minecraft minecraft, PowersScreen screen, int index, IPowerHolder holder)
        {
            // AUTO chooses a tree when TreePowerTab accepts the holder, and a list otherwise.
            Power.GuiDisplayType type = holder.getPower().getGuiDisplayType();
            if (type == Power.GuiDisplayType.AUTO)
                type = TreePowerTab.canBeTree(holder) ? Power.GuiDisplayType.TREE : Power.GuiDisplayType.LIST;
            return type == Power.GuiDisplayType.TREE
                ? TreePowerTab.create(minecraft, screen, index, holder)
                : ListPowerTab.create(minecraft, screen, index, holder);
        }
    }
}
