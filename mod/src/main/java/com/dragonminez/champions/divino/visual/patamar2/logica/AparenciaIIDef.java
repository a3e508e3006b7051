package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.IrisDef;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Aparência da forma II lida do arquivo: cores da forma em hex maiúsculo (ou vazias), íris crua e
 * lapidada e a mistura de cor do cabelo conforme o degrau.
 *
 * @param irisLapidada a íris usada a partir do degrau 3; a crua quando o arquivo não traz outra
 * @param cabeloCor cor do cabelo, ou ``-1`` quando ausente ou inválida
 * @param cabeloCrua fração de mistura da cor do cabelo no degrau 0
 * @param cabeloLapidada fração de mistura da cor do cabelo no degrau 3
 */
public record AparenciaIIDef(
        String corpo1, String corpo2, String corpo3, String cabelo, String olho1, String olho2,
        IrisDef iris, IrisDef irisLapidada, int cabeloCor, float cabeloCrua, float cabeloLapidada
) {
    /** A aparência sem arquivo. */
    public static final AparenciaIIDef VAZIA = ler(null);

    /**
     * A null root builds VAZIA.
     */
    public static AparenciaIIDef ler(JsonObject raiz) {
        JsonObject corpos = VisualArquivos.obj(raiz, "forma");
        JsonObject cabelos = VisualArquivos.obj(raiz, "cabelo");
        IrisDef iris = IrisDef.ler(raiz);
        //sem íris própria em "lapidada", a crua vale nos dois casos
        JsonObject lapidada = VisualArquivos.obj(raiz, "lapidada");
        IrisDef irisLapidada = lapidada.has("iris") ? IrisDef.ler(lapidada) : iris;
        //a mistura do cabelo só vale com uma cor válida
        int cabeloCor = VisualArquivos.cor(cabelos, "cor", -1);
        // The colour is only accepted if its raw text also passes valida. Otherwise cabeloCor
        // becomes -1 and both fractions become 0, whatever VisualArquivos.cor read.
        boolean tem = cabelos.has("cor") && valida(VisualArquivos.texto(cabelos, "cor", null)) != null;
        return new AparenciaIIDef(
                hex(corpos, "corpo1"),
                hex(corpos, "corpo2"),
                hex(corpos, "corpo3"),
                hex(corpos, "cabelo"),
                hex(corpos, "olho1"),
                hex(corpos, "olho2"),
                iris,
                irisLapidada,
                tem ? cabeloCor : -1,
                tem ? (float) VisualArquivos.num(cabelos, "crua", 0.0, 0f, 1f) : 0F,
                tem ? (float) VisualArquivos.num(cabelos, "lapidada", 0.0, 0f, 1f) : 0F
        );
    }

    /** O campo em hex validado, ou vazio quando ausente ou inválido. */
    private static String hex(JsonObject corpos, String chave) {
        String bruto = valida(VisualArquivos.texto(corpos, chave, null));
        return bruto == null ? "" : bruto;
    }

    private static String valida(String bruto) {
        if (bruto == null || bruto.isBlank()) return null;
        try {
            // Parsing and reformatting normalises the text to uppercase hex. A parse error turns
            // into an empty field.
            return Cor.hex(Cor.hex(bruto)).toUpperCase(Locale.ROOT);
        } catch (IllegalArgumentException formato) {
            return null;
        }
    }

    /** A íris do grau pedido: a lapidada a partir do degrau 3. */
    public IrisDef iris(int grau) {
        // RecorteDef.degrau normalises the grade. Step 3 and above use the polished iris.
        return RecorteDef.degrau(grau) >= 3 ? irisLapidada : iris;
    }

    /** A fração de mistura da cor do cabelo, interpolada entre a crua e a lapidada pelo degrau. */
    public float cabelo(int degrau) {
        if (cabeloCor < 0) return 0F;
        // Linear in the step. With crua 0.2, lapidada 0.8 and step 1, the result is 0.2 + 0.6 * 1
        // / 3 = 0.4.
        return cabeloCrua + (cabeloLapidada - cabeloCrua) * RecorteDef.degrau(degrau) / 3F;
    }

    /**
     * Mistura a cor base com a cor do cabelo pela fração do degrau. Escreve em ``sada`` e o devolve; sem
     * mistura, ou com base inválida, devolve a própria base.
     */
    public float[] cabelo(float[] base, int degrau, float[] sada) {
        float taxa = cabelo(degrau);
        // When nothing is mixed, the base itself comes back and sada is left untouched, so callers
        // must use the return value. sada needs at least 3 entries.
        if (taxa <= 0F || base == null || base.length < 3) return base;
        // Base channels are in 0..1 and colour bytes are divided by 255. With base 0, red 255 and
        // a rate of 0.5, the result is 0.5.
        sada[0] = base[0] + (Cor.r(cabeloCor) / 255F - base[0]) * taxa;
        sada[1] = base[1] + (Cor.g(cabeloCor) / 255F - base[1]) * taxa;
        sada[2] = base[2] + (Cor.b(cabeloCor) / 255F - base[2]) * taxa;
        return sada;
    }
}
