package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * A janela do puxão: o vidro e a garra da fenda desenhados em lotes com o shader do
 * cartão, ou em triângulos simples pelo pincel quando não há shader.
 */
public final class AmJanela {

    /** O shader-materia; null = sem shader, cartao simples. */
    public static volatile ShaderInstance JANELA;
    /** Segundo shader do pacote ({@code am_puxao_tela}), registrado junto com a janela. */
    public static volatile ShaderInstance TELA;

    public enum Modo {
        PALCO,
        CARTAO,
        NADA
    }

    /** Exposicao do shader: 1.75 fora do puxao, rebaixada em ate 0.55 conforme a luz do
     *  ceu; 1.6 se a consulta falhar. */
    static double exposicao() {
        try {
            if (!AmCliente.ativo()) return 1.75;
            // The brighter of world light and the eased shatter wins. The shatter counts half and
            // is scaled by aurora, which never drops below 0.4.
            double dia = Math.max(AmCliente.curva("mundo.luz", 0.0),
                    AmPuxaoCalc.ease(AmCliente.curva("ceu.estilhaco", 0.0)) * 0.5
                    * Math.max(AmCliente.curva("ceu.aurora", 0.0), 0.4));
            // For example, dia = 1 gives an exposure of 1.75 - 0.55 = 1.2.
            return 1.75 - 0.55 * AmPuxaoCalc.clamp(dia, 0.0, 1.0);
        } catch (RuntimeException | LinkageError e) { return 1.6; }
    }

    /** CARTAO quando o destino da fenda tem janela; senao NADA. */
    public static Modo modo(AmPuxaoCalc.St st) {
        // Without a destino, nothing is drawn.
        if (st == null || st.destino == null) return Modo.NADA;
        return st.destino.janela() != null ? Modo.CARTAO : Modo.NADA;
    }

    /** Sem efeito. */
    public static void aquecer(String rope) {}

    // =====================================================================================
    // O CARTAO (Destino) - estilo do shader, cor clara e cor escura por id do destino.
    // Ids sem entrada usam a cor do proprio destino.
    // =====================================================================================

    record Cartao(int estilo, double[] luz, double[] escuro) {}

    /** Converte pontos e direcoes do plano da fenda para o espaco em que o shader desenha. */
    interface Quadro {
        void ponto(double[] p, float[] out); // ponto no quadro da materia
        double[] dir(double[] direcao);       // direcao no quadro da materia (SEM offset)
    }

    /**
     * An id missing from this map falls back to the destino's own colour in cartao.
     */
    static final Map<String, Cartao> CARTAO = new HashMap<>();
    static {
        // {estilo, luz, escuro}
        c("tunel",    2, 1.00, 0.62, 0.30,  0.85, 0.30, 0.50);
        c("casa",     0, 1.00, 0.70, 0.45,  0.50, 0.55, 0.85);
        c("ceu",      0, 0.55, 0.70, 1.00,  0.90, 0.72, 0.55);
        c("praca",    0, 0.45, 0.30, 0.85,  0.10, 0.05, 0.18);
        c("ato",      0, 0.45, 0.30, 0.85,  0.10, 0.05, 0.18);
        c("palma",    7, 0.45, 0.22, 0.80,  0.04, 0.02, 0.08);
        c("meianoite",3, 0.90, 0.62, 0.28,  0.07, 0.05, 0.10);
        c("sol",      4, 1.00, 0.45, 0.18,  0.10, 0.04, 0.03);
        c("sombras",  1, 0.90, 0.92, 1.00,  0.02, 0.02, 0.03);
        c("bosque",   0, 0.38, 0.78, 0.52,  0.04, 0.09, 0.06);
        c("abobora",  5, 1.00, 0.55, 0.15,  0.22, 0.07, 0.02);
        c("eclipse",  6, 1.00, 0.80, 0.45,  0.05, 0.03, 0.07);
        c("mundo",    0, 1.00, 0.80, 0.50,  0.30, 0.20, 0.35);
    }

    static void c(String id, int e, double r1, double g1, double b1,
                  double r2, double g2, double b2) {
        CARTAO.put(id, new Cartao(e, new double[]{r1, g1, b1}, new double[]{r2, g2, b2}));
    }

