/*
 * Carries one server-to-client visual update for a mission tracker, map marker or toast, chosen by
 * Kind. The server builds it from text, progress values and a MissionMarker, clamping and
 * truncating them. encode writes the fixed fields plus a marker block only for MARKER_SHOW, and
 * the buffer constructor reads them back in the same order. handle then passes the decoded message
 * to ChampionsVisualClientState.apply on the client thread, where the accessors and marker()
 * expose the values.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.client.ChampionsVisualClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ChampionsVisualS2C {

    /**
     * TOAST_CLEAR is the default value the decoder hands to ChampionsVisualPacketCodec.readEnum.
     */
    public enum Kind {TRACKER_TASK, TRACKER_REMOVE, TRACKER_CLEAR, MARKER_SHOW, MARKER_REMOVE, MARKER_CLEAR, TOAST_SHOW, TOAST_REMOVE, TOAST_CLEAR}

    private final Kind kind;
    private final String id;
    private final String title;
    private final String description;
    private final int progress;
    private final int required;
    private final boolean completed;
    private final boolean failed;
    private final int duration;
    private final boolean entity;
    private final UUID entityId;
    private final String dimension;
    private final double x;
    private final double y;
    private final double z;
    private final int color;
    private final String icon;
    private final boolean beam;
    private final double arrivalRadius;

    /**
     * Every value is normalized before it is stored: strings are cut to 96, 256 and 256
     * characters, with null becoming empty. A null marker yields the same field defaults the
     * decoder uses when no marker block arrives, so both cases give identical fields.
     */
    public ChampionsVisualS2C(Kind kind, String id, String title, String description, int progress, int required,
                              boolean completed, boolean failed, MissionMarker marker, int duration) {
        this.kind = kind;
        this.id = limit(id, 96);
        this.title = limit(title, 256);
        this.description = limit(description, 256);
        // Progress is clamped to 0..1,000,000 and required to 1..1,000,000, so required is never
        // zero; for example progress -5 becomes 0 and required 0 becomes 1.
        this.progress = Math.max(0, Math.min(1_000_000, progress));
        this.required = Math.max(1, Math.min(1_000_000, required));
        this.completed = completed;
        this.failed = failed;
        // Duration is held within 20..1200 (20 * 60): 5 becomes 20 and 5000 becomes 1200.
        this.duration = Math.max(20, Math.min(20 * 60, duration));
        // entity is true only when a marker exists and reports isEntity(). encode uses it to
        // choose between sending the entity UUID and sending the dimension and position.
        this.entity = marker != null && marker.isEntity();
        this.entityId = marker == null ? null : marker.entityId();
        this.dimension = marker == null || marker.dimension() == null ? "" : limit(marker.dimension(), 128);
        this.x = marker == null ? 0 : marker.x();
        this.y = marker == null ? 0 : marker.y();
        this.z = marker == null ? 0 : marker.z();
        this.color = marker == null ? 0xFFB52E : marker.color();
        this.icon = marker == null ? "minecraft:compass" : limit(marker.icon(), 128);
        this.beam = marker != null && marker.beam();
        this.arrivalRadius = marker == null ? 2 : marker.arrivalRadius();
    }

    /**
     * Reads fields in exactly the order encode writes them. The marker flag gates every later
     * marker read, and inside the block the entity flag picks either the UUID or the dimension and
     * three coordinates, so both sides must keep this branching identical.
     */
    public ChampionsVisualS2C(FriendlyByteBuf buffer) {
        kind = ChampionsVisualPacketCodec.readEnum(buffer, Kind.class, Kind.TOAST_CLEAR);
        id = buffer.m_130136_(96);
        title = buffer.m_130136_(256);
        description = buffer.m_130136_(256);
        progress = buffer.m_130242_();
        required = buffer.m_130242_();
        completed = buffer.readBoolean();
        failed = buffer.readBoolean();
        duration = buffer.m_130242_();
        var hasMarker = buffer.readBoolean();
        // With no marker block this short-circuits without reading. entity stays false and the
        // fields below take the same defaults as the server constructor's null-marker case.
        entity = hasMarker && buffer.readBoolean();
        entityId = hasMarker && entity ? buffer.m_130259_() : null;
        dimension = hasMarker && !entity ? buffer.m_130136_(128) : "";
        x = hasMarker && !entity ? buffer.readDouble() : 0;
        y = hasMarker && !entity ? buffer.readDouble() : 0;
        z = hasMarker && !entity ? buffer.readDouble() : 0;
        // Color, icon, beam and arrival radius are sent for both entity and positional markers, so
        // they are read whenever the block exists.
        color = hasMarker ? buffer.readInt() : 0xFFB52E;
        icon = hasMarker ? buffer.m_130136_(128) : "minecraft:compass";
        beam = hasMarker && buffer.readBoolean();
        arrivalRadius = hasMarker ? buffer.readDouble() : 2;
    }

    /**
     * For an entity marker only its UUID is written in place of the dimension and x, y, z. Color,
     * icon, beam and radius follow in both cases.
     */
    public static void encode(ChampionsVisualS2C message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.kind);
        buffer.m_130072_(message.id, 96);
        buffer.m_130072_(message.title, 256);
        buffer.m_130072_(message.description, 256);
        buffer.m_130130_(message.progress);
        buffer.m_130130_(message.required);
        buffer.writeBoolean(message.completed);
        buffer.writeBoolean(message.failed);
        buffer.m_130130_(message.duration);
        // Marker data is only sent for MARKER_SHOW packets.
        var marker = message.kind == Kind.MARKER_SHOW;
        buffer.writeBoolean(marker);
        if (marker) {
            buffer.writeBoolean(message.entity);
            if (message.entity) buffer.m_130077_(message.entityId);
            else {
                buffer.m_130072_(message.dimension, 128);
                buffer.writeDouble(message.x);
                buffer.writeDouble(message.y);
                buffer.writeDouble(message.z);
            }
            buffer.writeInt(message.color);
            buffer.m_130072_(message.icon, 128);
            buffer.writeBoolean(message.beam);
            buffer.writeDouble(message.arrivalRadius);
        }
    }

    /**
     * enqueueWork defers the work to the main thread, and DistExecutor runs the nested supplier
     * only on the client, so the client-state class is reached only there. The packet is marked
     * handled without waiting for the queued work.
     */
    public static void handle(ChampionsVisualS2C message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsVisualClientState.apply(message)));
        context.get().setPacketHandled(true);
    }

    public Kind kind() {
        return kind;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public int progress() {
        return progress;
    }

    public int required() {
        return required;
    }

    public boolean completed() {
        return completed;
    }

    public boolean failed() {
        return failed;
    }

    public int duration() {
        return duration;
    }

    /**
     * Rebuilds a MissionMarker from the stored fields. An entity marker keeps only its UUID via
     * MissionMarker.entity; otherwise the positional constructor gets dimension, coordinates,
     * color, icon, beam and radius, with null in the fifth slot. A decoded packet of any kind
     * other than MARKER_SHOW yields the default positional marker.
     */
    public MissionMarker marker() {
        return entity
                ? MissionMarker.entity(entityId)
                : new MissionMarker(dimension, x, y, z, null, color, icon, beam, arrivalRadius);
    }

    /**
     * Returns at most max leading characters, with null mapped to empty; for example
     * limit("abcdef", 4) gives "abcd", and a shorter string comes back whole.
     */
    private static String limit(String value, int max) {
        if (value == null) return "";
        return value.substring(0, Math.min(max, value.length()));
    }
}
