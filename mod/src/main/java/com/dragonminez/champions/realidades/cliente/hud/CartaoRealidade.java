package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.realidades.cliente.cena.CenasRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cartão de estado da realidade — TRANSIÇÃO (execução → próxima). Estado global
 * ({@link CartaoEstado}), desenho em {@link CartaoPintor}, som ao aparecer.
 * Chega por FX {@code CARTAO_REALIDADE} com o estado embutido.
 */
public final class CartaoRealidade {

    private CartaoRealidade() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {

        private Registro() {
        }

        @SubscribeEvent
        public static void registrarCartao(RegisterGuiOverlaysEvent event) {
            // Registered above every other overlay.
            event.registerAboveAll("realidades_cartao", CartaoRealidade::desenhar);
        }
    }

    /**
     * There is a single static slot: each new card replaces the previous one without queuing.
     */
    private static CartaoEstado atual;
    private static long criadoEm;
    /** Tocou o som nesta apresentação (rearma enquanto o cartão espera). */
    private static boolean tocou;
    /** Tempo máximo que o cartão espera enquanto a cena passa. */
    static final long ESPERA_MAX_MS = 10_000L;

    /** Chama quando chega o FX {@code CARTAO_REALIDADE}. */
    public static void fx(RealidadesFxS2C pacote) {
        if (pacote == null || FxTipo.de(pacote.tipo) != FxTipo.CARTAO_REALIDADE) return;
        // Any parsing failure drops this card silently, and the card already showing stays.
        try {
            Map<String, String> x = new HashMap<>();
            HudAvisos.ler(pacote.extraJson, x);
            // A missing or non-numeric pos becomes 0, which CartaoEstado.de replaces with the
            // catalog position or 1.
            int pos = (int) HudAvisos.num(x.get("pos"));
            // Either "true" or a positive number turns errante on.
            boolean errante = "true".equalsIgnoreCase(x.getOrDefault("errante", ""))
                    || HudAvisos.num(x.get("errante")) > 0;
            long agora = System.currentTimeMillis();
            long inicio = pacote.inicioMs > 0 ? RealidadesDados.local(pacote.inicioMs) : agora;
            // Evento velho começa visível, não do fim.
            inicio = Math.max(inicio, agora - 300L);
            CartaoEstado e = CartaoEstado.de(pacote.ref, pos, x.get("rota"), x.get("regra"),
                    x.get("chefe"), errante, inicio, pacote.duracaoMs);
            // A divergencia key in the payload wins even when empty. Only its absence falls back
            // to the HUD.
            e.divergencia = x.containsKey("divergencia") ? x.get("divergencia") : divergenciaDoHud();
            iniciar(e, agora);
        } catch (RuntimeException ignorado) {
        }
    }

    /** Abertura local do cartão. */
    public static void mostrar(String ref, int pos, String rota, String regra, boolean errante, long duracao) {
        long agora = System.currentTimeMillis();
        CartaoEstado e = CartaoEstado.de(ref, pos, rota, regra, "", errante, agora, duracao);
        e.divergencia = divergenciaDoHud();
        iniciar(e, agora);
    }

    private static String divergenciaDoHud() {
        HudEstado hud = RealidadesHud.E;
        return hud != null && hud.divergencia && hud.divergenciaId != null ? hud.divergenciaId : "";
    }

    /** Apaga o cartão atual. */
    public static void limpar() {
        atual = null;
        tocou = false;
    }

    /** Troca o cartão atual e rearma o som. */
    static void iniciar(CartaoEstado estado, long agora) {
        atual = estado;
        criadoEm = agora;
        tocou = false;
    }

    public static boolean ativo() {
        return atual != null;
    }

    /** Alimenta o pintor com o estado ao vivo. */
    static void desenhar(ForgeGui gui, GuiGraphics graficos, float ticksParciais, int largura, int altura) {
        CartaoEstado e = atual;
        if (e == null) return;
        try {
        Minecraft mc = Minecraft.m_91087_();
        long agora = System.currentTimeMillis();
        // With mc.f_91074_ null the card is discarded, not held.
        if (mc.f_91074_ == null) {
            limpar();
            return;
        }
        // Cena cinemática na tela → o cartão espera.
        boolean oculto = false;
        try {
            oculto = ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            oculto = oculto || CenasRl.emCena();
        } catch (RuntimeException | LinkageError ignorado) {
        }
        if (oculto) {
            // This is measured from criadoEm, not from inicio. Repeated postponing therefore
            // cannot stretch the total wait beyond 10 s.
            if (agora - criadoEm > ESPERA_MAX_MS) {
                limpar(); // tela travada não retém a apresentação para sempre
                return;
            }
            // Prende o relógio: o tempo de espera não come o tempo de exibição.
            if (agora > e.inicio) {
                e.inicio = agora;
                tocou = false; // rearma o som para tocar no reencontro
            }
            return;
        }
        // Expiry is checked before the future-start test. A future inicio makes agora - inicio
        // negative, so it never expires here.
        if (agora - e.inicio > e.dur) {
            limpar();
            return;
        }
        if (agora < e.inicio) return; // início futuro: aguarda, não descarta
        // F1, Tab aberto ou qualquer menu além do chat: o cartão aguarda (não some).
        boolean tab = false;
        try {
            tab = TabListGate.hidesHud();
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // Unlike the cinematic wait, F1, Tab and menus do not hold the clock. inicio is not moved,
        // so the card can expire while it is hidden.
        if (mc.f_91066_.f_92062_ || tab
                || (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen))) return;
        // The sound plays once per presentation. iniciar and the cinematic wait rearm it.
        if (!tocou) {
            tocou = true;
            SonsRl.tocar("cartao");
        }
        CartaoPintor.desenhar(new PincelRlGui(graficos, 1f, agora), TextosMc.INSTANCIA, e,
                largura, altura, agora);
        } catch (RuntimeException | LinkageError ignorado) {
            // Falha no desenho não derruba a tela.
        }
    }

}
