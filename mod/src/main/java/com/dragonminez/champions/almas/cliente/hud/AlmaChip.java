package com.dragonminez.champions.almas.cliente.hud;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.fx.AlmaSom;
import com.dragonminez.champions.almas.cliente.presenca.AlmasOpcoes;
import com.dragonminez.champions.almas.comum.AlmaCombateRegras;
import com.dragonminez.champions.almas.comum.AlmaRecusa;
import com.dragonminez.champions.almas.rede.AlmaChamadoS2C;
import com.dragonminez.champions.almas.rede.AlmaChamarC2S;
import com.dragonminez.champions.almas.rede.AlmaEstadoS2C;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O elo ao lado da barra da luta. O que ISSO guarda sao so TEMPOS relembrados a partir do
 * estado vindo do servidor, nunca a logica do que e permitido.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AlmaChip {

    public static final String AREA = "alma_elo";
    /** Cartao: area IRMA da do chip, erguida sobre ele. */
    public static final String AREA_CARTAO = "alma_cartao";
    public static final int PRIORIDADE = 72;
    static final int LADO = 28;
    /** Folga abaixo do chip e entre ele e o texto lateral. */
    static final int FOLGA = 2;
    static final int ALTURA_CARTAO = 26;

    private AlmaChip() {
    }

    private static AlmaEstadoS2C visto;

    private static long agora() {
        return System.currentTimeMillis();
    }

    private static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    private static Component txt(String s) {
        return Component.m_237113_(s).m_130948_(estilo());
    }

    // ===== Estado S2C lido em pulsos (tick): detecta transicoes uma vez ====================

    /** Fim da recarga: so regrava quando o server muda o valor. */
    private static long recargaFim;
    private static long recargaTotal;
    private static long suspiroFim;
    private static int contadorVisto;
    private static int sequencia;
    private static long pulsoEm;
    private static long chamadaEm;
    private static long cheiaEm;
    /** Carga da leitura anterior: define SE ficou cheia (a borda) - a autoridade e o server. */
    private static float cargaVista;

    /** O botao segurado gera eventos repetidos: 120ms entre DUAS chamadas, no cliente (a
     *  autoridade continua sendo o estado que chega do servidor). */
    private static long ultimoAperto;

    /** Ultima contagem de vinculos lida e quando ela mudou. */
    private static int vinculoVisto;
    private static long vinculoEm;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        // Only the END phase runs, so presses are read and sent once per client tick, after that
        // tick's state has landed.
        if (ev.phase != TickEvent.Phase.END) {
            return;
        }
        var mc = Minecraft.m_91087_();
        // With no player, visto is cleared so the next read is treated as the first one: timers
        // are rebuilt, but no sound, refusal card or link flash fires for stale changes.
        if (mc.f_91074_ == null) {
            visto = null;
            return;
        }
        ler();
        // Sem alma definida, o aperto e so consumido.
        while (KeyBinds.ALMA_CHAMAR.m_90859_()) {
            long t = agora();
            // Debounce on wall-clock time. Presses at 0, 50 and 130 ms send two calls, at 0 and
            // 130.
            if (t - ultimoAperto < 120L) {
                continue;
            }
            if (AlmasClienteEstado.estado.definicao().isEmpty()) {
                continue;
            }
            ultimoAperto = t;
            // Feedback IMEDIATO: o chip pulsa ja, sem esperar a resposta do servidor.
            pulsoEm = t;
            // Pre-increment: the first call sent carries 1. The server's reply echoes a sequence
            // that the speech lookup uses.
            NetworkHandler.sendToServer(new AlmaChamarC2S(++sequencia));
        }
    }

    private static void ler() {
        AlmaEstadoS2C e = AlmasClienteEstado.estado;
        // Compared by reference. Any new state object triggers a read, even if its values are
        // equal. The same object is never read twice.
        if (e == visto) {
            return;
        }
        long t = agora();
        // recargaFim is only restarted when the server's remaining time changes. A repeated
        // identical value must not push the end forward.
        boolean mudouRecarga = visto == null || e.recargaMs() != visto.recargaMs();
        if (mudouRecarga) {
            recargaFim = t + e.recargaMs();
            // A zero recharge keeps the previous total, so recargaTotal is never zero from here.
            // It only divides a still-running recharge.
            if (e.recargaMs() > 0) {
                recargaTotal = Math.max(1L, e.recargaMs());
            }
        }
        // Unlike the recharge, this end time is rebuilt on every new state.
        suspiroFim = t + e.suspiroMs();
        // Carga cheia: a borda (antes nao cheia, agora cheia) lida em PULSO - estado nao tem borda.
        // A autoridade continua sendo o server (foi ele que mandou a carga).
        if (AlmaCombateRegras.cheia(e.carga()) && !AlmaCombateRegras.cheia(cargaVista)) {
            cheiaEm = t;
            if (visto != null) {
                som("carga_cheia", 0.8F);
            }
        }
        cargaVista = e.carga();
        // Recusa nova: o contador de recusas mudou.
        int c = AlmaRecusa.contador(e.flags());
        // On the first read the counter is only recorded. Otherwise a login with a non-zero
        // counter would show a refusal card.
        if (visto != null && c != contadorVisto) {
            recusa(e);
        }
        contadorVisto = c;
        // Contagem de vinculos mudou.
        int v = AlmaRecusa.vinculos(e.flags());
        if (visto != null && v != vinculoVisto) {
            vinculoEm = t;
            som("vinculo", 0.7F);
        }
        vinculoVisto = v;
        visto = e;
    }

    // ===== Cartao de chamado ==============================================================

    private static String cartaoDef = "";
    private static String linha2Chave;
    /** Chave da fala escolhida quando o cartao aparece. Null = o golpe basta. */
    private static String cartaoFala;
    private static int cartaoCor;
    private static long cartaoEm;
    private static long cartaoDur;
    private static boolean cartaoRecusa;
    private static long tremerEm;

    private static void recusa(AlmaEstadoS2C e) {
        AlmaRecusa r = AlmaRecusa.de(e.flags());
        if (r == AlmaRecusa.NENHUMA) {
            return;
        }
        // O MESMO cartao, com vermelho e mensagem - a leitura do chamado e um so.
        cartaoDef = e.definicao();
        // Fixed red replaces the rarity colour. Draw code uses cartaoRecusa to swap which line
        // gets it.
        cartaoCor = 0xFFFF6B5E;
        linha2Chave = r.chave();
        cartaoFala = null;
        cartaoRecusa = true;
        cartaoEm = agora();
        // A refusal card lasts 1100 ms. The shake that starts with it lasts 260 ms.
        cartaoDur = 1100L;
        tremerEm = cartaoEm;
    }

    private static void som(String id, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            AlmaSom.tocar(id, mc.f_91074_.m_20182_(), volume, 1.0F, null);
        }
    }

    /** Chegou chamado (ACK com sucesso): chave derivada AQUI, com o id ja em maos. */
    public static void cartao(AlmaChamadoS2C p) {
        long t = agora();
        chamadaEm = t;
        cartaoDef = p.definicao();
        // The colour comes from the current client state's rarity, not from the packet.
        cartaoCor = 0xFF000000 | AlmaArte.cor(AlmasClienteEstado.estado.raridade());
        cartaoRecusa = false;
        // O momento vem do tipo do chamado; a fala so entra com as falas ligadas.
        String momento = p.tipo() == 1 ? "contra" : p.tipo() == 2 ? "suspiro" : "chamado";
        String fala = null;
        if (AlmasOpcoes.falas()) {
            // Any failure leaves fala null, so the card falls back to the move line.
            try {
                // Falha ao buscar a fala: o cartao mostra o golpe.
                fala = com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente.falas
                        .chave(p.definicao(), momento, p.sequencia());
            } catch (RuntimeException | LinkageError ignorava) {
            }
        }
        switch (momento) {
            case "contra" -> linha2Chave = "almas.contra.titulo";
            case "suspiro" -> linha2Chave = AlmasOpcoes.falas()
                    ? "almas.suspiro.fala."
                    + com.dragonminez.champions.almas.comum.AlmaFamilia.de(p.familia())
                    .name()
                    .toLowerCase(java.util.Locale.ROOT)
                    : "almas.suspiro.titulo";
            default -> linha2Chave = AlmaArte.chaveGolpe(p.definicao());
        }
        cartaoFala = fala;
        cartaoEm = t;
        // A plain call or counter with no speech lasts 1200 ms. A sigh, or any card with speech,
        // gets 2000 ms so the text swap at 500 ms stays readable.
        cartaoDur = fala == null && !"suspiro".equals(momento)
                ? 1200L : 2000L;
    }

    // ===== Layout =========================================================================

    /** Junto a barra, do lado direito dela. */
    public static OverlayPacking.Request pedido(int w, int h, OverlayPacking.Box hotbar,
                                                List<OverlayPacking.Request> antes) {
        AlmaEstadoS2C e = AlmasClienteEstado.estado;
        // Sem alma, nada para chamar: o elo some inteiro.
        if (e.definicao().isEmpty()) {
            return null;
        }
        // A largura depende do texto lateral (a tecla ou a recarga), logo da fonte.
        int largura = 30 + largAoLado(Minecraft.m_91087_().f_91062_);
        // Without a hotbar box the chip sits at a fixed offset right of screen centre.
        int x = hotbar != null ? hotbar.x() + hotbar.width() + 4 : w / 2 + 96;
        int y = h - LADO - FOLGA;
        // Clamped to a 4 px margin. With w=400 and largura=60, x=370 overflows and becomes 336.
        if (x + largura > w - 4) {
            x = Math.max(4, w - largura - 4);
        }
        return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, y, largura, LADO),
                PRIORIDADE);
    }

    private static int largAoLado(Font f) {
        int tecla = f.m_92852_(txt(tecla())) + 8;
        // Reserves the wider of the key name and "000 s", so the box width stays fixed while the
        // countdown changes digits.
        return Math.max(tecla, f.m_92852_(txt("000 s")) + 8);
    }

    private static String tecla() {
        return KeyBinds.ALMA_CHAMAR.m_90863_().getString().toUpperCase(java.util.Locale.ROOT);
    }

    // ===== Desenho =========================================================================

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post ev) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped with no player, with the HUD hidden by the game options, or with any screen open
        // other than chat.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !(mc.f_91080_ == null
                || mc.f_91080_ instanceof ChatScreen)) {
            return;
        }
        AlmaEstadoS2C e = AlmasClienteEstado.estado;
        // SEM alma, o elo nao existe.
        if (e.definicao().isEmpty()) {
            return;
        }
        // A failure in any HUD piece is logged at debug and only skips this frame's chip.
        try {
            if (TabListGate.hidesHud() || FightScreen.takingOver()
                    || ChampionsCinematicClientState.isLocalHudHidden()) {
                return;
            }
            OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
            // Null means the packer gave the chip no space this frame.
            if (slot == null) {
                return;
            }
            chip(ev.getGuiGraphics(), mc.f_91062_, slot, e);
            cartaoDesenhar(ev.getGuiGraphics(), mc.f_91062_, slot);
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().debug("[DMZ almas] chip: {}", falha.toString());
        }
    }

    private static void chip(GuiGraphics g, Font font, OverlayPacking.Box s, AlmaEstadoS2C e) {
        long t = agora();
        int x = s.x();
        int y = s.y();
        // Tremor curto na recusa, junto com o cartao vermelho.
        if (t - tremerEm < 260L) {
            // Decaying sine, at most 2 px and zero at 260 ms. At 130 ms the offset is
            // round(sin(11.7)·2·0.5) = -1.
            x += (int) Math.round(Math.sin((t - tremerEm) * 0.09) * 2.0
                    * (1.0 - (t - tremerEm) / 260.0));
        }
        int cor = 0xFF000000 | AlmaArte.cor(e.raridade());
        long resta = Math.max(0L, recargaFim - t);
        boolean recarga = resta > 0L;
        // A running recharge overrides a full charge. The chip is only ready once both allow it.
        boolean pronta = !recarga && AlmaCombateRegras.cheia(e.carga());
        long desdeChamada = t - chamadaEm;
        boolean chamada = desdeChamada < 1200L;

        // Brilho ATRAS do chip, desenhado antes do painel.
        if (chamada) {
            // The glow radius grows to 30 over the first 120 ms. Alpha fades from 0.55 to 0 at
            // 1200 ms.
            brilho(g, x + LADO / 2.0F, y + LADO / 2.0F, 30.0F * (float) Math.min(1.0,
                    desdeChamada / 120.0), cor,
                    (float) (0.55 * (1.0 - desdeChamada / 1200.0)));
        } else if (pronta) {
            // Pronta PULSA devagar (ciclo ~1s): "ha algo para chamar" em movimento.
            float pulso = 0.5F + 0.5F * (float) Math.sin(t * 0.006);
            brilho(g, x + LADO / 2.0F, y + LADO / 2.0F, 24.0F, cor,
                    0.16F + 0.16F * pulso);
        }
        ChampionsMenuTheme.plate(g, x, y, LADO, LADO, 2, 0xE6101822);
        // O retrato do id, escurecido enquanto nao esta pronta nem recem-chamada.
        AlmaArte.Retrato r = AlmaArte.retrato(e.definicao(), LADO - 4);
        float tinta = (pronta || chamada) ? 1.0F : 0.34F;
        // Escurecido, o retrato puxa um pouco para o azul; pronta ou chamada, cor cheia.
        RenderSystem.enableBlend();
        // When dim, blue is 0.34·1.15 ≈ 0.39 against 0.34 for red and green.
        g.m_280246_(tinta, tinta, (pronta || chamada) ? 1.0F : tinta * 1.15F, 1.0F);
        g.m_280411_(r.textura(), x + 2, y + 2, LADO - 4, LADO - 4, 0.0F, 0.0F,
                r.lado(), r.lado(), r.lado(), r.lado());
        // Reset so later textured draws are not tinted.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);

        // Borda PERIMETRAL de energia (1px): a carga SOBE no perimetro; a recarga corre numa
        // cor FIXA de "em uso".
        float anel = recarga ? 1.0F - ((float) resta / Math.max(1L, recargaTotal)) : e.carga();
        int corAnel = recarga ? 0xFF7E93A6
                : (pronta || chamada) ? cor
                  : ChampionsMenuTheme.mix(0xFF9FB4D8, cor, e.carga());
        anel(g, x, y, LADO, anel, corAnel);

        // Carga CHEIA: o contorno pisca um instante na cor do elo.
        long desdeCheia = t - cheiaEm;
        if (desdeCheia < 420L) {
            float k = 1.0F - desdeCheia / 420.0F;
            // The flash expands outward from 0 to 5 px while it fades.
            int ex = Math.round((1.0F - k) * 5.0F);
            contorno(g, x - ex, y - ex, LADO + ex * 2, ChampionsMenuTheme.alpha(cor, k));
        }
        // Vinculo novo: piscada dupla no contorno do chip.
        long desdeVinculo = t - vinculoEm;
        if (desdeVinculo < 400L) {
            float k = 1.0F - desdeVinculo / 400.0F;
            int ex = Math.round((1.0F - k) * 3.0F);
            contorno(g, x - ex, y - ex, LADO + ex * 2, ChampionsMenuTheme.alpha(0xFFFFD36B, k));
            contorno(g, x - ex + 1, y - ex + 1, LADO + ex * 2 - 2,
                    ChampionsMenuTheme.alpha(0xFFFFD36B, 0.6F * k));
        }

        // Aperto da tecla: contorno branco que some.
        long desdePulso = t - pulsoEm;
        if (desdePulso < 180L) {
            contorno(g, x - 1, y - 1, LADO + 2,
                    ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.7F * (1.0F - desdePulso / 180.0F)));
        }

        // O UNICO texto do chip, ao lado dele: segundos restantes enquanto a recarga corre;
        // o nome da tecla so quando pronta (carregando, a borda avisa - sem texto).
        String lateral = recarga ? ((resta + 999L) / 1000) + " s" : (pronta ? tecla() : null);
        if (lateral != null) {
            Component c = txt(lateral);
            int w = font.m_92852_(c) + 8;
            int bx = x + LADO + FOLGA;
            // Centres the 13 px plate on the chip: (28-13)/2 = 7.
            int by = y + (LADO - 13) / 2;
            ChampionsMenuTheme.plate(g, bx, by, w, 13, 2, 0xD8141D28);
            g.m_280614_(font, c, bx + 4, by + 3, recarga ? 0xFFB8C6D2 : 0xFFE4EDF3, false);
        }
    }

    /**
     * A ENERGIA perimetral: contorno de 1px pelos LADOS do chip, percorrido no sentido
     * horario a partir do canto superior esquerdo, com o comprimento total = fracao.
     */
    private static void anel(GuiGraphics g, int x, int y, int lado, float p, int cor) {
        p = Mth.m_14036_(p, 0.0F, 1.0F);
        if (p <= 0.0F) {
            return;
        }
        // Each side spans L px plus its end corner. For lado 28, L=27 and total=108, so p=0.5
        // gives 54: the full top and right sides.
        int L = lado - 1;        // extensao util de um lado
        int total = L * 4;
        int resto = Math.round(total * p);
        // Topo (esquerda -> direita).
        int a = Math.min(resto, L);
        // The +1 includes the end corner pixel. Each following side starts on that shared corner.
        g.m_280509_(x, y, x + a + 1, y + 1, cor);
        resto -= a;
        // Direita (cima -> baixo).
        if (resto > 0) {
            a = Math.min(resto, L);
            g.m_280509_(x + L, y, x + L + 1, y + a + 1, cor);
            resto -= a;
        }
        // Base (direita -> esquerda).
        if (resto > 0) {
            a = Math.min(resto, L);
            g.m_280509_(x + L - a, y + L, x + L + 1, y + L + 1, cor);
            resto -= a;
        }
        // Esquerda (baixo -> cima).
        if (resto > 0) {
            a = Math.min(resto, L);
            g.m_280509_(x, y + L - a, x + 1, y + L + 1, cor);
        }
    }

    /** Contorno oco de 1px (topo/base/laterais). */
    private static void contorno(GuiGraphics g, int x, int y, int lado, int cor) {
        g.m_280509_(x, y, x + lado, y + 1, cor);
        g.m_280509_(x, y + lado - 1, x + lado, y + lado, cor);
        g.m_280509_(x, y + 1, x + 1, y + lado - 1, cor);
        g.m_280509_(x + lado - 1, y + 1, x + lado, y + lado - 1, cor);
    }

    /** Disco suave via leque de vertices: centro na cor com alpha, borda transparente. */
    private static void brilho(GuiGraphics g, float cx, float cy, float r, int cor, float a) {
        // Near-invisible or empty discs are skipped, saving a draw.
        if (a <= 0.003F || r <= 0.0F) {
            return;
        }
        float cr = ((cor >> 16) & 0xFF) / 255.0F;
        float cg = ((cor >> 8) & 0xFF) / 255.0F;
        float cb = (cor & 0xFF) / 255.0F;
        org.joml.Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        b.m_252986_(m, cx, cy, 0.0F).m_85950_(cr, cg, cb, a).m_5752_();
        int n = 28;
        // 29 rim vertices from 2π back to 0. The first and last coincide, closing the fan. The rim
        // alpha is 0, so blending fades the disc to its edge.
        for (int i = n; i >= 0; i--) {
            double ang = Math.PI * 2.0 * i / n;
            b.m_252986_(m, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r, 0.0F)
                    .m_85950_(cr, cg, cb, 0.0F).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        // Blend is left off after the glow. The portrait draw re-enables it before use.
        RenderSystem.disableBlend();
    }

    // ===== O cartao de chamado =============================================================

    private static void cartaoDesenhar(GuiGraphics g, Font font, OverlayPacking.Box slot) {
        long t = agora();
        long u = t - cartaoEm;
        // cartaoEm 0 means no card has been shown since start.
        if (cartaoEm == 0L || u >= cartaoDur || cartaoDef == null) {
            return;
        }
        Component l1;
        Component l2;
        if (cartaoRecusa) {
            l1 = txt(AlmaArte.nome(cartaoDef));
            l2 = txt(I18n.m_118938_(linha2Chave));
        } else {
            // O NOME da alma vem sempre em cima; embaixo, passado meio segundo, a fala
            // (quando ha) toma o lugar da linha do momento.
            l1 = txt(AlmaArte.nome(cartaoDef));
            // After 500 ms the speech key, when present, replaces the moment line.
            String chave = (cartaoFala != null && u > 500L) ? cartaoFala : linha2Chave;
            // Chave sem traducao: cai no nome do golpe em vez da chave crua.
            l2 = txt(I18n.m_118936_(chave)
                    ? I18n.m_118938_(chave) : AlmaArte.golpe(cartaoDef));
        }
        int largura = LADO + Math.max(font.m_92852_(l1), font.m_92852_(l2)) + 6;
        // Acima do chip, sem empurrar nada.
        OverlayPacking.Box b = ChampionsOverlayFrame.placeLate(AREA_CARTAO, largura,
                ALTURA_CARTAO, slot.x(), slot.y() - ALTURA_CARTAO - 3);
        if (b == null) {
            return;
        }
        // Aparece deslizando (fade-in curto + sobe 6px) e some apagando (fade-out ~160ms).
        float entra = Mth.m_14036_(u / 90.0F, 0.0F, 1.0F);
        float sai = Mth.m_14036_((cartaoDur - u) / 160.0F, 0.0F, 1.0F);
        float a = Math.min(entra, sai);
        if (a <= 0.02F) {
            return;
        }
        int x = b.x();
        // Slides up from 6 px below during the fade-in.
        int y = b.y() + Math.round((1.0F - entra) * 6.0F);
        ChampionsMenuTheme.plate(g, x, y,
                b.width(), b.height(), 2,
                ChampionsMenuTheme.alpha(0xFF101822, 0.92F * a));
        // Listra da cor do id no topo (vermelha na recusa): a leitura da alma ANTES das palavras.
        g.m_280509_(x + 2, y, x + b.width(), y + 1,
                ChampionsMenuTheme.alpha(cartaoCor, a));
        AlmaArte.Retrato r = AlmaArte.retrato(cartaoDef, ALTURA_CARTAO - 4);
        RenderSystem.enableBlend();
        g.m_280246_(1.0F, 1.0F, 1.0F, a);
        g.m_280411_(r.textura(), x + 2, y + 2, ALTURA_CARTAO - 4, ALTURA_CARTAO - 4,
                0.0F, 0.0F, r.lado(), r.lado(), r.lado(), r.lado());
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        int tx = x + 2 + (ALTURA_CARTAO - 4) + 4;
        g.m_280614_(font, l1, tx, y + 4,
                ChampionsMenuTheme.alpha(
                        cartaoRecusa ? 0xFFB8C6D2 : cartaoCor, Math.max(0.1F, a)), false);
        g.m_280614_(font, l2, tx, y + 15,
                ChampionsMenuTheme.alpha(
                        cartaoRecusa ? cartaoCor : 0xFFE4EDF3, Math.max(0.1F, a)), false);
    }

    /**
     * One-line state dump for debugging, with remaining recharge clamped at 0.
     */
    public static String resumo() {
        AlmaEstadoS2C e = AlmasClienteEstado.estado;
        return "def=" + e.definicao() + " carga=" + e.carga() + " recarga="
                + Math.max(0L, recargaFim - agora()) + " recusa=" + AlmaRecusa.de(e.flags());
    }
}
