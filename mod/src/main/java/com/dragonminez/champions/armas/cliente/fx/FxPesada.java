package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.logica.Lutador;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Efeitos das armas pesadas: crateras com malha rachada desenhada por shader, pedras-cubo
 * balísticas, poeira no chão, sulcos de arrasto e o brilho de carga da lâmina.
 */
public final class FxPesada {

    private FxPesada() {}

    private static final Random RND = new Random();

    private static double rnd(double a, double b) {
        return a + RND.nextDouble() * (b - a);
    }

    // MALHA DE CRATERAS — geometria no mundo desenhada com shader.
    // A forma muda a cada cratera: cada fenda-galho vai pra um lado, tem comprimento sorteado
    // e pode ramificar — rachaduras assimétricas vistas de cima.
    static final class Cratera {
        // memória fixa, reciclada: até 6144 vértices (x,y,z) e seus uv
        final float[] pos = new float[18432];

        final float[] uv = new float[12288];
        int nVert;
        VertexBuffer buffer;
        boolean viva, forte;
        double x, y, z, r, idade, vida;

        /**
         * Builds the mesh in local coordinates around the origin at y=0, then stores the world
         * centre. That centre is applied at draw time through vistaAncora. Strong craters use 11
         * branches, width 0.16 and a 3200 → 4200 ms life; weak ones use 8 branches, width 0.12 and
         * 3200 ms.
         */
        void abrir(double cx, double cy, double cz, double raio, boolean f) {
            nVert = 0;
            // galhos-fenda partem do centro em direções espalhadas
            int n = f ? 11 : 8;
            for (int i = 0; i < n; i++) {
                // Base spacing is 2π/n, e.g. 0.785 rad for n=8. With at most ±0.25 of jitter each,
                // neighbours can shift by 0.5 at most, so branches never swap order around the
                // circle.
                galho(0, 0, i / (double) n * Math.PI * 2 + rnd(-.25, .25),
                        raio * rnd(0.55, 0.95), 0, f ? .16 : .12, 0, raio);
            }
            x = cx;
            // Lifted 0.015 above the impact height so the flat mesh is not coplanar with the
            // ground.
            y = cy + 0.015;
            z = cz;
            r = raio;
            forte = f;
            idade = 0;
            // Ages are in ms; quadro adds dt, which is in ms.
            vida = f ? 4200 : 3200;
            viva = true;
            // The upload happens here, so abrir must run in the drawing pass. That is why impacto
            // only queues requests in PEDIDAS, and desenhar opens them.
            subir();
        }

        // galho-fenda: anda em torções, afina da raiz pra ponta e pode ramificar uma vez —
        // d = distância relativa ao raio (0 no centro, 1 na borda).
        private void galho(double ax, double az, double ang, double comp, double d0, double w, int nivel, double raio) {
            double px = ax, pz = az, d = d0, a = ang;
            // 4 to 6 steps per branch.
            int passos = 4 + RND.nextInt(3);
            double passo = comp / passos;
            for (int i = 0; i < passos; i++) {
                a += rnd(-0.55, 0.55); // rachadura não segue em linha reta
                double qx = px + Math.cos(a) * passo, qz = pz + Math.sin(a) * passo;
                // d grows with path length, not straight-line distance from the centre, so a
                // twisting branch reaches 1 before it reaches the rim. The clamp keeps uv.x within
                // 0..1.
                double d1 = Math.min(1, d + passo / raio);
                // Width tapers linearly from w to 0 along the branch. The +0.004 on w1 keeps the
                // tip from collapsing to a line. With w=0.16 and 4 steps, the first piece runs
                // 0.16→0.124 and the last 0.04→0.004.
                double w0 = w * (1 - i / (double) passos);
                double w1 = w * (1 - (i + 1) / (double) passos) + 0.004;
                fita(px, pz, qx, qz, d, d1, w0, w1);
                // Only level-0 branches fork, so the recursion is at most one deep. A child
                // inherits d1 so its uv keeps counting from the fork. It is 25–45% of the parent
                // length and 0.55 of the current root width.
                if (nivel < 1 && RND.nextDouble() < 0.45) {
                    galho(qx, qz, a + rnd(-1.1, 1.1), comp * rnd(0.25, 0.45), d1, w0 * 0.55, nivel + 1, raio);
                }
                px = qx;
                pz = qz;
                d = d1;
            }
        }

        // fita de um ponto ao outro em 4 tris com linha central; uv = (d, 0 na borda / 1 no meio)
        private void fita(double ax, double az, double bx, double bz, double d0, double d1, double w0, double w1) {
            // Each fita writes 12 vertices, and a segment that would not fit is dropped silently.
            // The cap is 6144 / 12 = 512 segments. The worst strong crater needs 11 branches × 6
            // steps × (1 + 6 child steps) = 462, so it fits.
            if (nVert + 12 > pos.length / 3) return;
            double dx = bx - ax, dz = bz - az, l = Math.hypot(dx, dz);
            // With zero length, dx and dz are also zero. The normal becomes (0,0), giving a
            // degenerate ribbon instead of a division by zero.
            if (l == 0) l = 1;
            double nx = -dz / l, nz = dx / l;
            double[] q0 = {ax + nx * w0, az + nz * w0, d0, 0},
                    q1 = {ax - nx * w0, az - nz * w0, d0, 0},
                    q2 = {bx - nx * w1, bz - nz * w1, d1, 0},
                    q3 = {bx + nx * w1, bz + nz * w1, d1, 0},
                    m0 = {ax, az, d0, 1},
                    m1 = {bx, bz, d1, 1};
            tri(q0, m0, m1);
            tri(q0, m1, q3);
            tri(m0, q1, q2);
            tri(m0, q2, m1);
        }

