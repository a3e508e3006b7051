package com.dragonminez.champions.ambiente.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Constrói a malha de superfície para um casaco de neve.
 *
 * Os vértices saem em coordenadas locais do chunk.
 */
public final class NatalCasacoMalha {

	// Identificadores de vértice enviados à Saida.
	public static final int TOPO = 0;
	public static final int CORTINA = 1;
	public static final int PAREDE = 3;
	public static final int PINGENTE = 4;
	public static final int FOLHA = 5;
	public static final int AGUA = 6;
	public static final int MONTE = 7;
	public static final int CASCATA = 8;
	public static final int MONTINHO = 9;

	// Tipos de célula devolvidos por Mundo.tipo.
	public static final int AR = 0;
	public static final int CHEIO = 1;
	public static final int PARCIAL = 2;
	public static final int FOLHAS = 3;
	public static final int LIQUIDO = 4;
	public static final int SEM_NEVE = 5;

	private NatalCasacoMalha() {}

	// Caixa total e as quatro direções cardeais.
	static final double[] CUBO = {0, 0, 0, 1, 1, 1};
	static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	// Luz de céu mínima para uma superfície receber neve; sobre folhas exige-se mais.
	static final int CEU_MIN = 7;
	static final int CEU_MIN_FOLHAS = 10;

	// Quantos blocos a varredura desce a partir do topo da coluna.
	static final int ALTURA_VARREDURA = 96;

	// Marca de tipo ainda não lido na varredura.
	static final int SEM_VALOR = Integer.MIN_VALUE;

	/**
	 * Rounds through float precision and widens back, so the same position computed on two paths
	 * emits identical values.
	 */
	static double flt(double valor) { return (float) valor; }

	// ─── Ruído determinístico ────────────────────────────────────────
	// Tudo aqui depende só da posição.

	public static int hash(int x, int y, int z) {
		// Integer overflow wraps, so the result depends only on the three inputs and is the same
		// on every call.
		int h = x * 374761393 + y * 668265263 + z * 1274126177;
		h = (h ^ (h >>> 13)) * 1274126177;
		return h ^ (h >>> 16);
	}

	public static double h01(int x, int y, int z, int salt) {
		// Takes 16 bits of the hash and divides by 65535, so the result lies in [0, 1] inclusive.
		return ((hash(x + salt * 31, y - salt * 17, z + salt * 7) >>> 8) & 0xffff) / 65535.0;
	}

	/**
	 * Value noise: smoothstep of the fraction, then bilinear blend of the four lattice corners;
	 * for example fx = 0.25 becomes 0.15625.
	 */
	static double vn(double x, double z) {
		int ix = (int) Math.floor(x);
		int iz = (int) Math.floor(z);
		double fx = x - ix;
		double fz = z - iz;
		fx = fx * fx * (3 - 2 * fx);
		fz = fz * fz * (3 - 2 * fz);
		double v00 = h01(ix, 0, iz, 3);
		double v10 = h01(ix + 1, 0, iz, 3);
		double v01 = h01(ix, 0, iz + 1, 3);
		double v11 = h01(ix + 1, 0, iz + 1, 3);
		return v00 + (v10 - v00) * fx + (v01 - v00) * fz + (v00 - v10 - v01 + v11) * fx * fz;
	}

	/** Campo de neve em coordenadas de mundo. */
	static double campoNeve(double x, double z) {
		// The weights 0.62 and 0.38 sum to 1, so the field stays in [0, 1].
		return 0.62 * vn(x * 0.17, z * 0.17) + 0.38 * vn(x * 0.47 + 11.3, z * 0.47 + 5.1);
	}

	/** Normal do manto a partir do declive real do campo de neve. */
	static double[] normalNeve(double x, double z) {
		// Central difference with a half-step of 0.5 block; the scale of 2.6 exaggerates the
		// slope, and ny starts at 1 so the normal always points up.
		final double dx = 0.5;
		double gx = (campoNeve(x + dx, z) - campoNeve(x - dx, z)) / (2 * dx);
		double gz = (campoNeve(x, z + dx) - campoNeve(x, z - dx)) / (2 * dx);
		double escala = 2.6;
		double nx = -gx * escala;
		double nz = -gz * escala;
		double ny = 1.0;
		double comp = Math.sqrt(nx * nx + ny * ny + nz * nz);
		return new double[]{nx / comp, ny / comp, nz / comp};
	}

