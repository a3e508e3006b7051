package com.dragonminez.champions.planetabills.cenario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geometria do cenário de Bills: base em degraus com ponta, ilhas flutuantes
 * com árvores e a beirada em voxels em volta do chão.
 */
public final class CenarioBillsGeometria {
	public static final int X0 = 1024;
	public static final int X1 = 1631;
	public static final int Z0 = 0;
	public static final int Z1 = 608;
	public static final float CX = 1327.5f;
	public static final float CZ = 304.0f;
	public static final int CHAO_X0 = 1029;
	public static final int CHAO_X1 = 1626;
	public static final int CHAO_Z0 = 5;
	public static final int CHAO_Z1 = 602;
	public static final int DEGRAU_ALTURA = 7;
	public static final int DEGRAU_RECUO = 9;
	public static final int FAIXA = 2;

	private CenarioBillsGeometria() {}

	// --- Materiais; o ordinal é o índice gravado na malha. ---
	public enum Material {
		AMETISTA("block/amethyst_block"),
		PURPUR("block/purpur_block"),
		TOPO("block/warped_wart_block"),
		TRONCO("block/dark_oak_log"),
		COPA("block/purple_wool"),
		COPA_AZUL("block/blue_wool"),
		// Materiais da beirada: blocos reais do jogo.
		MUSGO("block/moss_block"),
		TERRA("block/dirt"),
		TERRA_GROSSA("block/coarse_dirt"),
		TERRA_RAIZ("block/rooted_dirt"),
		ROCHA("block/tuff");

		public final String textura;

		Material(String textura) {
			this.textura = textura;
		}
	}

	/**
	 * Centre plus full sizes. giro is in degrees about Y at the centre, and semTopo drops the top
	 * face.
	 */
	public record Caixa(float cx, float cy, float cz,
			float sx, float sy, float sz, float giro,
			int material, int ilha, boolean semTopo) {
	}

	public static List<Caixa> base() {
		List<Caixa> c = new ArrayList<>();
		float tam = 597f;
		// tam equals CHAO_X1-CHAO_X0, so the top floor covers the ground square, centred at x
		// 1327.5, z 303.5.
		float cx = CHAO_X0 + tam / 2f, cz = CHAO_Z0 + tam / 2f;
		float y = 0f;
		int n = 0;
		float ultimo = tam;
		while (true) {
			// Cada andar recua DEGRAU_RECUO por lado e desce DEGRAU_ALTURA, até o
			// menor lado ficar abaixo de 64.
			float sx = tam - 2f * n * DEGRAU_RECUO, sz = tam - 2f * n * DEGRAU_RECUO;
			// Sides shrink by 18 per floor from 597: n=29 gives 75 and n=30 gives 57 and stops.
			// That makes 30 floors, with ultimo at 75.
			if (Math.min(sx, sz) < 64f) break;
			ultimo = Math.min(sx, sz);
			// Telhado fino de purpur; corpo de ametista logo abaixo.
			c.add(new Caixa(cx, y - 1f, cz, sx, 2f, sz, 0f, Material.PURPUR.ordinal(), 0, true));
			// Purpur spans y-2..y and ametista y-7..y-2. Together they are 7, equal to
			// DEGRAU_ALTURA, so the floors meet without gaps.
			c.add(new Caixa(cx, y - 2f - 2.5f, cz, sx, 5f, sz, 0f,
					Material.AMETISTA.ordinal(), 0, true));
			y -= DEGRAU_ALTURA;
			n++;
		}
		// Ponta contínua abaixo do último andar.
		ponta(c, cx, y, cz, ultimo * 0.86f, 24, 3.2f, 11f, 0);
		return c;
	}

	/**
	 * Pilha de caixas que afina para baixo, girando a cada nível e alternando
	 * ametista e purpur.
	 */
	static void ponta(List<Caixa> c, float x, float yTopo, float z, float raio, int n,
			float comp, float giro, int ilha) {
		float y = yTopo;
		for (int k = 0; k < n; k++) {
			// At k=0 the radius is raio+1.2. Since k stays below n, every level keeps more than
			// 1.2.
			float r = raio * (float) Math.pow(1f - (float) k / n, 1.15) + 1.2f;
			int mat = (k % 3 == 2) ? Material.PURPUR.ordinal() : Material.AMETISTA.ordinal();
			c.add(new Caixa(x, y - comp / 2f, z, r, comp, r, giro * k, mat, ilha, true));
			y -= comp;
		}
	}

