/*
 * Adds an extra button to the editor screens whose class is in the noppes.npcs.client.gui package.
 * Clicking it asks the server for a profile of the NPC being edited and opens
 * ChampionsCustomNpcScreen when the reply arrives. Screen events create the button, draw it and
 * route clicks to it. A single pending request, the owning screen and a short status message are
 * kept in static fields. handleOpen only accepts a reply that matches that pending request.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcProfileRequestC2S;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.network.NetworkHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CustomNpcEditorIntegration {
    /**
     * Request currently in flight. While it is non-null the button is disabled and further clicks
     * are ignored. It is cleared by a matching reply, by the timeout in onRender, or when a new
     * button is built.
     */
    private static PendingOpen pendingOpen;
    /**
     * Held weakly so that a closed editor screen is not kept alive by this class.
     */
    private static WeakReference<Screen> buttonOwner = new WeakReference<>(null);
    private static Button entryButton;
    /**
     * Translation key of the message to show, paired with its deadline. An empty key means no
     * message.
     */
    private static String status = "";
    private static long statusUntil;
    private CustomNpcEditorIntegration() {}

    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        Button button = entry(event.getScreen());
        // Only button 0 is handled. Cancelling stops the editor screen underneath from also
        // reacting to the same click.
        if (button != null && button.m_5953_(event.getMouseX(), event.getMouseY()) && event.getButton() == 0) {
            button.m_6375_(event.getMouseX(), event.getMouseY(), event.getButton());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Button button = entry(event.getScreen());
        if (button == null) return;
        // A request with no reply before its 10_000 deadline is dropped, and a timeout message is
        // shown for 8_000 more.
        if (pendingOpen != null && Util.m_137550_() >= statusUntil) {
            pendingOpen = null;
            status = "gui.dragonminez.customnpc.open.timeout";
            statusUntil = Util.m_137550_() + 8_000L;
        }
        button.f_93623_ = pendingOpen == null;
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.m_280168_().m_85836_();
        // The pose is shifted by 800 on the third axis so the button and message draw over the
        // editor's own widgets. It is restored at the end.
        graphics.m_280168_().m_252880_(0f, 0f, 800f);
        button.m_88315_(graphics, event.getMouseX(), event.getMouseY(), event.getPartialTick());
        if (!status.isEmpty() && Util.m_137550_() < statusUntil) {
            Font font = Minecraft.m_91087_().f_91062_;
            // Example: on a 200-wide screen the width is min(300, 192) = 192 and x = 200 - 192 - 4
            // = 4. Text wraps at 180. The box is 10 high plus 10 per line.
            int width = Math.min(300, event.getScreen().f_96543_ - 8);
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237115_(status), width - 12);
            int x = event.getScreen().f_96543_ - width - 4;
            graphics.m_280509_(x, 28, x + width, 38 + lines.size() * 10, -267377614);
            for (int i = 0; i < lines.size(); i++) {
                graphics.m_280648_(font, lines.get(i), x + 6, 33 + i * 10, -1715814);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    private static Button entry(Screen screen) {
        // Acts only on the screen currently shown, so events from any other screen get no button.
        if (Minecraft.m_91087_().f_91080_ != screen || !screen.getClass().getName().startsWith("noppes.npcs.client.gui.")) return null;
        // Same screen as before: the button is reused and only its x is refreshed to follow
        // resizes. A 400-wide screen gives 284, and it never goes below 4.
        if (buttonOwner.get() == screen && entryButton != null) { entryButton.m_252865_(Math.max(4, screen.f_96543_ - 116)); return entryButton; }
        if (!ChampionsHybridNpcService.isIntegrationAvailable()) return null;
        Entity npc = npc(screen);
        if (npc == null) return null;
        // A new screen resets the pending request and status, so a reply meant for an earlier
        // screen cannot open here.
        pendingOpen = null; status = ""; buttonOwner = new WeakReference<>(screen);
        int entityId = npc.m_19879_(); UUID entityUuid = npc.m_20148_();
        entryButton = Button.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.tab"), ignored -> {
            Screen parent = buttonOwner.get();
            if (parent == null || Minecraft.m_91087_().f_91080_ != parent || pendingOpen != null) return;
            // A fresh random id lets handleOpen match the server's reply to this exact click.
            UUID sessionId = UUID.randomUUID();
            pendingOpen = new PendingOpen(sessionId, entityId, entityUuid, new WeakReference<>(parent));
            status = "gui.dragonminez.customnpc.open.loading";
            statusUntil = Util.m_137550_() + 10_000L;
            NetworkHandler.sendToServer(new CustomNpcProfileRequestC2S(sessionId, entityId, entityUuid));
        }).m_252987_(Math.max(4, screen.f_96543_ - 116), 4, 112, 20).m_253136_();
        return entryButton;
    }

    public static void handleOpen(UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        PendingOpen pending = pendingOpen; Minecraft minecraft = Minecraft.m_91087_();
        Screen parent = pending == null ? null : pending.parent.get();
        // Replies that do not match, or whose parent screen is no longer shown, are dropped
        // silently. pendingOpen is left for the timeout to clear.
        if (pending == null || !pending.sessionId.equals(sessionId) || pending.entityId != entityId || !pending.entityUuid.equals(entityUuid) || parent == null || minecraft.f_91080_ != parent) return;
        pendingOpen = null;
        if (data == null || data.m_128441_("ChampionsOpenError")) {
            // A null tag shows the unavailable message. Otherwise the server's ChampionsOpenError
            // string is itself used as the translation key.
            status = data == null ? "gui.dragonminez.customnpc.open.unavailable" : data.m_128461_("ChampionsOpenError");
            statusUntil = Util.m_137550_() + 8_000L; return;
        }
        status = ""; ChampionsCustomNpcScreen.open(parent, sessionId, entityId, entityUuid, data);
    }

    private record PendingOpen(UUID sessionId, int entityId, UUID entityUuid, WeakReference<Screen> parent) {}

    // Looks up the edited entity from the "npc" field of the editor screen or one of its superclasses.
    private static Entity npc(Object screen) {
        // Walks up the class chain. A missing field moves on to the superclass, while any other
        // reflection failure or a non-Entity value gives null.
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try { Field field = type.getDeclaredField("npc"); field.setAccessible(true); Object value = field.get(screen); return value instanceof Entity entity ? entity : null; }
            catch (NoSuchFieldException ignored) {} catch (ReflectiveOperationException | LinkageError ignored) { return null; }
        }
        return null;
    }
}
