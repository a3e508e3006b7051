/*
 * Draws the rhythm-run HUD each frame. medir measures the padlock panel box, and desenhar, which
 * runs after it, draws the top seals and the QUEBREM call, then the panel if a box exists. The
 * panel holds the note track, the hit target, the charge badge, the level pips and the floating
 * request. Short-lived local notices are queued in AVISOS by selo and pedido and merged with
 * server events read through AmCliente.eventos. Static fields carry state from frame to frame:
 * caixa, the open and first-run flags, the opening instant and the last hit time, most of which
 * zerar clears. Element opacity is a product of primario, the intro fade and per-element ss ramps.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * HUD da corrida rítmica: painel do cadeado com o trilho de notas, o contador de
 * carga e o nível, os pedidos no ar, os selos e a chamada QUEBREM.
 */
public final class AmCorridaHud {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private AmCorridaHud() {}

    // Paleta da corrida.
    static final int OURO = 0xFFD27A, OURO_C = 0xFFE39A, LARANJA = 0xFF8A2A;
    static final int AMBAR = 0xFFBE5C, CIANO = 0x94CFE2, ESCURO = 0x3A1A06;
    /**
     * PW is half the panel width, because the box runs from cx0 - PW to cx0 + PW. RW is how far
     * notes sit from the target at most, since 9.5 + 52.5 = 62. KW is the side of the square
     * target plate.
     */
    static final float PW = 96F, RW = 62F, KW = 15F;
    // Antecedência (s) com que as notas aparecem no trilho.
    static final double LEAD = 1.7042857142857142;

    // {chave, texto padrão} usado quando a tradução não resolve a chave.
    static final Map<String, String> PADRAO = new HashMap<>();
    static {
        // texto falls back to these pairs when translation gives nothing usable.
        for (String[] p : new String[][]{
                {"am.cr.pedido", "APERTE [C] NO RITMO!"},
                {"am.cr.segure_farol", "SEGUREM O FAROL! [C]"},
                {"am.cr.empurrem", "EMPURREM NO RITMO! [C]"},
                {"am.cr.rapido", "MAIS R\u00c1PIDO! [C]"},
                {"am.cr.perfeito", "PERFEITO!"},
                {"am.cr.bom", "BOM"},
                {"am.cr.farol.1", "I \u00b7 FAROL ACESO"},
                {"am.cr.farol.2", "II \u00b7 FAROL ACESO"},
                {"am.cr.farol.3", "III \u00b7 FAROL ACESO"},
                {"am.cr.laco_quebrou", "A CORRENTE QUEIMOU!"},
                {"am.corrente.3", "CORRENTE III"},
                {"am.corrente.livre", "LIVRE!"},
                {"am.cr.quebrem", "QUEBREM A CORRENTE!"},
                {"am.cr.quebrem2", "TIREM AS M\u00c3OS DELE!"},
                {"am.cr.entrou", "VOC\u00ca ENTROU!"}}) PADRAO.put(p[0], p[1]);
    }

    /** Aviso local: selo (faixa no alto) ou pedido (título sobre o painel). */
    record Aviso(String chave, String sub, long ns, double dur, boolean selo) {}

    /** Avisos locais recentes, no máximo 8. */
    static final List<Aviso> AVISOS = new ArrayList<>();

    /**
     * 0 means no hit has been registered yet; desenhar then treats the hit age as 99 s.
     */
    static long acertoNs = 0L;
    static boolean acertoPerfeito = false;

    /**
     * Stamps the notice with the current time. The list is shared with pedido and drops its oldest
     * entry past 8, so a burst of requests can push seals out.
     */
    static void selo(String chave, String sub, double dur) {
        AVISOS.add(new Aviso(chave, sub, System.nanoTime(), dur, true));
        if (AVISOS.size() > 8) AVISOS.remove(0);
    }

    /**
     * Local requests carry no sub, so a local request never shows the cyan context line.
     */
    static void pedido(String chave, double dur) {
        AVISOS.add(new Aviso(chave, null, System.nanoTime(), dur, false));
        if (AVISOS.size() > 8) AVISOS.remove(0);
    }

    /** Limpa os avisos e as bandeiras de abertura e do último acerto. */
    static void zerar() {
        // Clearing abriuAntes and correAntes lets the next aurora opening queue its requests
        // again.
        AVISOS.clear(); correAntes = false; abriuAntes = false; acertoNs = 0L;
    }

