/*
 * Draws the player's visible mob effects as themed rows beside the themed inventory, and otherwise
 * moves the vanilla effect column out of the way. All state is static and shared across one render
 * frame: flags noted by vanillaPass only take effect at the next beginFrame, so a cancel or
 * compact request from another mod applies with a one-frame delay. The tooltip and the occupied
 * area are set by vanillaPass or draw. endFrame then publishes that area, tied to the screen that
 * was drawn, so JEI can read it through area().
 */
package com.dragonminez.champions.client.inventory;

import com.dragonminez.champions.consumable.client.ConsumableInventoryPanel;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Effets de l'inventaire. Cadence : beginFrame au Pre, vanillaPass pendant le rendu vanilla des
 * effets, draw sous le fond, endFrame au Post (infobulle et zone occupée mémorisée pour JEI).
 */
final class ChampionsInventoryEffects {

	/**
	 * Row height, used for the plate, the accent bar and the last row's hover band.
	 */
	private static final int ROW = ChampionsInventoryLayout.EFFECT_ROW;
	private static final int NAVY = 0x101B27;
	private static final int WELL = 0x070D14;
	private static final int HARMFUL = 0xFFE07A6A;
	private static final int ENDING = 0xFFFFB9A3;

	/**
	 * Flags collected during the current frame; beginFrame copies them into hiddenByOthers and
	 * preferCompact, which drive draw on the next frame.
	 */
	private static boolean seenHidden, seenCompact;
	private static boolean hiddenByOthers, preferCompact;

	private static List<Component> tooltip;
	/**
	 * beginFrame zeroes only the width and height, so a frame that never sets the area publishes
	 * null.
	 */
	private static int areaX, areaY, areaW, areaH;
	private static int[] lastArea;
	/**
	 * A weak reference keeps a closed screen collectable; area() compares by identity.
	 */
	private static WeakReference<Screen> lastScreen = new WeakReference<>(null);

	private ChampionsInventoryEffects() {/* static */}

	static void beginFrame() {
		// Ce que vanillaPass a relevé à la frame précédente décide de celle-ci.
		hiddenByOthers = seenHidden;
		preferCompact = seenCompact;
		seenHidden = false;
		seenCompact = false;
		tooltip = null;
		areaW = 0;
		areaH = 0;
	}

	/**
	 * Habillage actif : on relève si un autre mod a annulé ou compacté le rendu vanilla, puis on
	 * l'annule. Habillage inactif : le rendu vanilla est décalé à droite de la zone occupée.
	 */
	static void vanillaPass(ScreenEvent.RenderInventoryMobEffects event) {
		if (!(event.getScreen() instanceof InventoryScreen screen) || screen.getClass() != InventoryScreen.class) {
			return;
		}
		if (ChampionsInventory.enabled()) {
			if (event.isCanceled()) {
				seenHidden = true;
			}
			if (event.isCompact()) {
				seenCompact = true;
			}
			// Cancelling only after reading the state keeps the vanilla column from drawing under
			// the themed rows.
			event.setCanceled(true);
			return;
		}
		// Another mod cancelled it, so there is nothing to shift and no area is recorded.
		if (event.isCanceled()) {
			return;
		}
		int panelRight = screen.getGuiLeft() + screen.getXSize();
		int x = ChampionsInventoryLayout.oldLookOffset(
				screen.f_96543_, panelRight, ConsumableInventoryPanel.occupiedRight(screen));
		// -1 leaves vanilla's own placement untouched and the area at zero.
		if (x < 0) {
			return;
		}
		event.setHorizontalOffset(x);
		// Example: screen width 400 and x 300 leave 100 pixels, which is under 120, so vanilla
		// draws compact.
		if (screen.f_96543_ - x < 120) {
			event.setCompact(true);
		}
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		int count = player == null ? 0 : visible(player).size();
		if (count == 0) {
			return;
		}
		int spacing = ChampionsInventoryLayout.vanillaSpacing(count);
		areaX = x;
		areaY = screen.getGuiTop();
		areaW = event.isCompact() ? ChampionsInventoryLayout.VANILLA_COMPACT : ChampionsInventoryLayout.VANILLA_WIDE;
		// Mirrors vanilla's stack. With 3 effects the spacing is 33 and the height is 2*33+32 =
		// 98; with 7 effects the spacing is 132/6 = 22 and the height is 164.
		areaH = (count - 1) * spacing + 32;
	}

