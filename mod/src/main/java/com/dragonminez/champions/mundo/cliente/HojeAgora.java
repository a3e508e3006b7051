/*
 * Client-side rendering and click routing for the "today" block, driven by the day object that
 * MundoCliente.dia() supplies and gated on its "ligado" flag. desenhar stacks sections from the
 * top (sector, planet, universe, patrol points, daily rite). Each section opens with a rotulo
 * header row followed by item rows, and a shared row counter stops drawing once the rect's row
 * budget is used up. linhasDeEvento turns the day's events into rows for the Agora page. Rows
 * carry destination strings with "pag:" or "fac:" prefixes, or plain server targets, which clique
 * later dispatches. abrirDoCanto stores the requested focus in static fields before opening or
 * switching to the Agora page.
 */
package com.dragonminez.champions.mundo.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Bloco Hoje: eventos do dia, foco do dia (Setor/Planeta/Universo), pontos da patrulha e o rito diário. Dados anunciados pelo servidor.
 */
@OnlyIn(Dist.CLIENT)
final class HojeAgora {

    private HojeAgora() {}

    private record Celula(int cor, Component rotulo, Component valor, String ir) {}

    /**
     * The block counts as visible only while the day object's "ligado" flag is true.
     */
    static boolean visivel() {
        return MundoTela.bool(MundoCliente.dia(), "ligado");
    }

    /**
     * Counts raw array entries, capped at 4, so 6 events give 4. It returns 0 whenever the block
     * is hidden.
     */
    static int eventos() {
        return visivel() ? Math.min(4, MundoTela.arr(MundoCliente.dia(), "eventos").size()) : 0;
    }

    // Atalho do canto: abre a página Agora (ou troca para ela), guardando o foco pedido.

    static String foco;
    /**
     * Set together by abrirDoCanto: the requested tab and the wall-clock millisecond at which it
     * was requested.
     */
    static long focoEm;

