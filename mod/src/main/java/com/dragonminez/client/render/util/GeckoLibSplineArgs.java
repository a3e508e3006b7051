/*
 * Adjusts GeckoLib Catmull-Rom keyframes in place. For each such keyframe, the first easing
 * argument is set to the previous keyframe's start value. For rotation channels, the other
 * non-constant arguments are also wrapped so they evaluate in radians.
 */
package com.dragonminez.client.render.util;

import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.List;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.Keyframe;

public final class GeckoLibSplineArgs {
    private GeckoLibSplineArgs() {
    }

    public static void fix(List<Keyframe<IValue>> frames, boolean rotation, boolean negate) {
        if (frames == null) {
            return;
        }

        for (int index = 0; index < frames.size(); index++) {
            Keyframe<IValue> frame = frames.get(index);
            // Only Catmull-Rom keyframes with at least two easing arguments are changed; null
            // frames are skipped.
            if (frame == null || frame.easingType() != EasingType.CATMULLROM) {
                continue;
            }

            List<IValue> args = frame.easingArgs();
            if (args == null || args.size() < 2) {
                continue;
            }

            // The first keyframe has no predecessor, so its argument 0 is left as it is.
            if (index > 0 && frames.get(index - 1) != null) {
                args.set(0, frames.get(index - 1).startValue());
            }

            if (rotation) {
                for (int argIndex = 0; argIndex < args.size(); argIndex++) {
                    IValue arg = args.get(argIndex);
                    // Constants are not wrapped. Arguments that are already Converted are skipped,
                    // so calling fix twice on the same list does not convert degrees to radians
                    // twice.
                    if (arg != null && !(arg instanceof Constant) && !(arg instanceof Converted)) {
                        args.set(argIndex, new Converted(arg, negate));
                    }
                }
            }
        }
    }

    /**
     * Reads the wrapped value as degrees and returns radians. For example, 90 gives about 1.5708,
     * or -1.5708 when negate is true.
     */
    record Converted(IValue raw, boolean negate) implements IValue {
        @Override
        public double get() {
            double radians = Math.toRadians(raw.get());
            return negate ? -radians : radians;
        }
    }
}
