package com.dragonminez.champions.sintonia.apresentacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A direção do Whis em dados, lida de
 * `assets/dragonminez/sintonia/roteiro.json`.
 *
 * <p>O vocabulário é fixo e validado na fronteira da leitura (um roteiro
 * com um termo desconhecido é recusado inteiro): âncoras
 * ({@code aluno}, {@code whis}, {@code meio}), modos de câmera, curvas
 * nomeadas ({@code suave}, {@code linear}, {@code sai}, {@code entra}) e
 * tipos de evento, cujos argumentos livres são lidos sob demanda
 * ({@link Evento}).
 */
public final class Roteiro {

    public static final String CAMINHO = "assets/dragonminez/sintonia/roteiro.json";

    /** Âncoras aceitas. */
    public static final Set<String> ANCORAS = Set.of("aluno", "whis", "meio");
    /** Modos de câmera aceitos. */
    public static final Set<String> CAMERAS = Set.of("cena", "acento", "nenhuma");
    /** Tipos de evento aceitos — fora dessa lista o arquivo não sobe. */
    public static final Set<String> TIPOS = Set.of(
        "fala", "pose", "tela", "esconde", "clarao", "tranco", "sinal", "musica", "som");
    /** Curvas aceitas. */
    public static final Set<String> CURVAS = Set.of("suave", "linear", "sai", "entra");

    /** Um plano de câmera: vale entre {@code de} e {@code ate} segundos. */
    public record Plano(
        float de, float ate,
        /** âncoras do olho e do foco. */
        String ancora, String ancoraFoco,
        float[] olho, float[] olho2,
        /** sem {@code olho2}/{@code foco2} no arquivo, repetem o ponto inicial. */
        float[] foco, float[] foco2,
        float fov, float fov2,
        String curva,
        /** força do tremor (0 no padrão). */
        float tremor,
        /** órbita (0 no padrão). */
        float orbita
    ) {}

    /**
     * Uma deixa da direção: {@code dur} segundos (0..30), o modo de câmera,
     * as barras, os planos e os eventos ordenados no tempo.
     *
     * <p>{@code peso} fica em 0..1; sem valor no arquivo é 0,45 no
     * {@code acento} e 1 nos demais modos. {@code whisDist} fica em 0..12
     * (0 no padrão).
     */
    public record Deixa(String id, float dur, String camera, boolean barras, float peso,
                        float whisDist,
                        boolean reinicia,
                        List<Plano> planos, List<Evento> eventos) {}

    /** Evento da partitura: alguma coisa acontece em {@code t} segundos. */
    public record Evento(float t, String tipo, JsonObject p) {
        /**
         * Returns "" when the key is absent or holds an object, array or JSON null; a number comes
         * back as its text form.
         */
        public String s(String chave) {
            JsonElement e = p.get(chave);
            return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
        }

        /**
         * Falls back to padrao when the key is absent, is not a primitive, or holds text that does
         * not parse as a number, so a malformed argument never aborts playback.
         */
        public float f(String chave, float padrao) {
            JsonElement e = p.get(chave);
            try {
                return e == null || !e.isJsonPrimitive() ? padrao : e.getAsFloat();
            } catch (RuntimeException notNumber) {
                return padrao;
            }
        }

        /**
         * Anything other than a true boolean (or the text "true") reads as false; absence is not
         * distinguishable from false here, so use tem for that.
         */
        public boolean b(String chave) {
            JsonElement e = p.get(chave);
            try {
                return e != null && e.isJsonPrimitive() && e.getAsBoolean();
            } catch (RuntimeException notBoolean) {
                return false;
            }
        }

        /**
         * True even when the key holds JSON null, in which case s still returns "".
         */
        public boolean tem(String chave) {
            return p.has(chave);
        }
    }

    public final String falante;
    public final int cor;
    public final Map<String, Deixa> padrao;
    public final Map<String, Sessao> sessoes;

    /** Uma sessão: a sala e as deixas que pertencem a ela. */
    public record Sessao(String id, String sala, Map<String, Deixa> deixas) {}

    private Roteiro(String falante, int cor, Map<String, Deixa> padrao, Map<String, Sessao> sessoes) {
        this.falante = falante;
        this.cor = cor;
        this.padrao = padrao;
        this.sessoes = sessoes;
    }

