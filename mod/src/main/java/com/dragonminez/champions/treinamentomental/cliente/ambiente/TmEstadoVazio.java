/*
 * Builds, once per render frame, the scene description of the mental-training void that other code
 * draws from: it resets TmVazio.ESTADO and BRILHOS, and inside TmIds.DIMENSAO it fills in the
 * origin, floor height, fades, echo, up to four floor puddles, up to eight ripples, a sky pulse,
 * up to two beams, reflection and backlight sprites, and glows. Its inputs are the client session
 * (TreinoMentalCliente.estado), the active cinematic frame (only when its place is "mente"), the
 * TmReacoes queues and tunables from the ambient JSON read through TmJson. montar must be called
 * with a new frame number to rebuild; repeating a number leaves everything as already built.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCinematica;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Has no instances; all its state is static and shared by every caller.
 */
public final class TmEstadoVazio {
	private TmEstadoVazio() {}

	/**
	 * Glows for the current frame: one per visible fighter that got a puddle and has scale above
	 * 0.2, and two per live flash. montar clears and refills it.
	 */
	public static final List<TmFx.Brilho> BRILHOS = new ArrayList<>();
	/**
	 * Frame number last built; starting at Long.MIN_VALUE means the first call with any other
	 * number rebuilds.
	 */
	private static long feito = Long.MIN_VALUE;

	/**
	 * Per-fighter snapshot taken before slots are written. It holds the interpolated position,
	 * colour, aura strength from 0.25 to 1.0, and the body height used for sprites. It also holds
	 * the puddle radius (0 means use pocas.raio), the scale and strength multipliers from the
	 * landing reaction, visibility, and the colour copied into pocaTinta.
	 */
	private record Lutador(int id, double x, double y, double z, float[] cor, double aura, double alto, double poca,
						   double escala, double forca,
						   boolean visivel, float[] tinta) {}

	/**
	 * Lists fighters in slot-priority order: local player, then the session's main villain, then
	 * other villain entities that pass the m_213877_ check and the distance test. Order matters
	 * because only the first four get puddle slots. A null level gives an empty list.
	 */
	public static List<Entity> lutadores(ClientLevel lv) {
		List<Entity> l = new ArrayList<>();
		Minecraft mc = Minecraft.m_91087_();
		if (lv == null) return l;
		if (mc.f_91074_ != null) l.add(mc.f_91074_);
		TreinoMentalCliente.EstadoMental est = TreinoMentalCliente.estado();
		// A negative vilaoId means there is no main villain; the lookup can still yield null,
		// which the next line checks.
		Entity principal = est.vilaoId() >= 0 ? lv.m_6815_(est.vilaoId()) : null;
		if (principal != null) l.add(principal);
		for (Entity e : lv.m_104735_()) {
			// The main villain was already added above, so it is skipped here to avoid a
			// duplicate.
			if (e == principal) continue;
			// outros vilões só contam até 96 blocos do jogador
			if (e instanceof MenteVilaoEntity && !e.m_213877_()
					&& (mc.f_91074_ == null || !(e.m_20280_(mc.f_91074_) > 9216.0))) l.add(e);
		}
		return l;
	}

	/**
	 * Resets the shared state first, so outside the training dimension everything stays as limpar
	 * left it.
	 */
	public static void montar(float parcial, Vec3 cam, long quadro) {
		if (quadro == feito) return;
		feito = quadro;
		TmVazio.Estado vazio = TmVazio.ESTADO;
		vazio.limpar();
		BRILHOS.clear();

		Minecraft mc = Minecraft.m_91087_();
		ClientLevel lv = mc.f_91073_;
		if (lv == null || lv.m_46472_() != TmIds.DIMENSAO) return;
		// A runtime failure mid-build keeps whatever was already written and forces ativo to true;
		// the error goes only to the debug log.
		try {
			montarNaMente(lv, parcial, cam);
		} catch (RuntimeException falha) {
			vazio.ativo = true;
			LogUtils.getLogger().debug("[TreinoMental] estado do vazio: {}", falha.toString());
		}
	}

