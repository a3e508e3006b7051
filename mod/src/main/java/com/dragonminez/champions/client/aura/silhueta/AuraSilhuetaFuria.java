/*
 * Decides, for each player and each frame, whether the Fury stroke is drawn as a screen mask, and
 * supplies that path's state and shader uniforms. decidir stores the frame number of a positive
 * decision in MASCARA. desenhaAgora and desenha honour that decision only within the same frame,
 * so decidir must run each frame before drawing. estado and uniformes read the stroke clock and
 * per-player values from FuriaTraco, and limpar empties both static maps.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.combat.furia.client.FuriaShaders;
import com.dragonminez.champions.combat.furia.client.FuriaTraco;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/*
 * Decide o renderer da Auto Fúria: o traço-mascara segue o próprio jogador
 * e só é usado quando ele ocupa pixels suficientes na tela.
 */
public final class AuraSilhuetaFuria {
	/**
	 * The mask path is chosen automatically only when the estimate reaches this many on-screen
	 * pixels per block.
	 */
	public static final float PPB_MINIMO = 14f;
	private AuraSilhuetaFuria() {}

	/**
	 * Maps each player's integer key to the frame on which the mask path was last chosen.
	 */
	private static final Map<Integer, Long> MASCARA = new HashMap<>();
	/**
	 * Holds one state object per player, reused and fully reset on every estado call.
	 */
	private static final Map<Integer, AuraSilhueta.Estado> SO = new HashMap<>();
	/**
	 * Scratch buffer filled by FuriaTraco.valores and shared by margem and uniformes, so it is
	 * only meaningful right after a fill.
	 */
	private static final float[] V = new float[8];

	/**
	 * Any runtime or linkage failure counts as not possible instead of propagating.
	 */
	public static boolean mascaraPossivel() {
		try {
			if (IrisCompat.isShaderPackInUse()) return false;
			if (FuriaTraco.qualidade() <= 0 || FuriaShaders.traco == null) return false;
			return AuraSilhueta.disponivel();
		} catch (RuntimeException | LinkageError erro) { return false; }
	}

	public static boolean decidir(AbstractClientPlayer jogador, float pt) {
		if (jogador == null) return false;
		boolean m;
		try {
			String f = FuriaTraco.forcarCaminho;
			boolean ok = mascaraPossivel();
			boolean plano = ok && !AuraSilhueta.primeiraPessoaLocal(jogador)
				&& AuraSilhuetaQuadro.podeCapturar(jogador, pt);
			float ppb = plano ? ppbEstimado(jogador, pt) : 0f;
			// The mask needs a third-person frame that can be captured, and then it is chosen at
			// 14 pixels per block or when "mascara" forces it. For example, ppb 9 gives false
			// unless forced. "casca" overrides everything to false.
			m = plano && (ppb >= PPB_MINIMO || "mascara".equals(f));
			if ("casca".equals(f)) m = false;
			FuriaTraco.diagMascara = "possivel=" + ok + " plano=" + plano + " ppb=" + Math.round(ppb)
				+ " m=" + m + (f != null ? " forca=" + f : "")
				+ " (q=" + FuriaTraco.qualidade() + " shader=" + (FuriaShaders.traco != null)
				+ " auraV2=" + AuraSilhueta.disponivel() + ")";
		} catch (RuntimeException | LinkageError e) { m = false; }
		// A positive decision stamps the current frame, and a negative one removes the entry.
		if (m) MASCARA.put(jogador.m_19879_(), FuriaTraco.quadro());
		else MASCARA.remove(jogador.m_19879_());
		// Once there are more than 64 entries, every entry not stamped on this frame is dropped.
		if (MASCARA.size() > 64) MASCARA.values().removeIf(g -> g != FuriaTraco.quadro());
		return m;
	}

	public static boolean desenhaAgora(@Nullable Player jogador) {
		if (jogador == null) return false;
		Long g = MASCARA.get(jogador.m_19879_());
		// Só vale a decisão tomada neste mesmo quadro.
		return g != null && g == FuriaTraco.quadro()
			&& FuriaTraco.visivel(jogador.m_19879_(), FuriaTraco.agora());
	}

	/**
	 * Takes the player's mid-height point and its camera distance, floored at 0.05 so the division
	 * cannot blow up. Half the pixel size of the render target, or of the window when there is
	 * none, is multiplied by the projection m11 and divided by that distance. For example, 1080 ×
	 * 0.5 × 1.73 / 10 ≈ 93.
	 */
	static float ppbEstimado(AbstractClientPlayer jogador, float pt) {
		Minecraft mc = Minecraft.m_91087_();
		Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
		Vec3 meio = jogador.m_20318_(pt).m_82520_(0, jogador.m_20206_() * 0.5, 0);
		double dist = Math.max(0.05, meio.m_82554_(cam));
		float py = Math.abs(RenderSystem.getProjectionMatrix().m11());
		int a = mc.m_91385_() != null ? mc.m_91385_().f_83916_ : mc.m_91268_().m_85442_();
		return (float) (a * 0.5 * py / dist);
	}