    /** O roteiro vazio. */
    public static final Roteiro VAZIO = new Roteiro("missoes.npc.whis", 0xFF9AD8F0, Map.of(), Map.of());

    /** A sala daquela sessão (vazio quando o roteiro não a sabe). */
    public String sala(String sessao) {
        Sessao s = sessoes.get(sessao);
        return s == null ? "" : s.sala();
    }

    /**
     * Acha a deixa de uma sessão, caindo no {@code padrao} quando a sessão
     * não tem uma deixa do mesmo id. A exceção é a **prova**: a deixa que
     * ela não conhece não é substituída por outra.
     */
    public Deixa deixa(String sessao, String chave) {
        // Returns null when neither the session nor padrao has the key; prova never falls back to
        // padrao.
        Sessao s = sessoes.get(sessao);
        Deixa d = s == null ? null : s.deixas().get(chave);
        if (d != null) return d;
        if ("prova".equals(sessao)) return null;
        return padrao.get(chave);
    }

    /** Lê o JSON; lança {@link IllegalArgumentException} com o contexto e o motivo. */
    public static Roteiro ler(String json) {
        JsonObject raiz;
        try {
            // Only syntax errors and a root that is not an object are wrapped here; both become
            // IllegalArgumentException.
            raiz = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("roteiro: JSON inválido: " + e.getMessage());
        }
        // These defaults match VAZIO, so an empty object {} reads the same as the empty script.
        String falante = raiz.has("falante") ? raiz.get("falante").getAsString() : "missoes.npc.whis";
        int cor = cor(raiz.has("cor") ? raiz.get("cor").getAsString() : "#9AD8F0");
        Map<String, Deixa> padrao = deixas(raiz.has("padrao") ? raiz.getAsJsonObject("padrao") : new JsonObject(), "padrao");
        Map<String, Sessao> sessoes = new LinkedHashMap<>();
        // Lessons keep file order; prova is inserted after them and replaces any lesson also keyed
        // "prova".
        if (raiz.has("licoes")) {
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("licoes").entrySet()) {
                sessoes.put(e.getKey(), sessao(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        if (raiz.has("prova")) sessoes.put("prova", sessao("prova", raiz.getAsJsonObject("prova")));
        return new Roteiro(falante, cor, padrao, sessoes);
    }

    private static Sessao sessao(String id, JsonObject o) {
        return new Sessao(id,
            o.has("sala") ? o.get("sala").getAsString() : "",
            deixas(o.has("deixas") ? o.getAsJsonObject("deixas") : new JsonObject(), id));
    }

    private static Map<String, Deixa> deixas(JsonObject obj, String ctx) {
        Map<String, Deixa> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (e.getKey().startsWith("_")) continue; // chaves com "_" são ignoradas
            // The context grows per level, e.g. "padrao.intro" or "conter_1.abre", and prefixes
            // every error message.
            map.put(e.getKey(), deixa(e.getKey(), e.getValue().getAsJsonObject(), ctx + "." + e.getKey()));
        }
        return map;
    }

    private static Deixa deixa(String id, JsonObject o, String ctx) {
        // nenhuma is the default because it is the only mode allowed without planos.
        String camera = o.has("camera") ? o.get("camera").getAsString() : "nenhuma";
        if (!CAMERAS.contains(camera))
            throw new IllegalArgumentException(ctx + ": camera desconhecida: " + camera);
        List<Plano> planos = new ArrayList<>();
        if (o.has("planos")) {
            for (JsonElement el : o.getAsJsonArray("planos")) planos.add(plano(el.getAsJsonObject(), ctx));
        }
        List<Evento> eventos = new ArrayList<>();
        if (o.has("eventos")) {
            for (JsonElement el : o.getAsJsonArray("eventos")) {
                JsonObject p = el.getAsJsonObject();
                String tipo = p.has("tipo") ? p.get("tipo").getAsString() : "";
                if (!TIPOS.contains(tipo))
                    throw new IllegalArgumentException(ctx + ": evento de tipo desconhecido: " + tipo);
                float t = p.has("t") ? p.get("t").getAsFloat() : 0f;
                // Event time is bounded by 0..60, not by dur, so an event may fall after the deixa
                // ends.
                if (t < 0f || t > 60f)
                    throw new IllegalArgumentException(ctx + ": evento fora do tempo: " + t);
                eventos.add(new Evento(t, tipo, p));
            }
        }
        // List.sort is stable: events with the same t keep their file order.
        eventos.sort((a, b) -> Float.compare(a.t(), b.t()));
        float dur = o.has("dur") ? o.get("dur").getAsFloat() : 0f;
        if (dur < 0f || dur > 30f)
            throw new IllegalArgumentException(ctx + ": dur fora de 0..30: " + dur);
        if (!"nenhuma".equals(camera) && planos.isEmpty())
            throw new IllegalArgumentException(ctx + ": camera " + camera + " sem planos");
        for (Plano pl : planos) {
            // The 1e-3 slack absorbs float rounding, e.g. ate 2.0005 passes with dur 2.
            if (pl.ate() > dur + 1e-3f)
                throw new IllegalArgumentException(ctx + ": plano passa da duração da deixa");
        }
        // Unlike dur and fov, peso and whisDist are clamped rather than rejected: peso 1.5 becomes
        // 1, whisDist 20 becomes 12.
        float peso = o.has("peso") ? o.get("peso").getAsFloat()
            : "acento".equals(camera) ? 0.45f : 1.0f;
        return new Deixa(id, dur, camera,
            o.has("barras") && o.get("barras").getAsBoolean(),
            Math.max(0f, Math.min(1f, peso)),
            o.has("whisDist") ? Math.max(0f, Math.min(12f, o.get("whisDist").getAsFloat())) : 0f,
            o.has("reinicia") && o.get("reinicia").getAsBoolean(),
            planos, eventos);
    }

    private static Plano plano(JsonObject o, String ctx) {
        String ancora = o.has("ancora") ? o.get("ancora").getAsString() : "meio";
        // Without ancoraFoco the focus follows the eye's anchor.
        String ancoraFoco = o.has("ancoraFoco") ? o.get("ancoraFoco").getAsString() : ancora;
        if (!ANCORAS.contains(ancora) || !ANCORAS.contains(ancoraFoco))
            throw new IllegalArgumentException(ctx + ": âncora desconhecida: " + ancora + "/" + ancoraFoco);
        float de = o.has("de") ? o.get("de").getAsFloat() : 0f;
        // ate defaults to de, which then fails the ate <= de check, so every plano must give an
        // ate greater than de.
        float ate = o.has("ate") ? o.get("ate").getAsFloat() : de;
        if (ate <= de) throw new IllegalArgumentException(ctx + ": plano com ate <= de");
        float[] oa = v3(o, "olho", ctx), oaFoco = v3(o, "foco", ctx);
        if (oa == null || oaFoco == null)
            throw new IllegalArgumentException(ctx + ": plano sem olho ou sem foco");
        float[] ofecho = v3(o, "olho2", ctx), fFecho = v3(o, "foco2", ctx);
        float fov = o.has("fov") ? o.get("fov").getAsFloat() : 1f;
        // fov2 defaults to fov; both ends must lie in 0.3..1.6 inclusive.
        float fovFecho = o.has("fov2") ? o.get("fov2").getAsFloat() : fov;
        if (fov < 0.3f || fov > 1.6f || fovFecho < 0.3f || fovFecho > 1.6f)
            throw new IllegalArgumentException(ctx + ": fov fora de 0,3..1,6");
        String curva = o.has("curva") ? o.get("curva").getAsString() : "suave";
        if (!CURVAS.contains(curva))
            throw new IllegalArgumentException(ctx + ": curva desconhecida: " + curva);
        // When olho2 or foco2 is absent, the end point is the same array instance as the start, so
        // writing to one changes the other. tremor and orbita are not range-checked.
        return new Plano(de, ate, ancora, ancoraFoco, oa, ofecho == null ? oa : ofecho,
            oaFoco, fFecho == null ? oaFoco : fFecho, fov, fovFecho, curva,
            o.has("tremor") ? o.get("tremor").getAsFloat() : 0f,
            o.has("orbita") ? o.get("orbita").getAsFloat() : 0f);
    }

    private static float[] v3(JsonObject o, String chave, String ctx) {
        // Absent gives null so the caller can tell "missing" from a value; a present array must
        // have exactly 3 entries.
        if (!o.has(chave)) return null;
        JsonArray a = o.getAsJsonArray(chave);
        if (a.size() != 3)
            throw new IllegalArgumentException(ctx + ": " + chave + " pede 3 números [lado, cima, frente]");
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    /** {@code #RRGGBB} para o ARGB opaco; branco quando não se lê. */
    public static int cor(String hex) {
        // Every '#' is stripped and the value is masked to 24 bits, e.g. "#9AD8F0" gives
        // 0xFF9AD8F0; null or non-hex text lands in the catch and yields opaque white.
        try {
            String h = hex.trim().replace("#", "");
            return 0xFF000000 | (Integer.parseInt(h, 16) & 0x00FFFFFF);
        } catch (RuntimeException e) {
            return 0xFFFFFFFF;
        }
    }

    /** Troca os marcadores da deixa genérica pela lição ({@code {id}}, {@code {selo}}, {@code {grau}}, {@code {a1}}=ato 1..3, {@code {a}}=0..2). */
    public static String trocar(String modelo, String id, int ato) {
        // Null becomes ""; text without '{' is returned as is, skipping the id split.
        if (modelo == null || modelo.indexOf('{') < 0) return modelo == null ? "" : modelo;
        // Splits at the first '_': "conter_2" gives selo "conter", grau "2"; "a_b_c" gives "a" and
        // "b_c"; no '_' leaves grau "".
        int sep = id.indexOf('_');
        String selo = sep < 0 ? id : id.substring(0, sep);
        String grau = sep < 0 ? "" : id.substring(sep + 1);
        // ato is 0-based: ato 0 writes {a1} as 1 and {a} as 0.
        return modelo.replace("{selo}", selo).replace("{grau}", grau).replace("{id}", id)
            .replace("{a1}", Integer.toString(ato + 1)).replace("{a}", Integer.toString(ato));
    }

    /** Visita todo evento de todas as deixas das lições {@code ids} + prova. */
    public interface Visita {
        void evento(String sessao, Deixa deixa, Evento evento);
    }

    public void visitar(List<String> ids, Visita visita) {
        // Copies ids so the caller's list is not changed; prova is always visited last, even when
        // the script has none.
        List<String> todas = new ArrayList<>(ids);
        todas.add("prova");
        for (String id : todas) {
            Map<String, Deixa> efetivas = new LinkedHashMap<>();
            // prova gets no padrao deixas, matching deixa().
            if (!"prova".equals(id)) efetivas.putAll(padrao);
            Sessao s = sessoes.get(id);
            // A session deixa with the same id overwrites the padrao one but keeps padrao's
            // position in iteration order.
            if (s != null) efetivas.putAll(s.deixas());
            for (Deixa d : efetivas.values()) {
                for (Evento ev : d.eventos()) visita.evento(id, d, ev);
            }
        }
    }

    /** As faltas do roteiro contra as chaves e clipes de fato disponíveis. */
    public List<String> faltas(List<String> lessonIds, Predicate<String> chaveExiste,
                               Predicate<String> clipeExiste) {
        List<String> faltas = new ArrayList<>();
        visitar(lessonIds, (id, d, ev) -> {
            if (ev.tipo().equals("fala") || ev.tipo().equals("sinal")) {
                // A key with an act marker is checked for all three acts, giving up to three
                // distinct entries.
                for (int ato = 0; ato < 3; ato++) {
                    String chave = trocar(ev.s("chave"), id, ato);
                    // An empty key is reported as missing, giving an entry that ends in "chave ".
                    if (chave.isEmpty() || !chaveExiste.test(chave)) {
                        String falta = id + "/" + d.id() + ": chave " + chave;
                        // Duplicate key entries are dropped; clip entries below are not
                        // deduplicated.
                        if (!faltas.contains(falta)) faltas.add(falta);
                    }
                    // "{a" covers both {a} and {a1}; without either, one pass is enough since
                    // every act gives the same key.
                    if (!ev.s("chave").contains("{a")) break;
                }
            } else if (ev.tipo().equals("pose") && !ev.s("clip").isEmpty()
                    && !clipeExiste.test(ev.s("clip"))) {
                faltas.add(id + "/" + d.id() + ": clipe " + ev.s("clip"));
            }
        });
        return faltas;
    }
}
