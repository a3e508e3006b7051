/*
 * Draws the patrol page of the world screen from the JSON snapshot returned by
 * MundoCliente.patrulha(). It shows a two-tab row, then either the rift board with its contracts
 * strip or the shop grid, and always a right column with career, radar and fragment balance.
 * desenhar is the per-frame entry point and fans out to the other drawing methods. It also stores
 * the board rectangle and scroll limit that rolar later reads, so rolar does nothing until a board
 * frame has been drawn. State shared across frames is static: the shop flag, the chosen rift, the
 * scroll position and the time the current snapshot object was first seen, which the countdowns
 * subtract from. Clicks arrive through clique; a purchase opens a confirmation dialog that sends
 * the request and then watches the snapshot's "msg" block for a shop reply.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/** "A patrulha": hub de fendas (quadro pequeno + contratos), loja, radar e rastreio. */
@OnlyIn(Dist.CLIENT)
final class PatrulhaPagina {

    /**
     * Static-only holder; never instantiated.
     */
    private PatrulhaPagina() {}

    /**
     * Opaque ARGB accent used for the patrol frame, bars, buttons and tracking marks.
     */
    static final int PAT = 0xFF6FC3FF;
    static final int ROXO = 0xFFA88BFF;

    /**
     * Id of the rift the user picked. quadro reads it each frame; if the id is not in the current
     * list, the first rift is expanded instead and this field is left unchanged.
     */
    static String selecionada;
    /**
     * True while the shop tab is shown. clique and proximaAba change it; desenhar, abas, rolar and
     * the right-column button read it.
     */
    static boolean lojaAberta;

    /**
     * Order of the five-segment progress strip; indiceFase returns positions in this array. "eco"
     * is absent and is mapped to position 1.
     */
    private static final String[] FASES = {"sinais", "aberta", "escalada", "chefe", "consequencia"};

    /**
     * The last snapshot object drawn, compared by reference; vistoEm is the wall-clock millis at
     * which that object was first seen, so falta can subtract the seconds elapsed since then.
     */
    private static JsonObject visto;
    private static long vistoEm;
    /**
     * Item stacks cached per "id#qty" key; entries are never removed, and ids with no item cache
     * the empty stack.
     */
    private static final Map<String, ItemStack> ITENS = new HashMap<>();

    /**
     * Index of the first rift drawn on the board; rolagemMax is recomputed by every board frame as
     * the largest useful index.
     */
    static int rolagem;
    static int rolagemMax;
    /**
     * Board rectangle {x, y, w, h} from the last board frame, used by rolar for its hit test; null
     * until the board has been drawn.
     */
    private static int[] lista;

    private static ResourceLocation tex(String path) {
        return new ResourceLocation("dragonminez", path);
    }

    /**
     * Only "maior" and "eco" have their own textures; every other type, including an empty one,
     * gets the stable fragment icon.
     */
    private static ResourceLocation iconeTipo(String tipo) {
        return switch (tipo) {
            case "maior" -> tex("textures/item/champions/fragmento_atemporal_completo.png");
            case "eco" -> tex("textures/item/champions/fragmento_atemporal_quebrado.png");
            default -> tex("textures/item/champions/frag_temporal_stable.png");
        };
    }

    /**
     * "consequencia" and unknown phases fall to the green default; "eco" reuses the purple
     * constant.
     */
    static int faseCor(String fase) {
        return switch (fase) {
            case "sinais" -> 0xFF8FB7C9;
            case "aberta" -> PAT;
            case "escalada" -> 0xFFEB9B7D;
            case "chefe" -> 0xFFF2C46B;
            case "eco" -> ROXO;
            default -> 0xFF8EDB8C;
        };
    }

    /**
     * && binds tighter than ||, so the first branch is taken for "aba:loja" or for "loja" while
     * the shop is closed. "loja" therefore toggles: it opens when closed and falls through to the
     * closing branch when open. "aba:loja" while already open does nothing. Each opening sends one
     * empty "loja" request. "comprar:" has 8 characters, so "comprar:x1" buys id "x1". Other
     * actions are ignored.
     */
    static void clique(MundoTela tela, String acao) {
        if (acao.equals("aba:loja") || acao.equals("loja") && !lojaAberta) {
            if (!lojaAberta) {
                lojaAberta = true;
                MundoCliente.enviar("patrulha", "loja", "");
            }
        } else if (acao.equals("voltar") || acao.equals("aba:quadro") || acao.equals("loja")) {
            lojaAberta = false;
        } else if (acao.startsWith("comprar:")) {
            pedirCompra(tela, acao.substring(8));
        }
    }

    /**
     * The direction is ignored: with two tabs, any step flips between board and shop, and opening
     * the shop sends the same request as clique. It always reports that it handled the step.
     */
    static boolean proximaAba(int direcao) {
        if (!lojaAberta) {
            lojaAberta = true;
            MundoCliente.enviar("patrulha", "loja", "");
            return true;
        }
        lojaAberta = false;
        return true;
    }

    /**
     * Finds the offer by id in the snapshot's shop array; if ids repeat, the last match wins, and
     * with no match no dialog opens.
     */
    static void pedirCompra(MundoTela tela, String id) {
        JsonObject pat = MundoCliente.patrulha();
        JsonObject oferta = null;
        for (JsonElement el : MundoTela.arr(pat, "loja")) {
            if (id.equals(MundoTela.str(el.getAsJsonObject(), "id"))) {
                oferta = el.getAsJsonObject();
            }
        }
        if (oferta == null) {
            return;
        }
        int preco = MundoTela.num(oferta, "preco");
        // -1 marks an unknown balance and selects the subtitle that has no remaining-balance
        // figure.
        int frag = pat.has("fragmentos") ? pat.get("fragmentos").getAsInt() : -1;
        // The quantity is at least 1, so a missing or zero "qtd" still yields a stack key like
        // "id#1".
        ItemStack stack = item(MundoTela.str(oferta, "item"), Math.max(1, MundoTela.num(oferta, "qtd")));
        // Name precedence: an explicit "nome" key, then the item's own name, then the raw offer id
        // when no item resolves.
        Component nome = oferta.has("nome") ? MundoPincel.t(MundoTela.str(oferta, "nome"))
                : (stack.m_41619_() ? MundoPincel.c(MundoTela.str(oferta, "id")) : stack.m_41786_());
        // Text of the reply block before sending; the poller below compares against it, so a reply
        // already on screen is not mistaken for the answer to this purchase.
        String msgAntes = MundoTela.obj(pat, "msg").toString();
        // The subtitle shows the price and the balance after buying, clamped at zero: 300
        // fragments and a price of 500 show 0. The first callback sends the purchase, the second
        // reports the outcome, and the third clears the screen's dialog and plays a tick.
        MundoConfirmar cf = new MundoConfirmar("loja:" + id, PAT,
                MundoPincel.t("mundo.patrulha.loja.cf.titulo", nome),
                frag >= 0 ? MundoPincel.t("mundo.patrulha.loja.cf.sub", fmtMil(preco),
                        fmtMil(Math.max(0, frag - preco)))
                        : MundoPincel.t("mundo.patrulha.loja.cf.subSemSaldo", fmtMil(preco)),
                tex("textures/item/champions/frag_temporal.png"), 0, 0F,
                MundoPincel.t("mundo.patrulha.loja.comprar"),
                () -> MundoCliente.enviar("patrulha", "comprar", id),
                () -> {
                    // Returns null while there is no fresh shop reply: an empty block, text
                    // identical to msgAntes, or a key outside the "mundo.patrulha.loja." prefix
                    // all count as still waiting.
                    JsonObject novo = MundoTela.obj(MundoCliente.patrulha(), "msg");
                    if (novo.size() == 0 || novo.toString().equals(msgAntes)
                            || !MundoTela.str(novo, "k").startsWith("mundo.patrulha.loja.")) {
                        return null;
                    }
                    // Once a fresh shop reply is present, its "ok" flag chooses between "ok" and
                    // "erro".
                    return MundoTela.bool(novo, "ok") ? "ok" : "erro";
                },
                () -> {
                    tela.confirmar = null;
                    MundoTela.somProprio("missoes_tp_tique", 0.6F, 1.2F);
                });
        // Service offers get a per-id confirmation text; item offers share one generic destination
        // line.
        cf.ok(MundoTela.bool(oferta, "servico")
                ? MundoPincel.t("mundo.patrulha.loja.cf.sv." + id)
                : MundoPincel.t("mundo.patrulha.loja.cf.destino"));
        cf.pesa(MundoPincel.t("mundo.patrulha.loja.cf.semVolta"));
        tela.confirmar(cf);
    }

