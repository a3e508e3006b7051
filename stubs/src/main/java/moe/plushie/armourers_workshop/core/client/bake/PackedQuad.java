// Stand-in for Armourer's Workshop (not installed here): the faces of a skin part packed for drawing.
package moe.plushie.armourers_workshop.core.client.bake;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import moe.plushie.armourers_workshop.api.skin.ISkinPartType;
import moe.plushie.armourers_workshop.core.skin.face.SkinCubeFace;
import moe.plushie.armourers_workshop.core.skin.paint.SkinPaintData;
import moe.plushie.armourers_workshop.core.skin.transform.SkinTransform;
import moe.plushie.armourers_workshop.utils.math.Rectangle3i;

public class PackedQuad {
	private final Rectangle3i bounds;
	private final SkinTransform transform;
	private final Rectangle3i renderShape;
	private final List<SkinCubeFace> faces;

	public PackedQuad(Rectangle3i bounds, SkinTransform transform, Rectangle3i renderShape, List<SkinCubeFace> faces) {
		this.bounds = bounds;
		this.transform = transform;
		this.renderShape = renderShape;
		this.faces = faces;
	}

	/** The paint of each part type; none here. */
	public static Map<ISkinPartType, PackedQuad> from(SkinPaintData paintData) {
		return new LinkedHashMap<>();
	}

	public Rectangle3i getRenderShape() {
		return renderShape;
	}

	public List<SkinCubeFace> getFaces() {
		return faces;
	}
}
