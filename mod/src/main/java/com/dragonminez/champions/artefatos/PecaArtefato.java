/*
 * Models one artefact piece as an immutable value whose constructor clamps every field, with
 * with-style methods that return modified copies. salvar writes the piece into a CompoundTag, and
 * de reads one back, dropping unknown secondary stats, clamping rolls and returning null for an
 * invalid piece. Origem records where the piece came from and accepts both a current shape with
 * fonte and a key=value detail list and a legacy shape with tipo, arena and chefe. Equality
 * compares the saved tags, so any two pieces that would save identically are equal.
 */
package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;

/**
 * Peça de artefato imutável, persistida em NBT. As rolagens dos atributos secundários são guardadas
 * como valores normalizados.
 */
public final class PecaArtefato {

    /**
     * Written under key v by salvar.
     */
    public static final int VERSAO = 1;
    /**
     * Both the constructor and de keep only the first eight secondaries.
     */
    public static final int MAX_SECUNDARIAS = 8;
    /** Teto de rolagens guardadas por atributo. */
    public static final int MAX_ROLAGENS = 16;

    public final String id;
    public final String conjunto;
    public final String tipo;
    public final String raridade;
    public final int nivel;
    public final String principal;
    public final List<Secundaria> secundarias;
    public final int revelacoes;
    public final int rerrolagens;
    public final boolean trava;
    public final Origem origem;

    /** Atributo secundário com a lista de valores normalizados [0,1]. */
    public record Secundaria(String stat, List<Float> rolagens) {
        /**
         * Null stat becomes an empty string, and List.copyOf makes the rolls immutable while
         * rejecting null elements.
         */
        public Secundaria {
            stat = stat == null ? "" : stat;
            rolagens = List.copyOf(rolagens == null ? List.of() : rolagens);
        }

        /** Número de melhorias: rolagens além da primeira. */
        public int melhorias() {
            return Math.max(0, rolagens.size() - 1);
        }

        /**
         * Returns a new Secundaria; once 16 rolls are stored the new roll is silently dropped, and
         * q is clamped first, so 1.7 is stored as 1.0.
         */
        public Secundaria comRolagem(float q) {
            List<Float> l = new ArrayList<>(rolagens);
            if (l.size() < MAX_ROLAGENS) l.add(clamp01(q));
            return new Secundaria(stat, l);
        }
    }

    /**
     * Procedência da peça: fonte, tipo, momento e detalhes livres.
     * Chaves usadas aqui: {@code arena}, {@code chefe}.
     */
    public record Origem(String fonte, String tipo, Map<String, String> detalhes, long quando) {
        /**
         * Its blank fonte is replaced by the canonical constructor, so the stored fonte is
         * "desconhecida".
         */
        public static final Origem DESCONHECIDA = new Origem("", "desconhecida", Map.of(), 0L);

        public Origem {
            // tipo is normalized first so that the fonte fallback on the next line copies the
            // normalized tipo and never a blank one.
            tipo = tipo != null && !tipo.isBlank() ? tipo : "desconhecida";
            fonte = fonte != null && !fonte.isBlank() ? fonte : tipo;
            detalhes = detalhes == null || detalhes.isEmpty() ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(detalhes));
        }

        /** Forma antiga (tipo, arena, chefe): a fonte vira {@code tipo_arena} quando há arena. */
        public Origem(String tipo, String arena, String chefe, long quando) {
            // For tipo "boss" and arena "a2" the fonte becomes "boss_a2"; without an arena it
            // stays "boss", and a blank tipo ends up as "desconhecida" for both.
            this(tipo != null && !tipo.isBlank() && arena != null && !arena.isBlank() ? tipo + "_" + arena : tipo,
                    tipo, detalhesAntigos(chefe, arena), quando);
        }

        /**
         * chefe is inserted before arena, so this order is the one salvar writes to det.
         */
        private static Map<String, String> detalhesAntigos(String chefe, String arena) {
            Map<String, String> m = new LinkedHashMap<>();
            if (chefe != null && !chefe.isBlank()) m.put("chefe", chefe);
            if (arena != null && !arena.isBlank()) m.put("arena", arena);
            return m;
        }

        /**
         * Missing keys read as an empty string, so arena() and chefe() never return null for
         * absent entries.
         */
        public String detalhe(String chave) {
            return detalhes.getOrDefault(chave, "");
        }

