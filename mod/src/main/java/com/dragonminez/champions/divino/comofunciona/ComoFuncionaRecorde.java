package com.dragonminez.champions.divino.comofunciona;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * O recorde de cada jogador na forma divina, por raca: o maior tempo seguido na forma e quantas
 * vezes entrou nela. Fica nos dados persistentes do jogador.
 */
public final class ComoFuncionaRecorde {

    static final String CHAVE = "dmz_comofunciona_recorde";

    private ComoFuncionaRecorde() {}

    /** Maior tempo (ms) e vezes; 0 e 0 sem registro. */
    public record Recorde(long maiorMs, int vezes) {}

    public static Recorde ler(ServerPlayer p, String raca) {
        if (p == null || raca == null || raca.isEmpty()) return new Recorde(0L, 0);
        CompoundTag todos = p.getPersistentData().m_128469_(CHAVE);
        CompoundTag r = todos.m_128469_(raca);
        return new Recorde(Math.max(0L, r.m_128454_("maiorMs")), Math.max(0, r.m_128451_("vezes")));
    }

    /** Conta uma passagem pela forma que durou {@code duracaoMs}. */
    public static void registrar(ServerPlayer p, String raca, long duracaoMs) {
        if (p == null || raca == null || raca.isEmpty()) return;
        CompoundTag dados = p.getPersistentData();
        CompoundTag todos = dados.m_128469_(CHAVE);
        CompoundTag r = todos.m_128469_(raca);
        r.m_128356_("maiorMs", Math.max(r.m_128454_("maiorMs"), Math.max(0L, duracaoMs)));
        r.m_128405_("vezes", r.m_128451_("vezes") + 1);
        todos.m_128365_(raca, r);
        dados.m_128365_(CHAVE, todos);
    }
}
