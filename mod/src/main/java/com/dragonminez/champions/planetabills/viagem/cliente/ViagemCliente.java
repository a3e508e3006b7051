/*
 * Runs the client side of a scripted Bills-planet trip, driven by JSON messages from the server.
 * An "inicio" message builds a Sessao and stores it in the static ativa. The end-of-tick handler
 * then advances it through passo, which ticks the ViagemCena, acts on its notices, manages music
 * and the Whis helper, and locks the player's facing. The camera reads the same session through
 * the plano callback. Input and screen events feed or suppress player actions while it runs.
 * Departures of other entities are tracked in VISTAS and ORIGENS, which are cleared on level
 * change or logout. terminar is the single teardown path.
 */
package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.herdeiro.via.ViaAprendizFx;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpoOculto;
import com.dragonminez.champions.npc.whis.client.WhisRenderer;
import com.dragonminez.champions.planetabills.viagem.ViagemCena;
import com.dragonminez.champions.planetabills.viagem.ViagemRoteiro;
import com.dragonminez.champions.planetabills.viagem.WhisNpcNaViagem;
import com.dragonminez.champions.sagamotor.rede.SagaMotorC2S;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ViagemCliente {

	private ViagemCliente() {}

	static final Logger LOG = LoggerFactory.getLogger("DMZ/ViagemBills");
	public static final ResourceLocation CLIPES = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "animations/entity/races/viagem_bills.animation.json");
	static final String DONO_MUSICA = "viagem_bills";
	static final String DONO_SAGA = "saga";
	/**
	 * Priorities for the camera direction and body animation claims made under the session's owner
	 * key.
	 */
	static final int PRIO_CAMERA = 72;
	static final int PRIO_CORPO = 45;

	/**
	 * A viagem que o cliente esta assistindo. Uma so por vez.
	 */
	static Sessao ativa;

	/**
	 * Estado de uma viagem, do {@code inicio} ate o ultimo quadro.
	 */
	static final class Sessao {
		final int id;
		final int jogadorId;
		final boolean volta;
		final boolean primeira;
		final boolean falas;
		final boolean musica;
		final String faixa;
		final double volume;
		final double correnteS;
		final double ganho;
		final ViagemCena cena;
		final String dono;

		final ResourceKey<Level> mundoInicio;
		float yaw;
		WhisDaViagem whis;

		boolean noDestino;
		boolean fim;
		boolean corpoPosto;
		boolean somDaCorrente;
		boolean musicaTocando;
		boolean curvou;
		boolean bateu;
		boolean escondeu;
		boolean abafouSaga;
		/** O servidor ja encerrou a sessao: nao precisa avisar o fim. */
		boolean servidorEncerrou;
		boolean prontoEnviado;
		int cortes;
		int ticksNoDestino;
		int ticksNaCorrente;
		Vec3 ultimaPos;
		LocalPlayer ultimoJogador;

		final boolean aprendiz;
		final int guia;
		final int estrela;
		/** Ids das entidades do grupo (no maximo 12). */
		final int[] grupo;
		final boolean souGuia;
		final boolean destinoBills;
		/** Sons da corrente esperando a corrente comecar. */
		final List<ViagemRoteiro.Som> sonsEsperando = new ArrayList<>();
		float lado;
		float cima;
		/** Instante em que a sessao entrou na corrente. */
		long correnteNanos;
		/** Em que mundo a musica esta tocando. */
		ResourceKey<Level> mundoDaMusica;
		ResourceLocation destinoPartiu;

		/**
		 * Missing or malformed fields fall back to defaults: booleans become false, strings become
		 * empty, volume 0.8, corrente 20, curta 2.5, semente 1, guia Integer.MIN_VALUE and estrela
		 * 0.
		 */
		Sessao(int id, LocalPlayer ultimoJogador, JsonObject p) {
			this.id = id;
			int[] lista = new int[0];
			this.jogadorId = ultimoJogador.m_19879_();
			this.volta = bool(p, "volta");
			this.primeira = bool(p, "primeira");
			// Sem o campo, as falas ficam ligadas.
			this.falas = !p.has("falas") || bool(p, "falas");
			this.musica = bool(p, "musica");
			this.faixa = str(p, "faixa");
			this.volume = num(p, "volume", 0.8);
			this.correnteS = num(p, "corrente", 20);
			this.ganho = num(p, "ganho", 0);
			this.cena = new ViagemCena(volta, primeira, bool(p, "encurta"), correnteS,
					num(p, "curta", 2.5), ganho, (int) num(p, "semente", 1));
			// The per-session owner key, for example id 7 gives "viagem_bills:7". Camera, animator
			// and semParede all match against this exact string.
			this.dono = DONO_MUSICA + ":" + id;
			this.mundoInicio = ultimoJogador.m_9236_().m_46472_();
			this.yaw = ultimoJogador.m_146908_();
			this.ultimaPos = ultimoJogador.m_20182_();
			this.ultimoJogador = ultimoJogador;
			String modo = str(p, "modo");
			this.aprendiz = "aprendiz".equals(modo);
			this.souGuia = bool(p, "souGuia");
			// Non-apprentice trips always count as going to Bills; apprentice trips count only
			// when destino is "planeta_bills".
			this.destinoBills = !aprendiz || "planeta_bills".equals(str(p, "destino"));
			this.guia = (int) num(p, "guia", Integer.MIN_VALUE);
			this.estrela = (int) num(p, "estrela", 0);
			try {
				if (p.has("grupo") && p.get("grupo").isJsonArray()) {
					JsonArray g = p.getAsJsonArray("grupo");
					// The group is capped at 12 ids. Any element that is not an int throws, and
					// the catch below resets the whole group to empty.
					lista = new int[Math.min(12, g.size())];
					for (int i = 0; i < lista.length; i++) lista[i] = g.get(i).getAsInt();
				}
			} catch (RuntimeException ignorar) {
				lista = new int[0];
			}
			this.grupo = lista;
		}

		/**
		 * Builds a script frame from the given foot position and the session's current yaw, which
		 * passo may have updated this tick.
		 */
		ViagemRoteiro.Quadro quadro(Vec3 pe) {
			return new ViagemRoteiro.Quadro(pe.f_82479_, pe.f_82480_, pe.f_82481_, yaw);
		}
	}

	/**
	 * Entidades vistas partindo: fim da ocultacao, viagem curta e modo aprendiz.
	 */
	static final Map<Integer, float[]> VISTAS = new HashMap<>();

	/**
	 * Ponto de partida de outra entidade, visto de fora.
	 */
	static final class Origem {
		final double x, y, z;
		final float yaw;
		final float inicio;
		WhisDaViagem whis;
		boolean bateu;
		boolean aprendiz;
		boolean guia;
		/** Ja havia um Whis perto: nenhum e criado. */
		boolean semWhis;

		Origem(double x, double y, double z, float yaw, float inicio) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.yaw = yaw;
			this.inicio = inicio;
		}

		/**
		 * Converts the ticks elapsed since inicio into seconds at 20 ticks per second, clamped at
		 * 0. For example, inicio 100 and agora 130 give 1.5.
		 */
		double t(float agora) {
			return Math.max(0, agora - inicio) / 20d;
		}

		ViagemRoteiro.Quadro quadro() {
			return new ViagemRoteiro.Quadro(x, y, z, yaw);
		}
	}

	/**
	 * Ouvinte avisado quando a viagem fica pronta.
	 */
	@FunctionalInterface
	public interface AoChegar {
		void chegou(boolean volta, boolean aprendiz);
	}

	/**
	 * Maps an entity id to the departure point seen for it, holding at most MAX_ORIGENS entries
	 * and valid only for the level stored in nivelDasOrigens.
	 */
	static final Map<Integer, Origem> ORIGENS = new HashMap<>();
	static final int MAX_ORIGENS = 8;
	static final double ORIGEM_DEPOIS = 1.4;
	private static boolean registrado;
	public static volatile AoChegar aoChegar;
	/**
	 * The client level object the current ORIGENS belong to, compared by reference to detect a
	 * level change.
	 */
	static Object nivelDasOrigens;

	/**
	 * True only while a session exists and terminar has not yet run on it.
	 */
	public static boolean ativa() {
		return ativa != null && !ativa.fim;
	}

	/**
	 * Reads the volatile listener once so the null check and the call use the same instance.
	 * Listener failures are logged and never reach passo.
	 */
	private static void avisarChegada(Sessao s) {
		AoChegar ouvinte = aoChegar;
		if (ouvinte == null) return;
		try {
			ouvinte.chegou(s.volta, s.aprendiz);
		} catch (RuntimeException | LinkageError e) {
			LOG.warn("[ViagemBills] ouvinte da chegada: {}", e.toString());
		}
	}

	/**
	 * True only when the key equals the live session's owner key and its scene reports palco.
	 */
	public static boolean semParede(Object chave) {
		Sessao s = ativa;
		return s != null && s.dono.equals(chave) && s.cena.palco();
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Subida {
		private Subida() {}

		@SubscribeEvent
		public static void subida(FMLClientSetupEvent e) {
			// The work runs on the main thread, and the registrado flag makes the three
			// registrations happen at most once.
			e.enqueueWork(() -> {
				if (registrado) return;
				registrado = true;
				FightAnimator.registerAnimations(CLIPES);
				ViagemPalco.registrar();
				WhisRenderer.esconderQuando(WhisNpcCliente::esconde);
			});
		}
	}

	/**
	 * Dispatches on "op", ignoring unknown values. Any runtime or linkage error is logged, so one
	 * bad message does not break the network handler.
	 */
	public static void receber(JsonObject p) {
		try {
			switch (str(p, "op")) {
				case "inicio" -> comecar(p);
				case "fim" -> {
					Sessao s = ativa;
					// Applies only to the session whose id matches (default -1). servidorEncerrou
					// is set first so terminar does not send the reason-3 request back.
					if (s != null && s.id == (int) num(p, "id", -1)) {
						s.servidorEncerrou = true;
						terminar(s, bool(p, "cancelada"));
					}
				}
				case "vista" -> vista(p);
				case "origem" -> origem(p);
				case "apaga" -> ORIGENS.remove((int) num(p, "ent", Integer.MIN_VALUE));
				case "opcao" -> WhisViagemOpcao.receber(p);
				case "oferta" -> PlanetaBillsOferta.receber(p);
				case "partiu" -> {
					Sessao s = ativa;
					ResourceLocation d;
					// Records the destination only when the message id matches the active session.
					// destinoDoPartiu returns null otherwise, leaving any earlier value untouched.
					if (s != null && (d = destinoDoPartiu(p, s.id)) != null) s.destinoPartiu = d;
				}
				default -> {
				}
			}
		} catch (RuntimeException | LinkageError e) {
			LOG.warn("[ViagemBills] aviso do servidor: {}", e.toString());
		}
	}

	/**
	 * Any previous session is torn down as cancelled first. If the transformation camera is
	 * disabled, the server gets reason 4 (action 5 for apprentice mode, 4 otherwise) and no
	 * session is built.
	 */
	static void comecar(JsonObject p) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer jogador = mc.f_91074_;
		if (jogador == null || mc.f_91073_ == null) return;
		int id = (int) num(p, "id", -1);

		if (ativa != null) terminar(ativa, true);

		if (!cameraLigada()) {
			pedir("aprendiz".equals(str(p, "modo")) ? (byte) 5 : (byte) 4, id, 4);
			return;
		}

		Sessao s = new Sessao(id, jogador, p);
		ativa = s;
		mc.m_91152_(null);

		// Apprentice trips get no personal Whis. Other trips spawn one that passo drives each
		// tick.
		s.whis = s.aprendiz ? null : WhisDaViagem.criar();
		FightCamera.direct(s.dono, PRIO_CAMERA, ViagemCliente::plano);
		float agora = FightClock.tick();
		// "olha" plays immediately, and the looping "segura" is scheduled 54 ticks later on the
		// same owner and priority. In apprentice mode the other group members get the same loop.
		FightAnimator.play(s.jogadorId, s.dono, PRIO_CORPO, agora,
				FightAnimator.clip("viagembills.olha", false, 4));
		FightAnimator.play(s.jogadorId, s.dono, PRIO_CORPO, agora + 54,
				FightAnimator.clip("viagembills.segura", true, 6));
		s.corpoPosto = true;
		if (s.aprendiz) {
			for (int g : s.grupo) {
				if (g != s.jogadorId) {
					FightAnimator.play(g, s.dono, PRIO_CORPO, agora + 54,
							FightAnimator.clip("viagembills.segura", true, 6));
				}
			}
		}
	}

	/**
	 * Runs at most once per session because of the fim flag. Reason 3 is sent only if neither the
	 * server nor a PRONTO notice has already closed it.
	 */
	static void terminar(Sessao s, boolean cancelada) {
		if (s == null || s.fim) return;
		s.fim = true;
		if (!s.servidorEncerrou && !s.prontoEnviado) {
			s.prontoEnviado = true;
			pedir(s.id, 3);
		}
		s.cena.encerrar(cancelada);
		WhisNpcCliente.fechar();
		// Each release sits in its own try, so a failure in one still lets the music fade and the
		// ativa reset run.
		try {
			FightCamera.release(s.dono);
		} catch (RuntimeException ignorada) {}
		try {
			FightAnimator.release(s.dono);
		} catch (RuntimeException ignorada) {}
		try {
			if (s.musicaTocando) {
				// A cancelled trip fades out in 0.6, a finished one in 2.5. Saga music is then
				// restored to level 1 over 1.5, but only if musica had lowered it.
				DsMusicaCliente.parar(DONO_MUSICA, cancelada ? 0.6F : 2.5F);
			}
			if (s.abafouSaga) {
				DsMusicaCliente.abafar(DONO_SAGA, 1f, 1.5f);
			}
		} catch (RuntimeException | LinkageError ignorada) {}
		// Clears ativa only if it still points at this session.
		if (ativa == s) ativa = null;
	}

	/**
	 * A failure to read the user config counts as the camera being enabled.
	 */
	static boolean cameraLigada() {
		try {
			return ConfigManager.getUserConfig().getTransformationCameraEnabled();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/**
	 * Derives the action byte from the id: ids above 1_000_000_000 use 5, all others 4. For
	 * example, 1_000_000_001 gives 5 and 42 gives 4.
	 */
	static void pedir(int id, int motivo) {
		pedir(id > 1_000_000_000 ? (byte) 5 : (byte) 4, id, motivo);
	}

	/**
	 * Send failures are swallowed, so callers never see an exception from this path.
	 */
	static void pedir(byte acao, int id, int motivo) {
		try {
			SagaMotorRede.enviarServidor(new SagaMotorC2S(acao, id, motivo));
		} catch (RuntimeException ignorada) {
		}
	}

	/**
	 * Ignores the local player, non-positive durations and anything above 240000 ms. The hide time
	 * is the duration minus 3.0 s for short trips or 5.15 s otherwise. For example, 10000 ms long
	 * gives 4.85 s, which is 97 ticks.
	 */
	static void vista(JsonObject p) {
		int ent = (int) num(p, "ent", Integer.MIN_VALUE);
		double ms = num(p, "ms", 0);
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || ent == mc.f_91074_.m_19879_() || ms <= 0 || ms > 240_000) return;
		boolean curta = bool(p, "curta");
		double recua = curta ? 3.0 : 5.15;
		double oculta = Math.max(0, ms / 1000d - recua);
		float fim = FightClock.now() + (float) (oculta * 20d);
		// Entry layout: index 0 is the end tick on FightClock.now, index 1 is 1 for short trips,
		// and index 2 is 1 for apprentice mode.
		VISTAS.put(ent, new float[]{ fim, curta ? 1f : 0f,
				"aprendiz".equals(str(p, "modo")) ? 1f : 0f });
		try {
			// Hides the body for at least 1 tick even when the computed time rounds to 0.
			LinhagemCorpoOculto.cena(ent, Math.max(1, (int) Math.round(oculta * 20d)));
		} catch (RuntimeException | LinkageError e) {
			// Falha no efeito de ocultar o corpo e ignorada.
		}
	}

	/**
	 * Ignores the local player and non-finite coordinates. A different level object clears the map
	 * first.
	 */
	static void origem(JsonObject p) {
		Minecraft mc = Minecraft.m_91087_();
		int ent = (int) num(p, "ent", Integer.MIN_VALUE);
		if (mc.f_91074_ == null || mc.f_91073_ == null || ent == mc.f_91074_.m_19879_()) return;
		double x = num(p, "x", Double.NaN), y = num(p, "y", Double.NaN), z = num(p, "z", Double.NaN);
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
		if (mc.f_91073_ != nivelDasOrigens) {
			ORIGENS.clear();
			nivelDasOrigens = mc.f_91073_;
		}
		// When the map is full, new entities are dropped, but an existing entity's entry can still
		// be replaced.
		if (!ORIGENS.containsKey(ent) && ORIGENS.size() >= MAX_ORIGENS) return;
		Origem o = new Origem(x, y, z, (float) num(p, "yaw", 0), FightClock.tick());
		o.aprendiz = "aprendiz".equals(str(p, "modo"));
		o.guia = bool(p, "guia");
		ORIGENS.put(ent, o);
	}

	/**
	 * Drops the level reference once nothing depends on it, so the next origem adopts whatever
	 * level is current.
	 */
	static void soltarNivelSemOrigens() {
		if (ORIGENS.isEmpty()) nivelDasOrigens = null;
	}

	/**
	 * Returns null unless the message id matches and destino is non-empty.
	 */
	static ResourceLocation destinoDoPartiu(JsonObject p, int id) {
		if (p == null || (int) num(p, "id", Integer.MIN_VALUE) != id) return null;
		String d = str(p, "destino");
		return d.isEmpty() ? null
				: ResourceLocation.m_135820_(d);
	}

	/**
	 * Arrival means the current level key is a different object from the starting one, or the
	 * current dimension's location equals the announced destination.
	 */
	static boolean chegouAoDestino(Object nivelAtual, Object nivelInicial,
			ResourceLocation mundoAtual,
			ResourceLocation destino) {
		return nivelAtual != nivelInicial || (destino != null && destino.equals(mundoAtual));
	}

	/**
	 * Each origin expires after 6 s, and apprentice origins never get a Whis. Between 0.6 and 4.6
	 * s one is spawned unless an NPC is already near, which sets semWhis permanently. The staff
	 * tap fires once from 3.25 s.
	 */
	private static void origensTique() {
		float agora = FightClock.tick();
		Iterator<Origem> it = ORIGENS.values().iterator();
		while (it.hasNext()) {
			Origem o = it.next();
			double t = o.t(agora);
			if (t > 6.0) {
				it.remove();
				continue;
			}
			if (o.aprendiz) continue;
			if (o.whis == null && !o.semWhis && t >= 0.6 && t < 4.6) {
				if (WhisNpcCliente.npcPerto(Minecraft.m_91087_().f_91073_, o.x, o.y, o.z)) {
					o.semWhis = true;
				} else {
					o.whis = WhisDaViagem.criar();
				}
			}
			WhisDaViagem w = o.whis;
			if (w == null) continue;
			w.tique();
			w.visivel = WhisNpcNaViagem.whisDeOrigemVisivel(t);
			if (!o.bateu && t >= 3.25) {
				o.bateu = true;
				w.gesto("staff_tap");
			}
		}
	}

	/**
	 * The camera callback reads ativa each frame and returns null when there is no live session,
	 * no player or the phase is FIM. Lateral offsets are passed only during palco.
	 */
	static FightCamera.Plan plano(float antes, float agora) {
		Sessao s = ativa;
		Minecraft mc = Minecraft.m_91087_();
		if (s == null || s.fim || mc.f_91074_ == null) return null;
		ViagemCena cena = s.cena;
		ViagemRoteiro.Fase fase = cena.fase();
		if (fase == ViagemRoteiro.Fase.FIM) return null;

		Vec3 pe = mc.f_91074_.m_20318_(agora);
		boolean palco = cena.palco();
		double[] p = ViagemRoteiro.camera(fase, cena.t(agora), cena.s(agora), cena.encurtou(),
				s.volta, s.quadro(pe),
				palco ? cena.latD(agora) : 0,
				palco ? cena.latC(agora) : 0,
				FightCamera.reducedMotion());
		if (p == null) return null;
		return new FightCamera.Plan(new Vec3(p[0], p[1], p[2]), new Vec3(p[3], p[4], p[5]),
				(float) p[6], s.cortes * 100 + (int) p[7], (float) p[8], (float) p[9]);
	}

	@SubscribeEvent
	public static void inicioDoTique(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.START || !ativa()) return;
		try {
			ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
		} catch (RuntimeException ignorada) {}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void fimDoTique(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (!VISTAS.isEmpty()) {
			float now = FightClock.now();
			VISTAS.values().removeIf(v -> now > v[0] + 80);
		}
		if (!ORIGENS.isEmpty()) {
			if (mc.f_91073_ == null || mc.f_91073_ != nivelDasOrigens) {
				ORIGENS.clear();
			} else {
				try {
					origensTique();
				} catch (RuntimeException | LinkageError e2) {
					// A failing origin tick clears all origins rather than retrying the same bad
					// state each tick.
					ORIGENS.clear();
					LOG.warn("[ViagemBills] partida vista de fora: {}", e2.toString());
				}
			}
		}
		soltarNivelSemOrigens();

		Sessao s = ativa;
		try {
			WhisNpcCliente.fimDoTique(mc, s != null && !s.fim);
		} catch (RuntimeException | LinkageError ignorada) {}
		if (s == null) return;
		if (mc.m_91104_()) return;
		LocalPlayer jogador = mc.f_91074_;
		if (jogador == null || mc.f_91073_ == null) return;
		try {
			passo(s, mc, jogador);
		} catch (RuntimeException | LinkageError e2) {
			LOG.warn("[ViagemBills] a cena falhou e foi solta: {}", e2.toString());
			// Any error inside a step ends the session as cancelled, which releases camera and
			// animation.
			terminar(s, true);
		}
	}

	/**
	 * Ends the session as cancelled when any of the three player-state checks fails.
	 */
	private static void passo(Sessao s, Minecraft mc, LocalPlayer jogador) {
		if (!jogador.m_6084_() || jogador.m_21224_() || jogador.m_5833_()) {
			terminar(s, true);
			return;
		}
		ViagemCena cena = s.cena;

		// Outro jogador ou um salto de mais de 64 blocos conta como corte.
		boolean trocou = jogador != s.ultimoJogador
				|| jogador.m_20182_().m_82557_(s.ultimaPos) > 64 * 64;
		// noDestino is only ever set to true, never reset, so arrival latches for the rest of the
		// session.
		if (chegouAoDestino(mc.f_91073_.m_46472_(), s.mundoInicio,
				mc.f_91073_.m_46472_().m_135782_(), s.destinoPartiu)) {
			s.noDestino = true;
		}
		// Cuts feed the camera's cut counter in plano and release the yaw lock at the end of this
		// method.
		if (trocou) s.cortes++;
		s.ultimoJogador = jogador;
		s.ultimaPos = jogador.m_20182_();
		if (s.noDestino) s.ticksNoDestino++;

		// Repoe a pose se ela caiu depois da partida.
		if (s.corpoPosto && cena.fase() != ViagemRoteiro.Fase.PARTIDA
				&& !FightAnimator.has(jogador.m_19879_(), s.dono)) {
			FightAnimator.play(jogador.m_19879_(), s.dono, PRIO_CORPO, FightClock.tick(),
					FightAnimator.clip("viagembills.segura", true, 0));
		}

		// Ground readiness is checked only after 10 ticks at the destination.
		boolean chaoPronto = s.noDestino && s.ticksNoDestino >= 10 && chaoPronto(mc, jogador);
		// Holding the key counts as pause only when no screen is open.
		boolean pausa = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
		cena.tique(s.lado, s.cima, pausa, s.noDestino, chaoPronto);
		// Steering captured by entrada is consumed once and then cleared, so a missed input event
		// cannot repeat the last value.
		s.lado = 0f;
		s.cima = 0f;

		for (ViagemCena.Aviso aviso : cena.avisos()) {
			// PRONTO notifies the listener before the switch, which then sends reason 3 for the
			// same notice.
			if (aviso.tipo() == ViagemCena.Tipo.PRONTO) avisarChegada(s);
			switch (aviso.tipo()) {
				case DESISTIR -> pedir(s.id, 1);
				case ENCURTAR -> pedir(s.id, 2);
				case ENTROU_CORRENTE -> {
					s.correnteNanos = System.nanoTime();
					if (s.whis != null) s.whis.voando = true;
				}
				case CHEGOU -> chegou(s, jogador);
				case PRONTO -> {
					// Marks the request as sent so terminar does not send reason 3 again.
					s.prontoEnviado = true;
					pedir(s.id, 3);
				}
				case SOM -> {
					if (s.aprendiz && ViaAprendizFx.pulaSom(aviso.som().id())) {
						// Skips this notice only; the loop continues with the next one.
						continue;
					}
					// Sons da corrente esperam a corrente comecar.
					if (daCorrente(aviso.som()) && !s.somDaCorrente) s.sonsEsperando.add(aviso.som());
					else tocar(aviso.som());
				}
				case PEGOU_CORRENTE -> tocar(ViagemRoteiro.SOM_PEGA);
				case FIM -> {
					// Teardown has run, so the rest of the step must not touch the session.
					terminar(s, cena.cancelada());
					return;
				}
				default -> {
				}
			}
		}

		ViagemRoteiro.Fase fase = cena.fase();
		double t = cena.t();

		// Held corrente sounds play once, after PARTIDA, when the player is at the destination or
		// 1.5 s into CORRENTE.
		if (fase != ViagemRoteiro.Fase.PARTIDA && !s.somDaCorrente
				&& (s.noDestino || (fase == ViagemRoteiro.Fase.CORRENTE && t >= 1.5))) {
			s.somDaCorrente = true;
			for (ViagemRoteiro.Som som : s.sonsEsperando) tocar(som);
			s.sonsEsperando.clear();
		}

		if (fase == ViagemRoteiro.Fase.CORRENTE) s.ticksNaCorrente++;

		musica(s, mc, fase);

		WhisDaViagem w = s.whis;
		if (w != null) {
			w.tique();
			// Whis appears 0.7 s into PARTIDA and taps the staff once at 3.25 s. He is always
			// visible in CORRENTE. In CHEGADA he stops flying, shows within the script's window
			// and bows once 0.25 s after the arrival cut.
			if (fase == ViagemRoteiro.Fase.PARTIDA) {
				w.visivel = t >= 0.7;
				if (!s.bateu && t >= 3.25) {
					s.bateu = true;
					w.gesto("staff_tap");
				}
			} else if (fase == ViagemRoteiro.Fase.CORRENTE) {
				w.visivel = true;
			} else if (fase == ViagemRoteiro.Fase.CHEGADA) {
				w.voando = false;
				w.visivel = ViagemRoteiro.chegou(t, cena.encurtou())
						&& t < ViagemRoteiro.chegadaAdeus(cena.encurtou());
				if (!s.curvou && t >= ViagemRoteiro.chegadaCorte(cena.encurtou()) + 0.25) {
					s.curvou = true;
					w.gesto("bow");
				}
			}
		}
		WhisNpcCliente.tique(s, mc, jogador, fase, t, cena.encurtou());

		// The body animation is stopped once, 0.55 s after the arrival cut.
		if (fase == ViagemRoteiro.Fase.CHEGADA && s.corpoPosto
				&& t >= ViagemRoteiro.chegadaCorte(cena.encurtou()) + 0.55) {
			s.corpoPosto = false;
			FightAnimator.stop(jogador.m_19879_(), s.dono, FightClock.tick());
		}

		// Trava o olhar no yaw da sessao; depois de um corte ou ja assentado no destino, adota o do jogador.
		if (!trocou && (!s.noDestino || s.ticksNoDestino > 12)) {
			jogador.m_146922_(s.yaw);
			jogador.f_19859_ = s.yaw;
		} else {
			s.yaw = jogador.m_146908_();
		}
		// Applies the session yaw to the remaining rotation setters and fields and sets the two
		// following angle values to 0 every tick.
		jogador.m_5616_(s.yaw);
		jogador.m_5618_(s.yaw);
		jogador.f_20886_ = s.yaw;
		jogador.f_20884_ = s.yaw;
		jogador.m_146926_(0f);
		jogador.f_19860_ = 0f;
		// Clears horizontal motion and keeps only downward vertical speed. For example, y 0.3
		// becomes 0, while -0.5 is kept.
		jogador.m_20334_(0, Math.min(0, jogador.m_20184_().f_82480_), 0);
	}

	/**
	 * Skipped on shortened trips. Hides the player's own body for 1.25 s of ticks, and escondeu is
	 * set only if that succeeds.
	 */
	private static void chegou(Sessao s, LocalPlayer jogador) {
		if (s.cena.encurtou()) return;
		try {
			LinhagemCorpoOculto.cena(jogador.m_19879_(), (int) ViagemRoteiro.ticks(1.25));
			s.escondeu = true;
		} catch (RuntimeException | LinkageError e) {
			// Falha no efeito nao derruba a sessao.
		}
	}

	private static boolean chaoPronto(Minecraft mc, LocalPlayer jogador) {
		BlockPos b = jogador.m_20183_();
		// The chunk is found by shifting block coordinates right by 4, for example x = -17 gives
		// chunk -2. An unloaded chunk means the ground is not ready.
		if (!mc.f_91073_.m_7726_().m_5563_(b.m_123341_() >> 4, b.m_123343_() >> 4)) return false;
		return mc.f_91073_.m_151562_(b.m_123342_()) || mc.f_91060_.m_202430_(b);
	}

	private static boolean daCorrente(ViagemRoteiro.Som som) {
		// Matches by reference against the script's corrente sound list.
		for (ViagemRoteiro.Som s : ViagemRoteiro.SONS_CORRENTE) if (s == som) return true;
		return false;
	}

	// Qualquer erro de som e ignorado.
	static void tocar(ViagemRoteiro.Som som) {
		// A null sound plays nothing. Sounds are non-attenuated and relative at 0,0,0, so the
		// volume does not depend on position.
		ResourceLocation id = som == null ? null : ResourceLocation.m_135820_(som.id());
		if (id == null) return;
		try {
			Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(id,
					SoundSource.PLAYERS, (float) som.volume(), (float) som.tom(),
					SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE,
					0, 0, 0, true));
		} catch (RuntimeException ignorada) {
		}
	}

	/**
	 * Runs only when music is enabled with a track and the phase is neither PARTIDA nor FIM. Saga
	 * music is lowered every tick, and the track starts only at the destination or after 30
	 * corrente ticks.
	 */
	private static void musica(Sessao s, Minecraft mc, ViagemRoteiro.Fase fase) {
		if (!s.musica || s.faixa.isEmpty()) return;
		if (fase == ViagemRoteiro.Fase.PARTIDA || fase == ViagemRoteiro.Fase.FIM) return;
		try {
			DsMusicaCliente.abafar(DONO_SAGA, 0f, 0.4f);
			s.abafouSaga = true;
			if (!s.noDestino && s.ticksNaCorrente < 30) return;
			ResourceKey<Level> mundo = mc.f_91073_.m_46472_();
			// Restarts only if nothing is playing yet or the world changed since the last start.
			if (s.musicaTocando && mundo == s.mundoDaMusica) return;
			// The start offset is the script's offset for the track plus the real seconds since
			// entering the corrente.
			double agora = ViagemRoteiro.musicaDe(s.faixa, s.correnteS)
					+ (System.nanoTime() - s.correnteNanos) / 1e9;
			double fim = "dragonminez:cutscene.saga15_s29".equals(s.faixa) ? 91.0 : 0d;
			// The one track with a known 91 s end is not started within its last second.
			if (fim > 0d && agora >= fim - 1d) return;
			DsMusicaCliente.comando(ChampionsMusicaCenaApi.tocar(DONO_MUSICA, s.faixa, agora,
					fim, 0, 0, Math.max(0, Math.min(1, s.volume)),
					s.musicaTocando ? 3 : 12, 50, 0, 0));
			s.musicaTocando = true;
			s.mundoDaMusica = mundo;
		} catch (RuntimeException | LinkageError e) {
			LOG.warn("[ViagemBills] trilha: {}", e.toString());
		}
	}

	/**
	 * Guarda o input lateral e frontal para a cena e zera o movimento do jogador.
	 */
	@SubscribeEvent
	public static void entrada(MovementInputUpdateEvent e) {
		Sessao s = ativa;
		if (s == null || s.fim) return;
		Input in = e.getInput();
		s.lado = -in.f_108566_;
		s.cima = in.f_108567_;
		in.f_108567_ = 0f;
		in.f_108566_ = 0f;
		in.f_108568_ = false;
		in.f_108569_ = false;
		in.f_108570_ = false;
		in.f_108571_ = false;
		in.f_108572_ = false;
		in.f_108573_ = false;
	}

	/**
	 * Bloqueia as telas de carregamento durante a viagem.
	 */
	@SubscribeEvent
	public static void telas(ScreenEvent.Opening e) {
		Sessao s = ativa;
		if (s == null || s.fim) return;
		// Only these two screen types are cancelled, and only while a session is live.
		if (e.getNewScreen() instanceof ReceivingLevelScreen || e.getNewScreen() instanceof ProgressScreen) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
		// Marks the session as ended by the server so no request is sent, then clears all tracked
		// departures and the helper classes' state.
		if (ativa != null) {
			ativa.servidorEncerrou = true;
			terminar(ativa, true);
		}
		ativa = null;
		VISTAS.clear();
		ORIGENS.clear();
		nivelDasOrigens = null;
		WhisNpcCliente.soltar();
		WhisViagemOpcao.soltar();
		PlanetaBillsOferta.soltar();
	}

	@SubscribeEvent
	public static void clone(ClientPlayerNetworkEvent.Clone e) {
		Sessao s = ativa;
		if (s == null) return;
		// Ends the trip only when the old player was dead. A clone with a living old player keeps
		// the session running.
		if (e.getOldPlayer() != null && (e.getOldPlayer().m_21224_() || !e.getOldPlayer().m_6084_())) {
			terminar(s, true);
		}
	}

	/**
	 * A missing or non-boolean field reads as false.
	 */
	static boolean bool(JsonObject p, String campo) {
		try {
			return p.has(campo) && p.get(campo).getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * A missing or non-numeric field returns the given default.
	 */
	static double num(JsonObject p, String campo, double padrao) {
		try {
			return p.has(campo) ? p.get(campo).getAsDouble() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * A missing or non-string field reads as an empty string, which callers treat as absent.
	 */
	static String str(JsonObject p, String campo) {
		try {
			return p.has(campo) ? p.get(campo).getAsString() : "";
		} catch (RuntimeException e) {
			return "";
		}
	}
}
