/*
 * Turns a player's hit into feedback. The sum of the default and divine parts is fed to the combo
 * API when config allows. When the divine part is positive, a toast with both parts goes to the
 * attacker, and a tip with the PvE and PvP percentages is shown the first time. PEDIU_DICA records
 * who has had the tip; esquecer removes a player so they will get it again. Failures from the
 * external calls are swallowed so feedback never breaks the hit.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dbchampions.core.api.ChampionsComboApi;
import com.dragonminez.champions.api.divino.ChampionsDicasApi;
import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DanoDivinoAviso {

    private DanoDivinoAviso() {}

    public static final String PREFIXO = "dano_divino:";
    public static final String DICA = "dano_divino";

 
    public static void golpe(LivingEntity atacante, LivingEntity vitima, BigDecimal parteDef,
            BigDecimal parteDiv, boolean pilar) {
        // Only server-side player attackers get feedback, and both damage parts must be present.
        if (!(atacante instanceof ServerPlayer sp) || vitima == null
                || parteDef == null || parteDiv == null) return;
        // The combo is fed even when the divine part is zero; the toast and tip need a positive
        // divine part.
        combo(sp, vitima, parteDef.add(parteDiv));
        if (parteDiv.signum() <= 0) return;
        try {
            // The toast key joins PREFIXO with the victim's m_19879_ value; the pilar flag is sent
            // as 1 or 0.
            ChampionsVisualNetwork.send(sp, new ChampionsVisualS2C(
                    ChampionsVisualS2C.Kind.TOAST_SHOW,
                    PREFIXO + vitima.m_19879_(), fio(parteDef), fio(parteDiv),
                    pilar ? 1 : 0, 1, false, false, null, 20));
        } catch (RuntimeException | LinkageError ignored) {}
        // A dica aparece uma vez por jogador.
        if (PEDIU_DICA.add(sp.m_20148_())) {
            // add returns false for a player already in the set, and the entry stays until
            // esquecer.
            try {
                ConfigUltimatesDivinas.Valores v = ConfigUltimatesDivinas.get();
                ChampionsDicasApi.mostrar(sp, DICA, Map.of(
                        "pve", pct(v.ignoraDefesa(false)),
                        "pvp", pct(v.ignoraDefesa(true))));
            } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    static void combo(ServerPlayer sp, LivingEntity vitima, BigDecimal total) {
        if (total == null || total.signum() <= 0) return;
        try {
            ConfigUltimatesDivinas.Valores v = ConfigUltimatesDivinas.get();
            // With comboAlimentar off, nothing is sent to the combo API.
            if (!v.comboAlimentar()) return;
            ChampionsComboApi.hit(sp.m_20148_().toString(), v.comboInstancia,
                    total.toPlainString(), vitima.m_20148_().toString());
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // Texto do número; acima de 120 caracteres cai para 30 dígitos significativos.
    public static String fio(BigDecimal v) {
        // Null, zero and negative values all show "0"; 1.500 becomes "1.5".
        if (v == null || v.signum() <= 0) return "0";
        String s = v.stripTrailingZeros().toPlainString();
        return s.length() <= 120 ? s : v.round(new java.math.MathContext(30)).toString();
    }

    public static String pct(double f) {
        // Clamped to [0, 1] and rounded: 0.355 gives "36%".
        return Math.round(Math.max(0.0, Math.min(1.0, f)) * 100.0) + "%";
    }

    private static final Set<UUID> PEDIU_DICA = ConcurrentHashMap.newKeySet();

    public static void esquecer(UUID player) {
        if (player != null) PEDIU_DICA.remove(player);
    }
}
