package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Sons do show do Amanhecer: os de momento (sem posição) e os que os blocos do show marcam com
 * eventos "som" na sua linha do tempo.
 */
public final class AmSom {

    private AmSom() {
    }

    /** O que está tocando agora, para parar tudo ao sair do show. */
    static final List<SoundInstance> TOCANDO = new ArrayList<>();

    /** Toca já o som de id "ns:nome" (sem namespace: "dragonminez"). */
    public static void agora(String id, float volume, float tom) {
        if (id == null || id.isEmpty()) return;
        try {
            ResourceLocation rl = id.indexOf(':') >= 0 ? new ResourceLocation(id) : new ResourceLocation("dragonminez", id);
            SoundInstance s = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(rl), tom, volume);
            Minecraft.m_91087_().m_91106_().m_120367_(s);
            TOCANDO.add(s);
            if (TOCANDO.size() > 64) TOCANDO.remove(0);
        } catch (RuntimeException somIndisponivel) {
            // som indisponível: o momento passa mudo
        }
    }

    /**
     * Toca os eventos "som" do bloco com instante em (de, ate] e devolve até onde tocou, para que
     * cada som toque uma vez só enquanto t avança.
     */
    public static double tocar(AmShow.Bloco B, double de, double ate) {
        if (B == null || !(ate > de)) return Math.max(de, ate);
        for (AmShow.Evento e : B.eventos) {
            if (!"som".equals(e.tipo)) continue;
            if (e.t > de && e.t <= ate) {
                agora(e.str("som", e.str("id", "")), (float) e.num("vol", 1.0), (float) e.num("tom", 1.0));
            }
        }
        return ate;
    }

    /** Para tudo o que o show tocou. */
    public static void limpar() {
        try {
            for (SoundInstance s : TOCANDO) Minecraft.m_91087_().m_91106_().m_120399_(s);
        } catch (RuntimeException ignorado) {
            // sem som para parar
        }
        TOCANDO.clear();
    }
}
