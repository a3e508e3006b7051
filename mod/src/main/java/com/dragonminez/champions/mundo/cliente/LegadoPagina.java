/*
 * Draws the Legacy tab from the JSON snapshot returned by MundoCliente.legado(): a constellation
 * of stage nodes, buff rows with purchase buttons, a rebirth panel and a two-step rebirth ritual.
 * Static fields carry state across frames and screen openings. passo selects the overview or a
 * ritual step, segurandoDesde and enviado drive the hold-to-fill circle, and marcosAntes and flash
 * highlight buffs whose level total rose. desenhar runs every frame and registers click targets in
 * g.alvos, which clique later dispatches by id. mudou reacts to new snapshots and server replies,
 * and the small static methods let outside code reset, release or step back the ritual. The
 * rebirth request is sent only when the circle fills, and the reply either returns to the overview
 * and queues a stage ceremony or sends the player back to step 1 with an error.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/// Aba Legado — a constelação de Buffs, o painel do renascimento e o ritual em dois passos.
/// O ritual exige rever o que se perde e segurar o botão até encher antes do pedido de
/// renascer sair para o servidor.
@OnlyIn(Dist.CLIENT)
final class LegadoPagina {

    /// Ícones dos Buffs por id; o de TP serve de padrão.
    private static final Map<String, ResourceLocation> ICONE = new HashMap<>();
    static {
        // The "tp" entry doubles as the fallback icon, because constelacao looks icons up with
        // getOrDefault(id, ICONE.get("tp")).
        ICONE.put("tp", MundoTela.rl("textures/item/champions/attributes_item.png"));
        ICONE.put("essencias", MundoTela.rl("textures/gui/artefatos/moedas/essencias.png"));
        ICONE.put("zeni", MundoTela.rl("textures/gui/artefatos/moedas/zeni.png"));
        ICONE.put("str", MundoTela.rl("textures/gui/artefatos/stats/forca.png"));
        ICONE.put("skp", MundoTela.rl("textures/gui/artefatos/stats/poder_golpe.png"));
        ICONE.put("res", MundoTela.rl("textures/gui/artefatos/stats/resistencia.png"));
        ICONE.put("vit", MundoTela.rl("textures/gui/artefatos/stats/vitalidade.png"));
        ICONE.put("pwr", MundoTela.rl("textures/gui/artefatos/stats/poder_ki.png"));
        ICONE.put("ene", MundoTela.rl("textures/gui/artefatos/stats/energia.png"));
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LegadoPagina() {}

    // ── ESTADO ────────────────────────────────────────────────────────────
    /// Passo do ritual: 0 fora dele, 1 auditoria do que se perde, 2 o círculo segurado.
    static int passo = 0;
    /**
     * Millisecond timestamp of when the hold began; 0 means nothing is held, and ritualCirculo
     * reads 0 as zero progress.
     */
    private static long segurandoDesde = 0;
    /**
     * Time the rebirth request was sent, used for the 8000 ms timeout in ritualCirculo.
     */
    private static long enviadoEm = 0;
    /**
     * True from the moment the rebirth request is sent until a reply or the timeout arrives; while
     * it is set, most resets and step changes are refused so the ritual cannot be left
     * mid-request.
     */
    private static boolean enviado = false;
    /**
     * Error shown in the audit step after a failed or timed-out rebirth; cleared on opening the
     * tab, on starting the ritual and on continuing to step 2.
     */
    private static net.minecraft.network.chat.Component erro = null;
    /**
     * Message for the last rejected purchase, shown in the constellation footer while erroCompraEm
     * is less than 5000 ms old.
     */
    private static net.minecraft.network.chat.Component erroCompra = null;
    private static long erroCompraEm = 0;

    /// Total de níveis de cada Buff na última resposta, para acender o flash quando ele sobe.
    private static final Map<String, Integer> marcosAntes = new HashMap<>();
    /**
     * Buff id to the time its level total last rose; constelacao fades the row highlight out over
     * 700 ms from that time.
     */
    private static final Map<String, Long> flash = new HashMap<>();

    /// Posição do nó do estágio atual na constelação, no último quadro; a cerimônia parte dela.
    private static int[] noPos = {0, 0, 0};

    /// O estado do Legado mudou: acende o flash dos Buffs que subiram e trata a resposta de
    /// uma compra ou de um renascimento.
    static void mudou(MundoTela g) {
        // Runs on every snapshot change, so the totals below are recomputed even when no reply is
        // pending.
        JsonObject leg = MundoCliente.legado();
        for (JsonElement el : MundoTela.arr(leg, "buffs")) {
            JsonObject buff = el.getAsJsonObject();
            int total = 0;
            for (JsonElement n : MundoTela.arr(buff, "niveis")) total += n.getAsInt();
            // put returns the previous total, which is null the first time an id is seen, so the
            // first snapshot never flashes. Example: levels [3,2] give 5; if 4 was stored, the row
            // flashes and the tick sound plays.
            Integer antes = marcosAntes.put(MundoTela.str(buff, "id"), total);
            if (antes != null && total > antes) {
                flash.put(MundoTela.str(buff, "id"), System.currentTimeMillis());
                MundoTela.somProprio("missoes_tp_tique", 0.5f, 1.10f);
            }
        }
        // With no pending reply, only the flash bookkeeping above takes effect.
        JsonObject resp = MundoCliente.resposta();
        if (resp == null) return;
        String acao = MundoTela.str(resp, "acao");
        String codigo = MundoTela.str(resp, "codigo");

        // A purchase reply is always consumed. An error is shown only for a non-empty code that
        // does not start with "ok" and is not "ok" in any letter case; an empty code counts as
        // success.
        if ("comprar".equals(acao)) {
            MundoCliente.limparResposta();
            if (!codigo.isEmpty() && !"ok".equalsIgnoreCase(codigo) && !codigo.startsWith("ok")) {
                erroCompra = MundoPincel.t("mundo.legado.comprarErro");
                erroCompraEm = System.currentTimeMillis();
            }
            return;
        }

        // Rebirth replies are handled only while this client has a request in flight; otherwise
        // the reply is neither consumed nor acted on here.
        if ("renascer".equals(acao) && enviado) {
            MundoCliente.limparResposta();
            if ("ok".equals(codigo)) {
                // Queues the ceremony for the next stage; desenhar starts it only once a snapshot
                // reports that stage. Example: estagio 2 sets 3, and the ceremony waits for
                // estagio ≥ 3.
                MundoCliente.momentoLegado = MundoTela.num(leg, "estagio") + 1;
                enviado = false;
                passo = 0;
                segurandoDesde = 0;
                Minecraft.m_91087_().m_91152_(null);
            } else {
                enviado = false;
                segurandoDesde = 0;
                passo = 1;
                // Busy codes carry a suffix, so any "ocupado:..." folds into "ocupado". Example:
                // "ocupado:luta" becomes key mundo.ritual.erro.ocupado; any code outside the four
                // known ones uses mundo.ritual.erro.erro.
                String c = codigo.startsWith("ocupado:") ? "ocupado" : codigo;
                erro = MundoPincel.t("mundo.ritual.erro." + switch (c) {
                    case "inelegivel", "ocupado", "skript", "desligado" -> c;
                    default -> "erro";
                });
            }
        }
    }

    /**
     * Resets only when no request is in flight, so reopening during a send keeps step 2 and its
     * sealing label.
     */
    static void aoAbrir() {
        if (!enviado) { passo = 0; segurandoDesde = 0; erro = null; }
    }

    /**
     * Releasing the hold restarts the fill from zero, except after the request has gone out.
     */
    static void soltou() { if (!enviado) segurandoDesde = 0; }

    /// Recua um passo dentro do ritual; devolve true quando consumiu o voltar.
    static boolean voltarRitual() {
        // Moves from 2 to 1 or from 1 to 0. It returns false on the overview or while sending, so
        // the caller handles back itself in those cases.
        if (passo != 0 && !enviado) { passo--; segurandoDesde = 0; return true; }
        return false;
    }

    /**
     * Only step 2 reacts: a press stamps the current time and a release clears it, which resets
     * the fill.
     */
    static void auditSegurar(boolean baixou) {
        if (passo != 2 || enviado) return;
        segurandoDesde = baixou ? System.currentTimeMillis() : 0;
    }

    // ── TELA ──────────────────────────────────────────────────────────────

    static void desenhar(MundoTela g, GuiGraphics g2, Font f, int w, int h, int mx, int my) {
        // A snapshot without "buffs" is treated as not yet loaded.
        JsonObject leg = MundoCliente.legado();
        if (!leg.has("buffs")) {
            MundoPincel.escreve(g2, f, MundoPincel.t("mundo.carregando"), 124, 64, 0xFF8C9DAC, false);
            return;
        }
        // Either ritual step replaces the whole tab, constellation and panel included.
        if (passo > 0) { ritual(g, g2, f, w, h, leg, mx, my); return; }

        // The panel is 166 px wide and sits 22 px from the right edge; the constellation starts at
        // x 116 and takes the remaining width.
        int pW = 166;
        int pX = w - 22 - pW;
        int cX = 116;
        int y0 = 58;
        int cW = pX - 6 - cX; // a constelação enche o espaço que sobrar ao lado do painel
        int cH = h - 44 - y0;
        constelacao(g, g2, f, cX, y0, cW, cH, leg, mx, my);
        painel(g, g2, f, pX, y0, pW, cH, leg, mx, my);

        // Abre a cerimônia do estágio recém-alcançado quando nenhuma outra está em curso.
        int pendente = MundoCliente.momentoLegado;
        // Runs after constelacao so noPos holds this frame's node position. The queued value is
        // cleared as soon as the ceremony starts, so it fires once and never while another moment
        // or a confirm dialog is open.
        if (pendente > 0 && g.momento == null && g.confirmar == null
                && MundoTela.num(leg, "estagio") >= pendente) {
            MundoCliente.momentoLegado = 0;
            g.iniciarMomento(new MundoMomento(MundoMomento.Tipo.LEGADO,
                    String.valueOf(MundoTela.num(leg, "estagio")), noPos[0], noPos[1]));
        }
    }

    /// A trilha da ascensão e a fileira de Buffs, com o `+` de compra à direita de cada linha.
    private static void constelacao(MundoTela g, GuiGraphics g2, Font f, int x, int y, int w, int h,
                                    JsonObject leg, int mx, int my) {
        // pulso swings between 0 and 1 with a period of about 2.4 s (2π·380 ms); it animates the
        // current node's halo.
        long now = System.currentTimeMillis();
        float pulso = (float) (0.5 + 0.5 * Math.sin(now / 380.0));

        MundoPincel.card(g2, f, x, y, w, h, 0xFFF2C46B, MundoPincel.t("mundo.legado.constelacao"));
        int estagio = MundoTela.num(leg, "estagio");
        JsonArray efic = MundoTela.arr(leg, "efic");
        // This local shadows the static step field; here passo is the per-level scale read from
        // the snapshot.
        double passo = MundoTela.dbl(leg, "passo");

        // O subtítulo da direita cede espaço ao título quando a coluna é estreita.
        int reservado = f.m_92852_(MundoPincel.t("mundo.legado.constelacao")) + 12;
        // The subtitle gets at most half the card width and must leave room for the title plus
        // margins. It is drawn only if that space is at least 40 px and the chosen text fits.
        int maxSub = Math.min(w / 2, w - 16 - reservado);
        Component sub = MundoPincel.melhor(f, maxSub, MundoPincel.t("mundo.legado.constelacao.sub2"),
                MundoPincel.t("mundo.legado.constelacao.sub2Curto"));
        if (maxSub >= 40 && f.m_92852_(sub) <= maxSub) {
            MundoPincel.escreveR(g2, f, sub, x + w - 8, y + 6,
                    MundoPincel.a(0xFF8C9DAC, 0.8f), false);
        }

        // A trilha mostra até seis níveis na vizinhança do estágio atual.
        int primeiro = Math.max(0, Math.min(estagio - 2, efic.size() - 6));
        int k = Math.min(6, efic.size());
        int trilhaY = y + 36;
        int ix = x + 24;
        // Node spacing; Math.max keeps the divisor at least 1 when only one node is shown.
        int es = (w - 48) / Math.max(1, k - 1);
        boolean curto = false;
        // A first pass decides for the whole row whether any full label is wider than the spacing
        // allows.
        for (int j = 0; j < k; j++) {
            if (f.m_92852_(MundoPincel.t("mundo.legado.porNivel",
                    MundoTela.fmt(passo * efic.get(primeiro + j).getAsDouble() / 100.0))) > es - 4) {
                curto = true;
            }
        }
        // Enquanto a cerimônia roda, o nível recém-alcançado aparece como pendente.
        boolean cerimonia = g.momento != null && g.momento.tipo == MundoMomento.Tipo.LEGADO;

        for (int j = 0; j < k; j++) {
            int lvl = primeiro + j;
            int nx = ix + j * es;
            // Records the current node's position for the ceremony. If the stage lies outside the
            // window, noPos keeps its previous value.
            if (lvl == estagio) noPos = new int[]{nx, trilhaY};
            if (j < k - 1) {
                // A link is coloured only when both of its ends are reached, in the colour of the
                // level it leads to.
                int link = lvl < estagio ? MundoPincel.a(MundoPincel.est(lvl + 1), 0.75f)
                        : MundoPincel.a(0xFF8C9DAC, 0.25f);
                g2.m_280509_(nx + 9, trilhaY, nx + es - 9, trilhaY + 1, link);
            }
            // During a Legacy ceremony the newly reached node stays unlit until g.momento.tempo()
            // reaches 0.85.
            boolean ativo = lvl <= estagio && !(cerimonia && lvl == estagio && g.momento.tempo() < 0.85f);
            if (lvl == estagio && ativo) MundoPincel.halo(g2, nx, trilhaY, 16 + 2 * pulso, MundoPincel.est(lvl), 0.9f);
            MundoPincel.anel(g2, nx, trilhaY, 8, ativo ? MundoPincel.est(lvl) : MundoPincel.a(0xFF8C9DAC, 0.35f));
            if (ativo) MundoPincel.plate(g2, nx - 5, trilhaY - 5, 11, 11, 3,
                    MundoPincel.a(MundoPincel.est(lvl), lvl == estagio ? 0.95f : 0.55f));
            MundoPincel.escreveC(g2, f, MundoPincel.c(MundoPincel.romano(lvl)), nx + 1, trilhaY - 4,
                    ativo ? 0xFF1A1206 : MundoPincel.a(0xFF8C9DAC, 0.7f), false);
            // Percentage per level is passo × efic[lvl] / 100. Example: passo 2.0 and efic 50 give
            // 1.0.
            String pct = MundoTela.fmt(passo * efic.get(lvl).getAsDouble() / 100.0);
            // Se algum rótulo não cabe na largura, todos viram só o percentual.
            Component rot = curto ? MundoPincel.caber(f, MundoPincel.c("+" + pct + "%"), es - 4)
                    : MundoPincel.t("mundo.legado.porNivel", pct);
            MundoPincel.escreveC(g2, f, rot, nx + 1, trilhaY + 12,
                    ativo ? MundoPincel.est(lvl) : MundoPincel.a(0xFF8C9DAC, 0.6f), false);
        }

        // Fileira de Buffs: ícone, nome, pips por nível, percentual e o `+` de compra.
        JsonArray buffs = MundoTela.arr(leg, "buffs");
        int pontos = MundoTela.num(leg, "pontos");
        int nivelMax = MundoTela.num(leg, "nivelMax");
        int by = y + 66;
        // Row height is the space left below the track divided among the buffs, clamped to 16–21
        // px. Example: 108 px for 5 buffs gives 21; for 8 buffs it gives 13, raised to 16.
        int rowH = Math.max(16, Math.min(21, (h - 92) / Math.max(1, buffs.size())));
        // Pips are drawn for stages estagio−2 through estagio; the earlier ones collapse into
        // "+N". Example: at stage 4, "+2" is shown and then pips for stages 2, 3 and 4.
        int ladoEst = Math.max(0, estagio - 2);
        for (int i = 0; i < buffs.size(); i++) {
            JsonObject b = buffs.get(i).getAsJsonObject();
            String id = MundoTela.str(b, "id");
            JsonArray niveis = MundoTela.arr(b, "niveis");
            int ry = by + i * rowH;

            Long tf = flash.get(id);
            // The highlight fades linearly from full to nothing over 700 ms after the flash time.
            float surto = tf == null ? 0 : Math.max(0, 1 - (now - tf) / 700f);
            if (surto > 0) MundoPincel.plate(g2, x + 4, ry - 2, w - 8, rowH - 2, 3,
                    MundoPincel.a(0xFFF2C46B, 0.22f * surto));

            MundoPincel.icone(g2, ICONE.getOrDefault(id, ICONE.get("tp")), x + 8, ry, 14);
            MundoPincel.escreve(g2, f, MundoPincel.t("mundo.legado.buff." + id), x + 26, ry + 3, 0xFFE4EDF3, false);

            int px = x + 62;
            // Pips dos estágios vizinhos ao atual; os anteriores se resumem no "+N".
            // `espelhado` marca que ainda há nível a comprar em algum estágio até o atual.
            if (ladoEst > 0) { MundoPincel.escreve(g2, f, MundoPincel.c("+" + ladoEst), px - 2, ry + 3, MundoPincel.a(0xFF8C9DAC, 0.8f), false); px += 14; }
            boolean espelhado = false;
            for (int n = ladoEst; n <= estagio; n++) {
                // Stages missing from the array count as zero bought levels.
                int m = n < niveis.size() ? niveis.get(n).getAsInt() : 0;
                if (m < nivelMax) espelhado = true;
                for (int d = 0; d < nivelMax; d++)
                    MundoPincel.plate(g2, px + d * 9, ry + 3, 7, 8, 2,
                            d < m ? MundoPincel.est(n) : MundoPincel.a(MundoPincel.est(n), 0.14f));
                px += nivelMax * 9 + 8;
            }
            // Hidden earlier stages are also checked, so the buy button stays enabled while any
            // stage up to the current one has room.
            for (int n = 0; n < ladoEst; n++)
                if ((n < niveis.size() ? niveis.get(n).getAsInt() : 0) < nivelMax) espelhado = true;

            int fx = x + w - 26;
            MundoPincel.escreveR(g2, f, MundoPincel.c("+" + MundoTela.fmt(MundoTela.dbl(b, "pct")) + "%"),
                    fx - 6, ry + 3, 0xFFF2C46B, false);
            // Buying needs points, room in some stage up to the current one, and the snapshot's
            // "ligado" flag.
            boolean pode = pontos > 0 && espelhado && MundoTela.bool(leg, "ligado");
            boolean sobre = mx >= fx && my >= ry + 1 && mx < fx + 18 && my < ry + 13;
            ChampionsMenuTheme.button(g2, fx, ry + 1, 18, 12, sobre && pode ? 1.0f : 0.0f, false, pode, 0xFFF2C46B);
            MundoPincel.escreveC(g2, f, MundoPincel.c("+"), fx + 10, ry + 3, pode ? 0xFFE4EDF3 : 0xFF56636F, false);
            // A disabled button still registers a "leg:nao:" target; clique consumes it and does
            // nothing.
            g.alvos.add(new MundoTela.Alvo(pode ? "leg:comprar:" + id : "leg:nao:" + id, fx, ry + 1, 18, 12));

            // Dica da linha inteira do Buff.
            if (mx >= x + 4 && my >= ry - 2 && mx < fx + 18 && my < ry - 2 + rowH - 2)
                dicaBuff(g, leg, b, estagio, nivelMax, pontos, espelhado);
        }

        int rodapeY = y + h - 18;
        // O erro da última compra ocupa o lugar dos pontos por alguns segundos.
        if (erroCompra != null && System.currentTimeMillis() - erroCompraEm < 5000) {
            MundoPincel.escreve(g2, f, MundoPincel.caber(f, erroCompra, w - 110), x + 8,
                    rodapeY, 0xFFEB9B7D, false);
        } else {
            MundoPincel.escreve(g2, f, MundoPincel.t("mundo.legado.pontos", pontos), x + 8, rodapeY,
                    pontos > 0 ? 0xFFF2C46B : 0xFF8C9DAC, false);
        }
        // Hovering over the points label shows the prestige-points glossary entry.
        if (mx >= x + 8 && my >= rodapeY - 2 && mx < x + 8 + f.m_92852_(MundoPincel.t("mundo.legado.pontos", pontos)) && my < rodapeY + 10)
            g.dica(MundoGuia.termo("pontosPrestigio"));
        // The prestige button is at least 80 px wide, or the label width plus 22 px.
        int prestigioW = Math.max(80, f.m_92852_(MundoPincel.t("mundo.legado.prestigioBtn")) + 22);
        g.botao(g2, "leg:prestigio", x + w - 8 - prestigioW, rodapeY - 5, prestigioW, 16,
                MundoPincel.t("mundo.legado.prestigioBtn"), 0xFFF2C46B, true, 0, mx, my);
        MundoPincel.seta(g2, x + w - 18, rodapeY - 1, false, MundoPincel.a(0xFFE4EDF3, 0.8f));
    }

    /// Dica de uma linha de Buff: total, próximo ganho e pontos restantes.
    private static void dicaBuff(MundoTela g, JsonObject leg, JsonObject b, int estagio, int nivelMax,
                                 int pontos, boolean espelhado) {
        // Builds the tooltip lines: name, current total against the cap, next gain or full, and a
        // points line.
        String id = MundoTela.str(b, "id");
        List<Component> linhas = new ArrayList<>();
        linhas.add(MundoPincel.t("mundo.legado.buffNome." + id));
        linhas.add(MundoPincel.t("mundo.legado.dica.total", MundoTela.fmt(MundoTela.dbl(b, "pct")),
                MundoTela.fmt(MundoTela.dbl(leg, "teto"))));
        // proximoEstagio receives the buff object, so it scans the buff's own per-stage levels.
        int rota = proximoEstagio(b, estagio, nivelMax);
        linhas.add(rota >= 0
                ? MundoPincel.t("mundo.legado.dica.ganha", MundoTela.fmt(MundoTela.dbl(leg, "passo")
                        * MundoTela.arr(leg, "efic").get(rota).getAsDouble() / 100.0), MundoPincel.romano(rota))
                : MundoPincel.t("mundo.legado.dica.cheio"));
        // A missing-points line takes precedence; the remaining-points line appears only when some
        // stage still has room.
        if (pontos <= 0) linhas.add(MundoPincel.t("mundo.legado.dica.semPontos"));
        else if (espelhado) linhas.add(MundoPincel.t("mundo.legado.dica.restam", pontos));
        g.dica(linhas);
    }

    /// O primeiro estágio, até o atual, que ainda não está cheio; -1 se todos estão.
    private static int proximoEstagio(JsonObject leg, int estagio, int nivelMax) {
        // Despite the parameter name, this is the buff object, and niveis holds its bought levels
        // per stage.
        JsonArray niveis = MundoTela.arr(leg, "niveis");
        // Scans from stage 0 upward and returns the earliest stage with room. Example: levels
        // [3,1], nivelMax 3, estagio 1 gives 1.
        for (int n = 0; n <= estagio; n++) {
            if ((n < niveis.size() ? niveis.get(n).getAsInt() : 0) < nivelMax) return n;
        }
        return -1;
    }

    /// O painel do renascimento, à direita: requisitos da trilha e da saga, e o botão do ritual.
    private static void painel(MundoTela g, GuiGraphics g2, Font f, int x, int y, int w, int h,
                               JsonObject leg, int mx, int my) {
        // The card, seal and divider use the current stage's colour; next-stage text uses the
        // following colour.
        int estagio = MundoTela.num(leg, "estagio");
        int cor = MundoPincel.est(estagio);
        MundoPincel.card(g2, f, x, y, w, h, cor, null);

        // Cabeçalho: o selo e o título apontam o estágio em que o jogador já está.
        MundoPincel.selo(g2, f, x + 22, y + 26, 11, estagio, MundoPincel.romano(estagio));
        MundoPincel.escreve(g2, f, MundoPincel.caber(f,
                estagio == 0 ? MundoPincel.t("mundo.legado.titulo0") : MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(estagio)), w - 48),
                x + 42, y + 14, MundoPincel.mix(cor, 0xFFE4EDF3, 0.3f), true);
        MundoPincel.escreve(g2, f, MundoPincel.caber(f,
                estagio == 0 ? MundoPincel.t("mundo.legado.sub0") : MundoPincel.t("mundo.legado.sub", MundoPincel.romano(estagio)), w - 48), x + 42, y + 26, 0xFF8C9DAC, false);
        g2.m_280509_(x + 8, y + 46, x + w - 8, y + 47, MundoPincel.a(cor, 0.25f));

        // "maximo" marks the last stage; it swaps the next-rebirth line and the rebirth
        // consequences for a single message.
        boolean max = MundoTela.bool(leg, "maximo");
        // A linha do próximo renascimento é cortada à largura do cartão.
        MundoPincel.escreve(g2, f, MundoPincel.caber(f,
                max ? MundoPincel.t("mundo.legado.maximo") : MundoPincel.t("mundo.legado.proximo", MundoPincel.romano(estagio + 1)),
                w - 16), x + 8, y + 53, MundoPincel.est(Math.min(MundoPincel.EST.length - 1, estagio + 1)), false);

        int marcosReq = MundoTela.num(leg, "marcos");
        // The required count is at least 1, which keeps the bar's division defined. The shown
        // count is capped. Example: 7 of 5 shows "5 / 5".
        int exigidos = Math.max(1, MundoTela.num(leg, "exigidos"));
        // Cada requisito ocupa sempre a mesma altura, cumprido ou não.
        int y0 = y + 67;
        MundoPincel.check(g2, x + 8, y0, marcosReq >= exigidos);
        MundoPincel.escreve(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.legado.req.trilha", MundoPincel.romano(estagio)), w - 70),
                x + 21, y0 + 1, 0xFFE4EDF3, false);
        MundoPincel.escreveR(g2, f, MundoPincel.c(Math.min(marcosReq, exigidos) + " / " + exigidos), x + w - 8, y0 + 1, 0xFF8C9DAC, false);
        if (mx >= x + 4 && my >= y0 - 2 && mx < x + w - 4 && my < y0 + 16)
            g.dica(MundoGuia.termo("marcos"));
        MundoPincel.barra(g2, x + 21, y0 + 12, w - 29, 4, (float) marcosReq / exigidos, cor);
        y0 += 22;

        // Requisito das sagas do arco: marca, contagem e, na dica, a lista de sagas.
        JsonObject saga = MundoTela.obj(leg, "arco");
        JsonArray sagas = MundoTela.arr(saga, "sagas");
        int sagasOk = 0;
        // Counts completed sagas for the "done / total" label and the bar.
        for (JsonElement se : sagas) if (MundoTela.bool(se.getAsJsonObject(), "ok")) sagasOk++;
        MundoPincel.check(g2, x + 8, y0, MundoTela.bool(saga, "ok"));
        MundoPincel.escreve(g2, f, MundoPincel.caber(f, estagio == 0 ? MundoPincel.t("mundo.legado.req.arco0") : MundoPincel.t("mundo.legado.req.arco"), w - 70),
                x + 21, y0 + 1, 0xFFE4EDF3, false);
        MundoPincel.escreveR(g2, f, MundoPincel.c(sagasOk + " / " + sagas.size()), x + w - 8, y0 + 1, 0xFF8C9DAC, false);
        // An empty saga list draws a full bar instead of dividing by zero.
        MundoPincel.barra(g2, x + 21, y0 + 12, w - 29, 4, sagas.isEmpty() ? 1 : (float) sagasOk / sagas.size(), cor);
        if (mx >= x + 4 && my >= y0 - 2 && mx < x + w - 4 && my < y0 + 16) {
            List<Component> linhas = new ArrayList<>();
            for (JsonElement se : sagas) {
                JsonObject s = se.getAsJsonObject();
                linhas.add(MundoPincel.c((MundoTela.bool(s, "ok") ? "[x] " : "[ ] ")
                        + Component.m_237115_("mundo.saga." + MundoTela.str(s, "id")).getString()));
            }
            g.dica(linhas);
        }
        y0 += 22;

        // O botão do ritual; acima dele, o motivo de não poder renascer, quando houver.
        boolean pode = MundoTela.bool(leg, "pode");
        String ocupado = MundoTela.str(leg, "ocupado");
        // Only one blocking reason is shown, in priority order: missing "skript" flag, then a busy
        // state, then what is still missing. The missing line is skipped when rebirth is allowed
        // or the maximum is reached.
        Component motivo = !MundoTela.bool(leg, "skript") ? MundoPincel.t("mundo.legado.semSkript")
                : !ocupado.isEmpty() ? MundoPincel.t("mundo.legado.ocupado." + chaveOcupado(ocupado))
                : !pode && !max ? falta(leg) : null;
        if (motivo != null)
            MundoPincel.paragrafo(g2, f, motivo, x + 8, y0, w - 16, 0xFFEB9B7D, 10, 2);
        // O botão desce quando o motivo do bloqueio ocupa duas linhas.
        int btnY = Math.max(y + 120, motivo == null ? 0 : y0 + 2 + 10
                * Math.min(2, f.m_92923_(motivo, w - 16).size()));
        // Same 380 ms pulse as the constellation; it brightens the enabled button.
        float acender = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 380.0));
        g.botao(g2, "leg:renascer", x + 8, btnY, w - 16, 22, MundoPincel.t("mundo.legado.renascer"),
                MundoPincel.est(Math.min(MundoPincel.EST.length - 1, estagio + 1)), pode,
                pode ? 0.6f + 0.4f * acender : 0, mx, my);
        if (pode)
            MundoPincel.escreveC(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.legado.abreRitual"), w - 8),
                    x + w / 2, btnY + 26, MundoPincel.a(0xFF8C9DAC, 0.85f), false);

        // O que acontece ao renascer, na cor do próximo estágio.
        int rodaCima = y + 160;
        int rodaBaixo = y + h - 6;
        MundoPincel.escreve(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.legado.aoRenascer"), w - 16),
                x + 8, rodaCima, MundoPincel.a(MundoPincel.est(Math.min(MundoPincel.EST.length - 1, estagio + 1)), 0.95f), false);
        int lyy = rodaCima + 12;
        if (max) {
            MundoPincel.paragrafo(g2, f, MundoPincel.t("mundo.legado.maximo"), x + 8, lyy, w - 16, 0xFF8C9DAC, 10, 2);
        } else {
            // Cada uma das três frases recebe no máximo um terço da altura que sobra.
            Component[] promessa = {
                    MundoPincel.t("mundo.legado.ao.perde"),
                    MundoPincel.t("mundo.legado.ao.mantem"),
                    MundoPincel.t("mundo.legado.ao.ganha", MundoPincel.romano(estagio + 1))
            };
            int[] corPromessa = {0xFFEB9B7D, 0xFF8EDB8C, 0xFFFFE7A6};
            // Each of the three sentences may wrap to one or two lines, depending on a third of
            // the remaining height in 10 px lines. Example: 70 px gives 2, 50 px gives 1.
            int limite = Math.max(1, Math.min(2, (rodaBaixo - lyy) / 3 / 10));
            // The loop also stops early when another 10 px line would pass the bottom of the card.
            for (int i = 0; i < 3 && lyy + 10 <= rodaBaixo; i++) {
                // cada frase ganha um marcador na sua cor
                MundoPincel.plate(g2, x + 8, lyy + 2, 3, 3, 1, corPromessa[i]);
                // Advances 10 px for each unit returned by paragrafo, plus a 2 px gap before the
                // next sentence.
                lyy += 10 * MundoPincel.paragrafo(g2, f, MundoPincel.frases(f, promessa[i], w - 22, limite, true),
                        x + 15, lyy, w - 22, MundoPincel.mix(corPromessa[i], 0xFFE4EDF3, 0.35f), 10, limite) + 2;
            }
            if (mx >= x && my >= rodaCima && mx < x + w && my < rodaBaixo)
                g.dica(MundoPincel.t("mundo.legado.aoRenascer"), MundoPincel.t("mundo.guia.legado.t4"),
                        MundoPincel.t("mundo.guia.legado.rende"));
        }
    }

    /// O que ainda falta para renascer: marcos, sagas ou a trilha.
    private static Component falta(JsonObject leg) {
        // The marks shortfall is clamped at 0, so an excess of marks does not show a negative
        // count.
        int m = Math.max(0, MundoTela.num(leg, "exigidos") - MundoTela.num(leg, "marcos"));
        List<String> saga = new ArrayList<>();
        for (JsonElement se : MundoTela.arr(MundoTela.obj(leg, "arco"), "sagas")) {
            if (!MundoTela.bool(se.getAsJsonObject(), "ok"))
                saga.add(MundoTela.str(se.getAsJsonObject(), "id"));
        }
        // One open saga is named; several are reported only by their count.
        Component s = saga.isEmpty() ? null
                : saga.size() == 1 ? MundoPincel.t("mundo.legado.falta.saga", MundoPincel.t("mundo.saga." + saga.get(0)))
                : MundoPincel.t("mundo.legado.falta.sagas", saga.size());
        // When both marks and sagas are missing, the two texts are joined with a space. If neither
        // is missing, the track message is the fallback.
        if (m > 0 && s != null)
            return MundoPincel.c(MundoPincel.t("mundo.legado.falta.marcos", m).getString() + " " + s.getString());
        if (m > 0) return MundoPincel.t("mundo.legado.falta.marcos", m);
        return s != null ? s : MundoPincel.t("mundo.legado.faltaTrilha");
    }

    /// Mapeia o estado que o painel sabe descrever; o que não conhece sai como "outro".
    private static String chaveOcupado(String estado) {
        // Only these seven states keep their own key; any other value uses the "outro" key.
        return switch (estado) {
            case "pendente", "cena", "fundido", "luta", "dead", "loading", "torneio" -> estado;
            default -> "outro";
        };
    }

    /// O ritual em dois passos. O passo 1 é a auditoria; o passo 2 é o círculo segurado.
    private static void ritual(MundoTela g, GuiGraphics g2, Font f, int w, int h, JsonObject leg, int mx, int my) {
        // The back target depends on the step: in step 1 it cancels to the overview, and in step 2
        // it returns to the audit.
        int estagio = MundoTela.num(leg, "estagio");
        int x = 116, topo = 80, pW = w - 22 - x, pH = h - 44;
        g.botaoVoltar(g2, passo == 1 ? "rit:cancelar" : "rit:voltar", x, 57, 76, mx, my);
        MundoPincel.escreve(g2, f, MundoPincel.t("mundo.ritual.titulo"), x + 84, 62, 0xFFF2C46B, true);
        // The step label gets the width left after the back button, the title and a 20 px margin.
        MundoPincel.escreveR(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.ritual.passoDe", passo,
                MundoPincel.romano(estagio), MundoPincel.romano(estagio + 1)),
                pW - 84 - f.m_92852_(MundoPincel.t("mundo.ritual.titulo")) - 20),
                x + pW, 62, 0xFF8C9DAC, false);
        if (passo == 1) ritualAuditoria(g, g2, f, x, topo, pW, pH - topo, leg, estagio, mx, my);
        else ritualCirculo(g, g2, f, x, topo, pW, pH - topo, leg, estagio, mx, my);
    }

    /// Passo 1: o que se perde, o que se mantém e o que se ganha — três colunas lado a lado.
    private static void ritualAuditoria(MundoTela g, GuiGraphics g2, Font f, int x, int y, int w, int h,
                                        JsonObject leg, int estagio, int mx, int my) {
        // Three item lists are built and handed to coluna, one per column.
        JsonObject perde = MundoTela.obj(leg, "perde");
        List<Component> colPerde = new ArrayList<>();
        List<Component> colMantem = new ArrayList<>();
        List<Component> colGanha = new ArrayList<>();

        colPerde.add(MundoPincel.t("mundo.ritual.perde.atributos"));
        for (JsonElement e : MundoTela.arr(perde, "atributos")) {
            JsonObject a = e.getAsJsonObject();
            // The two leading spaces matter: coluna treats lines starting with two spaces as
            // one-line sub-items under the previous heading.
            colPerde.add(MundoPincel.c("  " + Component.m_237115_("mundo.legado.buff."
                    + MundoTela.str(a, "id").toLowerCase(Locale.ROOT)).getString()
                    + "  " + curto(MundoTela.str(a, "de")) + "  >  " + curto(MundoTela.str(a, "para"))));
        }
        colPerde.add(MundoPincel.t("mundo.ritual.perde.tp", curto(MundoTela.str(perde, "tp"))));
        colPerde.add(MundoPincel.t("mundo.ritual.perde.sagas", MundoTela.num(perde, "sagasFeitas"),
                MundoTela.num(perde, "sagasTotal")));
        colPerde.add(MundoPincel.t("mundo.ritual.perde.fecha"));

        // Seven fixed kept categories, followed by the world line.
        for (String m : new String[]{"zeni", "formas", "ultimates", "maestria", "marcos", "identidade", "cosmeticos"})
            colMantem.add(MundoPincel.t("mundo.ritual.mantem." + m));
        colMantem.add(MundoPincel.t("mundo.ritual.mantem.mundo"));

        // Ganho por nível do próximo estágio, quando a trilha o conhece.
        JsonArray efic = MundoTela.arr(leg, "efic");
        // Shows "?" when efic has no entry for the next stage.
        String pct = estagio + 1 < efic.size()
                ? MundoTela.fmt(MundoTela.dbl(leg, "passo") * efic.get(estagio + 1).getAsDouble() / 100.0) : "?";
        colGanha.add(MundoPincel.t("mundo.ritual.ganha.trilha", MundoPincel.romano(estagio + 1), pct));
        if (MundoTela.bool(leg, "tituloProx"))
            colGanha.add(MundoPincel.t("mundo.ritual.ganha.titulo", MundoPincel.romano(estagio + 1)));
        colGanha.add(MundoPincel.t("mundo.ritual.ganha.selo"));
        colGanha.add(MundoPincel.t("mundo.ritual.ganha.sagas"));

        int gap = 6;
        // Three equal columns with two 6 px gaps. Example: w 300 gives 96 px per column.
        int cw = (w - gap * 2) / 3;
        int cardH = h - 30;
        coluna(g2, f, x, y, cw, cardH, MundoPincel.t("mundo.ritual.perde"), 0xFFEB9B7D, colPerde,
                MundoPincel.t("mundo.ritual.perde.aviso"));
        coluna(g2, f, x + cw + gap, y, cw, cardH, MundoPincel.t("mundo.ritual.mantem"), 0xFF8EDB8C, colMantem, null);
        coluna(g2, f, x + (cw + gap) * 2, y, cw, cardH, MundoPincel.t("mundo.ritual.ganha"), MundoPincel.est(estagio + 1), colGanha, null);

        int barY = y + h - 22;
        if (erro != null)
            MundoPincel.escreve(g2, f, MundoPincel.caber(f, erro, w - 170), x, barY + 6, 0xFFEB9B7D, false);
        else
            MundoPincel.escreve(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.ritual.nadaAinda"), w - 170),
                    x, barY + 6, MundoPincel.a(0xFF8C9DAC, 0.8f), false);
        // Continue is enabled only by the snapshot's "pode" flag.
        g.botao(g2, "rit:continuar", x + w - 150, barY, 150, 20, MundoPincel.t("mundo.ritual.continuar"),
                MundoPincel.est(estagio + 1), MundoTela.bool(leg, "pode"), 0.8f, mx, my);
    }

    /// Uma coluna do ritual: título no topo, itens abaixo e um aviso opcional no rodapé.
    private static void coluna(GuiGraphics g2, Font f, int x, int y, int w, int h, Component titulo,
                               int cor, List<Component> itens, Component aviso) {
        // Draws the panel, a top accent strip and the centred title, then lays out the items.
        ChampionsMenuTheme.panel(g2, x, y, w, h, cor, 1.0f);
        g2.m_280509_(x + 1, y, x + w - 1, y + 2, MundoPincel.a(cor, 0.8f));
        MundoPincel.escreveC(g2, f, titulo, x + w / 2, y + 9, cor, true);
        int iy = y + 26;
        // 28 px are reserved at the bottom when a warning will be drawn.
        int max = y + h - (aviso != null ? 28 : 6);
        for (Component c : itens) {
            // Items that would start within 8 px of the limit are dropped, not squeezed in.
            if (iy > max - 8) break;
            boolean indentado = c.getString().startsWith("  ");
            if (!indentado) MundoPincel.plate(g2, x + 8, iy + 2, 3, 3, 1, cor);
            // Linhas indentadas são sub-itens de uma linha só; as demais quebram em parágrafo.
            if (indentado)
                g2.m_280614_(f, MundoPincel.caber(f, MundoPincel.c(c.getString().trim()), w - 26), x + 20, iy, 0xFF8C9DAC, false);
            else
                iy += 10 * (MundoPincel.paragrafo(g2, f, c, x + 15, iy, w - 22, 0xFFE4EDF3, 10, Math.max(1, (max - iy) / 10)) - 1);
            iy += indentado ? 12 : 15;
        }
        if (aviso != null)
            MundoPincel.paragrafo(g2, f, aviso, x + 8, y + h - 4 - 10 * (f.m_92923_(aviso, w - 16).size() > 1 ? 2 : 1),
                    w - 16, MundoPincel.a(0xFFEB9B7D, 0.9f), 10, 2);
    }

    /// Passo 2: o círculo que se enche enquanto o botão é segurado. Soltar zera; encher dispara.
    private static void ritualCirculo(MundoTela g, GuiGraphics g2, Font f, int x, int y, int w, int h,
                                      JsonObject leg, int estagio, int mx, int my) {
        // Everything in this step shows the stage the player is moving to, in that stage's colour.
        int novo = estagio + 1;
        int cor = MundoPincel.est(novo);
        int cardW = Math.min(340, w - 40);
        int cx0 = x + (w - cardW) / 2;
        int cxm = x + w / 2;

        MundoPincel.halo(g2, cxm, y + 60, 120, cor, 0.25f);
        ChampionsMenuTheme.panel(g2, cx0, y, cardW, h, cor, 1.0f);

        // The hold time in seconds comes from "segurar", defaulting to 2.0 and never below 0.5.
        double alvo = Math.max(0.5, leg.has("segurar") ? leg.get("segurar").getAsDouble() : 2.0);
        // Example: with alvo 2.0, holding for 1000 ms gives prog 0.5; after 2000 ms it reaches 1.
        float prog = segurandoDesde == 0 ? 0
                : (float) Math.min(1, (System.currentTimeMillis() - segurandoDesde) / (alvo * 1000));
        // The shake speeds up as the bar fills: the divisor drops from 220 ms to 100 ms.
        float tremor = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / (220.0 - 120.0f * prog)));

        // Anéis e selo do estágio para o qual o jogador vai; crescem conforme o progresso.
        int arteY = y + Math.min(52, h / 4);
        MundoPincel.anel(g2, cxm, arteY, 36 + 2 * tremor * prog, MundoPincel.a(cor, 0.45f + 0.4f * prog));
        MundoPincel.anel(g2, cxm, arteY, 42 + 4 * prog, MundoPincel.a(cor, 0.18f + 0.3f * prog));
        MundoPincel.selo(g2, f, cxm, arteY, 22, novo, MundoPincel.romano(novo));

        int nomeY = arteY + 44;
        ChampionsTitleText.titleCentered(g2, MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(novo)), cxm, nomeY,
                cor, 1.0f, 2.0f, cor);
        MundoPincel.escreveC(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.ritual.frase1"), cardW - 16), cxm, nomeY + 24, 0xFFE4EDF3, false);
        MundoPincel.escreveC(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.ritual.frase2"), cardW - 16), cxm, nomeY + 36, 0xFF8C9DAC, false);

        // O botão segurável: enche da esquerda para a direita enquanto dura, e zera no soltar.
        int bw = Math.min(240, cardW - 40);
        int bx = cxm - bw / 2;
        // The button stays at least 44 px above the card's bottom edge.
        int by = Math.min(y + h - 44, nomeY + 54);
        int bh = 24;
        MundoPincel.halo(g2, bx + bw * prog, by + bh / 2f, 24, cor, 0.2f + 0.7f * prog);
        MundoPincel.plate(g2, bx, by, bw, bh, 5, 0xED253A49);
        // The fill width tracks prog across the inner width, 2 px narrower than the button.
        int cheio = Math.round((bw - 2) * prog);
        if (cheio > 0) {
            MundoPincel.plate(g2, bx + 1, by + 1, cheio, bh - 2, 4, MundoPincel.a(cor, 0.78f));
            g2.m_280509_(bx + 3, by + 1, bx + 1 + cheio, by + 2, MundoPincel.a(0xFFFFFF, 0.35f));
        }
        MundoPincel.escreveC(g2, f, enviado ? MundoPincel.t("mundo.ritual.selando") : MundoPincel.t("mundo.ritual.segure"),
                cxm, by + 8, 0xFFE4EDF3, true);
        g.alvos.add(new MundoTela.Alvo("rit:segurar", bx, by, bw, bh));

        MundoPincel.escreveC(g2, f, MundoPincel.caber(f, MundoPincel.t("mundo.ritual.dicaSegurar", MundoTela.fmt(alvo)), cardW - 16),
                cxm, by + bh + 6, 0xFF8C9DAC, false);

        // Sending happens inside drawing, on the first frame where prog reaches 1; enviado keeps
        // later frames from sending again.
        if (prog >= 1 && !enviado) {
            enviado = true;
            enviadoEm = System.currentTimeMillis();
            MundoTela.somProprio("confirm_menu", 0.8f, 1.1f);
            MundoCliente.enviar("legado", "renascer", "");
        }
        // With no reply after 8000 ms, the ritual returns to step 1 with the generic error. A
        // reply arriving later is skipped by mudou because enviado is false by then.
        if (enviado && System.currentTimeMillis() - enviadoEm > 8000) {
            enviado = false;
            segurandoDesde = 0;
            erro = MundoPincel.t("mundo.ritual.erro.erro");
            passo = 1;
        }
    }

    /// Números longos ficam compactos para caber numa linha.
    private static String curto(String v) {
        // Empty or null values read as "0".
        if (v == null || v.isEmpty()) return "0";
        // Values that cannot be parsed or compacted are shown as they are, cut to 12 characters
        // plus an ellipsis.
        try { return ExactNumberFormatter.compact(new BigInteger(v)); }
        catch (RuntimeException | LinkageError ignored) { return v.length() > 12 ? v.substring(0, 12) + "…" : v; }
    }

    // ── CLIQUES ───────────────────────────────────────────────────────────

    /// Identificadores `leg:*` e `rit:*`.
    static boolean clique(MundoTela g, String id) {
        // The prefix is four characters, and "comprar:" is eight, so what remains is the buff id.
        if (id.startsWith("leg:")) {
            String s = id.substring(4);
            if (s.startsWith("comprar:")) {
                // The previous purchase error is cleared before the new request goes out.
                erroCompra = null;
                MundoCliente.enviar("legado", "comprar", s.substring(8));
                MundoTela.som();
            } else if (s.equals("prestigio")) {
                MundoCliente.enviar("legado", "prestigio", "");
                MundoTela.som();
            }
            else if (s.equals("renascer")) { passo = 1; erro = null; MundoTela.somProprio("ui_menu_switch", 0.5f, 0.95f); }
            // Every "leg:" id counts as handled, including the "leg:nao:" ids of disabled buy
            // buttons.
            return true;
        }
        if (id.startsWith("rit:")) {
            switch (id.substring(4)) {
                case "cancelar" -> { passo = 0; segurandoDesde = 0; MundoTela.som(0.8f, 0.5f); }
                // Going back from step 2 is refused while the request is in flight.
                case "voltar" -> { if (!enviado) { passo = 1; segurandoDesde = 0; MundoTela.som(0.8f, 0.5f); } }
                case "continuar" -> { passo = 2; erro = null; MundoTela.som(1.1f, 0.6f); }
                // The hold starts on click; releasing is handled through soltou or auditSegurar.
                case "segurar" -> { if (!enviado) segurandoDesde = System.currentTimeMillis(); }
                default -> { }
            }
            return true;
        }
        // Ids from other tabs are left for other handlers.
        return false;
    }
}
