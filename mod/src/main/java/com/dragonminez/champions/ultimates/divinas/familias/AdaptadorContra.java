package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.AdaptadorFamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

import java.util.UUID;

/**
 * Contra — o dono assume uma postura por {@link #POSTURA_S} segundos ({@link #POSTURA_S_PVP} em
 * PvP). Um golpe sem cobertura na postura leva à captura do atacante; um golpe coberto leva a um
 * choque de vontade, se houver. {@link #recargaSeNinguemBate()} é a fração da carga devolvida
 * quando ninguém bate.
 */
public final class AdaptadorContra extends AdaptadorDivinoBase {

	public static final double POSTURA_S = 1.2;
	public static final double POSTURA_S_PVP = 0.9;
	/**
	 * Half the charge comes back when nobody hits the stance.
	 */
	public static final double RECARGA_SE_NINGUEM = 0.5;
	/** Duração padrão do efeito de sossego, em segundos. */
	public static final double SOSSEGO_S = 4.0;
	/** A captura mira o ATACANTE — pode estar bem longe do dono da postura. */
	public static final double ALCANCE = 24.0;
	/**
	 * Default number of hits on the captured attacker.
	 */
	public static final int GOLPES = 6;

	public AdaptadorContra(final UltimatesDivinas.Ultimate ultimate, final ConfigUltimatesDivinas.Valores cfg, final int atoTick) {
		super(ultimate, cfg, atoTick);
	}

	@Override
	public FamiliaDivina familia() {
		return FamiliaDivina.CONTRA;
	}

	@Override
	public int postura(final boolean pvp) {
		// The value is configured in seconds but returned in ms. For example, 0.9 s gives 900 ms,
		// and the 0.3..3.0 clamp gives 300..3000 ms.
		return (int) Math.round(cfg.numero(no(), pvp, "posturaS", pvp ? POSTURA_S_PVP : POSTURA_S, 0.3, 3.0) * 1000);
	}

	@Override
	public AdaptadorFamiliaDivina.ReacaoPostura aoGolpeNaPostura(final UUID atacante, final boolean coberto, final boolean pvp) {
		// && binds tighter than ||. A null attacker is always ignored, and in PvP the hit is
		// ignored when PvP is off for this technique.
		if (atacante == null || pvp && !cfg.pvpAtivo(no())) return AdaptadorFamiliaDivina.ReacaoPostura.IGNORA;
		if (!coberto) return AdaptadorFamiliaDivina.ReacaoPostura.CAPTURA;
		// A covered hit only leads to a clash when choque(pvp) has a positive maximum. Otherwise
		// it is ignored.
		return choque(pvp) != null ? AdaptadorFamiliaDivina.ReacaoPostura.CHOQUE_DE_VONTADE : AdaptadorFamiliaDivina.ReacaoPostura.IGNORA;
	}

	@Override
	public AdaptadorFamiliaDivina.Captura captura() {
		final int golpes = (int) cfg.numero(no(), false, "golpesCaptura", GOLPES, 1, 12);
		// The capture duration is fixed at 0 ticks. The range goes up to 32 because the target is
		// the attacker, not the owner.
		return new AdaptadorFamiliaDivina.Captura("postura", golpes, 0, cfg.numero(no(), false, "alcanceCaptura", ALCANCE, 2.0, 32.0));
	}

	/** Fração da carga que a postura devolve quando ninguém bateu. */
	public double recargaSeNinguemBate() {
		return cfg.numero(no(), false, "recargaSeNinguemBate", RECARGA_SE_NINGUEM, 0.0, 1.0);
	}

	/** Em PvP, se a postura deixa de expor o defensor (padrão: sim). */
	public boolean semExpostoNoPvp() {
		return cfg.sim(no(), true, "semExposto", true);
	}

	@Override
	protected String ganchoPadrao() {
		// The normal version has no lingering-effect hook.
		return ultimate.normal() ? "" : "zona";
	}

	@Override
	protected double efeitoSPadrao(final boolean pvp) {
		return cfg.numero(no(), pvp, "sossegoS", SOSSEGO_S, 0.0, 18.0);
	}

	@Override
	protected String dados(final boolean pvp) {
		// The radius defaults to 2.5, clamped to 0.5..6. fatorDreno is always 0.
		return "{\"tipo\":\"sossego\",\"raio\":" + n(cfg.efeito(no(), "raio", 2.5, 0.5, 6.0)) + ",\"fatorDreno\":0}";
	}
}
