package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.ultimates.divinas.AdaptadorFamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Regras compartilhadas pelos adaptadores das famílias divinas. A configuração troca números por
 * técnica, não o sentido do mecânico.
 */
public abstract class AdaptadorDivinoBase implements AdaptadorFamiliaDivina {

	/** Duração padrão da janela de aperto, em ms. */
	public static final int ATO_JANELA_MS = 320;

	protected final UltimatesDivinas.Ultimate ultimate;
	protected final ConfigUltimatesDivinas.Valores cfg;
	protected final int atoTick;

	/**
	 * familia() is called here, before the subclass constructor body runs. Overrides must not
	 * depend on subclass fields.
	 */
	protected AdaptadorDivinoBase(final UltimatesDivinas.Ultimate ultimate, final ConfigUltimatesDivinas.Valores cfg, final int atoTick) {
		this.ultimate = Objects.requireNonNull(ultimate);
		this.cfg = Objects.requireNonNull(cfg);
		this.atoTick = atoTick;
		if (ultimate.familiaNova() != familia()) {
			throw new IllegalArgumentException(ultimate.no() + " não é " + familia());
		}
	}

	public String no() {
		return ultimate.no();
	}

	public String tecnica() {
		return ultimate.tecnica();
	}

	@Override
	public List<AdaptadorFamiliaDivina.JanelaAperto> janelasDeAperto(final boolean ativo) {
		// This path always uses the non-PvP values.
		return janelas(ativo, false);
	}

	public List<AdaptadorFamiliaDivina.JanelaAperto> janelas(final boolean ativo, final boolean pvp) {
		final double s = cfg.ato(pvp);
		// No window is produced when inactive, when the ato scale is zero or negative, or when
		// atoTick is negative.
		if (!ativo || s <= 0 || atoTick < 0) return List.of();
		final int ms = (int) cfg.numero(ultimate.no(), pvp, "atoJanelaMs", ATO_JANELA_MS, 60.0, 1500.0);
		// The window starts at atoTick and lasts at least 60 ms.
		return List.of(new AdaptadorFamiliaDivina.JanelaAperto(atoTick, Math.max(60, ms), s));
	}

	/** O choque só existe quando o valor configurado é positivo. */
	@Override
	public AdaptadorFamiliaDivina.Choque choque(final boolean pvp) {
		final double maximo = cfg.choque(pvp);
		return maximo <= 0 ? null : new AdaptadorFamiliaDivina.Choque(true, maximo, cfg.choqueMs);
	}

	@Override
	public AdaptadorFamiliaDivina.EfeitoQueFica efeitoQueFica(final boolean pvp) {
		final GanchoII gancho = GanchoII.porId(cfg.efeitoTexto(ultimate.no(), "gancho", ganchoPadrao()));
		// Only SAIDA hooks produce a lingering effect. In PvP the hook must also allow PvP. An
		// unresolved id (null) means no effect.
		if (gancho == null || gancho.direcao != GanchoII.Direcao.SAIDA || (pvp && !gancho.noPvp())) return null;
		// efeitoS is in seconds, clamped to 0..60, and converted to ms (for example, 6 s becomes
		// 6000). The hook turns that into the tick count.
		final long ticks = gancho.prenderMs(Math.round(cfg.numero(ultimate.no(), pvp, "efeitoS", efeitoSPadrao(pvp), 0.0, 60.0) * 1000.0), pvp);
		// Zero or negative ticks means no effect.
		if (ticks <= 0) return null;
		return new AdaptadorFamiliaDivina.EfeitoQueFica(gancho.id(), ticks, dados(pvp));
	}

	protected String ganchoPadrao() {
		return "";
	}

	protected double efeitoSPadrao(final boolean pvp) {
		return 0;
	}

	protected String dados(final boolean pvp) {
		return "{}";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ultimate.no() + "," + familia().name().toLowerCase(Locale.ROOT) + "]";
	}

	protected static String n(final double valor) {
		// Integral values below 1e12 print without a decimal point. Other values use 4 decimals
		// with trailing zeros cut, so 2.5 becomes "2.5000" and then "2.5", and a point left last is
		// cut too, so 2.99999 becomes "3".
		if (valor == Math.rint(valor) && Math.abs(valor) < 1_000_000_000_000d) return Long.toString((long) valor);
		return String.format(Locale.ROOT, "%.4f", valor).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	@Override
	public abstract FamiliaDivina familia();
}
