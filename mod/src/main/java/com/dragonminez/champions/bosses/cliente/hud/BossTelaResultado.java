package com.dragonminez.champions.bosses.cliente.hud;

import com.dbchampions.core.api.ui.UiItemStackCodec;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;

import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tela de resultado do boss: cartão centralizado sobre um véu escuro, com fade
 * de entrada e de saída.
 */
@OnlyIn(Dist.CLIENT)
public final class BossTelaResultado extends Screen {

    /** tamanho máximo do cartão, em px lógicos. */
    static final int W = 420, H = 260;
    /** segundos até a tela se fechar sozinha. */
    static final float FECHA_S = 12f;
    /** duração do fade de saída. */
    static final float SAIDA_S = 0.25f;

    /**
     * Captured when the screen object is built, so the fade-in and the auto-close timer count from
     * construction, not from the first frame drawn.
     */
    private final BossResultadoVisao r;
    private final BossHudPecas.DadosSala dados;
    private final long abriu = System.nanoTime();
    /** quando o fade de saída começou (0 = ainda aberta). */
    private long saiuNs;
    /** mundo em que a tela abriu; se ele mudar, a tela se fecha sozinha. */
    private final Object nivel = Minecraft.m_91087_().f_91073_;
    /** caches por id: decodifica uma vez, desenha em todo frame. */
    private final java.util.Map<String, ItemStack> itens = new java.util.HashMap<>();
    /**
     * Optional rather than null because computeIfAbsent stores nothing for a null result. Caching
     * Optional.empty() means a missing texture is looked up once, not every frame.
     */
    private final java.util.Map<String, java.util.Optional<ResourceLocation>> texturas = new java.util.HashMap<>();

    /** pinta os itens e prêmios pedidos pelas peças do cartão. */
    private final BossHudPecas.PintaItem pinta = new BossHudPecas.PintaItem() {
        @Override public void item(final Pincel p, final String id, final int x, final int y, final int tam) {
            pintarItem(p, id, x, y, tam);
        }
        @Override public void item(final Pincel p, final String id, final String path, final int x, final int y, final int tam) {
            pintarPremio(p, id, path, x, y, tam);
        }
    };

    /** A tela só lê o {@link BossResultadoVisao} já pronto. */
    BossTelaResultado(final BossResultadoVisao r,
                      final int frente,
                      final String semPremio,
                      final String titulo) {
        // The title key depends only on r.vitoria. All other card text comes from dados.
        super(Component.m_237115_(r.vitoria ? "bosses.hud.vitoria" : "bosses.hud.derrota"));
        this.r = r;
        this.dados = BossHudPintor.dadosSala(TextosMc.INSTANCIA, r,
                frente, titulo, tp(r.tp), semPremio);
    }

    /** TP formatado pela API; se ela falhar ou devolver vazio, fica o texto bruto. */
    private static String tp(final String bruto) {
        // Null or empty input gives "" without calling the formatting API.
        if (bruto == null || bruto.isEmpty()) return "";
        try {
            final String p = com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi.numFormat(bruto);
            return p == null || p.isEmpty() ? bruto : p;
        } catch (final RuntimeException | LinkageError e) {
            return bruto;
        }
    }

    /** Esc não fecha: o jogador fecha pelo botão ou Enter. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(final GuiGraphics g) {
        // Same two colours as the veil in m_88315_, but at full alpha with no fade applied.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x88050A10, 0xB0050A10);
    }

    private float decorrido() {
        // Monotonic nanoTime converted to seconds. For example, 1_500_000_000 ns gives 1.5.
        return (System.nanoTime() - abriu) / 1_000_000_000f;
    }

    /* ---- cartão centralizado ---- */

    private int cw() {
        // Leaves at least 8 px on each side. A 300 px wide window gives cw 284 and cx 8. A 1000 px
        // window gives 420 and 290.
        return Math.min(W, this.f_96543_ - 16);
    }

    private int ch() {
        return Math.min(H, this.f_96544_ - 16);
    }

    private int cx() {
        return (this.f_96543_ - cw()) / 2;
    }

    private int cy() {
        return (this.f_96544_ - ch()) / 2;
    }

