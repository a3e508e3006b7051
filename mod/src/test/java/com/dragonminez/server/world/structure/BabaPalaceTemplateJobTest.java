package com.dragonminez.server.world.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;

/** The shipped palace template is read from the server's data and cut into one piece per chunk column. */
class BabaPalaceTemplateJobTest {

	@Test
	void shippedPalaceTemplateIsSlicedIntoChunkColumnsWithBaba() {
		MinecraftServer server = Launcher.start("Visitor").server();
		Map<Long, StructureTemplate> sections = BabaPalaceStructure.loadSections(server.overworld(), server.m_177941_());
		// 150 x 200 blocks span 10 x 13 chunk columns.
		assertEquals(130, sections.size());
		assertTrue(sections.get(ChunkPos.m_45589_(75 >> 4, 100 >> 4)) != null);
	}
}
