/*
 * Controller for saga NPC entities that plays grab clips only on models whose rig passes
 * GrabNpcRig. process() recomputes supported on every call before delegating, and the static
 * handler reads it back through the controller it is given. The handler asks GrabAnimationClient
 * for a clip unless the NPC is dead or under a cinematic pose, and stops when there is no clip. A
 * different Clip instance restarts the animation with that clip's transition length.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.Map;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class GrabNpcAnimationController<T extends DBSagasEntity>
        extends GrabAnimationController<T> {

    private boolean supported;
    /**
     * Compared by identity. Each new strike or struggle serial yields a new cached Clip, which
     * forces a restart even when the animation name is unchanged.
     */
    private GrabAnimationClient.Clip last;

    public GrabNpcAnimationController(T actor) {
        super(actor, GrabNpcAnimationController::handle);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void process(CoreGeoModel<T> model, AnimationState<T> state,
                        Map<String, CoreGeoBone> bones,
                        Map<String, BoneSnapshot> snapshots,
                        double seekTime, boolean crashWhenCantFindBone) {
        supported = model instanceof DBSagaModel<?> saga
                && GrabNpcRig.supports(
                        ((DBSagaModel) saga).getModelResource((DBSagasEntity) animatable), bones::get);
        super.process(model, state, bones, snapshots,
                seekTime, crashWhenCantFindBone);
    }

    private static <A extends DBSagasEntity> PlayState
            handle(AnimationState<A> state) {

        // The handler is static, so it reaches its instance state through the state's controller.
        if (!(state.getController()
                instanceof GrabNpcAnimationController<?> self)) {
            return PlayState.STOP;
        }
        A actor = state.getAnimatable();
        GrabAnimationClient.Clip clip = self.supported && actor.m_6084_()
                && !ChampionsCinematicClientState.ownsPose(actor)
                && !ChampionsCinematicNpcPose.isNeutral(actor)
                ? GrabAnimationClient.clipFor(actor)
                : null;
        if (clip == null) {
            // Cleared so that the same clip returning later counts as new and is restarted.
            self.last = null;
            return PlayState.STOP;
        }
        if (clip != self.last) {
            state.getController().transitionLength(clip.transition());
            state.getController().forceAnimationReset();
            self.last = clip;
        }
        return state.setAndContinue(clip.animation());
    }
}
