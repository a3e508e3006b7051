package com.dragonminez.champions.fauna.espaco.cliente;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registro do cliente da fauna do espaço: registra o renderer dos tipos de entidade da
 * fauna e limpa o estado do desenho ao sair do mundo ou quando a fauna desliga.
 */
public final class FaunaClienteRegistro {

    private FaunaClienteRegistro() {
    }

    /** Registra o {@link FaunaEspacoRenderer} para todo tipo de entidade da fauna (mod bus). */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Mod_ {

        private Mod_() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
            // Scans every registered entity type and gives the renderer only to those ehTipoFauna
            // accepts.
            int n = 0;
            for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e
                    : ForgeRegistries.ENTITY_TYPES.getEntries()) {
                ResourceLocation id = e.getKey().m_135782_();
                if (!FaunaDesenho.ehTipoFauna(id)) {
                    continue;
                }
                // Um só renderer genérico GeckoLib para todos os tipos da fauna.
                EntityRendererProvider prov = ctx -> new FaunaEspacoRenderer<>(ctx);
                ev.registerEntityRenderer(e.getValue(), prov);
                n++;
            }
            // A count of 0 means no registered type passed the fauna filter.
            LogUtils.getLogger().info("[fauna] desenho: {} tipo(s) de entidade da fauna do espaço com o renderer GeckoLib", n);
        }
    }

    /** Ciclo de vida do cliente: limpa o desenho da fauna ao desconectar, ao descarregar um
     *  mundo do cliente e quando a fauna deixa de estar ativa. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Forge_ {

        private Forge_() {
        }

        /** Se a fauna estava ativa no tique anterior. */
        private static boolean antes;

        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            FaunaDesenho.limpar();
            // volta os parâmetros do desenho ao padrão
            DesenhoParametros.padrao();
            // With antes false, the next tick cannot read a stale active state as a transition and
            // clear again.
            antes = false;
        }

        /** Um mundo do cliente foi descarregado: zera o desenho. */
        @SubscribeEvent
        public static void mundoSaiu(LevelEvent.Unload e) {
            if (e.getLevel().m_5776_()) {
                FaunaDesenho.limpar();
            }
        }

        /** Limpa o desenho quando a fauna passa de ativa para inativa. */
        @SubscribeEvent
        public static void tique(TickEvent.ClientTickEvent e) {
            // The client tick fires at both START and END, so this keeps the work to once per
            // tick.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            boolean agora = FaunaDesenho.ativo();
            // Clears only on the change from active to inactive, not on every tick while inactive.
            if (antes && !agora) {
                FaunaDesenho.limpar();
            }
            antes = agora;
        }
    }
}
