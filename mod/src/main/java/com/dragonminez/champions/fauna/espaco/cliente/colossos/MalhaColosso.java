package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Malha de um colosso descrita por um JSON e um binário little-endian. Aqui só se CONFERE o
 * formato (ler) e se COSE (escrever) cada segmento no buffer de vértices.
 *
 * UVs do binário são u16 normalizados; convenção do leitor: u = U/65535, v = 1 - V/65535.
 *
 * Vértice: POSIÇÃO+COR+UV+NORMAL+BRILHO/GK+FACE = 40 B.
 */
public final class MalhaColosso {

	/**
	 * Per-vertex layout written by escrever: 12 bytes position, 4 color, 8 UV floats, 4 normal
	 * plus pad, 3 brightness plus 1 gk, 8 face. That totals 40, so a layout change there must
	 * change this value too.
	 */
	public static final int BYTES_VERTICE = 40;

	public final String id;
	public final int atlasW, atlasH, tile;
	public final String[] azulejos;
	/** Cor-média por azulejo, cada canal limitado a 0..255. */
	public final int[][] media;
	public final Seg[] segs;
	public final int quadsLod0, quadsLod1;
	public final float[] limiteMin, limiteMax;
	public final float raioNucleo;
	/** Até 6 valores por espinho, vindos de info.espinhos; vazio se ausente. */
	public final float[][] espinhos;
	/** −1 = ausente. */
	public final int falta;

	/** Z de cada vértebra; vazio se ausente ou se {@link #falta} &lt; 0. */
	public final float[] vertebrasZ;
	/** Máximo das distâncias à origem entre os 8 cantos de limiteMin/limiteMax. */
	public final float raioModelo;

	public static final String TIPO_RIGIDO = "rigido", TIPO_CILIO = "cilio", TIPO_ESPINHOS = "espinhos";

	public static final class Seg {
		public final String nome, tipo;
		/** Nome do segmento-pai, resolvido em {@link #paiIndice} (−1 se não encontrado). */
		public final String pai;
		public int paiIndice = -1;
		public final float[] pos, x, y, z;
		/** −1 quando ausentes no param. */
		public final int ordem, par, peca, solto;
		/** 0 quando ausente no param. */
		public final float comp;
		/** null quando ausentes no param. */
		public final float[] junta0, junta1;
		/** [0]=LOD0, [1]=LOD1; null = segmento omitido nesse LOD. */
		public final Lod[] lods = new Lod[2];

		Seg(String nome, String tipo, String pai, float[] pos, float[] x, float[] y, float[] z,
				int ordem, int par, int peca, int solto, float comp, float[] junta0, float[] junta1) {
			this.nome = nome;
			this.tipo = tipo;
			this.pai = pai;
			this.pos = pos;
			this.x = x;
			this.y = y;
			this.z = z;
			this.ordem = ordem;
			this.par = par;
			this.peca = peca;
			this.solto = solto;
			this.comp = comp;
			this.junta0 = junta0;
			this.junta1 = junta1;
		}

		public boolean cilio() {
			return TIPO_CILIO.equals(tipo);
		}

		public boolean espinhos() {
			return TIPO_ESPINHOS.equals(tipo);
		}

		public boolean rigido() {
			return TIPO_RIGIDO.equals(tipo);
		}

		/** Centro/raio de recorte do LOD0 (null-safe para cílio ou sem malha). */
		public float[] centroRecorte() {
			// The LOD0 centro is returned as is, not copied. The fallbacks are new arrays each
			// call.
			return cilio() ? new float[]{0.0F, 0.0F, 0.0F}
					: lods[0] != null ? lods[0].centro : new float[]{0.0F, 0.0F, 0.0F};
		}

		public float raioRecorte() {
			if (cilio()) {
				// For example, a cilium with comp=2 gives 2.16. Without comp or LOD0 the base is
				// 1.
				return (comp > 0.0F ? comp : lods[0] != null ? lods[0].raio : 1.0F) * 1.08F;
			}
			return (lods[0] != null ? lods[0].raio : 1.0F) * 1.04F;
		}
	}

