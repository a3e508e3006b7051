/*
 * Lets ChampionsInventory restyle the player inventory screen. Before the background is drawn,
 * slotColor is saved and held at 0 while the screen is themed, then restored once it is not. In
 * the themed case the hovered slot is found and passed to ChampionsInventory.renderBackground,
 * whose true result cancels the vanilla background. Label drawing is likewise handed to
 * ChampionsInventory.renderLabels and cancelled when that returns true.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.inventory.ChampionsInventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenChampionsMixin extends EffectRenderingInventoryScreen<InventoryMenu> {

    /**
     * Holds the slotColor seen before the first themed frame; meaningful only while
     * dragonminez$slotColorZeroed is true.
     */
    @Unique private int dragonminez$savedSlotColor;
    @Unique private boolean dragonminez$slotColorZeroed;

    protected InventoryScreenChampionsMixin(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "renderBg", at = @At("HEAD"), cancellable = true)
    private void dragonminez$renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        InventoryScreen self = (InventoryScreen) (Object) this;
        boolean themed = ChampionsInventory.themed(self);
        if (themed) {
            // Saving only on the first themed frame keeps the later 0 from overwriting the real
            // colour.
            if (!this.dragonminez$slotColorZeroed) {
                this.dragonminez$savedSlotColor = this.slotColor;
                this.dragonminez$slotColorZeroed = true;
            }
            // Written on every themed frame, so any change to slotColor between frames is
            // overridden.
            this.slotColor = 0;
        } else if (this.dragonminez$slotColorZeroed) {
            this.slotColor = this.dragonminez$savedSlotColor;
            this.dragonminez$slotColorZeroed = false;
        }
        if (!themed) return;

        Slot hovered = null;
        // Scans every slot and keeps the last match, so where hit areas overlap, the later slot in
        // the list wins.
        for (Slot slot : this.f_97732_.f_38839_) {
            // The hit test uses a 16 by 16 area at the slot's stored position, after the m_6659_
            // and m_280329_ checks pass.
            if (slot.m_6659_() && slot.m_280329_() && this.m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                hovered = slot;
            }
        }
        // On a false result the vanilla background still draws, though slotColor stays 0.
        if (ChampionsInventory.renderBackground(self, graphics, mouseX, mouseY, hovered)) {
            ci.cancel();
        }
    }

    @Inject(method = "renderLabels", at = @At("HEAD"), cancellable = true)
    private void dragonminez$renderLabels(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // Passes three of the screen's own fields to renderLabels; a true result cancels the
        // vanilla labels.
        if (ChampionsInventory.renderLabels((InventoryScreen) (Object) this, graphics, this.f_96539_, this.f_97728_, this.f_97729_)) {
            ci.cancel();
        }
    }
}
