/*
 * Bridges the weapon combat logic (Mundo, Lutador, Passo) to live server entities by implementing
 * the Ganchos hooks. Each hook first resolves a fighter to its LivingEntity through the shared
 * MundoNivel N. It then hands targeting, cleave, reach, reaction, finisher, posture and rewind
 * decisions to the Champions services. Where an entity is unsupported, missing or its config
 * fails, it falls back to the ArmasLogica defaults or returns a neutral value. It also adjusts
 * per-tick movement, holding pending jumps and correcting vertical speed, and keeps a per-tick
 * cache of rewound sightings.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.api.combat.WeaponFinisherEvent;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Estilo;
import com.dragonminez.champions.armas.logica.Ganchos;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mat;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Parametros;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.chase.ChaseRewind;
import com.dragonminez.champions.lutadivina.patamar2.AlcanceII;
import com.dragonminez.champions.lutadivina.patamar2.ReacaoII;
import com.dragonminez.champions.microdash.MicroDashPiso;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.PvpChaseConfig;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

final class ArmasPonte implements Ganchos {

    /**
     * Level adapter shared by all hooks, mapping each Lutador to its entity and exposing the
     * sub-step counters passo and passos.
     */
    private final MundoNivel N;

    /** Compensacao maxima de latencia dos disparos, em ticks. */
    static final int COMP_MAX_TICKS = 2;

    ArmasPonte(MundoNivel nivel) { this.N = nivel; }

    @Override
    public boolean podeAlvejar(Mundo M, Lutador a, Lutador b) {
        return ChampionsCombatEligibility.canTarget(N.entidade(a), N.entidade(b));
    }

    @Override
    public boolean podeClivar(Mundo M, Lutador a, Lutador b) {
        return PveCleave.eligible(N.entidade(a), N.entidade(b));
    }

    @Override
    public void mover(Mundo M, Lutador me) {
        final Parametros PS = M.P;
        final Lutador.Entrada e = me.ent;
        if ((me.estado == 11 && me.cena != null)
         || (me.estado == 12 && me.cena != null)) return;
        // In these states yaw eases toward the input yaw: with a difference of 10, a player turns
        // 6 and an NPC 3.5 per call.
        final boolean tranca = me.estado == 0 || me.estado == 2
                            || me.estado == 4 || me.estado == 7
                            || me.estado == 14;
        if (tranca) me.yaw += Mat.difAng(e.yaw, me.yaw) * (me.npc ? 0.35 : 0.6);

        // A livreTick of 50 gives dt = 1; zero or negative skips the rest, as does flight.
        final double dt = me.livreTick / 50.0;
        if (dt <= 0) return;
        if (me.voando) return;

        // For a player entity a pending jump is kept until parada reaches zero, so
        // ArmasLogica.saltoDoLancador runs only for non-players or when nothing is pending.
        if (me.saltoPendente && N != null && N.entidade(me) instanceof net.minecraft.world.entity.player.Player) {
            if (me.parada <= 0) me.saltoPendente = false;
        } else {
            ArmasLogica.saltoDoLancador(M, me);
        }

        // The gravity correction below runs only when N.passo is negative or at least N.passos -
        // 1.
        if (N != null && N.passo >= 0 && N.passo < N.passos - 1) return;

        if (!me.noChao) {
            final boolean golpeAr = me.estado == 1 && me.passo != null && me.passo.tipo == 1;
            final boolean apanhando = me.estado == 8 && me.reacao != 6;
            // Effective gravity: scaled while doing an air strike or being hit (except reaction
            // 6), zero in state 12, otherwise the base value.
            double grav = golpeAr ? PS.gravidade * PS.gravidadeGolpeAr
                        : apanhando ? PS.gravidade * PS.gravidadeApanhando
                        : (me.estado == 12 ? 0 : PS.gravidade);
            if (golpeAr && me.vy < 0) me.vy *= 0.6;
            // Adds back the gap to the base gravity: base 20, air-strike factor 0.5, dt 1 raises
            // vy by 10; state 12 adds the full 20.
            if (grav != PS.gravidade) me.vy += (PS.gravidade - grav) * dt;
        }
    }

    @Override
    public void separar(Mundo M) {
    }

    /** Posture is authoritative whenever Champions supports the target entity. */
    @Override
    public boolean somarPostura(Mundo M, Lutador v, double add, Lutador atacante) {
        final LivingEntity sup = N.entidade(v);
        if (sup != null && ChampionsPostureService.isSupported(sup)) {
            // A non-positive amount never changes Champions posture and never reports a break.
            if (add <= 0) return false;
            final BigDecimal max = ChampionsPostureService.maximum(sup);
            if (max.signum() <= 0) return ArmasLogica.somarPosturaPrevia(M, v, add);

            final LivingEntity source = N.entidade(atacante);
            final boolean projectile = false;
            // add is a percentage of the maximum: max 200 with add 15 gives 30.
            BigDecimal amount = max.multiply(BigDecimal.valueOf(add / 100.0));
            // Only non-player targets with a known source go through the percent-HP share guard,
            // capped by the configured hit count.
            if (source != null && !(sup instanceof Player) && PercentHpGuard.enabled()) {
                amount = PercentHpGuard.postureShare(amount, PercentHpGuard.strongestHit(source), ConfigManager.getCombatConfig().getPostureShareCapHits());
            }
            final ChampionsPostureService.Result result;
            // The flag is raised only for the apply call and cleared in finally, so it resets even
            // if the service throws.
            ArmasServico.aplicandoPostura = true;
            try {
                result = ChampionsPostureService.applyPostureDamage(source, sup, amount, UUID.randomUUID(), projectile ? ChampionsPostureService.SourceType.PROJECTILE : ChampionsPostureService.SourceType.MELEE);
            } finally {
                ArmasServico.aplicandoPostura = false;
            }
            // Local posture is resynced from the service percentage scaled by posturaMax, and the
            // time of the change is stamped.
            v.postura = ChampionsPostureService.percent(sup).doubleValue() * v.posturaMax;
            v.tUltPostura = M.agora;
            // A break counts only if the service reports one and the fighter is not already in
            // state 9.
            return result != null && result.broke() && v.estado != 9;
        }
        return ArmasLogica.somarPosturaPrevia(M, v, add);
    }

    /** Human and NPC regeneration are owned by the corresponding Champions systems. */
    @Override
    public void regenerarPostura(Mundo M, Lutador l, double dt) {
        // Supported entities regenerate posture inside Champions; only unsupported or missing ones
        // use the local regeneration.
        final LivingEntity sup = N.entidade(l);
        if (sup == null || !ChampionsPostureService.isSupported(sup)) {
            ArmasLogica.regenerarPosturaPrevia(M, l, dt);
        }
    }

    @Override
    public boolean regeneraKi(Lutador l) {
        final LivingEntity sup = N.entidade(l);
        // Ki regenerates locally for anything that is not a ServerPlayer, a missing entity
        // included.
        return sup instanceof ServerPlayer == false;
    }

    @Override
    public double alcanceFinal(Mundo M, Lutador me, Passo s, Lutador alvo) {
        /* Servidor: recalc do alcance a partir das entidades de ambos os lados. */
        return AlcanceII.servidor(N.entidade(me), N.entidade(alvo));
    }

    @Override
    public int reacao(Mundo M, Lutador atk, Lutador def, Passo s, int invulInimigo, boolean alvoNaJanelaKi) {
        // Reaction choice is delegated with both entities and the current world time M.agora.
        return ReacaoII.armas(
                N.entidade(atk), N.entidade(def), s, invulInimigo, alvoNaJanelaKi, M.agora);
    }

    @Override
    public double compensacaoMs(Lutador me) {
        /* Servidor: ping do disparador, capado. */
        final LivingEntity sup = N.entidade(me);
        if (sup instanceof ServerPlayer sp) {
            // Clamped to [0, compMaxMs()]: 180 with a 100 ms cap gives 100; negative values give
            // 0.
            return Math.max(0.0, Math.min(sp.f_8943_, compMaxMs()));
        }
        return 0.0;       /* NPC: sem ping. */
    }

    /* Limite da compensacao em ms, lido da config (padrao e teto COMP_MAX_TICKS). */
    static double compMaxMs() {
        // Config can lower the cap but never raise it above COMP_MAX_TICKS; a failing config keeps
        // 2 ticks, a negative value gives 0, and 2 ticks give 100 ms.
        int ticks = COMP_MAX_TICKS;
        try { ticks = Math.min(COMP_MAX_TICKS,
                ConfigManager.getCombatConfig().getChampionsCombat().maximumLatencyCompensationTicks()); }
        catch (RuntimeException ignored) { /* config indispon. */ }
        return Math.max(0, ticks) * 50.0;
    }

    @Override
    public boolean podeFinalizar(Mundo M, Lutador atk, Lutador alvo) {
        final LivingEntity torre = N.entidade(atk);
        final LivingEntity vitima = N.entidade(alvo);
        // Targeting rules are checked before the compat layer and the event.
        if (!ChampionsCombatEligibility.canTarget(torre, vitima)) return false;
        boolean finalizavel;
        try {
            finalizavel = ArmasCompat.podeFinalizar(torre, vitima);
        } catch (RuntimeException ex) {
            ArmasServico.aviso("ArmasCompat.podeFinalizar", ex);
            finalizavel = true;   /* conservador: compat quebrou → nao bloqueia */
        }
        if (!finalizavel) return false;
        try {
            // Fires WeaponFinisherEvent with the style id (empty if unknown) and its punho flag; a
            // cancelled post returns true, which blocks the finisher, and a thrown exception
            // allows it.
            final Estilo st = ArmasLogica.estiloDe(M, atk);
            final WeaponFinisherEvent ev = new WeaponFinisherEvent(torre, vitima,
                    (st != null && st.id != null) ? st.id : "",
                    st != null && st.punho);
            return !MinecraftForge.EVENT_BUS.post(ev);   /* cancelado → nao finaliza */
        } catch (RuntimeException ex) {
            ArmasServico.aviso("WeaponFinisherEvent", ex);
            return true;
        }
    }

    /* cache das vistas por par atacante/alvo, limpo a cada tick. */
    private final Map<Long, double[]> vistasCache = new HashMap<>();
    /**
     * Tick the cache contents belong to; Long.MIN_VALUE forces a clear on first use.
     */
    private long vistasPasso = Long.MIN_VALUE;
    /**
     * Scratch buffer passed to ArmasCorpoColossal.vista on every colossal lookup.
     */
    private final double[] vistaColossal = new double[12];

    @Override
    public double[] vistas(Mundo M, Lutador atk, Lutador alvo) {
        // Null fighters and NPC attackers get no rewound sighting.
        if (atk == null || alvo == null || atk.npc) return null;
        if (N != null && ArmasCorpoColossal.ligado()) {
            final LivingEntity colossal = N.entidade(alvo);
            // Against a colossal target only a ServerPlayer attacker gets a result, and the rewind
            // config is not consulted.
            if (ArmasCorpoColossal.colossal(colossal))
                return N.entidade(atk) instanceof ServerPlayer atacante
                        ? ArmasCorpoColossal.vista(atacante, colossal, M.A, alvo.altura,
                                M.P.raioCapsula, vistaColossal)
                        : null;
        }
        final PvpChaseConfig pc;
        try { pc = ConfigManager.getCombatConfig().getPvpChase(); }
        catch (RuntimeException ignored) { return null; }
        if (!pc.rewindWeaponsActive()) return null;        /* rewind desligado */
        final LivingEntity torre = N.entidade(atk);
        final LivingEntity vitima = N.entidade(alvo);
        // Chase rewind applies only between two server players.
        if (!(torre instanceof ServerPlayer) || !(vitima instanceof ServerPlayer)) return null;
        if (M.tick != vistasPasso) { vistasCache.clear(); vistasPasso = M.tick; }
        // Attacker id fills the high 32 bits and the masked target id the low ones, so a negative
        // target id cannot sign-extend; ids 3 and 5 give 0x0000000300000005.
        final long chave = ((long) atk.id << 32) | (alvo.id & 0xFFFFFFFFL);
        double[] v = vistasCache.get(chave);
        if (v == null) {
            v = new double[12];
            // NaN marks unfilled slots; if v[0] stays NaN the miss is still cached, so the same
            // pair returns null for the rest of the tick.
            Arrays.fill(v, Double.NaN);
            ChaseRewind.seenPositions(torre, vitima, v, 4);
            vistasCache.put(chave, v);
        }
        return Double.isNaN(v[0]) ? null : v;
    }

    @Override
    public boolean pisoMicroDash(Lutador me) {
        final LivingEntity E = N.entidade(me);
        // A missing entity has no micro-dash floor.
        return E != null && MicroDashPiso.apoiado(E, me.microDashPisoY);
    }

    @Override
    public double chaoDaCena(Mundo M, Lutador me) {
        final LivingEntity E = N.entidade(me);
        // Without an entity the fighter's own y is used.
        if (E == null) return me.y;
        if (E.m_20096_()) return E.m_20186_();              // ja apoiado: sem clip (caro)
        // No ar: raycast vertical ate o bloco apoiador mais proximo.
        final Vec3 o = E.m_20182_();
        // Clips 8 blocks straight down against collision shapes, ignoring fluids; a miss falls
        // back to the same height as the grounded case.
        final Vec3 f = o.m_82520_(0, -8, 0);
        final BlockHitResult h = E.m_9236_().m_45547_(
                new ClipContext(o, f, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, E));
        return h.m_6662_() == HitResult.Type.BLOCK ? h.m_82450_().f_82480_ : E.m_20186_();
    }
}
