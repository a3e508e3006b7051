// Stand-in for GeckoLib: the bones of the active model, by name.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;

public class AnimationProcessor<T extends GeoAnimatable> {
	private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();
	private final CoreGeoModel<T> model;

	public AnimationProcessor(CoreGeoModel<T> model) {
		this.model = model;
	}

	/** Makes the bones of this model the ones animations act on. */
	public void setActiveModel(BakedGeoModel model) {
		bones.clear();
		for (GeoBone bone : model.topLevelBones()) {
			registerGeoBone(bone);
		}
	}

	private void registerGeoBone(CoreGeoBone bone) {
		bone.saveInitialSnapshot();
		bones.put(bone.getName(), bone);
		for (CoreGeoBone child : bone.getChildBones()) {
			registerGeoBone(child);
		}
	}

	public Collection<CoreGeoBone> getRegisteredBones() {
		return bones.values();
	}

	public CoreGeoBone getBone(String boneName) {
		return bones.get(boneName);
	}

	/** Queue entry: an animation and how it loops. */
	public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
	}
}
