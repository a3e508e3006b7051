package com.dragonminez.client.flight;

import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Investidas no voo de combate: um toque pede ao servidor uma investida na direção segurada (de
 * lado, para trás, ou para a frente quando nada está segurado); aceita pelo servidor, o jogador
 * local é empurrado nessa direção na hora, para a investida parecer imediata.
 */
public final class CombatFlightHandler {
    /** Speed of the dash push, in blocks per tick. */
    public static final double SPEED = 1.6;

    private CombatFlightHandler() {
    }

    /** The dash's direction in the player's frame: x to the right, y up, z forward. */
    public static Vec3 direction(boolean back, int side, int vertical) {
        double z = back ? -1.0 : (side == 0 && vertical == 0 ? 1.0 : 0.0);
        Vec3 v = new Vec3(side, vertical, z);
        return v.m_82553_() < 1.0E-6 ? new Vec3(0, 0, 1) : v.m_82541_();
    }

    /** Asks the server for a dash; false when the player cannot (stunned or no stats). */
    public static boolean dash(LocalPlayer player, StatsData data, boolean back, int side, int vertical) {
        if (player == null || data == null || data.getStatus().isStunEffect() || data.getStatus().isKnockedDown()) {
            return false;
        }
        Vec3 d = direction(back, side, vertical);
        NetworkHandler.sendToServer(new DashC2S((float) d.f_82479_, (float) d.f_82481_, false));
        return true;
    }

    /** The server's answer: an accepted dash pushes the player along the direction held now. */
    public static void dashAnswer(LocalPlayer player, StatsData data, boolean accepted, boolean back, int side, int vertical) {
        if (!accepted || player == null) {
            return;
        }
        Vec3 d = direction(back, side, vertical);
        double yaw = Math.toRadians(player.m_146908_());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Player frame to world: forward is (-sin, cos), right is (-cos, -sin).
        double wx = d.f_82481_ * -sin - d.f_82479_ * cos;
        double wz = d.f_82481_ * cos - d.f_82479_ * sin;
        player.m_20256_(new Vec3(wx * SPEED, d.f_82480_ * SPEED, wz * SPEED));
    }
}
