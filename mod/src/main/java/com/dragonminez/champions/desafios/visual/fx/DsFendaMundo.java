package com.dragonminez.champions.desafios.visual.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Fenda vertical no mundo: duas linhas de energia unidas em cima e embaixo (como uma bolha
 * estreita), com preenchimento escuro entre elas, bracos de luz girando por dentro e trincas
 * que saem das bordas. Particulas usam um {@code dono} proprio para limpeza em lote.
 */
@OnlyIn(Dist.CLIENT)
public final class DsFendaMundo {
    private DsFendaMundo() {}

    /** {@code ENTRADA} = abre do nada; {@code SAIDA} = abre, segura e fecha. */
    public enum Modo { ENTRADA, SAIDA }

    private static final int DONO = -77;

    private static boolean ativa;
    private static net.minecraft.world.phys.Vec3 centro = net.minecraft.world.phys.Vec3.f_82478_;
    private static net.minecraft.world.phys.Vec3 lado = new net.minecraft.world.phys.Vec3(1, 0, 0);
    private static net.minecraft.world.phys.Vec3 frente = new net.minecraft.world.phys.Vec3(0, 0, 1);
    private static int cor = 0x6F5BD6;
    private static Modo modo = Modo.ENTRADA;
    private static float t;
    private static final float ALTURA = 1.2f;
    /** Deslocamento horizontal do tronco-linha em cada altura. */
    private static double[] risco = new double[0];

    public static void mostrar(net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 olhaPara, int corTema, int semente, Modo m) {
        ativa = true;
        centro = c;
        // Only the horizontal part of the look direction is kept, so the slit always stands
        // upright.
        net.minecraft.world.phys.Vec3 f = new net.minecraft.world.phys.Vec3(olhaPara.f_82479_ - c.f_82479_, 0, olhaPara.f_82481_ - c.f_82481_);
        // A target straight above or below the center leaves a near-zero vector, so +Z is used
        // instead of normalizing it.
        frente = f.m_82556_() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : f.m_82541_();
        // Horizontal perpendicular to frente, of unit length because frente is.
        lado = new net.minecraft.world.phys.Vec3(-frente.f_82481_, 0, frente.f_82479_);
        cor = corTema;
        modo = m;
        t = 0f;
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.m_216335_(semente);
        // Trajeto sinuoso do corpo da bolha, fixo para esta instancia.
        risco = new double[15];
        for (int i = 0; i < risco.length; i++) {
            // The sine factor is 0 at both ends, so the trunk is centered at the tips. In the
            // middle (i=7) the offset reaches at most ±0.09.
            risco[i] = (r.m_188500_() - 0.5) * 0.18 * Math.sin(Math.PI * i / (risco.length - 1));
        }
        // Trincas laterais que saem das bordas da fenda (sorteadas uma vez).
        TRINCAS.clear();
        // Draw order is part of the shape: risco, then these 9 cracks, use up the seeded
        // generator, so reordering the draws changes the look for every seed.
        for (int i = 0; i < 9; i++) {
            TRINCAS.add(new double[]{
                    (r.m_188500_() * 2 - 1) * 0.95,                       // yBase (posicao na fenda -1..1)
                    0.3 + r.m_188500_() * 0.7,                            // comprimento
                    (r.m_188499_() ? 1 : -1) * (0.35 + r.m_188500_() * 0.9), // lado (sinal) e inclinacao
                    r.m_188500_() * 0.45                                  // atraso em relacao a t
            });
        }
        // Two seeds with the same low byte share an owner, and esconder clears everything under
        // that owner.
        dono = DONO - (semente & 0xff);
    }

    /**
     * t is absolute seconds since the effect began. It is set from outside, and nothing here
     * advances it.
     */
    public static void tempo(float segundos) { t = segundos; }
    public static void esconder() {
        ativa = false;
        // Clears only the owner set by the last call to mostrar.
        DsParticulas.limparDono(dono);
    }

    public static boolean ativa() { return ativa; }
    public static net.minecraft.world.phys.Vec3 centro() { return centro; }

