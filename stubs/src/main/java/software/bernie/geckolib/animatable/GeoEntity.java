// Stand-in for GeckoLib: an entity whose animations GeckoLib drives. Triggers act on the client-side
// manager; on the server they are only news for clients, and there are none here.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
	default void triggerAnim(String controllerName, String animName) {
		if (((Entity) this).m_9236_().f_46443_) {
			manager().tryTriggerAnimation(controllerName, animName);
		}
	}

	default void stopTriggeredAnimation(String controllerName, String animName) {
		if (((Entity) this).m_9236_().f_46443_) {
			manager().stopTriggeredAnimation(controllerName, animName);
		}
	}

	@Override
	default double getTick(Object entity) {
		return ((Entity) entity).f_19797_;
	}

	private AnimatableManager<GeoEntity> manager() {
		return getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_());
	}
}
