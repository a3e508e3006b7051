package com.dragonminez.champions.sagarof.missoes;

/**
 * A máquina do relógio do Percurso, sem Minecraft: corre desde o primeiro marco ou desde o
 * início, conforme a regra, e pausa enquanto o herói está fora do anel (quando a regra é a do
 * primeiro marco).
 */
public final class PercursoRelogio {

	private boolean noPrimeiro;
	private boolean correndo;
	private boolean fora;
	private long inicioMs;
	private long foraDesdeMs;

	public PercursoRelogio(boolean noPrimeiro, long agoraMs) {
		this.noPrimeiro = noPrimeiro;
		// Under the start rule the clock runs from construction; under the first-marker rule it
		// waits for passo.
		this.correndo = !noPrimeiro;
		this.inicioMs = agoraMs;
	}

	public boolean correndo() {
		return correndo;
	}

	public boolean fora() {
		return fora;
	}

	/** A regra mudou no meio da corrida. */
	public void regra(boolean noPrimeiro, int marcosIra, long agoraMs) {
		if (noPrimeiro == this.noPrimeiro) {
			return;
		}
		this.noPrimeiro = noPrimeiro;
		// Switching to the start rule starts a stopped clock now. Switching to the first-marker
		// rule stops it only while at most one marker is counted; otherwise it keeps running.
		if (!noPrimeiro && !correndo) {
			comecar(agoraMs);
		} else if (noPrimeiro && marcosIra <= 1) {
			correndo = false;
		}
	}

	/** O herói pisou num marco. Dá a partida quando o relógio esperava por ele; o primeiro
	 * marco pisado com {@code foraAgora} não dá partida. */
	public boolean passo(int marcosIra, boolean foraAgora, long agoraMs) {
		// No start if already running or nothing is counted. A first marker touched while outside
		// the ring is not a start; a later marker is.
		if (correndo || marcosIra < 1 || (marcosIra == 1 && foraAgora)) {
			return false;
		}
		comecar(agoraMs);
		return true;
	}

	private void comecar(long agoraMs) {
		correndo = true;
		inicioMs = agoraMs;
	}

	/** Recomeço: zera o início; na regra do primeiro marco volta a esperar o primeiro passo. */
	public void recomecou(long agoraMs) {
		this.correndo = !noPrimeiro;
		this.inicioMs = agoraMs;
	}

	/** Caiu: na regra do primeiro marco, sem marcos além do primeiro, o relógio para. */
	public void caiu(int marcosIra) {
		if (noPrimeiro && marcosIra <= 1) {
			correndo = false;
		}
	}

	/** Saiu do anel. {@code true} só na primeira saída. */
	public boolean saiu(long agoraMs) {
		if (fora) {
			return false;
		}
		fora = true;
		foraDesdeMs = agoraMs;
		return true;
	}

	/** Voltou ao anel: na regra do primeiro marco, o tempo fora não entra na conta. */
	public void voltou(long agoraMs) {
		if (!fora) {
			return;
		}
		fora = false;
		if (noPrimeiro) {
			// Moving the start forward by the time outside pauses the count. Example: out at
			// 10,000 ms and back at 13,000 ms moves the start 3,000 ms later. Under the start rule
			// time outside still counts.
			inicioMs += Math.max(0, agoraMs - foraDesdeMs);
		}
	}

	public boolean estourou(long agoraMs, int tempoS) {
		return correndo && PercursoLogica.estourou(inicioMs, agoraMs, tempoS);
	}

	public int restaS(long agoraMs, int tempoS) {
		// While stopped, the full limit is reported.
		return correndo ? PercursoLogica.restaS(inicioMs, agoraMs, tempoS) : tempoS;
	}
}
