// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

public class TestFunction {
	private final String testName;
	private final boolean required;
	private final int maxTicks;
	private final Consumer<GameTestHelper> function;

	/**
	 * Drops batch, structure name and setup ticks, which the game keeps.
	 */
	public TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {
		this.testName = testName;
		this.maxTicks = maxTicks;
		this.required = required;
		this.function = function;
	}

	public int m_128078_() {
		return maxTicks;
	}

	@Override
	public String toString() {
		return testName;
	}
}
