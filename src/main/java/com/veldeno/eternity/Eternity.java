/*
 * Mod entry point: Forge constructs this class once, and the constructor wires library registries,
 * content registers, abilities, the network channel and event handlers onto the mod bus or the
 * game bus in a fixed order. Common setup then queues OdinsVault, StarChamber, Nexus and
 * SovereignStation registration onto the main thread. The game bus gets command registration and
 * two shutdown hooks, and the last hook calls reset on most of the singletons and on the stone,
 * snap and soul helpers.
 */
package com.veldeno.eternity;

import com.veldeno.eternity.ability.EternityAbilities;
import com.veldeno.eternity.ability.HedgeAbilities;
import com.veldeno.eternity.ability.MastersAbilities;
import com.veldeno.eternity.ability.TribunalAbilities;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.client.ClientProxy;
import com.veldeno.eternity.command.CommandEternity;
import com.veldeno.eternity.command.CommandFellowship;
import com.veldeno.eternity.command.CommandTpDimension;
import com.veldeno.eternity.compat.StoneAbilities;
import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.entity.SynthArmor;
import com.veldeno.eternity.inventory.EternityGuis;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.infinity.InfinityCraftRegistries;
import com.veldeno.eternity.lib.infinity.snap.SnapHooks;
import com.veldeno.eternity.lib.lucraft.LucraftRegistries;
import com.veldeno.eternity.lib.lucraft.infinity.InfinityRegistries;
import com.veldeno.eternity.lib.tickrate.TickrateChanger;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.soul.MindUploads;
import com.veldeno.eternity.soul.Souls;
import com.veldeno.eternity.stones.InfinityConditionGuard;
import com.veldeno.eternity.stones.InfinityPatches;
import com.veldeno.eternity.stones.SnapPowers;
import com.veldeno.eternity.stones.Stones;
import com.veldeno.eternity.stones.mind.MindCompanions;
import com.veldeno.eternity.stones.mind.MindControlManager;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.Armory;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.CometDirector;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.Fimbulwinter;
import com.veldeno.eternity.world.GrandmasterDirector;
import com.veldeno.eternity.world.InBetweenerDirector;
import com.veldeno.eternity.world.MastersPowers;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.NexusDirector;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.OrderAndChaos;
import com.veldeno.eternity.world.RegulatorPowers;
import com.veldeno.eternity.world.RelicTracker;
import com.veldeno.eternity.world.SovereignStation;
import com.veldeno.eternity.world.StarChamber;
import com.veldeno.eternity.world.TamarataBreaker;
import com.veldeno.eternity.world.TribunalDirector;
import com.veldeno.eternity.world.TribunalPowers;
import com.veldeno.eternity.world.VaultDirector;
import com.veldeno.eternity.world.gen.EternityWorldgen;

import java.io.Serializable;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.threetag.palladiumcore.forge.PalladiumCoreForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(Eternity.MODID)
public class Eternity {

	/**
	 * Namespace of every id this mod creates, such as eternity:far.rift for a sound; changing it
	 * renames all registered ids, so saved worlds would no longer find them.
	 */
	public static final String MODID = "eternity";
	public static final String NAME = "Eternity";
	public static final String VERSION = "2.0.0";

	public static final Logger LOG = LogManager.getLogger(NAME);

	/**
	 * Set in the constructor, so it is null until Forge has constructed the mod.
	 */
	public static Eternity instance;

	/**
	 * Chosen when the class loads, before the constructor runs: DistExecutor runs the first
	 * supplier on the physical client and the second on a dedicated server, so client-only classes
	 * are not loaded on the server. The intersection cast with Serializable is what DistExecutor's
	 * safe variants expect of these method references.
	 */
	public static CommonProxy proxy = DistExecutor.safeRunForDist(
			() -> (DistExecutor.SafeSupplier<CommonProxy> & Serializable) ClientProxy::new,
			() -> (DistExecutor.SafeSupplier<CommonProxy> & Serializable) CommonProxy::new);

