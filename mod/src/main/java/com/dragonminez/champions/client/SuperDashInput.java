/*
 * Detects a double tap of the Super Dash key and turns it into a dash request to the server.
 * handleTap keeps the time of the last unpaired tap in shared static state and passes a qualifying
 * interval to tryStart. tryStart checks skill level, picks a mode from the held movement keys and
 * a target through SuperDashTargeting, then sends the key-held state and the request.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.network.SuperDashRequestC2S;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class SuperDashInput {
    /**
     * Two taps count as a double tap only when 50 to 650 ms apart, inclusive at both ends.
     */
    private static final long MIN_DOUBLE_TAP_MILLIS = 50L;
    private static final long MAX_DOUBLE_TAP_MILLIS = 650L;
    /**
     * Zero means no unpaired tap is waiting.
     */
    private static long lastTapMillis;

    private SuperDashInput() {
    }

    public static boolean handleTap(LocalPlayer player, StatsData data) {
        // When gameplay input is blocked, queued clicks are dropped and the pending tap is
        // forgotten, so a tap made behind a screen cannot pair with a later one.
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(Minecraft.m_91087_())) {
            ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
            reset();
            return false;
        }
        if (player == null || data == null || !data.getStatus().isHasCreatedCharacter()) {
            reset();
            return false;
        }
        long now = System.currentTimeMillis();
        // With no earlier tap, the interval becomes Long.MAX_VALUE, so this tap is only stored.
        // Taps at 1000 and 1300 ms give 300, which starts a dash.
        long interval = lastTapMillis == 0L ? Long.MAX_VALUE : now - lastTapMillis;
        if (interval < MIN_DOUBLE_TAP_MILLIS || interval > MAX_DOUBLE_TAP_MILLIS) {
            // A tap that falls outside the window, such as 30 ms or 900 ms after the last, becomes
            // the new first tap.
            lastTapMillis = now;
            return false;
        }
        // Clearing the stored time means a third quick tap begins a new pair instead of firing
        // again.
        lastTapMillis = 0L;
        return tryStart(player, data, interval);
    }

    public static void reset() {
        lastTapMillis = 0L;
    }

    public static boolean tryStart(LocalPlayer player, StatsData data, long intervalMillis) {
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(Minecraft.m_91087_())) {
            return false;
        }
        // The window is checked again here because tryStart is public and can be called without
        // handleTap.
        if (player == null
                || data == null
                || intervalMillis < MIN_DOUBLE_TAP_MILLIS
                || intervalMillis > MAX_DOUBLE_TAP_MILLIS
                || data.getSkills().getSkillLevel("superdash") < 1) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // With busca true, the forward arc is never chosen and the crouch flag sent below is
        // forced to false.
        boolean busca = data.getSkills().isSkillActive("fly") && data.getStatus().getFlightMode() == 0;
        SuperDashMode mode = selectedMode(minecraft, busca);
        // Blind side needs superdash level 2. At level 1 the dash still goes ahead as STRAIGHT,
        // and the refusal key is passed to AmeacaClient.carimbo.
        if (mode.isBlindSide() && data.getSkills().getSkillLevel("superdash") < 2) {
            mode = SuperDashMode.STRAIGHT;
            AmeacaClient.carimbo("gui.dragonminez.ameaca.recusa.blind_side");
        }

        int target = SuperDashTargeting.pickTarget(minecraft, mode.isBlindSide());
        SuperDashClientState.prepareTakeoff();
        boolean segurando = KeyBinds.SUPER_DASH.m_90857_();
        // Informa ao servidor se a tecla do Super Dash continua segurada.
        NetworkHandler.sendToServer(new FightInputC2S(19, segurando ? 1 : 0));
        SuperDashClientState.pedido(segurando);
        NetworkHandler.sendToServer(new SuperDashRequestC2S(target, mode, player.m_6047_() && !busca));
        return true;
    }

    private static SuperDashMode selectedMode(Minecraft minecraft, boolean busca) {
        // Keys are checked in a fixed priority, so the first held one wins: blind side, then left
        // arc, then right arc, then forward arc.
        if (minecraft.f_91066_.f_92089_.m_90857_()) return SuperDashMode.BLIND_SIDE;
        if (minecraft.f_91066_.f_92086_.m_90857_()) return SuperDashMode.LEFT_ARC;
        if (minecraft.f_91066_.f_92088_.m_90857_()) return SuperDashMode.RIGHT_ARC;
        if (!busca && minecraft.f_91066_.f_92085_.m_90857_()) return SuperDashMode.FORWARD_ARC;
        return SuperDashMode.STRAIGHT;
    }
}
