/*
 * Decides which model bones give way to replacement parts and hides overlay layer bones on
 * request. Both decisions come from a predicate that reports whether a named property is set.
 */
package com.dragonminez.client.render.compat;

import com.dragonminez.champions.forms.body.FormBodyParts;

import java.util.Map;
import java.util.function.Predicate;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class ArmourersOverlayVisibility {
	/**
	 * Maps each overlay bone to the property that hides it; apply treats this as the full list of
	 * hideable layers.
	 */
	public static final Map<String, String> LAYERS = Map.of(
			"hat_layer", "hideOverlayHead",
			"body_layer", "hideOverlayChest",
			"left_arm_layer", "hideOverlayArmLeft",
			"right_arm_layer", "hideOverlayArmRight",
			"left_leg_layer", "hideOverlayLegLeft",
			"right_leg_layer", "hideOverlayLegRight"
	);

	private ArmourersOverlayVisibility() {
	}

	/**
	 * Resolves the bone to one body-part property and returns true when that property or
	 * overrideModelAll is set; bones tied to no part return false.
	 */
	public static boolean replacesModel(GeoBone bone, Predicate<String> overridden) {
		String championsFormPart = FormBodyParts.parteAw(bone);
		// A non-null FormBodyParts.parteAw result decides the outcome alone, and an empty one
		// means no part.
		if (championsFormPart != null) {
			return !championsFormPart.isEmpty() && (overridden.test("overrideModelAll") || overridden.test("overrideModel" + championsFormPart));
		}
		if (bone.getName().startsWith("champions_stage_")) {
			String name = bone.getName();
			// Stage bones match by name suffix, so a name ending _left_arm tests
			// overrideModelArmLeft.
			String part = name.endsWith("_head") ? "Head" : name.endsWith("_body") ? "Chest" : name.endsWith("_left_arm") ? "ArmLeft" : name.endsWith("_right_arm") ? "ArmRight" : name.endsWith("_left_leg") ? "LegLeft" : name.endsWith("_right_leg") ? "LegRight" : "";
			return !part.isEmpty() && (overridden.test("overrideModelAll") || overridden.test("overrideModel" + part));
		}
		String property = switch (bone.getName()) {
			case "head", "champions_qol_face", "champions_ear_decal", "champions_muzzle_decal", "champions_grays_eyes", "champions_sphinx_eyes", "champions_demon_eyes", "champions_demon_nose", "champions_demon_mouth", "champions_form_brow" -> "overrideModelHead";
			case "body", "boobas" -> "overrideModelChest";
			case "left_arm", "champions_form_left_arm" -> "overrideModelArmLeft";
			case "right_arm", "champions_form_right_arm" -> "overrideModelArmRight";
			case "left_leg" -> "overrideModelLegLeft";
			case "right_leg" -> "overrideModelLegRight";
			default -> null;
		};
		return property != null && (overridden.test("overrideModelAll") || overridden.test(property));
	}

	/**
	 * Only ever hides bones: layers already hidden stay hidden, and layers absent from the model
	 * are skipped.
	 */
	public static void apply(BakedGeoModel model, Predicate<String> overridden) {
		boolean all = overridden.test("hideOverlayAll");
		LAYERS.forEach((bone, property) -> {
			if (all || overridden.test(property)) {
				model.getBone(bone).ifPresent(layer -> layer.setHidden(true));
			}
		});
	}
}
