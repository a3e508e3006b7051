package com.dragonminez.champions.forms;

import com.dragonminez.common.stats.StatsData;

/**
 * Dono dos bônus raciais através de uma recriação de personagem: antes de o personagem ser
 * recriado, a raça que ele tinha fica anotada no estado de desejos, junto do "Recreating".
 */
public final class RacialBonusOwnership {

    /** Chave, no estado de desejos, da raça que o personagem tinha ao começar a recriação. */
    public static final String RECREATION_RACE = "RecreationRace";

    private RacialBonusOwnership() {
    }

    /** Anota a raça atual; sem dados ou sem raça, não anota nada. */
    public static void rememberRecreationRace(StatsData data) {
        if (data == null || data.getCharacter() == null) return;
        String race = data.getCharacter().getRaceName();
        if (race == null || race.isEmpty()) return;
        data.getDragonWishState().m_128359_(RECREATION_RACE, race);
    }
}
