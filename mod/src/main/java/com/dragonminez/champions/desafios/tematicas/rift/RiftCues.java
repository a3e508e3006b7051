/*
 * Names the visual cue ids of the rift theme and builds DsCue instances under the shared
 * "tematica" type.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.desafios.comum.DsCue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RiftCues {

    private RiftCues() {
    }

    public static final String TIPO = "tematica";

    public static final String ESFERA = "esfera";
    public static final String GOMAH = "gomah";
    public static final String GOMAH_CRESCE = "gomah_cresce";
    public static final String GOMAH_OLHO = "gomah_olho";
    public static final String CHAMA = "chama";
    public static final String CHAMA_EV = "chama_ev";
    public static final String DESTROCO = "destroco";
    public static final String FIM = "fim";

    /**
     * The position is pos when given; otherwise a value taken from the anchor entity, or a fixed
     * Vec3 constant when both are null. Duration is in ticks, the color is ARGB, and dados is
     * passed on as extra data.
     */
    public static DsCue de(String id, Entity ancora, Vec3 pos, int duracaoTiques, int argb, String dados) {
        return DsCue.de(TIPO, id)
                .entidade(ancora)
                .em(pos != null ? pos : (ancora != null ? ancora.m_20182_() : Vec3.f_82478_))
                .duracao(duracaoTiques)
                .cor(argb)
                .extra(dados)
                .criar();
    }
}
