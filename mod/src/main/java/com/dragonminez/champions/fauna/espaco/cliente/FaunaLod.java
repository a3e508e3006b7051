package com.dragonminez.champions.fauna.espaco.cliente;

/**
 * Criterio de nivel de detalhe da fauna pela distancia: modelo -> meia (pose refeita em metade
 * dos quadros) -> imagem plana -> nada, com histerese nas fronteiras e corte perto do plano longe.
 * Puro logico — sem GL.
 */
public final class FaunaLod {

    /** Fracao do far alem da qual modelo e meia viram imagem. */
    static final float FAR_MODELO = 0.85f;
    /** Fracao do far ate onde o quadrado da imagem e puxado. */
    static final float FAR_IMAGEM = 0.9f;

    private FaunaLod() {}

    public enum Nivel {
        /** Modelo completo. */
        MODELO,
        /** Modelo com pose refeita em metade dos quadros. */
        MEIA,
        /** Quadrado da imagem plana virado pro olho. */
        IMAGEM,
        /** Nao desenha. */
        NADA
    }

    /**
     * Decide o nivel do corpo a partir da distancia e dos limites do lod. {@code antes} e o nivel do
     * quadro anterior — a histerese {@code h} vem dele. {@code far} e o plano longe atual.
     */
    public static Nivel decidir(float d, DesenhoParametros.Lod lod, Nivel antes,
                                float far, float h) {
        if (d < 0 || lod == null) return Nivel.NADA;
        // Relies on the declaration order of the enum.
        int a = antes == null ? -1 : antes.ordinal(); // MODELO 0, MEIA 1, IMAGEM 2, NADA 3
        float tModelo = fronteira(lod.modelo(), 0, a, h);
        float tMeia = fronteira(lod.meia(), 1, a, h);
        float tImagem = fronteira(lod.imagem(), 2, a, h);
        // Tested in order, so the limits must rise: modelo, then meia, then imagem.
        Nivel n = d < tModelo ? Nivel.MODELO : d < tMeia ? Nivel.MEIA
                : d < tImagem ? Nivel.IMAGEM : Nivel.NADA;
        // Alem de 0.85 do far, modelo e meia caem pra imagem (ou nada).
        if ((n == Nivel.MODELO || n == Nivel.MEIA) && far > 0 && d > far * 0.85f)
            n = d < tImagem ? Nivel.IMAGEM : Nivel.NADA;
        return n;
    }

    /** Fronteira {@code i} ajustada pela histerese conforme o nivel anterior {@code a}. */
    static float fronteira(float base, int i, int a, float h) {
        // Example with h=0.1 and base 100: coming from MODELO, tModelo is 110. Coming from MEIA or
        // farther, it is 90. A level is kept until 10% past its border.
        if (a < 0) return base;            // sem nivel anterior: sem histerese
        if (a <= i) return base * (1f + h); // estava deste lado: fronteira empurrada pra fora
        return base * (1f - h);            // estava alem: fronteira puxada pra dentro
    }

    /**
     * Fator que puxa um ponto de renderizacao pra dentro de {@code FAR_IMAGEM} do far, mantendo a
     * direcao a partir da camera. So muda onde o corpo se pinta.
     */
    public static float puxar(float d, float far) {
        if (far <= 0 || d <= 0) return 1f;
        float lim = far * FAR_IMAGEM;
        // Example: far 200 gives lim 180. At d=300 the factor is 0.6.
        return d <= lim ? 1f : lim / d;
    }

    /**
     * Alfa da imagem conforme a distancia: cheio ate 88% do alcance dela e some suave ate o fim.
     * Sem lod, 0.
     */
    public static float alfaImagem(float d, DesenhoParametros.Lod lod) {
        if (lod == null) return 0f;
        float fim = lod.imagem();
        // Example with imagem=100: full alpha up to 88, 0.5 at 94, and 0 from 100 on.
        float ini = fim * 0.88f;
        return 1f - suave(ini, fim, d);
    }

    /** smoothstep de a->b (0 ate a, 1 a partir de b). */
    static float suave(float a, float b, float x) {
        // Requires b > a.
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    /**
     * Na meia-distancia a pose so e refeita em quadros alternados, metade dos corpos em cada
     * paridade (pelo id do corpo).
     */
    public static boolean refazNaMeia(long quadro, int idCorpo) {
        // On even frames even ids redo the pose; on odd frames odd ids do.
        return ((quadro + (idCorpo & 1)) & 1) == 0;
    }
}
