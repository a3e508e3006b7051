/*
 * Hooks the title screen to start and keep menu music going, to swap the local-play buttons for a
 * server-join button, and to draw a now-playing label. Music is requested at the start of init
 * with false and at the end of every tick with true. The button swap runs at the end of init,
 * after the vanilla widgets exist, so they can be found by their translated labels. The
 * now-playing text is drawn after the vanilla render so it sits on top.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.title.ChampionsMenuMusic;
import com.dragonminez.champions.client.title.ChampionsServerEntry;
import com.dragonminez.champions.security.ChampionsSecurity;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.internal.BrandingControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

	@Inject(method = "init", at = @At("HEAD"))
	private void dragonminez$playMenuMusic(CallbackInfo info) {
		ChampionsMenuMusic.ensurePlaying(false);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void dragonminez$loopMenuMusic(CallbackInfo info) {
		ChampionsMenuMusic.ensurePlaying(true);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void dragonminez$restrictServerOnlyMenu(CallbackInfo info) {
		// f_96541_ is the screen's client reference. The swap is skipped when local worlds are
		// allowed, when there is no client, or when the client's m_91402_ check is true.
		if (ChampionsSecurity.allowsLocalWorld() || this.f_96541_ == null
				|| this.f_96541_.m_91402_()) {
			return;
		}

		Button single = dragonminez$findButton("menu.singleplayer");
		Button multi = dragonminez$findButton("menu.multiplayer");
		Button realms = dragonminez$findButton("menu.online");
		// The first button found, in the order singleplayer, multiplayer, realms, lends its
		// position and size to the new button. If none is found nothing is removed.
		Button anchor = single != null ? single : multi != null ? multi : realms;
		if (anchor == null) return;

		if (single != null) this.m_169411_(single);
		if (multi != null) this.m_169411_(multi);
		if (realms != null) this.m_169411_(realms);

		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.play"),
				button -> ChampionsServerEntry.connectOfficial(this))
				.m_252987_(anchor.m_252754_(), anchor.m_252907_(), anchor.m_5711_(), anchor.m_93694_()).m_253136_());
		// The test button exists only when adminTestServer is true. A null host means no test
		// button.
		String test = ChampionsServerEntry.adminTestServer() ? ChampionsServerEntry.testHost() : null;
		if (test != null) {
			// If singleplayer exists, the test button takes the multiplayer slot. If the anchor is
			// itself the multiplayer button, it goes 24 px lower. For example, an anchor at y=100
			// with no separate multiplayer button puts it at y=124.
			int y = multi != null && multi != anchor ? multi.m_252907_() : anchor.m_252907_() + 24;
			this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.play_test"),
					button -> ChampionsServerEntry.connect(this, "DMZ CHAMPIONS (TESTE)", test))
					.m_252987_(anchor.m_252754_(), y, anchor.m_5711_(), anchor.m_93694_()).m_253136_());
		}
	}

	@Inject(method = "render", at = @At("TAIL"))
	private void dragonminez$renderNowPlaying(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY,
	                                          float partialTick, CallbackInfo ci) {
		Component title = ChampionsMenuMusic.title();
		if (title == null || this.f_96541_ == null) {
			return;
		}
		net.minecraft.client.gui.Font font = this.f_96541_.f_91062_;
		int pad = 2;
		int lineHeight = 10;
		// Wraps the title to 130 px so long track names become several right-aligned lines.
		List<net.minecraft.util.FormattedCharSequence> lines = font.m_92923_(title, 130);
		int[] reservedLines = {0};
		BrandingControl.forEachAboveCopyrightLine((ww, wh) -> reservedLines[0]++);
		// Example: with 2 branding lines and a title that wraps to 2 lines, y = height-20-20 and
		// then drops another 20, so the label is at height-60 and the lines at height-50 and
		// height-40.
		int y = this.f_96544_ - 20 - lineHeight * reservedLines[0];
		int totalLines = 1 + lines.size();
		y -= lineHeight * (totalLines - 1);
		Component label = Component.m_237115_("gui.dragonminez.title.now_playing");
		// Right-aligned to the screen width with a 2 px margin.
		guiGraphics.m_280430_(font, label, this.f_96543_ - font.m_92852_(label) - pad, y, 0xFFFFFF);
		y += lineHeight;
		for (net.minecraft.util.FormattedCharSequence line : lines) {
			guiGraphics.m_280648_(font, line, this.f_96543_ - font.m_92724_(line) - pad, y, 0xAAAAAA);
			y += lineHeight;
		}
	}

	@Unique
	private Button dragonminez$findButton(String key) {
		// Matching uses translated text, so a button whose label differs from the vanilla key in
		// the current language is not found.
		String expected = Component.m_237115_(key).getString();
		for (GuiEventListener listener : this.m_6702_()) {
			if (listener instanceof Button button && expected.equals(button.m_6035_().getString())) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Exists only to satisfy the Screen superclass constructor that the mixin extends.
	 */
	protected TitleScreenMixin(Component title) {
		super(title);
	}
}
