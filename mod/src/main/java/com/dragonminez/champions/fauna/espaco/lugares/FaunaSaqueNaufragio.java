/*
 * Runs the player command that loots the nearest shipwreck. The handler calls saquear, shows the
 * player the text "fauna.saque." plus the returned key, and reports 1 only for "ok". saquear gates
 * on the hermit species and the player's state, then finds the closest FaunaNaufragios place
 * within range. It refuses if a nearby wreck hermit is in a phase other than 2 or 3, and otherwise
 * hands the place and a deadline to FaunaPremios.saquear.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.FaunaGrupo;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.comportamento.ErmitaoRegra;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.dragonminez.champions.fauna.espaco.premios.FaunaPremios;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saque de naufragio por comando: usa o naufragio mais perto do jogador, desde que nenhum ermitao ativo esteja por perto.
 * O limite de saques vale ate a proxima segunda-feira. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaSaqueNaufragio {
    private FaunaSaqueNaufragio() {
    }

    /**
     * Config section that saquear reads for both the radius and the per-account limit.
     */
    private static final String SECAO = "naufragios";
    /**
     * Only hermit groups whose lugarId starts with this prefix can block looting.
     */
    private static final String PREFIXO = "naufragio:";
    /** Distancia de saque, em blocos. */
    private static final double RAIO = 32;
    /** Saques por conta por dia (padrao). */
    private static final int MAXIMO_DIA = 20;

    /**
     * Writes the default radius and limit under the same key names that saquear reads.
     */
    static void padroes(JsonObject json) {
        json.addProperty("saque_raio", RAIO);
        json.addProperty("saque_por_conta_dia", MAXIMO_DIA);
    }

    /** Registra "/fauna saquear". */
    @SubscribeEvent
    public static void registrarSaque(RegisterCommandsEvent evento) {
        evento.getDispatcher().register(Commands.m_82127_("fauna")
                .then(Commands.m_82127_("saquear")
                        .executes(contexto -> {
                            ServerPlayer jogador = contexto.getSource().m_81375_();
                            String resultado = saquear(jogador);
                            jogador.m_213846_(Component.m_237115_("fauna.saque." + resultado));
                            // A non-"ok" result still sends its message, but it counts as a failed
                            // command.
                            return "ok".equals(resultado) ? 1 : 0;
                        })));
    }

    private static String saquear(ServerPlayer jogador) {
        // A failed gate returns "indisponivel" before any search. One gate fails when the player's
        // level is not FaunaEspacoServico.espaco().
        if (!FaunaEspacoChave.habilitada(Especies.ERMITAO)
                || jogador.m_284548_() != FaunaEspacoServico.espaco() || jogador.m_5833_() || !jogador.m_6084_()) {
            return "indisponivel";
        }
        // The configured radius is clamped to 1..128 blocks, so 200 becomes 128 and 0 becomes 1.
        double raio = Math.max(1, Math.min(128, FaunaEspacoConfig.numero(SECAO, "saque_raio", RAIO)));
        long agora = System.currentTimeMillis();
        // naufragio mais perto do jogador.
        LugarFauna.Lugar livre = null;
        // Starts at radius squared so only places within range qualify. Because the test is <=, a
        // later place at equal distance replaces an earlier one.
        double menorD2 = raio * raio;
        for (LugarFauna lugares : FaunaEspaco.lugares()) {
            if (!(lugares instanceof FaunaNaufragios)) {
                continue;
            }
            for (LugarFauna.Lugar lugar : lugares.lista(jogador.m_284548_(), jogador.m_20185_(), jogador.m_20186_(),
                    jogador.m_20189_(), raio, agora)) {
                double d2 = jogador.m_20275_(lugar.x(), lugar.y(), lugar.z());
                if (d2 <= menorD2) {
                    menorD2 = d2;
                    livre = lugar;
                }
            }
        }

        Materializador motor = FaunaEspacoServico.materializador();
        if (motor != null) {
            for (FaunaGrupo grupo : motor.grupos()) {
                if (grupo.nivel() != jogador.m_284548_()
                        || grupo.especie() != Especies.ERMITAO
                        || !grupo.lugarId().startsWith(PREFIXO)) {
                    continue;
                }
                for (Mob corpo : grupo.corpos()) {
                    // menorD2 now holds the nearest wreck's squared distance, or radius squared if
                    // none was found. A hermit blocks looting only if it is at least that close.
                    if (corpo instanceof FaunaEspacoEntity ermit && ermit.m_6084_() && !ermit.m_213877_()
                            && !(jogador.m_20280_(ermit) > menorD2)
                            && ermit.regra() instanceof ErmitaoRegra r
                            && r.fase() != 2 && r.fase() != 3) {
                        // The first qualifying hermit is notified and the search stops. This runs
                        // before the empty-wreck check, so "ocupado" can come back even when no
                        // wreck is in range.
                        ErmitaoRegra.mexeram(ermit, jogador);
                        return "ocupado";
                    }
                }
            }
        }
        if (livre == null) {
            return "indisponivel";
        }
        ZoneId fuso = FonteGradeELugares.fuso();
        // The deadline is the start of the next Monday in the configured zone. next() is strictly
        // after today, so on a Monday it is seven days ahead, and on a Sunday it is one.
        long fim = Instant.ofEpochMilli(agora).atZone(fuso).toLocalDate()
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .atStartOfDay(fuso).toInstant().toEpochMilli();
        // The limit is clamped to 0..1000, so a configured 5000 becomes 1000.
        int maximo = (int) Math.max(0L, Math.min(1000L,
                FaunaEspacoConfig.inteiro(SECAO, "saque_por_conta_dia", MAXIMO_DIA)));
        return FaunaPremios.saquear(jogador, livre.id(), "naufragio", fim, Porte.MEDIA, maximo);
    }

}