    /** Quanto a fenda esta aberta (0..1). */
    public static float abertura() {
        if (modo == Modo.SAIDA) {
            // SAIDA eases open over 0.3 s, holds until 0.8 s, then closes over 0.6 s and is shut
            // at 1.4 s. At t=1.1 the result is 1 - suave(0.5) = 0.5.
            return t < 0.3f ? suave(t / 0.3f) : (t < 0.8f ? 1f : Math.max(0f, 1f - suave((t - 0.8f) / 0.6f)));
        }
        // ENTRADA: abre do nada e permanece aberta.
        return t < 0.35f ? 0.04f : Math.min(1f, suave((t - 0.35f) / 0.85f));
    }

    private static float suave(float x) {
        // Clamping lets callers pass progress outside 0..1.
        x = Math.max(0f, Math.min(1f, x));
        // Smoothstep 3x²−2x³, flat at both ends. For example, x=0.25 gives 0.15625.
        return x * x * (3f - 2f * x);
    }

    /** Ponto no mundo a partir de coords locais: x lateral, y altura, z na direcao de olhaPara. */
    private static net.minecraft.world.phys.Vec3 em(double x, double y, double z) {
        return centro.m_82549_(lado.m_82490_(x)).m_82520_(0, y, 0).m_82549_(frente.m_82490_(z));
    }

    /** Deslocamento lateral do tronco em uma altura (interpola o trajeto sinuoso). */
    private static double xRisco(double y) {
        // Maps y from -ALTURA..ALTURA onto 0..14; y=0 lands on u=7, the middle sample.
        double u = (y / ALTURA + 1.0) / 2.0 * (risco.length - 1);
        // The clamp to 0..13 keeps i+1 in range, and a y beyond ±ALTURA extrapolates from the end
        // pair. This needs risco of length 2 or more, which holds only after mostrar; tick and
        // desenhar get here only while ativa.
        int i = Math.max(0, Math.min(risco.length - 2, (int) Math.floor(u)));
        double f = u - i;
        return risco[i] * (1 - f) + risco[i + 1] * f;
    }

    // --- Trincas e particulas ---
    private static final List<double[]> TRINCAS = new ArrayList<>(); // {yBase, comprimento, angulo, atraso}
    private static int dono = DONO;

    public static void tick() {
        // ativa is false until mostrar and again after esconder.
        if (!ativa) return;
        net.minecraft.util.RandomSource r = DsParticulas.aleatorio();
        float ab = abertura();
        // Particulas puxadas de fora para dentro da fenda, so durante a abertura (0.9..2.1).
        if (modo == Modo.ENTRADA && t > 0.9f && t < 2.1f) {
            for (int k = 0; k < 4; k++) {
                double a = r.m_188500_() * Math.PI * 2;
                double rr = 2.2 + r.m_188500_() * 2.5; // raio ao redor da fenda
                // Spawns on an ellipse of radius 2.2 to 4.7, squashed to 70% vertically, 0.4 to
                // 2.4 in front.
                net.minecraft.world.phys.Vec3 de = em(Math.cos(a) * rr, Math.sin(a) * rr * 0.7, 0.4 + r.m_188500_() * 2.0);
                // Velocity points at the center, scaled to 7% of the distance.
                DsParticulas.soltar(dono, 60, (byte) 0, de, centro.m_82546_(de).m_82490_(0.07),
                        16f, 0.2f, DsDesenho.argb(0.9f, DsDesenho.mix(cor, 0xFFFFFF, 0.5f)), 0f, 0.02f);
            }
            DsParticulas.atrair(dono, centro, 0.012);
        }
        // Centelhas brancas saindo do corte enquanto ele abre ou fecha.
        if (ab > 0.05f && ab < 0.95f && r.m_188501_() < 0.6f) {
            double y = (r.m_188500_() * 2 - 1) * ALTURA * 0.9;
            net.minecraft.world.phys.Vec3 p = em(xRisco(y), y, 0.05);
            net.minecraft.world.phys.Vec3 v = lado.m_82490_((r.m_188499_() ? 1 : -1) * (0.05 + r.m_188500_() * 0.08))
                    .m_82520_(0, r.m_188583_() * 0.03, 0).m_82549_(frente.m_82490_(0.04));
            DsParticulas.soltar(dono, 60, (byte) 0, p, v, 10f, 0.16f, DsDesenho.argb(1f, 0xFFFFFF), 0.006f, 0.06f);
        }
    }

