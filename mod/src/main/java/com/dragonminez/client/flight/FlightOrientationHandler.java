package com.dragonminez.client.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Enquanto o jogador voa rápido, o mouse guia a direção do voo: o deslocamento vira o corpo
 * direto, com a inclinação limitada a reto para cima ou para baixo, e a virada inclina a câmera
 * pelo {@link FlightRollHandler}. Sair do voo rápido zera a orientação.
 */
public final class FlightOrientationHandler {
    /** Mouse delta to degrees, the vanilla turn factor. */
    public static final double MOUSE_TO_DEGREES = 0.15;

    private FlightOrientationHandler() {
    }

    /** Turns the player by the mouse delta and banks the camera with the yaw turn. */
    public static void applyMouseDelta(Player player, double yawDelta, double pitchDelta) {
        if (player == null) {
            return;
        }
        float dYaw = (float) (yawDelta * MOUSE_TO_DEGREES);
        float dPitch = (float) (pitchDelta * MOUSE_TO_DEGREES);
        float yaw = player.m_146908_() + dYaw;
        float pitch = Mth.m_14036_(player.m_146909_() + dPitch, -90.0F, 90.0F);
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.f_19859_ += dYaw;
        player.f_19860_ = Mth.m_14036_(player.f_19860_ + dPitch, -90.0F, 90.0F);
        FlightRollHandler.addYaw(dYaw);
    }

    /** Back to the vanilla turn: the bank is cleared. */
    public static void reset() {
        FlightRollHandler.reset();
    }
}
