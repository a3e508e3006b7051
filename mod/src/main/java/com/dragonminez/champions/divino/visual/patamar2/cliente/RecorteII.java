/*
 * Holds the second-tier settings that the server sends to the client as JSON. instalar registers
 * receber with DivinoRedeSaga. receber replaces the volatile current definition and esquecer drops
 * it. Until a definition arrives, atual returns RecorteDef.padrao. A JVM switch, read once at
 * class load, turns ligado off whatever settings are received.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef;

import java.util.function.Consumer;

public final class RecorteII {

    private RecorteII() {
    }

    private static final boolean JVM_DESLIGA =
        Patamar2.desligadaNaJvm("dragonminez.champions.patamar2");

    private static volatile RecorteDef atual;

    private static final Consumer<String> RECEPTOR = RecorteII::receber;

    public static RecorteDef atual() {
        RecorteDef def = atual;
        return def != null ? def : RecorteDef.padrao();
    }

    public static RecorteDef.Visual visual() {
        return atual().visual;
    }

    public static boolean ligado() {
        return !JVM_DESLIGA && atual().ativo;
    }

    public static void instalar() {
        DivinoRedeSaga.instalarConfigCliente(RECEPTOR);
    }

    public static void receber(String json) {
        atual = RecorteDef.ler(json);
    }

    public static void esquecer() {
        atual = null;
    }
}
