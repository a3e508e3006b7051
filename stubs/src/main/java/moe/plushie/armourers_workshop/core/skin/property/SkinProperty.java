// Stand-in for Armourer's Workshop (not installed here): a named property of a skin.
package moe.plushie.armourers_workshop.core.skin.property;

/**
 * Only the model and overlay override flags are declared, while Armourer's Workshop has many more
 * skin properties.
 */
public final class SkinProperty<T> {
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_ALL = new SkinProperty<>("overrideModelAll");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_HEAD = new SkinProperty<>("overrideModelHead");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_CHEST = new SkinProperty<>("overrideModelChest");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_LEFT_ARM = new SkinProperty<>("overrideModelLeftArm");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_RIGHT_ARM = new SkinProperty<>("overrideModelRightArm");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_LEFT_LEG = new SkinProperty<>("overrideModelLeftLeg");
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_RIGHT_LEG = new SkinProperty<>("overrideModelRightLeg");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_ALL = new SkinProperty<>("overrideOverlayAll");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_HAT = new SkinProperty<>("overrideOverlayHat");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_JACKET = new SkinProperty<>("overrideOverlayJacket");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_LEFT_SLEEVE = new SkinProperty<>("overrideOverlayLeftSleeve");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_RIGHT_SLEEVE = new SkinProperty<>("overrideOverlayRightSleeve");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_LEFT_PANTS = new SkinProperty<>("overrideOverlayLeftPants");
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_RIGHT_PANTS = new SkinProperty<>("overrideOverlayRightPants");

	private final String key;

	/**
	 * Only the key is kept; Armourer's Workshop's properties also hold a default value, which this
	 * stub lacks.
	 */
	public SkinProperty(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
