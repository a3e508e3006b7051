// Stand-in for Armourer's Workshop (not installed here): the parts of a biped skin.
package moe.plushie.armourers_workshop.core.skin.part;

import moe.plushie.armourers_workshop.api.skin.ISkinPartType;

/**
 * Only biped parts exist here, while Armourer's Workshop also declares other part types, such as
 * wings and blocks.
 */
public final class SkinPartTypes {
	public static final ISkinPartType BIPPED_HEAD = () -> "armourers:head.base";
	public static final ISkinPartType BIPPED_HAT = () -> "armourers:head.hat";
	public static final ISkinPartType BIPPED_CHEST = () -> "armourers:chest.base";
	public static final ISkinPartType BIPPED_CHEST2 = () -> "armourers:chest.base2";
	public static final ISkinPartType BIPPED_LEFT_ARM = () -> "armourers:chest.leftArm";
	public static final ISkinPartType BIPPED_LEFT_ARM2 = () -> "armourers:chest.leftArm2";
	public static final ISkinPartType BIPPED_RIGHT_ARM = () -> "armourers:chest.rightArm";
	public static final ISkinPartType BIPPED_RIGHT_ARM2 = () -> "armourers:chest.rightArm2";
	public static final ISkinPartType BIPPED_LEFT_LEG = () -> "armourers:legs.leftLeg";
	public static final ISkinPartType BIPPED_LEFT_LEG2 = () -> "armourers:legs.leftLeg2";
	public static final ISkinPartType BIPPED_RIGHT_LEG = () -> "armourers:legs.rightLeg";
	public static final ISkinPartType BIPPED_RIGHT_LEG2 = () -> "armourers:legs.rightLeg2";
	public static final ISkinPartType BIPPED_SKIRT = () -> "armourers:legs.skirt";
	public static final ISkinPartType BIPPED_LEFT_FOOT = () -> "armourers:feet.leftFoot";
	public static final ISkinPartType BIPPED_RIGHT_FOOT = () -> "armourers:feet.rightFoot";

	private SkinPartTypes() {
	}
}
