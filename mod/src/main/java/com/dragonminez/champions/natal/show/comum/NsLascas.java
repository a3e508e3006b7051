package com.dragonminez.champions.natal.show.comum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lascas do show — lógica PURA (sem Minecraft): quais lascas estão no ar, onde, em que janela de tempo e se
 * são de OURO. Determinista a partir da semente e do instante.
 *
 * <p>Mergulho: cada vaga tem um PERÍODO próprio ({@link #VIDA_MIN}–{@link #VIDA_MAX} s) e uma FASE; posição e
 * ouro (~1 em {@link #OURO_1_EM} ciclos) saem de (semente, vaga, ciclo). Com um {@link Plano}, as lascas vêm
 * das ondas, das janelas de chuva e dos ouros do plano.
 */
public final class NsLascas {

    /** Vagas de lascas do mergulho. */
    public static final int VAGAS = 40;
    /** 1 de N ciclos nasce ouro. */
    public static final int OURO_1_EM = 25;

    /** Meia-largura da faixa em x: as lascas ficam em [-X_MEIO, X_MEIO]. */
    public static final double X_MEIO = 7.5;
    /** Faixa das lascas em z. */
    public static final double Z_MIN = -31.0;
    public static final double Z_MAX =  14.0;
    /** Período (s) de uma vaga do mergulho. */
    public static final double VIDA_MIN = 6.0;
    public static final double VIDA_MAX = 9.0;

    /** Alcance de PEGAR no plano XZ. */
    public static final double RAIO_PEGAR = 1.6;

    /** Âncora da onda. */
    public static final String ANCORA = "ponte_coroa";
    /** Lascas por onda. */
    public static final int POR_ONDA = 12;

    /**
     * Onda: a partir de t0, durante dur segundos, varre z de z0 a z1; cada lasca nasce quando a onda passa
     * por ela. dur ≤ 0 desliga a onda.
     */
    public record Onda(double t0, double dur, double z0, double z1) {}

    public static final int VAGAS_CHUVA = 22; // vagas de lascas por janela de chuva
    /** Vida (s) de uma lasca de onda. */
    public static final double ONDA_VIDA_MIN = 6.0;
    public static final double ONDA_VIDA_MAX = 8.5;
    /** Período (s) de uma vaga de chuva. */
    public static final double CHUVA_VIDA_MIN = 3.5;
    public static final double CHUVA_VIDA_MAX = 5.5;
    /** Atraso (s) entre a passagem da onda por uma lasca e o nascimento dela. */
    public static final double ATRAS = 0.18;
    static final int ONDA_ID = 1_000_000; // bases de ids disjuntas das do mergulho
    static final int CHUVA_ID = 2_000_000;
    static final int OURO_ID = 3_000_000;
    /** Lasca posicionada para o render: dona (id), posição, se é OURO, e a janela de vida {@code [nasce, some)}. */
    public record Lasca(int id, double x, double y, double z, boolean ouro, double nasce, double some) {}

    /**
     * This is the SplitMix64 finalizer. The multiplications are meant to overflow and wrap.
     */
    static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    // u ∈ [0,1) estável para (i, ciclo, canal) — canais distintos sorteiam campos independentes.
    static double u(long s, int i, long ciclo, int canal) {
        long h = mix(s + (long) (i + 1) * 0x9e3779b97f4a7c15L);
        h = mix(h ^ (ciclo + 7L) * -3335678366873096957L);
        h = mix(h + 0x8cb92ba72f3d8dd7L * (canal + 1));
        // The top 53 bits divided by 2^53 give a double in [0,1) that never reaches 1.
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Lascas vivas do mergulho para a semente {@code sceneId} no instante {@code t} (s). Puro e determinista.
     * Cada id agrupa (i, ciclo): {@code i*4096 + ciclo mod 4096} — estável dentro do ciclo.
     */
    public static List<Lasca> vivas(long sceneId, double t) {
        List<Lasca> out = new ArrayList<>(VAGAS);
        // !(t >= 0) also rejects NaN, which a plain t < 0 would let through.
        if (!(t >= 0) || Double.isInfinite(t)) return out;
        for (int i = 0; i < VAGAS; i++) {
            // Cycle -1 fixes the period and phase per slot. Position and gold vary with the real
            // cycle.
            double vida = VIDA_MIN + (VIDA_MAX - VIDA_MIN) * u(sceneId, i, -1, 0);
            double fase = vida * u(sceneId, i, -1, 1);
            // Example: vida 8, fase 3, t 10 gives ciclo floor(13/8) = 1, nasce 5 and some 13. t
            // always falls in [nasce, nasce + vida).
            long ciclo = (long) Math.floor((t + fase) / vida);
            double nasce = ciclo * vida - fase;
            // Early on, cycle 0 gives nasce = -fase, so slots come in staggered rather than all at
            // t = 0.
            if (nasce < 0) continue; // ainda não começou esta lasca
            double x = (u(sceneId, i, ciclo, 2) * 2.0 - 1.0) * X_MEIO; // no eixo perpendicular
            double z = Z_MIN + u(sceneId, i, ciclo, 3) * (Z_MAX - Z_MIN);
            // The cast gives 0 only when u < 1/25, so about 4% of cycles are gold.
            boolean ouro = (int) (u(sceneId, i, ciclo, 4) * OURO_1_EM) == 0;
            // With i < 40 the id stays under 40*4096 = 163840, below ONDA_ID. The 12 cycle bits
            // repeat every 4096 cycles.
            out.add(new Lasca(i * 4096 + (int) (ciclo & 0xFFF), x, 0, z, ouro, nasce, nasce + vida));
        }
        return out;
    }

    /** Ouro do plano: nasce em {@code t0 + em} e some em {@code t0 + max(dur, em + 0.5)}, em (x, z). */
    public record Ouro(double t0, double em, double dur, double x, double z) {}

    public record Plano(List<Onda> ondas, List<Ouro> ouros, List<double[]> chuvas) {
        public boolean vazio() { return (ondas == null || ondas.isEmpty()) && (ouros == null || ouros.isEmpty())
                && (chuvas == null || chuvas.isEmpty()); }
    }

    /** Latitude z da onda em t (NaN fora da janela). */
    public static double ondaZ(Onda o, double t) {
        if (o == null || o.dur() <= 0 || t < o.t0() || t > o.t0() + o.dur()) return Double.NaN;
        double f = (t - o.t0()) / o.dur();
        return o.z0() + (o.z1() - o.z0()) * f;
    }

    /** Onda + chuva + ouro num plano só; sem plano (ou plano vazio), o mergulho. */
    public static List<Lasca> vivas(long sceneId, double t, Plano plano) {
        if (plano == null || plano.vazio()) return vivas(sceneId, t); // sem plano = o mergulho
        List<Lasca> out = new ArrayList<>();
        if (!(t >= 0) || Double.isInfinite(t)) return out;
        // ── ONDA ──
        if (plano.ondas() != null) {
            for (int oi = 0; oi < plano.ondas().size(); oi++) {
                Onda on = plano.ondas().get(oi);
                if (on == null || !(on.dur() > 0) || t < on.t0()) continue;
                for (int s = 0; s < POR_ONDA; s++) {
                    // Slot centre (s+0.5)/12 plus jitter of at most ±0.4/12. This keeps f in (0,1)
                    // and leaves neighbouring slots in order, with a gap of at least 0.2/12
                    // between them.
                    double f = (s + 0.5) / POR_ONDA + (u(sceneId, 7000 + oi, s, 5) - 0.5) * 0.8 / POR_ONDA;
                    double z = on.z0() + (on.z1() - on.z0()) * f;
                    if (z < Z_MIN || z > Z_MAX) continue;
                    // A lasca is born ATRAS seconds after the wave passes its own z.
                    double start = on.t0() + on.dur() * f + ATRAS; // nasce logo depois da passagem da onda
                    // The lifetime falls in [6.0, 8.5).
                    double vida = 6.0 + 2.5 * u(sceneId, 7000 + oi, s, 6);
                    if (t < start || t >= start + vida) continue;
                    double x = (u(sceneId, 7000 + oi, s, 2) * 2.0 - 1.0) * X_MEIO;
                    // Because s < 12 fits inside the 64-wide stride, ids stay below CHUVA_ID while
                    // oi < 15625.
                    out.add(new Lasca(ONDA_ID + oi * 64 + s, x, 0, z, false, start, start + vida));
                }
            }
        }
        // ── CHUVA (só nascem lascas dentro da janela [w[0], w[1])) ──
        if (plano.chuvas() != null) {
            for (double[] w : plano.chuvas()) {
                // 5.5 is the longest chuva lifetime. A lasca born just before w[1] can still
                // finish.
                if (w == null || w.length < 2 || t < w[0] || t >= w[1] + 5.5) continue; // um tail p/ a queda acabar
                for (int v = 0; v < VAGAS_CHUVA; v++) {
                    double vida = 3.5 + 2.0 * u(sceneId, 9000 + v, -1, 0);
                    double fase = vida * u(sceneId, 9000 + v, -1, 1);
                    long ciclo = (long) Math.floor((t + fase) / vida);
                    double nasce = ciclo * vida - fase;
                    // Only cycles born inside [w[0], w[1]) are shown, so each slot gives at most
                    // one lasca per window at a given t.
                    if (nasce < w[0] || nasce >= w[1]) continue; // a chuva respeita a janela
                    double x = (u(sceneId, 9000 + v, ciclo, 2) * 2.0 - 1.0) * X_MEIO;
                    double z = Z_MIN + u(sceneId, 9000 + v, ciclo, 3) * (Z_MAX - Z_MIN);
                    // With v < 22 the largest id is 2_000_000 + 21*4096 + 4095, still below
                    // OURO_ID.
                    out.add(new Lasca(CHUVA_ID + v * 4096 + (int) (ciclo & 0xFFF), x, 0, z, false, nasce, nasce + vida));
                }
            }
        }
        // ── OURO ──
        if (plano.ouros() != null) {
            for (int oi = 0; oi < plano.ouros().size(); oi++) {
                Ouro o = plano.ouros().get(oi);
                if (o == null) continue;
                double nasce = o.t0() + o.em();
                // Each ouro stays for at least 0.5 s after it is born, even when dur ≤ em.
                double some = o.t0() + Math.max(o.dur(), o.em() + 0.5);
                if (t < nasce || t >= some) continue;
                // The plan's position is clamped into the strip [-X_MEIO, X_MEIO] × [Z_MIN,
                // Z_MAX].
                out.add(new Lasca(OURO_ID + oi, // id disjunto das outras lascas
                        Math.max(-X_MEIO, Math.min(X_MEIO, o.x())), 0, Math.max(Z_MIN, Math.min(Z_MAX, o.z())),
                        true, nasce, some));
            }
        }
        return out;
    }

    // ── Pegas: os ids de lascas já pegas e as pegas recentes (para o estouro).
    /** Pegada guardada: onde, em que t, e se era OURO. */
    public record Pega(double x, double z, double t, boolean ouro) {}

    /**
     * This static state is shared by every caller. Every access goes through the class lock.
     */
    private static final Set<Integer> PEGAS = new HashSet<>();

    /** Marca a lasca {@code id} como pega. */
    public static synchronized void pegar(int id) { PEGAS.add(id); }

    public static synchronized boolean pega(int id) { return PEGAS.contains(id); }

    /**
     * Clears both the caught ids and the recent trail.
     */
    public static synchronized void limpar() { PEGAS.clear(); RECENTES.clear(); }

    /** Tempo (s) em que uma pega aparece em {@link #recentes}. */
    public static final double ESTOURO_S = 0.7;

    private static final List<Pega> RECENTES = new ArrayList<>();

    /** Registra uma pega; guarda só as 8 mais novas. */
    public static synchronized void pegou(double x, double z, double t, boolean ouro) {
        // Past 8 entries the oldest (index 0) is dropped.
        RECENTES.add(new Pega(x, z, t, ouro));
        while (RECENTES.size() > 8) RECENTES.remove(0); // trilha curta
    }

    /** Pegas recentes em t: cada uma fica por {@link #ESTOURO_S} s a partir do seu t. */
    public static synchronized List<Pega> recentes(double t) {
        List<Pega> out = new ArrayList<>();
        // t >= p.t() hides catches stamped after t, for example after a jump back in time.
        for (Pega p : RECENTES) if (t >= p.t() && t - p.t() < ESTOURO_S) out.add(p);
        return out;
    }
}