        public String arena() {
            return detalhe("arena");
        }

        public String chefe() {
            return detalhe("chefe");
        }
    }

    public PecaArtefato(String id, String conjunto, String tipo, String raridade, int nivel,
                        String principal, List<Secundaria> secundarias, int revelacoes, int rerrolagens,
                        boolean trava, Origem origem) {
        this.id = id == null ? "" : id;
        this.conjunto = conjunto == null ? "" : conjunto;
        this.tipo = tipo == null ? "" : tipo;
        this.raridade = raridade == null ? "" : raridade;
        // Level clamps to 0..999, e.g. -5 becomes 0.
        this.nivel = Math.max(0, Math.min(999, nivel));
        this.principal = principal == null ? "" : principal;
        List<Secundaria> s = new ArrayList<>();
        // Null entries are skipped and not counted toward the limit of eight.
        if (secundarias != null) for (Secundaria x : secundarias) if (x != null && s.size() < MAX_SECUNDARIAS) s.add(x);
        this.secundarias = List.copyOf(s);
        this.revelacoes = Math.max(0, Math.min(999, revelacoes));
        // With the 9999 cap, comRerrolagem on a piece already at 9999 keeps 9999.
        this.rerrolagens = Math.max(0, Math.min(9999, rerrolagens));
        this.trava = trava;
        this.origem = origem == null ? Origem.DESCONHECIDA : origem;
    }

    public PecaArtefato comNivel(int n) {
        return new PecaArtefato(id, conjunto, tipo, raridade, n, principal, secundarias, revelacoes, rerrolagens, trava, origem);
    }

    public PecaArtefato comSecundarias(List<Secundaria> s, int rev) {
        return new PecaArtefato(id, conjunto, tipo, raridade, nivel, principal, s, rev, rerrolagens, trava, origem);
    }

    public PecaArtefato comRerrolagem(List<Secundaria> s) {
        return new PecaArtefato(id, conjunto, tipo, raridade, nivel, principal, s, revelacoes, rerrolagens + 1, trava, origem);
    }

    public PecaArtefato comTrava(boolean t) {
        return new PecaArtefato(id, conjunto, tipo, raridade, nivel, principal, secundarias, revelacoes, rerrolagens, t, origem);
    }

    /**
     * Each secondary becomes a compound with the stat under s and its rolls as a float list under
     * r.
     */
    public CompoundTag salvar() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("v", VERSAO);
        t.m_128359_("id", id);
        t.m_128359_("conjunto", conjunto);
        t.m_128359_("tipo", tipo);
        t.m_128359_("raridade", raridade);
        t.m_128405_("nivel", nivel);
        t.m_128359_("principal", principal);
        ListTag sec = new ListTag();
        for (Secundaria s : secundarias) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("s", s.stat());
            ListTag r = new ListTag();
            for (Float q : s.rolagens()) r.add(FloatTag.m_128566_(q == null ? 0f : q));
            e.m_128365_("r", r);
            sec.add(e);
        }
        t.m_128365_("sec", sec);
        t.m_128405_("rev", revelacoes);
        t.m_128405_("rer", rerrolagens);
        // trava is written only when true; a missing key reads back as false in de.
        if (trava) t.m_128379_("trava", true);
        CompoundTag o = new CompoundTag();
        o.m_128359_("fonte", origem.fonte());
        o.m_128359_("tipo", origem.tipo());
        if (!origem.detalhes().isEmpty()) {
            ListTag det = new ListTag();
            // Details are flattened to "key=value" strings, which de splits at the first '='.
            for (Map.Entry<String, String> e : origem.detalhes().entrySet())
                det.add(StringTag.m_129297_(e.getKey() + "=" + e.getValue()));
            o.m_128365_("det", det);
        }
        o.m_128356_("t", origem.quando());
        t.m_128365_("origem", o);
        return t;
    }

    /** Lê do NBT validando os ids contra o catálogo; {@code null} quando a peça é inválida. */
    public static PecaArtefato de(CompoundTag t) {
        // A null or empty tag counts as no piece at all.
        if (t == null || t.m_128456_()) return null;
        try {
            String id = t.m_128461_("id");
            // A malformed id makes UUID.fromString throw, and the catch below turns that into a
            // null result.
            UUID.fromString(id); // exige UUID bem formado
            String conjunto = t.m_128461_("conjunto");
            String tipo = t.m_128461_("tipo");
            String raridade = t.m_128461_("raridade");
            // A null from ArtefatosIds.id for set, type or rarity rejects the whole piece, unlike
            // secondaries, which are skipped one at a time.
            if (ArtefatosIds.id(conjunto) == null || ArtefatosIds.id(tipo) == null
                    || ArtefatosIds.id(raridade) == null) return null;

            List<Secundaria> sec = new ArrayList<>();
            ListTag l = t.m_128437_("sec", 10);
            for (int i = 0; i < l.size() && sec.size() < MAX_SECUNDARIAS; i++) {
                CompoundTag e = l.m_128728_(i);
                String s = ArtefatosIds.id(e.m_128461_("s"));
                if (s == null) continue; // atributo desconhecido: ignora só este
                List<Float> r = new ArrayList<>();
                ListTag rl = e.m_128437_("r", 5);
                // Each stored roll is clamped into [0,1], and non-finite rolls become 0.5.
                for (int j = 0; j < rl.size() && r.size() < MAX_ROLAGENS; j++) r.add(clamp01(rl.m_128775_(j)));
                // A secondary with no rolls gets a single 0.5 roll, so melhorias() is 0 and never
                // negative.
                if (r.isEmpty()) r.add(0.5f);
                sec.add(new Secundaria(s, r));
            }
            CompoundTag o = t.m_128469_("origem");
            Origem origem;
            // A missing origin compound reads as empty and maps to DESCONHECIDA.
            if (o.m_128456_()) origem = Origem.DESCONHECIDA;
            else if (o.m_128441_("fonte")) {
                Map<String, String> det = new LinkedHashMap<>();
                ListTag dl = o.m_128437_("det", 8);
                for (int i = 0; i < dl.size() && i < 8; i++) {
                    String kv = dl.m_128778_(i);
                    // An entry with no '=' or with '=' at index 0 is dropped, and "arena=a=b"
                    // yields key arena with value "a=b"; only the first eight entries are read.
                    int eq = kv.indexOf('=');
                    if (eq > 0) det.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
                origem = new Origem(o.m_128461_("fonte"), o.m_128461_("tipo"), det, o.m_128454_("t"));
            } else origem = new Origem(o.m_128461_("tipo"), o.m_128461_("arena"), o.m_128461_("chefe"), o.m_128454_("t"));

            // An unrecognized main stat is kept as an empty string rather than rejecting the
            // piece.
            String principal = ArtefatosIds.id(t.m_128461_("principal"));
            return new PecaArtefato(id, conjunto, tipo, raridade, t.m_128451_("nivel"), principal == null ? "" : principal,
                    sec, t.m_128451_("rev"), t.m_128451_("rer"), t.m_128471_("trava"), origem);
        } catch (RuntimeException invalida) {
            return null; // NBT malformado
        }
    }

    public static PecaArtefato de(ItemStack stack) {
        // Only a stack that carries a dmz_artefato compound is parsed.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128425_("dmz_artefato", 10)) return null;
        return de(stack.m_41783_().m_128469_("dmz_artefato"));
    }

    /**
     * Performs the same tag check as de(ItemStack) without parsing, so a true result does not
     * guarantee that de returns a piece.
     */
    public static boolean temTag(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128425_("dmz_artefato", 10);
    }

    /**
     * Non-finite input maps to 0.5, e.g. NaN gives 0.5 and -0.2 gives 0.
     */
    static float clamp01(float q) {
        return Float.isFinite(q) ? Math.max(0f, Math.min(1f, q)) : 0.5f;
    }

    @Override
    public boolean equals(Object o) {
        // Builds both tags on each call, so it costs a full serialization of each piece.
        return o instanceof PecaArtefato p && salvar().equals(p.salvar());
    }

    @Override
    public int hashCode() {
        // Pieces that are equal save the same id string, so hashing on id alone agrees with
        // equals.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Produces, for example, "Peca[<id> set/type rarity +3 main sec=2]".
        return "Peca[" + id + " " + conjunto + "/" + tipo + " " + raridade + " +" + nivel
                + " " + principal + " sec=" + secundarias.size() + "]";
    }
}
