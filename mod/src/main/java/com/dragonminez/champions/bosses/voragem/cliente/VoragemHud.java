package com.dragonminez.champions.bosses.voragem.cliente;

import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bosses.voragem.VoragemCampo;

/**
 * Etiqueta da Voragem na HUD de bosses: nomeia o efeito de movimento em vigor.
 */
public final class VoragemHud {

    private VoragemHud() {}

    /** Chaves de traducao das etiquetas. */
    static final String ORBITA = "bosses.voragem.tag_orbita";
    static final String ANCORADO = "bosses.voragem.tag_ancorado";
    static final String MARE = "bosses.voragem.tag_mare";
    static final String LENTO = "bosses.voragem.tag_lento";

    private static boolean registrado;

    /** Registra a etiqueta na HUD uma unica vez. */
    static void registrar() {
        if (registrado) return;
        registrado = true;
        // Guarded so a second call does not add a duplicate tag.
        BossesHud.etiqueta(VoragemHud::etiqueta);
    }

    private static String etiqueta() {
        if (!VoragemCliente.ativo()) return "";
        VoragemCampo.Saida s = VoragemFisica.ultima();
        // Gives "" when there is no output from the last 400 ms.
        return s == null ? "" : escolher(s.orbita, s.ancorado, s.mare, s.fatorVel);
    }

    /** Chave da etiqueta do efeito em vigor, ou "" quando nenhum. */
    static String escolher(double orbita, double ancorado, double mare, double fatorVel) {
        // Ordem de prioridade: orbita, ancorado, mare, lento.
        if (orbita > 0.5) return ORBITA;
        if (ancorado > 0.5) return ANCORADO;
        if (mare > 0.5) return MARE;
        // Strict thresholds: exactly 0.5 does not tag, and only slowing below 0.9 shows LENTO.
        if (fatorVel < 0.9) return LENTO;
        return "";
    }
}
