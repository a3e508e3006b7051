/*
 * Builds each boss's per-world encounter: it deep-copies the boss's source JSON, overlays the
 * block stored under the boss's key in the config section "encontro", and rebuilds a BossFightDef
 * from the copy. aplicar walks the block key by key, range-checks every number and writes accepted
 * values into the copy; any error refuses the whole block and no definition is built. de and
 * validarTudo share a cache keyed by boss id, which is valid only while the same base object is
 * loaded. A new config root object seen by de first triggers validarTudo to rebuild every public
 * boss. Refused blocks are logged, and the boss gets a fallback result.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * Ajuste por mundo do encontro, lido da seção {@code encontro} da configuração
 * de bosses.
 *
 * <p>O ajuste lê o padrão do {@code JSON} do boss, aplica o bloco do mundo por
 * cima e devolve o {@link BossFightDef} pronto.
 *
 * <p>Chave desconhecida, número fora da faixa, entidade que não existe: o bloco
 * é recusado com aviso e o boss segue com os últimos valores válidos ou com o
 * padrão do {@code JSON}.
 */
public final class AjusteEncontro {

    private static final Logger LOG = LogUtils.getLogger();

    /** Resultado de {@link #aplicar}. */
    public record Resultado(BossFightDef def, double danoFator,
                            double capangaGolpes, double capangaDanoFator,
                            List<String> erros) {
        /**
         * A result counts only when it has no errors and a built definition; aplicar pairs every
         * error with a null def, while padrao has a def and no errors.
         */
        public boolean valido() { return erros.isEmpty() && def != null; }
    }

    /** Intervalo inclusivo. */
    private record Faixa(double min, double max) {
        /**
         * Double.isFinite rejects NaN and infinities before the bounds are compared, and both ends
         * are inclusive: with FATOR, 20.0 fits and 20.01 does not.
         */
        boolean cabe(double v) { return Double.isFinite(v) && v >= min && v <= max; }
        String texto() {
            // num trims whole bounds, so Faixa(4, 600) renders as "entre 4 e 600" and Faixa(0.5,
            // 256) keeps the 0.5.
            return "precisa ficar entre " + num(min) + " e " + num(max);
        }
    }

    // ----- faixas ------------------------------------------------------------------

    /** Campos de um golpe, com a faixa de cada um. */
    private static final Map<String, Faixa> CAMPOS_GOLPE = new LinkedHashMap<>();
    static {
        // Ranges for the fields a per-boss "golpes" override may set; golpes rejects any field not
        // listed here, and insertion order is kept so error messages list the allowed names in
        // this order.
        CAMPOS_GOLPE.put("dano", new Faixa(0, 2));
        CAMPOS_GOLPE.put("aviso", new Faixa(4, 600));
        CAMPOS_GOLPE.put("trava", new Faixa(0, 1));
        CAMPOS_GOLPE.put("viagem", new Faixa(0, 200));
        CAMPOS_GOLPE.put("duracao", new Faixa(1, 200));
        CAMPOS_GOLPE.put("recupera", new Faixa(0, 400));
        CAMPOS_GOLPE.put("cooldown", new Faixa(0, 6000));
        CAMPOS_GOLPE.put("raio", new Faixa(0.5, 256));
        CAMPOS_GOLPE.put("largura", new Faixa(0.2, 32));
        CAMPOS_GOLPE.put("comprimento", new Faixa(1, 256));
        CAMPOS_GOLPE.put("angulo", new Faixa(5, 180));
        CAMPOS_GOLPE.put("quebra", new Faixa(0, 1));
        CAMPOS_GOLPE.put("perfeita", new Faixa(0, 40));
        CAMPOS_GOLPE.put("golpes", new Faixa(1, 12));
        CAMPOS_GOLPE.put("contato", new Faixa(0.5, 64));
        CAMPOS_GOLPE.put("empurrao", new Faixa(0, 6));
    }

    /** Multiplicadores sobre os valores do {@code JSON}. */
    private static final Faixa FATOR = new Faixa(0.05, 20.0);
    // Limiar em fração de vida.
    private static final Faixa LIMIAR = new Faixa(0.01, 0.99);
    /** Teto da quantidade de capangas de um grupo. */
    private static final int TETO_CAPANGAS = 24;

