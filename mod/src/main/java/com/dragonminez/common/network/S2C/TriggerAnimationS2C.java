/*
 * Sends a player animation change from server to client and plays it through the player's
 * animation interface. encode and decode keep one field order: UUID, enum, varint state, fixed int
 * duration, then the capped name. Changing one means changing the other. On the client, handle
 * looks up the player by UUID in the current level. It does nothing when there is no level or the
 * player is not animatable.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.animation.IPlayerAnimatable;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts or stops a player animation on the clients that see the player: its kind, a state
 * (1 playing, 0 stopped), how long it plays (-1 until stopped) and the animation's name, empty
 * for the kind's default.
 */
public class TriggerAnimationS2C {
    /**
     * Longest animation name allowed. Writing a longer name fails encoding, and an incoming longer
     * one fails decoding.
     */
    private static final int ANIMATION_CAP = 128;

    public enum AnimationType {
        KI_ANIMATION,
        KI_ANIMATION_STOP
    }

    private final UUID playerUuid;
    private final AnimationType type;
    private final int state;
    private final int durationTicks;
    private final String animation;

    public TriggerAnimationS2C(UUID playerUuid, AnimationType type, int state) {
        // The short form has no duration or name. It passes -1 and an empty name, so a playing
        // animation runs until stopped with the kind's default.
        this(playerUuid, type, state, -1, "");
    }

    public TriggerAnimationS2C(UUID playerUuid, AnimationType type, int state, int durationTicks, String animation) {
        this.playerUuid = playerUuid == null ? new UUID(0L, 0L) : playerUuid;
        // A null type falls back to KI_ANIMATION_STOP, which handle turns into the default
        // animation.
        this.type = type == null ? AnimationType.KI_ANIMATION_STOP : type;
        this.state = state;
        this.durationTicks = durationTicks;
        this.animation = animation == null ? "" : animation;
    }

    public static void encode(TriggerAnimationS2C msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerUuid);
        buf.m_130068_(msg.type);
        buf.m_130130_(msg.state);
        buf.writeInt(msg.durationTicks);
        buf.m_130072_(msg.animation, ANIMATION_CAP);
    }

    public static TriggerAnimationS2C decode(FriendlyByteBuf buf) {
        return new TriggerAnimationS2C(buf.m_130259_(), buf.m_130066_(AnimationType.class), buf.m_130242_(),
                buf.readInt(), buf.m_130136_(ANIMATION_CAP));
    }

    public static void handle(TriggerAnimationS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            Player player = level == null ? null : level.m_46003_(msg.playerUuid);
            // The animation interface has no stop: a stop is the kind's default (empty) animation.
            if (player instanceof IPlayerAnimatable animatable) {
                // Plays only for KI_ANIMATION with state 1. For example, KI_ANIMATION with state
                // 0, or any KI_ANIMATION_STOP, passes an empty name and false. The flag is true
                // only while playing with a negative duration, such as -1.
                boolean playing = msg.type == AnimationType.KI_ANIMATION && msg.state == 1;
                animatable.dragonminez$playKiAnimation(playing ? msg.animation : "", playing && msg.durationTicks < 0);
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
