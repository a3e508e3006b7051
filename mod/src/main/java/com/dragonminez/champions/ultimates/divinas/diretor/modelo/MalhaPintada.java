package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Malha pintada montada a partir de um ModeloGeo e de uma Pintura.
///
/// Face sem UV = deletada, nao entra no array de quads.
/// Os quads ficam ordenados por nivel de qualidade: prefixo=LONGE, +MEIO, completo=PERTO.
///
/// Ossos de uma mesma corrente da Pintura se misturam na costura (`elos`): o vertice perto da ponta do osso recebe
/// peso do vizinho (pai ou filho). Guarda tambem a sorte (assinatura por cubo pra variar peca a peca)
/// e o `corpo` (quanto do vertice e aura, medido pela espessura do cubo).
public final class MalhaPintada {

	public static final int LONGE = 0, MEIO = 1, PERTO = 2;

	public final int[] ponto;      // 4 vertices por quad
	public final float[] uv;       // u,v por vertice, ja com a borda "dentro" aplicada
	public final float[] sorte;    // assinatura 0..1 por quad (mesmo cubo = mesma sorte)
	public final float[] pos;      // 3 por vertice, na pose zero
	public final float[] nor;      // 3 por vertice (media das normais das faces, ponderada pela area)
	public final float[] pesoB;    // 0..0.5: mistura com o osso vizinho na costura
	public final float[] fluxo;    // 0..1 por vertice: ao longo da cauda (1 na base) ou pela altura
	public final float[] corpo;    // media do corpo das faces que usam o vertice
	public final int[] ossoA;
	public final int[] ossoB;
	public final Matrix4f[] desfaz; // inverso da pose zero (bind), por osso
	private final int[] quadsAte = new int[3]; // acumulado por nivel: [LONGE], [MEIO], [PERTO]
	private final int[] pontosAte = new int[3]; // acumulado de vertices por nivel

	public int pontos() {
		return ossoA.length;
	}

	public int quads() {
		return ponto.length / 4;
	}

	public int quads(int nivel) {
		// Out-of-range levels are clamped to LONGE..PERTO.
		return quadsAte[Math.max(0, Math.min(2, nivel))];
	}

	public int pontos(int nivel) {
		return pontosAte[Math.max(0, Math.min(2, nivel))];
	}

	/// Vertices de cada face do cubo, na ordem da UV.
	private static final int[][][] FACES = {
			{{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}}, // N (-z)
			{{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}}, // O (-x)
			{{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}}, // S (+z)
			{{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}}, // L (+x)
			{{1, 1, 1}, {0, 1, 1}, {0, 1, 0}, {1, 1, 0}}, // C
			{{1, 0, 0}, {0, 0, 0}, {0, 0, 1}, {1, 0, 1}}, // B
	};

	private record Face(int osso, int nivel, Vector3f[] p, float[] uv, Vector3f n, float area, float sorte, float corpo) {}

	private record Chave(int a, int b, int w, int x, int y, int z) {}

	/// Le o geo, extrai e ordena os quads por nivel e dedupa os vertices.
	public static MalhaPintada de(ModeloGeo geo, Pintura pintura) {
		return new MalhaPintada(geo, pintura);
	}

