/*
 * Draws a button as one rectangle cut from a 256×256 texture sheet, switching to a second
 * rectangle while the mouse is over it or while it is marked selected. The nested Builder collects
 * the position, size, label, texture, sprite size, both sprite corners and the press action, then
 * hands itself to the constructor. setSelected lets a caller keep the alternate sprite showing
 * after the pointer leaves.
 */
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A button drawn from a texture sheet: one sprite at rest, another when hovered or selected.
 * Built with {@link Builder}.
 */
public class CustomTextureButton extends Button {
    /** Size of the texture sheets the sprites come from. */
    public static final int SHEET = 256;

    private final ResourceLocation texture;
    private final int spriteWidth;
    private final int spriteHeight;
    private final int u;
    private final int v;
    private final int hoverU;
    private final int hoverV;
    /**
     * Not set by the Builder, so each button starts unselected until setSelected(true) is called.
     */
    private boolean selected;

    protected CustomTextureButton(Builder b) {
        super(b.x, b.y, b.width, b.height, b.message, b.onPress, f_252438_);
        this.texture = b.texture;
        this.spriteWidth = b.spriteWidth;
        this.spriteHeight = b.spriteHeight;
        this.u = b.u;
        this.v = b.v;
        this.hoverU = b.hoverU;
        this.hoverV = b.hoverV;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /** The sprite's corner on the sheet: the hover sprite when hovered or selected. */
    public int[] spriteUV(boolean hovered) {
        // Returns a new array on each call; with textureCoords(0, 0, 0, 20), a hovered button gets
        // {0, 20} and a resting one {0, 0}.
        return hovered || selected ? new int[]{hoverU, hoverV} : new int[]{u, v};
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With no texture set, this method draws nothing at all.
        if (texture == null) {
            return;
        }
        int[] uv = spriteUV(m_198029_());
        // The sprite is drawn at spriteWidth×spriteHeight from the button's corner, independent of
        // its width and height; the two SHEET values are the sheet size used to turn u and v into
        // texture positions.
        graphics.m_280163_(texture, m_252754_(), m_252907_(), uv[0], uv[1], spriteWidth, spriteHeight, SHEET, SHEET);
    }

    public static class Builder {
        private int x;
        private int y;
        private int width = 20;
        private int height = 20;
        private Component message = Component.m_237119_();
        private ResourceLocation texture;
        /**
         * Defaults match the 20×20 button size, so calling size() alone does not resize the
         * sprite.
         */
        private int spriteWidth = 20;
        private int spriteHeight = 20;
        private int u;
        private int v;
        private int hoverU;
        private int hoverV;
        private OnPress onPress = b -> { };

        public Builder position(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder message(Component message) {
            // A null label becomes an empty component, so Button never receives null.
            this.message = message == null ? Component.m_237119_() : message;
            return this;
        }

        public Builder texture(ResourceLocation texture) {
            this.texture = texture;
            return this;
        }

        /** Size of one sprite on the sheet. */
        public Builder textureSize(int width, int height) {
            this.spriteWidth = width;
            this.spriteHeight = height;
            return this;
        }

        /** Corner of the resting sprite, then of the hovered/selected sprite. */
        public Builder textureCoords(int u, int v, int hoverU, int hoverV) {
            this.u = u;
            this.v = v;
            this.hoverU = hoverU;
            this.hoverV = hoverV;
            return this;
        }

        public Builder onPress(OnPress onPress) {
            // A null action becomes a no-op, so a press never calls through null.
            this.onPress = onPress == null ? b -> { } : onPress;
            return this;
        }

        public CustomTextureButton build() {
            return new CustomTextureButton(this);
        }
    }
}
