/*
 * Records a confirmed damage amount in the stats of each server player involved, then tries to
 * show it through an optional floating-text API found by reflection. committed is the entry point:
 * it calls record first, then looks up the API methods once and keeps them in static fields. It
 * then picks the private or the public report method and, when the hit counts as divine and the
 * API returns true, splits the number and displays it. The static fields resolved, report,
 * reportPrivado and warned are shared by all calls, so the lookup and the failure warning each
 * happen at most once per class load.
 */
package com.dragonminez.champions.instance;

import com.dragonminez.champions.bosses.multidao.BossCortes;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ultimate.DanoDivino;
import com.dragonminez.champions.combat.ultimate.DanoDivinoAviso;
import com.dragonminez.champions.combat.ultimate.NumeroDivino;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ChampionsCoreCombatFeedback {
    /**
     * Set to true on the first committed call, even if the lookup that follows fails.
     */
    private static boolean resolved;
    private static Method report;
    /**
     * Null when the API class lacks the private variant; the public report is used instead.
     */
    private static Method reportPrivado;
    private static boolean warned;

    private ChampionsCoreCombatFeedback() {
    }

    /**
     * Regista o dano confirmado na carteira de autoridade dos jogadores envolvidos.
     */
    public static void record(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
        // Null or non-positive amounts and self-damage change no ledger, so 0 or -5 returns at
        // once. This return leaves only record; committed still goes on to report the amount.
        if (amount == null || amount.signum() <= 0 || attacker == target) return;
        // A player attacker records with the flag true and a player target with false, so a fight
        // between two players updates both ledgers.
        if (attacker instanceof ServerPlayer attackerPlayer) {
            StatsProvider.get(StatsCapability.INSTANCE, attackerPlayer)
                .ifPresent(stats -> stats.recordCommittedDamage(amount, true));
        }
        if (target instanceof ServerPlayer targetPlayer) {
            StatsProvider.get(StatsCapability.INSTANCE, targetPlayer)
                .ifPresent(stats -> stats.recordCommittedDamage(amount, false));
        }
        // The trace runs only for player targets and only after both ledger updates, so takenNow
        // is read once they have been applied.
        if (ChampionsDamageTrace.enabled()
            && target instanceof ServerPlayer traced) {
            ChampionsDamageTrace.report(traced,
                "ledger recorded amount=" + amount.toPlainString()
                    + " takenNow=" + ChampionsDamageTrace.taken(traced));
        }
    }

    public static void committed(LivingEntity attacker, LivingEntity target, BigDecimal amount, UUID eventId) {
        record(attacker, target, amount);
        // A camada de combate do Champions Core e uma dependencia opcional. Resolver o metodo por reflexao
        // mantem o DMZ funcional quando essa API nao esta instalada.
        try {
            if (!resolved) {
                // The flag is set before the lookups, so a failed first lookup is never retried
                // and report stays null.
                resolved = true;
                report = Class.forName("com.dbchampions.core.api.ChampionsFloatingTextApi").getMethod(
                    "reportCommittedDamage", LivingEntity.class, LivingEntity.class, String.class, String.class);
                // The private variant is looked up in its own try block, so its absence does not
                // discard the public method already found.
                try {
                    reportPrivado = Class.forName("com.dbchampions.core.api.ChampionsFloatingTextApi")
                        .getMethod("reportCommittedDamagePrivado",
                            LivingEntity.class, LivingEntity.class, String.class, String.class);
                } catch (NoSuchMethodException semPrivado) {
                    // Core antigo: o dano cai para o numero publico.
                    reportPrivado = null;
                }
            }
            if (report != null) {
                // The private method is chosen only when it was found and
                // BossCortes.numeroSoDeQuemBateu(target, attacker) is true.
                Method metodo = reportPrivado != null && BossCortes.numeroSoDeQuemBateu(target, attacker)
                    ? reportPrivado : report;
                // privado is worked out by comparing the chosen method with report, and it is
                // later passed to NumeroDivino.mostrar.
                boolean privado = metodo != report;
                boolean divino = DanoDivino.numeroDivino(attacker, target);
                boolean forte = divino && DanoDivino.enfase();
                // The call is static (null receiver). toPlainString avoids exponent form, so 1E+3
                // is sent as "1000".
                Object mostrado = metodo.invoke(null, attacker, target, amount.toPlainString(), eventId.toString());
                // Boolean.TRUE.equals treats a null or non-Boolean return as false.
                if (divino && java.lang.Boolean.TRUE.equals(mostrado)) {
                    // So gasta o numero divino se o Core devolveu true.
                    BigDecimal[] partes = DanoDivino.dividir(amount, DanoDivino.consumir(target));
                    NumeroDivino.mostrar(
                        attacker, target, forte, privado, partes[0], partes[1]);
                    DanoDivinoAviso.golpe(attacker, target, partes[0], partes[1], forte);
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Modulo opcional ausente.
        } catch (NoSuchMethodException legacyCore) {
            // Core mais antigo sem acesso aos dados de combate; aplicar o dano continua sendo seguro.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Only the first unexpected failure is logged; later ones are swallowed. Missing
            // classes or methods never reach here because the earlier catch blocks take them.
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn("Unable to publish committed combat feedback", failure);
            }
        }
    }
}
