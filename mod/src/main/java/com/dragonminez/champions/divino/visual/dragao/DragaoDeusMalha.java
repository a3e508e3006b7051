package com.dragonminez.champions.divino.visual.dragao;

import java.util.Arrays;

/**
 * Malha procedural do dragão: um tubo que sobe em espiral em volta do corpo, da base ao topo das
 * voltas, terminando na cabeça. A cada quadro {@link #montar} escreve os quads em uma
 * {@link Saida}, 12 floats por vértice (posição, uv da textura, cor RGBA, normal) e um byte de
 * passe por quad (1 modelo, 2 fundo, 4 luz; bits 3-4 a paleta).
 */
public final class DragaoDeusMalha {

    /** Nível de detalhe pela distância. */
    public enum Nivel {
        PERTO(96, 8),
        MEIO(48, 6),
        LONGE(20, 4);

        final int segmentos;
        final int lados;

        Nivel(int segmentos, int lados) {
            this.segmentos = segmentos;
            this.lados = lados;
        }
    }

    /** Estado do quadro, preenchido pela animação e pelo desenho antes de {@link #montar}. */
    public static final class Quadro {
        public double camX, camY, camZ;
        public int orbes;
        public double roda, poder, guarda;
        public double olharX, olharY, olharZ = -1;
        public double velX, velY, velZ;
        public int semente;
        /** Deslocamento da cabeça ao longo da trilha (negativo: ainda entrando). */
        public double cabecaNaTrilha;
        public double pesoOlhar = 1;
        /** Progresso da entrada 0..1, ou -1 fora dela. */
        public double entrada = -1;
        /** Materialização 0..1 (1 = inteiro). */
        public double materializa = 1;
        /** Progresso da saída 0..1, ou -1 fora dela. */
        public double saida = -1;
        /** Tempo do rugido em segundos (normalizado a 2,2 s), ou -1 sem rugido. */
        public double rugido = -1;
        public boolean passiva;
        public double orbesSuave;
        public int paleta, paletaAntes;
        /** Onda de troca de paleta 0..1, ou -1 sem onda. */
        public double ondaPaleta = -1;
        /** Relógio em segundos. */
        public double t;
        public Nivel nivel = Nivel.PERTO;
        /** Quanto o dono deixa ver do dragão quando a câmera está dentro das voltas (0..1). */
        public double donoVisivel = 1;
    }

    /** Quads montados no último quadro. */
    public static final class Saida {
        public float[] v = new float[12 * 4 * 256];
        public byte[] passe = new byte[256];
        public int quads;
        /** Quads de luz (olhos, orbes). */
        public int efeitos;
        /** Quads de modelo por paleta (0, 1, 2). */
        public final int[] porPaleta = new int[3];

        void limpar() {
            quads = 0;
            efeitos = 0;
            Arrays.fill(porPaleta, 0);
        }

        void garantir(int mais) {
            int precisa = quads + mais;
            if (precisa > passe.length) {
                int n = Math.max(precisa, passe.length * 2);
                passe = Arrays.copyOf(passe, n);
                v = Arrays.copyOf(v, n * 48);
            }
        }
    }

    static final byte MODELO = 1, FUNDO = 2, LUZ = 4;
    static final int AMOSTRAS = 256;

    private final DragaoDeusDef def;
    /** Trilha da espiral: posições e comprimento acumulado. */
    private final double[] tx = new double[AMOSTRAS + 1], ty = new double[AMOSTRAS + 1],
            tz = new double[AMOSTRAS + 1], ts = new double[AMOSTRAS + 1];
    private final double comprimento;

    // Anel anterior e atual (reusados).
    private final double[] anelA = new double[3 * 9], anelB = new double[3 * 9];
    private final double[] normA = new double[3 * 9], normB = new double[3 * 9];

