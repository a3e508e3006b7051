/*
 * Loads soul signature data from JSON resources and caches one result per definition. Each lookup
 * maps the definition to an id through AlmaArte.id and reads "almas/assinaturas/<id>.json" from
 * the client resource manager. Unknown, invalid or unreadable entries become
 * AlmaAssinaturaDados.VAZIO. The cache is wiped on every client resource reload, so edited or
 * replaced packs are read again.
 */
package com.dragonminez.champions.almas.cliente.fx;

import com.dragonminez.champions.almas.cliente.hud.AlmaArte;
import com.dragonminez.champions.almas.comum.AlmaAssinaturaDados;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class AlmaAssinaturasJson {
    private AlmaAssinaturasJson() {}

    /**
     * Holds every outcome, including VAZIO. A definition that fails once is not retried until the
     * next reload clears the cache.
     */
    private static final Map<String, AlmaAssinaturaDados> CACHE = new HashMap<>();

    public static AlmaAssinaturaDados de(String definicao) {
        // A null definition shares the "" key.
        return CACHE.computeIfAbsent(definicao == null ? "" : definicao, t -> {
            String id = AlmaArte.id(t);
            // Restricting the id to lowercase letters, digits and underscores keeps slashes and
            // dots out of the built resource path.
            if (id.isEmpty() || !id.matches("[a-z0-9_]+")) {
                return AlmaAssinaturaDados.VAZIO;
            }
            Optional<Resource> r = Minecraft.m_91087_().m_91098_()
                    .m_213713_(new ResourceLocation("dragonminez",
                            "almas/assinaturas/" + id + ".json"));
            if (r.isEmpty()) return AlmaAssinaturaDados.VAZIO;
            try (InputStream in = r.get().m_215507_()) {
                return AlmaAssinaturaDados.ler(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8), id);
            } catch (Exception falha) {
                LogUtils.getLogger().error("[DMZ almas] assinatura {} ilegível: {}", id, falha.toString());
                return AlmaAssinaturaDados.VAZIO;
            }
        });
    }

    public static void experimentar(String definicao, AlmaAssinaturaDados dados) {
        // Overwrites the cached entry directly, so the supplied data is used in place of the file
        // until the next reload.
        CACHE.put(definicao, dados);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Recarga {
        private Recarga() {}

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent evento) {
            // Listens on the MOD bus and clears the cache on each client resource reload.
            evento.registerReloadListener((ResourceManagerReloadListener) gerente -> CACHE.clear());
        }
    }
}
