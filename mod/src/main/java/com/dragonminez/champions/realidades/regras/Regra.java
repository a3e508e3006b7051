/*
 * Base class for a timed rule. Code in the package calls iniciar once, then passo on each tick,
 * pausar on pause changes and fechar at the end. These final methods check ligada and encerrada
 * and forward to the hooks ligar, tique, aoPausar and encerrar. Settings come from the rule's JSON
 * block through num, ms, inteiro, sim and texto, and the Random is seeded from the world seed, id
 * and realidade so a run repeats. Helpers find the boss and enemies, cache Marcas per realidade,
 * throttle visual refreshes and build fx messages.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public abstract class Regra {

	public final String id;
	protected Mundo m;
	protected SubidaRegras sub;
	protected JsonObject n = new JsonObject();
	protected Random rnd = new Random(0L);
	protected final Relogio rel = new Relogio();

	protected String chefeFixo = "";

	/**
	 * Only a rule with principal set forwards medidor and proxima to the world.
	 */
	boolean principal;
	Regra mae;
	private boolean encerrada;
	private boolean ligada;

	private Marcas marcas;
	private String marcasDe = "";

	protected Regra(String id) {
		this.id = id;
	}

	final void iniciar(Mundo mundo, SubidaRegras subida, boolean pausada) {
		this.m = mundo;
		this.sub = subida;
		this.n = RegrasDados.regra(id);
		this.rnd = new Random(mundo.semente() * 31L + id.hashCode() * 1000003L + mundo.realidadeId().hashCode());
		// The pause state is set from the flag, with world time as reference, before ligar runs.
		this.rel.pausa(pausada, mundo.agoraMs());
		this.ligada = true;
		ligar();
	}

	final void passo(long agora) {
		// Nothing happens before iniciar or after fechar. While the clock is stopped rel.passo is
		// still called, but tique is skipped.
		if (encerrada || !ligada) return;
		long dt = rel.passo(agora);
		if (rel.parado()) return;
		tique(dt);
	}

	final void pausar(boolean on) {
		if (encerrada || !ligada) return;
		rel.pausa(on, m.agoraMs());
		aoPausar(on);
	}

	final void fechar() {
		if (encerrada) return;
		// Closing is marked even for a rule that was never started, so later passo and pausar
		// calls do nothing; a failure in encerrar is logged rather than rethrown.
		encerrada = true;
		if (!ligada) return;
		try {
			encerrar();
		} catch (RuntimeException e) {
			RegrasLog.aviso("regra {}: encerrar falhou: {}", id, e.toString());
		}
	}

	public final boolean encerrada() {
		return encerrada;
	}

	protected void ligar() {
	}

	protected abstract void tique(long dtMs);

	protected void encerrar() {
	}

	protected void aoPausar(boolean on) {
	}

	protected void salaMudou(TipoSala sala, int subida) {
	}

	public double gravidade(UUID uuid) {
		return 1.0;
	}

	public Set<String> leis() {
		return Set.of();
	}

	protected void dano(Dano d) {
	}

	protected boolean morte(Alvo a) {
		return false;
	}

	protected double num(String chave, double d) {
		return RegrasDados.d(n, chave, d);
	}

	protected long ms(String chave, long d) {
		return RegrasDados.l(n, chave, d);
	}

	protected int inteiro(String chave, int d) {
		return RegrasDados.i(n, chave, d);
	}

	protected boolean sim(String chave, boolean d) {
		return RegrasDados.b(n, chave, d);
	}

	protected String texto(String chave, String d) {
		return RegrasDados.s(n, chave, d);
	}

	protected String sala() {
		return Marcas.sala(m.tipoSala(), m.salaIndice());
	}

	protected boolean naSalaDoChefe() {
		return m.tipoSala() == TipoSala.CHEFE;
	}

	protected Marcas marcas() {
		String rid = m.realidadeId();
		// Cached per realidadeId and rebuilt when the id changes.
		if (marcas == null || !rid.equals(marcasDe)) {
			marcas = new Marcas(m.marcadores(), m.origem());
			marcasDe = rid;
		}
		return marcas;
	}

	protected Alvo chefe() {
		for (Alvo a : m.inimigos()) {
			if (a.objeto()) continue;
			// With chefeFixo set only the enemy with that uuid counts; otherwise the first enemy
			// flagged chefe does. Objects are never returned.
			if (!chefeFixo.isEmpty()) {
				if (a.uuid().equals(chefeFixo)) return a;
			} else if (a.chefe()) return a;
		}
		return null;
	}

	protected long agoraRegra() {
		return rel.passo(m.agoraMs());
	}

	protected Alvo alvo(String uuid) {
		if (uuid == null || uuid.isEmpty()) return null;
		for (Alvo a : m.inimigos()) if (a.uuid().equals(uuid)) return a;
		return null;
	}

	protected boolean vivo(String uuid) {
		return alvo(uuid) != null;
	}

	protected static boolean chefeOuSolto(Alvo a) {
		return a.chefe() || a.tem("rl2b.solto");
	}

	protected static boolean comum(Alvo a) {
		return !a.objeto() && !chefeOuSolto(a);
	}

	protected Alvo molde() {
		for (Alvo a : m.inimigos()) if (comum(a)) return a;
		return null;
	}

	protected void medidor(float frac) {
		if (principal) m.medidor(frac);
	}

	protected void proxima(long epochMs) {
		if (principal) m.proxima(epochMs);
	}

	protected long epochDe(long tMs) {
		// Converts a rule-clock time to wall epoch by adding how far tMs lies ahead of rel.t();
		// past times clamp to now. tMs 5000 with rel.t() 3000 gives epochMs() + 2000.
		return m.epochMs() + Math.max(0, tMs - rel.t());
	}

	protected static int visualMs() {
		return RegrasDados.i(RegrasDados.geral(), "visualMs", 2600);
	}

	protected static long renovarMs() {
		return RegrasDados.l(RegrasDados.geral(), "renovarMs", 1000L);
	}

	protected boolean renovar(long agoraRegra) {
		// Returns true at most once per renovarMs (default 1000) of rule time; renovarJa resets
		// the limit so the next call returns true.
		if (agoraRegra < proximoVisual) return false;
		proximoVisual = agoraRegra + renovarMs();
		return true;
	}

	protected void renovarJa() {
		proximoVisual = 0L;
	}

	private long proximoVisual;

	protected void aviso(String kIdioma, int ms, double x, double y, double z, float raio) {
		m.fx(FxTipo.REGRA_AVISO.id(), id, ms, x, y, z, raio, "{\"k\":\"" + kIdioma + "\"}");
	}

	protected void aviso(String kIdioma, int ms, double x, double y, double z, float raio, String v) {
		// v must be one or more JSON members, already formatted, which are appended after k.
		m.fx(FxTipo.REGRA_AVISO.id(), id, ms, x, y, z, raio, "{\"k\":\"" + kIdioma + "\"," + v + "}");
	}

	protected void avisoPara(UUID para, String kIdioma, int ms, double x, double y, double z, float raio) {
		m.fx(para, FxTipo.REGRA_AVISO.id(), id, ms, x, y, z, raio, "{\"k\":\"" + kIdioma + "\"}");
	}

	protected void visual(String chave, String json) {
		m.fx(FxTipo.REGRA_VISUAL.id(), chave, visualMs(), 0, 0, 0, 0, json);
	}

	protected void visualPara(UUID para, String chave, String json) {
		m.fx(para, FxTipo.REGRA_VISUAL.id(), chave, visualMs(), 0, 0, 0, 0, json);
	}

	protected void apagarVisual(String chave) {
		// A duration of 0 with an empty object clears the visual stored under chave.
		m.fx(FxTipo.REGRA_VISUAL.id(), chave, 0, 0, 0, 0, 0, "{}");
	}

	/**
	 * Rounds to two decimals and drops trailing zeros: 2.5 gives "2.5", 3.0 gives "3" and 1.234
	 * gives "1.23"; NaN and infinities give "0".
	 */
	protected static String f(double v) {
		if (!Double.isFinite(v)) return "0";
		double r = Math.round(v * 100.0) / 100.0;
		if (r == Math.rint(r)) return Long.toString((long) r);
		return String.format(Locale.ROOT, "%.2f", r).replaceAll("0+$", "");
	}

	protected void radar(List<double[]> blocos) {
		// All rules share one map in dados under "rl2b.radar", keyed by rule id. Empty or null
		// blocos removes this rule's entry; otherwise an unmodifiable copy is stored. If the key
		// holds something other than a map, nothing is done.
		Object raw = m.dados().computeIfAbsent("rl2b.radar", k -> new LinkedHashMap<String, List<double[]>>());
		if (!(raw instanceof Map<?, ?> bruto)) return;
		@SuppressWarnings("unchecked")
		Map<String, List<double[]>> mapa = (Map<String, List<double[]>>) bruto;
		if (blocos == null || blocos.isEmpty()) {
			mapa.remove(id);
		} else {
			mapa.put(id, List.copyOf(blocos));
		}
	}

	protected String idEfeito(String nome) {
		// Effect ids are namespaced by the current subida, so the same name gives a different id
		// on each climb.
		return "realidades:" + m.subida() + "." + nome;
	}
}
