/*
 * Builds a Quadro from the wizard model and then paints it, returning the click targets. montar
 * first fills AssistenteLayout.Entrada with the widest text each slot can ever show, so the rail
 * and footer keep the same size whichever status is current. It then sets titles, footer labels
 * and the draft status. With no code yet it returns early with only the notice set. desenhar reads
 * the finished Quadro: R, m, e.hover and the notice decide what is painted and which targets are
 * added, so montar must run before each desenhar.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.comum.FichaCriacao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pinta o assistente: trilho dos passos, código/estado e o caderno com o formulário
 *  rolável e o rodapé. Devolve os alvos de clique. */
public final class AssistentePintor {

    private AssistentePintor() {}

    public static final class Quadro {
        public AssistenteLayout.Resultado R;
        public Formulario.Resultado F;
        public AssistenteModelo m;
        public Textos tx;
        public FormularioPintor.Estado e = new FormularioPintor.Estado();
        /**
         * Scroll offset of the form, already clamped by montar to the range FormularioPintor
         * allows.
         */
        public int rol;
        public String titulo = "", direita = "";
        public String rotVoltar = "", rotAvancar = "";
        /** 0 normal, 2 inativo (bloqueado/aguardando). */
        public int estiloAvancar = 0;
        public boolean comVoltar = true, comAvancar = true;
        /** Texto do meio do rodapé, estado do rascunho e lotação. */
        public String meio = "", estado = "", ativos = "";
        public int corMeio = 0xFF5C6E7E, corEstado = 0xFF8C9DAC;
        /**
         * Null means the form is shown. Any other value switches desenhar to notice mode, which
         * paints the text in the notebook and adds no click targets at all.
         */
        public String aviso, avisoLinha2 = "";
        public int corAviso = 0xFF8C9DAC;
    }

