/*
 * Decides, for chunks of the configured space dimension, whether a chunk save can be skipped
 * because the chunk provably holds nothing. skipSave is the entry point for save code and relies
 * on provablyEmpty. A shared set of packed chunk positions remembers chunks known to have content
 * on disk. Load events and saves with content fill the set, and unloading the space level clears
 * it. An empty chunk whose position is in the set is still saved, so the older stored content gets
 * overwritten. Counters record each outcome for the resumo text.
 */
package com.dragonminez.champions.cosmos;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosEmptyChunkSaves {

    /**
     * On unless the system property equals "false" in any letter case, so an unset property leaves
     * it on; volatile so a change at runtime is seen by every thread.
     */
    public static volatile boolean enabled =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.cosmos.skipEmptyChunkSaves"));

    private static final AtomicLong SKIPPED       = new AtomicLong();
    private static final AtomicLong SAVED_CONTENT = new AtomicLong();
    private static final AtomicLong SAVED_DISK    = new AtomicLong();
    /**
     * LongOpenHashSet is not thread-safe, so every read and write below happens inside
     * synchronized on this set.
     */
    private static final LongOpenHashSet CONTENT_ON_DISK = new LongOpenHashSet();

    /**
     * Caches the last configured name and its parsed key, so the name is parsed again only when
     * the config string changes.
     */
    private static volatile String cachedName;
    private static volatile ResourceLocation cachedKey;

    private CosmosEmptyChunkSaves() {
    }

    public static long skipped() {
        return SKIPPED.get();
    }

    public static String resumo() {
        return (enabled ? "LIGADO" : "DESLIGADO (-Ddragonminez.cosmos.skipEmptyChunkSaves=false)")
                + "; desde o boot: " + SKIPPED.get() + " chunks vazios NÃO gravados, "
                + SAVED_CONTENT.get() + " gravados com conteúdo, "
                + SAVED_DISK.get() + " gravados para apagar conteúdo antigo";
    }

    /**
     * Returns true only when the save is skipped; false means the caller saves normally. A chunk
     * with content is recorded before returning, so that a later empty version of it is still
     * written.
     */
    public static boolean skipSave(ServerLevel level, ChunkAccess chunk) {
        if (!enabled || level == null || chunk == null || !chunk.m_6344_() || !isSpace(level)) {
            return false;
        }
        long pos = chunk.m_7697_().m_45588_();
        if (!provablyEmpty(chunk)) {
            synchronized (CONTENT_ON_DISK) {
                CONTENT_ON_DISK.add(pos);
            }
            SAVED_CONTENT.incrementAndGet();
            return false;
        }
        // Chunk vazio que já teve conteúdo gravado precisa ser salvo para sobrescrever o antigo.
        synchronized (CONTENT_ON_DISK) {
            if (CONTENT_ON_DISK.contains(pos)) {
                SAVED_DISK.incrementAndGet();
                return false;
            }
        }
        // The flag is cleared before counting the skip; the chunk is not written.
        chunk.m_8092_(false);
        SKIPPED.incrementAndGet();
        return true;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkDataEvent.Load event) {
        if (!enabled) return;
        ChunkAccess chunk = event.getChunk();
        // The level is reachable only through a full LevelChunk, either unwrapped from an
        // ImposterProtoChunk or the chunk itself; any other chunk type yields null and is ignored.
        LevelChunk full = chunk instanceof ImposterProtoChunk imposter ? imposter.m_62768_()
                : chunk instanceof LevelChunk levelChunk ? levelChunk : null;
        if (full == null || !(full.m_62953_() instanceof ServerLevel level) || !isSpace(level)) return;
        if (!provablyEmpty(chunk)) {
            synchronized (CONTENT_ON_DISK) {
                CONTENT_ON_DISK.add(chunk.m_7697_().m_45588_());
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && isSpace(level)) {
            synchronized (CONTENT_ON_DISK) {
                // Positions belong to this level only; after a reload the set is rebuilt from load
                // events.
                CONTENT_ON_DISK.clear();
            }
        }
    }

    /**
     * A null config name never matches. The name is trimmed before parsing, while the untrimmed
     * string is cached, and a null parse result never matches any level.
     */
    static boolean isSpace(ServerLevel level) {
        String name = ChampionsCosmosConfig.get().spaceDimension;
        if (name == null) return false;
        ResourceLocation key = cachedKey;
        if (!name.equals(cachedName)) {
            key = ResourceLocation.m_135820_(name.trim());
            cachedKey = key;
            cachedName = name;
        }
        return key != null && key.equals(level.m_46472_().m_135782_());
    }

    static boolean provablyEmpty(ChunkAccess chunk) {
        // Any non-null section that fails its check, any non-empty collection below, or the set
        // flag means the chunk is not empty.
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (section != null && !section.m_188008_()) {
                return false;
            }
        }
        if (!chunk.m_5928_().isEmpty()) return false;
        if (!chunk.m_6633_().isEmpty() || chunk.m_187678_()) return false;
        // Um ProtoChunk (que não seja ImposterProtoChunk) com entidades pendentes não está vazio.
        if (chunk instanceof ProtoChunk proto
                && !(chunk instanceof ImposterProtoChunk)
                && !proto.m_63293_().isEmpty()) return false;

        LevelChunk full = chunk instanceof ImposterProtoChunk imposter ? imposter.m_62768_()
                : chunk instanceof LevelChunk levelChunk ? levelChunk : null;
        // Capabilities com dados impedem que o chunk seja considerado vazio.
        if (full != null && !capsVazias(full.writeCapsToNBT())) return false;
        // The plugin check uses the full chunk when one exists, because its container holds the
        // live data.
        return semDadoDePlugin(full != null ? full : chunk, PDC, PDC_IS_EMPTY);
    }

    // Campo opcional; quando não existe, não há dado extra a verificar.
    private static final Field PDC = campo(ChunkAccess.class, "persistentDataContainer");
    /**
     * Left null when the field is absent; the lookup runs once, at class initialization.
     */
    private static final Method PDC_IS_EMPTY = PDC == null ? null
            : metodo(PDC.getType(), "isEmpty");

    /**
     * getField finds only public fields, inherited ones included; a missing field gives null
     * instead of an exception.
     */
    private static Field campo(Class<?> c, String nome) {
        try { return c.getField(nome); }
        catch (NoSuchFieldException | RuntimeException ignored) { return null; }
    }

    private static Method metodo(Class<?> c, String nome) {
        try { return c.getMethod(nome); }
        catch (NoSuchMethodException | RuntimeException ignored) { return null; }
    }

    /**
     * No field means no plugin data, so the result is true. A field without isEmpty, or any
     * reflection failure, cannot prove emptiness and gives false. A null container counts as
     * empty.
     */
    static boolean semDadoDePlugin(Object chunk, Field pdc, Method isEmpty) {
        if (pdc == null) return true;
        if (isEmpty == null) return false;
        try {
            Object container = pdc.get(chunk);
            return container == null || Boolean.TRUE.equals(isEmpty.invoke(container));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Example: {"a": {}, "b": []} gives true, while {"a": {"x": 1}} gives false, because only
     * empty compounds or empty collections are skipped.
     */
    static boolean capsVazias(CompoundTag caps) {
        if (caps == null || caps.m_128456_()) return true;
        for (String key : caps.m_128431_()) {
            Tag tag = caps.m_128423_(key);
            if ((tag instanceof CompoundTag compound && compound.m_128456_())
                    || (tag instanceof CollectionTag<?> list && list.isEmpty())) continue;
            return false;
        }
        // Só entradas vazias (compound ou coleção) chegam aqui.
        return true;
    }
}
