// Stand-in for Armourer's Workshop (not installed here): a loaded skin.
package moe.plushie.armourers_workshop.core.skin;

import moe.plushie.armourers_workshop.core.skin.paint.SkinPaintData;

public class Skin {
	private final SkinPaintData paintData;

	public Skin(SkinPaintData paintData) {
		this.paintData = paintData;
	}

	public SkinPaintData getPaintData() {
		return paintData;
	}
}
