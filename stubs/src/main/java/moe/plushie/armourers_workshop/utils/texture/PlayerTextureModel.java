// Stand-in for Armourer's Workshop (not installed here): where each skin part lies in a player texture; no part is mapped here.
package moe.plushie.armourers_workshop.utils.texture;

import java.util.HashMap;
import java.util.Map;

import moe.plushie.armourers_workshop.api.skin.ISkinPartType;

public class PlayerTextureModel {
	public static final PlayerTextureModel STAVE_V2 = new PlayerTextureModel();

	private final Map<ISkinPartType, SkyBox> boxes = new HashMap<>();

	public static PlayerTextureModel of(int width, int height, boolean slim) {
		return new PlayerTextureModel();
	}

	public SkyBox get(ISkinPartType partType) {
		return boxes.get(partType);
	}
}
