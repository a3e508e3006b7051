// Stand-in for GeckoLib: the instructions an animation keyframe carries.
package software.bernie.geckolib.core.keyframe.event.data;

public class CustomInstructionKeyframeData {
	private final double startTick;
	private final String instructions;

	public CustomInstructionKeyframeData(double startTick, String instructions) {
		this.startTick = startTick;
		this.instructions = instructions;
	}

	public String getInstructions() {
		return instructions;
	}
}
