package com.dragonminez.champions.almas.cliente.fx;

import com.dragonminez.champions.almas.cliente.hud.AlmaArte;
import com.dragonminez.champions.almas.cliente.presenca.AlmasOpcoes;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * A tela da Dupla Técnica: um <b>interlúdio</b> de tela cheia desenhado por cima da GUI.
 *
 * <p>De modo <b>completo</b>, dois painéis deslizam de lados opostos até o centro, com o boneco do jogador de um
 * lado e o retrato da alma do outro; segue-se o impacto (flash, raios e clarão) e o nome do golpe no topo, que
 * depois some. De modo <b>curto</b>, há só um lampejo de raios e o nome do golpe no topo.</p>
 *
 * <p><b>Efeito puro de cliente</b>: mede o tempo via {@link FightClock}. A qualquer falha a tela some, com um
 * registro de debug.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AlmaDuplaTela {

    private AlmaDuplaTela() {}

    public enum Modo { COMPLETO, CURTO, DESLIGADO }

    /** Instantes do quadro, em segundos a partir do disparo. */
    private static final float T_PAINEIS = 0.20f;  // os painéis terminam de entrar
    private static final float T_JUNTA = 0.70f;    // os painéis começam a se juntar
    private static final float T_IMPACTO = 0.80f;  // o encontro: o flash
    private static final float T_NOME = 1.00f;     // o nome aparece em escala de impacto, depois assenta
    private static final float T_FIM = 1.55f;      // completo; curto encerra em C_FIM
    private static final float C_IMPACTO = 0.45f;  // início do curto
    private static final float C_ARO = 0.25f;      // duração dos raios do curto
    private static final float C_FIM = 1.20f;

    private static final int OURO = 0xFFE7B64A;
    private static final int OURO_CLARO = 0xFFFFE9AE;
    private static final int ESCURO = 0xFF0B1118;
    private static final int TINTA = 0xFF15100A;

    /** Fonte da UI dos Champions. */
    private static final ResourceLocation FONTE = new ResourceLocation("dragonminez", "champions_ui");

    /**
     * A negative value means idle. There is a single static effect, so a new start replaces the
     * current one.
     */
    private static float inicio = -1f;
    private static String definicao;
    private static int cor;
    private static Modo modo = Modo.DESLIGADO;

    private static BufferBuilder buffer;

    public static Modo modo() {
        int dupla = AlmasOpcoes.duplaModo();
        // A setting of 2 or more turns the effect off. A setting of 1, or the reduced-motion
        // option, gives the short form.
        if (dupla >= 2) return Modo.DESLIGADO;
        boolean alivia;
        try {
            alivia = ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError t) {
            alivia = false;
        }
        return dupla == 1 || alivia ? Modo.CURTO : Modo.COMPLETO;
    }

    public static void comecar(String def, int raridade, Modo m) {
        // Off leaves the state untouched, so an effect already running continues. Any other mode
        // restarts the effect from now.
        if (m == Modo.DESLIGADO) return;
        definicao = def;
        cor = AlmaArte.cor(raridade);
        modo = m;
        inicio = FightClock.tick();
    }

    public static boolean ativa() {
        return inicio >= 0f;
    }

    /** Resumo curto do estado da tela. */
    public static String resumo() {
        return "tela=" + (inicio >= 0f ? modo : "-");
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post evento) {
        if (inicio < 0f) return;
        Minecraft mc = Minecraft.m_91087_();

        // Elapsed time in seconds: the clock in ticks plus the partial tick, minus the start, over
        // 20 ticks per second. For example, a start at tick 100 and tick 116 with partial 0.5
        // gives 16.5 / 20 = 0.825 s, which is the impact phase in full mode.
        float t = (FightClock.tick() + evento.getPartialTick() - inicio) / 20f;
        // The end check comes before the visibility checks, so the effect still expires while it
        // is hidden or while a screen covers it.
        if (t > (modo == Modo.COMPLETO ? T_FIM : C_FIM) || mc.f_91074_ == null) {
            inicio = -1f;
            return;
        }
        // Can be negative if the clock reads below the start. Nothing is drawn, but the effect
        // stays armed.
        if (t < 0f) return; // ainda não começou
        // Skips drawing under the option flag checked here, or while any screen other than chat is
        // open; time keeps running.
        if (mc.f_91066_.f_92062_ || !(mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen)) return;

        GuiGraphics g = evento.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        g.m_280262_();
        g.m_280168_().m_85836_();
        // Pushed forward in z so the effect covers the rest of the GUI.
        g.m_280168_().m_85837_(0, 0, 800);
        try {
            if (modo == Modo.COMPLETO) completo(g, mc, w, h, t);
            else curto(g, mc, w, h, t);
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().debug("[DMZ almas] tela da Dupla: {}", falha.toString());
            inicio = -1f;
            return;
        } finally {
            // Pops the push made before the z shift, and re-enables depth and blend, because the
            // parts disable depth as they draw.
            g.m_280168_().m_85849_();
            g.m_280246_(1f, 1f, 1f, 1f);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    // ---------- completo: os paineis, o impacto, o nome ----------

    private static void completo(GuiGraphics g, Minecraft mc, int w, int h, float t) {
        // The phases in order: panels until 0.80 s, impact until 1.00 s, then the name with a veil
        // of 0.55 until 1.55 s.
        if (t < T_IMPACTO) paineis(g, mc, w, h, t);
        else if (t < T_NOME) impacto(g, mc, w, h, t);
        else nome(g, mc, w, h, t, T_NOME, T_FIM, 0.55f);
    }

    // ---------- curto: os raios e o nome ----------

    private static void curto(GuiGraphics g, Minecraft mc, int w, int h, float t) {
        // Nothing is drawn for the first 0.45 s. The rays fade over 0.25 s, and the name spans
        // 0.45 s to 1.20 s with no veil.
        if (t < C_IMPACTO) return;
        float u = t - C_IMPACTO;
        if (u < C_ARO) { // raios que se apagam
            float k = 1f - u / C_ARO;
            RenderSystem.disableDepthTest();
            raios(g, w, h, u * 0.5f, Math.max(w, h) * 0.62f,
                    comA(OURO, 0.8f * k), comA(OURO, 0f), 36);
        }
        nome(g, mc, w, h, t, C_IMPACTO, C_FIM, 0f);
    }

    // ---------- partes ----------

    /**
     * Os painéis deslizam dos lados até o centro, com faixas no topo e na base; o boneco do jogador fica à
     * esquerda e o retrato da alma à direita.
     */
    private static void paineis(GuiGraphics g, Minecraft mc, int w, int h, float t) {
        // Slide-in progress eased over the first 0.2 s. For example, t = 0.1 gives 0.5, and
        // sai(0.5) = 0.875.
        float k = sai(Mth.m_14036_(t / T_PAINEIS, 0f, 1f));
        // Goes from 0 at 0.70 s to 1 at 0.80 s with a cubic ease-in, so the panels snap together
        // just before the impact.
        float junta = t > T_JUNTA ? entra((t - T_JUNTA) / (T_IMPACTO - T_JUNTA)) : 0f;
        // Negative before T_PAINEIS; fecha ignores that through max(0, ...). After that the panels
        // creep inward by 1.2% of the width per second.
        float deriva = (t - T_PAINEIS) * w * 0.012f;
        float corrida = (1f - k) * w * 0.62f;
        float fecha = junta * w * 0.09f - Math.max(0f, deriva);
        // At least 22 px, so the bands stay usable on short windows.
        float faixa = Math.max(22f, h * 0.105f);
        float topo = faixa * k;
        float base = h - faixa * k;
        float incl = h * 0.14f;
        float meio = w * 0.5f;
        float vao = w * 0.035f;

        RenderSystem.disableDepthTest();
        org.joml.Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();

        comecar(); // o fundo, os dois painéis, as faixas e as bordas
        retangulo(matriz, 0f, 0f, w, h, comA(ESCURO, Math.min(1f, k * 1.4f)));
        // These are the inner edges of the panels. The outer edges sit at -w - corrida and 2w +
        // corrida, so they always stay off screen.
        float bordaE = meio - vao - corrida + fecha;
        float bordaD = meio + vao + corrida - fecha;
        // The base corner and the top corner differ by incl, which slants the edge. The right
        // panel mirrors this.
        painel(matriz, -w - corrida, bordaE - incl * 0.5f, -w - corrida, bordaE + incl * 0.5f,
                topo, base, 0xFF18263A, 0xFF101A28);
        int fundo = mistura(0xFF101822, cor, 0.50f);
        int fundo2 = mistura(0xFF101822, cor, 0.32f);
        painel(matriz, bordaD + incl * 0.5f, w * 2f + corrida, bordaD - incl * 0.5f, w * 2f + corrida,
                topo, base, fundo, fundo2);
        // faixas de cima e de baixo, com uma borda dourada
        retangulo(matriz, 0f, topo - faixa, w, topo, 0xFF05080D);
        retangulo(matriz, 0f, base, w, base + faixa, 0xFF05080D);
        retangulo(matriz, 0f, topo - 1f, w, topo, comA(OURO, k));
        retangulo(matriz, 0f, base, w, base + 1f, comA(OURO, k));
        terminar();

        Font fonte = mc.f_91062_;
        // Text fades in between 0.06 s and 0.20 s; below 0.02 it is skipped.
        float alfa = Mth.m_14036_((t - 0.06f) / 0.14f, 0f, 1f);
        if (alfa > 0.02f) { // o título na faixa de cima, o golpe na de baixo
            texto(g, fonte, I18n.m_118938_("almas.dupla.titulo").toUpperCase(Locale.ROOT),
                    w * 0.5f, topo - faixa + (faixa - 9f * 1.6f) * 0.5f, 1.6f, comA(OURO_CLARO, alfa), w - 24f);
            texto(g, fonte, golpeEmDupla(), w * 0.5f, base + (faixa - 9f) * 0.5f,
                    1.0f, comA(0xFFE4EDF3, alfa), w - 24f);
        }

        float xEu = meio - vao - w * 0.24f - corrida + fecha;
        float xAlma = meio + vao + w * 0.24f + corrida - fecha;
        int lado = retratoLado(h);
        boneco(g, mc, Math.round(xEu), Math.round(base - (base - topo) * 0.09f),
                Math.round((base - topo) * 0.36f), 0.72f, 0.78f, 0.90f, t);
        // The portrait grows 9% per second after 0.2 s, and is slightly below full size before
        // then.
        float escala = 1f + (t - T_PAINEIS) * 0.09f;
        retrato(g, definicao, lado, xAlma, (topo + base) * 0.5f, escala, cor, false);
    }

    /** O encontro: flash dourado, raios escuros, clarão central, a silhueta do jogador e o retrato duro. */
    private static void impacto(GuiGraphics g, Minecraft mc, int w, int h, float t) {
        // Shake amplitude falls quadratically from 1.6% of the height to zero. For example, h =
        // 480 gives 7.68 px at u = 0.
        float u = (t - T_IMPACTO) / (T_NOME - T_IMPACTO); // progresso do impacto, de 0 a 1
        float tr = (1f - u) * (1f - u) * h * 0.016f;
        float dx = Mth.m_14031_(t * 91f) * tr;
        float dy = Mth.m_14089_(t * 73f) * tr;
        float cx = w * 0.5f + dx;
        float cy = h * 0.5f + dy;

        RenderSystem.disableDepthTest();
        org.joml.Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();
        comecar();
        retangulo(matriz, 0f, 0f, w, h, OURO);
        terminar();
        // r0 = 0 with the same colour at both ends, so the rays are solid wedges from the centre.
        raios(g, w, h, t * 0.5f, 0f, TINTA, TINTA, 26);
        comecar();
        org.joml.Matrix4f matrizDisco = g.m_280168_().m_85850_().m_252922_();
        disco(matrizDisco, cx, cy, h * (0.24f + 0.05f * u), OURO); // clarão central
        terminar();
        int lado = retratoLado(h);
        boneco(g, mc, Math.round(cx - w * 0.14f), Math.round(cy + h * 0.33f),
                Math.round(h * 0.30f), 0f, 0f, 0f, t);
        retrato(g, definicao, lado, cx + w * 0.11f, cy, 1.08f + 0.06f * u, TINTA, true);
    }

    /** O nome do golpe no topo; com {@code veu > 0}, um véu escuro, raios e dois aros atrás. */
    private static void nome(GuiGraphics g, Minecraft mc, int w, int h, float t,
                             float ini, float fim, float veu) {
        float u = Mth.m_14036_((t - ini) / (fim - ini), 0f, 1f);
        // Stays at 1 until u = 0.65, then falls linearly to 0 at u = 1. For example, u = 0.825
        // gives 0.5.
        float some = Mth.m_14036_((1f - u) / 0.35f, 0f, 1f); // a vida do nome se vai na última fatia
        RenderSystem.disableDepthTest();
        org.joml.Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();

        if (veu > 0f) {
            comecar();
            retangulo(matriz, 0f, 0f, w, h, comA(0xFF05080D, veu * (1f - u) * (1f - u)));
            terminar();
            raios(g, w, h, t * 0.5f, h * 0.34f, comA(OURO, 0.34f * (1f - u) * (1f - u)), comA(OURO, 0f), 26);
            float r1 = h * (0.34f + 0.42f * sai(u));
            // The second ring lags the first by 0.08 of the span.
            float r2 = h * (0.26f + 0.50f * sai(Math.max(0f, u - 0.08f)));
            comecar();
            anel(g.m_280168_().m_85850_().m_252922_(), w * 0.5f, h * 0.5f, r1, h * 0.012f,
                    comA(OURO, 0.85f * some));
            anel(g.m_280168_().m_85850_().m_252922_(), w * 0.5f, h * 0.5f, r2, h * 0.007f,
                    comA(OURO_CLARO, 0.60f * some));
            terminar();
        }

        // o nome: escala de impacto que assenta, sobre uma chapa escura
        float entrada = sai(Mth.m_14036_(u / 0.18f, 0f, 1f));
        float escala = 1.9f - 0.3f * entrada;
        String textoNome = golpeEmDupla().toUpperCase(Locale.ROOT);
        float larg = mc.f_91062_.m_92852_(Component.m_237113_(textoNome).m_130948_(Style.f_131099_.m_131150_(FONTE)));
        // Caps the scale so the text fits in w - 32. For example, a width of 200 with w = 320
        // gives 288 / 200 = 1.44, which replaces 1.9.
        float ajuste = Math.min(escala, (w - 32f) / Math.max(1f, larg));
        float mx = larg * ajuste * 0.5f + 10f;
        float y0 = h * 0.20f - 6f;
        float y1 = h * 0.20f + 9f * ajuste + 5f;
        comecar();
        chapa(g.m_280168_().m_85850_().m_252922_(), w * 0.5f - mx, y0, w * 0.5f + mx, y1, 4f,
                comA(0xFF05080D, 0.82f * entrada * some));
        terminar();
        texto(g, mc.f_91062_, textoNome, w * 0.5f, h * 0.20f, escala, comA(OURO_CLARO, Math.max(0.05f, entrada * some)), w - 32f);
    }

    // ---------- o que desenhamos ----------

    /** O nome do golpe em dupla; sem golpe, usa o nome da alma. */
    private static String golpeEmDupla() {
        String golpe = AlmaArte.golpe(definicao);
        if (golpe.isEmpty()) golpe = AlmaArte.nome(definicao);
        return I18n.m_118938_("almas.dupla.golpe", golpe);
    }

    private static int retratoLado(int h) {
        // At least 32 px. For example, h = 480 gives 173.
        return Math.max(32, Math.round(h * 0.36f));
    }

    /** Texto que cabe na largura pedida, com a sombra 1px: o nome nunca vaza de quadro. */
    private static void texto(GuiGraphics g, Font f, String s, float cx, float y,
                              float escala, int cor, float larguraMax) {
        Component c = Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(FONTE));
        int larg = f.m_92852_(c);
        // Same fitting rule. The max(1, ...) avoids a division by zero when the string is empty.
        float e = larg * escala > larguraMax ? larguraMax / Math.max(1, larg) : escala;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - larg * e * 0.5f, y, 0f);
        g.m_280168_().m_85841_(e, e, 1f);
        // The shadow is offset 1 px in scaled space, at 80% of the text's own alpha.
        g.m_280614_(f, c, 1, 1, comA(0xFF000000, (cor >>> 24) / 255f * 0.8f), false);
        g.m_280614_(f, c, 0, 0, cor, false);
        g.m_280168_().m_85849_();
        g.m_280262_();
    }

    /** O retrato da alma sobre uma chapa na cor da moldura; {@code duro} usa o retrato duro. */
    private static void retrato(GuiGraphics g, String def, int lado, float cx, float cy,
                                float escala, int moldura, boolean duro) {
        AlmaArte.Retrato retratoAtual = duro
                ? AlmaArte.retratoDuro(def, lado) : AlmaArte.retrato(def, lado);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_85841_(escala, escala, 1f);
        // The margin is at least 2 px. For example, lado 172 gives margem 7, corte 14 and meia 93,
        // so the plate shows 7 px around the portrait.
        int margem = Math.max(2, lado / 24);
        int corte = margem * 2;
        int meia = lado / 2 + margem;
        org.joml.Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        comecar();
        chapa(matriz, -meia, -meia, meia, meia, corte, moldura);
        terminar();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280411_(retratoAtual.textura(), -lado / 2, -lado / 2, lado, lado,
                0, 0, retratoAtual.lado(), retratoAtual.lado(),
                retratoAtual.lado(), retratoAtual.lado());
        g.m_280168_().m_85849_();
        g.m_280262_();
    }

    /** O jogador desenhado como no inventário, girado e tingido; a pose original volta ao fim. */
    private static void boneco(GuiGraphics g, Minecraft mc, int x, int y, int escala,
                               float cr, float cg, float cb, float t) {
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;

        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(-0.06981317f);
        pose.mul(camera);
        // Every rotation field that is overwritten below is saved first; the finally block puts
        // them all back, even if the render throws, so the real player's facing never keeps the
        // pose.
        float yBody = p.f_20883_;
        float yBodyO = p.f_20884_;
        float yRot = p.m_146908_();
        float xRot = p.m_146909_();
        float yHead = p.f_20885_;
        float yHeadO = p.f_20886_;
        // Oscillates 3 degrees either side of 152.
        float gira = 152f + (float) Math.sin(t * 2.2) * 3f;
        p.f_20883_ = gira;
        p.f_20884_ = gira;
        p.m_146922_(gira - 6f);
        p.m_146926_(0f);
        p.f_20885_ = gira - 6f;
        p.f_20886_ = gira - 6f;

        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0, 0, 150);
        RenderSystem.enableDepthTest();
        // Tints the model; black in the impact phase gives a silhouette.
        RenderSystem.setShaderColor(cr, cg, cb, 1f);
        try {
            PortraitRenderContext.run(() ->
                    InventoryScreen.m_280432_(g, x, y, escala, pose, camera, p));
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableDepthTest();
            g.m_280168_().m_85849_();
            p.f_20883_ = yBody;
            p.f_20884_ = yBodyO;
            p.m_146922_(yRot);
            p.m_146926_(xRot);
            p.f_20885_ = yHead;
            p.f_20886_ = yHeadO;
        }
        g.m_280262_();
    }

    // ---------- traço por tela cheia ----------

    private static void comecar() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // One shared static buffer: each comecar() must be closed by terminar() before the next
        // one. QUADS mode means every shape must emit vertices in multiples of four.
        buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    }

    private static void terminar() {
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void v(org.joml.Matrix4f matriz, float x, float y, int argb) {
        // The colour is ARGB; the unsigned shift keeps the alpha in 0 to 255.
        buffer.m_252986_(matriz, x, y, 0f)
                .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24))
                .m_5752_();
    }

    private static void retangulo(org.joml.Matrix4f matriz, float x0, float y0, float x1, float y1, int argb) {
        v(matriz, x0, y1, argb);
        v(matriz, x1, y1, argb);
        v(matriz, x1, y0, argb);
        v(matriz, x0, y0, argb);
    }

    /** Trapézio: a base embaixo, o topo em cima, cada um com a sua cor. */
    private static void painel(org.joml.Matrix4f matriz, float xBase0, float xBase1,
                               float xTopo0, float xTopo1, float topo, float base,
                               int cTopo, int cBase) {
        v(matriz, xBase0, base, cBase);
        v(matriz, xBase1, base, cBase);
        v(matriz, xTopo1, topo, cTopo);
        v(matriz, xTopo0, topo, cTopo);
    }

    /** Retângulo com dois cantos chanfrados, em três quads. */
    private static void chapa(org.joml.Matrix4f matriz, float x0, float y0, float x1, float y1,
                              float corte, int argb) {
        // Three quads: the body, then a triangle (a repeated vertex) that chamfers the top-left
        // corner, then a quad that chamfers the bottom-right corner.
        v(matriz, x0, y1, argb);
        v(matriz, x1 - corte, y1, argb);
        v(matriz, x1 - corte, y0, argb);
        v(matriz, x0 + corte, y0, argb);
        v(matriz, x0, y0 + corte, argb);
        v(matriz, x0, y1, argb);
        v(matriz, x0 + corte, y0, argb);
        v(matriz, x0 + corte, y0, argb);
        v(matriz, x1 - corte, y1, argb);
        v(matriz, x1, y1 - corte, argb);
        v(matriz, x1, y0, argb);
        v(matriz, x1 - corte, y0, argb);
    }

    private static void disco(org.joml.Matrix4f matriz, float cx, float cy, float r, int argb) {
        int n = 64;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            float x0 = cx + (float) Math.cos(a0) * r;
            float y0 = cy + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r;
            float y1 = cy + (float) Math.sin(a1) * r;
            // The centre is emitted twice, so each quad is one triangle slice of the disc.
            v(matriz, cx, cy, argb);
            v(matriz, x1, y1, argb);
            v(matriz, x0, y0, argb);
            v(matriz, cx, cy, argb);
        }
    }

    /** Aro de raio {@code r}, de {@code r - esp} a {@code r + esp}, em segmentos. */
    private static void anel(org.joml.Matrix4f matriz, float cx, float cy, float r, float esp, int argb) {
        int n = 96;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            v(matriz, cx + c0 * (r - esp), cy + s0 * (r - esp), argb);
            v(matriz, cx + c1 * (r - esp), cy + s1 * (r - esp), argb);
            v(matriz, cx + c1 * (r + esp), cy + s1 * (r + esp), argb);
            v(matriz, cx + c0 * (r + esp), cy + s0 * (r + esp), argb);
        }
    }

    /** Raios a partir do centro: a base na cor de dentro, as pontas na cor de fora. */
    private static void raios(GuiGraphics g, int w, int h, float giro, float r0,
                              int corDentro, int corFora, int n) {
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float r1 = (float) Math.hypot(w, h) * 0.6f;
        org.joml.Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();
        comecar();
        for (int i = 0; i < n; i++) {
            // The width comes from a fixed integer hash of the index, so each ray keeps the same
            // width every frame, from 0.14 to 0.34 of the angular step.
            float largura = 0.14f + 0.20f * ((((long) i * 2654435761L) >>> 7 & 0xFFL) / 255f);
            float a = giro + (float) (2 * Math.PI) * i / n;
            float d = largura * (float) (2 * Math.PI) / n;
            float c0 = Mth.m_14089_(a - d), s0 = Mth.m_14031_(a - d);
            float c1 = Mth.m_14089_(a + d), s1 = Mth.m_14031_(a + d);
            float ca = Mth.m_14089_(a), sa = Mth.m_14031_(a);
            // The inner vertex is repeated, so each quad collapses into a triangle that fans out
            // to the outer radius.
            v(matriz, cx + ca * r0, cy + sa * r0, corDentro);
            v(matriz, cx + c1 * r1, cy + s1 * r1, corFora);
            v(matriz, cx + c0 * r1, cy + s0 * r1, corFora);
            v(matriz, cx + ca * r0, cy + sa * r0, corDentro);
        }
        terminar();
    }

    private static int comA(int c, float alfa) {
        // Replaces the alpha, clamped to 0..1, and keeps the RGB.
        return (Math.round(Mth.m_14036_(alfa, 0f, 1f) * 255f) << 24) | (c & 0x00FFFFFF);
    }

    /**
     * Linear blend per channel, and the result is always opaque. For example, t = 0.5 is the
     * midpoint.
     */
    private static int mistura(int corA, int corB, float t) {
        int r = Math.round(((corA >> 16) & 0xFF) * (1f - t) + ((corB >> 16) & 0xFF) * t);
        int gr = Math.round(((corA >> 8) & 0xFF) * (1f - t) + ((corB >> 8) & 0xFF) * t);
        int bl = Math.round((corA & 0xFF) * (1f - t) + (corB & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (gr << 8) | bl;
    }

    /**
     * Cubic ease-out: fast at first, flat near 1. The entra() below is the matching ease-in.
     */
    private static float sai(float k) {
        float q = 1f - k;
        return 1f - q * q * q;
    }

    private static float entra(float k) {
        return k * k * k;
    }

}