    public static void desenhar(com.mojang.blaze3d.vertex.PoseStack ps, net.minecraft.client.Camera cam) {
        if (!ativa) return;
        float ab = abertura();
        DsDesenho.Pincel solido = new DsDesenho.Pincel(ps, cam, DsDesenho.solido());
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
        int quente = DsDesenho.mix(cor, 0xFFFFFF, 0.55f);
        // 25 samples give 24 strips; with ALTURA 1.2 each strip spans 0.1 in height.
        int n = 25;
        double largura = 0.55 * ab; // meia-largura MAXIMA do corpo (no meio da altura)
        // 1) Preenchimento escuro entre as duas linhas: faixas que afinam nos extremos,
        //    seguindo o corpo sinuoso.
        if (largura > 0.01) {
            for (int i = 0; i + 1 < n; i++) {
                double y0 = -ALTURA + (2 * ALTURA) * i / (n - 1);
                double y1 = -ALTURA + (2 * ALTURA) * (i + 1) / (n - 1);
                // The width profile (1-(y/H)²)^0.8 is full in the middle and zero at the tips,
                // about 79% at y=0.6. The max(0, ...) avoids a NaN from pow with a negative base.
                double w0 = largura * Math.pow(Math.max(0, 1 - y0 / ALTURA * (y0 / ALTURA)), 0.8);
                double w1 = largura * Math.pow(Math.max(0, 1 - y1 / ALTURA * (y1 / ALTURA)), 0.8);
                double x0 = xRisco(y0), x1 = xRisco(y1);
                // Quase preto, levemente tingido pela cor do tema.
                int escuro = 0xFF000000 | DsDesenho.mix(0x07030D, cor, 0.08f);
                solido.quad(em(x0 - w0, y0, 0), em(x0 + w0, y0, 0), em(x1 + w1, y1, 0), em(x1 - w1, y1, 0), escuro, escuro, escuro, escuro);
            }
            // 2) Bracos de luz que giram dentro da fenda, do branco para a cor do tema.
            for (int braco = 0; braco < 5; braco++) {
                net.minecraft.world.phys.Vec3[] pts = new net.minecraft.world.phys.Vec3[10];
                float[] lg = new float[10];
                int[] cs = new int[10];
                for (int k = 0; k < 10; k++) {
                    double s = k / 9.0;
                    // Five arms 72° apart turn at 2.4 rad/s, each curling 3.2 rad from root to
                    // tip.
                    double ang = t * 2.4 + braco * Math.PI * 2 / 5 + s * 3.2; // gira com o tempo
                    double y = Math.sin(ang) * ALTURA * 0.85 * (0.15 + 0.85 * s);
                    double w = largura * Math.pow(Math.max(0, 1 - y / ALTURA * (y / ALTURA)), 0.8);
                    // Depth offsets keep the layers in front of the fill at z=0: borders at 0.01,
                    // cracks at 0.012 and arms at 0.02.
                    pts[k] = em(xRisco(y) + Math.cos(ang) * w * 0.8 * s, y, 0.02);
                    lg[k] = (float) (0.03 + 0.06 * s);
                    cs[k] = DsDesenho.argb((float) (0.15 + 0.55 * s) * ab, DsDesenho.mix(0xFFFFFF, cor, (float) s));
                }
                luz.fita(pts, lg, cs, true);
            }
        }
        // 3) As duas bordas de luz: halo quente largo e faixa branca por cima, mais fortes no
        //    meio e fracas nas pontas.
        net.minecraft.world.phys.Vec3[] esq = new net.minecraft.world.phys.Vec3[n], dir = new net.minecraft.world.phys.Vec3[n];
        float[] lg = new float[n];          // largura da faixa BRANCA
        float[] lgFora = new float[n];      // largura da faixa QUENTE ao redor
        int[] cN = new int[n], cF = new int[n];
        // Stays at 2.5 until 0.35 s, then decays toward 1; at t=0.58 it is about 1.75.
        float calor = 1f + 1.5f * (float) Math.exp(-Math.max(0f, t - 0.35f) * 3f); // brilho que decai
        for (int i = 0; i < n; i++) {
            double y = -ALTURA + (2 * ALTURA) * i / (n - 1);
            // Curva do corpo: maxima no MEIO da altura, fina nas pontas.
            double w = Math.max(0.004, largura * Math.pow(Math.max(0, 1 - y / ALTURA * (y / ALTURA)), 0.8));
            double x = xRisco(y);
            esq[i] = em(x - w, y, 0.01);
            dir[i] = em(x + w, y, 0.01);
            double ponta = Math.max(0, 1 - Math.abs(y / ALTURA)); // 1 no meio, 0 nas pontas
            // Fully open with calor at 1, this is 0.08 in the middle and 0.032 at the tips.
            lg[i] = (float) ((0.03 + 0.05 * ab) * calor * (0.4 + 0.6 * ponta));
            lgFora[i] = lg[i] * 5f; // halo quente amplo
            // Surge em 0.12 s e estabiliza.
            float aRasgo = Math.min(1f, t / 0.12f);
            cN[i] = DsDesenho.argb(aRasgo * (float) (0.5 + 0.5 * ponta), 0xFFFFFF);
            cF[i] = DsDesenho.argb(aRasgo * 0.45f * (float) ponta, quente); // mais forte no meio, some nas pontas
        }
        // Halo largo (tom quente) + faixa branca definida por cima.
        luz.fita(esq, lgFora, cF, true); luz.fita(dir, lgFora, cF, true);
        // Drawn after the halo so the white band lies on top.
        luz.fita(esq, lg, cN, true); luz.fita(dir, lg, cN, true);
        // 4) Trincas que saem das bordas para fora, cada uma com seu atraso, do branco para a cor do tema.
        for (double[] tr : TRINCAS) {
            // Each crack waits its own delay of 0–0.45 s, then grows over 0.12 s.
            if (t < tr[3]) continue; // atraso
            float cresce = Math.min(1f, (t - (float) tr[3]) / 0.12f);
            // Em ENTRADA as trincas enfraquecem aos poucos ate 35%.
            float a = (modo == Modo.SAIDA ? ab : Math.max(0.35f, 1f - (t - 1.4f) / 1.5f)) * cresce;
            double y0 = tr[0] * ALTURA, comp = tr[1] * cresce, ang = tr[2];
            net.minecraft.world.phys.Vec3[] pts = new net.minecraft.world.phys.Vec3[5];
            float[] l = new float[5];
            int[] c = new int[5];
            for (int k = 0; k < 5; k++) {
                double s = k / 4.0;
                // The sign of ang picks the side. Cracks start at 80% of the maximum half-width,
                // not the local one.
                double xx = xRisco(y0) + Math.signum(ang) * (largura * 0.8 + comp * s); // parte da borda e se afasta
                // The slope sin(|ang| - 0.6), with |ang| in 0.35–1.25, tilts cracks from slightly
                // down to up. The 0.04 wobble is fixed per crack by its length.
                double yy = y0 + Math.sin(Math.abs(ang) - 0.6) * comp * s + 0.04 * Math.sin(k * 2.3 + tr[1] * 10);
                pts[k] = em(xx, yy, 0.012); // um pouco a frente das linhas
                // Thins to 20% at the tip.
                l[k] = (float) (0.03 * (1 - 0.8 * s));
                c[k] = DsDesenho.argb(a * (float) (1 - 0.7 * s), DsDesenho.mix(0xFFFFFF, cor, (float) s));
            }
            luz.fita(pts, l, c, true);
        }
        // 5) Brilho da cor do tema atras da fenda + branco no nucleo.
        luz.brilho(em(0, 0, -0.05), 1.2 + 1.8 * ab, DsDesenho.argb(0.22f * Math.max(ab, Math.min(1f, t * 3f)), cor));
        luz.brilho(em(0, 0, 0.03), 0.4 + 0.5 * ab, DsDesenho.argb(0.25f * ab, 0xFFFFFF));
    }
}
