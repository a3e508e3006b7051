/*
 * Builds quest objective text on the client and adds a mastery hint to use-gift objectives while
 * the divine race's gift is still locked by mastery. texto takes the first non-null line from the
 * dragon scene hint, then dica, then the standard objective describer.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.KitDivino;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.servidor.DivinoPonteMotor;
import com.dragonminez.champions.dragon.cena.cliente.CenaDragaoCliente;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.objectives.UseGiftObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DivinoMissaoCliente {

    private DivinoMissaoCliente() { }

    public static Component dica(QuestObjective objetivo) {
        // Every failed check, and any exception, returns null so that texto falls through to the
        // next source.
        if (objetivo instanceof UseGiftObjective gift) {
            try {
                DivinoConfig cfg = Divino.atual();
                // Needs an active config with dicaMaestria switched on.
                if (cfg == null || !cfg.ativo || !cfg.dicaMaestria) return null;
                Minecraft mc = Minecraft.m_91087_();
                StatsData stats = mc.f_91074_ == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
                RacaDivina raca = DivinoFormas.racaDe(stats);
                // Requires a divine race for the local player in which the player has already
                // ascended.
                if (raca == null || !DivinoFormas.ascendido(stats, raca)) return null;
                // A blank gift id matches any race; otherwise it must equal the race id, ignoring
                // case.
                if (!gift.getGift().isBlank() && !gift.getGift().equalsIgnoreCase(raca.id)) return null;

                if (!DivinoPonteMotor.domDisponivel(cfg, raca)) return null;
                double mestria = stats.getCharacter().getFormMasteries().getMastery(raca.grupo, raca.forma);
                // The hint appears only while domTravado reports the gift locked at the current
                // mastery, given the steps derived from the reward choices.
                if (!KitDivino.domTravado(mestria, cfg, DivinoFormas.degraus(stats.getPlayerQuestData().getRewardChoices()))) return null;
                // The arguments are current mastery rounded down, required mastery rounded up and
                // the objective's count; e.g. 41.7 of 50.2 gives 41 and 51.
                return Component.m_237110_("dmz.quest.use_gift.obj_maestria",
                    (int) Math.floor(mestria), (int) Math.ceil(cfg.maestriaDom), gift.getCount());
            } catch (RuntimeException | LinkageError exc) {
                return null;
            }
        }
        return null;
    }

    public static String texto(QuestObjective objetivo) {
        Component linha = CenaDragaoCliente.dica(objetivo);
        if (linha == null) linha = dica(objetivo);
        // The describer's result is used directly, so getString relies on it being non-null.
        if (linha == null) linha = QuestTextFormatter.describeObjective(objetivo);
        return linha.getString();
    }
}
