package com.dragonminez.server.world.structure.helper;

import com.dragonminez.server.world.structure.BabaPalaceStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's structure kinds and piece kinds, registered as the mod loads ({@link #register} on
 * the mod event bus). The structures themselves (where they generate) are data of the mod under
 * data/dragonminez/worldgen/structure and structure_set.
 */
public final class MainStructureTypes {
	public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
		DeferredRegister.create(Registries.f_256938_, "dragonminez");
	public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
		DeferredRegister.create(Registries.f_256786_, "dragonminez");

	/** Baba's palace in the other world. */
	public static final RegistryObject<StructureType<BabaPalaceStructure>> BABA_PALACE =
		STRUCTURE_TYPES.register("baba_palace", () -> () -> BabaPalaceStructure.CODEC);
	/** The palace's one piece; it saves nothing beyond its bounds, so it loads from the tag alone. */
	public static final RegistryObject<StructurePieceType> BABA_PALACE_PIECE =
		STRUCTURE_PIECES.register("baba_palace_piece",
			() -> (StructurePieceType.ContextlessType) BabaPalaceStructure.Piece::new);

	private MainStructureTypes() {}

	public static void register(IEventBus modEventBus) {
		STRUCTURE_TYPES.register(modEventBus);
		STRUCTURE_PIECES.register(modEventBus);
	}
}