	/** Ilhas flutuantes: ângulo (graus), raio, altura, tamanho. */
	static final float[][] FRAGMENTOS = {
		{38, 820, 150, 120}, {92, 1150, 40, 170}, {142, 760, -50, 90},
		{205, 1300, 220, 190}, {262, 950, 80, 110}, {318, 1250, -10, 180},
		{352, 700, 250, 80},
	};

	/** Beirada em volta do chão: profundidade e faixa vertical da grade. */
	public static final int BEIRADA_D = 5;
	public static final int BEIRADA_Y0 = -14, BEIRADA_Y1 = 18;
	public static final int FLOATS = 12;

	public static int quantosFragmentos() { return FRAGMENTOS.length; }

	public static float[] centroFragmento(int i) {
		float[] f = FRAGMENTOS[i];
		// The angle is measured from -Z toward +X: 90° with radius r gives (CX+r, height, CZ). The
		// height is used as is.
		double rad = f[0] * Math.PI / 180.0;
		return new float[]{
			(float) (CX + Math.sin(rad) * f[1]), f[2],
			(float) (CZ - Math.cos(rad) * f[1])};
	}

	/** Ilhas flutuantes, uma por entrada de FRAGMENTOS. */
	public static List<Caixa> fragmentos() {
		List<Caixa> c = new ArrayList<>();
		for (int i = 0; i < FRAGMENTOS.length; i++) fragmento(c, i);
		return c;
	}

	/** Hash determinístico 0..1 por par de inteiros. */
	static float hash(int a, int b) {
		long x = a * -7046029254386353131L + b * -4417276706812531889L;
		x = (x ^ (x >>> 31)) * -4658895280553007687L;
		// The top 53 bits over about 2^53 give roughly 0..1.
		return ((x ^ (x >>> 29)) >>> 11) / 9.007199E15f;
	}

	static void fragmento(List<Caixa> c, int i) {
		float[] ctr = centroFragmento(i);
		float tam = FRAGMENTOS[i][3];
		int ilha = i + 1;
		float cx = ctr[0], cy = ctr[1], cz = ctr[2];
		float giro = hash(i, 1) * 90f;

		// Topo em cruz: duas placas sobrepostas com proporções trocadas.
		c.add(new Caixa(cx, cy - 1.5f, cz, tam, 3f, tam * 0.86f, giro, Material.TOPO.ordinal(), ilha, false));
		c.add(new Caixa(cx, cy - 1.5f, cz, tam * 0.86f, 3f, tam, giro, Material.TOPO.ordinal(), ilha, false));

		// For tam=120 this gives camada 8, recuo 9 and larg0 111.6, with 3 of purpur over 5 of
		// ametista. The last layer is 21.6 wide, and the tip starts at about 3.2.
		float camada = Math.max(3f, Math.round(tam * 0.07f));
		float recuo = tam * 0.075f;
		float y = cy - 3f;
		// Corpo em camadas que recuam: purpur fina em cima, ametista embaixo.
		float larg0 = tam * 0.93f;
		int camadas = 6;
		for (int n = 0; n < camadas; n++) {
			float sx = larg0 - 2f * recuo * n;
			float paredeH = Math.max(1f, Math.round(camada / 3f));
			c.add(new Caixa(cx, y - paredeH / 2f, cz, sx, paredeH, sx, giro, Material.PURPUR.ordinal(), ilha, true));
			float piso = camada - paredeH;
			c.add(new Caixa(cx, y - paredeH - piso / 2f, cz, sx, piso, sx, giro,
					Material.AMETISTA.ordinal(), ilha, true));
			y -= camada;
		}
		// Ponta abaixo da última camada.
		ponta(c, cx, y, cz, (larg0 - 2f * recuo * camadas) * 0.9f, 10,
				Math.max(2f, camada * 0.7f), 13f, ilha);

		// De 3 a 7 árvores sobre o topo: tronco e duas copas de lã.
		int nTroncos = 3 + (int) (hash(i, 2) * 5f);
		double rad = giro * Math.PI / 180.0;
		for (int t = 0; t < nTroncos; t++) {
			// Offsets stay within ±0.35 tam and share the top's giro, whose narrow half-side is
			// 0.43 tam, so trunks land on the top. Keys step by 20 and t is at most 6, so no key
			// repeats.
			float lx = (hash(i, 10 + t) - 0.5f) * tam * 0.7f;
			float lz = (hash(i, 30 + t) - 0.5f) * tam * 0.7f;
			float px = cx + (float) (lx * Math.cos(rad) - lz * Math.sin(rad));
			float pz = cz + (float) (lx * Math.sin(rad) + lz * Math.cos(rad));
			float alt = 5f + hash(i, 50 + t) * 6f;
			float copa = 5f + hash(i, 70 + t) * 5f;
			int mat = hash(i, 90 + t) < 0.6f ? Material.COPA.ordinal() : Material.COPA_AZUL.ordinal();
			c.add(new Caixa(px, cy + alt / 2f, pz, 1.4f, alt, 1.4f, 0f, Material.TRONCO.ordinal(), ilha, false));
			// The first crown spans alt..alt+0.7copa and the second spans 0.625..1.075copa, so
			// they overlap.
			c.add(new Caixa(px, cy + alt + copa * 0.35f, pz, copa, copa * 0.7f, copa,
					hash(i, 110 + t) * 45f, mat, ilha, false));
			c.add(new Caixa(px, cy + alt + copa * 0.85f, pz, copa * 0.62f, copa * 0.45f, copa * 0.62f,
					hash(i, 130 + t) * 45f, mat, ilha, false));
		}
	}

