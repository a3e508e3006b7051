/*
 * Holds the fixed catalogue of space-fauna species, built once while the class initializes. Each
 * constant goes through def, which builds the validated EspecieDef record and stores it twice: in
 * an insertion-ordered map by id and in an array slot by index. After that, lookups only read
 * these two structures. A duplicate id, a duplicate index or a record its constructor rejects
 * aborts class initialization, so the catalogue never loads in part.
 */
package com.dragonminez.champions.fauna.espaco;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * O catálogo das espécies da fauna do espaço, por id e por índice.
 */
public final class Especies {

    private Especies() {
    }

    /**
     * These two fields must stay above the constants because static initializers run in textual
     * order and def writes to both as each constant is created. If they were declared below, the
     * map would still be null at that point and the array would later be reset to empty.
     */
    private static final Map<String, EspecieDef> POR_ID = new LinkedHashMap<>();
    /**
     * Starts empty and is replaced by a longer copy whenever def sees an index at or past its
     * length, so slot i holds the species whose indice is i.
     */
    private static EspecieDef[] porIndice = new EspecieDef[0];

    public static final EspecieDef CENTELHAS = def("centelhas", 0, Porte.POEIRA, 0.3, 0.3f, 0.3f,
            Set.of(Regiao.ORBITA_TERRA, Regiao.LUA, Regiao.NAMEK_VEGETA, Regiao.COROA_SOL, Regiao.INTERNOS,
                    Regiao.GIGANTES, Regiao.VAZIO),
            Set.of(), 60, 300, -1400, 800, List.of(), List.of(), "");
    public static final EspecieDef MO = def("mo", 1, Porte.PEQUENA, 2, 2, 2,
            Set.of(Regiao.ORBITA_TERRA, Regiao.LUA), Set.of(), 3, 8, -192, 448, List.of(),
            List.of("mo.vivo", "mo.rolar", "mo.salto", "mo.aviso", "mo.morde",
                    "mo.mastiga", "mo.reage", "mo.morre"), "");
    public static final EspecieDef CARPIDEIRA = def("carpideira", 2, Porte.PEQUENA, 3, 3, 3,
            Set.of(Regiao.ORBITA_TERRA), Set.of(TipoLugar.LUTA), 5, 9, -192, 448, List.of(),
            List.of("carpideira.paira", "carpideira.espiral", "carpideira.aviso",
                    "carpideira.mergulho", "carpideira.foge", "carpideira.reage",
                    "carpideira.morre"), "");
    /**
     * The 3 × 4.5 core sits exactly at the limit the record accepts; tamanho 16 is not bounded,
     * since the check covers only the core.
     */
    public static final EspecieDef ODRE = def("odre", 3, Porte.PEQUENA, 16, 3, 4.5f,
            Set.of(Regiao.GIGANTES), Set.of(), 1, 2, -192, 448, List.of("orgao_gargalo", "orgao_remendo"),
            List.of("odre.vivo", "odre.mover", "odre.incha", "odre.estoura",
                    "odre.reage", "odre.morre"), "");
    public static final EspecieDef REMADOR = def("remador", 4, Porte.PASSIVO, 70, 3, 4.5f,
            Set.of(), Set.of(TipoLugar.ROTA_MIGRACAO, TipoLugar.DORSO), 1, 2, -192, 448,
            List.of("orgao_1", "orgao_2", "orgao_3"),
            List.of("remador.remar", "remador.cruzeiro", "remador.foge", "remador.pancada", "remador.geme"),
            "");
    public static final EspecieDef GEODONTE = def("geodonte", 5, Porte.MEDIA, 12, 3, 4.5f,
            Set.of(Regiao.LUA, Regiao.INTERNOS), Set.of(), 1, 1, -192, 448, List.of("coracao"),
            List.of("geodonte.fechado", "geodonte.abrir", "geodonte.bote",
                    "geodonte.preso", "geodonte.fecha", "geodonte.morre"), "");
    public static final EspecieDef FIANDEIRA = def("fiandeira", 6, Porte.MEDIA, 6, 2, 2.5f,
            Set.of(Regiao.LUA, Regiao.NAMEK_VEGETA), Set.of(TipoLugar.NINHO), 3, 3, -192, 448, List.of("olho"),
            List.of("fiandeira.costura", "fiandeira.abre", "fiandeira.tece",
                    "fiandeira.estoca", "fiandeira.reage", "fiandeira.morre"), "");
    public static final EspecieDef TALHA_COMETA = def("talha_cometa", 7, Porte.MEDIA, 18, 3, 4.5f,
            Set.of(Regiao.NAMEK_VEGETA, Regiao.INTERNOS), Set.of(TipoLugar.ROTA_MIGRACAO), 1, 1, -192, 448,
            List.of("nucleo", "orgao_d", "orgao_e"),
            List.of("talha_cometa.plana", "talha_cometa.curva", "talha_cometa.mira",
                    "talha_cometa.passada", "talha_cometa.cansa", "talha_cometa.reage",
                    "talha_cometa.morre"), "");
    public static final EspecieDef VIDRACEIRO = def("vidraceiro", 8, Porte.MEDIA, 8, 3, 3,
            Set.of(Regiao.NAMEK_VEGETA, Regiao.COROA_SOL, Regiao.VAZIO), Set.of(), 1, 1, -192, 448,
            List.of("semente"),
            List.of("vidraceiro.vivo", "vidraceiro.mover", "vidraceiro.alinha",
                    "vidraceiro.devolve", "vidraceiro.abre", "vidraceiro.reage",
                    "vidraceiro.quebra"), "");
    public static final EspecieDef ERMITAO = def("ermitao", 9, Porte.MEDIA, 35, 3, 4.5f,
            Set.of(), Set.of(TipoLugar.NAUFRAGIO), 1, 1, -192, 448, List.of("fraca_1", "fraca_2", "fraca_3"),
            List.of("ermitao.escondido", "ermitao.casca", "ermitao.levanta", "ermitao.anda",
                    "ermitao.pancada", "ermitao.reage", "ermitao.solta", "ermitao.corre",
                    "ermitao.morre"), "");

