/*
 * Tells the client its surface position has been wrapped by the offset dx, dz and gives the
 * velocity to apply, or asks for a revert instead. A packet with zero offset and no revert counts
 * as a plain confirmation, which confirmed builds. The four fields are written and read in the
 * same order. handle passes the packet to CosmosSurfaceWrapClient.prepare on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.CosmosSurfaceWrapClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CosmosSurfaceWrapS2C(int dx, int dz, Vec3 velocity, boolean revert) {

    public static CosmosSurfaceWrapS2C confirmed(Vec3 velocity) {
        return new CosmosSurfaceWrapS2C(0, 0, velocity, false);
    }

    /**
     * For example, (0, 0, v, false) is a confirmation, while (0, 0, v, true) and (16, 0, v, false)
     * are not.
     */
    public boolean confirmation() {
        return dx == 0 && dz == 0 && !revert;
    }

    public static CosmosSurfaceWrapS2C decode(FriendlyByteBuf buffer) {
        return new CosmosSurfaceWrapS2C(buffer.readInt(), buffer.readInt(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readBoolean());
    }

    public static void encode(CosmosSurfaceWrapS2C packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.dx);
        buffer.writeInt(packet.dz);
        // A null velocity is written as Vec3.f_82478_, so encode never dereferences null and
        // decode always yields a vector.
        Vec3 velocity = packet.velocity == null ? Vec3.f_82478_ : packet.velocity;
        buffer.writeDouble(velocity.f_82479_);
        buffer.writeDouble(velocity.f_82480_);
        buffer.writeDouble(velocity.f_82481_);
        buffer.writeBoolean(packet.revert);
    }

    public static void handle(CosmosSurfaceWrapS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CosmosSurfaceWrapClient.prepare(packet)));
        ctx.setPacketHandled(true);
    }
}
