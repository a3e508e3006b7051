package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.NamekFrogModel;
import com.dragonminez.common.init.entities.animal.NamekFrogEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderer of the Namek frogs (Ginyu's too). */
public class NamekFrogRenderer<T extends NamekFrogEntity> extends GeoEntityRenderer<T> {
	/** Whether Ginyu's frog uses its new model, skin and animations. */
	public static boolean SAPO_NOVO = true;

	public NamekFrogRenderer(EntityRendererProvider.Context context) {
		super(context, new NamekFrogModel<>());
	}
}
