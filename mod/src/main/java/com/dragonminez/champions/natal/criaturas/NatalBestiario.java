package com.dragonminez.champions.natal.criaturas;

import java.util.Map;

/**
 * Fichas de combate das criaturas da Natal: a forma da assinatura (área de acerto), os tempos do aviso,
 * da assinatura, do golpe e da recarga, a velocidade de perseguição e a cor dos efeitos. As medidas
 * valem para escala 1 e crescem com a escala da criatura.
 */
public final class NatalBestiario {
    private NatalBestiario() {}

    /** Formas da área da assinatura. */
    public enum Forma {
        /** Círculo de raio a em volta da criatura. */
        ANEL,
        /** Disco de raio b com centro a à frente. */
        ALVO,
        /** Anel entre os raios a e b. */
        ROSCA,
        /** Setor de raio a com abertura total ang (graus). */
        CONE,
        /** Faixa à frente de comprimento a e largura total b (a criatura avança por ela). */
        LINHA,
        /** n faixas (comprimento a, largura b) abertas em leque de ang graus. */
        LEQUE
    }

    /** Ficha de uma criatura. Tempos em segundos; navega é a velocidade da perseguição. */
    public record Ficha(String id, Forma forma, double a, double b, double ang, int n,
                        double avisoS, double assinaturaS, double golpeS, double ataqueS,
                        double navega, int cor) {
        public long avisoMs() { return Math.round(avisoS * 1000.0); }
        public long assinaturaMs() { return Math.round(assinaturaS * 1000.0); }
        public long golpeMs() { return Math.round(golpeS * 1000.0); }
        public long ataqueMs() { return Math.round(ataqueS * 1000.0); }
    }

    /** Escala a partir da qual a criatura é de elite (textura e faíscas). */
    public static final float ESCALA_ELITE = 1.1F;
    /** Escala a partir da qual é mini-chefe (aura). */
    public static final float ESCALA_MINI = 1.5F;

    private static final Map<String, Ficha> FICHAS = Map.of(
            "lobo_gelo", new Ficha("lobo_gelo", Forma.LINHA, 6.0, 1.4, 0, 1, 0.8, 1.6, 0.35, 1.0, 1.25, 0x9FD8FF),
            "golem_neve", new Ficha("golem_neve", Forma.ANEL, 3.5, 0, 0, 1, 1.1, 2.0, 0.5, 1.4, 0.9, 0xE8F4FF),
            "espirito_aurora", new Ficha("espirito_aurora", Forma.ALVO, 4.0, 2.2, 0, 1, 1.0, 1.8, 0.4, 1.2, 1.1, 0x7DFFC8),
            "morcego_cristal", new Ficha("morcego_cristal", Forma.LEQUE, 7.0, 0.9, 60, 3, 0.9, 1.6, 0.35, 1.0, 1.2, 0xC89BFF),
            "urso_geleira", new Ficha("urso_geleira", Forma.CONE, 5.0, 0, 70, 1, 1.1, 2.0, 0.55, 1.5, 0.95, 0x8CC8FF),
            "lanceiro_coroa", new Ficha("lanceiro_coroa", Forma.ROSCA, 2.0, 5.5, 0, 1, 1.2, 2.2, 0.45, 1.3, 1.05, 0xFFD27A));

    /** A ficha do modelo; null se não é criatura da Natal. */
    public static Ficha de(String modelo) {
        return modelo == null ? null : FICHAS.get(modelo);
    }

    public static boolean natal(String modelo) {
        return de(modelo) != null;
    }

    public static boolean elite(float escala) {
        return escala >= ESCALA_ELITE;
    }

    public static boolean mini(float escala) {
        return escala >= ESCALA_MINI;
    }

    /**
     * Velocidade dos clipes da criatura: corpos maiores andam mais devagar (1/raiz da escala, mínimo
     * 0,6); a assinatura segue o mesmo ritmo. Fora da Natal, 1.
     */
    public static double ritmo(String modelo, String clip, float escala) {
        if (!natal(modelo)) return 1.0;
        double r = 1.0 / Math.sqrt(Math.max(0.3F, escala));
        return Math.max(0.6, Math.min(1.2, r));
    }
}
