/*
 * Holds the super-dash constants (scene number, phase codes, strike codes and animation clip
 * names) and the lookups between strike or reason names and their indexes. At common setup it
 * registers a FightInputs listener on scene CENA. That listener routes the held or released dash
 * key to SuperDashService.segurar.
 */
package com.dragonminez.champions.combat.superdash;

import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fight.FightInputs;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuperDashCena {

    public static final int CENA = 19;

    public static final int PREPARO = 0;
    public static final int IGNICAO = 1;
    public static final int BARREIRA = 2;
    public static final int ESTOURO = 3;
    public static final int CONTATO = 4;
    public static final int FREIO = 5;
    public static final int ESQUIVA = 6;
    public static final int FIM = 7;

    public static final int CACA = 8;
    public static final int SEM_RECURSO = 9;
    public static final int OBSTACULO = 10;

    public static final int EXPOSTO = 11;

    public static final int GOLPE_OMBRO = 0;
    public static final int GOLPE_JOELHO = 1;
    public static final int GOLPE_SOCO = 2;

    private SuperDashCena() {
    }

    /**
     * Array index equals the GOLPE_* constant, so GOLPE_JOELHO (1) maps to "joelho".
     */
    public static final String[] GOLPES = {"ombro", "joelho", "soco"};
    public static final String[] MOTIVOS = {"prazo", "parede", "distancia", "sumiu", "perfeito", "contato"};

    public static final String CLIPE_PARTIDA = "combat.sd_partida";
    public static final String CLIPE_ESTOURO = "combat.sd_estouro";
    public static final String CLIPE_FREIO = "combat.sd_freio";

    /**
     * Out-of-range codes are clamped rather than rejected: 5 gives "combat.sd_golpe_soco" and -1
     * gives "combat.sd_golpe_ombro".
     */
    public static String clipeDoGolpe(int golpe) {
        return "combat.sd_golpe_" + GOLPES[Math.max(0, Math.min(GOLPES.length - 1, golpe))];
    }

    /**
     * Reverse of GOLPES. An unknown or null name falls back to GOLPE_OMBRO, because equals on null
     * returns false.
     */
    public static int golpe(String nome) {
        for (int i = 0; i < GOLPES.length; i++) {
            if (GOLPES[i].equals(nome)) return i;
        }
        return GOLPE_OMBRO;
    }

    /**
     * An unknown or null name returns 0, which is also the index of "prazo".
     */
    public static int motivo(String nome) {
        for (int i = 0; i < MOTIVOS.length; i++) {
            if (MOTIVOS[i].equals(nome)) return i;
        }
        return 0;
    }

    /**
     * Subscribed on the MOD bus. enqueueWork defers the registration to the main thread after
     * parallel setup.
     */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Input value 1 means the dash key is held down
        event.enqueueWork(() -> FightInputs.listen(CENA,
                (sp, est) -> SuperDashService.segurar(sp, est != null && est == 1)));
    }
}
