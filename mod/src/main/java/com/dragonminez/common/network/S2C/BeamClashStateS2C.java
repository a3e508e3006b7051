package com.dragonminez.common.network.S2C;

import com.dragonminez.client.clash.ClientBeamClashState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The beam clash as the receiving player sees it: whether it runs, where the timing marker is
 * (0 to 1), the window a press must land in, the player's advantage, the colour of the player's
 * side and the opponent's entity id.
 */
public class BeamClashStateS2C {
    private final boolean active;
    private final float phase;
    private final float windowStart;
    private final float windowEnd;
    private final float advantage;
    private final int color;
    private final int opponentId;

    public BeamClashStateS2C(boolean active, float phase, float windowStart, float windowEnd, float advantage,
            int color, int opponentId) {
        this.active = active;
        this.phase = phase;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.advantage = advantage;
        this.color = color;
        this.opponentId = opponentId;
    }

    /** The clash is over for the receiving player. */
    public static BeamClashStateS2C inactive() {
        return new BeamClashStateS2C(false, 0.0F, 0.0F, 0.0F, 0.0F, 0, -1);
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(BeamClashStateS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.phase);
        buf.writeFloat(msg.windowStart);
        buf.writeFloat(msg.windowEnd);
        buf.writeFloat(msg.advantage);
        buf.writeInt(msg.color);
        buf.writeInt(msg.opponentId);
    }

    public static BeamClashStateS2C decode(FriendlyByteBuf buf) {
        return new BeamClashStateS2C(buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readInt(), buf.readInt());
    }

    public static void handle(BeamClashStateS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (!msg.active || player == null) {
                ClientBeamClashState.stop();
                return;
            }
            // The receiving player is the first side; its advantage (0 to 1) is how far the meeting
            // point stands towards the opponent.
            if (!ClientBeamClashState.involves(player.m_19879_()) || ClientBeamClashState.secondId() != msg.opponentId) {
                ClientBeamClashState.start(player.m_19879_(), msg.opponentId);
            }
            ClientBeamClashState.setPosition(msg.advantage * 2.0 - 1.0);
        }));
        ctx.get().setPacketHandled(true);
    }
}