    /** Registra o instante e a qualidade do acerto para o rótulo BOM/PERFEITO e o pulso. */
    static void acerto(boolean perfeito, int multi) {
        // Only the instant and the quality are kept. desenhar derives the pulse, the flash, the
        // label and the badge from the age of acertoNs.
        acertoNs = System.nanoTime();
        acertoPerfeito = perfeito;
    }

    /**
     * Treats a null, empty or unchanged result from AmHud.texto as unresolved, then uses PADRAO or
     * the key itself. Every "[C]" becomes the current key name, so with a key named X, "APERTE [C]
     * NO RITMO!" reads "APERTE [X] NO RITMO!".
     */
    static String texto(String chave) {
        String r = AmHud.texto(chave);
        if (r == null || r.isEmpty() || r.equals(chave)) r = PADRAO.getOrDefault(chave, chave);
        return r.replace("[C]", "[" + AmCorrida.nomeTecla() + "]");
    }

    /** Caixa do painel do cadeado {x, y, largura, altura}; nula fora do trilho. */
    static float[] caixa;

    static boolean abriuAntes = false, correAntes = false;
    static double entrada;
    static long abriuNs = 0L;

    /** Mede a caixa do painel para este frame (incluindo o espaço do pedido no ar). */
    static void medir(float w, float h, float bot) {
        // Reset first, so the panel counts as closed unless the track is active this frame.
        caixa = null;
        if (!AmCorrida.trilho()) {
            // Zeroing the opening instant makes the 0.3 s entrance play again the next time the
            // track opens.
            abriuNs = 0L;
            return;
        }
        if (abriuNs == 0L) abriuNs = System.nanoTime();
        // node is the top of the 22-px panel body, 34 px above the bottom offset. For example h =
        // 480 and bot = 20 give node = 426.
        float cx0 = w / 2, node = h - bot - 12F - 22F;
        float topo = node - 13;
        if (pedidoNoAr() != null)
            topo = Math.min(topo, node - 14 - 8F * Math.max(1, Math.round(w / 300F)) - 8 - 2);
        // The height runs from topo to node + 24, so the box ends 2 px below the 22-px body.
        caixa = new float[]{cx0 - PW, topo, PW * 2, node + 24 - topo};
    }

    /** Base das legendas: fica acima do painel quando ele está aberto. */
    static float baseLegenda(float y) {
        float[] c = caixa;
        // With the panel open, the base moves to 6 px above the box top, or stays at y if that is
        // already higher.
        return c == null ? y : Math.min(y, c[1] - 6);
    }

    /**
     * This and the next two return true only while medir built a box this frame; substituiAurora
     * also requires AmCorrida.naAurora().
     */
    static boolean substituiSegurem() { return caixa != null; }

    static boolean substituiAurora() { return caixa != null && AmCorrida.naAurora(); }

    static boolean semObjetivo() { return caixa != null; }

    /** Opacidade do HUD primário: cede a impacto, QTE, cartão e quebra, e ao puxão. */
    static double primario() {
        // The eventos calls tell whether any qte, cartao or cr_quebra event is active.
        boolean soa = !AmCliente.eventos("qte", 1.3).isEmpty();
        boolean invade = !AmCliente.eventos("cartao", 0).isEmpty();
        boolean quebra = !AmCliente.eventos("cr_quebra", 1.2).isEmpty();
        // An HUD impact wins with 0.15. Otherwise any of the three events gives 0.25, else 1.0,
        // and the result is scaled by the pull factor. For example, no events and a factor of 0.5
        // give 0.5.
        double r = AmTela.impactoHud() > 0 ? 0.15
                : (soa || invade || quebra) ? 0.25 : 1.0;
        return r * fatorPuxao();
    }

    /** AmPuxao é buscado por reflexão; sem ele o fator fica em 1.0. */
    private static Method hudPuxao;
    /**
     * Latched after the class or method is not found, so the lookup is not repeated every frame.
     */
    private static boolean semPuxao;

