/*
 * Moves combat participants instantly and reports arrival by checking the final position instead
 * of trusting the call. Each move first breaks the chase trail. A runtime exception from the
 * teleport is caught and logged, so the caller gets false and the fight continues.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.chase.ChaseRewind;
import com.mojang.logging.LogUtils;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/** Помощник мгновенных телепортов комбо; отказ телепорта не роняет бой. */
public final class CombatTeleport {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Shared by all three moves, so only the first refusal in the process is logged.
	 */
	private static boolean avisou;

	private CombatTeleport() {}

	/**
	 * Rejects NaN and infinite coordinates before anything is touched.
	 */
	static boolean finito(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}

	/** Телепорт игрока с относительными флагами пакета; успех только если игрок остался в том же мире и дошёл до цели. */
	public static boolean moveRelative(ServerPlayer player, double x, double y, double z) {
		if (player == null || !finito(x, y, z)) return false;
		ChaseRewind.breakTrail(player);
		Level level = player.m_9236_();
		try {
			player.f_8906_.m_9780_(x, y, z, player.m_146908_(), player.m_146909_(),
					EnumSet.allOf(RelativeMovement.class));
		} catch (RuntimeException e) {
			if (!avisou) { // предупреждаем только один раз
				avisou = true;
				LOGGER.warn("[Champions] relative teleport refused for {}: {}", player.m_7755_().getString(), e.toString());
			}
			return false;
		}
		// Success needs the same level as before and a final position within 0.01 blocks of the
		// target, which is a squared distance under 1.0E-4.
		return player.m_9236_() == level && player.m_20182_().m_82531_(x, y, z) < 1.0E-4;
	}

	/**
	 * Players go through their connection with rotation kept relative, and other entities through
	 * their own teleport. There is no level check here, and arrival is still measured by distance
	 * even after a caught exception.
	 */
	public static boolean move(Entity entity, double x, double y, double z) {
		if (entity == null || !finito(x, y, z)) return false;
		ChaseRewind.breakTrail(entity);
		try {
			if (entity instanceof ServerPlayer player) {
				player.f_8906_.m_9780_(x, y, z, player.m_146908_(), player.m_146909_(),
						EnumSet.of(RelativeMovement.Y_ROT, RelativeMovement.X_ROT));
			} else {
				entity.m_6021_(x, y, z);
			}
		} catch (RuntimeException e) {
			if (!avisou) {
				avisou = true;
				LOGGER.warn("[Champions] combat teleport refused for {}: {}", entity.m_7755_().getString(), e.toString());
			}
		}
		return entity.m_20182_().m_82531_(x, y, z) < 1.0E-4;
	}

	/** Телепорт игрока с заданным поворотом; при успехе поворот головы и тела тоже выставляется. */
	public static boolean move(ServerPlayer player, double x, double y, double z, float yaw) {
		if (player == null || !finito(x, y, z)) return false;
		// A non-finite yaw falls back to the player's current yaw instead of failing the move.
		if (!Float.isFinite(yaw)) yaw = player.m_146908_();
		ChaseRewind.breakTrail(player);
		try {
			player.f_8906_.m_9780_(x, y, z, yaw, player.m_146909_(),
					EnumSet.of(RelativeMovement.X_ROT));
		} catch (RuntimeException e) {
			if (!avisou) { // предупреждаем только один раз
				avisou = true;
				LOGGER.warn("[Champions] combat teleport refused for {}: {}", player.m_7755_().getString(), e.toString());
			}
		}
		boolean chegou = player.m_20182_().m_82531_(x, y, z) < 1.0E-4;
		// Only on arrival are head and body yaw set and the connection's stored position reset to
		// the new spot.
		if (chegou) {
			player.m_5616_(yaw);
			player.f_20883_ = yaw;
			player.f_8906_.m_9953_();
		}
		return chegou;
	}
}
