package com.dragonminez.champions.divino.patamar2;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.LadoGolpe;

import java.util.List;
import java.util.UUID;

/// Os dados de entrada e os pedidos de efeito dos ganchos do patamar 2.
public final class GanchosII {

    private GanchosII() {
    }

    /// Motivo de recusa quando não há gancho.
    public static final String SEM_GANCHO = "sem_gancho";
    /// Motivo de recusa por teto.
    public static final String TETO = "teto";

    /// EMENDA: elo, tempo dentro da janela, janela, ping e instante de chegada.
    public record Emenda(int elo, int noJanelaMs, int janelaMs, int pingMs, long chegouMs, boolean tiroDeBraco) {
    }

    /// FINTA: golpe, antecipação e instante de chegada.
    public record Finta(String golpe, int antecipacaoMs, long chegouMs) {
    }

    /// Reação do alvo.
    public enum Reacao {
        GUARDA,
        ESQUIVA,
        GOLPE_INICIO,
        GOLPE_ERROU
    }

    public record ReacaoAlvo(UUID alvo, Reacao reacao, boolean jogador, long emMs) {}

    public enum Categoria { GOLPE, GOLPE_FORTE, TECNICA, DASH, TELEPORTE }

    public record TecnicaUsada(UUID alvo, Categoria categoria, String id, boolean jogador, long emMs) {}

    /// Golpe vindo de um atacante contra uma vítima.
    public record GolpeVindo(UUID atacante, UUID vitima, boolean jogador, boolean ultimate, long emMs) {
    }

    /// Pedido de duplos.
    public record DuploPedido(ContextoDivino.Posicao onde, double fracaoDano, int golpes, int golpesForte,
                              long duracaoMs, int atrasoMs, String id) {
    }

    /// Pedido de projétil.
    public record ProjetilPedido(UUID alvo, double mult, double velocidade, double curva, long minaMs,
                                 boolean orbita, String visual, String id) {
    }

    /// Pedido de laço, até uma entidade ou até um ponto.
    public record LacoPedido(UUID de, UUID paraEntidade, ContextoDivino.Posicao paraPonto, boolean entreInimigos,
                             double arrebentaBlocos, long duracaoMs, String id) {
    }

    /// Pedido de zona entre dois pontos, com raio, duração e tipo.
    public record ZonaPedido(ContextoDivino.Posicao inicio, ContextoDivino.Posicao fim, double raio, long duracaoMs,
                             String tipo, String id) {
    }

    /// Graça emprestada a um aliado.
    public record GracaEmprestada(UUID aliado, String raca, long duracaoMs, String id) {
    }

    /// Pedido de quique entre alvos.
    public record QuiquePedido(UUID alvo, double alcance, double salto, int quiques, int alvos, double raio) {
    }

    /// Impacto de um trajeto.
    public record Impacto(UUID alvo, boolean jogador, ContextoDivino.Posicao ponto, ContextoDivino.Posicao de,
                          int quiques, LadoGolpe lado) {
    }

    /// Trajeto resolvido: motivo de recusa (vazio quando saiu), pontos, impactos e quiques.
    public record Trajeto(String recusa, List<ContextoDivino.Posicao> pontos, List<Impacto> impactos, int quiques) {
        /**
         * Null recusa becomes "". The lists are copied into immutable ones, so later changes to
         * the caller's lists do not leak in. List.copyOf throws on null elements.
         */
        public Trajeto {
            recusa = recusa == null ? "" : recusa;
            pontos = pontos == null ? List.of() : List.copyOf(pontos);
            impactos = impactos == null ? List.of() : List.copyOf(impactos);
        }

        /**
         * The motive must be non-empty. Null or "" is normalised to "", and saiu() would then
         * report true.
         */
        public static Trajeto recusado(String motivo) {
            return new Trajeto(motivo, List.of(), List.of(), 0);
        }

        /**
         * An empty recusa is the only thing that means the trajectory went out.
         */
        public boolean saiu() {
            return recusa.isEmpty();
        }
    }
}
