/*
 * Tracks client-side views of other entities' fast-travel sessions, built from server packets and
 * stored in one static map keyed by entity id. accept creates or replaces an entity's view,
 * skipping the local player, and remover drops an entry view only before its barrier burst. tick
 * prunes expired views, advances each live one by a tick and fires its sounds and barrier scene
 * once at fixed session times. de, todas and audit expose views to other callers, with de and
 * audit returning only views still alive.
 */
package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.cosmos.fasttravel.FastTravelS2C;
import com.dragonminez.champions.voo.client.VooBarreira;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Vistas do FAST TRAVEL de outras entidades: estado por entidade, auditoria e os sons tocados
 * na posição do portal.
 */
final class FastTravelVistas {

    private FastTravelVistas() {}

    /**
     * One entity's session: fixed data copied from the packet plus a tick counter and three
     * once-only milestone flags.
     */
    static final class Vista {
        final int entidade;
        final long sessao;
        final boolean saida;
        final Vec3 portal;
        final Vec3 dir;
        final double raio;
        final int cor;
        int ticks;
        boolean estourou;
        boolean rasgou;
        boolean entrou;

        Vista(FastTravelS2C pacote) {
            this.entidade = pacote.entidade();
            this.sessao = pacote.sessao();
            // An op value of 6 marks an exit view; any other op is treated as entry.
            this.saida = pacote.op() == 6;
            this.portal = new Vec3(pacote.ax(), pacote.ay(), pacote.az());
            Vec3 d = new Vec3(pacote.dx(), pacote.dy(), pacote.dz());
            // A direction whose measure is below 1.0E-8 falls back to the unit X axis.
            this.dir = d.m_82556_() < 1.0E-8 ? new Vec3(1, 0, 0) : d.m_82541_();
            this.raio = pacote.r() > 0 ? pacote.r() : 6.5;
            this.cor = pacote.cor();
            // Starting from the elapsed value keeps a view that appears mid-session in step with
            // the others.
            this.ticks = pacote.decorrido();
            // Marcos já passados quando a vista nasce no meio da sessão não disparam de novo.
            this.rasgou = !saida && ticks / 20.0 > 0.38;
            // An entry view joining at 33 ticks (1.65 s) is marked as already burst, while one at
            // 32 ticks (1.6 s) is not.
            this.estourou = saida ? ticks > 4 : ticks / 20.0 > 1.6199999999999999;
            this.entrou = !saida && ticks / 20.0 > 2.06;
        }

        /** Instante da sessão com fração de partial-tick. */
        double t(float pt) {
            // Example: ticks 21 and partial tick 0.5 give (20.5)/20 = 1.025 s, and the result
            // never drops below zero.
            return Math.max(0.0, (ticks - 1 + pt) / 20.0);
        }

        /** Par de tempos passado ao clipe; na entrada o segundo é NaN. */
        double[] tempos(float pt) {
            // An exit view passes the fixed end time 2.86 with its own time, and an entry view
            // passes its time with NaN.
            return saida
                    ? new double[] {2.8600000000000003, t(pt)}
                    : new double[] {t(pt), Double.NaN};
        }

        String clipe(float pt) {
            double[] tx = tempos(pt);
            // Entry views have no clip from 1.96 s on.
            if (!saida && tx[0] >= 1.9600000000000002) return null;
            return FastTravelClient.clipe(tx[0], tx[1]);
        }

        /** Direção enquanto a janela ativa dura; null fora dela. */
        Vec3 direcao(float pt) {
            double t = t(pt);
            if (saida) return t < 0.8 ? dir : null;
            return (t >= 1.02 && t < 1.9600000000000002)
                    ? dir : null;
        }

        boolean viva() {
            double t = ticks / 20.0;
            // An exit view lives while ticks/20 < 1.72 (tick 34 gives 1.7 and is alive, tick 35 is
            // not), and an entry view lives up to 2.86 s.
            return saida ? t < 1.72 : t < 2.8600000000000003;
        }
    }

