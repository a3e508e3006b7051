/*
 * Shows a result card over the HUD after a mental-training session, built from a JSON string held
 * by the client state. visivel decides whether it shows, calling ler to parse only when the string
 * changes and caching the object in dados, which texto, longo and big read with empty or zero
 * fallbacks. desenhar fades the card in and out, counts the TP total up with a cubic ease-out,
 * then lists the nonzero TP parts and any extras. A JSON carrying a prova key gets a smaller
 * soul-trial card instead.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.almas.prova.AlmaProvaRegras;
import com.dragonminez.champions.almas.prova.cliente.AlmaProvaCliente;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;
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

/** Cartao do resultado: aparece acima da HUD com o total de TP numa contagem
 * animada, as parcelas da conta e os extras (recorde, desafio, desbloqueio).
 * Alpha global entrando/saindo; some sozinho depois da duracao. */
@OnlyIn(Dist.CLIENT)
public final class CartaoRecompensa {
    private CartaoRecompensa() {}

    private static final int LARGURA_PAINEL = 222;

    /**
     * Last raw string parsed; comparing against it avoids re-parsing on every frame.
     */
    private static String ultimoJson = "";
    /**
     * Parsed card data, or null when the latest string was not a JSON object; read by every helper
     * below.
     */
    private static JsonObject dados;

    public static boolean visivel() {
        if (TreinoMentalCliente.recompensa().isBlank())
            return false;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return false;
        }
        // Errors from these HUD-gating hooks are swallowed, so if they throw or fail to link the
        // card falls back to its own checks.
        try {
            if (TabListGate.hidesHud()
                    || ChampionsCinematicClientState.isLocalHudHidden())
                return false;
        } catch (RuntimeException | LinkageError ignored) {
        }

