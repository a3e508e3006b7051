/*
 * Holds the visual settings for the second-power bodies and answers, per body and stage, what to
 * draw. `ler` builds the record from a JSON object, reading `marca` and `proporcao` from inside
 * the `laranja` object. Every number is read through `VisualArquivos.num` with a default and a
 * range, and `PADRAO` is the result for an empty object. The methods below combine the top-level
 * switch, the per-body switches and the `degraus` values. They turn the stage number `cabeludo` (0
 * raw, 1 and 2 levels, 3 polished) into alpha values.
 */
package com.dragonminez.champions.divino.corpos2;

import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

/** Configuração do corpo do 2º poder (arquivo próprio). */
public record Corpos2Config(
        boolean ligado,
        boolean olhosDoJogador,
        boolean objetos,
        boolean golden,
        boolean laranja,
        Marca marca,
        Proporcao proporcao,
        Degraus degraus
) {

    public static final String ARQUIVO = "divino/visual/corpos2.json";
    public static final String JVM = "dragonminez.champions.corpos2";

    public record Marca(boolean ligada, boolean roupa, float crua, float nivel1, float nivel2, float lapidada) {}

    public record Proporcao(float troncoX, float troncoZ, float bracoX, float bracoZ, float pernaX, float pernaZ, float afasta, float pernaAfasta) {
        /**
         * The floats are compared exactly, so a scale read as 1.0000001 already counts as not
         * neutral.
         */
        public boolean neutra() {
            return troncoX == 1f && troncoZ == 1f && bracoX == 1f && bracoZ == 1f
                    && pernaX == 1f && pernaZ == 1f && afasta == 0f && pernaAfasta == 0f;
        }
    }

    public record Degraus(boolean ligado, float crua, float pulso, float periodo, float nivel1, float nivel2, float lapidada) {}

    public static final Corpos2Config PADRAO = ler(new JsonObject());

    public static Corpos2Config ler(JsonObject o) {
        JsonObject golden = VisualArquivos.obj(o, "golden");
        JsonObject laranja = VisualArquivos.obj(o, "laranja");
        JsonObject marca = VisualArquivos.obj(laranja, "marca");
        JsonObject prop = VisualArquivos.obj(laranja, "proporcao");
        JsonObject degraus = VisualArquivos.obj(o, "degraus");
        return new Corpos2Config(
                VisualArquivos.bool(o, "ligado", true),
                VisualArquivos.bool(o, "olhosDoJogador", true),
                VisualArquivos.bool(o, "objetos", true),
                VisualArquivos.bool(golden, "ligado", true),
                VisualArquivos.bool(laranja, "ligado", true),
                new Marca(VisualArquivos.bool(marca, "ligada", true), VisualArquivos.bool(marca, "roupa", true),
                        num(marca, "crua", 0.35), num(marca, "nivel1", 0.45), num(marca, "nivel2", 0.55), num(marca, "lapidada", 0.80)),
                new Proporcao(escala(prop, "troncoX", 1.07), escala(prop, "troncoZ", 1.09),
                        escala(prop, "bracoX", 1.11), escala(prop, "bracoZ", 1.11),
                        escala(prop, "pernaX", 1.05), escala(prop, "pernaZ", 1.06),
                        (float) VisualArquivos.num(prop, "afasta", 0.41, -1.0, 2.0),
                        (float) VisualArquivos.num(prop, "pernaAfasta", 0.10, -1.0, 1.0)),
                new Degraus(VisualArquivos.bool(degraus, "ligado", true),
                        num(degraus, "crua", 0.85), num(degraus, "pulso", 0.25), (float) VisualArquivos.num(degraus, "periodo", 2.4, 0.4, 20.0),
                        num(degraus, "nivel1", 0.0), num(degraus, "nivel2", 0.45), num(degraus, "lapidada", 1.0))
        );
    }

    /**
     * Used for alphas, so the bounds passed are 0.0 to 1.0.
     */
    private static float num(JsonObject o, String c, double padrao) {
        return (float) VisualArquivos.num(o, c, padrao, 0.0, 1.0);
    }

    /**
     * Body scale factors are given the bounds 0.7 to 1.4.
     */
    private static float escala(JsonObject o, String c, double padrao) {
        return (float) VisualArquivos.num(o, c, padrao, 0.7, 1.4);
    }

    /** O corpo está ligado nesta configuração? */
    public boolean ligado(Corpos2 corpo) {
        // A null body gives false, and any body other than `GOLDEN` is governed by the `laranja`
        // flag.
        return ligado && corpo != null && (corpo == Corpos2.GOLDEN ? golden : laranja);
    }

    /** O símbolo aparece neste corpo? */
    public boolean simbolo(Corpos2 corpo) { return corpo == Corpos2.LARANJA && marca.ligada; }

    /**
     * Needs both the symbol itself and the `roupa` flag.
     */
    public boolean simboloNaRoupa(Corpos2 corpo) { return simbolo(corpo) && marca.roupa; }

    /** Alfa da camada crua (estágio 0), com pulso senoidal. */
    public float alfaCrua(int cabeludo, double tempoSeg, boolean creeper) {
        // The raw layer shows only at stage 0, and only when `degraus` are on; every other case
        // returns 0.
        if (degraus.ligado && cabeludo == 0) {
            // `p` runs from -1 to 1 over one `periodo`, 2.4 s by default. With the defaults `crua`
            // 0.85 and `pulso` 0.25, alpha swings from 0.85 at p=1 to 0.6375 at p=-1. The creeper
            // case fixes p at 0, giving 0.74375.
            double p = creeper ? 0.0 : Math.sin((tempoSeg / degraus.periodo) * Math.PI * 2.0);
            return (float) (degraus.crua * (1.0 - degraus.pulso * 0.5 * (1.0 - p)));
        }
        return 0.0f;
    }

    /** Alfa do verniz por estágio (0 crua). */
    public float alfaPolido(int cabeludo) {
        if (!degraus.ligado) return 0.0f;
        // Stage 0 and any value outside 1 to 3 fall to 0.
        return switch (cabeludo) {
            case 1 -> degraus.nivel1;
            case 2 -> degraus.nivel2;
            case 3 -> degraus.lapidada;
            default -> 0.0f;
        };
    }

    /** Alfa do símbolo. Degraus desligados = nível 1 fixo. */
    public float alfaMarca(Corpos2 corpo, int cabeludo) {
        if (!simbolo(corpo)) return 0.0f;
        // With `degraus` off the stage is ignored.
        if (!degraus.ligado) return marca.nivel1;
        return switch (cabeludo) {
            case 1 -> marca.nivel1;
            case 2 -> marca.nivel2;
            case 3 -> marca.lapidada;
            // Covers stage 0 and any unexpected stage value, both of which use the raw symbol
            // alpha (0.35 by default).
            default -> marca.crua;
        };
    }
}
