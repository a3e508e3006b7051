/*
 * Registers a resource reload listener on every reload event. Its prepare step reads the
 * weapon-style JSON files from the dragonminez estilos_armas folder and parses them with
 * ArmasDados.ler. Its apply step, only when the parsed hash differs from the current one, passes
 * the data to ArmasServico.dadosMudaram and resends style state to every online player.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArmasDadosRecarga {

    private ArmasDadosRecarga() {}

    @SubscribeEvent
    public static void aoRecarregar(AddReloadListenerEvent evento) {
        evento.addListener(new SimplePreparableReloadListener<DadosArmas>() {
            @Override
            protected DadosArmas m_5944_(ResourceManager recursos, ProfilerFiller perfil) {
                try {
                    byte[] estilos = ler(recursos, "estilos.json");
                    byte[] laminas = ler(recursos, "laminas.json");
                    byte[] cenas = ler(recursos, "cenas.json");
                    if (estilos == null || laminas == null) return null;
                    return ArmasDados.ler(estilos, laminas, cenas);
                } catch (IOException | RuntimeException ex) {
                    LogUtils.getLogger().warn("[armas] não reli os dados das armas: {}", ex.toString());
                    return null;
                }
            }

            @Override
            protected void m_5787_(DadosArmas dados, ResourceManager recursos, ProfilerFiller perfil) {
                // A null result or an unchanged hash skips both the service update and the player
                // resync.
                if (dados == null || dados.hash.equals(ArmasDados.atual().hash)) return;
                ArmasServico.dadosMudaram(dados);
                LogUtils.getLogger().info("[armas] dados das armas recarregados (hash {})", dados.hash);
                // No server may be running during the reload, in which case no packets are sent.
                MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
                if (servidor != null) {
                    for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
                        ArmasEstilosJogador.enviar(jogador);
                    }
                }
            }
        });
    }

    /**
     * Returns null when the resource does not exist, otherwise its whole content. The stream is
     * closed by try-with-resources.
     */
    static byte[] ler(ResourceManager recursos, String nome) throws IOException {
        Optional<Resource> recurso = recursos.m_213713_(ResourceLocation.fromNamespaceAndPath("dragonminez", "estilos_armas/" + nome));
        if (recurso.isEmpty()) return null;
        try (InputStream entrada = recurso.get().m_215507_()) {
            return entrada.readAllBytes();
        }
    }
}
