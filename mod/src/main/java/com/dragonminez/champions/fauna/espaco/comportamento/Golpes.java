/*
 * Shared attack helpers for the space-fauna rules. Warnings are resolved in two stages: candidatos
 * prefilters players by distance, then callers ask the warning whether each target is inside, deal
 * damage through FaunaDano and can record hit UUIDs in a set they own. The other helpers give
 * tick-scaled warning durations, health fraction, ki-charging state, nearby fauna and body
 * centres.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.Corredor;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaDano;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Golpes {

    private Golpes() {
    }

    /**
     * Ticks per second come from the average milliseconds per tick, capped at 20. For example, 100
     * ms gives 10 and 25 ms is capped to 20. A zero reading or a non-server level gives 20.
     */
    static double tps(FaunaEspacoEntity e) {
        if (e.m_9236_() instanceof ServerLevel sl) {
            float mspt = sl.m_7654_().m_129903_();
            return mspt <= 0f ? 20.0 : Math.min(20.0, 1000.0 / mspt);
        }
        return 20.0;
    }

    static long duracao(FaunaEspacoEntity e, long clipeMs, double fuga) {
        return AvisoRegras.duracaoMs(clipeMs, fuga, tps(e));
    }

    /**
     * Returns how many players took damage. With a non-null ja, players already in it are skipped
     * and newly hurt ones are added. Players whose damage fails are not added.
     */
    public static int atingir(FaunaEspacoEntity dono, AvisoFauna aviso, double mult, double lancar, Set<UUID> ja) {
        int acertos = 0;
        for (ServerPlayer p : candidatos(dono, aviso)) {
            if (ja != null && ja.contains(p.m_20148_())) continue;
            if (!aviso.contem(p) || !FaunaDano.ferir(dono, p, mult)) continue;
            acertos++;
            if (ja != null) ja.add(p.m_20148_());
            if (lancar > 0) {
                // Lines push along their own direction with at least 0.15 upward, and other shapes
                // push away from the warning origin.
                if (aviso.forma == AvisoFauna.Forma.LINHA) {
                    FaunaDano.lancarPara(dono, p, aviso.dx, Math.max(0.15, aviso.dy), aviso.dz, lancar);
                } else {
                    FaunaDano.lancar(dono, p, aviso.x, aviso.y, aviso.z, lancar);
                }
            }
        }
        return acertos;
    }

    /**
     * This is only a bounding-sphere prefilter, and the exact test is left to aviso.contem. Lines
     * use the segment midpoint as centre, while triangles keep the warning origin and take the
     * farthest corner. Each radius is padded by width or thickness plus 2.
     */
    public static List<ServerPlayer> candidatos(FaunaEspacoEntity dono, AvisoFauna aviso) {
        double cx = aviso.x, cy = aviso.y, cz = aviso.z, r;
        switch (aviso.forma) {
            case LINHA -> {
                cx = aviso.x + aviso.dx * aviso.comprimento / 2.0;
                cy = aviso.y + aviso.dy * aviso.comprimento / 2.0;
                cz = aviso.z + aviso.dz * aviso.comprimento / 2.0;
                r = aviso.comprimento / 2.0 + aviso.largura + 2.0;
            }
            case TRIANGULO -> {
                r = 0;
                for (double[] pt : aviso.pts) {
                    r = Math.max(r, Math.sqrt(Math.pow(pt[0] - cx, 2) + Math.pow(pt[1] - cy, 2) + Math.pow(pt[2] - cz, 2)));
                }
                r += aviso.espessura + 2.0;
            }
            default -> r = aviso.raio + 2.0;
        }
        List<ServerPlayer> out = new ArrayList<>();
        if (dono.m_9236_() instanceof ServerLevel sl) {
            // Another 2 blocks of slack are added here. For example, raio 3 gives r 5 and r2 49,
            // so the reach is 7 blocks.
            double r2 = (r + 2.0) * (r + 2.0);
            for (ServerPlayer p : sl.m_6907_()) {
                if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
                if (p.m_20275_(cx, cy, cz) <= r2) out.add(p);
            }
        }
        return out;
    }

    /**
     * ja must not be null. Players are tested at y plus 1 and extras at mid-height, with a half
     * width of at least 2. Extras are never pushed.
     */
    static int varrer(FaunaEspacoEntity dono, Corredor c, AvisoFauna aviso, long agoraMs,
                      double mult, double lancar, Set<UUID> ja, List<LivingEntity> extras) {
        double[] ponto = c.ponto(agoraMs);
        // The corridor point is the body centre, so the feet are placed half a height lower.
        dono.colocar(new Vec3(ponto[0], ponto[1] - dono.m_20206_() / 2.0, ponto[2]),
                new Vec3(c.dx, c.dy, c.dz).m_82490_(c.velocidadeBt()));
        int acertos = 0;
        double meio = Math.max(dono.m_20205_(), 2.0);
        for (ServerPlayer p : candidatos(dono, aviso)) {
            if (ja.contains(p.m_20148_()) || !aviso.contem(p)) continue;
            if (!c.alcancou(p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), agoraMs, meio)) continue;
            // The UUID is recorded before damage, so a failed hit is not retried with this set.
            ja.add(p.m_20148_());
            if (FaunaDano.ferir(dono, p, mult)) {
                acertos++;
                if (lancar > 0) FaunaDano.lancarPara(dono, p, c.dx, Math.max(0.2, c.dy), c.dz, lancar);
            }
        }
        if (extras != null) {
            for (LivingEntity ent : extras) {
                if (ent == null || !ent.m_6084_() || ja.contains(ent.m_20148_()) || !aviso.contem(ent)) continue;
                if (!c.alcancou(ent.m_20185_(), ent.m_20186_() + ent.m_20206_() / 2f, ent.m_20189_(), agoraMs, meio)) continue;
                ja.add(ent.m_20148_());
                if (FaunaDano.ferir(dono, ent, mult)) acertos++;
            }
        }
        return acertos;
    }

    /**
     * Gives a fraction in 0..1. Managed entities use exact values at 6 decimals, so 50 of 200
     * gives 0.25. Any runtime exception or a non-positive maximum falls back to vanilla health,
     * where a maximum of 0 or less reads as full.
     */
    static double vida(LivingEntity e) {
        try {
            if (ChampionsExactHealthService.isManaged(e)) {
                BigDecimal max = ChampionsExactHealthService.maximum(e);
                if (max != null && max.signum() > 0) {
                    return ChampionsExactHealthService.current(e).divide(max, 6, RoundingMode.HALF_EVEN)
                            .max(BigDecimal.ZERO).min(BigDecimal.ONE).doubleValue();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return e.m_21233_() <= 0 ? 1.0 : Math.max(0f, Math.min(1f, e.m_21223_() / e.m_21233_()));
    }

    /**
     * Returns false when the capability is absent or reading it throws.
     */
    static boolean carregandoKi(ServerPlayer p) {
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(d -> d.getStatus().isChargingKi()).orElse(false);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns other living fauna within raio of this one's centre. They are found by a box query,
     * then checked by squared distance, and returned in a new mutable list.
     */
    static List<FaunaEspacoEntity> fauna(FaunaEspacoEntity eu, double raio) {
        Vec3 onde = eu.centro();
        return new ArrayList<>(eu.m_9236_().m_6443_(FaunaEspacoEntity.class,
                new AABB(onde, onde).m_82400_(raio),
                f -> f != eu && f.m_6084_() && f.m_20238_(onde) <= raio * raio));
    }

    static Vec3 centro(LivingEntity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0);
    }
}
