package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Leitura das teclas de voo sobre o estado fisico do teclado, com bordas de aperto por tecla
 * e um dono para o Ctrl (voo ou tecnicas).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooTeclas {
	/** Estado das teclas de voo num tick: teclas seguradas e bordas de aperto. */
	public record Leitura(boolean w, boolean s, boolean a, boolean d, boolean espaco, boolean shift, boolean ctrl,
	                      boolean bordaW, boolean bordaS, boolean bordaA, boolean bordaD, boolean bordaEspaco,
	                      boolean bordaShift, boolean bordaG, boolean bordaCtrl) {
		static final Leitura NADA = new Leitura(false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false);
	}

	private static Leitura agora = Leitura.NADA;

	/** Tempo que o Ctrl pode ficar solto sem perder o "segurado". */
	static final long CTRL_SOLTO_MS = 30L;

	private VooTeclas() {
	}

	public static final KeyMapping TRUQUE = new KeyMapping(
			"key.dragonminez.voo_truque",
			KeyConflictContext.IN_GAME,
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_N,
			"key.categories.dragonminez"
	);

	/** Conta as interrupcoes da leitura (suspensoes depois de um tick ativo). */
	static long revisao() {
		return revisao;
	}

	/**
	 * Order must match movimentos(): 0-3 movement, 4 jump (espaco), 5 sneak (shift), 6 TRUQUE
	 * (bordaG). These have no grace time, unlike CTRL.
	 */
	private static final VooBorda[] BORDAS = {
			new VooBorda(0), new VooBorda(0), new VooBorda(0), new VooBorda(0),
			new VooBorda(0), new VooBorda(0), new VooBorda(0)
	};
	/**
	 * Ctrl may read as released for up to 30 ms without losing "held".
	 */
	private static final VooBorda CTRL = new VooBorda(CTRL_SOLTO_MS);

	@SubscribeEvent
	public static void aoAbrirTela(ScreenEvent.Opening event) {
		suspender();
	}

	@SubscribeEvent
	public static void aoQuadro(TickEvent.RenderTickEvent event) {
		// Catches play going inactive between client ticks, so stale keys are not held across
		// frames.
		if (event.phase == TickEvent.Phase.START && !ativo(Minecraft.m_91087_())) {
			suspender();
		}
	}

	/** Leitura atual, com Pular/Agachar zerados quando a Habilidade Pesada os captura. */
	public static Leitura doTick() {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		boolean jump = HeavyClient.suppressesJump(p);
		boolean sneak = HeavyClient.suppressesSneak(p);
		// The captured key's tracker is suspended, not just hidden, so it yields no edge for the
		// flight code while Heavy owns it.
		if (jump) BORDAS[4].suspend();
		if (sneak) BORDAS[5].suspend();
		if (jump || sneak) {
			agora = new Leitura(agora.w(), agora.s(), agora.a(), agora.d(), !jump && agora.espaco(),
					!sneak && agora.shift(), agora.ctrl(), agora.bordaW(), agora.bordaS(), agora.bordaA(),
					agora.bordaD(), !jump && agora.bordaEspaco(), !sneak && agora.bordaShift(), agora.bordaG(),
					agora.bordaCtrl());
		}
		return agora;
	}

	public static Leitura doTick(boolean restrito) {
		Leitura leitura = doTick();
		// doTick() still runs when restricted, so the Heavy suppression keeps reaching the
		// trackers.
		return restrito ? Leitura.NADA : leitura;
	}

	/** Ctrl fisicamente apertado. Fora do macOS o AltGr chega com Alt Direito e nao conta como Ctrl. */
	public static boolean ctrlFisico() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc != null && mc.m_91268_() != null) {
			long janela = mc.m_91268_().m_85439_();
			if (!Minecraft.f_91002_ && InputConstants.m_84830_(janela, GLFW.GLFW_KEY_RIGHT_ALT)) return false;
			return InputConstants.m_84830_(janela, GLFW.GLFW_KEY_LEFT_CONTROL)
					|| InputConstants.m_84830_(janela, GLFW.GLFW_KEY_RIGHT_CONTROL);
		}
		return false;
	}

	/** Quem esta usando o Ctrl segurado. */
	public enum DonoCtrl { NINGUEM, VOO, TECNICAS, FURIA }

	private static DonoCtrl donoCtrl = DonoCtrl.NINGUEM;

	/** Quem usa o Ctrl agora; o dono so e escolhido quando ninguem o tem e vale ate soltar. */
	public static DonoCtrl donoDoCtrl() {
		// The owner resets whenever play is inactive or Ctrl is released, so it is picked once per
		// press.
		if (!ativo(Minecraft.m_91087_())) return donoCtrl = DonoCtrl.NINGUEM;
		if (!ctrlFisico()) return donoCtrl = DonoCtrl.NINGUEM;
		if (donoCtrl == DonoCtrl.NINGUEM) {
			// Tecnica tem prioridade sobre o voo.
			if (tecnicaNoCtrl()) donoCtrl = DonoCtrl.TECNICAS;
			else if (com.dragonminez.champions.combat.furia.client.FuriaControle.querOCtrl()) donoCtrl = DonoCtrl.FURIA;
			else if (VooCliente.vooPegaOCtrl()) donoCtrl = DonoCtrl.VOO;
		}
		return donoCtrl;
	}

	/** Ctrl segurado para o voo: segurado, fisicamente apertado e nao tomado pelas tecnicas nem pela furia. */
	public static boolean ctrlDoVoo() {
		return ativo(Minecraft.m_91087_()) && CTRL.held() && ctrlFisico()
				&& donoDoCtrl() != DonoCtrl.TECNICAS && donoCtrl != DonoCtrl.FURIA;
	}

	/** Alguma tecla de tecnica segurada ou tecnica carregando. */
	private static boolean tecnicaNoCtrl() {
		// Only the first four technique slots can claim Ctrl, even if more exist.
		for (int i = 0; i < 4 && i < KeyBinds.TECHNIQUE_SLOTS.length; i++) {
			if (KeyBinds.isPhysicallyDown(KeyBinds.TECHNIQUE_SLOTS[i])) return true;
		}
		LocalPlayer eu = Minecraft.m_91087_().f_91074_;
		StatsData d = eu == null ? null : VooCliente.dados(eu);
		return d != null && (d.getTechniques().isTechniqueCharging()
				|| d.getTechniques().isTechniqueChargeActive());
	}

	@SubscribeEvent
	public static void aoTeclar(InputEvent.Key event) {
		Minecraft mc = Minecraft.m_91087_();
		if (!ativo(mc)) {
			suspender();
			return;
		}
		// Repeticao de tecla nao gera borda
		if (event.getAction() == GLFW.GLFW_REPEAT) return;

		long now = Util.m_137550_();
		KeyMapping[] keys = movimentos(mc);
		for (int i = 0; i < keys.length; i++) {
			// Only mappings bound to this key move their tracker; the same key bound twice updates
			// both.
			if (keys[i].m_90832_(event.getKey(), event.getScanCode())) BORDAS[i].update(event.getAction() == GLFW.GLFW_PRESS, now);
		}
		doTick();
		// Only Ctrl and Right Alt events reread Ctrl here; otherwise the start of each tick reads
		// it.
		if (event.getKey() == GLFW.GLFW_KEY_LEFT_CONTROL || event.getKey() == GLFW.GLFW_KEY_RIGHT_CONTROL
				|| event.getKey() == GLFW.GLFW_KEY_RIGHT_ALT) {
			lerCtrl(now);
		}
	}

	@SubscribeEvent
	public static void aoMouse(InputEvent.MouseButton.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		if (!ativo(mc)) {
			suspender();
			return;
		}
		KeyMapping[] keys = movimentos(mc);
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].m_90830_(event.getButton())) BORDAS[i].update(event.getAction() == GLFW.GLFW_PRESS, Util.m_137550_());
		}
		doTick();
	}

	private static boolean teclaSegurada(int tecla) {
		Minecraft mc = Minecraft.m_91087_();
		return mc != null && mc.m_91268_() != null
				&& InputConstants.m_84830_(mc.m_91268_().m_85439_(), tecla);
	}

	private static boolean altDireito() {
		return teclaSegurada(GLFW.GLFW_KEY_RIGHT_ALT);
	}

	@SubscribeEvent
	public static void comecoDoTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;
		Minecraft mc = Minecraft.m_91087_();
		// Troca de jogador zera a leitura
		if (corpo != mc.f_91074_) { suspender(); corpo = mc.f_91074_; }
		if (!ativo(mc)) {
			suspender();
			drenar(mc);
			return;
		}
		KeyMapping[] keys = movimentos(mc);
		long now = Util.m_137550_();
		for (int i = 0; i < keys.length; i++) {
			BORDAS[i].update(KeyBinds.isPhysicallyDown(keys[i]), now);
		}
		lerCtrl(now);
		drenar(mc);
		// Built only after every tracker is updated and the clicks are drained. consume() hands
		// each edge out once, so a press shows up in a single tick's reading.
		agora = new Leitura(
				BORDAS[0].held(), BORDAS[1].held(), BORDAS[2].held(), BORDAS[3].held(),
				BORDAS[4].held(), BORDAS[5].held(),
				ctrlDoVoo(), BORDAS[0].consume(), BORDAS[1].consume(), BORDAS[2].consume(),
				BORDAS[3].consume(), BORDAS[4].consume(), BORDAS[5].consume(), BORDAS[6].consume(),
				CTRL.consume());
		// Runs again so the Heavy Ability suppression also applies to the reading just built.
		doTick();
		// Clearing this lets the next suspension bump revisao once; repeated suspensions while
		// inactive count only once.
		interrompido = false;
	}

	private static void lerCtrl(long now) {
		if (!Minecraft.f_91002_ && altDireito()) {
			// AltGr fora do macOS: ignora o Ctrl que vem junto
			CTRL.suspend(); donoCtrl = DonoCtrl.NINGUEM; return;
		}
		boolean fisico = ctrlFisico();
		CTRL.update(fisico, now);
		if (!fisico) {
			donoCtrl = DonoCtrl.NINGUEM;
		} else if (donoDoCtrl() == DonoCtrl.TECNICAS || donoCtrl == DonoCtrl.FURIA) {
			// Borda do Ctrl pertence as tecnicas ou a furia, nao ao voo
			CTRL.consume();
		}
	}

	private static Object corpo;
	private static long revisao;
	private static boolean interrompido = true;

	private static boolean ativo(Minecraft mc) {
		// Every handler suspends unless all four conditions hold.
		return mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && mc.m_91302_();
	}

	private static void suspender() {
		// Counts only the first suspension after an active tick. It starts true, so suspensions
		// before the first active tick never count.
		if (!interrompido) revisao++;
		for (VooBorda b : BORDAS) b.suspend();
		CTRL.suspend();
		donoCtrl = DonoCtrl.NINGUEM;
		agora = Leitura.NADA;
		interrompido = true;
	}

	private static KeyMapping[] movimentos(Minecraft mc) {
		Options o = mc.f_91066_;
		return new KeyMapping[]{o.f_92085_, o.f_92087_, o.f_92086_, o.f_92088_, o.f_92089_, o.f_92090_, TRUQUE};
	}

	/** Esvazia os cliques acumulados das teclas de voo. */
	private static void drenar(Minecraft mc) {
		if (mc == null || mc.f_91066_ == null) return;
		Options o = mc.f_91066_;
		cliques(o.f_92085_);
		cliques(o.f_92087_);
		cliques(o.f_92086_);
		cliques(o.f_92088_);
		cliques(o.f_92089_);
		cliques(o.f_92090_);
		cliques(TRUQUE);
	}

	private static int cliques(KeyMapping k) {
		int n = 0;
		while (n < 16 && k.m_90859_()) n++;
		return n;
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registro {
		private Registro() {
		}

		@SubscribeEvent
		public static void aoRegistrar(RegisterKeyMappingsEvent event) {
			// TRUQUE must be registered on the mod bus to appear in the controls and get its
			// default N key.
			event.register(TRUQUE);
		}
	}
}