    public DragaoDeusMalha(DragaoDeusDef def) {
        this.def = def == null ? DragaoDeusDef.PADRAO : def;
        double s = 0;
        for (int i = 0; i <= AMOSTRAS; i++) {
            double f = (double) i / AMOSTRAS;
            double ang = this.def.lado * f * this.def.voltas * Math.PI * 2.0;
            // A espiral sobe da base ao topo; o último trecho sobe até a altura da cabeça.
            double y = this.def.base + (this.def.topo - this.def.base) * f
                    + suave(0.85, 1.0, f) * (this.def.alturaCabeca - this.def.topo);
            tx[i] = Math.sin(ang) * this.def.raio;
            ty[i] = y;
            tz[i] = Math.cos(ang) * this.def.raio;
            if (i > 0) {
                double dx = tx[i] - tx[i - 1], dy = ty[i] - ty[i - 1], dz = tz[i] - tz[i - 1];
                s += Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            ts[i] = s;
        }
        this.comprimento = Math.max(1.0e-6, s);
    }

    /** Quanto a cabeça percorre na entrada: a trilha inteira. */
    public double percursoEntrada() {
        return comprimento;
    }

    /** Quanto a cabeça percorre na saída: a trilha mais a própria cabeça. */
    public double percursoSaida() {
        return comprimento + def.cabeca;
    }

    /** Ruído determinístico em [0, 1) a partir de um inteiro. */
    public static double hash(int n) {
        int x = n * 0x9E3779B1;
        x ^= x >>> 16;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        x *= 0xC2B2AE35;
        x ^= x >>> 16;
        return (x >>> 8) / (double) (1 << 24);
    }

    /** Smoothstep: 0 em {@code a}, 1 em {@code b}, suave entre os dois. */
    public static double suave(double a, double b, double t) {
        if (b == a) return t < a ? 0 : 1;
        double x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }

    /** A paleta guardada nos bits 3-4 do byte de passe. */
    public static int paletaDe(int flags) {
        return (flags >> 3) & 3;
    }

    /** Monta os quads deste quadro em {@code saida}. */
    public void montar(Quadro q, Saida saida) {
        saida.limpar();
        if (q == null) return;
        double alfaBase = Math.max(0, Math.min(1, q.materializa)) * (q.saida < 0 ? 1 : 1 - suave(0.6, 1.0, q.saida));
        // Câmera dentro das voltas (perto do eixo): o dono deixa ver só donoVisivel.
        if (q.camX * q.camX + q.camZ * q.camZ < def.raio * def.raio && q.camY > def.base - 0.5
                && q.camY < def.alturaCabeca + 0.5) {
            alfaBase *= Math.max(0, Math.min(1, q.donoVisivel));
        }
        if (alfaBase <= 0.004) return;

        int segs = q.nivel.segmentos, lados = q.nivel.lados;
        double cabeca = comprimento + q.cabecaNaTrilha;
        double passo = comprimento / segs;
        double fase = hash(q.semente) * Math.PI * 2.0;
        double raioExtra = (def.raioGuarda - def.raio) * Math.max(0, Math.min(1, q.guarda));
        double giro = q.t * 0.6 * Math.max(0, q.roda);
        double[] ant = anelA, atual = anelB, nAnt = normA, nAtual = normB;
        boolean temAnt = false;
        double[] p = new double[3], tg = new double[3];
        double sAnt = 0;
        for (int i = 0; i <= segs; i++) {
            double s = cabeca - i * passo;
            // Só a parte que já saiu (s >= 0) e que ainda não passou do fim da trilha.
            if (s < 0 || s > comprimento + percursoSaida()) {
                temAnt = false;
                continue;
            }
            double f = (double) i / segs;
            ponto(s, q, fase, raioExtra, giro, f, p, tg);
            // afina da cabeça à cauda
            double r = def.grossura * (0.55 + 0.45 * Math.sin(Math.PI * Math.min(1, 0.15 + f * 0.85)));
            anel(p, tg, r, lados, atual, nAtual);
            if (temAnt) {
                int paleta = q.ondaPaleta >= 0 && f > q.ondaPaleta ? q.paletaAntes : q.paleta;
                paleta = Math.max(0, Math.min(2, paleta));
                byte flags = (byte) (MODELO | FUNDO | (paleta << 3));
                for (int k = 0; k < lados; k++) {
                    int k2 = (k + 1) % lados;
                    float u0 = (float) k / lados, u1 = (float) (k + 1) / lados;
                    float v0 = (float) (sAnt / comprimento), v1 = (float) (s / comprimento);
                    quad(saida, flags, ant, nAnt, k, k2, atual, nAtual, u0, u1, v0, v1, 1f, 1f, 1f, (float) alfaBase);
                    saida.porPaleta[paleta]++;
                }
            }
            double[] tmp = ant; ant = atual; atual = tmp;
            tmp = nAnt; nAnt = nAtual; nAtual = tmp;
            sAnt = s;
            temAnt = true;
        }
        if (cabeca >= 0 && cabeca <= comprimento + percursoSaida()) cabeca(q, saida, cabeca, fase, raioExtra, giro, alfaBase);
        orbes(q, saida, cabeca, fase, raioExtra, giro, alfaBase, passo, segs);
    }

    /** Ponto e tangente da trilha em {@code s}, com ondulação, giro e atraso pela velocidade. */
    private void ponto(double s, Quadro q, double fase, double raioExtra, double giro, double f,
            double[] p, double[] tg) {
        double c = Math.min(s, comprimento);
        int i = Arrays.binarySearch(ts, c);
        if (i < 0) i = -i - 2;
        i = Math.max(0, Math.min(AMOSTRAS - 1, i));
        double seg = ts[i + 1] - ts[i];
        double a = seg <= 0 ? 0 : (c - ts[i]) / seg;
        double x = tx[i] + (tx[i + 1] - tx[i]) * a;
        double y = ty[i] + (ty[i + 1] - ty[i]) * a;
        double z = tz[i] + (tz[i + 1] - tz[i]) * a;
        double dx = tx[i + 1] - tx[i], dy = ty[i + 1] - ty[i], dz = tz[i + 1] - tz[i];
        // Depois do fim da trilha (saída) a cabeça sobe reto.
        if (s > comprimento) {
            y += s - comprimento;
            dx = 0; dy = 1; dz = 0;
        }
        // guarda abre o raio; a roda gira as voltas
        double escala = (def.raio + raioExtra) / def.raio;
        double cg = Math.cos(giro), sg = Math.sin(giro);
        double rx = (x * cg + z * sg) * escala, rz = (-x * sg + z * cg) * escala;
        double rdx = dx * cg + dz * sg, rdz = -dx * sg + dz * cg;
        // ondulação lenta e a cauda atrasada pela velocidade
        double onda = Math.sin(q.t * 2.0 + s * 3.0 + fase) * def.grossura * 0.35;
        p[0] = rx - q.velX * f * 0.3;
        p[1] = y + onda - q.velY * f * 0.3;
        p[2] = rz - q.velZ * f * 0.3;
        double n = Math.sqrt(rdx * rdx + dy * dy + rdz * rdz);
        if (n < 1.0e-9) { tg[0] = 0; tg[1] = 1; tg[2] = 0; }
        else { tg[0] = rdx / n; tg[1] = dy / n; tg[2] = rdz / n; }
    }

    /** Anel de {@code lados} vértices em volta de {@code p}, perpendicular à tangente. */
    private static void anel(double[] p, double[] tg, double r, int lados, double[] out, double[] nOut) {
        // base ortonormal: a partir do eixo Y (ou X, se a tangente for quase vertical)
        double ax = 0, ay = 1, az = 0;
        if (Math.abs(tg[1]) > 0.9) { ax = 1; ay = 0; }
        double bx = tg[1] * az - tg[2] * ay, by = tg[2] * ax - tg[0] * az, bz = tg[0] * ay - tg[1] * ax;
        double bn = Math.sqrt(bx * bx + by * by + bz * bz);
        bx /= bn; by /= bn; bz /= bn;
        double cx = tg[1] * bz - tg[2] * by, cy = tg[2] * bx - tg[0] * bz, cz = tg[0] * by - tg[1] * bx;
        for (int k = 0; k < lados; k++) {
            double a = Math.PI * 2.0 * k / lados;
            double nx = Math.cos(a) * bx + Math.sin(a) * cx;
            double ny = Math.cos(a) * by + Math.sin(a) * cy;
            double nz = Math.cos(a) * bz + Math.sin(a) * cz;
            out[k * 3] = p[0] + nx * r;
            out[k * 3 + 1] = p[1] + ny * r;
            out[k * 3 + 2] = p[2] + nz * r;
            nOut[k * 3] = nx;
            nOut[k * 3 + 1] = ny;
            nOut[k * 3 + 2] = nz;
        }
    }

    /** Cabeça: uma caixa alongada na direção da trilha, puxada para o olhar, com olhos de luz. */
    private void cabeca(Quadro q, Saida saida, double s, double fase, double raioExtra, double giro,
            double alfa) {
        double[] p = new double[3], tg = new double[3];
        ponto(s, q, fase, raioExtra, giro, 0, p, tg);
        double peso = Math.max(0, Math.min(1, q.pesoOlhar));
        double fx = tg[0] * (1 - peso) + q.olharX * peso;
        double fy = tg[1] * (1 - peso) + q.olharY * peso;
        double fz = tg[2] * (1 - peso) + q.olharZ * peso;
        double n = Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (n < 1.0e-9) { fx = tg[0]; fy = tg[1]; fz = tg[2]; }
        else { fx /= n; fy /= n; fz /= n; }
        double boca = q.rugido >= 0 ? Math.sin(Math.min(1, q.rugido / 2.2) * Math.PI) * 0.25 : 0;
        double tam = def.grossura * 2.2 * def.cabeca;
        double[] frente = {fx, fy, fz};
        double[] anel0 = new double[12], anel1 = new double[12], n0 = new double[12], n1 = new double[12];
        double[] centro1 = {p[0] + fx * tam * 1.6, p[1] + fy * tam * 1.6, p[2] + fz * tam * 1.6};
        anel(p, frente, tam * (1 + boca), 4, anel0, n0);
        anel(centro1, frente, tam * 0.6, 4, anel1, n1);
        byte flags = (byte) (MODELO | FUNDO | (Math.max(0, Math.min(2, q.paleta)) << 3));
        for (int k = 0; k < 4; k++) {
            quad(saida, flags, anel0, n0, k, (k + 1) % 4, anel1, n1, k / 4f, (k + 1) / 4f, 0.95f, 1f,
                    1f, 1f, 1f, (float) alfa);
            saida.porPaleta[paletaDe(flags)]++;
        }
        // olhos: dois quads de luz nas laterais da cabeça
        float r = ((def.olhos >> 16) & 255) / 255f, g = ((def.olhos >> 8) & 255) / 255f, b = (def.olhos & 255) / 255f;
        for (int lado = -1; lado <= 1; lado += 2) {
            int k = lado < 0 ? 1 : 3;
            double ex = anel1[k * 3], ey = anel1[k * 3 + 1], ez = anel1[k * 3 + 2];
            brilho(saida, ex, ey, ez, tam * 0.25, r, g, b, (float) alfa);
        }
    }

    /** Orbes: pontos de luz ao longo do corpo, um por orbe (suavizado na vida passiva). */
    private void orbes(Quadro q, Saida saida, double cabeca, double fase, double raioExtra, double giro,
            double alfa, double passo, int segs) {
        double quantos = q.passiva ? q.orbesSuave : q.orbes;
        int n = (int) Math.ceil(Math.max(0, Math.min(7, quantos)));
        if (n <= 0) return;
        double brilho = 0.6 + 0.4 * Math.max(0, Math.min(1, q.poder));
        float r = ((def.brilho >> 16) & 255) / 255f, g = ((def.brilho >> 8) & 255) / 255f, b = (def.brilho & 255) / 255f;
        double[] p = new double[3], tg = new double[3];
        for (int i = 0; i < n; i++) {
            double s = cabeca - (i + 1) * passo * segs / 8.0;
            if (s < 0) break;
            double f = (i + 1) / 8.0;
            ponto(s, q, fase, raioExtra, giro, f, p, tg);
            float a = (float) (alfa * brilho * Math.min(1, quantos - i));
            if (a <= 0.004f) continue;
            brilho(saida, p[0], p[1] + def.grossura * 1.2, p[2], def.grossura * 0.6, r, g, b, a);
        }
    }

    /** Quad de luz (passe de luz), em cruz vertical virada para a câmera no plano XY e ZY. */
    private static void brilho(Saida saida, double x, double y, double z, double r, float cr, float cg, float cb,
            float a) {
        double[] anel0 = {x - r, y - r, z, x + r, y - r, z};
        double[] anel1 = {x - r, y + r, z, x + r, y + r, z};
        double[] n = {0, 0, 1, 0, 0, 1};
        quad(saida, (byte) (MODELO | LUZ), anel0, n, 0, 1, anel1, n, 0f, 1f, 0f, 1f, cr, cg, cb, a);
        double[] anel2 = {x, y - r, z - r, x, y - r, z + r};
        double[] anel3 = {x, y + r, z - r, x, y + r, z + r};
        double[] m = {1, 0, 0, 1, 0, 0};
        quad(saida, (byte) (MODELO | LUZ), anel2, m, 0, 1, anel3, m, 0f, 1f, 0f, 1f, cr, cg, cb, a);
        saida.efeitos += 2;
    }

    /** Um quad entre dois anéis: vértices a[k], a[k2], b[k2], b[k]. */
    private static void quad(Saida saida, byte flags, double[] a, double[] na, int k, int k2, double[] b,
            double[] nb, float u0, float u1, float v0, float v1, float cr, float cg, float cb, float al) {
        saida.garantir(1);
        int o = saida.quads * 48;
        o = vertice(saida.v, o, a, na, k, u0, v0, cr, cg, cb, al);
        o = vertice(saida.v, o, a, na, k2, u1, v0, cr, cg, cb, al);
        o = vertice(saida.v, o, b, nb, k2, u1, v1, cr, cg, cb, al);
        vertice(saida.v, o, b, nb, k, u0, v1, cr, cg, cb, al);
        saida.passe[saida.quads] = flags;
        saida.quads++;
    }

    private static int vertice(float[] v, int o, double[] p, double[] n, int k, float u, float vv, float cr,
            float cg, float cb, float al) {
        v[o] = (float) p[k * 3];
        v[o + 1] = (float) p[k * 3 + 1];
        v[o + 2] = (float) p[k * 3 + 2];
        v[o + 3] = u;
        v[o + 4] = vv;
        v[o + 5] = cr;
        v[o + 6] = cg;
        v[o + 7] = cb;
        v[o + 8] = al;
        v[o + 9] = (float) n[k * 3];
        v[o + 10] = (float) n[k * 3 + 1];
        v[o + 11] = (float) n[k * 3 + 2];
        return o + 12;
    }
}
