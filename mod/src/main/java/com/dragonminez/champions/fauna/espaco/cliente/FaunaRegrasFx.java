/*
 * Draws client-side visual effects for certain creature species into two batches, one of ribbons
 * and one of points, scaled by the player's particle setting. Effects tied to a body are drawn
 * each frame from that body's observed state: the dust trail recorded by aoObservar, the hail
 * storm and the bait tendrils. Free effects live in shared static state and outlive the body:
 * bursts and beams are started by aoTrocarClipe and expire by age in desenharSoltos. Halos are
 * valid for one frame only: comecarQuadro clears them, halo queues them and desenharSoltos draws
 * them. limpar resets all of this state.
 */
package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Efeitos visuais da Fauna por espécie (Remador, Arado, Engodo, Vidraceiro, Odre). Efeitos de
 * hitbox seguem o corpo; efeitos livres (estouro, raio) são estado com tempo de vida.
 */
final class FaunaRegrasFx {
    private FaunaRegrasFx() {
    }

    /** Espécies com efeitos próprios. */
    static boolean temFx(String especie) {
        // Switching on a null species throws NullPointerException. "odre" and "vidraceiro" are
        // listed here but get no case in desenhar; their effects come only from aoTrocarClipe.
        return switch (especie) {
            case "remador", "remador_filhote", "arado", "odre", "vidraceiro", "engodo" -> true;
            default -> false;
        };
    }

    /** Ossos dinâmicos por espécie. */
    static String[] ossosDe(String especie) {
        // A new array is built on each call; species without dynamic bones get an empty one.
        return switch (especie) {
            case "arado" -> new String[]{"respiro_0_nucleo", "respiro_1_nucleo", "respiro_2_nucleo"};
            case "vidraceiro" -> new String[]{"semente"};
            case "engodo" -> new String[]{"isca_tronco"};
            default -> new String[0];
        };
    }

    /**
     * Fator das partículas do Minecraft (Todas 100% / Diminuídas 50% / Mínimas 25%), reduzido à
     * metade no modo reduzido fora da auditoria.
     */
    static float fator() {
        float f;
        try {
            // Ordinal 0 maps to 1, ordinal 1 to 0.5, and any higher ordinal to 0.25.
            int p = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_().ordinal();
            f = p == 0 ? 1f : p == 1 ? 0.5f : 0.25f;
        } catch (RuntimeException | LinkageError e) {
            // Falls back to full density when the client or its options cannot be read.
            f = 1f;
        }
        try {
            // Example: the minimal setting (0.25) in reduced mode outside audit gives 0.125. If
            // the check fails to link, f keeps its value.
            if (!FaunaDesenho.auditoria && FaunaEspacoCliente.reduzido()) {
                f *= 0.5f;
            }
        } catch (LinkageError ignorado) {
        }
        return f;
    }

    // ======================== estado dos efeitos "livres" ========================

    private record Estouro(double[] p, float tam, long inicio) {
    }

    /**
     * Holds the beam origin, a normalized direction, a length in blocks and the start time in
     * milliseconds.
     */
    private record Raio(double[] o, double[] d, double comp, long inicio) {
    }

    /**
     * Holds at most 24 bursts; the oldest is dropped first.
     */
    private static final List<Estouro> ESTOUROS = new ArrayList<>();
    /**
     * Holds one beam per body id, so a new beam from the same body replaces the running one.
     */
    private static final Map<Integer, Raio> RAIOS = new HashMap<>();
    /**
     * HALOS and HALOS_POS are parallel lists. Entry i of each describes the same halo, so they are
     * always added to and cleared together.
     */
    private static final List<float[]> HALOS = new ArrayList<>(); // [r,g,b,tamanho,pulso]
    private static final List<double[]> HALOS_POS = new ArrayList<>();

    /**
     * Also discards bursts and beams that are still animating.
     */
    static void limpar() {
        ESTOUROS.clear();
        RAIOS.clear();
        HALOS.clear();
        HALOS_POS.clear();
    }

    /** Início do quadro: os halos valem só para um quadro. */
    static void comecarQuadro() {
        HALOS.clear();
        HALOS_POS.clear();
    }

    /** Efeitos novos liberados pela flag ou pelo desenho de auditoria. */
    static boolean novoLiberado() {
        // Gates halos and Odre bursts; the Vidraceiro beam in aoTrocarClipe is not gated.
        return DesenhoParametros.fxNovos() || FaunaDesenho.auditoria;
    }

