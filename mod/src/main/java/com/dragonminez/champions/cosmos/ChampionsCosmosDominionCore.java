/*
 * Adapts the external champions core APIs for cosmos code. It flattens base cores and clans into
 * views, answers whether a shielding core lies inside a circular area, and forwards protection
 * checks, core removal and player notices. register and registerMining plug cosmos territory and
 * mining callbacks into the core under one provider id, converting cosmos answers into core types,
 * and unregister removes both. listen attaches its event listeners only once, guarded by a static
 * flag.
 */
package com.dragonminez.champions.cosmos;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsCoreMiningApi;
import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dbchampions.core.api.ChampionsProtectionApi;
import com.dbchampions.core.api.event.BaseCoreEvent;
import com.dbchampions.core.api.event.ClanEvent;
import com.dbchampions.core.api.mining.CoreMiningProfile;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.api.model.CoreState;
import com.dbchampions.core.api.territory.CoreTerritory;
import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

final class ChampionsCosmosDominionCore {
    /**
     * Set by the first listen call; it is never cleared, so listeners are added at most once.
     */
    private static boolean listening;

    /**
     * Flat copy of one base core joined with its clan's tag and name.
     */
    record CoreView(UUID id, UUID clanId, String tag, String name, String dimension, BlockPos position,
                    boolean operational, String state) {
        /**
         * A core shields when it is operational or in the RECOVERY state, the same rule
         * anyShieldInside applies.
         */
        boolean shields() {
            return operational || "RECOVERY".equals(state);
        }
    }

    private ChampionsCosmosDominionCore() {
    }

    static boolean running() {
        return ChampionsCoreServer.isRunning();
    }

    /**
     * Cores without id, clan or position are skipped; an unknown clan shows as "?" and a null
     * state as an empty string.
     */
    static List<CoreView> cores() {
        List<CoreView> result = new ArrayList<>();
        for (BaseCoreSnapshot core : ChampionsBaseCoreApi.list()) {
            if (core == null || core.id() == null || core.clanId() == null || core.position() == null) {
                continue;
            }
            ClanSnapshot clan = ChampionsClanApi.info(core.clanId());
            result.add(new CoreView(core.id(), core.clanId(), clan == null ? "?" : clan.tag(),
                    clan == null ? "?" : clan.name(), core.dimension(), core.position(),
                    ChampionsBaseCoreApi.isOperational(core.id()),
                    core.state() == null ? "" : core.state().name()));
        }
        return result;
    }

    /**
     * dimension must be non-null because equals is called on it. Core positions are moved to block
     * centres (+0.5) before the circle test, and the first shielding core found returns true.
     */
    static boolean anyShieldInside(String dimension, int x, int z, int radius) {
        for (BaseCoreSnapshot core : ChampionsBaseCoreApi.list()) {
            if (core == null || core.position() == null || !dimension.equals(core.dimension())
                    || !CosmosSurfaceTravel.containsCell(core.position().m_123341_() + 0.5,
                    core.position().m_123343_() + 0.5, x, z, radius)) {
                continue;
            }
            if (core.state() == CoreState.RECOVERY || ChampionsBaseCoreApi.isOperational(core.id())) {
                return true;
            }
        }
        return false;
    }

    static UUID clanOf(UUID player) {
        // A null player gives a null clan without calling the API.
        return player == null ? null : ChampionsClanApi.clanIdOfPlayer(player);
    }

    static boolean canPlace(Player player, BlockPos real) {
        return ChampionsProtectionApi.canPlace(player, real);
    }

    static boolean canBreak(Player player, BlockPos real) {
        return ChampionsProtectionApi.canBreak(player, real);
    }

    static Set<UUID> members(UUID clan) {
        ClanSnapshot snapshot = clan == null ? null : ChampionsClanApi.info(clan);
        // A null or unknown clan yields an empty set instead of null.
        return snapshot == null ? Set.of() : snapshot.members().keySet();
    }

    static void register(BiFunction<String, BlockPos, ChampionsCosmosDominion.TerritoryAnswer> resolver) {
        // A null answer from the cosmos resolver becomes a null territory for the core.
        ChampionsBaseCoreApi.registerTerritoryResolver("dragonminez:cosmos_planets", (dimension, position)
                -> {
            ChampionsCosmosDominion.TerritoryAnswer answer = resolver.apply(dimension, position);
            return answer == null ? null : new CoreTerritory(answer.key(), answer.label(), answer.denial());
        });
    }

    static void unregister() {
        // Territory and mining share this one provider id, so both are removed together.
        ChampionsBaseCoreApi.unregisterTerritoryResolver("dragonminez:cosmos_planets");
        ChampionsCoreMiningApi.unregisterProvider("dragonminez:cosmos_planets");
    }

    static void registerMining(Function<String, ChampionsCosmosDominion.MiningAnswer> mining) {
        ChampionsCoreMiningApi.registerProvider("dragonminez:cosmos_planets", (territory, core) -> {
            // The mining answer is looked up by territory key; null means the territory offers no
            // mining profile.
            ChampionsCosmosDominion.MiningAnswer answer = mining.apply(territory.key());
            if (answer == null) {
                return null;
            }
            List<CoreMiningProfile.Ore> ores = new ArrayList<>();
            // Each deposit maps field for field onto a core ore entry, keeping its order.
            for (CosmosPlanetMining.Jazida jazida : answer.jazidas()) {
                ores.add(new CoreMiningProfile.Ore(jazida.item(), jazida.amount(), jazida.cycleTicks(),
                        jazida.capacity()));
            }
            return new CoreMiningProfile(answer.name(), answer.themeKey(), answer.richness(), ores);
        });
    }

    static String removeWithWorld(UUID actor, UUID core, String cause) {
        // Returns the outcome's enum name as a string.
        return ChampionsBaseCoreApi.removeWithWorld(actor, core, cause).name();
    }

    static void notice(ServerPlayer player, String json) {
        if (player != null) {
            // A null player is ignored; otherwise the notice is addressed by profile name.
            ChampionsNoticeApi.show(player.m_36316_().getName(), json);
        }
    }

    static void listen(Runnable onChange) {
        // Later calls return here, so their onChange runnables are never attached.
        if (listening) {
            return;
        }
        listening = true;
        // Any base core or clan change can alter the presentation.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BaseCoreEvent.class, event -> onChange.run());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClanEvent.class, event -> onChange.run());
    }
}
