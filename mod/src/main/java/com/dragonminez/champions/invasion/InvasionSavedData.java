/*
 * Keeps invasion scheduling state in one saved-data object: the game time of each planet's next
 * invasion, the game time until which each player's ambush lasts, and the most recent results,
 * newest first. get loads or creates it from the overworld's data storage under NAME. Each setter
 * marks the data dirty, and the save method writes all three sections under the same keys that
 * load reads.
 */
package com.dragonminez.champions.invasion;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Хранит время следующей атаки по планетам, время засад по игрокам и короткую
 * историю результатов.
 */
public final class InvasionSavedData extends SavedData {

    private static final String NAME = "dmz_planet_invasions";

    public record Result(String planet, String invasion, String result, String clan, long gameTime) {}

    /** Сколько последних результатов хранится в истории. */
    private static final int HISTORY = 50;

    /**
     * Maps a planet key to the game time of its next invasion; next returns null for a planet with
     * no entry.
     */
    final Map<String, Long> next = new HashMap<>();
    final Map<UUID, Long> ambush = new HashMap<>();
    /**
     * The newest result is first; record trims the deque to HISTORY entries.
     */
    final Deque<Result> history = new ArrayDeque<>();

    public static InvasionSavedData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(InvasionSavedData::load, InvasionSavedData::new, NAME);
    }

    static InvasionSavedData load(CompoundTag tag) {
        var data = new InvasionSavedData();
        var next = tag.m_128469_("next");
        for (String key : next.m_128431_()) {
            data.next.put(key, next.m_128454_(key));
        }
        var ambush = tag.m_128469_("ambush");
        for (String key : ambush.m_128431_()) {
            try {
                // A key that is not a valid UUID is dropped, so one bad entry does not lose the
                // rest.
                data.ambush.put(UUID.fromString(key), ambush.m_128454_(key));
            } catch (IllegalArgumentException bad) {
                // битый UUID пропускается
            }
        }
        // 10 is the NBT compound tag type, so only compound entries are read; a missing list
        // yields no entries.
        var list = tag.m_128437_("history", 10);
        for (int i = 0; i < list.size(); i++) {
            var r = list.m_128728_(i);
            data.history.addLast(new Result(r.m_128461_("planet"), r.m_128461_("invasion"),
                    r.m_128461_("result"), r.m_128461_("clan"), r.m_128454_("time")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var next = new CompoundTag();
        this.next.forEach(next::m_128356_);
        tag.m_128365_("next", next);
        var ambush = new CompoundTag();
        this.ambush.forEach((uuid, until) -> ambush.m_128356_(uuid.toString(), until));
        tag.m_128365_("ambush", ambush);
        var list = new ListTag();
        // Results are written newest first and read back with addLast, so their order survives a
        // save and reload.
        for (var r : history) {
            var c = new CompoundTag();
            c.m_128359_("planet", r.planet());
            c.m_128359_("invasion", r.invasion());
            c.m_128359_("result", r.result());
            c.m_128359_("clan", r.clan());
            c.m_128356_("time", r.gameTime());
            list.add(c);
        }
        tag.m_128365_("history", list);
        return tag;
    }

    public Long next(String planet) {
        return next.get(planet);
    }

    public void setNext(String planet, long gameTime) {
        next.put(planet, gameTime);
        m_77762_();
    }

    public Long ambush(UUID player) {
        return ambush.get(player);
    }

    public void setAmbush(UUID player, long untilGameTime) {
        ambush.put(player, untilGameTime);
        m_77762_();
    }

    public void record(Result result) {
        history.addFirst(result);
        // Example: with 50 entries, a new result goes to the front and the oldest is removed,
        // which leaves 50.
        while (history.size() > HISTORY) {
            history.removeLast();
        }
        m_77762_();
    }

    public Deque<Result> history() {
        // Returns the live deque, not a copy.
        return history;
    }
}
