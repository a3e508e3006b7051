package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Pistas de animação das armas por entidade, no lado cliente.
 */
public final class ArmasAnimacao {
	private static final Map<Integer, Pista> PISTAS = new HashMap<>();
	/**
	 * yaw visual suave (graus) do lutador previsto local, interpolado pelo partial tick
	 */
	private static final Supplier<Float> YAW_LOCAL = () -> {
		Lutador s = ArmasPrevisao.local();
		if (s == null) {
			return null;
		}
		float ep = Minecraft.m_91087_().m_91296_();
		// Shortest signed turn between the two yaws, in [-180, 180). For example pyaw 350 and yaw
		// 10 give +20 rather than -340, so the look does not spin the long way round 0.
		double d = ((s.yaw - s.pyaw) % 360.0 + 540.0) % 360.0 - 180.0;
		return (float) (s.pyaw + d * ep);
	};
	/** intervalo em ticks entre recálculos do aditivo */
	private static final int PEDACO = 4;
	private static final Carga SEM_CARGA = new Carga(null, null, -1.0F);
	private static final Map<String, Carga> CARGAS = new ConcurrentHashMap<>();

	/**
	 * dona da pose de clipe inteiro de uma entidade no FightAnimator.
	 */
	record Dono(int entidade) {
	}

	private ArmasAnimacao() {
	}

	private static Pista pista(int entidade) {
		return PISTAS.computeIfAbsent(entidade, Pista::new);
	}

	// LOCAL
	/**
	 * Aplica à pista local os trechos de desenho desta predição.
	 */
	static void local(ArmasCorpo corpo, Lutador estado, ArmasVisual.Trecho[] trechos, int n, long tick) {
		Pista pista = pista(corpo.entidade);
		Entity ent = entidade(corpo.entidade);
		for (int i = 0; i < n; i++) {
			ArmasVisual.Trecho t = trechos[i];
			String clip = clipeDoDesenho(t.clipe, estado, ent);
			// Trecho offsets are in ms and ticks are 50 ms, so de = 125 lands 2.5 ticks after this
			// tick.
			float quando = tick + (float) (t.de / 50.0);
			if (clip == null) {
				parar(pista, quando);
			} else {
				// trecho que começa junto com a troca de estado usa a própria mistura
				double fade = t.comeca ? t.mistura : estado.vis.mistura;
				pedir(pista, quando, clip, t.seq, t.t0, t.vel, fade, estado.passo, 2.0);
			}
		}
		// liga a mira (yaw) só na 1ª vez
		if (pista.yaw == null) {
			pista.yaw = YAW_LOCAL;
			tocar(pista);
		}
		aditivo(corpo, pista, estado, ent, tick);
		garantir(pista);
	}

	// REDE: RETRATO
	/**
	 * Reconstrói a pista a partir do retrato autoritativo do servidor. Com parada, congela o clipe por
	 * {@code parada} ms e depois retoma a velocidade.
	 */
	static void aoRetrato(ArmasCorpo c, ArmasEstadoS2C p) {
		Pista pista = pista(c.entidade);
		// retrato chegou: a mira local deixa de valer
		if (pista.yaw != null) {
			pista.yaw = null;
			tocar(pista);
		}
		Lutador s = c.L;
		Entity ent = entidade(c.entidade);
		String clip = clipeDoDesenho(s.vis.clipe, s, ent);
		float t = FightClock.now();

		if (clip == null) {
			parar(pista, t);
			return;
		}

		double vel = Math.max(0.0, s.vis.vel);
		// Tolerance is never below 60 ms, nor below one server tick.
		double tol = Math.max(60.0, ArmasEventos.msPorTickServidor());

		if (p.parada > 0f) {
			// parado durante a parada, depois volta à velocidade
			pedir(pista, t, clip, s.vis.seq, p.visT, 0.0, s.vis.mistura, s.passo, tol);
			// Resumes parada ms later (parada / 50 in ticks) from the same clip time, with no
			// blend so it snaps back to speed.
			pedir(pista, t + p.parada / 50.0f, clip, s.vis.seq, p.visT, vel, 0.0, s.passo, tol);
		} else {
			pedir(pista, t, clip, s.vis.seq, p.visT, vel, s.vis.mistura, s.passo, tol);
		}
		garantir(pista);
	}

