package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.arquivos.SavedDataSeguro;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;

/**
 * Registro global do servidor: o estado de cada peça, pelo id, com o dono e o
 * momento da última marcação.
 */
public final class ArtefatosRegistro extends SavedDataSeguro {

    /**
     * The name under which this data is stored on the server.
     */
    public static final String NOME = "dmz_artefatos_registro";

    /** Peça guardada na conta do dono. */
    public static final byte CONTA = 0;
    /** Peça em circulação como item. */
    public static final byte ITEM = 1;
    /** Peça destruída. */
    public static final byte DESTRUIDA = 2;

    /** Teto de entradas: ao passar, destruídas são podadas (as antigas primeiro)
     *  e, em último caso, as mais velhas de todas. */
    static final int MAX = 100000;

    /**
     * dono is null when the stored entry has no owner or was marked without one.
     */
    public record Entrada(byte estado, UUID dono, long quando) {}

    private final LinkedHashMap<String, Entrada> pecas = new LinkedHashMap<>();

    public static ArtefatosRegistro de(MinecraftServer server) {
        return obter(server, ArtefatosRegistro::carregar, ArtefatosRegistro::new, NOME);
    }

    /** Lê o registro salvo. */
    static ArtefatosRegistro carregar(CompoundTag t) {
        ArtefatosRegistro r = new ArtefatosRegistro();
        ListTag l = t.m_128437_("pecas", 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.m_128728_(i);
            String id = e.m_128461_("id");
            // Entries with an empty id are skipped. A repeated id keeps the later entry at the
            // earlier position.
            if (id.isEmpty()) continue;
            r.pecas.put(id, new Entrada(e.m_128445_("e"),
                    e.m_128403_("d") ? e.m_128342_("d") : null, e.m_128454_("t")));
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        // Entries are written in insertion order, so the age order used by podar() survives a
        // reload.
        ListTag l = new ListTag();
        for (Map.Entry<String, Entrada> en : pecas.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("id", en.getKey());
            e.m_128344_("e", en.getValue().estado());
            if (en.getValue().dono() != null) e.m_128362_("d", en.getValue().dono());
            e.m_128356_("t", en.getValue().quando());
            l.add(e);
        }
        t.m_128365_("pecas", l);
        return t;
    }

    /** A entrada da peça, ou {@code null}. */
    public Entrada entrada(String id) {
        return id == null ? null : pecas.get(id);
    }

    /** Total de entradas. */
    public int tamanho() {
        return pecas.size();
    }

    /** Cadastra (ou regrava) a peça com o estado dado. Entrada nova (re)cola na
     *  ponta da ordem — é o que faz a poda, sozinha, eleger as velhas primeiro. */
    public void marcar(String id, byte estado, UUID dono) {
        if (id == null || id.isEmpty()) return;
        // Without this remove, put would keep the old position and a re-marked piece would stay
        // old for pruning.
        pecas.remove(id);
        pecas.put(id, new Entrada(estado, dono, System.currentTimeMillis()));
        podar();
        m_77762_();
    }

    /** Apaga o estado da peça; no-op se não havia. */
    public void esquecer(String id) {
        // The data is marked dirty only when something was actually removed.
        if (pecas.remove(id) != null) m_77762_();
    }

    /** Pode depositar a peça? {@code contaTem}: a peça já está nesta conta. */
    public boolean podeDepositar(String id, UUID quem, boolean contaTem) {
        Entrada e = pecas.get(id);
        // A piece with no entry, or one circulating as an item, may be deposited unless this
        // account already holds it.
        if (e == null || e.estado() == ITEM) return !contaTem;
        if (e.estado() == CONTA) return !contaTem && quem.equals(e.dono());
        // Every other state value, including bytes that are not one of the three constants,
        // refuses the deposit.
        return false; // DESTRUIDA
    }

    /** Mantém o mapa sob o teto: destruídas primeiro, depois as mais velhas de
     *  qualquer estado. Não mexe em nada abaixo do teto. */
    private void podar() {
        // Example: at 100001 entries, the first destroyed entry is removed. If there is none, the
        // oldest entry is removed. The piece just marked is at the end and survives.
        if (pecas.size() <= MAX) return;
        Iterator<Map.Entry<String, Entrada>> it = pecas.entrySet().iterator();
        while (pecas.size() > MAX && it.hasNext()) {
            if (it.next().getValue().estado() == DESTRUIDA && it.hasNext()) it.remove();
        }
        // A fresh iterator is needed because the first pass may have stopped partway through.
        it = pecas.entrySet().iterator();
        while (pecas.size() > MAX && it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
