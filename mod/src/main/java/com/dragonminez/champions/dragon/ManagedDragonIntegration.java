/*
 * Implements ChampionsCore's dragon integration callbacks for DragonMinez. Radar sets reported
 * during the same server tick are merged per player before each sync packet. Presentation and
 * delivery send ManagedDragonS2C packets. Eligibility and grants go to CharacterDragonWishes for
 * character effects, are handled here for resources and caches, and go to ChampionsCore's dragon
 * boons for every other effect. The only shared state is the per-player radar frame map.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;
import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.RadarSyncS2C;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** DragonMinez side of the ChampionsCore dragon integration: radar, presentation packets and wish delivery. */
public final class ManagedDragonIntegration implements ChampionsDragonApi.Integration {

    /** The radar sets gathered during one server tick. */
    private record RadarFrame(int tick, Map<String, List<BlockPos>> sets) {
    }

    /** Weak keys so players that leave are not retained. */
    private final Map<ServerPlayer, RadarFrame> radarFrames = new WeakHashMap<>();

    /** Installs this integration with ChampionsCore, then switches on mission guidance. */
    public static void register() {
        // The integration is installed before ManagedDragonMissao.ligar is called.
        ChampionsDragonApi.integration(new ManagedDragonIntegration());
        ManagedDragonMissao.ligar();
    }

    @Override
    public String formatAmount(String digits) {
        return ChampionsNumberFormatApi.numFormat(digits);
    }

    @Override
    public boolean supportsEffect(String wishEffect) {
        // Character effects plus six fixed effect names; any other name is reported as
        // unsupported.
        return CharacterDragonWishes.handles(wishEffect) || Set.of(
                        "resources", "training", "cosmetic", "energy_discount", "energy_refill",
                        "caches")
                .contains(wishEffect);
    }

    @Override
    public ItemStack sphere(String setId, int star) {
        DragonBallSetDefinition set = DragonBallDefinitions.getBallSet(setId);
        // An unknown set, or a star with no block in that set, throws instead of returning an
        // empty stack.
        if (set == null || set.getBlockForStar(star) == null) {
            throw new IllegalStateException("dragon_ball_asset_missing");
        }
        return new ItemStack(set.getBlockForStar(star));
    }

    @Override
    public void radar(ServerPlayer player, String setId, List<DragonCycle.Position> signals) {
        List<BlockPos> dimensionSignals = signals.stream()
                .map(v -> new BlockPos(v.x(), v.y(), v.z())).toList();
        // The server tick count keys the frame. When a new tick starts, a fresh map replaces the
        // old one, so sets left over from earlier ticks are dropped.
        int currentTick = player.f_8924_.m_129921_();
        RadarFrame frame = radarFrames.get(player);
        if (frame == null || frame.tick() != currentTick) {
            frame = new RadarFrame(currentTick, new HashMap<>());
            radarFrames.put(player, frame);
        }
        // A later report for the same set in the same tick replaces the earlier list. Each call
        // sends every set gathered so far in this tick.
        frame.sets().put(setId, dimensionSignals);
        // The packet receives an immutable copy, so later puts into the frame's map do not change
        // a packet already built.
        Map<String, List<BlockPos>> sets = Map.copyOf(frame.sets());
        // Earth and Namek lists are sent separately alongside the full set map.
        NetworkHandler.sendToPlayer(new RadarSyncS2C(sets.getOrDefault("earth", List.of()),
                sets.getOrDefault("namek", List.of()), sets), player);
    }

    @Override
    public void presentation(ServerPlayer player, String phase, DragonCycle.Ritual ritual, long now) {
        DragonCycle.Position at = ritual.shrine();
        boolean terminal = phase.equals("CONFIRMED") || phase.equals("INTERRUPTED");
        ServerPlayer summoner = player.f_8924_.m_6846_().m_11259_(ritual.player());
        // The summoner's entity id is sent only when the summoner is online and its m_9236_ is the
        // same object as the receiver's; otherwise it is -1.
        int summonerId = summoner != null && summoner.m_9236_() == player.m_9236_()
                ? summoner.m_19879_() : -1;
        // Terminal phases send an elapsed time of 0. Other phases send the time since the ritual
        // started, floored at 0 if now is earlier.
        NetworkHandler.sendToPlayer(new ManagedDragonS2C(at.dimension(),
                new BlockPos(at.x(), at.y(), at.z()), terminal ? 0L : Math.max(0L, now - ritual.started()),
                phase, ritual.facingYaw(), summonerId), player);
    }

