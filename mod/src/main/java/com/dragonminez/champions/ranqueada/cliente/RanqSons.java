/*
 * Plays the mod's sounds on the client by short name, building each id in the dragonminez
 * namespace; the constants hold the names used by the ranked screens, and the shorthand methods
 * fix their volume and pitch. Any runtime or linkage error while playing is swallowed, so a sound
 * never interrupts the caller.
 */
package com.dragonminez.champions.ranqueada.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RanqSons {

    public static final String ENCONTRADA = "torneio_chamada";
    public static final String ACEITOU = "torneio_inscricao";
    public static final String VITORIA = "torneio_round_vencido";
    public static final String DIVISAO = "torneio_chave_avanco";
    public static final String ELO = "torneio_campeao";
    public static final String PROVA = "torneio_vs";
    public static final String TIQUE = "missoes_tp_tique";
    public static final String CLIQUE = "pip_menu";
    public static final String FASE = "torneio_chave_fase";

    private RanqSons() {}

    public static void tocar(String nome, float volume, float graca) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            ResourceLocation id = new ResourceLocation("dragonminez", nome);
            // A name with no registered sound gives null here, so unknown names end quietly before
            // any sound is built.
            if (mc.m_91106_().m_120384_(id) == null) {
                return;
            }
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(id),
                    graca, volume));
        } catch (RuntimeException | LinkageError ignorado) {
            // Falha ao tocar som e ignorada.
        }
    }

    public static void tocar(String nome) {
        tocar(nome, 1f, 1f);
    }

    /**
     * Reduced volumes: a match found plays at 0.9 and a menu click at 0.6, both at pitch 1.
     */
    public static void encontrada() {
        tocar(ENCONTRADA, 0.9f, 1f);
    }

    public static void clique() {
        tocar(CLIQUE, 0.6f, 1f);
    }
}
