package com.dragonminez.champions.armas.fluxo.cliente;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.cliente.ArmasPrevisao;
import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsCombatInput;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entrada de ataque das armas do fluxo: decide quando o clique do jogador local reclama um ataque
 * pelo {@link ChampionsCombatInput#claimAttack}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasFluxoEntrada {

	private ArmasFluxoEntrada() {
	}

	/** Janela máxima, em ms, do toque de RMB que vale como agarre no estilo iai. */
	public static final long IAI_TOQUE_MS = 120L;

	/** Verdadeiro enquanto {@link #reclama} chama {@code claimAttack}. */
	private static boolean armado;

	public static boolean armado() {
		return armado;
	}

	/** Estado do RMB no tick anterior e momento em que foi apertado (-1 se solto). */
	private static boolean rmbAntes;
	private static long rmbDesde = -1L;

	/** Marca o momento em que o RMB começou a ser apertado. */
	@SubscribeEvent
	public static void aoTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		// The press time is recorded only on the tick where RMB goes from up to down.
		boolean rmb = KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
		if (rmb && !rmbAntes) {
			rmbDesde = System.currentTimeMillis();
		}
		if (!rmb) {
			// The press time is reset when RMB is released, so the iai tap window starts over on
			// every new press.
			rmbDesde = -1L;
		}
		rmbAntes = rmb;
	}

	/**
	 * Reclama o ataque para o jogador com arma do fluxo. Fora de sessão de combate, só com ALT ou RMB
	 * apertado e se o estado do lutador permite.
	 */
	public static boolean reclama(LocalPlayer player) {
		// A player without a family never claims an attack.
		if (player == null || ArmasFluxo.familia(player) == null) {
			return false;
		}
		Minecraft mc = Minecraft.m_91087_();
		boolean sessao = ChampionsCombatClientState.isLocalParticipant();
		long janela = mc.m_91268_().m_85439_();
		// 342 e 346: ALT esquerdo e direito
		boolean alt = InputConstants.m_84830_(janela, 342) || InputConstants.m_84830_(janela, 346);
		boolean rmb = KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
		// Inside a combat session, no key or state check is made.
		if (sessao) {
			// em sessão de combate, reclama direto
		} else if (alt || rmb) {
			// RMB sem ALT é agarre
			if (!estadoPermite(rmb && !alt)) {
				return false;
			}
		} else {
			return false;
		}
		// armado is true only while claimAttack runs. finally resets it even if the claim throws.
		armado = true;
		try {
			return ChampionsCombatInput.claimAttack(player);
		} finally {
			armado = false;
		}
	}

	/** Consulta o estado previsto do lutador local; sem previsão disponível, permite. */
	static boolean estadoPermite(boolean viaRmb) {
		Lutador lutador;
		try {
			lutador = ArmasPrevisao.local();
		} catch (RuntimeException | LinkageError falha) {
			// If the prediction fails or is missing, the claim is allowed.
			return true;
		}
		if (lutador == null) {
			return true;
		}
		boolean iai = false;
		try {
			iai = "iai".equals(ArmasCliente.mecanica(ArmasCliente.estiloAtivoServidor()));
		} catch (RuntimeException | LinkageError e) {
		}
		// no estilo iai, o agarre só vale com um toque curto de RMB
		if (viaRmb && iai) {
			// If RMB is not down, desde becomes Long.MAX_VALUE and the check fails. Example:
			// pressed at 1000 and now 1100 gives 100, which passes. At 1150 it gives 150, which
			// fails.
			long desde = rmbDesde < 0L ? Long.MAX_VALUE : System.currentTimeMillis() - rmbDesde;
			if (desde > IAI_TOQUE_MS) {
				return false;
			}
		}
		return permite(lutador.estado);
	}

	/** Estados do lutador que aceitam o ataque. */
	public static boolean permite(int estado) {
		// Only states 0, 4, 7 and 14 accept the attack.
		return estado == 0 || estado == 4 || estado == 7 || estado == 14;
	}
}
