package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    private record Botao(String id, String rotulo, List<ArtefatosClienteEstado.Custo> custos, boolean ativo, String motivo, int tint) {}

    private ArtefatosModelo m;
    private int familia = 0;
    private int ordem = 0;
    private boolean comparar = true;

    // peças visíveis na coleção
    private List<ArtefatosClienteEstado.PecaView> lista = List.of();

    private float rolCorpo, rolCorpoAlvo;
    private String hover;

    private ArtefatosLayout.Resultado R;
    private int W, H;

    // codice: página CONJUNTOS aberta; lembrarConjuntos guarda a escolha para a próxima abertura da tela
    private static boolean lembrarConjuntos;
    /**
     * Each new screen opens on the tab chosen last time, because the static field outlives the
     * instance.
     */
    private boolean codice = lembrarConjuntos;
    private ArtefatosCodice.Geo G;
    private String cdxSel; // id do conjunto aberto no detalhe

    private String busca = "";

    private boolean buscando; // campo de busca em edição

    /**
     * Starts far in the past so the time since the last tab switch reads as long-finished. A
     * quarter of MIN_VALUE keeps agora() minus this value from overflowing, which the bare minimum
     * would do.
     */
    private long trocaT = Long.MIN_VALUE / 4; // instante da última troca de guia

    private float rolListaAlvo; // rolagem alvo da lista do códice

    private List<ArtefatosCodice.Entrada> cdxLista = List.of();
    private List<ArtefatosCodice.Item> cdxItens = List.of();
    /**
     * A single zero position, so reads before the first refresh stay in range.
     */
    private int[] cdxPos = {0};
    private int cdxAtivos, cdxComPecas;

    private void dicaFlutuante(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hover == null) return;
        ArtefatosClienteEstado.PecaView dica = null;
        if (hover.startsWith("peca:")) dica = m.peca(hover.substring(5));
        else if (hover.startsWith("slot:")) dica = m.equipadaNo(hover.substring(5));
        // An empty slot resolves to no piece and falls through to the text tooltip, which
        // describes the empty slot.
        if (dica != null) {
            // Stat deltas appear only with compare on and a rival piece present. A null map means
            // no comparison column.
            Map deltas = comparar && m.rival(dica) != null ? ArtefatosModelo.deltas(dica, m.rival(dica)) : null;
            ArtefatosDica.Dados dados = ArtefatosDica.de(m, dica);
            int[] tam = ArtefatosDica.medir(m, dados, deltas);
            int[] pos = ArtefatosDica.posicao(mouseX, mouseY, tam[0], tam[1], W, H);
            ArtefatosDica.desenhar(graphics, m, dados, deltas, pos[0], pos[1], 1f);
            return;
        }
        String txt = textoDica(hover);
        if (txt == null || txt.isEmpty()) return;
        List<String> linhas = new ArrayList<>();
        List<Integer> tint = new ArrayList<>();
        String[] brutas = txt.split("\n");
        for (int b = 0; b < brutas.length; b++) {
            for (String q : ArtefatosLayout.quebrar(this::largura, brutas[b], 180)) {
                linhas.add(q);
                // The first raw line, the title, gets the bright tone and later lines the muted
                // one. Every wrapped piece of a raw line keeps that line's tint.
                tint.add(b == 0 && brutas.length > 1 ? 0xFFE4EDF3
                        : b == 0 ? 0xFFE4EDF3 : 0xFF8C9DAC);
            }
        }
        if (linhas.isEmpty()) return;

        int larg = 0;
        for (String s : linhas) larg = Math.max(larg, largura(s));
        // 6 px padding on each side, matching the text x offset. Height is 10 px per line plus 8.
        // For example, 3 lines gives 38.
        larg += 12;
        int alt = linhas.size() * 10 + 8;
        int[] pos = ArtefatosDica.posicao(mouseX, mouseY, larg, alt, W, H);

        // The state saved here is restored after the text loop, so the 420 depth offset applies
        // only to this tooltip and lifts it above the rest of the screen.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 420);
        ChampionsMenuTheme.plate(graphics, pos[0], pos[1], larg, alt, 3, 0xFF0B131C);
        // faixa de acento no topo
        graphics.m_280509_(pos[0] + 5, pos[1], pos[0] + larg - 3, pos[1] + 1,
                LinhagemPincel.alpha(0xFFEBC568, 0.7f));
        for (int i = 0; i < linhas.size(); i++) {
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(linhas.get(i))), pos[0] + 6, pos[1] + 5 + i * 10, tint.get(i), false);
        }
        graphics.m_280168_().m_85849_();
    }

    /** Traduz uma referência de hover da UI em texto da tooltip. */
    private String textoDica(String id) {
        if (id.startsWith("slot:")) {
            String tipo = id.substring(5);
            return t("artefatos.ui.slot.vazio", nomeTipo(tipo)) + "\n" + t("artefatos.ui.slot.dica", nomeTipo(tipo));
        }
        if (id.startsWith("tipo:")) return t("artefatos.ui.filtro.tipo", nomeTipo(id.substring(5)));
        if (id.startsWith("rar:")) return t("artefatos.ui.filtro.raridade", nomeRaridade(id.substring(4))) + " · " + t("artefatos.ui.filtro.raridade.dica");
        if (id.startsWith("cj:")) {
            String cj = id.substring(3);
            if (cj.equals("*")) return t("artefatos.ui.filtro.conjuntos");
            // nome e progresso · lema · bônus do limiar · passiva · fonte
            ArtefatosClienteEstado.ConjuntoDef def = m.conjunto(cj);
            ArtefatosClienteEstado.ConjuntoView v = m.progresso(cj);
            // The fraction is measured against the larger of the two thresholds and clamped.
            // Example: passive at 4 and bonus at 2 gives total 4, so owning 5 shows "4/4".
            int total = def == null ? 0 : Math.max(def.pecasPassiva(), def.pecasBonus());
            StringBuilder dica = new StringBuilder(nomeConjunto(cj));
            if (total > 0) dica.append("  ").append(Math.min(v == null ? 0 : v.pecas(), total)).append('/').append(total);
            if (tem("artefatos.conjunto." + cj + ".lema")) dica.append('\n').append(t("artefatos.conjunto." + cj + ".lema"));
            if (def != null && def.bonus() != null && !def.bonus().isEmpty() && def.pecasBonus() > 0)
                dica.append('\n').append(t("artefatos.ui.conjunto.limiar", def.pecasBonus())).append(": ").append(resumoBonus(def));
            if (def != null && def.passiva() != null) {
                String linhaPassiva = descricaoPassiva(cj, def);
                if (!linhaPassiva.isEmpty()) dica.append('\n').append(linhaPassiva);
            }
            String fonte = fonteConjunto(cj);
            if (fonte != null) dica.append('\n').append(fonte);
            dica.append('\n').append(t("artefatos.ui.codice.abrir.direito"));
            return dica.toString();
        }
        if (id.startsWith("ativo:")) {
            String cj = id.substring(6);
            ArtefatosClienteEstado.ConjuntoDef def = m.conjunto(cj);
            String linhaPassiva = def != null && def.passiva() != null ? descricaoPassiva(cj, def) : "";
            return nomeConjunto(cj) + (linhaPassiva.isEmpty() ? "" : "\n" + linhaPassiva);
        }
        if (id.startsWith("fam:")) {
            return new String[]{
                    t("artefatos.ui.filtro.todas"),
                    t("artefatos.ui.filtro.escolas"),
                    t("artefatos.ui.filtro.reliquias")}[Integer.parseInt(id.substring(4))];
        }
        if (id.equals("aba:colecao")) return t("artefatos.ui.painel.colecao") + "\n" + t("artefatos.ui.aba.colecao.dica");
        if (id.equals("aba:conjuntos")) return t("artefatos.ui.painel.conjuntos") + "\n" + t("artefatos.ui.aba.conjuntos.dica");
        // No tooltip while the search field is being edited, so it doesn't cover the text.
        if (id.equals("busca")) return buscando ? null : t("artefatos.ui.codice.buscar.dica");
        if (id.equals("limparbusca")) return t("artefatos.ui.codice.limpar");
        if (id.equals("cdxver")) {
            ArtefatosCodice.Entrada e = conjuntoSelecionado();
            return e == null ? null : t(e.possuidas() > 0 ? "artefatos.ui.codice.ver.dica" : "artefatos.ui.codice.ver.nenhuma");
        }
        if (id.startsWith("c:")) return t("artefatos.ui.codice.abrir");
        if (id.startsWith("s:")) {
            String stat = id.substring(2);
            ArtefatosClienteEstado.StatDef sd = m.stat(stat);
            return sd != null && "pp".equals(sd.unidade()) ? nomeStat(stat) + "\n" + t("artefatos.ui.pp.legenda") : null;
        }
        if (id.startsWith("pc:")) {
            // peça que falta no conjunto: "conjunto|tipo"
            String[] p = id.substring(3).split("\\|", -1);
            if (p.length < 2) return null;
            String fonteNome = fonteConjunto(p[0]);
            return ArtefatosDica.nomePeca(p[0], p[1]) + "\n" + nomeTipo(p[1])
                    + " · " + t("artefatos.ui.codice.peca.falta")
                    + (fonteNome == null ? "" : "\n" + fonteNome);
        }
        if (id.equals("cmp")) return t(comparar ? "artefatos.ui.comparar.ligado" : "artefatos.ui.comparar.desligado");
        if (id.equals("ord")) return t("artefatos.ui.ordenar.dica", t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]));
        if (id.equals("trava")) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            return p == null ? null : t(p.bloqueada() ? "artefatos.ui.acao.destravar" : "artefatos.ui.acao.travar");
        }
        if (id.equals("retirar")) return t("artefatos.ui.acao.retirar");
        if (id.equals("recompensa")) return t("artefatos.ui.recompensa.titulo") + "\n" + t("artefatos.ui.recompensa.dica");
        if (id.equals("fragmentos")) return tem("artefatos.fragmentos") ? t("artefatos.fragmentos") + ": " + formatar(m.v.fragmentos()) : null;
        if (id.equals("essencias")) {
            Long s = ArtefatosClienteEstado.saldo("essencias");
            return s == null ? null : nomeMoeda("essencias") + ": " + formatar(s) + "\n" + t("artefatos.ui.essencias.dica");
        }
        // The strip reuses the tooltip of the action currently in focus.
        if (id.equals("faixa")) return textoDica("acao:" + acaoEmFoco());
        if (id.startsWith("acao:")) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            for (Botao b : botoesDe(p)) {
                if (("acao:" + b.id()).equals(id)) return dicaAcao(p, b);
            }
        }
        return null;
    }

    private String dicaAcao(ArtefatosClienteEstado.PecaView p, Botao b) {
        String id = b.id();
        // The main and disassemble buttons get a tooltip only when disabled with a reason.
        if (p == null || id.equals("principal") || id.equals("desmontar")) {
            return !b.ativo() && b.motivo() != null ? b.motivo() : null;
        }
        StringBuilder dica = new StringBuilder();
        if (!b.ativo() && b.motivo() != null) {
            dica.append(b.motivo());
        } else {
            dica.append(id.equals("evoluir")
                    ? t("artefatos.ui.dica.evoluir.titulo", p.nivel() + 1)
                    : t("artefatos.ui.acao." + id));
        }
        // At max level, stop after the title or reason: no next-value line and no costs.
        if (id.equals("evoluir") && p.nivel() >= p.nivelMax()) return dica.toString();
        // valor atual e do próximo nível do status principal
        if (id.equals("evoluir") && p.principal() != null && !p.principal().isEmpty()) {
            dica.append('\n').append(nomeStat(p.principal())).append(' ')
                    .append(m.valor(p.principal(), p.valorPrincipal()))
                    .append(" → ").append(m.valor(p.principal(), p.valorPrincipalProximo()));
        }
        for (ArtefatosClienteEstado.Custo c : b.custos()) {
            long precisa = parse(c.quantia());
            Long tem = saldoDe(c.moeda());
            dica.append('\n').append(tem == null
                    ? t("artefatos.ui.custo.linha", formatar(precisa), nomeMoeda(c.moeda()))
                    : t("artefatos.ui.custo.linha.tem", formatar(precisa), nomeMoeda(c.moeda()), formatar(tem)));
        }
        // rerrolar: com escolha do estabilizador pendente nesta peça, só o aviso
        if (id.equals("rerrolar")) {
            // A pending stabilizer choice on this piece replaces the whole tooltip with the
            // warning, dropping the title and cost lines already built.
            if (p.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
                return t("realidades.artefatos.estabilizador.pendente") + "\n"
                        + t("realidades.artefatos.estabilizador.pendente.dica");
            }
            if (ArtefatosSyncS2C.Estabilizador.quantidade() > 0) {
                dica.append('\n').append(t("realidades.artefatos.estabilizador.dica",
                        ArtefatosSyncS2C.Estabilizador.quantidade()));
            }
        }
        // dica do shift: quantos níveis a evolução alcança (até 10) e até onde vai
        if (id.equals("evoluir") && b.ativo()) {
            // Shift evolves at most 10 levels. Example: level 3 of 20 gives maxFaltam 10; a plan
            // reaching only 4 levels picks the "saldo" text, "4 levels, up to 7". A null plan is
            // treated as reaching the full cap.
            int maxFaltam = Math.min(10, p.nivelMax() - p.nivel());
            ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(p, 10);
            int niveis = plano == null ? maxFaltam : plano.niveis();
            // A single level is the plain click, so the shift hint shows only for two or more.
            if (niveis > 1)
                dica.append('\n').append(t(niveis < maxFaltam
                                ? "artefatos.ui.dica.shift.saldo" : "artefatos.ui.dica.shift",
                        niveis, p.nivel() + niveis));
        }
        return dica.toString();
    }

    private String[] rotColecao() {
        String txt = t("artefatos.ui.painel.colecao");
        return new String[]{txt + " " + lista.size(), txt};
    }

    private String[] rotConjuntos() {
        String txt = t("artefatos.ui.painel.conjuntos");
        // Shows 0 until the model is ready.
        return new String[]{txt + " " + (pronto() ? m.conjuntos().size() : 0), txt};
    }

    /** Guias COLEÇÃO/CONJUNTOS. */
    private void abas(LinhagemPincel p, GuiGraphics g, float dt) {
        aba(p, g, G.abaColecao, "aba:colecao", rotColecao(), !codice,
                G.varColecao, false, dt);
        aba(p, g, G.abaConjuntos, "aba:conjuntos", rotConjuntos(), codice,
                G.varConjuntos, true, dt);
    }

    /** Uma guia: ícone ou nome; o sublinhado cresce com o hover e fica cheio na selecionada. */
    private void aba(LinhagemPincel p, GuiGraphics g, int[] r, String id, String[] rot,
                     boolean sel, int varW, boolean mostraFamilias, float dt) {
        // Only an unselected tab animates its hover, because the selected one already draws a full
        // underline.
        float h = anim(id, !sel && id.equals(hover) ? 1 : 0, dt, 18);
        // Text sits lower in headers at least 20 px tall.
        int ty = R.cabCentro[1] + (R.cabCentro[3] >= 20 ? 6 : 4);
        // fundo leve no hover
        if (h > 0.01f) p.plate(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFE4EDF3, 0.05f * h));
        // Variant 2 is icon only, 0 is name plus count, and any other value is name only.
        if (varW == 2) {
            // variante só de ícone
            int cx = r[0] + r[2] / 2, cy = r[1] + r[3] / 2;
            float a = 0.65f + 0.35f * h;
            if (mostraFamilias) {
                ArtefatosIcones.desenhar(g,
                        ArtefatosIcones.conjunto("_generico_escola", "escola", h > 0.3f),
                        cx - 5, cy - 5, 10f, p.ga * a);
            } else for (int i = 0; i < 4; i++) {
                // grade 2x2 de quadrados
                int px = cx - 4 + (i % 2) * 5, py = cy - 4 + (i / 2) * 5;
                p.fill(px, py, px + 4, py + 4, LinhagemPincel.alpha(LinhagemPincel.mix(
                        0xFF8C9DAC, 0xFFE4EDF3, h), a));
            }
        } else {
            // nome, seguido da contagem só na variante 0
            String nome = rot[1];
            // rot[0] is the name plus " count" and rot[1] is the bare name, so the suffix is the
            // count. For example "Coleção 12" minus "Coleção" leaves " 12". The min keeps
            // substring in range if rot[0] is shorter.
            String cont = varW == 0 ? rot[0].substring(Math.min(rot[0].length(), rot[1].length())) : "";
            int cor = sel ? 0xFFE4EDF3
                    : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.15f + 0.75f * h);
            // o nome é encurtado para caber ao lado da contagem
            int wN = Math.min(largura(nome), r[2] - 6 - largura(cont));
            p.texto(caber(nome, Math.max(10, r[2] - 6 - largura(cont))), r[0] + 3, ty, cor, sel, 0);
            if (!cont.isEmpty()) p.texto(cont, r[0] + 3 + wN, ty, sel ? 0xFF8C9DAC : LinhagemPincel.alpha(0xFF8C9DAC, 0.7f), false, 0);
        }
        // sublinhado: cheio na selecionada, cresce da esquerda com o hover
        int uy = R.cabCentro[1] + R.cabCentro[3] - 3;
        if (sel) p.fill(r[0] + 2, uy, r[0] + r[2] - 2, uy + 1, 0xFFEBC568);
        else if (h > 0.01f) p.fill(r[0] + 2, uy, r[0] + 2 + Math.round((r[2] - 4) * h), uy + 1, LinhagemPincel.alpha(0xFFEBC568, 0.6f * h));
    }

    /** Troca de guia: encerra a busca e zera a rolagem do corpo. */
    private void alternarModo(boolean codice) {
        // Picking the current tab does nothing: no sound, and the scroll is kept.
        if (this.codice == codice) return;
        this.codice = codice;
        lembrarConjuntos = codice;
        buscando = false;
        trocaT = agora();
        rolCorpoAlvo = 0;
        rolCorpo = 0;
        if (codice) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            // Opening the codex jumps to the set of the selected piece.
            if (p != null) cdxSel = p.conjunto();
        }
        som(MainSounds.UI_MENU_SWITCH);
    }

    /** Abre um conjunto no códice: troca de guia, ajusta a família, limpa a busca e rola até ele. */
    private void abrirConjunto(String id) {
        if (m.conjunto(id) == null) return;
        alternarModo(true);
        String fam = m.familia(id);
        // If the set falls outside the active family filter, the filter resets to all so the set
        // can appear. && binds before ||.
        if (familia == 1 && !"escola".equals(fam) || familia == 2 && !"reliquia".equals(fam))
            familia = 0;
        // The search is cleared and cdxSel set before atualizarCodice, so the refresh finds the
        // target in the list and keeps it selected.
        busca = "";
        cdxSel = id;
        rolCorpoAlvo = 0;
        rolCorpo = 0;
        atualizarCodice();
        // This must follow atualizarCodice, because it reads the new item positions.
        verNaLista(id);
    }

    /** Texto de busca de um conjunto: id, nomes, família, lema, passiva, bônus, peças e fonte. */
    private String textoBusca(ArtefatosClienteEstado.ConjuntoDef cj) {
        StringBuilder s = new StringBuilder(cj.id()).append(' ').append(nomeConjunto(cj.id()));
        String fk = "artefatos.familia." + m.familia(cj.id());
        if (tem(fk)) s.append(' ').append(t(fk));
        for (String parte : new String[]{".lema", ".passiva"}) {
            if (tem("artefatos.conjunto." + cj.id() + parte))
                s.append(' ').append(t("artefatos.conjunto." + cj.id() + parte));
        }
        if (cj.passiva() != null) s.append(' ').append(descricaoPassiva(cj.id(), cj));
        if (cj.bonus() != null)
            for (ArtefatosClienteEstado.BonusDef dd : cj.bonus()) s.append(' ').append(nomeStat(dd.stat()));
        if (cj.pecas() != null) {
            for (String tp : cj.pecas())
                s.append(' ').append(nomeTipo(tp)).append(' ').append(ArtefatosDica.nomePeca(cj.id(), tp));
        }
        String origem = fonteConjunto(cj.id());
        if (origem != null) s.append(' ').append(origem);
        return s.toString();
    }

    /** Refaz a lista filtrada, as posições, a seleção e os contadores do rodapé. */
    private void atualizarCodice() {
        cdxLista = ArtefatosCodice.listar(m, familia, busca, this::textoBusca);
        cdxItens = ArtefatosCodice.itens(m, cdxLista);
        cdxPos = ArtefatosCodice.posicoes(G, cdxItens);
        boolean achou = false;
        for (ArtefatosCodice.Entrada e : cdxLista)
            if (e.id().equals(cdxSel)) { achou = true; break; }
        // With an empty list cdxSel is left as is, and conjuntoSelecionado then returns null.
        if (!achou && !cdxLista.isEmpty()) {
            // seleção fora do filtro: sem busca, o primeiro com passiva ativa; senão o primeiro da lista
            ArtefatosCodice.Entrada abrir = cdxLista.get(0);
            if (busca.isBlank())
                for (ArtefatosCodice.Entrada e : cdxLista)
                    if (e.passivaAtiva()) { abrir = e; break; }
            cdxSel = abrir.id();
            rolCorpoAlvo = 0;
            rolCorpo = 0;
        }
        // The footer counters span all sets, not just the filtered ones.
        int ativos = 0, comPecas = 0;
        for (ArtefatosClienteEstado.ConjuntoDef cj : m.conjuntos()) {
            ArtefatosCodice.Entrada e = ArtefatosCodice.entrada(m, cj);
            if (e.algumAtivo()) ativos++;
            if (e.possuidas() > 0) comPecas++;
        }
        cdxAtivos = ativos;
        cdxComPecas = comPecas;
    }

    /** Entrada do conjunto aberto entre os filtrados, ou null. */
    private ArtefatosCodice.Entrada conjuntoSelecionado() {
        for (ArtefatosCodice.Entrada e : cdxLista) if (e.id().equals(cdxSel)) return e;
        return null;
    }

    /** Rola a lista o mínimo para o cabeçalho + card do conjunto ficarem inteiros na janela. */
    private void verNaLista(String id) {
        for (int i = 0; i < cdxItens.size(); i++) {
            ArtefatosCodice.Entrada e = cdxItens.get(i).entrada();
            if (e == null || !e.id().equals(id)) continue;
            // When a header directly precedes the card, its height is included so the header stays
            // visible too.
            int top = cdxPos[i] - (i > 0 && cdxItens.get(i - 1).cabecalho() ? G.cabecalho : 0);
            int bot = cdxPos[i] + G.linha;
            if (top < rolListaAlvo) rolListaAlvo = top;
            // The bottom check runs last, so it wins when the card is taller than the window.
            if (bot > rolListaAlvo + G.lista[3]) rolListaAlvo = bot - G.lista[3];
            return;
        }
    }

    /** Centro do códice: abas, família, busca, lista e o resumo no rodapé. */
    private void centroCodice(LinhagemPincel p, GuiGraphics g, long tempo, float dt) {
        abas(p, g, dt);
        segmentosFamilia(p, g, dt);
        campoBusca(p, tempo, dt);
        listaCodice(p, g, dt);
        int[] r = R.rodapeCentro;
        p.texto(caber(t("artefatos.ui.codice.resumo", cdxAtivos, cdxComPecas, m.conjuntos().size()),
                        r[2] - 4),
                r[0] + 2, r[1], 0xFF8C9DAC);
    }

}
