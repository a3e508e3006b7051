/*
 * Holds a fixed lookup from dotted animation names (group, variant, move) to a length in ticks and
 * a loop flag, for the agarrao, fluxo and trava groups, filled once by the static block and read
 * through de and quantos. The private helper t is the only writer, and only the static block calls
 * it. After class initialization the map is never changed again, and lookups only read it. Most
 * variants share the same values per move, with katana the one variant whose lengths depart from
 * them in places.
 */
package com.dragonminez.champions.armas.fluxo;

import java.util.HashMap;
import java.util.Map;

/** Índice compacto da duração de cada animação (ticks) + se é laço. */
public final class ArmasFluxoTempos {

    /**
     * Private and empty, so the class cannot be instantiated from outside and is used only through
     * its static members.
     */
    private ArmasFluxoTempos() {}

    /**
     * Value returned by de. ticks is a float because some entries are fractional, such as 29.5 for
     * katana spin_throw, so callers cannot assume whole ticks. In this table laco is true only for
     * charge, hold, grabbed_charge and grabbed_loop in agarrao, and for overwhelm_guard,
     * overwhelm_lead, press_guard, press_lead and trade in trava.
     */
    public record Tempo(float ticks, boolean laco) {}

    /**
     * Written only during class initialization, which the JVM completes before de or quantos can
     * run in any thread, so every later read sees the full table. de matches the exact,
     * case-sensitive key and returns null both for a null name and for one not listed:
     * de("armas.agarrao.katana.toss") gives Tempo(21.5, false), while
     * de("armas.agarrao.katana.Toss") gives null.
     */
    private static final Map<String, Tempo> T = new HashMap<>();

    /**
     * Adds or replaces one entry, because HashMap.put overwrites an existing key. A repeated name
     * would keep only its last values and would not raise quantos. For example,
     * t("armas.fluxo.z.direto", 5f, false) stores Tempo(5.0, false) under that exact string.
     */
    private static void t(String nome, float ticks, boolean laco) { T.put(nome, new Tempo(ticks, laco)); }

    /** Duração de uma animação por nome (null se não existir). */
    public static Tempo de(String nome) { return nome == null ? null : T.get(nome); }

    /**
     * Counts distinct names. The block below registers 96 agarrao, 77 fluxo and 91 trava entries,
     * all with different names, for 264 in total.
     */
    public static int quantos() { return T.size(); }

