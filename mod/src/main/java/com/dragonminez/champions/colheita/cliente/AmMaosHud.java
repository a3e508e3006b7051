package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmHudCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMaosCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** HUD das mãos do Amanhecer: a base com o trilho da aurora e o orbe da esfera, o pedido
 * de segurar, as janelas de aperto e o placar da salva. Os apertos são ouvidos no Pre. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMaosHud {
    private AmMaosHud() {}

    static final Map<String, String> PADRAO = new HashMap<>();
    static {
        for (String[] d : new String[][]{
                {"am.maos.pedido", "ALIMENTE A LUZ!"},
                {"am.maos.salva", "SALVA NAS MÃOS!"},
                {"am.maos.resultado", "SALVA ×%s! AS MÃOS QUEIMAM!"},
                {"am.maos.luz", "+%s DE LUZ"},
                {"am.maos.entrou", "VOCÊ ENTROU!"}})
            PADRAO.put(d[0], d[1]);
    }

    static String texto(String chave) {
        String t = AmHud.texto(chave);
        // A missing or empty lookup, or one that returns the key itself, counts as untranslated.
        // It falls back to PADRAO and then to the key.
        return t != null && !t.isEmpty() && !t.equals(chave) ? t : PADRAO.getOrDefault(chave, chave);
    }

    static String fmt(String chave, Object valor) {
        // A translation whose placeholders do not fit the value is shown unformatted instead of
        // throwing. Locale.ROOT keeps digit formatting independent of the player's locale.
        try { return String.format(Locale.ROOT, texto(chave), valor); }
        catch (IllegalFormatException e) { return texto(chave); }
    }

    /** O prompt genérico da aurora cala enquanto a base das mãos está na tela. */
    public static boolean substituiAurora() {
        return caixa != null;
    }

    /** A base ou o pedido das mãos foi desenhado neste quadro. */
    public static boolean substituiSegurem() {
        return caixa != null || caixaPedido != null;
    }

    /** No domínio, com as fitas acima de 0.1. */
    public static boolean semObjetivo() {
        return AmMaos.noDominio() && AmMaos.cv("dominio.fitas", 0) > 0.1;
    }

    /** Caixas da base e do pedido neste quadro (x, y, largura, altura); a legenda da fala fica acima delas. */
    static float[] caixa, caixaPedido;

    public static float baseLegenda(float base) {
        float b = base;
        // The caption sits 6px above the higher of the two boxes, which is the smaller y.
        if (caixa != null) b = Math.min(b, caixa[1] - 6);
        if (caixaPedido != null) b = Math.min(b, caixaPedido[1] - 6);
        return b;
    }

    static final int OURO = 0xFFD27A, OURO_C = 0xFFE39A, CIANO = 0x94CFE2, LARANJA = 0xFF8A2A;

    /** Aperto já contado nesta janela: id@época → AmMaos.s do aperto. */
    static final Map<String, Double> APERTOS = new HashMap<>();
    static int qg = -1; // -1 = ainda não verificado; 1 = AmParticipaHud presente
    static double seguraDesde = -1; // segundo em que a carga de ki começou a ser segurada; -1 = solta

    /**
     * qg goes back to -1, so the next frame checks again whether AmParticipaHud is present.
     */
    static void limpar() {
        caixa = null;
        caixaPedido = null;
        APERTOS.clear();
        qg = -1;
        seguraDesde = -1;
    }

    /** Registra a camada do HUD das mãos no barramento do mod. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Camada {
        private Camada() {}

        @SubscribeEvent
        public static void camadasAmMaosHud(RegisterGuiOverlaysEvent e) {
            // Registration happens once, so the layer exists only if AmMaos.LIGADO is already set
            // at that point.
            if (AmMaos.LIGADO) e.registerAboveAll("amanhecer_maos", AmMaosHud::desenhar);
        }
    }

    static boolean qgPresente() {
        // With initialize false, only the class's presence is tested and its static code does not
        // run. The answer is cached in qg until limpar sets it back to -1.
        if (qg < 0) try { Class.forName(AmMaosHud.class.getPackageName() + ".AmParticipaHud", false, AmMaosHud.class.getClassLoader()); qg = 1; }
        catch (ClassNotFoundException | LinkageError e) { qg = 0; }
        return qg == 1;
    }

    public static void desenhar(ForgeGui gui, GuiGraphics g, float pt, int W, int H) {
        // The boxes are cleared before any early return, so substituiAurora, substituiSegurem and
        // baseLegenda only see boxes drawn in this frame. Otherwise a box from an earlier frame
        // would keep muting the aurora prompt after the layer stopped drawing.
        caixa = null;
        caixaPedido = null;
        try {
        if (!AmMaos.LIGADO || (AmMaos.auditDesligar & 0x80) != 0 || !AmCliente.ativo()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        AmMaos.quadro();
        if (!AmMaos.noDominio()) return;
        float w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        float lp = h / w;
        // lp is height over width. Bars appear only when the screen is narrower than 2.39:1. At
        // 16:9, lp = 0.5625 and pilar = (0.5625 - 0.4184) / 0.5625 * 0.5 ≈ 0.128, which is about
        // 12.8% of the height per bar.
        double pilar = Math.max(0, (lp - 0.41841004184100417) / lp * 0.5); // 1 / 2.39: faixas de cinema
        float ph = (float) (pilar * AmMaosCalc.clamp(AmCliente.curva("pos.letterbox", 0), 0, 1) * h);
        double corte = 1.0 - AmMaosCalc.clamp(AmCliente.curva("pos.preto", 0), 0, 1) * 0.8;
        double tela = corte * (1.0 - 0.85 * Math.max(AmTela.impactoHud(), AmPuxao.hud())); // impacto e puxão apagam o HUD
        placa(g, w, h, ph, tela);
        // placa runs before this check, so caixa is still set when AmParticipaHud takes over the
        // rest.
        if (qgPresente()) return;         // AmParticipaHud desenha o resto
        pedidos(g, w, h, ph, tela);
        janelas(g, w, h, ph, tela);
        resultados(g, w, h, ph, tela);
        } catch (RuntimeException | LinkageError ex) { // defesa de frame — a camada nunca pode derrubar o HUD
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.debug("[Amanhecer/maos] HUD: {}", ex.toString());
        }
    }

    /** A base: moldura, trilho da aurora com três marcas, orbe com a tecla do trilho, a
     * carga da esfera em faixas douradas e o "+N DE LUZ" ganho. */
    static void placa(GuiGraphics g, float w, float h, float ph, double s) {
        double t = AmMaos.s;
        double compoe = AmMaos.cv("hud.maos", 0);
        double dur = AmMaos.D.dur;
        boolean trilho = false;
        try { trilho = AmCorrida.trilho(); } catch (RuntimeException | LinkageError ex) {} // sem trilho: segue falso
        double cs = t >= dur ? (1.0 - AmMaosCalc.ss((t - dur) / 0.3)) : 1.0;
        // passada a duração, a base some em 0.3s só enquanto o trilho segue; sem ele, some já
        if (t >= dur && !trilho) cs = 0;
        // Before the duration ends, visibility follows compoe. After it ends, visibility follows
        // only the fade cs.
        if (t >= dur ? cs <= 0.01 : compoe <= 0.01) return;
        // impacto apaga quase toda a base; QTE ou janela com chave que não é “segura” a atenua
        boolean impacto = AmTela.impactoHud() > 0;
        boolean travou = !AmCliente.eventos("qte", 1.3).isEmpty();
        for (AmCliente.EvAtivo av : AmCliente.eventos("janela", 0))
            if (!"segura".equals(av.e().str("verbo", "")) && av.e().cru.has("chave")) travou = true;
        // Math.max(0.15, s) keeps the base at 15% or more even when the screen fade drives s
        // toward 0.
        double fat = cs * (impacto ? 0.15 : travou ? 0.25 : 1.0) * AmMaosCalc.ss((t - AmMaosCalc.c(2) - 0.2) / 0.3) * Math.max(0.15, s);
        float pw = 96, ph2 = 15; // meia largura da base e lado do orbe
        float placaH = 22;
        float fitaW = 124;
        float x = w / 2, y = h - ph - 12 - placaH; // topo da base
        float orbeY = y + 9;
        // The box is set before the fade check. A base that is almost invisible still claims its
        // space and still silences the aurora prompt.
        caixa = new float[]{x - pw, y - 13, pw * 2f, 37};
        if (fat <= 0.003) return;
        AmHud.placa(g, x - pw, y, pw * 2f, placaH,
                AmHud.placa(5, AmDesenho.argb(0x0A0610, 0.58), AmDesenho.argb(0xEBC568, 0.28), 0,
                        1.0, 0.0, null, -1, 0, fat));
        // trilho da aurora no pé da base
        double verde = AmMaosCalc.clamp(AmCliente.aurora(), 0, 1);
        float ty = y + 18;
        float tx = x - pw + 8, tw = pw * 2 - 16;
        AmDesenho.retangulo(g, tx, ty, tw, 2, AmDesenho.argb(0, 0.6 * fat));
        if (verde > 0.002) AmDesenho.gradienteH(g, tx, ty, (float) (tw * verde), 2, AmDesenho.argb(0xFF6AD0, fat), AmDesenho.argb(OURO, fat));
        // The last mark is pulled 1px left so it stays inside the track. The 0.001 tolerance lets
        // an aurora of exactly 0.33 light the first mark.
        for (double mq : new double[]{0.33, 0.66, 1.0}) // marcas em 1/3, 2/3 e no fim
            AmDesenho.losango(g, (float) (tx + tw * mq - (mq >= 0.999 ? 1 : 0)), ty + 1, 2.4f,
                    AmDesenho.argb(verde >= mq - 0.001 ? OURO_C : 0x5A4A3A, fat), 0);
        // fita que converge no orbe da esfera
        AmDesenho.gradienteH(g, x - fitaW / 2f - 4, orbeY - 0.5f, fitaW / 2f + 4, 1, AmDesenho.argb(OURO, 0), AmDesenho.argb(OURO, 0.55 * fat));
        AmDesenho.gradienteH(g, x, orbeY - 0.5f, fitaW / 2f + 4, 1, AmDesenho.argb(OURO, 0.55 * fat), AmDesenho.argb(OURO, 0));
        double carga = AmMaosCalc.carga(AmMaos.cv("dominio.esfera", 0), t);
        // At full charge each side band spans 62 - 7.5 - 2 = 52.5px, from the orb edge outward.
        float maxf = (float) ((fitaW / 2f - ph2 / 2f - 2) * carga);
        if (carga > 0.01) {
            AmDesenho.gradienteH(g, x + ph2 / 2f, orbeY - 1, maxf + 2, 2, AmDesenho.argb(OURO_C, 0.95 * fat), AmDesenho.argb(0xFFBE5A, 0));
            AmDesenho.gradienteH(g, x - ph2 / 2f - maxf - 2, orbeY - 1, maxf + 2, 2, AmDesenho.argb(0xFFBE5A, 0), AmDesenho.argb(OURO_C, 0.95 * fat));
        }
        double bt = Math.exp(-AmMaosCalc.fase2(t) * 5.0);
        double sc = 1.0 + 0.22 * bt; // pulso do orbe, decai rápido
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, orbeY, 0); g.m_280168_().m_85841_((float) sc, (float) sc, 1f);
        if (bt > 0.05) AmDesenho.brilhoRadial(g, 0, 0, 20, 20, AmDesenho.argb(OURO, 0.7 * bt * fat));
        AmHud.placa(g, -ph2 / 2f, -ph2 / 2f, ph2, ph2,
                AmHud.placa(3, -11414, AmDesenho.argb(0x140A04, 0.6), 0, 1.0, 0.0, null, -1, 0, fat));
        String tecla = AmCorrida.nomeTecla();
        // The label shrinks to fit the 12px inside the orb, so a 24px-wide name draws at scale
        // 0.5. The floor of 1 avoids dividing by zero for an empty name.
        float ts = Math.min(1, (ph2 - 3f) / Math.max(1, AmHud.larg(tecla)));
        AmHud.txt(g, tecla, -AmHud.larg(tecla) * ts / 2, -3.6f * ts - 0.4f, 0x101B27, fat, ts);
        g.m_280168_().m_85849_();
        // luz ganha: sobe à direita da base
        for (AmCliente.EvAtivo av : AmCliente.eventos("maos_luz_mais", 0)) {
            double age = av.idade();
            double vida = av.e().dur > 0 ? av.e().dur : 2.2;
            double luz = AmMaos.luzPaga();
            if (luz < 0) continue; // sem valor de luz: nada a mostrar
            // The text fades in over 0.1s and fades out over the last 0.45s of its life.
            double a = AmMaosCalc.ss(age / 0.1) * (1.0 - AmMaosCalc.ss((age - vida + 0.45) / 0.45)) * Math.max(0.15, s);
            long n = Math.round(luz);
            String txt = fmt(av.e().str("chave", "am.maos.luz"), Long.toString(n));
            float tx2 = x + pw + 10;
            float fy = (float) (ty - 5 - 3 * AmMaosCalc.eout(age / 0.4));
            // When the full text would pass 4px from the right edge, only "+N" is drawn.
            String mostrado = tx2 + AmHud.larg(txt) > w - 4 ? "+" + n : txt; // sem espaço: só "+N"
            float esc = (float) (1.0 + 0.4 * Math.exp(-age * 9.0));
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(tx2, fy, 0); g.m_280168_().m_85841_(esc, esc, 1f);
            AmDesenho.losango(g, -7, 3, 3.5f, AmDesenho.argb(OURO, a), 0);
            AmDesenho.retangulo(g, -8, 2, 2, 2, AmDesenho.argb(0xFFF1C8, a)); // brilho do losango
            AmHud.txt(g, mostrado, 0, 0, OURO_C, a, 1f);
            g.m_280168_().m_85849_();
        }
    }

    /** O pedido de segurar: "ALIMENTE A LUZ! [T]". Some pouco depois de a carga ser segurada. */
    static void pedidos(GuiGraphics g, float w, float h, float ph, double s) {
        for (AmCliente.EvAtivo av : AmCliente.eventos("janela", 0)) {
            AmShow.Evento e = av.e();
            if (!"segura".equals(e.str("verbo", "")) || !e.str("id", "").startsWith("maos_") || !e.cru.has("chave")) continue;
            double age = av.idade();
            double dur = e.dur;
            // The prompt starts leaving 0.7s after the hold began and is gone 0.4s later. A hold
            // that began 0.9s ago gives (0.9 - 0.7) / 0.4 = 0.5.
            double saiu = seguraDesde >= 0
                    ? AmMaosCalc.clamp((AmCliente.agoraMsD() / 1000.0 - seguraDesde - 0.55 - 0.15) / 0.4, 0, 1)
                    : 0;
            double fat = Math.min(AmMaosCalc.ss(age / 0.2), AmMaosCalc.ss((dur - age) / 0.3)) * (1.0 - saiu) * s;
            if (fat <= 0.003) continue;
            String t = AmHud.up(texto(e.str("chave", "am.maos.pedido")));
            // The title scale grows with width and never drops below 2: 480px gives 2 and 960px
            // gives 4.
            float ts = Math.max(2, Math.round(w / 240f));
            float tw = AmHud.larguraTitulo(t, ts), th = AmHud.alturaTitulo(ts);
            float bw = tw + 8 + 16, bh = th;
            float by = h - ph - bh - 62;
            float bx = (w - bw) / 2f;
            // This is set only for a visible prompt. With several prompts, the last one drawn
            // wins.
            caixaPedido = new float[]{bx - 14, by - 6, bw + 28, bh + 12};
            double pop = 1.0 + 0.08 * Math.exp(-Math.max(0, age) * 7);
            // Translate to the box centre, scale, then translate back, so the pop grows around the
            // centre rather than the corner.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(w / 2f, by + bh / 2f, 0); g.m_280168_().m_85841_((float) pop, (float) pop, 1f);
            g.m_280168_().m_252880_(-w / 2f, -(by + bh / 2f), 0);
            AmHud.placa(g, bx - 14, by - 6, bw + 28, bh + 12,
                    AmHud.placa(6, AmDesenho.argb(0x0A0610, 0.62), AmDesenho.argb(LARANJA, 0.5), LARANJA,
                            AmMaosCalc.eout(age / 0.26), AmMaosCalc.eout(age / 0.18), null,
                            (age - 0.2) / 0.7, AmDesenho.argb(0xFFFFFF, 0.12), fat));
            AmHud.titulo(g, t, bx, by - 3, ts, 0xFFFFFF, OURO, LARANJA, fat, 1.0, 0.0, -1, 0);
            tecla(g, AmCorrida.nomeTecla(), bx + tw + 8 + 16 / 2f, by + bh / 2f - 1, fat, seguraDesde >= 0, false); // a tecla acende enquanto a carga é segurada
            g.m_280168_().m_85849_();
        }
    }

    /** Janela de ataque: aro que fecha até o impacto, título, contagem de quem entrou com a
     * marca em 40% da plateia e o aviso "VOCÊ ENTROU!" depois do aperto. */
    static void janelas(GuiGraphics g, float w, float h, float ph, double s) {
        for (AmCliente.EvAtivo av : AmCliente.eventos("janela", 0.4)) {
            AmShow.Evento e = av.e();
            String id = e.str("id", "");
            if (!id.startsWith("maos_") || !"ataque".equals(e.str("verbo", "")) || !e.cru.has("chave")) continue;
            double age = av.idade();
            double dur = e.dur;
            // The window stays on screen for "fica" seconds after its duration.
            double apos = dur + e.num("fica", 0);
            // The impact is stored as an absolute time and converted to seconds from the window
            // start. It defaults to the window's end.
            double impacto = e.num("impacto", e.t + dur) - e.t;
            double fat = Math.min(AmMaosCalc.ss(age / 0.1), AmMaosCalc.ss((apos - age) / 0.16)) * s;
            if (fat <= 0.003) continue;
            Double apertou = APERTOS.get(id + '@' + AmMaos.epoca);
            // A press stamped later than the current AmMaos.s is not shown as pressed. Without a
            // press, desde = 9 makes bt = e^-99, which is effectively 0.
            boolean pressionado = apertou != null && AmMaos.s >= apertou;
            double desde = pressionado ? AmMaos.s - apertou : 9;
            // bt falls below 0.05 about 0.27s after the press (ln 20 / 11), which ends the flash,
            // the burst ring and the lit mouse.
            double bt = Math.exp(-desde * 11.0);
            double n = AmMaos.conta(id);
            double plat = AmMaos.plateia(id);
            int ni = (int) Math.max(0, n);

            String t = AmHud.up(texto(e.str("chave", "am.maos.salva")));
            float ts = Math.max(2, Math.round(w / 200f));
            float tw = AmHud.larguraTitulo(t, ts), th = AmHud.alturaTitulo(ts);
            float orb = 22, gap = 16;
            float bw = tw + gap + orb;
            float ccx = w / 2f, ccy = Math.min(h * 0.7f, h - ph - 44);
            float bx = ccx - bw / 2f, by = ccy - th / 2f;
            double ent = AmMaosCalc.eout(age / 0.16);
            double pop = 1.0 + 0.3 * (1.0 - ent) + 0.03 * bt;
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(ccx, ccy + 6, 0); g.m_280168_().m_85841_((float) pop, (float) pop, 1f);
            g.m_280168_().m_252880_(-ccx, -(ccy + 6), 0);
            AmHud.placa(g, bx - 14, by - 7, bw + 28, th + 26,
                    AmHud.placa(7, AmDesenho.argb(0x0E0604, 0.72), AmDesenho.argb(0xFFBE5A, 0.6), 0xEBC568,
                            ent, AmMaosCalc.eout(age / 0.12), null,
                            (age - 0.14) / 0.7, AmDesenho.argb(0xFFFFFF, 0.12), fat));
            AmHud.titulo(g, t, bx, by - 1, ts, 0xFFF6D8, 0xFFB347, LARANJA, fat, 1.0, 0.0, -1, 0);
            // o aro fecha até o impacto
            double prog = AmMaosCalc.clamp(age / Math.max(0.05, impacto), 0, 1);
            // The ring closes from radius 25 at the start to 10 at the impact.
            float ar = (float) (10 + 15 * (1 - prog));
            float arx = bx + tw + gap + orb / 2f, ary = ccy;
            int raio = pressionado ? CIANO : 0xFFB347;
            AmDesenho.arco(g, arx, ary, ar, 1.5f, -Math.PI / 2, Math.PI * 2 * (1 - prog), AmDesenho.argb(raio, fat));
            AmDesenho.arco(g, arx, ary, ar, 0.75f, 0, Math.PI * 2, AmDesenho.argb(raio, fat * 0.3));
            if (bt > 0.05) AmDesenho.arco(g, arx, ary, (float) (9 + desde * 60), 1.2f, 0, Math.PI * 2, AmDesenho.argb(OURO_C, fat * bt * 0.8));
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(arx, ary, 0);
            g.m_280168_().m_85841_((float) (1.0 + 0.28 * bt), (float) (1.0 + 0.28 * bt), 1f);
            tecla(g, null, 0, 0, fat, bt > 0.05, true);
            g.m_280168_().m_85849_();
            // quem entrou: "×N" + barra com a marca em 40% da plateia
            float bbx = bx - 6, bbw = bw + 12 - 26, bby = by + th + 5, bbh = 5;
            // An audience below 1 counts as 1, so the fraction never divides by zero.
            double frac = AmMaosCalc.clamp(ni / Math.max(1, plat), 0, 1);
            AmDesenho.retangulo(g, bbx, bby, bbw, bbh, AmDesenho.argb(0, 0.62 * fat));
            if (frac > 0.005) AmDesenho.gradienteH(g, bbx, bby, (float) (bbw * frac), bbh, AmDesenho.argb(0x7FE8FF, fat), AmDesenho.argb(ni >= plat * 0.4 ? 0xFFD36A : OURO_C, fat));
            AmDesenho.retangulo(g, bbx + bbw * 0.4f - 0.5f, bby - 1, 1, bbh + 2, AmDesenho.argb(0xEBC568, fat));
            if (n >= 0) AmHud.txt(g, "×" + ni, bbx + bbw + 5, bby - 2, ni >= plat * 0.4 ? 0xFFD36A : 0xFFFFFF, fat, 1f);
            if (pressionado) {
                String en = AmHud.up(texto("am.maos.entrou"));
                double ef = AmMaosCalc.eout(desde / 0.22);
                AmHud.txt(g, en, ccx - AmHud.larg(en) / 2, (float) (by - 19 + (1 - ef) * 4), CIANO, fat * ef, 1f);
            }
            g.m_280168_().m_85849_();
        }
    }

    /** Desenha a tecla. Com {@code direito}, um mouse com o botão esquerdo aceso ou não;
     * senão, a tecla com o nome do bind, que afunda 1px quando acesa. */
    static void tecla(GuiGraphics g, String bindNome, float x, float y, double fat, boolean acesa, boolean direito) {
        if (direito) {
            float sz = 14;
            AmHud.placa(g, x - sz / 2f, y - 9, sz, 18,
                    AmHud.placa(4, AmDesenho.argb(0x101B27, 0.9), AmDesenho.argb(OURO_C, 0.8), 0, 1.0, 0.0, null, -1, 0, fat));
            // botão esquerdo e a divisória do mouse
            AmDesenho.retangulo(g, x - 6, y - 8, 6, 7, AmDesenho.argb(acesa ? OURO_C : LARANJA, fat));
            AmDesenho.retangulo(g, x - 0.5f, y - 8, 1, 7, AmDesenho.argb(0x101B27, fat));
            return;
        }
        float sz = 16;
        AmHud.placa(g, x - sz / 2f, y - sz / 2f + (acesa ? 1 : 0) - 0.5f, sz, sz,
                AmHud.placa(3, 0xFF000000 | (acesa ? 0xFFD36A : LARANJA), AmDesenho.argb(0x140A04, 0.6), 0, 1.0, 0.0, null, -1, 0, fat));
        float ks = Math.min(1, (sz - 3f) / Math.max(1, AmHud.larg(bindNome)));
        AmHud.txt(g, bindNome, x - AmHud.larg(bindNome) * ks / 2, y - 3.6f * ks + (acesa ? 1 : 0), 0x101B27, fat, ks);
    }

    /** O placar da salva: "SALVA ×N! AS MÃOS QUEIMAM!". */
    static void resultados(GuiGraphics g, float w, float h, float ph, double s) {
        for (AmCliente.EvAtivo av : AmCliente.eventos("hud_resultado", 0)) {
            AmShow.Evento e = av.e();
            String chave = e.str("chave", "");
            if (!chave.startsWith("am.maos.")) continue;
            double age = av.idade();
            // Events without a duration last 1.3s.
            double dur = e.dur > 0 ? e.dur : 1.3;
            double fat = Math.min(AmMaosCalc.ss(age / 0.08), AmMaosCalc.ss((dur - age) / 0.3)) * s;
            if (fat <= 0.003) continue;
            double n = AmMaos.conta(e.str("janela", "maos_salva"));
            // The live count is preferred. When it is negative, the event's own "n" is used.
            String t = AmHud.up(fmt(chave, Math.round(n >= 0 ? n : e.num("n", 0))));
            int maxs = Math.max(2, Math.round(w / 240));
            float s1 = AmHud.larguraTitulo(t, 1), s0 = AmHudCalc.cabe(s1, maxs, 0.86, w);
            float tw = AmHud.larguraTitulo(t, s0), th = AmHud.alturaTitulo(s0);
            float bw = tw + 30, bh = th + 14;
            // The floor keeps the score below the top bar on short screens.
            float bx = (w - bw) / 2f, by = Math.max(ph + 16, h - ph - 74 - bh);
            double pop = 1.0 + 0.16 * Math.exp(-age * 10.0);
            AmHudCalc.Linha tl = AmHudCalc.tempo(age, dur);
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(w / 2f, by + bh / 2f, 0); g.m_280168_().m_85841_((float) pop, (float) pop, 1f);
            g.m_280168_().m_252880_(-w / 2f, -(by + bh / 2f), 0);
            AmHud.placa(g, bx, by, bw, bh,
                    AmHud.placa(7, AmDesenho.argb(0x0E0604, 0.72), AmDesenho.argb(OURO, 0.65), 0xEBC568,
                            AmMaosCalc.eout(age / 0.2), AmMaosCalc.eout(age / 0.14), null,
                            (age - 0.08) / 0.6, AmDesenho.argb(0xFFE2A0, 0.18), fat));
            AmHud.titulo(g, t, w / 2f - tw / 2f, by + 5, s0, 0xFFFFFF, 0xFFD36A, LARANJA,
                    fat, AmMaosCalc.clamp(age / 0.16, 0, 1), tl.pout(), (age - 0.08) / 0.6, 0xFFFAE6);
            g.m_280168_().m_85849_();
        }
    }

    /** Pre com prioridade máxima e receiveCanceled: o clique conta mesmo que outro ouvinte o cancele. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre e) {
        if (e.getAction() == GLFW.GLFW_PRESS) aperto(InputConstants.Type.MOUSE.m_84895_(e.getButton()));
    }

    @SubscribeEvent
    public static void tecla(InputEvent.Key e) {
        if (e.getAction() == GLFW.GLFW_PRESS) aperto(InputConstants.m_84827_(e.getKey(), e.getScanCode()));
    }

    static void aperto(InputConstants.Key in) {
        Minecraft mc = Minecraft.m_91087_();
        if (!AmMaos.LIGADO || mc.f_91066_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        try {
            if (!AmCliente.ativo()) return;
            boolean atk = mc.f_91066_.f_92096_.isActiveAndMatches(in);
            boolean jump = mc.f_91066_.f_92089_.isActiveAndMatches(in);
            if (!atk && !jump) return;
            AmMaos.quadro();
            if (!AmMaos.noDominio()) return;
            for (AmCliente.EvAtivo av : AmCliente.eventos("janela", 0.15)) {
                String id = av.e().str("id", "");
                String v = av.e().str("verbo", "");
                if (!id.startsWith("maos_")) continue;
                // o ataque conta nas janelas de ataque; o pulo, nas de pulo
                if (!(atk && "ataque".equals(v)) && !(jump && "pulo".equals(v))) continue;
                String k = id + '@' + AmMaos.epoca;  // por época — um aperto de outra época não conta nesta
                // Only the first press per window and epoch is stored and sent. Later presses in
                // the same window are ignored.
                if (APERTOS.containsKey(k)) continue;
                APERTOS.put(k, AmMaos.s);
                // 3 marks an attack press and 4 a jump press. The time is sent in whole
                // milliseconds.
                AmV4Cliente.mandar("ataque".equals(v) ? 3 : 4,
                        id, Math.round(AmCliente.agoraMsD()));
                if ("ataque".equals(v)) AmSom.agora("dragonminez:amanhecer_impacto_quadro", 0.3f, 1.0f);
            }
        } catch (RuntimeException | LinkageError ex) {} // hotkey: cai calada, a próxima entra
    }

    /** Marca quando a carga de ki começou a ser segurada e limita o mapa de apertos. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !AmMaos.LIGADO) return;
        try {
            // carga de ki segurada sem tela aberta: guarda o segundo em que começou
            boolean segura = KeyBinds.KI_CHARGE.m_90857_() && Minecraft.m_91087_().f_91080_ == null;
            if (segura) {
                // Only the first second of a continuous hold is kept. Releasing the key or opening
                // a screen resets it to -1.
                if (seguraDesde < 0) seguraDesde = AmCliente.agoraMsD() / 1000.0;
            }
            else seguraDesde = -1;
            // The whole map is dropped past 32 entries, including keys of windows still open.
            // Those windows then accept one more press.
            if (APERTOS.size() > 32) APERTOS.clear();
        } catch (RuntimeException | LinkageError ex) {}
    }

}