    /** Geometria + textos do quadro. Com {@code carregando}, a falta de ficha mostra o aviso
     *  de carregamento em vez do de sem resposta. */
    public static Quadro montar(AssistenteModelo m, AssistentePassos.Contexto ctx, int W, int H,
                                FormularioPintor.Estado e, int rol, boolean carregando) {
        Textos tx = ctx.tx;
        AssistenteLayout.Entrada en = new AssistenteLayout.Entrada();
        en.largura = ctx.largura;
        en.passos = AssistentePassos.titulos(tx);
        en.rotuloCodigo = tx.t("torneio.criar.codigo");
        // Before a code exists the placeholder has the same shape as the layout's default, so the
        // code box keeps its size.
        en.codigo = m.iniciado() ? m.codigo() : "0000-00";
        // The longest of the four status phrases is passed, with 99 as a two-digit count, so the
        // rail width does not change when the status does.
        en.estado = maior(tx.t("torneio.criar.conferindo"), tx.t("torneio.criar.conferido"),
                tx.t("torneio.criar.problemas", 99), tx.t("torneio.criar.avisos"));
        FichaCriacao f = m.ficha();
        // The capacity line is sent only when the sheet reports a positive maximum; an empty
        // string lets the layout drop that row.
        en.ativos = (f != null && f.maxAtivos() > 0)
                ? tx.t("torneio.criar.ativos", f.ativos(), f.maxAtivos()) : "";
        en.voltar = new String[]{tx.t("torneio.criar.voltar")};
        // Every label the forward button can show is listed, so its width is set by the longest
        // one and stays fixed across steps.
        en.avancar = new String[]{tx.t("torneio.criar.proximo"), tx.t("torneio.criar.publicar"),
                tx.t("torneio.criar.publicar.confirmar"), tx.t("torneio.criar.publicando"),
                tx.t("torneio.criar.publicar.espera"), tx.t("torneio.criar.publicar.corrija"),
                tx.t("torneio.criar.sel.pronto")};

        Quadro q = new Quadro();
        q.R = AssistenteLayout.calcular(W, H, en);
        q.m = m;
        q.tx = tx;
        q.e = e;
        q.ativos = en.ativos;

        // Sem código ainda não há formulário: o caderno explica em vez de abrir em branco.
        if (!m.iniciado()) {
            q.titulo = tx.t("torneio.criar.titulo").toUpperCase(java.util.Locale.ROOT);
            if (f == null) {
                q.aviso = tx.t(carregando ? "torneio.criar.carregando" : "torneio.criar.sem_resposta");
                q.corAviso = 0xFF8C9DAC;
            } else {
                // An empty block key falls back to the generic blocked text; otherwise the key is
                // translated with its arguments and shown in red.
                q.aviso = f.bloqueio().isEmpty() ? tx.t("torneio.criar.bloqueado")
                        : TextosComunidade.chave(tx, f.bloqueio(), f.bloqueioArgs());
                q.corAviso = 0xFFE58A80;
                // The release line appears only while the release time is still ahead. For
                // example, liberaEmMs = agora + 90000 passes a 90000 ms duration.
                if (f.liberaEmMs() > ctx.agora) {
                    q.avisoLinha2 = tx.t("torneio.criar.libera",
                            TorneioFormato.duracao(tx, f.liberaEmMs() - ctx.agora));
                }
            }
            return q;
        }

        // The form is measured against the area width. The scroll is then bounded to [0, maximum]:
        // with a maximum of 40, rol 55 becomes 40 and rol -3 becomes 0.
        q.F = AssistentePassos.montar(m, ctx).calcular(q.R.area[2]);
        q.rol = Math.max(0, Math.min(FormularioPintor.rolagemMaxima(q.F, q.R.area), rol));

        // While the selector is open its title and ban counter replace the step header. comVoltar
        // keeps its default true here, so the back button stays.
        if (ctx.seletorAberto) {
            q.titulo = tx.t("torneio.criar.sel.titulo").toUpperCase(java.util.Locale.ROOT);
            q.direita = tx.t("torneio.criar.banidas.contador", m.totalBanidas(), m.limites().maxBanidas());
            q.rotAvancar = tx.t("torneio.criar.sel.pronto");
            q.estiloAvancar = 0;
        } else {
            // passo is zero-based, so passo 2 shows "3 · TITLE" and "3 of 6". Back is hidden on
            // the first step, and steps 0 to 4 show "next" while step 5 hands over to the publish
            // logic.
            q.titulo = (m.passo + 1) + " · " + AssistentePassos.titulo(tx, m.passo).toUpperCase(java.util.Locale.ROOT);
            q.direita = tx.t("torneio.criar.passo.de", m.passo + 1, 6);
            q.comVoltar = m.passo > 0;
            if (m.passo < 5) {
                q.rotAvancar = tx.t("torneio.criar.proximo");
                q.estiloAvancar = 0;
            } else {
                rodapePublicar(q, tx, ctx.confirmando);
            }
        }
        q.rotVoltar = tx.t("torneio.criar.voltar");

        // Meio do rodapé e estado do rascunho.
        if (m.esperando() || !m.conferido()) {
            q.meio = tx.t("torneio.criar.conferindo");
            q.corMeio = 0xFF5C6E7E;
        }
        int bloq = m.bloqueantes();
        // Order matters: an unchecked draft overrides any count, blocking problems override mere
        // warnings, and only a clean check shows the green "checked" text.
        if (!m.conferido()) {
            q.estado = tx.t("torneio.criar.conferindo");
            q.corEstado = 0xFF8C9DAC;
        } else if (bloq > 0) {
            q.estado = tx.t("torneio.criar.problemas", bloq);
            q.corEstado = 0xFFE58A80;
        } else if (!m.problemas().isEmpty()) {
            q.estado = tx.t("torneio.criar.avisos");
            q.corEstado = 0xFFE9B35C;
        } else {
            q.estado = tx.t("torneio.criar.conferido");
            q.corEstado = 0xFF92CBA8;
        }
        return q;
    }

