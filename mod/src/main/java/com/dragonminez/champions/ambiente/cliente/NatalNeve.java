/*
 * Draws snow around the camera as two layers of flake quads, near and far. Flake positions,
 * brightness and variants come from fixed seeds and are baked once into static vertex buffers.
 * desenhar then feeds the shader the clock-driven per-cell phases from fases, the camera position
 * wrapped to each layer's box, and a height texture from alturas. The buffers, the height buffer
 * and its origin are shared static state that soltar frees and resets, after which desenhar
 * rebuilds them lazily.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.GlPixels;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/** Falling snow around the camera in two layers, near and far.
 *  Randomness is baked into static buffers at creation; time and wind enter the shader. */
public final class NatalNeve {

    private NatalNeve() {}

    static VertexBuffer perto, longe;
    /** Fall speed per cell. */
    static final float[] VEL = {1.05f, 1.25f, 1.45f, 1.7f, 1.95f, 2.25f, 2.6f, 3.0f};

    /** Heightmap size in blocks around the camera. */
    static final int N_ALT = 80;
    /**
     * Integer.MIN_VALUE marks the height map as never filled, which forces a full refresh on the
     * next call.
     */
    static int altX0 = Integer.MIN_VALUE, altZ0;
    static long altMs;
    /** Heightmap buffer, kept and reused between updates. */
    static FloatBuffer altBuf;

    static void soltar() {
        if (perto != null) perto.close();
        if (longe != null) longe.close();
        perto = null; longe = null; altX0 = Integer.MIN_VALUE;
        if (altBuf != null) { MemoryUtil.memFree(altBuf); altBuf = null; }
    }