    /** Enfileira um halo para este quadro (até 256). */
    static void halo(double x, double y, double z, float[] cor, float tamanho, float pulso) {
        // The cap is checked before adding, so a full frame silently ignores extra halos. cor
        // needs at least three entries.
        if (HALOS.size() >= 256 || !novoLiberado()) return;
        HALOS_POS.add(new double[]{x, y, z});
        HALOS.add(new float[]{cor[0], cor[1], cor[2], tamanho, pulso});
    }

    /**
     * Esteira do Remador: grava a posição a cada 120 ms quando o corpo se moveu, guarda até 90
     * pontos e descarta os que têm mais de 8 s.
     */
    static void aoObservar(FaunaFx.Visto v, long ms) {
        // Only the remador species and its young keep a trail.
        if (!v.especie.startsWith("remador")) {
            return;
        }
        // The newest point sits at the front of the deque; index 3 stores its timestamp in ms.
        double[] ult = v.esteira.peekFirst();
        // && binds tighter than ||. A point is pushed when the trail is empty, or when at least
        // 120 ms have passed and the body moved more than 0.15.
        if (ult == null || ms - (long) ult[3] >= 120 && FaunaFio.dist(ult, v.centro) > 0.15) {
            v.esteira.addFirst(new double[]{v.centro[0], v.centro[1], v.centro[2], ms});
            // Trims from the back, which holds the oldest points.
            while (v.esteira.size() > 90) {
                v.esteira.pollLast();
            }
        }
        // Ages out points regardless of whether one was just added. Example: at ms = 10000 a point
        // stamped 1900 is 8100 ms old and is dropped.
        while (!v.esteira.isEmpty() && ms - (long) v.esteira.peekLast()[3] > 8000) {
            v.esteira.pollLast();
        }
    }

    /** Transição de clipe: estouro do Odre / raio do Vidraceiro. */
    static void aoTrocarClipe(FaunaFx.Visto v, String antes, String agora, long ms) {
        if (agora.endsWith("odre.estoura") && novoLiberado()) {
            // Size floors the scale at 0.3. Example: escala 0.1 gives 16 × 0.3 = 4.8.
            ESTOUROS.add(new Estouro(v.centro.clone(), 16f * Math.max(0.3f, v.escala), ms));
            FaunaFx.clarao(v.centro.clone(), TEAL_GAS, 14f * Math.max(0.3f, v.escala), 850, 26);
            // Removes index 0, the oldest burst, keeping the list at 24.
            if (ESTOUROS.size() > 24) ESTOUROS.remove(0);
        } else if (agora.endsWith("vidraceiro.devolve")) {
            // The returned line is read as origin [0..2], direction [3..5] and length [6].
            double[] l = FaunaAvisos.linhaDoCorpo(v.id);
            // Without a line, the beam starts at the body centre, points along its forward vector
            // and is 40 long.
            double[] o = l != null ? new double[]{l[0], l[1], l[2]} : v.centro.clone();
            double[] d = l != null ? new double[]{l[3], l[4], l[5]} : v.frente.clone();
            // Length is never below 4.
            double comp = l != null ? Math.max(4.0, l[6]) : 40.0;
            RAIOS.put(v.id, new Raio(o, FaunaFio.norm(d), comp, ms));
        }
    }

    // ================================ desenho ================================

    /** Efeitos de hitbox: seguem o corpo visto neste quadro. */
    static void desenhar(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, FaunaFx.Visto v, long ms) {
        // A body not seen for over 250 ms is skipped. Its free effects still run in
        // desenharSoltos.
        if (ms - v.vistoEm > 250) return; // lote velho = morto/sumiu
        switch (v.especie) {
            case "remador", "remador_filhote" -> remador(fitas, pontos, v, ms);
            case "arado" -> {
                // The hail storm is drawn only while alive; the remador trail is drawn even for
                // dead bodies.
                if (v.vivo) arado(fitas, pontos, v, ms);
            }
            case "engodo" -> engodo(fitas, v, ms);
            default -> {
            }
        }
    }