        // Must run before the checks below, since eVitoriaGravada, duracao and the null test all
        // read the refreshed dados.
        ler();
        if (AlmaProvaCliente.eVitoriaGravada(dados)) return false; // vitoria de prova gravada nao usa este cartao
        // Age in the units of agora; a negative age, with the arrival time ahead of now, hides the
        // card.
        long idade = TreinoMentalCliente.agora() - TreinoMentalCliente.recompensaChegou();
        TmFase fase = TreinoMentalCliente.estado().fase();
        // So fora da luta, com JSON valido e dentro da janela de apresentacao.
        boolean fora = fase == TmFase.RECOMPENSA || fase == TmFase.NENHUMA;
        return fora && dados != null && idade >= 0L && idade <= duracao();
    }

    /** Resultado interrompido some mais cedo. */
    private static int duracao() {
        // Case-insensitive match; any other or missing result, where texto gives an empty string,
        // gets 160.
        return "interrompida".equalsIgnoreCase(texto("resultado")) ? 70 : 160;
    }

    private static void ler() {
        String json = TreinoMentalCliente.recompensa();
        // Same string means same dados, so a failed parse stays null until the string changes.
        if (json.equals(ultimoJson)) return;
        ultimoJson = json;
        try {
            dados = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            dados = null;
        }
    }

    public static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        if (!visivel()) return;
        // Adding the partial frame keeps the fade and count-up smooth between whole steps of
        // agora.
        float idade = (TreinoMentalCliente.agora() - TreinoMentalCliente.recompensaChegou()) + parcial;
        float vida = duracao();
        // Fades in over 8 units and out over the last 12, clamped to 0..1; with a life of 160,
        // both age 4 and age 154 give 0.5, and anything between gives 1.
        float opacidade = Math.max(0F, Math.min(1F, Math.min(idade / 8F, (vida - idade) / 12F)));
        // Nearly transparent frames are skipped entirely.
        if (opacidade <= 0.01F) return;

        if (dados.has("prova")) { cartaoProva(g, w, h, opacidade); return; } // prova de alma: cartao proprio, sem barras de treino

        // Lowercased so the title key and the vitoria and interrompida checks match whatever
        // casing the JSON uses.
        String resultado = texto("resultado").toLowerCase(Locale.ROOT);
        boolean vitoria = "vitoria".equals(resultado);
        JsonObject tp = dados.has("tp") ? dados.getAsJsonObject("tp") : new JsonObject();
        boolean viaRecompensas = dados.has("viaRecompensas") && dados.get("viaRecompensas").getAsBoolean();

        // Linhas visiveis da conta, recalculadas a cada frame com as mesmas parcelas desenhadas abaixo.
        int linhas = 0;
        // Counts nonzero parts among the same keys the parte calls draw, so the panel height
        // leaves a row for each.
        for (String chave : new String[]{"base", "vitoria", "primeira", "extras", "reducaoDiaria"})
            if (big(tp, chave).signum() != 0) linhas++;
        boolean recorde = dados.has("recorde") && dados.get("recorde").getAsBoolean();
        boolean desafio = dados.has("desafioFeito") && dados.get("desafioFeito").getAsBoolean();
        String desb = texto("desbloqueio");
        // Aviso de recompensas: no maximo duas linhas.
        int pw = Math.min(LARGURA_PAINEL, w - 16);
        // Wrapped to the panel width minus 20 pixels of padding before trimming.
        List<FormattedCharSequence> via = viaRecompensas
                ? TmTexto.fonte().m_92923_(TmTexto.t("treinamento_mental.cartao.via_recompensas"), pw - 20)
                : List.of();
        if (via.size() > 2) via = via.subList(0, 2);
        int extras = (recorde ? 1 : 0) + (desafio ? 1 : 0) + (desb.isBlank() ? 0 : 1) + via.size();
        // Height is 62 for title, info line and total, 10 per part, a 4-pixel gap plus 10 per
        // extra when any exist, then 6 of padding; two parts and a record give 62 + 20 + 14 + 6 =
        // 102.
        int ph = 62 + linhas * 10 + (extras > 0 ? 4 + extras * 10 : 0) + 6;
        // Anchored 12 pixels from the right at 16% of the height, never nearer than 8 to the edge;
        // with w = 400 and pw = 222, x is 166.
        int x = Math.max(8, w - pw - 12);
        int y = Math.max(8, Math.round(h * 0.16F));
        OverlayPacking.Box caixa = null;
        try {
            // placeLate may move the box around other overlays; on failure or null the default
            // anchor stays.
            caixa = ChampionsOverlayFrame.placeLate("treino_mental_cartao", pw, ph, x, y);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (caixa != null) {
            x = caixa.x();
            y = caixa.y();
        }
        int acento = vitoria ? -1325720 : "interrompida".equals(resultado) ? -2072486 : -7024670;
        // Entra deslizando da direita.
        g.m_280168_().m_85836_();
        // Shifts right by up to 10 pixels as opacity drops, and lifts z to 300 so the card draws
        // above the HUD.
        g.m_280168_().m_252880_((1F - opacidade) * 10F, 0F, 300F);
        ChampionsMenuTheme.panel(g, x, y, pw, ph, acento, opacidade);

        Component titulo = TmTexto.t("treinamento_mental.resultado." + resultado);
        // Escala reduz para o titulo nao invadir o selo da nota.
        float escala = Math.min(1.5F, (pw - 70F) / Math.max(1, TmTexto.largura(titulo)));
        if (escala >= 1.0F) {
            ChampionsTitleText.title(g, titulo, x + 10, y + 7, -2068, opacidade,
                    escala, acento & 0xFFFFFF);
        } else {
            TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), titulo, pw - 70), x + 10, y + 8,
                    FadeAlpha.text(TmTexto.alfa(acento, opacidade)), true);
        }
        // Linha do vilao, nivel e tempo, com a NOTA grande alinhada a direita.
        Component linha = TmTexto.l("").m_7220_(TmTexto.t("treinamento_mental.vilao." + texto("vilao")))
                .m_7220_(TmTexto.l(" \u00b7 ")).m_7220_(TmTexto.t("treinamento_mental.nivel." + texto("nivel")))
                .m_7220_(TmTexto.l(" \u00b7 " + TmTexto.tempo(longo("ticksLuta"))));
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), linha, pw - 70), x + 10, y + 23,
                FadeAlpha.text(TmTexto.alfa(15003123, opacidade)), false);
        String nota = texto("nota");
        if (!nota.isBlank()) {
            // Grade is drawn centred 28 pixels from the right edge at 2.5x, with S in its own
            // colour.
            ChampionsTitleText.titleCentered(g, TmTexto.l(nota), x + pw - 28, y + 9,
                    -2068, opacidade, 2.5F,
                    nota.equals("S") ? 16773808 : 15451496);
            Component rotuloNota = TmTexto.t("treinamento_mental.cartao.nota");
            TmTexto.escrever(g, rotuloNota, x + pw - 28 - TmTexto.largura(rotuloNota) / 2, y + 34,
                    FadeAlpha.text(TmTexto.alfa(9215404, opacidade)), false);
        }

        // Total: contagem animada (ease-out cubico) ate o valor real.
        BigInteger alvo = big(tp, "total");
        // The count waits 10 units, then runs for 30; at prog 0.5 the eased factor is 1 - 0.125 =
        // 0.875, so a total of 1000 shows 875.
        float prog = Math.max(0F, Math.min(1F, (idade - 10F) / 30F));
        // BigDecimal keeps totals beyond long range, and toBigInteger truncates, so the shown
        // value never rounds past the target.
        BigInteger mostra = new BigDecimal(alvo)
                .multiply(BigDecimal.valueOf(1.0 - Math.pow(1.0F - prog, 3))).toBigInteger();
        TmTexto.escrever(g, TmTexto.l("+" + TmTexto.num(mostra.toString()) + " TP"),
                x + 10, y + 40, FadeAlpha.text(TmTexto.alfa(15451496, opacidade)), true);

        // Linhas da conta (so o que existe): treino, vitoria, primeira vez, extras, reducao diaria.
        int ly = y + 56;
        // Each parte call skips zero values and returns the next baseline.
        ly = parte(g, x, pw, ly, opacidade, "treinamento_mental.cartao.treino", big(tp, "base"), "");
        ly = parte(g, x, pw, ly, opacidade, "treinamento_mental.cartao.vitoria", big(tp, "vitoria"), "");
        ly = parte(g, x, pw, ly, opacidade, "treinamento_mental.cartao.primeira", big(tp, "primeira"), "");
        ly = parte(g, x, pw, ly, opacidade, "treinamento_mental.cartao.extras", big(tp, "extras"), "");
        BigInteger reducao = big(tp, "reducaoDiaria");
        // Stored positive and drawn negated, so parte prefixes a minus sign.
        if (reducao.signum() > 0)
            ly = parte(g, x, pw, ly, opacidade, "treinamento_mental.cartao.reducao", reducao.negate(), "");

        // Bloco de extras (recorde, desafio, desbloqueio, aviso de recompensas).
        if (extras > 0) {
            // The separator is drawn 3 pixels above the first extra row.
            ly += 4;
            g.m_280509_(x + 8, ly - 3, x + pw - 8, ly - 2, TmTexto.alfa(4347234, 0.6F * opacidade));
            if (recorde) {
                TmTexto.escrever(g, TmTexto.t("treinamento_mental.cartao.recorde"), x + 10, ly,
                        FadeAlpha.text(TmTexto.alfa(15451496, opacidade)), false);
                ly += 10;
            }
            if (desafio) {
                // The challenge value from the JSON is itself used as a translation key.
                TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(),
                                TmTexto.t("treinamento_mental.cartao.desafio", TmTexto.t(texto("desafio"))), pw - 20),
                        x + 10, ly, FadeAlpha.text(TmTexto.alfa(9752546, opacidade)), false);
                ly += 10;
            }
            if (!desb.isBlank()) {
                TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(),
                                TmTexto.t("treinamento_mental.cartao.desbloqueou", TmTexto.t(desb)), pw - 20),
                        x + 10, ly, FadeAlpha.text(TmTexto.alfa(15451496, opacidade)), false);
                ly += 10;
            }
            for (FormattedCharSequence trecho : via) {
                g.m_280649_(TmTexto.fonte(), trecho, x + 10, ly,
                        FadeAlpha.text(TmTexto.alfa(9215404, opacidade)), false);
                ly += 10;
            }
        }
        g.m_280168_().m_85849_();
    }

    /** Cartao da prova de alma: sem barras de TP; mostra o resultado, a alma e a consequencia. */
    private static void cartaoProva(GuiGraphics g, int w, int h, float opacidade) {
        String vilao = texto("vilao");
        String resultado = texto("resultado");
        boolean vitoria = "VITORIA".equalsIgnoreCase(resultado);
        int pw = Math.min(LARGURA_PAINEL, w - 16);
        // Fixed 50-pixel height fits the three text rows at offsets 7, 21 and 34.
        int ph = 50;
        int x = Math.max(8, w - pw - 12);
        int y = Math.max(8, Math.round(h * 0.16F));
        OverlayPacking.Box caixa = null;
        try {
            caixa = ChampionsOverlayFrame.placeLate("treino_mental_cartao", pw, ph, x, y);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (caixa != null) {
            x = caixa.x();
            y = caixa.y();
        }
        // Only an interrupted result changes the accent here; every other result uses the default.
        int acento = "INTERROMPIDA".equalsIgnoreCase(resultado) ? -2072486 : -7024670;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_((1F - opacidade) * 10F, 0F, 300F);
        ChampionsMenuTheme.panel(g, x, y, pw, ph, acento, opacidade);
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(),
                        TmTexto.t(AlmaProvaRegras.chaveResultado(vilao, resultado)), pw - 20), x + 10, y + 7,
                FadeAlpha.text(TmTexto.alfa(acento, opacidade)), true);
        Component alma = TmTexto.t("almas.prova.cartao.alma",
                TmTexto.t(AlmaProvaRegras.chaveNome(vilao)), longo("estrela"));
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), alma, pw - 20), x + 10, y + 21,
                FadeAlpha.text(TmTexto.alfa(15003123, opacidade)), false);
        Component nota = TmTexto.t(vitoria ? "almas.prova.cartao.nao_gravada" : "almas.prova.cartao.sem_perda");
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), nota, pw - 20), x + 10, y + 34,
                FadeAlpha.text(TmTexto.alfa(9215404, opacidade)), false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws one labeled part with its value right-aligned 10 pixels from the panel edge; a zero
     * value draws nothing and returns y unchanged.
     */
    private static int parte(GuiGraphics g, int x, int pw, int y, float opacidade, String chave,
                             BigInteger valor, String extra) {
        if (valor.signum() == 0) return y;
        TmTexto.escrever(g, TmTexto.t(chave), x + 10, y,
                FadeAlpha.text(TmTexto.alfa(9215404, opacidade)), false);
        // The sign comes from signum and only the magnitude's digits go to num, so a negative
        // number reaches it without its minus.
        Component valorTexto = TmTexto.l((valor.signum() > 0 ? "+" : "-") + TmTexto.num(valor.abs().toString()));
        TmTexto.escrever(g, valorTexto, x + pw - 10 - TmTexto.largura(valorTexto), y,
                FadeAlpha.text(TmTexto.alfa(15003123, opacidade)), false); // valor alinhado a direita
        return y + 10;
    }

    /**
     * A null dados, a missing key or a value that cannot be read as a string all yield an empty
     * string.
     */
    private static String texto(String chave) {
        try {
            return dados != null && dados.has(chave) ? dados.get(chave).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Same fallback rule as texto, with 0 for missing or unreadable numbers.
     */
    private static long longo(String chave) {
        try {
            return dados != null && dados.has(chave) ? dados.get(chave).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Reads values as strings so numbers past long range survive; unparsable text gives zero.
     */
    private static BigInteger big(JsonObject obj, String chave) {
        try {
            return obj.has(chave) ? new BigInteger(obj.get(chave).getAsString()) : BigInteger.ZERO;
        } catch (RuntimeException e) {
            return BigInteger.ZERO;
        }
    }
}
