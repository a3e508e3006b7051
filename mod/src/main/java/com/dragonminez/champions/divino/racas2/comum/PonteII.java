package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/// A ponte entre o patamar II e o mundo do jogo: enxerga o mundo por um [Mundo] instalado e emite os avisos das graças,
/// dos preços e das proezas. Toda falha vira uma resposta neutra em vez de derrubar quem chamou.
public final class PonteII {

	private PonteII() {}

	/// As perguntas de mundo que a ponte faz.
	public interface Mundo {
		/// O id de rede da entidade `alvo` (`0` quando não há ninguém).
		int idRede(ContextoDivino contexto, UUID alvo);

		/// O bloco na mira até `alcance`, ou `null` sem bloco.
		ContextoDivino.Posicao blocoNaMira(ContextoDivino contexto, double alcance);

		/// É chefe de verdade.
		boolean chefe(ContextoDivino contexto, UUID alvo);
	}

	/// O mundo que não enxerga nada.
	public static final Mundo NEUTRO = new Mundo() {
		@Override
		public int idRede(ContextoDivino contexto, UUID alvo) {
			return 0;
		}

		@Override
		public ContextoDivino.Posicao blocoNaMira(ContextoDivino contexto, double alcance) {
			return null;
		}

		@Override
		public boolean chefe(ContextoDivino contexto, UUID alvo) {
			return false;
		}
	};

	/**
	 * Volatile so a world installed from one thread is seen by the others without locking.
	 */
	private static volatile Mundo mundo = MundoServidor.INSTANCIA;

	/// Instala o mundo usado pela ponte; `null` volta ao `MundoServidor`.
	public static void instalarMundo(Mundo mundoInstalado) {
		mundo = mundoInstalado == null ? MundoServidor.INSTANCIA : mundoInstalado;
	}

	/// O id de rede de `alvo`, nunca negativo; `0` sem contexto, sem alvo ou em erro.
	public static int idRede(ContextoDivino contexto, UUID alvo) {
		// A negative id from an installed world is clamped to 0, which keeps the promise that the
		// id is never negative.
		try { return contexto != null && alvo != null ? Math.max(0, mundo.idRede(contexto, alvo)) : 0; }
		catch (RuntimeException | LinkageError e) { return 0; }
	}

	/// O bloco na mira, ou `null` sem contexto ou em erro.
	public static ContextoDivino.Posicao blocoNaMira(ContextoDivino contexto, double alcance) {
		try { return contexto == null ? null : mundo.blocoNaMira(contexto, alcance); }
		catch (RuntimeException | LinkageError e) { return null; }
	}

	/// É chefe de verdade; `false` sem dados ou em erro.
	public static boolean chefe(ContextoDivino contexto, UUID alvo) {
		try { return contexto != null && alvo != null && mundo.chefe(contexto, alvo); }
		catch (RuntimeException | LinkageError e) { return false; }
	}

	/// O dom está no kit e, em pvp, a chave `<chave>.pvpAtivo` está ligada. O `pvp` pode vir pedido à mão.
	public static boolean ligada(ContextoDivino contexto, ItemKit molde, String chave) {
		return ligada(contexto, molde, chave, contexto.emPvp());
	}

	public static boolean ligada(ContextoDivino contexto, ItemKit molde, String chave, boolean pvp) {
		if (!contexto.item(molde)) return false;
		// Outside pvp only the kit counts. In pvp the key's number must also exceed 0.5, so it
		// acts as an on/off switch.
		return !pvp || contexto.numero(chave + ".pvpAtivo", true) > 0.5;
	}

	/// Avisa que a graça disparou contra `alvo`, se alguém ouve.
	public static void graca(ContextoDivino contexto, String graça, UUID alvo) {
		// Checking for a listener first skips building the notice when nobody hears it.
		if (contexto == null || contexto.raca() == null || !Avisos.ouvindo("divino.graca2.disparou")) return;
		ServerPlayer eu = contexto.jogador();
		if (eu == null) return; // sem jogador não há aviso
		try {
			// A null target goes out as an empty string.
			Avisos.emitir("divino.graca2.disparou", eu.m_20149_(), eu.m_36316_().getName(),
					"raca", contexto.raca().id, "graca", graça, "alvo", alvo == null ? "" : alvo.toString());
		} catch (RuntimeException ruim) { /* o aviso não derruba a graça */ }
	}

