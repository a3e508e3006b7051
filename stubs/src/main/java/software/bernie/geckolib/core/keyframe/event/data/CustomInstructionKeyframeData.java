// Stand-in for GeckoLib: the instructions an animation keyframe carries.
package software.bernie.geckolib.core.keyframe.event.data;

public class CustomInstructionKeyframeData {
	private final String instructions;

	public CustomInstructionKeyframeData(double startTick, String instructions) {
		this.instructions = instructions;
	}

	public String getInstructions() {
		return instructions;
	}
}
