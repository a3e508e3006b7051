package com.dragonminez.champions.cenario.comum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * Malha de uma estatua do cenario, lida de um binario gzip (little-endian): cabecalho de 16 bytes
 * (magico "DCM1", numero de quads, 8 bytes livres) e, por vertice, 10 floats na ordem do formato
 * da estatua (posicao 3, normal 3, UV 2, luz 2), 4 vertices por quad.
 * Calcula a caixa (min xyz, max xyz) e o raio a partir das posicoes. Testavel sem Minecraft.
 */
public final class CenarioMalha {

    public static final int MAGICO = 0x314D4344;
    public static final int FLOATS_VERTICE = 10;
    /** Teto de quads de uma malha (protege contra cabecalho corrompido). */
    public static final int MAX_QUADS = 1 << 20;

    public final float[] vertices;
    /** {minX, minY, minZ, maxX, maxY, maxZ} no espaco do modelo. */
    public final float[] caixa;
    /** Maior distancia de um vertice a origem do modelo. */
    public final float raio;

    CenarioMalha(float[] vertices) {
        this.vertices = vertices;
        float[] c = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        double r2 = 0;
        for (int v = 0; v < vertices.length; v += FLOATS_VERTICE) {
            for (int k = 0; k < 3; k++) {
                c[k] = Math.min(c[k], vertices[v + k]);
                c[k + 3] = Math.max(c[k + 3], vertices[v + k]);
            }
            r2 = Math.max(r2, vertices[v] * (double) vertices[v] + vertices[v + 1] * (double) vertices[v + 1]
                    + vertices[v + 2] * (double) vertices[v + 2]);
        }
        // An empty mesh gets a zero box at the origin.
        this.caixa = vertices.length == 0 ? new float[6] : c;
        this.raio = (float) Math.sqrt(r2);
    }

    public int nQuads() {
        return vertices.length / (FLOATS_VERTICE * 4);
    }

    public static CenarioMalha ler(InputStream binGz) throws IOException {
        byte[] tudo;
        try (GZIPInputStream gz = new GZIPInputStream(binGz, 64 * 1024)) {
            tudo = gz.readAllBytes();
        }
        ByteBuffer buf = ByteBuffer.wrap(tudo).order(ByteOrder.LITTLE_ENDIAN);
        if (tudo.length < 16 || buf.getInt(0) != MAGICO) throw new IOException("cenario: not DCM1");
        int quads = buf.getInt(4);
        // Computed in long so a huge count cannot wrap before the comparison.
        long esperado = 16L + (long) quads * 4 * FLOATS_VERTICE * 4;
        if (quads < 0 || quads > MAX_QUADS || esperado != tudo.length)
            throw new IOException("cenario: sizes do not match (" + quads + " quads, " + tudo.length + " bytes)");
        float[] vert = new float[quads * 4 * FLOATS_VERTICE];
        buf.position(16);
        buf.asFloatBuffer().get(vert);
        for (float f : vert) if (!Float.isFinite(f)) throw new IOException("cenario: non-finite vertex data");
        return new CenarioMalha(vert);
    }
}
