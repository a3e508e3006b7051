/*
 * Persists per world the migration period, the adults declared lost in it, and each account's
 * accumulated escort time. Callers fetch it with de and reset it with avancar at a new period.
 * Each mutator marks the data dirty only when a value changes.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Estado da migração por mundo, persistido. */
final class FaunaMigracaoDados extends SavedData {

    /** Período a que pertence a escolta atual. */
    long periodo = Long.MIN_VALUE;

    /** Adultos já declarados perdidos no período atual. */
    int perdidos;

    /** Tempo acompanhado por conta no período. Chave é o UUID da conta. */
    final Map<UUID, Long> escolta = new HashMap<>();

    static FaunaMigracaoDados de(MinecraftServer servidor) {
        // Loads the stored data under a fixed name, or creates an empty instance on first use.
        return servidor.m_129783_().m_8895_().m_164861_(
                FaunaMigracaoDados::ler, FaunaMigracaoDados::new, "dragonminez_fauna_migracao");
    }

    void avancar(long novoPeriodo) {
        periodo = novoPeriodo;
        perdidos = 0;
        escolta.clear();
        m_77762_();
    }

    void acompanhar(UUID conta, long ms, long maximo) {
        long antes = escolta.getOrDefault(conta, 0L);
        long depois = Math.min(maximo, antes + ms);
        // Time is capped at maximo. For example, 9000 ms plus 2000 ms with a cap of 10000 stores
        // 10000, and the next call returns here without marking anything.
        if (depois == antes) return;
        escolta.put(conta, depois);
        m_77762_(); // o acúmulo precisa sobreviver ao reinício
    }

    void perdeu(int adultos) {
        // Adds one loss per call and never goes past the given adult count.
        if (perdidos >= adultos) return;
        perdidos++;
        m_77762_();
    }

    static FaunaMigracaoDados ler(CompoundTag tag) {
        FaunaMigracaoDados dados = new FaunaMigracaoDados();
        // A missing period stays Long.MIN_VALUE, as in a fresh instance. Negative counts and times
        // read back as zero, and entries without an account UUID are skipped.
        if (tag.m_128441_("periodo")) dados.periodo = tag.m_128454_("periodo");
        dados.perdidos = Math.max(0, tag.m_128451_("perdidos"));
        ListTag contas = tag.m_128437_("escolta", 10);
        for (int i = 0; i < contas.size(); i++) {
            CompoundTag entrada = contas.m_128728_(i);
            if (entrada.m_128403_("conta")) {
                dados.escolta.put(entrada.m_128342_("conta"), Math.max(0L, entrada.m_128454_("ms")));
            }
        }
        return dados;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("periodo", periodo);
        tag.m_128405_("perdidos", perdidos);
        ListTag contas = new ListTag();
        escolta.forEach((conta, ms) -> {
            CompoundTag entrada = new CompoundTag();
            entrada.m_128362_("conta", conta);
            entrada.m_128356_("ms", ms);
            contas.add(entrada);
        });
        tag.m_128365_("escolta", contas);
        return tag;
    }
}
