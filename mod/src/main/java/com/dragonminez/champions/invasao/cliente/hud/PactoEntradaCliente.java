package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicClient;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entrada do Pacto no cliente: transforma o uso de item sobre um jogador mirado
 * em intentos ("gesto", "segurando", "soltou") enviados ao servidor.
 *
 * <p>Leitura de estado via JSON cru ({@link InvasaoHudDados}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PactoEntradaCliente {

	/** Intervalo mínimo entre renovações de "segurando". */
	private static final long RENOVAR_MS = 200L;

	/** UUID do jogador alvo da sessão de pacto iniciada por este cliente. */
	private static UUID pressionado;

	/**
	 * {@code true} entre o primeiro clique aceito e a soltura do botão de uso;
	 * enquanto isso, novos disparos de uso são consumidos.
	 */
	private static boolean capturado;

	/**
	 * Indica que o alvo já era aliado no clique. Só esta sessão renova
	 * "segurando" e pode mandar {@code "soltou"}.
	 */
	private static boolean romper;

	/**
	 * Time of the last "gesto" or "segurando" sent, in agoraMs units.
	 */
	private static long enviado;

	private PactoEntradaCliente() {
	}

	/**
	 * Inicia a sessão de pacto ao usar item com a mão principal mirando um
	 * jogador válido. O disparo é consumido para não balançar o braço nem
	 * acionar o uso normal.
	 */
	@SubscribeEvent
	public static void clicarPacto(InputEvent.InteractionKeyMappingTriggered e) {
		var mc = Minecraft.m_91087_();

		if (e.isUseItem() && disponivel(mc)) {
			// Once a session is captured, every use trigger is swallowed, including off-hand ones,
			// until the button is released.
			if (capturado) {
				consumir(e);
				return;
			}
			if (e.getHand() != InteractionHand.MAIN_HAND) return;

			var alvo = InvasaoHud.mirarJogador(mc, alcance());
			// With no aimed player, the trigger is not consumed and normal item use proceeds.
			if (alvo == null) return;

			// Valida o alvo com os dados já recebidos pela HUD.
			String uuid = alvo.m_20148_().toString();
			var voce = InvasaoHudDados.voce(InvasaoCliente.voce());
			if (voce.marcado || voce.marcados.contains(uuid)) return;

			var aliadoAlvo = voce.pacto.stream()
				.filter(aliado -> aliado.uuid().equals(uuid))
				.findFirst()
				.orElse(null);
			// A fallen, distant or traitor ally starts no session and leaves the click to normal
			// use.
			if (aliadoAlvo != null
				&& (aliadoAlvo.caido() || aliadoAlvo.longe() || aliadoAlvo.traidor())) {
				return;
			}

			capturado = true;
			pressionado = alvo.m_20148_();
			// An existing ally gets a renewable "segurando" session; any other target gets a
			// single "gesto".
			romper = aliadoAlvo != null;
			consumir(e);
			enviar(romper ? "segurando" : "gesto", pressionado);
			enviado = agoraMs();
		}
	}

	@SubscribeEvent
	public static void manterPacto(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		if (!capturado) return;

		var mc = Minecraft.m_91087_();
		// A sessão termina quando o botão de uso é solto ou a invasão deixa de estar ativa.
		boolean botaoSolto = !mc.f_91066_.f_92095_.m_90857_();
		boolean online = InvasaoCliente.ativo();
		// capturado is cleared first so the next use click can start a new session.
		if (!online || botaoSolto) {
			capturado = false;
			// "soltou" is skipped when the invasion is no longer active.
			soltar(online);
			return;
		}
		// After an early release, capturado stays true with no target, so use clicks are still
		// swallowed until the physical release.
		if (pressionado == null) return;
		if (!disponivel(mc)) {
			soltar(true);
			return;
		}
		// Só a sessão com aliado é renovada.
		if (!romper) return;

		long agora = agoraMs();
		// With a 200 ms interval and client ticks of about 50 ms, renewals go out roughly every
		// fourth tick.
		if (agora - enviado < RENOVAR_MS) return;
		// Reconfirma que o mesmo jogador continua na mira; senão encerra a sessão.
		var mira = InvasaoHud.mirarJogador(mc, alcance());
		if (mira == null || !pressionado.equals(mira.m_20148_())) {
			soltar(true);
			return;
		}

		enviar("segurando", pressionado);
		enviado = agoraMs();
	}

	@SubscribeEvent
	public static void sairPacto(ClientPlayerNetworkEvent.LoggingOut e) {
		capturado = false;
		// Logging out sends no "soltou"; it only resets local state.
		soltar(false);
	}

	/**
	 * Alcance anunciado pelo servidor, com 6.0 como padrão para valores
	 * ausentes, negativos ou não finitos.
	 */
	static double alcance() {
		double valor = InvasaoHudDados.d(InvasaoCliente.estado(), "pactoAlcance", 6.0D);
		// NaN, infinities and negatives fall back to 6.0, while 0.0 is kept.
		return Double.isFinite(valor) && valor >= 0.0D ? valor : 6.0D;
	}

	/**
	 * Exige invasão ativa, jogador e mundo presentes, nenhuma tela aberta,
	 * jogador fora do modo espectador, a tecla do atalho pressionada e nenhuma
	 * cinemática ocultando a HUD.
	 */
	private static boolean disponivel(Minecraft mc) {
		return InvasaoCliente.ativo()
			&& mc.f_91074_ != null
			&& mc.f_91073_ != null
			&& mc.f_91080_ == null
			&& !mc.f_91074_.m_5833_()
			&& mc.f_91066_.f_92090_.m_90857_()
			&& !ChampionsCinematicClientState.isLocalHudHidden()
			&& !GalacticCinematicClient.presenting();
	}

	/** Cancela o disparo e desliga o balanço do braço. */
	private static void consumir(InputEvent.InteractionKeyMappingTriggered e) {
		e.setSwingHand(false);
		e.setCanceled(true);
	}

	/**
	 * Encerra a referência ao alvo e emite "soltou" apenas pela sessão com
	 * aliado e quando ainda conectado.
	 */
	private static void soltar(boolean online) {
		if (romper && online) enviar("soltou", pressionado);
		pressionado = null;
		romper = false;
	}

	private static void enviar(String acao, UUID alvo) {
		var dados = new JsonObject();
		if (alvo != null) {
			dados.addProperty("alvo", alvo.toString());
		}
		InvasaoCliente.enviar(acao, dados);
	}

	private static long agoraMs() {
		// nanoTime is monotonic, so only differences between these values are meaningful.
		return System.nanoTime() / 1_000_000L;
	}
}
