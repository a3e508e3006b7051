package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.natal.show.comum.NatalShowRoteiro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

/**
 * Tudo que o Natal precisa lembrar do show, gravado no mundo: a hora, quem iniciou, a etapa,
 * as fichas de cada jogador, a prova e os prêmios.
 */
public final class NatalShowDados extends SavedDataSeguro {

    /**
     * The key under which SavedDataSeguro.obter stores and finds this data in the world; renaming
     * it leaves the old save unread.
     */
    public static final String NOME = "dragonminez_natal_show";

    /** O show começou neste instante (epoch ms); 0 quando zerado. */
    public long t0Ms;
    /** O show terminou neste instante (epoch ms); 0 quando zerado. */
    public long terminouMs;
    /** Quem iniciou o show (nome). */
    public String por = "";
    /** O show escolhido. */
    public String show = "";
    /** Se o show está em modo de ensaio. */
    public boolean ensaio;
    /** Quem ligou o ensaio (nome). */
    public String ensaioDono = "";
    /** Os participantes estão fixos. */
    public boolean participantesFixos;
    /** Fim do show (epoch ms) por chave. */
    public final Map<String, Long> fins = new LinkedHashMap<>();
    /** A ficha de cada jogador. */
    public final Map<UUID, Ficha> fichas = new LinkedHashMap<>();
    /** Próximo número de ordem, dado na primeira chegada. */
    public int proximaOrdem;
    /** O bloco da luta ("" enquanto não há). */
    public String lutaBloco = "";
    /** Quanto da luta já foi feito. */
    public double lutaFeita;
    /** Marcados da prova, {uuid, nome}, na ordem em que entraram. */
    public final List<String[]> marcados = new ArrayList<>();
    /** A prova foi fechada. */
    public boolean provaFechada;
    /** Ganchos deste ciclo, por ID; zerados a cada show. */
    public final Set<String> ganchos = new LinkedHashSet<>();
    /** Passos do pós-show já executados. */
    public int posShow;
    /** Quem (uuid) já recebeu o prêmio. */
    public final Set<String> premioPagos = new LinkedHashSet<>();
    /** A fila dos prêmios, três campos por entrada (gravados como A, U e N). */
    public final List<String[]> premioFila = new ArrayList<>();

    /** A ficha de um jogador no show. */
    public static final class Ficha {
        public String nome = "";
        public long presencaMs;
        public int ordem = -1;
        /** Saiu no meio do show. */
        public boolean saiuNoShow;
        /** Desistiu do show. */
        public boolean desistiu;
        /** Quanto cada bloco deu a esta pessoa (bloco → pontos). */
        public final Map<String, Double> pontos = new LinkedHashMap<>();
    }

    /**
     * Creates the ficha on first access and calls m_77762_ only then. Changes made later through
     * the returned Ficha are not marked by this method.
     */
    public Ficha ficha(UUID player) {
        return fichas.computeIfAbsent(player, id -> {
            m_77762_();
            return new Ficha();
        });
    }

    /** A ficha, marcando a ordem da primeira chegada (depois o nome, se mudou). */
    public Ficha fichaComOrdem(UUID player, String nome) {
        Ficha ficha = ficha(player);
        // The ordem is given only once, on the first arrival. For example, three players arriving
        // in turn get 0, 1 and 2. proximaOrdem is saved, so numbering carries on after a restart.
        if (ficha.ordem < 0) {
            ficha.ordem = proximaOrdem++;
            m_77762_();
        }
        // A null nome leaves the stored name as it is. m_77762_ is called only when the name
        // actually changes.
        if (nome != null && !nome.equals(ficha.nome)) {
            ficha.nome = nome;
            m_77762_();
        }
        return ficha;
    }

    /** Se o jogador tem ficha e o roteiro o leva no show. */
    public boolean participa(UUID player) {
        // This uses get rather than ficha(), so asking about a player with no ficha creates
        // nothing and returns false.
        Ficha ficha = fichas.get(player);
        return ficha != null && NatalShowRoteiro.levado(ficha.ordem, ficha.desistiu);
    }

    public static NatalShowDados de(MinecraftServer server) {
        return SavedDataSeguro.obter(server, NatalShowDados::ler, NatalShowDados::new, NOME);
    }

