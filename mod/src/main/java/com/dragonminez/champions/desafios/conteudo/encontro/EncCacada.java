/*
 * Runs a chase encounter: preparar spawns an elite messenger at the point farthest from the
 * entrance. Each passo moves the messenger away from the nearest player and drops minion waves
 * beside it until the prazo deadline. Killing the messenger or letting it escape sets resolvido,
 * after which the room only needs clearing. An escape adds a fraction to the run-wide ESCUDO_CHEFE
 * value, which EncChefe later reads to shield the boss.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Caçada ao mensageiro; se ele fugir, o chefe ganha escudo extra. */
public class EncCacada extends EncontroBase {
    @Nullable private DsUnidade mensageiro;
    private int prazo;
    private int proximoLacaio;
    private boolean resolvido;
    /**
     * This is the tick until which the messenger stands still after reaching a destination; -1
     * means no pause.
     */
    private int pausaAte = -1;
    @Nullable private Vec3 destino;
    public static final String ESCUDO_CHEFE = "b.chefe_escudo_extra";

    @Override public String tipo() {return "cacada";}

    @Override
    protected void preparar() {
        prazo = pi("prazo", 800);
        // restante is the minion budget left for the waves spawned beside the messenger.
        restante = escalar(p("orcamentoLacaios", 6.0));
        Vec3 longe = ctx.pontos().maisLonge(ctx.pontos().entrada());
        mensageiro = ctx.spawnar(Tema.grupo(ctx, "eliteDe"), DsRank.ELITE, longe);
        if (mensageiro != null) {
            mensageiro.marcar("mensageiro");
            ctx.cue(Deixas.ouro("mensageiro", mensageiro.entidade(), 0xFFD54A));
        }
        ctx.objetivo(ps("objetivo", "dsc.obj.cacada"), "");
        ctx.anunciar("dsc.anuncio.cacada", 2, "");
        proximoLacaio = pi("lacaioCada", 160);
    }

    @Override
    protected void passo() {
        if (resolvido) {
            progresso = 1f;
            if (vivos() == 0) concluir();
            return;
        }
        if (mensageiro == null || !mensageiro.viva()) {
            // mensageiro morto ou ausente: resta limpar a sala
            resolvido = true;
            ctx.objetivo("dsc.obj.limpe", "");
            ctx.barra(-1f);
            return;
        }
        // With prazo 800 at t=400 the bar shows 0.5 remaining. progresso is capped at 0.9, so only
        // resolution reports completion.
        ctx.barra(Math.max(0f, 1f - (float) t / prazo));
        progresso = Math.min(0.9f, (float) t / prazo);

        if (t >= prazo) {
            fugiu();
            return;
        }
        mover();
        // Minion waves come every lacaioCada ticks, each using at most 1.2 of the budget, and
        // spawn 2 blocks from the messenger at a random angle. They stop once restante is 0.4 or
        // less.
        if (t >= proximoLacaio && restante > 0.4) {
            proximoLacaio = t + pi("lacaioCada", 160);
            Vec3 m = mensageiro.posicao();
            leva(Math.min(restante, 1.2), List.of(Geo.polar(m, alea.d() * Math.PI * 2, 2.0)),
                    20, Map.of("massa", 1), 0, true);
        }
    }

    private void mover() {
        // Messengers whose entity is not a Mob are not steered.
        if (!(mensageiro.entidade() instanceof Mob m)) return;
        m.m_6710_(null);
        if (pausaAte > t) {
            m.m_21573_().m_26573_();
            return;
        }
        // On arriving within 2 of the destination, the messenger first pauses for "pausa" ticks
        // with the destination cleared; the next destination is picked only after the pause.
        if (destino == null || m.m_20182_().m_82554_(destino) < 2) {
            if (destino != null) {
                pausaAte = t + pi("pausa", 30);
                destino = null;
                return;
            }
            // Finds the player closest to the messenger, then picks a random point at least
            // distMin away from them, or the farthest point if none qualifies; with no players it
            // flees from the room centre.
            ServerPlayer perto = null;
            double md = Double.MAX_VALUE;
            for (ServerPlayer p : ctx.emJogo()) {
                double d = p.m_20280_(m);
                if (d < md) {md = d; perto = p;}
            }
            Vec3 de = perto == null ? ctx.pontos().centro() : perto.m_20182_();
            List<Vec3> opc = ctx.pontos().longeDe(de, p("distMin", 15.0));
            destino = opc.isEmpty() ? ctx.pontos().maisLonge(de) : opc.get(alea.i(opc.size()));
        }
        // Path requests are re-issued every 10 ticks rather than every tick.
        if (t % 10 == 0) {
            m.m_21573_().m_26519_(destino.f_82479_, destino.f_82480_, destino.f_82481_, p("velocidade", 1.35));
        }
    }

    private void fugiu() {
        resolvido = true;
        ctx.cue(Deixas.objetivo("mensageiro_fugiu", mensageiro.entidade(), mensageiro.posicao(), 30, 0xFFD54A, ""));
        mensageiro.remover();
        falhaObjetivo("cacada");
        // carrega o escudo do chefe (fração aditiva, lida quando o chefe nasce)
        Object atual = ctx.corrida().dados().get(ESCUDO_CHEFE);
        // Values accumulate, so two escapes with the default 0.08 store 0.16; an absent or
        // non-Double value counts as 0.
        double ja = atual instanceof Double d ? d : 0.0;
        ctx.corrida().dados().put(ESCUDO_CHEFE, ja + p("escudoChefe", 0.08));
        ctx.anunciar("dsc.anuncio.cacada_fugiu", 2, "");
        ctx.objetivo("dsc.obj.limpe", "");
        ctx.barra(-1f);
    }

    @Override
    protected void morreu(DsUnidade u, @Nullable ServerPlayer autor) {
        // Only the messenger's death matters here, and nothing is resolved in this method: the
        // next passo sees the messenger dead and switches to clearing.
        if (u != mensageiro) return;
        if (autor != null) { // quem pegou o mensageiro ganha objetivo e pontos
            ctx.pontuacao().objetivo(autor.m_20148_());
            ctx.pontuacao().somar(autor.m_20148_(), 250);
        }
        ctx.anunciar("dsc.anuncio.cacada_pego", 2, "");
    }
}