    static double fatorPuxao() {
        if (semPuxao) return 1.0;
        try {
            // The Method is looked up once and cached, then invoked statically with a null
            // receiver.
            if (hudPuxao == null) hudPuxao = Class.forName(
                    "com.dragonminez.champions.colheita.cliente.AmPuxao")
                    .getMethod("hudFator");
            Object r = hudPuxao.invoke(null);
            // A non-numeric result counts as 1.0, and numbers are clamped to [0, 1], so 1.4
            // becomes 1.0 and -0.2 becomes 0.0.
            return r instanceof Number n ? Math.max(0.0, Math.min(1.0, n.doubleValue())) : 1.0;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            semPuxao = true; // não tenta de novo
            return 1.0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Other failures return 1.0 without latching, so the call is tried again on the next
            // frame.
            return 1.0;
        }
    }
    /**
     * True whenever any dimming condition holds or the pull factor is below 1; desenhar then hides
     * the floating request.
     */
    static boolean temPrimario() { return primario() < 1.0; }

    /** Pedido no ar {chave, idade, duração, sub}: evento do servidor ou aviso local. */
    static Object[] pedidoNoAr() {
        // A server event takes priority and only the first active cr_pedido is used. The key
        // defaults to am.cr.pedido and a duration of 0 or less becomes 2.0.
        Iterator<?> it = AmCliente.eventos("cr_pedido", 0.3).iterator();
        if (it.hasNext()) {
            AmCliente.EvAtivo a = (AmCliente.EvAtivo) it.next();
            return new Object[]{a.e().str("chave", "am.cr.pedido"), a.idade(),
                    a.e().dur > 0.0 ? a.e().dur : 2.0, a.e().str("sub", null)};
        }
        long now = System.nanoTime();
        // Walks from newest to oldest, so the latest local request wins. A request stays 0.3 s
        // past its duration so its fade-out can finish, and seal entries are skipped.
        for (int i = AVISOS.size() - 1; i >= 0; i--) {
            Aviso av = AVISOS.get(i);
            double age = (now - av.ns()) / 1e9;
            if (!av.selo() && age >= 0.0 && age < av.dur() + 0.3) {
                return new Object[]{av.chave(), age, av.dur(), av.sub()};
            }
        }
        return null;
    }

