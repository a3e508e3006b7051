package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRajadaVagas;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.servidor.dados.DsRajadaNpc;
import com.google.gson.JsonObject;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controle das rajadas de NPC nas corridas LAST_STAND: lê a config de rajada da corrida e,
 * quando ela limita, reparte as vagas de rajadas simultâneas por corrida.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DsRajadaServico {

    /**
     * One slot table for every run, keyed by run id. Only aoParar empties it as a whole.
     */
    private static final DsRajadaVagas VAGAS = new DsRajadaVagas();

    /**
     * Single-entry cache shared by all runs. When runs with different JSON objects alternate, each
     * call parses again.
     */
    private static JsonObject ultimoBruto;
    private static DsRajadaNpc ultimaConfig = DsRajadaNpc.PADRAO;

    private DsRajadaServico() {
    }

    /**
     * A corrida LAST_STAND a que a entidade pertence. {@code null} para entidade nula, jogador,
     * lado cliente, entidade sem corrida ou corrida de outro sistema.
     */
    @Nullable
    public static DsCorrida corridaLs(@Nullable Entity entidade) {
        // Players and client-side entities never count toward a run, so they are never limited.
        if (entidade == null || entidade instanceof Player || entidade.m_9236_().m_5776_()) return null;
        DsCorrida corrida = DsService.corridaDaEntidade(entidade);
        if (corrida == null || corrida.sistema() != DsSistema.LAST_STAND) return null;
        return corrida;
    }

    /** A config de rajada da corrida a que a entidade pertence, ou {@code null} se não houver ou estiver inativa. */
    @Nullable
    public static DsRajadaNpc para(@Nullable Entity dono) {
        DsCorrida corrida = corridaLs(dono);
        if (corrida == null) return null;
        DsRajadaNpc config = config(corrida);
        return config.ativo() ? config : null;
    }

    /** {@code true} se a entidade pode começar uma rajada agora (consulta, sem prender vaga). */
    public static boolean vagaLivre(@Nullable Entity npc, long agora) {
        DsCorrida corrida = corridaLs(npc);
        // An entity outside a LAST_STAND run is always free to start.
        if (corrida == null) return true;
        DsRajadaNpc config = config(corrida);
        return !config.limitaVez() || VAGAS.livre(corrida.id(), config.maxRajadasSimultaneas(), agora);
    }

    /** Prende a vaga do dono. */
    public static boolean ocupar(@Nullable Entity npc, long agora) {
        DsCorrida corrida = corridaLs(npc);
        // Outside a LAST_STAND run, or when the config does not limit, this succeeds without
        // taking a slot.
        if (corrida == null) return true;
        DsRajadaNpc config = config(corrida);
        return !config.limitaVez()
                || VAGAS.ocupar(corrida.id(), npc.m_20148_(), config.maxRajadasSimultaneas(), agora);
    }

    /** O dono saiu da rajada; libera a vaga dele. */
    public static void liberar(@Nullable UUID dono) {
        // A null owner is ignored. With no slots held anywhere, the lookup is skipped.
        if (dono != null && VAGAS.total() > 0) VAGAS.liberar(dono);
    }

    // a config lida é guardada enquanto o JSON bruto for o mesmo objeto
    private static DsRajadaNpc config(DsCorrida corrida) {
        JsonObject bruto = corrida.retrato() == null || corrida.retrato().geral() == null
                ? null : corrida.retrato().geral().bruto();
        if (bruto == null) return DsRajadaNpc.PADRAO;
        // The comparison is by reference. A new object with equal content is parsed again, and
        // edits made in place to the same object are not seen.
        if (bruto != ultimoBruto) {
            ultimaConfig = DsRajadaNpc.de(bruto);
            ultimoBruto = bruto;
        }
        return ultimaConfig;
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent evt) {
        // Slots and the cache are dropped so a later server start in the same JVM begins from the
        // defaults.
        VAGAS.limpar();
        ultimoBruto = null;
        ultimaConfig = DsRajadaNpc.PADRAO;
    }
}
