package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityEinherjar;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.entities.EntityThorWeapon;
import com.veldeno.eternity.lib.heroes.entities.EntityThrownThorWeapon;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs Odin's vault: its doors, its guards, its Destroyer, the casket and the relics set out in it.
 *
 * <p>Server side. The vault state is sent to clients by message.
 */
public final class VaultDirector
{
    /**
     * The single shared instance. Its fields hold one set of vault state, which reset clears.
     */
    public static final VaultDirector INSTANCE = new VaultDirector();

    /**
     * Key in the player's persistent data for the return position. enter writes it and leave
     * removes it.
     */
    private static final String RETURN = "eternityVaultReturn";

    /**
     * Whether a damage source counts as strong enough: a thrown Thor weapon, the Destroyer armor, or
     * an attacker wielding power, a charged Astral Regulator, Mjolnir or Stormbreaker.
     */
    public static boolean worthy(DamageSource source)
    {
        // The direct source is checked first, then the attacker behind it.
        if (EntityThrownThorWeapon.is(source.m_7640_()) || source.m_7640_() instanceof EntityDestroyerArmor)
            return true;

        Entity attacker = source.m_7639_();
        if (!(attacker instanceof LivingEntity living))
            return false;
        if (InfinityStones.wieldsPower(living) || ItemAstralRegulator.holdsCharged(living))
            return true;
        // Any stack the attacker returns here that is Mjolnir or Stormbreaker counts.
        for (ItemStack stack : living.m_6167_())
        {
            Item item = stack.m_41720_();
            if (HEItems.MJOLNIR.is(item) || HEItems.STORMBREAKER.is(item))
                return true;
        }
        return false;
    }

    /** Whether anyone but a spectator is in the vault. */
    private boolean occupied;
    /** Ticks since the vault stopped being empty. */
    private int alarm;
    /** The guards are posted once per visit, when both of their spots are loaded. */
    private boolean posted;
    /**
     * Remembered so that guards and a Destroyer created later take the calm setting last passed to
     * setCalm.
     */
    private boolean calm;
    /** The einherjar posted by {@link #postGuards}. */
    private final List<EntityEinherjar> guards = new ArrayList<>();

    private VaultDirector() {}

    /**
     * Clears only this in-memory state. Entities and VaultData are left as they are.
     */
    public void reset()
    {
        occupied = false;
        posted = false;
        alarm = 0;
        calm = false;
        guards.clear();
    }

    // ---- Doors ------------------------------------------------------------

    /** Carries a player into the vault, recording where they came from so they can be carried back. */
    public void enter(ServerPlayer player)
    {
        // The return point is recorded only when coming from outside the vault. Re-entering from
        // inside keeps the earlier record, so leave still returns to the first world.
        if (player.m_9236_().m_46472_() != OdinsVault.dimension())
        {
            CompoundTag data = new CompoundTag();
            data.m_128359_("dim", player.m_9236_().m_46472_().m_135782_().toString());
            data.m_128347_("x", player.m_20185_());
            data.m_128347_("y", player.m_20186_());
            data.m_128347_("z", player.m_20189_());
            player.getPersistentData().m_128365_(RETURN, data);
        }
        // A fixed facing is set before the move, so every arrival looks the same way.
        player.m_146922_(180.0F);
        player.m_146926_(0.0F);
        Teleport.player(player, OdinsVault.dimension(), 0.5, 59.0, 54.5, false);
        // Sends the vault state at once rather than waiting for the 100-tick broadcast.
        send(player);
    }

    /** Leaves the vault: to where the player entered from, or the overworld spawn if that is gone. */
    public void leave(ServerPlayer player)
    {
        CompoundTag data = player.getPersistentData().m_128469_(RETURN);
        // The record is removed before moving, so it is used at most once.
        player.getPersistentData().m_128473_(RETURN);
        ResourceKey<Level> dim = null;
        // When the name does not parse, dim stays null and the player goes to the overworld spawn.
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("dim"));
        if (id != null)
            dim = ResourceKey.m_135785_(Registries.f_256858_, id);

