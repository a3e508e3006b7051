// Stand-in for GeckoLib: reads animation files into baked animations (keyframes are not parsed here).
package software.bernie.geckolib.loading.json.typeadapter;

import com.eliotlash.mclib.math.IValue;
import com.google.gson.JsonElement;

import it.unimi.dsi.fastutil.doubles.DoubleObjectPair;

import java.util.List;

import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;

public class BakedAnimationsAdapter {
	private KeyframeStack<Keyframe<IValue>> buildKeyframeStack(List<DoubleObjectPair<JsonElement>> entries, boolean isForRotation) {
		return new KeyframeStack<>();
	}
}
