// Stand-in for Forge's mod discovery: one loaded mod's id and version.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModInfo implements IModInfo {

	private final String modId;
	private final String version;

	public ModInfo(String modId, String version) {
		this.modId = modId;
		this.version = version;
	}

	@Override
	public String getModId() {
		return modId;
	}

	@Override
	public String getVersion() {
		return version;
	}
}
