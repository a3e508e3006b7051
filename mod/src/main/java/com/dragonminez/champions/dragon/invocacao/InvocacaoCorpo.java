/*
 * Copies the dragon mesh that ShenlongRenderer emits into static per-vertex arrays, then draws it
 * each frame by either a light path or a textured path. desenhar drives the whole frame in a fixed
 * order. It exits early according to the timeline, then captures the mesh through Captura with
 * every bone visible. From the capture it derives per-link centroids and eye positions (relative
 * to centro, in world axes) and may spawn shards. Finally it runs mascara, textura, borroes and
 * compor. Render targets and the quebrado flag persist across frames until liberar, which
 * re-queues itself onto the render thread when called from elsewhere.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.dragon.ShenlongCinematicTimeline;
import com.dragonminez.champions.dragon.ShenlongRenderer;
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

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;

/**
 * Corpo de luz do dragão: captura a malha real que o {@link ShenlongRenderer} desenha (via um
 * MultiBufferSource que intercepta os vértices) e a submete por um destes caminhos:
 * <ol>
 *   <li><b>Luz</b>: máscara da malha num alvo próprio, cadeia de borrões e um compositor sobre a tela.</li>
 *   <li><b>Fallback textura</b>: a malha capturada desenhada com a textura real, sem névoa
 *       (quando a tela não está pronta, há shaderpack ou o caminho de luz falhou).</li>
 * </ol>
 */
public final class InvocacaoCorpo {
    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private InvocacaoCorpo() {}

    /** Capacidade dos buffers de vértices capturados. */
    private static final int MAX = 28000;
    /**
     * Each captured vertex j, for j in [0, n), owns one slot in these parallel arrays. Quads are
     * four consecutive vertices, so quad q starts at index 4q. Once n reaches MAX, further
     * vertices are dropped, which caps the capture at 7000 quads.
     */
    private static final float[] X = new float[MAX], Y = new float[MAX], Z = new float[MAX];
    /**
     * Colour is stored as floats in 0–1: Captura divides integer channels by 255, so 255 becomes
     * 1.0.
     */
    private static final float[] CR = new float[MAX], CG = new float[MAX], CB = new float[MAX], CA = new float[MAX];
    private static final float[] U = new float[MAX], V = new float[MAX];
    private static final float[] NX = new float[MAX], NY = new float[MAX], NZ = new float[MAX];
    /** Posição do vértice na pose de repouso. */
    private static final float[] RX = new float[MAX], RY = new float[MAX], RZ = new float[MAX];
    /**
     * Overlay and light are stored exactly as received, already packed into one int each.
     */
    private static final int[] OV = new int[MAX], LZ = new int[MAX];
    /** Osso de cada vértice. */
    private static final int[] OS = new int[MAX];
    /**
     * Reset to 0 before each capture; desenhar uses n / 4 as the quad count, so a trailing partial
     * quad is ignored.
     */
    private static int n;

    /** Altura de referência da pose de repouso, usada para normalizar a altura dos vértices. */
    private static final float ALTURA_S = 64.6f;

    /** Centróide de cada elo (relativo ao centro), atualizado a cada quadro; {@link #eloEm} marca quando. */
    static final float[][] ELO = new float[ShenlongRenderer.LINKS + 1][3];
    /**
     * ELO_OK[b] is true only when link b received at least one quad in the latest capture; it is
     * cleared before the body enters and when nothing was captured.
     */
    static final boolean[] ELO_OK = new boolean[ShenlongRenderer.LINKS + 1];
    /**
     * Set with Util.m_137569_() whenever the centroids are refreshed; volatile makes each write
     * visible to reads from any thread.
     */
    static volatile long eloEm;

    /** Posição dos olhos do dragão, relativa ao centro, como em {@link #ELO}. */
    static final float[][] OLHOS = new float[2][3];
    /**
     * Reset to false every frame and set true only when the renderer reports eyes. Otherwise OLHOS
     * keeps whatever values it last held.
     */
    static boolean olhosVistos;

    // ---------------- diagnóstico ----------------
    static int quadsCapturados, quadsLuz, quadsLascas, quadsTextura;
    /** O MBS passado ao ShenlongRenderer: intercepta a emissão da malha real e a copia. */
    private static final Captura CAPTURA = new Captura();