	/**
	 * Writes the void state in a fixed order: origin and floor, fades, echo, fighter puddles and
	 * sprites, server puddles in the slots left over, ripples, sky pulse, beams, flashes,
	 * cinematic glows and the attraction point. Cinematic values override or scale session values
	 * wherever both exist.
	 */
	private static void montarNaMente(ClientLevel lv, float parcial, Vec3 cam) {
		Minecraft mc = Minecraft.m_91087_();
		TmVazio.Estado vazio = TmVazio.ESTADO;
		JsonObject ambiente = TmDadosVisuais.ambiente();
		TreinoMentalCliente.EstadoMental est = TreinoMentalCliente.estado();
		TmCinematica.Quadro quadro = TmCenaAtiva.quadro();
		// A cinematic set anywhere other than "mente" is treated as no cinematic.
		if (quadro != null && !"mente".equals(quadro.lugar)) quadro = null;
		double agora = TmReacoes.agora(parcial);
		TmReacoes.podar(agora);

		vazio.ativo = true;
		// An active session anchors the void at the session centre and player yaw and applies the
		// session seed. Otherwise the void follows the player, or the camera, horizontally at a
		// fixed height of 64 with zero yaw.
		if (est.ativa()) {
			vazio.origem[0] = est.centro().f_82479_;
			vazio.origem[1] = est.centro().f_82480_;
			vazio.origem[2] = est.centro().f_82481_;
			vazio.yaw = est.yawJogador();
			TmVazio.semente(est.semente());
		} else {
			Vec3 p = mc.f_91074_ != null ? mc.f_91074_.m_20182_() : cam;
			vazio.origem[0] = p.f_82479_;
			vazio.origem[1] = 64;
			vazio.origem[2] = p.f_82481_;
			vazio.yaw = 0;
		}
		// The floor is offset from the origin: for example, origin y 64 and chao.y -1.5 give a
		// floor at 62.5.
		vazio.chaoY = vazio.origem[1] + TmJson.num(ambiente, "chao.y", 0);
		double chaoY = vazio.chaoY;

		// Without a cinematic there is no fade and no flash, and the stars are at full strength 1.
		vazio.apaga = quadro != null ? (float) quadro.apaga : 0f;
		vazio.clarao = quadro != null ? (float) quadro.clarao : 0f;
		vazio.estrelas = quadro != null ? (float) quadro.estrelas : 1f;
		double ap = vazio.apaga;

		// The echo comes from the server session by default. A cinematic frame with ecoForca >= 0
		// overrides the strength, and its ecoId as well when that is set. Strength is capped at 1,
		// and 0.001 or less leaves the echo unset.
		String ecoId = est.eco();
		double ecoF = forcaEcoServidor(est, est.rtAgora(parcial));
		if (quadro != null && quadro.ecoForca >= 0) {
			if (quadro.ecoId != null) ecoId = quadro.ecoId;
			ecoF = quadro.ecoForca;
		}
		if (ecoId != null && !ecoId.isEmpty() && ecoF > 0.001) {
			vazio.eco = ecoId;
			vazio.ecoForca = (float) Math.min(1, ecoF);
			TmEcos.corDasOndas(vazio);
			TmEcos.reflexoDaLua(vazio, cam.f_82479_, cam.f_82481_);
		}

		List<Lutador> lutas = new ArrayList<>();
		Entity principal = est.vilaoId() >= 0 ? lv.m_6815_(est.vilaoId()) : null;
		// pocas.pouso is an optional [strength, duration, scale] array; missing entries default to
		// 1.0, 0.55 and 1.3.
		double[] pouso = TmJson.nums(ambiente, "pocas.pouso");
		double pousoForca = pouso != null && pouso.length > 0 ? pouso[0] : 1.0;
		double pousoDur = pouso != null && pouso.length > 1 ? pouso[1] : 0.55;
		double pousoEscala = pouso != null && pouso.length > 2 ? pouso[2] : 1.3;
		for (Entity e : lutadores(lv)) {
			Vec3 p = e.m_20318_(parcial);
			// k is this entity's landing reaction at time agora. With the defaults, k = 1 gives
			// strength 2.0 and scale 1.3, while k = 0 leaves both at 1.0.
			double k = TmReacoes.pouso(e.m_19879_(), agora, pousoDur);
			double forca = 1.0 + pousoForca * k;
			double escala = 1.0 + (pousoEscala - 1.0) * k;

			if (e instanceof Player pl) {
				// Player defaults are a gold colour and aura 0.30. Charging ki raises the aura to
				// 1.0 and an active aura to 0.85. A stats failure keeps whatever was set before
				// it.
				float[] cor = new float[]{1f, 0.82f, 0.28f};
				double aura = 0.30;
				StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, pl).orElse(null);
				if (dados != null) {
					try {
						float[] rgbAura = dados.getCharacter().getRgbAuraColor();
						if (rgbAura != null && rgbAura.length >= 3) cor = new float[]{rgbAura[0], rgbAura[1], rgbAura[2]};
						if (dados.getStatus().isChargingKi()) aura = 1.0;
						else if (dados.getStatus().isAuraActive()) aura = 0.85;
					} catch (RuntimeException ignored) {}
				}
				if (quadro != null) escala *= quadro.pocaJogador;
				// The tint boosts red by 10% (capped at 1) and darkens green and blue: colour (1,
				// 0.82, 0.28) gives (1, 0.451, 0.112).
				float[] tinta = new float[]{Math.min(1f, cor[0] * 1.1f), cor[1] * 0.55f, cor[2] * 0.4f};
				// Body height is at least 1.4. Radius 0 makes the player's puddle use pocas.raio.
				lutas.add(new Lutador(e.m_19879_(), p.f_82479_, p.f_82480_, p.f_82481_, cor, aura,
						Math.max(1.4, e.m_20206_()), 0, escala, forca, !e.m_20145_(), tinta));
			} else if (e instanceof MenteVilaoEntity vilao) {
				JsonObject vilaoJson = TmDadosVisuais.vilao(vilao.vilao());
				int cm = vilao.corMental();
				// A non-zero packed mental colour wins over the JSON cor entry.
				float[] cor = cm != 0 ? TmJson.rgb(cm) : TmJson.cor(vilaoJson, "cor", 0.7f, 0.6f, 1f);
				double aura = vilao.furia() ? 0.75 : 0.25;
				// During a warning the aura pulses between 0.3 and 0.8, and never drops below the
				// base or fury level.
				if (vilao.emAviso()) aura = Math.max(aura, 0.55 + 0.25 * Math.sin(agora * 14));
				boolean eh = e == principal;
				// The main villain takes its radius from its current phase. Other villains use 0.9
				// times the m_20205_ value, at least 0.6.
				double poca = eh ? pocaDaForma(vilaoJson, est.indiceFase(), vilao.m_20205_())
						: Math.max(0.6, vilao.m_20205_() * 0.9);
				boolean visivel = !vilao.escondido() && !TmVilaoCamada.dissolvido(vilao);
				if (eh && quadro != null) {
					escala *= quadro.pocaVilao;
					if (!quadro.vilaoVisivel) visivel = false;
				}
				// Any non-zero role shrinks the puddle to 70% and its strength to 80%.
				if (vilao.papel() != 0) {
					escala *= 0.7;
					forca *= 0.8;
				}
				lutas.add(new Lutador(e.m_19879_(), p.f_82479_, p.f_82480_, p.f_82481_, cor, aura,
						Math.max(1.0, e.m_20206_()), poca, escala, forca, visivel, cor));
			}
		}

