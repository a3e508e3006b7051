package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Ficha da conta no mundo: equipado, bolsa, quarentena (peças inválidas
 * preservadas), recargas, fragmentos, preferências e trilha. Serializada em
 * {@code PlayerPersisted/dmz_artefatos}.
 */
public final class ArtefatosConta {

    public static final int VERSAO = 1;
    /**
     * Only the newest MAX_OPS operation records are kept. Older ones are dropped on load, on save
     * and in op().
     */
    public static final int MAX_OPS = 32;
    /**
     * Once the quarantine holds this many tags, further invalid tags are discarded without notice.
     */
    public static final int MAX_QUARENTENA = 256;
    /** Quantas operações já consumadas cabem na ficha. */
    public static final int MAX_FEITOS = 512;
    /** Teto dos estabilizadores por conta. */
    public static final int MAX_ESTABILIZADORES = 9999;
    /** Slots equipados, pelo id do slot. */
    public final Map<String, PecaArtefato> slots = new LinkedHashMap<>();
    /** Peças fora dos slots. */
    public final List<PecaArtefato> bolsa = new ArrayList<>();
    /** Peças não carregadas (validação) — guardadas íntegras, sem efeito. */
    public final List<CompoundTag> quarentena = new ArrayList<>();
    /** Recarga por conjunto (epoch ms de quando libera). */
    public final Map<String, Long> recargas = new LinkedHashMap<>();
    /** Últimas operações consumadas. */
    public final List<CompoundTag> ops = new ArrayList<>();

    /** Fragmentos acumulados (nunca negativos). */
    public long fragmentos;
    /** Preferências: id do conjunto e tipo de bônus. */
    public String prefConjunto = "";
    public String prefTipo = "";
    /** Revisão da ficha. */
    public int revisao;

    /** Estabilizadores da conta (limitados a {@link #MAX_ESTABILIZADORES}). */
    public int estabilizadores;
    /** Escolha pendente; só é guardada quando aponta uma peça. */
    public net.minecraft.nbt.CompoundTag escolha;

    /** Operações já consumadas, pela chave → o resultado anotado. */
    public final Map<String, String> feitos = new LinkedHashMap<>();

    public static ArtefatosConta ler(Player p) {
        // Reading a key that does not exist yields an empty compound, so a player with no saved
        // data loads as a fresh empty account.
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        return de(persisted.m_128469_("dmz_artefatos"));
    }

