package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Estado das reações da malha: ondas de choque, pulsos, clarões e feixes, todos datados pelo relógio
 * de luta ({@code FightClock.tick()} + parcial de frame, a 20 ticks por segundo). O {@code aoCue} traduz
 * cada cue recebido (impacto, esquiva, golpe, transformação) em reações, e o {@code vigiar} detecta o
 * pouso após uma queda. Parâmetros lidos de {@code ambiente.reacao}.
 */
public final class TmReacoes {

    private TmReacoes() {}

    /** Onda no plano do chão; forca escala a amplitude. */
    public record Onda(double x, double z, double t0, float forca, float vel, float vida) {}
    /** Pulso no alvo. */
    public record Pulso(Vec3 alvo, double t0, float forca) {}
    /** Clarão de tamanho tam e cor rgb, que dura dur segundos. */
    public record Clarao(Vec3 pos, double t0, float tam, float r, float g, float b, float forca, float dur) {}
    /** Feixe ponto a ponto. */
    public record Feixe(Vec3 de, Vec3 ate, double t0, float dur, float r, float g, float b, float largura) {}
    /** Pouso registrado (entidade, quando). */
    public record Pouso(int id, double t0) {}

    // --- estado (esvaziado por limpar) ---
    static final ArrayDeque<Onda> ONDAS = new ArrayDeque<>();
    static final ArrayDeque<Pulso> PULSOS = new ArrayDeque<>();
    static final ArrayDeque<Clarao> CLAROES = new ArrayDeque<>();
    static final ArrayDeque<Feixe> FEIXES = new ArrayDeque<>();
    static final Map<Integer, Double> POUSOS = new HashMap<>();
    /** entidade -> {noChaoAnterior(0/1), vyMinimo} para detectar pouso. */
    private static final Map<Integer, double[]> QUEDA = new HashMap<>();

    /** Relógio de luta em segundos, com a parcial do frame. */
    public static double agora(final float parcial) {
        // Tick 100 with a partial of 0.5 gives 5.025 s.
        return (FightClock.tick() + parcial) / 20.0;
    }

    public static void limpar() {
        ONDAS.clear();
        PULSOS.clear();
        CLAROES.clear();
        FEIXES.clear();
        POUSOS.clear();
        QUEDA.clear();
    }

    // --- disparo (cada fila tem teto; as mais antigas saem primeiro) ---

    /** Onda de choque; vel/vida 0 usam os padrões. */
    public static void onda(final double x, final double z, final float forca) {
        onda(x, z, forca, 0f, 0f);
    }

    public static void onda(final double x, final double z, final float forca,
                            final float vel, final float vida) {
        // The caps are 12 waves, 3 pulses, 16 flashes and 4 beams. Once a cap is passed, the
        // oldest entries are dropped first.
        ONDAS.addLast(new Onda(x, z, agora(Minecraft.m_91087_().m_91296_()), forca, vel, vida));
        while (ONDAS.size() > 12) {
            ONDAS.removeFirst();
        }
    }

    public static void pulso(final Vec3 alvo, final float forca) {
        PULSOS.addLast(new Pulso(alvo, agora(Minecraft.m_91087_().m_91296_()), forca));
        while (PULSOS.size() > 3) {
            PULSOS.removeFirst();
        }
    }

    public static void clarao(final Vec3 pos, final float tam, final int cor,
                              final float forca, final float dur) {
        final float[] c = TmJson.rgb(cor);
        CLAROES.addLast(new Clarao(pos, agora(Minecraft.m_91087_().m_91296_()),
                tam, c[0], c[1], c[2], forca, dur));
        while (CLAROES.size() > 16) {
            CLAROES.removeFirst();
        }
    }

    public static void feixe(final Vec3 de, final Vec3 ate, final int cor,
                             final float dur, final float largura) {
        final float[] c = TmJson.rgb(cor);
        FEIXES.addLast(new Feixe(de, ate, agora(Minecraft.m_91087_().m_91296_()),
                dur, c[0], c[1], c[2], largura));
        while (FEIXES.size() > 4) {
            FEIXES.removeFirst();
        }
    }

