package com.dragonminez.champions.api.bosses;

import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import net.minecraft.world.entity.LivingEntity;

/** Entrada pública dos bosses: o callback do servidor (pagamento, fim, menu) e consultas de luta. */
public final class ChampionsBossesApi {

    private ChampionsBossesApi() {
    }

    /** O que o servidor faz fora dos bosses: pagar a recompensa, registrar o fim e abrir telas. */
    public interface Callback {

        /** Paga a recompensa; "ok" quando pagou, "offline" sem o jogador, senão o motivo. */
        String pagar(String nome, String uuid, String chave, String categoria, String bossId,
                     String medalha, int golpes, int posicao);

        void fim(String eventoId, String categoria, String bossId, String planeta, boolean vitoria);

        void abrirMenu(String aba);
    }

    /** Fere a postura do boss a que o corpo pertence; false quando nenhuma luta aceita. */
    public static boolean ferirPostura(LivingEntity corpo, double frio, String chave) {
        return corpo != null && ContaServidor.ferirPostura(corpo, frio, chave);
    }

    /** O corpo é de um boss que está no aviso de um golpe. */
    public static boolean noAviso(LivingEntity corpo) {
        EventoBoss ev = corpo == null ? null : BossesServico.doCorpo(corpo);
        if (ev == null) return false;
        for (EventoBoss.Frente f : ev.frentes.values()) {
            if (f.corpo == corpo) return f.noAviso;
        }
        return false;
    }

    /** Liga a marca do Rastro no planeta até {@code ateMs} (epoch); false se recusada. */
    public static boolean rastroPlaneta(String planeta, long ateMs) {
        return BossesServico.rastroPlaneta(planeta, ateMs);
    }
}
