/*
 * Holds the on/off switches and a few tuned numbers for the divine-form fight rules, plus a map of
 * per-id overrides. Getters read a missing Boolean as true, and they clamp each number after
 * replacing a missing one with its default. racaAtiva combines the global ativa switch with the
 * racas entry for one id. atual fetches the instance held by the combat config and falls back to a
 * fresh default object when that config is null or the lookup throws.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lucha divina, cb1 fase b: interruptores de las reglas del motor para las
 * formas divinas. ativa=false (o racas.<id>=false para una raza) deja la forma
 * divina en su puno plano.
 */
public class LutaDivinaConfig {
    /**
     * Descriptive text only; no method here reads it.
     */
    private String _comment = "Divine Fight (cb1 phase b, the engine): with a divine form active and an "
            + "empty hand, the light string, guard and counter run on the weapon-style engine with the "
            + "form's own clips, rhythm and weight; the fixed-timeline moves (heavy, pursuit, "
            + "finishers, Flow, grab, zanzoken, super dash, ultimate) play the form's clips. "
            + "ativa=false restores the plain fist for every form; racas.<divine race id>=false "
            + "restores it for that form only. The other keys turn single rules back to the weapon "
            + "engine rule (see the phase b report).";

    private Boolean ativa = true;
    /**
     * racaAtiva matches these keys after trimming them and ignoring case, so a stored id need not
     * match the caller's spelling exactly.
     */
    private Map<String, Boolean> racas = new LinkedHashMap<>();
    private Boolean voltaB = true;
    private Boolean ramosNoFinal = true;
    private Boolean ramosDirecao = true;
    private Boolean contraAuto = true;
    private Boolean paradaPeso = true;
    private Boolean recuoRecebido = true;
    private Boolean posturaLimpo = true;
    private Boolean semGuarda = true;
    private Boolean correnteDoAr = true;
    private Double paradaGuardaFracao = 0.7;
    private Boolean ritmoDaFicha = true;
    private Boolean escolas = true;
    private Boolean estadosDaAssinatura = true;
    private Integer instintoPleno = 5;
    private Boolean marca = true;
    private Integer marcaMs = 2000;
    private Integer marcaCirculoMs = 3500;
    private Boolean armadura = true;
    private Double armaduraPvpMult = 0.75;
    private Double armaduraEmpurraAtacante = 0.45;
    private Boolean reacaoDaForma = true;
    private Integer reacaoDaFormaPvpMax = 2;
    private Boolean trocaDeClipes = true;
    private Boolean efeitos = true;
    private Boolean tranco = true;
    private Boolean guardaEmLuta = true;
    private Integer emLutaMs = 4000;

