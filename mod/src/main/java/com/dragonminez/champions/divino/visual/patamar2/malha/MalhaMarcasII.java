package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;

/**
 * As marcas do patamar 2 no mundo, montadas em volta do ponto da marca (origem da malha):
 * ponto (forma 0), círculo no chão (forma 1), linha até a ponta (forma 3), e os tipos próprios
 * "campo" (campo do androide), "passo" (pegada) e "colosso" (duplo namekian juntado).
 *
 * <p>Só usa os passes de luz e de soma, os dois que o desenho das marcas escreve.
 */
public final class MalhaMarcasII {

    private MalhaMarcasII() {}

    public static final int PONTO = 0, CIRCULO = 1, LINHA = 3;

    /** Nos últimos {@code FIM_MS} do prazo a marca apaga. */
    public static final int FIM_MS = 300;

    /** Estado de uma marca a desenhar; reaproveitado entre marcas. */
    public static final class Marca {
        public String raca = "";
        /** Tipo próprio ("campo", "passo", "colosso"), ou null para seguir a forma. */
        public String tipo;
        public int forma, id, valor, valorMax, bits;
        public float raio;
        public float extra0;
        /** Altura do corpo do alvo quando a marca está presa nele (origem no meio do corpo). */
        public float altura;
        /** O que falta do prazo, em ms; negativo quando não há prazo. */
        public long faltaMs;
        public int totalMs;
        public int degrau;
        /** Topo do corpo do duplo e os seus olhos, relativos à origem. */
        public float topo;
        public boolean temOlhos;
        public final float[] olhos = new float[6];
        /** Ponta da linha, relativa à origem. */
        public final float[] ponta = new float[3];
    }

    /** Alfa do fim do prazo: 1 sem prazo ou longe do fim, caindo a 0 quando o prazo acaba. */
    public static float fimDoPrazo(long faltaMs) {
        if (faltaMs < 0L) return 1f;
        return PincelII.suave(0f, FIM_MS, faltaMs);
    }

    /**
     * Monta a marca. {@code segundos} anima, {@code entidade} semeia o acaso e {@code alfa} é a
     * entrada/saída da marca.
     */
    public static void montar(PincelII p, Marca m, int cor, int borda, double segundos, int entidade,
                              float alfa, boolean reduzido) {
        if (p == null || m == null) return;
        float a = alfa * fimDoPrazo(m.faltaMs);
        if (a < 0.01f) return;
        // Degrau 0 a 3 dá de 70% a 100% da força.
        float forca = a * (0.7f + 0.1f * Math.max(0, Math.min(3, m.degrau)));
        double t = reduzido ? 0.0 : segundos;
        int nucleo = Cor.mix(cor, 0xFFFFFF, 0.55);
        String tipo = m.tipo == null ? "" : m.tipo;
        switch (tipo) {
            case "campo" -> campo(p, m, cor, borda, nucleo, forca, t, reduzido);
            case "passo" -> passo(p, m, cor, nucleo, forca, entidade);
            case "colosso" -> duplo(p, m, cor, borda, nucleo, forca, t, DesenhoDuplo.colosso(m.altura));
            default -> {
                switch (m.forma) {
                    case CIRCULO -> circulo(p, m, cor, borda, nucleo, forca, t, reduzido);
                    case LINHA -> linha(p, m, cor, nucleo, forca, t, entidade, reduzido);
                    default -> {
                        if (m.topo > 0f) duplo(p, m, cor, borda, nucleo, forca, t, 1f);
                        else ponto(p, m, cor, borda, nucleo, forca, t, entidade, reduzido);
                    }
                }
            }
        }
        p.luz();
    }

    // Fração do prazo que ainda resta, 1 sem prazo.
    private static float resta(Marca m) {
        if (m.faltaMs < 0L || m.totalMs <= 0) return 1f;
        return PincelII.sat(m.faltaMs / (float) m.totalMs);
    }

