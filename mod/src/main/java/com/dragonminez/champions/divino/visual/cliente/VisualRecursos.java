package com.dragonminez.champions.divino.visual.cliente;

import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.visual.logica.GramaticaDivina;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.patamar2.logica.SecoesII;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * As seções JSON do visual divino, lidas dos recursos por raça e seção. Relê a cada
 * recarga de recursos; uma seção ausente ou que falha ao ler fica de fora, e quem a
 * pede recebe o objeto vazio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VisualRecursos {

    private VisualRecursos() {}

    /**
     * Shared by every lookup of a missing section, so callers must not modify it.
     */
    private static final JsonObject VAZIO = new JsonObject();

    /**
     * Replaced whole on each reload. A reader sees either the old map or the new one, never a
     * half-built one.
     */
    private static volatile Map<String, JsonObject> secoes = Map.of();
    private static volatile boolean carregado;
    /** Sobe a cada releitura; quem cacheia compara com ela. */
    private static volatile int versao;

    private static final List<Runnable> OUVINTES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * A versão atual dos recursos lidos.
     */
    public static int versao() {
        // Forces the first load, so a cache compares against a version that already reflects the
        // resources.
        garantir();
        return versao;
    }

    /**
     * Registra um ouvinte chamado ao fim de cada releitura.
     */
    public static void aoRecarregar(Runnable ouvinte) {
        if (ouvinte != null) OUVINTES.add(ouvinte);
    }

    /**
     * O objeto da seção desta raça, ou o objeto vazio se não foi lido.
     */
    public static JsonObject secao(String raca, String secao) {
        garantir();
        // The key has the form "race/section", the same as in recarregar.
        JsonObject lido = secoes.get(raca + "/" + secao);
        return lido != null ? lido : VAZIO;
    }

    private static void garantir() {
        if (carregado) return;
        try {
            recarregar(Minecraft.m_91087_().m_91098_());
        } catch (RuntimeException cedo) {
            carregado = true; // sem recursos ainda: fica vazio até a próxima recarga
        }
    }

    private static final List<String> SECOES = Stream.concat(
            VisualArquivos.SECOES.stream(), SecoesII.TODAS.stream()).toList();

    /** Relê tudo num passe só; a falha de uma seção não desliga as outras. */
    public static synchronized void recarregar(ResourceManager recursos) {
        Map<String, JsonObject> lidas = new HashMap<>();
        for (String raca : GramaticaDivina.RACAS) {
            for (String secao : SECOES) {
                ResourceLocation caminho = ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", VisualArquivos.caminho(raca, secao));
                try {
                    Optional<Resource> arquivo = recursos.m_213713_(caminho);
                    // A missing file is not logged; only a read failure is.
                    if (arquivo.isEmpty()) continue; // sem arquivo, vale o padrão do código
                    try (Reader leitor = arquivo.get().m_215508_()) {
                        lidas.put(raca + "/" + secao, VisualArquivos.objeto(leitor, caminho.toString()));
                    }
                } catch (Exception e) {
                    LogUtil.error(com.dragonminez.Env.CLIENT, "Visual divino: {} não leu ({}); fica o padrão do código", caminho, e.toString());
                }
            }
        }
        // Published only after every section is read, and before carregado and versao change.
        // Anyone who sees the new version also sees the new sections.
        secoes = Map.copyOf(lidas);
        carregado = true;
        versao++;
        for (Runnable ouvinte : OUVINTES) {
            // A failing listener is skipped without a log, so the rest still run.
            try { ouvinte.run(); } catch (RuntimeException ouvinteAmarrado) { }
        }
    }

    @SubscribeEvent
    public static void aoRegistrarRecarga(RegisterClientReloadListenersEvent evento) {
        evento.registerReloadListener((ResourceManagerReloadListener) VisualRecursos::recarregar);
    }
}
