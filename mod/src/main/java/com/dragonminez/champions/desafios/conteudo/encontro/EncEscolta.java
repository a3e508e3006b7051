package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Relogio;
import com.dragonminez.champions.desafios.conteudo.base.Ticavel;
import com.dragonminez.champions.desafios.conteudo.entidade.EsferaEscoltaEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.ArrayList;
import java.util.List;

/**
 * Encontro de escolta: a esfera avança pelo percurso enquanto há jogador perto e nenhum inimigo
 * encostado, e perde integridade com inimigos perto. Sem percurso, o encontro vira proteção por
 * tempo no centro. Termina quando a esfera chega ao fim (sucesso) ou quebra (falha).
 */
public class EncEscolta extends EncontroBase implements Ticavel {

    @Override public String tipo() { return "escolta"; }

    private List<net.minecraft.world.phys.Vec3> percurso;
    private int alvoIdx;
    private EsferaEscoltaEntity esfera;
    private boolean proteger;                  // modo proteger no centro
    private int duracaoProteger;
    private boolean parada;
    private boolean quebrou;
    private int quebrouEm = -1;                // tick em que a esfera quebrou (dá tempo de terminar matando os inimigos)
    private boolean chegou;
    private int proximaLeva;
    private boolean primeiraLeva = true;
    private boolean vivoTick = true;

    private float integ = 1f;                 // integridade da esfera (0..1), cai com inimigos perto
    private double velTick;        // m/tick
    private double raioJogador;    // distancia maxima do jogador da esfera pra ela andar
    private double raioInimigo;    // distancia de um inimigo pra comecar a quebrar
    private double perdaPorSeg;    // integridade perdida por segundo, por inimigo perto

    @Override
    protected void preparar() {
        List<net.minecraft.world.phys.Vec3> p = ctx.pontos().percurso();
        // Fewer than two path points means there is no route to follow, so the encounter becomes a
        // timed defence of the centre. The path then holds only the centre, and alvoIdx stays at
        // 0.
        proteger = p == null || p.size() < 2;
        percurso = proteger ? java.util.List.of(ctx.pontos().centro()) : new ArrayList<>(p);
        // "velocidade" is in blocks per second and is divided by 20 ticks. For example, 2.5 gives
        // 0.125 blocks per tick.
        velTick = p("velocidade", 2.5) / 20.0;
        raioJogador = p("raioJogador", 8.0);
        raioInimigo = p("raioInimigo", 3.0);
        perdaPorSeg = p("perdaPorInimigo", 0.015);
        // Seconds are turned into ticks, so the default 45 gives 900.
        duracaoProteger = pi("protegerSegundos", 45) * 20;
        // The sphere floats one block above the first point. tickFino applies the same +1 offset
        // to every target, so the two must stay in step.
        net.minecraft.world.phys.Vec3 ini = percurso.get(0).m_82520_(0, 1, 0);
        esfera = ctx.objeto(DsEntidades.ESFERA, ini);
        if (esfera != null) { esfera.definirCor(0x5FE3F0); esfera.definirIntegridade(1f); }
        ctx.objetivo(proteger ? "dsc.obj.escolta.proteger" : ps("objetivo", "dsc.obj.escolta"), "");
        ctx.barra(1);
        proximaLeva = 0;
        Relogio.entrar(this);
    }

    private net.minecraft.world.phys.Vec3 pos() { return esfera == null ? ctx.pontos().centro() : esfera.m_20182_(); }

    @Override protected void nova(DsUnidade u) { if (!quebrou && !chegou) u.marcar("cerco"); }

    @Override
    protected void passo() {
        if (quebrou) {
            // com a esfera caída o combate continua até os inimigos morrerem
            progresso = (float) Math.min(1, mortos / Math.max(1.0, orcamento));
            // The encounter ends only after more than 60 ticks have passed since the break and no
            // enemies are left alive.
            if (t - quebrouEm > 60 && vivos() == 0) concluir();
            return;
        }
        if (chegou) { concluir(); return; }
        // leva padrão: nos pontos mais próximos de um trecho à frente da esfera
        if (t >= proximaLeva && restante > 0.4) {
            // Waves aim at the point ten steps ahead on the path, clamped to the last point.
            net.minecraft.world.phys.Vec3 frente = percurso.get(Math.min(percurso.size() - 1, alvoIdx + 10));
            java.util.List<net.minecraft.world.phys.Vec3> pts = new ArrayList<>(ctx.pontos().longeDe(pos(), 7.0));
            pts.sort((x, y) -> Double.compare(x.m_82557_(frente), y.m_82557_(frente)));
            // The first wave takes 30% of the budget and later waves take 18%, capped at what
            // remains. With a budget of 100, that is 30 and then 18.
            double eq = primeiraLeva ? orcamento * 0.3 : Math.min(restante, orcamento * 0.18);
            // A failed spawn is retried after 20 ticks instead of waiting the full interval.
            if (leva(eq, pts.isEmpty() ? java.util.List.of(frente) : pts.subList(0, Math.min(2, pts.size())), 30,
                    null, 0, primeiraLeva)) { proximaLeva = t + pi("intervaloLeva", 200); primeiraLeva = false; }
            else proximaLeva = t + 20;
        }
        // cerco: inimigos perto da esfera desgastam a integridade
        cercar(pos(), 5.0);
        int perto = 0;
        for (DsUnidade u : ctx.unidades()) if (u.posicao().m_82554_(pos()) <= raioInimigo) perto++;
        if (perto > 0) {
            // The loss scales with the number of nearby enemies. Two enemies at 0.015 take
            // 2*0.015*0.25 = 0.0075 per call, and integrity never drops below 0.
            integ = Math.max(0, integ - (float) (perto * perdaPorSeg * 0.25));
            if (esfera != null) esfera.definirIntegridade(integ);
            if (t % 20 == 0) ctx.cue(Deixas.objetivo("esfera_parou", esfera, pos(), 20, 0x5FE3F0,
                    Deixas.json("integridade", integ)));
        }
        ctx.barra(integ);
        if (proteger) {
            progresso = Math.min(1f, (float) t / Math.max(1, duracaoProteger));
            ctx.progresso(Math.min(duracaoProteger, t) / 20, duracaoProteger / 20);
            if (t >= duracaoProteger) chegada();
        } else {
            progresso = (float) alvoIdx / Math.max(1, percurso.size() - 1);
        }
        if (integ <= 0) quebrar();
    }

