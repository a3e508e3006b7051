package com.dragonminez.champions.client.fala;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.missoes.cliente.MissoesClienteConfig;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A caixa de fala compartilhada: a geometria ({@link #lugar}), a pintura
 * ({@link #desenhar}) e a regra de revelar texto ficam aqui; quem chama
 * preenche a {@link Fala}.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LegendaFala {

    /** Lado do retrato, em px. */
    public static final int FOTO = 34;

    /** Respiro interno da plate, em px. */
    public static final int PAD = 8;

    /** Última vez que alguma fala desenhou. */
    private static long ultimaMs;

    /** Momento da última mensagem de chat recebida. */
    private static long ultimoChatMs;

    /** Escutadas só no lado do cliente. */
    @SubscribeEvent
    public static void aoChat(ClientChatReceivedEvent e) {
        ultimoChatMs = System.currentTimeMillis();
    }

    public static boolean ligada() {
        try {
            // A missing or failing config counts as off.
            return MissoesClienteConfig.apresentacaoNova();
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /** O campo de digitar do chat está aberto? */
    public static boolean chatAberto() {
        return Minecraft.getInstance().screen instanceof ChatScreen;
    }

    /** Chat visível e com mensagem recebida nos últimos 10 s? */
    public static boolean chatRecente() {
        Minecraft mc = Minecraft.getInstance();
        // Chat oculto nas opções: não há chat a evitar.
        if (mc.options.chatVisibility().get()
                == ChatVisiblity.HIDDEN) return false;
        // ultimoChatMs starts at 0, so chat counts as recent only after the first message.
        return System.currentTimeMillis() - ultimoChatMs < 10_000L;
    }

    private LegendaFala() {}

    private static int baseRodape(int w, int h, int x, int larg) {
        int base = h - 6;
        try {
            OverlayPacking.Box hot = ChampionsHotbarLayout
                    .reservation(w, h);
            // Lift the base only when the box overlaps the hotbar horizontally.
            if (x < hot.x() + hot.width() && x + larg > hot.x()) {
                base = Math.min(base, hot.y() - 4);
            }
            OverlayPacking.Box cons = ChampionsOverlayFrame.slot("consumables");
            if (cons != null && x < cons.x() + cons.width() && x + larg > cons.x()) {
                base = Math.min(base, cons.y() - 4);
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Any layout failure drops the base to a fixed 68 px above the bottom.
            base = h - 68; // sem o layout da hotbar, uma âncora fixa
        }
        return base;
    }

    /** Alguma fala desenhou nos últimos 200 ms? */
    public static boolean ativaAgora() {
        return System.currentTimeMillis() - ultimaMs < 200L;
    }

    /** Última vez que uma fala fora da jornada desenhou. */
    private static long ultimaOutraMs;

    public static boolean outraAtiva() {
        return System.currentTimeMillis() - ultimaOutraMs < 200L;
    }

    private static boolean daJornada;

    public static void desenharDaJornada(GuiGraphics g, int w, int h, int[] caixa,
                                         Fala f) {
        daJornada = true;
        // The finally block clears the flag even if drawing throws, so later speeches are not
        // counted as jornada ones.
        try { desenhar(g, w, h, caixa, f); } finally { daJornada = false; }
    }

    /** Quantas letras da fala aparecem na idade atual. */
    public static int letras(String texto, float idade, boolean completa) {
        if (completa) return texto.length();
        // About 1.45 letters per unit of idade, plus 2 shown at once. For example, idade 10 gives
        // round(16.5) = 17. The result is clamped to 0..length.
        return Math.max(0, Math.min(texto.length(), Math.round(idade * 1.45f + 2f)));
    }

    /**
     * Posição da caixa: no rodapé, acima da hotbar; com o chat aberto ou
     * recente, vai para a direita do chat ou, sem espaço ali, sobe acima
     * dele. Retorna {@code {x, y, largura, altura}}.
     */
    public static int[] lugar(Font font, int w, int h, String texto) {
        Minecraft mc = Minecraft.getInstance();
        // Width is 62% of the screen, clamped to 260..420 but never more than w - 24. w = 480
        // gives 298, w = 854 gives 420, and w = 250 gives 226.
        int larg = Math.min(w - 24, Math.round(Math.max(260f, Math.min(420f, w * 0.62f))));
        int x = (w - larg) / 2;
        boolean aberto = chatAberto(), recente = !aberto && chatRecente();
        int base;
        if (!aberto && !recente) {
            base = baseRodape(w, h, x, larg);
        } else {
            double esc = mc.options.chatScale().get();
            // Right edge of the scaled chat, plus a 4 px gap and PAD.
            int direitaChat = (int) Math.ceil(mc.gui.getChat().getWidth() * esc) + 4 + PAD;
            int largDir = Math.min(larg, w - direitaChat - PAD);
            // Sem espaço à direita do chat: a caixa sobe acima dele.
            if (!aberto && largDir < 220) {
                // 42 px is kept above the chat lines.
                int altChat = (int) Math.ceil(mc.gui.getChat().getHeight() * esc) + 42;
                base = Math.min(baseRodape(w, h, x, larg), h - altChat - 4);
            } else {
                larg = Math.max(160, largDir);
                x = Math.min(direitaChat, w - larg - PAD); // à direita do chat
                // With the chat open, the bottom sits 20 px above the screen edge.
                base = aberto ? h - 14 - 6 : baseRodape(w, h, x, larg);
            }
        }
        int alt = altura(font, texto, larg);
        return new int[] {x, base - alt, larg, alt};
    }

    /** Altura da caixa pra um texto — quebrado com a mesma largura que a
     *  pintura usa, ou a última linha sai recortada. */
    public static int altura(Font font, String texto, int largura) {
        int linhas = Math.max(1,
                quebra(font, texto, largura - FOTO - 3 * PAD).size());
        // The minimum is FOTO + 14 = 48. Three lines give 18 + 30 + 12 = 60.
        return Math.max(FOTO + 14, 18 + linhas * 10 + PAD + 4);
    }

    /**
     * Desenha a caixa no retângulo {@code caixa} = {@code [x, y, largura, altura]}
     * vindo de {@link #lugar}. {@code placa} governa a aparição da caixa,
     * {@code conteudo} a do retrato e do texto.
     */
    public static void desenhar(GuiGraphics g, int w, int h, int[] caixa, Fala f) {
        // Below 2% opacity nothing is drawn and ultimaMs is not refreshed, so ativaAgora turns
        // false after 200 ms.
        if (f.placa() <= 0.02f) return;
        ultimaMs = System.currentTimeMillis();
        // Draws made through desenharDaJornada do not count as another speech.
        if (!daJornada) ultimaOutraMs = ultimaMs;
        Font font = Minecraft.getInstance().font;
        int x = caixa[0], y = caixa[1] + Math.round(f.sobe()), bw = caixa[2], bh = caixa[3];
        // Portrait and text are never more opaque than the plate.
        float a = f.placa(), c = Math.min(a, f.conteudo());
        // Escurece o fundo atrás da caixa, exceto com o chat aberto.
        boolean chat = chatAberto();
        // The shade starts 22 px above the box, clamped to the top of the screen.
        if (!chat) g.fillGradient(0, Math.max(0, y - 22), w, h, 0, FightScreen.argb(0.3f * a, 0x05080D));

        // Plate + barra de acento + fio.
        ChampionsMenuTheme.plate(g, x, y, bw, bh, 7, ChampionsMenuTheme.alpha(0x0B0F14, 0.86f * a));
        ChampionsMenuTheme.plate(g, x, y, 3, bh, 0, ChampionsMenuTheme.alpha(f.cor(), a));
        g.fill(x + PAD, y + bh - 1, x + bw - PAD, y + bh,
                ChampionsMenuTheme.alpha(f.cor(), 0.5f * a));

        int fx = x + PAD, fy = y + (bh - FOTO) / 2;
        if (f.retrato() != null && c > 0.02f) f.retrato().desenhar(g, fx, fy, FOTO, c);
        int tx = fx + FOTO + PAD;
        int tw = bw - FOTO - 3 * PAD;
        if (f.nome() != null && !f.nome().getString().isEmpty()) {
            g.drawString(font, f.nome(), tx + 1, y + 7, FadeAlpha.text(0x0A0F16, c * 0.8f), false);
            g.drawString(font, f.nome(), tx, y + 6, FadeAlpha.text(f.cor(), c), false);
        }
        // Revelação letra a letra, com um cursor piscando no fim do trecho
        // ainda em andamento.
        int mostra = letras(f.texto(), f.idade(), f.completa());
        List<String> linhas = quebra(font, f.texto(), tw);
        // Text starts 18 px down under a name, 9 px without one.
        int ly = y + ((f.nome() != null && !f.nome().getString().isEmpty()) ? 18 : 9);
        int resto = mostra;
        for (String l : linhas) {
            if (resto <= 0) break;
            String parte = l.substring(0, Math.min(l.length(), resto));
            Component s = Component.literal(parte).withStyle(FightScreen.style());
            g.drawString(font, s, tx + 1, ly + 1, FadeAlpha.text(0x0A0F16, c * 0.7f), false);
            g.drawString(font, s, tx, ly, FadeAlpha.text(0xE4EDF3, c), false);
            // The +1 counts the space that quebra dropped between lines. A negative remainder
            // marks the line where the reveal stops, and that line gets the cursor.
            resto -= l.length() + 1;
            if (resto < 0 && !parte.isEmpty()
                    && (System.currentTimeMillis() / 260L) % 2L == 0L) {
                g.fill(tx + font.width(s) + 2, ly, tx + font.width(s) + 3, ly + 8,
                        ChampionsMenuTheme.alpha(0xEBC568, 0.9f * c));
            }
            ly += 10;
        }

        // Direita: dica + bolinhas de página.
        int dx = x + bw - PAD;
        if (f.dica() != null && !f.dica().getString().isEmpty()) {
            dx -= font.width(f.dica());
            g.drawString(font, f.dica(), dx, y + bh - 10,
                    FadeAlpha.text(0x8C9DAC, 0.7f * a), false);
            dx -= 6;
        }
        if (f.total() > 1) {
            // Dots are laid out right to left on a 5 px step, so index 0 ends up leftmost.
            for (int k = f.total() - 1; k >= 0; k--) {
                dx -= 5;
                g.fill(dx, y + bh - 7, dx + 3, y + bh - 5,
                        k == f.indice() ? ChampionsMenuTheme.alpha(f.cor(), a)
                                : ChampionsMenuTheme.alpha(0x8C9DAC, 0.45f * a));
            }
        }
    }

    /** Dados de uma fala; {@code nome}, {@code retrato} e {@code dica}
     *  podem ser {@code null} quando esse papel não existe na fala. */
    public record Fala(
            Component nome,
            int cor,
            String texto,
            float idade,
            boolean completa,    // texto todo revelado desde o início
            float placa,         // 0→1 aparição da caixa
            float conteudo,      // 0→1 aparição do retrato/texto (limitado a placa)
            Retrato retrato,     // null = sem retrato
            int indice,
            int total,
            Component dica,      // texto à direita; null = nenhum
            float sobe) {        // deslocamento vertical da caixa
    }

    /** O retrato desenha {@code tamanho}×{@code tamanho} em (x,y), com alfa {@code a}. */
    public interface Retrato {
        void desenhar(GuiGraphics g, int x, int y, int tamanho, float a);
    }

    public static List<String> quebra(Font font, String texto, int largura) {
        List<String> out = new ArrayList<>();
        String linha = "";
        // Splits on single spaces. A word wider than largura still gets its own line, unbroken.
        // Empty text gives an empty list.
        for (String p : texto.split(" ")) {
            String t = linha.isEmpty() ? p : linha + " " + p;
            // Measured with the same style used for drawing, so widths agree.
            if (font.width(Component.literal(t).withStyle(FightScreen.style())) > largura && !linha.isEmpty()) {
                out.add(linha);
                linha = p;
            } else {
                linha = t;
            }
        }
        if (!linha.isEmpty()) out.add(linha);
        return out;
    }

}
