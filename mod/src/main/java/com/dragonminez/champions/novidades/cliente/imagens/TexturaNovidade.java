package com.dragonminez.champions.novidades.cliente.imagens;

import com.dragonminez.champions.client.GlPixels;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/// Textura GL de uma imagem de novidade, criada a partir de píxeis RGBA já decodificados.
public final class TexturaNovidade extends AbstractTexture {

	private final int largura;
	private final int altura;

	private TexturaNovidade(int largura, int altura) {
		this.largura = largura;
		this.altura = altura;
	}

	/// Registra e sobe os píxeis RGBA; se algo falhar, libera o id GL e relança.
	public static TexturaNovidade subir(ResourceLocation id, ByteBuffer rgba, int largura, int altura) {
		// Every GL call below must run on the render thread.
		RenderSystem.assertOnRenderThreadOrInit();

		TexturaNovidade textura = new TexturaNovidade(largura, altura);

		// registra no gerenciador de texturas
		Minecraft.m_91087_().m_91097_().m_118495_(id, textura);

		// The texture is registered before the upload, so a failed upload leaves it registered
		// with its GL id released.
		try {
			// Each RGBA pixel is 4 bytes, so an alignment of 4 always fits the rows. The old value
			// is restored in the finally block even when the upload throws.
			int alinhamentoAntes = GlPixels.desempacotar(4);
            try {
				textura.preparar();
				GlPixels.exigir(rgba, largura, altura, 1, 4, 1, 4);
				// The image storage of largura by altura pixels is allocated in preparar, and this
				// call fills it.
				GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, largura, altura,
						GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(rgba));
			} finally {
				GlPixels.devolverDesempacote(alinhamentoAntes);
			}
		} catch (RuntimeException | Error falha) {
			textura.m_117964_();
			throw falha;
		}
		return textura;
	}

	/// Aloca a imagem, liga o filtro sem mipmap, vincula e prende as bordas.
	private void preparar() {
		TextureUtil.prepareImage(m_117963_(), largura, altura);
		m_117960_(true, false);
		m_117966_();
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
	}

	/// Solta a GL na thread de render; em outra thread só agenda.
	public void soltar() {
		// Releasing now off the render thread would break the GL thread rule, so the call is
		// queued instead.
		if (RenderSystem.isOnRenderThread()) {
            m_117964_();
        } else {
            RenderSystem.recordRenderCall(this::m_117964_);
        }
	}

	/// Nada a recarregar: a textura não vem de resource pack.
	@Override
	public void m_6704_(ResourceManager manager) {}

	@Override
	public void close() {
		// Releases immediately on any thread, unlike soltar.
		m_117964_();
	}
}
