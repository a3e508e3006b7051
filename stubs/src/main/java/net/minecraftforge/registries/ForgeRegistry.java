// Stand-in for Forge's registries: Forge's view of one of the game's registries (the game's own registry where it
// has one, so entries added through Forge are found through both), filled while the mod bus fires registration.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {

	private final ResourceKey<Registry<V>> key;
	private final WritableRegistry<V> delegate;

	ForgeRegistry(ResourceKey<Registry<V>> key, WritableRegistry<V> delegate) {
		this.key = key;
		this.delegate = delegate;
	}

	/** Adds an entry; a name registered twice is refused, as the game refuses duplicates. */
	public synchronized void register(ResourceLocation name, V value) {
		if (name == null || value == null) throw new IllegalArgumentException("Registry " + getRegistryName() + ": null name or value");
		if (delegate.m_7804_(name)) throw new IllegalStateException("Registry " + getRegistryName() + ": duplicate name " + name);
		delegate.m_255290_(ResourceKey.m_135785_(key, name), value);
	}

	@Override
	public ResourceKey<Registry<V>> getRegistryKey() {
		return key;
	}

	public ResourceLocation getRegistryName() {
		return key.location();
	}

	@Override
	public boolean containsKey(ResourceLocation name) {
		return name != null && delegate.m_7804_(name);
	}

	@Override
	public V getValue(ResourceLocation name) {
		return name == null ? null : delegate.m_7745_(name);
	}

	@Override
	public ResourceLocation getKey(V value) {
		return value == null ? null : delegate.m_7981_(value);
	}

	@Override
	public Set<ResourceLocation> getKeys() {
		return Collections.unmodifiableSet(delegate.m_6566_());
	}

	@Override
	public Collection<V> getValues() {
		List<V> values = new ArrayList<>();
		for (V v : delegate) values.add(v);
		return Collections.unmodifiableList(values);
	}

	@Override
	public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
		return Collections.unmodifiableSet(delegate.m_6579_());
	}

	@Override
	public Iterator<V> iterator() {
		return getValues().iterator();
	}
}
