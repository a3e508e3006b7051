package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {
    private ArtefatosModelo m;

    private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0){}

    private int ordem = 0;
    private boolean teclado;
    private float rolGrade;
    private float rolGradeAlvo;
    private float rolCorpo;
    private float rolCorpoAlvo;
    private float rolChips;
    private float rolChipsAlvo;

    private Pendente pendente;
    private Confirmacao confirmando;
    private final List<Evento> eventos = new ArrayList<>();
    private Evento desperto;
    private String bonusResumo;
    /**
     * The timestamp starts far in the past, so the toast check `now - bonusResumoT < 3400` fails
     * until a real time is set. For a non-negative `now`, the subtraction does not overflow.
     */
    private long bonusResumoT = -2305843009213693952L;
    private String toastTxt;
    /**
     * This uses the same far-past start as `bonusResumoT`, so no toast shows until `toastT` is
     * set.
     */
    private long toastT = -2305843009213693952L;

    private long aberto;
    private long ultimo;
    /**
     * With this far-past start, `now - trocaT` is huge on the first frame, so the panel cross-fade
     * does not replay on open.
     */
    private long trocaT = -2305843009213693952L;

    private String hover;

    private int ultimoMx = Integer.MIN_VALUE;
    private int ultimoMy = Integer.MIN_VALUE;

    private ArtefatosLayout.Resultado R;

    private int W;
    private int H;

    private boolean codice = ArtefatosScreen.lembrarConjuntos;
    private ArtefatosCodice.Geo G;

    private float rolLista;

    private float rolListaAlvo;
    private String escolhaAberta;

    private int[] chipRecompensa;

    private int[] rFragmentos;

    private int[] rEssencias;

    private String auditHover;

    private int auditMx;
    private int auditMy;

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int rawMx = (int) Math.round(toUiX(mouseX));
        int rawMy = (int) Math.round(toUiY(mouseY));
        // Com hover de auditoria, a posição do mouse vem dele.
        int mx = auditHover != null ? auditMx : rawMx;
        int my = auditHover != null ? auditMy : rawMy;
        beginUiScale(g);
        W = getUiWidth();
        H = getUiHeight();

        long now = agora();
        // Frame time is in seconds, clamped to 0–0.05, and is 0 on the first frame. A stall or
        // pause then cannot make the scroll and fade animations jump.
        float dt = ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (now - ultimo) / 1000f));
        ultimo = now;

        // Any pointer movement, including a position injected by the audit hover, leaves keyboard
        // mode.
        if (mx != ultimoMx || my != ultimoMy) {
            teclado = false;
            ultimoMx = mx;
            ultimoMy = my;
        }

        // Pending actions expire after 5 s, confirmations after 3 s, and transient events after
        // 1.4 s.
        if (pendente != null && (now - pendente.t0()) > 5000L) pendente = null;
        if (confirmando != null && (now - confirmando.t0()) > 3000L) confirmando = null;
        eventos.removeIf(e -> (now - e.t0()) > 1400L);
        boolean red = reduzido();
        var pincel = new LinhagemPincel(g, getUiScale());

        // The layout is rebuilt every frame from the current UI size, so resizing needs no extra
        // handling.
        R = ArtefatosLayout.calcular(W, H, entrada());
        G = ArtefatosCodice.geo(R, this::largura, rotColecao(), rotConjuntos(), codice);
        if (codice && pronto()) atualizarCodice();

        // This is frame-rate independent easing toward the target. At 60 fps k ≈ 0.26 per frame,
        // and at the 0.05 s cap k ≈ 0.59.
        float k = (float) (1 - Math.exp(-dt * 18f));
        rolGrade += (rolGradeAlvo - rolGrade) * k;
        rolCorpo += (rolCorpoAlvo - rolCorpo) * k;
        rolChips += (rolChipsAlvo - rolChips) * k;
        rolLista += (rolListaAlvo - rolLista) * k;

        // Hover is cleared while the menu transitions, so no hover target reacts mid-animation.
        hover = auditHover != null ? auditHover : isMenuTransitioning() ? null : alvoEm(mx, my);

        paineis(g);

        // Until the model is ready and active, only the placeholder panels are drawn.
        if (!pronto() || !m.v.ativo()) {
            aguardando(pincel);
        } else {
            cabecalhoDireito(pincel, now, dt);

            // The three panels slide in with staggered delays of 0, 90 and 140 ms after opening.
            desliza(pincel, now, 0, 6, 40, red, () -> esquerda(pincel, g, now, dt, mx, my, red));

            // After a collection/codex switch (`trocaT`), the center and right panels fade back in
            // over 220 ms. Reduced motion skips the fade.
            float cf = red ? 1f : cubicOut((now - trocaT) / 220.0);
            if (codice) {
                desliza(pincel, now, 0, 6, 90, red, () -> pincel.comAlfa(cf, () -> centroCodice(pincel, g, now, dt)));
                desliza(pincel, now, 0, 6, 140, red, () -> pincel.comAlfa(cf, () -> direitaCodice(pincel, g, now, dt)));
            } else {
                desliza(pincel, now, 0, 6, 90, red, () -> pincel.comAlfa(cf, () -> centro(pincel, g, now, dt)));
                desliza(pincel, now, 0, 6, 140, red, () -> pincel.comAlfa(cf, () -> direita(pincel, g, now, dt)));
            }

            acima(g, () -> eventos(pincel, now, red));
            if (desperto != null) acima(g, () -> tituloDesperto(pincel, now, red));
        }

        dicas(pincel);

        // The base screen draws after the panels but before the overlays below, so the choice,
        // toast and tooltip layers stay on top of it.
        super.m_88315_(g, mx, my, pt);

        if (pronto() && m.v.ativo()) {
            atualizarEscolha(now);
            if (escolhaAberta != null) acima(g, () -> escolha(pincel, g, now, dt, red));
        }

        // The toast takes priority, so at most one of toast and bonus summary is drawn.
        if (toastTxt != null && (now - toastT) < 2600L) {
            acima(g, () -> toast(pincel, now));

        } else if (bonusResumo != null && (now - bonusResumoT) < 3400L) {
            acima(g, () -> resumoAplicado(pincel, now));
        }

        // The floating tooltip is hidden while a choice overlay is open.
        if (pronto() && m.v.ativo() && !isMenuTransitioning() && escolhaAberta == null) {
            dicaFlutuante(g, mx, my);
        }

        // This closes the `beginUiScale` opened at the top of the frame.
        endUiScale(g);
    }

    private ArtefatosLayout.Entrada entrada() {
        var e = new ArtefatosLayout.Entrada();
        e.largura = this::largura;
        List<ArtefatosClienteEstado.SlotDef> sl = pronto() ? m.slotsVisuais : List.of();
        e.slotsOrnamentais = new boolean[sl.size()];
        // There is one flag per visual slot, true only for the "ornamental" family. When nothing
        // is ready, the list is empty.
        for (int i = 0; i < sl.size(); i++) e.slotsOrnamentais[i] = "ornamental".equals(sl.get(i).familia());
        e.tipos = pronto() ? m.slots().size() : 0;
        e.raridades = pronto() ? m.raridades().size() : 0;
        e.conjuntos = pronto() ? m.conjuntos().size() : 0;
        e.ativos = pronto() ? m.ativos().size() : 0;
        e.dicaAtivos = e.ativos == 0 ? t("artefatos.ui.ativos.dica") : "";
        e.familias = new String[]{
                t("artefatos.ui.filtro.todas"),
                t("artefatos.ui.filtro.escolas"),
                t("artefatos.ui.filtro.reliquias")
        };
        e.ordenar = t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]);
        return e;
    }

    // Desenha por cima do resto (z + 400).
    private static void acima(GuiGraphics g, Runnable r) {
        // Pop runs in `finally` so the pose stack stays balanced even if the body throws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            r.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private void desliza(LinhagemPincel pincel, long now, int sx, int sy, int atraso, boolean red, Runnable body) {
        // `f` goes from 0 to 1 over 280 ms, starting `atraso` ms after opening. The offset shrinks
        // with it: with sy = 6 and f = 0.5, the body is shifted 3 px down.
        float f = red ? 1f : cubicOut((now - aberto - atraso) / 280.0);
        pincel.comAlfa(f, () -> pincel.desloca(Math.round(sx * (1f - f)), Math.round(sy * (1f - f)), body));
    }

    private void paineis(GuiGraphics g) {
        int[] es = R.esquerda, c = R.centro, d = R.direita;
        // The stage band is the space from the floor line to the panel bottom, never less than 17
        // px.
        int palco = Math.max(17, es[1] + es[3] - R.chao);
        ChampionsMenuTheme.stage(g, es[0], es[1], es[2], es[3], palco);
        ChampionsMenuTheme.panel(g, c[0], c[1], c[2], c[3]);
        ChampionsMenuTheme.panel(g, d[0], d[1], d[2], d[3]);
        ChampionsMenuTheme.header(g, R.cabEsq[0], R.cabEsq[1], R.cabEsq[2], R.cabEsq[3]);
        ChampionsMenuTheme.header(g, R.cabCentro[0], R.cabCentro[1], R.cabCentro[2], R.cabCentro[3]);
        ChampionsMenuTheme.header(g, R.cabDir[0], R.cabDir[1], R.cabDir[2], R.cabDir[3]);

        g.m_280509_(es[0] + 10, R.listaAtivos[1] - 15,
                es[0] + es[2] - 10, R.listaAtivos[1] - 14, 1349237961);
        // In codex mode the divider sits just above the codex button; otherwise it sits above the
        // right footer.
        int selY = codice && G != null && pronto() ? G.botao[1] - 4 : R.rodapeDir[1] - 5;
        g.m_280509_(d[0] + 10, selY, d[0] + d[2] - 10, selY + 1, 1349237961);
    }

    private void tituloPainel(LinhagemPincel pincel, int[] cab, String titulo, int maxW, int cor) {
        int alt = cab[3];
        // Headers 20 px or taller get a 6 px text inset; shorter ones get 4 px.
        int texY = cab[1] + (alt >= 20 ? 6 : 4);
        pincel.texto(caber(titulo, maxW), cab[0] + 4, texY, cor, true, 0);
    }

    private void aguardando(LinhagemPincel pincel) {
        tituloPainel(pincel, R.cabEsq, t("artefatos.ui.painel.equipamento"), R.cabEsq[2] - 8, -1774093);
        tituloPainel(pincel, R.cabCentro, t("artefatos.ui.painel.colecao"), R.cabCentro[2] - 8, -1774093);
        tituloPainel(pincel, R.cabDir, t("artefatos.ui.painel.detalhe"), R.cabDir[2] - 8, -1774093);

        // "Disabled" shows only when the view exists and is inactive. A missing model or view
        // counts as still loading.
        boolean off = m != null && m.v != null && !m.v.ativo();
        String msg = t(off ? "artefatos.ui.desativado" : "artefatos.ui.carregando");
        int[] c = R.centro;
        List<String> linhas = ArtefatosLayout.quebrar(this::largura, msg, c[2] - 24);
        for (int i = 0; i < linhas.size(); i++)
            pincel.texto(linhas.get(i), c[0] + c[2] / 2,
                    c[1] + c[3] / 2 - 4 + i * 10 - linhas.size() * 5, -7561812, true, 1);
    }

    private void cabecalhoDireito(LinhagemPincel pincel, long now, float dt) {
        int baseX = Math.min(W - 70, headerChromeLeft() - 10);
        int y = 30;
        String moedaTxt = formatar(m.v.fragmentos());
        int moedaW = largura(moedaTxt);
        int moedaX = baseX - moedaW - 14;
        rFragmentos = new int[]{moedaX, y - 2, baseX - moedaX, 12};
        ArtefatosIcones.desenhar(pincel.g, ArtefatosIcones.moeda("fragmentos"), moedaX, y - 2, 11, pincel.ga);
        pincel.texto(moedaTxt, baseX - moedaW, y, -1774093, true, 0);

        var essenciasSaldo = ArtefatosClienteEstado.saldo("essencias");
        // The hitbox is cleared every frame, so a hidden essence counter keeps no stale click
        // area.
        rEssencias = null;
        if (essenciasSaldo != null) {
            String ess = formatar(essenciasSaldo);
            int essW = largura(ess);
            int direito = moedaX - 10;
            int essX = direito - essW - 12;
            // Só mostra as essências se couberem à direita da margem mínima.
            if (essX >= 90) {
                rEssencias = new int[]{essX, y - 2, direito - essX, 12};
                ArtefatosIcones.desenhar(pincel.g, ArtefatosIcones.moeda("essencias"), essX, y - 1, 9, pincel.ga);
                pincel.texto(ess, direito - essW, y, -1774093, true, 0);
                // The recompense chip is then placed left of the essences instead of the
                // fragments.
                moedaX = essX;
            }
        }

        String conjPref = m.v.preferenciaConjunto();
        String tipoPref = m.v.preferenciaTipo();
        boolean semConj = conjPref == null || conjPref.isEmpty();
        String alvo = semConj ? t("artefatos.ui.recompensa.qualquer")
                : nomeConjunto(conjPref) + (tipoPref == null || tipoPref.isEmpty() ? "" : " · " + nomeTipo(tipoPref));
        String rót = t("artefatos.ui.recompensa.titulo");
        // The chip must end at least 10 px right of the screen center.
        int maxW = (moedaX - 14) - (W / 2 + 10);
        String uso = null;
        // Escolhe o texto mais longo que cabe no chip.
        for (String c : new String[]{rót + "  " + alvo, alvo, semConj ? "" : nomeConjunto(conjPref), ""}) {
            // An icon-only chip is 16 px wide; with text it is the text width plus 26 px for icon
            // and padding.
            int w = largura(c) + (c.isEmpty() ? 16 : 26);
            if (w <= maxW) { uso = c; break; }
        }
        // When not even the icon-only chip fits, the chip is neither drawn nor clickable.
        if (uso == null) { chipRecompensa = null; return; }
        int cw = uso.isEmpty() ? 16 : largura(uso) + 26;
        int cx = moedaX - 14 - cw;
        chipRecompensa = new int[]{cx, y - 2, cw, 12};
        float ha = anim("recompensa", "recompensa".equals(hover) ? 1f : 0f, dt, 18f);
        int corC = -1325720;
        pincel.plate(cx, y - 2, cw, 12, 3, LinhagemPincel.alpha(corC, 0.10f + 0.08f * ha));
        pincel.focusRing(cx, y - 2, cw, 12, 3, LinhagemPincel.alpha(corC, 0.40f + 0.45f * ha));
        if (conjPref == null || conjPref.isEmpty()) {
            pincel.losango(cx + 5, y + 1, 5, -1325720);
        } else {
            ArtefatosIcones.desenhar(pincel.g,
                    ArtefatosIcones.conjunto(conjPref, m.familia(conjPref), true), cx + 4, y - 1, 10, pincel.ga);
        }
        pincel.texto(uso, cx + 18, y,
                LinhagemPincel.mix(LinhagemPincel.clarear(-1325720, 0.25f), -1774093, 0.35f * ha),
                true, 0);
    }

    private void esquerda(LinhagemPincel pincel, GuiGraphics g, long now, float dt, int mouseX, int mouseY, boolean red) {
        int[] p = R.esquerda;

        // A null equipped list counts as 0 equipped.
        int eq = m.v.equipadas() == null ? 0 : m.v.equipadas().size();
        String badge = eq + "/" + m.slots().size();
        tituloPainel(pincel, R.cabEsq, t("artefatos.ui.painel.equipamento"),
                R.cabEsq[2] - 16 - largura(badge), -1774093);
        pincel.texto(badge, R.cabEsq[0] + R.cabEsq[2] - 5,
                R.cabEsq[1] + (R.cabEsq[3] >= 20 ? 6 : 4), -7561812, false, 2);

        holograma(pincel, g, now, mouseX, mouseY, red);

        List<ArtefatosClienteEstado.SlotDef> sl = m.slotsVisuais;
        // Only slots that have both a definition and a layout rectangle are drawn.
        for (int i = 0; i < sl.size() && i < R.slots.length; i++) {
            slot(pincel, g, sl.get(i), R.slots[i], i, now, dt, red);
        }

        ativos(pincel, g, dt);
    }

    private int escalaModelo() {
        int[] palco = R.palco;
        int cabeca = 10;
        // The model height must fit the stage above the floor minus a 10 px head margin, using
        // 2.05 scale units. Example: 150 px of height gives (150 − 10) / 2.05 ≈ 68. The width
        // limit is stage width / 0.95; the smaller limit is then clamped to 10–66.
        int porTela = Math.round((R.chao - palco[1] - cabeca) / 2.05f);
        int porSlot = Math.round(palco[2] / 0.95f);
        return getAdjustedModelScale(Math.max(10, Math.min(66, Math.min(porTela, porSlot))));
    }

    private void holograma(LinhagemPincel pincel, GuiGraphics g, long now, int mx, int my, boolean red) {
        int[] p = R.esquerda;
        int[] palco = R.palco;
        int cx = palco[0] + palco[2] / 2;
        int chao = R.chao;
        int scale = escalaModelo();

        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        int teal = ativos.isEmpty() ? -1325720 : m.corConjunto(ativos.get(0).id());
        // Glow strength is 0.45 with no active set, 0.7 if the first set's passive is off, and 1
        // if it is on.
        float forca = ativos.isEmpty() ? 0.45f : (ativos.get(0).passivaAtiva() ? 1f : 0.7f);
        pincel.halo(cx, chao - scale * 0.9f, palco[2] * 0.42f, scale * 1.05f, teal, 0.16f * forca);
        pincel.halo(cx, chao, palco[2] * 0.48f, 6f, teal, 0.42f * forca);
        pincel.fill(cx - palco[2] / 3, chao, cx + palco[2] / 3, chao + 1,
                LinhagemPincel.alpha(teal, 0.5f * forca + 0.1f));

        // Clarão breve no palco quando um slot muda.
        for (Evento e : eventos) {
            // Only slot events count here, and those in the idle line color do not flash.
            if (!e.tipo().equals("slot") || e.cor() == -7561812) continue;
            double age = (now - e.t0()) / 1000.0;
            // The flash ramps up over 0.12 s, then fades out over 0.7 s.
            float a = age < 0.12 ? (float) (age / 0.12) : 1f - clamp01((age - 0.12) / 0.7);
            if (a <= 0f) continue;
            pincel.plate(p[0] + 1, p[1] + 1, p[2] - 2, chao - p[1] + 2, 3,
                    LinhagemPincel.alpha(e.cor(), (red ? 0.08f : 0.13f) * a));
        }

        if (!red) {
            // The scan line sweeps from the floor to the stage top once every 3.6 s.
            int scanY = chao - (int) Math.round((now % 3600L) / 3600.0 * (chao - palco[1] - 6));
            pincel.fill(palco[0] + 4, scanY, palco[0] + palco[2] - 4, scanY + 1,
                    LinhagemPincel.alpha(teal, 0.07f));
        }

        pincel.recorte(p[0] + 1, p[1] + 1, p[2] - 2, p[3] - 2,
                () -> personagem(g, cx, chao, scale, mx, my));

        // Linhas ligando cada slot ao seu ponto de âncora no modelo.
        List<ArtefatosClienteEstado.SlotDef> sl = m.slotsVisuais;
        for (int i = 0; i < sl.size() && i < R.slots.length; i++) {
            int[] s = R.slots[i];
            // `an[0]` is the height above the floor in model-scale units. Only the magnitude of
            // `an[1]` is used; the side comes from where the slot sits.
            double[] an = ArtefatosModelo.ANCORAS.getOrDefault(sl.get(i).id(), new double[]{1.0, 0.15});
            boolean esq = s[0] + s[2] / 2 < cx;
            int ox = cx + (int) Math.round(Math.abs(an[1]) * scale * (esq ? -1 : 1));
            int oy = chao - (int) Math.round(an[0] * scale);
            int slotX = esq ? s[0] + s[2] + 2 : s[0] - 2;
            int slotY = s[1] + s[3] / 2;
            ArtefatosClienteEstado.PecaView pec = m.equipadaNo(sl.get(i).id());
            int linhaCor = pec == null ? LinhagemPincel.alpha(-7561812, 0.18f)
                    : LinhagemPincel.alpha(m.corConjunto(pec.conjunto()), 0.42f);
            // The elbow sits 6 px from the slot, unless the anchor is closer, in which case it
            // stays 4 px short of the anchor.
            int x2 = esq ? Math.min(ox - 4, slotX + 6) : Math.max(ox + 4, slotX - 6);
            if (esq) pincel.fill(slotX, slotY, x2, slotY + 1, linhaCor);
            else pincel.fill(x2, slotY, slotX, slotY + 1, linhaCor);
            pincel.fill(x2, Math.min(slotY, oy), x2 + 1, Math.max(slotY, oy) + 1, linhaCor);
            if (esq) pincel.fill(x2, oy, ox, oy + 1, linhaCor);
            else pincel.fill(ox, oy, x2, oy + 1, linhaCor);
            pincel.fill(ox - 1, oy - 1, ox + 2, oy + 2,
                    pec == null ? LinhagemPincel.alpha(-7561812, 0.3f)
                            : LinhagemPincel.alpha(m.corConjunto(pec.conjunto()), 0.85f));
        }

        g.m_280262_();
        // The depth written by the 3D model is cleared, so later 2D elements drawn over it are not
        // hidden.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    // Gira o jogador para seguir o mouse, desenha e restaura a rotação original.
    private void personagem(GuiGraphics g, int cx, int chao, int scale, float mx, float my) {
        LivingEntity jogador = Minecraft.m_91087_().f_91074_;
        // With no local player, nothing is drawn.
        if (jogador == null) return;
        // `atan` over a 40 px lever keeps the tilt and turn bounded, no matter how far the pointer
        // is.
        float rotX = (float) Math.atan((chao - scale - my) / 40f);
        float rotY = (float) Math.atan((cx - mx) / 40f);
        var pose = new Quaternionf().rotateZ((float) Math.PI);
        // The tilt is `rotX * 20` degrees, converted to radians.
        var tilt = new Quaternionf().rotateX(rotX * 20f * 0.017453292f);
        pose.mul(tilt);
        float bodyRot = jogador.f_20883_, yRot = jogador.m_146908_(), xRot = jogador.m_146909_();
        float yPrev = jogador.f_20886_, yPrevB = jogador.f_20885_;
        jogador.f_20883_ = 180f + rotY * 20f;
        jogador.m_146922_(180f + rotY * 40f);
        jogador.m_146926_(-rotX * 20f);
        // The head yaw and its previous value are set to the body yaw, so the head does not lag or
        // interpolate away from the body.
        jogador.f_20885_ = jogador.m_146908_();
        jogador.f_20886_ = jogador.m_146908_();
        g.m_280168_().m_85836_();
        // The model is raised 150 in z so it draws over the stage panel.
        g.m_280168_().m_85837_(0, 0, 150);
        try {
            MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_280432_(g, cx, chao, scale, pose, tilt, jogador));
        } finally {
            g.m_280168_().m_85849_();
            // The player's real rotations are restored even if rendering throws, so the in-world
            // pose is never left altered.
            jogador.f_20883_ = bodyRot;
            jogador.m_146922_(yRot);
            jogador.m_146926_(xRot);
            jogador.f_20886_ = yPrev;
            jogador.f_20885_ = yPrevB;
        }
    }

}
