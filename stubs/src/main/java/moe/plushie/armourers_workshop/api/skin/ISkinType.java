// Stand-in for Armourer's Workshop (not installed here): a kind of skin.
package moe.plushie.armourers_workshop.api.skin;

public interface ISkinType {
	String getName();
}
