package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure recovery rules for planet surfaces whose build has stalled. These helpers touch no world
 * state; callers supply the saved data and a chunk probe.
 */
final class CosmosSurfaceRecovery {
    static final long STALL_TICKS = 600L;
    static final long JOB_STALL_TICKS = 1_200L;
    static final int WIDE_LANDING_REACH = 40;
    static final int WIDE_LANDING_STEP = 8;
    static final int WIDE_LANDING_SAMPLES = 16;

    private CosmosSurfaceRecovery() {
    }

    enum Regeneration {
        NEW_CELL,
        ARCHIVE_AND_NEW_CELL,
        ORE_SCAN,
        REQUIRES_FULL_REGEN
    }

    /** Descrição legível de por que a superfície requer regeneração completa. */
    static String requiresFullRegenReason(ChampionsCosmosSavedData.CellRecord cell) {
        // Checked in the same order as regeneration, so the text is only meaningful when that
        // returned REQUIRES_FULL_REGEN.
        if (cell == null) return "o planeta ainda não tem superfície (use terreno)";
        if (cell.terrainVersion() < 1) return "superfície antiga sem registro de minérios (use terreno)";
        return "a superfície nunca terminou de ser montada (pronta=não): minérios só numa superfície pronta; use terreno";
    }

    static Regeneration regeneration(ChampionsCosmosSavedData.CellRecord cell, CosmosRegenerationMode mode) {
        // Full-surface mode always rebuilds, and an existing cell is archived first.
        if (mode == CosmosRegenerationMode.FULL_SURFACE) {
            return cell == null ? Regeneration.NEW_CELL : Regeneration.ARCHIVE_AND_NEW_CELL;
        }
        // Minérios só numa superfície pronta e com versão de terreno que os registra.
        return cell != null && cell.ready() && cell.terrainVersion() >= 1
                ? Regeneration.ORE_SCAN : Regeneration.REQUIRES_FULL_REGEN;
    }

    /** A surface of terrain version 5 or later that is not ready while its core is. */
    static boolean dormant(ChampionsCosmosSavedData data, String key) {
        ChampionsCosmosSavedData.CellRecord cell = data == null ? null : data.cell(key);
        // Only surfaces of terrain version 5 or later can be dormant. A null data or key lookup
        // gives false.
        return cell != null && !cell.ready() && cell.terrainVersion() >= 5 && data.coreReady(key);
    }

    /** The 3x3 chunks around the cell centre. */
    static List<int[]> landingChunks(ChampionsCosmosSavedData.CellRecord cell) {
        List<int[]> chunks = new ArrayList<>(9);
        if (cell == null) return chunks;
        // floorDiv maps negative blocks correctly, e.g. block -1 to chunk -1. Chunks are listed
        // row by row along z.
        int cx = Math.floorDiv(cell.x(), 16);
        int cz = Math.floorDiv(cell.z(), 16);
        for (int z = cz - 1; z <= cz + 1; z++) {
            for (int x = cx - 1; x <= cx + 1; x++) chunks.add(new int[]{x, z});
        }
        return chunks;
    }

    /** Observed state of a chunk. */
    enum ChunkState {
        NOT_LOADED,
        VOID,
        GROUND
    }

    interface ChunkProbe {
        ChunkState state(int chunkX, int chunkZ);
    }

    /** Landing chunks stored as complete that the probe observes as VOID; unloaded chunks are never returned. */
    static List<Integer> voidLandingChunks(ChampionsCosmosSavedData data, String key, ChunkProbe probe) {
        List<Integer> result = new ArrayList<>();
        ChampionsCosmosSavedData.CellRecord cell = data == null ? null : data.cell(key);
        // Only cells that are not ready and use per-chunk tracking (terrain version 4 or later)
        // are checked. Ready cells always give an empty list.
        if (cell == null || cell.ready() || cell.terrainVersion() < 4 || probe == null) return result;
        for (int[] chunk : landingChunks(cell)) {
            // A negative index means the chunk lies outside the cell and is skipped.
            int index = cell.chunkIndex(chunk[0], chunk[1]);
            if (index >= 0 && data.chunkComplete(key, index)
                    && probe.state(chunk[0], chunk[1]) == ChunkState.VOID) {
                result.add(index);
            }
        }
        return result;
    }

