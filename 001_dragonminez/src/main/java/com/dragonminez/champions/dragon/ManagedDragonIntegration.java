/*
 * Implements the core's dragon Integration. It reports which wish effects are supported, builds
 * sphere items, sends radar and presentation packets, and routes eligibility and granting by
 * effect. Character effects go to CharacterDragonWishes, resources credit zeni and essences
 * through the rewards provider, and caches start a treasure run in the dimension of the cycle that
 * holds the grant. Every other effect falls through to the core's dragonBoons. register installs
 * one instance and calls ManagedDragonMissao.ligar. The only state is a per-player radar frame
 * that merges the radar calls made in a single server tick.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;
import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.vistalonge.VlGanchos;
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

/**
 * Integração que o Core chama para efeitos, esferas, radar e apresentação do dragão.
 */
public final class ManagedDragonIntegration implements ChampionsDragonApi.Integration {
    /** Conjuntos de radar acumulados no mesmo tick do servidor. */
    private record RadarFrame(int tick, Map<String, List<BlockPos>> sets) {}
    /**
     * Weak keys let a frame be dropped once its ServerPlayer is no longer referenced elsewhere;
     * each frame holds only the sets sent during one tick.
     */
    private final Map<ServerPlayer, RadarFrame> radarFrames = new WeakHashMap<>();

    public static void register() {
        ChampionsDragonApi.integration(new ManagedDragonIntegration());
        ManagedDragonMissao.ligar();
    }

    @Override
    public String formatAmount(String textual) {
        return ChampionsNumberFormatApi.numFormat(textual);
    }

    @Override
    public boolean supportsEffect(String effect) {
        // Eight effects are accepted: the two character effects plus the six listed here. Any
        // other effect is reported as unsupported.
        return CharacterDragonWishes.handles(effect) || Set.of(
                "resources", "training", "cosmetic",
                "energy_discount", "energy_refill", "caches").contains(effect);
    }

    @Override
    public ItemStack sphere(String set, int star) {
        DragonBallSetDefinition definition = DragonBallDefinitions.getBallSet(set);
        // A missing set definition, or a star with no block, throws instead of returning an empty
        // stack.
        if (definition == null || definition.getBlockForStar(star) == null) {
            throw new IllegalStateException("dragon_ball_asset_missing");
        }
        return new ItemStack(definition.getBlockForStar(star));
    }

    @Override
    public void radar(ServerPlayer player, String set, List<DragonCycle.Position> balls) {
        List<BlockPos> positions = balls.stream()
                .map(ball -> new BlockPos(ball.x(), ball.y(), ball.z())).toList();
        // m_129921_ keys the frame, so a call in a new tick starts an empty map. For example,
        // earth then namek in tick 100 send one packet with earth and a second with both sets,
        // while a namek call in tick 101 sends namek alone.
        int tick = player.f_8924_.m_129921_();
        RadarFrame frame = radarFrames.get(player);
        if (frame == null || frame.tick() != tick) {
            frame = new RadarFrame(tick, new HashMap<>());
            radarFrames.put(player, frame);
        }
        frame.sets().put(set, positions);
        // The copy gives the packet an immutable snapshot. Earth and namek are passed separately,
        // each defaulting to an empty list, and the full map also carries any other set.
        Map<String, List<BlockPos>> byPlanet = Map.copyOf(frame.sets());
        NetworkHandler.sendToPlayer(new RadarSyncS2C(byPlanet.getOrDefault("earth", List.of()),
                byPlanet.getOrDefault("namek", List.of()), byPlanet), player);
    }