    /** o mouse está sobre o botão de fechar (mesma posição que o pintor usa)? */
    private boolean sobre(final double mx, final double my) {
        final int bx = BossHudPecas.botaoX(cx(), cw()), by = BossHudPecas.botaoY(cy(), ch());
        // The 92x16 hit box must stay equal to the button size the painter draws at botaoX/botaoY.
        // The right and bottom edges are excluded.
        return mx >= bx && mx < bx + 92 && my >= by && my < by + 16;
    }

    /** inicia o fade de saída uma vez só; não fecha direto. */
    private void fechar() {
        // 0 marks "not leaving". Repeated calls from click, Enter or auto-close do not restart the
        // fade.
        if (this.saiuNs == 0L) this.saiuNs = System.nanoTime();
    }

    /** segundos desde que o fade de saída começou; 0 se ainda está aberta. */
    private float saida() {
        return this.saiuNs == 0L ? 0f : (System.nanoTime() - this.saiuNs) / 1_000_000_000f;
    }

    /** Fecha sozinha quando o tempo de leitura passou, a volta de cena está ativa
     * ou o mundo mudou. */
    static boolean fechaSozinha(final float decorrido, final boolean cenaVolta, final boolean mundoMudou) {
        // The comparison is strict, so at exactly FECHA_S the screen is still open.
        return decorrido > FECHA_S || cenaVolta || mundoMudou;
    }

    /**
     * Alfa da tela: sobe ao abrir e, depois de fechada, cai até 0 durante o fade
     * de saída.
     */
    static float alfa(final float decorrido, final float idadeSaida) {
        // The input reaches 1 at 0.3 s after opening.
        final float sobe = BossHudTexto.sai(decorrido / 0.3f);
        // Clamped to 0..1. For example, idadeSaida 0.125 gives sai 0.5 and halves the alpha.
        final float sai = java.lang.Math.max(0f, java.lang.Math.min(1f, idadeSaida / SAIDA_S));
        return sobe * (1f - sai);
    }

    @Override
    public void m_86600_() {
        final Minecraft mc = Minecraft.m_91087_();
        // Checked only while not leaving yet. The world is compared by reference against the one
        // captured at construction.
        if (this.saiuNs == 0L && fechaSozinha(decorrido(), com.dragonminez.champions.bosses.cliente.fx.abismo.VoltaCena.ativa(), mc.f_91073_ != this.nivel)) {
            fechar();
        }
        // The screen really closes only after the fade-out has run for SAIDA_S (0.25 s).
        if (this.saiuNs != 0L && saida() >= SAIDA_S) this.m_7379_(); // fade terminou -> fecha de vez
    }

