// Stand-in for Minecraft 1.20.1 (the host): a plain Player written from the mod's callers: inventory, abilities, food, cooldowns,
// experience, game profile and the menus it has open; what it is told is kept by ServerPlayer.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public double f_36102_, f_36103_, f_36104_;
    public double f_36105_, f_36106_, f_36075_;
    public float f_36099_;
    public float f_36100_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private int score;
    @Nullable private Component displayname;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        // A profile without an id leaves the entity's own UUID; the game derives one from the
        // profile name.
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return foodData; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    public PlayerEnderChestContainer m_36327_() { return enderChestInventory; }

    public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public boolean m_36326_() { return abilities.f_35938_; }

    public void m_5661_(Component message, boolean actionBar) {
    }

    // Forge: the name shown for the player is its profile name as PlayerEvent.NameFormat listeners give it, kept until refreshed.
    @Override
    public Component m_5446_() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        this.displayname = event.getDisplayname();
    }

    @Override
    public void m_6135_() { super.m_6135_(); }

    // A flying player keeps most of its motion up or down (six tenths a tick) instead of falling, and counts no fall.
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
        double up = m_20184_().f_82480_;
        super.m_7023_(travel);
        if (abilities.f_35935_ && !m_20159_()) {
            m_20334_(m_20184_().f_82479_, up * 0.6, m_20184_().f_82481_);
            m_183634_();
        }
    }

    /** getFlyingSpeed: a flying player's is its abilities' flying speed. */
    @Override
    protected float flyingSpeed() {
        return abilities.f_35935_ && !m_20159_() ? abilities.m_35942_() : super.flyingSpeed();
    }

    /** causeFallDamage: a player who may fly takes none. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return !abilities.f_35936_ && super.m_142535_(distance, multiplier, source);
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Always true; the game refuses allied team members without friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }

    public void m_6756_(int points) {
        // Unlike the game, the score is not raised, the total is not clamped, and negative
        // progress takes no levels away.
        this.f_36079_ += points;
        this.f_36080_ += (float) points / m_36323_();
        while (f_36080_ >= 1.0F) {
            this.f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            this.f_36080_ /= m_36323_();
        }
    }

    public void m_6885_() {
    }

    /**
     * Always true; the game reads its synced skin-customisation mask.
     */
    public boolean m_36170_(PlayerModelPart part) { return true; }

    @Override
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ---- experience and score ----

    public void m_6749_(int levels) {
        // The game clears progress and total only when the level would go below zero; here landing
        // on zero clears them too.
        this.f_36078_ = Math.max(0, f_36078_ + levels);
        if (f_36078_ == 0) {
            this.f_36080_ = 0.0F;
            this.f_36079_ = 0;
        }
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }


    // ---- fighting ----

    public void m_36334_() { this.attackStrengthTicker = 0; }

    public float m_36403_(float partialTicks) {
        double speed = m_21133_(Attributes.f_22283_);
        float delay = (float) (1.0 / speed * 20.0);
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTicks) / delay));
    }

    /** Strikes the target with the main hand's attack damage, unless it skips the attack (skipAttackInteraction). */
    public void m_5706_(Entity target) {
        // The game's attack also adds enchantment damage, crits, sweeps, knockback and food
        // exhaustion; none of them happen here.
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target)) || target.m_7313_(this)) return;
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + m_36403_(0.5F) * m_36403_(0.5F) * 0.8F);
        m_36334_();
        target.m_6469_(m_269291_().m_269075_(this), damage);
        m_21335_(target);
    }

    // hurtCurrentlyUsedShield, as the game's: a blow of 3 or more blocked by a shield (Forge: an item that can shield_block)
    // costs it 1 plus the blow, rounded down, of its durability.
    @Override
    protected void m_7909_(float amount) {
        ItemStack shield = m_21211_();
        if (amount >= 3.0F && shield.m_41720_().canPerformAction(shield, ToolActions.SHIELD_BLOCK))
            shield.m_41622_(1 + (int) Math.floor(amount), this, player -> {});
    }

    // ---- items ----

    /** Drops the stack as an item entity in front of the player and adds it to the level. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // traceItem is ignored and the item gets no throw velocity, unlike the game's drop.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    /** Closes the open menu: the player's own inventory menu is open again. */
    public void m_6915_() { this.f_36096_ = f_36095_; }

    /** On death the inventory is dropped, unless the keepInventory rule holds. */
    @Override
    protected void m_5907_() {
        // Vanishing-cursed items are not destroyed first, as the game does.
        if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) return;
        for (java.util.List<ItemStack> list : java.util.List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_))
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) m_19983_(list.get(i));
                list.set(i, ItemStack.f_41583_);
            }
    }

    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public void m_8107_() {
        inventory.m_36068_();
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The game's tick also closes an open menu that is no longer valid; this one never does.
        ++attackStrengthTicker;
        this.f_36102_ = f_36105_;
        this.f_36103_ = f_36106_;
        this.f_36104_ = f_36075_;
        this.f_36105_ += (m_20185_() - f_36105_) * 0.25;
        this.f_36106_ += (m_20186_() - f_36106_) * 0.25;
        this.f_36075_ += (m_20189_() - f_36075_) * 0.25;
        this.f_36099_ = f_36100_;
        cooldowns.m_41518_();
        if (!m_9236_().f_46443_) foodData.m_38710_(this);
    }

    /**
     * The inventory, selected slot, abilities and ender chest are not saved or loaded here, unlike
     * the game's.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("Score", score);
        foodData.m_38719_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.score = tag.m_128451_("Score");
        foodData.m_38715_(tag);
    }
}