        /**
         * No bounds check here; fita reserves room for all 12 vertices before calling.
         */
        private void tri(double[] a, double[] b, double[] c) {
            for (double[] v : new double[][] {a, b, c}) {
                pos[nVert * 3] = (float) v[0];
                pos[nVert * 3 + 1] = 0;
                pos[nVert * 3 + 2] = (float) v[1];
                uv[nVert * 2] = (float) v[2];
                uv[nVert * 2 + 1] = (float) v[3];
                nVert++;
            }
        }

        // envia a malha plana (y=0) pro VertexBuffer
        private void subir() {
            BufferBuilder b = FxGl.fita(12);
            for (int i = 0; i < nVert; i++) {
                b.m_5483_(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2])
                        .m_7421_(uv[i * 2], uv[i * 2 + 1]).m_5752_();
            }
            // Created once per slot and re-uploaded every time the slot is recycled.
            if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            buffer.m_85921_();
            buffer.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Four reusable slots. craterIdx cycles through them, so a fifth crater overwrites the oldest
     * even while it is still alive.
     */
    static final Cratera[] CRATERAS = {new Cratera(), new Cratera(), new Cratera(), new Cratera()};
    static int craterIdx;
    // pedidos de cratera, abertos no próximo desenho
    private static final double[][] PEDIDAS = new double[4][5]; // x,y,z,r,forte
    private static int nPedidas;

    // PEDRAS-CUBO — partículas balísticas: atiradas com força, giram no ar,
    // batem no chão na altura do impacto, quicam uma vez e ficam paradas até a vida acabar
    static final int N_PEDRAS = 72, N_POEIRA = 40, N_SULCO = 160;
    // x,y,z,vx,vy,vz,rx,ry,rz,vrx,vry,vrz,escala,idade
    static final double[][] PEDRA = new double[N_PEDRAS][14];
    static final double[] PEDRA_VIDA=new double[N_PEDRAS], PEDRA_CHAO=new double[N_PEDRAS];
    static final int[] PEDRA_COR=new int[N_PEDRAS];
    static final boolean[] PEDRA_VIVA=new boolean[N_PEDRAS],PEDRA_QUICOU=new boolean[N_PEDRAS];
    static int pedraIdx;
    /**
     * Colour comes from the slot index, not a random draw.
     */
    private static final int[] CORES_PEDRA = {0x6D6359, 0x5A5048, 0x7C7266, 0x4A423B};

    // poeira: x, z, dx, dz (direção), y, distância inicial, distância final, tamanho, idade, vida, viva
    static final double[][] POEIRA = new double[N_POEIRA][11];
    static int poeiraIdx;

    // sulcos: segmentos riscados no chão pelo arrasto da arma, cada um com seu ciclo.
    // x0,y0,z0,x1,y1,z1,idade,vida,viva
    static final double[][] SULCO = new double[N_SULCO][9];
    static int sulcoIdx;

    /**
     * Each entry holds the last tip position per entity. A zero in slot 3 means the next riscar
     * only re-anchors.
     */
    private static final Int2ObjectOpenHashMap<double[]> ANT = new Int2ObjectOpenHashMap<>(); // x,y,z,ativo

    /**
     * Holds the time of the last dust burst in ms. It starts at 0, so the first burst fires right
     * away.
     */
    private static final Int2ObjectOpenHashMap<double[]> FAIS = new Int2ObjectOpenHashMap<>(); // momento da última poeira

    /**
     * Overwrites ring slots in order, so n above 72 overwrites stones from the same call. Speeds
     * are per second: horizontal 1.2–3.4 × forca, vertical 3.5–7.5 × forca.
     */
    static void lancarPedras(double x, double y, double z, double r, int n, double forca) {
        for (int k = 0; k < n; k++) {
            int i = pedraIdx++ % N_PEDRAS;
            double[] p = PEDRA[i];
            double a = rnd(0, Math.PI * 2), d = rnd(0, r * 0.45);
            double fora = rnd(1.2, 3.4) * forca;
            p[0] = x + Math.cos(a) * d;
            p[1] = y + 0.05;
            p[2] = z + Math.sin(a) * d; // nasce no chão mesmo, dentro da cratera
            p[3] = Math.cos(a) * fora;
            p[4] = rnd(3.5, 7.5) * forca;
            p[5] = Math.sin(a) * fora;
            p[6] = p[7] = p[8] = 0;
            p[9] = rnd(-14, 14); p[10] = rnd(-14, 14); p[11] = rnd(-14, 14);
            // Scale is 0.06–0.20, and 20% bigger when forca exceeds 1.
            p[12] = rnd(0.06, 0.20) * (forca > 1.0 ? 1.2 : 1.0);
            p[13] = 0;
            PEDRA_VIDA[i] = rnd(1100, 1700);
            PEDRA_CHAO[i] = y;
            PEDRA_QUICOU[i] = false;
            PEDRA_VIVA[i] = true;
            PEDRA_COR[i] = CORES_PEDRA[i % 4];
        }
    }

