package com.dragonminez.champions.artefatos;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Estado global que registra onde cada peca esta: com a conta, como item
 * ou destruida, para que uma mesma peca nao exista em dois lugares.
 */
public final class ArtefatosRegistro extends SavedData {

    public static final String NOME = "dmz_artefatos_registro";
    public static final byte CONTA = 0;
    public static final byte ITEM = 1;
    public static final byte DESTRUIDA = 2;
    /** Teto de entradas antes da poda. */
    static final int MAX = 100_000;

    /**
     * quando is the time in milliseconds of the last marking. dono can be null.
     */
    public record Entrada(byte estado, UUID dono, long quando) {}

    /**
     * Iteration order is the order of the last marking, oldest first. podar relies on this order
     * to remove the oldest entries.
     */
    private final LinkedHashMap<String, Entrada> pecas = new LinkedHashMap<>();

    public static ArtefatosRegistro de(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ArtefatosRegistro::carregar, ArtefatosRegistro::new, NOME);
    }

    static ArtefatosRegistro carregar(CompoundTag tag) {
        ArtefatosRegistro registro = new ArtefatosRegistro();
        // 10 = lista de CompoundTag
        ListTag pecas = tag.m_128437_("pecas", 10);
        for (int i = 0; i < pecas.size(); i++) {
            CompoundTag raw = pecas.m_128728_(i);
            String id = raw.m_128461_("id");
            if (!id.isEmpty()) {
                // Without "d" the owner is null. Entries without an id are skipped.
                registro.pecas.put(id, new Entrada(raw.m_128445_("e"),
                        raw.m_128403_("d") ? raw.m_128342_("d") : null, raw.m_128454_("t")));
            }
        }
        return registro;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag pecas = new ListTag();
        for (Map.Entry<String, Entrada> e : this.pecas.entrySet()) {
            CompoundTag raw = new CompoundTag();
            raw.m_128359_("id", e.getKey());
            raw.m_128344_("e", e.getValue().estado());
            if (e.getValue().dono() != null) raw.m_128362_("d", e.getValue().dono());
            raw.m_128356_("t", e.getValue().quando());
            pecas.add(raw);
        }
        tag.m_128365_("pecas", pecas);
        return tag;
    }

    public Entrada entrada(String id) {
        return this.pecas.get(id);
    }

    public int tamanho() {
        return this.pecas.size();
    }

    public void marcar(String id, byte estado, UUID dono) {
        if (id == null || id.isEmpty()) return;
        // Removing before putting moves the id to the end of the order. A plain put would keep its
        // old position.
        this.pecas.remove(id);
        this.pecas.put(id, new Entrada(estado, dono, System.currentTimeMillis()));
        // Pruning runs only here, so a registry loaded above MAX stays that size until the next
        // marking.
        podar();
        this.m_77762_();
    }

    /** Remove a peca do registro. */
    public void esquecer(String id) {
        // The data is marked dirty only when something was actually removed.
        if (this.pecas.remove(id) != null) this.m_77762_();
    }

    /**
     * Decide se uma peca pode ser depositada na conta.
     * Peca desconhecida ou como item: so se a conta ainda nao a tem.
     * Peca com a conta: so pelo dono e se a conta ainda nao a tem. Destruida: nunca.
     */
    public boolean podeDepositar(String id, UUID jogador, boolean temNaConta) {
        Entrada entrada = this.pecas.get(id);
        if (entrada == null) return !temNaConta;
        if (entrada.estado() == ITEM) return !temNaConta;
        // jogador must not be null here, because equals is called on it.
        if (entrada.estado() == CONTA) return !temNaConta && jogador.equals(entrada.dono());
        return false;
    }

    /** Poda primeiro as destruidas, depois as mais antigas. */
    private void podar() {
        // The first pass removes destroyed entries, oldest first, and stops as soon as the size
        // fits. For example, at MAX+1 with one destroyed entry, only that entry goes. The second
        // pass removes the oldest entries in any state, including pieces still held by an account
        // or as an item.
        if (this.pecas.size() <= MAX) return;
        Iterator<Map.Entry<String, Entrada>> it = this.pecas.entrySet().iterator();
        while (this.pecas.size() > MAX && it.hasNext()) {
            if (it.next().getValue().estado() == DESTRUIDA) it.remove();
        }
        it = this.pecas.entrySet().iterator();
        while (this.pecas.size() > MAX && it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