    /** Efeitos que sobrevivem ao corpo (estouro do Odre, raio do Vidraceiro) e os halos do quadro. */
    static void desenharSoltos(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, long ms) {
        // Expired bursts and beams are removed inside these calls. Halos are not cleared here but
        // in comecarQuadro.
        estouros(fitas, ms);
        raios(fitas, pontos, ms);
        // Halos: brilho externo na cor e núcleo mais claro.
        for (int i = 0; i < HALOS.size(); i++) {
            double[] p = HALOS_POS.get(i);
            float[] h = HALOS.get(i);
            float[] cor = {h[0], h[1], h[2]};
            // The core colour moves halfway toward white; red (1,0,0) becomes (1,0.5,0.5).
            float[] claro = {0.5f + h[0] * 0.5f, 0.5f + h[1] * 0.5f, 0.5f + h[2] * 0.5f};
            // The outer glow is 2.4× the halo size at alpha 0.30×pulse; the core is 0.9× the size
            // at 0.42×pulse.
            pontos.ponto(p[0], p[1], p[2], cor, 0.30f * h[4], h[3] * 2.4);
            pontos.ponto(p[0], p[1], p[2], claro, 0.42f * h[4], h[3] * 0.9);
        }
    }

    // ---------- Remador: esteira de pó ----------
    private static final float[] PO = {0.7f, 0.8f, 0.78f};
    private static final float[] PO_FAIXA = {0.55f, 0.78f, 0.8f};

    private static void remador(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, FaunaFx.Visto v, long ms) {
        // Three points are required so the path below has at least four vertices.
        if (v.esteira.size() < 3) {
            return;
        }
        boolean filhote = v.especie.equals("remador_filhote");
        // Example: adult at escala 1 gives ini 36, comp 96, r0 4, abre 17. A young one gets a
        // fifth of that: 7.2, 19.2, 0.8 and 3.4.
        double k = Math.max(0.3, v.escala) * (filhote ? 0.2 : 1.0);
        double ini = 36.0 * k; // a esteira visível começa atrás do corpo
        double comp = 96.0 * k;
        double r0 = 4.0 * k, abre = 17.0 * k;
        int n = v.esteira.size();
        // The path starts at the current centre and follows the trail from newest to oldest. acum
        // holds the cumulative arc length at each vertex.
        double[][] cam = new double[n + 1][];
        double[] acum = new double[n + 1];
        cam[0] = v.centro;
        int i = 1;
        for (double[] p : v.esteira) {
            cam[i] = p;
            acum[i] = acum[i - 1] + FaunaFio.dist(cam[i - 1], p);
            i++;
        }
        double total = acum[n];
        // Nothing is drawn until the path reaches 4 past the start of the visible part.
        if (total < ini + 4.0) {
            return;
        }
        // The visible arc runs from ini to ini + comp, cut at the path's end.
        double fim = Math.min(total, ini + comp);
        // Miolo da esteira: fita que se alarga e esmaece com a distância.
        int nf = 12;
        double[][] fx = new double[nf][];
        float[] lg = new float[nf], al = new float[nf];
        for (int j = 0; j < nf; j++) {
            double s = j / (nf - 1.0);
            double a = ini + (fim - ini) * s;
            fx[j] = noCaminho(cam, acum, a);
            // Width grows along the arc. At k = 1 and s = 0.5 it is (4 + 8.5) × 1.5 = 18.75.
            lg[j] = (float) ((r0 + abre * s) * 1.5);
            al[j] = (float) (0.07 * FaunaFx.ss(0.0, 0.12, s) * (1.0 - s));
        }
        fitas.fita(fx, lg, al, PO_FAIXA, false, 1f);
        // Partículas soltas girando em volta da esteira.
        int np = (int) ((filhote ? 40 : 150) * fator());
        // t grows by 1 every 6 s. Each particle's arc position is a fixed per-particle value plus
        // t wrapped by % 1.0, so it sweeps the arc once per 6 s.
        double t = ms / 6000.0;
        // The seed depends on the body id so different bodies get different particle layouts. Each
        // particle j uses sem + j with different second arguments for phase, angle, radius and
        // brightness.
        long sem = v.id * 131L;
        for (int j = 0; j < np; j++) {
            double s = (FaunaFio.hash(sem + j, 1) + t) % 1.0;
            double a = ini + (fim - ini) * s;
            if (a > total) continue; // esteira curta: só até onde ela vai
            double[] p = noCaminho(cam, acum, a);
            double[] dir = direcaoNoCaminho(cam, acum, a);
            // u is perpendicular to the path and to world up. For a vertical path the cross
            // product is zero, and the next line falls back to the x axis.
            double[] u = FaunaFio.norm(FaunaFio.cross(dir, new double[]{0, 1, 0}));
            if (!Double.isFinite(u[0])) u = new double[]{1, 0, 0};
            // w completes the frame so (u, w) span the ring around the path.
            double[] w = FaunaFio.cross(dir, u);
            // The ring angle turns one radian every 9 s.
            double th = FaunaFio.hash(sem + j, 2) * Math.PI * 2 + ms / 9000.0;
            // The square root spreads uniform values evenly over the disc's area instead of
            // bunching them at its centre.
            double r = (r0 + abre * s) * Math.sqrt(FaunaFio.hash(sem + j, 3));
            double[] q = {p[0] + (u[0] * Math.cos(th) + w[0] * Math.sin(th)) * r,
                    p[1] + (u[1] * Math.cos(th) + w[1] * Math.sin(th)) * r,
                    p[2] + (u[2] * Math.cos(th) + w[2] * Math.sin(th)) * r};
            float al1 = (float) (0.50 * FaunaFx.ss(0.0, 0.06, s) * Math.pow(1 - s, 1.2)
                    * (0.5 + 0.5 * FaunaFio.hash(sem + j, 4)));
            // Size grows from 0.3 to 0.8 along the arc. max(0.6, k) keeps young ones' particles
            // from shrinking below 0.6×.
            pontos.ponto(q[0], q[1], q[2], PO, al1, (0.3 + 0.5 * s) * Math.max(0.6, k));
        }
    }

