package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturas;
import com.dragonminez.champions.almas.comum.AlmaFamilia;

/** Registra no {@link AlmaAssinaturas} as assinaturas exclusivas do ASSALTO e, pra familia
 *  ASSALTO, a assinatura de reserva {@link DuplaAssalto}. */
public final class Registro {
    /**
     * Static-only holder.
     */
    private Registro() {}

    public static void registrar() {
        // One instance per id, shared by every scene. The classes shown keep only constants, so
        // shared use carries no per-scene state.
        AlmaAssinaturas.registrar("championscore:vegeta", new VegetaGalick());
        AlmaAssinaturas.registrar("championscore:gohan_ssj2", new GohanUmaMao());
        AlmaAssinaturas.registrar("championscore:trunks", new TrunksArdente());
        AlmaAssinaturas.registrar("championscore:broly_ssjl", new BrolyEraser());
        // A reserva da familia ASSALTO:
        AlmaAssinaturas.registrarFamilia(AlmaFamilia.ASSALTO, new DuplaAssalto());
    }
}
