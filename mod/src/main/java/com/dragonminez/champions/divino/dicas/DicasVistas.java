/*
 * Keeps each player's hint state inside one NBT compound under PlayerPersisted. It holds list "v"
 * of seen ids, compound "c" of counters, and list "f" of queued waits. Every writer reads that
 * compound through ler, edits one entry, and writes it back through gravar, which also stores
 * PlayerPersisted into the root. The seen list, the counters and the saved queue each have their
 * own cap.
 */
package com.dragonminez.champions.divino.dicas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Guarda no jogador, sob {@code PlayerPersisted}, as dicas j&aacute; vistas, as contagens
 * e a fila de esperas das Dicas Divinas.
 */
final class DicasVistas {

    /**
     * Key of the hints compound inside PlayerPersisted.
     */
    static final String CHAVE = "dmz_dicas_divinas";

    /** Teto de dicas vistas guardadas; ao passar dele, saem as mais antigas. */
    private static final int MAX_VISTAS = 256;
    /** Teto de esperas gravadas da fila. */
    private static final int MAX_FILA = 32;
    /** Teto de cada contagem. */
    private static final int MAX_CONTA = 1000;

    private DicasVistas() {}

    private static CompoundTag ler(CompoundTag raiz) {
        return raiz.m_128469_("PlayerPersisted").m_128469_(CHAVE);
    }

    private static void gravar(CompoundTag raiz, CompoundTag dmz) {
        CompoundTag persistido = raiz.m_128469_("PlayerPersisted");
        // A null or empty compound removes the key instead of storing an empty tag; esquecer
        // relies on the null path.
        if (dmz == null || dmz.m_128456_()) {
            persistido.m_128473_(CHAVE);
        } else {
            persistido.m_128365_(CHAVE, dmz);
        }
        raiz.m_128365_("PlayerPersisted", persistido);
    }

    static List<String> vistas(CompoundTag raiz) {
        List<String> ids = new ArrayList<>();
        // 8: lista de strings
        for (Tag item : ler(raiz).m_128437_("v", 8)) {
            ids.add(item.m_7916_());
        }
        return ids;
    }

    static boolean viu(CompoundTag raiz, String id) {
        // Linear scan over at most 256 ids.
        return vistas(raiz).contains(id);
    }

    static void marcar(CompoundTag raiz, String id) {
        // Duplicates are ignored, so each id appears once, and marking it again does not move it
        // to the end.
        if (viu(raiz, id)) {
            return;
        }
        CompoundTag dmz = ler(raiz);
        ListTag lista = dmz.m_128437_("v", 8);
        // Oldest entries go first until the list is below the cap. At 256 ids, index 0 is dropped
        // and the new id appended, leaving 256.
        while (lista.size() >= MAX_VISTAS) {
            lista.remove(0);
        }
        lista.add(StringTag.m_129297_(id));
        dmz.m_128365_("v", lista);
        gravar(raiz, dmz);
    }

    /** Soma um &agrave; conta de {@code id}, at&eacute; o teto, e devolve o novo valor. */
    static int contar(CompoundTag raiz, String id) {
        CompoundTag dmz = ler(raiz);
        CompoundTag contas = dmz.m_128469_("c");
        // Clamped at 1000: once a counter reaches it, every further call returns 1000 and the
        // stored value stops changing.
        int n = Math.min(MAX_CONTA, contas.m_128451_(id) + 1);
        contas.m_128405_(id, n);
        dmz.m_128365_("c", contas);
        gravar(raiz, dmz);
        return n;
    }

    static void gravarFila(CompoundTag raiz, List<DicasFilaJogador.Espera> fila) {
        CompoundTag dmz = ler(raiz);
        ListTag lista = new ListTag();
        for (DicasFilaJogador.Espera espera : fila) {
            // Only the first 32 waits are written; the rest are not kept.
            if (lista.size() >= MAX_FILA) {
                break;
            }
            CompoundTag item = new CompoundTag();
            CompoundTag campos = new CompoundTag();
            item.m_128359_("id", espera.id());
            item.m_128359_("raca", espera.raca());
            espera.campos().forEach(campos::m_128359_);
            item.m_128365_("a", campos);
            lista.add(item);
        }
        // An empty queue with no stored list writes nothing, so the player data is left untouched.
        if (lista.isEmpty() && !dmz.m_128441_("f")) {
            return;
        }
        if (lista.isEmpty()) {
            dmz.m_128473_("f");
        } else {
            dmz.m_128365_("f", lista);
        }
        gravar(raiz, dmz);
    }

    static List<DicasFilaJogador.Espera> lerFila(CompoundTag raiz, DicasCatalogo catalogo) {
        List<DicasFilaJogador.Espera> fila = new ArrayList<>();
        // 10: lista de compostos
        for (Tag item : ler(raiz).m_128437_("f", 10)) {
            // The list was read as compounds (type 10), which is what this cast relies on.
            CompoundTag bruto = (CompoundTag) item;
            CompoundTag campos = bruto.m_128469_("a");
            DicasCatalogo.Dica dica = catalogo.dica(bruto.m_128461_("id"));
            // Dica que n&atilde;o est&aacute; mais no cat&aacute;logo, ou que &eacute; de sess&atilde;o: a espera cai.
            if (dica == null || dica.sessao()) {
                continue;
            }
            Map<String, String> mapa = new LinkedHashMap<>();
            for (String chave : campos.m_128431_()) {
                mapa.put(chave, campos.m_128461_(chave));
            }
            // Only id, race and fields are stored; the wait's id and extra come from the current
            // catalog entry.
            fila.add(new DicasFilaJogador.Espera(dica.id(), bruto.m_128461_("raca"), mapa, dica.extra()));
        }
        return fila;
    }

    static void esquecer(CompoundTag raiz) {
        // The hints key is removed only when PlayerPersisted exists, so a root without it is not
        // given one.
        if (raiz.m_128441_("PlayerPersisted")) {
            gravar(raiz, null);
        }
    }
}
