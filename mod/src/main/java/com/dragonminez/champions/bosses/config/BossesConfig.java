/*
 * Holds the bosses.json settings in memory, validates them and serves typed reads of them to the
 * rest of the mod. carregar runs at boot and writes the default tree when the file is missing.
 * recarregar re-reads the file later and then runs every hook registered through aoRecarregar.
 * Both pass the parsed tree through validar, which checks the whole file at once, and swap raiz
 * only when no error is found. The getters read raiz section by section and fall back to the
 * caller's default when a field is missing or has the wrong JSON type.
 */
package com.dragonminez.champions.bosses.config;

import com.dragonminez.champions.bosses.BossesChave;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** bosses.json: desligar nao precisa jar. Validar e inteiro: um erro recusa o
 *  arquivo todo e o anterior segue valendo. */
public final class BossesConfig {

    private BossesConfig() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /**
     * Pretty printing keeps the written default readable by hand, and without HTML escaping
     * characters such as '=' in the comment text are written as-is rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Replaced whole, never edited in place, so a reader without the lock sees either the old tree
     * or the new one. It is emptied when the file is refused at boot.
     */
    private static volatile JsonObject raiz = new JsonObject();
    /**
     * Set only by carregar; recarregar uses it to know which file to read again and refuses while
     * it is still null.
     */
    private static volatile Path arquivo;
    /**
     * Empty after a successful load; holds the joined error text of the last refused attempt, boot
     * or reload.
     */
    private static volatile String ultimoErro = "";
    /**
     * Warnings of the last file that was applied, joined with "; ". A refused reload leaves the
     * earlier value in place.
     */
    private static volatile String ultimosAvisos = "";

    /**
     * Returns the live tree rather than a copy, so callers share it with every other reader.
     */
    public static JsonObject raiz() { return raiz; }
    /**
     * Replaces the tree without running validar; null becomes an empty object, so the getters fall
     * back to their defaults.
     */
    public static void definirRaiz(JsonObject j) { raiz = j == null ? new JsonObject() : j; }

