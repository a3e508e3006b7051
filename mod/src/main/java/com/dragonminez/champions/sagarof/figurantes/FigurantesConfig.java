package com.dragonminez.champions.sagarof.figurantes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os limites dos figurantes, lidos do json figurantes da pasta de dados "figurantes".
 * Os valores são o teto que a API respeita. Campo ausente usa o padrão e cada campo é
 * limitado a uma faixa; json inválido cai inteiro no padrão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FigurantesConfig {

    private FigurantesConfig() {
    }

    /**
     * Os limites efetivos.
     *
     * @param segundosPadrao duração quando o pedido não traz uma
     * @param segundosMaximo o teto da duração em segundos
     * @param maximoPorMundo quantos figurantes vivos o mundo aceita ao mesmo tempo (0 = trava geral)
     * @param raioSemJogador ninguém dentro deste raio por ~10s e o figurante some sozinho
     */
    public record Limites(int segundosPadrao, int segundosMaximo, int maximoPorMundo, double raioSemJogador) {
    }

    /**
     * Defaults: 60 s duration, 1800 s ceiling, 40 per world, 64-block radius.
     */
    public static final Limites PADRAO = new Limites(60, 1800, 40, 64.0);

    /**
     * Volatile, and always replaced whole, so readers see one complete Limites.
     */
    private static volatile Limites atual = PADRAO;

    /** Os limites atuais (o padrão até a primeira recarga). */
    public static Limites atual() {
        return atual;
    }

    static Limites ler(JsonObject o) {
        // The ceiling is read first so the default duration is clamped to it: maximum 30 with
        // default 60 yields 30.
        int maxSeg = limita(GsonHelper.m_13824_(o, "segundosMaximo", PADRAO.segundosMaximo), 1, 86_400);
        return new Limites(
                limita(GsonHelper.m_13824_(o, "segundosPadrao", PADRAO.segundosPadrao), 1, maxSeg),
                maxSeg,
                limita(GsonHelper.m_13824_(o, "maximoPorMundo", PADRAO.maximoPorMundo), 0, 200),
                Math.max(16, Math.min(256, GsonHelper.m_144742_(o, "raioSemJogador", PADRAO.raioSemJogador))));
    }

    private static int limita(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Registra o leitor dos limites; recarrega em /reload. */
    @SubscribeEvent
    public static void recarga(AddReloadListenerEvent evento) {
        evento.addListener(new SimpleJsonResourceReloadListener(new Gson(), "figurantes") {
            protected void apply(Map<ResourceLocation, JsonElement> arquivos,
                                 ResourceManager recursos, ProfilerFiller profiler) {
                // Starting from PADRAO means a missing file resets to the defaults on reload
                // instead of keeping earlier values.
                Limites novo = PADRAO;
                JsonElement json = arquivos.get(RofFigurantes.id("figurantes"));
                try {
                    // A json that is not an object throws here and is caught, leaving the
                    // defaults.
                    if (json != null) novo = ler(json.getAsJsonObject());
                } catch (RuntimeException ignorado) {
                    // json ruim cai no padrão
                }
                atual = novo;
            }

            @Override
            protected void m_5787_(Map<ResourceLocation, JsonElement> arquivos,
                                   ResourceManager recursos, ProfilerFiller profiler) {
                // Both entry points run the same read.
                apply(arquivos, recursos, profiler);
            }
        });
    }
}
