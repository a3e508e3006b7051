/*
 * Registers eight protected arena blocks under the dragonminez namespace and defines the block
 * classes they use. Each block takes the same base properties from base and differs only in map
 * color and sound. Every class refuses removal by players and by entities through the Forge hooks.
 * Simples carries a string id that chave turns into its key, Rocha and Fissura each add one
 * boolean state, and Veia repeats the same protections on top of a rotatable pillar. The
 * RegistryObject fields resolve only after register has attached BLOCOS to a mod event bus.
 */
package com.dragonminez.champions.bosses.fenda;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AbismoBlocos {

	/**
	 * Each block's supplier runs when the registry event fires, so the constructors below run then
	 * and not when this class loads.
	 */
	public static final DeferredRegister<Block> BLOCOS = DeferredRegister.create(ForgeRegistries.BLOCKS,
			"dragonminez");

	/**
	 * State flag used only by Rocha, and NO is used only by Fissura; both default to false in
	 * their block's constructor.
	 */
	public static final BooleanProperty NUA = BooleanProperty.m_61465_("nua");
	public static final BooleanProperty NO = BooleanProperty.m_61465_("no");

	public static final RegistryObject<Block> LAJE = BLOCOS.register("abismo_laje",
			() -> new Simples(base(MapColor.f_283818_, SoundType.f_154679_), "abismo_laje"));
	public static final RegistryObject<Block> SOLO = BLOCOS.register("abismo_solo",
			() -> new Simples(base(MapColor.f_283861_, SoundType.f_154659_), "abismo_solo"));
	public static final RegistryObject<Block> ROCHA = BLOCOS.register("abismo_rocha",
			() -> new Rocha(base(MapColor.f_283875_, SoundType.f_154677_), "abismo_rocha"));
	public static final RegistryObject<Block> ROCHA_ESCURA = BLOCOS.register("abismo_rocha_escura",
			() -> new Simples(base(MapColor.f_283927_, SoundType.f_56718_), "abismo_rocha_escura"));
	public static final RegistryObject<Block> VEIA = BLOCOS.register("abismo_veia",
			() -> new Veia(base(MapColor.f_283889_, SoundType.f_154680_), "abismo_veia"));
	/**
	 * Uses the same color and sound as VEIA, but it is a Simples with a boolean state instead of a
	 * pillar.
	 */
	public static final RegistryObject<Block> FISSURA = BLOCOS.register("abismo_fissura",
			() -> new Fissura(base(MapColor.f_283889_, SoundType.f_154680_), "abismo_fissura"));
	public static final RegistryObject<Block> CRISTAL = BLOCOS.register("abismo_cristal",
			() -> new Simples(base(MapColor.f_283889_, SoundType.f_154654_), "abismo_cristal"));
	public static final RegistryObject<Block> ALVENARIA = BLOCOS.register("abismo_alvenaria",
			() -> new Simples(base(MapColor.f_283947_, SoundType.f_154678_), "abismo_alvenaria"));

	private AbismoBlocos() {}

	private static BlockBehaviour.Properties base(net.minecraft.world.level.material.MapColor cor, SoundType som) {
		// A strength of -1 with a resistance of 3,600,000 makes the block unbreakable by mining
		// and effectively immune to explosions. The spawn predicate always answers false, and
		// PushReaction.BLOCK stops pistons from moving it.
		return BlockBehaviour.Properties.m_284310_().m_284180_(cor).m_60918_(som)
				.m_60913_(-1f, 3_600_000f).m_222994_().m_246721_()
				.m_60922_((estado, nivel, pos, tipo) -> false)
				.m_278166_(PushReaction.BLOCK);
	}

	public static void register(IEventBus bus) {
		BLOCOS.register(bus);
	}

	/**
	 * Builds the string returned by each class's m_7705_ override, e.g. abismo_laje becomes
	 * bosses.bloco.abismo_laje.
	 */
	private static String chave(String id) {
		return "bosses.bloco." + id;
	}

	/**
	 * Keeps its id only to build its key; Rocha and Fissura extend it to inherit the two
	 * protection overrides.
	 */
	public static class Simples extends Block {
		private final String id;

		public Simples(BlockBehaviour.Properties p, String id) {
			super(p);
			this.id = id;
		}

		@Override
		public String m_7705_() {
			return chave(id);
		}

		@Override
		public boolean onDestroyedByPlayer(BlockState estado, Level nivel, BlockPos pos, Player jogador,
				boolean colher, FluidState fluido) {
			// Returning false tells Forge the player's break did nothing, so the block is not
			// removed.
			return false;
		}

		@Override
		public boolean canEntityDestroy(BlockState estado, BlockGetter nivel, BlockPos pos, Entity entidade) {
			// Forge consults this before an entity destroys the block; false refuses it for every
			// entity.
			return false;
		}
	}

	public static final class Rocha extends Simples {
		public Rocha(BlockBehaviour.Properties p, String id) {
			super(p, id);
			// Starts the default state with NUA false. This only works because m_7926_ below adds
			// NUA to the state definition, which the superclass constructor builds before this
			// line runs.
			m_49959_(f_49792_.m_61090_().m_61124_(NUA, false));
		}

		@Override
		protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
			b.m_61104_(NUA);
		}
	}

	public static final class Fissura extends Simples {
		public Fissura(BlockBehaviour.Properties p, String id) {
			super(p, id);
			// Same pattern as Rocha, with NO as the single added property.
			m_49959_(f_49792_.m_61090_().m_61124_(NO, false));
		}

		@Override
		protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
			b.m_61104_(NO);
		}
	}

	/**
	 * It cannot extend Simples because it needs RotatedPillarBlock's axis state. It therefore
	 * repeats the id field, the key and both protection overrides, and any change to Simples has
	 * to be mirrored here.
	 */
	public static final class Veia extends RotatedPillarBlock {
		private final String id;

		public Veia(BlockBehaviour.Properties p, String id) {
			super(p);
			this.id = id;
		}

		@Override
		public String m_7705_() {
			return chave(id);
		}

		@Override
		public boolean onDestroyedByPlayer(BlockState estado, Level nivel, BlockPos pos, Player jogador,
				boolean colher, FluidState fluido) {
			return false;
		}

		@Override
		public boolean canEntityDestroy(BlockState estado, BlockGetter nivel, BlockPos pos, Entity entidade) {
			return false;
		}
	}
}
