/*
 * Moves client-side terrain by a block offset when the server reports a surface wrap, then either
 * commits the move or undoes it. prepare validates an offset packet and records it as pending. It
 * then copies loaded chunks and their light to the shifted chunk positions, and moves the
 * renderer's sections and camera through the RendererShift hooks. finish marks the player's new
 * position as received. A confirmation packet then runs confirm, which moves any vehicle and
 * passengers and arms CosmosSurfaceWrapEmbeddium. A revert packet, a changed level or a timeout
 * runs cancel, which copies the chunks back and reloads the renderer. All pending state is static
 * and shared between the packet handlers and the tick event.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.network.CosmosSurfaceWrapS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of a surface wrap: preloads the shifted terrain, then confirms or reverts it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosSurfaceWrapClient {
    /**
     * Upper bound, in chunks, on the square radius copied by copyChunks.
     */
    private static final int MAX_RADIUS = 8;
    /**
     * Ticks, measured by the level counter recorded in pendingAt, after which an unconfirmed wrap
     * is cancelled.
     */
    private static final long PENDING_TIMEOUT_TICKS = 100L;

    /** The wrap waiting for confirmation, or null. */
    private static CosmosSurfaceWrapS2C pending;

    private static long pendingAt;
    private static ClientLevel pendingLevel;
    /**
     * Player chunk coordinates before the shift; cancel uses them to find the copied chunks and
     * send them back.
     */
    private static int pendingSourceX;
    private static int pendingSourceZ;
    /**
     * Set by finish; confirm only commits when this is true, and otherwise reverts.
     */
    private static boolean positionArrived;

    /** Render sections that can be moved by a block offset. */
    public interface Shiftable {
        void champions$shift(int x, int z);
    }

    /** Hooks on the level renderer for shifting its sections and camera. */
    public interface RendererShift {
        void champions$shiftCamera(int x, int z);

        void champions$awaitVisibility();

        ViewArea champions$viewArea();
    }

    /**
     * Dimensions of the view area's section grid, used to compute each section's array slot after
     * a shift.
     */
    public interface ViewSizes {
        int champions$sizeX();
        int champions$sizeY();
        int champions$sizeZ();
    }

    private CosmosSurfaceWrapClient() {
    }

    /** Handles a wrap packet: confirms, reverts, or preloads the shifted terrain. */
    public static void prepare(CosmosSurfaceWrapS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null || packet == null) {
            return;
        }
        if (packet.confirmation()) {
            confirm();
            return;
        }
        if (packet.revert()) {
            // Cancel only if this reverts the pending shift.
            if (pending != null && packet.dx() == -pending.dx()
                    && packet.dz() == -pending.dz()) {
                cancel();
            }
            return;
        }

        int dx = packet.dx();
        int dz = packet.dz();
        // The offset must be whole chunks (low four bits zero), must not be zero on both axes, and
        // must be at most 8192 blocks per axis; for example, dx=-32 passes and becomes -2 chunks
        // after >> 4.
        if ((dx & 15) != 0 || (dz & 15) != 0 || (dx == 0 && dz == 0)
                || Math.abs(dx) > 8192
                || Math.abs(dz) > 8192) {
            return;
        }
        // A newer wrap replaces an older one, which is reverted first so that its copies are not
        // left in place.
        if (pending != null) {
            cancel();
        }

        int sourceX = minecraft.f_91074_.m_146902_().f_45578_;
        int sourceZ = minecraft.f_91074_.m_146902_().f_45579_;
        // The camera target is the player's current position plus the offset; shiftSections
        // recenters the view area on it.
        double cameraX = minecraft.f_91074_.m_20185_() + dx;
        double cameraZ = minecraft.f_91074_.m_20189_() + dz;
        pending = packet;
        pendingLevel = level;
        pendingAt = level.m_46467_();
        pendingSourceX = sourceX;
        pendingSourceZ = sourceZ;
        positionArrived = false;

        try {
            RendererShift sectionShift = minecraft.f_91060_ instanceof RendererShift shift ? shift : null;
            if (sectionShift != null) {
                // Called before copyChunks, so the renderer is told to await visibility before any
                // chunk is moved.
                sectionShift.champions$awaitVisibility();
            }
            copyChunks(minecraft, level, sourceX, sourceZ, dx >> 4, dz >> 4);
            if (sectionShift != null) {
                shiftSections(sectionShift, level, dx, dz, cameraX, cameraZ);
                sectionShift.champions$shiftCamera(dx, dz);
            }
        } catch (RuntimeException failure) {
            LogUtil.warn(Env.CLIENT, "Surface wrap preload skipped: {}", failure.toString());
        }
    }

    /** Marks that the player's position for the pending wrap has arrived. */
    public static void finish() {
        if (pending != null && Minecraft.m_91087_().f_91073_ == pendingLevel) {
            positionArrived = true;
        }
    }

    private static void confirm() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (pending == null) {
            return;
        }
        // A commit needs the same level and the player's position to have arrived; otherwise the
        // preloaded chunks are copied back.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ != pendingLevel || !positionArrived) {
            cancel();
            return;
        }
        pending = null;
        pendingLevel = null;
        positionArrived = false;
        // Move the vehicle and other passengers by the same offset as the player.
        Entity root = minecraft.f_91074_.m_20201_();
        if (root != minecraft.f_91074_) {
            Vec3 offset = CosmosEntityGeometry.nearestPosition(minecraft.f_91073_,
                    minecraft.f_91074_.m_20182_(), root.m_20182_()).m_82546_(root.m_20182_());
            List<Entity> members = new ArrayList<>();
            members.add(root);
            root.m_146897_().forEach(members::add);
            for (Entity member : members) {
                if (member == minecraft.f_91074_) {
                    continue;
                }
                member.m_146884_(member.m_20182_().m_82549_(offset));
                // The four extra x/z fields are moved by the same amount as the position, so that
                // they stay consistent with it.
                member.f_19854_ += offset.f_82479_;
                member.f_19790_ += offset.f_82479_;
                member.f_19856_ += offset.f_82481_;
                member.f_19792_ += offset.f_82481_;
                if (member instanceof CosmosEntityProjection.InterpolationShift shift) {
                    shift.champions$shiftInterpolation(offset.f_82479_, offset.f_82481_);
                }
            }
        }
        minecraft.f_91074_.f_19789_ = 0.0F;
        CosmosEntityProjection.projectAll();
        CosmosSurfaceWrapEmbeddium.arrived();
    }

    /** Drops the pending wrap and copies the preloaded chunks back to their source. */
    private static void cancel() {
        CosmosSurfaceWrapS2C wrap = pending;
        ClientLevel level = pendingLevel;
        // State is cleared before copying back, so a failure during recovery cannot leave a wrap
        // pending.
        pending = null;
        pendingLevel = null;
        positionArrived = false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (wrap == null || level == null || level != minecraft.f_91073_ || minecraft.f_91074_ == null) {
            CosmosSurfaceWrapEmbeddium.arrived();
            return;
        }
        try {
            // Reverse copy: it reads around source + offset and writes with the negated offset;
            // for example, source chunk x 10 and dx 4096 read around chunk 266 and write back to
            // around chunk 10.
            copyChunks(minecraft, level, pendingSourceX + (wrap.dx() >> 4),
                    pendingSourceZ + (wrap.dz() >> 4), -(wrap.dx() >> 4), -(wrap.dz() >> 4));
        } catch (RuntimeException failure) {
            LogUtil.warn(Env.CLIENT, "Surface wrap recovery skipped: {}", failure.toString());
        } finally {
            // Recenter the chunk cache on the player and reload the renderer.
            level.m_7726_().m_104459_(minecraft.f_91074_.m_146902_().f_45578_,
                    minecraft.f_91074_.m_146902_().f_45579_);
            minecraft.f_91060_.m_109818_();
        }
        CosmosSurfaceWrapEmbeddium.arrived();
    }

    /**
     * Snapshots the loaded chunks and their light around the source, recenters the cache,
     * then installs the snapshots shifted by the chunk offset.
     */
    private static void copyChunks(Minecraft minecraft, ClientLevel level,
                                   int sourceX, int sourceZ, int chunkDx, int chunkDz) {
        ClientChunkCache cache = level.m_7726_();
        LevelLightEngine light = cache.m_7827_();
        // Example: a render distance of 12 gives min(8, 14) = 8, which is a 17×17 square; a render
        // distance of 4 gives 6.
        int radius = Math.min(MAX_RADIUS, minecraft.f_91066_.m_193772_() + 2);
        int minLight = light.m_164447_();
        int lightCount = light.m_164446_();
        int sections = level.m_151559_();
        List<Copy> copies = new ArrayList<>();
        for (int x = sourceX - radius; x <= sourceX + radius; x++) {
            for (int z = sourceZ - radius; z <= sourceZ + radius; z++) {
                // Positions where the cache returns null are skipped, so only chunks it already
                // holds are copied.
                LevelChunk chunk = cache.m_7587_(x, z, ChunkStatus.f_62326_, false);
                if (chunk == null) {
                    continue;
                }
                DataLayer[] sky = new DataLayer[lightCount];
                DataLayer[] block = new DataLayer[lightCount];
                for (int i = 0; i < lightCount; i++) {
                    SectionPos pos = SectionPos.m_123173_(x, minLight + i, z);
                    DataLayer skyLayer = light.m_75814_(LightLayer.SKY).m_8079_(pos);
                    DataLayer blockLayer = light.m_75814_(LightLayer.BLOCK).m_8079_(pos);
                    // Copy the layers so the snapshot is independent of later light changes.
                    sky[i] = skyLayer == null ? null : skyLayer.m_62569_();
                    block[i] = blockLayer == null ? null : blockLayer.m_62569_();
                }
                boolean[] empty = new boolean[sections];
                LevelChunkSection[] sectionArray = chunk.m_7103_();
                for (int i = 0; i < sections; i++) {
                    // Section indexes past the chunk's own section array count as empty.
                    empty[i] = i >= sectionArray.length || sectionArray[i].m_188008_();
                }
                copies.add(new Copy(x + chunkDx, z + chunkDz, new ClientboundLevelChunkPacketData(chunk),
                        sky, block, empty));
            }
        }
        // Every snapshot is taken before the cache is recentered at the destination, so all reads
        // come from the source layout.
        cache.m_104459_(sourceX + chunkDx, sourceZ + chunkDz);
        for (Copy copy : copies) {
            FriendlyByteBuf bytes = copy.data().m_195656_();
            LevelChunk installed;
            try {
                installed = cache.m_194116_(copy.x(), copy.z(), bytes, copy.data().m_195678_(),
                        copy.data().m_195657_(copy.x(), copy.z()));
            } finally {
                // The serialized buffer is released even if installing the chunk throws.
                bytes.release();
            }
            // Light is only applied to chunks that were actually installed.
            if (installed == null) {
                continue;
            }
            for (int i = 0; i < lightCount; i++) {
                SectionPos pos = SectionPos.m_123173_(copy.x(), minLight + i, copy.z());
                if (copy.sky()[i] != null) {
                    light.m_284126_(LightLayer.SKY, pos, copy.sky()[i]);
                }
                if (copy.block()[i] != null) {
                    light.m_284126_(LightLayer.BLOCK, pos, copy.block()[i]);
                }
            }
            for (int i = 0; i < sections; i++) {
                light.m_6191_(SectionPos.m_123173_(copy.x(), level.m_151568_(i), copy.z()), copy.empty()[i]);
            }
            light.m_9335_(new ChunkPos(copy.x(), copy.z()), true);
        }
        light.m_9323_();
        // The renderer tracker is notified for each copy after the light loop, including copies
        // whose install returned null.
        for (Copy copy : copies) {
            CosmosSurfaceWrapEmbeddium.chunkAdded(level, copy.x(), copy.z());
        }
    }

    private static void shiftSections(RendererShift shift, ClientLevel level,
                                      int dx, int dz, double cameraX, double cameraZ) {
        ViewArea view = shift.champions$viewArea();
        // Without a section array, or without grid sizes, nothing is reordered or recentered.
        if (view == null || view.f_110843_ == null || !(view instanceof ViewSizes sizes)) {
            return;
        }
        // The clone keeps the original entries for non-Shiftable sections and for sections whose Y
        // slot falls outside the grid.
        ChunkRenderDispatcher.RenderChunk[] reordered = view.f_110843_.clone();
        for (ChunkRenderDispatcher.RenderChunk section : view.f_110843_) {
            if (!(section instanceof Shiftable sectionAccess)) {
                continue;
            }
            sectionAccess.champions$shift(dx, dz);
            BlockPos origin = section.m_112839_();
            // floorMod wraps negative chunk coordinates into the grid; for example, origin x -16 →
            // chunk -1 → slot 23 when sizeX is 24.
            int slotX = Math.floorMod(origin.m_123341_() >> 4, sizes.champions$sizeX());
            int slotY = (origin.m_123342_() - level.m_141937_()) >> 4;
            int slotZ = Math.floorMod(origin.m_123343_() >> 4, sizes.champions$sizeZ());
            if (slotY >= 0 && slotY < sizes.champions$sizeY()) {
                // Slots are laid out X fastest, then Y, then Z.
                reordered[(slotZ * sizes.champions$sizeY() + slotY) * sizes.champions$sizeX() + slotX] = section;
            }
        }
        System.arraycopy(reordered, 0, view.f_110843_, 0, reordered.length);
        // Recenter the view area on the shifted camera.
        view.m_110850_(cameraX, cameraZ);
    }

    /** Cancels a pending wrap that timed out or whose level changed. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending == null) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A null level also differs from pendingLevel, so leaving a world cancels the wrap (cancel
        // accepts a null level).
        if (level != pendingLevel || level.m_46467_() - pendingAt > PENDING_TIMEOUT_TICKS) {
            cancel();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears the pending state without copying chunks back.
        pending = null;
        pendingLevel = null;
        positionArrived = false;
    }

    /**
     * One snapshot: destination chunk coordinates, chunk packet data, sky and block light per
     * light section, and an emptiness flag per section.
     */
    private record Copy(int x, int z, ClientboundLevelChunkPacketData data,
                        DataLayer[] sky, DataLayer[] block, boolean[] empty) {
    }
}
