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
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.chase.ChaseRewind;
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

/** Ganchos do motor de armas ligados às entidades de um MundoNivel. */
final class ArmasPonte implements Ganchos {
    /** Teto da compensação de latência, em ticks. */
    static final int COMP_MAX_TICKS = 2;
    private final MundoNivel N;
    ArmasPonte(MundoNivel n){ N = n; }

    @Override public boolean podeAlvejar(Mundo M, Lutador A, Lutador D) {
        return ChampionsCombatEligibility.canTarget(N.entidade(A), N.entidade(D));
    }
    @Override public boolean podeClivar(Mundo M, Lutador A, Lutador D) {
        return PveCleave.eligible(N.entidade(A), N.entidade(D));
    }

    // Yaw smoothing in free states, launcher jump and gravity adjustment while airborne.
    @Override public void mover(Mundo M, Lutador L) {
        Parametros P = M.P; Lutador.Entrada I = L.ent;
        // In state 11 or 12 with a scene, the scene alone moves the fighter: no yaw, jump or
        // gravity here.
        if((L.estado == 11 && L.cena != null) || (L.estado == 12 && L.cena != null)) {
            // a scene drives this fighter
            return;
        }
        boolean livre = L.estado == 0 || L.estado == 2 || L.estado == 4 || L.estado == 7 || L.estado == 14;
        // Turns a fraction of the gap on each call. With a 100° gap an NPC turns 35° and a player
        // 60°.
        if(livre) L.yaw += Mat.difAng(I.yaw, L.yaw) * (L.npc ? 0.35 : 0.6);
        // k is the share of a 50 ms tick. When it is zero or below, only the yaw turn is applied.
        double k = L.livreTick / 50.0;
        if(k <= 0) return;
        if(L.voando) return;
        // a pending jump on a player is cleared once the stop runs out.
        if(L.saltoPendente && N != null && N.entidade(L) instanceof Player) {
            if(L.parada <= 0) L.saltoPendente = false;
        } else ArmasLogica.saltoDoLancador(M, L);
        // gravity is only adjusted on the last substep.
        if(N != null && N.passo >= 0 && N.passo < N.passos - 1) return;
        if(L.noChao) return;
        boolean ar = L.estado == 1 && L.passo != null && L.passo.tipo == 1;
        boolean apanhando = L.estado == 8 && L.reacao != 6;
        double g = ar ? P.gravidade * P.gravidadeGolpeAr
                : apanhando ? P.gravidade * P.gravidadeApanhando
                : L.estado == 12 ? 0.0 : P.gravidade;
        // Aerial attacks damp the fall; the difference to normal gravity is added back to vy.
        if(ar && L.vy < 0) L.vy *= 0.6;
        // vy receives (P.gravidade - g)*k. With a factor of 0.5 and k = 1 that is half of
        // P.gravidade; state 12 receives the full P.gravidade*k.
        if(g != P.gravidade) L.vy += (P.gravidade - g) * k;
    }

    @Override public void separar(Mundo M) {
        // no body push between fighters.
    }

    @Override public boolean somarPostura(Mundo M, Lutador L, double v, Lutador A) {
        LivingEntity e = N.entidade(L);
        // Entities outside the posture service use the engine's own posture.
        if(e == null || !ChampionsPostureService.isSupported(e)) return ArmasLogica.somarPosturaPrevia(M, L, v);
        // Zero or negative amounts are never sent to the service.
        if(v <= 0) return false;
        BigDecimal max = ChampionsPostureService.maximum(e);
        if(max.signum() <= 0) return ArmasLogica.somarPosturaPrevia(M, L, v);
        LivingEntity a = N.entidade(A);
        boolean projetil = false;
        // v is a percent of the maximum: v = 10 with a maximum of 200 gives 20.
        BigDecimal base = max.multiply(BigDecimal.valueOf(v / 100.0));
        // The share cap applies only to non-player targets with a known attacker.
        if(a != null && !(e instanceof Player) && PercentHpGuard.enabled())
            base = PercentHpGuard.postureShare(base, PercentHpGuard.strongestHit(a),
                    ConfigManager.getCombatConfig().getPostureShareCapHits());
        ChampionsPostureService.Result r;
        // The flag is cleared in finally even when the service throws.
        ArmasServico.aplicandoPostura = true;   // marks this posture write as our own
        try {
            r = ChampionsPostureService.applyPostureDamage(a, e, base, UUID.randomUUID(),
                    projetil ? ChampionsPostureService.SourceType.PROJECTILE : ChampionsPostureService.SourceType.MELEE);
        } finally { ArmasServico.aplicandoPostura = false; }
        L.postura = ChampionsPostureService.percent(e).doubleValue() * L.posturaMax;   // bar holds the real value
        L.tUltPostura = M.agora;
        // A break is reported only if the fighter is not already in state 9.
        return r != null && r.broke() && L.estado != 9;
    }

