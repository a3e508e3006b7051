package com.dragonminez.champions.divino.racas.demonio;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Os sentidos de mundo de que as rotinas dos selos precisam. As rotinas so falam com o
 * mundo por aqui.
 */
public interface MundoDemonio {

    /** Onde o jogador esta de pe agora. */
    GeometriaCirculo.Ponto posicaoDono();

    /** Chave da dimensao em que o jogador esta. */
    String chaveMundo();

    /** Altura do chao sob o ponto; {@code NaN} quando nao ha leitura. */
    double chaoAbaixo(double x, double z, double pe, double corpo);

    /** Area protegida no ponto. */
    boolean protegido(double x, double y, double z);

    /** Ponto dentro da borda do mundo. */
    boolean dentroDaBorda(double x, double z, double margem);

    /** Alvo pelo id, ou null. */
    Alvo alvo(UUID id);

    /** Alvos perto do centro, limitados a {@code cap}. */
    List<Alvo> alvosPerto(GeometriaCirculo.Ponto centro, double raio, double acima, int cap);

    /** Vida do dono agora. */
    BigDecimal vidaAtual();

    /** Vida maxima do dono. */
    BigDecimal vidaMax();

    /** Paga {@code quanto} de vida, respeitando {@code piso}. */
    boolean pagarVida(BigDecimal quanto, BigDecimal piso);

    /** Acertos contados para o fervor. */
    int fervorAcertos();

    /** Janela de contagem do fervor. */
    long fervorJanelaMs();

    /** O fervor pode ser aceso agora? Sem efeito. */
    boolean fervorPodeAcender();

    /** Acende o fervor se puder. */
    boolean acenderFervor();

    /** Puxa um alvo em direcao ao destino. */
    void puxar(UUID id, GeometriaCirculo.Ponto destino, double forca);

    /** Publica a vista dos selos. */
    void publicar(Vista vista);

    /** Um combatente: id, pe e se e jogador. */
    record Alvo(UUID id, GeometriaCirculo.Ponto ponto, boolean jogador) {}

    /** Vista dos selos vivos e, quando eles fecham, do circulo. */
    record Vista(int serial, List<SeloVisto> selos,
                 GeometriaCirculo.Circulo circulo, int motivoAberto,
                 double raioSelo, double acima, double abaixo,
                 double ladoMin, double ladoMax) {
        /** Sem selo nenhum. */
        public boolean vazia() {
			// Only seals count, so a vista with a circle but no seals is still empty, and
			// preencher skips it entirely.
			return selos.isEmpty();
		}
    }

    /** Um selo de pe, do jeito que o cliente desenha. */
    record SeloVisto(int vaga, double x, double y, double z, boolean noAr,
                     long fimMs, int integridade, int integridadeMax) {}

    /** Mundo nulo: nao le nada e nao faz nada. */
    MundoDemonio NENHUM = new MundoDemonio() {
        // No position, so anything that needs to know where the owner stands has to stop on null.
        @Override public GeometriaCirculo.Ponto posicaoDono() {
			return null;
		}
        @Override public String chaveMundo() {
			return "";
		}
        @Override public double chaoAbaixo(double x, double z, double pe, double corpo) {
			// NaN is the contract's signal for no ground reading.
			return Double.NaN;
		}
        @Override public boolean protegido(double x, double y, double z) {
			return false;
		}
        @Override public boolean dentroDaBorda(double x, double z, double margem) {
			// Everything counts as inside the border, so refusals must come from the other empty
			// answers.
			return true;
		}
        @Override public Alvo alvo(UUID id) {
			return null;
		}
        @Override public List<Alvo> alvosPerto(GeometriaCirculo.Ponto c, double r, double a, int cap) {
			return List.of();
		}
        // Null rather than zero, so life must be checked for null before any BigDecimal
        // arithmetic.
        @Override public BigDecimal vidaAtual() {
			return null;
		}
        @Override public BigDecimal vidaMax() {
			return null;
		}
        // Payment always fails, so nothing that costs life ever goes through.
        @Override public boolean pagarVida(BigDecimal quanto, BigDecimal piso) {
			return false;
		}
        @Override public int fervorAcertos() {
			return 0;
		}
        @Override public long fervorJanelaMs() {
			// A zero-length window, together with zero hits and no permission, keeps fervor from
			// ever lighting.
			return 0L;
		}
        @Override public boolean fervorPodeAcender() {
			return false;
		}
        @Override public boolean acenderFervor() {
			return false;
		}
        // Pulling and publishing have no effect.
        @Override public void puxar(UUID id, GeometriaCirculo.Ponto destino, double forca) {}
        @Override public void publicar(Vista vista) {}
    };
}
