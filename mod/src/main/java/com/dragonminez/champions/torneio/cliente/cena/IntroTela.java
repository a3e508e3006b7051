package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.torneio.cena.CenaLinha;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

/**
 * A tela da intro do confronto: faixas de cinema até o LUTEM, a placa de cada lado no close dele,
 * o cartão do confronto (retratos e "VS" com versus) e, aberta a luta, a contagem e o LUTEM!.
 */
final class IntroTela implements FightScreen.Painter {

    private final IntroAtiva intro;

    IntroTela(IntroAtiva intro) {
        this.intro = intro;
    }

    @Override
    public boolean active(float now) {
        return !intro.terminou() && intro.t < intro.linha.fim();
    }

    /** Toma a tela até o LUTEM, como a contagem. */
    @Override
    public boolean takesOver(float now) {
        return intro.donaDaTela();
    }

    /** Ocupa o centro a partir de 40 ms antes do LUTEM. */
    @Override
    public boolean claimsCenter(float now) {
        return intro.t >= intro.linha.lutem() - 40;
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        double t = intro.t;
        CenaLinha linha = intro.linha;
        float mov = FightCamera.reducedMotion() ? 0 : 1;
        CenaLinha.Trecho trecho = linha.trecho(t, intro.pulada());
        if (trecho != CenaLinha.Trecho.LUTA) {
            faixas(g, w, h, t);
            FightScreen.vignette(g, w, h, 0.30f);
        }
        switch (trecho) {
            case CLOSE -> close(g, w, h, linha.close(t), (float) (t - linha.inicioClose(linha.close(t))));
            case CARTAO -> cartao(g, w, h, (float) (t - linha.cartao()));
            case ABERTO -> ContagemTela.pilha(g, w, h, linha, t, mov);
            case LUTA -> ContagemTela.lutem(g, w, h, t - linha.lutem(), mov);
            default -> { }
        }
    }

    /** As faixas pretas de cima e de baixo: entram em 300 ms e saem no LUTEM. */
    private void faixas(GuiGraphics g, int w, int h, double t) {
        float entra = CenaPincel.suave(t / 300.0);
        int fx = CenaLayout.faixa(h, entra);
        if (fx <= 0) return;
        g.m_280509_(0, 0, w, fx, 0xFF000000);
        g.m_280509_(0, h - fx, w, h, 0xFF000000);
    }

    /** A placa do lado em close: nome do lado e os lutadores dele, embaixo à esquerda ou em cima à direita. */
    private void close(GuiGraphics g, int w, int h, int i, float dt) {
        List<IntroDados.Lado> lados = intro.dados.lados();
        if (i < 0 || i >= lados.size()) return;
        IntroDados.Lado lado = lados.get(i);
        List<IntroDados.Ficha> fichas = lado.jogadores();
        String[] infos = new String[Math.max(1, fichas.size())];
        for (int k = 0; k < fichas.size(); k++) infos[k] = fichas.get(k).nome();
        if (fichas.isEmpty()) infos[0] = "";
        String titulo = fichas.isEmpty() ? "" : fichas.get(0).titulo();
        String nome = lado.nome() == null || lado.nome().isEmpty() ? infos[0] : lado.nome();
        CenaLayout.Placa placa = CenaLayout.placa(w, h, i % 2, nome, infos, titulo, CenaPincel.medida());
        float alfa = CenaPincel.sai(dt / 180.0);
        CenaPincel.placa(g, placa.x(), placa.y(), placa.w(), placa.h(), lado.cor(), alfa);
        CenaPincel.texto(g, CenaPincel.caber(CenaPincel.lit(nome), placa.kNome(), placa.largMax()),
                placa.x() + 6, placa.y() + 5, placa.kNome(), 0xFFFFFF, alfa, true);
        float y = placa.y() + 7 + 9 * placa.kNome();
        for (String info : infos) {
            if (info == null || info.isEmpty()) continue;
            CenaPincel.texto(g, CenaPincel.lit(info), placa.x() + 6, y, 1F, 0xC8D2DC, alfa, false);
            y += 10;
        }
        if (placa.comTitulo() && titulo != null && !titulo.isEmpty())
            CenaPincel.texto(g, CenaPincel.lit(titulo), placa.x() + 6, y, 1F, lado.cor(), alfa, false);
    }

    /** O cartão do confronto: o primeiro lutador de cada lado num retrato e o "VS" no centro. */
    private void cartao(GuiGraphics g, int w, int h, float dt) {
        List<IntroDados.Lado> lados = intro.dados.lados();
        float alfa = CenaPincel.sai(dt / 220.0);
        for (int s = 0; s < Math.min(2, lados.size()); s++) {
            IntroDados.Lado lado = lados.get(s);
            List<IntroDados.Ficha> jogadores = lado.jogadores();
            int n = Math.min(2, jogadores.size());
            int[][] caixas = CenaLayout.retratosDoLado(w, h, s, n);
            for (int k = 0; k < n; k++) {
                Player p = entidade(jogadores.get(k));
                if (p != null) Retrato.desenhar(g, caixas[k], p, null, s == 0 ? -28f : 28f, 0f);
            }
            int[] r = CenaLayout.retratos(w, h)[s == 0 ? 0 : 1];
            String nome = lado.nome() == null || lado.nome().isEmpty()
                    ? (jogadores.isEmpty() ? "" : jogadores.get(0).nome()) : lado.nome();
            CenaPincel.textoCentro(g, CenaPincel.lit(nome), r[0] + r[2] / 2F, r[1] + r[3] + 6, 1.5F,
                    lado.cor(), alfa, true);
        }
        if (intro.dados.versus()) {
            CenaPincel.tituloCentro(g, CenaPincel.lit("VS"), w / 2F, CenaLayout.yTitulo(h), 3F,
                    1F + 0.2F * (1F - alfa), 0xEBC568, alfa, w * 0.2F);
        }
    }

    /** A entidade carregada da ficha, pelo índice dela entre todos os atores. */
    private Player entidade(IntroDados.Ficha f) {
        int i = intro.fichas.indexOf(f);
        return i < 0 ? null : intro.entidade(i);
    }
}
