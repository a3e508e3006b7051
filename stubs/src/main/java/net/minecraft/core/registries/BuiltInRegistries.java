// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The registries of the game's built-in kinds; the loader's registers (DeferredRegister) fill them too. */
public final class BuiltInRegistries {
	public static final Registry<Block> f_256975_ = new DefaultedMappedRegistry<>("air", Registries.f_256747_);
	public static final Registry<Item> f_257033_ = new DefaultedMappedRegistry<>("air", Registries.f_256913_);
	/**
	 * This is a plain registry here, while the game's entity type registry defaults to the pig.
	 */
	public static final Registry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
	public static final Registry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
	public static final Registry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256840_);
	public static final Registry<SoundEvent> SOUND_EVENT = f_256894_;
	public static final Registry<ParticleType<?>> f_257034_ = new MappedRegistry<>(Registries.f_256890_);
	public static final Registry<Attribute> f_256951_ = new MappedRegistry<>(Registries.f_256728_);
	public static final Registry<BlockEntityType<?>> f_257049_ = new MappedRegistry<>(Registries.f_256922_);
	public static final Registry<net.minecraft.world.item.enchantment.Enchantment> f_256876_ = new MappedRegistry<>(Registries.f_256762_);
	/**
	 * This is a plain registry here, while the game's fluid registry defaults to the empty fluid.
	 */
	public static final Registry<Fluid> f_257020_ = new MappedRegistry<>(Registries.f_256808_);
	public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>(Registries.f_279569_);

	private BuiltInRegistries() {
	}
}