	static void draw(InventoryScreen screen, GuiGraphics g, int mouseX, int mouseY) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null || hiddenByOthers) {
			return;
		}
		List<MobEffectInstance> effects = visible(player);
		if (effects.isEmpty()) {
			return;
		}
		Font font = Minecraft.m_91087_().f_91062_;
		// Wide width is icon row plus the longer text plus 6. Example: name 60 px and duration 30
		// px give 92, which the layout then clamps to 84..150.
		int wide = 0;
		for (MobEffectInstance effect : effects) {
			wide = Math.max(wide, ChampionsInventoryLayout.EFFECT_ROW
					+ Math.max(font.m_92852_(ChampionsMenuTheme.clean(name(effect))), font.m_92852_(duration(effect))) + 6);
		}
		// The left side is offered to the layout only when this check on m_5564_() is false.
		boolean leftFree = !screen.m_5564_().m_100385_();
		ChampionsInventoryLayout.Effects place = ChampionsInventoryLayout.effects(
				screen.f_96543_, screen.getGuiLeft(), ConsumableInventoryPanel.occupiedRight(screen), leftFree, wide, preferCompact);
		if (place == null) {
			return;
		}
		// Example: ySize 166 with 8 effects gives (166-26)/7 = 20, so each row is overlapped by
		// the next one by 6 pixels.
		int pitch = ChampionsInventoryLayout.effectPitch(effects.size(), screen.getYSize());
		int top = screen.getGuiTop();
		int y = top;
		boolean reduced = ChampionsInventoryPainter.reducedMotion();
		double seconds = Util.m_137550_() / 1000.0;
		for (int i = 0; i < effects.size(); i++) {
			MobEffectInstance effect = effects.get(i);
			row(screen, g, font, effect, place.x(), y, place.width(), place.compact(), reduced, seconds);
			// Rangées chevauchées : seule la partie visible de chacune déclenche l'infobulle.
			int band = i == effects.size() - 1 ? ROW : Math.min(pitch, ROW);
			// Only compact rows get a tooltip, because they draw no name or duration text.
			if (place.compact() && mouseX >= place.x() && mouseX < place.x() + place.width()
					&& mouseY >= y && mouseY < y + band) {
				tooltip = List.of(ChampionsMenuTheme.clean(name(effect)), duration(effect));
			}
			y += pitch;
		}
		areaX = place.x();
		areaY = top;
		areaW = place.width();
		// Example: 8 effects at pitch 20 give 7*20+26 = 166.
		areaH = ChampionsInventoryLayout.effectsHeight(effects.size(), pitch);
	}

	static void endFrame(InventoryScreen screen, GuiGraphics g, int mouseX, int mouseY) {
		if (tooltip != null) {
			g.m_280666_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
		}
		// A zero width or height stores null, so extraAreas adds no rectangle for this frame.
		lastArea = areaW > 0 && areaH > 0 ? new int[] {areaX, areaY, areaW, areaH} : null;
		if (lastScreen.get() != screen) {
			lastScreen = new WeakReference<>(screen);
		}
	}

	static int[] area(Screen screen) {
		// A different screen, or one already collected, gets null rather than a stale area.
		return lastScreen.get() == screen ? lastArea : null;
	}

	private static void row(InventoryScreen screen, GuiGraphics g, Font font, MobEffectInstance effect,
			int x, int y, int w, boolean compact, boolean reduced, double seconds) {
		int accent = accent(effect);
		// ending makes the accent bar pulse and colours the duration text with ENDING.
		boolean ending = !effect.m_267577_() && effect.m_267633_(200);

		ChampionsMenuTheme.plate(g, x, y, w, ROW, 3, ChampionsMenuTheme.alpha(NAVY, 0.94f));
		g.m_280509_(x + 4, y, x + w - 2, y + 1, ChampionsMenuTheme.alpha(accent, 0.2f));
		// Barre d'accent qui pulse quand l'effet touche à sa fin (sauf mouvement réduit).
		float bar = ending && !reduced
				? 0.45f + 0.40f * (float) Math.sin(seconds * 6.0) : 0.85f;
		g.m_280509_(x, y + 4, x + 1, y + ROW - 4, ChampionsMenuTheme.alpha(accent, bar));
		ChampionsMenuTheme.plate(g, x + 3, y + 3, 20, 20, 2, ChampionsMenuTheme.alpha(WELL, 0.85f));
		IClientMobEffectExtensions extensions = IClientMobEffectExtensions.of(effect);
		// A true result means the effect's extension drew its own icon; otherwise the atlas sprite
		// is drawn at 18x18 inside the well.
		if (!extensions.renderInventoryIcon(effect, (EffectRenderingInventoryScreen<?>) screen, g, x + 4, y - 3, 0)) {
			TextureAtlasSprite sprite = Minecraft.m_91087_().m_91306_().m_118732_(effect.m_19544_());
			g.m_280159_(x + 4, y + 4, 0, 18, 18, sprite);
		}
		if (compact || extensions.renderInventoryText(effect, (EffectRenderingInventoryScreen<?>) screen, g, x - 2, y - 1, 0)) {
			return; // mode compact ou texte déjà rendu par l'extension de l'effet
		}
		// Text starts 26 px in, and the name is fitted to w-32 so it stays inside the plate.
		g.m_280614_(font, ChampionsMenuTheme.fit(font, name(effect), w - 32), x + 26, y + 5, 0xFFE4EDF3, false);
		g.m_280614_(font, duration(effect), x + 26, y + 15, ending ? ENDING : 0xFF8C9DAC, false);
	}

	private static int accent(MobEffectInstance effect) {
		MobEffectCategory category = effect.m_19544_().m_19483_();
		if (category == MobEffectCategory.HARMFUL) {
			return HARMFUL;
		}
		// Effects that are neither harmful nor beneficial get the same grey as the normal duration
		// text.
		return category == MobEffectCategory.BENEFICIAL ? 0xFF94CFE2 : 0xFF8C9DAC;
	}

	private static List<MobEffectInstance> visible(LocalPlayer player) {
		List<MobEffectInstance> list = new ArrayList<>();
		for (MobEffectInstance effect : player.m_21220_()) {
			if (IClientMobEffectExtensions.of(effect).isVisibleInInventory(effect)) {
				list.add(effect);
			}
		}
		list.sort(null); // ordre naturel de MobEffectInstance
		return list;
	}

	private static Component name(MobEffectInstance effect) {
		MutableComponent name = effect.m_19544_().m_19482_().m_6881_();
		int amplifier = effect.m_19564_();
		// Niveau I omis ; au-delà de X, aucun chiffre.
		if (amplifier >= 1 && amplifier <= 9) {
			name.m_7220_(CommonComponents.f_263701_)
					.m_7220_(Component.m_237115_("enchantment.level." + (amplifier + 1)));
		}
		return name;
	}

	private static Component duration(MobEffectInstance effect) {
		// A multiplier of 1.0 shows the remaining duration unscaled.
		return ChampionsMenuTheme.clean(MobEffectUtil.m_267641_(effect, 1.0f));
	}
}
