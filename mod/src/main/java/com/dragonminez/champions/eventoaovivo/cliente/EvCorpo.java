/*
 * Drives client-side body animation for the live event. Each client tick picks a clip, timeline
 * position, speed and blend for every player with a slot, plus the local player, and sends it to
 * FightAnimator under the DONO owner at priority 45. Per-entity state is kept by entity id in
 * TOCANDO, TL, ULTIMO_T, VISIVEL and INICIO, and soltar clears those maps together. Alongside the
 * clip, aditivo layers head and waist offsets during JOGO beats, camadaViva shifts live bones at
 * render time, and rastro queues afterimages that soltarRastros emits at the end of the tick,
 * nearest first.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

public final class EvCorpo {
	private EvCorpo() {
	}

	/**
	 * Identity token passed to FightAnimator, so play, stop, has and release only touch clips this
	 * class started.
	 */
	static final Object DONO = new Object();
	static final ResourceLocation ARQUIVO = new ResourceLocation("dragonminez",
			"animations/entity/races/evento.animation.json");

	/**
	 * True only after conferirArquivo found and registered the event animation file; while false,
	 * clips starting with "ev." are replaced or dropped.
	 */
	static boolean clipesEv;
	/**
	 * Set on the first check, so the resource lookup runs once even when it fails.
	 */
	static boolean registrou;

	/**
	 * Clip name currently played per entity id; its keys are the entities tick releases when they
	 * go unseen.
	 */
	private static final Map<Integer, String> TOCANDO = new HashMap<>();

	/**
	 * Timeline second last requested per entity, compared against the next request to detect
	 * jumps.
	 */
	private static final Map<Integer, Double> TL = new HashMap<>();

	/**
	 * Sample time last seen per entity, used to detect rewinds and gaps.
	 */
	private static final Map<Integer, Double> ULTIMO_T = new HashMap<>();

	private static final Map<Integer, Boolean> VISIVEL = new HashMap<>();

	/**
	 * Start time of the current hold gesture, NaN when nothing is held; seguraQual records which
	 * hold ("ki" or "df") it belongs to.
	 */
	private static double seguraDesde = Double.NaN;
	private static String seguraQual = "";

	/**
	 * Counts ticks that had a sample; rastro uses its parity to emit trails every other tick.
	 */
	private static int tiques;

	static void conferirArquivo() {
		if (registrou) return;
		registrou = true;
		try {
			clipesEv = Minecraft.m_91087_().m_91098_().m_213713_(ARQUIVO).isPresent();
			if (clipesEv) FightAnimator.registerAnimations(ARQUIVO);
		} catch (RuntimeException naoXama) {
			clipesEv = false;
		}
	}

	/**
	 * Event clips that loop; any other "ev." clip plays once.
	 */
	static final Set<String> LACOS_EV = Set.of(
			"ev.puxado_estica", "ev.puxado_estica_b",
			"ev.agarra_corrente", "ev.agarra_corrente_b",
			"ev.agarra_firme", "ev.agarra_firme_b",
			"ev.genki_segura",
			"ev.genki_puxa", "ev.genki_puxa_b", "ev.genki_forte", "ev.genki_forte_b",
			"ev.queda_debate", "ev.queda_debate_b", "ev.queda_debate_c",
			"ev.empurra", "ev.empurra_b", "ev.empurra_c");

	/**
	 * For "ev." names only the set above counts; other names loop by substring, so
	 * "base.walk_fast" loops through "walk", while "run" loops only as exactly "base.run".
	 */
	static boolean laco(String clipe) {
		if (clipe.startsWith("ev.")) return LACOS_EV.contains(clipe);
		return clipe.contains("idle") || clipe.contains("orbita_espera")
				|| clipe.startsWith("voo.p.")
				|| clipe.contains("olha_lua") || clipe.contains("pressagio")
				|| clipe.contains("fusion_dance")
				|| clipe.contains("walk") || clipe.equals("base.run");
	}

	/**
	 * Releases everything once the event stops. Otherwise it applies clip, additive and trail for
	 * each slotted player found in the world, then for the local player, then releases tracked
	 * entities not seen this tick and flushes the trail queue.
	 */
	static void tick() {
		Minecraft cliente = Minecraft.m_91087_();
		if (cliente.f_91073_ == null) return;
		if (!EvCliente.ativo()) {
			if (!TOCANDO.isEmpty()) soltarTudo();
			return;
		}
		conferirArquivo();

		EvMotor.Amostra q = EvCliente.amostra();
		if (q == null) return;
		tiques++;

		Set<Integer> vistos = new HashSet<>();
		for (Map.Entry<Integer, int[]> v : EvCliente.vagas.entrySet()) {
			net.minecraft.world.entity.Entity ent = cliente.f_91073_.m_6815_(v.getKey());
			if (ent instanceof Player jogador) {
				vistos.add(jogador.m_19879_());

				aplicar(jogador, q);
				aditivo(jogador, q, v.getValue());
				rastro(jogador, q);
			}
		}
		// The local player is animated even without a slot; aditivo then gets a null slot and uses
		// index 0.
		if (cliente.f_91074_ != null && !vistos.contains(cliente.f_91074_.m_19879_())) {
			vistos.add(cliente.f_91074_.m_19879_());
			aplicar(cliente.f_91074_, q);
			aditivo(cliente.f_91074_, q, EvCliente.vagas.get(cliente.f_91074_.m_19879_()));
			rastro(cliente.f_91074_, q);
		}

		// Iterates a copy because soltar removes keys from TOCANDO.
		for (Integer id : Set.copyOf(TOCANDO.keySet())) {
			if (!vistos.contains(id)) soltar(id);
		}
		soltarRastros();
	}

	/**
	 * Picks the clip by stage, in priority order: vortex or reach stage, backstage, JOGO beat
	 * (only the local player's hold gestures), then the puppet or formation pose. A null clip
	 * releases the entity; otherwise it restarts playback only when the clip changed, jumped,
	 * rewound or drifted.
	 */
	static void aplicar(net.minecraft.world.entity.Entity entidade, EvMotor.Amostra q) {
		String clipe = null;
		double tl = 0;
		double vel = 1.0;
		double mistura = 0.20;
		boolean visivel = true;
		boolean local = entidade == Minecraft.m_91087_().f_91074_;

		EvPalcos.Agora agora = EvPalcos.agora();
		EvRoteiro roteiro = EvCliente.roteiro();
		// The index stays -1 unless the stage is VORTICE or ALCANCE.
		int idx = agora == null || (agora.palco() != EvPalcos.Palco.VORTICE
				&& agora.palco() != EvPalcos.Palco.ALCANCE)
				? -1 : EvPalcos.indiceVortice(entidade);
		if (idx >= 0 && roteiro != null) {
			double tv = EvPalcos.tempoVortice(roteiro, agora);
			EvFormacao.Pose pose = EvFormacao.vortice(roteiro, idx, tv, tv);
			clipe = pose.clipe();
			tl = pose.tl();
			mistura = pose.mistura;
			// Without event clips, plays the dive entry clip at 0.30 speed, with tl cycling over
			// [1.2, 1.92) every 2.4 s of tv; the double modulo keeps negative tv positive, so tv
			// -0.6 gives ida 1.8 and tl 1.74.
			if (clipe.startsWith("ev.") && !clipesEv) {
				clipe = "travessia.entrada_mergulho";
				double ida = (q.tv % 2.4 + 2.4) % 2.4;
				tl = 1.2 + ida * 0.30;
				vel = 0.30;
			}
		} else if (agora != null && agora.palco() == EvPalcos.Palco.BASTIDOR) {

			int[] vaga = EvCliente.vagas.get(entidade.m_19879_());
			// Only slots 0 to 8 get a backstage pose; any other entity keeps a null clip and is
			// released.
			if (vaga != null && vaga[0] >= 0 && vaga[0] < 9) {
				EvFormacao.Bastidor bastidor = EvFormacao.bastidor(roteiro, vaga[0], q.t);
				clipe = bastidor.clipe();
				tl = bastidor.tl();
				mistura = bastidor.mistura();
				visivel = bastidor.visivel();
				if (clipe.startsWith("ev.") && !clipesEv) clipe = null;
			}
		} else if (q.beat != null && "JOGO".equals(q.beat.modo())) {

			// During a JOGO beat every other entity gets no clip and is released.
			if (local && clipesEv && q.inter != null) {
				boolean segKi = "genki".equals(q.inter.id()) && EvEntrada.segurando(1);
				boolean segDf = "agarra".equals(q.inter.id()) && EvEntrada.segurando(2);
				if (segKi || segDf) {
					String qual = segKi ? "ki" : "df";
					// Restarts the hold timer when a hold begins or switches between ki and df.
					if (Double.isNaN(seguraDesde) || !qual.equals(seguraQual)) {
						seguraDesde = q.t;
						seguraQual = qual;
					}
					double dentro = q.t - seguraDesde;

					// duração da entrada antes do laço de segurar
					double atraso = segKi ? 18 / 20.0 : 12 / 20.0;
					// For example, holding genki for 1.0 s passes the 0.9 s entry, so the loop
					// plays at tl 0.1.
					if (dentro < atraso) {
						clipe = segKi ? "ev.genki_ergue" : "ev.agarra_entra";
						tl = dentro;
					} else {
						clipe = segKi ? "ev.genki_segura" : "ev.agarra_firme";
						tl = dentro - atraso;
					}
				} else {
					// Letting go resets the timer, so the next hold starts from the entry clip.
					seguraDesde = Double.NaN;
					seguraQual = "";
				}
			}
		} else {
			EvFormacao.Pose pose = EvMarionete.pose(entidade);
			// In the three seconds before t reaches 0, a local player without a puppet pose gets
			// the formation body pose for its slot.
			if (pose == null && local && q.t < 0 && q.t >= -3.0) {

				int[] vaga = EvCliente.vagas.get(entidade.m_19879_());
				pose = EvFormacao.corpo(roteiro, vaga == null ? 0 : Math.max(0, vaga[0]),
						q.t, q.tv, EvMarionete.contexto(q, entidade));
			}
			// Rejects empty clips and mode "jogo"; mode "nenhum" is accepted only once t is at
			// least -3.
			if (pose != null && pose.clipe() != null && !pose.clipe().isEmpty()
					&& !"jogo".equals(pose.modo())

					&& (!"nenhum".equals(pose.modo()) || q.t >= -3.0)) {
				clipe = pose.clipe();
				tl = pose.tl();
				mistura = pose.mistura;
				visivel = pose.visivel();

				if (clipe.startsWith("ev.") && !clipesEv) clipe = null;
			}
		}

		int id = entidade.m_19879_();
		String antetor = TOCANDO.get(id);

		Double anterior = ULTIMO_T.put(id, q.t);
		// A first sample, a backward step or a gap over 0.25 s counts as a rewind and forces a
		// restart with no blend.
		boolean recuou = anterior == null || Math.abs(q.t - anterior) > 0.25 || q.t < anterior;

		// True only when the stored visibility was false and is now true; a first sample (no
		// stored value) does not count.
		boolean acendeu = Boolean.FALSE.equals(VISIVEL.put(id, visivel)) && visivel;

		if (clipe == null) {
			if (antetor != null) soltar(id);
			return;
		}

		Double tlAnterior = TL.get(id);
		// One tick should advance tl by 0.05 × vel; with vel 1, going from tl 1.0 to 2.0 differs
		// by 0.95 > 0.5, so it is a jump.
		boolean saltou = tlAnterior != null
				&& Math.abs(tl - tlAnterior - 0.05 * vel) > 0.5;
		TL.put(id, tl);

		double[] inicio = INICIO.get(id);
		// When sync is on, projects the running non-looping clip from INICIO [start tick, tl,
		// speed] and restarts it if the projection is more than 0.25 s off tl.
		boolean derivou = EvSync.LIGADO && clipe.equals(antetor) && inicio != null
				&& !laco(clipe)
				&& Math.abs(inicio[1] + (FightClock.tick() - inicio[0]) / 20.0 * inicio[2] - tl) > 0.25;
		if (derivou) {
			derivas++;
			recuou = true;
		}

		if (clipe.equals(antetor) && !saltou && !recuou) return;

		float agora2 = FightClock.tick();
		INICIO.put(id, new double[]{agora2, tl, vel});
		// Blend ticks are zero for a first clip, rewind, reappearance or the same clip; otherwise
		// mistura × 20, so 0.20 gives 4 ticks.
		int entrada = antetor == null || recuou || acendeu ? 0
				: clipe.equals(antetor) ? 0
				: (int) Math.max(0, Math.round(mistura * 20));
		FightAnimator.Clip c = FightAnimator.clip(clipe, laco(clipe), entrada);

		// Seeks only when the offset exceeds half a tick.
		if (tl * 20.0 > 0.5) c = c.at((float) (tl * 20.0));
		if (vel != 1.0) c = c.faster((float) vel);

		// Priority 45 is the level donoDoCorpo checks for pose ownership.
		FightAnimator.play(id, DONO, 45, agora2, c);
		TOCANDO.put(id, clipe);
	}

	static final String[] OSSOS_ADITIVO = {"waist", "head"};

	/**
	 * Applies only in JOGO beats, to living entities in the event dimension. The position relative
	 * to ORIGEM goes to alvoJogo, which returns [dX, dY, strength] or null.
	 */
	static void aditivo(net.minecraft.world.entity.Entity entidade, EvMotor.Amostra q, int[] vaga) {
		if (q.beat == null || !"JOGO".equals(q.beat.modo())) return;
		if (!(entidade instanceof LivingEntity vivo)) return;
		if (!EvCliente.naDimensaoDoEvento()) return;

		double w = entidade.m_20185_() - EvIds.ORIGEM[0];
		double y = entidade.m_20186_() - EvIds.ORIGEM[1];
		double z = entidade.m_20189_() - EvIds.ORIGEM[2];
		int indice = vaga == null ? 0 : Math.max(0, vaga[0]);
		double[] alvo = EvFormacao.alvoJogo(EvCliente.roteiro(), indice, q.t,
				new double[]{w, y, z}, vivo.f_20883_);
		if (alvo == null) return;
		double dX = alvo[0];
		double dY = alvo[1];
		double forca = alvo[2];

		double giroCorpo = Mth.m_14177_(vivo.f_20885_ - vivo.f_20883_);
		double arfada = -vivo.m_146909_();

		final double EIXO = 0.70;
		// The waist takes 25 % of dX and 35 % of dY; the head gets the gap between the target and
		// the current pitch or head yaw, scaled and minus the waist share.
		double aX = dX * 0.25 * forca;
		double aY = dY * 0.35 * forca;

		double fCorpo = (dX - arfada) * EIXO * forca - aX;
		double fHead = (dY - giroCorpo) * 0.60 * forca - aY;

		float wx = (float) -aX, wy = (float) aY, wz = 0;
		float hx = (float) -fCorpo, hy = (float) fHead, hz = 0;
		// Two equal keyframes at 0 and 1.5 hold a constant offset, started half a tick in the
		// past.
		float[][] valores = {
				{0, wx, wy, wz, hx, hy, hz},
				{1.5F, wx, wy, wz, hx, hy, hz},
		};
		FightAnimator.additive(entidade.m_19879_(), FightClock.tick() - 0.5F,
				new FightAnimator.Additive(OSSOS_ADITIVO, valores), 1.0f);
	}

	private static final String[] OSSOS_VIVOS = {"head", "waist", "right_arm", "left_arm"};
	/**
	 * Per entity and bone: the rotation after this class wrote it, then the offset added, as [rx,
	 * ry, rz, ax, ay, az].
	 */
	private static final Map<Integer, Map<String, float[]>> ESCRITO = new HashMap<>();

	static final int COR_RASTRO = 0xFFE7B0;

	/**
	 * At render time, adds the puppet pose's offsets (degrees converted to radians) to head, waist
	 * and arms. This happens only while this class plays a clip, the event is active and the pose
	 * is visible and not "jogo"; errors are swallowed.
	 */
	public static void camadaViva(net.minecraft.world.entity.Entity entidade,
								  software.bernie.geckolib.core.animation.AnimationProcessor<?> modelo,
								  float parcial) {
		if (entidade == null || modelo == null) return;
		try {
			int id = entidade.m_19879_();
			EvFormacao.Pose pose = TOCANDO.containsKey(id) && EvCliente.ativo()
					? EvMarionete.pose(entidade) : null;
			EvFormacao.Aditivo a = pose == null || !pose.visivel()
					|| "jogo".equals(pose.modo()) ? null : pose.aditivo;
			Map<String, float[]> escrito = ESCRITO.computeIfAbsent(id, k -> new HashMap<>());
			float deg = (float) (Math.PI / 180.0);
			for (String nomeOsso : OSSOS_VIVOS) {
				CoreGeoBone osso = modelo.getBone(nomeOsso);
				if (osso == null) {
					escrito.remove(nomeOsso);
					continue;
				}
				float ax = 0, ay = 0, az = 0;
				if (a != null) {
					// A null arm value counts as 0; the right arm turns positive on Z and the left
					// arm (the default branch) negative.
					double bracos = a.bracos() == null ? 0 : a.bracos();
					switch (nomeOsso) {
						case "head" -> {
							ax = (float) -a.cabeca()[0] * deg;
							ay = (float) a.cabeca()[1] * deg;
						}
						case "waist" -> {
							ax = (float) -a.tronco()[0] * deg;
							ay = (float) a.tronco()[1] * deg;
						}
						case "right_arm" -> az = (float) bracos * deg;
						default -> az = (float) -bracos * deg;
					}
				}

				// se a rotação ainda é a que escrevemos, retira o deslocamento anterior antes de somar o novo
				float gx = osso.getRotX(), gy = osso.getRotY(), gz = osso.getRotZ();
				float[] ultimo = escrito.get(nomeOsso);
				if (ultimo != null && gx == ultimo[0] && gy == ultimo[1] && gz == ultimo[2]) {
					gx -= ultimo[3];
					gy -= ultimo[4];
					gz -= ultimo[5];
				}
				osso.setRotX(gx + ax);
				osso.setRotY(gy + ay);
				osso.setRotZ(gz + az);
				// A zero offset drops the record, so the next frame subtracts nothing.
				if (ax == 0 && ay == 0 && az == 0) {
					escrito.remove(nomeOsso);
				} else {

					escrito.put(nomeOsso, new float[]{osso.getRotX(), osso.getRotY(), osso.getRotZ(), ax, ay, az});
				}
			}
			if (escrito.isEmpty()) ESCRITO.remove(id);
		} catch (RuntimeException ignorado) {
		}
	}

	/**
	 * Every other tick, queues an afterimage for a visible puppet pose whose rastro exceeds 0.05,
	 * with alpha 0.38 × rastro. With a budget of 0 or less it spawns at once; otherwise it is
	 * queued with squared camera distance, and the local player uses -1 so it sorts first.
	 */
	static void rastro(net.minecraft.world.entity.Entity entidade, EvMotor.Amostra q) {
		if (!clipesEv || tiques % 2 != 0) return;
		try {
			EvFormacao.Pose pose = EvMarionete.pose(entidade);
			if (pose == null || !pose.visivel() || !pose.marionete()
					|| !(pose.rastro > 0.05) || pose.clipe() == null) return;
			Vec3 pe = EvMarionete.mundo(entidade, pose, 1f);
			if (pe == null) return;

			FightAfterimages.Echo eco = new FightAfterimages.Echo(FightClock.tick(), pe,
					(float) pose.yaw(), pose.clipe(), pose.tl() * 20.0, COR_RASTRO,
					(float) (0.38 * pose.rastro), 6f, 1.0f, -1);

			if (ORCAMENTO_RASTRO <= 0) {
				FightAfterimages.spawn(eco);
				return;
			}
			Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
			RASTROS.add(new Rastro(eco, entidade == Minecraft.m_91087_().f_91074_
					? -1d : pe.m_82557_(cam)));
		} catch (RuntimeException ignorado) {
		}
	}

	/**
	 * Read from a system property, default 10.
	 */
	static final int ORCAMENTO_RASTRO = Integer.getInteger(
			"dragonminez.champions.show.rastros", 10);

	record Rastro(FightAfterimages.Echo eco, double distancia) {
	}

	private static final java.util.List<Rastro> RASTROS = new java.util.ArrayList<>();

	static void soltarRastros() {
		if (RASTROS.isEmpty()) return;
		// Ascending sort puts the local player, then the nearest, first; entries beyond the budget
		// are discarded.
		RASTROS.sort((r1, r2) -> Double.compare(r1.distancia(), r2.distancia()));
		for (int i = 0; i < RASTROS.size() && i < ORCAMENTO_RASTRO; i++) {
			FightAfterimages.spawn(RASTROS.get(i).eco());
		}
		RASTROS.clear();
	}

	/**
	 * Tick, tl and speed recorded at the last restart, used for drift checks.
	 */
	private static final Map<Integer, double[]> INICIO = new HashMap<>();
	public static int derivas;

	/**
	 * True only for a living entity this class tracks whose animator still holds DONO and owns the
	 * pose at priority 45.
	 */
	public static boolean donoDoCorpo(net.minecraft.world.entity.Entity entidade) {
		if (entidade == null || TOCANDO.isEmpty()) return false;
		if (!TOCANDO.containsKey(entidade.m_19879_()) || !entidade.m_6084_()) return false;
		return FightAnimator.has(entidade.m_19879_(), DONO)
				&& FightAnimator.ownsPoseFrom(entidade, 45);
	}

	/**
	 * Clears per-id playback state but leaves ESCRITO, which soltarTudo clears.
	 */
	static void soltar(int id) {
		INICIO.remove(id);
		FightAnimator.stop(id, DONO, FightClock.tick());
		TOCANDO.remove(id);
		TL.remove(id);
		ULTIMO_T.remove(id);
		VISIVEL.remove(id);
	}

	static void soltarTudo() {
		for (Integer id : Set.copyOf(TOCANDO.keySet())) soltar(id);
		FightAnimator.release(DONO);
		ESCRITO.clear();
	}
}
