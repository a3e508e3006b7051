/*
 * Registers a Forge forced-chunk loading callback for the "dragonminez" mod id during common
 * setup; Forge calls it when saved tickets are restored for a level. The callback runs prune with
 * a predicate that asks ChampionsInstanceService.ownsForcedChunk whether each ticket and chunk
 * still has an owner in that level. It prints a count only when something was removed. prune takes
 * only the helper and a predicate, so it does not depend on the level.
 */
package com.dragonminez.champions.instance;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Valida os tickets de chunk restaurados pelo Forge e solta os que nenhuma instância possui.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsInstanceChunkTickets {

    private ChampionsInstanceChunkTickets() {
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main-thread work queue instead of running it
        // on the parallel setup thread.
        event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback(
            "dragonminez",
            ChampionsInstanceChunkTickets::validateRestoredTickets));
    }

    static void validateRestoredTickets(ServerLevel level, ForgeChunkManager.TicketHelper tickets) {
        int removed = prune(tickets, (ticketId, chunkPos) -> ChampionsInstanceService.ownsForcedChunk(
            level.m_46472_(), ticketId, chunkPos));
        if (removed > 0) {
            System.out.println("[DMZ Champions Instances] released " + removed
                + " stale persisted chunk ticket(s) in " + level.m_46472_().m_135782_());
        }
    }

    /** Remove tickets cuja posse já não existe. */
    static int prune(ForgeChunkManager.TicketHelper tickets,
                     BiPredicate<UUID, Long> live) {
        int removed = 0;
        // Only entity tickets are scanned; block tickets are left as they are.
        for (Map.Entry<UUID, Pair<LongSet, LongSet>> entry : tickets.getEntityTickets().entrySet()) {
            UUID ticketId = entry.getKey();
            LongIterator forced = entry.getValue().getFirst().iterator();
            while (forced.hasNext()) {
                long chunk = forced.next();
                // The boolean passed to removeTicket is false for chunks from the first set and
                // true for chunks from the second, matching the set each chunk came from.
                if (!live.test(ticketId, chunk)) {
                    tickets.removeTicket(ticketId, chunk, false);
                    // The count is kept per chunk and per set, so a stale chunk present in both
                    // sets adds 2.
                    removed++;
                }
            }
            LongIterator loaded = entry.getValue().getSecond().iterator();
            while (loaded.hasNext()) {
                long chunk = loaded.next();
                if (!live.test(ticketId, chunk)) {
                    tickets.removeTicket(ticketId, chunk, true);
                    removed++;
                }
            }
        }
        return removed;
    }
}
