package com.dragonminez.common.quest;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.server.world.data.PartySavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Party rules for quests, over the world's {@link PartySavedData}. A party progresses together:
 * a kill or an objective done by one member counts for every member taking part (see
 * {@link #getProgressionMembers}), as long as the members' levels are close enough
 * ({@code partyMaxLevelRatio}). A player outside any party is a party of one.
 */
public final class PartyManager {
    /** Minimum time between two "progression blocked" messages to the same player. */
    private static final long NOTIFY_INTERVAL_MS = 10_000L;
    private static final Map<UUID, Long> LAST_NOTICE = new ConcurrentHashMap<>();

    private PartyManager() {
    }

    private static PartySavedData.PartyInstance party(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.m_20194_() == null) return null;
        return PartySavedData.get(serverPlayer.m_20194_()).getPartyOf(player.m_20148_());
    }

    public static boolean isInParty(Player player) {
        return party(player) != null;
    }

    public static UUID getPartyId(Player player) {
        PartySavedData.PartyInstance party = party(player);
        return party == null ? null : party.getPartyId();
    }

    public static boolean isPartyLeader(Player player) {
        PartySavedData.PartyInstance party = party(player);
        return party != null && party.getLeaderId().equals(player.m_20148_());
    }

    /** The online leader of the player's party; the player itself outside a party; null when the leader is offline. */
    public static ServerPlayer getPartyLeader(ServerPlayer player) {
        PartySavedData.PartyInstance party = party(player);
        if (party == null) return player;
        return player.m_20194_().m_6846_().m_11259_(party.getLeaderId());
    }

    public static boolean areInSameParty(Player a, Player b) {
        if (a == null || b == null) return false;
        PartySavedData.PartyInstance party = party(a);
        return party != null && party.isMember(b.m_20148_());
    }

    public static boolean isPartyPvpEnabled(Player player) {
        PartySavedData.PartyInstance party = party(player);
        return party != null && party.isPvpEnabled();
    }

    /** Online members of the player's party, the player included; just the player outside a party. */
    public static List<ServerPlayer> getAllPartyMembers(ServerPlayer player) {
        List<ServerPlayer> out = new ArrayList<>();
        PartySavedData.PartyInstance party = party(player);
        if (party == null) {
            out.add(player);
            return out;
        }
        MinecraftServer server = player.m_20194_();
        for (UUID id : party.getMembers()) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null) out.add(member);
        }
        if (!out.contains(player)) out.add(player);
        return out;
    }

    /**
     * The members a quest step done by {@code player} counts for: the player and the online members
     * in the same level within {@code partyProgressionRange} blocks. Empty when the party's level
     * gap blocks progression.
     */
    public static List<ServerPlayer> getProgressionMembers(ServerPlayer player) {
        if (!progressionAllowed(player)) return new ArrayList<>();
        List<ServerPlayer> out = new ArrayList<>();
        double range = progressionRange();
        for (ServerPlayer member : getAllPartyMembers(player)) {
            if (member == player || (member.m_9236_() == player.m_9236_() && !member.m_5833_()
                    && member.m_20280_(player) <= range * range)) {
                out.add(member);
            }
        }
        return out;
    }

    private static double progressionRange() {
        try {
            return ConfigManager.getServerConfig().getGameplay().getPartyProgressionRange();
        } catch (RuntimeException | LinkageError e) {
            return 64.0D;
        }
    }

    /**
     * Whether the player's party may progress: always outside a party; inside one, the recorded
     * member levels must keep within {@code partyMaxLevelRatio} (see {@link PartyProgressionPolicy}).
     */
    public static boolean progressionAllowed(ServerPlayer player) {
        PartySavedData.PartyInstance party = party(player);
        if (party == null || party.getMembers().size() < 2) return true;
        double ratio;
        try {
            ratio = ConfigManager.getServerConfig().getGameplay().getPartyMaxLevelRatio();
        } catch (RuntimeException | LinkageError e) {
            ratio = -1.0D;
        }
        List<Integer> levels = new ArrayList<>();
        for (UUID member : party.getMembers()) {
            long level = party.level(member);
            // A member whose level was never recorded does not take part in the check.
            if (level > 0) levels.add((int) Math.min(Integer.MAX_VALUE, level));
        }
        return PartyProgressionPolicy.permits(levels, ratio);
    }

    /** Tells the player (at most every ten seconds) that the party's level gap stops quest progress. */
    public static void notifyProgressionBlocked(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = LAST_NOTICE.get(player.m_20148_());
        if (last != null && now - last < NOTIFY_INTERVAL_MS) return;
        LAST_NOTICE.put(player.m_20148_(), now);
        player.m_213846_(Component.m_237115_("message.dragonminez.party.progression_blocked")
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * Whether quest entities owned by {@code owner} belong to {@code player}'s quests: the player is
     * the owner or in the owner's party.
     */
    public static boolean hasSharedQuestOwner(ServerPlayer player, UUID owner) {
        if (player == null || owner == null) return false;
        if (owner.equals(player.m_20148_())) return true;
        PartySavedData.PartyInstance party = party(player);
        return party != null && party.isMember(owner);
    }

    /**
     * The player who runs the party's shared quest content (summons, waves): the party leader when
     * online, else the player itself.
     */
    public static ServerPlayer resolveQuestController(ServerPlayer player) {
        if (player == null) return null;
        ServerPlayer leader = getPartyLeader(player);
        return leader != null ? leader : player;
    }
}
