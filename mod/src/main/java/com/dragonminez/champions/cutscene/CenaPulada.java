package com.dragonminez.champions.cutscene;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memoria de cenas ja vistas, por chave: permite pular uma cutscene que o jogador ja assistiu.
 * Cada marca guarda a direcao (yaw), o instante de inicio e a validade; as mais velhas caem quando
 * o limite e passado.
 */
public final class CenaPulada {

	/** Liga ou desliga a memoria pela propriedade de sistema. */
	public static final boolean LIGADA = !"false"
			.equalsIgnoreCase(System.getProperty("dragonminez.champions.cenaPulada", "true").trim());

	/** Quanto o inicio calculado pode diferir do que a marca lembra e ainda contar a mesma cena. */
	public static final long TOLERANCIA_MS = 8000L;
	/** A partir deste decorrer, vale o inicio lembrado pela marca. */
	public static final long DECORRIDO_TETO_MS = 89000L;
	/** Validade de uma marca (20min). */
	public static final long VALIDADE_MS = 20L * 60L * 1000L;
	/** Numero maximo de marcas guardadas. */
	public static final int MAXIMO = 16;

	/** Memorias separadas por altar. */
	public static final CenaPulada SHENLONG = new CenaPulada();
	public static final CenaPulada PORUNGA = new CenaPulada();

	/** Memoria das chaves entregues. */
	public static final CenaPulada CHAVES = new CenaPulada();

	private record Marca(float yaw, long inicioMs, long validaAteMs) {}

	private final Map<String, Marca> marcas = new LinkedHashMap<>();
	private final boolean ligada;

	public CenaPulada() {
		this(LIGADA);
	}

	CenaPulada(boolean ligada) {
		this.ligada = ligada;
	}

	/** Monta a chave do altar com o instante da ancora. */
	public static String altar(String bloco, long ancoraId) {
		return bloco + "@" + ancoraId;
	}

	/** Lembra a cena que acabou de tocar: a direcao (yaw) e o instante em que comecou. */
	public synchronized void marcar(String chave, float yaw, long decorridoMs, long agoraMs) {
		if (!ligada || chave == null) return;
		podar(agoraMs);
		marcas.remove(chave);
		marcas.put(chave, new Marca(yaw, agoraMs - Math.max(0L, decorridoMs), agoraMs + VALIDADE_MS));
		while (marcas.size() > MAXIMO) {
			// Cai a mais velha.
			Iterator<String> it = marcas.keySet().iterator();
			it.next();
			it.remove();
		}
	}

	/**
	 * A cena pode ser pulada neste instante? Exige a mesma direcao e um inicio compativel com o da
	 * marca; caso contrario a marca e esquecida.
	 */
	public synchronized boolean pulada(String chave, float yaw, long decorridoMs, long agoraMs) {
		if (!ligada || chave == null) return false;
		podar(agoraMs);
		Marca m = marcas.get(chave);
		if (m == null) return false;
		if (!mesmaDirecao(m.yaw(), yaw)) {
			marcas.remove(chave);
			return false;
		}
		long esperado;
		if (decorridoMs >= DECORRIDO_TETO_MS) {
			esperado = m.inicioMs();
		} else {
			esperado = agoraMs - Math.max(0L, decorridoMs);
		}
		if (esperado - m.inicioMs() > TOLERANCIA_MS) {
			marcas.remove(chave);
			return false;
		}
		marcas.put(chave, new Marca(m.yaw(), Math.min(m.inicioMs(), esperado), agoraMs + VALIDADE_MS));
		return true;
	}

	/** Se ha marca para a chave, sem podar as expiradas. */
	public synchronized boolean temMarca(String chave) {
		return chave != null && marcas.containsKey(chave);
	}

	/** Lembra uma chave entregue, sem direcao, valida ate {@code validaAteMs}. */
	public synchronized void marcarChave(String chave, long validaAteMs, long agoraMs) {
		if (!ligada || chave == null || chave.isEmpty()) return;
		podar(agoraMs);
		marcas.remove(chave);
		marcas.put(chave, new Marca(Float.NaN, 0L, validaAteMs));
		while (marcas.size() > MAXIMO) {
			Iterator<String> it = marcas.keySet().iterator();
			it.next();
			it.remove();
		}
	}

	/** A chave ja foi entregue e a marca ainda vale? */
	public synchronized boolean chavePulada(String chave, long agoraMs) {
		if (!ligada || chave == null || chave.isEmpty()) return false;
		podar(agoraMs);
		return marcas.containsKey(chave);
	}

	/** Esquece todas as marcas. */
	synchronized void esquecerTudo() {
		marcas.clear();
	}

	/** Numero de marcas guardadas. */
	synchronized int tamanho() {
		return marcas.size();
	}

	/** Esquece as marcas cuja chave comeca com o prefixo. */
	public synchronized void esquecerPrefixo(String prefixo) {
		if (prefixo == null || prefixo.isEmpty()) return;
		marcas.keySet().removeIf(k -> k.startsWith(prefixo));
	}

	/** Quantas marcas ainda validas comecam com o prefixo. */
	public synchronized int contarPrefixo(String prefixo, long agoraMs) {
		podar(agoraMs);
		int n = 0;
		for (String k : marcas.keySet()) if (prefixo != null && k.startsWith(prefixo)) n++;
		return n;
	}

	private void podar(long agoraMs) {
		marcas.values().removeIf(m -> m.validaAteMs() < agoraMs);
	}

	/** Mesma direcao com 0.05° de tolerancia; duas direcoes NaN tambem contam como iguais. */
	private static boolean mesmaDirecao(float a, float b) {
		if (Float.isNaN(a) || Float.isNaN(b)) return Float.isNaN(a) && Float.isNaN(b);
		return Math.abs(((a - b) % 360.0F + 540.0F) % 360.0F - 180.0F) < 0.05F;
	}
}
