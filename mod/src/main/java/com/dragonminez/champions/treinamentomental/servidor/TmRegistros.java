package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.treinamentomental.comum.TmEconomia;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/** Diário, recargas e recordes em SavedData; sobrevive a reentradas e reinícios. */
public final class TmRegistros extends SavedDataSeguro {

    /**
     * This is also the label passed to negarPagamento.
     */
    public static final String NOME = "dragonminez_treino_mental";

    /** Tudo que vale guardar sobre um par vilão+nível; vazio até aparecer a primeira entrada. */
    public static final class Recorde {
        public long melhorTicks = 0;
        public String melhorNota = "";
        public int vitorias = 0;
        public int lutas = 0;
        public boolean primeiraPaga = false;

        CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            // These short keys are the stored format; renaming them drops data in existing saves.
            t.m_128356_("T", melhorTicks);
            t.m_128359_("N", melhorNota);
            t.m_128405_("V", vitorias);
            t.m_128405_("L", lutas);
            t.m_128379_("P", primeiraPaga);
            return t;
        }

        static Recorde ler(CompoundTag t) {
            Recorde r = new Recorde();
            // Missing keys read as 0, "" or false, so partial entries load as empty records.
            r.melhorTicks = t.m_128454_("T");
            r.melhorNota = t.m_128461_("N");
            r.vitorias = t.m_128451_("V");
            r.lutas = t.m_128451_("L");
            r.primeiraPaga = t.m_128471_("P");
            return r;
        }
    }

    /** Estado persistente de um jogador; criado sob demanda. */
    public static final class Ficha {
        public long recargaAte = 0;
        public long dia = 0;
        public long ticksHoje = 0;
        public int entradas = 0;
        public final Map<String, Recorde> recordes = new HashMap<>();

        public Recorde recorde(String vilao, String nivel) {
            // The key is "vilao:nivel". A created record is not marked dirty here.
            return recordes.computeIfAbsent(vilao + ":" + nivel, k -> new Recorde());
        }

        /** Consulta sem criar o recorde. */
        public Recorde recordeOuNulo(String vilao, String nivel) {
            return recordes.get(vilao + ":" + nivel);
        }

        /** Vitórias são inteiras: {@code > 0} significa "já venceu". */
        public boolean venceu(String vilao, String nivel) {
            Recorde r = recordes.get(vilao + ":" + nivel);
            return r != null && r.vitorias > 0;
        }

        CompoundTag salvar() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Recarga", recargaAte);
            t.m_128356_("Dia", dia);
            t.m_128356_("Hoje", ticksHoje);
            t.m_128405_("Entradas", entradas);
            CompoundTag r = new CompoundTag();
            for (Map.Entry<String, Recorde> e : recordes.entrySet())
                r.m_128365_(e.getKey(), e.getValue().salvar());
            t.m_128365_("Recordes", r);
            return t;
        }

        static Ficha ler(CompoundTag t) {
            Ficha f = new Ficha();
            f.recargaAte = t.m_128454_("Recarga");
            f.dia = t.m_128454_("Dia");
            f.ticksHoje = t.m_128454_("Hoje");
            f.entradas = t.m_128451_("Entradas");
            CompoundTag r = t.m_128469_("Recordes");
            for (String k : r.m_128431_())
                if (r.m_128425_(k, 10)) f.recordes.put(k, Recorde.ler(r.m_128469_(k)));
            return f;
        }
    }

    private final Map<UUID, Ficha> fichas = new HashMap<>();

    public static TmRegistros carregar(CompoundTag tag) {
        TmRegistros r = new TmRegistros();
        CompoundTag j = tag.m_128469_("Jogadores");
        for (String k : j.m_128431_()) {
            try {
                // Non-UUID keys are dropped on load and are not written back on the next save.
                r.fichas.put(UUID.fromString(k), Ficha.ler(j.m_128469_(k)));
            } catch (IllegalArgumentException ignorado) {
                // chave que não é UUID: a ficha é ignorada
            }
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag j = new CompoundTag();
        for (Map.Entry<UUID, Ficha> e : fichas.entrySet())
            j.m_128365_(e.getKey().toString(), e.getValue().salvar());
        tag.m_128365_("Jogadores", j);
        return tag;
    }

    /** Acessor único dos registros salvos. */
    public static TmRegistros de(MinecraftServer server) {
        server.m_129783_();
        return SavedDataSeguro.obter(server, TmRegistros::carregar, TmRegistros::new, NOME);
    }

    /** Localiza a ficha; cria vazia se ausente, mas não marca sujo (não grava nada sozinha). */
    public Ficha ficha(UUID jogador) {
        return fichas.computeIfAbsent(jogador, k -> new Ficha());
    }

    /** Comando admin: apaga os recordes do jogador. */
    public void limparRecordes(UUID jogador) {
        Ficha f = fichas.get(jogador); // sem ficha não há nada para apagar; não criar à toa
        if (f != null) { f.recordes.clear(); m_77762_(); }
    }

    /** Dia civil (epoch day) no fuso configurado; fuso vazio ou inválido usa o do sistema. */
    public static long hoje(String fuso) {
        ZoneId z;
        try {
            // An unknown zone id throws a RuntimeException and falls back to the system zone.
            z = (fuso == null || fuso.isBlank()) ? ZoneId.systemDefault()
                    : ZoneId.of(fuso);
        } catch (RuntimeException e) {
            z = ZoneId.systemDefault();
        }
        // Example: 1970-01-02 in the chosen zone gives 1.
        return LocalDate.now(z).toEpochDay();
    }

    /** Ticks do dia civil já usados, zerando o contador se o dia virou. Marca sujo só na virada. */
    public long ticksHoje(UUID jogador, String fuso) {
        Ficha f = ficha(jogador);
        long d = hoje(fuso);
        if (f.dia != d) {
            f.dia = d;
            f.ticksHoje = 0;
            m_77762_(); // a virada precisa persistir
        }
        return f.ticksHoje;
    }

    public void somarHoje(UUID jogador, long ticks, String fuso) {
        // This is called first so a day change zeroes the counter before adding.
        ticksHoje(jogador, fuso);
        // Negative ticks add nothing.
        ficha(jogador).ticksHoje += Math.max(0, ticks);
        m_77762_();
    }

    /** Vitória em menos ticks que o melhor tempo vira recorde; empate não conta. */
    public boolean registrarLuta(UUID jogador, String vilao, String nivel, boolean vitoria,
                                 long ticks, String nota) {
        Recorde r = ficha(jogador).recorde(vilao, nivel);
        r.lutas++;
        boolean novo = false;
        if (vitoria) {
            r.vitorias++;
            // melhorTicks 0 means no best time yet. Example: best 600 and new 600 is not a record.
            if (r.melhorTicks <= 0 || ticks < r.melhorTicks) {
                r.melhorTicks = ticks;
                novo = true;
            }
            // The note is replaced only when it ranks higher than the stored one.
            if (TmEconomia.ordemLetra(nota)
                    > TmEconomia.ordemLetra(r.melhorNota))
                r.melhorNota = nota;
        }
        m_77762_();
        return novo;
    }
}
