package com.dragonminez.champions.mundo.dia;

import net.minecraft.server.level.ServerPlayer;

/** Fachada pública do mapa do dia: as demais classes do pacote são
 *  package-private. Tudo try/catch — nunca derruba o jogo. */
public final class MapaDoDiaApoio {

    private MapaDoDiaApoio() {}

    /** Rito: fenda → sinal da fonte; demais → progresso da tarefa do sistema. */
    public static void rito(ServerPlayer jogador, String sistema, int qtd) {
        // A non-positive qtd is ignored before any call is made.
        if (jogador == null || sistema == null || qtd <= 0) return;
        try {
            // Fenda sends only the source signal, and qtd does not change it.
            if ("fenda".equals(sistema)) com.dragonminez.champions.mundo.dia.RitoServico.sinalFonte(jogador, "fenda");
            else com.dragonminez.champions.mundo.dia.RitoServico.progredir(jogador, sistema, qtd);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Chip: registra um evento (início e fim em epoch-ms). */
    public static void evento(String sistema, long inicioMs, long fimEpochMs) {
        // HojeServico.evento ignores unknown types, and an end of 0 or an end already past removes
        // the event.
        try { com.dragonminez.champions.mundo.dia.HojeServico.evento(sistema, inicioMs, fimEpochMs); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /** Ganho agrupado no lote do resumo: 'gloria' | 'merito' (o degrau
     *  alcançado entra no resumo) | 'insignia' | 'rito'. */
    public static void ganho(ServerPlayer jogador, String tipo, int qtd) {
        try { com.dragonminez.champions.mundo.dia.HojeServico.ganho(jogador, tipo, qtd); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /** Patente alcançada, pelo nome: agrupa no lote do resumo pós-luta. */
    public static void ganhoPatente(ServerPlayer jogador, String nomePatente) {
        try { com.dragonminez.champions.mundo.dia.HojeServico.ganhoPatente(jogador, nomePatente); }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