    /** Traduz cue -> reação. */
    public static void aoCue(final TreinoMentalCliente.CueMental c) {
        if (c == null) {
            return;
        }
        final JsonObject R = TmJson.obj(TmDadosVisuais.ambiente(), "reacao");
        switch (c.tipo()) {
            case "impacto" -> {
                // golpes 'area' contam como impacto forte
                final boolean forte = "forte".equals(c.id()) || "area".equals(c.id());
                // A weak impact scales the wave to 0.45: with impactoOnda 1.0 the strength is
                // 0.45.
                final float k = forte ? 1f : 0.45f;
                onda(c.origem().f_82479_, c.origem().f_82481_,
                        k * TmJson.f(R, "impactoOnda", 1.0));
                clarao(c.origem(), forte ? 1.6f : 0.8f,
                        c.cor() == 0 ? 0xFFF2D9 : c.cor(), forte ? 1.4f : 0.7f, 0.35f);
                if (forte) {
                    pulso(c.origem(), TmJson.f(R, "impactoPulso", 0.85));
                }
            }
            case "esquiva" -> {
                // só esquivas perfeita/zanzoken geram reação
                if ("perfeita".equals(c.id()) || "zanzoken".equals(c.id())) {
                    onda(c.origem().f_82479_, c.origem().f_82481_, 0.7f, 14f, 0.9f);
                    clarao(c.origem().m_82520_(0, 1, 0), 0.6f, 0xD8F2FF, 1.2f, 0.25f);
                }
            }
            case "golpe_exec" -> {
                // The squared distance must be above 4.0, so the beam appears only when origin and
                // target are more than 2 blocks apart.
                if (c.alvo() != null && c.alvo().m_82557_(c.origem()) > 4.0) {
                    // à distância: feixe da origem ao alvo
                    feixe(c.origem(), c.alvo(), c.cor() == 0 ? 0x9FD4FF : c.cor(),
                            Math.max(0.3f, c.duracao() / 20f), Math.max(0.6f, c.raio() * 0.6f));
                }
            }
            case "transformacao", "vilao_vencido" ->
                    pulso(c.origem().m_82520_(0, 1, 0), 1f);
            default -> { }
        }
    }

    /**
     * Vigia os lutadores: registra POUSOS ao detectar "estava no ar + tocou o chão" após uma queda
     * forte, com uma onda no impacto.
     */
    public static void vigiar(final List<Entity> lutadores) {
        final JsonObject R = TmJson.obj(TmDadosVisuais.ambiente(), "reacao");
        final List<Integer> vistos = new ArrayList<>();
        for (final Entity e : lutadores) {
            if (e == null) {
                continue;
            }
            vistos.add(e.m_19879_());
            // New entries start as "on the ground", so an entity first seen in the air can't
            // register a landing on that frame.
            final double[] q = QUEDA.computeIfAbsent(e.m_19879_(), k -> new double[]{1, 0});
            final boolean chao = e.m_20096_();
            final double vy = e.m_20184_().f_82480_;
            if (!chao) {
                q[1] = Math.min(q[1], vy); // guarda a velocidade mínima da queda
            }
            // pousou: estava no ar e agora está no chão, e a queda foi forte (vy mínimo < -0.35)
            if (chao && q[0] < 0.5 && q[1] < -0.35) {
                onda(e.m_20185_(), e.m_20189_(),
                        (float) (TmJson.num(R, "pousoOnda", 0.55) * Math.min(1.6, -q[1] / 0.6)));
                POUSOS.put(e.m_19879_(), agora(0f));
            }
            if (chao) {
                // The minimum is reset on the ground so the next fall is measured from zero.
                q[1] = 0;
            }
            q[0] = chao ? 1 : 0;
        }
        // State is dropped for entities missing from this list, so one that comes back starts as
        // "on the ground".
        QUEDA.keySet().retainAll(vistos);
    }

    /** Intensidade do pouso da entidade agora: cai de 1 a 0 ao longo de dur; 0 sem pouso. */
    public static double pouso(final int id, final double agora, final double dur) {
        final Double t0 = POUSOS.get(id);
        if (t0 == null) {
            return 0.0;
        }
        final double u = agora - t0;
        // Durations below 0.05 count as 0.05, which also avoids dividing by zero. With dur 0.5 the
        // value is 1 at 0 s and 0.5 at 0.25 s, and the entry is removed after 0.55 s.
        if (u > Math.max(dur, 0.05) + 0.05) {
            POUSOS.remove(id);
            return 0.0;
        }
        final double d = Math.max(dur, 0.05);
        return Math.max(0.0, 1.0 - u / d);
    }

    /** Remove as reações expiradas. */
    public static void podar(final double agora) {
        for (Iterator<Onda> it = ONDAS.iterator(); it.hasNext(); ) {
            final Onda o = it.next();
            // A vida of 0 means the default lifetime of 2 s.
            if (agora - o.t0() > (o.vida() > 0 ? o.vida() : 2.0)) {
                it.remove();
            }
        }
        // Pulses live 2.3 s, flashes dur + 0.1 s and beams dur + 0.3 s.
        PULSOS.removeIf(p -> agora - p.t0() > 2.3);
        CLAROES.removeIf(c -> agora - c.t0() > c.dur() + 0.1);
        FEIXES.removeIf(f -> agora - f.t0() > f.dur() + 0.3);
    }
}
