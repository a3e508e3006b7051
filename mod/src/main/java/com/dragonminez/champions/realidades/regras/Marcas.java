/*
 * Turns the realidade's marker JSON into records with absolute coordinates by adding the origin
 * passed to the constructor. Most readers go through itens, which takes the regra.<chave> array
 * and keeps the objects whose sala matches or that have no sala. Entries without a valid
 * three-number position are skipped, and missing optional numbers fall back to fixed defaults.
 * vortice instead reads one object per sala, and centro, raio and spawns read salas.<sala>.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

// Marcadores resolvidos da realidade atual. Cada sala declara o que tem no bloco regra.* do JSON, em coordenadas
// relativas a origem; cada regra le os itens da sala atual.
public final class Marcas {

	/**
	 * Nucleo position (n*) and saida position (s*), both already absolute.
	 */
	public record Fabrica(double nx, double ny, double nz,
	                      double sx, double sy, double sz, double raio) {
	}

	public record Foco(double x, double y, double z, double raio) {
	}

	public record Esfera(int n, double x, double y, double z) {
	}

	public record Setor(String id, double cx, double cy, double cz, double raioIn, double raioOut,
	                    double ang0, double ang1, double yMin, double yMax) {
		/**
		 * Tests the point against a vertical band, a radial ring and an angular wedge; margin m
		 * widens the height and radius limits but not the angle. The angle is in degrees from +x
		 * toward +z, in 0..360, and is measured from the normalized ang0 against the span ang1 -
		 * ang0. With ang0 = 350 and ang1 = 20 the span is 30, and a point at 10° gives rel 20, so
		 * it is inside.
		 */
		public boolean dentro(double px, double py, double pz, double m) {
			if (py < yMin - m || py > yMax + m) return false;
			double dx = px - cx, dz = pz - cz;
			double r = Math.sqrt(dx * dx + dz * dz);
			if (r < raioIn - m || r > raioOut + m) return false;
			double a = Math.toDegrees(Math.atan2(dz, dx));
			if (a < 0) a += 360.0;
			double from = ((ang0 % 360.0) + 360.0) % 360.0;
			double span = ang1 - ang0;
			// A span of 360 or more covers the whole circle, whatever the angle.
			if (span >= 360.0) return true;
			double rel = ((a - from) % 360.0 + 360.0) % 360.0;
			return rel <= span;
		}
	}

	public record Ringue(double cx, double cy, double cz, double[] tamanhos, double yPiso) {
	}

	public record Vortice(double cx, double cy, double cz, double alcance, double raioInicial, double raioMax) {
	}

	public record Fraco(String id, double x, double y, double z,
	                    double rx, double ry, double rz, double raio, boolean fisico) {
	}

	private final JsonObject marcadores;
	private final double ox, oy, oz;

	// origem = {ox,oy,oz} da realidade; todas as posicoes do bloco regra.* sao relativas a ela
	public Marcas(JsonObject marcadores, double[] origem) {
		// A null marcadores becomes an empty object, so every reader returns empty or null instead
		// of failing; missing origin components count as 0.
		this.marcadores = marcadores == null ? new JsonObject() : marcadores;
		this.ox = origem != null && origem.length > 0 ? origem[0] : 0;
		this.oy = origem != null && origem.length > 1 ? origem[1] : 0;
		this.oz = origem != null && origem.length > 2 ? origem[2] : 0;
	}

	public static String sala(TipoSala modo, int subida) {
		// The boss room maps to "chefe"; any other room clamps subida to 1..2, so 0 gives "s1" and
		// 5 gives "s2".
		if (modo == TipoSala.CHEFE) return "chefe";
		return "s" + Math.max(1, Math.min(2, subida));
	}

	public boolean vazio() {
		return marcadores.size() == 0;
	}

	private JsonObject regra() {
		return RegrasDados.obj(marcadores, "regra");
	}

	private List<JsonObject> itens(String chave, String sala) {
		List<JsonObject> out = new ArrayList<>();
		JsonElement el = regra().get(chave);
		if (el == null || !el.isJsonArray()) return out;
		for (JsonElement e : el.getAsJsonArray()) {
			if (!e.isJsonObject()) continue;
			JsonObject o = e.getAsJsonObject();
			String s = RegrasDados.s(o, "sala", "");
			// A null sala keeps every item, and an item with an empty or missing sala is shared by
			// all rooms.
			if (sala != null && !s.isEmpty() && !s.equals(sala)) continue;
			out.add(o);
		}
		return out;
	}

	private static double[] v3(JsonObject o, String chave) {
		double[] a = RegrasDados.ds(o, chave);
		// Arrays shorter than three count as absent, so callers can skip the entry.
		return a != null && a.length >= 3 ? a : null;
	}

	// fabricas: {sala, nucleo, saida, raio}
	public List<Fabrica> fabricas(String sala) {
		List<Fabrica> out = new ArrayList<>();
		for (JsonObject o : itens("fabricas", sala)) {
			double[] nu = v3(o, "nucleo");
			double[] sa = v3(o, "saida");
			if (nu == null) continue;
			// Without saida, the exit point is the nucleo itself.
			if (sa == null) sa = nu;
			out.add(new Fabrica(ox + nu[0], oy + nu[1], oz + nu[2],
					ox + sa[0], oy + sa[1], oz + sa[2],
					RegrasDados.d(o, "raio", 2.5)));
		}
		return out;
	}

	// focos: {sala, pos, raio}
	public List<Foco> focos(String sala) {
		List<Foco> out = new ArrayList<>();
		for (JsonObject o : itens("focos", sala)) {
			double[] p = v3(o, "pos");
			if (p == null) continue;
			out.add(new Foco(ox + p[0], oy + p[1], oz + p[2], RegrasDados.d(o, "raio", 6.0)));
		}
		return out;
	}

	// esferas: {sala, pos, n}
	public List<Esfera> esferas(String sala) {
		List<Esfera> out = new ArrayList<>();
		for (JsonObject o : itens("esferas", sala)) {
			double[] p = v3(o, "pos");
			if (p == null) continue;
			// A missing n defaults to the 1-based position among the entries kept so far.
			out.add(new Esfera(RegrasDados.i(o, "n", out.size() + 1), ox + p[0], oy + p[1], oz + p[2]));
		}
		return out;
	}

	// setores: {sala, centro, ang0, ang1, raioIn, raioOut, id, yMin, yMax}
	public List<Setor> setores(String sala) {
		List<Setor> out = new ArrayList<>();
		for (JsonObject o : itens("setores", sala)) {
			double[] c = v3(o, "centro");
			if (c == null) continue;
			// Ids default to "s0", "s1", … by kept position. yMin and yMax default to 4 below and
			// 30 above the centro's y and are then shifted by oy, so centro y 10 gives the band
			// oy+6 to oy+40.
			out.add(new Setor(RegrasDados.s(o, "id", "s" + out.size()),
					ox + c[0], oy + c[1], oz + c[2],
					RegrasDados.d(o, "raioIn", 0.0), RegrasDados.d(o, "raioOut", 16.0),
					RegrasDados.d(o, "ang0", 0.0), RegrasDados.d(o, "ang1", 60.0),
					oy + RegrasDados.d(o, "yMin", c[1] - 4.0), oy + RegrasDados.d(o, "yMax", c[1] + 30.0)));
		}
		return out;
	}

	// ringue: {sala, centro, tamanhos[], yPiso}
	public Ringue ringue(String sala) {
		// Only the first valid ringue entry for the sala is used; null when there is none.
		for (JsonObject o : itens("ringue", sala)) {
			double[] c = v3(o, "centro");
			if (c == null) continue;
			// tamanhos defaults to 14, 10, 6.5 when absent.
			double[] t = RegrasDados.ds(o, "tamanhos", 14, 10, 6.5);
			return new Ringue(ox + c[0], oy + c[1], oz + c[2], t, oy + RegrasDados.d(o, "yPiso", c[1]));
		}
		return null;
	}

	// vortice: regra.vortice = { "s1": {centro,alcance,raioInicial,raioMax}, "s2": {...} } por sala
	public Vortice vortice(String sala) {
		JsonElement el = regra().get("vortice");
		if (el == null || !el.isJsonObject()) return null;
		// Looked up by the sala key itself ("s1", "s2", "chefe") rather than by a sala field.
		JsonObject v = RegrasDados.obj(el.getAsJsonObject(), sala);
		double[] c = v3(v, "centro");
		if (c == null) return null;
		// raioInicial and raioMax default to -1.0 when missing.
		return new Vortice(ox + c[0], oy + c[1], oz + c[2], RegrasDados.d(v, "alcance", 30.0),
				RegrasDados.d(v, "raioInicial", -1.0), RegrasDados.d(v, "raioMax", -1.0));
	}

	// fracos: {sala, id, pos, relChefe, raio, fisico}
	public List<Fraco> fracos(String sala) {
		List<Fraco> out = new ArrayList<>();
		for (JsonObject o : itens("fracos", sala)) {
			double[] p = v3(o, "pos");
			double[] r = v3(o, "relChefe");
			// An entry needs pos, relChefe or both. A missing pos becomes the origin and a missing
			// relChefe becomes 0,2,0, and relChefe is stored without the origin added.
			if (p == null && r == null) continue;
			if (p == null) p = new double[]{0, 0, 0};
			if (r == null) r = new double[]{0, 2, 0};
			out.add(new Fraco(RegrasDados.s(o, "id", "f" + out.size()),
					ox + p[0], oy + p[1], oz + p[2],
					r[0], r[1], r[2], RegrasDados.d(o, "raio", 2.5), RegrasDados.b(o, "fisico", false)));
		}
		return out;
	}

	// geometria da sala: salas.<sala>.{centro, raio, spawns}
	public double[] centro(String sala) {
		double[] c = v3(RegrasDados.obj(RegrasDados.obj(marcadores, "salas"), sala), "centro");
		// Returns a new array with the origin added, or null when the room has no centro.
		return c == null ? null : new double[]{ox + c[0], oy + c[1], oz + c[2]};
	}

	public double raio(String sala) {
		return RegrasDados.d(RegrasDados.obj(RegrasDados.obj(marcadores, "salas"), sala), "raio", 18.0);
	}

	public List<double[]> spawns(String sala) {
		List<double[]> out = new ArrayList<>();
		// Spawn entries that are not arrays or have fewer than three numbers are skipped.
		JsonElement el = RegrasDados.obj(RegrasDados.obj(marcadores, "salas"), sala).get("spawns");
		if (el == null || !el.isJsonArray()) return out;
		for (JsonElement e : el.getAsJsonArray()) {
			if (!e.isJsonArray()) continue;
			JsonArray a = e.getAsJsonArray();
			if (a.size() < 3) continue;
			out.add(new double[]{ox + a.get(0).getAsDouble(), oy + a.get(1).getAsDouble(), oz + a.get(2).getAsDouble()});
		}
		return out;
	}

	// ids das regras da rota atual
	public List<String> regrasDaRota() {
		List<String> out = new ArrayList<>();
		// Read from the top level of the markers, not from the regra block; each element is
		// converted with getAsString.
		JsonElement el = marcadores.get("regrasDaRota");
		if (el == null || !el.isJsonArray()) return out;
		for (JsonElement e : el.getAsJsonArray()) out.add(e.getAsString());
		return out;
	}
}
