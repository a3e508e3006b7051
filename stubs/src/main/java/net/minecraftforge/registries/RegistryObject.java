// Stand-in for Forge's registries: a handle to an entry that exists once registration has run.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {

	private final ResourceLocation name;
	private final ResourceKey<T> key;
	private volatile T value;

	RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey) {
		this.name = name;
		this.key = ResourceKey.m_135785_(registryKey, name);
	}

	void set(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		T v = value;
		if (v == null) throw new NullPointerException("Registry Object not present: " + name);
		return v;
	}

	public ResourceLocation getId() {
		return name;
	}

	/** The entry's key: its registry's name and its own. */
	public ResourceKey<T> getKey() {
		return key;
	}

	public boolean isPresent() {
		return value != null;
	}

	@Override
	public String toString() {
		return "RegistryObject[" + name + "]";
	}
}
