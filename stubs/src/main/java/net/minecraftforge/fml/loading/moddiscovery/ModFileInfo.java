// Stand-in for Forge's mod discovery: a mod file with the mods it declares.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {

	private final IModFile file;
	private final List<IModInfo> mods;

	public ModFileInfo(IModFile file, List<IModInfo> mods) {
		this.file = file;
		this.mods = mods;
	}

	@Override
	public IModFile getFile() {
		return file;
	}

	@Override
	public List<IModInfo> getMods() {
		return mods;
	}
}
