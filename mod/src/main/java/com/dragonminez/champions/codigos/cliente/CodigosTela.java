/*
 * Codes screen that keeps no logic of its own: state and timing live in CodigosTelaEstado, and
 * drawing lives in CodigosPintor. Each frame it advances the state, sends any automatic request,
 * and drains state events into sounds and network requests. It then closes if the state says so;
 * otherwise it draws and keeps the returned Layout for hit testing. Keyboard and mouse input go to
 * state methods, and a running animation first gets the chance to be skipped. Item icons go
 * through two caches, one for server texture paths checked against local resources and one for
 * decoded items.
 */
package com.dragonminez.champions.codigos.cliente;

import com.dbchampions.core.api.ui.UiItemStackCodec;
import com.dragonminez.champions.codigos.rede.CodigosRede;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * A tela de códigos, com duas abas: RESGATAR e HISTÓRICO.
 *
 * <p>Sem pausa.
 */
@OnlyIn(Dist.CLIENT)
public final class CodigosTela extends Screen {
    /**
     * The only state holder. CodigosCliente reaches it through resultado and historico.
     */
    private final CodigosTelaEstado e;
    // Geometria de captura (clique, scroll, ícones): a mesma conta do pintor.
    private CodigosPintor.Layout l;

    // Cache das texturas por caminho vindo do servidor.
    private final Map<String, Optional<ResourceLocation>> texturas = new HashMap<>();
    // Cache dos itens decodificados.
    private final Map<String, net.minecraft.world.item.ItemStack> itens = new HashMap<>();
    /**
     * Counts CARTAO events since the last SUCESSO and raises each card's pitch.
     */
    private int cartoes;

    CodigosTela(String codigo, CodigosVisao.Resultado resultado, int pendentes, boolean ativo) {
        super(Component.m_237115_("codigos.tela.titulo"));
        long agora = Util.m_137550_();
        this.e = new CodigosTelaEstado(agora);
        this.e.pendentes = pendentes;
        this.e.ativo = ativo;
        // If the config cannot be read, the screen falls back to full motion instead of failing to
        // open.
        try {
            this.e.reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError e) {
            this.e.reduzido = false;
        }
        // A typed code wins over a stored redemption. CodigosCliente.abrir has already cleared
        // guardado, so the stored one is then dropped.
        if (codigo != null && !codigo.isEmpty()) {
            this.e.preencher(codigo, agora);
        } else if (resultado != null && resultado.resgate != null) {
            // Resgate guardado: abre já com ele revelado.
            this.e.revelar(resultado.resgate, true, agora);
        }
    }

    CodigosTelaEstado estado() {
        return e;
    }

    boolean escondeHud() {
        return e.escondeHud(Util.m_137550_());
    }

    /**
     * A resposta que chega. {@code true} quando a tela é dona dela; nesse caso
     * nada deve ser guardado.
     */
    boolean resultado(CodigosVisao.Resultado resultado) {
        // The phase is read before recebeu changes it. The screen owns the reply if it was waiting
        // in CONFERINDO, or if the reply left it in SUCESSO showing this same resgate object
        // (reference comparison).
        CodigosTelaEstado.Fase fase = e.fase;
        e.recebeu(resultado, Util.m_137550_());
        return fase == CodigosTelaEstado.Fase.CONFERINDO
                || e.fase == CodigosTelaEstado.Fase.SUCESSO && e.resgate == resultado.resgate;
    }

    void historico(CodigosVisao.Historico historico) {
        e.recebeuHistorico(historico, Util.m_137550_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        long agora = Util.m_137550_();
        // passo runs first, so the automatic request, the events and the closing check all see
        // this frame's time.
        e.passo(agora);
        // Código pendente de envio automático.
        String autoBruta = e.pedidoAutomatico();
        // Uses request type 0, the same type enviar uses for a manual send.
        if (autoBruta != null) {
            CodigosRede.pedir(0, autoBruta);
        }
        // Sons e pedidos gerados pelo estado.
        eventos();

        // The closing check comes before drawing, so the closing frame is not drawn and l keeps
        // its last value.
        if (e.fechou(agora)) {
            Minecraft.m_91087_().m_91152_(null);
            return;
        }

        // The layout is rebuilt every frame from the screen size and the window scale. Clicks and
        // scrolling always test against the latest frame.
        l = CodigosPintor.desenhar(new PincelGui(g, 1f, agora),
                TextosMc.INSTANCIA, e, f_96543_, f_96544_,
                Minecraft.m_91087_().m_91268_().m_85449_(), mx, my, agora, this::icone);
        g.m_280262_();
    }

    private static void som(net.minecraft.sounds.SoundEvent evento, float tom, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(evento, tom, volume));
    }

