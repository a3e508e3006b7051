package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.comum.AmanhecerCalc;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Adaptador: Colheita descreve onde cada cena acontece; o miolo só conhece Destinos.
 *
 * Com um teste ativo, usa as coordenadas escritas na mão; senão, deriva tudo do mapa da Colheita.
 */
public final class AmanhecerLugares {

	private AmanhecerLugares() {}

	// =============== formas nativas (única coisa que o miolo usa) ===============

	/** A forma é sempre a mesma, esteja no teste ou não: coordenadas a gente conhece. */
	public record Destino(String dim, Vec3 centro, Vec3 olha,
						  double raioMin, double raioMax, float yawFixo) {
		/** true => não vira pro olhar; mantém este yaw fixo. */
		public boolean temYawFixo() { return !Float.isNaN(yawFixo); }
	}

	// =============== estado do teste (único; volátil) ===============

	public static final class Teste {
		public String dimEvento;
		public Vec3 areaCentro;
		public double areaRaio;
		public final Map<AmanhecerCalc.Lugar, Destino> lugares = new EnumMap<>(AmanhecerCalc.Lugar.class);
		public Vec3 altarBosque, altarPantano, arena;
	}

	/**
	 * Every method copies this into a local once, so a single call sees one consistent state even
	 * if another thread swaps it. Null means map mode.
	 */
	public static volatile Teste teste;

	static AmanhecerConfig cfg() { return AmanhecerConfig.get(); }

	// =============== quem e onde estão os jogadores ===============

	/** Dimensão do evento agora (a do teste quando está rodando; senão a do mapa). */
	public static String dimEvento() {
		Teste t = teste;
		return t != null ? t.dimEvento : ColheitaMapa.get().dimensao();
	}

	/** Jogador presente (não removido, não desconectado) e no mapa do evento. */
	public static boolean participa(ServerPlayer sp) {
		return sp != null && !sp.m_213877_() && !sp.m_9232_() && noMapa(sp);
	}

	/** Essa pessoa está no mapa do evento. Teste: dentro da área do teste. Senão: na área da Colheita. */
	public static boolean noMapa(ServerPlayer sp) {
		if (sp == null) return false;
		if (sp.m_5833_() && cfg().ignorarEspectadores) return false;
		Teste t = teste;
		if (t != null) {
			// The dimension is compared as id text, so dimEvento must be stored in the same text
			// form.
			if (!sp.m_9236_().m_46472_().m_135782_().toString().equals(t.dimEvento)) return false;
			// The horizontal circle is tested on squared distances, so no square root is taken.
			// The vertical band is strictly under 128 blocks either way.
			double dx = sp.m_20185_() - t.areaCentro.f_82479_, dz = sp.m_20189_() - t.areaCentro.f_82481_;
			return dx * dx + dz * dz <= t.areaRaio * t.areaRaio
					&& Math.abs(sp.m_20186_() - t.areaCentro.f_82480_) < 128.0;
		}
		return ColheitaServico.naArea(sp);
	}

	static ServerLevel nivel(MinecraftServer server, String dim) {
		if (server == null || dim == null) return null;
		// A blank dimension means the overworld; a null dimension or server gives no level.
		if (dim.isBlank()) return server.m_129783_(); // overworld
		ResourceLocation rl = ResourceLocation.m_135820_(dim);
		// A null from the parse gives no level instead of looking up a key.
		return rl == null ? null
				: server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
	}

	// =============== geometria da Colheita ===============

	/** Direção chegada → portal, vetor (dx,dz) unitário. */
	static double[] frente() {
		ColheitaMapa.Estado m = ColheitaMapa.get();
		double dx = m.portal().x() - m.chegada().x(), dz = m.portal().z() - m.chegada().z();
		double len = Math.hypot(dx, dz);
		// If chegada and portal coincide, the length is near zero. The fixed (0,-1) fallback keeps
		// the division from producing NaN.
		return len < 1e-6 ? new double[]{0, -1} : new double[]{dx / len, dz / len};
	}

