/*
 * Tracks a posture (poise) pool on living entities: damage drains it, reaching zero breaks it into
 * a timed stun, and it refills after a delay. Players keep remaining and maximum in their
 * StatsData capability; every other supported entity keeps them in persistent data as canonical
 * decimal strings, with a double mirror of the remaining amount. Every damage path (the hurt
 * handler, applyCommittedDamage and applyPostureDamage) ends in applyDamage. That method dedupes
 * hits per target and hit id, scales the raw base, caps multi-hit totals, posts a cancellable
 * Forge event, then lowers the pool and may call breakPosture. tick ends breaks, grants a
 * protection window and regenerates. Static maps for hit records and sync throttling are shared
 * state, emptied on death, level leave, logout and server stop.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureChangedEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureRecoveredEvent;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.bosses.luta.PosturaBoss;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsKiPvpPolicy;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEnchants;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.PerfR2;
import com.dragonminez.server.events.players.StatsSyncGate;
import com.dragonminez.server.events.players.TickHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsPostureService {
	/**
	 * Keys in the entity's persistent data. CURRENT, MAXIMUM and LAST_DAMAGE hold decimal strings
	 * written by canonical; the *_UNTIL and *_AT keys hold game times.
	 */
	private static final String INITIALIZED = "ChampionsPostureInitialized";
	private static final String CURRENT = "ChampionsPostureRemainingExact";
	/**
	 * Older copy of the remaining amount; setRemaining still writes it next to CURRENT, and
	 * remaining reads it only when CURRENT is absent.
	 */
	private static final String LEGACY_CURRENT = "ChampionsCurrentPoise";
	private static final String MAXIMUM = "ChampionsPostureMaximumExact";
	private static final String DAMAGED_AT = "ChampionsPostureDamagedAt";
	private static final String BROKEN_UNTIL = "ChampionsPostureBrokenUntil";
	private static final String PROTECTED_UNTIL = "ChampionsPostureProtectedUntil";
	private static final String LAST_DAMAGE = "ChampionsPostureLastDamageExact";
	private static final String LAST_HIT = "ChampionsPostureLastHitId";
	private static final String LAST_ATTACKER = "ChampionsPostureLastAttacker";
	private static final String LAST_ABILITY = "ChampionsPostureLastAbility";
	private static final String LAST_TYPE = "ChampionsPostureLastType";
	/**
	 * Snapshot taken when a mob breaks: its AI flag, its target's UUID and whether this service
	 * added the stun, so restoreMobState and clearBreakStun can undo exactly that.
	 */
	private static final String BREAK_NO_AI = "ChampionsPostureBreakNoAi";
	private static final String BREAK_TARGET = "ChampionsPostureBreakTarget";
	private static final String BREAK_STUN = "ChampionsPostureBreakStun";
	/**
	 * Count of breaks in a row, used with BREAK_RECOVERED_AT to lengthen stuns and protection when
	 * PercentHpGuard is enabled.
	 */
	private static final String BREAK_CHAIN = "ChampionsPostureBreakChain";
	private static final String BREAK_RECOVERED_AT = "ChampionsPostureBreakRecoveredAt";
	/**
	 * One-shot hurt context written by setHurtContext and consumed, then cleared, by applyHurt or
	 * applyCommittedDamage.
	 */
	private static final String CONTEXT_BLOCKED = "ChampionsPostureContextBlocked";
	private static final String CONTEXT_PARRY = "ChampionsPostureContextParry";
	private static final String CONTEXT_BASE = "ChampionsPostureContextBase";
	private static final String CONTEXT_KIND = "ChampionsPostureContextKind";
	/**
	 * pruneMaps drops hit records older than 80 ticks; trimMaps evicts the oldest once more than
	 * 4096 are held.
	 */
	private static final long HIT_RETENTION_TICKS = 80L;
	private static final int MAX_HITS = 4096;
	/**
	 * Game time at which each (target, hit id) pair was first applied. This map is also the lock
	 * object for the hit bookkeeping.
	 */
	private static final Map<HitKey, Long> APPLIED_HITS = new HashMap<>();
	/**
	 * Running sum of posture applied per (target, hit id) for accumulative source types, used to
	 * cap the total a single multi-hit attack can deal.
	 */
	private static final Map<HitKey, BigDecimal> MULTI_HIT_TOTALS = new HashMap<>();
	/**
	 * Game time of the last protection sound and particles per target, so feedback plays at most
	 * once every PROTECTION_FEEDBACK_INTERVAL ticks.
	 */
	private static final Map<UUID, Long> LAST_PROTECTION_FEEDBACK = new HashMap<>();
	/**
	 * Per entity {tick, whole percent} of the last regen sync; publishIfChanged skips a sync if
	 * the percent is unchanged within REGEN_PUBLISH_TICKS.
	 */
	private static final Map<UUID, long[]> LAST_REGEN_PUBLISH = new HashMap<>();
	private static final long REGEN_PUBLISH_TICKS = 5L;
	private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100L);
	private static final long PROTECTION_FEEDBACK_INTERVAL = 4L;
	/**
	 * Read once at class load. When on, read and decimalOf go through the fixed-size caches below.
	 * PARSED must keep a power-of-two length because readMemo masks with length - 1; DOUBLES needs
	 * 256 slots because decimalOf takes the top 8 bits of a hash.
	 */
	private static final boolean POSTURE_MEMO = PerfR2.on("postureMemo");
	private static final ParsedDecimal[] PARSED = new ParsedDecimal[1024];
	private static final DoubleDecimal[] DOUBLES = new DoubleDecimal[256];

	/**
	 * A true flag under this key makes any living entity eligible through npcGuard, even when it
	 * has no hybrid NPC profile or planet scaling.
	 */
	public static final String TAG_PARTICIPANT = "ChampionsPostureParticipant";

	private ChampionsPostureService() {}

	/**
	 * A player counts only while the StatsCapability is attached. Other entities must pass
	 * npcGuard. Null entities and entities failing the level check are rejected.
	 */
	public static boolean isSupported(LivingEntity entity) {
		if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()) return false;
		if (entity instanceof ServerPlayer player) {
			return StatsProvider.get(StatsCapability.INSTANCE, player).isPresent();
		}
		return npcGuard(entity);
	}

	/**
	 * Any one of the three conditions is enough for a non-player to take part.
	 */
	private static boolean npcGuard(LivingEntity entity) {
		return ChampionsHybridNpcService.isChampionsNpc(entity)
				|| PlanetPower.scaled(entity)
				|| entity.getPersistentData().m_128471_(TAG_PARTICIPANT);
	}

	/**
	 * Sets INITIALIZED once, then sanitizes stale timers and clamps remaining to maximum on every
	 * call. It returns before touching anything if the entity has no positive maximum, so
	 * INITIALIZED stays unset for pool-less entities.
	 */
	public static void ensureInitialized(LivingEntity entity) {
		if (!isSupported(entity)) return;
		CompoundTag data = entity.getPersistentData();
		BigDecimal maximum = maximum(entity);
		if (maximum.signum() <= 0) return;
		if (!data.m_128471_(INITIALIZED)) {
			// Mobs default to full POISE only on their first managed pass.
			// Players already own POISE in StatsData and remain source of truth.
			if (!(entity instanceof Player)
					&& remaining(entity).signum() <= 0
					&& !data.m_128425_(CURRENT, 8)
					&& !data.m_128425_(LEGACY_CURRENT, 99)) {
				setRemaining(entity, maximum);
			}
			data.m_128379_(INITIALIZED, true);
		}
		// This runs on each call, not only the first, so deadlines left far in the future by a
		// time jump or a config change are cleared before use.
		sanitizeTemporalState(entity, data);
		clampRemaining(entity, maximum);
	}

	/**
	 * For players this is the StatsData exact maximum, floored at zero, or zero without the
	 * capability. For others, a positive stored MAXIMUM wins; otherwise the enabled profile's
	 * maxPoise is used, else zero.
	 */
	public static BigDecimal maximum(LivingEntity entity) {
		if (entity == null) return BigDecimal.ZERO;
		if (entity instanceof Player player) {
			return StatsProvider.get(StatsCapability.INSTANCE, player)
					.map(stats -> stats.getMaxPoiseExact())
					.orElse(BigDecimal.ZERO)
					.max(BigDecimal.ZERO);
		}
		BigDecimal persisted = read(entity.getPersistentData(), MAXIMUM);
		if (persisted != null && persisted.signum() > 0) return persisted;
		ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(entity);
		if (profile == null || !profile.enabled() || profile.maxPoise() <= 0.0) return BigDecimal.ZERO;
		return decimalOf(profile.maxPoise()).max(BigDecimal.ZERO);
	}

	/**
	 * Non-players read CURRENT first, then the legacy double. With neither present the pool counts
	 * as full, so fresh mobs start at maximum without any writes.
	 */
	public static BigDecimal remaining(LivingEntity entity) {
		if (entity == null) return BigDecimal.ZERO;
		if (entity instanceof Player player) {
			return StatsProvider.get(StatsCapability.INSTANCE, player)
					.map(data -> data.getResources().getCurrentPoiseExact())
					.orElse(BigDecimal.ZERO)
					.max(BigDecimal.ZERO);
		}
		CompoundTag data = entity.getPersistentData();
		BigDecimal exact = read(data, CURRENT);
		if (exact != null) return exact.max(BigDecimal.ZERO);
		if (data.m_128425_(LEGACY_CURRENT, 99)) {
			return decimalOf(data.m_128459_(LEGACY_CURRENT)).max(BigDecimal.ZERO);
		}
		// Without any stored value the POISE counts as full.
		return maximum(entity);
	}

	/**
	 * Reports whether a living non-player has no break, stun, protection or snapshot left and a
	 * full pool. It returns false for null entities, for players and when the other guards fail.
	 */
	public static boolean npcSettled(LivingEntity entity, ChampionsHybridNpcProfile profile) {
		if (entity == null || entity instanceof Player || entity.m_9236_() == null || !entity.m_6084_())
			return false;
		return npcSettled(entity.getPersistentData(), gameTime(entity),
				entity.m_21023_(MainEffects.STUN.get()), profile);
	}

	/**
	 * Works on the raw tag so it can be tested without an entity. Unlike isBroken, any non-zero
	 * BROKEN_UNTIL counts as unsettled, even an expired one that tick has not yet cleared.
	 */
	static boolean npcSettled(CompoundTag data, long now, boolean stunned,
			ChampionsHybridNpcProfile profile) {
		if (stunned || longOf(data, BROKEN_UNTIL) != 0L || longOf(data, PROTECTED_UNTIL) > now)
			return false;
		if (byteOf(data, BREAK_STUN) != 0 || data.m_128441_(BREAK_NO_AI)
				|| data.m_128441_(BREAK_TARGET))
			return false;

		BigDecimal maximum = read(data, MAXIMUM);
		if (maximum == null || maximum.signum() <= 0) {
			// Mirrors the fallback in maximum: a missing or non-positive stored value falls back
			// to the enabled profile's maxPoise.
			maximum = profile != null && profile.enabled() && !(profile.maxPoise() <= 0.0)
					? decimalOf(profile.maxPoise()).max(BigDecimal.ZERO) : BigDecimal.ZERO;
		}
		// An entity with no pool has nothing to recover, so it counts as settled.
		if (maximum.signum() <= 0) return true;
		// A pool exists but ensureInitialized has not marked it yet, so it is not treated as
		// settled.
		if (byteOf(data, INITIALIZED) == 0) return false;

		BigDecimal remaining = read(data, CURRENT);
		// Uses the same order as remaining: CURRENT, then the numeric legacy value, then full.
		// compareTo ignores scale, so a stored "100.0" against a maximum of 100 counts as full.
		remaining = remaining != null ? remaining.max(BigDecimal.ZERO)
				: data.m_128423_(LEGACY_CURRENT) instanceof NumericTag number
				? decimalOf(number.m_7061_()).max(BigDecimal.ZERO) : maximum;
		return remaining.compareTo(maximum) == 0;
	}

	/**
	 * Accepts any numeric tag type; a missing or non-numeric value reads as 0.
	 */
	private static long longOf(CompoundTag data, String key) {
		return data.m_128423_(key) instanceof NumericTag number
				? number.m_7046_() : 0L;
	}

	private static byte byteOf(CompoundTag data, String key) {
		return data.m_128423_(key) instanceof NumericTag number
				? number.m_7063_() : (byte) 0;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 and not the
	 * binary expansion. With memo on, the slot is picked by hashing the raw bits. A colliding
	 * value simply overwrites the slot, and the stored bits are checked on every hit, so a wrong
	 * decimal is never returned.
	 */
	static BigDecimal decimalOf(double value) {
		if (!POSTURE_MEMO) return BigDecimal.valueOf(value);
		long bits = Double.doubleToRawLongBits(value);
		int slot = (int) ((bits ^ (bits >>> 32)) * -7046029254386353131L >>> 56);
		DoubleDecimal cached = DOUBLES[slot];
		if (cached != null && cached.bits == bits) return cached.value;
		BigDecimal converted = BigDecimal.valueOf(value);
		DOUBLES[slot] = new DoubleDecimal(bits, converted);
		return converted;
	}

	/**
	 * Equals maximum minus remaining, clamped to 0..maximum. Example: maximum 200 and remaining 50
	 * give 150.
	 */
	public static BigDecimal accumulated(LivingEntity entity) {
		BigDecimal maximum = maximum(entity);
		return maximum.subtract(remaining(entity)).max(BigDecimal.ZERO).min(maximum);
	}

	/**
	 * Fraction of the pool used up, to 24 decimal places and clamped to 0..1. Example: 150 of 200
	 * gives 0.75. Zero maximum gives zero.
	 */
	public static BigDecimal percent(LivingEntity entity) {
		BigDecimal maximum = maximum(entity);
		if (maximum.signum() <= 0) return BigDecimal.ZERO;
		return accumulated(entity).divide(maximum, 24, RoundingMode.HALF_EVEN)
				.max(BigDecimal.ZERO).min(BigDecimal.ONE);
	}

	/**
	 * A missing BROKEN_UNTIL reads as 0, so an entity that never broke is not broken.
	 */
	public static boolean isBroken(LivingEntity entity) {
		return entity != null
				&& entity.getPersistentData().m_128454_(BROKEN_UNTIL) > gameTime(entity);
	}

	public static boolean isStunned(LivingEntity entity) {
		return entity != null && entity.m_21023_(MainEffects.STUN.get());
	}

	/**
	 * Never negative: an expired deadline returns 0 instead of a negative count.
	 */
	public static long brokenTicksRemaining(LivingEntity entity) {
		return entity == null ? 0L : Math.max(0L, entity.getPersistentData().m_128454_(BROKEN_UNTIL)
				- gameTime(entity));
	}

	public static long protectionTicksRemaining(LivingEntity entity) {
		return entity == null ? 0L : Math.max(0L, entity.getPersistentData().m_128454_(PROTECTED_UNTIL)
				- gameTime(entity));
	}

	public static BigDecimal lastDamage(LivingEntity entity) {
		BigDecimal value = entity == null ? null : read(entity.getPersistentData(), LAST_DAMAGE);
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * A missing key gives an empty string, which UUID.fromString rejects, so null is returned.
	 */
	public static UUID lastHitId(LivingEntity entity) {
		if (entity == null) return null;
		try {
			return UUID.fromString(entity.getPersistentData().m_128461_(LAST_HIT));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static UUID lastAttackerUuid(LivingEntity entity) {
		if (entity == null) return null;
		try {
			return UUID.fromString(entity.getPersistentData().m_128461_(LAST_ATTACKER));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Returns the stored attacker string unparsed, for use with setLastAttackerRaw to save and
	 * restore it as is.
	 */
	public static String lastAttackerRaw(LivingEntity entity) {
		return entity.getPersistentData().m_128461_(LAST_ATTACKER);
	}

	/**
	 * A null or empty string removes the key instead of storing a blank value.
	 */
	public static void setLastAttackerRaw(LivingEntity entity, String raw) {
		if (raw == null || raw.isEmpty()) entity.getPersistentData().m_128473_(LAST_ATTACKER);
		else entity.getPersistentData().m_128359_(LAST_ATTACKER, raw);
	}

	public static long lastDamagedTick(LivingEntity entity) {
		return entity == null ? 0L : Math.max(0L, entity.getPersistentData().m_128454_(DAMAGED_AT));
	}

	public static String lastAbility(LivingEntity entity) {
		return entity == null ? "" : entity.getPersistentData().m_128461_(LAST_ABILITY);
	}

	public static String lastType(LivingEntity entity) {
		return entity == null ? "" : entity.getPersistentData().m_128461_(LAST_TYPE);
	}

	/**
	 * Removes all four context keys so the next hurt event does not inherit this hit's base, kind
	 * or block flags.
	 */
	public static void clearHurtContext(LivingEntity entity) {
		if (entity == null) return;
		CompoundTag data = entity.getPersistentData();
		data.m_128473_(CONTEXT_BLOCKED);
		data.m_128473_(CONTEXT_PARRY);
		data.m_128473_(CONTEXT_BASE);
		data.m_128473_(CONTEXT_KIND);
	}

	/**
	 * Stores the hit's context on the target for the following applyHurt or applyCommittedDamage.
	 * The block flags are always written, but base is stored only when positive and type only when
	 * non-null, so an earlier value under those keys stays unless clearHurtContext has run.
	 */
	public static void setHurtContext(LivingEntity entity, BigDecimal base, boolean blocked,
			boolean parry, SourceType type) {
		if (entity == null) return;
		CompoundTag data = entity.getPersistentData();
		data.m_128379_(CONTEXT_BLOCKED, blocked);
		data.m_128379_(CONTEXT_PARRY, parry);
		if (base != null && base.signum() > 0) data.m_128359_(CONTEXT_BASE, canonical(base));
		if (type != null) data.m_128359_(CONTEXT_KIND, type.name());
	}

	/**
	 * Core path for all posture damage. It validates the target, reserves the hit id, scales the
	 * raw base by the config and external factors, handles parry and protection, caps multi-hit
	 * totals, lets listeners change the amount, and then writes the new remaining and may break.
	 * Every early exit after the reservation rolls it back, except the parry path and the
	 * exhausted-cap path, which keep the hit recorded.
	 */
	public static Result applyDamage(LivingEntity attacker, LivingEntity target,
			BigDecimal rawBase, DamageSource source, UUID hitId, String ability, SourceType type,
			boolean blocked, boolean parry, boolean counterDamage) {
		// Rejects unsupported, removed or dead targets and any non-positive base, before any
		// bookkeeping happens.
		if (!isSupported(target) || target.m_213877_() || !target.m_6084_() || target.m_21224_()
			|| rawBase == null || rawBase.signum() <= 0) return Result.rejected();
		if (!ChampionsCombatEligibility.canImpact(attacker, target)) return Result.rejected();
		// Initialization must come first so stale timers are cleared and remaining is clamped
		// before maximum and broken state are read.
		ensureInitialized(target);
		if (maximum(target).signum() <= 0) return Result.rejected();

		long now = gameTime(target);
		// A null hit id gets a random one, so such a hit can never match an earlier record.
		UUID id = hitId == null ? UUID.randomUUID() : hitId;
		SourceType sourceType = type == null ? classify(source, ability) : type;
		HitKey key = new HitKey(target.m_20148_(), id);
		// Capped types and STRIKE may repeat the same hit id, with their sum limited below. MELEE
		// and UNKNOWN count once per id; a second arrival returns a duplicate result.
		boolean accumulative = sourceType.capped() || sourceType == SourceType.STRIKE;
		boolean duplicate;
		BigDecimal previousCumulative;
		// The hit is recorded before any math, and the previous multi-hit total is kept so
		// rollbackReservation can restore both if the hit ends up dealing nothing.
		synchronized (APPLIED_HITS) {
			pruneMaps(now);
			duplicate = APPLIED_HITS.containsKey(key);
			if (!accumulative && duplicate) return Result.duplicateResult();
			previousCumulative = MULTI_HIT_TOTALS.getOrDefault(key, BigDecimal.ZERO);
			APPLIED_HITS.put(key, now);
			trimMaps();
		}
		CombatConfig cfg = ConfigManager.getCombatConfig();
		// The multiplier is the global poise multiplier times the category multiplier, times the
		// PvP policy factor when it is not 1, times the blocking multiplier when blocked without a
		// parry. finite turns NaN and infinite values into 0 and raises negatives to 0. Example:
		// base 40, global 1.0, melee 1.0 and blocking 0.5 give 20.
		BigDecimal multiplier = finite(cfg.getPoiseDamageMultiplier())
				.multiply(finite(categoryMultiplier(cfg, sourceType)));
		double incomingPostureMultiplier = ChampionsKiPvpPolicy.incomingPostureMultiplier(
				target, attacker);
		if (incomingPostureMultiplier != 1.0) {
			multiplier = multiplier.multiply(finite(incomingPostureMultiplier));
		}
		if (blocked && !parry) multiplier = multiplier.multiply(
			finite(cfg.getPostureBlockingMultiplier()));
		BigDecimal postureAmount = rawBase.max(BigDecimal.ZERO).multiply(multiplier);
		// A zero multiplier, for example from a config value of 0, frees the hit id again and
		// reports an accepted hit of zero.
		if (postureAmount.signum() <= 0) {
			rollbackReservation(key, accumulative, duplicate, previousCumulative);
			return Result.accepted(BigDecimal.ZERO, BigDecimal.ZERO, false, sourceType);
		}

		CompoundTag data = target.getPersistentData();
		// Broken or protected targets take nothing. The reservation is released so the same id can
		// land once protection ends, and throttled block feedback plays instead.
		if (isBroken(target) || protectionTicksRemaining(target) > 0L) {
			ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
				"posture protected target=%s hit=%s brokenTicks=%d protectionTicks=%d maximum=%s",
					target.m_20148_(), id, brokenTicksRemaining(target),
					protectionTicksRemaining(target), maximum(target).toEngineeringString());
			rollbackReservation(key, accumulative, duplicate, previousCumulative);
			emitProtectionFeedback(target, attacker);
			return Result.accepted(BigDecimal.ZERO, BigDecimal.ZERO, false, sourceType);
		}
		// A parry deals nothing to the defender and sends a counter back to the attacker instead.
		// The counter is postureAmount times the parry counter multiplier, capped at the
		// attacker's maximum times the cap percent. It is then divided by the global and melee
		// factors, because the nested call multiplies them in again. Example: 30 times 0.5 is 15;
		// attacker max 100 times 0.1 caps it at 10; factors of 1.0 leave a raw counter of 10.
		if (parry && !counterDamage) {
			BigDecimal parryPostureSourceAmount = postureAmount.multiply(finite(
					cfg.getPostureParryCounterMultiplier()));
			if (attacker != null) {
				BigDecimal counterCap = parryPostureSourceAmount.min(maximum(attacker)
						.multiply(finite(cfg.getPostureParryCounterCapPercent())));
				if (counterCap.signum() > 0) {
					BigDecimal ceiling = finite(cfg.getPoiseDamageMultiplier())
							.multiply(finite(categoryMultiplier(cfg, SourceType.MELEE)));
					BigDecimal rawCounter = ceiling.signum() == 0 ? BigDecimal.ZERO
							: counterCap.divide(ceiling,
							Math.max(24, ExactNumericPolicy.decimalScale()
							+ ExactNumericPolicy.guardDigits()), RoundingMode.HALF_EVEN);
					// The counter's hit id is derived from the original id, so a repeated parry of
					// the same hit dedupes as MELEE. counterDamage=true stops a counter to the
					// counter and skips the external factors below.
					applyDamage(target, attacker, rawCounter, source, UUID.nameUUIDFromBytes(
							(id + ":parry").getBytes(StandardCharsets.UTF_8)),
							"dragonminez:parry_counter", SourceType.MELEE, false, false, true);
				}
			}
			return Result.parried(postureAmount, sourceType);
		}
		// Lineage, artifact, fury and divine factors apply only to non-counter hits, and each is
		// used only when it is finite, positive and not exactly 1.
		if (!counterDamage) {
			double linhagemFator = LinhagemServico.fatorPostura(attacker, target, blocked);
			if (linhagemFator != 1.0D && Double.isFinite(linhagemFator)
					&& linhagemFator > 0.0D)
				postureAmount = postureAmount.multiply(BigDecimal.valueOf(linhagemFator));
			double artefatoFator = ArtefatosCombate.fatorPostura(attacker, target);
			if (artefatoFator != 1.0D && Double.isFinite(artefatoFator)
					&& artefatoFator > 0.0D)
				postureAmount = postureAmount.multiply(BigDecimal.valueOf(artefatoFator));
			double furiaFator = FuriaService.fatorPostura(attacker, target, sourceType.name());
			if (furiaFator != 1.0D && Double.isFinite(furiaFator) && furiaFator > 0.0D)
				postureAmount = postureAmount.multiply(BigDecimal.valueOf(furiaFator));
			double divinoFator = ChampionsDivinoApi.fatorPostura(attacker, target);
			if (divinoFator != 1.0D && Double.isFinite(divinoFator) && divinoFator > 0.0D)
				postureAmount = postureAmount.multiply(BigDecimal.valueOf(divinoFator));
		}
		// calculated keeps the pre-cap amount for the result and the event, so listeners can see
		// how much the cap removed.
		BigDecimal calculated = postureAmount;
		BigDecimal multiHitBefore = BigDecimal.ZERO;
		// All sub-hits sharing an id may total at most maximum times the multi-hit cap percent.
		// Example: maximum 100 and cap 0.3 allow 30; if 25 has already landed, a sub-hit worth 10
		// is cut to 5. The total written here is provisional and is overwritten once the real
		// applied amount is known.
		if (accumulative) {
			multiHitBefore = MULTI_HIT_TOTALS.getOrDefault(key, BigDecimal.ZERO);
			BigDecimal perHitCapacity = maximum(target)
					.multiply(finite(cfg.getPostureMultiHitCapPercent()));
			BigDecimal capacity = perHitCapacity.subtract(multiHitBefore).max(BigDecimal.ZERO);
			postureAmount = postureAmount.min(capacity);
			MULTI_HIT_TOTALS.put(key, multiHitBefore.add(postureAmount));
		}
		// With the cap used up, the hit is reported as accepted with zero applied and capped=true,
		// and its record stays so later sub-hits are also stopped.
		if (postureAmount.signum() <= 0) return Result.accepted(BigDecimal.ZERO, calculated,
				true, sourceType);

		// requested cannot exceed what is left. Example: a 50 hit on 20 remaining requests 20.
		BigDecimal before = remaining(target);
		BigDecimal requested = postureAmount.min(before);
		ChampionsPostureDamageEvent event = new ChampionsPostureDamageEvent(id, attacker, target,
				sourceType.name(), calculated, requested, calculated.subtract(postureAmount)
				.max(BigDecimal.ZERO), requested, counterDamage);
		// A cancelled event, or a listener setting a non-positive amount, releases the reservation
		// and reports a cancelled hit.
		if (MinecraftForge.EVENT_BUS.post(event) || event.amount().signum() <= 0) {
			rollbackReservation(key, accumulative, duplicate, previousCumulative);
			return Result.cancelled(sourceType);
		}
		BigDecimal post;
		try {
			// A listener's amount goes through the exact numeric policy; if that throws, the hit
			// is treated as cancelled.
			post = normalize(event.amount());
		} catch (IllegalArgumentException invalid) {
			rollbackReservation(key, accumulative, duplicate, previousCumulative);
			return Result.cancelled(sourceType);
		}
		// Anything a listener adds above the capped amount is recorded as blocked by the cap.
		// applied is also limited by the capped amount and by remaining, so listeners can lower
		// posture damage but never raise it.
		event.setBlockedByCap(post.subtract(postureAmount).max(BigDecimal.ZERO));
		BigDecimal applied = post.min(postureAmount).min(before);
		if (applied.signum() <= 0) {
			// An externally reduced amount must not consume the reserved multi-hit cap.
			rollbackReservation(key, accumulative, duplicate, previousCumulative);
			return Result.accepted(BigDecimal.ZERO, post, false, sourceType);
		}
		// Rewrites the provisional total with what was actually applied, so capacity a listener
		// declined stays free for later sub-hits.
		if (accumulative) {
			synchronized (APPLIED_HITS) {
				MULTI_HIT_TOTALS.put(key, multiHitBefore.add(applied));
			}
		}
		event.setEffectiveApplied(applied);
		BigDecimal after = before.subtract(applied).max(BigDecimal.ZERO);
		setRemaining(target, after);
		// DAMAGED_AT delays regeneration in tick. The LAST_* keys feed the query methods above.
		data.m_128356_(DAMAGED_AT, now);
		data.m_128359_(LAST_DAMAGE, canonical(applied));
		data.m_128359_(LAST_HIT, id.toString());
		data.m_128359_(LAST_ABILITY, boundedAbility(ability));
		data.m_128359_(LAST_TYPE, sourceType.name());
		if (attacker != null) data.m_128359_(LAST_ATTACKER, attacker.m_20148_().toString());
		// broke reports that remaining reached zero, even if the guards in breakPosture then
		// refuse the break.
		boolean broke = after.signum() <= 0;
		if (broke) breakPosture(target, attacker, id);
		MinecraftForge.EVENT_BUS.post(new ChampionsPostureChangedEvent(
				target, before, after, maximum(target), applied, broke));
		return Result.accepted(applied, post, false, sourceType, broke);
	}

	/**
	 * Applies posture after health damage has been settled. Without any stored context key, only
	 * combat damage sources qualify. The base comes from the stored context or from postDamage.
	 * The type is chosen from the argument, then the stored kind, then classify. Non-parry bases
	 * are reshaped by PosturaBoss first.
	 */
	public static Result applyCommittedDamage(LivingEntity attacker, LivingEntity target,
			BigDecimal postDamage, DamageSource source, UUID hitId, String ability, SourceType type) {
		if (target == null) return Result.rejected();
		CompoundTag ctx = target.getPersistentData();
		boolean explicitContext = ctx.m_128425_(CONTEXT_BASE, 8)
				|| ctx.m_128425_(CONTEXT_KIND, 8)
				|| ctx.m_128425_(CONTEXT_BLOCKED, 1)
				|| ctx.m_128425_(CONTEXT_PARRY, 1);
		if (!explicitContext && !isCombatDamageSource(source)) return Result.rejected();
		BigDecimal base = read(ctx, CONTEXT_BASE);
		if (base == null) base = postDamage;
		boolean blocked = ctx.m_128471_(CONTEXT_BLOCKED);
		boolean parry = ctx.m_128471_(CONTEXT_PARRY);
		SourceType sourceType = type == null ? parseType(ctx.m_128461_(CONTEXT_KIND)) : type;
		if (sourceType == SourceType.UNKNOWN) sourceType = classify(source, ability);
		if (!parry) base = PosturaBoss.basePeloGolpe(attacker, target, base, postDamage,
				sourceType, blocked);
		// before is captured only for the debug line in the finally block.
		BigDecimal before = remaining(target);
		Result result = null;
		try {
			result = applyDamage(attacker, target, base, source, hitId, ability, sourceType,
					blocked, parry, false);
			// Stagger runs only when applyDamage returns normally; the finally block still clears
			// the context and logs if it throws.
			ChampionsStagger.committed(attacker, target, postDamage, source, blocked, parry);
			return result;
		} finally {
			clearHurtContext(target);
			ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
					"posture commit attacker=%s target=%s hit=%s type=%s before=%s after=%s accepted=%s duplicate=%s canceled=%s parried=%s applied=%s broke=%s",
					attacker == null ? "null" : attacker.m_20148_(), target.m_20148_(), hitId,
					sourceType, before.stripTrailingZeros().toEngineeringString(),
					remaining(target).stripTrailingZeros().toEngineeringString(),
					result != null && result.accepted(), result != null && result.duplicate(),
					result != null && result.cancelled(), result != null && result.parried(),
			result == null ? "null" : result.applied().stripTrailingZeros()
					.toEngineeringString(), result != null && result.broke());
		}
	}

	/**
	 * Direct entry point for callers that already have a posture amount: the hit is neither
	 * blocked nor parried and uses a fixed ability id. With a null type, classify checks that
	 * ability id first and then the damage source.
	 */
	public static Result applyPostureDamage(LivingEntity attacker, LivingEntity target,
			BigDecimal amount, UUID hitId, SourceType type) {
		if (target == null || amount == null) return Result.rejected();
		return applyDamage(attacker, target, amount,
				target.m_269291_().m_269264_(), hitId, "dragonminez:posture_api",
				type, false, false, false);
	}

	/**
	 * Hurt-event path. The base is the stored context base or the event amount. The attacker is
	 * the source's causing entity when it is living. The hit id comes from hitIdFor. The context
	 * is cleared after the call, but not if applyDamage throws.
	 */
	public static Result applyHurt(LivingHurtEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0f) return Result.rejected();
		LivingEntity target = event.getEntity();
		if (!isSupported(target)) return Result.rejected();
		if (!isCombatDamageSource(event.getSource())) return Result.rejected();
		CompoundTag ctx = target.getPersistentData();
		BigDecimal base = read(ctx, CONTEXT_BASE);
		if (base == null) base = BigDecimal.valueOf(event.getAmount());
		boolean blocked = ctx.m_128471_(CONTEXT_BLOCKED);
		boolean parry = ctx.m_128471_(CONTEXT_PARRY);
		SourceType type = parseType(ctx.m_128461_(CONTEXT_KIND));
		if (type == SourceType.UNKNOWN) type = classify(event.getSource(), event.getSource().m_19385_());
		Result result = applyDamage(event.getSource().m_7639_() instanceof LivingEntity living
						? living : null, target, base, event.getSource(), hitIdFor(event),
				event.getSource().m_19385_(), type, blocked, parry, false);
		clearHurtContext(target);
		return result;
	}

	/**
	 * Non-players only; players return false after validation, because their maximum lives in
	 * StatsData. Zero removes the stored maximum and the remaining keys, so maximum falls back to
	 * the profile. Any other value is stored first, so the clamp below uses the new maximum.
	 * Example: old 100, remaining 40: a new 30 leaves 30, a new 200 leaves 40, and a remaining of
	 * 0 refills to full.
	 */
	public static boolean setMaximum(LivingEntity entity, BigDecimal amount) {
		if (!isSupported(entity) || amount == null) return false;
		BigDecimal maximum;
		try {
			maximum = ExactNumericPolicy.normalizeComputedDecimal(amount).max(BigDecimal.ZERO);
		} catch (IllegalArgumentException invalid) {
			return false;
		}
		if (entity instanceof Player) return false;
		CompoundTag data = entity.getPersistentData();
		if (maximum.signum() == 0) {
			data.m_128473_(MAXIMUM);
			data.m_128473_(INITIALIZED);
			data.m_128473_(CURRENT);
			data.m_128473_(LEGACY_CURRENT);
		} else {
			data.m_128359_(MAXIMUM, canonical(maximum));
			// Keep the current remaining amount, clamped to the new maximum.
			BigDecimal current = remaining(entity).min(maximum);
			if (current.signum() <= 0) current = maximum;
			setRemaining(entity, current);
			data.m_128379_(INITIALIZED, true);
		}
		// Any break or protection in progress is ended, because its timers were based on the old
		// pool.
		clearTemporaryState(entity, data);
		publish(entity);
		return true;
	}

	/**
	 * Sets the used-up part directly: remaining becomes maximum minus the clamped value. Example:
	 * maximum 100 and accumulated 30 leave 70. Reaching the maximum breaks the posture with no
	 * attacker. DAMAGED_AT is stamped so regeneration waits as if the entity had just been hit.
	 */
	public static boolean setAccumulated(LivingEntity entity, BigDecimal accumulated) {
		if (!isSupported(entity)) return false;
		BigDecimal maximum = maximum(entity);
		if (maximum.signum() <= 0 || accumulated == null) return false;
		BigDecimal clamped;
		try {
			clamped = normalize(accumulated).max(BigDecimal.ZERO).min(maximum);
		} catch (IllegalArgumentException invalid) {
			return false;
		}
		setRemaining(entity, maximum.subtract(clamped));
		entity.getPersistentData().m_128356_(DAMAGED_AT, gameTime(entity));
		if (clamped.signum() >= 0 && clamped.compareTo(maximum) >= 0) {
			breakPosture(entity, null, UUID.randomUUID());
		}
		publish(entity);
		return true;
	}

	/**
	 * Refills to full and ends any break or protection, with no protection window and no recovered
	 * event, unlike recover.
	 */
	public static void reset(LivingEntity entity) {
		if (!isSupported(entity)) return;
		restoreMobState(entity);
		clearBreakStun(entity);
		entity.getPersistentData().m_128473_(BROKEN_UNTIL);
		entity.getPersistentData().m_128473_(PROTECTED_UNTIL);
		setRemaining(entity, maximum(entity));
		publish(entity);
	}

	/**
	 * Returns false without changes when the entity is neither broken, stunned by a break nor
	 * below full. Otherwise it ends the break, refills, starts a protection window converted
	 * through TempoCombate, and posts the recovered event.
	 */
	public static boolean recover(LivingEntity entity) {
		if (!isSupported(entity)) return false;
		CompoundTag data = entity.getPersistentData();
		boolean wasActive = isBroken(entity) || data.m_128471_(BREAK_STUN)
				|| remaining(entity).compareTo(maximum(entity)) < 0;
		if (!wasActive) return false;
		data.m_128473_(BROKEN_UNTIL);
		restoreMobState(entity);
		clearBreakStun(entity);
		setRemaining(entity, maximum(entity));
		data.m_128356_(PROTECTED_UNTIL, gameTime(entity) + TempoCombate.ticksDoServidor(TempoCombate.postura(),
				ConfigManager.getCombatConfig().getPostureBreakProtectionTicks()));
		if (wasActive) MinecraftForge.EVENT_BUS.post(new ChampionsPostureRecoveredEvent(entity, maximum(entity)));
		publish(entity);
		return wasActive;
	}

	/**
	 * Only pushes an active break's deadline later; it never shortens one and does nothing when
	 * the entity is not broken.
	 */
	public static void holdBroken(LivingEntity entity, long brokenUntil) {
		if (entity == null || !isBroken(entity)) return;
		CompoundTag data = entity.getPersistentData();
		if (data.m_128454_(BROKEN_UNTIL) < brokenUntil) {
			data.m_128356_(BROKEN_UNTIL, brokenUntil);
		}
	}

	/**
	 * While broken, re-applies the AI flag saved at break time, so the mob's state goes back to
	 * what it was before the break froze it.
	 */
	public static void thawBrokenMob(LivingEntity entity) {
		if (!(entity instanceof Mob mob) || !isBroken(entity)) return;
		CompoundTag data = entity.getPersistentData();
		if (data.m_128425_(BREAK_NO_AI, 1)) {
			mob.m_21557_(data.m_128471_(BREAK_NO_AI));
		}
	}

	/**
	 * Returns the saved pre-break flag while a snapshot exists, otherwise the mob's current flag.
	 */
	public static boolean mobNoAiBaseline(Mob mob) {
		CompoundTag data = mob.getPersistentData();
		return data.m_128425_(BREAK_NO_AI, 1)
				? data.m_128471_(BREAK_NO_AI) : mob.m_21525_();
	}

	/**
	 * Rewrites the saved flag so a later restoreMobState uses the new baseline, and keeps the mob
	 * frozen while it is still broken.
	 */
	public static void restoreMobNoAiAfterCapture(Mob mob, boolean baseline) {
		CompoundTag data = mob.getPersistentData();
		if (data.m_128425_(BREAK_NO_AI, 1)) {
			data.m_128379_(BREAK_NO_AI, baseline);
		}
		mob.m_21557_(baseline || isBroken(mob));
	}

	public static void breakPosture(LivingEntity entity) {
		breakPosture(entity, null, UUID.randomUUID());
	}

	/**
	 * Ignored when the entity is already broken, when the boss stun immunity blocks it, or when
	 * the lineage says to ignore it. PvP stun ticks apply only when both sides are players;
	 * lineage then adjusts them. For non-players with PercentHpGuard, each break close to the last
	 * recovery raises the chain count and lengthens the stun.
	 */
	private static void breakPosture(LivingEntity entity, LivingEntity attacker, UUID hitId) {
		if (!isSupported(entity) || isBroken(entity)) return;
		if (BossImunidade.bloqueia(entity,
				BossImunidadeRegras.Tipo.ATORDOAR, attacker)) return;
		if (LinhagemServico.ignorarQuebra(entity, attacker)) return;
		long now = gameTime(entity);
		CombatConfig cfg = ConfigManager.getCombatConfig();
		boolean resourceUnits = TempoCombate.postura();
		int stunTicks = LinhagemServico.atordoamento(entity,
				entity instanceof Player && attacker instanceof Player
				? cfg.getPvpPostureBreakStunTicks()
				: cfg.getPvePostureBreakStunTicks(), OrigemStun.QUEBRA_POSTURA);
		if (!(entity instanceof Player) && PercentHpGuard.enabled()) {
			int chain = PercentHpGuard.breakChain(now,
					entity.getPersistentData().m_128454_(BREAK_RECOVERED_AT),
					entity.getPersistentData().m_128451_(BREAK_CHAIN),
					TempoCombate.ticksDoServidor(resourceUnits,
					cfg.getPostureBreakChainWindowTicks()));
			entity.getPersistentData().m_128405_(BREAK_CHAIN, chain);
			stunTicks = PercentHpGuard.chainedStunTicks(stunTicks, chain,
					cfg.getPostureBreakChainStunFactor());
		}

		// The pool is emptied and the deadline set in converted ticks. Any protection is dropped,
		// and BREAK_STUN marks that this service added the stun, so clearBreakStun removes only
		// its own effect.
		setRemaining(entity, BigDecimal.ZERO);
		entity.getPersistentData().m_128356_(BROKEN_UNTIL,
				now + Math.max(0, TempoCombate.ticksDoServidor(resourceUnits, stunTicks)));
		entity.getPersistentData().m_128473_(PROTECTED_UNTIL);
		entity.getPersistentData().m_128379_(BREAK_STUN, true);
		if (entity instanceof ServerPlayer player) {
			ChampionsAirborneStun.begin(player, stunTicks);
		}
		entity.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), Math.max(0, stunTicks), 0,
				false, false, true));
		// Broken posture cancels blocking, drains stamina and starts the poise regen cooldown.
		if (entity instanceof Player player) {
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
				data.getStatus().setBlocking(false);
				// A stamina loss fraction of 1 or more empties stamina, and a fraction between 0
				// and 1 keeps 1 minus that share. Example: 0.25 keeps 75%. Zero or less leaves
				// stamina alone.
				double staminaLossFraction = cfg.staminaLostOnPostureBreak();
				if (staminaLossFraction >= 1.0) {
					data.getResources().setCurrentStaminaExact(BigDecimal.ZERO);
				} else if (staminaLossFraction > 0.0) {
					data.getResources().setCurrentStaminaExact(
							data.getResources().getCurrentStaminaExact()
							.multiply(BigDecimal.valueOf(1.0 - staminaLossFraction))
							.max(BigDecimal.ZERO));
				}
				// The same cooldown length feeds the stat cooldown and the visible effect, and the
				// player is synced at once so clients see the lost block and stamina.
				int cooldown = cfg.getPoiseRegenCooldown();
				data.getCooldowns().setCooldown("PoiseCooldown", cooldown);
				player.m_7292_(new MobEffectInstance(MainEffects.POISE_CD.get(), cooldown, 0,
						false, false, true));
				if (player instanceof ServerPlayer serverPlayer) {
					NetworkHandler.sendToTrackingEntityAndSelf(
							new StatsSyncS2C(serverPlayer), serverPlayer);
				}
			});
		} else if (entity instanceof Mob mob) {
			// The mob's AI flag and current target are saved before it is frozen, so
			// restoreMobState can give both back when the break ends.
			CompoundTag data = entity.getPersistentData();
			data.m_128379_(BREAK_NO_AI, mob.m_21525_());
			LivingEntity target = mob.m_5448_();
			if (target != null) data.m_128359_(BREAK_TARGET, target.m_20148_().toString());
			else data.m_128473_(BREAK_TARGET);
			mob.m_21557_(true);
			mob.m_21573_().m_26573_();
			mob.m_6710_(null);
		}
		emitPostureBreakFeedback(entity, attacker);
		MinecraftForge.EVENT_BUS.post(new ChampionsPostureBreakEvent(entity, attacker,
				hitId, maximum(entity), stunTicks));
		publish(entity);
	}

	/**
	 * Each call does exactly one of these: end an expired break, keep an active break pinned at
	 * zero, stay idle under protection, or regenerate. Breaks are checked first, so a broken
	 * entity never regenerates.
	 */
	public static void tick(LivingEntity entity) {
		if (!isSupported(entity) || !entity.m_6084_()) return;
		ensureInitialized(entity);
		CompoundTag data = entity.getPersistentData();
		long now = gameTime(entity);
		boolean resourceUnits = TempoCombate.postura();
		long brokenUntil = data.m_128454_(BROKEN_UNTIL);
		// A value of 0 means the entity never broke, so only a positive deadline that has passed
		// ends a break.
		if (brokenUntil > 0L && brokenUntil <= now) {
			data.m_128473_(BROKEN_UNTIL);
			restoreMobState(entity);
			clearBreakStun(entity);
			// The refill comes from LinhagemServico.voltaDaPostura, not always the full maximum.
			setRemaining(entity, LinhagemServico.voltaDaPostura(entity, maximum(entity)));
			int protectionBaseTicks = ConfigManager.getCombatConfig()
					.getPostureBreakProtectionTicks();
			// For non-players with PercentHpGuard, protection grows with the chain count, and the
			// recovery time is saved so the next break can tell whether it continues the chain.
			if (!(entity instanceof Player) && PercentHpGuard.enabled()) {
				protectionBaseTicks = PercentHpGuard.chainedProtectionTicks(protectionBaseTicks,
						data.m_128451_(BREAK_CHAIN),
						ConfigManager.getCombatConfig()
						.getPostureBreakChainProtectionTicks());
				data.m_128356_(BREAK_RECOVERED_AT, now);
			}
			data.m_128356_(PROTECTED_UNTIL, now + TempoCombate.ticksDoServidor(resourceUnits,
					protectionBaseTicks));
			MinecraftForge.EVENT_BUS.post(new ChampionsPostureRecoveredEvent(entity, maximum(entity)));
			publish(entity);
			return;
		}
		// Pins remaining at zero during the break, publishing only when the value actually
		// changes.
		if (brokenUntil > now) {
			if (remaining(entity).signum() > 0) {
				setRemaining(entity, BigDecimal.ZERO);
				publish(entity);
			}
			return;
		}
		if (data.m_128454_(PROTECTED_UNTIL) > now) return;

		if (entity instanceof Player player) {
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
			// Players do not regenerate while blocking or stunned, or until the regen cooldown,
			// converted through TempoCombate, has passed since the last posture damage.
			if (stats == null || stats.getStatus().isBlocking() || stats.getStatus()
					.isStunEffect() || entity.m_21023_(MainEffects.STUN.get())) return;
			if (now - data.m_128454_(DAMAGED_AT) < TempoCombate.ticksDoServidor(resourceUnits,
					ConfigManager.getCombatConfig().getPoiseRegenCooldown())) return;
			int regenSteps = TempoCombate.passos(resourceUnits);
			if (regenSteps <= 0) return;
			double regenMultiplier = LinhagemServico.fatorRegenGuarda(entity)
					* ChampionsDivinoApi.fatorRegenPostura(entity);
			if (regenMultiplier <= 0.0) return;

			BigDecimal maximum = maximum(entity);
			BigDecimal current = remaining(entity);
			if (current.compareTo(maximum) >= 0) return;

			// Each meditation level adds 5% to regeneration.
			int meditation = stats.getSkills().getSkillLevel("meditation");
			BigDecimal meditationBonus = BigDecimal.ONE;
			if (meditation > 0) {
				meditationBonus = meditationBonus.add(BigDecimal.valueOf(meditation)
						.multiply(BigDecimal.valueOf(0.05)));
			}
			int recoveryLevel = TickHandler.getTotalArmorEnchantmentLevel(
					MainEnchants.RESISTANCE_RECOVERY.get(), player);
			// Per step: maximum times 0.1 times the regen factors, meditation and armor bonus,
			// raised to at least 1, then divided by 20. Example: maximum 200, factor 1, meditation
			// 2 (1.1) and armor 1.0 give 22 / 20 = 1.1. The floor of 1 before dividing sets a
			// minimum of 0.05 per step.
			BigDecimal recovery = maximum.multiply(BigDecimal.valueOf(0.1 * regenMultiplier))
					.multiply(meditationBonus).multiply(BigDecimal.valueOf(
					TickHandler.getRecoveryMultiplier(recoveryLevel))).max(BigDecimal.ONE)
					.divide(BigDecimal.valueOf(20L), 24, RoundingMode.HALF_EVEN);
			if (regenSteps > 1) recovery = recovery.multiply(BigDecimal.valueOf(regenSteps));
			setRemaining(entity, current.add(recovery).min(maximum));
			publishIfChanged(entity);
		} else if (npcGuard(entity)) {
			// Non-players wait a fixed 60 ticks, converted through TempoCombate, after their last
			// posture damage, and do not regenerate while stunned.
			if (entity.m_21023_(MainEffects.STUN.get())) return;
			BigDecimal maximum = maximum(entity);
			BigDecimal current = remaining(entity);
			if (maximum.signum() <= 0 || current.compareTo(maximum) >= 0) return;
			if (now - data.m_128454_(DAMAGED_AT) < TempoCombate.ticksDoServidor(resourceUnits, 60)) return;
			int regenSteps = TempoCombate.passos(resourceUnits);
			if (regenSteps <= 0) return;
			double regenMultiplier = LinhagemServico.fatorRegenGuarda(entity);
			if (regenMultiplier <= 0.0) return;
			// Per step: maximum / 160, at least 0.05, times the lineage factor. Example: maximum
			// 320 gives 2, so 160 steps refill from empty; maximum 4 gives 0.025, raised to 0.05.
			BigDecimal recovery = maximum.divide(BigDecimal.valueOf(160L), 24,
					RoundingMode.HALF_EVEN).max(BigDecimal.valueOf(0.05))
					.multiply(BigDecimal.valueOf(regenMultiplier));
			if (regenSteps > 1) recovery = recovery.multiply(BigDecimal.valueOf(regenSteps));
			setRemaining(entity, current.add(recovery).min(maximum));
			publishIfChanged(entity);
		}
	}

	/**
	 * LOWEST priority runs after other handlers, so the amount seen here is final. LEGACY and
	 * SHADOW modes only clear the context. Champions NPCs and entities under exact health are
	 * skipped here.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()) return;
		if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
			clearHurtContext(event.getEntity());
			return;
		}
		if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.SHADOW) {
			clearHurtContext(event.getEntity());
			return;
		}
		if (ChampionsHybridNpcService.isChampionsNpc(event.getEntity())) return;
		if (!ChampionsExactHealthService.isExact(event.getEntity())) applyHurt(event);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
		// Only online players are ticked here; other entities need tick called elsewhere.
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) tick(player);
		// Prune stale hit records once per second.
		if (event.getServer().m_129921_() % 20L == 0L) {
			synchronized (APPLIED_HITS) {
				pruneMaps(event.getServer().m_129783_().m_46467_());
			}
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) return;
		event.getEntity().getPersistentData().m_128473_(CONTEXT_BASE);
		event.getEntity().getPersistentData().m_128473_(CONTEXT_KIND);
		forget(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		if (event.getEntity() instanceof LivingEntity living) forget(living.m_20148_());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() != null) forget(event.getEntity().m_20148_());
	}

	/**
	 * Empties all static maps so no records carry over to the next server start in the same JVM.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		synchronized (APPLIED_HITS) {
			APPLIED_HITS.clear();
			MULTI_HIT_TOTALS.clear();
		}
		LAST_PROTECTION_FEEDBACK.clear();
		LAST_REGEN_PUBLISH.clear();
	}

	/**
	 * Drops every hit record and throttle entry for one target UUID; a null UUID does nothing.
	 */
	public static void forget(UUID target) {
		if (target == null) return;
		synchronized (APPLIED_HITS) {
			APPLIED_HITS.keySet().removeIf(key -> key.target().equals(target));
			MULTI_HIT_TOTALS.keySet().removeIf(key -> key.target().equals(target));
		}
		LAST_PROTECTION_FEEDBACK.remove(target);
		LAST_REGEN_PUBLISH.remove(target);
	}

	/**
	 * Throttled per target to once every PROTECTION_FEEDBACK_INTERVAL ticks. Sound pitch varies
	 * between 1.05 and 1.15, and particles spawn at feedbackPoint.
	 */
	private static void emitProtectionFeedback(LivingEntity target, LivingEntity attacker) {
		if (target == null || target.m_9236_() == null || target.m_9236_().m_5776_()) return;
		long now = gameTime(target);
		Long last = LAST_PROTECTION_FEEDBACK.get(target.m_20148_());
		if (last != null && now - last < PROTECTION_FEEDBACK_INTERVAL) return;
		LAST_PROTECTION_FEEDBACK.put(target.m_20148_(), now);
		Vec3 point = feedbackPoint(target, attacker);
		target.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
				MainSounds.BLOCK1.get(), SoundSource.PLAYERS, 0.8F,
				1.05F + target.m_217043_().m_188501_() * 0.10F);
		if (target.m_9236_() instanceof ServerLevel level) {
			level.m_8767_(MainParticles.BLOCK_PARTICLE.get(), point.f_82479_,
					point.f_82480_, point.f_82481_, 0, 0.25D, 0.85D, 1.0D, 1.0D);
		}
	}

	public static void emitCastingProtectionFeedback(LivingEntity target, LivingEntity attacker) {
		emitProtectionFeedback(target, attacker);
	}

	/**
	 * Places the shatter effect on the side facing the attacker, or along the target's own view
	 * vector without one. It starts 12% of m_20206_() above the box centre and moves out
	 * horizontally by half of m_20205_() plus 0.35. The scale is the larger of m_20206_()/1.8 and
	 * m_20205_()/0.9, clamped to 1..3. Example: 3.6 and 1.2 give max(2.0, 1.33) = 2.0.
	 */
	private static void emitPostureBreakFeedback(LivingEntity target, LivingEntity attacker) {
		if (target == null || target.m_9236_() == null || target.m_9236_().m_5776_()) return;
		Vec3 center = target.m_20191_().m_82399_().m_82520_(0.0D, target.m_20206_() * 0.12D, 0.0D);
		Vec3 toTarget = attacker == null ? target.m_20154_()
				: attacker.m_146892_().m_82546_(center);
		Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
		// An attacker straight above or below gives a near-zero horizontal vector, which cannot be
		// normalized, so the view vector is used instead.
		if (horizontal.m_82556_() < 1.0e-6) horizontal = target.m_20154_();
		Vec3 point = center.m_82549_(horizontal.m_82541_()
				.m_82490_(target.m_20205_() * 0.50D + 0.35D));
		double scale = Math.max(1.0D, Math.min(3.0D, Math.max(
				target.m_20206_() / 1.8D, target.m_20205_() / 0.9D)));
		float pitch = 0.90F + target.m_217043_().m_188501_() * 0.10F;
		target.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
				MainSounds.UNBLOCK.get(), SoundSource.PLAYERS, 1.0F, pitch);
		if (target.m_9236_() instanceof ServerLevel level) {
			level.m_8767_(MainParticles.POSTURE_SHATTER.get(), point.f_82479_,
					point.f_82480_, point.f_82481_, 0, scale, 0.0D, 0.0D, 1.0D);
		}
	}

	/**
	 * A point 0.6 from the eye toward the attacker's box centre, lowered by 0.3. A near-zero
	 * direction falls back to the view vector.
	 */
	private static Vec3 feedbackPoint(LivingEntity target, LivingEntity attacker) {
		Vec3 eye = target.m_146892_();
		Vec3 toward = attacker == null ? target.m_20154_()
				: attacker.m_20191_().m_82399_().m_82546_(eye);
		if (toward.m_82556_() < 1.0e-6) toward = target.m_20154_();
		return eye.m_82549_(toward.m_82541_().m_82490_(0.60D)).m_82492_(0.0D, 0.30D, 0.0D);
	}

	/**
	 * Substrings of the lowercased ability id are checked first, in order, so "ki_beam" is BEAM
	 * because beam is tested before ki. Next come the mod's strike and ki damage types, with ki
	 * projectiles mapped by kind. A direct entity differing from the cause makes it PROJECTILE,
	 * and a living cause makes it MELEE. AREA is never returned here.
	 */
	public static SourceType classify(DamageSource source, String abilityId) {
		String ability = abilityId == null ? "" : abilityId.toLowerCase(Locale.ROOT);
		if (ability.contains("strike")) return SourceType.STRIKE;
		if (ability.contains("beam")) return SourceType.BEAM;
		if (ability.contains("wave")) return SourceType.WAVE;
		if (ability.contains("explosion") || ability.contains("blast")) return SourceType.EXPLOSION;
		if (ability.contains("ki") || ability.contains("kiblast")) return SourceType.KI;
		if (source == null) return SourceType.UNKNOWN;
		if (MainDamageTypes.isStrikeAttackDamage(source)) return SourceType.STRIKE;
		if (MainDamageTypes.isKiblastDamage(source)) {
			if (source.m_7640_() instanceof AbstractKiProjectile ki) {
				return switch (ki.getKiType()) {
					case WAVE -> SourceType.WAVE;
					case EXPLOSION -> SourceType.EXPLOSION;
					case DISK -> SourceType.PROJECTILE;
					default -> SourceType.KI;
				};
			}
			return SourceType.KI;
		}
		if (source.m_7640_() != null && source.m_7640_() != source.m_7639_()) return SourceType.PROJECTILE;
		if (source.m_7639_() instanceof LivingEntity) return SourceType.MELEE;
		return SourceType.UNKNOWN;
	}

	/**
	 * Any id containing one of the environmental words is excluded by substring match. Otherwise a
	 * living causing or direct entity, or one of the mod's ki or strike damage types, qualifies.
	 */
	public static boolean isCombatDamageSource(DamageSource source) {
		if (source == null) return false;
		String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
		if (id.contains("fall") || id.contains("fire") || id.contains("lava")
				|| id.contains("drown") || id.contains("lightning") || id.contains("cactus")
				|| id.contains("freeze") || id.contains("starve") || id.contains("wither")
				|| id.contains("out_of_world") || id.contains("cramming")
				|| id.contains("fly_into_wall") || id.contains("falling_block")) return false;
		return source.m_7639_() instanceof LivingEntity
				|| source.m_7640_() instanceof LivingEntity
				|| MainDamageTypes.isKiblastDamage(source)
				|| MainDamageTypes.isStrikeAttackDamage(source);
	}

	/**
	 * Trims, upper-cases and turns dashes and spaces into underscores, so "ki-blast" becomes
	 * KI_BLAST and maps to KI. Other names fall back to the enum constant name, else UNKNOWN.
	 */
	public static SourceType parseType(String value) {
		if (value == null || value.isBlank()) return SourceType.UNKNOWN;
		String key = value.trim().toUpperCase(Locale.ROOT)
				.replace('-', '_').replace(' ', '_');
		return switch (key) {
			case "NORMAL", "MELEE", "PLAYER", "COMBO", "DASH", "THROW", "GRAB_THROW" -> SourceType.MELEE;
			case "STRIKE", "STRIKE_ATTACK", "PHYSICAL_STRIKE" -> SourceType.STRIKE;
			case "KI", "KIBLAST", "KI_BLAST" -> SourceType.KI;
			case "BEAM", "KI_BEAM" -> SourceType.BEAM;
			case "WAVE", "KI_WAVE" -> SourceType.WAVE;
			case "PROJECTILE", "KI_PROJECTILE", "BALL", "DISK" -> SourceType.PROJECTILE;
			case "EXPLOSION", "BLAST", "AREA", "AOE" -> SourceType.EXPLOSION;
			default -> {
				try {
					yield SourceType.valueOf(key);
				} catch (IllegalArgumentException invalid) {
					yield SourceType.UNKNOWN;
				}
			}
		};
	}

	/**
	 * A distinct projectile's UUID is used, so repeated hurt events from one projectile share a
	 * hit id. Otherwise the id is hashed from causer, target and game time, so the same causer
	 * hitting the same target twice in one tick dedupes.
	 */
	private static UUID hitIdFor(LivingHurtEvent event) {
		DamageSource source = event.getSource();
		Entity projectile = source == null ? null : source.m_7640_();
		Entity causer = source == null ? null : source.m_7639_();
		if (projectile != null && projectile != causer && projectile != event.getEntity()) return projectile.m_20148_();
		String material = (causer == null ? "unknown" : causer.m_20148_().toString()) + ":"
				+ event.getEntity().m_20148_() + ":" + gameTime(event.getEntity());
		return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The same global times category factor that applyDamage uses; a null type counts as MELEE.
	 */
	public static BigDecimal contributionScale(SourceType type) {
		CombatConfig cfg = ConfigManager.getCombatConfig();
		return finite(cfg.getPoiseDamageMultiplier())
				.multiply(finite(categoryMultiplier(cfg, type == null ? SourceType.MELEE : type)));
	}

	/**
	 * KI and every other ranged kind share the ki multiplier; UNKNOWN uses 1.0.
	 */
	private static double categoryMultiplier(CombatConfig cfg, SourceType type) {
		return switch (type) {
			case STRIKE -> cfg.getPostureStrikeMultiplier();
			case KI, PROJECTILE, WAVE, BEAM, AREA, EXPLOSION -> cfg.getPostureKiMultiplier();
			case MELEE -> cfg.getPostureMeleeMultiplier();
			default -> 1.0;
		};
	}

	/**
	 * NaN and infinite values become 0, and negatives are raised to 0, so a bad config value can
	 * zero a multiplier but never flip its sign.
	 */
	private static BigDecimal finite(double value) {
		return Double.isFinite(value) ? BigDecimal.valueOf(Math.max(0.0, value)) : BigDecimal.ZERO;
	}

	private static BigDecimal normalize(BigDecimal value) {
		return ExactNumericPolicy.normalizeComputedDecimal(value)
				.max(BigDecimal.ZERO).stripTrailingZeros();
	}

	/**
	 * Caps the stored ability id at 128 characters after trimming; null or blank gives an empty
	 * string.
	 */
	private static String boundedAbility(String ability) {
		if (ability == null || ability.isBlank()) return "";
		String trimmed = ability.trim();
		return trimmed.length() <= 128 ? trimmed : trimmed.substring(0, 128);
	}

	/**
	 * Undoes a reservation. A hit id that was already recorded keeps its record and gets its
	 * previous total back. A new one loses both entries. Example: sub-hits already summed to 12,
	 * so a cancelled sub-hit restores 12 rather than deleting the total.
	 */
	private static void rollbackReservation(HitKey key, boolean multiHit, boolean alreadyPresent,
			BigDecimal previousCumulative) {
		synchronized (APPLIED_HITS) {
			if (multiHit) {
				if (alreadyPresent || previousCumulative != null && previousCumulative.signum() > 0) {
					MULTI_HIT_TOTALS.put(key, previousCumulative == null
							? BigDecimal.ZERO : previousCumulative);
				} else {
					MULTI_HIT_TOTALS.remove(key);
				}
			}
			if (!alreadyPresent) APPLIED_HITS.remove(key);
		}
	}

	/**
	 * Runs only when a break snapshot exists. The target is looked up by UUID in the server level,
	 * then among the level's players, and is set again only if it passes the m_6084_() check. Both
	 * keys are removed afterwards, so the restore happens once.
	 */
	private static void restoreMobState(LivingEntity entity) {
		if (!(entity instanceof Mob mob)) return;
		CompoundTag data = entity.getPersistentData();
		if (!data.m_128425_(BREAK_NO_AI, 1) && !data.m_128425_(BREAK_TARGET, 8)) return;
		mob.m_21557_(data.m_128471_(BREAK_NO_AI));
		String targetRaw = data.m_128461_(BREAK_TARGET);
		if (!targetRaw.isBlank() && entity.m_9236_() != null) {
			try {
				UUID targetId = UUID.fromString(targetRaw);
				Entity target = entity.m_9236_() instanceof ServerLevel level
						? level.m_8791_(targetId) : null;
				if (target == null) {
					for (Player player : entity.m_9236_().m_6907_()) {
						if (targetId.equals(player.m_20148_())) {
							target = player;
							break;
						}
					}
				}
				if (target instanceof LivingEntity living && living.m_6084_()) {
					mob.m_6710_(living);
				}
			} catch (IllegalArgumentException ignored) {
				// Corrupted persistent UUID must not undo the restored AI state.
			}
		}
		data.m_128473_(BREAK_NO_AI);
		data.m_128473_(BREAK_TARGET);
	}

	/**
	 * The stun effect is removed only when BREAK_STUN shows this service added it, leaving stuns
	 * from other sources alone; the airborne stun is always finished.
	 */
	private static void clearBreakStun(LivingEntity entity) {
		if (entity == null) return;
		CompoundTag data = entity.getPersistentData();
		if (data.m_128471_(BREAK_STUN)) entity.m_21195_(MainEffects.STUN.get());
		data.m_128473_(BREAK_STUN);
		ChampionsAirborneStun.finish(entity);
	}

	/**
	 * Normalizes and clamps to 0..maximum. Players are written through StatsData; others get the
	 * canonical string plus a saturated double mirror. No sync is sent here, so callers publish
	 * afterwards.
	 */
	private static void setRemaining(LivingEntity entity, BigDecimal exactRemaining) {
		BigDecimal maximum = maximum(entity);
		BigDecimal remaining = normalize(exactRemaining == null ? BigDecimal.ZERO : exactRemaining)
				.min(maximum.max(BigDecimal.ZERO));
		if (entity instanceof Player player) {
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data ->
					data.getResources().setCurrentPoiseExact(remaining));
		} else {
			CompoundTag data = entity.getPersistentData();
			data.m_128359_(CURRENT, canonical(remaining));
			data.m_128347_(LEGACY_CURRENT, ExactNumericPolicy.toDoubleSaturated(remaining));
		}
	}

	private static void clampRemaining(LivingEntity entity, BigDecimal maximum) {
		if (remaining(entity).compareTo(maximum) > 0) setRemaining(entity, maximum);
	}

	/**
	 * Full sync: a stats packet for players, a resource sync for NPCs, plus the exact-health sync
	 * either way.
	 */
	private static void publish(LivingEntity entity) {
		if (entity instanceof ServerPlayer player) {
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		} else {
			ChampionsHybridNpcService.syncResources(entity);
		}
		ChampionsExactHealthService.syncToTracking(entity);
	}

	/**
	 * Removing MAXIMUM before ensureInitialized makes maximum fall back to the profile, so the
	 * pool is rebuilt and refilled at the profile's value.
	 */
	public static void onProfileMaximumChanged(LivingEntity entity) {
		if (entity == null || entity instanceof Player) return;
		CompoundTag data = entity.getPersistentData();
		// Drop the stored maximum so it is recomputed from the profile.
		data.m_128473_(MAXIMUM);
		clearTemporaryState(entity, data);
		data.m_128473_(INITIALIZED);
		ensureInitialized(entity);
		setRemaining(entity, maximum(entity));
		publish(entity);
	}

	/**
	 * Shared cleanup: restores the mob snapshot, removes this service's stun, clears both
	 * deadlines and resets the feedback throttle.
	 */
	private static void clearTemporaryState(LivingEntity entity, CompoundTag data) {
		restoreMobState(entity);
		clearBreakStun(entity);
		data.m_128473_(BROKEN_UNTIL);
		data.m_128473_(PROTECTED_UNTIL);
		LAST_PROTECTION_FEEDBACK.remove(entity.m_20148_());
	}

	/**
	 * Deadlines further ahead than the longest configured stun, or the longest protection
	 * including a 16-step chain, plus 20 ticks of slack, are treated as invalid. So are break
	 * markers with no deadline. Example: stun ticks of 60 and 100 allow BROKEN_UNTIL up to now +
	 * 120.
	 */
	private static void sanitizeTemporalState(LivingEntity entity, CompoundTag data) {
		long now = gameTime(entity);
		CombatConfig cfg = ConfigManager.getCombatConfig();
		long maximumBreak = Math.max(cfg.getPvePostureBreakStunTicks(),
				cfg.getPvpPostureBreakStunTicks());
		long brokenUntil = data.m_128454_(BROKEN_UNTIL);
		long protectedUntil = data.m_128454_(PROTECTED_UNTIL);
		long maximumChain = PercentHpGuard.chainedProtectionTicks(0,
				16, cfg.getPostureBreakChainProtectionTicks());
		boolean invalid = brokenUntil > now + Math.max(20L, maximumBreak + 20L)
				|| protectedUntil > now + Math.max(20L,
				cfg.getPostureBreakProtectionTicks() + 20L + maximumChain)
				|| (brokenUntil <= 0L && data.m_128471_(BREAK_STUN))
				|| (brokenUntil <= 0L && (data.m_128425_(BREAK_NO_AI, 1)
				|| data.m_128425_(BREAK_TARGET, 8)));
		if (invalid) clearTemporaryState(entity, data);
	}

	/**
	 * Throttles regen syncs: while not full, a sync is skipped if the whole percent matches the
	 * last one sent within REGEN_PUBLISH_TICKS. Example: 151.5 of 200 is 75%. Reaching full always
	 * syncs and clears the record. The now >= last check forces a sync if the clock went
	 * backwards.
	 */
	private static void publishIfChanged(LivingEntity entity) {
		long now = entity.m_20194_() != null ? entity.m_20194_().m_129921_() : gameTime(entity);
		BigDecimal maximum = maximum(entity);
		BigDecimal remaining = remaining(entity);
		boolean full = remaining.compareTo(maximum) >= 0;
		long percent = maximum.signum() <= 0 ? 0L : remaining.multiply(ONE_HUNDRED)
				.divide(maximum, 0, RoundingMode.FLOOR).longValue();
		UUID uuid = entity.m_20148_();
		long[] last = LAST_REGEN_PUBLISH.get(uuid);
		if (!full && last != null && last[1] == percent
				&& now >= last[0] && now - last[0] < REGEN_PUBLISH_TICKS) {
			return;
		}
		if (full) {
			LAST_REGEN_PUBLISH.remove(uuid);
		} else {
			LAST_REGEN_PUBLISH.put(uuid, new long[]{now, percent});
		}
		if (entity instanceof ServerPlayer player) {
			StatsSyncGate.publishTransaction(
					player, PlayerSyncRevision.next(player), false);
		} else ChampionsHybridNpcService.syncResources(entity);
		ChampionsExactHealthService.syncToTracking(entity);
	}

	/**
	 * Returns null for a missing key or text that ExactNumericPolicy cannot parse.
	 */
	private static BigDecimal read(CompoundTag data, String key) {
		if (POSTURE_MEMO) return readMemo(data, key);
		if (data == null || !data.m_128425_(key, 8)) return null;
		try {
			return ExactNumericPolicy.parseDecimal(data.m_128461_(key));
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	/**
	 * Cached by String identity, so a hit needs the very same String object still in the tag, plus
	 * unchanged policy digits, scale and guard. The policy is read again after parsing, so a
	 * result from a policy change mid-parse is not cached. Unparsable text is cached as null too.
	 */
	static BigDecimal readMemo(CompoundTag data, String key) {
		Tag raw = data == null ? null : data.m_128423_(key);
		if (raw == null || raw.m_7060_() != 8) return null;
		String text = raw.m_7916_();
		int digits = ExactNumericPolicy.maxIntegerDigits();
		int scale = ExactNumericPolicy.decimalScale();
		int guard = ExactNumericPolicy.guardDigits();
		int slot = System.identityHashCode(text) & (PARSED.length - 1);
		ParsedDecimal cached = PARSED[slot];
		if (cached != null && cached.text() == text
				&& cached.digits() == digits && cached.scale() == scale
				&& cached.guard() == guard) return cached.value();
		BigDecimal parsed;
		try {
			parsed = ExactNumericPolicy.parseDecimal(text);
		} catch (IllegalArgumentException invalid) {
			parsed = null;
		}
		if (digits == ExactNumericPolicy.maxIntegerDigits()
				&& scale == ExactNumericPolicy.decimalScale()
				&& guard == ExactNumericPolicy.guardDigits()) {
			PARSED[slot] = new ParsedDecimal(text, parsed,
					digits, scale, guard);
		}
		return parsed;
	}

	private static String canonical(BigDecimal value) {
		return normalize(value).toPlainString();
	}

	/**
	 * 0 when the entity has no level, so every deadline check treats time as zero.
	 */
	private static long gameTime(LivingEntity entity) {
		return entity.m_9236_() == null ? 0L : entity.m_9236_().m_46467_();
	}

	/**
	 * The caller must hold the APPLIED_HITS lock. Records older than HIT_RETENTION_TICKS, or dated
	 * after now as after a clock reset, are removed. Multi-hit totals without a matching record
	 * are dropped, so the two maps keep the same keys.
	 */
	private static void pruneMaps(long now) {
		Iterator<Map.Entry<HitKey, Long>> iterator = APPLIED_HITS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<HitKey, Long> entry = iterator.next();
			if (now - entry.getValue() <= HIT_RETENTION_TICKS && now >= entry.getValue()) continue;
			MULTI_HIT_TOTALS.remove(entry.getKey());
			iterator.remove();
		}
		MULTI_HIT_TOTALS.keySet().removeIf(key -> !APPLIED_HITS.containsKey(key));
	}

	/**
	 * Each eviction scans the whole map for the oldest time, and the matching multi-hit total is
	 * dropped with it.
	 */
	private static void trimMaps() {
		while (APPLIED_HITS.size() > MAX_HITS) {
			HitKey oldest = APPLIED_HITS.entrySet().stream()
					.min(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
			if (oldest == null) break;
			APPLIED_HITS.remove(oldest);
			MULTI_HIT_TOTALS.remove(oldest);
		}
	}

	private record HitKey(UUID target, UUID hit) {}
	private record ParsedDecimal(String text, BigDecimal value, int digits, int scale, int guard) {}
	private record DoubleDecimal(long bits, BigDecimal value) {}

	/**
	 * capped marks the ranged kinds whose repeats under one hit id are summed and capped in
	 * applyDamage.
	 */
	public enum SourceType {
		MELEE(1.0, false), STRIKE(1.5, false), KI(0.65, true), PROJECTILE(0.65, true),
		WAVE(0.65, true), BEAM(0.65, true), AREA(0.65, true), EXPLOSION(0.65, true),
		UNKNOWN(1.0, false);

		private final double defaultMultiplier;
		private final boolean capped;
		SourceType(double defaultMultiplier, boolean capped) {
			this.defaultMultiplier = defaultMultiplier;
			this.capped = capped;
		}
		public double defaultMultiplier() { return defaultMultiplier; }
		public boolean capped() { return capped; }
	}

	/**
	 * rejected and duplicate report accepted=false. cancelled sets only cancelled. parried is
	 * accepted with nothing applied and calculated holding the amount the parry absorbed. accepted
	 * carries the applied and calculated amounts and may set capped and broke.
	 */
	public record Result(boolean accepted, boolean duplicate, boolean cancelled, boolean parried,
			BigDecimal applied, BigDecimal calculated, boolean capped, SourceType type,
			boolean broke) {
		static Result rejected() {
			return new Result(false, false, false, false, BigDecimal.ZERO, BigDecimal.ZERO,
					false, SourceType.UNKNOWN, false);
		}

		static Result duplicateResult() {
			return new Result(false, true, false, false, BigDecimal.ZERO,
					BigDecimal.ZERO, false, SourceType.UNKNOWN, false);
		}

		static Result cancelled(SourceType type) {
			return new Result(false, false, true, false, BigDecimal.ZERO,
					BigDecimal.ZERO, false, type, false);
		}

		static Result parried(BigDecimal calculated, SourceType type) {
			return new Result(true, false, false, true, BigDecimal.ZERO,
					calculated, false, type, false);
		}

		static Result accepted(BigDecimal applied, BigDecimal calculated, boolean capped,
				SourceType type) {
			return accepted(applied, calculated, capped, type, false);
		}

		static Result accepted(BigDecimal applied, BigDecimal calculated, boolean capped,
				SourceType type, boolean broke) {
			return new Result(true, false, false, false, applied, calculated, capped,
					type, broke);
		}
	}
}