        // Falls back when there is no recorded level, when the server does not have that level, or
        // when the record points at the vault itself.
        if (dim == null || player.f_8924_.m_129880_(dim) == null || dim == OdinsVault.dimension())
        {
            ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
            // With no overworld, a fixed point at (0, 80, 0) is used.
            BlockPos spawn = overworld != null ? overworld.m_220360_() : new BlockPos(0, 80, 0);
            dim = Level.f_46428_;
            // The +0.5 puts the player in the middle of the spawn block.
            Teleport.player(player, dim, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, true);
        }
        else
            Teleport.player(player, dim, data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z"), true);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Runs once per tick, on the server only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_46472_() != OdinsVault.dimension())
            return;

        // When riding the Destroyer armor, the doors are tested at the front edge of its body.
        Entity subject = player.m_20202_() instanceof EntityDestroyerArmor ? player.m_20202_() : player;
        // Example: a mount 3 wide gives an overhang of 3 * 0.5 + 0.1 = 1.6 added to z.
        double overhang = subject == player ? 0.0 : subject.m_20205_() * 0.5 + 0.1;
        if (!OdinsVault.atDoors(subject.m_20185_(), subject.m_20186_(), subject.m_20189_() + overhang))
            return;
        // Spectators may stand in the doors without being sent out.
        if (player.m_5833_())
            return;

        // The story may hold the player back inside the vault.
        if (StoryDirector.INSTANCE.holdsAtDoors(player))
        {
            // The player is set back inside at z 51.5 instead of being sent out. This check runs
            // every tick they stand at the doors.
            Teleport.player(player, OdinsVault.dimension(), 0.5, 59.0, 51.5, false);
            return;
        }

        leave(player);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        // Sends state on arrival and on login, so the client does not wait for the periodic
        // broadcast.
        if (event.getTo() == OdinsVault.dimension() && event.getEntity() instanceof ServerPlayer player)
            send(player);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity().m_9236_().m_46472_() == OdinsVault.dimension() && event.getEntity() instanceof ServerPlayer player)
            send(player);
    }

    // ---- Heartbeat --------------------------------------------------------

    @SubscribeEvent
    public void onWorldTick(TickEvent.LevelTickEvent event)
    {
        // Server side, end of tick, vault level only.
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || event.level.m_46472_() != OdinsVault.dimension())
            return;
        ServerLevel world = (ServerLevel)event.level;

        // Only non-spectators make the vault occupied.
        boolean residents = false;
        for (Player player : world.m_6907_())
            residents |= !player.m_5833_();

        if (!residents)
        {
            // Runs only on the tick the last visitor leaves.
            if (occupied)
                empty(world);
            return;
        }

        VaultData data = VaultData.get();
        // The first tick of a visit restarts the alarm and lets the guards be posted again.
        if (!occupied)
        {
            occupied = true;
            alarm = 0;
            posted = false;
        }

        // Guards are posted once someone is inside and both of their spots are loaded.
        if (!posted && world.m_46749_(BlockPos.m_274561_(3.5, 65.0, 33.5)) && world.m_46749_(BlockPos.m_274561_(-2.5, 65.0, 33.5)))
        {
            postGuards(world);
            posted = true;
        }

        // Runs every tick. The saved flags keep each relic from being placed twice.
        setOut(world, data);

        EntityDestroyer destroyer = destroyer(world);
        // Overworld time is used, the same clock destroyerFell uses. A destroyerBack of 0 lets one
        // appear at once.
        long now = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
        if (destroyer == null && now >= data.destroyerBack && world.m_46749_(BlockPos.m_274561_(0.5, 65.0, -62.5)))
        {
            destroyer = new EntityDestroyer(world);
            destroyer.install(0.5, 65.0, -62.5, 0.0F);
            destroyer.setCalm(calm);
            world.m_7967_(destroyer);
        }

        // The alarm counts from 1 on the first occupied tick.
        alarm++;
        // Equality fires only on one tick; e.g. a delay of 30 gives tick 600. If there is no
        // dormant Destroyer then, the alarm never wakes it later. A delay of 0 never matches.
        if (destroyer != null && alarm == EternityConfig.vault.destroyerDelay * 20
            && destroyer.getState() == EntityDestroyer.State.DORMANT)
            wake(destroyer);

        // Broadcasts every 100 ticks of this level's time.
        if (world.m_46467_() % 100L == 0L)
            EternityNetwork.sendToDimension(state(), OdinsVault.dimension());
    }

    private void empty(ServerLevel world)
    {
        occupied = false;
        alarm = 0;
        // Guards and the Destroyer go with the last visitor; they are set up again when someone returns.
        for (Entity entity : new ArrayList<>(LoadedEntities.of(world)))
            if (entity instanceof EntityEinherjar || entity instanceof EntityDestroyer)
                entity.m_146870_();
        // posted is left set; it is cleared when the next visit begins.
        guards.clear();
    }

    /**
     * Posts a guard on each side of the doors. Safe to call again: the guards posted before are
     * removed first.
     */
    public void postGuards(ServerLevel world)
    {
        // Only guards in this list are removed. Other einherjar in the level stay.
        for (EntityEinherjar stale : guards)
            stale.m_146870_();
        guards.clear();

        // side is -1 then 1, giving x = -2.5 and x = 3.5.
        for (int side = -1; side <= 1; side += 2)
        {
            EntityEinherjar guard = new EntityEinherjar(world);
            guard.post(0.5 + side * 3.0, 65.0, 33.5, 0.0F, side);
            guard.setCalm(calm);
            world.m_7967_(guard);
            guards.add(guard);
        }

    }

    /** Puts Mjolnir and the Tesseract on their stands once each stand's position is loaded. */
    private static void setOut(ServerLevel world, VaultData data)
    {
        // The flag is saved, so Mjolnir is placed once and not on every visit.
        if (!data.mjolnirSet)
        {
            Vec3 stand = OdinsVault.Relic.MJOLNIR.base().m_82520_(0.0, OdinsVault.Relic.MJOLNIR.height, 0.0);
            // If the stand's chunk is not loaded yet, this is tried again next tick.
            if (world.m_46749_(BlockPos.m_274446_(stand)))
            {
                EntityThorWeapon hammer = new EntityThorWeapon(world, stand.f_82479_, stand.f_82480_, stand.f_82481_, new ItemStack(HEItems.MJOLNIR.get()));
                hammer.m_20256_(Vec3.f_82478_);
                world.m_7967_(hammer);
                data.mjolnirSet = true;
                data.m_77762_();
            }
        }

        // Not while the Tesseract is claimed elsewhere or the story has the Aether in the vault.
        if (!data.tesseractSet && !Relics.isClaimed(Relics.Kind.TESSERACT) && !StoryDirector.INSTANCE.aetherInVault())
        {
            // Raised 0.0625 (1/16 block) more than Mjolnir's placement.
            Vec3 stand = OdinsVault.Relic.TESSERACT.base().m_82520_(0.0, OdinsVault.Relic.TESSERACT.height + 0.0625, 0.0);
            if (world.m_46749_(BlockPos.m_274446_(stand)))
            {
                ItemStack cube = new ItemStack(HEItems.TESSERACT.get());
                Relics.markVillageCopy(cube);
                EntityTesseract tesseract = new EntityTesseract(world, stand.f_82479_, stand.f_82480_, stand.f_82481_, cube);
                tesseract.m_20256_(Vec3.f_82478_);
                world.m_7967_(tesseract);
                data.tesseractSet = true;
                data.m_77762_();
            }
        }
    }

    @Nullable
    public static EntityDestroyer destroyer(Level world)
    {
        // Returns the first loaded Destroyer that is not removed, or null.
        for (Entity entity : LoadedEntities.of(world))
            if (entity instanceof EntityDestroyer && !entity.m_213877_())
                return (EntityDestroyer)entity;
        return null;
    }

    public static List<EntityEinherjar> einherjar(Level world)
    {
        // Collects every einherjar among the loaded entities that is not removed, whether posted
        // by this class or not.
        List<EntityEinherjar> dead = new ArrayList<>();
        for (Entity entity : LoadedEntities.of(world))
            if (entity instanceof EntityEinherjar && !entity.m_213877_())
                dead.add((EntityEinherjar)entity);
        return dead;
    }

    // ---- The Destroyer ----------------------------------------------------

    /**
     * Wakes a dormant Destroyer and tells everyone in its level. Does nothing to one that is not
     * dormant.
     */
    public void wake(EntityDestroyer destroyer)
    {
        if (destroyer.getState() != EntityDestroyer.State.DORMANT)
            return;
        destroyer.wake();
        tell(destroyer.m_9236_(), "At the far end of the vault, behind the Destroyer's face, a fire kindles.");
    }

    /**
     * Records when the Destroyer may return, announces its fall and passes it on to the story.
     */
    public void destroyerFell(EntityDestroyer destroyer)
    {
        VaultData data = VaultData.get();
        // Example: 10 repair minutes gives now + 12000 ticks. The 20L keeps the product in long
        // arithmetic.
        data.destroyerBack = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_()
            + EternityConfig.vault.destroyerRepairMinutes * 20L * 60L;
        data.m_77762_();
        tell(destroyer.m_9236_(), "The Destroyer has fallen. The fire in it is out, and its back has split open: there is room inside.");
        StoryDirector.INSTANCE.destroyerFell();
    }

    /** Claims the fallen Destroyer as armor. */
    public void claim(EntityDestroyer wreck, Player player)
    {
        EntityDestroyerArmor armor = new EntityDestroyerArmor(wreck.m_9236_());
        // Starts at armor.m_21233_() scaled by armorClaimedIntegrity.
        armor.rise(wreck.m_20185_(), wreck.m_20186_(), wreck.m_20189_(), wreck.m_146908_(),
            armor.m_21233_() * (float)EternityConfig.vault.armorClaimedIntegrity);
        armor.setLava(1000.0F);
        wreck.m_9236_().m_7967_(armor);
        // The wreck is removed only after the armor is in the level.
        wreck.m_146870_();
        wreck.m_9236_().m_6263_(null, wreck.m_20185_(), wreck.m_20186_() + 1.0, wreck.m_20189_(),
            SoundEvents.f_12312_, SoundSource.HOSTILE, 2.0F, 0.3F);

        MutableComponent text = Component.m_237113_("Under your hand something in the Destroyer answers. It rises, empty, its back open to you. "
            + "It will go where you take it, but it is barely holding together and its fire is all but out: it wants Uru and lava. "
            + "Sneak and use it, or press your inventory key inside it, to see to its systems.");
        text.m_6270_(text.m_7383_().m_131140_(ChatFormatting.GOLD).m_131155_(true));
        player.m_213846_(text);
    }

    // ---- Visitors and guards ------------------------------------------------

    /** Calms or rouses the Destroyer and the guards, both those standing now and those posted later. */
    public void setCalm(Level world, boolean calm)
    {
        this.calm = calm;
        EntityDestroyer destroyer = destroyer(world);
        if (destroyer != null)
            destroyer.setCalm(calm);
        // Covers every loaded einherjar, not only those in the guards list.
        for (EntityEinherjar guard : einherjar(world))
            guard.setCalm(calm);
    }

    public boolean isCalm()
    {
        return calm;
    }

    /** Ticks since someone entered the empty vault. */
    public int alarm()
    {
        return alarm;
    }

    /**
     * Puts the vault back as it was laid: the casket untaken, the Destroyer removed so a new one can
     * return at once, and relics missing from their stands marked to be set out again.
     */
    public void restore(Level world)
    {
        VaultData data = VaultData.get();
        data.casketTaken = false;
        data.casketTakenBy = "";
        // 0 lets a new Destroyer appear on the next occupied tick.
        data.destroyerBack = 0;

        // Marked set if a hammer is found within 2 blocks of its stand. Otherwise setOut places a
        // new one.
        data.mjolnirSet = !world.m_45976_(EntityThorWeapon.class,
            new AABB(BlockPos.m_274446_(OdinsVault.Relic.MJOLNIR.base())).m_82400_(2.0)).isEmpty();
        data.tesseractSet = !world.m_45976_(EntityTesseract.class,
            new AABB(BlockPos.m_274446_(OdinsVault.Relic.TESSERACT.base())).m_82400_(2.0)).isEmpty();
        data.m_77762_();

        EntityDestroyer destroyer = destroyer(world);
        if (destroyer != null)
            destroyer.m_146870_();
        // Clients learn at once that the casket is back.
        EternityNetwork.sendToDimension(state(), OdinsVault.dimension());
    }

    // ---- Messages -----------------------------------------------------------

    private static void tell(Level world, String text)
    {
        MutableComponent message = Component.m_237113_(text);
        message.m_6270_(message.m_7383_().m_131140_(ChatFormatting.GRAY).m_131155_(true));
        for (Player player : world.m_6907_())
            player.m_213846_(message);
    }

    private static MsgTribunalFx state()
    {
        // Vault snapshot, carrying whether the casket is still on its altar.
        return new MsgTribunalFx(MsgTribunalFx.VAULT_STATE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, VaultData.get().casketTaken ? 0 : 1, 0);
    }

    private static void send(ServerPlayer player)
    {
        EternityNetwork.send(state(), player);
    }

    // ---- Casket and blocks --------------------------------------------------

    /** Takes the casket from its altar, or puts it back when held. */
    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event)
    {
        Level world = event.getLevel();
        if (world.m_46472_() != OdinsVault.dimension())
            return;
        BlockPos pos = event.getPos();
        Vec3 altar = OdinsVault.Relic.CASKET.base();
        // Matches the altar's x and z, with y fixed at 65.
        if (pos.m_123341_() != Mth.m_14107_(altar.f_82479_) || pos.m_123343_() != Mth.m_14107_(altar.f_82481_) || pos.m_123342_() != 65)
            return;

        // The altar block never gets its normal use.
        event.setCanceled(true);
        // Cancels on both sides and for both hands before the checks below, so no click reaches
        // the block.
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only the server's main-hand click acts, so one click toggles the casket once.
        if (world.f_46443_ || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        Player player = event.getEntity();
        VaultData data = VaultData.get();
        ItemStack held = player.m_21205_();
        if (!data.casketTaken)
        {
            ItemStack casket = new ItemStack(EternityItems.CASKET.get());
            // With a full inventory, the casket is dropped instead.
            if (!player.m_150109_().m_36054_(casket))
                player.m_36176_(casket, false);
            data.casketTaken = true;
            data.casketTakenBy = player.m_7755_().getString();
            data.m_77762_();
            world.m_6263_(null, altar.f_82479_, altar.f_82480_ + 1.0, altar.f_82481_, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 0.5F);
            world.m_6263_(null, altar.f_82479_, altar.f_82480_ + 1.0, altar.f_82481_, SoundEvents.f_12273_, SoundSource.BLOCKS, 0.3F, 0.4F);
            EntityDestroyer destroyer = destroyer(world);
            // Taking the casket wakes a dormant Destroyer at once, whatever the alarm.
            if (destroyer != null)
                wake(destroyer);
        }
        else if (held.m_41720_() == EternityItems.CASKET.get())
        {
            // Putting it back uses one casket from the main hand.
            held.m_41774_(1);
            data.casketTaken = false;
            data.casketTakenBy = "";
            data.m_77762_();
            world.m_6263_(null, altar.f_82479_, altar.f_82480_ + 1.0, altar.f_82481_, SoundEvents.f_11986_, SoundSource.BLOCKS, 1.0F, 0.6F);
        }
        else
            return;
        EternityNetwork.sendToDimension(state(), OdinsVault.dimension());
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event)
    {
        // Only creative-mode players may break blocks in the vault.
        if (inVault(event.getLevel()) && !event.getPlayer().m_7500_())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event)
    {
        // Only creative-mode players may place. Any other entity is cancelled.
        if (inVault(event.getLevel()) && !(event.getEntity() instanceof Player p && p.m_7500_()))
            event.setCanceled(true);
    }

    private static boolean inVault(LevelAccessor level)
    {
        return level instanceof Level world && world.m_46472_() == OdinsVault.dimension();
    }

    /** Explosions in the vault break no blocks. */
    @SubscribeEvent
    public void onExplode(ExplosionEvent.Detonate event)
    {
        if (event.getLevel().m_46472_() == OdinsVault.dimension())
            event.getAffectedBlocks().clear();
    }
}
