package com.dragonminez.champions.colheita.cliente;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Sistema de partículas e formas da Criatura, no cliente.
 *
 * As partículas ficam num pool de arrays primitivos, simulado e desenhado
 * uma vez por quadro, um tipo (uma textura) por vez. As formas (ondas,
 * runas, cortes, feixes, clarões) são geometria desenhada por quadro até
 * expirarem. A quantidade pedida segue a opção "Partículas" e o modo
 * reduzido.
 */
public final class ColheitaCriaturaFx {

    private ColheitaCriaturaFx() {}

    // =================== Texturas ===================

    /** Textura de efeito em {@code textures/entity/colheita/fx/}. */
    static ResourceLocation tex(String n) {
        return new ResourceLocation("dragonminez", "textures/entity/colheita/fx/" + n + ".png");
    }

    static final ResourceLocation BRASA = tex("brasa");
    static final ResourceLocation FIAPO = tex("fiapo");
    static final ResourceLocation FUMACA = tex("fumaca");
    static final ResourceLocation FAISCA = tex("faisca");
    static final ResourceLocation CORTE = tex("corte");
    static final ResourceLocation ONDA = tex("onda");
    static final ResourceLocation RUNA = tex("runa");
    static final ResourceLocation ESTRELA = tex("estrela");
    static final ResourceLocation BRILHO = tex("brilho");

    // =================== Paleta ===================

    /** Violeta. */
    public static final int VIOLETA = 0xB070FF;
    /** Azul-claro das almas. */
    public static final int ALMA = 0x8FE6FF;
    /** Laranja das brasas. */
    public static final int BRASA_COR = 0xFF8A2B;
    /** Amarelo-ouro. */
    public static final int OURO = 0xFFC857;
    /** Verde. */
    public static final int VERDE = 0x7DF29A;
    /** Rosa. */
    public static final int ROSA = 0xFF7FB8;
    /** Cinza da fumaça comum. */
    public static final int FUMO = 0x8C82A0;
    /** Marrom da poeira. */
    public static final int TERRA = 0x8A7660;

    // =================== Pool ===================

    /** Desliga todos os efeitos. */
    public static volatile boolean desligado = false;

    // Tipos do pool
    static final int EMBER = 0;
    static final int WISP = 1;
    static final int SMOKE = 2;
    static final int SPARK = 3;
    static final int STAR = 4;
    static final int CANDY = 5;
    static final int FLASH = 6;

    static final int MAX = 1100;
    private static final Random RND = new Random();

    // SoA: números em arrays primitivos mantêm as partículas baratas.
    static final float[] X = new float[MAX], Y = new float[MAX], Z = new float[MAX];
    static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    static final float[] AGE = new float[MAX], LIFE = new float[MAX];
    static final float[] S0 = new float[MAX], S1 = new float[MAX];
    static final float[] ROT = new float[MAX], VROT = new float[MAX];
    static final float[] R = new float[MAX], G = new float[MAX], B = new float[MAX], A = new float[MAX];
    static final float[] GRAV = new float[MAX], DRAG = new float[MAX];
    static final byte[] KIND = new byte[MAX];
    static final byte[] FRAME = new byte[MAX];

    /**
     * Live particles occupy slots [0, n). Slots at n and above hold leftovers.
     */
    static int n = 0;

    // =================== Âncora de renderização ===================
    // As posições ficam em float relativas a uma âncora próxima, para não
    // perder precisão longe da origem do mundo; a câmera é subtraída em
    // double, uma vez por quadro.
    static double ox, oy, oz;
    static boolean ancorado;

    // =================== Formas (geometria por frame) ===================

    static final int RING = 0;
    static final int RUNE = 1;
    static final int SLASH = 2;
    static final int BEAM = 3;
    static final int GLOW = 4;

    /**
     * b is the far end for BEAM and carries the vertical flag for SLASH. The other kinds pass
     * Vec3.f_82478_.
     */
    record Forma(int tipo, Vec3 a, Vec3 b, float r0, float r1, int cor, double t0, float dur, float giro, float alfa) {}

    static final List<Forma> FORMAS = new ArrayList<>();

    static long ultimoNs;

    /** Tempo monotônico em segundos. */
    static double agora() { return System.nanoTime() / 1.0e9; }

    // =================== Orçamento ===================

    /** Multiplicador da contagem pedida, conforme "Partículas" e o modo reduzido. */
    public static float orcamento() {
        float k = 1f;
        try {
            var st = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
            // MINIMAL gives 0.20 and DECREASED gives 0.50. Combined with reduced mode, DECREASED
            // becomes 0.30. If the options are not readable yet, 1 is used.
            k = st == ParticleStatus.MINIMAL ? 0.20f : st == ParticleStatus.DECREASED ? 0.50f : 1f;
        } catch (RuntimeException ignored) {
            // Options ainda não prontas
        }
        if (reduzido()) k *= 0.60f; // modo reduzido corta mais 40%
        return k;
    }