    static Cartao cartao(AmPuxaoCalc.St st) {
        AmPuxaoCalc.Destino d = st.destino;
        Cartao x = d.id() == null ? null : CARTAO.get(d.id());
        if (x != null) return x;
        double[] k = d.cor();
        // For ids without an entry, the dark colour is 12% of the destino colour; {1, 0.5, 0}
        // gives {0.12, 0.06, 0}.
        return new Cartao(0, k, new double[]{k[0] * 0.12, k[1] * 0.12, k[2] * 0.12});
    }

    /** Semente do shader, derivada da semente da fenda. */
    static double semente(AmPuxaoCalc.Fenda f) { return (f.semente % 97) / 9.7; }

    // =====================================================================================
    // PARALAXE + ESCALA DA GARRA - parametros de LOTE calculados na CPU.
    // =====================================================================================

    /** Direcao da fenda ao olho projetada nos eixos u e v do plano, escalada por 0.6. */
    static double[] paralaxe(double[] olho, double[] F, double[] u, double[] v) {
        double[] dv = AmRasgo.norm(AmRasgo.sub(olho, F));
        return new double[]{AmRasgo.dot(dv, u) * 0.6, AmRasgo.dot(dv, v) * 0.6};
    }

    /** Escala da garra pela distancia do olho a fenda relativa ao comprimento L; nunca
     *  abaixo de 0.8. */
    static double escalaGarra(double[] olho, double[] F, double L) {
        // For example, distance 4 with L = 2 gives 0.75 * 4 / 2 = 1.5. The 1e-6 guard keeps L = 0
        // from dividing by zero.
        return Math.max(0.8, 0.75 * AmRasgo.len(AmRasgo.sub(olho, F)) / Math.max(1e-6, L));
    }

    /** Quadro do pincel (Mundo ou Palco); outro pincel da null e o desenho cai no cartao
     *  simples. */
    static Quadro quadroDe(AmRasgo.Pincel P) {
        if (P instanceof AmRasgo.Mundo m) {
            return new Quadro() {
                public void ponto(double[] p, float[] out) {
                    out[0] = m.wx(p); out[1] = m.wy(p); out[2] = m.wz(p);
                }
                public double[] dir(double[] d) { // rotacao do Mundo, so direcoes
                    // This only rotates x and z by fx and fz, with y unchanged and no translation.
                    // That is why it applies to directions and not to points.
                    return new double[]{-m.fz * d[0] + m.fx * d[2], d[1], m.fx * d[0] + m.fz * d[2]};
                }
            };
        }
        if (P instanceof AmRasgo.Palco pp) {
            return new Quadro() {
                public void ponto(double[] p, float[] out) {
                    double[] s = pp.ps(p);
                    out[0] = (float) s[0]; out[1] = (float) s[1]; out[2] = (float) s[2];
                }
                // On the stage, directions only flip z.
                public double[] dir(double[] d) { return new double[]{d[0], d[1], -d[2]}; }
            };
        }
        return null;
    }

    /** Shaderpack ativo (Iris); erro na consulta conta como sem pack. */
    static boolean shaderPack() {
        try { return IrisCompat.isShaderPackInUse(); }
        catch (RuntimeException | LinkageError ok) { return false; }
    }

    /** Shader registrado, sem falha e sem shaderpack. */
    static boolean comShader() { return JANELA != null && !falhou && !shaderPack(); }

    /** Um lote: um vidro ou uma garra num drawcall. Seis floats por vertice: posicao, uv
     *  e aro. */
    static final class Lote {
        float[] v = new float[1152];
        /**
         * Each vertex occupies 6 consecutive floats in v, so n * 6 floats are in use.
         */
        int n;          // vertices
        float alfa;
        float tempo;
        float sem;
        float estilo;
        float garra;    // 0 = vidro, 1 = garra
        float escP;
        float[] c1 = new float[3];
        float[] c2 = new float[3];
        float[] pu = new float[3]; // eixos do plano no quadro da materia
        float[] pv = new float[3];
        float[] pn = new float[3];
        float[] par = new float[2]; // paralaxe

        void vt(float[] p, double u, double vv, double aro) {
            // The array doubles when the next vertex would overflow it. The initial 1152 floats
            // hold 192 vertices, which is 64 triangles.
            if ((n + 1) * 6 > v.length) v = Arrays.copyOf(v, v.length * 2);
            int i = n * 6;
            v[i] = p[0]; v[i + 1] = p[1]; v[i + 2] = p[2];
            v[i + 3] = (float) u; v[i + 4] = (float) vv; v[i + 5] = (float) aro;
            n++;
        }
    }