	/** Um nível de detalhe do segmento; os deslocamentos de cada bloco são absolutos no binário. */
	public static final class Lod {
		public final int n, m, quads;
		public final float[] centro;
		public final float raio;
		final int offPos, offNor, offUv, offFace, offCor, offGk, offIdx;

		Lod(int n, int m, int quads, float[] centro, float raio,
				int offPos, int offNor, int offUv, int offFace, int offCor, int offGk, int offIdx) {
			this.n = n;
			this.m = m;
			this.quads = quads;
			this.centro = centro;
			this.raio = raio;
			this.offPos = offPos;
			this.offNor = offNor;
			this.offUv = offUv;
			this.offFace = offFace;
			this.offCor = offCor;
			this.offGk = offGk;
			this.offIdx = offIdx;
		}
	}

	private MalhaColosso(String id, int atlasW, int atlasH, int tile, String[] azulejos, int[][] media,
						  Seg[] segs, int q0, int q1, float[] mn, float[] mx, float raioNucleo, float[][] espinhos,
						  int falta, float[] vertebrasZ) {
		this.id = id;
		this.atlasW = atlasW;
		this.atlasH = atlasH;
		this.tile = tile;
		this.azulejos = azulejos;
		this.media = media;
		this.segs = segs;
		this.quadsLod0 = q0;
		this.quadsLod1 = q1;
		this.limiteMin = mn;
		this.limiteMax = mx;
		this.raioNucleo = raioNucleo;
		this.espinhos = espinhos;
		this.falta = falta;
		this.vertebrasZ = vertebrasZ;
		float r = 0.0F;
		// Bit 0 of i picks x, bit 1 picks y and bit 2 picks z from min or max. For example, i=5
		// gives (mx[0], mn[1], mx[2]). The default box [-1, 1] gives a radius of sqrt(3), about
		// 1.732.
		for (int i = 0; i < 8; i++) {
			float px = (i & 1) == 0 ? mn[0] : mx[0],
					py = (i & 2) == 0 ? mn[1] : mx[1],
					pz = (i & 4) == 0 ? mn[2] : mx[2];
			r = Math.max(r, (float) Math.sqrt(px * px + py * py + pz * pz));
		}
		this.raioModelo = r;
	}