		float[] base = TmJson.cor(ambiente, "pocas.cor", 1f, 1f, 1f);
		double raio0 = TmJson.num(ambiente, "pocas.raio", 1.05);
		double alturaK = TmJson.num(ambiente, "pocas.altura", 0.28);
		double tintaK = TmJson.num(ambiente, "pocas.tinta", 0.30);
		double brilhoChao = TmJson.num(ambiente, "pocas.brilhoChao", 1.05);
		double reflexoCorpo = TmJson.num(ambiente, "chao.reflexoCorpo", 1.0);
		double reflexo = TmJson.num(ambiente, "chao.reflexo", 0.32);
		double estica = TmJson.num(ambiente, "chao.estica", 2.2);

		// Slots 0 to 3 go to fighters in list order. A fighter with scale 0.02 or less takes no
		// slot, but still gets sprites if it is visible.
		int slot = 0;
		for (Lutador l : lutas) {
			boolean temPoca = slot < 4 && l.escala() > 0.02;
			double h = Math.max(0.0, l.y() - chaoY);
			// Height fade: with alturaK 0.28, a fighter 5 blocks above the floor gets 1/(1+1.4) ≈
			// 0.42.
			double apagaH = 1.0 / (1.0 + h * alturaK);
			if (temPoca) {
				// Radius grows 6% per block of height: the default 1.05 at h 5 and scale 1 gives
				// 1.05*1.3 = 1.365.
				double raio = (l.poca() > 0 ? l.poca() : raio0) * (1 + h * 0.06) * l.escala();
				double tinta = tintaK * l.aura();
				vazio.poca[slot][0] = (float) l.x();
				vazio.poca[slot][1] = (float) chaoY;
				vazio.poca[slot][2] = (float) l.z();
				vazio.poca[slot][3] = (float) raio;
				// The colour blends from base toward the fighter colour by tintaK*aura, so
				// stronger auras tint more.
				for (int j = 0; j < 3; j++) vazio.pocaCor[slot][j] = (float) TmCurvas.lerp(base[j], l.cor()[j], tinta);
				vazio.pocaCor[slot][3] = (float) (brilhoChao * apagaH * l.forca());
				vazio.pocaLut[slot][0] = (float) l.alto();
				// For hidden fighters the body reflection is zeroed, but the puddle stays.
				vazio.pocaLut[slot][1] = (float) (reflexoCorpo * (l.visivel() ? 1 : 0));
				vazio.pocaTinta[slot][0] = l.tinta()[0];
				vazio.pocaTinta[slot][1] = l.tinta()[1];
				vazio.pocaTinta[slot][2] = l.tinta()[2];
				vazio.pocaTinta[slot][3] = 0.45f;
				slot++;

				// The glow sits 0.35 blocks from the fighter toward the camera horizontally. The
				// dl floor avoids dividing by zero when the camera is straight above.
				if (l.visivel() && l.escala() > 0.2) {
					double dx = cam.f_82479_ - l.x(), dz = cam.f_82481_ - l.z();
					double dl = Math.max(0.001, Math.hypot(dx, dz));
					BRILHOS.add(new TmFx.Brilho(new double[]{l.x() + dx / dl * 0.35, l.y() + 0.12, l.z() + dz / dl * 0.35},
							0.62 * l.escala(), 0.30, new float[]{0.92f, 0.95f, 1f},
							0.30 * Math.min(1, l.escala()) * apagaH * (1 - ap), 0, false));
				}
			}
			if (!l.visivel()) continue;
			double alto = l.alto(), aura = l.aura();
			double[] centro = new double[]{l.x(), l.y() + alto * 0.55, l.z()};
			if (aura > 0.01)
				vazio.contraluz.add(new TmVazio.Sprite(centro[0], centro[1], centro[2], (float) (alto * 1.15),
						(float) (alto * 1.05), l.cor()[0], l.cor()[1], l.cor()[2], (float) (0.55 * aura * (1 - ap))));
			// Mirrors the body centre about the floor plane, then lowers it by a quarter of the
			// body height.
			double yr = 2.0 * chaoY - centro[1];
			// kc is aura + 0.25, capped at 1, so even a 0.25 aura blends the reflection halfway
			// from white.
			double kc = Math.min(1.0, aura + 0.25);
			vazio.reflexos.add(new TmVazio.Sprite(centro[0], yr - alto * 0.25, centro[2], (float) (alto * 0.55),
					(float) (alto * 0.75 * estica),
					(float) TmCurvas.lerp(1.0, l.cor()[0], kc), (float) TmCurvas.lerp(1.0, l.cor()[1], kc),
					(float) TmCurvas.lerp(1.0, l.cor()[2], kc), (float) (reflexo * (0.2 + 0.65 * aura) * (1 - ap))));
		}

