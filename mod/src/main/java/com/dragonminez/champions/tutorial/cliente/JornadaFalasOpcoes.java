package com.dragonminez.champions.tutorial.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * As opções para as falas da guia: ligadas e curtas (só a fala curta, sem conversas nem
 * ditados). As falas estão sempre ligadas e nunca curtas.
 */
@OnlyIn(Dist.CLIENT)
public final class JornadaFalasOpcoes {

    private JornadaFalasOpcoes() {
    }

    public static boolean ativa() {
        return true;
    }

    public static boolean curta() {
        return false;
    }
}