    public void gravar(Player p) {
        CompoundTag root = p.getPersistentData();
        // If "PlayerPersisted" was missing, the compound fetched here is not attached to root.
        // Putting it back at the end is what makes the write stick.
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128365_("dmz_artefatos", salvar());
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * A null or empty tag gives an empty account rather than null.
     */
    public static ArtefatosConta de(CompoundTag t) {
        ArtefatosConta c = new ArtefatosConta();
        if (t == null || t.m_128456_()) return c;

        CompoundTag s = t.m_128469_("slots");
        for (String k : s.m_128431_()) {
            CompoundTag tag = s.m_128469_(k);
            PecaArtefato p = PecaArtefato.de(tag);
            // Slot desconhecido ou peça inválida → quarentena íntegra.
            if (p == null || ArtefatosIds.id(k) == null) {
                c.quarentena(tag);
            } else {
                c.slots.put(k, p);
            }
        }
        // Type 10 asks for a list of compounds. A missing key or a list of another type reads as
        // empty.
        ListTag b = t.m_128437_("bolsa", 10);
        for (int i = 0; i < b.size(); i++) {
            PecaArtefato p = PecaArtefato.de(b.m_128728_(i));
            if (p != null) c.bolsa.add(p); else c.quarentena(b.m_128728_(i));
        }
        ListTag q = t.m_128437_("quarentena", 10);
        // Quarantined tags go back through quarentena(), so the cap and the empty-tag filter still
        // apply on reload.
        for (int i = 0; i < q.size(); i++) c.quarentena(q.m_128728_(i));

        // Negative stored values are clamped to 0 and so are never loaded.
        c.fragmentos = Math.max(0, t.m_128454_("fragmentos"));
        CompoundTag pref = t.m_128469_("pref");
        c.prefConjunto = pref.m_128461_("conjunto");
        c.prefTipo = pref.m_128461_("tipo");
        CompoundTag cd = t.m_128469_("cd");
        // Cooldowns are loaded even if already expired. Expired ones are dropped only when
        // salvar() runs.
        for (String k : cd.m_128431_()) c.recargas.put(k, cd.m_128454_(k));
        ListTag ops = t.m_128437_("ops", 10);
        // Keeps only the tail. For example, 40 stored entries load indices 8 to 39.
        for (int i = Math.max(0, ops.size() - MAX_OPS); i < ops.size(); i++) c.ops.add(ops.m_128728_(i));
        c.revisao = t.m_128451_("revisao");
        // The stored value is clamped into 0..MAX_ESTABILIZADORES.
        c.estabilizadores = Math.max(0, Math.min(MAX_ESTABILIZADORES, t.m_128451_("estab")));
        CompoundTag e = t.m_128469_("escolha");
        // A choice counts only when it names a piece. It is kept as a copy, detached from the
        // source tag.
        c.escolha = e.m_128456_() || e.m_128461_("peca").isEmpty() ? null : e.m_6426_();
        ListTag fs = t.m_128437_("feitos", 10);
        for (int i = Math.max(0, fs.size() - MAX_FEITOS); i < fs.size(); i++) {
            CompoundTag x = fs.m_128728_(i);
            // Entries with an empty key are skipped. A repeated key takes the later result but
            // keeps the position of its first occurrence, which affects eviction order.
            if (!x.m_128461_("op").isEmpty()) c.feitos.put(x.m_128461_("op"), x.m_128461_("r"));
        }
        return c;
    }

    public CompoundTag salvar() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("v", VERSAO);
        CompoundTag s = new CompoundTag();
        for (Map.Entry<String, PecaArtefato> e : slots.entrySet()) {
            s.m_128365_(e.getKey(), e.getValue().salvar());
        }
        t.m_128365_("slots", s);
        ListTag b = new ListTag();
        for (PecaArtefato p : bolsa) b.add(p.salvar());
        t.m_128365_("bolsa", b);
        // When the quarantine is empty the key is left out. de() reads a missing list as empty.
        if (!quarentena.isEmpty()) {
            ListTag q = new ListTag();
            // Tags are copied so that later edits to the saved tag cannot alter the in-memory
            // quarantine.
            for (CompoundTag x : quarentena) q.add(x.m_6426_());
            t.m_128365_("quarentena", q);
        }
        t.m_128356_("fragmentos", Math.max(0, fragmentos));
        CompoundTag pref = new CompoundTag();
        pref.m_128359_("conjunto", prefConjunto == null ? "" : prefConjunto);
        pref.m_128359_("tipo", prefTipo == null ? "" : prefTipo);
        t.m_128365_("pref", pref);
        // Recargas só guardam o que ainda está contando.
        CompoundTag cd = new CompoundTag();
        long agora = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : recargas.entrySet()) {
            // Only release times still in the future are written. Anything at or before now is
            // dropped.
            if (e.getValue() > agora) cd.m_128356_(e.getKey(), e.getValue());
        }
        t.m_128365_("cd", cd);
        ListTag o = new ListTag();
        for (int i = Math.max(0, ops.size() - MAX_OPS); i < ops.size(); i++) o.add(ops.get(i));
        t.m_128365_("ops", o);
        t.m_128405_("revisao", revisao);
        // Zero is left out; reading it back yields 0 anyway.
        if (estabilizadores > 0) t.m_128405_("estab", Math.min(MAX_ESTABILIZADORES, estabilizadores));
        if (escolha != null && !escolha.m_128456_()) t.m_128365_("escolha", escolha.m_6426_());
        if (!feitos.isEmpty()) {
            ListTag fs = new ListTag();
            for (Map.Entry<String, String> e : feitos.entrySet()) {
                CompoundTag x = new CompoundTag();
                x.m_128359_("op", e.getKey());
                x.m_128359_("r", e.getValue() == null ? "" : e.getValue());
                fs.add(x);
            }
            t.m_128365_("feitos", fs);
        }
        return t;
    }

    private void quarentena(CompoundTag tag) {
        // Null and empty tags are ignored. Tags past MAX_QUARENTENA are lost, and stored tags are
        // copies.
        if (tag != null && !tag.m_128456_() && quarentena.size() < MAX_QUARENTENA) {
            quarentena.add(tag.m_6426_());
        }
    }

    /** Acha a peça pelo UUID em qualquer slot ou na bolsa; null se não existir. */
    public PecaArtefato achar(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        // Slots are searched before the bag, and the first match wins.
        for (PecaArtefato p : slots.values()) if (p.id.equals(uuid)) return p;
        for (PecaArtefato p : bolsa) if (p.id.equals(uuid)) return p;
        return null;
    }

    /** Onde a peça está: o id do slot ou "" se está na bolsa; {@code null} se
     *  ausente. */
    public String onde(String uuid) {
        for (Map.Entry<String, PecaArtefato> e : slots.entrySet()) {
            if (e.getValue().id.equals(uuid)) return e.getKey();
        }
        for (PecaArtefato p : bolsa) if (p.id.equals(uuid)) return "";
        return null;
    }

    /** Indica se já existe uma peça com esse UUID no equipado ou na bolsa. */
    public boolean contem(String uuid) {
        return onde(uuid) != null;
    }

    /**
     * Returns -1 when the piece is not in the bag.
     */
    public int indiceNaBolsa(String uuid) {
        for (int i = 0; i < bolsa.size(); i++) if (bolsa.get(i).id.equals(uuid)) return i;
        return -1;
    }

    /** Substitui no lugar a peça com esse UUID (slot ou bolsa); ausente → false. */
    public boolean substituir(PecaArtefato nova) {
        for (Map.Entry<String, PecaArtefato> e : slots.entrySet()) {
            if (e.getValue().id.equals(nova.id)) { e.setValue(nova); return true; }
        }
        for (int i = 0; i < bolsa.size(); i++) {
            if (bolsa.get(i).id.equals(nova.id)) { bolsa.set(i, nova); return true; }
        }
        return false;
    }

    public int total() {
        return slots.size() + bolsa.size();
    }

    /** Registra a operação consumada, mantendo só as últimas {@link #MAX_OPS}. */
    public void op(String op, String acao, String peca, String estado) {
        CompoundTag t = new CompoundTag();
        // Null arguments are stored as "" so every record has all four fields.
        t.m_128359_("op", op == null ? "" : op);
        t.m_128359_("acao", acao == null ? "" : acao);
        t.m_128359_("peca", peca == null ? "" : peca);
        t.m_128359_("estado", estado == null ? "" : estado);
        t.m_128356_("t", System.currentTimeMillis());
        ops.add(t);
        while (ops.size() > MAX_OPS) ops.remove(0);
    }

    /** Indica se essa operação já foi anotada como feita. */
    public boolean feito(String op) {
        return op != null && feitos.containsKey(op);
    }

    /** O resultado anotado na operação, ou {@code null} se não há. */
    public String resultadoDe(String op) {
        return op == null ? null : feitos.get(op);
    }

    /** Marca a operação como feita, com o seu resultado, mantendo só as
     *  {@link #MAX_FEITOS} mais recentes (as mais antigas saem primeiro). */
    public void marcarFeito(String op, String resultado) {
        if (op == null || op.isEmpty()) return;
        // Removing before putting moves a re-marked operation to the end, so it becomes the newest
        // and is evicted last.
        feitos.remove(op);
        feitos.put(op, resultado == null ? "" : resultado);
        while (feitos.size() > MAX_FEITOS) {
            // With 512 entries already stored, marking a new key evicts the first-inserted one.
            feitos.remove(feitos.keySet().iterator().next());
        }
    }

    /** Quando o conjunto libera (epoch ms); 0 se livre. */
    public long recarga(String conjunto) {
        // The stored time is returned even if it has already passed, so callers must compare it
        // with the current time.
        Long v = recargas.get(conjunto);
        return v == null ? 0 : v;
    }

}