    /**
     * Grava agora. Isolado: uma falha só vai para o log e os dados seguem na memória.
     */
    public static void salvarJa(MinecraftServer server) {
        // Only RuntimeException is caught. The fields stay as they are in memory, so a later save
        // can still write them.
        try {
            SavedDataSeguro.salvarJa(server);
        } catch (RuntimeException erro) {
            NatalShowServico.LOG.warn("[NatalShow] não gravou agora (fica na memória)", erro);
        }
    }

    /**
     * This clears every field except premioPagos, so the list of who was paid survives a reset.
     */
    void zerar() {
        t0Ms = 0;
        terminouMs = 0;
        por = "";
        show = "";
        ensaio = false;
        ensaioDono = "";
        participantesFixos = false;
        fins.clear();
        fichas.clear();
        proximaOrdem = 0;
        lutaBloco = "";
        lutaFeita = 0;
        marcados.clear();
        provaFechada = false;
        ganchos.clear();
        posShow = 0;
        premioFila.clear();
        m_77762_();
    }

    static NatalShowDados ler(CompoundTag tag) {
        NatalShowDados dados = new NatalShowDados();
        // Each key read here must match the key written in m_7176_. Renaming one on only one side
        // makes that field come back empty after loading.
        dados.t0Ms = tag.m_128454_("T0");
        dados.terminouMs = tag.m_128454_("Terminou");
        dados.por = tag.m_128461_("Por");
        dados.show = tag.m_128461_("Show");
        dados.ensaio = tag.m_128471_("Ensaio");
        dados.ensaioDono = tag.m_128461_("EnsaioDono");
        dados.participantesFixos = tag.m_128471_("Fixos");
        dados.proximaOrdem = tag.m_128451_("ProximaOrdem");
        dados.lutaBloco = tag.m_128461_("LutaBloco");
        dados.lutaFeita = tag.m_128459_("LutaFeita");
        dados.provaFechada = tag.m_128471_("ProvaFechada");
        dados.posShow = tag.m_128451_("PosShow");
        ListTag listaGanchos = tag.m_128437_("Ganchos", 8);
        for (int i = 0; i < listaGanchos.size(); i++) {
            dados.ganchos.add(listaGanchos.m_128778_(i));
        }
        CompoundTag tagFins = tag.m_128469_("Fins");
        for (String chave : tagFins.m_128431_()) {
            dados.fins.put(chave, tagFins.m_128454_(chave));
        }
        CompoundTag tagFichas = tag.m_128469_("Fichas");
        for (String chave : tagFichas.m_128431_()) {
            UUID player;
            // A ficha key that is not a valid UUID is skipped, so the other fichas still load.
            try {
                player = UUID.fromString(chave);
            } catch (IllegalArgumentException ignorado) {
                continue;
            }
            // An entry under a valid UUID that fails this check is skipped as well.
            if (!tagFichas.m_128425_(chave, 10)) {
                continue;
            }
            CompoundTag tagFicha = tagFichas.m_128469_(chave);
            Ficha ficha = new Ficha();
            ficha.nome = tagFicha.m_128461_("Nome");
            ficha.presencaMs = tagFicha.m_128454_("Presenca");
            // A missing "Ordem" becomes -1, the same as a new Ficha, so that player gets a fresh
            // ordem on the next fichaComOrdem.
            ficha.ordem = tagFicha.m_128441_("Ordem") ? tagFicha.m_128451_("Ordem") : -1;
            ficha.saiuNoShow = tagFicha.m_128471_("Saiu");
            ficha.desistiu = tagFicha.m_128471_("Desistiu");
            CompoundTag tagPontos = tagFicha.m_128469_("Pontos");
            for (String bloco : tagPontos.m_128431_()) {
                ficha.pontos.put(bloco, tagPontos.m_128459_(bloco));
            }
            dados.fichas.put(player, ficha);
        }
        ListTag listaMarcados = tag.m_128437_("Marcados", 10);
        for (int i = 0; i < listaMarcados.size(); i++) {
            CompoundTag marcado = listaMarcados.m_128728_(i);
            // Index 0 is the uuid and index 1 is the name; the saving loop relies on the same
            // layout.
            dados.marcados.add(new String[]{marcado.m_128461_("U"), marcado.m_128461_("N")});
        }
        ListTag listaPremioPagos = tag.m_128437_("PremioPagos", 8);
        for (int i = 0; i < listaPremioPagos.size(); i++) {
            dados.premioPagos.add(listaPremioPagos.m_128778_(i));
        }
        ListTag listaPremioFila = tag.m_128437_("PremioFila", 10);
        for (int i = 0; i < listaPremioFila.size(); i++) {
            CompoundTag premio = listaPremioFila.m_128728_(i);
            // Entries are always three fields in the order A, U, N, matching premioFila's layout.
            dados.premioFila.add(new String[]{premio.m_128461_("A"), premio.m_128461_("U"), premio.m_128461_("N")});
        }
        return dados;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("T0", t0Ms);
        tag.m_128356_("Terminou", terminouMs);
        tag.m_128359_("Por", por);
        tag.m_128359_("Show", show);
        tag.m_128379_("Ensaio", ensaio);
        tag.m_128359_("EnsaioDono", ensaioDono);
        tag.m_128379_("Fixos", participantesFixos);
        tag.m_128405_("ProximaOrdem", proximaOrdem);
        tag.m_128359_("LutaBloco", lutaBloco);
        tag.m_128347_("LutaFeita", lutaFeita);
        tag.m_128379_("ProvaFechada", provaFechada);
        tag.m_128405_("PosShow", posShow);
        ListTag listaGanchos = new ListTag();
        for (String g : ganchos) {
            listaGanchos.add(StringTag.m_129297_(g));
        }
        tag.m_128365_("Ganchos", listaGanchos);
        CompoundTag tagFins = new CompoundTag();
        for (Map.Entry<String, Long> entrada : fins.entrySet()) {
            tagFins.m_128356_(entrada.getKey(), entrada.getValue());
        }
        tag.m_128365_("Fins", tagFins);
        CompoundTag tagFichas = new CompoundTag();
        for (Map.Entry<UUID, Ficha> entrada : fichas.entrySet()) {
            Ficha ficha = entrada.getValue();
            CompoundTag tagFicha = new CompoundTag();
            tagFicha.m_128359_("Nome", ficha.nome);
            tagFicha.m_128356_("Presenca", ficha.presencaMs);
            // An ordem of -1 is written as is and reads back as -1.
            tagFicha.m_128405_("Ordem", ficha.ordem);
            tagFicha.m_128379_("Saiu", ficha.saiuNoShow);
            tagFicha.m_128379_("Desistiu", ficha.desistiu);
            CompoundTag tagPontos = new CompoundTag();
            for (Map.Entry<String, Double> pontos : ficha.pontos.entrySet()) {
                tagPontos.m_128347_(pontos.getKey(), pontos.getValue());
            }
            tagFicha.m_128365_("Pontos", tagPontos);
            tagFichas.m_128365_(entrada.getKey().toString(), tagFicha);
        }
        tag.m_128365_("Fichas", tagFichas);
        ListTag listaMarcados = new ListTag();
        // The list keeps insertion order, so marcados comes back in the order they entered.
        for (String[] marcado : marcados) {
            CompoundTag tagMarcado = new CompoundTag();
            tagMarcado.m_128359_("U", marcado[0]);
            tagMarcado.m_128359_("N", marcado[1]);
            listaMarcados.add(tagMarcado);
        }
        tag.m_128365_("Marcados", listaMarcados);
        ListTag listaPremioPagos = new ListTag();
        for (String paga : premioPagos) {
            listaPremioPagos.add(StringTag.m_129297_(paga));
        }
        tag.m_128365_("PremioPagos", listaPremioPagos);
        ListTag listaPremioFila = new ListTag();
        for (String[] premio : premioFila) {
            CompoundTag tagPremio = new CompoundTag();
            tagPremio.m_128359_("A", premio[0]);
            tagPremio.m_128359_("U", premio[1]);
            tagPremio.m_128359_("N", premio[2]);
            listaPremioFila.add(tagPremio);
        }
        tag.m_128365_("PremioFila", listaPremioFila);
        return tag;
    }
}
