package com.dragonminez.champions.almas.cliente.tela;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.almas.rede.AlmaEstadoS2C;
import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;
import com.dragonminez.champions.metas.client.SagaGoalsRouter;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * A tela de almas do hub. O estado da interface mora num campo só ({@link AlmasUi}); desenhar é
 * do {@link AlmasPintor}. Aqui fica o andaime que liga isso ao jogo: achar o alvo do clique,
 * pedir o retrato, tocar os sons e montar o quadro de desenhar.
 */
@OnlyIn(Dist.CLIENT)
public class AlmasTela extends BaseMenuScreen {

    /** O motor do menu. */
    private final AlmasUi ui = new AlmasUi(new Random()::nextLong);
    private final AlmasRetrato3D retrato3d = new AlmasRetrato3D();
    private AlmasModelo modelo = new AlmasModelo();
    /** Os pontos de clique da última pintura, refeitos a cada quadro. */
    private List<AlmasCtx.Alvo> alvos = List.of();
    private boolean pediu;
    private long ultimoQuadro;
    /** O quadro sendo desenhado agora; só vale durante a pintura da página. */
    private GuiGraphics quadro;
    /** Qual ficha abrir assim que as almas estiverem carregadas, se a tela veio apontando uma. */
    private String fichaPedida;
    private int abaPedida;

    /** A ponte até o servidor: aqui a promessa do {@link AlmasUi.Saida} vira pacote. */
    private final AlmasUi.Saida saida = new AlmasUi.Saida() {
        @Override
        public void enviar(AlmasPedidos.Pedido p) {
            NetworkHandler.sendToServer(new AlmaAcaoC2S(p.acao(), p.campos(), p.operacao()));
        }

        @Override
        public void irMissoes() {
            switchMenu(SagaGoalsRouter.missionsTab());
        }

        @Override
        public void irSagas() {
            switchMenu(new QuestTreeScreen());
        }

        @Override
        public void som() {
            somMenu();
        }

        @Override
        public void abrirProva(AlmasModelo.Alma a, int estrelaNova) {
            AlmasExtensaoCliente.abrirProva.abrir(a.id(), a.def(),
                    TextosMc.INSTANCIA.ou("almas.nome." + AlmasCatalogo.chave(a.def()), a.nome()),
                    a.icone(), a.raridade(), estrelaNova);
        }
    };

    /** O jeito de ler o mundo de verdade (o jogador, a saga, o teclado). */
    private final AlmasCtx.Mundo mundo = new AlmasCtx.Mundo() {
        private PlayerQuestData dados() {
            LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
            if (jogador == null) return null;
            // Null when the player or its stats capability is absent.
            return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                    .map(s -> s.getPlayerQuestData())
                    .orElse(null);
        }

        @Override
        public int[] saga(String sagaId) {
            Saga saga = QuestRegistry.getClientSaga(sagaId);
            PlayerQuestData dados = dados();
            // Null for an unknown saga, no player data, or a saga with no quests.
            if (saga == null || dados == null || saga.getQuests().isEmpty()) return null;
            int feitas = 0;
            for (Quest quest : saga.getQuests()) {
                if (dados.isQuestCompleted(PlayerQuestData.sagaQuestKey(
                        saga.getId(), quest.getId()))) feitas++;
            }
            // Returns {completed, total}, for example {3, 5}.
            return new int[]{feitas, saga.getQuests().size()};
        }

        @Override
        public boolean sagaCompleta(String sagaId) {
            return QuestAvailabilityChecker
                    .isSagaCompleted(QuestRegistry.getClientSaga(sagaId), dados());
        }

        @Override
        public boolean retrato3d(AlmasModelo.Alma a, String perfil, int x, int y, int alto, float t) {
            return quadro != null && retrato3d.desenhar(quadro, perfil, a.nome(), x, y, alto, t);
        }

        @Override
        public String tecla() {
            return KeyBinds.ALMA_CHAMAR.m_90863_().getString();
        }

        @Override
        public boolean molduraDominio(int x, int y, int tam, int corRaridade) {
            return quadro != null
                    && AlmasExtensaoCliente.molduraDominio.desenhar(quadro, x, y, tam, corRaridade);
        }

        @Override
        public boolean aba(String id, int x, int y, int w, int h, int mx, int my, float t, String almaId) {
            AlmasExtensaoCliente.Aba a = AlmasExtensaoCliente.aba(id);
            if (a == null || quadro == null) return false;
            a.desenhar(quadro, x, y, w, h, mx, my, t, almaId, projecaoJson());
            return true;
        }
    };

