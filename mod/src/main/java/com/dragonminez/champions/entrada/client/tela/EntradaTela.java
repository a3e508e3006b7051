package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.common.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Base das telas de entrada pintadas num canvas escalado. Cuida do
 * mapeamento do mouse, do delta/tempo e da entrada suave (ease-out cubica).
 */
public abstract class EntradaTela extends Screen {

    /**
     * W and H are the gui size divided by k, so drawing code works in canvas coordinates.
     */
    protected int W, H;             // tamanho CANVAS (nao o gui real)
    protected float k = 1f;         // escala canvas -> pixel de gui
    /**
     * Starts off-canvas so nothing is hovered before the first render.
     */
    protected double mx = -99, my = -99; // mouse no canvas
    protected String hover;

    protected long abertaEm = Util.m_137550_();
    protected long ultimo = Util.m_137550_();
    protected float tf, dt;
    protected boolean reduzido;

    /** Animacoes de hover por elemento (lerp exponencial ate o alvo). */
    private final Map<String, Float> anims = new HashMap<>();

    protected EntradaTela(final Component titulo) {
        super(titulo);
    }

    /* ---------------- canvas ---------------- */

    /**
     * Escala da gui para o canvas de referencia 960x540: pelo maior dos eixos e
     * nunca abaixo de 1. Com a gui abaixo de 480x270, passa a escala fracionaria
     * pelo menor eixo, para a cena caber.
     */
    public static float canvas(final int gw, final int gh) {
        // A 1920x1080 gui gives k = 2 and a 960x540 canvas. A 1280x720 gui gives k ≈ 1.333 and the
        // same canvas.
        float k = Math.max(1f, Math.max(gw / 960f, gh / 540f));
        // Here the scale drops below 1. A 400x300 gui gives min(0.833, 1.111) = 0.833 and a
        // 480x360 canvas.
        if (gw < 480 || gh < 270) k = Math.min(gw / 480f, gh / 270f);
        return k;
    }

    /** Acessibilidade: reduzir movimento pela config do usuario; em falha, false. */
    public static boolean movimentoReduzido() {
        // Any runtime failure while reading the config falls back to full motion.
        try { return ConfigManager.getUserConfig().isChampionsReducedMotion(); }
        catch (final RuntimeException t) { return false; }
    }

    private void medir() {
        // Until the screen is attached, W, H and k keep their previous values.
        if (f_96541_ == null) return;
        final int gw = f_96541_.m_91268_().m_85445_(), gh = f_96541_.m_91268_().m_85446_();
        k = canvas(gw, gh);
        W = Math.round(gw / k);
        H = Math.round(gh / k);
    }

    @Override
    public boolean m_7043_() {
        return false; // nao pausa o jogo
    }

    @Override
    public void m_280273_(final GuiGraphics g) {
        /* sem fundo padrao: as telas pintam o proprio fundo */
    }

