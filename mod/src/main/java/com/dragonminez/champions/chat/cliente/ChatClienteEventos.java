/*
 * Hooks the custom chat into the client event buses. At client setup, a lowest-priority listener
 * that also receives already-cancelled events is added for overlay rendering, so painel can hide
 * the vanilla chat panel and draw ChatHud in its place. Game-bus handlers swap plain chat screens
 * for ChampionsChatScreen, forward login and logout to ChatCliente, and register a client command.
 * Each replacement first checks ChatCliente.ativo(), so while that is false the vanilla panel and
 * screen are left as they are.
 */
package com.dragonminez.champions.chat.cliente;

import com.dragonminez.mixin.client.ChatScreenAccessor;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Eventos do cliente: assume o HUD de chat, a tela do chat novo e o {@code /dmzchat}. */
public final class ChatClienteEventos {

    /**
     * Holds only static handlers and nested subscriber classes, so it is never instantiated.
     */
    private ChatClienteEventos() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ChatClienteSetupMod {
        private ChatClienteSetupMod() {
        }

        @SubscribeEvent
        public static void setupChatNovo(FMLClientSetupEvent evento) {
            // The listener is added in enqueueWork, which runs on the main thread after parallel
            // setup. The true argument makes it receive events that other listeners have already
            // cancelled, which painel needs in order to see the cancelled state.
            evento.enqueueWork(() -> {
                MinecraftForge.EVENT_BUS.addListener(
                        EventPriority.LOWEST, true,
                        RenderGuiOverlayEvent.Pre.class, ChatClienteEventos::painel);
            });
        }
    }

    /** Assume o painel de chat vanilla com prioridade LOWEST; se já vinha cancelado, só o mantém escondido. */
    static void painel(RenderGuiOverlayEvent.Pre evento) {
        // Only the vanilla chat panel overlay is handled; every other overlay passes through
        // untouched.
        if (!evento.getOverlay().id().equals(VanillaGuiOverlay.CHAT_PANEL.id())) return;
        if (!ChatCliente.ativo()) return;

        // The prior cancel state is read before cancelling. If another listener had already hidden
        // the panel, it stays hidden and the custom HUD is not drawn either.
        boolean escondido = evento.isCanceled();
        evento.setCanceled(true);
        if (escondido) return;                              // outro listener já escondeu o painel
        // While the current screen is a ChampionsChatScreen, the panel stays cancelled but ChatHud
        // is not drawn.
        if (Minecraft.m_91087_().f_91080_ instanceof ChampionsChatScreen) return;
        ChatHud.render(evento.getGuiGraphics());
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class ChatClienteJogo {
        private ChatClienteJogo() {
        }

        /**
         * Substitui o chat vanilla pela tela nova, só quando a tela aberta é exatamente
         * {@code ChatScreen} (subclasses ficam como estão), mantendo o texto inicial.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void abrindoChatNovo(ScreenEvent.Opening evento) {
            if (!ChatCliente.ativo()) return;
            if (!(evento.getNewScreen() instanceof ChatScreen telaChat)) return;
            if (telaChat.getClass() != ChatScreen.class) return;

            // The starting text, such as "/" when chat is opened with the command key, is read
            // through the accessor mixin and carried into the new screen. A null value becomes an
            // empty string.
            String inicial = ((ChatScreenAccessor) telaChat).dmz$getInitial();
            evento.setNewScreen(new ChampionsChatScreen(inicial == null ? "" : inicial));
        }

        @SubscribeEvent
        public static void entrouChatNovo(ClientPlayerNetworkEvent.LoggingIn evento) {
            ChatCliente.entrou();
        }

        @SubscribeEvent
        public static void saiuChatNovo(ClientPlayerNetworkEvent.LoggingOut evento) {
            ChatCliente.saiu();
        }

        @SubscribeEvent
        public static void comandosChatNovo(RegisterClientCommandsEvent evento) {
            CommandDispatcher<CommandSourceStack> despachante = evento.getDispatcher();

            // The command only posts a localized notice and returns 1 as its success count; it
            // takes no arguments.
            despachante.register(Commands.m_82127_("dmzchat")
                    .executes(c -> {
                        aviso("chat.dragonminez.comando.servidor");
                        return 1;
                    }));
        }

        /** Mostra o aviso no chat, na thread principal do cliente. */
        static void aviso(String chave) {
            // The work is queued with execute so the chat component is touched on the client
            // thread even when called from a command callback. The translated message is shown in
            // gray.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().f_91065_.m_93076_()
                    .m_93785_(Component.m_237115_(chave)
                            .m_130940_(ChatFormatting.GRAY)));
        }
    }
}