	/**
	 * True only while the mask is possible and the stroke reports the player visible at the
	 * current stroke time.
	 */
	static boolean quer(Player jogador, float pt) {
		try { return jogador != null && mascaraPossivel()
			&& FuriaTraco.visivel(jogador.m_19879_(), FuriaTraco.agora()); }
		catch (RuntimeException | LinkageError e) { return false; }
	}

	@Nullable
	static AuraSilhueta.Estado estado(Player jogador, float pt) {
		if (!quer(jogador, pt)) return null;
		AuraSilhueta.Estado e = SO.computeIfAbsent(jogador.m_19879_(), k -> new AuraSilhueta.Estado());
		// Every field is reset on each call, so the reused object carries nothing over from an
		// earlier frame.
		e.paleta = null; e.intensidade = 0f; e.alvoAtivo = false; e.substitui = false;
		e.faiscas = false; e.calor = false; e.aro = false; e.contorno = false;
		e.brilhoCorpo = 0f; e.opacidade = 1f; e.luz = 0f; e.luzFrente = -1f;
		// Tempo derivado do relógio do traço, não de frameTime.
		e.tempo = (FuriaTraco.agora() / 20f) % 1200f;
		// The seed is the fractional part of the key times 0.618…, scaled by 10.
		e.semente = (float) ((jogador.m_19879_() * 0.6180339887) % 1.0) * 10f;
		e.pulso = 0f; e.surto = 0f; e.dt = 0f; e.transicao = null;
		// When there are more than 64 entries the whole map is cleared, but the object already
		// fetched is still returned to this caller.
		if (SO.size() > 64) SO.clear();
		return e;
	}

	static boolean desenha(@Nullable Player jogador) {
		return desenhaAgora(jogador);
	}

	public static ShaderInstance shader() { return FuriaShaders.traco; }

	/** Margem do recorte, crescendo com a fase atual do traço. */
	static float margem(Player jogador) {
		FuriaTraco.valores(jogador.m_19879_(), FuriaTraco.agora(), V);
		// The margin rises linearly from 0.32 to 0.77 as V[3] goes from 0 to 1.
		return 0.32f + 0.45f * V[3];
	}

	static boolean uniformes(ShaderInstance sombra, Player jogador,
							int tw, int th, float cx, float cy, float ppb,
							int rx, int ry, int rw, int rh, int qualidade, boolean reduzido) {
		// Returns false before touching the shader when the stroke has no values for this player.
		if (!FuriaTraco.valores(jogador.m_19879_(), FuriaTraco.agora(), V)) return false;
		// Marca o quadro ao qual o composto pertence.
		FuriaTraco.compostoQuadro = FuriaTraco.quadro();
		// The seed uses the same formula as estado but scaled by 31.
		float tempo = FuriaTraco.agora() / 20f, semente = (float) ((jogador.m_19879_() * 0.6180339887) % 1.0) * 31f;
		sombra.m_173356_("Tela").m_7971_(tw, th);
		sombra.m_173356_("Corpo").m_5805_(cx, cy, ppb, 0f);
		sombra.m_173356_("Traco").m_5805_(FuriaTraco.espessura(ppb), 0.95f, 0.90f, V[0]);
		// Time wraps at 600 here, against 1200 in estado. The last component is 1 in reduced mode
		// and 0 otherwise.
		sombra.m_173356_("Tempo").m_5805_(tempo % 600f, semente, qualidade, reduzido ? 1f : 0f);
		sombra.m_173356_("Batida").m_5805_(V[4], V[5], V[6], V[7]);
		sombra.m_173356_("Fase").m_5805_(V[1], V[2], V[3], 1f);
		// The clip rectangle is sent as two corners, x0, y0, x1, y1.
		sombra.m_173356_("Recorte").m_5805_(rx, ry, rx + rw, ry + rh);
		sombra.m_173356_("CorTinta").m_5805_(FuriaTraco.TINTA[0], FuriaTraco.TINTA[1], FuriaTraco.TINTA[2], 0.96f);
		sombra.m_173356_("CorFio").m_5805_(FuriaTraco.FIO[0], FuriaTraco.FIO[1], FuriaTraco.FIO[2], 1f);
		return true;
	}

	public static void limpar() { MASCARA.clear(); SO.clear(); }
}
