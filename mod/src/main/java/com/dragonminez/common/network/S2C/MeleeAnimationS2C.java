/*
 * Carries one melee swing from the server to the client: the entity id, the animation name, the
 * hand and the playback speed. The constructor normalises its inputs, and decode rebuilds the
 * message through that constructor. handle queues the work on the client and passes the fields to
 * ClientPacketHandler.handleMeleeAnimation.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A melee swing to show on an entity: the attack's animation, the hand it comes from and the
 * speed the clip plays at.
 */
public class MeleeAnimationS2C {
    /**
     * Both encode and decode pass this cap, so an animation name longer than it cannot be sent or
     * read.
     */
    private static final int ANIMATION_CAP = 128;

    private final int entityId;
    private final String animation;
    private final boolean offHand;
    private final float speed;

    public MeleeAnimationS2C(int entityId, String animation, boolean offHand, float speed) {
        this.entityId = entityId;
        // A null name is sent as an empty string, so encode never gets null.
        this.animation = animation == null ? "" : animation;
        this.offHand = offHand;
        // Any non-finite or non-positive speed falls back to normal speed: 0, -2 or NaN all become
        // 1.0.
        this.speed = Float.isFinite(speed) && speed > 0.0F ? speed : 1.0F;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(MeleeAnimationS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130072_(msg.animation, ANIMATION_CAP);
        buf.writeBoolean(msg.offHand);
        buf.writeFloat(msg.speed);
    }

    /**
     * The speed goes back through the constructor, so a received speed of 0 is still played at
     * 1.0.
     */
    public static MeleeAnimationS2C decode(FriendlyByteBuf buf) {
        return new MeleeAnimationS2C(buf.m_130242_(), buf.m_130136_(ANIMATION_CAP), buf.readBoolean(), buf.readFloat());
    }

    public static void handle(MeleeAnimationS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientPacketHandler.handleMeleeAnimation(msg.entityId, msg.animation, msg.offHand, msg.speed)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
