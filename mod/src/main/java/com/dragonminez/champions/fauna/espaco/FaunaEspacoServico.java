package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.fauna.espaco.config.FaunaDesenhoConfig;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.dragonminez.champions.fauna.espaco.pop.Orcamento;
import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaServico;
import com.dragonminez.champions.fauna.espaco.rede.FaunaRede;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O servi\u00e7o da fauna espacial: registro no barramento do mod, ciclo de vida do motor e da
 * lista, eventos do jogo e as portas de operador (ligar, desligar, recarregar).
 *
 * <p>O tique s\u00f3 roda na dimens\u00e3o do espa\u00e7o; a lista s\u00f3 gira com a chave ligada, e a morte
 * s\u00f3 \u00e9 repassada ao motor com a chave ligada e para corpos da fauna.
 */
public final class FaunaEspacoServico {
	private FaunaEspacoServico() {}

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

	/**
	 * Set on server start and read from events and commands. Callers copy the value into a local
	 * before the null check, so a concurrent reset cannot null it between check and use.
	 */
	private static volatile Materializador materializador;
	private static volatile FaunaListaServico lista;
	private static volatile ServerLevel espaco;

	/** O motor vivo, ou null antes do servidor subir. */
	public static Materializador materializador() {
		return materializador;
	}

	public static Orcamento orcamento() {
		Materializador m = materializador;
		return m == null ? null : m.orcamento();
	}

	/** O mundo do espa\u00e7o onde o motor gira, ou null se ainda n\u00e3o girou. */
	public static ServerLevel espaco() {
		return espaco;
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Modulo {
		private Modulo() {}

		@SubscribeEvent
		public static void preparar(FMLCommonSetupEvent ev) {
			// Section defaults must exist before the config is read on server start.
			ev.enqueueWork(() -> {
				// A rede \u00e9 registrada no setup, antes de qualquer mundo subir.
				FaunaRede.registrar();
				FaunaEspacoConfig.padraoDaSecao("pop", Materializador::padraoSecao);
				FaunaEspacoConfig.padraoDaSecao("orcamento", Orcamento::padraoSecao);
				FaunaEspacoConfig.padraoDaSecao("nivel", FaunaNivel::padrao);
				FaunaEspacoConfig.padraoDaSecao("rede", FaunaListaServico::padraoSecao);
				FaunaDesenhoConfig.registrar();
			});
		}
	}

	@Mod.EventBusSubscriber(modid = "dragonminez")
	public static final class Jogo {
		private Jogo() {}

		@SubscribeEvent
		public static void subir(ServerAboutToStartEvent ev) {
			// A config \u00e9 lida ao subir o servidor, n\u00e3o no setup.
			String erro = FaunaEspacoConfig.carregar(FaunaEspacoConfig.arquivoPadrao());
			FaunaEspacoRastreio.reler();
			// Each server start gets a fresh motor and list; nothing carries over from the
			// previous run.
			materializador = Materializador.producao();
			lista = new FaunaListaServico();
			LOG.info("[FaunaEspaco] chave {}{}", FaunaEspacoChave.ligada() ? "LIGADA" : "desligada",
					erro.isEmpty() ? "" : " (config recusada)");
		}

		@SubscribeEvent
		public static void parar(ServerStoppingEvent ev) {
			Materializador m = materializador;
			if (m != null) m.limparTudo("parada");
			FaunaListaServico l = lista;
			if (l != null) l.esquecerTodos();
			// Cleared so that operator commands after the stop reach no client.
			espaco = null;
		}

		@SubscribeEvent
		public static void tique(TickEvent.LevelTickEvent ev) {
			// Once per tick, at the end, and only on the server side.
			if (ev.phase != TickEvent.Phase.END || ev.side.isClient()) return;
			if (!(ev.level instanceof ServerLevel nivel)) return;
			Materializador m = materializador;
			if (m == null || !noEspaco(nivel)) return;
			// espaco is only set by a tick in the space dimension. Until then apagarClientes and
			// enviarDesenhoNoEspaco do nothing.
			espaco = nivel;
			// O motor gira mesmo com a chave desligada; a lista s\u00f3 com ela ligada.
			m.tique(nivel);
			if (!FaunaEspacoChave.ligada()) return;
			FaunaListaServico l = lista;
			if (l != null) l.tique(nivel, m.orcamento().modoReduzido());
		}

		/**
		 * A morte real de um corpo da fauna. O descarte por aus\u00eancia n\u00e3o \u00e9 evento de morte,
		 * ent\u00e3o n\u00e3o passa por aqui.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void morte(net.minecraftforge.event.entity.living.LivingDeathEvent ev) {
			if (ev.isCanceled() || !FaunaEspacoChave.ligada()) return;
			if (ev.getEntity().m_9236_().m_5776_()) return;
			if (!FaunaEspacoEntidades.ehFauna(ev.getEntity())) return;
			Materializador m = materializador;
			if (m != null) m.morreu(ev.getEntity(), ev.getSource(), System.currentTimeMillis());
		}

		@SubscribeEvent
		public static void saiu(PlayerEvent.PlayerLoggedOutEvent ev) {
			if (!(ev.getEntity() instanceof ServerPlayer p)) return;
			// Player state is dropped from the network, motor and list so it does not outlive the
			// session.
			FaunaRede.esquecer(p.m_20148_());
			Materializador m = materializador;
			if (m != null) m.esquecer(p.m_20148_());
			FaunaListaServico l = lista;
			if (l != null) l.esquecer(p.m_20148_());
		}

		/** O desenho s\u00f3 viaja para quem est\u00e1 no espa\u00e7o, e s\u00f3 com a chave ligada. */
		@SubscribeEvent
		public static void entrou(PlayerEvent.PlayerLoggedInEvent ev) {
			if (ev.getEntity() instanceof ServerPlayer p) enviarDesenho(p);
		}

		@SubscribeEvent
		public static void trocouDeMundo(PlayerEvent.PlayerChangedDimensionEvent ev) {
			if (!(ev.getEntity() instanceof ServerPlayer p)) return;
			// A lista do jogador n\u00e3o atravessa a troca de mundo.
			FaunaListaServico l = lista;
			if (l != null) l.esquecer(p.m_20148_());
			enviarDesenho(p);
		}

		@SubscribeEvent
		public static void comandos(RegisterCommandsEvent ev) {
			FaunaEspacoComandos.registrar(ev.getDispatcher());
		}
	}

	/** Est\u00e1 no espa\u00e7o: gravidade zero e a dimens\u00e3o que a config declarou. */
	private static boolean noEspaco(ServerLevel nivel) {
		// Both conditions are required: zero gravity alone is not enough, and the dimension id
		// must equal the config string exactly.
		return SpaceZeroGravity.inSpace(nivel)
				&& nivel.m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension);
	}

