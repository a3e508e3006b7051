package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatoItem;
import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.client.hud.ArtefatosRevelacao;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cola de UI do inventário de artefatos.
 * Todo vínculo do cliente com Screen/Minecraft/MainSounds vive isolado aqui; o domínio só usa
 * os abridores registrados em {@link ArtefatosClienteEstado}.
 */
public final class ArtefatosUiCliente {

    private ArtefatosUiCliente() {
    }

    /**
     * Abre a tela principal de Artefatos, ou a seleção de raça se o personagem ainda não foi criado.
     */
    public static void abrir() {
        // The work is posted to the client thread with execute, so abrir may be called from any
        // thread. All the checks below run on that thread.
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            // With no local player there is no world loaded, so there is nothing to open.
            if (mc.f_91074_ == null) {
                return;
            }
            // If this screen is already showing, returning here avoids rebuilding it and playing
            // the switch sound again.
            if (mc.f_91080_ instanceof ArtefatosScreen) {
                return;
            }
            // Mesmo bloqueio de reabertura do menu de Stats.
            if (BaseMenuScreen.isStatsMenuReopenBlocked()) {
                return;
            }
            // If the player has no stats capability, no screen opens and no sound plays.
            StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(data -> {
                if (data.getStatus().isHasCreatedCharacter()) {
                    mc.m_91152_(new ArtefatosScreen());
                } else {
                    mc.m_91152_(new RaceSelectionScreen(data.getCharacter()));
                }
                mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
            });
        });
    }

    /**
     * Abre a escolha de recompensa preferida. {@code fonte} nula ou vazia é repassada como null.
     */
    public static void abrirEscolha(String fonte) {
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            if (mc.f_91074_ == null) {
                return;
            }
            if (mc.f_91080_ instanceof ArtefatosRecompensaPreferida) {
                return;
            }
            StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(data -> {
                // Unlike abrir, there is no fallback to race selection here. A player without a
                // character gets nothing.
                if (!data.getStatus().isHasCreatedCharacter()) {
                    return;
                }
                mc.m_91152_(ArtefatosRecompensaPreferida.para(null,
                        (fonte == null || fonte.isEmpty()) ? null : fonte, null));
                mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
            });
        });
    }

    /** Registra os abridores, os efeitos de revelação e o renderer do item no setup do cliente. */
    @SuppressWarnings("removal")
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // These static hooks let non-client code open the screens without referring to client
            // classes.
            ArtefatosClienteEstado.abridor = ArtefatosUiCliente::abrir;
            ArtefatosClienteEstado.abridorEscolha = ArtefatosUiCliente::abrirEscolha;
            ArtefatosRevelacao.ligar();
            // Renderer custom do item de artefato.
            ArtefatoItem.renderizador = ArtefatoItemRenderer::instancia;
        }
    }

    /**
     * Tooltip próprio da Peça de Artefato (só cliente). Substitui o tooltip vanilla em todo item
     * que carrega a tag de peça, desde que os valores e o catálogo já tenham chegado ao cliente.
     */
    @SuppressWarnings("removal")
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Dicas {
        private Dicas() {
        }

        /**
         * HIGH priority makes this run before listeners at normal priority, so the vanilla tooltip
         * can be suppressed first.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void antes(RenderTooltipEvent.Pre event) {
            ItemStack stack = event.getItemStack();
            if (!PecaArtefato.temTag(stack)) {
                return;
            }
            ArtefatosConfig.Values valores = ArtefatosClienteEstado.valores();
            ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
            PecaArtefato p = PecaArtefato.de(stack);
            // If any of these is missing, the event is left alone and the vanilla tooltip still
            // shows.
            if (p == null || valores == null || cat == null) {
                return;
            }
            ArtefatosModelo m = new ArtefatosModelo(ArtefatosClienteEstado.view(), cat);
            ArtefatosClienteEstado.PecaView pv = ArtefatosClienteEstado.peca(valores, p, "");
            ArtefatosDica.Dados d = ArtefatosDica.de(m, pv);
            ArtefatosClienteEstado.PecaView rival = m.rival(pv);
            // With no rival piece to compare against, deltas stays null.
            Map<String, Double> deltas = (rival == null) ? null : ArtefatosModelo.deltas(pv, rival);
            int[] wh = ArtefatosDica.medir(m, d, deltas);
            int[] pos = ArtefatosDica.posicao(event.getX(), event.getY(), wh[0], wh[1],
                    event.getScreenWidth(), event.getScreenHeight());
            // Cancelling stops the vanilla tooltip. The custom one is drawn at the computed
            // position with a scale of 1.
            event.setCanceled(true);
            ArtefatosDica.desenhar(event.getGraphics(), m, d, deltas, pos[0], pos[1], 1.0f);
        }
    }
}
