/*
 * Describes one title with localized texts, color, rarity, category, flags and ordering, and
 * normalizes every field on construction so both sides hold bounded values. Language maps are
 * cleaned by limpa, looked up by escolhe with fallbacks, and moved by lerMapa and escreverMapa.
 * ler must read fields in exactly the order escrever writes them, with both booleans packed into
 * one byte.
 */
package com.dragonminez.champions.titulos.comum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public record TituloDef(String id,
                        Map<String, String> nomes,
                        Map<String, String> descricoes,
                        int cor,
                        byte raridade,
                        String categoria,
                        Map<String, String> curtos,
                        Map<String, String> comoObter,
                        boolean secreto,
                        boolean listado,
                        int ordem,
                        int meta) {

    public static final int MAX_ID = 48;
    public static final int MAX_NOME = 64;
    public static final int MAX_DESC = 200;
    public static final int MAX_CAT = 24;
    public static final String CATEGORIA_PADRAO = "especiais";

    public TituloDef {
        id = corta(id, MAX_ID);
        nomes = limpa(nomes, MAX_NOME);
        descricoes = limpa(descricoes, MAX_DESC);
        curtos = limpa(curtos, MAX_NOME);
        comoObter = limpa(comoObter, MAX_DESC);
        // The category is trimmed and lower-cased, then kept only if it is 1 to 24 characters of
        // a-z, 0-9 or underscore: " PvP " becomes "pvp", while "pvp-2" falls back to
        // CATEGORIA_PADRAO.
        categoria = categoria == null || !categoria.trim().toLowerCase(Locale.ROOT).matches("[a-z0-9_]{1,24}")
                ? CATEGORIA_PADRAO : categoria.trim().toLowerCase(Locale.ROOT);
        // Rarity is clamped to 0..3, so 7 becomes 3 and -2 becomes 0; cor and ordem are kept as
        // given.
        raridade = (byte) Math.max(0, Math.min(3, raridade));
        meta = Math.max(0, meta);
    }

    public TituloDef(String id, Map<String, String> nomes, Map<String, String> descricoes, int cor, byte raridade) {
        this(id, nomes, descricoes, cor, raridade, CATEGORIA_PADRAO, Map.of(), Map.of(), false, true, 0, 0);
    }

    public String nome(String idioma) {
        return escolhe(nomes, idioma, id);
    }

    public String descricao(String idioma) {
        return escolhe(descricoes, idioma, "");
    }

    public String curto(String idioma) {
        String c = escolhe(curtos, idioma, "");
        // A blank or absent short name falls back to the full name, which can itself fall back to
        // the id.
        return c.isEmpty() ? nome(idioma) : c;
    }

    public String comoObter(String idioma) {
        return escolhe(comoObter, idioma, "");
    }

    public static TituloDef ler(FriendlyByteBuf b) {
        String id = b.m_130136_(MAX_ID);
        Map<String, String> nomes = lerMapa(b, MAX_NOME);
        Map<String, String> desc = lerMapa(b, MAX_DESC);
        int cor = b.readInt();
        byte rar = b.readByte();
        String cat = b.m_130136_(MAX_CAT);
        Map<String, String> curtos = lerMapa(b, MAX_NOME);
        Map<String, String> obter = lerMapa(b, MAX_DESC);
        // Bit 1 is secreto and bit 2 is listado, matching the byte escrever builds.
        int flags = b.readByte();
        int ordem = b.m_130242_();
        int meta = b.m_130242_();
        return new TituloDef(id, nomes, desc, cor, rar, cat, curtos, obter, (flags & 1) != 0, (flags & 2) != 0, ordem, meta);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, MAX_ID);
        escreverMapa(b, nomes, MAX_NOME);
        escreverMapa(b, descricoes, MAX_DESC);
        b.writeInt(cor);
        b.writeByte(raridade);
        b.m_130072_(categoria, MAX_CAT);
        escreverMapa(b, curtos, MAX_NOME);
        escreverMapa(b, comoObter, MAX_DESC);
        b.writeByte((secreto ? 1 : 0) | (listado ? 2 : 0));
        b.m_130130_(ordem);
        b.m_130130_(meta);
    }

    /**
     * Tries the requested language lower-cased, then pt_br, then en_us, skipping blank values, and
     * returns padrao last; for example "EN_US" with only pt_br set returns the pt_br text.
     */
    static String escolhe(Map<String, String> m, String idioma, String padrao) {
        if (idioma != null) {
            String v = m.get(idioma.toLowerCase(Locale.ROOT));
            if (v != null && !v.isBlank()) return v;
        }
        String v = m.get("pt_br");
        if (v != null && !v.isBlank()) return v;
        v = m.get("en_us");
        return v != null && !v.isBlank() ? v : padrao;
    }

    private static String corta(String s, int max) {
        return s == null ? "" : (s.length() <= max ? s : s.substring(0, max));
    }

    static Map<String, String> limpa(Map<String, String> m, int max) {
        Map<String, String> r = new LinkedHashMap<>();
        if (m != null) for (Map.Entry<String, String> e : m.entrySet()) {
            // At most 8 entries are kept; a key that repeats after being cut and lower-cased
            // overwrites the earlier value without adding to the count.
            if (r.size() >= 8) break;
            if (e.getKey() != null && e.getValue() != null) {
                // Keys are cut to 8 characters and lower-cased so escolhe's lower-cased lookup can
                // match them, values are cut to max, and entries with a null key or value are
                // dropped.
                r.put(corta(e.getKey(), 8).toLowerCase(Locale.ROOT), corta(e.getValue(), max));
            }
        }
        return Collections.unmodifiableMap(r);
    }

    static Map<String, String> lerMapa(FriendlyByteBuf b, int max) {
        // The count is capped at 8, the same limit limpa puts on every map this record holds, so
        // maps written from these fields are read back whole.
        int n = Math.min(b.m_130242_(), 8);
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) m.put(b.m_130136_(8), b.m_130136_(max));
        return m;
    }

    static void escreverMapa(FriendlyByteBuf b, Map<String, String> m, int max) {
        b.m_130130_(m.size());
        for (Map.Entry<String, String> e : m.entrySet()) {
            b.m_130072_(e.getKey(), 8);
            b.m_130072_(e.getValue(), max);
        }
    }
}
