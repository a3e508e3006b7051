/*
 * Works out, once per frame, the client-side screen effects for the Amanhecer show, and draws a 2D
 * version of them when no post pass is active. In each frame, the AFTER_SKY stage stores the
 * projection and view-rotation matrices, which naTela then uses to turn world positions into
 * screen positions. The AFTER_LEVEL stage then reads curves and active events into a new Params,
 * hands it to AmTelaPos.compor and keeps it as ultimo. After the GUI is drawn, ultimo feeds
 * fallback2D and AmHud, so the GUI step always works from the latest level-stage result. A
 * separate overlay listener hides vanilla HUD layers while hudOculto holds.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

// Tela do Amanhecer (cliente): calcula os parâmetros de pós-processamento por quadro
// e desenha o fallback 2D quando não há passe de pós.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmTela {
    /**
     * Holder for static members and event listeners only; it is never instantiated.
     */
    private AmTela() {}

    // API PÚBLICA 
    public static volatile IntSupplier VISAO_GELO = () -> 0;

    // Sobrepõe a abertura dos olhos da visão (NaN = usa a curva).
    public static volatile DoubleSupplier OLHOS_VISAO = () -> Double.NaN;

    /**
     * Named colours used by the 2D fallback and as defaults: OURO for impact rays and ink, GELO
     * for the frost border, and ESCURO for the impact background.
     */
    static final int OURO    = 0xFFC857;
    static final int ROSA    = 0xFF8FB8;
    static final int VIOLETA = 0x9B59FF;
    static final int GELO    = 0xBFE8FF;
    static final int ESCURO  = 0x0A0612;

    /**
     * False whenever the show is inactive. Otherwise true when the "hud.oculto" curve is above 0.5
     * or the camera is directed; for example, a curve value of 0.3 with a directed camera still
     * hides the HUD.
     */
    public static boolean hudOculto() {
        if (!AmCliente.ativo()) return false;
        return AmCliente.curva("hud.oculto", 0.0) > 0.5 || AmCamera.dirigida();
    }
    
    /**
     * Cancels each overlay while the HUD is hidden, with two exceptions. The chat panel stays when
     * only the curve (not the directed camera) hides the HUD. The mod's own "amanhecer_" overlays
     * stay when the curve is at or below 0.5, meaning the HUD is hidden only by the directed
     * camera. High priority lets the cancel happen before ordinary listeners draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void camada(RenderGuiOverlayEvent.Pre e) {
        if (!hudOculto()) return;
        ResourceLocation id = e.getOverlay().id();
        if (id.equals(VanillaGuiOverlay.CHAT_PANEL.id()) && !AmCamera.dirigida()) return;
        if ("dragonminez".equals(id.m_135827_()) && id.m_135815_().startsWith("amanhecer_")
                && AmCliente.curva("hud.oculto", 0.0) <= 0.5) return;
        e.setCanceled(true);
    }

    /**
     * Runs after the GUI has drawn. It paints the 2D fallback first and AmHud second, so the HUD
     * sits on top. The fallback uses ultimo from the last level stage, which may be null and then
     * draws nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void depoisDaGui(RenderGuiEvent.Post e) {
        if (!AmCliente.ativo()) return;
        try {
            GuiGraphics g = e.getGuiGraphics();
            if (!AmTelaPos.ativo()) fallback2D(g, ultimo);   // sem passe de pós: 2D atrás, HUD acima
            AmHud.desenhar(g);
        } catch (RuntimeException f) {
            // Shares the avisos counter with the level-stage handler, so only the first failure
            // and every 400th failure after it are logged. For example, counts 0 and 400 log,
            // while 1 to 399 stay silent.
            if (avisos++ % 400 == 0)
                AmCliente.LOG.warn("[Amanhecer] screen draw failed: {}", f.toString());
        }
    }

    // captura de matrizes
    // projeção e view-rot do AFTER_SKY (cacheadas) pra projetar mundo→tela
    static Matrix4f proj = new Matrix4f(), vista = new Matrix4f();
    /**
     * Params from the most recent AFTER_LEVEL stage. It is set to null while the show is inactive
     * and is read by depoisDaGui and golpeNovo.
     */
    static Params ultimo;
    /**
     * Ensures AmTelaPos.aquecer runs only once, until limpar resets the flag.
     */
    static boolean aquecido;
    /**
     * Set by cortinaLocal and cleared by parametros once its elapsed time falls outside [0, dur].
     */
    static Local local;     // transição local (só no cliente)

    /**
     * Lowest priority, so this runs after the other listeners of each stage. Only AFTER_SKY and
     * AFTER_LEVEL do any work; every other stage returns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void estagio(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Both matrices are copied rather than referenced, so later changes to the engine's
            // matrices do not alter the cache. vista is the inverse of the inverse view rotation,
            // which is a rotation with no translation; that is why naTela subtracts the camera
            // position itself.
            proj = new Matrix4f(e.getProjectionMatrix());
            vista = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        // Clearing ultimo here stops the 2D fallback and golpeNovo from reusing stale values after
        // the show ends.
        if (!AmCliente.ativo()) { ultimo = null; return; }

        // não roda no shadow pass do shaderpack
        try { if (IrisCompat.isRenderingShadowPass()) return; }
        catch (RuntimeException | LinkageError ignorado) {}

        // The flag is set before the call, so aquecer is not attempted again on later frames even
        // if it throws.
        if (!aquecido) { aquecido = true; AmTelaPos.aquecer(mc); }  // aquecimento no primeiro uso

        try {
            // ultimo is assigned before compor runs. If parametros throws, ultimo keeps the
            // previous frame's Params.
            ultimo = parametros(mc);
            AmTelaPos.compor(mc, ultimo);
        } catch (RuntimeException f) {
            if (avisos++ % 400 == 0)
                AmCliente.LOG.warn("[Amanhecer] screen pass failed: {}", f.toString());
            mc.m_91385_().m_83947_(true);
        }
    }

    /**
     * Failure counter shared by both draw paths; it only grows and is used modulo 400.
     */
    static int avisos;

    /**
     * Resets all per-show state: last params, local transition and warm-up flag, plus AmHud's own
     * state.
     */
    static void limpar() {
        ultimo = null; local = null; aquecido = false;
        AmHud.limpar();
    }

    /**
     * A client-only curtain: its effect type, start time in milliseconds from AmCliente.agoraMsD,
     * and duration in seconds.
     */
    record Local(String tipo, double inicioMs, double dur) {}

    // transição só no cliente, sem bloco
    public static void cortinaLocal(String tipo, double dur) {
        // The duration is floored at 0.3 s, so a request of 0.1 s lasts 0.3 s. A new call replaces
        // any running local transition.
        local = new Local(tipo, AmCliente.agoraMsD(), Math.max(0.3, dur));
    }

    // ponto do mundo → tela em [0,1] (y para cima); null se atrás da câmera
    public static double[] naTela(Vec3 w) {
        if (w == null) return null;
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        var o = c.m_90583_();
        Vector4f v = new Vector4f((float) (w.f_82479_ - o.f_82479_), (float) (w.f_82480_ - o.f_82480_),
                (float) (w.f_82481_ - o.f_82481_), 1f);
        new Matrix4f(proj).mul(vista).transform(v);
        // A w at or below 0.0001 means the point is behind or at the camera plane, so callers fall
        // back to a default centre.
        if (v.w() <= 0.0001f) return null;
        return new double[]{(v.x() / v.w() + 1) / 2, (v.y() / v.w() + 1) / 2};
    }
    // mesma projeção em coordenadas da GUI; o terceiro valor marca ponto atrás da câmera
    public static double[] naTelaGui(Vec3 w) {
        Minecraft mc = Minecraft.m_91087_();
        Camera c = mc.f_91063_.m_109153_();
        var o = c.m_90583_();
        Vector4f v = new Vector4f((float)(w.f_82479_ - o.f_82479_), (float)(w.f_82480_ - o.f_82480_),
                (float)(w.f_82481_ - o.f_82481_), 1f);
        new Matrix4f(proj).mul(vista).transform(v);
        // Keeps |w| at least 1e-4 while preserving its sign, so the division cannot hit zero for
        // points near the camera plane.
        float ww = Math.abs(v.w()) < 1e-4f ? (v.w() < 0 ? -1e-4f : 1e-4f) : v.w();
        double nx = v.x() / ww, ny = v.y() / ww;
        double GW = mc.m_91268_().m_85445_(), GH = mc.m_91268_().m_85446_();
        return new double[]{(nx * 0.5 + 0.5) * GW, (1.0 - (ny * 0.5 + 0.5)) * GH, v.w() <= 0 ? 1.0 : 0.0};
    }

    public static boolean gravandoTexto() { return AmTelaPos.gravouTexto; }

    /**
     * Motion-blur values produced by AmTelaPos.blur. This class reads only px, the blur length in
     * pixels used to pick the tap count.
     */
    public record MBlur(double[] m3, double[] tv, double[] tan, double px, double esc, double vcx, double vcy) {}

    /**
     * All effect values for one frame. parametros builds a fresh instance every frame, so every
     * default here must mean "no effect", such as lente = 1, centres of 0.5, and smS and apS of
     * -1.
     */
    public static final class Params {
        public double t;                     // tempo do bloco
        public double quente, frio, vinheta, preto, letter, aberr;
        public double imp;                   // impacto
        public double impNivel = 1, impOuro, impSem, impFase, impVio; public double[] impC = {.5, .5};
        public double flash;
        public float[] flashCor = {1f, .7f, .3f}; public double[] flashC = {.5, .5};
        public int tr; public double trK, trU, trT; public double[] trC = {.5, .5};
        public float[] trCor = {1f, .7f, .3f};
        public double geloTr;                // cobertura de gelo vinda da transição
        public double chic, chicFase;        // chicote
        public double[] chicDir = {1, 0};    // direção do chicote
        public MBlur mb;                     // motion blur
        public int mbTaps = 1;
        public boolean mbLongo;
        public double gelo, geloOpac, racha;          // freeze
        public double respiro, respFase;     // 'breath'
        public double visao; public double congK, olhosV, pulso; public boolean precisaB;
        public float[] olhos;
        public int visaoTex;
        public double lente = 1, rad, zmRiscos, zmFase;
        public double smS = -1, smR, smW = .08, smAmp, smLuz;
        public double[] lenteC = {.5, .5}, radC = {.5, .5}, smC = {.5, .5}, sacode = {0, 0};
        public float[] smCor = {1f, .7f, .3f};
        public double rgS, rgPre, rgAbre, rgAng, rgSem, rgCalor;
        public boolean rg; public String rgChave = "";
        public double[] rgC = {.5, .5}; public float[] rgCor = {.7f, .4f, 1f};
        public double tn, tnFase, tnDis, tnSem;
        public double tnS = 9; public double[] tnC = {.5, .5}; public float[] tnCor = AmTelaCalc.corLin(OURO);
        public double vidroS, vidroFrente; public boolean vidro;
        public double[] vidroCen = {.5, .46}; public int vidroSem;
        public float[] vidroCor = AmTelaCalc.corLin(0xFFD36A);
        public String vidroChave = "";
        public double fl, flPulso; public double flRaio = .22; public double[] flC = {.5, .5};
        public float[] flCor = AmTelaCalc.corLin(0x9B59FF);
        public double ou, ouPo; public double[] ouC = {.5, .62};
        public double raioK, raioExp = 1.45, bloom; public double[] raioPos = {.5, .5};
        public double[] solTela = {.5, .6}; public float[] raioCor = {1f, .7f, .4f};
        public double ap, apPulso, apIgn; public double apS = -1, apR = .01;
        public float[] apOlhos = {.47f, .6f, .53f, .6f};
        public double veu2D; public float[] veu2DCor = {.7f, .4f, 1f}; public boolean golpe;
        public double parado, paradoOuro = 1;
        public double pretoPoupa;
        /**
         * True when any effect passes its small threshold, or when mb, estilhaca, rg or vidro are
         * set. lente is compared exactly against 1, and precisaB stands in for the whole frost,
         * vision, freeze and text group.
         */
        public boolean precisa() {
            return raioK > .001 || bloom > .5 || vinheta > .001 || preto > .001 || quente > .001 || frio > .001
                || imp > .001 || flash > .001 || tr != 0 || chic > .001 || mb != null || aberr > .001
                || letter > .001 || precisaB || estilhaca != null || rg || tn > .001 || vidro || fl > .001
                || ou > .001 || ap > .001 || smAmp > 5E-5 || lente != 1 || rad > .0005 || zmRiscos > .001 || parado > .001;
        }
        /**
         * Built only while congela holds, from block instance, freeze crossing time and screen
         * size; it is empty otherwise.
         */
        public String congelaChave = "";
        /**
         * Four values from AmTelaCalc.floco. The fourth being above zero counts towards precisaB.
         */
        public float[] floco = {0, 0, 0, 0};
        public float flocoNit;
        public boolean congela, congelado;
        public String texto; public double textoK, textoA, janela, textoB, textoLw = 0.66, textoY = 0.47;
        public String textoPrevio;      // teaser do próximo cartão
        public AmCliente.EvAtivo estilhaca; public String estilhacaChave = ""; public double estilhacaIdade;
    }

    /**
     * Shorthand for AmCliente.curva with a default value p.
     */
    static double cv(String n, double p) { return AmCliente.curva(n, p); }

    // claros ocultos pelo ChampionsFlash
    static boolean claroesOcultos() {
        try { return ChampionsFlash.hidden(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    // tipo efetivo do evento (transições usam o estilo)
    static String qual(AmShow.Evento e) {
        if (!"transicao".equals(e.tipo)) return e.tipo;
        return e.str("transicao", e.str("estilo", "luz"));
    }

    /**
     * The order of steps matters because later steps read fields that earlier ones wrote. The tap
     * count reads rad and chic from the transitions, the ink and glass checks zero imp after the
     * impacts set it, and AmTelaRaios runs last so it sees every field.
     */
    static Params parametros(Minecraft mc) {
        Params P = new Params();
        double t = AmCliente.tBloco(); P.t = t;
        // W and H come from the main render target in pixels. They feed the cut keys, the freeze
        // key and the blur tap maths.
        int W = mc.m_91385_().f_83915_, H = mc.m_91385_().f_83916_;

        // curvas pos.*
        P.quente = cv("pos.quente", 0); P.frio = cv("pos.frio", 0);
        P.vinheta = cv("pos.vinheta", .25); P.preto = AmTelaCalc.clamp(cv("pos.preto", 0), 0, 1);
        P.letter = AmTelaCalc.clamp(cv("pos.letterbox", 0), 0, 1);
        // Tremor adds 15% of its value to the aberration; for example, aberracao 0.2 with tremor 1
        // gives 0.35.
        P.aberr = cv("pos.aberracao", 0) + cv("pos.tremor", 0) * .15;

        // Block name plus its start time in milliseconds. Because it is part of every cut and
        // freeze key, a restarted block gets new keys.
        String inst = AmCliente.bloco() + "@" + AmCliente.blocoMs();          // instância do bloco
        boolean claroes = !claroesOcultos();     // configurações [sensibilidade visual]

        List<AmCliente.EvAtivo> trs = new ArrayList<>();
        // Keeps only transitions that AmTelaCalc.transicaoValida accepts, using their effective
        // type, age and duration.
        for (var ev : AmCliente.eventos("transicao", 2)) {
            if (AmTelaCalc.transicaoValida(qual(ev.e()), ev.idade(), ev.e().dur)) trs.add(ev);
        }
        // cortesSmash and fontesSmash are parallel lists, where index i holds a smash peak time
        // and the source it came from.
        List<double[]> cortesSmash = new ArrayList<>();
        List<AmCliente.Fonte> fontesSmash = new ArrayList<>();
        for (var ev : trs) {
            if ("smash".equals(qual(ev.e()))) {
                // instante do pico do smash (meio da duração)
                cortesSmash.add(new double[]{ev.e().t + AmTelaCalc.durNova("smash", ev.e().dur) / 2}); 
                fontesSmash.add(ev.fonte());
            }
        }
        // Impacts are skipped entirely while flashes are hidden.
        if (claroes) for (var ev : AmCliente.eventos("impacto", 0.3)) {
            AmShow.Evento e = ev.e();
            if ("tinta".equals(e.str("estilo", ""))) continue;          // tinta vai por tintaEm
            // pula impacto que coincide com o pico de um smash da mesma fonte
            boolean doSmash = false;
            // A source matches only when it is the same Fonte object (reference equality), and the
            // times match within 0.15 s; otherwise the smash and the impact would double up.
            for (int i = 0; i < cortesSmash.size(); i++)
                if (fontesSmash.get(i) == ev.fonte() && Math.abs(cortesSmash.get(i)[0] - e.t) <= 0.15)
                    { doSmash = true; break; }
            if (doSmash) continue;
            // Uses the event's duration, or 0.12 s if it has none, with a 0.08 s floor; for
            // example, a duration of 0.05 becomes 0.08.
            double d = Math.max(0.08, e.dur > 0 ? e.dur : 0.12);
            double nivel = e.num("nivel", 1);
            double k = AmTelaCalc.curvaImpacto(ev.idade(), d, nivel);
            // The strongest impact wins and sets every impact field. On an exact tie, the earlier
            // event is kept.
            if (k > P.imp) {
                P.imp = k; P.impNivel = nivel;
                P.impOuro = "ouro".equals(e.str("cor", "escuro")) ? 1 : 0;
                P.impVio = "violeta".equals(e.str("cor", "escuro")) ? 1 : 0;
                P.impSem = AmTelaCalc.strHash(AmCliente.bloco() + e.t) % 97; P.impFase = ev.idade() / d;
                double[] c = naTela(AmCliente.posMundo(e, "pos"));
                // Falls back to screen centre when the event has no position or it projects behind
                // the camera.
                P.impC = c == null ? new double[]{.5, .5} : c;
            }
        }
        // Raises the aberration floor; for example, imp 0.5 at level 2 gives at least 0.4.
        if (P.imp > 0) P.aberr = Math.max(P.aberr, .4 * P.impNivel * P.imp);

        // The strongest flash wins. Its colour defaults to a fixed orange and its centre comes
        // from the event's "de" position.
        if (claroes) for (var ev : AmCliente.eventos("flash", 0)) {
            AmShow.Evento e = ev.e();
            double k = AmTelaCalc.flash(ev.u(), e.num("forca", .8));
            if (k > P.flash) {
                P.flash = k; P.flashCor = AmTelaCalc.corLin(AmTelaCalc.cor(e.str("cor", null), 0xFFB347));
                double[] c = naTela(AmCliente.posMundo(e, "de"));
                P.flashC = c == null ? new double[]{.5, .5} : c;
            }
        }
        // A flash of 0.6 forces the aberration to at least 0.3.
        if (P.flash > 0) P.aberr = Math.max(P.aberr, .5 * P.flash);

        // blur
        P.mb = AmTelaPos.blur(W, H);

        // transição
        // cortes novos vão por novas(); o resto por transicao()
        for (var ev : trs) {
            String tipo = qual(ev.e());
            // Types that AmTelaCalc.nova recognises go through novas; all others go through the
            // older coverage path in transicao.
            if (AmTelaCalc.nova(tipo)) novas(P, ev, tipo, claroes, inst, W, H);
            else transicao(P, ev, tipo, ev.u(), ev.idade());
        }
        Local L = local;
        // The elapsed time is turned into progress, so a 2 s local transition 0.5 s in gives u =
        // 0.25. Passing a null event makes transicao use its default direction, colour and centre.
        if (L != null) {
            double s = (AmCliente.agoraMsD() - L.inicioMs()) / 1000.0;
            if (s < 0 || s > L.dur()) local = null; else transicao(P, null, L.tipo(), s / L.dur(), s);
        }
        // AmPuxao only contributes when AmPuxaoTela reports that it did not handle the screen.
        if (!AmPuxaoTela.tela(P)) AmPuxao.tela(P);
        // impacto com estilo tinta
        if (claroes) for (var ev : AmCliente.eventos("impacto", 0.5))
            if ("tinta".equals(ev.e().str("estilo", ""))) tintaEm(P, ev.e(), ev.idade() - 0.04);
        
        // tinta ou vidro ativos anulam o impacto
        if (P.tn > 0 || (P.vidro && P.vidroS > -0.05 && P.vidroS < 0.6)) P.imp = 0;

        momentos(P, mc);

        AmNoiteVolume.tela(P);

        // Frost is the larger of the clamped "tela.gelo" curve and 1.02 times the transition
        // coverage; for example, geloTr 0.5 gives at least 0.51.
        P.gelo = Math.max(AmTelaCalc.clamp(cv("tela.gelo", 0), 0, 1.2), P.geloTr * 1.02);
        P.geloOpac = P.geloTr * .85;
        P.racha = AmTelaCalc.clamp(cv("tela.gelo.racha", 0), 0, 1);
        P.respiro = AmTelaCalc.clamp(cv("tela.respiro", 0), 0, 1);
        P.respFase = AmTelaCalc.respFase(t);
        P.visao = AmTelaCalc.clamp(cv("tela.visao", 0), 0, 1);
        // The vision window is scaled by visao, so it disappears whenever vision is zero.
        P.janela = AmTelaCalc.clamp(cv("tela.visao.janela", 0), 0, 1) * P.visao;
        // congela: paralisa a cena
        P.congela = cv("tela.congela", 0) >= 0.5;
        AmCliente.CurvaFonte cc = AmCliente.curvaRaw("tela.congela");
        // tc is the time at which the "tela.congela" curve rose through 0.5. congK depends on the
        // time since then, and it stays 0 when there is no crossing.
        double tc = P.congela && cc != null ? AmTelaCalc.subida(cc.k(), cc.t(), 0.5) : Double.NaN;
        P.congK = Double.isNaN(tc) ? 0 : AmTelaCalc.congK(cc.t() - tc);
        // The key changes with the block instance, the crossing time (four decimals) or the screen
        // size, so a new freeze or a resize produces a different key.
        P.congelaChave = P.congela ? inst + "|"
            + (Double.isNaN(tc) ? "?" : String.format(Locale.ROOT, "%.4f", tc)) + "|" + W + "x" + H : "";
        // abertura dos olhos a partir do início da curva tela.visao
        AmCliente.CurvaFonte cvz = AmCliente.curvaRaw("tela.visao");
        double tv = cvz == null ? Double.NaN : AmTelaCalc.inicio(cvz.k());
        // Eye opening is measured from where the "tela.visao" curve begins, and it is 0 when that
        // curve is absent.
        P.olhosV = Double.isNaN(tv) ? 0 : AmTelaCalc.olhos(cvz.t() - tv);
        double ol = P.olhosV;
        // The OLHOS_VISAO override applies only during vision and only when it returns a non-NaN
        // value. If it throws, the curve value stays.
        if (P.visao > 0.001) try { double o = OLHOS_VISAO.getAsDouble(); if (!Double.isNaN(o)) ol = o; } catch (RuntimeException ignorado) {}
        P.pulso = AmTelaCalc.pulsoOlhos(ol);
        // floco a partir da curva tela.gelo
        AmCliente.CurvaFonte cg = AmCliente.curvaRaw("tela.gelo");
        // floco returns five values: four go into P.floco and the fifth into flocoNit.
        double[] fl = cg == null ? null : AmTelaCalc.floco(cg.t(), AmTelaCalc.inicio(cg.k()));
        if (fl != null) { P.floco = new float[]{(float) fl[0], (float) fl[1], (float) fl[2], (float) fl[3]}; P.flocoNit = (float) fl[4]; }

        // teaser do cartão gravado na tela quando há gelo ou congelamento
        for (var ev : AmCliente.eventos("cartao", 0))
            if ("teaser".equals(ev.e().str("estilo", "")) && (P.gelo > .25 || P.congela)) {
                double[] tg = AmTelaCalc.textoGravado(ev.idade(), ev.e().dur, ev.e().num("grava", 0));
                P.texto = AmHud.up(AmHud.texto(ev.e().str("chave", "")));
                P.textoK = tg[0];
                P.textoA = tg[1];
                P.textoB = AmTelaCalc.clamp(ev.e().num("brilho", 0), 0, 1);
                P.textoLw = AmTelaCalc.clamp(ev.e().num("larg", 0.66), 0.1, 0.98);
                P.textoY = AmTelaCalc.clamp(ev.e().num("alt", 0.47), 0.05, 0.95);
            }
        // sem texto: teaser futuro (até 25 s) de cada fonte não sobreposta
        if (P.texto == null) for (var F : AmCliente.fontes()) {
            if (F.bloco() == null || F.sobreposto() != null) continue;
            for (var e : F.bloco().eventos)
                if ("cartao".equals(e.tipo) && "teaser".equals(e.str("estilo", ""))
                        && e.t > F.t() && e.t - F.t() < 25) {
                    P.textoPrevio = AmHud.up(AmHud.texto(e.str("chave", "")));
                    break;
                }
        }
        // estilhaça
        List<AmCliente.EvAtivo> es = AmCliente.eventos("estilhaca", 0);
        if (!es.isEmpty()) {
            // Only the first active shatter event is used. Its key pairs the block instance with
            // the event time.
            P.estilhaca = es.get(0);
            P.estilhacaIdade = es.get(0).idade();
            P.estilhacaChave = inst + "#" + es.get(0).e().t;
        }

        // Collects the frost, crack, breath, vision, freeze, text and flake conditions into one
        // flag, which precisa checks.
        P.precisaB = P.gelo > .0005 || P.racha > .0005 || P.respiro > .0005 || P.visao > .0005 || P.congela || P.texto != null || P.floco[3] > 0f;
        P.congelado = P.congela;
        if (P.visao > 0.001) {
            try { P.visaoTex = VISAO_GELO.getAsInt(); } catch (RuntimeException ignorado) { P.visaoTex = 0; }
        }

        // taps do blur: 3-16 conforme o blur efetivo em px; sem blur, 1 tap
        double radPx = Math.abs(P.rad) * Math.hypot(W, H) * 0.6;   // raio em px
        double pxTot = (P.mb != null ? P.mb.px() : 0) + P.chic * H + radPx;
        // A single tap is used only when there is no blur, no whip and no visible radial blur.
        // Otherwise taps = ceil(px / 2.5) clamped to 3–16: 20 px gives 8, 100 px gives 16, and 3
        // px gives 3.
        P.mbTaps = P.mb == null && !(P.chic > 0.001) && !(radPx > 0.6) ? 1
            : (int) AmTelaCalc.clamp(Math.ceil(pxTot / 2.5), 3, 16);
        P.mbLongo = pxTot > 24;

        // olhos na tela durante o preto
        if (P.preto > 0.001) try {
            float[] o = AmMundo.olhosNaTela();
            if (o != null) {
                double GW = mc.m_91268_().m_85445_(), GH = mc.m_91268_().m_85446_();
                P.olhos = new float[]{(float) (o[0] / GW), (float) (1 - o[1] / GH), (float) (o[2] / GW),
                    (float) (1 - o[3] / GH), (float) (Math.max(1, o[4]) * 2.2 / GH), Math.min(1.6f, o[5])};
            }
        } catch (RuntimeException | LinkageError ignorado) {}

        // Rays are computed last because they read the finished Params.
        AmTelaRaios.calcular(P);
        return P;
    }

    /**
     * Whip events keep the strongest peak and take their direction from AmTelaPos.dirChicote, or
     * {1, 0} without an event. "gelo" only raises geloTr. Any other type with a non-zero curtain
     * id replaces the curtain unless its coverage is at or below the current trK.
     */
    static void transicao(Params P, AmCliente.EvAtivo ev, String tipo, double u, double idade) {
        double k = AmTelaCalc.cobertura(u, tipo);
        if ("chicote".equals(tipo)) {
            double pico = AmTelaCalc.chicote(u);
            if (pico > P.chic) { P.chic = pico; P.chicDir = ev == null ? new double[]{1, 0} : AmTelaPos.dirChicote(ev, P.mb); P.chicFase = idade * 2.2; }
        } else if ("gelo".equals(tipo)) P.geloTr = Math.max(P.geloTr, k);
        else { int id = AmTelaCalc.tipoCortina(tipo); if (id != 0 && !(k <= P.trK)) {
            P.tr = id; P.trK = k; P.trU = AmTelaCalc.clamp(u, 0, 1); P.trT = idade;
            // A local transition has no event, so it gets the type's default curtain colour and a
            // centred origin.
            P.trCor = AmTelaCalc.corLin(AmTelaCalc.cor(ev == null ? null : ev.e().str("cor", null), AmTelaCalc.corCortina(tipo)));
            double[] c = ev == null ? null : naTela(AmCliente.posMundo(ev.e(), "de"));
            P.trC = c == null ? new double[]{.5, .5} : c; } }
    }

    // tempo do evento como escrito no JSON (senão formatado como em JS)
    static String textoT(AmShow.Evento e) {
        try { JsonElement j = e.cru.get("t"); if (j != null && j.isJsonPrimitive() && j.getAsJsonPrimitive().isNumber()) return j.getAsString(); }
        catch (RuntimeException ex) {}
        return AmTelaCalc.numJs(e.t);
    }

   // Centro do evento em tela ([0-1], y para cima): 'centro' do evento, senão projeta 'de'.
    static double[] centroEv(AmShow.Evento e, double[] padrao) {
        try {
            if (e.cru.has("centro") && e.cru.get("centro").isJsonArray()
                    && e.cru.getAsJsonArray("centro").size() >= 2) {
                JsonArray a = e.cru.getAsJsonArray("centro");
                // The second value is flipped to 1 - y so that the result shares naTela's y-up
                // convention.
                return new double[]{a.get(0).getAsDouble(), 1 - a.get(1).getAsDouble()};
            }
            if (e.cru.has("de") && e.cru.get("de").isJsonArray()) {
                double[] c = naTela(AmCliente.posMundo(e, "de"));
                if (c != null) return c;
            }
        } catch (RuntimeException ex) {}
        return padrao != null ? padrao : new double[]{.5, .5};
    }

    // Centro do vidro: 'centro' do evento como está, senão [0.5, 0.46].
    static double[] centroVidro(AmShow.Evento e) {
        try {
            if (e.cru.has("centro") && e.cru.get("centro").isJsonArray()
                    && e.cru.getAsJsonArray("centro").size() >= 2) {
                JsonArray a = e.cru.getAsJsonArray("centro");
                return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
            }
        } catch (RuntimeException ex) {}
        return new double[]{.5, .46};
    }

    // Instantes de pulso ('pulsos') do evento.
    static double[] pulsosDe(AmShow.Evento e) {
        try {
            if (!e.cru.has("pulsos") || !e.cru.get("pulsos").isJsonArray()) return new double[0];
            JsonArray a = e.cru.getAsJsonArray("pulsos");
            double[] r = new double[a.size()];
            for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsDouble();
            return r;
        } catch (RuntimeException ignorado) { return new double[0]; }
    }

    // Cortes novos: smash, zoom, rasgo, vidro e tinta.
    static void novas(Params P, AmCliente.EvAtivo ev, String tipo, boolean claroes,
                      String inst, int W, int H) {
        AmShow.Evento e = ev.e();
        // s is the time relative to the cut's midpoint; for example, d = 1 and age 0.3 give s =
        // -0.2, which is before the peak.
        double d = AmTelaCalc.durNova(tipo, e.dur), idade = ev.idade(), s = idade - d / 2;
        double forca = e.num("forca", 1.0);
        
        // cor do evento ou padrão do tipo
        String corS = e.str("cor", null);
        float[] cor = AmTelaCalc.corLin(AmTelaCalc.corEv(corS, AmTelaCalc.corPadrao(tipo)));
        // semente dos efeitos
        long sem = AmTelaCalc.semente(AmCliente.bloco(), textoT(e));
        // chave do corte: instância do bloco + tempo do evento + tamanho da tela
        String chave = "corte|" + tipo + "|" + inst + "|" + String.format(Locale.ROOT, "%.4f", e.t) + "|" + W + "x" + H;
        switch (tipo) {
            // From AmTelaCalc.smash, indices 0–2 give lens, radial and aberration, 3–9 give the
            // shockwave and shake, and 10–11 give impact strength and phase. The lens, radial and
            // shock effects all share the event centre.
            case "smash" -> {
                double[] C = centroEv(e, null);
                double[] r = AmTelaCalc.smash(idade, d, forca);
                P.lenteC = C; P.radC = C; P.smC = C; P.smCor = cor;
                P.lente = Math.max(P.lente, r[0]);
                P.rad = Math.max(P.rad, r[1]);
                P.aberr = Math.max(P.aberr, r[2]);
                if (s >= 0) { P.smS = r[3]; P.smR = r[4]; P.smW = r[5];  // onda de choque só depois do meio
                    // With flashes hidden, the shockwave light is halved rather than removed.
                    P.smAmp = Math.max(P.smAmp, r[6]); P.smLuz = r[7] * (claroes ? 1.0 : 0.5);
                    P.sacode = new double[]{r[8], r[9]}; }
                // A smash can drive the impact layer at level 2, but only when flashes are shown
                // and it beats the current imp.
                if (claroes && r[10] > P.imp) {
                    P.imp = r[10]; P.impNivel = 2.0;
                    P.impOuro = "ouro".equals(corS) ? 1 : 0; P.impVio = "violeta".equals(corS) ? 1 : 0;
                    P.impSem = sem % 97; P.impFase = r[11]; P.impC = C;
                }
                // golpe marks the hit window from 0.06 s before to 0.3 s after the midpoint.
                if (s >= -0.06 && s <= 0.3) P.golpe = true;
            }
            // Zoom reuses the lens and radial fields and sets the smash colour, but leaves smC
            // unchanged.
            case "zoom" -> {
                double[] C = centroEv(e, null);
                double[] r = AmTelaCalc.zoom(idade, d, forca);
                P.lenteC = C; P.radC = C; P.smCor = cor;
                P.lente = Math.max(P.lente, r[0]);
                P.rad = Math.max(P.rad, r[1]);
                P.zmRiscos = Math.max(P.zmRiscos, r[2]); P.zmFase = r[3];
                P.aberr = Math.max(P.aberr, r[4]);
            }
            case "rasgo" -> {
                double[] C = centroEv(e, null);
                double[] r = AmTelaCalc.rasgo(idade, d);
                P.rg = true; P.rgS = r[0]; P.rgPre = r[1]; P.rgAbre = r[2]; P.rgCalor = r[3];
                // The angle defaults to -16 degrees and is stored in radians.
                P.rgAng = Math.toRadians(e.num("ang", -16));
                // The seed is reduced modulo 89 and divided by 8.9; for example, a remainder of 45
                // gives about 5.06.
                P.rgC = C; P.rgCor = cor; P.rgSem = (sem % 89) / 8.9; P.rgChave = chave;
                P.aberr = Math.max(P.aberr, AmTelaCalc.rasgoAberr(s));
                // The 2D veil follows coverage over the clamped progress idade/d and keeps the
                // strongest cut's colour.
                double k = AmTelaCalc.cobertura(AmTelaCalc.clamp(idade / d, 0, 1), null);
                if (k > P.veu2D) { P.veu2D = k; P.veu2DCor = cor; }
            }
            case "vidro" -> {
                double[] r = AmTelaCalc.vidro(idade, d);
                P.vidro = true; P.vidroS = r[0]; P.vidroFrente = r[1];
                // vidroSem is the seed modulo 7 plus one; for example, a remainder of 3 gives 4.
                P.vidroCen = centroVidro(e); P.vidroSem = (int) (sem % 7) + 1;
                P.vidroCor = cor; P.vidroChave = chave;
                P.aberr = Math.max(P.aberr, AmTelaCalc.vidroAberr(s));
                if (s >= -0.02 && s <= 0.55) P.golpe = true;
                double k = AmTelaCalc.cobertura(AmTelaCalc.clamp(idade / d, 0, 1), null);
                if (k > P.veu2D) { P.veu2D = k; P.veu2DCor = cor; }
            }
            case "tinta" -> {
                if (claroes) tintaEm(P, e, s);
                // Even with flashes hidden, the ink cut still marks golpe in its window from -0.06
                // to 0.32.
                if (s >= -0.06 && s <= 0.32) P.golpe = true;
            }
        }
    }

    // respingo de tinta
    static void tintaEm(Params P, AmShow.Evento e, double s) {
        double[] r = AmTelaCalc.tinta(s);
        // Returns when AmTelaCalc.tinta gives null. On equal strength the later call replaces the
        // earlier one.
        if (r == null || r[0] < P.tn) return;       // sobrepostos: o mais forte vence
        // tnS keeps the stage time so that fallback2DResto can limit the 2D ink burst to its early
        // window.
        P.tn = r[0]; P.tnFase = r[1]; P.tnDis = r[2]; P.tnS = s;
        P.tnC = centroEv(e, null);
        P.tnCor = AmTelaCalc.corLin(AmTelaCalc.corEv(e.str("cor", null), OURO));
        P.tnSem = (AmTelaCalc.strHash(AmCliente.bloco() + "|" + textoT(e)) % 89) / 8.9;
        // Only ink that comes from an impact event sets golpe here; ink cuts set it in novas.
        if ("impacto".equals(e.tipo)) P.golpe = true;
    }

    // momentos: florescer/ouro/apagao
    static void momentos(Params P, Minecraft mc) {
        // Each bloom defaults to an 8 s duration with 0.3 fade-in and fade-out. The strongest
        // bloom sets centre, colour and radius, while the pulse keeps its maximum across events.
        for (var ev : AmCliente.eventos("florescer", 0)) {
            AmShow.Evento e = ev.e();
            double d = e.dur > 0 ? e.dur : 8;
            double k = AmTelaCalc.florescer(ev.idade(), d, e.num("entra", .3), e.num("sai", .3), e.num("forca", 1));
            if (!(k <= P.fl)) { P.fl = k; P.flC = centroEv(e, null);
                P.flCor = AmTelaCalc.corLin(AmTelaCalc.cor(e.str("cor", null), 0x9B59FF));
                P.flRaio = e.num("raio", .22);
                P.flPulso = Math.max(P.flPulso, AmTelaCalc.pulso(ev.idade(), pulsosDe(e), 5.0, 0.04));
            }
        }
        // Gold defaults to 4 s with a 0.18 attack, and its centre defaults to (0.5, 0.62).
        for (var ev : AmCliente.eventos("ouro", 0)) {
            AmShow.Evento e = ev.e();
            double d = e.dur > 0 ? e.dur : 4;
            double[] r = AmTelaCalc.ouro(ev.idade(), d, e.num("ataque", .18), e.num("forca", 1));
            if (!(r[0] <= P.ou)) { P.ou = r[0]; P.ouPo = r[1]; P.ouC = centroEv(e, new double[]{.5, .62}); }
        }
        // Blackout defaults to 7 s with t0 at 45% of the duration. Each event overwrites ap, apS
        // and apIgn, so the last in the list wins, while apPulso keeps the maximum.
        for (var ev : AmCliente.eventos("apagao", 0)) {
            AmShow.Evento e = ev.e();
            double d = e.dur > 0 ? e.dur : 7;
            double[] r = AmTelaCalc.apagao(ev.idade(), d, e.num("t0", d * .45));
            P.ap = r[0]; P.apS = r[1]; P.apIgn = r[2] * (claroesOcultos() ? 0.5 : 1.0);
            double pl = AmTelaCalc.pulso(ev.idade(), pulsosDe(e), 6.0, 0.05);
            P.apPulso = Math.max(P.apPulso, pl);
            // posição dos olhos na tela
            try {
                float[] o = AmMundo.olhosNaTela();
                if (o != null) {
                    double GW = mc.m_91268_().m_85445_(), GH = mc.m_91268_().m_85446_(), asp = GW / Math.max(1, GH);
                    float ax = (float) (o[0] / GW), ay = (float) (1 - o[1] / GH), bx = (float) (o[2] / GW), by = (float) (1 - o[3] / GH);
                    P.apOlhos = new float[]{ax, ay, bx, by};
                    // The eye distance is measured with x scaled by the screen aspect, times 0.16,
                    // with a floor of 0.004. For example, on a 16:9 screen eyes 0.1 apart
                    // horizontally give about 0.028.
                    P.apR = Math.max(0.004, Math.hypot((ax - bx) * asp, ay - by) * 0.16);
                }
            } catch (RuntimeException | LinkageError ignorado) {}
        }
        
    }

    // 1 se o último quadro teve golpe de corte novo
     public static double golpeNovo() {
        // Reads ultimo, so it reflects the last computed frame. It returns 0 once the show is
        // inactive, even if ultimo is still set.
        Params p = ultimo; return p != null && p.golpe && AmCliente.ativo() ? 1 : 0; }

    // 1 durante golpe ou impacto recente
    public static double impactoHud() {
        if (!AmCliente.ativo()) return 0.0;
        // An impact event within 0.25 s also counts.
        return golpeNovo() > 0.0 || !AmCliente.eventos("impacto", 0.25).isEmpty() ? 1.0 : 0.0;
    }

    // fallback 2D sem passe de pós
    static void fallback2D(GuiGraphics g, Params P) {
        if (P == null) return;
        Minecraft mc = Minecraft.m_91087_();
        float W = mc.m_91268_().m_85445_(), H = mc.m_91268_().m_85446_();
        if (P.quente > 0.01) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(0xFF9A4A, .11 * P.quente));
        if (P.frio > 0.01) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(0x5FA8FF, .16 * P.frio));
        if (P.vinheta > 0.01) {
            // Each border is a quad whose alpha is a at the screen edge and 0 inward. A vinheta of
            // 0.25 gives alpha 0.1875, capped at 0.85.
            int a = AmDesenho.argb(0x05020A, Math.min(0.85, 0.75 * P.vinheta)), z = 0;
            float bx = W * .22f, by = H * .24f;
            AmDesenho.poligono(g, new float[]{0, 0, W, 0, W, by, 0, by}, new int[]{a, a, z, z});
            AmDesenho.poligono(g, new float[]{0, H - by, W, H - by, W, H, 0, H}, new int[]{z, z, a, a});
            AmDesenho.poligono(g, new float[]{0, 0, bx, 0, bx, H, 0, H}, new int[]{a, z, z, a});
            AmDesenho.poligono(g, new float[]{W - bx, 0, W, 0, W, H, W - bx, H}, new int[]{z, a, a, z});
        }
        if (P.gelo > 0.01) {
            int a = AmDesenho.argb(GELO, Math.min(0.55, 0.5 * P.gelo)), z = AmDesenho.argb(GELO, 0);
            // The frost band grows with gelo up to 35% of each dimension; gelo 0.5 gives 17.5% of
            // the width.
            float bx = (float) (W * 0.35 * Math.min(1.0, P.gelo)), by = (float) (H * 0.35 * Math.min(1.0, P.gelo));
            AmDesenho.poligono(g, new float[]{0, 0, W, 0, W, by, 0, by}, new int[]{a, a, z, z});
            AmDesenho.poligono(g, new float[]{0, H - by, W, H - by, W, H, 0, H}, new int[]{z, z, a, a});
            AmDesenho.poligono(g, new float[]{0, 0, bx, 0, bx, H, 0, H}, new int[]{a, z, z, a});
            AmDesenho.poligono(g, new float[]{W - bx, 0, W, 0, W, H, W - bx, H}, new int[]{z, a, a, z});
        }
        if (P.imp > 0.01) impacto2D(g, P, W, H);
        fallback2DResto(g, P, W, H);
    }

    static void impacto2D(GuiGraphics g, Params P, float W, float H) {
        // A dark fill at 0.9 × imp, followed by thin triangles from an inner radius out to the
        // screen diagonal, so each ray reaches past the edges.
        double a = .9 * P.imp;
        AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(P.impOuro > .5 ? 0x140C04 : ESCURO, a));
        int n = P.impNivel >= 2 ? 26 : 14;
        // impC is y-up, so y is flipped into GUI coordinates.
        float cx = (float) (P.impC[0] * W), cy = (float) ((1 - P.impC[1]) * H);
        float R = (float) Math.hypot(W, H);
        // The rays come from rnd with a seed derived from impSem, so the same seed draws the same
        // rays every frame.
        long sem = (long) P.impSem * 31 + 7;
        for (int i = 0; i < n; i++) {
            double r1 = rnd(sem, i), r2 = rnd(sem, i + 97), r3 = rnd(sem, i + 191);
            double ang = r1 * Math.PI * 2, larg = (P.impOuro > .5 ? .022 : .013) * (.4 + r2);
            float rin = (float) (R * (.12 + .18 * r3));
            float c0 = (float) Math.cos(ang - larg), s0 = (float) Math.sin(ang - larg);
            float c1 = (float) Math.cos(ang + larg), s1 = (float) Math.sin(ang + larg);
            float cm = (float) Math.cos(ang), sm = (float) Math.sin(ang);
            int cor = AmDesenho.argb(i % 3 == 0 ? 0xFFE7A0 : OURO, a * (0.55 + 0.45 * r2));
            int fim = AmDesenho.argb(OURO, 0);
            AmDesenho.poligono(g, new float[]{cx + cm * rin, cy + sm * rin, cx + c0 * R, cy + s0 * R, cx + c1 * R, cy + s1 * R},
                    new int[]{cor, fim, fim});
        }
    }

    // tinta / florescer / ouro / véu / flash / cortina / letterbox / preto
    static void fallback2DResto(GuiGraphics g, Params P, float W, float H) {
        // The 2D ink burst shows only early (stage time -0.04 to 0.1) and only when no impact is
        // drawn. It reuses impacto2D through a throwaway Params set to full gold level-2 impact.
        if (P.tn > .01 && P.tnS >= -.04 && P.tnS <= .1 && P.imp < .01) {
            Params Q = new Params(); Q.imp = 1; Q.impNivel = 2; Q.impOuro = 1;
            Q.impSem = (int) (P.tnSem * 10) % 97; Q.impC = P.tnC;
            impacto2D(g, Q, W, H);
        }
        if (P.fl > .01) {
            int a = AmDesenho.argb(0x0A0412, Math.min(0.55, 0.55 * P.fl)), z = AmDesenho.argb(0x0A0412, 0);
            float bx = W * .26f, by = H * .3f;
            AmDesenho.poligono(g, new float[]{0, 0, W, 0, W, by, 0, by}, new int[]{a, a, z, z});
            AmDesenho.poligono(g, new float[]{0, H - by, W, H - by, W, H, 0, H}, new int[]{z, z, a, a});
            AmDesenho.poligono(g, new float[]{0, 0, bx, 0, bx, H, 0, H}, new int[]{a, z, z, a});
            AmDesenho.poligono(g, new float[]{W - bx, 0, W, 0, W, H, W - bx, H}, new int[]{z, a, a, z});
        }
        if (P.ou > .01) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(0xFFB040, Math.min(0.22, 0.22 * P.ou)));
        // Masking with 0x3F3F3F caps each channel at 63; for example, 0xB366FF becomes 0x33263F.
        if (P.veu2D > .01) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(rgb(P.veu2DCor) & 0x3F3F3F, .92 * P.veu2D));
        if (P.flash > .01) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(rgb(P.flashCor), Math.min(0.30, 0.28 * P.flash)));
        if (P.tr != 0 && P.trK > .01) AmDesenho.retangulo(g, 0, 0, W, H,
                AmDesenho.argb(P.tr == 2 ? 0x080C1A : (rgb(P.trCor) & 0x3F3F3F), .92 * P.trK));
        if (P.letter > .01) {
            // Each bar covers half of the height fraction above the constant, scaled by letter. At
            // 1920×1080 with letter 1 the bar is about 138 px, and wider screens get 0.
            float b = (float) (Math.max(0, (H / W - 0.41841004184100417) / (H / W) * 0.5) * P.letter * H);
            AmDesenho.retangulo(g, 0, 0, W, b, 0xFF000000);
            AmDesenho.retangulo(g, 0, H - b, W, b, 0xFF000000);
        }
        // Black is drawn last so that it covers every other layer.
        if (P.preto > .005) AmDesenho.retangulo(g, 0, 0, W, H, AmDesenho.argb(0, Math.min(1.0, P.preto)));
    }

    static int rgb(float[] c) {
        // Each channel is capped at 1 and rounded; for example, {1, 0.5, 0} gives 0xFF8000.
        return (Math.round(Math.min(1, c[0]) * 255) << 16) | (Math.round(Math.min(1, c[1]) * 255) << 8)
                | Math.round(Math.min(1, c[2]) * 255);
    }

    // pseudo-aleatório determinístico em [0,1) a partir da semente e do índice
    static double rnd(long s, int i) {
        // Mixes the index into the seed, scrambles it with xor-shifts and a multiply, then scales
        // the top 53 bits by 2^-53.
        long x = s ^ (i * 0x9E3779B97F4A7C15L); x ^= x >>> 33; x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33; return (x >>> 11) * 0x1.0p-53;
    }
}
