/*
 * Registers the tier-2 mechanics of races 6 to 10 with DivinoRegistro during Forge's common setup
 * on the mod event bus. todas builds the list and registrar walks it, so both the setup event and
 * direct callers register the same set.
 */
package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.bioandroid.PerfeicaoMaxima;
import com.dragonminez.champions.divino.racas2.demon.DeusDemonio;
import com.dragonminez.champions.divino.racas2.grays.ForcaAbsoluta;
import com.dragonminez.champions.divino.racas2.majin.MajinSupremo;
import com.dragonminez.champions.divino.racas2.sphinxian.SombraDestruidor;

import java.util.List;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registra, no setup comum, as mecânicas do patamar 2 das raças 6 a 10 — uma por raça.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MecanicasIIRacas6a10 {

    private MecanicasIIRacas6a10() {}

    /**
     * Each call builds five new instances in a fixed order and returns them in an unmodifiable
     * list.
     */
    public static List<MecanicaDivinaII<?>> todas() {
        return List.of(new PerfeicaoMaxima(),
                new MajinSupremo(),
                new SombraDestruidor(),
                new DeusDemonio(),
                new ForcaAbsoluta());
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent evento) { registrar(); }

    public static void registrar() {
        // Registers the mechanics one at a time, in list order.
        for (MecanicaDivinaII<?> mecanica : todas()) DivinoRegistro.registrar(mecanica);
    }
}
