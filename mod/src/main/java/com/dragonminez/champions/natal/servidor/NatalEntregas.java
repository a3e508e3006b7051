package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.eventoaovivo.servidor.EvCore;
import com.dragonminez.champions.natal.comum.NatalEstado;
import com.dragonminez.champions.natal.comum.NatalMotor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Despacho das recompensas pendentes para jogadores online. Cosméticos vão pelo EventoAoVivo
// ("core_ausente" → fica na fila); o resto, pelo comando de prêmio configurado.
public final class NatalEntregas {
    private NatalEntregas() {}

    public static volatile String comandoPremio = "";
    // Falhas por entrega. Com 5 ou mais, a entrega deixa de ser tentada até reenviar().
    static final Map<String, Integer> FALHAS = new HashMap<>();

    static void despachar(MinecraftServer server, NatalMotor motor) {
        if (motor.estado().entregas.isEmpty()) return;
        // Iterates a copy because entregue changes the list during the loop.
        for (NatalEstado.Entrega e : List.copyOf(motor.estado().entregas)) {
            ServerPlayer alvo;
            try {
                alvo = server.m_6846_().m_11259_(UUID.fromString(e.uuid));
            } catch (IllegalArgumentException invalido) {
                // An invalid uuid is skipped without counting a failure.
                continue;
            }
            if (alvo != null) uma(server, motor, alvo, e);
        }
    }

    static void despacharDe(ServerPlayer sp, NatalMotor motor) {
        for (NatalEstado.Entrega e : motor.entregasDe(sp.m_20149_())) uma(sp.f_8924_, motor, sp, e);
    }

    static void uma(MinecraftServer server, NatalMotor motor, ServerPlayer sp, NatalEstado.Entrega e) {
        // limite de tentativas
        if (FALHAS.getOrDefault(e.id, 0) >= 5) return;
        String erro = pagar(server, sp, e);
        if (erro.isEmpty()) {
            motor.entregue(e.id);
            NatalServico.LOG.info("[Natal] entrega {} ({} {} x{}) para {}", e.id, e.tipo, e.ref, e.qtd,
                    sp.m_36316_().getName());
        } else if (!"espera".equals(erro)) {
            int n = FALHAS.merge(e.id, 1, Integer::sum);
            NatalServico.LOG.warn("[Natal] entrega {} para {} falhou ({}), tentativa {}",
                    e.id, sp.m_36316_().getName(), erro, n);
        }
        // 'espera' não gasta tentativa
    }

    // Devolve "" se entregou; "espera" se tem de esperar; qualquer outra coisa é erro.
    static String pagar(MinecraftServer server, ServerPlayer sp, NatalEstado.Entrega e) {
        if ("cosmetico".equals(e.tipo)) {
            String r;
            try {
                r = EvCore.concederCosmetico(sp.m_20148_(), e.ref);
            } catch (RuntimeException | LinkageError ex) {
                r = ex.toString();
            }
            // core_ausente maps to "espera", so the reward stays queued with no attempt spent.
            return "core_ausente".equals(r) ? "espera" : r;
        }
        String cmd = comandoPremio;
        if (cmd == null || cmd.isBlank()) return "espera"; // sem comando configurado, fica guardado
        String linha = cmd.replace("{jogador}", sp.m_36316_().getName())
                .replace("{uuid}", sp.m_20149_()).replace("{tipo}", e.tipo)
                .replace("{ref}", e.ref.isEmpty() ? "-" : e.ref)
                .replace("{qtd}", Long.toString(e.qtd)).replace("{id}", e.id);
        if (linha.startsWith("/")) linha = linha.substring(1);
        try {
            int r = server.m_129892_().m_230957_(server.m_129893_().m_81324_(), linha);
            // Only a result above 0 counts as delivered.
            return r > 0 ? "" : "comando_falhou";
        } catch (RuntimeException ex) {
            return ex.toString();
        }
    }

    // Zera os contadores de falha para que as entregas sejam tentadas de novo.
    public static void reenviar() {
        FALHAS.clear();
    }
}
