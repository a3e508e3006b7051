/*
 * Carries dragon radar signals from the server to the client: an Earth list, a Namek list and an
 * ordered map from set id to block positions. The private writePositions and readPositions helpers
 * write and read each list as a count followed by its positions, and encode and decode must visit
 * the parts in the same order. The constructor copies every list and turns null into an empty
 * list, and decode rebuilds the message through it. handle queues the work on the client and gives
 * only the set map to RadarRenderEvent.setSignals.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.events.RadarRenderEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * What the player's dragon radar shows: the signal positions of each dragon ball set, with the
 * Earth and Namek sets also carried on their own.
 */
public class RadarSyncS2C {
    private static final int SET_CAP = 64;

    private final List<BlockPos> earth;
    private final List<BlockPos> namek;
    private final Map<String, List<BlockPos>> sets;

    public RadarSyncS2C(List<BlockPos> earth, List<BlockPos> namek, Map<String, List<BlockPos>> sets) {
        this.earth = earth == null ? List.of() : List.copyOf(earth);
        this.namek = namek == null ? List.of() : List.copyOf(namek);
        // A LinkedHashMap keeps the caller's order of sets, so encode writes them in that order
        // and decode keeps the order they arrive in.
        Map<String, List<BlockPos>> copy = new LinkedHashMap<>();
        // A set with a null position list is still sent, as an empty list.
        if (sets != null) sets.forEach((id, positions) -> copy.put(id, positions == null ? List.of() : List.copyOf(positions)));
        this.sets = copy;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(RadarSyncS2C msg, FriendlyByteBuf buf) {
        writePositions(buf, msg.earth);
        writePositions(buf, msg.namek);
        buf.m_130130_(msg.sets.size());
        for (Map.Entry<String, List<BlockPos>> entry : msg.sets.entrySet()) {
            buf.m_130072_(entry.getKey(), SET_CAP);
            writePositions(buf, entry.getValue());
        }
    }

    public static RadarSyncS2C decode(FriendlyByteBuf buf) {
        List<BlockPos> earth = readPositions(buf);
        List<BlockPos> namek = readPositions(buf);
        int count = buf.m_130242_();
        Map<String, List<BlockPos>> sets = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String id = buf.m_130136_(SET_CAP);
            // If the same id arrives twice, the later list replaces the earlier one.
            sets.put(id, readPositions(buf));
        }
        return new RadarSyncS2C(earth, namek, sets);
    }

    private static void writePositions(FriendlyByteBuf buf, List<BlockPos> positions) {
        buf.m_130130_(positions.size());
        for (BlockPos pos : positions) buf.m_130064_(pos);
    }

    private static List<BlockPos> readPositions(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The count comes from the wire, so it only sizes the list up to 256. A count of 1000
        // starts at capacity 256, and the list grows as positions are read.
        List<BlockPos> positions = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) positions.add(buf.m_130135_());
        return positions;
    }

    public static void handle(RadarSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RadarRenderEvent.setSignals(msg.sets)));
        ctx.get().setPacketHandled(true);
    }
}
