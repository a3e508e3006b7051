/*
 * Tells the client either that no surface cell is active or which cell of a dimension applies,
 * given by x, z, radius and build radius. The fields are written and read in the same order.
 * handle runs on the main thread and either records the cell in CosmosEntityGeometry or clears it.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record CosmosSurfaceTopologyS2C(boolean active, String dimension, int x, int z,
                                       int radius, int buildRadius) {

    public CosmosSurfaceTopologyS2C(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.m_130136_(256), buffer.readInt(), buffer.readInt(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    /**
     * When active is false the other fields carry no meaning, because handle then only clears the
     * client cell.
     */
    public static CosmosSurfaceTopologyS2C inactive() {
        return new CosmosSurfaceTopologyS2C(false, "", 0, 0, 0, 0);
    }

    public static void encode(CosmosSurfaceTopologyS2C value, FriendlyByteBuf buffer) {
        buffer.writeBoolean(value.active());
        buffer.m_130072_(value.dimension(), 256);
        buffer.writeInt(value.x());
        buffer.writeInt(value.z());
        buffer.m_130130_(value.radius());
        buffer.m_130130_(value.buildRadius());
    }

    public static void handle(CosmosSurfaceTopologyS2C value, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (value.active()) {
                CosmosEntityGeometry.acceptClientCell(value.dimension(), value.x(), value.z(),
                        value.radius(), value.buildRadius());
            } else {
                CosmosEntityGeometry.clearClientCell();
            }
        });
        context.setPacketHandled(true);
    }
}
