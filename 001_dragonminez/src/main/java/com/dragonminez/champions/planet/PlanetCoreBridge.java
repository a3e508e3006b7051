/*
 * Static adapter between the planet invasion code and the Champions core server APIs. It reads
 * clans, members and base cores, awards clan rank points, removes integrity and waiting mined ores
 * from a core, routes rewards to clan storage and shows notices. Each method is a thin
 * call-through with null guards. Apart from running() itself, none of the methods checks whether
 * the server is running before calling the core APIs.
 */
package com.dragonminez.champions.planet;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsClanRankApi;
import com.dbchampions.core.api.ChampionsCoreMiningApi;
import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dragonminez.common.config.AjustesBalanceamento;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class PlanetCoreBridge {

    private PlanetCoreBridge() {
    }

    static boolean running() {
        return ChampionsCoreServer.isRunning();
    }

    static UUID clanOf(UUID player) {
        return ChampionsClanApi.clanIdOfPlayer(player);
    }

    static Set<UUID> members(UUID clan) {
        ClanSnapshot snapshot = ChampionsClanApi.info(clan);
        // A clan that cannot be found gives an empty immutable set rather than null, so callers
        // can iterate over the result without a check.
        return snapshot == null ? Set.of() : snapshot.members().keySet();
    }

    /**
     * Builds one CoreTarget per usable snapshot. Snapshots missing an id, clan or position are
     * dropped. A clan that no longer resolves shows "?" for both tag and name, and a null state
     * becomes an empty string.
     */
    static List<PlanetCore.CoreTarget> cores() {
        List<PlanetCore.CoreTarget> result = new ArrayList<>();
        for (BaseCoreSnapshot core : ChampionsBaseCoreApi.list()) {
            if (core == null || core.id() == null || core.clanId() == null
                    || core.position() == null) continue;
            // The clan is looked up again for every core, even when several cores share one clan.
            ClanSnapshot clan = ChampionsClanApi.info(core.clanId());
            result.add(new PlanetCore.CoreTarget(
                    core.id(), core.clanId(),
                    clan == null ? "?" : clan.tag(),
                    clan == null ? "?" : clan.name(),
                    core.dimension(), core.position(), core.level(),
                    core.state() == null ? "" : core.state().name(),
                    ChampionsBaseCoreApi.isOperational(core.id()),
                    core.integrity(), core.maxIntegrity()));
        }
        return result;
    }

    static void rank(UUID clan, long points, String earnerUuid, String earnerName) {
        ChampionsClanRankApi.add(clan.toString(), points, earnerUuid, earnerName);
    }

    static void damage(UUID id, double percentage) {
        BaseCoreSnapshot core = ChampionsBaseCoreApi.info(id);
        if (core == null) return;
        // Caps the percentage at 100 and turns it into an integrity amount of at least 1. For
        // example, maxIntegrity 500 at 12% gives round(60) = 60, while 0.05% of 500 rounds to 0
        // and is raised to 1.
        long max = Math.max(1, Math.round(core.maxIntegrity() * Math.min(100D, percentage) / 100D));
        // The actual drop is decided by the balance settings from current integrity, max integrity
        // and that amount. A result of zero or less leaves the core unchanged.
        long quedaIntegridadeInvasao = AjustesBalanceamento.quedaIntegridadeInvasao(
                core.integrity(), core.maxIntegrity(), max);
        if (quedaIntegridadeInvasao <= 0L) {
            return;
        }
        // The drop is applied as a negative adjustment.
        ChampionsBaseCoreApi.adjustIntegrity(null, id, -quedaIntegridadeInvasao);
    }

    /**
     * Reads the core's mining state as JSON and removes the same share of each ore's waiting
     * count, returning the total number of items removed. Without an "ores" array nothing changes
     * and 0 is returned.
     */
    static long miningLoss(UUID id, double percentage) {
        JsonObject state = JsonParser.parseString(ChampionsCoreMiningApi.coreJson(id.toString())).getAsJsonObject();
        if (!state.has("ores")) return 0;
        long total = 0;
        for (JsonElement element : state.getAsJsonArray("ores")) {
            JsonObject ore = element.getAsJsonObject();
            String item = ore.get("item").getAsString();
            long waiting = ore.get("waiting").getAsLong();
            // Each ore is rounded down on its own. For example, 37 waiting at 25% loses
            // floor(9.25) = 9 and keeps 28, while 3 waiting at 10% loses 0 and is skipped.
            long lost = (long) Math.floor(waiting * Math.min(100D, percentage) / 100D);
            if (lost <= 0) continue;
            // Only counted when the API reports that the new waiting value was stored.
            if (ChampionsCoreMiningApi.setWaiting(id.toString(), item, waiting - lost)) total += lost;
        }
        return total;
    }

    /**
     * When the core server is not running or its clan storage is disabled, the rewards list is
     * returned exactly as given. Otherwise each stack is offered to the clan's storage with its
     * full count and the source tag "planet_invasion".
     */
    static List<ItemStack> store(UUID clan, List<ItemStack> rewards) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || !core.clanStorage().enabled()) return rewards;
        List<ItemStack> rejected = new ArrayList<>();
        for (ItemStack reward : rewards) {
            long accepted = core.clanStorage().insert(clan, reward.m_255036_(1), reward.m_41613_(), "planet_invasion");
            if (accepted > 0) rejected.add(reward.m_255036_((int) Math.min(reward.m_41613_(), accepted)));
        }
        return rejected;
    }

    /**
     * Shows the translation key to this player as a Champions notice, addressed by the name taken
     * from m_36316_().
     */
    static void notice(ServerPlayer player, String translationKey) {
        ChampionsNoticeApi.show(player.m_36316_().getName(), translationKey);
    }
}
