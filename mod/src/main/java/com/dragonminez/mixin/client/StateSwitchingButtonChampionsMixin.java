/*
 * Restyles state-switching buttons. Each texture blit in renderWidget is first offered to
 * ChampionsRecipeBookStyle along with the button's shadowed state fields and hover state, and the
 * original blit runs only when that call returns false. While the themed inventory is active, the
 * click sound becomes the menu pip sound.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.inventory.ChampionsInventory;
import com.dragonminez.champions.client.inventory.ChampionsRecipeBookStyle;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StateSwitchingButton;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(StateSwitchingButton.class)
public abstract class StateSwitchingButtonChampionsMixin extends AbstractWidget {

    @Shadow protected boolean f_94609_;
    @Shadow protected int f_94610_;
    @Shadow protected int f_94611_;

    protected StateSwitchingButtonChampionsMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /**
     * With require = 0, the button still draws unchanged if the blit call is not found.
     */
    @Redirect(method = "renderWidget",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIIII)V"),
            require = 0)
    private void dragonminez$toggle(
            GuiGraphics graphics, ResourceLocation texture,
            int x, int y, int u, int v, int width, int height) {
        // The u and v offsets are not passed on; the style call receives the shadowed fields
        // instead.
        if (!ChampionsRecipeBookStyle.toggle(graphics, texture, x, y, width, height,
                this.f_94610_, this.f_94611_, this.f_94609_, this.m_198029_())) {
            graphics.m_280218_(texture, x, y, u, v, width, height);
        }
    }

    @Override
    public void m_7435_(SoundManager sounds) {
        if (ChampionsInventory.themedNow()) {
            sounds.m_120367_(SimpleSoundInstance.m_119755_(MainSounds.PIP_MENU.get(), 1.0F, 0.5F));
        } else {
            // Outside the themed inventory, the default click sound plays.
            super.m_7435_(sounds);
        }
    }
}
