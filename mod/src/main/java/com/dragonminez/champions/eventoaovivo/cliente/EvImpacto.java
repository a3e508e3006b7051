package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Curva de impacto: uma única fonte de timing no cliente. Parada do relógio,
 * chute da câmera, tremor no plano, aberração cromática, saturação e frames
 * de impacto leem daqui.
 *
 * <p>Fases: o tempo para no momento do golpe (parada) e depois recupera o
 * atraso até voltar ao normal. Fortes param mais longamente; leves rápidos.
 * Entre hits a animação anda no tempo normal.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvImpacto {

    private EvImpacto() {}

    /** Momentos FORTES (tempo de animação, segundos). */
    static final double[] FORTES = {0.0, 34.29, 60.0, 89.14, 96.0, 106.29,
            190.29, 205.71, 225.86, 260.57, 293.14, 300.0, 305.14, 320.70, 329.14, 337.71};

    /** Momentos LEVES de apoio. */
    static final double[] LEVES = {112.29, 114.86, 117.43, 120.0, 122.57, 125.14,
            128.57, 132.0, 144.0, 154.29, 161.14, 169.71, 186.86};

    /** Duração da parada (segundos). */
    static final double PARADA = 0.075;
    static final double PARADA_LEVE = 0.045;
    /** Volta do tempo parado ao normal após a parada. */
    static final double VOLTA = 0.20;

    public static volatile boolean LIGADO = true;

    /** Atraso, após o hit forte, do pico da aberração e da saturação. */
    static final double QUADROS_S = 0.07;

    /** {momento, força 0..1}: o impacto mais recente dentro da janela. */
    static double[] ultimo(double t, double janela) {
        double[] r = null;
        for (double h : FORTES) {
            if (h <= t && t - h < janela && (r == null || h > r[0])) r = new double[]{h, 1.0};
        }
        for (double h : LEVES) {
            // The comparison is strict, so a light hit at the same moment as a strong one never
            // replaces it.
            if (h <= t && t - h < janela && (r == null || h > r[0])) r = new double[]{h, 0.5};
        }
        return r;
    }

    /** Sob movimento reduzido o golpe não para nada: linguagem quieta. */
    static boolean calmo() {
        return !LIGADO || EvVisual.reduzido();
    }

    /** Embrulha o relógio da simulação com a parada dos impactos. */
    static double tvComParada(double tv, double t) {
        if (calmo()) return tv;
        double[] h = ultimo(t, 0.5);
        if (h == null) return tv;
        double p = h[1] >= 1.0 ? PARADA : PARADA_LEVE;
        double d = t - h[0];
        // During the stop the clock stays at the value it had at the moment of the hit.
        if (d < p) return tv - d;
        if (d < p + VOLTA) {
            // Recupera o atraso linearmente.
            return tv - p * (1.0 - (d - p) / VOLTA);
        }
        return tv;
    }

    /** Chute de câmera: negativo no contato e um recuo curto do outro lado. */
    static double chute(EvMotor.Amostra S) {
        if (calmo() || S == null) return 0.0;
        double[] h = ultimo(S.t, 0.4);
        if (h == null) return 0.0;
        double d = S.t - h[0];
        double k = h[1];
        // At contact the kick is -4. The rebound peaks at +2 at 0.16 s. Light hits halve both.
        double dentro = -4.0 * Math.exp(-d / 0.06);
        double fora = 2.0 * Math.exp(-Math.pow((d - 0.16) / 0.06, 2.0));
        return k * (dentro + fora);
    }

    /** Tremor no plano no contato: decai em 150 ms, duas senoides. */
    static double[] tremor(EvMotor.Amostra S) {
        if (calmo() || S == null) return null;
        double[] h = ultimo(S.t, 0.15);
        if (h == null) return null;
        double d = S.t - h[0];
        // The amplitude falls linearly to zero at 0.15 s, which matches the window, so it never
        // turns negative.
        double a = h[1] * 0.9 * (1.0 - d / 0.15);
        double k = 2.0 * Math.PI;
        return new double[]{a * Math.sin(d * k * 11.0), a * 0.7 * Math.sin(d * k * 8.0 + 1.3)};
    }

    /** Força (0..0.24) da aberração cromática radial: pico após o atraso dos
     *  fortes e queda de 80 ms. */
    static double aberracao(EvMotor.Amostra S) {
        if (calmo() || S == null) return 0.0;
        double[] h = ultimo(S.t, 0.4);
        if (h == null) return 0.0;
        double d = S.t - h[0] - (h[1] >= 1.0 ? QUADROS_S : 0.0);
        return d < 0 ? 0.0 : h[1] * 0.24 * Math.exp(-d / 0.08);
    }

    /** Saturação do impacto forte: 1 fora dele, pico de 1.45 após o atraso e
     *  queda de 80 ms. */
    static double saturacao(EvMotor.Amostra S) {
        if (calmo() || S == null) return 1.0;
        double[] h = ultimo(S.t, 0.3);
        // A light hit more recent than a strong one ends the strong hit's saturation early.
        if (h == null || h[1] < 1.0) return 1.0;
        double d = S.t - h[0] - QUADROS_S;
        return d < 0 ? 1.0 : 1.0 + 0.45 * Math.exp(-d / 0.08);
    }

    private static double hitDoQuadro = Double.NaN;
    private static long quadroDoHit;

    /** Frame de impacto nos FORTES: {1 ou 2, 0.5} nos dois primeiros quadros
     *  após o hit; null fora deles. */
    static float[] quadro(EvMotor.Amostra S) {
        if (calmo() || S == null) return null;
        boolean permitido;
        try {
            permitido = ChampionsFlash.frameAllowed();
        } catch (RuntimeException | LinkageError ignorada) {
            // If the check itself fails, the frame is allowed.
            permitido = true;
        }
        if (!permitido) return null;
        double h = Double.NaN;
        for (double x : FORTES) if (x <= S.t && S.t - x < 0.15) h = x;
        if (Double.isNaN(h)) return null;
        // The NaN start differs from every moment, so the first strong hit is always captured.
        if (h != hitDoQuadro) {
            hitDoQuadro = h;
            quadroDoHit = EvVisual.quadro;
        }
        long n = EvVisual.quadro - quadroDoHit; // 0 e 1: os dois quadros do frame
        if (n > 1 || S.t - h > 0.12) return null;
        return new float[]{n == 0 ? 1.0f : 2.0f, 0.5f};
    }

    // ===== Dispara um frame de impacto ao cruzar cada momento FORTE =====

    private static double tAnterior = Double.NaN;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        if (!EvCliente.ativo() || !LIGADO) {
            tAnterior = Double.NaN;
            return;
        }
        double t = EvCliente.t();
        if (Double.isNaN(t)) return;
        // Only short forward steps fire. Seeking back, jumps of 0.5 or more, and the first tick
        // after activation fire nothing, so moments that were skipped are not replayed.
        if (!Double.isNaN(tAnterior) && t > tAnterior && t - tAnterior < 0.5
                && !EvPos.ativo()) {
            for (double h : FORTES) {
                if (h > tAnterior && h <= t) {
                    try {
                        ImpactFramesHandler.addAbilityImpactFrame(new ImpactFrame(0.55f, 0.05f, 2, false));
                    } catch (RuntimeException | LinkageError ignorada) {
                    }
                    // At most one impact frame fires per tick, even if several moments were
                    // crossed.
                    break;
                }
            }
        }
        tAnterior = t;
    }
}
