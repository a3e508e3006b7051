/*
 * Shows the screen for winning a soul's trial. The constructor resolves the shown name and the
 * defeat line from translation keys built on the definition's slug. Each frame rebuilds the layout
 * from the current UI size and hands it, with the localized texts, to AlmaProvaPintor. It keeps
 * that layout so clicks are tested against the same rectangles that were drawn. A left click on
 * the back area goes through m_7379_, and a click on the main button closes this screen and opens
 * the soul's sheet on "evoluir".
 */
package com.dragonminez.champions.almas.prova.cliente;

import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.prova.AlmaProvaRegras;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.MenuMotion;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tela de vitória na prova de uma alma, na identidade visual da zona das almas.
 *
 * <p>Dela se vai para a ficha da alma, pronta para o despertar.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TelaProvaVitoria extends ScaledScreen {

    private final String almaId;
    private final String nome;
    private final String fala;
    private final String textura;
    private final int raridade;
    /**
     * Creation time in milliseconds, so the animation clock starts when the screen opens; for
     * example, 1500 ms later the render sees d = 1.5.
     */
    private final long aberta = Util.m_137550_();
    private final MenuMotion hoverBotao = new MenuMotion(0f);
    private final MenuMotion hoverVoltar = new MenuMotion(0f);

    /**
     * Null until the first frame is rendered, so clicks that arrive before any drawing are
     * ignored.
     */
    private AlmaProvaLayout.Vitoria layout;

    /**
     * The name falls back to the given one when no translation exists for the slug, while the
     * defeat line falls back to empty.
     */
    TelaProvaVitoria(String almaId, String definicao, String nome, String icone, int raridade) {
        super(Component.m_237115_("almas.prova.venceu.titulo"));
        this.almaId = almaId;
        String slug = AlmaProvaRegras.slug(definicao);
        String chaveNome = "almas.prova.nome." + slug;
        // Fala da alma derrotada, se houver tradução para ela.
        String chaveFala = "almas.prova.fala." + slug + ".perdeu";
        this.nome = I18n.m_118936_(chaveNome) ? I18n.m_118938_(chaveNome, new Object[0]) : nome;
        this.fala = I18n.m_118936_(chaveFala) ? I18n.m_118938_(chaveFala, new Object[0]) : "";
        this.textura = AlmaProvaPintor.texturaDe(icone);
        this.raridade = raridade;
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

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        beginUiScale(g);
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        long agora = Util.m_137550_();
        PincelGui p = new PincelGui(g, getUiScale(), agora);

        String titulo = I18n.m_118938_("almas.prova.venceu.titulo", new Object[0]);
        // With no defeat line the layout gets an empty string; otherwise the line is formatted
        // from the name and the line.
        String linha = fala.isEmpty() ? "" : I18n.m_118938_("almas.prova.venceu.fala", new Object[]{nome, fala});
        // The layout is recomputed every frame, so a window resize takes effect on the next draw,
        // and text is measured with the brush's own width function.
        AlmaProvaLayout.Vitoria L = AlmaProvaLayout.vitoria(getUiWidth(), getUiHeight(), titulo, linha, p::largura);
        this.layout = L;

        float d = (agora - aberta) / 1000f;
        AlmaProvaPintor.vitoria(p, L, new AlmaProvaPintor.TextosVitoria(
                        titulo,
                        I18n.m_118938_("almas.prova.venceu.liberado", new Object[0]),
                        I18n.m_118938_("almas.prova.venceu.despertar", new Object[0]),
                        I18n.m_118938_("almas.prova.voltar", new Object[0])), textura, raridade, d,
                hoverBotao.sample(AlmaProvaLayout.dentro(L.botao, mx, my) ? 1f : 0f),
                hoverVoltar.sample(AlmaProvaLayout.dentro(L.voltar, mx, my) ? 1f : 0f));
        p.descarregar();
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int botao) {
        AlmaProvaLayout.Vitoria L = this.layout;
        if (L == null || botao != 0) {
            return false;
        }
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        // The back area is tested before the main button, so the back area takes the click
        // wherever the two overlap.
        if (AlmaProvaLayout.dentro(L.voltar, mx, my)) {
            m_7379_();
            return true;
        }
        if (AlmaProvaLayout.dentro(L.botao, mx, my)) {
            // Fecha esta tela e abre a ficha da alma na evolução.
            Minecraft.m_91087_().m_91152_(null);
            AlmasExtensaoCliente.abrirFicha.abrir(almaId, "evoluir");
            return true;
        }
        return false;
    }
}
