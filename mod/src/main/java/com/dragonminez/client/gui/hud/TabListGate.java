package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.colheita.cliente.AmTela;
import com.dragonminez.champions.eventoaovivo.cliente.EvTela;
import com.dragonminez.champions.novidades.cliente.NovidadesTela;
import com.dragonminez.champions.torneio.cliente.hud.PlateiaTelaLimpa;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;

/**
 * Decides whether the game HUD is hidden. Optional addon hooks are resolved once into cached
 * {@link MethodHandle}s; when they are missing or fail, a local tab-list rule applies.
 */
public final class TabListGate {
    /**
     * volatile supports the double-checked lookup in handle().
     */
    private static volatile MethodHandle ownsHud;
    /** Optional addon hook reporting whether the death card owns the HUD. */
    private static volatile MethodHandle deathCard;
    /**
     * Written after both handles, so a thread that sees true also sees both handles.
     */
    private static volatile boolean resolved;

    private TabListGate() {}

    /** @return true while the addon's death card owns the HUD. */
    public static boolean deathCardOwnsHud() {
        // Called only to make sure the lookups have run; the result here is deathCard, not
        // ownsHud.
        handle();
        MethodHandle m = deathCard;
        if (m != null) {
            // invokeExact needs the exact boolean return type given by the cast. Any failure falls
            // through to false.
            try { return (boolean) m.invokeExact(); } catch (Throwable ignored) { /* local rule */ }
        }
        return false;
    }

    /** True when any of the first-party screens owns the whole HUD. */
    public static boolean hidesHud() {
        // Short-circuits in this order, so later screens are not queried once one owns the HUD.
        return hidesHudTransmissao() || plateiaDonaDaTela() || novidadesDonaDaTela();
    }

    /** Whether the Novidades screen is open; never throws. */
    public static boolean novidadesDonaDaTela() {
        // LinkageError also covers the screen class being absent at runtime.
        try { return NovidadesTela.estaAberta(); } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /** Whether the Plateia clean-screen mode is active; never throws. */
    public static boolean plateiaDonaDaTela() {
        try { return PlateiaTelaLimpa.ativa(); } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /** Death card, event and harvest screens, the addon's tab list, then the local tab-list rule. */
    public static boolean hidesHudTransmissao() {
        if (deathCardOwnsHud()) return true;
        try { if (EvTela.hudDoJogoEscondido()) return true; } catch (RuntimeException | LinkageError ignored) { /* addon absent */ }
        try { if (AmTela.hudOculto()) return true; } catch (RuntimeException | LinkageError ignored) { /* addon absent */ }
        MethodHandle m = handle();
        if (m != null) {
            try { return (boolean) m.invokeExact(); } catch (Throwable ignored) { /* local rule */ }
        }
        // Local rule: the player list is held open in-game
        Minecraft mc = Minecraft.m_91087_();
        // These null checks also guard the dereferences in the return below.
        if (mc.f_91080_ != null || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null
                || mc.f_91066_.f_92062_) return false;
        return mc.f_91066_.f_92099_.m_90857_()
                && (!mc.m_91090_() || mc.m_91403_().m_105142_().size() > 1
                || mc.f_91073_.m_6188_().m_83416_(0) != null);
    }

    /**
     * Lookups run only once; a missing class or method leaves its handle null for good and is
     * never retried.
     */
    private static MethodHandle handle() {
        if (!resolved) {
            synchronized (TabListGate.class) {
                if (!resolved) {
                    try {
                        ownsHud = MethodHandles.publicLookup().findStatic(
                                Class.forName("com.dbchampions.core.client.hud.ChampionsTabList"),
                                "ownsHud", MethodType.methodType(boolean.class));
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        ownsHud = null;
                    }
                    try {
                        deathCard = MethodHandles.publicLookup().findStatic(
                                Class.forName("com.dbchampions.core.client.death.DeathCards"),
                                "ownsHud", MethodType.methodType(boolean.class));
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        deathCard = null;
                    }
                    // Set last so readers outside the lock never see a half-resolved state.
                    resolved = true;
                }
            }
        }
        return ownsHud;
    }
}
