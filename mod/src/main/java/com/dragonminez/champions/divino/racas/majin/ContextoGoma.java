/*
 * Adds the Majin-specific operations to ContextoDivino: exact healing, pushing opponents away and
 * a regeneration factor for the Majin. de returns the context unchanged when it already implements
 * this interface; otherwise it wraps it in Adaptador. Adaptador forwards each shared method to the
 * wrapped context and builds the extra methods from other ContextoDivino calls. The defaults for
 * vidaMaxima and emCena go through PonteMajin with jogador(), but Adaptador overrides both and
 * forwards them instead.
 */
package com.dragonminez.champions.divino.racas.majin;

import com.dragonminez.champions.divino.ContextoDivino;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Coisas que só a goma precisa, por cima do contexto geral.
 */
public interface ContextoGoma extends ContextoDivino {

    /** Adapta um {@code ContextoDivino} puro quando ele ainda não é um {@code ContextoGoma}. */
    static ContextoGoma de(ContextoDivino divino) {
        return divino instanceof ContextoGoma g ? g : new Adaptador(divino);
    }

    /**
     * Declared here without a body, so every implementation of this interface must supply it even
     * if the parent interface has a default.
     */
    @Override
    boolean cobrancaDisponivel();

    @Override
    boolean cobrar(UUID atacante, BigDecimal valor, boolean pvp, String motivo);

    /**
     * A pure pass-through wrapper: it keeps no state of its own apart from the wrapped context.
     */
    final class Adaptador implements ContextoGoma {
        private final ContextoDivino c;

        Adaptador(ContextoDivino c) {
            this.c = c;
        }

        @Override
        public java.util.UUID jogadorId() {
            return c.jogadorId();
        }

        @Override
        public com.dragonminez.champions.divino.RacaDivina raca() {
            return c.raca();
        }

        @Override
        public long agoraMs() {
            return c.agoraMs();
        }

        @Override
        public int nivelKit() {
            return c.nivelKit();
        }

        @Override
        public boolean emPvp() {
            return c.emPvp();
        }

        @Override
        public boolean item(com.dragonminez.champions.divino.ItemKit kit) {
            return c.item(kit);
        }

        @Override
        public double numero(String chave) {
            return c.numero(chave);
        }

        @Override
        public double numero(String chave, boolean inverter) {
            return c.numero(chave, inverter);
        }

        @Override
        public com.dragonminez.champions.divino.Movimento.Estado movimento() {
            return c.movimento();
        }

        @Override
        public boolean passivaRacialAtiva() {
            return c.passivaRacialAtiva();
        }

        @Override
        public boolean suprimido() {
            return c.suprimido();
        }

        @Override
        public void evento(int tipo, int a, int cor) {
            c.evento(tipo, a, cor);
        }

        @Override
        public boolean golpear(java.util.UUID alvo, double dano, com.dragonminez.champions.linhagem.TipoGolpe tipo,
                               String marca) {
            return c.golpear(alvo, dano, tipo, marca);
        }

        @Override
        public boolean golpear(java.util.UUID alvo, double dano, com.dragonminez.champions.linhagem.TipoGolpe tipo,
                               String marca, double pureza) {
            return c.golpear(alvo, dano, tipo, marca, pureza);
        }

        @Override
        public void fatorDreno(double fator) {
            c.fatorDreno(fator);
        }

        @Override
        public void bloquearForma(long ms) {
            c.bloquearForma(ms);
        }

        @Override
        public void encerrarForma(String motivo) {
            c.encerrarForma(motivo);
        }

        @Override
        public net.minecraft.server.level.ServerPlayer jogador() {
            return c.jogador();
        }

        @Override
        public boolean tem(ContextoDivino.Gancho gancho) {
            return c.tem(gancho);
        }

        @Override
        public boolean cobrancaDisponivel() {
            return c.cobrancaDisponivel();
        }

        @Override
        public boolean cobrar(java.util.UUID atacante, java.math.BigDecimal valor, boolean pvp, String motivo) {
            return c.cobrar(atacante, valor, pvp, motivo);
        }

        @Override
        public java.math.BigDecimal vidaMaxima() {
            return c.vidaMaxima();
        }

        @Override
        public java.math.BigDecimal vidaAtual() {
            return c.vidaAtual();
        }

        @Override
        public boolean emCena() {
            return c.emCena();
        }

        /**
         * Heals through curarAte with the fixed reason "vapor" and returns whatever that call
         * reports.
         */
        @Override
        public boolean curar(java.math.BigDecimal valor) {
            return c.curarAte(valor, "vapor");
        }

        /**
         * Counts only the nearby opponents for which impulso reports success, so the result can be
         * lower than the number of opponents found.
         */
        @Override
        public int empurrar(double raio, double forca) {
            int n = 0;
            for (ContextoDivino.AlvoVisto visto : c.oponentesPerto(null, raio, 16)) {
                if (c.impulso(visto.id(), null, forca)) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Applies the factor only to the VIDA kind of regeneration.
         */
        @Override
        public void fatorRegeneracao(double fator) {
            c.fatorRegen(ContextoDivino.Regen.VIDA, fator);
        }

        @Override
        public void fatorVelocidade(double fator) {
            c.fatorVelocidade(fator);
        }
    }

    /**
     * Reads the maximum life from the player through PonteMajin, for implementations that do not
     * override it.
     */
    @Override
    default java.math.BigDecimal vidaMaxima() {
        return PonteMajin.vidaMaxima(jogador());
    }

    @Override
    default boolean emCena() {
        return PonteMajin.emCena(jogador());
    }

    /** Cura a vida real do Majin; falso se nada foi curado. */
    boolean curar(BigDecimal valor);

    /** Repele oponentes dentro do raio. Devolve quantos foram afastados. */
    int empurrar(double raio, double forca);

    /** Fator de regeneração de vida do próprio Majin. */
    void fatorRegeneracao(double fator);

    /**
     * Declared without a body, so each implementation must provide its own speed handling.
     */
    @Override
    void fatorVelocidade(double fator);
}
