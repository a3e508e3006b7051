/*
 * Shared behaviour for the fauna species listed in ESPECIES, used through the single INSTANCIA.
 * preparar sets up a spawned body: the species in CASA_DO_GRUPO take the group's home, the rest
 * use their own spawn point, and the body turns to face away from the group home. passo only
 * forwards each step to every FaunaEspacoEntity body in the group; death needs no group-level
 * handling.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.Comportamento;
import com.dragonminez.champions.fauna.espaco.FaunaGrupo;
import com.dragonminez.champions.fauna.espaco.FaunaNascimento;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Orientacao;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class ComportamentoC3 implements Comportamento {

    public static final ComportamentoC3 INSTANCIA = new ComportamentoC3();

    public static final Set<String> ESPECIES =
            Set.of("mo", "carpideira", "odre", "remador", "remador_filhote", "geodonte",
                    "fiandeira", "talha_cometa", "vidraceiro", "ermitao");

    private static final Set<String> CASA_DO_GRUPO =
            Set.of("carpideira", "remador", "remador_filhote", "fiandeira", "odre");

    private ComportamentoC3() {
    }

    @Override
    public boolean preparar(final Mob corpo, final FaunaNascimento n) {
        // Bodies that are not FaunaEspacoEntity, and calls with no spawn data, are refused with
        // false.
        if (!(corpo instanceof final FaunaEspacoEntity c) || n == null) {
            return false;
        }
        final Vec3 casa = CASA_DO_GRUPO.contains(c.especie()) ? n.casa() : n.posicao();
        c.preparar(n.nivel(), "normal", casa);
        // vira para a direção que vai da casa do grupo até o ponto de nascimento
        final Vec3 d = n.posicao().m_82546_(n.casa());
        // When spawn and home nearly coincide there is no direction to face, so the turn is
        // skipped.
        if (d.m_165925_() > 1.0E-4) {
            c.virar(Orientacao.yawPara(d.f_82479_, d.f_82481_), 360.0f);
        }
        return true;
    }

    @Override
    public void passo(final FaunaGrupo grupo, final int passos, final long agoraMs) {
        // The loop runs over a copy, so a body joining or leaving the group during passoServidor
        // cannot disturb it.
        for (final Mob m : new ArrayList<>(grupo.corpos())) {
            if (m instanceof final FaunaEspacoEntity c) {
                c.passoServidor();
            }
        }
    }

    @Override
    public void aoMorrer(final FaunaGrupo grupo, final Mob corpo, final DamageSource fonte) {
    }
}