	static boolean solidoCheio(int tipo) {
		return tipo == CORTINA || tipo == PAREDE;
	}

	// ─── Mundo ───────────────────────────────────────────────────────

	public interface Mundo {

		// Acesso ao mundo
		int tipo(int bx, int y, int bz);
		double[] caixas(int bx, int y, int bz);
		double alturaLiquido(int bx, int y, int bz);
		boolean faceSolida(int bx, int y, int bz);

		// Luz
		int luzBloco(int bx, int y, int bz);
		int luzCeu(int bx, int y, int bz);

		// Coluna de superfície
		int topo(int bx, int bz);
		boolean carregado(int bx, int bz);
		int minY();

		double margem(int bx, int bz);

		boolean cascata(int bx, int y, int bz);
		boolean planta(int bx, int y, int bz);
	}

	// Destino dos vértices.
	public interface Saida {
		/**
		 * ao and neve arrive as 0 to 255; bloco and ceu may be averaged, non-integer light levels.
		 */
		void v(double x, double y, double z, int vertexId, int variante, double u, double tv,
			   double bloco, double ceu, double nx, double ny, double nz, int ao, int neve);
	}

	/** Um canto do quadro: posição, altura, sombra e luz nascem juntas e ficam coerentes. */
	record Canto(double px, double pz, int ao, double alt, double[] n, double[] l) {}

	// ─── Construção ──────────────────────────────────────────────────

