// Stand-in for Forge: one fake player per level and profile.
package net.minecraftforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {

	/**
	 * Never cleared in this stub, unlike Forge, which drops a level's fake players when it
	 * unloads.
	 */
	private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> FAKE_PLAYERS = new ConcurrentHashMap<>();

	private FakePlayerFactory() {
	}

	public static FakePlayer get(ServerLevel level, GameProfile username) {
		return FAKE_PLAYERS.computeIfAbsent(level, l -> new ConcurrentHashMap<>())
				.computeIfAbsent(username, p -> new FakePlayer(level, p));
	}
}
