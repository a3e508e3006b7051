// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;

public interface RegistryAccess {
	<E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

	default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
		return m_6632_(key);
	}

	default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return m_175515_(key);
	}

	default <E> HolderLookup.RegistryLookup<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>m_175515_(key).m_255303_();
	}

	/** The one set of registries of the stand-in: the built-in ones and the data-driven ones the mod reads. */
	static Frozen builtin() {
		return Holder.INSTANCE;
	}

	interface Frozen extends RegistryAccess {
	}

	final class Holder {
		static final Frozen INSTANCE = create();

		private Holder() {
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private static Frozen create() {
			Map<ResourceKey<?>, Registry<?>> all = new HashMap<>();
			for (Registry<?> r : new Registry<?>[] {BuiltInRegistries.f_256975_, BuiltInRegistries.f_257033_, BuiltInRegistries.f_256780_,
					BuiltInRegistries.f_256974_, BuiltInRegistries.f_256894_, BuiltInRegistries.f_257034_, BuiltInRegistries.f_256951_,
					BuiltInRegistries.f_257049_, BuiltInRegistries.f_257020_, BuiltInRegistries.f_256876_, BuiltInRegistries.f_279662_}) {
				all.put(r.m_123023_(), r);
			}
			MappedRegistry<DamageType> damage = new MappedRegistry<>(Registries.f_268580_);
			for (ResourceKey<DamageType> key : DamageTypes.ALL) {
				net.minecraft.core.Holder.Reference<DamageType> ref = damage.m_255290_(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
				if (key == DamageTypes.f_268724_ || key == DamageTypes.f_286979_) ref.bindTags(Set.of(DamageTypeTags.f_268738_));
				if (key == DamageTypes.f_268671_) ref.bindTags(Set.of(DamageTypeTags.f_268745_));
				if (key == DamageTypes.f_268565_) ref.bindTags(Set.of(DamageTypeTags.f_268415_));
			}
			all.put(Registries.f_268580_, damage);
			MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
			for (ResourceKey<Biome> key : Biomes.ALL) biomes.m_255290_(key, new Biome(0.8F, true));
			all.put(Registries.f_256952_, biomes);
			MappedRegistry<DimensionType> dims = new MappedRegistry<>(Registries.f_256787_);
			dims.m_255290_(DimensionType.OVERWORLD_KEY, new DimensionType(true, false, false, 1.0, -64, 384));
			all.put(Registries.f_256787_, dims);
			for (ResourceKey<? extends Registry<?>> k : new ResourceKey[] {Registries.f_256944_, Registries.f_256932_, Registries.f_256865_, Registries.f_256858_}) {
				all.put(k, new MappedRegistry(k));
			}
			return new Frozen() {
				@Override
				public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
					return Optional.ofNullable((Registry<E>) all.get(key));
				}
			};
		}
	}
}