    private static final List<Lote> LOTES = new ArrayList<>();
    private static final List<Lote> LIVRES = new ArrayList<>();
    private static Object dono; // o pincel dos lotes atuais: mudou => recicla

    static Lote novoLote(AmRasgo.Pincel P) {
        // Lots belong to a single brush. A different brush sends every pending lot back to LIVRES
        // before the new one is taken.
        if (dono != P) { limpar(); dono = P; }
        Lote L = LIVRES.isEmpty() ? new Lote() : LIVRES.remove(LIVRES.size() - 1);
        L.n = 0;
        LOTES.add(L);
        return L;
    }

    static void limpar() {
        // Lots keep their arrays for reuse. novoLote resets n, so old vertex data is overwritten.
        LIVRES.addAll(LOTES);
        LOTES.clear();
        dono = null;
    }

    static void cores(Lote L, AmPuxaoCalc.St st, double t, double alfa) {
        Cartao C = cartao(st);
        L.alfa = (float) alfa;
        L.tempo = (float) t;
        L.sem = (float) semente(st.f);
        L.estilo = C.estilo();
        for (int i = 0; i < 3; i++) {
            L.c1[i] = (float) AmPuxao.lin(C.luz()[i]);   // cores em linear
            L.c2[i] = (float) AmPuxao.lin(C.escuro()[i]);
        }
    }

    static void eixo(float[] o, double[] d) { o[0] = (float) d[0]; o[1] = (float) d[1]; o[2] = (float) d[2]; }

    /**
     * Vidro da fenda: leque do centro ao contorno do buraco num lote do shader; sem
     * shader, {@link #vidroSimples}.
     */
    static void vidro(AmRasgo.Pincel P, AmPuxaoCalc.St st, double t, AmRasgo.Vidro E) {
        if (modo(st) == Modo.NADA) return;
        Quadro Q = comShader() ? quadroDe(P) : null;
        // Q is null both when the shader is unusable and when the brush is neither Mundo nor
        // Palco.
        if (Q == null) { vidroSimples(P, st, t, E); return; } // sem shader: cartao simples
        // Opening ramps from 0 to 1 over 0.18 time units after st.f.abre; at t = abre + 0.09 it is
        // 0.5. The result is also the lot's alpha.
        double ab = AmPuxaoCalc.clamp((t - st.f.abre) / 0.18, 0.0, 1.0);
        if (ab <= 0.002) return;

        double[][] ct = AmRasgo.contornoBuraco(E);
        int n = ct.length;
        // Fewer than three contour points cannot form a triangle.
        if (n < 3) return;
        double ref = AmRasgo.ANEIS[4] * 1.4;
        // afastado 0.05 do plano, na normal
        double[] off = AmRasgo.mul(E.Q.n(), 0.05);

        float[] pc = new float[3], pa = new float[3], pb = new float[3];
        Q.ponto(AmRasgo.add(AmRasgo.pf(E.Q, 0, 0), off), pc);
        Lote L = novoLote(P);
        for (int i = 0; i < n; i++) {
            // Wrapping the index to 0 closes the fan between the last point and the first.
            double[] a = ct[i], b = ct[(i + 1) % n];
            Q.ponto(AmRasgo.add(AmRasgo.pf(E.Q, a[0] * 0.985, a[1] * 0.985), off), pa); // 1.5% recuada
            Q.ponto(AmRasgo.add(AmRasgo.pf(E.Q, b[0] * 0.985, b[1] * 0.985), off), pb);
            L.vt(pc, 0, 0, 0);
            // o terceiro valor marca o aro (0 em todo o vidro)
            L.vt(pa, a[0] / ref, a[1] / ref, 0);
            L.vt(pb, b[0] / ref, b[1] / ref, 0);
        }
        cores(L, st, t, ab);
        L.garra = 0f;
        L.escP = 0.8f;
        double[] par = paralaxe(P.olho(), st.F, E.Q.u(), E.Q.v());
        L.par[0] = (float) par[0]; L.par[1] = (float) par[1];
        eixo(L.pu, Q.dir(E.Q.u()));
        eixo(L.pv, Q.dir(E.Q.v()));
        eixo(L.pn, Q.dir(E.Q.n()));
    }