	private MalhaPintada(ModeloGeo geo, Pintura pintura) {
		Matrix4f[] mats = geo.matrizes(null, 0);
		desfaz = new Matrix4f[mats.length];
		for (int i = 0; i < mats.length; i++) desfaz[i] = new Matrix4f(mats[i]).invert();

		// 1. quads (so faces com UV)
		List<Face> faces = new ArrayList<>();
		for (ModeloGeo.Osso osso : geo.ossos()) {
			int ci = 0;
			for (ModeloGeo.Cubo cubo : osso.cubos) {
				// ruido estavel por cubo: hash do nome do osso e do indice do cubo
				float ruido = (((osso.nome.hashCode() * 31 + ci++) * 0x9E3779B1) >>> 8 & 0x3FF) / 1023f;
				Vector3f centro = new Vector3f();
				for (int c = 0; c < 8; c++) centro.add(canto(cubo, c & 1, (c >> 1) & 1, c >> 2, mats[osso.indice]));
				centro.div(8f);
				float corpoCubo = corpo(cubo);
				for (int f = 0; f < 6; f++) {
					float[] uvs = cubo.uv()[f];
					if (uvs == null) continue; // face sem UV = deletada
					Vector3f[] pts = new Vector3f[4];
					for (int k = 0; k < 4; k++)
						pts[k] = canto(cubo, FACES[f][k][0], FACES[f][k][1], FACES[f][k][2], mats[osso.indice]);
					// UV da face puxada um pouco pra dentro do retangulo (sem vazar a borda)
					float dx1 = dentro(uvs[0], uvs[2], geo.texturaL), dx2 = dentro(uvs[2], uvs[0], geo.texturaL);
					float dy1 = dentro(uvs[1], uvs[3], geo.texturaA), dy2 = dentro(uvs[3], uvs[1], geo.texturaA);
					float[] quad = {dx2, dy1, dx1, dy1, dx1, dy2, dx2, dy2};
					// Cross product of the two diagonals. For a planar quad its length is twice
					// the area, hence the /2 below.
					Vector3f normal = new Vector3f(pts[2]).sub(pts[0]).cross(new Vector3f(pts[3]).sub(pts[1]));
					float area = normal.length() / 2f;
					// Degenerate faces under 1e-4 area are dropped before the normal is
					// normalized.
					if (area < 1e-4f) continue; // quad sem area e descartado
					normal.normalize();
					// convencao: normal pra FORA do cubo
					Vector3f media = new Vector3f(pts[0]).add(pts[1]).add(pts[2]).add(pts[3]).div(4f);
					if (normal.dot(new Vector3f(media).sub(centro)) < -1e-4f) {
						normal.negate();
						// Swapping corners 1 and 3 reverses the winding but keeps the same four
						// points. The UV pairs are swapped the same way so each corner keeps its
						// UV.
						pts = new Vector3f[]{pts[0], pts[3], pts[2], pts[1]}; // inverte a ordem (sem mudar o shape)
						quad = new float[]{quad[0], quad[1], quad[6], quad[7], quad[4], quad[5], quad[2], quad[3]};
					}
					faces.add(new Face(osso.indice, cubo.nivel(), pts, quad, normal, area, ruido, corpoCubo));
				}
			}
		}
		// ordena por nivel: cada nivel desenha um prefixo dos quads
		faces.sort(Comparator.comparingInt(Face::nivel));

		// 2. dedupe de vertices por osso, vizinho, peso e posicao
		// Elo: ossos numa mesma corrente da pintura misturam o vertice com o pai ou o filho na costura.
		Elo[] elos = elos(geo, pintura, mats);
		int n = faces.size();
		ponto = new int[n * 4];
		uv = new float[n * 8];
		sorte = new float[n];
		Map<Chave, Integer> map = new HashMap<>();
		Map<Chave, float[]> map1 = new HashMap<>(); // normal suavizada: junta pela POSICAO
		List<float[]> normais = new ArrayList<>(), pontosList = new ArrayList<>();
		List<int[]> ossos = new ArrayList<>();
		List<float[]> acumula = new ArrayList<>(); // acumula por vertice {nx,ny,nz,corpo,qtd}
		for (int i = 0; i < n; i++) {
			Face face = faces.get(i);
			System.arraycopy(face.uv, 0, uv, i * 8, 8);
			sorte[i] = face.sorte;
			for (int k = 0; k < 4; k++) {
				Vector3f v = face.p[k];
				float[] peso = new float[1];
				// Without an Elo the vertex stays on its own bone with weight 0.
				int outro = elos[face.osso] == null ? face.osso : elos[face.osso].segundo(v, peso);
				// chave por (osso, destino, peso discreto, posicao): vertices com vizinhos ou pesos diferentes nao se juntam
				int bonus = face.corpo > 0 ? 0 : 1000; // separa vertices de cubos com e sem aura
				// Position is rounded to a 1/200 grid (0.005 units). The weight is rounded in
				// 1/500 steps and is at most 250, so the +1000 bonus can never collide with a
				// weighted key.
				Chave ch = new Chave(face.osso, outro, bonus + Math.round(peso[0] * 500), Math.round(v.x * 200), Math.round(v.y * 200), Math.round(v.z * 200));
				Integer idx = map.get(ch);
				if (idx == null) {
					map.put(ch, idx = pontosList.size());
					pontosList.add(new float[]{v.x, v.y, v.z, peso[0]});
					ossos.add(new int[]{face.osso, outro});
					acumula.add(new float[5]);
					// chave so pela posicao: junta as normais de ossos diferentes (suaviza a costura)
					normais.add(map1.computeIfAbsent(new Chave(0, 0, 0, ch.x, ch.y, ch.z), (Function<Chave, float[]>) k0 -> new float[3]));
				}
				ponto[i * 4 + k] = idx;
				float[] bucket = acumula.get(idx);
				bucket[3] += face.corpo; // soma do corpo, pra media por vertice
				bucket[4] += 1f;
				for (float[] g : new float[][]{bucket, normais.get(idx)}) { g[0] += face.n.x * face.area; g[1] += face.n.y * face.area; g[2] += face.n.z * face.area; }
			}
			quadsAte[face.nivel] = i + 1;
			// Faces come sorted by level and new vertices are only appended, so every quad in the
			// level prefix points only at vertices below pontosAte of that level. posar relies on
			// this when it poses just that vertex prefix.
			pontosAte[face.nivel] = pontosList.size(); // faces vem ordenadas por nivel, o ultimo de cada nivel fica
		}
		// nivel sem face: carrega o acumulado do nivel anterior
		for (int i = 1; i < quadsAte.length; i++) {
			quadsAte[i] = Math.max(quadsAte[i], quadsAte[i - 1]);
			pontosAte[i] = Math.max(pontosAte[i], pontosAte[i - 1]);
		}

		// 3. arrays finais, normal normalizada e fluxo
		int total = pontosList.size();
		pos = new float[total * 3];
		nor = new float[total * 3];
		pesoB = new float[total];
		fluxo = new float[total];
		corpo = new float[total];
		ossoA = new int[total];
		ossoB = new int[total];
		int cauda = geo.indice("cauda_1");
		// zMax starts at baseY+1 so the divisor in fluxo is at least 1. baseY is the Z translation
		// of cauda_1 in the bind matrix.
		float baseY = cauda < 0 ? 0 : mats[cauda].m32(), zMax = baseY + 1, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
		for (float[] q : pontosList) { zMax = Math.max(zMax, q[2]); yMin = Math.min(yMin, q[1]); yMax = Math.max(yMax, q[1]); }
		for (int i = 0; i < total; i++) {
			float[] p = pontosList.get(i), g = normais.get(i);
			// If the shared sum cancels out, such as a thin plate with opposite faces, fall back
			// to this vertex's own sum in acumula slots 0..2.
			if (g[0] * g[0] + g[1] * g[1] + g[2] * g[2] < 1e-4f) g = acumula.get(i); // normais opostas cancelam: cai na do proprio vertice
			System.arraycopy(p, 0, pos, i * 3, 3);
			pesoB[i] = p[3];
			corpo[i] = acumula.get(i)[3] / Math.max(1f, acumula.get(i)[4]);
			ossoA[i] = ossos.get(i)[0];
			ossoB[i] = ossos.get(i)[1];
			float len = (float) Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
			for (int k = 0; k < 3; k++) nor[i * 3 + k] = len < 1e-3f ? 0 : g[k] / len;
			fluxo[i] = cauda >= 0
					? 1 - Math.max(0, Math.min(1, (p[2] - baseY) / (zMax - baseY))) // cauda: em Z a partir da cauda_1
					: (p[1] - yMin) / Math.max(1e-3f, yMax - yMin); // sem cauda: fluxo pela altura
		}
	}

