package com.dragonminez.champions.torneio.cliente.anim;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.cliente.tela.ChaveTela;
import com.dragonminez.champions.torneio.cliente.tela.TransicaoPintor;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.rede.TorneioTransicaoS2C;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Roda a animação de transição da chave que chega do servidor: uma por vez, na ordem da fila,
 * desenhada por cima da tela ou do HUD, com os seus sons e o pulo por tecla ou clique.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransicaoControle {
	private TransicaoControle() {
	}

	/** A transição em curso e o seu estado de desenho. */
	private static TorneioTransicaoS2C atual;
	private static TransicaoPintor.Estado est;
	private static ChaveIndice indice;
	private static long inicio;
	private static boolean somFase;
	private static boolean[] somGrupo = new boolean[0];
	// Em que metade da chave fica a minha partida: 0 = de cima (ou sem partida minha), 1 = de baixo.
	private static int bloco;

	/** Chegou uma transição: começa a próxima da fila, salvo se já houver uma rodando. */
	public static void chegou(TorneioTransicaoS2C p) {
		// Always starts from the head of the client queue, so transitions play in arrival order.
		// One that arrives mid-animation waits for terminar.
		if (atual == null) iniciar(TorneioClienteEstado.proximaTransicao());
	}

	private static void iniciar(TorneioTransicaoS2C p) {
		if (p == null) return;
		atual = p;
		indice = new ChaveIndice(p.chave());
		// {@code deRodada < 0} é o sorteio: a animação vai até a primeira rodada.
		int para = p.deRodada() < 0 ? 0 : p.paraRodada();
		est = TransicaoPintor.montar(indice, p.deRodada(), para, reduzido());
		// Wall-clock start, and t() measures from it. The animation keeps its pace across frame
		// drops.
		inicio = System.currentTimeMillis();
		somFase = false;
		// One flag per group in the timeline, so each group's sound plays once.
		somGrupo = new boolean[est.linha().grupos()];
		int[] meu = indice.minhaPosicao();
		// Lower half when my match index is in the second half of its round. In a round of 4
		// matches, indexes 2 and 3 give 1. The final round always gives 0.
		bloco = meu != null && meu[0] < indice.rodadas - 1 && meu[1] >= indice.partidas(meu[0]) / 2 ? 1 : 0;
	}

	/** Se o movimento reduzido está ligado; falso se a configuração não puder ser lida. */
	private static boolean reduzido() {
		try {
			return FightCamera.reducedMotion();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Encerra a transição em curso, aplica a chave que ela trazia, tira-a da fila e começa a
	 * próxima, se houver.
	 */
	private static void terminar(boolean pulou) {
		TorneioTransicaoS2C p = atual;
		// State is cleared before applying and starting the next, so iniciar can fill it again and
		// ativa() is false meanwhile.
		atual = null;
		est = null;
		indice = null;
		if (p == null) return;
		// The key is applied on every ending, including skipped or interrupted ones.
		TorneioClienteEstado.aceitarChaveDaTransicao(p);
		// Only pops the head if it is still this transition, so a queue changed meanwhile keeps
		// its head.
		if (TorneioClienteEstado.proximaTransicao() == p) TorneioClienteEstado.consumirTransicao();
		// Chains into the next queued transition. With an empty queue nothing starts.
		iniciar(TorneioClienteEstado.proximaTransicao());
	}

	public static boolean ativa() {
		return atual != null;
	}

	private static long t() {
		return System.currentTimeMillis() - inicio;
	}

	// ---------------------------------------------------------------- o relógio da transição
	@SubscribeEvent
	public static void passo(TickEvent.RenderTickEvent e) {
		// Runs once per frame, at the start of rendering.
		if (e.phase != TickEvent.Phase.START || atual == null) return;
		Minecraft mc = Minecraft.m_91087_();
		// No player means the world is gone. Ending still applies the key and clears the queue
		// head.
		if (mc.f_91074_ == null) {
			terminar(false);
			return;
		}
		// Uma partida em andamento encerra a transição.
		PartidaVista pv = TorneioClienteEstado.partida();
		// Phase 6 does not interrupt, while every other phase from 1 up does.
		if (pv != null && pv.fase() >= 1 && pv.fase() != 6) {
			terminar(false);
			return;
		}
		if (mc.f_91080_ == null && mc.f_91066_.f_92062_) {
			terminar(false);
			return;
		}
		// Uma cena que ocupa a tela também a encerra.
		if (cenaNaTela()) {
			terminar(false);
			return;
		}
		long t = t();
		est.t(t);
		// The phase sound plays on the first frame only.
		if (!somFase) {
			somFase = true;
			TorneioSons.tocar(TorneioSons.CHAVE_FASE);
		}
		// O som de cada grupo toca uma vez, no instante marcado na linha do tempo.
		for (int g = 0; g < somGrupo.length; g++) {
			if (!somGrupo[g] && t >= est.linha().somGrupo(g)) {
				somGrupo[g] = true;
				TorneioSons.tocar(TorneioSons.CHAVE_AVANCO);
			}
		}
		// Reaching the end takes the same path as a skip.
		if (est.linha().fim(t)) terminar(false);
	}

	/** Se uma cena ocupa a tela; falso se isso não puder ser consultado. */
	private static boolean cenaNaTela() {
		try {
			return ChampionsPlayerBarsEvent.sceneOwnsScreen();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	// ----------------------------------------------------------------------------- a pintura
	/** O estado de desenho da transição, se ela for do torneio dado; senão {@code null}. */
	public static TransicaoPintor.Estado estadoPara(int torneioId) {
		return atual != null && atual.chave().torneioId() == torneioId ? estado() : null;
	}

	/**
	 * Requires a running transition. Every caller checks atual first.
	 */
	private static TransicaoPintor.Estado estado() {
		TransicaoPintor.Estado e = est;
		e.t(t());
		e.meuConfronto = atual.meuConfronto();
		e.minhaChamadaMs = atual.minhaChamadaMs();
		e.servidorAgora = TorneioClienteEstado.servidorAgora();
		e.bloco = bloco;
		return e;
	}

	/** Se a tela aberta é a chave do próprio torneio da transição, que a desenha por conta própria. */
	private static boolean naPropriaTela(Minecraft mc) {
		return mc.f_91080_ instanceof ChaveTela ct
				&& atual != null && ct.torneioId == atual.chave().torneioId();
	}

	/** Desenha a transição por cima de qualquer tela que não seja a da própria chave. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void porCimaDaTela(ScreenEvent.Render.Post e) {
		Minecraft mc = Minecraft.m_91087_();
		if (atual == null || naPropriaTela(mc)) return;
		desenhar(e.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
	}

	/** Desenha a transição no HUD quando nenhuma tela está aberta. */
	public static void desenharHud(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
		Minecraft mc = Minecraft.m_91087_();
		if (atual == null || mc.f_91080_ != null) return;
		desenhar(g, w, h);
	}

	private static void desenhar(GuiGraphics g, int w, int h) {
		TransicaoPintor.Estado e = estado();
		e.fundo = true;
		// Desenha bem à frente do que já está na tela.
		g.m_280168_().m_85836_();
		// Moves 500 units toward the viewer so the overlay sits over the screen's own drawing.
		g.m_280168_().m_252880_(0, 0, 500);
		try {
			PincelGui p = new PincelGui(g, 1f, System.currentTimeMillis());
			TransicaoPintor.desenhar(p, TextosMc.INSTANCIA, new int[]{0, 0, w, h}, e);
			p.descarregar();
		} finally {
			g.m_280168_().m_85849_();
		}
	}

	// ------------------------------------------------------------------------------ o pulo
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void teclaNaTela(ScreenEvent.KeyPressed.Pre e) {
		Minecraft mc = Minecraft.m_91087_();
		if (atual == null) return;
		// ESC na própria tela da chave segue para ela.
		if (naPropriaTela(mc) && e.getKeyCode() == 256) return;
		// Qualquer outra tecla é engolida, e só pula quando a linha do tempo deixa.
		e.setCanceled(true);
		if (est.linha().podePular(t())) terminar(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void cliqueNaTela(ScreenEvent.MouseButtonPressed.Pre e) {
		if (atual == null) return;
		// Clicks are always swallowed while a transition runs, even when skipping is not yet
		// allowed.
		e.setCanceled(true);
		if (est.linha().podePular(t())) terminar(true);
	}

	/** Sem tela aberta, uma tecla pressionada pula a transição quando permitido. */
	@SubscribeEvent
	public static void teclaNoJogo(InputEvent.Key e) {
		Minecraft mc = Minecraft.m_91087_();
		// Only the press action counts, so repeats and releases never skip.
		if (atual == null || mc.f_91080_ != null || e.getAction() != GLFW.GLFW_PRESS) return;
		if (est.linha().podePular(t())) terminar(true);
	}

	@SubscribeEvent
	public static void cliqueNoJogo(InputEvent.MouseButton.Pre e) {
		Minecraft mc = Minecraft.m_91087_();
		if (atual == null || mc.f_91080_ != null || e.getAction() != GLFW.GLFW_PRESS) return;
		// Clicks in the world are swallowed so they do not act in the game during the transition.
		e.setCanceled(true);
		if (est.linha().podePular(t())) terminar(true);
	}

	/** Ao desconectar, descarta a transição em curso. */
	@SubscribeEvent
	public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
		// Drops the transition without terminar, so its key is not applied and the queue is left
		// untouched.
		atual = null;
		est = null;
		indice = null;
	}
}