	static Vec3 chegada() { ColheitaMapa.Ponto c = ColheitaMapa.get().chegada(); return new Vec3(c.x(), c.y(), c.z()); }
	/**
	 * Test mode requires a PRACA entry in lugares; its look target stands in for the portal.
	 */
	static Vec3 portal()  { Teste t = teste; if (t != null) return t.lugares.get(AmanhecerCalc.Lugar.PRACA).olha();
						    ColheitaMapa.Ponto p = ColheitaMapa.get().portal(); return new Vec3(p.x(), p.y(), p.z()); }

	/** À frente da chegada, pracaFrente blocos na direção do portal. */
	static Vec3 praca() {
		double[] f = frente(); Vec3 c = chegada();
		// Only x and z move; y stays at chegada's height. Example: chegada (0,64,0), portal at
		// z=-20, pracaFrente 10 gives frente (0,-1) and praca (0,64,-10).
		return new Vec3(c.f_82479_ + f[0] * cfg().pracaFrente, c.f_82480_, c.f_82481_ + f[1] * cfg().pracaFrente);
	}

	/** Arena da aurora. */
	public static Vec3 arenaAurora() {
		Teste t = teste;
		if (t != null) return t.arena != null ? t.arena : t.lugares.get(AmanhecerCalc.Lugar.PRACA).centro();
		// a arena configurada no mapa; sem ela, arenaFrente blocos à frente da chegada.
		ColheitaMapa.Arena a = ColheitaMapa.arena(cfg().arena);
		if (a != null) return new Vec3(a.x(), a.y(), a.z());
		double[] f = frente(); Vec3 c = chegada();
		return new Vec3(c.f_82479_ + f[0] * cfg().arenaFrente, c.f_82480_, c.f_82481_ + f[1] * cfg().arenaFrente);
	}

	/** Altar do lugar (bosque ou pântano). Sem altar => cai na praça. */
	static Vec3 altar(AmanhecerCalc.Lugar lugar) {
		Teste t = teste;
		if (t != null) {
			Vec3 a = (lugar == AmanhecerCalc.Lugar.BOSQUE) ? t.altarBosque : t.altarPantano;
			return a != null ? a : t.lugares.get(lugar).centro();
		}
		// mapa: a arena configurada, depois a zona (bosque/pantano) e, por fim, a arena do
		// chefe. sem nenhuma delas, cai na praça.
		boolean bosque = lugar == AmanhecerCalc.Lugar.BOSQUE;
		// Fallback order: the configured arena, then the zone, then the boss arena, then the
		// praca.
		ColheitaMapa.Arena pinta = ColheitaMapa.arena(bosque ? cfg().arenaBosque : cfg().arenaPantano);
		if (pinta != null) return new Vec3(pinta.x(), pinta.y(), pinta.z());
		ColheitaMapa.Zona z = ColheitaMapa.zona(bosque ? "bosque" : "pantano");
		if (z != null) return new Vec3(z.cx(), z.base(), z.cz());
		ColheitaMapa.Arena chefe = ColheitaMapa.arena(bosque ? "clareira_do_ceifador" : "pista_do_baile");
		if (chefe != null) return new Vec3(chefe.x(), chefe.y(), chefe.z());
		return praca();
	}

	/**
	 * Centro do círculo de luta (bosque/pântano): do altar, deslocarArena blocos na direção da
	 * chegada. No teste, o centro do lugar.
	 */
	public static Vec3 centroLuta(AmanhecerCalc.Lugar lugar) {
		Teste t = teste;
		if (t != null) return t.lugares.get(lugar).centro();
		Vec3 ba = altar(lugar), ch = chegada();
		// Only the horizontal offset is used, so the fight centre keeps the altar's height.
		Vec3 d = new Vec3(ch.f_82479_ - ba.f_82479_, 0, ch.f_82481_ - ba.f_82481_);
		double len = d.m_82553_();
		// With the altar on top of chegada there is no direction to shift along.
		if (len < 0.001) return ba;
		// Example: altar (0,70,0), chegada (30,64,40), length 50, deslocarArena 10. The scale is
		// 0.2, giving (6,70,8).
		return ba.m_82549_(d.m_82490_(cfg().deslocarArena / len));
	}