    /**
     * Interpolates linearly inside the first segment whose cumulative length reaches a. Example:
     * acum {0,2,5} with a = 3.5 gives u = 0.5 on the second segment. A zero-length segment returns
     * its start point.
     */
    private static double[] noCaminho(double[][] cam, double[] acum, double a) {
        for (int i = 1; i < cam.length; i++) {
            if (acum[i] >= a) {
                double seg = acum[i] - acum[i - 1];
                double u = seg < 1e-9 ? 0 : (a - acum[i - 1]) / seg;
                return new double[]{cam[i - 1][0] + (cam[i][0] - cam[i - 1][0]) * u,
                        cam[i - 1][1] + (cam[i][1] - cam[i - 1][1]) * u,
                        cam[i - 1][2] + (cam[i][2] - cam[i - 1][2]) * u};
            }
        }
        // Past the end of the path, a copy of the last vertex is returned.
        double[] u = cam[cam.length - 1];
        return new double[]{u[0], u[1], u[2]};
    }

    /**
     * Returns the unit direction of the segment that contains a, pointing from the newer point
     * toward the older one, away from the body. Past the end it uses the last segment; cam needs
     * at least two vertices.
     */
    private static double[] direcaoNoCaminho(double[][] cam, double[] acum, double a) {
        for (int i = 1; i < cam.length; i++) {
            if (acum[i] >= a) {
                return FaunaFio.norm(new double[]{cam[i][0] - cam[i - 1][0],
                        cam[i][1] - cam[i - 1][1], cam[i][2] - cam[i - 1][2]});
            }
        }
        int n = cam.length - 1;
        return FaunaFio.norm(new double[]{cam[n][0] - cam[n - 1][0], cam[n][1] - cam[n - 1][1], cam[n][2] - cam[n - 1][2]});
    }

    // ---------- Arado: tempestade de granizo ----------
    private static final float[] GELO = {0.92f, 0.96f, 1.0f};
    private static final float[] GELO_AZUL = {0.6f, 0.85f, 1.0f};
    private static final float[] CACO = {0.8f, 0.92f, 1.0f};
    private static final float[] CACO_N = {0.95f, 0.98f, 1.0f};
    private static final float[] CRISTA = {0.75f, 0.9f, 1.0f};
    private static final float[] VAPOR = {0.68f, 0.86f, 1.0f};
    private static final float[] VAPOR_N = {0.9f, 0.97f, 1.0f};

