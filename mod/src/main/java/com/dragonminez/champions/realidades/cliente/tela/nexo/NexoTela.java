/*
 * Runs the client-side, non-pausing screen where the player picks one Nexo card. The static field
 * `atual` holds the current offer. `receber` builds or updates it from server choice packets and
 * opens the screen, while `estado` and the client tick decide when to drop it and close. Each
 * frame, NexoPintor draws the offer and returns the clickable targets, which hover, click and key
 * handling test on the next frame and turn into choose or swap requests to the server. Escape
 * records the offer's key so it is not reopened.
 */
package com.dragonminez.champions.realidades.cliente.tela.nexo;

import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Tela de escolha do Nexo. Não pausa o jogo.
 * <p>Recebe {@code RealidadesEscolhaS2C} e {@code RealidadesEstadoS2C}, abre/fecha a tela e detecta
 * hover/clique; o desenho fica a cargo do {@link NexoPintor}.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NexoTela extends Screen {

	/**
	 * Shared by every screen instance; null means no offer is pending.
	 */
	private static NexoPintor.Estado atual;
	/**
	 * Key of the offer dismissed with Escape; `abrirSePuder` refuses to reopen while
	 * `chave(atual)` matches it, and a new offer resets it.
	 */
	private static String dispensada = "";
	/**
	 * Once true, any non-NEXO state packet ends the offer.
	 */
	private static boolean viuNexo;
	/**
	 * Countdown second that last played a sound, so each of the final three seconds plays only
	 * once.
	 */
	private static long ultimoSegundo = -1L;

	/**
	 * Targets from the last draw; before the first frame it is empty, so clicks hit nothing.
	 */
	private List<VistaRl.Alvo> alvos = List.of();
	private String hoverAntes;

	private NexoTela() {
		super(Component.m_237115_("realidades.ui.nexo.titulo"));
	}

	public static void receber(RealidadesEscolhaS2C p) {
		if (p == null) return;
		long agora = System.currentTimeMillis();
		// A positive server deadline is converted to the local clock; otherwise an update for the
		// same climb keeps its deadline, and a new offer gets 25 s from now.
		long prazo = p.prazoMs > 0L ? RealidadesDados.local(p.prazoMs)
				: (atual != null && atual.escolha != null && atual.escolha.subida.equals(p.subida)
						? atual.prazoLocal : agora + 25_000L);

		// Same climb, no pick yet and same next reality means the packet updates the offer in
		// place, keeping `abriu` and therefore the dismissal key.
		boolean mesma = atual != null && atual.escolha != null
				&& atual.escolha.subida.equals(p.subida) && !atual.escolheu()
				&& atual.escolha.proximaRealidade.equals(p.proximaRealidade);

		// An empty option list withdraws the offer.
		if (p.opcoes.isEmpty()) {
			fecharTela();
			atual = null;
			return;
		}
		if (mesma) {
			// Changed cards keep the old set in `anterior` with `trocaEm` and play the swap sound.
			if (!iguais(atual.escolha, p)) {
				atual.anterior = atual.escolha;
				atual.trocaEm = agora;
				SonsRl.tocar("troca");
			}
			atual.escolha = p;
			atual.trocaPedida = false;
			atual.prazoLocal = prazo;
			// Clamps focus to the new count, e.g. focus 2 with two options becomes 1; -1 stays -1.
			atual.foco = Math.min(atual.foco, p.opcoes.size() - 1);
		} else {
			NexoPintor.Estado e = new NexoPintor.Estado();
			e.escolha = p;
			e.abriu = agora;
			e.prazoLocal = prazo;
			// Floored at 1000 ms even when the deadline has already passed.
			e.prazoTotal = Math.max(1000L, prazo - agora);
			atual = e;
			viuNexo = RealidadesDados.fase() == FaseSubida.NEXO;
			dispensada = "";
			ultimoSegundo = -1L;
		}
		abrirSePuder();
	}

	public static void estado(RealidadesEstadoS2C p) {
		if (atual == null || p == null) return;
		FaseSubida f = FaseSubida.de(p.fase);
		if (f == FaseSubida.NEXO) {
			viuNexo = true;
			return;
		}
		long agora = System.currentTimeMillis();
		// True only when the packet names a non-empty climb different from the offer's.
		boolean outraSubida = atual.escolha != null && !p.subida.isEmpty() && !p.subida.equals(atual.escolha.subida);
		// Any of these conditions ends the offer, including any non-NEXO state more than 3 s after
		// opening.
		if ((viuNexo || outraSubida || f == FaseSubida.NENHUMA || f.fim() || agora - atual.abriu > 3000L)) {
			// A pick made under 450 ms ago survives so its feedback can show.
			if (atual.escolheu() && agora - atual.escolhidaEm < 450L) return;
			atual = null;
			fecharTela();
		}
	}

	/**
	 * Compares options pairwise in order, so the same cards reordered count as a change.
	 */
	private static boolean iguais(RealidadesEscolhaS2C a, RealidadesEscolhaS2C b) {
		if (a.opcoes.size() != b.opcoes.size()) return false;
		for (int i = 0; i < a.opcoes.size(); i++)
			if (!a.opcoes.get(i).equals(b.opcoes.get(i))) return false;
		return true;
	}

	/**
	 * Includes the opening time, so a fresh offer for the same climb gets a new key.
	 */
	private static String chave(NexoPintor.Estado e) { return e.escolha.subida + "|" + e.abriu; }

	private static void abrirSePuder() {
		Minecraft mc = Minecraft.m_91087_();
		if (atual == null || mc.f_91074_ == null) return;
		if (chave(atual).equals(dispensada)) return;
		if (mc.f_91080_ instanceof NexoTela) return;
		// Opens only over no screen or over chat, never replacing another screen.
		if (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen) {
			mc.m_91152_(new NexoTela());
		}
	}

	private static void fecharTela() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ instanceof NexoTela) mc.m_91152_(null);
	}

	@SubscribeEvent
	public static void tique(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || atual == null) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) { atual = null; return; }
		long agora = System.currentTimeMillis();

		if (atual.escolheu()) {
			// After a pick the screen closes 450 ms later; the state is cleared here only once
			// NEXO was seen and has ended.
			if (agora - atual.escolhidaEm >= 450L) {
				fecharTela();
				if (RealidadesDados.fase() != FaseSubida.NEXO && viuNexo) atual = null;
			}
			return;
		}
		// Gives up 4 s after the local deadline.
		if (agora > atual.prazoLocal + 4000L) {
			fecharTela();
			atual = null;
			return;
		}
		if (mc.f_91080_ == null) abrirSePuder();

		if (mc.f_91080_ instanceof NexoTela) {
			long restante = atual.prazoLocal - agora;
			// Ceiling division: 2001 ms gives 3, 2000 ms gives 2.
			long seg = (restante + 999L) / 1000L;
			if (restante > 0L && seg <= 3 && seg != ultimoSegundo) {
				ultimoSegundo = seg;
				SonsRl.tocar("contagem");
			}
		}
	}

	@Override public boolean m_7043_() { return false; }

	@Override public void m_280273_(GuiGraphics g) { /* sem fundo padrão */ }

	/** Fator uniforme de escala: a tela inteira é renderizada num espaço virtual (em px GUI). */
	private float escala() {
		// Never enlarges: 1280x720 gives 1, 480x270 gives 0.75.
		return Math.min(1.0F, Math.min(this.f_96543_ / 640.0F, this.f_96544_ / 360.0F));
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		if (atual == null) { m_7379_(); return; }
		long agora = System.currentTimeMillis();
		float s = escala();
		// Virtual size, e.g. 480 / 0.75 = 640.
		int VW = Math.round(this.f_96543_ / s);
		int VH = Math.round(this.f_96544_ / s);
		// Hover em coordenadas virtuais (a mesma célula que o clique usa), sem arredondar para inteiro:
		float cmx = mx / s;
		float cmy = my / s;
		String id = alvoEm(cmx, cmy);
		if (id != null && !id.equals(hoverAntes)) SonsRl.tocar("hover");
		hoverAntes = id;
		// Hovering a card moves keyboard focus to it; the prefix is 11 characters long, so the
		// rest is the index.
		if (id != null && id.startsWith("nexo:carta:")) atual.foco = Integer.parseInt(id.substring(11));

		g.m_280168_().m_85836_();
		g.m_280168_().m_85841_(s, s, 1F);
		this.alvos = NexoPintor.desenhar(new PincelRlGui(g, s, agora),
				TextosMc.INSTANCIA, VW, VH, atual, agora, id);
		g.m_280168_().m_85849_();
	}

	private String alvoEm(double cmx, double cmy) {
		String hit = null;
		// The last matching target wins, so targets later in the list take precedence.
		for (VistaRl.Alvo a : alvos) if (a.dentro(cmx, cmy)) hit = a.id();
		return hit;
	}

	private void escolher(int idx) {
		NexoPintor.Estado e = atual;
		// Ignored after a pick or when out of range, e.g. key 3 with two options.
		if (e == null || e.escolheu() || e.escolha == null || idx < 0 || idx >= e.n()) return;
		e.escolhida = idx;
		e.escolhidaEm = System.currentTimeMillis();
		RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.ESCOLHER_PROTOTIPO, "", idx, 0));
		SonsRl.tocar("escolha");
		SonsRl.tocar("estilhaco");
	}

	private void trocar() {
		NexoPintor.Estado e = atual;
		// A pending request stays blocked until the next `receber` clears `trocaPedida`.
		if (e == null || e.escolheu() || e.trocaPedida || e.escolha == null || e.escolha.trocasRestantes <= 0) {
			SonsRl.tocar("erro");
			return;
		}
		e.trocaPedida = true;
		RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.TROCAR_CARTAS, "", 0, 0));
		SonsRl.tocar("clique");
	}

	@Override
	public boolean m_6375_(double mx, double my, int btn) {
		if (atual == null) return super.m_6375_(mx, my, btn);
		if (btn == 0) {
			float s = escala();
			String id = alvoEm(mx / s, my / s);
			// Clicks outside every target fall through to the default handling.
			if (id == null) return super.m_6375_(mx, my, btn);
			if (id.startsWith("nexo:carta:")) escolher(Integer.parseInt(id.substring(11)));
			else if (id.equals("nexo:trocar")) trocar();
			else if (id.equals("nexo:pegar")) escolher(atual.foco);
			return true;
		}
		return super.m_6375_(mx, my, btn);
	}

	@Override
	public boolean m_7933_(int key, int scan, int mod) {
		NexoPintor.Estado e = atual;
		if (e != null && !e.escolheu()) {
			if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) { escolher(key - GLFW.GLFW_KEY_1); return true; }
			if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_3) { escolher(key - GLFW.GLFW_KEY_KP_1); return true; }
			if (key == GLFW.GLFW_KEY_R) { trocar(); return true; }
			if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
				int n = e.n();
				if (n > 0) {
					// With no focus, Left jumps to the last card and Right to the first; otherwise
					// focus wraps, e.g. 0 with Left and three cards becomes 2.
					e.foco = e.foco < 0 ? (key == GLFW.GLFW_KEY_LEFT ? n - 1 : 0)
							: Math.floorMod(e.foco + (key == GLFW.GLFW_KEY_LEFT ? -1 : 1), n);
					SonsRl.tocar("hover");
				}
				return true;
			}
			if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) && e.foco >= 0) {
				escolher(e.foco);
				return true;
			}
		}
		// Escape dismisses the offer even after a pick.
		if (key == GLFW.GLFW_KEY_ESCAPE && e != null) { dispensada = chave(e); m_7379_(); return true; }
		return super.m_7933_(key, scan, mod);
	}
}
