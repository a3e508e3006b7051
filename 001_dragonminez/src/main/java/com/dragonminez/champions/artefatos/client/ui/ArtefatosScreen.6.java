package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {
    private ArtefatosModelo m;
    private String sel;
    private String slotSel;
    private int zona = 1;
    private int focoAcao = 0;
    private boolean teclado;
    private float rolCorpo;
    private float rolCorpoAlvo;
    private Pendente pendente;
    private Confirmacao confirmando;
    private String hover;
    private ArtefatosLayout.Resultado R;
    private String escolhaAberta;
    /**
     * Starts far in the past, yet leaves room for agora() minus it without overflowing a long.
     */
    private long escolhaT = -(1L << 61);
    private int escolhaFoco = 1;
    private String abrirEscolhaDe;
    private long abrirEscolhaAte;
    private Boolean auditShift;

    private record Confirmacao(String acao, String peca, long t0) {}

    /**
     * Button order is fixed: index 0 is the main action, then evolve, reveal, reroll, dismantle.
     * botoes draws index 0 in R.principal and the rest in R.secundarias[0..3]. With no piece
     * selected, all five come back disabled with no reason.
     */
    private List<Botao> botoesDe(ArtefatosClienteEstado.PecaView peca) {
        List<Botao> lista = new ArrayList<>();
        if (peca == null) {
            lista.add(new Botao("principal", t("artefatos.ui.acao.equipar"), List.of(), false, null, -1325720));
            for (String id : new String[]{"evoluir", "revelar", "rerrolar", "desmontar"}) {
                lista.add(new Botao(id, t("artefatos.ui.acao." + id), List.of(), false, null, -1325720));
            }
            return lista;
        }
        boolean equipada = m.equipada(peca);
        boolean bloqueio = bloqueioCombate();
        boolean ocupado = pendente != null;

        ArtefatosClienteEstado.PecaView trocada = equipada ? null : m.equipadaNo(peca.tipo());
        String rotuloPrincipal = equipada ? t("artefatos.ui.acao.remover")
                : trocada != null ? t("artefatos.ui.acao.trocar") : t("artefatos.ui.acao.equipar");
        lista.add(new Botao("principal", rotuloPrincipal, List.of(), !bloqueio && !ocupado,
                bloqueio ? t("artefatos.ui.motivo.em_combate") : null,
                equipada ? -7561812 : -1325720));

        ArtefatosClienteEstado.Custos c = peca.custos();
        String motivoEvoluir = peca.nivel() >= peca.nivelMax() ? t("artefatos.ui.motivo.nivel_maximo")
                : faltam(c == null ? List.of() : c.evoluir());
        // The economy reason is used only when every cost is covered and at least one cost is in a
        // currency other than fragments.
        if (motivoEvoluir == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.evoluir())) {
            motivoEvoluir = t("artefatos.ui.motivo.economia");
        }
        // Shift shows how many levels a batch evolve would reach. The plan is capped at 10,
        // matching the "10" sent by acionar when lote is set.
        int podeLevar = motivoEvoluir == null && shift() ? niveisShift(peca) : 1;
        String rotuloEvoluir = podeLevar > 1 ? t("artefatos.ui.acao.evoluir.vezes", podeLevar)
                : t("artefatos.ui.acao.evoluir");
        lista.add(new Botao("evoluir", rotuloEvoluir, c == null ? List.of() : c.evoluir(),
                motivoEvoluir == null && !ocupado, motivoEvoluir, -1325720));

        String motivoRevelar = peca.revelacoesDisponiveis() <= 0 ? motivoRevelar(peca)
                : faltam(c == null ? List.of() : c.revelar());
        if (motivoRevelar == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.revelar())) {
            motivoRevelar = t("artefatos.ui.motivo.economia");
        }
        lista.add(new Botao("revelar", t("artefatos.ui.acao.revelar"), c == null ? List.of() : c.revelar(),
                motivoRevelar == null && !ocupado, motivoRevelar, -7024670));

        String motivoRerrolar = peca.secundarias() == null || peca.secundarias().isEmpty()
                ? t("artefatos.ui.motivo.sem_rerrolar")
                : faltam(c == null ? List.of() : c.rerrolar());
        if (motivoRerrolar == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.rerrolar())) {
            motivoRerrolar = t("artefatos.ui.motivo.economia");
        }
        boolean confirmarRerrolar = confirmando != null && confirmando.acao().equals("rerrolar")
                && peca.uuid().equals(confirmando.peca());
        if (peca.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
            lista.add(new Botao("rerrolar", t("realidades.artefatos.estabilizador.pendente"),
                    List.of(), !ocupado, null, -2065153));
        } else {
            lista.add(new Botao("rerrolar",
                    confirmarRerrolar ? t("artefatos.ui.confirmar.curto") : t("artefatos.ui.acao.rerrolar"),
                    c == null ? List.of() : c.rerrolar(), motivoRerrolar == null && !ocupado,
                    motivoRerrolar, confirmarRerrolar ? -1336451
                            : ArtefatosSyncS2C.Estabilizador.quantidade() > 0 ? -2065153 : -1325720));
        }

        String motivoDesmontar = equipada ? t("artefatos.ui.motivo.equipada")
                : peca.bloqueada() ? t("artefatos.ui.motivo.travada") : null;
        boolean confirmarDesmontar = confirmando != null && confirmando.acao().equals("desmontar")
                && peca.uuid().equals(confirmando.peca());
        long fragmentos = c == null ? 0L : c.fragmentosAoDesmontar();
        lista.add(new Botao("desmontar", confirmarDesmontar ? t("artefatos.ui.confirmar.curto")
                : t("artefatos.ui.acao.desmontar"),
                List.of(new ArtefatosClienteEstado.Custo("+fragmentos", Long.toString(fragmentos), true)),
                motivoDesmontar == null && !ocupado, motivoDesmontar, -1336451));
        return lista;
    }

    private String motivoRevelar(ArtefatosClienteEstado.PecaView peca) {
        List<Integer> ocultas = ArtefatosDica.ocultas(m, peca);
        // A positive first entry from ArtefatosDica.ocultas is shown as the level in the message,
        // ahead of the gate calculation.
        if (!ocultas.isEmpty() && ocultas.get(0) > 0) {
            return t("artefatos.ui.motivo.sem_revelacao", ocultas.get(0));
        }
        // A gate below 1 is treated as 1. Example: gate 4 with 2 reveals done puts the next one at
        // level 12; above nivelMax the piece counts as fully revealed.
        int gate = Math.max(1, m.niveisPorRevelacao());
        int proxima = (peca.revelacoesFeitas() + 1) * gate;
        return proxima > peca.nivelMax() ? t("artefatos.ui.motivo.revelado")
                : t("artefatos.ui.motivo.sem_revelacao", proxima);
    }

    /**
     * Returns a reason for the first unmet cost whose balance is known, or null. Unmet costs in a
     * currency with no known balance are skipped. The shortfall is at least 1: cost 500 with 480
     * held shows 20.
     */
    private String faltam(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (c.suficiente()) {
                continue;
            }
            long quantia = parse(c.quantia());
            if ("fragmentos".equals(c.moeda())) {
                return t("artefatos.ui.motivo.fragmentos",
                        formatar(Math.max(1L, quantia - m.v.fragmentos())));
            }
            Long possui = ArtefatosClienteEstado.saldo(c.moeda());
            if (possui != null) {
                return t("artefatos.ui.motivo.moeda",
                        formatar(Math.max(1L, quantia - possui)), nomeMoeda(c.moeda()));
            }
        }
        return null;
    }

    private boolean shift() {
        // auditShift, when set, overrides the real Shift key state.
        return auditShift != null ? auditShift : Screen.m_96638_();
    }

    private int niveisShift(ArtefatosClienteEstado.PecaView peca) {
        ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(peca, 10);
        return plano == null ? 1 : Math.max(1, plano.niveis());
    }

    private String nomeMoeda(String id) {
        return tem("artefatos.moeda." + id) ? t("artefatos.moeda." + id) : id;
    }

    /**
     * Any currency not listed falls back to the reveal tint.
     */
    private static int corMoeda(String id) {
        return "essencias".equals(id) ? -10232400
                : "zeni".equals(id) ? -1521033
                : "fragmentos".equals(id) ? -1325720 : -7024670;
    }

    private Long saldoDe(String moeda) {
        return "fragmentos".equals(moeda) ? Long.valueOf(m.v.fragmentos())
                : ArtefatosClienteEstado.saldo(moeda);
    }

    private String insuficiente(String moeda) {
        return tem("artefatos.ui.insuficiente." + moeda)
                ? t("artefatos.ui.insuficiente." + moeda)
                : t("artefatos.ui.insuficiente", nomeMoeda(moeda));
    }

    /**
     * Gain entries (moeda starting with "+") are left out. Repeated currencies are summed, in
     * first-seen order.
     */
    private static Map<String, Long> mapa(List<ArtefatosClienteEstado.Custo> custos) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (custos != null) {
            for (ArtefatosClienteEstado.Custo c : custos) {
                if (!c.moeda().startsWith("+")) {
                    out.merge(c.moeda(), parse(c.quantia()), Long::sum);
                }
            }
        }
        return out;
    }

    private static boolean externo(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (!"fragmentos".equals(c.moeda())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null, blank-padded or non-numeric amounts parse as 0; surrounding spaces are trimmed first.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s == null ? "0" : s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void botoes(LinhagemPincel g, ArtefatosClienteEstado.PecaView peca, long agora, float pt) {
        List<Botao> bs = botoesDe(peca);
        int[][] rects = new int[5][];
        rects[0] = R.principal;
        for (int i = 0; i < 4; i++) {
            rects[i + 1] = R.secundarias[i];
        }
        // Only the first five buttons have a rectangle.
        for (int i = 0; i < bs.size() && i < 5; i++) {
            botao(g, rects[i], bs.get(i), i, peca, agora, pt);
        }
    }

    private void botao(LinhagemPincel g, int[] r, Botao b, int idx,
                       ArtefatosClienteEstado.PecaView peca, long agora, float pt) {
        String chave = "acao:" + b.id();
        boolean foco = teclado && zona == 2 && focoAcao == idx;
        float hv = anim(chave, b.ativo() && (chave.equals(hover) || foco) ? 1f : 0f, pt, 18f);
        // True when this button's action on this piece is the request still in flight. Its label
        // becomes "pedindo", and costs and the lock are hidden.
        boolean dono = pendente != null && peca != null && peca.uuid().equals(pendente.peca())
                && acaoDe(b.id(), peca) == pendente.acao();

        g.button(r[0], r[1], r[2], r[3], hv, false, b.ativo(), b.tint());
        if (b.ativo() && idx == 0) {
            g.plate(r[0], r[1], r[2], r[3], Math.min(4, r[3] / 3),
                    LinhagemPincel.alpha(b.tint(), 0.06f + 0.06f * hv));
            g.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 5f, b.tint(), 0.20f + 0.20f * hv);
        }

        String rotulo = dono ? t("artefatos.ui.acao.pedindo") : b.rotulo();
        // Centres 8-pixel text vertically, one pixel lower on buttons taller than 15.
        int ty = r[1] + (r[3] - 8) / 2 + (r[3] > 15 ? 1 : 0);
        int cor = b.ativo()
                ? hv > 0.01f ? -1774093 : LinhagemPincel.mix(-1774093, -7561812, 0.25f)
                : LinhagemPincel.alpha(-7561812, 0.6f);

        if (idx == 0) {
            g.texto(caber(rotulo, r[2] - 8), r[0] + r[2] / 2, ty, cor, b.ativo(), 1);
            return;
        }

        int custoW = 0;
        List<ArtefatosClienteEstado.Custo> custos = b.custos();
        if (!R.compacto && !dono && peca != null && custos != null && !custos.isEmpty()) {
            ArtefatosClienteEstado.Custo um = custos.get(0);
            // A "+" entry is a gain: it shows the abbreviated amount with the currency icon, using
            // the id without the "+".
            if (um.moeda().startsWith("+")) {
                String ganho = "+" + abreviar(parse(um.quantia()));
                int gw = largura(ganho);
                custoW = gw + 12;
                if (largura(rotulo) + custoW + 12 <= r[2]) {
                    int gx = r[0] + r[2] - 5 - gw;
                    g.texto(ganho, gx, ty, b.ativo()
                            ? LinhagemPincel.clarear(-1325720, 0.25f)
                            : LinhagemPincel.alpha(-7561812, 0.6f));
                    ArtefatosIcones.desenhar(g.g, ArtefatosIcones.moeda(um.moeda().substring(1)),
                            gx - 10, ty - 1, 9f, g.ga * (b.ativo() ? 1f : 0.6f));
                } else {
                    custoW = 0;
                }
            } else {
                // Each cost icon takes 9 pixels plus a 1-pixel gap, drawn right to left. If the
                // label and icons do not fit with 12 pixels to spare, the icons are dropped and
                // custoW returns to 0.
                custoW = custos.size() * 10 + 1;
                if (largura(rotulo) + custoW + 12 <= r[2]) {
                    int cx = r[0] + r[2] - 5;
                    for (int i = custos.size() - 1; i >= 0; i--) {
                        ArtefatosClienteEstado.Custo c = custos.get(i);
                        cx -= 9;
                        int cc = c.suficiente()
                                ? LinhagemPincel.alpha(0xFFFFFF, b.ativo() ? 1f : 0.6f)
                                : LinhagemPincel.alpha(-1336451, b.ativo() ? 1f : 0.75f);
                        ArtefatosIcones.desenhar(g.g, ArtefatosIcones.moeda(c.moeda()),
                                cx, ty - 1, 9f, 9f, ChampionsMenuTheme.alpha(cc, g.ga * ((cc >>> 24) / 255f)));
                        cx -= 1;
                    }
                } else {
                    custoW = 0;
                }
            }
        }
        if (!b.ativo() && b.motivo() != null && !dono) {
            g.cadeado(r[0] + 5, ty, LinhagemPincel.alpha(-7561812, 0.75f));
        }
        // Disabled buttons with a reason move their text from 6 to 13 pixels to leave room for the
        // lock.
        int tx = r[0] + (b.ativo() || b.motivo() == null || dono ? 6 : 13);
        g.texto(caber(rotulo, r[0] + r[2] - tx - custoW - 4), tx, ty, cor, b.ativo(), 0);
    }

    private static String abreviar(long v) {
        if (v >= 1_000_000) {
            // Locale.ROOT guarantees a dot, so the ".0" strip works: 2_000_000 gives "2M",
            // 1_500_000 gives "1.5M", 12_345 gives "12.3k". Values under 10_000 are printed in
            // full.
            return String.format(Locale.ROOT, "%.1fM", v / 1e6).replace(".0M", "M");
        }
        if (v >= 10_000) {
            return String.format(Locale.ROOT, "%.1fk", v / 1e3).replace(".0k", "k");
        }
        return formatar(v);
    }

    // Action code sent to the server for each button id.
    private byte acaoDe(String id, ArtefatosClienteEstado.PecaView peca) {
        // These codes must match those sent by acionar; botao compares them with pendente.acao()
        // to find the button awaiting a reply.
        return switch (id) {
            case "principal" -> peca != null && m.equipada(peca) ? (byte) 2 : (byte) 1;
            case "evoluir" -> (byte) 3;
            case "revelar" -> (byte) 4;
            case "rerrolar" -> (byte) 5;
            case "desmontar" -> (byte) 6;
            default -> (byte) -1;
        };
    }

    private void acionar(String chave, boolean lote) {
        ArtefatosClienteEstado.PecaView peca = selecionada();
        if (peca == null) {
            som(MainSounds.PIP_MENU);
            return;
        }
        Botao b = null;
        // If several buttons shared an id, the last would win.
        for (Botao x : botoesDe(peca)) {
            if (x.id().equals(chave)) {
                b = x;
            }
        }
        if (b == null) {
            return;
        }
        if (!b.ativo()) {
            som(MainSounds.PIP_MENU);
            if (b.motivo() != null) {
                aviso(b.motivo());
            }
            return;
        }
        switch (chave) {
            case "principal" -> enviar(m.equipada(peca) ? (byte) 2 : (byte) 1, peca, "");
            case "evoluir" -> enviar((byte) 3, peca, lote ? "10" : "1");
            case "revelar" -> enviar((byte) 4, peca, "");
            case "rerrolar", "desmontar" -> {
                boolean rer = chave.equals("rerrolar");
                if (rer && peca.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
                    abrirEscolha(peca.uuid());
                    return;
                }
                int estabs = rer ? ArtefatosSyncS2C.Estabilizador.quantidade() : 0;
                String comEscolha = ArtefatosSyncS2C.Estabilizador.pecaDaEscolha();
                // While stabilizers are held and another piece still has a pending choice the
                // model knows, a single press opens that choice instead of rerolling this piece,
                // so two choices never overlap. Batch presses skip this.
                if (estabs > 0 && !lote && !comEscolha.isEmpty() && m.peca(comEscolha) != null) {
                    confirmando = null;
                    abrirEscolha(comEscolha);
                    aviso(t("realidades.artefatos.estabilizador.outra"));
                    return;
                }
                // Rerolling and dismantling take two presses. The first stores a Confirmacao; only
                // a second press of the same action on the same piece sends it. Any other piece or
                // action restarts the confirmation.
                if (confirmando != null && confirmando.acao().equals(chave)
                        && peca.uuid().equals(confirmando.peca())) {
                    confirmando = null;
                    // "estab" asks the server to use a stabilizer. It is sent only on a single
                    // press with stabilizers available, matching the confirmation text shown
                    // earlier.
                    enviar(rer ? (byte) 5 : (byte) 6,
                            peca, estabs > 0 && !lote ? "estab" : "");
                } else {
                    confirmando = new Confirmacao(chave, peca.uuid(), agora());
                    long ganho = peca.custos() == null ? 0L : peca.custos().fragmentosAoDesmontar();
                    aviso(!rer ? t("artefatos.ui.confirmar.desmontar", formatar(ganho))
                            : estabs > 0
                            ? t("realidades.artefatos.estabilizador.confirmar", estabs)
                            : t("artefatos.ui.confirmar.rerrolar"));
                    som(MainSounds.PIP_MENU);
                }
            }
            default -> {
            }
        }
    }

    static final class EscolhaGeo {
        static final int LINHA = 12;
        static final int MARGEM = 12;
        static final int VAO = 14;
        static final int BOTAO = 18;
        final int[] cartao;
        final int[] colAntiga;
        final int[] colNova;
        final int[] botaoAntiga;
        final int[] botaoNova;
        final int[] fechar;
        final int linhas;
        final int topoLinhas;
        final int rodapeY;

        EscolhaGeo(int w, int h, int maxLinhas) {
            // Rows are clamped to 1..8. The card width is w - 40 within 272..440. With w = 400,
            // the card is 360 wide and each column is (360 - 24 - 14) / 2 = 161.
            linhas = Math.max(1, Math.min(8, maxLinhas));
            int cartaoW = Math.max(272, Math.min(440, w - 40));
            int colW = (cartaoW - MARGEM * 2 - VAO) / 2;
            // Column height is an 18-pixel header, 12 pixels per row and 6 of padding.
            int colH = 18 + linhas * LINHA + 6;
            // The height adds a 44-pixel title, the columns, 8 of gap, an 18-pixel button, then 8,
            // 10 and 6 for the footer.
            int cartaoH = 44 + colH + 8 + BOTAO + 8 + 10 + 6;
            int x = (w - cartaoW) / 2;
            // The top edge never goes above y = 6, even when the card is taller than the screen.
            int y = Math.max(6, (h - cartaoH) / 2);
            cartao = new int[]{x, y, cartaoW, cartaoH};
            int topo = y + 44;
            colAntiga = new int[]{x + MARGEM, topo, colW, colH};
            colNova = new int[]{x + cartaoW - MARGEM - colW, topo, colW, colH};
            int bot = topo + colH + 8;
            botaoAntiga = new int[]{colAntiga[0], bot, colW, BOTAO};
            botaoNova = new int[]{colNova[0], bot, colW, BOTAO};
            fechar = new int[]{x + cartaoW - BOTAO, y + 6, 12, 12};
            topoLinhas = topo + 18;
            rodapeY = bot + BOTAO + 8;
        }
    }

    record LinhaEscolha(String stat, double valor, int melhorias) {
    }

    /**
     * An unknown piece is ignored. Opening clears any pending confirmation and resets focus to
     * button 1. Selecting a different piece also clears the slot and scroll.
     */
    private void abrirEscolha(String uuid) {
        if (uuid == null || m.peca(uuid) == null) {
            return;
        }
        escolhaAberta = uuid;
        escolhaT = agora();
        escolhaFoco = 1;
        confirmando = null;
        if (!uuid.equals(sel)) {
            sel = uuid;
            slotSel = null;
            rolCorpoAlvo = rolCorpo = 0;
        }
        som(MainSounds.UI_MENU_SWITCH);
    }

    private void fecharEscolha() {
        escolhaAberta = null;
    }

    private void atualizarEscolha(long agora) {
        String atual = ArtefatosSyncS2C.Estabilizador.pecaDaEscolha();
        // A requested opening is held until the server reports that piece as the pending choice.
        // It is dropped once abrirEscolhaAte has passed.
        if (abrirEscolhaDe != null) {
            if (abrirEscolhaDe.equals(atual)) {
                abrirEscolha(abrirEscolhaDe);
                abrirEscolhaDe = null;
            } else if (agora > abrirEscolhaAte) {
                abrirEscolhaDe = null;
            }
        }
        // The open choice closes once the server no longer reports this piece or the piece is
        // gone. The check waits while a request is pending, so the card stays up until the reply
        // arrives.
        if (escolhaAberta != null && pendente == null
                && (!escolhaAberta.equals(atual) || m.peca(escolhaAberta) == null)) {
            fecharEscolha();
        }
    }

    private List<LinhaEscolha> antigas() {
        List<LinhaEscolha> out = new ArrayList<>();
        CompoundTag c = ArtefatosSyncS2C.Estabilizador.escolha();
        // The old lines are read from the "antes" tag and valued with the current client config.
        // The result is empty when the tag or config is missing.
        PecaArtefato antes = c == null ? null : PecaArtefato.de(c.m_128469_("antes"));
        ArtefatosConfig.Values v = ArtefatosClienteEstado.valores();
        if (antes == null || v == null) {
            return out;
        }
        for (PecaArtefato.Secundaria s : antes.secundarias) {
            out.add(new LinhaEscolha(s.stat(),
                    ArtefatosRegras.valorSecundaria(v, antes, s), s.melhorias()));
        }
        return out;
    }

    private static List<LinhaEscolha> novas(ArtefatosClienteEstado.PecaView peca) {
        List<LinhaEscolha> out = new ArrayList<>();
        if (peca == null || peca.secundarias() == null) {
            return out;
        }
        for (ArtefatosClienteEstado.SecView s : peca.secundarias()) {
            out.add(new LinhaEscolha(s.stat(), s.valor(), s.melhorias()));
        }
        return out;
    }

    private record Botao(String id, String rotulo, List<ArtefatosClienteEstado.Custo> custos,
                         boolean ativo, String motivo, int tint) {}
}
