package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.dragon.invocacao.InvocacaoShaders;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * O corpo de luz do Porunga: os quads do avatar são capturados do próprio renderer e desenhados de novo
 * numa máscara, que passa por desfoques e é composta sobre a tela. Sem o pipeline de tela (shaderpack
 * ou falha), o corpo é desenhado com a textura.
 */
public final class PorungaCorpo {

    private PorungaCorpo() {}

    // ---------------------------------------------------------------- captura do corpo

    private static final int MAX = 9000 * 4;

    private static final float[] X = new float[MAX];
    private static final float[] Y = new float[MAX];
    private static final float[] Z = new float[MAX];
    private static final float[] CR = new float[MAX];
    private static final float[] CG = new float[MAX];
    private static final float[] CB = new float[MAX];
    private static final float[] CA = new float[MAX];
    private static final float[] U = new float[MAX];
    private static final float[] V = new float[MAX];
    private static final float[] NX = new float[MAX];
    private static final float[] NY = new float[MAX];
    private static final float[] NZ = new float[MAX];
    private static final float[] RX = new float[MAX];
    private static final float[] RY = new float[MAX];
    private static final float[] RZ = new float[MAX];
    // Altura e papel de cada vértice, usados pela máscara e pelo corte da textura.
    private static final float[] G = new float[MAX];   // altura em que o vértice entra com a forma
    private static final float[] O = new float[MAX];   // ponto da eclosão (revela) em que o vértice aparece
    private static final float[] S = new float[MAX];   // altura normalizada: 0 na base · 1 no topo
    private static final int[] OV = new int[MAX];
    private static final int[] LZ = new int[MAX];
    private static final int[] CL = new int[MAX];      // a classe do vértice (PorungaRenderer.classe)
    private static int n;

    // Base e altura do corpo, em pixels do modelo.
    private static final float BASE_PX = -290.3f, ALTURA_PX = 450.96f;
    // Faixa do braço, em pixels do modelo: do ombro para baixo.
    private static final float OMBRO_PX = 90.0f, BRACO_PX = 175.0f;

    /**
     * Seven RGB colours in 0 to 1, one per uniform in CORES.
     */
    static final float[][] PALETA = {{0.36f, 0.85f, 0.5f}, {0.11f, 0.7f, 0.47f}, {0.04f, 0.43f, 0.33f},
            {0.62f, 1.0f, 0.62f}, {0.76f, 1.0f, 0.66f}, {0.3f, 0.86f, 0.52f}, {0.78f, 1.0f, 0.62f}};

    /** Hash inteiro para um número em [0, 1]. */
    private static float hash(int i, int salt) {
        // Multiply and xor-shift mixing. The low 24 bits are divided by 2^24 - 1, so both 0 and 1
        // are reachable.
        int h = i * 668265261 ^ salt * 374761393;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / 16777215f;
    }

    private static final class Captura implements MultiBufferSource, VertexConsumer {
        /**
         * Pending attributes start as white, opaque and facing up. They are not reset after each
         * vertex, so an attribute a vertex does not set keeps the previous vertex's value.
         */
        float px, py, pz, pr = 1f, pg = 1f, pb = 1f, pa = 1f, pu, pv, pnx, pny = 1f, pnz;
        int pov, plt;