	/** Lugar → Destino. Derivado do mapa (ou do teste). */
	public static Destino destino(MinecraftServer server, AmanhecerCalc.Lugar lugar) {
		Teste t = teste;
		if (t != null) return t.lugares.get(lugar);
		AmanhecerConfig c = cfg();
		String dim = ColheitaMapa.get().dimensao();
		return switch (lugar) {
			// PRACA: pouso ao redor da praça, olhando para acima do portal.
			case PRACA    -> new Destino(dim, praca(), portal().m_82520_(0, 9, 0), c.pousoPracaMin, c.pousoPracaMax, Float.NaN);
			case BOSQUE, PANTANO -> {
				Vec3 centro = centroLuta(lugar);
				yield new Destino(dim, centro, altar(lugar), c.pousoRaioMin, c.pousoRaioMax, Float.NaN);
			}
			case SPAWN    -> spawn(server); // posição da config de volta, não do mapa
			// Any other Lugar has no destination.
			default       -> null;
		};
	}

	/** Destino de volta: a posição configurada ou o spawn do mundo configurado (overworld se faltar). */
	static Destino spawn(MinecraftServer server) {
		AmanhecerConfig.Volta v = cfg().voltaSpawn;
		ServerLevel nivel = nivel(server, v.mundo);
		// A missing or unknown world falls back to the overworld; without a server there is no
		// destination.
		if (nivel == null) nivel = server == null ? null : server.m_129783_();
		if (nivel == null) return null;
		Vec3 centro;
		float yaw;
		if (v.usarPosicao) {
			centro = new Vec3(v.x, v.y, v.z);
			yaw = v.yaw;
		} else {
			BlockPos sp = nivel.m_220360_();
			// Adding 0.5 centres the spawn on its block.
			centro = new Vec3(sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5);
			yaw = nivel.m_220361_();
		}
		// raioMin is capped at 1.5 but never exceeds raio. If raio is below 1.5, both radii are
		// equal.
		return new Destino(nivel.m_46472_().m_135782_().toString(), centro, null, Math.min(1.5, v.raio), v.raio, yaw);
	}

	/** O jogador está na dimensão do destino e perto do centro dele. */
	public static boolean em(ServerPlayer sp, Destino d) {
		if (sp == null || d == null || !sp.m_9236_().m_46472_().m_135782_().toString().equals(d.dim())) return false;
		// Tolerance is at least raioLugar, or the landing ring plus 4 blocks. The height must be
		// within 64.
		double r = Math.max(cfg().raioLugar, d.raioMax() + 4.0);
		double dx = sp.m_20185_() - d.centro().f_82479_, dz = sp.m_20189_() - d.centro().f_82481_;
		return dx * dx + dz * dz <= r * r && Math.abs(sp.m_20186_() - d.centro().f_82480_) < 64.0;
	}

