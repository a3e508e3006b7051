// Stand-in for Forge's mod metadata: one mod's id and version.
package net.minecraftforge.forgespi.language;

public interface IModInfo {

	String getModId();

	String getVersion();
}
