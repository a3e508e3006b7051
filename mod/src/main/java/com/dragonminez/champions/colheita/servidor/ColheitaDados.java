/*
 * Holds the event's persistent state, which is a set of event-wide fields plus one Ficha per
 * player UUID, and converts all of it to and from NBT. ler rebuilds an instance from a saved
 * compound and m_7176_ writes the same keys back, so the two must keep matching key names and
 * value types. Ficha.salvar and Ficha.ler do the same for each player inside the Fichas compound,
 * keyed by UUID text. Callers reach the shared instance through de and create player records
 * lazily through ficha.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

/**
 * Estado persistido do evento: almas da noite, fase forçada, estado do final,
 * versão do campo e as fichas dos jogadores.
 */
public final class ColheitaDados extends SavedDataSeguro {
    /**
     * Passed by de to SavedDataSeguro.obter as the storage name.
     */
    public static final String NOME = "dragonminez_colheita";

    public String faseForcada = "";

    public long almas = 0L;
    public int estagioAnunciado = 0;

    public long finalProntoMs = 0L;
    public long finalInicioMs = 0L;
    public long finalFimMs = 0L;
    public String finalOrigem = "";
    public int campoVersao = 0;
    public boolean convertido = false;
    public long revisao = 0;

    /** Ficha pessoal de um jogador. */
    public static final class Ficha {
        public String nome = "";
        /**
         * Totals such as doces, almas and abatesTotal are longs and use the long accessors, while
         * the counters are ints. A new field needs the same key and type in both salvar and ler.
         */
        public long doces = 0;
        public long almas = 0;
        public long docesGanhos = 0;
        public long marcosP = 0;
        public long marcosC = 0;

        // Contadores do dia — zerados por dia(int) quando a chave muda.
        public int diaChave = 0;
        public int abatesDia = 0;
        public int almasDia = 0;
        public int elitesDia = 0;
        public int ceifadoresDia = 0;
        public int girosDia = 0;
        public int diariasFeitas = 0;

        public int giros = 0;
        public int pityRara = 0;
        public int pityLendaria = 0;
        public int abatesDesdeCeifador = 0;
        public long abatesTotal = 0;
        public int chefesDia = 0;
        public int chefesTotal = 0;

        /**
         * These sets keep insertion order and drop duplicates on add. lista writes them in that
         * order and ler restores them in the same order.
         */
        public final Set<String> ganhos = new LinkedHashSet<>();
        public final Set<String> titulos = new LinkedHashSet<>();

        /**
         * Keys are short and not always the field name; abatesDesdeCeifador, for example, is saved
         * as 'DesdeCeif'. ler must use the identical strings.
         */
        CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Nome", nome);
            t.m_128356_("Doces", doces);
            t.m_128356_("Almas", almas);
            t.m_128356_("DocesGanhos", docesGanhos);
            t.m_128356_("MarcosP", marcosP);
            t.m_128356_("MarcosC", marcosC);
            t.m_128405_("Dia", diaChave);
            t.m_128405_("AbatesDia", abatesDia);
            t.m_128405_("AlmasDia", almasDia);
            t.m_128405_("ElitesDia", elitesDia);
            t.m_128405_("CeifDia", ceifadoresDia);
            t.m_128405_("GirosDia", girosDia);
            t.m_128405_("Diarias", diariasFeitas);
            t.m_128405_("Giros", giros);
            t.m_128405_("PityRara", pityRara);
            t.m_128405_("PityLenda", pityLendaria);
            t.m_128405_("DesdeCeif", abatesDesdeCeifador);
            t.m_128356_("Abates", abatesTotal);
            t.m_128405_("ChefesDia", chefesDia);
            t.m_128405_("Chefes", chefesTotal);
            t.m_128365_("Ganhos", lista(ganhos));
            t.m_128365_("Titulos", lista(titulos));
            return t;
        }