    /** Abrir direto na ficha de uma alma e numa aba. */
    public AlmasTela(String almaId, String aba) {
        this();
        this.fichaPedida = almaId;
        // Resolved to an index now; the soul is looked up later, once the model loads.
        this.abaPedida = AlmasUi.abaPorNome(aba);
    }

    /** O pedido de ficha, cumprido assim que temos as almas na mão (entrada ou chegada). */
    private void abrirFichaPedida(long agora) {
        // Waits until the model is loaded. The request is then consumed once, even if no soul has
        // that id.
        if (fichaPedida == null || !modelo.carregado) return;
        AlmasModelo.Alma a = modelo.porId(fichaPedida);
        fichaPedida = null;
        if (a != null) ui.abrirFicha(a.def(), abaPedida, modelo, agora, saida);
    }

    public AlmasTela() {
        super(Component.m_237115_("gui.dragonminez.hub.almas"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.ALMAS;
    }

    @Override
    protected int getMinGuiWidth() {
        return 620;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        AlmasClienteEstado.aoProjecao = this::chegouProjecao;
        // Can run again on the same screen. The projection callback is rebound every time, but
        // opening the UI and applying the cached projection happen only on the first run.
        if (pediu) return;
        pediu = true;
        long agora = System.currentTimeMillis();
        // A projeção que já está aqui monta direto, sem passar pela chegada de uma nova.
        AlmaProjecaoS2C ultima = AlmasClienteEstado.projecao;
        // Without a cached projection the model stays empty until one arrives.
        if (ultima != null) this.modelo = AlmasModelo.ler(ultima.json());
        ui.abrir(agora, saida);
        abrirFichaPedida(agora);
    }

    @Override
    public void m_7861_() {
        // Reset to a no-op so a projection arriving after close no longer reaches this screen.
        AlmasClienteEstado.aoProjecao = () -> { };
        super.m_7861_();
    }

    /** A projeção crua (pra extensões do lado cliente). Reparseia só quando chega uma nova. */
    private AlmaProjecaoS2C lidaDe;
    private JsonObject lida = new JsonObject();

    private JsonObject projecaoJson() {
        AlmaProjecaoS2C p = AlmasClienteEstado.projecao;
        // Compared by reference, so the JSON is parsed once per new projection. Malformed JSON
        // yields an empty object, and it is not reparsed until a different projection arrives.
        if (p != lidaDe) {
            lidaDe = p;
            try {
                lida = p == null ? new JsonObject() : JsonParser.parseString(p.json()).getAsJsonObject();
            } catch (RuntimeException ruim) {
                lida = new JsonObject();
            }
        }
        return lida;
    }

    /** Abre a interface de novo, sem recriar a tela. */
    void aviso() {
        ui.abrirDeNovo(System.currentTimeMillis(), saida);
    }

    /** O servidor mandou a projeção: lida aqui e entregue ao motor, que decide o que faz disso. */
    private void chegouProjecao() {
        AlmaProjecaoS2C p = AlmasClienteEstado.projecao;
        if (p == null) return;
        long agora = System.currentTimeMillis();
        AlmasModelo novo = AlmasModelo.ler(p.json());
        AlmasModelo antes = this.modelo;
        // The new model inherits from the previous one before the swap, and the UI gets both to
        // compare.
        novo.herdar(antes);
        this.modelo = novo;
        ui.aoProjecao(antes, novo, p.resultado(), p.operacao(), agora, saida);
        abrirFichaPedida(agora);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        // Tudo no tamanho lógico: a escala entra de uma vez, só no beginUiScale.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);
        long agora = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.1 so a stall does not make animations jump. A 250 ms
        // gap counts as 0.1, and the first frame counts as 0.
        float dt = ultimoQuadro == 0L ? 0.0F : Math.min(0.1F, (agora - ultimoQuadro) / 1000.0F);
        ultimoQuadro = agora;
        int W = getUiWidth();
        int H = getUiHeight();
        // O retrato precisa saber a escala da vez (ela pode mudar ao redimensionar).
        float escala = getUiScale();
        // Portrait pixel density is the UI scale times the window's GUI scale, for example 1.5 × 2
        // = 3. It is recomputed every frame because either can change on resize.
        AlmasRetratos.INSTANCIA.pixels =
                escala * (float) Minecraft.m_91087_().m_91268_().m_85449_();

        // A cena e a carta relevada mandam na atenção: por trás delas não acende brilho nem clique.
        boolean sobreposto = ui.cena != null || ui.cartaoAtual(agora) != null;
        PincelGui p = new PincelGui(g, escala, agora);
        AlmaEstadoS2C est = AlmasClienteEstado.estado;
        // Bit 1 of the state flags turns on PvP.
        boolean pvp = est != null && (est.flags() & 1) != 0;
        AlmasCtx c = new AlmasCtx(p, TextosMc.INSTANCIA, AlmasRetratos.INSTANCIA,
                new AlmasLayout(W, H), modelo, ui, mundo, sobreposto ? -1 : mx, sobreposto ? -1 : my,
                CantoCabecalho.livreAte(W), agora, dt, pvp);

        // The frame is exposed only while the page paints. Outside that window the Mundo callbacks
        // see null and draw nothing.
        quadro = g;
        AlmasPintor.desenhar(c, f_96547_.m_92852_(ChampionsMenuTheme.clean(f_96539_)));
        quadro = null;
        // Clicks are tested against the targets from the most recent paint.
        alvos = c.alvos;
        // The hold check runs after the targets are refreshed, so it judges the current layout.
        segurando(mx, my, agora);

        // A moldura do menu por cima da página.
        super.m_88315_(g, sobreposto ? -1 : mx, sobreposto ? -1 : my, parcial);

        // Cena e carta relevada ficam por cima de TUDO (inclusive do título do menu).
        g.m_280262_();
        // The overlay is pushed to z 500 so it covers the menu frame and title. The pop further
        // down must stay paired with this push.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        // Unlike the page, the overlay gets the real mouse position.
        AlmasCtx topo = new AlmasCtx(p, TextosMc.INSTANCIA, AlmasRetratos.INSTANCIA,
                c.L, modelo, ui, mundo, mx, my,
                CantoCabecalho.livreAte(W), agora, dt, pvp);
        AlmasCenas.mensagem(topo); // a mensagem desenha na frente de tudo
        if (ui.cena != null) {
            // Toca os sons que a cena já pediu até agora
            for (String som = ui.proximoSom(agora); som != null; som = ui.proximoSom(agora)) somCena(som);
            if (ui.cena != null) // a cena pode ter terminado neste mesmo quadro
                AlmasCenas.despertar(topo, ui.cena, ui.tempoCena(agora));
        } else {
            AlmasUi.Cartao k = ui.cartaoAtual(agora);
            if (k != null) AlmasCenas.cartao(topo, k, (agora - ui.cartaoDesde) / 1000F);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
        endUiScale(g);
    }

    /** Segurar o botão soma tempo; sair do botão conta como soltar. Completo, dispara a ação. */
    private void segurando(int mx, int my, long agora) {
        String id = ui.segurar.id();
        if (id == null) return;
        boolean ainda = false;
        // The hold continues only while the pointer is still inside a target with the same id.
        for (AlmasCtx.Alvo a : alvos) if (a.id().equals(id) && a.em(mx, my)) ainda = true;
        if (ui.segurar.completou(id, ainda, agora)) ui.completouSegurar(id, modelo, agora, saida);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        long agora = System.currentTimeMillis();
        // During a scene every click is consumed; it only speeds the scene up.
        if (ui.cena != null) {
            ui.pularCena(agora); // qualquer clique no meio da cena apressa, igual o shift
            return true;
        }
        if (ui.cartaoAtual(agora) != null) {
            ui.pularCartao(agora); // a carta relevada: clicou, já saiu
            return true;
        }
        // The menu frame gets the click before the page.
        if (super.m_6375_(mouseX, mouseY, button)) return true; // moldura do menu primeiro
        // Only the left button acts on the page, and never during a menu transition.
        if (button != 0 || isMenuTransitioning()) return false;
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        // Uma aba de extensão (guardiões, expedições, memórias) responde pelos seus próprios
        // cliques antes dos alvos da página.
        AlmasModelo.Alma aberta = ui.fichaDef == null ? null : modelo.principal(ui.fichaDef);
        String ext = ui.pagina == AlmasUi.Pagina.GUARDIOES ? "guardioes"
                : ui.pagina == AlmasUi.Pagina.EXPEDICOES ? "expedicoes"
                : ui.pagina == AlmasUi.Pagina.FICHA && ui.fichaAba == 3 ? "memorias" : null;
        AlmasExtensaoCliente.Aba daExt = ext == null ? null : AlmasExtensaoCliente.aba(ext);
        // The extension gets "" when no sheet is open.
        if (daExt != null && daExt.clicar(mx, my, aberta == null ? "" : aberta.id())) return true;
        for (AlmasCtx.Alvo a : alvos) {
            if (!a.em(mx, my)) continue;
            // O botão que a gente segura não age no clique: só começa a contar.
            if (a.id().startsWith("seg:")) {
                ui.segurar.apertar(a.id(), agora);
                return true;
            }
            if (ui.clique(a.id(), modelo, agora, saida)) return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing anywhere stops the hold, inside the target or not.
        ui.segurar.soltar();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (ui.cena != null) return true;
        if (ui.pagina == AlmasUi.Pagina.PANTEAO) {
            // One wheel notch moves the target scroll 26 units. Wheel up (positive delta) scrolls
            // up.
            ui.rolGradeAlvo -= (float) delta * 26.0F;
            return true;
        }
        if (ui.pagina == AlmasUi.Pagina.FICHA) {
            ui.rolFichaAlvo -= (float) delta * 26.0F;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        long agora = System.currentTimeMillis();
        boolean shift = keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT;
        boolean esc = keyCode == GLFW.GLFW_KEY_ESCAPE;
        // While a scene is up every key is swallowed, so nothing reaches the menu.
        if (ui.cena != null) {
            if (shift || esc) ui.pularCena(agora); // Esc apressa a fala, não fecha o menu inteiro
            return true;
        }
        if (ui.cartaoAtual(agora) != null) {
            if (shift || esc) ui.pularCartao(agora);
            return true;
        }
        // Esc volta de dentro da ficha (e da escolha de equipar) sem fechar o menu de almas.
        if (esc && (ui.pagina == AlmasUi.Pagina.FICHA || ui.escolhendo != null)) {
            ui.clique("voltar", modelo, agora, saida);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private static void somCena(String nome) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(
                        SoundEvent.m_262824_(new ResourceLocation("dragonminez", nome)), 1.0F, 1.0F));
    }

    private static void somMenu() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(MainSounds.PIP_MENU.get(), 1.0F, 0.6F));
    }
}
