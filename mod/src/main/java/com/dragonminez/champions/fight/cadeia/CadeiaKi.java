package com.dragonminez.champions.fight.cadeia;

import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.config.LutaChainConfig;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.C2S.KiBlastC2S;

import net.minecraft.server.level.ServerPlayer;

/**
 * O rush de KI da emenda. Reusa o KiBlastC2S e so troca os numeros: dano, custo
 * e vida vem do luta.chain, e o orb sai marcado com a tag cb1_rush_ki.
 */
public final class CadeiaKi {
    private CadeiaKi() {}

    /** null = orb basico. */
    public static KiBlastC2S.Ajuste ajuste(ServerPlayer player, long agora) {
        // Every skip path returns null, and the caller then fires the ordinary orb with its normal
        // numbers.
        LutaChainConfig c = CadeiaServico.cfg();
        if (c == null) return basico(player, "chain off (luta.chain)", -1, false, null);
        if (!c.rushKi()) return basico(player, "rushKi off", -1, false, c);
        // A null player also falls back to the basic orb, but no diagnostic is written.
        if (player == null) return null;
        // so o murro limpo da mao base
        if (!PlayerAttackHelper.punhoBase(player)) {
            return basico(player, "not base fist (weapon, ki weapon, form combo or offhand)", -1, false, c);
        }
        if (FusionControls.fused(player)) return basico(player, "fused", -1, false, c);
        long emenda = CadeiaServico.emendaMs(player, agora);
        boolean vivo = ChampionsMeleeAuthority.comboVivo(player);
        // The server checks the narrower window, with the margin applied inward at both ends.
        if (!CadeiaRegras.naEmendaServidor(emenda, vivo, c)) {
            return basico(player, emenda < 0 ? "no executed hit yet" : "outside the seam", emenda, vivo, c);
        }
        // Damage, cost and life come from the config, and the callback runs only once the orb
        // actually spawns. It reuses the agora and emenda captured when this decision was made.
        return new KiBlastC2S.Ajuste(c.rushKiDamage(), c.rushKiCost(), c.rushKiLifeTicks(),
                orb -> saiu(player, orb, agora, emenda));
    }

    /** Registra no diag por que o rush nao saiu e devolve null (orb basico). */
    private static KiBlastC2S.Ajuste basico(ServerPlayer player, String motivo, long desdeMs, boolean vivo, LutaChainConfig c) {
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "chain rush ki skipped player=%s reason=%s since last hit=%d ms combo alive=%b server seam=[%d, %d] ms",
                    player == null ? "null" : player.m_36316_().getName(), motivo, desdeMs, vivo,
                    c == null ? -1 : c.rushKiFromMs() + c.rushKiMarginMs(),
                    c == null ? -1 : c.rushKiToMs() - c.rushKiMarginMs());
        }
        return null;
    }

    private static void saiu(ServerPlayer player, KiBlastEntity orb, long agora, long emenda) {
        orb.getPersistentData().m_128379_("cb1_rush_ki", true);
        // agenda a cadencia do melee da mao atual a partir deste disparo
        long ms = MeleeCadence.intervalMs(MeleeCadence.ticks(PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
        // The next melee is scheduled from the request time agora, using the cooldown of the hand
        // currently in use.
        MeleeCadence.schedule(player.m_20148_()).accept(agora, ms, CombatAttackRequestC2S.handKey(player));
        // o orb conta como hit do combo
        ChampionsMeleeAuthority.manterCombo(player);
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "chain rush ki player=%s since last hit=%d ms", player.m_7755_().getString(), emenda);
        }
    }
}
