// Stand-in for Forge's loader: the mods found before loading (the same list as ModList here).
package net.minecraftforge.fml.loading;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class LoadingModList {

	public List<ModInfo> getMods() {
		List<ModInfo> list = new ArrayList<>();
		for (IModInfo i : ModList.get().getMods()) list.add(new ModInfo(i.getModId(), i.getVersion()));
		return list;
	}
}
