/*
 * Picks, from a saga fighter's state flags, the GeckoLib clip each animation controller plays. The
 * walk, tail and cape predicates keep a loop running. The casting, evasion and attack predicates
 * play a one-shot clip while their flag holds; once it clears they reset the controller and stop,
 * so the clip starts from its beginning on the next trigger.
 */
package com.dragonminez.common.init.entities.sagas.helper;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The animation predicates of saga fighters: which clip each controller plays for the fighter's
 * state (idle, walking, flying, casting, evading, attacking, and the loops of tails and capes).
 */
public final class DBSagasAnimationHandler {
	private DBSagasAnimationHandler() {
	}

	/**
	 * Null when the animated object is not a saga fighter; each predicate that reads flags then
	 * stops its controller.
	 */
	private static DBSagasEntity npc(AnimationState<?> state) {
		return state.getAnimatable() instanceof DBSagasEntity e ? e : null;
	}

	public static <T extends GeoAnimatable> PlayState walkPredicate(AnimationState<T> state) {
		DBSagasEntity npc = npc(state);
		if (npc == null) return PlayState.STOP;
		String clip;
		// Earlier checks win: a downed fighter shows the downed pose even while flying or moving,
		// and a stunned one the stun pose.
		if (npc.isDowned()) clip = "base.downed";
		else if (npc.isStunned()) clip = "base.stun";
		else if (npc.isFlying()) clip = npc.isFlyingFast() ? "base.fly_fast" : "base.fly";
		else if (state.isMoving()) clip = "base.walk";
		else clip = "base.idle";
		return state.setAndContinue(RawAnimation.begin().thenLoop(clip));
	}

	public static <T extends GeoAnimatable> PlayState skillPredicate(AnimationState<T> state) {
		DBSagasEntity npc = npc(state);
		if (npc == null) return PlayState.STOP;
		// Transform outranks charge, and charge outranks a cast; these two loops keep playing
		// without a reset.
		if (npc.isTransforming()) return state.setAndContinue(RawAnimation.begin().thenLoop("skp.transform"));
		if (npc.isCharge()) return state.setAndContinue(RawAnimation.begin().thenLoop("ki.charge"));
		if (!npc.isCasting()) {
			state.getController().forceAnimationReset();
			return PlayState.STOP;
		}
		// The clip name is built from the skill type, so each type plays its own ki.cast_ clip.
		return state.setAndContinue(RawAnimation.begin().thenPlay("ki.cast_" + npc.getSkillType()));
	}

	public static <T extends GeoAnimatable> PlayState evasionPredicate(AnimationState<T> state) {
		DBSagasEntity npc = npc(state);
		if (npc == null || !(npc.isEvading() || npc.isZanzoken())) {
			state.getController().forceAnimationReset();
			return PlayState.STOP;
		}
		return state.setAndContinue(RawAnimation.begin().thenPlay(npc.isZanzoken() ? "base.zanzoken" : "base.evade"));
	}

	public static <T extends GeoAnimatable> PlayState attackPredicate(AnimationState<T> state) {
		DBSagasEntity npc = npc(state);
		if (npc == null || !(npc.isComboing() || npc.isAttacking())) {
			state.getController().forceAnimationReset();
			return PlayState.STOP;
		}
		// Any negative combo id is clamped to 0, so attack.combo_0 plays for it.
		return state.setAndContinue(RawAnimation.begin().thenPlay("attack.combo_" + Math.max(0, npc.getComboId())));
	}

	/**
	 * Tail and cape loops ignore the fighter's state and never stop, even for an animatable that
	 * is not a saga fighter.
	 */
	public static <T extends GeoAnimatable> PlayState tailPredicate(AnimationState<T> state) {
		return state.setAndContinue(RawAnimation.begin().thenLoop("tail.idle"));
	}

	public static <T extends GeoAnimatable> PlayState capePredicate(AnimationState<T> state) {
		return state.setAndContinue(RawAnimation.begin().thenLoop("cape.idle"));
	}
}