    /** Campo do androide: anel no chão no raio, véu fino por dentro e seis marcos girando. */
    private static void campo(PincelII p, Marca m, int cor, int borda, int nucleo, float forca, double t,
                              boolean reduzido) {
        float r = Math.max(0.5f, m.raio);
        int passos = Math.max(24, Math.min(72, Math.round(r * 10f)));
        p.luz();
        p.discoChao(0f, 0.03f, 0f, r * 0.15f, r, cor, 0f, cor, forca * 0.10f, passos);
        p.anelChao(0f, 0.04f, 0f, r, 0.05f, borda, cor, forca * 0.85f, passos);
        p.soma();
        p.anelChao(0f, 0.05f, 0f, r, 0.015f, nucleo, borda, forca * 0.8f, passos);
        if (reduzido) return;
        for (int i = 0; i < 6; i++) {
            double ang = t * 0.6 + i * Math.PI / 3.0;
            p.brilho((float) Math.cos(ang) * r, 0.10f, (float) Math.sin(ang) * r, 0.14f, cor, forca * 0.5f, 10);
        }
    }

    /** Pegada: mancha oval no chão que esmaece com o prazo. */
    private static void passo(PincelII p, Marca m, int cor, int nucleo, float forca, int semente) {
        float f = forca * resta(m);
        if (f < 0.01f) return;
        float r = Math.max(0.1f, m.raio);
        float giro = (float) (2.0 * Math.PI * PincelII.acaso2(semente, 7));
        float c = (float) Math.cos(giro), s = (float) Math.sin(giro);
        p.luz();
        p.discoPlano(0f, 0.02f, 0f, c * r * 0.55f, 0f, s * r * 0.55f, -s * r, 0f, c * r,
                0f, 1f, nucleo, f * 0.45f, cor, 0f, 16);
        p.soma();
        p.discoPlano(0f, 0.025f, 0f, c * r * 0.3f, 0f, s * r * 0.3f, -s * r * 0.6f, 0f, c * r * 0.6f,
                0f, 1f, cor, f * 0.35f, cor, 0f, 12);
    }

    /** Círculo no chão: anel, véu e o arco do prazo que ainda resta. */
    private static void circulo(PincelII p, Marca m, int cor, int borda, int nucleo, float forca, double t,
                                boolean reduzido) {
        float r = Math.max(0.3f, m.raio);
        int passos = Math.max(20, Math.min(64, Math.round(r * 12f)));
        float pulso = reduzido ? 1f : 0.85f + 0.15f * (float) Math.sin(t * 3.1);
        p.luz();
        p.discoChao(0f, 0.03f, 0f, 0f, r, cor, forca * 0.05f, cor, forca * 0.18f, passos);
        p.anelChao(0f, 0.04f, 0f, r, 0.06f, borda, cor, forca * 0.8f * pulso, passos);
        float resta = resta(m);
        if (resta < 1f) {
            // O arco do prazo parte do norte e encolhe no sentido horário.
            double a0 = -Math.PI / 2.0;
            p.coroa(0f, 0.05f, 0f, r * 0.82f, r * 0.9f, nucleo, forca * 0.7f, cor, forca * 0.4f,
                    a0, a0 + 2.0 * Math.PI * resta, passos);
        }
        p.soma();
        p.anelChao(0f, 0.05f, 0f, r, 0.018f, nucleo, borda, forca * 0.75f, passos);
        contador(p, m, 0f, 0.35f, 0f, r * 0.35f, cor, nucleo, forca);
    }

    /** Ponto: orbe com brilho, aro girando e os valores em contas; preso a um corpo, um anel nele. */
    private static void ponto(PincelII p, Marca m, int cor, int borda, int nucleo, float forca, double t,
                              int semente, boolean reduzido) {
        float r = Math.max(0.08f, Math.min(1.5f, m.raio > 0f ? m.raio : 0.25f));
        float pulso = reduzido ? 1f : 0.88f + 0.12f * (float) Math.sin(t * 4.0 + semente * 0.37);
        if (m.altura > 0f) {
            // Presa ao alvo: um aro em volta do meio do corpo.
            p.luz();
            p.anelChao(0f, 0f, 0f, Math.max(0.55f, r * 1.6f), 0.05f, borda, cor, forca * 0.8f, 36);
            p.soma();
            p.brilho(0f, 0f, 0f, m.altura * 0.6f, cor, forca * 0.18f, 18);
            contador(p, m, 0f, m.altura * 0.5f + 0.35f, 0f, 0.3f, cor, nucleo, forca);
            return;
        }
        p.soma();
        p.brilho(0f, 0f, 0f, r * 2.6f, cor, forca * 0.35f * pulso, 18);
        p.luz();
        p.esfera(0f, 0f, 0f, r * 0.55f, nucleo, cor, Cor.mix(cor, 0x000000, 0.45), borda, forca, 14);
        p.anel(0f, 0f, 0f, r * 1.05f, 0.02f, borda, forca * 0.75f, 28);
        p.soma();
        p.estrela(0f, 0f, 0f, r * 1.3f * pulso, cor, nucleo, forca * 0.6f, (float) (t * 0.8));
        contador(p, m, 0f, r * 1.6f, 0f, r * 0.8f, cor, nucleo, forca);
    }

