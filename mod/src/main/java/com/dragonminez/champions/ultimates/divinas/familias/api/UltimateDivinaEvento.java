/*
 * Defines Forge bus events for the Divine Ultimates, each carrying the server player and the
 * technique id, with one final subclass per kind of event adding its own read-only data. Every
 * subclass passes through the base constructor, so the null-to-empty rule for the technique
 * applies to all of them. The classes only hold values: no setters, cancellation or result
 * handling appear in this code.
 */
package com.dragonminez.champions.ultimates.divinas.familias.api;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Eventos das Ultimates Divinas.
 */
public abstract class UltimateDivinaEvento extends Event {

    private final ServerPlayer jogador;
    private final String tecnica;

    protected UltimateDivinaEvento(ServerPlayer jogador, String tecnica) {
        this.jogador = jogador;
        // A null technique becomes "", so listeners can compare tecnica() without a null check;
        // the player itself is not checked and may be null.
        this.tecnica = tecnica == null ? "" : tecnica;
    }

    public ServerPlayer jogador() {
        return this.jogador;
    }

    public String tecnica() {
        return this.tecnica;
    }

    public static final class Postura extends UltimateDivinaEvento {
        /**
         * Stored exactly as passed, with no range check, so zero or negative durations reach
         * listeners unchanged.
         */
        private final int ms;

        public Postura(ServerPlayer jogador, String tecnica, int ms) {
            super(jogador, tecnica);
            this.ms = ms;
        }

        public int ms() {
            return this.ms;
        }
    }

    public static final class PosturaVazia extends UltimateDivinaEvento {

        public PosturaVazia(ServerPlayer jogador, String tecnica) {
            super(jogador, tecnica);
        }
    }

    public static final class Captura extends UltimateDivinaEvento {
        private final LivingEntity alvo;

        public Captura(ServerPlayer jogador, String tecnica, LivingEntity alvo) {
            super(jogador, tecnica);
            this.alvo = alvo;
        }

        public LivingEntity alvo() {
            return this.alvo;
        }
    }

    /** Choque entre a postura e um golpe, sempre com a técnica "calmaria_ultimate". */
    public static final class Choque extends UltimateDivinaEvento {

        /**
         * The striking player; the stance holder arrives as forma and is exposed through jogador()
         * by the base class.
         */
        private final ServerPlayer golpe;
        private final boolean posturaVenceu;
        /**
         * fracao and both point values are stored raw; the constructor checks neither a range for
         * fracao nor any relation between it and the two point totals.
         */
        private final double fracao;
        private final double pontosPostura;
        private final double pontosGolpe;

        public Choque(ServerPlayer forma, ServerPlayer golpe, boolean posturaVenceu,
                      double fracao, double pontosPostura, double pontosGolpe) {
            super(forma, "calmaria_ultimate");
            this.golpe = golpe;
            this.posturaVenceu = posturaVenceu;
            this.fracao = fracao;
            this.pontosPostura = pontosPostura;
            this.pontosGolpe = pontosGolpe;
        }

        public ServerPlayer golpe() {
            return this.golpe;
        }

        public boolean posturaVenceu() {
            return this.posturaVenceu;
        }

        public double fracao() {
            return this.fracao;
        }

        public double pontosPostura() {
            return this.pontosPostura;
        }

        public double pontosGolpe() {
            return this.pontosGolpe;
        }
    }

    public static final class AtoDivino extends UltimateDivinaEvento {

        private final BigDecimal extra;
        private final boolean aperto;

        public AtoDivino(ServerPlayer jogador, String tecnica, BigDecimal extra, boolean aperto) {
            super(jogador, tecnica);
            // A null extra becomes BigDecimal.ZERO, so listeners can add it without a null check,
            // but a missing extra and a zero one look the same.
            this.extra = extra == null ? BigDecimal.ZERO : extra;
            this.aperto = aperto;
        }

        public BigDecimal extra() {
            return this.extra;
        }

        public boolean aperto() {
            return this.aperto;
        }
    }

    public static final class EfeitoQueFica extends UltimateDivinaEvento {
        private final String gancho;
        private final String resultado;
        private final long duracaoMs;

        /**
         * duracaoMs comes before resultado in the parameter list, unlike the field order, so
         * callers must keep that argument order.
         */
        public EfeitoQueFica(ServerPlayer jogador, String tecnica, String gancho,
                             long duracaoMs, String resultado) {
            super(jogador, tecnica);
            // Unlike the technique in the base class, gancho and resultado are kept as given and
            // may be null.
            this.gancho = gancho;
            this.duracaoMs = duracaoMs;
            this.resultado = resultado;
        }

        public String gancho() {
            return this.gancho;
        }

        public long duracaoMs() {
            return this.duracaoMs;
        }

        public String resultado() {
            return this.resultado;
        }
    }
}
