/*
 * Builds the procedural glow effects for one frame as camera-facing, streak or disc quads and
 * draws them additively with the TmShaders.brilho shader. desenhar fills two batches on each call:
 * LOTE is drawn with depth testing and SOBRE is drawn over everything. It first sends each Efeito
 * to its type routine, then adds the Brilho list and the CARTOES queued since the last call, and
 * clears that queue. Every routine derives positions and fades from the time t and from
 * TmCurvas.semente seeds, so no particle state is kept between frames. The GL blend, depth and
 * cull state is saved before drawing and put back afterwards.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Sistema de efeitos procedurais — particulas e flares desenhados por cima do
 * mundo, sem textura.
 * <p>
 * Cada particula vira UM quad (4 vertices) desenhado com o shader
 * {@code TmShaders.brilho}. Orientacoes: ESTRELA (billboard simples no plano da
 * camera), STREAK (alinhada a uma direcao) e DISCO (perpendicular a um normal).
 * <p>
 * Efeitos:
 *   - "corpo": halo + nucleo + particulas subindo + anel no chao.
 *   - "estrias": espirais saindo pra cima.
 *   - "coalesce": faiscas convergindo + silhueta + flash.
 *   - "estilhaca": flash + estilhacos saltando.
 *   - "fendas": raios que se espalham.
 *   - "trincas": teia de fissuras no chao + eletricidade no ceu.
 *   - "ondaBranca": esfera de choque.
 * <p>
 * Desenhado sob blend aditivo, sem escrita de profundidade.
 */
public final class TmFx {

    private TmFx() {}

    /** Ganho de brilho geral. */
    public static final float GANHO = 2.0f;

    /**
     * Quad capacity of the depth-tested batch; add silently drops quads past this count.
     */
    private static final int MAX = 6000;
    /**
     * Quad capacity of the batch drawn without depth testing.
     */
    private static final int MAX_SOBRE = 1500;

    /**
     * UM efeito procedural. Os campos usados dependem do {@code tipo}.
     */
    public static final class Efeito {
        /**
         * Mutable bag of parameters: each factory sets only the fields its tipo reads, and the
         * rest keep the defaults below.
         */
        public String tipo;
        /**
         * de is a start time, and ate an end time, in the same seconds as the t passed to
         * desenhar; dur is the length that coalesce and trincas divide by.
         */
        public double de = 0, dur = 0, ate = 0;
        public double forca = 1, alto = 2, yaw = 0, vel = 9;
        /**
         * testa is set by no factory here, so it stays 1 unless a caller changes it; corpo
         * multiplies only the head brightness by it.
         */
        public double chaoY = 64, apaga = 0, testa = 1;
        public double[] pos;      // corpo / trincas
        public double[] centro;   // alvo dos demais
        public float[] cor = {1, 1, 1};
        public float[][] cores;           // estilhaca
        public List<double[]> pontos;     // coalesce / estilhaca / fendas

        /**
         * The pos and cor arrays are stored by reference, so a caller that changes them later
         * moves or recolors the effect.
         */
        public static Efeito corpo(double[] pos, double yaw, float[] cor, double forca) {
            Efeito e = new Efeito();
            e.tipo = "corpo";
            e.pos = pos;
            e.yaw = yaw;
            e.cor = cor;
            e.forca = forca;
            return e;
        }

        public static Efeito estrias(double[] centro, float[] cor, double forca) {
            Efeito e = new Efeito();
            e.tipo = "estrias";
            e.centro = centro;
            e.cor = cor;
            e.forca = forca;
            return e;
        }

        public static Efeito coalesce(double de, double dur, List<double[]> pontos, double[] centro, double alto,
                float[] cor) {
            Efeito e = new Efeito();
            e.tipo = "coalesce";
            e.de = de;
            e.dur = dur;
            e.pontos = pontos;
            e.centro = centro;
            e.alto = alto;
            e.cor = cor;
            return e;
        }

        public static Efeito estilhaca(double de, List<double[]> pontos, double[] centro, double alto, float[][] cores) {
            Efeito e = new Efeito();
            e.tipo = "estilhaca";
            e.de = de;
            e.pontos = pontos;
            e.centro = centro;
            e.alto = alto;
            e.cores = cores;
            return e;
        }

        public static Efeito fendas(double de, double ate, List<double[]> pontos, double[] centro, double alto,
                float[] cor) {
            Efeito e = new Efeito();
            e.tipo = "fendas";
            e.de = de;
            e.ate = ate;
            e.pontos = pontos;
            e.centro = centro;
            e.alto = alto;
            e.cor = cor;
            return e;
        }

