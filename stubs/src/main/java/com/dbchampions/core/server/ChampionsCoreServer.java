// Replacement for the core mod's API: its server object, bound to the running game server.
package com.dbchampions.core.server;

import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.clan.ClanStorage;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.dragon.DragonBoons;
import com.dbchampions.core.server.dragon.DragonCycleService;
import com.dbchampions.core.server.soul.SoulService;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The core runs whenever a game server runs: the object is made for the current server on first
 * use and dropped when that server is gone. Its services keep their state for the whole process.
 */
public final class ChampionsCoreServer {
	private static ChampionsCoreServer current;

	private final MinecraftServer server;

	private ChampionsCoreServer(MinecraftServer server) {
		this.server = server;
	}

	public static synchronized ChampionsCoreServer getIfRunning() {
		MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
		if (running == null) {
			current = null;
			return null;
		}
		if (current == null || current.server != running) current = new ChampionsCoreServer(running);
		return current;
	}

	public static boolean isRunning() {
		return getIfRunning() != null;
	}

	public static ChampionsCoreServer get() {
		ChampionsCoreServer core = getIfRunning();
		if (core == null) throw new IllegalStateException("championscore_not_running");
		return core;
	}

	public MinecraftServer server() {
		return server;
	}

	public void requireServerThread() {
		if (!server.m_18695_()) throw new IllegalStateException("wrong_thread");
	}

	public ClanService clans() {
		return ClanService.INSTANCE;
	}

	public ClanStorage clanStorage() {
		return ClanStorage.INSTANCE;
	}

	public BaseCoreService cores() {
		return BaseCoreService.INSTANCE;
	}

	public DragonCycleService dragons() {
		return DragonCycleService.INSTANCE;
	}

	public DragonBoons dragonBoons() {
		return DragonBoons.INSTANCE;
	}

	public SoulService souls() {
		return SoulService.INSTANCE;
	}
}
