// Stand-in for Armourer's Workshop (not installed here): the painted texture of a skin.
package moe.plushie.armourers_workshop.core.skin.paint;

public class SkinPaintData {
}
