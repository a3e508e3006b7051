package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.client.FightClock;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Relógio das cenas de realidades: tempo real ou tempo de jogo, conforme a
 * família de cutscene.
 */
@OnlyIn(Dist.CLIENT)
public final class RelogioCena {

    private RelogioCena() {
    }

    /** A cena usa o tempo real? */
    public static boolean real() {
        return CutsceneClock.Family.REALIDADES.realTime();
    }

    /** O "agora" do relógio escolhido: segundos-real, ou ticks de jogo / 20. */
    public static double agora(boolean real) {
        // Example: 100 game ticks give 5.0 seconds. Values from the two clocks are on different
        // bases and should not be compared.
        return real ? Util.m_137550_() / 1000.0 : FightClock.now() / 20.0;
    }

    /** agora(real()). */
    public static double agora() {
        return agora(real());
    }
}