    // ---------------- alvos de render (cadeia de borrões) ----------------
    /** Máscara do tamanho da tela, com a profundidade do jogo copiada. */
    private static TextureTarget mascara;
    /** Níveis de borrão: 0,5×, 0,25× e 0,125×; cada nível alterna entre dois alvos (horizontal e vertical). */
    private static TextureTarget b0, b1a, b1b, b2a, b2b, b3a, b3b;
    /** Caminho de luz desligado na sessão após uma falha: cai de vez para a textura. */
    private static boolean quebrado;

    // ---------------- estado entre quadros ----------------
    private static float frenteAntes = 2f;
    /**
     * Together with frenteAntes, this remembers the previous drawn frame, so shards spawn only
     * when the front drops between frames less than 0.25 s apart. With the initial value -1 and t
     * at least 21.4, the first frame never spawns any.
     */
    private static float tAntes = -1f;
    /**
     * Computed in desenhar and read by compor as uniforms, so desenhar must set them before compor
     * runs.
     */
    private static float veuAgora;
    private static float macioAgora;

    /** Hash inteiro para fração em [0, 1]. */
    private static float hash(int i, int salt) {
        // Mixes index and salt, keeps the low 24 bits and divides by 2^24 − 1, so the result lies
        // in [0, 1]. It is deterministic: the same i and salt always give the same fraction, which
        // keeps shard choices stable for a given front value.
        int h = i * 668265261 ^ salt * 374761393;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        return (h & 0xffffff) / 16777215f;
    }

    /** Posição do último elo no último quadro, ou null. */
    public static float[] cabecaAltar() {
        int L = ShenlongRenderer.LINKS;
        // Returns a clone, so callers cannot alter ELO. It returns null when the last link had no
        // quad in the latest capture.
        return ELO_OK[L] ? ELO[L].clone() : null;
    }

    /** Altura normalizada (0–1) do vértice j na pose de repouso. */
    private static float s(int j) {
        // For example, RY = 32.3 gives 0.5. Negative heights clamp to 0 and anything above 64.6
        // clamps to 1.
        return Math.max(0f, Math.min(1f, RY[j] / ALTURA_S));
    }

    // -----------------------------------------------------------------------------------------
    // Captura: o MBS ao qual o ShenlongRenderer emite a malha real; copia os vértices para os buffers.
    // -----------------------------------------------------------------------------------------

