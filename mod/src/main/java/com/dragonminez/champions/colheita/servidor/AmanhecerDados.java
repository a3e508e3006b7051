/*
 * Keeps the Dawn event's persistent server state in a SavedDataSeguro obtained through de under
 * the name in NOME. It holds schedule and phase timestamps, counters, collected lumes, per-key
 * stamps in sobrepostos and one Ficha per player UUID. m_7176_ writes each field to a CompoundTag
 * under a fixed key, and ler reads the same keys back into a new instance, skipping player entries
 * it cannot parse. ficha creates a record on first lookup, fichaComOrdem also assigns the next
 * arrival number once, and zerar clears everything. salvarJa forces a save and logs a runtime
 * failure instead of propagating it.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * The Dawn (o Amanhecer) saved state: the agenda, the phase and one record per athlete.
 */
public final class AmanhecerDados extends SavedDataSeguro {

    public static final String NOME = "dragonminez_amanhecer";

    public long t0Ms = 0L;
    public String agendadoPor = "";
    public String etapa = "";
    public long etapaInicioMs = 0L;
    public long avisosDados = 0L;
    public int correntes = 0;
    public int guardiao = 0;
    public int tentativas = 0;
    public double lumes = 0.0;
    public double metaLumes = 0.0;
    public boolean premiosPagos = false;
    public long premiosMs = 0L;
    public long concluidoMs = 0L;
    public long corrente3Ms = 0L;
    public long semente = 0L;
    public boolean sementeFixa = false;
    /** Keys of the overlapping actions already fired, mapped to their stamp. */
    public final Map<String, Long> sobrepostos = new LinkedHashMap<>();
    /** The Guardian's remaining health as a fraction; 1.0 = unwounded. */
    public double vidaGuardiao = 1.0;
    /** The next arrival order to hand out. */
    public int proximaOrdem = 0;
    /**
     * Linked maps keep insertion order, and m_7176_ writes both maps in that order.
     */
    public final Map<UUID, Ficha> fichas = new LinkedHashMap<>();

    public static final class Ficha {
        public String nome = "";
        public long presencaMs = 0L;
        public double golpes = 0.0;
        public double lumes = 0.0;
        public boolean premiado = false;
        public boolean testemunha = false;
        public long pagoMs = 0L;
        /**
         * -1 marks a record without an arrival number; fichaComOrdem replaces it, and ler restores
         * -1 when the Ordem key is absent.
         */
        public int ordem = -1;
        public boolean saiuNoShow = false;
        public boolean voltou = false;
    }

    public Ficha ficha(UUID id) {
        // Stores an empty record on first lookup; unlike fichaComOrdem, it does not call m_77762_.
        return this.fichas.computeIfAbsent(id, k -> new Ficha());
    }

    public Ficha fichaComOrdem(UUID id) {
        Ficha f = ficha(id);
        // Only the first call for a player takes a number, so numbers follow first arrival: from
        // proximaOrdem 0, players A then B get 0 and 1, a later call for A keeps 0, and the next
        // new player gets 2.
        if (f.ordem < 0) {
            f.ordem = this.proximaOrdem++;
            m_77762_();
        }
        return f;
    }

    /* ===================== Persistence ===================== */

    public static AmanhecerDados de(MinecraftServer s) {
        // ler rebuilds the state from stored data, and the constructor supplies an empty state.
        return obter(s, AmanhecerDados::ler, AmanhecerDados::new, NOME);
    }

    public static void salvarJa(MinecraftServer s) {
        try {
            // Runtime failures are logged and swallowed, so callers carry on with the state still
            // held in memory.
            SavedDataSeguro.salvarJa(s);
        } catch (RuntimeException e) {
            ColheitaConfig.LOG.warn("[Amanhecer] save failed (kept in memory)", e);
        }
    }

    /** Total reset, including every athlete record. */
    void zerar() {
        // Restores the same values a new instance starts with, including vidaGuardiao 1.0 and
        // proximaOrdem 0, and empties both maps before calling m_77762_.
        this.t0Ms = 0L;
        this.agendadoPor = "";
        this.etapa = "";
        this.etapaInicioMs = 0L;
        this.avisosDados = 0L;
        this.correntes = 0;
        this.guardiao = 0;
        this.tentativas = 0;
        this.lumes = 0.0;
        this.metaLumes = 0.0;
        this.premiosPagos = false;
        this.premiosMs = 0L;
        this.concluidoMs = 0L;
        this.corrente3Ms = 0L;
        this.semente = 0L;
        this.sementeFixa = false;
        this.sobrepostos.clear();
        this.vidaGuardiao = 1.0;
        this.proximaOrdem = 0;
        this.fichas.clear();
        m_77762_();
    }