    /** Chaves gerais da seção {@code encontro}, com a faixa de cada uma. */
    private static final Map<String, Faixa> GERAIS = new LinkedHashMap<>();
    static {
        // These are checked only by validarTudo and validarSecao at the top level of the section;
        // a boss's own danoFator is checked by aplicar against FATOR, so 0.01 passes here but not
        // inside a boss block.
        GERAIS.put("danoFator", new Faixa(0.01, 20));
        GERAIS.put("tropaDanoFator", new Faixa(0.01, 20));
        GERAIS.put("golpesAlvo", new Faixa(1, 1000));
        GERAIS.put("especie", new Faixa(0.05, 100));
        GERAIS.put("tetoVida", new Faixa(0.01, 1));
        GERAIS.put("pisoVida", new Faixa(0, 1));
        GERAIS.put("golpeNativo", new Faixa(0, 5));
        GERAIS.put("alturaAntiaerea", new Faixa(4, 512));
        GERAIS.put("coleiraMargem", new Faixa(0, 64));
        GERAIS.put("elencoMargem", new Faixa(0, 64));
        GERAIS.put("orfaoSeg", new Faixa(0, 3600));
        GERAIS.put("rastreioMargem", new Faixa(0, 256));
        GERAIS.put("trocaAlvoMinSeg", new Faixa(1, 120));
        GERAIS.put("trocaAlvoMaxSeg", new Faixa(1, 300));
        GERAIS.put("aproximarAlem", new Faixa(8, 256));
        GERAIS.put("aproximarVelocidade", new Faixa(0.05, 2));
    }

    // ----- mecânica ------------------------------------------------------------------

    /** Validação do bloco de {@code mecanica} de cada boss, pela chave do boss no
     *  encontro. O validador acrescenta um problema por valor recusado. */
    private static final Map<String, BiConsumer<JsonObject, List<String>>>
            VALIDADORES = new ConcurrentHashMap<>();

    /** Registra o validador da {@code mecanica} de um boss. */
    public static void validadorMecanica(String chave, BiConsumer<JsonObject, List<String>> v) {
        // A null key or validator is ignored; registering again under the same key replaces the
        // earlier validator.
        if (chave != null && v != null) VALIDADORES.put(chave, v);
    }

    /** Roda o validador do boss, se existir, sobre uma cópia do bloco. Falha do
     *  validador vira erro. */
    private static void mecanica(String chaveBoss, String nome, JsonElement v, List<String> erros) {
        // Without a registered validator the mechanic block is accepted unchecked, whatever its
        // shape.
        BiConsumer<JsonObject, List<String>> validador = VALIDADORES.get(chaveBoss);
        if (validador == null) return;
        if (v == null || !v.isJsonObject()) {
            erros.add(nome + ": precisa ser um objeto");
            return;
        }
        try {
            // The validator gets a deep copy, so it cannot change the config block; aplicar writes
            // nothing from mecanica into the encounter copy, it only checks it.
            validador.accept(v.getAsJsonObject().deepCopy(), erros);
        } catch (RuntimeException falha) {
            // An exception becomes an error, which refuses the whole block in aplicar instead of
            // propagating.
            erros.add(nome + ": a validação falhou (" + falha + ")");
        }
    }

    // ----- validação de escrita -----------------------------------------------------

    /** Guardado por id junto do {@link BossFightDef} de onde veio: o resultado só
     *  vale enquanto a mesma base estiver carregada. */
    private static final Map<String, Guardado> VALIDOS = new HashMap<>();

    private record Guardado(BossFightDef base, Resultado resultado) { }