    /** Granizo nos dois flancos, cristas na trilha, rajadas à frente e vapor dos respiros. */
    private static void arado(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, FaunaFx.Visto v, long ms) {
        double e = Math.max(0.3, v.escala);
        // D = F × C is the body's lateral axis. Every offset below is built in the (F, D, C) frame
        // through plano.
        double[] F = v.frente, C = v.cima, D = FaunaFio.norm(FaunaFio.cross(F, C));
        double t = ms / 1000.0;
        double hw = 31.0; // meia largura entre os flancos
        float f = fator();
        int n = (int) (140 * f);
        // sg runs -1 then +1, one pass per flank.
        for (int sg = -1; sg <= 1; sg += 2) {
            // Granizo do flanco: avança em ciclo, abre para fora e baixa com a distância.
            for (int i = 0; i < n; i++) {
                // Keys start at 5000 + i. The +1 flank is offset by 50000 so the two flanks get
                // different particles.
                long hi = 5 * 1000L + i + (sg > 0 ? 50000 : 0);
                // Each particle cycles every 3.2 s. The 0.85 power skews the starting phases.
                double s = (Math.pow(FaunaFio.hash(hi, 1), 0.85) + t / 3.2) % 1.0;
                // dz spans -58 to 302 and is applied as -dz along F. Particles run from 58 ahead
                // to 302 behind. Example: s = 0.5 puts a particle 122×e behind.
                double dz = -58.0 + s * 360.0;
                // The flank distance widens from 34 to 56, plus jitter of up to ±1 at the start
                // and ±2.5 at the end.
                double lat = sg * (hw + 3.0 + 22.0 * s + (FaunaFio.hash(hi, 2) - 0.5) * (2.0 + 3.0 * s));
                // The height ceiling falls from 37 at the start to 5 at the end.
                double hAlt = 32.0 * Math.pow(1.0 - s, 0.6) + 5.0;
                // About 72% of the grains rise above the path. The rest sink to at most 0.35 of
                // the ceiling below it.
                boolean cima = FaunaFio.hash(hi, 6) < 0.72;
                double alt = hAlt * Math.pow(FaunaFio.hash(hi, 3), 0.7) * (cima ? 1.0 : -0.35);
                double[] p = plano(v.centro, F, D, C, -dz * e, lat * e, alt * e);
                float a = (float) ((0.9 - 0.62 * s) * (0.5 + 0.5 * FaunaFio.hash(hi, 4)));
                pontos.ponto(p[0], p[1], p[2], FaunaFio.hash(hi, 5) < 0.22 ? GELO_AZUL : GELO, a,
                        (0.3 + FaunaFio.hash(hi, 7) * 1.3) * (1.0 - 0.5 * s) * e);
                // Caco alongado a cada 6 partículas.
                if (i % 6 == 0) {
                    // A zero centre makes plano return a pure direction: backward, outward on this
                    // flank, and up or down to match the grain.
                    double[] vel = FaunaFio.norm(plano(new double[3], F, D, C, -0.5, sg * 0.55, cima ? 0.75 : -0.3));
                    double l2 = (1.4 + 3.0 * FaunaFio.hash(hi, 8)) * e;
                    double[][] pts = {p, FaunaFx.soma(p, vel, l2)};
                    // Each shard is a wide dim ribbon under a thin bright one. Both fade to zero
                    // alpha at the tip.
                    fitas.fita(pts, new float[]{(float) ((0.30 + 0.35 * FaunaFio.hash(hi, 9)) * e), (float) ((0.30 + 0.35 * FaunaFio.hash(hi, 9)) * e)},
                            new float[]{a * 0.9f, 0}, CACO, false, 1f);
                    fitas.fita(pts, new float[]{(float) (0.12 * e), (float) (0.12 * e)},
                            new float[]{a, 0}, CACO_N, true, 1f);
                }
                }
            // Crista sutil ao longo da trilha do flanco.
            int nc = 25;
            // The crest follows the grains' centre line from 277–279 without jitter, at 82% of the
            // height ceiling. Change both places together.
            double[][] pts = new double[nc][];
            float[] al = new float[nc], lg = new float[nc];
            for (int k = 0; k < nc; k++) {
                double s = k / (nc - 1.0);
                double hAlt = 32.0 * Math.pow(1.0 - s, 0.6) + 5.0;
                pts[k] = plano(v.centro, F, D, C, -(-58.0 + s * 360.0) * e, sg * (hw + 3.0 + 22.0 * s) * e, hAlt * 0.82 * e);
                al[k] = (float) (0.10 * (1.0 - s) * FaunaFx.ss(0.0, 0.08, s));
                lg[k] = (float) ((5.0 + 8.0 * s) * e);
            }
            fitas.fita(pts, lg, al, CRISTA, false, 1f);
        }
        // Rajadas: partículas finas à frente do corpo.
        int nw = (int) (80 * f);
        for (int i = 0; i < nw; i++) {
            // The gust keys are 14000 + i, apart from the flank keys.
            long hi = (5 + 9L) * 1000 + i;
            // Gust particles spread ±36 sideways.
            double lat = (FaunaFio.hash(hi, 1) - 0.5) * 72.0;
            // Gusts sit 62 to 69 ahead and loop every 1.25 s.
            double fr = 62.0 + 7.0 * ((FaunaFio.hash(hi, 2) + t * 0.8) % 1.0);
            double alt = (FaunaFio.hash(hi, 3) - 0.4) * 14.0;
            double[] p = plano(v.centro, F, D, C, fr * e, lat * e, alt * e);
            pontos.ponto(p[0], p[1], p[2], GELO, 0.55f, (0.2 + FaunaFio.hash(hi, 4) * 0.7) * e);
        }
        // Vapor dos respiros, mais forte durante o sopro; deriva para trás.
        double kv = v.clipe.endsWith(".sopro") ? 1.6 : 1.0;
        double[] tras = {-F[0], -F[1], -F[2]};
        for (int r = 0; r < 3; r++) {
            // These are the bones listed by ossosDe for "arado"; a missing bone skips its vent.
            double[] o = v.ossos.get("respiro_" + r + "_nucleo");
            if (o == null) continue;
            // Três correntes lado a lado por respiro.
            for (int j = -1; j <= 1; j++) {
                // Three streams per vent, offset -2, 0 and +2 along D times e.
                double[] o0 = FaunaFx.soma(new double[]{o[0], o[1], o[2]}, D, j * 2.0 * e);
                int N = 13;
                double[][] pts = new double[N][]; float[] lg = new float[N], al = new float[N];
                float[] ln = new float[N], an = new float[N];
                // This depends only on r and j, so each stream keeps the same length factor, from
                // 0.85 to 1.15.
                double var = 0.85 + 0.3 * FaunaFio.hash(r * 7 + j + 3, 1); // variação fixa por corrente
                // sopra oscillates between 0.7 and 1.0.
                double sopra = 0.85 + 0.15 * Math.sin(t * 2.3 + r * 1.9 + j); // respiração lenta do tamanho
                for (int q = 0; q < N; q++) {
                    double s = q / (N - 1.0);
                    double[] p = FaunaFx.soma(o0, C, (1.5 + s * 30.0 * var * sopra) * e);
                    // The backward drift grows with s², so the plume bends only near its top.
                    pts[q] = FaunaFx.soma(p, tras, 7.0 * s * s * e); // deriva pra trás, bem de leve
                    lg[q] = (float) ((2.2 + 7.0 * s) * e);
                    al[q] = (float) (0.20 * kv * (1 - s) * FaunaFx.ss(0, 0.10, s));
                    ln[q] = (float) ((0.6 + 0.9 * s) * e);
                    // The bright core fades out completely by 45% of the height.
                    an[q] = (float) (0.42 * kv * Math.max(0.0, 1.0 - s / 0.45));
                }
                fitas.fita(pts, lg, al, VAPOR, false, 1f);
                fitas.fita(pts, ln, an, VAPOR_N, true, 1f);
                }
            // Partículas de vapor junto ao respiro
            int ng = (int) (10 * f);
            for (int i = 0; i < ng; i++) {
                // Keys are r × 41 + i. With at most 10 particles per vent, keys from different
                // vents do not overlap.
                long hi = r * 41L + i;
                double s = (FaunaFio.hash(hi, 1) + t * 0.5) % 1.0;
                double[] p = FaunaFx.soma(FaunaFx.soma(FaunaFx.soma(new double[]{o[0], o[1], o[2]}, C, (2.0 + s * 26.0) * e),
                        D, (FaunaFio.hash(hi, 2) - 0.5) * 5.0 * e), tras, 6.0 * s * s * e);
                pontos.ponto(p[0], p[1], p[2], VAPOR_N, (float) (0.75 * kv * (1 - s * 0.6) * 0.6), (0.25 + FaunaFio.hash(hi, 3) * 0.45) * e);
            }
        }
    }

