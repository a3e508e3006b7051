/*
 * Carries one fusion-cinematic event from server to client. The encoder writes the fields in a
 * fixed order, and the buffer constructor reads them back in that same order. The handler then
 * queues the decoded event onto the main thread, where it reaches FusionCinematicClient.accept
 * only on the client side.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.fusion.client.FusionCinematicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client fusion-cinematic events. */
public record FusionCinematicS2C(
        long id, int type, int phase,
        int leftId, int rightId, int leaderId,
        double cx, double cy, double cz, float yaw,
        String fusionName, int color,
        int earringLeader, int earringPartner) {

    /**
     * Values for the type field, naming the fusion kind the cinematic shows.
     */
    public static final int METAMORU = 0;
    public static final int POTARA = 1;

    /**
     * Values for the phase field, one for each stage or outcome of a cinematic.
     */
    public static final int START = 0;
    public static final int CONTACT = 1;
    public static final int FUSE = 2;
    public static final int END = 3;
    public static final int CANCEL = 4;
    public static final int INTRO = 5;
    public static final int START_SCARE = 6;
    public static final int START_COMPACT = 7;
    public static final int FAIL = 8;

    /**
     * Reads the fields in exactly the order encode writes them; if one side changes alone, every
     * later field is misread. The name is read with the same 64 limit the encoder uses.
     */
    public FusionCinematicS2C(FriendlyByteBuf b) {
        this(b.readLong(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.m_130136_(64), b.readInt(), b.readInt(), b.readInt());
    }

    public static void encode(FusionCinematicS2C m, FriendlyByteBuf b) {
        b.writeLong(m.id);
        b.m_130130_(m.type);
        b.m_130130_(m.phase);
        b.m_130130_(m.leftId);
        b.m_130130_(m.rightId);
        b.m_130130_(m.leaderId);
        b.writeDouble(m.cx);
        b.writeDouble(m.cy);
        b.writeDouble(m.cz);
        b.writeFloat(m.yaw);
        // This 64 must match the limit used when decoding fusionName.
        b.m_130072_(m.fusionName, 64);
        b.writeInt(m.color);
        b.writeInt(m.earringLeader);
        b.writeInt(m.earringPartner);
    }

    public static void handle(FusionCinematicS2C m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work runs on the main thread. DistExecutor keeps FusionCinematicClient from being
        // touched when the packet is handled outside the client.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FusionCinematicClient.accept(m)));
        c.setPacketHandled(true);
    }
}
