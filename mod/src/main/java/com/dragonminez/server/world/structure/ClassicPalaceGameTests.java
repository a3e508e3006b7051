/*
 * Game test that loads the palace sections directly through BabaPalaceStructure.loadSections,
 * bypassing the cache, and checks that slicing kept the template intact. It is registered on the
 * mod event bus and runs in an empty template. It totals blocks and entities over all sections and
 * checks palette names against the block registry. It also checks that the Earth Baba is the only
 * entity and carries PersistenceRequired.
 */
package com.dragonminez.server.world.structure;

import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("dragonminez_classic")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClassicPalaceGameTests {
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ClassicPalaceGameTests.class);
    }

    @GameTest(templateNamespace = "dragonminez_classic", template = "empty", timeoutTicks = 200)
    public static void palaceSlicesPreserveBlocksAndOnlyEarthBaba(GameTestHelper helper) {
        Map<Long, StructureTemplate> sections = BabaPalaceStructure.loadSections(
                helper.m_177100_(), helper.m_177100_().m_7654_().m_177941_());
        // 130 = 10 columns (150/16 rounded up) times 13 rows (200/16 rounded up).
        helper.m_246336_(sections.size() == 130, "Palace must cover 10 x 13 chunk sections");

        int blocks = 0;
        int babas = 0;
        for (StructureTemplate template : sections.values()) {
            CompoundTag nbt = template.m_74618_(new CompoundTag());
            blocks += nbt.m_128437_("blocks", Tag.TAG_COMPOUND).size();
            // The palette is shared by all sections, so the same names are checked once per
            // section.
            for (Tag entry : nbt.m_128437_("palette", Tag.TAG_COMPOUND)) {
                CompoundTag state = (CompoundTag) entry;
                helper.m_246336_(ForgeRegistries.BLOCKS.containsKey(
                        ResourceLocation.parse(state.m_128461_("Name"))),
                        "Palace references an unregistered block: " + state.m_128461_("Name"));
            }
            for (Tag entry : nbt.m_128437_("entities", Tag.TAG_COMPOUND)) {
                CompoundTag entity = ((CompoundTag) entry).m_128469_("nbt");
                helper.m_246336_("dragonminez:master_uranai_earth".equals(entity.m_128461_("id")),
                        "Unrelated entity imported with palace");
                helper.m_246336_(entity.m_128471_("PersistenceRequired"), "Baba must persist");
                babas++;
            }
        }
        // 900,000 = 150 * 30 * 200, which is one block entry per position of the footprint. A gap,
        // or a block copied into two sections, changes this total.
        helper.m_246336_(blocks == 900_000, "Palace blocks lost or duplicated during slicing: " + blocks);
        helper.m_246336_(babas == 1, "Expected exactly one Earth Baba, got " + babas);
        helper.m_177412_();
    }
}
