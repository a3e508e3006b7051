package com.dragonminez.champions.linhagem;

import net.minecraft.server.level.ServerPlayer;

/**
 * Porta do dash do jogador para a Árvore das Raças; delega ao {@link LinhagemServico}.
 */
public final class LinhagemDash {

    /**
     * Resultado do dash em voo: Ki, fator de distância, recusa e se foi o extra.
     */
    public record Voo(int ki, double fatorDistancia, boolean recusado, boolean extra) {
    }

    private LinhagemDash() {
    }

    /**
     * Consulta o extra de dash em voo da linhagem; {@code false} sem jogador.
     */
    public static boolean extraNoVoo(ServerPlayer p, float lateral, float frente) {
        // Without a player the service is never consulted.
        return p != null && LinhagemServico.dashExtra(p, true, lateral, frente);
    }

    /**
     * Aplica a linhagem ao dash em voo, sem passo nem redirecionamento, e devolve o resultado; sem jogador, devolve o Ki
     * informado e a distância cheia.
     */
    public static Voo aoDashVoo(ServerPlayer p, float lateral, float frente,
                                double distancia, int ki) {
        if (p == null) {
            // A negative Ki cost is reported as 0 here and below.
            return new Voo(Math.max(0, ki), 1.0d, false, false);
        }
        Dash d = LinhagemServico.dash(p, false, true, lateral, frente, distancia,
                ki, 0);
        // Flight dashes take no step and no redirection, so these are cleared on the returned Dash
        // before its values are read.
        d.passo = 0.0d;
        d.novaDirecao = null;
        d.redirecionar = false;
        return new Voo(Math.max(0, d.ki),
                distancia > 0.0d ? d.distancia / distancia : 1.0d,
                d.recusado, d.extra);
    }

    /** Confirma o dash em voo; devolve se foi o extra. */
    public static boolean dashVooFeito(ServerPlayer p) {
        if (p == null) return false;
        // Confirmation runs first, and the extra flag is read only after it.
        LinhagemServico.dashFeito(p);
        return LinhagemServico.dashFoiExtra(p);
    }

    /** Cancela o dash em voo pendente. */
    public static void dashVooCancelado(ServerPlayer p) {
        LinhagemServico.dashCancelado(p);
    }
}
