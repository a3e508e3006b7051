// Stand-in for GeckoLib: the points queued for one axis of a bone.
package software.bernie.geckolib.core.keyframe;

import java.util.LinkedList;

public final class AnimationPointQueue extends LinkedList<AnimationPoint> {
}
