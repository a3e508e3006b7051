// Stand-in for Armourer's Workshop (not installed here): a skin part ready to draw.
package moe.plushie.armourers_workshop.core.client.bake;

import java.util.List;
import java.util.function.BiConsumer;

import moe.plushie.armourers_workshop.api.skin.ISkinPartType;
import moe.plushie.armourers_workshop.core.skin.face.SkinCubeFace;
import moe.plushie.armourers_workshop.core.skin.transform.SkinPartTransform;
import moe.plushie.armourers_workshop.utils.math.Rectangle3i;

import net.minecraft.client.renderer.RenderType;

public class BakedSkinPart {
	private final ISkinPartType part;
	private final PackedQuad quads;
	private final SkinPartTransform transform = new SkinPartTransform();
	private int id;

	public BakedSkinPart(ISkinPartType part, PackedQuad quads) {
		this.part = part;
		this.quads = quads;
	}

	public ISkinPartType getPart() {
		return part;
	}

	public ISkinPartType getType() {
		return part;
	}

	public SkinPartTransform getTransform() {
		return transform;
	}

	public Rectangle3i getRenderShape() {
		return quads.getRenderShape();
	}

	/** Hands the faces to the consumer, grouped by the render type they are drawn with. */
	public void forEach(BiConsumer<RenderType, List<SkinCubeFace>> consumer) {
		if (!quads.getFaces().isEmpty()) {
			consumer.accept(null, quads.getFaces());
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
