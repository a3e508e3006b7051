package com.dragonminez.server.storage;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Writes a player's stats to the world's own store under dragonminez/playerdata, beside the
 * game's player file, in the format the server config's storage type names: NBT (a .dat file) or
 * JSON (a .json file holding the tag as text). No database is configured by the mod, so the
 * DATABASE type stores as NBT. Each file is written to a temporary file first and then moved
 * over the old one, so a crash never leaves half a file.
 */
public final class StorageManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	static final String FOLDER = "dragonminez/playerdata";

	private StorageManager() {}

	/** Saves the player's stats now. False when there is nothing to save or the write failed. */
	public static boolean savePlayer(ServerPlayer player) {
		if (player == null || player.f_8924_ == null) return false;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) return false;
		Path folder = folder(player.f_8924_);
		boolean json = ConfigManager.getServerConfig().getStorage().getStorageType() == GeneralServerConfig.StorageConfig.StorageType.JSON;
		try {
			write(folder, player.m_20148_().toString(), data.save(), json);
			return true;
		} catch (IOException e) {
			LOGGER.error("Could not save the stats of {}", player.m_36316_().getName(), e);
			return false;
		}
	}

	static Path folder(MinecraftServer server) {
		return server.m_129843_(LevelResource.f_78182_).resolve(FOLDER);
	}

	/** Writes one player's tag as name.dat (NBT) or name.json (the tag's text form). */
	static Path write(Path folder, String name, CompoundTag tag, boolean json) throws IOException {
		Files.createDirectories(folder);
		Path target = folder.resolve(name + (json ? ".json" : ".dat"));
		Path temporary = folder.resolve(name + (json ? ".json" : ".dat") + ".tmp");
		if (json) {
			Files.writeString(temporary, tag.toString(), StandardCharsets.UTF_8);
		} else {
			try (OutputStream out = Files.newOutputStream(temporary)) {
				NbtIo.m_128947_(tag, out);
			}
		}
		Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		return target;
	}
}
