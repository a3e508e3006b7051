/*
 * Builds sky profiles and reads the sky-room JSON configuration into a CeuSalaRegras. padrao gives
 * each scenario its built-in profile by filling a fresh neutro. Ids it does not handle go to
 * CeusRof. ler seeds a map with every built-in profile, reads the top-level settings and the
 * transicao durations, then resolves each profile in the file. resolver follows "base" chains
 * recursively and guards against cycles, while lerPerfil overlays each section on a copy of the
 * base. Bad values become warnings and keep the previous value. escrever writes a profile back
 * with the same keys lerPerfil accepts, and rev condenses that text into a short revision string.
 */
package com.dragonminez.champions.ceusala.comum;

import com.dragonminez.champions.sagarof.cenario.CeusRof;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Os perfis do ceu e a leitura do <code>ceu_salas.json</code><br><br>
 *
 * <b>Os perfis-padrao</b> ({@link #padrao(String)}) sao o formato de cada
 * cenario; ids que nao sao daqui vao para {@link CeusRof}.<br><br>
 *
 * <b>A leitura</b> ({@link #ler(String)}): pedaco errado do JSON rende o valor
 * anterior e um aviso curto, e a leitura segue adiante.
 **/
public final class CeuSalaPerfis {

    /**
     * Static-only holder, so the constructor is private and never called.
     */
    private CeuSalaPerfis() {
    }

    /**
     * Ids that have a case in padrao. ler seeds them first and in this order, so they lead the
     * iteration order of the resulting perfis map.
     */
    public static final List<String> PADROES = List.of(
            "outro_mundo", "visao_vegeta", "entardecer",
            "por_do_sol", "noite", "espaco");

    /** O <i>neutro</i>: <b>nada pinta nada</b>.<br><br>
     *
     * E a base que nao cria nada, sobre a qual cada perfil acende so a propria
     * regiao. Cada chamada devolve um perfil novo, e quem recebe pode mexer nele. */
    public static CeuSalaPerfil neutro() {
        // Every field keeps the CeuSalaPerfil default; only the id is set, so nothing is drawn
        // until a caller lights a region.
        CeuSalaPerfil p = new CeuSalaPerfil();
        p.id = "neutro";
        return p;
    }

    /** O <i>neutro</i> compartilhado: serve de referencia e nao deve ser alterado.
     * {@link #lerPerfil} trabalha sempre sobre uma copia dele
     * ({@link CeuSalaPerfil#copia()}). Para um perfil proprio existe o {@link #neutro()}. */
    public static final CeuSalaPerfil NEUTRO = neutro();

    /**
     * Shortcut that turns a packed 0xRRGGBB int into the float array that CeuSalaCor.hex returns.
     */
    private static float[] c(int hex) {
        return CeuSalaCor.hex(hex);
    }

    /**
     * Builds one moon from raw values. Lua.k is not set here and keeps its class default; escrever
     * leaves out any moon whose k is below 0.5.
     */
    private static CeuSalaPerfil.Lua lua(float a, float e, float t, int cor, float halo) {
        CeuSalaPerfil.Lua l = new CeuSalaPerfil.Lua();
        l.azimute = a;
        l.elevacao = e;
        l.tamanho = t;
        l.cor = c(cor);
        l.halo = halo;
        return l;
    }

    /** O perfil-padrao de um cenario; ids desconhecidos aqui vao para {@link CeusRof}. */
    public static CeuSalaPerfil padrao(String id) {
        // A null id yields null, not a neutral profile.
        if (id == null) return null;
        // Starts from a fresh neutro so any field a case leaves alone stays neutral. The id is
        // then overwritten so the profile reports the requested id.
        CeuSalaPerfil q = neutro();
        q.id = id;
        switch (id) {
            // No sun here (solK 0), but a faint band is still set, with solAzimute 0 as its
            // direction.
            case "outro_mundo" -> {
                q.zenite = c(0xD486C2);
                q.alto = c(0xECA4C0);
                q.meio = c(0xF6C39A);
                q.horizonte = c(0xFBD890);
                q.baixo = c(0xD8A66E);
                // On/off switches such as solK and planetaK are stored as floats 0 or 1; lerPerfil
                // and escrever treat anything above 0.5 as on.
                q.solK = 0;
                q.bandaCor = c(0xFFF0C0);
                q.banda = 0.1f;
                q.bandaAltura = 7;
                q.bandaFoco = 0;
                q.solAzimute = 0;
                q.nuvens = 0.5f;
                q.nuvensAltura = 11;
                q.nuvensVelocidade = 0.18f;
                q.nuvemCor = c(0xFFF4D2);
                q.nuvemSombra = c(0xD889A8);
                q.nevoaCor = c(0xEFC08E);
                q.nevoaMistura = 0.45f;
                q.nevoaPerto = 1.0f;
                q.nevoaLonge = 1.0f;
                q.luzCeu = 1.0f;
                q.luzCor = c(0xFFF0DC);
            }
            case "visao_vegeta" -> {
                q.zenite = c(0x2E0B10);
                q.alto = c(0x5E1A18);
                q.meio = c(0x9C3B25);
                q.horizonte = c(0xDF7A45);
                q.baixo = c(0x3E1610);
                // solK 1 turns the sun on; its azimuth, elevation, size, colours and halo are then
                // given explicitly.
                q.solK = 1;
                q.solAzimute = 160;
                q.solElevacao = 16;
                q.solTamanho = 3.4f;
                q.solCor = c(0xFFD0A0);
                q.solHaloCor = c(0xFF6A38);
                q.solHalo = 0.75f;
                q.solHaloLargura = 9;
                q.bandaCor = c(0xFF7A40);
                q.banda = 0.55f;
                q.bandaAltura = 7;
                q.bandaFoco = 1.2f;
                q.estrelas = 160;
                q.estrelasBrilho = 0.55f;
                q.estrelasPisca = 0.4f;
                q.nuvens = 0.34f;
                q.nuvensAltura = 8;
                q.nuvensVelocidade = 0.12f;
                q.nuvemCor = c(0xD0643C);
                q.nuvemSombra = c(0x40120E);
                q.nevoaCor = c(0xA8462E);
                q.nevoaMistura = 0.5f;
                q.nevoaPerto = 1.0f;
                q.nevoaLonge = 1.0f;
                q.luzCeu = 0.86f;
                q.luzCor = c(0xFFB898);
            }
            case "entardecer" -> {
                q.zenite = c(0x20265A);
                q.alto = c(0x463D86);
                q.meio = c(0xA45A80);
                q.horizonte = c(0xE38A72);
                q.baixo = c(0x372233);
                q.solK = 1;
                q.solAzimute = 90;
                q.solElevacao = 4.5f;
                q.solTamanho = 2.7f;
                q.solCor = c(0xFFF0D0);
                q.solHaloCor = c(0xFF9A50);
                q.solHalo = 0.8f;
                q.solHaloLargura = 7;
                q.bandaCor = c(0xFF9446);
                q.banda = 0.85f;
                q.bandaAltura = 6.5f;
                q.bandaFoco = 2.4f;
                q.antiCor = c(0xC68AA8);
                q.anti = 0.22f;
                q.estrelas = 140;
                q.estrelasBrilho = 0.7f;
                q.estrelasPisca = 0.5f;
                q.nuvens = 0.5f;
                q.nuvensAltura = 9;
                q.nuvensVelocidade = 0.22f;
                q.nuvemCor = c(0xFFB394);
                q.nuvemSombra = c(0x56406A);
                q.nevoaCor = c(0xB56A6A);
                q.nevoaMistura = 0.55f;
                q.nevoaPerto = 1.0f;
                q.nevoaLonge = 1.0f;
                q.luzCeu = 0.74f;
                q.luzCor = c(0xFFC8A0);
            }
            case "por_do_sol" -> {
                q.zenite = c(0x1A1C48);
                q.alto = c(0x392D6C);
                q.meio = c(0x8C3D6A);
                q.horizonte = c(0xFF763A);
                q.baixo = c(0x2A1828);
                q.solK = 1;
                q.solAzimute = 90;
                q.solElevacao = 1.4f;
                q.solTamanho = 3.1f;
                q.solCor = c(0xFFD8A0);
                q.solHaloCor = c(0xFF6630);
                q.solHalo = 0.95f;
                q.solHaloLargura = 8;
                q.bandaCor = c(0xFF5A2A);
                q.banda = 0.88f;
                q.bandaAltura = 5;
                q.bandaFoco = 1.8f;
                q.antiCor = c(0xA8709A);
                q.anti = 0.3f;
                q.estrelas = 320;
                q.estrelasBrilho = 0.8f;
                q.estrelasPisca = 0.55f;
                q.nuvens = 0.48f;
                q.nuvensAltura = 7;
                q.nuvensVelocidade = 0.2f;
                q.nuvemCor = c(0xFF9A6A);
                q.nuvemSombra = c(0x3D2A55);
                q.nevoaCor = c(0x9C4A44);
                q.nevoaMistura = 0.55f;
                q.nevoaPerto = 1.0f;
                q.nevoaLonge = 1.0f;
                q.luzCeu = 0.58f;
                q.luzCor = c(0xFFB08A);
            }
            case "noite" -> {
                q.zenite = c(0x03050F);
                q.alto = c(0x071027);
                q.meio = c(0x0E1E40);
                q.horizonte = c(0x1A2E56);
                q.baixo = c(0x050A16);
                q.solK = 0;
                q.bandaCor = c(0x2A4878);
                q.banda = 0.08f;
                q.bandaAltura = 8;
                q.bandaFoco = 0;
                // Replaces the neutral moon array with a single moon built by lua.
                q.luas = new CeuSalaPerfil.Lua[] {
                        lua(200, 34, 3.0f, 0xE8EEFC, 0.55f)
                };
                // Star counts here stay inside the 0..4000 range that lerPerfil enforces for
                // estrelas.quantas.
                q.estrelas = 1500;
                q.estrelasBrilho = 1.0f;
                q.estrelasPisca = 0.6f;
                q.viaLactea = 0.35f;
                q.nuvens = 0.22f;
                q.nuvensAltura = 10;
                q.nuvensVelocidade = 0.15f;
                q.nuvemCor = c(0x3A4C70);
                q.nuvemSombra = c(0x0B1426);
                q.nevoaCor = c(0x0B1630);
                q.nevoaMistura = 0.5f;
                q.nevoaPerto = 0.8f;
                q.nevoaLonge = 0.95f;
                q.luzCeu = 0.32f;
                q.luzCor = c(0x8EA8E0);
            }
            case "espaco" -> {
                q.zenite = c(0x000000);
                q.alto = c(0x010103);
                q.meio = c(0x020308);
                q.horizonte = c(0x03050B);
                q.baixo = c(0x000000);
                q.solK = 1;
                q.solAzimute = 160;
                // A negative elevation, still inside the -90..90 range lerPerfil accepts.
                q.solElevacao = -9.5f;
                q.solTamanho = 1.7f;
                q.solCor = c(0xFFFAF0);
                q.solHaloCor = c(0xD6E4FF);
                q.solHalo = 0.5f;
                q.solHaloLargura = 3.5f;
                // Band and cloud strengths set to 0, so those layers contribute nothing in this
                // scenario.
                q.banda = 0;
                q.bandaFoco = 0;
                q.estrelas = 3200;
                q.estrelasBrilho = 1.1f;
                q.estrelasPisca = 0.06f;
                q.viaLactea = 0.6f;
                q.nuvens = 0;
                // The only built-in case that turns the planet on; limbo and terraQuanto fall
                // inside the 2..60 and 0..1 ranges lerPerfil uses.
                q.planetaK = 1;
                q.limbo = 14;
                q.terraQuanto = 0.36f;
                q.oceano = c(0x0C3674);
                q.terra = c(0x46703C);
                q.nuvemPlaneta = c(0xF2F5FA);
                q.atmosfera = c(0x6FB4FF);
                q.ladoNoite = c(0x040A18);
                q.nevoaCor = c(0x05070D);
                q.nevoaMistura = 1.0f;
                q.nevoaPerto = 1.0f;
                q.nevoaLonge = 1.0f;
                q.luzCeu = 0.95f;
                q.luzCor = c(0xE6ECFF);
            }
            // Discards the q built above and returns whatever CeusRof gives. resolver treats a
            // null result as a missing base and falls back to neutro.
            default -> q = CeusRof.padrao(id);
        }
        return q;
    }

    /** O retorno da leitura: as regras, mais os avisos. */
    public static final class Leitura {
        /**
         * Filled by ler; its perfis map holds both built-in and file profiles.
         */
        public final CeuSalaRegras regras;
        public final List<String> avisos;

        /**
         * Keeps a read-only view of the list ler filled; ler stops adding to it once the Leitura
         * is built.
         */
        Leitura(CeuSalaRegras r, List<String> a) {
            regras = r;
            avisos = Collections.unmodifiableList(a);
        }
    }

    /**
     * Le o <code>ceu_salas.json</code>.<br><br>
     *
     * As chaves com <code>_</code> (comentario) sao ignoradas sem aviso; as demais
     * chaves desconhecidas geram aviso. Uma raiz que nao e objeto levanta
     * {@link IllegalArgumentException}.<br><br>
     *
     * {@code json == null} ou em branco e <b>entrada valida</b>: saem as regras
     * padrao com os perfis-padrao.
     */
    public static Leitura ler(String json) {
        // Every message is appended here instead of being thrown, so a single bad value never
        // stops the read.
        List<String> avisos = new ArrayList<>();
        CeuSalaRegras r = new CeuSalaRegras();
        Map<String, CeuSalaPerfil> perfis = new LinkedHashMap<>();
        // Seeds all known defaults so a file only needs to list the profiles it changes. A CeusRof
        // id that repeats a PADROES id replaces the value but keeps its first position in the
        // LinkedHashMap.
        for (String id : PADROES) perfis.put(id, padrao(id));
        for (String id : CeusRof.ids()) perfis.put(id, padrao(id));
        // Nothing to read: the defaults of CeuSalaRegras plus the seeded profiles.
        if (json == null || json.isBlank()) {
            r.perfis = perfis;
            return new Leitura(r, avisos);
        }
        // Gson throws on malformed text, and that exception is not caught here, unlike bad values
        // inside well-formed JSON.
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) throw new IllegalArgumentException(
                "ceu_salas.json: a raiz tem de ser um objeto { }");
        JsonObject o = root.getAsJsonObject();
        // Top-level keys starting with _ act as comments and are skipped silently; any other key
        // outside the four known ones only adds a warning.
        for (String k : o.keySet())
            if (!k.startsWith("_")
                    && !Set.of("ativo", "intervaloTicks", "transicao", "perfis").contains(k))
                avisos.add("chave desconhecida: " + k);
        // The current field values are passed as fallbacks, so a missing or bad key keeps the
        // CeuSalaRegras default.
        r.ativo = bool(o, "ativo", r.ativo, avisos, "");
        // Clamped to 2..200 and rounded, e.g. 2.6 becomes 3, and 500 becomes 200 with a warning.
        r.intervaloTicks = Math.round(num(o, "intervaloTicks", r.intervaloTicks, 2, 200, avisos, ""));
        if (o.has("transicao")) {
            // A transicao that is not an object is warned about and the whole section is skipped.
            JsonObject t = obj(o.get("transicao"), avisos, "transicao");
            if (t != null) {
                desconhecidas(t, Set.of("entrarS", "sairS", "trocarS", "encaixeS"),
                        avisos, "transicao.");
                // Each duration has its own range: entrarS and sairS 0..20, trocarS 0..30,
                // encaixeS 0..15.
                r.entrarS = num(t, "entrarS", r.entrarS, 0, 20, avisos, "transicao.");
                r.sairS = num(t, "sairS", r.sairS, 0, 20, avisos, "transicao.");
                r.trocarS = num(t, "trocarS", r.trocarS, 0, 30, avisos, "transicao.");
                r.encaixeS = num(t, "encaixeS", r.encaixeS, 0, 15, avisos, "transicao.");
            }
        }
        if (o.has("perfis")) {
            JsonObject todos = obj(o.get("perfis"), avisos, "perfis");
            if (todos != null) {
                // All raw profile objects are collected before any is resolved, so a profile can
                // use as its base one that appears later in the file. Two keys that normalize to
                // the same id keep the later object.
                Map<String, JsonObject> brutos = new LinkedHashMap<>();
                for (String k : todos.keySet()) {
                    if (k.startsWith("_")) continue;
                    // Keys are normalized here, e.g. " Noite " and "noite" both become "noite".
                    String id = normalizarId(k);
                    if (id == null) {
                        avisos.add("perfis: id inválido \"" + k + "\" (use a-z, 0-9 e _): ignorado");
                        continue;
                    }
                    JsonObject item = obj(todos.get(k), avisos, "perfis." + k);
                    if (item != null) brutos.put(id, item);
                }
                // Na ordem do arquivo: um perfil pode partir de qualquer um.
                for (String id : brutos.keySet()) {
                    // Each top-level resolution starts with an empty chain set; resolver also
                    // stores what it builds in perfis, including any bases it resolved on the way.
                    CeuSalaPerfil p = resolver(id, brutos, perfis, avisos, new LinkedHashSet<>());
                    if (p != null) perfis.put(id, p);
                }
            }
        }
        r.perfis = perfis;
        return new Leitura(r, avisos);
    }

    /**
     * Builds one file profile from its base. Returns the cached or default profile when id is not
     * in the file. The set passed in holds the ids currently being built along this base chain.
     */
    private static CeuSalaPerfil resolver(String id,
                                          Map<String, JsonObject> brutos, Map<String, CeuSalaPerfil> prontos,
                                          List<String> avisos, Set<String> emCurso) {
        JsonObject item = brutos.get(id);
        // An id absent from the file comes from prontos: a seeded default or a profile already
        // resolved.
        if (item == null) return prontos.get(id);
        // A failed add means id is already on the chain, so the bases form a cycle. For a with
        // base b and b with base a, the inner call for a warns with "a → b" and returns neutro. b
        // is then read on neutral and a on b. The returned neutro is not cached.
        if (!emCurso.add(id)) {
            avisos.add("perfis." + id + ": \"base\" em círculo ("
                    + String.join(" → ", emCurso) + "): parte do neutro");
            return neutro();
        }
        CeuSalaPerfil base = null;
        if (item.has("base")) {
            // texto gives "" for null or non-text values, which normalizarId rejects, so such a
            // base is warned about and the profile starts from neutral.
            String bNome = texto(item.get("base"));
            String bId = normalizarId(bNome);
            if (bId == null) avisos.add("perfis." + id + ".base: inválida ("
                    + bNome + "): parte do neutro");
            else if (bId.equals(id)) base = padrao(id); // pintar em cima do proprio padrao
            else if (brutos.containsKey(bId)) base = resolver(bId, brutos, prontos, avisos, emCurso);
            else base = prontos.containsKey(bId) ? prontos.get(bId) : padrao(bId);
            if (base == null && bId != null) avisos.add("perfis." + id + ".base: \""
                    + bId + "\" não existe: parte do neutro");
        } else {
            // Without a base key, the profile overlays its own built-in default; an id unknown to
            // padrao and CeusRof falls to neutro below.
            base = padrao(id);
        }
        if (base == null) base = neutro();
        // lerPerfil works on base.copia(), not on base itself.
        CeuSalaPerfil perfil = lerPerfil(item, base, avisos, "perfis." + id + ".");
        // The copy carries the base's id, so it is reset to this profile's id.
        perfil.id = id;
        // Leaves the chain once built, so the set only holds ids still in progress.
        emCurso.remove(id);
        // Caching means later references to this id, as a base or from ler, see the file version
        // rather than the default.
        prontos.put(id, perfil);
        return perfil;
    }

    /** Normaliza um id de perfil: apara espacos e passa a minusculas; aceita a-z 0-9 _ (ate 48). */
    public static String normalizarId(String v) {
        // Example: " Noite_2 " becomes "noite_2". Any letter outside a-z, such as an accented one,
        // or a trimmed length over 48 gives null.
        if (v == null) return null;
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty() || s.length() > 48) return null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_'))
                return null;
        }
        return s;
    }

    /**
     * Keys allowed at the top of a profile object. "base" is listed only so desconhecidas does not
     * warn about it; resolver reads it, not lerPerfil.
     */
    static final Set<String> SECOES = Set.of("base", "ceu", "sol", "antiCrepusculo", "luas",
            "estrelas", "nuvens", "planeta", "nevoa", "luz");

    /**
     * Le um perfil em cima de uma copia da base; base nula parte do NEUTRO.
     */
    public static CeuSalaPerfil lerPerfil(JsonObject q, CeuSalaPerfil base, List<String> avisos, String p) {
        // The shared NEUTRO is only copied here, never written.
        CeuSalaPerfil r = (base == null ? NEUTRO : base).copia();
        // A null object just returns the copy, with no warnings.
        if (q == null) return r;
        desconhecidas(q, SECOES, avisos, p);
        JsonObject s;

        // sec returns null silently when the section is absent, and with a warning when it is not
        // an object; either way the section keeps its base values.
        if ((s = sec(q, "ceu", avisos, p)) != null) {
            desconhecidas(s, Set.of("zenite", "alto", "meio", "horizonte", "baixo"),
                    avisos, p + "ceu.");
            r.zenite = cor(s, "zenite", r.zenite, avisos, p + "ceu.");
            r.alto = cor(s, "alto", r.alto, avisos, p + "ceu.");
            r.meio = cor(s, "meio", r.meio, avisos, p + "ceu.");
            r.horizonte = cor(s, "horizonte", r.horizonte, avisos, p + "ceu.");
            r.baixo = cor(s, "baixo", r.baixo, avisos, p + "ceu.");
        }

        if ((s = sec(q, "sol", avisos, p)) != null) {
            String k = p + "sol.";
            desconhecidas(s, Set.of("ligado", "azimute", "elevacao", "tamanho", "cor", "halo",
                    "haloForca", "haloLargura", "banda", "bandaForca", "bandaAltura",
                    "bandaFoco"), avisos, k);
            // The current state is derived with the 0.5 threshold and written back as exactly 1 or
            // 0.
            r.solK = bool(s, "ligado", r.solK > 0.5f, avisos, k) ? 1f : 0f;
            // azimute wraps any value into 0..360 instead of clamping it.
            r.solAzimute = azimute(s, "azimute", r.solAzimute, avisos, k);
            r.solElevacao = num(s, "elevacao", r.solElevacao, -90, 90, avisos, k);
            r.solTamanho = num(s, "tamanho", r.solTamanho, 0.3f, 20, avisos, k);
            r.solCor = cor(s, "cor", r.solCor, avisos, k);
            // In this section "halo" is a colour and "haloForca" its strength; likewise "banda" is
            // the band colour and "bandaForca" its strength.
            r.solHaloCor = cor(s, "halo", r.solHaloCor, avisos, k);
            r.solHalo = num(s, "haloForca", r.solHalo, 0, 3, avisos, k);
            r.solHaloLargura = num(s, "haloLargura", r.solHaloLargura, 0.5f, 60, avisos, k);
            r.bandaCor = cor(s, "banda", r.bandaCor, avisos, k);
            r.banda = num(s, "bandaForca", r.banda, 0, 3, avisos, k);
            r.bandaAltura = num(s, "bandaAltura", r.bandaAltura, 0.5f, 45, avisos, k);
            r.bandaFoco = num(s, "bandaFoco", r.bandaFoco, 0, 16, avisos, k);
        }

        if ((s = sec(q, "antiCrepusculo", avisos, p)) != null) {
            String k = p + "antiCrepusculo.";
            desconhecidas(s, Set.of("cor", "forca"), avisos, k);
            r.antiCor = cor(s, "cor", r.antiCor, avisos, k);
            r.anti = num(s, "forca", r.anti, 0, 2, avisos, k);
        }

        // A present luas list replaces the whole moon array instead of merging with it; an empty
        // list removes every moon.
        if (q.has("luas")) {
            JsonElement e = q.get("luas");
            if (!e.isJsonArray()) avisos.add(p + "luas: tem de ser uma lista [ ]: ignorado");
            else {
                JsonArray a = e.getAsJsonArray();
                List<CeuSalaPerfil.Lua> v = new ArrayList<>();
                for (int i = 0; i < a.size(); i++) {
                    // Checked before each entry, and invalid entries do not count. So [bad, m1,
                    // m2, m3, m4] keeps m1..m3 and warns when it reaches m4.
                    if (v.size() >= 3) {
                        avisos.add(p + "luas: no máximo 3: o resto foi ignorado");
                        break;
                    }
                    String k = p + "luas[" + i + "].";
                    JsonObject o = obj(a.get(i), avisos, k);
                    if (o == null) continue; // invalida: pulada
                    desconhecidas(o, Set.of("azimute", "elevacao", "tamanho", "cor", "halo"),
                            avisos, k);
                    // The start point is chosen by JSON position, not by output slot. In [bad, m],
                    // m starts from base moon 1 but lands in slot 0.
                    CeuSalaPerfil.Lua l = i < r.luas.length ? r.luas[i].copia()
                            : new CeuSalaPerfil.Lua();
                    // Marks the moon as on, so escrever writes it even if the base moon was off.
                    l.k = 1;
                    l.azimute = azimute(o, "azimute", l.azimute, avisos, k);
                    l.elevacao = num(o, "elevacao", l.elevacao, -90, 90, avisos, k);
                    l.tamanho = num(o, "tamanho", l.tamanho, 0.3f, 30, avisos, k);
                    l.cor = cor(o, "cor", l.cor, avisos, k);
                    l.halo = num(o, "halo", l.halo, 0, 3, avisos, k);
                    v.add(l);
                }
                r.luas = v.toArray(new CeuSalaPerfil.Lua[0]);
            }
        }

        if ((s = sec(q, "estrelas", avisos, p)) != null) {
            String k = p + "estrelas.";
            desconhecidas(s, Set.of("quantas", "brilho", "pisca", "viaLactea"), avisos, k);
            // Clamped to 0..4000, then rounded to a whole star count.
            r.estrelas = Math.round(num(s, "quantas", r.estrelas, 0, 4000, avisos, k));
            r.estrelasBrilho = num(s, "brilho", r.estrelasBrilho, 0, 3, avisos, k);
            r.estrelasPisca = num(s, "pisca", r.estrelasPisca, 0, 1, avisos, k);
            r.viaLactea = num(s, "viaLactea", r.viaLactea, 0, 2, avisos, k);
        }

        if ((s = sec(q, "nuvens", avisos, p)) != null) {
            String k = p + "nuvens.";
            desconhecidas(s, Set.of("doJogo", "faixas", "altura", "velocidade", "cor", "sombra"),
                    avisos, k);
            // Same 0/1 encoding as the sun and planet switches.
            r.nuvensDoJogo = bool(s, "doJogo", r.nuvensDoJogo > 0.5f, avisos, k) ? 1f : 0f;
            r.nuvens = num(s, "faixas", r.nuvens, 0, 1, avisos, k);
            r.nuvensAltura = num(s, "altura", r.nuvensAltura, 1, 60, avisos, k);
            // The only range here that allows negative values, -5..5.
            r.nuvensVelocidade = num(s, "velocidade", r.nuvensVelocidade, -5, 5, avisos, k);
            r.nuvemCor = cor(s, "cor", r.nuvemCor, avisos, k);
            r.nuvemSombra = cor(s, "sombra", r.nuvemSombra, avisos, k);
        }

        if ((s = sec(q, "planeta", avisos, p)) != null) {
            String k = p + "planeta.";
            desconhecidas(s, Set.of("ligado", "limbo", "terraQuanto", "oceano", "terra", "nuvens",
                    "atmosfera", "noite"), avisos, k);
            r.planetaK = bool(s, "ligado", r.planetaK > 0.5f, avisos, k) ? 1f : 0f;
            // Planet fields are clamped: limbo 2..60, terraQuanto 0..1.
            r.limbo = num(s, "limbo", r.limbo, 2, 60, avisos, k);
            r.terraQuanto = num(s, "terraQuanto", r.terraQuanto, 0, 1, avisos, k);
            r.oceano = cor(s, "oceano", r.oceano, avisos, k);
            r.terra = cor(s, "terra", r.terra, avisos, k);
            r.nuvemPlaneta = cor(s, "nuvens", r.nuvemPlaneta, avisos, k);
            r.atmosfera = cor(s, "atmosfera", r.atmosfera, avisos, k);
            r.ladoNoite = cor(s, "noite", r.ladoNoite, avisos, k);
        }

        if ((s = sec(q, "nevoa", avisos, p)) != null) {
            String k = p + "nevoa.";
            desconhecidas(s, Set.of("cor", "mistura", "perto", "longe"), avisos, k);
            // "auto": mistura 0, e o mundo pinta o seu fog.
            if (s.has("cor")
                    && "auto".equalsIgnoreCase(texto(s.get("cor")).trim()))
                r.nevoaMistura = 0;
            else r.nevoaCor = cor(s, "cor", r.nevoaCor, avisos, k);
            r.nevoaMistura = num(s, "mistura", r.nevoaMistura, 0, 1, avisos, k);
            r.nevoaPerto = num(s, "perto", r.nevoaPerto, 0, 1, avisos, k);
            // longe has a floor of 0.05, unlike perto, which may reach 0.
            r.nevoaLonge = num(s, "longe", r.nevoaLonge, 0.05f, 1, avisos, k);
            // Checked after both reads, so a conflict with an inherited value is also caught.
            // Example: perto 0.9 and longe 0.6 leave perto at 0.6, with a warning.
            if (r.nevoaPerto > r.nevoaLonge) {
                avisos.add(k + "perto > longe: perto = longe");
                r.nevoaPerto = r.nevoaLonge;
            }
        }

        if ((s = sec(q, "luz", avisos, p)) != null) {
            String k = p + "luz.";
            desconhecidas(s, Set.of("ceu", "cor"), avisos, k);
            // Sky light may go up to 1.5.
            r.luzCeu = num(s, "ceu", r.luzCeu, 0, 1.5f, avisos, k);
            r.luzCor = cor(s, "cor", r.luzCor, avisos, k);
        }
        return r;
    }

    /** O perfil por extenso, em JSON. */
    public static JsonObject escrever(CeuSalaPerfil s) {
        // Every section is written even when it is off, so the output describes the whole profile.
        // "base" is not written.
        JsonObject o = new JsonObject();

        JsonObject ceu = new JsonObject();
        ceu.addProperty("zenite", CeuSalaCor.texto(s.zenite));
        ceu.addProperty("alto", CeuSalaCor.texto(s.alto));
        ceu.addProperty("meio", CeuSalaCor.texto(s.meio));
        ceu.addProperty("horizonte", CeuSalaCor.texto(s.horizonte));
        ceu.addProperty("baixo", CeuSalaCor.texto(s.baixo));
        o.add("ceu", ceu);

        JsonObject sol = new JsonObject();
        // Switches are written as JSON booleans using the same 0.5 threshold the reader uses.
        sol.addProperty("ligado", s.solK > 0.5f);
        sol.add("azimute", n(s.solAzimute));
        sol.add("elevacao", n(s.solElevacao));
        sol.add("tamanho", n(s.solTamanho));
        sol.addProperty("cor", CeuSalaCor.texto(s.solCor));
        sol.addProperty("halo", CeuSalaCor.texto(s.solHaloCor));
        sol.add("haloForca", n(s.solHalo));
        sol.add("haloLargura", n(s.solHaloLargura));
        sol.addProperty("banda", CeuSalaCor.texto(s.bandaCor));
        sol.add("bandaForca", n(s.banda));
        sol.add("bandaAltura", n(s.bandaAltura));
        sol.add("bandaFoco", n(s.bandaFoco));
        o.add("sol", sol);

        JsonObject anti = new JsonObject();
        anti.addProperty("cor", CeuSalaCor.texto(s.antiCor));
        anti.add("forca", n(s.anti));
        o.add("antiCrepusculo", anti);

        JsonArray luas = new JsonArray();
        for (CeuSalaPerfil.Lua l : s.luas) {
            // Only moons with k at 0.5 or above are listed, so a profile read back from this
            // output keeps just the moons that were on.
            if (l.k < 0.5f) continue; // apagada: nao e escrita
            JsonObject u = new JsonObject();
            u.add("azimute", n(l.azimute));
            u.add("elevacao", n(l.elevacao));
            u.add("tamanho", n(l.tamanho));
            u.addProperty("cor", CeuSalaCor.texto(l.cor));
            u.add("halo", n(l.halo));
            luas.add(u);
        }
        o.add("luas", luas);

        JsonObject es = new JsonObject();
        // Written as an integer, which estrelas.quantas accepts after rounding.
        es.addProperty("quantas", Math.round(s.estrelas));
        es.add("brilho", n(s.estrelasBrilho));
        es.add("pisca", n(s.estrelasPisca));
        es.add("viaLactea", n(s.viaLactea));
        o.add("estrelas", es);

        JsonObject nu = new JsonObject();
        nu.addProperty("doJogo", s.nuvensDoJogo > 0.5f);
        nu.add("faixas", n(s.nuvens));
        nu.add("altura", n(s.nuvensAltura));
        nu.add("velocidade", n(s.nuvensVelocidade));
        nu.addProperty("cor", CeuSalaCor.texto(s.nuvemCor));
        nu.addProperty("sombra", CeuSalaCor.texto(s.nuvemSombra));
        o.add("nuvens", nu);

        JsonObject pl = new JsonObject();
        pl.addProperty("ligado", s.planetaK > 0.5f);
        pl.add("limbo", n(s.limbo));
        pl.add("terraQuanto", n(s.terraQuanto));
        pl.addProperty("oceano", CeuSalaCor.texto(s.oceano));
        pl.addProperty("terra", CeuSalaCor.texto(s.terra));
        pl.addProperty("nuvens", CeuSalaCor.texto(s.nuvemPlaneta));
        pl.addProperty("atmosfera", CeuSalaCor.texto(s.atmosfera));
        pl.addProperty("noite", CeuSalaCor.texto(s.ladoNoite));
        o.add("planeta", pl);

        JsonObject ne = new JsonObject();
        ne.addProperty("cor", CeuSalaCor.texto(s.nevoaCor));
        ne.add("mistura", n(s.nevoaMistura));
        ne.add("perto", n(s.nevoaPerto));
        ne.add("longe", n(s.nevoaLonge));
        o.add("nevoa", ne);

        JsonObject lu = new JsonObject();
        lu.add("ceu", n(s.luzCeu));
        lu.addProperty("cor", CeuSalaCor.texto(s.luzCor));
        o.add("luz", lu);
        return o;
    }

    /** A revisao do perfil: hash e tamanho do JSON escrito. */
    public static String rev(CeuSalaPerfil s) {
        // Depends only on escrever's text, so equal written profiles get equal revisions. The hash
        // is String.hashCode, so different profiles can collide. The length part is hex too: a
        // 700-character text ends in "-2bc".
        String j = escrever(s).toString();
        return Integer.toHexString(j.hashCode()) + "-" + Integer.toHexString(j.length());
    }

    private static JsonPrimitive n(float v0) {
        // Widened to double before rounding, so 0.1f, which is 0.1000000015 as a double, is
        // written as 0.1.
        double v = v0;
        // 4 casas decimais.
        return new JsonPrimitive(Math.round(v * 10000d) / 10000d);
    }

    // --- auxiliares da leitura: valor errado vira aviso, nada levanta ------------

    private static JsonObject sec(JsonObject o, String k, List<String> avisos, String p) {
        // An absent section gives null with no warning; a present one must be an object.
        return o.has(k) ? obj(o.get(k), avisos, p + k) : null;
    }

    /**
     * Both a missing element and a non-object add the same warning, prefixed with the path.
     */
    private static JsonObject obj(JsonElement e, List<String> avisos, String p) {
        if (e == null || !e.isJsonObject()) {
            avisos.add(p + ": tem de ser um objeto { }: ignorado");
            return null;
        }
        return e.getAsJsonObject();
    }

    /**
     * Checks only the direct keys of this object. Keys starting with _ count as comments.
     */
    private static void desconhecidas(JsonObject o, Set<String> conhecidas, List<String> avisos,
                                      String p) {
        for (String k : o.keySet())
            if (!k.startsWith("_") && !conhecidas.contains(k))
                avisos.add(p + k + ": chave desconhecida (ignorada)");
    }

    /**
     * getAsString can throw for objects and arrays; any such failure, like null or JSON null,
     * yields "".
     */
    private static String texto(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException ignorada) {
            return "";
        }
    }

    /** Numero limitado ao intervalo; fora dele e ajustado, com aviso. */
    static float num(JsonObject o, String k, float padrao, float min, float max,
                     List<String> avisos, String p) {
        // An absent key returns the fallback with no warning.
        if (!o.has(k)) return padrao;
        JsonElement e = o.get(k);
        double v;
        try {
            // Only JSON numbers are accepted: the string "5" is rejected with a warning even
            // though Gson could parse it.
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
                throw new NumberFormatException();
            v = e.getAsDouble();
        } catch (RuntimeException r) {
            avisos.add(p + k + ": não é número (" + e + "): fica " + padrao);
            return padrao;
        }
        // Catches values such as 1e400, which Gson reads as infinity.
        if (!Double.isFinite(v)) {
            avisos.add(p + k + ": não é finito: fica " + padrao);
            return padrao;
        }
        // Out-of-range values are clamped, not rejected, e.g. 25 in [0, 20] gives 20.0 and a
        // warning.
        if (v < min || v > max) {
            float c = (float) Math.max(min, Math.min(max, v));
            avisos.add(p + k + ": " + v + " fora de [" + min + ", " + max + "]: vira " + c);
            return c;
        }
        return (float) v;
    }

    /** Azimute: 0..360, com volta. */
    static float azimute(JsonObject o, String k, float padrao, List<String> avisos, String p) {
        // First clamped to ±100000, then reduced with Java's sign-keeping remainder. -90 gives -90
        // and then 270, 725 gives 5, and 360 gives 0.
        float v = num(o, k, padrao, -100000, 100000, avisos, p) % 360f;
        return v < 0 ? v + 360 : v;
    }

    static boolean bool(JsonObject o, String k, boolean padrao, List<String> avisos, String p) {
        if (!o.has(k)) return padrao;
        JsonElement e = o.get(k);
        // Only JSON true or false count; the string "true" or the number 1 keep the fallback and
        // add a warning.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        avisos.add(p + k + ": tem de ser true ou false: fica " + padrao);
        return padrao;
    }

    static float[] cor(JsonObject o, String k, float[] padrao, List<String> avisos, String p) {
        // A missing key returns the passed array itself.
        if (!o.has(k)) return padrao;
        // A null from CeuSalaCor.ler means the text could not be read as a colour; the warning
        // shows the fallback in text form.
        float[] v = CeuSalaCor.ler(texto(o.get(k)));
        if (v == null) {
            avisos.add(p + k + ": cor inválida (" + o.get(k)
                    + "; use \"#RRGGBB\"): fica " + CeuSalaCor.texto(padrao));
            return padrao;
        }
        return v;
    }

}
