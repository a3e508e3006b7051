/*
 * Drives the local player's melee engagement on the client. It chooses a target, plans a short
 * step or a longer rush toward it, bends movement toward it, turns the camera until impact, and
 * blends a smoothed facing direction toward locked targets for the local player and for remote
 * flying players. All state lives in static fields shared across event handlers. The client tick
 * handler advances `tick`, which every window (`rushAte`, `impacto`, `grudaAte`, `comboAte`) is
 * compared against. Attack-start and attack-hit events open those windows, `steer` reads them each
 * living tick, and the render tick advances `quadro`, which the facing cache keys on. Server
 * packets registered in `Setup` feed `reacao` and `lockRemoto`, and `limpar` resets everything on
 * logout or when no player exists.
 */
package com.dragonminez.champions.fight.engage.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsCorpseRender;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.cadeia.client.CadeiaCliente;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.engage.EngageMath;
import com.dragonminez.champions.fight.engage.EngageTimelines;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EngageClient {

    /**
     * Engagement target set by weaponStep, rushBeforeAttack and onAttackStart; it is not cleared
     * when windows end, so readers such as currentTarget and seguido also check the tick windows.
     */
    private static LivingEntity alvo;
    /**
     * Set by escolher: true when the chosen target came from the lock-on, which widens the step
     * radius from 3.4 to 4.6 and the step ceiling from 1.25 to 1.8.
     */
    private static boolean travado;
    /**
     * Distance to keep from the target when stepping or rushing, handed to EngageMath.
     */
    private static double eng = 1.25;
    /**
     * Client tick counter, advanced only in the START phase of onClientTick; every *Ate field and
     * impacto is an absolute value of this counter.
     */
    private static int tick;
    /**
     * Tick at which the current swing lands; -1 means no planned impact, and the step is active
     * only while impacto > tick.
     */
    private static int impacto = -1;
    private static boolean passo;

    /**
     * Rush deadline tick; any value >= 0 means a rush is running, and only onClientTick, a downed
     * state or limpar set it back to -1.
     */
    private static int rushAte = -1;
    /**
     * One-shot arrival flag, raised by onClientTick and cleared when rushArrived reads it.
     */
    private static boolean rushPronto;

    /**
     * Last tick of the sticking window, during which steer keeps following alvo.
     */
    private static int grudaAte = -1;
    /**
     * Entity id and end tick (40 ticks after a step or hit) during which escolher scores that
     * entity as bound, favoring it as the next target.
     */
    private static int comboAlvo = -1;
    private static int comboAte = -1;

    /**
     * Per-tick velocity tracking of the followed target: tracked id, its last center, the latest
     * displacement and the one before, both fed to EngageMath.predict.
     */
    private static int rastreado = -1;
    private static Vec3 ultimoCentro;
    private static Vec3 vAlvo = Vec3.f_82478_;
    private static Vec3 vAlvoAnt = Vec3.f_82478_;

    /**
     * nanoTime of the previous render frame; 0 means none yet, so the first frame gets dt 0.
     */
    private static long ultimoQuadro;

    // Último lock de voo enviado ao servidor; evita reenviar a cada tick quando o lock muda rápido
    private static int lockEnviado = -1;
    /**
     * Starts at -100 so the first lock report is not held back by the 2-tick throttle.
     */
    private static int lockEnviadoEm = -100;

    // Alvos travados dos jogadores remotos, espelhados do servidor
    private static final Map<Integer, Integer> REMOTO = new HashMap<>();

    private EngageClient() {
    }

    /**
     * Decides whether the engagement may move or aim the local player. Any RuntimeException from
     * the state queries counts as not free, while a player without stats counts as free.
     */
    private static boolean livre(LocalPlayer p) {
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_()) {
            return false;
        }
        if (ChampionsCombatEligibility.blocksDownedOffense(p)) {
            return false;
        }
        try {
            if (ChampionsCinematicClientState.isLocalMotionLocked()
                    || SuperDashClientState.isActive(p.m_19879_())
                    || ChampionsCombatApproachClientState.isActive(p.m_19879_())
                    || ChampionsCombatClientState.isLocalMovementLocked()
                    || FightAnimator.ownsPoseFrom(p, 10)
                    || PlayerAttackHelper.isChargingTechnique(p)) {
                return false;
            }
        } catch (RuntimeException runtimeException) {
            return false;
        }
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return d == null || (!d.getStatus().isStunned() && !d.getStatus().isBlocking()
                && !d.getStatus().isActionCharging());
    }

    /**
     * True only when stats exist and the "fly" skill is active.
     */
    private static boolean voando(Player p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getSkills().isSkillActive("fly")).orElse(false);
    }

    /**
     * Target validity. The raw distance check uses raio + 2 as a coarse prefilter before the
     * hostility, attack-range and line-of-sight checks; an exception from those helpers makes the
     * target invalid.
     */
    private static boolean valido(LocalPlayer p, LivingEntity c, double raio) {
        if (c == null || c == p || !c.m_6084_() || c.m_213877_() || c.m_9236_() != p.m_9236_()
                || c.m_5833_() || c.m_20177_(p) || (float) Math.sqrt(p.m_20280_(c)) > raio + 2.0) {
            return false;
        }
        try {
            return TargetHelper.getRelation(p, c) == TargetHelper.Relation.HOSTILE
                    && TargetHelper.canAttack(p, c, raio)
                    && CombatGeometry.hasLineOfSight(p, c);
        } catch (RuntimeException runtimeException) {
            return false;
        }
    }

    /**
     * Body center, found by raising the entity position by half its height; the overload below
     * uses the interpolated render position.
     */
    private static Vec3 centro(Entity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    private static Vec3 centro(Entity e, float parcial) {
        return e.m_20318_(parcial).m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    // O alvo travado tem prioridade; sem lock, escolhe o inimigo válido de menor nota por distância e ângulo
    private static LivingEntity escolher(LocalPlayer p, double alcanceComAbris) {
        // A lock is accepted out to 9.5 no matter how small alcanceComAbris is, which lets
        // weaponStep and onAttackStart reach a locked target farther away than their unlocked
        // search radius.
        LivingEntity c = LockOnEvent.validLockedTarget();
        if (c != null && valido(p, c, 9.5)) {
            travado = true;
            return c;
        }
        travado = false;
        Vec3 olhar = p.m_20252_(1);
        Vec3 centro = centro(p);
        LivingEntity melhor = null;
        double melhorNota = Double.MAX_VALUE;
        // The search box is inflated by one block beyond the reach, so candidates near the edge
        // still reach valido, which makes the exact decision.
        for (LivingEntity m : p.m_9236_().m_45976_(LivingEntity.class,
                p.m_20191_().m_82400_(alcanceComAbris + 1.0))) {
            if (!valido(p, m, alcanceComAbris)) {
                continue;
            }
            // Distance and angle are measured from the player's center to the center of the
            // nearest box of the candidate, not to its position.
            Vec3 rel = CosmosEntityGeometry.nearestBox(p, m).m_82399_().m_82546_(centro);
            boolean amarrado = m.m_19879_() == comboAlvo && tick <= comboAte;
            double nota = EngageMath.score(rel.m_82553_(), EngageMath.angle(olhar, rel), alcanceComAbris, amarrado);
            // NaN scores are skipped, and the strict comparison keeps the first candidate found
            // when scores tie.
            if (!Double.isNaN(nota) && nota < melhorNota) {
                melhorNota = nota;
                melhor = m;
            }
        }
        return melhor;
    }

    // Alvo seguido pelo steer: o do engaje em curso ou, na falta dele, o alvo travado
    private static LivingEntity seguido(LocalPlayer p) {
        // During a rush, before impact or while sticking, the engagement target wins if it is
        // still valid at 9.5; otherwise a lock is followed, with a looser 12-block check.
        if (alvo != null && (rushAte >= 0 || impacto >= tick || grudaAte >= tick)
                && valido(p, alvo, 9.5)) {
            return alvo;
        }
        LivingEntity c = LockOnEvent.validLockedTarget();
        return c != null && valido(p, c, 12) ? c : null;
    }

    /**
     * Reach and ceiling queued by nextStep and consumed then zeroed by the next onAttackStart;
     * passoTeto is the step speed ceiling that steer applies.
     */
    private static double proximoAlcance;
    private static double proximoTeto;
    private static double passoTeto;

    /**
     * The queued values affect only the next onAttackStart, which reads and zeroes them before any
     * of its early returns.
     */
    public static void nextStep(double distancia, double teto) {
        proximoAlcance = distancia;
        proximoTeto = teto;
    }

    /**
     * Unlike seguido, this also counts the 40-tick combo window, so it can report a target that
     * steer no longer follows.
     */
    public static LivingEntity currentTarget() {
        return alvo != null && (rushAte >= 0 || impacto >= tick
                || grudaAte >= tick || comboAte >= tick)
                ? alvo : null;
    }

    /**
     * Plans a step for a flying player. Example: distancia 3.0 is clamped to 2.2; unlocked, the
     * limit is 3.4, so a target 5.6 away is accepted and one 5.7 away is refused. The impact tick
     * is at least tick + 1.
     */
    public static void weaponStep(LocalPlayer p, double distancia, int impactoEmTicks) {
        if (p == null || !voando(p) || !livre(p)) {
            return;
        }
        LivingEntity c = escolher(p, 3.4);
        if (c == null) {
            return;
        }
        double atual = CosmosEntityGeometry.nearestBox(p, c).m_82399_().m_82546_(centro(p)).m_82553_();
        double limite = travado ? 4.6 : 3.4;
        double final_ = Math.max(1.2, Math.min(2.2, distancia));
        if (atual > limite + final_) {
            return;
        }
        alvo = c;
        eng = final_;
        impacto = tick + Math.max(1, impactoEmTicks);
        passoTeto = travado ? 1.8 : 1.25;
        passo = true;
        grudaAte = impacto + 10;
        comboAlvo = c.m_19879_();
        comboAte = tick + 40;
        // Plays the long-step sound when the gap to close exceeds 2, e.g. atual 5.0 minus final_
        // 2.2 gives 2.8.
        if (atual - final_ > 2.0) {
            sons(FightClock.tick(), "PASSO_LONGO", p.m_20182_());
        }
    }

    // Direções de rosto impostas por entidade; têm prioridade sobre o encarar do lock
    private static final Map<Integer, Supplier<Vec3>> FORCADO = new HashMap<>();

    /**
     * Passing null removes both the direction and its used-frame mark, so facingWeight stops
     * reporting 1 for that entity.
     */
    public static void overrideFacing(int entidade, Supplier<Vec3> direcao) {
        if (direcao == null) {
            FORCADO.remove(entidade);
            FORCADO_USADO.remove(entidade);
        } else {
            FORCADO.put(entidade, direcao);
        }
    }

    /**
     * Per-entity facing smoothing state; quadro counts render frames, and dtQuadro is the previous
     * frame's duration in seconds, capped at 0.1.
     */
    private static final Map<Integer, Encara> ENCARA = new HashMap<>();
    private static long quadro;
    private static double dtQuadro;

    // Quadro em que a direção forçada de cada entidade foi usada
    private static final Map<Integer, Long> FORCADO_USADO = new HashMap<>();

    /**
     * dir is the smoothed unit direction, w the blend weight toward it (0 to 1), quadro the frame
     * of the last update and usado the last frame facing returned a blend; -100 makes the first
     * update re-anchor.
     */
    private static final class Encara {
        Vec3 dir;
        float w;
        long quadro = -100;
        long usado = -100;
    }

    /**
     * Starts a dash at a locked target when it is too far for a step but within 9.5. Returns true
     * while a rush is already running.
     */
    public static boolean rushBeforeAttack(LocalPlayer p) {
        if (rushAte >= 0) {
            return true;
        }
        if (!livre(p)) {
            return false;
        }
        try {
            if (ChampionsCombatClientState.isLocalParticipant() || FightCamera.claimsControl()
                    || CombatITClient.travaDaChegada()) {
                return false;
            }
        } catch (RuntimeException runtimeException) {
            return false;
        }
        LivingEntity c = LockOnEvent.validLockedTarget();
        if (c == null || !valido(p, c, 9.5)) {
            return false;
        }
        double dist = CosmosEntityGeometry.nearestBox(p, c).m_82399_().m_82546_(centro(p)).m_82553_();
        // Only (4.6, 9.5] rushes: at 4.6 the locked step radius already reaches the target, and at
        // 6.0 a rush starts with a 6-tick deadline.
        if (dist <= 4.6 || dist > 9.5) {
            return false;
        }
        alvo = c;
        travado = true;
        rushAte = tick + 6;
        rushPronto = false;

        // Afterimage and sound share the fight clock time so they start together.
        float tcosmico = FightClock.tick();
        FightAfterimages.vanish(tcosmico, p.m_20182_(), p.m_146908_(),
                "combat.per_eco", 0.0, p.m_20206_() / 1.8f);
        sons(tcosmico, "RUSH", p.m_20182_());
        return true;
    }

    // Consome o aviso de que o rush chegou ao alvo
    public static boolean rushArrived(LocalPlayer p) {
        if (!rushPronto) {
            return false;
        }
        rushPronto = false;
        return p != null && livre(p);
    }

    @SubscribeEvent
    public static void onAttackStart(DMZClientEvent.PlayerAttackStart ev) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        passo = false;
        impacto = -1;
        double distanciaCell = proximoAlcance;
        double passoTetoCell = proximoTeto;
        proximoTeto = 0;
        proximoAlcance = 0;
        if (p == null || !livre(p)) {
            return;
        }
        if (CadeiaCliente.semPassoDoEngaje()) {
            return;
        }
        // The search reach is at least 3.4 and grows with a queued reach from nextStep.
        LivingEntity c = escolher(p, Math.max(3.4, distanciaCell));
        if (c == null) {
            return;
        }
        alvo = c;
        AttackHand atual = PlayerAttackHelper.getCurrentAttack(p, ((Minecraft_DMZ) mc).getComboCount());
        // Without a current attack the base reach is 2.0; EngageMath.engage turns it into the
        // distance to keep.
        double base = atual == null ? 2.0
                : PlayerAttackHelper.getEffectiveAttackRange(p, atual.attributes().attackRange());
        eng = EngageMath.engage(base);
        // The impact lands one tick after the upswing ends.
        impacto = tick + ((Minecraft_DMZ) mc).getUpswingTicks() + 1;

        // Step radius: unlocked with nothing queued this is 3.4, so a step is planned only if the
        // target center is within 3.9; locked it is 4.6, plus the same 0.5 margin.
        double rArea = Math.max(travado ? 4.6 : 3.4, distanciaCell);
        passoTeto = Math.max(travado ? 1.8 : 1.25, passoTetoCell);
        boolean nochao = !voando(p);
        Vec3 pos = EngageMath.stepPoint(p.m_20182_(), p.m_20206_() * 0.5,
                CosmosEntityGeometry.nearestBox(p, c).m_82399_(), eng, nochao);
        double d = pos.m_82546_(p.m_20182_()).m_82553_();
        passo = CosmosEntityGeometry.nearestBox(p, c).m_82399_().m_82546_(centro(p)).m_82553_() <= rArea + 0.5;
        // The long-step sound plays only when the planned step point is more than 2 from the
        // player.
        if (passo && d > 2.0) {
            sons(FightClock.tick(), "PASSO_LONGO", p.m_20182_());
        }
    }

    // Se o swing errou o alvo do engaje por pouco, inclui o alvo na lista de acertos
    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit ev) {
        LocalPlayer p = ev.getPlayer();
        // The step ends on any hit; alvo is kept for the sticking and combo windows.
        passo = false;
        impacto = -1;
        if (p == null || alvo == null || !valido(p, alvo, 9.5)) {
            return;
        }
        // If the target list cannot be modified, the handler returns without telling the server
        // and without opening the sticking window.
        List alvos = ev.getTargets();
        if (alvos == null) {
            return;
        }
        if (!alvos.contains(alvo)) {
            double raio = PlayerAttackHelper.getEffectiveAttackRange(p, ev.getAttackHand().attributes().attackRange());
            Vec3 diff = CosmosEntityGeometry.nearestBox(p, alvo).m_82399_().m_82546_(centro(p));
            // Slack grows with the target's per-tick speed through EngageMath.tolerance, and a
            // target more than 80 degrees off the look direction is never added.
            if (diff.m_82553_() > raio + 1.0 + EngageMath.tolerance(vAlvo.m_82553_(), 0)
                    || EngageMath.angle(p.m_20252_(1), diff) > 80.0) {
                return;
            }
            try {
                alvos.add(0, alvo);
            } catch (UnsupportedOperationException nao) {
                return;
            }
        }
        // Reports the engaged target to the server whether the swing reached it on its own or it
        // was added above.
        NetworkHandler.sendToServer(new FightInputC2S(5, alvo.m_19879_()));
        // Colar no impacto
        grudaAte = tick + 10 + 1;
        // Keeps this target favored in escolher for 40 ticks.
        comboAlvo = alvo.m_19879_();
        comboAte = tick + 40;
    }

    // Quando o servidor confirma a reação do alvo ao golpe do jogador local, solta a colagem
    public static void reacao(FightSceneS2C m) {
        // Event 1 with the local player as attacker and the current target as victim ends sticking
        // early; other reactions leave it running.
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null && m.event() == 1 && m.a() == p.m_19879_()
                && alvo != null && m.b() == alvo.m_19879_()) {
            grudaAte = -1;
        }
    }

    /**
     * Priority: rush, then planned step, then lock or sticking with player input, else the input
     * unchanged. Unchanged paths return the very same desejado object, which onLivingTick relies
     * on to skip writing motion.
     */
    public static Vec3 steer(LocalPlayer p, Vec3 desejado) {
        if (p == null || desejado == null || !livre(p)) {
            return desejado;
        }
        LivingEntity c = seguido(p);
        if (c == null) {
            return desejado;
        }
        boolean nochao = !voando(p);
        double meiaAltura = p.m_20206_() * 0.5;
        Vec3 centroAlvo = CosmosEntityGeometry.nearestBox(p, c).m_82399_();
        // Target velocity predicted one tick ahead, used to lead the steering.
        Vec3 previsto = EngageMath.predict(vAlvo, vAlvoAnt, 1);
        if (rushAte >= 0 && c == alvo) {
            Vec3 rush = EngageMath.rush(p.m_20182_(), meiaAltura, centroAlvo, eng, nochao,
                    Math.max(2.2, desejado.m_82553_()));
            // On the ground the rush replaces only horizontal motion, so jumps and gravity stay as
            // the caller had them.
            if (nochao) {
                rush = new Vec3(rush.f_82479_, desejado.f_82480_, rush.f_82481_);
            }
            return borda(p, EngageMath.steer(p.m_20182_(), meiaAltura, rush, centroAlvo, previsto,
                    true, false, 0.0, 0.0, 0.0, nochao), nochao);
        }
        if (passo && impacto > tick && c == alvo) {
            // The step may move at least as fast as the player already is, never slower than
            // passoTeto.
            double teto = Math.max(passoTeto, desejado.m_82553_());
            Vec3 mov = EngageMath.step(p.m_20182_(), meiaAltura, centroAlvo,
                    EngageMath.predict(vAlvo, vAlvoAnt, impacto - tick), eng, nochao, impacto - tick, teto);
            if (nochao) {
                mov = new Vec3(mov.f_82479_, desejado.f_82480_, mov.f_82481_);
            }
            return borda(p, EngageMath.steer(p.m_20182_(), meiaAltura, mov, centroAlvo, previsto,
                    true, false, 0.0, 0.0, 0.0, nochao), nochao);
        }
        boolean noLock = c == LockOnEvent.validLockedTarget();
        boolean colado = grudaAte >= tick && c == alvo;
        // A target followed only because of the engagement window, while neither locked nor
        // sticking, does not change free movement.
        if (!noLock && !colado) {
            return desejado;
        }
        // Entrada das teclas de movimento: frente/trás, direita/esquerda, pulo/agachar
        Minecraft mc = Minecraft.m_91087_();
        double frente = (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0);
        double lado = (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0);
        double vertical = (mc.f_91066_.f_92089_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92090_.m_90857_() ? 1 : 0);
        return EngageMath.steer(p.m_20182_(), meiaAltura, desejado, centroAlvo, previsto,
                noLock, colado, frente, lado, vertical, nochao);
    }

    // No chão, zera o movimento horizontal se ele levaria o jogador para fora de uma borda
    private static Vec3 borda(LocalPlayer p, Vec3 mov, boolean nochao) {
        // Tests the player's box shifted by the horizontal move and 1.25 down; when that box hits
        // nothing the move would step off an edge, so horizontal motion is dropped and vertical
        // motion kept.
        if (nochao && p.m_20096_()) {
            return p.m_9236_().m_45756_(p, p.m_20191_().m_82386_(mov.f_82479_, -1.25, mov.f_82481_))
                    ? new Vec3(0.0, mov.f_82480_, 0.0) : mov;
        }
        return mov;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent ev) {
        // Applies steering only to the local player while not flying; flight uses flightForward
        // and flightTarget instead.
        if (!(ev.getEntity() instanceof LocalPlayer p)
                || p != Minecraft.m_91087_().f_91074_ || voando(p)) {
            return;
        }
        Vec3 atual = p.m_20184_();
        Vec3 dirigido = steer(p, atual);
        // Identity comparison: steer returns the same instance when it has no opinion, so motion
        // is written only when steering changed it.
        if (dirigido != atual) {
            p.m_20256_(dirigido);
        }
    }

    // Alvo travado enquanto o jogador local voa
    private static LivingEntity travadoNoVoo(LocalPlayer p) {
        // Requires a living player, not riding, off the ground and with flight active.
        if (p == null || !p.m_6084_() || p.m_20159_() || p.m_20096_() || !voando(p)) {
            return null;
        }
        return LockOnEvent.validLockedTarget();
    }

    /**
     * Points flight forward at the nearest box of the locked target, falling back to the default
     * direction when there is no lock or lockedForward returns null.
     */
    public static Vec3 flightForward(LocalPlayer p, Vec3 diretoPadrao) {
        LivingEntity lock = travadoNoVoo(p);
        if (lock == null) {
            return diretoPadrao;
        }
        Vec3 fwd = EngageMath.lockedForward(centro(p), CosmosEntityGeometry.nearestBox(p, lock).m_82399_());
        return fwd == null ? diretoPadrao : fwd;
    }

    /**
     * Without a lock the vertical component is replaced by subida. With a lock, vertical motion is
     * kept and subida is added only when held or when standing still: movimento (0.3, 0.1, 0) with
     * subida 0.2 stays (0.3, 0.1, 0), but a zero movimento becomes (0, 0.2, 0).
     */
    public static Vec3 flightTarget(LocalPlayer p, Vec3 movimento, double subida, boolean segura) {
        if (travadoNoVoo(p) == null) {
            return new Vec3(movimento.f_82479_, subida, movimento.f_82481_);
        }
        boolean parado = movimento.m_82556_() < 1.0e-6;
        return new Vec3(movimento.f_82479_, movimento.f_82480_ + (segura || parado ? subida : 0.0),
                movimento.f_82481_);
    }

    // Alvo que o jogador deve encarar no ar: o lock local ou o lock remoto confirmado pelo servidor
    private static LivingEntity alvoEncarado(Player p) {
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || p.m_20096_()) {
            return null;
        }
        try {
            if (FightAnimator.ownsPoseFrom(p, 10)
                    || ChampionsCinematicClientState.ownsPose(p)
                    || FlowAnimationClient.ownsPose(p)
                    || DashClashAnimationClient.ownsPose(p)
                    || ChampionsCorpseRender.isMannequin(p)) {
                return null;
            }
        } catch (RuntimeException runtimeException) {
            return null;
        }
        // The local player uses its own flight lock, while remote players use the id mirrored from
        // the server, accepted only if it resolves to a living, alive entity other than
        // themselves.
        if (p == Minecraft.m_91087_().f_91074_) {
            return p instanceof LocalPlayer local ? travadoNoVoo(local) : null;
        }
        Integer id = REMOTO.get(p.m_19879_());
        return id == null ? null
                : (p.m_9236_().m_6815_(id) instanceof LivingEntity le && le != p && le.m_6084_() ? le : null);
    }

    /**
     * Computes at most once per render frame per player; later calls in the same frame return the
     * cached state. An entry is created only when there is a target, and it is removed once the
     * target is gone and the weight has faded below 0.01.
     */
    private static Encara encara(Player p, float parcial) {
        Encara c = ENCARA.get(p.m_19879_());
        if (c != null && c.quadro == quadro) {
            return c;
        }
        LivingEntity alvo = alvoEncarado(p);
        if (c == null) {
            if (alvo == null) {
                return null;
            }
            ENCARA.put(p.m_19879_(), c = new Encara());
        }
        // Se passou mais de 5 quadros sem atualizar, reinicia sem suavizar
        boolean reAncorar = quadro - c.quadro > 5;
        c.quadro = quadro;
        Vec3 dir = alvo == null ? null : EngageMath.lockedForward(
                centro(p, parcial), CosmosEntityGeometry.nearestPosition(
                        p.m_9236_(), centro(p, parcial), centro(alvo, parcial)));
        if (dir != null) {
            // Snaps instead of smoothing on first use, after a gap of more than 5 frames, or when
            // the weight had faded out.
            if (c.dir == null || reAncorar || c.w < 0.01f) {
                c.dir = dir;
            } else {
                // Suavização exponencial pelo tempo do quadro
                Vec3 role = dir.m_82546_(c.dir).m_82490_(1.0 - Math.exp(-12.0 * dtQuadro));
                c.dir = c.dir.m_82549_(role).m_82541_();
            }
        }
        float alvoPeso = dir != null ? 1f : 0f;
        // The weight eases toward 1 with a target or 0 without one at a slower rate, e.g. about
        // 9.5% of the gap per frame at 60 fps, and jumps straight there when re-anchoring.
        c.w = reAncorar ? alvoPeso : (float) (c.w + (alvoPeso - c.w) * (1.0 - Math.exp(-6.0 * dtQuadro)));
        if (alvoPeso == 0f && c.w < 0.01f) {
            ENCARA.remove(p.m_19879_());
            return null;
        }
        return c;
    }

    private static boolean cenaDona(Player p) {
        try {
            return ChampionsCinematicClientState.ownsPose(p);
        } catch (RuntimeException runtimeException) {
            return false;
        }
    }

    /**
     * Returns the direction a player should face, or null to leave the pose alone. A cinematic
     * comes first, then a forced direction, then the smoothed lock direction blended with the body
     * yaw.
     */
    public static Vec3 facing(Player p, float parcial) {
        if (p == null) {
            return null;
        }
        if (cenaDona(p)) {
            // A cinemática controla a pose; zera o encarar para não retomar de um estado antigo
            Encara c = ENCARA.computeIfAbsent(p.m_19879_(), k -> new Encara());
            c.dir = null;
            c.w = 0f;
            c.quadro = quadro;
            return null;
        }
        Supplier<Vec3> f = FORCADO.get(p.m_19879_());
        if (f != null) {
            Vec3 d = f.get();
            if (d != null && d.m_82556_() > 1.0e-6) {
                // Forced directions go through lockedForward from the origin and fall back to the
                // plain normalized vector when it returns null; the use is recorded for
                // facingWeight.
                Vec3 fwd = EngageMath.lockedForward(Vec3.f_82478_, d);
                FORCADO_USADO.put(p.m_19879_(), quadro);
                return fwd == null ? d.m_82541_() : fwd;
            }
        }
        Encara c = encara(p, parcial);
        if (c == null || c.dir == null || c.w < 0.01f) {
            return null;
        }
        // Body yaw interpolated by the partial tick and converted from degrees to radians; (-sin,
        // 0, cos) is the horizontal forward vector for that yaw.
        float z = Mth.m_14189_(parcial, p.f_20884_, p.f_20883_) * 0.017453292F;
        Vec3 forw = new Vec3(-Mth.m_14031_(z), 0, Mth.m_14089_(z));
        Vec3 dir = forw.m_82490_(1.0 - c.w).m_82549_(c.dir.m_82490_(c.w));
        // With w near 0.5 and dir opposite the body forward, the blend can cancel to near zero,
        // and then no facing is returned.
        if (dir.m_82556_() < 1.0e-6) {
            return null;
        }
        c.usado = quadro;
        return dir.m_82541_();
    }

    /**
     * Meaningful only after facing has run for the entity in the same frame: it returns 1 for a
     * forced direction used this frame, otherwise the smoothed weight if facing used it this
     * frame, else 0.
     */
    public static float facingWeight(Entity e, float parcial) {
        if (e != null && FORCADO_USADO.getOrDefault(e.m_19879_(), -1L) == quadro) {
            return 1f;
        }
        Encara c = e == null ? null : ENCARA.get(e.m_19879_());
        return c != null && c.usado == quadro ? c.w : 0f;
    }

    // Atualiza o lock de um jogador remoto; alvo negativo remove
    public static void lockRemoto(FightSceneS2C m) {
        if (m.b() < 0) {
            REMOTO.remove(m.a());
        } else {
            REMOTO.put(m.a(), m.b());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START) {
            return;
        }
        tick++;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            limpar();
            return;
        }
        // A downed player loses every window and queued value, but alvo and the tracking fields
        // are left as they are.
        if (ChampionsCombatEligibility.blocksDownedOffense(p)) {
            passo = false;
            rushPronto = false;
            comboAlvo = -1;
            comboAte = -1;
            grudaAte = -1;
            rushAte = -1;
            impacto = -1;
            proximoAlcance = 0.0;
            proximoTeto = 0.0;
        }

        // Rastreia a velocidade do alvo seguido entre ticks
        LivingEntity seg = seguido(p);
        if (seg == null) {
            rastreado = -1;
            ultimoCentro = null;
            vAlvo = vAlvoAnt = Vec3.f_82478_;
        } else {
            Vec3 c = centro(seg);
            // Displacement is taken toward the geometry-adjusted nearest position of the new
            // center; a new or changed target starts from zero velocity.
            if (seg.m_19879_() == rastreado && ultimoCentro != null) {
                vAlvoAnt = vAlvo;
                vAlvo = CosmosEntityGeometry.nearestPosition(p.m_9236_(), ultimoCentro, c)
                        .m_82546_(ultimoCentro);
            } else {
                rastreado = seg.m_19879_();
                vAlvo = vAlvoAnt = Vec3.f_82478_;
            }
            ultimoCentro = c;
        }

        // Encerra o rush ao chegar perto do alvo ou ao esgotar o tempo
        if (rushAte >= 0) {
            if (alvo == null || !valido(p, alvo, 9.5) || !livre(p)) {
                rushAte = -1;
            } else {
                double dist = CosmosEntityGeometry.nearestBox(p, alvo).m_82399_().m_82546_(centro(p)).m_82553_();
                // Within 2.6 the rush has arrived. On timeout it counts as arrived only if within
                // the 4.6 step range, e.g. 4.0 away yes, 5.0 away no.
                if (dist <= 2.6) {
                    rushAte = -1;
                    rushPronto = true;
                } else if (tick >= rushAte) {
                    rushAte = -1;
                    rushPronto = dist <= 4.6;
                }
            }
        }

        // Informa ao servidor o alvo travado em voo quando ele muda
        LivingEntity travFly = travadoNoVoo(p);
        int envia = travFly == null ? -1 : travFly.m_19879_();
        // Changes are sent at most once every 2 ticks; a change made inside that gap is still sent
        // on a later tick because envia is compared every tick. Losing the lock sends -1.
        if (envia != lockEnviado && tick - lockEnviadoEm >= 2) {
            NetworkHandler.sendToServer(new FightInputC2S(6, envia));
            lockEnviado = envia;
            lockEnviadoEm = tick;
        }
        // Every 100 ticks, drops remote lock entries whose player no longer exists in the level.
        if (tick % 100 == 0) {
            REMOTO.keySet().removeIf(id -> p.m_9236_().m_6815_(id) == null);
        }
    }

    // Gira a câmera suavemente para o alvo durante o rush ou até o impacto, fora de telas abertas
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START) {
            return;
        }
        // Frame time in seconds, capped at 0.1; quadro advances on every frame, even when the
        // camera is not turned, so per-frame facing caches expire.
        long agora = System.nanoTime();
        double dt = ultimoQuadro == 0 ? 0 : Math.min(0.1, (agora - ultimoQuadro) / 1_000_000_000.0);
        ultimoQuadro = agora;
        quadro++;
        dtQuadro = dt;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || alvo == null || mc.f_91080_ != null) {
            return;
        }
        // The camera turns only during a rush or until the impact tick.
        if (rushAte < 0 && impacto < tick) {
            return;
        }
        if (!livre(p)) {
            return;
        }

        float parcial = ev.renderTickTime;
        Vec3 olhos = p.m_20299_(parcial);
        Vec3 visualTarget = CosmosEntityGeometry.nearestPosition(p.m_9236_(), olhos, centro(alvo, parcial));

        double dx = visualTarget.f_82479_ - olhos.f_82479_, dy = visualTarget.f_82480_ - olhos.f_82480_, dz =
                visualTarget.f_82481_ - olhos.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        // Yaw and pitch that point the eyes at the interpolated target center.
        float yrot = (float) Math.toDegrees(Mth.m_14136_(dz, dx)) - 90;
        float xrot = (float) -Math.toDegrees(Mth.m_14136_(dy, h));
        // Frame-rate independent easing: at dt 0.05, s is about 0.59 of the remaining angle per
        // frame.
        float s = (float) (1.0 - Math.exp(-18.0 * dt));
        // Yaw takes the shortest wrapped turn; pitch is clamped to [-90, 90].
        p.m_146922_(p.m_146908_() + Mth.m_14177_(yrot - p.m_146908_()) * s);
        p.m_146926_(Mth.m_14036_(p.m_146909_() + (xrot - p.m_146909_()) * s, -90, 90));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ev) {
        limpar();
    }

    /**
     * Resets engagement windows, tracking, facing maps and remote locks. tick, quadro and
     * lockEnviadoEm keep counting, and lockEnviado = -1 makes the next lock state be reported
     * again.
     */
    private static void limpar() {
        alvo = null;
        rastreado = -1;
        comboAlvo = comboAte = grudaAte = rushAte = impacto = -1;
        travado = rushPronto = passo = false;
        ultimoCentro = null;
        vAlvo = vAlvoAnt = Vec3.f_82478_;
        lockEnviado = -1;
        REMOTO.clear();
        ENCARA.clear();
        FORCADO.clear();
        FORCADO_USADO.clear();
        proximoAlcance = 0.0;
        proximoTeto = 0.0;
    }

    /**
     * Unknown event names play nothing; each timeline entry becomes a sound cue scheduled relative
     * to tcosmico at origem.
     */
    private static void sons(float tcosmico, String evento, Vec3 origem) {
        EngageTimelines.Som[] ss = EngageTimelines.SONS.get(evento);
        if (ss == null) {
            return;
        }
        FightSounds.Cue[] cues = new FightSounds.Cue[ss.length];
        for (int i = 0; i < ss.length; i++) {
            cues[i] = new FightSounds.Cue(ss[i].t(), ss[i].id(), ss[i].volume(), ss[i].tom());
        }
        FightSounds.schedule(tcosmico, cues, origem);
    }

    /** Registra os handlers dos pacotes de cena no setup do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent ev) {
            ev.enqueueWork(() -> {
                FightClientNet.register(1, EngageClient::reacao);
                FightClientNet.register(6, EngageClient::lockRemoto);
            });
        }
    }
}