	/** Ruido suave 1D por hash+lerp, colinas largas sem pico isolado. */
	static float ruidoSuave(int semente, int faixa, float t, float escala) {
		float v = t / escala;
		int i = (int) Math.floor(v);
		float f = v - i;
		// Smoothstep makes the slope zero at each lattice point, so there are no corners between
		// hashed values.
		f = f * f * (3f - 2f * f);
		// The factor 7919 keeps the faixa streams apart while faixa stays below 7919.
		float a = hash(semente * 7919 + faixa, i);
		float b = hash(semente * 7919 + faixa, i + 1);
		return a + (b - a) * f;
	}

	/** Altura da grade da beirada, de BEIRADA_Y0 a BEIRADA_Y1. */
	static final int BEIRADA_AR = (BEIRADA_Y1 - BEIRADA_Y0) + 1;

	public static float[] beirada(float ox, float oy, float oz) {
		Saida saida = new Saida();
		for (int lado = 0; lado < 4; lado++) beiradaLado(lado, saida, ox, oy, oz);
		// Enfeites pendurados entram depois da superfície voxel.
		ArrayList<Caixa> enfeites = new ArrayList<>();
		for (int lado = 0; lado < 4; lado++) pendurados(lado, enfeites);
		float[] enfeitesMalha = malha(enfeites, ox, oy, oz);
		// Decorations all use island 0, so their gradient spans their combined height.
		saida.add(enfeitesMalha, enfeitesMalha.length);
		return saida.array();
	}

