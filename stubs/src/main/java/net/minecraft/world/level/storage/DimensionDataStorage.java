// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name: loaded from its folder on first use, kept in memory, written by save(). */
public class DimensionDataStorage {
	private final Map<String, SavedData> cache = new HashMap<>();
	private final File dataFolder;

	public DimensionDataStorage(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	private File getDataFile(String name) {
		return new File(dataFolder, name + ".dat");
	}

	public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
		T existing = m_164858_(loader, name);
		if (existing != null) return existing;
		T created = factory.get();
		m_164855_(name, created);
		return created;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
		synchronized (cache) {
			SavedData data = cache.get(name);
			if (data == null && !cache.containsKey(name)) {
				data = readSavedData(loader, name);
				cache.put(name, data);
			}
			return (T) data;
		}
	}

	@Nullable
	public <T extends SavedData> T get(Function<CompoundTag, T> loader, String name) {
		return m_164858_(loader, name);
	}

	@Nullable
	private <T extends SavedData> T readSavedData(Function<CompoundTag, T> loader, String name) {
		File file = getDataFile(name);
		if (!file.exists()) return null;
		// The saved data goes straight to the loader with no data-fixer upgrade, and failures
		// other than IOException propagate unlogged; Minecraft upgrades old data and logs any
		// exception, returning null.
		try {
			CompoundTag root = NbtIo.m_128937_(file);
			return loader.apply(root.m_128469_("data"));
		} catch (IOException e) {
			return null;
		}
	}

	public void m_164855_(String name, SavedData data) {
		synchronized (cache) {
			cache.put(name, data);
		}
	}

	public void m_78151_() {
		Map<String, SavedData> copy;
		synchronized (cache) {
			copy = new HashMap<>(cache);
		}
		copy.forEach((name, data) -> {
			if (data != null) data.m_77757_(getDataFile(name));
		});
	}

	public void save() {
		m_78151_();
	}
}