    /** Garra da fenda: tiras esquerda-eixo-direita de cada talho aberto, com o eixo
     *  arqueado pela boja; sem shader, {@link #garraSimples}. */
    static void garra(AmRasgo.Pincel P, AmPuxaoCalc.St st, double t, AmRasgo.Vidro E) {
        if (modo(st) == Modo.NADA || E.garra == null) return;
        Quadro Q = comShader() ? quadroDe(P) : null;
        if (Q == null) { garraSimples(P, st, t, E); return; }
        boolean alguma = false;
        // This check runs before novoLote, so no lot is taken when every talho is closed.
        for (AmRasgo.GeoTalho G : E.garra) if (G.tal().ab() > 0.02) { alguma = true; break; }
        if (!alguma) return;
        // The claw opens faster than the glass: 0.14 instead of 0.18.
        double ab = AmPuxaoCalc.clamp((t - st.f.abre) / 0.14, 0.0, 1.0);
        if (ab <= 0.002) return;

        double ref = st.raio * 2.4;
        double boja = AmRasgo.bojaGarra(st);
        final int NT = 48; // segmentos ao longo de cada talho
        Lote L = novoLote(P);
        float[][] e = new float[NT + 1][3], x = new float[NT + 1][3], d = new float[NT + 1][3];
        for (AmRasgo.GeoTalho G : E.garra) {
            if (G.tal().ab() < 0.02) continue;
            double[][] esq = G.esq(), dir = G.dir(), ei = G.eixo();
            for (int q = 0; q <= NT; q++) {
                Q.ponto(AmRasgo.noPlano(E.Q, esq[q], 0.05), e[q]);
                // o eixo sobe com a boja, mais no meio do talho
                Q.ponto(AmRasgo.noPlano(E.Q, ei[q],
                        0.05 + boja * Math.pow(Math.sin(Math.PI * q / NT), 0.7)), x[q]);
                Q.ponto(AmRasgo.noPlano(E.Q, dir[q], 0.05), d[q]);
            }
            for (int q = 0; q < NT; q++) {
                double[] le0 = esq[q], le1 = esq[q + 1];
                double[] lx0 = ei[q], lx1 = ei[q + 1];
                double[] ld0 = dir[q], ld1 = dir[q + 1];
                // Each segment adds 12 vertices, which is 4 triangles: two between the left edge
                // and the axis, and two between the axis and the right edge. Edges carry aro 1 and
                // the axis carries 0.
                L.vt(e[q], le0[0] / ref, le0[1] / ref, 1);
                L.vt(x[q], lx0[0] / ref, lx0[1] / ref, 0);
                L.vt(e[q + 1], le1[0] / ref, le1[1] / ref, 1);
                L.vt(x[q], lx0[0] / ref, lx0[1] / ref, 0);
                L.vt(x[q + 1], lx1[0] / ref, lx1[1] / ref, 0);
                L.vt(e[q + 1], le1[0] / ref, le1[1] / ref, 1);
                L.vt(x[q], lx0[0] / ref, lx0[1] / ref, 0);
                L.vt(d[q], ld0[0] / ref, ld0[1] / ref, 1);
                L.vt(x[q + 1], lx1[0] / ref, lx1[1] / ref, 0);
                L.vt(d[q], ld0[0] / ref, ld0[1] / ref, 1);
                L.vt(d[q + 1], ld1[0] / ref, ld1[1] / ref, 1);
                L.vt(x[q + 1], lx1[0] / ref, lx1[1] / ref, 0);
            }
        }
        // If no talho produced vertices, the empty lot goes straight back to the free list.
        if (L.n == 0) { LOTES.remove(L); LIVRES.add(L); return; }
        cores(L, st, t, ab);
        L.garra = 1f;
        double[] olho = P.olho();
        double[] par = paralaxe(olho, st.F, E.Q.u(), E.Q.v());
        L.par[0] = (float) par[0]; L.par[1] = (float) par[1];
        // The scale takes L from the second talho, so E.garra needs at least two entries here.
        L.escP = (float) escalaGarra(olho, st.F, E.garra[1].tal().L());
        eixo(L.pu, Q.dir(E.Q.u()));
        eixo(L.pv, Q.dir(E.Q.v()));
        eixo(L.pn, Q.dir(E.Q.n()));
    }

    /** Cor do cartao na altura y: abaixo de -0.12 sobe do escuro para a luz; acima, a luz
     *  esmaece ate 62%. */
    static double[] cor(Cartao C, double y) {
        // At y = -0.12 the colour is full luz, and at y = 1 it is 62% of luz. At y = -1 it is
        // escuro. At y = -0.56, u = 0.5, so the colour sits 0.125 of the way toward luz.
        double h = -0.12;
        if (y >= h) {
            double u = AmPuxaoCalc.clamp((y - h) / (1 - h), 0, 1);
            return AmRasgo.lerp(C.luz(), AmRasgo.mul(C.luz(), 0.62), Math.sqrt(u));
        }
        double u = AmPuxaoCalc.clamp((y + 1) / (h + 1), 0, 1);
        return AmRasgo.lerp(C.escuro(), C.luz(), u * u * u);
    }

