/*
 * Draws the in-world travessia effects during the A and C stretches of a session, never during B.
 * The camera and player are expressed along the axes of that stretch's frame, and colours come
 * from the aura, the planet visual, the time of day and the block below. All of these go into a
 * TravessiaFx.Ctx whose effects TravessiaFxDraw.desenhar draws. A RuntimeException turns the
 * effects off for that session id until recarregou clears it.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.client.TravessiaPalcoB;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class TravessiaMundoFx {

	private TravessiaMundoFx() {}

	/**
	 * Id of the session whose effects threw; Long.MIN_VALUE means no session is disabled.
	 */
	private static long quebradoSessao = Long.MIN_VALUE;

	static void render(TravessiaClient.Sessao s, PoseStack pose, Matrix4f proj, float partial) {
		if (s.id == quebradoSessao) return;
		char onde = s.trechoVisual(partial);
		if (onde == 'B') return;
		TravessiaClient.Quadro q = onde == 'A' ? s.quadroA : s.quadroC;
		Minecraft mc = Minecraft.getInstance();
		if (q == null || mc.level == null || !(mc.getCameraEntity() instanceof AbstractClientPlayer corpo)) return;
		try {
			Vec3 dc = mc.gameRenderer.getMainCamera().getPosition().subtract(q.o());
			Vec3 dp = corpo.getPosition(partial).subtract(q.o());
			// Camera offset from the frame origin, projected onto the frame's axes; altura is the
			// player's height along q.y().
			double[] cam = {dc.dot(q.x()), dc.dot(q.y()), dc.dot(q.z())};
			double altura = dp.dot(q.y());
			int c = TravessiaClient.corAura(corpo);
			double[] aura = {(c >> 16 & 255) / 255.0, (c >> 8 & 255) / 255.0, (c & 255) / 255.0};
			PlanetVisualDefinition v = s.visual;
			double[] atm = v == null ? new double[]{0.60, 0.80, 1.00} : cor(v.atmosphereColor());
			double[] nuvem = TravessiaFx.mix(v == null ? new double[]{1, 1, 1} : cor(v.cloudColor()),
					new double[]{0.15, 0.17, 0.25}, TravessiaPalcoB.noite(mc.level.getDayTime()) * 0.7);
			// The ground colour is sampled only when arriving (stretch C, not an exit); otherwise
			// a fixed earthy tone is used.
			double[] chao = onde == 'C' && !s.saida ? chao(mc, q.o()) : new double[]{0.45, 0.42, 0.36};
			TravessiaFx.Ctx ctx = new TravessiaFx.Ctx(s.saida, s.vacuo, onde, s.tVisual(partial),
					onde == 'C' ? s.tcVisual(partial) : -1d, s.semente, cam, aura,
					TravessiaFx.mix(aura, new double[]{1, 1, 1}, 0.55), atm, nuvem, chao, 0, 0, 0,
					new double[]{0, 0, 0}, altura, altura);
			// World size of one pixel at unit distance, from the projection's vertical scale; m11
			// = 1 with a 1080 px window gives about 0.00185.
			double porPx = 2.0 / (Math.max(0.001, proj.m11()) * Math.max(1, mc.getWindow().getHeight()));
			TravessiaFxDraw.desenhar(TravessiaFx.efeitos(ctx), pose.last().pose(), TravessiaFxDraw.rel(
					arr(q.x()), arr(q.y()), arr(q.z()), cam), porPx);
		} catch (RuntimeException falha) {
			quebradoSessao = s.id;
			LogUtil.error(Env.CLIENT, "Travessia world effects failed (off until this travessia ends): {}",
					falha.toString(), falha);
		}
	}

	static void recarregou() {
		quebradoSessao = Long.MIN_VALUE;
	}

	private static double[] chao(Minecraft mc, Vec3 o) {
		BlockPos p = BlockPos.containing(o.x, o.y - 0.5, o.z);
		// Steps down through at most three air blocks; a map colour of 0 falls back to the default
		// tone.
		for (int i = 0; i < 3 && mc.level.getBlockState(p).isAir(); i++) p = p.below();
		int c = mc.level.getBlockState(p).getMapColor(mc.level, p).col;
		if (c == 0) return new double[]{0.45, 0.42, 0.36};
		return new double[]{(c >> 16 & 255) / 255.0, (c >> 8 & 255) / 255.0, (c & 255) / 255.0};
	}

	private static double[] cor(PlanetVisualDefinition.Color c) {
		return new double[]{c.red(), c.green(), c.blue()};
	}

	private static double[] arr(Vec3 v) {
		return new double[]{v.x, v.y, v.z};
	}
}
