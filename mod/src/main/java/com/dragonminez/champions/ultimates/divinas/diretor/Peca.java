/*
 * Describes a model piece (geometry, texture and animation resource paths, plus a height in
 * blocks) and keeps a static catalog of pieces keyed by id. The record constructor validates the
 * id and height and normalizes each path. registrar() builds a piece and stores it,
 * registrarComPele() also marks its id, and versaoLisa() links one id to another so that lisa()
 * can look up the linked piece. The catalog maps are shared static state guarded by the class
 * lock, except the concurrent COM_PELE set. Their declaration order matters because the constants
 * register themselves during class initialization.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A PEÇA: o modelo (.geo), a textura, as animações e a altura em blocos.
 *
 * O catálogo é montado em Java, um {@link #registrar} por peça.
 */
public record Peca(String id, String geo, String textura, String animacao, double altura) {

    /**
     * Must be declared before the constants below, whose registrar() calls run during class
     * initialization; its insertion order is the order todas() returns.
     */
    private static final Map<String, Peca> TODAS = new LinkedHashMap<>();

    /** Ids das peças registradas com pele. */
    private static final Set<String> COM_PELE = ConcurrentHashMap.newKeySet();

    public static final Peca MAO_DMZ = registrarComPele("mao_dmz",
            "geo/diretor/mao_dmz.geo.json",
            "textures/entity/races/humansaiyan/bodytype_male_1.png",
            "animations/diretor/mao_dmz.animation.json",
            6.0);

    public static final Peca MAO_LUZ = registrar("mao_luz",
            "geo/diretor/mao_luz.geo.json",
            "textures/diretor/mao_luz.png",
            "animations/diretor/mao_luz.animation.json",
            6.0);

    public static final Peca DRAGAO_LUZ = registrar("dragao_luz",
            "geo/diretor/dragao_luz.geo.json",
            "textures/diretor/dragao_luz.png",
            "animations/diretor/dragao_luz.animation.json",
            24.0);

    public static final Peca DRAGAO_LISO = registrar("dragao_liso",
            "geo/diretor/dragao_liso.geo.json",
            "textures/diretor/dragao_liso.png",
            "animations/diretor/dragao_liso.animation.json",
            24.0);

    /**
     * Maps a piece id to the id of its plain version, and is declared before the static block that
     * fills it so that the map already exists when versaoLisa() runs.
     */
    private static final Map<String, String> VERSAO_LISA = new LinkedHashMap<>();

    static {
        // After this, DRAGAO_LUZ.lisa() returns DRAGAO_LISO, while DRAGAO_LISO.lisa() returns
        // itself.
        versaoLisa(DRAGAO_LUZ, DRAGAO_LISO);
    }

    public Peca {
        // The id must be 1 to 48 characters of lowercase letters, digits or underscore, e.g. "Mao"
        // or an empty string is rejected.
        if (id == null || !id.matches("[a-z0-9_]{1,48}")) {
            throw new IllegalArgumentException("peça: id [a-z0-9_]");
        }
        // aceita os prefixos dragonminez: e assets/dragonminez/
        geo = caminho(geo, ".geo.json");
        textura = caminho(textura, ".png");
        animacao = caminho(animacao, ".animation.json");
        // Height must lie in (0, 256], so zero and negatives are rejected along with anything
        // above 256.
        if (altura <= 0 || altura > 256) {
            throw new IllegalArgumentException("peça " + id + ": altura em blocos (0..256]");
        }
    }

    private static String caminho(String s, String ext) {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException("peça: caminho vazio");
        }
        // Each prefix is stripped at most once, in this order, e.g.
        // "dragonminez:assets/dragonminez/geo/a.geo.json" becomes "geo/a.geo.json".
        String c = s.trim();
        if (c.startsWith("dragonminez:")) {
            c = c.substring("dragonminez:".length());
        }
        if (c.startsWith("assets/dragonminez/")) {
            c = c.substring("assets/dragonminez/".length());
        }
        // Rejects a wrong extension, uppercase letters, spaces or "..", so a path cannot step
        // outside its folder.
        if (!c.endsWith(ext) || !c.matches("[a-z0-9_./-]+") || c.contains("..")) {
            throw new IllegalArgumentException("peça: caminho " + s
                    + " (termina em " + ext + ")");
        }
        return c;
    }

    /** Registra uma peça do catálogo. id duplicado sobrescreve. */
    public static synchronized Peca registrar(String id, String geo, String textura,
                                               String animacao, double altura) {
        var p = new Peca(id, geo, textura, animacao, altura);
        // A duplicate id replaces the value but keeps its original position in the LinkedHashMap.
        TODAS.put(id, p);
        return p;
    }

    /** Registra uma peça e a marca como peça com pele. */
    public static synchronized Peca registrarComPele(String id, String geo, String textura,
                                                      String animacao, double altura) {
        var p = registrar(id, geo, textura, animacao, altura);
        COM_PELE.add(id);
        return p;
    }

    /** Se esta peça foi registrada com pele. */
    public boolean pele() {
        // Depends only on the id, so any Peca whose id was registered with skin answers true.
        return COM_PELE.contains(id);
    }

    /** Declara a versão lisa de uma peça. */
    public static synchronized void versaoLisa(Peca boa, Peca lisa) {
        VERSAO_LISA.put(boa.id(), lisa.id());
    }

    /** A versão lisa declarada desta peça, ou esta mesma se não houver. */
    public Peca lisa() {
        String l;
        // The same lock as the synchronized static methods, so this read cannot interleave with
        // versaoLisa().
        synchronized (Peca.class) {
            l = VERSAO_LISA.get(id);
        }
        if (l == null) {
            return this;
        }
        // porId takes the lock again separately; if the linked id is not in the catalog, the piece
        // itself is returned.
        var o = porId(l);
        return o == null ? this : o;
    }

    public static synchronized Peca porId(String id) {
        return TODAS.get(id);
    }

    public static synchronized Collection<Peca> todas() {
        // Returns a snapshot, so later registrations do not show up in a collection already
        // returned.
        return Collections.unmodifiableCollection(new ArrayList<>(TODAS.values()));
    }
}
