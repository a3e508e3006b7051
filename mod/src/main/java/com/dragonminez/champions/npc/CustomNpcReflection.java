/*
 * Connects this game code to the CustomNPCs mod entirely through reflection, naming its members
 * only by strings. A one-time synchronized gate, compatible(), accepts the mod only when its
 * reported version and the SHA-256 of its jar equal the pinned constants. isCustomNpc separately
 * decides, per entity type, by registry namespace. The helpers then read or write CNPC objects by
 * walking named members such as stats, ais, display, modelData and animateAi, and fall back to a
 * neutral or caller-supplied value whenever a link is missing or has the wrong type. Member access
 * goes through readField and invoke, which cache lookups per class and retry by runtime argument
 * types. snapshot and profileFromKeys layer attributes, display data and stored NBT keys into a
 * ChampionsNpcProfile through MutableProfile.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.util.PerfR2;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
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
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Holds only static state shared by all callers. The caches use ConcurrentHashMap or ClassValue,
 * and the compatibility flag is read and written only inside a synchronized method.
 */
final class CustomNpcReflection {
    /**
     * Mod id used for the ModList lookups and also as the registry namespace that marks an entity
     * type as a CNPC in isCustomNpc.
     */
    private static final String CUSTOM_NPCS_MOD = "customnpcs";
    /**
     * Compared with equals against the version string of the file's first mod entry, so any other
     * build fails the gate.
     */
    private static final String SUPPORTED_VERSION = "1.20.1.20260711";
    /**
     * Uppercase hex digest of the whole mod jar. compatible() formats its own digest with
     * HexFormat in uppercase, so the two strings compare directly.
     */
    private static final String SUPPORTED_SHA256 =
            "604916A1CD0949FD426CAB5FAD8F839037D7E6F74D9F18A9AFBEAA7731EDFC38";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Tri-state cache for compatible(). It is null until the first check, then holds the final
     * answer for the rest of the process, including false results caused by errors or a missing
     * mod.
     */
    private static Boolean compatible;
    /**
     * Cache key for method lookups by name and parameter count. Record equality lets two keys with
     * the same pair share one cache slot.
     */
    private record MethodKey(String name, int arity) {}
    /**
     * Per-class lookup cache: ClassValue lazily creates one map for each class it is asked about.
     * findOptionalMethod stores Optional.empty() for misses, so a failed search is not repeated.
     */
    private static final ClassValue<ConcurrentHashMap<MethodKey, Optional<Method>>> METHODS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<MethodKey, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    /**
     * Remembers, per entity type, whether its registry namespace is the CNPC mod id. Types with no
     * registry key are never stored here.
     */
    private static final ConcurrentHashMap<EntityType<?>, Boolean> CUSTOM_NPC_TYPES =
            new ConcurrentHashMap<>();
    /**
     * Maps an animation name to its resolved numeric id. Optional.empty() is recorded when the
     * lookup failed, so animationValue returns its fallback without retrying reflection.
     */
    private static final ConcurrentHashMap<String, Optional<Integer>> ANIMATION_VALUES =
            new ConcurrentHashMap<>();
    /**
     * Read once when the class initialises. When on, configureFlight skips all attack probing
     * whenever the animation is inactive.
     */
    private static final boolean FLIGHT_FAST = PerfR2.on("cnpcFlightFast");

    private CustomNpcReflection() {}

    /**
     * Currently identical to compatible(), so it carries the same one-time version and hash gate.
     */
    static boolean available() {
        return compatible();
    }

    /**
     * Only reports presence in the mod list. Unlike compatible(), it performs no version or hash
     * check.
     */
    static boolean loaded() {
        return ModList.get().isLoaded(CUSTOM_NPCS_MOD);
    }

