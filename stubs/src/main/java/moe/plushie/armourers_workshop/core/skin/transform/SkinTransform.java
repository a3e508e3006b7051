// Stand-in for Armourer's Workshop (not installed here): a transform of a skin part.
package moe.plushie.armourers_workshop.core.skin.transform;

public class SkinTransform {
	public static final SkinTransform IDENTIFIER = new SkinTransform();
}