	/**
	 * Gera a malha de um chunk.
	 * @param cobertura testa se uma coluna de bloco deve receber neve
	 * @return quantidade de quadros emitidos
	 */
	public static int construir(Mundo mundo, int cxChunk, int czChunk,
								BiPredicate<Integer, Integer> cobertura, Saida saida) {
		// Chunks are 16 blocks wide; for example cxChunk = -1 gives baseX = -16.
		int baseX = cxChunk << 4;
		int baseZ = czChunk << 4;
		int n = 0;

		for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
			int bx = baseX + lx;
			int bz = baseZ + lz;
			if (!cobertura.test(bx, bz)) continue;

			int y0 = mundo.topo(bx, bz) - 1;
			if (y0 < mundo.minY()) continue;

			// Superfícies já encontradas na coluna; a varredura para na quarta.
			int superficies = 0;
			int tipoAnterior = SEM_VALOR;
			// Stops at minY, after 96 cells, or at the fourth surface, whichever comes first.
			for (int y = y0, dy = 0; y >= mundo.minY() && dy < ALTURA_VARREDURA && superficies < 4; y--, dy++) {
				int t = mundo.tipo(bx, y, bz);

				// Tipo da célula de cima, já lido no passo anterior.
				int acima = tipoAnterior;
				tipoAnterior = t;

				// Cascata: uma face de água em cada lado aberto para o ar.
				if (t == LIQUIDO && mundo.cascata(bx, y, bz)) {
					for (int[] d : DIRS) {
						int ex = bx + d[0];
						int ez = bz + d[1];
						if (mundo.tipo(ex, y, ez) != AR) continue;
						int variante = hash(bx, y, bz) & 0xff;
						int bloco = mundo.luzBloco(ex, y, ez);
						int ceu = mundo.luzCeu(ex, y, ez);

						// Pushes the face just outside the block edge so it does not coincide with
						// the neighbour's face.
						double e = 0.006;
						// With liquid above, the face runs the full block height.
						double altura = (acima != SEM_VALOR ? acima : mundo.tipo(bx, y + 1, bz)) == LIQUIDO
							? 1.0 : mundo.alturaLiquido(bx, y, bz);

						double px = d[0] == 1 ? (lx + 1 + e) : (d[0] == -1 ? lx - e : lx);
						double pz = d[1] == 1 ? (lz + 1 + e) : (d[1] == -1 ? lz - e : lz);
						double[][] borda = d[0] != 0 ? new double[][]{{px, lz}, {px, lz + 1}}
							: new double[][]{{lx, pz}, {lx + 1, pz}};
						double[][] base4 = {
							{borda[0][0], y, borda[0][1], 0, y},
							{borda[0][0], y + altura, borda[0][1], 0, y + altura},
							{borda[1][0], y + altura, borda[1][1], 1, y + altura},
							{borda[1][0], y, borda[1][1], 1, y}};

						int cheia = mundo.alturaLiquido(bx, y, bz) >= 1.0 ? 255 : 0;

						for (double[] vv : base4) {
							// u grows with bx + bz so the texture continues across neighbouring
							// columns.
							saida.v(flt(vv[0]), flt(vv[1]), flt(vv[2]), CASCATA, variante,
								flt(bx + bz + vv[3]), flt(vv[4]), bloco, ceu, d[0], 0, d[1], 255, cheia);
						}
						n++;
					}
				}
				// Cascade faces are emitted before this test and never count as a surface.
				if (t == AR) continue;

				if (t == SEM_NEVE) {
					superficies++;
					continue;
				}

				// Só recebe neve a superfície com ar logo acima.
				int topoAcima = acima != SEM_VALOR ? acima : mundo.tipo(bx, y + 1, bz);
				if (topoAcima != AR) continue;
				int bloco = mundo.luzBloco(bx, y + 1, bz);
				int ceu = mundo.luzCeu(bx, y + 1, bz);
				// Counted before the sky-light test, so a dark surface still uses up one of the
				// four.
				superficies++;
				if (ceu < (t == FOLHAS ? CEU_MIN_FOLHAS : CEU_MIN)) continue;
				int variante = hash(bx, y, bz) & 0xff;

				// Montinho de neve em volta de uma planta.
				if (t != LIQUIDO && t != FOLHAS && mundo.planta(bx, y + 1, bz) && ceu >= CEU_MIN_FOLHAS) {
					// Rests on the cell's own top plus 0.006; a full cell counts as y + 1.
					double topo = flt(y + (t == CHEIO ? 1.0 : topoDaCelula(mundo, bx, y, bz) - y) + 0.006);
					double cx = lx + 0.5;
					double cz = lz + 0.5;
					int neve = (int) Math.round(h01(bx, y, bz, 77) * 255.0);
					double[][] borda = {{lx, lz}, {lx, lz + 1}, {lx + 1, lz + 1}, {lx + 1, lz}};
					for (int k = 0; k < 4; k++) {
						double[] p0 = borda[k];
						double[] p1 = borda[(k + 1) % 4];
						// The horizontal normal points from the centre to the edge midpoint and is
						// not normalised; its length is 0.5.
						double nx = (p0[0] + p1[0]) / 2.0 - cx;
						double nz = (p0[1] + p1[1]) / 2.0 - cz;
						saida.v(p0[0], topo, p0[1], MONTINHO, variante, 0, 0, bloco, ceu, nx, 0, nz, 255, neve);
						saida.v(p1[0], topo, p1[1], MONTINHO, variante, 1, 0, bloco, ceu, nx, 0, nz, 255, neve);
						// The centre is sent twice, so each side is a triangle emitted as a
						// four-vertex quad.
						saida.v(cx, topo, cz, MONTINHO, variante, 1, 1, bloco, ceu, nx, 0, nz, 255, neve);
						saida.v(cx, topo, cz, MONTINHO, variante, 0, 1, bloco, ceu, nx, 0, nz, 255, neve);
						n++;
					}
				}

				// Superfície de água: um quadro com a margem média de cada canto.
				if (t == LIQUIDO) {
					double topo = flt(y + mundo.alturaLiquido(bx, y, bz) + 0.004);
					for (int[] c : new int[][]{{lx, lz, 0, 0}, {lx, lz + 1, 0, 1},
						{lx + 1, lz + 1, 1, 1}, {lx + 1, lz, 1, 0}}) {
						int gx = baseX + c[0];
						int gz = baseZ + c[1];
						// Each corner averages the four columns that share it, so adjacent water
						// quads agree at their common corners.
						double margem = (mundo.margem(gx - 1, gz - 1) + mundo.margem(gx, gz - 1)
							+ mundo.margem(gx - 1, gz) + mundo.margem(gx, gz)) / 4.0;
						double[] luz = luzCanto(mundo, gx, y + 1, gz);
						saida.v(c[0], topo, c[1], AGUA, variante, c[2], c[3], luz[0], luz[1], 0, 1, 0, 255,
							(int) Math.min(255L, Math.round(margem * 16.0)));
					}
					n++;
					// Water gets no top, edges, curtains or walls.
					continue;
				}

				int idTopo = t == FOLHAS ? FOLHA : TOPO;
				double[] caixas = t != CHEIO && t != FOLHAS ? mundo.caixas(bx, y, bz) : CUBO;
				for (double[] tampo : topos(caixas)) {
					double cima = y + tampo[4];
					double topo = flt(cima + 0.004);
					double x0 = flt(lx + tampo[0]);
					double z0 = flt(lz + tampo[2]);
					double x1 = flt(lx + tampo[3]);
					double z1 = flt(lz + tampo[5]);
					// x, z, sentido do canto em x e z, posição do canto dentro do bloco.
					double[][] quina = {{x0, z0, -1, -1, tampo[0], tampo[2]},
						{x0, z1, -1, 1, tampo[0], tampo[5]},
						{x1, z1, 1, 1, tampo[3], tampo[5]},
						{x1, z0, 1, -1, tampo[3], tampo[2]}};
					Canto[] cantos = new Canto[4];
					for (int k = 0; k < 4; k++) {
						double[] q = quina[k];
						// Sombra de canto só onde o canto coincide com uma quina do bloco.
						boolean naQuina = (q[4] == 0.0 || q[4] == 1.0) && (q[5] == 0.0 || q[5] == 1.0);
						// A value of 3 means unshaded; corners inside the block skip sampling.
						int ao = naQuina ? aoCanto(mundo, bx, y + 1, bz, (int) q[2], (int) q[3]) : 3;
						double gx = baseX + q[0];
						double gz = baseZ + q[1];
						double[] normal = normalNeve(gx, gz);
						// Shade adds snow; for example field 0.5 and ao 1 give 0.4 + 0.26 = 0.66,
						// capped at 1.
						double alt = Math.min(1.0, campoNeve(gx, gz) * 0.8 + (3 - ao) * 0.13);
						cantos[k] = new Canto(q[0], q[1], ao, alt, normal, luzCanto(mundo, gx, y + 1, gz));
					}
					int[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
					for (int k = 0; k < 4; k++) {
						Canto c = cantos[k];
						saida.v(c.px(), topo, c.pz(), idTopo, variante, uv[k][0], uv[k][1],
							c.l()[0], c.l()[1], c.n()[0], c.n()[1], c.n()[2], c.ao() * 85,
							(int) Math.round(c.alt() * 255.0));
					}
					n++;

					// Arestas do tampo que tocam a borda do bloco.
					for (int k = 0; k < 4; k++) {
						// The order in DIRS (+x, -x, +z, -z) must match the corner pairs chosen
						// below.
						int[] d = DIRS[k];
						boolean naAresta = d[0] == 1 ? tampo[3] > 0.999
							: d[0] == -1 ? tampo[0] < 0.001
							: d[1] == 1 ? tampo[5] > 0.999
							: tampo[2] < 0.001;
						if (!naAresta) continue;
						int ex = bx + d[0];
						int ez = bz + d[1];
						Vizinho vizinho = vizinho(mundo, ex, y, ez, cima);
						if (vizinho == null) continue;
						// Pairs are indices into quina: +x uses corners 3 and 2, -x uses 0 and 1,
						// +z uses 1 and 2, -z uses 0 and 3.
						int[] par = d[0] == 1 ? new int[]{3, 2}
							: d[0] == -1 ? new int[]{0, 1}
							: d[1] == 1 ? new int[]{1, 2} : new int[]{0, 3};
						Canto ca = cantos[par[0]];
						Canto cb = cantos[par[1]];
						// Drops under 0.03 get no curtain; a negative drop means the neighbour
						// stands higher.
						if (!vizinho.ehParede() && vizinho.queda() >= 0.03) {
							// Cortina: a neve desce pela aresta até no máximo um bloco.
							double e = 0.03;
							int ceuV = mundo.luzCeu(ex, y, ez);
							int blocoV = mundo.luzBloco(ex, y, ez);
							double queda = Math.min(vizinho.queda(), 1.0);
							double[] p0 = {flt(ca.px() + d[0] * e), topo, flt(ca.pz() + d[1] * e)};
							double[] p1 = {flt(ca.px() + d[0] * e), flt(topo - queda), flt(ca.pz() + d[1] * e)};
							double[] p2 = {flt(cb.px() + d[0] * e), flt(topo - queda), flt(cb.pz() + d[1] * e)};
							double[] p3 = {flt(cb.px() + d[0] * e), topo, flt(cb.pz() + d[1] * e)};
							double ua = baseX + ca.px() + baseZ + ca.pz();
							double ub = baseX + cb.px() + baseZ + cb.pz();
							int idCortina = t == FOLHAS ? 2 : CORTINA;
							int neveA = (int) Math.round(ca.alt() * 255.0);
							int neveB = (int) Math.round(cb.alt() * 255.0);
							saida.v(p0[0], p0[1], p0[2], idCortina, variante, flt(ua), 0,
								blocoV, ceuV, d[0], 0, d[1], 255, neveA);
							saida.v(p1[0], p1[1], p1[2], idCortina, variante, flt(ua), flt(queda),
								blocoV, ceuV, d[0], 0, d[1], 255, neveA);
							saida.v(p2[0], p2[1], p2[2], idCortina, variante, flt(ub), flt(queda),
								blocoV, ceuV, d[0], 0, d[1], 255, neveB);
							saida.v(p3[0], p3[1], p3[2], idCortina, variante, flt(ub), 0,
								blocoV, ceuV, d[0], 0, d[1], 255, neveB);
							n++;
							// Queda alta: pingentes pendurados na aresta.
							if (vizinho.queda() >= 1.9 && t != FOLHAS) {
								int abaixo = mundo.tipo(bx, y - 1, bz);
								boolean pendurado = abaixo == AR || abaixo == FOLHAS;
								int quantidade = pendurado
									? 1 + (int) (h01(bx, y, bz, 1 + (d[0] + 2) * 3 + d[1]) * 2.999)
									: h01(bx, y, bz, 9 + d[0] * 2 + d[1]) < 0.3 ? 1 : 0;
								int blocoP = mundo.luzBloco(ex, y - 1, ez);
								int ceuP = mundo.luzCeu(ex, y - 1, ez);
								// Hanging icicles start from the bottom of the first box; with
								// CUBO this is y.
								double base = y + caixas[1];
								for (int k2 = 0; k2 < quantidade; k2++) {
									n += pingente(saida, bx, y, bz, k2, quantidade,
										ca.px(), ca.pz(), cb.px(), cb.pz(), d[0], d[1],
										flt(pendurado ? base : cima - 0.05), pendurado, blocoP, ceuP);
								}
							}
						} else if (vizinho.ehParede() && tampo[0] < 0.001 && tampo[3] > 0.999
							&& tampo[2] < 0.001 && tampo[5] > 0.999 && t != FOLHAS) {
							// Parede vizinha: neve encostada em cada trecho sólido dela.
							int yBase = (int) Math.floor(cima + 1e-06);
							boolean pintou = false;
							for (int k2 = 0; k2 < vizinho.parede(); k2++) {
								int yp = yBase + k2;
								if (!mundo.faceSolida(ex, yp, ez)) continue;
								pintou = true;
								// The first segment starts at the snow top; v is measured from
								// that top.
								double yIni = flt(Math.max(cima, yp));
								double yFim = yp + 1;
								double v0 = flt(yIni - cima);
								double v1 = flt(yFim - cima);
								double px = d[0] == 1 ? flt(lx + 1 - 0.005) : d[0] == -1 ? flt(lx + 0.005) : 0.0;
								double pz = d[1] == 1 ? flt(lz + 1 - 0.005) : d[1] == -1 ? flt(lz + 0.005) : 0.0;
								int blocoW = mundo.luzBloco(bx, yp, bz);
								int ceuW = mundo.luzCeu(bx, yp, bz);
								double[][] parede = d[0] != 0
									? new double[][]{{px, yIni, lz, 0, v0}, {px, yFim, lz, 0, v1},
										{px, yFim, lz + 1, 1, v1}, {px, yIni, lz + 1, 1, v0}}
									: new double[][]{{lx, yIni, pz, 0, v0}, {lx, yFim, pz, 0, v1},
										{lx + 1, yFim, pz, 1, v1}, {lx + 1, yIni, pz, 1, v0}};
								for (double[] vv : parede) {
									// The normal faces back into this block, towards the viewer on
									// the snow.
									saida.v(vv[0], vv[1], vv[2], PAREDE, variante, vv[3], vv[4],
										blocoW, ceuW, -d[0], 0, -d[1], 255, 0);
								}
								n++;
							}
							// Monte de neve acumulado ao pé da parede.
							if (pintou) {
								// The drift reaches 0.9 block back from the wall edge into this
								// block.
								double rx = -d[0] * 0.9;
								double rz = -d[1] * 0.9;
								double topoMonte = flt(topo + 0.002);
								double[][] pos = {{ca.px(), ca.pz(), 0, 0},
									{flt(ca.px() + rx), flt(ca.pz() + rz), 1, 0},
									{flt(cb.px() + rx), flt(cb.pz() + rz), 1, 1},
									{cb.px(), cb.pz(), 0, 1}};
								// Each drift corner takes the light and shade of the edge corner
								// it grows from.
								Canto[] dono = {ca, ca, cb, cb};
								for (int k2 = 0; k2 < 4; k2++) {
									Canto c = dono[k2];
									saida.v(pos[k2][0], topoMonte, pos[k2][1], MONTE, variante,
										pos[k2][2], pos[k2][3], c.l()[0], c.l()[1], d[0], 0, d[1],
										c.ao() * 85, (int) Math.round(c.alt() * 255.0));
								}
								n++;
							}
						}
					}
				}
			}
		}

		return n;
	}

