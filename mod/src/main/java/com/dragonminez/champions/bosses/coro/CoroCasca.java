package com.dragonminez.champions.bosses.coro;

import java.util.HashSet;
import java.util.Set;

/**
 * Uma casca do acorde: um anel que cresce a partir do centro da casca do corpo a
 * {@code velocidade} blocos por segundo, com {@code espessura} de grossura, até {@code alcance}.
 * O anel tem um vão (ângulo {@code vao} no anel, largura {@code largura} em radianos), do lado da
 * boca de onde o acorde saiu; quem está no vão não é pego. Cada casca pega cada jogador uma vez.
 * O ângulo no anel segue o desenho de {@code CoroFxCalc.anel}: 0 no lado, π/2 em cima, com a
 * altura achatada a 0,6.
 */
public final class CoroCasca {

    private final long inicioMs;
    private final double velocidade;
    private final double espessura;
    private final double vao;
    private final double largura;
    private final double alcance;
    private final Set<String> pegos = new HashSet<>();

    public CoroCasca(long inicioMs, double velocidade, double espessura, double vao, double largura, double alcance) {
        this.inicioMs = inicioMs;
        this.velocidade = velocidade;
        this.espessura = espessura;
        this.vao = vao;
        this.largura = largura;
        this.alcance = alcance;
    }

    /**
     * O ângulo do vão no anel para a boca {@code tubo}: as bocas 0-6 são as da esquerda, e o vão
     * fica {@code ladoGraus} acima do lado delas; as 7-13, da direita, do outro lado.
     */
    public static double vaoDoTubo(int tubo, double ladoGraus) {
        double a = Math.toRadians(ladoGraus);
        boolean esquerda = tubo >= 0 && tubo < CoroTabela.BOCAS.length && CoroTabela.BOCAS[tubo][0] < 0;
        return esquerda ? Math.PI - a : a;
    }

    /** O raio do anel no instante dado (0 antes de sair). */
    public double raio(long agoraMs) {
        return Math.max(0L, agoraMs - inicioMs) / 1000.0 * velocidade;
    }

    /** O anel já passou do alcance, grossura inclusa. */
    public boolean acabou(long agoraMs) {
        return raio(agoraMs) - espessura / 2.0 > alcance;
    }

    /** O ponto (lateral, dy) cai no vão do anel. */
    public boolean noVao(double lateral, double dy) {
        if (largura <= 0) return false;
        double a = Math.atan2(dy / 0.6, lateral);
        return Math.abs(Math.sin((a - vao) * 0.5)) < Math.sin(largura * 0.25);
    }

    /**
     * O anel passou pelo jogador entre {@code desdeMs} e {@code agoraMs}: a frente dele varreu a
     * distância {@code radial} (com meia grossura de folga), dentro do alcance e fora do vão. Pega
     * cada conta uma vez só.
     */
    public boolean pegou(String conta, double radial, double lateral, double dy, long desdeMs, long agoraMs) {
        if (pegos.contains(conta) || radial > alcance + espessura / 2.0) return false;
        double meia = espessura / 2.0;
        double de = raio(desdeMs) - meia, ate = raio(agoraMs) + meia;
        if (radial < de || radial > ate) return false;
        if (noVao(lateral, dy)) return false;
        pegos.add(conta);
        return true;
    }
}