    /**
     * Does nothing and returns false when the tab is hidden. Otherwise it reuses an open MundoTela
     * by switching its page with a click sound, or opens a new one on "agora".
     */
    static boolean abrirDoCanto(String aba) {
        if (!MundoCliente.abaVisivel()) return false;
        foco = aba;
        focoEm = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof MundoTela tela) {
            tela.irPara("agora");
            MundoTela.som();
        } else {
            mc.m_91152_(new MundoTela("agora"));
        }
        return true;
    }

    // Até 4 eventos do dia como linhas da página Agora; para no primeiro elemento que não é objeto.
    static List<AgoraPagina.Linha> linhasDeEvento() {
        List<AgoraPagina.Linha> out = new ArrayList<>();
        JsonObject h = MundoCliente.dia();
        if (!MundoTela.bool(h, "ligado")) return out;
        long now = MundoCliente.agora();
        int max = 4;
        int n = 0;
        for (JsonElement el : MundoTela.arr(h, "eventos")) {
            // The counter advances before the art check, so skipped events still use up the 4
            // slots. For example, [no-art, a, b, c, d] yields only a, b and c.
            if (n++ >= max) break;
            if (!el.isJsonObject()) break;
            JsonObject ev = el.getAsJsonObject();
            String tipo = MundoTela.str(ev, "tipo");
            // Event types with no pixel art are dropped from the list.
            if (HojeArte.arte(tipo) == null) continue;
            long fim = MundoTela.lng(ev, "fim");
            String ir = irDoEvento(tipo);
            // The time cell shows the remaining time while the event runs, e.g. fim-now =
            // 5,400,000 ms gives "1h30", and otherwise the "now" label. The button label is null
            // when there is no destination, "ver" for page links and "ir" otherwise. The action is
            // "dia:" plus the destination, or empty.
            out.add(new AgoraPagina.Linha(HojeArte.cor(tipo), tipo,
                    MundoPincel.t("mundo.hoje.chip." + tipo), MundoPincel.t("mundo.agora.ev." + tipo),
                    fim > now ? MundoPincel.c(curto(fim - now)) : MundoPincel.t("mundo.hoje.v7.agora"),
                    ir == null ? null : ir.startsWith("pag:")
                            ? MundoPincel.t("mundo.agora.ver") : MundoPincel.t("mundo.hoje.ir"),
                    ir == null ? "" : "dia:" + ir, false, tipo));
        }
        return out;
    }

    // Desenho do bloco Hoje: cabeçalho com a virada do dia e, em linhas do layout, setor, planeta, universo, pontos e rito.

    static void desenhar(MundoTela tela, GuiGraphics g, Font f,
                         HojeLayout.Ret r, int li, int mx, int my) {
        JsonObject h = MundoCliente.dia();
        // Nothing is drawn without a rect or while the day is off.
        if (r == null || !MundoTela.bool(h, "ligado")) return;
        long now = MundoCliente.agora();
        long vira = MundoTela.lng(h, "vira");

        MundoPincel.card(g, f, r.x(), r.y(), r.w(), r.h(),
                0xFFEBC568, MundoPincel.t("mundo.hoje.titulo"));
        // Cabeçalho: resposta do último Ir, se houver; senão o tempo até a virada do dia.
        JsonObject resp = MundoCliente.respostaDia();
        // Right-hand header text gets the card width minus 20 and minus the title width. melhor
        // picks the long "turns over in" wording or the bare countdown, whichever fits, and caber
        // clips the result to the same width. A past turnover clamps to 0, giving "0min".
        Component tail = MundoPincel.caber(f, resp != null
                ? MundoPincel.t("mundo.hoje.ir." + MundoTela.str(resp, "codigo"))
                : MundoPincel.melhor(f, r.w() - 20 - f.m_92852_(MundoPincel.t("mundo.hoje.titulo")),
                MundoPincel.t("mundo.hoje.vira", curto(Math.max(0L, vira - now))),
                MundoPincel.c(curto(Math.max(0L, vira - now)))), r.w() - 20 - f.m_92852_(MundoPincel.t("mundo.hoje.titulo")));
        MundoPincel.escreveR(g, f, tail,
                r.dir() - 8, r.y() + 6,
                resp != null ? 0xFFFFE7A6 : 0xFF8C9DAC, false);
        // Hovering the top 16 px of the card shows the glossary tip for "hoje".
        if (mx >= r.x() && my >= r.y() && mx < r.dir() && my < r.y() + 16) {
            tela.dica(MundoGuia.termo("hoje"));
        }

        int ln = 0;
        // Rows that fit under the 18-px header plus a 3-px margin, never fewer than 1. For
        // example, h=120 and li=11 give (120-21)/11 = 9 rows. Clamping li to 1 avoids division by
        // zero.
        int maxLn = Math.max(1, (r.h() - 18 - 3) / Math.max(1, li));
        JsonObject setor = MundoTela.obj(h, "setor");
        // Every section needs two free rows, a header and at least one item, or it is skipped
        // whole. The fixed order therefore gives earlier sections priority for space.
        if (!MundoTela.str(setor, "id").isEmpty() && ln + 2 <= maxLn) {
            rotulo(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), "setor",
                    MundoPincel.t("mundo.hoje.setor"),
                    MundoPincel.t("mundo.hoje.bonus.setor"),
                    MundoPincel.t("mundo.hoje.bonus.setorCurto"), "setor", mx, my);
            boolean aqui = MundoTela.bool(setor, "aqui");
            // Shows "name · planet" when a planet is given, falling back to the bare name if that
            // does not fit in width minus 44.
            String setorTxt = MundoTela.str(setor, "planeta").isEmpty()
                    ? MundoTela.str(setor, "nome") : MundoTela.str(setor, "nome") + " · " + MundoTela.str(setor, "planeta");
            // With a faction the button triggers the faction "ir" action, otherwise "setor" is
            // sent to the server. "aqui" replaces the button with the here badge.
            item(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), null,
                    melhorTexto(f, r.w() - 44, setorTxt, MundoTela.str(setor, "nome")),
                    temFaccao() ? "fac:ir" : "setor", aqui, -1F, false, mx, my);
        }
        JsonObject planeta = MundoTela.obj(h, "planeta");
        if (!MundoTela.str(planeta, "id").isEmpty() && ln + 2 <= maxLn) {
            rotulo(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), "planeta",
                    MundoPincel.t("mundo.hoje.planeta"),
                    MundoPincel.t("mundo.hoje.bonus.planeta",
                            mult(MundoTela.dbl(planeta, "mult"))),
                    MundoPincel.c("×" + mult(MundoTela.dbl(planeta, "mult"))), "planeta", mx, my);
            item(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), null,
                    MundoPincel.c(MundoTela.str(planeta, "nome")), "planeta",
                    MundoTela.bool(planeta, "aqui"), -1F, false, mx, my);
        }
        JsonObject uni = MundoTela.obj(h, "universo");
        // The universe section appears only for a positive universe number.
        if (MundoTela.num(uni, "u") > 0 && ln + 2 <= maxLn) {
            rotulo(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), "universo",
                    MundoPincel.t("mundo.hoje.universo"),
                    MundoPincel.t("mundo.hoje.bonus.universo",
                            mult(MundoTela.dbl(uni, "mult"))),
                    MundoPincel.c("×" + mult(MundoTela.dbl(uni, "mult"))), "universoDia", mx, my);
            // The player's own universe is drawn in green and has no button.
            boolean meu = MundoTela.bool(uni, "meu");
            item(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), null,
                    meu ? MundoPincel.t("mundo.hoje.universo.oSeu", MundoTela.num(uni, "u"))
                            : MundoPincel.t("mundo.tab.universo", MundoTela.num(uni, "u")),
                    null, false, -1F, meu, mx, my);
        }
        JsonArray pontos = MundoTela.arr(h, "pontos");
        if (!pontos.isEmpty() && ln + 2 <= maxLn) {
            // A recompensa de um ponto vem da tela do PQ da patrulha; sem o campo, vale 50.
            JsonObject pqTop = MundoTela.obj(
                    MundoCliente.patrulha(), "pqTela");
            int pqFrag = pqTop.has("frag") ? MundoTela.num(pqTop, "frag") : 50;
            rotulo(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), "ponto",
                    MundoPincel.t("mundo.patrulha.pq.hoje"),
                    MundoPincel.t("mundo.hoje.bonus.ponto", pqFrag),
                    MundoPincel.t("mundo.patrulha.pq.seloCurto",
                            pqFrag),
                    "ponto", mx, my);
            // One row per point until the budget runs out. Each row's destination is "ponto:" plus
            // the point id, which reaches the server through clique.
            for (JsonElement el : pontos) {
                if (ln >= maxLn) break;
                JsonObject p = el.getAsJsonObject();
                item(tela, g, f, AgoraLayout.linhaHoje(r, li, ln++), null,
                        MundoPincel.c(MundoTela.str(p, "nome")), "ponto:" + MundoTela.str(p, "id"),
                        false, -1F, false, mx, my);
            }
        }
        // Rito diário: título com o progresso e o Mérito, depois uma linha por tarefa.
        JsonObject rito = MundoTela.obj(h, "rito");
        if (MundoTela.bool(rito, "ligado") && ln + 2 <= maxLn) {
            // Tallies every task and the paid ones for the "done/total" count.
            int feitas = 0, total = 0;
            for (JsonElement el : MundoTela.arr(rito, "tarefas")) {
                total++;
                if (MundoTela.bool(el.getAsJsonObject(), "pago")) feitas++;
            }
            // An empty "caminho" means no path is set. The rite then shows no count and no merit
            // bonus, and a single hint row replaces the task list.
            boolean semPct = MundoTela.str(rito, "caminho").isEmpty();
            // For example, 2 of 3 tasks paid appends "  2/3" to the title.
            Component titulo = total > 0 && !semPct
                    ? MundoPincel.t("mundo.hoje.rito.titulo").m_6881_()
                    .m_7220_(MundoPincel.c("  " + feitas + "/" + total))
                    : MundoPincel.t("mundo.hoje.rito.titulo");
            Component tempo = semPct ? null
                    : MundoPincel.t("mundo.hoje.bonus.rito", MundoTela.num(rito, "merito"));
            // Se título e bônus não cabem juntos, usa o título curto.
            HojeLayout.Ret ritoLn = AgoraLayout.linhaHoje(r, li, ln++);
            // The 24 px is the slack kept between title and bonus before falling back to the short
            // title.
            if (tempo != null && f.m_92852_(titulo) + f.m_92852_(tempo) + 24 > ritoLn.w()) {
                titulo = MundoPincel.t("mundo.hoje.rito", feitas, total);
            }
            rotulo(tela, g, f, ritoLn, "rito", titulo, tempo,
                    semPct ? null : MundoPincel.c("+" + MundoTela.num(rito, "merito")), "rito", mx, my);
            if (!semPct) {
                for (JsonElement el : MundoTela.arr(rito, "tarefas")) {
                    if (ln >= maxLn) break;
                    JsonObject t = el.getAsJsonObject();
                    String tipo = MundoTela.str(t, "tipo");
                    boolean pago = MundoTela.bool(t, "pago");
                    int feito = MundoTela.num(t, "feito");
                    // Clamped to at least 1 so the progress division never divides by zero.
                    int meta = Math.max(1, MundoTela.num(t, "meta"));
                    HojeLayout.Ret row = AgoraLayout.linhaHoje(r, li, ln++);
                    // Destino do botão Ir; tarefa já paga não tem botão.
                    String destino = pago ? null : irDoRito(tipo);
                    // Space reserved on the right for the Ir button: label width plus 14, or
                    // nothing when there is no destination.
                    int botao = destino == null || destino.isEmpty() ? 0
                            : f.m_92852_(MundoPincel.t("mundo.hoje.ir")) + 14;
                    // Full task sentence if it fits beside the button, else the short label with
                    // the clamped "done/goal", e.g. "3/3" even when 5 were done.
                    Component taTxt = MundoPincel.melhor(f, row.w() - 16 - botao,
                            MundoPincel.t("mundo.hoje.rito.tarefa." + tipo,
                                    Math.min(feito, meta), meta),
                            MundoPincel.c(MundoPincel.t("mundo.hoje.v7.rito." + tipo).getString()
                                    + " " + Math.min(feito, meta) + "/" + meta));
                    // Situação da tarefa do setor; "contando" mostra o selo de presença no lugar do botão.
                    String fase = "setor".equals(tipo) && !pago ? MundoTela.str(t, "situacao") : "";
                    boolean pausa = "contando".equals(fase);
                    // Progress adds the seconds of the current minute for an unpaid sector task.
                    // For example, feito=2, seg=30 and meta=5 give (2+30/60)/5 = 0.5. Seconds are
                    // clamped to 0..59 so the fraction stays below one whole unit.
                    item(tela, g, f, row, pago ? "ok" : "falta", taTxt,
                            destino == null || destino.isEmpty() ? null : destino,
                            pausa, (feito + ("setor".equals(tipo) && !pago
                                    ? Math.max(0, Math.min(59, MundoTela.num(t, "seg"))) / 60F : 0F)) / meta,
                            pago, mx, my);
                    // The hover tooltip lists the task and a merit line. An unpaid sector task
                    // also gets a phase line ("como" when no phase is given) carrying its seconds.
                    if (mx >= row.x() && my >= row.y()
                            && mx < row.dir() && my < row.baixo()) {
                        Component tr = pago
                                ? MundoPincel.t("mundo.hoje.v7.rito.pago",
                                        MundoTela.num(rito, "merito"))
                                : MundoPincel.t("mundo.hoje.v7.rito." + "paga",
                                        MundoTela.num(rito, "merito"));
                        if ("setor".equals(tipo) && !pago) {
                            tela.dica(MundoPincel.t("mundo.hoje.rito.tarefa." + tipo, Math.min(feito, meta), meta),
                                    MundoPincel.t("mundo.hoje.rs1.setor." + (fase.isEmpty() ? "como" : fase),
                                            Math.max(0, MundoTela.num(t, "seg"))),
                                    tr);
                        } else {
                            tela.dica(MundoPincel.t("mundo.hoje.rito.tarefa." + tipo, Math.min(feito, meta), meta), tr);
                        }
                    }
                }
            } else {
                // Sem caminho: com o caminho travado só avisa; senão oferece ir à página do caminho.
                boolean bloqueado = MundoGuiaRegras.caminhoTravado(
                        MundoCliente.paginas(), MundoCliente.universos());
                // The hint row is taken whether or not the path is locked, so it always uses up
                // one row.
                HojeLayout.Ret row = AgoraLayout.linhaHoje(r, li, ln++);
                if (bloqueado) {
                    MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.hoje.rito.travado"),
                            row.w() - 16), row.x() + 14, row.y() + (row.h() - 8) / 2,
                            MundoPincel.a(0xFF8C9DAC, 0.8F), false);
                } else {
                    item(tela, g, f, row, null, MundoPincel.t("mundo.hoje.rito.semCaminho"),
                            "pag:caminho", false, -1F, false, mx, my);
                }
            }
        }
        // When no section fit or none had data, a wrapped "empty" paragraph is drawn with at most
        // (h-30)/10 lines.
        if (ln == 0) {
            MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.hoje.vazio"), r.x() + 10, r.y() + 24,
                    r.w() - 20, MundoPincel.a(0xFF8C9DAC, 0.85F), 10,
                    Math.max(1, (r.h() - 30) / 10));
        }
    }

    // Texto completo se couber; senão a versão curta.
    private static Component melhorTexto(Font f, int largura, String completo, String curto) {
        // Both variants are wrapped as literal components before melhor chooses the one that fits
        // the width.
        return MundoPincel.melhor(f, largura, MundoPincel.c(completo), MundoPincel.c(curto));
    }

    // Rótulo de bloco: filete de cor, ícone, título e o bônus à direita; dica do termo no hover.

    private static void rotulo(MundoTela tela, GuiGraphics g, Font f, HojeLayout.Ret r, String ic,
                               Component txt, Component valor, Component dir,
                               String tip, int mx, int my) {
        // The icon key also picks the colour, and cy centres 8-px-tall text vertically in the row.
        int cor = HojeArte.cor(ic);
        int cy = r.y() + (r.h() - 8) / 2;
        // A 1-px tinted rule across the top of the header row separates sections.
        g.m_280509_(r.x(), r.y(),
                r.dir(), r.y() + 1, MundoPincel.a(cor, 0.14F));
        icone(g, ic, r.x() + 1, cy - 1, 1F);
        int txtX = MundoPincel.escreve(g, f, MundoPincel.caber(f, txt, r.w() - 14),
                r.x() + 14, cy, MundoPincel.a(cor, 0.98F), false);
        if (valor != null) {
            int maxValor = r.w() - 14 - txtX - 8;
            Component vt = dir == null ? MundoPincel.melhor(f, maxValor, valor)
                    : MundoPincel.melhor(f, maxValor, valor, dir);
            int vw = maxValor;
            // Com pouco espaço o bônus não é desenhado.
            if (vw >= 12) {
                // The bonus is right-aligned 2 px from the edge in the fifth colour of the
                // section's ramp.
                MundoPincel.escreveR(g, f, vt, r.dir() - 2, cy,
                        HojeArte.rampa(ic)[4], false);
            }
        }
        if (mx >= r.x() && my >= r.y() && mx < r.dir() && my < r.baixo()) {
            tela.dica(MundoGuia.termo(tip));
        }
    }

    private static void item(MundoTela tela, GuiGraphics g, Font f, HojeLayout.Ret r, String marca, Component txt,
                             String ir, boolean esperando, float prog, boolean dourado,
                             int mx, int my) {
        // Hovered rows get a faint rounded plate behind them.
        boolean hover = mx >= r.x() && my >= r.y() && mx < r.dir() && my < r.baixo();
        if (hover) MundoPincel.plate(g, r.x(), r.y(),
                r.w(), r.h(), 2, 0x30253A49);
        int cy = r.y() + (r.h() - 8) / 2;
        int textX = r.x() + 14;
        int rightX = r.dir() - 2;
        if (marca != null) {
            MundoPincel.check(g, r.x() + 1, cy - 1, "ok".equals(marca));
        }
        // The waiting state shows a static "aqui" badge, page links say "ver", and everything else
        // says "ir".
        Component acao = esperando ? MundoPincel.t("mundo.hoje.v7.aqui")
                : ir != null && ir.startsWith("pag:")
                ? MundoPincel.t("mundo.agora.ver")
                : MundoPincel.t("mundo.hoje.ir");
        // The button is the label width plus 10 wide and at most 11 px tall, centred vertically in
        // the row.
        if (ir != null || esperando) {
            // Botão compacto à direita da linha, com no máximo 11 px de altura.
            int acaoW = f.m_92852_(acao) + 10;
            int barH = Math.min(11, r.h() - 1);
            int barY = r.y() + (r.h() - barH) / 2;
            // The waiting badge is only painted green and is not registered as a button.
            if (esperando) {
                MundoPincel.plate(g, rightX - acaoW, barY, acaoW, barH,
                        2, MundoPincel.a(0xFF8EDB8C, 0.16F));
                MundoPincel.escreveC(g, f, acao, rightX - acaoW / 2,
                        barY + (barH - 8) / 2 + 1,
                        0xFF8EDB8C, false);
            } else {
                // The button id is "agora:dia:" plus the destination. It is enabled only when
                // irPossivel accepts the destination.
                tela.botao(g, "agora:dia:" + ir, rightX - acaoW, barY,
                        acaoW, barH, acao,
                        0xFFEBC568, irPossivel(ir), 0F, mx, my);
            }
            // Moves the text's right limit left past the button and a 4-px gap.
            rightX -= acaoW + 4;
        }
        // Text is cut to one line within the space left. It is green when dourado, dimmed grey
        // when marked done, and otherwise near-white.
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.frases(f, txt, rightX - textX, 1), rightX - textX),
                textX, cy,
                dourado ? 0xFF8EDB8C
                : marca != null && "ok".equals(marca)
                ? MundoPincel.a(0xFF8C9DAC, 0.85F)
                : MundoPincel.mix(0xFFE4EDF3, 0xFF8C9DAC, 0.15F), false);
        // A negative prog means no bar, and finished tasks never show one. The bar spans the text
        // width, capped by the available space. For example, barW=80 and prog=0.5 fill 40 px.
        if (prog >= 0F && !"ok".equals(marca)) {
            int barW = Math.max(0, Math.min(f.m_92852_(txt), rightX - textX));
            g.m_280509_(textX, r.baixo() - 1,
                    textX + barW, r.baixo(), 0xC00A1118);
            g.m_280509_(textX, r.baixo() - 1,
                    textX + Math.round(barW * Math.max(0F, Math.min(1F, prog))), r.baixo(),
                    MundoPincel.a(HojeArte.cor("rito"), 0.95F));
        }
    }

    // ---- Ícone em pixels: cada caractere a partir de '1' indexa a rampa de cores do bloco; '.' é transparente.

    static void icone(GuiGraphics g, String chave, int x, int y, float a) {
        String[] grade = HojeArte.arte(chave);
        // Keys without art draw nothing.
        if (grade == null) return;
        int[] rampa = HojeArte.rampa(chave);
        for (int yy = 0; yy < grade.length; yy++) {
            String linha = grade[yy];
            for (int xx = 0; xx < linha.length(); xx++) {
                char c = linha.charAt(xx);
                if (c == '.') continue;
                // Each non-'.' character paints one 1×1 pixel. Alpha is applied only when a is
                // below 1.
                g.m_280509_(x + xx, y + yy, x + xx + 1, y + yy + 1,
                        a >= 1F ? rampa[c - '1'] : MundoPincel.a(rampa[c - '1'], a));
            }
        }
    }

    // ---- Auxiliares ----

    static boolean temFaccao() {
        // The player has a faction when the "f" field of the "meu" faction object is non-empty.
        return !MundoTela.str(MundoTela.obj(MundoCliente.faccoes(), "meu"), "f").isEmpty();
    }

    // Operação/escaramuça com facção e página de facções vão direto ao evento; o resto abre a página do evento, se houver.
    static String irDoEvento(String tipo) {
        if (("operacao".equals(tipo) || "escaramuca".equals(tipo))
                && temFaccao() && MundoCliente.paginas().contains("faccoes")) {
            return "fac:ir_evento";
        }
        String pag = paginaDoEvento(tipo);
        return pag == null ? null : "pag:" + pag;
    }

    static String paginaDoEvento(String tipo) {
        String pag = switch (tipo) {
            case "operacao", "escaramuca" -> "faccoes";
            case "sentenca" -> "caminho";
            case "fenda_maior" -> "patrulha";
            default -> null;
        };
        // The page is returned only if it is in the visible page list. Otherwise null, so the
        // event row gets no button.
        return pag != null && MundoCliente.paginas().contains(pag) ? pag : null;
    }

    /** Destino do botão Ir de uma tarefa do rito; vazio quando não há. */
    static String irDoRito(String tipo) {
        // Returns "" rather than null for no destination, and desenhar treats both as no button.
        // Patrol tasks link to the patrol page only while it is visible.
        return switch (tipo) {
            case "planeta" -> "planeta";
            case "setor" -> "setor";
            case "fenda", "chefe", "suporte", "reparo" -> MundoCliente.paginas().contains("patrulha") ? "pag:patrulha" : "";
            default -> "";
        };
    }

    private static boolean irPossivel(String ir) {
        // Server destinations are always enabled. Page links need their page listed, e.g.
        // "pag:patrulha" checks "patrulha".
        return !ir.startsWith("pag:") || MundoCliente.paginas().contains(ir.substring(4));
    }

    /** Multiplicador sem casas quando inteiro; vírgula como separador decimal fora do inglês. */
    static String mult(double m) {
        // Values within 1e-6 of an integer print without decimals, so 2.0 gives "2". Otherwise
        // there are two decimals with trailing zeros and a bare dot trimmed, so 1.50 gives "1.5".
        // Locale.ROOT guarantees a '.' for the later replacement.
        String n = Math.abs(m - Math.rint(m)) < 1e-6 ? String.valueOf((long) Math.rint(m))
                : String.format(Locale.ROOT, "%.2f", m).replaceAll("0+$", "").replaceAll("\\.$", "");
        // Separador decimal segue o idioma do jogo.
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (lang != null && lang.startsWith("en")) return n;
        return n.replace('.', ',');
    }

    /** Tempo curto: "Xd Yh", "XhMM" ou "Xmin" (mínimo 1min; "0min" se já passou). */
    static String curto(long ms) {
        if (ms <= 0) return "0min";
        // Whole minutes, hours and days are floored. For example, 90,061,000 ms gives 1501 min, 25
        // h and 1 d, so "1d 1h"; 5,400,000 ms gives "1h30"; 30,000 ms gives "1min".
        long min = ms / 60000, h = min / 60, d = h / 24;
        if (d > 0) return d + "d " + h % 24 + "h";
        if (h > 0) return h + "h" + String.format("%02d", min % 60);
        return Math.max(1, min) + "min";
    }

    // Clique num botão Ir: troca de página, ação de facção ou pedido ao servidor.

    static void clique(MundoTela tela, String ir) {
        // Page links switch page locally without a request. The two faction actions play a
        // higher-pitched sound and send a faction request. Any other destination, such as "setor",
        // "planeta" or "ponto:<id>", is sent to the server as a day "ir" request with the
        // destination as payload.
        if (ir.startsWith("pag:")) {
            tela.irPara(ir.substring(4));
        } else if (ir.equals("fac:ir")) {
            MundoTela.som(1.2F, 0.7F);
            MundoCliente.enviar("faccoes", "ir", "");
        } else if (ir.equals("fac:ir_evento")) {
            MundoTela.som(1.2F, 0.7F);
            MundoCliente.enviar("faccoes", "ir_evento", "");
        } else {
            MundoTela.som();
            MundoCliente.enviar("dia", "ir", ir);
        }
    }
}