		// Server puddles only fill slots that fighters left free. One is skipped when any fighter
		// stands within max(2.2, its radius) horizontally.
		if (est.ativa() && est.pocas() != null) {
			for (TmEstadoS2C.Poca p : est.pocas()) {
				if (slot >= 4) break;
				boolean sob = false;
				for (Lutador l : lutas)
					if (Math.hypot(l.x() - p.x(), l.z() - p.z()) < Math.max(2.2, p.raio())) {
						sob = true;
						break;
					}
				if (sob) continue;
				float[] c = TmJson.rgb(p.cor());
				vazio.poca[slot][0] = p.x();
				vazio.poca[slot][1] = (float) chaoY;
				vazio.poca[slot][2] = p.z();
				vazio.poca[slot][3] = p.raio();
				vazio.pocaCor[slot][0] = (float) TmCurvas.lerp(base[0], c[0], 0.5);
				vazio.pocaCor[slot][1] = (float) TmCurvas.lerp(base[1], c[1], 0.5);
				vazio.pocaCor[slot][2] = (float) TmCurvas.lerp(base[2], c[2], 0.5);
				// Unlike fighter puddles, server puddles fade with the cinematic apaga value.
				vazio.pocaCor[slot][3] = (float) (brilhoChao * 0.6 * p.forca() * (1 - ap));
				slot++;
			}
		}

