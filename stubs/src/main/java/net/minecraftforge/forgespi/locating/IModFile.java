// Stand-in for Forge's mod locator: a mod's file (a class-path folder or jar) and the resources in it.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {

	Path getFilePath();

	Path findResource(String... pathName);
}
