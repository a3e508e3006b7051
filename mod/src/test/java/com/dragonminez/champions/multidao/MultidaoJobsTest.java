/*
 * Checks the pose cache of the player model for a body whose animation is held back. A single
 * right-arm bone is placed in GeckoLib's baked-model cache under the human geometry, and the audit
 * flag on MultidaoLod is set. setCustomAnimations is then called twice on a Corpo, with the arm
 * rotated between the calls, and the arm must end at the first call's rotation. The flag and the
 * cache entry are restored in finally.
 */
package com.dragonminez.champions.multidao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

/** The pose cache: between the animation steps of a body whose animation is held back, its last pose is put back. */
class MultidaoJobsTest {

	/** Another player as the game makes it animatable. */
	static final class Corpo extends RemotePlayer implements GeoAnimatable {
		Corpo() {
			super(new ClientLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"))),
					new GameProfile(UUID.randomUUID(), "Multidao"));
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			// Returns no instance cache, since the test calls only model methods on this body.
			return null;
		}

		@Override
		public double getTick(Object object) {
			return 0;
		}
	}

	@Test
	void aHeldBackBodyKeepsThePoseOfItsLastStep() {
		ResourceLocation geo = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/human.geo.json");
		GeoBone braco = new GeoBone(null, "right_arm", false, 0.0, false, false);
		// The baked model holds only the arm, so the pose being checked is that one bone.
		GeckoLibCache.getBakedModels().put(geo, new BakedGeoModel(List.of(braco), new ModelProperties("human", 64.0, 64.0)));
		MultidaoLod.auditAnimCongelada = true;
		try {
			DMZPlayerRenderer.DMZPlayerModel<Corpo> modelo = new DMZPlayerRenderer.DMZPlayerModel<>();
			Corpo corpo = new Corpo();
			// Fetching the baked model through the model's own resource path loads the one-bone
			// model placed in the cache above.
			modelo.getBakedModel(modelo.getModelResource(corpo));
			braco.setRotX(0.5F);
			// First step: the pose with a rotation of 0.5 is recorded.
			modelo.setCustomAnimations(corpo, 0L, null);
			// The next frame's animation moves the arm; the held-back body keeps its step's pose.
			braco.setRotX(1.5F);
			modelo.setCustomAnimations(corpo, 0L, null);
			// The second call put 0.5 back, overwriting the 1.5 set just before it.
			assertEquals(0.5F, braco.getRotX());
		} finally {
			// The flag and the cache are static, so both are reset for the other tests.
			MultidaoLod.auditAnimCongelada = false;
			GeckoLibCache.getBakedModels().remove(geo);
		}
	}
}
