/*
 * Decodes the decoration assets into flat float arrays and a zone table. ler decompresses the
 * whole gzip stream into memory and checks a 16-byte little-endian header against the declared
 * vertex and light counts. It then copies the two float blocks that follow the header and parses
 * the zone JSON. lerMapas separately loads a byte grid of fixed size.
 */
package com.dragonminez.champions.ambiente.comum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Leitor dos assets de decoração: vértices e luzes de um binário gzip (little-endian)
 * e as zonas de um JSON.
 */
public final class NatalDecoDados {
    public static final int MAGICO = 0x4E444332;
    /**
     * Record widths in floats. Each GRUPO constant is the index of the group id inside its record,
     * which is the record's last float.
     */
    public static final int FLOATS_VERTICE = 23;
    public static final int FLOATS_LUZ = 12;
    public static final int GRUPO_VERTICE = 22;
    public static final int GRUPO_LUZ = 11;

    public final int nVertices, nLuzes;
    public final float[] vertices, luzes;
    public final Map<String, Zona> zonas;

    public record Zona(String nome, int indice, int vertices, int luzes, double chegada, double chegadaFim,
                       double luz, double luzFim) {}

    private NatalDecoDados(int nv, int nl, float[] v, float[] l, Map<String, Zona> z) {
        this.nVertices = nv; this.nLuzes = nl; this.vertices = v; this.luzes = l; this.zonas = z;
    }

    public static NatalDecoDados ler(InputStream binGz, Reader json) throws IOException {
        byte[] tudo;
        try (GZIPInputStream gz = new GZIPInputStream(binGz, 64 * 1024)) {
            tudo = gz.readAllBytes();
        }
        ByteBuffer buf = ByteBuffer.wrap(tudo).order(ByteOrder.LITTLE_ENDIAN);
        if (tudo.length < 16 || buf.getInt(0) != MAGICO) throw new IOException("decoracoes.bin: not NDC2");
        int nv = buf.getInt(4), nl = buf.getInt(8);
        // The size is computed in long so large counts cannot wrap before the comparison. For
        // example, 4 vertices and 1 light need 16 + 4·23·4 + 1·12·4 = 432 bytes exactly, so any
        // extra or missing byte is rejected. Header bytes 12–15 are never read.
        long esperado = 16L + (long) nv * FLOATS_VERTICE * 4 + (long) nl * FLOATS_LUZ * 4;
        if (nv < 0 || nl < 0 || nv % 4 != 0 || esperado != tudo.length)
            throw new IOException("decoracoes.bin: sizes do not match (" + nv + " vertices, "
                    + nl + " bulbs, " + tudo.length + " bytes)");
        float[] vert = new float[nv * FLOATS_VERTICE];
        float[] luz = new float[nl * FLOATS_LUZ];
        // asFloatBuffer keeps the little-endian order of buf and starts at its current position,
        // so each position call picks where a block begins. The light block follows the vertex
        // block directly.
        buf.position(16); buf.asFloatBuffer().get(vert);
        buf.position(16 + nv * FLOATS_VERTICE * 4); buf.asFloatBuffer().get(luz);

        JsonObject obj = JsonParser.parseReader(json).getAsJsonObject();
        Map<String, Zona> zonas = new LinkedHashMap<>();
        // The "zonas" object must exist, and every zone must carry all seven fields. LinkedHashMap
        // keeps the zones in JSON order.
        for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("zonas").entrySet()) {
            JsonObject z = e.getValue().getAsJsonObject();
            zonas.put(e.getKey(), new Zona(e.getKey(),
                    z.get("indice").getAsInt(), z.get("vertices").getAsInt(), z.get("luzes").getAsInt(),
                    z.get("chegada").getAsDouble(), z.get("chegadaFim").getAsDouble(),
                    z.get("luz").getAsDouble(), z.get("luzFim").getAsDouble()));
        }
        return new NatalDecoDados(nv, nl, vert, luz, Collections.unmodifiableMap(zonas));
    }

    /**
     * v and l are record indices, not float offsets. The stored float is rounded, so 2.9 gives
     * group 3.
     */
    public int grupoVertice(int v) { return Math.round(vertices[v * FLOATS_VERTICE + GRUPO_VERTICE]); }
    public int grupoLuz(int l) { return Math.round(luzes[l * FLOATS_LUZ + GRUPO_LUZ]); }
    /**
     * Returns -1 for an unknown zone name.
     */
    public int indice(String nome) { var z = zonas.get(nome); return z == null ? -1 : z.indice(); }

    /** Lê os mapas (4 bytes por célula de w × l); tamanho diferente é erro. */
    public static byte[] lerMapas(InputStream binGz, int w, int l) throws IOException {
        byte[] mapas;
        try (GZIPInputStream gz = new GZIPInputStream(binGz, 64 * 1024)) {
            mapas = gz.readAllBytes();
        }
        // With four bytes per cell, a 256 × 256 grid must decompress to exactly 262144 bytes.
        if (mapas.length != w * l * 4) throw new IOException(
                "mapas.bin: " + mapas.length + " bytes, expected " + w * l * 4);
        return mapas;
    }

    static int lerIntLE(DataInputStream in) throws IOException {
        int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
        // The lowest byte comes first, so the bytes 01 00 00 00 yield 1.
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }
}
