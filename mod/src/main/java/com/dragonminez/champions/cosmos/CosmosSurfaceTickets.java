/*
 * Keeps chunk tickets for each player. Mirror tickets cover the far side of a wrapping cell the
 * player is close to crossing, and one destination ticket covers a travel target. tick recomputes
 * the mirror centres and hands them to replace, which drops outdated tickets and adds the new
 * ones. Each player's level and centres are recorded in a lease so the same tickets can later be
 * released exactly. Logout, dimension change, death and server stop release the tickets, as does
 * any tick where navigation is not allowed or no active cell exists.
 */
package com.dragonminez.champions.cosmos;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosSurfaceTickets {
    /**
     * Keyed by owner UUID, so remove can target exactly one player's tickets.
     */
    private static final TicketType<UUID> MIRROR = TicketType.m_9465_("dragonminez:cosmos_mirror", UUID::compareTo, 100);
    private static final TicketType<UUID> DESTINATION = TicketType.m_9465_("dragonminez:cosmos_destination", UUID::compareTo, 100);
    /**
     * Holds one lease per player; the stored level lets tickets be removed from the level they
     * were added to, even after the player has moved.
     */
    private static final Map<UUID, Lease> MIRRORS = new HashMap<>();
    private static final Map<UUID, Lease> DESTINATIONS = new HashMap<>();

    private record Lease(ServerLevel level, Map<ChunkPos, Integer> centres) {
    }

    private CosmosSurfaceTickets() {
    }

    static void tick(ServerPlayer player, boolean surfaceNavigationAllowed) {
        // A failed precondition drops both the mirror and the destination tickets, not just the
        // mirrors.
        if (!surfaceNavigationAllowed || !player.m_6084_() || player.m_5833_()) {
            clear(player);
            return;
        }

        // Refreshes run on one tick in five of the player's counter, and the last tickets stay in
        // place between refreshes.
        if (Math.floorMod(player.f_19797_, 5) != 0) return;

        var homeland = CosmosEntityGeometry.activeCell(player);
        if (homeland == null) {
            clear(player);
            return;
        }

        // A server-wide setting, clamped to 3..8 chunks, sets the mirror ticket radius.
        int radius = Math.max(3, Math.min(8, player.f_8924_.m_6846_().m_11312_()));
        replace(player, MIRRORS, MIRROR, mirrorCentres(player.m_20182_(), homeland.x(), homeland.z(), homeland.period(), radius));
    }

    static Map<ChunkPos, Integer> mirrorCentres(Vec3 position, int cellX, int cellZ, int period, int radius) {
        // A non-positive period means no wrapping, so no mirrors are wanted.
        if (period <= 0) return Map.of();

        double localX = position.f_82479_ - cellX;
        double localZ = position.f_82481_ - cellZ;
        // crossing marks 160 blocks inside the cell edge at half a period. With period 2048 it is
        // 864, so a local x of 900 counts as near and the mirror sits at x minus 2048. Periods
        // below 320 make crossing negative, so both axes always count as near.
        double crossing = period * 0.5D - 160D;
        boolean nearVertical = Math.abs(localX) > crossing;
        boolean nearHorizontal = Math.abs(localZ) > crossing;

        double shiftedX = position.f_82479_ - Math.signum(localX) * period;
        double shiftedZ = position.f_82481_ - Math.signum(localZ) * period;
        int safeRadius = Math.max(3, Math.min(8, radius));

        Map<ChunkPos, Integer> desired = new LinkedHashMap<>();
        if (nearVertical) desired.put(chunk(shiftedX, position.f_82481_), safeRadius);
        if (nearHorizontal) desired.put(chunk(position.f_82479_, shiftedZ), safeRadius);
        // Near a corner both edges are crossed, so the diagonal copy is loaded too, giving at most
        // three centres.
        if (nearVertical && nearHorizontal) desired.put(chunk(shiftedX, shiftedZ), safeRadius);

        return Map.copyOf(desired);
    }

    static void destination(ServerPlayer player, Vec3 target) {
        // Uses a fixed radius of 2 around the target chunk and replaces any earlier destination.
        replace(player, DESTINATIONS, DESTINATION, Map.of(chunk(target.f_82479_, target.f_82481_), 2));
    }

    static void clearDestination(ServerPlayer player) {
        remove(player.m_20148_(), DESTINATIONS, DESTINATION);
    }

    private static ChunkPos chunk(double x, double z) {
        // Converts block coordinates to the chunk that contains them.
        return new ChunkPos(BlockPos.m_274561_(x, 0D, z));
    }

    private static void replace(ServerPlayer player, Map<UUID, Lease> leases, TicketType<UUID> type, Map<ChunkPos, Integer> desired) {
        UUID owner = player.m_20148_();
        ServerLevel level = player.m_284548_();
        Lease previous = leases.get(owner);

        // An old ticket is removed when the level changed, its radius changed, or its centre is no
        // longer wanted, since desired.get then returns null.
        if (previous != null) previous.centres().forEach((pos, radius) -> {
            if (previous.level() != level || !radius.equals(desired.get(pos))) previous.level().m_7726_().m_8438_(type, pos, radius, owner);
        });

        // Every desired ticket is added afterwards, including centres unchanged since the last
        // call.
        desired.forEach((pos, radius) -> level.m_7726_().m_8387_(type, pos, radius, owner));
        // An empty request drops the lease, so idle players do not stay in the map.
        if (desired.isEmpty()) leases.remove(owner);
        else leases.put(owner, new Lease(level, Map.copyOf(desired)));
    }

    public static void clear(ServerPlayer player) {
        remove(player.m_20148_(), MIRRORS, MIRROR);
        clearDestination(player);
    }

    private static void remove(UUID owner, Map<UUID, Lease> leases, TicketType<UUID> type) {
        Lease previous = leases.remove(owner);
        // Removal uses the level and radius stored in the lease, matching what was added.
        if (previous != null) previous.centres().forEach((pos, radius) -> previous.level().m_7726_().m_8438_(type, pos, radius, owner));
    }

    static Map<ChunkPos, Integer> mirrorSnapshot(ServerPlayer player) {
        Lease lease = MIRRORS.get(player.m_20148_());
        // Returns the stored unmodifiable copy, or an empty map when the player holds no mirrors.
        return lease == null ? Map.of() : lease.centres();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Keys are copied first because remove deletes from the map being walked.
        for (UUID owner : List.copyOf(MIRRORS.keySet())) remove(owner, MIRRORS, MIRROR);
        for (UUID owner : List.copyOf(DESTINATIONS.keySet())) remove(owner, DESTINATIONS, DESTINATION);
    }
}