	// Pingente de gelo: pirâmide de quatro faces pendurada ao longo da aresta.
	static int pingente(Saida saida, int bx, int y, int bz, int index, int quantidade,
						double x0, double z0, double x1, double z1, int dirX, int dirZ,
						double topo, boolean parede, int bloco, int ceu) {
		// Icicles are spaced evenly along the edge and jittered by up to ±0.25/quantidade; for
		// example 2 icicles, index 0 lands at 0.25 ± 0.125.
		double parametro = (index + 0.5) / quantidade + (h01(bx, y, bz, 40 + index) - 0.5) * 0.5 / quantidade;
		// The parede argument receives pendurado: hanging icicles move 0.09 inward, the others
		// 0.05 outward.
		double desloc = parede ? flt(-0.09) : flt(0.05);
		double cx = flt(flt(x0 + (x1 - x0) * parametro) + dirX * desloc);
		double cz = flt(flt(z0 + (z1 - z0) * parametro) + dirZ * desloc);
		// Length falls in 0.34 to 1.49 and is skewed toward short by the 1.5 power.
		double alt = flt(0.34 + Math.pow(h01(bx, y, bz, 50 + index), 1.5) * 1.15);
		double base = flt(0.055 + h01(bx, y, bz, 60 + index) * 0.06);
		int variante = (int) (h01(bx, y, bz, 70 + index) * 255.0);
		double fx = cx, fz = cz, ft = flt(topo - alt);
		double[][] f = new double[4][];
		for (int k = 0; k < 4; k++) {
			// The base square is rotated by up to 2 radians per icicle.
			double a = k * Math.PI / 2 + h01(bx, y, bz, 80 + index) * 2.0;
			double raio = base;
			f[k] = new double[]{flt(fx + flt(Math.cos(a)) * raio), topo, flt(fz + flt(Math.sin(a)) * raio)};
		}
		for (int k = 0; k < 4; k++) {
			double[] p0 = f[k];
			double[] p1 = f[(k + 1) % 4];
			double nx = flt((p0[0] + p1[0]) * 0.5 - cx);
			double nz = flt((p0[2] + p1[2]) * 0.5 - cz);
			// The floor of 1e-4 avoids dividing by zero; the -0.2 y component is added after
			// normalising.
			double nl = flt(Math.max(1e-4, Math.sqrt(nx * nx + nz * nz)));
			double[][] tri = {{p0[0], p0[1], p0[2], 0, alt},
				{p1[0], p1[1], p1[2], 0, alt}, {fx, ft, fz, 1, alt}, {fx, ft, fz, 1, alt}};
			for (double[] vv : tri) {
				saida.v(vv[0], vv[1], vv[2], PINGENTE, variante,
					vv[3], vv[4], bloco, ceu, nx / nl, -0.2, nz / nl, 255, 0);
			}
		}
		// One quad per side, four in total.
		return 4;
	}

