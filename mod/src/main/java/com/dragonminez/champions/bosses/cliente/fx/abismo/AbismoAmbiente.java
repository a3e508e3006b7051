package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.comum.BossCenarioVisao;

/**
 * Ambiente do abismo: parte do valor BASE e, sob pedido, funde suavemente até o alvo do evento,
 * escalado pela intensidade (0 = BASE).
 */
public final class AbismoAmbiente {

	/** Conjunto de parâmetros do ambiente (céu, coroa, névoa, risco, trinca e cores). */
	public static final class Valor {
		/**
		 * These initializers are BASE. pedir also starts each target from them, so changing one
		 * shifts BASE and every target's unset fields.
		 */
		public float ceu = 1f, coroa = 1f, nevoaPerto = 0.35f, nevoaLonge = 1f, nevoaPertoB = 1024f, nevoaLongeB = 1024f;
		public float risco, trinca, meiaCoroa;
		/** Ângulo do risco, em graus. */
		public float riscoAng = 25f;
		/**
		 * The arrays are final and copied element by element, so no two Valor instances share an
		 * array.
		 */
		public final float[] tinta = {1f, 1f, 1f}, luz = {1f, 1f, 1f}, nevoa = {0.022f, 0.0135f, 0.05f};

		void copiar(Valor o) {
			ceu = o.ceu; coroa = o.coroa; nevoaPerto = o.nevoaPerto; nevoaLonge = o.nevoaLonge;
			nevoaPertoB = o.nevoaPertoB; nevoaLongeB = o.nevoaLongeB; risco = o.risco;
			riscoAng = o.riscoAng;
			trinca = o.trinca; meiaCoroa = o.meiaCoroa;
			for (int i = 0; i < 3; i++) { tinta[i] = o.tinta[i]; luz[i] = o.luz[i]; nevoa[i] = o.nevoa[i]; }
		}

		/** out = a + (b-a)*k, campo a campo (k em 0..1); o ângulo do risco vem de b se b tem risco. */
		void misturar(Valor a, Valor b, float k) {
			ceu = a.ceu + (b.ceu - a.ceu) * k;
			coroa = a.coroa + (b.coroa - a.coroa) * k;
			nevoaPerto = a.nevoaPerto + (b.nevoaPerto - a.nevoaPerto) * k;
			nevoaLonge = a.nevoaLonge + (b.nevoaLonge - a.nevoaLonge) * k;
			nevoaPertoB = a.nevoaPertoB + (b.nevoaPertoB - a.nevoaPertoB) * k;
			nevoaLongeB = a.nevoaLongeB + (b.nevoaLongeB - a.nevoaLongeB) * k;
			risco = a.risco + (b.risco - a.risco) * k;
			// The angle is not interpolated. It jumps to b's angle whenever b has any risco, so
			// fading risco out to 0 keeps a's angle.
			riscoAng = b.risco > 0f ? b.riscoAng : a.riscoAng;
			trinca = a.trinca + (b.trinca - a.trinca) * k;
			meiaCoroa = a.meiaCoroa + (b.meiaCoroa - a.meiaCoroa) * k;
			for (int i = 0; i < 3; i++) {
				tinta[i] = a.tinta[i] + (b.tinta[i] - a.tinta[i]) * k;
				luz[i] = a.luz[i] + (b.luz[i] - a.luz[i]) * k;
				nevoa[i] = a.nevoa[i] + (b.nevoa[i] - a.nevoa[i]) * k;
			}
		}
	}

	private static final Valor BASE = new Valor(); // defaults do construtor = ambiente BASE do abismo

	private final Valor de = new Valor(), para = new Valor(), agora = new Valor();
	private long inicioMs, fadeMs;
	private String id = "";

	public String id() { return id; }

	/**
	 * Começa um fade do valor atual até o destino escalado pela intensidade (0 = BASE).
	 * Destino null = BASE. Sem fade, o valor vai direto ao alvo.
	 */
	public void pedir(String ambienteId, float intensidade, BossCenarioVisao.Ambiente destino, long fade, long agoraMs) {
		// Sampling first makes an interrupted fade restart from where it currently is, not from
		// its old origin, so there is no visible jump.
		amostra(agoraMs); // congela o valor atual como origem do novo fade
		de.copiar(agora);
		// Destination arrays that are null or not length 3 leave the BASE colour in place.
		Valor alvo = new Valor(); // começa no BASE
		if (destino != null) {
			alvo.ceu = destino.ceu; alvo.coroa = destino.coroa;
			alvo.nevoaPerto = destino.nevoaPerto; alvo.nevoaLonge = destino.nevoaLonge;
			alvo.nevoaPertoB = destino.nevoaPertoB; alvo.nevoaLongeB = destino.nevoaLongeB;
			alvo.risco = destino.risco; alvo.riscoAng = destino.riscoAng;
			alvo.trinca = destino.trinca; alvo.meiaCoroa = destino.meiaCoroa;
			if (destino.tinta != null && destino.tinta.length == 3) System.arraycopy(destino.tinta, 0, alvo.tinta, 0, 3);
			if (destino.luz != null && destino.luz.length == 3) System.arraycopy(destino.luz, 0, alvo.luz, 0, 3);
			if (destino.nevoa != null && destino.nevoa.length == 3) System.arraycopy(destino.nevoa, 0, alvo.nevoa, 0, 3);
		}
		// Intensity is clamped to 0..1. Example: BASE ceu 1, destino ceu 0.2, intensity 0.5 gives
		// target ceu 0.6.
		para.misturar(BASE, alvo, Math.max(0f, Math.min(1f, intensidade)));
		this.id = ambienteId == null ? "" : ambienteId;
		this.inicioMs = agoraMs;
		// A negative fade counts as 0, so amostra jumps straight to the target.
		this.fadeMs = Math.max(0L, fade);
	}

	/** Volta tudo ao BASE, sem fade. */
	public void limpar() {
		de.copiar(BASE); para.copiar(BASE); agora.copiar(BASE);
		fadeMs = 0L; inicioMs = 0L; id = "";
	}

	/** Valor no instante dado; sem fade, já é o alvo. */
	public Valor amostra(long agoraMs) {
		// Example: inicioMs 1000, fadeMs 2000. At 1500, k = 0.25, which becomes 0.15625 after
		// smoothstep. At 2000, 0.5 stays 0.5.
		float k = fadeMs <= 0 ? 1f
				: Math.max(0f, Math.min(1f, (float) (agoraMs - inicioMs) / (float) fadeMs));
		k = k * k * (3f - 2f * k); // smoothstep
		agora.misturar(de, para, k);
		// Returns the internal instance, which the next amostra, pedir or limpar overwrites.
		return agora;
	}
}
