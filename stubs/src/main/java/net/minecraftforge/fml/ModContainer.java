// Stand-in for Forge: a loaded mod, its metadata, its file and its constructed instance.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {

	private final IModInfo modInfo;
	private final IModFileInfo fileInfo;
	private Object mod;

	public ModContainer(IModInfo modInfo, IModFileInfo fileInfo) {
		this.modInfo = modInfo;
		this.fileInfo = fileInfo;
	}

	public IModInfo getModInfo() {
		return modInfo;
	}

	public IModFileInfo getModFileInfo() {
		return fileInfo;
	}

	public void setMod(Object mod) {
		this.mod = mod;
	}
}
