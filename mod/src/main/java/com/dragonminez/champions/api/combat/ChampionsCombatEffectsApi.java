/*
 * Keeps timed, per-entity combat modifiers keyed by a namespaced id and applies them to damage,
 * armour penetration, movement speed and mining speed, alongside helpers for healing, cleansing
 * and scripted percentage damage. Entries live in EFFECTS by target UUID and then id; apply and
 * remove change them, while modify, penetration and factor read only the ones still unexpired at
 * the current tick. Critical hits are recorded per attacker by the CriticalHitEvent handler and
 * are then either read by critico or consumed by committed within the same tick. Speed entries
 * also place an attribute modifier whose UUID derives from the id, so every path that drops a
 * speed entry also removes that modifier. Periodic cleanup, logout and server stop prune the
 * shared static maps.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Static-only holder subscribed to the Forge event bus; all state lives in static maps shared
 * across the whole server.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatEffectsApi {

    /**
     * One stored modifier: kind is one of KINDS, value is the multiplier or penetration amount,
     * until is the tick at which it stops counting, and a non-null source limits it to
     * interactions with that entity.
     */
    record Effect(String kind, BigDecimal value, long until, UUID source) {
    }

    /**
     * Target and tick of an attacker's last critical; it only matches within that same tick.
     */
    private record Critical(UUID target, long tick) {
    }
    /**
     * Inner maps are removed as soon as they empty, so the outer size counts only targets that
     * hold entries, which the room check in apply relies on.
     */
    private static final Map<UUID, Map<String, Effect>> EFFECTS = new HashMap<>();
    private static final Map<UUID, Critical> CRITICAL = new HashMap<>();
    /**
     * Accepted kinds; apply rejects anything else.
     */
    private static final Set<String> KINDS = Set.of(
            "incoming",
            "outgoing",
            "next_incoming",
            "penetration",
            "speed",
            "mining"
    );
    // Guards against re-entrant damage while a secondary hit is being dealt.
    private static boolean secondary;

    private ChampionsCombatEffectsApi() {
    }

    /**
     * Falls back to 0 with no server; expiry maths treats this value as ticks at 20 per second.
     */
    private static long tick() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? 0 : s.m_129921_();
    }

    /**
     * True only when a server exists and m_18695_ holds for it; most lookups and mutations below
     * return early otherwise.
     */
    private static boolean thread() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s != null && s.m_18695_();
    }

    /**
     * Scans every server level in turn and returns the first living match; a null string, a
     * malformed UUID or a failed thread check all yield null.
     */
    private static LivingEntity entity(String uuid) {
        if (!thread() || uuid == null) return null;
        try {
            UUID id = UUID.fromString(uuid);
            for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
                if (level.m_8791_(id) instanceof LivingEntity living) return living;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    private static ServerPlayer player(String name) {
        return thread() && name != null ? ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(name) : null;
    }

    /**
     * Ids must look like namespace:path in lower case and be at most 96 characters, so
     * "mymod:burn" passes while "MyMod:burn" or "burn" fail.
     */
    private static boolean key(String id) {
        return id != null && id.length() <= 96 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static BigDecimal value(String raw) {
        return ExactNumericPolicy.parseDecimal(raw);
    }

    /**
     * Adds or replaces effect id on the target for 1 to 600 seconds, returning false on any
     * rejected input. The value is parsed exactly and checked by valid, then room receives the
     * global target count, this target's count, whether it has entries and whether this id is a
     * replacement. Expiry is the current tick plus seconds times 20, so 3 seconds at tick 1000
     * ends at tick 1060. An unparsable value or malformed source UUID lands in the catch.
     */
    public static boolean apply(String target, String id, String kind, String raw, int seconds, String source) {
        if (!key(id) || kind == null || !KINDS.contains(kind) || seconds < 1 || seconds > 600) return false;
        LivingEntity living = entity(target);
        if (living == null || !living.m_6084_()) return false;
        try {
            BigDecimal v = value(raw);
            if (!CombatEffectLimits.valid(id, kind, seconds, v)) return false;
            UUID owner = source == null || source.isEmpty() ? null : UUID.fromString(source);
            Map<String, Effect> map = EFFECTS.get(living.m_20148_());
            if (!CombatEffectLimits.room(EFFECTS.size(), map == null ? 0 : map.size(), map != null, map != null && map.containsKey(id))) return false;
            if (map == null) EFFECTS.put(living.m_20148_(), map = new HashMap<>());
            Effect previous = map.get(id);
            // The old speed modifier is dropped first because the same id maps to the same
            // modifier UUID through modifier().
            if (previous != null && previous.kind.equals("speed")) removeSpeed(living, id);
            map.put(id, new Effect(kind, v, tick() + seconds * 20L, owner));
            if (kind.equals("speed")) {
                AttributeInstance attribute = living.m_21051_(Attributes.f_22279_);
                // The modifier carries value minus one under MULTIPLY_TOTAL, so 1.5 adds 0.5 for
                // 1.5 times speed and 0.8 adds -0.2 for 80 percent.
                if (attribute != null) attribute.m_22118_(new AttributeModifier(modifier(id), id, v.doubleValue() - 1.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Returns true only if the effect existed; the emptied inner map is dropped, and a speed entry
     * also loses its modifier on the live entity when that entity can still be found.
     */
    public static boolean remove(String target, String id) {
        if (!thread() || !key(id)) return false;
        try {
            UUID uuid = UUID.fromString(target);
            Map<String, Effect> map = EFFECTS.get(uuid);
            if (map == null) return false;
            Effect old = map.remove(id);
            if (map.isEmpty()) EFFECTS.remove(uuid);
            if (old != null && old.kind.equals("speed")) removeSpeed(entity(target), id);
            return old != null;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Drops every effect whose id starts with namespace plus a colon across all targets, so
     * "mymod" clears "mymod:burn" but not "mymodx:burn", removing speed modifiers and pruning
     * emptied targets as it goes.
     */
    public static void clearNamespace(String namespace) {
        if (!thread() || namespace == null || !namespace.matches("[a-z0-9_.-]{1,48}")) return;
        var entities = EFFECTS.entrySet().iterator();
        while (entities.hasNext()) {
            var entry = entities.next();
            var effects = entry.getValue().entrySet().iterator();
            while (effects.hasNext()) {
                var effect = effects.next();
                if (effect.getKey().startsWith(namespace + ":")) {
                    if (effect.getValue().kind.equals("speed")) removeSpeed(entity(entry.getKey().toString()), effect.getKey());
                    effects.remove();
                }
            }
            if (entry.getValue().isEmpty()) entities.remove();
        }
    }

    /**
     * Entries that have expired but are not yet pruned by cleanup count as inactive.
     */
    public static boolean active(String target, String id) {
        if (!thread()) return false;
        try {
            Map<String, Effect> map = EFFECTS.get(UUID.fromString(target));
            Effect e = map == null ? null : map.get(id);
            return e != null && e.until > tick();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public static int remainingSeconds(String target, String id) {
        if (!thread()) return 0;
        try {
            Map<String, Effect> map = EFFECTS.get(UUID.fromString(target));
            Effect e = map == null ? null : map.get(id);
            // Rounds remaining ticks up to whole seconds: 21 ticks left gives (21+19)/20 = 2,
            // exactly 20 gives 1, and a past expiry clamps to 0.
            return e == null ? 0 : (int) Math.max(0, (e.until - tick() + 19) / 20);
        } catch (IllegalArgumentException invalid) {
            return 0;
        }
    }

    /**
     * Name-based UUID, so a given id always yields the same modifier UUID and removal can find it
     * without storing it.
     */
    private static UUID modifier(String id) {
        return UUID.nameUUIDFromBytes(("champions:effect/" + id)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void removeSpeed(LivingEntity target, String id) {
        if (target == null) return;
        AttributeInstance a = target.m_21051_(Attributes.f_22279_);
        if (a != null) a.m_22120_(modifier(id));
    }

    /**
     * Multiplies the values of every unexpired effect of that kind on target that is either
     * sourceless or sourced by source, so values 1.2 and 0.5 give 0.6 and none gives 1. A null
     * source matches only sourceless effects.
     */
    private static BigDecimal factor(LivingEntity target, LivingEntity source, String kind) {
        if (target == null) return BigDecimal.ONE;
        Map<String, Effect> map = EFFECTS.get(target.m_20148_());
        if (map == null) return BigDecimal.ONE;
        BigDecimal result = BigDecimal.ONE;
        long now = tick();
        for (Effect e : map.values()) {
            if (e.until <= now || !e.kind.equals(kind)) continue;
            if (e.source == null || source != null && e.source.equals(source.m_20148_())) {
                result = result.multiply(e.value);
            }
        }
        return result;
    }

    /**
     * Combines the attacker's outgoing effects tied to this target with the target's incoming and
     * next_incoming effects tied to this attacker; damage 100 with outgoing 1.5 and incoming 0.8
     * gives 120 before normalisation. next_incoming entries are only read here and are removed by
     * committed.
     */
    public static BigDecimal modify(LivingEntity attacker, LivingEntity target, BigDecimal damage) {
        return ExactNumericPolicy.normalizeComputedDecimal(damage
                .multiply(factor(attacker, target, "outgoing"))
                .multiply(factor(target, attacker, "incoming"))
                .multiply(factor(target, attacker, "next_incoming")));
    }

    /**
     * Takes the largest matching penetration value rather than the sum, so 0.2 and 0.5 give 0.5,
     * and no match gives 0.
     */
    public static BigDecimal penetration(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null) return BigDecimal.ZERO;
        Map<String, Effect> map = EFFECTS.get(target.m_20148_());
        if (map == null) return BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (Effect e : map.values()) {
            if (e.until > tick() && e.kind.equals("penetration")
                    && (e.source == null || e.source.equals(attacker.m_20148_()))) {
                amount = amount.max(e.value);
            }
        }
        return amount;
    }

    /**
     * Removes the target's sourceless or attacker-sourced next_incoming effects, expired or not,
     * then pops the attacker's critical and reports whether it was this tick against this target;
     * because of the pop, a second call in the same tick returns false.
     */
    public static boolean committed(LivingEntity attacker, LivingEntity target) {
        Map<String, Effect> map = EFFECTS.get(target.m_20148_());
        if (map != null) {
            map.values().removeIf(e -> e.kind.equals("next_incoming") && (e.source == null
                    || attacker != null && e.source.equals(attacker.m_20148_())));
            if (map.isEmpty()) EFFECTS.remove(target.m_20148_());
        }
        if (attacker == null) return false;
        Critical c = CRITICAL.remove(attacker.m_20148_());
        return c != null && c.tick == tick() && c.target.equals(target.m_20148_());
    }

    /**
     * Heals by fraction of maximum health with the fraction in (0, 1], so 0.25 of a 200 maximum
     * heals 50.
     */
    public static boolean healFraction(String name, String fraction) {
        ServerPlayer p = player(name);
        if (p == null || !p.m_6084_()) return false;
        try {
            BigDecimal f = value(fraction);
            return f.signum() > 0 && f.compareTo(BigDecimal.ONE) <= 0
                    && com.dragonminez.common.numeric.ChampionsExactHealthService.heal(p,
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(p).multiply(f));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Negative amounts are clamped to 0 before scaling; amount 80 with fraction 0.5 heals 40.
     */
    public static boolean healFromDamage(String name, String amount, String fraction) {
        ServerPlayer p = player(name);
        if (p == null || !p.m_6084_()) return false;
        try {
            BigDecimal f = value(fraction);
            return f.signum() > 0 && f.compareTo(BigDecimal.ONE) <= 0
                    && com.dragonminez.common.numeric.ChampionsExactHealthService.heal(
                            p, value(amount).max(BigDecimal.ZERO).multiply(f));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Strict comparison, so at 100 of 200 health a fraction of 0.5 gives false.
     */
    public static boolean healthBelow(String name, String fraction) {
        ServerPlayer p = player(name);
        if (p == null) return false;
        try {
            return com.dragonminez.common.numeric.ChampionsExactHealthService.current(p).compareTo(
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(p).multiply(value(fraction))) < 0;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Removes at most one thing: first the first vanilla effect, in collection order, whose
     * m_19486_ is false, iterating a copy so the removal does not disturb the loop; only if none
     * exists, the first unexpired stored effect that debuff flags, in map order.
     */
    public static boolean cleanseOne(String name) {
        ServerPlayer p = player(name);
        if (p == null) return false;
        for (MobEffectInstance effect : new ArrayList<>(p.m_21220_())) {
            if (!effect.m_19544_().m_19486_()) return p.m_21195_(effect.m_19544_());
        }

        Map<String, Effect> map = EFFECTS.get(p.m_20148_());
        if (map != null) {
            for (var effect : map.entrySet()) {
                if (effect.getValue().until > tick()
                        && CombatEffectLimits.debuff(effect.getValue().kind, effect.getValue().value)) {
                    // Returning right away stops the loop from continuing over the map that remove
                    // has just changed.
                    return remove(p.m_20148_().toString(), effect.getKey());
                }
            }
        }
        return false;
    }

    /**
     * Read-only version of cleanseOne's two tests, usable on any living entity rather than only a
     * named player.
     */
    public static boolean hasDebuff(String target) {
        LivingEntity living = entity(target);
        if (living == null) return false;
        if (living.m_21220_().stream().anyMatch(effect -> !effect.m_19544_().m_19486_())) return true;
        Map<String, Effect> map = EFFECTS.get(living.m_20148_());
        return map != null && map.values().stream().anyMatch(effect -> effect.until > tick()
                && CombatEffectLimits.debuff(effect.kind, effect.value));
    }

    /**
     * Deals fraction, in (0, 1], of the target's maximum health as damage from the player,
     * refusing self-hits, different levels, dead targets and targets ehChefe flags. With
     * PercentHpGuard enabled, PlanetPower-scaled targets are skipped and the amount comes from
     * share using the player's strongest hit and the constants 40.0 and 1.0 instead of the plain
     * product.
     */
    public static boolean damageFraction(String name, String target, String fraction) {
        if (secondary) return false;
        ServerPlayer p = player(name);
        LivingEntity living = entity(target);
        if (p == null || living == null || p == living || p.m_9236_() != living.m_9236_() || !living.m_6084_()) {
            return false;
        }
        if (com.dragonminez.champions.artefatos.ArtefatosCombate.ehChefe(living)) return false;
        try {
            BigDecimal f = value(fraction);
            if (f.signum() <= 0 || f.compareTo(BigDecimal.ONE) > 0) return false;
            if (com.dragonminez.champions.combat.PercentHpGuard.enabled()
                    && com.dragonminez.champions.planet.PlanetPower.scaled(living)) return false;
            BigDecimal amount = com.dragonminez.champions.combat.PercentHpGuard.enabled()
                    ? com.dragonminez.champions.combat.PercentHpGuard.share(
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(living),
                    f.doubleValue(), com.dragonminez.champions.combat.PercentHpGuard.strongestHit(p),
                    40.0,
                    1.0)
                    : com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(living).multiply(f);
            if (amount.signum() <= 0) return false;
            // Set before damage is dealt so any nested damageFraction call during it returns at
            // the first check; the finally block clears the flag on every path.
            secondary = true;
            return com.dragonminez.common.numeric.ChampionsExactHealthService.damage(p, living, amount,
                    p.m_269291_().m_269075_(p), true, UUID.randomUUID(), "champions:script_secondary");
        } catch (IllegalArgumentException invalid) {
            return false;
        } finally {
            secondary = false;
        }
    }

    /**
     * Same test as committed but leaves the record in place.
     */
    public static boolean critico(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null || !thread()) return false;
        Critical c = CRITICAL.get(attacker.m_20148_());
        return c != null && c.tick == tick() && c.target.equals(target.m_20148_());
    }

    /**
     * A non-critical swing clears any older record so it cannot match a later check.
     */
    public static void markCritical(Player player, Entity target, boolean critical) {
        if (!thread()) return;
        if (critical) CRITICAL.put(player.m_20148_(), new Critical(target.m_20148_(), tick()));
        else CRITICAL.remove(player.m_20148_());
    }

    /**
     * LOWEST priority so the result is read after other handlers set it: ALLOW counts as critical,
     * DEFAULT defers to the vanilla check, anything else counts as none. Skipped when f_46443_ is
     * set on the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void critical(CriticalHitEvent e) {
        if (e.getEntity().m_9236_().f_46443_) return;
        markCritical(e.getEntity(), e.getTarget(),
                e.getResult() == Event.Result.ALLOW || e.getResult() == Event.Result.DEFAULT && e.isVanillaCritical());
    }

    @SubscribeEvent
    public static void mining(PlayerEvent.BreakSpeed e) {
        if (!e.getEntity().m_9236_().f_46443_) {
            // Only sourceless mining effects match because the source is null; the product is
            // capped at Float.MAX_VALUE before narrowing.
            e.setNewSpeed((float) Math.min(Float.MAX_VALUE, e.getNewSpeed() * factor(e.getEntity(), null, "mining").doubleValue()));
        }
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ServerTickEvent e) {
        // Runs every 20 ticks in the end phase, so expired entries can linger that long; readers
        // ignore them by comparing until with the tick.
        if (e.phase != TickEvent.Phase.END || tick() % 20 != 0) return;
        long now = tick();
        // Criticals more than one tick old can no longer match, since matches need the same tick.
        CRITICAL.values().removeIf(c -> now - c.tick > 1);
        var entities = EFFECTS.entrySet().iterator();
        while (entities.hasNext()) {
            var entry = entities.next();
            var effects = entry.getValue().entrySet().iterator();
            while (effects.hasNext()) {
                var effect = effects.next();
                if (effect.getValue().until <= now) {
                    if (effect.getValue().kind.equals("speed")) removeSpeed(entity(entry.getKey().toString()), effect.getKey());
                    effects.remove();
                }
            }
            if (entry.getValue().isEmpty()) entities.remove();
        }
    }

    /**
     * Clears the player's own effects and speed modifiers, then every effect they sourced on other
     * targets, then their critical record.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().m_20148_();
        Map<String, Effect> map = EFFECTS.remove(id);
        if (map != null) map.forEach((key, value) -> {
            if (value.kind.equals("speed")) removeSpeed(e.getEntity(), key);
        });
        removeSourceEffects(EFFECTS, id, (target, key) -> removeSpeed(entity(target.toString()), key));
        CRITICAL.remove(id);
    }

    /**
     * Removes from every target each effect whose source equals the given UUID, calling the
     * callback with target UUID and effect id for speed entries before removal; sourceless effects
     * never match because equals is called on source.
     */
    static void removeSourceEffects(
            Map<UUID, Map<String, Effect>> effectsByTarget, UUID source, java.util.function.BiConsumer<UUID, String> removeSpeed) {
        var targets = effectsByTarget.entrySet().iterator();
        while (targets.hasNext()) {
            var target = targets.next();
            var effects = target.getValue().entrySet().iterator();
            while (effects.hasNext()) {
                var effect = effects.next();
                if (!source.equals(effect.getValue().source)) continue;
                if (effect.getValue().kind.equals("speed")) removeSpeed.accept(target.getKey(), effect.getKey());
                effects.remove();
            }
            if (target.getValue().isEmpty()) targets.remove();
        }
    }

    /**
     * Resets all static state so nothing carries over to a later server in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        EFFECTS.clear();
        CRITICAL.clear();
        secondary = false;
    }
}