	/**
	 * @param json o JSON com atlas, segmentos e LODs
	 * @param bin  o binário da malha (lido como little-endian)
	 */
	public static MalhaColosso ler(String json, ByteBuffer bin) {
		JsonObject j = JsonParser.parseString(json).getAsJsonObject();
		String id = j.get("id").getAsString();
		// A missing "versao" is accepted. Only an explicit value other than 1 is rejected.
		if (j.has("versao") && j.get("versao").getAsInt() != 1) {
			throw new IllegalArgumentException(id + ": versão " + j.get("versao"));
		}
		JsonObject at = j.getAsJsonObject("atlas");
		int aw = at.get("w").getAsInt(), ah = at.get("h").getAsInt(), tile = at.get("tile").getAsInt();
		// Both atlas sides must be whole multiples of tile, so that azulejo gets an exact grid.
		if (aw <= 0 || ah <= 0 || tile <= 0 || aw % tile != 0 || ah % tile != 0) {
			throw new IllegalArgumentException(id + ": atlas " + aw + "x" + ah + "/" + tile);
		}
		JsonArray tl = at.getAsJsonArray("tiles");
		JsonArray md = at.getAsJsonArray("media");
		String[] tiles = new String[tl.size()];
		for (int i = 0; i < tiles.length; i++) tiles[i] = tl.get(i).getAsString();
		int[][] media = new int[md.size()][3];
		for (int i = 0; i < media.length; i++) {
			JsonArray c = md.get(i).getAsJsonArray();
			// Each media entry needs at least 3 components, and any extra ones are ignored.
			for (int k = 0; k < 3; k++) media[i][k] = clamp255(c.get(k).getAsInt());
		}

		// The duplicate lets the caller's buffer keep its own byte order and position. Only
		// absolute reads are used after this.
		ByteBuffer b = bin.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int total = b.remaining();
		if (j.has("bytes") && j.get("bytes").getAsInt() != total) {
			throw new IllegalArgumentException(id + ": binário com " + total + " bytes, json diz " + j.get("bytes"));
		}

		JsonArray sg = j.getAsJsonArray("segs");
		Seg[] segs = new Seg[sg.size()];
		Map<String, Integer> porNome = new HashMap<>();
		int q0 = 0, q1 = 0;
		for (int i = 0; i < segs.length; i++) {
			JsonObject e = sg.get(i).getAsJsonObject();
			JsonObject base = e.getAsJsonObject("base");
			JsonObject p = e.has("param") && e.get("param").isJsonObject()
					? e.getAsJsonObject("param") : new JsonObject();
			// "pai" pode vir AUSENTE ou NULL — os dois = sem pai
			String pai = e.has("pai") && !e.get("pai").isJsonNull() ? e.get("pai").getAsString() : null;
			Seg s = new Seg(e.get("nome").getAsString(), e.has("tipo") ? e.get("tipo").getAsString() : TIPO_RIGIDO,
					pai,
					vec(base.get("pos")), vec(base.get("x")), vec(base.get("y")), vec(base.get("z")),
					inteiro(p, "ordem"), inteiro(p, "par"), inteiro(p, "peca"), inteiro(p, "solto"),
					numero(p, "comp"), p.has("junta0") ? vec(p.get("junta0")) : null,
					p.has("junta1") ? vec(p.get("junta1")) : null);
			JsonArray lods = e.getAsJsonArray("lods");
			// Only the first two entries are read and extra ones are ignored. A null entry leaves
			// that LOD null and adds no quads.
			for (int L = 0; L < 2 && L < lods.size(); L++) {
				JsonElement le = lods.get(L);
				if (le == null || le.isJsonNull()) continue;
				JsonObject l = le.getAsJsonObject();
				JsonObject off = l.getAsJsonObject("off");
				Lod lod = new Lod(l.get("n").getAsInt(), l.get("m").getAsInt(), l.get("quads").getAsInt(),
						vec(l.get("centro")), l.get("raio").getAsFloat(),
						off.get("pos").getAsInt(), off.get("nor").getAsInt(), off.get("uv").getAsInt(),
						off.get("face").getAsInt(), off.get("cor").getAsInt(), off.get("gk").getAsInt(),
						off.get("idx").getAsInt());
				// The check runs before the LOD is stored or counted, so escrever only ever reads
				// offsets that passed it.
				conferir(id + "/" + s.nome + "/LOD" + L, lod, b, total);
				s.lods[L] = lod;
				if (L == 0) q0 += lod.quads; else q1 += lod.quads;
			}
			segs[i] = s;
			porNome.put(s.nome, i);
		}
		// Parents are resolved only after every segment is indexed, so a parent may appear later
		// in the array. With duplicate names, the last index wins.
		for (Seg s : segs) {
			if (s.pai != null) s.paiIndice = porNome.getOrDefault(s.pai, -1);
		}

		// o próprio arquivo diz quantos quads devem existir — qualquer divergência é erro
		if (j.has("quads")) {
			JsonArray q = j.getAsJsonArray("quads");
			// When "quads" is present, it needs at least two entries, for LOD0 and LOD1.
			if (q.get(0).getAsInt() != q0 || q.get(1).getAsInt() != q1) {
				throw new IllegalArgumentException(id + ": quads " + q0 + "/" + q1 + " ≠ json " + q);
			}
		}

		// limites ausentes: assume a caixa [-1, 1]
		JsonObject lim = j.getAsJsonObject("limites");
		float[] mn = lim != null ? vec(lim.get("min")) : new float[]{-1, -1, -1};
		float[] mx = lim != null ? vec(lim.get("max")) : new float[]{1, 1, 1};

		// "info" é opcional: só se lê o que existe
		JsonObject info = j.has("info") && j.get("info").isJsonObject() ? j.getAsJsonObject("info") : new JsonObject();
		float rc = info.has("RC") ? info.get("RC").getAsFloat() : 0f;
		float[][] esp = new float[0][];
		if (info.has("espinhos")) {
			JsonArray ea = info.getAsJsonArray("espinhos");
			esp = new float[ea.size()][6];
			for (int i = 0; i < esp.length; i++) {
				JsonArray x = ea.get(i).getAsJsonArray();
				// Shorter entries leave the rest of the 6 slots at 0, and longer ones are cut to
				// 6.
				for (int k = 0; k < 6 && k < x.size(); k++) esp[i][k] = x.get(k).getAsFloat();
			}
		}
		int falta = info.has("falta") ? info.get("falta").getAsInt() : -1;
		float[] vz = new float[0];
		// Vertebrae are read only when falta >= 0. A vertebra without z gets 0.
		if (info.has("vertebras") && falta >= 0) {
			JsonArray va = info.getAsJsonArray("vertebras");
			vz = new float[va.size()];
			for (int i = 0; i < vz.length; i++) {
				JsonObject v = va.get(i).getAsJsonObject();
				vz[i] = v.has("z") ? v.get("z").getAsFloat() : 0f;
			}
		}

		return new MalhaColosso(id, aw, ah, tile, tiles, media, segs, q0, q1, mn, mx, rc, esp, falta, vz);
	}