	// REMOTOS
	/**
	 * Mantém as pistas das entidades remotas (não previstas) a cada tick.
	 */
	static void tickRemotos(Minecraft mc) {
		long tick = FightClock.tick();
		for (ArmasCorpo c : ArmasCliente.corpos()) {
			if (c.previsto) {
				continue;
			}
			Pista pista = PISTAS.get(c.entidade);
			if (pista == null) {
				continue;
			}
			Entity ent = entidade(c.entidade);
			String clip = clipeDoDesenho(c.L.vis.clipe, c.L, ent);
			if (clip == null) {
				// sem clipe permitido: solta a pista
				parar(pista, tick);
				continue;
			}
			// (re)inicia quando a pista está vazia ou o clipe mudou, estimando o tempo pelo último retrato
			if (pista.vazia || pista.ultimo == null || !clip.equals(pista.ultimo.clipe)) {
				// Estimates the clip phase from the last snapshot: 3 ticks since it at vel 1.0 add
				// 150 ms. Negative elapsed time or a negative speed adds nothing.
				double fase = c.L.vis.t + Math.max(0L, tick - c.ultimoRetrato) * 50L * Math.max(0.0, c.L.vis.vel);
				double t0 = tempoAgora(c.entidade, tick, fase);
				pedir(pista, tick, clip, c.L.vis.seq, t0, c.L.vis.vel, c.L.vis.mistura, c.L.passo, 60);
			}
			aditivo(c, pista, c.L, ent, tick);
			garantir(pista);
		}
	}

	/**
	 * Congela o último clipe por {@code ms} e depois retoma; ignora entidades previstas.
	 */
	static void congelar(int entidade, double ms) {
		Pista pista = PISTAS.get(entidade);
		if (pista == null || pista.ultimo == null || ms <= 0) {
			return;
		}
		ArmasCorpo corpo = ArmasCliente.corpo(entidade);
		if (corpo != null && corpo.previsto) {
			return;
		}
		float t = FightClock.now();
		Seg ent = pista.ultimo;
		// Samples at runAt or later, so freezing before the segment has started keeps its starting
		// clip time.
		double tCong = ent.tempo(Math.max(t, ent.runAt));
		// A segment that was already stopped would stay frozen forever, so it resumes at 1.0
		// instead.
		double velDepois = ent.vel <= Pista.PARADA ? 1.0 : ent.vel;
		pedir(pista, t, ent.clipe, ent.seq, tCong, 0.0, 0.0, null, 0.5);
		pedir(pista, t + (float) (ms / 50.0), ent.clipe, ent.seq, tCong, velDepois, 0.0, null, 0.5);
		garantir(pista);
	}

	/**
	 * Tempo do clipe (ms) no instante dado, pelo segmento ativo; {@code fallback} sem pista ou segmento.
	 */
	static double tempoAgora(int entidade, float t, double fallback) {
		Pista pista = PISTAS.get(entidade);
		if (pista == null) {
			return fallback;
		}
		Seg atual = null;
		// segs is in start order, so this keeps the last segment that has begun by t.
		for (Seg e : pista.segs) {
			if (e.at <= t) {
				atual = e;
			}
		}
		if (atual == null) {
			return fallback;
		}
		return atual.tempo(t);
	}

	static void soltar(int entidade) {
		Pista pista = PISTAS.remove(entidade);
		if (pista != null) {
			FightAnimator.release(pista.dono);
		}
	}

