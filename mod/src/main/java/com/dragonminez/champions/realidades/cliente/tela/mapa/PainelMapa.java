/*
 * Draws the Realidades map from RealidadesDados.mapa() on every frame and turns the clicks and
 * keys it gets back into local selection state and requests through acoes. desenhar returns
 * string-id targets, and clicar and dica read those same ids back. The fields rotaSel, noSel,
 * dupla, atalho and armado are shared between drawing and input. bloqueio, custo and motivo are
 * static checks used by the button label, the tooltip and subir alike. A climb needs two calls to
 * subir while bloqueio is PODE: the first arms it, and a second within ARMADO_MS sends Acao.SUBIR
 * with the selected route and flags.
 */
package com.dragonminez.champions.realidades.cliente.tela.mapa;

import com.dragonminez.champions.realidades.cliente.tela.AcoesRl;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;

/**
 * O mapa das Realidades: as três rotas em colunas de cinco nós (o quinto é o chefe), o Negro no
 * topo, o Nexo embaixo e a coluna de detalhes da rota escolhida, com a subida (um clique arma, o
 * segundo confirma), a dupla e o atalho, a Maratona e o Verdadeiro.
 *
 * <p>Alvos: {@code mapa:rota:ID}, {@code mapa:no:ID:N}, {@code mapa:subir}, {@code mapa:dupla},
 * {@code mapa:atalho}, {@code mapa:maratona}, {@code mapa:verdadeiro}, {@code mapa:nexo} (oficina),
 * {@code mapa:lab}, {@code mapa:ranking}, {@code mapa:arquivo}.</p>
 */
public final class PainelMapa extends VistaRl {

    /** Prazo para o segundo clique confirmar a subida armada. */
    static final long ARMADO_MS = 3_000L;

    /** Por que a subida não pode começar (0 = pode). */
    static final int PODE = 0, CARREGANDO = 1, FECHADO = 2, DENTRO = 3, RECARGA = 4, TRANCADA = 5, SEM_FLUXO = 6,
            DESLIGADO = 7;

    /**
     * Holds one of the three route keys, or one of the pseudo-routes escolher can set: the
     * VERDADEIRO key or "maratona".
     */
    private String rotaSel = Rota.MAQUINA.chave();
    /**
     * -1 means no node is selected. Node details are drawn only when the index falls inside the
     * selected route's realidades list.
     */
    private int noSel = -1;
    private boolean dupla;
    private boolean atalho;
    /**
     * The only value ever stored here is "mapa:subir", and null means nothing is armed. armadoEm
     * is the agora at which it was armed.
     */
    private String armado;
    private long armadoEm;
    private long abriuMs;

    public PainelMapa(AcoesRl acoes) {
        super(acoes);
    }

    @Override
    public Id id() {
        return Id.MAPA;
    }

    @Override
    public String titulo(Textos tx) {
        return tx.t("realidades.ui.mapa.titulo");
    }

    @Override
    public void abriu(long agora) {
        // Clearing the armed state on open means a confirmation left over from an earlier visit
        // cannot send a climb.
        abriuMs = agora;
        armado = null;
        acoes.pedir(Acao.ABRIR, "", Aba.MAPA.id(), 0);
    }

    // ---------------------------------------------------------------- estado

    /** A rota alvo da subida: "maratona" e "verdadeiro" valem como rotas. */
    static int bloqueio(Vistas.Mapa mapa, String rota, long agora) {
        // The checks run in order and the first match wins. A closed map that is also on cooldown
        // reports FECHADO, not RECARGA.
        if (!RealidadesDados.ativo()) return DESLIGADO;
        if (mapa == null) return CARREGANDO;
        if (!mapa.fechado.isEmpty()) return FECHADO;
        if (!mapa.subida.isEmpty() || RealidadesDados.emSubida()) return DENTRO;
        // recargaAte is converted with RealidadesDados.local before it is compared with agora, and
        // a value of 0 or less means no cooldown.
        if (mapa.recargaAte > 0 && RealidadesDados.local(mapa.recargaAte) > agora) return RECARGA;
        boolean liberada;
        if (Rota.VERDADEIRO.chave().equals(rota)) {
            liberada = mapa.verdadeiroLiberado;
        } else if ("maratona".equals(rota)) {
            liberada = true;
            for (Rota r : Rota.TRES) {
                Vistas.RotaVista v = mapa.rota(r.chave());
                liberada &= v != null && v.liberada;
            }
        } else {
            Vistas.RotaVista v = mapa.rota(rota);
            liberada = v != null && v.liberada && !v.emBreve;
        }
        if (!liberada) return TRANCADA;
        int custo = custo(mapa, rota);
        // A negative fluxo skips the cost check, and a cost of 0 never blocks. With fluxo 30 and
        // cost 50 the result is SEM_FLUXO. With fluxo -1 the climb passes whatever the cost.
        if (mapa.fluxo >= 0 && custo > 0 && mapa.fluxo < custo) return SEM_FLUXO;
        return PODE;
    }

