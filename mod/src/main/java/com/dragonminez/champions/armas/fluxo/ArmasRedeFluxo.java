package com.dragonminez.champions.armas.fluxo;

import java.util.function.IntSupplier;

import net.minecraftforge.network.simple.SimpleChannel;

/** Ponto de registro de rede do armas-fluxo; por ora não registra nenhum pacote. */
public final class ArmasRedeFluxo {

    private ArmasRedeFluxo() {}

    /**
     * Neither argument is read, so no id is drawn from id for this module.
     */
    public static void registrar(SimpleChannel net, IntSupplier id) {
        // intencional: sem pacotes próprios a registrar.
    }
}
