package com.dragonminez.champions.cabelov2.modelo;

/** How the segments of a strand meet: as one connected tube or as separate blocks. */
public enum HairJointStyle {
	BLOCKS,
	CONNECTED;

	public HairJointStyle next() {
		HairJointStyle[] all = values();
		return all[(ordinal() + 1) % all.length];
	}
}
