/*
 * Adds codex buttons on top of MissoesCodiceScreen, but only while that screen shows the
 * "rof_saga" saga, which is read from a private field by reflection. Post-render drawing saves the
 * clickable zones of the frame it drew. A high-priority mouse handler then matches left clicks
 * against those zones and opens CodiceTela, cancelling the click for the underlying screen. The
 * current screen, its saga result and its zones are static state, reset when a different screen is
 * first seen or when that screen closes. Any reflection or drawing error sets falhou, which
 * switches the hook off for the rest of the session.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.missoes.cliente.MissoesCodiceScreen;
import com.dragonminez.champions.missoes.cliente.MissoesPerfis;
import com.dragonminez.champions.sagamotor.cliente.TextoRacaCliente;
import com.dragonminez.champions.sagarof.cliente.codice.BotoesCodice;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseNova;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Desenha os botões do códice por cima da {@link MissoesCodiceScreen} quando ela mostra a
 * saga {@code rof_saga}, e abre a {@link CodiceTela} ao clicar num deles.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CodiceGancho {

    private CodiceGancho() {}

    private static Field saga;
    private static Screen vista;
    private static boolean daSaga;
    private static boolean falhou;

    /**
     * The result is cached per screen instance, so reflection runs once for each screen opened. A
     * new instance also discards the previous screen's zones.
     */
    private static boolean minha(Screen tela) {
        if (falhou || !(tela instanceof MissoesCodiceScreen) || RepriseNova.ligada()) {
            return false;
        }
        if (tela == vista) {
            return daSaga;
        }
        vista = tela;
        daSaga = false;
        zonas = List.of();
        try {
            // O id da saga só é acessível por reflexão.
            if (saga == null) {
                saga = MissoesCodiceScreen.class.getDeclaredField("sagaId");
                saga.setAccessible(true);
            }
            daSaga = "rof_saga".equals(saga.get(tela));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Failure is permanent: from then on minha returns false for every screen.
            falhou = true;
        }
        return daSaga;
    }

    /** Zonas clicáveis do último quadro desenhado. */
    private static List<Quadro.Zona> zonas = List.of();

    @SubscribeEvent
    public static void desenhar(ScreenEvent.Render.Post post) {
        Screen tela = post.getScreen();
        if (!minha(tela)) {
            return;
        }
        try {
            long agora = SagaUiCliente.agora();
            Quadro quadro = new Quadro(
                    new PincelGui(post.getGuiGraphics(), 1.0F, agora),
                    TextosJogo.JOGO,
                    tela.f_96543_,
                    tela.f_96544_,
                    post.getMouseX(),
                    post.getMouseY(),
                    agora - 10_000L,
                    agora,
                    SagaUiCliente.reduzido());
            SagaEstado estado = SagaUiCliente.ESTADO;
            int grauMax = 0;
            // grauMax stays 0 unless the staff view's race matches the player's current id. If
            // they match, it becomes the highest exam grade among its levels.
            if (estado.cajado().raca().equals(JogadorSaga.foto().id())) {
                for (CajadoVista.Nivel nv : estado.cajado().niveis()) {
                    grauMax = Math.max(grauMax, nv.exame().grau());
                }
            }
            BotoesCodice.desenhar(quadro, livre(tela), grauMax,
                    estado.reprise().estrelas(), estado.reprise().total());
            // Desenha acima do conteúdo da tela.
            post.getGuiGraphics().m_280168_().m_85836_();
            // The z offset of 420 draws the buttons above the screen's own content. The push and
            // pop bracket only the final flush.
            post.getGuiGraphics().m_280168_().m_252880_(0F, 0F, 420F);
            quadro.terminar();
            post.getGuiGraphics().m_280168_().m_85849_();
            // A snapshot is stored so the click handler reads a fixed list, even if another frame
            // is drawn in the meantime.
            zonas = List.copyOf(quadro.zonas);
        } catch (RuntimeException | LinkageError e) {
            // Drawing errors also disable the hook permanently and clear the zones, so nothing
            // stays clickable.
            falhou = true;
            zonas = List.of();
            LogUtils.getLogger().warn("[sf13] códice: {}", e.toString());
        }
    }

    /**
     * Espaço livre à esquerda do título centrado da saga, menos uma margem de 24 px;
     * 0 se o perfil da saga não existe.
     */
    private static int livre(Screen tela) {
        MissoesPerfis.Perfil perfil = MissoesPerfis.perfil("rof_saga");
        if (perfil == null) {
            return 0;
        }
        MutableComponent titulo = Component.m_237113_(
                Component.m_237110_("missoes.codice.titulo_saga",
                        TextosJogo.JOGO.t(TextoRacaCliente.chave(perfil.chaveNome()))
        ).getString().toUpperCase(Locale.ROOT)
        ).m_130948_(FightScreen.style());
        float escala = FightScreen.fit(titulo, 1.5F, tela.f_96543_ - 40);
        // Example: screen width 400, title width 120 and scale 1.0 give (400 - 120) / 2 = 140, and
        // 140 - 24 = 116. The fit limits the title to the screen width minus 40.
        return Math.round((tela.f_96543_ - Minecraft.m_91087_().f_91062_.m_92852_(titulo) * escala) / 2.0F) - 24;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clicou(ScreenEvent.MouseButtonPressed.Pre pre) {
        if (pre.getButton() != 0 || !minha(pre.getScreen())) {
            return;
        }
        Quadro.Zona zona = Quadro.em(zonas, pre.getMouseX(), pre.getMouseY());
        if (zona == null || !"cod_abrir".equals(zona.acao())) {
            return;
        }
        // SagaUiCliente.troca() runs before the new screen is set. The current screen is handed to
        // CodiceTela, along with the zone argument.
        SagaUiCliente.troca();
        Minecraft.m_91087_().m_91152_(new CodiceTela(pre.getScreen(), zona.arg()));
        // Cancelling stops the underlying codex screen from also handling this click.
        pre.setCanceled(true);
    }

    @SubscribeEvent
    public static void fechou(ScreenEvent.Closing fim) {
        // Only the screen being tracked resets the state. Forgetting it makes the next instance
        // run the saga check again.
        if (fim.getScreen() != vista) {
            return;
        }
        vista = null;
        zonas = List.of();
    }
}
