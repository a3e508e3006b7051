package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;

import java.util.EnumSet;
import java.util.Set;

/** Estado do selo na HUD entre pacotes do servidor: guarda a última troca recebida, conta recarga, guardado e i-frames no relógio do cliente e gera os fatos (PRONTA, GUARDADO_PERDEU) comparando estados consecutivos. Um sumiço mais curto que a carência mantém a troca anterior. */
public final class SeloEstado {

	/** Valor de guardadoPct que indica alça sem guardado. */
	public static final int SEM_GUARDADO = 255;

	/** Sumiço tolerado pela vista fora de giro; também a folga do i-frame encadeado. */
	private static final long SOME_MS = 250;
	/** Carência: sumiço mais longo que isto descarta o estado. */
	private static final long ESPERA_TROCA_MS = 1500;

	/** Janela em que o clarão dos i-frames aparece no selo. */
	private static final long DEIXA_VISTA_MS = 420;
	/** Giro curto (reidratação ou i-frame recente). */
	private static final long GIRO_CURTO_MS = 200;
	/** Teto do giro, mesmo com a troca ainda em curso. */
	private static final long GIRO_MAX_MS = 3000;

	public enum Fato {
		/** Recarga acabou com a alça ligada. */
		PRONTA,
		/** Guardado expirou. */
		GUARDADO_PERDEU,
	}

	/** Estado do selo vindo do servidor; os tempos são o que falta no instante da chegada. */
	public record Troca(int lado, int degrau, long recargaFaltaMs, long recargaTotalMs,
			int guardadoPct, long guardadoFaltaMs, long deixaFaltaMs,
			boolean bonus, boolean desligada, boolean limpo,
			boolean trocando, long resquicioFaltaMs, long resquicioTotalMs, float custo) {
	}

	private Troca atual;
	/** Instante em que o estado sumiu, ou -1 enquanto ele chega. */
	private long sumiu = -1;
	private long recargaAte, guardadoAte, deixaDesde = -1, deixaAte, resquicioAte;
	/** Giro do selo: na troca (duração da animação) ou na reidratação (curto). -1 = parado. */
	private long giroDesde = -1, giroMs;
	private int giroLado;
	/** Se a recarga e o guardado estavam em curso, para notar quando acabam. */
	private boolean recargaCorria, guardadoHavia;
	private final Set<Fato> fatos = EnumSet.noneOf(Fato.class);

	/** Descarta tudo, inclusive o instante do sumiço. */
	public void limpar() {
		atual = null;
		giroDesde = -1;
		deixaDesde = -1;
		sumiu = -1;
		giroMs = 0;
		resquicioAte = deixaAte = guardadoAte = recargaAte = 0;
		guardadoHavia = recargaCorria = false;
		fatos.clear();
	}

	/** Recebe o estado do tick (null = sumiu). A troca anterior só vale para comparação
	 * se o sumiço foi mais curto que a carência. */
	public void recebeu(Troca nova, RecorteSaga r, long agora) {
		if (nova == null) {
			// Marca só o primeiro nulo.
			if (atual != null && sumiu < 0) sumiu = agora;
			return;
		}
		// The previous state is dropped when the gap exceeded the grace period or none existed
		// yet. This runs before sumiu is reset below, because the check reads it.
		Troca anterior = (sumiu >= 0 && agora - sumiu > ESPERA_TROCA_MS) ? null : atual;
		if (anterior == null) {
			// Sem troca anterior não há comparação: larga as contagens velhas para não
			// gerar fatos falsos.
			limpar();
		}
		sumiu = -1;
		atual = nova;

		// When the server reports no recharge, the end time is only pulled back to now, never
		// pushed forward. A pending PRONTA then still fires on the next passo.
		recargaAte = nova.recargaFaltaMs() > 0 ? agora + nova.recargaFaltaMs()
				: Math.min(recargaAte, agora);
		if (nova.recargaFaltaMs() > 0) recargaCorria = true;
		if (nova.guardadoPct() == SEM_GUARDADO || nova.guardadoFaltaMs() <= 0) {
			// Guardado sumiu no mesmo lado perto do fim: conta como perdido.
			if (guardadoHavia && anterior != null && anterior.lado() == nova.lado()
					&& agora >= guardadoAte - 400) {
				fatos.add(Fato.GUARDADO_PERDEU);
			}
			guardadoHavia = false;
		} else {
			guardadoAte = agora + nova.guardadoFaltaMs();
			guardadoHavia = true;
		}
		// i-frame recente: o giro da troca seguinte é curto.
		boolean deixouAntes = deixaDesde >= 0 && agora <= deixaAte + 250;
		if (nova.deixaFaltaMs() > 0) {
			// Back-to-back i-frames keep the original start, so the flash does not restart.
			if (deixaDesde < 0 || agora > deixaAte) deixaDesde = agora;
			deixaAte = agora + nova.deixaFaltaMs();
		} else {
			// Acabou: só corta uma janela aberta.
			deixaAte = Math.min(deixaAte, agora);
		}
		// Unlike the recharge, the residue is reset to 0 when absent.
		resquicioAte = nova.resquicioFaltaMs() > 0 ? agora + nova.resquicioFaltaMs() : 0;

		boolean eraTrocando = anterior != null && anterior.trocando();
		if (nova.trocando() && !eraTrocando) {
			gira(nova.lado(), deixouAntes ? GIRO_CURTO_MS
					: (long) Math.max(120d, r.de(r.animacaoMs, nova.degrau())), agora);
		} else if (!nova.trocando() && eraTrocando) {
			// Troca terminou: para o giro se ele era deste lado.
			if (nova.lado() == giroLado) giroDesde = -1;
		} else if (anterior != null && !nova.trocando() && nova.lado() != anterior.lado()) {
			// Mudou de lado sem troca (reidratação): giro curto.
			gira(anterior.lado(), GIRO_CURTO_MS, agora);
		}
	}

