/*
 * Generates a fixed 150x30x200 palace from one NBT template by cutting it into per-chunk sections
 * and placing only the matching section as each chunk generates. The structure's start builds one
 * Piece whose box covers the whole footprint. When a chunk is post-processed, the Piece works out
 * the chunk's offset inside that box and looks up the section stored under that offset. Sections
 * are loaded on first use through sections(), cached per resource manager under a lock, and
 * dropped when resources reload, so the next placement rebuilds them from the current template.
 */
package com.dragonminez.server.world.structure;

import com.dragonminez.server.world.structure.helper.MainStructureTypes;
import com.dragonminez.server.world.structure.processor.FoundationProcessor;
import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BabaPalaceStructure extends Structure {
    public static final Codec<BabaPalaceStructure> CODEC = m_226607_(BabaPalaceStructure::new);

    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "structures/baba_palace.nbt");
    private static final Set<String> DECORATIVE_CROPS = Set.of(
            "dragonminez:katchin_sprout_crop",
            "dragonminez:hermit_fern_crop",
            "dragonminez:zenkai_lotus_crop",
            "dragonminez:aura_lily_crop"
    );
    /**
     * Cache of loaded sections per resource manager. Weak keys let the entry of a discarded
     * manager be collected, and every access holds the map's own lock.
     */
    private static final Map<ResourceManager, Map<Long, StructureTemplate>> TEMPLATES = new WeakHashMap<>();

    public BabaPalaceStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        // The offsets of 64 and 96 are multiples of 16, so the pivot keeps the chunk alignment of
        // the coordinates it is derived from. Piece relies on that alignment when it shifts the
        // chunk offset by 4 bits to find a section.
        BlockPos pivot = new BlockPos(
                context.f_226628_().m_45604_() - 64,
                context.f_226622_().m_6337_() - 1,
                context.f_226628_().m_45605_() - 96);
        // The reported start sits on the generation chunk, three blocks above the pivot height,
        // while the placed piece itself is anchored at the pivot.
        BlockPos startPosition = new BlockPos(
                context.f_226628_().m_151390_(), pivot.m_123342_() + 3,
                context.f_226628_().m_151393_());
        return Optional.of(new GenerationStub(startPosition,
                builder -> builder.m_142679_(new Piece(pivot))));
    }

    @Override
    public StructureType<?> m_213658_() { return MainStructureTypes.BABA_PALACE.get(); }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) manager -> {
            // Clearing drops sections built from the old resources; the next placement reloads the
            // template through sections().
            synchronized (TEMPLATES) { TEMPLATES.clear(); }
        });
    }

    private static Map<Long, StructureTemplate> sections(ServerLevel level) {
        ResourceManager resources = level.m_7654_().m_177941_();
        synchronized (TEMPLATES) {
            // Loading runs while the lock is held, so concurrent chunk workers wait and the
            // template is parsed once per manager.
            return TEMPLATES.computeIfAbsent(resources, ignored -> loadSections(level, resources));
        }
    }

    // Splits the palace template into one 16x16 column template per chunk, keyed by packed chunk position.
    static Map<Long, StructureTemplate> loadSections(ServerLevel level, ResourceManager resources) {
        try (InputStream stream = resources.m_215593_(TEMPLATE).m_215507_()) {
            CompoundTag source = NbtIo.m_128939_(stream);
            ListTag size = source.m_128437_("size", Tag.TAG_INT);
            // Any other size is rejected because the slice widths, the section keys and the Piece
            // bounding box all hard-code these dimensions. The IOException is rewrapped below as
            // an UncheckedIOException.
            if (size.size() != 3 || size.m_128763_(0) != 150
                    || size.m_128763_(1) != 30 || size.m_128763_(2) != 200) {
                throw new IOException("Classic Baba palace must use the original 150x30x200 footprint");
            }
            ListTag palette = source.m_128437_("palette", Tag.TAG_COMPOUND);
            // Renaming in the shared palette before slicing gives every section wheat in place of
            // these four crop blocks. The block entries are left untouched, since they refer to
            // the palette by index.
            for (Tag entry : palette) {
                CompoundTag state = (CompoundTag) entry;
                if (DECORATIVE_CROPS.contains(state.m_128461_("Name"))) {
                    state.m_128359_("Name", "minecraft:wheat");
                }
            }

            // Keyed by the packed chunk position of each block's template coordinates. A section
            // is created only when it receives at least one block or entity.
            Map<Long, CompoundTag> slices = new HashMap<>();
            for (Tag entry : source.m_128437_("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag block = (CompoundTag) entry;
                ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
                int x = pos.m_128763_(0);
                int z = pos.m_128763_(2);
                CompoundTag slice = slice(slices, source, palette, x, z);
                // Coordinates are made local to the section. For example, x=37, z=150 goes to
                // section (2, 9) at local (5, 6).
                pos.set(0, IntTag.m_128679_(x & 15));
                pos.set(2, IntTag.m_128679_(z & 15));
                slice.m_128437_("blocks", Tag.TAG_COMPOUND).add(block);
            }
            // Only the Earth Baba is kept from the template's entities.
            for (Tag entry : source.m_128437_("entities", Tag.TAG_COMPOUND)) {
                CompoundTag entity = (CompoundTag) entry;
                CompoundTag nbt = entity.m_128469_("nbt");
                if (!"dragonminez:master_uranai_earth".equals(nbt.m_128461_("id"))) continue;
                nbt.m_128379_("PersistenceRequired", true);
                ListTag blockPos = entity.m_128437_("blockPos", Tag.TAG_INT);
                int x = blockPos.m_128763_(0);
                int z = blockPos.m_128763_(2);
                CompoundTag slice = slice(slices, source, palette, x, z);
                blockPos.set(0, IntTag.m_128679_(x & 15));
                blockPos.set(2, IntTag.m_128679_(z & 15));
                ListTag pos = entity.m_128437_("pos", Tag.TAG_DOUBLE);
                // The exact position is shifted by the section's base, not by the block-local
                // offset. For example, pos x 70.5 with blockPos x 70 has 64 subtracted and becomes
                // 6.5.
                pos.set(0, DoubleTag.m_128500_(pos.m_128772_(0) - (x & ~15)));
                pos.set(2, DoubleTag.m_128500_(pos.m_128772_(2) - (z & ~15)));
                slice.m_128437_("entities", Tag.TAG_COMPOUND).add(entity);
            }

            Map<Long, StructureTemplate> result = new HashMap<>();
            slices.forEach((key, sliceTag) -> result.put(key, level.m_215082_().m_230404_(sliceTag)));
            // The returned map is unmodifiable, so callers cannot change the cached sections.
            return Map.copyOf(result);
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot load Classic Baba palace", error);
        }
    }

    private static CompoundTag slice(Map<Long, CompoundTag> slices, CompoundTag source,
            ListTag palette, int x, int z) {
        // Each new section copies the data version and gets its own size. Edge sections are
        // narrower: x base 144 gives min(16, 150-144) = 6, and z base 192 gives 200-192 = 8. This
        // makes 10 by 13 sections cover the footprint.
        return slices.computeIfAbsent(ChunkPos.m_45589_(x >> 4, z >> 4), ignored -> {
            CompoundTag slice = new CompoundTag();
            slice.m_128405_("DataVersion", source.m_128451_("DataVersion"));
            ListTag size = new ListTag();
            size.add(IntTag.m_128679_(Math.min(16, 150 - (x & ~15))));
            size.add(IntTag.m_128679_(30));
            size.add(IntTag.m_128679_(Math.min(16, 200 - (z & ~15))));
            slice.m_128365_("size", size);
            // All sections hold the same palette tag, so the blocks' palette indices stay valid
            // after splitting.
            slice.m_128365_("palette", palette);
            slice.m_128365_("blocks", new ListTag());
            slice.m_128365_("entities", new ListTag());
            return slice;
        });
    }

    public static final class Piece extends StructurePiece {
        public Piece(BlockPos origin) {
            // The box spans 150x30x200 inclusive from the pivot, hence the +149, +29 and +199.
            super(MainStructureTypes.BABA_PALACE_PIECE.get(), 0, new BoundingBox(
                    origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    origin.m_123341_() + 149, origin.m_123342_() + 29, origin.m_123343_() + 199));
        }

        /**
         * Rebuilds a saved piece from its tag. m_183620_ adds no fields of its own, so only the
         * base piece data is read back.
         */
        public Piece(CompoundTag tag) {
            super(MainStructureTypes.BABA_PALACE_PIECE.get(), tag);
        }

        @Override
        protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) { }

        // Places only the section of the palace that falls inside the chunk being generated.
        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot) {
            // Offset of the chunk inside the box. With the pivot chunk-aligned, this is a multiple
            // of 16, so x >> 4 gives the section column; for example, offset 32 selects column 2.
            int x = chunk.m_45604_() - f_73383_.m_162395_();
            int z = chunk.m_45605_() - f_73383_.m_162398_();
            StructureTemplate template = sections(level.m_6018_())
                    .get(ChunkPos.m_45589_(x >> 4, z >> 4));
            // No section exists for chunks outside the footprint, or for sections the loader never
            // created, and in that case nothing is placed.
            if (template == null) return;

            // Each section is placed at the chunk's corner at the bottom of the box, matching the
            // local coordinates set in loadSections.
            BlockPos origin = new BlockPos(chunk.m_45604_(), f_73383_.m_162396_(), chunk.m_45605_());
            // Placement is clipped to the chunk's bounds, so writes stay inside the chunk being
            // generated.
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74381_(chunkBounds)
                    .m_74392_(false)
                    .m_74383_(new FoundationProcessor(64));
            template.m_230328_(level, origin, origin, settings, random, 2);
        }
    }
}