    /** Columns on rings every WIDE_LANDING_STEP blocks around the cell centre, out to WIDE_LANDING_REACH
     *  or the radius less one step, with WIDE_LANDING_SAMPLES columns per ring. */
    static List<int[]> wideLandingColumns(ChampionsCosmosSavedData.CellRecord cell) {
        List<int[]> columns = new ArrayList<>();
        if (cell == null) return columns;
        // With radius 30 the reach is 22, giving rings 8 and 16 (32 columns). At radius 100 it
        // gives rings 8 to 40 (80 columns). A radius of 15 or less gives no columns.
        int reach = Math.min(WIDE_LANDING_REACH, cell.radius() - WIDE_LANDING_STEP);
        for (int ring = WIDE_LANDING_STEP; ring <= reach; ring += WIDE_LANDING_STEP) {
            for (int step = 0; step < WIDE_LANDING_SAMPLES; step++) {
                double angle = 2.0 * Math.PI * step / WIDE_LANDING_SAMPLES;
                columns.add(new int[]{
                        cell.x() + (int) Math.round(Math.cos(angle) * ring),
                        cell.z() + (int) Math.round(Math.sin(angle) * ring)});
            }
        }
        return columns;
    }

    /** Watches one key's signature and reports a stall once it stays unchanged for STALL_TICKS. */
    static final class Watch {
        private final String key;
        private long signature;
        private long since;

        Watch(String key, long signature, long since) {
            // A null key is stored as "".
            this.key = key == null ? "" : key;
            this.signature = signature;
            this.since = since;
        }

        String key() {
            return this.key;
        }

        long since() {
            return this.since;
        }

        /**
         * A new signature resets the timer and returns false. After 600 unchanged ticks it returns
         * true on every call until the signature changes.
         */
        boolean stalled(long signature, long now) {
            if (signature != this.signature) {
                this.signature = signature;
                this.since = now;
                return false;
            }
            return now - this.since >= STALL_TICKS;
        }
    }

    static long signature(ChampionsCosmosSavedData.CellRecord cell, int loadedLandingChunks) {
        // Packs the build cursor with the loaded landing chunk count, clamped to 0 to 15, so a
        // change in either alters it. Cursor 3 with 9 chunks gives 57. No cell gives -1.
        return cell == null ? -1L : cell.cursor() * 16L + Math.max(0, Math.min(15, loadedLandingChunks));
    }

    static String describe(ChampionsCosmosSavedData data, String key) {
        ChampionsCosmosSavedData.CellRecord cell = data == null ? null : data.cell(key);
        if (cell == null) return "célula=nenhuma";
        // Version 4 and later report per-chunk progress. Older surfaces report the voxel cursor.
        String built = cell.terrainVersion() >= 4
                ? data.completedChunkCount(key) + "/" + cell.chunkCount() + " chunks"
                : cell.cursor() + " voxels";
        return "célula=" + cell.x() + "," + cell.z()
                + " versão=" + cell.terrainVersion() + " raio=" + cell.radius()
                + " pronta=" + (cell.ready() ? "sim" : "não")
                + " pouso=" + (data.landingReady(key) ? "sim" : "não")
                + " núcleo=" + (data.coreReady(key) ? "sim" : "não")
                + " dormente=" + (dormant(data, key) ? "sim" : "não")
                + " montado=" + built
                + (data.legacyBuildCursor(key) > 0 ? " prefixo-v3=" + data.legacyBuildCursor(key) : "");
    }
}
