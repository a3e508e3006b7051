/*
 * Grid index of cells on the X/Z plane. Each cell is added to every square bucket that its build
 * radius overlaps, and candidates returns the cells of the single bucket holding a point. The
 * bucket width is the smallest power of two, starting from 1024, that is at least the widest cell
 * diameter. A cell therefore spans at most two buckets on each axis.
 */
package com.dragonminez.champions.cosmos;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

final class CosmosCellIndex {
    private final Long2ObjectOpenHashMap<List<CosmosEntityGeometry.Cell>> buckets = new Long2ObjectOpenHashMap<>();
    private final long width;

    CosmosCellIndex(List<CosmosEntityGeometry.Cell> cells) {
        long largestDiameter = 1024L;
        for (CosmosEntityGeometry.Cell cell : cells) largestDiameter = Math.max(largestDiameter, 2L * cell.buildRadius());
        long bucketWidth = 1024L;
        while (bucketWidth < largestDiameter) bucketWidth <<= 1;
        width = bucketWidth;
        for (CosmosEntityGeometry.Cell cell : cells) {
            int minX = (int) Math.floorDiv((long) cell.x() - cell.buildRadius(), width);
            int maxX = (int) Math.floorDiv((long) cell.x() + cell.buildRadius(), width);
            int minZ = (int) Math.floorDiv((long) cell.z() - cell.buildRadius(), width);
            int maxZ = (int) Math.floorDiv((long) cell.z() + cell.buildRadius(), width);
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
                buckets.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(cell);
        }
        // Each bucket becomes an unmodifiable copy, so candidates can return it directly without
        // callers being able to change the index.
        buckets.replaceAll((key, values) -> List.copyOf(values));
    }

    boolean isEmpty() { return buckets.isEmpty(); }

    List<CosmosEntityGeometry.Cell> candidates(double x, double z) {
        if (buckets.isEmpty()) return List.of();
        double limit = 4_294_967_295.0D;
        // Because width is at least 1024, any coordinate within these bounds divides to a bucket
        // number that fits in an int. Out-of-range or non-finite input returns an empty list.
        if (!Double.isFinite(x) || !Double.isFinite(z) || x < -limit || x > limit || z < -limit || z > limit) return List.of();
        List<CosmosEntityGeometry.Cell> result = buckets.get(key((int) Math.floor(x / width), (int) Math.floor(z / width)));
        return result == null ? List.of() : result;
    }

    // Packs the bucket coordinates into one long: x in the high half, z in the low half.
    private static long key(int x, int z) {
        return (((long) x) << 32) | (z & 0xFFFF_FFFFL);
    }
}
