package com.dragonminez.champions.planet;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsClanRankApi;
import com.dbchampions.core.api.ChampionsCoreMiningApi;
import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Calls from the planet into the Champions core API: clans, base cores, clan rank,
 * mining stock, clan storage and player notices.
 */
final class PlanetCoreBridge {

    /**
     * Not instantiable; every member is a static call into the core.
     */
    private PlanetCoreBridge() {}

    /** True once the core is running and its API can be called. */
    static boolean running() {
        return ChampionsCoreServer.isRunning();
    }

    // ---------- clans ----------

    static UUID clanOf(UUID player) {
        return ChampionsClanApi.clanIdOfPlayer(player);
    }

    /**
     * An unknown clan gives an empty set, so callers can iterate without a null check.
     */
    static Set<UUID> members(UUID clanId) {
        var clan = ChampionsClanApi.info(clanId);
        return clan == null ? Set.of() : clan.members().keySet();
    }

    // ---------- base cores ----------

    static List<PlanetCore.CoreTarget> cores() {
        ArrayList<PlanetCore.CoreTarget> out = new ArrayList<>();
        for (BaseCoreSnapshot core : ChampionsBaseCoreApi.list()) {
            // Snapshots missing an id, a clan or a position are skipped. A clan that no longer
            // resolves still yields a target, with "?" as its tag and name.
            if (core == null || core.id() == null || core.clanId() == null
                    || core.position() == null) continue;
            ClanSnapshot clan = ChampionsClanApi.info(core.clanId());
            out.add(new PlanetCore.CoreTarget(core.id(), core.clanId(),
                    clan == null ? "?" : clan.tag(), clan == null ? "?" : clan.name(),
                    core.dimension(), core.position(), core.level(),
                    core.state() == null ? "" : core.state().name(),
                    ChampionsBaseCoreApi.isOperational(core.id()),
                    core.integrity(), core.maxIntegrity()));
        }
        return out;
    }

    // ---------- sinks ----------

    static void rank(UUID clanId, long points, String category, String source) {
        // The rank API takes the clan id in its string form.
        ChampionsClanRankApi.add(clanId.toString(), points, category, source);
    }

    /** Wear the core down by {@code percent} of its maximum integrity (at least one point). */
    static void damage(UUID coreId, double percent) {
        BaseCoreSnapshot core = ChampionsBaseCoreApi.info(coreId);
        if (core == null) return;
        // The percent is capped at 100 and the result is floored at one point, so every call
        // removes something, even with a zero or negative percent. Example: max 250 at 3% gives
        // round(7.5) = 8.
        long amount = Math.max(1, Math.round(core.maxIntegrity() * Math.min(100.0, percent) / 100.0));
        // The amount is negated so the adjustment lowers integrity.
        ChampionsBaseCoreApi.adjustIntegrity(null, coreId, -amount);
    }

    /**
     * Burn a fraction of the core's <em>waiting</em> mining stock, read and rewritten through
     * the core's mining JSON. Returns the total items destroyed.
     */
    static long miningLoss(UUID coreId, double percent) {
        // Throws if the mining JSON does not parse or is not an object. An object without "ores"
        // burns nothing.
        JsonObject json = JsonParser.parseString(
                ChampionsCoreMiningApi.coreJson(coreId.toString())).getAsJsonObject();
        if (!json.has("ores")) return 0L;
        long lost = 0L;
        for (JsonElement element : json.getAsJsonArray("ores")) {
            JsonObject ore = element.getAsJsonObject();
            String item = ore.get("item").getAsString();
            long waiting = ore.get("waiting").getAsLong();
            // Flooring leaves small stocks alone. Example: waiting 3 at 25% gives 0 and is
            // skipped; 40 at 25% burns 10 and leaves 30.
            long burn = (long) Math.floor(waiting * Math.min(100.0, percent) / 100.0);
            if (burn <= 0) continue;
            // Only burns the mining API accepts are counted in the returned total.
            if (ChampionsCoreMiningApi.setWaiting(coreId.toString(), item, waiting - burn)) {
                lost += burn;
            }
        }
        return lost;
    }

    /** Deposit into the clan warehouse; returns the stacks that did not fit. */
    static List<ItemStack> store(UUID clanId, List<ItemStack> stacks) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // With no running core or with storage disabled, the input list itself is returned, so
        // every stack counts as not stored.
        if (core == null || !core.clanStorage().enabled()) return stacks;
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : stacks) {
            long left = core.clanStorage().insert(clanId, stack.m_255036_(1),
                    stack.m_41613_(), "planet_invasion");
            // The leftover is clamped to m_41613_() of the original stack before the narrowing
            // cast to int.
            if (left > 0) remaining.add(stack.m_255036_((int) Math.min(stack.m_41613_(), left)));
        }
        return remaining;
    }

    static void notice(ServerPlayer player, String messageJson) {
        ChampionsNoticeApi.show(player.m_36316_().getName(), messageJson);
    }
}