        public static Efeito ondaBranca(double de, double[] centro, double vel) {
            Efeito e = new Efeito();
            e.tipo = "ondaBranca";
            e.de = de;
            e.centro = centro;
            e.vel = vel;
            return e;
        }

        public static Efeito trincas(double de, double dur, double[] pos, double chaoY, double yaw, float[] cor,
                double apaga) {
            Efeito e = new Efeito();
            e.tipo = "trincas";
            e.de = de;
            e.dur = dur;
            e.pos = pos;
            e.chaoY = chaoY;
            e.yaw = yaw;
            e.cor = cor;
            e.apaga = apaga;
            return e;
        }
    }

    /**
     * A single loose quad passed in for each call; sobre sends it to the batch drawn over
     * geometry, and it is always drawn with a null axis.
     */
    public record Brilho(double[] pos, double w, double h, float[] cor, double forca, int tipo, boolean sobre) {}

    /**
     * Cartao avulso enfileirado para o proximo {@link #desenhar}. {@code eixo}
     * orienta o quad conforme o {@code tipo}; null = eixo vertical.
     */
    public record Cartao(double[] pos, double[] eixo, double w, double h,
                         float[] cor, double forca, int tipo, boolean sobre) {}
    /**
     * Shared static queue: callers add cards between frames, and desenhar empties it on every
     * call, including the early return, so cards never carry over.
     */
    public static final List<Cartao> CARTOES = new ArrayList<>();

    /**
     * One vertex batch: a BufferBuilder sized for max quads, the number of quads added so far, and
     * the camera position that vertices are stored relative to.
     */
    private static final class Lote {
        final BufferBuilder buf;
        int count;
        final int max;
        Vec3 cam;
        Lote(int max) {
            // Four vertices per quad times the byte size of the format, so count never lets the
            // buffer outgrow this.
            this.buf = new BufferBuilder(max * 4 * DefaultVertexFormat.f_85820_.m_86020_());
            this.max = max;
        }
        /**
         * Must run at the start of every frame before add, because add reads cam and count and
         * writes into the buffer begun here in QUADS mode.
         */
        void comecar(Vec3 camPos) {
            this.cam = camPos;
            this.count = 0;
            this.buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
        }
        /**
         * @param p posicao no mundo
         * @param eixo direcao do streak / normal do disco (double[]) ou null
         * @param w largura (tangente) ; @param h comprimento (eixo do streak)
         * @param cor RGB (cada canal limitado a 0..1)
         * @param forca 0..2 (alfa = min(1, forca/2))
         */
        void add(double[] p, double[] eixo, double w, double h, float[] cor,
                 double forca, int tipo) {
            if (count >= max) return;
            // A strength this low would give an alpha of at most 0.001, so the quad is skipped.
            if (forca <= 0.002) return;
            double vx = p[0] - cam.f_82479_;
            double vy = p[1] - cam.f_82480_;
            double vz = p[2] - cam.f_82481_;
            double L = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A point sitting on the camera has no view direction to orient by.
            if (L < 1.0e-5) return;
            // Unit vector from the point toward the camera.
            double fx = -vx / L, fy = -vy / L, fz = -vz / L;
            // Right e Up do quad.
            double rx, ry, rz, ux, uy, uz;
            if (tipo == 1) {
                // Streak: Up = eixo do streak; Right = perpendicular ao eixo e a
                // direcao de visao.
                double[] e = (eixo == null) ? new double[]{0, 1, 0} : norm(eixo);
                // Right = axis × view direction. If the axis points straight at the camera the
                // cross product is zero and norm falls back to (0,1,0).
                double[] rr = norm(new double[]{e[1] * fz - e[2] * fy, e[2] * fx - e[0] * fz, e[0] * fy - e[1] * fx});
                rx = rr[0]; ry = rr[1]; rz = rr[2];
                ux = e[0]; uy = e[1]; uz = e[2];
            } else if (tipo == 2) {
                // Disco: width e height sao as arestas LOCAIS do quad, que assenta
                // em tangentes perpendiculares a eixo.
                double[] nn = norm(eixo == null ? new double[]{0, 1, 0} : eixo);
                // A tangent perpendicular to the normal. The second formula is used when the
                // normal is near vertical (|y| ≥ 0.9), where the first would nearly vanish.
                double[] a = Math.abs(nn[1]) < 0.9 ? norm(new double[]{-nn[2], 0, nn[0]}) : norm(new double[]{0, nn[2], -nn[1]});
                // Second tangent = normal × first, so the disc lies in the plane perpendicular to
                // eixo whatever the camera does.
                double[] bb = new double[]{nn[1] * a[2] - nn[2] * a[1], nn[2] * a[0] - nn[0] * a[2], nn[0] * a[1] - nn[1] * a[0]};
                rx = a[0]; ry = a[1]; rz = a[2];
                ux = bb[0]; uy = bb[1]; uz = bb[2];
            } else {
                // Estrela/sprite: quad plano face camera.
                double[] right = norm(new double[]{fz, 0, -fx});
                double[] up = norm(new double[]{fy * right[2] - fz * right[1], fz * right[0] - fx * right[2], fx * right[1] - fy * right[0]});
                rx = right[0]; ry = right[1]; rz = right[2];
                ux = up[0]; uy = up[1]; uz = up[2];
            }
            // Strength maps to alpha: forca 1.6 gives 0.8, and anything at or above 2 gives 1.
            // Additive blending makes alpha act as a brightness scale.
            float a = (float) Math.min(1.0, forca / 2.0);
            float r = cl(cor[0]), g = cl(cor[1]), b = cl(cor[2]);
            // Corners go (-1,-1), (1,-1), (1,1), (-1,1) around the quad, the order QUADS mode
            // expects.
            vert(vx, vy, vz, rx, ry, rz, ux, uy, uz, w, h, -1, -1, r, g, b, a, tipo);
            vert(vx, vy, vz, rx, ry, rz, ux, uy, uz, w, h,  1, -1, r, g, b, a, tipo);
            vert(vx, vy, vz, rx, ry, rz, ux, uy, uz, w, h,  1,  1, r, g, b, a, tipo);
            vert(vx, vy, vz, rx, ry, rz, ux, uy, uz, w, h, -1,  1, r, g, b, a, tipo);
            count++;
        }
        // Vertice relativo a camera.
        private void vert(double px, double py, double pz,
                          double rx, double ry, double rz, double ux, double uy, double uz,
                          double hw, double hh,
                          int sr, int su, float r, float g, float b, float a, int tipo) {
            // w and h act as half extents, since the corner signs are ±1: w = 0.5 gives a quad 1.0
            // wide.
            float wx = (float) (px + rx * sr * hw + ux * su * hh);
            float wy = (float) (py + ry * sr * hw + uy * su * hh);
            float wz = (float) (pz + rz * sr * hw + uz * su * hh);
            // After the position and color, the corner signs and tipo are written as further
            // per-vertex values for the shader.
            buf.m_5483_(wx, wy, wz).m_85950_(r, g, b, a).m_7421_(sr, su).m_7120_(tipo, 0).m_5752_();
        }
    }

