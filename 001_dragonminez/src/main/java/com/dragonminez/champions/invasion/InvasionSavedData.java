/*
 * Persists invasion scheduling state: the game time of each planet's next invasion, a per-player
 * ambush time keyed by UUID, and a bounded history of finished invasions with the newest first.
 * load rebuilds the three collections from a compound tag, and m_7176_ writes them back under the
 * same keys, so the key names in both methods must stay in sync. Each setter, and record, calls
 * m_77762_ after changing state.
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

/** Dados persistentes das invasões: próxima invasão por planeta, emboscadas por jogador e histórico. */
public final class InvasionSavedData extends SavedData {

    private static final String NAME = "dmz_planet_invasions";
    /**
     * Cap on history entries; record trims the oldest entries beyond this count.
     */
    private static final int HISTORY = 50;

    /** Uma invasão encerrada. */
    public record Result(String planet, String invasion, String result, String clan, long gameTime) {}

    /** planetId → tempo de jogo da próxima invasão. */
    final Map<String, Long> next = new HashMap<>();
    /** UUID do jogador → tempo de jogo registrado para a emboscada. */
    final Map<UUID, Long> ambush = new HashMap<>();
    /**
     * Finished invasions, newest at the front because record adds with addFirst.
     */
    final Deque<Result> history = new ArrayDeque<>();

    /**
     * Looks up the instance stored under NAME, passing load as the reader for an existing tag and
     * the no-argument constructor for a fresh one.
     */
    public static InvasionSavedData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(InvasionSavedData::load, InvasionSavedData::new, NAME);
    }

    static InvasionSavedData load(CompoundTag tag) {
        InvasionSavedData data = new InvasionSavedData();
        CompoundTag nx = tag.m_128469_("next");
        for (String key : nx.m_128431_()) data.next.put(key, nx.m_128454_(key));
        CompoundTag amb = tag.m_128469_("ambush");
        for (String key : amb.m_128431_()) {
            try {
                // Keys that are not valid UUID strings are skipped rather than failing the whole
                // load.
                data.ambush.put(UUID.fromString(key), amb.m_128454_(key));
            } catch (IllegalArgumentException ignored) {}
        }
        // Type 10 selects compound entries; appending them in stored order keeps the newest-first
        // order that m_7176_ wrote.
        ListTag hist = tag.m_128437_("history", 10);
        for (int i = 0; i < hist.size(); i++) {
            CompoundTag t = hist.m_128728_(i);
            data.history.addLast(new Result(
                t.m_128461_("planet"), t.m_128461_("invasion"), t.m_128461_("result"),
                t.m_128461_("clan"), t.m_128454_("time")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag nx = new CompoundTag();
        next.forEach(nx::m_128356_);
        tag.m_128365_("next", nx);

        CompoundTag amb = new CompoundTag();
        ambush.forEach((u, t) -> amb.m_128356_(u.toString(), t));
        tag.m_128365_("ambush", amb);

        ListTag hist = new ListTag();
        for (Result r : history) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("planet", r.planet());
            t.m_128359_("invasion", r.invasion());
            t.m_128359_("result", r.result());
            t.m_128359_("clan", r.clan());
            t.m_128356_("time", r.gameTime());
            hist.add(t);
        }
        tag.m_128365_("history", hist);
        return tag;
    }

    public Long next(String planetId) { return next.get(planetId); }
    public void setNext(String planetId, long gameTime) { next.put(planetId, gameTime); m_77762_(); }

    public Long ambush(UUID player) { return ambush.get(player); }
    public void setAmbush(UUID player, long until) { ambush.put(player, until); m_77762_(); }

    public void record(Result result) {
        history.addFirst(result);
        while (history.size() > HISTORY) history.removeLast();
        m_77762_();
    }

    /**
     * Returns the live deque, not a copy, so callers see and can change the stored history.
     */
    public Deque<Result> history() { return history; }
}
