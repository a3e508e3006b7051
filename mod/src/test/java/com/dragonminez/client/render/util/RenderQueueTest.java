/*
 * Unit checks, with no running game, of three things: the draw order of the ki effect queue,
 * reading a texture location back out of a render type's name, and the vertex count and point
 * positions of the sphere mesh.
 */
package com.dragonminez.client.render.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ki draw queue's order, render type textures and the sphere meshes. */
class RenderQueueTest {

	/**
	 * The queue is static, so it is cleared after each test to keep its tasks from leaking into
	 * the next test.
	 */
	@AfterEach
	void empty() {
		PlayerEffectQueue.clear();
	}

	@Test
	void kiDrawsGoFarthestFirstAndUndistancedLast() {
		PlayerEffectQueue.KiRenderTask near = (p, m) -> { };
		PlayerEffectQueue.KiRenderTask far = (p, m) -> { };
		PlayerEffectQueue.KiRenderTask loose = (p, m) -> { };
		// Added first and with no distance, yet it is expected to draw last.
		PlayerEffectQueue.addCinematicKiAttack(loose);
		PlayerEffectQueue.addCinematicKiAttack(4.0, near);
		PlayerEffectQueue.addCinematicKiAttack(100.0, far);
		// The expected order is by falling distance, 100 before 4, with the task that has no
		// distance after both.
		List<PlayerEffectQueue.KiRenderTask> order = PlayerEffectQueue.orderedKiAttacks();
		// The ordered list may hold wrapped tasks, so unwrap gets the original back for the
		// identity checks.
		assertSame(far, PlayerEffectQueue.unwrap(order.get(0)));
		assertSame(near, PlayerEffectQueue.unwrap(order.get(1)));
		assertSame(loose, PlayerEffectQueue.unwrap(order.get(2)));
	}

	@Test
	void aRenderTypesTextureIsReadFromItsName() {
		assertEquals(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/a.png"),
				ModRenderTypes.textureInName("entity_translucent[dragonminez:textures/a.png]"));
		// A name without a bracketed location yields null.
		assertNull(ModRenderTypes.textureInName("lightning"));
	}

	@Test
	void aSphereHasTwoTrianglesPerCellAndUnitRadius() {
		// A grid of 24 by 32 cells, each made of two triangles of three vertices: 24 * 32 * 6 =
		// 4608.
		assertEquals(24 * 32 * 6, KiMeshFactory.vertexCount(24, 32));
		float[] p = KiMeshFactory.point(5, 7, 24, 32);
		// Grid point (5, 7) lies at distance 1 from the origin, to within 1e-5.
		assertEquals(1.0, Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]), 1.0E-5);
	}
}
