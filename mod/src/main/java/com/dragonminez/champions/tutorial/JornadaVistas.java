/*
 * Keeps seen ids as one comma-separated string under CHAVE inside the PlayerPersisted compound.
 * Every read first folds any old top-level value into that list and deletes the old key, so viu,
 * marcar and esquecer all work on a single list.
 */
package com.dragonminez.champions.tutorial;

import net.minecraft.nbt.CompoundTag;

/** Guarda ids estáveis em PersistentData para não repetir objetivo ou cena. */
final class JornadaVistas {
    private JornadaVistas() {}

    static final String CHAVE = "dmz_jornada_dicas";

    static boolean viu(CompoundTag tag, String id) {
        // Padding both sides with commas matches whole items only: with the list "forma,ki_baixo",
        // the id "ki" looks for ",ki," and is not found.
        return ("," + ler(tag) + ",").contains("," + id + ",");
    }

    static boolean marcar(CompoundTag tag, String id) {
        String atual = ler(tag);
        if (("," + atual + ",").contains("," + id + ",")) return false;
        // An empty list stores the id alone, so there is no leading comma.
        gravar(tag, atual.isEmpty() ? id : atual + "," + id); return true;
    }

    static void esquecer(CompoundTag tag) {
        tag.m_128473_(CHAVE); // marca antiga, fora de PlayerPersisted
        if (!tag.m_128441_("PlayerPersisted")) return;
        CompoundTag persistido = tag.m_128469_("PlayerPersisted"); // limpa a cópia real também
        persistido.m_128473_(CHAVE); tag.m_128365_("PlayerPersisted", persistido);
    }

    private static String ler(CompoundTag tag) {
        CompoundTag sub = tag.m_128469_("PlayerPersisted");
        String valor = sub.m_128461_(CHAVE); // formato novo, dentro de PlayerPersisted
        String legado = tag.m_128461_(CHAVE);
        if (legado.isEmpty()) return valor;
        // Old items missing from the new list are appended. Even a plain viu call therefore writes
        // to the tag and removes the old key.
        for (String item : legado.split(","))
            if (!item.isEmpty() && !("," + valor + ",").contains("," + item + ",")) valor = valor.isEmpty() ? item : valor + "," + item;
        gravar(tag, valor); tag.m_128473_(CHAVE); return valor;
    }

    private static void gravar(CompoundTag tag, String valor) {
        CompoundTag sub = tag.m_128469_("PlayerPersisted");
        sub.m_128359_(CHAVE, valor);
        tag.m_128365_("PlayerPersisted", sub);
    }
}