        // O mesmo consumidor serve a todo RenderType.
        public VertexConsumer m_6299_(RenderType type) {
            return this;
        }

        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // When full, further vertices are dropped without notice. MAX is a multiple of 4, so
            // the stored count stays a whole number of quads.
            if (n >= MAX) {
                return;
            }
            X[n] = x;
            Y[n] = y;
            Z[n] = z;
            CR[n] = r;
            CG[n] = g;
            CB[n] = b;
            CA[n] = a;
            U[n] = u;
            V[n] = v;
            OV[n] = overlay;
            LZ[n] = light;
            NX[n] = nx;
            NY[n] = ny;
            NZ[n] = nz;
            // The rest position is read from PorungaRenderer.repouso and the class from
            // PorungaRenderer.classe at the moment each vertex is stored. Both must already hold
            // the values for the vertex being emitted.
            float rx = PorungaRenderer.repouso[0];
            float ry = PorungaRenderer.repouso[1];
            float rz = PorungaRenderer.repouso[2];
            RX[n] = rx;
            RY[n] = ry;
            RZ[n] = rz;
            // ypx é a altura do vértice em repouso, em pixels do modelo.
            float ypx = ry * 16f;
            float s = Math.max(0f, Math.min(1f, (ypx - BASE_PX) / ALTURA_PX));
            float braco = Math.max(0f, Math.min(1f, (OMBRO_PX - ypx) / BRACO_PX));
            int c = PorungaRenderer.classe;
            S[n] = s;
            // Arms (class 1 or 2) take the band 0.84775 to 0.92 as braco goes from 0 to 1. Every
            // other vertex keeps s up to 0.84775, and above that [0.84775, 1] is squeezed into
            // [0.92, 1]. So s = 1 gives 0.92 + 0.15225 * 0.08 / 0.15225 = 1.0, and the arm band is
            // never shared with the trunk.
            G[n] = c == 1 || c == 2 ? 0.84775f + 0.07225001f * braco
                    : s > 0.84775f ? 0.92f + (s - 0.84775f) * 0.07999998f / 0.15224999f : s;
            // Eclosão: a base aparece primeiro; o tronco sobe até o ombro e os braços seguem até a mão.
            float oOmbro = 0.62f;
            float oMao = 0.77f;
            float sOmbro = 0.84775f;
            // Vertices in the lowest 3.5% of the height get 1, so they appear only when revela
            // reaches 1. Class 0 maps s in [0, 0.84775] to [0.20, 0.62], so s = 0.5 gives about
            // 0.448, and the part above the shoulder maps to [0.82, 0.90]. Arms run 0.62 to 0.77,
            // and other classes 0.92 to 0.99.
            PorungaCorpo.O[n] = s < 0.035f ? 1f
                    : c == 1 || c == 2 ? oOmbro + (oMao - oOmbro) * braco
                    : c == 0 ? (s <= sOmbro
                            ? 0.20f + (oOmbro - 0.20f) * s / sOmbro
                            : 0.82f + 0.08f * (s - sOmbro) / (1f - sOmbro))
                    : 0.92f + 0.07f * s;
            CL[n] = c;
            n++;
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            px = (float) x;
            py = (float) y;
            pz = (float) z;
            return this;
        }

        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            pr = r / 255f;
            pg = g / 255f;
            pb = b / 255f;
            pa = a / 255f;
            return this;
        }

        public VertexConsumer m_7421_(float u, float v) {
            pu = u;
            pv = v;
            return this;
        }

        public VertexConsumer m_7122_(int u, int v) {
            // u goes in the low 16 bits and v in the high 16.
            pov = u & 0xFFFF | v << 16;
            return this;
        }

        public VertexConsumer m_7120_(int u, int v) {
            plt = u & 0xFFFF | v << 16;
            return this;
        }

        public VertexConsumer m_5601_(float x, float y, float z) {
            pnx = x;
            pny = y;
            pnz = z;
            return this;
        }

        /**
         * Finishing a vertex stores the pending attributes through the same path as a full vertex
         * call, so the capacity limit applies to both.
         */
        public void m_5752_() {
            m_5954_(px, py, pz, pr, pg, pb, pa, pu, pv, pov, plt, pnx, pny, pnz);
        }

        public void m_7404_(int r, int g, int b, int a) {
        }

        public void m_141991_() {
        }
    }

    private static final Captura CAPTURA = new Captura();

    // ---------------------------------------------------------------- pontos do corpo

    // 6 pontos ao longo do corpo (centro de cada faixa de altura, da base ao topo) e a ponta da forma,
    // no espaço do altar.
    static final float[][] PONTOS = new float[6][3];
    static final boolean[] PONTO_OK = new boolean[6];   // faixa capturada neste quadro?
    static final float[] PONTA = new float[3];
    static boolean pontaVista;
    // Os olhos e a palma, no espaço do altar.
    static final float[][] OLHOS = new float[2][3];
    static boolean olhosVistos;
    static final float[] PALMA = new float[3];
    static boolean palmaVista;
    static volatile long medidoEm;   // quando os pontos foram medidos
    static int quadsCapturados;       // quads do último corpo capturado (diagnóstico)
    static int quadsLuz;              // quads que entraram na máscara
    static int quadsTextura;          // quads desenhados com a textura

    // Alvos da máscara e dos desfoques.
    private static TextureTarget mascara;
    private static TextureTarget b0;
    private static TextureTarget b1a;
    private static TextureTarget b1b;
    private static TextureTarget b2a;
    private static TextureTarget b2b;
    private static TextureTarget b3a;
    private static TextureTarget b3b;

    // Se uma passagem da máscara falhar, ela desiste na sessão e o Porunga aparece com a textura.
    private static boolean quebrado;

    // Revelação e tempo do quadro anterior, para detectar as transições.
    private static float revelaAntes = 2.0f;
    private static float tAntes = -1.0f;

    /**
     * Captura o corpo do avatar, mede os seus pontos, solta as lascas das transições e desenha o corpo de
     * luz (máscara, desfoques e composição) e/ou a textura.
     */
    static void desenhar(PoseStack pose, Matrix4f vista, Vec3 cam, Vec3 centro, Vec3 raiz,
                         float yaw, float partial, PorungaEstado.Estado e,
                         PorungaRenderer renderer, DragonWishEntity avatar,
                         Map<String, float[]> poseMapa, float olharX, float olharY,
                         boolean reduzido) {
        // These are reset every frame so a frame that returns early leaves no stale points or
        // counts.
        quadsTextura = 0;
        quadsLuz = 0;
        quadsCapturados = 0;
        olhosVistos = false;
        palmaVista = false;
        pontaVista = false;
        float forma = e.forma();
        if (forma <= -0.01f) {
            // Sem corpo: nenhum ponto vale.
            Arrays.fill(PONTO_OK, false);
            return;
        }

        // Captura o corpo real do renderer, posicionado no mundo.
        n = 0;
        // Every field the renderer reads is set before each capture, so nothing carries over from
        // a previous draw.
        renderer.pose = poseMapa;
        renderer.lookPitch = olharX;
        renderer.lookYaw = olharY;
        renderer.lightPass = false;
        renderer.alpha = 1f;
        renderer.captura = true;
        // The scene time becomes a count of 20 per second, so t = 1.5 gives 30.
        avatar.f_19797_ = (int) (e.t() * 20f);
        avatar.m_6034_(raiz.f_82479_, raiz.f_82480_, raiz.f_82481_);
        // All yaw fields get the same value so the avatar renders without interpolating from an
        // earlier facing.
        avatar.m_146922_(yaw);
        avatar.f_19859_ = yaw;
        avatar.f_20884_ = yaw;
        avatar.f_20883_ = yaw;
        avatar.f_20886_ = yaw;
        avatar.f_20885_ = yaw;
        pose.m_85836_();
        try {
            pose.m_85837_(raiz.f_82479_ - cam.f_82479_, raiz.f_82480_ - cam.f_82480_, raiz.f_82481_ - cam.f_82481_);
            renderer.m_7392_(avatar, yaw, partial, pose, CAPTURA, 0xF000F0);
        } finally {
            pose.m_85849_();
            // Em qualquer saída, inclusive exceção do renderer, o modo captura é desligado.
            renderer.captura = false;
        }
        // Trailing vertices that do not complete a quad are ignored.
        int nq = n / 4;
        quadsCapturados = nq;
        if (nq == 0) {
            Arrays.fill(PONTO_OK, false);
            return;
        }

        // Da vista de volta ao mundo (relativo à câmera).
        Matrix3f inv = new Matrix3f(new Matrix4f(vista).invert());
        Vector3f w = new Vector3f();
        if (renderer.eyesSeen) {
            for (int i = 0; i < 2; i++) {
                w.set(renderer.eyes[i].x(), renderer.eyes[i].y(), renderer.eyes[i].z());
                inv.transform(w);
                paraAltar(w, cam, centro, OLHOS[i]);
            }
            olhosVistos = true;
        }
        if (renderer.palmaVista) {
            w.set(renderer.palmaD.x(), renderer.palmaD.y(), renderer.palmaD.z());
            inv.transform(w);
            paraAltar(w, cam, centro, PALMA);
            palmaVista = true;
        }

        // Centro de cada faixa de altura, a ponta da forma e a distância do quad mais perto.
        float[][] soma = new float[6][4];
        float[] ponta = new float[4];
        // perto starts as a squared distance. If no quad passes the form test it stays 99 and
        // becomes about 9.95 after the root.
        float perto = 99f;
        for (int q = 0; q < nq; q++) {
            int i = q * 4;
            // Corners 0 and 2 of a quad are opposite, so their midpoint stands for the quad
            // centre. This, and every i = q * 4 index, assumes the renderer emits whole quads of
            // four vertices.
            float cx = (X[i] + X[i + 2]) * 0.5f;
            float cy = (Y[i] + Y[i + 2]) * 0.5f;
            float cz = (Z[i] + Z[i + 2]) * 0.5f;
            // Only the first vertex's form height decides whether the quad counts.
            if (G[i] > forma + 0.02f) {
                continue;
            }
            // The band is floor(s * 6), capped at 5 so that s = 1 falls into the top band.
            int b = Math.min(5, (int) (S[i] * 6f));
            soma[b][0] += cx;
            soma[b][1] += cy;
            soma[b][2] += cz;
            soma[b][3] += 1f;
            // The tip averages the quads within 0.03 below the current form front.
            if (forma - G[i] < 0.03f) {
                ponta[0] += cx;
                ponta[1] += cy;
                ponta[2] += cz;
                ponta[3] += 1f;
            }
            perto = Math.min(perto, cx * cx + cy * cy + cz * cz);
        }
        perto = (float) Math.sqrt(perto);
        medidoEm = Util.m_137569_();
        for (int b = 0; b < 6; b++) {
            PONTO_OK[b] = soma[b][3] > 0f;
            if (PONTO_OK[b]) {
                w.set(soma[b][0] / soma[b][3], soma[b][1] / soma[b][3], soma[b][2] / soma[b][3]);
                inv.transform(w);
                paraAltar(w, cam, centro, PONTOS[b]);
            }
        }
        if (ponta[3] > 0f) {
            w.set(ponta[0] / ponta[3], ponta[1] / ponta[3], ponta[2] / ponta[3]);
            inv.transform(w);
            paraAltar(w, cam, centro, PONTA);
            pontaVista = true;
        }

        float luz = forma > 0f ? 1f : 0f;
        float revela = e.revela();
        boolean temTextura = revela > -0.005f;
        // macio is 1 up to 5 blocks and 0 from 21 blocks. At 13 blocks it is 0.5.
        float macio = 1f - Math.max(0f, Math.min(1f, (perto - 5f) / 16f));
        // Quanto o corpo ocupa da vista, pela distância e pelo campo de visão.
        Matrix4f pj = RenderSystem.getProjectionMatrix();
        // For a perspective projection m11 is 1 / tan(half vertical fov). The fallback 0.7 is used
        // when m11 is near zero.
        float tanMeio = Math.abs(pj.m11()) > 1e-4f ? 1f / Math.abs(pj.m11()) : 0.7f;
        // close is the body's 7-block height over the visible height at that distance, remapped
        // from [0.55, 0.95] to [0, 1]. With tanMeio 0.7, 5 blocks gives 1.0 (clamped to 1) and 10
        // blocks gives 0.5, which clamps to 0.
        float close = Math.max(0f, Math.min(1f,
                (7f / (2f * Math.max(perto, 0.5f) * tanMeio) - 0.55f) / 0.40f));
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        boolean telaOk = !quebrado && PorungaShaders.telaPronta() && !shaderpack()
                && main != null && main.f_83915_ > 0;

        // Lascas só em transições recentes (sem salto de tempo).
        if (!e.adeus() && revela > 0f && revela > revelaAntes + 0.0001f && e.t() - tAntes < 0.25f) {
            soltarLascas(nq, revelaAntes, revela, inv, cam, centro, reduzido);
        }
        if (!e.adeus() && e.t() - tAntes < 0.25f) {
            // Each shatter fires once, on the frame where the scene time crosses its mark. It
            // fires only if that frame's step is short.
            if (tAntes < 29.241001f && e.t() >= 29.241001f) {
                estilhacar(nq, 1, 26, false, inv, cam, centro, reduzido);
            }
            if (tAntes < 32.62f && e.t() >= 32.62f) {
                estilhacar(nq, 2, 12, true, inv, cam, centro, reduzido);
            }
        }
        // During the farewell the previous reveal is parked at 2, so the first frame after it
        // cannot count as a rise.
        revelaAntes = e.adeus() ? 2f : revela;
        tAntes = e.t();

        boolean mascarou = false;
        // The mask is drawn before the texture. Its depth is copied from main before the textured
        // body writes depth, so the light body is hidden by the scene but not by its own textured
        // copy.
        if (telaOk && luz > 0.003f) {
            try {
                mascara(main, nq, e.t(), forma, revela, reduzido, close, e.racha());
                mascarou = true;
            } catch (RuntimeException | LinkageError falha) {
                quebrar(falha);
                telaOk = false;
                restaurar(main);
            }
        }
        if (temTextura || !telaOk) {
            textura(mc, nq, forma, revela, e, !telaOk);
        }
        // Composition runs only on frames where the mask was drawn. State is restored whether or
        // not it succeeds.
        if (telaOk && mascarou) {
            try {
                borroes(main, reduzido);
                compor(main, e.t(), luz, e.calor(), borda(e),
                        Math.max(0.35f, Math.min(1f, (perto - 2f) / 8f)), veu(e), macio, close);
            } catch (RuntimeException | LinkageError falha) {
                quebrar(falha);
            } finally {
                restaurar(main);
            }
        }
    }

    // ---------------------------------------------------------------- lascas

    private static void soltarLascas(int nq, float de, float ate,
                                     Matrix3f inv, Vec3 cam, Vec3 centro, boolean reduzido) {
        float lo = Math.max(0f, de), hi = Math.min(1f, ate);
        if (hi <= lo) {
            return;
        }
        // Revelação chegando ao rosto: um número fixo de lascas; antes disso, proporcional ao avanço.
        boolean rosto = hi > 0.92f && lo < 0.995f;
        // Away from the face the count follows the advance: 0.02 of reveal gives round(6.4) = 6,
        // kept within 2 to 14.
        int alvo = rosto ? 16 : Math.min(14, Math.max(2, Math.round((hi - lo) * 320f)));
        if (reduzido) {
            // This is a rounded-up third: 16 becomes 6, and 2 becomes 1.
            alvo = (alvo + 2) / 3;
        }
        int tentativas = 0;
        int soltas = 0;
        // The start point hashes the new reveal value, so successive frames begin at different
        // quads.
        int inicio = (int) (hash((int) (ate * 7919), 11) * nq);
        Vector3f c = new Vector3f();
        Vector3f nn = new Vector3f();
        for (int k = 0; k < nq && soltas < alvo && tentativas < nq; k++, tentativas++) {
            // The stride 97 is prime, so the walk visits every quad unless nq is a multiple of 97.
            int q = (inicio + k * 97) % nq;
            int i = q * 4;
            float oq = (O[i] + O[i + 2]) * 0.5f;
            // Só quads na faixa recém-revelada, e um sorteio entre eles.
            if (oq <= lo || oq > hi + 0.01f || oq > 0.995f || hash(q, 29) > 0.40f) {
                continue;
            }
            c.set((X[i] + X[i + 2]) * 0.5f, (Y[i] + Y[i + 2]) * 0.5f, (Z[i] + Z[i + 2]) * 0.5f);
            inv.transform(c);
            nn.set((NX[i] + NX[i + 2]) * 0.5f, (NY[i] + NY[i + 2]) * 0.5f, (NZ[i] + NZ[i + 2]) * 0.5f);
            inv.transform(nn);
            // A degenerate normal falls back to straight up instead of normalising a zero vector.
            if (nn.lengthSquared() < 1e-6f) {
                nn.set(0f, 1f, 0f);
            } else {
                nn.normalize();
            }
            PorungaParticulas.lasca((float) (c.x + cam.f_82479_ - centro.f_82479_),
                    (float) (c.y + cam.f_82480_ - centro.f_82480_),
                    (float) (c.z + cam.f_82481_ - centro.f_82481_), nn.x, nn.y, nn.z, rosto);
            soltas++;
        }
    }

    /** Solta lascas dos quads de uma classe do corpo. */
    private static void estilhacar(int nq, int classe, int alvo, boolean grande,
                                   Matrix3f inv, Vec3 cam, Vec3 centro, boolean reduzido) {
        if (reduzido) {
            alvo = (alvo + 2) / 3;
        }
        int soltas = 0;
        // The start depends only on the class and nq, so the same capture always shatters the same
        // quads.
        int inicio = (int) (hash(classe * 131 + nq, 17) * nq);
        Vector3f c = new Vector3f();
        Vector3f nn = new Vector3f();
        for (int k = 0; k < nq && soltas < alvo; k++) {
            int q = (inicio + k * 97) % nq;
            int i = q * 4;
            // The class is taken from the quad's first vertex. The hash keeps about half of that
            // class.
            if (CL[i] != classe || hash(q, 31) > 0.50f) {
                continue;   // outra classe, ou fora do sorteio
            }
            c.set((X[i] + X[i + 2]) * 0.5f, (Y[i] + Y[i + 2]) * 0.5f, (Z[i] + Z[i + 2]) * 0.5f);
            inv.transform(c);
            nn.set((NX[i] + NX[i + 2]) * 0.5f, (NY[i] + NY[i + 2]) * 0.5f, (NZ[i] + NZ[i + 2]) * 0.5f);
            inv.transform(nn);
            if (nn.lengthSquared() < 1e-6f) {
                nn.set(0f, 1f, 0f);
            } else {
                nn.normalize();
            }
            PorungaParticulas.lasca((float) (c.x + cam.f_82479_ - centro.f_82479_),
                    (float) (c.y + cam.f_82480_ - centro.f_82480_),
                    (float) (c.z + cam.f_82481_ - centro.f_82481_), nn.x, nn.y, nn.z, grande);
            soltas++;
        }
    }

    /** Transforma um ponto relativo à câmera para o espaço do altar. */
    private static void paraAltar(Vector3f w, Vec3 cam, Vec3 centro, float[] out) {
        out[0] = (float) (w.x + cam.f_82479_ - centro.f_82479_);
        out[1] = (float) (w.y + cam.f_82480_ - centro.f_82480_);
        out[2] = (float) (w.z + cam.f_82481_ - centro.f_82481_);
    }

    /** Intensidade da borda: sobe perto de 29,2 s e some entre 42 e 44 s; zero no adeus. */
    private static float borda(PorungaEstado.Estado e) {
        if (e.adeus()) {
            return 0f;
        }
        float t = e.t();
        return PorungaEstado.suave(29.211f, 29.511f, t) * (1f - PorungaEstado.suave(41.984f, 43.984f, t));
    }

    /** Intensidade do véu: duas janelas de tempo; zero no adeus. */
    private static float veu(PorungaEstado.Estado e) {
        if (e.adeus()) {
            return 0f;
        }
        float t = e.t();
        return Math.max(0.60f * PorungaEstado.suave(33.7f, 34.399998f, t) * (1f - PorungaEstado.suave(38.5f, 41.4f, t)),
                0.75f * PorungaEstado.suave(41.534f, 41.834f, t) * (1f - PorungaEstado.suave(42.184f, 46.386f, t)));
    }

    // ---------------------------------------------------------------- textura

    private static void textura(Minecraft mc, int nq, float forma, float revela,
                                PorungaEstado.Estado e, boolean tudo) {
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType tipo = RenderType.m_110458_(PorungaRenderer.TEXTURE);
        // O desenho é feito sem névoa.
        float fogStart = RenderSystem.getShaderFogStart();
        // Fog starts at Float.MAX_VALUE, so it never reaches the body. The old start is restored
        // even if drawing throws.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        try {
            VertexConsumer vc = buffers.m_6299_(tipo);
            float kr = 0.90f, kg = 0.98f, kb = 0.95f;
            // No adeus a textura escurece com a luz do adeus.
            float apaga = e.adeus() ? 1f - 0.55f * e.luzAdeus() : 1f;

            for (int q = 0; q < nq; q++) {
                int i = q * 4;
                if (!tudo) {
                    float omin = Math.min(Math.min(O[i], O[i + 1]), Math.min(O[i + 2], O[i + 3]));
                    float gmax = Math.max(Math.max(G[i], G[i + 1]), Math.max(G[i + 2], G[i + 3]));
                    // Só o que a revelação e a forma já alcançaram.
                    if (omin > revela + 0.03f || gmax > forma + 0.03f) {
                        continue;
                    }
                } else if (Math.max(Math.max(G[i], G[i + 1]), Math.max(G[i + 2], G[i + 3])) > forma + 0.03f) {
                    continue;
                }
                quadsTextura++;
                for (int k = 0; k < 4; k++) {
                    int j = i + k;
                    vc.m_5954_(X[j], Y[j], Z[j], CR[j] * kr * apaga, CG[j] * kg * apaga, CB[j] * kb * apaga, CA[j],
                            U[j], V[j], OV[j], LZ[j], NX[j], NY[j], NZ[j]);
                }
            }
            // The texture batch is flushed before all remaining batches.
            buffers.m_109912_(tipo);
            buffers.m_109911_();
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    // ---------------------------------------------------------------- a imagem (máscara + pipeline)

    /** Aloca (ou realoca) um alvo na dimensão pedida. */
    private static TextureTarget alvo(TextureTarget t, int w, int h, boolean profundidade,
                                      boolean stencil) {
        // A size of zero or less becomes one pixel.
        w = Math.max(1, w);
        h = Math.max(1, h);
        // Se a necessidade de stencil do alvo principal mudou, o alvo com profundidade é recriado.
        if (t != null && profundidade && t.isStencilEnabled() != stencil) {
            t.m_83930_();
            t = null;
        }
        if (t == null) {
            t = new TextureTarget(w, h, profundidade, Minecraft.f_91002_);
            if (profundidade && stencil) {
                t.enableStencil();
            }
            t.m_83936_(GL11.GL_LINEAR);
        } else if (t.f_83915_ != w || t.f_83916_ != h) {
            t.m_83941_(w, h, Minecraft.f_91002_);
            t.m_83936_(GL11.GL_LINEAR);
        }
        return t;
    }

    /** Desenha os quads do corpo na máscara, com a profundidade copiada do alvo principal. */
    private static void mascara(RenderTarget main, int nq, float t, float forma, float revela, boolean reduzido,
                                float detalhe, float racha) {
        int W = main.f_83915_;
        int H = main.f_83916_;
        boolean st = main.isStencilEnabled();
        mascara = alvo(mascara, W, H, true, st);
        // The targets are half, quarter and eighth size, rounded up. W = 1921 gives 961, 481 and
        // 241.
        b0 = alvo(b0, (W + 1) / 2, (H + 1) / 2, false, false);
        b1a = alvo(b1a, (W + 1) / 2, (H + 1) / 2, false, false);
        b1b = alvo(b1b, (W + 1) / 2, (H + 1) / 2, false, false);
        b2a = alvo(b2a, (W + 3) / 4, (H + 3) / 4, false, false);
        b2b = alvo(b2b, (W + 3) / 4, (H + 3) / 4, false, false);
        b3a = alvo(b3a, (W + 7) / 8, (H + 7) / 8, false, false);
        b3b = alvo(b3b, (W + 7) / 8, (H + 7) / 8, false, false);
        // Copia a profundidade do alvo principal para a máscara.
        GlStateManager._glBindFramebuffer(36008, main.f_83920_);
        GlStateManager._glBindFramebuffer(36009, mascara.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, W, H, 0, 0, W, H, 256, 9728);
        mascara.m_83947_(true);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        // Only the colour buffer is cleared (16384), so the copied depth survives for the depth
        // test.
        RenderSystem.clear(16384, Minecraft.f_91002_);
        ShaderInstance s = PorungaShaders.MASCARA;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        int nl = 0;
        for (int q = 0; q < nq; q++) {
            int i = q * 4;
            // A quad enters the mask as soon as any of its vertices has formed (min G). The
            // texture instead waits for all four (max G). The shader uses the per-vertex G to cut
            // the quad at the front.
            if (Math.min(Math.min(G[i], G[i + 1]), Math.min(G[i + 2], G[i + 3])) > forma + 0.04f) {
                continue;
            }
            // Cor = (altura da forma, eclosão, altura, alfa); overlay e luz levam a posição em repouso.
            for (int k = 0; k < 4; k++) {
                int j = i + k;
                bb.m_5483_(X[j], Y[j], Z[j]).m_85950_(Math.min(1f, G[j]), Math.min(1f, O[j]), S[j], CA[j])
                        .m_7421_(U[j], V[j]).m_7122_(Math.round(RX[j] * 256f), Math.round(RZ[j] * 256f))
                        .m_7120_(Math.round(Math.max(-32000f, Math.min(32000f, RY[j] * 256f))), 0)
                        .m_5601_(NX[j], NY[j], NZ[j]).m_5752_();
            }
            nl++;
        }
        quadsLuz = nl;
        BufferBuilder.RenderedBuffer malha = bb.m_231175_();
        PoseStack mvs = RenderSystem.getModelViewStack();
        // Captured positions already carry the pose, so the model-view is identity while drawing.
        // The finally block restores it and rebinds main even if the draw throws.
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setShader(() -> s);
            RenderSystem.setShaderTexture(0, PorungaRenderer.TEXTURE);
            s.m_173356_("Tempo").m_5985_(t);
            s.m_173356_("Frente").m_5805_(forma, revela, 0.008f, 0.55f);
            s.m_173356_("Detalhe").m_5985_(detalhe);
            s.m_173356_("Racha").m_5985_(racha);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            BufferUploader.m_231202_(malha);
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            main.m_83947_(true);
        }
    }

    /** Reduz a máscara e a desfoca em três níveis (o último é limpo no modo reduzido). */
    private static void borroes(RenderTarget main, boolean reduzido) {
        int W = main.f_83915_;
        int H = main.f_83916_;
        // Blur steps scale with the height against 900 pixels. At H = 1800, k = 2, so the blur
        // covers the same share of the screen.
        float k = H / 900f;
        passe(b0, InvocacaoShaders.REDUZ, mascara.m_83975_(), "Texel", 1f / W, 1f / H);
        // Each level is a horizontal pass followed by a vertical one, each reading the previous
        // target.
        passe(b1a, InvocacaoShaders.BORRAO, b0.m_83975_(), "Passo", 0.6f * k / b0.f_83915_, 0f);
        passe(b1b, InvocacaoShaders.BORRAO, b1a.m_83975_(), "Passo", 0f, 0.6f * k / b0.f_83916_);
        passe(b2a, InvocacaoShaders.BORRAO, b1b.m_83975_(), "Passo", 0.8f * k / b2a.f_83915_, 0f);
        passe(b2b, InvocacaoShaders.BORRAO, b2a.m_83975_(), "Passo", 0f, 0.8f * k / b2a.f_83916_);
        if (!reduzido) {
            passe(b3a, InvocacaoShaders.BORRAO, b2b.m_83975_(), "Passo", 1.1f * k / b3a.f_83915_, 0f);
            passe(b3b, InvocacaoShaders.BORRAO, b3a.m_83975_(), "Passo", 0f, 1.1f * k / b3a.f_83916_);
        } else {
            // In reduced mode the widest level is cleared, so the composition samples zero from it
            // instead of a stale image.
            b3b.m_83947_(true);
            RenderSystem.clearColor(0f, 0f, 0f, 0f);
            RenderSystem.clear(16384, Minecraft.f_91002_);
        }
        main.m_83947_(true);
    }

    /** Um passe de tela cheia de uma textura fonte para um alvo. */
    private static void passe(TextureTarget alvo, ShaderInstance s, int fonte, String nome, float x, float y) {
        alvo.m_83947_(true);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clear(16384, Minecraft.f_91002_);
        s.m_173350_("Fonte", fonte);
        s.m_173356_(nome).m_7971_(x, y);
        s.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro();
        s.m_173362_();
    }

    // Os uniforms das 7 cores da paleta, na ordem de PALETA.
    private static final String[] CORES =
            {"CorCorpo", "CorMancha", "CorBorda", "CorClaro", "CorQuente", "CorHalo", "CorLinha"};

    /** A composição final sobre a tela, seguida da escrita da profundidade do corpo. */
    private static void compor(RenderTarget main, float t, float luz, float calor, float borda, float halo,
                               float veu, float macio, float close) {
        main.m_83947_(true);
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        ShaderInstance s = PorungaShaders.CORPO;
        s.m_173350_("Mascara", mascara.m_83975_());
        s.m_173350_("Profundidade", mascara.m_83980_());
        s.m_173350_("Borrao", b1b.m_83975_());
        s.m_173350_("Halo", b2b.m_83975_());
        s.m_173350_("Amplo", b3b.m_83975_());
        s.m_173356_("Tela").m_7971_(main.f_83915_, main.f_83916_);
        s.m_173356_("Luz").m_5805_(luz, calor, borda, halo);
        s.m_173356_("Tempo").m_5805_(t, 0f, 0f, 0f);
        s.m_173356_("Proj").m_7971_(proj.m22(), proj.m32());
        s.m_173356_("Veu").m_5985_(veu);
        s.m_173356_("Macio").m_5985_(macio);
        s.m_173356_("Close").m_5985_(close);
        for (int i = 0; i < CORES.length; i++) {
            s.m_173356_(CORES[i]).m_5889_(PALETA[i][0], PALETA[i][1], PALETA[i][2]);
        }
        s.m_173363_();
        RenderSystem.enableBlend();
        // Colour is blended as premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA). Destination alpha
        // is kept (ZERO, ONE).
        RenderSystem.blendFuncSeparate(1, 771, 0, 1);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro();
        s.m_173362_();
        // Só profundidade: o corpo passa a ocultar o que for desenhado depois atrás dele.
        ShaderInstance p = InvocacaoShaders.CORPO_PROF;
        p.m_173350_("Mascara", mascara.m_83975_());
        p.m_173350_("Profundidade", mascara.m_83980_());
        p.m_173356_("Luz").m_5805_(luz, 0f, 0f, 1f);
        p.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        // 519 is GL_ALWAYS: with colour writes off, this pass overwrites the stored depth wherever
        // it writes. The LEQUAL test and colour mask are restored right after.
        RenderSystem.depthFunc(519);
        RenderSystem.depthMask(true);
        quadro();
        p.m_173362_();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /**
     * This is a clip-space quad from -1 to 1 with UV 0 to 1. It draws with whatever shader the
     * caller has applied.
     */
    private static void quadro() {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bb.m_5483_(-1, -1, 0).m_7421_(0f, 0f).m_5752_();
        bb.m_5483_(1, -1, 0).m_7421_(1f, 0f).m_5752_();
        bb.m_5483_(1, 1, 0).m_7421_(1f, 1f).m_5752_();
        bb.m_5483_(-1, 1, 0).m_7421_(0f, 1f).m_5752_();
        BufferUploader.m_231209_(bb.m_231175_());
    }

    /** Devolve o target principal e o estado de render ao padrão depois da imagem. */
    private static void restaurar(RenderTarget main) {
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.colorMask(true, true, true, true);
        if (main != null) {
            main.m_83947_(true);
        }
    }

    private static void quebrar(Throwable falha) {
        // Only the first failure is logged. The flag stays set until liberar.
        if (!quebrado) {
            LogUtil.warn(Env.CLIENT,
                    "Invocação do Porunga: o corpo de luz desligou na sessão (o Porunga aparece com textura): {}",
                    falha.toString());
        }
        quebrado = true;
    }

    /** Há um shaderpack do Iris em uso? Durante a repetição da cena, conta como não. */
    static boolean shaderpack() {
        if (CenaPosShader.repetindo()) {
            return false;
        }
        try {
            // Iris is looked up by reflection, so it is optional. Any failure, including a missing
            // class, counts as no shaderpack.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable ausente) {
            return false;
        }
    }

    /** O corpo de luz pode ser desenhado pela tela? */
    static boolean pelaTela() {
        // These are the same checks as telaOk in desenhar, except for the main target's size.
        return !quebrado && PorungaShaders.telaPronta() && !shaderpack();
    }

    /** Libera os alvos (na thread de render) e reabilita o corpo de luz. */
    public static void liberar() {
        // When called off the render thread, the release is queued to run there instead.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(PorungaCorpo::liberar);
            return;
        }
        for (TextureTarget t : new TextureTarget[]{mascara, b0, b1a, b1b, b2a, b2b, b3a, b3b}) {
            if (t != null) {
                t.m_83930_();
            }
        }
        b3b = null;
        b3a = null;
        b2b = null;
        b2a = null;
        b1b = null;
        b1a = null;
        b0 = null;
        mascara = null;
        quebrado = false;
    }
}
