// Stand-in for Forge's mod discovery: a mod file, here the class-path folder or jar that holds the mod's classes.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.forgespi.locating.IModFile;

public class ModFile implements IModFile {

	private final Path filePath;
	private Path root;

	public ModFile(Path filePath) {
		this.filePath = filePath;
	}

	@Override
	public Path getFilePath() {
		return filePath;
	}

	@Override
	public Path findResource(String... pathName) {
		Path p = root();
		for (String part : pathName) p = p.resolve(part);
		return p;
	}

	private synchronized Path root() {
		if (root != null) return root;
		if (Files.isDirectory(filePath)) {
			root = filePath;
		} else {
			URI uri = URI.create("jar:" + filePath.toUri());
			FileSystem fs;
			try {
				fs = FileSystems.newFileSystem(uri, Map.of());
			} catch (FileSystemAlreadyExistsException e) {
				fs = FileSystems.getFileSystem(uri);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot open mod file " + filePath, e);
			}
			root = fs.getPath("/");
		}
		return root;
	}
}
