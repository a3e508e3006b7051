/*
 * Keeps timed, keyed numeric effects per entity UUID and per-attacker critical-hit marks in static
 * HashMaps that have no locking. apply validates a request, stores an Effect with an absolute
 * expiry tick, and for the speed kind also adds a multiplicative attribute modifier whose UUID
 * comes from the key. remove, clearNamespace, cleanup, logout and stop delete entries and take off
 * the matching speed modifiers. Combat code calls modify and penetration to scale a hit, then
 * committed afterwards to consume next_incoming effects and the critical mark. Forge event
 * handlers record critical hits, scale mining speed and expire entries every 20 ticks.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.DanoAviso;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatEffectsApi {
    /**
     * Keyed by the affected entity's UUID, then by effect key; each removal path drops an inner
     * map once it is empty, so EFFECTS.size() counts entities that still hold effects, which
     * room() relies on.
     */
    private static final Map<UUID, Map<String, Effect>> EFFECTS = new HashMap<>();
    /**
     * Attacker UUID to the target and tick of its last critical mark; a mark counts only during
     * the tick it was set.
     */
    private static final Map<UUID, Critical> CRITICAL = new HashMap<>();
    /**
     * apply checks this set and CombatEffectLimits.valid checks its own copy, so a new kind must
     * be added to both.
     */
    private static final Set<String> KINDS = Set.of("incoming","outgoing","next_incoming","penetration","own_penetration","speed","mining");
    /**
     * True only while damageFraction is inside its damage call; the finally block resets it.
     */
    private static boolean secondary;

    private ChampionsCombatEffectsApi() {}

    /**
     * Returns 0 when no server is running, so expiry comparisons then treat ticks as 0.
     */
    private static long tick() { var server = ServerLifecycleHooks.getCurrentServer(); return server == null ? 0L : server.m_129921_(); }
    /**
     * Guards every lookup and mutation behind a running server and its m_18695_ check.
     */
    private static boolean thread() { var server = ServerLifecycleHooks.getCurrentServer(); return server != null && server.m_18695_(); }

    /**
     * Returns null for a null or malformed UUID string, when the thread check fails, or when the
     * entity is not living; otherwise the first match found across all server levels.
     */
    private static LivingEntity entity(String value) {
        if (!thread() || value == null) return null;
        try { UUID id = UUID.fromString(value); for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().m_129785_()) { var entity = level.m_8791_(id); if (entity instanceof LivingEntity living) return living; } return null; }
        catch (IllegalArgumentException exception) { return null; }
    }

    /**
     * Hands the raw string to the server player list lookup; null when the thread check fails.
     */
    private static ServerPlayer player(String value) {
        if (!thread() || value == null) return null;
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(value);
    }

    /**
     * Accepts only namespace:path form up to 96 characters, e.g. "mymod:shield" passes while
     * "shield" or "MyMod:shield" fail.
     */
    private static boolean key(String value) { return value != null && value.length() <= 96 && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"); }
    private static BigDecimal value(String value) { return ExactNumericPolicy.parseDecimal(value); }

    /**
     * Returns false for a bad key or kind, seconds outside 1 to 600, a missing or dead entity, an
     * unparseable or out-of-range value, a malformed source UUID, or no room; re-applying a key
     * replaces the stored effect.
     */
    public static boolean apply(String entityId, String key, String kind, String rawValue, int seconds, String sourceId) {
        if (!key(key) || kind == null || !KINDS.contains(kind) || seconds < 1 || seconds > 600) return false;
        LivingEntity entity = entity(entityId);
        if (entity == null || !entity.m_6084_()) return false;
        try {
            BigDecimal amount = value(rawValue);
            if (!CombatEffectLimits.valid(key, kind, seconds, amount)) return false;
            // A null or empty source makes the effect apply against any other party; a malformed
            // UUID throws IllegalArgumentException, caught below.
            UUID source = sourceId == null || sourceId.isEmpty() ? null : UUID.fromString(sourceId);
            Map<String, Effect> values = EFFECTS.get(entity.m_20148_());
            // A new entity is refused once 4096 entities hold effects and a new key once the
            // entity holds 32; replacing an existing key is never refused by this check.
            if (!CombatEffectLimits.room(EFFECTS.size(), values == null ? 0 : values.size(), values != null, values != null && values.containsKey(key))) return false;
            if (values == null) { values = new HashMap<>(); EFFECTS.put(entity.m_20148_(), values); }
            // modifier(key) yields the same UUID for the same key, so the previous speed modifier
            // is taken off before the new one is added.
            Effect old = values.get(key); if (old != null && old.kind.equals("speed")) removeSpeed(entity, key);
            // Expiry is absolute: 30 seconds applied at tick 1000 gives until 1600.
            values.put(key, new Effect(kind, amount, tick() + seconds * 20L, source));
            // MULTIPLY_TOTAL with amount minus one scales the attribute by amount, e.g. 1.5 adds
            // 0.5 for a 1.5 times result and 0 zeroes it.
            if (kind.equals("speed")) { var attribute = entity.m_21051_(Attributes.f_22279_); if (attribute != null) attribute.m_22118_(new AttributeModifier(modifier(key), key, amount.doubleValue()-1D, AttributeModifier.Operation.MULTIPLY_TOTAL)); }
            return true;
        } catch (IllegalArgumentException exception) { return false; }
    }

    /**
     * Needs no live entity: the stored entry is removed even if the entity is gone, and the speed
     * modifier is taken off only when the entity is found.
     */
    public static boolean remove(String entityId, String key) {
        if (!thread() || !key(key)) return false;
        try { UUID id = UUID.fromString(entityId); Map<String, Effect> values = EFFECTS.get(id); if (values == null) return false; Effect old = values.remove(key); if (values.isEmpty()) EFFECTS.remove(id); if (old != null && old.kind.equals("speed")) removeSpeed(entity(entityId), key); return old != null; }
        catch (IllegalArgumentException exception) { return false; }
    }

    /**
     * Removes every key starting with the namespace plus a colon on every entity, so "mymod"
     * removes "mymod:shield" but not "mymod2:shield".
     */
    public static void clearNamespace(String namespace) {
        if (!thread() || namespace == null || !namespace.matches("[a-z0-9_.-]{1,48}")) return;
        Iterator<Map.Entry<UUID, Map<String, Effect>>> outer = EFFECTS.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<UUID, Map<String, Effect>> owner = outer.next(); Iterator<Map.Entry<String, Effect>> inner = owner.getValue().entrySet().iterator();
            while (inner.hasNext()) { Map.Entry<String, Effect> stored = inner.next(); if (stored.getKey().startsWith(namespace + ":")) { if (stored.getValue().kind.equals("speed")) removeSpeed(entity(owner.getKey().toString()), stored.getKey()); inner.remove(); } }
            if (owner.getValue().isEmpty()) outer.remove();
        }
    }

    /**
     * An entry that has expired but has not yet been swept by cleanup counts as inactive.
     */
    public static boolean active(String entityId, String key) { if (!thread()) return false; try { Map<String, Effect> values = EFFECTS.get(UUID.fromString(entityId)); Effect effect = values == null ? null : values.get(key); return effect != null && effect.until > tick(); } catch (IllegalArgumentException exception) { return false; } }
    /**
     * Rounds up to whole seconds: with until 1600, tick 1579 gives (21+19)/20 = 2 and tick 1581
     * gives 38/20 = 1; expired entries give 0.
     */
    public static int remainingSeconds(String entityId, String key) { if (!thread()) return 0; try { Map<String, Effect> values = EFFECTS.get(UUID.fromString(entityId)); Effect effect = values == null ? null : values.get(key); return effect == null ? 0 : (int)Math.max(0, (effect.until - tick() + 19) / 20); } catch (IllegalArgumentException exception) { return 0; } }

    /**
     * A name-based UUID gives the same modifier id for a key on every entity, so removeSpeed can
     * find it without storing it.
     */
    private static UUID modifier(String key) { return UUID.nameUUIDFromBytes(("champions:effect/" + key).getBytes(StandardCharsets.UTF_8)); }
    private static void removeSpeed(LivingEntity entity, String key) { if (entity == null) return; var attribute = entity.m_21051_(Attributes.f_22279_); if (attribute != null) attribute.m_22120_(modifier(key)); }

    /**
     * Multiplies the values of all unexpired effects of the kind whose source is null or equals
     * other; with other null only sourceless effects count, and no effects give 1, e.g. outgoing
     * 1.5 and 2 give 3.
     */
    private static BigDecimal factor(LivingEntity subject, LivingEntity other, String kind) {
        if (subject == null) return BigDecimal.ONE; Map<String, Effect> values = EFFECTS.get(subject.m_20148_()); if (values == null) return BigDecimal.ONE; BigDecimal result = BigDecimal.ONE; long current = tick();
        for (Effect effect : values.values()) if (effect.until > current && effect.kind.equals(kind) && (effect.source == null || other != null && effect.source.equals(other.m_20148_()))) result = result.multiply(effect.value);
        return result;
    }

    /**
     * Damage 100 with attacker outgoing 1.2, target incoming 0.5 and next_incoming 2 gives 120;
     * next_incoming is only consumed later by committed.
     */
    public static BigDecimal modify(LivingEntity attacker, LivingEntity target, BigDecimal damage) {
        BigDecimal result = damage.multiply(factor(attacker,target,"outgoing")).multiply(factor(target,attacker,"incoming")).multiply(factor(target,attacker,"next_incoming"));
        return ExactNumericPolicy.normalizeComputedDecimal(result);
    }

    /**
     * Takes the largest value rather than a product, from the target's penetration effects that
     * are sourceless or from this attacker and from the attacker's own_penetration; 0 when none
     * apply.
     */
    public static BigDecimal penetration(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null) return BigDecimal.ZERO; BigDecimal result = BigDecimal.ZERO; long current = tick();
        Map<String, Effect> target_values = EFFECTS.get(target.m_20148_()); if (target_values != null) for (Effect effect : target_values.values()) if (effect.until > current && effect.kind.equals("penetration") && (effect.source == null || effect.source.equals(attacker.m_20148_()))) result = result.max(effect.value);
        Map<String, Effect> own = EFFECTS.get(attacker.m_20148_()); if (own != null) for (Effect effect : own.values()) if (effect.until > current && effect.kind.equals("own_penetration")) result = result.max(effect.value);
        return result;
    }

    /**
     * Call after a hit lands; target must be non-null. It drops the target's matching
     * next_incoming effects, expired or not, then removes the attacker's critical mark, so only
     * the first call in the marking tick against that target returns true.
     */
    public static boolean committed(LivingEntity attacker, LivingEntity target) {
        Map<String, Effect> values = EFFECTS.get(target.m_20148_()); if (values != null) { values.values().removeIf(effect -> effect.kind.equals("next_incoming") && (effect.source == null || attacker != null && effect.source.equals(attacker.m_20148_()))); if (values.isEmpty()) EFFECTS.remove(target.m_20148_()); }
        if (attacker == null) return false; Critical critical = CRITICAL.remove(attacker.m_20148_()); return critical != null && critical.tick == tick() && critical.target.equals(target.m_20148_());
    }

    /**
     * Fraction must be above 0 and at most 1; 0.25 of a 400 maximum heals 100.
     */
    public static boolean healFraction(String id, String raw) { ServerPlayer target = player(id); if (target == null || !target.m_6084_()) return false; try { BigDecimal fraction = value(raw); return fraction.signum() > 0 && fraction.compareTo(BigDecimal.ONE) <= 0 && ChampionsExactHealthService.heal(target, ChampionsExactHealthService.maximum(target).multiply(fraction)); } catch (IllegalArgumentException exception) { return false; } }
    /**
     * Negative damage is clamped to 0 before the fraction is applied.
     */
    public static boolean healFromDamage(String id, String rawDamage, String rawFraction) { ServerPlayer target = player(id); if (target == null || !target.m_6084_()) return false; try { BigDecimal fraction = value(rawFraction); return fraction.signum() > 0 && fraction.compareTo(BigDecimal.ONE) <= 0 && ChampionsExactHealthService.heal(target, value(rawDamage).max(BigDecimal.ZERO).multiply(fraction)); } catch (IllegalArgumentException exception) { return false; } }
    /**
     * The fraction is not range-checked; 0.5 with 300 of 1000 health returns true.
     */
    public static boolean healthBelow(String id, String rawFraction) { ServerPlayer target = player(id); if (target == null) return false; try { return ChampionsExactHealthService.current(target).compareTo(ChampionsExactHealthService.maximum(target).multiply(value(rawFraction))) < 0; } catch (IllegalArgumentException exception) { return false; } }
    /**
     * Removes at most one effect: first a vanilla effect whose m_19486_ is false, iterating a copy
     * because removal changes the list; only if none, the first live custom debuff in HashMap
     * order.
     */
    public static boolean cleanseOne(String id) {
        ServerPlayer target = player(id); if (target == null) return false;
        for (var effect : new ArrayList<>(target.m_21220_())) if (!effect.m_19544_().m_19486_()) return target.m_21195_(effect.m_19544_());
        Map<String, Effect> values = EFFECTS.get(target.m_20148_()); if (values != null) for (var entry : values.entrySet()) if (entry.getValue().until > tick() && CombatEffectLimits.debuff(entry.getValue().kind, entry.getValue().value)) return remove(target.m_20148_().toString(), entry.getKey());
        return false;
    }
    /**
     * Works on any living entity, not only players, and ignores custom effects that have expired
     * but are not yet swept.
     */
    public static boolean hasDebuff(String id) { LivingEntity entity = entity(id); if (entity == null) return false; if (entity.m_21220_().stream().anyMatch(effect -> !effect.m_19544_().m_19486_())) return true; Map<String, Effect> values = EFFECTS.get(entity.m_20148_()); return values != null && values.values().stream().anyMatch(effect -> effect.until > tick() && CombatEffectLimits.debuff(effect.kind, effect.value)); }

    /**
     * Deals a share of the target's maximum health as extra damage, refusing self-hits, targets in
     * another level, dead targets and targets for which ArtefatosCombate.ehChefe is true.
     */
    public static boolean damageFraction(String attackerId, String targetId, String rawFraction) {
        // Blocks re-entry while the secondary hit itself is being dealt.
        if (secondary) return false; ServerPlayer attacker = player(attackerId); LivingEntity target = entity(targetId); if (attacker == null || target == null || attacker == target || attacker.m_9236_() != target.m_9236_() || !target.m_6084_()) return false; if (ArtefatosCombate.ehChefe(target)) return false;
        // With PercentHpGuard enabled, targets where PlanetPower.scaled is true are refused and
        // the amount comes from PercentHpGuard.share; otherwise 0.1 of a 500 maximum gives 50.
        // When the guard is on and DanoAviso.cortou compares the unguarded and actual amounts and
        // returns true, DanoAviso.limitado is told.
        try { BigDecimal fraction = value(rawFraction); if (fraction.signum() <= 0 || fraction.compareTo(BigDecimal.ONE) > 0) return false; if (PercentHpGuard.enabled() && PlanetPower.scaled(target)) return false; BigDecimal raw = PercentHpGuard.enabled() ? PercentHpGuard.share(ChampionsExactHealthService.maximum(target), fraction.doubleValue(), PercentHpGuard.strongestHit(attacker), 40.0D, 1.0D) : ChampionsExactHealthService.maximum(target).multiply(fraction); if (raw.signum() <= 0) return false; secondary = true; boolean ok = ChampionsExactHealthService.damage(attacker, target, raw, attacker.m_269291_().m_269075_(attacker), true, UUID.randomUUID(), "champions:script_secondary"); if (ok && PercentHpGuard.enabled() && DanoAviso.cortou(ChampionsExactHealthService.maximum(target).multiply(fraction), raw)) DanoAviso.limitado(attacker, raw); return ok; }
        catch (IllegalArgumentException exception) { return false; }
        finally { secondary = false; }
    }

    /**
     * Unlike committed, only reads the mark and leaves it in place.
     */
    public static boolean critico(LivingEntity attacker, LivingEntity target) { if (attacker == null || target == null || !thread()) return false; Critical critical = CRITICAL.get(attacker.m_20148_()); return critical != null && critical.tick == tick() && critical.target.equals(target.m_20148_()); }
    /**
     * Passing active false clears any mark for this attacker.
     */
    public static void markCritical(Player attacker, Entity target, boolean active) { if (!thread()) return; if (active) CRITICAL.put(attacker.m_20148_(), new Critical(target.m_20148_(), tick())); else CRITICAL.remove(attacker.m_20148_()); }
    /**
     * Lowest priority so it reads the result left by other handlers; ALLOW, or DEFAULT on a
     * vanilla critical, counts as a critical.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void critical(CriticalHitEvent event) { if (event.getEntity().m_9236_().f_46443_) return; markCritical(event.getEntity(), event.getTarget(), event.getResult() == Event.Result.ALLOW || event.getResult() == Event.Result.DEFAULT && event.isVanillaCritical()); }
    /**
     * Passing a null other means only sourceless mining effects apply; factor 2 turns 4.0 into
     * 8.0, capped at Float.MAX_VALUE.
     */
    @SubscribeEvent public static void mining(PlayerEvent.BreakSpeed event) { if (!event.getEntity().m_9236_().f_46443_) event.setNewSpeed((float)Math.min(Float.MAX_VALUE, event.getNewSpeed() * factor(event.getEntity(), null, "mining").doubleValue())); }
    /**
     * Sweeps once every 20 ticks at END, dropping critical marks more than one tick old and
     * expired effects with their speed modifiers; until a sweep, a speed modifier can outlast its
     * effect by up to 19 ticks.
     */
    @SubscribeEvent public static void cleanup(TickEvent.ServerTickEvent event) { if (event.phase != TickEvent.Phase.END || tick() % 20L != 0L) return; long current = tick(); CRITICAL.values().removeIf(value -> current - value.tick > 1L); Iterator<Map.Entry<UUID, Map<String, Effect>>> outer = EFFECTS.entrySet().iterator(); while (outer.hasNext()) { Map.Entry<UUID, Map<String, Effect>> owner = outer.next(); Iterator<Map.Entry<String, Effect>> effects = owner.getValue().entrySet().iterator(); while (effects.hasNext()) { Map.Entry<String, Effect> effect = effects.next(); if (effect.getValue().until <= current) { if (effect.getValue().kind.equals("speed")) removeSpeed(entity(owner.getKey().toString()), effect.getKey()); effects.remove(); } } if (owner.getValue().isEmpty()) outer.remove(); } }
    /**
     * Drops the player's own effects and speed modifiers, then every effect elsewhere sourced from
     * this player, then its critical mark.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_(); Map<String, Effect> values = EFFECTS.remove(id); if (values != null) values.forEach((key, effect) -> { if (effect.kind.equals("speed")) removeSpeed(event.getEntity(), key); }); removeSourceEffects(EFFECTS, id, (owner, key) -> removeSpeed(entity(owner.toString()), key)); CRITICAL.remove(id); }

    /**
     * Takes the map and a callback as parameters, calling the callback only for speed effects
     * before each removal and dropping owners left empty.
     */
    static void removeSourceEffects(Map<UUID, Map<String, Effect>> values, UUID source, BiConsumer<UUID,String> cleanup) { Iterator<Map.Entry<UUID, Map<String, Effect>>> outer = values.entrySet().iterator(); while (outer.hasNext()) { Map.Entry<UUID, Map<String, Effect>> owner = outer.next(); Iterator<Map.Entry<String, Effect>> effects = owner.getValue().entrySet().iterator(); while (effects.hasNext()) { Map.Entry<String, Effect> effect = effects.next(); if (!source.equals(effect.getValue().source)) continue; if (effect.getValue().kind.equals("speed")) cleanup.accept(owner.getKey(), effect.getKey()); effects.remove(); } if (owner.getValue().isEmpty()) outer.remove(); } }
    /**
     * The maps are static and outlive a server instance, so everything is reset when it stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { EFFECTS.clear(); CRITICAL.clear(); secondary = false; }
    /**
     * until is an absolute server tick; a null source matches any other party.
     */
    record Effect(String kind, BigDecimal value, long until, UUID source) {}
    private record Critical(UUID target, long tick) {}
}