    @Override
    public void presentation(ServerPlayer player, String phase, DragonCycle.Ritual ritual, long now) {
        DragonCycle.Position shrine = ritual.shrine();
        // CONFIRMED and INTERRUPTED are terminal and send an elapsed time of 0. Otherwise the
        // elapsed time is now minus the ritual start, clamped at 0, so now 1500 with a start of
        // 1000 gives 500.
        boolean terminal = phase.equals("CONFIRMED")
                || phase.equals("INTERRUPTED");
        ServerPlayer caster = player.f_8924_.m_6846_().m_11259_(ritual.player());
        // The caster's entity id is sent only when the caster is online and in the same level as
        // the viewer; otherwise it is -1.
        int casterId = caster != null && caster.m_9236_() == player.m_9236_() ? caster.m_19879_() : -1;
        NetworkHandler.sendToPlayer(new ManagedDragonS2C(shrine.dimension(),
                new BlockPos(shrine.x(), shrine.y(), shrine.z()),
                terminal ? 0L : Math.max(0L, now - ritual.started()), phase, ritual.facingYaw(), casterId), player);
        // VlGanchos.dragao receives the same phase and elapsed time as the packet.
        VlGanchos.dragao(player, shrine.dimension(), shrine.x(), shrine.z(), phase,
                terminal ? 0L : Math.max(0L, now - ritual.started()));
    }

    @Override
    public String eligible(DragonCycle.Grant grant) {
        if (CharacterDragonWishes.handles(grant.wish().effect()))
            return CharacterDragonWishes.eligible(grant);
        if (grant.wish().effect().equals("resources")) {
            // Resources need only a rewards provider, while caches also need a world policy.
            // Either effect reports reward_provider_missing when something is absent.
            return ChampionsDragonApi.rewards() == null ? "reward_provider_missing" : "success";
        }
        if (grant.wish().effect().equals("caches")) {
            return ChampionsDragonApi.rewards() != null
                    && ChampionsDragonApi.worldPolicy() != null ? "success" : "reward_provider_missing";
        }
        return ChampionsCoreServer.get().dragonBoons().eligible(grant);
    }

    @Override
    public void delivered(DragonCycle.Grant grant) {
        // Resources get no DELIVERED packet. Other effects send one with the player's current
        // dimension and position and zero elapsed time, and nothing is sent if the player is
        // offline.
        if (grant.wish().effect().equals("resources")) return;
        ServerPlayer player = ChampionsCoreServer.get().server().m_6846_().m_11259_(grant.player());
        if (player == null) return;
        NetworkHandler.sendToPlayer(new ManagedDragonS2C(player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20183_(), 0L, "DELIVERED"), player);
    }

    @Override
    public ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
        if (CharacterDragonWishes.handles(grant.wish().effect())) return CharacterDragonWishes.grant(grant);
        if (grant.wish().effect().equals("caches")) {
            DragonCycleService dragons = ChampionsCoreServer.get().dragons();
            // Finds the first stored cycle state whose grants contain this grant id, so that
            // cycle's configured dimension hosts the treasure; if no state holds the id, the
            // result is UNCERTAIN.
            DragonCycle.State source = dragons.repository().all().stream()
                    .filter(candidate -> candidate.grants().stream()
                            .anyMatch(delivered -> delivered.id().equals(grant.id())))
                    .findFirst().orElse(null);
            return source == null ? ChampionsDragonApi.Delivery.UNCERTAIN
                    : dragons.treasures().begin(grant, source.config().dimension());
        }
        if (grant.wish().effect().equals("resources")) {
            var rewards = ChampionsDragonApi.rewards();
            if (rewards == null) return ChampionsDragonApi.Delivery.RETRY;
            // Zeni is credited before essences, and any result other than APPLIED is returned at
            // once, so essences are not attempted when the zeni credit does not apply.
            for (var entry : List.of(
                    Map.entry("zeni", ChampionsDragonApi.zeniFor(grant.wish(), grant.id())),
                    Map.entry("essencias", grant.wish().essences()))) {
                // Each credit key is a name-based UUID built from the grant id and the currency
                // name, so retrying the same grant reproduces the same two keys.
                UUID key = UUID.nameUUIDFromBytes((grant.id() + ":" + entry.getKey())
                        .getBytes(StandardCharsets.UTF_8));
                var delivery = rewards.credit(key, grant.player(), entry.getKey(), entry.getValue());
                if (delivery != ChampionsDragonApi.Delivery.APPLIED) return delivery;
            }
            return ChampionsDragonApi.Delivery.APPLIED;
        }
        return ChampionsCoreServer.get().dragonBoons().grant(grant);
    }
}
