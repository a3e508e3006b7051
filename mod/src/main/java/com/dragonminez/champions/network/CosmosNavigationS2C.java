package com.dragonminez.champions.network;

import com.dragonminez.champions.client.CosmosNavigationClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * State of the player's space navigation: whether it runs, why it stopped, the world and body of
 * the route, the moving entity (-1 = the player itself), its position and motion, and the distance
 * still to go.
 */
public record CosmosNavigationS2C(boolean active, String reason, String dimension, String bodyId, int vehicleId,
                                  double x, double y, double z, double motionX, double motionY, double motionZ,
                                  double remaining) {

    public CosmosNavigationS2C(FriendlyByteBuf b) {
        this(b.readBoolean(), b.m_130136_(64), b.m_130136_(128), b.m_130136_(128), b.readInt(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble());
    }

    public static void encode(CosmosNavigationS2C p, FriendlyByteBuf b) {
        b.writeBoolean(p.active);
        b.m_130072_(p.reason, 64);
        b.m_130072_(p.dimension, 128);
        b.m_130072_(p.bodyId, 128);
        b.writeInt(p.vehicleId);
        b.writeDouble(p.x);
        b.writeDouble(p.y);
        b.writeDouble(p.z);
        b.writeDouble(p.motionX);
        b.writeDouble(p.motionY);
        b.writeDouble(p.motionZ);
        b.writeDouble(p.remaining);
    }

    public static void handle(CosmosNavigationS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CosmosNavigationClient.accept(p)));
        ctx.setPacketHandled(true);
    }
}
