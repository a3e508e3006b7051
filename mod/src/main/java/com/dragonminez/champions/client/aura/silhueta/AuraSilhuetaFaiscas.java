package com.dragonminez.champions.client.aura.silhueta;

/**
 * As faíscas da silhueta, sem estado: a posição de cada uma sai do tempo, da semente e do índice,
 * então o mesmo quadro dá sempre as mesmas faíscas. Cada faísca nasce num ponto ao redor do eixo
 * do corpo, sobe pelo fluxo durante o seu ciclo e acende e apaga nele.
 *
 * <p>Coordenadas da {@link Faisca}: {@code x} para o lado, {@code y} ao longo do eixo pés-cabeça
 * (0..altura), {@code z} para o fundo, {@code sobe} o quanto já subiu pelo fluxo, tudo em blocos.
 * {@code tamanho} é a meia aresta dividida por 4 e {@code brilho} o alfa 0..1.</p>
 */
final class AuraSilhuetaFaiscas {

    private AuraSilhuetaFaiscas() {
    }

    /** Uma faísca do quadro (reaproveitada entre quadros). */
    static final class Faisca {
        float x;
        float y;
        float z;
        float sobe;
        float tamanho;
        float brilho;
    }

    /**
     * Faíscas comuns: ciclos de 0,8 a 1,5 s, a 0,25..0,45 do eixo, subindo até 0,6.
     *
     * @return quantas das primeiras posições de {@code saida} valem neste quadro
     */
    static int gerar(Faisca[] saida, int maximo, float tempo, float altura, float intensidade,
                     double semente, boolean reduzido) {
        int n = quantas(saida, maximo, intensidade);
        float lento = reduzido ? 1.6F : 1.0F;
        float forca = 0.5F + 0.5F * limitar(intensidade);
        for (int i = 0; i < n; i++) {
            double s = semente * 13.37 + i * 7.919;
            float periodo = (0.8F + 0.7F * h(s, 1)) * lento;
            float fase = frac(tempo / periodo + h(s, 2));
            float ang = (float) (Math.PI * 2 * h(s, 5)) + fase * 0.6F;
            float raio = 0.25F + 0.2F * h(s, 4);
            Faisca f = faisca(saida, i);
            f.x = (float) Math.cos(ang) * raio;
            f.z = (float) Math.sin(ang) * raio;
            f.y = h(s, 3) * altura * 0.9F;
            f.sobe = fase * 0.6F;
            f.tamanho = (0.012F + 0.01F * h(s, 6)) * (1.0F - 0.5F * fase);
            f.brilho = (float) Math.sin(Math.PI * fase) * forca;
        }
        return n;
    }

    /**
     * Faíscas da paleta divina. Com {@code brasa}, brasas lentas (1,6 a 2,6 s) que sobem até 1,0 e
     * tremulam; sem, lampejos curtos (0,35 a 0,65 s) rentes ao corpo, com pico agudo de brilho.
     */
    static int gerarDivinas(Faisca[] saida, int maximo, float tempo, float altura, float intensidade,
                            double semente, boolean reduzido, boolean brasa) {
        int n = quantas(saida, maximo, intensidade);
        float lento = reduzido ? 1.6F : 1.0F;
        float forca = 0.5F + 0.5F * limitar(intensidade);
        for (int i = 0; i < n; i++) {
            double s = semente * 17.11 + i * 5.237;
            Faisca f = faisca(saida, i);
            float ang = (float) (Math.PI * 2 * h(s, 5));
            if (brasa) {
                float periodo = (1.6F + 1.0F * h(s, 1)) * lento;
                float fase = frac(tempo / periodo + h(s, 2));
                float raio = 0.2F + 0.25F * h(s, 4);
                // Embers drift sideways a little as they rise.
                float deriva = (h(s, 7) - 0.5F) * 0.3F * fase;
                f.x = (float) Math.cos(ang) * raio + deriva;
                f.z = (float) Math.sin(ang) * raio;
                f.y = h(s, 3) * altura * 0.7F;
                f.sobe = fase;
                f.tamanho = (0.014F + 0.012F * h(s, 6)) * (1.0F - 0.6F * fase);
                float tremor = reduzido ? 1.0F : 0.75F + 0.25F * (float) Math.sin(tempo * 23.0 + i * 1.7);
                f.brilho = (float) Math.sin(Math.PI * fase) * tremor * forca;
            } else {
                float periodo = (0.35F + 0.3F * h(s, 1)) * lento;
                float fase = frac(tempo / periodo + h(s, 2));
                float raio = 0.18F + 0.12F * h(s, 4);
                f.x = (float) Math.cos(ang) * raio;
                f.z = (float) Math.sin(ang) * raio;
                f.y = h(s, 3) * altura * 0.95F;
                f.sobe = fase * 0.25F;
                f.tamanho = 0.008F + 0.008F * h(s, 6);
                float pico = (float) Math.sin(Math.PI * fase);
                f.brilho = pico * pico * pico * forca;
            }
        }
        return n;
    }

    private static int quantas(Faisca[] saida, int maximo, float intensidade) {
        return Math.max(0, Math.min(saida.length, Math.round(maximo * limitar(intensidade))));
    }

    private static Faisca faisca(Faisca[] saida, int i) {
        Faisca f = saida[i];
        if (f == null) {
            f = new Faisca();
            saida[i] = f;
        }
        return f;
    }

    private static float limitar(float v) {
        return Math.max(0.0F, Math.min(1.0F, v));
    }

    private static float frac(double v) {
        return (float) (v - Math.floor(v));
    }

    /** Valor pseudoaleatório 0..1 fixo para a semente {@code s} e o canal {@code k}. */
    private static float h(double s, int k) {
        return frac(Math.sin(s * (12.9898 + k * 4.1414) + k * 78.233) * 43758.5453);
    }
}