    /**
     * Returns c offset f along F, l along D and h along C.
     */
    private static double[] plano(double[] c, double[] F, double[] D, double[] C, double f, double l, double h) {
        return new double[]{c[0] + F[0] * f + D[0] * l + C[0] * h,
                c[1] + F[1] * f + D[1] * l + C[1] * h,
                c[2] + F[2] * f + D[2] * l + C[2] * h};
    }

    // ---------- Odre: estouro de gás ----------
    private static final float[] TEAL_GAS = {0.35f, 0.82f, 0.75f};
    private static final float[] TEAL_CLARO = {0.7f, 0.98f, 0.92f};

    /** Estouro: anéis de gás teal que se expandem e somem em 900 ms. */
    private static void estouros(FaunaFitas.Lote fitas, long ms) {
        Iterator<Estouro> it = ESTOUROS.iterator();
        while (it.hasNext()) {
            Estouro e = it.next();
            // u is the age as a fraction of 900 ms; the burst is removed once u exceeds 1.
            double u = (ms - e.inicio()) / 900.0;
            if (u > 1.0) {
                it.remove();
                continue;
            }
            // The radius starts at 15% of tam and grows toward tam.
            double r = e.tam() * (0.15 + 0.85 * FaunaFx.eout(u));
            float k = (float) (1.0 - FaunaFx.ss(0.35, 1.0, u));
            // The three rings lie in the world XY, YZ and XZ planes, not in the body's frame.
            for (int plano = 0; plano < 3; plano++) {   // 3 planos: contorno em qualquer ângulo
                // The first and last points sit at angles 0 and 2π, which closes the ring.
                int N = 33;
                double[][] pts = new double[N][];
                float[] lg = new float[N];
                float[] al = new float[N];
                for (int i = 0; i < N; i++) {
                    double a = i / (N - 1.0) * Math.PI * 2;
                    double ca = Math.cos(a) * r, sa = Math.sin(a) * r;
                    double[] p = e.p();
                    pts[i] = switch (plano) {
                        case 0 -> new double[]{p[0] + ca, p[1] + sa, p[2]};
                        case 1 -> new double[]{p[0], p[1] + ca, p[2] + sa};
                        default -> new double[]{p[0] + ca, p[1], p[2] + sa};
                    };
                    // Ring width shrinks to half by the end of the burst.
                    lg[i] = (float) (e.tam() * 0.22 * (1 - 0.5 * u));
                    al[i] = 0.32F * k;
                }
                fitas.fita(pts, lg, al, plano == 2 ? TEAL_CLARO : TEAL_GAS, false, 1f);
            }
        }
    }

