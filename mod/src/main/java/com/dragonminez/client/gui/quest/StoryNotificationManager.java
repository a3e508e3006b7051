package com.dragonminez.client.gui.quest;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Story notifications: each is shown as a toast in the top right for five seconds; while one is
 * up, other top-right markers step aside.
 */
public final class StoryNotificationManager {
    /** How long a notification holds the top right, in ms. */
    public static final long DURATION_MS = 5000L;

    private static long occupiedUntil;

    private StoryNotificationManager() {
    }

    public static void show(Component title, Component description, StoryToast.Tone tone) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91300_() != null) {
            mc.m_91300_().m_94922_(new StoryToast(title, description, tone == null ? StoryToast.Tone.INFO : tone));
        }
        occupiedUntil = System.currentTimeMillis() + DURATION_MS;
    }

    public static boolean isTopRightOccupied() {
        return System.currentTimeMillis() < occupiedUntil;
    }

    public static void clear() {
        occupiedUntil = 0L;
    }
}
