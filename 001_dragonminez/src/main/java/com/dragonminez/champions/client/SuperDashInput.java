/*
 * Turns two quick Super Dash taps into a dash request for the server. handleTap times each tap
 * against a 50–650 ms window kept in the shared lastTapMillis and, on a valid second tap, calls
 * tryStart. tryStart checks input permission, stagger state and skill level, picks a mode and a
 * target, then sends a fight input and a dash request. reset clears the pending tap whenever input
 * is blocked or no character exists, so a stale first tap cannot pair with a later one.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsStagger;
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
  private static final long MIN_DOUBLE_TAP_MILLIS = 50L;
  private static final long MAX_DOUBLE_TAP_MILLIS = 650L;

  /**
   * Time of the pending first tap; 0 means none is pending.
   */
  private static long lastTapMillis;

  private SuperDashInput() {}

  /** Records a tap; a second tap within the double-tap window starts a Super Dash. */
  public static boolean handleTap(LocalPlayer player, StatsData stats) {
    if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(Minecraft.m_91087_())) {
      ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
      reset();
      return false;
    }
    if (player == null || stats == null || !stats.getStatus().isHasCreatedCharacter()) {
      reset();
      return false;
    }
    long now = System.currentTimeMillis();
    // With no pending tap the interval is Long.MAX_VALUE, so the tap is stored as a first tap.
    // Example: taps at 1000 and 1300 ms give 300, which starts a dash; a 20 ms gap just restarts
    // the pair.
    long interval = lastTapMillis == 0L ? Long.MAX_VALUE : now - lastTapMillis;
    if (interval < MIN_DOUBLE_TAP_MILLIS || interval > MAX_DOUBLE_TAP_MILLIS) {
      lastTapMillis = now;
      return false;
    }
    // Cleared before tryStart so a third tap begins a new pair instead of pairing with the second.
    lastTapMillis = 0L;
    return tryStart(player, stats, interval);
  }

  /** Forgets a pending first tap. */
  public static void reset() {
    lastTapMillis = 0L;
  }

  /**
   * The window is checked again here because callers pass the interval directly.
   */
  public static boolean tryStart(LocalPlayer player, StatsData stats, long tapIntervalMillis) {
    if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(Minecraft.m_91087_())) return false;
    if (ChampionsStagger.carregando(player)) return false;
    if (player == null || stats == null
            || tapIntervalMillis < MIN_DOUBLE_TAP_MILLIS
            || tapIntervalMillis > MAX_DOUBLE_TAP_MILLIS
            || stats.getSkills().getSkillLevel("superdash") < 1) {
      return false;
    }
    Minecraft mc = Minecraft.m_91087_();

    // With Fly active in flight mode 0, the forward arc and the crouch flag are not used.
    boolean passiveFlightCandidate = stats.getSkills().isSkillActive("fly")
            && stats.getStatus().getFlightMode() == 0;
    SuperDashMode mode = selectedMode(mc, passiveFlightCandidate);
    // Blind side needs Super Dash level 2.
    if (mode.isBlindSide() && stats.getSkills().getSkillLevel("superdash") < 2) {
      mode = SuperDashMode.STRAIGHT;
      AmeacaClient.carimbo("gui.dragonminez.ameaca.recusa.blind_side");
    }
    int targetEntityId = SuperDashTargeting.pickTarget(mc, mode.isBlindSide());
    SuperDashClientState.prepareTakeoff();
    // Whether the key is still held goes both to the server and to the client dash state.
    boolean holdUp = KeyBinds.SUPER_DASH.m_90857_();
    NetworkHandler.sendToServer(new FightInputC2S(19, holdUp ? 1 : 0));
    SuperDashClientState.pedido(holdUp);
    NetworkHandler.sendToServer(new SuperDashRequestC2S(targetEntityId, mode,
            player.m_6047_() && !passiveFlightCandidate));
    return true;
  }

  private static SuperDashMode selectedMode(Minecraft mc, boolean passiveFlightCandidate) {
    // The first held key wins, so the check order sets priority when several are pressed.
    if (mc.f_91066_.f_92089_.m_90857_()) return SuperDashMode.BLIND_SIDE;
    if (mc.f_91066_.f_92086_.m_90857_()) return SuperDashMode.LEFT_ARC;
    if (mc.f_91066_.f_92088_.m_90857_()) return SuperDashMode.RIGHT_ARC;
    if (!passiveFlightCandidate && mc.f_91066_.f_92085_.m_90857_()) {
      return SuperDashMode.FORWARD_ARC;
    }
    return SuperDashMode.STRAIGHT;
  }
}