	public Eternity() {
		instance = this;
		
		// The mod bus carries lifecycle and registry events for this mod only; game events are
		// registered on MinecraftForge.EVENT_BUS further down.
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		
		
		
        // Hands the mod bus to PalladiumCore under this mod's id before any of the registries
        // below are set up.
        PalladiumCoreForge.registerModEventBus(MODID, modBus);
        TickrateChanger.init(modBus);

      
        LucraftRegistries.init(modBus);
        HeroesRegistries.init(modBus);
        InfinityRegistries.init(modBus);
        InfinityCraftRegistries.init(modBus);

      
        // Attaches the content registers to the mod bus; for the deferred registers in
        // EternitySounds and EternityTab this only queues entries, and the objects are built when
        // Forge fires its registry events after construction.
        EternityConfig.register(modBus);
        EternitySounds.register(modBus);
        EternityBlocks.register(modBus);
        EternityItems.register(modBus);
        EternityEntities.register(modBus);
        EternityGuis.register(modBus);
        EternityTab.register(modBus);
        EternityWorldgen.register(modBus);

        
        EternityAbilities.register();
        TribunalAbilities.register();
        MastersAbilities.register();
        HedgeAbilities.onRegisterAbilities();
        MindCompanions.onRegisterAbilities();
        StoneAbilities.registerAbilities();

        RegulatorPowers.raiseHealthLimit();

       
        // Set up once during construction, before the game-bus handlers are registered and before
        // proxy.preInit runs.
        EternityNetwork.init();

       
        // Each INSTANCE is registered as an object, so the game bus subscribes its non-static
        // @SubscribeEvent methods.
        MinecraftForge.EVENT_BUS.register(Director.INSTANCE);
        MinecraftForge.EVENT_BUS.register(RelicTracker.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CometDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TribunalDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(RegulatorPowers.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TribunalPowers.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NexusDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(InBetweenerDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(OrderAndChaos.INSTANCE);
        MinecraftForge.EVENT_BUS.register(MastersPowers.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ChampionDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TamarataBreaker.INSTANCE);
        MinecraftForge.EVENT_BUS.register(VaultDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(Fimbulwinter.INSTANCE);
        MinecraftForge.EVENT_BUS.register(Armory.INSTANCE);
        MinecraftForge.EVENT_BUS.register(GrandmasterDirector.INSTANCE);
        MinecraftForge.EVENT_BUS.register(StoryDirector.INSTANCE);
       

        
        // Second-stage register calls; StoneAbilities, HedgeAbilities and MindCompanions each also
        // appear in the ability stage above, so both calls run during construction.
        StoneAbilities.register();
        Stones.register();
        HedgeAbilities.register();
        MindCompanions.register();
        Souls.register();
        MindUploads.register();
        SynthArmor.register();

        
        // FML fires FMLCommonSetupEvent on the mod bus after the registry events, so the
        // registered content exists by the time commonSetup runs.
        modBus.addListener(this::commonSetup);
        // LOWEST priority makes InfinityConditionGuard.onRegister run after the normal-priority
        // listeners for the same event on the mod bus.
        modBus.addListener(EventPriority.LOWEST, InfinityConditionGuard::onRegister);
       
        TamarataPlanet.register();

        
        // addListener infers the event type from each method's parameter, so these three handle
        // command registration and the two server shutdown stages.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::serverStopping);
        MinecraftForge.EVENT_BUS.addListener(this::serverStopped);

        // Last step of construction; on a dedicated server this is CommonProxy's empty preInit.
        proxy.preInit(modBus);
    }
	
	/**
	 * FMLCommonSetupEvent handlers for different mods run in parallel, so these registrations are
	 * queued with enqueueWork to run on the main thread after the parallel phase ends.
	 */
	private void commonSetup(FMLCommonSetupEvent event) {
		event.enqueueWork(() -> {
			OdinsVault.register();
			StarChamber.register();
			Nexus.register();
		   SovereignStation.register();
	});
	}

	/**
	 * Fires each time a server builds its command set, including on /reload, so each call makes
	 * fresh command objects for the new dispatcher.
	 */
	private void registerCommands(RegisterCommandsEvent event) {
        new CommandEternity().register(event.getDispatcher());
        new CommandTpDimension().register(event.getDispatcher());
        new CommandFellowship().register(event.getDispatcher());
    }

    /**
     * ServerStoppingEvent comes before ServerStoppedEvent, so the tick rate is restored while the
     * server is still shutting down rather than after it has stopped.
     */
    private void serverStopping(ServerStoppingEvent event) {
        Tickrate.restore();
    }

    
    /**
     * On a client the same game process can start another integrated server, so the listed
     * singletons and helpers are reset once each server has fully stopped, before the next world
     * loads.
     */
    private void serverStopped(ServerStoppedEvent event) {
        Director.INSTANCE.reset();
        RelicTracker.INSTANCE.reset();
        CometDirector.INSTANCE.reset();
        TribunalDirector.INSTANCE.reset();
        TribunalPowers.INSTANCE.reset();
        InBetweenerDirector.INSTANCE.reset();
        MastersPowers.INSTANCE.reset();
        ChampionDirector.INSTANCE.reset();
        VaultDirector.INSTANCE.reset();
        Fimbulwinter.INSTANCE.reset();
        GrandmasterDirector.INSTANCE.reset();
        StoryDirector.INSTANCE.reset();
       
        // Static helpers that are not bus singletons are reset as well; Souls and MindUploads are
        // both registered during construction and reset here.
        InfinityPatches.reset();
        MindControlManager.reset();
        SnapPowers.reset();
        SnapHooks.reset();
        Souls.reset();
        MindUploads.reset();
    }
}
