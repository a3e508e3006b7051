// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.Fluid;

/**
 * Keys for only some of the game's registries, far fewer than the game itself defines; each is
 * built by create from a path in the default namespace, and DIMENSION is a second name for the
 * same key as the dimension field.
 */
public final class Registries {
	public static final ResourceKey<Registry<Block>> f_256747_ = create("block");
	public static final ResourceKey<Registry<Item>> f_256913_ = create("item");
	public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = create("entity_type");
	public static final ResourceKey<Registry<MobEffect>> f_256929_ = create("mob_effect");
	public static final ResourceKey<Registry<SoundEvent>> f_256840_ = create("sound_event");
	public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = create("particle_type");
	public static final ResourceKey<Registry<Attribute>> f_256728_ = create("attribute");
	public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = create("block_entity_type");
	public static final ResourceKey<Registry<net.minecraft.world.item.enchantment.Enchantment>> f_256762_ = create("enchantment");
	public static final ResourceKey<Registry<Fluid>> f_256808_ = create("fluid");
	public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = create("creative_mode_tab");
	public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type");
	public static final ResourceKey<Registry<Level>> f_256858_ = create("dimension");
	public static final ResourceKey<Registry<Level>> DIMENSION = f_256858_;
	public static final ResourceKey<Registry<DimensionType>> f_256787_ = create("dimension_type");
	public static final ResourceKey<Registry<Biome>> f_256952_ = create("worldgen/biome");
	public static final ResourceKey<Registry<Structure>> f_256944_ = create("worldgen/structure");
	public static final ResourceKey<Registry<NoiseGeneratorSettings>> f_256932_ = create("worldgen/noise_settings");
	public static final ResourceKey<Registry<NormalNoise.NoiseParameters>> f_256865_ = create("worldgen/noise");

	public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>>> f_256938_ = create("worldgen/structure_type");
	public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>> f_256786_ = create("worldgen/structure_piece");

	private Registries() {
	}

	private static <T> ResourceKey<Registry<T>> create(String name) {
		return ResourceKey.m_135788_(new ResourceLocation(name));
	}
}
