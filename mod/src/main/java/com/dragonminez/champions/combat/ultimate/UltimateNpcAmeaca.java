package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.fight.ameaca.AmeacaResultado;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ultimate de NPC vai pela {@link AmeacaApi}: fecha a ameaca antiga do NPC, abre uma nova para
 * esta investida e, so no {@code PERFEITO}, forca a esquiva do jogador alvo por
 * {@link ZanzokenDefense#contraAmeaca}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimateNpcAmeaca {

    private UltimateNpcAmeaca() {
    }

    /**
     * One open threat per NPC: the AmeacaApi id, the NPC itself, and the server tick at which the
     * attack fires.
     */
    private record Aberta(int id, Mob npc, long disparo) {
    }

    /**
     * Keyed by NPC UUID. abrir closes the previous entry before putting a new one, so each NPC has
     * at most one open threat.
     */
    private static final Map<UUID, Aberta> POR_NPC = new HashMap<>();

    /** Tick absoluto no relogio da ameaca em que a investida chega, escalado pelos
     *  {@code passosMedios()} do relogio; recalculado a cada tick do servidor. */
    private static long contatoPrevisto(Mob npc, long disparo) {
        // Remaining server ticks until the attack fires, at least 1, so a disparo that is now or
        // past still predicts contact one step ahead. Example: disparo 100 at time 96 gives 4, and
        // with passosMedios 2.5 contact is agora() + 10.
        long faltam = Math.max(1L, disparo - npc.m_9236_().m_46467_());
        return AmeacaRelogio.agora() + Math.max(1L,
                Math.round(faltam * AmeacaRelogio.passosMedios()));
    }

    public static void abrir(Mob npc, LivingEntity alvo, long ticksAteDisparo) {
        if (npc == null || alvo == null || npc.m_9236_().m_5776_()) {
            return;
        }
        // Closes the NPC's earlier threat first, so its id is not left open in the API when the
        // entry is replaced.
        fechar(npc, "nova");
        try {
            // A ticksAteDisparo of 0 or less is raised to 1.
            long disparo = npc.m_9236_().m_46467_() + Math.max(1L, ticksAteDisparo);
            int id = AmeacaApi.abrir(npc, alvo, AmeacaTipo.ULTIMATE,
                    contatoPrevisto(npc, disparo),
                    UltimatePvpServico.config().perfectWindowTicks());
            // Only positive ids are stored. Any other id leaves the NPC with no entry, so there is
            // nothing to resolve or close later.
            if (id > 0) {
                POR_NPC.put(npc.m_20148_(), new Aberta(id, npc, disparo));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Falha da API de ameaca e ignorada.
        }
    }

    /**
     * Retorna {@code true} so com PERFEITO: aquele hit foi desviado.
     * Qualquer outro resultado, ou nenhuma ameaca aberta, retorna {@code false}.
     */
    public static boolean esquivou(Mob npc, LivingEntity alvo) {
        // The entry is removed before resolving, so each threat resolves at most once and a second
        // call returns false.
        Aberta a = npc == null ? null : POR_NPC.remove(npc.m_20148_());
        if (a == null) {
            return false;
        }
        try {
            var r = AmeacaApi.resolver(a.id(), AmeacaRelogio.agora());
            if (r != AmeacaResultado.PERFEITO) {
                return false;
            }
            // Forca a esquiva do jogador alvo quando a defesa dele ainda nao esta ativa.
            if (alvo instanceof ServerPlayer victim && !ZanzokenDefense.active(victim)) {
                ZanzokenDefense.contraAmeaca(victim, npc, victim.m_20182_(), true);
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static void fechar(Mob npc, String motivo) {
        Aberta a = npc == null ? null : POR_NPC.remove(npc.m_20148_());
        if (a == null) {
            return;
        }
        try {
            AmeacaApi.fechar(a.id(), motivo);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || POR_NPC.isEmpty()) {
            return;
        }
        // Iterates over a copy because fechar removes entries from POR_NPC inside the loop.
        for (Aberta a : new ArrayList<>(POR_NPC.values())) {
            try {
                if (a.npc().m_213877_() || !a.npc().m_6084_()) {
                    fechar(a.npc(), "npc_saiu");
                    continue;
                }
                AmeacaApi.atualizar(a.id(), contatoPrevisto(a.npc(), a.disparo()));
            } catch (RuntimeException | LinkageError ignorado) {
                // On failure the entry is dropped without calling AmeacaApi.fechar.
                POR_NPC.remove(a.npc().m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void morte(LivingDeathEvent event) {
        if (event.getEntity() instanceof Mob m && !m.m_9236_().m_5776_()) {
            fechar(m, "npc_morto");
        }
    }

    @SubscribeEvent
    public static void saiu(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Mob m && !event.getLevel().m_5776_()) {
            fechar(m, "npc_saiu");
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppingEvent event) {
        // Drops every entry without closing any of them in the API.
        POR_NPC.clear();
    }
}
