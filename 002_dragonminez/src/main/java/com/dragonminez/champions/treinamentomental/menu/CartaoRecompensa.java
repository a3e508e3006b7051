/*
 * Draws the post-fight reward card from a JSON string held by TreinoMentalCliente. visivel decides
 * whether the card shows, and only re-parses the string into the shared dados field when it has
 * changed. desenhar fades and slides the panel in, then draws the title, grade, an animated TP
 * total, the nonzero TP parts and optional record, challenge, unlock and via-rewards lines. The
 * panel height is computed from the same counts that later drive the drawing, so the two must stay
 * in step. Missing or malformed fields fall back to empty text or zero through texto, numero and
 * big.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Cartão exibido após cada luta: o resumo do que o TP rendeu (base + vitória + primeira vez +
 * extras − redução diária, animado até o total), recorde, desafio e o que se desbloqueou.
 * Some sozinho após alguns segundos.
 */
@OnlyIn(Dist.CLIENT)
public final class CartaoRecompensa {

    private CartaoRecompensa() {}

    /**
     * Last JSON string parsed into dados; comparing against it lets ler skip re-parsing on every
     * frame.
     */
    private static String ultimoJson = "";
    /**
     * Parsed reward, shared by every reader below; null when the last string failed to parse,
     * which visivel treats as hidden.
     */
    private static JsonObject dados;

    /**
     * Interrupted fights get a shorter card: 70 instead of 160, in the same time units as the age
     * computed in visivel.
     */
    private static int duracao() {
        return "interrompida".equalsIgnoreCase(texto("resultado")) ? 70 : 160;
    }

