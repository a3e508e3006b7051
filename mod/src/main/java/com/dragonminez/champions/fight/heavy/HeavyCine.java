package com.dragonminez.champions.fight.heavy;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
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
 * Server-side heavy finisher cinematic: the attacker vanishes and reappears around the held
 * victim for a series of strikes, then the victim is released into a launch and a pursuit window
 * opens. Runs at {@code LOWEST} priority at the end of each server tick.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HeavyCine {

    /** Scene opcodes sent to the client. */
    public static final int INICIO = 0;
    public static final int SOME = 1;
    public static final int APARECE = 2;
    public static final int GOLPE = 3;
    public static final int FINAL = 4;
    public static final int FIM = 5;

    private HeavyCine() {
    }

    /**
     * One finisher in progress, keyed in CENAS by the attacker's UUID, so an attacker runs at most
     * one at a time.
     */
    private static final class Cena {
        final ServerPlayer atk;
        final LivingEntity vit;
        final Level level;
        final int dir;
        final int antes;
        final long t0;
        final Vec3 pos0;
        final Vec3 centro;
        final Vec3 frente;
        /**
         * Unit vectors from each cinematic point toward the victim's start position; alvo() pushes
         * the victim along these, one per strike.
         */
        final Vec3[] trancos = new Vec3[HeavyTimelines.CINE_PONTOS.length];
        final boolean atkGrav;
        final boolean vitGrav;
        /** Coordinator session held by this cinematic. */
        final UUID sessao;
        /** S2C sequence number. */
        int serial;
        /** The cinematic has released the victim's body. */
        boolean solto;
        /** Whether the scene runs on real time rather than server ticks. */
        final boolean tempoReal = FightRealTime.Scene.HEAVY.realTime();
        /**
         * Last logical tick already replayed; starting at t0 makes the first replayed step agora =
         * 1.
         */
        long feitoAte;

        Cena(ServerPlayer atk, LivingEntity vit, int dir, int antes, long t0, UUID sessao) {
            this.sessao = sessao;
            this.atk = atk;
            this.vit = vit;
            this.dir = dir;
            this.antes = antes;
            this.t0 = t0;
            this.feitoAte = t0;
            this.level = atk.m_9236_();
            this.pos0 = vit.m_20182_();
            this.centro = vit.m_20191_().m_82399_();
            this.frente = HeavyRules.away(vit.m_20182_(), CosmosEntityGeometry.nearestPosition(vit, atk));
            this.atkGrav = atk.m_20068_();
            this.vitGrav = vit.m_20068_();
            double meia = atk.m_20206_() * 0.5;
            for (int i = 0; i < HeavyTimelines.CINE_PONTOS.length; i++) {
                Vec3 p = HeavyRules.cinePoint(centro, frente, i, meia);
                Vec3 d = pos0.m_82546_(p);
                // Near-coincident points would normalize a near-zero vector, so a squared length
                // under 1e-6 gives no jolt for that strike.
                trancos[i] = d.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : d.m_82541_();
            }
        }
    }

    private static final Map<UUID, Cena> CENAS = new HashMap<>();

    public static boolean active(Entity entity) {
        if (entity == null) {
            return false;
        }
        for (Cena cena : CENAS.values()) {
            if (cena.atk == entity || cena.vit == entity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends this attacker's cinematic if it has already released the victim's body.
     */
    public static void yieldReleasedBody(ServerPlayer player) {
        Cena c = player == null ? null : CENAS.get(player.m_20148_());
        if (c != null && c.solto) {
            fim(c);
        }
    }

    public static void interrupt(LivingEntity entity) {
        // Iterate a copy, because fim() removes entries from CENAS while the loop runs.
        for (Cena c : new ArrayList<>(CENAS.values())) {
            if (c.atk == entity || c.vit == entity) {
                fim(c);
            }
        }
    }

    public static boolean start(ServerPlayer atk, LivingEntity vit, int dir, int antes) {
        if (ChampionsStagger.blocksOffense(atk)
                || ChampionsStagger.resistsControl(vit)
                || BossImunidade.bloqueia(vit, BossImunidadeRegras.Tipo.PERSEGUICAO, atk)) {
            return false;
        }
        // The cinematic moves and damages the victim, so the region must allow combat.
        if (!ChampionsRegionApi.isCombatAllowed(atk, vit)) {
            return false;
        }
        // The old scene ends before the coordinator is asked, so if tryAcquire then fails the
        // attacker is left with no scene at all.
        Cena antiga = CENAS.get(atk.m_20148_());
        if (antiga != null) {
            fim(antiga);
        }
        UUID sessao = UUID.randomUUID();
        // Both participants are locked under the new session; on refusal nothing is registered and
        // the caller gets false.
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(atk.m_20148_(), vit.m_20148_()),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, sessao)) {
            return false;
        }
        // Drop airborne stuns and pending hit reactions on both sides before taking control.
        ChampionsAirborneStun.cancel(atk);
        ChampionsAirborneStun.cancel(vit);
        HitReactions.release(atk);
        HitReactions.release(vit);
        Cena cena = new Cena(atk, vit, dir, antes,
                FightRealTime.now(FightRealTime.Scene.HEAVY, atk.m_9236_()), sessao);
        CENAS.put(atk.m_20148_(), cena);
        // 40 server ticks, converted by FightRealTime when the scene runs on real time.
        HitReactions.suppress(vit, FightRealTime.serverTicks(cena.tempoReal, 40));
        HitReactions.impact(vit, atk, 1); // flinch at the moment of catch
        HeavyAttack.comboFechou(atk);
        // Attacker floats with zeroed velocity, flagged so the stop reaches the client; gravity
        // comes back at tempoSolta + 3 or in fim().
        atk.m_20242_(true);
        atk.m_20256_(Vec3.f_82478_);
        atk.f_19864_ = true;
        vit.m_20242_(true);
        enviar(cena, INICIO, dir, atk.m_20182_(), atk.m_146908_());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CENAS.isEmpty()) {
            return;
        }
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try {
                tick(c);
            } catch (RuntimeException t) {
                // One session's exception must not orphan the others nor the coordinator
                // lock: log, run the normal teardown, and only if that fails too, force it.
                LogUtils.getLogger().warn("[Champions] heavy finisher {} failed: {}",
                        c.sessao, t.toString());
                try {
                    fim(c);
                } catch (RuntimeException t2) {
                    emergencyFinish(c);
                }
            }
        }
    }

    private static void tick(Cena c) {
        // A scene processed earlier in this loop may have replaced or ended this one; a stale Cena
        // must not act.
        if (CENAS.get(c.atk.m_20148_()) != c) {
            return;
        }
        long now = FightRealTime.now(c.tempoReal, c.atk.m_9236_());
        long agora = now - c.t0;
        // At least one step per tick. The victim is steered toward the target of the last logical
        // tick this server tick covers.
        int passos = Math.max(1, FightRealTime.steps(c.tempoReal));
        // A negative elapsed time or any of these conditions ends the scene before anything moves.
        if (agora < 0 || !c.atk.m_6084_() || !c.vit.m_6084_()
                || c.atk.m_213877_() || c.vit.m_213877_()
                || c.atk.m_9236_() != c.level || c.vit.m_9236_() != c.level
                || c.atk.m_9232_()
                || !ChampionsRegionApi.isCombatAllowed(c.atk, c.vit)) {
            fim(c);
            return;
        }
        int ultimo = HeavyTimelines.CINE_GOLPE.length - 1;
        // Release comes three ticks after the last strike. For example, a last GOLPE at 20 gives
        // release at 23, the attacker pinned through 25, and gravity back at 26.
        int tempoSolta = HeavyTimelines.CINE_GOLPE[ultimo] + 3;
        if (!c.solto) {
            // While held, steer the victim along the scripted glide.
            dirige(c.vit, alvo(c, agora + passos - 1));
        }
        if (agora <= tempoSolta + 2) {
            c.atk.m_20256_(Vec3.f_82478_);
            c.atk.f_19864_ = true;
        }
        // Replay every presented logical tick in order. Real delta time can deliver several
        // present ticks together; executing only the newest one would drop positions and, if it
        // happens to be the scheduled GOLPE tick, miss the hit itself.
        // Each tick is one damage step for the gateway.
        int passoIdx = 0;
        while (c.feitoAte < now) {
            // Pre-increment: feitoAte always names the last tick done, so each logical tick runs
            // exactly once.
            long passo = ++c.feitoAte;
            agora = passo - c.t0;
            ChampionsCombatDamageGateway.step(passoIdx++);
            try {
                eventos(c, agora, ultimo, tempoSolta);
            } finally {
                // The gateway step closes even when eventos throws, before the exception reaches
                // onServerTick.
                ChampionsCombatDamageGateway.endStep();
            }
            // eventos may have ended the scene through fim(); replaying further ticks would act on
            // a removed scene.
            if (CENAS.get(c.atk.m_20148_()) != c) {
                return;
            }
        }
    }

    private static void eventos(Cena c, long agora, int ultimo, int tempoSolta) {
        // CINE_APARECE, CINE_GOLPE and CINE_IMPACTO are read with the same index, so each needs at
        // least CINE_SOME.length entries. The FINAL branch runs only if this loop reaches index
        // CINE_GOLPE.length - 1.
        for (int i = 0; i < HeavyTimelines.CINE_SOME.length; i++) {
            if (agora == HeavyTimelines.CINE_SOME[i]) {
                enviar(c, SOME, i, c.atk.m_20182_(), c.atk.m_146908_());
            }
            if (agora == HeavyTimelines.CINE_APARECE[i]) {
                // Uses the attacker's current height, not the value captured at construction.
                Vec3 vec = HeavyRules.cinePoint(c.centro, c.frente, i, c.atk.m_20206_() * 0.5);
                CombatTeleport.move(c.atk, vec.f_82479_, vec.f_82480_, vec.f_82481_);
                Vec3 dentro = c.centro.m_82546_(vec.m_82520_(0, c.atk.m_20206_() * 0.5, 0));
                // Minecraft yaw from the horizontal direction to the victim's centre: (0, 1) on
                // x/z gives 0°, and (-1, 0) gives 90°.
                float rot = (float) Math.toDegrees(Math.atan2(-dentro.f_82479_, dentro.f_82481_));
                c.atk.m_146922_(rot);
                // Head and body yaw are set together with yaw so the model faces the victim.
                c.atk.m_5616_(rot);
                c.atk.f_20883_ = rot;
                // Appearing clears velocity and fall distance.
                c.atk.m_20256_(Vec3.f_82478_);
                c.atk.m_183634_();
                c.atk.f_19864_ = true;
                enviar(c, APARECE, i, vec, rot);
            }
            if (agora == HeavyTimelines.CINE_GOLPE[i]) {
                Vec3 olhos = CombatGeometry.point(c.atk, c.centro, c.atk.m_20191_().m_82399_());
                // The hit point sits 0.45 from the victim's centre toward the attacker, or 0.5 for
                // the final strike.
                Vec3 soco = c.centro.m_82549_(olhos.m_82546_(c.centro).m_82541_()
                        .m_82490_(i == ultimo ? 0.5 : 0.45));
                if (i < ultimo) {
                    ChampionsCombatService.heavyHit(c.atk, c.vit, 0.8);
                    // A kill ends the scene at once, with no reaction, no packet and no release
                    // launch.
                    if (!c.vit.m_6084_()) {
                        fim(c);
                        return;
                    }
                    // Strikes to the back use reaction 0, the others reaction 1.
                    HitReactions.impact(c.vit, c.atk, "costas".equals(HeavyTimelines.CINE_IMPACTO[i]) ? 0 : 1);
                    enviar(c, GOLPE, i, soco, c.atk.m_146908_());
                } else {
                    ChampionsCombatService.heavyHit(c.atk, c.vit, HeavyRules.damage(2, c.antes));
                    if (!c.vit.m_6084_()) {
                        fim(c);
                        return;
                    }
                    HitReactions.impact(c.vit, c.atk, 1);
                    // FINAL carries the launch direction as its index instead of the strike
                    // number.
                    enviar(c, FINAL, c.dir, soco, c.atk.m_146908_());
                }
            }
        }
        if (agora == tempoSolta) {
            // Release the victim: free the coordinator session, restore its gravity, launch it
            // away from the attacker and open the pursuit window.
            c.solto = true;
            ChampionsCombatCoordinator.releaseSession(c.sessao);
            c.vit.m_20242_(c.vitGrav);
            Vec3 empuxo = HeavyRules.away(c.atk.m_20182_(),
                    CosmosEntityGeometry.nearestPosition(c.atk, c.vit));
            HitReactions.launch(c.vit, c.atk, HeavyRules.launch("cine", empuxo, c.dir));
            ChampionsCombatService.openPursuitWindow(c.atk, c.vit,
                    ChampionsCombatStateS2C.Kind.MELEE_CLASH, null);
        }
        if (agora == tempoSolta + 3) {
            c.atk.m_20242_(c.atkGrav);
        }
        // Hard end at logical tick 34, even if the restores scheduled above have not run yet;
        // fim() restores the attacker's gravity.
        if (agora >= 34) {
            fim(c);
        }
    }

    /** Victim target: start position plus a jolt per strike that ramps in and then decays. */
    private static Vec3 alvo(Cena c, long agora) {
        // Only strikes before the last one add a jolt. Their scale is 0.16 · min(1, dt/2) ·
        // e^(-max(0, dt-2)/5): 0.08 at dt = 1, 0.16 at dt = 2, and about 0.059 at dt = 7. Jolts
        // from earlier strikes keep adding up.
        Vec3 alvo = c.pos0;
        for (int i = 0; i < HeavyTimelines.CINE_GOLPE.length - 1; i++) {
            double dt = agora - HeavyTimelines.CINE_GOLPE[i];
            if (dt >= 0) {
                alvo = alvo.m_82549_(c.trancos[i]
                        .m_82490_(0.16 * Math.min(1.0, dt / 2.0) * Math.exp(-Math.max(0.0, dt - 2.0) / 5.0)));
            }
        }
        return alvo;
    }

    private static void dirige(LivingEntity vit, Vec3 alvo) {
        // Gravity is re-disabled every tick while the victim is held, and the knockback is the
        // offset to the target.
        vit.m_20242_(true);
        KnockbackHelper.apply(vit, CombatGeometry.point(vit, vit.m_20182_(), alvo).m_82546_(vit.m_20182_()));
        vit.m_183634_();
    }

    private static void fim(Cena c) {
        // Only the holder of this exact session removes it, so a re-entrant fim() can never
        // strip a new session for the same attacker nor restore twice.
        if (!CENAS.remove(c.atk.m_20148_(), c)) {
            return;
        }
        ChampionsCombatCoordinator.releaseSession(c.sessao);
        c.atk.m_20242_(c.atkGrav);
        // After release the victim's gravity was already restored and its launch must stand.
        if (!c.solto) {
            c.vit.m_20242_(c.vitGrav);
            HitReactions.release(c.vit);
        }
        // FIM is sent after removal, so the client hears it once per scene.
        enviar(c, FIM, 0, c.atk.m_20182_(), c.atk.m_146908_());
    }

    /** Fallback after a failed fim(): releases the session and restores gravity only. */
    private static void emergencyFinish(Cena c) {
        // Unlike fim(), this sends no FIM packet and leaves the victim's hit reactions untouched.
        if (!CENAS.remove(c.atk.m_20148_(), c)) {
            return;
        }
        ChampionsCombatCoordinator.releaseSession(c.sessao);
        c.atk.m_20242_(c.atkGrav);
        if (!c.solto) {
            c.vit.m_20242_(c.vitGrav);
        }
    }

    private static void enviar(Cena c, int oc, int idx, Vec3 pos, float rot) {
        FightNet.send(new FightSceneS2C(7, c.sessao, 6,
                c.atk.m_19879_(), c.vit.m_19879_(), idx, oc, c.serial++, pos, rot), c.atk, c.vit);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        for (Cena c : new ArrayList<>(CENAS.values())) {
            if (c.atk == event.getEntity() || c.vit == event.getEntity()) {
                fim(c);
            }
        }
    }

    /** The cinematic touches player state: it does not survive the server it lives on. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try {
                fim(c);
            } catch (RuntimeException t) {
                // Shutdown: best effort to the end, never aborting the loop halfway.
                emergencyFinish(c);
            }
        }
        // Drops whatever is left so no scene outlives the server.
        CENAS.clear();
    }
}
