/*
 * Connects the game to the CustomNPCs mod purely by reflection, reaching its classes, fields and
 * methods by name. A one-time compatibility verdict comes from three checks in turn: the mod is
 * loaded, its version string matches exactly, and the SHA-256 of its jar matches. Resistance and
 * template cloning require that verdict; the other readers and writers only require isCustomNpc,
 * which classifies entity types by registry namespace and caches the answer. Stat accessors walk
 * named objects such as stats, ais, display and modelData, and return a caller-supplied fallback
 * or false when a member is missing or fails. Method lookups are cached per class and per name and
 * arity, and animation constants are resolved once per name with numeric fallbacks.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

final class CustomNpcReflection {

	private static final String CUSTOM_NPCS_MOD = "customnpcs";
	private static final String SUPPORTED_VERSION = "1.20.1.20260711";
	private static final String SUPPORTED_SHA256 = "604916A1CD0949FD426CAB5FAD8F839037D7E6F74D9F18A9AFBEAA7731EDFC38";

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Holds null until compatible() first finishes, then keeps its verdict for the rest of the
	 * process; it is only read and written inside the synchronized compatible().
	 */
	private static Boolean compatible;

	/**
	 * Overloads are told apart only by name and parameter count, so for two overloads with the
	 * same arity the first one found is used.
	 */
	private record MethodKey(String name, int arity) {
	}

	/**
	 * ClassValue ties each per-class cache to its Class. Each map stores Optional.empty() for a
	 * miss, so a failed lookup is not searched again.
	 */
	private static final ClassValue<ConcurrentHashMap<MethodKey, Optional<Method>>> METHODS =
			new ClassValue<>() {
				@Override
				protected ConcurrentHashMap<MethodKey, Optional<Method>> computeValue(Class<?> type) {
					return new ConcurrentHashMap<>();
				}
			};
	/**
	 * Only types that have a registry key are stored here; unregistered types are answered false
	 * without caching and are checked again on each call.
	 */
	private static final ConcurrentHashMap<EntityType<?>, Boolean> CUSTOM_NPC_TYPES =
			new ConcurrentHashMap<>();
	/**
	 * An empty Optional means the animation constant could not be resolved, so callers fall back
	 * to the numeric default they pass in.
	 */
	private static final ConcurrentHashMap<String, Optional<Integer>> ANIMATION_VALUES =
			new ConcurrentHashMap<>();

	private CustomNpcReflection() {
	}

	static boolean available() {
		return compatible();
	}

	static boolean loaded() {
		return ModList.get().isLoaded(CUSTOM_NPCS_MOD);
	}

	/**
	 * Synchronized so the jar is hashed at most once, even when several threads ask at the same
	 * moment. Every return path below stores its verdict, so the check does not run again.
	 */
	static synchronized boolean compatible() {
		if (compatible != null) return compatible;
		if (!loaded()) return compatible = false;
		try {
			var fileInfo = ModList.get().getModFileById(CUSTOM_NPCS_MOD);
			if (fileInfo == null || fileInfo.getFile() == null) return compatible = false;
			// The version is taken from the first mod declared in the jar; a jar that declares no
			// mods fails the version check.
			String version = fileInfo.getMods().isEmpty() ? ""
					: fileInfo.getMods().get(0).getVersion().toString();
			if (!SUPPORTED_VERSION.equals(version)) {
				LOGGER.warn("CustomNPCs {} is not the supported Champions build {}",
						version, SUPPORTED_VERSION);
				return compatible = false;
			}
			// Only the exact CustomNPCs jar matching the known SHA-256 is treated as compatible.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Streams the jar in 8 KiB chunks instead of loading it whole. read returns -1 only at
			// end of stream, and a zero-length read is skipped.
			try (InputStream input = Files.newInputStream(fileInfo.getFile().getFilePath())) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) >= 0) {
					if (read > 0) digest.update(buffer, 0, read);
				}
			}
			// Rendered in upper-case hex so it can be compared exactly with the stored constant; a
			// lower-case rendering would never match.
			String hash = HexFormat.of().withUpperCase().formatHex(digest.digest());
			compatible = SUPPORTED_SHA256.equals(hash);
			if (!compatible) LOGGER.warn("CustomNPCs hash {} does not match the supported Champions build", hash);
			return compatible;
		} catch (Exception exception) {
			LOGGER.warn("CustomNPCs compatibility could not be verified: {}", exception.toString());
			return compatible = false;
		}
	}

	/**
	 * Does not consult compatible(): any entity whose type is registered under the customnpcs
	 * namespace counts, whatever the installed version.
	 */
	static boolean isCustomNpc(Entity entity) {
		if (entity == null) return false;
		EntityType<?> type = entity.m_6095_();
		Boolean cached = CUSTOM_NPC_TYPES.get(type);
		if (cached != null) return cached;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
		if (key == null) return false;
		boolean customNpc = CUSTOM_NPCS_MOD.equals(key.m_135827_());
		CUSTOM_NPC_TYPES.put(type, customNpc);
		return customNpc;
	}

	/**
	 * Asks the native resistance object to scale a base value of 1, so the returned number is
	 * itself the factor it applies per point of damage. Non-numeric, NaN or infinite results and
	 * any failure give 1.
	 */
	static float nativeResistanceMultiplier(LivingEntity entity, DamageSource source) {
		if (!isCustomNpc(entity) || !available() || source == null) return 1f;
		try {
			Object resistances = readField(readField(entity, "stats"), "resistances");
			Object value = invoke(resistances, "applyResistance", source, 1f);
			return value instanceof Number number && Float.isFinite(number.floatValue())
					? number.floatValue() : 1f;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			LOGGER.debug("Unable to read native CNPC resistance: {}", failure.toString());
			return 1f;
		}
	}

	/**
	 * Getters are tried before fields, and the first Boolean found decides the result even when it
	 * is false, so later candidates are skipped once any one answers.
	 */
	static boolean isKilled(Entity entity) {
		if (!isCustomNpc(entity)) return false;
		for (String method : new String[]{"isKilled", "getKilled", "isDead"}) {
			try {
				Object value = invokeNoArgs(entity, method);
				if (value instanceof Boolean result) return result;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		for (String field : new String[]{"killed", "isKilled", "dead"}) {
			try {
				Object value = readField(entity, field);
				if (value instanceof Boolean result) return result;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		return false;
	}

	/**
	 * Not limited to Custom NPC projectiles. Each candidate may yield an Entity directly, or a
	 * UUID or string that resolveEntityReference turns into an entity. A candidate that resolves
	 * back to the projectile itself is skipped, and the next one is tried.
	 */
	static Entity projectileOwner(Entity projectile) {
		if (projectile == null) return null;
		for (String name : new String[]{"getOwner", "getThrower", "getOwnerEntity",
				"getShootingEntity", "m_19749_"}) {
			try {
				Object value = invokeNoArgs(projectile, name);
				if (value instanceof Entity entity && entity != projectile) return entity;
				Entity resolved = resolveEntityReference(projectile, value);
				if (resolved != null && resolved != projectile) return resolved;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		for (String name : new String[]{"thrower", "owner", "shootingEntity", "shooter",
				"throwerName", "ownerName"}) {
			try {
				Object value = readField(projectile, name);
				if (value instanceof Entity entity && entity != projectile) return entity;
				Entity resolved = resolveEntityReference(projectile, value);
				if (resolved != null && resolved != projectile) return resolved;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		return null;
	}

	/**
	 * The first finite Number wins, from a getter first and then from a field. NaN or infinite
	 * values fall through to the next candidate and finally to fallback.
	 */
	static double projectileDamage(Entity projectile, double fallback) {
		if (projectile == null) return fallback;
		for (String name : new String[]{"getDamage", "getDamageValue", "getProjectileDamage"}) {
			try {
				Object value = invokeNoArgs(projectile, name);
				if (value instanceof Number number && Double.isFinite(number.doubleValue()))
					return number.doubleValue();
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		for (String name : new String[]{"damage", "damagev2", "damageValue"}) {
			try {
				Object value = readField(projectile, name);
				if (value instanceof Number number && Double.isFinite(number.doubleValue()))
					return number.doubleValue();
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		return fallback;
	}

	/**
	 * A UUID, or a string that parses as one after trimming, is looked up as an entity. A string
	 * that does not parse goes instead through the server lookup whose result is taken as a
	 * player. Any other type, or a lookup miss, yields null.
	 */
	private static Entity resolveEntityReference(Entity projectile, Object value) {
		if (value == null) return null;
		UUID uuid = null;
		if (value instanceof UUID id) uuid = id;
		else if (value instanceof String raw) {
			try {
				uuid = UUID.fromString(raw.trim());
			} catch (IllegalArgumentException ignored) {
				MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
				if (server != null && server.m_18695_()) {
					Entity player = server.m_6846_().m_11255_(raw.trim());
					if (player != null) return player;
				}
			}
		}
		if (uuid == null) return null;
		// The projectile's own level is searched first; only on a miss are all server levels
		// scanned, which can find an owner that is in another level.
		if (projectile.m_9236_() instanceof ServerLevel level) {
			Entity local = level.m_8791_(uuid);
			if (local != null) return local;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null && server.m_18695_()) {
			for (ServerLevel otherLevel : server.m_129785_()) {
				Entity found = otherLevel.m_8791_(uuid);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The native size is divided by 5, so a size of 5 gives factor 1 and 10 gives 2. The result is
	 * floored at 0.01, so a zero or negative size cannot produce a zero or negative scale.
	 */
	static double displaySizeFactor(Entity entity) {
		if (!isCustomNpc(entity)) return 1D;
		try {
			Object display = readField(entity, "display");
			Object value = display == null ? null : invokeNoArgs(display, "getSize");
			if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) return 1D;
			return Math.max(0.01D, number.doubleValue() / 5D);
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC display size was unavailable: {}", exception.toString());
			return 1D;
		}
	}

	/**
	 * Returns true whenever every step ran, whether or not anything changed. Returns false when
	 * the entity is not a Custom NPC, has no ais object, or any reflective step fails.
	 */
	static boolean configureFlight(
			Entity entity, boolean navigationEnabled, boolean animationActive, boolean moving) {
		if (!isCustomNpc(entity)) return false;
		try {
			Object ai = readField(entity, "ais");
			if (ai == null) return false;
			// navigationEnabled maps to navigation type 1, otherwise 0. setNavigationType is only
			// called when the stored movementType differs, so repeated calls with the same request
			// leave navigation alone.
			int navigation = navigationEnabled ? 1 : 0;
			boolean navigationChanged = numberField(ai, "movementType", -1).intValue() != navigation;
			if (navigationChanged) {
				invoke(ai, "setNavigationType", navigation);
				// updateAI is set before updateTasks runs and is cleared only if that call
				// succeeds. When updateTasks is missing, the flag is left true.
				writeField(entity, "updateAI", true);
				try {
					invokeNoArgs(entity, "updateTasks");
					writeField(entity, "updateAI", false);
				} catch (NoSuchMethodException ignored) {
				}
			}
			// The entity counts as attacking if either LivingEntity field says so, or if any of
			// the named getters returns true. Flight animation is suppressed while attacking.
			boolean attacking = entity instanceof LivingEntity living
					&& (living.f_20911_ || living.f_20913_ > 0);
			if (!attacking) attacking = optionalBoolean(entity,
					"isAttacking", "getIsAttacking", "isUsingSkill", "isCasting");
			boolean showFlight = animationActive && !attacking;
			// Example: animationActive and moving with no attack picks FLY (17 if unresolved); not
			// moving picks FLY_IDLE (18); otherwise NONE (0).
			int animation = showFlight
					? (moving ? animationValue("FLY", 17) : animationValue("FLY_IDLE", 18))
					: animationValue("NONE", 0);
			Number current = numberField(entity, "currentAnimation", -1);
			// The animation is only overwritten when flight is wanted or when the current value is
			// a flight value. An unrelated animation therefore survives while flight is off.
			boolean ownedFlight = current.intValue() == animationValue("FLY", 17)
					|| current.intValue() == animationValue("FLY_IDLE", 18);
			if ((showFlight || ownedFlight) && current.intValue() != animation) {
				invoke(entity, "setCurrentAnimation", animation);
			}
			// The animate goal's temp field follows the same rule: it is set to the flight value,
			// or cleared to 0 only if it still holds a flight value.
			Object animationGoal = readField(entity, "animateAi");
			if (animationGoal != null) {
				int previous = numberField(animationGoal, "temp", 0).intValue();
				if (showFlight
						|| previous == animationValue("FLY", 17)
						|| previous == animationValue("FLY_IDLE", 18)) {
					writeField(animationGoal, "temp", showFlight ? animation : 0);
				}
			}
			return true;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native flight state could not be applied: {}", exception.toString());
			return false;
		}
	}

	/**
	 * Reverses configureFlight. Returns true only if navigation, animation or temp actually
	 * changed. Raising updateAI and the optional setFlying and setFlight calls are not counted,
	 * and a failure part-way keeps the changes already counted.
	 */
	static boolean resetRuntimeFlight(Entity entity) {
		if (!isCustomNpc(entity)) return false;
		boolean changed = false;
		try {
			Object ai = readField(entity, "ais");
			if (ai != null) {
				if (numberField(ai, "movementType", -1).intValue() != 0) {
					invokeIfPresent(ai, "setNavigationType", 0);
					changed = true;
				}
				// Raised whenever ais exists, even if navigation was already 0.
				writeField(entity, "updateAI", true);
			}
			int flight = animationValue("FLY", 17);
			int flightIdle = animationValue("FLY_IDLE", 18);
			Number current = numberField(entity, "currentAnimation", -1);
			if (current.intValue() == flight || current.intValue() == flightIdle) {
				invoke(entity, "setCurrentAnimation", animationValue("NONE", 0));
				changed = true;
			}
			Object animationGoal = readField(entity, "animateAi");
			if (animationGoal != null) {
				int temporary = numberField(animationGoal, "temp", 0).intValue();
				if (temporary == flight || temporary == flightIdle) {
					writeField(animationGoal, "temp", 0);
					changed = true;
				}
			}
			invokeIfPresent(entity, "setFlying", false);
			invokeIfPresent(entity, "setFlight", false);
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC runtime flight reset was unavailable: {}", exception.toString());
		}
		return changed;
	}

	static boolean configureNativePursuit(Entity entity, LivingEntity target, boolean enabled) {
		// Only reports whether the entity is a Custom NPC; its native pursuit is left unchanged.
		return isCustomNpc(entity);
	}

	/**
	 * Yields the model only when it is a DBSagasEntity. Any other model, a missing modelData or a
	 * reflection failure gives null.
	 */
	static DBSagasEntity sagaModel(Entity host) {
		if (!isCustomNpc(host)) return null;
		try {
			Object modelData = readField(host, "modelData");
			Object model = modelData == null ? null : invoke(modelData, "getEntity", host);
			return model instanceof DBSagasEntity saga ? saga : null;
		} catch (ReflectiveOperationException | LinkageError unavailable) {
			return null;
		}
	}

	/**
	 * Returns false unless the host's level passes the m_5776_ check. The result is true if either
	 * optional setter existed and was called.
	 */
	static boolean configureDmzCasting(Entity host, boolean casting, int skillType) {
		if (!isCustomNpc(host) || !host.m_9236_().m_5776_()) return false;
		try {
			Object modelData = readField(host, "modelData");
			Object model = modelData == null ? null : invoke(modelData, "getEntity", host);
			if (model == null) return false;
			boolean changed = false;
			changed |= invokeIfPresent(model, "setCasting", casting);
			// setSkillType is only sent while casting, so ending a cast leaves the last skill type
			// in place.
			if (casting) changed |= invokeIfPresent(model, "setSkillType", skillType);
			return changed;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC DMZ casting animation was unavailable: {}", exception.toString());
			return false;
		}
	}

	/**
	 * Does not require a Custom NPC. As in isKilled, the first Boolean found decides, whether it
	 * is true or false.
	 */
	static boolean isCasting(LivingEntity entity) {
		if (entity == null) return false;
		for (String method : new String[]{"isCasting", "isCharging", "isUsingSkill", "isUsingKiAttack"}) {
			try {
				Object value = invokeNoArgs(entity, method);
				if (value instanceof Boolean result) return result;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		for (String field : new String[]{"casting", "isCasting", "charging", "isCharging"}) {
			try {
				Object value = readField(entity, field);
				if (value instanceof Boolean result) return result;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		return false;
	}

	/**
	 * The native range is clamped to 0.1..32, so for example 50 becomes 32 and 0 becomes 0.1.
	 * Non-finite values use fallback.
	 */
	static double nativeMeleeRange(Entity entity, double fallback) {
		if (!isCustomNpc(entity)) return fallback;
		try {
			Object stats = readField(entity, "stats");
			Object melee = stats == null ? null : readField(stats, "melee");
			Object value = melee == null ? null : invokeNoArgs(melee, "getRange");
			return value instanceof Number number && Double.isFinite(number.doubleValue())
					? Math.max(0.1, Math.min(32D, number.doubleValue())) : fallback;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC melee range was unavailable: {}", exception.toString());
			return fallback;
		}
	}

	/**
	 * intValue truncates the native value, which is then clamped to 1..72000; for example 0
	 * becomes 1 and 100000 becomes 72000.
	 */
	static int nativeMeleeDelay(Entity entity, int fallback) {
		if (!isCustomNpc(entity)) return fallback;
		try {
			Object stats = readField(entity, "stats");
			Object melee = stats == null ? null : readField(stats, "melee");
			Object value = melee == null ? null : invokeNoArgs(melee, "getDelay");
			return value instanceof Number number
					? Math.max(1, Math.min(72_000, number.intValue())) : fallback;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC melee delay was unavailable: {}", exception.toString());
			return fallback;
		}
	}

	/**
	 * getMaxHealth is tried first. The maxHealth field is read only if that call fails
	 * reflectively, which includes the getter throwing. The result is clamped to
	 * 1..Integer.MAX_VALUE.
	 */
	static double nativeMaxHealth(Entity entity, double fallback) {
		if (!isCustomNpc(entity)) return fallback;
		try {
			Object stats = readField(entity, "stats");
			if (stats == null) return fallback;
			Object value;
			try {
				value = invokeNoArgs(stats, "getMaxHealth");
			} catch (ReflectiveOperationException missingMethod) {
				value = readField(stats, "maxHealth");
			}
			if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) return fallback;
			return Math.max(1D, Math.min(Integer.MAX_VALUE, number.doubleValue()));
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native max health was unavailable: {}", exception.toString());
			return fallback;
		}
	}

	static double nativeMeleeDamage(Entity entity, double fallback) {
		return nativeCombatValue(entity, "melee", "getStrength", fallback);
	}

	static double nativeRangedDamage(Entity entity, double fallback) {
		return nativeCombatValue(entity, "ranged", "getStrength", fallback);
	}

	/**
	 * Negative native regeneration is raised to 0.
	 */
	static double nativeHealthRegeneration(Entity entity, double fallback) {
		if (!isCustomNpc(entity)) return fallback;
		try {
			Object stats = readField(entity, "stats");
			Object value = stats == null ? null : invokeNoArgs(stats, "getHealthRegen");
			return value instanceof Number number && Double.isFinite(number.doubleValue())
					? Math.max(0D, number.doubleValue()) : fallback;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native health regeneration was unavailable: {}", exception.toString());
			return fallback;
		}
	}

	/**
	 * Shared by melee and ranged damage: reads stats, then the named sub-object, then calls the
	 * named method. The result is floored at 0, and fallback is used for missing or non-finite
	 * values.
	 */
	private static double nativeCombatValue(
			Entity entity, String field, String method, double fallback) {
		if (!isCustomNpc(entity)) return fallback;
		try {
			Object stats = readField(entity, "stats");
			Object combat = stats == null ? null : readField(stats, field);
			Object value = combat == null ? null : invokeNoArgs(combat, method);
			return value instanceof Number number && Double.isFinite(number.doubleValue())
					? Math.max(0D, number.doubleValue()) : fallback;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native {} value was unavailable: {}", field, exception.toString());
			return fallback;
		}
	}

	/**
	 * Values that are non-finite or below 1 are rejected. The value is rounded and capped at
	 * Integer.MAX_VALUE, so 250.6 is written as 251.
	 */
	static boolean setNativeMaxHealth(Entity entity, double value) {
		if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 1D) return false;
		try {
			Object stats = readField(entity, "stats");
			if (stats == null) return false;
			invoke(stats, "setMaxHealth", (int) Math.min(Integer.MAX_VALUE, Math.round(value)));
			// Compared after the native write, so the m_21233_ value read here already reflects
			// the new maximum.
			if (entity instanceof LivingEntity living && living.m_21223_() > living.m_21233_()) {
				living.m_21153_(living.m_21233_());
			}
			return true;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native max health could not be changed: {}", exception.toString());
			return false;
		}
	}

	/**
	 * Rejects negative or non-finite values; rounds the value the same way as setNativeMaxHealth.
	 */
	static boolean setNativeMeleeDamage(Entity entity, double value) {
		if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 0D) return false;
		try {
			Object stats = readField(entity, "stats");
			Object melee = stats == null ? null : readField(stats, "melee");
			if (melee == null) return false;
			invoke(melee, "setStrength", (int) Math.min(Integer.MAX_VALUE, Math.round(value)));
			return true;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native melee damage could not be changed: {}", exception.toString());
			return false;
		}
	}

	/**
	 * The speed is multiplied by 20 and rounded, then clamped to 0..100. For example 0.25 becomes
	 * 5, and anything from 5.0 up becomes 100.
	 */
	static boolean setNativeMovementSpeed(Entity entity, double value) {
		if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 0D) return false;
		try {
			Object ai = readField(entity, "ais");
			if (ai == null) return false;
			int nativeValue = Math.max(0, Math.min(100, (int) Math.round(value * 20D)));
			invoke(ai, "setWalkingSpeed", nativeValue);
			return true;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.debug("CustomNPC native movement speed could not be changed: {}", exception.toString());
			return false;
		}
	}

	/**
	 * Present and empty results are both cached by name, so resolution runs once per name unless
	 * threads race. putIfAbsent keeps the first stored result.
	 */
	private static int animationValue(String name, int fallback) {
		Optional<Integer> cached = ANIMATION_VALUES.get(name);
		if (cached == null) {
			cached = resolveAnimationValue(name);
			ANIMATION_VALUES.putIfAbsent(name, cached);
		}
		return cached.isPresent() ? cached.get() : fallback;
	}

	/**
	 * Loads the class by name and calls its static one-argument valueOf. A Number result is kept
	 * as an int; anything else, or any failure, gives empty.
	 */
	private static Optional<Integer> resolveAnimationValue(String name) {
		try {
			Class<?> type = Class.forName("noppes.npcs.api.constants.AnimationType");
			Object value = invokeStatic(type, "valueOf", name);
			return value instanceof Number number ? Optional.of(number.intValue()) : Optional.empty();
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Builds the profile in layers: MutableProfile defaults, then live entity values, then display
	 * data, then legacy keys from the tag filled by m_20240_. Each later layer overrides the
	 * earlier ones. The two try blocks are independent, so a failure in one keeps the other's
	 * values.
	 */
	static ChampionsNpcProfile snapshot(Entity source) {
		if (!(source instanceof LivingEntity living) || !isCustomNpc(source)) return null;
		MutableProfile values = new MutableProfile();
		values.name = source.m_7770_() != null
				? source.m_7770_().getString() : source.m_7755_().getString();
		values.health = Math.max(1D, living.m_21233_());
		values.melee = attribute(living, Attributes.f_22281_, 15D);
		values.speed = attribute(living, Attributes.f_22279_, 0.25D);
		// Example: melee 35 gives kiDamage 35, while melee 15 gives 20.
		values.kiDamage = Math.max(20D, values.melee);
		try {
			Object display = readField(source, "display");
			if (display != null) {
				values.name = stringResult(display, "getName", values.name);
				int skinType = numberField(display, "skinType", 0).intValue();
				// Skin type 0 uses the display's own texture, falling back to the robot texture
				// when that is blank; any other skin type gets the fixed player texture.
				values.texture = switch (skinType) {
					case 0 -> stringResult(display, "getSkinTexture",
							"dragonminez:textures/entity/enemies/robotxv.png");
					default -> "minecraft:textures/entity/player/wide/steve.png";
				};
				Object model = invokeNoArgs(display, "getCustomModelData");
				if (model != null) {
					values.model = stringResult(model, "getModel",
							"dragonminez:geo/entity/enemies/robotxv.geo.json");
				}
			}
		} catch (ReflectiveOperationException exception) {
			LOGGER.debug("CustomNPC display metadata was unavailable: {}", exception.toString());
		}
		try {
			CompoundTag root = new CompoundTag();
			source.m_20240_(root);
			CompoundTag legacy = findLegacyConfig(root, 0);
			if (legacy != null) values.readLegacy(legacy);
		} catch (RuntimeException exception) {
			LOGGER.debug("CustomNPC legacy DMZ metadata could not be read: {}", exception.toString());
		}
		return values.build();
	}

	/**
	 * Requires the compatibility verdict, a tab in 0..15 and a non-blank name. hasClone is checked
	 * first, so get is only called for an existing template, and the API wrapper is then unwrapped
	 * to its entity. Failures are logged at warn, not debug.
	 */
	static Entity cloneTemplate(ServerLevel level, int tab, String name) {
		if (!available() || level == null || tab < 0 || tab > 15 || name == null || name.isBlank()) {
			return null;
		}
		try {
			Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
			Object controller = readStaticField(controllerClass, "Instance");
			if (controller == null) return null;
			Object hasClone = invoke(controller, "hasClone", tab, name);
			if (!(hasClone instanceof Boolean present) || !present) return null;
			Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
			Object api = invokeStatic(apiClass, "Instance");
			Object world = invoke(api, "getIWorld", level);
			Object wrapper = invoke(controller, "get", tab, name, world);
			Object entity = wrapper == null ? null : invoke(wrapper, "getMCEntity");
			return entity instanceof Entity mcEntity ? mcEntity : null;
		} catch (ReflectiveOperationException | LinkageError exception) {
			LOGGER.warn("CustomNPC clone '{}' (tab {}) could not be read: {}", name, tab, exception.toString());
			return null;
		}
	}

	/**
	 * When m_21051_ yields null, the fallback is returned without calling m_21133_.
	 */
	private static double attribute(LivingEntity entity, Attribute attribute, double fallback) {
		return entity.m_21051_(attribute) != null ? entity.m_21133_(attribute) : fallback;
	}

	/**
	 * Depth-first search through compounds and lists for the first compound that holds any of the
	 * three marker keys. Beyond depth 8 it stops descending, which bounds recursion on deeply
	 * nested data. Key iteration order decides the winner when several compounds match.
	 */
	private static CompoundTag findLegacyConfig(Tag tag, int depth) {
		if (depth > 8) return null;
		if (tag instanceof CompoundTag compound) {
			if (compound.m_128441_("sdu_dmz_bp")
					|| compound.m_128441_("sdu_dmz_ki_moves")
					|| compound.m_128441_("sdu_dmz_ai_tier")) {
				return compound;
			}
			for (String key : compound.m_128431_()) {
				CompoundTag found = findLegacyConfig(compound.m_128423_(key), depth + 1);
				if (found != null) return found;
			}
		} else if (tag instanceof ListTag list) {
			for (Tag child : list) {
				CompoundTag found = findLegacyConfig(child, depth + 1);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Looks the field up on the runtime class; a null owner throws NullPointerException, which is
	 * why most callers check for null first.
	 */
	private static Object readField(Object owner, String name) throws ReflectiveOperationException {
		return NativeFieldLookup.find(owner.getClass(), name).get(owner);
	}

	private static Object readStaticField(Class<?> owner, String name)
			throws ReflectiveOperationException {
		// getField finds only public fields, including inherited public ones.
		Field field = owner.getField(name);
		return field.get(null);
	}

	private static void writeField(Object owner, String name, Object value)
			throws ReflectiveOperationException {
		NativeFieldLookup.find(owner.getClass(), name).set(owner, value);
	}

	/**
	 * Only reflective failures are swallowed; a missing or non-Number value gives fallback.
	 */
	private static Number numberField(Object owner, String name, Number fallback) {
		try {
			Object value = readField(owner, name);
			return value instanceof Number number ? number : fallback;
		} catch (ReflectiveOperationException ignored) {
			return fallback;
		}
	}

	private static String stringResult(Object owner, String method, String fallback) {
		try {
			Object value = invokeNoArgs(owner, method);
			return value instanceof String text && !text.isBlank() ? text : fallback;
		} catch (ReflectiveOperationException ignored) {
			return fallback;
		}
	}

	private static Object invokeNoArgs(Object owner, String name) throws ReflectiveOperationException {
		return invoke(owner, name);
	}

	/**
	 * Returns true only on an explicit true. A false result, a missing method or a failure moves
	 * on to the next name.
	 */
	static boolean optionalBoolean(Object owner, String... names) {
		if (owner == null || names == null) return false;
		for (String name : names) {
			try {
				Method method = findOptionalMethod(owner.getClass(), name, 0);
				if (method == null) continue;
				accessible(method);
				Object value = method.invoke(owner);
				if (value instanceof Boolean result && result) return true;
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		}
		return false;
	}

	private static Object invokeStatic(Class<?> owner, String name, Object... args)
			throws ReflectiveOperationException {
		Method method = findMethod(owner, name, args.length);
		accessible(method);
		return method.invoke(null, args);
	}

	/**
	 * Arguments are matched to a method by count only; Method.invoke then unboxes them and checks
	 * their types.
	 */
	private static Object invoke(Object owner, String name, Object... args)
			throws ReflectiveOperationException {
		Method method = findMethod(owner.getClass(), name, args.length);
		accessible(method);
		return method.invoke(owner, args);
	}

	/**
	 * A missing method returns false instead of throwing, but a method that exists and throws
	 * still propagates InvocationTargetException.
	 */
	private static boolean invokeIfPresent(Object owner, String name, Object value)
			throws ReflectiveOperationException {
		Method method = findOptionalMethod(owner.getClass(), name, 1);
		if (method == null) return false;
		accessible(method);
		method.invoke(owner, value);
		return true;
	}

	/**
	 * Lets the non-public methods that resolveMethod can return be invoked.
	 */
	private static void accessible(Method method) {
		if (!method.isAccessible()) method.setAccessible(true);
	}

	private static Method findMethod(Class<?> type, String name, int arity)
			throws NoSuchMethodException {
		Method method = findOptionalMethod(type, name, arity);
		if (method != null) return method;
		throw new NoSuchMethodException(name + "/" + arity);
	}

	private static Method findOptionalMethod(Class<?> type, String name, int arity) {
		MethodKey key = new MethodKey(name, arity);
		return METHODS.get(type).computeIfAbsent(key,
				ignored -> Optional.ofNullable(resolveMethod(type, name, arity))).orElse(null);
	}

	/**
	 * Public methods, including inherited ones, are searched first. Only then are declared methods
	 * walked up the superclass chain, which also finds non-public ones. Within each pass the first
	 * name-and-arity match in reflection order wins.
	 */
	private static Method resolveMethod(Class<?> type, String name, int arity) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == arity) {
				return method;
			}
		}
		while (type != null) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
			}
			type = type.getSuperclass();
		}
		return null;
	}

	/**
	 * Starting values used when neither the entity nor legacy data supply one.
	 */
	private static final class MutableProfile {
		String name = "DMZ Fighter";
		String model = "dragonminez:geo/entity/enemies/robotxv.geo.json";
		String texture = "dragonminez:textures/entity/enemies/robotxv.png";
		int battlePower = 20;
		double health = 300;
		double kiDamage = 20;
		double speed = 0.25;
		double melee = 15;
		double defense = 0;
		int aiTier = 2;
		String kiMoves = "GENERIC_KI_WAVE:70:1.0";
		boolean noRanged;

		/**
		 * Each key overrides its field only when present, so an absent key keeps whatever earlier
		 * layers set.
		 */
		void readLegacy(CompoundTag tag) {
			if (tag.m_128441_("sdu_dmz_bp")) battlePower = tag.m_128451_("sdu_dmz_bp");
			if (tag.m_128441_("sdu_dmz_health")) health = tag.m_128459_("sdu_dmz_health");
			if (tag.m_128441_("sdu_dmz_ki_dmg")) kiDamage = tag.m_128459_("sdu_dmz_ki_dmg");
			if (tag.m_128441_("sdu_dmz_move_speed")) speed = tag.m_128459_("sdu_dmz_move_speed");
			if (tag.m_128441_("sdu_dmz_melee")) melee = tag.m_128459_("sdu_dmz_melee");
			if (tag.m_128441_("sdu_dmz_defense")) defense = tag.m_128459_("sdu_dmz_defense");
			if (tag.m_128441_("sdu_dmz_ai_tier")) aiTier = tag.m_128451_("sdu_dmz_ai_tier");
			if (tag.m_128441_("sdu_dmz_ki_moves")) kiMoves = tag.m_128461_("sdu_dmz_ki_moves");
			if (tag.m_128441_("sdu_dmz_no_ranged")) noRanged = tag.m_128471_("sdu_dmz_no_ranged");
		}

		/**
		 * Arguments must stay in the order of the ChampionsNpcProfile constructor.
		 */
		ChampionsNpcProfile build() {
			return new ChampionsNpcProfile(
					name, model, texture, battlePower, health, kiDamage,
					speed, melee, defense, aiTier, kiMoves, noRanged);
		}
	}
}
