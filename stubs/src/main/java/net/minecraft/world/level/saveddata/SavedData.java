// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Data a level keeps in a file of its own; written when dirty. */
public abstract class SavedData {
	private boolean dirty;

	public abstract CompoundTag m_7176_(CompoundTag tag);

	public CompoundTag save(CompoundTag tag) {
		return m_7176_(tag);
	}

	public void m_77762_() {
		m_77760_(true);
	}

	public void m_77760_(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean m_77764_() {
		return dirty;
	}

	public void m_77757_(File file) {
		if (!m_77764_()) return;
		CompoundTag root = new CompoundTag();
		root.m_128365_("data", m_7176_(new CompoundTag()));
		try {
			File parent = file.getParentFile();
			if (parent != null) parent.mkdirs();
			try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
				NbtIo.m_128947_(root, out);
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException("Could not save data " + this, e);
		}
		m_77760_(false);
	}

	public void save(File file) {
		m_77757_(file);
	}
}