    public boolean ativa() { return ativa == null || ativa; }
    public boolean racaAtiva(String raceId) {
        // ativa=false overrides every map entry, so no id can switch itself back on while the
        // global switch is off.
        if (!ativa()) return false;
        // A null map or a null id means no override applies, so the id stays active.
        if (racas == null || raceId == null) return true;
        // Entries are scanned in the map's iteration order and the first matching key decides;
        // with both "abc" and " ABC " present, only the earlier one counts. Only the key is
        // trimmed, so a raceId with surrounding spaces never matches.
        for (Map.Entry<String, Boolean> e : racas.entrySet()) {
            if (e.getKey() != null && e.getKey().trim().equalsIgnoreCase(raceId)) {
                // A null value in a matching entry counts as true, like the other switches.
                return e.getValue() == null || e.getValue();
            }
        }
        // When no key matches, the id stays active.
        return true;
    }
    /**
     * Returns the stored map itself, so changes made through it affect later racaAtiva calls; a
     * null field returns an empty immutable map from Map.of() instead.
     */
    public Map<String, Boolean> getRacas() { return racas == null ? Map.of() : racas; }
    public boolean voltaB() { return voltaB == null || voltaB; }
    public boolean ramosNoFinal() { return ramosNoFinal == null || ramosNoFinal; }
    public boolean ramosDirecao() { return ramosDirecao == null || ramosDirecao; }
    public boolean contraAuto() { return contraAuto == null || contraAuto; }
    public boolean paradaPeso() { return paradaPeso == null || paradaPeso; }
    public boolean recuoRecebido() { return recuoRecebido == null || recuoRecebido; }
    public boolean posturaLimpo() { return posturaLimpo == null || posturaLimpo; }
    public boolean semGuarda() { return semGuarda == null || semGuarda; }
    public boolean correnteDoAr() { return correnteDoAr == null || correnteDoAr; }
    public boolean ritmoDaFicha() { return ritmoDaFicha == null || ritmoDaFicha; }
    public boolean escolas() { return escolas == null || escolas; }
    public boolean estadosDaAssinatura() { return estadosDaAssinatura == null || estadosDaAssinatura; }
    /**
     * Clamps to 1..10 after the null fallback; for example, 0 reads as 1 and 12 reads as 10.
     */
    public int instintoPleno() { return Math.max(1, Math.min(10, instintoPleno == null ? 5 : instintoPleno)); }
    public boolean marca() { return marca == null || marca; }
    /**
     * Both marca durations share a 500 ms floor; a configured 20000 for marcaMs reads as 10000.
     */
    public int marcaMs() { return Math.max(500, Math.min(10000, marcaMs == null ? 2000 : marcaMs)); }
    public int marcaCirculoMs() { return Math.max(500, Math.min(15000, marcaCirculoMs == null ? 3500 : marcaCirculoMs)); }
    public boolean armadura() { return armadura == null || armadura; }
    /**
     * NaN or infinite values fall back to the default before clamping, because Math.max and
     * Math.min would otherwise return NaN.
     */
    public double armaduraPvpMult() {
        return Math.max(0.5, Math.min(1.0,
                armaduraPvpMult == null || !Double.isFinite(armaduraPvpMult) ? 0.75 : armaduraPvpMult));
    }
    /**
     * Range 0.0..1.0, so -0.2 reads as 0.0.
     */
    public double armaduraEmpurraAtacante() {
        return Math.max(0.0, Math.min(1.0,
                armaduraEmpurraAtacante == null || !Double.isFinite(armaduraEmpurraAtacante) ? 0.45 : armaduraEmpurraAtacante));
    }
    /**
     * Floor of 0.2, so a configured 0.1 reads as 0.2.
     */
    public double paradaGuardaFracao() {
        return Math.max(0.2, Math.min(1.0,
                paradaGuardaFracao == null || !Double.isFinite(paradaGuardaFracao) ? 0.7 : paradaGuardaFracao));
    }
    public boolean reacaoDaForma() { return reacaoDaForma == null || reacaoDaForma; }
    /**
     * Zero is allowed; a configured 5 reads as 3.
     */
    public int reacaoDaFormaPvpMax() { return Math.max(0, Math.min(3, reacaoDaFormaPvpMax == null ? 2 : reacaoDaFormaPvpMax)); }
    public boolean trocaDeClipes() { return trocaDeClipes == null || trocaDeClipes; }
    public boolean efeitos() { return efeitos == null || efeitos; }
    public boolean tranco() { return tranco == null || tranco; }
    public boolean guardaEmLuta() { return guardaEmLuta == null || guardaEmLuta; }
    /**
     * Clamped to 1000..15000, so 500 reads as 1000.
     */
    public int emLutaMs() { return Math.max(1000, Math.min(15000, emLutaMs == null ? 4000 : emLutaMs)); }

    /** El ajuste vigente; con un config ausente o que falla, los valores por defecto. */
    public static LutaDivinaConfig atual() {
        try {
            com.dragonminez.common.config.CombatConfig combat = ConfigManager.getCombatConfig();
            // Only a null combat config is replaced here; whatever getLutaDivina returns is passed
            // through unchanged.
            return combat == null ? new LutaDivinaConfig() : combat.getLutaDivina();
        } catch (RuntimeException | LinkageError ignored) {
            return new LutaDivinaConfig();
        }
    }
}
