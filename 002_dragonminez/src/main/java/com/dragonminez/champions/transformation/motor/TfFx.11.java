package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

public final class TfFx {

    static final double[] PRETO = {0.0, 0.0, 0.0};

    static final double[] TERRA_CLARA = {0.78, 0.70, 0.56};

    /**
     * luzCorpo and olho are optional; the shorter constructors fill them with NaN and null.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    static void ondaTerreno(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double R1 = Math.max(0.5, par(e, "raio", 9.0)) * s;
        // R0 is clamped into [0, R1], so R1 - R0 is never negative; dR below still guards a zero
        // span.
        double R0 = clamp(par(e, "raio0", 0.9) * s, 0.0, R1);
        double vel = Math.max(0.1, par(e, "vel", 7.0)) * s;
        double meia = Math.max(0.05, par(e, "largura", 1.6)) * s / 2.0;
        double alt = Math.max(0.0, par(e, "altura", 0.55)) * s;
        double passo = Math.max(0.2, par(e, "passo", 0.62)) * s;
        double rep = Math.max(0.0, par(e, "repete", 0.0));
        double po = Math.max(0.0, par(e, "poeira", 1.0));
        double A = alfaDe(e, 1.0);
        double esp = 0.24 * s;
        boolean low = fatorQualidade(ctx) < 1.0;
        double[] terra = corDe(e.get("cor"), ctx, chaoDe(ctx));
        double[] clara = TfBase.V.lerp(chaoDe(ctx), TERRA_CLARA, 0.55);
        int sem = semente(ctx, 894949, e);
        // A wave lives from the moment its front leaves R0 until its trailing half-width passes
        // R1. With defaults and s = 1: (9 - 0.9 + 1.6) / 7 ≈ 1.39.
        double vida = (R1 - R0 + 2.0 * meia) / vel;
        // Rings sit on a fixed grid from R0, with defaults floor(8.1 / 0.62) = 13. The wave lifts
        // whichever rings its front is crossing.
        double nAneis = Math.floor((R1 - R0) / passo);
        double dR = Math.max(1e-6, R1 - R0);

        double env = envelope(tl, dur, 0.0, par(e, "sai", 0.30));
        // Only pulses started within the last vida can still be visible. With repete = 0 there is
        // a single pulse, index 0.
        double p0 = rep > 0.0 ? Math.max(0.0, Math.floor((tl - vida) / rep)) : 0.0;
        double p1 = rep > 0.0 ? Math.floor(tl / rep) : 0.0;
        for (double pu = p0; pu <= p1; pu += 1.0) {
            double tau = tl - pu * rep;
            if (tau < 0.0 || tau > vida) continue;
            double F = R0 + vel * tau;
            // The height eases in over the first 0.08 of each pulse.
            double kIni = ease(tau / 0.08);

            for (int j = 0; j < nAneis; j++) {
                double rj = R0 + (j + 0.5) * passo;
                double x = (rj - F) / meia;
                // Written as a negation so a NaN offset is skipped too. Only rings inside the
                // front's half-width get lifted.
                if (!(Math.abs(x) < 1.0)) continue;
                // The height falls linearly to 40% at the outer radius.
                double amp = alt * (1.0 - 0.6 * (rj - R0) / dR) * kIni * env;
                double c = Math.cos(x * Math.PI / 2.0);
                // A cos² bump: full height at the front centre, zero at |x| = 1.
                double lift = amp * c * c;
                if (lift < 0.015 * s) continue;
                // This is the radial slope of the bump, d/dr of amp·cos²(πx/2). It tilts each tile
                // to follow the wave face.
                double encosta = -amp * (Math.PI / 2.0) * Math.sin(Math.PI * x) / meia;
                // Keeps tile length near passo along the circumference, with at least 6 tiles per
                // ring. Low quality halves the count, and each tile widens to match.
                double nT = Math.max(6.0, Math.ceil(2.0 * Math.PI * rj / passo));
                double nL = low ? Math.ceil(nT / 2.0) : nT;
                double larg = 2.0 * Math.PI * rj / nL * 0.90;
                // The k = -1 draw sets the ring's angular offset and stays apart from the per-tile
                // draws, which use k ≥ 0.
                double off = sorteioItem(sem, j, -1).next() * 2.0 * Math.PI;
                for (int k = 0; k < nL; k++) {
                    TfBase.Sorteio rq = sorteioItem(sem, j, k);
                    double hv = rq.entre(0.75, 1.2);
                    double jy = rq.entre(-0.10, 0.10);
                    double jt = rq.entre(-0.12, 0.12);
                    double tom = rq.next();
                    double dz = rq.entre(0.85, 1.0);
                    double fi = off + (k + 0.5 + jt) * 2.0 * Math.PI / nL;
                    // The tile centre sits half a thickness down, so its top is at 0.035 +
                    // lift·hv.
                    cubo(out, new double[]{Math.sin(fi) * rj, 0.035 + lift * hv - esp * 0.5,
                            Math.cos(fi) * rj}, new double[]{passo * 0.92 * dz, esp, larg},
                            new double[]{0.0, fi - Math.PI / 2.0 + jy, StrictMath.atan(encosta * hv) * 0.9},
                            TfBase.V.lerp(terra, PRETO, 0.06 + 0.16 * tom), A);
                }
            }

            double ampF = alt * (1.0 - 0.6 * clamp((F - R0) / dR, 0.0, 1.0)) * kIni * env;
            // Dust fades as the front moves outward, following the same 40% falloff as the rings.
            double alfaP = alt > 0.0 ? 0.45 * A * Math.min(1.0, po) * ampF / alt : 0.0;
            // No dust once it is too faint or the front has left R1. The negation also drops NaN.
            if (!(alfaP >= 0.004 && F - meia < R1)) continue;
            double nP = nParticulas(28.0 * po, ctx);
            for (int m = 0; m < nP; m++) {
                // Keyed by pulse, so each repetition scatters dust differently.
                TfBase.Sorteio rq = sorteioItem(sem, int32(1000.0 + pu), m);
                // One particle per equal angular sector, jittered inside it, so the dust never
                // clumps on one side.
                double ang = (m + rq.next()) * 2.0 * Math.PI / nP;
                double rr = F + rq.entre(-0.3, 0.6) * meia;
                double yy = 0.035 + rq.entre(0.05, 0.6) * ampF;
                ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.sin(ang) * rr, yy,
                        Math.cos(ang) * rr}, clara, alfaP, 0.30 * s);
            }
        }
    }

    record PaletaGalaxia(double[] miolo, double[] meio, double[] borda, double[] poeira, double[][] tons) {}

    static final PaletaGalaxia GALAXIA_DOMINADO = new PaletaGalaxia(new double[]{1.0, 1.0, 1.0}, new double[]{0.74, 0.86, 1.0}, new double[]{0.72, 0.56, 1.0}, new double[]{0.08, 0.03, 0.16}, new double[][]{{0.56, 0.30, 1.0}, {1.00, 0.40, 0.84}, {0.24, 0.32, 0.98}, {0.40, 0.84, 1.0}});

    /**
     * "instinto" shares the "dominado" palette.
     */
    static final Map<String, PaletaGalaxia> GALAXIA = Map.of("dominado", GALAXIA_DOMINADO, "instinto", GALAXIA_DOMINADO, "sinal", new PaletaGalaxia(new double[]{0.90, 0.92, 1.0}, new double[]{0.50, 0.58, 1.0}, new double[]{0.46, 0.28, 0.92}, new double[]{0.04, 0.02, 0.10}, new double[][]{{0.38, 0.18, 0.90}, {0.62, 0.20, 0.84}, {0.14, 0.14, 0.62}, {0.30, 0.42, 1.0}}));

