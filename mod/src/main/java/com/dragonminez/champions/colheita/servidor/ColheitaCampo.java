package com.dragonminez.champions.colheita.servidor;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builder do Campo das Abóboras: uma ilha circular com terreno gerado por ruído, decoração
 * e uma ponte ligando a praça ao lado aberto da ilha.
 */
public final class ColheitaCampo {

	/**
	 * Raising this forces a rebuild on the next garantir call, because pronto and garantir compare
	 * the stored campoVersao with >=.
	 */
	public static final int VERSAO = 2;

	private ColheitaCampo() {}

	public static boolean pronto(MinecraftServer s) {
		return ColheitaDados.de(s).campoVersao >= VERSAO;
	}

	/**
	 * Returns -1 if the configured dimension isn't loaded, 0 if the field is already at this
	 * version and forcar is false, and otherwise the number of blocks changed.
	 */
	public static int garantir(MinecraftServer s, boolean forcar) {
		ColheitaConfig.Campo c = ColheitaConfig.get().campo;
		ServerLevel lv = ColheitaServico.nivel(s, c.dimensao);
		if (lv == null) return -1;
		ColheitaDados d = ColheitaDados.de(s);
		if (!forcar && d.campoVersao >= VERSAO) return 0;
		long t0 = System.nanoTime();
		// floor rather than an int cast so negative config coordinates round down, e.g. -3.5 gives
		// -4, not -3.
		int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
		int chao = (int) Math.floor(c.y) - 1, R = c.raio; // topo do chao fica logo abaixo do y da config
		// Math.floor(1600.5) is 1600, so zPraca is 1632. The chunk loop starts at min(zPraca, cz -
		// R) so the bridge's far end is loaded too.
		int zPraca = (int) Math.floor(1600.5) + 35 - 3;
		// carrega os chunks da area antes de pintar
		for (int x = cx - R - 6; x <= cx + R + 6; x += 16)
			for (int z = Math.min(zPraca, cz - R) - 6; z <= cz + R + 6; z += 16)
				lv.m_6325_(x >> 4, z >> 4);
		// A loop stepping by 16 can stop up to 15 blocks short of its end, so the chunk holding
		// the far corner is loaded explicitly.
		lv.m_6325_((cx + R + 6) >> 4, (cz + R + 6) >> 4);

		int n = 0;
		try {
			n += ilha(lv, cx, chao, cz, R);
			// The deck ends 3 blocks inside the smallest possible contour radius (0.86R), so it
			// always reaches land. With R = 40, floor(34.4) = 34 and z1 = cz - 31.
			n += ponte(lv, cx, chao, zPraca, cz - (int) Math.floor(R * 0.86) + 3);
		} catch (RuntimeException e) {
			ColheitaConfig.LOG.error("[Colheita] the farm build failed half way ({} blocks)", n, e);
		}
		// The version is recorded even when the build threw, so a half-built field is only redone
		// with forcar.
		d.campoVersao = VERSAO;
		d.m_77762_();
		ColheitaConfig.LOG.info("[Colheita] Campo das Abóboras built: {} blocks in {} ms",
				n, (System.nanoTime() - t0) / 1_000_000L);
		return n;
	}

	// ruido value suave por cima de hash; tudo usa so math em double (deterministico no Java inteiro)
	static double h(long i, int sem) {
		// Mixes index and seed, then keeps the top 53 bits, giving a double in [0, 1).
		long x = i * -7046029254386353131L + sem * -4417276706812531889L;
		x ^= x >>> 31; x *= -7723592293110705685L; x ^= x >>> 29;
		return (x >>> 11) / (double) (1L << 53);
	}

	static double ruido1(double t, int sem) {
		long i = (long) Math.floor(t);
		// Smoothstep weight u = 3f² - 2f³ (f = 0.25 gives 0.15625). The result stays in [0, 1) and
		// is continuous across integers.
		double f = t - i, u = f * f * (3 - 2 * f);
		return h(i, sem) * (1 - u) + h(i + 1, sem) * u;
	}

