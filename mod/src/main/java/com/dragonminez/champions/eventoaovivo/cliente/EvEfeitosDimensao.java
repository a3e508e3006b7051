/*
 * Sky, weather and light effects for the event dimension. Fog color comes from EvNeblina and cloud
 * height from NuvensDoPack, while clouds, rain and snow are suppressed by reporting them handled.
 * The sky is drawn by whatever Ceu is set in CEU, falling back to EvCeuRender.domoReserva, and the
 * lightmap color goes through the LUZ consumer. Both hooks are volatile statics set elsewhere and
 * may be null.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.ambiente.cliente.NuvensDoPack;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class EvEfeitosDimensao extends DimensionSpecialEffects {

	public static volatile Ceu CEU;

	private static boolean avisou;

	public EvEfeitosDimensao() {
		// NaN cloud level, no ground and SkyType NONE.
		super(Float.NaN, false, SkyType.NONE, false, false);
	}

	@Override
	public Vec3 m_5927_(Vec3 cor, float sol) {
		float[] c = EvNeblina.corBase();
		return new Vec3(c[0], c[1], c[2]);
	}

	@Override
	public boolean m_5781_(int x, int y) {
		return false;
	}

	@Override
	public float[] m_7518_(float angulo, float diaNoite) {
		// Null means no sunrise or sunset color band.
		return null;
	}

	@Override
	public boolean renderClouds(ClientLevel nivel, int tiques, float parcial,
								PoseStack pads, double camX, double camY, double camZ, Matrix4f m) {

		// Returning true marks clouds as handled, so no clouds are drawn.
		return true;
	}

	@Override
	public float m_108871_() {

		return com.dragonminez.champions.ambiente.cliente.NuvensDoPack
				.altura(true, super.m_108871_());
	}

	@Override
	public boolean renderSky(ClientLevel nivel, int tiques, float parcial, PoseStack pads,
							 Camera camera, Matrix4f m, boolean chovendo, Runnable dormir) {
		// Reads the volatile hook once; a false result or an exception falls through to the
		// reserve dome, and only the first failure is logged.
		Ceu c = CEU;
		if (c != null) {
			try {
				if (c.desenhar(nivel, tiques, parcial, pads, camera, m, chovendo, dormir)) return true;
			} catch (RuntimeException falhou) {
				if (!avisou) {
					avisou = true;
					EvCliente.LOG.error("[EventoAoVivo] o céu do evento falhou: {}", falhou.toString(), falhou);
				}
			}
		}

		try {
			// If the reserve also fails, returns false so the default sky renders.
			return EvCeuRender.domoReserva(pads);
		} catch (RuntimeException | LinkageError falhou) {

			return false;
		}
	}

	@Override
	public boolean renderSnowAndRain(ClientLevel nivel, int tiques, float parcial, LightTexture luz,
									 double camX, double camY, double camZ) {
		return true;
	}

	@Override
	public boolean tickRain(ClientLevel nivel, int tiques, Camera camera) {
		return true;
	}

	@Override
	public void adjustLightmapColors(ClientLevel nivel, float parcial, float sombras, float neve,
									 float firmamento, int px, int py, Vector3f cor) {
		// The consumer edits the color vector in place; its failures are ignored.
		Consumer<Vector3f> l = LUZ;
		if (l != null) {
			try {
				l.accept(cor);
			} catch (RuntimeException | LinkageError ignorado) {
			}
		}
	}

	public static volatile Consumer<Vector3f> LUZ;

	@FunctionalInterface
	public interface Ceu {
		boolean desenhar(ClientLevel nivel, int tiques, float parcial, PoseStack pads,
						 Camera camera, Matrix4f m, boolean chovendo, Runnable dormir);
	}
}