    /** O encontro como o servidor o vê: o JSON com o bloco do mundo por cima.
     *  Bloco recusado cai no padrão do {@code JSON}. */
    public static synchronized Resultado de(BossFightDef base) {
        // Runs first so that a replaced config root rebuilds the whole cache before the lookup
        // below.
        conferirRecarga();
        Guardado g = VALIDOS.get(base.id);
        // Reference comparison: a reloaded BossFightDef with the same id is a new object and
        // misses the cache, so the block is applied again to the new base.
        if (g != null && g.base() == base) return g.resultado();

        // blocoDe yields an empty object when the boss has no block, and aplicar then returns
        // padrao directly.
        Resultado r = aplicar(base, blocoDe(base), AjusteEncontro::entidadeExiste);
        if (!r.valido()) {
            registrar(base, r.erros());
            // Here the fallback is always the JSON default, not an earlier valid result; since the
            // result is then cached, the warnings are not repeated until the base changes.
            r = padrao(base);
        }
        VALIDOS.put(base.id, new Guardado(base, r));
        return r;
    }

    /** Confere todos os blocos da seção {@code encontro} e monta o encontro de cada
     *  boss público, guardando o resultado para {@link #de}.
     *
     *  <p>Bloco recusado não tira o boss do ar: ele segue com os últimos valores
     *  válidos da mesma base ou, se não houver, com o padrão do {@code JSON}. */
    public static synchronized List<String> validarTudo() {
        // Recorded first so that conferirRecarga treats this root as current and later de calls do
        // not start another full pass.
        raizVista = BossesConfig.raiz();
        List<String> todas = new ArrayList<>();
        // General keys are only range-checked; their errors go into the report but change nothing
        // in the cache.
        JsonObject secao = BossesConfig.secao("encontro");

        for (Map.Entry<String, Faixa> e : GERAIS.entrySet()) {
            if (!secao.has(e.getKey())) continue;
            numero("encontro." + e.getKey(), secao.get(e.getKey()), e.getValue(), 0, todas);
        }

        // Only public bosses are rebuilt; cache entries for other ids are left as they were.
        List<BossFightDef> defs = BossFightDefs.publicos();
        for (BossFightDef d : defs) {
            Resultado r = aplicar(d, blocoDe(d), AjusteEncontro::entidadeExiste);
            if (r.valido()) {
                // A valid result replaces whatever was cached for this id, even a result built
                // from an older base.
                VALIDOS.put(d.id, new Guardado(d, r));
                continue;
            }
            registrar(d, r.erros());
            todas.addAll(r.erros());
            // mantém o último que valia; se não houver, o encontro do JSON
            Guardado g = VALIDOS.get(d.id);
            // The message depends on whether the cached entry belongs to this same base object; an
            // entry from a previous base does not count as last valid values.
            todas.add("encontro." + chave(d) + ": bloco recusado; " + (g != null && g.base() == d
                ? "segue com os últimos valores válidos"
                : "segue com o padrão do JSON"));
            // When the same base already has a cached result it stays untouched, so a bad edit
            // does not undo a previous good one.
            if (g == null || g.base() != d) {
                VALIDOS.put(d.id, new Guardado(d, padrao(d)));
            }
        }

        // Reports leftover keys. General keys, "criativoConta" and keys starting with an
        // underscore are skipped, and only object-valued keys that match no public boss are
        // reported; other stray values pass silently.
        for (String k : secao.keySet()) {
            if (camposGerais().contains(k) || k.startsWith("_")) continue;
            boolean conhecido = false;
            for (BossFightDef d : defs) {
                if (chave(d).equals(k)) { conhecido = true; break; }
            }
            if (!conhecido && secao.get(k).isJsonObject()) {
                todas.add("encontro." + k + ": não existe boss com essa chave; bloco ignorado");
            }
        }
        return todas;
    }

    /** Revê o encontro de todo mundo se a raiz da configuração mudou. */
    private static JsonObject raizVista;
    private static void conferirRecarga() {
        // Compares by reference, so only replacing the root object, not editing it in place,
        // triggers a new pass.
        if (raizVista != BossesConfig.raiz()) validarTudo();
    }

    private static void registrar(BossFightDef d, List<String> erros) {
        // One warning line per error, with a fixed prefix.
        for (String e : erros) LOG.warn("[DMZ bosses] ajuste recusado: {}", e);
    }

    /** Chaves gerais da seção, fora as entradas de boss. */
    private static List<String> camposGerais() {
        // Copied so that the added key does not change GERAIS; criativoConta is exempt from the
        // unknown-key report but has no range check here.
        List<String> r = new ArrayList<>(GERAIS.keySet());
        r.add("criativoConta");
        return r;
    }

