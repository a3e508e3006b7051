package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sinais de acao do jogador que alimentam o encontro com o boss.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
final class AcaoJogador {
    private AcaoJogador() {
    }

    /** Se a acao de combate conta como ataque. */
    static boolean ehAtaque(ChampionsCombatActionC2S.Action acao) {
        // A null action counts as no attack, since a switch on a null enum throws
        // NullPointerException.
        if (acao == null) return false;
        return switch (acao) {
            case FLOW_START, GRAB_ATTEMPT, GRAB_STRIKE, THROW_START, PURSUIT, PURSUIT_RUSH, PURSUIT_VANISH -> true;
            default -> false;
        };
    }

    /** Repassa o dash ao encontro, so com os bosses ligados e se o evento nao foi cancelado. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dash(DMZEvent.PlayerDashEvent e) {
        if (!BossesChave.ligada()) return;
        // LOWEST priority runs after the other listeners, so this check sees their final cancel
        // decision.
        if (e.isCanceled()) return;
        EncontroPublico.acaoJogador(e.getPlayer(), "dash");
    }
}