    // ---------- Vidraceiro: raio perfurador ----------
    private static final float[] RAIO = {0.56f, 0.82f, 1.0f};
    private static final float[] RAIO_N = {0.9f, 0.97f, 1.0f};

    /** Raio: fita que percorre o feixe e some, brilho na origem + ponta quente (morre em ~450ms). */
    private static void raios(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, long ms) {
        Iterator<Map.Entry<Integer, Raio>> it = RAIOS.entrySet().iterator();
        while (it.hasNext()) {
            Raio r = it.next().getValue();
            // A beam lives 450 ms and is then removed.
            double u = (ms - r.inicio()) / 450.0;
            if (u > 1.0) {
                it.remove();
                continue;
            }
            // The head reaches the end at u = 0.27, that is 0.27 × 450 ≈ 121 ms. After that the
            // full beam stays and fades.
            double cabeca = Math.min(1.0, u / 0.27); // o raio é RÁPIDO: percorre em 0,12 s
            float k = (float) (1.0 - FaunaFx.ss(0.55, 1.0, u));
            int N = 20;
            double[][] pts = new double[N][];
            float[] lg = new float[N], al = new float[N], ln = new float[N], an = new float[N];
            for (int i = 0; i < N; i++) {
                // Points spread from the origin to the head, so the ribbon lengthens as the head
                // travels.
                double s = i / (N - 1.0) * cabeca;
                pts[i] = FaunaFx.soma(r.o(), r.d(), s * r.comp());
                // ponta uses the index, not s. The taper therefore always sits at the head end,
                // over the last 15% of points.
                double ponta = 1.0 - FaunaFx.ss(0.85, 1.0, i / (N - 1.0));
                lg[i] = 2.4f;
                al[i] = (float) (0.26 * k * (0.6 + 0.4 * ponta));
                ln[i] = 0.5f;
                an[i] = (float) (0.85 * k * ponta);
            }
            fitas.fita(pts, lg, al, RAIO, false, 1f);
            fitas.fita(pts, ln, an, RAIO_N, true, 1f);
            // Brilho na origem e faísca na cabeça do raio.
            double[] c = FaunaFx.soma(r.o(), r.d(), cabeca * r.comp());
            pontos.ponto(r.o()[0], r.o()[1], r.o()[2], RAIO, 0.4f * k, 5.5);
            pontos.ponto(c[0], c[1], c[2], RAIO_N, 0.45f * k, 3.2);
        }
    }

