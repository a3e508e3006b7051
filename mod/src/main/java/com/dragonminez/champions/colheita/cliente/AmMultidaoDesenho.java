package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class AmMultidaoDesenho {

    private AmMultidaoDesenho() {}

    // ──────────────────── a silhueta ────────────────────

    static final double[] AMB_NOITE = {0.42, 0.38, 0.55};
    static final double[] LUA_NOITE = {0.42, 0.34, 0.62};
    static final double[] FIXA = {0.16, 0.13, 0.20};
    static final double[] DIR_LUA = norm(new double[]{-0.3, 1.0, 0.6});
    static final double[] DIR_FIXA = norm(new double[]{0.4, 0.3, -0.8});
    static final double[] AMB_DIA = {0.55, 0.55, 0.60};
    static final double[] SOL_DIA = {0.72, 0.68, 0.60};

    /** A luz da silhueta: ambiente, sol e a direção do sol. */
    private static double[] amb = AMB_NOITE;
    /**
     * These three are reassigned by mundo, jogo and palco before drawing. silhueta reads whatever
     * was set last.
     */
    private static double[] sol = LUA_NOITE;
    private static double[] dirSol = DIR_LUA;

    static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length vector yields straight up instead of NaNs.
        return l == 0 ? new double[]{0, 1, 0}
                : new double[]{v[0] / l, v[1] / l, v[2] / l};
    }

    /** Pivôs, rotações e cores das 6 peças de um corpo. */
    private static final double[][] PIV = new double[6][3];
    private static final double[][] ROT = new double[6][9];
    private static final double[][] COR = new double[6][3];

    /** Os 8 cantos de uma peça, as 6 faces e as normais delas. */
    private static final double[][] CANTOS = new double[8][3];
    /**
     * Row f of FACES is the face whose outward normal is row f of NORMAIS. For example, {4,5,7,6}
     * all have bit 2 set, which is the +z face. The corner order fixes the winding.
     */
    private static final int[][] FACES = {
            {4, 5, 7, 6}, {1, 0, 2, 3}, {5, 1, 3, 7},
            {0, 4, 6, 2}, {6, 7, 3, 2}, {0, 1, 5, 4}};
    private static final double[][] NORMAIS = {
            {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /**
     * These are static scratch buffers overwritten on every call, so silhueta must not be
     * re-entered while one call is running.
     */
    private static final double[] C3 = new double[3];
    private static final double[] N3 = new double[3];
    private static final double[] W3 = new double[3];
    private static final float[] TELA = new float[3];
    private static final float[] TELA_C = new float[3];

    /** Onde a silhueta vai parar. A mesma matemática, outro pincel. */
    interface Saida {
        void ponto(double[] p, double[] out);

        void tela(double r, double g, double b, float[] out);
    }

    /** O lote de vértices: posição e cor, 6 floats cada. */
    private static float[] V = new float[13824];
    private static int nv;
    static AmMundoLote.Camada L_CHAMA;
    static AmMundoLote.Camada L_HALO;

    /**
     * As 6 peças de um corpo como caixas iluminadas. Os cantos saem relativos a
     * {@code pos}; a saída decide onde cada um vai parar.
     */
    static void silhueta(AmFormacao.Membro m, AmFormacao.Quadro q, double[] pos,
                         double yaw, Saida saida) {
        AmFormacao.silhueta(m, q, pos, yaw, PIV, ROT);
        AmFormacao.coresSilhueta(m, COR);
        for (int p = 0; p < 6; p++) {
            /* os 8 cantos da peça, relativos a pos. */
            double[] P = AmFormacao.PARTES[p];
            for (int k = 0; k < 8; k++) {
                // Bit 0 of k picks the x sign, bit 1 the y sign and bit 2 the z sign. P[0..2] are
                // half extents and P[4] lifts the box. For example, k = 5 is (+x, -y, +z).
                double lx = ((k & 1) != 0 ? P[0] : -P[0]);
                double ly = P[4] + ((k & 2) != 0 ? P[1] : -P[1]);
                double lz = ((k & 4) != 0 ? P[2] : -P[2]);
                AmFormacao.girar(ROT[p], lx, ly, lz, C3);
                CANTOS[k][0] = PIV[p][0] + C3[0] - pos[0];
                CANTOS[k][1] = PIV[p][1] + C3[1] - pos[1];
                CANTOS[k][2] = PIV[p][2] + C3[2] - pos[2];
            }
            for (int f = 0; f < 6; f++) {
                AmFormacao.girar(ROT[p], NORMAIS[f][0], NORMAIS[f][1], NORMAIS[f][2], N3);
                // Lambert term clamped at 0, so faces turned away from the main light keep only
                // ambient plus the fixed fill light from DIR_FIXA.
                double luz = Math.max(0, N3[0] * dirSol[0] + N3[1] * dirSol[1]
                        + N3[2] * dirSol[2]);
                double fx = Math.max(0, N3[0] * DIR_FIXA[0] + N3[1] * DIR_FIXA[1]
                        + N3[2] * DIR_FIXA[2]);
                double lr = amb[0] + sol[0] * luz + FIXA[0] * fx;
                double lg = amb[1] + sol[1] * luz + FIXA[1] * fx;
                double lb = amb[2] + sol[2] * luz + FIXA[2] * fx;
                saida.tela(COR[p][0] * lr, COR[p][1] * lg, COR[p][2] * lb, TELA);
                // Only piece 1, the head, needs a second colour: the hair, at a quarter of the lit
                // colour.
                if (p == 1) {
                    saida.tela(COR[p][0] * 0.25 * lr, COR[p][1] * 0.25 * lg,
                            COR[p][2] * 0.25 * lb, TELA_C);
                }
                for (int i = 0; i < 4; i++) {
                    int k = FACES[f][i];
                    /* na cabeça, os cantos altos ou de z alto levam a cor escura do cabelo. */
                    boolean cabelo = false;
                    if (p == 1) {
                        double ly = P[4] + ((k & 2) != 0 ? P[1] : -P[1]);
                        double lz = ((k & 4) != 0 ? P[2] : -P[2]);
                        // The test uses the head's unrotated local coordinates, so the hair stays
                        // on the same corners however the head turns.
                        cabelo = ly > 1.86 || lz > 0.18;
                    }
                    float[] T = cabelo ? TELA_C : TELA;
                    saida.ponto(CANTOS[k], W3);
                    vt((float) W3[0], (float) W3[1], (float) W3[2],
                            T[0], T[1], T[2]);
                }
            }
        }
    }

    /** Um vértice no lote, que dobra de tamanho quando enche. */
    static void vt(float x, float y, float z, float r, float g, float b) {
        // The batch holds 6 floats per vertex, and one body is 6 pieces × 6 faces × 4 corners =
        // 144 vertices, or 864 floats. The starting 13824 floats therefore fit 16 bodies. Past
        // that, the array doubles and keeps its new size for later frames.
        if ((nv + 1) * 6 > V.length) V = Arrays.copyOf(V, V.length * 2);
        int i = nv * 6;
        V[i] = x;
        V[i + 1] = y;
        V[i + 2] = z;
        V[i + 3] = r;
        V[i + 4] = g;
        V[i + 5] = b;
        nv++;
    }

    /** Sobe o lote: uma chamada, um sombreador. */
    static void subir() {
        // Fewer than 4 vertices cannot make one quad. The batch is discarded without touching any
        // render state.
        if (nv < 4) {
            nv = 0;
            return;
        }
        ColheitaDraw.fim();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        PoseStack mvs = RenderSystem.getModelViewStack();
        // The vertices already carry the view transform from the Saida, so the model-view stack is
        // replaced for this draw and popped again in finally.
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // QUADS mode needs whole groups of 4, so a trailing partial quad is dropped rather
            // than sent. For example, 146 vertices draw 144.
            int q = nv - (nv % 4);
            for (int k = 0; k < q; k++) {
                int i = k * 6;
                b.m_5483_(V[i], V[i + 1], V[i + 2])
                        .m_85950_(V[i + 3], V[i + 4], V[i + 5], 1f).m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            // The count is cleared in finally, so a failed upload does not carry old vertices into
            // the next frame.
            nv = 0;
        }
    }

    // ──────────────────── A chama ────────────────────

    /** A textura da chama de cada pessoa: branca, com a forma no alfa. */
    static AmPalcoGl.Tex CHAMA() {
        return AmPalcoGl.textura("am_multidao_chama", 64, 128, true, false, (x, y, s, t, o) -> {
            double uu = (s * 2.0 - 1.0);
            double vv = 1.0 - t;
            // The width narrows toward the top (exponent 0.55) and is pinched at the base. At vv =
            // 0 the factor is 0.60, and at vv = 0.12 it is 0.996, nearly matching the 1.0 above
            // it.
            double larg = 0.95 * Math.pow(Math.max(0, 1.0 - vv), 0.55)
                    * (0.75 + 0.25 * Math.sin(vv * 9.0 + uu * 3.0))
                    * (vv < 0.12 ? 0.60 + 3.3 * vv : 1.0);
            // The 0.02 floor avoids dividing by zero where the width reaches 0 at the top.
            double a = AmFormacao.clamp(
                    1.0 - Math.abs(uu) / Math.max(0.02, larg), 0, 1);
            // Alpha fades in over the bottom sixth and fades out once vv passes 0.375.
            a = Math.pow(a, 1.4) * AmFormacao.clamp(vv * 6.0, 0, 1)
                    * AmFormacao.clamp((1.0 - vv) * 1.6, 0, 1);
            /* branca: a cor vem do sprite. */
            o[0] = o[1] = o[2] = 1.0;
            o[3] = AmPalcoLote.sr(a);
        });
    }

    /**
     * A cor da aura da pessoa, em LINEAR. Sem jogador, uma cor da paleta
     * escolhida pelo uuid.
     */
    static double[] auraLin(AmMultidao.Corpo c) {
        // Math.abs(Long.MIN_VALUE) stays negative. The max with 0 maps it to 0, so the palette
        // index is never negative.
        float[] a = c.p != null ? AmMundoFx.aura(c.p)
                : AmMundoFx.PALETA[(int) (Math.max(0L,
                Math.abs(c.uuid.getLeastSignificantBits())) % AmMundoFx.PALETA.length)];
        return new double[]{AmPalcoRuido.lin(a[0]), AmPalcoRuido.lin(a[1]),
                AmPalcoRuido.lin(a[2])};
    }

    // ──────────────────── A MULTIDÃO NO MUNDO (fora do palco) ────────────────────

    private static final float[] T3 = new float[3];

    /** A saída do mundo: gira pelo rumo da câmera, desloca e aplica a vista. */
    static final class SaidaMundo implements Saida {
        double fx, fz, bx, by, bz;
        Matrix4f vista;
        final org.joml.Vector4f tmp = new org.joml.Vector4f();

        @Override
        public void ponto(double[] p, double[] out) {
            // The z is negated before the camera-heading turn to match the mirrored handedness of
            // the formation space; see yaw3DoMc.
            double zs = -p[2];
            tmp.set((float) (-fz * p[0] + fx * zs + bx), (float) (p[1] + by),
                    (float) (fx * p[0] + fz * zs + bz), 1f);
            vista.transform(tmp);
            out[0] = tmp.x;
            out[1] = tmp.y;
            out[2] = tmp.z;
        }

        @Override
        public void tela(double r, double g, double b, float[] out) {
            AmPalcoRuido.tela(r, g, b, 1.45, out);
        }
    }

    private static final SaidaMundo SM = new SaidaMundo();

    /** A multidão no mundo, vista da câmera do mundo. */
    static void mundo() {
        mundo(AmMundo.camX, AmMundo.camY, AmMundo.camZ);
    }

    /**
     * A multidão numa câmera avulsa: a vista do modelo é zerada durante o
     * desenho, e o estado é devolvido no fim.
     */
    static void foraDoMapa(double mx, double my, double mz) {
        ColheitaDraw.quadro();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
            mundo(mx, my, mz);
            // 43 to 45 covers the chama (43) and halo (44) layers created in mundo.
            AmMundoLote.desenhar(43, 45);
        } finally {
            ColheitaDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    static void mundo(double mx, double my, double mz) {
        double camX = mx, camY = my, camZ = mz;
        AmMultidao.calcular();
        if (!AmMultidao.ativo || AmMultidao.cobrindo) return;

        /* Sem corpos na multidão, vão os jogadores do próprio jogo. */
        if (AmMultidao.peso <= 0 || AmMultidao.LISTA.isEmpty()) {
            jogo(camX, camY, camZ);
            return;
        }

        AmPalcoGl.Tex CH = CHAMA();
        AmPalcoGl.Tex BR = AmPalcoLote.BRILHO();
        // Both layers are created together, so one null check covers L_HALO as well.
        if (L_CHAMA == null) {
            L_CHAMA = AmMundoLote.camada("multidao.chama", CH.rl(), true, 43);
            L_HALO = AmMundoLote.camada("multidao.halo", BR.rl(), true, 44);
        }

        /* Fora da dimensão é dia; a direção da luz é sempre a da lua. */
        boolean dia = !AmCliente.naDimensao();
        amb = dia ? AMB_DIA : AMB_NOITE;
        sol = dia ? SOL_DIA : LUA_NOITE;
        dirSol = DIR_LUA;

        double fx = AmCliente.fx();
        double fz = AmCliente.fz();
        SM.fx = fx;
        SM.fz = fz;
        SM.vista = ColheitaDraw.vista;
        AmFormacao.Quadro Q = AmMultidao.Q;

        /* bit 4 desliga os corpos, bit 8 as auras. */
        final int auditDesl = AmMultidao.auditDesligar;
        /* Orçamento das auras: duas por corpo, chama e halo. */
        int auras = AmMundo.pedir(AmMultidao.LISTA.size() * 2);
        int usadas = 0;
        for (AmMultidao.Corpo c : AmMultidao.LISTA) {
            // Full bodies (cheio) get no silhouette in the world pass, but they still get an aura
            // below.
            if (c.lente || c.oc || c.m == null) continue;
            if (!c.cheio && (auditDesl & 4) == 0) {
                SM.bx = c.desenho[0] - camX;
                SM.by = c.desenho[1] - camY;
                SM.bz = c.desenho[2] - camZ;
                silhueta(c.m, Q, c.p3, yaw3DoMc(c.yawDesenho, fx, fz), SM);
            }
            if ((auditDesl & 8) != 0) continue;
            // Past the budget, the loop uses continue, not break. Later bodies still get
            // silhouettes but no aura. Each body counts 2 even when the halo is skipped.
            if (usadas + 2 > auras) continue;
            usadas += 2;

            // In the world pass the strength is scaled by peso. The stage pass at palco uses
            // auraForca alone.
            double forca = AmFormacao.auraForca(c.m, Q, c.fl) * AmMultidao.peso;
            double[] AU = auraLin(c);
            float px = (float) (c.desenho[0] - camX);
            float py = (float) (c.desenho[1] - camY);
            float pz = (float) (c.desenho[2] - camZ);
            /* a cor já vem em LINEAR: a soma das luzes é feita antes da tela. */
            luz(L_CHAMA, px, py + 1.0f, pz, 1.30f, 2.21f, 0f,
                    AU[0] * forca, AU[1] * forca, AU[2] * forca, 0.70);
            if (forca > 0.6)
                luz(L_HALO, px, py + 1.15f, pz, 2.30f, 3.45f,
                        (float) (Math.sin(Q.tau * 2.0 + c.m.fase) * 0.1),
                        AU[0] * 0.22 * forca, AU[1] * 0.22 * forca,
                        AU[2] * 0.22 * forca, 0.55);
        }

        try {
            subir();
        } finally {
            // The batch upload turned blend off and the depth mask on. This leaves the state the
            // later sprite layers expect.
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
        }
    }

    // ──────────────────── O JOGO ────────────────────
    // Quando não há multidão, a silhueta e a chama vão nos jogadores do mundo.

    /** O quadro de formação usado para os jogadores do jogo. */
    private static final AmFormacao.Quadro QJ = new AmFormacao.Quadro();

    static void jogo(double mx, double my, double mz) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        AmPalcoGl.Tex CH = CHAMA();
        AmPalcoGl.Tex BR = AmPalcoLote.BRILHO();
        if (L_CHAMA == null) {
            L_CHAMA = AmMundoLote.camada("multidao.chama", CH.rl(), true, 43);
            L_HALO = AmMundoLote.camada("multidao.halo", BR.rl(), true, 44);
        }
        double camX = mx, camY = my, camZ = mz;
        /* No jogo a luz é sempre a da noite. */
        amb = AMB_NOITE;
        sol = LUA_NOITE;
        dirSol = DIR_LUA;
        double fx = AmCliente.fx();
        double fz = AmCliente.fz();
        SM.fx = fx;
        SM.fz = fz;
        SM.vista = ColheitaDraw.vista;

        // QJ is reset on every call, so every player is posed standing, without flight or fight.
        // Only tau, fx, auraK and braco vary.
        QJ.emVoo = false;
        QJ.voo = 0;
        QJ.vel = 0;
        QJ.luta = 0;
        QJ.temGuardiao = false;
        QJ.flut = 0;
        QJ.fx = AmFormacao.clamp(AmMundo.cv("multidao.feixes"), 0, 1.6);
        QJ.tau = AmMundo.est == null ? 0 : AmMundo.est.tau;
        QJ.auraK = AmMultidao.Q.auraK;
        float pt = mc.m_91296_();

        /* Orçamento das auras: uma por jogador. */
        int auras = AmMundo.pedir(mc.f_91073_.m_6907_().size());
        int usadas = 0;
        double[] pos = new double[3];
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            // The local player is never drawn here.
            if (p == mc.f_91074_ || p.m_5833_() || AmMultidao.ocultoPeloJogador(p)) continue;
            /* Só quem o LOD esconde ganha a silhueta no lugar. */
            boolean oculto;
            // If the LOD lookup fails, including a missing class, the player counts as visible and
            // gets no silhouette.
            try {
                oculto = MultidaoLod.nivel(p) == MultidaoLod.Nivel.OCULTO;
            } catch (RuntimeException | LinkageError f) {
                oculto = false;
            }
            if (!oculto) continue;
            Vec3 w = p.m_20318_(pt);
            if (w.m_82531_(camX, camY, camZ) > 25600.0) continue; // 160 blocos

            Integer v = AmMultidao.VAGAS.get(p.m_20148_());
            // floorMod keeps the index in range even when hashCode is negative. A player without a
            // slot still gets a stable member from the UUID.
            AmFormacao.Membro M = AmMultidao.POR_VAGA[Math.floorMod(
                    v != null ? v : p.m_20148_().hashCode(), AmMultidao.POR_VAGA.length)];

            QJ.braco = AmMundoFx.CARREGA.contains(p.m_19879_()) ? 1.0 : 0.0;

            double[] sh = AmCliente.show(w.f_82479_, w.f_82480_, w.f_82481_);
            pos[0] = sh[0];
            pos[1] = sh[1];
            pos[2] = -sh[2]; // a paridade certa: a peça não vem espelhada

            if ((AmMultidao.auditDesligar & 4) == 0) {
                SM.bx = w.f_82479_ - camX;
                SM.by = w.f_82480_ - camY;
                SM.bz = w.f_82481_ - camZ;
                silhueta(M, QJ, pos, yaw3DoMc(Mth.m_14179_(pt, p.f_20884_, p.f_20883_), fx, fz), SM);
            }

            if ((AmMultidao.auditDesligar & 8) != 0) continue;
            // Players get only the flame and no halo, so each one costs 1 from the budget.
            if (usadas + 1 > auras) continue;
            usadas += 1;

            double forca = AmFormacao.auraForca(M, QJ, 0);
            float[] AU = AmMundoFx.aura(p);
            double rr = AmPalcoRuido.lin(AU[0]) * forca, gg = AmPalcoRuido.lin(AU[1]) * forca, bb = AmPalcoRuido.lin(AU[2]) * forca;
            luz(L_CHAMA, (float) (w.f_82479_ - camX), (float) (w.f_82480_ - camY) + 1.0f, (float) (w.f_82481_ - camZ),
                    1.30f, 2.21f, 0f, rr, gg, bb, 0.70);
        }

        try {
            subir();
        } finally {
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
        }
    }

    /**
     * Um sprite de luz na camada. Recebe a cor em LINEAR, escalada pelo
     * quadrado da alfa, e desce pela tela antes de ir ao lote.
     */
    static void luz(AmMundoLote.Camada L, float x, float y, float z,
                    float sx, float sy, float giro,
                    double r, double g, double b, double a) {
        if (a <= 0.002) return;
        // Alpha enters squared: 0.70 becomes 0.49 and 0.55 becomes 0.3025. Below 0.002 nothing is
        // emitted. sx and sy are full sizes and are halved here.
        double a2 = a * a;
        AmPalcoRuido.tela(r * a2, g * a2, b * a2, 1.45, T3);
        L.sprite(x, y, z, sx * 0.5f, sy * 0.5f, giro,
                0f, 0f, 1f, 1f, T3[0], T3[1], T3[2], 1f);
    }

    /** Converte o yaw do jogo no yaw da formação, pelo rumo da câmera. */
    static double yaw3DoMc(double yawMc, double fx, double fz) {
        double r = Math.toRadians(yawMc);
        double wx = -Math.sin(r);
        double wz = Math.cos(r);
        // [[-fz, fx], [fx, fz]] squared is (fx²+fz²)·I. With a unit heading it undoes the turn in
        // SaidaMundo.ponto, and its determinant of -1 is why that method negates z. For example,
        // yaw 0 with (fx, fz) = (0, 1) gives sx = 0, sz = 1 and a result of 0.
        double sx = -fz * wx + fx * wz;
        double sz = fx * wx + fz * wz;
        return Math.atan2(-sx, sz);
    }

    // ──────────────────── A multidão DENTRO do palco ────────────────────

    /** Os lotes do palco, uma vez cada. Cada camada leva a própria textura. */
    private static final AmPalcoLote L_P_CHAMA = new AmPalcoLote("multidao.chama",
            AmPalcoLote.Mistura.ADITIVO);
    private static final AmPalcoLote L_P_HALO = new AmPalcoLote("multidao.halo",
            AmPalcoLote.Mistura.ADITIVO);

    /** A saída do palco: cada ponto vai para a vista do quadro. */
    static final class SaidaPalco implements Saida {
        AmPalcoQuadro q;
        double bx, by, bz;
        final float[] v = new float[3];

        @Override
        public void ponto(double[] p, double[] out) {
            q.naVista(bx + p[0], by + p[1], bz + p[2], v);
            out[0] = v[0];
            out[1] = v[1];
            out[2] = v[2];
        }

        @Override
        public void tela(double r, double g, double b, float[] out) {
            /* Na prova dos brancos a cor é fixa. */
            if (AmSombras.brancos()) {
                r = 0.930;
                g = 0.930;
                b = 0.9207000000000001;
            }
            q.tela(r, g, b, out);
        }
    }

    private static final SaidaPalco SP = new SaidaPalco();

    /**
     * A multidão dentro do palco, com a luz do reino. Corpos cheios vão pelo
     * desenho da entidade; os outros, como silhueta. Depois vêm as auras e os
     * eventos do reino.
     */
    static void palco(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        AmMultidao.calcular();
        boolean corpos = AmMultidao.peso > 0 && !AmMultidao.LISTA.isEmpty();
        AmFormacao.Quadro Q = AmMultidao.Q;

        if (corpos) {
            AmReino r = AmPalco.reino(q.palco);
            double[][] L = null;
            try {
                L = r == null ? null : r.luzCorpos(q);
            } catch (RuntimeException e) {
                // o reino não pode derrubar o palco por isso
            }
            /* A luz do reino: direção, sol e ambiente. */
            amb = L != null ? L[2] : new double[]{0.55, 0.55, 0.60};
            sol = L != null ? L[1] : new double[]{0.70, 0.70, 0.70};
            dirSol = L != null ? norm(L[0]) : DIR_LUA;
            SP.q = q;
            luzDoReino(q, L);
            final double[] rel = new double[3];
            final double[] dirW = new double[3];

            for (AmMultidao.Corpo c : AmMultidao.LISTA) {
                if (c.oc || c.m == null) continue;
                double[] pp = q.doShow(c.show);
                if (naLente(q, pp)) continue;

                if (c.cheio && (AmPalco.auditDesligar & 2) == 0) {
                    // The body's forward direction in stage space becomes a game-style yaw in
                    // degrees, using atan2(-x, z), the inverse of (-sin, cos).
                    q.dirMundo(-Math.sin(c.yaw3), 0, -Math.cos(c.yaw3), dirW);
                    double oyaw = Math.toDegrees(Math.atan2(-dirW[0], dirW[2]));
                    corpoInteiro(mc, q, c, pp, (float) oyaw, buffers, rel);
                    continue;
                }
                if ((AmMultidao.auditDesligar & 4) != 0) continue;

                SP.bx = pp[0];
                SP.by = pp[1];
                SP.bz = pp[2];
                silhueta(c.m, Q, c.p3, c.yaw3, SP);
            }

            // The buffered full bodies are flushed before the lights and shader colour set by
            // luzDoReino are reset.
            buffers.m_109911_();
            try {
                Lighting.m_252756_(q.vista);
            } catch (RuntimeException e) {
                // sem as luzes da vista o corpo fica escuro, mas o palco segue
            }
            // This clears the tint from luzDoReino, so the silhouettes keep their own computed
            // colours.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            AmPalco.restaurarEstado(q);
            subir();
        }

        // The auras are left out in the white test mode.
        if (corpos && (AmMultidao.auditDesligar & 8) == 0
                && !AmSombras.brancos()) {
            L_P_CHAMA.textura(CHAMA());
            L_P_HALO.textura(AmPalcoLote.BRILHO());
            int auras = q.pedir(AmMultidao.LISTA.size() * 2);
            int usadas = 0;
            for (AmMultidao.Corpo c : AmMultidao.LISTA) {
                if (c.oc || c.m == null || usadas + 2 > auras) continue;
                double[] pp = q.doShow(c.show);
                if (naLente(q, pp)) continue;
                usadas += 2;
                double forca = AmFormacao.auraForca(c.m, Q, c.fl);
                double[] AU = auraLin(c);
                /* a cor já vem em LINEAR: a soma das luzes é feita antes da tela. */
                L_P_CHAMA.sprite(q, pp[0], pp[1] + 1.0, pp[2], 1.30, 2.21, 0.0, 0f, 0f, 1f, 1f,
                        AU[0] * forca, AU[1] * forca, AU[2] * forca, 0.70);
                if (forca > 0.6) L_P_HALO.sprite(q, pp[0], pp[1] + 1.15, pp[2],
                        2.30, 2.30 * 1.5, Math.sin(Q.tau * 2.0 + c.m.fase) * 0.10, 0f, 0f, 1f, 1f,
                        AU[0] * 0.22 * forca, AU[1] * 0.22 * forca, AU[2] * 0.22 * forca, 0.55);
            }

            // Each layer is cleared after drawing, so sprites never pile up across frames.
            L_P_CHAMA.desenhar(q);
            L_P_CHAMA.limpar();
            L_P_HALO.desenhar(q);
            L_P_HALO.limpar();
        }

        /* Os eventos do reino; uma falha não derruba o que já foi desenhado. */
        try {
            AmMundoFx2.palcoEventos(q);
        } catch (RuntimeException | LinkageError anys) {
            AmCliente.LOG.debug("[Amanhecer] palco: os eventos do reino falharam: {}",
                    anys.toString());
        }

        RenderSystem.depthMask(true);
        ChampionsBlend.restoreVanillaCache();
    }

    /** Perto demais da lente: a menos de 2,2 blocos da câmera. */
    static boolean naLente(AmPalcoQuadro q, double[] pp) {
        // Measured from 0.9 above the feet, roughly mid-body, against 2.2² = 4.84.
        double dx = pp[0] - q.cam[0], dy = pp[1] + 0.9 - q.cam[1], dz = pp[2] - q.cam[2];
        return dx * dx + dy * dy + dz * dz < 2.2 * 2.2;
    }

    /** As luzes do sombreador e a cor de tinta, pela luz do reino. */
    static void luzDoReino(AmPalcoQuadro q, double[][] L) {
        if (L == null) return;
        double[] d = norm(L[0]);
        double[] w = new double[3];
        q.dirMundo(d[0], d[1], d[2], w);
        // Only the rotation part of the view is taken, so directions are not translated.
        Matrix3f giro = new Matrix3f(q.vista); // a parte de rotação da vista
        Vector3f d0 = giro.transform(new Vector3f((float) w[0], (float) w[1], (float) w[2])).normalize();
        // A second light from the opposite horizontal side, tilted up by 0.35.
        Vector3f d1 = giro.transform(new Vector3f((float) -w[0], 0.35f, (float) -w[2])).normalize();
        RenderSystem.setShaderLights(d0, d1);
        float[] t = new float[3];
        for (int i = 0; i < 3; i++)
            t[i] = (float) AmFormacao.clamp(L[1][i] * 0.62 + L[2][i] * 0.38, 0.42, 1.0);
        RenderSystem.setShaderColor(t[0], t[1], t[2], 1f);
    }

    /** O corpo inteiro pelo desenho da entidade, deslocado até a posição no palco. */
    static void corpoInteiro(Minecraft mc, AmPalcoQuadro q, AmMultidao.Corpo c, double[] pp,
                             float yaw, MultiBufferSource.BufferSource buf, double[] rel) {
        q.relMundo(pp[0], pp[1], pp[2], rel);

        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(q.vista);
        // The normal matrix comes from the same view, so entity lighting turns with the stage
        // camera.
        ps.m_85850_().m_252943_().set(new org.joml.Matrix3f(q.vista));

        AmMultidao.inclinar(ps, rel[0], rel[1], rel[2], yaw, c.pitch);
        ps.m_85837_(rel[0], rel[1], rel[2]);

        /* A rotação da entidade é trocada para o desenho e devolvida no fim. */
        LivingEntity le = c.p;
        // All eight rotation values are saved and overwritten so the entity faces yaw with pitch
        // 0. They are restored in finally even if rendering throws.
        float[] salvo = {le.f_20883_, le.f_20884_, le.f_20885_, le.f_20886_,
                le.m_146908_(), le.f_19859_, le.m_146909_(), le.f_19860_};
        le.f_20886_ = le.f_20885_ = le.f_20884_ = le.f_20883_ = yaw;
        le.m_146922_(yaw);
        le.f_19859_ = yaw;
        le.m_146926_(0);
        le.f_19860_ = 0;

        EntityRenderDispatcher d = mc.m_91290_();
        try {
            // The dispatcher flag set here is restored in finally from the client options, not
            // from its earlier value.
            d.m_114468_(false);
            // 15728880 is 0xF000F0, full block and sky light.
            AmMultidao.semMarionete(() -> d.m_114384_(c.p, 0, 0, 0, yaw, q.pt,
                    ps, AmSombras.corpos(buf), 15728880));
        } catch (RuntimeException ignorado) {
            // um corpo não derruba a multidão
            buf.m_109911_();
        } finally {
            d.m_114468_(mc.f_91066_.m_231818_().m_231551_());
            le.f_20883_ = salvo[0];
            le.f_20884_ = salvo[1];
            le.f_20885_ = salvo[2];
            le.f_20886_ = salvo[3];
            le.m_146922_(salvo[4]);
            le.f_19859_ = salvo[5];
            le.m_146926_(salvo[6]);
            le.f_19860_ = salvo[7];
        }
    }
}
