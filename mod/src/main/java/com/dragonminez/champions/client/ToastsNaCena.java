/*
 * Holds back toasts while a Champions scene owns the screen and replays them in arrival order once
 * it no longer does. The shared queue holds up to 12 toasts, and the soltando flag stops replayed
 * toasts from being captured again.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.events.ChampionsPlayerBarsEvent;

import java.util.ArrayDeque;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;

public final class ToastsNaCena {
    private static final int MAX_PRESOS = 12;
    private static final ArrayDeque<Toast> PRESOS = new ArrayDeque<>();
    private static boolean soltando;

    private ToastsNaCena() {
    }

    private static boolean naCena() {
        // Any runtime or linkage failure while asking about the scene counts as no scene, so
        // toasts show normally.
        try {
            return ChampionsPlayerBarsEvent.sceneOwnsScreen();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static boolean segurar(Toast toast) {
        if (soltando || toast == null || !naCena()) return false;
        // Once 12 are held, further toasts are discarded but still reported as held.
        if (PRESOS.size() < MAX_PRESOS) PRESOS.addLast(toast);
        return true;
    }

    public static boolean esconder(ToastComponent toasts) {
        if (naCena()) return true;
        if (PRESOS.isEmpty()) return false;
        // soltando makes segurar return false during the replay, so each replayed toast reaches
        // the component instead of going back into the queue.
        soltando = true;
        try {
            while (!PRESOS.isEmpty()) toasts.m_94922_(PRESOS.pollFirst());
        } finally {
            soltando = false;
        }
        return false;
    }

    public static void limpar() {
        PRESOS.clear();
    }
}
