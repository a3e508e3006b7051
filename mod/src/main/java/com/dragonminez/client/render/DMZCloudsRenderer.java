package com.dragonminez.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/**
 * Flat cloud layer of the mod's dimensions: a grid of tinted quads at cloud height drifting with
 * time, centred on the camera and wrapped so it never ends.
 */
public class DMZCloudsRenderer {
	/** Height of the layer (before the caller's shift), size of a cloud cell and of the drawn area, in blocks. */
	public static final double HEIGHT = 192.0;
	public static final double CELL = 12.0;
	public static final int RADIUS_CELLS = 16;
	/** Blocks the layer drifts per tick. */
	public static final double DRIFT = 0.03;
	/** Opacity of the clouds. */
	public static final float ALPHA = 0.8F;

	private int lastCells;

	/** Number of quads drawn by the last render. */
	public int lastCells() {
		return lastCells;
	}

	/** Whether a cell of the wrapped grid holds a cloud: a fixed hash of its coordinates. */
	public static boolean cloudAt(long cx, long cz) {
		long h = cx * 734287L + cz * 912271L;
		h = (h ^ (h >>> 13)) * 0x5bd1e995L;
		return ((h ^ (h >>> 15)) & 7L) < 3L;
	}

	public void render(PoseStack pose, Matrix4f projection, float partialTick, double camX, double camY, double camZ, Vec3 color) {
		double drift = (System.currentTimeMillis() / 50.0 + partialTick) * DRIFT;
		double ox = camX + drift;
		long baseX = (long) Math.floor(ox / CELL);
		long baseZ = (long) Math.floor(camZ / CELL);
		float y = (float) (HEIGHT - camY);
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		Matrix4f m = pose.m_85850_().m_252922_();
		int cells = 0;
		for (int dx = -RADIUS_CELLS; dx <= RADIUS_CELLS; dx++) {
			for (int dz = -RADIUS_CELLS; dz <= RADIUS_CELLS; dz++) {
				long cx = baseX + dx;
				long cz = baseZ + dz;
				if (!cloudAt(cx, cz)) {
					continue;
				}
				float x0 = (float) (cx * CELL - ox);
				float z0 = (float) (cz * CELL - camZ);
				float x1 = x0 + (float) CELL;
				float z1 = z0 + (float) CELL;
				float r = (float) color.f_82479_, g = (float) color.f_82480_, b = (float) color.f_82481_;
				builder.m_252986_(m, x0, y, z0).m_85950_(r, g, b, ALPHA).m_5752_();
				builder.m_252986_(m, x0, y, z1).m_85950_(r, g, b, ALPHA).m_5752_();
				builder.m_252986_(m, x1, y, z1).m_85950_(r, g, b, ALPHA).m_5752_();
				builder.m_252986_(m, x1, y, z0).m_85950_(r, g, b, ALPHA).m_5752_();
				cells++;
			}
		}
		lastCells = cells;
		Tesselator.m_85913_().m_85914_();
	}
}
