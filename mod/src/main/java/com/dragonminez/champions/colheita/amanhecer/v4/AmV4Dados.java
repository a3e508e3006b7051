/*
 * Saved world state for the v4 run: overall counters, an ordered set of participant ids and
 * per-player records keyed by UUID. ler builds an instance from a tag and the m_7176_ override
 * writes one, using the same key names. alinhar ties the data to the start time held in
 * AmanhecerDados and wipes everything when that time changes. The methods that change state call
 * m_77762_ after doing so.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class AmV4Dados extends SavedDataSeguro {

    public static final String NOME = "dragonminez_amanhecer_v4";

    /**
     * Start time this data belongs to. It stays 0 while no stage is running, and alinhar compares
     * it with the current stage time.
     */
    public long t0 = 0;

    public boolean puxouGeral = false;

    public int geralN = 0;

    public long geralNasce = 0;

    public long geralAbre = 0;

    public long geralPasso = 0;

    public long geralFim = 0;

    public int vitorias = 0;

    public int nivel = 0;

    public long nivelMs = 0;

    public double nivelSegurou = 0;

    public double nivelSoltou = 0;

    public int chamas = 0;

    public long sombrasC0 = 0;

    public long sombrasFim = 0;

    public boolean sombrasQueda = false;

    /**
     * Insertion order is kept and repeats collapse, so the saved list follows first-join order
     * with no duplicate ids.
     */
    public final Set<UUID> sombrasPart = new LinkedHashSet<>();

    public long maosEp = 0;

    /**
     * A LinkedHashMap keeps players in insertion order, which is also the order in which they are
     * written.
     */
    public final Map<UUID, Pessoal> pessoal = new LinkedHashMap<>();

    /**
     * Per-player counters and flags. A new record starts at zero and false, the same values a
     * reset produces.
     */
    public static final class Pessoal {

        public int salvas = 0;

        public int esquivas = 0;

        public boolean perfeito = false;

        public boolean soltou = false;

        public boolean acendeu = false;

        public int entalhes = 0;

        public boolean puxado = false;

        public int deslocados = 0;
    }

    /**
     * Creates and stores a record on the first lookup, so reading an unknown id adds an entry that
     * later saves include. It does not call m_77762_.
     */
    public Pessoal de(UUID id) {
        return this.pessoal.computeIfAbsent(id, chave -> new Pessoal());
    }

    /**
     * Passes ler as the reader and the constructor as the factory to SavedDataSeguro.obter, under
     * NOME.
     */
    public static AmV4Dados de(MinecraftServer s) {
        return SavedDataSeguro.obter(s, AmV4Dados::ler, AmV4Dados::new, NOME);
    }

    /**
     * A RuntimeException from the save is logged and not thrown again, so callers keep running and
     * the data stays in memory.
     */
    public static void salvarJa(MinecraftServer s) {
        try {
            SavedDataSeguro.salvarJa(s);
        } catch (RuntimeException e) {
            AmV4Servidor.LOG.warn("[Amanhecer/v4] save failed (kept in memory)", e);
        }
    }

    /**
     * The target time is dados.t0Ms only while a non-empty etapa is set, and 0 otherwise. For
     * example, with 0 stored and a stage starting at t0Ms 5000, the data is wiped, t0 becomes 5000
     * and the method returns true. Clearing the stage later gives 0, which differs from 5000, so
     * it wipes again. t0 is set after zerar because zerar clears it.
     */
    public boolean alinhar(AmanhecerDados dados) {
        long tempo = dados != null && dados.etapa != null && !dados.etapa.isEmpty() ? dados.t0Ms : 0;
        if (tempo == this.t0) {
            return false;
        }
        zerar();
        this.t0 = tempo;
        m_77762_();
        return true;
    }

    /**
     * Also clears t0 and every per-player record.
     */
    public void zerar() {
        this.t0 = 0;
        this.puxouGeral = false;
        this.geralN = 0;
        this.geralFim = 0;
        this.geralPasso = 0;
        this.geralAbre = 0;
        this.geralNasce = 0;
        this.vitorias = 0;
        this.nivel = 0;
        this.nivelMs = 0;
        this.nivelSoltou = 0;
        this.nivelSegurou = 0;
        this.chamas = 0;
        this.sombrasFim = 0;
        this.sombrasC0 = 0;
        this.sombrasQueda = false;
        this.sombrasPart.clear();
        this.maosEp = 0;
        this.pessoal.clear();
        m_77762_();
    }

    /**
     * Each key read here must match the one m_7176_ writes. A renamed key would load as the tag's
     * value for an absent entry.
     */
    static AmV4Dados ler(CompoundTag tag) {
        AmV4Dados dados = new AmV4Dados();
        dados.t0 = tag.m_128454_("T0");
        dados.puxouGeral = tag.m_128471_("PuxouGeral");
        dados.geralN = tag.m_128451_("GeralN");
        dados.geralNasce = tag.m_128454_("GeralNasce");
        dados.geralAbre = tag.m_128454_("GeralAbre");
        dados.geralPasso = tag.m_128454_("GeralPasso");
        dados.geralFim = tag.m_128454_("GeralFim");
        dados.vitorias = tag.m_128451_("Vitorias");
        dados.nivel = tag.m_128451_("Nivel");
        dados.nivelMs = tag.m_128454_("NivelMs");
        dados.nivelSegurou = tag.m_128459_("NivelSegurou");
        dados.nivelSoltou = tag.m_128459_("NivelSoltou");
        dados.chamas = tag.m_128451_("Chamas");
        dados.sombrasC0 = tag.m_128454_("SombrasC0");
        dados.sombrasFim = tag.m_128454_("SombrasFim");
        dados.sombrasQueda = tag.m_128471_("SombrasQueda");
        // Entries whose text does not parse as a UUID are skipped, so one bad entry does not stop
        // the load.
        for (Tag item : tag.m_128437_("SombrasPart", 8)) {
            try {
                dados.sombrasPart.add(UUID.fromString(item.m_7916_()));
            } catch (IllegalArgumentException ignorado) {
            }
        }
        dados.maosEp = tag.m_128454_("MaosEp");
        CompoundTag pessoais = tag.m_128469_("Pessoal");
        // Player keys that are not valid UUIDs are dropped together with their records.
        for (String chave : pessoais.m_128431_()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(chave);
            } catch (IllegalArgumentException ignorado) {
                continue;
            }
            CompoundTag pessoa = pessoais.m_128469_(chave);
            Pessoal registro = new Pessoal();
            registro.salvas = pessoa.m_128451_("Salvas");
            registro.esquivas = pessoa.m_128451_("Esquivas");
            registro.perfeito = pessoa.m_128471_("Perfeito");
            registro.soltou = pessoa.m_128471_("Soltou");
            registro.acendeu = pessoa.m_128471_("Acendeu");
            registro.entalhes = pessoa.m_128451_("Entalhes");
            registro.puxado = pessoa.m_128471_("Puxado");
            registro.deslocados = pessoa.m_128451_("Deslocados");
            dados.pessoal.put(uuid, registro);
        }
        return dados;
    }

    /**
     * Builds the list and the per-player compound from scratch on every save, so entries removed
     * from memory disappear from the saved tag too.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("T0", this.t0);
        tag.m_128379_("PuxouGeral", this.puxouGeral);
        tag.m_128405_("GeralN", this.geralN);
        tag.m_128356_("GeralNasce", this.geralNasce);
        tag.m_128356_("GeralAbre", this.geralAbre);
        tag.m_128356_("GeralPasso", this.geralPasso);
        tag.m_128356_("GeralFim", this.geralFim);
        tag.m_128405_("Vitorias", this.vitorias);
        tag.m_128405_("Nivel", this.nivel);
        tag.m_128356_("NivelMs", this.nivelMs);
        tag.m_128347_("NivelSegurou", this.nivelSegurou);
        tag.m_128347_("NivelSoltou", this.nivelSoltou);
        tag.m_128405_("Chamas", this.chamas);
        tag.m_128356_("SombrasC0", this.sombrasC0);
        tag.m_128356_("SombrasFim", this.sombrasFim);
        tag.m_128379_("SombrasQueda", this.sombrasQueda);
        ListTag lista = new ListTag();
        for (UUID uuid : this.sombrasPart) {
            lista.add(StringTag.m_129297_(uuid.toString()));
        }
        tag.m_128365_("SombrasPart", lista);
        tag.m_128356_("MaosEp", this.maosEp);
        CompoundTag pessoais = new CompoundTag();
        for (Map.Entry<UUID, Pessoal> e : this.pessoal.entrySet()) {
            Pessoal registro = e.getValue();
            CompoundTag pessoa = new CompoundTag();
            pessoa.m_128405_("Salvas", registro.salvas);
            pessoa.m_128405_("Esquivas", registro.esquivas);
            pessoa.m_128379_("Perfeito", registro.perfeito);
            pessoa.m_128379_("Soltou", registro.soltou);
            pessoa.m_128379_("Acendeu", registro.acendeu);
            pessoa.m_128405_("Entalhes", registro.entalhes);
            pessoa.m_128379_("Puxado", registro.puxado);
            pessoa.m_128405_("Deslocados", registro.deslocados);
            // The keys are UUID.toString(), which ler turns back with UUID.fromString.
            pessoais.m_128365_(e.getKey().toString(), pessoa);
        }
        tag.m_128365_("Pessoal", pessoais);
        return tag;
    }
}
