// Stand-in for Forge: the loader's version.
package net.minecraftforge.versions.forge;

public class ForgeVersion {

	private ForgeVersion() {
	}

	public static String getVersion() {
		return "47.2.0";
	}
}