		// Each live ripple becomes [x, z, radius = age*speed, strength], and strength falls as (1
		// - age/life)^1.6. For example, age 0.8 of life 1.6 at speed 9 gives radius 7.2 and factor
		// ≈ 0.33. A per-ripple life or speed of 0 or less falls back to these defaults.
		double vel0 = TmJson.num(ambiente, "ondas.vel", 9.0);
		double vida0 = TmJson.num(ambiente, "ondas.vida", 1.6);
		double forca0 = TmJson.num(ambiente, "ondas.forca", 0.85);
		List<double[]> ondas = new ArrayList<>();
		for (TmReacoes.Onda o : TmReacoes.ONDAS) {
			double idade = agora - o.t0();
			double vida = o.vida() > 0 ? o.vida() : vida0;
			double vel = o.vel() > 0 ? o.vel() : vel0;
			if (idade < 0 || idade > vida) continue;
			ondas.add(new double[]{o.x(), o.z(), idade * vel, o.forca() * forca0 * Math.pow(1 - idade / vida, 1.6)});
		}
		// Cinematic ripples carry their age in o[2] and always use the ambient speed and life.
		if (quadro != null)
			for (double[] o : quadro.ondas) {
				double idade = o[2];
				if (idade > vida0) continue;
				ondas.add(new double[]{o[0], o[1], idade * vel0, o[3] * forca0 * Math.pow(1 - idade / vida0, 1.6)});
			}
		// Only the last eight entries are copied, and cinematic ripples come last, so they are
		// kept first when there are too many.
		int i = 0;
		for (int j = Math.max(0, ondas.size() - 8); j < ondas.size(); j++) {
			for (int k = 0; k < 4; k++) vazio.onda[i][k] = (float) ondas.get(j)[k];
			i++;
		}