	private static void enviarDesenho(ServerPlayer p) {
		if (FaunaEspacoChave.ligada() && noEspaco(p.m_284548_())) {
			FaunaRede.evento(p, FaunaDesenhoConfig.evento());
		}
	}

	/** Manda o desenho a todos que j\u00e1 est\u00e3o no espa\u00e7o. */
	private static void enviarDesenhoNoEspaco() {
		ServerLevel nivel = espaco;
		if (nivel == null || nivel.m_6907_().isEmpty()) return;
		FaunaEventoS2C evento = FaunaDesenhoConfig.evento();
		for (ServerPlayer p : nivel.m_6907_()) FaunaRede.evento(p, evento);
	}

	/** Limpa motor, lista e clientes sem mexer na chave. */
	private static void desligarSemMexerNaChave() {
		Materializador m = materializador;
		if (m != null) m.limparTudo("chave");
		FaunaListaServico l = lista;
		if (l != null) l.esquecerTodos();
		apagarClientes();
	}

	/* =====================================================================
	 * As portas de operador.
	 * ===================================================================== */

	/** Desliga a chave e apaga tudo na hora. */
	public static String desligar() {
		// The switch goes off first, so from here on the list no longer ticks and deaths are no
		// longer passed to the motor.
		FaunaEspacoChave.definir(false);
		Materializador m = materializador;
		if (m != null) m.limparTudo("chave");
		FaunaListaServico l = lista;
		if (l != null) l.esquecerTodos();
		apagarClientes();
		// Read after limparTudo, so this reports what remains after cleanup.
		return "desligada; " + (m == null ? "motor parado" : m.corpos() + " corpos no mundo");
	}

	public static String ligar() {
		// O veto da JVM prevalece sobre o comando.
		if (FaunaEspacoChave.vetadaNaJvm()) return "a JVM veta (-Ddragonminez.champions.faunaEspaco=false): segue desligada";
		FaunaEspacoChave.definir(true);
		// A lista recome\u00e7a vazia ao ligar.
		FaunaListaServico l = lista;
		if (l != null) l.esquecerTodos();
		// Quem j\u00e1 est\u00e1 no espa\u00e7o recebe o desenho sem precisar entrar de novo.
		enviarDesenhoNoEspaco();
		return "ligada";
	}

	/** Recarrega a config e aplica a mudan\u00e7a da chave. */
	public static String recarregar() {
		// The state before the reload is captured so that an on/off transition can be detected.
		boolean antes = FaunaEspacoChave.ligada();
		// Erro de leitura mant\u00e9m a \u00faltima config v\u00e1lida.
		String erro = FaunaEspacoConfig.recarregar();
		if (!erro.isEmpty()) return "recusado, segue o último válido: " + erro;
		if (antes && !FaunaEspacoChave.ligada()) desligarSemMexerNaChave();
		// Ligada pela config: a lista recome\u00e7a vazia, como em ligar().
		if (!antes && FaunaEspacoChave.ligada()) {
			FaunaListaServico l = lista;
			if (l != null) l.esquecerTodos();
		}
		// Sent after any successful reload while on, so design changes reach clients even when the
		// switch itself did not change.
		if (FaunaEspacoChave.ligada()) enviarDesenhoNoEspaco();
		String avisos = FaunaEspacoConfig.ultimosAvisos();
		return "ok; chave " + (FaunaEspacoChave.ligada() ? "ligada" : "desligada")
				+ (avisos.isEmpty() ? "" : "; avisos: " + avisos);
	}

	private static void apagarClientes() {
		ServerLevel s = espaco;
		if (s == null) return;
		// One timestamp is shared by every client in the same shutdown.
		long agora = System.currentTimeMillis();
		for (ServerPlayer p : s.m_6907_()) FaunaRede.desligarCliente(p, agora);
	}
}