    @Override public void regenerarPostura(Mundo M, Lutador L, double ms) {
        // Posture regenerates here only for entities the service does not support.
        LivingEntity e = N.entidade(L);
        if(e == null || !ChampionsPostureService.isSupported(e))
            ArmasLogica.regenerarPosturaPrevia(M, L, ms);
        // else: the posture service owns regeneration.
    }

    // --- ganchos: ki regeneration and latency compensation ---
    @Override public boolean regeneraKi(Lutador L) {
        // players are not regenerated here.
        return !(N.entidade(L) instanceof ServerPlayer);
    }
    @Override public double compensacaoMs(Lutador D) {
        // Non-players get no compensation. The result is clamped to [0, compMaxMs].
        if(!(N.entidade(D) instanceof ServerPlayer p)) return 0;
        // player latency, capped by compMaxMs.
        return Math.max(0, Math.min(p.f_8943_, compMaxMs()));
    }
    static double compMaxMs() {
        int t = COMP_MAX_TICKS; // fallback when the config cannot be read
        // Config can only lower the cap: 5 ticks becomes 2, i.e. 100 ms. A negative value gives 0.
        try { t = Math.min(COMP_MAX_TICKS,
                ConfigManager.getCombatConfig().getChampionsCombat().maximumLatencyCompensationTicks()); }
        catch(RuntimeException ignored) {}
        return Math.max(0, t) * 50.0;
    }
    @Override public boolean podeFinalizar(Mundo M, Lutador A, Lutador D) {
        // Compat and event checks both fail open when they throw.
        LivingEntity a = N.entidade(A), d = N.entidade(D);
        // Eligibility guard cannot be overridden by compat or addon.
        if(!ChampionsCombatEligibility.canTarget(a, d)) return false;
        boolean pode;
        // An exception here is logged and counts as allowed.
        try { pode = ArmasCompat.podeFinalizar(a, d); }
        catch(RuntimeException ex) { ArmasServico.aviso("ArmasCompat.podeFinalizar", ex); pode = true; }
        if(!pode) return false;
        try {
            Estilo S = ArmasLogica.estiloDe(M, A);
            // Post returns true when the event is cancelled, which refuses the finisher. With no
            // style the id is "".
            return !MinecraftForge.EVENT_BUS.post(new WeaponFinisherEvent(a, d,
                    S != null && S.id != null ? S.id : "", S != null && S.punho));
        } catch(RuntimeException ex) { ArmasServico.aviso("WeaponFinisherEvent", ex); return true; }
    }

    // --- rewind positions between players, cached per tick and pair ---
    private final Map<Long, double[]> vistasCache = new HashMap<>();
    private long vistasPasso = Long.MIN_VALUE;

    @Override public double[] vistas(Mundo M, Lutador A, Lutador D) {
        // Null fighters and NPC attackers get no rewind.
        if(A == null || D == null || A.npc) return null;
        PvpChaseConfig c;
        try { c = ConfigManager.getCombatConfig().getPvpChase(); } catch(RuntimeException ex) { return null; }
        if(!c.rewindWeaponsActive()) return null;
        LivingEntity a = N.entidade(A), d = N.entidade(D);
        if(!(a instanceof ServerPlayer) || !(d instanceof ServerPlayer)) return null;
        // Entries live for a single tick. Even an empty result is cached, so it is not retried
        // within that tick.
        if(M.tick != vistasPasso) { vistasCache.clear(); vistasPasso = M.tick; }
        // Ordered pair key. The mask stops D's sign from spilling into A's half, and (A,D) is kept
        // apart from (D,A).
        long chave = ((long)A.id << 32) | (D.id & 0xffffffffL);
        double[] v = vistasCache.get(chave);
        if(v == null) {
            v = new double[12]; Arrays.fill(v, Double.NaN);
            ChaseRewind.seenPositions(a, d, v, 4);
            vistasCache.put(chave, v);
        }
        // v[0] still NaN means no seen positions were filled.
        return Double.isNaN(v[0]) ? null : v;
    }

    @Override public double chaoDaCena(Mundo M, Lutador D) {
        LivingEntity e = N.entidade(D);
        if(e == null) return D.y;       // sem entidade: o y do lutador
        if(e.m_20096_()) return e.m_20186_();
        // No ar: rastro até 8 blocos abaixo; sem bloco, fica o y atual.
        Vec3 de = e.m_20182_(), ate = de.m_82520_(0, -8, 0);
        // Casts down 8 blocks against colliders, ignoring fluids.
        BlockHitResult h = e.m_9236_().m_45547_(new ClipContext(de, ate, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e));
        return h.m_6662_() == HitResult.Type.BLOCK
                ? h.m_82450_().f_82480_
                : e.m_20186_();
    }
}