    static AmanhecerDados ler(CompoundTag t) {
        AmanhecerDados d = new AmanhecerDados();
        d.t0Ms = t.m_128454_("T0");
        d.agendadoPor = t.m_128461_("Por");
        d.etapa = t.m_128461_("Etapa");
        d.etapaInicioMs = t.m_128454_("EtapaMs");
        d.avisosDados = t.m_128454_("Avisos");
        d.correntes = t.m_128451_("Correntes");
        d.guardiao = t.m_128451_("Guardiao");
        d.tentativas = t.m_128451_("Tentativas");
        d.lumes = t.m_128459_("Lumes");
        d.metaLumes = t.m_128459_("MetaLumes");
        d.premiosPagos = t.m_128471_("Pagos");
        d.premiosMs = t.m_128454_("PagosMs");
        d.concluidoMs = t.m_128454_("Concluido");
        d.corrente3Ms = t.m_128454_("Corrente3");
        d.semente = t.m_128454_("Semente");
        d.sementeFixa = t.m_128471_("SementeFixa");
        // The presence check keeps 1.0 for data saved without this key, rather than reading an
        // absent value.
        d.vidaGuardiao = t.m_128441_("VidaGuardiao")
                ? t.m_128459_("VidaGuardiao") : 1.0;
        d.proximaOrdem = t.m_128451_("ProximaOrdem");
        CompoundTag so = t.m_128469_("Sobrepostos");
        // Every key of the Sobrepostos tag becomes a map entry with its stored stamp.
        for (String k : so.m_128431_()) d.sobrepostos.put(k, so.m_128454_(k));
        CompoundTag fs = t.m_128469_("Fichas");
        for (String k : fs.m_128431_()) {
            UUID u;
            try {
                // A key that is not a valid UUID string is skipped, so one bad entry does not stop
                // the rest from loading.
                u = UUID.fromString(k);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // 10 = compound tag type
            if (!fs.m_128425_(k, 10)) continue;
            // Each Ficha is rebuilt from the keys m_7176_ writes for it.
            CompoundTag f = fs.m_128469_(k);
            Ficha x = new Ficha();
            x.nome = f.m_128461_("Nome");
            x.presencaMs = f.m_128454_("Presenca");
            x.golpes = f.m_128459_("Golpes");
            x.lumes = f.m_128459_("Lumes");
            x.premiado = f.m_128471_("Premiado");
            x.testemunha = f.m_128471_("Testemunha");
            x.pagoMs = f.m_128454_("PagoMs");
            // Ordem gets the same presence check, so records saved before any number was assigned
            // come back as -1 instead of 0.
            x.ordem = f.m_128441_("Ordem") ? f.m_128451_("Ordem") : -1;
            x.saiuNoShow = f.m_128471_("SaiuNoShow");
            x.voltou = f.m_128471_("Voltou");
            d.fichas.put(u, x);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128356_("T0", this.t0Ms);
        t.m_128359_("Por", this.agendadoPor);
        t.m_128359_("Etapa", this.etapa);
        t.m_128356_("EtapaMs", this.etapaInicioMs);
        t.m_128356_("Avisos", this.avisosDados);
        t.m_128405_("Correntes", this.correntes);
        t.m_128405_("Guardiao", this.guardiao);
        t.m_128405_("Tentativas", this.tentativas);
        t.m_128347_("Lumes", this.lumes);
        t.m_128347_("MetaLumes", this.metaLumes);
        t.m_128379_("Pagos", this.premiosPagos);
        t.m_128356_("PagosMs", this.premiosMs);
        t.m_128356_("Concluido", this.concluidoMs);
        t.m_128356_("Corrente3", this.corrente3Ms);
        t.m_128356_("Semente", this.semente);
        t.m_128379_("SementeFixa", this.sementeFixa);
        t.m_128347_("VidaGuardiao", this.vidaGuardiao);
        t.m_128405_("ProximaOrdem", this.proximaOrdem);
        CompoundTag so = new CompoundTag();
        for (Map.Entry<String, Long> e : this.sobrepostos.entrySet()) {
            so.m_128356_(e.getKey(), e.getValue());
        }
        t.m_128365_("Sobrepostos", so);
        CompoundTag fs = new CompoundTag();
        for (Map.Entry<UUID, Ficha> e : this.fichas.entrySet()) {
            Ficha x = e.getValue();
            CompoundTag f = new CompoundTag();
            f.m_128359_("Nome", x.nome);
            f.m_128356_("Presenca", x.presencaMs);
            f.m_128347_("Golpes", x.golpes);
            f.m_128347_("Lumes", x.lumes);
            f.m_128379_("Premiado", x.premiado);
            f.m_128379_("Testemunha", x.testemunha);
            f.m_128356_("PagoMs", x.pagoMs);
            f.m_128405_("Ordem", x.ordem);
            f.m_128379_("SaiuNoShow", x.saiuNoShow);
            f.m_128379_("Voltou", x.voltou);
            // Keyed by the UUID's string form, which ler parses back with UUID.fromString.
            fs.m_128365_(e.getKey().toString(), f);
        }
        t.m_128365_("Fichas", fs);
        return t;
    }
}
