/*
 * Turns bestiary achievements into counted "fauna" events for the title service and supplies the
 * default fauna title definitions. On common setup it installs a "titulos" config section with
 * ativo set to true. visto, abate and devorado each reduce to feito. feito does nothing while the
 * fauna switch or that flag is off, and it reports a completed bestiary as an extra event.
 */
package com.dragonminez.champions.fauna.espaco.bestiario;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.titulos.servidor.TitulosServico;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaTitulos {
    private static final String SECAO = "titulos", EVENTO = "fauna";
    private static final String RECURSO = "/data/dragonminez/titulos/fauna_titulos.json";

    private FaunaTitulos() {
    }

    @SubscribeEvent
    public static void registrarTitulosDaFauna(FMLCommonSetupEvent evento) {
        evento.enqueueWork(() -> FaunaEspacoConfig.padraoDaSecao(SECAO, () -> {
            JsonObject j = new JsonObject();
            j.addProperty("ativo", true);
            return j;
        }));
    }

    /**
     * Appends the bundled default titles to the config's "titulos" array, skipping any whose id
     * the array already holds; existing ids are compared trimmed and lower-cased. Without a
     * titulos array, the config is left untouched.
     */
    public static void complementar(JsonObject config) {
        if (!config.has("titulos") || !config.get("titulos").isJsonArray()) return;
        JsonArray titulos = config.getAsJsonArray("titulos");
        HashSet<String> ids = new HashSet<>();
        for (var item : titulos) {
            if (!item.isJsonObject()) continue;
            JsonElement id = item.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive())
                ids.add(id.getAsString().trim().toLowerCase(Locale.ROOT));
        }
        // A missing resource or malformed JSON is logged and swallowed. Defaults appended before
        // the failure stay in the array.
        try (InputStream in = FaunaTitulos.class.getResourceAsStream(RECURSO)) {
            if (in == null) throw new IOException(RECURSO);
            JsonArray padroes = JsonParser
                    .parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
            for (var item : padroes) {
                JsonObject def = item.getAsJsonObject();
                // ids.add returns false for an id already seen, which also keeps a default
                // repeated in the resource from being added twice.
                if (ids.add(def.get("id").getAsString())) titulos.add(def);
            }
        } catch (IOException | RuntimeException falha) {
            LogUtils.getLogger().warn("[Fauna] títulos padrão ilegíveis", falha);
        }
    }

    static void visto(ServerPlayer jogador, EspecieDef especie, boolean completo) {
        if (jogador instanceof FakePlayer) return;
        feito(jogador.m_20148_(), jogador.m_36316_().getName(), "visto:" + especie.id(), completo);
    }

    /**
     * Takes an account id and a name rather than a player, so fight participants known only by id
     * can be credited.
     */
    static void abate(UUID conta, String nome, EspecieDef especie, boolean completo) {
        feito(conta, nome, "abate:" + especie.id(), completo);
    }

    static void devorado(ServerPlayer jogador) {
        if (jogador instanceof FakePlayer) return;
        feito(jogador.m_20148_(), jogador.m_36316_().getName(), "devorado_engodo", false);
    }

    /**
     * Each call counts 1 for the feat. When completo is true it also counts bestiario_completo, so
     * every further feat by a complete account adds to that counter again. Errors from the title
     * service are logged, not thrown, so the caller's remaining sighting or kill handling still
     * runs.
     */
    private static void feito(UUID conta, String nome, String valor, boolean completo) {
        if (!FaunaEspacoChave.ligada() || !FaunaEspacoConfig.logico(SECAO, "ativo", true)) return;
        try {
            TitulosServico.contar(conta, nome, EVENTO, valor, 1);
            if (completo) TitulosServico.contar(conta, nome, EVENTO, "bestiario_completo", 1);
        } catch (RuntimeException falha) {
            LogUtils.getLogger()
                    .warn("[Fauna] título não processado para o feito {}", valor, falha);
        }
    }
}
