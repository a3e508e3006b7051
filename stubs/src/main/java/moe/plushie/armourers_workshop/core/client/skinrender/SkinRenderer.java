// Stand-in for Armourer's Workshop (not installed here): draws the skins of an entity (a mixin target; draws nothing here).
package moe.plushie.armourers_workshop.core.client.skinrender;

public class SkinRenderer {
}