    static void vidroSimples(AmRasgo.Pincel P, AmPuxaoCalc.St st, double t, AmRasgo.Vidro E) {
        // The 0.96 factor caps the simple card's alpha below full opacity.
        double ab = AmPuxaoCalc.clamp((t - st.f.abre) / 0.18, 0.0, 1.0) * 0.96;
        if (ab < 0.01) return;
        Cartao C = cartao(st);
        double[][] ct = AmRasgo.contornoBuraco(E);
        double ref = AmRasgo.ANEIS[4] * 1.4;
        // The simple glass sits 0.05 behind the plane, while the shader glass sits 0.05 in front
        // of it.
        double[] ce = AmRasgo.add(AmRasgo.pf(E.Q, 0, 0), AmRasgo.mul(E.Q.n(), -0.05));
        double[] cc = cor(C, 0);
        for (int i = 0; i < ct.length; i++) {
            double[] a = ct[i], b = ct[(i + 1) % ct.length];
            double[] A = AmRasgo.add(AmRasgo.pf(E.Q, a[0] * 0.985, a[1] * 0.985), AmRasgo.mul(E.Q.n(), -0.05));
            double[] B = AmRasgo.add(AmRasgo.pf(E.Q, b[0] * 0.985, b[1] * 0.985), AmRasgo.mul(E.Q.n(), -0.05));
            // Once pede(0) is false the fan stops, and triangles already drawn remain.
            if (!AmRasgo.pede(0)) return;
            P.tri(ce, A, B, cc, cor(C, a[1] / ref), cor(C, b[1] / ref), ab);
        }
    }

    static void garraSimples(AmRasgo.Pincel P, AmPuxaoCalc.St st, double t, AmRasgo.Vidro E) {
        double ab = AmPuxaoCalc.clamp((t - st.f.abre) / 0.14, 0.0, 1.0) * 0.96;
        if (ab < 0.01) return;
        Cartao C = cartao(st);
        double ref = st.raio * 2.4;
        for (AmRasgo.GeoTalho G : E.garra) {
            if (G.tal().ab() <= 0.02) continue;
            double[][] esq = G.esq(), dir = G.dir(), eixo = G.eixo();
            // The 48 here matches NT, so esq, dir and eixo need 49 points each.
            for (int q = 0; q < 48; q++) {
                double[] e0 = AmRasgo.noPlano(E.Q, eixo[q], 0.05), e1 = AmRasgo.noPlano(E.Q, eixo[q + 1], 0.05);
                double[] l0 = AmRasgo.noPlano(E.Q, esq[q], 0.05), l1 = AmRasgo.noPlano(E.Q, esq[q + 1], 0.05);
                double[] r0 = AmRasgo.noPlano(E.Q, dir[q], 0.05), r1 = AmRasgo.noPlano(E.Q, dir[q + 1], 0.05);
                double[] ce0 = cor(C, eixo[q][1] / ref), ce1 = cor(C, eixo[q + 1][1] / ref);
                double[] cl0 = cor(C, esq[q][1] / ref), cl1 = cor(C, esq[q + 1][1] / ref);
                double[] cr0 = cor(C, dir[q][1] / ref), cr1 = cor(C, dir[q + 1][1] / ref);
                // Both edges are tinted 18% toward the theme light, while the axis keeps the card
                // colour.
                double[] al0 = AmRasgo.lerp(cl0, st.tema.luz(), 0.18), al1 = AmRasgo.lerp(cl1, st.tema.luz(), 0.18);
                double[] ar0 = AmRasgo.lerp(cr0, st.tema.luz(), 0.18), ar1 = AmRasgo.lerp(cr1, st.tema.luz(), 0.18);
                P.tri(e0, l0, l1, ce0, al0, al1, ab);
                P.tri(e0, l1, e1, ce0, al1, ce1, ab);
                P.tri(e0, e1, r1, ce0, ce1, ar1, ab);
                P.tri(e0, r1, r0, ce0, ar1, ar0, ab);
            }
        }
    }

