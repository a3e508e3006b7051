// Stand-in for Forge: the list of loaded mods (the host adds the game, the loader and each mod it finds).
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {

	private static final ModList INSTANCE = new ModList();

	private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

	public static ModList get() {
		return INSTANCE;
	}

	/** Host side: records a mod found on the class path (root: its folder or jar). */
	public ModContainer addMod(String modId, String version, Path root) {
		ModInfo info = new ModInfo(modId, version);
		ModContainer container = new ModContainer(info, new ModFileInfo(root == null ? null : new ModFile(root), List.of(info)));
		mods.put(modId, container);
		return container;
	}

	public boolean isLoaded(String modId) {
		return mods.containsKey(modId);
	}

	public Optional<? extends ModContainer> getModContainerById(String modId) {
		return Optional.ofNullable(mods.get(modId));
	}

	public IModFileInfo getModFileById(String modId) {
		ModContainer c = mods.get(modId);
		return c == null ? null : c.getModFileInfo();
	}

	public List<IModInfo> getMods() {
		List<IModInfo> list = new ArrayList<>();
		for (ModContainer c : mods.values()) list.add(c.getModInfo());
		return list;
	}

	public int size() {
		return mods.size();
	}
}
