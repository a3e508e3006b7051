/*
 * Runs the server half of a heavy-finisher cinematic. start claims both entities through the
 * combat coordinator, stops the attacker, turns off gravity for both and stores a Cena in CENAS
 * under the attacker's UUID. At the end of each server tick, every elapsed timeline tick is
 * replayed through eventos, which teleports the attacker around the victim, lands hits and sends a
 * scene frame to both clients at each event; between events dirige pushes the victim along the
 * path from alvo. fim is the shared teardown used by interrupts, logout, server stop and tick
 * failures, with emergencyFinish as a fallback when fim throws.
 */
package com.dragonminez.champions.fight.heavy;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the heavy finisher cinematic.
 *
 * <p>The server holds both entities in place, teleports the attacker around the victim along the
 * timeline and sends a scene frame to both clients at each timeline event.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HeavyCine {

    /**
     * Phase codes sent as the fase field of each frame: INICIO at start, SOME, APARECE and GOLPE
     * per timeline index, FINAL on the last hit, and FIM at teardown.
     */
    public static final int INICIO = 0, SOME = 1, APARECE = 2, GOLPE = 3, FINAL = 4, FIM = 5;
    private HeavyCine() {}

    /**
     * State captured once at start; pos0, centro and frente are frozen snapshots, so every later
     * teleport is placed around the victim's starting pose rather than its current position.
     */
    private static final class Cena {
        final ServerPlayer atk; final LivingEntity vit; final Level level;
        /**
         * trancos[i] is the unit direction from cine point i toward the victim's start position,
         * and alvo uses it to nudge the victim away after each hit; antes only feeds the final
         * hit's damage.
         */
        final int dir, antes; final long t0; final Vec3 pos0, centro, frente; final Vec3[] trancos;
        final boolean atkGrav, vitGrav;
        final UUID sessao;
        /**
         * serial grows by one for each frame sent, solto becomes true once the victim is let go,
         * and feito is the last timeline tick already replayed, starting at t0.
         */
        int serial; boolean solto; final boolean rt; long feito;
        Cena(ServerPlayer atk, LivingEntity vit, int dir, int antes, long t0, UUID sessao) {
            this.rt = FightRealTime.Scene.HEAVY.realTime();
            this.sessao = sessao;
            this.atk = atk; this.vit = vit; this.dir = dir; this.antes = antes; this.t0 = t0; feito = t0;
            level = atk.m_9236_(); pos0 = vit.m_20182_(); centro = vit.m_20191_().m_82399_();
            frente = HeavyRules.away(vit.m_20182_(), CosmosEntityGeometry.nearestPosition(vit, atk));
            // start turns gravity off for both entities, so these saved flags are what fim and
            // emergencyFinish put back.
            atkGrav = atk.m_20068_(); vitGrav = vit.m_20068_();
            trancos = new Vec3[HeavyTimelines.CINE_PONTOS.length];
            double meia = atk.m_20206_() * 0.5;
            for (int i = 0; i < trancos.length; i++) {
                Vec3 p = HeavyRules.cinePoint(centro, frente, i, meia);
                Vec3 d = pos0.m_82546_(p);
                // A cine point that lies on pos0 (squared distance under 1e-6) gets a zero
                // direction instead of a normalized zero vector, so that hit adds no drift.
                trancos[i] = d.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : d.m_82541_();
            }
        }
    }

    /**
     * Keyed by attacker UUID, so an attacker has at most one scene, but a victim can be in
     * several; this is why active and interrupt scan every value.
     */
    private static final Map<UUID, Cena> CENAS = new HashMap<>();

    public static boolean active(Entity e) {
        if (e == null) return false;
        for (Cena c : CENAS.values()) if (c.atk == e || c.vit == e) return true;
        return false;
    }

    /** Ends the attacker's cinematic if its victim has already been released. */
    public static void yieldReleasedBody(ServerPlayer attacker) {
        // Only a scene past its release tick is ended; a scene that still holds the victim keeps
        // running.
        Cena previous = attacker == null ? null : CENAS.get(attacker.m_20148_());
        if (previous != null && previous.solto) fim(previous);
    }

    /** Ends every cinematic the entity takes part in. */
    public static void interrupt(LivingEntity entity) {
        // Iterates over a copy because fim removes entries from CENAS.
        for (Cena c : new ArrayList<>(CENAS.values())) if (c.atk == entity || c.vit == entity) fim(c);
    }

    /**
     * Returns false with nothing changed if stagger or the region API refuses, but the attacker's
     * earlier scene is ended before the coordinator check, so a refused acquire still leaves that
     * scene ended.
     */
    public static boolean start(ServerPlayer atk, LivingEntity vit, int dir, int antes) {
        if (ChampionsStagger.blocksOffense(atk) || ChampionsStagger.resistsControl(vit)) return false;
        if (!ChampionsRegionApi.isCombatAllowed(atk, vit)) return false;
        Cena antesCena = CENAS.get(atk.m_20148_());
        if (antesCena != null) fim(antesCena);
        UUID sessao = UUID.randomUUID();
        // Both UUIDs are claimed under one fresh session id, which is released at the release tick
        // or in fim.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(atk.m_20148_(), vit.m_20148_()),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, sessao)) return false;
        ChampionsAirborneStun.cancel(atk); ChampionsAirborneStun.cancel(vit);
        HitReactions.release(atk); HitReactions.release(vit);
        // t0 comes from FightRealTime's clock for the HEAVY scene, so the timeline may count real
        // time rather than level ticks, depending on rt.
        Cena c = new Cena(atk, vit, dir, antes, FightRealTime.now(FightRealTime.Scene.HEAVY, atk.m_9236_()), sessao);
        CENAS.put(atk.m_20148_(), c);
        // Victim hit reactions are held for 40 ticks, converted by serverTicks for the scene's
        // clock mode.
        HitReactions.suppress(vit, FightRealTime.serverTicks(c.rt, 40));
        HitReactions.impact(vit, atk, 1);
        HeavyAttack.comboFechou(atk);
        // Zero velocity plus the hurt-marked flag pushes the stop to the client; with gravity off,
        // neither entity falls while held.
        atk.m_20242_(true); atk.m_20256_(Vec3.f_82478_); atk.f_19864_ = true; vit.m_20242_(true);
        enviar(c, INICIO, dir, atk.m_20182_(), atk.m_146908_());
        return true;
    }

    /**
     * Runs at END phase with LOWEST priority, after other handlers for this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CENAS.isEmpty()) return;
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try {
                tick(c);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Champions] heavy finisher {} failed: {}",
                        c.sessao, e.toString());
                try {
                    fim(c);
                } catch (RuntimeException again) {
                    emergencyFinish(c); // a half-fired cinematic must still restore entity state
                }
            }
        }
    }

    private static void tick(Cena c) {
        if (CENAS.get(c.atk.m_20148_()) != c) return; // an earlier recovery may have removed us
        // u is the elapsed timeline time, and n is the number of steps per server tick reported by
        // FightRealTime, never below 1.
        long agora = FightRealTime.now(c.rt, c.atk.m_9236_());
        long u = agora - c.t0;
        int n = Math.max(1, FightRealTime.steps(c.rt));
        // Ends the scene if the clock is before t0, either entity is dead or removed, either has
        // left the starting level, the attacker's flag checked here is set, or the region API now
        // refuses combat.
        if (u < 0 || !c.atk.m_6084_() || !c.vit.m_6084_() || c.atk.m_213877_() || c.vit.m_213877_()
                || c.atk.m_9236_() != c.level || c.vit.m_9236_() != c.level
                || c.atk.m_9232_()
                || !ChampionsRegionApi.isCombatAllowed(c.atk, c.vit)) { fim(c); return; }
        int ultimo = HeavyTimelines.CINE_GOLPE.length - 1;
        // solta is the release tick, three after the last hit. If the last CINE_GOLPE entry were
        // 25, the victim is released at 28, attacker gravity returns at 31, and the scene ends by
        // 34.
        int solta = HeavyTimelines.CINE_GOLPE[ultimo] + 3;
        // While the victim is held, it is steered toward where alvo puts it at the last step of
        // this tick (u + n - 1).
        if (!c.solto) dirige(c.vit, alvo(c, u + n - 1L));
        // Keeps the attacker stopped until two ticks after release.
        if (u <= solta + 2) { c.atk.m_20256_(Vec3.f_82478_); c.atk.f_19864_ = true; }
        int passo = 0;
        // Replays each tick from feito + 1 up to agora once, so events keyed to exact ticks still
        // fire when the clock jumps. For example, feito = t0+4 and agora = t0+7 replays s = 5, 6
        // and 7 as damage steps 0, 1 and 2.
        while (c.feito < agora) {
            long s = ++c.feito - c.t0;
            ChampionsCombatDamageGateway.step(passo++);
            // endStep sits in finally so the gateway step closes even if an event throws.
            try { eventos(c, s, ultimo, solta); } finally { ChampionsCombatDamageGateway.endStep(); }
            if (CENAS.get(c.atk.m_20148_()) != c) return; // re-check after replayed events
        }
    }

    /**
     * Fires everything scheduled for timeline tick u; CINE_SOME, CINE_APARECE and CINE_GOLPE share
     * index i, and the loop runs over the length of CINE_SOME.
     */
    private static void eventos(Cena c, long u, int ultimo, int solta) {
        for (int i = 0; i < HeavyTimelines.CINE_SOME.length; i++) {
            if (u == HeavyTimelines.CINE_SOME[i]) enviar(c, SOME, i, c.atk.m_20182_(), c.atk.m_146908_());
            if (u == HeavyTimelines.CINE_APARECE[i]) {
                Vec3 p = HeavyRules.cinePoint(c.centro, c.frente, i, c.atk.m_20206_() * 0.5);
                CombatTeleport.move(c.atk, p.f_82479_, p.f_82480_, p.f_82481_);
                // Face the victim's body center from the attacker's mid-height.
                Vec3 d = c.centro.m_82546_(p.m_82520_(0.0, c.atk.m_20206_() * 0.5, 0.0));
                // atan2(-dx, dz) gives yaw in the game's convention where 0 faces +Z; for example,
                // d = (1, 0, 0) gives -90.
                float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
                c.atk.m_146922_(yaw); c.atk.m_5616_(yaw); c.atk.f_20883_ = yaw;
                // Clears velocity and fall distance so repeated teleports build up neither.
                c.atk.m_20256_(Vec3.f_82478_); c.atk.m_183634_(); c.atk.f_19864_ = true;
                enviar(c, APARECE, i, p, yaw);
            }
            if (u == HeavyTimelines.CINE_GOLPE[i]) {
                // Impact point for the frame: from the victim center toward the point
                // CombatGeometry.point picks for the attacker's box center, normalized and scaled
                // to 0.45, or 0.5 on the final hit.
                Vec3 ponto = c.centro.m_82549_(CombatGeometry.point(c.atk, c.centro,
                        c.atk.m_20191_().m_82399_()).m_82546_(c.centro).m_82541_().m_82490_(i == ultimo ? 0.5 : 0.45));
                if (i < ultimo) {
                    // Non-final hits use a fixed 0.8 factor, and the impact variant is 0 when
                    // CINE_IMPACTO[i] equals "costas", otherwise 1.
                    ChampionsCombatService.heavyHit(c.atk, c.vit, 0.8);
                    // If a hit kills the victim, the scene ends at once and the rest of this step
                    // is skipped.
                    if (!c.vit.m_6084_()) { fim(c); return; }
                    HitReactions.impact(c.vit, c.atk, "costas".equals(HeavyTimelines.CINE_IMPACTO[i])
                            ? 0 : 1);
                    enviar(c, GOLPE, i, ponto, c.atk.m_146908_());
                } else {
                    // Final damage comes from HeavyRules.damage(2, antes), and its frame carries
                    // dir in place of the hit index.
                    ChampionsCombatService.heavyHit(c.atk, c.vit, HeavyRules.damage(2, c.antes));
                    if (!c.vit.m_6084_()) { fim(c); return; }
                    HitReactions.impact(c.vit, c.atk, 1);
                    enviar(c, FINAL, c.dir, ponto, c.atk.m_146908_());
                }
            }
        }
        // At release the session is freed early while the attacker's recovery continues; the
        // victim's gravity is restored, it is launched away from the attacker, and a pursuit
        // window opens.
        if (u == solta) {
            c.solto = true; // the victim is let go here; the attacker's gravity returns three ticks later
            ChampionsCombatCoordinator.releaseSession(c.sessao);
            c.vit.m_20242_(c.vitGrav);
            Vec3 h = HeavyRules.away(c.atk.m_20182_(), CosmosEntityGeometry.nearestPosition(c.atk, c.vit));
            HitReactions.launch(c.vit, c.atk, HeavyRules.launch("cine", h, c.dir));
            ChampionsCombatService.openPursuitWindow(c.atk, c.vit,
                    ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
        }
        if (u == solta + 3) c.atk.m_20242_(c.atkGrav);
        // Hard end at timeline tick 34, whatever the tables contain.
        if (u >= 34) fim(c);
    }

    /**
     * Sums, from pos0, an offset for each non-final hit already reached. Each offset ramps up over
     * 2 ticks to 0.16 along trancos[i], then decays with time constant 5, so the victim springs
     * out and settles back. For example, k = 1 gives 0.08, k = 2 gives 0.16 and k = 7 gives about
     * 0.059.
     */
    private static Vec3 alvo(Cena c, long u) {
        Vec3 p = c.pos0;
        for (int i = 0; i < HeavyTimelines.CINE_GOLPE.length - 1; i++) {
            double k = u - HeavyTimelines.CINE_GOLPE[i];
            if (k >= 0) p = p.m_82549_(c.trancos[i].m_82490_(0.16 * Math.min(1.0, k / 2.0) * Math.exp(-Math.max(0.0, k - 2.0) / 5.0)));
        }
        return p;
    }

    /**
     * Turns gravity off again on every call and applies knockback equal to the gap from the
     * current position to the point CombatGeometry.point picks toward alvo, then resets fall
     * distance.
     */
    private static void dirige(LivingEntity e, Vec3 alvo) {
        e.m_20242_(true);
        KnockbackHelper.apply(e, CombatGeometry.point(e, e.m_20182_(), alvo).m_82546_(e.m_20182_()));
        e.m_183634_();
    }

    private static void fim(Cena c) {
        // The two-argument remove makes a second call, or a call for a replaced scene, do nothing.
        if (!CENAS.remove(c.atk.m_20148_(), c)) return; // re-entrancy guard
        ChampionsCombatCoordinator.releaseSession(c.sessao);
        c.atk.m_20242_(c.atkGrav);
        // A released victim is skipped because release already restored its gravity and launched
        // it.
        if (!c.solto) { c.vit.m_20242_(c.vitGrav); HitReactions.release(c.vit); }
        // FIM is sent after the state is restored.
        enviar(c, FIM, 0, c.atk.m_20182_(), c.atk.m_146908_());
    }

    /** Minimal recovery when fim itself failed: releases the session and restores gravity. */
    private static void emergencyFinish(Cena c) {
        // Same guard as fim, but it sends no frame and does not release the victim's hit
        // reactions.
        if (!CENAS.remove(c.atk.m_20148_(), c)) return;
        ChampionsCombatCoordinator.releaseSession(c.sessao);
        c.atk.m_20242_(c.atkGrav);
        if (!c.solto) c.vit.m_20242_(c.vitGrav);
    }

    private static void enviar(Cena c, int fase, int golpe, Vec3 pos, float yaw) {
        // serial is post-incremented, so each frame of a session carries a distinct, rising
        // number.
        FightSceneS2C p = new FightSceneS2C(7, c.sessao, 6,
                c.atk.m_19879_(), c.vit.m_19879_(), golpe, fase, c.serial++, pos, yaw);
        FightNet.send(p, c.atk, c.vit);
    }

    /**
     * Logout of either participant ends the scene.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        for (Cena c : new ArrayList<>(CENAS.values())) if (c.atk == event.getEntity() || c.vit == event.getEntity()) fim(c);
    }

    @SubscribeEvent public static void onStopping(ServerStoppingEvent event) {
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try { fim(c); } catch (RuntimeException e) { emergencyFinish(c); }
        }
        // CENAS is static, so clearing it leaves no scene behind for the next server start.
        CENAS.clear();
    }
}