	/// Avisa o preço pago pela raça, se alguém ouve. Mesma forma da [#graca].
	public static void preco(ContextoDivino contexto, String tag) {
		if (contexto == null || contexto.raca() == null || !Avisos.ouvindo("divino.preco2")) return;
		ServerPlayer eu = contexto.jogador();
		if (eu == null) return; // sem jogador não há aviso
		try {
			Avisos.emitir("divino.preco2", eu.m_20149_(), eu.m_36316_().getName(),
					"raca", contexto.raca().id, "preco", tag);
		} catch (RuntimeException ruim) { /* o aviso não derruba o preço */ }
	}

	/// Registra a proeza e diz se ela contou; `false` sem jogador ou em erro.
	public static boolean proeza(ContextoDivino contexto, String id, UUID alvo) {
		if (contexto == null || contexto.jogador() == null) return false;
		try { return ProezasII.proeza(contexto, id, alvo).contou(); }
		catch (RuntimeException | LinkageError ruim) { return false; }
	}

	/// Os números de uma raça, em trincas `chave, valor, valor`, numa cópia imutável. Uma trinca incompleta no fim é ignorada.
	public static Map<String, DivinoConfig.Par> padroes(Object... pares) {
		Map<String, DivinoConfig.Par> m = new LinkedHashMap<>();
		// The i + 2 bound stops at the last full triple, so seven arguments give two entries and
		// the seventh is dropped. A repeated key keeps its last triple. A non-String key or a
		// non-Number value throws ClassCastException.
		for (int i = 0; i + 2 < pares.length; i += 3)
			m.put((String) pares[i], new DivinoConfig.Par(((Number) pares[i + 1]).doubleValue(), ((Number) pares[i + 2]).doubleValue()));
		// The copy does not keep the insertion order, and a null key makes it throw.
		return Map.copyOf(m);
	}

	/// O prazo arredondado para cima ao múltiplo de 50 ms (um tique); zero ou negativo vira `0`.
	public static long prazo(long restanteMs) {
		// Rounds up to a multiple of 50 ms: 1 gives 50, 50 gives 50 and 51 gives 100.
		return restanteMs <= 0L ? 0L : ((restanteMs + 49L) / 50L) * 50L;
	}

	/// Um passo de até `passo` da origem ao alvo. Sem origem ou sem alvo devolve `null`; com os dois no mesmo ponto devolve a
	/// origem.
	public static ContextoDivino.Posicao passo(ContextoDivino.Posicao origem, ContextoDivino.Posicao alvo, double passo) {
		if (origem == null || alvo == null) return null;
		double dx = alvo.x() - origem.x(), dy = alvo.y() - origem.y(), dz = alvo.z() - origem.z();
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// The negated comparison also sends a NaN distance back to the origin.
		if (!(dist > 1e-6)) return origem;
		// The step is clamped to [0, dist], so a negative step stays at the origin and one past
		// the target lands on it. With dist 10 and step 4, f is 0.4.
		double f = Math.max(0.0, Math.min(dist, passo)) / dist;
		return new ContextoDivino.Posicao(origem.x() + dx * f, origem.y() + dy * f, origem.z() + dz * f);
	}

	/// A distância horizontal de `quem` ao segmento de `pe` a `av` (ou a `pe`, sem `av`). `Double.MAX_VALUE` sem `quem` ou
	/// `pe`, ou com mais de 2,5 de altura entre eles.
	public static double distanciaAoSegmento(ContextoDivino.Posicao quem, ContextoDivino.Posicao pe, ContextoDivino.Posicao av) {
		if (quem == null || pe == null) return Double.MAX_VALUE;
		// Height is judged apart from the horizontal distance, and more than 2.5 apart means out
		// of reach.
		if (Math.abs(quem.y() - pe.y()) > 2.5) return Double.MAX_VALUE;
		if (av == null) return Math.hypot(quem.x() - pe.x(), quem.z() - pe.z());
		double vx = av.x() - pe.x(), vz = av.z() - pe.z(), wx = quem.x() - pe.x(), wz = quem.z() - pe.z();
		double nn = vx * vx + vz * vz;
		// When pe and av coincide horizontally, the projection is taken at pe. Otherwise t is
		// clamped to [0, 1], so points beyond the ends measure to the nearer end. With pe (0,0),
		// av (10,0) and quem at x 15, z 3, t is 1 and the distance is about 5.83.
		double t = nn <= 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, (wx * vx + wz * vz) / nn));
		return Math.hypot(quem.x() - (pe.x() + vx * t), quem.z() - (pe.z() + vz * t));
	}
}
