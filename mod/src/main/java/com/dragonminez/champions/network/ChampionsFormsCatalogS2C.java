/*
 * Carries the forms editor catalog from server to client as one or more chunks, each a record of
 * transfer metadata plus a list of form entries. fromRegistryChunks takes a registry snapshot,
 * sorts it by path, and packs entries greedily into chunks under an entry-count cap and a
 * total-document-length cap. All chunks from one call share a transfer id and the count of chunks,
 * so the client can put them back together. The canonical constructor enforces the same limits on
 * both the sending and the receiving side, and encode and the buffer constructor use one fixed
 * field order.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsFormsEditorClientRouter;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsFormsCatalogS2C(long catalogRevision, long transferId, long requestId,
                                       int chunkIndex, int chunkCount, boolean openEditor,
                                       List<Entry> entries) {

    /**
     * Limits are in Java chars (String.length()), not encoded bytes. MAX_TOTAL_DOCUMENT bounds the
     * sum of JSON lengths in a single chunk, and MAX_DOCUMENT bounds a single entry's JSON.
     */
    private static final int MAX_ENTRIES = 2048, MAX_PATH = 256, MAX_DOCUMENT = 200_000, MAX_TOTAL_DOCUMENT = 1_000_000;
    /**
     * Upper bound on the summed JSON length across every chunk of one transfer, checked before any
     * chunk is built.
     */
    private static final long MAX_TOTAL_TRANSFER = 16_000_000L;
    /**
     * Process-wide counter that starts at 1, so that every transfer id it hands out is positive,
     * which the canonical constructor requires.
     */
    private static final AtomicLong TRANSFER_IDS = new AtomicLong(1L);

    public ChampionsFormsCatalogS2C(long catalogRevision, List<Entry> entries) {
        this(catalogRevision, nextTransferId(), 0L, 0, 1, true, entries);
    }

    public ChampionsFormsCatalogS2C(long catalogRevision, List<Entry> entries, boolean openEditor) {
        this(catalogRevision, nextTransferId(), 0L, 0, 1, openEditor, entries);
    }

    public ChampionsFormsCatalogS2C(long catalogRevision, int chunkIndex, int chunkCount,
                                    boolean openEditor, List<Entry> entries) {
        this(catalogRevision, nextTransferId(), 0L, chunkIndex, chunkCount, openEditor, entries);
    }

    /**
     * Every other construction path comes through here, including packets decoded from the
     * network, so a chunk that breaks any limit fails with IllegalArgumentException.
     */
    public ChampionsFormsCatalogS2C(long catalogRevision, long transferId, long requestId,
                                    int chunkIndex, int chunkCount, boolean openEditor, List<Entry> entries) {
        if (catalogRevision < 0L) throw new IllegalArgumentException("invalid form catalog revision");
        if (transferId <= 0L) throw new IllegalArgumentException("invalid form catalog transfer");
        if (requestId < 0L) throw new IllegalArgumentException("invalid form catalog request");
        // chunkIndex must lie in [0, chunkCount), and chunkCount must lie in [1, 4096];
        // fromRegistryChunks uses the same 4096 ceiling.
        if (chunkCount < 1 || chunkCount > 4_096 || chunkIndex < 0 || chunkIndex >= chunkCount)
            throw new IllegalArgumentException("invalid form catalog chunk");
        // A null list becomes empty, and any other list is copied into an immutable list, so a
        // caller's later changes can't reach the record.
        entries = entries == null ? List.of() : List.copyOf(entries);
        if (entries.size() > MAX_ENTRIES) throw new IllegalArgumentException("too many form catalog entries");
        int total = 0;
        for (Entry entry : entries) {
            if (entry == null) throw new IllegalArgumentException("null form catalog entry");
            // addExact turns an int overflow into an exception rather than a wrapped total that
            // could slip past the size check.
            total = Math.addExact(total, entry.json().length());
            if (total > MAX_TOTAL_DOCUMENT)
                throw new IllegalArgumentException("form catalog chunk is too large");
        }
        this.catalogRevision = catalogRevision;
        this.transferId = transferId;
        this.requestId = requestId;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.openEditor = openEditor;
        this.entries = entries;
    }

    public ChampionsFormsCatalogS2C(FriendlyByteBuf buffer) {
        // Reads fields in the exact order encode writes them; readEntries runs last because the
        // entry count follows the boolean on the wire.
        this(buffer.m_130258_(), buffer.m_130258_(), buffer.m_130258_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), readEntries(buffer));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130103_(catalogRevision); buffer.m_130103_(transferId); buffer.m_130103_(requestId);
        // The entry count is written before the entries so that readEntries can check it against
        // MAX_ENTRIES before it reads any of them.
        buffer.m_130130_(chunkIndex); buffer.m_130130_(chunkCount); buffer.writeBoolean(openEditor); buffer.m_130130_(entries.size());
        int total = 0; for (Entry entry : entries) {
            String json = entry.json(); total = Math.addExact(total, json.length());
            if (total > MAX_TOTAL_DOCUMENT) throw new IllegalArgumentException("form catalog chunk is too large");
            // Each entry is written as path, race, group, four flags, revision, then json, with
            // the same length caps that readEntries and Entry apply.
            buffer.m_130072_(entry.path(), MAX_PATH); buffer.m_130072_(entry.race(), 96); buffer.m_130072_(entry.group(), 96);
            buffer.writeBoolean(entry.stack()); buffer.writeBoolean(entry.overridden()); buffer.writeBoolean(entry.archived()); buffer.writeBoolean(entry.custom()); buffer.m_130103_(entry.revision()); buffer.m_130072_(json, MAX_DOCUMENT);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves the work onto the main thread, and DistExecutor makes the router call
        // happen only on a physical client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsFormsEditorClientRouter.acceptCatalogChunk(this)));
        context.setPacketHandled(true);
    }

    /**
     * Convenience for catalogs small enough for one chunk; it throws rather than return only part
     * of a larger catalog.
     */
    public static ChampionsFormsCatalogS2C fromRegistry() {
        List<ChampionsFormsCatalogS2C> chunks = fromRegistryChunks(true, 0L);
        if (chunks.size() != 1)
            throw new IllegalArgumentException("form catalog requires chunked transfer");
        return chunks.get(0);
    }

    public static List<ChampionsFormsCatalogS2C> fromRegistryChunks(boolean openEditor) {
        return fromRegistryChunks(openEditor, 0L);
    }

    /**
     * requestId 0 is used when no client request is being answered; negative values are rejected
     * here and again in the constructor.
     */
    public static List<ChampionsFormsCatalogS2C> fromRegistryChunks(boolean openEditor, long requestId) {
        if (requestId < 0L) throw new IllegalArgumentException("invalid form catalog request");
        ChampionsFormsRegistry.EditorCatalogSnapshot captured = ChampionsFormsRegistry.editorCatalogSnapshot();
        List<Entry> all = new ArrayList<>();
        for (ChampionsFormsRegistry.EditorSnapshot value : captured.entries()) {
            // A null document is sent as "{}" so the Entry constructor, which rejects null json,
            // still accepts it.
            String json = value.json() == null ? "{}" : value.json();
            if (json.length() > MAX_DOCUMENT)
                throw new IllegalArgumentException("form catalog entry exceeds " + MAX_DOCUMENT + " characters: " + value.path());
            all.add(new Entry(value.path(), value.race(), value.group(), value.stack(), value.overridden(), value.archived(), value.custom(), value.revision(), json));
        }
        // Sorting makes the chunk layout deterministic by path, ignoring case; List.sort is
        // stable, so paths equal apart from case keep their snapshot order.
        all.sort(Comparator.comparing(Entry::path, String.CASE_INSENSITIVE_ORDER));
        if (all.size() > 8_388_608)
            throw new IllegalArgumentException("form catalog has too many entries");
        // Summed as a long, so a huge catalog cannot overflow before it is compared with
        // MAX_TOTAL_TRANSFER.
        long totalTransfer = all.stream().mapToLong(entry -> entry.json().length()).sum();
        if (totalTransfer > MAX_TOTAL_TRANSFER)
            throw new IllegalArgumentException("form catalog transfer is too large");
        long revision = captured.revision(); long transferId = nextTransferId();
        // chunkCount runs the same packing rule as the loop below, so every chunk can carry the
        // final count. For example, six entries of 200,000 chars: the first five total exactly
        // 1,000,000, which is allowed, and the sixth starts a second chunk, giving 2.
        int chunkCount = Math.max(1, chunkCount(all));
        if (chunkCount > 4_096) throw new IllegalArgumentException("form catalog has too many chunks");
        List<ChampionsFormsCatalogS2C> result = new ArrayList<>(chunkCount);
        int index = 0;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            List<Entry> entries = new ArrayList<>(); int total = 0;
            // Each chunk takes entries until it holds MAX_ENTRIES or the next one would push its
            // total past MAX_TOTAL_DOCUMENT.
            while (index < all.size() && entries.size() < MAX_ENTRIES) {
                Entry next = all.get(index);
                // The first entry of a chunk is always taken, so no chunk is left empty while
                // entries remain; MAX_DOCUMENT is below MAX_TOTAL_DOCUMENT, so that single entry
                // still fits.
                if (!entries.isEmpty() && total + next.json().length() > MAX_TOTAL_DOCUMENT) break;
                entries.add(next); total += next.json().length(); index++;
            }
            result.add(new ChampionsFormsCatalogS2C(revision, transferId, requestId, chunk, chunkCount, openEditor, entries));
        }
        return List.copyOf(result);
    }

    /**
     * Counts chunks without building them, starting a new chunk under the same conditions as the
     * packing loop. An empty list still counts as one chunk, so an empty catalog is sent as a
     * single empty chunk.
     */
    private static int chunkCount(List<Entry> entries) {
        if (entries.isEmpty()) return 1; int chunks = 1, count = 0, total = 0;
        for (Entry entry : entries) {
            if (count >= MAX_ENTRIES || (count > 0 && total + entry.json().length() > MAX_TOTAL_DOCUMENT)) { chunks++; count = 0; total = 0; }
            count++; total += entry.json().length();
        }
        return chunks;
    }

    private static long nextTransferId() {
        // Once the counter passes Long.MAX_VALUE it wraps to a negative value, which is reported
        // as exhaustion instead of being used as an id.
        long id = TRANSFER_IDS.getAndIncrement(); if (id <= 0L) throw new IllegalStateException("form catalog transfer id exhausted"); return id;
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The count is rejected before the list is allocated, so a bad count cannot force a huge
        // allocation.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("invalid form catalog count");
        List<Entry> entries = new ArrayList<>(count); int total = 0;
        for (int i = 0; i < count; i++) {
            String path = buffer.m_130136_(MAX_PATH);
            String race = buffer.m_130136_(96), group = buffer.m_130136_(96);
            boolean stack = buffer.readBoolean(), overridden = buffer.readBoolean(), archived = buffer.readBoolean(), custom = buffer.readBoolean();
            long revision = buffer.m_130258_(); String json = buffer.m_130136_(MAX_DOCUMENT);
            total = Math.addExact(total, json.length());
            if (total > MAX_TOTAL_DOCUMENT)
                throw new IllegalArgumentException("form catalog chunk is too large");
            entries.add(new Entry(path, race, group, stack, overridden, archived, custom, revision, json));
        }
        return entries;
    }

    /**
     * Rejects null or over-long strings, so every Entry field holds a non-null string within its
     * cap.
     */
    private static String required(String value, int max, String field) {
        if (value == null || value.length() > max) throw new IllegalArgumentException("invalid form catalog " + field);
        return value;
    }

    public record Entry(String path, String race, String group, boolean stack, boolean overridden,
                        boolean archived, boolean custom, long revision, String json) {
        /**
         * Runs for entries built locally and for those decoded by readEntries, so both sides share
         * one set of field rules.
         */
        public Entry {
            path = required(path, MAX_PATH, "path");
            race = required(race, 96, "race");
            group = required(group, 96, "group");
            json = required(json, MAX_DOCUMENT, "document");
            if (revision < 0L) throw new IllegalArgumentException("invalid form catalog entry revision");
        }
    }
}
