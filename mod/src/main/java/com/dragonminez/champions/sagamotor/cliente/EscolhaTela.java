/*
 * Turns a choice message from the server into a modal screen, unless the conversation screen
 * already takes the choice. Each frame draws the question panel above the center and numbered
 * option buttons below it, and records which option is under the mouse. A left click uses that
 * recorded option; a digit key picks the option with that number. Only the first answer is sent,
 * as the choice's seq plus the option index. The screen stays open until a server close names the
 * same seq.
 */
package com.dragonminez.champions.sagamotor.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.sagamotor.rede.SagaMotorC2S;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tela modal de escolha: mostra a pergunta acima do centro e as opções (duas ou mais) abaixo.
 * A resposta é um clique ou a tecla numérica da opção, e só a primeira resposta é enviada ao
 * servidor. A tela não pausa o jogo.
 */
@OnlyIn(Dist.CLIENT)
public final class EscolhaTela extends Screen {

    /**
     * Ties the answer packet to this choice; fechar closes the screen only when its seq matches.
     */
    private final int seq;
    private final Component pergunta;
    private final List<Component> opcoes = new ArrayList<>();
    /**
     * The render fade-in is measured from this moment.
     */
    private final long abertaEm = System.currentTimeMillis();
    /**
     * Rewritten on every render, so a click answers the option that was highlighted in the last
     * drawn frame.
     */
    private int hover = -1;
    /**
     * Once set, buttons draw as inactive and pendente stops reporting this screen.
     */
    private boolean respondeu;
    private String npc = "";
    private long prazoMs;

    private EscolhaTela(int seq, Component pergunta, List<Component> opcoes) {
        super(Component.m_237115_("gui.dragonminez.saga_motor.escolha.titulo"));
        this.seq = seq;
        this.pergunta = pergunta;
        this.opcoes.addAll(opcoes);
    }

    /** Uma escolha chegou do servidor: abre a tela, salvo se a ConversaTela já a recebeu. */
    static void abrir(JsonObject json) {
        // Missing fields fall back to seq 0, an empty question, an empty npc and a zero deadline.
        int seq = json.has("seq") ? json.get("seq").getAsInt() : 0;
        Style legivel = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        String cruaFala = json.has("pergunta") ? json.get("pergunta").getAsString() : "";
        MutableComponent pergunta = cruaFala.isEmpty() ? Component.m_237119_()
                : Component.m_237115_(TextoRacaCliente.chave(cruaFala)).m_130948_(legivel);
        List<Component> opcoes = new ArrayList<>();
        if (json.has("opcoes") && json.get("opcoes").isJsonArray()) {
            for (JsonElement opcao : json.getAsJsonArray("opcoes")) {
                opcoes.add(Component.m_237115_(TextoRacaCliente.chave(opcao.getAsString())).m_130948_(legivel));
            }
        }
        // This return also comes before ConversaTela is consulted, so an invalid choice reaches
        // neither screen.
        if (opcoes.size() < 2) return; // não se abre uma tela sem escolha possível
        EscolhaTela tela = new EscolhaTela(seq, pergunta, opcoes);
        tela.npc = json.has("npc") ? json.get("npc").getAsString() : "";
        tela.prazoMs = json.has("prazoMs") ? json.get("prazoMs").getAsLong() : 0L;
        // npc and prazoMs are filled in first because they are passed along; when the conversation
        // accepts the choice, the screen built here is dropped.
        if (ConversaTela.receberEscolha(seq, tela.npc, pergunta, opcoes, tela.prazoMs)) return;
        Minecraft.m_91087_().m_91152_(tela);
    }

    /** Uma escolha aberta na tela e ainda sem resposta. */
    public record Pendente(int seq, String npc, Component pergunta, List<Component> opcoes, long prazoMs) {}

    public static Pendente pendente() {
        // Yields null when another screen is open or this one was answered; the options list is
        // copied so callers cannot change the screen's list.
        return Minecraft.m_91087_().f_91080_ instanceof EscolhaTela tela && !tela.respondeu
                ? new Pendente(tela.seq, tela.npc, tela.pergunta, List.copyOf(tela.opcoes), tela.prazoMs) : null;
    }

