// Stand-in for Minecraft 1.20.1 (the host): a plain ItemStack: item, count, damage and tag (a real CompoundTag), with
// copy, split, save/load and Forge capabilities from the item's provider.
package net.minecraft.world.item;

import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack extends CapabilityProvider<ItemStack> {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;
    private boolean capsMade;

    public ItemStack(@Nullable ItemLike item) { this(item, 1); }

    public ItemStack(@Nullable ItemLike item, int count) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(@Nullable ItemLike item, int count, @Nullable CompoundTag tag) {
        this(item, count);
        this.tag = tag;
    }

    // ---- item and count ----

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public boolean m_204117_(TagKey<Item> tag) { return m_41720_().m_204114_().m_203656_(tag); }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41769_(int by) { m_41764_(count + by); }

    public void m_41774_(int by) { m_41769_(-by); }

    public int m_41741_() { return m_41720_().m_41459_(); }

    /**
     * Copies item, count and tag only, unlike Forge's copy, which also carries the stack's
     * serialized capability data.
     */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) copy.m_41764_(count);
        return copy;
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, count);
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /**
     * Ignores capabilities, unlike Forge, which also requires the two stacks' capabilities to be
     * compatible.
     */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.tag == null ? b.tag == null : a.tag.equals(b.tag);
    }

    // ---- tag ----

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    @Nullable
    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(@Nullable CompoundTag tag) { this.tag = tag; }

    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag element = new CompoundTag();
        m_41784_().m_128365_(key, element);
        return element;
    }

    @Nullable
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }

    /**
     * Writes no ForgeCaps entry, unlike Forge, which saves the capability data beside the tag.
     */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation key = m_41720_().key();
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /**
     * A malformed id throws here, unlike the game, which catches the error and returns the empty
     * stack.
     */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = Items.byName(new ResourceLocation(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    // ---- names ----

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        // The name is stored as JSON text; one that doesn't read is removed, as the game does.
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                if (name != null) return name;
            } catch (RuntimeException e) {
                // falls through
            }
            display.m_128473_("Name");
        }
        return m_41720_().m_7626_(this);
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Gives plain bracketed text, without the rarity colour, the italic custom name or the hover
     * tooltip that the game adds.
     */
    public Component m_41611_() { return Component.m_237113_("[" + m_41786_().getString() + "]"); }

    // ---- damage ----

    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41465_() && (tag == null || !tag.m_128471_("Unbreakable")); }

    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public int m_41776_() { return m_41720_().m_41462_(); }

    /** Wears the stack by the amount; a worn-out stack breaks (the callback runs and one is used up). */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Wears the stack on either side and awards no broken-item statistic, unlike the game,
        // which wears stacks only on the server.
        if (!m_41763_() || amount <= 0) return;
        if (entity instanceof net.minecraft.world.entity.player.Player p && p.m_7500_()) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- use ----

    public int m_41779_() { return m_41720_().m_8105_(this); }

    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }

    public boolean m_41614_() { return false; }

    // ---- frames (no stand-in puts stacks in frames) ----

    public boolean m_41794_() { return false; }

    @Nullable
    public Entity m_41795_() { return null; }

    // ---- Forge capabilities ----

    // Gathered on first use: the item's own provider, then what AttachCapabilitiesEvent listeners attach.
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        // Passes no saved ForgeCaps data to the item's provider, unlike Forge, which passes the
        // data the stack was loaded with.
        if (!capsMade && !m_41619_()) {
            capsMade = true;
            gatherCapabilities(item.initCapabilities(this, null));
        }
        return super.getCapability(capability, side);
    }

    // ---- Mojang names (client/gui/RegulatorTab uses them): each delegates to the SRG member ----

    public static final ItemStack EMPTY = f_41583_;

    public boolean isEmpty() { return m_41619_(); }

    public Item getItem() { return m_41720_(); }

    public ItemStack copy() { return m_41777_(); }

    public Component getHoverName() { return m_41786_(); }

    @Override
    public String toString() { return count + " " + m_41720_(); }
}
