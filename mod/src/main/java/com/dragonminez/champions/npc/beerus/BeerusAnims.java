/*
 * Lists the Beerus animation clips by controller: looping states for the "base" controller and
 * one-shot triggerable names for the "acao" controller. The triggerables are grouped as talk,
 * emotes, phase-1 attacks, reactions and phase 2, and each has a duration in seconds. BeerusEntity
 * registers every name from disparaveis as a triggerable and later fires them by name, so a name
 * here must match a clip that MapaClipes can resolve. MapaClipes also decides, at call time, the
 * sleep pose and the clip behind each name. Each of the 32 triggerable names has a DURACAO entry,
 * and duracao falls back to 1.0 for anything else.
 */
package com.dragonminez.champions.npc.beerus;

import com.dragonminez.champions.corposdivinos.logica.MapaClipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Catálogo dos clipes do Beerus.
 *  - IDLE/LOCOMOÇÃO vivem no controller "base".
 *  - AÇÕES ficam no controller "acao" via triggerableAnim — jogo ou comando chamam
 *    triggerAnim("acao", "<nome>").
 */
public final class BeerusAnims {
    private BeerusAnims() {}

    /**
     * Controller names; BeerusEntity.registerControllers uses these while tocar passes the literal
     * "acao", so the two must stay equal.
     */
    public static final String BASE = "base", ACAO = "acao";

    // ==== base: estados contínuos ====
    public static final RawAnimation IDLE        = RawAnimation.begin().thenLoop("idle");
    /**
     * Loops picked by the base controller's state handler; IDLE_BORED alternates with IDLE on a
     * fixed cycle.
     */
    public static final RawAnimation IDLE_BORED  = RawAnimation.begin().thenLoop("idle_bored");
    public static final RawAnimation WALK        = RawAnimation.begin().thenLoop("walk");
    public static final RawAnimation FLY         = RawAnimation.begin().thenLoop("fly");
    public static final RawAnimation FLY_FAST    = RawAnimation.begin().thenLoop("fly_fast");
    public static final RawAnimation IDLE_P2     = RawAnimation.begin().thenLoop("idle_p2");     // fase 2
    public static final RawAnimation SLEEP       = RawAnimation.begin().thenLoop("sleep");
    public static final RawAnimation SLEEP_CHAO  = RawAnimation.begin().thenLoop("sleep_chao");  // deitado no chão

    /** Pose de dormir: no chão quando MapaClipes.sonoNoChao(), senão a pose padrão. */
    public static RawAnimation sono() {
        // Evaluated on every call, so the pose follows MapaClipes.sonoNoChao() at the moment the
        // base controller asks.
        return MapaClipes.sonoNoChao()
                ? SLEEP_CHAO : SLEEP;
    }

    /** Nome do clipe a tocar para um disparável, resolvido por MapaClipes. */
    public static String clipeDe(String nome) {
        // The triggerable stays registered under the catalog name; only the clip actually played
        // comes from MapaClipes.sono.
        return MapaClipes.sono(nome);
    }

    // ==== acao: disparáveis avulsos (PLAY_ONCE) ====
    public static final List<String> CONVERSA = List.of(
            "talk_chin", "talk_dismiss", "talk_point", "talk_arms_crossed", "talk_hands_back");
    /**
     * Includes sleep_enter and sleep_exit, which BeerusEntity plays whenever its sleeping flag
     * changes.
     */
    public static final List<String> EMOTES = List.of(
            "yawn", "stretch", "ear_scratch", "tantrum", "victory",
            "sleep_enter", "sleep_exit", "dash");
    public static final List<String> GOLPES_FASE1 = List.of(
            "attack_flick", "attack_poke", "attack_palm", "attack_kick",
            "attack_backhand", "attack_neck_chop", "attack_tail", "hakai", "sun_sphere");
    /**
     * BeerusEntity's damage handler uses only dodge_sway and block_finger from this group.
     */
    public static final List<String> REACOES = List.of(
            "block_finger", "dodge_sway", "dodge_sway_back", "hit", "stagger");
    /**
     * Index 0 must stay phase2_transition: BeerusEntity.setFase plays FASE2.get(0) and times the
     * aura charge from that name's duration, 3.2 s or 64 ticks.
     */
    public static final List<String> FASE2 = List.of(
            "phase2_transition", "p2_clash", "p2_orb_barrage", "p2_destruction_sphere", "p2_hakai_grab");

    /**
     * Builds a new mutable list on each call, in group order; with 5+8+9+5+5 names it holds 32
     * entries.
     */
    public static List<String> disparaveis() {
        List<String> todos = new ArrayList<>();
        todos.addAll(CONVERSA);
        todos.addAll(EMOTES);
        todos.addAll(GOLPES_FASE1);
        todos.addAll(REACOES);
        todos.addAll(FASE2);
        return todos;
    }

    // ==== duração (em segundos) por disparável ====
    public static final Map<String, Float> DURACAO = Map.ofEntries(
            Map.entry("talk_chin", 4.0f), Map.entry("talk_dismiss", 2.4f), Map.entry("talk_point", 2.4f),
            Map.entry("talk_arms_crossed", 3.2f), Map.entry("talk_hands_back", 3.2f),
            Map.entry("yawn", 2.4f), Map.entry("stretch", 2.8f), Map.entry("ear_scratch", 2.6f),
            Map.entry("tantrum", 2.6f), Map.entry("victory", 2.6f),
            Map.entry("sleep_enter", 2.6f), Map.entry("sleep_exit", 2.2f), Map.entry("dash", 0.7f),
            Map.entry("attack_flick", 1.2f), Map.entry("attack_poke", 0.85f), Map.entry("attack_palm", 1.0f),
            Map.entry("attack_kick", 1.05f), Map.entry("attack_backhand", 0.95f), Map.entry("attack_neck_chop", 1.3f),
            Map.entry("attack_tail", 1.0f), Map.entry("hakai", 2.5f), Map.entry("sun_sphere", 3.4f),
            Map.entry("block_finger", 0.85f), Map.entry("dodge_sway", 0.75f), Map.entry("dodge_sway_back", 0.75f),
            Map.entry("hit", 0.7f), Map.entry("stagger", 1.35f),
            Map.entry("phase2_transition", 3.2f), Map.entry("p2_clash", 1.9f), Map.entry("p2_orb_barrage", 2.9f),
            Map.entry("p2_destruction_sphere", 3.6f), Map.entry("p2_hakai_grab", 2.3f));

    /** Segundos de um disparável (padrão 1.0 se ausente). */
    public static float duracao(String nome) { return DURACAO.getOrDefault(nome, 1.0f); }
}
