/*
 * Rebuilds catalog transfers that arrive in chunks, keyed by transfer id, into snapshots sorted by
 * path, and holds one deferred snapshot. Each chunk first expires stale assemblies and skips
 * transfers already finished, then starts or extends an assembly. A mismatched header, a resent
 * chunk with different entries, or going over the character budget drops the assembly. Once every
 * index is present, the snapshot is returned if its revision is not older than the newest seen; an
 * older one asking to open the editor returns the newest instead. Every public method is
 * synchronized on the instance.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsFormsCatalogS2C;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ChampionsFormsEditorController {
    private static final int MAX_PENDING_ASSEMBLIES = 8;
    private static final int MAX_COMPLETED_TRANSFERS = 128;
    /**
     * 30 seconds, measured from an assembly's first chunk.
     */
    private static final long ASSEMBLY_TIMEOUT_NANOS = 30_000_000_000L;
    /**
     * Summed over the JSON text length of every entry in every chunk of one transfer.
     */
    private static final long MAX_TOTAL_TRANSFER_CHARS = 16_000_000L;

    public record CatalogSnapshot(
            long revision,
            List<ChampionsFormsCatalogS2C.Entry> entries,
            boolean openEditor,
            long transferId,
            long requestId) {
        public CatalogSnapshot(long revision, List<ChampionsFormsCatalogS2C.Entry> entries, boolean openEditor) {
            this(revision, entries, openEditor, 0L, 0L);
        }

        public CatalogSnapshot {
            // Copied into an unmodifiable list; null becomes an empty list.
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    private static final class Assembly {
        private final long catalogRevision;
        private final long requestId;
        private final boolean openEditor;
        private final int chunkCount;
        /**
         * Used both for the timeout and for picking which assembly trimPending() evicts first.
         */
        private final long startedNanos;
        private final Map<Integer, List<ChampionsFormsCatalogS2C.Entry>> chunks = new HashMap<>();
        private long totalCharacters;

        private Assembly(ChampionsFormsCatalogS2C packet) {
            startedNanos = System.nanoTime();
            catalogRevision = packet.catalogRevision();
            requestId = packet.requestId();
            openEditor = packet.openEditor();
            chunkCount = packet.chunkCount();
        }

        private boolean matches(ChampionsFormsCatalogS2C packet) {
            // All four header values must equal those of the chunk that opened the transfer.
            return catalogRevision == packet.catalogRevision() && requestId == packet.requestId()
                    && openEditor == packet.openEditor() && chunkCount == packet.chunkCount();
        }
    }

    private final Map<Long, Assembly> pending = new HashMap<>();
    private final Set<Long> completedTransfers = new HashSet<>();
    private final ArrayDeque<Long> completedOrder = new ArrayDeque<>();
    /**
     * Starts at -1 so the first catalog, even revision 0, counts as newest.
     */
    private long newestRevision = -1L;
    private CatalogSnapshot newestSnapshot;
    private CatalogSnapshot pendingCatalog;

    public synchronized Optional<CatalogSnapshot> acceptCatalogChunk(ChampionsFormsCatalogS2C packet) {
        if (packet == null) return Optional.empty();
        expireAssemblies(System.nanoTime());
        // Drops resent or late chunks of transfers already finished or rejected.
        if (completedTransfers.contains(packet.transferId())) return Optional.empty();

        Assembly assembly = pending.get(packet.transferId());
        if (assembly == null) {
            // Example: with newestRevision 5, a revision-4 transfer without openEditor is
            // remembered as done, so its later chunks are dropped too.
            if (packet.catalogRevision() < newestRevision && !packet.openEditor()) {
                // A late transfer for an older revision is ignored unless it was
                // sent to open the editor.
                rememberCompleted(packet.transferId());
                return Optional.empty();
            }
            assembly = new Assembly(packet);
            pending.put(packet.transferId(), assembly);
            trimPending();
        } else if (!assembly.matches(packet)) {
            // A continuation that disagrees with the transfer's header drops the whole transfer.
            pending.remove(packet.transferId());
            return Optional.empty();
        }
        List<ChampionsFormsCatalogS2C.Entry> previous = assembly.chunks.get(packet.chunkIndex());
        if (previous != null) {
            // An identical resend is ignored, while a differing one drops the whole assembly.
            if (!previous.equals(packet.entries())) pending.remove(packet.transferId());
            return Optional.empty();
        }
        long nextTotal = assembly.totalCharacters + packet.entries().stream()
                .mapToLong(entry -> entry.json().length()).sum();
        if (nextTotal > MAX_TOTAL_TRANSFER_CHARS) {
            pending.remove(packet.transferId());
            return Optional.empty();
        }
        assembly.totalCharacters = nextTotal;
        assembly.chunks.put(packet.chunkIndex(), packet.entries());
        // If a chunk index outside 0 to chunkCount-1 was stored, the count can match while an
        // index is missing; the loop below then returns empty and the assembly stays pending until
        // it expires.
        if (assembly.chunks.size() != assembly.chunkCount) return Optional.empty();

        List<ChampionsFormsCatalogS2C.Entry> entries = new ArrayList<>();
        for (int index = 0; index < assembly.chunkCount; index++) {
            List<ChampionsFormsCatalogS2C.Entry> chunk = assembly.chunks.get(index);
            if (chunk == null) return Optional.empty();
            entries.addAll(chunk);
        }
        // Sorted by path ignoring case; the sort is stable, so equal paths keep chunk order.
        entries.sort(Comparator.comparing(ChampionsFormsCatalogS2C.Entry::path, String.CASE_INSENSITIVE_ORDER));
        pending.remove(packet.transferId());
        rememberCompleted(packet.transferId());

        CatalogSnapshot complete = new CatalogSnapshot(packet.catalogRevision(), List.copyOf(entries),
                packet.openEditor(), packet.transferId(), packet.requestId());
        // An equal revision also counts as newest, so a repeated request for the same revision is
        // returned. Assemblies for older revisions are then dropped.
        if (packet.catalogRevision() >= newestRevision) {
            newestRevision = packet.catalogRevision();
            newestSnapshot = complete;
            pending.entrySet().removeIf(value -> value.getValue().catalogRevision < newestRevision);
            return Optional.of(complete);
        }

        // An older transfer that asked to open the editor reopens the newest
        // accepted catalog instead.
        if (packet.openEditor() && newestSnapshot != null) {
            // Example: newest snapshot revision 7 and a finished revision-5 transfer with
            // openEditor returns revision 7's entries with this transfer's ids.
            return Optional.of(new CatalogSnapshot(newestSnapshot.revision(), newestSnapshot.entries(),
                    true, packet.transferId(), packet.requestId()));
        }
        return Optional.empty();
    }

    public synchronized void deferCatalog(CatalogSnapshot snapshot) {
        if (snapshot == null) return;
        // Keeps the higher revision; on equal revisions the higher or equal transfer id wins.
        if (pendingCatalog == null || snapshot.revision() > pendingCatalog.revision()
                || (snapshot.revision() == pendingCatalog.revision() && snapshot.transferId() >= pendingCatalog.transferId())) {
            pendingCatalog = snapshot;
        }
    }

    /** Drops timed-out assemblies before a new catalog request. */
    public synchronized void beginCatalogRequest() {
        expireAssemblies(System.nanoTime());
    }

    public synchronized Optional<CatalogSnapshot> takePendingCatalog() {
        CatalogSnapshot snapshot = pendingCatalog;
        pendingCatalog = null;
        return Optional.ofNullable(snapshot);
    }

    /** Drops the deferred catalog if it is not newer than the given revision. */
    public synchronized void discardPendingCatalogAtOrBelow(long revision) {
        if (pendingCatalog != null && pendingCatalog.revision() <= revision) pendingCatalog = null;
    }

    private void trimPending() {
        // Removes the earliest-started assembly until at most 8 remain.
        while (pending.size() > MAX_PENDING_ASSEMBLIES) {
            pending.entrySet().stream()
                    .min(Comparator.comparingLong(value -> value.getValue().startedNanos))
                    .map(Map.Entry::getKey)
                    .ifPresent(pending::remove);
        }
    }

    private void expireAssemblies(long now) {
        // Compares by subtraction, which keeps working if System.nanoTime() wraps around.
        pending.entrySet().removeIf(value -> now - value.getValue().startedNanos >= ASSEMBLY_TIMEOUT_NANOS);
    }

    private void rememberCompleted(long transferId) {
        // An id already remembered is not queued twice.
        if (!completedTransfers.add(transferId)) return;
        completedOrder.addLast(transferId);
        // Forgets the oldest ids first once more than 128 are remembered.
        while (completedOrder.size() > MAX_COMPLETED_TRANSFERS) {
            completedTransfers.remove(completedOrder.removeFirst());
        }
    }

    public synchronized void clear() {
        pending.clear();
        pendingCatalog = null;
        completedTransfers.clear();
        completedOrder.clear();
        // Reset to -1 so the next catalog of any revision is accepted as newest.
        newestRevision = -1L;
        newestSnapshot = null;
    }
}
