package com.dragonminez.champions.sagarof.cena.logica;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Saída do rasterizador: vértices agrupados por material.
 *
 * Layout por vértice (9 floats): x,y,z · u,v · r,g,b em [0..1] · forçaLuz em [0 .. 4].
 */
public final class Saida {

    /** Quantas luzes {@link #luzes()} devolve no máximo. */
    public static final int MAX_LUZES = 4;

    /** Material do lote em que os vértices são acumulados. */
    public enum Material {
        LUZ,
        FITA,
        CORPO,
        VIDRO
    }

    /** Uma luz dinâmica: posição, raio, cor e força. */
    public record Luz(Vec3 pos, double raio, int cor, double forca) {}

    /** Condição da cena: luz, tinta, dessaturação e céu. */
    public record Clima(double luz, int tinta, double cinza, double ceu) {
        public static final Clima NORMAL = new Clima(1.0, 0xFFFFFF, 0.0, 1.0);
    }

    // Um lote por material; limpar() zera os contadores sem soltar os float[], para reuso.
    private final java.util.Map<Material, Lote> lotes =
            new java.util.EnumMap<>(Material.class);

    public Lote lote(Material material) {
        Lote lote = lotes.get(material);
        if (lote == null) {
            lote = new Lote();
            lotes.put(material, lote);
        }
        return lote;
    }

    public java.util.Map<Material, Lote> lotes() {
        return lotes;
    }

    /** float por vértice: x,y,z · u,v · r,g,b · forçaLuz. */
    private static final int STRIDE = 9;

    /** Um material, um lote: os vértices num float[] que só cresce. */
    public static final class Lote {

        /** STRIDE floats por vértice: x,y,z · u,v · r,g,b · forçaLuz em [0..4]. */
        public float[] v = new float[256 * STRIDE];
        /** Vértices acumulados. */
        public int n;

        private void vert(Vec3 p, double u, double w, int rgb, double forca) {
            int i = n * STRIDE;
            if (i + STRIDE > v.length) {
                // Initial capacity is a multiple of STRIDE, so one doubling always leaves room for
                // the next vertex. For example, vertex 257 grows the array from 2304 to 4608
                // floats.
                v = java.util.Arrays.copyOf(v, v.length * 2);
            }
            v[i] = (float) p.f_82479_;
            v[i + 1] = (float) p.f_82480_;
            v[i + 2] = (float) p.f_82481_;
            v[i + 3] = (float) u;
            v[i + 4] = (float) w;
            // Only the low 24 bits are read, and any alpha byte is ignored. For example, 0xFF8000
            // gives 1.0, about 0.502 and 0.0.
            v[i + 5] = ((rgb >> 16) & 0xFF) / 255f;
            v[i + 6] = ((rgb >> 8) & 0xFF) / 255f;
            v[i + 7] = (rgb & 0xFF) / 255f;
            // Negative strength is stored as 0 and anything above 4 as 4, so 7.5 becomes 4.
            v[i + 8] = (float) Math.max(0, Math.min(4.0, forca));
            n++;
        }

        /** Quad de quatro vértices, UV numa caixa. */
        public void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u0, double v0, double u1, double v1, int rgb, double forca) {
            face(a, b, c, d, u0, v0, u1, v1, rgb, forca, rgb, forca);
        }

