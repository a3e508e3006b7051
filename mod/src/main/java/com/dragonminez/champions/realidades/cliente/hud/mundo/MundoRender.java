/*
 * Draws the world marks held by MundoFx while the client is in the realidades dimension. On each
 * client tick the marks are swept with the wall-clock time, or all of them are cleared once the
 * player is gone or has left the dimension. At one render stage per frame, MundoCena.construir
 * refills the two shared meshes from the marks, the camera and the Corpos lookups. Their vertices
 * are then drawn, depth-tested or not, either at once or through ShaderPackEffectPass when a
 * shader pack is active.
 */
package com.dragonminez.champions.realidades.cliente.hud.mundo;

import com.dragonminez.champions.realidades.cliente.hud.MundoFx;
import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MundoRender {

	/**
	 * Compared against the full string form of the current level's dimension key, so the namespace
	 * must be included.
	 */
	static final String DIMENSAO = "dragonminez:realidades";

	private MundoRender() {
	}

	/**
	 * Reused every frame: MALHA is drawn with the depth test and ATRAVES without it, so ATRAVES
	 * shows through blocks.
	 */
	private static final RegrasGeo.Malha MALHA = new RegrasGeo.Malha();
	private static final RegrasGeo.Malha ATRAVES = new RegrasGeo.Malha();
	/**
	 * Keeps the render failure warning to a single log line instead of one per frame.
	 */
	private static boolean avisou;

	static boolean naDimensao(Minecraft mc) {
		return mc.f_91073_ != null && DIMENSAO.equals(mc.f_91073_.m_46472_().m_135782_().toString());
	}

	/**
	 * Falls back to full motion when the user config cannot be read or its class is missing.
	 */
	static boolean reduzido() {
		try {
			return ConfigManager.getUserConfig().isChampionsReducedMotion();
		} catch (RuntimeException | LinkageError ignorada) {
			return false;
		}
	}

	static boolean pack() {
		try {
			return IrisCompat.isShaderPackInUse();
		} catch (RuntimeException | LinkageError ignorada) {
			return false;
		}
	}

	@SubscribeEvent
	public static void tique(TickEvent.ClientTickEvent event) {
		// Runs once per tick, at the end phase only.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		MundoMarcas marcas = MundoFx.marcas();
		if (marcas.tamanho() == 0) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Leaving the dimension or losing the player drops every mark rather than keeping stale
		// ones for a later return.
		if (mc.f_91074_ == null || !naDimensao(mc)) {
			MundoFx.limpar();
			return;
		}
		marcas.varrer(System.currentTimeMillis());
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void estagio(RenderLevelStageEvent event) {
		MundoMarcas marcas = MundoFx.marcas();
		if (marcas.tamanho() == 0) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || !naDimensao(mc)) {
			return;
		}
		// Marks are never drawn into the shader shadow pass; if that check itself fails, drawing
		// goes ahead.
		try {
			if (IrisCompat.isRenderingShadowPass()) {
				return;
			}
		} catch (RuntimeException | LinkageError ignorada) {
		}

		boolean pack = pack();
		// With a shader pack the marks go after particles, otherwise after translucent blocks;
		// either way only one stage per frame draws.
		RenderLevelStageEvent.Stage alvo = pack
				? RenderLevelStageEvent.Stage.AFTER_PARTICLES
				: RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
		if (event.getStage() != alvo) {
			return;
		}

		try {
			long t = System.currentTimeMillis();
			Vec3 camera = event.getCamera().m_90583_();
			float tc = event.getPartialTick();
			MALHA.limpar();
			ATRAVES.limpar();
			MundoCena.construir(MALHA, ATRAVES, marcas.lista(), t, camera.f_82479_, camera.f_82480_, camera.f_82481_,
					corpos(mc, tc), reduzido());
			// 7 floats por vertice: x, y, z, r, g, b, a
			int nMalha = MALHA.vertices() * 7;
			int nAtras = ATRAVES.vertices() * 7;
			if (nMalha == 0 && nAtras == 0) {
				return;
			}
			// Copies only the used prefix, so the runnable owns arrays that later rebuilds of the
			// shared meshes cannot change.
			float[] dMalha = Arrays.copyOf(MALHA.dados(), nMalha);
			float[] dAtras = Arrays.copyOf(ATRAVES.dados(), nAtras);
			Matrix4f pose = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
			Runnable desenho = () -> {
				if (nMalha > 0) {
					desenhar(pose, camera, dMalha, nMalha, true);
				}
				if (nAtras > 0) {
					desenhar(pose, camera, dAtras, nAtras, false);
				}
			};
			if (pack) {
				ShaderPackEffectPass.submit(MundoRender.class, false, desenho);
			} else {
				desenho.run();
			}
		} catch (RuntimeException e) {
			// Any runtime failure ends drawing for this frame only; the next frame tries again.
			if (!avisou) {
				LogUtils.getLogger().warn("[Realidades] desenho das marcas no mundo falhou: {}", e.toString());
			}
			avisou = true;
		}
	}

	/**
	 * tc is the partial tick, so positions match the interpolated entities on screen.
	 */
	static MundoCena.Corpos corpos(Minecraft mc, float tc) {
		return new MundoCena.Corpos() {
			@Override
			public int porUuid(String uuid) {
				UUID alvo;
				try {
					alvo = UUID.fromString(uuid);
				} catch (IllegalArgumentException | NullPointerException naoUuid) {
					return -1;
				}
				// Linear scan over every rendered entity; an unparseable or null uuid returns -1
				// before scanning.
				for (Entity e : mc.f_91073_.m_104735_()) {
					if (alvo.equals(e.m_20148_())) {
						return e.m_19879_();
					}
				}
				return -1;
			}

			@Override
			public int jogadorPerto(double x, double y, double z, double raio) {
				int perto = -1;
				// Starts at the squared radius so no player beyond raio is picked; with raio 3,
				// players at squared distances 4 then 1 give the second one's id.
				double melhor = raio * raio;
				for (AbstractClientPlayer j : mc.f_91073_.m_6907_()) {
					double d2 = j.m_20275_(x, y, z);
					if (d2 <= melhor) {
						melhor = d2;
						perto = j.m_19879_();
					}
				}
				return perto;
			}

			@Override
			public double[] pos(int entityId) {
				Entity e = mc.f_91073_.m_6815_(entityId);
				// Null tells the caller the body is missing, removed or dead.
				if (e == null || e.m_213877_() || !e.m_6084_()) {
					return null;
				}
				Vec3 p = e.m_20318_(tc);
				return new double[] { p.f_82479_, p.f_82480_, p.f_82481_ };
			}

			@Override
			public Boolean carregandoKi(int entityId) {
				// Ki charging is only known for the local player; any other id, or missing stats,
				// gives null rather than false.
				if (mc.f_91074_ == null || mc.f_91074_.m_19879_() != entityId) {
					return null;
				}
				try {
					return StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
							.map(st -> st.getStatus().isChargingKi())
							.orElse(null);
				} catch (RuntimeException ignorada) {
					return null;
				}
			}
		};
	}

	/**
	 * Each vertex takes 7 floats; positions are in world space and are made camera-relative here
	 * before the pose is applied.
	 */
	static void desenhar(Matrix4f pose, Vec3 camera, float[] malha, int floats,
			boolean comProfundidade) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		if (comProfundidade) {
			RenderSystem.enableDepthTest();
		} else {
			RenderSystem.disableDepthTest();
		}
		// Depth writes stay off so the translucent marks do not hide each other or what is drawn
		// after them.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		// Stops before a trailing partial vertex of fewer than 7 floats.
		for (int i = 0; i + 6 < floats; i += 7) {
			buffer.m_252986_(pose, (float) (malha[i] - camera.f_82479_), (float) (malha[i + 1] - camera.f_82480_),
					(float) (malha[i + 2] - camera.f_82481_))
					.m_85950_(malha[i + 3], malha[i + 4], malha[i + 5], malha[i + 6])
					.m_5752_();
		}
		BufferUploader.m_231202_(buffer.m_231175_());
		// Resets depth test, depth mask, cull and blend, whichever path was taken.
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}
}