    /**
     * A missing section, or one that is not an object, yields a fresh empty object so that callers
     * can chain .get without null checks.
     */
    public static JsonObject secao(String nome) {
        JsonElement e = raiz.get(nome);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * Only a JSON number counts: a quoted "10" or a boolean gives padrao, just as a missing field
     * does.
     */
    public static double numero(String secao, String campo, double padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : padrao;
    }

    /**
     * Same rule as numero, but the number is read through Gson's long conversion.
     */
    public static long inteiro(String secao, String campo, long padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsLong() : padrao;
    }

    /**
     * Only a real JSON boolean counts; the string "true" gives padrao.
     */
    public static boolean logico(String secao, String campo, boolean padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : padrao;
    }

    /**
     * Numbers and booleans are not turned into text; any non-string value gives padrao.
     */
    public static String texto(String secao, String campo, String padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : padrao;
    }

    /** Padrao desligado. */
    public static boolean habilitado(String bossId) {
        // A boss missing from habilitados, or an empty raiz after a refused boot, counts as off.
        return logico("habilitados", bossId, false);
    }

    /** Padrao fica quando falta a lista ou ela vem sem nenhum texto. */
    public static List<String> lista(String secao, String campo, List<String> padrao) {
        // Anything but an array gives padrao back unchanged, and the returned reference is the
        // caller's own list.
        JsonElement e = secao(secao).get(campo);
        if (e == null || !e.isJsonArray()) return padrao;
        List<String> saida = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isString()) saida.add(x.getAsString());
        }
        // Non-string items are dropped without notice: ["12:00", 5] gives ["12:00"], while [5]
        // leaves nothing and so gives padrao.
        return saida.isEmpty() ? padrao : saida;
    }

    /** Ids que existem no codigo. */
    public static final List<String> BOSSES = List.of(
            "turles", "android13", "broly", "slug", "cooler",
            "executor_vazio",
            "leviata", "recorte", "coro", "relojoeiro");

    /**
     * A missing or non-boolean "ativo" falls back to ATIVO_PADRAO (true); validar has already
     * refused a non-boolean one in any file that was applied.
     */
    public static boolean ativoNoArquivo() {
        JsonElement e = raiz.get("ativo");
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : ATIVO_PADRAO;
    }

    /**
     * Resolves to dragonminez/bosses.json under the Forge config directory.
     */
    public static Path arquivoPadrao() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("bosses.json");
    }

    /** Boot: arquivo ausente e escrito com o padrao. Estragado desliga a chave.
     *  Devolve o erro, "" no ok. */
    public static synchronized String carregar(Path caminho) {
        // Stored before anything can fail, so a later recarregar can retry the same path even when
        // this boot load is refused.
        arquivo = caminho;
        final JsonObject lido;
        try {
            // Writes the default tree and then reads it back below, so a fresh file passes through
            // the same parsing and validation as one written by hand.
            if (!Files.exists(caminho)) {
                if (caminho.getParent() != null) Files.createDirectories(caminho.getParent());
                Files.writeString(caminho, GSON.toJson(padrao()), StandardCharsets.UTF_8);
            }
            lido = ler(caminho);
        } catch (IOException | RuntimeException x) {
            // IOException covers disk access; malformed JSON and a non-object top level come in as
            // RuntimeException from ler.
            return recusouNoBoot("bosses.json ilegível: " + x);
        }
        Validacao v = validar(lido);
        // All errors are joined one per line; a single error refuses the whole file.
        if (!v.erros().isEmpty()) return recusouNoBoot(String.join("\n", v.erros()));
        raiz = lido;
        ultimoErro = "";
        ultimosAvisos = String.join("; ", v.avisos());
        if (!ultimosAvisos.isEmpty()) LOG.warn("[Bosses] bosses.json: {}", ultimosAvisos);
        // The switch follows the file's "ativo" only at boot; recarregar leaves the switch to the
        // registered hooks.
        BossesChave.definir(ativoNoArquivo());
        return "";
    }

    /**
     * At boot there is no earlier valid tree, so the root is emptied and the switch is turned off.
     * The file on disk is not rewritten, which lets the admin fix it and reload.
     */
    private static String recusouNoBoot(String erro) {
        LOG.error("[Bosses] bosses.json recusado; chave desligada, o arquivo fica como está:\n{}", erro);
        raiz = new JsonObject();
        ultimoErro = erro;
        ultimosAvisos = "";
        BossesChave.definir(false);
        return erro;
    }

    /** Erro recusa tudo e o anterior segue. Depois de aplicado, avisa quem se
     *  registrou em aoRecarregar. Devolve o erro, "" no ok. */
    public static synchronized String recarregar() {
        // carregar has not run yet, so there is no path to read.
        if (arquivo == null) return "sem arquivo: o servidor ainda não subiu";
        final JsonObject lido;
        try {
            lido = ler(arquivo);
        } catch (IOException | RuntimeException x) {
            return recusou("bosses.json ilegível: " + x);
        }
        Validacao v = validar(lido);
        if (!v.erros().isEmpty()) return recusou(String.join("\n", v.erros()));
        // The tree is swapped before the hooks run, so every hook already reads the new values
        // through the getters.
        raiz = lido;
        ultimoErro = "";
        ultimosAvisos = String.join("; ", v.avisos());
        // Iterates a snapshot of the list, so a hook that registers another hook while running
        // does not disturb this loop.
        for (Runnable r : AO_RECARREGAR) {
            // Each hook is isolated: one that throws is logged and the others still run, and the
            // new file stays applied.
            try { r.run(); } catch (RuntimeException | LinkageError x) {
                LOG.error("[Bosses] quem recarrega depois de bosses.json falhou", x);
            }
        }
        // Returns "" even when a hook failed; only file and validation errors are reported to the
        // caller.
        return "";
    }

    /**
     * Copy-on-write because hooks may register from other threads while recarregar is iterating.
     */
    private static final List<Runnable> AO_RECARREGAR = new CopyOnWriteArrayList<>();

    /** Roda depois de um recarregar ter aplicado o arquivo novo. */
    public static void aoRecarregar(Runnable r) {
        // Duplicates are skipped by equals, so registering the same Runnable instance twice runs
        // it once; two separately created lambdas count as different hooks.
        if (r != null && !AO_RECARREGAR.contains(r)) AO_RECARREGAR.add(r);
    }

    /**
     * Unlike the boot path, this leaves raiz and ultimosAvisos untouched, so the last valid file
     * keeps working.
     */
    private static String recusou(String erro) {
        LOG.error("[Bosses] bosses.json recusado; segue o último válido:\n{}", erro);
        ultimoErro = erro;
        return erro;
    }

    private static JsonObject ler(Path caminho) throws IOException {
        JsonElement e = JsonParser.parseString(Files.readString(caminho, StandardCharsets.UTF_8));
        // A top-level array or literal parses as JSON but is refused here with an
        // IllegalArgumentException, which the callers catch with the other RuntimeExceptions.
        if (e == null || !e.isJsonObject()) throw new IllegalArgumentException("o arquivo não é um objeto JSON");
        return e.getAsJsonObject();
    }

    public static String ultimoErro() { return ultimoErro; }
    public static String ultimosAvisos() { return ultimosAvisos; }

    // ========== VALIDACAO ==========

    public record Validacao(List<String> erros, List<String> avisos) {}

    /**
     * Extension point for sections that this file does not check itself. An implementation adds
     * its messages to erros, and any entry there refuses the whole file.
     */
    public interface Validador {
        /** Acrescenta em {@code erros} o que estiver fora de regra. */
        void validar(JsonObject objeto, List<String> erros);
    }

    /**
     * One numeric rule: both bounds are inclusive and are checked as doubles.
     */
    private record N(String secao, String campo, double min, double max) {}
    private static N n(String s, String c, double min, double max) { return new N(s, c, min, max); }

    /**
     * Keyed by section name. Registering again for the same section replaces the earlier
     * validator.
     */
    private static final Map<String, Validador> VALIDADORES = new ConcurrentHashMap<>();

    /**
     * Registration alone does not check the file already loaded; the new check takes effect on the
     * next carregar or recarregar.
     */
    public static void validador(String secao, Validador v) { VALIDADORES.put(secao, v); }

    /** Faixas brutas de sanidade, nao de balanceamento. */
    private static final List<N> NUMEROS = List.of(
            n("agenda", "atraso_max_min", 0, 1440),
            n("agenda", "preludio_min_seg", 0, 3600),
            n("agenda", "min_online", 0, 1000),
            n("agenda", "reservas_horas", 1, 168),
            n("agenda", "margem_min", 0, 1440),
            n("agenda", "torneio_horas", 0, 48),
            n("agenda", "show_antes_min", 0, 1440),
            n("agenda", "show_horas", 0, 48),

            n("mundial", "pressagio_seg", 0, 7200),
            n("mundial", "queda_seg", 0, 600),
            n("mundial", "luta_seg", 1, 7200),
            n("mundial", "espera_seg", 0, 7200),
            n("mundial", "golpe_em", 0.0001, 0.5),
            n("mundial", "golpe_seg", 0, 120),
            n("mundial", "rastro_seg", 0, 7200),
            n("mundial", "fuga_seg", 0, 600),
            n("mundial", "vitoria_max_seg", 0, 600),

            n("universal", "rachadura_seg", 0, 600),
            n("universal", "preparo_seg", 0, 7200),
            n("universal", "abertura_seg", 0, 120),
            n("universal", "luta_seg", 1, 7200),
            n("universal", "espera_seg", 0, 7200),
            n("universal", "selando_vida", 0.0001, 0.9),
            n("universal", "selando_seg", 0, 3600),
            n("universal", "golpe_em", 0.0001, 0.5),
            n("universal", "golpe_seg", 0, 120),
            n("universal", "colapso_seg", 0, 120),
            n("universal", "rastro_seg", 0, 7200),
            n("universal", "fuga_seg", 0, 600),
            n("universal", "vitoria_max_seg", 0, 600),
            n("universal", "rastro_planeta_max_min", 1, 1440),

            n("diretor", "enfurecido_perda", 0, 1),
            n("diretor", "estado_seg", 1, 10),
            n("diretor", "checkpoint_seg", 1, 600),
            n("diretor", "reenvio_seg", 1, 3600),
            n("diretor", "pendente_dias", 1, 3650),
            n("diretor", "renascer_max", 0, 100),
            n("diretor", "top_resultado", 0, 50),
            n("diretor", "zona_ms", 50, 5000),
            n("diretor", "lag_janela_seg", 1, 120),
            n("diretor", "lag_histerese_seg", 0, 600),
            n("diretor", "pino_seg", 1, 36000),
            n("diretor", "eta_voo_bps", 0.1, 1000),
            n("diretor", "eta_hiper_bps", 0.1, 1000),
            n("diretor", "eta_piloto_bps", 0.1, 1000));

    /**
     * Entries are "section.field" and are split at the first dot by campoComPonto, so each one
     * must contain a dot.
     */
    private static final List<String> LOGICOS = List.of(
            "agenda.automatica", "diretor.paga_na_fuga");
    private static final List<String> TEXTOS = List.of("agenda.fuso");
    private static final List<String> LISTAS = List.of(
            "agenda.mundial", "agenda.universal",
            "agenda.planetas_mundial", "universal.rastro_planetas");

    /**
     * Returns every problem at once instead of stopping at the first one. Errors refuse the file
     * and warnings only get logged. It also builds the set of known keys that the unknown-key pass
     * below relies on.
     */
    public static Validacao validar(JsonObject j) {
        List<String> erros = new ArrayList<>();
        List<String> avisos = new ArrayList<>();

        // Absent is allowed and ativoNoArquivo then uses the default; present but not a boolean is
        // an error.
        JsonElement ativo = j.get("ativo");
        if (ativo != null && (!ativo.isJsonPrimitive() || !ativo.getAsJsonPrimitive().isBoolean()))
            erros.add("ativo: precisa ser true ou false");

        // habilitados: o que nao esta aqui nao e sorteado.
        JsonElement hab = j.get("habilitados");
        // Only value types are checked here; unknown boss ids inside habilitados pass without a
        // warning.
        if (hab != null) {
            if (!hab.isJsonObject()) {
                erros.add("habilitados: precisa ser um objeto { boss: true|false }");
            } else {
                for (Map.Entry<String, JsonElement> e : hab.getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isBoolean())
                        erros.add("habilitados." + e.getKey() + ": precisa ser true ou false");
                }
            }
        }

        // Filled by each rule loop below, so it must be complete before the unknown-key pass at
        // the end of the method.
        Set<String> conhecidas = new HashSet<>();

        for (N r : NUMEROS) {
            conhecidas.add(r.secao() + "." + r.campo());
            JsonElement e = campo(j, r.secao(), r.campo());
            // A missing field is fine here because the getters supply a default. A section that is
            // not an object also yields null here and is reported by the section pass further
            // down.
            if (e == null) continue;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                erros.add(r.secao() + "." + r.campo() + ": precisa ser número");
                continue;
            }
            double v = e.getAsDouble();
            // Example: agenda.reservas_horas = 0 fails the range 1 to 168 and gives
            // "agenda.reservas_horas: 0 fora de 1 a 168".
            if (!Double.isFinite(v) || v < r.min() || v > r.max())
                erros.add(r.secao() + "." + r.campo() + ": " + e.getAsString()
                        + " fora de " + textoNum(r.min()) + " a " + textoNum(r.max()));
        }

        for (String c : LOGICOS) {
            conhecidas.add(c);
            JsonElement e = campoComPonto(j, c);
            if (e != null && (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()))
                erros.add(c + ": precisa ser true ou false");
        }

        for (String c : TEXTOS) {
            conhecidas.add(c);
            JsonElement e = campoComPonto(j, c);
            if (e == null) continue;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                erros.add(c + ": precisa ser texto");
                continue;
            }
            // ZoneId.of throws a DateTimeException, which is a RuntimeException, for a malformed
            // or unknown zone id.
            try { ZoneId.of(e.getAsString()); }
            catch (RuntimeException x) { erros.add(c + ": fuso desconhecido: " + e.getAsString()); }
        }

        for (String c : LISTAS) {
            conhecidas.add(c);
            JsonElement e = campoComPonto(j, c);
            if (e == null) continue;
            // An empty list is an error here, even though lista would quietly fall back to its
            // default for it.
            if (!e.isJsonArray() || e.getAsJsonArray().isEmpty()) {
                erros.add(c + ": precisa ser uma lista com ao menos 1 item");
                continue;
            }
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString()) {
                    erros.add(c + ": os itens precisam ser texto");
                    continue;
                }
                // The planet lists (agenda.planetas_mundial and universal.rastro_planetas) only
                // need to be strings; every other list holds times of day.
                if (c.contains("planetas")) continue;
                // Each bad item adds its own error, so one list can add several messages; "25:00"
                // fails to parse.
                try { LocalTime.parse(x.getAsString()); }
                catch (RuntimeException z) { erros.add(c + ": hora inválida: " + x.getAsString() + " (use HH:MM)"); }
            }
        }

        String chaveAmanhecer = "agenda.amanhecer_mundial_hora";
        conhecidas.add(chaveAmanhecer);
        JsonElement horarioAmanhecer = campoComPonto(j, chaveAmanhecer);
        if (horarioAmanhecer != null) {
            // A non-string becomes "" so that the parse below fails and reports it as an invalid
            // time.
            String hora = horarioAmanhecer.isJsonPrimitive()
                    && horarioAmanhecer.getAsJsonPrimitive().isString()
                    ? horarioAmanhecer.getAsString() : "";
            try {
                LocalTime.parse(hora);
                // LocalTime.parse also accepts seconds, so "19:00:00" parses but is refused for
                // its length of 8; "7:00" fails the parse because the hour needs two digits.
                if (hora.length() != 5) erros.add(chaveAmanhecer + ": use HH:MM");
            } catch (DateTimeParseException x) {
                erros.add(chaveAmanhecer + ": hora inválida (use HH:MM)");
            }
        }

        JsonElement porBoss = j.get("luta_seg_boss");
        if (porBoss != null) {
            if (!porBoss.isJsonObject()) {
                erros.add("luta_seg_boss: precisa ser um objeto { boss: segundos }");
            } else {
                for (Map.Entry<String, JsonElement> e : porBoss.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
                        erros.add("luta_seg_boss." + e.getKey() + ": precisa ser número");
                        continue;
                    }
                    // The range error and the sealing warning exclude each other, but the
                    // unknown-boss warning further down is checked for any numeric value.
                    double s = v.getAsDouble();
                    if (!Double.isFinite(s) || s < 1 || s > 7200)
                        erros.add("luta_seg_boss." + e.getKey() + ": " + v.getAsString() + " fora de 1 a 7200");
                    else if (s <= valor(j, "universal", "selando_seg", 60))
                        avisos.add("luta_seg_boss." + e.getKey() + ": até universal.selando_seg; num boss universal a fenda já abre selando");
                    // Only a warning: unknown ids are kept and simply never match a boss.
                    if (!BOSSES.contains(e.getKey()))
                        avisos.add("luta_seg_boss." + e.getKey() + ": boss desconhecido (o id é o publico.chave do JSON do boss)");
                }
            }
        }

        // golpe_em abaixo de conta.piso_barra e Golpe Conjunto que nao sai.
        double piso = valor(j, "conta", "piso_barra", 0.05);
        // Both categories fall back to 0.05 against a floor of 0.05. Since equal is not below, the
        // default file passes; golpe_em 0.04 would fail.
        for (String cat : List.of("mundial", "universal")) {
            double golpe = valor(j, cat, "golpe_em", 0.05);
            if (golpe < piso)
                erros.add(cat + ".golpe_em: " + textoNum(golpe) + " abaixo de conta.piso_barra ("
                        + textoNum(piso) + "): a barra nunca chegaria lá e o Golpe Conjunto não sairia");
        }

        // Defaults 0.1 and 0.05 pass. A file with selando_vida 0.03 and golpe_em 0.05 is refused.
        double sela = valor(j, "universal", "selando_vida", 0.1);
        double golpeU = valor(j, "universal", "golpe_em", 0.05);
        if (sela < golpeU)
            erros.add("universal.selando_vida: " + textoNum(sela) + " abaixo de universal.golpe_em ("
                    + textoNum(golpeU) + ")");

        // The defaults of 1200 and 60 pass; a luta_seg of 60 against a selando_seg of 60 is
        // refused, because the check needs strictly greater.
        if (valor(j, "universal", "luta_seg", 1200) <= valor(j, "universal", "selando_seg", 60))
            erros.add("universal.luta_seg precisa ser maior que universal.selando_seg");

        // Avisos: tempo dado menor que a cena.
        if (valor(j, "mundial", "queda_seg", 10) < 10)
            avisos.add("mundial.queda_seg abaixo de 10: a cena da queda dura 10 s");
        if (valor(j, "universal", "abertura_seg", 8) < 8)
            avisos.add("universal.abertura_seg abaixo de 8: a puxada do anel leva 7,9 s");

        // The "conta" section and the top-level keys are not scanned for unknown keys; only these
        // four sections are.
        for (String sec : List.of("agenda", "mundial", "universal", "diretor")) {
            JsonElement s = j.get(sec);
            if (s == null) continue;
            if (!s.isJsonObject()) { erros.add(sec + ": precisa ser um objeto"); continue; }
            for (String c : s.getAsJsonObject().keySet())
                if (!conhecidas.contains(sec + "." + c))
                    avisos.add("chave desconhecida, ignorada: " + sec + "." + c);
        }

        // Runs after the built-in checks. A validator that throws becomes an error for its section
        // instead of breaking the load.
        for (Map.Entry<String, Validador> e : VALIDADORES.entrySet()) {
            JsonElement s = j.get(e.getKey());
            if (s == null) continue;
            if (!s.isJsonObject()) { erros.add(e.getKey() + ": precisa ser um objeto"); continue; }
            try {
                e.getValue().validar(s.getAsJsonObject(), erros);
            } catch (RuntimeException x) {
                erros.add(e.getKey() + ": a validação falhou: " + x);
            }
        }

        // The lists are returned as built; carregar and recarregar join them into the text kept in
        // ultimoErro and ultimosAvisos.
        return new Validacao(erros, avisos);
    }

    /**
     * Splits at the first dot: "agenda.fuso" becomes section "agenda" and field "fuso".
     */
    private static JsonElement campoComPonto(JsonObject j, String c) {
        return campo(j, c.substring(0, c.indexOf('.')), c.substring(c.indexOf('.') + 1));
    }

    /**
     * Returns null both for a missing field and for a section that is not an object, so callers
     * treat the two cases alike.
     */
    private static JsonElement campo(JsonObject j, String secao, String campo) {
        JsonElement s = j.get(secao);
        return s != null && s.isJsonObject() ? s.getAsJsonObject().get(campo) : null;
    }

    /**
     * Used for the cross-field checks. A field that is missing or of the wrong type falls back to
     * padrao, and its type error has already been recorded above.
     */
    private static double valor(JsonObject j, String secao, String campo, double padrao) {
        JsonElement e = campo(j, secao, campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : padrao;
    }

    /**
     * Whole values print without a decimal part: 1440.0 gives "1440", while 0.0001 gives
     * Double.toString's "1.0E-4".
     */
    private static String textoNum(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    // ========== PADRAO ==========

    public static final boolean ATIVO_PADRAO = true;
    /**
     * Kept as a double for callers. padrao writes it through an int cast, so the JSON shows 1200
     * rather than 1200.0.
     */
    public static final double LUTA_SEG_PADRAO = 1200;
    public static final String AMANHECER_MUNDIAL_HORA_PADRAO = "19:00";

    /**
     * Builds a JSON array of strings in the order given.
     */
    private static JsonArray arr(String... v) {
        JsonArray a = new JsonArray();
        for (String s : v) a.add(s);
        return a;
    }

    /** Arquivo padrao; todos os numeros sao rascunho. */
    public static JsonObject padrao() {
        // A new tree is built on every call, so a caller may change the result without touching
        // later defaults.
        JsonObject o = new JsonObject();
        o.addProperty("_comentario",
                "Bosses Mundiais e Universais, ligados na 1.4. Para desligar sem jar: "
                + "ativo=false e /admbosses recarregar (o evento em andamento fecha como "
                + "num reinício, pago pelos golpes até ali, e o jogo volta a ser o de "
                + "hoje), ou /admbosses desligar (só até o próximo boot). Cada boss tem "
                + "chave própria em habilitados: false = nunca é sorteado; boss ligado "
                + "sem luta no jar também não. Todos os números são rascunho. "
                + "/admbosses recarregar lê de novo.");
        // The file written on first boot starts with the switch on.
        o.addProperty("ativo", ATIVO_PADRAO);

        JsonObject h = new JsonObject();
        // Every id in BOSSES starts enabled, so a new boss added to that list is turned on in
        // freshly written files.
        for (String b : BOSSES) h.addProperty(b, true);
        o.add("habilitados", h);

        JsonObject a = new JsonObject();
        a.addProperty("automatica", true);
        a.addProperty("fuso", "America/Sao_Paulo");
        a.add("mundial", arr("12:00", "19:00"));
        a.add("universal", arr("16:00", "22:30"));
        a.add("planetas_mundial", arr("dragonminez:earth", "dragonminez:namek"));
        a.addProperty("atraso_max_min", 90);
        a.addProperty("preludio_min_seg", 120);
        a.addProperty("min_online", 1);
        a.addProperty("reservas_horas", 24);
        a.addProperty("margem_min", 40);
        a.addProperty("torneio_horas", 3);
        a.addProperty("show_antes_min", 30);
        a.addProperty("show_horas", 2);
        a.addProperty("amanhecer_mundial_hora", AMANHECER_MUNDIAL_HORA_PADRAO);
        o.add("agenda", a);

        // luta_seg e o padrao; por boss vai em luta_seg_boss.
        JsonObject m = new JsonObject();
        m.addProperty("pressagio_seg", 600);
        m.addProperty("queda_seg", 10);
        // The values below stay within the NUMEROS ranges and pass the cross-field checks, so the
        // written default always validates.
        m.addProperty("luta_seg", (int) LUTA_SEG_PADRAO);
        m.addProperty("espera_seg", 600);
        m.addProperty("golpe_em", 0.05);
        m.addProperty("golpe_seg", 10);
        m.addProperty("rastro_seg", 600);
        m.addProperty("fuga_seg", 12);
        m.addProperty("vitoria_max_seg", 60);
        o.add("mundial", m);

        JsonObject u = new JsonObject();
        u.addProperty("rachadura_seg", 20);
        u.addProperty("preparo_seg", 480);
        u.addProperty("abertura_seg", 8);
        u.addProperty("luta_seg", (int) LUTA_SEG_PADRAO);
        u.addProperty("espera_seg", 600);
        u.addProperty("selando_vida", 0.1);
        u.addProperty("selando_seg", 60);
        u.addProperty("golpe_em", 0.05);
        u.addProperty("golpe_seg", 10);
        u.addProperty("colapso_seg", 6);
        u.addProperty("rastro_seg", 600);
        u.addProperty("fuga_seg", 6);
        u.addProperty("vitoria_max_seg", 60);
        u.add("rastro_planetas", arr(
                "dragonminez:moon", "dragonminez:mars", "dragonminez:venus",
                "dragonminez:mercury", "dragonminez:vegeta", "dragonminez:europa",
                "dragonminez:titan"));
        u.addProperty("rastro_planeta_max_min", 180);
        o.add("universal", u);

        JsonObject d = new JsonObject();
        d.addProperty("enfurecido_perda", 0.3);
        d.addProperty("estado_seg", 5);
        d.addProperty("checkpoint_seg", 15);
        d.addProperty("reenvio_seg", 60);
        d.addProperty("pendente_dias", 60);
        d.addProperty("paga_na_fuga", false);
        d.addProperty("renascer_max", 5);
        d.addProperty("top_resultado", 5);
        d.addProperty("zona_ms", 500);
        d.addProperty("lag_janela_seg", 10);
        d.addProperty("lag_histerese_seg", 10);
        d.addProperty("pino_seg", 300);
        d.addProperty("eta_voo_bps", 14.4);
        d.addProperty("eta_hiper_bps", 35);
        d.addProperty("eta_piloto_bps", 57);
        o.add("diretor", d);

        // The "conta" fields are not range-checked by validar unless a Validador is registered for
        // "conta". piso_barra is not written here, so the golpe_em check uses its fallback of
        // 0.05.
        JsonObject c = new JsonObject();
        c.addProperty("golpes_por_lutador", 300);
        c.addProperty("regua_bronze", 15);
        c.addProperty("regua_prata", 60);
        c.addProperty("regua_ouro", 144);
        o.add("conta", c);

        return o;
    }
}
