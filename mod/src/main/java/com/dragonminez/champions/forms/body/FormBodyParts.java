/*
 * Sorts GeckoLib bones for form rendering: names starting with cf_ and two named decals belong to
 * a form, and parteAw labels such a bone by its nearest body-part ancestor. caminho strips the
 * dragonminez namespace from texture ids.
 */
package com.dragonminez.champions.forms.body;

import software.bernie.geckolib.cache.object.GeoBone;

public final class FormBodyParts {

	private FormBodyParts() {
	}

	public static boolean ehDaForma(String nome) {
		return nome != null && nome.startsWith("cf_");
	}

	public static boolean ehDecalqueNovo(String nome) {
		return "champions_form_face_decal".equals(nome) || "champions_muzzle_shade".equals(nome);
	}

	/**
	 * Returns null for bones that do not belong to a form. A cf_ bone under left_arm gives
	 * "ArmLeft". A tail ancestor (tail*, cola) gives "", and so does a bone with no matching
	 * ancestor.
	 */
	public static String parteAw(GeoBone bone) {
		if (bone == null) return null;
		String nome = bone.getName();

		if (!ehDaForma(nome) && !ehDecalqueNovo(nome)) return null;

		for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) {
			String parte = parteDoCorpo(p.getName());
			if (parte != null) return parte;
		}

		return "";
	}

	static String parteDoCorpo(String nome) {
		if (nome == null) return null;
		return switch (nome) {
			case "head" -> "Head";
			case "body" -> "Chest";
			case "left_arm" -> "ArmLeft";
			case "right_arm" -> "ArmRight";
			case "left_leg" -> "LegLeft";
			case "right_leg" -> "LegRight";
			default -> nome.startsWith("tail") || nome.equals("cola") ? "" : null;
		};
	}

	/**
	 * "dragonminez:a.png" becomes "a.png", and an id with no colon is returned unchanged. Any
	 * other namespace, and null or "", gives null.
	 */
	public static String caminho(String textura) {
		if (textura == null || textura.isEmpty()) return null;
		int i = textura.indexOf(':');
		if (i < 0) return textura;
		return textura.substring(0, i).equals("dragonminez") ? textura.substring(i + 1) : null;
	}
}