	// ------ Vizinhança da aresta -----

	/** O que está do outro lado da aresta: altura da parede, em blocos, ou queda até o chão vizinho. */
	record Vizinho(int parede, double queda) {

		boolean ehParede() { return parede > 0; }
	}

	/**
	 * Examina a coluna vizinha a uma aresta de neve cujo topo está na altura {@code cima}.
	 *
	 * @return {@code null} se a coluna não está carregada; parede se o bloco acima da
	 * célula vizinha é cheio ou sem neve; caso contrário, a queda até o topo vizinho.
	 */
	static Vizinho vizinho(Mundo mundo, int bx, int y, int bz, double cima) {
		if (!mundo.carregado(bx, bz)) return null;
		int t = mundo.tipo(bx, y + 1, bz);
		if (t == CORTINA || t == FOLHA) {
			// Conta até três blocos de face sólida acima.
			int anel = 1;
			while (anel < 4 && mundo.faceSolida(bx, y + 1 + anel, bz)) anel++;
			// queda is NaN for walls and only parede is meaningful.
			return new Vizinho(anel, Double.NaN);
		}
		// Procura, de um bloco acima até sete abaixo, o primeiro topo da vizinha.
		for (int k = 1; k >= -7; k--) {
			if (mundo.tipo(bx, y + k, bz) != AR) {
				double topo = topoDaCelula(mundo, bx, y + k, bz);
				if (!Double.isNaN(topo)) return new Vizinho(0, cima - topo);
			}
		}
		// When nothing is found within the range, the drop counts as 9, which is high enough for
		// icicles.
		return new Vizinho(0, 9.0);
	}