    // ── OS CHEFES DE LUGAR ───────────────────────────────────────────────────
    public static final EspecieDef MAE_TEAR = def("mae_tear", 10, Porte.GRANDE, 40, 3, 4.5f,
            Set.of(), Set.of(TipoLugar.LUGAR_CHEFE, TipoLugar.NINHO), 1, 1, -192, 448,
            List.of("carretel_d1", "carretel_d5", "carretel_e2", "carretel_e6"),
            List.of("mae_tear.tece", "mae_tear.puxa", "mae_tear.solta_agulha",
                    "mae_tear.golpe_dedos", "mae_tear.fase2", "mae_tear.quebra"), "");
    public static final EspecieDef ARADO = def("arado", 11, Porte.GRANDE, 122, 3, 3,
                Set.of(), Set.of(TipoLugar.LUGAR_CHEFE), 1, 1, -192, 448, List.of("respiro_0", "respiro_1", "respiro_2"),
                List.of("arado.avanca", "arado.vira", "arado.sopro", "arado.reage",
                    "arado.fase2", "arado.quebra"), "");
    public static final EspecieDef FORNALHA = def("fornalha", 12, Porte.GRANDE, 146, 3, 3,
                Set.of(), Set.of(TipoLugar.LUGAR_CHEFE), 1, 1, -192, 448, List.of("respiro_0", "respiro_1", "respiro_2"),
                List.of("fornalha.gira", "fornalha.foca", "fornalha.feixe", "fornalha.reage",
                    "fornalha.fase2", "fornalha.quebra"), "");
    /**
     * The only entry whose height range lies wholly below zero, from -9000 to -1500.
     */
    public static final EspecieDef ENGODO = def("engodo", 13, Porte.GRANDE, 88, 0.6f, 1.8f,
            Set.of(), Set.of(TipoLugar.LUGAR_CHEFE), 1, 1, -9000, -1500, List.of(
                    "junta_1", "junta_2", "junta_3"),
            List.of("engodo.isca_vivo", "engodo.amolece", "engodo.sobe", "engodo.fecha",
                    "engodo.presa_vivo", "engodo.fase2", "engodo.reage", "engodo.quebra"), "");

