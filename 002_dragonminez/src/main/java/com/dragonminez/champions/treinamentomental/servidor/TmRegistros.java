package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.treinamentomental.comum.TmEconomia;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Estado persistido do Treinamento Mental, por jogador: tempo do dia, recarga, entradas e os recordes
 * por vilão/nível.
 */
public final class TmRegistros extends SavedData {
    /**
     * Key under which the level's saved-data storage keeps this state. Renaming it starts every
     * player from an empty record.
     */
    public static final String NOME = "dragonminez_treino_mental";

    /** Melhor resultado de um jogador em um nível, com vitórias e lutas registradas. */
    public static final class Recorde {
        public long melhorTicks = 0L;
        public String melhorNota = "";
        public int vitorias = 0;
        public int lutas = 0;
        /** Já recebeu o bônus de primeira vitória. */
        public boolean primeiraPaga = false;

        /**
         * The one-letter keys must match those read back in ler.
         */
        CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("T", melhorTicks); t.m_128359_("N", melhorNota);
            t.m_128405_("V", vitorias); t.m_128405_("L", lutas);
            t.m_128379_("P", primeiraPaga);
            return t;
        }
        static Recorde ler(CompoundTag t) {
            Recorde r = new Recorde();
            // A missing key reads back as zero, empty or false, so older saves load as an empty
            // record.
            r.melhorTicks = t.m_128454_("T"); r.melhorNota = t.m_128461_("N");
            r.vitorias = t.m_128451_("V"); r.lutas = t.m_128451_("L");
            r.primeiraPaga = t.m_128471_("P");
            return r;
        }
    }

    /** A ficha do jogador: tempo do dia + recordes. */
    public static final class Ficha {
        public long recargaAte = 0L;
        public long dia = 0L;
        public long ticksHoje = 0L;
        public int entradas = 0;
        /**
         * Keys have the form "vilao:nivel", built by the accessors below.
         */
        public final Map<String, Recorde> recordes = new HashMap<>();

        /** chave "vilaoId:nivel"; cria o recorde se faltar. */
        public Recorde recorde(String vilao, String nivel) {
            // This adds an entry without marking the data dirty. Read-only lookups should use
            // recordeOuNulo so they do not leave empty records behind.
            return recordes.computeIfAbsent(vilao + ":" + nivel, k -> new Recorde());
        }
        /** Recorde existente, ou null (sem mutar o mapa). */
        public Recorde recordeOuNulo(String vilao, String nivel) {
            return recordes.get(vilao + ":" + nivel);
        }

        /** Já venceu este nível (recorde com vitória) — base da progressão sequencial. */
        public boolean venceu(String vilao, String nivel) {
            Recorde r = recordes.get(vilao + ":" + nivel);
            return r != null && r.vitorias > 0;
        }

        CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Recarga", recargaAte); t.m_128356_("Dia", dia);
            t.m_128356_("Hoje", ticksHoje); t.m_128405_("Entradas", entradas);
            CompoundTag r = new CompoundTag();
            for (Map.Entry<String, Recorde> e : recordes.entrySet()) r.m_128365_(e.getKey(), e.getValue().salvar());
            t.m_128365_("Recordes", r);
            return t;
        }
        static Ficha ler(CompoundTag t) {
            Ficha f = new Ficha();
            f.recargaAte = t.m_128454_("Recarga"); f.dia = t.m_128454_("Dia");
            f.ticksHoje = t.m_128454_("Hoje"); f.entradas = t.m_128451_("Entradas");
            CompoundTag r = t.m_128469_("Recordes");
            // Only keys that pass the tag-type check on 10 are loaded. Any other entry is dropped
            // here, and so is gone after the next save.
            for (String k : r.m_128431_()) if (r.m_128425_(k, 10)) f.recordes.put(k, Recorde.ler(r.m_128469_(k)));
            return f;
        }
    }

    private final Map<UUID, Ficha> fichas = new HashMap<>();

    public static TmRegistros carregar(CompoundTag tag) {
        TmRegistros r = new TmRegistros();
        CompoundTag j = tag.m_128469_("Jogadores");
        // A key that fails to parse is skipped. That player's data is then lost on the next save.
        for (String k : j.m_128431_()) {
            try { r.fichas.put(UUID.fromString(k), Ficha.ler(j.m_128469_(k))); }
            catch (IllegalArgumentException e) { /* uuid corrompido: pula */ }
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag j = new CompoundTag();
        for (Map.Entry<UUID, Ficha> e : fichas.entrySet()) j.m_128365_(e.getKey().toString(), e.getValue().salvar());
        tag.m_128365_("Jogadores", j);
        return tag;
    }

    public static TmRegistros de(MinecraftServer server) {
        ServerLevel mundo = server.m_129783_();
        // Every caller goes through this same level and NOME, so they all share one instance.
        return mundo.m_8895_().m_164861_(TmRegistros::carregar, TmRegistros::new, NOME);
    }

    /**
     * Creates a blank ficha but does not mark it dirty. It only persists once a later change flags
     * it.
     */
    public Ficha ficha(UUID jogador) { return fichas.computeIfAbsent(jogador, k -> new Ficha()); }

    /** Apaga a memória de recordes do jogador, se ele já tiver ficha. */
    public void limparRecordes(UUID jogador) {
        Ficha f = fichas.get(jogador);
        if (f != null) { f.recordes.clear(); m_77762_(); }
    }

    /** Dia corrente (época) no fuso dado; fuso vazio ou inválido usa o do servidor. */
    public static long hoje(String fuso) {
        ZoneId z;
        // Null or blank falls back to the server zone. An unknown zone id throws a
        // RuntimeException and gets the same fallback.
        try { z = (fuso == null || fuso.isBlank()) ? ZoneId.systemDefault() : ZoneId.of(fuso); }
        catch (RuntimeException e) { z = ZoneId.systemDefault(); }
        // Whole days since 1970-01-01, e.g. 1970-01-03 gives 2.
        return LocalDate.now(z).toEpochDay();
    }

    /** Tempo que ainda conta HOJE (reseta ao rolar o dia). */
    public long ticksHoje(UUID jogador, String fuso) {
        Ficha f = ficha(jogador);
        long d = hoje(fuso);
        // The first read on a new day zeroes the counter and marks the data dirty.
        if (f.dia != d) { f.dia = d; f.ticksHoje = 0L; m_77762_(); }
        return f.ticksHoje;
    }

    public void somarHoje(UUID jogador, long ticks, String fuso) {
        ticksHoje(jogador, fuso); // garante a rolagem do dia antes de acumular
        // Negative amounts add nothing.
        ficha(jogador).ticksHoje += Math.max(0L, ticks);
        m_77762_();
    }

    /**
     * Registra uma luta terminada. Devolve se foi recorde novo (menor tempo).
     */
    public boolean registrarLuta(UUID jogador, String vilao, String nivel, boolean vitoria, long ticks, String nota) {
        Recorde r = ficha(jogador).recorde(vilao, nivel);
        r.lutas++;
        boolean novo = false;
        if (vitoria) {
            r.vitorias++;
            // A stored 0 means no win yet, so the first victory always sets the time. Example:
            // best 1200, win in 900, so the new best is 900 and the method returns true.
            if (r.melhorTicks <= 0L || ticks < r.melhorTicks) { r.melhorTicks = ticks; novo = true; }
            // The grade only ever goes up, as ranked by TmEconomia.ordemLetra. A loss never
            // changes the time or the grade.
            if (TmEconomia.ordemLetra(nota) > TmEconomia.ordemLetra(r.melhorNota)) r.melhorNota = nota;
        }
        m_77762_();
        return novo;
    }

}
