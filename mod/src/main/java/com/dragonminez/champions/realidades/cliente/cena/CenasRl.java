/*
 * Runs the client side of the Realidades cinematics. FX packets from the server reach fx, which
 * picks a script from Catalogo and fills a Sessao.Contexto with route, reality, boss and dialogue
 * keys. It then chooses a stage (lab markers, arena markers or a portable stage) and starts the
 * script as the single main session or as one of at most three loose sessions. Each client tick
 * advances those sessions, the shared Estilhaco, one scheduled step, two screen veils and the
 * communicator, and ends subida scenes once the subida is left. Render and input handlers read the
 * same static state to draw actors, world effects and the overlay, and to hide players, HUD, name
 * tags and loading screens; limparTudo resets that state.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.realidades.cliente.tela.RealidadesTela;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Cinemáticas das Realidades no cliente: recebe os {@link FxTipo} do servidor,
 * monta as sessões de roteiro e cuida do tique, do desenho e das telas delas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenasRl {

    /**
     * The class holds only static state and event handlers, so it is never instantiated.
     */
    private CenasRl() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/RealidadesCenas");

    /**
     * Chave na JVM: {@code -Ddragonminez.champions.realidadesCenas=false}
     * desliga as cinemáticas.
     */
    static final boolean LIGADA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.realidadesCenas", "true").trim());

    /** Clipes de animação registrados no arranque. */
    static final String[] CLIPES = {
            "animations/entity/bossfight/gt.animation.json",
            "animations/entity/bossfight/vitrines.animation.json",
            "animations/entity/bossfight/classico_a.animation.json",
            "animations/entity/bossfight/filmes_a.animation.json",
            "animations/entity/bossfight/boo.animation.json",
            "animations/entity/bossfight/cell.animation.json",
            "animations/entity/bossfight/saiyajin.animation.json",
            "animations/entity/bossfight/freeza.animation.json",
            "animations/entity/bossfight/buu2.animation.json",
            "animations/entity/bossfight/majin.animation.json"};

    /** Efeito do Estilhaço, único e compartilhado por todas as cinemáticas. */
    static final Estilhaco EST = new Estilhaco();

    /** Contexto usado para desenhar o Estilhaço quando não há sessão principal. */
    private static final TelaCena.Ctx CTX_SEGURA = new TelaCena.Ctx();

    /**
     * A single GUI brush is reused by every draw. desenharTela starts it each frame, tunel, nexo
     * and nexoDe load route photos into slots 1 to 14 and the destination into slot 15, and a
     * failed draw releases it.
     */
    private static final PincelCenaGui PINCEL = new PincelCenaGui();
    /** Última falha vista no desenho, avisada uma vez para cada tipo de falha. */
    private static String ultimoErroTela = "";

    /** Cinemática principal em curso. */
    static Sessao principal;
    /** Cinemáticas que rodam soltas atrás da batalha. */
    static final List<Sessao> SOLTAS = new ArrayList<>();
    /** Ids das entidades usadas como atores de cinemática (rótulo escondido). */
    private static final Set<Integer> ATORES = new HashSet<>();

    /**
     * Shift state from the previous tick, so a held key skips a scene only once, on the tick the
     * key goes down.
     */
    private static boolean shiftAntes;
    /** Cenário de onde veio a âncora atual e a própria âncora. */
    private static String cenarioAtual = "";
    /**
     * Null when the scenario has no default anchor; palcoArena uses it only while the requested
     * scenario equals cenarioAtual.
     */
    private static double[] ancoraAtual;
    /** Véu pedido pelo servidor (valor atual e alvo). */
    private static double cortinaServidor, cortinaAlvo;
    /** Véu que cobre a tela ao fim de uma cinemática. */
    private static double cortinaFim, cortinaFimAlvo, cortinaFimDesde;
    /** Quando o jogador saiu da subida; -1 enquanto está nela. */
    private static double foraDesde = -1;
    /** Cinemática principal vista durante a subida. */
    private static Sessao cenaDaSubida;

    /** Cinemática de entrada pedida pelo servidor nesta subida. */
    private static Sessao cenaEntrada;
    /**
     * Epoch milliseconds of the Esc press that opened the quit confirmation; -1 or any value not
     * above zero means the box is closed.
     */
    static long desistirDesde = -1;
    /** A tecla tem que estar solta para o primeiro toque contar. */
    static boolean escSolto = true;
    /** Janela para confirmar a desistência com um segundo toque. */
    static final long DESISTIR_JANELA_MS = 5000;

    /**
     * Incremented before each use, so the first context gets 2 and every later context a new
     * value.
     */
    private static int semente = 1;

    /**
     * Guards the setup work, so a second setup event does not hook fx, the world extra or the
     * animation clips twice.
     */
    private static boolean registrado;

    /** Passo agendado por {@link #depois}. */
    private static final List<Runnable> DEPOIS = new ArrayList<>();
    /**
     * RelogioCena time at which the DEPOIS step runs; -1 means nothing is scheduled.
     */
    private static double depoisEm = -1;

    // Registro no bus do mod.
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {

        private Subida() {
        }

        /**
         * The work is queued with enqueueWork. It hooks fx into RealidadesDados, adds EXTRA to the
         * world effects after the pack, registers every clip in CLIPES with FightAnimator, and
         * makes Catalogo load scene files through abrirRecurso.
         */
        @SubscribeEvent
        public static void subida(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                if (registrado) {
                    return;
                }
                registrado = true;
                RealidadesDados.ouvirFx(CenasRl::fx);
                MundoFxRender.extraAposPack(EXTRA);
                for (String clip : CLIPES) {
                    FightAnimator.registerAnimations(
                            ResourceLocation.fromNamespaceAndPath("dragonminez", clip));
                }
                Catalogo.fonte = CenasRl::abrirRecurso;
            });
        }

        @SubscribeEvent
        public static void recargas(RegisterClientReloadListenersEvent e) {
            // a cada recarga de recursos, catálogo e conteúdo são relidos no próximo acesso
            e.registerReloadListener((ResourceManagerReloadListener) gerenciador -> {
                Catalogo.esquecer();
                ConteudoCena.esquecer();
            });
        }
    }

    /** Abre um arquivo de cena: primeiro pelos packs de recursos, depois pelo jar. */
    static InputStream abrirRecurso(String caminho) {
        try {
            // Looks up dmz_realidades_cenas:cenas/<caminho> in the resource manager; an empty
            // Optional falls through to the jar path below.
            Optional<Resource> jogo = Minecraft.m_91087_().m_91098_()
                    .m_213713_(new ResourceLocation("dmz_realidades_cenas", "cenas/" + caminho));
            if (jogo.isPresent()) {
                // The caller receives an open stream and is responsible for closing it.
                return jogo.get().m_215507_();
            }
        } catch (Exception devagar) {
            // sem gerenciador de recursos: o jar abaixo resolve
        }
        // getResourceAsStream returns null when the jar has no such file either, so callers must
        // handle a null stream.
        return CenasRl.class.getResourceAsStream("/assets/dmz_realidades_cenas/cenas/" + caminho);
    }

    /**
     * Entry point for every FX packet. Runtime exceptions and linkage errors are logged with the
     * packet type instead of propagating, so one bad packet does not stop later ones.
     */
    static void fx(RealidadesFxS2C pkt) {
        try {
            FxTipo tipo = FxTipo.de(pkt.tipo);
            // Type codes outside the FxTipo ordinal range are ignored.
            if (pkt.tipo < 0 || pkt.tipo >= FxTipo.values().length) {
                return;
            }
            // extraJson may be null, blank or malformed; json() then yields an empty object, so
            // "teste" reads as false.
            JsonObject extra = json(pkt.extraJson);
            boolean teste = extra.has("teste") && extra.get("teste").getAsBoolean();

            if (!LIGADA) {
                // desligadas, a entrada ainda confirma para o servidor não ficar esperando
                if (tipo == FxTipo.CENA_ENTRADA && !teste) {
                    Sessao.pedir(Acao.PRONTO);
                }
                return;
            }
            // Every case calls its handler with teste set to false; only CENA_ENTRADA with the
            // extra flag goes to teste() instead.
            switch (tipo) {
                case CENA_ENTRADA -> {
                    if (teste) {
                        teste(pkt.ref, pkt.x, pkt.y, pkt.z);
                    } else {
                        entrada(pkt.ref, pkt.duracaoMs, pkt.x, pkt.y, pkt.z, false);
                    }
                }
                case ESTILHACO -> estilhaco(pkt.ref, pkt.duracaoMs, false);
                case CARTAO_REALIDADE -> cartao(pkt);
                case CHEFE_ENTRADA -> chefe(pkt.ref, pkt.duracaoMs, false, false);
                case FINAL_ENTRADA -> chefe(pkt.ref, pkt.duracaoMs, true, false);
                case CHEFE_QUEDA_LENTA -> queda(pkt.ref, pkt.duracaoMs, false);
                case FINAL_VITORIA -> {
                    // o Nexo Negro não tem cinemática de vitória
                    if (!"nexo_negro".equals(pkt.ref)) {
                        vitoria(pkt.ref, pkt.duracaoMs, false);
                    }
                }
                case VERDADEIRO_BULMAS -> verdadeiro(pkt.duracaoMs, false);
                case REGRA_AVISO -> deixa(pkt, extra);
                // The two veil packets set only the target; tique eases cortinaServidor toward it
                // by 35% of the gap per tick.
                case CORTINA_SEGURAR -> cortinaAlvo = 1.0;
                case CORTINA_SOLTAR -> cortinaAlvo = 0.0;
                default -> {
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[RealidadesCenas] fx {}: {}", pkt.tipo, e.toString());
        }
    }

    /**
     * Starts the entry scene of a subida. A non-positive duration outside a test means no scene,
     * but PRONTO is still sent so the server does not wait, and the same happens when no script
     * matches. The started session becomes cenaEntrada, which naEntrada and the Esc quit prompt
     * depend on.
     */
    static void entrada(String rotaRef, int duracaoMs, double x, double y, double z, boolean teste) {
        if (duracaoMs <= 0 && !teste) {
            Sessao.pedir(Acao.PRONTO);
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // no laboratório usa os marcadores do disco; fora dele, o palco portátil
        PalcoMarcadores disco = palcoLab(x, y, z, mc);
        boolean noLab = disco != null;
        // Lab and portable entries come from separate script families; Catalogo.escolher also
        // receives the duration in milliseconds, or 0 in tests.
        Roteiro r = Catalogo.escolher(noLab ? "entrada" : "entrada_portatil",
                teste ? 0L : (long) duracaoMs);
        if (r == null) {
            if (!teste) Sessao.pedir(Acao.PRONTO);
            return;
        }
        // rotaRef becomes the context route and the reality stays empty.
        Sessao.Contexto ctx = contexto(rotaRef, "", teste);
        List<String> bulmas = ConteudoCena.bulma(momentoBulma());
        // falas da Bulma que o próprio roteiro já usa
        int velhas = 0;
        for (Roteiro.Fala f : r.falas) if (f.chave().startsWith("@bulma.")) velhas++;
        // Every Bulma line is bound as @bulma.N, numbered from 1 and spoken by bulma, whether or
        // not the script uses that key.
        for (int i = 0; i < bulmas.size(); i++) {
            ctx.chaves.put("@bulma." + (i + 1), bulmas.get(i));
            ctx.quens.put("@bulma." + (i + 1), "bulma");
        }
        // até três das falas restantes vão para o comunicador
        for (int i = velhas; i < bulmas.size() && i < velhas + 3; i++) {
            // Example: the script has 2 lines with @bulma keys and 6 Bulma lines exist, so indexes
            // 2, 3 and 4 (keys @bulma.3 to @bulma.5) go to the communicator; with only 3 lines,
            // just index 2 goes.
            Comunicador.falar("bulma", bulmas.get(i));
        }
        // Lab markers win when palcoLab found them; otherwise a new PalcoPortatil is built from
        // mc.f_91074_.
        Palco palco = (disco != null) ? disco
                : new PalcoPortatil(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_());
        comecar(r, ctx, palco);
        // Test runs never become cenaEntrada, so the Esc quit prompt stays off for them.
        if (!teste) cenaEntrada = principal;
        // A quit confirmation left over from earlier closes when a new entry starts.
        desistirDesde = -1;
    }

    /** Marcadores do laboratório, só na dimensão das Realidades e com o jogador dentro do recinto. */
    static PalcoMarcadores palcoLab(double x, double y, double z, Minecraft mc) {
        // Returns null outside dimension dragonminez:realidades, when the lab markers have no
        // "anel", or when dentro with margin 2.0 is false for mc.f_91074_.
        if (mc.f_91073_ == null
                || !"dragonminez:realidades".equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
            return null;
        }
        // coordenada zero: usa a âncora padrão do laboratório
        PalcoMarcadores m = PalcoMarcadores.doJar("lab_nexo",
                x == 0 && y == 0 && z == 0 ? PalcoMarcadores.ancoraPadrao("lab_nexo") : new double[]{x, y, z});
        if (m == null || !m.tem("anel")) {
            return null;
        }
        return m.dentro(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(), 2.0) ? m : null;
    }

    /** Momento usado para escolher as falas da Bulma, a partir do mapa. */
    static String momentoBulma() {
        // The checks run in a fixed order: a recorded verdadeiro result (>= 0) wins, then the
        // unlocked flag, then the counts. Example: routes with 3 wins and 0 finals give
        // "descoberta", 0 and 0 give "primeira", and any final gives "retorno", as does a missing
        // map.
        Vistas.Mapa mapa = RealidadesDados.mapa();
        if (mapa == null) {
            return "retorno";
        }
        if (mapa.verdadeiroRecorde >= 0) {
            return "depois";
        }
        int vencidas = 0;
        int finais = 0;
        for (Vistas.RotaVista rv : mapa.rotas) {
            vencidas += rv.vencidas();
            finais += rv.finais;
        }
        if (mapa.verdadeiroLiberado) return "verdadeiroLiberado";
        if (vencidas == 0 && finais == 0) return "primeira";
        if (finais == 0) return "descoberta";
        return "retorno";
    }

    /**
     * Starts the Estilhaço toward the reality rotaRef. The route comes from server state when
     * present, and the destination scenario and anchor come from the reality's content. The stage
     * is always portable.
     */
    static void estilhaco(String rotaRef, int duracaoMs, boolean teste) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ConteudoCena.Info info = ConteudoCena.info(rotaRef);
        Sessao.Contexto ctx = contexto(rotaDaSubida(info), rotaRef, teste);
        if (info != null) {
            ctx.destino = info.cenario();
            // The anchor stored here lets later chefe, queda and vitoria scenes in this scenario
            // reuse it through palcoArena.
            inferirAncora(info.cenario(), mc);
        }
        // com o Estilhaço já nas fases 2 a 4, só a versão curta
        boolean reduzida = EST.fase() == 3 || EST.fase() == 4 || EST.fase() == 2;
        Roteiro r = Catalogo.roteiro(reduzida ? "estilhaco" : "estilhaco_completo");
        if (r == null) return;
        comecar(r, ctx, new PalcoPortatil(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_()));
    }

    /** Guarda a âncora do cenário, ajustada pela posição do jogador quando há marcadores. */
    static void inferirAncora(String cenario, Minecraft mc) {
        // cenarioAtual is updated even when there is no default anchor, which leaves ancoraAtual
        // null. When the jar has markers, the anchor is replaced by ancoraPeloJogador.
        double[] padrao = PalcoMarcadores.ancoraPadrao(cenario);
        PalcoMarcadores m = padrao == null ? null : PalcoMarcadores.doJar(cenario, padrao);
        cenarioAtual = cenario;
        ancoraAtual = padrao;
        if (m == null) {
            return;
        }
        ancoraAtual = m.ancoraPeloJogador(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
    }

    /** Marcadores do cenário se o jogador estiver perto dele; senão, o palco portátil. */
    static Palco palcoArena(String cenario, Minecraft mc) {
        // A null or empty scenario goes straight to the portable stage. The stored anchor is used
        // only for the scenario it was inferred for, otherwise the default one. Markers are used
        // only if dentro with margin 6.0 holds, wider than the lab's 2.0.
        if (cenario != null && !cenario.isEmpty()) {
            double[] ancora = cenario.equals(cenarioAtual) && ancoraAtual != null
                    ? ancoraAtual : PalcoMarcadores.ancoraPadrao(cenario);
            if (ancora != null) {
                PalcoMarcadores m = PalcoMarcadores.doJar(cenario, ancora);
                if (m != null && m.dentro(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                        6.0)) {
                    return m;
                }
            }
        }
        return new PalcoPortatil(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_());
    }

    /** Cartão da realidade: as falas de entrada esperam o cartão acabar. */
    static void cartao(RealidadesFxS2C pkt) {
        ConteudoCena.Info info = ConteudoCena.info(pkt.ref);
        if (info == null) {
            return;
        }
        // Seconds until the card ends, plus 0.4, never below 0.5. Example: a card that started
        // 1000 ms ago (in local time) with 3000 ms duration has 2000 ms left, giving 2.4 s; a card
        // already over gives 0.5. A negative duration counts as 0.
        double espera = Math.max(0.5,
                (RealidadesDados.local(pkt.inicioMs) + Math.max(0, pkt.duracaoMs) - System.currentTimeMillis())
                        / 1000.0 + 0.4);
        Comunicador.esperar(RelogioCena.agora(), espera);
        for (String frase : info.falasEntrada()) {
            Comunicador.falar("bulma", frase);
        }
    }

    /**
     * Boss entrance. For a final the reality comes from Catalogo.finalDoChefe, otherwise from
     * server state. Finals other than nexo_negro try their own "<reality>_entrada" family first;
     * every other case, and a final with no match, falls back to chefe_entrada.
     */
    static void chefe(String chefeId, int duracaoMs, boolean fim, boolean teste) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        String realidade = fim ? Catalogo.finalDoChefe(chefeId) : realidadeAtual();
        ConteudoCena.Info info = ConteudoCena.info(realidade);
        Roteiro r = null;
        // finais têm entrada própria, exceto o Nexo Negro
        if (fim && !"nexo_negro".equals(realidade)) {
            r = Catalogo.escolher(realidade + "_entrada", teste ? 0L : duracaoMs);
        }
        if (r == null) {
            r = Catalogo.roteiro("chefe_entrada");
        }
        if (r == null) return;
        Sessao.Contexto ctx = contexto(rotaDaSubida(info), realidade, teste);
        ctx.chefeId = chefeId;
        // The portrait is the content's own when non-empty, otherwise a path built from chefeId;
        // for example dv_boo gives dmz_realidades:textures/retratos/dv_boo.png.
        ctx.retrato = info != null && !info.retrato().isEmpty()
                ? info.retrato()
                : "dmz_realidades:textures/retratos/" + chefeId + ".png";
        if (info != null) {
            // Binds the entrance lines as @dialogo.entrada.N with their speakers, the same keys
            // dialogo(ctx, info, "entrada") would produce.
            for (int i = 0; i < info.dialogo("entrada").size(); i++) {
                ConteudoCena.Linha ln = info.dialogo("entrada").get(i);
                ctx.chaves.put("@dialogo.entrada." + (i + 1), ln.chave());
                ctx.quens.put("@dialogo.entrada." + (i + 1), ln.quem());
            }
        }
        // no teste o rastreador guarda o chefe de teste
        if (!teste) {
            Rastreador.esquecer();
        }
        // A null info gives an empty scenario and therefore the portable stage.
        comecar(r, ctx, palcoArena(info == null ? "" : info.cenario(), mc));
    }

    static void queda(String chefeId, int duracaoMs, boolean teste) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        String realidade = realidadeAtual();
        ConteudoCena.Info info = ConteudoCena.info(realidade);
        Roteiro r = Catalogo.roteiro("queda_lenta");
        if (r == null) return;
        Sessao.Contexto ctx = contexto(rotaDaSubida(info), realidade, teste);
        ctx.chefeId = chefeId;
        if (info != null) {
            for (int i = 0; i < info.falasVitoria().size(); i++) {
                ctx.chaves.put("@vitoria." + (i + 1), info.falasVitoria().get(i));
                ctx.quens.put("@vitoria." + (i + 1), "bulma");
            }
        }
        comecar(r, ctx, palcoArena(info == null ? "" : info.cenario(), mc));
    }

    /**
     * The victory scene comes from the "<realidade>_vitoria" family, and nothing plays when none
     * matches. The boss id comes from the content, not from the packet.
     */
    static void vitoria(String realidade, int duracaoMs, boolean teste) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ConteudoCena.Info info = ConteudoCena.info(realidade);
        Roteiro r = Catalogo.escolher(realidade + "_vitoria", teste ? 0L : duracaoMs);
        if (r == null) {
            return;
        }
        Sessao.Contexto ctx = contexto(rotaDaSubida(info), realidade, teste);
        ctx.chefeId = info == null ? "" : info.chefe();
        dialogo(ctx, info, "vitoria");
        if (info != null) {
            for (int i = 0; i < info.falasVitoria().size(); i++) {
                ctx.chaves.put("@vitoria." + (i + 1), info.falasVitoria().get(i));
                ctx.quens.put("@vitoria." + (i + 1), "bulma");
            }
        }
        comecar(r, ctx, palcoArena(info == null ? "" : info.cenario(), mc));
    }

    /**
     * Fixed to reality nexo_negro, route "verdadeiro" and boss dv_anomalia. Both the anomalia and
     * the vitoria dialogue are bound, plus the Bulma victory lines. Without content, the stage
     * scenario falls back to lab_realidade9.
     */
    static void verdadeiro(int duracaoMs, boolean teste) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ConteudoCena.Info info = ConteudoCena.info("nexo_negro");
        Roteiro r = Catalogo.escolher("verdadeiro_bulmas", teste ? 0L : duracaoMs);
        if (r == null) return;
        Sessao.Contexto ctx = contexto("verdadeiro", "nexo_negro", teste);
        ctx.chefeId = "dv_anomalia";
        dialogo(ctx, info, "anomalia");
        dialogo(ctx, info, "vitoria");
        if (info != null) {
            for (int i = 0; i < info.falasVitoria().size(); i++) {
                ctx.chaves.put("@vitoria." + (i + 1), info.falasVitoria().get(i));
                ctx.quens.put("@vitoria." + (i + 1), "bulma");
            }
        }
        comecar(r, ctx, palcoArena(info == null ? "lab_realidade9" : info.cenario(), mc));
    }

    /** Põe no contexto as linhas de diálogo de um momento. */
    static void dialogo(Sessao.Contexto ctx, ConteudoCena.Info info, String momento) {
        // Keys take the form @dialogo.<momento>.<n> with n from 1; for example two vitoria lines
        // give @dialogo.vitoria.1 and @dialogo.vitoria.2. A null info or an empty moment adds
        // nothing.
        if (info == null) {
            return;
        }
        List<ConteudoCena.Linha> falas = info.dialogo(momento);
        for (int i = 0; i < falas.size(); i++) {
            ctx.chaves.put("@dialogo." + momento + "." + (i + 1), falas.get(i).chave());
            ctx.quens.put("@dialogo." + momento + "." + (i + 1), falas.get(i).quem());
        }
    }

    /** Deixa de aviso de regra: cinemática solta no ponto indicado pelo servidor. */
    static void deixa(RealidadesFxS2C pkt, JsonObject extra) {
        // The packet reference and the extra "k" together select a script. Any tres_faces phase
        // gives virada_tres_faces, and absorvidos gives one of two absorbed variants; every other
        // pair is ignored.
        String k = extra.has("k") ? extra.get("k").getAsString() : "";
        String id = switch (pkt.ref + ":" + k) {
            case "tres_faces:fase1", "tres_faces:fase2", "tres_faces:fase3" -> "virada_tres_faces";
            case "absorvidos:solto" -> "absorvido_solto";
            case "absorvidos:solto_caiu" -> "absorvido_caiu";
            default -> "";
        };
        if (id.isEmpty()) {
            return;
        }
        Roteiro r = Catalogo.roteiro(id);
        if (r == null) {
            return;
        }
        // These loose scenes stay local: doServidor is forced off although teste is false. Without
        // server state the route falls back to "maquina".
        Sessao.Contexto ctx = contexto(rotaDaSubida(null), realidadeAtual(), false);
        ctx.doServidor = false;
        // The optional "de" names a reality whose boss becomes the scene's boss.
        if (extra.has("de")) {
            ConteudoCena.Info info = ConteudoCena.info(extra.get("de").getAsString());
            if (info != null) {
                ctx.chefeId = info.chefe();
            }
        }
        // Copied to locals so the stage lambda captures effectively final values.
        double x = pkt.x;
        double y = pkt.y;
        double z = pkt.z;
        // só o marcador "aqui" existe, no ponto do pacote
        Sessao solta = Sessao.comecar(r, ctx, (marca, pos) -> {
            if (!"aqui".equals(marca)) {
                return false;
            }
            pos[0] = x;
            pos[1] = y;
            pos[2] = z;
            pos[3] = 0.0;
            return true;
        });
        // At most three loose scenes run at once: the oldest, at index 0, is ended without success
        // and dropped. Example: adding a fourth ends the first.
        SOLTAS.add(solta);
        while (SOLTAS.size() > 3) {
            SOLTAS.remove(0).terminar(false);
        }
    }

    /** Cinemáticas de teste, com chefe simulado à frente do jogador. */
    static void teste(String ref, double x, double y, double z) {
        // Local test entry. limparTudo runs first, so any running scene, veil and Estilhaço stop.
        // Each reference maps to a preset chain, and a follow-up step is scheduled with depois,
        // which replaces any step already pending.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        limparTudo();
        String rota = "maquina";
        switch (ref) {
            case "lab", "entrada" -> {
                entrada(rota, 0, 0.0, 0.0, 0.0, true);
                // The test Estilhaço toward red_ribbon starts 14.6 s after the long entry.
                depois(14.6, () -> estilhaco("red_ribbon", 1500, true));
            }
            case "entrada_curta", "lab_curta" -> {
                // The short entry passes 5000 ms, so Catalogo.escolher receives a real length even
                // in a test.
                entrada(rota, 5000, 0.0, 0.0, 0.0, true);
                depois(5.4, () -> estilhaco("red_ribbon", 1500, true));
            }
            case "troca", "queda", "queda_lenta" -> {
                chefeTeste("dv_cell_super", "dragonminez:saga_cell_superperfect", mc);
                queda("dv_cell_super", 2000, true);
                depois(5.0, () -> estilhaco("colmeia_cell", 1500, true));
            }
            case "estilhaco" -> estilhaco("big_gete", 1500, true);
            case "chefe", "chefe_entrada" -> {
                chefeTeste("dv_general_red", "dragonminez:saga_general_black_robot", mc);
                chefe("dv_general_red", 3500, false, true);
            }
            case "final_maquina", "final_magia", "final_poder" -> {
                String dv = switch (ref) {
                    case "final_maquina" -> "dv_cell_ladrao";
                    case "final_magia" -> "dv_boo";
                    default -> "dv_bills";
                };
                String tipo = switch (ref) {
                    case "final_maquina" -> "dragonminez:saga_cell_perfect";
                    case "final_magia" -> "dragonminez:saga_superbuu";
                    default -> "dragonminez:saga_beerus_serio";
                };
                chefeTeste(dv, tipo, mc);
                chefe(dv, 0, true, true);
                Roteiro r = Catalogo.roteiro(ref + "_entrada");
                // Victory is queued 0.8 s after the final's entrance script ends, or at 4.0 s when
                // that script is missing; for example dur 6.2 gives 7.0. ref itself, such as
                // final_magia, is passed as the reality.
                depois(r == null ? 4.0 : r.dur + 0.8, () -> vitoria(ref, 0, true));
            }
            case "verdadeiro", "verdadeiro_bulmas", "bulmas" -> {
                chefeTeste("dv_anomalia", "dragonminez:saga_super_janemba", mc);
                verdadeiro(0, true);
            }
            default -> {
                // Any other reference is treated as a script id and played on a portable stage
                // with a final_maquina context; unknown ids are logged together with
                // Catalogo.erro.
                Roteiro r = Catalogo.roteiro(ref);
                if (r == null) {
                    LOG.warn("[RealidadesCenas] teste: cena '{}' não existe ({})", ref, Catalogo.erro(ref));
                    return;
                }
                chefeTeste("dv_cell_ladrao", "dragonminez:saga_cell_perfect", mc);
                Sessao.Contexto ctx = contexto(rota, "final_maquina", true);
                ctx.chefeId = "dv_cell_ladrao";
                comecar(r, ctx, new PalcoPortatil(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                        mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_()));
            }
        }
    }

    /** Simula no rastreador um chefe a 9 blocos à frente do jogador, virado para ele. */
    static void chefeTeste(String dv, String tipo, Minecraft mc) {
        // Overwrites the tracker's boss record. It is placed 9 blocks along the yaw: yaw 0 gives
        // an offset of (0, +9) in x and z, and yaw 90 gives (-9, 0). The extra 180 degrees turns
        // it back toward the player.
        Rastreador.Chefe chefe = Rastreador.chefe();
        double yaw = Math.toRadians(mc.f_91074_.m_146908_());
        chefe.id = Integer.MIN_VALUE;
        chefe.dv = dv;
        chefe.tipo = tipo;
        chefe.variante = 0;
        chefe.x = mc.f_91074_.m_20185_() - Math.sin(yaw) * 9.0;
        chefe.y = mc.f_91074_.m_20186_();
        chefe.z = mc.f_91074_.m_20189_() + Math.cos(yaw) * 9.0;
        chefe.yaw = mc.f_91074_.m_146908_() + 180.0F;
        chefe.altura = 2.2F;
        chefe.vistoMs = System.currentTimeMillis();
    }

    /** Agenda um passo para daqui a alguns segundos; substitui o anterior. */
    static void depois(double segundos, Runnable passo) {
        // Only one step can be pending: clearing first means a second call drops the first. The
        // time is measured on RelogioCena, not the wall clock.
        DEPOIS.clear();
        DEPOIS.add(passo);
        depoisEm = RelogioCena.agora() + segundos;
    }

    /**
     * Builds each scene's context. An empty route becomes "maquina" and a null reality becomes
     * empty. Tests are never marked as coming from the server, and dupla comes from state flag 1.
     * At most 14 route scenarios are kept as photos, matching the 14 photo slots the tunnel fills.
     */
    static Sessao.Contexto contexto(String rota, String realidade, boolean teste) {
        Sessao.Contexto c = new Sessao.Contexto();
        c.rota = rota == null || rota.isEmpty() ? "maquina" : rota;
        c.realidade = realidade == null ? "" : realidade;
        c.cor = ConteudoCena.corRota(c.rota);
        c.teste = teste;
        c.doServidor = !teste;
        RealidadesEstadoS2C estado = RealidadesDados.estado();
        c.dupla = estado != null && estado.flag(1);
        c.semente = ++semente;
        for (String atual : ConteudoCena.cenariosDaRota(c.rota)) {
            if (c.fotos.size() < 14) {
                c.fotos.add(atual);
            }
        }
        return c;
    }

    /** Rota da subida atual; sem estado, a rota do conteúdo ou "maquina". */
    static String rotaDaSubida(ConteudoCena.Info info) {
        // Server state wins when its route index is inside the Rota range; for example index 0
        // gives Rota.values()[0].chave(). A negative index or missing state falls back to the
        // content route.
        RealidadesEstadoS2C e = RealidadesDados.estado();
        if (e != null && e.rota >= 0 && e.rota < Rota.values().length) {
            return Rota.values()[e.rota].chave();
        }
        return info == null || info.rota().isEmpty() ? "maquina" : info.rota();
    }

    /**
     * An empty string when there is no server state.
     */
    static String realidadeAtual() {
        RealidadesEstadoS2C e = RealidadesDados.estado();
        return e == null ? "" : e.realidadeId;
    }

    /**
     * Only one main session exists: the running one ends without success before the new one
     * starts, and CenaTela opens if the new session wants a screen. Loose sessions are left
     * running.
     */
    static void comecar(Roteiro roteiro, Sessao.Contexto ctx, Palco palco) {
        if (principal != null) {
            principal.terminar(false);
            principal = null;
        }
        principal = Sessao.comecar(roteiro, ctx, palco);
        if (principal.querTela()) {
            CenaTela.abrir();
        }
        LOG.debug("[RealidadesCenas] {} ({}s) palco {}", roteiro.id, roteiro.dur, palco.getClass().getSimpleName());
    }

    /** Túnel do Estilhaço com as fotos da rota e, se houver, a do destino. */
    static void tunel(Sessao sessao, Estilhaco estilhaco, double progresso, double fogo) {
        // Route photos fill slots 1 to 14 in context order and the destination takes slot 15. The
        // count i tells Estilhaco how many route slots are filled; for example 5 photos plus a
        // destination give slots 1 to 5 and 15, with i = 5.
        int i = 0;
        for (String foto : sessao.ctx.fotos) {
            PINCEL.foto(1 + i, ConteudoCena.foto(foto));
            if (++i >= 14) break;
        }
        boolean destino = !sessao.ctx.destino.isEmpty();
        if (destino) {
            PINCEL.foto(15, ConteudoCena.foto(sessao.ctx.destino));
        }
        estilhaco.tunel(progresso, sessao.ctx.cor, i, destino, fogo);
    }

    /**
     * Loads photos the same way as tunel but has no destination slot.
     */
    static void nexo(Sessao sessao, Estilhaco estilhaco, double progresso) {
        int i = 0;
        for (String foto : sessao.ctx.fotos) {
            PINCEL.foto(1 + i, ConteudoCena.foto(foto));
            if (++i >= 14) break;
        }
        estilhaco.nexo(progresso, sessao.ctx.cor, i);
    }

    /** Registra o corpo de um ator que não é entidade real, para esconder o rótulo dele. */
    static void marcarAtor(AtorCena a) {
        // Real entities keep their labels; only bodies of non-real actors go into ATORES, which
        // rotulo checks. The set is emptied only by limparTudo.
        if (!a.real) {
            ATORES.add(a.corpo.m_19879_());
        }
    }

    // ================================================================
    // TICK
    // ================================================================

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at END. It steps the tracker, the scheduled step, the main
        // session, loose sessions, the screen, the Estilhaço opening, the veils, the end of subida
        // scenes and the communicator, in that order. Any runtime failure is logged and clears
        // everything.
        if (e.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no world or no mc.f_91074_, any running main scene or Estilhaço is torn down.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (principal != null || EST.ativo()) limparTudo();
            return;
        }
        try {
            boolean emSubida = RealidadesDados.emSubida();
            Rastreador.passo(mc, emSubida);

            double agora = RelogioCena.agora();
            // passo agendado por depois()
            if (depoisEm >= 0 && agora >= depoisEm) {
                // The time is reset and the list copied and cleared before the jobs run, so a job
                // that calls depois schedules a fresh step instead of having it wiped.
                depoisEm = -1;
                List<Runnable> jobs = new ArrayList<>(DEPOIS);
                DEPOIS.clear();
                for (Runnable job : jobs) {
                    job.run();
                }
            }
            Sessao s = principal;
            if (s != null) {
                if (mc.f_91074_.m_21224_()) {
                    s.terminar(false);
                    principal = null;
                } else {
                    s.passo(mc, EST);
                    // Shift sem tela aberta pula a cena
                    boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
                    // Skip acts only on the tick the key goes down, and only for sessions with a
                    // camera or a screen script.
                    if (shift && !shiftAntes && (s.camera || s.r.tela)) {
                        s.pular();
                    }
                    shiftAntes = shift;
                    if (s.acabou) {
                        // cena que termina coberta mantém o véu de fim
                        if (s.r.cortina(s.r.dur) > 0.98) {
                            cortinaFimAlvo = 1.0;
                            cortinaFimDesde = agora;
                            cortinaFim = 1.0;
                        }
                        principal = null;
                    } else if (s.segurando && s.seguraVenceu()) {
                        // A session holding the Estilhaço whose hold has won opens it with 0.35
                        // and ends as a success.
                        EST.abrir(agora, 0.35);
                        s.terminar(true);
                        principal = null;
                    }
                }
            }
            // The list is walked backwards so removing a finished session does not skip the next
            // one.
            for (int i = SOLTAS.size() - 1; i >= 0; i--) {
                Sessao soltou = SOLTAS.get(i);
                soltou.passo(mc, EST);
                if (soltou.acabou) SOLTAS.remove(i);
            }

            // The screen follows the main session each tick: it opens when wanted, and an open
            // CenaTela closes otherwise.
            if (principal != null && principal.querTela()) {
                CenaTela.abrir();
            } else if (mc.f_91080_ instanceof CenaTela) {
                CenaTela.fechar();
            }

            // abertura do Estilhaço conforme a fase da subida
            FaseSubida fase = RealidadesDados.fase();
            // The Estilhaço is only driven here when no session, or a holding one, is present.
            // Phase 3 during NEXO shows the nexus. Otherwise, except in phase 5, it opens outside
            // the subida (not in tests) or inside it at SALA, CHEFE or CHEFE_ENTRADA.
            if ((principal == null || principal.segurando) && EST.ativo()) {
                if (EST.fase() == 3 && fase == FaseSubida.NEXO) {
                    nexoDe(principal, agora);
                } else if (EST.fase() != 5 && !emSubida && (principal == null || !principal.ctx.teste)) {
                    EST.abrir(agora, 0.35);
                } else if (EST.fase() != 5 && emSubida
                        && (fase == FaseSubida.SALA || fase == FaseSubida.CHEFE || fase == FaseSubida.CHEFE_ENTRADA)
                        && (principal == null || principal.segurando)) {
                    EST.abrir(agora, 0.35);
                }
            }
            // cena que segurava o Estilhaço termina quando ele acaba
            if (principal != null && principal.segurando && !EST.ativo()) {
                principal.terminar(true);
                principal = null;
            }

            // véu do servidor suavizado
            cortinaServidor += (cortinaAlvo - cortinaServidor) * 0.35;

            // Example: the player leaves the subida at 20.0; by 20.9 more than 0.8 s has passed,
            // so the subida's scene ends below.
            if (emSubida) {
                foraDesde = -1;
            } else if (foraDesde < 0) {
                foraDesde = agora;
            }
            // cena da subida termina quando o jogador fica fora dela por mais de 0,8 s
            if (emSubida) {
                // While inside, whatever main session runs, null included, is remembered as the
                // subida's scene.
                cenaDaSubida = principal;
            } else if (principal != null && principal == cenaDaSubida
                    && !principal.ctx.teste && foraDesde >= 0 && agora - foraDesde > 0.8) {
                principal.terminar(false);
                principal = null;
                cenaDaSubida = null;
                if (mc.f_91080_ instanceof CenaTela) CenaTela.fechar();
            }

            // véu de fim cai após 10 s, fora da subida ou com outra tela aberta
            if (cortinaFimAlvo > 0
                    && (agora - cortinaFimDesde > 10 || foraDesde >= 0 && agora - foraDesde > 0.8
                        || mc.f_91080_ != null && !(mc.f_91080_ instanceof CenaTela)
                            && !(mc.f_91080_ instanceof ChatScreen)
                            && !(mc.f_91080_ instanceof ReceivingLevelScreen)
                            && !(mc.f_91080_ instanceof ProgressScreen))) {
                // The end veil drops early after 10 s, after 0.8 s outside the subida, or when any
                // screen other than CenaTela, chat or the two loading screens is open.
                cortinaFimAlvo = 0;
            }
            // The veil rises fast (60% of the gap per tick) and fades slowly (18%). Example: from
            // 1.0 toward 0 it reads 0.82, then about 0.67.
            cortinaFim += (cortinaFimAlvo - cortinaFim) * (cortinaFimAlvo > cortinaFim ? 0.6 : 0.18);
            // Snapped to zero below 0.004, the same threshold desenharTela uses to skip the veil.
            if (cortinaFim < 0.004) cortinaFim = 0;

            // o comunicador só fala sem cena, sem tela (exceto chat) e com o HUD visível
            boolean podeFalar = emSubida && principal == null && SOLTAS.isEmpty()
                    && !EST.ativo()
                    && (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen)
                    && !mc.f_91066_.f_92062_ && !TabListGate.hidesHud();
            Comunicador.passo(agora, podeFalar, TextosMc.INSTANCIA);
            // Outside the subida with no scenes left, any queued communicator lines are discarded.
            if (!emSubida && principal == null && SOLTAS.isEmpty() && !Comunicador.vazio()) {
                Comunicador.limpar();
            }
        } catch (RuntimeException | LinkageError ex) {
            LOG.warn("[RealidadesCenas] passo: {}", ex.toString());
            // Clearing on failure keeps a broken session from failing again on every tick.
            limparTudo();
        }
    }

    /** Nexo do Estilhaço com as fotos da sessão, se houver. */
    private static void nexoDe(Sessao sessao, double agora) {
        // With no session no photos are loaded, and the colour falls back to 0xE07CFF.
        int i = 0;
        if (sessao != null) for (String foto : sessao.ctx.fotos) {
            PINCEL.foto(1 + i, ConteudoCena.foto(foto));
            if (++i >= 14) break;
        }
        EST.nexo(agora, sessao != null ? sessao.ctx.cor : 0xE07CFF, i);
    }

    /**
     * Skips only the main session; loose sessions keep running.
     */
    static void pularLocal() {
        if (principal != null) {
            principal.pular();
        }
    }

    /** A cena em curso é a entrada desta subida, ainda rodando e fora de teste. */
    static boolean naEntrada() {
        Sessao s = principal;
        // Turns false once the subida ends, which makes desenharDesistir close the quit box.
        return s != null && s == cenaEntrada && !s.acabou && !s.ctx.teste && RealidadesDados.emSubida();
    }

    /** Esc na entrada: o primeiro toque abre a confirmação, o segundo dentro da janela desiste. */
    static void escDesistir() {
        // Example: a first press at t opens the window and marks the key as held. A press at
        // t+3000 ms sends DESISTIR only if escSolto is true again; a press at t+6000 ms opens a
        // new window instead.
        long agora = System.currentTimeMillis();
        if (desistirDesde > 0 && agora - desistirDesde < DESISTIR_JANELA_MS) {
            if (!escSolto) return;
            desistirDesde = -1;
            Sessao.pedir(Acao.DESISTIR);
            return;
        }
        desistirDesde = agora;
        escSolto = false;
    }

    static void desistirFechar() {
        // Closes the confirmation without sending anything to the server.
        desistirDesde = -1;
    }

    /** Caixa de confirmação da desistência, com barra do tempo restante. */
    static void desenharDesistir(GuiGraphics g) {
        // Besides drawing, this also closes the box once the 5000 ms window passes or the entry
        // scene is no longer running.
        if (desistirDesde <= 0) {
            return;
        }
        long agora = System.currentTimeMillis();
        if (agora - desistirDesde >= DESISTIR_JANELA_MS || !naEntrada()) {
            desistirDesde = -1;
            return;
        }
        Font fonte = Minecraft.m_91087_().f_91062_;
        String topo = TextosMc.INSTANCIA.t("realidades.cena.desistir.titulo");
        String corpo = TextosMc.INSTANCIA.t("realidades.cena.desistir.devolve");
        String rodape = TextosMc.INSTANCIA.t("realidades.cena.desistir.teclas");
        int w = g.m_280182_(), h = g.m_280206_();
        // The box fits the widest of the three texts plus 24, capped at the GUI width minus 8. It
        // is centred and 46 tall.
        int caixa = Math.min(w - 8, Math.max(fonte.m_92895_(topo),
                Math.max(fonte.m_92895_(corpo), fonte.m_92895_(rodape))) + 24);
        int altura = 46;
        int xc = (w - caixa) / 2, yc = h / 2 - altura / 2;
        g.m_280509_(xc, yc, xc + caixa, yc + altura, 0xE40C141D);
        g.m_280509_(xc, yc, xc + caixa, yc + 1, 0xFFE07CFF);
        g.m_280509_(xc, yc + 1, xc + 1, yc + altura, 0x88E07CFF);
        g.m_280137_(fonte, topo, w / 2, yc + 6, 0xFFF2C2FF);
        g.m_280137_(fonte, corpo, w / 2, yc + 18, 0xFFE4EDF3);
        g.m_280137_(fonte, rodape, w / 2, yc + 30, 0xFF8C9DAC);
        // barra que encolhe até o fim da janela
        int cheio = Math.round((caixa - 2) * (1f - (agora - desistirDesde) / (float) DESISTIR_JANELA_MS));
        // Example: a box 200 wide after 1250 ms gives 198 * 0.75 = 148.5, rounded to a 149 px bar.
        g.m_280509_(xc + 1, yc + altura - 2, xc + 1 + cheio, yc + altura - 1, 0xFFE07CFF);
    }

    /** Termina todas as cenas e zera os véus e o Estilhaço. */
    static void limparTudo() {
        // The scheduled step, the communicator and the stored anchor survive this reset; saiu
        // clears those as well.
        if (principal != null) {
            principal.terminar(false);
            principal = null;
        }
        cenaDaSubida = null;
        cenaEntrada = null;
        desistirDesde = -1;
        for (Sessao s : SOLTAS) s.terminar(false);
        SOLTAS.clear();
        EST.limpar();
        QuadroCongelado.soltar();
        ATORES.clear();
        cortinaServidor = 0;
        cortinaAlvo = 0;
        cortinaFimAlvo = 0;
        cortinaFim = 0;
        if (Minecraft.m_91087_().f_91080_ instanceof CenaTela) CenaTela.fechar();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logout clears everything limparTudo does, plus the communicator, tracker, frozen-frame
        // and brush state, the scheduled step and the stored anchor.
        limparTudo();
        Comunicador.limpar();
        Rastreador.esquecer();
        QuadroCongelado.liberar();
        PincelCenaGui.esquecer();
        DEPOIS.clear();
        depoisEm = -1;
        cenarioAtual = "";
        ancoraAtual = null;
    }

    // ================================================================
    // RENDER
    // ================================================================

    @SubscribeEvent
    public static void corpos(RenderLevelStageEvent e) {
        // Only the main session's actors are drawn, after entities, with the event's pose stack,
        // camera and partial tick; loose sessions draw no actors here.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || principal == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        try {
            principal.desenharAtores(e.getPoseStack(), mc.m_91269_().m_110104_(),
                    e.getCamera().m_90583_(), e.getPartialTick());
        } catch (RuntimeException | LinkageError ex) {
            LOG.warn("[RealidadesCenas] atores: {}", ex.toString());
        }
    }

    /** Efeitos de mundo das cenas, desenhados depois do pack de efeitos. */
    static final MundoFxRender.Extra EXTRA = new MundoFxRender.Extra() {
        @Override
        public boolean ativo(String s) {
            // Active when the main session has world effects and is not holding the Estilhaço, or
            // whenever any loose session exists; && binds before ||.
            return principal != null && !principal.segurando && !principal.r.fx.isEmpty()
                    || !SOLTAS.isEmpty();
        }

        @Override
        public void desenhar(PincelFx fx, String s, long l, float f) {
            // The main session draws first, then the loose sessions in the order they were added.
            if (principal != null) {
                principal.desenharMundo(fx);
            }
            int n = SOLTAS.size();
            for (int i = 0; i < n; i++) {
                SOLTAS.get(i).desenharMundo(fx);
            }
        }
    };

    /**
     * LOW priority places this overlay after GUI post handlers of higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tela(RenderGuiEvent.Post e) {
        // a CenaTela desenha por conta própria
        if (Minecraft.m_91087_().f_91080_ instanceof CenaTela) {
            return;
        }
        desenharTela(e.getGuiGraphics(), false);
    }

    /**
     * naTela is true when CenaTela draws, and then the communicator is skipped. The method returns
     * early when no scene, Estilhaço, veil or communicator line is visible.
     */
    static void desenharTela(GuiGraphics g, boolean naTela) {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        if (principal == null && SOLTAS.isEmpty() && !EST.ativo() && !(cortinaServidor > 0.01)
                && !(cortinaFim > 0.004) && Comunicador.vazio()) {
            return;
        }
        try {
            Sessao s = principal;
            // A session asking for capture grabs the frame first and then breaks it into the
            // Estilhaço.
            if (s != null && s.capturar) {
                QuadroCongelado.capturar();
                s.quebrar(EST);
            }
            PincelCenaGui p = PINCEL.comecar(g, System.currentTimeMillis());
            if (s != null) {
                s.desenharTela(p, EST);
            } else if (EST.ativo()) {
                // Without a main session the Estilhaço still draws, through the fallback context
                // CTX_SEGURA.
                TelaCena.desenhar(p, null, 0.0, EST, RelogioCena.agora(), CTX_SEGURA, true);
            }
            int n = SOLTAS.size();
            for (int i = 0; i < n; i++) {
                // Loose sessions receive null instead of EST.
                SOLTAS.get(i).desenharTela(p, null);
            }
            // Both veils share one dark layer at the stronger opacity; for example server 0.3 and
            // end 0.7 give 0.7.
            double veu = Math.max(cortinaServidor, cortinaFim);
            if (veu > 0.004) {
                p.modo(0);
                p.ret(0.0F, 0.0F, p.w(), p.h(), PincelCena.argb(veu, 0x05030A));
            }
            if (!naTela && principal == null) {
                Comunicador.desenhar(p, RelogioCena.agora());
            }
            p.fim();
            // The frozen frame is released when neither the Estilhaço nor a capturing session
            // needs it.
            if (!EST.querCongelado() && (s == null || !s.capturar)) {
                QuadroCongelado.soltar();
            }
        } catch (RuntimeException | LinkageError e) {
            // The brush is released on failure. An error text is logged only when it differs from
            // the previous one, so a repeating failure does not flood the log each frame.
            PINCEL.soltar();
            String erro = e.toString();
            if (!erro.equals(ultimoErroTela)) {
                ultimoErroTela = erro;
                LOG.warn("[RealidadesCenas] tela: {}", erro, e);
            }
        }
    }

    /** Jogadores ficam escondidos durante cenas de câmera no palco "arena". */
    static boolean escondeJogador(Entity entity) {
        // Every Player entity is hidden, not only one, while a running, non-holding main camera
        // session uses the "arena" stage.
        if (!(entity instanceof Player)) {
            return false;
        }
        Sessao s = principal;
        return s != null && !s.acabou && !s.segurando && s.camera && "arena".equals(s.r.palco);
    }

    /**
     * HIGH priority applies the cancel before lower-priority handlers of the same event;
     * corpoVanilla does the same for the vanilla player renderer.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void corpoGecko(GeoRenderEvent.Entity.Pre e) {
        if (escondeJogador(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void corpoVanilla(RenderPlayerEvent.Pre e) {
        if (escondeJogador(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esconderHud(RenderGuiOverlayEvent.Pre e) {
        // Every HUD overlay is cancelled while the session hides it, the Estilhaço covers the
        // screen, or either veil is above 0.6.
        Sessao s = principal;
        if (s != null && s.escondeHud() || EST.cobre(RelogioCena.agora()) || cortinaServidor > 0.6
                || cortinaFim > 0.6) {
            e.setCanceled(true);
        }
    }

    /** Zera o movimento do jogador enquanto a cena o prende. */
    @SubscribeEvent
    public static void entradaJogador(MovementInputUpdateEvent e) {
        // Checked on every input update, so movement returns as soon as prende() turns false. Both
        // float fields are zeroed and all six boolean fields cleared.
        Sessao s = principal;
        if (s == null || !s.prende()) {
            return;
        }
        Input input = e.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /** Telas de carregamento não abrem por cima de uma cena ou de um véu. */
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening e) {
        // Only ReceivingLevelScreen and ProgressScreen are blocked, and the veil threshold of 0.5
        // is lower than the HUD's 0.6.
        if (!(e.getNewScreen() instanceof ReceivingLevelScreen) && !(e.getNewScreen() instanceof ProgressScreen)) {
            return;
        }
        if (principal != null && !principal.acabou || EST.cobre(RelogioCena.agora()) || cortinaServidor > 0.5
                || cortinaFim > 0.5) {
            e.setCanceled(true);
        }
    }

    static boolean podeTrocar(Screen screen) {
        return screen == null || screen instanceof ChatScreen || screen instanceof AbstractContainerScreen
                || screen instanceof BaseMenuScreen || screen instanceof RealidadesTela;
    }

    /** Esconde o rótulo dos atores de cinemática. */
    @SubscribeEvent
    public static void rotulo(RenderNameTagEvent e) {
        Entity entity = e.getEntity();
        // The id must be negative as well as listed, so a positive id in ATORES does not hide a
        // label.
        if (entity.m_19879_() < 0 && ATORES.contains(entity.m_19879_())) {
            e.setResult(Event.Result.DENY);
        }
    }

    static JsonObject json(String s) {
        // Never returns null: null, blank, unparseable or non-object text all give an empty
        // object.
        if (s == null || s.isBlank()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Envia ao servidor a preferência de cena (0 a 2). */
    public static void preferir(int i) {
        try {
            // The value is clamped to 0..2, so 5 becomes 2 and -1 becomes 0. It is sent with empty
            // text and zero in the last field.
            RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.PREF_CENA, "", Math.max(0, Math.min(2, i)), 0));
        } catch (RuntimeException | LinkageError e) {
            // sem rede, a preferência simplesmente não é enviada
        }
    }

    public static boolean emCena() {
        // A session that only holds the Estilhaço does not count as being in a scene.
        return principal != null && !principal.acabou && !principal.segurando;
    }
}
