package com.dragonminez.champions.invasao;

import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.musica.MusicaCombate;

import net.minecraft.server.level.ServerPlayer;

/**
 * MusicaCombate da invasão: a música de cada ato, a saída da reunião, o fecho e o abafamento
 * da trilha em momentos marcados.
 */
public final class InvasaoMusica {

    private InvasaoMusica() {}

    /** A chave que vale para o ato: a REUNIÃO só toca na preparação, enquanto o timer passa de 60. */
    static String chave(InvasaoSala s) {
        if (s.ato == InvasaoAto.REUNIAO) {
            // Outside PREPARE, or once the timer reaches 60 or less, the result is null, which
            // means silence.
            return s.inv.phase() == GalacticInvasion.Phase.PREPARE
                    && s.inv.ivTimer() > 60 ? InvasaoAto.REUNIAO.musica() : null;
        }
        return s.ato.musica();
    }

    static void entrou(InvasaoSala s, ServerPlayer p) {
        String k = chave(s);
        if (k != null) MusicaCombate.tocar(p, k);
    }

    /** A troca de ato troca a música para todos ao mesmo tempo. */
    static void ato(InvasaoSala s) {
        String k = chave(s);
        for (ServerPlayer p : s.jogadores()) {
            // A null key stops the track, so every player in the room falls silent together.
            if (k != null) MusicaCombate.tocar(p, k);
            else MusicaCombate.parar(p);
        }
    }

    /** Para a música da reunião para todos, uma vez só por sala. */
    static void saiReuniao(InvasaoSala s) {
        // The flag sits in the room's data as a one-element array, so it can be changed and stays
        // for the room. It starts as false.
        Boolean[] feito = s.dado("musica.reuniaoSaiu", () -> new Boolean[]{false});
        if (feito[0]) return;
        feito[0] = true;
        for (ServerPlayer p : s.jogadores()) MusicaCombate.parar(p);
    }

    static void parar(ServerPlayer p) {
        MusicaCombate.parar(p);
    }

    /** Fecho: vitória ou derrota. */
    static void fecho(ServerPlayer p, boolean venceu) {
        MusicaCombate.fecho(p, venceu ? "invasao.vitoria" : "invasao.derrota");
    }

    /** Abafa a trilha no nível do momento em musica.json, com a transição em segundos. */
    public static void abafar(ServerPlayer p, String momento) {
        InvasaoSala sala = InvasaoDiretor.salaDe(p);
        // Players not in a room keep their volume as it is.
        if (sala == null) return;
        // The level is clamped to 0–1, so a configured 1.5 plays at 1.0. trair and traicaoGolpe
        // default to silence (0.0), other moments to 0.3.
        double nivel = Math.max(0.0, Math.min(1.0, sala.num("musica", momento,
                "trair".equals(momento) || "traicaoGolpe".equals(momento) ? 0.0 : 0.3)));
        double seg = switch (momento) {
            case "traicaoGolpe" -> sala.num("musica", "traicaoGolpeS", 2.0);
            case "traicaoZona" -> sala.num("musica", "traicaoZonaS", 2.0);
            case "farol" -> sala.num("musica", "farolS", 2.5);
            // Any other moment switches instantly. Negative seconds are clamped to 0 below.
            default -> 0.0;
        };
        MusicaCombate.abafar(p, (float) nivel, (float) Math.max(0.0, seg));
    }

    /** Solta o abafamento: volume cheio na hora. */
    public static void soltar(ServerPlayer p) {
        if (p != null) MusicaCombate.abafar(p, 1.0f, 0.0f);
    }
}
