/*
 * Shows a screen for picking a mental-training fight: one card per villain read from a JSON
 * catalog, each with up to three level buttons, a model preview and record stats, plus a footer
 * with a hold-to-start button. ler rebuilds the card list from TreinoMentalCliente.catalogo() and
 * keeps the chosen level of each villain in nivelEscolhido across reloads. Rendering stores
 * whether the mouse is over the button in mouseNoBotao. Each m_86600_ call reads that flag and the
 * key flag to fill or drain segurando. When segurando reaches SEGURAR while bloqueio() is empty,
 * the screen sends pedirInicio with the selected card and level.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.comum.TmEntidades;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.gui.character.util.MenuMotion;
import com.dragonminez.common.init.MainSounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Tela de escolha do treino mental: um cartão por vilão, com o nível selecionável em cada um.
 * Segurar o botão (ou Enter/Espaço) até encher a barra pede ao servidor o início do confronto escolhido.
 */
@OnlyIn(Dist.CLIENT)
public final class TelaMemorias extends BaseMenuScreen {

    private static final int GOLD = 0xFFEBC568;
    private static final int CYAN = 0xFF94CFE2;
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int RED = 0xFFE0605A;
    /**
     * Number of m_86600_ calls the button must stay held before the start request is sent; it also
     * sets the scale of the progress bar.
     */
    private static final int SEGURAR = 16;
    private static final int GAP = 8;
    // Altura reservada ao rodapé abaixo dos cartões.
    private static final int RODAPE = 44;

    /**
     * One level of a villain as sent by the catalog; an empty motivo means the level is unlocked,
     * and any other value is the translation key of the reason it is locked.
     */
    private record Nivel(String id, String motivo, long melhorTicks, String melhorNota, int vitorias,
                         String tpMin, String tpVitoria, String tpPrimeira) {}

    /**
     * One villain card; cor always has its alpha byte forced to full, and maestria fills that many
     * of the four pips drawn on the card.
     */
    private record Cartao(String id, String nome, String arco, String titulo, int cor, String modelo,
                          String textura, float escala, boolean gigante, int maestria, List<Nivel> niveis,
                          List<String> desafios) {
    }

    /**
     * Axis-aligned rectangle in UI coordinates; dentro includes the left and top edges and
     * excludes the right and bottom ones.
     */
    private record Caixa(int x, int y, int w, int h) {
        boolean dentro(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Cartao> cartoes = new ArrayList<>();
    /**
     * Chosen level index per villain id; it is not cleared when the catalog is reread, so a choice
     * survives a reload while it stays valid.
     */
    private final Map<String, Integer> nivelEscolhido = new HashMap<>();
    /**
     * Preview entities cached per villain id, created on first draw.
     */
    private final Map<String, MenteVilaoEntity> previas = new HashMap<>();
    private final Map<String, MenuMotion> hovers = new HashMap<>();
    private String motivo = "";
    /**
     * Countdown shown after the recharge reason; it is set from the catalog and lowered by one on
     * each m_86600_ call until it reaches zero.
     */
    private long recarga;
    private double hojeMin;
    private double faixaMin;
    private double multDiario = 1.0D;
    private int sel;
    private int segurando;
    private boolean mouseNoBotao;
    private boolean teclaSegurada;
    /**
     * Set after the first catalog that parses, so m_7856_ stops asking the server again on later
     * calls.
     */
    private boolean carregado;

    public TelaMemorias() {
        super(Component.m_237115_("treinamento_mental.tela.titulo"));
    }

    /** Se a tela já está aberta, relê o catálogo em vez de abrir outra. */
    public static void abrir() {
        // If the screen is already showing, only the data is reread, which keeps the current
        // selection and hold progress.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TelaMemorias t) {
            t.ler();
            return;
        }
        TelaMemorias t = new TelaMemorias();
        mc.m_91152_(t);
        t.ler();
    }

