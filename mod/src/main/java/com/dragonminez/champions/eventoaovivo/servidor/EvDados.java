/*
 * Holds the persisted state of the live event and converts it to and from a CompoundTag. ler
 * rebuilds every field from a tag, filling gaps with defaults, and m_7176_ writes the same keys
 * back, so the two must stay in step. Per-participant data lives in Ficha records keyed by UUID.
 * Rewarded UUIDs are kept in a separate set that outlasts each show, and novoShow copies rewarded
 * fichas into it before clearing them. de fetches the instance through SavedDataSeguro.obter.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * Estado persistente do evento: estado da máquina, contadores do show, fichas dos
 * participantes e chunks forçados por dimensão.
 */
public final class EvDados extends SavedDataSeguro {

    /**
     * Name passed to SavedDataSeguro.obter in de.
     */
    public static final String NOME = "dragonminez_evento_ao_vivo";

    // Estado da máquina e parâmetros do palco
    public String estado = "IDLE";
    public long t0 = 0L;
    public UUID sessao = null;
    public int roteiro = 0;
    /** Nível; nunca abaixo de 1 ao ler. */
    public int nivel = 1;
    public int votoDoces = 0;
    public int votoOssos = 0;
    public int almas = 0;
    public int meta = 0;
    public int aneis = 0;
    public double ritmo = 0.0;
    public double firmes = 0.0;
    /** 1.0 quando ausente no save. */
    public double intactos = 1.0;
    public double energia = 0.0;
    public long abertoAte = 0L;
    public long fechouChunksEm = 0L;
    public boolean discoFeito = false;
    /** Versão da praça instalada (0 = nenhuma). */
    public int pracaVersao = 0;

    /** Dados por participante. */
    public static final class Ficha {
        public String nome = "";
        public int vaga = -1;
        public int ponto = -1;
        public int grupo = 0;
        public double segundos = 0.0;
        public boolean recompensado = false;

        /**
         * Key names here must match those read in ler; recompensado is stored under Rec.
         */
        public CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Nome", nome);
            t.m_128405_("Vaga", vaga);
            t.m_128405_("Ponto", ponto);
            t.m_128405_("Grupo", grupo);
            t.m_128347_("Seg", segundos);
            t.m_128379_("Rec", recompensado);
            return t;
        }