    /**
     * One view per entity id, so a newer packet overwrites the older view.
     */
    private static final Map<Integer, Vista> VISTAS = new HashMap<>();

    static void accept(FastTravelS2C pacote) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && pacote.entidade() == mc.f_91074_.m_19879_()) return;
        VISTAS.put(pacote.entidade(), new Vista(pacote));
    }

    /** Remove a vista de entrada da sessão indicada, apenas antes do estouro da barreira. */
    static void remover(int entidade, long sessao) {
        Vista v = VISTAS.get(entidade);
        if (v != null && v.sessao == sessao && !v.saida
                && v.ticks / 20.0 < 1.42) {
            VISTAS.remove(entidade);
        }
    }

    static void limpar() {
        VISTAS.clear();
    }

    static Vista de(Player jogador) {
        Vista v = jogador == null ? null : VISTAS.get(jogador.m_19879_());
        // Views that are expired but not yet pruned by tick read as absent.
        return v != null && v.viva() ? v : null;
    }

    static List<Vista> todas() {
        // Returning a copy keeps callers iterating safely while tick or accept change the map.
        return new ArrayList<>(VISTAS.values());
    }

    /** {t, sai, sessao, ax, ay, az} da vista da entidade, ou null. */
    static double[] audit(int id, float pt) {
        Vista v = VISTAS.get(id);
        return v != null && v.viva()
                ? new double[] {v.t(pt), v.saida ? 1 : 0, v.sessao, v.portal.f_82479_, v.portal.f_82480_, v.portal.f_82481_}
                : null;
    }

    // ===== tick: máquina de estados + sons na posição do portal =====

    static void tick(Minecraft mc) {
        if (VISTAS.isEmpty()) return;
        if (mc.f_91073_ == null || mc.m_91104_()) {
            // When mc.f_91073_ is null all views are dropped; under the other condition they stay
            // frozen for this tick.
            if (mc.f_91073_ == null) VISTAS.clear();
            return;
        }
        // Pruning happens before the increment, so a view that crosses its end during this tick is
        // removed on the next one.
        VISTAS.values().removeIf(v -> !v.viva());
        for (Vista v : VISTAS.values()) {
            v.ticks++;
            double t = v.ticks / 20.0;
            // The tear sound first plays at tick 4 (0.2 s), because tick 3 is only 0.15 s.
            if (!v.saida && !v.rasgou && t >= 0.18) {
                v.rasgou = true;
                som(mc, "champions_zanzoken_tight", v.portal, 1.2f, 0.62f);
            }
            if (!v.estourou) {
                // An exit view bursts on its first processed tick, and an entry view bursts at
                // tick 29 (1.45 s).
                if (v.saida ? t >= 0.0 : t >= 1.42) {
                    v.estourou = true;
                    VooBarreira.cena(v.entidade,
                            new double[] {v.dir.f_82479_, v.dir.f_82480_, v.dir.f_82481_}, true, false);
                }
            }
            // The entry sound plays once, at tick 36 (1.8 s).
            if (!v.saida && !v.entrou && t >= 1.8) {
                v.entrou = true;
                som(mc, "champions_zanzoken_tight", v.portal, 1.4f, 0.9f);
            }
        }
    }

    private static void som(Minecraft mc, String id, Vec3 p, float vol, float tom) {
        ResourceLocation rl = ResourceLocation.m_135820_("dragonminez:" + id);
        // An id that doesn't resolve, or a missing world, leaves the sound silent.
        if (rl == null || mc.f_91073_ == null) return;
        try {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(
                    SoundEvent.m_262824_(rl), SoundSource.PLAYERS, vol, tom,
                    RandomSource.m_216327_(), p.f_82479_, p.f_82480_, p.f_82481_));
        } catch (RuntimeException ignored) {
        }
    }
}
