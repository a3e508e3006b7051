/*
 * Post-processes each keyframe stack that GeckoLib's BakedAnimationsAdapter builds, passing its x,
 * y and z keyframe lists to GeckoLibSplineArgs.fix along with whether the stack is for rotation.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.util.GeckoLibSplineArgs;
import com.eliotlash.mclib.math.IValue;
import com.google.gson.JsonElement;

import it.unimi.dsi.fastutil.doubles.DoubleObjectPair;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.json.typeadapter.BakedAnimationsAdapter;

@Mixin(value = BakedAnimationsAdapter.class, remap = false)
public abstract class GeckoLibSplineArgsMixin {

    /**
     * At RETURN the stack is already built, and fix's result is not used, so any change it makes
     * must be made to the lists in place.
     */
    @Inject(method = "buildKeyframeStack", at = @At("RETURN"))
    private void dmz$blockbenchSplines(
            List<DoubleObjectPair<JsonElement>> entries,
            boolean isForRotation,
            CallbackInfoReturnable<KeyframeStack<Keyframe<IValue>>> cir) {
        var stack = cir.getReturnValue();
        // A null result is returned unchanged.
        if (stack == null) {
            return;
        }
        // The third argument is true for the x and y lists but false for z, so fix can treat the z
        // axis differently from the other two.
        GeckoLibSplineArgs.fix(stack.xKeyframes(), isForRotation, true);
        GeckoLibSplineArgs.fix(stack.yKeyframes(), isForRotation, true);
        GeckoLibSplineArgs.fix(stack.zKeyframes(), isForRotation, false);
    }
}