    /**
     * Puffs are evenly spread around the circle with ±0.2 rad of jitter. Each travels from
     * 0.10–0.35 out to 55–90% of r. Size grows with r, but r/2 is floored at 0.6, so the drag dust
     * at r 0.45 uses 0.6.
     */
    static void abrirPoeira(double x, double y, double z, double r, int n) {
        for (int k = 0; k < n; k++) {
            double[] p = POEIRA[poeiraIdx++ % N_POEIRA];
            double a = k / (double) n * Math.PI * 2 + rnd(-0.2, 0.2);
            p[0] = x;
            p[1] = z;
            p[2] = Math.cos(a);
            p[3] = Math.sin(a);
            p[4] = y;
            p[5] = rnd(0.10, 0.35);
            p[6] = r * rnd(0.55, 0.9);
            p[7] = rnd(0.45, 0.80) * Math.max(0.6, r / 2.0);
            p[8] = 0;
            p[9] = rnd(700, 1100);
            p[10] = 1;
        }
    }

    /**
     * Per-entity state machine. The first call only stores an inactive anchor, and a call while
     * inactive re-anchors and activates. So for a new entity, or right after pararRisco, the first
     * groove segment appears on the next call after that.
     */
    static void riscar(int id, double x, double y, double z) {
        double[] a = ANT.get(id);
        if (a == null) {
            ANT.put(id, new double[] {x, y, z, 0});
            return;
        }
        if (a[3] == 0) {
            a[0] = x;
            a[1] = y;
            a[2] = z;
            a[3] = 1;
            return;
        }
        double dx = x - a[0], dz = z - a[2];
        double l = Math.hypot(dx, dz);
        // passo curto demais ou salto grande entre quadros não vira sulco: só atualiza o ponto
        if (l < 0.02 || l > 1.2) {
            a[0] = x;
            a[1] = y;
            a[2] = z;
            return;
        }
        double[] s = SULCO[sulcoIdx++ % N_SULCO];
        s[0] = a[0];
        s[1] = Math.max(a[1], y); // as duas pontas usam a maior das duas alturas
        s[2] = a[2];
        s[3] = x;
        s[4] = Math.max(a[1], y);
        s[5] = z;
        s[6] = 0; s[7] = 2600; // ciclo do risco
        s[8] = 1;
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    static void pararRisco(int id) {
        double[] a = ANT.get(id);
        if (a != null) a[3] = 0;
    }

    // CARGA ESCALONADA (nível 0..3). Cada nível pulsa numa frequência própria, com cor,
    // intensidade e largura próprias. Nível 3 (máx) ganha tremor extra.
    static final int[] COR_NIVEL = {0,0xFFC45A,0xFFF0B0,0xFF2A1A};
    private static final double[] FREQ = {0, 3.5, 6.0, 11.0};   // pulsos/seg por nível
    private static final double[] INTENS = {0, 0.60, 0.90, 1.15};
    private static final double[] LARG = {0, 0.16, 0.20, 0.26};

    /**
     * estrelaT below 0 means no star. Otherwise it holds the star's start time in ms.
     */
    static final class Brilho { double intens, larg; int cor; boolean vis; double estrelaT = -1;
        // lâmina do último quadro (x0,y0,z0,x1,y1,z1)
        final double[] lam = new double[6]; }
    /**
     * The map finds a glow by entity, and the list lets desenhar iterate without iterators. Only
     * brilho() adds entries, and it always adds to both.
     */
    private static final Int2ObjectOpenHashMap<Brilho> BRILHOS = new Int2ObjectOpenHashMap<>();
    private static final ArrayList<Brilho> LISTA_BRILHO = new ArrayList<>();

    private static Brilho brilho(int e) {
        Brilho b = BRILHOS.get(e);
        if (b == null) {
            b = new Brilho();
            BRILHOS.put(e, b);
            LISTA_BRILHO.add(b);
        }
        return b;
    }

    static void impacto(ArmasCtx ctx, double x, double y, double z, double r, boolean forte, boolean participa) {
        // The crater is only queued if there is room, but stones, dust and trauma always happen.
        // Strong gives 26 stones at force 1.25 and 18 dust puffs; normal gives 16, 1.0 and 12.
        if (nPedidas < PEDIDAS.length) {
            double[] p = PEDIDAS[nPedidas++];
            p[0] = x;
            p[1] = y;
            p[2] = z;
            p[3] = r;
            p[4] = forte ? 1 : 0;
        }
        lancarPedras(x, y, z, r, forte ? 26 : 16, forte ? 1.25 : 1.0);
        abrirPoeira(x, y, z, r, forte ? 18 : 12);
        ctx.trauma(forte ? 0.55f : 0.35f, participa);
    }

    /**
     * dt is in ms, and s converts it to seconds for the physics. Crater meshes only age here.
     */
    static void quadro(ArmasCtx ctx, double dt, double agoraMs) {
        double s = dt / 1000.0;
        // crateras: envelhecem até o fim da vida (recicladas)
        for (Cratera c : CRATERAS) {
            if (c.viva) {
                c.idade += dt;
                if (c.idade >= c.vida) c.viva = false;
            }
        }
        // pedras-cubo: voo balístico, quique único no chão, depois ficam paradas
        for (int i = 0; i < N_PEDRAS; i++) {
            if (!PEDRA_VIVA[i]) continue;
            double[] p = PEDRA[i];
            p[13] += dt;
            // Gravity is 22 units/s² and s is in seconds. A stone launched at vy 5 peaks after
            // about 0.23 s, roughly 0.57 above its start.
            p[4] -= 22.0 * s; // gravidade
            p[0] += p[3] * s;
            p[1] += p[4] * s;
            p[2] += p[5] * s;
            p[6] += p[9] * s;
            p[7] += p[10] * s;
            p[8] += p[11] * s;
            // Contact happens when the cube's lowest point at half its scale touches the impact
            // height stored at launch. Rotation is ignored, and terrain is not sampled.
            if (p[1] < PEDRA_CHAO[i] + p[12] * 0.5) {
                p[1] = PEDRA_CHAO[i] + p[12] * 0.5;
                // A stone bounces once, and only when falling faster than 1.5. For example, vy −6
                // becomes +1.92 with horizontal and spin speeds halved. Every later contact zeroes
                // all motion, which also cancels the gravity added in that frame.
                if (!PEDRA_QUICOU[i] && p[4] < -1.5) {
                    // um quique curto — depois disso a pedra não volta a rodar no chão
                    p[4] *= -0.32;
                    p[3] *= 0.5;
                    p[5] *= 0.5;
                    p[9] *= 0.5;
                    p[10] *= 0.5;
                    p[11] *= 0.5;
                    PEDRA_QUICOU[i] = true;
                } else {
                    p[3] = 0;
                    p[4] = 0;
                    p[5] = 0;
                    p[9] = 0;
                    p[10] = 0;
                    p[11] = 0;
                }
            }
            // Life counts from launch, so it includes flight time.
            if (p[13] >= PEDRA_VIDA[i]) PEDRA_VIVA[i] = false;
        }
        // poeira e sulcos: só envelhecem
        for (double[] p : POEIRA) if (p[10] > 0) {
            p[8] += dt;
            if (p[8] >= p[9]) p[10] = 0;
        }
        for (double[] q : SULCO) if (q[8] > 0) { q[6] += dt; if (q[6] >= q[7]) q[8] = 0; }

        // brilhos e arrastos a partir dos corpos vivos
        for (ArmasCorpo c : ctx.corpos()) {
            Lutador l = c.L;
            Brilho b = BRILHOS.get(c.entidade);
            // No fighter, a style other than "pesada", or an invalid blade hides the glow and
            // breaks the groove. This keeps the next segment from spanning the time the weapon was
            // not tracked.
            if (l == null || !"pesada".equals(ctx.estiloDe(c)) || !c.laminaValida) {
                if (b != null) b.vis = false;
                pararRisco(c.entidade);
                continue;
            }
            if (b == null) b = brilho(c.entidade);
            // Copied each frame so drawing uses this frame's blade.
            System.arraycopy(c.lamina, 0, b.lam, 0, 6);
            double t = agoraMs;
            if (l.carregando && l.cargaNivel > 0) {
                // Levels above 3 reuse the level-3 table entries. Index 0 of the tables is never
                // read.
                int n = Math.min(3, l.cargaNivel);
                double f = FREQ[n];
                // The pulse swings between 0.5 and 1.0 of the level's intensity. At level 2 (6 Hz)
                // that gives 0.45–0.90.
                double puls = 0.75 + 0.25 * Math.sin(t / 1000.0 * Math.PI * 2 * f);
                // The level-3 tremor is redrawn every frame in the range 0.85–1.15. Intensity can
                // reach 1.15 × 1.15 ≈ 1.32, which is why desenhar clamps alpha to 1.
                double trem = (n >= 3) ? (0.85 + 0.3 * RND.nextDouble()) : 1.0;
                b.intens = INTENS[n] * puls * trem;
                b.cor = COR_NIVEL[n];
                b.larg = LARG[n];
                b.vis = true;
            } else if (l.carregando) {
                b.intens = 0.25 + 0.15 * Math.sin(t / 90.0);
                b.cor = 0xFFB040;
                b.larg = 0.12;
                b.vis = true;
            } else if (l.cargaGuardada > 0) {
                b.intens = 0.35 + 0.25 * Math.sin(t / 120.0);
                b.cor = 0x8FD8FF;
                b.larg = 0.14;
                b.vis = true;
            } else {
                b.vis = false;
            }
            // o ARRASTO RISCA: a ponta da arma risca o chão dentro da janela de arrasto do clipe.
            FxKiCalc.Info dl = FxDados.info(c.clipeVis);
            // The clip window bounds arrastoDe and arrastoAte are in units of tVis / 50.
            double tt = c.tVis / 50.0;
            if (dl != null && dl.temArrasto() && tt >= dl.arrastoDe && tt <= dl.arrastoAte) {
                // Takes x and z from the blade tip but y from the body, so the groove lies at foot
                // height rather than at the tip.
                riscar(c.entidade, c.lamina[3], c.y, c.lamina[5]);
                double[] fa = FAIS.get(c.entidade);
                if (fa == null) {
                    fa = new double[1];
                    FAIS.put(c.entidade, fa);
                }
                // no máximo uma leva de poeira a cada 90 ms
                if (agoraMs - fa[0] > 90) {
                    fa[0]=agoraMs;
                    abrirPoeira(c.lamina[3],c.y,c.lamina[5],0.45,2);
                }
            } else {
                pararRisco(c.entidade);
            }
        }
    }

    static void evento(ArmasCtx ctx, ArmasEv e) {
        switch (e.tipo) {
            case 23 -> {
                // A value ≤ 0 falls back to radius 2.0, and a radius of 2.5 or more makes the
                // impact strong.
                double r = e.valor > 0 ? e.valor : 2.0;
                impacto(ctx, e.x, e.y, e.z, r, r >= 2.5, ctx.participa(e.de, e.para));
            }
            case 24 -> FxAfx.anel(e.x, e.y, e.z, 0xFF8A2A, 220, 0.55);
            case 25 -> {
                // a ARMA ACENDE MAIS a cada degrau: o clarão (na ponta da lâmina) e as
                // faíscas escalam junto; no nível máximo sai um anel no chão.
                // (o pulso contínuo de cada nível — freq/cor/brilho — fica em quadro()).
                ArmasCorpo c=e.corpoDe; int n=(int)Math.max(1,e.valor);
                if(c!=null&&c.laminaValida){
                    int cor=COR_NIVEL[Math.min(3,n)];
                    double[]l=c.lamina;
                    FxAfx.clarao(l[3],l[4],l[5],160+60*n,0.15,0.7+0.35*n,cor,1.0);
                    FxAfx.faiscas(l[3],l[4],l[5],6+4*n,2.5+n,0,1,0,1.6,n>=3?0:2);
                    if(n>=3)FxAfx.anelChao(c.x,c.y,c.z,0xFF3A20,420,1.4);
                }
                // Trauma at level 3 applies even when there is no body or the blade is invalid.
                if(n>=3)ctx.trauma(0.25f,ctx.participa(e.de));
            }
            case 45 -> {
                ArmasCorpo c = e.corpoDe;
                if (c != null && c.laminaValida)
                    FxAfx.clarao(c.lamina[3], c.lamina[4], c.lamina[5], 220, 0.1, 0.8, 0x8FD8FF, 1.0);
            }
            default -> {}
        }
    }

    static void fxCena(ArmasCtx ctx, String id, JsonObject j, int atk, double[] p, double agoraMs) {
        // −1 marks a missing "raio". Any value ≤ 0, including one from the JSON, makes each case
        // use its own default.
        double raio = j != null && j.has("raio") ? j.get("raio").getAsDouble() : -1;
        switch (id) {
            case "cratera" -> {
                if (p != null)
                    impacto(ctx, p[0], p[1], p[2], raio > 0 ? raio : 2.4, true, ctx.participa(atk));
            }
            case "pedras" -> {
                boolean poucas = j != null && j.has("poucas") && j.get("poucas").getAsBoolean();
                if (p != null)
                    lancarPedras(p[0], p[1], p[2], raio > 0 ? raio : 1.5, poucas ? 8 : 22, poucas ? 0.7 : 1.2);
            }
            case "poeira" -> {
                if (p != null)
                    abrirPoeira(p[0], p[1], p[2], raio > 0 ? raio : 1.0, 10);
            }
            case "brilho_alto" -> {
                // clarão na ponta da lâmina e início da estrela desenhada em desenhar()
                ArmasCorpo c=ArmasCtx.get().corpo(atk); Brilho b=brilho(atk);
                if(c!=null&&c.laminaValida){System.arraycopy(c.lamina,0,b.lam,0,6);
                FxAfx.clarao(c.lamina[3],c.lamina[4],c.lamina[5],600,0.2,1.6,0xFFF2C0,1.0);}
                b.estrelaT=agoraMs;
            }
            default -> {}
        }
    }

    // ====================================================================================
    // DESENHO
    // ====================================================================================

    private static final Matrix4f MV = new Matrix4f(), tmp = new Matrix4f();
    private static final Matrix3f N3 = new Matrix3f();
    private static final BlockPos.MutableBlockPos BP = new BlockPos.MutableBlockPos();

    static void desenhar(double agoraMs) {
        for (int i = 0; i < nPedidas; i++) {
            double[] q = PEDIDAS[i];
            CRATERAS[craterIdx++ % CRATERAS.length].abrir(q[0], q[1], q[2], q[3], q[4] > 0);
        }
        nPedidas = 0;
        boolean algum = false;
        for (Cratera c : CRATERAS) algum |= c.viva;

        // --- POÇA escura no chão sob cada cratera ---
        if (algum && FxSprite.comecar(5, true)) {
            for (Cratera c : CRATERAS) if (c.viva) {
                // Fades over the last 900 ms. With a 3200 ms life, fading starts at 2300.
                double fim = Math.max(0, (c.idade - (c.vida - 900)) / 900.0);
                // Radius is 0.42 of the crater's, placed 0.003 below the mesh. Alpha ramps in over
                // 80 ms.
                FxSprite.chao(c.x, c.y - 0.003, c.z, c.r * 0.42, 0.07058824f, 0.05490196f, 0.039215688f,
                        (float) (0.85 * (1 - fim) * Math.min(1, c.idade / 80.0)));
            }
            FxSprite.terminar();
        }

        // --- malha rachada no mundo, blend pré-multiplicado ---
        if (algum && FxGl.pronto(12)) {
            ShaderInstance s = FxShaders.programa(12);
            for (Cratera c : CRATERAS) if (c.viva && c.buffer != null) {
                double fim = Math.max(0, (c.idade - (c.vida - 900)) / 900.0);
                // The first value ramps to 1 over 140 ms, the second falls from 1 to 0 over the
                // first 900 ms, and the third is the end fade.
                FxGl.u4(12, 36, (float) Math.min(1, c.idade / 140.0),
                        (float) Math.max(0, 1 - c.idade / 900.0), (float) (1 - fim), 0);
                FxGl.u3(12, 37, 1.0f, 0.42f, 0.08f); // cor da brasa
                // The anchor is the crater centre because the mesh is built around the origin.
                FxGl.vistaAncora(c.x, c.y, c.z, MV);
                if (s.f_173308_ != null) s.f_173308_.m_5679_(MV);
                if (s.f_173309_ != null) s.f_173309_.m_5679_(FxGl.PROJ);
                c.buffer.m_85921_();
                s.m_173363_();
                // polygon offset contra z-fighting com o chão
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(1, 771, 1, 771);
                // Depth writes are off so this translucent mesh does not hide what is drawn later.
                // Culling is off because fita emits triangles with mixed winding.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enablePolygonOffset();
                RenderSystem.polygonOffset(-2, -2);
                c.buffer.m_166882_();
                RenderSystem.polygonOffset(0, 0);
                RenderSystem.disablePolygonOffset();
                s.m_173362_();
            }
            VertexBuffer.m_85931_();
        }

        // --- SULCOS: faixa escura no chão ---
        boolean sulco = false;
        for (double[] q : SULCO) sulco |= q[8] > 0;
        if (sulco && FxSprite.comecar(7, true)) {
            for (double[] q : SULCO) if (q[8] > 0) {
                double fim = Math.max(0, (q[6] - (q[7] - 800)) / 800.0);
                faixaChao(q, 0.035, 28, 23, 18, (float) (0.75 * (1 - fim)), 0.011);
            }
            FxSprite.terminar();
        }
        // Also entered when only grooves are alive, but it only draws craters.
        if ((algum || sulco) && FxSprite.comecar(5, false)) {
            // clarão quente no centro de cada cratera, apagando nos primeiros 500 ms
            for (Cratera c : CRATERAS) if (c.viva) {
                // Fades over 500 ms; weak craters reach 80% of full brightness.
                float a = (float) (Math.max(0, 1 - c.idade / 500.0) * (c.forte ? 1.0 : 0.8) * 0.9);
                FxSprite.chao(c.x, c.y + 0.012, c.z, c.r * 0.55, 1.0f, 0.6666667f, 0.27450982f, a);
            }
            FxSprite.terminar();
        }

        // sulcos recentes: linha quente fina por cima, some em 320 ms
        if (sulco && FxSprite.comecar(7, false)) {
            // The hot line is half the dark band's width and sits 0.013 above it, so it lies on
            // top of the band.
            for (double[] q : SULCO) if (q[8] > 0 && q[6] < 320) {
                faixaChao(q, 0.0175, 255, 122, 42, (float) Math.max(0, 0.9 * (1 - q[6] / 320.0)),
                        0.013);
            }
            FxSprite.terminar();
        }

        // --- POEIRA: nuvens que se afastam do centro e esmaecem ---
        boolean poeira = false;
        for (double[] p : POEIRA) poeira |= p[10] > 0;
        if (poeira && FxSprite.comecar(5, true)) {
            for (double[] p : POEIRA) if (p[10] > 0) {
                double u = Math.min(1, p[8] / p[9]);
                // Ease-out cubic: at u=0.5, e=0.875.
                double e = 1 - Math.pow(1 - u, 3); // avança rápido, assenta longo
                double d = p[5] + (p[6] - p[5]) * e;
                double meio = p[7] * (0.7 + 1.1 * e) * 0.5;
                float a = (float) (0.75 * 0.55 * (1 - u) * Math.min(1, p[8] / 60.0));
                // p[1] holds z and p[4] holds y.
                FxSprite.frente(p[0]+p[2]*d,p[4]+0.15+0.35*e,p[1]+p[3]*d,meio,0.0,
                        0.76862746f,0.7137255f,0.627451f, a);
            }
            FxSprite.terminar();
        }

        // --- caixa de luz na lâmina (respira com a carga) ---
        boolean br = false;
        // A pending star also counts, so the star pass still runs after the glow is hidden.
        for (int i = 0; i < LISTA_BRILHO.size(); i++) {
            Brilho b = LISTA_BRILHO.get(i); br |= b.vis || b.estrelaT >= 0;
        }
        if (br && FxSprite.comecar(7, false)) {
            for (int i = 0; i < LISTA_BRILHO.size(); i++) {
                Brilho b = LISTA_BRILHO.get(i);
                if (!b.vis || b.intens <= 0.01) continue;
                caixaEixo(b.lam, b.larg, 1.06, FxSprite.r(b.cor), FxSprite.g(b.cor), FxSprite.bl(b.cor), (float) Math.min(1, 0.55 * b.intens));
                caixaEixo(b.lam, b.larg * 0.35, 1.01, 1, 1, 1, (float) Math.min(1, 0.8 * b.intens));
            }
            FxSprite.terminar();
        }
        // --- estrela: cresce rápido na ponta da lâmina e some em 900 ms ---
        if (br && FxSprite.comecar(5, false)) {
            for (int i = 0; i < LISTA_BRILHO.size(); i++) {
                Brilho b = LISTA_BRILHO.get(i);
                if (b.estrelaT < 0) continue;
                double u = (agoraMs - b.estrelaT) / 900.0;
                // Clearing estrelaT here is what eventually lets br go false.
                if (u >= 1) {
                    b.estrelaT = -1;
                    continue;
                }
                // k rises from 0 to 1 over the first 15% (135 ms), then falls linearly to 0.
                double k = u < 0.15 ? u / 0.15 : 1 - (u - 0.15) / 0.85;
                FxSprite.frente(b.lam[3], b.lam[4], b.lam[5], (0.25 + 1.4 * k) * 0.5, u * 2.5, 1.0f, 1.0f, 0.9411765f, (float) k);
            }
            FxSprite.terminar();
        }

        pedras();
    }

    // FAIXA de chão do ponto (q0,q1,q2) ao ponto (q3,q4,q5), estendida 0.01 nas pontas e
    // erguida dy contra z-fighting.
    private static void faixaChao(
            double[] q, double meia, int r, int g, int b, float a, double dy) {
        // The side direction (uz, 0, −ux) is horizontal and perpendicular to the segment.
        double dx = q[3] - q[0], dz = q[5] - q[2], l = Math.hypot(dx, dz);
        if (l < 1e-6) return;
        double ux = dx / l, uz = dz / l;
        FxSprite.faixa(q[0] - ux * 0.01, q[1] + dy, q[2] - uz * 0.01,
                q[3] + ux * 0.01, q[4] + dy, q[5] + uz * 0.01, uz, 0.0, -ux,
                meia, r / 255f, g / 255f, b / 255f, a);
    }

    // CAIXA orientada no eixo da lâmina: prisma de seção quadrada (larg × larg), esticado ao
    // longo da lâmina, desenhado como 4 faces laterais.
    private static void caixaEixo(double[] lam, double larg, double esticar, float r, float g, float b, float a) {
        double dx = lam[3] - lam[0], dy = lam[4] - lam[1], dz = lam[5] - lam[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-4) return;
        dx /= l; dy /= l; dz /= l;
        double mx = (lam[0] + lam[3]) / 2.0, my = (lam[1] + lam[4]) / 2.0, mz = (lam[2] + lam[5]) / 2.0;
        double h = l * esticar / 2.0, w = larg / 2.0;
        double ux = -dz, uy = 0, uz = dx; double ul = Math.sqrt(ux*ux+uz*uz); // u = perp na horizontal
        // A vertical blade has no horizontal perpendicular, so the x axis is used instead.
        if (ul < 1e-4) { ux = 1; uz = 0; ul = 1; } ux /= ul; uz /= ul;
        // v = d×u: a terceira direção da seção
        double vx = dy*uz - dz*uy, vy = dz*ux - dx*uz, vz = dx*uy - dy*ux;
        double ax = mx - dx*h, ay = my - dy*h, az = mz - dz*h, bx = mx + dx*h, by = my + dy*h, bz = mz + dz*h;
        for (int k = 0; k < 4; k++) {
            double[] c0 = canto(ux, uz, vx, vy, vz, w, k), c1 = canto(ux, uz, vx, vy, vz, w, (k + 1) % 4);
            FxSprite.quad(ax + c0[0], ay + c0[1], az + c0[2], bx + c0[0], by + c0[1], bz + c0[2],
                    bx + c1[0], by + c1[1], bz + c1[2], ax + c1[0], ay + c1[1], az + c1[2], r, g, b, a);
        }
    }

    /** Quinas da seção do prisma: (±u, ±v) escalado por w; o array devolvido é reaproveitado. */
    private static final double[][] CANTOS = new double[4][3];

    /**
     * k from 0 to 3 walks (+,+), (−,+), (−,−), (+,−), so consecutive k are adjacent corners. Each
     * k has its own array, so c0 and c1 never share one.
     */
    private static double[] canto(double ux, double uz, double vx, double vy, double vz, double w, int k) {
        double s = (k == 0 || k == 3) ? 1 : -1, t = k < 2 ? 1 : -1;
        double[] c = CANTOS[k];
        c[0] = (ux * s + vx * t) * w; c[1] = (vy * t) * w; c[2] = (uz * s + vz * t) * w;
        return c;
    }

    // ====================================================================================
    // PEDRAS: cubos unitários com rotação XYZ e escala por JOML, iluminados pela luz do
    // bloco onde estão; a escala vai a zero no sumiço.
    // ====================================================================================

    private static void pedras() {
        boolean alguma = false;
        for (boolean v : PEDRA_VIVA) alguma |= v;
        if (!alguma) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType rt = RenderType.m_110446_(FxCamada.BRANCO);
        VertexConsumer vc = buf.m_6299_(rt);
        for (int i = 0; i < N_PEDRAS; i++) {
            if (!PEDRA_VIVA[i]) continue;
            double[] p = PEDRA[i];
            // Shrinks to zero over the last 350 ms of life.
            double k = Math.max(0, (p[13] - (PEDRA_VIDA[i] - 350)) / 350.0);
            double s = p[12] * (1 - k); // encolhe até zero nos últimos 350 ms
            if (s <= 0.001) continue;
            MV.set(FxGl.VISTA).translate((float) (p[0] - FxGl.camX),
                    (float) (p[1] - FxGl.camY), (float) (p[2] - FxGl.camZ))
                    .rotateXYZ((float) p[6], (float) p[7], (float) p[8]).scale((float) s);
            MV.normal(N3); // rotação rígida + escala uniforme: a normal da vista serve
            int luz = LevelRenderer.m_109541_(
                    mc.f_91073_, BP.m_122169_(p[0], p[1], p[2]));
            int cor = PEDRA_COR[i];
            cubo(vc, MV, N3, luz, cor >> 16 & 0xff, cor >> 8 & 0xff, cor & 0xff);
        }
        buf.m_109912_(rt);
    }

    private static void cubo(VertexConsumer vc, Matrix4f m,
            Matrix3f n, int luz, int r, int g, int b) {
        // Unit cube centred at the origin, so the scale equals the edge length.
        float h = 0.5f;
        // cada face com a própria normal e UV 0..1
        face(vc, m, n, luz, r, g, b, 1, 0, 0, h,-h,-h, h,h,-h, h,h,h, h,-h,h);
        face(vc, m, n, luz, r, g, b, -1, 0, 0, -h,-h,h, -h,h,h, -h,h,-h, -h,-h,-h);
        face(vc, m, n, luz, r, g, b, 0, 1, 0, -h,h,h, h,h,h, h,h,-h, -h,h,-h);
        face(vc, m, n, luz, r, g, b, 0, -1, 0, -h,-h,-h, h,-h,-h, h,-h,h, -h,-h,h);
        face(vc, m, n, luz, r, g, b, 0, 0, 1, h,-h,h, h,h,h, -h,h,h, -h,-h,h);
        face(vc, m, n, luz, r, g, b, 0, 0, -1, -h,-h,-h, -h,h,-h, h,h,-h, h,-h,-h);
    }

    private static void face(VertexConsumer vc, Matrix4f m,
            Matrix3f n, int luz, int r, int g, int b, float nx,
            float ny, float nz, float ax, float ay, float az, float bx, float by,
            float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        vc.m_252986_(m, ax, ay, az).m_6122_(r, g, b, 255).m_7421_(0, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, nx, ny, nz)
                .m_5752_();
        vc.m_252986_(m, bx, by, bz).m_6122_(r, g, b, 255).m_7421_(1, 0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, nx, ny, nz)
                .m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_6122_(r, g, b, 255).m_7421_(1, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, nx, ny, nz)
                .m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_6122_(r, g, b, 255).m_7421_(0, 1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Clears flags and maps only. Crater buffers and ring indices are kept for reuse.
     */
    static void reiniciar() {
        for (Cratera c : CRATERAS) c.viva = false;
        Arrays.fill(PEDRA_VIVA, false);
        for (double[] p : POEIRA) p[10] = 0;
        for (double[] q : SULCO) q[8] = 0;
        BRILHOS.clear();
        LISTA_BRILHO.clear();
        ANT.clear();
        FAIS.clear();
        nPedidas = 0;
    }
}
