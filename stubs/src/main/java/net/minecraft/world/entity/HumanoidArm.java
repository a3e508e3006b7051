// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

public enum HumanoidArm {
	LEFT(0, "options.mainHand.left"),
	RIGHT(1, "options.mainHand.right");

	private final int id;
	private final String name;

	HumanoidArm(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public HumanoidArm m_20828_() {
		return this == LEFT ? RIGHT : LEFT;
	}

}
