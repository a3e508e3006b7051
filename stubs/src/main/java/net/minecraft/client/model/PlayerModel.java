// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player's model: the humanoid parts and their outer layers. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
	public final ModelPart leftSleeve;
	public final ModelPart rightSleeve;
	public final ModelPart leftPants;
	public final ModelPart rightPants;
	public final ModelPart jacket;

	public PlayerModel(ModelPart root, boolean slim) {
		super(root);
		this.leftSleeve = root.m_171324_("left_sleeve");
		this.rightSleeve = root.m_171324_("right_sleeve");
		this.leftPants = root.m_171324_("left_pants");
		this.rightPants = root.m_171324_("right_pants");
		this.jacket = root.m_171324_("jacket");
	}
}
