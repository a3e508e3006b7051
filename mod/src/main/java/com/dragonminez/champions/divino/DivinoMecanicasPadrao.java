/*
 * Fills DivinoRegistro with the default mechanic for each race when Forge fires common setup on
 * the mod event bus. Since registrar keys entries by race and tier, a second call to
 * registrarTodas replaces each entry with a fresh instance and logs a warning for each one
 * replaced.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.racas.androide.ReatorDivino;
import com.dragonminez.champions.divino.racas.bioandroide.PerfeicaoDivina;
import com.dragonminez.champions.divino.racas.demonio.servidor.DemonioModulo;
import com.dragonminez.champions.divino.racas.freeza.SoberaniaFreeza;
import com.dragonminez.champions.divino.racas.grays.VontadeAbsoluta;
import com.dragonminez.champions.divino.racas.humano.SabioCelestial;
import com.dragonminez.champions.divino.racas.majin.MajinSagrado;
import com.dragonminez.champions.divino.racas.namekian.SeteOrbes;
import com.dragonminez.champions.divino.racas.saiyan.DeusSaiyajin;
import com.dragonminez.champions.divino.racas.sphinxian.PredadorDivino;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DivinoMecanicasPadrao {
    private DivinoMecanicasPadrao() {}

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        registrarTodas();
    }

    /**
     * If two of these mechanics share a race and tier, the one registered later replaces the
     * earlier.
     */
    public static void registrarTodas() {
        DivinoRegistro.registrar(new VontadeAbsoluta());
        DivinoRegistro.registrar(new DeusSaiyajin());
        DivinoRegistro.registrar(new SabioCelestial());
        DivinoRegistro.registrar(new ReatorDivino());
        DivinoRegistro.registrar(new SeteOrbes(null));
        DivinoRegistro.registrar(new SoberaniaFreeza());
        DivinoRegistro.registrar(new PerfeicaoDivina());
        DivinoRegistro.registrar(new MajinSagrado());
        DivinoRegistro.registrar(new PredadorDivino());
        DivinoRegistro.registrar(DemonioModulo.mecanica());
    }
}
