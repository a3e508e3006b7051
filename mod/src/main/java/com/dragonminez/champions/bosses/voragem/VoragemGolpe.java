/*
 * Builds boss attacks as timed lists of Etapa steps and plays them back. Each factory (mao, rio,
 * chuva, mare, espag, engolir, jatos) fills a list and a shared clock array. The constructor sorts
 * the list by time, and avancar then hands each due step to an Executor, calling aviso for warning
 * steps and golpe for hit steps. Most hit steps keep a Forma lambda that reads its target array
 * only when it is called. Writing coordinates into that array, through Etapa.alvo, travarRio or
 * travarLinha, after the warning fires but before the hit therefore decides where the hit lands.
 */
package com.dragonminez.champions.bosses.voragem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;

public final class VoragemGolpe {

    /**
     * Threshold for classe(): a hit with mult 0.8 counts as PESADO, one with 0.79 as LEVE.
     */
    public static final double PESADO_DESDE = 0.8;

    public enum Classe { LEVE, PESADO, MECANICA }

    @FunctionalInterface
    public interface Forma {
        boolean pega(double x, double y, double z);
    }

    /**
     * Receives each step as avancar reaches it; tAgora is the time passed to avancar, which can be
     * later than the step's own tMs.
     */
    public interface Executor {
        void aviso(VoragemGolpe golpe, Etapa etapa, long tAgora);
        void golpe(VoragemGolpe golpe, Etapa etapa, long tAgora);
    }

    /**
     * One timed step. alvo is the same array the step's Forma reads, so writes into it after the
     * step is built change the area the hit tests.
     */
    public static final class Etapa {
        public final long tMs;
        public final boolean golpe;
        public final Forma forma;
        public final double mult;
        public final double fracao;
        public final int indice;
        public final double[] alvo;

        Etapa(long tMs, boolean golpe, Forma forma, double mult, double fracao, int indice, double[] alvo) {
            this.tMs = tMs;
            this.golpe = golpe;
            this.forma = forma;
            this.mult = mult;
            this.fracao = fracao;
            this.indice = indice;
            this.alvo = alvo;
        }

        /**
         * fracao is checked before mult, so fracao 0.3 with mult 1.0 gives MECANICA, and fracao 0
         * with mult 0.5 gives LEVE.
         */
        public Classe classe() {
            return fracao > 0 ? Classe.MECANICA : mult >= PESADO_DESDE ? Classe.PESADO : Classe.LEVE;
        }
    }

    public final String id;
    public final int tipo;
    public final long inicioMs;
    private final List<Etapa> etapas;
    /**
     * A single-slot array holding the last tAgora given to avancar; mare shares it with its hit
     * lambdas.
     */
    private final long[] relogio;
    /**
     * Index of the next step to fire; every step before it has already been handed to the
     * Executor.
     */
    private int proxima;

    private VoragemGolpe(String id, int tipo, long inicioMs, List<Etapa> etapas, long[] relogio) {
        this.id = id;
        this.tipo = tipo;
        this.inicioMs = inicioMs;
        this.relogio = relogio;
        // Sorts the caller's list in place; List.sort is stable, so a warning and a hit with equal
        // tMs keep the order in which they were added.
        etapas.sort((a, b) -> Long.compare(a.tMs, b.tMs));
        this.etapas = etapas;
    }

    public boolean acabou() { return proxima >= etapas.size(); }

    public int feitas() { return proxima; }

    public int total() { return etapas.size(); }

    /**
     * After sorting, the last step has the latest time; with no steps the attack ends at its
     * start.
     */
    public long fimMs() { return etapas.isEmpty() ? inicioMs : etapas.get(etapas.size() - 1).tMs; }

    /**
     * The view blocks changes to the list, not writes into each step's alvo array.
     */
    public java.util.List<Etapa> etapas() { return java.util.Collections.unmodifiableList(etapas); }

    /**
     * Marks every step as fired, so acabou turns true and later avancar calls fire nothing.
     */
    public void cancelar() { proxima = etapas.size(); }

