/*
 * Holds one player's Sintonia state and persists it as a JSON string inside an NBT compound tagged
 * with version 1. load replaces the state from that string, and copyFrom replaces it with a copy
 * of another holder's state.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.sintonia.logica.SintoniaEstado;

import net.minecraft.nbt.CompoundTag;

public final class SintoniaDados {
    public static final String BLOCO = "ChampionsSintonia";
    private static final int MAX_JSON = 64 * 1024;

    private SintoniaEstado estado = new SintoniaEstado();

    public SintoniaEstado estado() {
        return estado;
    }

    /**
     * True only when grades, points, lesson and trial counts, refusals and the staff note are all
     * at their zero or empty values.
     */
    public boolean vazio() {
        SintoniaEstado e = estado;
        return e.graus[0] == 0 && e.graus[1] == 0 && e.graus[2] == 0
                && e.sustentar3.isEmpty() && e.dominio[0] == 0 && e.dominio[1] == 0
                && e.dominio[2] == 0 && e.licoes.isEmpty() && e.prova.tentativas == 0
                && !e.prova.vencida && e.recusas.isEmpty() && e.staff.isEmpty();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("v", 1);
        t.m_128359_("json", estado.paraJson());
        return t;
    }

    public void load(CompoundTag t) {
        // A null tag reads as an empty string; JSON longer than 64 Ki characters is discarded for
        // a fresh state instead of being parsed.
        String json = t == null ? "" : t.m_128461_("json");
        estado = json.length() > MAX_JSON
                ? new SintoniaEstado() : SintoniaEstado.deJson(json);
    }

    public void copyFrom(SintoniaDados outro) {
        // A null source resets to a fresh state rather than keeping the old one.
        estado = outro == null ? new SintoniaEstado() : outro.estado.copia();
    }
}
