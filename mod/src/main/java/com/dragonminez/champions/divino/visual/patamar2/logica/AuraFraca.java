package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaDivina;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

/**
 * Como a aura da forma II se enfraquece, lido do bloco ``forma`` do arquivo de aura: pesos por
 * componente da paleta e sinais tirados dos valores replicados.
 */
public record AuraFraca(
        String de,
        float opacidade,
        float altura,
        float brilho,
        float particulas,
        Sinal recurso,
        Sinal pico,
        Sinal pleno
) {
    /**
     * Um sinal dos valores replicados: linear entre ``de`` e ``ate``, ou binário quando ``bit`` é dado.
     *
     * @param valor a posição nos valores, ou ``-1`` para nenhum sinal
     * @param de o valor que conta como zero
     * @param ate o valor que conta como um
     * @param bit o bit lido, ou ``-1`` para o sinal linear
     * @param forca o peso do sinal
     */
    public record Sinal(int valor, int de, int ate, int bit, float forca) {
        static Sinal ler(JsonObject sinal, float forcaPadrao) {
            // Only valor and bit check for a null block. Ranges are valor and bit -1..15, de and
            // ate 0..1000, and forca 0..0.5.
            return new Sinal(
                    sinal != null && sinal.has("valor") ? (int) VisualArquivos.num(sinal, "valor", -1, -1, 15) : -1,
                    (int) VisualArquivos.num(sinal, "de", 0, 0, 1000),
                    (int) VisualArquivos.num(sinal, "ate", 10, 0, 1000),
                    sinal != null && sinal.has("bit")
                            ? (int) VisualArquivos.num(sinal, "bit", -1, -1, 15) : -1,
                    (float) VisualArquivos.num(sinal, "forca", forcaPadrao, 0, 0.5));
        }

        /** O valor do sinal em ``[0..1]`` para os valores recebidos. */
        public float em(int[] saco) {
            if (valor < 0 || saco == null || valor >= saco.length) return 0F;
            // Bit mode wins over the linear range when both are given.
            if (bit >= 0) return (saco[valor] >> bit & 1) != 0 ? 1F : 0F;
            // An empty or inverted range yields 0 and avoids dividing by zero.
            if (ate <= de) return 0F;
            // With de 0 and ate 10, a value of 4 gives 0.4, while 15 is capped to 1.
            return sat((float) (saco[valor] - de) / (ate - de));
        }
    }

    /** A leitura do bloco ``forma``, ou ``null`` quando ausente ou sem ``de``. */
    public static AuraFraca ler(JsonObject auraArquivo) {
        if (auraArquivo == null || !auraArquivo.has("forma") || !auraArquivo.get("forma").isJsonObject()) return null;
        JsonObject forma = auraArquivo.getAsJsonObject("forma");
        JsonObject sinais = VisualArquivos.obj(forma, "sinais");
        String de = VisualArquivos.texto(forma, "de", "");
        // The default is an empty string, so a missing de also returns null. The name is trimmed.
        if (de == null || de.isBlank()) return null;
        return new AuraFraca(de.trim(),
                peso(forma, "opacidade", 1.0),
                peso(forma, "altura", 0.45),
                peso(forma, "brilho", 0.30),
                peso(forma, "particulas", 1.0),
                Sinal.ler(VisualArquivos.obj(sinais, "recurso"), 0.06F),
                Sinal.ler(VisualArquivos.obj(sinais, "pico"), 0F),
                Sinal.ler(VisualArquivos.obj(sinais, "pleno"), 0.04F));
    }

    private static float peso(JsonObject objeto, String chave, double padrao) {
        return (float) VisualArquivos.num(objeto, chave, padrao, 0, 1);
    }

    /** O que resta de um componente com peso ``expoente`` na fração ``fracao``: inteiro a partir de 1. */
    public static float sobra(float expoente, float fracao) {
        if (fracao >= 1F) return 1F;
        // Negative fractions count as 0. With weight 0.45 and fraction 0.5, 1 - 0.45 * 0.5 = 0.775
        // remains. With weight 1 and fraction 0, nothing remains.
        return Math.max(0F, 1F - expoente * (1F - Math.max(0F, fracao)));
    }

    /** A soma ponderada dos sinais, limitada pelo que falta para ``concluido`` chegar a 1. */
    public float sinal(int[] valores, float concluido) {
        // pico uses recurso's weight, and only the larger of the two signals counts.
        float saida = recurso.forca() * Math.max(recurso.em(valores), pico.em(valores)) + pleno.forca() * pleno.em(valores);
        // The cap keeps the total at or below 1. With concluido 0.97, a sum of 0.1 becomes 0.03.
        return Math.max(0F, Math.min(saida, 1F - Math.min(1F, concluido)));
    }

    /** A paleta da silhueta enfraquecida na fração ``fracao``; a própria paleta quando nula ou a partir de 1. */
    public AuraSilhuetaDivina paleta(AuraSilhuetaDivina paleta, float fracao) {
        if (paleta == null || fracao >= 1F) return paleta;
        float um = sobra(particulas, fracao);
        // The arrays are cloned so the source palette stays unchanged. Only lingua[0], brilho[3]
        // and the first three particle entries are scaled.
        float[] lingua = paleta.lingua.clone();
        float[] brilho = paleta.brilho.clone();
        float[] pontos = paleta.particulas.clone();
        lingua[0] *= sobra(altura, fracao);
        brilho[3] *= sobra(this.brilho, fracao);
        for (int i = 0; i < 3; i++) pontos[i] *= um;
        return new AuraSilhuetaDivina(paleta.rampa, paleta.vao, brilho, paleta.aro, paleta.contorno,
                paleta.linha, paleta.corCabelo, paleta.particula, lingua,
                paleta.fogo, paleta.luz, pontos, paleta.campo, paleta.calor,
                paleta.poca * sobra(opacidade, fracao), paleta.brilhoCorpo,
                paleta.respira, paleta.coluna, paleta.cabelo,
                paleta.faisca, Math.round(paleta.faiscas * um),
                paleta.faiscaModo, paleta.traco, paleta.borda, paleta.cauda,
                paleta.carga, paleta.lobos, paleta.bandas, paleta.eletrico);
    }

    private static float sat(float v) {
        // NaN and infinite values become 0.
        return Float.isFinite(v)
                ? Math.max(0F, Math.min(1F, v)) : 0F;
    }
}
