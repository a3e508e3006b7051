package com.dragonminez.champions.divino;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class AudienciaVisivel {
	private AudienciaVisivel() {}

	public record Candidato(UUID id, double distancia2, boolean podeVer) {}
	public record Resultado(Set<UUID> agora, List<UUID> novos, List<UUID> sairam) {}
	/** Passo pronto pra despachar: se o conteúdo mudou e se a audiência deve ser atualizada. */
	public record Passo(boolean mudanca, boolean audiencia) {
		public static final Passo NADA = new Passo(false, false);
	}

	/** Uma tick do diff, inteira e testável: decide o que despachar e o que registrar. */
	public static Passo passo(VisivelDados atual, VisivelDados anterior, boolean visivelAntes,
			long agora, long ultimoEnvio, long ultimoAudiencia, long intervalo) {
		boolean vazioAtual = atual == null || atual.vazio();
		boolean vazioAnterior = anterior == null || anterior.vazio();
		// "Changed" means not both sides are empty, and either current is null or differs from the
		// previous. Null current with a non-empty previous counts as a change, because it clears
		// the content.
		boolean mudou = !(vazioAtual && vazioAnterior) && (atual == null || !atual.mesmo(anterior));
		// Even real changes are held back until the send interval has passed.
		mudou = mudou && podeEnviar(agora, ultimoEnvio, intervalo);
		// A negative interval is treated as 0, so the audience refresh is due on every tick.
		boolean audienciaDue = agora - ultimoAudiencia >= Math.max(0L, intervalo);
		if (mudou) return new Passo(true, true);
		// Without a content change, the audience is refreshed only when something was showing
		// before or it was not visible before.
		if (audienciaDue && (!vazioAnterior || !visivelAntes)) return new Passo(false, true);
		return Passo.NADA;
	}

	/** Calcula quem DEVE ver o divino agora e quais audiências mudaram desde o último snapshot. */
	public static Resultado calcular(UUID dono, List<Candidato> candidatos, double raio, Set<UUID> anteriores) {
		// Distances are compared squared: radius 8 gives a limit of 64. A non-finite or
		// non-positive radius gives 0, so only candidates at exactly zero distance pass.
		double limite = Double.isFinite(raio) && raio > 0 ? raio * raio : 0D;
		Set<UUID> agora = new HashSet<>();
		// The owner is always in the audience, regardless of distance or podeVer.
		if (dono != null) agora.add(dono);
		for (Candidato c : candidatos == null ? List.<Candidato>of() : candidatos) {
			if (c == null || c.id() == null || !c.podeVer() || !Double.isFinite(c.distancia2())
					|| c.distancia2() > limite) continue;
			agora.add(c.id());
		}
		List<UUID> novos = new ArrayList<>();
		List<UUID> sairam = new ArrayList<>();
		Set<UUID> antes = anteriores == null ? Set.of() : anteriores;
		for (UUID id : agora) if (!antes.contains(id)) novos.add(id);
		for (UUID id : antes) if (!agora.contains(id)) sairam.add(id);
		return new Resultado(agora, novos, sairam);
	}

	/** Barreira pura para testar o teto server-side de envio. */
	public static boolean podeEnviar(long agora, long ultimoEnvio, long menorIntervalo) {
		// ultimoEnvio <= 0 means nothing was sent yet, so the first send always passes.
		return ultimoEnvio <= 0L || agora - ultimoEnvio >= Math.max(0L, menorIntervalo);
	}
}