		// The newest queued pulse counts for 2.2 units of agora. A cinematic pulse replaces it
		// when there is none or when the cinematic one is younger. The angle grows by
		// ceu.pulso.vel degrees per unit, and the strength fades linearly to 0 at 2.2.
		double pVel = Math.toRadians(TmJson.num(ambiente, "ceu.pulso.vel", 60));
		double[] alvo = null;
		double idade = 0, pf = 0;
		TmReacoes.Pulso ult = TmReacoes.PULSOS.peekLast();
		if (ult != null && agora - ult.t0() < 2.2) {
			alvo = new double[]{ult.alvo().f_82479_, ult.alvo().f_82480_, ult.alvo().f_82481_};
			idade = agora - ult.t0();
			pf = ult.forca();
		}
		if (quadro != null && quadro.pulsoAlvo != null && (alvo == null || quadro.pulsoIdade < idade)) {
			alvo = quadro.pulsoAlvo;
			idade = quadro.pulsoIdade;
			pf = quadro.pulsoForca;
		}
		if (alvo != null) {
			double dx = alvo[0] - cam.f_82479_, dy = alvo[1] - cam.f_82480_, dz = alvo[2] - cam.f_82481_;
			double l = Math.max(1e-4, Math.sqrt(dx * dx + dy * dy + dz * dz));
			vazio.pulsoDir[0] = (float) (dx / l);
			vazio.pulsoDir[1] = (float) (dy / l);
			vazio.pulsoDir[2] = (float) (dz / l);
			vazio.pulsoAng = (float) (idade * pVel);
			vazio.pulsoForca = (float) (pf * Math.max(0, 1.0 - idade / 2.2));
		}

		// At most two beams are taken, in queue order. Beams whose envelope is 0.001 or less are
		// skipped without using a slot.
		double feixeLuz = TmJson.num(ambiente, "reacao.feixeLuz", 0.9);
		int fi = 0;
		for (TmReacoes.Feixe f : TmReacoes.FEIXES) {
			if (fi >= 2) break;
			double u = agora - f.t0();
			double k = TmCurvas.envelope(u, 0, f.dur(), 0.05, 0.3);
			if (k <= 0.001) continue;
			vazio.feixeA[fi][0] = (float) f.de().f_82479_;
			vazio.feixeA[fi][1] = (float) f.de().f_82481_;
			vazio.feixeA[fi][2] = (float) f.ate().f_82479_;
			vazio.feixeA[fi][3] = (float) f.ate().f_82481_;
			vazio.feixeB[fi][0] = f.largura();
			// Light weakens with the beam's mean height over the floor (at least 0.3): at h 2 and
			// full envelope, 0.9/1.7 ≈ 0.53.
			double h = Math.max(0.3, (f.de().f_82480_ + f.ate().f_82480_) / 2.0 - chaoY);
			vazio.feixeCor[fi][0] = f.r();
			vazio.feixeCor[fi][1] = f.g();
			vazio.feixeCor[fi][2] = f.b();
			vazio.feixeCor[fi][3] = (float) (k * feixeLuz / (1 + h * 0.35));
			// Adds five reflection sprites along the beam, at fractions 0, 1/4, 1/2, 3/4 and 1.
			for (int s = 0; s <= 4; s++) {
				double w = s / 4.0;
				Vec3 p = f.de().m_165921_(f.ate(), w);
				vazio.reflexos.add(new TmVazio.Sprite(p.f_82479_, 2 * chaoY - p.f_82480_, p.f_82481_,
						1.2f, (float) (1.2 * estica), f.r(), f.g(), f.b(), (float) (reflexo * 0.6 * k)));
			}
			fi++;
		}

