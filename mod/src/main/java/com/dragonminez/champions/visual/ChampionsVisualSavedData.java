/*
 * Keeps the persistent hologram visuals in a map keyed by id and stores them as a list of compound
 * tags under "Holograms", next to a "Schema" number. get returns the instance held by the storage
 * of level Level.f_46428_, loading it through load or creating it empty. Both load and put apply
 * the same filters, so only persistent HOLOGRAM entries with a well-formed id, finite coordinates
 * and in-range numbers are ever kept. m_7176_ writes the map back through encode, and put, remove
 * and clear call m_77762_ only when the map actually changes.
 */
package com.dragonminez.champions.visual;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class ChampionsVisualSavedData extends SavedData {
    private static final String FILE_NAME = "dragonminez_champions_visuals";
    /**
     * Saved data with a higher schema than this is dropped whole, while a lower schema makes
     * decode migrate the text style.
     */
    private static final int SCHEMA = 3;
    /**
     * Insertion order decides the order of the saved list, and putting an existing id again
     * replaces the value but keeps its position.
     */
    private final Map<String, ChampionsVisualData> holograms = new LinkedHashMap<>();

    public static ChampionsVisualSavedData get(MinecraftServer server) {
        if (server == null || server.m_129880_(Level.f_46428_) == null) {
            // This instance is not attached to any storage, so edits made to it are never written
            // out.
            return new ChampionsVisualSavedData();
        }
        return server.m_129880_(Level.f_46428_).m_8895_()
            .m_164861_(ChampionsVisualSavedData::load, ChampionsVisualSavedData::new, FILE_NAME);
    }

    public static ChampionsVisualSavedData load(CompoundTag tag) {
        ChampionsVisualSavedData data = new ChampionsVisualSavedData();
        // A file written with Schema 4 loads as an empty map instead of being partly read.
        if (tag.m_128451_("Schema") > SCHEMA) {
            return data;
        }
        // 10 is the NBT compound tag type, so elements of any other type are not returned in this
        // list.
        ListTag list = tag.m_128437_("Holograms", 10);
        // Every stored entry is read. Entries that fail decoding or validation are skipped.
        for (int index = 0; index < list.size(); index++) {
            ChampionsVisualData value = decode(list.m_128728_(index), tag.m_128451_("Schema"));
            // If two stored entries share an id, the later one replaces the earlier one.
            if (value != null && value.kind() == ChampionsVisualData.Kind.HOLOGRAM
                && value.persistent() && validId(value.id()) && value.coordinatesFinite() && valid(value)) {
                data.holograms.put(value.id(), value);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", SCHEMA);
        ListTag list = new ListTag();
        for (ChampionsVisualData value : holograms.values()) {
            list.add(encode(value));
        }
        tag.m_128365_("Holograms", list);
        return tag;
    }

    /**
     * Returns the live map, so writes through it skip validation and skip m_77762_.
     */
    public Map<String, ChampionsVisualData> values() {
        return holograms;
    }

    /**
     * Null or invalid values are ignored without any signal to the caller.
     */
    public void put(ChampionsVisualData value) {
        if (value != null && value.kind() == ChampionsVisualData.Kind.HOLOGRAM && value.persistent()
            && validId(value.id()) && value.coordinatesFinite() && valid(value)) {
            holograms.put(value.id(), value);
            m_77762_();
        }
    }

    /**
     * An unknown or null id returns null and leaves the map untouched.
     */
    public ChampionsVisualData remove(String id) {
        ChampionsVisualData removed = holograms.remove(id);
        if (removed != null) {
            m_77762_();
        }
        return removed;
    }

    public void clear() {
        if (!holograms.isEmpty()) {
            holograms.clear();
            m_77762_();
        }
    }

    private static boolean validId(String id) {
        // The pattern alone allows 32 + 1 + 64 = 97 characters, so the length cap rejects only a
        // full-length namespace combined with a full-length path; "dragonminez:hud/ki" passes.
        return id != null && id.length() <= 96 && id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");
    }

    private static boolean valid(ChampionsVisualData value) {
        // A value of 5 with a maximum of 0, a scale of 0.05 or a duration of 72001 each fails this
        // check. The base lines and each of the three locales are capped at 8 lines.
        return value.lines().size() <= 8 && value.localizedLines("en_us").size() <= 8
            && value.localizedLines("pt_br").size() <= 8 && value.localizedLines("fr_fr").size() <= 8
            && Float.isFinite(value.value()) && Float.isFinite(value.maximum())
            && value.maximum() > 0.0F && value.value() >= 0.0F && value.value() <= value.maximum()
            && Float.isFinite(value.scale()) && value.scale() >= 0.1F && value.scale() <= 8.0F
            && value.durationTicks() >= 0 && value.durationTicks() <= 72_000;
    }

    private static CompoundTag encode(ChampionsVisualData value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", value.id());
        // The kind is stored as an enum ordinal, so reordering Kind changes the meaning of saved
        // entries, and decode rejects any ordinal outside the enum.
        tag.m_128344_("Kind", (byte) value.kind().ordinal());
        tag.m_128359_("Text", value.text());
        tag.m_128359_("Title", value.title());
        tag.m_128359_("Subtitle", value.subtitle());
        tag.m_128359_("Icon", value.icon());
        tag.m_128359_("Dimension", value.dimension());
        // Entity is written only when present, and decode checks for the key before reading it.
        if (value.entity() != null) {
            tag.m_128362_("Entity", value.entity());
        }
        tag.m_128347_("X", value.x());
        tag.m_128347_("Y", value.y());
        tag.m_128347_("Z", value.z());
        tag.m_128405_("Color", value.color());
        tag.m_128350_("Value", value.value());
        tag.m_128350_("Maximum", value.maximum());
        tag.m_128350_("Scale", value.scale());
        tag.m_128405_("Duration", value.durationTicks());
        tag.m_128356_("Expires", value.expiresAt());
        tag.m_128405_("Priority", value.priority());
        tag.m_128379_("ThroughWalls", value.throughWalls());
        tag.m_128379_("Shrink", value.shrink());
        tag.m_128379_("Persistent", value.persistent());
        tag.m_128359_("EnUs", value.enUs());
        tag.m_128359_("PtBr", value.ptBr());
        tag.m_128359_("FrFr", value.frFr());
        // The style is stored by enum name and read back through TextStyle.parse.
        tag.m_128359_("TextStyle", value.textStyle().name());
        return tag;
    }

    private static ChampionsVisualData decode(CompoundTag tag, int sourceSchema) {
        // Any RuntimeException thrown while building the entry turns it into null, and load then
        // skips it.
        try {
            int kind = tag.m_128445_("Kind");
            if (kind < 0 || kind >= ChampionsVisualData.Kind.values().length) {
                return null;
            }
            UUID entity = tag.m_128403_("Entity") ? tag.m_128342_("Entity") : null;
            ChampionsVisualData.TextStyle textStyle =
                ChampionsVisualData.TextStyle.parse(tag.m_128461_("TextStyle"));
            // Entries saved under an older schema that carry NATIVE_SHADOW are downgraded to NONE.
            if (sourceSchema < SCHEMA
                && textStyle == ChampionsVisualData.TextStyle.NATIVE_SHADOW) {
                textStyle = ChampionsVisualData.TextStyle.NONE;
            }
            return new ChampionsVisualData(
                tag.m_128461_("Id"), ChampionsVisualData.Kind.values()[kind], tag.m_128461_("Text"),
                tag.m_128461_("Title"), tag.m_128461_("Subtitle"), tag.m_128461_("Icon"),
                tag.m_128461_("Dimension"), entity, tag.m_128459_("X"), tag.m_128459_("Y"),
                tag.m_128459_("Z"), tag.m_128451_("Color"), tag.m_128457_("Value"),
                tag.m_128457_("Maximum"), tag.m_128457_("Scale"), tag.m_128451_("Duration"),
                tag.m_128454_("Expires"), tag.m_128451_("Priority"), tag.m_128471_("ThroughWalls"),
                tag.m_128471_("Shrink"), tag.m_128471_("Persistent"), tag.m_128461_("EnUs"),
                tag.m_128461_("PtBr"), tag.m_128461_("FrFr"), textStyle);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
