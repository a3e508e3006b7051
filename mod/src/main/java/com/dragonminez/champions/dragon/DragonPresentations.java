/*
 * Keeps an ordered, duplicate-free list of client presentations for managed dragon packets, and
 * offers each packet to them in registration order until one accepts it.
 */
package com.dragonminez.champions.dragon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pontos de extensão da apresentação do ciclo. A primeira apresentação que aceitar
 * o pacote encerra o despacho.
 */
public final class DragonPresentations {
    /**
     * Copy-on-write lets a presentation be registered while dispatch is iterating, without a
     * concurrent modification error.
     */
    private static final List<Presentation> PRESENTATIONS = new CopyOnWriteArrayList<>();

    private DragonPresentations() {
    }

    public static void register(Presentation presentation) {
        if (!PRESENTATIONS.contains(presentation)) PRESENTATIONS.add(presentation);
    }

    /**
     * A presentation that throws is logged and skipped, and the next one is tried; false means
     * none accepted the packet.
     */
    public static boolean dispatch(ManagedDragonS2C packet) {
        for (Presentation presentation : PRESENTATIONS) {
            try {
                if (presentation.accept(packet)) return true;
            } catch (RuntimeException failure) {
                LogUtil.warn(Env.CLIENT, "Dragon presentation failed: {}", failure.toString());
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface Presentation {
        boolean accept(ManagedDragonS2C packet);
    }
}