	/** JSON em bytes UTF-8; o binário é embrulhado sem cópia. */
	public static MalhaColosso ler(byte[] json, byte[] bin) {
		return ler(new String(json, StandardCharsets.UTF_8), ByteBuffer.wrap(bin));
	}

	/** Confere o contrato do LOD: n=4q, m=6q, no máximo 65535 vértices, todo bloco dentro do
	 *  binário e índices no padrão dos quads (k,k+1,k+2 · k,k+2,k+3). */
	private static void conferir(String nome, Lod l, ByteBuffer b, int total) {
		// For example, 10 quads must give n=40 and m=60.
		if (l.n != 4 * l.quads || l.m != 6 * l.quads) {
			throw new IllegalArgumentException(nome + ": n " + l.n + " m " + l.m + " quads " + l.quads);
		}
		// Indices are u16, so the highest index, n−1, must fit in 0..65535.
		if (l.n > 0xFFFF) throw new IllegalArgumentException(nome + ": " + l.n + " vértices");
		// Bytes per vertex in each block: pos is 3×f32, nor is 4 bytes, uv is 2×u16, face is
		// 4×u16, cor is 4 bytes and gk is 1 byte.
		int[][] blocos = {{l.offPos, 12}, {l.offNor, 4}, {l.offUv, 4}, {l.offFace, 8}, {l.offCor, 4}, {l.offGk, 1}};
		for (int[] bl : blocos) {
			// The product is widened to long so a large n cannot overflow and pass the bound
			// check.
			if (bl[0] < 0 || bl[0] + (long) bl[1] * l.n > total) {
				throw new IllegalArgumentException(nome + ": bloco fora do binário");
			}
		}
		if (l.offIdx < 0 || l.offIdx + 2L * l.m > total) {
			throw new IllegalArgumentException(nome + ": índices fora do binário");
		}
		for (int q = 0; q < l.quads; q++) {
			// Each quad takes 6 u16 indices, which is 12 bytes. For example, q=2 reads at
			// offIdx+24 and expects 8, 9, 10, 8, 10, 11.
			int o = l.offIdx + q * 12, k = 4 * q;
			if (u16(b, o) != k || u16(b, o + 2) != k + 1 || u16(b, o + 4) != k + 2
					|| u16(b, o + 6) != k || u16(b, o + 8) != k + 2 || u16(b, o + 10) != k + 3) {
				throw new IllegalArgumentException(nome + ": quad " + q + " fora do padrão (k, k+1, k+2, k, k+2, k+3)");
			}
		}
	}

	/** Índice do azulejo do atlas em que cai (u, v), limitado aos azulejos existentes. */
	public int azulejo(float u, float v) {
		// Tiles are numbered row by row. For example, with a 256x128 atlas and tile 64, u=0.6 and
		// v=0.9 give tx=2, ty=1, i=6. u=1.0 would give tx=4, which is clamped to 3. With no
		// azulejos the result is 0.
		int nx = atlasW / tile, ny = atlasH / tile;
		int tx = Math.min(nx - 1, Math.max(0, (int) Math.floor(u * atlasW / tile)));
		int ty = Math.min(ny - 1, Math.max(0, (int) Math.floor(v * atlasH / tile)));
		int i = ty * nx + tx;
		return Math.min(Math.max(0, i), Math.max(0, azulejos.length - 1));
	}

