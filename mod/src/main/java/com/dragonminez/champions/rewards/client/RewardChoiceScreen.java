/*
 * Client screen where the player picks rewards from the pending choices held by
 * RewardChoiceClient. When RecompensasContaCliente reports a summary, the screen also shows an
 * account tab. rebuild() throws every widget away and recreates it: it first normalises the
 * selection state (current choice id, selected option id, pages, confirm flag, tab), then adds
 * buttons whose enabled flags come from that state. The tick override polls the client's revision,
 * timeout flag and account summary and rebuilds on any change, so server replies reach the screen
 * with no extra wiring. Rendering draws panels and text from the same Layout used to place
 * widgets. The confirm dialog acts as a modal layer: input handlers and rendering single out the
 * ChoiceButtons that sit on the dialog's button row.
 */
package com.dragonminez.champions.rewards.client;

import com.dragonminez.champions.rewards.RecompensasConta;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.rewards.RewardChoiceView;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Selection is kept as ids rather than objects. Each rebuild looks the choice and option up again
 * in RewardChoiceClient's latest list and drops ids that have disappeared.
 */
public final class RewardChoiceScreen extends BaseMenuScreen {
    private final Screen parent;
    /**
     * Used by option cards for live previews and closed in m_7861_.
     */
    private final RewardChoicePreview previews = new RewardChoicePreview();
    /**
     * Caches, per artwork string, whether the resource manager found that texture, so card draws
     * after the first skip the lookup. Nothing in this class removes entries.
     */
    private final Map<String, Boolean> availableArtwork = new HashMap<>();
    /**
     * An empty string means no choice. rebuild falls back to the first choice whenever this id no
     * longer matches one in the list.
     */
    private String choiceId = "";
    /**
     * An empty string means no option is picked. rebuild fills it for SELECTED choices and for
     * single-option choices.
     */
    private String selectedOption = "";
    /**
     * Zero-based page indices: four choices per sidebar page and two option cards per page, both
     * clamped in rebuild.
     */
    private int choicePage;
    private int optionPage;
    /**
     * True while the confirm dialog is open. It is cleared on waiting, tab switch, choice change,
     * option click, key 256 and after confirming.
     */
    private boolean confirming;
    /**
     * Makes sure the first request is sent once per instance, even when m_7856_ runs again.
     */
    private boolean initialized;
    /**
     * Snapshot of the client's timeout flag, taken by rebuild and compared in m_86600_.
     */
    private boolean timedOut;
    /**
     * Starts at Long.MIN_VALUE so any revision differs until the first rebuild records a real one.
     */
    private long seenRevision = Long.MIN_VALUE;

    /** Resumo da conta; null quando nao ha conta para mostrar. */
    private RecompensasConta.Resumo conta;
    /** Em qual aba o jogador esta vendo. */
    private RecompensasUnidas.Aba aba = RecompensasUnidas.Aba.PERSONAGEM;
    /** Uma vez que o jogador mexe nas abas, nao as escolhemos mais por ele. */
    private boolean abaEscolhida;

