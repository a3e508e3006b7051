// Stand-in for Armourer's Workshop (not installed here): the dye colours a skin is drawn with.
package moe.plushie.armourers_workshop.core.data.color;

public class ColorScheme {
	public static final ColorScheme EMPTY = new ColorScheme();
}