    /** Fluxo que a subida custa. */
    static int custo(Vistas.Mapa mapa, String rota) {
        if ("maratona".equals(rota)) return mapa.maratonaCusto;
        if (Rota.VERDADEIRO.chave().equals(rota)) return mapa.verdadeiroCusto;
        Vistas.RotaVista v = mapa.rota(rota);
        // An unknown route with no view costs 0, so it can only be blocked earlier, as TRANCADA.
        return v == null ? 0 : v.custo;
    }

    /** O motivo do bloqueio em texto; vazio quando pode subir. */
    static String motivo(Textos tx, Vistas.Mapa mapa, String rota, long agora) {
        return switch (bloqueio(mapa, rota, agora)) {
            case DESLIGADO -> tx.t("realidades.ui.desligado");
            case CARREGANDO -> tx.t("realidades.ui.carregando");
            // The closure string serves as its own translation key and as its own fallback text.
            case FECHADO -> tx.ou(mapa.fechado, mapa.fechado);
            case DENTRO -> tx.t("realidades.ui.mapa.em_subida");
            case RECARGA -> tx.t("realidades.ui.mapa.recarga",
                    TemaRl.tempo(RealidadesDados.local(mapa.recargaAte) - agora, false));
            case TRANCADA -> {
                // Without a translation key for the route, req stays empty and only the generic
                // locked text is shown.
                String req = tx.ou("realidades.ui.mapa.requisito." + rota, "");
                if (Rota.VERDADEIRO.chave().equals(rota) && !mapa.verdadeiroFaltam.isEmpty()) {
                    List<String> nomes = new ArrayList<>();
                    // Each missing route is shown by its short name, or by its raw key when no
                    // translation exists, and the names are joined with ", ".
                    for (String r : mapa.verdadeiroFaltam) nomes.add(tx.ou("realidades.ui.rota_curta." + r, r));
                    req = tx.t("realidades.ui.mapa.faltam", String.join(", ", nomes));
                }
                yield req.isEmpty() ? tx.t("realidades.ui.mapa.trancada")
                        : tx.t("realidades.ui.mapa.trancada") + " \u00b7 " + req;
            }
            case SEM_FLUXO -> tx.t("realidades.ui.resultado.sem_fluxo",
                    TemaRl.numero(mapa.fluxo, tx.idioma()), TemaRl.numero(custo(mapa, rota), tx.idioma()));
            default -> "";
        };
    }

    /** Flags da subida: bit 1 dupla, bit 2 atalho (só rotas comuns com atalho). */
    int flags(Vistas.Mapa mapa) {
        // The dupla bit is always taken from the toggle. The atalho bit is added only when the
        // selected route's view exists and allows atalho, so a toggle left on never reaches a
        // route without it.
        int f = dupla ? Acao.SUBIR_DUPLA : 0;
        Vistas.RotaVista v = mapa == null ? null : mapa.rota(rotaSel);
        if (atalho && v != null && v.atalho) f |= Acao.SUBIR_ATALHO;
        return f;
    }

    // ---------------------------------------------------------------- desenho

