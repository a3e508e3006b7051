package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

/**
 * Campo — a técnica afeta os aliados dentro de um raio ({@link #RAIO}, ou {@link #RAIO_NORMAL}
 * na versão normal), até {@link #MAX_ALIADOS}. Na "graca_partilhada" o gancho padrão empresta a
 * graça por {@link #GRACA_S} segundos, ou {@link #GRACA_S_PVP} em PvP.
 */
public final class AdaptadorCampo extends AdaptadorDivinoBase {

	/**
	 * Default radius of the graça, in blocks. RAIO_NORMAL derives from it (12 / 2 = 6).
	 */
	public static final double RAIO = 12.0;
	/** Raio da versão normal. */
	public static final double RAIO_NORMAL = RAIO / 2.0;
	/** Graça emprestada pelo campo, em segundos. */
	public static final double GRACA_S = 10.0;
	/** Essa mesma graça em PvP. */
	public static final double GRACA_S_PVP = 6.0;
	/** Duração padrão do visual sobre os aliados, em segundos. */
	public static final double VISUAL_S = 10.0;
	/** Teto padrão de aliados atingidos. */
	public static final int MAX_ALIADOS = 8;

	public AdaptadorCampo(final UltimatesDivinas.Ultimate ultimate, final ConfigUltimatesDivinas.Valores cfg, final int atoTick) {
		super(ultimate, cfg, atoTick);
	}

	@Override
	public FamiliaDivina familia() {
		return FamiliaDivina.CAMPO;
	}

	/** Raio da graça em blocos. */
	public double raioAliados() {
		// The normal version defaults to 6 blocks and the other to 12. Any configured value is
		// clamped to 1..16.
		return cfg.efeito(no(), "raio", ultimate.normal() ? RAIO_NORMAL : RAIO, 1.0, 16.0);
	}

	/** Quantos aliados, no máximo, recebem a graça. */
	public int maxAliados() {
		// 0 is allowed and means no ally receives the graça. The cast truncates, so 3.7 becomes 3.
		return (int) cfg.efeito(no(), "max", MAX_ALIADOS, 0.0, 16.0);
	}

	/** Tempo (s) do visual sobre os aliados, em PvP ou não. */
	public double visualAliadosS(final boolean pvp) {
		return cfg.numero(no(), pvp, "visualAliadosS", VISUAL_S, 0.0, 30.0);
	}

	@Override
	protected String ganchoPadrao() {
		// Only "graca_partilhada" gets a default hook. Every other technique defaults to the empty
		// id.
		return "graca_partilhada".equals(no()) ? "emprestar_graca" : "";
	}

	@Override
	protected double efeitoSPadrao(final boolean pvp) {
		return cfg.numero(no(), pvp, "gracaEmprestadaS", pvp ? GRACA_S_PVP : GRACA_S, 0.0, 30.0);
	}

	@Override
	protected String dados(final boolean pvp) {
		// The JSON is built by hand. n() drops needless decimals, so 12.0 is written as "12".
		return "{\"raio\":" + n(raioAliados()) + ",\"max\":" + maxAliados() + "}";
	}
}