    // ── OS COLOSSOS ──────────────────────────────────────────────────────────
    public static final EspecieDef ARQUIPELAGO = def("arquipelago", 14, Porte.COLOSSO, 5257, 0.5f, 0.5f,
            Set.of(), Set.of(), 1, 1, -2000, 2000, List.of(), List.of(), "");
    /**
     * Colossi keep a 0.5 × 0.5 core while tamanho runs into the thousands, so tamanho and core
     * size are independent.
     */
    public static final EspecieDef SEMEADORA = def("semeadora", 15, Porte.COLOSSO, 1686, 0.5f, 0.5f,
            Set.of(), Set.of(), 1, 1, -2000, 2000, List.of(), List.of(), "");
    public static final EspecieDef CARCACA = def("carcaca", 16, Porte.COLOSSO, 1972, 0.5f, 0.5f,
            Set.of(), Set.of(), 1, 1, -2000, 2000, List.of(), List.of(), "");

    // ── VARIANTE: usa a chave do remador ─────────────────────────────────────
    public static final EspecieDef REMADOR_FILHOTE = def("remador_filhote", 17,
            Porte.PASSIVO, 14, 3, 3, Set.of(), Set.of(TipoLugar.ROTA_MIGRACAO), 1, 1, -192, 448,
            List.of("orgao_1", "orgao_2", "orgao_3"),
            List.of("remador_filhote.remar", "remador_filhote.cruzeiro",
                    "remador_filhote.foge", "remador_filhote.geme"), "remador");

    private static EspecieDef def(String id, int indice, Porte porte, double tamanho,
                                  float nucleoLargura, float nucleoAltura,
                                  Set<Regiao> regioes, Set<TipoLugar> lugares,
                                  int grupoMin, int grupoMax, double yMin, double yMax,
                                  List<String> fracos, List<String> clipes, String pai) {
        // The record constructor runs first. It copies the collections and rejects a core over 3 ×
        // 4.5, a grupoMin below 1 or a grupoMax below grupoMin, and its exception escapes class
        // initialization.
        EspecieDef d = new EspecieDef(id, indice, porte, tamanho, nucleoLargura, nucleoAltura, regioes,
                lugares, grupoMin, grupoMax, yMin, yMax, fracos, clipes, pai);
        // put returns the previous mapping, so a non-null result means the id was already taken;
        // the map already holds the new record by then, but the exception stops initialization
        // anyway.
        if (POR_ID.put(id, d) != null) throw new IllegalStateException("espécie repetida: " + id);
        // A tabela por índice cresce conforme o maior índice visto.
        if (indice >= porIndice.length) porIndice = Arrays.copyOf(porIndice, indice + 1);
        // Growing to indice + 1 pads the new slots with null; for example, index 5 on a length-5
        // array gives length 6. A non-null target slot therefore means a repeated index.
        if (porIndice[indice] != null) throw new IllegalStateException("índice repetido: " + indice);
        porIndice[indice] = d;
        return d;
    }

    /** Todas as espécies, na ordem do índice. */
    public static List<EspecieDef> todas() {
        // List.of copies the array into an immutable list and throws on null elements, so every
        // index from 0 up to the largest must be defined; indices 0 to 17 yield 18 entries in
        // index order.
        return List.of(porIndice);
    }

    /** Os ids das espécies que não são variantes. */
    public static List<String> chaves() {
        // Drops entries with a non-empty pai, here only REMADOR_FILHOTE, leaving 17 ids; these
        // include every value chave can return.
        return todas().stream().filter(d -> !d.variante()).map(EspecieDef::id).toList();
    }

    /** Só as espécies com corpo no mundo. */
    public static List<EspecieDef> comEntidade() {
        return todas().stream().filter(EspecieDef::temEntidade).toList();
    }

    /** Null para id nulo ou desconhecido. */
    public static EspecieDef porId(String id) {
        return id == null ? null : POR_ID.get(id);
    }

    public static EspecieDef porIndice(int i) {
        // Negative indices, or indices at or past the array length (18 here), give null instead of
        // throwing.
        return i >= 0 && i < porIndice.length ? porIndice[i] : null;
    }

    public static Map<String, EspecieDef> mapa() {
        // A read-only view, not a copy: iteration follows declaration order, and callers cannot
        // add or remove species through it.
        return Collections.unmodifiableMap(POR_ID);
    }
}