    /** Rótulo e estilo do botão de publicar no último passo. */
    static void rodapePublicar(Quadro q, Textos tx, boolean confirmando) {
        // Checks run in order: publishing, not yet checked, then not publishable; each of these
        // gives an inactive button (style 2). The confirm label is reached only when publishing is
        // possible and a confirmation is pending.
        AssistenteModelo m = q.m;
        if (m.publicando) {
            q.rotAvancar = tx.t("torneio.criar.publicando");
            q.estiloAvancar = 2;
        } else if (!m.conferido()) {
            q.rotAvancar = tx.t("torneio.criar.publicar.espera");
            q.estiloAvancar = 2;
        } else if (!m.podePublicar()) {
            q.rotAvancar = tx.t("torneio.criar.publicar.corrija");
            q.estiloAvancar = 2;
        } else if (confirmando) {
            q.rotAvancar = tx.t("torneio.criar.publicar.confirmar");
            q.estiloAvancar = 0;
        } else {
            q.rotAvancar = tx.t("torneio.criar.publicar");
            q.estiloAvancar = 0;
        }
    }

    private static String maior(String... s) {
        String r = "";
        // Compares lengths in chars, not pixel width; on a tie the earlier string is kept, and no
        // arguments yield an empty string.
        for (String x : s) if (x.length() > r.length()) r = x;
        return r;
    }

    // =====================================================================
    //   Desenho
    // =====================================================================

