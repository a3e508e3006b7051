package com.dragonminez.champions.mundo.herdeiro.cena;

import java.util.List;

/**
 * Qual clipe de emoção (não de golpe) cada deus faz em cada momento do corpo-a-corpo,
 * e o peso ({@code pulso}) dessa reação.
 *
 * Momentos do corpo-a-corpo: {@code luta}, {@code metade}, {@code final}, {@code nocaute},
 * {@code tempo}, {@code desconectou}, {@code voltou}, {@code venceu_desafiante},
 * {@code venceu_herdeiro}, {@code anulado}.
 */
public final class EmbateRoteiro {

    private EmbateRoteiro() {}

    /** Os momentos aceitos. */
    public static final List<String> MOMENTOS = List.of("luta", "metade", "final", "nocaute",
            "tempo", "desconectou", "voltou", "venceu_desafiante", "venceu_herdeiro", "anulado");

    public static final double LACO_S = 3.0;

    public static final double PULSO_S = 1.1;

    /**
     * 9 * 60 = 540.
     */
    public static final double MAX_S = 9 * 60;

    /** Um gesto e o quanto ele pesa na curva da intensidade. */
    public record Reacao(String clip, boolean laco, double pulso) {}

    /**
     * O gesto desse momento do corpo-a-corpo, para esse deus. {@code null} se o deus não tem
     * caminho ou o momento não é conhecido.
     */
    public static Reacao reacao(String deus, String momento) {
        String caminho = NomeacaoRoteiro.caminho(deus);
        // Unknown moments stop here, so each inner default only catches the known moments its arm
        // does not list.
        if (caminho.isEmpty() || momento == null || !MOMENTOS.contains(momento)) return null;
        // Any path other than "anjo" and "hakaishin" takes the last branch.
        return switch (caminho) {
            case "anjo" -> switch (momento) {
                // Pulso is the same per moment in all three paths (luta 0.5, final 0.6, nocaute
                // 0.9, venceu_desafiante 1.0). Only "anulado" differs: 0.3 here and under
                // hakaishin, 0 in the last path.
                case "luta" -> new Reacao("talk_1", true, 0.5);
                case "metade" -> new Reacao("look_orb", false, 0.0);
                case "final" -> new Reacao("staff_tap", false, 0.6);
                case "nocaute" -> new Reacao("delight", false, 0.9);
                case "tempo" -> new Reacao("laugh", false, 0.4);
                case "desconectou" -> new Reacao("look_orb", false, 0);
                case "voltou" -> new Reacao("talk_2", true, 0.3);
                case "venceu_desafiante" -> new Reacao("delight", false, 1.0);
                case "venceu_herdeiro" -> new Reacao("laugh", false, 0.8);
                // Only "anulado" reaches this arm.
                default -> new Reacao("talk_3", true, 0.3);
            };
            case "hakaishin" -> switch (momento) {
                case "luta" -> new Reacao("talk_arms_crossed", false, 0.5);
                case "metade" -> new Reacao("ear_scratch", false, 0.0);
                case "final" -> new Reacao("talk_point", false, 0.6);
                case "nocaute" -> new Reacao("talk_dismiss", false, 0.9);
                case "tempo" -> new Reacao("yawn", false, 0.4);
                case "desconectou" -> new Reacao("yawn", false, 0);
                case "voltou" -> new Reacao("talk_chin", false, 0.3);
                case "venceu_desafiante" -> new Reacao("talk_point", false, 1.0);
                case "venceu_herdeiro" -> new Reacao("talk_arms_crossed", false, 0.8);
                // Only "anulado" reaches this arm.
                default -> new Reacao("talk_dismiss", false, 0.3);
            };
            default -> switch (momento) {
                case "luta" -> new Reacao("bf.buu2.shin_vivo", true, 0.5);
                case "metade" -> new Reacao("bf.cell.jog_ergue_mao", true, 0.0);
                case "final" -> new Reacao("ki_barrier", false, 0.6);
                case "nocaute" -> new Reacao("grab_ki", false, 0.9);
                case "tempo" -> new Reacao("bf.buu2.shin_vivo", true, 0.4);
                case "desconectou" -> new Reacao("bf.buu2.shin_vivo", true, 0);
                case "voltou" -> new Reacao("bf.buu2.shin_vivo", true, 0.3);
                case "anulado" -> new Reacao("bf.buu2.shin_vivo", true, 0);
                case "venceu_desafiante" -> new Reacao("grab_ki", false, 1.0);
                // This branch lists "anulado" itself, so only "venceu_herdeiro" lands here.
                default -> new Reacao("ki_barrier", false, 0.8);
            };
        };
    }
}