	/** Uma fita da franja: lado 0-3, grade de voxels com BEIRADA_D de profundidade. */
	static void beiradaLado(int lado, Saida saida, float ox, float oy, float oz) {
		boolean vertical = lado >= 2;
		int prof = BEIRADA_D;
		int ar = BEIRADA_AR;
		int comp = vertical ? CHAO_Z1 - CHAO_Z0 + 2 * prof : CHAO_X1 - CHAO_X0;
		// Slot p=0 is never written, because pora rejects p<1, so it stays air. Cells hold
		// material ordinal + 1 so that 0 means empty, and an ordinal above 126 would overflow the
		// byte.
		byte[] grade = new byte[comp * (prof + 1) * ar]; // idx = (o*(prof+1)+p)*ar + (y - BEIRADA_Y0)
		int[] topo = new int[comp];
		boolean[] rampa = new boolean[comp];
		for (int o = 0; o < comp; o++) {
			int x = vertical ? o - prof : o; // x relativo ao chão; nos lados verticais a fita passa das pontas
			// Only sides 2 and 3 run past the floor's ends, and ultimo is how far past: x=-1 gives
			// 1, x=-5 gives 5, x=597 gives 1. Elsewhere it is 0.
			int ultimo = vertical ? x < 0 ? -x : x >= CHAO_Z1 - CHAO_Z0 ? x - (CHAO_Z1 - CHAO_Z0 - 1) : 0 : 0;
			int alt = CenarioBillsBeiradaPerfil.topo(lado, x);
			topo[o] = alt;
			rampa[o] = ultimo > 0;

			// Ruídos por coluna: espessura da terra, profundidade do corte e altura do musgo.
			float colina = ruidoSuave(lado, 1, o, 11f);
			float degrau = ruidoSuave(lado, 2, o, 7f);
			float encosta = ruidoSuave(lado, 3, o, 23f);
			// terra is 1..4 and raizes is 1..2. pendurados recomputes the same noise to place
			// rocks and roots on this soil.
			int terra = 1 + Math.min(3, (int) (colina * 4.2f));
			int raizes = 1 + (degrau > 0.62f ? 1 : 0);
			// visAlt, the bottom of the cut, is -2 to -6 before the cliff noise lowers it further.
			// pora drops anything below BEIRADA_Y0.
			int visAlt = -2 - (int) (encosta * 4f) - (hash(lado * 31 + 5, o) < 0.3f ? 1 : 0);
			float paredao = ruidoSuave(lado, 4, o, 5f);
			if (paredao > 0.78f) visAlt -= 2 + (int) ((paredao - 0.78f) * 22f);
			int camadasMusgo = (int) (ruidoSuave(lado, 5, o, 6f) * 3.2f)
				+ (hash(lado * 53 + 1, o) < 0.12f ? 3 + (int) (hash(lado * 59, o) * 4f) : 0);

			if (ultimo > 0) terra = Math.max(1, Math.min(terra, 4));

			for (int p = 1; p <= prof; p++) {
				// In ramp columns the depth is pushed outward by ultimo-1, so soil thins toward
				// the corner. With ultimo=3, p=1 is treated as pp=3.
				int pp = p + (ultimo > 0 ? ultimo - 1 : 0);
				// Solo com grama ou musgo por cima, mais raso para fora.
				if (pp <= terra) {
					// With terra=4, pp=1 and pp=2 get 2 rows and pp=3 and pp=4 get 1 row, all
					// ending at alt.
					int degrauT = 1 + (terra - pp) / 2;
					for (int y = alt - degrauT + 1; y <= alt; y++) {
						pora(grade, comp, prof, ar, o, p, y, y == alt
							? (hash(lado * 131 + o, p) < 0.65f ? Material.TOPO.ordinal() : Material.MUSGO.ordinal())
							: Material.TERRA.ordinal());
					}
				}
				// Corte abaixo da superfície, só fora das rampas.
				if (pp <= raizes && ultimo == 0) {
					// The second column of the cut starts 2 or 3 higher and stops one lower, so
					// the face steps back. Only empty cells are filled, so the soil written above
					// wins.
					int ini = p == 1 ? visAlt : visAlt + 2 + (hash(lado * 97 + o, 3) < 0.5f ? 1 : 0);
					int fim = p == 1 ? alt - 1 : alt - 2;
					for (int y = ini; y <= fim; y++) {
						if (get(grade, comp, prof, ar, o, p, y) == 0) pora(grade, comp, prof, ar,
							o, p, y, (y >= alt - 1 - camadasMusgo && hash(lado * 71 + o, y * 13 + p) < 0.85f)
								? (hash(lado * 73 + o, y) < 0.6f ? Material.TOPO.ordinal() : Material.MUSGO.ordinal())
								: materialFaixa(lado, o, p, y, alt));
					}
				}
			}
		}

		// Faces só onde o vizinho é vazio; laterais fundidas em tiras verticais.
		int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int o = 0; o < comp; o++) {
			for (int p = 1; p <= prof; p++) {
				// Faces laterais: junta voxels iguais e expostos na mesma coluna.
				for (int d = 0; d < 4; d++) {
				int y = 0;
				while (y < ar) {
					int bid = grade[idx(comp, prof, ar, o, p, y)];
					if (bid == 0 || solidoVizinho(grade, comp, prof, ar, o + dirs[d][0], p + dirs[d][1],
							y, topo, rampa, o)) {
						y++;
						continue;
					}
					int ini = y;
					while (y + 1 < ar && grade[idx(comp, prof, ar, o, p, y + 1)] == bid
							&& !solidoVizinho(grade, comp, prof, ar, o + dirs[d][0], p + dirs[d][1],
								y + 1, topo, rampa, o)) y++;
					face(saida, lado, o, p, ini + BEIRADA_Y0, y + BEIRADA_Y0 + 1, d, bid - 1, ox, oy, oz);
					y++;
				}
				}
				// Topo e fundo por voxel.
				for (int y = 0; y < ar; y++) {
					int bid = grade[idx(comp, prof, ar, o, p, y)];
					if (bid == 0) continue;
					if (y + 1 >= ar || grade[idx(comp, prof, ar, o, p, y + 1)] == 0) face(saida,
						lado, o, p, y + BEIRADA_Y0, y + BEIRADA_Y0 + 1, 4, bid - 1, ox, oy, oz);
					if (y == 0 || grade[idx(comp, prof, ar, o, p, y - 1)] == 0) face(saida,
						lado, o, p, y + BEIRADA_Y0, y + BEIRADA_Y0 + 1, 5, bid - 1, ox, oy, oz);
				}
			}
		}
	}

	/** Material do corte: terra com raízes no alto, terra e rocha no meio, rocha e cristal abaixo de zero. */
	static int materialFaixa(int lado, int o, int p, int y, int alt) {
		// Hashing o>>1 and y>>1 gives 2x2 patches of one material.
		float h = hash(lado * 613 + (o >> 1), (y >> 1) * 17 + p);
		if (y < 0) {
			// Abaixo de zero: rocha, com cristal mais frequente quanto mais fundo.
			float jóia = Math.min(1f, -y / 4f);
			if (h < jóia) return h < jóia * 0.5f ? Material.PURPUR.ordinal() : Material.AMETISTA.ordinal();
			return Material.ROCHA.ordinal();
		}
		if (y >= alt - 2) return h < 0.55f ? Material.TERRA_RAIZ.ordinal() : Material.TERRA.ordinal();
		return h < 0.45f ? Material.TERRA.ordinal() : h < 0.7f ? Material.TERRA_GROSSA.ordinal() : Material.ROCHA.ordinal();
	}

	/** Índice na grade; iy é a posição vertical já deslocada (0..ar-1). */
	static int idx(int comp, int prof, int ar, int o, int p, int iy) {
		return (o * (prof + 1) + p) * ar + iy;
	}

	static void pora(byte[] g, int comp, int prof, int ar, int o, int p, int y, int bid) {
		if (o < 0 || o >= comp || p < 1 || p > prof || y - BEIRADA_Y0 < 0 || y - BEIRADA_Y0 >= ar) return;
		g[idx(comp, prof, ar, o, p, y - BEIRADA_Y0)] = (byte) (bid + 1); // 0 = ar
	}

	static int get(byte[] g, int comp, int prof, int ar, int o, int p, int y) {
		if (o < 0 || o >= comp || p < 1 || p > prof || y - BEIRADA_Y0 < 0 || y - BEIRADA_Y0 >= ar) return 0;
		return g[idx(comp, prof, ar, o, p, y - BEIRADA_Y0)];
	}

	/** p=0 é o chão: sólido até o topo da coluna de origem, fora das rampas e não abaixo de -7. */
	static boolean solidoVizinho(byte[] g, int comp, int prof, int ar, int o, int p, int y, int[] topo, boolean[] rampa, int oOrigem) {
		// For p=0 the neighbour is the floor, not the grid. y is a grid index here, so it is
		// shifted by BEIRADA_Y0 before comparing with the column's surface. Ramp columns get no
		// floor, so their inner faces are emitted.
		if (p == 0) return !rampa[oOrigem] && (y + BEIRADA_Y0) <= topo[oOrigem] && (y + BEIRADA_Y0) >= -7;
		if (o < 0 || o >= comp || p > prof) return false;
		return g[idx(comp, prof, ar, o, p, y)] != 0;
	}

	/**
	 * Enfeites fora da beirada: pedrinhas de topo ou musgo sobre a superfície e
	 * raízes ou trepadeiras penduradas.
	 */
	static void pendurados(int lado, List<Caixa> out) {
		int comp = lado >= 2 ? CHAO_Z1 - CHAO_Z0 : CHAO_X1 - CHAO_X0;
		for (int o = 0; o < comp; o++) {
			float rocha = hash(lado * 257 + 3, o);
			if (rocha < 0.30f) {
				// On sides 2 and 3 the strip index is shifted by BEIRADA_D, so o+5 reads the same
				// noise column as beiradaLado, and camadas equals that column's terra.
				int camadas = 1 + Math.min(3, (int) (ruidoSuave(lado, 1, lado >= 2 ? o + 5 : o, 11f) * 4.2f));
				int alt = CenarioBillsBeiradaPerfil.topo(lado, o);
				float encaixe = 0.7f + hash(lado * 263, o) * Math.max(0.1f, camadas - 1.2f);
				float largura = 0.5f + hash(lado * 269, o) * 0.4f;
				float espessura = 0.35f + hash(lado * 271, o) * 0.45f;
				float[] pos = pontoFora(lado, o + 0.2f + hash(lado * 277, o) * 0.6f, encaixe);
				// The top voxel at alt spans alt..alt+1, so the stone rests on it.
				out.add(new Caixa(pos[0], alt + 1 + espessura / 2f, pos[1], largura, espessura, largura,
					hash(lado * 281, o) * 90f, rocha < 0.2f ? Material.TOPO.ordinal() : Material.MUSGO.ordinal(), 0, false));
			}
			float raiz = hash(lado * 401 + 9, o);
			// About 7.5% of columns hang something, a vine below 0.025 and a root otherwise. Rocks
			// are drawn independently of this.
			if (raiz > 0.075f) continue;
			boolean trepadeira = raiz < 0.025f;
			int alt = CenarioBillsBeiradaPerfil.topo(lado, o);
			int oOrig = lado >= 2 ? o + BEIRADA_D : o;
			float encaixe = 1 + (ruidoSuave(lado, 2, oOrig, 7f) > 0.62f ? 1 : 0) + 0.25f + hash(lado * 409, o) * 0.3f;
			float comprimento = trepadeira ? 2f + hash(lado * 419, o) * 4f : 3f + hash(lado * 421, o) * 8f;
			// Vines start near the bottom of the cut (visAlt without its extra dips). Roots start
			// just under the surface.
			float topo = trepadeira ? -2f - ruidoSuave(lado, 3, oOrig, 23f) * 4f : alt - 1.5f;
			float diam = trepadeira ? 0.32f : 0.42f;
			float[] pos = pontoFora(lado, o + 0.5f, encaixe);
			out.add(new Caixa(pos[0], topo - comprimento / 2f, pos[1], diam, comprimento, diam,
				hash(lado * 431, o) * 30f, trepadeira ? Material.TRONCO.ordinal() : Material.MUSGO.ordinal(), 0, false));
		}
	}

	/** Ponto a "avanço" para fora da borda do lado, na posição o ao longo dela. */
	static float[] pontoFora(int lado, float o, float avanço) {
		return switch (lado) {
			case 0 -> new float[]{CHAO_X0 - avanço, CHAO_Z0 + o};
			case 1 -> new float[]{CHAO_X1 + avanço, CHAO_Z0 + o};
			case 2 -> new float[]{CHAO_X0 + o, CHAO_Z0 - avanço};
			default -> new float[]{CHAO_X0 + o, CHAO_Z1 + avanço};
		};
	}

	/** Emite uma face de um pedaço de parede (4 vértices de FLOATS floats). face: 0-3 laterais, 4 topo, 5 fundo. */
	static void face(Saida out, int lado, int o, int p, int yIni, int yFim, int face, int bid, float ox, float oy, float oz) {
		// Canto [o][p] em coordenadas de mundo, p cresce para fora.
		float bx, bz;
		switch (lado) {
			case 0 -> { bx = CHAO_X0 - p; bz = CHAO_Z0 + o; }
			case 1 -> { bx = CHAO_X1 - 1 + p; bz = CHAO_Z0 + o; }
			case 2 -> { bx = X0 + o; bz = CHAO_Z0 - p; }
			default -> { bx = X0 + o; bz = CHAO_Z1 - 1 + p; }
		}
		// Converte a direção da grade na face da caixa, conforme o lado.
		int earco;
		if (face == 4) earco = 0; else if (face == 5) earco = 1;
		else if (face < 2) earco = lado < 2 ? (face == 0 ? 3 : 2) : (face == 0 ? 5 : 4);
		else {
			// Maps grid directions to box faces (0 top, 1 bottom, 2 north, 3 south, 4 west, 5
			// east). Along the strip, o grows toward +Z on sides 0 and 1 and toward +X on sides 2
			// and 3. p grows outward, so on side 0 the p+1 face (d=2) is west and d=3 is its
			// opposite.
			int base = lado == 0 ? 4 : lado == 1 ? 5 : lado == 2 ? 2 : 3;
			earco = face == 2 ? base : base == 4 ? 5 : base == 5 ? 4 : base == 2 ? 3 : 2;
		}
		// A unit cell [bx,bx+1] stretched over the merged run. yTopo 0 and span 280 make the
		// gradient 0 at or above y=0 and 1 at y=-280.
		Caixa c = new Caixa(bx + 0.5f, (yIni + yFim) / 2f, bz + 0.5f, 1f, yFim - yIni, 1f, 0f, bid, 0, false);
		float[] tmp = out.tmp;
		int[] off = out.k;
		// tmp and k are reused for every face, and resetting the counter makes umaFace write from
		// the start of tmp.
		off[0] = 0;
		umaFace(tmp, off, c, earco, ox, oy, oz, 0f, 280f);
		out.add(tmp, 4 * FLOATS);
	}

	/** Saída crescente da geometria da beirada: dados + contador. */
	static final class Saida {
		float[] dados = new float[64 * 1024];
		int tamanho;
		final float[] tmp = new float[4 * FLOATS];
		final int[] k = {0};

		void add(float[] src, int len) {
			// Grows by doubling, or straight to the needed size when one add is larger.
			if (tamanho + len > dados.length) dados = Arrays.copyOf(dados, Math.max(dados.length * 2, tamanho + len));
			System.arraycopy(src, 0, dados, tamanho, len);
			tamanho += len;
		}

		float[] array() { return Arrays.copyOf(dados, tamanho); }
	}

	public static float[] malha(List<Caixa> caixas, float ox, float oy, float oz) {
		int total = 0;
		// Each face is 4 vertices of FLOATS floats, and semTopo boxes have 5 faces.
		for (Caixa c : caixas) total += c.semTopo() ? 5 : 6;
		float[] out = new float[total * 4 * FLOATS];
		int[] k = {0};
		// Faixa vertical por ilha, usada no gradiente de altura (último float do vértice).
		int ilhas = 0;
		for (Caixa c : caixas) ilhas = Math.max(ilhas, c.ilha() + 1);
		float[] base = new float[ilhas];
		float[] topo = new float[ilhas];
		Arrays.fill(base, Float.MAX_VALUE);
		Arrays.fill(topo, -Float.MAX_VALUE);
		for (Caixa c : caixas) {
			base[c.ilha()] = Math.min(base[c.ilha()], c.cy() - c.sy() / 2f);
			topo[c.ilha()] = Math.max(topo[c.ilha()], c.cy() + c.sy() / 2f);
		}
		for (Caixa c : caixas) {
			// Span is at least 1, so a flat island cannot divide by zero. The last float runs from
			// 0 at the island top to 1 at its bottom.
			caixa(out, k, c, ox, oy, oz, topo[c.ilha()], Math.max(1f, topo[c.ilha()] - base[c.ilha()]));
		}
		return out;
	}

	// Normal de cada face local: topo, fundo, norte, sul, oeste, leste.
	static final float[][] NORMAIS = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

	static void caixa(float[] out, int[] k, Caixa c, float ox, float oy, float oz, float yTopo, float span) {
		for (int f = 0; f < 6; f++) {
			if (f == 0 && c.semTopo()) continue; // caixas semTopo não emitem a face de cima
			umaFace(out, k, c, f, ox, oy, oz, yTopo, span);
		}
	}

	static void umaFace(float[] out, int[] k, Caixa c, int f, float ox, float oy, float oz, float yTopo, float span) {
		float hx = c.sx() / 2f, hy = c.sy() / 2f, hz = c.sz() / 2f;
		double rad = c.giro() * Math.PI / 180.0;
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);

		// Quatro vértices locais por face.
		float[][][] faces = {
			{{-hx, hy, -hz}, {-hx, hy, hz}, {hx, hy, hz}, {hx, hy, -hz}},
			{{-hx, -hy, -hz}, {hx, -hy, -hz}, {hx, -hy, hz}, {-hx, -hy, hz}},
			{{hx, -hy, -hz}, {-hx, -hy, -hz}, {-hx, hy, -hz}, {hx, hy, -hz}},  // norte
			{{-hx, -hy, hz}, {hx, -hy, hz}, {hx, hy, hz}, {-hx, hy, hz}},      // sul
			{{-hx, -hy, -hz}, {-hx, -hy, hz}, {-hx, hy, hz}, {-hx, hy, -hz}},  // oeste
			{{hx, -hy, hz}, {hx, -hy, -hz}, {hx, hy, -hz}, {hx, hy, hz}},      // leste
		};
		// UV por face em blocos da caixa, pra textura não esticar.
		float[][] dim = {{c.sx(), c.sz()}, {c.sx(), c.sz()}, {c.sx(), c.sy()}, {c.sx(), c.sy()}, {c.sz(), c.sy()}, {c.sz(), c.sy()}};
		float nx = NORMAIS[f][0], nz = NORMAIS[f][2];
		// The normal rotates about Y like the corners: with giro 90, east (1,0,0) becomes (0,0,1).
		float gn = nx * cos - nz * sin;
		float gm = nx * sin + nz * cos;
		float escuro = CenarioBillsCalc.sombraFace(gn, NORMAIS[f][1], gm);
		float[][] cantos = faces[f];
		// Nas faces laterais o V é invertido.
		float[][] uvs = {{0, 0}, {dim[f][0], 0}, {dim[f][0], dim[f][1]}, {0, dim[f][1]}};
		if (f >= 2) uvs = new float[][]{{0, dim[f][1]}, {dim[f][0], dim[f][1]}, {dim[f][0], 0}, {0, 0}};
		if (f == 0) uvs = new float[][]{{0, 0}, {0, dim[f][1]}, {dim[f][0], dim[f][1]}, {dim[f][0], 0}};

		for (int vi = 0; vi < 4; vi++) {
			float lx = cantos[vi][0], ly = cantos[vi][1], lz = cantos[vi][2];
			float px = c.cx() + lx * cos - lz * sin;
			float py = c.cy() + ly;
			float pz = c.cz() + lx * sin + lz * cos;
			int b = k[0] * FLOATS;
			// Layout: position relative to the origin, UV, normal, material, shade, island, height
			// gradient.
			out[b] = px - ox; out[b + 1] = py - oy; out[b + 2] = pz - oz;
			// Top and bottom UVs are offset by the box's world corner, and sides by its base
			// height, so textures line up across adjacent boxes.
			out[b + 3] = uvs[vi][0] + (f >= 2 ? 0 : c.cx() - hx);
			out[b + 4] = uvs[vi][1] + (f >= 2 ? c.cy() - hy : c.cz() - hz);
			out[b + 5] = gn; out[b + 6] = NORMAIS[f][1]; out[b + 7] = gm;
			out[b + 8] = c.material(); out[b + 9] = escuro; out[b + 10] = c.ilha();
			out[b + 11] = Math.max(0f, Math.min(1f, (yTopo - py) / span));
			k[0]++;
		}
	}
}
