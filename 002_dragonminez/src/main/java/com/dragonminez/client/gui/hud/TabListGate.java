/*
 * Decides whether the HUD should give way to an external tab list or death card by calling
 * optional static ownsHud methods found by class name. handle resolves both method handles lazily,
 * once, under a class lock; volatile fields publish them, and a missing class or method leaves its
 * handle null. When neither hook gives an answer, hidesHud checks the client state directly. An
 * invocation that throws counts as false for the death card and as "use the fallback" for the tab
 * list.
 */
package com.dragonminez.client.gui.hud;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;

public final class TabListGate {
    private static volatile MethodHandle ownsHud;
    private static volatile MethodHandle deathCard;
    /**
     * Written only after both lookups are attempted, so a reader that sees true also sees both
     * handles.
     */
    private static volatile boolean resolved;

    private TabListGate() {
    }

    public static boolean deathCardOwnsHud() {
        // Called only to trigger resolution; the death-card handle is read from its field
        // afterwards.
        handle();
        MethodHandle card = deathCard;
        if (card != null) {
            try {
                // invokeExact needs the exact boolean cast to match the looked-up method type.
                return (boolean) card.invokeExact();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    public static boolean hidesHud() {
        // The death card takes priority over the tab-list hook.
        if (deathCardOwnsHud()) return true;
        MethodHandle h = handle();
        if (h != null) {
            try {
                return (boolean) h.invokeExact();
            } catch (Throwable t) {
                // Fall back to the vanilla tab list check below.
            }
        }

        Minecraft mc = Minecraft.m_91087_();
        // The fallback never hides the HUD while a screen is open, while world, player or
        // connection is missing, or while that options flag is set.
        if (mc.f_91080_ != null || mc.f_91073_ == null || mc.f_91074_ == null
                || mc.m_91403_() == null || mc.f_91066_.f_92062_) return false;
        if (!mc.f_91066_.f_92099_.m_90857_()) return false;
        // Once the key check passes, the HUD is hidden if any one of these three conditions holds.
        return !mc.m_91090_()
                || mc.m_91403_().m_105142_().size() > 1
                || mc.f_91073_.m_6188_().m_83416_(0) != null;
    }

    private static MethodHandle handle() {
        // Double-checked locking: after the first resolution, callers read the volatile flag and
        // never take the lock.
        if (resolved) return ownsHud;
        synchronized (TabListGate.class) {
            if (!resolved) {
                try {
                    Class<?> tab = Class.forName("com.dbchampions.core.client.hud.ChampionsTabList");
                    ownsHud = MethodHandles.publicLookup()
                            .findStatic(tab, "ownsHud", MethodType.methodType(boolean.class));
                } catch (ReflectiveOperationException | LinkageError missing) {
                    // A null handle means the hook is unavailable, and callers skip it.
                    ownsHud = null;
                }
                try {
                    Class<?> cards = Class.forName("com.dbchampions.core.client.death.DeathCards");
                    deathCard = MethodHandles.publicLookup()
                            .findStatic(cards, "ownsHud", MethodType.methodType(boolean.class));
                } catch (ReflectiveOperationException | LinkageError missing) {
                    deathCard = null;
                }
                // Set even when both lookups fail, so a failed lookup is never retried.
                resolved = true;
            }
        }
        return ownsHud;
    }
}