	static int aoCanto(Mundo mundo, int bx, int y, int bz, int dx, int dz) {
		boolean ax = solidoCheio(mundo.tipo(bx + dx, y, bz));
		boolean az = solidoCheio(mundo.tipo(bx, y, bz + dz));
		boolean dg = solidoCheio(mundo.tipo(bx + dx, y, bz + dz));
		// Two solid sides give full shade regardless of the diagonal; otherwise the result is 3
		// minus the count of solid cells.
		if (ax && az) return 0;
		return 3 - (((ax ? 1 : 0) + (az ? 1 : 0) + (dg ? 1 : 0)));
	}

	static double[] luzCanto(Mundo mundo, double gx, int y, double gz) {
		// The 1e-3 nudge makes a coordinate that is a whole number in value floor to that number
		// even after float rounding.
		int bx = (int) Math.floor(gx + 1E-3);
		int bz = (int) Math.floor(gz + 1E-3);
		double bloco = 0;
		double ceu = 0;
		int n = 0;
		// These are the four cells that meet at the corner.
		for (int[] d : new int[][]{{-1, -1}, {0, -1}, {-1, 0}, {0, 0}}) {
			int t = mundo.tipo(bx + d[0], y, bz + d[1]);
			if (t == CORTINA || t == PAREDE || t == FOLHA) continue;
			bloco += mundo.luzBloco(bx + d[0], y, bz + d[1]);
			ceu += mundo.luzCeu(bx + d[0], y, bz + d[1]);
			n++;
		}
		if (n > 0) return new double[]{bloco / n, ceu / n};
		// When all four cells block light, it falls back to the cell at the corner's floor.
		return new double[]{mundo.luzBloco(bx, y, bz), mundo.luzCeu(bx, y, bz)};
	}

