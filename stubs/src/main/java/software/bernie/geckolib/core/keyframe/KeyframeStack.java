// Stand-in for GeckoLib: the x, y and z keyframes of one transform of a bone.
package software.bernie.geckolib.core.keyframe;

import java.util.ArrayList;
import java.util.List;

public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
	public KeyframeStack() {
		this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}
}
