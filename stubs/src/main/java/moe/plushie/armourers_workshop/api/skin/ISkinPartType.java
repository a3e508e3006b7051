// Stand-in for Armourer's Workshop (not installed here): a part of a skin.
package moe.plushie.armourers_workshop.api.skin;

public interface ISkinPartType {
	String getName();
}