    @Override
    public List<Alvo> desenhar(PincelRl g, Textos tx, int x, int y, int w, int h, Quadro q) {
        List<Alvo> alvos = new ArrayList<>();
        Vistas.Mapa mapa = RealidadesDados.mapa();
        long agora = q.agora;
        // Arming also expires here on draw, so the button label falls back from confirm to climb
        // after ARMADO_MS even with no click.
        if (armado != null && agora - armadoEm > ARMADO_MS) armado = null;
        // With no map data only a loading label is drawn and no targets are returned, so nothing
        // on the map can be clicked.
        if (mapa == null) {
            TemaRl.rotulo(g, tx.t("realidades.ui.carregando"), x + w / 2f, y + h / 2f - 3, TemaRl.DIM, 1);
            return alvos;
        }
        MapaLayout.R lay = MapaLayout.calcular(x, y, w, h);

        // Faixa: fluxo e vestígios.
        int[] f = lay.faixa;
        if (f[2] > 0) {
            // The bar fill is fluxo divided by fluxoMax, for example 40 out of 100 gives 0.4. A
            // fluxoMax of 0 is treated as 1, and a negative fluxo draws an empty bar with no text.
            float fluxo = mapa.fluxo < 0 ? 0f : mapa.fluxo / (float) Math.max(1, mapa.fluxoMax);
            TemaRl.barra(g, f[0], f[1], f[2], Math.min(4, f[3]), fluxo, TemaRl.corRota(rotaSel));
            if (mapa.fluxo >= 0) {
                g.texto(tx.t("realidades.ui.mapa.fluxo", TemaRl.numero(mapa.fluxo, tx.idioma()), mapa.fluxoMax),
                        f[0], f[1] + 5, TemaRl.TEXT, false, 0);
            }
        }

        // Negro (o Verdadeiro) e Nexo (a oficina).
        boolean verdadeiroSel = Rota.VERDADEIRO.chave().equals(rotaSel);
        // Halo strength is 1 when selected, 0.6 when unlocked and 0.25 otherwise. The OR forces
        // the colour fully opaque.
        g.halo(lay.negroX, lay.negroY, lay.negroR, lay.negroR, Rota.VERDADEIRO.cor | 0xFF000000,
                verdadeiroSel ? 1f : (mapa.verdadeiroLiberado ? 0.6f : 0.25f));
        alvos.add(new Alvo("mapa:verdadeiro", caixa(lay.negroX, lay.negroY, lay.negroR)));
        if (lay.mostraNexo) {
            g.halo(lay.nexoX, lay.nexoY, lay.nexoR, lay.nexoR, 0xFFB8FFF2, 0.5f);
            alvos.add(new Alvo("mapa:nexo", caixa(lay.nexoX, lay.nexoY, lay.nexoR)));
        }

        // As três rotas e os nós.
        for (int i = 0; i < Rota.TRES.length && i < 3; i++) {
            Rota r = Rota.TRES[i];
            Vistas.RotaVista v = mapa.rota(r.chave());
            boolean sel = r.chave().equals(rotaSel);
            int cor = TemaRl.corRota(r.chave());
            for (int j = 0; j < 5; j++) {
                float nx = lay.no[i][j][0], ny = lay.no[i][j][1];
                float raio = j == 4 ? lay.raioFinal : lay.raio;
                // A route whose list has fewer than five realidades still draws and targets all
                // five nodes. The missing ones show as not vanquished.
                Vistas.RealidadeNo no = v != null && j < v.realidades.size() ? v.realidades.get(j) : null;
                boolean vencida = no != null && no.vencida;
                boolean liberada = v != null && v.liberada;
                // A locked route is 0.2 in grey, a vanquished node 1 and any other node 0.55. The
                // selected node of the selected route is always drawn at full strength.
                float forca = !liberada ? 0.2f : vencida ? 1f : 0.55f;
                if (sel && noSel == j) forca = 1f;
                g.halo(nx, ny, raio, raio, liberada ? cor : 0xFF425562, forca);
                if (no != null && no.errante) g.halo(nx, ny, raio * 1.2f, raio * 1.2f, 0xFFE07CFF, 0.4f);
                // Target ids take the form "mapa:no:<route>:<index>". clicar splits them at the
                // last colon.
                alvos.add(new Alvo("mapa:no:" + r.chave() + ":" + j, caixa(nx, ny, MapaLayout.alcance(raio))));
            }
            float cx = lay.no[i][0][0];
            String nome = tx.ou("realidades.ui.rota_curta." + r.chave(), r.chave());
            g.texto(nome, cx, lay.rotuloY, sel ? TemaRl.clarear(cor, 0.3f) : TemaRl.DIM, false, 1);
            // The label target is centred on the first node's x and is the text width plus 8, with
            // a minimum of 24 pixels.
            int lw = Math.max(24, g.largura(nome) + 8);
            alvos.add(new Alvo("mapa:rota:" + r.chave(), new int[]{Math.round(cx - lw / 2f),
                    Math.round(lay.rotuloY - 2), lw, MapaLayout.ROTULO_H + 2}));
        }

        detalhes(g, tx, mapa, lay.detalhe, agora, alvos);
        return alvos;
    }

