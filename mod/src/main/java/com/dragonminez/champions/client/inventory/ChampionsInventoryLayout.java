package com.dragonminez.champions.client.inventory;

/**
 * Calculs de mise en page de l'inventaire habillé : dimensions du panneau, placement des effets,
 * échelle du modèle et position des panneaux latéraux.
 */
public final class ChampionsInventoryLayout {

	public static final int PANEL_W = 176;
	public static final int PANEL_H = 166;
	public static final int CUT = 5;

	public static final int STAGE_X = 26;
	public static final int STAGE_Y = 8;
	public static final int STAGE_W = 50;
	public static final int STAGE_H = 70;
	public static final int FEET_X = 51;
	public static final int FEET_Y = 75;
	public static final int MODEL_SCALE = 30;

	public static final int WIDTH_TOO_NARROW = 379;

	public static final int EFFECT_ROW = 26;
	public static final int EFFECT_GAP = 2;
	public static final int EFFECT_COMPACT = 26;
	public static final int EFFECT_MIN_WIDE = 84;
	public static final int EFFECT_MAX_WIDE = 150;
	public static final int EFFECT_MARGIN = 2;
	public static final int VANILLA_WIDE = 120;
	public static final int VANILLA_COMPACT = 32;

	private ChampionsInventoryLayout() {/* table pure */}

	/** Position et largeur de la colonne des effets, et si elle est compacte. */
	public record Effects(int x, int width, boolean compact) {}

	/**
	 * Colonne des effets à droite de la zone occupée ; si elle n'y tient pas et que le côté gauche est
	 * libre, collée à gauche du panneau. null si elle ne tient nulle part.
	 */
	public static Effects effects(int screenWidth, int guiLeft, int occupiedRight, boolean leftFree, int wideWidth,
			boolean preferCompact) {
		// The requested width is clamped: 60 becomes 84 and 200 becomes 150.
		int wide = Math.max(EFFECT_MIN_WIDE, Math.min(EFFECT_MAX_WIDE, wideWidth));
		int rightX = occupiedRight + EFFECT_MARGIN;
		// One pixel is kept free at the screen edge: with width 400 and occupiedRight 300, x is
		// 302 and space is 97.
		Effects right = fit(rightX, screenWidth - rightX - 1, wide, preferCompact);
		// The left side is only tried when the right side fails, so the right wins whenever both
		// fit.
		if (right == null && leftFree) {
			Effects left = fit(0, guiLeft - EFFECT_MARGIN - 1, wide, preferCompact);
			// The left column ends EFFECT_MARGIN before guiLeft, so its x comes from the width
			// that fit.
			return left == null ? null : new Effects(guiLeft - EFFECT_MARGIN - left.width(), left.width(), left.compact());
		}
		return right;
	}

	private static Effects fit(int x, int space, int wide, boolean preferCompact) {
		// preferCompact skips both wide forms; a space between 84 and wide narrows the column
		// instead of going compact.
		if (!preferCompact && space >= wide) {
			return new Effects(x, wide, false);
		}
		if (!preferCompact && space >= EFFECT_MIN_WIDE) {
			return new Effects(x, space, false);
		}
		return space >= EFFECT_COMPACT ? new Effects(x, EFFECT_COMPACT, true) : null;
	}

	/** Pas entre rangées, resserré pour que la pile tienne dans maxHeight ; au moins 1. */
	public static int effectPitch(int count, int maxHeight) {
		final int pitch = EFFECT_ROW + EFFECT_GAP;
		if (count <= 1) {
			return pitch;
		}
		// Seven effects in a height of 166 give (166-26)/6 = 23, below the default 28, so rows
		// overlap by 3; it stays at least 1 even when the height is smaller than a row.
		return Math.max(1, Math.min(pitch, (maxHeight - EFFECT_ROW) / (count - 1)));
	}

	/** Hauteur totale de la pile ; 0 sans effet. */
	public static int effectsHeight(int count, int pitch) {
		return count <= 0 ? 0 : (count - 1) * pitch + EFFECT_ROW;
	}

	/** Espacement de la pile d'effets vanilla : 33, resserré au-delà de cinq effets. */
	public static int vanillaSpacing(int count) {
		// Six effects give 132/5 = 26, so the spacing shrinks as the count grows.
		return count > 5 ? 132 / (count - 1) : 33;
	}

	/** Décalage des effets vanilla à droite de la zone occupée, ou -1 s'il n'y a rien à décaler ou pas la place. */
	public static int oldLookOffset(int screenWidth, int panelRight, int occupiedRight) {
		// There is nothing to shift when the occupied area does not reach past the panel's right
		// edge.
		if (occupiedRight <= panelRight) {
			return -1;
		}
		int x = occupiedRight + EFFECT_MARGIN;
		return screenWidth - x >= VANILLA_COMPACT ? x : -1;
	}

	/** Échelle du modèle, réduite pour les entités plus grandes que la normale ; au moins 10. */
	public static int modelScale(float sizeX, float sizeY) {
		float size = (sizeX + sizeY) / 2.0f;
		// Only sizes above 1 shrink, with a step at the threshold: 1.0 gives 30 but 1.01 gives 28;
		// size 2 gives 14 and size 4 gives 7, which is raised to 10.
		float inverse = size > 1.0f ? 0.9375f / size : 1.0f;
		return Math.max(10, Math.round(MODEL_SCALE * inverse));
	}

	/** Hauteur des yeux au-dessus des pieds, proportionnelle à l'échelle. */
	public static int eyesAbove(int scale) {
		// The default scale of 30 gives 50 and a scale of 15 gives 25.
		return Math.round(scale * 50.0f / MODEL_SCALE);
	}

	/** Bord gauche d'un panneau latéral, collé au panneau ou séparé de gap. */
	public static int wingX(int guiLeft, int xSize, boolean attached, int gap) {
		return guiLeft + xSize + (attached ? 0 : gap);
	}

	/** Largeur disponible à droite d'un panneau latéral. */
	public static int wingRoom(int screenWidth, int guiLeft, int xSize, boolean attached, int gap) {
		// Keeps 2 pixels free at the screen edge.
		return screenWidth - wingX(guiLeft, xSize, attached, gap) - 2;
	}

	/** Séparateur à mi-chemin entre l'inventaire et la barre rapide ; -1 si l'écart est trop faible. */
	public static int separatorY(int mainBottom, int hotbarTop) {
		// Integer midpoint: 140 and 146 give 143; a gap under 3 gives -1.
		return hotbarTop - mainBottom >= 3 ? (mainBottom + hotbarTop) / 2 : -1;
	}
}