        /**
         * Keys missing from an older save come back as 0 or empty from the CompoundTag getters, so
         * new fields load with defaults instead of failing.
         */
        static Ficha ler(CompoundTag t) {
            Ficha f = new Ficha();
            f.nome = t.m_128461_("Nome");
            f.doces = t.m_128454_("Doces");
            f.almas = t.m_128454_("Almas");
            f.docesGanhos = t.m_128454_("DocesGanhos");
            f.marcosP = t.m_128454_("MarcosP");
            f.marcosC = t.m_128454_("MarcosC");
            f.diaChave = t.m_128451_("Dia");
            f.abatesDia = t.m_128451_("AbatesDia");
            f.almasDia = t.m_128451_("AlmasDia");
            f.elitesDia = t.m_128451_("ElitesDia");
            f.ceifadoresDia = t.m_128451_("CeifDia");
            f.girosDia = t.m_128451_("GirosDia");
            f.diariasFeitas = t.m_128451_("Diarias");
            f.giros = t.m_128451_("Giros");
            f.pityRara = t.m_128451_("PityRara");
            f.pityLendaria = t.m_128451_("PityLenda");
            f.abatesDesdeCeifador = t.m_128451_("DesdeCeif");
            f.abatesTotal = t.m_128454_("Abates");
            f.chefesDia = t.m_128451_("ChefesDia");
            f.chefesTotal = t.m_128451_("Chefes");
            // 8 is the NBT string tag type. A list stored with a different element type is
            // returned empty, leaving the set empty.
            ListTag g = t.m_128437_("Ganhos", 8);
            for (int i = 0; i < g.size(); i++) f.ganhos.add(g.m_128778_(i));
            ListTag ti = t.m_128437_("Titulos", 8);
            for (int i = 0; i < ti.size(); i++) f.titulos.add(ti.m_128778_(i));
            return f;
        }

        /** Virada de dia: zera os contadores diários quando a chave muda. */
        public void dia(int chave) {
            // With the same key this returns early, so it can run on every event. For example,
            // stored 5 and chave 6 zeroes all seven daily counters and stores 6, and a second call
            // with 6 does nothing. Totals such as giros, the pity counters and chefesTotal are
            // left untouched.
            if (diaChave == chave) return;
            diaChave = chave;
            chefesDia = 0;
            girosDia = 0; ceifadoresDia = 0; elitesDia = 0; almasDia = 0;
            abatesDia = 0; diariasFeitas = 0;
        }
    }

    /**
     * LinkedHashMap makes the save order equal to the order in which players were first added.
     */
    public final Map<UUID, Ficha> fichas = new LinkedHashMap<>();

    /**
     * Creates and stores an empty Ficha on first lookup, so even reading a player adds them to the
     * map and to the next save.
     */
    public Ficha ficha(UUID id) { return fichas.computeIfAbsent(id, k -> new Ficha()); }

    /**
     * Passes ler as the loader for saved data and the no-argument constructor for a fresh state.
     */
    public static ColheitaDados de(MinecraftServer s) {
        return SavedDataSeguro.obter(s, ColheitaDados::ler, ColheitaDados::new, NOME);
    }

    static ListTag lista(Set<String> s) {
        ListTag l = new ListTag();
        for (String x : s) l.add(StringTag.m_129297_(x));
        return l;
    }

    static ColheitaDados ler(CompoundTag t) {
        ColheitaDados d = new ColheitaDados();
        d.faseForcada = t.m_128461_("Fase");
        d.almas = t.m_128454_("Almas");
        d.estagioAnunciado = t.m_128451_("Estagio");
        d.finalProntoMs = t.m_128454_("FinalPronto");
        d.finalInicioMs = t.m_128454_("FinalInicio");
        d.finalFimMs = t.m_128454_("FinalFim");
        d.finalOrigem = t.m_128461_("FinalOrigem");
        d.campoVersao = t.m_128451_("Campo");
        d.convertido = t.m_128471_("Convertido");
        d.revisao = t.m_128454_("Rev");
        CompoundTag f = t.m_128469_("Fichas");
        for (String k : f.m_128431_()) {
            // A key that is not valid UUID text is skipped silently, so one bad entry does not
            // stop the rest from loading.
            try { d.fichas.put(UUID.fromString(k), Ficha.ler(f.m_128469_(k))); } catch (IllegalArgumentException ignorado) { }
        }
        return d;
    }

    /**
     * Writes the same keys that ler reads. 'Almas' here is the event-wide total, separate from
     * each Ficha's own 'Almas' inside its nested compound.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128359_("Fase", faseForcada);
        t.m_128356_("Almas", almas);
        t.m_128405_("Estagio", estagioAnunciado);
        t.m_128356_("FinalPronto", finalProntoMs);
        t.m_128356_("FinalInicio", finalInicioMs);
        t.m_128356_("FinalFim", finalFimMs);
        t.m_128359_("FinalOrigem", finalOrigem);
        t.m_128405_("Campo", campoVersao);
        t.m_128379_("Convertido", convertido);
        t.m_128356_("Rev", revisao);
        CompoundTag f = new CompoundTag();
        // Each Ficha is written under its UUID string, which ler turns back with UUID.fromString.
        for (Map.Entry<UUID, Ficha> e : fichas.entrySet()) f.m_128365_(e.getKey().toString(), e.getValue().salvar());
        t.m_128365_("Fichas", f);
        return t;
    }
}