    private void detalhes(PincelRl g, Textos tx, Vistas.Mapa mapa, int[] d, long agora, List<Alvo> alvos) {
        int x = d[0], y = d[1], w = d[2], h = d[3];
        // Below 40 pixels wide nothing here is drawn or targeted, so the climb can then only start
        // from the Enter key.
        if (w < 40) return;
        TemaRl.painel(g, x, y, w, h, TemaRl.corRota(rotaSel), 1f);
        int cx = x + 8, cy = y + 8;
        String nome = tx.ou("realidades.rota." + rotaSel, rotaSel);
        g.titulo(nome, cx, cy, 1.2f, TemaRl.clarear(TemaRl.corRota(rotaSel), 0.3f), 0.5f, 0);
        cy += 16;
        Vistas.RotaVista v = mapa.rota(rotaSel);
        if (v != null) {
            // The total shown is the list size minus one, so a route with five realidades shows
            // x/4. An empty list shows a total of 0.
            g.texto(tx.t("realidades.ui.mapa.vencidas", v.vencidas(), Math.max(0, v.realidades.size() - 1)),
                    cx, cy, TemaRl.TEXT, false, 0);
            cy += 11;
            // A negative record means there is no time to show.
            if (v.recorde >= 0) {
                g.texto(tx.t("realidades.ui.mapa.recorde", TemaRl.tempo(v.recorde, true)), cx, cy, TemaRl.TEXT, false, 0);
                cy += 11;
            }
            if (noSel >= 0 && noSel < v.realidades.size()) {
                Vistas.RealidadeNo no = v.realidades.get(noSel);
                // The boss key takes priority over the wanderer key. The number shown is
                // one-based, so noSel 0 reads as 1.
                String chave = no.fim ? "realidades.ui.mapa.chefe" : no.errante ? "realidades.ui.mapa.errante"
                        : "realidades.ui.mapa.posicao";
                g.texto(tx.ou("realidades.realidade." + no.id, no.id) + " \u00b7 " + tx.t(chave, noSel + 1),
                        cx, cy, TemaRl.TEXT, false, 0);
                cy += 11;
            }
        }
        // Buttons stack from the bottom up: the climb button at full width, then pairs of
        // half-width buttons, each row bh + 4 higher than the last.
        int bw = w - 16, bh = 18;
        int by = y + h - 8 - bh;
        String motivo = motivo(tx, mapa, rotaSel, agora);
        boolean pode = motivo.isEmpty();
        // A blocked climb shows its reason as the label. Otherwise it shows confirm while armed,
        // or climb with the cost formatted for the language.
        String rotulo = pode
                ? (("mapa:subir").equals(armado) ? tx.t("realidades.ui.mapa.confirmar")
                : tx.t("realidades.ui.mapa.subir", TemaRl.numero(custo(mapa, rotaSel), tx.idioma())))
                : motivo;
        TemaRl.botaoPrimario(g, cx, by, bw, bh, rotulo, "mapa:subir".equals(armado) ? 1f : 0.4f, pode,
                TemaRl.corRota(rotaSel));
        alvos.add(new Alvo("mapa:subir", new int[]{cx, by, bw, bh}));
        by -= bh + 4;
        // With w 120, bw is 104 and meia is 50, so the second column starts at cx + 54.
        int meia = (bw - 4) / 2;
        TemaRl.botao(g, cx, by, meia, bh, tx.t("realidades.ui.mapa.dupla"), dupla ? 1f : 0f, dupla, true, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:dupla", new int[]{cx, by, meia, bh}));
        boolean temAtalho = v != null && v.atalho;
        // The atalho button is disabled when the route has none. It shows as active only when the
        // toggle is on and the route allows it.
        TemaRl.botao(g, cx + meia + 4, by, meia, bh, tx.t("realidades.ui.mapa.atalho"), atalho ? 1f : 0f,
                atalho && temAtalho, temAtalho, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:atalho", new int[]{cx + meia + 4, by, meia, bh}));
        by -= bh + 4;
        TemaRl.botao(g, cx, by, meia, bh, tx.t("realidades.ui.mapa.maratona"), 0f, "maratona".equals(rotaSel),
                true, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:maratona", new int[]{cx, by, meia, bh}));
        TemaRl.botao(g, cx + meia + 4, by, meia, bh, tx.t("realidades.ui.mapa.ranking"), 0f, false, true, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:ranking", new int[]{cx + meia + 4, by, meia, bh}));
        by -= bh + 4;
        TemaRl.botao(g, cx, by, meia, bh, tx.t("realidades.ui.mapa.lab"), 0f, false, true, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:lab", new int[]{cx, by, meia, bh}));
        TemaRl.botao(g, cx + meia + 4, by, meia, bh, tx.t("realidades.ui.mapa.arquivo"), 0f, false, true, TemaRl.GOLD);
        alvos.add(new Alvo("mapa:arquivo", new int[]{cx + meia + 4, by, meia, bh}));
    }

    private static int[] caixa(float cx, float cy, float r) {
        // Builds a square of side 2 × round(r) centred on the point, with a radius of at least 2.
        // For example r 5.4 at (10.6, 20) gives [6, 15, 10, 10].
        int ri = Math.max(2, Math.round(r));
        return new int[]{Math.round(cx) - ri, Math.round(cy) - ri, ri * 2, ri * 2};
    }

    // ---------------------------------------------------------------- entrada

    @Override
    public boolean clicar(String id, int boton, long agora) {
        // Ids without the "mapa:" prefix return false, so other handlers can take them.
        if (id == null || !id.startsWith("mapa:")) return false;
        Vistas.Mapa mapa = RealidadesDados.mapa();
        if (id.startsWith("mapa:rota:")) {
            escolher(id.substring("mapa:rota:".length()), -1);
            return true;
        }
        if (id.startsWith("mapa:no:")) {
            String resto = id.substring("mapa:no:".length());
            // With "mapa:no:maquina:3" this gives route "maquina" and node 3. The index is not
            // range-checked here, and an out-of-range one only hides the node details.
            int sep = resto.lastIndexOf(':');
            if (sep < 0) return false;
            int n;
            try {
                n = Integer.parseInt(resto.substring(sep + 1));
            } catch (NumberFormatException e) {
                return false;
            }
            escolher(resto.substring(0, sep), n);
            return true;
        }
        switch (id) {
            // Both pseudo-routes are selected with no node.
            case "mapa:verdadeiro" -> escolher(Rota.VERDADEIRO.chave(), -1);
            case "mapa:maratona" -> escolher("maratona", -1);
            case "mapa:dupla" -> {
                dupla = !dupla;
                // Any change to a flag disarms the climb, so the confirming click always sends the
                // flags currently shown.
                armado = null;
                acoes.som("clique");
            }
            case "mapa:atalho" -> {
                Vistas.RotaVista v = mapa == null ? null : mapa.rota(rotaSel);
                // With no map, or a route without atalho, the toggle is refused with an error
                // sound and keeps its state.
                if (v == null || !v.atalho) {
                    acoes.som("erro");
                } else {
                    atalho = !atalho;
                    armado = null;
                    acoes.som("clique");
                }
            }
            case "mapa:subir" -> subir(mapa, agora);
            case "mapa:nexo" -> ir(Id.OFICINA);
            case "mapa:lab" -> ir(Id.LABORATORIO);
            case "mapa:ranking" -> ir(Id.RANKING);
            case "mapa:arquivo" -> ir(Id.ARQUIVO);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void escolher(String rota, int no) {
        // Switching route clears atalho. Picking the same route again keeps atalho but still
        // resets the node and the arming.
        if (!rota.equals(rotaSel)) {
            rotaSel = rota;
            atalho = false;
        }
        noSel = no;
        armado = null;
        acoes.som("clique");
    }

    private void ir(Id destino) {
        acoes.som("clique");
        acoes.ir(destino);
    }

    /** Primeiro clique arma; o segundo, no prazo, pede a subida. */
    private void subir(Vistas.Mapa mapa, long agora) {
        // A blocked climb plays an error and leaves any existing arming as it was.
        if (bloqueio(mapa, rotaSel, agora) != PODE) {
            acoes.som("erro");
            return;
        }
        // An expired arm counts as a fresh first click. Armed at 1000, a click at 3500 sends the
        // climb, while a click at 4500 arms it again.
        if (!"mapa:subir".equals(armado) || agora - armadoEm > ARMADO_MS) {
            armado = "mapa:subir";
            armadoEm = agora;
            acoes.som("armar");
            return;
        }
        armado = null;
        acoes.pedir(Acao.SUBIR, rotaSel, flags(mapa), 0);
        acoes.som("escolha");
    }

    @Override
    public boolean tecla(int codigo, long agora) {
        // 257 is Enter: same as clicking the climb button.
        if (codigo == 257) {
            // Enter follows the same two-step path, so two presses are needed. It returns true
            // even when the climb is blocked.
            subir(RealidadesDados.mapa(), agora);
            return true;
        }
        return false;
    }

    @Override
    public String dica(String id, Textos tx) {
        if (id == null) return null;
        if (id.startsWith("mapa:rota:")) {
            String r = id.substring("mapa:rota:".length());
            return tx.ou("realidades.rota." + r, r);
        }
        if ("mapa:subir".equals(id)) {
            // The tooltip uses the wall clock instead of the frame time and appears only while the
            // climb is blocked.
            String m = motivo(tx, RealidadesDados.mapa(), rotaSel, System.currentTimeMillis());
            return m.isEmpty() ? null : m;
        }
        return null;
    }
}
