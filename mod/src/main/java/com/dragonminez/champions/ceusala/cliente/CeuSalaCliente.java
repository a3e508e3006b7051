package com.dragonminez.champions.ceusala.cliente;

import com.dragonminez.champions.ceusala.comum.CeuSalaCalc;
import com.dragonminez.champions.ceusala.comum.CeuSalaPacote;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfil;
import com.dragonminez.champions.ceusala.comum.CeuSalaTransicao;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Ponte cliente do Céu de Sala: recebe o pacote, resolve a vaga e
 * desenha o céu depois do céu do jogo (AFTER_SKY).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CeuSalaCliente {

	private CeuSalaCliente() {
	}

	/** Último pacote recebido do servidor (null se não há céu da sala). */
	static volatile CeuSalaPacote.Recebido recebido;

	/** Transição entre perfis do céu. */
	static final CeuSalaTransicao transicao = new CeuSalaTransicao();

	/** ns do frame anterior (0 no começo). */
	private static long ultimoNs;
	/** Instante (ns) em que o nível atual foi visto pela primeira vez. */
	private static long nivelDesdeNs;
	/** Nível visto no último frame; quando o objeto muda, a transição é cortada. */
	private static ClientLevel nivelVisto;
	/** Encaixe deste frame, pra renderização e névoa (uma conta só por frame). */
	static volatile float kAgora;
	/** Perfil que o encaixe deste frame tá pondo no céu (renderização e névoa leem daqui). */
	static volatile CeuSalaPerfil atual;

	private static CeuSalaPerfil ctxDe;
	private static CeuSalaCalc.Ctx ctx;

	/** Desligado depois de uma falha no desenho. */
	public static volatile boolean auditDesligar;

	// pacote / saída

	public static void receber(JsonObject json) {
		CeuSalaPacote.Recebido r = CeuSalaPacote.ler(json);
		// The packet is published before its textures are prepared. If preparation throws,
		// recebido goes back to null, so passo never picks a profile whose textures failed.
		recebido = r;
		if (r != null) {
			try {
				CeuSalaTexturas.preparar(r.dados(), r.rev());
			} catch (RuntimeException | LinkageError e) {
				// falhou ao preparar as texturas: ignora o pacote
				recebido = null;
			}
		}
	}

	@SubscribeEvent
	public static void saiuCeuSala(ClientPlayerNetworkEvent.LoggingOut e) {
		limpar();
	}

	static void limpar() {
		recebido = null;
		transicao.cortar();
		nivelVisto = null;
		kAgora = 0f;
		atual = null;
		ctx = null;
		ctxDe = null;
		try {
			CeuSalaTexturas.soltarTudo();
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	// estado a cada frame

	/** Avança o tempo do céu e resolve a transição. Chamado uma vez por frame, antes
	 *  de desenhar o céu; névoa e luz lêem {@code atual}/{@code kAgora} depois disso. */
	static void passo(Minecraft mc) {
		long agora = System.nanoTime();
		// The first frame after a reset (ultimoNs 0) gets dt 0, so the transition never jumps by
		// the whole gap since the last room frame. At 60 fps dt is about 0.0167 s.
		float dt = ultimoNs == 0L ? 0f : (agora - ultimoNs) / 1_000_000_000f;
		ultimoNs = agora;

		ClientLevel nivel = mc.f_91073_;
		// This compares object identity. A different level object cuts the transition and restarts
		// the snap window from this instant.
		if (nivel != nivelVisto) { // objeto novo = nível novo
			transicao.cortar();
			nivelVisto = nivel;
			nivelDesdeNs = agora;
		}
		// com shader pack ou desligado por falha, a transição é cortada
		boolean shader = shader();
		if (shader || auditDesligar) {
			transicao.cortar();
		}

		CeuSalaPacote.Recebido r = recebido;
		CeuSalaPerfil para = null;
		String paraId = null;
		if (r != null && nivel != null && mc.f_91074_ != null && !auditDesligar && !shader
				&& CeuSalaTransicao.dentro(r.dim(), r.vaga(),
				nivel.m_46472_().m_135782_().toString(),
				mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_())) {
			// o perfil novo só entra quando a textura dele tá pronta; até lá
			// continua o que já tá no ar
			if (CeuSalaTexturas.pronto(r.rev())) {
				para = r.dados();
				paraId = r.rev();
			} else if (transicao.para() != null) {
				para = transicao.para();
				paraId = transicao.paraRev();
			}
		}
		// logo depois de entrar no nível, o encaixe é imediato
		boolean encaixado = r != null && (agora - nivelDesdeNs)
				< (long) (r.encaixeS() * 1_000_000_000.0);
		// These fallback durations apply when no packet is held, so a sky still on screen can fade
		// out after recebido becomes null.
		float entrarS = r == null ? 1.6f : r.entrarS();
		float sairS = r == null ? 1.2f : r.sairS();
		float trocarS = r == null ? 2.5f : r.trocarS();
		// encaixado example: with encaixeS 0.5, the first 500,000,000 ns after the level is first
		// seen snap instead of fading.
		transicao.passo(para, paraId, dt, encaixado, entrarS, sairS, trocarS);

		// The cached ctx is dropped with the sky, so the next profile always builds a fresh one.
		if (transicao.visivel()) {
			atual = transicao.atual();
			kAgora = transicao.kSuave();
		} else {
			atual = null;
			kAgora = 0f;
			ctx = null;
			ctxDe = null;
		}
		// poda as texturas sem uso, só durante um segundo a cada cinco
		if (agora / 1_000_000_000L % 5L == 0L) {
			// Whole seconds of nanoTime are used here, so this runs on every frame of one second
			// in five, about 60 calls at 60 fps. Missing revisions are passed as empty strings.
			CeuSalaTexturas.podar(
					transicao.paraRev() == null ? "" : transicao.paraRev(),
					transicao.deRev() == null ? "" : transicao.deRev(),
					r == null ? "" : r.rev());
		}
	}

	/** Shader pack do Iris em uso? (se a ponte falhar, considera que não) */
	static boolean shader() {
		try {
			return IrisCompat.isShaderPackInUse();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/** O céu vale agora? (encaixado, com perfil, no mesmo nível do último passo) */
	static boolean vale(ClientLevel nivel) {
		// The 0.001 floor treats a fully faded sky as off. The level check keeps fog and light
		// from applying a profile to a level the last passo did not see.
		return kAgora > 0.001f && atual != null && nivel != null && nivel == nivelVisto;
	}

	/** O céu da sala tá encaixado neste instante? */
	public static boolean ativoAgora() {
		return kAgora > 0.001f;
	}

	static CeuSalaCalc.Ctx ctx() {
		CeuSalaPerfil p = atual;
		if (p == null) {
			return null;
		}
		// This is rebuilt only when the profile object changes, so frames with the same profile
		// reuse one Ctx.
		if (ctx == null || ctxDe != p) {
			ctx = new CeuSalaCalc.Ctx(p);
			ctxDe = p;
		}
		return ctx;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void ceuCeuSala(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (recebido == null && !transicao.visivel()) {
			// zero trabalho por frame fora da sala: só acompanha o nível
			if (nivelVisto != mc.f_91073_) {
				nivelVisto = mc.f_91073_;
				nivelDesdeNs = System.nanoTime();
			}
			// Resetting ultimoNs gives the first frame back in the room dt 0. Tracking the level
			// here keeps the snap window counting from level entry.
			ultimoNs = 0L;
			return;
		}
		try {
			passo(mc);
			if (!vale(mc.f_91073_)) {
				return;
			}
			try {
				if (IrisCompat.isRenderingShadowPass()) {
					return; // não desenha no passe de sombra
				}
			} catch (RuntimeException | LinkageError ignored) {
				// ponte indisponível: segue como passe normal
			}
			CeuSalaTexturas.Assado para = CeuSalaTexturas.de(transicao.paraRev());
			CeuSalaTexturas.Assado de = transicao.de() == null
					? null
					: CeuSalaTexturas.de(transicao.deRev());
			// Nothing is drawn without the target's baked textures. A missing source only means no
			// crossfade.
			if (para == null) {
				return;
			}
			// Ticks divided by 20 give seconds, and the partial tick smooths them between ticks.
			// For example, 2400 ticks plus 0.5 gives 120.025 s.
			double tempoJogo = mc.f_91073_ == null
					? 0.0 : (mc.f_91073_.m_46467_() + event.getPartialTick()) / 20.0;
			CeuSalaDesenho.desenhar(de, para, transicao.de(), transicao.para(),
					atual, kAgora, de == null ? 1f : transicao.uSuave(), tempoJogo);
		} catch (RuntimeException | LinkageError e) {
			CeuSalaTexturas.LOG.warn("{} o c\u00e9u da sala falhou e foi desligado neste cliente: {}",
					"[CeuSala]", e.toString());
			// Any failure in passo or drawing turns the sky off for the rest of the session.
			// limpar never resets this flag.
			auditDesligar = true;
		}
	}

	/** Sem névoa especial do jogo (líquido, neve em pó) nem cegueira/escuridão na câmera. */
	static boolean livre(ViewportEvent event) {
		if (!(event.getCamera().m_167685_() == FogType.NONE)) {
			return false;
		}
		return !(event.getCamera().m_90592_() instanceof LivingEntity le
				&& (le.m_21023_(MobEffects.f_19610_) || le.m_21023_(MobEffects.f_216964_)));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void corNevoaCeuSala(ViewportEvent.ComputeFogColor event) {
		if (!vale(Minecraft.m_91087_().f_91073_) || !livre(event)) {
			return;
		}
		CeuSalaCalc.Ctx c = ctx();
		if (c == null) {
			return;
		}
		float[] cor = new float[3];
		CeuSalaCalc.corNevoa(c, event.getCamera().m_90590_(), cor);
		// mistura pelo k suave
		float k = kAgora;
		// This is a linear mix: k 0 keeps the game's colour and k 1 uses the profile's. For
		// example, red 0.2 toward 0.8 at k 0.5 gives 0.5.
		event.setRed(event.getRed() + (cor[0] - event.getRed()) * k);
		event.setGreen(event.getGreen() + (cor[1] - event.getGreen()) * k);
		event.setBlue(event.getBlue() + (cor[2] - event.getBlue()) * k);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void distanciaNevoaCeuSala(ViewportEvent.RenderFog event) {
		if (!vale(Minecraft.m_91087_().f_91073_) || !livre(event)
				|| event.getType() != FogType.NONE || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
			return;
		}
		CeuSalaPerfil perfil = atual;
		// perto e longe em 1 ou mais: deixa a névoa do jogo como está
		if (perfil == null || (perfil.nevoaPerto >= 1f && perfil.nevoaLonge >= 1f)) {
			return;
		}
		float k = kAgora;
		float far = event.getFarPlaneDistance();
		event.setNearPlaneDistance(CeuSalaCalc.nevoaPerto(perfil, k, event.getNearPlaneDistance(), far));
		event.setFarPlaneDistance(CeuSalaCalc.nevoaLonge(perfil, k, far));
		// Forge applies the changed fog distances only when this event is cancelled.
		event.setCanceled(true);
	}

	/** As nuvens do jogo devem sumir agora? (perfil pede e o céu tá bem encaixado) */
	public static boolean esconderNuvens() {
		CeuSalaPerfil p = atual;
		// Game clouds hide only past 0.35 of the snap, so they stay during the start of the
		// fade-in.
		return p != null && kAgora > 0.35f && p.nuvensDoJogo < 0.5f && vale(Minecraft.m_91087_().f_91073_);
	}

	/** Mistura a luz do perfil na cor de luz do nível, pelo encaixe atual. */
	public static void ajustarLuz(ClientLevel nivel, float lcl, float lcn, Vector3f cor) {
		if (kAgora <= 0.001f || nivel != nivelVisto) {
			return;
		}
		CeuSalaPerfil p = atual;
		if (p == null) {
			return;
		}
		// luz works on a float array, so the colour is copied out and then written back into the
		// same vector.
		float[] saida = {cor.x(), cor.y(), cor.z()};
		CeuSalaCalc.luz(p, kAgora, lcl, lcn, saida);
		cor.set(saida[0], saida[1], saida[2]);
	}

	/** Resumo do estado pra auditoria. */
	public static String auditInfo() {
		CeuSalaPacote.Recebido r = recebido;
		return String.format(Locale.ROOT,
				"perfil=%s vaga=%s k=%.2f u=%.2f de=%s texturas=%d desligado=%s",
				r == null ? "-" : r.perfil(),
				r == null ? "-" : Integer.toString(r.vaga()),
				transicao.k(), transicao.u(),
				transicao.de() == null ? "-" : transicao.de().id,
				CeuSalaTexturas.quantos(),
				auditDesligar);
	}
}