	/// Quanto do cubo e aura: aura() escalada pela espessura mediana do cubo.
	private static float corpo(ModeloGeo.Cubo cubo) {
		// No aura gives 0, and that marks the vertex key with the +1000 bonus.
		if (cubo.aura() <= 0f) return 0;
		float[] espessura = new float[3];
		for (int eixo = 0; eixo < 3; eixo++)
			for (int c = 0; c < 4; c++) { // 4 arestas nesse eixo
				int o1 = c & 1, o2 = c >> 1;
				float[] a = eixo == 0 ? cubo.canto(0, o1, o2) : eixo == 1 ? cubo.canto(o1, 0, o2) : cubo.canto(o1, o2, 0);
				float[] b = eixo == 0 ? cubo.canto(1, o1, o2) : eixo == 1 ? cubo.canto(o1, 1, o2) : cubo.canto(o1, o2, 1);
				espessura[eixo] += (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2])) / 4f;
			}
		Arrays.sort(espessura);
		float fino = espessura[1]; // espessura mediana
		// fino/6 is clamped to 0.3..1. For example, a median thickness of 3 gives aura * 0.5, and
		// anything of 6 or more keeps the full aura.
		return cubo.aura() * Math.max(0.3f, Math.min(1f, fino / 6f));
	}

	/// Move a borda um minimo pra dentro do retangulo da textura (evita pegar a face vizinha), limitado a 1/4 da
	/// largura pra face fina nao colapsar. a e onde a borda esta, b a borda oposta.
	private static float dentro(float a, float b, int escala) {
		float delta = b - a;
		// For example, with escala 64 the inset is at most 0.02/64 = 0.0003125. With delta 0.001
		// it becomes delta/4 = 0.00025 so the face does not collapse. The inset never goes past
		// the opposite edge.
		return a + Math.signum(delta) * Math.min(Math.abs(delta) / 4f, 0.02f / escala);
	}

	private static Vector3f canto(ModeloGeo.Cubo cubo, int dx, int dy, int dz, Matrix4f m) {
		float[] c = cubo.canto(dx, dy, dz);
		return m.transformPosition(new Vector3f(c[0], c[1], c[2]));
	}

	/// Ligacao de um osso com o pai e o filho da mesma corrente.
	/// `a` = origem do osso; `eixo` = da origem ate o filho (ou ate a ponta espelhada do pai).
	private record Elo(int osso, int pai, int filho, Vector3f a, Vector3f eixo) {
		/// Osso vizinho deste vertice e o peso (0..0.5): t<0.5 vai pro pai, t>0.5 pro filho; sem vizinho fica no
		/// proprio osso.
		int segundo(Vector3f p, float[] peso) {
			float comp2 = eixo.lengthSquared();
			// A degenerate axis gives t = 0.5, so the vertex stays on its own bone with weight 0.
			float t = comp2 < 1e-6f ? .5f : new Vector3f(p).sub(a).dot(eixo) / comp2;
			// For example, t = 0.2 gives weight 0.3 toward the parent, and t = -1 is capped at
			// 0.5.
			if (t < .5f && pai >= 0) { peso[0] = Math.min(.5f, .5f - t); return pai; }
			if (t > .5f && filho >= 0) { peso[0] = Math.min(.5f, t - .5f); return filho; }
			return osso;
		}
	}

	private static Elo[] elos(ModeloGeo geo, Pintura pintura, Matrix4f[] mats) {
		Elo[] res = new Elo[mats.length];
		if (pintura == null) return res;
		for (ModeloGeo.Osso osso : geo.ossos()) {
			String s = pintura.corrente(osso.nome);
			if (s == null) continue; // osso fora de corrente
			int paiOk = osso.pai >= 0 && s.equals(pintura.corrente(geo.ossos().get(osso.pai).nome)) ? osso.pai : -1;
			int filhoOk = -1;
			// Only the first child in the same chain is used.
			for (int f : osso.filhos) if (filhoOk < 0 && s.equals(pintura.corrente(geo.ossos().get(f).nome))) filhoOk = f;
			if (paiOk < 0 && filhoOk < 0) continue; // sem vizinho na mesma corrente
			Vector3f a = mats[osso.indice].transformPosition(new Vector3f());
			Vector3f b = filhoOk >= 0 ? mats[filhoOk].transformPosition(new Vector3f())
					: new Vector3f(a).mul(2f).sub(mats[paiOk].transformPosition(new Vector3f())); // sem filho: ponta espelhada do pai
			res[osso.indice] = new Elo(osso.indice, paiOk, filhoOk, a, b.sub(a));
		}
		return res;
	}

	/// Aplica a pose nos vertices do nivel dado. Por vertice, blenda as matrizes de A e B pelo pesoB.
	/// out recebe x,y,z,nx,ny,nz por vertice.
	public void posar(Matrix4f[] mats, float[] out, int nivel) {
		int vivos = pontos(nivel);
		// matriz = pose * bind^-1 (desloca vertice do bind pra pose)
		int n = mats.length;
		float[] flat = new float[n * 12]; // m00 m01 m02 m10 m11 m12 m20 m21 m22 m30 m31 m32 (coluna a coluna)
		Matrix4f tmp = new Matrix4f();
		for (int i = 0; i < n; i++) {
			// Composes pose * bind^-1 for each bone. mats must have at least as many entries as
			// desfaz, and every ossoA/ossoB must index into it.
			mats[i].mul(desfaz[i], tmp);
			int b = i * 12;
			flat[b] = tmp.m00(); flat[b + 1] = tmp.m01(); flat[b + 2] = tmp.m02();
			flat[b + 3] = tmp.m10(); flat[b + 4] = tmp.m11(); flat[b + 5] = tmp.m12();
			flat[b + 6] = tmp.m20(); flat[b + 7] = tmp.m21(); flat[b + 8] = tmp.m22();
			flat[b + 9] = tmp.m30(); flat[b + 10] = tmp.m31(); flat[b + 11] = tmp.m32();
		}
		// out needs at least 6 * pontos(nivel) floats.
		for (int v = 0; v < vivos; v++) {
			int ia = ossoA[v] * 12, ib = ossoB[v] * 12, ip = v * 3, io = v * 6;
			float w = pesoB[v], wa = 1 - w;
			float px = pos[ip], py = pos[ip + 1], pz = pos[ip + 2], nx = nor[ip], ny = nor[ip + 1], nz = nor[ip + 2];
			float a0 = flat[ia], a1 = flat[ia + 1], a2 = flat[ia + 2], a3 = flat[ia + 3], a4 = flat[ia + 4], a5 = flat[ia + 5], a6 = flat[ia + 6], a7 = flat[ia + 7], a8 = flat[ia + 8], a9 = flat[ia + 9], a10 = flat[ia + 10], a11 = flat[ia + 11];
			// The matrices are blended linearly, so the normal is renormalized below. A
			// zero-length result leaves a zero normal.
			if (w > 0f) { // costura: blend A/B
				a0 = a0 * wa + flat[ib] * w; a1 = a1 * wa + flat[ib + 1] * w; a2 = a2 * wa + flat[ib + 2] * w;
				a3 = a3 * wa + flat[ib + 3] * w; a4 = a4 * wa + flat[ib + 4] * w; a5 = a5 * wa + flat[ib + 5] * w;
				a6 = a6 * wa + flat[ib + 6] * w; a7 = a7 * wa + flat[ib + 7] * w; a8 = a8 * wa + flat[ib + 8] * w;
				a9 = a9 * wa + flat[ib + 9] * w; a10 = a10 * wa + flat[ib + 10] * w; a11 = a11 * wa + flat[ib + 11] * w;
			}
			out[io] = a0 * px + a3 * py + a6 * pz + a9;
			out[io + 1] = a1 * px + a4 * py + a7 * pz + a10;
			out[io + 2] = a2 * px + a5 * py + a8 * pz + a11;
			float rx = a0 * nx + a3 * ny + a6 * nz, ry = a1 * nx + a4 * ny + a7 * nz, rz = a2 * nx + a5 * ny + a8 * nz;
			float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
			float inv = len < 1e-9f ? 0 : 1 / len;
			out[io + 3] = rx * inv; out[io + 4] = ry * inv; out[io + 5] = rz * inv;
		}
	}

	/// Nivel de qualidade pelo tamanho aparente: area (vx*vy) dividida pela distancia.
	public static int nivel(double distFlat, double vx, double vy, boolean esperto) {
		// For example, vx = vy = 0.4 at distance 10 gives 0.01/10/0.0013 ≈ 0.77, which is PERTO.
		// At distance 20 it is ≈ 0.38, which is MEIO. Distance is floored at 0.1.
		double custo = (vy * vx / 16.0) / Math.max(0.1, distFlat) / 0.0013;
		int nivel = custo >= 0.75 ? PERTO : (custo >= 0.3 ? MEIO : LONGE);
		return esperto ? Math.max(LONGE, nivel - 1) : nivel; // esperto rebaixa um nivel
	}

	@Override
	public String toString() {
		return "MalhaPintada{quads " + Arrays.toString(quadsAte) + ", pontos " + Arrays.toString(pontosAte) + "}";
	}
}