	// CORE: PISTA/DESENHO
	/**
	 * Clipe a desenhar para o estado, ou null quando não é permitido; em guarda troca pela variante de chão
	 * ou de ar.
	 */
	static String clipeDoDesenho(String clip, Lutador estado, Entity ent) {
		if (clip == null || clip.isEmpty()) {
			return null;
		}
		boolean jogador = ent instanceof Player;
		// Non-player entities always count as armed.
		boolean arma = !jogador || ArmasArma.armaDe((LivingEntity) ent) >= 0
				|| ArmasArma.armaNaMao((LivingEntity) ent);
		if (!ArmasVisual.permiteClipe(estado.estado, jogador, arma, ArmasPorte.vooSemPorte(ent))) {
			return null;
		}
		boolean soco = estado.estado == 0;
		// guarda em voo de combate usa a variante de chão
		if (soco && jogador && ArmasPorte.ligado() && ArmasPorte.vooCombate((Player) ent)) {
			return ArmasCliente.guardaNoChao(clip);
		}
		// guarda fora do chão (ou em voo com porte) usa a variante de ar
		if (soco && (!estado.noChao || (jogador && ArmasPorte.vooComPorte((Player) ent)))) {
			return ArmasCliente.guardaNoAr(clip);
		}
		return clip;
	}

