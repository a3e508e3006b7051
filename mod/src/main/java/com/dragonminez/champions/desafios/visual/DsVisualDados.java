package com.dragonminez.champions.desafios.visual;

import com.dragonminez.champions.desafios.visual.cinematica.DsCenas;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dados de apresentação do lado cliente, lidos dos recursos em {@code desafios_visual} —
 * estados da música e roteiros de cena. Recarregam junto com os recursos do cliente. Sem arquivo
 * de música, os estados atuais são mantidos.
 */
@OnlyIn(Dist.CLIENT)
public final class DsVisualDados {

    /**
     * Static holder only; the loaded data lives in the two volatile fields below.
     */
    private DsVisualDados() {
    }

    /** Arquivo de trilhas por estado. */
    public static final ResourceLocation MUSICA =
        ResourceLocation.fromNamespaceAndPath("desafios_visual", "musica.json");
    /** Arquivo de roteiros de cinemática. */
    public static final ResourceLocation CENAS =
        ResourceLocation.fromNamespaceAndPath("desafios_visual", "cenas.json");

    /**
     * Volatile so a reference swapped by a reload is seen by any thread that reads it. The maps
     * are replaced whole, never edited in place.
     */
    private static volatile Map<String, DsMusicaDef> musica = Map.of();
    private static volatile JsonObject trocaMusica = new JsonObject();

    public static Map<String, DsMusicaDef> musica() {
        return musica;
    }

    /** Bloco {@code troca} do arquivo de música. */
    public static JsonObject trocaMusica() {
        return trocaMusica;
    }

    /** Recarregador registrado nos recursos do cliente. */
    public static final ResourceManagerReloadListener RECARGA = DsVisualDados::carregar;

    /** Relê {@code musica.json} e {@code cenas.json} do resource manager; ausência mantém o embutido. */
    public static void carregar(ResourceManager rm) {
        JsonObject m = ler(rm, MUSICA);
        // The music data changes only when the file was read. A missing or broken file keeps the
        // states already loaded.
        if (m != null) {
            musica = DsMusicaDef.todos(m);
            // A missing or non-object "troca" becomes an empty object, so trocaMusica() never
            // returns null.
            trocaMusica = (m.has("troca") && m.get("troca").isJsonObject())
                ? m.getAsJsonObject("troca") : new JsonObject();
        }
        JsonObject c = ler(rm, CENAS);
        // Unlike music, a null here is still passed on, so a missing cenas.json clears the scene
        // scripts instead of keeping the old ones.
        DsCenas.carregar(c); // null = sem roteiros

        LogUtils.getLogger().info("[Desafios] visual: {} estados de música, {} cenas",
            musica.size(), DsCenas.quantas());
    }

    /** Lê um recurso como objeto JSON; ausência/erro vira {@code null} com aviso (não derruba o jogo). */
    private static JsonObject ler(ResourceManager rm, ResourceLocation rl) {
        try {
            Optional<Resource> r = rm.m_213713_(rl);
            if (r.isEmpty()) {
                LogUtils.getLogger().warn("[Desafios] visual: {} ausente (padrões embutidos)", rl);
                return null;
            }
            try (Reader in = r.get().m_215508_()) {
                JsonElement e = JsonParser.parseReader(in);
                // A top-level array or primitive also yields null, with no warning.
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("[Desafios] visual: {} não leu ({}); padrões embutidos", rl, e.toString());
            return null;
        }
    }
}
