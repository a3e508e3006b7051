// Stand-in for Armourer's Workshop (not installed here): one painted face of a skin cube (draws nothing here).
package moe.plushie.armourers_workshop.core.skin.face;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import moe.plushie.armourers_workshop.core.client.bake.BakedSkinPart;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;
import moe.plushie.armourers_workshop.utils.math.Vector3i;

import net.minecraft.core.Direction;

public class SkinCubeFace {
	public final int x;
	public final int y;
	public final int z;
	public final int alpha;
	private final int color;
	private final Direction direction;
	private final int type;

	public SkinCubeFace(Vector3i pos, int color, int alpha, Direction direction, int type) {
		this.x = pos.getX();
		this.y = pos.getY();
		this.z = pos.getZ();
		this.color = color;
		this.alpha = alpha;
		this.direction = direction;
		this.type = type;
	}

	public int getColor() {
		return color;
	}

	public Direction getDirection() {
		return direction;
	}

	public int getType() {
		return type;
	}

	/**
	 * Writes no vertices to the buffer, where Armourer's Workshop emits this face's quad with its
	 * colour and light.
	 */
	public void render(BakedSkinPart part, ColorScheme scheme, int packedLight, int packedOverlay, PoseStack poseStack,
			VertexConsumer buffer) {
	}
}
