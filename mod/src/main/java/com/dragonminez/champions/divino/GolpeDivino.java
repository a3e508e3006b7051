/*
 * Describes one hit: attacker, target, kind, side, non-negative value and flags. The compact
 * constructor normalizes every instance, so later code can rely on a non-null kind, side and skill
 * name. classificar derives the kind from hit flags and skill-name keywords, comChefe upgrades it
 * when a boss is involved, and feixePeloNome recognizes beam skills by name substrings.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

public record GolpeDivino(
        UUID atacante,
        UUID alvo,
        TipoGolpe tipo,
        boolean pvp,
        LadoGolpe lado,
        BigDecimal valor,
        boolean daMecanica,
        String habilidade,
        boolean limpo,
        boolean chefe,
        boolean feixe,
        double anguloGraus) {

    /**
     * Marks the hit as limpo and not a boss hit, and treats it as a beam only for KI hits whose
     * skill name matches a beam hint. It takes the side's typical angle, for example 90 for
     * FLANCO_DIREITO.
     */
    public GolpeDivino(UUID atacante, UUID alvo, TipoGolpe tipo, boolean pvp,
            LadoGolpe lado, BigDecimal valor, boolean daMecanica, String habilidade) {
        this(atacante, alvo, tipo, pvp, lado, valor, daMecanica, habilidade,
                true, false, tipo == TipoGolpe.KI && feixePeloNome(habilidade), LadoGolpe.anguloTipico(lado));
    }

    /**
     * A negative value becomes zero and chefe is dropped for PvP. feixe survives only on KI hits.
     * The angle is clamped to [-180, 180], with a non-finite angle becoming 0.
     */
    public GolpeDivino {
        tipo = tipo == null ? TipoGolpe.OUTRO : tipo;
        lado = lado == null ? LadoGolpe.FRENTE : lado;
        valor = valor == null ? BigDecimal.ZERO : valor.max(BigDecimal.ZERO);
        habilidade = habilidade == null ? "" : habilidade;
        chefe = chefe && !pvp;
        feixe = feixe && tipo == TipoGolpe.KI;
        anguloGraus = Double.isFinite(anguloGraus) ? Math.max(-180.0, Math.min(180.0, anguloGraus)) : 0.0;
    }

    /**
     * Goes through the compact constructor, so a null or negative new value becomes zero.
     */
    public GolpeDivino comValor(BigDecimal novo) {
        return new GolpeDivino(atacante, alvo, tipo, pvp, lado, novo, daMecanica,
                habilidade, limpo, chefe, feixe, anguloGraus);
    }

    public boolean corpoACorpo() {
        return tipo.corpoACorpo();
    }

    public boolean forte() {
        return tipo == TipoGolpe.FORTE || tipo == TipoGolpe.FINALIZACAO;
    }

    public boolean ki() {
        return tipo == TipoGolpe.KI;
    }

    public boolean rajada() {
        return tipo == TipoGolpe.KI && !feixe;
    }

    /**
     * Check order sets precedence: no target gives AMBIENTE first, and "finisher" in the name
     * beats the strike and ki flags. Grab and counter/vanish names beat charged, so a charged
     * skill named "heavy_grab" is AGARRAO, not FORTE. Names are matched case-insensitively with
     * Locale.ROOT.
     */
    public static TipoGolpe classificar(boolean temAlvo, boolean strike, boolean ki,
            boolean charged, boolean emCombo, String habilidade) {

        if (!temAlvo) return TipoGolpe.AMBIENTE;
        String hab = habilidade == null ? "" : habilidade.toLowerCase(Locale.ROOT);

        if (hab.contains("finisher")) return TipoGolpe.FINALIZACAO;
        if (strike) return TipoGolpe.STRIKE;
        if (ki) return TipoGolpe.KI;

        if (hab.contains("grab")) return TipoGolpe.AGARRAO;
        if (hab.contains("counter") || hab.contains("vanish")) return TipoGolpe.CONTRA;

        boolean estiloForte = charged
                || hab.contains("super_dash") || hab.contains("superdash") || hab.contains("heavy");
        if (estiloForte) return TipoGolpe.FORTE;

        if (hab.contains("flow") || emCombo) return TipoGolpe.COMBO;

        return TipoGolpe.OUTRO;
    }

    /**
     * With a boss involved only COMBO and OUTRO become FORTE; a null kind is returned as is.
     */
    public static TipoGolpe comChefe(TipoGolpe tipoEstatico, boolean temChefe) {
        if (!temChefe || tipoEstatico == null) return tipoEstatico;
        if (tipoEstatico == TipoGolpe.COMBO || tipoEstatico == TipoGolpe.OUTRO) return TipoGolpe.FORTE;
        return tipoEstatico;
    }

    static final String[] PISTAS_FEIXE = {
            "wave", "beam", "feixe", "onda", "laser",
            "kamehameha", "masenko", "galick", "makankosappo"
    };

    /**
     * A case-insensitive substring match, so any name containing a hint, such as "big_wave",
     * counts.
     */
    public static boolean feixePeloNome(String habilidade) {
        if (habilidade == null || habilidade.isEmpty()) return false;
        String hab = habilidade.toLowerCase(Locale.ROOT);
        for (String pista : PISTAS_FEIXE) {
            if (hab.contains(pista)) return true;
        }
        return false;
    }
}
