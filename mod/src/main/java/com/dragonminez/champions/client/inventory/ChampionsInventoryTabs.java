package com.dragonminez.champions.client.inventory;

/**
 * Onde ficam as abas de outros mods (CustomNPCs) sobre o inventário com o tema Champions: uma
 * fileira acima do painel, da esquerda para a direita pelo id da aba; a aba selecionada fica mais
 * alta e encosta no painel.
 */
public final class ChampionsInventoryTabs {

	/** Largura e altura de uma aba; a selecionada ganha {@link #SELECIONADA_EXTRA} de altura. */
	public static final int TAB_W = 28;
	public static final int TAB_H = 26;
	public static final int SELECIONADA_EXTRA = 3;
	/** Folga entre abas. */
	public static final int GAP = 2;

	private ChampionsInventoryTabs() {
	}

	/** Retângulo de uma aba. */
	public record Layout(int x, int y, int width, int height) {
		public boolean contains(double mx, double my) {
			return mx >= x && my >= y && mx < x + width && my < y + height;
		}
	}

	/** A aba {@code id} sobre o painel em (guiLeft, guiTop). */
	public static Layout layout(int guiLeft, int guiTop, int id, boolean selected) {
		int h = TAB_H + (selected ? SELECIONADA_EXTRA : 0);
		int x = guiLeft + Math.max(0, id) * (TAB_W + GAP);
		// The bottom edge always meets the panel top, so a taller selected tab grows upward.
		int y = guiTop - h + (selected ? 1 : 0);
		return new Layout(x, y, TAB_W, h);
	}
}
