/*
 * Builds the KiAttackData for one skill-tree node, reading HerdeiroConfig.get() on each call. The
 * attack is a damage laser whose colour pair comes from the node's tree. Its cooldown comes from
 * HerdeiroRegrasCombate.recarga for the node id.
 */
package com.dragonminez.champions.herdeiro;

import com.dragonminez.common.stats.techniques.KiAttackData;

public final class HerdeiroTecnicas {

    private HerdeiroTecnicas() {}

    public static KiAttackData tecnica(HerdeiroArvore.No no) {
        HerdeiroConfig.Valores valores = HerdeiroConfig.get();
        KiAttackData ataque = new KiAttackData();
        ataque.setId(no.tecnicaId());
        ataque.setName("technique.dragonminez." + no.tecnicaId());
        ataque.setAuthor("Herdeiro");
        ataque.setKiType(KiAttackData.KiType.LASER);
        ataque.setUtility(KiAttackData.Utility.DAMAGE);
        ataque.setDamageMultiplier(0.10F);
        // Any tree other than "destruicao" or "anjo" gets the third palette.
        int[] cores = switch (no.arvore()) {
            case "destruicao" -> new int[] {0x1A0026, 0xC07CFF};
            case "anjo" -> new int[] {0xFFFFFF, 0x9FD8FF};
            default -> new int[] {0xFFF4C0, 0xFFD66B};
        };
        ataque.setColorInterior(cores[0]);
        ataque.setColorExterior(cores[1]);
        ataque.setSize(0.5F);
        ataque.setSpeed(1.0F);
        ataque.setArmorPenetration(0);
        ataque.getAllowedRaces().add("ALL");
        ataque.setAnimation("ki.bigbang");
        ataque.setCastTime(0);
        // Rounded up and at least 1: a recharge of 2.2 gives 3, and unknown ids with 0.0 give 1.
        ataque.setCooldown((int) Math.ceil(
                Math.max(1.0, HerdeiroRegrasCombate.recarga(no.id(), valores))));
        ataque.calculateDerivedValues();
        ataque.setBaseCost(0.0);
        return ataque;
    }
}