	static double ruido2(double x, double z, int sem) {
		long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
		double fx = x - ix, fz = z - iz, ux = fx * fx * (3 - 2 * fx), uz = fz * fz * (3 - 2 * fz);
		// Each lattice corner gets its own hash input by multiplying the coordinates by two primes
		// and XOR-ing them.
		double v00 = h(ix * 73856093L ^ iz * 19349663L, sem);
		double v10 = h((ix + 1) * 73856093L ^ iz * 19349663L, sem);
		double v01 = h(ix * 73856093L ^ (iz + 1) * 19349663L, sem);
		double v11 = h((ix + 1) * 73856093L ^ (iz + 1) * 19349663L, sem);
		return (v00 * (1 - ux) + v10 * ux) * (1 - uz) + (v01 * (1 - ux) + v11 * ux) * uz;
	}

	// contorno da ilha: um pouco menor que R e ondulado, pra parecer organico e nao um disco perfeito
	static double borda(double a, int R) {
		// k is in [0, 1), so the contour radius lies in [0.86R, R). For R = 40 that is 34.4 to 40.
		double k = 0.6 * ruido1(a * 5 / Math.PI + 10, 11) + 0.4 * ruido1(a * 13 / Math.PI + 3, 12);
		return R * (0.86 + 0.14 * k);
	}

	// poe o bloco so se mudar algo; devolve 1 quando trocou
	static int por(ServerLevel lv, BlockPos p, BlockState b) {
		// Block states are shared instances, so a reference compare is enough. Counting only real
		// writes keeps n equal to the blocks changed.
		if (lv.m_8055_(p) == b) return 0;
		lv.m_7731_(p, b, 18);
		return 1;
	}

	static BlockState virado(Block b, Direction d) {
		BlockState s = b.m_49966_();
		// Blocks without this facing property come back in their default state, unrotated.
		return s.m_61138_(CarvedPumpkinBlock.f_51367_) ? s.m_61124_(CarvedPumpkinBlock.f_51367_, d) : s;
	}

