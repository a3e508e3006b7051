// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world;

public enum InteractionResult {
	SUCCESS,
	CONSUME,
	CONSUME_PARTIAL,
	PASS,
	FAIL;

	public static InteractionResult m_19078_(boolean clientSide) {
		return clientSide ? SUCCESS : CONSUME;
	}

	/** Whether the action took place: success or consume. */
	public boolean m_19077_() {
		return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
	}

	/** Whether the hand swings for it: on success. */
	public boolean m_19080_() {
		return this == SUCCESS;
	}
}
