/*
 * Draws the event's GeckoLib actors on the client. desenharLista gets the frame's instance list
 * from EvAtores, places each instance relative to the camera, and passes it to desenharUm.
 * desenharUm copies the instance onto a per-id Ator and renders it with one shared Renderizador.
 * That renderer's layers add an inflated outline shell, an additive gold lift and glow-mask passes
 * after the body. renderRecursively blends bones across clip changes and records halo centres,
 * which EvHalos draws after the list is done. The static hooks feed extra values into the actor
 * extras and let outside code adjust bones after animation.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtils;

public final class EvAtoresRender {
	private EvAtoresRender() {}

	/**
	 * Hook for the extras' cat value. The default yields NaN, and extras also turns a null result
	 * into NaN.
	 */
	public static volatile BiFunction<EvMotor.Amostra, String, Double> GATO_ABRE = (S, c) -> Double.NaN;
	/**
	 * Hook for the extras' leviathan value. Its default returns null, which extras passes on
	 * unchanged.
	 */
	public static volatile BiFunction<EvMotor.Amostra, String, EvAtores.Leviata> LEVIATA = (S, c) -> null;
	/**
	 * Bone hook called from Modelo.setCustomAnimations with the actor id and a bone lookup. While
	 * it is null, no hook runs.
	 */
	public static volatile BiConsumer<String, Function<String, GeoBone>> OSSOS;
	/**
	 * Glow multiplier in Brilho. The product with the actor's brilho is capped at 3.0.
	 */
	final static double BRILHO_BASE = 1.6;
	// Janela de mistura entre clipes: 4 tiques (0,2 s).
	final static int MISTURA_TIQUES = 4;
	/**
	 * The window in seconds (4 / 20 = 0.2), because it is compared with the clip time tl, which is
	 * in seconds.
	 */
	final static double MISTURA_S = MISTURA_TIQUES / 20.0;

	/**
	 * Gives the outline shell's per-axis offset. Width comes from contornoBlocos divided by the
	 * first scale, or 3.2 when that is NaN or not positive. It is divided by √3 because a corner
	 * moves by this amount on all three axes, so its total shift is dPx/16. Example: default 3.2 /
	 * 1.732 / 16 ≈ 0.1155; contornoBlocos 0.5 with esc0 2 gives 0.25 / 1.732 / 16 ≈ 0.0090.
	 */
	static float infla(Ator a) {
		double dPx = (Double.isNaN(a.contornoBlocos) || a.contornoBlocos <= 0.0)
				? 3.2
				: a.contornoBlocos / Math.max(0.0001, a.esc0);
		return (float) (dPx / Math.sqrt(3) / 16.0);
	}

	// Luz própria para desenhos avulsos: troca o RenderType do corpo e do brilho.
	public interface LuzAvulsa {
		RenderType corpo(ResourceLocation textura);
		RenderType brilho(ResourceLocation textura);
		float fatorBrilho(String osso);
	}

	/**
	 * Per-instance actor state that persists between frames: clip, tick, last pose and blending
	 * snapshot. desenharUm rewrites the display fields on every draw.
	 */
	static final class Ator implements GeoAnimatable {
		final String id;
		String modelo = "";
		String variante;
		String clipe;
		String contorno;
		double tique;
		double brilho = 1.0;
		/**
		 * NaN means "use the default width" in infla. esc0 is the instance's first scale
		 * component, and perto is set only for the dragon head, from camera distance.
		 */
		double contornoBlocos = Double.NaN;
		double esc0 = 1.0;
		double perto = 1.0;
		final int elo;
		boolean silhueta;
		boolean recorte;
		/**
		 * luz is set only for the length of desenharAvulso. passeLuz is true only during Brilho's
		 * own-light pass, where renderRecursively swaps the colour per bone.
		 */
		LuzAvulsa luz;
		boolean passeLuz;
		/**
		 * Nine floats per bone (rotation xyz, position xyz, scale xyz), overwritten each main
		 * pass. foto is a frozen copy taken when a clip starts, and tlAgora is the new clip's time
		 * used to weight the blend.
		 */
		final IdentityHashMap<GeoBone, float[]> ultimaPose = new IdentityHashMap<>();
		IdentityHashMap<GeoBone, float[]> foto;
		double tlAgora;

		private RawAnimation raw;
		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

		Ator(String id) {
			this.id = id;
			// Ids of the form dragao_elo<n> yield n, so "dragao_elo7" gives 7. A bare
			// "dragao_elo", a non-numeric suffix or any other id leaves -1, which the halo filter
			// treats as "not a link".
			int e = -1;
			if (id.startsWith("dragao_elo")) {
				try {
					e = Integer.parseInt(id.substring(10));
				} catch (NumberFormatException ignorado) {}
			}
			this.elo = e;
		}

		// tl: tempo DO CLIPE NOVO neste frame; < MISTURA_S = entrou agora.
		void pedir(String c, double tl) {
			// Called each frame with the clip and its time. It keeps the snapshot only inside the
			// first MISTURA_S seconds of a clip, and rebuilds the animation and resets the
			// controllers only when the clip name changes.
			this.tlAgora = tl;
			// Once the new clip is older than the window (or tl is negative), the snapshot is
			// dropped and bones play unblended.
			if (foto != null && !(tl >= 0.0 && tl < MISTURA_S)) {
				foto = null;
			}
			// Same clip (including null to null): nothing to restart.
			if (c == null ? clipe == null : c.equals(clipe)) return;
			boolean tinha = clipe != null && !clipe.isEmpty();
			clipe = c;
			raw = (c == null || c.isEmpty())
					? null
					: RawAnimation.begin().then(c, Animation.LoopType.DEFAULT);
			// A snapshot is taken only when switching from a non-empty clip to a playable one,
			// inside the window, and after at least one pose has been recorded. A switch to null
			// or "" stops without blending.
			foto = (tinha && raw != null && tl >= 0.0 && tl < MISTURA_S && !ultimaPose.isEmpty())
					? new IdentityHashMap<>(ultimaPose)
					: null;
			// The arrays are cloned because misturarOsso keeps writing into the ultimaPose arrays.
			// A shallow map copy would follow the new pose instead of freezing the old one.
			if (foto != null) foto.replaceAll((k, v) -> v.clone());
			// A zero-length transition plus a forced reset makes the new clip start at once. The
			// blend from the old pose is done only by misturarOsso.
			cache.getManagerForId(hashCode())
					.getAnimationControllers().values()
					.forEach(ac -> {
						ac.transitionLength(0);
						ac.forceAnimationReset();
					});
		}

		// Mistura a pose do osso com a foto da pose anterior e grava a pose resultante.
		void misturarOsso(GeoBone b) {
			// Runs once per bone in the main body pass. With a snapshot it moves each channel from
			// the snapshot value toward the animated value by a smoothstep weight, then records
			// the resulting pose. Recording the blended result means a second clip switch
			// mid-blend starts from what was actually shown.
			IdentityHashMap<GeoBone, float[]> fundo = this.foto;
			float[] f = fundo == null ? null : fundo.get(b);
			if (f != null) {
				double u = Math.max(0.0, Math.min(1.0, tlAgora / MISTURA_S));
				// Example: tlAgora 0.05 gives u = 0.25 and w = 0.0625 × 2.5 ≈ 0.156. tlAgora 0.1
				// gives u = 0.5 and w = 0.5. From 0.2 on, w = 1 and the animated pose is used as
				// is.
				float w = (float) (u * u * (3 - 2 * u)); // smoothstep
				b.setRotX(f[0] + (b.getRotX() - f[0]) * w);
				b.setRotY(f[1] + (b.getRotY() - f[1]) * w);
				b.setRotZ(f[2] + (b.getRotZ() - f[2]) * w);
				b.setPosX(f[3] + (b.getPosX() - f[3]) * w);
				b.setPosY(f[4] + (b.getPosY() - f[4]) * w);
				b.setPosZ(f[5] + (b.getPosZ() - f[5]) * w);
				b.setScaleX(f[6] + (b.getScaleX() - f[6]) * w);
				b.setScaleY(f[7] + (b.getScaleY() - f[7]) * w);
				b.setScaleZ(f[8] + (b.getScaleZ() - f[8]) * w);
			}
			// Arrays are created on first use per bone and reused, so ultimaPose holds one entry
			// per bone ever drawn by this actor.
			float[] p = ultimaPose.computeIfAbsent(b, k -> new float[9]);
			p[0] = b.getRotX(); p[1] = b.getRotY(); p[2] = b.getRotZ();
			p[3] = b.getPosX(); p[4] = b.getPosY(); p[5] = b.getPosZ();
			p[6] = b.getScaleX(); p[7] = b.getScaleY(); p[8] = b.getScaleZ();
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar c) {
			// A single controller with no transition. It plays raw when set and stops when pedir
			// cleared it.
			c.add(new AnimationController<>(this, "evento", 0,
					s -> raw == null ? PlayState.STOP : s.setAndContinue(raw)) {
				// O tique vem do ator: em LOOP dá a volta; fora disso fica preso
				// no último quadro.
				@Override
				protected double adjustTick(double ignorado) {
					// The reset flag is read before super.adjustTick, so the check reflects the
					// state on entry. During a reset or transition, GeckoLib's own tick is kept.
					boolean zerando = this.shouldResetTick;
					double normal = super.adjustTick(ignorado);
					if (zerando || this.currentAnimation == null
							|| getAnimationState() == State.TRANSITIONING) {
						return normal;
					}
					var an = this.currentAnimation.animation();
					double len = an.length();
					// A zero, negative or NaN length pins the tick at 0.
					if (!(len > 0.0)) return 0.0;
					if (an.loopType() == Animation.LoopType.LOOP) {
						// The double modulo keeps negative ticks in range. Example: tique -5 with
						// len 40 gives ((-5 % 40) + 40) % 40 = 35.
						return ((tique % len) + len) % len;
					}
					// Clamped just below the end. Example: len 40 and tique 55 gives 39.999, so
					// the last frame holds instead of wrapping.
					return Math.max(0.0, Math.min(tique, len - 0.001));
				}
			});
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public double getTick(Object o) {
			// The actor's tick (clip seconds × 20, set in desenharUm) is returned whatever object
			// GeckoLib passes.
			return tique;
		}
	}

	static String sufixo(Ator a) {
		// Empty or null variant adds nothing. Variant "dourado" adds "_dourado".
		return (a.variante == null || a.variante.isEmpty()) ? "" : "_" + a.variante;
	}

	static ResourceLocation textura(Ator a) {
		return new ResourceLocation("dragonminez", "textures/evento/" + a.modelo + sufixo(a) + ".png");
	}

	static ResourceLocation texturaBrilho(Ator a) {
		return new ResourceLocation("dragonminez", "textures/evento/" + a.modelo + sufixo(a) + "_glowmask.png");
	}

	/**
	 * Model, texture and animation paths all derive from the actor's modelo, so every variant of a
	 * model shares geometry and animations and only the texture changes.
	 */
	static final class Modelo extends GeoModel<Ator> {
		@Override
		public void setCustomAnimations(Ator a, long instanceId, AnimationState<Ator> st) {
			super.setCustomAnimations(a, instanceId, st);
			BiConsumer<String, Function<String, GeoBone>> h = OSSOS;
			if (h != null) {
				try {
					// Missing bones are handed to the hook as null. Runtime and linkage errors
					// from the hook are swallowed so the actor still renders.
					h.accept(a.id, n -> getBone(n).orElse(null));
				} catch (RuntimeException | LinkageError ignorado) {}
			}
		}

		@Override
		public ResourceLocation getModelResource(Ator a) {
			return new ResourceLocation("dragonminez", "geo/evento/" + a.modelo + ".geo.json");
		}

		@Override
		public ResourceLocation getTextureResource(Ator a) {
			return EvAtoresRender.textura(a);
		}

		@Override
		public ResourceLocation getAnimationResource(Ator a) {
			return new ResourceLocation("dragonminez", "animations/evento/" + a.modelo + ".animation.json");
		}
	}

	/**
	 * Blends source × alpha + destination, so glow adds light weighted by alpha. The clear step
	 * restores the default blend.
	 */
	private final static RenderStateShard.TransparencyStateShard ADITIVO_ALFA =
			new RenderStateShard.TransparencyStateShard("dmz_evento_aditivo_alfa",
					() -> {
						RenderSystem.enableBlend();
						RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
					},
					() -> {
						RenderSystem.disableBlend();
						RenderSystem.defaultBlendFunc();
					});

	/**
	 * Builds the glow render type per texture: QUADS, additive alpha blending, colour written but
	 * not depth, and no face culling.
	 */
	static final Function<ResourceLocation, RenderType> BRILHO =
			Util.m_143827_(tex -> RenderType.m_173215_("dmz_evento_brilho",
					DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
					false, true,
					RenderType.CompositeState.m_110628_()
							.m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
							.m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
							.m_110685_(ADITIVO_ALFA)
							.m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
							.m_110661_(new RenderStateShard.CullStateShard(false))
							.m_110691_(false)));

	static final class Brilho extends GeoRenderLayer<Ator> {
		Brilho(GeoRenderer<Ator> r) {
			super(r);
		}

		@Override
		public void render(PoseStack ps, Ator a, BakedGeoModel m, RenderType rt,
						   MultiBufferSource buf, VertexConsumer vc, float pt, int luz, int overlay) {
			// Silhouettes, cutouts and actors with brilho at or below 0.01 get no glow.
			if (a.silhueta || a.recorte || !(a.brilho > 0.01)) return;
			RenderType propria = a.luz != null ? a.luz.brilho(texturaBrilho(a)) : null;
			// When the own light supplies a glow type, a single pass replaces the tinted passes.
			// passeLuz makes renderRecursively use fatorBrilho per bone, and it is reset in
			// finally even on failure.
			if (propria != null) {
				// Passe próprio da luz avulsa.
				a.passeLuz = true;
				try {
					getRenderer().reRender(m, ps, buf, a, propria, buf.m_6299_(propria),
							pt, 15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
				} finally {
					a.passeLuz = false;
				}
				return;
			}
			RenderType glow = BRILHO.apply(texturaBrilho(a));
			// Example with brilho 1 and perto 1: b = 1.6, k1 = 1, and k2 = 0.6 × 0.35 = 0.21, so
			// two passes. For the head at perto 0.5: b = 1 + 0.6 × 0.5 = 1.3, k1 = 0.835 and k2 =
			// 0.105.
			double b = Math.min(3.0, BRILHO_BASE * a.brilho);
			// Cabeça do dragão perto da câmera: o brilho diminui.
			// 1.0 = longe (visual de sempre), 0 = colada na câmera.
			double perto = "dragao_cabeca".equals(a.modelo) ? a.perto : 1.0;
			if (perto < 1.0) {
				b = Math.min(b, 1.0 + (b - 1.0) * perto);
			}
			// The first pass never exceeds full tint. It is also dimmed to 67% as perto drops to
			// 0.
			float k1 = (float) (Math.min(1.0, b) * (0.67 + 0.33 * perto));
			float[] h = tinta(a);
			getRenderer().reRender(m, ps, buf, a, glow, buf.m_6299_(glow),
					pt, 15728880, OverlayTexture.f_118083_, k1 * h[0], k1 * h[1], k1 * h[2], 1f);
			// A second pass only for the part of b above 1. At b ≤ 1 (brilho 0.5 gives b = 0.8),
			// k2 is at or below zero and the pass is skipped.
			float k2 = (float) Math.min(1.0, (b - 1.0) * 0.35);
			if (k2 > 0.01) {
				getRenderer().reRender(m, ps, buf, a, glow, buf.m_6299_(glow),
						pt, 15728880, OverlayTexture.f_118083_, k2 * h[0], k2 * h[1], k2 * h[2], 1f);
			}
		}
	}

	static float[] tinta(Ator a) {
		// Checks run in order, so "rei_rosto" gets the warm "rei" tint. Dragon pieces are tinted
		// unless golden ("dourado" or "dourada") or the head.
		String m = a.modelo == null ? "" : a.modelo;
		boolean ouro = "dourado".equals(a.variante) || "dourada".equals(a.variante);
		if (m.startsWith("dragao_")) return ouro || "dragao_cabeca".equals(m)
				? new float[]{1f, 1f, 1f}
				: new float[]{0.42f, 1f, 1f};
		if (m.startsWith("rei")) return new float[]{1f, 0.68f, 0.32f};
		if ("olho_breu".equals(m)) return new float[]{1f, 0.72f, 0.12f};
		if (m.startsWith("alma") || "leviata".equals(m)) return new float[]{0.5f, 0.95f, 1f};
		return new float[]{1f, 1f, 1f};
	}

	// Ouro: a textura do corpo somada (aditiva) por cima, num tom quente.
	static final float[] OURO_LUZ = {0.30f, 0.22f, 0.10f};

	static final class Ouro extends GeoRenderLayer<Ator> {
		Ouro(GeoRenderer<Ator> r) {
			super(r);
		}

		@Override
		public void render(PoseStack ps, Ator a, BakedGeoModel m, RenderType rt,
						   MultiBufferSource buf, VertexConsumer vc, float pt, int luz, int overlay) {
			if (a.silhueta || a.recorte) return;
			// Only dragon pieces with exactly the "dourado" variant get the lift. "dourada" does
			// not.
			if (a.modelo == null || !a.modelo.startsWith("dragao_") || !"dourado".equals(a.variante)) return;
			// Re-renders the body texture through the additive glow type at the OURO_LUZ weights,
			// so it brightens without replacing the base colour.
			RenderType lift = BRILHO.apply(textura(a));
			getRenderer().reRender(m, ps, buf, a, lift, buf.m_6299_(lift),
					pt, 15728880, OverlayTexture.f_118083_,
					OURO_LUZ[0], OURO_LUZ[1], OURO_LUZ[2], 1f);
		}
	}

	static final class Contorno extends GeoRenderLayer<Ator> {
		Contorno(GeoRenderer<Ator> r) {
			super(r);
		}

		@Override
		public void render(PoseStack ps, Ator a, BakedGeoModel m, RenderType rt,
						   MultiBufferSource buf, VertexConsumer vc, float pt, int luz, int overlay) {
			// A cutout outline is black whatever the hex. Silhouettes and actors with no contorno
			// get no shell.
			if (a.contorno == null || a.silhueta) return;
			float[] cor = a.recorte ? new float[]{0f, 0f, 0f} : corContorno(a.contorno);
			Renderizador r = (Renderizador) getRenderer();
			// Casca inflada num buffer só desta camada.
			BufferBuilder bb = Tesselator.m_85913_().m_85915_();
			bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// casca switches renderCube to the inflated shell for this re-render only. The finally
			// block resets it so later layers and frames draw normal cubes.
			r.casca = infla(a);
			try {
				r.reRender(m, ps, buf, a, rt, bb, pt, luz, overlay, cor[0], cor[1], cor[2], 1f);
			} finally {
				r.casca = 0f;
			}
			// Finishing the buffer here yields the shell's vertices, which are uploaded and drawn
			// right below.
			BufferBuilder.RenderedBuffer rb = bb.m_231175_();
			// Desenha só as faces de trás da casca (frente descartada): sobra a borda
			// em volta do corpo.
			RenderSystem.setShader(GameRenderer::m_172811_);
			RenderSystem.disableBlend();
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			// Culling front faces leaves the shell's far side. It is hidden by depth wherever the
			// body covers it, so only a rim around the body shows. The inverted winding step in
			// renderCube is what makes this consistent.
			GL11.glCullFace(GL11.GL_FRONT);
			try {
				BufferUploader.m_231202_(rb);
			} finally {
				// Back-face culling is restored even if drawing throws.
				GL11.glCullFace(GL11.GL_BACK);
			}
		}
	}

	/**
	 * Cache of parsed outline colours per hex string, filled on first use.
	 */
	private static final Map<String, float[]> CORES = new HashMap<>();

	static float[] corContorno(String hex) {
		// Converts each channel to linear light, triples it (capped at 1), and converts back to
		// sRGB. Example: channel 0x80 = 0.502 → linear ≈ 0.216 → × 3 ≈ 0.648 → sRGB ≈ 0.825. A
		// leading '#' is optional.
		return CORES.computeIfAbsent(hex, h -> {
			int v;
			try {
				v = Integer.parseUnsignedInt(h.startsWith("#") ? h.substring(1) : h, 16);
			} catch (NumberFormatException e) {
				// Unparsable hex falls back to a fixed default colour, and that result is cached
				// under the bad key.
				v = 0x5FF6FF;
			}
			float[] c = new float[3];
			for (int i = 0; i < 3; i++) {
				double s = ((v >> (16 - 8 * i)) & 0xFF) / 255.0;
				double lin = (s <= 0.04045) ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
				lin = Math.min(1.0, lin * 3.0);
				c[i] = (float) ((lin <= 0.0031308) ? lin * 12.92 : 1.055 * Math.pow(lin, 1.0 / 2.4) - 0.055);
			}
			return c;
		});
	}

	static final class Renderizador extends GeoObjectRenderer<Ator> {
		/**
		 * Shared across all actors. casca is non-zero only during Contorno's pass. atorDosHalos is
		 * the actor whose bones should emit halos in the current bone walk, or null.
		 */
		float casca;
		Ator atorDosHalos;

		Renderizador() {
			super(new Modelo());
			// Layers run after the body in this order: outline, gold, glow.
			addRenderLayer(new Contorno(this));
			addRenderLayer(new Ouro(this));
			addRenderLayer(new Brilho(this));
		}

		@Override
		public Color getRenderColor(Ator a, float pt, int luz) {
			// Cutouts draw pure black. Silhouettes draw a near-black tint. Everything else keeps
			// texture colours.
			if (a.recorte) return Color.ofRGBA(0f, 0f, 0f, 1f);
			return a.silhueta ? Color.ofRGBA(0.02f, 0.015f, 0.03f, 1f) : Color.WHITE;
		}

		// Luz avulsa pode trocar o RenderType do corpo.
		@Override
		public RenderType getRenderType(Ator a, ResourceLocation tex, MultiBufferSource buf, float pt) {
			if (a.luz != null) {
				// A null from the own light falls back to the default body type.
				RenderType t = a.luz.corpo(tex);
				if (t != null) return t;
			}
			return RenderType.m_110458_(tex);
		}

		/**
		 * Layer passes reuse the body's already prepared pose, so preRender runs only for the main
		 * pass.
		 */
		@Override
		public void preRender(PoseStack ps, Ator a, BakedGeoModel m, MultiBufferSource buf,
							  VertexConsumer vc, boolean reRender, float pt, int luz, int ov,
							  float r, float g, float b, float al) {
			// Nos passes das camadas (reRender) o preRender não se repete.
			if (!reRender) super.preRender(ps, a, m, buf, vc, false, pt, luz, ov, r, g, b, al);
		}

		@Override
		public void renderCube(PoseStack ps, GeoCube cube, VertexConsumer vc, int luz, int ov,
							   float r, float g, float b, float al) {
			// Without a shell, cubes render as usual.
			if (casca <= 0f) {
				super.renderCube(ps, cube, vc, luz, ov, r, g, b, al);
				return;
			}
			// Casca do contorno: cada vértice se afasta do centróide do cubo; os
			// vértices são escritos direto, com a ordem acertada pela normal da face.
			RenderUtils.translateToPivotPoint(ps, cube);
			RenderUtils.rotateMatrixAroundCube(ps, cube);
			RenderUtils.translateAwayFromPivotPoint(ps, cube);
			// Pose and normal matrices after the cube's own rotation. Vertices are transformed
			// here, not by the vertex consumer.
			Matrix4f pose = ps.m_85850_().m_252922_();
			Matrix3f nm = ps.m_85850_().m_252943_();
			// The centroid of all vertices of the cube decides which way each vertex is pushed.
			float cx = 0f, cy = 0f, cz = 0f;
			int n = 0;
			for (GeoQuad q : cube.quads()) {
				if (q == null) continue;
				for (GeoVertex v : q.vertices()) {
					Vector3f p = v.position();
					cx += p.x(); cy += p.y(); cz += p.z(); n++;
				}
			}
			// A cube with no vertices writes nothing.
			if (n == 0) return;
			cx /= n; cy /= n; cz /= n;
			for (GeoQuad q : cube.quads()) {
				if (q == null) continue;
				// Faces with fewer than three vertices have no winding to test and are skipped.
				if (q.vertices().length < 3) continue;
				GeoVertex[] vs = q.vertices();
				Vector3f qn = q.normal();
				Vector4f[] w = new Vector4f[vs.length];
				for (int i = 0; i < vs.length; i++) {
					Vector3f p = vs[i].position();
					// Example: a cube spanning x 0 to 4 has centroid 2, so x = 4 moves +casca and
					// x = 0 moves −casca. A flat cube with every x at 1 uses the face normal's x
					// instead.
					w[i] = pose.transform(new Vector4f(
							p.x() + infla(p.x() - cx, qn.x()),
							p.y() + infla(p.y() - cy, qn.y()),
							p.z() + infla(p.z() - cz, qn.z()),
							1f));
				}
				Vector3f nn = nm.transform(new Vector3f(qn));
				// The cross product of the first two edges, dotted with the transformed face
				// normal, tells whether the written order faces the normal. When negative, the
				// vertices are written in reverse so front-face culling drops the faces nearest
				// the camera.
				float ax = w[1].x - w[0].x, ay = w[1].y - w[0].y, az = w[1].z - w[0].z;
				float bx = w[2].x - w[0].x, by = w[2].y - w[0].y, bz = w[2].z - w[0].z;
				float giro = (ay * bz - az * by) * nn.x + (az * bx - ax * bz) * nn.y + (ax * by - ay * bx) * nn.z;
				boolean inverte = giro < 0f;
				for (int i = 0; i < w.length; i++) {
					Vector4f v = w[inverte ? w.length - 1 - i : i];
					// Only position and colour are written, matching the shell buffer's format.
					// Texture, light and normal are not part of it.
					vc.m_5483_(v.x, v.y, v.z).m_85950_(r, g, b, al).m_5752_();
				}
			}
		}

		// Vértice no centro do cubo nesse eixo: engrossa na normal da face.
		// Fora dele: no sentido do centróide.
		float infla(float d, float normal) {
			// Example: d = −0.3 gives −casca. d = 0 with normal x = 1 gives +casca, so flat cubes
			// still get thickness on both faces.
			return Math.abs(d) > 1.0e-5f ? Math.signum(d) * casca : normal * casca;
		}

		@Override
		public void renderRecursively(PoseStack ps, Ator a, GeoBone bone, RenderType rt,
									  MultiBufferSource buf, VertexConsumer vc, boolean reRender,
									  float pt, int luz, int ov, float r, float g, float b, float al) {
			// No passe de luz avulso, cada osso recebe o fator de brilho da luz.
			if (a.passeLuz && a.luz != null) {
				// The own light's per-bone factor replaces the colour in grey. Alpha stays
				// unchanged.
				float f = a.luz.fatorBrilho(bone.getName());
				r = f; g = f; b = f;
			}
			// Returning before super skips this bone and every child bone below it. In cutout, the
			// hand model is drawn without its arm.
			if (a.recorte && "mao".equals(a.modelo) && "mao_braco".equals(bone.getName())) return;
			// Mistura sem pop: logo após a troca de clipe, os ossos vêm da pose
			// anterior para a nova, interpolados.
			if (!reRender && casca <= 0f) a.misturarOsso(bone);
			// Halos só no passe principal do corpo; em silhueta, só na esfera.
			atorDosHalos = (!reRender && casca <= 0f && !a.recorte
					&& (!a.silhueta || "esfera".equals(a.modelo))) ? a : null;
			// Blending and halos use only the main body pass, so each bone is blended and recorded
			// once per draw, not once per layer.
			super.renderRecursively(ps, a, bone, rt, buf, vc, reRender, pt, luz, ov, r, g, b, al);
		}

		// Halos por osso; nos elos do dragão, só um a cada três.
		@Override
		public void renderCubesOfBone(PoseStack ps, GeoBone bone, VertexConsumer vc, int luz, int ov,
									  float r, float g, float b, float al) {
			// Halos are gathered after the bone's cubes, with the same pose the cubes used.
			super.renderCubesOfBone(ps, bone, vc, luz, ov, r, g, b, al);
			Ator a = atorDosHalos;
			if (a == null || bone.isHidden()) return;
			EvHalos.Regra rg = EvHalos.regra(bone.getName(), a.modelo, a.variante);
			if (rg == null) return;
			// Among dragon links only indices 0, 3, 6… get halos. Actors with elo −1 are not
			// filtered.
			if (a.elo >= 0 && a.elo % 3 != 0) return;
			// Bone centres are cached per bone object, since the baked geometry does not change
			// between frames.
			float[] c = CENTROS.computeIfAbsent(bone, Renderizador::centro);
			if (c == null) return;
			// Silhouettes emit halos at a fixed 0.22. Otherwise the actor's brilho sets the
			// strength.
			EvHalos.colher(rg, ps, new Vector3f(c[0], c[1], c[2]), c[3], a.silhueta ? 0.22 : a.brilho);
		}

		/**
		 * Box over every vertex of the bone's cubes. Example: x 0–4, y 0–2, z 0–6 gives centre (2,
		 * 1, 3) and radius 3. Returns null for a bone with no vertices.
		 */
		static float[] centro(GeoBone bone) {
			float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
			float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
			int n = 0;
			for (GeoCube cube : bone.getCubes()) {
				for (GeoQuad q : cube.quads()) {
					if (q == null) continue;
					for (GeoVertex v : q.vertices()) {
						Vector3f p = v.position();
						x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y()); z0 = Math.min(z0, p.z());
						x1 = Math.max(x1, p.x()); y1 = Math.max(y1, p.y()); z1 = Math.max(z1, p.z());
						n++;
					}
				}
			}
			if (n == 0) return null;
			// Centro da caixa dos vértices e metade da maior aresta.
			return new float[]{
					(x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f,
					Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0)) / 2f};
		}
	}

	static final Map<GeoBone, float[]> CENTROS = new IdentityHashMap<>();

	static Renderizador renderizador() {
		// Created lazily on first draw and reused by every actor.
		if (renderer == null) renderer = new Renderizador();
		return renderer;
	}

	private static Renderizador renderer;
	private static final Map<String, Ator> ATORES = new HashMap<>();

	// Um Ator por id de instância: clipe e estado ficam no objeto.
	static Ator ator(String id) {
		// Created on first request. The same object keeps clip, pose and perto across frames and
		// across desenharAvulso calls with that id.
		return ATORES.computeIfAbsent(id, Ator::new);
	}

	public static void limpar() {
		// Drops all actors. The next draw starts each id with no clip, pose or snapshot, so
		// nothing blends from before.
		ATORES.clear();
	}

	static EvAtores.Extras extras(EvRoteiro R, EvMotor.Amostra S,
								  EvFxBase.Ctx c, String cen) {
		double pupila = 0.0;
		// If several fendas have that id, the last one wins. "abre" uses its progress, "fecha"
		// counts as fully open (1.0), and any other phase as closed.
		for (EvMotor.FendaS f : S.fendas) {
			if ("f_pupila".equals(f.id())) {
				pupila = "abre".equals(f.fase()) ? f.u() : ("fecha".equals(f.fase()) ? 1.0 : 0.0);
			}
		}
		List<EvFenda.Mao> maos = null;
		try {
			// A failure while computing the hands leaves the list null instead of aborting the
			// frame.
			maos = EvFenda.maosFenda(R, S, c);
		} catch (RuntimeException ignorado) {}
		Double gato = GATO_ABRE.apply(S, cen);
		// The camera is passed only when the context and its eye position exist.
		EvAtores.Camera cam = (c != null && c.olho != null) ? new EvAtores.Camera(c.olho, c.jogador) : null;
		return new EvAtores.Extras(maos, gato == null ? Double.NaN : gato,
				LEVIATA.apply(S, cen), pupila, cam);
	}

	public static void desenhar(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c,
								float pt, String cenarioReal, String so) {
		// Normal drawing: all instances of the chosen frame, not as cutouts.
		desenharLista(mc, S, c, cenarioReal, so, false);
	}

	// Redesenha só as mãos da fenda, em preto (recorte).
	public static void recortarMaos(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c, float pt) {
		// Same list path with recorte set, so only hands that recortaMao accepts are drawn, in
		// black, with no frame filter.
		desenharLista(mc, S, c, null, null, true);
	}

	static boolean recortaMao(EvAtores.Inst x) {
		// Example: "mao_rei_fenda2" matches. "mao_rei_fenda" without digits does not.
		return "mao_fenda".equals(x.ator())
				|| ("mao".equals(x.ator()) && x.id().matches("mao_rei_fenda[0-9]+"));
	}

	static void desenharLista(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c,
							  String cenarioReal, String so, boolean recorte) {
		EvRoteiro R = EvCliente.roteiro();
		// Without a script, nothing is drawn, not even halos.
		if (R == null) return;
		String cen = cenarioReal != null ? cenarioReal : S.cenario;
		List<EvAtores.Inst> l = EvAtores.atores(R, S, EvVisual.estadoAtores(),
				extras(R, S, c, cen), cenarioReal);
		// With no actors, plaza lights are still collected and halos drawn outside cutout mode. In
		// cutout mode, nothing is drawn.
		if (l.isEmpty()) {
			if (!recorte) {
				EvPracaLuzes.colher(S);
				EvHalos.desenhar();
			}
			return;
		}
		Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		Matrix4f vista = EvVisual.vista;
		try {
			EvNeblina.daCena(buffers, () -> {
				for (EvAtores.Inst x : l) {
					// Cutout drawing keeps only the fenda hands.
					if (recorte && !recortaMao(x)) continue;
					String q = x.quadro();
					// With so set, only instances in that frame are drawn. Without it, everything
					// except the vortex frame is drawn.
					if (so != null ? !so.equals(q) : "vortice".equals(q)) continue;
					PoseStack ps = new PoseStack();
					double[] p = x.pos();
					// Camera-frame instances are already in camera space, so only their position
					// is applied.
					if ("camera".equals(q)) {
						ps.m_85837_(p[0], p[1], p[2]);
					} else {
						// Instances not in the camera frame are placed from the vortex origin or
						// their scene's origin.
						Vec3 o = "vortice".equals(q)
								? EvPalcos.origemVortice()
								: origemDaCena(x.cena());
						// Mundo → câmera pela matriz de vista inteira.
						ps.m_85850_().m_252922_().set(vista);
						ps.m_85850_().m_252943_().set(new Matrix3f(vista));
						// Posição relativa à origem do palco, menos a câmera.
						ps.m_85837_(o.f_82479_ + p[0] - cam.f_82479_,
								o.f_82480_ + p[1] - cam.f_82480_,
								o.f_82481_ + p[2] - cam.f_82481_);
					}
					// Cabeça do dragão: distância à câmera vira o fator "perto" do brilho
					// (rampa de 8 a 20 blocos além do tamanho da cabeça).
					if ("dragao_cabeca".equals(x.ator()) && !"camera".equals(q)) {
						Vec3 oo = "vortice".equals(q) ? EvPalcos.origemVortice() : origemDaCena(x.cena());
						double dx = oo.f_82479_ + p[0] - cam.f_82479_;
						double dy = oo.f_82480_ + p[1] - cam.f_82480_;
						double dz = oo.f_82481_ + p[2] - cam.f_82481_;
						// Distance to the camera minus 70 × scale, mapped to 0 from 8 blocks and
						// to 1 at 20. Example: scale 0.5 and distance 55 give dc = 20 and perto 1.
						// Distance 49 gives dc = 14 and perto 0.5.
						double dc = Math.sqrt(dx * dx + dy * dy + dz * dz) - 70.0 * x.esc()[0];
						ator(x.id()).perto = Math.max(0.0, Math.min(1.0, (dc - 8.0) / 12.0));
					}
					// Elos colados na câmera não são desenhados.
					if (x.ator() != null && x.ator().startsWith("dragao_elo")
							&& !"camera".equals(q)) {
						Vec3 oo = "vortice".equals(q) ? EvPalcos.origemVortice() : origemDaCena(x.cena());
						double dx = oo.f_82479_ + p[0] - cam.f_82479_;
						double dy = oo.f_82480_ + p[1] - cam.f_82480_;
						double dz = oo.f_82481_ + p[2] - cam.f_82481_;
						// Example: scale 0.25 gives r = 3.2 + 4 = 7.2, so a link closer than 7.2
						// blocks is skipped.
						double r = 3.2 + 16.0 * x.esc()[0];
						if (dx * dx + dy * dy + dz * dz < r * r) continue;
					}
					// Large actors are drawn inside EvNeblina's hero wrapper. The rest are drawn
					// directly within the scene wrapper.
					if (heroi(x)) {
						EvNeblina.heroi(buffers, () -> desenharUm(ps, buffers, x, recorte));
					} else {
						desenharUm(ps, buffers, x, recorte);
					}
				}
			});
		} finally {
			// Runs even if drawing throws, so the buffers are closed out and halos are still
			// drawn. Plaza lights are collected only in normal drawing.
			buffers.m_109911_();
			if (!recorte) {
				EvPracaLuzes.colher(S);
			}
			EvHalos.desenhar();
		}
	}

	// Atores grandes que passam pelo tratamento de neblina de "herói".
	static boolean heroi(EvAtores.Inst x) {
		// Dragon pieces, leviata, rei_rosto and olho_breu.
		String a = x.ator();
		return a != null && (a.startsWith("dragao_") || "leviata".equals(a)
				|| "rei_rosto".equals(a) || "olho_breu".equals(a));
	}

	/**
	 * Any scene other than "pre" or "real", including null, uses the event origin.
	 */
	static Vec3 origemDaCena(String cena) {
		if ("pre".equals(cena)) return EvVisual.origem(EvVisual.Quadro.PRE);
		if ("real".equals(cena)) return EvVisual.origem(EvVisual.Quadro.REAL);
		return EvVisual.origem(EvVisual.Quadro.EVENTO);
	}

	static void desenharUm(PoseStack ps, MultiBufferSource buffers, EvAtores.Inst x, boolean recorte) {
		// The instance's display fields are copied onto the persistent actor on every draw, before
		// pedir, so clip changes see the current tick.
		Ator a = ator(x.id());
		a.modelo = x.ator();
		a.variante = x.variante();
		a.brilho = x.brilho();
		a.silhueta = x.silhueta();
		a.contorno = x.contorno();
		a.recorte = recorte;
		a.contornoBlocos = x.contornoBlocos();
		a.esc0 = x.esc()[0];
		// Seconds to ticks. Example: tl 1.5 gives tique 30.
		a.tique = x.tl() * 20.0;
		a.pedir(x.clip(), x.tl());
		double[] m = x.m();
		double[] e = x.esc();
		// The JOML constructor takes columns, so x.m() is read as row-major: m[0..2] is the first
		// row.
		Matrix3f rot = new Matrix3f(
				(float) m[0], (float) m[3], (float) m[6],
				(float) m[1], (float) m[4], (float) m[7],
				(float) m[2], (float) m[5], (float) m[8]);
		ps.m_85836_();
		// Rotation is applied to both the pose and the normal matrix so lighting normals follow
		// the model.
		ps.m_85850_().m_252922_().mul(new Matrix4f().set(rot));
		ps.m_85850_().m_252943_().mul(rot);
		// ×16: o modelo GeckoLib vem em pixels.
		ps.m_85841_((float) (16.0 * e[0]), (float) (16.0 * e[1]), (float) (16.0 * e[2]));
		ps.m_85837_(-0.5, -0.51, -0.5);
		try {
			// No specific render type or buffer is passed here, and a fixed packed light value is
			// used for the body.
			renderizador().render(ps, a, buffers, null, null, 0xF000F0);
		} catch (RuntimeException falha) {
			// Um modelo com falha não interrompe a lista; avisa uma vez por ator.
			if (avisou.add(x.ator())) {
				EvCliente.LOG.warn("[EventoAoVivo] o ator {} não desenhou (o modelo/a animação do A está no jar?): {}",
						x.ator(), falha.toString());
			}
		} finally {
			// The cutout flag is cleared even after a failure, so a later normal draw of the same
			// id is not black.
			a.recorte = false;
		}
		ps.m_85849_();
	}

	// Desenho fora da lista do evento, na pose já montada em ps.
	public static void desenharAvulso(PoseStack ps, MultiBufferSource buffers, EvAtores.Inst x) {
		// The caller's PoseStack is used as already set up. desenharUm pushes and pops around its
		// own transforms.
		desenharUm(ps, buffers, x, false);
	}

	// Mesmo desenho avulso, com uma luz própria.
	public static void desenharAvulso(PoseStack ps, MultiBufferSource buffers, EvAtores.Inst x, LuzAvulsa luz) {
		Ator a = ator(x.id());
		// The light is attached to the same cached actor used by the event list. The finally block
		// detaches it and clears passeLuz, so later draws of that id use normal lighting.
		a.luz = luz;
		try {
			desenharUm(ps, buffers, x, false);
		} finally {
			a.luz = null;
			a.passeLuz = false;
		}
	}

	/**
	 * Model names that already failed to draw, so the warning is not repeated.
	 */
	private static final Set<String> avisou = new HashSet<>();

	// Todas as texturas do evento (corpo + _glowmask): modelo e suas variantes.
	public final static String[][] TEXTURAS = {
			{"rei", "racha", "escuro", "sorri"},
			{"rei_rosto"},
			{"mao"},
			{"mao_fenda"},
			{"alma_a"},
			{"alma_b"},
			{"alma_c"},
			{"alma_grande", "rachada"},
			{"bu"},
			{"leviata"},
			{"dragao_elo", "dourado"},
			{"dragao_cabeca", "dourado"},
			{"dragao_cauda", "dourado"},
			{"dragao_pata", "dourado"},
			{"lanterna", "dourada"},
			{"esfera", "e1", "e2", "e3", "e4", "e5", "e6", "e7"},
			{"olho_breu", "leviata"},
			{"vela", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9", "n10", "n11", "n12"},
	};

	/**
	 * Each TEXTURAS row is a model name followed by its variants. Every name gets a body and a
	 * _glowmask path, like textura and texturaBrilho. Example: "esfera" with index 3 gives
	 * "esfera_e3". The 47 names give 94 locations.
	 */
	public static List<ResourceLocation> todasAsTexturas() {
		List<ResourceLocation> l = new ArrayList<>();
		for (String[] t : TEXTURAS) {
			for (int i = 0; i < t.length; i++) {
				String nome = t[0] + (i == 0 ? "" : "_" + t[i]);
				l.add(new ResourceLocation("dragonminez", "textures/evento/" + nome + ".png"));
				l.add(new ResourceLocation("dragonminez", "textures/evento/" + nome + "_glowmask.png"));
			}
		}
		return l;
	}
}
