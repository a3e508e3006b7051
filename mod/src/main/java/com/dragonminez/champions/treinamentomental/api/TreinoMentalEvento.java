package com.dragonminez.champions.treinamentomental.api;

import com.dragonminez.champions.treinamentomental.comum.TmResultado;

import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Eventos do Treinamento Mental.
 */
public abstract class TreinoMentalEvento extends Event {

    private final ServerPlayer jogador;
    private final String vilao;

    protected TreinoMentalEvento(ServerPlayer jogador, String vilao) {
        this.jogador = jogador;
        // A null villain is stored as empty, so vilao() never returns null.
        this.vilao = vilao == null ? "" : vilao;
    }

    /** O jogador do treino. */
    public ServerPlayer jogador() {
        return jogador;
    }

    /** Nome do jogador; vazio sem jogador. */
    public String nomeJogador() {
        // A null player gives an empty name rather than failing.
        return jogador == null ? "" : jogador.m_36316_().getName();
    }

    public String vilao() {
        return vilao;
    }

    /**
     * Um treino está para começar. Cancelar recusa a entrada com a chave de {@link #motivo()}.
     */
    @Cancelable
    public static final class Iniciando extends TreinoMentalEvento {

        private final String nivel;
        /**
         * The default of 1 leaves the rewards unchanged when no listener sets it.
         */
        private double multiplicadorRecompensa = 1.0;
        /**
         * This key is used when a listener cancels without calling setMotivo.
         */
        private String motivo = "treinamento_mental.motivo.cancelado";

        public Iniciando(ServerPlayer jogador, String vilao, String nivel) {
            super(jogador, vilao);
            this.nivel = nivel;
        }

        public String nivel() {
            return nivel;
        }

        /** Multiplicador aplicado às recompensas desta sessão (0–10; padrão 1). */
        public double multiplicadorRecompensa() {
            return multiplicadorRecompensa;
        }

        public void setMultiplicadorRecompensa(double multiplicador) {
            // NaN and infinity reset the value to 1 instead of clamping it. Finite values are
            // clamped to [0, 10], so 15 becomes 10 and -2 becomes 0.
            this.multiplicadorRecompensa = Double.isFinite(multiplicador)
                    ? Math.max(0.0, Math.min(10.0, multiplicador)) : 1.0;
        }

        /** Chave de tradução da recusa, quando cancelado. */
        public String motivo() {
            return motivo;
        }

        public void setMotivo(String chave) {
            // A null or blank key is ignored and keeps the previous one, so the reason is never
            // blank.
            if (chave != null && !chave.isBlank()) motivo = chave;
        }
    }

    /** O vilão mudou de fase. */
    public static final class FaseMudou extends TreinoMentalEvento {

        private final int indice;
        private final String fase;
        private final String forma;

        public FaseMudou(ServerPlayer jogador, String vilao, int indice, String fase, String forma) {
            super(jogador, vilao);
            this.indice = indice;
            this.fase = fase;
            this.forma = forma;
        }

        public int indice() {
            return indice;
        }

        public String fase() {
            return fase;
        }

        public String forma() {
            return forma;
        }
    }

    /**
     * Um golpe está prestes a ser despachado. Cancelável.
     */
    @Cancelable
    public static final class GolpeIniciado extends TreinoMentalEvento {

        private final String golpe;

        public GolpeIniciado(ServerPlayer jogador, String vilao, String golpe) {
            super(jogador, vilao);
            this.golpe = golpe;
        }

        /** O identificador do golpe. */
        public String golpe() {
            return golpe;
        }
    }

    /**
     * A sessão terminou.
     */
    public static final class Terminou extends TreinoMentalEvento {

        private final String nivel;
        private final String nota;
        private final TmResultado resultado;
        private final long ticksLuta;
        private final double focoMedio;

        public Terminou(ServerPlayer jogador, String vilao, String nivel, TmResultado resultado,
                long ticksLuta, double focoMedio, String nota) {
            super(jogador, vilao);
            this.nivel = nivel;
            this.resultado = resultado;
            this.ticksLuta = ticksLuta;
            this.focoMedio = focoMedio;
            this.nota = nota;
        }

        public String nivel() {
            return nivel;
        }

        public TmResultado resultado() {
            return resultado;
        }

        public String resultadoNome() {
            return resultado == null ? "" : resultado.name();
        }

        /** Tempo de luta, em ticks. */
        public long ticksLuta() {
            return ticksLuta;
        }

        /** Média do foco na sessão. */
        public double focoMedio() {
            return focoMedio;
        }

        /** Nota da luta. */
        public String nota() {
            return nota;
        }
    }

    /**
     * Recompensa do treino. Cancelável; só o total pode ser alterado.
     */
    @Cancelable
    public static final class Recompensa extends TreinoMentalEvento {

        /**
         * base and bonus are final and only total can change, so listeners cannot rewrite the
         * breakdown.
         */
        private final BigInteger base;
        private final BigInteger bonus;
        private BigInteger total;

        public Recompensa(ServerPlayer jogador, String vilao, BigInteger base, BigInteger bonus,
                BigInteger total) {
            super(jogador, vilao);
            this.base = base;
            this.bonus = bonus;
            this.total = total;
        }

        /** Valor antes dos bônus; somente leitura. */
        public BigInteger base() {
            return base;
        }

        /** Bônus somados à base; somente leitura. */
        public BigInteger bonus() {
            return bonus;
        }

        /** Total que será concedido. */
        public BigInteger total() {
            return total;
        }

        /** O total em texto. */
        public String totalTexto() {
            // This is the integer-text form used for TP values.
            return total.toString();
        }

        public void setTotal(BigInteger total) {
            // Null becomes zero and negatives are raised to zero, so -50 gives 0. The total is
            // never negative.
            this.total = total == null ? BigInteger.ZERO : total.max(BigInteger.ZERO);
        }

        /** Define o total a partir de texto; texto inválido mantém o total atual. */
        public void setTotalTexto(String total) {
            try {
                // The text is trimmed and parsed as an integer, so "1.5" is rejected. Null input
                // and bad text both throw a RuntimeException, which is swallowed so the current
                // total stays.
                setTotal(new BigInteger(total.trim()));
            } catch (RuntimeException ignored) {
            }
        }
    }

}
