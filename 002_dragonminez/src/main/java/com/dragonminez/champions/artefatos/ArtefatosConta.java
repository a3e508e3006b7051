/*
 * Holds one player's artifact account in memory and converts it to and from a CompoundTag kept
 * under the player's persistent data. ler reads the stored tag and de rebuilds the fields from it.
 * Any slot or bag entry that PecaArtefato.de rejects, and any slot whose key fails
 * ArtefatosIds.id, goes to the quarantine list. salvar writes the fields back, and gravar stores
 * that tag. achar, onde and substituir search the slots before the bag, so an id present in both
 * resolves to the slot.
 */
package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Estado dos Artefatos de uma conta.
 *
 * <p>Guarda as pecas equipadas por slot, a bolsa, as entradas em quarentena,
 * os fragmentos, as preferencias, as recargas por conjunto e um diario das
 * ultimas operacoes.
 */
public final class ArtefatosConta {

    /**
     * Written as "v" by salvar, but de does not read it back.
     */
    public static final int VERSAO = 1;
    /**
     * Journal cap: de keeps the last 32 loaded entries, salvar writes the last 32, and op drops
     * the oldest once the list grows past it.
     */
    public static final int MAX_OPS = 32;
    /**
     * The cap is enforced only by quarentena(CompoundTag), so direct adds to the public list
     * bypass it.
     */
    public static final int MAX_QUARENTENA = 256;

    /** Pecas equipadas, por slot. */
    public final Map<String, PecaArtefato> slots = new LinkedHashMap<>();
    /** Pecas guardadas que nao ocupam slot. */
    public final List<PecaArtefato> bolsa = new ArrayList<>();
    /** Entradas que nao puderam ser lidas: sobrevivem, nunca operam. */
    public final List<CompoundTag> quarentena = new ArrayList<>();

    /** Fragmentos da conta, nunca negativos. */
    public long fragmentos;
    /** Preferencias de conjunto e tipo. */
    public String prefConjunto = "";
    public String prefTipo = "";
    /** Momento, em milissegundos, em que a recarga de cada conjunto termina. */
    public final Map<String, Long> recargas = new LinkedHashMap<>();

    /** Diario das ultimas operacoes. */
    public final List<CompoundTag> ops = new ArrayList<>();
    /**
     * Saved and loaded unchanged; nothing in this class increments it.
     */
    public int revisao;

    /**
     * Changes to the returned account persist only once gravar writes it back.
     */
    public static ArtefatosConta ler(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        return de(persisted.m_128469_(ArtefatosIds.TAG_CONTA));
    }

    /**
     * Rebuilds the whole account tag with salvar, then puts PlayerPersisted back into the root as
     * well.
     */
    public void gravar(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128365_(ArtefatosIds.TAG_CONTA, salvar());
        root.m_128365_("PlayerPersisted", persisted);
    }

    public static ArtefatosConta de(CompoundTag tag) {
        ArtefatosConta conta = new ArtefatosConta();
        // A null tag, or one for which m_128456_ holds, yields a default account: empty
        // collections, zero fragments and empty preferences.
        if (tag == null || tag.m_128456_()) return conta;

        CompoundTag slots = tag.m_128469_("slots");
        for (String chave : slots.m_128431_()) {
            CompoundTag raw = slots.m_128469_(chave);
            PecaArtefato peca = PecaArtefato.de(raw);
            // A slot is kept only if the piece parses and the key passes ArtefatosIds.id. The raw
            // key, not its normalised form, becomes the map key: "Cabeca" passes and is stored as
            // "Cabeca".
            if (peca == null || ArtefatosIds.id(chave) == null) {
                conta.quarentena(raw);
            } else {
                conta.slots.put(chave, peca);
            }
        }

        // 10 = lista de CompoundTag
        ListTag bolsa = tag.m_128437_("bolsa", 10);
        for (int i = 0; i < bolsa.size(); i++) {
            PecaArtefato peca = PecaArtefato.de(bolsa.m_128728_(i));
            // Unparsable bag entries are quarantined instead of lost and count against the same
            // 256 cap.
            if (peca != null) conta.bolsa.add(peca);
            else conta.quarentena(bolsa.m_128728_(i));
        }
        ListTag quarentena = tag.m_128437_("quarentena", 10);
        // Saved quarantine entries are added after the bad slots and bag entries found in this
        // load, so on overflow they are the ones dropped.
        for (int i = 0; i < quarentena.size(); i++) conta.quarentena(quarentena.m_128728_(i));

        // Negative stored values are clamped, so -5 loads as 0.
        conta.fragmentos = Math.max(0, tag.m_128454_(ArtefatosIds.FRAGMENTOS));
        CompoundTag pref = tag.m_128469_("pref");
        conta.prefConjunto = pref.m_128461_("conjunto");
        conta.prefTipo = pref.m_128461_("tipo");
        CompoundTag cd = tag.m_128469_("cd");
        // End times load as stored, including ones already past; expired ones are dropped only by
        // salvar.
        for (String chave : cd.m_128431_()) conta.recargas.put(chave, cd.m_128454_(chave));

        ListTag ops = tag.m_128437_("ops", 10);
        // Starts at size minus MAX_OPS, so 40 stored entries load indices 8 through 39.
        for (int i = Math.max(0, ops.size() - MAX_OPS); i < ops.size(); i++) {
            conta.ops.add(ops.m_128728_(i));
        }
        conta.revisao = tag.m_128451_("revisao");
        return conta;
    }

