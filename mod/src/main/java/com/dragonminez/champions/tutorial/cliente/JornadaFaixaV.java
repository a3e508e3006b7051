/*
 * Draws a dialogue strip over the bottom of menu screens on the client, showing the current
 * objective's title, a line of text revealed like typing, and optionally a character portrait.
 * Each render event calls desenhar. It checks vaiAparecer, then chooses the text: a line queued by
 * dizer, or the objective's own strip text. It re-parses that text only when the session and text
 * key changes, lays it out with conta and bloco, and works out how far typing has got with
 * digitadas. Static fields hold the typing and fade state between frames, and the logout handler
 * clears them.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.tutorial.JornadaDados;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class JornadaFaixaV {
    /**
     * Strip height in strip units before screen scaling; topoTexto centres the text block inside
     * it.
     */
    static final int ALTURA = 20;

    /**
     * Vertical distance between wrapped lines, used both for the block height and for the draw
     * loop.
     */
    static final int LINHA = 12;

    static final int TECLA = 11;

    /**
     * Portrait side in strip units; conta uses it only when a portrait exists.
     */
    static final int BUSTO = 16;

    static final int BUSTO_X = 5;

    /**
     * bloco never returns more lines than this; any further text is cut and replaced by an
     * ellipsis.
     */
    static final int MAX_LINHAS = 2;

    private JornadaFaixaV() {
    }

    /**
     * Simple class names of screens where no strip is drawn; rodapeOcupado matches them against
     * getSimpleName, so the package does not matter.
     */
    static final Set<String> RODAPE_OCUPADO = Set.of(
            "TitulosTela",
            "ChaveTela",
            "SintoniaTela",
            "RewardChoiceScreen");

    public record Conta(
            double x, double y, double w, double h, double s,
            int largura,
            int bustoX, int bustoLado,
            int tituloX, int tituloMax,
            int textoX, int textoW) {
    }

    // lugar = {x, y, largura, altura, escala} em pixels da tela
    public static Conta conta(double[] lugar, boolean temRetrato, int recuo) {
        // Rejects a missing or malformed place, a scale that is not positive (the negated test
        // also rejects NaN), a height under 9 and a non-positive width.
        if (lugar == null || lugar.length != 5 || !(lugar[4] > 0) || lugar[3] < 9 || lugar[2] <= 0) {
            return null;
        }
        double escala = lugar[4];
        // Example: place {x, y, 300, 30, 1.5} gives largura 200. With a portrait, tituloX is
        // 5+16+6=27 and tituloMax is round(68.0)=68; a 50 px title gives textoX 27+50+14=91 and
        // textoW 200-91-9=100.
        int largura = (int) Math.round(lugar[2] / escala);
        int bustoLado = temRetrato ? BUSTO : 0;
        int bustoX = BUSTO_X;
        int tituloX = temRetrato ? bustoX + bustoLado + 6 : 10;
        int tituloMax = Math.max(0, Math.round(largura * 0.34f));
        // The title indent is clamped to 0..tituloMax, so a very long title cannot push the text
        // off the strip.
        int recuoLimitado = Math.max(0, Math.min(recuo, tituloMax));
        int textoX = recuoLimitado > 0 ? tituloX + recuoLimitado + 14 : tituloX;

        int textoW = Math.max(0, largura - textoX - 9);
        return new Conta(lugar[0], lugar[1], lugar[2], lugar[3], escala, largura,
                bustoX, bustoLado, tituloX, tituloMax, textoX, textoW);
    }

    public static float escalaTexto(int linhas) {
        if (linhas <= 1) {
            return 1.0f;
        }
        // Two lines give a block height of 11+12=23, so the scale is 18/23, about 0.783; one line
        // stays at full size.
        return Math.min(1.0f, 18.0f / alturaBloco(linhas));
    }

    static int alturaBloco(int linhas) {
        return 11 + Math.max(0, linhas - 1) * LINHA;
    }

    public static float topoTexto(int linhas) {
        return topoTexto(linhas, escalaTexto(linhas));
    }

    public static float topoTexto(int linhas, float escala) {
        // Centres the scaled block vertically. One line at scale 1 gives (20-11)/2 = 4.5; two
        // lines at 0.783 give (20-18)/2 = 1.
        return (ALTURA - alturaBloco(Math.max(1, linhas)) * escala) / 2f;
    }

    public record Bloco(List<List<JornadaRoteiro.Pedaco>> linhas, float escala) {
    }

    // Cabe numa linha em tamanho normal; senão, duas linhas reduzidas, cortando com reticências
    public static Bloco bloco(ToIntFunction<JornadaRoteiro.Pedaco> mede,
                              List<JornadaRoteiro.Pedaco> pedacos, int largura) {
        // First tries a wrap at full size. If the text fits on one line (or there are no pieces at
        // all), it is drawn at scale 1.
        List<List<JornadaRoteiro.Pedaco>> cabeBemGrande = JornadaTexto.linhas(mede, pedacos, larguraQuebra(largura, 1));
        if (cabeBemGrande.size() <= 1) {
            return new Bloco(cabeBemGrande, 1.0f);
        }

        float escala = escalaTexto(MAX_LINHAS);
        // The wrap width is widened by the inverse scale, so two reduced lines fill the same
        // screen width: 100 gives floor(100/0.7826) = 127.
        int dentro = larguraQuebra(largura, MAX_LINHAS);
        List<List<JornadaRoteiro.Pedaco>> linhas = JornadaTexto.linhas(mede, pedacos, dentro);
        if (linhas.size() > MAX_LINHAS) {
            List<JornadaRoteiro.Pedaco> ultima = new ArrayList<>(linhas.get(1));
            JornadaRoteiro.Pedaco reticencias = new JornadaRoteiro.Pedaco("…", null);
            // Drops trailing pieces of the second line until they plus the ellipsis fit, but
            // always keeps at least one piece, which may still overflow.
            while (ultima.size() > 1 && soma(mede, ultima) + mede.applyAsInt(reticencias) > dentro) {
                ultima.remove(ultima.size() - 1);
            }

            JornadaRoteiro.Pedaco fim = ultima.get(ultima.size() - 1);
            // Trailing spaces are removed from a plain text piece so the ellipsis sits right
            // against the word; key pieces are left as they are.
            if (!fim.ehTecla()) {
                ultima.set(ultima.size() - 1,
                        new JornadaRoteiro.Pedaco(fim.texto().stripTrailing(), null));
            }
            ultima.add(reticencias);
            // Keeps only the first wrapped line and the trimmed second one, throwing away
            // everything after.
            linhas = new ArrayList<>(linhas.subList(0, 1));
            linhas.add(ultima);
        }
        return new Bloco(linhas, escala);
    }

    static int soma(ToIntFunction<JornadaRoteiro.Pedaco> mede, List<JornadaRoteiro.Pedaco> pedacos) {
        int t = 0;
        for (JornadaRoteiro.Pedaco p : pedacos) {
            t += mede.applyAsInt(p);
        }
        return t;
    }

    public static int larguraQuebra(int larguraTexto, int linhas) {
        // Converts an on-screen width into a wrap width for text drawn at the scale used for that
        // line count.
        return (int) Math.floor(larguraTexto / escalaTexto(linhas));
    }

    static boolean rodapeOcupado(String classeTela) {
        return classeTela != null && RODAPE_OCUPADO.contains(classeTela);
    }

    // Letras já reveladas pelo efeito de digitação (um tick = 50 ms)
    static int digitadas(long decorridoNs, float letrasPorTick) {
        // Elapsed time divided by 5e7 gives ticks. For example, 0.5 s is 10 ticks, which at 2
        // letters per tick gives 22 letters. The +2 shows two letters at once on the first frame.
        return Math.max(0, Math.round((decorridoNs / 5e7f) * letrasPorTick + 2f));
    }

    /**
     * Session-and-text key of the text being shown; when it changes, the pieces are parsed again
     * and typing restarts.
     */
    private static String chave = "";
    private static List<JornadaRoteiro.Pedaco> pedacos = java.util.List.of();
    /**
     * inicio is when typing started, desenhou is the last frame the strip counted as drawn, and
     * apareceu is when the fade-in started.
     */
    private static long inicio;
    private static long desenhou;
    private static long apareceu;
    private static boolean completa;

    /**
     * Line queued by dizer, with its arguments, the objective that was current then, and the time
     * it was queued.
     */
    private static String ditaId = "";
    private static String ditaObjetivo = "";
    private static Object[] ditaArgs = new Object[0];
    private static long ditaEm;

    public static boolean naTela() {
        // True only if the strip was drawn in the last 200 ms; desenhar uses this to tell a strip
        // that keeps showing from one that is reappearing.
        return desenhou != 0 && System.nanoTime() - desenhou < 200_000_000;
    }

    public static void dizer(String id, Object... args) {
        try {
            // Nothing is queued if the strip is switched off, the short-speech option is on, or
            // the id has no line in falas.
            if (id == null || id.isEmpty() || !JornadaFalas.ligada("faixaV")) return;
            if (JornadaFalasOpcoes.curta()) return;

            if (!JornadaFalas.dados().falas.containsKey(id)) return;
            ditaId = id;
            // Arguments are cloned so that later changes to the caller's array do not change the
            // queued line.
            ditaArgs = args == null ? new Object[0] : args.clone();
            ditaObjetivo = JornadaFalas.objetivoAtual();
            ditaEm = System.nanoTime();
        } catch (RuntimeException | LinkageError e) {

        }
    }

    static JornadaDados.Objetivo objetivoComFaixa() {
        if (!JornadaFalas.ligada("faixaV")) return null;
        JornadaDados.Objetivo o = JornadaFalas.dados().objetivo(JornadaFalas.objetivoAtual());
        return (o == null || o.faixa() == null || o.faixa().isEmpty()) ? null : o;
    }

    public static boolean vaiAparecer(Screen screen) {
        try {
            // Only BaseMenuScreen instances qualify, only outside the listed screens, and only
            // when the objective's strip text resolves to something that is not blank.
            if (!(screen instanceof BaseMenuScreen)) return false;
            if (rodapeOcupado(screen.getClass().getSimpleName())) return false;
            JornadaDados.Objetivo o = objetivoComFaixa();
            return o != null
                    && !JornadaRoteiroCliente.texto(o.faixa()).isBlank();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Because chave is cleared, the next key always differs (every key contains "|"), so after
        // logging in again the text is typed afresh.
        chave = "";
        pedacos = java.util.List.of();
        completa = false;
        ditaId = "";
        ditaObjetivo = "";
        ditaArgs = new Object[0];
        desenhou = 0;
    }

    private static Component t(String s) {
        return Component.m_237113_(s == null ? "" : s).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static String limpo(String s) {
        String b = ChatFormatting.m_126649_(s == null ? "" : s);
        return b == null ? "" : b;
    }

    private static String titulo(JornadaDados.Objetivo o, JornadaCliente.Retrato ret) {
        int feitos = ret == null ? 0 : ret.feitos();
        int metas = ret == null ? 0 : ret.metas();

        // A custom title template gets the done and goal counts. If it resolves to blank, the
        // objective name from the portrait data is used instead.
        if (o.faixaTitulo() != null && !o.faixaTitulo().isEmpty()) {
            String re = JornadaRoteiroCliente.texto(o.faixaTitulo(), feitos, metas);
            if (!re.isBlank()) return limpo(re);
        }
        if (ret == null) return "";
        String b = limpo(ret.objetivo());
        // A count is added only when there is more than one goal, e.g. "name  2/5".
        return metas > 1 ? b + "  " + feitos + "/" + metas : b;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(ScreenEvent.Render.Post evento) {
        try {
            desenhar(evento);
        } catch (RuntimeException | LinkageError e) {
        }
    }

    private static void desenhar(ScreenEvent.Render.Post evento) {

        if (!(evento.getScreen() instanceof BaseMenuScreen tela)
                || !vaiAparecer(tela)) return;
        JornadaDados.Objetivo obj = objetivoComFaixa();
        if (obj == null) return;
        Font font = Minecraft.m_91087_().f_91062_;
        JornadaDados dados = JornadaFalas.dados();
        JornadaCliente.Retrato ret = JornadaCliente.atual();

        String idSessao = JornadaFalas.objetivoAtual();
        long agora = System.nanoTime();

        String texto;
        String chaveBase = obj.faixa();
        Object[] argsBase = ret == null ? new Object[0] : new Object[]{ret.feitos(), ret.metas()};
        // Uma fala dita tem prioridade até o objetivo mudar e ela ter tido tempo de ser lida
        if (!ditaId.isEmpty() && !JornadaFalasOpcoes.curta()) {
            String candidato = JornadaRoteiroCliente.texto(ditaId, ditaArgs);
            float durDita = JornadaRoteiro.duracao(
                    JornadaRoteiro.tamanho(JornadaRoteiro.pedacos(candidato, dados.teclas)), dados.ritmo);
            boolean trocouDeFase = !ditaObjetivo.equals(idSessao)
                    && agora - ditaEm >= (long) (durDita * 1e9);
            if (trocouDeFase) ditaId = "";
            else { chaveBase = ditaId; argsBase = ditaArgs; }
        }
        texto = JornadaRoteiroCliente.texto(chaveBase, argsBase);
        if (texto.isBlank()) return;

        // Must be read before desenhou is updated at the end of this frame.
        boolean aparecendo = !naTela();
        String novaChave = idSessao + "|" + texto;
        if (!novaChave.equals(chave)) {
            chave = novaChave;
            pedacos = JornadaRoteiro.pedacos(texto, dados.teclas);
            inicio = agora;
            completa = false;
            if (aparecendo) apareceu = agora;
        } else if (aparecendo) {
            // mesmo texto reaparecendo: mostra inteiro, sem redigitar
            completa = true;
            apareceu = agora;
        }

        double[] lugar = tela.jornadaFaixaLugar();
        String retrato = dados.personagem.retrato();
        boolean temRetrato = retrato != null && !retrato.isBlank();
        Component titulo = t(titulo(obj, ret).toUpperCase(Locale.ROOT));

        // Title width in font pixels, passed to conta as the indent that places the body text
        // after the title.
        int recuo = titulo.getString().isEmpty() ? 0 : font.m_92852_(titulo);
        Conta c = conta(lugar, temRetrato, recuo);
        // Text narrower than 40 strip units is not drawn at all.
        if (c == null || c.textoW() < 40) return;

        Bloco bloco = bloco(p -> JornadaTexto.largura(font, p), pedacos, c.textoW());
        List<List<JornadaRoteiro.Pedaco>> linhas = bloco.linhas();
        int numLinhas = Math.max(1, linhas.size());
        int letrasTudo = 0;
        for (List<JornadaRoteiro.Pedaco> ln : linhas) letrasTudo += JornadaTexto.letras(ln);

        // -1 means draw every letter; any other value is how many letters remain to be revealed.
        int mostrarGlobais = -1;
        if (!completa) {
            long decorrido = agora - inicio;
            mostrarGlobais = digitadas(decorrido, dados.ritmo.letrasPorTick());
            // Once typing has reached every letter, completa stays true until the key changes.
            if (mostrarGlobais >= letrasTudo) {
                completa = true;
                mostrarGlobais = -1;
            }
        }

        float abertura = Mth.m_14036_(tela.jornadaFaixaOpacidade(evento.getPartialTick()), 0f, 1f);
        // Fades in over 150 ms from apareceu; abertura is the screen's own opacity, clamped to
        // 0..1.
        float aparecer = Math.min(1f, (agora - apareceu) / 150_000_000f);
        float alpha = abertura * aparecer;
        // A nearly invisible strip still updates desenhou, so naTela stays true and the next
        // visible frame does not restart the fade.
        if (alpha <= 0.02f) { desenhou = agora; return; }

        // Drops the colour's alpha byte; transparency is applied separately through alpha.
        int color = dados.personagem.cor() & 0xFFFFFF;
        GuiGraphics g = evento.getGuiGraphics();
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(c.x(), c.y(), 0.0);
            g.m_280168_().m_85841_((float) c.s(), (float) c.s(), 1.0F);
            // W is the strip width in strip units; drawing after the position and scale steps
            // above uses these units.
            int W = c.largura();

            ChampionsMenuTheme.panel(g, 0, 0, W, ALTURA, color, alpha);

            g.m_280509_(2, ALTURA - 1, W - 6, ALTURA, ChampionsMenuTheme.alpha(color, 0.30f * alpha));
            if (!titulo.getString().isEmpty()) {
                g.m_280614_(font, ChampionsMenuTheme.fit(font, titulo, c.tituloMax()),
                        c.tituloX(), 6, ChampionsMenuTheme.alpha(color, alpha), false);
                // textoX is tituloX + title width + 14, so this divider sits 7 units after the
                // title, in the middle of the gap.
                int bx = c.textoX() - 7;
                g.m_280509_(bx, 5, bx + 1, 15, ChampionsMenuTheme.alpha(color, 0.45f * alpha));
            }

            g.m_280168_().m_85836_();
            float escalaTxt = bloco.escala();
            g.m_280168_().m_252880_(c.textoX(), topoTexto(numLinhas, escalaTxt), 0.0F);
            g.m_280168_().m_85841_(escalaTxt, escalaTxt, 1.0F);
            int y0 = 2;
            for (List<JornadaRoteiro.Pedaco> ln : linhas) {
                // Stops once the typed letter budget runs out, so lines that have not been reached
                // are not drawn.
                if (mostrarGlobais == 0) break;
                int usadas = JornadaTexto.desenhar(g, font, ln, 0, y0, color, alpha, mostrarGlobais);
                // Each line uses up part of the letter budget, and the rest carries over to the
                // next line.
                if (mostrarGlobais > 0) mostrarGlobais = Math.max(0, mostrarGlobais - usadas);
                y0 += LINHA;
            }
            g.m_280168_().m_85849_();
            g.m_280168_().m_85849_();

            if (temRetrato) {
                // The portrait is placed in screen pixels: its side is scaled by s with a minimum
                // of 8, and it is centred on the strip's screen height.
                int lado = Math.max(8, (int) Math.round(c.bustoLado() * c.s()));
                int rx = (int) Math.round(c.x() + c.bustoX() * c.s());
                int ry = (int) Math.round(c.y() + (c.h() - lado) / 2.0);
                LivingEntity modelo = MissoesRetratos.corpo(retrato);
                if (modelo != null) modelo.f_19797_ = (int) FightClock.now();
                float yaw = 200f + 9f * Mth.m_14031_(agora / 1e9f * 1.2f);
                MissoesRetratos.retrato(g, font, retrato,
                        Component.m_237113_(JornadaRoteiroCliente.texto(dados.personagem.nome())),
                        rx, ry, lado, color, alpha, yaw);
            }
        } finally {
            // Matches the first push, before the try, so the stack is restored even if drawing
            // throws.
            g.m_280168_().m_85849_();
        }
        desenhou = agora;
    }
}