    /** Relê o catálogo se a tela ainda está aberta. */
    public static void atualizar() {
        if (Minecraft.m_91087_().f_91080_ instanceof TelaMemorias t) t.ler();
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.MINIGAMES;
    }

    @Override
    protected void m_7856_() {
        // The catalog is requested only once per screen instance, but ler still runs so that any
        // catalog already cached on the client is shown at once.
        super.m_7856_();
        if (!carregado) TreinoMentalCliente.pedirCatalogo();
        ler();
    }

    private void ler() {
        String json = TreinoMentalCliente.catalogo();
        // No catalog yet: the previous state, including the error reason, stays untouched.
        if (json == null || json.isBlank()) return;
        try {
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            // The cards are built into a separate list first, so a malformed entry that throws
            // leaves the cards shown before untouched and only sets the invalid-catalog reason.
            List<Cartao> novos = new ArrayList<>();
            this.motivo = str(raiz, "motivo");
            this.recarga = raiz.has("recarga") ? raiz.get("recarga").getAsLong() : 0L;
            this.hojeMin = raiz.has("hojeMinutos") ? raiz.get("hojeMinutos").getAsDouble() : 0D;
            // A missing daily band defaults to 60 minutes, and a missing multiplier defaults to
            // 1.0, which the footer shows as 100 percent.
            this.faixaMin = raiz.has("faixaMinutos") ? raiz.get("faixaMinutos").getAsDouble() : 60D;
            this.multDiario = raiz.has("multDiario") ? raiz.get("multDiario").getAsDouble() : 1.0D;
            for (JsonElement el : raiz.getAsJsonArray("viloes")) {
                JsonObject c = el.getAsJsonObject();
                JsonObject r = c.getAsJsonObject("retrato");
                List<Nivel> ns = new ArrayList<>();
                for (JsonElement ne : c.getAsJsonArray("niveis")) {
                    JsonObject n = ne.getAsJsonObject();
                    ns.add(new Nivel(str(n, "id"), str(n, "motivo"), n.get("melhorTicks").getAsLong(),
                            str(n, "melhorNota"), n.get("vitorias").getAsInt(),
                            str(n, "tpPorMinuto"), str(n, "tpVitoria"), str(n, "tpPrimeira")));
                }
                List<String> des = new ArrayList<>();
                // A missing challenge list counts as empty, while a missing niveis array or
                // retrato object makes the whole parse fail.
                JsonArray da = c.has("desafios") ? c.getAsJsonArray("desafios") : new JsonArray();
                for (JsonElement d : da) des.add(d.getAsString());
                novos.add(new Cartao(str(c, "id"), str(c, "nome"), str(c, "arco"), str(c, "titulo"),
                        VilaoDef.cor(str(c, "cor"), 0xFFFFFF) | 0xFF000000, str(r, "modelo"),
                        str(r, "textura"), r.get("escala").getAsFloat(),
                        r.has("gigante") && r.get("gigante").getAsBoolean(),
                        c.get("maestria").getAsInt(), ns, des));
            }
            cartoes.clear();
            cartoes.addAll(novos);
            this.carregado = true;
            // Clamps the selection to the new list; with no cards, min gives -1 and max brings it
            // back to 0.
            this.sel = Math.max(0, Math.min(sel, cartoes.size() - 1));
            for (Cartao c : cartoes) {
                Integer atual = nivelEscolhido.get(c.id());
                // A stored level is replaced when it is absent, past the end of the new list, or
                // now locked; it becomes the highest unlocked index.
                if (atual == null || atual >= c.niveis().size()
                        || !c.niveis().get(atual).motivo().isEmpty()) {
                    nivelEscolhido.put(c.id(), maiorDestrancado(c));
                }
            }
        } catch (RuntimeException falha) {
            this.motivo = "treinamento_mental.motivo.catalogo_invalido";
        }
    }