    /** Confere uma seção {@code encontro} inteira sem guardar nada. */
    public static void validarSecao(JsonObject secao, List<String> erros) {
        // Runs the same checks as validarTudo but only collects messages; VALIDOS and raizVista
        // stay untouched.
        for (Map.Entry<String, Faixa> e : GERAIS.entrySet()) {
            if (!secao.has(e.getKey())) continue;
            numero("encontro." + e.getKey(), secao.get(e.getKey()), e.getValue(), 0, erros);
        }
        // Only bosses that have a block are checked; keys matching no public boss are not reported
        // here.
        for (BossFightDef d : BossFightDefs.publicos()) {
            JsonElement b = secao.get(chave(d));
            if (b == null) continue;
            // Unlike blocoDe, which treats a non-object as no block, this reports it.
            if (!b.isJsonObject()) {
                erros.add("encontro." + chave(d) + ": precisa ser um objeto");
                continue;
            }
            erros.addAll(aplicar(d, b.getAsJsonObject(), AjusteEncontro::entidadeExiste).erros());
        }
    }

    /** Chave do boss no encontro: a do {@code publico}, ou o id. */
    private static String chave(BossFightDef d) {
        // A public boss is looked up by its publico key, so the section entry may differ from the
        // id.
        return d.publico == null ? d.id : d.publico.chave();
    }

    private static JsonObject blocoDe(BossFightDef d) {
        JsonElement e = BossesConfig.secao("encontro").get(chave(d));
        // A missing or non-object entry becomes an empty object, which aplicar treats as no
        // adjustment.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean entidadeExiste(String id) {
        // Serves as the entity predicate for henchman ids in de, validarTudo and validarSecao;
        // true only when the lookup yields a present value.
        return EntityType.m_20632_(id).isPresent();
    }

    /** O encontro do {@code JSON} sem ajuste. */
    public static Resultado padrao(BossFightDef base) {
        // Factors of 1.0 leave damage unscaled; henchman hits come from publico.capangaGolpes, or
        // 12 when the boss has no publico.
        return new Resultado(base, 1.0,
            base.publico == null ? 12 : base.publico.capangaGolpes(), 1.0, List.of());
    }

    /** Duração da cena como o {@code JSON} a traz, ou a da cena carregada se o
     *  {@code JSON} não a tiver. 0 quando a cena não existe no encontro. */
    public static int durNoJson(BossFightDef d, String cenaId) {
        // A scene that the loaded encounter lacks gives 0 without reading the JSON.
        BossFightDef.Cena c = d == null ? null : d.cena(cenaId);
        if (c == null) return 0;
        try {
            // Reads the raw "dur" from the source JSON under cenas.<cenaId>, so a value of 80
            // there gives 80 whatever the loaded scene holds; a missing or non-numeric dur falls
            // back to the loaded value.
            JsonElement cenas = d.fonte == null ? null : d.fonte.get("cenas");
            JsonElement x = cenas != null && cenas.isJsonObject()
                ? cenas.getAsJsonObject().get(cenaId) : null;
            JsonElement dur = x != null && x.isJsonObject() ? x.getAsJsonObject().get("dur") : null;
            return dur != null && dur.isJsonPrimitive() && dur.getAsJsonPrimitive().isNumber()
                ? dur.getAsInt() : c.dur();
        } catch (RuntimeException falha) {
            // Any runtime failure while reading also falls back to the loaded scene duration.
            return c.dur();
        }
    }

    // ----- aplicação ----------------------------------------------------------------

