package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Mecânica II neutra: um esboço por raça, pendurado à sua {@link FormaII}, com recurso e painel,
 * sem estado alto, sem proezas e sem preço ativo.
 */
public final class EsbocoII implements MecanicaDivinaII<EsbocoII.Estado> {

	/** Estado vivo do esboço. */
	public static final class Estado {
		public int recurso;
		/** Lapidação (0..3) guardada só para o painel ler o degrau. */
		public int degrau;
		/** Tempo acumulado enquanto a forma ficou guardada (ms). */
		public long guardadoMs;
	}

	/** um esboço por raça, montado aqui. */
	private static final Map<RacaDivina, EsbocoII> POR_RACA = new EnumMap<>(RacaDivina.class);

	static {
		// Built once at class load. If two forms share a race, the later one in values() order
		// replaces the earlier, so each race maps to exactly one sketch.
		for (FormaII forma : FormaII.values()) POR_RACA.put(forma.raca, new EsbocoII(forma));
	}

	/** o esboço da raça, ou nulo se não houver. */
	public static EsbocoII de(RacaDivina raca) {
		// A null race and a race with no form both give null.
		return raca == null ? null : POR_RACA.get(raca);
	}

	/** a silhueta desta raça. */
	public final FormaII forma;

	private EsbocoII(FormaII forma) {
		this.forma = forma;
	}

	@Override
	public RacaDivina raca() {
		return forma.raca;
	}

	@Override
	public int esquemaPainel() {
		return 2;
	}

	@Override
	public Estado novoEstado(ContextoDivino ctx) {
		Estado estado = new Estado();
		// Clamped to 0..3 the same way as in aoRestaurar: a lapidacao of 5 reads as degrau 3, and
		// -1 reads as 0.
		estado.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
		return estado;
	}

	@Override
	public void painel(ContextoDivino ctx, Estado estado, PainelDados painel) {
		// recurso, recurso máximo da forma e degrau.
		painel.valor(0, estado.recurso).valor(1, forma.recursoMax).valor(2, estado.degrau);
	}

	@Override
	public int recursoII(Estado estado) {
		// A null state reads as an empty resource.
		return estado == null ? 0 : estado.recurso;
	}

	/* -- sem estado alto, sem proezas, sem preço ativo -- */

	@Override
	public boolean estadoAlto(ContextoDivino ctx, Estado estado) {
		return false;
	}

	@Override
	public List<String> proezas() {
		return List.of();
	}

	@Override
	public boolean precoAtivo(ContextoDivino ctx, Estado estado) {
		return false;
	}

	@Override
	public void aoGuardar(ContextoDivino ctx, Estado estado, double fracao) {
		// o recurso perde a fração pedida (limitada a 0..1).
		double f = Math.max(0.0, Math.min(1.0, Double.isFinite(fracao) ? fracao : 0.0));
		// Rounds down, so recurso 7 with fracao 0.5 leaves 3. A NaN or infinite fracao counts as 0
		// and keeps everything; a fracao of 1 or more empties it.
		estado.recurso = (int) Math.floor(estado.recurso * (1.0 - f));
	}

	@Override
	public boolean aoRestaurar(ContextoDivino ctx, Estado estado, long paradoMs) {
		// A negative pause counts as zero, so guardadoMs only ever grows.
		long parado = Math.max(0L, paradoMs);
		estado.guardadoMs += parado;
		// relê a lapidação para o painel manter o degrau.
		estado.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
		// Restoring is never refused by this sketch.
		return true;
	}
}