    // ---------- Engodo: tentáculos de luz da isca ----------
    /** Cor da aura da isca. */
    static final float[] AURA_ISCA = {0.30980393f, 0.49411765f, 0.5921569f};

    /** Intensidade da aura por clipe e tempo: acesa em isca_vivo, apaga entre 0,3 e 0,8 s de amolece. */
    static double auraDaIsca(String clipe, double segundos) {
        // A null clip, or any clip other than the two below, gives no aura.
        if (clipe == null) return 0.0;
        if (clipe.endsWith(".isca_vivo")) return 1.0;
        if (clipe.endsWith(".amolece")) {
            // Linear fade between 0.3 and 0.8 s. Example: 0.55 s gives 1 − 0.25/0.5 = 0.5.
            return segundos <= 0.3 ? 1.0 : segundos >= 0.8 ? 0.0 : 1.0 - (segundos - 0.3) / 0.5;
        }
        return 0.0;
    }

    /** Tentáculos a partir da raiz (osso isca_tronco) — fita escura, adelgaçando, ondulando no vivo. */
    private static void engodo(FaunaFitas.Lote fitas, FaunaFx.Visto v, long ms) {
        // Seconds since the current clip started.
        double clipeSeg = (ms - v.clipeDesde) / 1000.0;
        double k = auraDaIsca(v.clipe, clipeSeg) * 0.42;   // escuro — só um brilho discreto
        // Skipped when the scaled aura is under 0.01 or the body is dead.
        if (k < 0.01 || !v.vivo) return;
        double[] o = v.ossos.get("isca_tronco");
        // Without the bone, the tendrils start at the body centre.
        double[] c = o != null ? new double[]{o[0], o[1], o[2]} : v.centro;
        double[] up = v.cima;
        double t = ms / 1000.0;
        int lingua = 9;
        for (int i = 0; i < lingua; i++) {
            // Nine tendrils 40° apart, each with a fixed per-index offset, rotating together at
            // 0.6 rad/s.
            double a = i * Math.PI * 2 / lingua + t * 0.6 + FaunaFio.hash(i, 1);
            // The outward direction lies in the world XZ plane, while the rise follows the body's
            // up vector.
            double[] rad = {Math.cos(a), 0, Math.sin(a)}; // vai pra FORA do tronco
            double pisca = 0.6 + 0.4 * Math.sin(t * (5.3 + i) + i * 2.1); // pisca esparso — não é LED
            double alto = 1.0 + 0.55 * FaunaFio.hash(i, 2) + 0.25 * Math.sin(t * 3.1 + i);
            int N = 7;
            double[][] pts = new double[N][];
            float[] lg = new float[N], al = new float[N];
            for (int j = 0; j < N; j++) {
                double s = j / (N - 1.0);
                // raiz larga no tronco, adelgaça pra fora; ondula de leve e sobe
                double r = 0.48 * (1.0 - 0.55 * s) + 0.06 * Math.sin(t * 4.0 + i + s * 3.0);
                // Height runs from 0.95 below the root to 0.95 + alto above it. alto varies per
                // tendril and over time.
                double h = -0.95 + s * (1.9 + alto);
                pts[j] = new double[]{c[0] + rad[0] * r + up[0] * h, c[1] + rad[1] * r + up[1] * h, c[2] + rad[2] * r + up[2] * h};
                lg[j] = (float) (0.42 * (1 - s) + 0.04);
                // Alpha is zero at both ends, so each tendril fades in from the root and out at
                // the tip.
                al[j] = (float) (k * pisca * FaunaFx.ss(0, 0.2, s) * (1 - FaunaFx.ss(0.6, 1, s)));
            }
            fitas.fita(pts, lg, al, AURA_ISCA, false, 1f);
        }
    }

    // ---------- Consultas de estado ----------
    static int estourosVivos() {
        // Counts bursts that have not yet been removed by desenharSoltos.
        return ESTOUROS.size();
    }

    static int raiosVivos() {
        return RAIOS.size();
    }

    static int halosNoQuadro() {
        return HALOS.size();
    }

    /**
     * Returns the body's own deque, the same one aoObservar adds to and trims.
     */
    static ArrayDeque<double[]> esteiraDe(FaunaFx.Visto v) {
        return v.esteira;
    }
}