    @Override
    public final void m_88315_(final GuiGraphics g, final int mxi, final int myi, final float delta) {
        medir();
        final long t = Util.m_137550_();
        // Clamped to 0..0.05 s, so a backward clock step or a long stall cannot reverse or jump
        // the animations.
        dt = Math.min(0.05f, Math.max(0, t - ultimo) / 1000f);
        ultimo = t;
        tf = (t - abertaEm) / 1000f;
        reduzido = movimentoReduzido();
        mx = mxi / k;
        my = myi / k;
        // The push is paired with the pop in finally, so an exception in desenhar still leaves the
        // pose stack balanced.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(k, k, 1f);
        try {
            final EntradaPincel p = new EntradaPincel(g);
            p.reduzido = reduzido;
            // Computed before desenhar so hv sees this frame's target.
            hover = alvo(mx, my);
            desenhar(p, delta);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /* ---------------- template ---------------- */

    /** Pinta o conteudo no canvas (ja escalado). */
    protected abstract void desenhar(EntradaPincel p, float delta);

    /** id interativo sob o mouse (canvas px) ou null. Base do hover. */
    protected abstract String alvo(double x, double y);

    /** Clique primario sobre o id. true = consumido. */
    protected abstract boolean clicar(String id, double x, double y);

    @Override
    public boolean m_6375_(final double x, final double y, final int botao) {
        // Only the primary button goes through alvo and clicar. Other buttons take the default
        // path.
        if (botao != 0) return super.m_6375_(x, y, botao);
        // Re-measures so k matches the current window before mouse coordinates are mapped.
        medir();
        final String id = alvo(x / k, y / k);
        /* sem alvo, o clique nao e consumido */
        return id != null && clicar(id, x / k, y / k);
    }

    /* ---------------- animacao ---------------- */

    /** Hover eased (exp lerp 14/s). Reduzir movimento: salta ao alvo. Converge exato
     *  abaixo de 0.002. */
    protected float hv(final String id) {
        final float alvo = id.equals(hover) ? 1f : 0f;
        final float a = anims.getOrDefault(id, 0f);
        float v = reduzido ? alvo : a + (alvo - a) * (1f - (float) Math.exp(-dt * 14f));
        // Snaps within 0.002 so the value ends exactly at 0 or 1.
        if (Math.abs(v - alvo) < 0.002f) v = alvo;
        anims.put(id, v);
        return v;
    }

    /** ease-out cubica, ou fade suave (smoothstep) com movimento reduzido. */
    protected float entra(final float atraso) {
        if (reduzido) {
            final float x = Math.max(0f, Math.min(1f, (tf - atraso) / .25f));
            return x * x * (3f - 2f * x);
        }
        final float x = 1f - Math.max(0f, Math.min(1f, (tf - atraso) / .42f));
        return 1f - x * x * x; // ease-out cubic
    }

    /**
     * Entrada em camadas: desloca (dx,dy) e multiplica a opacidade pela
     * entrada {@code u} desta camada (0..1), roda o corpo no espaco deslocado
     * e devolve opacidade e pose ao final. Com movimento reduzido ignora o
     * deslocamento e so desvanece.
     */
    protected void desliza(final EntradaPincel p, final int dx, final int dy, final float u, final Runnable corpo) {
        // The push, pop and body are all skipped until the layer has started.
        if (u <= 0.001f) return; // camada invisivel: nada a pintar
        p.g.m_280168_().m_85836_();
        // The offset shrinks to zero as u reaches 1. With dx = -10, u = 0.5 shifts by -5.
        if (!reduzido) p.g.m_280168_().m_252880_(Math.round(dx * (1f - u)), Math.round(dy * (1f - u)), 0f);
        final float antes = p.op;
        // Multiplies rather than replaces, so nested desliza calls compound their opacity.
        p.op = antes * u;
        try {
            corpo.run();
        } finally {
            p.op = antes;
            p.g.m_280168_().m_85849_();
        }
    }

    /* ---------------- genericos ---------------- */

    public static void som(final String id, final float vol) {
        final SoundEvent e = BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("dragonminez", id));
        // An unregistered id plays nothing.
        if (e != null)
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(e, 1f, vol));
    }

    /** cabecalho padrao do bundle: emblema, marca e titulo em cima, e dica esc a
     *  direita. O titulo vem do chamador. */
    protected void cabecalho(final EntradaPincel p, final EntradaLayout.L Y, final String titulo) {
        desliza(p, -10, 0, entra(0f), () -> {
            p.emblema(Y.cabecalho.emblema, 1f);
            p.text(EntradaTextos.tr("marca"), Y.cabecalho.marca[0], Y.cabecalho.marca[1], EntradaPincel.alpha(-7024670, .95f), true);
            p.titulo(titulo, Y.cabecalho.titulo[0], Y.cabecalho.titulo[1] - 2, -1774093, 1f, 0, false);
        });
        p.textR(EntradaTextos.tr("esc"), W - Y.pad, Y.dicaTopoY, EntradaPincel.alpha(-7561812, .7f), false);
    }

    /** ESC -> som pip_menu (0.5) e o menu de pausa vanilla. */
    protected void abrirEsc() {
        som("pip_menu", .5f);
        if (f_96541_ != null) f_96541_.m_91152_(new PauseScreen(true));
    }

    @Override
    public boolean m_7933_(final int key, final int scan, final int mods) {
        // Key 256 goes to voltar and is consumed. Subclasses change the ESC action by overriding
        // voltar.
        if (key == 256) { voltar(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    /** Acao do ESC; por padrao abre o menu de pausa. */
    protected void voltar() {
        abrirEsc();
    }

    @Override
    public boolean m_6913_() {
        // Returning false keeps the base class from closing the screen itself, so ESC reaches only
        // voltar.
        return false; // o ESC e tratado em m_7933_
    }
}
