/*
 * Keeps duel bosses from being hurt or killed unless an optional core duel API allows it, and
 * decides player-versus-player damage. Forge damage and death events, plus direct health-write
 * hooks, all go through damageAllowed and healthFloor. The API is found by reflection and is
 * retried every five seconds. Unknown or failed answers come back as null and count as a denial.
 * Health may drop below its current value only inside withHealthWrite for that same target, on the
 * same thread.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsDuelBossGuard {
    public static final String BOSS_MARKER = "ChampionsDuelBoss";
    private static final String DEFEATED = "ChampionsDuelBossDefeated";
    private static final String ADMIN_TAG = "champions_duel_boss";
    /**
     * Holds the entity whose health writes are currently allowed on this thread.
     */
    private static final ThreadLocal<LivingEntity> HEALTH_WRITE = new ThreadLocal<>();
    private static Method isBoss;
    private static Method damageAllowed;
    private static Method healthFloor;
    private static Method defeated;
    private static Method playerDamageAllowed;
    private static Method coreRunning;
    /**
     * Each nanoTime deadline gates one reflective lookup, so a missing class is looked up again at
     * most every five seconds.
     */
    private static long coreRetryAfter;
    private static long playerRetryAfter;
    private static long retryAfter;
    private static boolean warned;

    private ChampionsDuelBossGuard() {}

    private static boolean serverThread(LivingEntity target) {
        // Gates every reflective API call, so off-thread or client-side targets never reach the
        // core API.
        return target != null && !target.m_9236_().m_5776_()
                && target.m_20194_() != null && target.m_20194_().m_18695_();
    }

    private static boolean marked(LivingEntity target) {
        return target.getPersistentData().m_128471_(BOSS_MARKER)
                || target.m_19880_().contains(ADMIN_TAG);
    }

    private static boolean resolveApi() {
        if (isBoss != null) return true;
        if (System.nanoTime() < retryAfter) return false;
        retryAfter = System.nanoTime() + 5_000_000_000L;
        try {
            Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsDuelApi");
            Method boss = api.getMethod("isDuelBoss", String.class);
            damageAllowed = api.getMethod("bossDamageAllowed", String.class, String.class);
            healthFloor = api.getMethod("bossHealthFloor", String.class);
            defeated = api.getMethod("bossDefeated", String.class, String.class);
            // isBoss is set last, because its being non-null marks the whole set as resolved. If a
            // later lookup throws, the next attempt redoes all four.
            isBoss = boss;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return false;
        } catch (RuntimeException | LinkageError failure) {
            warn(failure);
            return false;
        }
    }

    private static Boolean call(Method method, String... args) {
        // Returns null when the core is not running, the call fails, or the result is not a
        // Boolean. Callers compare against Boolean.TRUE or FALSE, so null never counts as consent.
        if (!coreRunning()) return null;
        try {
            Object result = method.invoke(null, (Object[]) args);
            return result instanceof Boolean value ? value : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
            return null;
        }
    }

    private static boolean coreRunning() {
        try {
            if (coreRunning == null) {
                if (System.nanoTime() < coreRetryAfter) return false;
                coreRetryAfter = System.nanoTime() + 5_000_000_000L;
                // The lookup is cached only once it succeeds. isRunning is invoked fresh on every
                // call.
                coreRunning = Class.forName("com.dbchampions.core.server.ChampionsCoreServer")
                        .getMethod("isRunning");
            }
            return Boolean.TRUE.equals(coreRunning.invoke(null));
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
            return false;
        }
    }

    private static void warn(Throwable failure) {
        // Logs at most once per process, however many failures follow.
        if (!warned) {
            warned = true;
            LogUtils.getLogger().warn("Duel boss API unavailable; marked bosses remain protected", failure);
        }
    }

    public static boolean isBoss(LivingEntity target) {
        // Players are never bosses.
        if (target == null || target.m_9236_().m_5776_() || target instanceof Player) return false;
        if (marked(target)) return true;
        if (serverThread(target) && resolveApi() && Boolean.TRUE.equals(apiIsBoss(target))) {
            // A positive API answer is stored as the marker, so later checks for this entity stop
            // asking the API and keep it protected even if the core goes away.
            target.getPersistentData().m_128379_(BOSS_MARKER, true);
            return true;
        }
        return false;
    }

    private static WeakReference<LivingEntity> memoTarget = new WeakReference<>(null);
    private static long memoTick = Long.MIN_VALUE;
    private static Boolean memoAnswer;

    // Remembers the last target's answer for the rest of the current server tick.
    private static Boolean apiIsBoss(LivingEntity target) {
        long tick = target.m_20194_() == null ? Long.MIN_VALUE : target.m_20194_().m_129921_();
        // One cached answer covers repeated checks of the same entity within a tick. A target
        // without a server tick is never cached.
        if (tick != Long.MIN_VALUE && memoTick == tick && memoTarget.get() == target) return memoAnswer;
        Boolean answer = call(isBoss, target.m_20149_());
        memoTarget = new WeakReference<>(target);
        memoTick = tick;
        memoAnswer = answer;
        return answer;
    }

    /**
     * Called after a defeat is reported, so the next check in the same tick asks the API again
     * instead of reusing a stale answer.
     */
    private static void forgetBossAnswer() {
        memoTick = Long.MIN_VALUE;
        memoTarget = new WeakReference<>(null);
        memoAnswer = null;
    }

    public static LivingEntity resolveAttacker(LivingEntity explicit, DamageSource source) {
        Entity authority = source == null ? null : source.m_7639_();
        Entity direct = source == null ? null : source.m_7640_();
        // A projectile's owner wins over the projectile itself, and a bare direct projectile also
        // gives its owner. When no living entity results, the explicit attacker is returned.
        if (authority instanceof Projectile projectile && projectile.m_19749_() != null) {
            authority = projectile.m_19749_();
        }
        if (authority == null && direct instanceof Projectile directProjectile) {
            authority = directProjectile.m_19749_();
        }
        if (authority == null) authority = direct;
        return authority instanceof LivingEntity living ? living : explicit;
    }

    public static boolean damageAllowed(LivingEntity target, LivingEntity attacker, DamageSource source) {
        if (!playerDamageAllowed(resolveAttacker(attacker, source), target)) return false;
        if (!isBoss(target)) return true;
        // For a boss, damage needs the API, a server thread, no defeat flag, a server player
        // attacker in the same level, and two TRUE answers from the API. Any other result denies
        // it.
        if (!serverThread(target) || !resolveApi()
                || target.getPersistentData().m_128471_(DEFEATED)) return false;
        LivingEntity owner = resolveAttacker(attacker, source);
        return owner instanceof ServerPlayer && owner.m_9236_() == target.m_9236_()
                && Boolean.TRUE.equals(call(isBoss, target.m_20149_()))
                && Boolean.TRUE.equals(call(damageAllowed, target.m_20149_(), owner.m_20149_()));
    }

    public static boolean duelInstance(Entity entity) {
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
        String id = membership.instanceId();
        // Matches "champions_duel" itself or that prefix followed by _, :, - or /, so
        // "champions_duel:arena" counts but "champions_duelist" does not.
        return membership.isInstance() && (id.equals("champions_duel")
                || id.startsWith("champions_duel_") || id.startsWith("champions_duel:")
                || id.startsWith("champions_duel-") || id.startsWith("champions_duel/"));
    }

    public static boolean playerDamageAllowed(LivingEntity attacker, LivingEntity victim) {
        // Only player-on-player damage is checked here. Every other pairing passes.
        if (!(attacker instanceof ServerPlayer) || !(victim instanceof ServerPlayer)) return true;
        boolean duel = duelInstance(attacker) || duelInstance(victim);
        if (!serverThread(victim)) return false;
        if (playerDamageAllowed == null && System.nanoTime() >= playerRetryAfter) {
            playerRetryAfter = System.nanoTime() + 5_000_000_000L;
            try {
                playerDamageAllowed = Class.forName("com.dbchampions.core.api.ChampionsDuelApi")
                        .getMethod("playerDamageAllowed", String.class, String.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Without the core API, players may only hurt each other outside duel instances.
                return !duel;
            } catch (RuntimeException | LinkageError failure) {
                warn(failure);
                return false;
            }
        }
        // When the lookup never resolved, players may fight only outside duel instances.
        return playerDamageAllowed == null ? !duel
                : Boolean.TRUE.equals(call(playerDamageAllowed, attacker.m_20149_(), victim.m_20149_()));
    }

    public static boolean healthFloor(LivingEntity target) {
        if (!isBoss(target)) return false;
        // The floor stays on unless the API confirms the boss and explicitly answers FALSE, so an
        // unavailable API keeps the boss at one health or more.
        return !serverThread(target) || !resolveApi()
                || !Boolean.TRUE.equals(call(isBoss, target.m_20149_()))
                || !Boolean.FALSE.equals(call(healthFloor, target.m_20149_()));
    }

    public static BigDecimal capDamage(LivingEntity target, LivingEntity attacker,
                                       DamageSource source, BigDecimal before, BigDecimal requested) {
        if (!damageAllowed(target, attacker, source)) return BigDecimal.ZERO;
        // Denied damage becomes zero. Floored damage is passed to ChampionsNonlethalDamage.cap.
        return healthFloor(target) ? ChampionsNonlethalDamage.cap(before, requested) : requested;
    }

    public static boolean blocksHealthWrite(
            LivingEntity target, BigDecimal before, BigDecimal requested) {
        // Only lowering a boss's exact health is blocked. Raising it, or writing inside
        // withHealthWrite for this target, passes.
        return HEALTH_WRITE.get() != target
                && requested.compareTo(before) < 0 && isBoss(target);
    }

    public static float guardNativeHealthWrite(LivingEntity target, float requested) {
        if (HEALTH_WRITE.get() == target || ChampionsExactHealthService.internal()) {
            return requested;
        }
        // Non-finite values such as NaN are refused as well, because the comparison with them is
        // false.
        if ((requested < target.m_21223_() || !Float.isFinite(requested)) && isBoss(target)) {
            return target.m_21223_();
        }
        return requested;
    }

    private static void withHealthWrite(LivingEntity target, Runnable action) {
        // Restores the outer target afterwards, so nested writes for different entities keep the
        // outer permission.
        LivingEntity previous = HEALTH_WRITE.get();
        HEALTH_WRITE.set(target);
        try {
            action.run();
        } finally {
            if (previous == null) HEALTH_WRITE.remove();
            else HEALTH_WRITE.set(previous);
        }
    }

    public static void setDamageHealth(
            LivingEntity target, DamageSource source, float requested) {
        if (!damageAllowed(target, null, source)) return;
        if (!isBoss(target)) {
            target.m_21153_(requested);
            return;
        }
        // With the floor, a requested -3 becomes 1.0. NaN stays NaN through Math.max and is then
        // skipped.
        float next = healthFloor(target) ? Math.max(1.0F, requested) : requested;
        if (!Float.isFinite(next)) {
            return;
        }
        withHealthWrite(target, () -> target.m_21153_(next));
    }

    private static void preserveLife(LivingEntity target) {
        if (!serverThread(target) || target.getPersistentData().m_128471_(DEFEATED)) return;
        withHealthWrite(target, () -> {
            // Exact-health entities are raised to one through the exact service. Others use the
            // float health.
            if (ChampionsExactHealthService.isExact(target)) {
                if (ChampionsExactHealthService.current(target).compareTo(BigDecimal.ONE) < 0) {
                    ChampionsExactHealthService.setCurrent(target, BigDecimal.ONE);
                }
            } else if (target.m_21223_() < 1.0F) {
                target.m_21153_(1.0F);
            }
        });
    }

    public static boolean acceptDeath(LivingEntity target, DamageSource source) {
        if (!isBoss(target)) return true;
        // Refused or floored deaths are undone by raising health back to one.
        if (!damageAllowed(target, null, source) || healthFloor(target)) {
            preserveLife(target);
            return false;
        }
        // damageAllowed has already passed, so the resolved attacker is a ServerPlayer, and the
        // cast below holds.
        LivingEntity attacker = resolveAttacker(null, source);
        // The defeat flag is set before the API is told. While it is set, damageAllowed denies
        // further hits. It is cleared again if the API does not confirm.
        target.getPersistentData().m_128379_(DEFEATED, true);
        boolean committed = Boolean.TRUE.equals(call(defeated, target.m_20149_(), attacker.m_20149_()));
        forgetBossAnswer();
        if (!committed) {
            target.getPersistentData().m_128473_(DEFEATED);
            preserveLife(target);
            return false;
        }
        withHealthWrite(target, () -> {
            if (ChampionsExactHealthService.isExact(target)) {
                // Exact health is zeroed inside the write guard, which would otherwise block
                // lowering a boss's health.
                ChampionsExactHealthService.setCurrent(target, BigDecimal.ZERO);
            }
        });
        try {
            DuelCinematicService.bossDefeated(target, (ServerPlayer) attacker);
        } catch (RuntimeException | LinkageError failure) {
            LogUtils.getLogger().warn("Duel finale could not start on accepted death", failure);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Runs first, so refused attacks are cancelled before other listeners see them.
        if (!damageAllowed(event.getEntity(), null, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        if (!damageAllowed(event.getEntity(), null, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!damageAllowed(target, null, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (healthFloor(target)) {
            // Leaves at least one health: with health 10, a hit of 25 becomes 9. With health below
            // one, the hit becomes 0.
            event.setAmount(Math.min(event.getAmount(), Math.max(0.0F, target.m_21223_() - 1.0F)));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Unlike acceptDeath, this never reports a defeat. It only cancels deaths that are refused
        // or floored.
        if (!isBoss(event.getEntity())) return;
        if (!damageAllowed(event.getEntity(), null, event.getSource()) || healthFloor(event.getEntity())) {
            event.setCanceled(true);
            preserveLife(event.getEntity());
        }
    }
}