	static int ilha(ServerLevel lv, int cx, int chao, int cz, int R) {
		int n = 0;
		BlockState ar = Blocks.f_50016_.m_49966_();
		// A fixed seed gives the same layout on every rebuild, but only while rnd is drawn in the
		// same order: here, in the hanging tips, then in decorar.
		Random rnd = new Random(201449850L);
		// 1) limpa tudo no disco (com margem)
		for (int x = -R - 4; x <= R + 4; x++)
			for (int z = -R - 4; z <= R + 4; z++) {
				// The clear depth of chao - 26 covers the deepest terrain. prof is at most 20,
				// plus up to 3 hanging tips, reaching chao - 23.
				if (x * x + z * z > (R + 4) * (R + 4)) continue;
				for (int y = chao - 26; y <= chao + 14; y++) {
					BlockPos p = new BlockPos(cx + x, y, cz + z);
					if (!lv.m_8055_(p).m_60795_()) { lv.m_7731_(p, ar, 18); n++; }
				}
			}
		// 2) terreno: topo por ruido, camadas por baixo, mais raso perto da borda
		for (int x = -R; x <= R; x++)
			for (int z = -R; z <= R; z++) {
				double r = Math.sqrt(x * x + z * z);
				double a = Math.atan2(z, x), e = borda(a, R);
				if (r > e) continue;
				double u = r / e; // 0 no centro, 1 na borda
				// Depth falls from about 17 to 20 at the center (u = 0) to about 1 to 4 at the
				// edge (u = 1).
				int prof = (int) Math.round(16 * (1 - u * u) + 3 * ruido2(x * 0.15, z * 0.15, 3) + 1);
				double n2 = ruido2(x * 0.11, z * 0.11, 5);
				double n3 = ruido2(x * 0.3, z * 0.3, 7);
				boolean caminho = caminho(x, z, r);
				// topo
				BlockState topo;
				if (caminho) topo = n3 < 0.35 ? Blocks.f_49994_.m_49966_() : Blocks.f_152481_.m_49966_();
				else if (r < 6.5) topo = n3 < 0.5 ? Blocks.f_50136_.m_49966_() : Blocks.f_50135_.m_49966_();
				else if (n2 < 0.28) topo = Blocks.f_50599_.m_49966_();
				else if (n2 > 0.74) topo = Blocks.f_50136_.m_49966_();
				else if (n3 > 0.82) topo = Blocks.f_50546_.m_49966_();
				else if (n3 < 0.12) topo = Blocks.f_152544_.m_49966_();
				else topo = Blocks.f_50440_.m_49966_();
				n += por(lv, new BlockPos(cx + x, chao, cz + z), topo);
				for (int k = 1; k <= prof; k++) {
					// Layers are k = 1 to 2, then the middle, then the last three (k >= prof - 2).
					// When prof <= 4 the middle layer is empty.
					BlockState b = k <= 2 ? Blocks.f_50493_.m_49966_()
							: k < prof - 2 ? (h(x * 31L + z * 17 + k, 9) < 0.18 ? Blocks.f_152496_.m_49966_()
									: Blocks.f_152550_.m_49966_())
							: Blocks.f_50730_.m_49966_();
					if (u > 0.92 && k == 1) b = Blocks.f_152549_.m_49966_();
					n += por(lv, new BlockPos(cx + x, chao - k, cz + z), b);
				}
				// pontas penduradas embaixo da casca perto da borda
				if (u > 0.82 && h(x * 997L + z, 13) < 0.08) {
					int len = 1 + rnd.nextInt(3);
					for (int k = 1; k <= len; k++)
						n += por(lv, new BlockPos(cx + x, chao - prof - k, cz + z), Blocks.f_152548_.m_49966_());
				}
				// vegetacao esparsa
				BlockPos acima = new BlockPos(cx + x, chao + 1, cz + z);
				if (!caminho && r > 7 && topo.m_60713_(Blocks.f_50440_) && h(x * 131L + z * 7, 17) < 0.10)
					n += por(lv, acima, Blocks.f_50034_.m_49966_());
				else if (!caminho && r > 7 && topo.m_60713_(Blocks.f_50599_) && h(x * 131L + z * 7, 18) < 0.05)
					n += por(lv, acima, Blocks.f_50036_.m_49966_());
			}
		// miolo: anel em volta e centro
		for (int x = -6; x <= 6; x++)
			for (int z = -6; z <= 6; z++) {
				double r = Math.sqrt(x * x + z * z);
				// The ring and the center are written after the terrain, so they override whatever
				// top block was chosen there.
				if (r > 5.6 && r < 6.6) n += por(lv, new BlockPos(cx + x, chao, cz + z), Blocks.f_50735_.m_49966_());
				if (r < 1.5) n += por(lv, new BlockPos(cx + x, chao, cz + z), Blocks.f_50737_.m_49966_());
			}
		// 8 postes em volta do centro
		for (int k = 0; k < 8; k++) {
			double a = k * Math.PI / 4;
			// On the diagonals 6·cos 45° ≈ 4.24 rounds to 4, putting those posts at r ≈ 5.66,
			// still on the ring.
			BlockPos p = new BlockPos(cx + (int) Math.round(6 * Math.cos(a)), chao + 1, cz + (int) Math.round(6 * Math.sin(a)));
			n += por(lv, p, Blocks.f_50136_.m_49966_());
			n += por(lv, p.m_7494_(), Blocks.f_50084_.m_49966_());
		}
		// lanterna no centro
		n += por(lv, new BlockPos(cx, chao + 1, cz), Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
		// 3) decoracao — ver decorar()
		n += decorar(lv, cx, chao, cz, R, rnd);
		// 4) barreira na borda pra nao cair no vazio; fica aberto o trecho |x| <= 3 do lado z < 0 (chegada da ponte)
		for (int x = -R - 1; x <= R + 1; x++)
			for (int z = -R - 1; z <= R + 1; z++) {
				double r = Math.sqrt(x * x + z * z), e = borda(Math.atan2(z, x), R);
				// The band runs from 0.8 inside to 0.9 outside the contour. The |x| <= 3 gap
				// matches the bridge's width: a deck of ±2 plus an edge at ±3.
				if (r < e - 0.8 || r > e + 0.9) continue;
				if (Math.abs(x) <= 3 && z < 0) continue;
				for (int k = 1; k <= 4; k++) {
					BlockPos p = new BlockPos(cx + x, chao + k, cz + z);
					// Only air is filled, so decoration placed earlier is never replaced. solo()
					// also rejects barrier blocks, which is why decoration runs first.
					if (lv.m_8055_(p).m_60795_())
						n += por(lv, p, Blocks.f_50375_.m_49966_());
				}
			}
		return n;
	}

	// caminhos: faixas em cruz ao longo dos eixos + um anel em r = 24, com a largura variando por ruido
	static boolean caminho(int x, int z, double r) {
		if (r < 6.5) return false; // o centro fica sem caminho
		// Strip half-width w is in [1.6, 2.0). The z-axis strip only starts beyond r = 12.
		double w = 1.6 + 0.4 * ruido1(r * 0.3, 21);
		boolean raio = Math.abs(x) < w || (Math.abs(z) < w * 0.9 && r > 12);
		boolean anel = Math.abs(r - 24) < 1.3;
		return raio || anel;
	}

	// decoracao deterministica (usa o Random da ilha); pula os caminhos
	static int decorar(ServerLevel lv, int cx, int chao, int cz, int R, Random rnd) {
		int n = 0;
		// grupos de flores e aboboras viradas pra direcoes sorteadas
		for (int i = 0; i < 26; i++) {
			// The radius spans 9 to R - 5, which assumes R > 14.
			double a = rnd.nextDouble() * Math.PI * 2, r = 9 + rnd.nextDouble() * (R - 14);
			int px = (int) Math.round(r * Math.cos(a)), pz = (int) Math.round(r * Math.sin(a));
			if (caminho(px, pz, Math.sqrt(px * px + pz * pz))) continue;
			int qtd = 3 + rnd.nextInt(5);
			for (int k = 0; k < qtd; k++) {
				int x = px + rnd.nextInt(5) - 2, z = pz + rnd.nextInt(5) - 2;
				if (caminho(x, z, Math.sqrt(x * x + z * z))) continue;
				if (!solo(lv, cx + x, chao, cz + z)) continue;
				double s = rnd.nextDouble();
				Direction d = Direction.m_122407_(rnd.nextInt(4));
				BlockState b = s < 0.55 ? Blocks.f_50133_.m_49966_()
						: s < 0.80 ? virado(Blocks.f_50143_, d)
								: virado(Blocks.f_50144_, d);
				n += por(lv, new BlockPos(cx + x, chao + 1, cz + z), b);
			}
			// folhas persistentes em volta do grupo
			for (int k = 0; k < 4; k++) {
				int x = px + rnd.nextInt(7) - 3, z = pz + rnd.nextInt(7) - 3;
				BlockPos p = new BlockPos(cx + x, chao + 1, cz + z);
				if (lv.m_8055_(p).m_60795_() && solo(lv, cx + x, chao, cz + z)
						&& !caminho(x, z, Math.sqrt(x * x + z * z)))
					n += por(lv, p, Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
			}
		}
		// arvores esparsas
		for (int i = 0; i < 11; i++) {
			double a = i * 2.4 + rnd.nextDouble() * 0.5, r = 13 + rnd.nextDouble() * (R - 18);
			int x = (int) Math.round(r * Math.cos(a)), z = (int) Math.round(r * Math.sin(a));
			if (caminho(x, z, r) || !solo(lv, cx + x, chao, cz + z)) continue;
			n += arvore(lv, new BlockPos(cx + x, chao + 1, cz + z), rnd);
		}
		// dois canteiros em grade: bloco sorteado, as vezes uma laje em cima e velas acesas ao lado
		for (int yard = 0; yard < 2; yard++) {
			// At r = 31 each yard is a 5×3 grid spaced 2 in x and 3 in z, covering 9×7 blocks.
			double a = yard == 0 ? 0.8482300164692442 : 3.8641589639154454;
			double r = 31;
			int ox = (int) Math.round(r * Math.cos(a)), oz = (int) Math.round(r * Math.sin(a));
			for (int i = -2; i <= 2; i++)
				for (int j = -1; j <= 1; j++) {
					if (rnd.nextDouble() < 0.25) continue;
					int x = ox + i * 2, z = oz + j * 3;
					if (caminho(x, z, Math.sqrt(x * x + z * z))) continue;
					if (!solo(lv, cx + x, chao, cz + z)) continue;
					BlockPos p = new BlockPos(cx + x, chao + 1, cz + z);
					// alta is drawn before the block choice, so the draw order stays fixed whether
					// or not a slab is placed.
					boolean alta = rnd.nextBoolean();
					n += por(lv, p, (rnd.nextBoolean() ? Blocks.f_50275_ : Blocks.f_50274_).m_49966_());
					if (alta) n += por(lv, p.m_7494_(), Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
					if (rnd.nextDouble() < 0.3)
						n += por(lv, p.m_121945_(Direction.m_122407_(rnd.nextInt(4))), Blocks.f_152482_.m_49966_()
								.m_61124_(CandleBlock.f_152790_, 1 + rnd.nextInt(3)).m_61124_(CandleBlock.f_152791_, true));
				}
		}
		// espantalhos: poste, corpo, cabeca de abobora olhando pro centro e bracos dos lados
		for (int i = 0; i < 6; i++) {
			// The radius alternates 18 and 29, keeping both off the path ring at 24.
			double a = i * Math.PI / 3 + 0.5, r = 18 + (i % 2) * 11;
			int x = (int) Math.round(r * Math.cos(a)), z = (int) Math.round(r * Math.sin(a));
			if (caminho(x, z, r) || !solo(lv, cx + x, chao, cz + z)) continue;
			BlockPos p = new BlockPos(cx + x, chao + 1, cz + z);
			// The head faces the center along whichever axis the offset is larger on.
			Direction olha = Math.abs(x) > Math.abs(z) ? (x > 0 ? Direction.WEST : Direction.EAST)
					: (z > 0 ? Direction.NORTH : Direction.SOUTH);
			n += por(lv, p, Blocks.f_50483_.m_49966_());
			n += por(lv, p.m_7494_(), Blocks.f_50335_.m_49966_());
			n += por(lv, p.m_6630_(2), virado(Blocks.f_50144_, olha));
			Direction lado = olha.m_122427_();
			n += por(lv, p.m_7494_().m_121945_(lado), Blocks.f_50483_.m_49966_());
			n += por(lv, p.m_7494_().m_121945_(lado.m_122424_()), Blocks.f_50483_.m_49966_());
		}
		// postes com lanterna em dois aneis (r = 26.5 e perto da borda)
		for (int i = 0; i < 16; i++) {
			double a = i * Math.PI / 8 + 0.19634954084936207;
			for (double r : new double[]{26.5, R - 6.5}) {
				int x = (int) Math.round(r * Math.cos(a)), z = (int) Math.round(r * Math.sin(a));
				if (!solo(lv, cx + x, chao, cz + z)) continue;
				// r > 30 only separates the rings while R - 6.5 > 30. Inner-ring posts are placed
				// even on a path.
				if (caminho(x, z, Math.sqrt(x * x + z * z)) && r > 30) continue; // no anel de fora nao bloqueia caminho
				BlockPos p = new BlockPos(cx + x, chao + 1, cz + z);
				if (!lv.m_8055_(p).m_60795_()) continue;
				for (int k = 0; k < 3; k++) n += por(lv, p.m_6630_(k), Blocks.f_50483_.m_49966_());
				n += por(lv, p.m_6630_(3), r > 30
						? Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false)
						: Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
			}
		}
		// postinhos baixos espalhados
		for (int i = 0; i < 9; i++) {
			double a = rnd.nextDouble() * Math.PI * 2, r = 10 + rnd.nextDouble() * (R - 14);
			int x = (int) Math.round(r * Math.cos(a)), z = (int) Math.round(r * Math.sin(a));
			BlockPos p = new BlockPos(cx + x, chao + 1, cz + z);
			if (caminho(x, z, r) || !solo(lv, cx + x, chao, cz + z) || !lv.m_8055_(p).m_60795_()) continue;
			n += por(lv, p, Blocks.f_50136_.m_49966_());
			n += por(lv, p.m_7494_(), Blocks.f_50084_.m_49966_());
		}
		return n;
	}

	// chao firme (nem ar nem barreira) com espaco livre logo acima
	static boolean solo(ServerLevel lv, int x, int chao, int z) {
		BlockState b = lv.m_8055_(new BlockPos(x, chao, z));
		return !b.m_60795_() && !b.m_60713_(Blocks.f_50375_) && lv.m_8055_(new BlockPos(x, chao + 1, z)).m_60795_();
	}

	static int arvore(ServerLevel lv, BlockPos base, Random rnd) {
		int n = 0;
		int alt = 4 + rnd.nextInt(4);
		BlockState tronco = Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
		for (int k = 0; k < alt; k++)
			n += por(lv, base.m_6630_(k), k == 0 && rnd.nextBoolean() ? Blocks.f_50009_.m_49966_() : tronco);
		// tres galhos deitados com ponta
		for (int g = 0; g < 3; g++) {
			Direction d = Direction.m_122407_(rnd.nextInt(4));
			// The branch height is clamped to at least 2 so short trees don't branch at the base.
			int y = alt - 1 - rnd.nextInt(2) - g;
			BlockPos p = base.m_6630_(Math.max(2, y)).m_121945_(d);
			n += por(lv, p, Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, d.m_122434_()));
			BlockPos q = p.m_121945_(d).m_7494_();
			n += por(lv, q, Blocks.f_50483_.m_49966_());
			if (rnd.nextDouble() < 0.6) n += por(lv, q.m_7494_(), Blocks.f_50483_.m_49966_());
			if (rnd.nextDouble() < 0.5) {
				BlockPos w = p.m_121945_(d.m_122427_());
				if (lv.m_8055_(w).m_60795_()) n += por(lv, w, Blocks.f_50033_.m_49966_());
			}
			if (g == 0) { // lanterna pendurada na ponta do primeiro galho
				BlockPos l = q.m_121945_(d).m_7495_();
				if (lv.m_8055_(l).m_60795_()) {
					n += por(lv, l.m_7494_(), Blocks.f_50184_.m_49966_());
					n += por(lv, l, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
				}
			}
		}
		return n;
	}

	// ponte reta de z0 ate z1 na altura do chao, com guarda-corpo, postes com lanternas e velas
	static int ponte(ServerLevel lv, int cx, int chao, int z0, int z1) {
		int n = 0;
		BlockState deck = Blocks.f_50745_.m_49966_();
		BlockState borda = Blocks.f_50735_.m_49966_();
		// Clears barrier blocks in a 7-wide strip from zp + 30 to zp + 38, where the bridge leaves
		// the plaza.
		int zp = (int) Math.floor(1600.5);
		// abre a passagem: tira a barreira no trecho de saida
		for (int x = -3; x <= 3; x++)
			for (int z = zp + 30; z <= zp + 38; z++)
				for (int k = 1; k <= 5; k++) {
					BlockPos p = new BlockPos(cx + x, chao + k, z);
					if (lv.m_8055_(p).m_60713_(Blocks.f_50375_)) {
						lv.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
						n++;
					}
				}
		// If z0 > z1 nothing is built, and only the clearing above happens.
		for (int z = z0; z <= z1; z++) {
			int i = z - z0;
			// sem curvatura: o piso fica todo na altura do chao
			double sag = 0;
			int y = chao - (int) Math.round(sag);
			for (int x = -2; x <= 2; x++) // piso, com detalhe no meio a cada 2 blocos
				n += por(lv, new BlockPos(cx + x, y, z), x == 0 && i % 2 == 0
						? Blocks.f_50741_.m_49966_() : deck);
			n += por(lv, new BlockPos(cx - 3, y, z), borda);
			n += por(lv, new BlockPos(cx + 3, y, z), borda);
			// lajes por baixo das beiradas do piso
			n += por(lv, new BlockPos(cx - 2, y - 1, z), Blocks.f_50403_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
			n += por(lv, new BlockPos(cx + 2, y - 1, z), Blocks.f_50403_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
			for (int k = 1; k <= 3; k++)
				for (int sx : new int[]{-3, 3}) {
					BlockPos p = new BlockPos(cx + sx, y + k, z);
					// Every sixth block gets a two-high post, with its lantern at y + 3 set below.
					// Elsewhere the rail fills air with barrier.
					if (i % 6 == 0 && k <= 2)
						n += por(lv, p, Blocks.f_50711_.m_49966_()); // poste a cada 6 blocos
					else if (lv.m_8055_(p).m_60795_())
						n += por(lv, p, Blocks.f_50375_.m_49966_());
				}
			if (i % 6 == 0) {
				for (int sx : new int[]{-3, 3}) {
					n += por(lv, new BlockPos(cx + sx, y + 3, z),
							Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
					BlockPos c = new BlockPos(cx + sx, y - 2, z); // lanterna pendurada embaixo da ponte
					n += por(lv, c, Blocks.f_50184_.m_49966_());
					n += por(lv, c.m_7495_(), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
				}
			} else if (i % 3 == 0) { // velas acesas nas beiradas do piso
				for (int sx : new int[]{-2, 2}) {
					BlockPos p = new BlockPos(cx + sx, y + 1, z);
					if (lv.m_8055_(p).m_60795_())
						n += por(lv, p, Blocks.f_152482_.m_49966_()
								.m_61124_(CandleBlock.f_152790_, 2).m_61124_(CandleBlock.f_152791_, true));
				}
			}
		}
		return n;
	}
}
