/*
 * Converts visual data to and from a FriendlyByteBuf for the visual packets. write and read handle
 * a snapshot entry as its ChampionsVisualData followed by an optional owner UUID, and hand the
 * data itself to writeData and readData. Those two must agree on field order and string limits.
 * readData consumes every field before validating any of them, then returns null for data that
 * fails a check, so read can produce an Entry whose visual is null.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.visual.ChampionsVisualData;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;

final class ChampionsVisualPacketCodec {
    /**
     * A namespace of 1 to 32 lowercase letters, digits, underscores, dots or hyphens, then a
     * colon, then a path of 1 to 64 of those characters plus slashes. For example,
     * "mod:effects/aura" matches, while "Mod:aura" and "mod:" do not.
     */
    private static final Pattern NAMESPACED_ID =
            Pattern.compile("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");

    private ChampionsVisualPacketCodec() {
    }

    static void write(FriendlyByteBuf buffer, ChampionsVisualSnapshotS2C.Entry entry) {
        ChampionsVisualData value = entry.visual();
        writeData(buffer, value);
        // A presence flag comes before the owner UUID, so a null owner takes only one boolean;
        // read checks the same flag before reading a UUID.
        buffer.writeBoolean(entry.owner() != null);
        if (entry.owner() != null) buffer.m_130077_(entry.owner());
    }

    static ChampionsVisualSnapshotS2C.Entry read(FriendlyByteBuf buffer) {
        ChampionsVisualData value = readData(buffer);
        UUID owner = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new ChampionsVisualSnapshotS2C.Entry(value, owner);
    }

    /**
     * Writes in the exact order readData reads. Each string limit here equals the one readData
     * uses for that field.
     */
    static void writeData(FriendlyByteBuf buffer, ChampionsVisualData value) {
        buffer.m_130072_(value.id(), 96);
        buffer.m_130068_(value.kind());
        buffer.m_130072_(value.text(), 256);
        buffer.m_130072_(value.title(), 256);
        buffer.m_130072_(value.subtitle(), 256);
        buffer.m_130072_(value.icon(), 128);
        buffer.m_130072_(value.dimension(), 128);
        // Uses the same presence-flag pattern as the owner: the entity UUID is written only when
        // it is non-null.
        buffer.writeBoolean(value.entity() != null);
        if (value.entity() != null) buffer.m_130077_(value.entity());
        buffer.writeDouble(value.x());
        buffer.writeDouble(value.y());
        buffer.writeDouble(value.z());
        buffer.writeInt(value.color());
        buffer.writeFloat(value.value());
        buffer.writeFloat(value.maximum());
        buffer.writeFloat(value.scale());
        buffer.m_130130_(value.durationTicks());
        buffer.writeLong(value.expiresAt());
        buffer.writeInt(value.priority());
        buffer.writeBoolean(value.throughWalls());
        buffer.writeBoolean(value.shrink());
        buffer.writeBoolean(value.persistent());
        buffer.m_130072_(value.enUs(), 256);
        buffer.m_130072_(value.ptBr(), 256);
        buffer.m_130072_(value.frFr(), 256);
        buffer.m_130068_(value.textStyle());
    }

    /**
     * Reads every field before checking any of them, so a rejected entry still moves the buffer
     * past all of its bytes and the data after it stays aligned.
     */
    static ChampionsVisualData readData(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(96);
        // With a null fallback, an ordinal outside the enum becomes null here, and the check below
        // turns that into a null result.
        ChampionsVisualData.Kind kind = readEnum(buffer, ChampionsVisualData.Kind.class, null);
        String text = buffer.m_130136_(256);
        String title = buffer.m_130136_(256);
        String subtitle = buffer.m_130136_(256);
        String icon = buffer.m_130136_(128);
        String dimension = buffer.m_130136_(128);
        UUID entity = buffer.readBoolean() ? buffer.m_130259_() : null;
        double x = buffer.readDouble();
        double y = buffer.readDouble();
        double z = buffer.readDouble();
        int color = buffer.readInt();
        float value = buffer.readFloat();
        float maximum = buffer.readFloat();
        float scale = buffer.readFloat();
        int duration = buffer.m_130242_();
        long expiresAt = buffer.readLong();
        int priority = buffer.readInt();
        boolean throughWalls = buffer.readBoolean();
        boolean shrink = buffer.readBoolean();
        boolean persistent = buffer.readBoolean();
        String enUs = buffer.m_130136_(256);
        String ptBr = buffer.m_130136_(256);
        String frFr = buffer.m_130136_(256);
        ChampionsVisualData.TextStyle textStyle = readEnum(buffer, ChampionsVisualData.TextStyle.class, null);
        // Rejects the data when an enum ordinal was out of range, or the id fails NAMESPACED_ID.
        // It is also rejected when a coordinate or float is NaN or infinite, or when maximum is
        // not positive. Value outside 0..maximum, scale outside 0.1..8.0 and duration outside
        // 0..72000 fail too, as does a string over its limit or containing a NUL character. For
        // example, value 5 with maximum 4 is rejected, and so is scale 0.05.
        if (kind == null || textStyle == null || !NAMESPACED_ID.matcher(id).matches()
                || !finite(x) || !finite(y) || !finite(z) || !Float.isFinite(value)
                || !Float.isFinite(maximum) || maximum <= 0.0F || value < 0.0F || value > maximum
                || !Float.isFinite(scale) || scale < 0.1F || scale > 8.0F
                || duration < 0 || duration > 72_000 || !safeUtf8(text, 256)
                || !safeUtf8(title, 256)
                || !safeUtf8(subtitle, 256)
                || !safeUtf8(icon, 128)
                || !safeUtf8(dimension, 128)
                || !safeUtf8(enUs, 256)
                || !safeUtf8(ptBr, 256)
                || !safeUtf8(frFr, 256)) return null;
        ChampionsVisualData result = new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension,
                entity, x, y, z, color, value, maximum, scale, duration, expiresAt, priority, throughWalls,
                shrink, persistent, enUs, ptBr, frFr, textStyle);
        // Also rejects data whose lines() or en_us, pt_br or fr_fr localized lines number more
        // than 8.
        if (result.lines().size() > 8
                || result.localizedLines("en_us").size() > 8
                || result.localizedLines("pt_br").size() > 8
                || result.localizedLines("fr_fr").size() > 8) return null;
        return result;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Requires a non-null string of at most max chars (UTF-16 units, not bytes) with no NUL
     * character.
     */
    private static boolean safeUtf8(String value, int max) {
        return value != null && value.length() <= max && value.indexOf('\0') < 0;
    }

    /**
     * Reads an ordinal and maps it to an enum constant. A negative ordinal, or one equal to or
     * above the number of constants, yields fallback instead of throwing; with three constants,
     * ordinal 3 returns fallback.
     */
    static <E extends Enum<E>> E readEnum(FriendlyByteBuf buffer, Class<E> type, E fallback) {
        int ordinal = buffer.m_130242_();
        E[] constants = type.getEnumConstants();
        return ordinal < 0 || ordinal >= constants.length ? fallback : constants[ordinal];
    }

}
