package com.dragonminez.champions.natal.show.cliente.mundo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Leitura da maquete no formato "NSH1" e montagem dos vértices do horizonte:
 * {@link #FAIXAS} faixas de Z mais a fachada no fim.
 */
public final class NsHorizonteCalc {

    private NsHorizonteCalc() {
    }

    /** Floats por vértice. */
    public static final int F = 9;
    /** Número de faixas de Z. */
    public static final int FAIXAS = 16;
    public static final int BYTES_VERTICE = 24;

    /** Descomprime um fluxo gzip inteiro para bytes. */
    public static byte[] descomprimir(InputStream entrada) throws IOException {
        try (GZIPInputStream gente = new GZIPInputStream(entrada);
             ByteArrayOutputStream saida = new ByteArrayOutputStream(600_000)) {
            // Reads the gzip stream to its end. The 600_000 capacity is only an initial size, and
            // closing the gzip stream also closes the input.
            gente.transferTo(saida);
            return saida.toByteArray();
        }
    }

    /**
     * Monta os vértices em {@link #FAIXAS} faixas de Z e, por último, a fachada.
     *
     * @param maquete a maquete lida
     * @return uma faixa de vértices por pedaço de Z, mais a fachada no fim
     */
    public static List<float[]> faixas(Maquete maquete) {
        List<float[]> faixas = new ArrayList<>(FAIXAS + 1);
        for (int i = 0; i < FAIXAS; i++) {
            // Integer split of the rows, so each band's end is the next band's start and all rows
            // are covered with no overlap. For l=100: band 0 is [0,6), band 1 is [6,12), band 15
            // is [93,100).
            int lz = i * maquete.l / FAIXAS;
            int ez = (i + 1) * maquete.l / FAIXAS;
            // The array is sized from the quad count, so the count and the vertices must pick
            // exactly the same quads. A mismatch gives an index error or trailing zero vertices.
            float[] v = new float[quads(maquete, lz, ez) * 4 * F];
            vertices(maquete, lz, ez, v);
            faixas.add(v);
        }
        float[] fachada = new float[quadsFachada(maquete) * 4 * F];
        verticesFachada(maquete, fachada);
        faixas.add(fachada);
        return faixas;
    }

    /** Total de quads em todas as listas de vértices (4 vértices por quad). */
    public static int quads(List<float[]> faixas) {
        int q = 0;
        // Every list length is a multiple of 4*F = 36, so the division is exact.
        for (float[] f : faixas) q += f.length / (4 * F);
        return q;
    }

    /** Raio interno a partir do raio em casulos, nunca abaixo de 48. */
    public static double raioDeDentro(int raioCasulos) {
        // For example, 5 cocoons gives 48 and 10 gives 128.
        return Math.max(48, (raioCasulos - 2) * 16.0);
    }

    /**
     * A maquete: uma grade w x l de células com um byte por canal, mais a fachada
     * na área {@code [fx0, fx1) x [fy0, fy1)}.
     */
    public static final class Maquete {
        public int w;
        public int l;
        /** Tamanho de uma célula, em blocos. */
        public int passo;
        /** Deslocamento subtraído de todas as coordenadas dos vértices. */
        public int cheX;
        public int cheY;
        public int cheZ;
        /** Limites da fachada. */
        public int fx0;
        public int fx1;
        public int fy0;
        public int fy1;
        /** (w*l): altura, cor, luz, zona. Indexado por {@code [z*w+x]}. */
        public byte[] altura;
        public byte[] cor; // 3x
        public byte[] luz;
        public byte[] zona;
        /** (fx1-fx0) x (fy1-fy0): cobertura, cor e luz da fachada. */
        public byte[] fz;
        public byte[] fcor; // 3x
        public byte[] fluz;

        /** A altura da célula, ou 0 fora da grade. */
        public int alt(int x, int z) {
            // Outside the grid counts as height 0, so border cells always get a wall down to 0.
            if (x < 0 || z < 0 || x >= w || z >= l) return 0;
            return altura[z * w + x] & 0xff;
        }
    }

    /**
     * Lê a maquete no formato "NSH1" (little-endian).
     *
     * @throws IllegalArgumentException se não for NSH1 ou estiver truncada
     */
    public static Maquete ler(byte[] bytes) {
        // Only the four-byte "NSH1" tag is checked here; the field sizes are checked after the
        // header is read.
        if (bytes == null || bytes.length < 24 || bytes[0] != 'N' || bytes[1] != 'S' || bytes[2] != 'H' || bytes[3] != '1') {
            throw new IllegalArgumentException("não é uma maquete NSH1");
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.position(4);
        Maquete m = new Maquete();
        // Shorts are masked to read them as unsigned, range 0..65535.
        m.w = b.getShort() & 0xffff;
        m.l = b.getShort() & 0xffff;
        m.passo = b.get() & 0xff;
        m.cheX = b.getShort() & 0xffff;
        m.cheY = b.getShort() & 0xffff;
        m.cheZ = b.getShort() & 0xffff;
        m.fx0 = b.getShort() & 0xffff;
        m.fx1 = b.getShort() & 0xffff;
        m.fy0 = b.getShort() & 0xffff;
        m.fy1 = b.getShort() & 0xffff;
        int n = m.w * m.l;
        int nf = Math.max(0, m.fx1 - m.fx0) * Math.max(0, m.fy1 - m.fy0);
        // Each grid cell needs 6 payload bytes (height 1, colour 3, light 1, zone 1) and each
        // facade cell 5 (coverage 1, colour 3, light 1). Long arithmetic keeps that sum from
        // overflowing. A zero width, length or step is also rejected.
        if (m.w <= 0 || m.l <= 0 || m.passo <= 0 || b.remaining() < n * 6L + nf * 5L) {
            throw new IllegalArgumentException("maquete truncada: " + bytes.length + " bytes");
        }
        m.altura = new byte[n];
        b.get(m.altura);
        m.cor = new byte[n * 3];
        b.get(m.cor);
        m.luz = new byte[n];
        b.get(m.luz);
        m.zona = new byte[n];
        b.get(m.zona);
        m.fz = new byte[nf];
        b.get(m.fz);
        m.fcor = new byte[nf * 3];
        b.get(m.fcor);
        m.fluz = new byte[nf];
        b.get(m.fluz);
        return m;
    }

    /**
     * Conta os quads da faixa de Z {@code [lz, ez)}: o telhado de cada célula não
     * vazia e uma parede para cada vizinho mais baixo.
     */
    public static int quads(Maquete m, int lz, int ez) {
        int q = 0;
        for (int z = Math.max(0, lz); z < Math.min(m.l, ez); z++) {
            for (int x = 0; x < m.w; x++) {
                int h = m.alt(x, z);
                if (h == 0) continue;
                q++;
                // These wall tests must match the ones in vertices, or the array sized from this
                // count will be wrong.
                if (m.alt(x + 1, z) < h) q++;
                if (m.alt(x - 1, z) < h) q++;
                if (m.alt(x, z + 1) < h) q++;
                if (m.alt(x, z - 1) < h) q++;
            }
        }
        return q;
    }

    /** Um quad por célula de fachada não vazia. */
    public static int quadsFachada(Maquete m) {
        int q = 0;
        for (byte b : m.fz) if (b != 0) q++;
        return q;
    }

    /**
     * Escreve em {@code out} os vértices da faixa de Z {@code [lz, ez)}.
     *
     * @return o deslocamento seguinte em {@code out}.
     */
    public static int vertices(Maquete m, int lz, int ez, float[] out) {
        int pos = 0;
        int p = m.passo;
        for (int z = Math.max(0, lz); z < Math.min(m.l, ez); z++) {
            for (int x = 0; x < m.w; x++) {
                int i = z * m.w + x;
                int h = m.altura[i] & 0xff;
                if (h == 0) continue;
                float cr = (m.cor[i * 3] & 0xff) / 255f;
                float cg = (m.cor[i * 3 + 1] & 0xff) / 255f;
                float cb = (m.cor[i * 3 + 2] & 0xff) / 255f;
                // Light 0..15 maps to 0..1; stored values above 15 give more than 1.
                float lz15 = (m.luz[i] & 0xff) / 15f;
                float zn = m.zona[i] & 0xff;
                // The step scales only x and z; height is used as is. For example, step 4, x=3 and
                // cheX=10 give x0=2 and x1=6.
                float x0 = x * p - m.cheX, x1 = x0 + p;
                float zz0 = z * p - m.cheZ, zz1 = zz0 + p;
                float y = h - m.cheY;
                // Telhado
                pos = quad(out, pos, x0, y, zz0, x0, y, zz1, x1, y, zz1, x1, y, zz0, cr, cg, cb, 1f, lz15, zn);
                // Paredes descem até a altura do vizinho mais baixo, com sombra e luz reduzidas
                int ao;
                // Each wall drops from the roof to the neighbour's height. The shade factor
                // depends on the side: 0.62 for x, 0.8 for +z and 0.5 for -z. Wall light is 60% of
                // roof light.
                if ((ao = m.alt(x + 1, z)) < h)
                    pos = quad(out, pos, x1, y, zz0, x1, y, zz1, x1, ao - m.cheY, zz1, x1, ao - m.cheY, zz0, cr, cg, cb, 0.62f, lz15 * 0.6f, zn);
                if ((ao = m.alt(x - 1, z)) < h)
                    pos = quad(out, pos, x0, y, zz1, x0, y, zz0, x0, ao - m.cheY, zz0, x0, ao - m.cheY, zz1, cr, cg, cb, 0.62f, lz15 * 0.6f, zn);
                if ((ao = m.alt(x, z + 1)) < h)
                    pos = quad(out, pos, x1, y, zz1, x0, y, zz1, x0, ao - m.cheY, zz1, x1, ao - m.cheY, zz1, cr, cg, cb, 0.8f, lz15 * 0.6f, zn);
                if ((ao = m.alt(x, z - 1)) < h)
                    pos = quad(out, pos, x0, y, zz0, x1, y, zz0, x1, ao - m.cheY, zz0, x0, ao - m.cheY, zz0, cr, cg, cb, 0.5f, lz15 * 0.6f, zn);
            }
        }
        return pos;
    }

    /**
     * A fachada: um quad por célula de cobertura, com zona 0.
     *
     * @return o deslocamento seguinte em {@code out}.
     */
    public static int verticesFachada(Maquete m, float[] out) {
        int pos = 0;
        int wf = m.fx1 - m.fx0;
        for (int cz = m.fy0; cz < m.fy1; cz++) {
            for (int cx = m.fx0; cx < m.fx1; cx++) {
                // Row-major index inside the facade rectangle, relative to (fx0, fy0).
                int i = (cz - m.fy0) * wf + (cx - m.fx0);
                int h = m.fz[i] & 0xff;
                // Zero-coverage cells are skipped, matching the quadsFachada count.
                if (h == 0) continue;
                float cr = (m.fcor[i * 3] & 0xff) / 255f;
                float cg = (m.fcor[i * 3 + 1] & 0xff) / 255f;
                float cb = (m.fcor[i * 3 + 2] & 0xff) / 255f;
                float lz15 = (m.fluz[i] & 0xff) / 15f;
                float y = h + 1.06f - m.cheZ;
                float x0 = cx - m.cheX, x1 = x0 + 1f;
                float zo0 = cz - m.cheY, zo1 = zo0 + 1f;
                pos = quad(out, pos, x0, zo1, y, x0, zo0, y, x1, zo0, y, x1, zo1, y, cr, cg, cb, 0.82f, lz15, 0f);
            }
        }
        return pos;
    }

    /** Um quadrilátero de 4 vértices, com a cor multiplicada por {@code f}. */
    static int quad(float[] o, int pos,
                    float ax, float ay, float az, float bx, float by, float bz,
                    float cx, float cy, float cz, float dx, float dy, float dz,
                    float r, float g, float b, float f, float luz, float zone) {
        pos = v(o, pos, ax, ay, az, r * f, g * f, b * f, luz, zone);
        pos = v(o, pos, bx, by, bz, r * f, g * f, b * f, luz, zone);
        pos = v(o, pos, cx, cy, cz, r * f, g * f, b * f, luz, zone);
        return v(o, pos, dx, dy, dz, r * f, g * f, b * f, luz, zone);
    }

    /**
     * Vertex layout: position xyz, colour rgb, light, zone, and a last float that is always 0.
     */
    static int v(float[] o, int pos, float x, float y, float z, float r, float gg, float b, float luz, float zone) {
        o[pos] = x;
        o[pos + 1] = y;
        o[pos + 2] = z;
        o[pos + 3] = r;
        o[pos + 4] = gg;
        o[pos + 5] = b;
        o[pos + 6] = luz;
        o[pos + 7] = zone;
        o[pos + 8] = 0f;
        return pos + F;
    }

    /** Caixa envolvente: {@code [minX, minY, minZ, maxX, maxY, maxZ]}. */
    public static float[] limites(Maquete m) {
        int hmax = 0;
        for (byte b : m.altura) hmax = Math.max(hmax, b & 0xff);
        // The top takes the higher of the tallest cell and fy1.
        return new float[]{-m.cheX, -m.cheY, -m.cheZ, m.w * m.passo - m.cheX, Math.max(hmax, m.fy1) - m.cheY, m.l * m.passo - m.cheZ};
    }
}
