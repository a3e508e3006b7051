package com.dragonminez.champions.mundo.herdeiro.cena.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.mundo.herdeiro.cena.EmbateRoteiro;
import com.dragonminez.champions.mundo.herdeiro.cena.NomeacaoRoteiro;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A presença viva do deus no embate do Herdeiro: um {@link DeusDuble} por {@code eid} (teto de 4),
 * ancorado no chão da posição do deus, que reage aos momentos recebidos e some no fim, ao trocar
 * de dimensão ou após um tempo sem notícias. {@link #fx} desenha o efeito da presença por cima.
 */
final class EmbateDeusCliente {

	private EmbateDeusCliente() {
	}

	static final class Presenca {
		String eid;
		String caminho;
		DeusDuble deus;
		double[] g;
		double[] foco;
		long t0Ms;
		long ultimoMs;
		/**
		 * A value of -1 means no pulse yet; fx then passes -1 as the seconds since the pulse.
		 */
		long pulsoMs = -1L;
		double pulsoK;
		/**
		 * While true, the borrower owns the DeusDuble, so this class neither ticks, draws,
		 * animates nor releases it.
		 */
		boolean emprestado;
		ResourceKey<Level> dim;
	}

	/**
	 * Insertion order makes iterator().next() the oldest presence, which aparecer evicts first.
	 */
	static final Map<String, Presenca> P = new LinkedHashMap<>();

	static final NomeacaoFx FX = NomeacaoCliente.FX;

	static void receber(String tipo, JsonObject j) {
		String eid = NomeacaoCliente.s(j, "eid");
		switch (tipo) {
			case "herdeiro.embate" -> aparecer(eid, j);
			case "herdeiro.embate.m" -> momento(eid, NomeacaoCliente.s(j, "m"));
			case "herdeiro.embate.fim" -> sumir(P.get(eid));
			default -> {
			}
		}
	}

	static void aparecer(String eid, JsonObject j) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		Presenca vivo = P.get(eid);
		// A repeated announcement for a live eid only refreshes the timeout and does not rebuild
		// the god.
		if (vivo != null) { vivo.ultimoMs = System.currentTimeMillis(); return; }
		String cam = NomeacaoRoteiro.caminho(NomeacaoCliente.s(j, "cam"));
		if (cam.isEmpty()) return;
		double[] g = NomeacaoCliente.d3(j, "g");
		double[] foco = NomeacaoCliente.d3(j, "foco");
		if (g == null || foco == null) return;
		g[1] = chao(g[0], g[1], g[2]);
		Presenca p = new Presenca();
		p.eid = eid;
		p.caminho = cam;
		p.g = g;
		p.foco = foco;
		p.dim = mc.f_91073_.m_46472_();
		long agora = System.currentTimeMillis();
		// "ms" is how long the scene has already run, clamped to 0..600000, so fx's age starts
		// there; for example, ms=2500 gives an age of 2.5 s on the first frame.
		long atraso = j.has("ms") ? Math.max(0L, j.get("ms").getAsLong()) : 0L;
		p.t0Ms = agora - Math.min(atraso, 600_000L);
		p.ultimoMs = agora;
		p.deus = DeusDuble.criar(cam, g[0], g[1], g[2], NomeacaoRoteiro.Palco.yaw(g[0], g[2], foco[0], foco[2]), "herdeiro_embate:" + eid);
		// If creation fails, nothing is stored and no eviction happens.
		if (p.deus == null) return;
		p.deus.olharPara(foco[0], foco[1] + 1.0, foco[2]);
		if ("kaioshin".equals(cam)) p.deus.gesto("bf.buu2.shin_vivo", true, 4);
		while (P.size() >= 4) sumir(P.values().iterator().next());
		P.put(eid, p);
	}

	static void momento(String eid, String m) {
		Presenca p = P.get(eid);
		if (p == null || p.deus == null || p.emprestado) return;
		EmbateRoteiro.Reacao rr = EmbateRoteiro.reacao(p.caminho, m);
		// The timeout is refreshed even when the moment has no reaction for this path.
		p.ultimoMs = System.currentTimeMillis();
		if (rr == null) return;
		// Stopping the current loop first keeps it from running under the new clip.
		p.deus.pararLaco();
		p.deus.gesto(rr.clip(), rr.laco(), 4);
		if (rr.pulso() > 0.0) { p.pulsoMs = System.currentTimeMillis(); p.pulsoK = rr.pulso(); }
	}

	static void sumir(Presenca p) {
		if (p == null) return;
		P.remove(p.eid);
		if (p.deus != null && !p.emprestado) p.deus.soltar();
	}

	/** Empresta o deus do caminho dado que esteja a até 3 blocos (no plano) da posição, ou null. */
	static DeusDuble emprestar(String nome, double[] p) {
		for (Presenca pr : P.values()) {
			if (pr.deus == null || pr.emprestado || !pr.caminho.equals(nome)) continue;
			double dx = pr.g[0] - p[0], dz = pr.g[2] - p[2];
			// The check uses squared planar distance: dx=2, dz=2 gives 8, which is lent; dx=3,
			// dz=1 gives 10, which is not.
			if (dx * dx + dz * dz <= 9.0) { pr.emprestado = true; pr.deus.pararLaco(); return pr.deus; }
		}
		return null;
	}

	static void devolver(DeusDuble duble) {
		for (Presenca pr : P.values()) {
			if (pr.deus == duble) { pr.emprestado = false; return; }
		}
		// A lent god whose presence was removed meanwhile was skipped by sumir, so it is released
		// here instead.
		duble.soltar();
	}

	static boolean ativo() { return !P.isEmpty(); }

	static void tique(Minecraft mc) {
		if (P.isEmpty()) return;
		long agora = System.currentTimeMillis();
		// Iterates over a copy because sumir removes from P.
		for (Presenca p : new ArrayList<>(P.values())) {
			if (mc.f_91073_ == null || mc.f_91073_.m_46472_() != p.dim || (agora - p.ultimoMs) / 1000.0 > 540.0) {
				sumir(p);
				continue;
			}
			if (p.deus == null || p.emprestado) continue;
			p.deus.tique();
			if (p.deus.laco != null && agora - p.deus.lacoDesdeMs > 3_000.0) p.deus.pararLaco();
		}
	}

	static void desenhar(PoseStack pose, MultiBufferSource.BufferSource buf, Vec3 cam, float pt) {
		for (Presenca p : P.values()) {
			if (p.deus == null || p.emprestado) continue;
			p.deus.desenhar(pose, buf, cam, pt);
		}
	}

	static void fx(PincelFx pincel) {
		long agora = System.currentTimeMillis();
		for (Presenca p : P.values()) {
			if (p.deus == null) continue;
			double idade = (agora - p.t0Ms) / 1000.0;
			double pagoS = p.pulsoMs < 0L ? -1.0 : (agora - p.pulsoMs) / 1000.0;
			FX.presenca(pincel, p.caminho, p.g, idade, pagoS, p.pulsoK);
		}
	}

	static void limpar() {
		for (Presenca p : new ArrayList<>(P.values())) sumir(p);
		P.clear();
	}

	/** Gruda o deus no chão de verdade, sondando até 24 blocos abaixo, em pés inteiros. */
	static double chao(double x, double yPe, double z) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return yPe;
		BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
		int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
		// Rounds to the nearest whole foot, so 64.4 becomes 64 and 64.6 becomes 65.
		int pe = (int) Math.floor(yPe + 0.5);
		for (int dy = 0; dy <= 24; dy++) {
			int y = pe - dy;
			mut.m_122178_(bx, y - 1, bz);
			// Accepts the first y, going down from pe, whose block below has a sturdy top face and
			// whose own block has an empty collision shape.
			if (!mc.f_91073_.m_8055_(mut).m_60783_(mc.f_91073_, mut, Direction.UP)) continue;
			mut.m_122178_(bx, y, bz);
			if (mc.f_91073_.m_8055_(mut).m_60812_(mc.f_91073_, mut).m_83281_()) return y;
		}
		// If no ground is found within 24 blocks, the height is left unchanged.
		return yPe;
	}
}
