// Stand-in for Armourer's Workshop (not installed here): a named property of a skin.
package moe.plushie.armourers_workshop.core.skin.property;

public final class SkinProperty<T> {
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_ALL = new SkinProperty<>("overrideModelAll", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_HEAD = new SkinProperty<>("overrideModelHead", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_CHEST = new SkinProperty<>("overrideModelChest", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_LEFT_ARM = new SkinProperty<>("overrideModelLeftArm", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_RIGHT_ARM = new SkinProperty<>("overrideModelRightArm", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_LEFT_LEG = new SkinProperty<>("overrideModelLeftLeg", false);
	public static final SkinProperty<Boolean> OVERRIDE_MODEL_RIGHT_LEG = new SkinProperty<>("overrideModelRightLeg", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_ALL = new SkinProperty<>("overrideOverlayAll", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_HAT = new SkinProperty<>("overrideOverlayHat", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_JACKET = new SkinProperty<>("overrideOverlayJacket", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_LEFT_SLEEVE = new SkinProperty<>("overrideOverlayLeftSleeve", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_RIGHT_SLEEVE = new SkinProperty<>("overrideOverlayRightSleeve", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_LEFT_PANTS = new SkinProperty<>("overrideOverlayLeftPants", false);
	public static final SkinProperty<Boolean> OVERRIDE_OVERLAY_RIGHT_PANTS = new SkinProperty<>("overrideOverlayRightPants", false);

	private final String key;
	private final T defaultValue;

	public SkinProperty(String key, T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
}