    private static final Lote LOTE = new Lote(MAX);
    private static final Lote SOBRE = new Lote(MAX_SOBRE);

    /**
     * Clamps a color channel to 0..1.
     */
    private static float cl(float v) { return v < 0 ? 0 : Math.min(1f, v); }
    private static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Near-zero vectors become (0,1,0) rather than dividing by zero; the callers rely on this
        // as their fallback axis.
        return l < 1e-9 ? new double[]{0, 1, 0} : new double[]{v[0] / l, v[1] / l, v[2] / l};
    }

    /**
     * corpo uses only the x and z of this vector, to push the head 0.25 forward.
     */
    private static double[] frente(double yaw) {
        return TmCurvas.frente(yaw);
    }

    /**
     * Desenha os efeitos procedurais (t = tempo em segundos). Nada a desenhar ou
     * shader ausente -> apenas descarta os cartoes.
     */
    public static void desenhar(List<Efeito> fx, List<Brilho> brilhos, double t,
            Vec3 cam, Matrix4f viewMat, Matrix4f projMat) {
        ShaderInstance s = TmShaders.brilho;
        // With no shader nothing can be drawn, so queued cards are dropped too, keeping CARTOES
        // from growing frame after frame.
        if (s == null || (fx.isEmpty() && brilhos.isEmpty() && CARTOES.isEmpty())) {
            CARTOES.clear();
            return;
        }
        // Both batches are reset even when one stays empty, because each is finished further down
        // either way.
        LOTE.comecar(cam);
        SOBRE.comecar(cam);
        double[] c = {cam.f_82479_, cam.f_82480_, cam.f_82481_};
        for (Efeito e : fx) {
            // Resiliencia: um efeito com dados inesperados NAO pode derrubar o frame.
            try {
                // A failing effect keeps whatever quads it already added before the exception; the
                // rest of the list still runs. A null tipo makes the switch throw and lands here.
                efeito(e, t, c);
            } catch (RuntimeException ignored) {
            }
        }
        for (Brilho b : brilhos) {
            (b.sobre() ? SOBRE : LOTE).add(b.pos(), null, b.w(), b.h(), b.cor(), b.forca(), b.tipo());
        }
        for (Cartao k : CARTOES) {
            (k.sobre() ? SOBRE : LOTE).add(k.pos(), k.eixo(), k.w(), k.h(), k.cor(), k.forca(), k.tipo());
        }
        // Cleared right after being consumed, so a card drawn once is not repeated next frame.
        CARTOES.clear();

        // Current GL state is read so the finally block can restore exactly what the surrounding
        // renderer had.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prof = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean mascara = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.enableBlend();
            // ONE,ONE blending adds colors, so the order of quads within a batch does not change
            // the result.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            // No depth writes: glows do not hide one another or later geometry, but with the depth
            // test on below they are still hidden behind solid blocks.
            RenderSystem.depthMask(false);
            // Culling is off because disc and streak quads can face away from the camera.
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            if (LOTE.count > 0) TmVazio.desenhar(LOTE.buf, s, viewMat, projMat);
            else LOTE.buf.m_231175_().m_231200_();
            // Efeitos "na frente": ignoram profundidade.
            RenderSystem.disableDepthTest();
            // SOBRE is drawn second with the depth test off, so fendas and ondaBranca show through
            // walls.
            if (SOBRE.count > 0) TmVazio.desenhar(SOBRE.buf, s, viewMat, projMat);
            else SOBRE.buf.m_231175_().m_231200_();
        } finally {
            // Restored in finally so an exception while drawing cannot leave additive blending or
            // the depth mask changed; culling is always turned back on.
            RenderSystem.defaultBlendFunc();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (prof) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(mascara);
            RenderSystem.enableCull();
        }
    }

    private static void efeito(Efeito e, double t, double[] cam) {
        // An unknown tipo draws nothing.
        switch (e.tipo) {
            case "corpo" -> corpo(e, t);
            case "estrias" -> estrias(e, t);
            case "coalesce" -> coalesce(e, t);
            case "estilhaca" -> estilhaca(e, t);
            case "fendas" -> fendas(e, t);
            case "trincas" -> trincas(e, t, cam);
            case "ondaBranca" -> ondaBranca(e, t);
            default -> {
            }
        }
    }

    // ===================================================================
    // corpo
    // ===================================================================
    static void corpo(Efeito e, double t) {
        double[] f = frente(e.yaw);
        double[] p = e.pos;
        // Head point: 1.69 above pos and 0.25 toward the facing.
        double[] cab = {p[0] + f[0] * 0.25, p[1] + 1.69, p[2] + f[2] * 0.25};
        // Slow pulse between 0 and 1 with a 4.2 s period.
        double fi = 0.5 + 0.5 * Math.sin(t * Math.PI * 2 / 4.2);
        double forca = e.forca;
        // "testa" escala apenas o brilho da cabeca.
        double fz = forca * e.testa;
        // Cabeca / nucleo.
        LOTE.add(cab, null, 0.16 + 0.03 * fi, 0.16 + 0.03 * fi, new float[]{1.0f, 0.96f, 0.85f}, (0.3 + 0.15 * fi) * fz, 0);
        // tipo 3 is drawn camera-facing like tipo 0 by add; only the shader sees the difference.
        LOTE.add(cab, null, 0.055, 0.055, new float[]{1, 1, 1}, (0.9 + 0.2 * fi) * fz, 3);
        LOTE.add(cab, null, 0.55, 0.55, e.cor, 0.07 * fz, 0);
        // Particulas subindo em espiral.
        float[] clara = {(float) TmCurvas.lerp(1, e.cor[0], 0.5), (float) TmCurvas.lerp(1, e.cor[1], 0.5), (float) TmCurvas.lerp(1, e.cor[2], 0.5)};
        // 14 rising motes, each looping on its own 3.6–5.6 s cycle, offset by a seeded phase.
        for (int i = 0; i < 14; i++) {
            double dur = 3.6 + TmCurvas.semente(301, i) * 2.0;
            double fase = TmCurvas.semente(302, i) * dur;
            // u runs 0→1 through each loop, and ciclo counts the loops, so the radius seed below
            // changes every lap and laps do not repeat.
            double u = ((t + fase) % dur) / dur;
            int ciclo = (int) Math.floor((t + fase) / dur);
            // Radius starts between 0.55 and 0.80 and shrinks by 0.3 over the lap, while the
            // height rises from 0.15 to 2.0.
            double ra = 0.55 + 0.25 * TmCurvas.semente(303, i + ciclo * 7) - u * 0.3;
            double ang = TmCurvas.semente(304, i) * 6.2832 + u * 6.2832 * 1.25 + t * 0.3;
            double[] ap = {p[0] + Math.cos(ang) * ra, p[1] + 0.15 + u * 1.85, p[2] + Math.sin(ang) * ra};
            // sin(πu) is 0 at both ends of the lap, so motes fade in and out instead of popping.
            double al = 0.9 * Math.sin(Math.PI * u) * forca;
            LOTE.add(ap, null, 0.045, 0.045, clara, al, 0);
        }
        // Anel no chao.
        for (int i = 0; i < 24; i++) {
            // 24 streaks evenly spaced on a ring of radius about 0.95, turning slowly with t.
            double ang = (i / 24.0) * 6.2832 + t * 0.12;
            double ra = 0.95 + 0.04 * Math.sin(t * 1.7 + i);
            double[] ap = {p[0] + Math.cos(ang) * ra, p[1] + 0.03, p[2] + Math.sin(ang) * ra};
            // Axis at angle + 90°, i.e. along the circle, so each streak lies tangent to the ring.
            double[] tg = {Math.cos(ang + 1.5708), 0, Math.sin(ang + 1.5708)};
            // Uses forca, not the head-scaled value, so testa leaves the ring untouched.
            LOTE.add(ap, tg, 0.05, 0.16, e.cor, 0.22 * forca * (0.7 + 0.3 * fi), 1);
        }
    }

    // ===================================================================
    // estrias
    // ===================================================================
    static void estrias(Efeito e, double t) {
        double dens = e.forca;
        // A density of zero or less draws nothing; otherwise it sets both count and brightness.
        if (dens <= 0) return;
        // Example: forca 0.5 gives round(30) = 30 streaks.
        int qtd = (int) Math.round(60 * dens);
        double[] c = e.centro;
        for (int i = 0; i < qtd; i++) {
            double dur = 0.42 + TmCurvas.semente(311, i) * 0.35;
            double fase = TmCurvas.semente(312, i) * dur;
            double u = ((t + fase) % dur) / dur;
            int ciclo = (int) Math.floor((t + fase) / dur);
            // Different seed multipliers per lap (13, 5, 3) make angle, radius and start height
            // change independently each time a streak restarts.
            double ang = TmCurvas.semente(313, i + ciclo * 13) * 6.2832;
            double raio = 0.9 + TmCurvas.semente(314, i + ciclo * 5) * 2.2;
            double h0 = -1.6 + TmCurvas.semente(315, i + ciclo * 3) * 2.2;
            double curva = 0.25 + TmCurvas.semente(316, i) * 0.35;
            // Sideways drift perpendicular to the radius grows with u, so each streak curves
            // around the center while rising 4.2 units.
            double jx = -Math.sin(ang) * curva * u * 3.0, jz = Math.cos(ang) * curva * u * 3.0;
            double[] ap = {c[0] + Math.cos(ang) * raio + jx, c[1] + h0 + u * 4.2, c[2] + Math.sin(ang) * raio + jz};
            // The axis leans the same way as the drift, keeping the streak lined up with its path.
            double[] tg = {-Math.sin(ang) * curva, 1.0, Math.cos(ang) * curva};
            double lw = 0.035 + 0.04 * TmCurvas.semente(317, i);
            double alen = 0.55 + 0.6 * TmCurvas.semente(318, i);
            LOTE.add(ap, tg, lw, alen, e.cor, 0.75 * Math.sin(Math.PI * u) * dens, 1);
        }
    }

    // ===================================================================
    // coalesce
    // ===================================================================
    static void coalesce(Efeito e, double t) {
        // Normalised progress: 0 at de, 1 at de + dur; the effect keeps drawing to 1.4 to fade
        // out.
        double u = (t - e.de) / e.dur;
        if (u < 0.0 || u > 1.4) return;
        List<double[]> pontos = e.pontos;
        int qtd = pontos.size();
        // The silhouette fades in from u ≈ 0.62; past 1.0 a second factor falls linearly to 0 at
        // 1.25 (at u = 1.125 it halves it).
        double sil = TmCurvas.smooth((u - 0.62) / 0.30) * (u > 1.0 ? Math.max(0.0, 1.0 - (u - 1.0) / 0.25) : 1.0);
        float[] branco = {1, 1, 1};
        if (sil > 0) {
            // Every second point, with i % 4 == 0 in white and the rest in cor.
            for (int i = 0; i < qtd; i += 2) {
                float[] ci = (i % 4 == 0) ? branco : e.cor;
                LOTE.add(pontos.get(i), null, 0.16, 0.16, ci, 0.55 * sil, 0);
            }
        }
        for (int i = 0; i < qtd; i++) {
            double[] al = pontos.get(i);
            // Each spark starts late by a seeded 0–0.45 of u.
            double atraso = TmCurvas.semente(321, i) * 0.45;
            // The shorter span means late sparks still land near u = 1. Example: delay 0.2 gives v
            // = (u − 0.2)/0.82, reaching 1 at u ≈ 1.02.
            double v = TmCurvas.clamp((u - atraso) / (1.0 - atraso * 0.9), 0.0, 1.0);
            double ch = TmCurvas.ease("freio", v);
            double ang = TmCurvas.semente(322, i) * 6.2832, b = (TmCurvas.semente(323, i) - 0.3) * 1.6, r = 6.0 + TmCurvas.semente(324, i) * 10.0;
            // The start point sits 6–16 units from its target in a seeded direction, mostly
            // raised, plus 1 unit up.
            double[] de = {al[0] + Math.cos(ang) * Math.cos(b) * r, al[1] + Math.sin(b) * r * 0.6 + 1.0, al[2] + Math.sin(ang) * Math.cos(b) * r};
            double[] p = {TmCurvas.lerp(de[0], al[0], ch), TmCurvas.lerp(de[1], al[1], ch), TmCurvas.lerp(de[2], al[2], ch)};
            double[] tg = {al[0] - de[0], al[1] - de[1], al[2] - de[2]};
            // Zero before the spark starts, fading linearly from u = 1 to 1.4, and brighter as it
            // closes in (0.35 → 1).
            double k = ((v > 0 ? 1 : 0)) * (u > 1.0 ? Math.max(0.0, 1.0 - (u - 1.0) / 0.4) : 1.0) * (0.35 + 0.65 * ch);
            // In flight it is a streak along its path whose length shrinks from 1.04 to 0.14; once
            // settled it becomes a small white dot.
            if (v < 0.98) {
                float[] ci = (i % 3 == 0) ? branco : e.cor;
                LOTE.add(p, tg, 0.035, 0.14 + 0.9 * (1 - ch), ci, 1.15 * k, 1);
            } else {
                LOTE.add(p, null, 0.06, 0.06, branco, 0.9 * k, 0);
            }
        }
        // Closing flash at the center, shaped by TmCurvas.envelope between u 0.88 and 1.25; it is
        // sized from alto.
        double cl = TmCurvas.envelope(u, 0.88, 1.25, 0.06, 0.28);
        if (cl > 0) {
            LOTE.add(e.centro, null, e.alto * 0.9, e.alto * 0.9, branco, 1.6 * cl, 0);
            LOTE.add(e.centro, null, e.alto * 2.2, e.alto * 2.2, e.cor, 0.7 * cl, 0);
            LOTE.add(e.centro, null, 0.5, 0.5, branco, 2.0 * cl, 3);
        }
    }

    // ===================================================================
    // estilhaca
    // ===================================================================
    static void estilhaca(Efeito e, double t) {
        // Seconds since de; the effect ends 2.6 s later.
        double u = t - e.de;
        if (u < 0 || u > 2.6) return;
        List<double[]> pontos = e.pontos;
        double[] c = e.centro;
        float[] branco = {1, 1, 1};
        float[] fagulha = {1, 0.97f, 0.9f};
        for (int i = 0; i < pontos.size(); i++) {
            double[] q = pontos.get(i);
            // 0 at the bottom of a body of height alto centered on c, 1 at the top.
            double altura = (q[1] - (c[1] - e.alto / 2.0)) / e.alto;
            // Higher points break off later: up to 0.25 s from height plus up to 0.12 s seeded.
            double atraso = altura * 0.25 + TmCurvas.semente(331, i) * 0.12;
            double v = Math.max(0.0, u - atraso);
            if (v <= 0.0) continue;
            // Direction away from the center, tilted up by adding 0.3 to y; L falls back to 1 when
            // a point sits on the center.
            double dx = q[0] - c[0], dy = q[1] - c[1] + 0.3, dz = q[2] - c[2];
            double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (L < 1e-9) L = 1.0;
            double vel = 1.4 + TmCurvas.semente(332, i) * 3.2;
            double[] p = {q[0] + dx / L * vel * v, q[1] + dy / L * vel * v, q[2] + dz / L * vel * v};
            double dur = 1.1 + TmCurvas.semente(333, i) * 1.0;
            // Life runs from 1 down to 0 over a seeded 1.1–2.1 s, and also shrinks the fragment.
            double k = Math.max(0.0, 1.0 - v / dur);
            double gir = v * (4.0 + 8.0 * TmCurvas.semente(334, i));
            double[] tg = {Math.cos(gir + i), Math.sin(gir * 0.7 + i), Math.sin(gir + i * 1.3)};
            double tam = (0.09 + 0.14 * TmCurvas.semente(335, i)) * (0.45 + 0.55 * k);
            float[] ci = (i % 4 == 0) ? branco : e.cores[i % e.cores.length];
            // Bright fragments are tumbling discs (tipo 2) whose normal turns with gir; after k
            // drops to 0.35 they become small sparks.
            if (k > 0.35) {
                LOTE.add(p, tg, tam, tam, ci, 1.1 * k, 2);
            } else {
                LOTE.add(p, null, 0.05, 0.05, fagulha, 1.5 * k, 0);
            }
        }
        // Opening flash shaped by TmCurvas.envelope over the first 0.30 s.
        double cl = TmCurvas.envelope(u, 0.0, 0.30, 0.02, 0.26);
        if (cl > 0) {
            LOTE.add(c, null, e.alto * 0.8, e.alto * 0.8, branco, 1.1 * cl, 0);
            LOTE.add(c, null, 0.7, 0.7, branco, 2.0 * cl, 3);
            // tipo 4 ring whose size grows 6 units per second.
            LOTE.add(c, null, e.alto * 0.7 + u * 6.0, e.alto * 0.7 + u * 6.0, branco, 1.2 * cl, 4);
        }
    }

    // ===================================================================
    // fendas
    // ===================================================================
    static void fendas(Efeito e, double t) {
        // Drawn from de until 0.05 s past ate.
        if (t < e.de || t > e.ate + 0.05) return;
        // Normalised 0..1; max(0.001, …) avoids dividing by zero when ate equals de.
        double u = TmCurvas.clamp((t - e.de) / Math.max(0.001, e.ate - e.de), 0.0, 1.0);
        float[] branco = {1, 1, 1};
        for (int i = 0; i < e.pontos.size(); i++) {
            // Each crack appears at a seeded u in 0–0.7 and grows to full length over the next
            // 0.3. Example: ate − de = 2 s and nasce 0.5 → it appears at 1.0 s and is full at 1.6
            // s.
            double nasce = TmCurvas.semente(371, i) * 0.7;
            if (u < nasce) continue;
            double v = TmCurvas.clamp((u - nasce) / 0.3, 0.0, 1.0);
            double ang = TmCurvas.semente(372, i) * 6.2832;
            double[] d = {Math.cos(ang) * 0.4, Math.sin(ang), Math.sin(ang * 1.7) * 0.4};
            // SOBRE: drawn with no depth test, so the cracks show through anything in front.
            SOBRE.add(e.pontos.get(i), d, 0.022, 0.05 + 0.16 * v, branco, 1.6, 1); // nucleo
            SOBRE.add(e.pontos.get(i), d, 0.07, 0.07 + 0.18 * v, e.cor, 0.5, 1);    // halo
        }
        // Center glow brightens linearly with u up to 0.35.
        SOBRE.add(e.centro, null, e.alto * 0.6, e.alto * 0.6, e.cor, 0.35 * u, 0);
    }

    // ===================================================================
    // trincas
    // ===================================================================
    static void trincas(Efeito e, double t, double[] cam) {
        // A dur of 0 or less falls back to 1.2. There is no end time: the effect lasts as long as
        // it is in the list, and apaga fades it.
        double u = (t - e.de) / (e.dur > 0 ? e.dur : 1.2);
        if (u < 0.0) return;
        // Growth fraction: segments and bolts appear as k climbs to 1.
        double k = Math.min(1.0, u);
        double apaga = e.apaga;
        float[] fria = {0.85f, 0.90f, 1.0f}; // core do relampago (branco azulado)
        float[] ceu = {0.90f, 0.93f, 1.0f};
        // -- Teia de fissuras no chao (brancas, com o halo da cor do efeito).
        for (int r = 0; r < 9; r++) {
            // Nine cracks, each starting at pos with a seeded heading.
            double a = TmCurvas.semente(341, r) * 6.2832;
            double x = e.pos[0], z = e.pos[2];
            int segs = 9;
            // Segment length 2.2–4.6; each crack is drawn as a chain of 9 such segments.
            double cmp = 2.2 + TmCurvas.semente(342, r) * 2.4;
            for (int s = 0; s < segs; s++) {
                double frac = (double) s / segs;
                // Segment s is drawn only while s/9 ≤ k. Example: k = 0.5 draws segments 0–4.
                if (frac > k) break;
                // Heading wanders up to ±0.45 rad per segment, making the crack jagged.
                a += (TmCurvas.semente(343, r * 31 + s) - 0.5) * 0.9;
                double nx = x + Math.cos(a) * cmp, nz = z + Math.sin(a) * cmp;
                double[] meio = {(x + nx) / 2, e.chaoY + 0.02, (z + nz) / 2};
                double[] ax = {nx - x, 0, nz - z};
                // apaga = 1 gives alpha 0, which add skips; later segments are dimmer.
                double al = 1.1 * (1 - apaga) * (1 - frac * 0.5);
                // Half-length cmp/2 because h is a half extent, so the streak spans exactly the
                // segment from (x,z) to (nx,nz).
                LOTE.add(meio, ax, 0.035, cmp / 2, fria, al, 1);                 // core
                LOTE.add(meio, ax, 0.18, cmp / 2, e.cor, 0.25 * (1 - apaga), 1); // halo
                x = nx;
                z = nz;
            }
        }
        // -- Eletricidade no ceu: raios brancos + glow da cor (numa esfera ao redor da camera).
        for (int r = 0; r < 5; r++) {
            // Azimuth within ±60° of yaw + 180°, elevation 12–52° above the horizon.
            double az = Math.toRadians(e.yaw + 180 + (TmCurvas.semente(351, r) - 0.5) * 120);
            double el = Math.toRadians(12 + TmCurvas.semente(352, r) * 40);
            double R = 120.0;
            // Points on a sphere of radius 120 around the camera, so the bolts keep the same
            // direction as the camera moves.
            double[] ini = {cam[0] - Math.sin(az) * Math.cos(el) * R,
                    cam[1] + Math.sin(el) * R,
                    cam[2] + Math.cos(az) * Math.cos(el) * R};
            int segs = 7;
            for (int s = 0; s < segs; s++) {
                // Threshold 1.1k − 0.1: at k = 0 nothing is drawn, and at k = 1 all 7 segments
                // are.
                if (s / (double) segs > k * 1.1 - 0.1) break;
                az += (TmCurvas.semente(353, r * 17 + s) - 0.5) * 0.22;
                el += (TmCurvas.semente(354, r * 17 + s) - 0.55) * 0.18;
                double[] fim = {cam[0] - Math.sin(az) * Math.cos(el) * R,
                        cam[1] + Math.sin(el) * R,
                        cam[2] + Math.cos(az) * Math.cos(el) * R};
                double[] meio = {(ini[0] + fim[0]) / 2, (ini[1] + fim[1]) / 2, (ini[2] + fim[2]) / 2};
                double[] ax = {fim[0] - ini[0], fim[1] - ini[1], fim[2] - ini[2]};
                double l = Math.sqrt(ax[0] * ax[0] + ax[1] * ax[1] + ax[2] * ax[2]);
                // Half-length l/2 makes each beam join the previous segment end to end.
                LOTE.add(meio, ax, 0.45, l / 2, ceu, 0.9 * (1 - apaga), 1);   // feixe
                LOTE.add(meio, ax, 2.2, l / 2, e.cor, 0.18 * (1 - apaga), 1); // glow
                ini = fim;
            }
        }
    }

    // ===================================================================
    // ondaBranca
    // ===================================================================
    static void ondaBranca(Efeito e, double t) {
        // Seconds since de; the wave lasts 1.6 s.
        double u = t - e.de;
        if (u < 0.0 || u > 1.6) return;
        // Radius grows from 0.6 by up to vel × 1.6, following TmCurvas.ease "in" over time.
        double R = 0.6 + TmCurvas.ease("in", u / 1.0) * e.vel * 1.6;
        // Full strength until the last 0.5 s, then a linear fade: at u = 1.35 k is 0.5.
        double k = Math.min(1.0, (1.6 - u) / 0.5);
        // Esfera de choque (brilho + corpo).
        SOBRE.add(e.centro, null, R, R, new float[]{1, 1, 1}, 1.4 * k, 4);
        SOBRE.add(e.centro, null, R * 0.82, R * 0.82, new float[]{0.85f, 0.9f, 1.0f}, 0.55 * k, 4);
        // Frente branca luminosa.
        double kFrente = TmCurvas.smooth(u / 0.8);
        // Inner white front fading in over the first 0.8 s, using TmCurvas.smooth.
        SOBRE.add(e.centro, null, R * 0.9, R * 0.9, new float[]{1, 1, 1}, 0.55 * k * kFrente, 0);
    }
}
