/*
 * Declares deferred registrations under the eternity namespace for the village's structure piece
 * types and its structure type, plus a chest loot table location. Each piece id is bound to a
 * constructor of a StructureNorseVillagePieces class, which rebuilds that piece from its saved
 * NBT. register must be called with the mod event bus to attach both deferred registers. The
 * RegistryObject fields can only be resolved with get after that registration has run.
 */
package com.veldeno.eternity.lib.heroes.worldgen.norsevillage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class NorseVillagePieceTypes {

    private NorseVillagePieceTypes() {
    }

    /**
     * This is declared above the piece fields on purpose, because static fields initialize in
     * textual order and piece() would call register on a null field if this came later.
     */
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "eternity");

    private static final DeferredRegister<StructureType<?>> STRUCTURES =
            DeferredRegister.create(Registries.f_256938_, "eternity");

    // ---- Pieces ----
    public static final RegistryObject<StructurePieceType> HOUSE1 =
            piece("novibh", StructureNorseVillagePieces.House1::new);
    public static final RegistryObject<StructurePieceType> FIELD1 =
            piece("novidf", StructureNorseVillagePieces.Field1::new);
    public static final RegistryObject<StructurePieceType> TORCH =
            piece("novil", StructureNorseVillagePieces.Torch::new);
    public static final RegistryObject<StructurePieceType> CHURCH =
            piece("novist", StructureNorseVillagePieces.Church::new);
    public static final RegistryObject<StructurePieceType> HOUSE2 =
            piece("novis", StructureNorseVillagePieces.House2::new);
    public static final RegistryObject<StructurePieceType> START =
            piece("novistart", StructureNorseVillagePieces.Start::new);
    public static final RegistryObject<StructurePieceType> PATH =
            piece("novisr", StructureNorseVillagePieces.Path::new);
    public static final RegistryObject<StructurePieceType> WELL =
            piece("noviw", StructureNorseVillagePieces.Well::new);

    // ---- Structures ----
    public static final RegistryObject<StructureType<NorseVillageStructure>> NORSE_VILLAGE =
            STRUCTURES.register("norse_village", () -> () -> NorseVillageStructure.CODEC);

    // ---- Other ----
    public static final ResourceLocation HOUSE_LOOT =
            new ResourceLocation("eternity", "chests/norse_village_house");

    /**
     * The piece type is already built, so the supplier just returns it. The short string ids are
     * stored with saved pieces, so renaming one stops existing saved pieces from matching it.
     */
    private static RegistryObject<StructurePieceType> piece(
            String name,
            StructurePieceType.ContextlessType type
    ) {
        return PIECES.register(name, () -> type);
    }

    /**
     * Both registers must be attached during mod construction, before the registry events fire, or
     * their entries are never registered.
     */
    public static void register(IEventBus modBus) {
        PIECES.register(modBus);
        STRUCTURES.register(modBus);
    }
}
