/*
 * Keeps one per-server record of the lobby podiums, keyed by dimension and packed position, plus
 * the last crowned champion, as saved data in the overworld's storage. PodioBloco adds and removes
 * entries, and readers get a read-only view through degraus(). Each real change calls m_77762_ so
 * the game writes the data on its next save. carregar rebuilds the map, the sequence counter and
 * the champion from the tag m_7176_ writes.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Registro mundial dos podios colocados no lobby, mais o ultimo campeao coroado, num
 * {@link SavedData} por servidor (salvo no overworld).
 * <p>
 * Os podios sao registrados e removidos pelo {@link PodioBloco}; {@link TorneioPodios#palco}
 * remove os que nao existem mais no mundo.
 */
public final class PodiosDados extends SavedData {

    /**
     * Name under which the data storage stores and looks up this data.
     */
    static final String NOME = "dragonminez_torneio_podios";

    /**
     * Insertion-ordered map from the key built by chave to its entry.
     */
    private final Map<String, PalcoEscolha.Degrau> degraus = new LinkedHashMap<>();
    /** Sequencial que numera os registros na ordem em que entram ({@link PalcoEscolha.Degrau#ordem()}). */
    private long seq;
    @Nullable
    private CampeaoEstatua campeao;

    /**
     * Always resolves through the overworld's storage, whatever dimension the caller is in; the
     * first call loads from disk or creates an empty record.
     */
    public static PodiosDados de(MinecraftServer servidor) {
        return servidor.m_129783_().m_8895_()
                .m_164861_(PodiosDados::carregar, PodiosDados::new, NOME);
    }

    private static String chave(String dim, BlockPos pos) {
        // Keys join the dimension id and the packed position with "|", so the same coordinates in
        // two dimensions stay separate.
        return dim + "|" + pos.m_121878_();
    }

    public void registrar(String dim, BlockPos pos, int colocacao, Direction frente) {
        // Stores an immutable copy of the position and a fresh ordem from the pre-increment, so
        // the first entry gets 1. Re-registering a key keeps its place in the map's iteration
        // order but gives it a new, higher ordem.
        degraus.put(chave(dim, pos),
                new PalcoEscolha.Degrau(dim, pos.m_7949_(), colocacao, frente, ++seq));
        m_77762_();
    }

    public void remover(String dim, BlockPos pos) {
        // Marks dirty only when an entry was actually removed.
        if (degraus.remove(chave(dim, pos)) != null) {
            m_77762_();
        }
    }

    public Collection<PalcoEscolha.Degrau> degraus() {
        // Read-only view backed by the live map, so later registrar or remover calls show through
        // it.
        return Collections.unmodifiableCollection(degraus.values());
    }

    @Nullable
    public CampeaoEstatua campeao() {
        return campeao;
    }

    public void coroar(CampeaoEstatua novoCampeao) {
        this.campeao = novoCampeao;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Sequence is saved so ordem keeps increasing across restarts.
        tag.m_128356_("Seq", seq);
        ListTag lista = new ListTag();
        for (PalcoEscolha.Degrau d : degraus.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", d.dimensao());
            t.m_128356_("Pos", d.pos().m_121878_());
            t.m_128344_("Colocacao", (byte) d.colocacao());
            t.m_128344_("Frente", (byte) d.frente().m_122416_());
            t.m_128356_("Ordem", d.ordem());
            lista.add(t);
        }
        tag.m_128365_("Degraus", lista);
        if (campeao != null) {
            tag.m_128365_("Campeao", campeao.salvar());
        }
        return tag;
    }

    static PodiosDados carregar(CompoundTag tag) {
        PodiosDados dados = new PodiosDados();
        dados.seq = tag.m_128454_("Seq");
        // Type 10 asks for a list of compound tags; a missing list reads as empty.
        for (Tag t : tag.m_128437_("Degraus", 10)) {
            CompoundTag ct = (CompoundTag) t;
            int col = ct.m_128445_("Colocacao");
            // Entries with a placing outside 1 to 3 are dropped while loading.
            if (col < 1 || col > 3) continue;
            String dim = ct.m_128461_("Dim");
            BlockPos pos = BlockPos.m_122022_(ct.m_128454_("Pos"));
            dados.degraus.put(chave(dim, pos), new PalcoEscolha.Degrau(
                    dim, pos, col, Direction.m_122407_(ct.m_128445_("Frente")), ct.m_128454_("Ordem")));
        }
        // With no saved champion this passes an empty compound, and ler's result for that decides
        // what campeao holds.
        dados.campeao = CampeaoEstatua.ler(tag.m_128469_("Campeao"));
        return dados;
    }
}