    @Override
    public String eligible(DragonCycle.Grant grant) {
        // Resources need a rewards provider, and caches also need a world policy. A missing
        // provider yields reward_provider_missing instead of success.
        if (CharacterDragonWishes.handles(grant.wish().effect())) {
            return CharacterDragonWishes.eligible(grant);
        }
        if (grant.wish().effect().equals("resources")) {
            return ChampionsDragonApi.rewards() == null
                    ? "reward_provider_missing" : "success";
        }
        if (grant.wish().effect().equals("caches")) {
            return ChampionsDragonApi.rewards() == null || ChampionsDragonApi.worldPolicy() == null
                    ? "reward_provider_missing" : "success";
        }
        return ChampionsCoreServer.get().dragonBoons().eligible(grant);
    }

    @Override
    public void delivered(DragonCycle.Grant grant) {
        // Resource grants get no DELIVERED packet; every other effect sends one if the player is
        // online.
        if (grant.wish().effect().equals("resources")) {
            return;
        }
        ServerPlayer player = ChampionsCoreServer.get().server().m_6846_()
                .m_11259_(grant.player());
        if (player != null) {
            // Uses the short constructor, so the packet has yaw 0 and summoner -1, placed at the
            // player's current dimension and block position.
            NetworkHandler.sendToPlayer(new ManagedDragonS2C(player.m_9236_().m_46472_()
                    .m_135782_().toString(), player.m_20183_(), 0L, "DELIVERED"), player);
        }
    }

    @Override
    public ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
        if (CharacterDragonWishes.handles(grant.wish().effect())) {
            return CharacterDragonWishes.grant(grant);
        }
        if (grant.wish().effect().equals("caches")) {
            DragonCycleService cycles = ChampionsCoreServer.get().dragons();
            // Finds the cycle whose grant list contains this grant id. With no such cycle the
            // result is UNCERTAIN, and otherwise the cycle's dimension is passed to
            // treasures().begin.
            DragonCycle.State cycle = cycles.repository().all().stream()
                    .filter(v -> v.grants().stream().anyMatch(g -> g.id().equals(grant.id())))
                    .findFirst().orElse(null);
            return cycle == null ? ChampionsDragonApi.Delivery.UNCERTAIN
                    : cycles.treasures().begin(grant, cycle.config().dimension());
        }
        if (grant.wish().effect().equals("resources")) {
            ChampionsDragonApi.Rewards rewards = ChampionsDragonApi.rewards();
            if (rewards == null) {
                return ChampionsDragonApi.Delivery.RETRY;
            }
            // Each credit uses an operation id derived from the grant id and currency, so a retried
            // grant reuses the same ids.
            for (Map.Entry<String, String> payment : List.of(
                    Map.entry("zeni", grant.wish().zeni()),
                    Map.entry("essencias", grant.wish().essences()))) {
                UUID operation = UUID.nameUUIDFromBytes((grant.id() + ":" + payment.getKey())
                        .getBytes(StandardCharsets.UTF_8));
                ChampionsDragonApi.Delivery result = rewards.credit(operation,
                        grant.player(), payment.getKey(), payment.getValue());
                // Zeni is credited before essencias. The first result other than APPLIED is
                // returned at once, so a failed zeni credit stops the essencias credit.
                if (result != ChampionsDragonApi.Delivery.APPLIED) {
                    return result;
                }
            }
            return ChampionsDragonApi.Delivery.APPLIED;
        }
        // Effects not handled above go to ChampionsCore's dragon boons.
        return ChampionsCoreServer.get().dragonBoons().grant(grant);
    }
}
