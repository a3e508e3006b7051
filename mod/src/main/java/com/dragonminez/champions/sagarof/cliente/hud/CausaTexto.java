/*
 * Turns an elimination reason of the form "prefix:body" into a localized sentence through
 * TextosSaga keys. frase splits the reason and branches on the prefix, and valor resolves
 * threshold prefixes. quebra calls frase only for triggers starting with "tempo". A null or blank
 * reason gives "".
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;

/**
 * Qualifica o {@code motivo} do eliminado ("prefixo:corpo") e devolve a frase legível (i18n).
 * Motivo vazio → vazio.
 */
public final class CausaTexto {

    private CausaTexto() {}

    public static String frase(TextosSaga saga, String motivo, String ladoBandeira) {
        if (motivo == null || motivo.isBlank())
            return "";
        // Splits on the first colon only: "fez:a:b" gives prefix "fez" and body "a:b". With no
        // colon, the whole string becomes the prefix and the body is "".
        int c = motivo.indexOf(':');
        String prefixo = (c < 0 ? motivo : motivo.substring(0, c)).trim();
        String corpo = c < 0 ? "" : motivo.substring(c + 1).trim();
        return switch (prefixo) {
            case "tempo", "caiu", "janela" -> saga.t("sagaui.causa." + prefixo);
            // An event-specific key is passed together with a generic per-prefix key.
            case "proibido", "fez" -> saga.primeira("sagaui.causa.evento." + corpo, "sagaui.causa." + prefixo);
            case "parou" -> saga.primeira("sagaui.causa.parou." + corpo, "sagaui.causa.parou");
            case "saiu", "abaixo", "acima", "sem_leitura" -> valor(saga, prefixo, corpo, ladoBandeira);
            // Unknown prefixes, including the empty one from ":x", use the generic rule key.
            default -> saga.t("sagaui.causa.regra");
        };
    }

    private static String valor(TextosSaga saga, String prefixo, String limiar, String lado) {
        // A key specific to the threshold takes precedence over every other choice.
        if (saga.tem("sagaui.causa.valor." + limiar))
            return saga.t("sagaui.causa.valor." + limiar);
        if ("sem_leitura".equals(prefixo))
            return saga.t("sagaui.causa.sem_leitura");
        // The values "recurso" and "faixa" take their subject from a per-side key. Other
        // thresholds use sagaui.alvo.<limiar>, and both lookups pass "" as the alternative.
        String sujeito = ("recurso".equals(limiar) || "faixa".equals(limiar))
                ? saga.ou("patamar2." + lado + ".recurso", "") : saga.ou("sagaui.alvo." + limiar, "");
        // An empty subject gives the saiu_sem phrase. Otherwise the prefix key gets the subject:
        // "abaixo:recurso" uses sagaui.causa.abaixo.
        return sujeito.isEmpty() ? saga.t("sagaui.causa.saiu_sem") : saga.t("sagaui.causa." + prefixo, sujeito);
    }

    /** Frase da causa só quando o gatilho é de tempo (começa com "tempo") e há motivo; senão vazia. */
    public static String quebra(TextosSaga saga, String triggerId, String motivo, String ladoBandeira) {
        if (triggerId == null || !triggerId.startsWith("tempo") || motivo == null || motivo.isBlank())
            return "";
        return frase(saga, motivo, ladoBandeira);
    }
}
