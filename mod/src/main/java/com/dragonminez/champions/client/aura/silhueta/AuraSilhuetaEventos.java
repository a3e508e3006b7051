package com.dragonminez.champions.client.aura.silhueta;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cuida dos caches da aura silhueta no cliente.
 *
 * <ul>
 *   <li><b>Sair do servidor:</b> limpa os caches, libera o off-screen e religa
 *       a render.</li>
 *   <li><b>Descarregar um nível do cliente:</b> limpa os caches.</li>
 *   <li><b>Entidade saindo do nível:</b> esquece a silhueta dela.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AuraSilhuetaEventos {

    private AuraSilhuetaEventos() {
    }

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both caches are cleared before the render is freed and re-enabled.
        AuraSilhuetaApi.limpar();
        AuraSilhueta.limpar();
        AuraSilhuetaRender.liberar();
        // Runs after liberar, so the render is re-enabled only once its off-screen is freed.
        AuraSilhuetaRender.religar();
    }

    @SubscribeEvent
    public static void aoDescarregarNivel(LevelEvent.Unload event) {
        // Only proceeds when the level's m_5776_() is true; otherwise the caches stay.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        AuraSilhuetaApi.limpar();
        AuraSilhueta.limpar();
    }

    @SubscribeEvent
    public static void aoSairEntidade(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            // The silhouette is forgotten by the entity's m_19879_() value, under the same level
            // check as above.
            AuraSilhueta.esquecer(event.getEntity().m_19879_());
        }
    }
}