    /** Desenha os lotes do mundo na vista de {@link ColheitaDraw#vista}. */
    static void desenharMundo() {
        // Even with nothing to draw, the brush ownership is reset.
        if (LOTES.isEmpty()) { limpar(); return; }
        ColheitaDraw.fim();
        desenhar(ColheitaDraw.vista, 0, 0, 0, exposicao());
    }

    static void desenharPalco(AmPalcoQuadro q) {
        if (LOTES.isEmpty() || q == null) { limpar(); return; }
        desenhar(q.mv, q.cam[0], q.cam[1], q.cam[2], q.exposicao);
    }

    /** Desenha os lotes pendentes e os recicla. Shader/estado UMA vez, so o uniform varia
     *  por lote; uma falha deixa a janela no cartao simples ate o proximo registro. */
    static void desenhar(Matrix4f vista, double cx, double cy, double cz, double exposicao) {
        ShaderInstance s = JANELA;
        if (s == null || falhou) { limpar(); return; }
        try {
            ShaderInstance x = AmPalcoGl.alfa(s);
            // This returns without drawing, but the finally block still recycles the lots.
            if (x == null) return; // sem shader de alfa: nada neste frame
            RenderSystem.setShader(() -> x);
            // The glass and claw do not write depth.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull(); // vidro/garra visiveis dos dois lados
            x.m_173356_("Vista").m_5679_(vista);
            x.m_173356_("CamPos").m_5889_((float) cx, (float) cy, (float) cz);
            x.m_173356_("Exposicao").m_5985_((float) exposicao);

            for (Lote L : LOTES) {
                if (L.n < 3) continue; // menos de um triangulo
                x.m_173356_("Alfa").m_5985_(L.alfa);
                x.m_173356_("Tempo").m_5985_(L.tempo);
                x.m_173356_("Semente").m_5985_(L.sem);
                x.m_173356_("Estilo").m_5985_(L.estilo);
                x.m_173356_("Garra").m_5985_(L.garra);
                x.m_173356_("EscP").m_5985_(L.escP);
                x.m_173356_("Cor1").m_5889_(L.c1[0], L.c1[1], L.c1[2]);
                x.m_173356_("Cor2").m_5889_(L.c2[0], L.c2[1], L.c2[2]);
                x.m_173356_("PlanoU").m_5889_(L.pu[0], L.pu[1], L.pu[2]);
                x.m_173356_("PlanoV").m_5889_(L.pv[0], L.pv[1], L.pv[2]);
                x.m_173356_("PlanoN").m_5889_(L.pn[0], L.pn[1], L.pn[2]);
                x.m_173356_("Paralaxe").m_7971_(L.par[0], L.par[1]);

                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                float[] f = L.v;
                // Vertices are sent only in whole triangles, so a trailing partial triangle is
                // dropped; with n = 14 only 12 are uploaded.
                int nv = L.n - (L.n % 3);
                for (int i = 0, k = 0; i < nv; i++, k += 6) {
                    b.m_5483_(f[k], f[k + 1], f[k + 2]).m_7421_(f[k + 3], f[k + 4])
                            .m_85950_(f[k + 5], 0, 0, 1).m_5752_();
                }
                BufferUploader.m_231202_(b.m_231175_());
            }
        } catch (RuntimeException | LinkageError e) {
            // Once this is set, comShader is false until registrarAmJanela runs again. Until then
            // vidro and garra take the simple path.
            falhou = true;
            AmCliente.LOG.warn("[Amanhecer] pux\u00e3o: a janela (o shader do cart\u00e3o) falhou e ficou no cart\u00e3o simples at\u00e9 o pr\u00f3ximo recarregamento: {}", e.toString());
        } finally {
            limpar();
            // This runs on success, on failure and on the early return, so lots never leak into
            // the next frame.
            RenderSystem.defaultBlendFunc();
        }
    }
    static boolean falhou;

    /** Registra os shaders JANELA e TELA; um novo registro limpa a falha da janela. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}
        @SubscribeEvent
        public static void registrarAmJanela(RegisterShadersEvent e) {
            // The flag is cleared before registering, so a reload gives the shader another chance.
            falhou = false;
            AmPalcoGl.registrar(e, "am_puxao_janela", DefaultVertexFormat.f_85819_, s -> JANELA = s);
            AmPalcoGl.registrar(e, "am_puxao_tela", DefaultVertexFormat.f_85814_, s -> TELA = s);
            AmPuxaoTela.recarregou();
        }
    }
}
