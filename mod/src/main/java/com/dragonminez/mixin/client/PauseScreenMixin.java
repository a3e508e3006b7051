/*
 * Adds a language button to the pause screen once init finishes. If a mod-options button is found
 * by its label, it is halved and the language button placed beside it. Otherwise a 200-wide button
 * goes one row below the options button or on a fallback row, stepped down past overlapping
 * buttons. A second injection hands the screen to ChampionsLanguageClientExtensions.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.api.language.ChampionsLanguageClientExtensions;
import com.dragonminez.champions.client.ChampionsLanguageScreen;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {

    protected PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void dragonminez$replaceFeedbackButtons(CallbackInfo info) {
        // Returns early when a button with the language label already exists, so no duplicate is
        // added.
        if (dragonminez$findButtonText("gui.dragonminez.language.change") != null) {
            return;
        }

        Button modOptions = dragonminez$findModOptionsButton();
        if (modOptions != null) {
            int originalWidth = modOptions.m_5711_();
            // Each half is (width - 4) / 2 but at least 80. A 200-wide button becomes 98 wide, and
            // the new one starts 102 to the right, leaving a 4-pixel gap.
            int halfWidth = Math.max(80, (originalWidth - 4) / 2);
            int x = modOptions.m_252754_();
            modOptions.m_93674_(halfWidth);
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.change"),
                            button -> this.f_96541_.m_91152_(new ChampionsLanguageScreen(this, false)))
                    .m_252987_(x + halfWidth + 4, modOptions.m_252907_(), halfWidth, modOptions.m_93694_())
                    .m_253136_());
            return;
        }

        int y;
        Button options = dragonminez$findButton("menu.options");
        if (options != null) {
            // One 24-pixel row below the options button, or a quarter of the screen height plus 96
            // when that button is absent.
            y = options.m_252907_() + 24;
        } else {
            y = this.f_96544_ / 4 + 96;
        }
        // Steps down a row while any button overlaps the 20-high band, stopping once y reaches
        // height - 54.
        while (dragonminez$overlapsButtonRow(y) && y < this.f_96544_ - 54) {
            y += 24;
        }
        // If the row would end past height - 34, it falls back to height / 4 + 72, never above 24.
        // On a 240-high screen that gives 132, even if another button sits there.
        if (y + 20 > this.f_96544_ - 34) {
            y = Math.max(24, this.f_96544_ / 4 + 72);
        }

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.change"),
                        button -> this.f_96541_.m_91152_(new ChampionsLanguageScreen(this, false)))
                .m_252987_(this.f_96543_ / 2 - 100, y, 200, 20)
                .m_253136_());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void dragonminez$attachLanguageAccessories(CallbackInfo info) {
        ChampionsLanguageClientExtensions.attachPauseAccessories(this);
    }

    @Unique
    private Button dragonminez$findModOptionsButton() {
        // Matches lowercased labels that contain the phrase in one of three languages. In any
        // other language nothing matches, and the full-width layout is used.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Button button) {
                String text = button.m_6035_().getString().toLowerCase(Locale.ROOT);
                if (text.contains("mod options")
                        || text.contains("opções de mod")
                        || text.contains("options des mods")
                        || text.equals("mod options")) {
                    return button;
                }
            }
        }
        return null;
    }

    @Unique
    private Button dragonminez$findButtonText(String translationKey) {
        // Compares against the translated string, so it only matches labels in the current
        // language.
        String expectedText = Component.m_237115_(translationKey).getString();
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Button button && expectedText.equals(button.m_6035_().getString())) {
                return button;
            }
        }
        return null;
    }

    @Unique
    private boolean dragonminez$overlapsButtonRow(int y) {
        for (GuiEventListener child : this.m_6702_()) {
            // A button overlaps when its vertical span intersects the band from y to y + 20.
            if (child instanceof Button button
                    && button.m_252907_() < y + 20
                    && button.m_252907_() + button.m_93694_() > y) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private Button dragonminez$findButton(String translationKey) {
        String expectedText = Component.m_237115_(translationKey).getString();
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Button button && expectedText.equals(button.m_6035_().getString())) {
                return button;
            }
        }
        return null;
    }
}
