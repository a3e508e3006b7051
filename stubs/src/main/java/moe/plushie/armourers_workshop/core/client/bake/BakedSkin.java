// Stand-in for Armourer's Workshop (not installed here): a skin ready to draw.
package moe.plushie.armourers_workshop.core.client.bake;

import java.util.List;

import moe.plushie.armourers_workshop.core.skin.Skin;

public class BakedSkin {
	private final Skin skin;
	private final List<BakedSkinPart> skinParts;

	public BakedSkin(Skin skin, List<BakedSkinPart> skinParts) {
		this.skin = skin;
		this.skinParts = skinParts;
	}

	public Skin getSkin() {
		return skin;
	}

	public List<BakedSkinPart> getSkinParts() {
		return skinParts;
	}
}
