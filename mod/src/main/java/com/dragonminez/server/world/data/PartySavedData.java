package com.dragonminez.server.world.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's parties, saved with the world: each party's id, leader, members (leader first),
 * whether members may hurt each other, and the last known level of each member (used to check the
 * level ratio that lets a party progress together). A player is in at most one party.
 */
public final class PartySavedData extends SavedData {
    private static final String FILE = "dragonminez_parties";

    /** One party. Changes made through it mark the saved data dirty. */
    public final class PartyInstance {
        private final UUID partyId;
        private UUID leaderId;
        private final List<UUID> members = new ArrayList<>();
        private final Map<UUID, Long> levels = new LinkedHashMap<>();
        private boolean pvpEnabled;

        private PartyInstance(UUID partyId, UUID leaderId) {
            this.partyId = partyId;
            this.leaderId = leaderId;
            this.members.add(leaderId);
        }

        public UUID getPartyId() { return partyId; }
        public UUID getLeaderId() { return leaderId; }
        /** Member ids, the leader first. */
        public List<UUID> getMembers() { return Collections.unmodifiableList(members); }
        public boolean isPvpEnabled() { return pvpEnabled; }

        public void setPvpEnabled(boolean pvpEnabled) {
            this.pvpEnabled = pvpEnabled;
            m_77762_();
        }

        public boolean isMember(UUID player) {
            return members.contains(player);
        }

        /** The member's last recorded level; 0 when never recorded. */
        public long level(UUID member) {
            return levels.getOrDefault(member, 0L);
        }

        /** Records a member's level; returns whether it changed. */
        public boolean recordLevel(UUID member, long level) {
            if (!members.contains(member)) return false;
            Long old = levels.put(member, level);
            boolean changed = old == null || old != level;
            if (changed) m_77762_();
            return changed;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", partyId);
            tag.m_128362_("Leader", leaderId);
            ListTag list = new ListTag();
            for (UUID member : members) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Id", member);
                entry.m_128356_("Level", level(member));
                list.add(entry);
            }
            tag.m_128365_("Members", list);
            tag.m_128379_("Pvp", pvpEnabled);
            return tag;
        }
    }

    private final Map<UUID, PartyInstance> parties = new LinkedHashMap<>();

    public static PartySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PartySavedData::load, PartySavedData::new, FILE);
    }

    public static PartySavedData load(CompoundTag tag) {
        PartySavedData data = new PartySavedData();
        ListTag list = tag.m_128437_("Parties", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (!entry.m_128403_("Id") || !entry.m_128403_("Leader")) continue;
            PartyInstance party = data.new PartyInstance(entry.m_128342_("Id"), entry.m_128342_("Leader"));
            party.members.clear();
            ListTag members = entry.m_128437_("Members", Tag.TAG_COMPOUND);
            for (int j = 0; j < members.size(); j++) {
                CompoundTag member = members.m_128728_(j);
                if (!member.m_128403_("Id")) continue;
                UUID id = member.m_128342_("Id");
                // A player in two saved parties stays in the first one only.
                if (data.getPartyOf(id) != null || party.members.contains(id)) continue;
                party.members.add(id);
                if (member.m_128441_("Level")) party.levels.put(id, member.m_128454_("Level"));
            }
            if (party.members.isEmpty()) continue;
            if (!party.members.contains(party.leaderId)) party.leaderId = party.members.get(0);
            party.members.remove(party.leaderId);
            party.members.add(0, party.leaderId);
            party.pvpEnabled = entry.m_128471_("Pvp");
            data.parties.put(party.partyId, party);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PartyInstance party : parties.values()) list.add(party.save());
        tag.m_128365_("Parties", list);
        return tag;
    }

    /** A new party led by {@code leader}, who first leaves any party they were in. */
    public PartyInstance createParty(UUID leader) {
        removePlayer(leader);
        PartyInstance party = new PartyInstance(UUID.randomUUID(), leader);
        parties.put(party.partyId, party);
        m_77762_();
        return party;
    }

    public PartyInstance getParty(UUID partyId) {
        return partyId == null ? null : parties.get(partyId);
    }

    /** The party the player is in, or null. */
    public PartyInstance getPartyOf(UUID player) {
        if (player == null) return null;
        for (PartyInstance party : parties.values()) {
            if (party.members.contains(player)) return party;
        }
        return null;
    }

    /** Adds the player to the party, leaving any other party first. False for an unknown party. */
    public boolean addPlayerToParty(UUID partyId, UUID player) {
        PartyInstance party = getParty(partyId);
        if (party == null || player == null) return false;
        if (party.members.contains(player)) return true;
        removePlayer(player);
        party.members.add(player);
        m_77762_();
        return true;
    }

    /**
     * Takes the player out of their party. A leaving leader hands the lead to the next member; a
     * party left with no one is disbanded.
     */
    public void removePlayer(UUID player) {
        PartyInstance party = getPartyOf(player);
        if (party == null) return;
        party.members.remove(player);
        party.levels.remove(player);
        if (party.members.isEmpty()) {
            parties.remove(party.partyId);
        } else if (player.equals(party.leaderId)) {
            party.leaderId = party.members.get(0);
        }
        m_77762_();
    }
}
