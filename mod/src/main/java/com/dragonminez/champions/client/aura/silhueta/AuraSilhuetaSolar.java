/*
 * Drives the solar variant of the silhouette aura. It picks the solar program for the palette's
 * grade, fills one shared actor with the entity's animation state, works out the flame height and
 * side size, and draws a ground puddle quad under the entity. programa must run before uniformes
 * for the same capture, because uniformes reads the grade and actor that programa leaves in static
 * state. chao refills that same actor, so it should not run between them. altura and lado are left
 * for other classes in the package to read.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.solar.AuraSolar;
import com.dragonminez.champions.divino.visual.solar.SolarTempo;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

final class AuraSilhuetaSolar {

	private AuraSilhuetaSolar() {
	}

	/**
	 * Every AuraSolar.ator call here fills this one actor. The scratch vectors and the TR array
	 * are also reused across calls and are not allocated per frame.
	 */
	private static final AuraSolar.Ator ATOR = new AuraSolar.Ator();
	private static final Vector3f DIR = new Vector3f();
	private static final Vector4f V4 = new Vector4f();
	private static final float [] TR = new float [6];
	/**
	 * Transition values used when the state has no transition running.
	 */
	private static final float [] TR_PARADA = {0, 9, 9, 0, 9, 0};

	@Nullable
	private static AuraSolar.Grau grau;

	static float altura;

	static float lado;

	@Nullable
	static ShaderInstance programa(AuraSilhuetaPaleta paleta, AuraSilhuetaCaptura.Captura c,
		AuraSilhueta.Estado estado, AuraPatamar.Quadro quadro, float penaga, boolean voo) {
		AuraSolar.Grau g = AuraSolar.de(paleta.id);
		ShaderInstance shader = AuraSolar.programa(g);
		// Without a program for this grade, AuraSolar.fora is called for the entity, and grau
		// keeps its previous value.
		if (shader == null) {
			AuraSolar.fora(c.entidade);
			return null;
		}
		grau = g;
		AuraSolar.Ator ator = AuraSolar.ator(c.entidade, c.corpo, c.parcial, estado.tempo, g,
			quadro.cresce, c.anatomia.comprimento(), penaga, voo, ATOR);
		float carga = AuraSilhueta.cargaDe(estado.intensidade);
		altura = SolarTempo.altura(g.def(), carga, SolarTempo.rastro(estado.rastro), ator.escala);
		lado = SolarTempo.lado(g.def(), ator.escala);
		return shader;
	}

	static void uniformes(ShaderInstance shader, AuraSilhuetaCaptura.Captura c) {
		AuraSolar.Ator ator = ATOR;
		// Nothing is sent until a successful programa call has set a grade.
		if (grau == null) {
			return;
		}

		// While the strike phase is below 1, the strike direction is turned by the capture pose.
		// Only its x and y parts are sent, each divided by the full 3D length. For example, (3, 4,
		// 0) gives (0.6, 0.8). A near-zero vector falls back to (0, 1).
		if (ator.golpeFase < 1.0F) {
			Vector3f wd = c.pose.transformDirection(DIR.set(ator.golpeMx, ator.golpeMy, ator.golpeMz));
			float wl = wd.length();
			ator.golpeX = wl > 1.0e-5F ? wd.x / wl : 0.0F;
			ator.golpeY = wl > 1.0e-5F ? wd.y / wl : 1.0F;
		}
		AuraSolar.uniformes(shader, grau, ator);
	}

	static boolean chao(AuraSilhuetaCaptura.Captura c, double[] origem, double prisma, boolean perto,
		boolean progressivo) {
		AuraSilhueta.Estado e = c.estado;
		AuraSolar.Grau g = e.paleta == null ? null : AuraSolar.de(e.paleta.id);
		ShaderInstance pocaShader = AuraSolar.programaDoChao();
		// false means the solar puddle does not apply here. true means it was handled, and that
		// includes the faded-out case below.
		if (g == null || pocaShader == null || AuraSolar.programa(g) == null
			|| !VisualDivino.ligado(VisualConfig.Parte.AURA)) {
			return false;
		}
		// Opacity is clamped to 0..1 and scaled by one minus the height factor. For example, alt
		// 0.25 with opacity 0.8 gives a fade of 0.6. Below 0.003 nothing is drawn, but the call
		// still counts as handled.
		float self = e.opacidade < 0 ? 0 : (e.opacidade > 1 ? 1 : e.opacidade);
		float alt = SolarTempo.alturaSobreOChao((float) (origem[1] - prisma));
		float fade = (1.0F - alt) * self;
		if (fade < 0.003F) {
			return true;
		}

		AuraPatamar.Passiva pas = AuraPatamar.passiva(c.entidade);
		// Overwrites the shared actor. The slots that programa fills with growth, penaga and voo
		// get the passive level here (0 without a passive), a fixed 64 and the perto flag.
		AuraSolar.Ator ator = AuraSolar.ator(
			c.entidade, c.corpo, c.parcial, e.tempo, g,
			pas != null ? pas.k : 0.0F, c.anatomia.comprimento(), 64.0F, perto, ATOR);
		float carga = AuraSilhueta.cargaDe(e.intensidade);
		float[] tr = e.transicao != null ? e.transicao.valores(progressivo, TR) : TR_PARADA;
		// raioLog goes to the shader unchanged, while the quad uses it multiplied by the actor
		// scale.
		float raioLog = SolarTempo.raioDoChao(g.def().laranja(), carga, tr[0]);
		float raio = raioLog * ator.escala;
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
		// The corners run (-1,-1), (1,-1), (1,1), (-1,1) around the square in order. Each corner's
		// pair is also written as its texture coordinate.
		for (int i = 0; i < 4; i++) {
			float cx = (i == 0 || i == 3) ? -1 : 1;
			float cz = (i < 2) ? -1 : 1;
			// Positions are made relative to the capture origin, lifted 0.012 above the prism
			// height and transformed by the pose here. The shader then gets mv and proj for the
			// rest.
			Vector4f v = c.pose.transform(V4.set(
				(float) (origem[0] + cx * raio - c.origem.f_82479_),
				(float) (prisma + 0.012 - c.origem.f_82480_),
				(float) (origem[2] + cz * raio - c.origem.f_82481_), 1.0F));
			buffer.m_5483_(v.x, v.y, v.z).m_85950_(1, 1, 1, fade).m_7421_(cx, cz).m_5752_();
		}
		Minecraft.m_91087_().m_91385_().m_83947_(true);
		pocaShader.m_173356_("ModelViewMat").m_5679_(c.mv);
		pocaShader.m_173356_("ProjMat").m_5679_(c.proj);
		AuraSolar.uniformes(pocaShader, g, ator);
		// When perto is set, the puddle time runs at 0.6 of e.tempo.
		pocaShader.m_173356_("Poca").m_5805_(perto ? e.tempo * 0.6F : e.tempo, e.semente,
			g.def().laranja() ? 1.0F : 0.0F, raioLog);
		pocaShader.m_173356_("SolChao").m_5805_(carga, e.noite,
			SolarTempo.luzDoChao(g.def().valor(12)[3], e.intensidade),
			SolarTempo.rastro(e.rastro));
		pocaShader.m_173356_("Transicao").m_5805_(tr[0], tr[1], tr[2], tr[3]);
		pocaShader.m_173363_();
		RenderSystem.enableBlend();
		// Colour is blended as premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA), while the alpha
		// factors ZERO, ONE leave the target's alpha unchanged.
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
			GlStateManager.DestFactor.ONE);
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		// Depth is tested but not written, so the puddle hides behind nearer geometry without
		// blocking what is drawn after it. Culling is off, so either winding shows.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		BufferUploader.m_231209_(buffer.m_231175_());
		pocaShader.m_173362_();
		return true;
	}
}