    /**
     * Fires, in time order, every step with tMs at or before tAgora, so one late call can fire
     * several steps. proxima moves on before the callback, so a callback that calls cancelar stops
     * the loop and a throwing callback does not refire its step.
     */
    public void avancar(long tAgora, Executor ex) {
        relogio[0] = tAgora;
        while (proxima < etapas.size() && etapas.get(proxima).tMs <= tAgora) {
            Etapa e = etapas.get(proxima++);
            if (e.golpe) ex.golpe(this, e, tAgora); else ex.aviso(this, e, tAgora);
        }
    }

    /**
     * Returns base plus floor(fase * por), with a negative fase treated as 0, clamped to teto and
     * then to at least 1. The 1e-9 keeps a product such as 3 * (1/3) from flooring to 0. Example:
     * base 2, por 0.5, teto 4, fase 3 gives 2 + 1 = 3.
     */
    public static int quantos(int base, double por, int teto, int fase) {
        return Math.max(1, Math.min(teto, base + (int) Math.floor(Math.max(0, fase) * por + 1.0e-9)));
    }

    /**
     * Lock step at maoTravaMs, hit at maoAvisoMs. t starts zeroed, with t[3] = maoRaio and t[4] =
     * NaN; while t[4] stays NaN, topo gives a top of t[1] + 7 against a bottom of t[1] - 3. tipo
     * is 2 when dupla, otherwise 1.
     */
    public static VoragemGolpe mao(long inicio, VoragemAjustes a, boolean dupla) {
        List<Etapa> e = new ArrayList<>();
        double[] t = {0, 0, 0, a.maoRaio, Double.NaN};
        e.add(new Etapa(inicio + a.maoTravaMs, false, null, 0, 0, 0, t));
        e.add(new Etapa(inicio + a.maoAvisoMs, true,
            (x, y, z) -> VoragemForma.noCilindro(x, y, z, t[0], t[2], t[3], t[1] - 3.0, topo(t, 7.0)),
            a.maoDano, 0, 0, t));
        return new VoragemGolpe("mao", dupla ? 2 : 1, inicio, e, new long[1]);
    }

    /**
     * t[0..3] are written by travarRio and t[4] holds its height. While t[5] stays NaN the upper
     * bound is t[4] + rioAltura; the lower bound is always t[4] - 2.
     */
    public static VoragemGolpe rio(long inicio, VoragemAjustes a) {
        List<Etapa> e = new ArrayList<>();
        double[] t = {0, 0, 0, 0, 0, Double.NaN};
        e.add(new Etapa(inicio + a.rioTravaMs, false, null, 0, 0, 0, t));
        e.add(new Etapa(inicio + a.rioAvisoMs, true,
            (x, y, z) -> VoragemForma.naFaixa(x, y, z, t[0], t[1], t[2], t[3], a.rioLargura * 0.5,
                t[4] - 2.0, Double.isNaN(t[5]) ? t[4] + a.rioAltura : t[5]),
            a.rioDano, 0, 0, t));
        return new VoragemGolpe("rio", 3, inicio, e, new long[1]);
    }

    /**
     * Origin is the palm point plus PALMA_D. The direction is horizontal only, normalised and
     * scaled to rioComprimento: with origin (0,0), target (3,4) and length 10, hl is 5 and the end
     * is (6,8). A target closer than 1e-3 points along +z. t[5] is left untouched.
     */
    public static void travarRio(double[] t, double palX, double palZ, double hx, double hy, double hz,
                                 VoragemAjustes a) {
        double ox = palX + VoragemForma.PALMA_D[0];
        double oz = palZ + VoragemForma.PALMA_D[2];
        double dx = hx - ox;
        double dz = hz - oz;
        double hl = Math.sqrt(dx * dx + dz * dz);
        if (hl < 1.0e-3) { dx = 0.0; dz = 1.0; hl = 1.0; }
        t[0] = ox; t[1] = oz;
        t[2] = ox + dx / hl * a.rioComprimento;
        t[3] = oz + dz / hl * a.rioComprimento;
        t[4] = hy;
    }