	/**
	 * Se o jogador está voando: abilities, elytra, flag da animação, super dash ou skill "fly".
	 */
	public static boolean voando(Entity ent) {
		if (!(ent instanceof Player pl)) {
			return false;
		}
		if (pl.m_150110_().f_35935_ || pl.m_21255_()
				|| (pl instanceof IPlayerAnimatable an && an.dragonminez$isFlying())
				|| SuperDashClientState.isTravelling(pl.m_19879_())) {
			return true;
		}
		// skill "fly" ativa; sem stats disponíveis => false
		try {
			return StatsProvider.get(StatsCapability.INSTANCE, pl)
					.map(d -> d.getSkills().isSkillActive("fly"))
					.orElse(false);
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	static void pedir(Pista pista, float at, String clip, int seq,
					  double tVis, double vel, double misturaMs, Passo passo, double tolerancia) {
		ArmasVisual.Pedido pedido = ArmasVisual.pedir(pista.modelo, at, clip, seq, tVis, vel, misturaMs, passo, tolerancia);
		if (pedido == null) {
			return;
		}
		boolean laco = ArmasCliente.laco(clip);
		double dur = laco ? ArmasCliente.duracao(clip) : 0.0;
		// Looping clips wrap the start into one loop: from 1300 ms with dur 1000 starts at 300 ms.
		// One-shot clips keep the raw offset.
		double de = dur > 0 ? (pedido.from() % dur) : pedido.from();
		FightAnimator.Clip base = FightAnimator.clip(clip, laco, pedido.transicao())
				.faster((float) Math.max(0.001, vel)).withAdditive().at((float) (Math.max(0.0, de) / 50.0));
		Seg seg = new Seg(at, pedido.runAt(), pedido.from(), vel, clip, seq, base);

		float t = FightClock.now();
		// A new request replaces everything scheduled at or after its start. Since it is appended
		// last, segs stays in start order.
		pista.segs.removeIf(e -> e.at >= at);
		pista.segs.add(seg);
		// descarta os segmentos anteriores ao ativo
		int ativo = -1;
		// Finds the last segment already started. Segments before it can never become active
		// again, so they are dropped.
		for (int i = 0; i < pista.segs.size(); i++) {
			if (pista.segs.get(i).at <= t) {
				ativo = i;
			}
		}
		if (ativo > 0) {
			pista.segs.subList(0, ativo).clear();
		}

		pista.ultimo = seg;
		pista.vazia = false;
		// Replays the whole schedule, because the animator only receives segments through tocar.
		tocar(pista);
	}

	/**
	 * Solta a pista inteira.
	 */
	static void parar(Pista pista, float at) {
		// Already empty: the release and model reset are skipped.
		if (pista.vazia) {
			return;
		}
		pista.segs.clear();
		pista.ultimo = null;
		pista.modelo.limpar();
		pista.vazia = true;
		FightAnimator.release(pista.dono);
	}

	/**
	 * Reenvia todos os segmentos (e a mira, se houver) ao FightAnimator.
	 */
	private static void tocar(Pista pista) {
		// Release first so segments removed from segs do not keep playing in the animator.
		FightAnimator.release(pista.dono);
		if (pista.vazia || pista.segs.isEmpty()) {
			return;
		}
		for (Seg s : pista.segs) {
			FightAnimator.play(pista.entidade, pista.dono, 5, s.at, s.clip);
		}
		if (pista.yaw != null) {
			FightAnimator.face(pista.entidade, pista.dono, 5,
					FightClock.now() - 1.0f, Float.MAX_VALUE, pista.yaw);
		}
	}

	/**
	 * Recoloca a pista no FightAnimator se ela sumiu, ou se nenhum clipe toca depois do início da pista.
	 */
	private static void garantir(Pista pista) {
		if (pista.vazia || pista.segs.isEmpty()) {
			return;
		}
		if (!FightAnimator.has(pista.entidade, pista.dono)) {
			tocar(pista);
			return;
		}
		Entity ent = entidade(pista.entidade);
		// Replays when the owner is still registered but no clip plays for the entity although the
		// first segment should have started.
		if (ent != null && FightAnimator.clipFor(ent) == null && pista.segs.get(0).at() <= FightClock.now()) {
			tocar(pista);
		}
	}

	/** Garante já a pista da entidade, se houver. */
	public static void garantirJa(Entity e) {
		Pista pista = e == null ? null : PISTAS.get(e.m_19879_());
		if (pista != null) {
			garantir(pista);
		}
	}

	private static Entity entidade(int id) {
		Minecraft mc = Minecraft.m_91087_();
		return mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
	}

	// clipes aditivos da carga (rotações de cintura e cabeça lidas do arquivo de animações)
	/**
	 * Esquece o cache de clipes de carga.
	 */
	public static void esquecerCargas() {
		CARGAS.clear();
	}

	private static Carga carga(String clip) {
		Carga c = CARGAS.get(clip);
		if (c != null) {
			return c;
		}
		lerCargas(clip);
		return CARGAS.getOrDefault(clip, SEM_CARGA);
	}

	private static void aditivo(ArmasCorpo corpo, Pista pista, Lutador estado, Entity ent, long tick) {
		if (estado == null || pista.vazia) {
			return;
		}
		// A deadline more than one PEDACO ahead means the clock moved back. -1 lets the next call
		// recompute at once.
		if (pista.proxAditivo > tick + PEDACO) {
			// o relógio voltou para trás: reinicia a âncora
			pista.proxAditivo = -1f;
		}
		// ---- carga: peso pela escala do nível
		double peso = 0.0;
		Carga pesoClip = SEM_CARGA;
		JsonObject carga = cargaDoEstilo(estado);
		if (carga != null && estado.carregando) {
			JsonArray esc = carga.has("escala") ? carga.getAsJsonArray("escala") : null;
			JsonArray niveis = carga.has("niveisMs") ? carga.getAsJsonArray("niveisMs") : null;
			int nv = estado.cargaNivel;
			if (esc == null || esc.size() < 3) {
				peso = 0.0;
			} else if (nv >= 1) {
				// Levels above 3 reuse the third scale entry: nv = 5 reads esc[2].
				peso = esc.get(Math.min(3, nv) - 1).getAsDouble();
			} else {
				double base = esc.get(0).getAsDouble();
				double ramp = 1.0;
				if (corpo.previsto && niveis != null && niveis.size() > 0) {
					// sobe aos poucos até o nível 1
					ramp = Math.min(1.0, estado.cargaMs / niveis.get(0).getAsDouble());
				}
				peso = base * ramp;
			}
			String gp = carga.has("clipe") ? carga.get("clipe").getAsString() : null;
			if (gp != null) {
				pesoClip = carga(gp);
			}
		}

		// ---- andar: balanço das pernas pela velocidade horizontal no chão, sem porte
		double andar = 0.0;
		double mundo = 0.0;
		boolean vac = corpo.clipeVis != null && !corpo.clipeVis.endsWith("_cima");
		boolean porteVida = ArmasPorte.ligado() && ent instanceof Player;
		if (!porteVida && ent instanceof LivingEntity v
				&& vac && estado.noChao && !corpo.parado()
				&& (estado.estado == 0 || estado.estado == 7 || estado.estado == 2)) {
			double vh = Math.hypot(v.m_20185_() - v.f_19854_, v.m_20189_() - v.f_19856_);
			double velo = vh * 20.0;
			mundo = velo;
			// vh is blocks per tick, so velo is blocks per second. The weight is 0 at 0.4, 1 at
			// 2.0, and 0.5 at 1.2.
			andar = Math.min(1.0, Math.max(0.0, (velo - 0.4) / 1.6));
		}
		// Eases 45% toward the target each call, so stopping fades the swing out instead of
		// cutting it.
		pista.andarPeso += (andar - pista.andarPeso) * 0.45;

		// nada a somar sem passo nem carga
		boolean quer = pista.andarPeso >= 0.01 || peso > 0.0;
		if (!quer) {
			return;
		}

		// Additive tracks are rebuilt only every PEDACO ticks. Each one covers that whole window.
		if (tick < pista.proxAditivo) {
			return;
		}
		pista.proxAditivo = tick + PEDACO;

		// Stride speed follows ground speed, clamped to 0.6..1.8. 4.3 blocks/s gives 1.1.
		double mult = Math.min(1.8, Math.max(0.6, mundo / 4.3 * 1.1));
		int k = 9;
		// 9 keys every 0.5 tick span 0..4 ticks, which is one PEDACO. Row layout: [t, waist xyz,
		// head xyz, right leg xyz, left leg xyz], in the order of the bone names below.
		float[][] kf = new float[k][13];
		for (int n = 0; n < k; n++) {
			float t = n * 0.5f;
			float[] s = kf[n];
			s[0] = t;
			if (peso > 0 && pesoClip.dur() > 0) {
				float tc = (float) ((pista.cargaFase + t) % pesoClip.dur());
				amostrar(pesoClip.w(), tc, s, 1, (float) peso);
				amostrar(pesoClip.h(), tc, s, 4, (float) peso);
			}
			if (pista.andarPeso > 0.01) {
				double az = pista.andarFase + (t / 20.0) * mult;
				// Legs swing up to ±30 degrees on x, in opposite directions.
				float ang = (float) (Math.sin(az * 2.0 * Math.PI) * 30.0 * pista.andarPeso);
				s[7] = ang;
				s[10] = -ang;
			}
		}
		// avança as fases da carga e do andar
		pista.cargaFase += PEDACO;
		pista.andarFase += 0.2 * mult;
		FightAnimator.additive(corpo.entidade, tick, new FightAnimator.Additive(new String[]{"waist", "head", "right_leg", "left_leg"}, kf), 1.0f);
	}

	/**
	 * Bloco {@code carga} do estilo ativo, só quando seu {@code aditivo} é verdadeiro.
	 */
	private static JsonObject cargaDoEstilo(Lutador estado) {
		JsonObject est = ArmasCliente.estiloJson(ArmasCliente.indiceAtivo(estado));
		if (est == null || !est.has("carga") || !est.get("carga").isJsonObject()) {
			return null;
		}
		JsonObject carga = est.getAsJsonObject("carga");
		return (carga.has("aditivo") && carga.get("aditivo").getAsBoolean()) ? carga : null;
	}

	/**
	 * Soma em alvo[k..k+2] a rotação interpolada no tempo t, escalada por peso.
	 */
	private static void amostrar(float[][] f, float t, float[] alvo, int k, float peso) {
		if (f == null || f.length == 0) {
			return;
		}
		int i = 0;
		// Picks the last key at or before t. Before the first key the factor clamps to 0. Past the
		// last key b equals a, so the final pose holds.
		while (i < f.length - 1 && f[i + 1][0] <= t) {
			i++;
		}
		float[] a = f[i];
		float[] b = i + 1 < f.length ? f[i + 1] : f[i];
		float m = b[0] > a[0] ? Math.max(0f, Math.min(1f, (t - a[0]) / (b[0] - a[0]))) : 0f;
		for (int n = 0; n < 3; n++) {
			alvo[k + n] += (a[n + 1] + (b[n + 1] - a[n + 1]) * m) * peso;
		}
	}

	/**
	 * Lê do arquivo de animações o clipe pedido e os clipes de carga dos estilos ainda não lidos;
	 * os que faltarem ficam como SEM_CARGA.
	 */
	private static void lerCargas(String pedido) {
		Set<String> alvo = new HashSet<>();
		alvo.add(pedido);
		try {
			DadosArmas d = ArmasCliente.dados();
			if (d != null && d.estilos != null && d.estilos.has("estilos")) {
				for (Map.Entry<String, JsonElement> e : d.estilos.getAsJsonObject("estilos").entrySet()) {
					if (!e.getValue().isJsonObject()) {
						continue;
					}
					JsonObject s = e.getValue().getAsJsonObject();
					if (s.has("carga") && s.get("carga").isJsonObject() && s.getAsJsonObject("carga").has("clipe")) {
						alvo.add(s.getAsJsonObject("carga").get("clipe").getAsString());
					}
				}
			}
		} catch (RuntimeException ignored) {
		}
		// Skips clips already cached but always reads the requested one.
		alvo.removeIf(CARGAS::containsKey);
		alvo.add(pedido);
		try {
			Optional<Resource> recurso = Minecraft.m_91087_().m_91098_().m_213713_(ArmasCliente.ANIMACOES);
			if (recurso.isPresent()) {
				try (Reader reader = new InputStreamReader(recurso.get().m_215507_(), StandardCharsets.UTF_8);
					 JsonReader json = new JsonReader(reader)) {
					json.setLenient(true);
					json.beginObject();
					while (json.hasNext()) {
						if (!"animations".equals(json.nextName())) {
							json.skipValue();
							continue;
						}
						json.beginObject();
						while (json.hasNext()) {
							String nome = json.nextName();
							if (!alvo.contains(nome)) {
								json.skipValue(); // pula as animações não pedidas sem montá-las
								continue;
							}
							JsonElement el = JsonParser.parseReader(json);
							if (!el.isJsonObject()) {
								continue;
							}
							JsonObject anim = el.getAsJsonObject();
							// animation_length is in seconds. Stored in ticks, with 24 ticks when
							// it is missing.
							float dur = anim.has("animation_length") ? anim.get("animation_length").getAsFloat() * 20f : 24f;
							JsonObject bones = anim.has("bones") && anim.get("bones").isJsonObject() ? anim.getAsJsonObject("bones") : null;
							CARGAS.put(nome, new Carga(rotacoes(bones, "waist"), rotacoes(bones, "head"), dur));
						}
						json.endObject();
					}
				}
			}
		} catch (Exception e) {
			ArmasCliente.LOG.warn("[armas] não li os clipes aditivos da carga ({}): {}", pedido, e.toString());
		}
		// Clips not found are cached as SEM_CARGA (dur -1, so never sampled) and are not searched
		// for again on each call.
		for (String clip : alvo) {
			CARGAS.putIfAbsent(clip, SEM_CARGA);
		}
	}

	/**
	 * Chaves de rotação do osso como [tick, -x, -y, z], ordenadas pelo tempo.
	 */
	private static float[][] rotacoes(JsonObject bones, String osso) {
		if (bones == null || !bones.has(osso)) {
			return null;
		}
		JsonObject b = bones.getAsJsonObject(osso);
		if (!b.has("rotation")) {
			return null;
		}
		JsonElement rot = b.get("rotation");
		TreeMap<Float, float[]> frames = new TreeMap<>();
		// vetor fixo ou chaves por segundo
		if (rot.isJsonArray()) {
			frames.put(0.0f, vetor(rot));
		} else {
			for (Map.Entry<String, JsonElement> e : rot.getAsJsonObject().entrySet()) {
				// Keyframe keys are seconds, stored as ticks. The TreeMap sorts them numerically,
				// not by string.
				frames.put(Float.parseFloat(e.getKey()) * 20.0f, vetor(e.getValue()));
			}
		}
		float[][] out = new float[frames.size()][];
		int i = 0;
		for (Map.Entry<Float, float[]> e : frames.entrySet()) {
			float[] v = e.getValue();
			// x and y are negated before use; z is kept.
			out[i++] = new float[]{e.getKey(), -v[0], -v[1], v[2]};
		}
		return out;
	}

	/**
	 * Vetor [x,y,z] de um quadro: array direto ou objeto com post, vector ou pre; o que faltar vale 0.
	 */
	private static float[] vetor(JsonElement e) {
		JsonElement v = e;
		if (v.isJsonObject()) {
			JsonObject o = v.getAsJsonObject();
			// post is preferred over vector, and vector over pre.
			v = o.has("post") ? o.get("post") : o.has("vector") ? o.get("vector") : o.get("pre");
			if (v != null && v.isJsonObject() && v.getAsJsonObject().has("vector")) {
				v = v.getAsJsonObject().get("vector");
			}
		}
		float[] out = new float[3];
		if (v != null && v.isJsonArray()) {
			for (int i = 0; i < 3 && i < v.getAsJsonArray().size(); i++) {
				JsonElement x = v.getAsJsonArray().get(i);
				out[i] = x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber() ? x.getAsFloat() : 0.0F;
			}
		}
		return out;
	}

	/**
	 * Peso da pegada para o osso de item: 1 na mão principal e 0 na outra durante clipes "armas.",
	 * -1 fora deles.
	 */
	public static float pesoPegada(Entity e, String osso) {
		if (!(e instanceof LivingEntity v) || osso == null) {
			return -1f;
		}
		String clip = FightAnimator.clipName(e);
		if (clip == null || !clip.startsWith("armas.")) {
			return -1f;
		}
		boolean dir = v.m_5737_() == HumanoidArm.RIGHT;
		boolean mao = dir ? osso.equals("right_hand_item") : osso.equals("left_hand_item");
		return mao ? 1f : 0f;
	}

	/**
	 * Se as armas são donas da pose da entidade agora: pela presença-dona ou por um segmento desta pista
	 * ser o clipe em execução.
	 */
	public static boolean donoDaPose(Entity e) {
		if (e == null) {
			return false;
		}
		// These checks run before presencaDona, so they win even over an owning presence.
		if (ArmasPorte.emBusca(e) || ArmasPorte.cedeAoDmz(e)) {
			return false;
		}
		if (ArmasPorte.presencaDona(e)) {
			return true;
		}
		Pista pista = PISTAS.get(e.m_19879_());
		if (pista == null || pista.vazia) {
			return false;
		}
		FightAnimator.Clip clip = FightAnimator.clipFor(e);
		if (clip == null) {
			return false;
		}
		for (Seg s : pista.segs) {
			// Identity check: only the Clip instances built by pedir for this track count.
			if (s.clip == clip) {
				return true;
			}
		}
		return false;
	}

	// ESTADO POR ENTIDADE
	/**
	 * Estado de animação de uma entidade: segmentos agendados, mira e fases do aditivo.
	 */
	static final class Pista {
		/**
		 * velocidade considerada parada
		 */
		static final double PARADA = 0.002;
		final int entidade;
		final Dono dono;
		/**
		 * segmentos agendados, em ordem de início
		 */
		final List<Seg> segs = new ArrayList<>();
		final ArmasVisual.Pista modelo = new ArmasVisual.Pista();
		Seg ultimo;
		/**
		 * yaw (graus) da mira local; null sem mira
		 */
		Supplier<Float> yaw;
		float proxAditivo = -1f;
		double cargaFase;
		double andarFase;
		double andarPeso;
		/**
		 * sem clipe tocando
		 */
		boolean vazia = true;

		Pista(int entidade) {
			this.entidade = entidade;
			this.dono = new Dono(entidade);
		}
	}

	record Seg(float at, float runAt, double t0, double vel, String clipe, int seq, FightAnimator.Clip clip) {
		double tempo(float t) {
			return t0 + (t - runAt) * 50.0f * vel;
		}
	}

	/**
	 * Rotações de cintura (w) e cabeça (h) e duração em ticks de um clipe de carga.
	 */
	record Carga(float[][] w, float[][] h, float dur) {
	}

}
