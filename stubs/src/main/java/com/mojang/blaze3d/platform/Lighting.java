// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

public class Lighting {
	public static void m_84931_() {
	}

	public static void m_84930_() {
	}

	public static void m_252756_(Matrix4f matrix) {
	}

	public static void m_252995_(Matrix4f matrix) {
	}

	public static void m_166384_() {
	}

	public static void setupForEntityInInventory() {
		m_166384_();
	}

	public static void setupFor3DItems() {
		m_84931_();
	}
}