    /** Segundos restantes de uma fenda (descontando o tempo decorrido desde o snapshot). */
    private static long falta(JsonObject fenda) {
        // Remaining seconds are the snapshot's "s" minus the whole seconds since the snapshot was
        // first seen. For example, s = 120 seen 30.5 s ago gives 120 - 30 = 90. A missing "s"
        // gives 0, and the result never goes below 0.
        long s = fenda.has("s") ? fenda.get("s").getAsLong() : 0;
        return Math.max(0, s - (System.currentTimeMillis() - vistoEm) / 1000);
    }

    /**
     * Hours appear only when non-zero: 3725 gives "1:02:05", 125 gives "2:05".
     */
    private static String relogio(long s) {
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long seg = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, seg) : String.format("%d:%02d", m, seg);
    }

    /**
     * A new snapshot object restarts the countdown clock; the same object reused keeps the old
     * start time.
     */
    static void desenhar(MundoTela t, GuiGraphics g, Font f, int w, int h, int mx, int my) {
        JsonObject pat = MundoCliente.patrulha();
        if (pat != visto) {
            visto = pat;
            vistoEm = System.currentTimeMillis();
        }
        // The right column is 180 px wide and ends 22 px from the screen edge, and the centre
        // starts at x = 116. For example, w = 640 gives left = 438 and centroW = 314.
        int right = 180;
        int left = w - 22 - right;
        int leftW = 116;
        int centroW = left - 8 - leftW;
        int top = 76;
        int bottom = h - 44;
        abas(t, g, f, leftW, mx, my);
        // The board leaves 64 px under it; contracts take that space minus a 6 px gap. For
        // example, h = 360 gives top 76, bottom 316, a board height of 176 and contracts at y =
        // 258 with a height of 58.
        int qh = bottom - top - 64;
        // The shop replaces both board and contracts and uses the full centre height.
        if (lojaAberta) {
            loja(t, g, f, pat, leftW, top, centroW, bottom - top, mx, my);
        } else {
            quadro(t, g, f, pat, leftW, top, centroW, qh, mx, my);
            contratos(g, f, pat, leftW, top + qh + 6, centroW, bottom - (top + qh + 6));
        }
        // The column receives bottom as its height argument, so its bottom card ends where the
        // centre does.
        direita(t, g, f, pat, left, 58, right, bottom, mx, my);
    }

    private static void abas(MundoTela t, GuiGraphics g, Font f, int leftW, int mx, int my) {
        String[] ids = {"quadro", "loja"};
        Component[] nomes = {MundoPincel.t("mundo.patrulha.quadro"), MundoPincel.t("mundo.patrulha.loja.aba")};
        int x = leftW;
        final int y = 57;
        for (int i = 0; i < 2; i++) {
            // Parsed as (i == 1) == lojaAberta: the second tab is active while the shop is open,
            // the first otherwise.
            boolean ativa = i == 1 == lojaAberta;
            // 18 px of padding around the label: the text is drawn 9 px in, leaving 9 px on the
            // right.
            int bw = f.m_92852_(nomes[i]) + 18;
            ChampionsMenuTheme.button(g, x, y, bw, 16,
                    mx >= x && my >= y && mx < x + bw && my < y + 16 ? 1F : 0F, ativa, true, PAT);
            MundoPincel.escreve(g, f, nomes[i], x + 9, y + 4, ativa ? 0xFFE4EDF3 : 0xFF8C9DAC, ativa);
            // Click targets carry a "pat:" prefix ahead of the tab id; tabs are laid out left to
            // right with a 3 px gap.
            t.alvos.add(new MundoTela.Alvo("pat:aba:" + ids[i], x, y, bw, 16));
            x += bw + 3;
        }
    }

    private static void quadro(MundoTela t, GuiGraphics g, Font f, JsonObject pat,
                               int x, int y, int w, int h, int mx, int my) {
        MundoPincel.card(g, f, x, y, w, h, PAT, MundoPincel.t("mundo.patrulha.quadro.card"));
        JsonArray fendas = pat.has("fendas") ? pat.getAsJsonArray("fendas") : new JsonArray();
        // Counts every rift not in "consequencia"; the header shows that count over the total, for
        // example "3 / 5".
        int vivas = 0;
        for (JsonElement el : fendas) {
            if (!"consequencia".equals(MundoTela.str(el.getAsJsonObject(), "fase"))) {
                vivas++;
            }
        }
        MundoPincel.escreveR(g, f, MundoPincel.t("mundo.patrulha.ativas", vivas + " / " + fendas.size()),
                x + w - 8, y + 6, 0xFF8C9DAC, false);
        // Records the board rectangle for rolar before any early return, so scrolling is known
        // even while the list is empty.
        lista = new int[]{x, y, w, h};
        // Height taken by the hot-points strip: 15 when it is drawn, 0 otherwise; every row below
        // is shifted by it.
        int dica = faixaPontos(t, g, f, pat, x + 6, y + 17, w - 12, mx, my);
        // Without rifts, the text depends on whether "ligado" exists: present shows the
        // empty-board text, absent shows loading. The membership note appears only when "membro"
        // is present and false.
        if (fendas.isEmpty()) {
            MundoPincel.escreve(g, f, MundoPincel.t(pat.has("ligado") ? "mundo.patrulha.vazio" : "mundo.carregando"),
                    x + 8, y + 24 + dica, 0xFF8C9DAC, false);
            if (pat.has("membro") && !MundoTela.bool(pat, "membro")) {
                MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.patrulha.naoMembro",
                                Component.m_237115_(MundoTela.str(pat, "requisito")).getString()),
                        x + 8, y + 38 + dica, w - 16, 0xFFEB9B7D, 10, 3);
            }
            return;
        }
        // The fallback selection is local to this frame and is not written back to selecionada.
        String sel = selecionada;
        boolean existe = false;
        for (JsonElement el : fendas) {
            existe |= MundoTela.str(el.getAsJsonObject(), "id").equals(sel);
        }
        if (!existe) {
            sel = MundoTela.str(fendas.get(0).getAsJsonObject(), "id");
        }
        String rastreio = MundoTela.str(pat, "rastreio");

        int cy = y + 18 + dica;
        int lx = x + 6;
        int lw = w - 12;
        // Leaves 4 px for the scrollbar when scrolling is active or was possible in the previous
        // frame, since rolagemMax still holds last frame's value here.
        int limite = lx + lw - 6 - (rolagem > 0 || rolagemMax > 0 ? 4 : 0);
        // Clamps the scroll to the last rift index, so a shrunk list cannot start past its end.
        rolagem = Math.max(0, Math.min(rolagem, fendas.size() - 1));
        int idx = -1;
        int mostradas = 0;
        for (JsonElement el : fendas) {
            idx++;
            if (idx < rolagem) {
                continue;
            }
            JsonObject r = el.getAsJsonObject();
            String id = MundoTela.str(r, "id");
            String fase = MundoTela.str(r, "fase");
            String tipo = MundoTela.str(r, "tipo");
            int cor = faseCor(fase);
            Component classe = MundoPincel.c(MundoPincel.t("mundo.patrulha.classe." + tipo).getString()
                    + "  —  " + MundoPincel.t("mundo.patrulha.modo." + MundoTela.str(r, "modo")).getString());
            String res = MundoTela.str(r, "res");
            if (id.equals(sel)) {
                // The expanded row is 92 px high (34 + 22 + 7 + 22 + 7); if it would cross the
                // card's bottom margin, drawing stops there even if shorter rows after it would
                // fit.
                int eh = 34 + 22 + 7 + 22 + 7;
                if (cy + eh > y + h - 4) {
                    break;
                }
                MundoPincel.plate(g, lx, cy, lw, eh, 4, 0x34253A49);
                g.m_280509_(lx, cy + 5, lx + 2, cy + eh - 5, PAT);
                MundoPincel.halo(g, lx + 18, cy + 19, 14F, cor, 0.6F);
                MundoPincel.icone(g, iconeTipo(tipo), lx + 6, cy + 7, 24);
                // Reserves the width of the distance text plus 6 px, so the hot seal sits to its
                // left instead of over it.
                int durW = r.has("dist") ? f.m_92852_(MundoPincel.c(MundoTela.num(r, "dist") + " m")) + 6 : 0;
                boolean quente = quente(r);
                // The seal is right-aligned against the distance column; its returned width plus a
                // 6 px gap also narrows the location line.
                int pontoW = quente ? seloQuente(t, g, f, pat, limite - durW, cy + 14, true, mx, my) + 6 : 0;
                if (pontoW > 0) {
                    pinoSobre(g, lx + 22, cy + 4);
                }
                MundoPincel.escreve(g, f, MundoPincel.caber(f, classe, lw - 100), lx + 36, cy + 4, 0xFFE4EDF3, true);
                // The location is clipped to whichever is smaller: the title width or the space
                // left before the distance and seal.
                MundoPincel.escreve(g, f, MundoPincel.caber(f, local(r), Math.min(lw - 100, limite - durW - pontoW - (lx + 36))),
                        lx + 36, cy + 15, 0xFF8C9DAC, false);
                MundoPincel.escreveR(g, f, MundoPincel.c(relogio(falta(r))), limite, cy + 4,
                        "escalada".equals(fase) ? 0xFFEB9B7D : 0xFFE4EDF3, true);
                if (r.has("dist")) {
                    MundoPincel.escreveR(g, f, MundoPincel.c(MundoTela.num(r, "dist") + " m"), limite, cy + 15,
                            MundoPincel.a(0xFF8C9DAC, 0.8F), false);
                }
                int mx0 = lx + 36;
                // Five segments share the width with four 4 px gaps, at least 30 px each. For
                // example, 266 px of space gives (266 - 16) / 5 = 50.
                int sw = Math.max(30, (limite - mx0 - 4 * 4) / 5);
                int fi = indiceFase(fase);
                for (int i = 0; i < 5; i++) {
                    // Segments before the current phase are dim accent, the current one uses the
                    // phase colour, and later ones are faint grey.
                    MundoPincel.plate(g, mx0 + i * (sw + 4), cy + 28, sw, 4, 1,
                            i < fi ? MundoPincel.a(PAT, 0.5F) : i == fi ? cor : MundoPincel.a(0xFF8C9DAC, 0.22F));
                    // Once "res" is set, the last segment's label shows the result instead of the
                    // generic final-phase name.
                    MundoPincel.escreve(g, f, MundoPincel.caber(f, i == 4 && !res.isEmpty()
                                    ? MundoPincel.t("mundo.patrulha.res." + res)
                                    : MundoPincel.t("mundo.patrulha.fase." + FASES[i]), sw),
                            mx0 + i * (sw + 4), cy + 35, i == fi ? 0xFFE4EDF3 : MundoPincel.a(0xFF8C9DAC, 0.8F), false);
                }
                // The marker is drawn only before the last phase and when a timer exists; it sits
                // inside the current segment at the elapsed fraction from marcador.
                if (fi < 4 && r.has("s")) {
                    int mk = mx0 + fi * (sw + 4) + Math.round(sw * marcador(fase, falta(r)));
                    g.m_280509_(mk - 1, cy + 25, mk + 1, cy + 35, 0xFFE4EDF3);
                }

                // An 80 px column to the left of limite holds the share percentage and its bar;
                // the objectives list stops 12 px before it.
                int bx = limite - 80;
                int listW = bx - 12 - (lx + 19);
                JsonArray objetivos = r.has("objetivos") ? r.getAsJsonArray("objetivos") : new JsonArray();
                int n = 0;
                // At most three objectives are listed. When there are more than three, only
                // completed or current ones qualify, in array order.
                for (int i = 0; i < objetivos.size() && n < 3; i++) {
                    JsonObject obj = objetivos.get(i).getAsJsonObject();
                    boolean ok = MundoTela.bool(obj, "ok");
                    boolean atual = MundoTela.bool(obj, "vale");
                    if (!ok && !atual && objetivos.size() > 3) {
                        continue;
                    }
                    MundoPincel.check(g, lx + 6, cy + 50 + n * 13, ok);
                    MundoPincel.escreve(g, f, MundoPincel.caber(f, objetivo(obj), listW),
                            lx + 19, cy + 51 + n * 13, ok ? 0xFF8C9DAC : atual ? 0xFFE4EDF3 : MundoPincel.a(0xFF8C9DAC, 0.7F), false);
                    n++;
                }
                // "parte" is a 0..1 fraction shown as a percentage: 0.37 becomes 37.
                float parte = r.has("parte") ? r.get("parte").getAsFloat() : 0F;
                MundoPincel.escreveR(g, f, MundoPincel.t("mundo.patrulha.parte", Math.round(parte * 100)), limite, cy + 50, 0xFF8C9DAC, false);
                if (mx >= bx && my >= cy + 48 && mx < limite && my < cy + 64) {
                    t.dica(MundoGuia.termo("parte"));
                }
                MundoPincel.barra(g, bx, cy + 60, 80, 4, parte, cor);

                // The "ir" block drives the travel button: brightness 0.9 while this rift is
                // tracked, 0.6 when allowed, 0.15 otherwise.
                JsonObject ir = r.has("ir") ? r.getAsJsonObject("ir") : new JsonObject();
                boolean pode = MundoTela.bool(ir, "pode");
                boolean agora = id.equals(rastreio);
                t.botao(g, "ir:" + id, limite - 62, cy + 67, 62, 20,
                        MundoPincel.t("mundo.patrulha.ir"), PAT, true, agora ? 0.9F : pode ? 0.6F : 0.15F, mx, my);
                String motivo = MundoTela.str(ir, "motivo");
                // No reason or "desligado" shows the tracking caption only on the tracked rift and
                // nothing otherwise. "cooldown" with "seg" shows the recharge seconds; any other
                // reason uses its own key, drawn in orange.
                Component legenda = motivo.isEmpty() || "desligado".equals(motivo)
                        ? (agora ? MundoPincel.t("mundo.patrulha.rastreando") : null)
                        : ("cooldown".equals(motivo) && ir.has("seg")
                        ? MundoPincel.t("mundo.patrulha.ir.recarga", MundoTela.num(ir, "seg"))
                        : MundoPincel.t("mundo.patrulha.ir.motivo." + motivo));
                if (legenda != null) {
                    MundoPincel.escreveR(g, f, MundoPincel.caber(f, legenda, bx - lx - 40), limite - 68, cy + 73,
                            motivo.isEmpty() || "desligado".equals(motivo) ? PAT : 0xFFEB9B7D, false);
                }
                cy += eh + 4;
                mostradas++;
                continue;
            }
            // Compact rows are 24 px high with a lighter plate under the mouse and, like the
            // expanded row, stop the list when they would overflow.
            int eh = 24;
            if (cy + eh > y + h - 4) {
                break;
            }
            MundoPincel.plate(g, lx, cy, lw, eh, 4, mx >= lx && my >= cy && mx < lx + lw && my < cy + eh ? 0x2A253A49 : 0x1A192937);
            MundoPincel.icone(g, iconeTipo(tipo), lx + 6, cy + 3, 18);
            Component status = !res.isEmpty() ? MundoPincel.t("mundo.patrulha.res." + res)
                    : MundoPincel.t("mundo.patrulha.fase." + fase);
            // Leaves 52 px for the right-aligned timer, then places the status chip 8 px before
            // it.
            int chipX = limite - 52 - f.m_92852_(status) - 8;
            boolean quente = quente(r);
            int pontoW = quente ? seloQuente(t, g, f, pat, chipX - 4, cy + 6, false, mx, my) + 4 : 0;
            if (pontoW > 0) {
                pinoSobre(g, lx + 17, cy + 1);
            }
            MundoPincel.escreve(g, f, MundoPincel.caber(f, classe, lw - 150 - pontoW), lx + 30, cy + 2, 0xFFE4EDF3, false);
            MundoPincel.escreve(g, f, MundoPincel.caber(f, local(r), lw - 150 - pontoW), lx + 30, cy + 13, 0xFF8C9DAC, false);
            MundoPincel.chip(g, f, chipX, cy + 6, status, "derrota".equals(res) ? 0xFFEB9B7D : cor, false);
            MundoPincel.escreveR(g, f, MundoPincel.c(relogio(falta(r))), limite, cy + 8,
                    "escalada".equals(fase) ? 0xFFEB9B7D : 0xFFE4EDF3, false);
            // A small accent bar marks the currently tracked rift among the compact rows.
            if (id.equals(rastreio)) {
                MundoPincel.plate(g, lx + 2, cy + 9, 3, 6, 1, PAT);
            }
            // Only compact rows are click targets, selecting the rift; the expanded row is reached
            // through its travel button instead.
            t.alvos.add(new MundoTela.Alvo("fenda:" + id, lx, cy, lw, eh));
            cy += eh + 2;
            mostradas++;
        }
        // Rows left undrawn below the view. For example, 10 rifts scrolled to 2 with 5 shown leave
        // 3, so rolagemMax becomes 5.
        int resto = fendas.size() - rolagem - mostradas;
        rolagemMax = rolagem + Math.max(0, resto);
        // The header hint shows how many remain, or a back-to-top text when scrolled but nothing
        // is hidden below; it sits left of the count text measured the same way as above.
        if (resto > 0 || rolagem > 0) {
            Component txt = resto > 0 ? MundoPincel.t("mundo.agora.mais", resto)
                    : MundoPincel.t("mundo.patrulha.topoLista");
            int bx = x + w - 8 - f.m_92852_(MundoPincel.t("mundo.patrulha.ativas", vivas + " / " + fendas.size())) - 10;
            MundoPincel.escreveR(g, f, txt, bx, y + 6, resto > 0 ? MundoPincel.a(PAT, 0.95F) : MundoPincel.a(0xFF8C9DAC, 0.7F), false);
            if (mx >= bx - f.m_92852_(txt) && my >= y + 3 && mx < bx && my < y + 16) {
                t.dica(MundoPincel.t("mundo.agora.rolar"));
            }
            int trilhaY = y + 18 + dica;
            int trilhaA = y + h - 6 - trilhaY;
            // The thumb length is proportional to the shown share, at least 10 px. For example, a
            // 150 px track showing 5 of 10 gives 75.
            int barra = Math.max(10, trilhaA * Math.max(1, mostradas) / Math.max(1, fendas.size()));
            // The thumb moves in proportion to rolagem / rolagemMax, reaching the bottom of the
            // track when they are equal.
            int by = trilhaY + (trilhaA - barra) * rolagem / Math.max(1, rolagemMax);
            g.m_280509_(x + w - 5, trilhaY, x + w - 4, trilhaY + trilhaA, MundoPincel.a(0xFF8C9DAC, 0.18F));
            g.m_280509_(x + w - 6, by, x + w - 3, by + barra, MundoPincel.a(PAT, 0.75F));
        }
    }

    /**
     * Refuses while the shop is open, before any board frame, when there is nothing to scroll, or
     * when the mouse is outside the board. A negative mx skips the hit test. Returns whether the
     * position actually moved; it is clamped to 0..rolagemMax.
     */
    static boolean rolar(double mx, double my, int passos) {
        if (lojaAberta || lista == null || rolagemMax <= 0 && rolagem <= 0 || mx >= 0
                && !(mx >= lista[0] && my >= lista[1] && mx < lista[0] + lista[2] && my < lista[1] + lista[3])) {
            return false;
        }
        int antes = rolagem;
        rolagem = Math.max(0, Math.min(rolagemMax, rolagem + passos));
        return rolagem != antes;
    }

    /**
     * Appends the bonus text after a dot separator only when the rift carries "bonus".
     */
    private static Component local(JsonObject r) {
        String s = MundoTela.str(r, "local");
        return r.has("bonus") ? MundoPincel.c(s + "  ·  "
                + MundoPincel.t("mundo.patrulha.bonus", MundoTela.num(r, "bonus")).getString()) : MundoPincel.c(s);
    }

    /**
     * The "a" entries become string arguments for the objective key.
     */
    private static Component objetivo(JsonObject o) {
        JsonArray a = o.has("a") ? o.getAsJsonArray("a") : new JsonArray();
        Object[] args = new Object[a.size()];
        for (int i = 0; i < a.size(); i++) {
            args[i] = a.get(i).getAsString();
        }
        // Boss objectives build an entity translation key from "ns:path" as "entity.ns.path".
        // Without a colon, col is -1, so "zombie" gives "entity.minecraft.zombie". This branch
        // ignores the "a" arguments.
        if (o.has("chefe")) {
            String id = MundoTela.str(o, "chefe");
            int col = id.indexOf(':');
            Component entidade = Component.m_237115_("entity." + (col < 0 ? "minecraft" : id.substring(0, col)) + "." + id.substring(col + 1));
            return MundoPincel.t(MundoTela.str(o, "k"), entidade.getString());
        }
        // Locked objectives append a short focus label after a dot.
        if (o.has("trava")) {
            return MundoPincel.c(MundoPincel.t(MundoTela.str(o, "k"), args).getString() + " · "
                    + MundoPincel.t("mundo.patrulha.foco.curto." + MundoTela.str(o, "trava")).getString());
        }
        return MundoPincel.t(MundoTela.str(o, "k"), args);
    }

    /**
     * Nominal phase lengths in seconds; the marker sits at the elapsed fraction, kept between 0.05
     * and 0.95. For example, "aberta" with 900 s left gives 1 - 900/3600 = 0.75. Unknown phases
     * centre at 0.5.
     */
    private static float marcador(String fase, long falta) {
        long total = switch (fase) {
            case "sinais" -> 1200;
            case "aberta" -> 3600;
            case "escalada" -> 1800;
            case "chefe" -> 900;
            default -> 0;
        };
        if (total <= 0) {
            return 0.5F;
        }
        return Math.max(0.05F, Math.min(0.95F, 1F - (float) falta / total));
    }

    private static void contratos(GuiGraphics g, Font f, JsonObject pat, int x, int y, int w, int h) {
        MundoPincel.card(g, f, x, y, w, h, PAT, MundoPincel.t("mundo.patrulha.contratos"));
        int bonus = MundoTela.num(MundoTela.obj(pat, "carreira"), "bonus");
        // The earnings note is drawn only if it fits beside the card title, after the 24 px of
        // padding.
        int outraCol = w - 24 - f.m_92852_(MundoPincel.t("mundo.patrulha.contratos"));
        Component txt = MundoPincel.melhor(f, outraCol, MundoPincel.t("mundo.patrulha.contratos.rende", bonus),
                MundoPincel.t("mundo.patrulha.contratos.rendeCurto", bonus));
        if (f.m_92852_(txt) <= outraCol) {
            MundoPincel.escreveR(g, f, txt, x + w - 8, y + 6, MundoPincel.a(0xFF8C9DAC, 0.85F), false);
        }
        JsonArray contratos = pat.has("contratos") ? pat.getAsJsonArray("contratos") : new JsonArray();
        // Up to three cards share the width with 5 px gaps: w = 314 gives cards (314 - 26) / 3 =
        // 96 px wide.
        int cw = (w - 16 - 10) / 3;
        for (int i = 0; i < Math.min(3, contratos.size()); i++) {
            JsonObject c = contratos.get(i).getAsJsonObject();
            boolean ok = MundoTela.bool(c, "ok");
            int cx = x + 8 + i * (cw + 5);
            MundoPincel.plate(g, cx, y + 16, cw, h - 22, 3, ok ? 0x34253A49 : 0x1A192937);
            MundoPincel.check(g, cx + 4, y + 21, ok);
            MundoPincel.paragrafo(g, f, MundoPincel.t(MundoTela.str(c, "k"), MundoTela.num(c, "meta")),
                    cx + 15, y + 21, cw - 19, ok ? 0xFFE4EDF3 : 0xFF8C9DAC, 10, 2);
            // "frac" fills the contract's progress bar; missing means empty.
            MundoPincel.barra(g, cx + 5, y + h - 12, cw - 10, 4, c.has("frac") ? c.get("frac").getAsFloat() : 0F, PAT);
        }
    }

    private static void direita(MundoTela t, GuiGraphics g, Font f, JsonObject pat, int x, int y, int w, int h, int mx, int my) {
        // A missing career block becomes an empty object, so every field below reads as empty or
        // zero.
        JsonObject car = pat.has("carreira") ? pat.getAsJsonObject("carreira") : new JsonObject();
        MundoPincel.card(g, f, x, y, w, 96, PAT, MundoPincel.t("mundo.patrulha.carreira"));
        insignia(g, x + 24, y + 42, PAT);
        String patente = MundoTela.str(car, "patente");
        String proxima = MundoTela.str(car, "proxima");
        // An empty rank is shown as the cadet rank.
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.patrulha.patente." + (patente.isEmpty() ? "cadete" : patente)), w - 54),
                x + 46, y + 22, 0xFFE4EDF3, true);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, proxima.isEmpty() ? MundoPincel.t("mundo.patrulha.topo")
                        : MundoPincel.t("mundo.patrulha.proxima", MundoPincel.t("mundo.patrulha.patente." + proxima).getString()), w - 54),
                x + 46, y + 33, 0xFF8C9DAC, false);
        int merito = MundoTela.num(car, "merito");
        int base = MundoTela.num(car, "meritoBase");
        // The bar shows progress inside the current rank: merit 1500, base 1000, next 2000 gives
        // 0.5. At the top rank (no "proxima"), it is full. The next threshold is at least 1, and
        // the divisor is at least 1.
        int prox = Math.max(1, MundoTela.num(car, "meritoProx"));
        MundoPincel.barra(g, x + 46, y + 44, w - 54, 5, proxima.isEmpty() ? 1F
                : (float) (merito - base) / Math.max(1, prox - base), PAT);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.patrulha.merito", fmtMil(merito), fmtMil(prox)), w - 54),
                x + 46, y + 52, 0xFF8C9DAC, false);
        if (mx >= x + 46 && my >= y + 50 && mx < x + w - 8 && my < y + 62) {
            t.dica(MundoGuia.termo("meritoPatrulha"));
        }
        // Vantagens da patente: espera do "ir" e bônus de fragmentos.
        if (car.has("irSeg")) {
            int irSeg = MundoTela.num(car, "irSeg");
            int bonusFrag = MundoTela.num(car, "bonusFrag");
            // Whole minutes print as minutes, anything else as seconds: 300 gives "5 min", 90
            // gives "90 s".
            String minutos = irSeg % 60 == 0 ? (irSeg / 60) + " min" : irSeg + " s";
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.melhor(f, w - 16,
                            MundoPincel.t("mundo.patrulha.patenteDa", minutos, bonusFrag),
                            MundoPincel.t("mundo.patrulha.patenteDaCurta", minutos, bonusFrag)), w - 16),
                    x + 8, y + 65, MundoPincel.a(PAT, 0.85F), false);
            // Hovering anywhere over the career details lists the rank, travel wait, fragment
            // bonus and "sinais" value.
            if (mx >= x && my >= y + 16 && mx < x + w && my < y + 74) {
                t.dica(MundoPincel.t("mundo.patrulha.patente." + (patente.isEmpty() ? "cadete" : patente)),
                        MundoPincel.t("mundo.patrulha.dica.ir", minutos),
                        MundoPincel.t("mundo.patrulha.dica.frag", bonusFrag),
                        MundoPincel.t("mundo.patrulha.dica.sinais", MundoTela.num(car, "sinais")));
            }
        }
        // Three readiness pips, filled up to "prontidao"; the bonus note switches to the accent
        // colour at 3 or more.
        int pront = MundoTela.num(car, "prontidao");
        int et = MundoPincel.escreve(g, f, MundoPincel.t("mundo.patrulha.prontidao"), x + 8, y + 79, PAT, false);
        for (int i = 0; i < 3; i++) {
            MundoPincel.plate(g, x + 8 + et + 6 + i * 13, y + 78, 10, 9, 2, i < pront ? PAT : MundoPincel.a(PAT, 0.18F));
        }
        // A nota à direita usa a forma curta quando a longa não couber.
        int dx = x + 8 + et + 6 + 3 * 13 + 4;
        MundoPincel.escreve(g, f, MundoPincel.melhor(f, x + w - 8 - dx,
                        MundoPincel.t("mundo.patrulha.prontidao.bonus", MundoTela.num(car, "bonus")),
                        MundoPincel.c("+" + MundoTela.num(car, "bonus") + "%")),
                dx, y + 79, pront >= 3 ? PAT : MundoPincel.a(0xFF8C9DAC, 0.8F), false);
        if (mx >= x + 8 && my >= y + 76 && mx < x + w - 8 && my < y + 90) {
            t.dica(MundoGuia.termo("prontidao"));
        }

        int ry = y + 102;
        // The radar card runs from 102 px below the column top to 64 px above the column bottom,
        // leaving room for the fragment card.
        int rh = h - 64 - ry;
        MundoPincel.card(g, f, x, ry, w, rh, PAT, MundoPincel.t("mundo.patrulha.radar"));
        // a faixa Patrulha Quente, quando há, rouba 13px do topo: recentra o mapa no que sobra.
        int faixa = temPq(pat) ? 13 : 0;
        float cx = x + w / 2F;
        float cy = ry + rh / 2F + 6 - faixa / 2F;
        // The radius fits both the width and the height left after the strip, with at least 14 px.
        float raio = Math.max(14F, Math.min(w / 2F - 20F, (rh - faixa) / 2F - 16F));
        octogono(g, cx, cy, raio, MundoPincel.a(PAT, 0.55F));
        MundoPincel.anel(g, cx, cy, raio * 0.62F, MundoPincel.a(PAT, 0.22F));
        MundoPincel.anel(g, cx, cy, raio * 0.30F, MundoPincel.a(PAT, 0.22F));
        // A faint 1 px crosshair through the centre, inset 2 px from the octagon.
        g.m_280509_((int) cx, (int) (cy - raio + 2), (int) cx + 1, (int) (cy + raio - 2), MundoPincel.a(PAT, 0.14F));
        g.m_280509_((int) (cx - raio + 2), (int) cy, (int) (cx + raio - 2), (int) cy + 1, MundoPincel.a(PAT, 0.14F));
        MundoPincel.escreveC(g, f, MundoPincel.c("N"), (int) cx + 1, (int) (cy - raio) - 10, MundoPincel.a(0xFF8C9DAC, 0.8F), false);
        MundoPincel.plate(g, (int) cx - 1, (int) cy - 1, 3, 3, 1, 0xFFE4EDF3);

        int kx = x + 8;
        int ky = ry + rh - 12;
        // The legend entries are placed left to right and stop at the first that does not fit.
        for (String fase : new String[]{"aberta", "escalada", "sinais", "eco"}) {
            Component nome = MundoPincel.t("mundo.patrulha.fase." + fase);
            if (kx + f.m_92852_(nome) + 9 > x + w - 4) {
                break;
            }
            MundoPincel.plate(g, kx, ky + 2, 4, 4, 1, faseCor(fase));
            kx += 7 + MundoPincel.escreve(g, f, nome, kx + 6, ky, MundoPincel.a(0xFF8C9DAC, 0.8F), false) + 4;
        }

        String rastreio = MundoTela.str(pat, "rastreio");
        JsonArray fendas = pat.has("fendas") ? pat.getAsJsonArray("fendas") : new JsonArray();
        long agora = System.currentTimeMillis();
        for (JsonElement el : fendas) {
            JsonObject r = el.getAsJsonObject();
            if (!r.has("rx")) {
                continue;
            }
            // "rx" and "rz" are scaled by the radius minus 3, so offsets are drawn around the
            // centre dot; entries without "rx" are skipped.
            float ox = cx + r.get("rx").getAsFloat() * (raio - 3);
            float oy = cy + r.get("rz").getAsFloat() * (raio - 3);
            String fase = MundoTela.str(r, "fase");
            // Finished rifts are drawn grey instead of green.
            int cor = "consequencia".equals(fase) ? MundoPincel.a(0xFF8C9DAC, 0.6F) : faseCor(fase);
            boolean alvo = MundoTela.str(r, "id").equals(rastreio);
            // The tracked rift's halo pulses with a period of 2π × 260 ms, about 1.6 s.
            MundoPincel.halo(g, ox, oy, alvo ? 7F + 1.5F * (float) Math.sin(agora / 260.0) : 5F, cor, 0.8F);
            MundoPincel.plate(g, (int) ox - 1, (int) oy - 1, alvo ? 4 : 3, alvo ? 4 : 3, 1, cor);
        }
        radarPontos(t, g, f, pat, x, ry, w, rh, cx, cy, raio, mx, my);

        // The fragment card occupies the last 58 px of the column.
        int fy = h - 58;
        MundoPincel.card(g, f, x, fy, w, 58, PAT, null);
        MundoPincel.icone(g, tex("textures/item/champions/frag_temporal.png"), x + 8, fy + 10, 22);
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.patrulha.fragmentos"), x + 36, fy + 8, 0xFF8C9DAC, false);
        if (mx >= x && my >= fy && mx < x + w - 72 && my < fy + 50) {
            t.dica(MundoGuia.termo("fragmentos"));
        }
        // -1 marks an unknown balance and prints a dash.
        int frag = pat.has("fragmentos") ? pat.get("fragmentos").getAsInt() : -1;
        MundoPincel.escreve(g, f, MundoPincel.c(frag < 0 ? "—" : fmtMil(frag)), x + 36, fy + 19, 0xFFE4EDF3, true);
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.patrulha.semana", MundoTela.num(pat, "semana"), MundoTela.num(pat, "teto")),
                x + 8, fy + 38, MundoPincel.a(0xFF8C9DAC, 0.8F), false);
        // The button flips tabs using the same target ids as the tab row.
        t.botao(g, lojaAberta ? "pat:aba:quadro" : "pat:aba:loja", x + w - 70, fy + 10, 62, 20,
                lojaAberta ? MundoPincel.t("mundo.patrulha.loja.voltar") : MundoPincel.t("mundo.patrulha.gastar"),
                PAT, true, lojaAberta ? 0.9F : 0.6F, mx, my);
    }

    // ---------- Patrulha Quente ----------

    /** O bloco {@code pqTela} do snapshot. */
    private static JsonObject pq(JsonObject pat) {
        return MundoTela.obj(pat, "pqTela");
    }

    private static boolean temPq(JsonObject pat) {
        return MundoTela.arr(pq(pat), "pontos").size() > 0;
    }

    /** Fenda marcada como quente, com pontos no snapshot atual da patrulha. */
    private static boolean quente(JsonObject r) {
        // Reads the client's current snapshot, not the object passed to the caller, to decide
        // whether hot points exist.
        return MundoTela.bool(r, "quente") && temPq(MundoCliente.patrulha());
    }

    private static int bonusFrag(JsonObject pat) {
        JsonObject t = pq(pat);
        // Falls back to 50 when the block lacks "frag"; bonusGloria falls back to 25.
        return t.has("frag") ? MundoTela.num(t, "frag") : 50;
    }

    private static int bonusGloria(JsonObject pat) {
        JsonObject t = pq(pat);
        return t.has("gloria") ? MundoTela.num(t, "gloria") : 25;
    }

    /** Pino pulsante sobre o ícone da fenda. */
    private static void pinoSobre(GuiGraphics g, int x, int y) {
        // The halo radius varies by ±0.8 px with a period of about 2.4 s.
        float pulso = 0.8F * (float) Math.sin(System.currentTimeMillis() / 380.0);
        MundoPincel.halo(g, x + 4.5F, y + 4.5F, 6F + pulso, HojeArte.cor("ponto"), 0.55F);
        HojeAgora.icone(g, "ponto", x, y, 1F);
    }

    /** Selo de Patrulha Quente alinhado à direita de {@code x}; devolve a largura. */
    private static int seloQuente(MundoTela t, GuiGraphics g, Font f, JsonObject pat, int x, int y,
                                  boolean completo, int mx, int my) {
        int cor = HojeArte.cor("ponto");
        Component rotulo = completo
                ? MundoPincel.t("mundo.patrulha.pq.selo", bonusFrag(pat))
                : MundoPincel.t("mundo.patrulha.pq.seloCurto", bonusFrag(pat));
        // Width is the label plus 19 px: the icon at 3 px, the label at 14 px, and 5 px after it.
        int w = f.m_92852_(rotulo) + 19;
        int x0 = x - w;
        MundoPincel.plate(g, x0, y, w, 11, 3, MundoPincel.a(cor, 0.18F));
        g.m_280509_(x0 + 3, y + 10, x0 + w - 3, y + 11, MundoPincel.a(cor, 0.7F));
        HojeAgora.icone(g, "ponto", x0 + 3, y + 1, 1F);
        MundoPincel.escreve(g, f, rotulo, x0 + 14, y + 2, HojeArte.rampa("ponto")[4], false);
        if (mx >= x0 && my >= y && mx < x0 + w && my < y + 11) {
            t.dica(MundoPincel.t("mundo.patrulha.pq.titulo"),
                    MundoPincel.t("mundo.patrulha.pq.dica", bonusFrag(pat), bonusGloria(pat)),
                    MundoPincel.t("mundo.patrulha.pq.dicaDiretor"));
        }
        return w;
    }

    /**
     * Faixa fina no topo do quadro com os pontos do dia. Quando a fileira estoura, cabem quantos
     * couberem e o resto vira um '+N'; a dica lista todos, com a distância de cada um.
     */
    private static int faixaPontos(MundoTela t, GuiGraphics g, Font f, JsonObject pat,
                                   int x, int y, int w, int mx, int my) {
        // Returns the vertical space used: 13 px strip plus 2 px gap, or 0 with no points, which
        // quadro adds to its row offsets.
        JsonArray pontos = MundoTela.arr(pq(pat), "pontos");
        if (pontos.isEmpty()) {
            return 0;
        }
        int cor = HojeArte.cor("ponto");
        MundoPincel.plate(g, x, y, w, 13, 3, MundoPincel.a(MundoPincel.mix(0xFF162432, cor, 0.16F), 0.95F));
        g.m_280509_(x, y + 3, x + 1, y + 10, MundoPincel.a(cor, 0.9F));
        HojeAgora.icone(g, "ponto", x + 4, y + 2, 1F);
        int sx = x + 16;
        sx += MundoPincel.escreve(g, f, MundoPincel.t("mundo.patrulha.pq.hoje"), sx, y + 3, cor, false) + 6;
        int restam = 0;
        // Total width needed for every name with its separator and a 4 px gap, used only to decide
        // between long and short bonus text.
        for (int i = 0; i < pontos.size(); i++) {
            String nome = MundoTela.str(pontos.get(i).getAsJsonObject(), "nome");
            restam += f.m_92852_(MundoPincel.c((i > 0 ? "· " : "") + nome)) + 4;
        }
        // Sem espaço para todos os nomes, o bônus usa a forma curta.
        Component bonus = MundoPincel.t("mundo.patrulha.pq.bonus", bonusFrag(pat), bonusGloria(pat));
        if (sx + restam > x + w - 5 - f.m_92852_(bonus) - 8) {
            bonus = MundoPincel.t("mundo.patrulha.pq.seloCurto", bonusFrag(pat));
        }
        // Names must end 8 px before the right-aligned bonus text.
        int limite = x + w - 5 - f.m_92852_(bonus) - 8;
        MundoPincel.escreveR(g, f, bonus, x + w - 5, y + 3, HojeArte.rampa("ponto")[4], false);

        List<Component> linhas = new ArrayList<>();
        linhas.add(MundoPincel.t("mundo.patrulha.pq.titulo"));
        for (int i = 0; i < pontos.size(); i++) {
            JsonObject p = pontos.get(i).getAsJsonObject();
            String nome = MundoTela.str(p, "nome");
            linhas.add(p.has("dist") ? MundoPincel.c("• " + nome + "  (" + MundoTela.num(p, "dist") + " m)")
                    : MundoPincel.c("• " + nome));
            Component curto = MundoPincel.c((i > 0 ? "· " : "") + nome);
            // After an overflow sx is set to limite, so later names skip drawing but still join
            // the tooltip.
            if (sx >= limite) {
                continue;
            }
            int largura = f.m_92852_(curto);
            // Keeps room for a "+N" tail while later names remain.
            int reserva = i < pontos.size() - 1 ? f.m_92852_(MundoPincel.c("+" + (pontos.size() - i - 1))) + 4 : 0;
            if (sx + largura > limite - reserva) {
                // The tail counts this name and all later ones: 5 points failing at i = 2 gives "·
                // +3". It is drawn only if it fits.
                Component mais = MundoPincel.c((i > 0 ? "· +" : "+") + (pontos.size() - i));
                if (sx + f.m_92852_(mais) <= limite) {
                    MundoPincel.escreve(g, f, mais, sx, y + 3, MundoPincel.a(0xFFE4EDF3, 0.75F), false);
                }
                sx = limite;
                continue;
            }
            sx += MundoPincel.escreve(g, f, curto, sx, y + 3, 0xFFE4EDF3, false) + 4;
        }
        linhas.add(MundoPincel.t("mundo.patrulha.pq.dica", bonusFrag(pat), bonusGloria(pat)));
        if (mx >= x && my >= y && mx < x + w && my < y + 13) {
            t.dica(linhas);
        }
        return 15;
    }

    /** Os pontos do dia no radar, com dica de distância ao passar o mouse. */
    private static void radarPontos(MundoTela t, GuiGraphics g, Font f, JsonObject pat, int x, int y, int w, int h,
                                    float cx, float cy, float raio, int mx, int my) {
        JsonArray pontos = MundoTela.arr(pq(pat), "pontos");
        if (pontos.isEmpty()) {
            return;
        }
        int cor = HojeArte.cor("ponto");
        float pulso = 0.5F + 0.5F * (float) Math.sin(System.currentTimeMillis() / 380.0);
        for (JsonElement el : pontos) {
            JsonObject p = el.getAsJsonObject();
            if (!p.has("rx")) {
                continue;
            }
            // Points use the radius minus 5, slightly inside the rift dots' range.
            float ox = cx + p.get("rx").getAsFloat() * (raio - 5);
            float oy = cy + p.get("rz").getAsFloat() * (raio - 5);
            MundoPincel.halo(g, ox, oy, 6F + 1.5F * pulso, cor, 0.55F);
            HojeAgora.icone(g, "ponto", Math.round(ox) - 4, Math.round(oy) - 8, 1F);
            // The hover box is shifted 3 px up because the icon is drawn 8 px above the point.
            if (Math.abs(mx - ox) <= 6 && Math.abs(my - oy + 3) <= 7) {
                t.dica(MundoPincel.c(MundoTela.str(p, "nome")),
                        MundoPincel.t("mundo.patrulha.pq.radarDist", MundoTela.num(p, "dist")),
                        MundoPincel.t("mundo.patrulha.pq.dica", bonusFrag(pat), bonusGloria(pat)));
            }
        }
        // The legend line is drawn only when the card leaves at least 18 px under its header.
        int ly = y + h - 23;
        if (ly < y + 18) {
            return;
        }
        HojeAgora.icone(g, "ponto", x + 8, ly, 1F);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.patrulha.pq.legenda", bonusFrag(pat)), w - 26),
                x + 20, ly + 1, MundoPincel.a(0xFF8C9DAC, 0.8F), false);
    }

    private static void loja(MundoTela t, GuiGraphics g, Font f, JsonObject pat,
                             int x, int y, int w, int h, int mx, int my) {
        MundoPincel.card(g, f, x, y, w, h, PAT, MundoPincel.t("mundo.patrulha.loja.titulo"));
        int dicaCol = w - 26 - f.m_92852_(MundoPincel.t("mundo.patrulha.loja.titulo"));
        if (f.m_92852_(MundoPincel.t("mundo.patrulha.loja.dica")) <= dicaCol) {
            MundoPincel.escreveR(g, f, MundoPincel.t("mundo.patrulha.loja.dica"), x + w - 8, y + 6, MundoPincel.a(0xFF8C9DAC, 0.8F), false);
        }
        JsonArray loja = pat.has("loja") ? pat.getAsJsonArray("loja") : new JsonArray();
        boolean pronta = MundoTela.bool(pat, "lojaPronta");
        int frag = pat.has("fragmentos") ? pat.get("fragmentos").getAsInt() : -1;

        int cols = 2;
        int gap = 6;
        // Two columns with a 6 px gap: w = 314 gives cards (314 - 22) / 2 = 146 px wide.
        int ow = (w - 16 - gap) / cols;
        int oh = 46;
        for (int i = 0; i < loja.size(); i++) {
            JsonObject o = loja.get(i).getAsJsonObject();
            int cx = x + 8 + (i % cols) * (ow + gap);
            int cy = y + 20 + (i / cols) * (oh + gap);
            // Offers that would reach the 28 px footer stop the grid; later offers are not drawn.
            if (cy + oh > y + h - 28) {
                break;
            }
            // "ok" marks an unlocked offer; locked ones show the required rank and a padlock.
            boolean ok = MundoTela.bool(o, "ok");
            int preco = MundoTela.num(o, "preco");
            MundoPincel.plate(g, cx, cy, ow, oh, 4, ok ? 0x34253A49 : 0x1A192937);
            ItemStack stack = item(MundoTela.str(o, "item"), Math.max(1, MundoTela.num(o, "qtd")));
            MundoPincel.plate(g, cx + 5, cy + 5, 22, 22, 3, 0xFF101A24);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, cx + 8, cy + 8);
            }
            Component nome = o.has("nome") ? MundoPincel.t(MundoTela.str(o, "nome"))
                    : (stack.m_41619_() ? MundoPincel.c(MundoTela.str(o, "id")) : stack.m_41786_());
            MundoPincel.escreve(g, f, MundoPincel.caber(f, nome, ow - 36), cx + 32, cy + 6, ok ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
            MundoPincel.icone(g, tex("textures/item/champions/frag_temporal.png"), cx + 32, cy + 17, 9);
            int priceW = MundoPincel.escreve(g, f, MundoPincel.c(fmtMil(preco)), cx + 32 + 12, cy + 18,
                    frag >= 0 && frag < preco ? 0xFFEB9B7D : PAT, false);
            String id = MundoTela.str(o, "id");
            boolean sobreCard = mx >= cx && my >= cy && mx < cx + ow && my < cy + oh;
            if (ok) {
                int faixa = cx + 32 + 12 + priceW + 8;
                // Buyable only when the shop is ready, the balance is unknown or enough, and no
                // blocking reason is given.
                boolean liberada = pronta && (frag < 0 || frag >= preco) && !o.has("motivo");
                int faixaW = cx + ow - 6 - faixa;
                // A blocking reason takes the status slot; otherwise, with a known balance, the
                // slot shows either can-buy text or the missing amount. With an unknown balance it
                // stays empty.
                if (o.has("motivo")) {
                    MundoPincel.escreve(g, f, MundoPincel.caber(f,
                                    MundoPincel.frases(f, MundoPincel.t(MundoTela.str(o, "motivo")), faixaW, 1), faixaW),
                            faixa, cy + 18, MundoPincel.a(0xFFEB9B7D, 0.85F), false);
                } else if (frag >= 0) {
                    // Com saldo conhecido: diz se dá para comprar ou quanto falta.
                    MundoPincel.escreve(g, f, MundoPincel.melhor(f, faixaW,
                                    liberada ? MundoPincel.t("mundo.patrulha.loja.pode")
                                            : MundoPincel.t("mundo.patrulha.loja.faltam", fmtMil(preco - frag)),
                                    liberada ? MundoPincel.t("mundo.patrulha.loja.podeCurto")
                                            : MundoPincel.c("-" + fmtMil(preco - frag))),
                            faixa, cy + 18, liberada ? MundoPincel.a(0xFF8EDB8C, 0.9F) : MundoPincel.a(0xFFEB9B7D, 0.85F), false);
                }
                Component rotulo = MundoPincel.t("mundo.patrulha.loja.comprar");
                // The button is at least 52 px wide and gets 12 px more padding when disabled.
                int bw = Math.max(52, f.m_92852_(rotulo) + (liberada ? 14 : 26));
                t.botao(g, "pat:comprar:" + id, cx + ow - bw - 6, cy + oh - 18, bw, 14, rotulo,
                        PAT, liberada, 0F, mx, my);
                if (sobreCard) {
                    t.dica(o.has("motivo") ? new Component[]{nome, MundoPincel.t(MundoTela.str(o, "motivo"))}
                            : new Component[]{nome});
                }
            } else {
                Component patente = MundoPincel.t("mundo.patrulha.loja.requer",
                        MundoPincel.t("mundo.patrulha.patente." + MundoTela.str(o, "patente")).getString());
                MundoPincel.cadeado(g, cx + 6, cy + oh - 14, 0xFF56636F);
                if (sobreCard) {
                    t.dica(nome, patente);
                }
                MundoPincel.escreve(g, f, MundoPincel.caber(f, patente, ow - 22), cx + 18, cy + oh - 13, 0xFF56636F, false);
            }
        }
        JsonObject msg = pat.has("msg") ? pat.getAsJsonObject("msg") : null;
        // The footer shows, in order of priority: a not-ready warning, the latest shop reply
        // coloured by its "ok" flag, or a two-line explanatory paragraph.
        if (!pronta) {
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.patrulha.loja.semSkript"), w - 16),
                    x + 8, y + h - 16, 0xFFEB9B7D, false);
        } else if (msg != null && MundoTela.str(msg, "k").startsWith("mundo.patrulha.loja.")) {
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t(MundoTela.str(msg, "k")), w - 16),
                    x + 8, y + h - 16, MundoTela.bool(msg, "ok") ? 0xFF8EDB8C : 0xFFEB9B7D, false);
        } else {
            MundoPincel.paragrafo(g, f,
                    MundoPincel.frases(f, MundoPincel.t("mundo.patrulha.loja.vinculo"), w - 16, 2),
                    x + 8, y + h - 24, w - 16, MundoPincel.a(0xFF8C9DAC, 0.7F), 10, 2);
        }
    }

    // ---------- helpers ----------

    private static ItemStack item(String id, int qtd) {
        // When the id yields no location, no registered item, or Items.f_41852_, the result is the
        // shared empty stack; callers then fall back to the offer id for the name.
        return ITENS.computeIfAbsent(id + "#" + qtd, k -> {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            Item it = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            return it == null || it == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(it, qtd);
        });
    }

    private static void insignia(GuiGraphics g, int cx, int cy, int cor) {
        MundoPincel.halo(g, cx, cy, 18F, cor, 0.5F);
        int r = 13;
        for (int dy = -r; dy <= r; dy++) {
            // Row half-width is the smaller of 87% of the radius and 1.15 × the distance from the
            // tip. With r = 13: dy = 0 gives 11, dy = 8 gives 6, dy = ±13 gives 0 and is skipped.
            int larg = Math.max(0, Math.min(Math.round(r * 0.87F), Math.round((r - Math.abs(dy)) * 1.15F)));
            if (larg > 0) {
                // The two outermost rows are filled with the accent; other rows are dark with 1 px
                // accent edges.
                g.m_280509_(cx - larg, cy + dy, cx + larg, cy + dy + 1, Math.abs(dy) >= r - 1 ? cor : 0xFF12263A);
                g.m_280509_(cx - larg, cy + dy, cx - larg + 1, cy + dy + 1, cor);
                g.m_280509_(cx + larg - 1, cy + dy, cx + larg, cy + dy + 1, cor);
            }
        }
        // Three horizontal 12 px stripes, 4 px apart, across the middle of the badge.
        for (int i = -1; i <= 1; i++) {
            g.m_280509_(cx - 6, cy + i * 4 - 1, cx + 6, cy + i * 4 + 1, cor);
        }
    }

    private static void octogono(GuiGraphics g, float cx, float cy, float r, int cor) {
        double[] xs = new double[9];
        double[] ys = new double[9];
        // Nine vertices, the last equal to the first, so eight segments close the shape. The π/8
        // offset makes the edges face up, down and sideways.
        for (int i = 0; i <= 8; i++) {
            double ang = Math.PI / 8 + i * Math.PI / 4;
            xs[i] = cx + Math.cos(ang) * r;
            ys[i] = cy + Math.sin(ang) * r;
        }
        for (int i = 0; i < 8; i++) {
            linha(g, xs[i], ys[i], xs[i + 1], ys[i + 1], cor);
        }
    }

    private static void linha(GuiGraphics g, double x0, double y0, double x1, double y1, int cor) {
        // One step per pixel along the longer axis plus one, so no gaps appear.
        int passos = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 1;
        int ox = Integer.MIN_VALUE;
        int oy = Integer.MIN_VALUE;
        for (int i = 0; i <= passos; i++) {
            int px = (int) Math.round(x0 + (x1 - x0) * i / passos);
            int py = (int) Math.round(y0 + (y1 - y0) * i / passos);
            // Skips a pixel identical to the previous one so that no point is drawn twice.
            if (px != ox || py != oy) {
                g.m_280509_(px, py, px + 1, py + 1, cor);
                ox = px;
                oy = py;
            }
        }
    }

    private static String fmtMil(int n) {
        // Groups digits with the default locale and turns commas into dots; in a locale grouping
        // with commas, 1234567 becomes "1.234.567".
        return String.format("%,d", n).replace(',', '.');
    }

    private static int indiceFase(String fase) {
        for (int i = 0; i < FASES.length; i++) {
            if (FASES[i].equals(fase)) {
                return i;
            }
        }
        // "eco" is shown at the open stage, and any other unknown phase at the first.
        return "eco".equals(fase) ? 1 : 0;
    }
}
