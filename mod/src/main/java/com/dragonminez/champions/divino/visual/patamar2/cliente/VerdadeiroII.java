/*
 * Decides whether a Saiyan entity's synced state calls for the calm true-god look in the second
 * tier. bit requires an active packet whose scheme is not 2, with Saiyan race and values[3] equal
 * to 1. interior also asks AparenciaSaiyan whether the phase in the values is an inner one. calmo
 * combines that with ligado, which needs the global visual switch, RecorteII and its
 * deusVerdadeiro flag, then the file's ligado key, defaulting to true.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.saiyan.AparenciaSaiyan;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public final class VerdadeiroII {

    private VerdadeiroII() {
    }

    /**
     * Resource version at which ligadoNoArquivo was last read; the file is reread only when this
     * changes.
     */
    private static int versao = -1;
    private static boolean ligadoNoArquivo = true;

    private static boolean ligado() {
        if (!VisualDivino.ligado() || !RecorteII.ligado()
            || !RecorteII.visual().deusVerdadeiro()) {
            return false;
        }
        // Re-read the file switch only when the resources were reloaded
        int agora = VisualRecursos.versao();
        if (agora != versao) {
            versao = agora;
            ligadoNoArquivo = VisualArquivos.bool(arquivo(), "ligado", true);
        }
        return ligadoNoArquivo;
    }

    static JsonObject arquivo() {
        return VisualRecursos.secao(RacaDivina.SAIYAJIN.id, "patamar2/deus_verdadeiro");
    }

    public static boolean bit(@Nullable PacoteVisivel pacote) {
        return pacote != null && pacote.ativo()
            && pacote.esquema() != 2
            && RacaDivina.SAIYAJIN.id.equals(pacote.raca())
            && bit(pacote.valores());
    }

    public static boolean bit(@Nullable int[] valores) {
        return valores != null
            && valores.length > 3
            && valores[3] == 1;
    }

    public static boolean interior(@Nullable int[] valores) {
        return bit(valores)
            && AparenciaSaiyan.interior(AparenciaSaiyan.fase(valores));
    }

    public static boolean calmo(@Nullable int[] valores) {
        // interior is checked first, so the switch and file lookup run only for entities that pass
        // it.
        return interior(valores) && ligado();
    }

    public static boolean calmo(int entityId) {
        // The entity's synced state comes from DivinoCliente; a missing state or packet gives
        // false.
        DivinoCliente.EstadoVisivel vis = DivinoCliente.visivelDe(entityId);
        return vis != null && bit(vis.pacote()) && calmo(vis.pacote().valores());
    }

    public static boolean calmo(@Nullable Entity entidade) {
        return entidade != null && calmo(entidade.m_19879_());
    }
}
