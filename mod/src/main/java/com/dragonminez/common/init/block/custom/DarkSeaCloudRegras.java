/*
 * Decides which living things the dark sea cloud harms, with afeta as the pure decision and regras
 * as a cached source that refreshes itself from a JSON file under the Forge config directory. On
 * first use regras writes the file from jsonPadrao if absent; after that, at most once per
 * RELER_MS, it compares the file's modification time with lidoMtime and parses through ler and
 * lista only when it changed. The current Regras, the resolved path and both timestamps are
 * volatile statics shared by every caller, and any failed read is logged while the previous rules
 * stay in force.
 */
package com.dragonminez.common.init.block.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Regras da Nuvem do Mar Escuro: quem sofre o dano dela. Por padrão, só
 * jogadores.
 * <p>
 * Lidas de {@code config/dragonminez/reino_demonio_nevoa.json}, criado com
 * o padrão se não existir. O arquivo é checado no máximo a cada 5 s e só
 * relido quando o {@code mtime} muda; com {@code "perigoSoJogadores": false}
 * toda criatura sofre.
 */
public final class DarkSeaCloudRegras {
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/ReinoDemonio");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    static final String ARQUIVO = "reino_demonio_nevoa.json";
    static final long RELER_MS = 5_000L;
    /**
     * padrao puts these into the default immune set, and jsonPadrao writes them to a new file in
     * this order.
     */
    static final List<String> MARCAS_PADRAO = List.of(
            "dmz_quest_key", "dmz_quest_owner", "dmz_galactic",
            "dmz_invasion", "dmz_dano_justo", "dmz_evento_namek", "colheita_npc");

    /** {@code soJogadores=false}: toda criatura sofre. */
    public record Regras(boolean soJogadores,
                         Set<String> afetadas, Set<String> marcasImunes) {
        /**
         * Set.copyOf makes both sets unmodifiable, throws NullPointerException on a null set or
         * element, and does not keep the insertion order of the LinkedHashSet passed in.
         */
        public Regras {
            afetadas = Set.copyOf(afetadas);
            marcasImunes = Set.copyOf(marcasImunes);
        }
    }

    static Regras padrao() {
        return new Regras(true, Set.of(), new LinkedHashSet<>(MARCAS_PADRAO));
    }

    /**
     * Starts at padrao so callers get the defaults before any file has been read or when reading
     * fails from the start.
     */
    private static volatile Regras atual = padrao();
    private static volatile Path arquivo;
    // Long.MIN_VALUE / 2: garante a primeira checagem sem estourar a subtração
    private static volatile long checadoEm = -4611686018427387904L, lidoMtime = Long.MIN_VALUE;

    private DarkSeaCloudRegras() {}

    /**
     * Pura (testável). Sem regras ou com {@code soJogadores=false}, todos
     * sofrem. Senão sofre o jogador, ou um tipo listado em {@code afetadas}
     * que não tenha nenhuma das {@code marcasImunes} segundo {@code temMarca}.
     */
    public static boolean afeta(Regras r, boolean jogador, String tipo, Predicate<String> temMarca) {
        // Example: with soJogadores true and afetadas {"a:b"}, a non-player of type a:b with no
        // immune mark gives true, the same type with any mark in marcasImunes gives false, and a
        // type c:d gives false before marks are looked at.
        if (r == null || !r.soJogadores()) return true;
        if (jogador) return true;
        if (tipo == null || !r.afetadas().contains(tipo)) return false;
        // A null temMarca means no mark is ever found, so a listed type is harmed.
        if (temMarca != null) {
            for (String m : r.marcasImunes()) {
                if (temMarca.test(m)) return false;
            }
        }
        return true;
    }