        /** Variante com c,d em cor/força próprias, para uma face em gradiente. */
        public void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u0, double v0, double u1, double v1, int cor, double forca, int cor2, double forca2) {
            vert(a, u0, v0, cor, forca);
            // UVs go (u0,v0), (u0,v1), (u1,v1), (u1,v0) around the quad. The second colour and
            // strength land on c and d, so the gradient runs along u.
            vert(b, u0, v1, cor, forca);
            vert(c, u1, v1, cor2, forca2);
            vert(d, u1, v0, cor2, forca2);
        }

        /** Quad com cor e força por vértice e UV fixo no quadrado unitário. */
        public void face(Vec3[] qd, int[] cor, double[] forca) {
            vert(qd[0], 0, 0, cor[0], forca[0]);
            vert(qd[1], 0, 1, cor[1], forca[1]);
            vert(qd[2], 1, 1, cor[2], forca[2]);
            vert(qd[3], 1, 0, cor[3], forca[3]);
        }

        /** Brilho: quad quadrado centrado, voltado à câmera. */
        public void brilho(Vec3 centro, double raio, Lente lente, int rgb, double forca) {
            // Glows that are too faint or too small add no vertices.
            if (forca < 3.0e-3 || raio < 1.0e-4) {
                return;
            }
            Vec3 cima = lente.cima().m_82490_(raio);
            Vec3 direita = lente.direita().m_82490_(raio);
            // Corners run bottom-left, top-left, top-right, bottom-right. The UV arguments give v
            // = 1 on the bottom edge and v = 0 on the top.
            face(centro.m_82546_(direita).m_82546_(cima), centro.m_82546_(direita).m_82549_(cima),
                    centro.m_82549_(direita).m_82549_(cima), centro.m_82549_(direita).m_82546_(cima),
                    0, 1, 1, 0, rgb, forca);
        }

        /**
         * Um fio no espaço: quad centrado em {@code centro}, que se estende {@code comprimento}
         * para cada lado ao longo de {@code direcao}, com meia-largura {@code largura}.
         */
        public void risco(Vec3 centro, Vec3 direcao, double comprimento, double largura,
                          Lente lente, int rgb, double forca) {
            if (forca < 3.0e-3) {
                return;
            }
            // A largura vai perpendicular à direção e à linha de visão.
            Vec3 lado = direcao.m_82537_(centro.m_82546_(lente.olho()));
            if (lado.m_82556_() < 1.0e-10) {
                return; // direcao apontada direto ao olho: o fio é um ponto para esta vista.
            }
            Vec3 meia = lado.m_82541_().m_82490_(largura);
            Vec3 eixo = direcao.m_82541_().m_82490_(comprimento);
            face(centro.m_82546_(eixo).m_82546_(meia), centro.m_82546_(eixo).m_82549_(meia),
                    centro.m_82549_(eixo).m_82549_(meia), centro.m_82549_(eixo).m_82546_(meia),
                    0, 0, 1, 1, rgb, forca);
        }
    }

    private final java.util.List<Luz> luzes = new java.util.ArrayList<>();
    private Clima clima = Clima.NORMAL;
    private boolean semPalco;
    private String ceu; // id do céu a usar; null = nenhum

    /** Registra uma luz dinâmica; luzes fracas ou pequenas demais são ignoradas. */
    public void luz(Vec3 pos, double raio, int rgb, double forca) {
        if (forca > 0.01 && raio > 0.1) {
            // The alpha byte is dropped so colours compare as plain RGB.
            luzes.add(new Luz(pos, raio, rgb & 0xFFFFFF, forca));
        }
    }

    /** As luzes mais fortes (força × raio, em ordem decrescente), até MAX_LUZES. */
    public List<Luz> luzes() {
        List<Luz> saida = new ArrayList<>(luzes);
        // Lights are ranked by strength times radius. Strength 2 with radius 3 (6) beats strength
        // 5 with radius 1 (5). List.sort is stable, so ties keep registration order.
        saida.sort((a, b) -> Double.compare(b.forca() * b.raio(), a.forca() * a.raio()));
        // The sublist views the fresh copy, so callers never see or change the stored list.
        return saida.size() > MAX_LUZES ? saida.subList(0, MAX_LUZES) : saida;
    }

    public void clima(double luz, int tinta, double cinza, double ceu) {
        this.clima = new Clima(luz, tinta & 0xFFFFFF, cinza, ceu);
    }

    public Clima clima() {
        return clima;
    }

    /** A cena sai sem o palco. */
    public void semPalco() {
        semPalco = true;
    }

    public boolean palco() {
        return !semPalco;
    }

    public void ceu(String id) {
        this.ceu = id;
    }

    public String ceu() {
        return ceu;
    }

    /** Limpa os lotes para reuso sem soltar os float[], e volta o resto ao padrão. */
    public void limpar() {
        // Only the counters are reset. Arrays keep their grown size, and their old floats past n
        // are ignored. Map entries stay.
        for (Lote lote : lotes.values()) {
            lote.n = 0;
        }
        luzes.clear();
        clima = Clima.NORMAL;
        semPalco = false;
        ceu = null;
    }

    /**
     * Fita voltada à câmera ao longo dos pontos de controle: em cada ponto a largura vai
     * perpendicular à tangente e à linha de visão. Trechos com força baixa nas duas pontas
     * são pulados.
     */
    public void fita(Vec3[] cpt, double[] largura, int[] cor, double[] forca, Lente lente) {
        Lote lote = lote(Material.FITA);
        // The largura, cor and forca arrays must have at least cpt.length entries.
        int n = cpt.length;
        if (n < 2) {
            return;
        }
        Vec3[] de = new Vec3[n], atras = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Tangente × direção-do-olho: a faixa fica perpendicular ao visor.
            Vec3 tang = cpt[Math.min(n - 1, i + 1)].m_82546_(cpt[Math.max(0, i - 1)]);
            Vec3 lado = tang.m_82537_(cpt[i].m_82546_(lente.olho()));
            // A tangent parallel to the line of sight gives a zero offset, which pinches the
            // ribbon to zero width at that point.
            Vec3 off = lado.m_82556_() < 1.0e-12 ? Vec3.f_82478_
                    : lado.m_82541_().m_82490_(largura[i]);
            de[i] = cpt[i].m_82546_(off);
            atras[i] = cpt[i].m_82549_(off);
        }
        for (int i = 0; i + 1 < n; i++) {
            // A segment is drawn if either end is above the threshold, so strength can fade out
            // smoothly. NaN strengths count as not above it.
            if (!(forca[i] > 3.0e-3 || forca[i + 1] > 3.0e-3)) {
                continue;
            }
            // Position along the ribbon goes into texture u, from 0 to 1 over the whole ribbon,
            // while the width spans v from 0 to 1. With n = 5, segment 2 covers u 0.5 to 0.75.
            double v0 = i / (double) (n - 1), v1 = (i + 1) / (double) (n - 1);
            lote.face(de[i], atras[i], atras[i + 1], de[i + 1], v0, 0, v1, 1,
                    cor[i], forca[i], cor[i + 1], forca[i + 1]);
        }
    }
}