    /**
     * Each flake is four vertices at the same random point in the unit cube, told apart only by
     * their corner UVs, and the colour channels carry brightness, variant, rotation and frame. The
     * same seed always rebuilds the same layout.
     */
    static VertexBuffer buffer(int nFlocos, long semente, boolean comV) {
        Random r = new Random(semente);
        BufferBuilder bb = new BufferBuilder(
                nFlocos * 4 * DefaultVertexFormat.f_85819_.m_86020_() + 64);
        bb.m_166779_(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        int[][] cantos = {{0,0},{1,0},{1,1},{0,1}};
        for (int i = 0; i < nFlocos; i++) {
            float px = r.nextFloat(), py = r.nextFloat(), pz = r.nextFloat();
            // A power above 1 skews flakes toward dark: a draw of 0.5 gives 84 in the near layer
            // (exponent 1.6) and 55 in the far one (2.2).
            int brilho = (int) (255 * Math.pow(r.nextFloat(), comV ? 1.6 : 2.2));
            // >>> 1 clears the sign bit so the value is non-negative; near flakes get variant 0 to
            // 2, and far flakes always get 3.
            int vtipo = comV ? Math.floorMod(r.nextInt() >>> 1, 3) : 3;
            int rot = Math.floorMod(r.nextInt() >>> 1, 256);
            int frame = Math.floorMod(r.nextInt() >>> 1, 8);
            for (int[] c : cantos)
                bb.m_5483_(px, py, pz).m_7421_(c[0], c[1]).m_6122_(brilho, vtipo, rot, frame).m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    /** Reused phase array, 4 floats per cell. */
    static final float[] FASES = new float[NatalNeve.N_CELLS * 4];

    static float[] fases(double r, double b, double an) {
        return fases(r, b, an, new float[N_CELLS * 4]);
    }

    /** Preenche {@code saida}: 4 floats por célula (deslocamento X, queda Y, deslocamento Z e fase). */
    static float[] fases(double r, double b, double an, float[] saida) {
        // For cell k, offsets are divided by the period 2b and wrapped into [0,1), so the shader
        // receives a fraction of the box. For example, k = 0, r = 100 and b = 9 give a fall of
        // -1.05 * 100 / 18 = -5.83, stored as 0.17. Drift follows the wind angle an and adds a
        // cosine gust term scaled per cell.
        final int N_CELLS = 8;
        double wx = Math.cos(an), wz = Math.sin(an);
        for (int k = 0; k < N_CELLS; k++) {
            double vk = VEL[k];
            double sk = 0.75 + 0.07 * k;
            double w = 2.0 * Math.PI / (19 + 1.7 * k);
            double arfagem = r * (0.55 + 0.09 * k);
            double dv = (r * 0.6 + 0.5 * (1 - Math.cos(w * r)) / w) * sk;
            saida[k * 4    ] = (float) frac(wx * dv / (2 * b));
            saida[k * 4 + 1] = (float) frac(-vk * r / (2 * b));
            saida[k * 4 + 2] = (float) frac(wz * dv / (2 * b));
            // The sway phase is kept below 128π so its magnitude stays small enough for float
            // precision.
            saida[k * 4 + 3] = (float) (arfagem % (128 * Math.PI));
        }
        return saida;
    }
    static final int N_CELLS = 8;

    static double frac(double v) { return v - Math.floor(v); }

    /** Relief map: max Y of the solid column around the player (-1000000 = no data). */
    static int alturas(NatalGl.Vista V) {
        // Returns the height texture every call, but only rebuilds and uploads its contents when a
        // refresh is due.
        Minecraft mc = Minecraft.m_91087_();
        int tex = NatalGl.altura(N_ALT);
        int cx = (int) Math.floor(V.cx), cz = (int) Math.floor(V.cz);
        long agora = System.currentTimeMillis();
        // Moving more than 4 blocks from the map centre on either axis counts as leaving it.
        boolean fora = altX0 == Integer.MIN_VALUE || Math.abs(cx - (altX0 + N_ALT / 2)) > 4
                || Math.abs(cz - (altZ0 + N_ALT / 2)) > 4;
        // Refresh when the camera leaves the centre or every 2 s, so chunks that load
        // later replace the "no data" height.
        if (fora || agora - altMs >= 2000) {
            altX0 = cx - N_ALT / 2; altZ0 = cz - N_ALT / 2; altMs = agora;
            if (altBuf == null) altBuf = MemoryUtil.memAllocFloat(N_ALT * N_ALT);
            altBuf.clear();
            for (int j = 0; j < N_ALT; j++) for (int i = 0; i < N_ALT; i++) {
                int x = altX0 + i, z = altZ0 + j;
                // Columns in unloaded chunks keep -1000000, the no-data height.
                float y = -1_000_000f;
                if (mc.f_91073_ != null && mc.f_91073_.m_7232_(x >> 4, z >> 4))
                    y = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                altBuf.put(y);
            }
            // put advanced the buffer position, so flip rewinds it for the upload.
            altBuf.flip();
            // The texture is only updated when NatalGl sized it for N_ALT; otherwise the buffer is
            // refreshed but not uploaded.
            if (NatalGl.alturaN == N_ALT) {
                GlPixels.exigir(altBuf, N_ALT, N_ALT, 1, 1, 4, 4);
                RenderSystem.bindTexture(tex);
                // The unpack setting returned here is restored in finally, together with the
                // texture binding.
                int old = GlPixels.desempacotar(4);
                try { GL11.glTexSubImage2D(
                        GL11.GL_TEXTURE_2D, 0, 0, 0, N_ALT, N_ALT,
                        GL11.GL_RED, GL11.GL_FLOAT, altBuf); }
                finally { GlPixels.devolverDesempacote(old); RenderSystem.bindTexture(0); }
            }
        }
        return tex;
    }

    static void desenhar() {
        ShaderInstance sh = NatalGl.FLOCOS;
        double den = NatalQuadro.flocosVis;
        // With nearly zero density or no shader, nothing is drawn and buffer creation is skipped.
        if (sh == null || den <= 0.004) return;
        if (perto == null) perto = buffer(3200, 0x5EED1L, true);
        if (longe == null) longe = buffer(5200, 0x5EED2L, false);

        NatalGl.Vista V = NatalGl.V;
        int alturas = alturas(V);
        double dia = NatalQuadro.dia;
        // Wrapping the clock at 86400 s keeps the phase inputs bounded; b is the wind direction in
        // degrees.
        double r = NatalQuadro.relogio % 86400.0, b = 225.0;
        // Flake light follows daylight
        float rr = (float) (lerp(0.46, 0.95, dia) * 0.95);
        float gg = (float) (lerp(0.54, 0.97, dia) * 0.95);
        float bb2 = (float) (lerp(0.72, 1.0, dia) * 0.95);
        java.util.function.Supplier<ShaderInstance> shp =
                () -> sh;

        sh.m_173350_("Sampler0", NatalGl.arte("flocos.png"));
        sh.m_173350_("Sampler1", alturas);
        // Translucent blend, depth test without depth writes, both faces drawn
        ChampionsBlend.translucent(shp);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            // Layer 0 is the near box (half-size 9) and layer 1 the far one (34); each layer gets
            // its own uniforms and its own phase upload from the shared FASES array.
            for (int k = 0; k < 2; k++) {
                VertexBuffer vb = (k == 0) ? perto : longe;
                double bx = CAIXA_B[k], periodo = 2 * bx;
                NatalGl.u(sh, "Caixa", new float[]{(float) bx});
                NatalGl.u(sh, "Densidade", new float[]{
                        (float) Math.min(1.0, den)});
                NatalGl.u(sh, "Tamanho", new float[]{CAIXA_TAM[k]});
                NatalGl.u(sh, "CamY", new float[]{(float) V.cy});
                NatalGl.u(sh, "AlturaN", new float[]{N_ALT});
                // The camera is wrapped to the layer's period, so cx = -5 with period 18 gives 13,
                // and flakes tile seamlessly as the camera moves.
                NatalGl.u(sh, "CamMod", (float) md(V.cx, periodo), (float) md(V.cy, periodo),
                        (float) md(V.cz, periodo));
                NatalGl.u(sh, "Direita", V.direita);
                NatalGl.u(sh, "Cima", V.cima);
                // Camera position relative to the height map's corner, used to sample heights.
                NatalGl.u(sh, "AlturaOrigem", (float) (V.cx - altX0), (float) (V.cz - altZ0));
                NatalGl.u(sh, "Luz", rr, gg, bb2);
                // Opacity grows with density: 0.5 gives 0.85, and anything from 0.75 up is capped
                // at 1.
                NatalGl.u(sh, "Opacidade", new float[]{(float) Math.min(1.0, 0.55 + den * 0.6)});
                NatalGl.neblina(sh);
                if (sh.f_173308_ != null) sh.f_173308_.m_5679_(V.vista);
                if (sh.f_173309_ != null) sh.f_173309_.m_5679_(V.proj);
                sh.m_173363_();
                NatalGl.uArr(sh, "Fase", 4, fases(r, bx, Math.toRadians(b), FASES));
                vb.m_85921_();
                vb.m_166882_();
                sh.m_173362_();
            }
        } finally {
            // Unbinds the buffer and restores culling and depth writes even if drawing throws.
            VertexBuffer.m_85931_();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Floor modulo: the result lies in [0, m) for positive m, even for negative v.
     */
    static double md(double v, double m) { return v - Math.floor(v / m) * m; }
    static double lerp(double a, double b, double f) { return a + (b - a) * f; }
    /** Half-size of the near and far boxes, and flake size per box. */
    static final double[] CAIXA_B = {9.0, 34.0};
    static final float[] CAIXA_TAM = {0.016f, 0.095f};
}
