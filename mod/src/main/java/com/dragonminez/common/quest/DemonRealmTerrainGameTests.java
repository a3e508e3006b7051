/*
 * Checks the naturally generated Demon Realm terrain by reading blocks, fluids and biomes in fixed
 * columns and asserting on counts drawn from the results. Each test builds its column list and
 * hands it to a Probe, which keeps region tickets on the covering chunks and polls once per tick
 * until every chunk is loaded. It then runs the test body once against the Demon Realm level. The
 * body builds one JSON report from describe, through, crossing and (upper test only) landing. It
 * writes the report under the server directory and then asserts on the report's counters.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.server.world.biome.DemonRealmBiomes;
import com.dragonminez.server.world.dimension.DemonRealmDimension;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

// FULL-generates the 5x5 campaign surroundings. This probe places no blocks; it only reports on
// chunks produced by normal chunk generation.
@GameTestHolder(DemonRealmTerrainGameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DemonRealmTerrainGameTests {
    /**
     * Template namespace shared by both tests and the holder annotation; with the prefix
     * annotation turned off, the template is looked up as just "empty" in this namespace.
     */
    static final String NAMESPACE = "dragonminez_campaign_terrain_r3";
    /**
     * Ticket type used only by Probe; its comparator orders tickets by each probe's random owner
     * UUID, and the third argument is 200.
     */
    private static final TicketType<UUID> PROBE = TicketType.m_9465_(
            "champions_campaign_terrain_probe", UUID::compareTo, 200);
    /**
     * Offsets 2 to 13 keep all 25 arrival columns inside the 16-wide chunk that holds block
     * 200,200, so the arrival sample costs one chunk.
     */
    private static final int[] ARRIVAL_OFFSETS = {8, 5, 11, 2, 13};

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(DemonRealmTerrainGameTests.class);
    }

    @GameTest(templateNamespace = NAMESPACE, template = "empty", timeoutTicks = 1400)
    public static void upperCrustCrossingAndCampaignArrivalHaveNaturalClearance(GameTestHelper helper) {
        List<BlockPos> upper = area(0, 0);
        List<BlockPos> arrival = arrivalColumns();
        List<BlockPos> columns = new ArrayList<>(upper);
        columns.addAll(arrival);
        // Upper grid at 0,0 spans x and z from -2 to 2, touching four chunks, and the arrival
        // chunk makes five, exactly the Probe's budget.
        new Probe(helper, "upper-and-arrival", columns, level -> {
            JsonObject upperReport = describe(level, "upper", upper, 493);
            // Diagnostic only: scans down from 650 to 301 but accepts a supported landing only at
            // feet Y 452 or lower; no assertion reads its count.
            JsonObject transitParticipant = through(level, upper, 650, 301, 452,
                    DemonRealmBiomes.SECOND_DEMON_WORLD);
            upperReport.add("dryLandingDiagnostic", transitParticipant);
            // The 1.8 body height rounds up to a 2-block margin.
            int lateralBodyBlocks = (int) Math.ceil(1.8D);
            // Worked: the crossing starts at feet Y 532 and ends at min(452, 456) = 452, so every
            // feet height from 532 down to 452 must be clear.
            int clearMinimum = 530 + lateralBodyBlocks;
            int clearMaximum = Math.min(452, 458 - lateralBodyBlocks);
            JsonObject upperCrossing = crossing(level, upper, clearMinimum, clearMaximum,
                    DemonRealmBiomes.SECOND_DEMON_WORLD);
            upperReport.add("crustCrossing", upperCrossing);
            // Searches feet heights 740 down to 560 in the arrival chunk for standable ground in
            // the third-world biome.
            JsonObject arrivalReport = landing(level, arrival, 560, 740,
                    DemonRealmBiomes.THIRD_DEMON_WORLD);
            upperReport.add("campaignArrival", arrivalReport);
            write(level, "upper-and-arrival", upperReport);
            // All three checks run after the report is written, so the JSON file exists even when
            // one of them fails.
            helper.m_246336_(upperReport.get("lightShieldCells").getAsInt() == upper.size(),
                    "Incomplete natural upper visual shield sample; see terrain report");
            helper.m_246336_(upperCrossing.get("clearBiomeCrossings").getAsInt() == upper.size(),
                    "Upper crust crossing obstructed or endpoint biome differs; see terrain report");
            helper.m_246336_(arrivalReport.get("safeLandings").getAsInt() > 0,
                    "No safe natural campaign entry in the native arrival chunk; see terrain report");
        }).start();
    }

    @GameTest(templateNamespace = NAMESPACE, template = "empty", timeoutTicks = 1400)
    public static void lowerCrustCrossingHasNaturalClearanceToFirstWorld(GameTestHelper helper) {
        // Grid at 700,450 covers x 698 to 702 and z 448 to 452, which all fall in one chunk.
        List<BlockPos> lower = area(700, 450);
        new Probe(helper, "lower", lower, level -> {
            JsonObject report = describe(level, "lower", lower, 263);
            // Diagnostic scan from 452 down to -59, accepting landings at feet Y 226 or lower.
            JsonObject transitParticipant = through(level, lower, 452, -59, 226,
                    DemonRealmBiomes.FIRST_DEMON_WORLD);
            report.add("dryLandingDiagnostic", transitParticipant);
            int lateralBodyBlocks = (int) Math.ceil(1.8D);
            // Worked: the crossing runs from feet Y 302 down to 226.
            int clearMinimum = 300 + lateralBodyBlocks;
            int clearMaximum = 228 - lateralBodyBlocks;
            JsonObject lowerCrossing = crossing(level, lower, clearMinimum, clearMaximum,
                    DemonRealmBiomes.FIRST_DEMON_WORLD);
            report.add("crustCrossing", lowerCrossing);
            write(level, "lower", report);
            helper.m_246336_(report.get("lightShieldCells").getAsInt() == lower.size(),
                    "Incomplete natural lower visual shield sample; see terrain report");
            helper.m_246336_(lowerCrossing.get("clearBiomeCrossings").getAsInt() == lower.size(),
                    "Lower crust crossing obstructed or endpoint biome differs; see terrain report");
        }).start();
    }

    /**
     * Test body run once the chunks are loaded; checked exceptions are reported as test failures
     * by Probe.tick instead of escaping.
     */
    private interface Body { void run(ServerLevel level) throws Exception; }

    /**
     * Holds chunks loaded for one test and runs its body once, polling tick by tick until loading
     * completes. Tickets are added on every polling tick and released exactly once through close.
     */
    private static final class Probe {
        final GameTestHelper helper;
        final String label;
        final ServerLevel level;
        /**
         * Random owner so that this probe's tickets can be added and removed without touching
         * another probe's.
         */
        final UUID owner = UUID.randomUUID();
        /**
         * LinkedHashSet merges the many columns that share a chunk, so the size equals the number
         * of distinct chunks.
         */
        final Set<ChunkPos> chunks = new LinkedHashSet<>();
        final Body body;
        int ticks;
        boolean closed;

        Probe(GameTestHelper helper, String label, List<BlockPos> columns, Body body) {
            this.helper = helper;
            this.label = label;
            this.body = body;
            // The Demon Realm level comes from the server behind the test helper; the null check
            // below guards the chunk calls in tick.
            this.level = helper.m_177100_().m_7654_().m_129880_(DemonRealmDimension.DEMON_REALM_KEY);
            helper.m_246336_(level != null, "Missing Demon Realm level");
            for (BlockPos pos : columns) chunks.add(new ChunkPos(pos));
            // Caps the number of distinct chunks at five; both tests stay within this.
            helper.m_246336_(chunks.size() <= 5,
                    "Probe unexpectedly widened its FULL chunk budget");
        }

        void start() { tick(); }

        void tick() {
            try {
                for (ChunkPos chunk : chunks) {
                    // Re-adds a radius-0 ticket for each chunk on every polling tick, keyed by
                    // this probe's owner.
                    level.m_7726_().m_8387_(PROBE, chunk, 0, owner);
                }
                // Ready only when the lookup for every chunk in the set returns non-null; one
                // missing chunk keeps the probe waiting.
                boolean ready = chunks.stream().allMatch(chunk -> level.m_7726_()
                        .m_7131_(chunk.f_45578_, chunk.f_45579_) != null);
                if (!ready) {
                    // Gives up after 1200 polls, below the 1400-tick test timeout, so the probe's
                    // own failure message is the one reported.
                    if (++ticks >= 1200) {
                        close();
                        helper.m_177284_("Timed out waiting for normally generated FULL chunks: " + label);
                        return;
                    }
                    // Schedules the next poll one tick later; the tickets stay held in between.
                    helper.m_177306_(1L, this::tick);
                    return;
                }
                try {
                    // The body runs before success is signalled; if it throws, the finally still
                    // releases the tickets before the catch blocks handle the exception.
                    body.run(level);
                    helper.m_177412_();
                } finally {
                    close();
                }
            } catch (RuntimeException | Error e) {
                close();
                throw e;
            } catch (Exception e) {
                close();
                helper.m_177284_("Terrain probe " + label + ": " + e);
            }
        }

        /**
         * Idempotent: the finally block and the catch blocks can both reach here for one failure,
         * and tickets must be removed only once.
         */
        void close() {
            if (closed) return;
            closed = true;
            for (ChunkPos chunk : chunks) level.m_7726_().m_8438_(PROBE, chunk, 0, owner);
        }
    }

    /**
     * Builds a 5x5 grid of columns centered on x,z; the Y of 0 is a placeholder because every
     * caller reads only x and z.
     */
    private static List<BlockPos> area(int x, int z) {
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) out.add(new BlockPos(x + dx, 0, z + dz));
        }
        return out;
    }

    private static List<BlockPos> arrivalColumns() {
        List<BlockPos> out = new ArrayList<>();
        // The Y of 620 has no effect; only the chunk containing x 200, z 200 matters.
        ChunkPos chunk = new ChunkPos(new BlockPos(200, 620, 200));
        for (int dx : ARRIVAL_OFFSETS) {
            for (int dz : ARRIVAL_OFFSETS) out.add(new BlockPos(
                    chunk.m_45604_() + dx, 0, chunk.m_45605_() + dz));
        }
        return out;
    }

    /**
     * Box 0.6 wide and 1.8 tall, centered in the block column, with its bottom at feet height y.
     */
    private static AABB bodyAt(int x, int y, int z) {
        return new AABB(
                x + 0.2D,
                y,
                z + 0.2D,
                x + 0.8D,
                y + 1.8D,
                z + 0.8D);
    }

    /**
     * Hazard if the block is one of the two mod blocks, carries the block tag, or is one of the
     * seven vanilla blocks listed.
     */
    private static boolean hazardous(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(MainDaimaBlocks.DARK_SEA_CLOUD.get())
                || state.m_60713_(MainDaimaBlocks.DEMON_MAGMA_ROCK.get())
                || state.m_204336_(BlockTags.f_13076_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_);
    }

    /**
     * A feet height is clear only if the level reports the body box as free, and the cells it
     * spans hold no fluid and no hazard.
     */
    private static boolean clear(ServerLevel level, int x, int y, int z) {
        AABB body = bodyAt(x, y, z);
        if (!level.m_45772_(body)) return false;
        // The box top is y + 1.8, which rounds up to y + 2, so exactly cells y and y+1 are
        // checked.
        for (int py = y; py < Math.ceil(body.f_82292_); py++) {
            BlockPos pos = new BlockPos(x, py, z);
            if (!level.m_6425_(pos).m_76178_() || hazardous(level, pos)) return false;
        }
        return true;
    }

    /**
     * A standable spot: the block below passes the state check, holds no fluid and is not
     * hazardous; the body above is clear, and the sampled biome is the target.
     */
    private static boolean supported(
            ServerLevel level, int x, int y, int z, ResourceKey<Biome> biome) {
        BlockPos support = new BlockPos(x, y - 1, z);
        return level.m_8055_(support).m_60838_(level, support)
                && level.m_6425_(support).m_76178_() && !hazardous(level, support)
                && clear(level, x, y, z)
                && level.m_204166_(support.m_7494_()).m_203565_(biome);
    }

    private static JsonObject through(ServerLevel level, List<BlockPos> samples, int from,
            int minY, int maxY, ResourceKey<Biome> biome) {
        JsonObject result = new JsonObject();
        JsonArray landings = new JsonArray();
        JsonArray blocked = new JsonArray();
        int count = 0;
        result.addProperty("fromY", from);
        result.addProperty("minimumTargetFeet", minY);
        result.addProperty("maximumTargetFeet", maxY);
        for (BlockPos sample : samples) {
            boolean pathClear = true;
            boolean landed = false;
            // Walks down one block at a time. Each column ends with at most one record: a landing,
            // a first blocked cell, or neither if it reaches minY while clear without support.
            for (int y = from; y >= minY; y--) {
                // Landing is tried before the blockage test at the same Y; since supported
                // includes clear, a landing cell is never also recorded as blocked.
                if (y <= maxY && pathClear && supported(
                        level, sample.m_123341_(), y, sample.m_123343_(), biome)) {
                    JsonObject landing = new JsonObject();
                    landing.addProperty("x", sample.m_123341_() + 0.5D);
                    landing.addProperty("feetY", y);
                    landing.addProperty("z", sample.m_123343_() + 0.5D);
                    landings.add(landing);
                    count++;
                    landed = true;
                    break;
                }
                // The first obstruction ends this column's scan, so cells below a blocked one are
                // never examined.
                if (!clear(level, sample.m_123341_(), y, sample.m_123343_())) {
                    pathClear = false;
                    JsonObject blockedCell = new JsonObject();
                    blockedCell.addProperty("x", sample.m_123341_());
                    blockedCell.addProperty("y", y);
                    blockedCell.addProperty("z", sample.m_123343_());
                    BlockPos pos = new BlockPos(sample.m_123341_(), y, sample.m_123343_());
                    blockedCell.addProperty("block", String.valueOf(ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(pos).m_60734_())));
                    blockedCell.addProperty("fluid", !level.m_6425_(pos).m_76178_());
                    blockedCell.addProperty("hazard", hazardous(level, pos));
                    blocked.add(blockedCell);
                    break;
                }
            }
        }
        result.addProperty("clearDrySupportedPaths", count);
        result.add("landings", landings);
        result.add("firstBlockedCells", blocked);
        return result;
    }

    /**
     * Counts columns whose body stays clear at every feet height from fromY down to targetFeetY,
     * with both endpoint cells in the target biome. No support is needed, as the report's
     * dryLandingRequired false states.
     */
    private static JsonObject crossing(ServerLevel level, List<BlockPos> samples, int fromY,
            int targetFeetY, ResourceKey<Biome> biome) {
        JsonObject result = new JsonObject();
        JsonArray columns = new JsonArray();
        int clearCrossings = 0;
        result.addProperty("fromFeet", fromY);
        result.addProperty("toFeet", targetFeetY);
        result.addProperty("targetBiome", biome.m_135782_().toString());
        result.addProperty("dryLandingRequired", false);
        result.addProperty("provesPlayerTraversal", false);
        for (BlockPos sample : samples) {
            int x = sample.m_123341_();
            int z = sample.m_123343_();
            JsonObject column = new JsonObject();
            column.addProperty("x", x);
            column.addProperty("z", z);
            boolean clearPath = true;
            for (int y = fromY; y >= targetFeetY; y--) {
                if (!clear(level, x, y, z)) {
                    clearPath = false;
                    column.addProperty("firstBlockedFeetY", y);
                    BlockPos blockedPos = new BlockPos(x, y, z);
                    column.addProperty("firstBlockedBlock", String.valueOf(ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(blockedPos).m_60734_())));
                    column.addProperty("firstBlockedFluid", !level.m_6425_(blockedPos).m_76178_());
                    column.addProperty("firstBlockedHazard", hazardous(level, blockedPos));
                    break;
                }
            }
            boolean biomeClear = true;
            JsonArray endpointBiomes = new JsonArray();
            // Worked: a target of 452 samples cells 452 and 453, and both must match the target
            // biome.
            for (int y = targetFeetY; y < Math.ceil(targetFeetY + 1.8D); y++) {
                Holder<Biome> current = level.m_204166_(new BlockPos(x, y, z));
                JsonObject cell = new JsonObject();
                cell.addProperty("y", y);
                cell.addProperty("biome", current.m_203543_()
                        .map(key -> key.m_135782_().toString()).orElse("unregistered"));
                cell.addProperty("matchesTarget", current.m_203565_(biome));
                endpointBiomes.add(cell);
                biomeClear &= current.m_203565_(biome);
            }
            column.add("endpointBiomes", endpointBiomes);
            column.addProperty("clearPath", clearPath);
            column.addProperty("targetVolume", biomeClear);
            // A column counts only when its path is clear and both endpoint biomes match; either
            // failure alone excludes it.
            if (clearPath && biomeClear) clearCrossings++;
            columns.add(column);
        }
        result.addProperty("clearBiomeCrossings", clearCrossings);
        result.add("columns", columns);
        return result;
    }

    /**
     * Per column, records the highest supported feet height between maxY and minY. Unlike through,
     * the cells above it need not be clear, and columns with no spot add nothing.
     */
    private static JsonObject landing(ServerLevel level, List<BlockPos> samples, int minY,
            int maxY, ResourceKey<Biome> biome) {
        JsonObject result = new JsonObject();
        JsonArray landings = new JsonArray();
        int count = 0;
        for (BlockPos sample : samples) {
            for (int y = maxY; y >= minY; y--) {
                if (supported(level, sample.m_123341_(), y, sample.m_123343_(), biome)) {
                    JsonObject landing = new JsonObject();
                    landing.addProperty("x", sample.m_123341_() + 0.5D);
                    landing.addProperty("feetY", y);
                    landing.addProperty("z", sample.m_123343_() + 0.5D);
                    landings.add(landing);
                    count++;
                    break;
                }
            }
        }
        result.addProperty("safeLandings", count);
        result.add("landings", landings);
        return result;
    }

    /**
     * Records the seed, body size and, per column, the height from the chosen heightmap. It counts
     * columns whose block at shieldY is the light shield; the tests require this count to equal
     * the column count.
     */
    private static JsonObject describe(ServerLevel level, String label,
            List<BlockPos> samples, int shieldY) {
        JsonObject out = new JsonObject();
        JsonArray heights = new JsonArray();
        int shieldCells = 0;
        out.addProperty("label", label);
        out.addProperty("seed", Long.toString(level.m_7328_()));
        out.addProperty("shieldY", shieldY);
        out.addProperty("bodyWidth", 0.6D);
        out.addProperty("bodyHeight", 1.8D);
        out.addProperty("terrainMutatedByProbe", false);
        for (BlockPos sample : samples) {
            JsonObject column = new JsonObject();
            column.addProperty("x", sample.m_123341_());
            column.addProperty("z", sample.m_123343_());
            column.addProperty("heightmapMotionBlocking", level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    sample.m_123341_(), sample.m_123343_()));
            BlockPos shield = new BlockPos(sample.m_123341_(), shieldY, sample.m_123343_());
            if (level.m_8055_(shield).m_60713_(MainDaimaBlocks.LIGHT_SHIELD.get())) {
                shieldCells++;
            }
            heights.add(column);
        }
        out.addProperty("lightShieldCells", shieldCells);
        out.add("heights", heights);
        return out;
    }

    /**
     * Writes pretty-printed JSON to campaign-terrain-reports/<label>.json under the server
     * directory, creating the directory first and replacing any earlier report with the same
     * label; IO errors reach Probe.tick as checked exceptions.
     */
    private static void write(ServerLevel level, String label, JsonObject report) throws Exception {
        Path directory = level.m_7654_().m_6237_().toPath().resolve("campaign-terrain-reports");
        Files.createDirectories(directory);
        Files.writeString(directory.resolve(label + ".json"), new GsonBuilder()
                .setPrettyPrinting().create().toJson(report));
    }
}
