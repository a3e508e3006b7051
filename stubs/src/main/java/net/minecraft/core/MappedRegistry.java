// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry kept in insertion order: entries by name, by key, by value and by numeric id. */
public class MappedRegistry<T> implements WritableRegistry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final List<T> byId = new ArrayList<>();
	private final Map<T, Integer> toId = new IdentityHashMap<>();
	private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
	private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	@Override
	public ResourceKey<? extends Registry<T>> m_123023_() {
		return key;
	}

	@Override
	public synchronized Holder.Reference<T> m_255290_(ResourceKey<T> entryKey, T value) {
		Holder.Reference<T> ref = byKey.get(entryKey);
		if (ref == null) {
			ref = new Holder.Reference<>(entryKey, value);
			byKey.put(entryKey, ref);
			byLocation.put(entryKey.m_135782_(), ref);
		} else {
			T old = ref.m_203633_() ? ref.m_203334_() : null;
			if (old != null) {
				byValue.remove(old);
				Integer id = toId.remove(old);
				if (id != null) byId.set(id, value);
			}
			ref.bindValue(value);
		}
		byValue.put(value, ref);
		if (!toId.containsKey(value)) {
			toId.put(value, byId.size());
			byId.add(value);
		}
		return ref;
	}

	@Nullable
	@Override
	public ResourceLocation m_7981_(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref == null ? null : ref.m_205785_().m_135782_();
	}

	@Nullable
	@Override
	public T m_7745_(@Nullable ResourceLocation id) {
		Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
		return ref == null || !ref.m_203633_() ? null : ref.m_203334_();
	}

	@Nullable
	@Override
	public T m_6246_(@Nullable ResourceKey<T> entryKey) {
		Holder.Reference<T> ref = entryKey == null ? null : byKey.get(entryKey);
		return ref == null || !ref.m_203633_() ? null : ref.m_203334_();
	}

	@Override
	public Set<ResourceLocation> m_6566_() {
		return Collections.unmodifiableSet(byLocation.keySet());
	}

	@Override
	public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
		Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
		byKey.forEach((k, ref) -> {
			if (ref.m_203633_()) out.put(k, ref.m_203334_());
		});
		return Collections.unmodifiableSet(out.entrySet());
	}

	@Override
	public boolean m_7804_(ResourceLocation id) {
		return byLocation.containsKey(id);
	}

	@Override
	public boolean m_142003_(ResourceKey<T> entryKey) {
		return byKey.containsKey(entryKey);
	}

	@Override
	public int m_7447_(@Nullable T value) {
		Integer id = value == null ? null : toId.get(value);
		return id == null ? -1 : id;
	}

	@Nullable
	@Override
	public T m_7942_(int id) {
		return id >= 0 && id < byId.size() ? byId.get(id) : null;
	}

	@Override
	public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
		return Optional.ofNullable(byKey.get(entryKey));
	}

	@Override
	public Holder<T> m_263177_(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref != null ? ref : Holder.m_205709_(value);
	}

	@Override
	public Stream<Holder.Reference<T>> m_203611_() {
		return List.copyOf(byKey.values()).stream();
	}

	@Override
	public HolderLookup.RegistryLookup<T> m_255303_() {
		return new HolderLookup.RegistryLookup<>() {

			@Override
			public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> entryKey) {
				return m_203636_(entryKey);
			}

		};
	}

	@Override
	public Iterator<T> iterator() {
		return List.copyOf(byId).iterator();
	}

	@Override
	public String toString() {
		// The game's registry prints its lifecycle here, not an entry count.
		return "Registry[" + key + " (" + byKey.size() + " entries)]";
	}
}