    static double[] corGalaxia(PaletaGalaxia P, double f) {
        return f < 0.30 ? TfBase.V.lerp(P.miolo(), P.meio(), ease(f / 0.30)) : TfBase.V.lerp(P.meio(), P.borda(), ease((f - 0.30) / 0.55));
    }

    static double perfilGalaxia(double f) {
        return ease((1.0 - f) / 0.40) * (0.55 + 0.45 * ease((f - 0.04) / 0.22));
    }

    static double perfilNuvem(double f) {
        return ease((f - 0.12) / 0.30) * ease((1.25 - f) / 0.45);
    }

    static double giroNoRaio(double f) {
        // The 0.111 floor keeps 1/√f at about 3. For example, f = 0.25 gives 2.
        return Math.min(3.0, 1.0 / Math.sqrt(Math.max(0.111, f)));
    }

    static double[][] tonsGalaxia(JsonObject e, Ctx ctx, PaletaGalaxia P0) {
        JsonElement c = e.get("cores");
        if (c == null || !c.isJsonArray() || c.getAsJsonArray().isEmpty()) return P0.tons();
        var lista = c.getAsJsonArray();
        // A single colour given as a bare number array is wrapped into a list of one
        if (TfJson.ehNumero(lista.get(0))) {
            var uma = new JsonArray();
            uma.add(lista);
            lista = uma;
        }
        double[][] out = new double[lista.size()][];
        for (int i = 0; i < out.length; i++) {
            // When more colours are given than the palette has, the fallbacks cycle through the
            // palette tones.
            out[i] = corDe(lista.get(i), ctx, P0.tons()[i % P0.tons().length]);
        }
        return out;
    }

