package com.dragonminez.common.network;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

/**
 * Revisions for the player sync messages (stats, resources, appearance). Each call gives a number
 * above every one given before, starting at 1, so a client can tell a newer sync from an older one.
 */
public final class PlayerSyncRevision {

	private static final AtomicLong LAST = new AtomicLong();

	private PlayerSyncRevision() {}

	public static long next(ServerPlayer player) {
		return LAST.incrementAndGet();
	}
}
