/*
 * Replaces how the AbstractTab buttons draw whenever the open screen is an InventoryScreen that
 * ChampionsInventory reports as themed. The target is named by string and marked @Pseudo, so it
 * need not be present when building. In the themed case the original render is cancelled, the tab
 * is moved and resized from ChampionsInventoryTabs.layout, its hover state is recomputed, and
 * ChampionsMenuTheme draws the button with the tab's item stack on top.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.inventory.ChampionsInventory;
import com.dragonminez.champions.client.inventory.ChampionsInventoryTabs;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "noppes.npcs.client.gui.player.tabs.AbstractTab", remap = false)
public abstract class CustomNpcInventoryTabMixin extends AbstractButton {

    @Shadow public int id;
    @Shadow ItemStack renderStack;
    @Shadow protected boolean hover;
    @Shadow protected Class<?> screenClass;

    /**
     * Exists only to satisfy extending AbstractButton; a mixin's own constructor is not merged
     * into the target.
     */
    protected CustomNpcInventoryTabMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = {"render", "m_88315_"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void champions$renderTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen current = minecraft.f_91080_;
        // Any other screen, or an unthemed inventory, falls through to the tab's own rendering
        // untouched.
        if (!(current instanceof InventoryScreen screen) || !ChampionsInventory.themed(screen)) return;
        // Cancelled before the f_93624_ check, so when that flag is false a themed screen shows
        // neither this drawing nor the original.
        ci.cancel();
        if (!this.f_93624_) return;

        // Selected only when the open screen's exact class equals screenClass; a subclass does not
        // match.
        boolean selected = current.getClass() == this.screenClass;
        ChampionsInventoryTabs.Layout layout = ChampionsInventoryTabs.layout(
                screen.getGuiLeft(), screen.getGuiTop(), this.id, selected);
        // Position and size are written back onto the widget each frame so its own bounds agree
        // with what is drawn.
        this.m_264152_(layout.x(), layout.y());
        this.m_93674_(layout.width());
        this.setHeight(layout.height());
        // Hover comes from the layout's contains test, and the same value is copied into f_93622_.
        this.hover = layout.contains(mouseX, mouseY);
        this.f_93622_ = this.hover;

        RenderSystem.setShaderColor(1, 1, 1, 1);
        ChampionsMenuTheme.button(graphics, layout.x(), layout.y(), layout.width(), layout.height(),
                this.hover || this.m_93696_() ? 1.0F : 0.0F, selected,
                this.f_93623_, -7024670);
        // The item is centred by subtracting 16 from each side: a layout 28 wide puts it at x +
        // (28 - 16) / 2 = x + 6.
        graphics.m_280480_(this.renderStack, layout.x() + (layout.width() - 16) / 2, layout.y() + (layout.height() - 16) / 2);
    }
}