	private void gira(int lado, long ms, long agora) {
		giroLado = lado;
		giroMs = ms;
		giroDesde = agora;
	}

	/** Chamado a cada tick: fecha contagens e giros e devolve os fatos novos. */
	public Set<Fato> passo(long agora) {
		if (atual == null) return Set.of();
		// Sumiço além da carência descarta tudo.
		if (sumiu >= 0 && agora - sumiu > ESPERA_TROCA_MS) {
			limpar();
			return Set.of();
		}

		// PRONTA fires at most once per recharge. The flag is cleared even when nothing is added,
		// for example while the state is missing.
		if (recargaCorria && agora >= recargaAte) {
			recargaCorria = false;
			// Só conta com a alça ligada e o estado presente.
			if (!atual.desligada() && sumiu < 0) fatos.add(Fato.PRONTA);
		}
		if (guardadoHavia && agora >= guardadoAte) {
			guardadoHavia = false;
			if (sumiu < 0) fatos.add(Fato.GUARDADO_PERDEU);
		}

		// && binds tighter than ||. The spin stops after giroMs once the server stops swapping,
		// and always after GIRO_MAX_MS.
		if (giroDesde >= 0 && (agora - giroDesde >= giroMs && !atual.trocando()
				|| agora - giroDesde > GIRO_MAX_MS)) {
			giroDesde = -1;
		}
		if (fatos.isEmpty()) return Set.of();
		// This returns a copy, since the internal set is cleared for the next tick.
		EnumSet<Fato> out = EnumSet.copyOf(fatos);
		fatos.clear();
		return out;
	}

	/** O selo ainda deve aparecer? Tolera sumiço curto, mais longo durante o giro. */
	public boolean aVista(long agora) {
		// The grace period is 250 ms while idle, and 1500 ms while spinning or swapping.
		return atual != null && (sumiu < 0 || agora - sumiu
				< ((giroDesde < 0 && !atual.trocando()) ? SOME_MS : ESPERA_TROCA_MS));
	}

	/** Progresso 0..1 do giro, ou -1 parado. */
	float giro(long agora) {
		// Math.max guards giroMs being 0 after limpar.
		return giroDesde < 0 ? -1 : Kit.limita((agora - giroDesde) / (float) Math.max(1, giroMs));
	}

	public int lado() {
		return atual == null ? 0 : (giroDesde >= 0 ? giroLado : atual.lado());
	}

	/** Estado de desenho do selo. */
	public SeloHud.Estado selo(long agora, RecorteSaga r, int corI, int corII) {
		// This dereferences atual, so it may only be called while atual is set (for example when
		// aVista is true); ki has the same rule.
		long falta = Math.max(0, recargaAte - agora);
		long faltaG = guardadoHavia ? Math.max(0, guardadoAte - agora) : 0;
		long total = Math.max(atual.recargaTotalMs(), 1);
		// The progress value is 1 - falta/total. Example: total 8000 and falta 2000 give 0.75.
		return new SeloHud.Estado(lado(),
				falta <= 0 ? 1f : Kit.limita(1f - falta / (float) total),
				falta,
				faltaG <= 0 ? SEM_GUARDADO : atual.guardadoPct(),
				faltaG,
				(long) Math.max(1000d, r.guardadoS * 1000d),
				(deixaDesde < 0 || agora - deixaDesde >= DEIXA_VISTA_MS) ? -1 : agora - deixaDesde,
				atual.bonus(),
				atual.desligada(),
				giro(agora),
				corI, corII);
	}

	/** Estado da barra de ki, com o custo da troca e o resquício. */
	public KiHud.Estado ki(long agora, float kiSv, RecorteSaga r, int corI, int corII) {
		long fantaFalta = Math.max(0, resquicioAte - agora);
		long total = Math.max(1, atual.resquicioTotalMs());
		return new KiHud.Estado(
				atual.desligada() ? 0f : r.trocaAtiva ? atual.custo() : 0f,
				kiSv, recargaAte <= agora,
				fantaFalta <= 0 ? 0f : Kit.limita(fantaFalta / (float) total),
				Kit.limita((float) (r.resquicioDeslizeMs / total)),
				atual.limpo(),
				corI, corII);
	}
}
