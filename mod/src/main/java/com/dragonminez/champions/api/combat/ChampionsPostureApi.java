/*
 * Exposes posture state of living entities, addressed by UUID strings, through static calls that
 * delegate to ChampionsPostureService. Every call first resolves the string with entity(), and an
 * unresolved entity turns into a neutral answer: an empty string, false or 0. Decimal readings go
 * through value() as plain strings, flags through bool(), and tick counts through longValue().
 * Setters and damage take String, BigDecimal or BigInteger amounts, and the BigInteger forms are
 * widened to BigDecimal before delegating. The lower half of the class repeats the upper methods
 * under alternative names that only forward.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsPostureApi {
	private ChampionsPostureApi() {
	}

	public static boolean supported(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		// An unresolved entity reports unsupported rather than throwing, so callers can probe any
		// UUID string.
		return entity != null && ChampionsPostureService.isSupported(entity);
	}

	public static String maximum(String entityUuid) {
		return value(entityUuid, ChampionsPostureService::maximum);
	}

	public static String remaining(String entityUuid) {
		return value(entityUuid, ChampionsPostureService::remaining);
	}

	public static String accumulated(String entityUuid) {
		return value(entityUuid, ChampionsPostureService::accumulated);
	}

	public static String percent(String entityUuid) {
		return value(entityUuid, ChampionsPostureService::percent);
	}

	public static boolean broken(String entityUuid) {
		return bool(entityUuid, ChampionsPostureService::isBroken);
	}

	public static boolean stunned(String entityUuid) {
		return bool(entityUuid, ChampionsPostureService::isStunned);
	}

	public static long brokenTicks(String entityUuid) {
		return longValue(entityUuid, ChampionsPostureService::brokenTicksRemaining);
	}

	public static long protectionTicks(String entityUuid) {
		return longValue(entityUuid, ChampionsPostureService::protectionTicksRemaining);
	}

	public static String lastDamage(String entityUuid) {
		return value(entityUuid, ChampionsPostureService::lastDamage);
	}

	public static String lastHitUuid(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		// Both a missing entity and a null id from the service end up as the same empty string.
		UUID value = entity == null ? null : ChampionsPostureService.lastHitId(entity);
		return value == null ? "" : value.toString();
	}

	public static String lastAttackerUuid(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		UUID value = entity == null ? null : ChampionsPostureService.lastAttackerUuid(entity);
		return value == null ? "" : value.toString();
	}

	public static long lastDamagedTick(String entityUuid) {
		return longValue(entityUuid, ChampionsPostureService::lastDamagedTick);
	}

	public static String lastAbility(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		// The empty string here only means the entity was not found; otherwise the service's
		// string is returned unchanged.
		return entity == null ? "" : ChampionsPostureService.lastAbility(entity);
	}

	public static String lastType(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		return entity == null ? "" : ChampionsPostureService.lastType(entity);
	}

	public static boolean setAccumulated(String entityUuid, String amount) {
		LivingEntity entity = entity(entityUuid);
		try {
			// Because of the && short-circuit, an unresolved entity returns false before the
			// amount is parsed. A parse failure, or any IllegalArgumentException from the service,
			// is also reported as false.
			return entity != null && ChampionsPostureService.setAccumulated(entity, ExactNumericPolicy.parseDecimal(amount));
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static boolean setAccumulated(String entityUuid, BigDecimal amount) {
		LivingEntity entity = entity(entityUuid);
		// A null amount is rejected here, so the service never sees null.
		return entity != null && amount != null && ChampionsPostureService.setAccumulated(entity, amount);
	}

	public static boolean setAccumulated(String entityUuid, BigInteger amount) {
		// Widening keeps scale 0, so BigInteger 42 becomes BigDecimal 42, and null passes through
		// to be rejected by the BigDecimal overload.
		return setAccumulated(entityUuid, amount == null ? null : new BigDecimal(amount));
	}

	public static boolean setMaximum(String entityUuid, String amount) {
		LivingEntity entity = entity(entityUuid);
		try {
			return entity != null && ChampionsPostureService.setMaximum(entity, ExactNumericPolicy.parseDecimal(amount));
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static boolean setMaximum(String entityUuid, BigDecimal amount) {
		LivingEntity entity = entity(entityUuid);
		return entity != null && amount != null && ChampionsPostureService.setMaximum(entity, amount);
	}

	public static boolean setMaximum(String entityUuid, BigInteger amount) {
		return setMaximum(entityUuid, amount == null ? null : new BigDecimal(amount));
	}

	public static boolean reset(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		if (entity == null) {
			return false;
		}
		// Success only means the entity resolved; reset is attempted even for entities the service
		// does not support.
		ChampionsPostureService.reset(entity);
		return true;
	}

	public static boolean breakPosture(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		if (entity == null || !ChampionsPostureService.isSupported(entity)) {
			return false;
		}
		// The state is captured before breaking so the result reports a transition. Calling this
		// twice on the same entity returns true and then false, even though the service is invoked
		// both times.
		boolean wasBroken = ChampionsPostureService.isBroken(entity);
		ChampionsPostureService.breakPosture(entity);
		// False also covers the case where the service declined to break an unbroken entity.
		return !wasBroken && ChampionsPostureService.isBroken(entity);
	}

	public static boolean recover(String entityUuid) {
		LivingEntity entity = entity(entityUuid);
		return entity != null && ChampionsPostureService.recover(entity);
	}

	/**
	 * From here to recoverPosture, each method only forwards to its counterpart above, so changes
	 * belong there.
	 */
	public static boolean isSupported(String entityUuid) {
		return supported(entityUuid);
	}

	public static String getMaximumExact(String entityUuid) {
		return maximum(entityUuid);
	}

	public static String getRemainingExact(String entityUuid) {
		return remaining(entityUuid);
	}

	public static String getAccumulatedExact(String entityUuid) {
		return accumulated(entityUuid);
	}

	public static String getPercentExact(String entityUuid) {
		return percent(entityUuid);
	}

	public static boolean isBroken(String entityUuid) {
		return broken(entityUuid);
	}

	public static boolean isStunned(String entityUuid) {
		return stunned(entityUuid);
	}

	public static long getBreakTicks(String entityUuid) {
		return brokenTicks(entityUuid);
	}

	public static long getProtectionTicks(String entityUuid) {
		return protectionTicks(entityUuid);
	}

	public static String getLastDamageExact(String entityUuid) {
		return lastDamage(entityUuid);
	}

	public static String getLastHitUuid(String entityUuid) {
		return lastHitUuid(entityUuid);
	}

	public static String getLastAttackerUuid(String entityUuid) {
		return lastAttackerUuid(entityUuid);
	}

	public static long getLastDamagedTick(String entityUuid) {
		return lastDamagedTick(entityUuid);
	}

	public static boolean setAccumulatedExact(String entityUuid, String amount) {
		return setAccumulated(entityUuid, amount);
	}

	public static boolean setAccumulatedExact(String entityUuid, BigDecimal amount) {
		return setAccumulated(entityUuid, amount);
	}

	public static boolean setAccumulatedExact(String entityUuid, BigInteger amount) {
		return setAccumulated(entityUuid, amount);
	}

	public static boolean setMaximumExact(String entityUuid, String amount) {
		return setMaximum(entityUuid, amount);
	}

	public static boolean setMaximumExact(String entityUuid, BigDecimal amount) {
		return setMaximum(entityUuid, amount);
	}

	public static boolean setMaximumExact(String entityUuid, BigInteger amount) {
		return setMaximum(entityUuid, amount);
	}

	public static boolean recoverPosture(String entityUuid) {
		return recover(entityUuid);
	}

	public static boolean damage(String attackerUuid, String targetUuid, String amount, String hitUuid, String sourceType) {
		LivingEntity target = entity(targetUuid);
		// The attacker may stay null, for example when it is an unknown UUID or is offline, and
		// the hit is still applied without one; only the target is required.
		LivingEntity attacker = entity(attackerUuid);
		if (target == null) {
			return false;
		}
		try {
			// A null or blank hit id gets a fresh random UUID, so such calls are each treated as
			// distinct hits. A malformed id makes fromString throw, which the catch turns into
			// false.
			UUID hit = hitUuid == null || hitUuid.isBlank() ? UUID.randomUUID() : UUID.fromString(hitUuid);
			return damage(attacker, target, ExactNumericPolicy.parseDecimal(amount), hit, sourceType);
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static boolean damage(String attackerUuid, String targetUuid, BigDecimal amount, String hitUuid, String sourceType) {
		LivingEntity target = entity(targetUuid);
		LivingEntity attacker = entity(attackerUuid);
		// Same flow as the String overload, but the amount is already exact, so only null needs
		// rejecting.
		if (target == null || amount == null) {
			return false;
		}
		try {
			UUID hit = hitUuid == null || hitUuid.isBlank() ? UUID.randomUUID() : UUID.fromString(hitUuid);
			return damage(attacker, target, amount, hit, sourceType);
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static boolean damage(String attackerUuid, String targetUuid, BigInteger amount, String hitUuid, String sourceType) {
		// Null stays null so the overload above rejects it.
		return damage(attackerUuid, targetUuid, amount == null ? null : new BigDecimal(amount), hitUuid, sourceType);
	}

	private static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount, UUID hit, String sourceType) {
		ChampionsPostureService.Result result = ChampionsPostureService.applyPostureDamage(attacker, target, amount, hit, ChampionsPostureService.parseType(sourceType));
		// Acceptance alone is not success: an accepted hit that applied zero posture, for example
		// because the target was protected, still returns false.
		return result.accepted() && result.applied().signum() > 0;
	}

	private static String value(String uuid, DecimalGetter getter) {
		LivingEntity entity = entity(uuid);
		if (entity == null) {
			return "";
		}
		try {
			// toPlainString avoids exponent notation, so a value stored as 1E+3 is returned as
			// "1000".
			return getter.get(entity).toPlainString();
		} catch (RuntimeException ignored) {
			return "";
		}
	}

	private static boolean bool(String uuid, BooleanGetter getter) {
		LivingEntity entity = entity(uuid);
		return entity != null && getter.get(entity);
	}

	private static long longValue(String uuid, LongGetter getter) {
		LivingEntity entity = entity(uuid);
		// Negative values from the service are clamped, so -5 becomes 0, which cannot be told
		// apart from an unresolved entity.
		return entity == null ? 0L : Math.max(0L, getter.get(entity));
	}

	// Resolves only when called on the server thread; players are checked before other level entities.
	private static LivingEntity entity(String raw) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Null or blank input returns null before any UUID parsing.
		if (server == null || !server.m_18695_() || raw == null || raw.isBlank()) {
			return null;
		}
		UUID uuid;
		try {
			// Surrounding whitespace is trimmed first, so a padded UUID string still resolves;
			// invalid text yields null instead of an exception.
			uuid = UUID.fromString(raw.trim());
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (uuid.equals(player.m_20148_())) {
				return player;
			}
		}
		// Levels are searched in the server's order, and the first living match wins. A non-living
		// entity with this UUID is skipped, and the search moves on to the next level.
		for (ServerLevel level : server.m_129785_()) {
			Entity found = level.m_8791_(uuid);
			if (found instanceof LivingEntity living) {
				return living;
			}
		}
		return null;
	}

	/**
	 * These private single-method interfaces let the service's static methods be passed as method
	 * references to the shared helpers above.
	 */
	private interface DecimalGetter {
		BigDecimal get(LivingEntity entity);
	}

	private interface BooleanGetter {
		boolean get(LivingEntity entity);
	}

	private interface LongGetter {
		long get(LivingEntity entity);
	}
}
