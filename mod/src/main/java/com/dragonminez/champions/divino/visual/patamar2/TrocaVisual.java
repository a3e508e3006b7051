package com.dragonminez.champions.divino.visual.patamar2;

import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaEstado;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A troca visual do patamar II por entidade: cada entidade tem o seu {@link TrocaEstado}, chaveado pelo id.
 */
public final class TrocaVisual {
    private TrocaVisual() {}

    private static final Int2ObjectOpenHashMap<TrocaEstado> ESTADOS = new Int2ObjectOpenHashMap<>();

    /** Começa a troca da entidade, com a duração limitada entre 50 e 10000 ms. */
    public static void comecar(@Nullable Entity entity, boolean reverso, long duracaoMs) {
        if (entity != null) {
            // Clamped before the int cast: 20 ms becomes 50, and 30000 ms becomes 10000.
            estado(entity.m_19879_()).comecar(reverso,
                (int) Math.max(50L, Math.min(10_000L, duracaoMs)), 0, VisualJogador.agora());
        }
    }

    /** Começa a troca com a duração configurada em {@link RecorteII}. */
    public static void deixa(@Nullable Entity entity, boolean reverso) {
        comecar(entity, reverso, RecorteII.atual().troca.deixaMs());
    }

    /** Só para jogadores: o reverso vale quando o lado do jogador não é 2. */
    public static void deixa(@Nullable Entity entity) {
        if (entity instanceof Player p) {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            // dados is null when the player has no stats capability, and it is passed on as is.
            deixa(entity, JogadorII.lado(dados) != 2);
        }
    }

    /** Quebra a troca da entidade, se houver estado. */
    public static void quebrar(@Nullable Entity entity) {
        var e = entity == null ? null : ESTADOS.get(entity.m_19879_());
        if (e != null) e.quebrar(VisualJogador.agora());
    }

    /** O valor u da troca viva da entidade, ou -1 se não tem. */
    public static float u(@Nullable Entity entity) {
        var e = entity == null ? null : viva(entity.m_19879_(), VisualJogador.agora());
        // -1 marks an entity with no live transition.
        return e == null ? -1F : e.u(VisualJogador.agora());
    }

    /**
     * Always returns a state, creating one when the id has none.
     */
    public static TrocaEstado estado(int id) {
        TrocaEstado s = ESTADOS.get(id);
        if (s == null) {
            // Past 128 entries the whole map is dropped, losing every other entity's transition.
            if (ESTADOS.size() > 128) ESTADOS.clear();
            ESTADOS.put(id, s = new TrocaEstado());
        }
        return s;
    }

    /** A troca viva da entidade, ou nulo. */
    @Nullable
    public static TrocaEstado viva(int id, long agoraMs) {
        if (ESTADOS.isEmpty()) return null;
        TrocaEstado s = ESTADOS.get(id);
        // Unlike the remnant lookup, a dead state is kept here, not removed.
        return s != null && s.viva(agoraMs) ? s : null;
    }

    /** Escreve em {@code ids} os ids com troca viva, até caber; devolve quantos escreveu. */
    public static int vivas(long agoraMs, int[] ids) {
        if (ESTADOS.isEmpty()) return 0;
        int n = 0;
        for (var e : ESTADOS.int2ObjectEntrySet()) {
            // Live entries past ids.length are skipped, so the count never exceeds the array
            // length. The order follows the hash map.
            if (n < ids.length && e.getValue().viva(agoraMs)) ids[n++] = e.getIntKey();
        }
        return n;
    }

    public static void limpar() { ESTADOS.clear(); }

    public static void esquecer(int id) { ESTADOS.remove(id); }
}