        /**
         * Used by EvDados.ler for each entry under Fichas, reading the keys salvar writes.
         */
        static Ficha ler(CompoundTag t) {
            Ficha f = new Ficha();
            f.nome = t.m_128461_("Nome");
            f.vaga = t.m_128451_("Vaga");
            f.ponto = t.m_128451_("Ponto");
            f.grupo = t.m_128451_("Grupo");
            f.segundos = t.m_128459_("Seg");
            f.recompensado = t.m_128471_("Rec");
            return f;
        }
    }

    /**
     * Insertion-ordered, so fichas are saved and iterated in the order participants were first
     * added.
     */
    public final Map<UUID, Ficha> fichas = new LinkedHashMap<>();
    /** UUIDs já recompensados; preservados entre shows. */
    public final Set<UUID> recompensados = new LinkedHashSet<>();
    public long abertoDoT0 = 0L;
    /** Chunks forçados por dimensão, como longs. */
    public final Map<String, Set<Long>> forcados = new LinkedHashMap<>();

    /**
     * This lookup also inserts: an unknown id gets a default Ficha (vaga and ponto -1, grupo 0),
     * which is stored in fichas and returned. Calling it just to check for a participant therefore
     * adds an entry.
     */
    public Ficha ficha(UUID id) {
        return fichas.computeIfAbsent(id, k -> new Ficha());
    }

    /**
     * Hands SavedDataSeguro.obter the loader ler, the no-argument constructor and NOME.
     */
    public static EvDados de(MinecraftServer servidor) {
        return SavedDataSeguro.obter(servidor, EvDados::ler, EvDados::new, NOME);
    }

    /**
     * Builds a fresh EvDados and overwrites each field from the tag; it must read the same keys
     * m_7176_ writes.
     */
    static EvDados ler(CompoundTag t) {
        EvDados d = new EvDados();
        // An empty or absent Estado falls back to IDLE.
        d.estado = t.m_128461_("Estado").isEmpty() ? "IDLE" : t.m_128461_("Estado");
        d.t0 = t.m_128454_("T0");
        // sessao stays null unless the tag holds a Sessao UUID, matching the save side, which
        // skips it when null.
        if (t.m_128403_("Sessao")) d.sessao = t.m_128342_("Sessao");
        d.roteiro = t.m_128451_("Roteiro");
        // Clamped: a stored 0 or a missing key gives 1, while a stored 3 stays 3.
        d.nivel = Math.max(1, t.m_128451_("Nivel"));
        d.votoDoces = t.m_128451_("VotoDoces");
        d.votoOssos = t.m_128451_("VotoOssos");
        d.almas = t.m_128451_("Almas");
        d.meta = t.m_128451_("Meta");
        d.aneis = t.m_128451_("Aneis");
        d.ritmo = t.m_128459_("Ritmo");
        d.firmes = t.m_128459_("Firmes");
        // Intactos is read only when present; otherwise it is 1.0, the same value novoShow resets
        // it to.
        d.intactos = t.m_128441_("Intactos") ? t.m_128459_("Intactos") : 1.0;
        d.energia = t.m_128459_("Energia");
        d.abertoAte = t.m_128454_("AbertoAte");
        d.fechouChunksEm = t.m_128454_("ChunksEm");
        d.discoFeito = t.m_128471_("Disco");
        d.pracaVersao = t.m_128451_("Praca");
        CompoundTag f = t.m_128469_("Fichas");
        // Each key is a UUID string; a key that fails to parse is dropped along with its ficha,
        // and loading continues.
        for (String k : f.m_128431_()) {
            try {
                d.fichas.put(UUID.fromString(k), Ficha.ler(f.m_128469_(k)));
            } catch (IllegalArgumentException ignorada) { /* uuid corrompido */ }
        }
        // Read only when stored as a list; strings that are not UUIDs are skipped one by one.
        if (t.m_128425_("Recompensados", Tag.TAG_LIST)) {
            ListTag l = t.m_128437_("Recompensados", Tag.TAG_STRING);
            for (int i = 0; i < l.size(); i++) {
                try {
                    d.recompensados.add(UUID.fromString(l.m_128778_(i)));
                } catch (IllegalArgumentException ignorada) { /* uuid corrompido */ }
            }
        }
        // Keeps recompensados a superset of rewarded fichas: a ficha saved with Rec true adds its
        // UUID here even if the list lacked it.
        for (Map.Entry<UUID, Ficha> e : d.fichas.entrySet()) {
            if (e.getValue().recompensado) d.recompensados.add(e.getKey());
        }
        // Sem o campo salvo: usa o T0 se havia abertura registrada.
        d.abertoDoT0 = t.m_128441_("AbertoDoT0") ? t.m_128454_("AbertoDoT0")
                : (d.abertoAte > 0L ? d.t0 : 0L);
        // Each dimension key maps to a long array; copying it into a LinkedHashSet removes
        // duplicate values and keeps their order.
        CompoundTag c = t.m_128469_("Forcados");
        for (String dim : c.m_128431_()) {
            Set<Long> s = new LinkedHashSet<>();
            for (long x : c.m_128467_(dim)) s.add(x);
            d.forcados.put(dim, s);
        }
        return d;
    }

    /**
     * Writes every field into the given tag and returns that same tag; sessao is omitted when
     * null, and every other field is always written.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128359_("Estado", estado);
        t.m_128356_("T0", t0);
        if (sessao != null) t.m_128362_("Sessao", sessao);
        t.m_128405_("Roteiro", roteiro);
        t.m_128405_("Nivel", nivel);
        t.m_128405_("VotoDoces", votoDoces);
        t.m_128405_("VotoOssos", votoOssos);
        t.m_128405_("Almas", almas);
        t.m_128405_("Meta", meta);
        t.m_128405_("Aneis", aneis);
        t.m_128347_("Ritmo", ritmo);
        t.m_128347_("Firmes", firmes);
        t.m_128347_("Intactos", intactos);
        t.m_128347_("Energia", energia);
        t.m_128356_("AbertoAte", abertoAte);
        t.m_128356_("ChunksEm", fechouChunksEm);
        t.m_128379_("Disco", discoFeito);
        t.m_128405_("Praca", pracaVersao);
        CompoundTag f = new CompoundTag();
        for (Map.Entry<UUID, Ficha> e : fichas.entrySet()) {
            f.m_128365_(e.getKey().toString(), e.getValue().salvar());
        }
        t.m_128365_("Fichas", f);
        // Written as a list of UUID strings, which ler reads back only when the tag type is a
        // list.
        ListTag rl = vazio();
        for (UUID u : recompensados) {
            rl.add(StringTag.m_129297_(u.toString()));
        }
        t.m_128365_("Recompensados", rl);
        // Stored explicitly so that ler does not have to derive it from T0 and AbertoAte.
        t.m_128356_("AbertoDoT0", abertoDoT0);
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Set<Long>> e : forcados.entrySet()) {
            // Copies the set into an array of its exact size; an empty set yields an empty array,
            // and ler restores it as an empty set.
            long[] s = new long[e.getValue().size()];
            int i = 0;
            for (long l : e.getValue()) s[i++] = l;
            c.m_128365_(e.getKey(), new LongArrayTag(s));
        }
        t.m_128365_("Forcados", c);
        return t;
    }

    /**
     * Inicia um show novo: zera as fichas e os contadores do show, preservando
     * os UUIDs já recompensados.
     */
    public void novoShow(UUID id, long paraT0, int rot) {
        // Leaves estado, abertoAte, fechouChunksEm, discoFeito, pracaVersao, abertoDoT0 and
        // forcados untouched; only the session, the start time, the script and the show counters
        // change.
        sessao = id;
        t0 = paraT0;
        roteiro = rot;
        // Guarda os já recompensados antes de limpar as fichas.
        for (Map.Entry<UUID, Ficha> ex : fichas.entrySet()) {
            if (ex.getValue().recompensado) recompensados.add(ex.getKey());
        }
        fichas.clear();
        nivel = 1;
        votoOssos = 0;
        votoDoces = 0;
        aneis = 0;
        meta = 0;
        almas = 0;
        energia = 0.0;
        firmes = 0.0;
        ritmo = 0.0;
        intactos = 1.0;
        m_77762_();
    }

    /**
     * Returns a new empty ListTag on each call; m_7176_ uses it to collect the Recompensados
     * entries.
     */
    static ListTag vazio() { return new ListTag(); }
    static boolean ehLista(CompoundTag t, String k) { return t.m_128425_(k, Tag.TAG_LIST); }
}
