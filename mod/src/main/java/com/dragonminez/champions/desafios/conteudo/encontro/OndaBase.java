package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.entidade.CristalBastiaoEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Base das Ondas temáticas: reseta o cristal e, logo no início, abre como portais de massa os
 * "portais extras" guardados nos dados da corrida.
 */
public abstract class OndaBase extends EncontroBase {

    /** Chave de dados com os portais extras: lista de double[]{x,y,z}. */
    public static final String PORTAIS_EXTRAS = "b.portaisExtras";
    /** Chave de dados das torres da onda. */
    public static final String TORRES = "b.torres";

    protected int proximaLeva;
    protected int levasFeitas;

    @Override
    protected final void preparar() {
        CristalBastiaoEntity c = cristal();
        if (c != null) {
            c.definirIntegridade(1f);
            c.definirRachado(false);
            c.definirPulsando(false);
        }
        portaisExtras();
        prepararOnda();
    }

    /** Hook: preparo específico da onda (chamado após o cristal resetar). */
    protected abstract void prepararOnda();

    private void portaisExtras() {
        // remove consumes the key, so the extra portals open only once per run.
        Object o = ctx.corrida().dados().remove(PORTAIS_EXTRAS);
        // A missing, non-list or empty value opens nothing and skips the announcement.
        if (!(o instanceof List<?> l) || l.isEmpty()) return;
        // as posições já vêm calculadas; aqui só abre.
        for (Object x : l) {
            // Entries that are not double[] are ignored; a double[] needs at least three values.
            if (x instanceof double[] d) {
                ctx.portal(new Vec3(d[0], d[1], d[2]), 40, 2, Tema.grupo(ctx, "massa"), DsRank.MASSA);
            }
        }
        ctx.anunciar("dsc.anuncio.portais_extras", 1, "");
    }

    /** Horda genérica: solta levas até acabar o orçamento. */
    protected void horda(double eq, int portais, int intervalo, int aviso) {
        // At 0.3 or less remaining, no more waves.
        if (restante <= 0.3) return;
        if (t < proximaLeva) return;
        double q = Math.min(restante, eq);
        // Wave size is capped by what remains; only the first successful wave passes true.
        if (leva(q, portaisLs(portais), aviso, null, 0, levasFeitas == 0)) {
            levasFeitas++;
            proximaLeva = t + intervalo;
        } else proximaLeva = t + 20;
    }

    protected void objetivoDoGrupo(int pontos) {
        for (ServerPlayer p : ctx.emJogo()) { ctx.pontuacao().objetivo(p.m_20148_()); ctx.pontuacao().somar(p.m_20148_(), pontos); }
    }

    /**
     * Mutable copy, so callers may add or remove points.
     */
    protected List<Vec3> lista(Vec3... v) { return new ArrayList<>(List.of(v)); }
}
