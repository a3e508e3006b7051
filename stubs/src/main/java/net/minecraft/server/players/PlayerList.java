// Stand-in for the game (Minecraft): the players online, by UUID and name, who is an operator, the view distance,
// and a player's respawn.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
	private final ServerOpList ops = new ServerOpList();
	private int viewDistance = 10;

	/** The operators are those of "ops.json" in the server's folder (none without it). */
	public PlayerList(MinecraftServer server) {
		this.server = server;
		Path file = server.m_6237_().toPath().resolve("ops.json");
		if (!Files.isRegularFile(file)) return;
		try {
			for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
				JsonObject op = e.getAsJsonObject();
				GameProfile profile = new GameProfile(UUID.fromString(op.get("uuid").getAsString()), op.get("name").getAsString());
				ops.m_11381_(new ServerOpListEntry(profile, op.has("level") ? op.get("level").getAsInt() : 4,
						op.has("bypassesPlayerLimit") && op.get("bypassesPlayerLimit").getAsBoolean()));
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("[host] ops.json could not be read: " + e);
		}
	}

	/** Launcher use: the player joins: its saved data (if any) is loaded, it is listed, and put in its level. */
	public void addPlayer(ServerPlayer player) {
		if (playersByUUID.containsKey(player.m_20148_())) return;
		load(player);
		players.add(player);
		playersByUUID.put(player.m_20148_(), player);
		server.m_129927_().m_10991_(player.m_36316_());
		player.m_284548_().m_8834_(player);
	}

	/** The player joins on that connection; Forge's logged-in event follows. */
	public void m_11261_(net.minecraft.network.Connection connection, ServerPlayer player) {
		new net.minecraft.server.network.ServerGamePacketListenerImpl(server, connection, player);
		addPlayer(player);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	/** The player leaves: Forge's logged-out event, its data is saved, then it is unlisted and taken out of its level. */
	public void m_11286_(ServerPlayer player) {
		if (playersByUUID.get(player.m_20148_()) == player) {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
			save(player);
		}
		players.remove(player);
		playersByUUID.remove(player.m_20148_());
		player.m_284548_().m_143261_(player);
	}

	public List<ServerPlayer> m_11314_() {
		return players;
	}

	public List<ServerPlayer> getPlayers() {
		return m_11314_();
	}

	@Nullable
	public ServerPlayer m_11259_(UUID id) {
		return playersByUUID.get(id);
	}

	@Nullable
	public ServerPlayer getPlayer(UUID id) {
		return m_11259_(id);
	}

	/** The online player of that name, ignoring case. */
	@Nullable
	public ServerPlayer m_11255_(String name) {
		for (ServerPlayer p : players) {
			if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	public int m_11309_() {
		return players.size();
	}

	public String[] m_11291_() {
		String[] names = new String[players.size()];
		for (int i = 0; i < names.length; i++) names[i] = players.get(i).m_36316_().getName();
		return names;
	}

	/** Launcher use: makes the profile an operator of the given level (1 to 4). */
	public void op(GameProfile profile, int level) {
		ops.m_11381_(new ServerOpListEntry(profile, level, false));
	}

	public void m_5750_(GameProfile profile) {
		ops.remove(profile);
	}

	public ServerOpList m_11307_() {
		return ops;
	}

	/** The profile's permission level: its operator level, else 0. */
	public int getPermissionLevel(GameProfile profile) {
		ServerOpListEntry entry = ops.get(profile);
		return entry == null ? 0 : entry.level();
	}

	/** Loads the player's data from "<uuid>.dat" in the world's player data folder, if it was saved there. */
	private void load(ServerPlayer player) {
		Path file = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_).resolve(player.m_20149_() + ".dat");
		if (!Files.isRegularFile(file)) return;
		try (InputStream in = Files.newInputStream(file)) {
			player.m_20258_(NbtIo.m_128939_(in));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Saves every player's data, to "<uuid>.dat" in the world's player data folder. */
	public void m_11302_() {
		for (ServerPlayer player : new ArrayList<>(players)) save(player);
	}

	/** Saves the player's data, to "<uuid>.dat" in the world's player data folder. */
	private void save(ServerPlayer player) {
		Path folder = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_);
		try {
			Files.createDirectories(folder);
			try (OutputStream out = Files.newOutputStream(folder.resolve(player.m_20149_() + ".dat"))) {
				NbtIo.m_128947_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** How many chunks around them players see. */
	public int m_11312_() {
		return viewDistance;
	}

	/**
	 * The player comes back as a new player object, in its respawn dimension at its respawn point (else at the level's
	 * spawn), on the same connection. The persisted part of its data is carried over, all of it when
	 * {@code keepEverything}; then PlayerEvent.Clone and PlayerRespawnEvent are fired.
	 */
	public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
		int index = players.indexOf(old);
		players.remove(old);
		playersByUUID.remove(old.m_20148_());
		old.m_284548_().m_143261_(old);
		ServerLevel level = server.m_129880_(old.m_8963_());
		if (level == null) level = server.m_129783_();
		BlockPos pos = old.m_8961_() != null ? old.m_8961_() : level.m_220360_();
		ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
		fresh.f_8906_ = old.f_8906_;
		fresh.connection = old.f_8906_;
		if (old.f_8906_ != null) old.f_8906_.f_9743_ = fresh;
		if (keepEverything) {
			fresh.restoreFrom(old);
		} else if (old.getPersistentData().m_128441_(ServerPlayer.PERSISTED_NBT_TAG)) {
			fresh.getPersistentData().m_128365_(ServerPlayer.PERSISTED_NBT_TAG,
					old.getPersistentData().m_128469_(ServerPlayer.PERSISTED_NBT_TAG).m_6426_());
		}
		fresh.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.m_220361_(), 0.0F);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
		players.add(index < 0 ? players.size() : index, fresh);
		playersByUUID.put(fresh.m_20148_(), fresh);
		level.m_8834_(fresh);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
		return fresh;
	}

	public void m_240416_(Component message, boolean overlay) {
		server.m_213846_(message);
		for (ServerPlayer p : new ArrayList<>(players)) p.m_240418_(message, overlay);
	}
}