    private void quebrar() {
        quebrou = true;
        quebrouEm = t;
        falhaObjetivo("escolta");   // proteger a esfera era o ponto
        if (esfera != null) { ctx.cue(Deixas.objetivo("esfera_parou", esfera, pos(), 30, 0x5FE3F0,
                Deixas.json("quebrou", true))); esfera.m_146870_(); }
        for (DsUnidade u : ctx.unidades()) u.desmarcar("cerco");   // sem esfera, sem cerco
        ctx.anunciar("dsc.anuncio.esfera_quebrou", 2, "");
        ctx.objetivo("dsc.obj.combate", "");
        ctx.barra(-1);
        // última leva com metade do orçamento restante; depois dela não nascem mais levas
        leva(Math.max(2, restante * 0.5), pontosPortal(2, mediaGrupo(), 6.0), 30, null, 1, true);
        // Setting restante to 0 fails the "restante > 0.4" check in passo, so no further waves
        // spawn.
        restante = 0;
    }

    private void chegada() {
        chegou = true;
        for (net.minecraft.server.level.ServerPlayer p : ctx.emJogo())
            ctx.pontuacao().objetivo(p.m_20148_());   // objetivo cumprido para todos em jogo
        ctx.cue(Deixas.objetivo("esfera_chegou", esfera, pos(), 40, 0x5FE3F0, ""));
        ctx.anunciar("dsc.anuncio.esfera_chegou", 2, "");
        for (DsUnidade u : ctx.unidades()) {
            ctx.cue(Deixas.objetivo("mensageiro_fugiu", u.entidade(), u.posicao(), 10, 0xB07CFF,
                    Deixas.json("fuga", true)));
            u.remover();
        }
        if (esfera != null) esfera.definirAndando(false);
    }

    @Override
    public void tickFino() {
        // The sphere only moves along a real path. In protect mode, passo advances progress by
        // time instead.
        if (esfera == null || !esfera.m_6084_() || quebrou || chegou || proteger) return;
        net.minecraft.world.phys.Vec3 aqui = esfera.m_20182_();
        boolean jogador = false, inimigo = false;
        for (net.minecraft.server.level.ServerPlayer p : ctx.emJogo())
            if (p.m_20182_().m_82554_(aqui) <= raioJogador) { jogador = true; break; }
        for (DsUnidade u : ctx.unidades())
            if (u.posicao().m_82554_(aqui) <= raioInimigo) { inimigo = true; break; }

        // anda só com o jogador perto e nenhum inimigo perto dela
        boolean anda = jogador && !inimigo;
        esfera.definirAndando(anda);
        esfera.definirAmeacada(inimigo);
        if (!anda) {
            // The cue fires once, on the change into the stopped state, and only when an enemy
            // caused the stop.
            if (!parada && inimigo)
                ctx.cue(Deixas.objetivo("esfera_parou", esfera, aqui, 20, 0x5FE3F0, ""));
            parada = true;
            return;
        }
        parada = false;
        double passo = velTick;
        // One tick's step can pass several close points. Each reached point takes its distance
        // (horizontal plus vertical, measured before the move) from the step. The loop stops when
        // andarAte reports the target was not reached.
        while (passo > 1e-4 && alvoIdx < percurso.size()) {
            net.minecraft.world.phys.Vec3 alvo = percurso.get(alvoIdx).m_82520_(0, 1, 0);
            double d = Geo.distH(esfera.m_20182_(), alvo) + Math.abs(esfera.m_20186_() - alvo.f_82480_);
            if (esfera.andarAte(alvo, passo)) { passo -= d; alvoIdx++; }
            else passo = 0;
        }
        if (alvoIdx >= percurso.size()) chegada();
    }

    @Override public boolean vivo() { return vivoTick; }

    @Override public String run() { return ctx.corrida().run(); }

    @Override
    protected void fim() {
        vivoTick = false;
        Relogio.sair(this);
        if (esfera != null && esfera.m_6084_()) esfera.m_146870_();
    }
}
