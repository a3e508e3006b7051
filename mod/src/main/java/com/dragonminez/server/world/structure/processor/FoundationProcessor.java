package com.dragonminez.server.world.structure.processor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Gives a structure placed on uneven ground a foundation: every solid block of the template's
 * bottom layer is continued downward, through air, liquids and other replaceable blocks, until it
 * meets solid ground or {@code depth} blocks have been filled. The structure never floats.
 */
public class FoundationProcessor extends StructureProcessor {
	private final int depth;

	public FoundationProcessor(int depth) {
		this.depth = Math.max(0, depth);
	}

	@Nullable
	@Override
	public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pos,
			StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
			StructurePlaceSettings settings) {
		if (current == null || !(level instanceof LevelAccessor writer)) return current;
		BlockState state = current.f_74676_();
		// Only the template's bottom layer (local y 0) stands on the ground.
		if (state == null || state.m_60795_() || original.f_74675_().m_123342_() != 0) return current;
		BlockPos below = current.f_74675_().m_7495_();
		for (int filled = 0; filled < depth; filled++) {
			if (!writer.m_8055_(below).m_247087_()) break;
			writer.m_7731_(below, state, 2);
			below = below.m_7495_();
		}
		return current;
	}
}
