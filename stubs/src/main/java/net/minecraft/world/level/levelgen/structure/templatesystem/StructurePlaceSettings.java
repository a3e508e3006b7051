// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
	private boolean ignoreEntities;
	@Nullable
	private BoundingBox boundingBox;
	private boolean keepLiquids = true;
	private final List<StructureProcessor> processors = new ArrayList<>();

	public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
		this.ignoreEntities = ignoreEntities;
		return this;
	}

	public StructurePlaceSettings m_74381_(BoundingBox box) {
		this.boundingBox = box;
		return this;
	}

	public StructurePlaceSettings m_74405_(boolean keepLiquids) {
		this.keepLiquids = keepLiquids;
		return this;
	}

	/**
	 * This setter and the next ignore their flag and store nothing, unlike Minecraft, which keeps
	 * both for placement.
	 */
	public StructurePlaceSettings m_163782_(boolean knownShape) {
		return this;
	}

	public StructurePlaceSettings m_74402_(boolean finalizeEntities) {
		return this;
	}

	public StructurePlaceSettings m_74383_(StructureProcessor processor) {
		processors.add(processor);
		return this;
	}

	public boolean m_74408_() {
		return ignoreEntities;
	}

	@Nullable
	public BoundingBox m_74409_() {
		return boundingBox;
	}

	public boolean m_74410_() {
		return keepLiquids;
	}

	List<StructureProcessor> processors() {
		return processors;
	}
}
