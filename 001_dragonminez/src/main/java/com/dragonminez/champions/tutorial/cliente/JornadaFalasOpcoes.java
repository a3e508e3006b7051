package com.dragonminez.champions.tutorial.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * As opções do jogador para as falas da guia: ligadas (padrão) e curtas (só a fala curta, sem
 * conversas nem ditados). Vêm das propriedades -Ddragonminez.champions.jornada.falas=false e
 * -Ddragonminez.champions.jornada.curta=true.
 */
@OnlyIn(Dist.CLIENT)
public final class JornadaFalasOpcoes {

    private JornadaFalasOpcoes() {
    }

    public static boolean ativa() {
        return !"false".equals(System.getProperty("dragonminez.champions.jornada.falas"));
    }

    public static boolean curta() {
        return "true".equals(System.getProperty("dragonminez.champions.jornada.curta"));
    }
}
