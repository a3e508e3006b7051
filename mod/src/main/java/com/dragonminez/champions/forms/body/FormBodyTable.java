/*
 * Turns a forms JSON document into lookup tables for form body overrides: per-form entries (skin
 * and textured bones, pose and proportion triples, tail, face, hidden bones and parts, color
 * overrides), one base decal set per game race, and a material name to texture map. The static ler
 * methods parse everything, and the private constructor then walks the finished maps once to fill
 * the aggregate sets and the total. The tables are not changed after construction. Callers find an
 * entry with procurar, or with resolver, which also checks the tier and the custom model. The
 * static color and hex helpers are public so other code can parse the same color syntax.
 */
package com.dragonminez.champions.forms.body;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FormBodyTable {

    public enum Fonte { PELE, PELE2, PELE3, CABELO, OLHOS, ACENTO, AURA, FIXA }

    /**
     * Every color names a source; only FIXA carries a parsed hex value in rgb, and every named
     * source built by cor(String) carries white.
     */
    public record Cor(Fonte fonte, int rgb) {
        public static final Cor ACENTO = new Cor(Fonte.ACENTO, 0xFFFFFF);
        public static final Cor PELE = new Cor(Fonte.PELE, 0xFFFFFF);
    }

    public record OssoMaterial(String osso, String material, String textura, Cor cor, String pai) {}

    /**
     * rotX always holds GOMOS_CAUDA values, with NaN for each segment the JSON left unset or
     * non-numeric.
     */
    public record Cauda(float[] rotX, float balanco) {}

    public record Rosto(int olhos, String decal, Cor cor, String osso) {}

    public record Decalque(String osso, String textura, Cor cor) {}

    /**
     * Keeps the raw JSON object beside the parsed decals, so keys this class does not read stay
     * available.
     */
    public record Base(String raca, List<Decalque> decais, JsonObject json) {}

    /**
     * id, grupo, racaJogo and customModel are lowercased when parsed, so procurar and
     * guardaDoEditor can compare with lowercased input. json is the raw form object.
     */
    public record Entrada(String raca, String racaJogo, String grupo, String id, int tier, String customModel,
                          String familia, List<String> ossosPele, List<OssoMaterial> ossosMaterial,
                          Map<String, float[]> postura, Map<String, float[]> proporcao,
                          float escalaChifre,
                          Cauda cauda, Rosto rosto, Set<String> ossosOcultos, Set<String> partesOcultas,
                          Map<String, Integer> cores, JsonObject json) {

        /**
         * escalaChifre is NaN when the JSON omits it or gives a non-number, so this is true only
         * for a given positive scale.
         */
        public boolean temEscalaChifre() {
            return !Float.isNaN(escalaChifre) && escalaChifre > 0.0F;
        }
    }

    public static final String DECAL_ROSTO = "champions_form_face_decal";
    public static final String SOMBRA_FOCINHO = "champions_muzzle_shade";

    public static final String PREFIXO = "cf_";
    /**
     * Length of every tail rotation array: a JSON rotX with 7 numbers is cut to 5, and one with 2
     * numbers is padded with 3 NaN.
     */
    public static final int GOMOS_CAUDA = 5;

    /**
     * Table with no forms, bases or materials. vazia() is true for it, and every lookup returns
     * null.
     */
    public static final FormBodyTable VAZIA = new FormBodyTable(Map.of(), Map.of(), Map.of());

    /**
     * Keyed lowercased game race, then lowercased group, then lowercased form id.
     */
    private final Map<String, Map<String, Map<String, Entrada>>> formas;
    private final Map<String, Base> bases;
    private final Map<String, String> materiais;

    /**
     * Unions over every entry, filled once by the constructor and returned only through
     * unmodifiable views.
     */
    private final Set<String> ossosDePose = new LinkedHashSet<>();
    private final Set<String> ossosOcultaveis = new LinkedHashSet<>();
    private final Set<String> partesOcultaveis = new LinkedHashSet<>();

    /**
     * Bone names from both decal constants, every entry's face bone and every base decal bone.
     */
    private final Set<String> decalquesEscondidos = new LinkedHashSet<>();
    /**
     * Counts entries left after duplicates were overwritten during parsing, not the forms written
     * in the JSON.
     */
    private int total;

    private FormBodyTable(Map<String, Map<String, Map<String, Entrada>>> formas, Map<String, Base> bases,
                          Map<String, String> materiais) {
        this.formas = formas;
        this.bases = bases;
        this.materiais = materiais;

        decalquesEscondidos.add(DECAL_ROSTO);
        decalquesEscondidos.add(SOMBRA_FOCINHO);

        for (Map<String, Map<String, Entrada>> g : formas.values()) {
            for (Map<String, Entrada> f : g.values()) {
                for (Entrada e : f.values()) {
                    total++;
                    ossosDePose.addAll(e.postura().keySet());
                    ossosDePose.addAll(e.proporcao().keySet());
                    ossosOcultaveis.addAll(e.ossosOcultos());
                    partesOcultaveis.addAll(e.partesOcultas());
                    // Face data can be absent, and a face can have a null bone; both are skipped
                    // so the set holds no null.
                    if (e.rosto() != null && e.rosto().osso() != null) {
                        decalquesEscondidos.add(e.rosto().osso());
                    }
                }
            }
        }

        for (Base b : bases.values()) {
            for (Decalque d : b.decais()) {
                decalquesEscondidos.add(d.osso());
            }
        }
    }

    /**
     * Each of the three keys is lowercased, so a lookup for "Saiyan"/"SSJ"/"Form1" finds an entry
     * stored as "saiyan"/"ssj"/"form1". Any null argument or any missing level gives null.
     */
    public Entrada procurar(String racaJogo, String grupo, String forma) {
        if (racaJogo == null || grupo == null || forma == null) {
            return null;
        }
        Map<String, Map<String, Entrada>> g = formas.get(racaJogo.toLowerCase(Locale.ROOT));
        if (g == null) {
            return null;
        }
        Map<String, Entrada> f = g.get(grupo.toLowerCase(Locale.ROOT));
        return f == null ? null : f.get(forma.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the entry only when its parsed tier equals tier exactly and the editor guard accepts
     * the custom model; otherwise it returns null.
     */
    public Entrada resolver(String racaJogo, String grupo, String forma, int tier, String customModelEfetivo) {
        Entrada e = procurar(racaJogo, grupo, forma);
        if (e == null || tier != e.tier()) {
            return null;
        }
        return guardaDoEditor(e, customModelEfetivo) ? e : null;
    }

    /**
     * A null or blank model becomes "", so an entry parsed without customModel matches only when
     * no model is active. " Goku " matches an entry stored as "goku".
     */
    public static boolean guardaDoEditor(Entrada e, String customModelEfetivo) {
        String efetivo = customModelEfetivo == null ? "" : customModelEfetivo.trim().toLowerCase(Locale.ROOT);
        return e != null && efetivo.equals(e.customModel());
    }

    /**
     * Lowercased lookup like procurar, so "Sphinxian" finds the base stored under "sphinxian".
     */
    public Base base(String racaJogo) {
        return racaJogo == null ? null : bases.get(racaJogo.toLowerCase(Locale.ROOT));
    }

    public String material(String nome) {
        return materiais.get(nome);
    }

    public Set<String> ossosDePose() {
        return Collections.unmodifiableSet(ossosDePose);
    }


    public Set<String> ossosOcultaveis() {
        return Collections.unmodifiableSet(ossosOcultaveis);
    }


    public Set<String> partesOcultaveis() {
        return Collections.unmodifiableSet(partesOcultaveis);
    }

    public Set<String> decalquesEscondidos() {
        return Collections.unmodifiableSet(decalquesEscondidos);
    }

    public int total() {
        return total;
    }

    /**
     * Materials are ignored here, because ler always adds at least one.
     */
    public boolean vazia() {
        return total == 0 && bases.isEmpty();
    }

    /**
     * Builds a new mutable list on each call, in the unspecified iteration order of the nested
     * hash maps.
     */
    public List<Entrada> entradas() {
        List<Entrada> out = new ArrayList<>();
        for (Map<String, Map<String, Entrada>> g : formas.values()) {
            for (Map<String, Entrada> f : g.values()) {
                out.addAll(f.values());
            }
        }
        return out;
    }

    /**
     * JsonParser throws on malformed input. A well-formed root that is an array or a primitive is
     * rejected here with IllegalArgumentException.
     */
    public static FormBodyTable ler(Reader leitor) {
        JsonElement raiz = JsonParser.parseReader(leitor);
        if (!raiz.isJsonObject()) {
            throw new IllegalArgumentException("tabela_formas: a raiz não é um objeto");
        }
        return ler(raiz.getAsJsonObject());
    }

    /**
     * Materials are read first, because each form's textured bones look their textures up in that
     * map while being parsed.
     */
    public static FormBodyTable ler(JsonObject raiz) {
        Map<String, String> materiais = new HashMap<>();
        JsonObject mat = obj(raiz, "materiais");
        if (mat != null) {
            for (Map.Entry<String, JsonElement> m : mat.entrySet()) {
                if (m.getValue().isJsonPrimitive()) {
                    materiais.put(m.getKey(), m.getValue().getAsString());
                }
            }
        }

        // putIfAbsent lets a JSON "queratina" material replace this built-in texture.
        materiais.putIfAbsent("queratina", "dragonminez:textures/entity/races/demon/horn_keratin_hd.png");

        Map<String, Map<String, Map<String, Entrada>>> formas = new HashMap<>();
        Map<String, Base> bases = new HashMap<>();

        JsonObject racas = obj(raiz, "racas");
        if (racas != null) {
            for (Map.Entry<String, JsonElement> r : racas.entrySet()) {
                if (!r.getValue().isJsonObject()) continue;
                String raca = r.getKey();
                JsonObject R = r.getValue().getAsJsonObject();
                // Without racaJogo the race's own key is used, lowercased, so "Namekian" is stored
                // under "namekian".
                String racaJogo = texto(R, "racaJogo", raca).toLowerCase(Locale.ROOT);
                String grupo = texto(R, "grupo", "").toLowerCase(Locale.ROOT);

                JsonObject fs = obj(R, "formas");
                if (fs != null) {
                    for (Map.Entry<String, JsonElement> f : fs.entrySet()) {
                        if (!f.getValue().isJsonObject()) continue;
                        Entrada e = entrada(raca, racaJogo, grupo, f.getKey(), f.getValue().getAsJsonObject(), materiais);
                        if (e == null) continue;
                        // A later form with the same race, group and id replaces the earlier one,
                        // so it is counted once in total.
                        formas.computeIfAbsent(racaJogo, k -> new HashMap<>())
                                .computeIfAbsent(e.grupo(), k -> new HashMap<>())
                                .put(e.id(), e);
                    }
                }

                JsonObject b = obj(R, "base");
                if (b != null) {
                    // When several races map to the same game race, the first base read wins and
                    // later ones are ignored.
                    bases.putIfAbsent(racaJogo, base(raca, b));
                }
            }
        }

        // Game race "sphinxian" gets a muzzle-shade decal tinted with the skin color if its forms
        // exist but no base was declared.
        if (formas.containsKey("sphinxian") && !bases.containsKey("sphinxian")) {
            bases.put("sphinxian", new Base("sphinxian",
                    List.of(new Decalque("champions_muzzle_shade",
                            "dragonminez:textures/entity/races/sphinxian/muzzle_shade.png", Cor.PELE)),
                    new JsonObject()));
        }

        return new FormBodyTable(formas, bases, materiais);
    }

    /**
     * Returns null, dropping the form, when its id is missing or empty. Every other field falls
     * back to a default.
     */
    private static Entrada entrada(String raca, String racaJogo, String grupoRaca, String chaveTier,
                                   JsonObject F, Map<String, String> materiais) {
        String id = texto(F, "id", "").toLowerCase(Locale.ROOT);
        if (id.isEmpty()) {
            return null;
        }

        // An explicit "tier" wins. Otherwise the form's key is parsed, so key "3" gives tier 3 and
        // key "ssj" gives 0.
        int tier = inteiro(F, "tier", parseInt(chaveTier, 0));
        String grupo = grupoRaca;
        String chave = texto(F, "chave", "");
        int barra = chave.indexOf('/');
        // A chave such as "ssj/ssj2" moves the form to group "ssj". With no slash, or a slash at
        // index 0, the race's group is kept.
        if (barra > 0) {
            grupo = chave.substring(0, barra).toLowerCase(Locale.ROOT);
        }

        String customModel = texto(F, "customModel", "").trim().toLowerCase(Locale.ROOT);

        List<String> pele = new ArrayList<>();
        List<OssoMaterial> mats = new ArrayList<>();
        JsonArray ossos = arr(F, "ossos");
        if (ossos != null) {
            for (JsonElement el : ossos) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String nome = texto(o, "osso", "");
                if (nome.isEmpty()) continue;
                // Bones default to skin. Any other material needs a texture, either inline or from
                // the material map looked up by exact name and then by lowercased name. Bones that
                // find none are dropped.
                String nomeMaterial = texto(o, "material", "pele");
                String material = nomeMaterial.toLowerCase(Locale.ROOT);
                if (material.equals("pele")) {
                    pele.add(nome);
                } else {

                    String textura = texto(o, "textura",
                            materiais.getOrDefault(nomeMaterial, materiais.getOrDefault(material, "")));
                    if (textura.isEmpty()) continue;
                    mats.add(new OssoMaterial(nome, material, textura,
                            cor(o.get("cor"), Cor.ACENTO), texto(o, "pai", "")));
                }
            }
        }

        Cauda cauda = null;
        JsonObject c = obj(F, "cauda");
        if (c != null) {
            // A tail block whose rotX has no finite number yields no tail at all. balanco defaults
            // to 1.
            float[] rx = vetor(arr(c, "rotX"), GOMOS_CAUDA, Float.NaN);
            if (rx != null) {
                cauda = new Cauda(rx, numero(c, "balanco", 1f));
            }
        }

        Rosto rosto = null;
        JsonObject ro = obj(F, "rosto");
        if (ro != null) {
            // Defaults when keys are missing: olhos -1, decal null (an empty string also becomes
            // null), color from the accent source, and bone DECAL_ROSTO.
            String decal = texto(ro, "decal", null);
            rosto = new Rosto(inteiro(ro, "olhos", -1),
                    decal == null || decal.isEmpty() ? null : decal,
                    cor(ro.get("cor"), Cor.ACENTO),
                    texto(ro, "osso", DECAL_ROSTO));
        }

        Map<String, Integer> cores = new HashMap<>();
        JsonObject co = obj(F, "cores");
        if (co != null) {
            for (Map.Entry<String, JsonElement> k : co.entrySet()) {
                // Only valid 6-digit hex values are kept, under lowercased keys. An entry such as
                // "aura":"#12345" is dropped.
                int rgb = hex(k.getValue());
                if (rgb >= 0) {
                    cores.put(k.getKey().toLowerCase(Locale.ROOT), rgb);
                }
            }
        }

        // Pose triples drop entries equal to 0,0,0 and proportion triples drop those equal to
        // 1,1,1, so a form only lists bones it changes.
        return new Entrada(raca, racaJogo, grupo, id, tier, customModel,
                texto(F, "familia", ""),
                List.copyOf(pele), List.copyOf(mats),
                tripla(obj(F, "postura"), 0f),
                tripla(obj(F, "proporcao"), 1f),
                numero(F, "escalaChifre", Float.NaN),
                cauda, rosto,
                conjunto(arr(F, "ossosOcultos")),
                conjunto(arr(F, "partesOcultas")),
                Map.copyOf(cores), F);
    }

    /**
     * Decals missing a bone or texture are skipped. The decal color defaults to the skin source.
     */
    private static Base base(String raca, JsonObject b) {
        List<Decalque> decais = new ArrayList<>();
        JsonArray ds = arr(b, "decais");
        if (ds != null) {
            for (JsonElement el : ds) {
                if (!el.isJsonObject()) continue;
                JsonObject d = el.getAsJsonObject();
                String osso = texto(d, "osso", "");
                String textura = texto(d, "textura", "");
                if (osso.isEmpty() || textura.isEmpty()) continue;
                decais.add(new Decalque(osso, textura, cor(d.get("cor"), Cor.PELE)));
            }
        }
        return new Base(raca, List.copyOf(decais), b);
    }

    /**
     * Non-primitives such as objects or arrays give padrao. Numbers are read as strings, so 123456
     * is taken as hex "123456".
     */
    public static Cor cor(JsonElement el, Cor padrao) {
        if (el == null || !el.isJsonPrimitive()) {
            return padrao;
        }
        return cor(el.getAsString(), padrao);
    }

    /**
     * Source names are matched after trim and lowercase, so " B2 " gives PELE2. Anything else is
     * tried as hex, where "#FF8800" gives FIXA 0xFF8800, and otherwise padrao is returned.
     */
    public static Cor cor(String s, Cor padrao) {
        if (s == null) return padrao;
        String v = s.trim().toLowerCase(Locale.ROOT);
        switch (v) {
            case "pele", "pele1", "b1" -> {
                return new Cor(Fonte.PELE, 0xFFFFFF);
            }
            case "pele2", "b2" -> {
                return new Cor(Fonte.PELE2, 0xFFFFFF);
            }
            case "pele3", "b3" -> {
                return new Cor(Fonte.PELE3, 0xFFFFFF);
            }
            case "cabelo" -> {
                return new Cor(Fonte.CABELO, 0xFFFFFF);
            }
            case "olhos", "olho" -> {
                return new Cor(Fonte.OLHOS, 0xFFFFFF);
            }
            case "acento" -> {
                return new Cor(Fonte.ACENTO, 0xFFFFFF);
            }
            case "aura" -> {
                return new Cor(Fonte.AURA, 0xFFFFFF);
            }
            default -> {
                int rgb = hex(v);
                return rgb >= 0 ? new Cor(Fonte.FIXA, rgb) : padrao;
            }
        }
    }


    public static int hex(JsonElement el) {
        return el == null || !el.isJsonPrimitive() ? -1 : hex(el.getAsString());
    }

    /**
     * After trimming and an optional leading '#', exactly six characters must parse in base 16.
     * "#ff8800" gives 0xFF8800, while "fff" or "#zzzzzz" give -1.
     */
    public static int hex(String s) {
        if (s == null) return -1;
        String v = s.trim();
        if (v.startsWith("#")) v = v.substring(1);
        if (v.length() != 6) return -1;
        try {
            return Integer.parseInt(v, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * True only when the form gives a valid hex aura that differs from the table's. A missing
     * table value, a blank aura or an invalid aura all give false.
     */
    public static boolean auraTrocada(Integer auraDaTabela, String auraDaForma) {
        if (auraDaTabela == null || auraDaForma == null || auraDaForma.isBlank()) {
            return false;
        }
        int rgb = hex(auraDaForma);
        return rgb >= 0 && rgb != auraDaTabela;
    }

    /**
     * Splits packed 0xRRGGBB into channels from 0 to 1. For example 0xFF8000 gives 1.0, about
     * 0.502 and 0.0.
     */
    public static float[] rgb(int rgb) {
        return new float[]{
                ((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f
        };
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /**
     * Any primitive is returned as a string, so numbers and booleans come back as their text.
     */
    private static String texto(JsonObject o, String k, String padrao) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    /**
     * Non-numeric values and non-finite results fall back to padrao. Callers rely on this so that
     * NaN only ever means the value was absent.
     */
    private static float numero(JsonObject o, String k, float padrao) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return padrao;
        }
        float v = e.getAsFloat();
        return Float.isFinite(v) ? v : padrao;
    }

    /**
     * Any conversion failure from getAsInt, such as a non-numeric string, yields padrao instead of
     * throwing.
     */
    private static int inteiro(JsonObject o, String k, int padrao) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) {
            return padrao;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    private static int parseInt(String s, int padrao) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /**
     * Each value is padded to three with neutro, so "braco":[1.2] with neutro 1 gives 1.2,1,1.
     * Non-array values and all-neutral results are skipped, and key order is preserved.
     */
    private static Map<String, float[]> tripla(JsonObject o, float neutro) {
        if (o == null) {
            return Map.of();
        }
        Map<String, float[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> k : o.entrySet()) {
            if (!k.getValue().isJsonArray()) continue;
            float[] v = vetor(k.getValue().getAsJsonArray(), 3, neutro);
            if (v == null || (v[0] == neutro && v[1] == neutro && v[2] == neutro)) {
                continue;
            }
            out.put(k.getKey(), v);
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns null unless at least one of the first n elements is a finite number. Missing or
     * invalid slots get padrao.
     */
    private static float[] vetor(JsonArray a, int n, float padrao) {
        if (a == null) return null;
        float[] v = new float[n];
        boolean algum = false;
        for (int i = 0; i < n; i++) {
            v[i] = padrao;
            if (i < a.size() && a.get(i).isJsonPrimitive() && a.get(i).getAsJsonPrimitive().isNumber()) {
                float x = a.get(i).getAsFloat();
                if (Float.isFinite(x)) {
                    v[i] = x;
                    algum = true;
                }
            }
        }
        return algum ? v : null;
    }

    /**
     * Only primitives are kept, as strings. Duplicates collapse, and JSON order is preserved.
     */
    private static Set<String> conjunto(JsonArray a) {
        if (a == null || a.isEmpty()) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : a) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return Collections.unmodifiableSet(out);
    }
}