    static boolean reduzido() {
        try {
            return ColheitaSustosCliente.reduzido();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Converte "quantas eu pedi" em "quantas entram" e sorteia o resto. */
    static int quantos(int n0) {
        float k = orcamento() * n0;
        int q = (int) k;
        // Stochastic rounding keeps the average equal to the budget. With budget 0.5 and n0 = 3, k
        // = 1.5, so the result is 1 or 2 with equal odds.
        if (RND.nextFloat() < k - q) q++;
        return q;
    }

    // =================== Spawn ===================

    static int add(int kind, double x, double y, double z, double vx, double vy, double vz,
                   float life, float s0, float s1, int cor, float alfa, float grav, float drag) {
        if (desligado) return -1;
        // The anchor is taken from the first particle spawned into an empty pool. Later positions
        // are stored as floats relative to it, which keeps precision far from the world origin.
        if (!ancorado || n == 0) { ox = x; oy = y; oz = z; ancorado = true; }
        // When the pool is full the new particle is dropped and -1 is returned. The anchor may
        // already have been set above.
        if (n >= MAX) return -1; // pool cheio: a nova partícula é descartada
        int i = n++;
        KIND[i] = (byte) kind;
        X[i] = (float) (x - ox); Y[i] = (float) (y - oy); Z[i] = (float) (z - oz);
        VX[i] = (float) vx; VY[i] = (float) vy; VZ[i] = (float) vz;
        // The 0.05 s floor keeps LIFE above zero, so AGE / LIFE in desenhar() stays finite.
        AGE[i] = 0f; LIFE[i] = Math.max(0.05f, life);
        S0[i] = s0; S1[i] = s1;
        // About 2π, so the starting rotation is uniform over a full turn.
        ROT[i] = RND.nextFloat() * 6.283f;
        VROT[i] = (RND.nextFloat() - 0.5f) * 2f;
        // Only the low 24 bits are used as RGB. Alpha comes from alfa instead.
        R[i] = ((cor >> 16) & 0xFF) / 255f;
        G[i] = ((cor >> 8) & 0xFF) / 255f;
        B[i] = (cor & 0xFF) / 255f;
        A[i] = alfa; GRAV[i] = grav; DRAG[i] = drag;
        // Picks one of the four smoke frames. Other kinds ignore it, except for the candy bounce
        // mark.
        FRAME[i] = (byte) RND.nextInt(4);
        return i;
    }

    /** Gaussiana barata. */
    static float g(double s) {
        return (float) (RND.nextGaussian() * s);
    }

    /** Brasas que sobem. */
    public static void brasas(double x, double y, double z, int n0, int cor, float espalha, float sobe) {
        for (int i = quantos(n0); i > 0; i--) {
            add(EMBER, x + g(espalha), y + g(espalha * 0.5), z + g(espalha),
                    g(0.25), sobe * (0.5 + RND.nextFloat()), g(0.25),
                    0.7f + RND.nextFloat() * 0.9f, 0.07f + RND.nextFloat() * 0.06f, 0.02f,
                    mistura(cor, 0xFFF0C0, RND.nextFloat() * 0.4f), 1f, -0.4f, 0.9f);
        }
    }

    /** Almas — fiapos que sobem e encolhem. */
    public static void almas(double x, double y, double z, int n0, int cor, float espalha, float tam) {
        for (int i = quantos(n0); i > 0; i--) {
            add(WISP, x + g(espalha), y + g(espalha * 0.4), z + g(espalha),
                    g(0.12), 0.5f + RND.nextFloat() * 0.6f, g(0.12),
                    0.8f + RND.nextFloat() * 0.6f, tam * (0.7f + RND.nextFloat() * 0.5f), tam * 0.3f,
                    cor, 0.85f, -0.3f, 1.2f);
        }
    }

    /** Fumaça baixa e lenta que cresce. */
    public static void fumaca(double x, double y, double z, int n0, int cor, float espalha, float tam, float sobe) {
        for (int i = quantos(n0); i > 0; i--) {
            add(SMOKE, x + g(espalha), y + g(espalha * 0.4), z + g(espalha),
                    g(0.3), sobe * (0.4 + RND.nextFloat() * 0.6f), g(0.3),
                    1.2f + RND.nextFloat() * 1f, tam * (0.6f + RND.nextFloat() * 0.4f), tam * (1.6f + RND.nextFloat() * 0.6f),
                    cor, 0.32f, -0.05f, 1.6f);
        }
    }

    /** Faíscas em todas as direções. Têm gravidade. */
    public static void faiscas(double x, double y, double z, int n0, int cor, float forca) {
        for (int i = quantos(n0); i > 0; i--) {
            double a = RND.nextDouble() * Math.PI * 2;
            // Elevation falls in about (-0.42, 0.98) rad, biased upward, and forca * 0.3 adds more
            // lift.
            double e = (RND.nextDouble() - 0.3) * 1.4;
            double v = forca * (0.5 + RND.nextDouble());
            add(SPARK, x, y, z,
                    Math.cos(a) * Math.cos(e) * v, Math.sin(e) * v + forca * 0.3, Math.sin(a) * Math.cos(e) * v,
                    0.28f + RND.nextFloat() * 0.3f, 0.06f, 0.02f,
                    mistura(cor, 0xFFFFFF, 0.35f), 1f, 6f, 2.2f);
        }
    }

    /** Brilhos que piscam e somem. */
    public static void estrelas(double x, double y, double z, int n0, int cor, float espalha) {
        for (int i = quantos(n0); i > 0; i--) {
            add(STAR, x + g(espalha), y + g(espalha), z + g(espalha),
                    g(0.2), 0.2f + RND.nextFloat() * 0.4f, g(0.2),
                    0.5f + RND.nextFloat() * 0.5f, 0.22f, 0.02f,
                    cor, 1f, 0.2f, 1.5f);
        }
    }

    /** Doces que saltam, quicam uma vez e caem. */
    public static void doces(double x, double y, double z, int n0) {
        final int[] CORES = {0xFFFFFF, 0xFFE0F0, 0xE0FFFF, 0xFFF0C0};
        for (int i = quantos(n0); i > 0; i--) {
            double a = RND.nextDouble() * Math.PI * 2;
            double v = 1.2 + RND.nextDouble() * 1.8;
            add(CANDY, x, y + 0.3, z,
                    Math.cos(a) * v, 3.0 + RND.nextDouble() * 2.5, Math.sin(a) * v,
                    1.4f + RND.nextFloat() * 0.6f, 0.28f, 0.22f,
                    CORES[RND.nextInt(CORES.length)], 1f, 9f, 0.4f);
        }
    }

    // =================== Formas ===================

    /** Anel no chão que se abre. */
    public static void onda(Vec3 c, float r0, float r1, int cor, float dur, float alfa) {
        forma(RING, c, Vec3.f_82478_, r0, r1, cor, dur, 0f, alfa);
    }

    /** Runa girando sob os pés. */
    public static void runa(Vec3 c, float r, int cor, float dur) {
        forma(RUNE, c, Vec3.f_82478_, r * 0.7f, r, cor, dur, RND.nextFloat() * 6.28f, 0.9f);
    }

    /** Marca de corte num ângulo, horizontal ou vertical. */
    public static void corte(Vec3 c, float yaw, float raio, int cor, float dur, boolean vertical) {
        forma(SLASH, c, new Vec3(vertical ? 1 : 0, 0, 0), raio, raio, cor, dur, yaw, 0.95f);
        // Faíscas na ponta do corte, na direção do olhar.
        Vec3 f = Vec3.m_82498_(0, yaw);
        Vec3 ponta = c.m_82549_(f.m_82490_(raio * 0.8));
        faiscas(ponta.f_82479_, ponta.f_82480_, ponta.f_82481_, 8, cor, 3.5f);
    }

    /** Raio de a até b. */
    public static void feixe(Vec3 a, Vec3 b, float largura, int cor, float dur) {
        forma(BEAM, a, b, largura, largura * 0.4f, cor, dur, 0f, 1f);
    }

    /** Clarão sem partícula; omitido no modo reduzido. */
    public static void clarao(Vec3 c, float tam, int cor, float dur) {
        // Skipped entirely in reduced mode, on top of the budget cut.
        if (reduzido()) return;
        forma(GLOW, c, Vec3.f_82478_, tam * 0.6f, tam, cor, dur, 0f, 0.9f);
    }

    static void forma(int tipo, Vec3 a, Vec3 b, float r0, float r1, int cor, float dur, float giro, float alfa) {
        if (desligado) return;
        // The check runs before the add, so the list peaks at 97 entries. The oldest form is
        // dropped first.
        if (FORMAS.size() > 96) FORMAS.remove(0); // limite de formas: descarta a mais antiga
        FORMAS.add(new Forma(tipo, a, b, r0, r1, cor, agora(), dur, giro, alfa));
    }

    // =================== Arranjos de efeito ===================

    /** Impacto genérico. */
    public static void impacto(Vec3 c, int cor, float escala) {
        faiscas(c.f_82479_, c.f_82480_, c.f_82481_, 10, cor, 3.2f * escala);
        clarao(c, 0.9f * escala, cor, 0.14f);
        fumaca(c.f_82479_, c.f_82480_, c.f_82481_, 2, FUMO, 0.15f * escala, 0.5f * escala, 0.3f);
    }

    /** Surgindo do chão: runa, onda, terra, almas subindo. */
    public static void surgir(Vec3 pe, float raio, int cor) {
        runa(pe.m_82520_(0, 0.05, 0), raio * 1.4f, cor, 1.6f);
        onda(pe.m_82520_(0, 0.08, 0), raio * 0.3f, raio * 1.8f, cor, 0.9f, 0.7f);
        for (int i = 0; i < 10; i++) {
            // Ten puffs, 36° apart, on a ring of 0.8 × raio.
            double a = i * Math.PI / 5;
            fumaca(pe.f_82479_ + Math.cos(a) * raio * 0.8, pe.f_82480_ + 0.2, pe.f_82481_ + Math.sin(a) * raio * 0.8,
                    1, TERRA, 0.15f, 0.7f * raio, 0.6f);
        }
        almas(pe.f_82479_, pe.f_82480_ + 0.3, pe.f_82481_, 6, cor, raio * 0.6f, 0.5f);
        brasas(pe.f_82479_, pe.f_82480_ + 0.2, pe.f_82481_, 8, cor, raio * 0.6f, 1.4f);
    }

    /** Morte comum: almas, fumaça, faíscas e um clarão. */
    public static void morrer(Vec3 c, float raio, int cor) {
        almas(c.f_82479_, c.f_82480_, c.f_82481_, 14, cor, raio * 0.5f, 0.7f * Math.max(0.6f, raio));
        fumaca(c.f_82479_, c.f_82480_, c.f_82481_, 6, FUMO, raio * 0.4f, 0.9f * raio, 0.5f);
        faiscas(c.f_82479_, c.f_82480_, c.f_82481_, 12, cor, 2.4f);
        clarao(c, 1.6f * raio, cor, 0.25f);
    }

    /** Golpe de foice. {@code bp} são os pés. */
    public static void ceifa(Vec3 bp, float yaw, float raio) {
        Vec3 c = bp.m_82520_(0, 1.3, 0);
        corte(c, yaw, raio * 0.55f, VIOLETA, 0.35f, false);
        corte(c.m_82520_(0, 0.5, 0), yaw + 8, raio * 0.75f, ALMA, 0.42f, false);
        onda(bp.m_82520_(0, 0.1, 0), 1f, raio, VIOLETA, 0.5f, 0.5f);
        // Almas ao longo do arco da varredura.
        for (int i = 0; i <= 8; i++) {
            // Nine points across a 130° arc centred on yaw + 90°, 16.25° apart.
            double a = Math.toRadians(yaw + 90f - 65f + i * 130.0 / 8);
            double r = raio * (0.5 + RND.nextDouble() * 0.45);
            almas(bp.f_82479_ + Math.cos(a) * r, bp.f_82480_ + 0.6, bp.f_82481_ + Math.sin(a) * r, 1, VIOLETA, 0.2f, 0.6f);
        }
    }

    /** Chicote de brasa de {@code de} até a ponta {@code ate}. */
    public static void chicote(Vec3 de, Vec3 ate) {
        feixe(de.m_82520_(0, 0.6, 0), ate.m_82520_(0, 0.6, 0), 1.6f, BRASA_COR, 0.5f);
        feixe(de.m_82520_(0, 0.6, 0), ate.m_82520_(0, 0.6, 0), 0.6f, 0xFFF0C0, 0.32f);
        // Brasas caindo ao longo do chicote.
        for (int i = 0; i <= 12; i++) {
            // Thirteen points including both ends. Smoke is added at i = 0, 3, 6, 9 and 12.
            Vec3 p = de.m_165921_(ate, i / 12.0);
            brasas(p.f_82479_, p.f_82480_ + 0.4, p.f_82481_, 2, BRASA_COR, 0.3f, 1.6f);
            if (i % 3 == 0) fumaca(p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 1, FUMO, 0.2f, 0.7f, 0.4f);
        }
        // Onda curta, faíscas e clarão na ponta.
        onda(ate.m_82520_(0, 0.1, 0), 0.4f, 3.2f, BRASA_COR, 0.45f, 0.8f);
        faiscas(ate.f_82479_, ate.f_82480_ + 0.5, ate.f_82481_, 14, BRASA_COR, 4f);
        clarao(ate.m_82520_(0, 0.6, 0), 2.6f, BRASA_COR, 0.18f);
    }

    /** Anel de fogo ao redor de {@code c}. */
    public static void anelFogo(Vec3 c, float r) {
        onda(c.m_82520_(0, 0.1, 0), r * 0.25f, r, BRASA_COR, 0.55f, 0.85f);
        // At least eight spots even on a low budget. Each almas/brasas call applies the budget
        // again, so a spot may still spawn nothing.
        int k = Math.max(8, quantos(28));
        for (int i = 0; i < k; i++) {
            double a = i * Math.PI * 2 / k + RND.nextDouble() * 0.2;
            double rr = r * (0.75 + RND.nextDouble() * 0.25);
            almas(c.f_82479_ + Math.cos(a) * rr, c.f_82480_ + 0.2, c.f_82481_ + Math.sin(a) * rr,
                    1, BRASA_COR, 0.1f, 1.0f);
            if (i % 2 == 0) brasas(c.f_82479_ + Math.cos(a) * rr, c.f_82480_ + 0.3, c.f_82481_ + Math.sin(a) * rr,
                    1, BRASA_COR, 0.2f, 2.0f);
        }
    }

    /** Explosão. {@code grande} acrescenta um segundo anel e mais partículas. */
    public static void estouro(Vec3 em, float r, int cor, boolean grande, boolean anel) {
        if (anel) {
            onda(em.m_82520_(0, 0.1, 0), r * 0.2f, r * 1.1f, cor, grande ? 0.8f : 0.45f, 0.9f);
        }
        if (grande) onda(em.m_82520_(0, 0.15, 0), r * 0.1f, r * 0.7f, 0xFFFFFF, 0.5f, 0.5f);
        int k = grande ? 36 : 14;
        for (int i = 0; i < k; i++) {
            double a = RND.nextDouble() * Math.PI * 2;
            // sqrt of the random value spreads points evenly over the disc area instead of
            // bunching them at the centre.
            double rr = r * Math.sqrt(RND.nextDouble()) * 0.9;
            if (i % 2 == 0) almas(em.f_82479_ + Math.cos(a) * rr, em.f_82480_ + 0.2, em.f_82481_ + Math.sin(a) * rr,
                    1, cor, 0.1f, grande ? 1.1f : 0.7f);
            else brasas(em.f_82479_ + Math.cos(a) * rr, em.f_82480_ + 0.2, em.f_82481_ + Math.sin(a) * rr,
                    1, cor, 0.1f, 2.4f);
        }
        fumaca(em.f_82479_, em.f_82480_ + 0.3, em.f_82481_, grande ? 10 : 4, FUMO, r * 0.4f, grande ? 1.6f : 0.9f, 0.6f);
        faiscas(em.f_82479_, em.f_82480_ + 0.4, em.f_82481_, grande ? 24 : 10, cor, grande ? 6f : 4f);
        clarao(em.m_82520_(0, 0.6, 0), grande ? r * 0.9f : r * 0.5f, cor, grande ? 0.3f : 0.16f);
    }

    /** Aviso de fúria: onda, runa, almas e faíscas. */
    public static void furia(Vec3 bp, int cor) {
        onda(bp.m_82520_(0, 0.1, 0), 0.5f, 5f, cor, 0.7f, 0.9f);
        runa(bp.m_82520_(0, 0.06, 0), 4f, cor, 1.4f);
        almas(bp.f_82479_, bp.f_82480_ + 1.0, bp.f_82481_, 18, cor, 1.4f, 1.2f);
        faiscas(bp.f_82479_, bp.f_82480_ + 2.0, bp.f_82481_, 18, cor, 4.5f);
    }

    /** Morte de chefe. */
    public static void morteChefe(Vec3 c, int cor) {
        almas(c.f_82479_, c.f_82480_, c.f_82481_, 40, cor, 1.6f, 1.4f);
        almas(c.f_82479_, c.f_82480_, c.f_82481_, 16, ALMA, 1.0f, 1.0f);
        faiscas(c.f_82479_, c.f_82480_, c.f_82481_, 30, cor, 6f);
        fumaca(c.f_82479_, c.f_82480_ - 1, c.f_82481_, 12, FUMO, 1.4f, 1.8f, 0.5f);
        clarao(c, 6f, cor, 0.45f);
    }

    /** Recuo: runa, fumaça descendo e almas. */
    public static void recuo(Vec3 bp, int cor) {
        runa(bp.m_82520_(0, 0.06, 0), 3.5f, cor, 2.4f);
        fumaca(bp.f_82479_, bp.f_82480_ + 1.5, bp.f_82481_, 14, FUMO, 1.2f, 1.6f, -0.3f);
        almas(bp.f_82479_, bp.f_82480_ + 0.5, bp.f_82481_, 12, cor, 1.2f, 1.0f);
    }

    // =================== Simulação, empacotamento e desenho ===================

    /** Um quadro: avança a física e desenha, salvo se desligado. */
    static void mundo(Vec3 cam, double t) {
        // Checked every frame, so while disabled the pool and forms stay empty.
        if (desligado) {
            // Desligar esvazia de vez: nada do quadro anterior pode aparecer
            // depois de o jogador desabilitar.
            n = 0;
            FORMAS.clear();
            return;
        }
        // dt real entre quadros, limitado a 0,1 s.
        long agoraNs = System.nanoTime();
        // The first frame gets dt = 0, so nothing moves. The 0.1 s cap stops a pause or hitch from
        // throwing particles far in one step.
        float dt = ultimoNs == 0 ? 0 : Math.min(0.1f, (agoraNs - ultimoNs) / 1.0e9f);
        ultimoNs = agoraNs;

        passo(dt);
        // On a frame with nothing to show, no texture is bound and ColheitaDraw.fim() is not
        // called.
        if (n == 0 && FORMAS.isEmpty()) return; // nada a desenhar

        // Deslocamento da âncora até a câmera, calculado em double.
        float rx = (float) (ox - cam.f_82479_), ry = (float) (oy - cam.f_82480_), rz = (float) (oz - cam.f_82481_);

        // Fumaça primeiro (fica atrás do resto), depois as formas e os
        // tipos aditivos; doces por último.
        desenhar(SMOKE, FUMACA, false, rx, ry, rz);
        desenharFormas(cam, t);
        desenhar(EMBER, BRASA, true, rx, ry, rz);
        desenhar(WISP, FIAPO, true, rx, ry, rz);
        desenhar(SPARK, FAISCA, true, rx, ry, rz);
        desenhar(STAR, ESTRELA, true, rx, ry, rz);
        desenhar(FLASH, BRILHO, true, rx, ry, rz);
        desenhar(CANDY, ColheitaArte.DOCE, false, rx, ry, rz);
        ColheitaDraw.fim();
    }

    static void passo(float dt) {
        if (dt <= 0) return;
        int i = 0;
        while (i < n) {
            AGE[i] += dt;
            if (AGE[i] >= LIFE[i]) {
                remover(i);
                // i is not advanced, because slot i now holds the former tail particle, which
                // still has to be aged this frame.
                continue; // o trocado veio da cauda: vale a mesma posição
            }
            // Exponential drag does not depend on frame rate. For example, DRAG 0.9 with dt 0.05
            // gives exp(-0.045) ≈ 0.956 of the speed kept.
            float arr = (float) Math.exp(-DRAG[i] * dt);
            VX[i] *= arr; VZ[i] *= arr;
            // Positive GRAV pulls down, and negative GRAV (embers -0.4, wisps -0.3) makes
            // particles rise. Drag is applied to vertical speed before gravity.
            VY[i] = VY[i] * arr - GRAV[i] * dt;
            X[i] += VX[i] * dt; Y[i] += VY[i] * dt; Z[i] += VZ[i] * dt;
            ROT[i] += VROT[i] * dt;
            // Doce caindo quica uma vez; FRAME 9 marca que já quicou.
            if (KIND[i] == CANDY && VY[i] < 0 && AGE[i] > 0.5f && FRAME[i] < 8) {
                VY[i] = -VY[i] * 0.35f;
                FRAME[i] = 9;
            }
            i++;
        }
        // Once the pool empties, the next add() re-anchors near its own position. When dt <= 0,
        // passo() returns early and this reset is not reached.
        if (n == 0) ancorado = false; // pool vazio: a próxima partícula escolhe a âncora
    }

    /**
     * Swap-remove: the tail slot is copied into slot i and n shrinks, so particle order is never
     * kept. Every per-particle array must be copied here; a new array left out of this copy would
     * keep stale values in the reused slot.
     */
    static void remover(int i) {
        int u = --n;
        if (i == u) return;
        X[i]=X[u]; Y[i]=Y[u]; Z[i]=Z[u]; VX[i]=VX[u]; VY[i]=VY[u]; VZ[i]=VZ[u];
        AGE[i]=AGE[u]; LIFE[i]=LIFE[u]; S0[i]=S0[u]; S1[i]=S1[u]; ROT[i]=ROT[u]; VROT[i]=VROT[u];
        R[i]=R[u]; G[i]=G[u]; B[i]=B[u]; A[i]=A[u]; GRAV[i]=GRAV[u]; DRAG[i]=DRAG[u];
        KIND[i]=KIND[u]; FRAME[i]=FRAME[u];
    }

    /** Empacota um tipo. Uma textura por chamada. */
    static void desenhar(int kind, ResourceLocation t, boolean add, float rx, float ry, float rz) {
        boolean algum = false;
        for (int i = 0; i < n; i++) {
            if (KIND[i] != kind) continue;
            if (!algum) {
                // The texture is bound only when at least one particle of this kind exists.
                ColheitaDraw.tex(t, add);
                algum = true;
            }
            // AGE starts at 0 and particles with AGE >= LIFE are removed in passo(), so k stays
            // within [0, 1) here.
            float k = AGE[i] / LIFE[i];
            float s = S0[i] + (S1[i] - S0[i]) * k;
            float x = X[i] + rx, y = Y[i] + ry, z = Z[i] + rz;
            float a = A[i] * fade(k, kind);
            switch (kind) {
                case WISP -> ColheitaDraw.sprite(x, y, z, s * 0.5f, s,
                        0, 0, 0, 1, 1, R[i], G[i], B[i], a);
                case SMOKE -> {
                    // Um dos quatro quadros da textura de fumaça.
                    float u0 = (FRAME[i] & 3) * 0.25f;
                    ColheitaDraw.sprite(x, y, z, s, s,
                            ROT[i] * 0.3f, u0, 0, u0 + 0.25f, 1, R[i], G[i], B[i], a);
                }
                case SPARK -> {
                    // Listrada na direção do voo.
                    float l = 0.06f + (float) Math.sqrt(VX[i] * VX[i] + VY[i] * VY[i] + VZ[i] * VZ[i]) * 0.07f;
                    // The 1e-4 keeps the division finite for a spark with zero speed.
                    float vl = (float) Math.sqrt(VX[i] * VX[i] + VY[i] * VY[i] + VZ[i] * VZ[i]) + 1e-4f;
                    ColheitaDraw.faixa(x - VX[i] / vl * l, y - VY[i] / vl * l, z - VZ[i] / vl * l,
                            x, y, z, s, R[i], G[i], B[i], a);
                }
                case STAR -> ColheitaDraw.sprite(x, y, z, s, s,
                        ROT[i], 0, 0, 1, 1, R[i], G[i], B[i], a * (0.6f + 0.4f * (float) Math.sin(AGE[i] * 30)));
                default -> ColheitaDraw.sprite(x, y, z, s, s,
                        ROT[i], 0, 0, 1, 1, R[i], G[i], B[i], a);
            }
        }
    }

    /** Curva de alfa ao longo da vida, por tipo. */
    static float fade(float k, int kind) {
        return switch (kind) {
            // At k = 0.1 this gives 0.5 × 0.9 = 0.45, and from k = 0.2 on it is just 1 - k.
            case WISP -> Math.min(1f, k * 5f) * (1f - k);          // entra rápido, some devagar
            case SMOKE -> Math.min(1f, k * 6f) * (1f - k) * (1f - k);
            // Full alpha until 80% of life, then linear to zero. At k = 0.9 it is 0.5.
            case CANDY -> k > 0.8f ? (1f - k) * 5f : 1f;           // some no fim
            // At k = 0.5 the alpha is 0.75.
            default -> 1f - k * k;                                  // forte no início, cai no fim
        };
    }

    /** Desenha as formas (ondas/runas/cortes/feixes/clarões) e expira as velhas. */
    static void desenharFormas(Vec3 cam, double t) {
        Iterator<Forma> it = FORMAS.iterator();
        while (it.hasNext()) {
            Forma f = it.next();
            // u is the fraction of the duration elapsed. A form is removed at u >= 1 and only
            // skipped, not removed, while t is before t0.
            double u = (t - f.t0()) / f.dur();
            if (u >= 1) { it.remove(); continue; }
            if (u < 0) continue;
            float k = (float) u;
            float cr = ((f.cor() >> 16) & 0xFF) / 255f;
            float cg = ((f.cor() >> 8) & 0xFF) / 255f;
            float cb = (f.cor() & 0xFF) / 255f;
            Vec3 c = f.a().m_82546_(cam);
            switch (f.tipo()) {
                case RING -> {
                    // Abre rápido e desacelera; some enquanto abre.
                    float r = f.r0() + (f.r1() - f.r0()) * (1f - (1f - k) * (1f - k));
                    ColheitaDraw.tex(ONDA, true);
                    ColheitaDraw.quad((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                            1, 0, 0, 0, 0, 1, r, r, 0, 0, 1, 1, cr, cg, cb, f.alfa() * (1f - k));
                }
                case RUNE -> {
                    // Aparece, gira e some no último quarto.
                    float in = Math.min(1f, k * 5f);
                    // Fades over the last quarter: at k = 0.875, out = 0.5.
                    float out = k > 0.75f ? (1f - k) * 4f : 1f;
                    float r = f.r0() + (f.r1() - f.r0()) * Math.min(1f, k * 3f);
                    // Turns at 0.8 rad/s, starting from the random giro.
                    double a = f.giro() + (t - f.t0()) * 0.8;
                    float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                    ColheitaDraw.tex(RUNA, true);
                    ColheitaDraw.quad((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                            ca, 0, sa, -sa, 0, ca, r, r, 0, 0, 1, 1, cr, cg, cb, f.alfa() * in * out);
                    // Um brilho atrás da runa.
                    ColheitaDraw.tex(BRILHO, true);
                    ColheitaDraw.quad((float) c.f_82479_, (float) c.f_82480_ + 0.02f, (float) c.f_82481_,
                            1, 0, 0, 0, 0, 1, r * 0.9f, r * 0.9f, 0, 0, 1, 1, cr, cg, cb, 0.35f * in * out);
                }
                case SLASH -> {
                    // Abre de 65% até o tamanho total; entra rápido e some
                    // devagar.
                    double yaw = Math.toRadians(f.giro());
                    // Forward vector from yaw in degrees: yaw 0 gives (0, 0, 1). (sx, sz) is that
                    // vector turned 90° in the horizontal plane.
                    float fx = (float) -Math.sin(yaw), fz = (float) Math.cos(yaw);
                    float sx = -fz, sz = fx;
                    // SLASH has no second point, so the vertical flag travels in b.x (1 =
                    // vertical, 0 = horizontal).
                    boolean vertical = f.b().f_82479_ > 0.5;
                    // The scale goes from 0.65 at k = 0 to 1 at k = 1 on an ease-out cubic.
                    float abre = 0.65f + 0.35f * (1f - (1f - k) * (1f - k) * (1f - k));
                    // Alpha ramps up over the first 15% and then falls linearly. Both branches
                    // give 1 at k = 0.15.
                    float alfa = f.alfa() * (k < 0.15f ? k / 0.15f : (1f - k) / 0.85f);
                    float r = f.r1() * abre;
                    // The quad centre is pushed forward by 0.45 r, so the cut sits in front of c.
                    float px = (float) c.f_82479_ + fx * r * 0.45f, pz = (float) c.f_82481_ + fz * r * 0.45f;
                    ColheitaDraw.tex(CORTE, true);
                    if (vertical) {
                        // Plano de pé, perpendicular ao olhar.
                        ColheitaDraw.quad(px, (float) c.f_82480_, pz,
                                sx, 0, sz, 0, 1, 0, r, r * 0.5f, 0, 0, 1, 1, cr, cg, cb, alfa);
                    } else {
                        // Quad horizontal.
                        ColheitaDraw.quad(px, (float) c.f_82480_, pz,
                                sx, 0, sz, fx, 0, fz, r, r * 0.5f, 0, 0, 1, 1, cr, cg, cb, alfa);
                    }
                }
                case BEAM -> {
                    Vec3 d = f.b().m_82546_(cam);
                    float w = f.r0() * (1f - k * 0.6f);
                    // Alpha rises over the first 10% of the duration and then follows 1 - k.
                    float alfa = f.alfa() * (k < 0.1f ? k * 10f : 1f - k);
                    ColheitaDraw.tex(ColheitaArte.RAIO, true);
                    ColheitaDraw.faixa((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                            (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_,
                            w, cr, cg, cb, alfa);
                }
                case GLOW -> {
                    // Esmaece quando a câmera está perto ou dentro do clarão.
                    float s = f.r0() + (f.r1() - f.r0()) * k;
                    // Fade runs from zero inside 0.4 blocks to full at 0.4 + 1.6 s. With s = 1 and
                    // distance 1.2 it is 0.5, and the squaring below gives 0.25.
                    float perto = (float) Math.min(1.0, Math.max(0.0, (c.m_82553_() - 0.4) / (s * 1.6)));
                    ColheitaDraw.tex(BRILHO, true);
                    ColheitaDraw.sprite((float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                            s, s, 0, 0, 0, 1, 1, cr, cg, cb, f.alfa() * (1f - k) * (1f - k) * perto * perto);
                }
            }
        }
    }

    /**
     * Linear blend per channel, with t expected in [0, 1]. BRASA_COR to 0xFFF0C0 at t = 0.5 gives
     * green 138 + 51 = 189. Any alpha byte is dropped.
     */
    static int mistura(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Limpa todas as partículas e formas. */
    public static void limpar() {
        n = 0;
        FORMAS.clear();
        // Resetting ancorado makes the next particle choose a new anchor. ultimoNs is kept.
        ancorado = false;
    }
}