    public static boolean visivel() {
        if (TreinoMentalCliente.recompensa().isBlank()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return false;
        // Quando a HUD é escondida (tab list ou cinemática), o cartão some junto; em caso de
        // falha nessa verificação, o cartão aparece.
        try {
            if (TabListGate.hidesHud()
                    || ChampionsCinematicClientState.isLocalHudHidden()) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Parsing after the cheap checks keeps dados current before the age test and before
        // desenhar reads it.
        ler();
        long idade = TreinoMentalCliente.agora() - TreinoMentalCliente.recompensaChegou();
        TmFase fase = TreinoMentalCliente.estado().fase();
        // The card only shows once the fight is over, in RECOMPENSA or NENHUMA; a negative age
        // also hides it.
        boolean fora = fase == TmFase.RECOMPENSA || fase == TmFase.NENHUMA;
        return fora && dados != null && idade >= 0 && idade <= duracao();
    }

    private static void ler() {
        String json = TreinoMentalCliente.recompensa();
        // Same string as last time, so the dados already parsed still apply.
        if (json.equals(ultimoJson)) return;
        ultimoJson = json;
        try {
            dados = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            dados = null;
        }
    }

    /**
     * Preferred panel width; desenhar narrows it to w - 16 on small screens.
     */
    private static final int PW = 222;

    public static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        if (!visivel()) return;
        // Adding the partial tick smooths the fade, slide and count between ticks.
        float idade = TreinoMentalCliente.agora() - TreinoMentalCliente.recompensaChegou() + parcial;
        float total = duracao();
        // Fades in over the first 8 units and out over the last 12; with duration 160, alpha is
        // 0.5 at age 4 and again at age 154.
        float alpha = Math.max(0F, Math.min(1F, Math.min(idade / 8F, (total - idade) / 12F)));
        if (alpha <= 0.01F) return;

        String resultado = texto("resultado").toLowerCase(Locale.ROOT);
        boolean vitoria = "vitoria".equals(resultado);
        JsonObject tp = dados.has("tp") ? dados.getAsJsonObject("tp") : new JsonObject();
        boolean viaRecompensas = dados.has("viaRecompensas") && dados.get("viaRecompensas").getAsBoolean();
        int linhas = 0;
        // Counts the nonzero TP parts, one 10 px row each, for the panel height.
        for (String nome : new String[]{"base", "vitoria", "primeira", "extras", "reducaoDiaria"}) {
            if (big(tp, nome).signum() != 0) linhas++;
        }
        boolean recorde = dados.has("recorde") && dados.get("recorde").getAsBoolean();
        boolean desafio = dados.has("desafioFeito") && dados.get("desafioFeito").getAsBoolean();
        String desb = texto("desbloqueio");
        int pw = Math.min(PW, w - 16);
        // Até 2 linhas, quebradas na largura do painel.
        List<FormattedCharSequence> via = viaRecompensas
                ? TmTexto.fonte().m_92923_(TmTexto.t("treinamento_mental.cartao.via_recompensas"), pw - 20)
                : List.of();
        if (via.size() > 2) via = via.subList(0, 2);
        // Each footer item takes one 10 px row.
        int extras = (recorde ? 1 : 0) + (desafio ? 1 : 0) + (desb.isBlank() ? 0 : 1) + via.size();
        // Height is 62 for the header and total, 10 per TP row, a 4 px gap plus 10 per footer row
        // when there are any, and 6 of padding; 3 TP rows and a record give 62+30+14+6=112.
        int ph = 62 + linhas * 10 + (extras > 0 ? 4 + extras * 10 : 0) + 6;
        // Default anchor near the right edge and 16% down the screen, never closer than 8 px to
        // the top or left.
        int x = Math.max(8, w - pw - 12);
        int y = Math.max(8, Math.round(h * 0.16F));
        OverlayPacking.Box caixa = null;
        // The frame may move the box away from other overlays; if it throws or returns null, the
        // default position is kept.
        try {
            caixa = ChampionsOverlayFrame.placeLate(
                    "treino_mental_cartao", pw, ph, x, y);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (caixa != null) {
            x = caixa.x();
            y = caixa.y();
        }
        // The accent color depends on the result: one for victory, one for interrupted and another
        // for anything else.
        int acento = vitoria ? -1325720 : ("interrompida".equals(resultado) ? -2072486 : -7024670);

        // The pose pushed here is popped at the end of desenhar; the early returns above all
        // happen before the push.
        g.m_280168_().m_85836_();
        // Desliza a partir da direita enquanto aparece.
        g.m_280168_().m_252880_((1F - alpha) * 10F, 0F, 300F);
        ChampionsMenuTheme.panel(g, x, y, pw, ph, acento, alpha);

        // Título do resultado — encolhe para não sangrar na nota à direita.
        Component titulo = TmTexto.t("treinamento_mental.resultado." + resultado);
        // The title is scaled to fit pw - 70 px and capped at 1.5. With pw 222 and a title 200 px
        // wide, 152/200 = 0.76, so the plain fitted text is drawn instead.
        float escala = Math.min(1.5F, (float) (pw - 70) / Math.max(1, TmTexto.largura(titulo)));
        if (escala >= 1.0F) {
            ChampionsTitleText.title(
                    g, titulo, x + 10, y + 7, -2068,
                    alpha, escala, acento & 0xFFFFFF);
        } else {
            TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), titulo, pw - 70), x + 10, y + 8,
                    TmTexto.alfa(acento, alpha), true);
        }
        // Subtitle of villain, level and fight duration; the villain and level are translation
        // keys built from the JSON values.
        Component linha = TmTexto.l("").m_7220_(TmTexto.t("treinamento_mental.vilao." + texto("vilao")))
                .m_7220_(TmTexto.l(" · ")).m_7220_(TmTexto.t("treinamento_mental.nivel." + texto("nivel")))
                .m_7220_(TmTexto.l(" · " + TmTexto.tempo(numero("ticksLuta"))));
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), linha, pw - 70), x + 10, y + 23,
                TmTexto.alfa(15003123, alpha), false);

        // Nota em destaque à direita; cor mais clara para S.
        String nota = texto("nota");
        if (!nota.isBlank()) {
            // The grade is drawn at scale 2.5, centred 28 px from the right edge, inside the 70 px
            // that the title and subtitle leave free.
            ChampionsTitleText.titleCentered(
                    g, TmTexto.l(nota), x + pw - 28, y + 9,
                    -2068, alpha, 2.5F,
                    "S".equals(nota) ? 16773808 : 15451496);
            Component nomeNota = TmTexto.t("treinamento_mental.cartao.nota");
            TmTexto.escrever(g, nomeNota, x + pw - 28 - TmTexto.largura(nomeNota) / 2, y + 34,
                    TmTexto.alfa(9215404, alpha), false);
        }

        // Total animado (contagem cúbica até o valor).
        BigInteger alvo = big(tp, "total");
        // The count starts 10 units after arrival and runs for 30. The factor 1-(1-p)^3 eases out,
        // so at p=0.5 it shows 87.5% of the total.
        float prog = Math.max(0F, Math.min(1F, (idade - 10F) / 30F));
        // BigDecimal carries totals too large for a long, and the double factor scales them.
        BigInteger mostra = new BigDecimal(alvo)
                .multiply(BigDecimal.valueOf(1F - (double) Math.pow(1F - prog, 3))).toBigInteger();
        TmTexto.escrever(g, TmTexto.l("+" + TmTexto.num(mostra.toString()) + " TP"),
                x + 10, y + 40, TmTexto.alfa(15451496, alpha), true);

        int ly = y + 56;
        // Each parte call skips a zero value and otherwise returns ly advanced by 10.
        ly = parte(g, x, pw, ly, alpha, "treinamento_mental.cartao.treino", big(tp, "base"), "");
        ly = parte(g, x, pw, ly, alpha, "treinamento_mental.cartao.vitoria", big(tp, "vitoria"), "");
        ly = parte(g, x, pw, ly, alpha, "treinamento_mental.cartao.primeira", big(tp, "primeira"), "");
        ly = parte(g, x, pw, ly, alpha, "treinamento_mental.cartao.extras", big(tp, "extras"), "");
        BigInteger reducao = big(tp, "reducaoDiaria");
        // The daily reduction arrives positive and is shown as a negative row.
        if (reducao.signum() > 0) {
            ly = parte(g, x, pw, ly, alpha, "treinamento_mental.cartao.reducao", reducao.negate(), "");
        }

        if (extras > 0) {
            // Gap and divider above the footer, matching the 4 px added to ph.
            ly += 4;
            g.m_280509_(x + 8, ly - 3, x + pw - 8, ly - 2,
                    TmTexto.alfa(4347234, 0.6F * alpha));
            if (recorde) {
                TmTexto.escrever(g, TmTexto.t("treinamento_mental.cartao.recorde"), x + 10, ly,
                        TmTexto.alfa(15451496, alpha), false);
                ly += 10;
            }
            if (desafio) {
                TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), TmTexto.t(
                                "treinamento_mental.cartao.desafio", TmTexto.t(texto("desafio"))), pw - 20),
                        x + 10, ly, TmTexto.alfa(9752546, alpha), false);
                ly += 10;
            }
            if (!desb.isBlank()) {
                TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), TmTexto.t(
                                "treinamento_mental.cartao.desbloqueou", TmTexto.t(desb)), pw - 20),
                        x + 10, ly, TmTexto.alfa(15451496, alpha), false);
                ly += 10;
            }
            for (FormattedCharSequence sequencia : via) {
                g.m_280649_(TmTexto.fonte(), sequencia, x + 10, ly, TmTexto.alfa(
                        9215404, alpha), false);
                ly += 10;
            }
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Draws one label row with its signed value right-aligned. A zero value returns y unchanged,
     * so no empty row is left.
     */
    private static int parte(GuiGraphics g, int x, int pw, int y, float alpha,
                             String chave, BigInteger valor, String extra) {
        if (valor.signum() == 0) return y;
        TmTexto.escrever(g, TmTexto.t(chave), x + 10, y, TmTexto.alfa(9215404, alpha), false);
        Component texto = TmTexto.l((valor.signum() > 0 ? "+" : "-") + TmTexto.num(valor.abs().toString()));
        TmTexto.escrever(g, texto, x + pw - 10 - TmTexto.largura(texto),
                y, TmTexto.alfa(15003123, alpha), false);
        return y + 10;
    }

    /**
     * Reads a string field from dados; a null dados, an absent key or a value that is not a string
     * gives empty text.
     */
    private static String texto(String chave) {
        try {
            return dados != null && dados.has(chave) ? dados.get(chave).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Same fallbacks as texto, giving 0 for a missing or non-numeric value.
     */
    private static long numero(String chave) {
        try {
            return dados != null && dados.has(chave) ? dados.get(chave).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * TP values arrive as decimal strings so they can be any size; non-numeric text gives ZERO.
     */
    private static BigInteger big(JsonObject o, String chave) {
        try {
            return o.has(chave) ? new BigInteger(o.get(chave).getAsString()) : BigInteger.ZERO;
        } catch (RuntimeException e) {
            return BigInteger.ZERO;
        }
    }
}
