/*
 * Defines the Tamarata biome and registers it with Forge. The static register handler builds the
 * single instance, stores it in INSTANCE, registers it and tags it in the biome dictionary as hot,
 * dry, sandy, wasteland and dead. Construction clears four spawn lists and puts the same red sand
 * state into two block-state fields. The client-only overrides return fixed colour constants
 * whatever temperature or position they are given.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.world.Tamarata;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.common.BiomeDictionary;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** The single biome of Tamarata: hot, dry red sand with no mob spawns. */
@Mod.EventBusSubscriber(modid = "eternity")
public class BiomeTamarata extends Biome {

    /**
     * Null until register runs; WorldProviderTamarata reads it when it sets up its biome provider,
     * so the registry event has to fire before that provider initialises.
     */
    public static BiomeTamarata INSTANCE;

    /**
     * Private, so the only instance is the one register creates and stores in INSTANCE.
     */
    private BiomeTamarata() {
        super(new BiomeProperties("Tamarata")
                .func_185410_a(2.0F)
                .func_185395_b(0.0F)
                .func_185396_a()
                .func_185398_c(0.2F)
                .func_185400_d(0.1F));
        setRegistryName(new ResourceLocation("eternity", "tamarata"));
        // no natural spawns of any kind
        field_76761_J.clear();
        field_76762_K.clear();
        field_76755_L.clear();
        field_82914_M.clear();
        IBlockState sand = Tamarata.redSand();
        field_76752_A = sand;
        field_76753_B = sand;
    }

    // fixed sky, grass and foliage colours
    @Override
    @SideOnly(Side.CLIENT)
    public int func_76731_a(float currentTemperature) {
        return 0xC9774A;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_180627_b(BlockPos pos) {
        return 0x9C6B3A;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_180625_c(BlockPos pos) {
        return 0x8A6038;
    }

    @SubscribeEvent
    public static void register(RegistryEvent.Register<Biome> event) {
        INSTANCE = new BiomeTamarata();
        event.getRegistry().register(INSTANCE);
        BiomeDictionary.addTypes(INSTANCE, BiomeDictionary.Type.HOT, BiomeDictionary.Type.DRY, BiomeDictionary.Type.SANDY, BiomeDictionary.Type.WASTELAND, BiomeDictionary.Type.DEAD);
    }
}
