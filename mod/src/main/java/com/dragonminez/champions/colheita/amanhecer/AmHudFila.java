package com.dragonminez.champions.colheita.amanhecer;

/**
 * Fila de prioridades do HUD - função pura, sem depender de Minecraft.
 *
 * Ordem de prioridade:
 *   qte, janela, cartao, premios, resultado, pedido
 *
 * Todas as escalas saem multiplicativas (um fator 0..1 por parte).
 */
public final class AmHudFila {

    private AmHudFila() {
    }

    /** Ordem de prioridade (menor índice = mais importante). */
    public static final String[] ORDEM = {"qte", "janela", "cartao", "premios", "resultado", "pedido"};

    /**
     * Quais canais estão vivos nesta frame, se há impacto, e o puxão (0..1) que recua tudo junto.
     */
    public record Q(boolean qte, boolean janela, boolean cartao, boolean premios, boolean resultado,
                    boolean pedido, boolean impacto, double puxao) {
        boolean tem(String n) {
            return switch (n) {
                case "qte" -> qte;
                case "janela" -> janela;
                case "cartao" -> cartao;
                case "premios" -> premios;
                case "resultado" -> resultado;
                // Any name other than the five listed reads pedido's flag.
                default -> pedido;
            };
        }
    }

    /**
     * Multiplicadores de visibilidade por grupo. Cada um é um fator 0..1 aplicado multiplicativamente.
     */
    public record Fila(String primario, boolean urgente, double status, boolean semTopo, double legenda,
                       double primarioK, double selo, double pedido, double pessoal) {
        public static final Fila NADA =
                new Fila(null, false, 1, false, 1, 1, 1, 0, 1);
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }

    /** Calcula a fila. qte/janela são urgentes; o canal vivo mais prioritário vira o primário. */
    public static Fila fila(Q q) {
        var primario = (String) null;
        // The first live channel in ORDEM wins. If none is live, primario stays null, and with no
        // impact and zero puxao the result equals NADA.
        for (var n : ORDEM) if (q.tem(n)) {
            primario = n;
            break;
        }
        var urgente = "qte".equals(primario) || "janela".equals(primario);

        // puxão (NaN conta como 0) recua todas as partes juntas até 15%; o impacto reduz as partes a 15%.
        var puxao = clamp(Double.isNaN(q.puxao()) ? 0 : q.puxao(), 0, 1);
        // puxao=1 leaves every part at 0.15.
        var px = 1 - 0.85 * puxao;
        var baseImp = q.impacto() ? 0.15 : 1.0;
        var primNaoPedido = primario != null && !"pedido".equals(primario);

        // status recua sob impacto ou quando há um primário que não é o pedido.
        var status = (q.impacto() ? 0.15 : primNaoPedido ? 0.5 : 1.0) * px;
        var legenda = baseImp * (urgente ? 0.2 : ("cartao".equals(primario) || "premios".equals(primario)
                || "resultado".equals(primario)) ? 0.3 : 1.0) * px;
        var primarioK = baseImp * px;
        // Urgent channels hide the selo completely.
        var selo = urgente ? 0 : baseImp * (primNaoPedido ? 0.5 : 1.0) * px;
        var pedido = "pedido".equals(primario) ? baseImp * px : 0;
        // pessoal some enquanto houver prêmios.
        return new Fila(primario, urgente, status, q.cartao(), legenda, primarioK, selo, pedido,
                q.premios() ? 0 : baseImp * px);
    }
}
