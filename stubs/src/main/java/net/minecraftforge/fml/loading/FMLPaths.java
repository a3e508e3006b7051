// Stand-in for Forge: the game's folders, under the working directory.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
	GAMEDIR(""),
	MODSDIR("mods"),
	CONFIGDIR("config"),
	FMLCONFIG("config/fml.toml");

	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	/**
	 * Resolved against the working directory on each call, unlike Forge, which uses the game
	 * directory given at launch.
	 */
	public Path get() {
		Path game = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
		if (this == GAMEDIR) return game;
		Path path = game.resolve(relative);
		if (this == CONFIGDIR || this == MODSDIR) {
			try {
				Files.createDirectories(path);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return path;
	}
}