	/**
	 * Cose o LOD do segmento em {@code dst}, {@link #BYTES_VERTICE} bytes por vértice. No LOD1 o
	 * brilho médio e a cor-média do azulejo em que cai o UV substituem o brilho zero e a face.
	 */
	public void escrever(Seg s, int lod, ByteBuffer bin, ByteBuffer dst, int[][] brilhoMedio) {
		// lod must be 0 or 1, or the array access throws.
		Lod l = s.lods[lod];
		if (l == null) return;
		ByteBuffer b = bin.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// This sets dst's own byte order. The relative puts advance dst by 40·n bytes, so that
		// much room is needed.
		ByteBuffer d = dst.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < l.n; i++) {
			// posição 3×f32
			int op = l.offPos + i * 12;
			d.putFloat(b.getFloat(op));
			d.putFloat(b.getFloat(op + 4));
			d.putFloat(b.getFloat(op + 8));
			// cor RGBA, 4 bytes copiados
			int oc = l.offCor + i * 4;
			d.put(b.get(oc));
			d.put(b.get(oc + 1));
			d.put(b.get(oc + 2));
			d.put(b.get(oc + 3));
			// UV u16 normalizado → float: u=U/65535, v=1−V/65535
			int ou = l.offUv + i * 4;
			// For example, U=65535 gives u=1, and V=0 gives v=1.
			float u = u16(b, ou) / 65535f, v = 1f - u16(b, ou + 2) / 65535f;
			d.putFloat(u);
			d.putFloat(v);
			// normal em 3 bytes + 1 byte de preenchimento
			int on = l.offNor + i * 4;
			d.put(b.get(on));
			d.put(b.get(on + 1));
			d.put(b.get(on + 2));
			// The pad keeps the normal slot at 4 bytes, as BYTES_VERTICE expects.
			d.put((byte) 0);
			int[] med = null;
			int[] gl = null;
			if (lod == 1) {
				// cor-média e brilho médio do azulejo deste UV
				int t = azulejo(u, v);
				// With no media, LOD1 falls back to mid grey 128. t is clamped because media may
				// have fewer entries than azulejos.
				med = media.length > 0 ? media[Math.min(t, media.length - 1)] : new int[]{128, 128, 128};
				gl = brilhoMedio != null && brilhoMedio.length > 0
						? brilhoMedio[Math.min(t, brilhoMedio.length - 1)] : null;
			}
			// Only the low 8 bits of each brightness value are kept. LOD0, or no brilhoMedio,
			// writes zeros.
			d.put((byte) (gl != null ? gl[0] : 0));
			d.put((byte) (gl != null ? gl[1] : 0));
			d.put((byte) (gl != null ? gl[2] : 0));
			d.put(b.get(l.offGk + i));
			// face 4×u16 do binário, ou a cor-média no LOD1
			if (med != null) {
				// media values are already in 0..255 from clamp255, so the casts to short keep
				// them whole.
				d.putShort((short) med[0]);
				d.putShort((short) med[1]);
				d.putShort((short) med[2]);
				d.putShort((short) 0);
			} else {
				int of = l.offFace + i * 8;
				d.putShort(b.getShort(of));
				d.putShort(b.getShort(of + 2));
				d.putShort(b.getShort(of + 4));
				d.putShort(b.getShort(of + 6));
			}
		}
	}

	/** Nº de vértices do LOD pedido, 0 se o segmento não o tem. */
	public static int vertices(Seg s, int lod) {
		return s.lods[lod] == null ? 0 : s.lods[lod].n;
	}

	static int u16(ByteBuffer b, int o) {
		// The mask turns the signed short into 0..65535.
		return b.getShort(o) & 0xFFFF;
	}

	private static int clamp255(int v) {
		return v < 0 ? 0 : Math.min(255, v);
	}

	private static float[] vec(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		float[] v = new float[a.size()];
		for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat();
		return v;
	}

	private static int inteiro(JsonObject o, String k) {
		// null, arrays and objects all read as -1, the same as a missing key.
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : -1;
	}

	private static float numero(JsonObject o, String k) {
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : 0f;
	}
}
