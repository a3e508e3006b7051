/*
 * Carries one phase of a prestige cinematic (START, END or CANCEL), together with the player
 * entity id, position, yaw, level, a float named lost, and a reward name, color and presence flag.
 * The client passes it to PrestigeCinematicClient.accept. Decoding runs through a constructor
 * whose argument order mirrors encode.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.prestige.client.PrestigeCinematicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PrestigeCinematicS2C(long id, int phase, int playerId, double x, double y, double z, float yaw, int level, float lost, String rewardName, int rewardColor, boolean hasReward) {
    /**
     * decode does not check phase against these constants, so any integer read is passed on to the
     * client.
     */
    public static final int START = 0, END = 1, CANCEL = 2;
    /**
     * Java evaluates constructor arguments left to right, which is what keeps these reads in the
     * same order encode writes the fields.
     */
    public PrestigeCinematicS2C(FriendlyByteBuf b) {
        this(b.readLong(), b.m_130242_(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.m_130242_(), b.readFloat(), b.m_130136_(128), b.readInt(), b.readBoolean());
    }
    public static void encode(PrestigeCinematicS2C m, FriendlyByteBuf b) {
        b.writeLong(m.id); b.m_130130_(m.phase); b.m_130130_(m.playerId); b.writeDouble(m.x); b.writeDouble(m.y);
        // rewardName is written even when hasReward is false, and its 128 limit matches the limit
        // decode reads with.
        b.writeDouble(m.z); b.writeFloat(m.yaw); b.m_130130_(m.level); b.writeFloat(m.lost); b.m_130072_(m.rewardName, 128);
        b.writeInt(m.rewardColor); b.writeBoolean(m.hasReward);
    }
    public static void handle(PrestigeCinematicS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor confines the call to the client, so the client-side class is only reached
        // there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PrestigeCinematicClient.accept(m)));
        context.setPacketHandled(true);
    }
}
