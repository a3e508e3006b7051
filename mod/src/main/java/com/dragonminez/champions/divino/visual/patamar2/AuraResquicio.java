package com.dragonminez.champions.divino.visual.patamar2;

import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.patamar2.logica.ResquicioEstado;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * O resquício da forma II por entidade no cliente, chaveado pelo id da entidade.
 */
public final class AuraResquicio {
    private AuraResquicio() {}

    private static final Int2ObjectOpenHashMap<ResquicioEstado> ESTADOS = new Int2ObjectOpenHashMap<>();

    /** Define o resquício inteiro da entidade, sem a lapidada. */
    public static void definir(@Nullable Entity entity, float forca) {
        // The entity form never asks for the lapidada variant.
        if (entity != null) definir(entity.m_19879_(), forca, false);
    }

    /** Define o resquício pelo id; uma força nula ou negativa só vale se o id já tem estado. */
    public static void definir(int id, float forca, boolean lapidada) {
        // The negated test also turns away NaN. A zero or negative force never creates a state; it
        // only updates one that already exists.
        if (!(forca > 0.0F) && !ESTADOS.containsKey(id)) return;
        estado(id).definir(forca, lapidada, VisualJogador.agora());
    }

    /** Abre uma janela do resquício da entidade. */
    public static void comecar(@Nullable Entity entity, int inicio, int fim, boolean lapidada) {
        if (entity != null) estado(entity.m_19879_()).comecar(inicio, fim, lapidada, VisualJogador.agora());
    }

    /** Acaba o resquício da entidade, se houver estado. */
    public static void acabar(@Nullable Entity entity) {
        // Ending never creates a state for an entity that has none.
        ResquicioEstado e = entity == null ? null : ESTADOS.get(entity.m_19879_());
        if (e != null) e.acabar();
    }

    /** A fração do resquício da entidade, ou 0 sem estado. */
    public static float fracao(@Nullable Entity entity) {
        ResquicioEstado e = entity == null ? null : ESTADOS.get(entity.m_19879_());
        return e == null ? 0.0F : e.fracao(VisualJogador.agora());
    }

    private static ResquicioEstado estado(int id) {
        ResquicioEstado e = ESTADOS.get(id);
        if (e == null) {
            // Past 128 entries the whole map is dropped before inserting, so it holds at most 129
            // states and every other entity loses its own.
            if (ESTADOS.size() > 128) ESTADOS.clear();
            ESTADOS.put(id, e = new ResquicioEstado());
        }
        return e;
    }

    /** O estado ainda ativo da entidade, ou nulo; um estado vencido é removido. */
    @Nullable
    public static ResquicioEstado ativo(int id) {
        if (ESTADOS.isEmpty()) return null;
        ResquicioEstado e = ESTADOS.get(id);
        if (e == null) return null;
        // Expired states are pruned only here, when read, not at the moment they expire.
        if (!e.ativo()) {
            ESTADOS.remove(id);
            return null;
        }
        return e;
    }

    public static void limpar() { ESTADOS.clear(); }

    public static void esquecer(int id) { ESTADOS.remove(id); }
}