    private static final class Captura implements MultiBufferSource, VertexConsumer {
        /**
         * Pending vertex attributes. The builder-style calls fill them in, and m_5752_ flushes
         * them as one vertex. They start as white with an upward normal, and each value persists
         * until it is overwritten.
         */
        float px, py, pz;
        float pr = 1, pg = 1, pb = 1, pa = 1;
        float pu, pv;
        float pnx, pny = 1, pnz;
        int pov, plt;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Every render type gets this same sink, so all layers of the mesh land in one array
            // and the type itself is discarded.
            return this;
        }


        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            // Appends one vertex and tags it with ShenlongRenderer.ossoAtual and repouso as they
            // are at this moment. The renderer must therefore update those static fields before
            // emitting each bone's vertices.
            if (n >= MAX) return;
            X[n] = x; Y[n] = y; Z[n] = z;
            CR[n] = r; CG[n] = g; CB[n] = b; CA[n] = a;
            U[n] = u; V[n] = v;
            OV[n] = overlay;
            LZ[n] = light;
            NX[n] = nx; NY[n] = ny; NZ[n] = nz;
            OS[n] = ShenlongRenderer.ossoAtual;
            RX[n] = ShenlongRenderer.repouso[0];
            RY[n] = ShenlongRenderer.repouso[1];
            RZ[n] = ShenlongRenderer.repouso[2];
            n++;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            px = (float) x; py = (float) y; pz = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Converts 0–255 channels to 0–1, so 128 becomes about 0.502.
            pr = r / 255f; pg = g / 255f; pb = b / 255f; pa = a / 255f;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            pu = u; pv = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Packs two shorts: u in the low 16 bits and v shifted into the high 16. For example,
            // u=10, v=240 gives 10 | 240<<16.
            pov = (u & 0xffff) | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            plt = (u & 0xffff) | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            pnx = x; pny = y; pnz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Finishes a builder-style vertex by forwarding the pending values. Any attribute not
            // set since the previous vertex carries over.
            m_5954_(px, py, pz, pr, pg, pb, pa, pu, pv, pov, plt, pnx, pny, pnz);
        }

        /**
         * Intentionally empty: these calls leave the captured data unchanged.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

    /** Visibilidade dos ossos: todos, ou só os que já saíram conforme a linha do tempo. */
    private static ShenlongRenderer.Body corpoSaindo(float tv1, boolean todos) {
        return new ShenlongRenderer.Body() {
            @Override
            public float alpha(int k) {
                if (todos) return 1f;
                float e = k >= ShenlongRenderer.LINKS
                        ? ShenlongCinematicTimeline.BONE_EXIT[ShenlongRenderer.LINKS - 1] - 0.03f
                        : ShenlongCinematicTimeline.BONE_EXIT[Math.max(0, k)];
                return tv1 >= e ? 1f : 0f;
            }

            @Override
            public float light(int k) {
                return 0f;
            }
        };
    }

    // -----------------------------------------------------------------------------------------
    // Frame
    // -----------------------------------------------------------------------------------------

    static void desenhar(PoseStack pose, org.joml.Matrix4f vista, Vec3 cam, Vec3 centro, float yaw, float partial,
                         InvocacaoV2.Estado e, ShenlongRenderer renderer, DragonWishEntity avatar, boolean reduzido) {
        // Diagnostic counters are restarted every frame, so they always describe the latest frame
        // only.
        quadsTextura = quadsLascas = quadsLuz = quadsCapturados = 0;
        olhosVistos = false;
        float t = e.t();
        boolean adeus = e.adeus();
        float tA = e.tAdeus();
        // Antes do corpo entrar: zera o estado entre quadros e não desenha.
        if (!adeus && t < 21.4f) {
            // Resetting frenteAntes to 2 makes the first real drop after entry count as a full-top
            // burst in soltarLascas; clearing ELO_OK stops stale centroids from being read.
            frenteAntes = 2f;
            Arrays.fill(ELO_OK, false);
            return;
        }
        // From 3.5 s into the farewell onward, nothing is captured or drawn.
        if (adeus && tA > 3.5f) return;

        // ---- captura da malha real ----
        n = 0;
        float tv1 = InvocacaoV2.v1(t);
        // Configures the renderer for capture; body and nascimentoSegundos are put back in the
        // finally block, so an exception mid-render does not leave the renderer in this state.
        renderer.v2 = true;
        renderer.lightPass = false;
        renderer.body = corpoSaindo(tv1, true); // captura sempre a forma cheia
        renderer.nascimentoSegundos = 999;
        renderer.seconds = t;
        // The same base offset is used for the avatar position and for the pose translation, so
        // the avatar and the mesh stay aligned. escala enlarges the captured mesh by 1.6.
        float base = 1.8f;
        float escala = 1.6f;
        // Converts seconds to ticks at 20 per second; for example, t=21.5 gives 430.
        avatar.f_19797_ = (int) (t * 20f);
        avatar.m_6034_(centro.f_82479_, centro.f_82480_ + base, centro.f_82481_);
        // The same yaw is written into each of these avatar fields, so whichever one the renderer
        // reads, it sees a single angle.
        avatar.m_146922_(yaw);
        avatar.f_19859_ = yaw;
        avatar.f_20884_ = yaw;
        avatar.f_20883_ = yaw;
        avatar.f_20886_ = yaw;
        avatar.f_20885_ = yaw;
        pose.m_85836_();
        try {
            // The pose is translated relative to the camera, so the captured coordinates come out
            // camera-relative; CAPTURA receives every vertex instead of the game's buffers.
            pose.m_85837_(centro.f_82479_ - cam.f_82479_, centro.f_82480_ + base - cam.f_82480_,
                    centro.f_82481_ - cam.f_82481_);
            pose.m_85841_(escala, escala, escala);
            renderer.m_7392_(avatar, yaw, partial, pose, CAPTURA, 0xf000f0);
        } finally {
            // Pops the pose and restores renderer fields even if m_7392_ throws.
            pose.m_85849_();
            renderer.body = null;
            renderer.nascimentoSegundos = Double.NaN;
        }
        // For example, n = 27998 gives 6999 quads; the two leftover vertices are ignored.
        int nq = n / 4;
        quadsCapturados = nq;
        if (nq == 0) {
            // With an empty capture every link is marked invalid, and nothing is drawn this frame.
            Arrays.fill(ELO_OK, false);
            return;
        }

        // Inversa da vista (para voltar de câmera para mundo) e centróide por elo.
        org.joml.Matrix3f inv = new org.joml.Matrix3f(new org.joml.Matrix4f(vista).invert());
        org.joml.Vector3f w = new org.joml.Vector3f();
        // Eyes get the same camera-to-world conversion as the centroids, making OLHOS directly
        // comparable with ELO.
        if (renderer.eyesSeen) {
            for (int i = 0; i < 2; i++) {
                w.set(renderer.eyes[i].x(), renderer.eyes[i].y(), renderer.eyes[i].z());
                inv.transform(w);
                OLHOS[i][0] = (float) (w.x + cam.f_82479_ - centro.f_82479_);
                OLHOS[i][1] = (float) (w.y + cam.f_82480_ - centro.f_82480_);
                OLHOS[i][2] = (float) (w.z + cam.f_82481_ - centro.f_82481_);
            }
            olhosVistos = true;
        }
        int L = ShenlongRenderer.LINKS;
        // Per link, this sums x, y and z and counts vertices. Each quad contributes its opposite
        // corners 0 and 2, so the count grows by 2 per quad.
        float[][] soma = new float[L + 1][4];
        float perto = 99f; // distância à câmera do quadro mais próximo
        for (int q = 0; q < nq; q++) {
            int i = q * 4;
            // Bone indices are clamped into 0–L, so out-of-range bones are pooled into the first
            // or last link.
            int b = Math.min(L, Math.max(0, OS[i]));
            soma[b][0] += X[i] + X[i + 2]; // vértices opostos: ≈ o centro do quadro
            soma[b][1] += Y[i] + Y[i + 2];
            soma[b][2] += Z[i] + Z[i + 2];
            soma[b][3] += 2;
            float cx = (X[i] + X[i + 2]) * 0.5f, cy = (Y[i] + Y[i + 2]) * 0.5f, cz = (Z[i] + Z[i + 2]) * 0.5f;
            // This compares squared distances, so the starting 99 caps perto at sqrt(99) ≈ 9.95
            // after the square root.
            perto = Math.min(perto, cx * cx + cy * cy + cz * cz);
        }
        perto = (float) Math.sqrt(perto);
        eloEm = Util.m_137569_();
        for (int b = 0; b <= L; b++) {
            // Links without quads keep their old ELO values but are flagged false, so readers must
            // check ELO_OK.
            ELO_OK[b] = soma[b][3] > 0;
            if (ELO_OK[b]) {
                w.set(soma[b][0] / soma[b][3], soma[b][1] / soma[b][3], soma[b][2] / soma[b][3]);
                inv.transform(w);
                ELO[b][0] = (float) (w.x + cam.f_82479_ - centro.f_82479_);
                ELO[b][1] = (float) (w.y + cam.f_82480_ - centro.f_82480_);
                ELO[b][2] = (float) (w.z + cam.f_82481_ - centro.f_82481_);
            }
        }

        // ---- parâmetros da matéria ----
        float luz = adeus ? InvocacaoV2.suave(0f, 0.9f, tA) : e.corpoLuz();
        float frente = adeus ? 2f : e.frente();
        // If suave returns 0 this is 1.02; if it returns 1 it is 1.02 − 1.06 = −0.04. Outside the
        // farewell it sits at 2.
        float frenteAdeus = adeus ? 1.02f - 1.06f * InvocacaoV2.suave(0.9f, 3.0f, tA) : 2f;

        // s never exceeds 1, so with the front above about 1.05 no quad would pass textura's
        // height filter anyway.
        boolean temTextura = adeus || frente <= 1.06f;
        veuAgora = adeus ? 0f : InvocacaoV2.veu(t);
        // Quanto mais perto da câmera, mais macio.
        macioAgora = 1f - Math.max(0f, Math.min(1f, (perto - 5f) / 16f));

        // ---- lascas: soltas quando a frente avança entre quadros seguidos ----
        if (!adeus && frente <= 1.05f && frenteAntes > frente && t - tAntes < 0.25f) {
            soltarLascas(nq, frenteAntes, frente, inv, cam, centro, reduzido, frenteAntes > 1.5f);
        }
        // Stored after the check, so the next frame compares against this frame's values.
        frenteAntes = frente;
        tAntes = t;

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        quadsLascas = InvocacaoParticulas.conta(7);

        {
            // The light path needs: no earlier failure this session, ready screen shaders, no
            // shaderpack, and a main target wider than 0.
            boolean telaOk = !quebrado && InvocacaoShaders.telaPronta() && !InvocacaoCena.shaderpack()
                    && main != null && main.f_83915_ > 0;
            if (telaOk && luz > 0.003f) {
                // Falha desliga o caminho de luz pelo resto da sessão.
                try {
                    // If the mask fails, the session switches to the textured path, render state
                    // is restored, and textura runs this same frame with tudo = true, drawing
                    // every quad.
                    mascara(main, nq, t, frente, frenteAdeus, adeus);
                } catch (RuntimeException | LinkageError falha) {
                    quebrar(falha);
                    telaOk = false;
                    restaurar(main);
                }
            }
            // The textured quads go to the main target after the mask but before compositing, so
            // the light is blended on top of them.
            if (temTextura || !telaOk) {
                textura(mc, nq, adeus, frente, frenteAdeus, tA, !telaOk);
            }
            // Blur and composite run only if the mask step succeeded, and the finally block
            // restores state even on success.
            if (telaOk && luz > 0.003f) try {
                borroes(main, reduzido);
                float cauda = adeus ? 0f : e.nevoa();
                float brilhoAdeus = adeus ? InvocacaoV2.suave(0.6f, 1.2f, tA)
                        * (1f - InvocacaoV2.suave(2.8f, 3.3f, tA)) : 0f;
                // Alcance do halo encurta quanto mais perto estiver o corpo.
                float quase = Math.max(0.35f, Math.min(1f, (perto - 2f) / 8f));
                compor(main, t, luz, e.calor(), e.borda(), quase, cauda, frenteAdeus, brilhoAdeus);
            } catch (RuntimeException | LinkageError falha) {
                quebrar(falha);
            } finally {
                restaurar(main);
            }
        }
    }

    /**
     * Solta lascas de quadros da malha cuja altura está na faixa que a frente acabou de cruzar
     * (ou junto ao topo, quando {@code todo}).
     */
    private static void soltarLascas(int nq, float de, float ate, org.joml.Matrix3f inv,
                                     Vec3 cam, Vec3 centro, boolean reduzido, boolean todo) {
        // Height band the front crossed, with de capped at 1. For example, de=0.9 and ate=0.8 give
        // 0.1; de=2 and ate=0.95 give 0.05.
        float faixa = Math.min(de, 1f) - ate;
        int alvo = todo ? 7
                : Math.max(0, Math.round(faixa * ShenlongRenderer.LINKS / 2.6f
                + hash((int) (ate * 9973f), 3) - 0.2f));
        // Rounds a third upward: 7 becomes 3 and 1 becomes 1.
        if (reduzido) alvo = (alvo + 2) / 3;
        if (alvo <= 0) return;
        // For the full-top burst, only heights from 0.985 to 1.01 qualify; otherwise the band runs
        // from ate to min(de, 1).
        float lo = todo ? 0.985f : ate, hi = todo ? 1.01f : Math.min(de, 1f);
        int tentativas = 0, soltas = 0;
        // The starting quad depends on the front value, so the same front always starts from the
        // same quad.
        int inicio = (int) (hash((int) (ate * 7919f), 11) * nq);
        org.joml.Vector3f c = new org.joml.Vector3f(), nn = new org.joml.Vector3f();
        // Each try visits quad (inicio + 97k) mod nq, with at most nq tries; the loop stops once
        // alvo shards have been released.
        for (int k = 0; k < nq && soltas < alvo && tentativas < nq; k++, tentativas++) {
            int q = (inicio + k * 97) % nq; // passo fixo para espalhar a escolha pela malha
            int i = q * 4;
            // Only the quad's first vertex is tested against the band.
            float sq = s(i);
            // A quad whose hash(q, 29) exceeds 0.35 is never eligible, so only a fixed subset of
            // quads can ever shed shards.
            if (sq < lo || sq > hi || hash(q, 29) > 0.35f) continue;
            // centro e normal do quadro, de câmera para mundo
            c.set((X[i] + X[i + 2]) * 0.5f, (Y[i] + Y[i + 2]) * 0.5f, (Z[i] + Z[i + 2]) * 0.5f);
            inv.transform(c);
            nn.set((NX[i] + NX[i + 2]) * 0.5f, (NY[i] + NY[i + 2]) * 0.5f, (NZ[i] + NZ[i + 2]) * 0.5f);
            inv.transform(nn);
            // A degenerate averaged normal falls back to straight up, so normalize never divides
            // by zero.
            if (nn.lengthSquared() < 1.0e-6f) nn.set(0, 1, 0);
            else nn.normalize();
            // Positions are relative to centro in world axes, matching ELO and OLHOS.
            InvocacaoParticulas.lasca((float) (c.x + cam.f_82479_ - centro.f_82479_),
                    (float) (c.y + cam.f_82480_ - centro.f_82480_),
                    (float) (c.z + cam.f_82481_ - centro.f_82481_), nn.x, nn.y, nn.z, todo);
            soltas++;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Caminho B: textura original
    // -----------------------------------------------------------------------------------------

    /** Desenha a malha capturada com a textura real, sem névoa; sem {@code tudo}, só os quadros já alcançados pela frente. */
    private static void textura(Minecraft mc, int nq, boolean adeus, float frente, float frenteAdeus,
                                float tA, boolean tudo) {
        // Draws into the game's buffer source with the dragon texture. The fog start is pushed to
        // Float.MAX_VALUE so no fog applies, and it is restored in finally.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType tipo = RenderType.m_110458_(ShenlongRenderer.TEXTURE);
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        try {
            VertexConsumer vc = buffers.m_6299_(tipo);
            float kr = 0.93f, kg = 1.0f, kb = 0.94f;
            // No adeus, escurece até 0,45 ao longo de 0,9 s.
            float apaga = adeus ? (1f - 0.55f * InvocacaoV2.suave(0f, 0.9f, tA)) : 1f;
            for (int q = 0; q < nq; q++) {
                int i = q * 4;
                // Outside the farewell, a quad is skipped when even its highest vertex is below
                // frente − 0.05; with frente 0.6, smax 0.54 is skipped and 0.56 is drawn. During
                // the farewell, a quad is skipped when its lowest vertex is above frenteAdeus +
                // 0.03.
                if (!tudo) {
                    float smax = Math.max(Math.max(s(i), s(i + 1)), Math.max(s(i + 2), s(i + 3)));
                    float smin = Math.min(Math.min(s(i), s(i + 1)), Math.min(s(i + 2), s(i + 3)));
                    if (adeus ? smin > frenteAdeus + 0.03f : smax < frente - 0.05f) continue;
                }
                quadsTextura++;
                for (int k = 0; k < 4; k++) {
                    int j = i + k;
                    // The tint and fade scale only colour; alpha keeps its captured value.
                    vc.m_5954_(X[j], Y[j], Z[j], CR[j] * kr * apaga, CG[j] * kg * apaga, CB[j] * kb * apaga, CA[j],
                            U[j], V[j], OV[j], LZ[j], NX[j], NY[j], NZ[j]);
                }
            }
            // Flushes the batch for tipo and then the whole source, so the quads are drawn before
            // the fog start is restored.
            buffers.m_109912_(tipo);
            buffers.m_109911_();
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Caminho A: luz (máscara + borrões + compositor)
    // -----------------------------------------------------------------------------------------

    private static TextureTarget alvo(TextureTarget t, int w, int h, boolean profundidade, boolean stencil) {
        // Sizes are clamped to at least 1. A depth target whose stencil setting no longer matches
        // is destroyed and rebuilt; a size change only resizes, and linear filtering is reapplied
        // after either.
        w = Math.max(1, w);
        h = Math.max(1, h);
        // Recria o alvo com profundidade se o uso de stencil mudou.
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

    /** Desenha a malha capturada no alvo da máscara com o shader MASCARA. */
    private static void mascara(RenderTarget main, int nq, float t, float frente,
                                float frenteAdeus, boolean adeus) {
        int W = main.f_83915_, H = main.f_83916_;
        boolean st = main.isStencilEnabled();
        // The mask matches the main size and stencil setting. The blur levels round up: W=1921
        // gives 961, 481 and 241.
        mascara = alvo(mascara, W, H, true, st);
        b0 = alvo(b0, (W + 1) / 2, (H + 1) / 2, false, false);
        b1a = alvo(b1a, (W + 1) / 2, (H + 1) / 2, false, false);
        b1b = alvo(b1b, (W + 1) / 2, (H + 1) / 2, false, false);
        b2a = alvo(b2a, (W + 3) / 4, (H + 3) / 4, false, false);
        b2b = alvo(b2b, (W + 3) / 4, (H + 3) / 4, false, false);
        b3a = alvo(b3a, (W + 7) / 8, (H + 7) / 8, false, false);
        b3b = alvo(b3b, (W + 7) / 8, (H + 7) / 8, false, false);

        // Copia a profundidade do jogo para o alvo da máscara.
        GlStateManager._glBindFramebuffer(36008, main.f_83920_); // GL_READ_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36009, mascara.f_83920_); // GL_DRAW_FRAMEBUFFER
        GlStateManager._glBlitFrameBuffer(0, 0, W, H, 0, 0, W, H, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);

        // Only colour is cleared, which keeps the depth just copied.
        mascara.m_83947_(true);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);

        ShaderInstance s = InvocacaoShaders.MASCARA;
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        final float EG = 32000f;
        // Os canais de overlay e luz levam a pose de repouso e a altura normalizada (×256 / ×32000).
        int nl = 0;
        for (int q = 0; q < nq; q++) {
            int i = q * 4;
            // During the farewell, quads whose lowest vertex is above frenteAdeus + 0.05 are left
            // out, a wider margin than textura's 0.03.
            if (adeus && Math.min(Math.min(s(i), s(i + 1)), Math.min(s(i + 2), s(i + 3)))
                    > frenteAdeus + 0.05f) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                int j = i + k;
                // Colour is forced to white with the captured alpha. For example, RX=1.5 is sent
                // as 384, RY=32.3 as 8269, and s=0.5 as 16000 in the light channel.
                bb.m_5483_(X[j], Y[j], Z[j])
                        .m_85950_(1f, 1f, 1f, CA[j])
                        .m_7421_(U[j], V[j])
                        .m_7122_(Math.round(RX[j] * 256f), Math.round(RZ[j] * 256f))
                        .m_7120_(Math.round(Math.max(-EG, Math.min(EG, RY[j] * 256f))), Math.round(s(j) * EG))
                        .m_5601_(NX[j], NY[j], NZ[j])
                        .m_5752_();
            }
            nl++;
        }
        quadsLuz = nl;
        BufferBuilder.RenderedBuffer malha = bb.m_231175_();

        // The captured vertices already carry the pose transform, so the model-view is set to
        // identity while drawing them.
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setShader(() -> s);
            RenderSystem.setShaderTexture(0, ShenlongRenderer.TEXTURE);
            s.m_173356_("Tempo").m_5985_(t);
            s.m_173356_("Casca").m_5805_(frente, 0.006f, 0.55f, frenteAdeus);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            // LEQUAL against the copied game depth lets world geometry hide parts of the mask.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            BufferUploader.m_231202_(malha);
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            // The finally block rebinds main, so later drawing never lands in the mask by
            // accident.
            main.m_83947_(true);
        }
    }

    /** Cadeia de borrões sobre a máscara. */
    private static void borroes(RenderTarget main, boolean reduzido) {
        int W = main.f_83915_, H = main.f_83916_;
        // For example, a height of 1080 gives k=1.2, so the first blur step is 0.72 of a texel at
        // b0's size.
        float k = H / 900f; // passo proporcional à altura da tela
        // The first pass shrinks the full-screen mask into b0, using the screen's texel size.
        passe(b0, InvocacaoShaders.REDUZ, mascara.m_83975_(), "Texel", 1f / W, 1f / H);
        // Each level blurs horizontally into its a target, then vertically into its b target,
        // using the previous b target as the source.
        passe(b1a, InvocacaoShaders.BORRAO, b0.m_83975_(), "Passo", 0.6f * k / b0.f_83915_, 0f);
        passe(b1b, InvocacaoShaders.BORRAO, b1a.m_83975_(), "Passo", 0f, 0.6f * k / b0.f_83916_);
        passe(b2a, InvocacaoShaders.BORRAO, b1b.m_83975_(), "Passo", 0.8f * k / b2a.f_83915_, 0f);
        passe(b2b, InvocacaoShaders.BORRAO, b2a.m_83975_(), "Passo", 0f, 0.8f * k / b2a.f_83916_);
        if (!reduzido) {
            passe(b3a, InvocacaoShaders.BORRAO, b2b.m_83975_(), "Passo", 1.1f * k / b3a.f_83915_, 0f);
            passe(b3b, InvocacaoShaders.BORRAO, b3a.m_83975_(), "Passo", 0f, 1.1f * k / b3a.f_83916_);
        } else {
            // Leaving b3b stale would feed last frame's data to the compositor, so it is cleared
            // instead.
            b3b.m_83947_(true); // o compositor lê b3b: limpa em vez de borrar
            RenderSystem.clearColor(0f, 0f, 0f, 0f);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        }
        main.m_83947_(true);
    }

    /**
     * Binds and clears the target, then sets the source sampler and one named two-component
     * uniform. It applies the shader, draws a full-screen quad and clears the shader again.
     */
    private static void passe(TextureTarget alvo, ShaderInstance s, int fonte, String nome, float x, float y) {
        alvo.m_83947_(true);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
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

    /** Compositor: corpo e halos sobre a tela (premultiplicado), depois grava a profundidade da máscara. */
    private static void compor(RenderTarget main, float t, float luz, float calor, float borda,
                               float quase, float cauda, float frenteAdeus, float brilhoAdeus) {
        // compor reads all five textures: mask colour and depth, plus the b1b, b2b and b3b blur
        // levels.
        main.m_83947_(true);
        org.joml.Matrix4f proj = RenderSystem.getProjectionMatrix();

        ShaderInstance s = InvocacaoShaders.CORPO;
        s.m_173350_("Mascara", mascara.m_83975_());
        s.m_173350_("Profundidade", mascara.m_83980_());
        s.m_173350_("Borrao", b1b.m_83975_());
        s.m_173350_("Halo", b2b.m_83975_());
        s.m_173350_("Amplo", b3b.m_83975_());
        s.m_173356_("Tela").m_7971_(main.f_83915_, main.f_83916_);
        s.m_173356_("Luz").m_5805_(luz, calor, borda, quase);
        s.m_173356_("Tempo").m_5805_(t,
                cauda,
                frenteAdeus,
                brilhoAdeus);
        // Passes the projection's m22 and m32 entries, which relate depth values to distance.
        s.m_173356_("Proj").m_7971_(proj.m22(), proj.m32());
        s.m_173356_("Veu").m_5985_(veuAgora);
        s.m_173356_("Macio").m_5985_(macioAgora);
        s.m_173363_();
        RenderSystem.enableBlend();
        // Colour blends as premultiplied; the main target's alpha is left unchanged (ZERO, ONE).
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        quadro();
        s.m_173362_();
        // Grava só a profundidade (cor bloqueada) a partir da máscara.
        ShaderInstance p = InvocacaoShaders.CORPO_PROF;
        p.m_173350_("Mascara", mascara.m_83975_());
        p.m_173350_("Profundidade", mascara.m_83980_());
        // The second pass writes depth with GL_ALWAYS and colour masked off, so later geometry is
        // depth-tested against the body. Colour mask and LEQUAL are then restored.
        p.m_173356_("Luz").m_5805_(luz, 0f, 0f, 1f);
        p.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        quadro();
        p.m_173362_();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /**
     * Draws one quad covering clip space from −1 to 1, with UVs from 0 to 1.
     */
    private static void quadro() {
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bb.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
        bb.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
        bb.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
        bb.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231209_(bb.m_231175_());
    }

    /**
     * Called after each light-path attempt, including failures. It also rebinds main when main is
     * present.
     */
    private static void restaurar(RenderTarget main) {
        // Devolve o estado de render ao padrão do jogo.
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.colorMask(true, true, true, true);
        if (main != null) main.m_83947_(true);
    }

    private static void quebrar(Throwable falha) {
        // Only the first failure is logged; quebrado then stays set until liberar clears it.
        if (!quebrado) {
            LogUtil.warn(Env.CLIENT,
                    "Invocação v3: o corpo de luz desligou na sessão (o dragão aparece com textura): {}",
                    falha.toString());
        }
        quebrado = true;
    }

    public static void liberar() {
        // When called off the render thread, this queues itself for the render thread and returns
        // without freeing anything.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(InvocacaoCorpo::liberar);
            return;
        }
        for (TextureTarget t : new TextureTarget[]{mascara, b0, b1a, b1b, b2a, b2b, b3a, b3b}) {
            if (t != null) t.m_83930_();
        }
        // Nulling the fields makes alvo create fresh targets; clearing quebrado lets the light
        // path try again.
        mascara = b0 = b1a = b1b = b2a = b2b = b3a = b3b = null;
        quebrado = false;
    }

    /** Estados de blend aditivo e premultiplicado para um shader. */
    static final class ChampionsBlendAdd {
        private ChampionsBlendAdd() {}

        static void preparar(ShaderInstance s) {
            ChampionsBlend.prime(() -> s);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> s);
        }

        static void premultiplicado(ShaderInstance s) {
            ChampionsBlend.prime(() -> s);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> s);
        }
    }
}
