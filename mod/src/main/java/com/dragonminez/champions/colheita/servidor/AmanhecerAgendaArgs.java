package com.dragonminez.champions.colheita.servidor;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/**
 * Os argumentos de data e hora da agenda, num lugar s\u00f3: a data \u00e9 a primeira palavra e a
 * hora (com o fuso opcional) \u00e9 todo o resto da linha.
 */
public final class AmanhecerAgendaArgs {
    private AmanhecerAgendaArgs() {}

    /** [data] [hora e fuso at\u00e9 o fim da linha], executando o comando dado. */
    public static <S> RequiredArgumentBuilder<S, String> dataHora(Command<S> executa) {
        // word() stops at the first space, so the date is one token. greedyString() takes
        // everything left, so "hora" has to be the last argument.
        return RequiredArgumentBuilder.<S, String>argument("data", StringArgumentType.word())
                .then(RequiredArgumentBuilder.<S, String>argument("hora",
                        StringArgumentType.greedyString())
                        .executes(executa));
    }

    /**
     * Separa o resto em hora (a primeira palavra) e fuso (o que sobra).
     *
     * @param resto hora e fuso como vieram do comando
     * @return {hora, fuso — null se n\u00e3o h\u00e1}
     */
    public static String[] horaEFuso(String resto) {
        // Trimming first keeps a leading space from producing an empty hour. The limit of 2 keeps
        // spaces inside the zone. "21:30  America/Sao_Paulo " gives {"21:30",
        // "America/Sao_Paulo"}. "21:30" gives {"21:30", null}. A blank string gives {"", null}.
        String[] p = resto.trim().split("\\s+", 2);
        return new String[] {p[0], p.length > 1 ? p[1].trim() : null};
    }
}
