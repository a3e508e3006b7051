package com.dragonminez.champions.combat.superdash;

import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fight.FightInputs;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registered on the mod event bus, so setup runs during the common setup phase.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuperDashCena {

    private SuperDashCena() {
    }

    /** Canal de entrada do botão do super dash. */
    public static final int CENA = 19;

    /** Fases da cena do super dash. */
    public static final int PREPARO = 0;
    public static final int IGNICAO = 1;
    public static final int BARREIRA = 2;
    public static final int ESTOURO = 3;
    public static final int CONTATO = 4;
    public static final int FREIO = 5;
    public static final int ESQUIVA = 6;
    public static final int FIM = 7;
    
    /**
     * Values 8 to 11 continue after FIM and never collide with the phase numbers 0 to 7.
     */
    public static final int CACA = 8;
    public static final int SEM_RECURSO = 9;
    public static final int OBSTACULO = 10;
    public static final int EXPOSTO = 11; 


    /** Índices em `GOLPES`. */
    public static final int GOLPE_OMBRO = 0;
    public static final int GOLPE_JOELHO = 1;
    public static final int GOLPE_SOCO = 2;

    /**
     * Positions must match the GOLPE_* constants, and the names also build the clip ids, so
     * reordering or renaming changes both.
     */
    public static final String[] GOLPES = {"ombro", "joelho", "soco"};

    /** A posição de cada nome é o número do motivo. */
    public static final String[] MOTIVOS = {"prazo", "parede", "distancia", "sumiu", "perfeito", "contato"};

    public static final String CLIPE_PARTIDA = "combat.sd_partida";
    public static final String CLIPE_ESTOURO = "combat.sd_estouro";
    public static final String CLIPE_FREIO = "combat.sd_freio";

    /** Clipe do golpe; índices fora da faixa vão para o mais próximo. */
    public static String clipeDoGolpe(int golpe) {
        // Clamped index: -3 gives "combat.sd_golpe_ombro" and 7 gives "combat.sd_golpe_soco".
        return "combat.sd_golpe_" + GOLPES[Math.max(0, Math.min(GOLPES.length - 1, golpe))];
    }

    /** Índice do golpe pelo nome; desconhecido vira o ombro. */
    public static int golpe(String clip) {
        for (int i = 0; i < GOLPES.length; i++) if (GOLPES[i].equals(clip)) return i;
        return GOLPE_OMBRO;
    }

    /**
     * An unknown or null name returns 0, the same value as "prazo", so the two can't be told
     * apart.
     */
    public static int motivo(String nome) {
        for (int i = 0; i < MOTIVOS.length; i++) if (MOTIVOS[i].equals(nome)) return i;
        return 0;
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration is queued to run on the main thread after the parallel setup work.
        event.enqueueWork(() -> {
            // Valor 1 = botão segurado; qualquer outro solta.
             FightInputs.listen(CENA, (p, v) -> SuperDashService.segurar(p, v != null && v.intValue() == 1));
        });
    }
}