    /** Linha da origem até a ponta: fio caído com núcleo, pulsos correndo e brilho nas pontas. */
    private static void linha(PincelII p, Marca m, int cor, int nucleo, float forca, double t, int semente,
                              boolean reduzido) {
        float bx = m.ponta[0], by = m.ponta[1], bz = m.ponta[2];
        float comp = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        if (comp < 0.05f) return;
        float larg = Math.max(0.02f, Math.min(0.3f, m.raio > 0f ? m.raio : 0.06f));
        // Quanto mais longe, menos o fio cai; esticado ao máximo ele fica reto.
        float cheio = m.valorMax > 0 ? PincelII.sat(m.valor / (float) m.valorMax) : 0f;
        float queda = Math.min(0.6f, comp * 0.08f) * (1f - cheio);
        p.luz();
        p.fio(0f, 0f, 0f, bx, by, bz, larg, cor, nucleo, forca, queda);
        p.soma();
        p.brilho(0f, 0f, 0f, larg * 4f, cor, forca * 0.5f, 12);
        p.brilho(bx, by, bz, larg * 4f, cor, forca * 0.5f, 12);
        if (reduzido) return;
        int pulsos = 3;
        for (int i = 0; i < pulsos; i++) {
            // extra0 sets the running direction: 1 runs from the tip back to the origin.
            double fase = t * 0.9 + i / (double) pulsos + PincelII.acaso2(i, semente);
            float u = (float) (fase - Math.floor(fase));
            if (m.extra0 == 1f) u = 1f - u;
            float cai = queda * 4f * u * (1f - u);
            p.estrela(bx * u, by * u - cai, bz * u, larg * 3f, cor, nucleo,
                    forca * (float) Math.sin(Math.PI * u) * 0.8f, (float) (t + i));
        }
    }

    /** Duplo namekian: aura nos pés, um véu ao longo do corpo e os olhos acesos. */
    private static void duplo(PincelII p, Marca m, int cor, int borda, int nucleo, float forca, double t,
                              float escala) {
        float topo = m.topo > 0f ? m.topo : 1.8f * escala;
        float r = 0.45f * escala;
        p.luz();
        p.anelChao(0f, 0.03f, 0f, r, 0.06f, borda, cor, forca * 0.7f, 32);
        p.discoChao(0f, 0.02f, 0f, 0f, r, cor, forca * 0.25f, cor, 0f, 24);
        p.soma();
        p.brilho(0f, topo * 0.5f, 0f, topo * 0.55f, cor, forca * 0.12f, 18);
        if (m.temOlhos) {
            for (int o = 0; o < 2; o++) {
                float ox = m.olhos[o * 3], oy = m.olhos[o * 3 + 1], oz = m.olhos[o * 3 + 2];
                p.brilho(ox, oy, oz, 0.07f * escala, nucleo, forca * 0.8f, 10);
                p.estrela(ox, oy, oz, 0.09f * escala, cor, nucleo, forca * 0.5f, (float) (t * 0.5 + o));
            }
        }
    }

    /** Contas dos valores (valor de valorMax) num arco acima do ponto. */
    private static void contador(PincelII p, Marca m, float x, float y, float z, float raio, int cor, int nucleo,
                                 float forca) {
        int total = Math.min(12, m.valorMax);
        if (total <= 0) return;
        int acesas = Math.max(0, Math.min(total, m.valor));
        p.base(x, y, z);
        float rx = p.rx, ry = p.ry, rz = p.rz;
        p.soma();
        for (int i = 0; i < total; i++) {
            float u = total == 1 ? 0f : (i / (float) (total - 1) - 0.5f);
            float px = x + rx * u * raio * 2f, py = y + ry * u * raio * 2f, pz = z + rz * u * raio * 2f;
            boolean acesa = i < acesas;
            p.brilho(px, py, pz, 0.05f, acesa ? nucleo : cor, forca * (acesa ? 0.9f : 0.2f), 8);
        }
    }
}
