/*
 * Carries the countdown state from server to client as a compact JSON object. json() writes every
 * field under short keys, and ler() rebuilds a packet from that text, filling in defaults for
 * missing, malformed or out-of-range values. ler() returns null only for blank input or when the
 * text is not a JSON object. The static readers at the end absorb Gson errors per field, so one
 * bad value never rejects the whole packet. The placas list and frase map are final and filled in
 * place.
 */
package com.dragonminez.champions.natal.contador.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CtPacote {

	/**
	 * Written as "v" by json(); ler() does not read it back.
	 */
	public static final int VERSAO = 1;
	public static final int TIPO = 12;

	/**
	 * A yaw of NaN means no fixed facing: json() omits the key, and ler() restores NaN when it is
	 * absent.
	 */
	public record Placa(String id, String dim, double x, double y, double z, float esc, float yaw) {}

	public boolean ligado;
	public long agora;

	public CtCalc.Fase fase = CtCalc.Fase.NADA;
	public CtCalc.Tipo tipo = CtCalc.Tipo.SHOW;
	public long alvo;
	public long ate;
	public long showMs;
	public long repriseMs;
	public boolean motor;
	public boolean teste;

	public String zona = "America/Sao_Paulo";
	public String hud = "natal";
	public int hudMin = 10; // minutos para o HUD global sumir
	public int ornamento = 1;
	public final List<Placa> placas = new ArrayList<>();
	public final Map<String, String> frase = new LinkedHashMap<>();

	/**
	 * Only the flag and the clock are set; every other field keeps its default, such as fase NADA.
	 */
	public static CtPacote desligado(long agora) {
		CtPacote p = new CtPacote();
		p.ligado = false;
		p.agora = agora;
		return p;
	}

	public String json() {
		JsonObject o = new JsonObject();
		o.addProperty("v", VERSAO);
		o.addProperty("on", ligado);
		o.addProperty("agora", agora);
		o.addProperty("fase", fase.name());
		o.addProperty("tipo", tipo.name());
		o.addProperty("alvo", alvo);
		o.addProperty("ate", ate);
		o.addProperty("show", showMs);
		o.addProperty("reprise", repriseMs);
		o.addProperty("motor", motor);
		if (teste) o.addProperty("teste", true);
		o.addProperty("zona", zona == null ? "" : zona);
		o.addProperty("hud", hud == null ? "natal" : hud);
		o.addProperty("hudMin", hudMin);
		o.addProperty("orn", ornamento);
		JsonArray arr = new JsonArray();
		for (Placa pl : placas) {
			JsonObject p = new JsonObject();
			p.addProperty("id", pl.id());
			p.addProperty("dim", pl.dim());
			// Rounds to two decimals, e.g. 10.456 becomes 1045.6, rounds to 1046 and gives 10.46.
			p.addProperty("x", Math.round(pl.x() * 100.0) / 100.0);
			p.addProperty("y", Math.round(pl.y() * 100.0) / 100.0);
			p.addProperty("z", Math.round(pl.z() * 100.0) / 100.0);
			p.addProperty("esc", pl.esc());
			if (Float.isFinite(pl.yaw())) p.addProperty("yaw", pl.yaw());
			arr.add(p);
		}
		o.add("placas", arr);
		// The key is left out when empty; ler() then leaves frase empty.
		if (!frase.isEmpty()) {
			JsonObject f = new JsonObject();
			for (Map.Entry<String, String> x : frase.entrySet()) f.addProperty(x.getKey(), x.getValue());
			o.add("frase", f);
		}
		return o.toString();
	}

	public static CtPacote ler(String json) {
		// A non-object root makes getAsJsonObject throw, which is caught below and also yields
		// null.
		if (json == null || json.isBlank()) return null;
		try {
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			CtPacote p = new CtPacote();
			p.ligado = bool(o, "on");
			p.agora = lng(o, "agora");
			p.fase = en(CtCalc.Fase.class, str(o, "fase"), CtCalc.Fase.NADA);
			p.tipo = en(CtCalc.Tipo.class, str(o, "tipo"), CtCalc.Tipo.SHOW);
			p.alvo = lng(o, "alvo");
			p.ate = lng(o, "ate");
			p.showMs = lng(o, "show");
			p.repriseMs = lng(o, "reprise");
			p.motor = bool(o, "motor");
			p.teste = bool(o, "teste");
			String zona = str(o, "zona");
			p.zona = zona.isEmpty() ? "America/Sao_Paulo" : zona;
			String hud = str(o, "hud");
			p.hud = hud.isEmpty() ? "natal" : hud;
			// campo antigo hudHoras: convertido para minutos
			p.hudMin = o.has("hudMin") ? (int) lng(o, "hudMin") : (o.has("hudHoras") ? (int) lng(o, "hudHoras") * 60 : 10);
			// lng gives 0 for a missing key, so has() separates a real 0 ("nenhum") from absence.
			// Values outside 0..3 fall back to 1.
			int orn = (int) lng(o, "orn");
			p.ornamento = (o.has("orn") && orn >= 0 && orn <= 3) ? orn : 1; // sem valor valido -> floco_gelo
			JsonElement pl = o.get("placas");
			if (pl != null && pl.isJsonArray()) {
				for (JsonElement e : pl.getAsJsonArray()) {
					if (!e.isJsonObject()) continue;
					JsonObject po = e.getAsJsonObject();
					double px = dbl(po, "x"), py = dbl(po, "y"), pz = dbl(po, "z");
					// Missing coordinates read as NaN, so a placa lacking any of x, y or z is
					// dropped.
					if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)) continue;
					// Missing or non-finite esc, or one at or below 0.05, becomes 1; larger values
					// are capped at 6, e.g. 7.5 becomes 6.
					float esc = (float) dbl(po, "esc");
					float yaw = po.has("yaw") ? (float) dbl(po, "yaw") : Float.NaN;
					p.placas.add(new Placa(str(po, "id"), str(po, "dim"), px, py, pz,
						Float.isFinite(esc) && esc > 0.05F ? Math.min(6f, esc) : 1f, yaw));
				}
			}
			JsonElement f = o.get("frase");
			if (f != null && f.isJsonObject()) {
				for (Map.Entry<String, JsonElement> x : f.getAsJsonObject().entrySet()) {
					// Non-primitive or blank texts are skipped; longer ones are cut to 80
					// characters.
					if (!x.getValue().isJsonPrimitive()) continue;
					String txt = x.getValue().getAsString();
					if (!txt.isBlank()) p.frase.put(x.getKey(), txt.length() > 80 ? txt.substring(0, 80) : txt);
				}
			}
			return p;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Each reader returns "", 0, NaN or false when the key is missing, is not a primitive, or
	 * fails to convert. For example, lng on "abc" gives 0 because getAsLong throws.
	 */
	static String str(JsonObject o, String k) {
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : ""; }
		catch (RuntimeException e) { return ""; }
	}

	static long lng(JsonObject o, String k) {
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : 0L; }
		catch (RuntimeException e) { return 0L; }
	}

	static double dbl(JsonObject o, String k) {
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : Double.NaN; }
		catch (RuntimeException e) { return Double.NaN; }
	}

	static boolean bool(JsonObject o, String k) {
		try { return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean(); }
		catch (RuntimeException e) { return false; }
	}

	/**
	 * Enum.valueOf throws for an unknown or empty name, so the given default is returned.
	 */
	static <E extends Enum<E>> E en(Class<E> tipo, String nome, E padrao) {
		try { return Enum.valueOf(tipo, nome); } catch (RuntimeException e) { return padrao; }
	}
}