    /** @param existeEntidade quem decide se um id de entidade é real */
    public static Resultado aplicar(BossFightDef base, JsonObject ajuste,
                                    Predicate<String> existeEntidade) {
        // No source JSON, no block, or an empty block yields the unadjusted default without any
        // check.
        if (base.fonte == null || ajuste == null || ajuste.size() == 0) return padrao(base);

        List<String> erros = new ArrayList<>();
        String raiz = "encontro." + chave(base);
        // All edits go to this deep copy and base.fonte is not written, so a refused block leaves
        // the loaded encounter intact.
        JsonObject o = base.fonte.deepCopy();

        // Starting values double as fallbacks: a rejected number keeps them, though its error
        // already refuses the block.
        double dano = 1.0, capGolpes = padrao(base).capangaGolpes(), capDano = 1.0;
        double intervalo = 1.0, aviso = 1.0;

        for (Map.Entry<String, JsonElement> e : ajuste.entrySet()) {
            String k = e.getKey(), nome = raiz + "." + k;
            JsonElement v = e.getValue();
            // Keys starting with an underscore are skipped without error.
            if (k.startsWith("_")) continue;
            switch (k) {
                case "danoFator"        -> dano = numero(nome, v, FATOR, dano, erros);
                // conferido, mas nada aqui multiplica a vida
                case "vidaFator"        -> { numero(nome, v, FATOR, 1, erros); }
                case "intervaloFator"   -> intervalo = numero(nome, v, FATOR, intervalo, erros);
                // avisoFator has its own narrower range, 0.25 to 5.
                case "avisoFator"       -> aviso = numero(nome, v, new Faixa(0.25, 5), aviso, erros);
                // capangaGolpes is a count from 1 to 500, not a multiplier.
                case "capangaGolpes"    -> capGolpes = numero(nome, v, new Faixa(1, 500), capGolpes, erros);
                case "capangaDanoFator" -> capDano = numero(nome, v, FATOR, capDano, erros);

                // These four edit the copy o in place, except mecanica, which only checks; each
                // adds its own errors.
                case "capangas" -> capangas(nome, v, o, existeEntidade, erros);
                case "mecanica" -> mecanica(chave(base), nome, v, erros);
                case "fases"    -> fases(nome, v, o, erros);
                case "golpes"   -> golpes(nome, v, o, erros);
                default         -> erros.add(nome + ": chave desconhecida (veja CHAVES.md)");
            }
        }

        // Any error refuses the block before scaling or building, so partial edits already made to
        // o are dropped.
        if (!erros.isEmpty()) return new Resultado(null, dano, capGolpes, capDano, erros);

        // Os fatores escalam os valores absolutos do JSON.
        if (intervalo != 1.0) escalarIntervalos(o, intervalo);
        if (aviso != 1.0) escalarAvisos(o, aviso);

        try {
            // Montar o encontro inteiro confere as referências que o ajuste pode ter quebrado.
            BossFightDef novo = new BossFightDef(o);
            for (String p : novo.problemas())
                erros.add(raiz + ": " + p);
            if (!erros.isEmpty()) return new Resultado(null, dano, capGolpes, capDano, erros);
            // The factors travel beside the def; danoFator and the henchman values are not applied
            // to the def here.
            return new Resultado(novo, dano, capGolpes, capDano, List.of());
        } catch (RuntimeException falha) {
            // A constructor exception becomes one error carrying its message, so de falls back
            // instead of failing.
            erros.add(raiz + ": o encontro não fecha com este ajuste (" + falha.getMessage() + ")");
            return new Resultado(null, dano, capGolpes, capDano, erros);
        }
    }

    // ----- chaves --------------------------------------------------------------------

    private static double numero(String nome, JsonElement v, Faixa f, double padrao,
                                 List<String> erros) {
        // Non-numbers, including numeric strings such as "2", give null and are rejected.
        Double x = comoNumero(v);
        if (x != null && f.cabe(x)) return x;
        // For example, danoFator 30 in a boss block produces "valor 30 recusado; precisa ficar
        // entre 0.05 e 20".
        erros.add(nome + ": valor " + texto(v) + " recusado; " + f.texto());
        // The fallback only lets the caller continue; the added error already refuses the block.
        return padrao;
    }