    /**
     * Each drop has its own t array, so each one is locked separately. Drop i locks at chuvaIniMs
     * + i * chuvaPassoMs and hits chuvaAvisoMs later, carrying indice i. With n of 0 or less the
     * attack has no steps and is finished at once.
     */
    public static VoragemGolpe chuva(long inicio, VoragemAjustes a, int n) {
        List<Etapa> e = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double[] t = {0, 0, 0, a.chuvaRaio, Double.NaN};
            long ti = inicio + a.chuvaIniMs + i * a.chuvaPassoMs;
            e.add(new Etapa(ti, false, null, 0, 0, i, t));
            e.add(new Etapa(ti + a.chuvaAvisoMs, true,
                (x, y, z) -> VoragemForma.noCilindro(x, y, z, t[0], t[2], t[3], t[1] - 3.0, topo(t, 7.0)),
                a.chuvaDano, 0, i, t));
        }
        return new VoragemGolpe("chuva", 4, inicio, e, new long[1]);
    }

    /**
     * The length check lets arrays shorter than five slots fall back to t[1] + antes.
     */
    static double topo(double[] t, double antes) {
        return t.length > 4 && !Double.isNaN(t[4]) ? t[4] : t[1] + antes;
    }

    /**
     * The first step, at inicio, is a warning carrying {viveIni, viveFim}. Hits follow every
     * mareDanoMs up to and including viveFim: with viveIni 0, viveFim 1000 and a step of 250 they
     * fall at 250, 500, 750 and 1000, with indices 0 to 3. Each hit reads the shared relogio
     * capped at viveFim, and the campo fields at test time.
     */
    public static VoragemGolpe mare(long inicio, VoragemAjustes a, VoragemCampo.Estado campo,
                                    long viveIni, long viveFim) {
        List<Etapa> e = new ArrayList<>();
        final long[] relogio = new long[1];
        e.add(new Etapa(inicio, false, null, 0, 0, 0, new double[] {viveIni, viveFim}));
        int i = 0;
        for (long t = viveIni + a.mareDanoMs; t <= viveFim; t += a.mareDanoMs) {
            final int fixo = i++;
            e.add(new Etapa(t, true, (x, y, z) -> {
                double dx = x - campo.hx, dy = y - campo.hy, dz = z - campo.hz;
                return VoragemForma.rho(dx, dy, dz) < a.mareDanoRaio
                    && VoragemCampo.naMare(campo, Math.min(relogio[0], viveFim), dx, dy, dz) >= 0.5;
            }, a.mareDano, 0, fixo, null));
        }
        return new VoragemGolpe("mare", 5, inicio, e, relogio);
    }

    /**
     * t holds n segments of six values each, start then end. The hit has mult 0 and fracao
     * espagFracao, so classe gives MECANICA whenever that fraction is positive.
     */
    public static VoragemGolpe espag(long inicio, VoragemAjustes a, int n) {
        List<Etapa> e = new ArrayList<>();
        double[] t = new double[6 * n];
        e.add(new Etapa(inicio + a.espagTravaMs, false, null, 0, 0, 0, t));
        e.add(new Etapa(inicio + a.espagAvisoMs, true, (x, y, z) -> {
            for (int k = 0; k + 6 <= t.length; k += 6) {
                double dx = t[k + 3] - t[k];
                double dy = t[k + 4] - t[k + 1];
                double dz = t[k + 5] - t[k + 2];
                // Segments left at zero length, such as those never written by travarLinha, are
                // skipped.
                if (dx * dx + dy * dy + dz * dz < 1.0e-6) continue;
                if (VoragemForma.dist2Segmento(x, y, z, t[k], t[k + 1], t[k + 2],
                        t[k + 3], t[k + 4], t[k + 5]) <= a.espagRaio * a.espagRaio) return true;
            }
            return false;
        }, 0, a.espagFracao, 0, t));
        return new VoragemGolpe("espag", 6, inicio, e, new long[1]);
    }

    public static void travarLinha(double[] t, int i, double ox, double oy, double oz,
                                   double alvoX, double alvoY, double alvoZ, VoragemAjustes a) {
        travarLinha(t, i, ox, oy, oz, alvoX, alvoY, alvoZ, a.espagComprimento);
    }

    /**
     * Writes segment i into t[6i..6i+5], running from the origin toward the target and scaled to
     * comprimento in 3D. Origin (0,0,0), target (0,3,4) and length 10 give an end of (0,6,8); a
     * target closer than 1e-3 points along +z.
     */
    public static void travarLinha(double[] t, int i, double ox, double oy, double oz,
                                   double alvoX, double alvoY, double alvoZ, double comprimento) {
        double dx = alvoX - ox, dy = alvoY - oy, dz = alvoZ - oz;
        double hl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (hl < 1.0e-3) { dx = 0.0; dy = 0.0; dz = 1.0; hl = 1.0; }
        int b = i * 6;
        t[b] = ox; t[b + 1] = oy; t[b + 2] = oz;
        t[b + 3] = ox + dx / hl * comprimento;
        t[b + 4] = oy + dy / hl * comprimento;
        t[b + 5] = oz + dz / hl * comprimento;
    }

    /**
     * boca stores the mouth point and the absolute start and end times as doubles. The hit checks
     * a sphere around the fixed mouth point whose radius, quadril plus engolirMordidaRaio, is read
     * again on each test.
     */
    public static VoragemGolpe engolir(long inicio, VoragemAjustes a,
                                       double mx, double my, double mz, DoubleSupplier quadril) {
        List<Etapa> e = new ArrayList<>();
        double[] boca = {mx, my, mz, inicio + a.engolirIniMs, inicio + a.engolirFimMs};
        e.add(new Etapa(inicio, false, null, 0, 0, 0, boca));
        e.add(new Etapa(inicio + a.engolirFimMs, true, (x, y, z) -> {
            double dx = x - mx, dy = y - my, dz = z - mz;
            double r = quadril.getAsDouble() + a.engolirMordidaRaio;
            return dx * dx + dy * dy + dz * dz < r * r;
        }, a.engolirDano, 0, 0, boca));
        return new VoragemGolpe("engolir", 7, inicio, e, new long[1]);
    }

    public static VoragemGolpe jatos(long inicio, VoragemAjustes a,
                                     double mx, double my, double mz) {
        return jatos(inicio, a, mx, my, mz, a.jatosQueda, a.jatosComprimento);
    }

    /**
     * Adds one hit step every JATO_PASSO_MS from jatosIniMs through jatosFimMs. A span of 200
     * gives t values 0, 50, 100, 150 and 200, with f from 0 to 1 and indices 0 to 4. dir is reused
     * between steps, but its values are copied into a fresh s for each step, so each hit keeps its
     * own segment.
     */
    public static VoragemGolpe jatos(long inicio, VoragemAjustes a,
                                     double mx, double my, double mz, double queda, double comprimento) {
        List<Etapa> e = new ArrayList<>();
        e.add(new Etapa(inicio, false, null, 0, 0, 0, new double[] {inicio + a.jatosIniMs, inicio + a.jatosFimMs}));
        long graus = a.jatosFimMs - a.jatosIniMs;
        int i = 0;
        double[] dir = new double[3];
        for (long t = 0; t <= graus; t += JATO_PASSO_MS) {
            double f = (double) t / graus;
            VoragemForma.direcaoJato(f, a.jatosMeioGraus, queda, dir);
            double[] s = {mx, my, mz, mx + dir[0] * comprimento, my + dir[1] * comprimento,
                mz + dir[2] * comprimento};
            e.add(new Etapa(inicio + a.jatosIniMs + t, true, (x, y, z) ->
                VoragemForma.dist2Segmento(x, y, z, s[0], s[1], s[2], s[3], s[4], s[5])
                    <= a.jatosRaio * a.jatosRaio, a.jatosDano, 0, i++, s));
        }
        return new VoragemGolpe("jatos", 8, inicio, e, new long[1]);
    }

    /**
     * Spacing of jet hit steps; it also sets how many steps a given span produces.
     */
    public static final long JATO_PASSO_MS = 50;
}