	/** Altura do topo da célula: nível para líquido, maior caixa para parcial, y + 1 para cheia, NaN para ar. */
	static double topoDaCelula(Mundo mundo, int bx, int y, int bz) {
		int t = mundo.tipo(bx, y, bz);
		if (t == LIQUIDO) return y + mundo.alturaLiquido(bx, y, bz);
		if (t == PARCIAL) {
			double[] caixas = mundo.caixas(bx, y, bz);
			double alt = 0;
			// Boxes are six values each (x0, y0, z0, x1, y1, z1); an empty array gives y.
			for (int k = 0; k + 5 < caixas.length; k += 6) alt = Math.max(alt, caixas[k + 4]);
			return y + alt;
		}
		if (t == CORTINA || t == PAREDE || t == FOLHA) return y + 1;
		return Double.NaN;
	}

	/**
	 * Topos visíveis de uma célula, em coordenadas do bloco: de cada caixa, a parte do
	 * tampo que nenhuma outra caixa atravessa.
	 */
	static List<double[]> topos(double[] caixas) {
		List<double[]> lista = new ArrayList<>();
		int quantas = caixas.length / 6;
		for (int k = 0; k < quantas; k++) {
			double x0 = caixas[k * 6];
			double z0 = caixas[k * 6 + 2];
			double x1 = caixas[k * 6 + 3];
			double y1 = caixas[k * 6 + 4];
			double z1 = caixas[k * 6 + 5];
			// Boxes thinner than 0.001 in x or z give no top.
			if (x1 - x0 < 0.001 || z1 - z0 < 0.001) continue;
			List<double[]> restos = new ArrayList<>();
			restos.add(new double[]{x0, z0, x1, z1});
			for (int j = 0; j < quantas && !restos.isEmpty(); j++) {
				if (j == k) continue;
				double yBaixo = caixas[j * 6 + 1];
				double yAlto = caixas[j * 6 + 4];
				// Outra caixa que passa através deste tampo recorta-o.
				if (yBaixo < y1 + 0.001 && yAlto > y1 + 0.001) {
					double[] corte = {caixas[j * 6], caixas[j * 6 + 2], caixas[j * 6 + 3], caixas[j * 6 + 5]};
					List<double[]> novos = new ArrayList<>();
					for (double[] r : restos) subtrair(r, corte, novos);
					restos = novos;
				}
			}
			for (double[] r : restos) {
				if (r[2] - r[0] > 0.001 && r[3] - r[1] > 0.001) {
					// Output uses the box layout, with y0 unused as 0 and y1 as the top height.
					lista.add(new double[]{r[0], 0.0, r[1], r[2], y1, r[3]});
				}
			}
		}
		return lista;
	}

	/** Subtrai o retângulo {@code corte} de {@code r} (x0, z0, x1, z1), juntando os pedaços em {@code resto}. */
	static void subtrair(double[] r, double[] corte, List<double[]> resto) {
		double x0 = Math.max(r[0], corte[0]);
		double z0 = Math.max(r[1], corte[1]);
		double x1 = Math.min(r[2], corte[2]);
		double z1 = Math.min(r[3], corte[3]);
		// When there is no overlap, r itself is added unchanged.
		if (x1 <= x0 + 1e-06 || z1 <= z0 + 1e-06) {
			resto.add(r);
			return;
		}
		// The full-width strips in z come first, then the side strips limited to the overlap in z,
		// so the pieces never overlap; for example r = (0,0,1,1) minus (0.25,0.25,0.75,0.75) gives
		// four pieces.
		if (z0 > r[1] + 1e-06) resto.add(new double[]{r[0], r[1], r[2], z0});
		if (z1 < r[3] - 1e-06) resto.add(new double[]{r[0], z1, r[2], r[3]});
		if (x0 > r[0] + 1e-06) resto.add(new double[]{r[0], z0, x0, z1});
		if (x1 < r[2] - 1e-06) resto.add(new double[]{x1, z0, r[2], z1});
	}
}
