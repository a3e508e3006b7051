/*
 * Runs server-side pursuit interceptions against airborne targets. plan() predicts six steps of
 * the victim's motion, picks a contact point and a clear spot for the attacker, and rejects the
 * attempt when any check fails; start() then registers a scene keyed by the attacker's UUID. At
 * the end of each server tick, the hook records every player's last movement delta and advances
 * each scene step by step. Along the way it teleports the attacker at step 2, steers the victim,
 * applies the hit at the contact step and launches at the release step. fim() is the teardown path
 * for every scene: it restores the saved no-gravity flags, closes the combat window once and sends
 * the closing packet.
 */
package com.dragonminez.champions.fight.pursuit;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightLanding;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PursuitIntercept {
    /**
     * Event codes carried by scene packets, listed in the order a scene can send them; E_CONTATO
     * is skipped when the victim dodges or dies.
     */
    public static final int E_SOME = 0;
    public static final int E_APARECE = 1;
    public static final int E_CONTATO = 2;
    public static final int E_SOLTA = 3;
    public static final int E_FIM = 4;

    private PursuitIntercept() {
    }

    /**
     * path holds the six predicted victim positions, contact is the last of them (possibly
     * raised), facing is the unit horizontal direction the attacker looks, and launch is the
     * release velocity.
     */
    public record Plan(Vec3[] path, Vec3 contact, Vec3 facing, Vec3 attackerPos, float yaw, Vec3 launch, int variant) {
    }

    /**
     * Snapshot handed to other code: u is the current step and contact is the step on which the
     * hit lands.
     */
    public record Timing(ServerPlayer attacker, Plan plan, int u, UUID windowId, boolean victimNoGravity, int contact) {
    }

    /**
     * Mutable state of one running scene; passo counts processed steps from 0, and contato, solta
     * and fim are the step numbers of hit, release and teardown.
     */
    private static final class Cena {
        final UUID sessao = UUID.randomUUID();
        int serial;
        final ServerPlayer atk;
        final LivingEntity vit;
        final Level level;
        final Plan plan;
        final int link;
        final UUID windowId;
        final long t0;
        final Vec3 origem;
        final boolean atkGrav;
        final boolean vitGrav;
        final int atraso;
        final int contato;
        final int solta;
        final int fim;
        boolean janelaFechada;
        boolean esquivou;
        boolean solto;
        boolean lancado;
        Runnable noContato;
        /**
         * Read once, so a scene keeps the clock mode it started with.
         */
        final boolean rt = FightRealTime.Scene.PURSUIT.realTime();
        long passo;

        Cena(ServerPlayer atk, LivingEntity vit, Plan plan, int link, UUID windowId, long t0) {
            this.atk = atk;
            this.vit = vit;
            this.plan = plan;
            this.link = link;
            this.windowId = windowId;
            this.t0 = t0;
            this.level = atk.m_9236_();
            this.origem = atk.m_20182_();
            this.atkGrav = atk.m_20068_();
            this.vitGrav = vit.m_20068_();
            // Extra steps (0..2) derived from the victim's connection latency
            this.atraso = vit instanceof ServerPlayer sp ? Mth.m_14045_(Math.round(sp.f_8943_ / 100.0f), 0, 2) : 0;
            // Example: a victim ping of 150 gives 1.5, which rounds to 2, so contact is step 8,
            // release step 11 and teardown step 16; a ping of 40 adds nothing.
            this.contato = 6 + this.atraso;
            this.solta = 9 + this.atraso;
            this.fim = 14 + this.atraso;
        }
    }

    /**
     * Keyed by attacker, so an attacker has at most one scene, while a victim may be in several.
     */
    private static final Map<UUID, Cena> CENAS = new HashMap<>();

    public static boolean active(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        for (Cena c : CENAS.values()) {
            if (c.atk == entity || c.vit == entity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the attacker's scene as a hit only once it has reached release; before that the scene
     * keeps running.
     */
    public static void yieldToPursuit(ServerPlayer attacker) {
        if (attacker == null) {
            return;
        }
        Cena previous = CENAS.get(attacker.m_20148_());
        if (previous != null && previous.passo >= previous.solta) {
            fim(previous, true);
        }
    }

    public static void interrupt(LivingEntity entity) {
        // Iterates a copy because fim removes entries from CENAS.
        for (Cena c : new ArrayList<>(CENAS.values())) {
            if (c.atk == entity || c.vit == entity) {
                fim(c, false);
            }
        }
    }

    /**
     * An entity counts as busy only until release, so a new pursuit can be planned while the
     * launched victim is still flying.
     */
    private static boolean ocupado(LivingEntity entity) {
        for (Cena c : CENAS.values()) {
            if ((c.atk == entity || c.vit == entity) && c.passo < c.solta) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-dodged scene for this victim in HashMap order, which is arbitrary if
     * there are several.
     */
    public static Timing timing(LivingEntity victim) {
        if (victim == null) {
            return null;
        }
        for (Cena c : CENAS.values()) {
            if (c.vit == victim && !c.esquivou) {
                return new Timing(c.atk, c.plan, (int) c.passo, c.windowId, c.vitGrav, c.contato);
            }
        }
        return null;
    }

    /**
     * Marks the dodge; agora stops steering at once and leaves the victim's gravity flag alone at
     * teardown, and noContato runs when the contact step arrives.
     */
    public static boolean dodge(LivingEntity victim, boolean agora, Runnable noContato) {
        if (victim == null) {
            return false;
        }
        for (Cena c : CENAS.values()) {
            if (c.vit == victim && !c.esquivou) {
                c.esquivou = true;
                c.solto = agora;
                c.noContato = noContato;
                return true;
            }
        }
        return false;
    }

    public static Plan plan(ServerPlayer attacker, LivingEntity victim) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker, victim)) {
            return null;
        }
        if (attacker == null || victim == null) {
            return null;
        }
        if (!(victim.m_9236_() instanceof ServerLevel level) || victim.m_9236_() != attacker.m_9236_()) {
            return null;
        }
        if (victim.m_20096_() || attacker.m_20270_(victim) > 32.0 || ocupado(attacker) || ocupado(victim)) {
            return null;
        }
        int intencao = FightInputs.take(attacker, 2, 4, attacker.m_6144_() ? 2 : 0);
        // Input 1 selects variant 2, input 2 selects variant 1, anything else variant 0.
        int variant = intencao == 1 ? 2 : intencao == 2 ? 1 : 0;
        Vec3 pos = victim.m_20182_();
        Vec3 v = velocidade(victim);
        if (v.m_82553_() < 0.12) {
            return null;
        }
        // Airborne means the box lowered by 0.6 collides with nothing, or the victim rises faster
        // than 0.3 per step.
        boolean noAr = alto(level, victim, 0.6) || (v.f_82480_ > 0.3);
        if (!noAr) {
            return null;
        }
        Vec3[] path = prever(pos, v, HitReactions.flying(victim), 6);
        if (path == null) {
            return null;
        }
        Vec3 pc = path[5];

        Vec3 antes = path[4];
        Vec3 d = pc.m_82546_(antes);
        Vec3 h = new Vec3(d.f_82479_, 0.0, d.f_82481_);
        Vec3 f;
        // When the victim moves horizontally, f points against that motion, so the attacker ends
        // up ahead of the victim facing back at it; otherwise the attacker is placed on the far
        // side of the contact point from where it stands.
        if (h.m_82553_() > 0.25) {
            f = h.m_82490_(-1.0).m_82541_();
        } else {
            Vec3 lado = new Vec3(attacker.m_20185_() - pc.f_82479_, 0.0, attacker.m_20189_() - pc.f_82481_);
            f = lado.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : lado.m_82541_();
        }
        double fw = PursuitTimelines.ENCONTRO[variant][0];
        double up = PursuitTimelines.ENCONTRO[variant][1];
        Vec3 atkPos = pc.m_82546_(f.m_82490_(fw)).m_82492_(0.0, up, 0.0);
        double chao = chao(level, atkPos);
        // A spot up to 1.5 below ground is lifted; the path is raised by smoothstep weights, e.g.
        // with six points i=2 gives u=0.5 and s=0.5, while the last point (u=1) rises by the full
        // gap so it still matches the raised contact.
        if (atkPos.f_82480_ < chao) {
            double falta = chao - atkPos.f_82480_;
            if (falta > 1.5) {
                return null;
            }
            atkPos = new Vec3(atkPos.f_82479_, chao, atkPos.f_82481_);
            pc = pc.m_82520_(0.0, falta, 0.0);
            for (int i = 0; i < path.length; i++) {
                double u = (i + 1.0) / path.length;
                double s = u * u * (3.0 - 2.0 * u);
                path[i] = path[i].m_82520_(0.0, falta * s, 0.0);
            }
        }
        // The attacker's box, moved to the planned spot, must collide with nothing.
        if (!level.m_45756_(attacker, attacker.m_20191_().m_82383_(atkPos.m_82546_(attacker.m_20182_())))) {
            return null;
        }

        Vec3 de = pos;
        // Each predicted segment is raycast at 0.5 above the feet; any block hit cancels the plan.
        for (Vec3 p : path) {

            if (bloqueado(level, victim, de.m_82520_(0.0, 0.5, 0.0), p.m_82520_(0.0, 0.5, 0.0))) {
                return null;
            }
            de = p;
        }
        if (bloqueado(level, attacker, atkPos.m_82520_(0.0, 1.4, 0.0), pc.m_82520_(0.0, 0.5, 0.0))) {
            return null;
        }

        // Launch follows f, which points from the attacker through the contact, so the victim is
        // thrown away from the attacker.
        Vec3 launch = f.m_82490_(PursuitTimelines.LANCA[variant][0]).m_82520_(0.0, PursuitTimelines.LANCA[variant][1], 0.0);
        // Example: f=(1,0,0) gives atan2(-1,0), i.e. -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-f.f_82479_, f.f_82481_));
        return new Plan(path, pc, f, atkPos, yaw, launch, variant);
    }

    /**
     * Distances behind the victim, tried nearest first.
     */
    private static final double[] ATRAS_DIST = {1.3, 1.6, 2.4};

    /**
     * Predicts the victim three steps ahead and returns the first of nine foot positions behind it
     * (three distances, each centred then offset 0.85 to either side) whose box is free and which
     * has a clear line from the victim's centre; null when none fits.
     */
    public static Vec3 rearAhead(ServerLevel level, LivingEntity attacker, LivingEntity victim, Vec3 behind) {
        if (level == null || attacker == null || victim == null || behind == null) {
            return null;
        }
        Vec3 pos = victim.m_20182_();
        Vec3 v = velocidade(victim);
        Vec3 h = new Vec3(behind.f_82479_, 0.0, behind.f_82481_);
        if (Math.hypot(v.f_82479_, v.f_82481_) < 0.12 || h.m_82556_() < 1.0E-6) {
            return null;
        }
        int n = Math.max(1, 3);
        Vec3[] path = prever(pos, v, HitReactions.flying(victim), n);
        Vec3 de = pos;
        for (Vec3 p : path) {
            if (bloqueado(level, victim, de.m_82520_(0.0, 0.5, 0.0), p.m_82520_(0.0, 0.5, 0.0))) {
                return null;
            }
            de = p;
        }
        h = h.m_82541_();

        // Adds 0.4 of the victim's height to every distance when FightLanding watches the victim.
        double deitada = FightLanding.watched(victim) ? 0.4 * victim.m_20206_() : 0.0;
        Vec3 lado = new Vec3(-h.f_82481_, 0.0, h.f_82479_);
        Vec3 centro = path[n - 1].m_82520_(0.0, victim.m_20206_() * 0.5, 0.0);
        for (double d : ATRAS_DIST) {
            for (double l : new double[]{0.0, -0.85, 0.85}) {
                Vec3 c = centro.m_82549_(h.m_82490_(d + deitada)).m_82549_(lado.m_82490_(l));
                Vec3 pes = c.m_82492_(0.0, attacker.m_20206_() * 0.5, 0.0);
                if (!level.m_45756_(attacker, attacker.m_20191_().m_82383_(pes.m_82546_(attacker.m_20182_())))) {
                    continue;
                }
                if (!bloqueado(level, attacker, centro, c)) {
                    return pes;
                }
            }
        }
        return null;
    }

    /**
     * Per player: position recorded at the last tick end, and the delta between the last two
     * recordings.
     */
    private static final Map<UUID, Vec3[]> RASTRO = new HashMap<>();

    /**
     * In real-time mode the per-tick velocity is divided into per-step velocity; e.g. a delta of
     * 2.0 with 4 steps gives 0.5.
     */
    static Vec3 velocidade(LivingEntity e) {
        int k = FightRealTime.Scene.PURSUIT.realTime() ? Math.max(1, FightRealTime.steps(true)) : 1;
        Vec3 v = velocidadeDoTick(e);
        return k > 1 ? v.m_82490_(1.0 / (double) k) : v;
    }

    /**
     * Non-players use current minus previous position; players use the distance moved since the
     * last tick-end recording.
     */
    private static Vec3 velocidadeDoTick(LivingEntity e) {
        if (!(e instanceof ServerPlayer)) {
            return e.m_20182_().m_82492_(e.f_19854_, e.f_19855_, e.f_19856_);
        }
        Vec3[] r = RASTRO.get(e.m_20148_());
        if (r == null) {
            return e.m_20182_().m_82492_(e.f_19854_, e.f_19855_, e.f_19856_);
        }
        Vec3 agora = e.m_20182_().m_82546_(r[0]);

        // If the player has not moved since the recording, the previous delta is used instead.
        Vec3 v = agora.m_82556_() > 1.0E-6 ? agora : r[1];
        // A squared length above 16 (more than 4 blocks) is treated as zero.
        if (v.m_82556_() > 16.0) {
            v = Vec3.f_82478_;
        }
        if (v.m_82553_() < 0.12 && HitReactions.launchedWithin(e, 3)) {
            v = e.m_20184_();
        }
        return v;
    }

    /**
     * Position advances before velocity decays, so out[0] = pos + v; e.g. v=(1,0,0) without flying
     * gives out[1] = (1.91, -0.0784, 0).
     */
    static Vec3[] prever(Vec3 pos, Vec3 v, boolean voando, int n) {
        Vec3[] out = new Vec3[n];
        Vec3 p = pos;
        Vec3 w = v;
        for (int i = 0; i < n; i++) {
            p = p.m_82549_(w);
            w = voando ? w.m_82490_(0.86) : new Vec3(w.f_82479_ * 0.91, (w.f_82480_ - 0.08) * 0.98, w.f_82481_ * 0.91);
            out[i] = p;
        }
        return out;
    }

    private static boolean alto(ServerLevel level, LivingEntity e, double h) {
        return level.m_45756_(e, e.m_20191_().m_82386_(0.0, -h, 0.0));
    }

    /**
     * Casts from 1 above to 6 below; on a miss it returns 64 below p, so the ground correction in
     * plan() never applies.
     */
    private static double chao(ServerLevel level, Vec3 p) {
        HitResult hit = level.m_45547_(new ClipContext(
                p.m_82520_(0.0, 1.0, 0.0), p.m_82520_(0.0, -6.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.MISS ? p.f_82480_ - 64.0 : hit.m_82450_().f_82480_;
    }

    /**
     * True when any block collider lies between a and b; fluids are ignored.
     */
    private static boolean bloqueado(ServerLevel level, LivingEntity e, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Ends the attacker's earlier scene as a hit, clears stuns and hit reactions on both sides,
     * then registers the new scene with the current clock as step 0.
     */
    public static void start(ServerPlayer attacker, LivingEntity victim, Plan plan, int link, UUID windowId) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker, victim)) {
            return;
        }
        Cena antes = CENAS.get(attacker.m_20148_());
        if (antes != null) {
            fim(antes, true);
        }
        ChampionsAirborneStun.cancel(attacker);
        ChampionsAirborneStun.cancel(victim);
        HitReactions.release(attacker);
        HitReactions.release(victim);
        Cena c = new Cena(attacker, victim, plan, link, windowId,
                FightRealTime.now(FightRealTime.Scene.PURSUIT, attacker.m_9236_()));
        CENAS.put(attacker.m_20148_(), c);

        // Reactions are suppressed for two steps past teardown, converted to server ticks for the
        // scene's clock mode.
        HitReactions.suppress(victim, FightRealTime.serverTicks(c.rt, c.fim + 2));
        attacker.m_20242_(true);
        attacker.m_20256_(Vec3.f_82478_);
        attacker.f_19864_ = true;
        victim.m_20242_(true);
        enviar(c, E_SOME, plan.variant(), c.atraso, c.origem, attacker.m_146908_());
    }

    /**
     * One-shot variant with no scene: sends a two-packet session, vanish at origin then appear at
     * destination.
     */
    public static void vanished(ServerPlayer attacker, LivingEntity victim, Vec3 origin, Vec3 destination) {
        if (attacker == null || victim == null) {
            return;
        }
        LinhagemServico.perseguicaoChegou(attacker, victim, destination);
        FightNet.Session s = new FightNet.Session(2, UUID.randomUUID(),
                attacker.m_19879_(), victim.m_19879_());
        s.open(attacker, victim, E_SOME, 3,
                0, origin, attacker.m_146908_());
        s.next(attacker, victim, E_APARECE, 3,
                0, destination, attacker.m_146908_());
    }

    /**
     * Runs at the END phase with lowest priority, so recorded positions are those left after this
     * tick's movement.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            Vec3[] r = RASTRO.computeIfAbsent(p.m_20148_(), k -> new Vec3[]{p.m_20182_(), Vec3.f_82478_});
            // The delta is computed before the stored position is overwritten; a player seen for
            // the first time gets a zero delta.
            r[1] = p.m_20182_().m_82546_(r[0]);

            r[0] = p.m_20182_();
        }
        if (CENAS.isEmpty()) {
            return;
        }
        // Works on a copy since scenes end during iteration; a failing scene is torn down without
        // stopping the others.
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try {
                tick(event.getServer(), c);
            } catch (RuntimeException e) {
                falhou(c, e);
            }
        }
    }

    /**
     * If fim itself throws, the scene is still removed and the gravity flags restored, but no
     * packet is sent.
     */
    private static void falhou(Cena c, RuntimeException e) {
        LogUtils.getLogger().warn("[Champions] pursuit interception {} failed: {}", c.sessao, e.toString());
        try {
            fim(c, false);
        } catch (RuntimeException again) {
            if (CENAS.remove(c.atk.m_20148_(), c)) {
                c.atk.m_20242_(c.atkGrav);
                if (!c.solto && !c.lancado) {
                    c.vit.m_20242_(c.vitGrav);
                }
            }
        }
    }

    /**
     * Catches up on missed steps: alvo is the number of steps elapsed since t0, and each missing
     * step runs in order, tagged with its index for the damage gateway. Example: passo 3, alvo 5
     * runs steps 4 and 5, with step 5 marked last. With no new step, only the victim is steered
     * again.
     */
    private static void tick(MinecraftServer server, Cena c) {
        if (CENAS.get(c.atk.m_20148_()) != c) {
            return;
        }

        long alvo = FightRealTime.now(c.rt, c.atk.m_9236_()) - c.t0;

        // A clock that reads before t0, death, removal, a dimension change or loss of combat
        // permission ends the scene as a miss.
        if (alvo < 0 || !c.atk.m_6084_() || !c.vit.m_6084_() || c.atk.m_213877_() || c.vit.m_213877_()
                || c.atk.m_9236_() != c.level || c.vit.m_9236_() != c.level
                || c.atk.m_9232_() || !ChampionsRegionApi.isCombatAllowed(c.atk, c.vit)) {
            fim(c, false);
            return;
        }
        int n = Math.max(1, FightRealTime.steps(c.rt));
        if (c.passo >= alvo) {
            conduz(c, c.passo, n);
            return;
        }
        int k = 0;
        while (c.passo < alvo) {
            long u = ++c.passo;

            ChampionsCombatDamageGateway.step(k++);
            try {
                passo(c, u, u == alvo, n);
            } finally {
                ChampionsCombatDamageGateway.endStep();
            }
            // Stops when a step has ended or replaced this scene.
            if (CENAS.get(c.atk.m_20148_()) != c) {
                return;
            }
        }
    }

    private static void conduz(Cena c, long u, int n) {
        if (c.solto) {
            return;
        }
        Plan p = c.plan;
        // ut looks n-1 steps ahead without passing step 6; e.g. u=3, n=2 targets path[3], and u=5,
        // n=4 targets path[5].
        long ut = Math.min(u + n - 1, Math.max(u, 6L));
        if (u >= 1L && u <= 6L) {
            dirige(c.vit, p.path()[(int) Math.min(ut, 6L) - 1], n);
        } else if (u > 6L && u <= c.contato) {
            dirige(c.vit, p.contact(), n);
        } else if (u > c.contato && u < c.solta) {
            dirige(c.vit, p.contact(), n);
        }
    }

    /**
     * Applies one step's events; ultimo marks the newest step of a catch-up batch, the only one
     * that steers.
     */
    private static void passo(Cena c, long u, boolean ultimo, int n) {
        Plan p = c.plan;

        // Steering comes before the hit so the victim is pulled to the contact point first.
        if (ultimo && u <= c.contato) {
            conduz(c, u, n);
        }
        if (u == 2L) {
            CombatTeleport.move(c.atk, p.attackerPos().f_82479_, p.attackerPos().f_82480_, p.attackerPos().f_82481_);

            LinhagemServico.perseguicaoChegou(c.atk, c.vit, p.attackerPos());
            c.atk.m_146922_(p.yaw());
            c.atk.m_5616_(p.yaw());
            c.atk.f_20883_ = p.yaw();
            c.atk.m_20256_(Vec3.f_82478_);
            c.atk.m_183634_();
            c.atk.f_19864_ = true;
            enviar(c, E_APARECE, p.variant(), c.atraso, p.attackerPos(), p.yaw());
        }

        // The attacker is held still from its arrival until two steps after release.
        if (u > 2L && u <= c.solta + 2) {
            c.atk.m_20256_(Vec3.f_82478_);
            c.atk.f_19864_ = true;
        }

        // A dodge ends the scene as a miss before the hit; the callback runs after teardown.
        if (u == c.contato && c.esquivou) {
            fim(c, false);
            if (c.noContato != null) {
                c.noContato.run();
            }
            return;
        }
        if (u == c.contato) {
            ChampionsCombatService.interceptHit(c.atk, c.vit, c.link);
            // A kill ends the scene as a hit, with no impact or contact packet.
            if (!c.vit.m_6084_()) {
                fim(c, true);
                return;
            }
            HitReactions.impact(c.vit, c.atk, p.variant() == 1 ? 1 : 0);
            enviar(c, E_CONTATO, p.variant(), c.link,
                    p.contact().m_82520_(0.0, 0.3, 0.0), p.yaw());
        }

        if (ultimo && u > c.contato && u < c.solta) {
            conduz(c, u, n);
        }

        // The victim's flag is restored before the launch; lancado keeps fim from restoring it
        // again or releasing reactions.
        if (u == c.solta) {
            c.vit.m_20242_(c.vitGrav);
            HitReactions.launch(c.vit, c.atk, p.launch());
            c.lancado = true;
            enviar(c, E_SOLTA, p.variant(), 0, c.vit.m_20182_(), p.yaw());
            fecharJanela(c, true);
        }

        // The attacker's flag comes back three steps after release.
        if (u == c.solta + 3) {
            c.atk.m_20242_(c.atkGrav);
        }
        if (u >= c.fim) {
            fim(c, true);
        }
    }

    /**
     * For players over n steps the velocity is divided by 1+0.91+...; e.g. n=2 gives 1.91, so a
     * 1.91-block gap yields velocity 1.
     */
    private static void dirige(LivingEntity e, Vec3 alvo, int n) {
        e.m_20242_(true);
        Vec3 v = alvo.m_82546_(e.m_20182_());
        if (n > 1 && e instanceof ServerPlayer) {
            double soma = 0.0;
            double f = 1.0;
            for (int i = 0; i < n; i++) {
                soma += f;
                f *= 0.91;
            }
            v = v.m_82490_(1.0 / soma);
        }
        KnockbackHelper.apply(e, v);
        e.m_183634_();
    }

    /**
     * Guarantees interceptFinished is called once per scene.
     */
    private static void fecharJanela(Cena c, boolean acertou) {
        if (c.janelaFechada) {
            return;
        }
        c.janelaFechada = true;
        ChampionsCombatService.interceptFinished(c.atk, c.vit, c.windowId, acertou);
    }

    /**
     * Removal by key and value makes teardown run once and never touch a newer scene of the same
     * attacker; the finally chain closes the window and sends E_FIM even if releasing reactions
     * throws.
     */
    private static void fim(Cena c, boolean acertou) {
        if (!CENAS.remove(c.atk.m_20148_(), c)) {
            return;
        }
        c.atk.m_20242_(c.atkGrav);
        if (!c.solto && !c.lancado) {
            c.vit.m_20242_(c.vitGrav);
        }
        try {
            if (!c.solto && !c.lancado) {
                HitReactions.release(c.vit);
            }
        } finally {
            try {
                fecharJanela(c, acertou);
            } finally {
                enviar(c, E_FIM, c.plan.variant(), 0, c.atk.m_20182_(), c.atk.m_146908_());
            }
        }
    }

    /**
     * The serial rises with each packet of a scene, so clients can order them.
     */
    private static void enviar(Cena c, int event, int value, int extra, Vec3 pos, float yaw) {
        FightSceneS2C p = new FightSceneS2C(2, c.sessao, event,
                c.atk.m_19879_(), c.vit.m_19879_(), value, extra, ++c.serial, pos, yaw);
        FightNet.send(p, c.atk, c.vit);
    }

    /**
     * Drops the player's movement record and ends every scene they take part in, as attacker or
     * victim.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RASTRO.remove(event.getEntity().m_20148_());
        List<Cena> fora = new ArrayList<>();
        for (Cena c : CENAS.values()) {
            if (c.atk == event.getEntity() || c.vit == event.getEntity()) {
                fora.add(c);
            }
        }
        for (Cena c : fora) {
            fim(c, false);
        }
    }

    /**
     * Ends all scenes as misses, then clears both maps even if teardown failed.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Cena c : new ArrayList<>(CENAS.values())) {
            try {
                fim(c, false);
            } catch (RuntimeException e) {
                falhou(c, e);
            }
        }
        CENAS.clear();
        RASTRO.clear();
    }
}