    /** Ícone do item: textura fora do namespace dragonminez, item decodificado
     *  ou, na falta deles, o ícone padrão. */
    private void icone(Pincel pn, CodigosVisao.Item it, int x, int y, int tam) {
        if (pn instanceof PincelGui pg) {
            // When a path fails, tex is cleared on the item itself, so later frames skip straight
            // to the encoded item or the default icon.
            if (!it.tex.isEmpty()) {
                ResourceLocation res = texturas.computeIfAbsent(
                        it.tex, CodigosTela::textura).orElse(null);
                if (res == null) {
                    it.tex = "";  // textura inválida: não tenta de novo
                } else if (!"dragonminez".equals(res.m_135827_())) {
                    blit(pg, res, x, y, tam);
                    return;
                }
            }
            // Item codificado: desenha o ItemStack; vazio cai no padrão abaixo.
            if (it.tex.isEmpty() && !it.enc.isEmpty()) {
                net.minecraft.world.item.ItemStack stack = itens.computeIfAbsent(
                        it.enc, CodigosTela::decodificar);
                if (!stack.m_41619_()) {
                    net.minecraft.client.gui.GuiGraphics gfx = pg.g;
                    gfx.m_280262_();
                    // This push is matched by the pop after drawing, so the translate and scale do
                    // not leak into later drawing.
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(x, y, 0);
                    // Items draw at 16 pixels, so scaling by tam/16 fits them to the slot. For
                    // example, tam 24 gives a scale of 1.5.
                    float f = tam / 16f;
                    gfx.m_280168_().m_85841_(f, f, 1f);
                    gfx.m_280480_(stack, 0, 0);
                    gfx.m_280168_().m_85849_();
                    return;
                }
            }
        }
        CodigosPintor.iconePadrao(pn, it, x, y, tam);
    }

