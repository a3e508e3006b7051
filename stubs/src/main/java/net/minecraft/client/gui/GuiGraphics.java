// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; keeps its pose stack, and returns text ends as the font measures them. */
public class GuiGraphics {
	private final Minecraft minecraft;
	private final PoseStack pose = new PoseStack();
	private final MultiBufferSource.BufferSource bufferSource;

	public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
		this.minecraft = minecraft;
		this.bufferSource = bufferSource;
	}

	public int m_280182_() {
		return minecraft.m_91268_().m_85445_();
	}

	public int guiWidth() {
		return m_280182_();
	}

	public int m_280206_() {
		return minecraft.m_91268_().m_85446_();
	}

	public int guiHeight() {
		return m_280206_();
	}

	public PoseStack m_280168_() {
		return pose;
	}

	public PoseStack pose() {
		return m_280168_();
	}

	public MultiBufferSource.BufferSource m_280091_() {
		return bufferSource;
	}

	public MultiBufferSource.BufferSource bufferSource() {
		return m_280091_();
	}

	public void m_280262_() {
		bufferSource.m_109911_();
	}

	public void flush() {
		m_280262_();
	}

	public void m_280246_(float r, float g, float b, float a) {
		RenderSystem.setShaderColor(r, g, b, a);
	}

	/**
	 * The area is ignored here, while the game pushes it onto a scissor stack that clips all later
	 * drawing to it.
	 */
	public void m_280588_(int x1, int y1, int x2, int y2) {
	}

	/**
	 * Nothing is popped, so a call with no matching m_280588_ passes silently here, while the
	 * game's scissor stack fails on underflow.
	 */
	public void m_280618_() {
	}

	public void m_280509_(int x1, int y1, int x2, int y2, int color) {
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		m_280509_(x1, y1, x2, y2, color);
	}

	public void m_285944_(RenderType type, int x1, int y1, int x2, int y2, int color) {
	}

	public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
	}

	public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
		m_280024_(x1, y1, x2, y2, colorFrom, colorTo);
	}

	/**
	 * The end x is x plus six per code point plus one for a shadow, so "abc" at x 10 with shadow
	 * gives 10 + 18 + 1 = 29; the game adds up each glyph's own width instead.
	 */
	public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
		return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0);
	}

	public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
		return x + font.m_92852_(text) + (shadow ? 1 : 0);
	}

	public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		return x + font.m_92724_(text) + (shadow ? 1 : 0);
	}

	public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
		return m_280649_(font, text, x, y, color, true);
	}

	public int m_280488_(Font font, String text, int x, int y, int color) {
		return m_280056_(font, text, x, y, color, true);
	}

	public int m_280430_(Font font, Component text, int x, int y, int color) {
		return m_280614_(font, text, x, y, color, true);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
		return m_280614_(font, text, x, y, color, shadow);
	}

	public void m_280137_(Font font, String text, int centerX, int y, int color) {
	}

	public void m_280653_(Font font, Component text, int centerX, int y, int color) {
	}

	public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
	}

	public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
	}

	public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
	}

	public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
	}

	public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
		m_280218_(texture, x, y, u, v, width, height);
	}

	public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
	}

	public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
	}

	public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
	}

	public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
		m_280411_(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
	}

	public void m_280480_(ItemStack stack, int x, int y) {
	}

	public void renderItem(ItemStack stack, int x, int y) {
		m_280480_(stack, x, y);
	}

	public void m_280638_(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
	}

	public void m_280153_(Font font, ItemStack stack, int x, int y) {
	}

	public void m_280557_(Font font, Component text, int x, int y) {
	}

	public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
	}

	public void m_280304_(Font font, Style style, int x, int y) {
	}

	public void m_280666_(Font font, List<Component> lines, int x, int y) {
	}

	public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y) {
	}
}