    /** clique esquerdo no botão inicia o fade de saída. */
    @Override
    public boolean m_6375_(final double mx, final double my, final int btn) {
        if (btn == 0 && sobre(mx, my)) {
            fechar();
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    /** multiplica o alfa de uma cor ARGB por {@code m} (limitado a 0..1). */
    static int escurece(final int argb, final float m) {
        // Only the alpha byte changes and RGB is kept. For example, 0x88 (136) with m 0.5 rounds
        // to 68 (0x44).
        final int a = java.lang.Math.round(((argb >>> 24) & 0xFF) * java.lang.Math.max(0f, java.lang.Math.min(1f, m)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Enter também inicia o fade de saída. */
    @Override
    public boolean m_7933_(final int key, final int sc, final int mo) {
        // GLFW key codes for Enter and keypad Enter.
        if (key == 257 /* ENTER */ || key == 335 /* KP_ENTER */) {
            fechar();
            return true;
        }
        return super.m_7933_(key, sc, mo);
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mx, final int my, final float pt) {
        /* o mesmo alfa controla o véu e o cartão */
        final float al = alfa(decorrido(), saida());
        // The veil fades with the same alpha as the card, so both appear and vanish together.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_,
                escurece(0x88050A10, al), escurece(0xB0050A10, al));
        final int cx = cx(), cw = cw(), ch = ch();
        /* o cartão desliza para baixo enquanto entra ou sai */
        final int desl = Math.round((1f - al) * 10f);
        final BossHudPincelJogo p = new BossHudPincelJogo(g, System.currentTimeMillis());
        // The fourth-from-last argument runs from 1 at opening down to 0 at FECHA_S.
        p.comAlfa(al, () -> BossHudPecas.resultadoSala(p, cx, cy() + desl, cw, ch, dados,
                1f - decorrido() / FECHA_S, sobre(mx, my) ? 1f : 0f, pinta));
        g.m_280262_();
    }

    /**
     * Prêmio com textura própria: desenha a textura se ela existir; senão cai no
     * item codificado.
     */
    private void pintarPremio(final Pincel pincel, final String itemB64, final String path, final int x, final int y, final int tam) {
        final String id = BossHudPecas.texturaDoPremio(path);
        // A texture needs the real GuiGraphics, so any other Pincel goes straight to the item
        // fallback.
        if (!id.isEmpty() && pincel instanceof BossHudPincelJogo p) {
            final ResourceLocation rl = texturas.computeIfAbsent(id, BossTelaResultado::textura).orElse(null);
            if (rl != null) {
                final GuiGraphics g = p.p.g;
                // Flushes pending draws before the shader colour changes, so earlier batches are
                // not tinted.
                g.m_280262_();
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                g.m_280246_(1f, 1f, 1f, Math.max(0f, Math.min(1f, p.alfa())));
                g.m_280163_(rl, x, y, 0, 0, tam, tam, tam, tam);
                // Resets the colour so later draws are not faded by this prize's alpha.
                g.m_280246_(1f, 1f, 1f, 1f);
                return;
            }
        }
        pintarItem(pincel, itemB64, x, y, tam);
    }

    /** id válido cuja textura existe nos recursos, ou vazio. */
    private static java.util.Optional<ResourceLocation> textura(final String id) {
        try {
            final ResourceLocation rl = ResourceLocation.m_135820_(id);
            // The result is cached per id for the life of the screen. Resources that appear later
            // are not seen until a new screen opens.
            return rl != null && Minecraft.m_91087_().m_91098_().m_213713_(rl).isPresent()
                    ? java.util.Optional.of(rl) : java.util.Optional.empty();
        } catch (final RuntimeException e) {
            return java.util.Optional.empty();
        }
    }

    /** desenha o item real no tamanho pedido; nada se não houver item. */
    private void pintarItem(final Pincel pincel, final String itemB64, final int x, final int y, final int tam) {
        if (!(pincel instanceof BossHudPincelJogo p)) return;
        // Null is mapped to "" because iten calls isEmpty on its argument. An empty stack is then
        // cached.
        final ItemStack stack = itens.computeIfAbsent(itemB64 == null ? "" : itemB64,
                BossTelaResultado::iten);
        if (stack.m_41619_()) return;
        final GuiGraphics g = p.p.g;
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Items render at 16 px. The scale maps this to tam, so tam 32 gives 2x.
        g.m_280168_().m_85841_(tam / 16f, tam / 16f, 1f);
        g.m_280480_(stack, 0, 0);
        // Pops the push made above, so the pose stack stays balanced for the rest of the frame.
        g.m_280168_().m_85849_();
    }

    /**
     * Decodifica o item do prêmio: base64 do ItemStack ou
     * {@code registry:<id>}; id inválido ou erro -> vazio.
     */
    private static ItemStack iten(final String id) {
        if (id.isEmpty()) return ItemStack.f_41583_;
        try {
            if (id.startsWith("registry:")) {
                // Only the text after the "registry:" prefix is parsed as a ResourceLocation.
                final ResourceLocation rl = ResourceLocation.m_135820_(id.substring("registry:".length()));
                final Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
                return item == null ? ItemStack.f_41583_ : new ItemStack(item);
            }
            // Anything else is treated as base64. Invalid base64 throws IllegalArgumentException,
            // which the catch below turns into an empty stack.
            return UiItemStackCodec.decode(Base64.getDecoder().decode(id));
        } catch (final RuntimeException | LinkageError e) {
            return ItemStack.f_41583_;
        }
    }

    /** pausa o jogo enquanto aberta. */
    @Override
    public boolean m_6913_() {
        return true;
    }

    public BossResultadoVisao resultado() {
        return r;
    }

    /** algum resultado de boss está na tela? */
    public static boolean aberta() {
        return Minecraft.m_91087_().f_91080_ instanceof BossTelaResultado;
    }
}