    private static void blit(PincelGui pg, ResourceLocation res, int x, int y, int tam) {
        GuiGraphics g = pg.g;
        g.m_280262_();
        RenderSystem.enableBlend();
        // The brush alpha is clamped to the 0..1 range. The colour is reset to opaque white
        // afterwards so later draws are not tinted.
        g.m_280246_(1f, 1f, 1f, Math.max(0f, Math.min(1f, pg.alfa())));
        g.m_280163_(res, x, y, 0f, 0f, tam, tam, tam, tam);
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /**
     * Textura vinda do servidor, aceita só se for um .png de recurso local já
     * existente.
     */
    private static Optional<ResourceLocation> textura(String s) {
        // Overlong strings and any ".." are rejected before the pattern check.
        if (s.length() > 200 || s.contains("..")) {
            return Optional.empty();
        }
        if (s.indexOf(':') < 0) {
            // Sem namespace: usa o do mod.
            s = "dragonminez:" + s;
        }
        // The namespace allows lowercase letters, digits and _ . -, the path also allows /, and
        // the string must end in .png. For example, "ui/x.png" becomes "dragonminez:ui/x.png" and
        // passes, while "Ui/X.PNG" fails.
        if (!s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+\\.png")) {
            return Optional.empty();
        }
        ResourceLocation res = ResourceLocation.m_135820_(s);
        try {
            // A path is accepted only if the m_213713_ lookup finds the resource. Exceptions from
            // the lookup count as missing.
            return res != null
                    && Minecraft.m_91087_().m_91098_().m_213713_(res).isPresent()
                    ? Optional.of(res) : Optional.empty();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Item codificado: "registry:<id>" ou ItemStack em Base64. */
    private static net.minecraft.world.item.ItemStack decodificar(String enc) {
        try {
            if (enc.startsWith("registry:")) {
                // substring(9) removes the nine-character "registry:" prefix.
                ResourceLocation rl = ResourceLocation.m_135820_(enc.substring(9));
                net.minecraft.world.item.Item item = rl == null ? null
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
                // An unknown id gives the empty stack, which icone replaces with the default icon.
                return item == null ? net.minecraft.world.item.ItemStack.f_41583_
                        : new net.minecraft.world.item.ItemStack(item);
            }
            // Any string without the prefix is treated as Base64. Bad Base64 throws
            // IllegalArgumentException, a RuntimeException, so it also yields the empty stack.
            return UiItemStackCodec.decode(java.util.Base64.getDecoder().decode(enc));
        } catch (RuntimeException | LinkageError e) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
    }

    public static boolean aberta() {
        return Minecraft.m_91087_().f_91080_ instanceof CodigosTela;
    }

    private void eventos() {
        for (CodigosTelaEstado.Evento ev : e.drenarEventos()) {
            switch (ev) {
                // The key click pitch cycles through four steps by text length. For example,
                // length 5 gives 1.55 + 1 × 0.03 = 1.58.
                case TECLA -> som(MainSounds.PIP_MENU.get(), 1.55f + e.texto().length() % 4 * 0.03f, 0.16f);
                case ENVIAR -> som(MainSounds.UI_MENU_SWITCH.get(), 1.15f, 0.6f);
                case ERRO -> som(MainSounds.PIP_MENU.get(), 0.55f, 0.6f);
                case SUCESSO -> {
                    cartoes = 0;
                    som(MainSounds.CONFIRM_MENU.get(), 1f, 0.8f);
                    if (!e.reduzido) {
                        som(MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), 1.25f, 0.3f);
                    }
                }
                case CARTAO -> {
                    // O tom sobe a cada cartão, até o 11º.
                    som(MainSounds.PIP_MENU.get(), 1f + Math.min(11, cartoes++) * 0.07f, 0.45f);
                }
                case ABA -> som(MainSounds.UI_MENU_SWITCH.get(), 1f, 0.5f);
                // History is requested as type 1, and the receive action below as type 2.
                case PEDIR_HISTORICO -> CodigosRede.pedir(1, "");
                case RECEBER -> {
                    som(MainSounds.UI_MENU_SWITCH.get(), 1.1f, 0.5f);
                    CodigosRede.pedir(2, "");
                }
            }
        }
    }

    /**
     * State methods return null when nothing should be sent, and that null is dropped here.
     */
    private void enviar(String bruta) {
        if (bruta != null) {
            CodigosRede.pedir(0, bruta);
        }
    }

    @Override
    public boolean m_5534_(char chr, int modifiers) {
        long agora = Util.m_137550_();
        // pular is tried first, as in the key handler, so a character typed during an animation
        // only ends the animation.
        if (e.pular(agora)) {
            return true;
        }
        if (e.podeDigitar()) {
            e.digitar(String.valueOf(chr), agora);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int code, int scan, int modifiers) {
        long agora = Util.m_137550_();
        // Escape goes through the state rather than closing directly. The screen is removed only
        // when fechou reports it during rendering.
        if (code == GLFW.GLFW_KEY_ESCAPE) {
            e.fechar(agora);
            return true;
        }
        // Animação em curso: a tecla só a pula.
        if (e.pular(agora)) {
            return true;
        }
        boolean ctrl = Screen.m_96637_();
        switch (code) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // On the redeem tab outside SUCESSO, Enter submits the field when focus is hidden
                // or on the field. Otherwise it activates the focused element.
                if (e.aba == CodigosTelaEstado.Aba.RESGATAR
                        && e.fase != CodigosTelaEstado.Fase.SUCESSO
                        && (!e.focoVisivel || e.foco == CodigosTelaEstado.Foco.CAMPO)) {
                    enviar(e.enviar(agora));
                } else {
                    enviar(e.ativar(agora));
                }
                return true;
            }
            case GLFW.GLFW_KEY_SPACE -> {
                // Fora do campo, espaço ativa o que estiver em foco.
                if (e.focoVisivel && e.foco != CodigosTelaEstado.Foco.CAMPO) {
                    enviar(e.ativar(agora));
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_TAB -> {
                e.tab(Screen.m_96638_());
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                e.apagar(ctrl, agora);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                // Delete calls apagar with the same flag that Ctrl gives to Backspace.
                e.apagar(true, agora);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                e.irPara(CodigosTelaEstado.Aba.HISTORICO, agora);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                e.irPara(CodigosTelaEstado.Aba.RESGATAR, agora);
                return true;
            }
            // Rolagem do histórico: setas, PgUp/PgDn, Home/End.
            case GLFW.GLFW_KEY_DOWN -> { rolar(28); return true; }
            case GLFW.GLFW_KEY_UP -> { rolar(-28); return true; }
            case GLFW.GLFW_KEY_PAGE_UP -> { rolar(-112); return true; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { rolar(112); return true; }
            case GLFW.GLFW_KEY_HOME -> { rolar(-1_000_000); return true; }
            case GLFW.GLFW_KEY_END -> { rolar(1_000_000); return true; }
            default -> {
                if (Screen.m_96630_(code)) {
                    String clip = Minecraft.m_91087_().f_91068_.m_90876_();
                    // Cola no máximo 256 caracteres.
                    if (e.podeDigitar() && clip != null) {
                        // Clipboard text is cut to its first 256 characters before digitar
                        // receives it.
                        e.digitar(clip.length() > 256 ? clip.substring(0, 256) : clip, agora);
                    }
                    return true;
                }
                if (Screen.m_96634_(code)) {
                    e.selecionarTudo();
                    return true;
                }
                return true;
            }
        }
    }

    private void rolar(float px) {
        // Scrolling applies only on the history tab and only after a layout exists.
        if (e.aba == CodigosTelaEstado.Aba.HISTORICO && l != null) {
            e.rolar(px, l.rolagemMax);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        long agora = Util.m_137550_();
        // Any click hides the keyboard focus. After that, Enter on the redeem tab submits the
        // field again.
        e.focoVisivel = false;
        // Non-left buttons, and clicks before the first frame, are consumed without doing
        // anything.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || l == null) {
            return true;
        }
        // Mouse positions are divided by the layout scale. For example, with escala 2 a click at
        // 200,100 is tested at 100,50.
        double x = mx / l.escala;
        double y = my / l.escala;
        // Clique durante a animação só a pula.
        if (e.pular(agora)) {
            return true;
        }
        // Close, the tabs and the receive button are checked before the tab-specific targets, so
        // they work on either tab.
        if (l.fechar.tem(x, y)) {
            e.fechar(agora);
            return true;
        }
        if (l.abaResgatar.tem(x, y)) {
            e.irPara(CodigosTelaEstado.Aba.RESGATAR, agora);
            return true;
        }
        if (l.abaHistorico.tem(x, y)) {
            e.irPara(CodigosTelaEstado.Aba.HISTORICO, agora);
            return true;
        }
        if (l.receber.tem(x, y)) {
            e.receber(agora);
            return true;
        }
        if (e.aba != CodigosTelaEstado.Aba.RESGATAR) {
            return true;
        }
        if (e.fase == CodigosTelaEstado.Fase.SUCESSO) {
            // Após o sucesso: o primeiro botão resgata outro, o segundo fecha.
            if (l.botao.tem(x, y)) {
                e.outro(agora);
            } else if (l.botao2.tem(x, y)) {
                e.fechar(agora);
            }
            return true;
        }
        // Clicking the field only focuses it; only the button sends.
        if (l.campo.tem(x, y)) {
            e.foco = CodigosTelaEstado.Foco.CAMPO;
            return true;
        }
        if (l.botao.tem(x, y)) {
            enviar(e.enviar(agora));
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double amountY) {
        // The wheel amount is negated and scaled by 28. An amountY of 1.0 scrolls by -28, the same
        // as the Up arrow.
        rolar((float) (-amountY * 28.0));
        return true;
    }
}
