/*
 * Keeps event action-bar messages from overlapping other HUD elements. A message counts as an
 * event one when its translation key starts with one of three prefixes; it is recorded with a
 * timestamp, either through mostrar or from incoming overlay chat. On each render of the vanilla
 * action-bar overlay, the text's box is computed, a free spot above it is searched for, and the
 * pose is pushed and translated by the offset. The empurrou flag tracks that push so one of three
 * later handlers pops it exactly once.
 */
package com.dragonminez.champions.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EventoBarraAcao {
    /**
     * Lifetime of a message in milliseconds, counted from desde.
     */
    static final long DURA_MS = 3_300L;
    /**
     * Written by mostrar and by the chat handler, read during GUI rendering.
     */
    private static volatile Component texto;
    private static volatile long desde;
    /**
     * True only between the push in antes and the matching pop.
     */
    private static boolean empurrou;

    private EventoBarraAcao() {
    }

    public static void mostrar(Component texto) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (texto == null || minecraft.f_91065_ == null) return;
        // When called off the client thread, the call re-queues itself through execute and
        // returns.
        if (!minecraft.m_18695_()) {
            minecraft.execute(() -> mostrar(texto));
            return;
        }
        minecraft.f_91065_.m_93063_(texto, false);
        EventoBarraAcao.texto = texto;
        desde = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void outra(ClientChatReceivedEvent.System system) {
        if (!system.isOverlay()) return;
        Component message = system.getMessage();
        if (doEvento(message)) {
            texto = message;
            desde = System.currentTimeMillis();
        } else {
            texto = null;
        }
    }

    static boolean doEvento(Component component) {
        // Only translatable components can match; literal text and null return false.
        if (component != null && component.m_214077_() instanceof TranslatableContents tc) {
            String s = tc.m_237508_();
            return s != null && (s.startsWith("natal.") || s.startsWith("colheita.") || s.startsWith("evento."));
        }
        return false;
    }

    static int[] desvio(int screenWidth, int screenHeight, OverlayPacking.Box box,
                        List<OverlayPacking.Box> obstaculos) {
        OverlayPacking.Box box1 = EventoHudLugar.livre(
                screenWidth, screenHeight, box, EventoHudLugar.Direcao.SOBE,
                screenWidth / 2, true, obstaculos);
        if (box1 == null) return null;
        // Returns the move from the original box to the free one: a box at (100, 200) placed at
        // (100, 180) gives {0, -20}.
        return new int[]{box1.x() - box.x(), box1.y() - box.y()};
    }

    static OverlayPacking.Box linha(int screenWidth, int screenHeight, int textWidth, int barHeight) {
        // Example: screen 427×240, text width 60, bar height 39 gives max(68, 48) = 68 and a box
        // at (182, 167) with size 62×11.
        int max = Math.max(68, barHeight + 9);
        return new OverlayPacking.Box(
                screenWidth / 2 - textWidth / 2 - 1, screenHeight - max - 4 - 1, textWidth + 2, 11);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void antes(RenderGuiOverlayEvent.Pre pre) {
        if (pre.getOverlay() != VanillaGuiOverlay.RECORD_OVERLAY.type()) return;
        // Reset at the start of every action-bar render; any push left over from earlier has
        // already been popped by vazou or fimDaGui.
        empurrou = false;
        Component texto = EventoBarraAcao.texto;
        // At lowest priority this runs after other listeners, so a cancellation made by them is
        // respected.
        if (pre.isCanceled() || texto == null) return;
        if (System.currentTimeMillis() - desde > DURA_MS) {
            EventoBarraAcao.texto = null;
            return;
        }
        if (!ChampionsOverlayFrame.jogoNaTela()) return;
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            int windowWidth = pre.getWindow().m_85445_();
            int windowHeight = pre.getWindow().m_85446_();
            int barHeight = 39;
            // The Forge GUI's stacked left and right HUD heights replace the default of 39 when
            // available.
            if (minecraft.f_91065_ instanceof ForgeGui gui) barHeight = Math.max(gui.leftHeight, gui.rightHeight);
            OverlayPacking.Box box = linha(windowWidth, windowHeight, minecraft.f_91062_.m_92852_(texto), barHeight);
            int[] offset = desvio(windowWidth, windowHeight, box, ChampionsOverlayFrame.obstaculosEvento(true));
            if (offset == null) {
                // No free spot: hide the action bar this frame
                pre.setCanceled(true);
                return;
            }
            // The box is reserved at its moved position so the other overlays avoid it.
            ChampionsOverlayFrame.reservaEvento(new OverlayPacking.Box(
                    box.x() + offset[0], box.y() + offset[1], box.width(), box.height()));
            // With no offset, no push happens, so no pop is needed.
            if (offset[0] == 0 && offset[1] == 0) return;
            pre.getGuiGraphics().m_280168_().m_85836_();
            pre.getGuiGraphics().m_280168_().m_252880_(offset[0], offset[1], 0.0F);
            empurrou = true;
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void depois(RenderGuiOverlayEvent.Post post) {
        // The normal pop, which also runs for a cancelled overlay because receiveCanceled is set.
        if (post.getOverlay() == VanillaGuiOverlay.RECORD_OVERLAY.type() && empurrou) {
            post.getGuiGraphics().m_280168_().m_85849_();
            empurrou = false;
        }
    }

    // Pops the pose if the action bar's Post event never arrived
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void vazou(RenderGuiOverlayEvent.Pre pre) {
        // The next overlay's Pre pops the pose when the action bar's Post never arrived.
        if (empurrou && pre.getOverlay() != VanillaGuiOverlay.RECORD_OVERLAY.type()) {
            pre.getGuiGraphics().m_280168_().m_85849_();
            empurrou = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fimDaGui(RenderGuiEvent.Post post) {
        // Last chance to balance the push once the whole GUI has been drawn.
        if (!empurrou) return;
        post.getGuiGraphics().m_280168_().m_85849_();
        empurrou = false;
    }
}