    static void desenhar(GuiGraphics g, float w, float h, float bot, double intro) {
        boolean fantasma = false;
        // If the gate cannot be reached, fantasma stays false and drawing continues.
        try { fantasma = TabListGate.deathCardOwnsHud(); }
        catch (RuntimeException | LinkageError e) { /* sem o gate, o HUD segue */ }
        if (!AmCorrida.ativa() || fantasma) return;
        // brEx runs from 1 at intro 0 to 0.2 at intro 1.
        double brEx = 1 - intro * 0.8;
        // Seals and QUEBREM are drawn even with the panel closed. A QUEBREM error is only logged
        // at debug level so the panel still draws.
        selos(g, w, bot, brEx);
        try { quebrem(g, w, h, bot, brEx); } catch (RuntimeException e) {
            AmCliente.LOG.debug("[Amanhecer/corrida] QUEBREM: {}", e.toString()); }
        // Relies on medir having run earlier in the same frame.
        if (caixa == null) return; // painel fechado neste frame
        boolean corre = AmCorrida.corre(AmCliente.tBloco());
        // In an aurora that is not fixed, the first open frame queues the press request and the
        // first running frame queues the faster request. The flags keep each to once until zerar.
        if (AmCorrida.naAurora() && !AmCorrida.auroraFixa()) {
            if (!abriuAntes) { abriuAntes = true;
                pedido("am.cr.pedido", 3.4285714285714284); }
            if (corre && !correAntes) { correAntes = true;
                pedido("am.cr.rapido", 1.7142857142857142); }
        }
        // Entrada suave do painel em 0.3s.
        entrada = AmTelaCalc.ss((System.nanoTime() - abriuNs) / 1e9 / 0.3);
        // entrada eases in over 0.3 s from abriuNs; aO is the panel-wide opacity and aP adds that
        // entrance on top.
        double aO = primario() * brEx;
        double aP = aO * entrada;

        float cx0 = w / 2, node = h - bot - 12F - 22F;
        // alv is the track's center line, 9 px below the top of the body.
        float alv = node + 9;
        int corr = AmCorrida.nivel();
        // Charge is rounded to the nearest whole number, so 2.4 shows ×2 and 2.5 shows ×3.
        int multi = (int) Math.round(AmCorrida.carga());
        double good = (System.nanoTime() - acertoNs) / 1e9; // idade do último acerto
        // With no hit yet, an age of 99 keeps every post-hit effect (all under 0.5 s) off.
        if (acertoNs == 0L) good = 99;
        // corpo do painel
        AmHud.placa(g, cx0 - PW, node, PW * 2, 22, AmHud.placa(5,
                AmDesenho.argb(0x0A0610, 0.58),
                AmDesenho.argb(0xEBC568, 0.28), 0, 1, 0, null, -1, 0, aP));
        if (AmCorrida.naAurora()) {
            // barra da aurora na base do painel, com losangos nos limiares
            double aur = AmTelaCalc.clamp(AmCliente.aurora(), 0, 1);
            // The aurora bar is inset 8 px on each side and sits 18 px below the top of the body.
            float abX = cx0 - PW + 8, abY = node + 18, abW = PW * 2 - 16;
            AmDesenho.retangulo(g, abX, abY, abW, 2, AmDesenho.argb(
                    0, 0.6 * aP)); // trilho (fundo escuro)
            // Fill below 0.002 is skipped so no sliver is drawn at zero.
            if (aur > 0.002)
                AmDesenho.gradienteH(g, abX, abY, (float)(abW * aur), 2,
                        AmDesenho.argb(0xFF6AD0, aP), AmDesenho.argb(OURO, aP));
            for (double lm : AmCorrida.cfg().lim()) {
                // A threshold turns light gold once aurora reaches it, with a 0.001 tolerance.
                int cor = aur >= lm - 0.001 ? OURO_C : 0x5A4A3A;
                // o limiar 1.0 recua um pixel para caber na barra
                AmDesenho.losango(g, (float)(abX + abW * lm - (lm >= 0.999 ? 1 : 0)),
                        abY + 1, 2.4F, AmDesenho.argb(cor, aP), 0);
            }
        }
        // linha-guia do trilho, esmaecendo para as pontas
        AmDesenho.gradienteH(g, cx0 - RW - 4, alv - 0.5F, RW + 4, 1, AmDesenho.argb(OURO, 0.0),
                AmDesenho.argb(OURO, 0.55 * aP));
        // The two halves meet at cx0 at 0.55 opacity and fade to zero at RW + 4 on each side.
        AmDesenho.gradienteH(g, cx0, alv - 0.5F, RW + 4, 1, AmDesenho.argb(OURO, 0.55 * aP),
                AmDesenho.argb(OURO, 0.0));
        notas(g, cx0, alv, aP);
        // pulso e brilho do alvo logo após um acerto
        double pulse = good < 0.20 ? 1 + 0.30 * Math.exp(-good * 16) : 1.0;
        // pulse scales the target to 1.30 at the hit and decays as exp(-16·age), snapping to 1.0
        // after 0.20 s. flash falls linearly from 1 to 0 over 0.22 s, so an age of 0.11 gives 0.5.
        double flash = good < 0.22 ? (1 - good / 0.22) : 0.0;
        // Between here and 244 drawing is centered on (cx0, alv) and scaled by pulse, so the plate
        // and key name, laid out around 0,0, grow about the target's center.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx0, alv, 0);
        g.m_280168_().m_85841_((float) pulse, (float) pulse, 1.0F);
        if (flash > 0) {
            AmDesenho.brilhoRadial(g, 0, 0, 20, 20, AmDesenho.argb(OURO, 0.8 * flash * aP));
        }
        // The plate border is light gold while the flash lasts and orange otherwise.
        AmHud.placa(g, -KW / 2, -KW / 2, KW, KW, AmHud.placa(3,
                0xFF000000 | (flash > 0 ? OURO_C : LARANJA), AmDesenho.argb(0x140A04, 0.6), 0, 1, 0, null, -1, 0, aP));
        String tecla = AmCorrida.nomeTecla();
        // Fits the key name into 12 px: a 24-px name draws at 0.5, while names of 12 px or less
        // stay at 1.
        float teclaScale = Math.min(1.0F, 12.0F / Math.max(1.0F, AmHud.larg(tecla)));
        AmHud.txt(g, tecla, -AmHud.larg(tecla) * teclaScale / 2, -3.6F * teclaScale - 0.4F, 0x101B27, aP, teclaScale);
        g.m_280168_().m_85849_();
        // t runs from 0 to 1 over the half second. The label rises 5 px with alpha 1 - t², so t =
        // 0.5 gives 0.75.
        if (good < 0.5) { // rótulo do acerto por 0.5s, subindo e sumindo
            double t = good / 0.5;
            String selo = texto(acertoPerfeito ? "am.cr.perfeito" : "am.cr.bom");
            AmHud.txt(g, selo, cx0 - AmHud.larg(selo) / 2, (float)(node - 11 - t * 5),
                    acertoPerfeito ? OURO_C : CIANO, (1 - t * t) * aO, 1);
        }
        if (multi > 0) {
            // The badge pops to 1.24 at the hit, decays as exp(-11·age) and is cut after 0.30 s.
            double badge = good < 0.30 ? 1 + 0.24 * Math.exp(-good * 11) : 1.0;
            String txt = "\u00d7" + multi;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx0 + PW - 7, alv, 0);
            g.m_280168_().m_85841_((float)badge, (float)badge, 1.0F);
            // Right-aligned so the text ends at the anchor 7 px inside the panel edge; from level
            // 3 up it is gold.
            AmHud.txt(g, txt, -AmHud.larg(txt), -3.8F, corr >= 3 ? OURO_C : 0xFFFFFF, aP, 1);
            g.m_280168_().m_85849_();
        }
        for (int i = 0; i < 4; i++) {
            // Four pips, lit up to the level. At level 4 or more all lit pips are gold, below that
            // amber; unlit pips are white at 14%.
            int on = corr > i ? 0xFF000000 | (corr >= 4 ? OURO_C : AMBAR) : AmDesenho.argb(0xFFFFFF, 0.14);
            AmHud.placa(g, cx0 - PW + 6 + i * 6, alv - 2.5F, 5, 5, AmHud.placa(1, on, 0, 0, 1, 0, null, -1, 0, aP));
        }
        // pedido no ar: título grande acima do painel e linha de contexto opcional
        Object[] ped = pedidoNoAr();
        // Hidden whenever the primary HUD is dimmed, so the title does not stack on impact, QTE,
        // card or break overlays.
        if (ped != null && !temPrimario()) {
            double age = (double) ped[1];
            // Fades in over 0.18 s and out over the last 0.30 s of the duration, scaled by aO.
            double pin = Math.min(AmTelaCalc.ss(age / 0.18),
                    AmTelaCalc.ss(((double) ped[2] - age) / 0.30)) * aO;
            String head = AmHud.up(texto((String) ped[0]));
            int HDR = Math.max(1, Math.round(w / 300F));
            // The title rises 10 px more when a context line must fit beneath it.
            float hdrY = node - 14 - 8 * HDR - (ped[3] != null ? 10 : 0) - 8;
            // The title starts at 1.20 scale and decays as exp(-9·age).
            double ped1 = 1 + 0.20 * Math.exp(-age * 9);
            float huw = AmHud.larguraTitulo(head, HDR);
            g.m_280168_().m_85836_();
            // Moving there, scaling, then moving back scales the title about (cx0, hdrY + 4·HDR)
            // rather than about the screen origin.
            g.m_280168_().m_252880_(cx0, hdrY + 4 * HDR, 0);
            g.m_280168_().m_85841_((float) ped1, (float) ped1, 1.0F);
            g.m_280168_().m_252880_(-cx0, -(hdrY + 4 * HDR), 0);
            AmHud.titulo(g, head, cx0 - huw / 2, hdrY, HDR, 0xFFFFFF, OURO, LARANJA, pin, 1, 0, -1, 0);
            g.m_280168_().m_85849_();
            if (ped[3] != null) {
                String LST = texto((String) ped[3]);
                // The context line sits 3 px under a title 9·HDR tall.
                AmHud.txt(g, LST, cx0 - AmHud.larg(LST) / 2, hdrY + 9 * HDR + 3, CIANO, pin, 1);
            }
        }
    }

    // --- chamada QUEBREM: placa com título, anel do tempo, tecla e barra de contagem ---
    static void quebrem(GuiGraphics g, float w, float h, float bot, double intro) {
        // Each active cr_quebra event draws its own plate at the same spot, with no stacking.
        for (AmCliente.EvAtivo a : AmCliente.eventos("cr_quebra", 1.2)) {
            double age = a.idade();
            // The counting phase lasts hold seconds, 1.7 if the event gives none. After that the
            // plate collapses to the counter until hold + 1.2.
            double hold = a.e().dur > 0 ? a.e().dur : 1.7;
            boolean colapsado = age >= hold; // terminado o tempo, mostra só o contador
            String chave = a.e().str("chave", "am.cr.quebrem");
            // Keys ending in "2" read the cr_quebra_2 counter, the rest cr_quebra_1. A missing
            // counter reads as zeros, and tot is at least 1 so the fraction never divides by zero.
            String fCod = chave.endsWith("2") ? "cr_quebra_2" : "cr_quebra_1";
            int[] ct = AmCorrida.CONTAS.getOrDefault(fCod, new int[3]);
            int qq = ct[0], tot = Math.max(1, ct[1]);
            boolean akan = AmCorrida.entrei(chave.endsWith("2") ? "cr_quebra_2" : "cr_quebra_1");
            // Fades in over 0.10 s and out over the 0.30 s ending at hold + 1.2; an HUD impact
            // cuts it to 0.15.
            double aB = Math.min(AmTelaCalc.ss(age / 0.10), AmTelaCalc.ss((hold + 1.2 - age) / 0.30))
                    * (AmTela.impactoHud() > 0 ? 0.15 : 1) * intro;
            if (aB < 0.01) continue;
            float cx = w / 2, ylb = h - bot - 12F - 22F - 42, GL = 32;
            // Title scale grows with width, minimum 2; for example w = 960 gives 4.
            float LW = Math.max(2, Math.round(w / 240F));
            String LST = AmHud.up(texto(chave));
            String CW = "\u00d7" + qq + "!";
            float huw = AmHud.larguraTitulo(LST, LW);
            float pw;
            if (colapsado) {
                // Collapsed, the plate is sized to the counter drawn one scale step larger.
                pw = AmHud.larguraTitulo(CW, LW + 1) + 40; // só o contador
            } else pw = Math.max(huw + 66, 200F);
            float px = cx - pw / 2;
            // The plate pops to 1.18 and decays as exp(-12·age), scaled about its own center.
            double rw = 1 + 0.18 * Math.exp(-age * 12);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, ylb + GL / 2, 0);
            g.m_280168_().m_85841_((float) rw, (float) rw, 1.0F);
            g.m_280168_().m_252880_(-cx, -(ylb + GL / 2), 0);
            int mol = colapsado ? OURO : LARANJA;
            AmHud.placa(g, px, ylb, pw, GL, AmHud.placa(7,
                    AmDesenho.argb(0x0E0604, 0.72),
                    AmDesenho.argb(mol, 0.65),
                    mol, AmTelaCalc.ss(age / 0.12), AmTelaCalc.ss(age / 0.10), null, -1, 0, aB));
            if (!colapsado) {
                AmHud.titulo(g, LST, cx - 16 - huw / 2, ylb + 4, LW, 0xFFF2E2,
                        0xFFB347, 0xFF6A1A, aB, 1, 0, -1, 0);
                // anel que encolhe com o tempo restante, em volta da tecla
                float bx = cx + huw / 2 - 8 + 12, by = ylb + 4 + 4 * LW;
                // As prog goes from 0 to 1 the ring radius shrinks from 17 to 8 and its sweep from
                // a full turn to nothing, starting at the top.
                double prog = AmTelaCalc.clamp(age / hold, 0, 1);
                AmDesenho.arco(g, bx, by, (float)(8 + 9 * (1 - prog)), 1.5F,
                        -Math.PI / 2, Math.PI * 2 * (1 - prog),
                        AmDesenho.argb(akan ? CIANO : 0xFFB347, aB)); // ciano quando o jogador entrou
                tecla(g, bx, by, akan, aB);
                // barra da contagem na base
                float bw = pw - 18, frac = (float) AmTelaCalc.clamp((double) qq / tot, 0, 1);
                // Dark track 9 px in from each side, 7 px above the plate bottom.
                AmDesenho.retangulo(g, px + 9, ylb + GL - 7, bw, 3, AmDesenho.argb(0, 0.6 * aB));
                // Filled to qq/tot, so 3 of 12 fills a quarter; fills under 0.002 are skipped.
                if (frac > 0.002) AmDesenho.gradienteH(g, px + 9, ylb + GL - 7, bw * frac, 3,
                        AmDesenho.argb(0x7FE8FF, aB), AmDesenho.argb(0xFFD36A, aB));
            } else {
                // The counter fades in over the first 0.10 s after hold, and CW shows the join
                // count as "×qq!".
                AmHud.titulo(g, CW, cx - AmHud.larguraTitulo(CW, LW + 1) / 2, ylb + 8, LW + 1,
                        0xFFFFFF, 0xFFD36A, LARANJA, aB * AmTelaCalc.ss((age - hold) / 0.10), 1, 0, -1, 0);
            }
            g.m_280168_().m_85849_();
            // The joined line shows above the plate only while the timer runs.
            if (akan && !colapsado) {
                String kan = AmHud.up(texto("am.cr.entrou"));
                AmHud.txt(g, kan, cx - AmHud.larg(kan) / 2, ylb - 11, CIANO, aB, 1);
            }
        }
    }

    /** Ícone da tecla: desenho de mouse se o bind for do mouse, senão placa com o nome. */
    static void tecla(GuiGraphics g, float cx, float cy, boolean akan, double aB) {
        // If the binding cannot be read, the defaults draw the mouse icon with an empty name.
        String k = ""; boolean mouse = true;
        try {
            Minecraft mc = Minecraft.m_91087_();
            mouse = mc.f_91066_.f_92096_.getKey().m_84868_() == InputConstants.Type.MOUSE;
            k = mc.f_91066_.f_92096_.m_90863_().getString().toUpperCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError e) { /* binds indisponíveis */ }
        int fg = akan ? 0xFFD36A : LARANJA;
        // The mouse body has its left button filled with fg, plus a center split and a cross line.
        if (mouse) {
            // corpo do mouse, botão esquerdo destacado e divisões
            AmDesenho.retangulo(g, cx - 4, cy - 6, 8, 12, AmDesenho.argb(0xE4EDF3, aB));
            AmDesenho.retangulo(g, cx - 4, cy - 6, 3.6F, 5, AmDesenho.argb(fg, aB));
            AmDesenho.retangulo(g, cx - 0.4F, cy - 6, 0.8F, 5,
                    AmDesenho.argb(0x101B27, aB * 0.6));
            AmDesenho.retangulo(g, cx - 4, cy - 1, 8, 0.7F,
                    AmDesenho.argb(0x101B27, aB * 0.6));
        } else {
            // The plate is the name width plus 6 px, and at least 14 px wide.
            float w = Math.max(14, AmHud.larg(k) + 6);
            AmHud.placa(g, cx - w / 2, cy - 7, w, 14, AmHud.placa(3,
                    0xFF000000 | fg, 0, 0, 1, 0, null, -1, 0, aB));
            AmHud.txt(g, k, cx - AmHud.larg(k) / 2, cy - 3.5F, 0x101B27, aB, 1);
        }
    }

    // --- trilho temporal: notas convergindo para o alvo pelos dois lados ---
    static void notas(GuiGraphics g, float cx, float alv, double bb) {
        // Without track data no notes are drawn.
        AmCorridaDados d = AmCorrida.dados(); if (d == null) return;
        double tWord = AmCliente.tBloco();
        // Note time is block time plus drift, minus calibration, minus the configured latency plus
        // the local latency, converted from ms to s.
        double now = tWord + AmCorrida.deriva(tWord) - AmCorrida.cal - (AmCorrida.cfg().lat() + AmCorrida.LAT_LOCAL_MS) / 1000.0;
        // gabarito gives note offsets within one loop of length laco.
        double[] am = AmCorrida.gabarito(tWord); double LOOP = AmCorrida.laco();
        // Na aurora as subdivisões vêm da volta atual.
        int[] subs = AmCorrida.naAurora() ? d.subsVolta(AmCorrida.corre(tWord)) : null;
        // Loop indices span the window from now - 0.3 to now + LEAD. For example LOOP = 2 and now
        // = 5 give k from 2 to 3. With LOOP ≤ 0 there is a single pass using the offsets as
        // absolute times.
        long kI = LOOP > 0 ? (long) Math.floor((now - 0.3) / LOOP) : 0;
        long kF = LOOP > 0 ? (long) Math.floor((now + LEAD) / LOOP) : 0;
        for (long k = kI; k <= kF; k++) for (int i = 0; i < am.length; i++) {
            double t = (LOOP > 0 ? k * LOOP : 0) + am[i];
            double off = t - now;
            // Notes draw from LEAD seconds before the target to 0.25 s after it.
            if (off > LEAD || off < -0.25) continue;
            // nota já usada some ao chegar no alvo
            if (AmCorrida.USADAS.contains(AmCorridaCalc.chave(t)) && off < 0.06) continue;
            // Before the target, alpha ramps in during the early part of the approach.
            double aA = off >= 0
                    ? AmTelaCalc.ss((LEAD - off) / 0.5964999999999999)
                    : 1 - AmTelaCalc.ss(-off / 0.22); // depois do alvo, some em 0.22s
            aA *= bb;
            if (aA < 0.01) continue;
            // A volta subdivision is used when it covers index i, otherwise sub looks one up by
            // time.
            int s = subs != null && i < subs.length ? subs[i] : sub(d, t);
            // Distance to the target shrinks linearly from 62 px at off = LEAD to 9.5 px at the
            // target. For example off = LEAD/2 gives 35.75.
            float side = (float) (9.5 + 52.5 * Math.max(0.0, off) / LEAD);
            // Subdivision 0 draws largest and light gold, 12 draws smallest, and the others draw
            // mid-size in amber.
            float sz = s == 0 ? 3.3F : (s == 12 ? 2.2F : 2.8F);
            // Mirrored on both sides, each with a dark diamond 1 px larger underneath as an
            // outline.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                AmDesenho.losango(g, cx + sgn * side, alv, sz + 1, AmDesenho.argb(ESCURO, aA * 0.9), 0);
                AmDesenho.losango(g, cx + sgn * side, alv, sz, AmDesenho.argb(s == 0 ? OURO_C : AMBAR, aA), 0);
            }
        }
    }

    /**
     * A linear search matches a note within 0.001 s, and an unmatched time falls back to 8.
     */
    static int sub(AmCorridaDados d, double t) {
        for (int j = 0; j < d.amNotas.length; j++) if (Math.abs(d.amNotas[j] - t) < 0.001) return d.amS[j];
        return 8;
    }

    // --- selos: faixas empilhadas no alto, de eventos e de avisos locais ---
    static void selos(GuiGraphics g, float w, float topo, double bb) {
        List<Object[]> lst = new ArrayList<>(); // {chave, sub, age, hold}
        for (AmCliente.EvAtivo a : AmCliente.eventos("cr_selo", 0))
            lst.add(new Object[]{a.e().str("chave", ""), a.e().str("sub", null), a.idade(), a.e().dur > 0 ? a.e().dur : 2.4});
        long now = System.nanoTime();
        for (Aviso av : AVISOS) { double age = (now - av.ns()) / 1e9;
            // Local seals count only inside their duration, with no grace time.
            if (av.selo() && age >= 0 && age < av.dur()) lst.add(new Object[]{av.chave(), av.sub(), age, av.dur()}); }
        if (lst.isEmpty()) return;
        boolean qte = !AmCliente.eventos("qte", 1.3).isEmpty(); // QTE ativo abafa os selos
        // A vida_rei curve of 1 cuts seal alpha to 0.15 of normal.
        double brEx = AmTelaCalc.clamp(AmCliente.curva("hud.vida_rei", 0), 0, 1); // a vida do Rei também abafa
        float cx = w / 2, LH = 26, y0 = topo + 14;
        int slot = 0; // só selos visíveis ocupam posição
        for (Object[] sl : lst) {
            double age = (double) sl[2], hold = (double) sl[3];
            double a = Math.min(AmTelaCalc.ss(age / 0.20), AmTelaCalc.ss((hold - age) / 0.35))
                    * (qte ? 0.3 : 1.0) * bb * (1 - 0.85 * brEx);
            if (a < 0.01) continue;
            String txt = AmHud.up(texto((String) sl[0]));
            // Seals stack 26 px apart from 14 px under topo, and each plate is the text width plus
            // 34 px.
            float ty = y0 + slot * LH, WW = AmHud.larg(txt) + 34;
            AmHud.placa(g, cx - WW / 2, ty - 4, WW, 15, AmHud.placa(4,
                    AmDesenho.argb(0x0A0610, 0.6),
                    AmDesenho.argb(0xEBC568, 0.45), 0, 1, 0, null, -1, 0, a));
            AmHud.txt(g, txt, cx - AmHud.larg(txt) / 2, ty, OURO, a, 1);
            AmDesenho.losango(g, cx - WW / 2 + 8, ty + 3.5F, 2.5F, AmDesenho.argb(0xEBC568, a), 0);
            AmDesenho.losango(g, cx + WW / 2 - 8, ty + 3.5F, 2.5F, AmDesenho.argb(0xEBC568, a), 0);
            // linha secundária opcional
            if (sl[1] != null) { String s2 = texto((String) sl[1]); AmHud.txt(g, s2, cx - AmHud.larg(s2) / 2, ty + 13, CIANO, a, 1); }
            // A seal that gets drawn takes the next 26-px row.
            slot++;
        }
    }
}