    /**
     * parent is the screen that m_7379_ returns to.
     */
    public RewardChoiceScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.rewards.pending"));
        this.parent = parent;
    }

    // Layout,botoes e desenho dividem as mesmas geometrias.
    private record Layout(int left, int top, int sidebar, int right, int bottom,
                          int detailX, int detailWidth, int cardsY, int cardWidth, int cardHeight, int footer) {}

    /**
     * Recomputed on every call from the current UI size and from whether the account tab exists,
     * so placement in rebuild and drawing in m_88315_ use identical numbers.
     */
    private Layout layout() {
        RecompensasUnidas.Disposicao d =
                RecompensasUnidas.disposicao(getUiWidth(), getUiHeight(), unidas());
        return new Layout(d.left(), d.top(), d.sidebar(), d.right(), d.bottom(),
                d.detailX(), d.detailWidth(), d.cardsY(), d.cardWidth(), d.cardHeight(), d.footer());
    }

    /**
     * The tabbed mode is on exactly when an account summary is present.
     */
    private boolean unidas() {
        return conta != null;
    }

    @Override
    protected void m_7856_() {
        // The summary is read before rebuild, since layout() and tab selection both depend on
        // unidas().
        conta = RecompensasContaCliente.resumo();
        super.m_7856_();
        // Only the first run sends a request. Later runs just rebuild from whatever the client
        // already holds.
        if (!initialized) {
            initialized = true;
            RewardChoiceClient.request();
        }
        rebuild();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Called on every tick, before the change checks below.
        RewardChoiceClient.observeCharacter();
        // O resumo da conta pode mudar com o menu aberto.
        RecompensasConta.Resumo atual = RecompensasContaCliente.resumo();
        // Objects.equals also covers a summary appearing or vanishing (null on either side), so
        // the tabs come and go with it.
        if (!Objects.equals(atual, conta)) {
            conta = atual;
            rebuild();
        }
        // rebuild stores both values, so this fires once per change rather than on every tick.
        if (seenRevision != RewardChoiceClient.revision() || timedOut != RewardChoiceClient.timedOut()) {
            rebuild();
        }
    }

    /**
     * Linear search by id. It returns null when choiceId is empty or the choice has left the
     * latest list.
     */
    private RewardChoiceView.Choice currentChoice() {
        return RewardChoiceClient.choices().stream()
                .filter(choice -> choice.id().equals(choiceId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Null when there is no current choice, or when selectedOption matches none of its options.
     */
    private RewardChoiceView.Option currentOption() {
        RewardChoiceView.Choice choice = currentChoice();
        return choice == null ? null : choice.options().stream()
                .filter(option -> option.id().equals(selectedOption))
                .findFirst()
                .orElse(null);
    }

    /**
     * Order matters: the selection is repaired before pages are clamped, pages before widgets are
     * added, and widgets before the confirm dialog disables the ones behind it.
     */
    private void rebuild() {
        List<RewardChoiceView.Choice> choices = RewardChoiceClient.choices();
        RewardChoiceView.Choice selectedChoice = currentChoice();
        // The remembered choice is gone or was never set. Fall back to the first choice, or to an
        // empty id for an empty list, and reset everything that belonged to the old one.
        if (selectedChoice == null) {
            choiceId = choices.isEmpty() ? "" : choices.get(0).id();
            selectedOption = "";
            confirming = false;
            optionPage = 0;
            selectedChoice = currentChoice();
        }
        // An already SELECTED choice always shows its stored option. A choice with one available
        // option is preselected, so the player only has to confirm.
        if (selectedChoice != null && selectedChoice.state() == RewardChoiceData.State.SELECTED) {
            selectedOption = selectedChoice.selectedOption();
        } else if (selectedChoice != null
                && selectedChoice.options().size() == 1
                && selectedChoice.options().get(0).available()) {
            selectedOption = selectedChoice.options().get(0).id();
        }
        // Drops an option id the current choice no longer offers, and closes any dialog opened on
        // it.
        if (selectedChoice != null && !selectedOption.isEmpty() && currentOption() == null) {
            selectedOption = "";
            confirming = false;
        }
        // A pending request cancels the dialog, so nothing can be confirmed twice while waiting.
        if (RewardChoiceClient.waiting()) confirming = false;
        // Clamps to the last page. With 9 choices, (9 - 1) / 4 = 2, so pages run 0..2. With 0
        // choices, (0 - 1) / 4 truncates to 0, so only page 0 exists.
        choicePage = Mth.m_14045_(choicePage, 0, Math.max(0, (choices.size() - 1) / 4));
        optionPage = Mth.m_14045_(optionPage, 0, selectedChoice == null ? 0 : Math.max(0, (selectedChoice.options().size() - 1) / 2));
        // Recording revision and timeout here is what lets m_86600_ detect the next change.
        seenRevision = RewardChoiceClient.revision();
        timedOut = RewardChoiceClient.timedOut();

        // Sem conta para mostrar, nao ha abas: a tela volta a ser so das escolhas.
        if (!unidas()) {
            aba = RecompensasUnidas.Aba.PERSONAGEM;
            abaEscolhida = false;
        } else if (!abaEscolhida && !RewardChoiceClient.waiting()) {
            aba = RecompensasUnidas.inicial(choices.size(), conta.total());
        }
        // The account tab has no confirm dialog, so any open one is dropped.
        if (aba == RecompensasUnidas.Aba.CONTA) {
            confirming = false;
        }
        // m_169413_ runs first, then the navigation buttons are re-added, so each rebuild starts
        // its own widget set.
        this.m_169413_();
        this.initNavigationButtons();
        Layout layout = layout();

        if (unidas()) {
            // Tab geometry depends on label and badge text widths; see abas().
            int[][] geometria = abas();
            m_142416_(new AbaBotao(geometria[0], RecompensasUnidas.Aba.PERSONAGEM,
                    "recompensas.aba.personagem", -1325720));
            m_142416_(new AbaBotao(geometria[1], RecompensasUnidas.Aba.CONTA,
                    "recompensas.aba.conta", -4807453));
            // On the account tab only the tabs and the open button exist. The early return skips
            // every choice widget.
            if (aba == RecompensasUnidas.Aba.CONTA) {
                int[] d = RecompensasUnidas.abrir(layout.right(), layout.bottom());
                m_142416_(new AcaoBotao(d, "recompensas.conta.abrir", true,
                        button -> RecompensasContaCliente.abrirCaixa()));
                return;
            }
        }
        // building gates every choice-editing widget: nothing can change while a request is
        // pending or the dialog is open.
        boolean building = !RewardChoiceClient.waiting() && !confirming;
        // With no character choice and only account boxes left, vazio yields SO_NA_CONTA and a
        // shortcut to the account tab is offered.
        if (unidas() && selectedChoice == null
                && RecompensasUnidas.vazio(RewardChoiceClient.waiting(), conta.total())
                == RecompensasUnidas.Vazio.SO_NA_CONTA) {
            m_142416_(new AcaoBotao(RecompensasUnidas.verConta(layout.detailX(),
                    layout.detailWidth(), layout.top()), "recompensas.ver.conta", false,
                    button -> irPara(RecompensasUnidas.Aba.CONTA)));
        }

        // Adds the current page's four sidebar slots at y = top + 34 + (i % 4) * 34. On page 1,
        // index 5 sits at top + 68.
        for (int i = choicePage * 4; i < Math.min(choices.size(), choicePage * 4 + 4); i++) {
            RewardChoiceView.Choice choice = choices.get(i);
            ChoiceButton button = new ChoiceButton(layout.left() + 7,
                    layout.top() + 34 + (i % 4) * 34, layout.sidebar() - 14, 30,
                    tr(choice.titleKey()), pressed -> {
                choiceId = choice.id();
                selectedOption = "";
                optionPage = 0;
                confirming = false;
                rebuild();
            }, () -> choiceId.equals(choice.id()));
            button.f_93623_ = building;
            // Replaces the label-only tooltip set by ChoiceButton with the title plus the
            // description.
            button.m_257544_(Tooltip.m_257550_(tr(choice.titleKey()).m_130946_("\n").m_7220_(tr(choice.descriptionKey()))));
            m_142416_(button);
        }
        // Sidebar arrows exist only beyond four choices. The next arrow turns off once (page + 1)
        // * 4 reaches the count; for example, page 1 of 8 choices gives 8, which is not below 8.
        if (choices.size() > 4) {
            addAction(layout.left() + 8, layout.bottom() - 29, 28, Component.m_237113_("‹"), building && choicePage > 0, pressed -> {
                choicePage--;
                rebuild();
            });
            addAction(layout.left() + layout.sidebar() - 36, layout.bottom() - 29, 28, Component.m_237113_("›"), building && (choicePage + 1) * 4 < choices.size(), pressed -> {
                choicePage++;
                rebuild();
            });
        }

        if (selectedChoice != null) {
            // Two cards per page. A one-option choice gets a single centred card up to 280 wide:
            // with detailWidth 300 it is 280 wide at detailX + 10. Otherwise the cards sit at
            // detailX + 10 and detailX + 20 + cardWidth.
            for (int i = optionPage * 2; i < Math.min(selectedChoice.options().size(), optionPage * 2 + 2); i++) {
                RewardChoiceView.Option option = selectedChoice.options().get(i);
                boolean locked = selectedChoice.state() == RewardChoiceData.State.SELECTED;
                int width = selectedChoice.options().size() == 1 ? Math.min(280, layout.detailWidth() - 20) : layout.cardWidth();
                int x = selectedChoice.options().size() == 1
                        ? layout.detailX() + (layout.detailWidth() - width) / 2
                        : layout.detailX() + 10 + (i % 2) * (layout.cardWidth() + 10);
                OptionCard card = new OptionCard(x, layout.cardsY(),
                        width, layout.cardHeight(), option, i + 1);
                // For a SELECTED choice only its stored option stays clickable. Otherwise a card
                // is clickable when its option is available.
                card.f_93623_ = building && (locked ? option.id().equals(selectedChoice.selectedOption()) : option.available());
                m_142416_(card);
            }

            // Option arrows appear only when a choice has more than two options.
            if (selectedChoice.options().size() > 2) {
                addAction(layout.right() - 60, layout.top() + 8, 24, Component.m_237113_("‹"), building && optionPage > 0, pressed -> {
                    optionPage--;
                    rebuild();
                });
                // currentChoice() is evaluated now, while choiceId still names selectedChoice, so
                // it counts the same options.
                addAction(layout.right() - 32, layout.top() + 8, 24, Component.m_237113_("›"), building && (optionPage + 1) * 2 < currentChoice().options().size(), pressed -> {
                    optionPage++;
                    rebuild();
                });
            }
        }

        // SELECTED choices show resume. Single-option choices use receiveLabel(). Everything else
        // shows review.
        Component confirmLabel = tr(selectedChoice != null
                && selectedChoice.state() == RewardChoiceData.State.SELECTED
                ? "gui.dragonminez.rewards.resume"
                : selectedChoice != null && selectedChoice.options().size() == 1
                ? receiveLabel()
                : "gui.dragonminez.rewards.review");
        // Enabled only with a resolved option that is available, or for a SELECTED choice, where
        // it reopens the stored option. Pressing it only opens the dialog; nothing is sent yet.
        addAction(layout.right() - 184, layout.bottom() - 25, 174, confirmLabel,
                building && currentOption() != null && (currentOption().available()
                        || selectedChoice.state() == RewardChoiceData.State.SELECTED), pressed -> {
            confirming = true;
            rebuild();
        });
        // Calls m_7379_, the same path used to leave the screen.
        addAction(layout.detailX() + 10, layout.bottom() - 25, 136,
                tr("gui.dragonminez.rewards.later"), !confirming, pressed -> m_7379_());
        // Refresh stays usable after a timeout even while still waiting, so a lost reply can be
        // requested again.
        addAction(layout.left() + 8, layout.top() + 8,
                layout.sidebar() - 16, tr("gui.dragonminez.rewards.refresh"), !confirming
                        && (!RewardChoiceClient.waiting() || RewardChoiceClient.timedOut()),
                pressed -> RewardChoiceClient.request());

        // The dialog is a centred 380 by 142 box. Both of its buttons share y = dialogY + 106, and
        // that y is how the enable loop, the click handler and render recognise them.
        if (confirming && currentOption() != null) {
            int dialogX = (getUiWidth() - 380) / 2;
            int dialogY = (getUiHeight() - 142) / 2;
            addAction(dialogX + 14, dialogY + 106, 132, tr("gui.dragonminez.rewards.back"), true, pressed -> {
                confirming = false;
                rebuild();
            });
            ChoiceButton confirmButton = addAction(dialogX + 158, dialogY + 106, 208,
                    tr(currentChoice().options().size() == 1
                            ? receiveLabel()
                            : "gui.dragonminez.rewards.confirm"), true, pressed -> {
                // Choice and option are looked up again at press time, and the dialog closes
                // before the selection is sent. If either has vanished since the dialog opened,
                // nothing is sent.
                RewardChoiceView.Choice chosen = currentChoice();
                RewardChoiceView.Option option = currentOption();
                confirming = false;
                if (chosen != null && option != null) {
                    RewardChoiceClient.select(chosen, option);
                }
                rebuild();
            });
            // Disables every widget except ChoiceButtons on the dialog row, tabs and navigation
            // included, so only Back and Confirm respond.
            for (var child : m_6702_()) {
                if (child instanceof AbstractWidget widget) {
                    widget.f_93623_ = child instanceof ChoiceButton && widget.m_252907_() == dialogY + 106;
                }
            }
            m_7522_(confirmButton);
        }
    }

    /**
     * Plain actions are 22 high, never draw as selected and get a label tooltip from ChoiceButton.
     * The returned button lets the caller keep a reference.
     */
    private ChoiceButton addAction(int x, int y, int width, Component label, boolean enabled, Button.OnPress action) {
        ChoiceButton button = new ChoiceButton(x, y, width, 22, label, action, () -> false);
        button.f_93623_ = enabled;
        m_142416_(button);
        return button;
    }

    /** Geometria das duas abas, calculada a partir do que esta escrito em cada uma. */
    private int[][] abas() {
        // The account count is 0 without a summary, so its badge width is still computed from a
        // number.
        int pendentes = RewardChoiceClient.pendingCount();
        int caixas = conta == null ? 0 : conta.total();
        return RecompensasUnidas.abas(
                RecompensasUnidas.larguraAba(f_96547_.m_92852_(tr("recompensas.aba.personagem")),
                        RecompensasUnidas.larguraSelo(f_96547_.m_92852_(txt(RecompensasUnidas.numero(pendentes))))),
                RecompensasUnidas.larguraAba(f_96547_.m_92852_(tr("recompensas.aba.conta")),
                        RecompensasUnidas.larguraSelo(f_96547_.m_92852_(txt(RecompensasUnidas.numero(caixas))))));
    }

    /**
     * Marks the tab as player-chosen even when it is already showing, which stops rebuild from
     * auto-picking tabs afterwards. Moving to the account tab also asks the client to refresh.
     */
    private void irPara(RecompensasUnidas.Aba destino) {
        abaEscolhida = true;
        if (aba == destino) return;
        aba = destino;
        confirming = false;
        // Atualiza o que esta a ser mostrado.
        if (destino == RecompensasUnidas.Aba.CONTA) RewardChoiceClient.refreshForMenu();
        rebuild();
    }

    /**
     * A new PincelGui is built on each call with the UI scale and the current wall-clock millis.
     */
    private PincelGui pincel(GuiGraphics g) {
        return new PincelGui(g, getUiScale(), System.currentTimeMillis());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float v) {
        // Mouse coordinates are mapped into UI space once, matching the space in which widgets are
        // placed.
        int scaledMouseX = (int) toUiX(mouseX);
        int scaledMouseY = (int) toUiY(mouseY);
        // Every path below must reach endUiScale, including the early return on the account tab.
        beginUiScale(graphics);
        Layout layout = layout();

        if (unidas()) {
            // Dica da aba atual, comum as duas abas.
            PincelGui gui = pincel(graphics);
            RecompensasPintor.dicaFaixa(gui, TextosMc.INSTANCIA.t(
                    aba == RecompensasUnidas.Aba.CONTA ? "recompensas.aba.conta.dica"
                            : "recompensas.aba.personagem.dica"),
                    RecompensasUnidas.dica(abas(), getUiWidth()));

            // Na aba da conta so se pinta o painel da conta e os widgets.
            if (aba == RecompensasUnidas.Aba.CONTA) {
                // The account panel is painted first, then the widgets on top of it.
                RecompensasPintor.conta(gui, TextosMc.INSTANCIA, layout.left(),
                        layout.top(), layout.sidebar(), layout.bottom(), layout.detailX(),
                        layout.detailWidth(), layout.footer(), conta);
                for (Renderable renderable : f_169369_) {
                    renderable.m_88315_(graphics, scaledMouseX, scaledMouseY, v);
                }
                endUiScale(graphics);
                return;
            }
        }

        ChampionsMenuTheme.panel(graphics, layout.left(), layout.top(), layout.sidebar(), layout.bottom() - layout.top());
        ChampionsMenuTheme.panel(graphics, layout.detailX(), layout.top(), layout.detailWidth(), layout.bottom() - layout.top());

        RewardChoiceView.Choice activeChoice = currentChoice();
        // vazio stays null without an account, so neither account-aware empty state applies.
        RecompensasUnidas.Vazio vazio = unidas()
                ? RecompensasUnidas.vazio(RewardChoiceClient.waiting(), conta.total()) : null;
        if (activeChoice == null && vazio == RecompensasUnidas.Vazio.SO_NA_CONTA) {
            // Nada pendente no personagem, mas ha caixas na conta.
            RecompensasPintor.personagemSoNaConta(pincel(graphics), TextosMc.INSTANCIA,
                    layout.detailX(), layout.top(), layout.detailWidth(), conta.total());
        } else if (activeChoice == null) {
            int centerX = layout.detailX() + layout.detailWidth() / 2;
            ChampionsMenuTheme.plate(graphics, centerX - 22, layout.top() + 32, 44, 44, 12, 1076718201);
            graphics.m_280614_(f_96547_, txt("✓"), centerX - 3, layout.top() + 48, -7024670, false);
            centered(graphics, tr(RewardChoiceClient.waiting() ? "gui.dragonminez.rewards.loading" : "gui.dragonminez.rewards.empty"),
                    centerX, layout.top() + 93, -1774093);
            drawLines(graphics, tr("gui.dragonminez.rewards.empty_hint"), layout.detailX() + 18, layout.top() + 112, layout.detailWidth() - 36, 3, -7561812);
            // Avisa, logo abaixo da dica, que a conta tambem esta vazia.
            if (vazio == RecompensasUnidas.Vazio.TUDO_EM_DIA) {
                // Counts the wrapped hint lines the same way drawLines does, capped at 3, to place
                // the notice under them. With a 9-pixel font and two lines, it lands at top + 112
                // + 2 * 11 + 6 = top + 140.
                int linhas = Math.min(3, f_96547_.m_92923_(ChampionsMenuTheme.clean(
                        tr("gui.dragonminez.rewards.empty_hint")), Math.max(1, layout.detailWidth() - 36)).size());
                RecompensasPintor.contaTambemVazia(pincel(graphics), TextosMc.INSTANCIA,
                        layout.detailX() + 18, layout.top() + 112 + linhas * (f_96547_.f_92711_ + 2) + 6,
                        layout.detailWidth() - 36);
            }
        } else {
            // With more than two options, the title width leaves room for the arrows that rebuild
            // adds at the panel's top right.
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, tr(activeChoice.titleKey()), layout.detailWidth() - (activeChoice.options().size() > 2 ? 82 : 20)), layout.detailX() + 10, layout.top() + 10, -1325720, false);
            drawLines(graphics, tr(activeChoice.descriptionKey()), layout.detailX() + 10, layout.top() + 27, layout.detailWidth() - 20, 3, -7561812);
            RewardChoiceView.Option selected = currentOption();
            // Key by state. SELECTED shows the locked option, or an unknown-definition note when
            // the stored id is not in the list. A single-option choice shows ready or locked.
            // Otherwise it shows the hint or the current pick.
            String selectionKey = activeChoice.state() == RewardChoiceData.State.SELECTED
                    ? selected == null
                    ? "gui.dragonminez.rewards.unknown_definition"
                    : "gui.dragonminez.rewards.selected_locked"
                    : activeChoice.options().size() == 1
                    ? selected == null
                    ? "gui.dragonminez.rewards.locked"
                    : "gui.dragonminez.rewards.ready"
                    : selected == null
                    ? "gui.dragonminez.rewards.choose_hint"
                    : "gui.dragonminez.rewards.selection";
            // The option title is passed as a translation argument only when an option resolved.
            Component selection = selected == null ? tr(selectionKey) : tr(selectionKey, tr(selected.titleKey()));
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, selection, layout.detailWidth() - 20), layout.detailX() + 10, layout.footer() + 2, -7024670, false);
        }

        // While waiting, the status follows the timeout flag. Otherwise it is the client's result
        // key, and keys ending in granted get their own colour.
        String status = RewardChoiceClient.waiting()
                ? (RewardChoiceClient.timedOut() ? "gui.dragonminez.rewards.timeout" : "gui.dragonminez.rewards.waiting")
                : RewardChoiceClient.resultKey();
        if (status != null && !status.isBlank()) {
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, tr(status), getUiWidth() - 44), 22, getUiHeight() - 48,
                    status.endsWith("granted") ? -7156824 : -7561812, false);
        }

        // While the dialog is open, the widgets behind it get mouse -1, -1, so none of them draws
        // as hovered under the overlay.
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, confirming ? -1 : scaledMouseX, confirming ? -1 : scaledMouseY, v);
        if (confirming && currentOption() != null) {
            // Full-screen overlay, drawn after the widgets so it darkens everything behind the
            // dialog.
            graphics.m_280509_(0, 0, getUiWidth(), getUiHeight(), -754512618);
            int x = (getUiWidth() - 380) / 2;
            int y = (getUiHeight() - 142) / 2;
            ChampionsMenuTheme.panel(graphics, x, y, 380, 142, -1325720, 1.0F);
            graphics.m_280614_(f_96547_, tr(currentChoice().options().size() == 1
                    ? "gui.dragonminez.rewards.receive_title"
                    : "gui.dragonminez.rewards.confirm_title"), x + 14, y + 12, -1325720, false);
            drawLines(graphics, tr(currentOption().titleKey()), x + 14, y + 33, 352, 2, -1774093);
            drawLines(graphics, tr(currentChoice().state() == RewardChoiceData.State.SELECTED
                    ? "gui.dragonminez.rewards.resume_hint"
                    : currentChoice().options().size() == 1
                    ? "gui.dragonminez.rewards.receive_hint"
                    : "gui.dragonminez.rewards.confirm_hint"), x + 14, y + 61, 352, 3, -7561812);
            // The confirmation is a modal surface above every detail render.
            for (Renderable renderable : f_169369_) {
                // Dialog buttons are drawn a second time above the overlay with the real mouse,
                // picked by the same y test used in rebuild.
                if (renderable instanceof ChoiceButton button && button.m_252907_() == y + 106) {
                    renderable.m_88315_(graphics, scaledMouseX, scaledMouseY, v);
                }
            }
        }
        endUiScale(graphics);
    }

    /**
     * Chooses the form wording only when the option carries both a preview group and a preview
     * form.
     */
    private String receiveLabel() {
        RewardChoiceView.Option option = currentOption();
        return option != null && !option.previewGroup().isBlank() && !option.previewForm().isBlank()
                ? "gui.dragonminez.rewards.receive_form"
                : "gui.dragonminez.rewards.receive";
    }

    private void centered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Shifts left by half the text width so the text centres on centerX.
        graphics.m_280614_(f_96547_, text, centerX - f_96547_.m_92852_(text) / 2, y, color, false);
    }

    private void drawLines(GuiGraphics graphics, Component text, int x, int y, int width, int max, int color) {
        // Wraps the cleaned text to a width of at least 1, then draws up to max lines, each font
        // height + 2 below the one before.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(ChampionsMenuTheme.clean(text), Math.max(1, width));
        for (int i = 0; i < Math.min(max, lines.size()); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), x, y + i * (f_96547_.f_92711_ + 2), color, false);
        }
    }

    @Override
    public void m_7861_() {
        // previews.close() runs before the superclass teardown.
        previews.close();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Returns to the parent only when f_96541_ is set and CantoCabecalho.voltar() returns
        // false.
        if (f_96541_ != null && !CantoCabecalho.voltar()) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the dialog is open, key 256 closes it, and 257, 335 and 258 go to the default
        // handling. Every other key is consumed, so nothing behind the dialog reacts.
        if (confirming) {
            if (keyCode == 256) {
                confirming = false;
                rebuild();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) return super.m_7933_(keyCode, scanCode, modifiers);
            if (keyCode == 258) return super.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // Only keys 263 and 262 get the cycling behaviour below; everything else gets the default
        // handling.
        if (keyCode != 263 && keyCode != 262) return super.m_7933_(keyCode, scanCode, modifiers);
        // The left/right shortcut mutates shared detail state, so it is ignored
        // while the conta tab owns the panel or the character catalogue is waiting.
        if (aba == RecompensasUnidas.Aba.CONTA) return true;
        RewardChoiceView.Choice activeChoice = currentChoice();
        // No cycling without a choice, while loading, or once the choice is SELECTED, but the key
        // is still reported as handled.
        if (activeChoice == null || RewardChoiceClient.waiting() || activeChoice.state() == RewardChoiceData.State.SELECTED) return true;
        // index stays -1 when nothing is selected.
        int index = -1;
        for (int i = 0; i < activeChoice.options().size(); i++) {
            if (activeChoice.options().get(i).id().equals(selectedOption)) index = i;
        }
        int direction = keyCode == 263 ? -1 : 1;
        // Walks at most once around the list, skipping unavailable options, and moves the page to
        // the found card. With 3 options, selection at index 2 and key 262, floorMod(3, 3) = 0. If
        // option 0 is unavailable, the next step lands on 1, and the page becomes 1 / 2 = 0.
        for (int step = 0; step < activeChoice.options().size(); step++) {
            index = Math.floorMod(index + direction, activeChoice.options().size());
            RewardChoiceView.Option option = activeChoice.options().get(index);
            if (option.available()) {
                selectedOption = option.id();
                optionPage = index / 2;
                rebuild();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (confirming) {
            // Clicks are converted to UI space and offered only to the dialog-row buttons. The
            // method returns true either way, so no click passes through.
            int y = (getUiHeight() - 142) / 2 + 106;
            for (var child : m_6702_()) {
                if (child instanceof ChoiceButton widget && widget.m_252907_() == y && widget.m_6375_(toUiX(mouseX), toUiY(mouseY), button)) {
                    return true;
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Button with the screen's own look. The selected supplier decides the highlighted state on
     * every draw.
     */
    private class ChoiceButton extends Button {
        private final BooleanSupplier selected;

        ChoiceButton(int x, int y, int width, int height, Component label, Button.OnPress action, BooleanSupplier selected) {
            super(x, y, width, height, label, action, Button.f_252438_);
            this.selected = selected;
            // Default tooltip is the label. Callers and OptionCard replace it with richer text.
            this.m_257544_(Tooltip.m_257550_(label));
        }

        @Override
        public void m_7435_(SoundManager soundManager) {
            // Plays the menu-switch sound instead of the default click.
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover strength is 1 or 0, and the selected look comes from the supplier passed in.
            ChampionsMenuTheme.button(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                    this.m_198029_() ? 1.0F : 0.0F, this.selected.getAsBoolean(), this.f_93623_, -1325720);
            // The label is trimmed to width - 14, centred both ways and greyed when inactive.
            Component label = ChampionsMenuTheme.fit(f_96547_, this.m_6035_(), this.f_93618_ - 14);
            graphics.m_280614_(f_96547_, label, this.m_252754_() + (this.f_93618_ - f_96547_.m_92852_(label)) / 2, this.m_252907_() + (this.f_93619_ - f_96547_.f_92711_) / 2,
                    this.f_93623_ ? -1774093 : -7561812, false);
        }
    }

    /**
     * Card for one option, with a preview area on top and title and description below. number is
     * the 1-based position across all options, not within the page.
     */
    private final class OptionCard extends ChoiceButton {
        private final RewardChoiceView.Option option;
        private final int number;

        OptionCard(int x, int y, int width, int height, RewardChoiceView.Option option, int number) {
            // Pressing selects this option and closes any dialog before rebuilding.
            super(x, y, width, height, tr(option.titleKey()), pressed -> {
                selectedOption = option.id();
                confirming = false;
                rebuild();
            }, () -> selectedOption.equals(option.id()));
            this.option = option;
            this.number = number;
            this.m_257544_(Tooltip.m_257550_(tr(option.titleKey()).m_130946_("\n").m_7220_(tr(option.descriptionKey()))));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean active = option.id().equals(selectedOption);
            ChampionsMenuTheme.button(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, this.m_198029_() ? 0.85F : 0.0F, active, this.f_93623_, -1325720);
            // The preview area is the card height minus 55, at least 16: a 150-high card gives 95.
            int previewHeight = Math.max(16, this.f_93619_ - 55);
            int centerX = this.m_252754_() + this.f_93618_ / 2;
            ResourceLocation artwork = option.artwork().isBlank() ? null : ResourceLocation.m_135820_(option.artwork());
            graphics.m_280024_(this.m_252754_() + 8, this.m_252907_() + 5, this.m_252754_() + this.f_93618_ - 8,
                    this.m_252907_() + previewHeight, active ? 1213154864 : 640698200, 3163992);
            // A live preview from RewardChoicePreview is tried first, except while the dialog is
            // open. Artwork is the fallback, then a numbered plate.
            boolean live = !confirming && previews.render(graphics, this.m_252754_() + 8, this.m_252907_() + 5,
                    this.f_93618_ - 16, previewHeight - 5, option, active, partialTick);
            // computeIfAbsent stores the lookup result per artwork string. A null f_96541_ stores
            // false for that artwork.
            if (!live && artwork != null && availableArtwork.computeIfAbsent(option.artwork(),
                    name -> f_96541_ != null && f_96541_.m_91098_().m_213713_(artwork).isPresent())) {
                int size = Math.min(this.f_93618_ - 20, previewHeight);
                graphics.m_280163_(artwork, centerX - size / 2, this.m_252907_() + 6, 0.0F, 0.0F, size, size, size, size);
            } else if (!live) {
                // The plate is min(28, previewHeight / 2) square: 28 for the 95-high example
                // above.
                int size = Math.min(28, previewHeight / 2);
                ChampionsMenuTheme.plate(graphics, centerX - size / 2, this.m_252907_() + 6 + (previewHeight - size) / 2, size, size,
                        Math.max(2, size / 4), active ? -1721806546 : 1716546169);
                centered(graphics, txt(Integer.toString(this.number)), centerX, this.m_252907_() + 6 + previewHeight / 2 - 4,
                        active ? -1325720 : -7024670);
            }
            // Title at height - 46 and up to two description lines from height - 32 fill the space
            // under the preview.
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, tr(option.titleKey()), this.f_93618_ - 18), this.m_252754_() + 9, this.m_252907_() + this.f_93619_ - 46, -1774093, false);
            drawLines(graphics, tr(option.descriptionKey()), this.m_252754_() + 9, this.m_252907_() + this.f_93619_ - 32, this.f_93618_ - 18, 2, -7561812);
            // The selected card shows a tick. An unavailable one that is not selected shows the
            // locked label instead.
            if (active) {
                graphics.m_280614_(f_96547_, txt("✓"), this.m_252754_() + this.f_93618_ - 16, this.m_252907_() + 7, -1325720, false);
            } else if (!option.available()) {
                graphics.m_280614_(f_96547_, tr("gui.dragonminez.rewards.locked"), this.m_252754_() + 8, this.m_252907_() + 7, -7561812, false);
            }
        }
    }

    /**
     * Botao de aba, pintado com {@link PincelGui}.
     */
    private final class AbaBotao extends Button {
        /**
         * The tab this button switches to; compared with the screen's aba to draw the active
         * state.
         */
        private final RecompensasUnidas.Aba qual;
        private final int tint;

        AbaBotao(int[] d, RecompensasUnidas.Aba qual, String chave, int tint) {
            super(d[0], d[1], d[2], d[3], tr(chave),
                    button -> irPara(qual), Button.f_252438_);
            this.qual = qual;
            this.tint = tint;
            m_257544_(Tooltip.m_257550_(tr(chave).m_130946_("\n").m_7220_(
                    tr(qual == RecompensasUnidas.Aba.CONTA ? "recompensas.aba.conta.dica"
                            : "recompensas.aba.personagem.dica"))));
        }

        @Override
        public void m_7435_(SoundManager soundManager) {
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The badge shows the account total on the account tab, and the pending choice count
            // otherwise.
            int count = qual == RecompensasUnidas.Aba.CONTA
                    ? (conta == null ? 0 : conta.total())
                    : RewardChoiceClient.pendingCount();
            // Hover only counts when the tab is active, so tabs disabled behind the dialog do not
            // light up.
            RecompensasPintor.aba(pincel(g),
                    new int[]{m_252754_(), m_252907_(), f_93618_, f_93619_},
                    m_6035_().getString(), count, aba == qual,
                    m_198029_() && f_93623_, tint);
        }
    }

    /** Botao de acao pintado por {@link RecompensasPintor}, com ou sem bau. */
    private final class AcaoBotao extends Button {
        /**
         * Passed unchanged to RecompensasPintor.acao. Only the open-box button sets it.
         */
        private final boolean comBau;

        AcaoBotao(int[] d, String chave, boolean comBau, Button.OnPress acao) {
            super(d[0], d[1], d[2], d[3], tr(chave), acao, Button.f_252438_);
            this.comBau = comBau;
            m_257544_(Tooltip.m_257550_(tr(chave)));
        }

        @Override
        public void m_7435_(SoundManager soundManager) {
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Drawn with a fixed tint. Hover requires the button to be active, as with the tabs.
            RecompensasPintor.acao(pincel(g), m_252754_(), m_252907_(), f_93618_, f_93619_,
                    m_6035_().getString(), m_198029_() && f_93623_, f_93623_,
                    -4807453, comBau);
        }
    }
}