    public CompoundTag salvar() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("v", VERSAO);
        CompoundTag slots = new CompoundTag();
        for (Map.Entry<String, PecaArtefato> e : this.slots.entrySet()) {
            slots.m_128365_(e.getKey(), e.getValue().salvar());
        }
        tag.m_128365_("slots", slots);

        ListTag bolsa = new ListTag();
        for (PecaArtefato peca : this.bolsa) bolsa.add(peca.salvar());
        tag.m_128365_("bolsa", bolsa);
        if (!this.quarentena.isEmpty()) {
            ListTag quarentena = new ListTag();
            for (CompoundTag raw : this.quarentena) quarentena.add(raw.m_6426_());
            tag.m_128365_("quarentena", quarentena);
        }

        // Clamped again so a negative value set in memory is never saved.
        tag.m_128356_(ArtefatosIds.FRAGMENTOS, Math.max(0, this.fragmentos));
        CompoundTag pref = new CompoundTag();
        // Null preferences are written as empty strings.
        pref.m_128359_("conjunto", this.prefConjunto == null ? "" : this.prefConjunto);
        pref.m_128359_("tipo", this.prefTipo == null ? "" : this.prefTipo);
        tag.m_128365_("pref", pref);
        CompoundTag cd = new CompoundTag();
        long agora = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : this.recargas.entrySet()) {
            // Only cooldowns still running are kept; an end equal to now counts as expired, so end
            // 1000 with now 1000 is dropped.
            if (e.getValue() > agora) cd.m_128356_(e.getKey(), e.getValue());
        }
        tag.m_128365_("cd", cd);
        ListTag ops = new ListTag();
        for (int i = Math.max(0, this.ops.size() - MAX_OPS); i < this.ops.size(); i++) {
            ops.add(this.ops.get(i));
        }
        tag.m_128365_("ops", ops);
        tag.m_128405_("revisao", this.revisao);
        return tag;
    }

    private void quarentena(CompoundTag raw) {
        // Null tags and tags for which m_128456_ holds are ignored, and once 256 entries exist,
        // further ones are dropped.
        if (raw != null && !raw.m_128456_() && this.quarentena.size() < MAX_QUARENTENA) {
            this.quarentena.add(raw.m_6426_());
        }
    }

    public PecaArtefato achar(String pecaId) {
        // Null or empty ids return null before any search.
        if (pecaId == null || pecaId.isEmpty()) return null;
        for (PecaArtefato peca : this.slots.values()) {
            if (peca.id.equals(pecaId)) return peca;
        }
        for (PecaArtefato peca : this.bolsa) {
            if (peca.id.equals(pecaId)) return peca;
        }
        return null;
    }

    /** Slot em que a peca esta; vazio quando esta na bolsa; nulo quando nao existe. */
    public String onde(String pecaId) {
        // Slots are searched first, so "" means the piece is in the bag and in no slot; a null id
        // matches nothing and yields null.
        for (Map.Entry<String, PecaArtefato> e : this.slots.entrySet()) {
            if (e.getValue().id.equals(pecaId)) return e.getKey();
        }
        for (PecaArtefato peca : this.bolsa) {
            if (peca.id.equals(pecaId)) return "";
        }
        return null;
    }

    public boolean contem(String pecaId) {
        return onde(pecaId) != null;
    }

    /**
     * Searches only the bag and returns the first matching position, or -1.
     */
    public int indiceNaBolsa(String pecaId) {
        for (int i = 0; i < this.bolsa.size(); i++) {
            if (this.bolsa.get(i).id.equals(pecaId)) return i;
        }
        return -1;
    }

    /** Troca a peca de mesmo id pela nova, sem mudar onde ela esta. */
    public boolean substituir(PecaArtefato nova) {
        // setValue keeps the slot key and its LinkedHashMap order; only the first match is
        // replaced, and false means nothing was added.
        for (Map.Entry<String, PecaArtefato> e : this.slots.entrySet()) {
            if (e.getValue().id.equals(nova.id)) {
                e.setValue(nova);
                return true;
            }
        }
        for (int i = 0; i < this.bolsa.size(); i++) {
            if (this.bolsa.get(i).id.equals(nova.id)) {
                this.bolsa.set(i, nova);
                return true;
            }
        }
        return false;
    }

    /**
     * Quarantined entries are not counted.
     */
    public int total() {
        return this.slots.size() + this.bolsa.size();
    }

    /**
     * Null arguments are stored as empty strings, and each entry is stamped with the current time.
     */
    public void op(String op, String acao, String pecaId, String estado) {
        CompoundTag marca = new CompoundTag();
        marca.m_128359_("op", op == null ? "" : op);
        marca.m_128359_("acao", acao == null ? "" : acao);
        marca.m_128359_("peca", pecaId == null ? "" : pecaId);
        marca.m_128359_("estado", estado == null ? "" : estado);
        marca.m_128356_("t", System.currentTimeMillis());
        this.ops.add(marca);
        while (this.ops.size() > MAX_OPS) this.ops.remove(0);
    }

    /**
     * An absent set yields 0, which is earlier than any current time, so callers can compare it
     * with the clock directly.
     */
    public long recarga(String conjuntoId) {
        Long v = this.recargas.get(conjuntoId);
        return v == null ? 0L : v;
    }
}
