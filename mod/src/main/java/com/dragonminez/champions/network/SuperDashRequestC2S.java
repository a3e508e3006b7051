/*
 * A client asks the server to start a super dash toward an entity id, with a mode and a
 * hard-launch flag. On the server the acting player comes from FusionControls.combat, and the
 * request goes to SuperDashService.request.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fusion.FusionControls;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SuperDashRequestC2S(int targetEntityId, SuperDashMode mode, boolean hardLaunch) {
    /**
     * hardLaunch defaults to false.
     */
    public SuperDashRequestC2S(int targetEntityId, SuperDashMode mode) { this(targetEntityId, mode, false); }
    /**
     * The mode is read as one unsigned byte and mapped through SuperDashMode.fromNetwork, in the
     * same field order encode uses.
     */
    public SuperDashRequestC2S(FriendlyByteBuf b) { this(b.m_130242_(), SuperDashMode.fromNetwork(b.readUnsignedByte()), b.readBoolean()); }
    /**
     * A null mode goes out as STRAIGHT's network id.
     */
    public void encode(FriendlyByteBuf b) { b.m_130130_(targetEntityId); b.writeByte(mode == null ? SuperDashMode.STRAIGHT.networkId() : mode.networkId()); b.writeBoolean(hardLaunch); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context c = contextSupplier.get();
        // The sender is looked up inside the queued task, and a null result from
        // FusionControls.combat drops the request.
        c.enqueueWork(() -> { ServerPlayer player = FusionControls.combat(c.getSender()); if (player != null) SuperDashService.request(player, targetEntityId, mode, hardLaunch); });
        c.setPacketHandled(true);
    }
}