    private record DiscoGalaxia(double[] C, double[] A, double[] Bv, double[] N) {
        // Point at polar (rho, th) on the disc plane spanned by A and Bv, offset dz along N
        double[] em(double rho, double th, double dz) {
            double cr = Math.cos(th) * rho;
            double sr = Math.sin(th) * rho;
            return new double[]{C[0] + (A[0] * cr + Bv[0] * sr + N[0] * dz), C[1] + (A[1] * cr + Bv[1] * sr + N[1] * dz), C[2] + (A[2] * cr + Bv[2] * sr + N[2] * dz)};
        }
    }

    // Samples f at q = 0..n
    private static double[] tabelaQ(int n, IntToDoubleFunction f) {
        // n + 1 samples, so both ends (q = 0 and q = n) are included.
        double[] t = new double[n + 1];
        for (int q = 0; q <= n; q++) t[q] = f.applyAsDouble(q);
        return t;
    }

    static final double[] GX_REDEMOINHO = tabelaQ(120, q -> {
        double v = q / 120.0;
        // StrictMath keeps the table values identical on every platform.
        return StrictMath.pow(Math.sin(Math.PI * v), 0.8);
    });
    static final double[] GX_BANDA = tabelaQ(24, q -> Math.sin(Math.PI * q / 24.0));
    static final double[] GX_POEIRA = tabelaQ(40, q -> {
        double v = q / 40.0;
        return StrictMath.pow(Math.sin(Math.PI * v), 0.8);
    });
    static final double[] GX_FIO = tabelaQ(32, q -> {
        double v = q / 32.0;
        return StrictMath.pow(Math.sin(Math.PI * v), 0.7);
    });
    static final double[] GX_ARCO = tabelaQ(18, q -> {
        double v = q / 18.0;
        return StrictMath.pow(v, 1.3);
    });

    static final double CASCA_RAIO = 24.0;

    static final double CASCA_MINIMO = 2e-5;
    static final double CASCA_TORTO = 0.36;
    static final double CASCA_ERGUE = 0.005;
    static final double CASCA_ACENDE = 0.30;
    static final double CASCA_FINA = 0.45;
    static final double CASCA_GROSSA = 0.55;
    static final double CASCA_FACETA = 0.07;
    static final double CASCA_ESFRIA = 0.18;
    static final double CASCA_BRILHO_ESTOURO = 0.16;
    static final double LASCA_LENTE_0 = 2.0;
    static final double LASCA_LENTE_1 = 4.5;
    static final double CASCA_BALANCO = 1.0;
    static final double CASCA_ENCOLHE = 0.65;
    static final double CASCA_POLO = 0.9;
    static final double CASCA_ACHATA = 8.0;
    static final double CASCA_INCLINA_MIN = 0.0105;
    static final double CASCA_ARO_DENTRO = 0.15;
    static final double CASCA_ARO_CAMADA_DENTRO = 0.30;

    static final double CASCA_FOLGA_CAMADA = 0.15;

    static final double CASCA_LABIO = 0.004;

    static final double CASCA_SOME_TAMPA = 0.12;

    static final double CASCA_FORA_CABELO = 1.2;

    static final double CASCA_CONTIDA_TOL = 1e-4;
    static final int CASCA_MAX_LASCAS = 600;
    static final int CASCA_MAX_ESTRELAS = 80;
    static final int CASCA_MAX_BRILHOS = 48;
}
