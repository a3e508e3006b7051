package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Boot do patamar 2: instala as portas ({@link PortaPatamar}, {@link ConfigII}) e registra a fonte
 * do gancho {@code INTERCEPTAR} em {@link LadosDivinos}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Patamar2Boot {
    private Patamar2Boot() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // The ports go in before the INTERCEPTAR source is registered.
        instalar();
        // INTERCEPTAR must be an ENTRADA hook, or registrarFonte throws during common setup.
        LadosDivinos.registrarFonte(GanchoII.INTERCEPTAR);
    }

    /** Instala as portas do patamar e da config. */
    public static void instalar() {
        Patamar2Portas.instalarPatamar(PortaPatamar.INSTANCIA);
        Patamar2Portas.instalarConfig(ConfigII.PORTA);
    }
}
