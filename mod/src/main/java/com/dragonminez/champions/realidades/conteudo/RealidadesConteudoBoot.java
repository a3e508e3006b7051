/*
 * Rebuilds the realities content when the server is about to start, but only when
 * RealidadesChave.jvm() allows it. It clears the cached boss definitions, reads an optional
 * forca.json override from the config folder, and loads the jar content with those overrides. It
 * then joins the content problems with the boss problems and registers the content with
 * RealidadesModulos only when there are no content problems and at least one reality. Boss
 * problems alone still allow registration but are logged as a warning, and the combined list is
 * returned either way.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.dragonminez.champions.realidades.servidor.RealidadesChave;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RealidadesConteudoBoot {

    private static final Logger LOG = LogUtils.getLogger();

    private RealidadesConteudoBoot() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aoPreparar(ServerAboutToStartEvent ev) {
        if (RealidadesChave.jvm()) registrar();
    }

    /**
     * Resolves config/dragonminez/realidades/forca.json under the loader's config directory.
     */
    public static Path arquivoForca() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("realidades").resolve("forca.json");
    }

    public static List<String> registrar() {
        // Clearing the cache first makes the later ConteudoChefes.jar() calls re-read the boss
        // files instead of returning an earlier load.
        ConteudoChefes.recarregar();

        JsonObject overrides = null;
        Path arq = arquivoForca();
        // If the file is absent, overrides stays null and only the jar's own values are used.
        if (Files.isRegularFile(arq)) {
            try (Reader reader = Files.newBufferedReader(arq, StandardCharsets.UTF_8)) {
                // A parse error or a top-level value that is not an object is caught below,
                // leaving overrides null.
                overrides = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception ex) {
                LOG.warn("[Realidades] {} ilegível, fica o do jar: {}", arq, ex.toString());
            }
        }

        RealidadesConteudoJar conteudo = RealidadesConteudoJar.carregar(overrides);
        if (!conteudo.ajustes().isEmpty()) {
            LOG.info("[Realidades] forca.json: {}", conteudo.ajustes());
        }

        List<String> todos = new ArrayList<>(conteudo.problemas());
        todos.addAll(ConteudoChefes.jar().problemas());

        // An empty reality list blocks registration even when no problems were reported.
        if (!conteudo.problemas().isEmpty() || conteudo.todas().isEmpty()) {
            LOG.warn("[Realidades] conteúdo do jar com problema, o núcleo segue com a tabela do contrato: {}", todos);
            return todos;
        }
        RealidadesModulos.registrarConteudo(conteudo);
        if (todos.isEmpty()) {
            LOG.info("[Realidades] conteúdo: {} realidades, {} chefes", conteudo.todas().size(),
                    ConteudoChefes.jar().ids().size());
        } else {
            LOG.warn("[Realidades] conteúdo registrado, mas com aviso nos chefes: {}", todos);
        }
        return todos;
    }
}