    /**
     * Synchronized so the jar is read and hashed at most once, even when the first calls arrive
     * concurrently. Every exit path assigns the field before returning, so each later call returns
     * at the first check.
     */
    static synchronized boolean compatible() {
        if (compatible != null) {
            return compatible;
        }
        if (!loaded()) {
            return compatible = false;
        }
        try {
            IModFileInfo fileInfo = ModList.get().getModFileById(CUSTOM_NPCS_MOD);
            // A mod without a file on disk cannot be hashed, so it is treated as incompatible.
            if (fileInfo == null || fileInfo.getFile() == null) {
                return compatible = false;
            }
            // Only the first mod entry of the file is consulted. An empty list gives an empty
            // string, which fails the equality check below.
            String version = fileInfo.getMods().isEmpty()
                    ? ""
                    : fileInfo.getMods().get(0).getVersion().toString();
            // The version is checked before hashing, so a mismatched build is rejected without
            // reading the jar.
            if (!SUPPORTED_VERSION.equals(version)) {
                LOGGER.warn("CustomNPCs {} is not the supported Champions build {}",
                        version, SUPPORTED_VERSION);
                return compatible = false;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Streams the jar in 8192-byte chunks rather than loading it whole. Zero-length reads
            // are skipped, and the loop ends only when read returns -1.
            try (InputStream input = Files.newInputStream(fileInfo.getFile().getFilePath())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) digest.update(buffer, 0, read);
                }
            }
            String hash = HexFormat.of().withUpperCase().formatHex(digest.digest());
            compatible = SUPPORTED_SHA256.equals(hash);
            if (!compatible) {
                LOGGER.warn("CustomNPCs hash {} does not match the supported Champions build", hash);
            }
            return compatible;
        } catch (Exception exception) {
            // Any failure, such as an unreadable file or an unavailable digest algorithm, is
            // logged and cached as incompatible like a mismatch.
            LOGGER.warn("CustomNPCs compatibility could not be verified: {}", exception.toString());
            return compatible = false;
        }
    }

    /**
     * Decides by the entity type's registry namespace rather than by class, so it needs no
     * reflection and does not consult compatible(). A null entity is simply false.
     */
    static boolean isCustomNpc(Entity entity) {
        if (entity == null) return false;
        EntityType<?> type = entity.m_6095_();
        Boolean cached = CUSTOM_NPC_TYPES.get(type);
        if (cached != null) return cached;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // An unregistered type returns false without caching, so it is looked up again on the next
        // call.
        if (key == null) return false;
        boolean customNpc = CUSTOM_NPCS_MOD.equals(key.m_135827_());
        CUSTOM_NPC_TYPES.put(type, customNpc);
        return customNpc;
    }

    /**
     * Passes 1.0f as the amount, so whatever applyResistance returns is read as a multiplier for
     * this source. A null stats or resistances object makes readField throw NullPointerException,
     * which the RuntimeException clause catches. That case, a non-number result and a NaN or
     * infinite result all yield 1.0f.
     */
    static float nativeResistanceMultiplier(LivingEntity entity, DamageSource source) {
        if (!isCustomNpc(entity) || !available() || source == null) return 1.0f;
        try {
            Object stats = readField(entity, "stats");
            Object resistances = readField(stats, "resistances");
            Object value = invoke(resistances, "applyResistance", source, 1.0f);
            if (!(value instanceof Number number) || !Float.isFinite(number.floatValue())) {
                return 1.0f;
            }
            return number.floatValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.debug("Unable to read native CNPC resistance: {}", failure.toString());
            return 1.0f;
        }
    }

    /**
     * Tries accessor methods first, then fields, and returns the first Boolean found even when it
     * is false. A non-Boolean result or a missing member moves on to the next name. Non-CNPC
     * entities return false without any probing.
     */
    static boolean isKilled(Entity entity) {
        if (!isCustomNpc(entity)) return false;
        for (String method : new String[] { "isKilled", "getKilled", "isDead" }) {
            try {
                Object value = invokeNoArgs(entity, method);
                if (value instanceof Boolean bool) return bool;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        for (String field : new String[] { "killed", "isKilled", "dead" }) {
            try {
                Object value = readField(entity, field);
                if (value instanceof Boolean bool) return bool;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return false;
    }

    /** Best-effort owner lookup for projectiles. */
    static Entity projectileOwner(Entity projectile) {
        // Works on any entity, not only CNPCs. Each accessor name and then each field name is
        // tried in order. The first result that is another entity, or that resolveEntityReference
        // turns into one, wins. A result equal to the projectile itself is skipped, so a
        // self-reference never counts as the owner; null means nothing matched.
        if (projectile == null) return null;

        // Owner methods are tried before fields.
        for (String method : new String[] {
                "getOwner", "getThrower", "getOwnerEntity", "getShootingEntity", "m_19749_"
        }) {
            try {
                Object value = invokeNoArgs(projectile, method);
                if (value instanceof Entity owner && owner != projectile) return owner;
                // Values that are neither entities nor resolvable UUIDs or names come back null
                // here, and the loop tries the next name.
                Entity resolved = resolveEntityReference(projectile, value);
                if (resolved != null && resolved != projectile) return resolved;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }

        // Field values may be live entities, UUIDs, or player-name strings.
        for (String field : new String[] {
                "thrower", "owner", "shootingEntity", "shooter", "throwerName", "ownerName"
        }) {
            try {
                Object value = readField(projectile, field);
                if (value instanceof Entity owner && owner != projectile) return owner;
                Entity resolved = resolveEntityReference(projectile, value);
                if (resolved != null && resolved != projectile) return resolved;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** Reads the projectile's own damage value, or returns the fallback. */
    static double projectileDamage(Entity projectile, double fallback) {
        // Accessor methods are tried before fields, and the first finite Number wins. A NaN or
        // infinite value moves on to the next name instead of being returned. For example, a
        // damage field holding 7 with no matching methods returns 7.0, while no match at all
        // returns fallback.
        if (projectile == null) return fallback;
        for (String method : new String[] { "getDamage", "getDamageValue", "getProjectileDamage" }) {
            try {
                Object value = invokeNoArgs(projectile, method);
                if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
                    return number.doubleValue();
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        for (String field : new String[] { "damage", "damagev2", "damageValue" }) {
            try {
                Object value = readField(projectile, field);
                if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
                    return number.doubleValue();
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return fallback;
    }

    /**
     * Turns an owner value into an entity. A UUID is used directly, a String is first parsed as a
     * UUID, and any other type yields null. A String that does not parse is looked up as a player
     * name. If that finds no one, the method returns null, because no UUID was set.
     */
    private static Entity resolveEntityReference(Entity projectile, Object value) {
        if (value == null) return null;
        UUID uuid = null;
        if (value instanceof UUID id) {
            uuid = id;
        } else if (value instanceof String raw) {
            try {
                uuid = UUID.fromString(raw.trim());
            } catch (IllegalArgumentException notUuid) {
                // A non-UUID string is treated as a player name, looked up on the server thread only.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null && server.m_18695_()) {
                    Entity player = server.m_6846_().m_11255_(raw.trim());
                    if (player != null) return player;
                }
            }
        }
        if (uuid == null) return null;
        // The projectile's own level is searched first. Only on a miss, or when that level is not
        // a ServerLevel, are all server levels scanned.
        if (projectile.m_9236_() instanceof ServerLevel level) {
            Entity local = level.m_8791_(uuid);
            if (local != null) return local;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The cross-level scan needs the same server check as the name lookup. Without it, an
        // unresolved UUID returns null.
        if (server == null || !server.m_18695_()) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity found = level.m_8791_(uuid);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * CustomNPCs stores a display scale where 5.0 is the vanilla 1.0x size;
     * the returned factor uses 1.0 for vanilla size.
     */
    static double displaySizeFactor(Entity entity) {
        // Divides by 5.0 and floors at 0.01, so a zero or negative stored size never yields a zero
        // or negative factor. A stored 10 gives 2.0, 2.5 gives 0.5, and 0 gives 0.01. A null
        // display, a non-number or a non-finite value gives 1.0.
        if (!isCustomNpc(entity)) return 1.0d;
        try {
            Object display = readField(entity, "display");
            Object value = display == null ? null : invokeNoArgs(display, "getSize");
            if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                return 1.0d;
            }
            return Math.max(0.01d, number.doubleValue() / 5.0d);
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC display size was unavailable: {}", exception.toString());
            return 1.0d;
        }
    }

    /**
     * @param navigationEnabled selects CNPC flying navigation; false selects ground navigation.
     * @param animationActive whether the flight animation should be shown.
     * @param moving Live movement, which drives the native FLY/FLY_IDLE choice.
     */
    static boolean configureFlight(Entity entity, boolean navigationEnabled, boolean animationActive, boolean moving) {
        // Runs three steps against the CNPC. It switches navigation when movementType differs from
        // the wanted value (1 flying, 0 ground), picks the animation to show, and mirrors it into
        // the animation goal's temp field. Returns true only when every reflective step completed;
        // a missing ais object or any reflective failure returns false.
        if (!isCustomNpc(entity)) return false;
        try {
            Object ai = readField(entity, "ais");
            if (ai == null) return false;
            int desired = navigationEnabled ? 1 : 0;
            boolean navigationChanged =
                    numberField(ai, "movementType", -1).intValue() != desired;
            if (navigationChanged) {
                invoke(ai, "setNavigationType", desired);
                // updateAI is raised before updateTasks and lowered after it. When updateTasks
                // does not exist, the flag is left true.
                writeField(entity, "updateAI", true);
                try {
                    invokeNoArgs(entity, "updateTasks");
                    writeField(entity, "updateAI", false);
                } catch (NoSuchMethodException ignored) {
                }
            }
            boolean showFlight;
            // With the fast flag on and no active animation, the attack probes are skipped, since
            // showFlight would be false either way.
            if (FLIGHT_FAST && !animationActive) {
                showFlight = false;
            } else {
                // Attack state comes first from the LivingEntity fields f_20911_ and f_20913_.
                // Only when neither indicates it are the optional controller methods probed, and
                // optionalBoolean treats missing methods as false.
                boolean attacking = entity instanceof LivingEntity living
                        && (living.f_20911_ || living.f_20913_ > 0);
                if (!attacking) {
                    attacking = optionalBoolean(
                            entity, "isAttacking", "getIsAttacking", "isUsingSkill", "isCasting");
                }
                showFlight = animationActive && !attacking;
            }
            // Worked case: showFlight true and moving false selects FLY_IDLE, which is 18 if the
            // enum lookup fails. showFlight false selects NONE, with fallback 0.
            int animation = showFlight
                    ? (moving
                    ? animationValue("FLY", 17)
                    : animationValue("FLY_IDLE", 18))
                    : animationValue("NONE", 0);
            Number current = numberField(entity, "currentAnimation", -1);
            // ownedFlight marks a current animation this method could have set. When flight is
            // hidden, only such an animation is reset to NONE, so an unrelated animation set
            // elsewhere is left alone. The write is also skipped when the value already matches.
            boolean ownedFlight = current.intValue() == animationValue("FLY", 17)
                    || current.intValue() == animationValue("FLY_IDLE", 18);
            if ((showFlight || ownedFlight) && current.intValue() != animation) {
                invoke(entity, "setCurrentAnimation", animation);
            }
            Object animationGoal = readField(entity, "animateAi");
            if (animationGoal != null) {
                // The goal's temp value follows the same ownership rule. It is overwritten while
                // flight is shown, and otherwise cleared to 0 only if it currently holds a flight
                // id.
                int previous = numberField(animationGoal, "temp", 0).intValue();
                if (showFlight
                        || previous == animationValue("FLY", 17)
                        || previous == animationValue("FLY_IDLE", 18)) {
                    writeField(animationGoal, "temp",
                            showFlight ? animation : 0);
                }
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native flight state could not be applied: {}",
                    exception.toString());
            return false;
        }
    }

    /** True when Champions' CNPC flight writes have no synchronization work left. */
    static boolean flightSettled(Entity entity) {
        // Non-CNPC entities have nothing to synchronise, so they count as settled.
        if (!isCustomNpc(entity)) return true;
        return flightFieldsSettled(entity);
    }

    /** Reads only the live fields. */
    static boolean flightFieldsSettled(Object entity) {
        // Accepts any object, with no CNPC check. Settled means ground navigation (movementType
        // 0), no flight animation as the current animation, and no flight id left in the goal's
        // temp. A missing ais or animateAi object counts as settled. An unreadable movementType
        // reads -1 and, like any reflective failure, reports false.
        try {
            Object ai = readField(entity, "ais");
            if (ai == null) return true;
            if (numberField(ai, "movementType", -1).intValue() != 0) return false;
            int fly = animationValue("FLY", 17);
            int flyIdle = animationValue("FLY_IDLE", 18);
            int current = numberField(entity, "currentAnimation", -1).intValue();
            if ((current == fly || current == flyIdle)
                    && current != animationValue("NONE", 0)) {
                return false;
            }
            Object animationGoal = readField(entity, "animateAi");
            if (animationGoal == null) return true;
            int previous = numberField(animationGoal, "temp", 0).intValue();
            return previous != fly && previous != flyIdle;
        } catch (ReflectiveOperationException | LinkageError unreadable) {
            return false;
        }
    }

    /**
     * Resets CNPC ground navigation and clears flight animations.
     * Returns whether navigation or animation state was changed.
     */
    static boolean resetRuntimeFlight(Entity entity) {
        // Navigation and the setFlying/setFlight flags go through invokeIfPresent, so a missing
        // setter is skipped; setCurrentAnimation is called through invoke and must exist. updateAI
        // is raised whenever ais exists, even if navigation was already ground. On a reflective
        // failure, it still returns whatever changes were recorded before the failure.
        if (!isCustomNpc(entity)) return false;
        boolean changed = false;
        try {
            Object ai = readField(entity, "ais");
            if (ai != null) {
                if (numberField(ai, "movementType", -1).intValue() != 0) {
                    invokeIfPresent(ai, "setNavigationType", 0);
                    changed = true;
                }
                writeField(entity, "updateAI", true);
            }

            int flight = animationValue("FLY", 17);
            int flightIdle = animationValue("FLY_IDLE", 18);
            Number current = numberField(entity, "currentAnimation", -1);
            // Only FLY or FLY_IDLE is cleared; any other current animation stays.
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
            return changed;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC runtime flight reset was unavailable: {}",
                    exception.toString());
            return changed;
        }
    }

    /** Leaves native pursuit untouched and only reports whether the entity is a CustomNPC. */
    static boolean configureNativePursuit(Entity entity, LivingEntity target, boolean enabled) {
        return isCustomNpc(entity);
    }

    /**
     * Returns what modelData's getEntity(host) yields, but only when it is a DBSagasEntity. Any
     * other model type, a missing modelData or a reflective failure gives null.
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

    /** Applies the casting state to the model stored in ModelData, on the client side only. */
    static boolean configureDmzCasting(Entity host, boolean casting, int skillType) {
        // Proceeds only when the host level's m_5776_() check is true. The skill type is written
        // only while casting, so stopping leaves the last skill type in place.
        if (!isCustomNpc(host) || !host.m_9236_().m_5776_()) return false;
        try {
            Object modelData = readField(host, "modelData");
            Object model = modelData == null ? null : invoke(modelData, "getEntity", host);
            if (model == null) return false;
            boolean changed = false;
            // Combined with |=, so the result is true when at least one setter existed and was
            // called, and false when the model has neither.
            changed |= invokeIfPresent(model, "setCasting", casting);
            if (casting) changed |= invokeIfPresent(model, "setSkillType", skillType);
            return changed;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC DMZ casting animation was unavailable: {}",
                    exception.toString());
            return false;
        }
    }

    /** Best-effort compatibility query for CNPC/DMZ character animation state. */
    static boolean isCasting(LivingEntity entity) {
        // Not limited to CNPCs. Methods are probed before fields, and the first Boolean found is
        // returned even when false. So a present isCasting() returning false stops the search
        // before isCharging is tried.
        if (entity == null) return false;
        for (String method : new String[] {
                "isCasting", "isCharging", "isUsingSkill", "isUsingKiAttack"
        }) {
            try {
                Object value = invokeNoArgs(entity, method);
                if (value instanceof Boolean bool) return bool;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        for (String field : new String[] {
                "casting", "isCasting", "charging", "isCharging"
        }) {
            try {
                Object value = readField(entity, field);
                if (value instanceof Boolean bool) return bool;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return false;
    }

    /**
     * Reads the creature's native CustomNPCs melee range. Duck typing keeps the
     * call independent from CustomNPCs' internal class names.
     */
    static double nativeMeleeRange(Entity entity, double fallback) {
        // Clamps a finite range into 0.1 to 32.0, so a stored 50 becomes 32.0 and 0 becomes 0.1. A
        // missing stats or melee object, a non-number or a non-finite value returns fallback.
        if (!isCustomNpc(entity)) return fallback;
        try {
            Object stats = readField(entity, "stats");
            Object melee = stats == null ? null : readField(stats, "melee");
            Object value = melee == null ? null : invokeNoArgs(melee, "getRange");
            return value instanceof Number number && Double.isFinite(number.doubleValue())
                    ? Math.max(0.1, Math.min(32.0, number.doubleValue()))
                    : fallback;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC melee range was unavailable: {}", exception.toString());
            return fallback;
        }
    }

    /** Reads the creature's native CustomNPCs melee cadence in ticks. */
    static int nativeMeleeDelay(Entity entity, int fallback) {
        // intValue truncates any fraction before the value is clamped into 1 to 72000 ticks. So 0
        // or a negative delay becomes 1, and 100000 becomes 72000.
        if (!isCustomNpc(entity)) return fallback;
        try {
            Object stats = readField(entity, "stats");
            Object melee = stats == null ? null : readField(stats, "melee");
            Object value = melee == null ? null : invokeNoArgs(melee, "getDelay");
            return value instanceof Number number
                    ? Math.max(1, Math.min(72_000, number.intValue()))
                    : fallback;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC melee delay was unavailable: {}", exception.toString());
            return fallback;
        }
    }

    /** Reads CNPC's native max HP. */
    static double nativeMaxHealth(Entity entity, double fallback) {
        // Prefers getMaxHealth() and reads the maxHealth field only when that method cannot be
        // found or called. The result is clamped to at least 1 and at most Integer.MAX_VALUE, so a
        // stored 0 reads as 1.0.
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
            if (!(value instanceof Number number)
                    || !Double.isFinite(number.doubleValue())) return fallback;
            return Math.max(1.0d, Math.min(Integer.MAX_VALUE, number.doubleValue()));
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native max health was unavailable: {}",
                    exception.toString());
            return fallback;
        }
    }

    /**
     * Reads stats.melee.getStrength() through nativeCombatValue, floored at 0.
     */
    static double nativeMeleeDamage(Entity entity, double fallback) {
        return nativeCombatValue(entity, "melee", "getStrength", fallback);
    }

    static double nativeRangedDamage(Entity entity, double fallback) {
        return nativeCombatValue(entity, "ranged", "getStrength", fallback);
    }

    /**
     * Negative regeneration is floored to 0. Missing stats, a non-number or a non-finite value
     * returns fallback.
     */
    static double nativeHealthRegeneration(Entity entity, double fallback) {
        if (!isCustomNpc(entity)) return fallback;
        try {
            Object stats = readField(entity, "stats");
            Object value = stats == null ? null : invokeNoArgs(stats, "getHealthRegen");
            return value instanceof Number number
                    && Double.isFinite(number.doubleValue())
                    ? Math.max(0.0d, number.doubleValue()) : fallback;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native health regeneration was unavailable: {}",
                    exception.toString());
            return fallback;
        }
    }

    /**
     * Shared path for stats.<field>.<method>(). A null at any link short-circuits to fallback, and
     * a finite number is floored at 0, so a strength of -3 reads as 0.0.
     */
    private static double nativeCombatValue(Entity entity, String field,
                                            String method, double fallback) {
        if (!isCustomNpc(entity)) return fallback;
        try {
            Object stats = readField(entity, "stats");
            Object combat = stats == null ? null : readField(stats, field);
            Object value = combat == null ? null : invokeNoArgs(combat, method);
            return value instanceof Number number && Double.isFinite(number.doubleValue())
                    ? Math.max(0.0d, number.doubleValue()) : fallback;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native {} value was unavailable: {}",
                    field, exception.toString());
            return fallback;
        }
    }

    /** Applies a Champions max HP to CNPC's native stats and clamps current health to it. */
    static boolean setNativeMaxHealth(Entity entity, double value) {
        // Rejects non-finite or sub-1 values up front. It then rounds to an int capped at
        // Integer.MAX_VALUE, so 250.6 is stored as 251. The current-health clamp runs only after
        // setMaxHealth succeeded.
        if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 1.0d) return false;
        try {
            Object stats = readField(entity, "stats");
            if (stats == null) return false;
            invoke(stats, "setMaxHealth", (int) Math.min(Integer.MAX_VALUE, Math.round(value)));
            if (entity instanceof LivingEntity living && living.m_21223_() > living.m_21233_()) {
                living.m_21153_(living.m_21233_());
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native max health could not be changed: {}",
                    exception.toString());
            return false;
        }
    }

    static boolean setNativeMeleeDamage(Entity entity, double value) {
        // Same rounding as setNativeMaxHealth but allows 0. A missing stats or melee object
        // returns false without writing.
        if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 0.0d) return false;
        try {
            Object stats = readField(entity, "stats");
            Object melee = stats == null ? null : readField(stats, "melee");
            if (melee == null) return false;
            invoke(melee, "setStrength", (int) Math.min(Integer.MAX_VALUE, Math.round(value)));
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native melee damage could not be changed: {}",
                    exception.toString());
            return false;
        }
    }

    /**
     * Multiplies by 20, rounds and clamps to 0..100 to get the integer walking speed. So 0.25
     * becomes 5, 0.33 becomes 7, and anything from 5.0 up becomes 100.
     */
    static boolean setNativeMovementSpeed(Entity entity, double value) {
        if (!isCustomNpc(entity) || !Double.isFinite(value) || value < 0.0d) return false;
        try {
            Object ai = readField(entity, "ais");
            if (ai == null) return false;
            int nativeValue = Math.max(0, Math.min(100, (int) Math.round(value * 20.0d)));
            invoke(ai, "setWalkingSpeed", nativeValue);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.debug("CustomNPC native movement speed could not be changed: {}",
                    exception.toString());
            return false;
        }
    }

    /**
     * Resolution runs outside any lock, so two threads may both resolve the same name. putIfAbsent
     * keeps the first stored result, though each call returns its own. A cached empty Optional
     * makes every later call return fallback.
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
     * Calls the static valueOf on the named AnimationType class and accepts only a Number result.
     * A missing class, an unknown name, which surfaces as a reflective exception, or any other
     * result type gives an empty Optional.
     */
    private static Optional<Integer> resolveAnimationValue(String name) {
        try {
            Class<?> type = Class.forName("noppes.npcs.api.constants.AnimationType");
            Object value = invokeStatic(type, "valueOf", name);
            return value instanceof Number number
                    ? Optional.of(number.intValue()) : Optional.empty();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    static ChampionsNpcProfile snapshot(Entity source) {
        // Returns null for non-living or non-CNPC sources. Values are layered in order: defaults;
        // then name, max health and attributes from the entity; then display data; then the stored
        // current keys; and last any legacy keys. A later source therefore overrides an earlier
        // one for the same property.
        if (!(source instanceof LivingEntity living) || !isCustomNpc(source)) return null;

        MutableProfile values = new MutableProfile();
        values.name = source.m_7770_() != null
                ? source.m_7770_().getString()
                : source.m_7755_().getString();
        values.health = Math.max(1.0, living.m_21233_());
        values.melee = attribute(living, Attributes.f_22281_, 15.0);
        values.speed = attribute(living, Attributes.f_22279_, 0.25);
        // Ki damage starts at the melee value but never below 20, so melee 15 gives 20 and melee
        // 35 gives 35.
        values.kiDamage = Math.max(20.0, values.melee);

        try {
            Object display = readField(source, "display");
            if (display != null) {
                values.name = stringResult(display, "getName", values.name);
                int skinType = numberField(display, "skinType", 0).intValue();
                // A skinType of 0 uses the display's own texture when getSkinTexture returns a
                // non-blank string. Every other skin type gets the fixed player texture path.
                values.texture = skinType == 0 ? stringResult(display, "getSkinTexture",
                        "dragonminez:textures/entity/enemies/robotxv.png") : "minecraft:textures/entity/player/wide/steve.png";
                // The model path changes only when getCustomModelData returns an object, and
                // stringResult keeps the default geo path for a blank or missing name.
                Object model = invokeNoArgs(display, "getCustomModelData");
                if (model != null) values.model = stringResult(model, "getModel",
                        "dragonminez:geo/entity/enemies/robotxv.geo.json");
            }
        } catch (ReflectiveOperationException exception) {
            LOGGER.debug("CustomNPC display metadata was unavailable: {}", exception.toString());
        }

        try {
            // Keys saved under this persistent-data compound are read first, and legacy keys found
            // below may then overwrite them.
            if (source.getPersistentData().m_128423_("DragonMineZChampionsNpc") instanceof CompoundTag atual) {
                values.readCurrent(atual);
            }
            CompoundTag root = new CompoundTag();
            // m_20240_ fills a fresh tag, which findLegacyConfig then searches from the root.
            source.m_20240_(root);
            CompoundTag legacy = findLegacyConfig(root, 0);
            if (legacy != null) values.readLegacy(legacy);
        } catch (RuntimeException exception) {
            LOGGER.debug("CustomNPC legacy DMZ metadata could not be read: {}", exception.toString());
        }

        return values.build();
    }

    /** Reads a CNPC clone template from the server clone controller; null when it is absent. */
    static Entity cloneTemplate(ServerLevel level, int tab, String name) {
        // Returns null without reflection when the CNPC gate fails, the level is null, the tab is
        // outside 0..15 or the name is blank. The controller comes from its public static Instance
        // field. It must confirm hasClone(tab, name) with Boolean true before the clone is fetched
        // for this level's API world and unwrapped through getMCEntity.
        if (!available() || level == null || tab < 0 || tab > 15
                || name == null || name.isBlank()) return null;
        try {
            Class<?> controllerClass = Class.forName(
                    "noppes.npcs.controllers.ServerCloneController");
            Object controller = readStaticField(controllerClass, "Instance");
            if (controller == null) return null;
            Object hasClone = invoke(controller, "hasClone", tab, name);
            if (!(hasClone instanceof Boolean present) || !present) return null;

            Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
            // Unlike the controller's Instance field, the API's Instance is reached as a static
            // method.
            Object api = invokeStatic(apiClass, "Instance");
            Object world = invoke(api, "getIWorld", level);
            Object wrapper = invoke(controller, "get", tab, name, world);
            Object entity = wrapper == null ? null : invoke(wrapper, "getMCEntity");
            return entity instanceof Entity mcEntity ? mcEntity : null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.warn("CustomNPC clone '{}' (tab {}) could not be read: {}",
                    name, tab, exception.toString());
            return null;
        }
    }

    /**
     * Uses m_21133_ only when m_21051_ returns an instance for the attribute. An entity lacking
     * the attribute reads the fallback instead of failing.
     */
    private static double attribute(LivingEntity entity, Attribute attribute, double fallback) {
        return entity.m_21051_(attribute) != null
                ? entity.m_21133_(attribute)
                : fallback;
    }

    /**
     * Depth-first search for the first compound carrying any of the three legacy marker keys. A
     * compound is checked before its children, lists are walked element by element, and recursion
     * stops past depth 8. Markers nested more than eight levels below the root are therefore not
     * found.
     */
    private static CompoundTag findLegacyConfig(Tag tag, int depth) {
        if (depth > 8) return null;
        if (tag instanceof CompoundTag compound) {
            if (compound.m_128441_("sdu_dmz_bp")
                    || compound.m_128441_("sdu_dmz_ki_moves")
                    || compound.m_128441_("sdu_dmz_ai_tier")) return compound;
            for (String key : compound.m_128431_()) {
                Tag child = compound.m_128423_(key);
                CompoundTag found = child == null ? null : findLegacyConfig(child, depth + 1);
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
     * A null owner throws NullPointerException, not a ReflectiveOperationException, so callers
     * guard nulls first. Field resolution for the runtime class is delegated to NativeFieldLookup.
     */
    private static Object readField(Object owner, String name) throws ReflectiveOperationException {
        return com.dragonminez.champions.npc.NativeFieldLookup
                .find(owner.getClass(), name).get(owner);
    }

    private static Object readStaticField(Class<?> owner, String name)
            throws ReflectiveOperationException {
        // getField finds only public fields, including inherited public ones. The static value is
        // read with a null receiver.
        Field field = owner.getField(name);
        return field.get(null);
    }

    private static void writeField(Object owner, String name, Object value)
            throws ReflectiveOperationException {
        com.dragonminez.champions.npc.NativeFieldLookup
                .find(owner.getClass(), name).set(owner, value);
    }

    /**
     * Returns fallback both when the field is missing and when it holds a non-Number. Callers pass
     * -1 where a missing field must never match 0 or 1.
     */
    private static Number numberField(Object owner, String name, Number fallback) {
        try {
            Object value = readField(owner, name);
            return value instanceof Number number ? number : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Returns fallback for a missing method, a non-String result or a blank string.
     */
    private static String stringResult(Object owner, String method, String fallback) {
        try {
            Object value = invokeNoArgs(owner, method);
            return value instanceof String text && !text.isBlank() ? text : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static Object invokeNoArgs(Object owner, String name)
            throws ReflectiveOperationException {
        return invoke(owner, name);
    }

    /** Probes optional CNPC controller hints without hard coupling. */
    static boolean optionalBoolean(Object owner, String... names) {
        // Returns true as soon as any named zero-argument method returns Boolean true. Missing
        // methods, false or non-Boolean results and invocation failures all move on to the next
        // name, and false is returned if none says true.
        if (owner == null || names == null) return false;
        for (String name : names) {
            try {
                Method method = findOptionalMethod(owner.getClass(), name, 0);
                if (method == null) continue;
                accessible(method);
                Object value = method.invoke(owner);
                if (value instanceof Boolean bool && bool) return true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return false;
    }

    private static Object invokeStatic(Class<?> owner, String name, Object... args)
            throws ReflectiveOperationException {
        // Static lookup by arity alone; unlike invoke, argument types are not checked.
        Method method = findMethod(owner, name, args.length);
        accessible(method);
        return method.invoke(null, args);
    }

    private static Object invoke(Object owner, String name, Object... args)
            throws ReflectiveOperationException {
        // First takes the cached arity match; if its parameter types cannot accept the runtime
        // arguments, a type-aware search follows. For example, a boxed Integer passes for an int
        // parameter, because accepts boxes primitive parameters. findMethod throws
        // NoSuchMethodException when no method has that arity, so the typed search is never
        // reached in that case.
        Method method = findMethod(owner.getClass(), name, args.length);
        if (!accepts(method, args)) {
            method = findMatchingMethod(owner.getClass(), name, args);
        }
        accessible(method);
        return method.invoke(owner, args);
    }

    /**
     * Exact-arity reflection can select an incompatible overload of the
     * same name, so methods are also resolved by their runtime argument types.
     */
    private static final Map<Class<?>, Map<String, Method>> TYPED_METHODS =
            new ConcurrentHashMap<>();

    /**
     * Builds the cache key from the name and each argument's runtime class, for example
     * setMaxHealth|java.lang.Integer, with null arguments spelled null. It searches the public
     * methods of the type, inherited ones included, then the declared methods of each superclass.
     * Non-public methods declared on the type itself are not examined. The first name, arity and
     * type match is cached. A failed search is not cached and throws each time.
     */
    private static Method findMatchingMethod(Class<?> type, String name, Object[] args)
            throws NoSuchMethodException {
        StringBuilder key = new StringBuilder(name);
        for (Object arg : args) {
            key.append('|').append(arg == null ? "null" : arg.getClass().getName());
        }
        Map<String, Method> cache =
                TYPED_METHODS.computeIfAbsent(type, ignored -> new ConcurrentHashMap<>());
        Method cached = cache.get(key.toString());
        if (cached != null) return cached;
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method candidate : current == type
                    ? type.getMethods() : current.getDeclaredMethods()) {
                if (candidate.getName().equals(name)
                        && candidate.getParameterCount() == args.length
                        && accepts(candidate, args)) {
                    cache.put(key.toString(), candidate);
                    return candidate;
                }
            }
        }
        throw new NoSuchMethodException(key.toString());
    }

    /**
     * Matches by runtime instance only. A null argument fits any reference parameter but no
     * primitive, and a primitive parameter is boxed via MethodType wrap first. There is no
     * widening, so an Integer argument does not fit a long parameter.
     */
    static boolean accepts(Method method, Object[] args) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            Class<?> param = params[i];
            Object arg = args[i];
            if (arg == null) {
                if (param.isPrimitive()) return false;
            } else {
                if (param.isPrimitive()) param = MethodType.methodType(param).wrap().returnType();
                if (!param.isInstance(arg)) return false;
            }
        }
        return true;
    }

    /**
     * Picks the first one-argument method of that name without checking its parameter type. It
     * returns false only when no such method exists; invocation errors propagate.
     */
    private static boolean invokeIfPresent(Object owner, String name, Object value)
            throws ReflectiveOperationException {
        Method method = findOptionalMethod(owner.getClass(), name, 1);
        if (method == null) return false;
        accessible(method);
        method.invoke(owner, value);
        return true;
    }

    private static void accessible(Method method) {
        // Widens access at most once per Method object, so non-public CNPC members can be called.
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
        // computeIfAbsent stores the Optional even when empty, so a class lacking the method is
        // searched only once per name and arity.
        return METHODS.get(type)
                .computeIfAbsent(key, ignored ->
                        Optional.ofNullable(resolveMethod(type, name, arity)))
                .orElse(null);
    }

    /**
     * Returns the first name and arity match, regardless of parameter types. Public methods,
     * including inherited ones, are tried first, then declared methods walking up from the class
     * itself. Among same-arity overloads, the one picked depends on reflection order, which invoke
     * offsets by checking accepts.
     */
    private static Method resolveMethod(Class<?> type, String name, int arity) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == arity) return method;
        }
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == arity) return method;
            }
        }
        return null;
    }

    /**
     * Applies current keys and then legacy keys, matching snapshot, so a legacy value wins when
     * both tags define the same property. Null tags are skipped and leave the defaults.
     */
    static ChampionsNpcProfile profileFromKeys(CompoundTag current, CompoundTag legacy) {
        MutableProfile values = new MutableProfile();
        if (current != null) values.readCurrent(current);
        if (legacy != null) values.readLegacy(legacy);
        return values.build();
    }

    /**
     * Mutable accumulator pre-filled with the profile defaults. Readers overwrite a field only
     * when its key is present, and build copies the final values in constructor order.
     */
    private static final class MutableProfile {
        String name = "DMZ Fighter";
        String model = "dragonminez:geo/entity/enemies/robotxv.geo.json";
        String texture = "dragonminez:textures/entity/enemies/robotxv.png";
        int battlePower = 20;
        double health = 300.0;
        double kiDamage = 20.0;
        double speed = 0.25;
        double melee = 15.0;
        double defense = 0.0;
        int aiTier = 2;
        String kiMoves = "GENERIC_KI_WAVE:70:1.0";
        boolean noRanged;

        /**
         * Each key is checked for presence first, so an absent key keeps the previous value
         * instead of becoming zero or empty. There is no noRanged key here.
         */
        void readCurrent(CompoundTag tag) {
            if (tag.m_128441_("BattlePower")) battlePower = tag.m_128451_("BattlePower");
            if (tag.m_128441_("MaxHealth")) health = tag.m_128459_("MaxHealth");
            if (tag.m_128441_("KiDamage")) kiDamage = tag.m_128459_("KiDamage");
            if (tag.m_128441_("MovementSpeed")) speed = tag.m_128459_("MovementSpeed");
            if (tag.m_128441_("MeleeDamage")) melee = tag.m_128459_("MeleeDamage");
            if (tag.m_128441_("Defense")) defense = tag.m_128459_("Defense");
            if (tag.m_128441_("AiTier")) aiTier = tag.m_128451_("AiTier");
            if (tag.m_128441_("KiMoves")) kiMoves = tag.m_128461_("KiMoves");
        }

        /**
         * Same presence rule as readCurrent, using the legacy key names. noRanged is set only from
         * this tag.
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

        ChampionsNpcProfile build() {
            return new ChampionsNpcProfile(name, model, texture, battlePower, health,
                    kiDamage, speed, melee, defense, aiTier, kiMoves, noRanged);
        }
    }
}