    // O servidor encerrou a escolha: avisa a conversa, fecha a tela dessa escolha e mostra o
    // desfecho no chat, se houver.
    static void fechar(int seq, String desfecho) {
        // The conversation is told in every case, even when no choice screen is open.
        ConversaTela.escolhaFechou(seq, desfecho);
        Minecraft mc = Minecraft.m_91087_();
        // A late close for an older seq leaves a newer choice screen open.
        if (mc.f_91080_ instanceof EscolhaTela tela && tela.seq == seq) mc.m_91152_(null);
        if (desfecho != null && !desfecho.isEmpty() && mc.f_91074_ != null)
            mc.f_91074_.m_5661_(Component.m_237115_(TextoRacaCliente.chave(desfecho)), false);
    }

    @Override
    public boolean m_7043_() { return false; } // não pausa o jogo

    /**
     * Capped at 320 with a 16 px margin on each side, e.g. a 200 px window gives 168.
     */
    private int largura() { return Math.min(320, this.f_96543_ - 32); }

    /**
     * Each button is 18 px high on a 22 px pitch, leaving 4 px gaps; with height 240, option 2
     * starts at 120 + 4 + 44 = 168.
     */
    private int topoOpcao(int i) { return this.f_96544_ / 2 + 4 + i * 22; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        // Ramps from 0 to 1 over 180 ms, so at 90 ms the alpha is 0.5.
        float alpha = Math.min(1f, (System.currentTimeMillis() - this.abertaEm) / 180f);
        int largura = largura();
        int x0 = (this.f_96543_ - largura) / 2;
        // A pergunta, quebrada em linhas e ancorada acima do centro.
        List<FormattedCharSequence> linhas = this.f_96547_.m_92923_(this.pergunta, largura - 20);
        // 7 px padding above and below plus 10 px per line, e.g. two lines give 34; y0 puts the
        // panel's bottom 8 px above the center.
        int altPergunta = 14 + linhas.size() * 10;
        int y0 = this.f_96544_ / 2 - 8 - altPergunta;
        ChampionsMenuTheme.panel(g, x0, y0, largura, altPergunta, 0xFF2A2F3A, alpha);
        for (int i = 0; i < linhas.size(); i++) {
            g.m_280649_(this.f_96547_, linhas.get(i), x0 + 10, y0 + 7 + i * 10,
                    FadeAlpha.text(0xFFE4EDF3, alpha), false);
        }
        // Resetting first means a click outside every option falls through to the default handler.
        this.hover = -1;
        for (int i = 0; i < this.opcoes.size(); i++) {
            int y = topoOpcao(i);
            boolean dentro = mx >= x0 && mx < x0 + largura && my >= y && my < y + 18;
            if (dentro) this.hover = i;
            ChampionsMenuTheme.button(g, x0, y, largura, 18, dentro ? 1f : 0f, false, !this.respondeu);
            // The 1-based prefix matches the digit key that selects the option.
            MutableComponent linha = Component.m_237113_((i + 1) + "  ").m_7220_(this.opcoes.get(i));
            g.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, linha, largura - 16),
                    x0 + 8, y + 5, FadeAlpha.text(dentro ? 0xFFEBC568 : 0xFFE4EDF3, alpha), false);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        if (botao == 0 && this.hover >= 0) { responder(this.hover); return true; }
        return super.m_6375_(mx, my, botao);
    }

    @Override
    public boolean m_7933_(int codigo, int scan, int modificadores) {
        // GLFW codes for keys 1 to 9 are consecutive, so key 3 gives index 2; any result outside
        // the option range goes to the default handling.
        int idx = codigo - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
        if (idx >= 0 && idx < this.opcoes.size()) { responder(idx); return true; }
        return super.m_7933_(codigo, scan, modificadores);
    }

    private void responder(int idx) {
        if (this.respondeu) return;
        this.respondeu = true; // só a primeira resposta é enviada
        // The screen is not closed here; it waits for the server's close, drawn with inactive
        // buttons.
        SagaMotorRede.enviarServidor(new SagaMotorC2S((byte) 1, this.seq, idx));
    }
}