    /**
     * Reads a string field and returns "" when the key is missing, JSON null, or not convertible,
     * so callers can treat empty as "no value" without null checks.
     */
    private static String str(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Returns the last index whose motivo is empty, or 0 if none is. For motivos ["", "", "x"] the
     * loop keeps 0, then 1, and returns 1.
     */
    private static int maiorDestrancado(Cartao c) {
        int m = 0;
        for (int i = 0; i < c.niveis().size(); i++) {
            if (c.niveis().get(i).motivo().isEmpty()) m = i;
        }
        return m;
    }

    private Cartao atual() {
        // Null only when there are no cards; sel is clamped again here because it can be set from
        // outside through escolher.
        return cartoes.isEmpty() ? null : cartoes.get(Math.max(0, Math.min(sel, cartoes.size() - 1)));
    }

    private Nivel nivelAtual(Cartao c) {
        if (c == null || c.niveis().isEmpty()) return null;
        int i = nivelEscolhido.getOrDefault(c.id(), 0);
        // Defaults to level 0 and clamps the stored index, so a stale value never indexes past the
        // list.
        return c.niveis().get(Math.max(0, Math.min(i, c.niveis().size() - 1)));
    }

    private static boolean trancado(Cartao c) {
        // A card counts as locked when its first level carries a reason; a card with no levels is
        // not locked.
        return !c.niveis().isEmpty() && !c.niveis().get(0).motivo().isEmpty();
    }

    /**
     * Checks run in a fixed order: no card, then the catalog-wide reason, then a missing level,
     * then the level's own reason. The first non-empty key is returned, and "" means starting is
     * allowed.
     */
    private String bloqueio() {
        Cartao c = atual();
        if (c == null) return "treinamento_mental.motivo.carregando";
        if (!motivo.isEmpty()) return motivo;
        Nivel n = nivelAtual(c);
        if (n == null) return "treinamento_mental.motivo.nivel_invalido";
        if (!n.motivo().isEmpty()) return n.motivo();
        return "";
    }

    private Caixa corpo() {
        // Centred main area: at most 720 wide with 12 units of margin on each side, and at most
        // 300 tall. With a UI width of 640, w is 616 and x is 12.
        int w = Math.min(720, getUiWidth() - 24);
        int h = Math.min(300, getUiHeight() - 112);
        return new Caixa((getUiWidth() - w) / 2, (getUiHeight() - h) / 2 + 2, w, h);
    }

    private Caixa cartaoCaixa(int i) {
        Caixa b = corpo();
        int n = Math.max(1, cartoes.size());
        // Splits the width evenly with GAP between cards. For w 720 and three cards, cw is (720 -
        // 16) / 3 = 234, so the cards start at offsets 0, 242 and 484.
        int cw = (b.w() - (n - 1) * GAP) / n;
        return new Caixa(b.x() + i * (cw + GAP), b.y(), cw, b.h() - RODAPE);
    }

    private Caixa nivelCaixa(Caixa c, int k) {
        // Three level buttons share the card width less 16. For cw 234 each is 72 wide, at offsets
        // 6, 80 and 154, so the last ends at 226, inside the card.
        int nw = (c.w() - 16) / 3;
        return new Caixa(c.x() + 6 + k * (nw + 2), c.y() + c.h() - 70, nw, 14);
    }

    private Caixa botao() {
        Caixa b = corpo();
        // The start button has a fixed size of 156 by 24 and is anchored to the bottom-right of
        // the main area, inside the footer strip that cards leave free.
        return new Caixa(b.x() + b.w() - 156, b.y() + b.h() - 32, 156, 24);
    }

    private float hover(String id, boolean sobre) {
        // Each hover key gets its own MenuMotion starting at 0, sampled with target 1 while
        // hovered and 0 otherwise; keys are "c" plus the card index, "n" plus the card and level
        // index, and "botao".
        return this.hovers.computeIfAbsent(id, k -> new MenuMotion(0.0F)).sample(sobre ? 1.0F : 0.0F);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        // Mouse coordinates are converted to UI space once and reused for hit tests and for the
        // call to the superclass.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);
        applyZoom(g, parcial);
        if (cartoes.isEmpty()) {
            Caixa b = corpo();
            ChampionsMenuTheme.panel(g, b.x(), b.y(), b.w(), b.h());
            // With no cards, the panel shows the catalog reason if there is one, otherwise the
            // loading key.
            TmTexto.centro(g, tr(motivo.isEmpty() ? "treinamento_mental.motivo.carregando" : motivo),
                    b.x() + b.w() / 2, b.y() + b.h() / 2 - 4, MUTED, false);
        } else {
            for (int i = 0; i < cartoes.size(); i++) cartao(g, cartoes.get(i), i, cartaoCaixa(i), mx, my);
            rodape(g, mx, my);
        }
        super.m_88315_(g, mx, my, parcial);
        endUiScale(g);
    }

    private void cartao(GuiGraphics g, Cartao c, int i, Caixa k, int mx, int my) {
        boolean escolhido = i == sel;
        boolean travado = trancado(c);
        float hv = hover("c" + i, k.dentro(mx, my));
        int acento = travado ? MUTED : c.cor();
        int x = k.x(), y = k.y(), w = k.w(), h = k.h();
        ChampionsMenuTheme.panel(g, x, y, w, h, acento, escolhido ? 1.0F : 0.62F + 0.2F * hv);
        g.m_280509_(x + 4, y + 3, x + w - 4, y + 4, ChampionsMenuTheme.alpha(acento, escolhido ? 0.9F : 0.45F));
        if (escolhido) g.m_280509_(x + 3, y + h - 2, x + w - 3, y + h - 1, acento);
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, tr(c.nome()), w - 48), x + 7, y + 8,
                travado ? MUTED : TEXT, true);
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, tr(c.arco()), w - 14), x + 7, y + 19, MUTED, false);
        for (int m = 0; m < 4; m++) {
            // Filled pips are gold and the fourth, when reached, is paler; unfilled ones use a dim
            // colour.
            int cor = m < c.maestria() ? (m == 3 ? 0xFFFFF2B0 : GOLD) : 0x44425562;
            ChampionsMenuTheme.plate(g, x + w - 40 + m * 8, y + 9, 6, 6, 2, cor);
        }
        MenteVilaoEntity prev = previa(c);
        // Baseline for the preview feet, 78 above the card bottom, which leaves room for the level
        // buttons and stats below.
        int pe = y + h - 78;
        if (prev != null) {
            int alto = pe - (y + 32);
            // Model scale is the free height divided by 7.5 for giants or 2.6 otherwise, then by
            // escala clamped to 0.7–1.4, and the result is clamped to 14–46. For card height 256,
            // alto is 146: a normal model at escala 1 gives 56, capped to 46, and a giant gives
            // 19.
            int esc = (int) Math.max(14.0F, Math.min(46.0F,
                    alto / (c.gigante() ? 7.5F : 2.6F) / Math.max(0.7F, Math.min(1.4F, c.escala()))));
            int cx = x + w / 2;
            try {
                g.m_280168_().m_85836_();
                // The model is pushed forward in depth so it is drawn over the card panel.
                g.m_280168_().m_252880_(0, 0, 60);
                // The offsets between the mouse and the preview point are passed with the entity,
                // so the model's pose follows the cursor.
                MenuFadeContext.runOpaque(() -> InventoryScreen.m_274545_(g, cx, pe, esc,
                        (float) (cx - mx), pe - alto * 0.7F - my, prev));
                g.m_280168_().m_85849_();
            } catch (RuntimeException ignorado) {
                // The pose is popped on failure too, so a failing model render does not leave the
                // pose stack unbalanced for the rest of the frame.
                g.m_280168_().m_85849_();
            }
        }
        if (travado) {
            g.m_280168_().m_85836_();
            // A higher depth than the preview puts the locked overlay over the model.
            g.m_280168_().m_252880_(0, 0, 200);
            List<FormattedCharSequence> motivoLinhas = f_96547_.m_92923_(tr(c.niveis().get(0).motivo()), w - 22);
            // Only the first two wrapped lines of the reason are kept, and the backing plate grows
            // by 10 for each line kept.
            if (motivoLinhas.size() > 2) motivoLinhas = motivoLinhas.subList(0, 2);
            ChampionsMenuTheme.plate(g, x + 8, y + h / 2 - 22, w - 16, 16 + motivoLinhas.size() * 10, 4, 0xE0101B27);
            TmTexto.centro(g, tr("treinamento_mental.tela.trancado"), x + w / 2, y + h / 2 - 18, MUTED, true);
            int my2 = y + h / 2 - 7;
            for (FormattedCharSequence linha : motivoLinhas) {
                g.m_280649_(f_96547_, linha, x + w / 2 - f_96547_.m_92724_(linha) / 2, my2, RED, false);
                my2 += 10;
            }
            g.m_280168_().m_85849_();
        }
        int esc = nivelEscolhido.getOrDefault(c.id(), 0);
        // At most three level buttons are drawn, matching the three slots of nivelCaixa; extra
        // levels have no button.
        for (int n = 0; n < c.niveis().size() && n < 3; n++) {
            Nivel nv = c.niveis().get(n);
            boolean livre = nv.motivo().isEmpty();
            Caixa b = nivelCaixa(k, n);
            float hb = hover("n" + i + "_" + n, livre && b.dentro(mx, my));
            // The selected state is drawn only on the chosen card, so other cards show no
            // highlighted level.
            ChampionsMenuTheme.button(g, b.x(), b.y(), b.w(), b.h(), hb, escolhido && n == esc, livre, acento);
            Component rot = tr("treinamento_mental.nivel.curto." + nv.id());
            TmTexto.centro(g, ChampionsMenuTheme.fit(f_96547_, rot, b.w() - 4), b.x() + b.w() / 2, b.y() + 3,
                    livre ? TEXT : 0x88425562, false);
        }
        Nivel nv = esc < c.niveis().size() ? c.niveis().get(esc) : null;
        int ly = y + h - 52;
        // Stats are skipped for a locked card or when the stored index points past its levels.
        if (nv == null || travado) return;
        Component rec = nv.vitorias() > 0
                ? tr("treinamento_mental.tela.recorde", TmTexto.tempo(nv.melhorTicks()), nv.melhorNota())
                : tr("treinamento_mental.tela.sem_recorde");
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, rec, w - 12), x + 7, ly,
                nv.vitorias() > 0 ? GOLD : MUTED, false);
        ly += 11;
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, tr("treinamento_mental.tela.tp_minuto",
                TmTexto.num(nv.tpMin())), w - 12), x + 7, ly, TEXT, false);
        ly += 10;
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, tr("treinamento_mental.tela.tp_vitoria",
                TmTexto.num(nv.tpVitoria())), w - 12), x + 7, ly, MUTED, false);
        ly += 10;
        // The TP values are strings from the catalog, and a first-victory bonus of exactly "0"
        // hides that line.
        if (!"0".equals(nv.tpPrimeira())) {
            TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, tr("treinamento_mental.tela.tp_primeira",
                    TmTexto.num(nv.tpPrimeira())), w - 12), x + 7, ly, GOLD, false);
        }
    }

    private MenteVilaoEntity previa(Cartao c) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded world or a registered entity type, no preview is made and the card
        // draws no model.
        if (mc.f_91073_ == null || TmEntidades.VILAO == null) return null;
        // When creation throws, the function returns null, and HashMap.computeIfAbsent records
        // nothing for a null result, so creation is tried again on the next draw.
        return previas.computeIfAbsent(c.id(), k -> {
            try {
                MenteVilaoEntity e = new MenteVilaoEntity(TmEntidades.VILAO, mc.f_91073_);
                e.previa(c.modelo(), c.textura(), Math.min(1.2F, c.escala()));
                return e;
            } catch (RuntimeException falha) {
                return null;
            }
        });
    }

    private void rodape(GuiGraphics g, int mx, int my) {
        Caixa b = corpo();
        Caixa bt = botao();
        String bl = bloqueio();
        boolean pode = bl.isEmpty();
        // Saved here for m_86600_, which has no mouse position of its own; the hold only counts
        // after at least one draw has placed the button.
        mouseNoBotao = bt.dentro(mx, my);
        Cartao c = atual();
        int acento = c == null ? CYAN : c.cor();
        float hv = hover("botao", mouseNoBotao && pode);
        ChampionsMenuTheme.button(g, bt.x(), bt.y(), bt.w(), bt.h(), hv, segurando > 0, pode, acento);
        if (segurando > 0) {
            // Progress bar width is (156 - 6) × segurando / SEGURAR; at segurando 8 it is 75 of
            // 150.
            g.m_280509_(bt.x() + 3, bt.y() + bt.h() - 3,
                    bt.x() + 3 + Math.round((bt.w() - 6) * segurando / (float) SEGURAR),
                    bt.y() + bt.h() - 1, acento);
        }
        Component rot = tr(segurando > 0 ? "treinamento_mental.tela.concentrando" : "treinamento_mental.tela.concentrar");
        TmTexto.centro(g, ChampionsMenuTheme.fit(f_96547_, rot, bt.w() - 8),
                bt.x() + bt.w() / 2, bt.y() + 8, pode ? TEXT : 0x88425562, false);

        // Coluna à esquerda do botão: motivo do bloqueio ou resumo do confronto escolhido.
        int tx = b.x() + 4, ty = b.y() + b.h() - 30;
        int larg = bt.x() - tx - 12;
        if (!pode) {
            // Only the recharge reason gets the remaining countdown appended, and only while it is
            // above zero.
            Component m = "treinamento_mental.motivo.recarga".equals(bl) && recarga > 0
                    ? tr(bl).m_7220_(txt(" " + TmTexto.tempo(recarga))) : tr(bl);
            TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, m, larg), tx, ty, RED, false);
        } else if (c != null) {
            Nivel n = nivelAtual(c);
            Component pronto = tr("treinamento_mental.tela.pronto", tr(c.nome()),
                    tr("treinamento_mental.nivel." + (n == null ? "normal" : n.id())));
            TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, pronto, larg), tx, ty, CYAN, false);
        }
        // Minutos de hoje, faixa diária e multiplicador diário em porcentagem.
        Component dia = tr("treinamento_mental.tela.hoje", String.format(Locale.ROOT, "%.0f", hojeMin),
                String.format(Locale.ROOT, "%.0f", faixaMin),
                Math.round(multDiario * 100));
        TmTexto.escrever(g, ChampionsMenuTheme.fit(f_96547_, dia, larg), tx, ty + 12,
                multDiario < 0.999 ? GOLD : MUTED, false);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The mouse button state is read directly from GLFW on each call rather than from click
        // events, so holding still counts even when the press began outside the button and the
        // cursor later moved onto it.
        boolean segura = (mouseNoBotao && GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) || teclaSegurada;
        // Progress grows only while nothing blocks starting and no menu transition runs; otherwise
        // it drains.
        if (segura && bloqueio().isEmpty() && !isMenuTransitioning()) {
            segurando++;
            if (segurando >= SEGURAR) {
                Cartao c = atual();
                Nivel n = nivelAtual(c);
                // The start request is sent only when both a card and a level resolve; either way
                // the counter and key flag are reset before m_7379_ is called.
                if (c != null && n != null) TreinoMentalCliente.pedirInicio(c.id(), n.id());
                segurando = 0;
                teclaSegurada = false;
                m_7379_();
            }
        } else {
            // Drains two per call, so letting go at 10 empties the bar after five calls.
            segurando = Math.max(0, segurando - 2);
        }
        if (recarga > 0) recarga -= 1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int botao) {
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        if (botao == GLFW.GLFW_MOUSE_BUTTON_LEFT && !isMenuTransitioning()) {
            for (int i = 0; i < cartoes.size(); i++) {
                Caixa k = cartaoCaixa(i);
                // Level buttons lie inside their card box, so a click on a level also selects that
                // card.
                if (!k.dentro(mx, my)) continue;
                boolean mudou = sel != i;
                sel = i;
                Cartao c = cartoes.get(i);
                for (int n = 0; n < c.niveis().size() && n < 3; n++) {
                    // Clicks on locked levels are ignored, and the card stays selected.
                    if (nivelCaixa(k, n).dentro(mx, my) && c.niveis().get(n).motivo().isEmpty()) {
                        mudou |= nivelEscolhido.getOrDefault(c.id(), 0) != n;
                        nivelEscolhido.put(c.id(), n);
                    }
                }
                // The sound plays only when the card or level actually changed, but the click is
                // consumed either way.
                if (mudou) clique();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, botao);
    }

    private static void clique() {
        SoundEvent som = MainSounds.UI_MENU_SWITCH.get();
        if (som != null) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(som, 1.0F));
        }
    }

    /** A/D ou setas trocam de vilão; S/W ou setas escolhem o nível; segurar Espaço ou Enter concentra a memória. */
    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        Cartao c = atual();
        switch (tecla) {
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> {
                // Left and right wrap around the card list; with three cards, right from index 2
                // goes to 0.
                if (!cartoes.isEmpty()) { sel = (sel + 1) % cartoes.size(); clique(); }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> {
                if (!cartoes.isEmpty()) { sel = (sel - 1 + cartoes.size()) % cartoes.size(); clique(); }
                return true;
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> {
                if (c != null) {
                    // Up and W raise the level index, while Down and S lower it; the move happens
                    // only when the neighbouring level exists and is unlocked, so a locked
                    // neighbour blocks the step.
                    int d = tecla == GLFW.GLFW_KEY_UP || tecla == GLFW.GLFW_KEY_W ? 1 : -1;
                    int novo = nivelEscolhido.getOrDefault(c.id(), 0) + d;
                    if (novo >= 0 && novo < c.niveis().size() && c.niveis().get(novo).motivo().isEmpty()) {
                        nivelEscolhido.put(c.id(), novo);
                        clique();
                    }
                }
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                // Only raises the flag; m_86600_ does the counting, and the matching key release
                // clears the flag.
                teclaSegurada = true;
                return true;
            }
            default -> {
                return super.m_7933_(tecla, scan, mods);
            }
        }
    }

    @Override
    public boolean m_7920_(int tecla, int scan, int mods) {
        if (tecla == GLFW.GLFW_KEY_ENTER || tecla == GLFW.GLFW_KEY_KP_ENTER || tecla == GLFW.GLFW_KEY_SPACE) {
            teclaSegurada = false;
        }
        return super.m_7920_(tecla, scan, mods);
    }

    /** Seleciona o cartão do vilão e o nível indicados, se existirem no catálogo. */
    public void escolher(String vilao, String nivel) {
        // An unknown villain id changes nothing; if two levels share an id, the later index wins.
        for (int i = 0; i < cartoes.size(); i++) {
            if (cartoes.get(i).id().equals(vilao)) {
                sel = i;
                Cartao c = cartoes.get(i);
                for (int n = 0; n < c.niveis().size(); n++) {
                    if (c.niveis().get(n).id().equals(nivel)) nivelEscolhido.put(c.id(), n);
                }
            }
        }
    }

    /** Marca a tecla de concentrar como segurada ou solta. */
    public void segurarTecla(boolean sim) {
        this.teclaSegurada = sim;
    }

    /** Chave do motivo que impede começar agora, ou vazia se nada impede. */
    public String motivoAgora() { return bloqueio(); }
}
