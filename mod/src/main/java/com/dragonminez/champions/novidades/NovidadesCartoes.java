/*
 * Reads a JSON news configuration into immutable records, clamping every field and collecting
 * warnings, then turns the cards into a size-limited JSON payload and a short hover hint for one
 * language. ler builds a Config, using lerCartao, lerAcao, texto and quando for each card, and
 * AoEntrar.mesclar for the auto-open block. The list helpers (validos, ordenar, mesclar, levaNova,
 * naoLidas, proximoLimite) filter and order cards by time window and read state before json
 * serializes them. arquivoComCartao and arquivoComAoEntrar rewrite the source text after editing
 * one card or the auto-open block, keeping the other top-level keys. The only shared state is
 * constant data and one compact Gson instance.
 */
package com.dragonminez.champions.novidades;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class NovidadesCartoes {

    private NovidadesCartoes() {}

    /**
     * Size limits: MAX_CARTOES caps the card list, MAX_ACOES caps actions per card, MAX_VALOR caps
     * action values and media references, and the other values are character limits that corta
     * applies to each language's text.
     */
    public static final int MAX_CARTOES = 40;
    public static final int MAX_TAG = 24;
    public static final int MAX_TITULO = 80;
    public static final int MAX_ROTULO = 32;
    public static final int MAX_TEXTO = 3000;
    public static final int MAX_VALOR = 512;
    public static final int MAX_ACOES = 2;

    public static final int MAX_CURTO = 32;
    public static final int MAX_DATA = 32;
    public static final int MAX_DOMINIOS = 32;
    public static final int MAX_ID = 32;
    /**
     * Image limits: ler clamps maxKB to the range 1 to TETO_MAX_KB and maxPx to the range 16 to
     * PADRAO_MAX_PX, so the default pixel size is also the largest allowed.
     */
    public static final int PADRAO_MAX_KB = 2048;
    public static final int TETO_MAX_KB = 4096;
    public static final int PADRAO_MAX_PX = 2048;
    public static final List<String> LINGUAS = List.of("pt_br", "en_us", "es_es", "fr_fr");
    /**
     * Accepts 1 to MAX_ID characters from lowercase letters, digits, underscore, dot and hyphen;
     * it checks card ids and the values of tela, cartao and trailer actions, always after
     * lowercasing.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1," + MAX_ID + "}");
    private static final Pattern COR = Pattern.compile("#[0-9A-Fa-f]{6}");
    /**
     * Requires at least one dot and only lowercase characters, with an optional leading "*."
     * wildcard, so ler lowercases before matching; "*.example.com" passes and "localhost" does
     * not.
     */
    private static final Pattern DOMINIO = Pattern.compile("(\\*\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+");

    /**
     * The keys are also the set of accepted card types: lerCartao turns any other type into
     * "novidade" and takes the default colour from here when the card has no valid colour.
     */
    public static final Map<String, String> CORES = Collections.unmodifiableMap(new LinkedHashMap<String, String>() {{
        put("novidade", "#92CBA8"); put("destaque", "#E0B54E"); put("evento", "#9AD8F0");
        put("aviso", "#E9845C"); put("notas", "#AABAC9");
    }});
    public static final java.util.Set<String> ACOES = Set.of("url", "trailer", "tela", "comando", "servidor", "cartao");
    public static final java.util.Set<String> SELOS = Set.of("auto", "sempre", "nunca");

    /**
     * Compact output without HTML escaping; json measures the serialized items with this same
     * instance, so the measured lengths match the string it finally returns.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

    /**
     * Holds one string per lowercase language key, or a single "*" key whose value serves every
     * language.
     */
    public record Texto(Map<String, String> porLingua) {
        public static Texto de(String valor) {
            return valor == null ? null : new Texto(Map.of("*", valor));
        }

        /**
         * Resolves in this order: empty map gives "", then "*", then an exact match on the
         * lowercased and trimmed language, then the first key in insertion order sharing the part
         * before the underscore, then en_us, then pt_br, then the first value. For example, keys
         * {pt_br, es_mx} with "es_ES" gives no exact match, so the family "es_" picks es_mx.
         */
        public String em(String lingua) {
            if (porLingua.isEmpty()) return "";
            String unico = porLingua.get("*");
            if (unico != null) return unico;
            String l = lingua == null ? "" : lingua.toLowerCase(Locale.ROOT).trim();
            String exato = porLingua.get(l);
            if (exato != null) return exato;
            // sep > 0 skips the family step for a language with no underscore, or one that starts
            // with it, because an empty prefix would match every key.
            int sep = l.indexOf('_');
            if (sep > 0) {
                String familia = l.substring(0, sep + 1);
                for (Map.Entry<String, String> e : porLingua.entrySet()) {
                    if (e.getKey().startsWith(familia)) return e.getValue();
                }
            }
            String enUs = porLingua.get("en_us");
            if (enUs != null) return enUs;
            String ptBr = porLingua.get("pt_br");
            return ptBr != null ? ptBr : porLingua.values().iterator().next();
        }
    }

    /**
     * tipo is always one of ACOES and valor has already been normalized for that type by lerAcao.
     */
    public record Acao(Texto rotulo, String tipo, String valor) {}

    /**
     * bruto is a deep copy of the source object, so later edits to the parsed JSON do not reach
     * the card.
     */
    public record Cartao(
            String id,
            String tipo,
            Texto tag,
            String cor,
            Texto titulo,
            Texto subtitulo,
            Texto texto,
            Texto curto,
            String imagem,
            String miniatura,
            String video,
            List<Acao> acoes,
            Texto data,
            long inicio,
            long fim,
            long contagem,
            Texto contagemRotulo,
            int prioridade,
            boolean fixado,
            String selo,
            JsonObject bruto
    ) {
        /**
         * The window is half-open: a card with fim equal to agora is already invalid. The defaults
         * Long.MIN_VALUE and Long.MAX_VALUE make a card valid at any time.
         */
        public boolean valido(long agora) {
            return inicio <= agora && agora < fim;
        }

        /**
         * "sempre" shows the badge even after reading, "nunca" never shows it, and "auto" shows it
         * only until the card is read.
         */
        public boolean novo(boolean lido) {
            return switch (selo) {
                case "sempre" -> true;
                case "nunca" -> false;
                default -> !lido;
            };
        }

        /**
         * Unlike novo, a "sempre" card stops counting once read; only "nunca" cards are never
         * counted.
         */
        public boolean contaNaoLido(boolean lido) {
            return !lido && !"nunca".equals(selo);
        }
    }

    /**
     * The seven-argument constructor and vazia both fall back to AoEntrar.PADRAO, and the compact
     * constructor also replaces a null aoEntrar, so aoEntrar() is never null.
     */
    public record Config(boolean aba, Texto cabecalho, List<String> dominios, int maxKB, int maxPx,
                         List<Cartao> cartoes, JsonObject traducoes, AoEntrar aoEntrar) {
        public Config(boolean aba, Texto cabecalho, List<String> dominios, int maxKB, int maxPx,
                      List<Cartao> cartoes, JsonObject traducoes) {
            this(aba, cabecalho, dominios, maxKB, maxPx, cartoes, traducoes, AoEntrar.PADRAO);
        }

        public Config {
            if (aoEntrar == null) aoEntrar = AoEntrar.PADRAO;
        }

        /**
         * Tab off, no header, no domains, default image limits and no cards; json uses this when
         * it is given a null config.
         */
        public static Config vazia() {
            return new Config(false, null, List.of(), PADRAO_MAX_KB, PADRAO_MAX_PX, List.of(),
                    new JsonObject());
        }

        /**
         * Returns a copy with only the auto-open settings replaced.
         */
        public Config com(AoEntrar novoAoEntrar) {
            return new Config(aba, cabecalho, dominios, maxKB, maxPx, cartoes, traducoes,
                    novoAoEntrar);
        }
    }


    /**
     * ATRASO_MAX_S is the largest delay in seconds. The order of BLOQUEIOS is the canonical order
     * for every normalized list, and BLOQUEIOS_FIXOS entries are always added.
     */
    public static final int ATRASO_MAX_S = 120;
    public static final java.util.Set<String> REPETICOES = java.util.Set.of("leva", "login", "nunca");
    public static final List<String> BLOQUEIOS =
            List.of("tela", "entrada", "carregando", "cena", "luta", "instancia", "espectador", "show", "morto", "queda");
    public static final List<String> BLOQUEIOS_FIXOS = List.of("tela", "entrada", "carregando");

    public record AoEntrar(boolean abrirSozinha, int atrasoSegundos, String repeticao, List<String> bloqueios) {
        public static final AoEntrar PADRAO = new AoEntrar(true, 3, "leva", BLOQUEIOS);

        /**
         * Normalizes every instance: delay clamped to 0..120, an unknown repeticao becomes "leva",
         * the three fixed blocks are always present, and only known, non-duplicate extras are
         * added, then sorted by their position in BLOQUEIOS. For example, ["luta", "tela", "xyz"]
         * becomes [tela, entrada, carregando, luta].
         */
        public AoEntrar {
            atrasoSegundos = Math.max(0, Math.min(ATRASO_MAX_S, atrasoSegundos));
            if (repeticao == null || !REPETICOES.contains(repeticao)) repeticao = "leva";
            List<String> set = new ArrayList<>(BLOQUEIOS_FIXOS);
            if (bloqueios != null) for (String b : bloqueios) {
                if (b != null && BLOQUEIOS.contains(b) && !set.contains(b)) set.add(b);
            }
            set.sort(Comparator.comparingInt(BLOQUEIOS::indexOf));
            bloqueios = List.copyOf(set);
        }

        /**
         * Auto-open is active only when abrirSozinha is true and repeticao is not "nunca".
         */
        public boolean ligado() { return abrirSozinha && !"nunca".equals(repeticao); }

        public boolean bloqueia(String id) { return id != null && bloqueios.contains(id); }

        /**
         * Writes the same keys that mesclar reads, so text written by arquivoComAoEntrar reads
         * back into an equal value.
         */
        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("abrirSozinha", abrirSozinha);
            o.addProperty("atrasoSegundos", atrasoSegundos);
            o.addProperty("repeticao", repeticao);
            JsonArray b = new JsonArray();
            for (String id : bloqueios) b.add(id);
            o.add("bloqueios", b);
            return o;
        }

        /**
         * Returns null when the element is not an object, and ler then warns and uses PADRAO. A
         * missing or wrongly typed field keeps the base value. A bloqueios array replaces the base
         * list entirely, although the constructor adds the fixed entries back.
         */
        public static AoEntrar mesclar(AoEntrar base, JsonElement el, List<String> avisos) {
            AoEntrar b = base != null ? base : PADRAO;
            if (!(el instanceof JsonObject o)) return null;
            boolean abrir = bool(o, "abrirSozinha", b.abrirSozinha());
            // A non-numeric value keeps the base delay. A number is rounded by inteiro and then
            // clamped by the constructor, so 2.6 becomes 3 and 500 becomes 120.
            int atraso = o.get("atrasoSegundos") instanceof JsonPrimitive p && p.isNumber()
                    ? inteiro(o, "atrasoSegundos", b.atrasoSegundos()) : b.atrasoSegundos();
            String rep = b.repeticao();
            if (o.has("repeticao")) {
                String v = str(o.get("repeticao"));
                v = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
                if (REPETICOES.contains(v)) rep = v;
                else aviso(avisos, "aoEntrar.repeticao: '" + v + "' (leva|login|nunca) ignorada");
            }
            List<String> bloqueios = b.bloqueios();
            if (o.get("bloqueios") instanceof JsonArray ja) {
                List<String> nb = new ArrayList<>();
                for (JsonElement it : ja) {
                    String v = str(it);
                    v = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
                    if (BLOQUEIOS.contains(v)) nb.add(v);
                    else aviso(avisos, "aoEntrar.bloqueios: '" + v + "' desconhecido ignorado");
                }
                bloqueios = nb;
            }
            return new AoEntrar(abrir, atraso, rep, bloqueios);
        }
    }

    /**
     * A card counts as read when its id is a key of lidos; the stored values are never looked at.
     * The result keeps the input order and includes only cards that are currently valid, marked
     * new and not hidden.
     */
    public static List<String> levaNova(List<Cartao> cartoes, long agora,
                                        Map<String, Long> lidos, Map<String, Long> ocultos) {
        List<String> novas = new ArrayList<>();
        if (cartoes == null) return novas;
        for (Cartao c : cartoes) {
            if (c.valido(agora) && c.novo(lidos != null && lidos.containsKey(c.id()))
                    && (ocultos == null || !ocultos.containsKey(c.id()))) {
                novas.add(c.id());
            }
        }
        return novas;
    }

    /**
     * Same test as levaNova but without the hidden filter, so hidden cards are counted.
     */
    public static int novos(List<Cartao> cartoes, long agora, Map<String, Long> lidos) {
        return levaNova(cartoes, agora, lidos, null).size();
    }

    /**
     * Returns the rewritten file text, or null when the existing text is not a JSON object or id
     * is null. Stored ids are trimmed and lowercased before comparing, but the id argument is
     * compared as given. The first match is replaced in place and later matches are dropped; a
     * null cartao removes every match, and a card with no match is appended.
     */
    public static String arquivoComCartao(String existente, String id, JsonObject cartao) {
        JsonObject raiz = raiz(existente);
        if (raiz == null || id == null) return null;
        JsonArray lista = raiz.get("cartoes") instanceof JsonArray a ? a : new JsonArray();
        JsonArray novo = new JsonArray();
        boolean substituiu = false;
        for (JsonElement el : lista) {
            if (el instanceof JsonObject c
                    && id.equals(limpoId(str(c.get("id"))))) {
                if (cartao != null && !substituiu) novo.add(cartao.deepCopy());
                substituiu = true;
                continue;
            }
            novo.add(el);
        }
        if (!substituiu && cartao != null) novo.add(cartao.deepCopy());
        raiz.add("cartoes", novo);
        // Pretty-printed with a trailing newline; the other top-level keys stay as they were.
        return new com.google.gson.GsonBuilder().disableHtmlEscaping()
                .setPrettyPrinting().create().toJson(raiz) + "\n";
    }

    /**
     * Replaces or adds the aoEntrar block with its normalized form; null when the text is not a
     * JSON object or aoEntrar is null.
     */
    public static String arquivoComAoEntrar(String existente, AoEntrar aoEntrar) {
        JsonObject raiz = raiz(existente);
        if (raiz == null || aoEntrar == null) return null;
        raiz.add("aoEntrar", aoEntrar.json());
        return new com.google.gson.GsonBuilder().disableHtmlEscaping()
                .setPrettyPrinting().create().toJson(raiz) + "\n";
    }

    /**
     * Strips a leading byte-order mark, then returns the parsed object, or null for a parse error
     * or a non-object root.
     */
    private static JsonObject raiz(String existente) {
        try {
            String txt = existente == null ? "" : existente;
            if (!txt.isEmpty() && txt.charAt(0) == '\uFEFF') txt = txt.substring(1);
            return JsonParser.parseString(txt) instanceof JsonObject o ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String limpoId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null when the text does not parse or the root is not an object, because
     * getAsJsonObject then throws IllegalStateException. Otherwise it always returns a Config,
     * with defaults for every bad field and one warning per ignored entry. aba defaults to true,
     * and traducoes is deep-copied before cards resolve "@" references against it.
     */
    public static Config ler(String raw, List<String> avisos) {
        JsonObject raiz;
        try {
            String txt = raw == null ? "" : raw;
            if (!txt.isEmpty() && txt.charAt(0) == '\uFEFF') txt = txt.substring(1);
            raiz = JsonParser.parseString(txt).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject traducoes = raiz.get("traducoes") instanceof JsonObject t ? t.deepCopy() : new JsonObject();
        boolean aba = bool(raiz, "aba", true);
        Texto cabecalho = texto(raiz.get("cabecalho"), traducoes, MAX_TITULO);
        List<String> dominios = new ArrayList<>();
        int maxKB = PADRAO_MAX_KB;
        int maxPx = PADRAO_MAX_PX;
        if (raiz.get("imagens") instanceof JsonObject img) {
            // Keeps at most MAX_DOMINIOS domains and skips non-string entries without a warning.
            // Invalid, longer than 253 characters, or duplicate entries are warned about and
            // dropped.
            if (img.get("dominios") instanceof JsonArray d) for (JsonElement e : d) {
                if (dominios.size() >= MAX_DOMINIOS) break;
                String s = str(e);
                if (s == null) continue;
                s = s.trim().toLowerCase(Locale.ROOT);
                if (s.length() <= 253 && DOMINIO.matcher(s).matches() && !dominios.contains(s)) dominios.add(s);
                else aviso(avisos, "imagens.dominios: '" + s + "' ignorado");
            }
            // maxKB 10000 becomes 4096 and 0 becomes 1; maxPx 8 becomes 16 and anything above 2048
            // becomes 2048.
            maxKB = Math.max(1, Math.min(TETO_MAX_KB, inteiro(img, "maxKB", PADRAO_MAX_KB)));
            maxPx = Math.max(16, Math.min(PADRAO_MAX_PX, inteiro(img, "maxPx", PADRAO_MAX_PX)));
        }
        List<Cartao> cartoes = new ArrayList<>();
        // Cards that lerCartao rejects do not count toward the limit. Duplicate ids are checked
        // before the limit, so a repeat keeps the first card. Once MAX_CARTOES cards are kept, the
        // next new id stops the loop with a single warning.
        if (raiz.get("cartoes") instanceof JsonArray arr) for (JsonElement el : arr) {
            if (!(el instanceof JsonObject o)) {
                aviso(avisos, "cartão que não é objeto ignorado");
                continue;
            }
            Cartao c = lerCartao(o, traducoes, avisos);
            if (c == null) continue;
            if (cartoes.stream().anyMatch(x -> x.id().equals(c.id()))) {
                aviso(avisos, "cartão '" + c.id() + "' repetido: fica o 1º");
            } else if (cartoes.size() >= MAX_CARTOES) {
                aviso(avisos, "mais de " + MAX_CARTOES + " cartões: '" + c.id() + "' em diante ignorados");
                break;
            } else cartoes.add(c);
        }
        // A missing block uses PADRAO; a present block that is not an object makes mesclar return
        // null, which the next line handles.
        AoEntrar ae = raiz.has("aoEntrar") ? AoEntrar.mesclar(AoEntrar.PADRAO, raiz.get("aoEntrar"), avisos) : AoEntrar.PADRAO;
        if (ae == null) { aviso(avisos, "aoEntrar não é objeto: fica o padrão"); ae = AoEntrar.PADRAO; }
        return new Config(aba, cabecalho, List.copyOf(dominios), maxKB, maxPx, List.copyOf(cartoes),
                traducoes, ae);
    }

    /**
     * A card is dropped only for an invalid id, a missing title, unreadable times, or inicio not
     * before fim; every other field falls back to a default.
     */
    public static Cartao lerCartao(JsonObject o, JsonObject traducoes, List<String> avisos) {
        if (o == null) return null;
        JsonObject trad = traducoes == null ? new JsonObject() : traducoes;
        String id = str(o.get("id"));
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            aviso(avisos, "cartão sem id válido ([a-z0-9_.-]{1," + MAX_ID + "}) ignorado");
            return null;
        }
        Texto titulo = texto(o.get("titulo"), trad, MAX_TITULO);
        if (titulo == null) {
            aviso(avisos, "cartão '" + id + "' sem título ignorado");
            return null;
        }
        String tipo = str(o.get("tipo"));
        tipo = tipo == null ? "" : tipo.trim().toLowerCase(Locale.ROOT);
        if (!CORES.containsKey(tipo)) tipo = "novidade";

        // A "#RRGGBB" value is trimmed and uppercased, so "#92cba8" becomes "#92CBA8"; anything
        // else, such as "red", takes the type's colour from CORES.
        String corS = str(o.get("cor"));
        String cor = corS != null && COR.matcher(corS.trim()).matches()
                ? corS.trim().toUpperCase(Locale.ROOT) : CORES.get(tipo);

        // Missing, null or blank times take the defaults: open start, open end, and no countdown.
        // A value that quando cannot read drops the card.
        long ini, fim, contag;
        try {
            ini = quando(o.get("inicio"), Long.MIN_VALUE);
            fim = quando(o.get("fim"), Long.MAX_VALUE);
            contag = quando(o.get("contagem"), 0L);
        } catch (IllegalArgumentException e) {
            aviso(avisos, "cartão '" + id + "' com horário ilegível (" + e.getMessage() + ") ignorado");
            return null;
        }
        // Equal times are rejected as well, since the window [inicio, fim) would be empty.
        if (ini >= fim) {
            aviso(avisos, "cartão '" + id + "' com inicio >= fim ignorado");
            return null;
        }
        // An inactive card gets the window [MIN_VALUE, MIN_VALUE + 1). It is valid only when agora
        // is Long.MIN_VALUE, and proximoLimite skips it.
        if (!bool(o, "ativo", true)) {
            ini = Long.MIN_VALUE;
            fim = Long.MIN_VALUE + 1;
        }

        // The limit check runs before each element. Invalid actions are warned about but do not
        // use up a slot, and the first element met after two valid ones stops the loop.
        List<Acao> acoes = new ArrayList<>();
        if (o.get("acoes") instanceof JsonArray aa) for (JsonElement e : aa) {
            if (acoes.size() >= MAX_ACOES) { aviso(avisos, "cartão '" + id + "': mais de " + MAX_ACOES + " ações, o resto ignorado"); break; }
            Acao a = e instanceof JsonObject ao ? lerAcao(ao, trad) : null;
            if (a == null) aviso(avisos, "cartão '" + id + "': ação inválida ignorada");
            else acoes.add(a);
        }

        // A missing or unknown badge mode becomes "auto".
        String selo = str(o.get("selo"));
        selo = selo == null ? "auto" : selo.trim().toLowerCase(Locale.ROOT);
        if (!SELOS.contains(selo)) selo = "auto";
        return new Cartao(id, tipo, texto(o.get("tag"), trad, MAX_TAG), cor, titulo,
                texto(o.get("subtitulo"), trad, MAX_TITULO), texto(o.get("texto"), trad, MAX_TEXTO),
                texto(o.get("curto"), trad, MAX_CURTO),
                referencia(str(o.get("imagem")), "jar:"), referencia(str(o.get("miniatura")), "jar:"), referencia(str(o.get("video")), "trailer:"),
                List.copyOf(acoes), texto(o.get("data"), trad, MAX_DATA), ini, fim, contag,
                texto(o.get("contagemRotulo"), trad, MAX_ROTULO),
                Math.max(-100000, Math.min(100000, inteiro(o, "prioridade", 0))), bool(o, "fixado", false), selo, o.deepCopy());
    }

    private static Acao lerAcao(JsonObject o, JsonObject trad) {
        String tipo = str(o.get("tipo"));
        tipo = tipo == null ? "" : tipo.trim().toLowerCase(Locale.ROOT);
        if (!ACOES.contains(tipo)) return null;
        Texto rotulo = texto(o.get("rotulo"), trad, MAX_ROTULO);
        if (rotulo == null) return null;
        String valor = str(o.get("valor"));
        valor = valor == null ? "" : valor.trim();
        if (valor.length() > MAX_VALOR) valor = valor.substring(0, MAX_VALOR);
        switch (tipo) {
            case "url" -> { if (!valor.startsWith("https://")) return null; }
            case "comando" -> { while (valor.startsWith("/")) valor = valor.substring(1);
                if (valor.isBlank()) return null; }
            case "tela", "cartao", "trailer" -> {
                valor = valor.toLowerCase(Locale.ROOT);
                if (!ID.matcher(valor).matches()) return null; }
            default -> {}
        }
        return new Acao(rotulo, tipo, valor);
    }

    /**
     * Returns "" rather than null, and also returns "" when the trimmed value is longer than
     * MAX_VALOR or contains a space or any control character below code 32.
     */
    private static String referencia(String v, String prefixo) {
        if (v == null) return "";
        String r = v.trim();
        if (r.length() > MAX_VALOR || r.chars().anyMatch(c -> c < 32 || c == 32)) return "";
        return r.startsWith(prefixo) || r.startsWith("https://") ? r : "";
    }

    /**
     * JSON numbers are read directly as long. Strings go through NovidadesConfig.ms, and a null
     * result throws with the text cut to 40 characters for the warning. Booleans, arrays and
     * objects throw "não é texto", so lerCartao drops the card.
     */
    static long quando(JsonElement el, long padrao) {
        if (el == null || el.isJsonNull()) return padrao;
        if (el instanceof JsonPrimitive p && p.isNumber()) return p.getAsLong();
        String s = str(el);
        if (s == null) throw new IllegalArgumentException("não é texto");
        if (s.isBlank()) return padrao;
        Long v = NovidadesConfig.ms(s);
        if (v == null) throw new IllegalArgumentException(s.length() > 40 ? s.substring(0, 40) : s);
        return v;
    }

    static Texto texto(JsonElement el, JsonObject trad, int max) {
        if (el == null || el.isJsonNull()) return null;
        if (el instanceof JsonPrimitive p && p.isString()) {
            String s = p.getAsString();
            if (s.startsWith("@") && trad != null && trad.get(s) != null
                    && !(trad.get(s) instanceof JsonPrimitive ch && ch.isString() && ch.getAsString().startsWith("@"))) {
                return texto(trad.get(s), null, max);
            }
            return s.isEmpty() ? null : Texto.de(corta(s, max));
        }
        if (el instanceof JsonObject o) {
            Map<String, String> brutos = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                String v = str(e.getValue());
                if (v != null && !v.isEmpty()) brutos.put(e.getKey().toLowerCase(Locale.ROOT).trim(), corta(v, max));
            }
            return brutos.isEmpty() ? null : new Texto(Collections.unmodifiableMap(brutos));
        }
        return null;
    }

    /**
     * The result can be one character shorter than limite. For example, limite 3 on "ab" followed
     * by an emoji keeps only "ab", because index 2 holds the high half of the pair.
     */
    static String corta(String s, int limite) {
        if (s.length() <= limite) return s;
        int fim = limite;
        // não parte um par substituto ao meio
        if (fim > 0 && Character.isHighSurrogate(s.charAt(fim - 1))) fim--;
        return s.substring(0, fim);
    }

    /**
     * Base cards keep the first entry for each id. Extras replace a base card with the same id in
     * its original position, since LinkedHashMap.put keeps the existing slot, and new ids are
     * appended. The merged list is cut to the first MAX_CARTOES.
     */
    public static List<Cartao> mesclar(List<Cartao> base, Collection<Cartao> extras) {
        Map<String, Cartao> porId = new LinkedHashMap<>();
        if (base != null) for (Cartao c : base) porId.putIfAbsent(c.id(), c);
        if (extras != null) for (Cartao c : extras) porId.put(c.id(), c);
        List<Cartao> todos = new ArrayList<>(porId.values());
        return todos.size() > MAX_CARTOES ? List.copyOf(todos.subList(0, MAX_CARTOES)) : List.copyOf(todos);
    }

    /**
     * List.sort is stable, so cards with the same pin state and priority keep their input order.
     * Sorting on !fixado puts false, meaning pinned, first.
     */
    public static List<Cartao> ordenar(List<Cartao> cartoes) {
        List<Cartao> l = new ArrayList<>(cartoes);
        // fixados primeiro, depois maior prioridade
        l.sort(Comparator.comparing((Cartao c) -> !c.fixado())
                .thenComparing(c -> -(long) c.prioridade()));
        return List.copyOf(l);
    }

    /**
     * Returns a new mutable list in input order.
     */
    public static List<Cartao> validos(List<Cartao> cartoes, long agora) {
        List<Cartao> l = new ArrayList<>();
        for (Cartao c : cartoes) {
            if (c.valido(agora)) l.add(c);
        }
        return l;
    }

    /**
     * Returns the first card with exactly this id that is valid now, or null; ids are not
     * normalized here.
     */
    public static Cartao validoPorId(List<Cartao> cartoes, String id, long agora) {
        if (id == null) return null;
        for (Cartao c : cartoes) {
            if (c.id().equals(id) && c.valido(agora)) return c;
        }
        return null;
    }

    /**
     * Counts like titulosNaoLidos, so the count and the number of titles always agree for the same
     * arguments.
     */
    public static int naoLidas(List<Cartao> cartoes, long agora, Map<String, Long> lidos) {
        int n = 0;
        for (Cartao c : cartoes) {
            if (c.valido(agora) && c.contaNaoLido(lidos != null && lidos.containsKey(c.id()))) n++;
        }
        return n;
    }

    /**
     * Uses the short text when the card has one, otherwise the title, resolved for the given
     * language.
     */
    public static List<String> titulosNaoLidos(List<Cartao> cartoes, long agora, Map<String, Long> lidos, String lingua) {
        List<String> l = new ArrayList<>();
        for (Cartao c : cartoes) {
            if (c.valido(agora) && c.contaNaoLido(lidos != null && lidos.containsKey(c.id()))) {
                l.add((c.curto() != null ? c.curto() : c.titulo()).em(lingua));
            }
        }
        return l;
    }

    /**
     * Gives the earliest future start or end among all cards, which is the next moment any card's
     * validity can change. The open defaults are ignored, and -1 means nothing will change.
     */
    public static long proximoLimite(List<Cartao> cartoes, long agora) {
        long prox = Long.MAX_VALUE;
        for (Cartao c : cartoes) {
            if (c.inicio() != Long.MIN_VALUE && c.inicio() > agora) prox = Math.min(prox, c.inicio());
            if (c.fim() != Long.MAX_VALUE && c.fim() > agora) prox = Math.min(prox, c.fim());
        }
        return prox == Long.MAX_VALUE ? -1L : prox;
    }

    /**
     * Same as the full overload with trailers shown.
     */
    public static String json(Config config, List<Cartao> cartoes, long agora, String lingua,
                              Map<String, Long> lidos, String selecionar, int maxChars) {
        return json(config, cartoes, agora, lingua, lidos, selecionar, maxChars, true);
    }

    /**
     * Keeps only cards valid at agora, at most MAX_CARTOES, resolves each one for the language,
     * then shrinks the result until it fits in maxChars. naoLidas counts every visible card, even
     * those later dropped to save space.
     */
    public static String json(Config config, List<Cartao> cartoes, long agora, String lingua,
                              Map<String, Long> lidos, String selecionar, int maxChars, boolean trailers) {
        Config cfg = config == null ? Config.vazia() : config;
        List<Cartao> vis = validos(cartoes == null ? List.of() : cartoes, agora);
        if (vis.size() > MAX_CARTOES) vis = vis.subList(0, MAX_CARTOES);
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("cabecalho", cfg.cabecalho() == null ? "" : cfg.cabecalho().em(lingua));
        o.addProperty("agora", agora);
        JsonObject img = new JsonObject();
        JsonArray doms = new JsonArray();
        for (String d : cfg.dominios()) doms.add(d);
        img.add("dominios", doms);
        img.addProperty("maxKB", cfg.maxKB());
        img.addProperty("maxPx", cfg.maxPx());
        o.add("imagens", img);
        // The requested id is echoed only when it belongs to a visible card; otherwise an empty
        // string is sent.
        String sel = selecionar == null ? "" : selecionar;
        String achado = "";
        for (Cartao c : vis) {
            if (c.id().equals(sel)) achado = sel;
        }
        o.addProperty("selecionar", achado);
        List<JsonObject> itens = new ArrayList<>();
        int naoLidas = 0;
        for (Cartao c : vis) {
            boolean lido = lidos != null && lidos.containsKey(c.id());
            if (c.contaNaoLido(lido)) naoLidas++;
            itens.add(cartaoJson(c, agora, lingua, lido, trailers));
        }
        // tamanho de cada cartão serializado, contando a vírgula separadora
        int[] tam = new int[itens.size()];
        int total = 0;
        for (int k = 0; k < itens.size(); k++) {
            tam[k] = GSON.toJson(itens.get(k)).length() + 1;
            total += tam[k];
        }
        // The shell holds every fixed field plus an empty array and naoLidas, in the same key
        // order as the final object, so base is the exact length without cards.
        JsonObject casca = o.deepCopy();
        casca.add("cartoes", new JsonArray());
        casca.addProperty("naoLidas", naoLidas);
        int base = GSON.toJson(casca).length();
        // maxChars of zero or less means no limit.
        int limite = maxChars <= 0 ? Integer.MAX_VALUE : maxChars;
        // primeiro esvazia os textos, do último para o primeiro
        for (int k = itens.size() - 1; k >= 0 && base + total > limite; k--) {
            if (!itens.get(k).get("texto").getAsString().isEmpty()) {
                itens.get(k).addProperty("texto", "");
                int novo = GSON.toJson(itens.get(k)).length() + 1;
                total += novo - tam[k];
                tam[k] = novo;
            }
        }
        // depois descarta cartões do fim até caber
        int n = itens.size();
        while (n > 0 && base + total > limite) {
            n--;
            total -= tam[n];
        }
        JsonArray arr = new JsonArray();
        for (int k = 0; k < n; k++) arr.add(itens.get(k));
        o.add("cartoes", arr);
        o.addProperty("naoLidas", naoLidas);
        return GSON.toJson(o);
    }

    /**
     * With trailers on, this returns the card's own list; otherwise it returns a new list without
     * the trailer actions.
     */
    public static List<Acao> acoesVisiveis(Cartao c, boolean trailers) {
        if (trailers) return c.acoes();
        List<Acao> l = new ArrayList<>();
        for (Acao a : c.acoes()) {
            if (!"trailer".equals(a.tipo())) l.add(a);
        }
        return l;
    }

    /**
     * Missing texts become "". A "trailer:" video is blanked when trailers are off, but an https
     * video is kept. A countdown is sent only while it is still in the future, otherwise 0.
     */
    private static JsonObject cartaoJson(Cartao c, long agora, String lingua, boolean lido, boolean trailers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id());
        o.addProperty("tipo", c.tipo());
        o.addProperty("tag", em(c.tag(), lingua));
        o.addProperty("cor", c.cor());
        o.addProperty("titulo", em(c.titulo(), lingua));
        o.addProperty("subtitulo", em(c.subtitulo(), lingua));
        o.addProperty("texto", em(c.texto(), lingua));
        o.addProperty("imagem", c.imagem());
        o.addProperty("miniatura", c.miniatura());
        o.addProperty("video", !trailers && c.video().startsWith("trailer:") ? "" : c.video());
        JsonArray acoes = new JsonArray();
        for (Acao a : acoesVisiveis(c, trailers)) {
            JsonObject ao = new JsonObject();
            ao.addProperty("rotulo", em(a.rotulo(), lingua));
            ao.addProperty("tipo", a.tipo());
            // o valor de ações "servidor" não vai para o cliente
            ao.addProperty("valor", "servidor".equals(a.tipo()) ? "" : a.valor());
            acoes.add(ao);
        }
        o.add("acoes", acoes);
        o.addProperty("data", em(c.data(), lingua));
        o.addProperty("contagem", c.contagem() > agora ? c.contagem() : 0L);
        o.addProperty("contagemRotulo", em(c.contagemRotulo(), lingua));
        o.addProperty("fixado", c.fixado());
        o.addProperty("novo", c.novo(lido));
        return o;
    }

    /**
     * Lets every optional text field become "" instead of null.
     */
    private static String em(Texto t, String lingua) {
        return t == null ? "" : t.em(lingua);
    }

    // título, tudo lido, uma nova, várias novas, conjunção final, rodapé
    private static final Map<String, String[]> DICA = Map.of(
            "pt_br", new String[]{"Novidades da 1.6", "Tudo lido", "1 nova: ", " novas: ", " e ", "Clique para abrir"},
            "en_us", new String[]{"1.6 News", "All caught up", "1 new: ", " new: ", " and ", "Click to open"},
            "es_es", new String[]{"Novedades de la 1.6", "Todo le\u00eddo", "1 nueva: ", " nuevas: ", " y ",
                    "Haz clic para abrir"},
            "fr_fr", new String[]{"Nouveaut\u00e9s de la 1.6", "Tout est lu", "1 nouveaut\u00e9 : ", " nouveaut\u00e9s : ",
                    " et ", "Cliquez pour ouvrir"});
    /**
     * Each of the three hint lines is cut to this many characters.
     */
    public static final int MAX_LINHA_DICA = 80;

    /**
     * Picks strings by language family and returns title, status line and footer. For English with
     * 2 new cards and titles ["A", "B"], the status is "2 new: A and B". With no titles, the
     * trailing colon and spaces are removed, so "1 nouveauté : " becomes "1 nouveauté". The titles
     * get whatever space the prefix leaves.
     */
    public static List<String> dica(String lingua, int novas, List<String> titulos) {
        String[] d = DICA.get(familia(lingua));
        String linha;
        if (novas <= 0) {
            linha = d[1];
        } else {
            String cab = novas == 1 ? d[2] : novas + d[3];
            List<String> ts = titulos == null ? List.of() : titulos;
            linha = ts.isEmpty() ? cab.strip().replaceAll("[: ]+$", "")
                    : cab + juntar(ts, d[4], MAX_LINHA_DICA - cab.length());
        }
        return List.of(corta(d[0], MAX_LINHA_DICA), corta(linha, MAX_LINHA_DICA), corta(d[5], MAX_LINHA_DICA));
    }

    // junta o máximo de itens que couber em max caracteres, marcando o corte com reticências
    static String juntar(List<String> itens, String conj, int max) {
        // Tries every item first, then one fewer at a time. The conjunction goes before the last
        // item only when the list is complete, and a shortened list ends in ", …". For ["Alpha",
        // "Beta"], " and ", max 10: "Alpha and Beta" is 14 characters, so the result is "Alpha, …"
        // at 8. The list must not be empty, and dica calls this only when there are titles.
        for (int n = itens.size(); n >= 1; n--) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < n; k++) {
                if (k > 0) sb.append(k == itens.size() - 1 && n == itens.size() ? conj : ", ");
                sb.append(itens.get(k));
            }
            if (n < itens.size()) sb.append(", \u2026");
            if (sb.length() <= max) return sb.toString();
        }
        // Reached when even one item with the ellipsis is too long. The first item alone is
        // returned when it fits, and otherwise it is cut to max - 1 characters plus "…"; max of 1
        // or less gives just "…".
        String primeiro = itens.get(0);
        return max <= 1 ? "\u2026" : primeiro.length() <= max ? primeiro : primeiro.substring(0, max - 1) + "\u2026";
    }

    /**
     * Only the language prefix matters; null and any language not listed fall back to English.
     */
    public static String familia(String lingua) {
        String l = lingua == null ? "" : lingua.toLowerCase(Locale.ROOT);
        if (l.startsWith("pt")) return "pt_br";
        if (l.startsWith("es")) return "es_es";
        if (l.startsWith("fr")) return "fr_fr";
        return "en_us";
    }

    /**
     * Only JSON strings count; numbers, booleans, null and containers give null, so "5" and 5 are
     * treated differently.
     */
    static String str(JsonElement el) {
        return el instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    /**
     * Only a real JSON boolean counts; the string "true" gives the default.
     */
    private static boolean bool(JsonObject o, String chave, boolean padrao) {
        return o.get(chave) instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : padrao;
    }

    /**
     * Rounds to the nearest whole number and clamps to the int range, so 3.5 gives 4 and 1e12
     * gives Integer.MAX_VALUE. NaN or an infinite value, and any non-number, give the default.
     */
    private static int inteiro(JsonObject o, String chave, int padrao) {
        if (o.get(chave) instanceof JsonPrimitive p && p.isNumber()) {
            double d = p.getAsDouble();
            return Double.isFinite(d)
                    ? (int) Math.max((long) Integer.MIN_VALUE, Math.min((long) Integer.MAX_VALUE, Math.round(d)))
                    : padrao;
        }
        return padrao;
    }

    /**
     * A null list ignores warnings, and after 200 messages further ones are dropped without
     * notice.
     */
    private static void aviso(List<String> avisos, String msg) {
        if (avisos != null && avisos.size() < 200) avisos.add(msg);
    }

    /**
     * Uses the same compact, non-HTML-escaping settings as json.
     */
    public static String compacto(JsonElement el) {
        return GSON.toJson(el);
    }
}
