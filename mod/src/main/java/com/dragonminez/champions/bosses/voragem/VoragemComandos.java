/*
 * Registers the "admvoragem barra <porcento>" command only when the system property
 * dragonminez.champions.vigilia.prova is true, with a requirement check on the command source. The
 * command sets the health of each running event whose bossId is "voragem" to the given percentage
 * of its maximum, and reports the status text back to the source.
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VoragemComandos {

    private VoragemComandos() {}

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        // Boolean.getBoolean reads a JVM system property, so without it the command is never
        // registered.
        if (!Boolean.getBoolean("dragonminez.champions.vigilia.prova")) {
            return;
        }
        evento.getDispatcher().register(
                Commands.m_82127_("admvoragem")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("barra")
                                .then(Commands.m_82129_("porcento", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> {
                                            double fator = IntegerArgumentType.getInteger(ctx, "porcento") / 100.0D;
                                            String status = barra(fator);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("[voragem] barra: " + status), true);
                                            // The command result is 1 only when barra reports
                                            // success.
                                            return status.startsWith("ok") ? 1 : 0;
                                        }))));
    }

    /**
     * Events without a positive vidaMax are skipped; the fraction is clamped to [0.001, 1], so
     * health is never set to zero, and 50% of a vidaMax of 2000 gives 1000.
     */
    static String barra(double fator) {
        // When the key is off, no event is changed.
        if (!BossesChave.ligada()) {
            return "a chave dos bosses está desligada";
        }
        int n = 0;
        for (EventoBoss ev : BossesServico.eventos()) {
            if (!"voragem".equals(ev.bossId)) {
                continue;
            }
            if (ev.vidaMax <= 0.0D) {
                continue;
            }
            ev.vida = Math.max(0.001D, Math.min(1.0D, fator)) * ev.vidaMax;
            n++;
        }
        if (n == 0) {
            return "nenhuma Voragem em andamento";
        }
        return "ok " + Math.round(fator * 100.0D) + "% em " + n + " evento(s)";
    }
}
