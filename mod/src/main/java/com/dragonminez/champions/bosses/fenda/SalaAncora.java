/*
 * Saves, reads, patches and removes one snapshot (event, front and life counters, dimension,
 * position, rotation, flight flags, mode, entry time) as a single compound under the RAIZ key of a
 * persistent tag. atualizar only takes effect after gravar has stored a snapshot, and ler returns
 * null before gravar or after limpar.
 */
package com.dragonminez.champions.bosses.fenda;

import net.minecraft.nbt.CompoundTag;

final class SalaAncora {

    static final String RAIZ = "DragonMineZBossSala";

    private SalaAncora() {
    }

    /**
     * This is the snapshot that gravar stores and ler rebuilds; modo comes back as -1 when the
     * stored compound has no Modo key.
     */
    record Dados(String evento, int frente, int vidas,
                 String dim, double x, double y, double z, float yaw, float pitch,
                 boolean podiaVoar, boolean voava, int modo, long entrouMs) {
    }

    static boolean tem(CompoundTag persistente) {
        // 10 = tipo de tag compound
        return persistente != null && persistente.m_128425_(RAIZ, 10);
    }

    static void gravar(CompoundTag persistente, Dados d) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Evento", d.evento());
        t.m_128405_("Frente", d.frente());
        t.m_128405_("Vidas", d.vidas());
        t.m_128359_("Dim", d.dim());
        t.m_128347_("X", d.x());
        t.m_128347_("Y", d.y());
        t.m_128347_("Z", d.z());
        t.m_128350_("Yaw", d.yaw());
        t.m_128350_("Pitch", d.pitch());
        t.m_128379_("PodiaVoar", d.podiaVoar());
        t.m_128379_("Voava", d.voava());
        t.m_128405_("Modo", d.modo());
        t.m_128356_("EntrouMs", d.entrouMs());
        // Replaces any earlier compound under RAIZ as a whole, so the previous snapshot is lost.
        persistente.m_128365_(RAIZ, t);
    }

    static Dados ler(CompoundTag persistente) {
        if (!tem(persistente)) return null;
        CompoundTag t = persistente.m_128469_(RAIZ);
        return new Dados(t.m_128461_("Evento"), t.m_128451_("Frente"), t.m_128451_("Vidas"),
                t.m_128461_("Dim"), t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"),
                t.m_128457_("Yaw"), t.m_128457_("Pitch"), t.m_128471_("PodiaVoar"),
                t.m_128471_("Voava"), t.m_128441_("Modo") ? t.m_128451_("Modo") : -1,
                t.m_128454_("EntrouMs"));
    }

    /**
     * Changes only Frente and Vidas in place and leaves position and the other fields untouched;
     * does nothing when no snapshot exists.
     */
    static void atualizar(CompoundTag persistente, int frente, int vidas) {
        if (!tem(persistente)) return;
        CompoundTag t = persistente.m_128469_(RAIZ);
        t.m_128405_("Frente", frente);
        t.m_128405_("Vidas", vidas);
    }

    static void limpar(CompoundTag persistente) {
        if (persistente != null) persistente.m_128473_(RAIZ);
    }
}