    public static List<TorneiosPintor.Alvo> desenhar(Pincel p, Quadro q) {
        List<TorneiosPintor.Alvo> alvos = new ArrayList<>();
        AssistenteLayout.Resultado R = q.R;
        Textos tx = q.tx;
        String hover = q.e.hover;

        // Alvos do rodapé entram primeiro; os do formulário vêm depois.
        if (q.aviso == null) {
            if (q.comVoltar) alvos.add(new TorneiosPintor.Alvo("ant", R.voltar));
            if (q.comAvancar) alvos.add(new TorneiosPintor.Alvo("prox", R.avancar));
        }

        // ---- coluna da esquerda: trilho dos seis passos -------------------------------
        Molduras.desenhar(p, R.trilho, tx.t("torneio.criar.painel"), 0xFFE9845C, 0xFFE4EDF3);
        String[] nomes = AssistentePassos.titulos(tx);
        for (int i = 0; i < R.passos.length; i++) {
            int[] r = R.passos[i];
            boolean atual = i == q.m.passo;
            // A step counts as an error only if it has one and its problems are being shown.
            // "Done" needs a touched step that is neither current nor in error.
            boolean erro = q.m.erroNoPasso(i) && q.m.mostrarProblemas(i);
            boolean feito = !atual && q.m.tocado(i) && !erro;
            String id = "passo:" + i;
            if (atual) p.plate(r[0], r[1], r[2], r[3], 3, 0xFF2E2A1C);
            else if (id.equals(hover)) p.plate(r[0], r[1], r[2], r[3], 3, 0x601A2A38);
            if (atual) p.fill(r[0], r[1] + 2, r[0] + 2, r[1] + r[3] - 2, 0xFFE9845C);

            // Uses the same diamond size (5 or 7) that the layout used for recuoPasso, centred in
            // the row: a 15-high row with size 7 puts it 4 pixels down.
            int ic = R.compacto ? 5 : 7;
            int iy = r[1] + (r[3] - ic) / 2;
            if (erro) {
                p.losango(r[0] + 4, iy, ic, 0xFFE58A80);
            } else {
                ArteTorneio.losangoPasso(p, r[0] + 4, iy, ic, atual ? 2 : feito ? 1 : 0);
            }
            int cor = atual ? 0xFFEBC568 : erro ? 0xFFE58A80 : feito ? 0xFFE4EDF3 : 0xFF8C9DAC;
            // The name is cut to the row width minus the indent and a 4-pixel margin, and starts
            // just past the diamond.
            p.texto(p.caber(nomes[i], r[2] - R.recuoPasso - 4), r[0] + 4 + R.recuoPasso,
                    ArteTorneio.ty(r[1], r[3]), cor, false, 0);
            if (q.aviso == null) alvos.add(new TorneiosPintor.Alvo(id, r));
        }

        ArteTorneio.rotuloSecao(p, R.rotuloCodigo, tx.t("torneio.criar.codigo"), 0xFF8C9DAC);
        int[] c = R.codigo;
        p.plate(c[0], c[1], c[2], c[3], 4, 0xFF0B1620);
        p.anel(c[0], c[1], c[2], c[3], 4, Cores.alfa(0xFFEBC568, 0.35f));
        // In notice mode the code box shows a dash instead of the model's code.
        String codigo = q.aviso != null ? "—" : q.m.codigo();
        p.texto(codigo, c[0] + c[2] / 2f, ArteTorneio.ty(c[1], c[3]), 0xFFEBC568, true, 1);
        if (q.aviso == null) alvos.add(new TorneiosPintor.Alvo("dica:codigo", c));

        if (!q.estado.isEmpty()) {
            p.texto(p.caber(q.estado, R.estado[2]), R.estado[0], R.estado[1], q.corEstado, false, 0);
        }
        if (R.ativos != null && !q.ativos.isEmpty()) {
            p.texto(p.caber(q.ativos, R.ativos[2]), R.ativos[0], R.ativos[1], 0xFF5C6E7E, false, 0);
        }

        // ---- coluna da direita: caderno -----------------------------------------------
        int dw = q.direita.isEmpty() ? 0 : p.largura(q.direita) + 12;
        Molduras.desenhar(p, R.conteudo, "", 0xFFE9845C, 0xFFE4EDF3);
        int[] cab = R.conteudo.cab;
        p.texto(p.caber(q.titulo, cab[2] - 8 - dw), cab[0] + 4,
                cab[1] + (cab[3] >= 20 ? 7 : 4), 0xFFE4EDF3, true, 0);
        Molduras.direitaCab(p, R.conteudo, q.direita, 0xFF5C6E7E);

        // The notice box is 12 pixels shorter, leaving the bottom strip for the optional second
        // line. The returned list is empty, since every add above requires a null notice.
        if (q.aviso != null) {
            int[] a = R.conteudo.area;
            Molduras.aviso(p, new int[]{a[0], a[1], a[2], a[3] - 12}, q.aviso, q.corAviso, true);
            if (!q.avisoLinha2.isEmpty()) {
                p.texto(p.caber(q.avisoLinha2, a[2] - 8), a[0] + a[2] / 2f, a[1] + a[3] - 12,
                        0xFFEBC568, false, 1);
            }
            return alvos;
        }

        // The form draws into the area with the clamped scroll and appends its own targets after
        // the footer and rail ones.
        FormularioPintor.desenhar(p, q.F, R.area, q.rol, q.e, alvos);

        if (q.comVoltar) Molduras.botaoVoltar(p, R.voltar, p.caber(q.rotVoltar, R.voltar[2] - 18), "ant".equals(hover));
        // Hover highlight is suppressed when the button is in the inactive style.
        if (q.comAvancar) ArteTorneio.botao(p, R.avancar, q.rotAvancar,
                "prox".equals(hover) && q.estiloAvancar != 2 ? 1f : 0f, q.estiloAvancar);
        // The middle text is skipped when the gap between the buttons is 10 pixels or less.
        if (!q.meio.isEmpty() && R.meio[2] > 10) {
            p.texto(p.caber(q.meio, R.meio[2]), R.meio[0] + R.meio[2] / 2f,
                    ArteTorneio.ty(R.meio[1], R.meio[3]), q.corMeio, false, 1);
        }
        return alvos;
    }
}
