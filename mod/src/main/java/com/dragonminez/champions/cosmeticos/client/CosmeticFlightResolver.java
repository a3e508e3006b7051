package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.events.FlySkillEvent;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Maps a player's flight state to a wing mode for cosmetic accessories.
 * The default resolver reads DragonMineZ flight state; another one can be set with {@link #install}.
 * Any failure or null result falls back to REST.
 */
public final class CosmeticFlightResolver {
    private CosmeticFlightResolver() {
    }

    private static Function<AbstractClientPlayer, CosmeticNativePreviewScope.WingMode> resolver =
            CosmeticFlightResolver::dmz;

    public static void install(Function<AbstractClientPlayer, CosmeticNativePreviewScope.WingMode> custom) {
        // A null resolver is rejected here, so resolve never calls a null function.
        resolver = Objects.requireNonNull(custom);
    }

    public static CosmeticNativePreviewScope.WingMode resolve(AbstractClientPlayer player) {
        try {
            // A null result, a runtime error or a linkage error all give REST, so a faulty
            // resolver cannot break rendering.
            return Objects.requireNonNullElse(resolver.apply(player), CosmeticNativePreviewScope.WingMode.REST);
        } catch (RuntimeException | LinkageError ruptura) {
            return CosmeticNativePreviewScope.WingMode.REST;
        }
    }

    private static CosmeticNativePreviewScope.WingMode dmz(AbstractClientPlayer player) {
        // Counts as flying with ability flight, elytra gliding or DragonMineZ flight.
        boolean flying = player.m_150110_().f_35935_ || player.m_21255_()
                || player instanceof IPlayerAnimatable animatable && animatable.dragonminez$isFlying();
        // Fast flight wins before the flying check, giving FORWARD even if no flying flag is set.
        if (FlySkillEvent.getInstance().isFlyingFast(player)) return CosmeticNativePreviewScope.WingMode.FORWARD;
        return flying ? CosmeticNativePreviewScope.WingMode.HOVER : CosmeticNativePreviewScope.WingMode.REST;
    }
}