    /** Pura (testável). Chave ausente fica no padrão; tipo errado em chave
     *  presente recusa o arquivo inteiro. */
    static Regras ler(String json) {
        // A null text is parsed as empty, and malformed JSON makes the parser throw; either way a
        // non-object result ends in IllegalArgumentException.
        JsonElement e = JsonParser.parseString(json == null ? "" : json);
        if (e == null || !e.isJsonObject()) {
            throw new IllegalArgumentException("o arquivo não é um objeto JSON");
        }
        JsonObject o = e.getAsJsonObject();
        // Each key present overrides its default and each absent key keeps padrao's value, so {}
        // yields exactly the default rules.
        Regras p = padrao();
        boolean soJogadores = p.soJogadores();
        if (o.has("perigoSoJogadores")) {
            JsonElement v = o.get("perigoSoJogadores");
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("perigoSoJogadores precisa ser true ou false");
            }
            soJogadores = v.getAsBoolean();
        }
        // An empty array under marcasImunes gives no immune marks at all, unlike omitting the key,
        // which keeps MARCAS_PADRAO.
        Set<String> afetadas = o.has("entidadesAfetadas")
                ? lista(o.get("entidadesAfetadas"), "entidadesAfetadas") : p.afetadas();
        Set<String> marcas = o.has("marcasImunes")
                ? lista(o.get("marcasImunes"), "marcasImunes") : p.marcasImunes();
        return new Regras(soJogadores, afetadas, marcas);
    }

    /**
     * Entries are trimmed, blank ones dropped and duplicates merged, while any non-string item
     * rejects the list; for example [" x ", "", "x"] gives {x}, but ["x", 1] throws.
     */
    private static Set<String> lista(JsonElement v, String nome) {
        if (!v.isJsonArray()) throw new IllegalArgumentException(nome + " precisa ser uma lista de textos");
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement item : v.getAsJsonArray()) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException(nome + " precisa ser uma lista de textos");
            }
            String s = item.getAsString().trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static String jsonPadrao() {
        JsonObject o = new JsonObject();
        // ler reads only the three named keys, so this _leia text never affects the rules.
        o.addProperty("_leia", "Nuvem do mar escuro (Reino dos Demonios): 25% da vida maxima por tick. "
                + "perigoSoJogadores=true: so jogadores (mais os tipos de entidadesAfetadas, ex. "
                + "\"dragonminez:makai_bicho\", sem marca de missao/saga/invasao/chefe). "
                + "false = rollback: toda criatura, como no r18b. Relido sozinho em ate 5 s.");
        o.addProperty("perigoSoJogadores", true);
        o.add("entidadesAfetadas", new JsonArray());
        JsonArray m = new JsonArray(); MARCAS_PADRAO.forEach(m::add); o.add("marcasImunes", m);
        return GSON.toJson(o);
    }

    /**
     * Every caller goes through here, so the cost is one clock read except when the RELER_MS
     * window has passed.
     */
    public static Regras regras() {
        long agora = System.currentTimeMillis();
        // checadoEm is updated before any disk access, so even a failing read is not retried for
        // another RELER_MS.
        if (agora - checadoEm < RELER_MS) return atual;
        checadoEm = agora;
        try {
            Path p = arquivo;
            // The path is resolved and cached only once, and the default file is written only at
            // that moment, so a file deleted later is not recreated.
            if (p == null) {
                p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
                arquivo = p;
                if (!Files.exists(p)) {
                    if (p.getParent() != null) Files.createDirectories(p.getParent());
                    try {
                        // CREATE_NEW fails if the file appeared in the meantime; that
                        // FileAlreadyExistsException is ignored and the existing file is read
                        // below.
                        Files.writeString(p, jsonPadrao(), StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                        LOG.info("[ReinoDemonio] criado {} (perigoSoJogadores=true)", ARQUIVO);
                    } catch (FileAlreadyExistsException ignored) {}
                }
            }
            if (!Files.exists(p)) { // apagaram o arquivo depois de lido: volta o padrão
                // Resetting lidoMtime to Long.MIN_VALUE makes a recreated file be read whatever
                // its modification time; if nothing had been read, the current rules are kept.
                if (lidoMtime != Long.MIN_VALUE) { atual = padrao(); lidoMtime = Long.MIN_VALUE; }
                return atual;
            }
            long mtime = Files.getLastModifiedTime(p).toMillis();
            // lidoMtime is stored before parsing, so a file that ler rejects is not parsed again
            // until its modification time changes.
            if (mtime == lidoMtime) return atual;
            lidoMtime = mtime;
            Regras nova = ler(Files.readString(p, StandardCharsets.UTF_8));
            atual = nova;
            LOG.info("[ReinoDemonio] {} lido: perigoSoJogadores={} entidadesAfetadas={} marcasImunes={}",
                    ARQUIVO, nova.soJogadores(), nova.afetadas(), nova.marcasImunes().size());
        } catch (Exception | LinkageError x) {
            // I/O errors, parse errors from ler and linkage errors are only logged; atual keeps
            // its last value.
            LOG.error("[ReinoDemonio] {} recusado ({}); segue a regra anterior (perigoSoJogadores={})",
                    ARQUIVO, x.getMessage(), atual.soJogadores());
        }
        return atual;
    }
}
