/*
 * Loads three JSON resources on each resource reload and publishes them through static volatile
 * fields that the static getters read. The reload callback replaces ambiente and viloes, takes the
 * "marcos" and "cinematicas" blocks from the cinematics file, and parses each cinematic object
 * into a TmCena. It then publishes an immutable map of those scenes and bumps versao. Published
 * fields get a new reference on each reload rather than being edited in place. A missing or
 * unreadable file becomes an empty object instead of an error.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCena;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Recipientes de DADOS do visual — sem renderização. Três blocos lidos uma vez por reload pelo
 * {@code ResourceManager}:
 *
 * <ul>
 *   <li>{@code ambiente.json} — ambiente e ecos de tempo;</li>
 *   <li>{@code viloes.json} — dados de cada vilão;</li>
 *   <li>{@code cinematicas.json} — cinemáticas + marcos.</li>
 * </ul>
 *
 * <p>Arquivo ausente ou inválido vira objeto vazio; cena inválida é pulada com aviso no log.
 */
public final class TmDadosVisuais implements ResourceManagerReloadListener {
    /**
     * Private constructor, so INSTANCIA is the only instance; it serves as the listener object,
     * and all loaded data lives in static fields.
     */
    private TmDadosVisuais() {
    }

    public static final TmDadosVisuais INSTANCIA = new TmDadosVisuais();

    public static final ResourceLocation AMBIENTE = TmIds.id("treinamento_mental/ambiente.json");
    public static final ResourceLocation VILOES = TmIds.id("treinamento_mental/viloes.json");
    public static final ResourceLocation CINEMATICAS =
            TmIds.id("treinamento_mental/cinematicas.json");

    /**
     * The fields start as empty values, so the getters return non-null before the first reload.
     * They are volatile so that a reference swapped in by the reload is seen by other threads
     * calling the getters.
     */
    private static volatile JsonObject ambiente = new JsonObject();
    private static volatile JsonObject viloes = new JsonObject();
    private static volatile Map<String, TmCena> cenas = Map.of();
    private static volatile JsonObject marcos = new JsonObject();
    private static volatile int versao;

    public static JsonObject ambiente() {
        return ambiente;
    }

    public static JsonObject viloes() {
        return viloes;
    }

    /**
     * A null id becomes an empty key rather than being passed on. For id "a", the dotted path read
     * through TmJson.obj is "viloes.a".
     */
    public static JsonObject vilao(String id) {
        return TmJson.obj(viloes, "viloes." + (id == null ? "" : id));
    }

    public static JsonObject ecos() {
        return TmJson.obj(ambiente, "ecos");
    }

    /** Cena do reload vigente, ou null. */
    public static TmCena cena(String id) {
        // The null guard matters because the map comes from Map.copyOf, and get(null) on such an
        // immutable map throws NullPointerException.
        return id == null ? null : cenas.get(id);
    }

    public static Map<String, TmCena> cenas() {
        return cenas;
    }

    /** Contador de versão: sobe a cada reload. */
    public static int versao() {
        return versao;
    }

    @Override
    public void m_6213_(ResourceManager rm) {
        ambiente = ler(rm, AMBIENTE);
        viloes = ler(rm, VILOES);
        JsonObject c = ler(rm, CINEMATICAS);
        marcos = TmJson.obj(c, "marcos");
        // The scenes are built in a local map and published only after the loop, so readers see
        // either the previous set or the complete new one, never a half-filled map.
        Map<String, TmCena> m = new java.util.LinkedHashMap<>();
        JsonObject todas = TmJson.obj(c, "cinematicas");
        for (Map.Entry<String, com.google.gson.JsonElement> e : todas.entrySet()) {
            // Entries whose value is not a JSON object are skipped without a log line.
            if (!e.getValue().isJsonObject()) continue;
            try {
                m.put(e.getKey(), TmCena.de(e.getValue().getAsJsonObject()));
            } catch (RuntimeException falha) {
                LogUtils.getLogger().warn("[TreinoMental] cena {} inválida: {}", e.getKey(),
                        falha.toString());
            }
        }
        cenas = Map.copyOf(m);
        // The counter is incremented after every field is assigned. A reader that sees the new
        // number through this volatile field therefore also sees this reload's data.
        versao++;
    }

    /**
     * Returns an empty object in three cases: the resource is absent, the root is not an object
     * (for example a file holding "[1,2]"), or any exception occurs while opening or parsing. The
     * reader is closed by try-with-resources.
     */
    private static JsonObject ler(ResourceManager rm, ResourceLocation rl) {
        try {
            Optional<Resource> r = rm.m_213713_(rl);
            if (r.isEmpty()) return new JsonObject();
            try (java.io.Reader leitor = r.get().m_215508_()) {
                com.google.gson.JsonElement e = com.google.gson.JsonParser.parseReader(leitor);
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
        } catch (Exception falha) {
            // morde e segue: avisa e devolve objeto vazio
            LogUtils.getLogger().warn("[TreinoMental] não li {}: {}", rl, falha.toString());
            return new JsonObject();
        }
    }
}