    static {
        // Each agarrao variant except vit gets the same twelve moves. The shared values are 12 for
        // broken and toss, 8 for catch and reach, 20 for charge, 6 for charge_in, 40 for hold, 24
        // for spin_throw and 7 for each of strike_1 to strike_4.
        t("armas.agarrao.brave.broken", 12f, false);
        t("armas.agarrao.brave.catch", 8f, false);
        // charge and hold are the only looping moves of these twelve; charge_in just below does
        // not loop.
        t("armas.agarrao.brave.charge", 20f, true);
        t("armas.agarrao.brave.charge_in", 6f, false);
        t("armas.agarrao.brave.hold", 40f, true);
        t("armas.agarrao.brave.reach", 8f, false);
        t("armas.agarrao.brave.spin_throw", 24f, false);
        t("armas.agarrao.brave.strike_1", 7f, false);
        t("armas.agarrao.brave.strike_2", 7f, false);
        t("armas.agarrao.brave.strike_3", 7f, false);
        t("armas.agarrao.brave.strike_4", 7f, false);
        t("armas.agarrao.brave.toss", 12f, false);
        t("armas.agarrao.ceifa.broken", 12f, false);
        t("armas.agarrao.ceifa.catch", 8f, false);
        t("armas.agarrao.ceifa.charge", 20f, true);
        t("armas.agarrao.ceifa.charge_in", 6f, false);
        t("armas.agarrao.ceifa.hold", 40f, true);
        t("armas.agarrao.ceifa.reach", 8f, false);
        t("armas.agarrao.ceifa.spin_throw", 24f, false);
        t("armas.agarrao.ceifa.strike_1", 7f, false);
        t("armas.agarrao.ceifa.strike_2", 7f, false);
        t("armas.agarrao.ceifa.strike_3", 7f, false);
        t("armas.agarrao.ceifa.strike_4", 7f, false);
        t("armas.agarrao.ceifa.toss", 12f, false);
        t("armas.agarrao.haste.broken", 12f, false);
        t("armas.agarrao.haste.catch", 8f, false);
        t("armas.agarrao.haste.charge", 20f, true);
        t("armas.agarrao.haste.charge_in", 6f, false);
        t("armas.agarrao.haste.hold", 40f, true);
        t("armas.agarrao.haste.reach", 8f, false);
        t("armas.agarrao.haste.spin_throw", 24f, false);
        t("armas.agarrao.haste.strike_1", 7f, false);
        t("armas.agarrao.haste.strike_2", 7f, false);
        t("armas.agarrao.haste.strike_3", 7f, false);
        t("armas.agarrao.haste.strike_4", 7f, false);
        t("armas.agarrao.haste.toss", 12f, false);
        t("armas.agarrao.katana.broken", 12f, false);
        t("armas.agarrao.katana.catch", 8f, false);
        t("armas.agarrao.katana.charge", 20f, true);
        t("armas.agarrao.katana.charge_in", 6f, false);
        t("armas.agarrao.katana.hold", 40f, true);
        t("armas.agarrao.katana.reach", 8f, false);
        // katana departs from the shared values here and on toss below: spin_throw is 29.5 instead
        // of 24, and toss is 21.5 instead of 12. Its other agarrao moves keep the defaults.
        t("armas.agarrao.katana.spin_throw", 29.5f, false);
        t("armas.agarrao.katana.strike_1", 7f, false);
        t("armas.agarrao.katana.strike_2", 7f, false);
        t("armas.agarrao.katana.strike_3", 7f, false);
        t("armas.agarrao.katana.strike_4", 7f, false);
        t("armas.agarrao.katana.toss", 21.5f, false);
        t("armas.agarrao.ki.broken", 12f, false);
        t("armas.agarrao.ki.catch", 8f, false);
        t("armas.agarrao.ki.charge", 20f, true);
        t("armas.agarrao.ki.charge_in", 6f, false);
        t("armas.agarrao.ki.hold", 40f, true);
        t("armas.agarrao.ki.reach", 8f, false);
        t("armas.agarrao.ki.spin_throw", 24f, false);
        t("armas.agarrao.ki.strike_1", 7f, false);
        t("armas.agarrao.ki.strike_2", 7f, false);
        t("armas.agarrao.ki.strike_3", 7f, false);
        t("armas.agarrao.ki.strike_4", 7f, false);
        t("armas.agarrao.ki.toss", 12f, false);
        t("armas.agarrao.lanca.broken", 12f, false);
        t("armas.agarrao.lanca.catch", 8f, false);
        t("armas.agarrao.lanca.charge", 20f, true);
        t("armas.agarrao.lanca.charge_in", 6f, false);
        t("armas.agarrao.lanca.hold", 40f, true);
        t("armas.agarrao.lanca.reach", 8f, false);
        t("armas.agarrao.lanca.spin_throw", 24f, false);
        t("armas.agarrao.lanca.strike_1", 7f, false);
        t("armas.agarrao.lanca.strike_2", 7f, false);
        t("armas.agarrao.lanca.strike_3", 7f, false);
        t("armas.agarrao.lanca.strike_4", 7f, false);
        t("armas.agarrao.lanca.toss", 12f, false);
        // vit has its own grabbed_ moves in place of the twelve shared ones. grabbed_charge and
        // grabbed_loop reuse the looping 20 and 40 of charge and hold, and the four grabbed_hit
        // entries match the 7 of strike_1 to strike_4.
        t("armas.agarrao.vit.grabbed_caught", 8f, false);
        t("armas.agarrao.vit.grabbed_charge", 20f, true);
        t("armas.agarrao.vit.grabbed_escape", 12f, false);
        t("armas.agarrao.vit.grabbed_hit_1", 7f, false);
        t("armas.agarrao.vit.grabbed_hit_2", 7f, false);
        t("armas.agarrao.vit.grabbed_hit_3", 7f, false);
        t("armas.agarrao.vit.grabbed_hit_4", 7f, false);
        t("armas.agarrao.vit.grabbed_loop", 40f, true);
        t("armas.agarrao.vit.grabbed_spun", 14f, false);
        t("armas.agarrao.vit.grabbed_struggle_a", 6f, false);
        t("armas.agarrao.vit.grabbed_struggle_b", 6f, false);
        t("armas.agarrao.vit.grabbed_tossed", 8f, false);
        t("armas.agarrao.z.broken", 12f, false);
        t("armas.agarrao.z.catch", 8f, false);
        t("armas.agarrao.z.charge", 20f, true);
        t("armas.agarrao.z.charge_in", 6f, false);
        t("armas.agarrao.z.hold", 40f, true);
        t("armas.agarrao.z.reach", 8f, false);
        t("armas.agarrao.z.spin_throw", 24f, false);
        t("armas.agarrao.z.strike_1", 7f, false);
        t("armas.agarrao.z.strike_2", 7f, false);
        t("armas.agarrao.z.strike_3", 7f, false);
        t("armas.agarrao.z.strike_4", 7f, false);
        t("armas.agarrao.z.toss", 12f, false);
        // No fluxo entry loops. The shared values are 5 for chute, coice, direto, gancho, uppercut
        // and uppercut_nivel, and 14 for each final_ move.
        t("armas.fluxo.brave.chute", 5f, false);
        t("armas.fluxo.brave.coice", 5f, false);
        t("armas.fluxo.brave.direto", 5f, false);
        t("armas.fluxo.brave.final_ascendente", 14f, false);
        t("armas.fluxo.brave.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.brave.final_chute", 14f, false);
        t("armas.fluxo.brave.final_meteoro", 14f, false);
        t("armas.fluxo.brave.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.brave.gancho", 5f, false);
        t("armas.fluxo.brave.uppercut", 5f, false);
        t("armas.fluxo.brave.uppercut_nivel", 5f, false);
        t("armas.fluxo.ceifa.chute", 5f, false);
        t("armas.fluxo.ceifa.coice", 5f, false);
        t("armas.fluxo.ceifa.direto", 5f, false);
        t("armas.fluxo.ceifa.final_ascendente", 14f, false);
        t("armas.fluxo.ceifa.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.ceifa.final_chute", 14f, false);
        t("armas.fluxo.ceifa.final_meteoro", 14f, false);
        t("armas.fluxo.ceifa.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.ceifa.gancho", 5f, false);
        t("armas.fluxo.ceifa.uppercut", 5f, false);
        t("armas.fluxo.ceifa.uppercut_nivel", 5f, false);
        t("armas.fluxo.haste.chute", 5f, false);
        t("armas.fluxo.haste.coice", 5f, false);
        t("armas.fluxo.haste.direto", 5f, false);
        t("armas.fluxo.haste.final_ascendente", 14f, false);
        t("armas.fluxo.haste.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.haste.final_chute", 14f, false);
        t("armas.fluxo.haste.final_meteoro", 14f, false);
        t("armas.fluxo.haste.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.haste.gancho", 5f, false);
        t("armas.fluxo.haste.uppercut", 5f, false);
        t("armas.fluxo.haste.uppercut_nivel", 5f, false);
        t("armas.fluxo.katana.chute", 5f, false);
        t("armas.fluxo.katana.coice", 5f, false);
        t("armas.fluxo.katana.direto", 5f, false);
        // katana's final_ moves replace the 14 used by the other variants with values from 16.25
        // to 19.75. These also differ from each other, for example final_meteoro at 19.75 against
        // final_meteoro_nivel at 19.5. Its 5-tick moves keep the default.
        t("armas.fluxo.katana.final_ascendente", 16.25f, false);
        t("armas.fluxo.katana.final_ascendente_nivel", 16.5f, false);
        t("armas.fluxo.katana.final_chute", 16.75f, false);
        t("armas.fluxo.katana.final_meteoro", 19.75f, false);
        t("armas.fluxo.katana.final_meteoro_nivel", 19.5f, false);
        t("armas.fluxo.katana.gancho", 5f, false);
        t("armas.fluxo.katana.uppercut", 5f, false);
        t("armas.fluxo.katana.uppercut_nivel", 5f, false);
        t("armas.fluxo.ki.chute", 5f, false);
        t("armas.fluxo.ki.coice", 5f, false);
        t("armas.fluxo.ki.direto", 5f, false);
        t("armas.fluxo.ki.final_ascendente", 14f, false);
        t("armas.fluxo.ki.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.ki.final_chute", 14f, false);
        t("armas.fluxo.ki.final_meteoro", 14f, false);
        t("armas.fluxo.ki.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.ki.gancho", 5f, false);
        t("armas.fluxo.ki.uppercut", 5f, false);
        t("armas.fluxo.ki.uppercut_nivel", 5f, false);
        t("armas.fluxo.lanca.chute", 5f, false);
        t("armas.fluxo.lanca.coice", 5f, false);
        t("armas.fluxo.lanca.direto", 5f, false);
        t("armas.fluxo.lanca.final_ascendente", 14f, false);
        t("armas.fluxo.lanca.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.lanca.final_chute", 14f, false);
        t("armas.fluxo.lanca.final_meteoro", 14f, false);
        t("armas.fluxo.lanca.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.lanca.gancho", 5f, false);
        t("armas.fluxo.lanca.uppercut", 5f, false);
        t("armas.fluxo.lanca.uppercut_nivel", 5f, false);
        t("armas.fluxo.z.chute", 5f, false);
        t("armas.fluxo.z.coice", 5f, false);
        t("armas.fluxo.z.direto", 5f, false);
        t("armas.fluxo.z.final_ascendente", 14f, false);
        t("armas.fluxo.z.final_ascendente_nivel", 14f, false);
        t("armas.fluxo.z.final_chute", 14f, false);
        t("armas.fluxo.z.final_meteoro", 14f, false);
        t("armas.fluxo.z.final_meteoro_nivel", 14f, false);
        t("armas.fluxo.z.gancho", 5f, false);
        t("armas.fluxo.z.uppercut", 5f, false);
        t("armas.fluxo.z.uppercut_nivel", 5f, false);
        // Each trava variant has thirteen moves: 14 for the four finish_ outcomes and tie, 10 for
        // follow, 8 for impact, 12 for recoil, and a looping 16 for overwhelm_guard,
        // overwhelm_lead, press_guard, press_lead and trade.
        t("armas.trava.brave.finish_a_lose", 14f, false);
        t("armas.trava.brave.finish_a_win", 14f, false);
        t("armas.trava.brave.finish_b_lose", 14f, false);
        t("armas.trava.brave.finish_b_win", 14f, false);
        t("armas.trava.brave.follow", 10f, false);
        t("armas.trava.brave.impact", 8f, false);
        t("armas.trava.brave.overwhelm_guard", 16f, true);
        t("armas.trava.brave.overwhelm_lead", 16f, true);
        t("armas.trava.brave.press_guard", 16f, true);
        t("armas.trava.brave.press_lead", 16f, true);
        t("armas.trava.brave.recoil", 12f, false);
        t("armas.trava.brave.tie", 14f, false);
        t("armas.trava.brave.trade", 16f, true);
        t("armas.trava.ceifa.finish_a_lose", 14f, false);
        t("armas.trava.ceifa.finish_a_win", 14f, false);
        t("armas.trava.ceifa.finish_b_lose", 14f, false);
        t("armas.trava.ceifa.finish_b_win", 14f, false);
        t("armas.trava.ceifa.follow", 10f, false);
        t("armas.trava.ceifa.impact", 8f, false);
        t("armas.trava.ceifa.overwhelm_guard", 16f, true);
        t("armas.trava.ceifa.overwhelm_lead", 16f, true);
        t("armas.trava.ceifa.press_guard", 16f, true);
        t("armas.trava.ceifa.press_lead", 16f, true);
        t("armas.trava.ceifa.recoil", 12f, false);
        t("armas.trava.ceifa.tie", 14f, false);
        t("armas.trava.ceifa.trade", 16f, true);
        t("armas.trava.haste.finish_a_lose", 14f, false);
        t("armas.trava.haste.finish_a_win", 14f, false);
        t("armas.trava.haste.finish_b_lose", 14f, false);
        t("armas.trava.haste.finish_b_win", 14f, false);
        t("armas.trava.haste.follow", 10f, false);
        t("armas.trava.haste.impact", 8f, false);
        t("armas.trava.haste.overwhelm_guard", 16f, true);
        t("armas.trava.haste.overwhelm_lead", 16f, true);
        t("armas.trava.haste.press_guard", 16f, true);
        t("armas.trava.haste.press_lead", 16f, true);
        t("armas.trava.haste.recoil", 12f, false);
        t("armas.trava.haste.tie", 14f, false);
        t("armas.trava.haste.trade", 16f, true);
        t("armas.trava.katana.finish_a_lose", 14f, false);
        t("armas.trava.katana.finish_a_win", 14f, false);
        t("armas.trava.katana.finish_b_lose", 14f, false);
        t("armas.trava.katana.finish_b_win", 14f, false);
        // katana differs again, with follow at 11.75 instead of 10 and recoil below at 10.75
        // instead of 12. Every other katana trava value matches the shared ones.
        t("armas.trava.katana.follow", 11.75f, false);
        t("armas.trava.katana.impact", 8f, false);
        t("armas.trava.katana.overwhelm_guard", 16f, true);
        t("armas.trava.katana.overwhelm_lead", 16f, true);
        t("armas.trava.katana.press_guard", 16f, true);
        t("armas.trava.katana.press_lead", 16f, true);
        t("armas.trava.katana.recoil", 10.75f, false);
        t("armas.trava.katana.tie", 14f, false);
        t("armas.trava.katana.trade", 16f, true);
        t("armas.trava.ki.finish_a_lose", 14f, false);
        t("armas.trava.ki.finish_a_win", 14f, false);
        t("armas.trava.ki.finish_b_lose", 14f, false);
        t("armas.trava.ki.finish_b_win", 14f, false);
        t("armas.trava.ki.follow", 10f, false);
        t("armas.trava.ki.impact", 8f, false);
        t("armas.trava.ki.overwhelm_guard", 16f, true);
        t("armas.trava.ki.overwhelm_lead", 16f, true);
        t("armas.trava.ki.press_guard", 16f, true);
        t("armas.trava.ki.press_lead", 16f, true);
        t("armas.trava.ki.recoil", 12f, false);
        t("armas.trava.ki.tie", 14f, false);
        t("armas.trava.ki.trade", 16f, true);
        t("armas.trava.lanca.finish_a_lose", 14f, false);
        t("armas.trava.lanca.finish_a_win", 14f, false);
        t("armas.trava.lanca.finish_b_lose", 14f, false);
        t("armas.trava.lanca.finish_b_win", 14f, false);
        t("armas.trava.lanca.follow", 10f, false);
        t("armas.trava.lanca.impact", 8f, false);
        t("armas.trava.lanca.overwhelm_guard", 16f, true);
        t("armas.trava.lanca.overwhelm_lead", 16f, true);
        t("armas.trava.lanca.press_guard", 16f, true);
        t("armas.trava.lanca.press_lead", 16f, true);
        t("armas.trava.lanca.recoil", 12f, false);
        t("armas.trava.lanca.tie", 14f, false);
        t("armas.trava.lanca.trade", 16f, true);
        t("armas.trava.z.finish_a_lose", 14f, false);
        t("armas.trava.z.finish_a_win", 14f, false);
        t("armas.trava.z.finish_b_lose", 14f, false);
        t("armas.trava.z.finish_b_win", 14f, false);
        t("armas.trava.z.follow", 10f, false);
        t("armas.trava.z.impact", 8f, false);
        t("armas.trava.z.overwhelm_guard", 16f, true);
        t("armas.trava.z.overwhelm_lead", 16f, true);
        t("armas.trava.z.press_guard", 16f, true);
        t("armas.trava.z.press_lead", 16f, true);
        t("armas.trava.z.recoil", 12f, false);
        t("armas.trava.z.tie", 14f, false);
        t("armas.trava.z.trade", 16f, true);
    }
}
