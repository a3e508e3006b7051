// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
	ResourceKey<? extends Registry<T>> m_123023_();

	@Nullable
	ResourceLocation m_7981_(T value);

	@Nullable
	T m_7745_(@Nullable ResourceLocation id);

	@Nullable
	default T get(@Nullable ResourceLocation id) {
		return m_7745_(id);
	}

	@Nullable
	T m_6246_(@Nullable ResourceKey<T> key);

	@Nullable
	default T get(@Nullable ResourceKey<T> key) {
		return m_6246_(key);
	}

	default Optional<T> m_6612_(@Nullable ResourceLocation id) {
		return Optional.ofNullable(m_7745_(id));
	}

	Set<ResourceLocation> m_6566_();

	Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

	boolean m_7804_(ResourceLocation id);

	boolean m_142003_(ResourceKey<T> key);

	int m_7447_(@Nullable T value);

	@Nullable
	T m_7942_(int id);

	Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

	default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
		return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
	}

	Holder<T> m_263177_(T value);

	Stream<Holder.Reference<T>> m_203611_();

	/** The entries of the tag; none when no entry carries it. */
	default Optional<HolderSet.Named<T>> m_203431_(net.minecraft.tags.TagKey<T> tag) {
		// A tag that no entry carries gives an empty Optional here. The game returns a tag it
		// knows even when the tag has no entries. This stub also builds a new holder set from the
		// holders' own tags on each call.
		java.util.List<Holder<T>> members = new java.util.ArrayList<>();
		m_203611_().filter(h -> h.m_203656_(tag)).forEach(members::add);
		return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(members));
	}

	HolderLookup.RegistryLookup<T> m_255303_();

	static <T> T m_122961_(Registry<? super T> registry, ResourceLocation id, T value) {
		return m_194579_(registry, ResourceKey.m_135785_(registry.m_123023_(), id), value);
	}

	static <V, T extends V> T m_122965_(Registry<V> registry, String id, T value) {
		return m_122961_(registry, new ResourceLocation(id), value);
	}

	@SuppressWarnings("unchecked")
	static <V, T extends V> T m_194579_(Registry<V> registry, ResourceKey<V> key, T value) {
		((WritableRegistry<V>) registry).m_255290_(key, value);
		return value;
	}

	@SuppressWarnings("unchecked")
	static <T> Holder.Reference<T> m_263391_(Registry<T> registry, ResourceLocation id, T value) {
		return ((WritableRegistry<T>) registry).m_255290_(ResourceKey.m_135785_(registry.m_123023_(), id), value);
	}

	static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
		return m_122961_(registry, id, value);
	}
}