		// Each flash fades linearly over its dur. It adds a coloured glow, a white core at 30%
		// size and a mirrored reflection.
		for (TmReacoes.Clarao c : TmReacoes.CLAROES) {
			double u = agora - c.t0();
			if (u < 0 || u > c.dur()) continue;
			double k = 1.0 - u / c.dur();
			float[] cor = new float[]{c.r(), c.g(), c.b()};
			double[] p = new double[]{c.pos().f_82479_, c.pos().f_82480_, c.pos().f_82481_};
			BRILHOS.add(new TmFx.Brilho(p, c.tam(), c.tam(), cor, c.forca() * k, 0, false));
			BRILHOS.add(new TmFx.Brilho(p, c.tam() * 0.3, c.tam() * 0.3, new float[]{1f, 1f, 1f},
					c.forca() * k, 3, false));
			vazio.reflexos.add(new TmVazio.Sprite(p[0], 2 * chaoY - p[1], p[2], c.tam(), (float) (c.tam() * estica),
					c.r(), c.g(), c.b(), (float) (c.forca() * k * reflexo)));
		}
		// Cinematic glows get a reflection only when both strength and width exceed 0.3.
		if (quadro != null)
			for (TmFx.Brilho b : quadro.brilhos) {
				if (b.forca() <= 0.3 || b.w() <= 0.3) continue;
				vazio.reflexos.add(new TmVazio.Sprite(b.pos()[0], 2 * chaoY - b.pos()[1], b.pos()[2], (float) b.w(),
						(float) (b.h() * estica), b.cor()[0], b.cor()[1], b.cor()[2], (float) (b.forca() * reflexo)));
			}

		// The attraction point sits at the cinematic villain's mid-height, and the fourth value
		// holds the attraction strength.
		if (quadro != null && quadro.motasAtrai > 0) {
			double[] pv = TmCenaAtiva.contexto().vilao.pos();
			vazio.atrai[0] = (float) pv[0];
			vazio.atrai[1] = (float) (pv[1] + TmCenaAtiva.contexto().altoVilao * 0.5);
			vazio.atrai[2] = (float) pv[2];
			vazio.atrai[3] = (float) quadro.motasAtrai;
		}
	}

	/**
	 * Uses fases[indice].poca when it is present and positive; otherwise 0.9 of the width, or 0
	 * when that is not above 1.2. Width 2 gives 1.8, while width 1 gives 0, so the slot loop then
	 * falls back to pocas.raio.
	 */
	private static double pocaDaForma(JsonObject vilaoJson, int indice, double largura) {
		JsonElement fases = TmJson.el(vilaoJson, "fases");
		if (fases != null && fases.isJsonArray() && indice >= 0 && indice < fases.getAsJsonArray().size()
				&& fases.getAsJsonArray().get(indice).isJsonObject()) {
			double p = TmJson.num(fases.getAsJsonArray().get(indice).getAsJsonObject(), "poca", 0);
			if (p > 0) return p;
		}
		return Math.max(0.0, largura * 0.9 > 1.2 ? largura * 0.9 : 0.0);
	}

	/**
	 * Echo strength from the server timings, with the times divided by 20. It is 0 with no echo,
	 * no session or before the start. During the echo it rises with smooth over entra. After it
	 * ends, it decays over sai toward memoria (default 0.12).
	 */
	static double forcaEcoServidor(TreinoMentalCliente.EstadoMental est, double relogioSessao) {
		String id = est.eco();
		if (id == null || id.isEmpty() || !est.ativa()) return 0;
		JsonObject e = TmEcos.dados(id);
		double u = (relogioSessao - est.ecoInicio()) / 20.0;
		double dur = Math.max(0.05, est.ecoDuracao() / 20.0);
		if (u < 0) return 0;
		double entra = TmJson.num(e, "entra", 0.8);
		double sai = TmJson.num(e, "sai", 1.8);
		double memoria = TmJson.num(e, "memoria", 0.12);
		if (u <= dur) return TmCurvas.smooth(u / Math.max(0.05, entra));
		return memoria + (1.0 - memoria) * (1.0 - TmCurvas.smooth((u - dur) / Math.max(0.05, sai)));
	}
}
