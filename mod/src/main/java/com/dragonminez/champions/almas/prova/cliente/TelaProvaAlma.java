package com.dragonminez.champions.almas.prova.cliente;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.prova.AlmaProvaRegras;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.treinamentomental.rede.TmRede;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.gui.character.util.MenuMotion;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tela da prova de uma alma: a alma contra o jogador, na identidade visual da zona das almas.
 *
 * <p>Ela só monta a cena e pede ao servidor que a prova comece; enquanto espera a resposta, o
 * botão fica desligado.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TelaProvaAlma extends ScaledScreen {

    /** Janela em que a tela espera a abertura do combate antes de desistir. */
    private static final long ESPERA_MS = 4_000L;

    private final Screen anterior;
    private final String almaId;
    private final String nome;
    private final String textura;
    private final int raridade;
    private final int estrelaNova;
    /**
     * Time the screen opened; the entrance animation counts seconds from here.
     */
    private final long aberta = Util.m_137550_();
    private final MenuMotion hoverBotao = new MenuMotion(0f);
    private final MenuMotion hoverVoltar = new MenuMotion(0f);

    /** Motivo mostrado quando a prova não pôde começar; vazio se não há nenhum. */
    private String motivo = "";

    /** Instante do pedido em curso; zero enquanto nada foi pedido. */
    private long pediuEm;

    /**
     * Layout from the last frame, which clicks are tested against. It is null until the first
     * render, so earlier clicks are ignored.
     */
    private AlmaProvaLayout.Vs layout;

    private TelaProvaAlma(Screen anterior, String almaId, String definicao, String nome,
                         String icone, int raridade, int estrelaNova) {
        super(Component.m_237115_("almas.prova.titulo"));
        this.anterior = anterior;
        this.almaId = almaId;
        // Nome traduzido da definição, se houver; senão o nome recebido.
        String chave = "almas.prova.nome." + AlmaProvaRegras.slug(definicao);
        this.nome = I18n.m_118936_(chave) ? I18n.m_118938_(chave, new Object[0]) : nome;
        this.textura = AlmaProvaPintor.texturaDe(icone);
        this.raridade = raridade;
        this.estrelaNova = estrelaNova;
    }

    /** Abre a tela agora, voltando depois para a tela atual. */
    public static void abrir(String almaId, String definicao, String nome, String icone,
                             int raridade, int estrelaNova) {
        Minecraft mc = Minecraft.m_91087_();
        // The screen open now is kept so that going back returns to it.
        mc.m_91152_(new TelaProvaAlma(mc.f_91080_, almaId, definicao, nome, icone, raridade, estrelaNova));
    }

    /** A prova não começou, e o servidor disse por quê: a espera termina. */
    static void recusada(String motivo) {
        // A refusal is only applied if this screen is still the one open; otherwise it is dropped.
        if (!(Minecraft.m_91087_().f_91080_ instanceof TelaProvaAlma tela)) {
            return;
        }
        // A null reason becomes empty, keeping the rule that empty means no reason.
        tela.motivo = motivo == null ? "" : motivo;
        // Clearing the request time ends the wait and re-enables the button.
        tela.pediuEm = 0L;
    }

    /** O combate abriu: a tela fecha. */
    static void comecou() {
        if (Minecraft.m_91087_().f_91080_ instanceof TelaProvaAlma) {
            // This closes to no screen at all, not back to the previous one.
            Minecraft.m_91087_().m_91152_(null);
        }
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
    protected float getMinUiScale() {
        return 0.5f;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // Sem fundo padrão; o pintor desenha a cena inteira.
    }

    /** Motivo de a prova estar fechada, segundo a última projeção; vazio quando ela pode começar. */
    private String motivoDaProjecao() {
        // Any missing field or malformed JSON counts as open. The button stays enabled and the
        // server has the final say.
        try {
            AlmaProjecaoS2C proj = AlmasClienteEstado.projecao;
            if (proj == null || proj.json() == null || proj.json().isEmpty()) {
                return "";
            }
            JsonObject o = JsonParser.parseString(proj.json()).getAsJsonObject();
            if (!o.has("prova")) {
                return "";
            }
            JsonObject p = o.getAsJsonObject("prova");
            return p.get("aberta").getAsBoolean() ? "" : p.get("motivo").getAsString();
        } catch (RuntimeException falha) {
            return "";
        }
    }

    private boolean esperando() {
        // The wait lasts only 4,000 ms after the request. Zero always means nothing was asked.
        return pediuEm != 0L && Util.m_137550_() - pediuEm < ESPERA_MS;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        // Sem resposta do servidor dentro do prazo: a tela desiste de esperar.
        if (pediuEm != 0L && !esperando()) {
            pediuEm = 0L;
            motivo = "almas.prova.motivo.indisponivel";
        }

        beginUiScale(g);
        int W = getUiWidth();
        int H = getUiHeight();
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        long agora = Util.m_137550_();
        PincelGui p = new PincelGui(g, getUiScale(), agora);

        String fechada = motivoDaProjecao();
        // A refusal or timeout from this screen takes precedence over the projection's reason.
        // Both are translation keys.
        String aviso = !motivo.isEmpty() ? motivo : fechada;

        String titulo = I18n.m_118938_("almas.prova.titulo", new Object[0]);
        String texto = aviso.isEmpty()
                ? I18n.m_118938_("almas.prova.explica", new Object[0])
                : I18n.m_118938_(aviso, new Object[0]);
        AlmaProvaLayout.Vs L = AlmaProvaLayout.vs(W, H, titulo, texto, p::largura);
        this.layout = L;
        // The button needs the trial to be open and no request in flight.
        boolean ligado = fechada.isEmpty() && !esperando();

        // For example, 1,500 ms after opening gives 1.5 seconds.
        float d = (agora - aberta) / 1000f;
        AlmaProvaPintor.vs(p, L, new AlmaProvaPintor.TextosVs(
                        titulo,
                        I18n.m_118938_("almas.prova.subtitulo", new Object[]{nome, estrelaNova - 1, estrelaNova}),
                        I18n.m_118938_("almas.prova.voce", new Object[0]),
                        I18n.m_118938_("almas.prova.vs", new Object[0]),
                        I18n.m_118938_(esperando() ? "almas.prova.entrando" : "almas.prova.entrar", new Object[0]),
                        I18n.m_118938_("almas.prova.voltar", new Object[0]),
                        !aviso.isEmpty(), ligado), textura, raridade, d,
                hoverBotao.sample(ligado && AlmaProvaLayout.dentro(L.botao, mx, my) ? 1f : 0f),
                hoverVoltar.sample(AlmaProvaLayout.dentro(L.voltar, mx, my) ? 1f : 0f));
        // The brush is flushed first so the player is drawn on top of the scene.
        p.descarregar();

        // O jogador, desenhado depois do pincel, entrando pela borda esquerda.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The player slides in from the left by 0.375·W·(1 − ease(d/0.4)). With W = 620 and
            // ease at 0, that is 233 units.
            int cx = L.jogadorX - Math.round(W * 0.375f * (1f - AlmaProvaPintor.ease(d / 0.4f)));
            try {
                g.m_280168_().m_85836_();
                // Pushed forward in depth so the model sits in front of the painted scene.
                g.m_280168_().m_252880_(0f, 0f, 60f);
                // The model looks toward the mouse, measured from a point 1.6 scales above the
                // feet.
                MenuFadeContext.runOpaque(() -> InventoryScreen.m_274545_(g, cx, L.jogadorPe, L.jogadorEscala,
                        (float) (cx - mx), (float) (L.jogadorPe - L.jogadorEscala * 1.6f - my), mc.f_91074_));
            } catch (RuntimeException ignorado) {
            } finally {
                // The matrix is restored in finally, even if drawing the player throws.
                g.m_280168_().m_85849_();
            }
        }

        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int botao) {
        AlmaProvaLayout.Vs L = this.layout;
        if (L == null || botao != 0) {
            return false;
        }
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        if (AlmaProvaLayout.dentro(L.voltar, mx, my)) {
            m_7379_();
            return true;
        }
        // Waiting and the projection are checked again here, so repeated clicks during the wait
        // send only one request.
        if (AlmaProvaLayout.dentro(L.botao, mx, my) && !esperando() && motivoDaProjecao().isEmpty()) {
            this.motivo = "";
            this.pediuEm = Util.m_137550_();
            // The request is tagged with its own timestamp.
            TmRede.paraServidor(new AlmaAcaoC2S("prova_entrar",
                    "alma=" + almaId + ";estrela=" + estrelaNova, "prova:" + pediuEm));
            return true;
        }
        return false;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(anterior);
    }
}