	/**
	 * O pouso de uma vaga ao redor do destino: espalhado em girassol entre raioMin e raioMax,
	 * y no chão, yaw/pitch virados para o olha (ou yaw fixo).
	 * out = {x, y, z, yaw, pitch}.
	 */
	public static double[] pouso(ServerLevel nivel, Destino d, int vaga, int capacidade) {
		double[] o = new double[2];
		// a distribuição conta com pelo menos 24 vagas.
		AmanhecerCalc.girassol(vaga, Math.max(capacidade, 24), d.raioMin(), d.raioMax(), o);
		double x = d.centro().f_82479_ + o[0], z = d.centro().f_82481_ + o[1];
		double y = chao(nivel, x, z, d.centro().f_82480_);
		float yaw = 0, pitch = 0;
		if (d.temYawFixo()) {
			yaw = d.yawFixo(); // fica de frente pro lado esperado
		} else {
			// olha = null: vira para o centro do destino.
			Vec3 alvo = d.olha() != null ? d.olha() : d.centro();
			double dx = alvo.f_82479_ - x, dz = alvo.f_82481_ - z;
			// 57.2957763671875 is degrees per radian. Subtracting 90 turns the atan2 angle,
			// measured from +x, into the game's yaw.
			yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f; // radianos → graus
			double horiz = Math.hypot(dx, dz);
			// Eye height is taken as 1.6 above the landing y. Pitch is clamped to -35..25. When
			// directly under or over the target, pitch stays 0.
			double eyeY = y + 1.6, dy = alvo.f_82480_ - eyeY;
			pitch = horiz < 1e-3 ? 0 : (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(dy, horiz)), -35.0, 25.0);
		}
		return new double[]{x, y, z, yaw, pitch};
	}

	/**
	 * The base height is tried first, then heights alternating up and down to ±6, then downward
	 * only to -10.
	 */
	static final int[] BUSCA = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, -7, -8, -9, -10};

	/**
	 * Chão andável na coluna (x,z) perto de yBase, na ordem de BUSCA (+6..-10): dois blocos livres
	 * sobre um bloco com colisão. Só em chunk carregado; sem chunk carregado, devolve o yBase.
	 */
	static double chao(Level nivel, double x, double z, double yBase) {
		if (nivel == null) return yBase;
		int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), byBase = Mth.m_14107_(yBase);
		// An unloaded chunk returns yBase so that the search never touches it.
		if (!nivel.m_46805_(new BlockPos(bx, byBase, bz))) return yBase;
		for (int off : BUSCA) {
			int by = byBase + off;
			// Rows are skipped if they leave no room for a floor below or two free blocks above
			// within the build height.
			if (by <= nivel.m_141937_() + 1 || by + 1 >= nivel.m_151558_()) continue;
			BlockPos p = new BlockPos(bx, by, bz);
			if (livre(nivel, p) && livre(nivel, p.m_7494_())) {
				BlockPos baixo = p.m_7495_();
				if (!nivel.m_8055_(baixo).m_60812_(nivel, baixo).m_83281_()) return by; // chão sólido
			}
		}
		return yBase;
	}

	/**
	 * Free means an empty collision shape and no fluid.
	 */
	static boolean livre(Level nivel, BlockPos p) {
		return nivel.m_8055_(p).m_60812_(nivel, p).m_83281_() && nivel.m_6425_(p).m_76178_();
	}

	// =============== âncoras (mesmo modo do evento) ===============

	/** As âncoras que fazem sentido no modo atual, pelo nome curto. */
	public static Map<String, Vec3> ancoras() {
		// Insertion order is kept for listing; a later put with the same key replaces the earlier
		// one.
		Map<String, Vec3> m = new LinkedHashMap<>();
		Teste t = teste;
		if (t != null) {
			// No teste, as coordenadas escritas na mão.
			m.put("o", t.lugares.get(AmanhecerCalc.Lugar.PRACA).centro());
			m.put("praca", t.lugares.get(AmanhecerCalc.Lugar.PRACA).centro());
			m.put("arena", arenaAurora());
			m.put("bosque", altar(AmanhecerCalc.Lugar.BOSQUE));
			m.put("pantano", altar(AmanhecerCalc.Lugar.PANTANO));
			m.put("bosqueLuta", centroLuta(AmanhecerCalc.Lugar.BOSQUE));
			m.put("pantanoLuta", centroLuta(AmanhecerCalc.Lugar.PANTANO));
			return m;
		}
		ColheitaMapa.Estado mp = ColheitaMapa.get();
		m.put("o", chegada());
		m.put("portal", portal());
		m.put("rei", new Vec3(mp.rei().x(), mp.rei().y(), mp.rei().z()));
		m.put("arena", arenaAurora());
		m.put("praca", praca());
		Vec3 mon = new Vec3(mp.monumento().x(), mp.monumento().y(), mp.monumento().z());
		m.put("monumento", mon);
		m.put("farol", mon); // mesmo ponto, outro nome
		m.put("bosque", altar(AmanhecerCalc.Lugar.BOSQUE));
		m.put("pantano", altar(AmanhecerCalc.Lugar.PANTANO));
		m.put("bosqueLuta", centroLuta(AmanhecerCalc.Lugar.BOSQUE));
		m.put("pantanoLuta", centroLuta(AmanhecerCalc.Lugar.PANTANO));
		// As arenas nomeadas do mapa, quando existem ("arena:nome curto").
		for (String id : new String[]{"patio_dos_mortos:cemiterio", "pista_do_baile:ruinas",
				"clareira_do_ceifador:campo"}) {
			// Each entry is "map arena id:short anchor name".
			String[] k = id.split(":");
			ColheitaMapa.Arena a = ColheitaMapa.arena(k[0]);
			if (a != null) m.put(k[1], new Vec3(a.x(), a.y(), a.z()));
		}
		return m;
	}
}