    private static Double comoNumero(JsonElement v) {
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) return null;
        // A failure in getAsDouble maps to null, meaning rejection, instead of escaping.
        try { return v.getAsDouble(); } catch (NumberFormatException | JsonParseException x) { return null; }
    }

    private static String texto(JsonElement v) { return v == null ? "ausente" : v.toString(); }

    /**
     * Whole values print without decimals (2.0 as "2"); others use Double.toString (0.05 stays
     * "0.05").
     */
    private static String num(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    // ----- capangas ------------------------------------------------------------------

    /** A lista substitui a de {@code publico.capangas}. */
    private static void capangas(String nome, JsonElement v, JsonObject o,
                                 Predicate<String> existe, List<String> erros) {
        // A non-array is refused; an empty array is valid and writes an empty henchman list.
        if (v == null || !v.isJsonArray()) {
            erros.add(nome + ": precisa ser uma lista de { vida, entidade, qtd }; [] tira os capangas");
            return;
        }
        JsonArray nova = new JsonArray();
        int i = 0;
        for (JsonElement x : v.getAsJsonArray()) {
            String n = nome + "[" + i++ + "]";
            if (!x.isJsonObject()) { erros.add(n + ": precisa ser { vida, entidade, qtd }"); continue; }
            JsonObject c = x.getAsJsonObject();
            // vida and qtd are only checked; the stored entry is the original object copied as
            // given, not rewritten with the parsed numbers.
            numero(n + ".vida", c.get("vida"), LIMIAR, 0.5, erros);
            // qtd may be anything from 0 up to TETO_CAPANGAS, 24, inclusive.
            numero(n + ".qtd", c.get("qtd"), new Faixa(0, TETO_CAPANGAS), 1, erros);
            JsonElement ent = c.get("entidade");
            String id = ent != null && ent.isJsonPrimitive() ? ent.getAsString() : "";
            // Entity ids go through the supplied predicate, so the caller decides what counts as
            // registered.
            if (id.isEmpty() || !existe.test(id))
                erros.add(n + ".entidade: " + texto(ent) + " não é entidade registrada");
            // Entries are copied even when faulty, since any error refuses the whole block anyway.
            nova.add(c.deepCopy());
        }
        // The list replaces publico.capangas only when the copy has a publico object; otherwise it
        // is checked and discarded.
        if (o.has("publico") && o.get("publico").isJsonObject())
            o.getAsJsonObject("publico").add("capangas", nova);
    }

    // ----- fases ---------------------------------------------------------------------

    /** Mapa por id da fase, só as que o dono quer mudar. Fase que o encontro não
     *  tem é recusada. */
    private static void fases(String nome, JsonElement v, JsonObject o, List<String> erros) {
        if (v == null || !v.isJsonObject()) {
            erros.add(nome + ": precisa ser um objeto com o id de cada fase");
            return;
        }
        // Indexes the copy's phases by id. The map holds the very objects inside o, so edits below
        // land in the copy. A later phase with a repeated id shadows an earlier one.
        Map<String, JsonObject> porId = new LinkedHashMap<>();
        JsonElement lista = o.get("fases");
        if (lista != null && lista.isJsonArray())
            for (JsonElement f : lista.getAsJsonArray())
                if (f.isJsonObject() && f.getAsJsonObject().has("id"))
                    porId.put(f.getAsJsonObject().get("id").getAsString(), f.getAsJsonObject());

        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
            String n = nome + "." + e.getKey();
            JsonObject fase = porId.get(e.getKey());
            if (fase == null) {
                // The message lists the existing phase ids to help correct the key.
                erros.add(n + ": esta fase não existe; existem " + porId.keySet());
                continue;
            }
            if (!e.getValue().isJsonObject()) { erros.add(n + ": precisa ser um objeto"); continue; }

            for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                String nc = n + "." + c.getKey();
                switch (c.getKey()) {
                    case "intervalo" -> intervalo(nc, c.getValue(), fase, erros);
                    case "virada" -> {
                        double x = numero(nc, c.getValue(), LIMIAR, 0.5, erros);
                        // Only a phase with an apice object can take a virada: virada 0.3 sets
                        // apice.vida to 0.3. A rejected virada writes 0.5, but its error refuses
                        // the block.
                        if (fase.has("apice") && fase.get("apice").isJsonObject())
                            fase.getAsJsonObject("apice").addProperty("vida", x);
                        else erros.add(nc + ": esta fase não tem virada");
                    }
                    case "marcos" -> marcos(nc, c.getValue(), fase, o, erros);
                    case "pesos"  -> pesos(nc, c.getValue(), fase, erros);
                    default -> erros.add(nc + ": chave desconhecida (veja CHAVES.md)");
                }
            }
        }
    }

    private static void intervalo(String n, JsonElement v, JsonObject fase, List<String> erros) {
        // Needs exactly two elements. The range of 10 to 2400 in 50 ms units is 0.5 s to 120 s, so
        // [60, 120] means 3 to 6 seconds.
        if (v == null || !v.isJsonArray() || v.getAsJsonArray().size() != 2) {
            erros.add(n + ": valor " + texto(v) + " recusado; precisa ser [mínimo, máximo] em unidades de 50 ms");
            return;
        }
        // de 0,5 s a dois minutos
        Faixa f = new Faixa(10, 2400);
        // The defaults 60 and 120 apply only after a rejection, which already refuses the block.
        double a = numero(n + "[0]", v.getAsJsonArray().get(0), f, 60, erros);
        double b = numero(n + "[1]", v.getAsJsonArray().get(1), f, 120, erros);
        // Equal bounds are allowed; [200, 100] is refused.
        if (a > b) {
            erros.add(n + ": o mínimo " + num(a) + " passa do máximo " + num(b));
            return;
        }
        JsonArray novo = new JsonArray();
        novo.add(a);
        novo.add(b);
        // Stored as doubles, replacing the phase's whole interval.
        fase.add("intervalo", novo);
    }

    /** Cada marco precisa apontar um golpe deste boss. */
    private static void marcos(String n, JsonElement v, JsonObject fase, JsonObject o,
                               List<String> erros) {
        if (v == null || !v.isJsonArray()) {
            erros.add(n + ": precisa ser uma lista de { vida, golpe }; [] tira os marcos");
            return;
        }
        // Marks are checked against the moves in the copy, so a move key must already exist under
        // golpes.
        JsonObject golpes = o.has("golpes") && o.get("golpes").isJsonObject()
            ? o.getAsJsonObject("golpes") : new JsonObject();
        JsonArray novos = new JsonArray();
        int i = 0;
        for (JsonElement x : v.getAsJsonArray()) {
            String nm = n + "[" + i++ + "]";
            if (!x.isJsonObject()) { erros.add(nm + ": precisa ser { vida, golpe }"); continue; }
            JsonObject m = x.getAsJsonObject();
            numero(nm + ".vida", m.get("vida"), LIMIAR, 0.5, erros);
            String g = m.has("golpe") && m.get("golpe").isJsonPrimitive()
                ? m.get("golpe").getAsString() : "";
            if (!golpes.has(g))
                erros.add(nm + ".golpe: " + texto(m.get("golpe")) + " não é golpe deste boss");
            novos.add(m.deepCopy());
        }
        // The list is stored under "momentos" and replaces that key entirely; an empty input list
        // clears the marks.
        fase.add("momentos", novos);
    }

    /** Mapa {@code { golpe: peso }}; peso 0 tira o golpe da fase. */
    private static void pesos(String n, JsonElement v, JsonObject fase, List<String> erros) {
        if (v == null || !v.isJsonObject()) {
            erros.add(n + ": precisa ser { golpe: peso }; peso 0 tira o golpe da fase");
            return;
        }
        // A phase without a golpes array is treated as empty, so every requested weight is
        // reported as missing.
        JsonArray lista = fase.has("golpes") && fase.get("golpes").isJsonArray()
            ? fase.getAsJsonArray("golpes") : new JsonArray();
        JsonArray nova = new JsonArray();

        Map<String, Integer> pedidos = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
            // Weights run from 0 to 100; the cast to int truncates, so 2.7 becomes 2.
            pedidos.put(e.getKey(), (int) numero(n + "." + e.getKey(), e.getValue(),
                new Faixa(0, 100), 1, erros));

            boolean tem = false;
            for (JsonElement g : lista)
                if (g.isJsonObject() && e.getKey().equals(g.getAsJsonObject().get("id").getAsString())) tem = true;
            if (!tem)
                erros.add(n + "." + e.getKey() + ": este golpe não está nesta fase");
        }

        // Rebuilds the list in the phase's order. Moves not mentioned keep their entry, weight 0
        // drops the move, and any other weight overwrites peso. For example, [a, b, c] with { b:
        // 0, c: 3 } gives [a, c with peso 3].
        for (JsonElement g : lista) {
            if (!g.isJsonObject()) continue;
            JsonObject c = g.getAsJsonObject().deepCopy();
            Integer p = pedidos.get(c.get("id").getAsString());
            if (p == null) { nova.add(c); continue; }
            if (p != 0) { c.addProperty("peso", p); nova.add(c); }
        }
        // A phase left with no moves is refused, for example when every weight is set to 0.
        if (nova.isEmpty()) erros.add(n + ": a fase ficaria sem nenhum golpe");
        // Written even when there are errors; aplicar then discards o as a whole.
        fase.add("golpes", nova);
    }

    // ----- golpes --------------------------------------------------------------------

    private static void golpes(String nome, JsonElement v, JsonObject o, List<String> erros) {
        if (v == null || !v.isJsonObject()) {
            erros.add(nome + ": precisa ser um objeto com o id de cada golpe");
            return;
        }
        // Moves live in an object keyed by move id; without it every requested move is refused as
        // unknown.
        JsonObject todos = o.has("golpes") && o.get("golpes").isJsonObject()
            ? o.getAsJsonObject("golpes") : new JsonObject();

        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
            String n = nome + "." + e.getKey();
            if (!todos.has(e.getKey())) {
                erros.add(n + ": este golpe não existe; existem " + todos.keySet());
                continue;
            }
            if (!e.getValue().isJsonObject()) { erros.add(n + ": precisa ser um objeto"); continue; }
            // g is the move object inside the copy, so accepted fields are written in place.
            JsonObject g = todos.getAsJsonObject(e.getKey());

            for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                String nc = n + "." + c.getKey();
                // Only fields listed in CAMPOS_GOLPE are accepted; the error message lists them.
                Faixa f = CAMPOS_GOLPE.get(c.getKey());
                if (f == null) {
                    erros.add(nc + ": campo desconhecido; pode mudar " + CAMPOS_GOLPE.keySet());
                    continue;
                }
                Double x = comoNumero(c.getValue());
                // Unlike numero, a rejected value writes nothing, while its error still refuses
                // the block.
                if (x == null || !f.cabe(x)) {
                    erros.add(nc + ": valor " + texto(c.getValue()) + " recusado; " + f.texto());
                    continue;
                }
                // Stored as a double, so aviso 20 becomes 20.0, and avisoFator may scale it
                // afterwards.
                g.addProperty(c.getKey(), x);
            }
        }
    }

    // ----- escala automática --------------------------------------------------------

    private static void escalarIntervalos(JsonObject o, double f) {
        // Multiplies both bounds of each phase interval by the factor, rounds, and floors at 10:
        // [60, 120] with factor 0.1 gives [10, 12].
        JsonElement lista = o.get("fases");
        if (lista == null || !lista.isJsonArray()) return;
        for (JsonElement x : lista.getAsJsonArray()) {
            // Phases without an interval are left alone.
            if (!x.isJsonObject() || !x.getAsJsonObject().has("intervalo")) continue;
            JsonArray a = x.getAsJsonObject().getAsJsonArray("intervalo");
            JsonArray n = new JsonArray();
            for (JsonElement v : a) n.add(Math.max(10L, Math.round(v.getAsDouble() * f)));
            x.getAsJsonObject().add("intervalo", n);
        }
    }

    /**
     * Scales each move's aviso by the factor, rounds, and floors at 4: aviso 10 with factor 0.25
     * gives 2.5, which rounds to 3 and is then raised to 4.
     */
    private static void escalarAvisos(JsonObject o, double f) {
        JsonElement g = o.get("golpes");
        if (g == null || !g.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : g.getAsJsonObject().entrySet()) {
            // Non-object entries and moves without aviso are skipped.
            if (!e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            if (c.has("aviso"))
                // mínimo de 4 ticks
                c.addProperty("aviso", Math.max(4L, Math.round(c.get("aviso").getAsDouble() * f)));
        }
    }
}
