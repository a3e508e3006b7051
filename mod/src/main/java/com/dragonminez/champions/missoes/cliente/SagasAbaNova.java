/*
 * Draws and drives the sagas tab of the quest screen as three panels: a scrollable saga list on
 * the left, the arc tabs and zigzag node trail of the chosen arc in the centre, and the selected
 * quest's details and action buttons on the right. Each desenhar pass recomputes the layout in
 * medir, redraws every panel and rebuilds the alvos list of click rectangles that clique searches
 * afterwards, so a click acts on what was drawn last. All player and quest state comes through the
 * Tela callbacks of the host screen, and tick rescans claimable rewards every tenth tick and drops
 * the arc cache. The inner Coleta and Resgate classes animate a batch claim and a single claim on
 * their own nanoTime clocks, drawn over the trail and taking over the claim button. A weak
 * reference to the newest instance lets the static auditoria hooks run the same code paths as the
 * mouse.
 */
package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.divino.cliente.DivinoMissaoCliente;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsData;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Nova aba de sagas da tela de missões. */
@OnlyIn(Dist.CLIENT)
public final class SagasAbaNova {

    /**
     * Contract the host screen implements; every fact about the player, the saga list, the
     * selection and quest state reaches this tab through it. estado answers with one of the
     * BLOQ..PREMIO codes below, visibilidade is treated as visible only when it returns 0, and
     * tela converts a UI coordinate into the value that recorte's clip call and the portrait
     * renderer receive.
     */
    public interface Tela {
        Font fonte();
        int uiW();
        int uiH();
        int tela(int uiX);
        Screen pai();
        StatsData stats();
        List<Saga> sagas();
        int indiceSaga();
        void escolherSaga(int indice);
        boolean sagaLiberada(Saga saga);
        Component bloqueioSaga(Saga saga);
        String nomeAntigo(Saga saga);
        Quest selecionada();
        void selecionar(Quest quest, boolean trocarDeAba);
        int estado(Quest quest);
        int visibilidade(Quest quest);
        String chave(Quest quest);
        List<Quest> paralelas();
        Acao acao();
        List<Component> bloqueios(Quest quest);
        void coletarTodas();
        void rastrear(String chaveQuest, boolean rastrear);
        int alturaGrupo();
        void grupo(GuiGraphics graphics);
        int larguraDificuldade();
        void dificuldade(GuiGraphics graphics, int direitaX, int y, int mx, int my);
        boolean dicaDificuldade(GuiGraphics graphics, int mx, int my);
        void dica(GuiGraphics graphics, List<Component> linhas, int mx, int my);
    }

    /**
     * Button action offered by the host for the selected quest. botoes matches tipo against
     * "resummon", "claim", "track" and "untrack", and any other tipo gets the start label; ativa
     * decides whether the button can be clicked, dica is its tooltip and fazer runs on click.
     */
    public record Acao(String tipo, boolean ativa, List<Component> dica, Runnable fazer) {}

    /**
     * Any runtime error or linkage failure while reading the config counts as off, so a broken or
     * absent config class leaves the new tab disabled instead of throwing out of the screen.
     */
    public static boolean ligada() {
        try {
            return MissoesClienteConfig.abaSagasNova();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Quest state codes as returned by Tela.estado; FEITA and PREMIO both mean completed, PREMIO
     * meaning there is still a reward to collect.
     */
    static final int BLOQ = 0;
    static final int DISP = 1;
    static final int ATIVA = 2;
    static final int FEITA = 3;
    static final int PREMIO = 4;

    /**
     * Arc and accent colours, stored without an alpha byte; drawing calls add full opacity with
     * 0xff000000 or pass them through ChampionsMenuTheme.alpha or FightScreen.argb.
     */
    private static final int SALMAO = 15440765;
    private static final int OURO = 15451496;
    private static final int CIANO = 9752546;

    /**
     * Text and bar colours, also stored without alpha and combined with 0xff000000 at each use.
     */
    private static final int TEXTO = 15003123;
    private static final int MUDO = 9215404;
    private static final int VERDE = 9620392;
    private static final int VERMELHO = 14711418;
    private static final int CINZA = 4347234;

    /** Sagas ainda não disponíveis, mostradas apagadas como "em breve". */
    private static final String[] BREVE = {"beerus_saga", "rof_saga", "u7vsu6_saga"};
    /** Instância viva para a auditoria ler o estado real. */
    private static WeakReference<SagasAbaNova> aberta = new WeakReference<>(null);

    /**
     * Host callbacks; the only path to game state, so the tab can be reused by any screen that
     * implements Tela.
     */
    private final Tela tela;

    /**
     * Layout recomputed by medir on every frame: y0 and alt are the top and height shared by all
     * three panels, and lx/lw, cx/cw, rx/rw the left edge and width of the left, centre and right
     * panels.
     */
    private int y0;
    private int alt;
    private int lx;
    private int lw;
    private int cx;
    private int cw;
    private int rx;
    private int rw;

    /**
     * One tab of the centre panel: curto is the short label used on tabs and subtitles, desc may
     * be an empty component, cor tints the tab, trail and detail panel, and paralelas marks the
     * side-quest arc, which numbers nodes by position and never shows saga goal stars.
     */
    private record Arco(
            String id,
            Component nome,
            Component curto,
            Component desc,
            int cor,
            List<Quest> quests,
            boolean paralelas) {}

    /**
     * Clickable rectangle recorded while drawing; clique tests these in reverse order, and the
     * list is emptied at the start of every desenhar.
     */
    private record Alvo(int x, int y, int w, int h, Runnable acao) {}

    /**
     * One completed quest key with reward left to claim and the TP those unclaimed rewards add up
     * to, which may be zero when only non-TP rewards remain.
     */
    private record Pronta(String chave, BigInteger tp) {}

    /**
     * Rebuilt each frame so stale rectangles from a previous layout can never receive a click.
     */
    private final List<Alvo> alvos = new ArrayList<>();
    private List<Component> dicaAtual;
    /**
     * Mouse position for hover checks during this frame; desenhar sets it to -9999 when there is
     * no mouse so that every sobre test fails, or to the forced auditoria point.
     */
    private int mx;
    private int my;

    /**
     * Id of the saga garantirSelecao last prepared; setting it to null makes the next call reset
     * scroll, selection and arc as if a new saga had been opened.
     */
    private String sagaVista;
    /**
     * Index of the arc shown in the centre and of the first tab drawn when the tab row overflows;
     * both are bounded again by arcos and abas before use.
     */
    private int arcoSel;
    private int primeiraAba;

    /**
     * Scroll offsets in pixels for the saga list, the trail and the detail panel, with their
     * maxima recomputed while drawing; every offset is clamped back into 0..max whenever its panel
     * is drawn or scrolled.
     */
    private float rolSagas;
    private float rolTrilha;
    private float rolDetalhe;
    private float maxSagas;
    private float maxTrilha;
    private float maxDetalhe;

    /**
     * Vertical bounds of the scrollable areas and the tab row, saved during drawing so rolar,
     * hover checks and animations use the positions of the last frame; they stay zero until the
     * first draw.
     */
    private int areaSagasY0;
    private int areaSagasY1;
    private int areaTrilhaY0;
    private int areaTrilhaY1;
    private int areaDetY0;
    private int areaDetY1;
    private int abasY;

    /**
     * Arcs computed for the saga whose id is in arcosCacheSaga; set to null to force a rebuild,
     * which tick does every tenth tick and a saga change does at once.
     */
    private List<Arco> arcosCache;
    private String arcosCacheSaga;

    /**
     * ticks counts calls to tick; alvoRetrato picks which kill objective the portrait shows and is
     * taken modulo the objective count, so it can grow without bound.
     */
    private int ticks;
    private int alvoRetrato;

    /**
     * Entity currently shown in the portrait, replaced every time retrato runs; tick advances it
     * while it is set.
     */
    private LivingEntity corpoRetrato;
    /**
     * Action whose button was last clicked; botoes hides the button while the host still returns
     * this same instance, so one click cannot fire the action twice before the host supplies a new
     * Acao.
     */
    private Acao acaoUsada;

    /** Quests prontas para coletar, com o TP que cada uma rende. */
    private final List<Pronta> prontas = new ArrayList<>();
    /**
     * Sum of the TP of every entry in prontas, shown by the batch claim receipt.
     */
    private BigInteger prontasTp = BigInteger.ZERO;
    /**
     * Saga ids taken from the prefix before the last ':' of each ready key, used for the diamond
     * on the saga list.
     */
    private final Set<String> sagasProntas = new HashSet<>();
    /**
     * Goal keys of the form "sagaId:questId" that are ready to claim, refreshed by varrer from
     * MissoesMetasPonte.
     */
    private Set<String> metasProntas = Set.of();

    /** Centro de cada nó (x, y) e a fileira dele. */
    private float[][] posNos = new float[0][];
    /**
     * Quests of the arc drawn last, index-aligned with posNos; coletar and iniciarResgate look up
     * node positions through this pair.
     */
    private List<Quest> nosArco = List.of();
    /**
     * Claim button rectangle, set by centro every frame before anything is drawn; the animations
     * aim their sparks and sphere at it.
     */
    private int botaoX;
    private int botaoY;
    private int botaoW;
    private int botaoH;
    /**
     * Position of each saga's ready diamond in the left list, refilled every frame and used as
     * spark origins when a batch claim has no ready nodes in the visible arc.
     */
    private final Map<String, float[]> pipSaga = new HashMap<>();

    /**
     * Non-null while a batch claim animation runs; during that time saga and arc changes, hover
     * and the claim button itself are disabled.
     */
    private Coleta coleta;
    /** Animação do TP de UMA quest resgatada. */
    private Resgate resgate;
    /** Momento da última troca de arco; a trilha anima ao abrir outro arco. */
    private long trocaArcoMs;
    /** Nó atual e escolhido estão próximos na mesma fileira: só o nome da escolhida aparece. */
    private boolean nomeSoDaEscolhida;
    /** Hover forçado na auditoria, como se o mouse estivesse num centro de nó. */
    private int[] forcado;

    /** Config de polimento das animações; se não carregar, conta como desligada. */
    static boolean polido() {
        // Same guard as ligada: a config that cannot be read leaves the polished animations off.
        try {
            return MissoesClienteConfig.abaSagasPolimento();
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    /** 0..1 pelo tamanho do TP a resgatar — o contador e a surpresa crescem juntos. */
    static float magnitude(BigInteger tp) {
        // bitLength times 0.30103 (log10 of 2) approximates the decimal digit count; 1000 has 10
        // bits, about 3.01 digits, giving (3.01 - 2) / 7 = 0.14, while one billion has 30 bits,
        // about 9.03 digits, and lands at the top of the 0..1 range.
        if (tp == null || tp.signum() <= 0) return 0f;
        return Mth.m_14036_((float) ((tp.bitLength() * 0.30103 - 2.0) / 7.0), 0f, 1f);
    }

    /**
     * Each new tab replaces the instance the auditoria hooks see; the weak reference lets a closed
     * tab be collected without an explicit unregister.
     */
    public SagasAbaNova(final Tela tela) {
        this.tela = tela;
        aberta = new WeakReference<>(this);
    }

    /**
     * Splits the UI into three panels. With uiW 1000 and uiH 500: total 976, y0 56, alt max(200,
     * 390) = 390; lw from 224 is held to 190 and rw from 264 to 236; lx 12, cx 208, cw 538, rx
     * 752, so rx + rw equals lx + total. With uiH 700 the height 590 exceeds 430, so y0 moves down
     * by 80 to centre a 430 px panel.
     */
    private void medir() {
        int sw = tela.uiW();
        int sh = tela.uiH();
        int total = Math.min(sw - 24, 1180);
        this.y0 = 56;
        this.alt = Math.max(200, sh - 54 - this.y0);
        if (this.alt > 430) {
            this.y0 += (this.alt - 430) / 2;
            this.alt = 430;
        }
        this.lw = Mth.m_14045_(Math.round(total * 0.23f), 136, 190);
        this.rw = Mth.m_14045_(Math.round(total * 0.27f), 168, 236);
        this.lx = (sw - total) / 2;
        this.cx = this.lx + this.lw + 6;
        this.cw = total - this.lw - this.rw - 12;
        this.rx = this.cx + this.cw + 6;
    }

    /**
     * Recomputes the layout first so the host can ask for the left panel rectangle (x, y, width,
     * height) before this tab has drawn anything.
     */
    public int[] esquerda() {
        medir();
        return new int[]{this.lx, this.y0, this.lw, this.alt};
    }

    /**
     * Scans ready rewards and prepares the current saga right away, so the first frame already has
     * a selection and the claim count.
     */
    public void aoAbrir() {
        varrer();
        garantirSelecao(true);
    }

    /**
     * Every tenth tick rescans claimable rewards and drops the arc cache, so claims and arc data
     * changed elsewhere show up within a few frames without rebuilding on every draw.
     */
    public void tick() {
        if (++this.ticks % 10 == 0) {
            varrer();
            this.arcosCache = null;
        }
        if (this.corpoRetrato != null) {
            // Bumps f_19797_ on the portrait entity once per tick while one is shown.
            this.corpoRetrato.f_19797_++;
        }
    }

    /**
     * Null when the host has no stats yet; every caller treats that as no progress.
     */
    private PlayerQuestData pqd() {
        StatsData stats = tela.stats();
        return stats == null ? null : stats.getPlayerQuestData();
    }

    /**
     * The host index is bounded to the list, so an out-of-range index shows the first or last saga
     * instead of throwing; null only when there are no sagas.
     */
    private Saga sagaAtual() {
        List<Saga> sagas = tela.sagas();
        return sagas.isEmpty() ? null : sagas.get(Mth.m_14045_(tela.indiceSaga(), 0, sagas.size() - 1));
    }

    /** A primeira quest ativa da saga, ou a primeira ainda não feita, ou a última. */
    private Quest atualDe(final Saga saga) {
        // Null for a missing or empty saga; the two loops then prefer any active quest over the
        // first unfinished one, and a fully finished saga yields its last quest.
        if (saga == null || saga.getQuests().isEmpty()) return null;
        for (Quest quest : saga.getQuests()) {
            if (tela.estado(quest) == ATIVA) return quest;
        }
        for (Quest quest : saga.getQuests()) {
            int estado = tela.estado(quest);
            if (estado != FEITA && estado != PREMIO) return quest;
        }
        return saga.getQuests().get(saga.getQuests().size() - 1);
    }

    /**
     * An empty saga counts as concluded because the loop finds nothing unfinished.
     */
    private boolean sagaConcluida(final Saga saga) {
        for (Quest quest : saga.getQuests()) {
            int estado = tela.estado(quest);
            if (estado != FEITA && estado != PREMIO) return false;
        }
        return true;
    }

    /**
     * Does work only when the current saga differs from sagaVista: resets the trail and detail
     * scroll, selects the saga's current quest if the host has no selection, and moves arcoSel to
     * the arc that holds the selection.
     */
    private void garantirSelecao(final boolean abertura) {
        Saga saga = sagaAtual();
        if (saga == null) return;
        if (!saga.getId().equals(this.sagaVista)) {
            this.sagaVista = saga.getId();
            this.arcosCache = null;
            this.rolDetalhe = 0;
            this.rolTrilha = 0;

            Quest selecionada = tela.selecionada();
            if (selecionada == null) {
                selecionada = atualDe(saga);
                if (selecionada != null) {
                    // Passes false so that picking the default quest on saga entry does not switch
                    // the host's tab.
                    tela.selecionar(selecionada, false);
                }
            }
            // arcos is called for the new saga here, so the cache is rebuilt for it in the same
            // step.
            this.arcoSel = arcoDaQuest(arcos(saga), selecionada);
            this.primeiraAba = 0;
        }
    }

    /**
     * Returns 0 both for a null quest and for one no arc contains, so callers always get a usable
     * index whenever the list is not empty.
     */
    private int arcoDaQuest(final List<Arco> arcos, final Quest quest) {
        if (quest == null) return 0;
        for (int i = 0; i < arcos.size(); i++) {
            for (Quest q : arcos.get(i).quests()) {
                if (mesma(q, quest)) return i;
            }
        }
        return 0;
    }

    /**
     * Side quests are matched by string id and only against other side quests, saga quests by
     * numeric id, so a side quest and a saga quest with the same number never count as the same.
     */
    private static boolean mesma(final Quest a, final Quest b) {
        if (a == null || b == null) return false;
        if (a.isSideQuest() || b.isSideQuest()) {
            return a.isSideQuest() == b.isSideQuest()
                    && a.getStringId() != null
                    && a.getStringId().equals(b.getStringId());
        }
        return a.getId() == b.getId();
    }

    /**
     * Divide a saga nos arcos do perfil. Quests que o perfil não cobre caem num arco
     * com o nome da saga, para nunca sumirem. Paralelas viram um arco à parte.
     */
    private List<Arco> arcos(final Saga saga) {
        // Hit only while the cache exists and belongs to this saga; tick and saga changes null it.
        if (this.arcosCache != null && saga.getId().equals(this.arcosCacheSaga)) {
            return this.arcosCache;
        }
        List<Arco> resultado = new ArrayList<>();
        MissoesPerfis.Perfil perfil = MissoesPerfis.perfil(saga.getId());

        // Profile arcs keep the profile's order; an arc that matches none of the saga's quests is
        // left out so no empty tab appears.
        if (perfil != null && !perfil.arcos().isEmpty()) {
            for (MissoesPerfis.Arco arco : perfil.arcos()) {
                List<Quest> quests = new ArrayList<>();
                for (Quest quest : saga.getQuests()) {
                    if (arco.contem(quest.getId())) quests.add(quest);
                }
                if (quests.isEmpty()) continue;
                // The short label and the description are optional translation keys: a missing
                // ".curto" falls back to the full name and a missing ".desc" gives an empty
                // component, which faixa skips.
                String chave = arco.chaveNome(perfil.chave());
                Component nome = t(chave);
                Component curto = existe(chave + ".curto") ? t(chave + ".curto") : nome;
                Component desc = existe(chave + ".desc") ? t(chave + ".desc") : Component.m_237119_();
                resultado.add(new Arco(arco.id(), nome, curto, desc, arco.cor(), quests, false));
            }
            // Quests that no profile arc claims are collected here so they still appear under an
            // arc named after the saga.
            List<Quest> soltas = new ArrayList<>();
            for (Quest quest : saga.getQuests()) {
                if (perfil.arcoDe(quest.getId()) == null) soltas.add(quest);
            }
            if (!soltas.isEmpty()) {
                resultado.add(new Arco("_soltas", nomeSaga(saga), nomeSaga(saga),
                        Component.m_237119_(), perfil.cor(), soltas, false));
            }
        } else if (!saga.getQuests().isEmpty()) {
            resultado.add(new Arco("_saga", nomeSaga(saga), nomeSaga(saga),
                    Component.m_237119_(), SALMAO, new ArrayList<>(saga.getQuests()), false));
        }

        // Side quests from the host are appended as the last arc, whatever saga is shown.
        List<Quest> paralelas = tela.paralelas();
        if (!paralelas.isEmpty()) {
            resultado.add(new Arco("_paralelas", t("missoes.ui.aba.paralelas.nome"),
                    t("missoes.ui.aba.paralelas"), t("missoes.ui.aba.paralelas.desc"),
                    CIANO, paralelas, true));
        }
        this.arcosCache = resultado;
        this.arcosCacheSaga = saga.getId();
        // If the list shrank, for example after the side quest arc disappeared, the selected arc
        // is pulled back to the last valid index, or 0 for an empty list.
        if (this.arcoSel >= resultado.size()) {
            this.arcoSel = Math.max(0, resultado.size() - 1);
        }
        return resultado;
    }

    /**
     * Uses the "missoes.saga.<id>" translation when it exists, otherwise the host's older name for
     * the saga.
     */
    private Component nomeSaga(final Saga saga) {
        String chave = "missoes.saga." + saga.getId();
        return existe(chave) ? t(chave) : l(tela.nomeAntigo(saga));
    }

    /** Lê a lista de concluídas e guarda as que ainda têm recompensa a resgatar. */
    private void varrer() {
        // Clears the previous results first, so when there is no quest data the tab shows nothing
        // to claim.
        this.prontas.clear();
        this.sagasProntas.clear();
        this.prontasTp = BigInteger.ZERO;
        this.metasProntas = MissoesMetasPonte.prontas();
        PlayerQuestData qd = pqd();
        if (qd == null) return;
        // Walks a copy of the completed ids, so the scan does not iterate the player data's own
        // collection directly.
        for (String chave : new ArrayList<>(qd.getCompletedQuestIds())) {
            Quest quest = QuestRegistry.getClientQuest(chave);
            // Quests that can only be claimed from an NPC are skipped, since this tab cannot
            // collect them.
            if (quest == null || quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY) continue;
            BigInteger tp = BigInteger.ZERO;
            boolean algum = false;
            List<QuestReward> rewards = quest.getRewards();
            for (int i = 0; i < rewards.size(); i++) {
                QuestReward reward = rewards.get(i);
                // A reward counts when it is unlocked for the current difficulty and its index is
                // not yet claimed; algum turns true even for non-TP rewards, so a quest that only
                // has items left still appears with a TP of zero.
                if (!reward.isUnlockedFor(qd.getDifficulty())) continue;
                if (qd.isRewardClaimed(chave, i)) continue;
                algum = true;
                if (reward instanceof TPSReward tps) {
                    tp = tp.add(tps.scaledAmount(qd.rewardMultiplierFor(reward, chave)));
                }
            }
            if (!algum) continue;
            this.prontas.add(new Pronta(chave, tp));
            this.prontasTp = this.prontasTp.add(tp);
            // Keys are expected as "sagaId:questId"; "freeza_saga:12" adds "freeza_saga", while a
            // key without a colon, or one starting with it, adds no saga to the diamond set.
            int cut = chave.lastIndexOf(':');
            if (cut > 0) this.sagasProntas.add(chave.substring(0, cut));
        }
    }

    /**
     * Draw order matters: layout, reset of per-frame state, then left, centre and right panels, so
     * the claim button rectangle and node positions exist before the animations use them and later
     * rectangles win clicks.
     */
    public void desenhar(final GuiGraphics graphics, final int mouseX, final int mouseY,
                         final float partial, final boolean semMouse) {
        medir();
        // semMouse wins over the forced auditoria point, and -9999 keeps every hover test false.
        this.mx = semMouse ? -9999 : (this.forcado != null ? this.forcado[0] : mouseX);
        this.my = semMouse ? -9999 : (this.forcado != null ? this.forcado[1] : mouseY);
        this.alvos.clear();
        // Cleared so retanguloIniciar reports a start button only if botoes drew one this frame.
        this.iniciarRet = null;
        this.dicaAtual = null;

        Font fonte = tela.fonte();
        Saga saga = sagaAtual();
        // Without sagas or stats only a centred message is drawn, and no click targets are
        // registered.
        if (saga == null || tela.stats() == null) {
            FightScreen.label(graphics, t("gui.dragonminez.quest_tree.no_sagas"),
                    tela.uiW() / 2f, tela.uiH() / 2f, 1f, MUDO, -1, 1f);
            return;
        }
        garantirSelecao(false);
        List<Arco> arcos = arcos(saga);

        esquerdo(graphics, fonte, saga);
        centro(graphics, fonte, saga, arcos);
        direito(graphics, fonte, saga, arcos);
        // A finished batch animation is dropped after the panels are drawn, which re-enables
        // clicks and hover on the next frame.
        if (this.coleta != null && this.coleta.acabou()) this.coleta = null;
    }

    /**
     * Meant to run after desenhar, since it shows the dicaAtual chosen during drawing; the host's
     * difficulty tooltip takes priority and suppresses it.
     */
    public void dicas(final GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.forcado != null) {
            mouseX = this.forcado[0];
            mouseY = this.forcado[1];
        }
        if (tela.dicaDificuldade(graphics, mouseX, mouseY)) return;
        if (this.dicaAtual != null && !this.dicaAtual.isEmpty()) {
            tela.dica(graphics, this.dicaAtual, mouseX, mouseY);
        }
    }

    /**
     * Half-open test: the right and bottom edges are outside, so adjacent rectangles never both
     * report hover.
     */
    private boolean sobre(final int x, final int y, final int w, final int h) {
        return this.mx >= x && this.mx < x + w && this.my >= y && this.my < y + h;
    }

    /**
     * Records a click target; later calls lie on top because clique searches from the end.
     */
    private void alvo(final int x, final int y, final int w, final int h, final Runnable acao) {
        this.alvos.add(new Alvo(x, y, w, h, acao));
    }

    // ---------------- esquerdo: sagas ----------------

    private void esquerdo(final GuiGraphics graphics, final Font fonte, final Saga salvaAtual) {
        // The saga panel always uses the SALMAO accent, whatever arc is selected.
        ChampionsMenuTheme.panel(graphics, this.lx, this.y0, this.lw, this.alt, 0xff000000 | SALMAO, 1f);

        PlayerQuestData qd = pqd();
        // Totals over every saga, counting a quest as done when its saga key is in the completed
        // set, whether or not its reward was claimed.
        int feitas = 0;
        int total = 0;
        List<Saga> sagas = tela.sagas();
        for (Saga saga : sagas) {
            for (Quest quest : saga.getQuests()) {
                total++;
                if (qd != null && qd.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))) feitas++;
            }
        }

        graphics.m_280614_(fonte, t("missoes.ui.aba.sagas"), this.lx + 8, this.y0 + 6, 0xff000000 | SALMAO, false);
        Component contagemSagas = t("missoes.ui.aba.contagem", feitas, total);
        graphics.m_280614_(fonte, contagemSagas, this.lx + this.lw - 8 - fonte.m_92852_(contagemSagas),
                this.y0 + 6, 0xff000000 | MUDO, false);

        // The host's group box, if any, takes space at the bottom of this panel, so the list area
        // ends above it.
        int altGrupo = tela.alturaGrupo();
        this.areaSagasY0 = this.y0 + 18;
        this.areaSagasY1 = this.y0 + this.alt - 4 - altGrupo;
        // Each row takes 25 px; the scroll limit is the content height minus the visible area, or
        // 0 when everything fits, e.g. 13 rows need 325 px and a 300 px area gives a maximum of
        // 25.
        int linhas = (sagas.size() + BREVE.length) * 25;
        this.maxSagas = Math.max(0, linhas - (this.areaSagasY1 - this.areaSagasY0));
        this.rolSagas = Mth.m_14036_(this.rolSagas, 0f, this.maxSagas);

        recorte(graphics, this.lx + 2, this.areaSagasY0, this.lw - 4, this.areaSagasY1 - this.areaSagasY0);
        // Rows start at the top of the area shifted up by the rounded scroll offset.
        int ry = this.areaSagasY0 - Math.round(this.rolSagas);
        this.pipSaga.clear();
        for (int i = 0; i < sagas.size(); i++) {
            Saga saga = sagas.get(i);
            int tot = saga.getQuests().size();
            int ok = 0;
            for (Quest quest : saga.getQuests()) {
                if (qd != null && qd.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))) ok++;
            }
            // Compared by identity with the saga passed in, which is the same object sagaAtual
            // returns from the host's list.
            boolean sel = saga == salvaAtual;
            boolean livre = tela.sagaLiberada(saga);
            boolean visivel = ry + 22 > this.areaSagasY0 && ry < this.areaSagasY1;
            // Hover also requires the mouse inside the list area, so a row partly clipped away
            // does not react through the header or group box.
            boolean hover = visivel && sobre(this.lx + 4, ry, this.lw - 8, 22)
                    && this.my >= this.areaSagasY0 && this.my < this.areaSagasY1;

            ChampionsMenuTheme.button(graphics, this.lx + 4, ry, this.lw - 8, 22, hover && livre ? 1f : 0f,
                    sel, livre, 0xff000000 | SALMAO);

            // Unlocked sagas show "ok/total" or the done label once every quest is completed;
            // locked ones get an empty right text and a lock icon instead.
            MutableComponent direita = livre
                    ? (tot > 0 && ok >= tot ? t("missoes.ui.aba.ok") : l(ok + "/" + tot))
                    : l("");
            int wd = fonte.m_92852_(direita);
            // The name loses the width of the right text plus 10 extra pixels for locked sagas,
            // where the lock sits.
            graphics.m_280614_(fonte,
                    ChampionsMenuTheme.fit(fonte, nomeSaga(saga), this.lw - 26 - wd - (livre ? 0 : 10)),
                    this.lx + 10, ry + 4, 0xff000000 | (!livre ? MUDO : (sel ? OURO : TEXTO)), false);
            if (livre) {
                graphics.m_280614_(fonte, direita, this.lx + this.lw - 10 - wd, ry + 4,
                        0xff000000 | (tot > 0 && ok >= tot ? VERDE : MUDO), false);
            } else {
                cadeado(graphics, this.lx + this.lw - 16, ry + 4, MUDO);
            }

            graphics.m_280509_(this.lx + 10, ry + 15, this.lx + this.lw - 10, ry + 17, -14272700);
            if (tot > 0 && ok > 0) {
                // Progress bar fill: with lw 190 and 3 of 12 done, 170 * 0.25 = 42.5 rounds to 43,
                // so the fill spans from lx + 10 to lx + 53.
                int dx1 = this.lx + 10 + Math.round((this.lw - 20) * ok / (float) tot);
                graphics.m_280509_(this.lx + 10, ry + 15, dx1, ry + 17,
                        ChampionsMenuTheme.alpha(ok >= tot ? VERDE : (sel ? OURO : SALMAO), 0.9f));
            }

            // Diamond for sagas that have something to claim, taken from the last varrer.
            if (this.sagasProntas.contains(saga.getId())) {
                losango(graphics, this.lx + this.lw - 7, ry + 3, 3f, 0xff000000 | OURO);
                // Guardado como origem das faíscas quando a coleta não tem nós no arco.
                this.pipSaga.put(saga.getId(), new float[]{this.lx + this.lw - 7, ry + 3});
            }

            if (visivel) {
                final int indice = i;
                // The click rectangle is clipped to the list area, so rows scrolled partly out of
                // view can only be clicked on their visible part.
                alvo(this.lx + 4, Math.max(ry, this.areaSagasY0), this.lw - 8,
                        Math.min(ry + 22, this.areaSagasY1) - Math.max(ry, this.areaSagasY0),
                        () -> escolherSaga(indice));
                // Locked sagas explain why through a tooltip only when the mouse is over them.
                if (hover && !livre) {
                    Component motivo = tela.bloqueioSaga(saga);
                    if (motivo != null) this.dicaAtual = List.of(motivo);
                }
            }
            ry += 25;
        }

        // Sagas que ainda não estão na lista aparecem apagadas, como "em breve".
        for (String id : BREVE) {
            boolean jaLista = false;
            for (Saga s : sagas) {
                if (s.getId().equals(id)) { jaLista = true; break; }
            }
            if (jaLista) continue;
            ChampionsMenuTheme.button(graphics, this.lx + 4, ry, this.lw - 8, 22, 0f, false, false,
                    0xff000000 | SALMAO);
            Component rotulo = t("missoes.ui.aba.breve");
            int wd = fonte.m_92852_(rotulo);
            String chaveBreve = "missoes.saga." + id;
            graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte,
                            existe(chaveBreve) ? t(chaveBreve) : l(id), this.lw - 26 - wd),
                    this.lx + 10, ry + 6, ChampionsMenuTheme.alpha(MUDO, 0.55f), false);
            graphics.m_280614_(fonte, rotulo, this.lx + this.lw - 10 - wd, ry + 6,
                    ChampionsMenuTheme.alpha(MUDO, 0.55f), false);
            ry += 25;
        }

        graphics.m_280618_();
        // The scroll bar is drawn outside the clip so it stays visible at the panel edge.
        barraRolagem(graphics, this.lx + this.lw - 4, this.areaSagasY0, this.areaSagasY1 - this.areaSagasY0,
                this.rolSagas, this.maxSagas);
        // Drawn last, below the list area reserved by altGrupo.
        if (altGrupo > 0) tela.grupo(graphics);
    }

    /**
     * Ignored during a batch claim; a locked saga only plays a low pip, and re-picking the current
     * saga does nothing.
     */
    private void escolherSaga(final int indice) {
        if (this.coleta != null) return;
        List<Saga> sagas = tela.sagas();
        if (indice < 0 || indice >= sagas.size()) return;
        Saga saga = sagas.get(indice);
        if (!tela.sagaLiberada(saga)) {
            MissoesTela.som(MainSounds.PIP_MENU.get(), 0.4f, 0.7f);
            return;
        }
        if (indice == tela.indiceSaga()) return;
        MissoesTela.som(MainSounds.PIP_MENU.get(), 0.7f, 1.0f);
        tela.escolherSaga(indice);
        // Clearing sagaVista forces garantirSelecao to reset scroll, selection and arc for the
        // saga just chosen.
        this.sagaVista = null;
        this.alvoRetrato = 0;
        garantirSelecao(false);
    }

    // ---------------- centro: a jornada ----------------

    private void centro(final GuiGraphics graphics, final Font fonte,
                        final Saga saga, final List<Arco> arcos) {
        // The selected arc is bounded to the list again here, since arcos may have shrunk since
        // arcoSel was set.
        Arco arco = arcos.isEmpty() ? null : arcos.get(Mth.m_14045_(this.arcoSel, 0, arcos.size() - 1));
        int acento = arco != null ? arco.cor() : SALMAO;
        ChampionsMenuTheme.panel(graphics, this.cx, this.y0, this.cw, this.alt, 0xff000000 | acento, 1f);

        // Sem nada pronto o botão de coleta some e o título ganha o lugar.
        Component rotuloColetar = l(up(t("gui.dragonminez.quests.claim_all")));
        int prontasN = this.prontas.size();
        // The button stays while either animation is running, even though prontas may already be
        // empty after the claim went through.
        boolean haBotao = prontasN > 0 || this.coleta != null || this.resgate != null;
        // The button is measured and placed every frame even when hidden, because the animations
        // and the title width depend on it.
        this.botaoW = fonte.m_92852_(rotuloColetar) + 30;
        this.botaoH = 16;
        this.botaoX = this.cx + this.cw - 8 - this.botaoW;
        this.botaoY = this.y0 + 6;
        if (haBotao) botaoColetar(graphics, fonte, rotuloColetar, prontasN);

        Component titulo = l(up(nomeSaga(saga)));
        // The title may use the whole header width when there is no claim button, otherwise it
        // stops 8 px before the button.
        int larguraTitulo = (haBotao ? this.botaoX - 8 : this.cx + this.cw - 8) - (this.cx + 10);
        // The title is drawn at scale 2 when it fits, else at 1.5 and cut to fit: with 250 px
        // available, a 100 px title fits at 2, a 150 px one drops to 1.5 (225 px), and anything
        // wider than about 166 px is shortened to round(250 / 1.5) = 167 px.
        float escala = fonte.m_92852_(titulo) * 2f <= larguraTitulo ? 2f : 1.5f;
        Component tituloCabe = fonte.m_92852_(titulo) * escala <= larguraTitulo
                ? titulo
                : ChampionsMenuTheme.fit(fonte, titulo, Math.round(larguraTitulo / escala));
        float larg = fonte.m_92852_(tituloCabe) * escala;
        // The vertical position adds 4 px per scale step and compensates below scale 2, so both
        // sizes sit on the same header line.
        FightScreen.title(graphics, tituloCabe, this.cx + 10 + larg / 2f,
                this.y0 + 7 + 4f * escala + (2f - escala) * 4f, escala, 1f, OURO, 659222, 1f, larguraTitulo);

        // A concluded saga shows its quest count; otherwise the subtitle names the arc of the
        // current quest and its 1-based position in the saga, or 0 when there is no current quest.
        Quest atual = atualDe(saga);
        Component subtitulo;
        if (sagaConcluida(saga)) {
            subtitulo = t("missoes.ui.aba.saga_feita", saga.getQuests().size());
        } else {
            int numero = atual == null ? 0 : saga.getQuests().indexOf(atual) + 1;
            Arco onde = arcos.isEmpty() ? null : arcos.get(arcoDaQuest(arcos, atual));
            subtitulo = t("missoes.ui.aba.arco_atual",
                    onde == null ? "" : onde.curto().getString(), numero, saga.getQuests().size());
        }
        int wDiff = tela.larguraDificuldade();
        // The difficulty widget appears only if it fits beside the full subtitle with 12 px of
        // room; otherwise the subtitle gets the whole width.
        boolean comDiff = fonte.m_92852_(subtitulo) + 12 + wDiff <= this.cw - 20;
        graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, subtitulo,
                        this.cw - 20 - (comDiff ? wDiff + 12 : 0)),
                this.cx + 10, this.y0 + 27, 0xff000000 | MUDO, false);
        if (comDiff) tela.dificuldade(graphics, this.cx + this.cw - 10, this.y0 + 27, this.mx, this.my);

        // With no arcs only the header is drawn: no tabs, trail, legend or animation.
        if (arco == null) return;
        abas(graphics, fonte, arcos);
        faixa(graphics, fonte, arco);
        trilha(graphics, fonte, saga, arco);
        legenda(graphics, fonte);

        // Animações de coleta e de resgate por cima da trilha.
        if (this.coleta != null) this.coleta.desenhar(graphics, fonte, arco);
        if (this.resgate != null) {
            this.resgate.desenhar(graphics);
            if (this.resgate.acabou()) this.resgate = null;
        }
    }

    /**
     * texto is the number of ready quests to show in the badge; the same call also draws the
     * counters that replace the button during claim animations.
     */
    private void botaoColetar(final GuiGraphics graphics, final Font fonte,
                              final Component rotulo, final int texto) {
        // A single-claim animation owns the button area for its whole duration.
        if (this.resgate != null) {
            this.resgate.contador(graphics, fonte);
            return;
        }
        // Na coleta polida o contador assume o botão a partir do início da conta.
        if (this.coleta != null && this.coleta.polido && this.coleta.agora() >= this.coleta.tConta0) {
            this.coleta.contador(graphics, fonte);
            return;
        }
        float agora = this.coleta == null ? -1f : this.coleta.agora();
        // The button looks pressed for the first T_PRESS seconds of a batch claim and is nudged
        // down 1 px.
        boolean pressionado = this.coleta != null && agora < Coleta.T_PRESS;
        boolean voando = this.coleta != null && agora >= this.coleta.tVoo1;
        int y = this.botaoY + (pressionado ? 1 : 0);
        boolean hover = this.coleta == null && sobre(this.botaoX, this.botaoY, this.botaoW, this.botaoH);

        ChampionsMenuTheme.plate(graphics, this.botaoX, y, this.botaoW, this.botaoH, 4,
                pressionado || voando ? -230278626 : (hover ? -230935002 : -231723739));
        graphics.m_280509_(this.botaoX + 3, y + this.botaoH - 2,
                this.botaoX + this.botaoW - 3, y + this.botaoH - 1,
                ChampionsMenuTheme.alpha(OURO, pressionado || hover ? 1f : 0.85f));

        // From the sphere's arrival the button shows the running total instead of the label.
        if (voando) {
            // O total sobe até o valor cheio depois que a esfera chega.
            float s = sai(Mth.m_14036_((agora - this.coleta.tVoo1) / 0.85f, 0f, 1f));
            Component total = l("+" + ChampionsNumberFormatApi.numFormat(this.coleta.pulou ? this.coleta.total : parte(this.coleta.total, s)) + " TP");
            // Zoom only shrinks text that is wider than the button, never enlarges it.
            float zoom = Math.min(1f, (this.botaoW - 8f) / Math.max(1, fonte.m_92852_(total)));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(this.botaoX + this.botaoW / 2f, y + 8, 0f);
            graphics.m_280168_().m_85841_(zoom, zoom, 1f);
            graphics.m_280614_(fonte, total, -fonte.m_92852_(total) / 2, -4, 0xff000000 | OURO, false);
            graphics.m_280168_().m_85849_();
            return;
        }

        graphics.m_280614_(fonte, rotulo, this.botaoX + 6, y + 4, 0xff000000 | OURO, false);
        ChampionsMenuTheme.plate(graphics, this.botaoX + this.botaoW - 18, y + 2, 14, 12, 3, 0xff000000 | OURO);
        // During a batch claim the badge keeps the count captured when the claim started, not the
        // live count.
        Component contagem = l(String.valueOf(this.coleta != null ? this.coleta.n : texto));
        graphics.m_280614_(fonte, contagem, this.botaoX + this.botaoW - 11 - fonte.m_92852_(contagem) / 2,
                y + 4, -15068152, false);
        // Clickable only when idle and with something ready, so a second claim cannot start on top
        // of the first.
        if (this.coleta == null && texto > 0) {
            alvo(this.botaoX, this.botaoY, this.botaoW, this.botaoH, this::coletar);
        }
    }

    /** O número do TP chacoalha enquanto cresce no lugar do botão. */
    private void desenharContador(final GuiGraphics graphics, final Font fonte, final BigInteger valor,
                                  final float contaPulso, final float balanco, final float brilho,
                                  final int acento, final float mag) {
        // The clock is wrapped to 100000 ms so the float fed to the shake keeps enough precision;
        // the shake is zero unless balanco is positive.
        long t = System.currentTimeMillis() % 100_000L;
        float sx = balanco > 0 ? Mth.m_14031_(t * 0.09f) * balanco : 0f;
        float sy = balanco > 0 ? Mth.m_14089_(t * 0.131f) * balanco * 0.6f : 0f;

        float cxB = this.botaoX + this.botaoW / 2f;
        float cyB = this.botaoY + this.botaoH / 2f;
        // Brilho e anel em volta do botão quando a conta fecha.
        if (brilho > 0.01f) {
            brilho(graphics, cxB, cyB, 22f + 26f * mag, acento, 0.42f * brilho);
            brilho(graphics, cxB, cyB, 14f + 12f * mag, 16756800, 0.5f * brilho);
            FightScreen.ring(graphics, cxB, cyB, 10f + (1f - brilho) * (30f + 30f * mag),
                    2f * brilho, FightScreen.argb(0.7f * brilho, OURO));
            graphics.m_280262_();
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(sx, sy, 0f);

        ChampionsMenuTheme.plate(graphics, this.botaoX, this.botaoY, this.botaoW, this.botaoH, 4, -230278626);
        graphics.m_280509_(this.botaoX + 3, this.botaoY + this.botaoH - 2,
                this.botaoX + this.botaoW - 3, this.botaoY + this.botaoH - 1, 0xff000000 | OURO);
        Component total = l("+" + ChampionsNumberFormatApi.numFormat(valor) + " TP");
        // Text is first shrunk to fit, then pulsed: with contaPulso 1 a large amount (mag 1) is
        // drawn 1.34 times larger, a small one (mag 0) about 1.19 times.
        float zoom = Math.min(1f, (this.botaoW - 8f) / Math.max(1, fonte.m_92852_(total)))
                * (1f + 0.34f * contaPulso * (0.55f + 0.45f * mag));
        graphics.m_280168_().m_252880_(cxB, cyB, 0f);
        graphics.m_280168_().m_85841_(zoom, zoom, 1f);
        // A darker copy one pixel lower and right is drawn first as a shadow, then the main text
        // on top.
        graphics.m_280614_(fonte, total, -fonte.m_92852_(total) / 2 + 1, -3, -1073082602, false);
        graphics.m_280614_(fonte, total, -fonte.m_92852_(total) / 2, -4,
                0xff000000 | (contaPulso > 0.5f ? 16770992 : OURO), false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Faíscas voando com caudas curvas até o botão. Retorna quantas já chegaram,
     * que é o que comanda o tique do contador.
     */
    private int faiscas(final GuiGraphics graphics, final float agora, final float t0, final int total,
                        final float espacoT, final float vooT, final float sx, final float sy,
                        final float alvoX, final float alvoY, final int acento, final int cena) {
        // Spark i leaves at t0 + i * espacoT and takes vooT seconds to land; landed sparks are
        // only counted, and ones not yet launched are skipped.
        int prontos = 0;
        for (int i = 0; i < total; i++) {
            float prog = (agora - t0 - i * espacoT) / vooT;
            if (prog >= 1f) {
                prontos++;
                continue;
            }
            if (prog < 0f) continue;

            // Curve offsets come from cena and i instead of a random source, so each spark follows
            // the same curve on every frame. With cena 3 and i 0, desv is 93 / 100 = 0.93, moving
            // the control point 0.43 * 110 = 47 px right, and alt 0.51 lifts it 18 + 23.5 px above
            // the higher end.
            float desv = ((cena * 31 + i * 97) % 100) / 100f;
            float alt = ((cena * 17 + i * 53) % 100) / 100f;
            float ctrlX = (sx + alvoX) / 2f + (desv - 0.5f) * 110f;
            float ctrlY = Math.min(sy, alvoY) - 18f - alt * 46f;

            // Bezier quadrática da origem até o botão; a cauda segue um pouco atrás.
            for (int j = 3; j >= 0; j--) {
                // Squaring prog makes sparks leave slowly and speed up; each tail point trails
                // 0.035 behind in curve time, and the loop runs from the tail to the head so the
                // head is drawn last, on top.
                float t = Math.max(0f, prog * prog - j * 0.035f);
                float umT = 1f - t;
                float x = umT * umT * sx + 2f * umT * t * ctrlX + t * t * alvoX;
                float y = umT * umT * sy + 2f * umT * t * ctrlY + t * t * alvoY;
                if (j == 0) {
                    brilho(graphics, x, y, 7f, acento, 0.55f);
                    estrela(graphics, x, y, 3.1f, 1.2f, FightScreen.argb(1f, 16773832));
                } else {
                    brilho(graphics, x, y, 4.2f - j * 0.8f, 16762986, 0.32f * (1f - j / 4f));
                }
            }
        }
        return prontos;
    }

    /** Raios em leque saindo do ponto. */
    private static void raios(final GuiGraphics graphics, final float cx, final float cy, final float r,
                              final int n, final float girar, final int cor, final float alpha) {
        // Each ray is a thin wedge 0.07 radians to either side of its angle, opaque at the centre
        // and fully transparent at the tip; girar rotates the whole fan.
        for (int i = 0; i < n; i++) {
            double ang = girar + i * Math.PI * 2 / n;
            double folga = 0.07;
            int centro = FightScreen.argb(alpha, cor);
            int ponta = FightScreen.argb(0f, cor);
            float aX = cx + (float) Math.cos(ang - folga) * r;
            float aY = cy + (float) Math.sin(ang - folga) * r;
            float bX = cx + (float) Math.cos(ang + folga) * r;
            float bY = cy + (float) Math.sin(ang + folga) * r;
            FightScreen.quad(graphics, cx, cy, centro, aX, aY, ponta, bX, bY, ponta, cx, cy, centro);
        }
        graphics.m_280262_();
    }

    // ---------------- seletor de arcos ----------------

    private void abas(final GuiGraphics graphics, final Font fonte, final List<Arco> arcos) {
        // Tab row position saved for rolar, which changes arc when the wheel is used over it.
        int abasY = this.y0 + 40;
        this.abasY = abasY;
        int inicioX = this.cx + 8;
        int fimX = this.cx + this.cw - 8;
        int gap = 3;

        int[] larguras = new int[arcos.size()];
        int total = 0;
        for (int i = 0; i < arcos.size(); i++) {
            boolean premio = false;
            for (Quest quest : arcos.get(i).quests()) {
                if (tela.estado(quest) == PREMIO) {
                    premio = true;
                    break;
                }
            }
            // Each tab is as wide as its upper-case short label plus 12 px, at least 40 px, and 6
            // px wider when it holds a reward diamond.
            larguras[i] = Math.max(40, fonte.m_92852_(l(up(arcos.get(i).curto()))) + 12 + (premio ? 6 : 0));
            total += larguras[i] + gap;
        }
        // Drops the gap added after the last tab so total is the exact row width.
        total -= gap;

        // When the row overflows, 12 px are kept on each side for the arrow buttons.
        boolean cabeTudo = total <= fimX - inicioX;
        int inicio = cabeTudo ? inicioX : inicioX + 12;
        int fim = cabeTudo ? fimX : fimX - 12;

        if (cabeTudo) {
            this.primeiraAba = 0;
        } else {
            // Scrolls just enough to show the selected tab. With 60 px tabs, a 150 px window and
            // arcoSel 3: tabs 0..3 need 249 px and 1..3 need 186 px, both too wide, while 2..3
            // need 123 px, so primeiraAba becomes 2.
            this.primeiraAba = Mth.m_14045_(this.primeiraAba, 0, arcos.size() - 1);
            if (this.arcoSel < this.primeiraAba) this.primeiraAba = this.arcoSel;
            while (this.primeiraAba < this.arcoSel
                    && somaAbas(larguras, this.primeiraAba, this.arcoSel) > (fim - inicio)) {
                this.primeiraAba++;
            }
        }

        // Pixel offset of the first visible tab, using the same 3 px gap as somaAbas.
        int off = 0;
        for (int i = 0; i < this.primeiraAba; i++) off += larguras[i] + gap;

        recorte(graphics, inicio, abasY - 2, fim - inicio, 24);
        int x = inicio - off;
        for (int i = 0; i < arcos.size(); i++) {
            Arco arco = arcos.get(i);
            int w = larguras[i];
            // A tab counts as visible if any part lies inside the clipped row; its hover and click
            // rectangle use only that part.
            boolean visivel = x + w > inicio && x < fim;
            boolean hover = visivel && this.coleta == null
                    && sobre(Math.max(x, inicio), abasY, Math.min(x + w, fim) - Math.max(x, inicio), 20);
            ChampionsMenuTheme.button(graphics, x, abasY, w, 20, hover ? 1f : 0f, i == this.arcoSel, true,
                    0xff000000 | arco.cor());

            int feitas = 0;
            int prontasAqui = 0;
            for (Quest quest : arco.quests()) {
                int estado = tela.estado(quest);
                if (estado == FEITA || estado == PREMIO) feitas++;
                if (estado == PREMIO) prontasAqui++;
            }
            int todas = arco.quests().size();
            // Labels use the arc colour when selected, full text colour once every quest of the
            // arc is done, and the muted colour otherwise.
            int cor = i == this.arcoSel ? arco.cor() : (feitas >= todas ? TEXTO : MUDO);
            graphics.m_280614_(fonte, l(up(arco.curto())), x + 6, abasY + 4, 0xff000000 | cor, false);

            // O progresso vive na própria aba, um traço por quest.
            float passo = (w - 12f) / Math.max(1, todas);
            for (int p = 0; p < todas; p++) {
                int px = x + 6 + Math.round(p * passo);
                graphics.m_280509_(px, abasY + 15, px + Math.max(1, Math.round(passo) - 1), abasY + 17,
                        p < feitas ? ChampionsMenuTheme.alpha(arco.cor(), i == this.arcoSel ? 1f : 0.7f) : -14272700);
            }
            if (prontasAqui > 0) losango(graphics, x + w - 4, abasY + 3, 3f, 0xff000000 | OURO);

            if (visivel) {
                final int destino = i;
                alvo(Math.max(x, inicio), abasY, Math.min(x + w, fim) - Math.max(x, inicio), 20,
                        () -> escolherArco(destino));
            }
            x += w + gap;
        }
        graphics.m_280618_();

        // On overflow, 14 one-pixel columns fade from full to clear at any clipped edge, then the
        // arrows move the selection by one tab.
        if (!cabeTudo) {
            boolean temEsq = off > 0;
            boolean temDir = off + (fim - inicio) < total;
            int apaga = 1055527;
            if (temEsq) {
                for (int i = 0; i < 14; i++) {
                    graphics.m_280509_(inicio + i, abasY - 2, inicio + i + 1, abasY + 22,
                            ChampionsMenuTheme.alpha(apaga, 1f - i / 14f));
                }
            }
            if (temDir) {
                for (int i = 0; i < 14; i++) {
                    graphics.m_280509_(fim - i - 1, abasY - 2, fim - i, abasY + 22,
                            ChampionsMenuTheme.alpha(apaga, 1f - i / 14f));
                }
            }
            // The left arrow is enabled above the first arc and the right arrow below the last, so
            // arcoSelecionavel always receives a valid index from them.
            seta(graphics, fonte, inicioX, abasY + 2, "<", this.arcoSel > 0, () -> arcoSelecionavel(this.arcoSel - 1));
            seta(graphics, fonte, fimX - 10, abasY + 2, ">", this.arcoSel < arcos.size() - 1,
                    () -> arcoSelecionavel(this.arcoSel + 1));
        }
    }

    /**
     * Width of tabs ini..fim inclusive; the 3 px gap must stay equal to gap in abas, or the scroll
     * window would disagree with the drawn tabs.
     */
    private static int somaAbas(final int[] larguras, final int ini, final int fim) {
        int t = 0;
        for (int i = ini; i <= fim; i++) t += larguras[i] + 3;
        return t - 3;
    }

    private void seta(final GuiGraphics graphics, final Font fonte, final int x, final int y,
                      final String sinal, final boolean vale, final Runnable acao) {
        // Disabled arrows are drawn dim with muted text and register no click target.
        boolean hover = vale && sobre(x, y, 10, 16);
        ChampionsMenuTheme.plate(graphics, x, y, 10, 16, 3,
                vale ? (hover ? -231189400 : -265600429) : -1877795030);
        Component s = l(sinal);
        graphics.m_280614_(fonte, s, x + 5 - fonte.m_92852_(s) / 2, y + 4, 0xff000000 | (vale ? OURO : MUDO), false);
        if (vale) {
            alvo(x, y, 10, 16, () -> {
                MissoesTela.som(MainSounds.PIP_MENU.get(), 0.5f, 1.2f);
                acao.run();
            });
        }
    }

    /**
     * Ignored during a batch claim or for the arc already shown. The selection moves to the arc's
     * active quest, else its first visible unfinished quest, else its first quest with a reward,
     * else its last quest, and only when that quest is visible. Callers must pass an index inside
     * the arc list.
     */
    private void escolherArco(final int indice) {
        if (this.coleta != null || indice == this.arcoSel) return;
        MissoesTela.som(MainSounds.PIP_MENU.get(), 0.7f, 1.0f);
        this.arcoSel = indice;
        this.rolTrilha = 0;
        // Marks the switch time so the trail fades its path and nodes in.
        this.trocaArcoMs = System.currentTimeMillis();
        Saga saga = sagaAtual();
        if (saga == null) return;
        Arco arco = arcos(saga).get(indice);
        Quest destino = null;
        for (Quest quest : arco.quests()) {
            if (tela.estado(quest) == ATIVA) {
                destino = quest;
                break;
            }
        }
        if (destino == null) {
            for (Quest quest : arco.quests()) {
                int estado = tela.estado(quest);
                if (estado != FEITA && estado != PREMIO && tela.visibilidade(quest) == 0) {
                    destino = quest;
                    break;
                }
            }
        }
        if (destino == null) {
            for (Quest quest : arco.quests()) {
                if (tela.estado(quest) == PREMIO) {
                    destino = quest;
                    break;
                }
            }
        }
        if (destino == null && !arco.quests().isEmpty()) {
            destino = arco.quests().get(arco.quests().size() - 1);
        }
        if (destino != null && tela.visibilidade(destino) == 0) {
            tela.selecionar(destino, false);
            this.alvoRetrato = 0;
            this.rolDetalhe = 0;
        }
    }

    /**
     * Header band of the arc 66 px below the panel top: progress text at the right, arc name in
     * the arc colour at the left, description under it, and a faint rule 22 px down.
     */
    private void faixa(final GuiGraphics graphics, final Font fonte, final Arco arco) {
        int y = this.y0 + 66;
        int feitas = 0;
        int prontas = 0;
        for (Quest quest : arco.quests()) {
            int estado = tela.estado(quest);
            if (estado == FEITA || estado == PREMIO) feitas++;
            if (estado == PREMIO) prontas++;
        }

        // With ready rewards the summary joins the count and the singular or plural reward text
        // with a middle dot, and turns gold.
        Component resumo = prontas > 0
                ? l(t("missoes.ui.aba.contagem", feitas, arco.quests().size()).getString()
                + " \u00b7 " + t(prontas == 1 ? "missoes.ui.aba.premio" : "missoes.ui.aba.premios",
                        prontas).getString())
                : t("missoes.ui.aba.contagem", feitas, arco.quests().size());
        int wResumo = fonte.m_92852_(resumo);
        graphics.m_280614_(fonte, resumo, this.cx + this.cw - 10 - wResumo, y,
                0xff000000 | (prontas > 0 ? OURO : MUDO), false);

        // The side quest arc shows its name alone; profile arcs go through the arc name template.
        Component rotulo = arco.paralelas()
                ? l(up(arco.nome()))
                : l(up(t("missoes.ui.aba.arco_nome", arco.nome().getString())));
        graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, rotulo, this.cw - 26 - wResumo),
                this.cx + 10, y, 0xff000000 | arco.cor(), false);

        if (!arco.desc().getString().isEmpty()) {
            graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, arco.desc(), this.cw - 20),
                    this.cx + 10, y + 11, 0xff000000 | MUDO, false);
        }
        graphics.m_280509_(this.cx + 10, y + 22, this.cx + this.cw - 10, y + 23,
                ChampionsMenuTheme.alpha(arco.cor(), 0.35f));
    }

    // ---------------- a trilha ----------------

    private void trilha(final GuiGraphics graphics, final Font fonte,
                        final Saga saga, final Arco arco) {
        // Lays nodes out in a zigzag. With cw 538 and 10 quests: (538 - 40) / 44 = 11 is held to 8
        // columns, giving 2 rows; gx is min(60, 454 / 7) = 60 and the row starts 59 px inside cx.
        // With a 278 px area gy would be 242, held to 58, so the trail is 14 + 58 + 22 = 94 px and
        // needs no scroll.
        List<Quest> nos = arco.quests();
        this.nosArco = nos;
        int total = nos.size();
        this.areaTrilhaY0 = this.y0 + 92;
        this.areaTrilhaY1 = this.y0 + this.alt - 20;

        // Nós em zigue-zague: colunas conforme a largura, fileiras alternando o sentido.
        final int PASSO = 44;
        int cols = Math.max(1, Math.min(total, Mth.m_14045_((this.cw - 40) / PASSO, 4, 8)));
        int linhas = (total + cols - 1) / cols;
        float gx = cols > 1 ? Math.min(60f, (this.cw - 84f) / (cols - 1)) : 0f;
        float inicioX = this.cx + (this.cw - gx * (cols - 1)) / 2f;
        int areaAlt = this.areaTrilhaY1 - this.areaTrilhaY0;
        float gy = linhas > 1 ? Mth.m_14036_((areaAlt - 36f) / (linhas - 1), 34f, 58f) : 0f;
        float alturaTrilha = 14f + (linhas - 1) * gy + 22f;
        // Overflows of 3 px or less are ignored, so tiny rounding never shows a scroll bar.
        this.maxTrilha = alturaTrilha - areaAlt > 3f ? alturaTrilha - areaAlt : 0f;
        this.rolTrilha = Mth.m_14036_(this.rolTrilha, 0f, this.maxTrilha);
        // A trail shorter than the area is pushed down by 40% of the spare height; with 184 px
        // spare, nodes start 73.6 px lower.
        float yBase = this.areaTrilhaY0 + 14 - this.rolTrilha + Math.max(0f, areaAlt - alturaTrilha) * 0.4f;

        this.posNos = new float[total][];
        for (int i = 0; i < total; i++) {
            int fileira = i / cols;
            int col = i % cols;
            // Odd rows run right to left, so each node stays next to the one before it and the
            // path turns at the row ends.
            if (fileira % 2 == 1) col = cols - 1 - col;
            float x = inicioX + col * gx;
            float y = yBase + fileira * gy;
            // The row number is stored as a float third entry; pontoCaminho reads it to pick the
            // side of the bend.
            this.posNos[i] = new float[]{x, y, fileira};
        }
        recorte(graphics, this.cx + 2, this.areaTrilhaY0, this.cw - 4, areaAlt);

        long agoraArco = System.currentTimeMillis() - this.trocaArcoMs;
        // Ao trocar de arco, o caminho e os nós entram com fade.
        boolean ondaArco = polido() && agoraArco < 600 && this.coleta == null;
        if (ondaArco) {
            graphics.m_280262_();
            graphics.m_280246_(1f, 1f, 1f, Mth.m_14036_(agoraArco / 220f, 0f, 1f));
        }
        for (int i = 0; i < total - 1; i++) {
            // An edge is lit only when both of its nodes are unlocked and visible; lit edges are
            // thicker and use the arc colour.
            boolean aceso = acesa(nos.get(i)) && acesa(nos.get(i + 1));
            int corCaminho = aceso ? FightScreen.argb(0.85f, arco.cor()) : FightScreen.argb(0.7f, 3952220);
            caminho(graphics, i, corCaminho, aceso ? 2f : 1f);
        }
        if (ondaArco) {
            graphics.m_280262_();
            graphics.m_280246_(1f, 1f, 1f, 1f);
        }

        // The claim pulse is drawn over the paths but under the nodes.
        if (this.coleta != null) this.coleta.pulso(graphics);

        Quest selecionada = tela.selecionada();
        Quest atual = atualDe(saga);
        Quest alvo = null;
        this.nomeSoDaEscolhida = false;
        int idxAtual = -1;
        int idxEscolhida = -1;
        for (int i = 0; i < total; i++) {
            if (mesma(nos.get(i), atual)) idxAtual = i;
            if (mesma(nos.get(i), selecionada)) idxEscolhida = i;
        }
        // Atual e escolhida vizinhas na mesma fileira: os nomes se sobreporiam.
        if (idxAtual >= 0 && idxEscolhida >= 0 && idxAtual != idxEscolhida
                && this.posNos[idxAtual][1] == this.posNos[idxEscolhida][1]
                && Math.abs(this.posNos[idxAtual][0] - this.posNos[idxEscolhida][0]) < 92f) {
            this.nomeSoDaEscolhida = true;
        }

        for (int i = 0; i < total; i++) {
            Quest quest = nos.get(i);
            int cx = Math.round(this.posNos[i][0]);
            int ny = Math.round(this.posNos[i][1]);
            // Nodes fully outside the trail area are skipped, with margins that cover their rings
            // and names.
            if (ny + 26 < this.areaTrilhaY0 || ny - 18 > this.areaTrilhaY1) continue;

            boolean hover = this.coleta == null
                    && sobre(cx - 11, ny - 11, 22, 22) && this.my >= this.areaTrilhaY0 && this.my < this.areaTrilhaY1;
            // Each node starts its fade 28 ms after the previous one: node 5 starts at 140 ms and
            // is fully in at 340 ms, rising 6 px as it eases in.
            float abre = ondaArco ? Mth.m_14036_((agoraArco - i * 28) / 200f, 0f, 1f) : 1f;
            if (abre < 1f) {
                // Cada nó entra um pouco depois do anterior, subindo alguns pixels.
                graphics.m_280262_();
                graphics.m_280246_(1f, 1f, 1f, abre);
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0f, Math.round((1f - sai(abre)) * 6f), 0f);
            }
            if (abre > 0.01f) {
                // The current-quest highlight is not used in the side quest arc.
                no(graphics, fonte, saga, arco, quest, i, cx, ny,
                        mesma(quest, atual) && !arco.paralelas(), mesma(quest, selecionada), hover);
            }
            if (abre < 1f) {
                graphics.m_280262_();
                graphics.m_280246_(1f, 1f, 1f, 1f);
                graphics.m_280168_().m_85849_();
            }
            if (hover) alvo = quest;

            final Quest destino = quest;
            // Click rectangle clipped to the trail area, so a node half scrolled out can only be
            // clicked on its visible part.
            alvo(cx - 11, Math.max(ny - 11, this.areaTrilhaY0), 22,
                    Math.min(ny + 11, this.areaTrilhaY1) - Math.max(ny - 11, this.areaTrilhaY0),
                    () -> clicarNo(destino));
        }
        // Os selos tapam o caminho: desenhados depois de todos os nós.
        if (this.coleta != null) this.coleta.selos(graphics);
        graphics.m_280618_();
        barraRolagem(graphics, this.cx + this.cw - 5, this.areaTrilhaY0, areaAlt, this.rolTrilha, this.maxTrilha);
        if (alvo != null) {
            // Only one tooltip can come from the trail: the last hovered node in drawing order.
            this.dicaAtual = dicaNo(saga, arco, alvo);
        }
    }

    private boolean acesa(final Quest quest) {
        // Used for path lighting: a node lights its edges when not locked and visible.
        return tela.estado(quest) != BLOQ && tela.visibilidade(quest) == 0;
    }

    /** O caminho anda em linha reta na mesma fileira e faz curva na troca de fileira. */
    float[] pontoCaminho(final int i, final float t) {
        float[] a = this.posNos[i];
        float[] z = this.posNos[i + 1];
        if (a[1] == z[1]) {
            return new float[]{a[0] + (z[0] - a[0]) * t, a[1]};
        }
        float bojo = ((int) a[2] % 2 == 0) ? 26f : -26f;
        float umT = 1f - t;
        float px = umT * umT * umT * a[0] + 3f * umT * umT * t * (a[0] + bojo)
                + 3f * umT * t * t * (z[0] + bojo) + t * t * t * z[0];
        float py = umT * umT * umT * a[1] + 3f * umT * umT * t * a[1]
                + 3f * umT * t * t * z[1] + t * t * t * z[1];
        return new float[]{px, py};
    }

    private void caminho(final GuiGraphics graphics, final int i, final int cor, final float espessura) {
        // A straight edge is one segment; a bend is split into 14 so the curve looks smooth.
        int n = this.posNos[i][1] == this.posNos[i + 1][1] ? 1 : 14;
        float[] antes = pontoCaminho(i, 0f);
        for (int p = 1; p <= n; p++) {
            float[] depois = pontoCaminho(i, p / (float) n);
            linha(graphics, antes[0], antes[1], depois[0], depois[1], espessura, cor);
            antes = depois;
        }
        graphics.m_280262_();
    }

    private void no(final GuiGraphics graphics, final Font fonte, final Saga saga, final Arco arco,
                    final Quest quest, final int indice, final int cx, final int cy,
                    final boolean atual, final boolean escolhida, final boolean hover) {
        // Rings are drawn before the plate so the plate covers their inner part; hover adds an
        // extra glow only with polished animations.
        int estado = tela.estado(quest);
        boolean oculta = tela.visibilidade(quest) != 0;
        boolean voando = this.coleta != null && this.coleta.selado(indice);
        int r = 11;

        // O anel do nó atual respira devagar.
        if (atual) {
            // nanoTime is wrapped before the float conversion to keep precision; the ring alpha
            // breathes between 0.25 and 0.55.
            float pulso = 0.15f * Mth.m_14031_((System.nanoTime() % 6_283_000_000L) / 1e9f * 2.2f);
            FightScreen.ring(graphics, cx, cy, r + 5f, 1f, FightScreen.argb(0.4f + pulso, OURO));
        } else if (escolhida) {
            FightScreen.ring(graphics, cx, cy, r + 4f, 1f, FightScreen.argb(0.55f, CIANO));
        }
        if (hover) FightScreen.ring(graphics, cx, cy, r + 3f, 1f, FightScreen.argb(0.35f, TEXTO));
        if (hover && polido()) brilho(graphics, cx, cy, 20f, arco.cor(), 0.28f);
        graphics.m_280262_();
        // A node under a batch claim stamp keeps its rings but skips its plate, number and marks,
        // which the stamp replaces.
        if (voando) return;

        // Plate colour by state: locked or hidden nodes get a dim plate, the current node its own,
        // unfinished ones another, and completed ones a dark tone mixed 22% towards the arc
        // colour.
        int centro = !oculta && estado != BLOQ
                ? (atual ? -97506011
                : (estado != FEITA && estado != PREMIO ? -233232073
                : 0xfa000000 | ChampionsMenuTheme.mix(-15524054, 0xff000000 | arco.cor(), 0.22f) & 0xffffff))
                : -434954454;
        ChampionsMenuTheme.plate(graphics, cx - r, cy - r, r * 2, r * 2, 4, centro);

        graphics.m_280509_(cx - r + 3, cy + r - 2, cx + r - 4, cy + r - 1,
                !oculta && estado != BLOQ
                        ? (atual ? 0xff000000 | OURO
                        : (estado != DISP && estado != ATIVA ? 0xff000000 | arco.cor() : -7024670))
                        : -868067998);

        // Paralelas numeram pela posição no arco; as da saga, pelo id.
        String id = arco.paralelas() ? String.valueOf(indice + 1) : String.valueOf(quest.getId());
        // Fully completed nodes show a check mark; PREMIO nodes keep their number and get the
        // diamond below.
        if (estado == FEITA) {
            visto(graphics, cx, cy, 0xff000000 | VERDE);
        } else {
            // Hidden locked side quests show "?" instead of their position.
            String mostrado = oculta && estado == BLOQ && arco.paralelas() ? "?" : id;
            Component sNo = l(mostrado);
            int cor = !oculta && estado != BLOQ
                    ? (atual ? 0xff000000 | OURO : 0xff000000 | TEXTO)
                    : ChampionsMenuTheme.alpha(MUDO, 0.55f);
            graphics.m_280614_(fonte, sNo, cx - fonte.m_92852_(sNo) / 2 + 1, cy - 3, cor, false);
        }

        if (estado == PREMIO) {
            losango(graphics, cx + r - 1, cy - r + 1, 3f, 0xff000000 | OURO);
        }

        // Star for a completed saga quest whose saga goal is ready, keyed as "sagaId:questId" to
        // match metasProntas.
        if (!arco.paralelas() && (estado == FEITA || estado == PREMIO)
                && this.metasProntas.contains(saga.getId() + ":" + quest.getId())) {
            estrela(graphics, cx - r + 2, cy - r + 1, 3.4f, 1.4f, 0xff000000 | OURO);
        }

        // Marker of bars beside the current node while it is unfinished.
        if (atual && estado != FEITA && estado != PREMIO) {
            graphics.m_280509_(cx + r + 2, cy - 24, cx + r + 5, cy - 23, -16117994);
            graphics.m_280509_(cx + r + 3, cy - 23, cx + r + 5, cy - 17, 0xff000000 | OURO);
            graphics.m_280509_(cx + r + 3, cy - 15, cx + r + 5, cy - 13, 0xff000000 | OURO);
        }

        // The name appears under the selected node and under the current node, unless the two
        // would overlap, and never for hidden quests; it is cut to 78 px.
        if (((atual && !this.nomeSoDaEscolhida) || escolhida) && !oculta) {
            String bruto = quest.getTitle() == null ? "" : LocalizationUtil.localizedOrReadableText(quest.getTitle());
            Component nome = ChampionsMenuTheme.fit(fonte, l(bruto), 78);
            graphics.m_280614_(fonte, nome, cx - fonte.m_92852_(nome) / 2, cy + r + 4, 0xff000000 | (atual ? OURO : TEXTO), false);
        }
    }

    /**
     * Tooltip lines: id and title, the state in its colour, then extra detail; hidden quests show
     * "???" instead of their title.
     */
    private List<Component> dicaNo(final Saga saga, final Arco arco, final Quest quest) {
        List<Component> linhas = new ArrayList<>();
        int estado = tela.estado(quest);
        boolean oculta = tela.visibilidade(quest) != 0;
        linhas.add(l((arco.paralelas() ? "" : quest.getId() + " \u00b7 ")
                + (oculta ? "???" : LocalizationUtil.localizedOrReadableText(quest.getTitle()))));
        switch (estado) {
            case DISP -> linhas.add(t("missoes.ui.aba.estado.disponivel")
                    .m_130938_(style -> style.m_178520_(CIANO)));
            case ATIVA -> linhas.add(t("missoes.ui.aba.estado.ativa")
                    .m_130938_(style -> style.m_178520_(OURO)));
            case FEITA -> linhas.add(t("missoes.ui.aba.estado.concluida")
                    .m_130938_(style -> style.m_178520_(VERDE)));
            case PREMIO -> {
                // A reward quest shows its unclaimed TP when there is any, otherwise the plain
                // reward state text.
                BigInteger tp = tpPronto(tela.chave(quest), quest);
                linhas.add(tp.signum() > 0
                        ? t("missoes.ui.aba.dica.premio", compacto(tp))
                        .m_130938_(style -> style.m_178520_(OURO))
                        : t("missoes.ui.aba.estado.premio"));
            }
            // Locked quests list every blocking reason from the host in red.
            default -> {
                linhas.add(t("missoes.ui.aba.estado.bloqueada").m_130938_(style -> style.m_178520_(MUDO)));
                for (Component motivo : tela.bloqueios(quest)) {
                    linhas.add(ChampionsMenuTheme.clean(motivo).m_130938_(style -> style.m_178520_(VERMELHO)));
                }
            }
        }
        // Meta da saga pronta para resgatar nesta quest.
        if (!arco.paralelas() && (estado == FEITA || estado == PREMIO)
                && this.metasProntas.contains(saga.getId() + ":" + quest.getId())) {
            linhas.add(t("missoes.ui.aba.dica.meta").m_130938_(style -> style.m_178520_(OURO)));
        }
        return linhas;
    }

    /**
     * Same filter as varrer, difficulty unlock and not yet claimed, but only TP rewards are
     * summed; without quest data the result is zero.
     */
    private BigInteger tpPronto(final String chave, final Quest quest) {
        PlayerQuestData qd = pqd();
        if (qd == null) return BigInteger.ZERO;
        BigInteger tp = BigInteger.ZERO;
        for (int i = 0; i < quest.getRewards().size(); i++) {
            QuestReward reward = quest.getRewards().get(i);
            if (reward instanceof TPSReward tps && reward.isUnlockedFor(qd.getDifficulty())
                    && !qd.isRewardClaimed(chave, i)) {
                tp = tp.add(tps.scaledAmount(qd.rewardMultiplierFor(reward, chave)));
            }
        }
        return tp;
    }

    private void clicarNo(final Quest quest) {
        // Hidden quests only play a low pip and cannot be selected.
        if (tela.visibilidade(quest) != 0) {
            MissoesTela.som(MainSounds.PIP_MENU.get(), 0.4f, 0.7f);
            return;
        }
        if (mesma(quest, tela.selecionada())) return;
        // Passes true, letting the host switch tabs on a direct click, unlike the automatic
        // selections.
        tela.selecionar(quest, true);
        this.alvoRetrato = 0;
        this.rolDetalhe = 0;
    }

    private void legenda(final GuiGraphics graphics, final Font fonte) {
        Component[] itens = {
                t("missoes.ui.aba.leg.concluida"),
                t("missoes.ui.aba.leg.atual"),
                t("missoes.ui.aba.leg.premio"),
                t("missoes.ui.aba.leg.meta"),
        };
        // Spacing shares the spare width between the three gaps and stays within 3..10 px: with cw
        // 538 and 300 px of items, (538 - 20 - 300) / 3 = 72.7 is held to 10.
        int total = 0;
        for (Component item : itens) total += 7 + fonte.m_92852_(item);
        float folga = Mth.m_14036_((this.cw - 20 - total) / 3f, 3f, 10f);
        float x = this.cx + 10;
        int y = this.y0 + this.alt - 14;
        for (int i = 0; i < itens.length; i++) {
            int sx = Math.round(x + 2f);
            int sy = y + 3;
            // The symbols repeat the trail's marks: green square for done, gold square for
            // current, diamond for reward and star for goal.
            switch (i) {
                case 0 -> graphics.m_280509_(sx - 1, sy - 1, sx + 2, sy + 2, 0xff000000 | VERDE);
                case 1 -> graphics.m_280509_(sx - 1, sy - 1, sx + 2, sy + 2, 0xff000000 | OURO);
                case 2 -> losango(graphics, sx, sy, 3f, 0xff000000 | OURO);
                default -> estrela(graphics, sx, sy, 3.4f, 1.4f, 0xff000000 | OURO);
            }
            graphics.m_280614_(fonte, itens[i], Math.round(x + 7f), y, 0xff000000 | MUDO, false);
            x += 7 + fonte.m_92852_(itens[i]) + folga;
        }
    }

    // ---------------- direito ----------------

    private void direito(final GuiGraphics graphics, final Font fonte,
                         final Saga saga, final List<Arco> arcos) {
        // The panel follows the host's selected quest, whose arc may differ from the arc shown in
        // the centre; its colour comes from that quest's arc.
        Quest quest = tela.selecionada();
        int arcoIdx = arcoDaQuest(arcos, quest);
        Arco arco = arcos.isEmpty() ? null : arcos.get(arcoIdx);
        int cor = arco != null ? arco.cor() : SALMAO;
        ChampionsMenuTheme.panel(graphics, this.rx, this.y0, this.rw, this.alt, 0xff000000 | cor, 1f);
        if (quest == null) return;

        PlayerQuestData qd = pqd();
        String chave = tela.chave(quest);
        int estado = tela.estado(quest);
        int tx = this.rx + 8;
        int tw = this.rw - 16;
        boolean paralela = quest.isSideQuest();
        // Profile info exists only for saga quests, looked up by "sagaId:questId"; side quests
        // have no codex strip.
        MissoesPerfis.Info info = paralela ? null : MissoesPerfis.info(saga.getId() + ":" + quest.getId());

        Component cab = paralela
                ? l(up(t("missoes.ui.aba.paralela")))
                : l(up(t("missoes.ui.aba.missao_arco", saga.getQuests().indexOf(quest) + 1, saga.getQuests().size(), arco == null ? "" : arco.curto().getString())));
        graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, cab, tw), tx, this.y0 + 7, 0xff000000 | cor, false);

        graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, l(LocalizationUtil.localizedOrReadableText(quest.getTitle())), tw),
                tx, this.y0 + 19, 0xff000000 | TEXTO, false);

        // A failed quest is shown as failed only while it is available again; other states keep
        // their usual label.
        boolean falhou = qd != null && qd.getQuestStatus(chave) == PlayerQuestData.QuestStatus.FAILED;
        Component rotulo = switch (estado) {
            case FEITA -> t("missoes.ui.aba.estado.concluida");
            case PREMIO -> t("missoes.ui.aba.estado.premio");
            case ATIVA -> t("missoes.ui.aba.estado.ativa");
            case DISP -> (falhou ? t("missoes.ui.aba.estado.falhou") : t("missoes.ui.aba.estado.disponivel"));
            default -> t("missoes.ui.aba.estado.bloqueada");
        };
        int corEstado = switch (estado) {
            case DISP -> (falhou ? VERMELHO : CIANO);
            case ATIVA, PREMIO -> OURO;
            case FEITA -> VERDE;
            default -> MUDO;
        };
        Component selo = ChampionsMenuTheme.fit(fonte, rotulo, tw - 10);
        ChampionsMenuTheme.plate(graphics, tx, this.y0 + 31, fonte.m_92852_(selo) + 10, 12, 3,
                estado == FEITA ? -232768980 : (estado == BLOQ ? -233232073 : -231723739));
        graphics.m_280614_(fonte, selo, tx + 5, this.y0 + 33, 0xff000000 | corEstado, false);

        boolean temCodice = info != null;
        int altCodice = 32;
        // With a codex the footer holds a 32 px strip and a 6 px margin, and the 26 px button row
        // sits above it: with alt 390 the strip starts at y0 + 352 and the buttons at y0 + 326.
        int yCodice = this.y0 + this.alt - (temCodice ? altCodice + 6 : 0);
        int bY = (temCodice ? yCodice : this.y0 + this.alt - 4) - 26;

        // Buttons and codex are drawn before the clipped scroll region, outside it, so they stay
        // fixed while the details scroll.
        botoes(graphics, fonte, quest, chave, estado, tx, bY, tw);
        if (temCodice) {
            codice(graphics, fonte, saga, quest, info, tx, yCodice, tw, estado == FEITA || estado == PREMIO);
        }

        this.areaDetY0 = this.y0 + 48;
        this.areaDetY1 = bY - 4;
        recorte(graphics, this.rx + 2, this.areaDetY0, this.rw - 4, this.areaDetY1 - this.areaDetY0);
        // Sections stack downward from the scrolled top; each helper returns the y just below what
        // it drew.
        int secY = this.areaDetY0 - Math.round(this.rolDetalhe);

        // Short panels below 300 px use a smaller portrait and fewer lines of the moment text.
        int metadeH = this.alt < 300 ? 40 : 52;
        int retratoH = this.alt < 300 ? 48 : 64;
        secY = retrato(graphics, fonte, quest, info, tx, secY, metadeH, retratoH, tw, cor);
        secY += 4;

        if (info != null && !info.momento().getString().isEmpty()) {
            List<String> linhas = quebra(fonte, info.momento().getString(), tw, this.alt < 300 ? 2 : 4);
            for (String linha : linhas) {
                graphics.m_280614_(fonte, l(linha), tx, secY, -3616038, false);
                secY += 10;
            }
            secY += 4;
        }

        secY = objetivos(graphics, fonte, quest, chave, estado, qd, tx, secY, tw);
        secY = recompensas(graphics, fonte, saga, quest, chave, qd, tx, secY, tw);

        // Adds the scroll back to get the unscrolled content bottom, so the maximum does not
        // change as the user scrolls.
        int conteudo = secY + Math.round(this.rolDetalhe);
        this.maxDetalhe = Math.max(0, conteudo - this.areaDetY1 + 2);
        this.rolDetalhe = Mth.m_14036_(this.rolDetalhe, 0f, this.maxDetalhe);
        graphics.m_280618_();
        barraRolagem(graphics, this.rx + this.rw - 5, this.areaDetY0, this.areaDetY1 - this.areaDetY0,
                this.rolDetalhe, this.maxDetalhe);
    }

    /** Retrato do inimigo no topo; com vários alvos, clicar troca de inimigo. */
    private int retrato(final GuiGraphics graphics, final Font fonte, final Quest quest,
                        final MissoesPerfis.Info info, final int x, final int y,
                        final int metadeH, final int h, final int direitaW, final int cor) {
        // Picks which kill objective to show by alvoRetrato modulo their count; without kill
        // objectives it falls back to the codex portrait id, or an empty id.
        List<KillObjective> alvos = new ArrayList<>();
        for (QuestObjective objetivo : quest.getObjectives()) {
            if (objetivo instanceof KillObjective km) alvos.add(km);
        }
        String entityId;
        KillObjective alvo = null;
        if (!alvos.isEmpty()) {
            alvo = alvos.get(Math.floorMod(this.alvoRetrato, alvos.size()));
            entityId = alvo.getEntityId();
        } else {
            entityId = info != null ? info.retratoCodice() : "";
        }

        // Ids that are empty or start with "#" get no entity and are drawn as a flat portrait
        // instead.
        LivingEntity corpo = (entityId == null || entityId.isEmpty() || entityId.startsWith("#"))
                ? null : MissoesRetratos.corpo(entityId);
        this.corpoRetrato = corpo;
        ChampionsMenuTheme.plate(graphics, x, y, metadeH, h, 4, -435482344);
        // Degradê do acento: transparente no topo, mais forte embaixo.
        graphics.m_280024_(x + 1, y + 1, x + metadeH - 1, y + h - 1,
                ChampionsMenuTheme.alpha(cor, 0f), ChampionsMenuTheme.alpha(cor, 0.30f));

        Component nomeInimigo = corpo != null ? corpo.m_6095_().m_20676_()
                : (entityId != null && !entityId.isEmpty() ? MissoesRetratos.nome(entityId, entityId) : l("?"));
        // The 3D body is drawn only while the portrait overlaps the detail area, clipped to the
        // visible part in screen coordinates.
        if (corpo != null && y + h > this.areaDetY0 && y < this.areaDetY1) {
            // Volta completa a cada 12 segundos.
            float rotY = ((System.nanoTime() % 12_000_000_000L) / 12_000_000_000f) * 360f;
            int recY0 = Math.max(y, this.areaDetY0);
            int recY1 = Math.min(y + h, this.areaDetY1);
            MissoesRetratos.inteiro(graphics, corpo, x, y, metadeH, h, 180f + rotY,
                    new int[]{tela.tela(x + 1), tela.tela(recY0), tela.tela(x + metadeH - 1), tela.tela(recY1)});
        } else if (corpo == null) {
            // Without an entity a square portrait is drawn, keyed by entity id or by "narrador".
            int lado = Math.min(metadeH, h) - 6;
            MissoesRetratos.retrato(graphics, fonte,
                    entityId != null && !entityId.isEmpty() ? entityId : "narrador",
                    nomeInimigo, x + (metadeH - lado) / 2, y + (h - lado) / 2, lado, cor, 1f, 200f);
        }

        // With several kill targets the portrait becomes a button that cycles to the next one, and
        // a "k/n" counter appears in its corner.
        if (alvos.size() > 1) {
            alvo(x, Math.max(y, this.areaDetY0), metadeH,
                    Math.max(0, Math.min(y + h, this.areaDetY1) - Math.max(y, this.areaDetY0)),
                    () -> {
                        this.alvoRetrato++;
                        MissoesTela.som(MainSounds.PIP_MENU.get(), 0.7f, 1.1f);
                    });
            Component pos = l((Math.floorMod(this.alvoRetrato, alvos.size()) + 1) + "/" + alvos.size());
            graphics.m_280614_(fonte, pos, x + metadeH - 3 - fonte.m_92852_(pos), y + h - 10, 0xff000000 | MUDO, false);
        }

        // Nome e dados do alvo, ao lado do retrato.
        int inicioX2 = x + metadeH + 6;
        // The name and stats use the width left beside the portrait, and the name wraps to two
        // lines at most.
        int tw2 = direitaW - metadeH - 6;
        int ty = y + 4;
        for (String linha : quebra(fonte, nomeInimigo.getString(), tw2, 2)) {
            graphics.m_280614_(fonte, l(linha), inicioX2, ty, 0xff000000 | TEXTO, false);
            ty += 10;
        }
        ty += 4;

        if (alvo != null) {
            if (corpo instanceof DBSagasEntity sagaMob) {
                // O poder só aparece depois da calibração do Scouter.
                Minecraft minecraft = Minecraft.m_91087_();
                // Battle power stays hidden as "???" until the local player has completed the
                // scouter calibration quest.
                boolean temScouter = minecraft.f_91074_ != null
                        && QuestUnlocks.isCompleted(minecraft.f_91074_, "bulma_scouter_calibration");
                String poder = temScouter
                        ? ChampionsExactDisplay.compact(BigDecimal.valueOf(sagaMob.getBattlePower()))
                        : "???";
                graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte,
                        t("missoes.ui.aba.poder", poder), tw2), inicioX2, ty, 0xff000000 | MUDO, false);
                ty += 10;
            }
            PlayerQuestData qd2 = pqd();
            Difficulty dif = qd2 == null ? Difficulty.NORMAL : qd2.getDifficulty();
            // Shown health is the quest's scaled kill health for the party size (at least 1)
            // multiplied by the difficulty's HP multiplier; without quest data it assumes a solo
            // player on NORMAL.
            BigDecimal hp = BigDecimal.valueOf(quest.getScaledKillHealth(alvo,
                    qd2 == null ? 1 : Math.max(1, qd2.getPartyMemberIds().size())))
                    .multiply(BigDecimal.valueOf(dif.hpMultiplier()));
            graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte,
                    t("missoes.ui.aba.vida", ChampionsExactDisplay.compact(hp)), tw2), inicioX2, ty, 0xff000000 | MUDO, false);
            ty += 10;
            if (alvo.getCount() > 1) {
                graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte,
                        t("missoes.ui.aba.alvos", alvo.getCount()), tw2), inicioX2, ty, 0xff000000 | MUDO, false);
            }
        }
        return y + h;
    }

    private int objetivos(final GuiGraphics graphics, final Font fonte, final Quest quest, final String chave,
                           final int estado, final PlayerQuestData qd, final int x, int y, final int tw) {
        List<QuestObjective> objs = quest.getObjectives();
        if (!objs.isEmpty()) {
            Component cab = t(objs.size() > 1 ? "missoes.ui.aba.objetivos" : "missoes.ui.aba.objetivo");
            graphics.m_280614_(fonte, cab, x, y, 0xff000000 | MUDO, false);
            y += 11;
            for (int i = 0; i < objs.size(); i++) {
                QuestObjective objetivo = objs.get(i);
                // Without quest data progress reads 0 and the goal comes from the objective
                // itself, not from the quest's per-player value.
                int progresso = qd == null ? 0 : qd.getObjectiveProgress(chave, i);
                int meta = qd == null ? objetivo.getRequired() : quest.getObjectiveRequired(qd, chave, i);
                // An objective counts as done once the quest is completed or its progress reaches
                // the goal.
                boolean pronto = estado == FEITA || estado == PREMIO || progresso >= meta;

                // Only these objective types show a counter and a progress bar; the rest show text
                // only.
                boolean mostrarProgresso = objetivo.getType() == QuestObjective.ObjectiveType.KILL
                        || objetivo.getType() == QuestObjective.ObjectiveType.SURVIVE_WAVES
                        || objetivo.getType() == QuestObjective.ObjectiveType.ITEM
                        || objetivo.getType() == QuestObjective.ObjectiveType.DELIVER
                        || objetivo.getType() == QuestObjective.ObjectiveType.SKILL
                        || objetivo.getType() == QuestObjective.ObjectiveType.CHANNEL
                        || objetivo.getType() == QuestObjective.ObjectiveType.USE_GIFT
                        || objetivo.getType() == QuestObjective.ObjectiveType.PERCURSO;
                Component contador = mostrarProgresso
                        ? l(Math.min(progresso, meta) + "/" + meta) : l("");
                int wc = fonte.m_92852_(contador);

                if (pronto) {
                    visto(graphics, x + 3, y + 3, 0xff000000 | VERDE);
                } else {
                    graphics.m_280509_(x + 2, y + 2, x + 5, y + 5, 0xff000000 | OURO);
                }
                // Done objectives use the plain description; open ones use DivinoMissaoCliente's
                // text.
                String texto = pronto
                        ? QuestTextFormatter.describeObjective(objetivo).getString()
                        : DivinoMissaoCliente.texto(objetivo);
                // Text wraps to two lines, leaving room for the counter, which is drawn on the
                // first line only.
                List<String> wrap = quebra(fonte, texto, tw - 12 - wc, 2);
                for (int l = 0; l < wrap.size(); l++) {
                    graphics.m_280614_(fonte, l(wrap.get(l)), x + 8, y,
                            0xff000000 | (pronto ? MUDO : TEXTO), false);
                    if (l == 0 && wc > 0) {
                        graphics.m_280614_(fonte, contador, x + tw - wc, y,
                                0xff000000 | (pronto ? VERDE : OURO), false);
                    }
                    y += 10;
                }
                if (mostrarProgresso && meta > 0) {
                    graphics.m_280509_(x + 8, y, x + tw, y + 2, -14272700);
                    // Bar fill is the progress fraction held to 0..1: 3 of 10 fills 30% of the
                    // width after the 8 px indent.
                    graphics.m_280509_(x + 8, y, x + 8 + Math.round((tw - 8) * Mth.m_14036_(progresso / (float) meta, 0f, 1f)),
                            y + 2, ChampionsMenuTheme.alpha(pronto ? VERDE : OURO, 0.9f));
                    y += 5;
                }
            }
        }

        // Blocking reasons are listed when the quest is locked, or when it is available but the
        // host offers an action other than start.
        if (estado == BLOQ || (estado == DISP && !"start".equals(tela.acao() == null ? "" : tela.acao().tipo()))) {
            for (Component bloqueio : tela.bloqueios(quest)) {
                for (String linha : quebra(fonte, ChampionsMenuTheme.clean(bloqueio).getString(), tw, 3)) {
                    graphics.m_280614_(fonte, l(linha), x, y, 0xff000000 | VERMELHO, false);
                    y += 10;
                }
            }
        }
        return y + 4;
    }

    private int recompensas(final GuiGraphics graphics, final Font fonte, final Saga saga, final Quest quest,
                             final String chave, final PlayerQuestData qd, final int x, int y, final int tw) {
        BigInteger tpTotal = BigInteger.ZERO;
        List<Component> itens = new ArrayList<>();
        for (int i = 0; i < quest.getRewards().size(); i++) {
            QuestReward reward = quest.getRewards().get(i);
            // Without quest data every reward is listed at multiplier 1; otherwise rewards locked
            // for the difficulty are left out.
            if (qd != null && !reward.isUnlockedFor(qd.getDifficulty())) continue;
            double mult = qd == null ? 1.0 : qd.rewardMultiplierFor(reward, chave);
            // TP rewards are summed into one figure shown beside the heading; other rewards are
            // described, and at most two descriptions are drawn.
            if (reward instanceof TPSReward tps) {
                tpTotal = tpTotal.add(tps.scaledAmount(mult));
                continue;
            }
            Component desc = reward.getDescription(mult);
            if (desc != null && !desc.getString().isBlank()) itens.add(ChampionsMenuTheme.clean(desc));
        }

        // No TP and no described rewards means no section at all.
        if (tpTotal.signum() <= 0 && itens.isEmpty()) return y;
        graphics.m_280614_(fonte, l(up(t("missoes.ui.recompensas"))), x, y, 0xff000000 | MUDO, false);
        if (tpTotal.signum() > 0) {
            Component tp = l("+" + compacto(tpTotal) + " TP");
            // Alinhado à direita, na mesma linha do título da seção.
            graphics.m_280614_(fonte, tp, x + tw - fonte.m_92852_(tp), y, 0xff000000 | OURO, false);
        }
        y += 11;
        for (int i = 0; i < Math.min(2, itens.size()); i++) {
            graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, itens.get(i), tw), x, y, 0xff000000 | TEXTO, false);
            y += 10;
        }

        // Saga quests with a goal worth TP add one line: done once claimed or archived,
        // highlighted when ready, and the plain goal with its TP otherwise.
        if (!quest.isSideQuest()) {
            MissoesMetasPonte.Meta meta = MissoesMetasPonte.meta(saga.getId(), quest.getId());
            if (meta != null && meta.tp().signum() > 0) {
                boolean pronta = "READY".equals(meta.estado());
                boolean tratada = "CLAIMED".equals(meta.estado()) || "ARCHIVED".equals(meta.estado());
                graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, tratada
                                ? t("missoes.ui.aba.meta_feita")
                                : t(pronta ? "missoes.ui.aba.meta_pronta"
                                        : "missoes.ui.aba.meta", compacto(meta.tp())), tw),
                        x, y, 0xff000000 | (pronta ? OURO : MUDO), false);
                y += 10;
            }
        }
        return y;
    }

    // ---------------- rodapé: ações ----------------

    private void botoes(final GuiGraphics graphics, final Font fonte, final Quest quest, final String chave,
                        final int estado, final int x, final int y, final int tw) {
        Acao acao = tela.acao();
        // Hides the action the user already clicked until the host hands over a new instance.
        if (acao != null && acao == this.acaoUsada) acao = null;

        PlayerQuestData qd = pqd();
        boolean ativa = qd != null && qd.getQuestStatus(chave) == PlayerQuestData.QuestStatus.ACCEPTED;
        boolean rastreada = chave.equals(qd == null ? null : qd.getTrackedQuestId());

        String tipo = acao == null ? "" : acao.tipo();
        // A second, track button appears only for an accepted quest whose main action is neither
        // track nor untrack; both buttons then share the width, e.g. tw 220 gives two 108 px
        // buttons 4 px apart.
        boolean rastrear = ativa && !"track".equals(tipo) && !"untrack".equals(tipo) && acao != null;
        int w1 = rastrear ? (tw - 4) / 2 : tw;

        if (acao != null) {
            int cor = OURO;
            boolean sallent = true;
            List<Component> dica = acao.dica();
            // tipo selects label, colour and fill: resume gets a default tooltip, claim reads
            // differently when inactive, track and untrack use CIANO with track unfilled, and
            // anything else is labelled as start.
            Component rotulo = switch (tipo) {
                case "resummon" -> {
                    if (dica.isEmpty()) dica = List.of(t("missoes.ui.aba.retomar_dica"));
                    yield t("missoes.ui.aba.retomar");
                }
                case "claim" -> acao.ativa() ? t("missoes.ui.aba.resgatar") : t("missoes.ui.aba.no_npc");
                case "track" -> {
                    cor = CIANO;
                    sallent = false;
                    yield t("missoes.ui.aba.rastrear");
                }
                case "untrack" -> {
                    cor = CIANO;
                    dica = List.of(t("missoes.ui.aba.parar_dica"));
                    yield t("missoes.ui.aba.rastreando");
                }
                default -> t("missoes.ui.aba.iniciar");
            };
            Acao acao2 = acao;
            // Resgate com TP dispara a animação saindo do nó.
            boolean coleta = "claim".equals(tipo) && acao.ativa();
            final int meioX = x + w1 / 2;
            final int meioY = y + 10;
            // Records the start button's rectangle for retanguloIniciar.
            if ("start".equals(tipo)) this.iniciarRet = new int[]{x, y, w1, 20};
            botao(graphics, fonte, x, y, w1, rotulo, cor, sallent, acao.ativa(), dica, () -> {
                // The TP is read before fazer runs, while those rewards still count as unclaimed,
                // so the animation amount does not depend on when the claim gets recorded.
                BigInteger com = coleta ? tpPronto(chave, quest) : BigInteger.ZERO;
                this.acaoUsada = acao2;
                acao2.fazer().run();
                // The fly animation needs polished mode, a positive TP amount and no batch claim;
                // every other click just plays the confirm sound.
                if (coleta && polido() && com.signum() > 0 && this.coleta == null) {
                    iniciarResgate(quest, com, meioX, meioY);
                } else {
                    MissoesTela.som(MainSounds.CONFIRM_MENU.get(), 0.6f, 1.0f);
                }
            });
        } else if (estado == BLOQ) {
            // A locked quest without an action gets a disabled button whose tooltip lists the
            // blocking reasons.
            botao(graphics, fonte, x, y, w1, t("missoes.ui.aba.estado.bloqueada"), MUDO, false, false,
                    tela.bloqueios(quest), null);
        }

        if (rastrear) {
            botao(graphics, fonte, x + w1 + 4, y, w1,
                    t(rastreada ? "missoes.ui.aba.rastreando" : "missoes.ui.aba.rastrear"), CIANO, rastreada, true,
                    rastreada ? List.of(t("missoes.ui.aba.parar_dica")) : List.of(), () -> {
                        // Toggles tracking for this quest's key; rastreada was read while drawing,
                        // so one click flips it once.
                        tela.rastrear(chave, !rastreada);
                        MissoesTela.som(MainSounds.PIP_MENU.get(), 0.7f, 1.0f);
                    });
        }
    }

    private void botao(final GuiGraphics graphics, final Font fonte, final int x, final int y, final int w,
                       final Component rotulo, final int cor, final boolean cheio, final boolean vale,
                       final List<Component> dica, final Runnable acao) {
        // No hover during a batch claim, so buttons look inert while their clicks are not
        // reachable.
        boolean hover = sobre(x, y, w, 20) && this.coleta == null;
        ChampionsMenuTheme.button(graphics, x, y, w, 20, hover && vale ? 1f : 0f, cheio && vale, vale,
                0xff000000 | cor);
        Component r = ChampionsMenuTheme.fit(fonte, rotulo, w - 8);
        graphics.m_280614_(fonte, r, x + (w - fonte.m_92852_(r)) / 2, y + 6,
                0xff000000 | (!vale ? MUDO : (cheio ? cor : TEXTO)), false);
        // The tooltip shows even on disabled buttons, so blocking reasons stay readable.
        if (hover && dica != null && !dica.isEmpty()) this.dicaAtual = dica;
        if (vale && acao != null) alvo(x, y, w, 20, acao);
    }

    /** Atalho para o códice da missão. */
    private void codice(final GuiGraphics graphics, final Font fonte, final Saga saga, final Quest quest,
                         final MissoesPerfis.Info info, final int x, final int y, final int direitaW, final boolean mostrar) {
        // The whole strip opens the codex screen for this quest, with the host screen as the
        // parent to return to.
        ChampionsMenuTheme.plate(graphics, x, y, direitaW, 32, 4,
                sobre(x, y, direitaW, 32) && this.coleta == null ? -265600429 : -702994121);
        graphics.m_280509_(x + 3, y, x + 4, y + 32, ChampionsMenuTheme.alpha(OURO, 0.6f));
        graphics.m_280614_(fonte, l(up(t("missoes.ui.codice_botao"))), x + 8, y + 4, 0xff000000 | OURO, false);
        graphics.m_280614_(fonte, l(">"), x + direitaW - 10, y + 4, 0xff000000 | OURO, false);
        // The codex text appears only when mostrar is set, i.e. the quest is completed; otherwise
        // a hint says whether it can be viewed or is still locked.
        Component codice = mostrar && !info.codice().getString().isEmpty()
                ? info.codice()
                : t(mostrar ? "missoes.ui.aba.codice_ver" : "missoes.ui.aba.codice_bloq");
        graphics.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, codice, direitaW - 14),
                x + 8, y + 16, 0xff000000 | MUDO, false);
        alvo(x, y, direitaW, 32, () -> {
            MissoesTela.som(MainSounds.PIP_MENU.get(), 0.6f, 1.0f);
            Minecraft.m_91087_().m_91152_(MissoesCodiceScreen.abrir(tela.pai(), saga.getId(), quest.getId()));
        });
    }

    // ---------------- coleta ----------------

    /** Clique pula qualquer animação em andamento. */
    public boolean cliqueAntes(final double mx, final double my, final int botao) {
        // The host calls this before normal clicks: any click first skips a running animation and
        // is consumed. A single claim is skipped only when no batch claim runs.
        if (this.resgate != null && this.coleta == null) {
            this.resgate.pular();
            return true;
        }
        if (this.coleta == null) return false;
        this.coleta.pular();
        return true;
    }

    public boolean clique(final double mx, final double my, final int botao) {
        // Only the left button acts.
        if (botao != 0) return false;
        // Os alvos desenhados por último ficam por cima e vencem.
        for (int i = this.alvos.size() - 1; i >= 0; i--) {
            Alvo alvo = this.alvos.get(i);
            if (mx >= alvo.x() && mx < alvo.x() + alvo.w()
                    && my >= alvo.y() && my < alvo.y() + alvo.h()) {
                alvo.acao().run();
                return true;
            }
        }
        // A click inside the panels that hits no target still counts as handled, so it does not
        // fall through to the host.
        return mx >= this.lx && mx < this.rx + this.rw && my >= this.y0 && my < this.y0 + this.alt;
    }

    public boolean rolar(final double mx, final double my, final double delta) {
        // Only the wheel's sign is used, so every notch moves by a fixed step: 25 px in the saga
        // list, 24 px on the trail, 20 px in details.
        float d = (float) -Math.signum(delta);
        if (mx >= this.lx && mx < this.lx + this.lw && my >= this.areaSagasY0 && my < this.areaSagasY1) {
            this.rolSagas = Mth.m_14036_(this.rolSagas + d * 25f, 0f, this.maxSagas);
            return true;
        }
        // Over the tab row the wheel changes the arc by one, bounded to the first and last arc.
        if (mx >= this.cx && mx < this.cx + this.cw && my >= this.abasY && my < this.abasY + 20) {
            Saga saga = sagaAtual();
            if (saga != null) {
                int n = arcos(saga).size();
                arcoSelecionavel(d > 0 ? Math.min(n - 1, this.arcoSel + 1) : Math.max(0, this.arcoSel - 1));
            }
            return true;
        }
        if (mx >= this.cx && mx < this.cx + this.cw && my >= this.areaTrilhaY0 && my < this.areaTrilhaY1) {
            this.rolTrilha = Mth.m_14036_(this.rolTrilha + d * 24f, 0f, this.maxTrilha);
            return true;
        }
        if (mx >= this.rx && mx < this.rx + this.rw && my >= this.areaDetY0 && my < this.areaDetY1) {
            this.rolDetalhe = Mth.m_14036_(this.rolDetalhe + d * 20f, 0f, this.maxDetalhe);
            return true;
        }
        // Wheel input elsewhere inside the panels is consumed with no effect.
        return mx >= this.lx && mx < this.rx + this.rw && my >= this.y0 && my < this.y0 + this.alt;
    }

    private void arcoSelecionavel(final int indice) {
        // Shared gate for arrows and wheel: no switch to the same arc or during a batch claim.
        if (indice != this.arcoSel && this.coleta == null) escolherArco(indice);
    }

    private void coletar() {
        // Nothing happens during a running batch claim or with nothing ready.
        if (this.coleta != null || this.prontas.isEmpty()) return;
        Saga saga = sagaAtual();
        List<Integer> selos = new ArrayList<>();
        // Stamps go on the visible arc's nodes that hold a reward claimable here, by node index.
        for (int i = 0; i < this.nosArco.size() && i < this.posNos.length; i++) {
            Quest quest = this.nosArco.get(i);
            if (tela.estado(quest) == PREMIO && quest.getClaimMode() != Quest.ClaimMode.NPC_ONLY) {
                selos.add(i);
            }
        }
        // O recibo nomeia o arco, a saga ou "várias", conforme de onde vêm as prontas.
        Set<String> sagas = new HashSet<>();
        for (Pronta pronta : this.prontas) {
            int cut = pronta.chave().lastIndexOf(':');
            sagas.add(cut > 0 ? pronta.chave().substring(0, cut) : "_");
        }
        List<Arco> arcos = saga == null ? List.of() : arcos(saga);
        Arco arco = arcos.isEmpty() ? null : arcos.get(Mth.m_14045_(this.arcoSel, 0, arcos.size() - 1));
        String onde;
        // The receipt names the arc only when every ready quest is one of its nodes in the shown
        // saga and it is not the side quest arc; it names the saga when all come from that saga,
        // and says several otherwise.
        if (sagas.size() == 1 && saga != null && sagas.contains(saga.getId())
                && arco != null && selos.size() == this.prontas.size() && !arco.paralelas()) {
            onde = up(t("missoes.ui.aba.arco_nome", arco.curto().getString()));
        } else if (sagas.size() == 1 && saga != null && sagas.contains(saga.getId())) {
            onde = up(nomeSaga(saga));
        } else {
            onde = up(t("missoes.ui.aba.varias"));
        }
        // prontas is copied because the next varrer clears the list while the animation still
        // needs it.
        this.coleta = new Coleta(selos, this.prontas.size(), this.prontasTp, onde,
                new ArrayList<>(this.prontas));

        // The host performs the actual claim; this tab only animates it.
        tela.coletarTodas();
        MissoesTela.som(MainSounds.CONFIRM_MENU.get(), 0.7f, 1.0f);
        // With reduced motion the animation jumps straight to the sphere's arrival at the button.
        if (MissoesClienteConfig.reduzido()) this.coleta.saltar(this.coleta.tVoo1);
    }

    /** Gancho da auditoria: dispara a coleta pelo mesmo caminho do clique. */
    public static boolean auditoriaColetar() {
        // Runs the same coletar a click would, reporting whether an animation started.
        SagasAbaNova aba = aberta.get();
        if (aba == null || aba.prontas.isEmpty()) return false;
        aba.coletar();
        return aba.coleta != null;
    }

    /** Coloca o hover como se o mouse cruzasse aquele centro. */
    public static void auditoriaSobreNo(final int indice) {
        SagasAbaNova aba = aberta.get();
        if (aba == null) return;
        // An index outside the last drawn nodes clears the forced hover and gives the real mouse
        // back.
        aba.forcado = indice < 0 || indice >= aba.posNos.length ? null
                : new int[]{Math.round(aba.posNos[indice][0]), Math.round(aba.posNos[indice][1])};
    }

    public static void auditoriaArco(final int arco) {
        SagasAbaNova aba = aberta.get();
        Saga saga = aba == null ? null : aba.sagaAtual();
        if (saga == null) return;
        int total = aba.arcos(saga).size();
        // A negative index selects the last arc and larger ones are held to it.
        aba.escolherArco(arco < 0 ? total - 1 : Math.min(arco, total - 1));
    }

    /** Resgata a missão em foco, exatamente como o botão faria. */
    public static boolean auditoriaResgatar() {
        SagasAbaNova aba = aberta.get();
        if (aba == null) return false;
        Acao acao = aba.tela.acao();
        Quest quest = aba.tela.selecionada();
        // Acts only when the host offers an active claim for the selected quest, like an enabled
        // button.
        if (acao == null || quest == null || !"claim".equals(acao.tipo()) || !acao.ativa()) return false;
        BigInteger com = aba.tpPronto(aba.tela.chave(quest), quest);
        aba.acaoUsada = acao;
        acao.fazer().run();
        if (polido() && com.signum() > 0) {
            // Without a visible node the sparks start from a point near the bottom of the detail
            // panel.
            aba.iniciarResgate(quest, com, aba.rx + aba.rw / 2, aba.y0 + aba.alt - 60);
        }
        return true;
    }

    /** Pula a animação da coleta na hora. */
    public static void auditoriaPular() {
        SagasAbaNova aba = aberta.get();
        if (aba != null && aba.coleta != null) aba.coleta.pular();
    }

    /** O estado da aba numa linha. */
    public static String auditoriaEstado() {
        SagasAbaNova aba = aberta.get();
        if (aba == null) return "aba=-";
        return "aba prontas=" + aba.prontas.size()
                + " tp=" + aba.prontasTp
                + " arco=" + aba.arcoSel
                + " coleta=" + (aba.coleta == null ? "-" : String.format(Locale.ROOT, "%.2f", aba.coleta.agora()));
    }

    /** Começa a animação de resgate saindo do nó da quest, se ele estiver à vista. */
    private void iniciarResgate(final Quest quest, final BigInteger tp, final int x, final int y) {
        // Sparks start at the quest's node when it is drawn inside the trail area, otherwise at
        // the given point under the button.
        float[] de = {x, y};
        for (int i = 0; i < this.nosArco.size() && i < this.posNos.length; i++) {
            if (mesma(this.nosArco.get(i), quest)
                    && this.posNos[i][1] >= this.areaTrilhaY0 && this.posNos[i][1] <= this.areaTrilhaY1) {
                de = new float[]{this.posNos[i][0], this.posNos[i][1]};
                break;
            }
        }
        Saga saga = sagaAtual();
        List<Arco> arcos = saga == null ? List.of() : arcos(saga);
        // The colour follows the quest's own arc, or OURO when the saga has no arcs.
        int cor = arcos.isEmpty() ? OURO : arcos.get(arcoDaQuest(arcos, quest)).cor();
        this.resgate = new Resgate(tp, de, cor);
        MissoesTela.som(MainSounds.CONFIRM_MENU.get(), 0.7f, 1.1f);
    }

    /** Coleta em lote: pulso pela trilha, selos nos nós, esfera até o botão e carimbo com o total. */
    private final class Coleta {
        /**
         * Timeline in seconds from t0: press until T_PRESS, pulse until tPulsoFim, orb forming
         * until tForma, flight or burst from tVoo0, counter arrival at tPop (tVoo1), receipt card
         * at tCarimbo, end at tFim. extra shifts the clock for skips.
         */
        static final float T_PRESS = 0.22f;
        final long t0 = System.nanoTime();
        float extra;
        final List<Integer> selos;
        final int n;
        final int ultimo;
        final BigInteger total;
        final String onde;
        final List<Pronta> lista;
        final float tPulsoFim;
        final float tForma;
        final float tVoo0;
        final float tVoo1;
        final float tCarimbo;
        final float tFim;
        boolean pulou;
        final boolean polido;
        final boolean sagaInteira;
        final float tConta0;
        final float tPop;
        final float mag;
        final int nFaiscas;
        final int cor;
        final String sagaNome;
        int ouvidas;
        final Set<String> tocados = new HashSet<>();

        Coleta(final List<Integer> selos, final int n, final BigInteger total, final String onde,
               final List<Pronta> lista) {
            this.selos = selos;
            this.n = n;
            this.total = total;
            this.onde = onde;
            this.lista = lista;
            // ultimo is the last stamped node index, or the last node when there are none, at
            // least 1. With stamps at nodes 2 and 5: tPulsoFim 0.22 + 0.55 = 0.77 and tForma 1.22.
            // Polished with mag 0: 10 sparks, tVoo0 1.72, tPop 1.72 + 0.216 + 0.5 = 2.436,
            // tCarimbo 3.086, tFim 5.786. Plain: tVoo1 2.04, tCarimbo 3.04, tFim 4.99.
            this.ultimo = Math.max(1, selos.isEmpty() ? posNos.length - 1 : selos.get(selos.size() - 1));
            this.tPulsoFim = T_PRESS + Mth.m_14036_(0.11f * this.ultimo, 0.45f, 1.15f);
            this.tForma = this.tPulsoFim + 0.45f;
            this.polido = SagasAbaNova.polido();
            this.mag = magnitude(total);
            Saga saga = sagaAtual();
            List<Arco> arcosSaga = saga == null ? List.of() : arcos(saga);
            this.cor = arcosSaga.isEmpty() ? OURO
                    : arcosSaga.get(Mth.m_14045_(arcoSel, 0, arcosSaga.size() - 1)).cor();
            // The whole-saga finale is used only in polished mode and only when the shown saga is
            // fully completed.
            this.sagaInteira = this.polido && saga != null && sagaConcluida(saga);
            this.sagaNome = saga == null ? "" : up(nomeSaga(saga));
            // Between 10 and 24 sparks, growing with the amount.
            this.nFaiscas = 10 + Math.round(14f * this.mag);
            if (this.polido) {
                this.tVoo0 = this.tForma + 0.5f;
                this.tConta0 = this.tVoo0 + 0.42f;
                this.tPop = this.tVoo0 + (this.nFaiscas - 1) * 0.024f + 0.45f + 0.05f;
                this.tVoo1 = this.tPop;
                this.tCarimbo = this.tPop + 0.65f;
                this.tFim = this.tCarimbo + (this.sagaInteira ? 3.6f : 2.7f);
            } else {
                this.tVoo0 = this.tForma + 0.5f;
                this.tVoo1 = this.tVoo0 + 0.32f;
                this.tConta0 = this.tVoo1;
                this.tPop = this.tVoo1;
                this.tCarimbo = this.tVoo1 + 1.0f;
                this.tFim = this.tCarimbo + 1.95f;
            }
        }

        /** Contador no lugar do botão, subindo enquanto as faíscas chegam. */
        void contador(final GuiGraphics graphics, final Font fonte) {
            float agora = agora();
            // Progress runs from tConta0 to tPop and is shaped by power 2.2, so the number starts
            // slow: halfway shows about 22% of the total. While sparks arrive the pulse flickers
            // with each arrival; after tPop it decays over 0.4 s with a brief shake and glow.
            float conta = agora >= tPop ? 1f
                    : Mth.m_14036_((agora - tConta0) / Math.max(0.05f, tPop - tConta0), 0f, 1f);
            float curva = pulou ? 1f : (float) Math.pow(conta, 2.2);
            float pulso = agora >= tPop ? Math.max(0f, 1f - (agora - tPop) / 0.4f) : 0.22f * (ouvidas % 2);
            float balanco = !pulou && agora >= tPop && agora < tPop + 0.32f
                    ? (1.2f + 3f * mag) * (1f - (agora - tPop) / 0.32f) : 0f;
            float luz = agora >= tPop ? Math.max(0f, 1f - (agora - tPop) / 0.5f) : 0f;
            desenharContador(graphics, fonte, parte(total, curva), pulso, balanco, luz, cor, mag);
        }

        float agora() {
            // Seconds since creation plus any skip offset.
            return (System.nanoTime() - t0) / 1e9f + extra;
        }

        void saltar(final float alvoT) {
            // Moves the clock forward to alvoT and marks the run as skipped, which cuts effects
            // and stale sounds.
            extra += alvoT - agora();
            pulou = true;
        }

        boolean acabou() {
            return agora() >= tFim;
        }

        /** Antes do carimbo, pula direto para ele; depois, encerra. */
        void pular() {
            // Before the card, jumps 0.26 s past tCarimbo, marks the stamp sound as played and
            // plays the impact itself; after that, ends the animation.
            float agora = agora();
            if (agora < tCarimbo) {
                saltar(tCarimbo + 0.26f);
                tocados.add("carimbo");
                MissoesTela.som(MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 0.35f, 1.1f);
            } else {
                extra += tFim - agora;
            }
        }

        /** Momento em que o pulso chega ao nó de índice dado. */
        float tSelo(final int i) {
            // The pulse reaches node i linearly between T_PRESS and tPulsoFim: with ultimo 5 and
            // tPulsoFim 0.77, node 2 seals at 0.22 + 0.55 * 0.4 = 0.44 s.
            return T_PRESS + (tPulsoFim - T_PRESS) * Mth.m_14036_((float) i / Math.max(1, ultimo), 0f, 1f);
        }

        boolean selado(final int i) {
            // True from the node's seal time until the end, which makes no hide the node's plate
            // under the stamp.
            return selos.contains(i) && agora() >= tSelo(i) && agora() < tFim;
        }

        /** Toca um som próprio uma vez só; depois de um pulo, não toca os que já passaram. */
        private void somP(final String chave, final float quando, final String nome, final float vol, final float tom) {
            // Each key plays at most once; tocados.add runs before the skip test, so after a skip
            // any sound whose time is more than 0.2 s past is consumed silently.
            if (agora() >= quando && tocados.add(chave) && (!pulou || !(quando < agora() - 0.2f))) {
                MissoesTela.somProprio(nome, vol, tom);
            }
        }

        private void som(final String chave, final float quando, final SoundEvent evento, final float vol, final float tom) {
            if (agora() >= quando && tocados.add(chave) && (!pulou || !(quando < agora() - 0.2f))) {
                MissoesTela.som(evento, vol, tom);
            }
        }

        /** Ponto acima da trilha onde as orbes se juntam. */
        float[] ponto() {
            // Convergence point 8 px above the trail area, at the centre panel's middle.
            return new float[]{cx + cw / 2f, areaTrilhaY0 - 8};
        }

        /** O pulso de luz percorre o caminho até o último nó coletado. */
        void pulso(final GuiGraphics graphics) {
            // Before T_PRESS the stamped nodes flicker; then a glowing trail follows the path from
            // node 0 to ultimo, with a bright head while the pulse is still moving. From 1.6 s
            // after tCarimbo everything fades over 0.35 s.
            float agora = agora();
            if (posNos.length < 2) return;
            if (agora < T_PRESS) {
                for (int indice : selos) {
                    brilho(graphics, posNos[indice][0], posNos[indice][1], 14f, OURO,
                            0.45f * (0.5f + 0.5f * Mth.m_14031_(agora * 40f)));
                }
                return;
            }
            if (agora >= tFim) return;
            float some = agora > tCarimbo + 1.6f
                    ? Mth.m_14036_(1f - (agora - tCarimbo - 1.6f) / 0.35f, 0f, 1f) : 1f;
            // Pulse position in edges: halfway through with ultimo 5 gives 2.5, drawing edges 0
            // and 1 fully and half of edge 2.
            float pos = Mth.m_14036_((agora - T_PRESS) / (tPulsoFim - T_PRESS), 0f, 1f) * ultimo;
            int trecho = (int) Math.floor(pos);
            for (int i = 0; i < Math.min(trecho, posNos.length - 1); i++) {
                rastro(graphics, i, 1f, some);
            }
            if (trecho < Math.min(ultimo, posNos.length - 1)) {
                rastro(graphics, trecho, pos - trecho, some);
                float[] ponta = pontoCaminho(trecho, pos - trecho);
                if (agora < tPulsoFim) {
                    brilho(graphics, ponta[0], ponta[1], 10f, 16770992, 0.95f);
                    brilho(graphics, ponta[0], ponta[1], 4f, 16777215, 0.9f);
                }
            }
            som("pulso", T_PRESS, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.35f, 1.35f);
        }

        void selos(final GuiGraphics graphics) {
            // Each stamp appears at its node's seal time. In polished mode each one plays a combo
            // sound 0.12 higher in pitch per rank and shows a fading "×n" label for 0.7 s when
            // there are several stamps; plain mode plays an impact instead.
            float agora = agora();
            if (agora >= tFim) return;
            float some = agora > tCarimbo + 1.6f
                    ? Mth.m_14036_(1f - (agora - tCarimbo - 1.6f) / 0.35f, 0f, 1f) : 1f;
            for (int indice : selos) {
                if (indice >= posNos.length) continue;
                float inicio = tSelo(indice);
                if (agora < inicio) continue;
                selo(graphics, posNos[indice][0], posNos[indice][1], agora - inicio, some);
                int ordem = selos.indexOf(indice);
                if (polido) {
                    somP("combo" + indice, inicio, "missoes_selo_combo", 0.6f, 1f + 0.12f * ordem);
                    float desde = agora - inicio;
                    if (selos.size() > 1 && desde < 0.7f) {
                        float alfa = desde < 0.5f ? 1f : (0.7f - desde) / 0.2f;
                        float escala = 1f + 0.6f * (1f - Math.min(1f, desde / 0.15f));
                        FightScreen.label(graphics, l("\u00d7" + (ordem + 1)),
                                posNos[indice][0] + 14f, posNos[indice][1] - 18f - desde * 10f,
                                escala, OURO, 659222, alfa * some);
                    }
                    continue;
                }
                som("selo" + indice, inicio, MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 0.3f, 1.55f);
            }
        }

        private void rastro(final GuiGraphics graphics, final int i, final float ate, final float alfa) {
            // Three stacked lines, wide and faint to thin and bright, make the glow; the last step
            // stops at ate, so a partial edge ends where the pulse is.
            int passos = posNos[i][1] == posNos[i + 1][1] ? 1 : 12;
            float[] antes = pontoCaminho(i, 0f);
            for (int p = 1; p <= passos; p++) {
                float t = Math.min(ate, (float) p / passos);
                float[] depois = pontoCaminho(i, t);
                linha(graphics, antes[0], antes[1], depois[0], depois[1], 6f, FightScreen.argb(0.12f * alfa, 16762986));
                linha(graphics, antes[0], antes[1], depois[0], depois[1], 3.5f, FightScreen.argb(0.3f * alfa, 16762986));
                linha(graphics, antes[0], antes[1], depois[0], depois[1], 1.5f, FightScreen.argb(0.95f * alfa, 16767370));
                antes = depois;
                if (t >= ate) break;
            }
            graphics.m_280262_();
        }

        void desenhar(final GuiGraphics graphics, final Font fonte, final Arco arco) {
            // Plain mode: orbs rise from each source and gather above the trail, form a sphere
            // that arcs to the counter, burst, and end on a receipt card.
            if (polido) {
                desenharPolido(graphics, fonte);
                return;
            }
            float agora = agora();
            float[] centro = ponto();
            List<float[]> origens = new ArrayList<>();
            for (int indice : selos) {
                if (indice < posNos.length) {
                    origens.add(new float[]{posNos[indice][0], posNos[indice][1], tSelo(indice)});
                }
            }
            // Without stamped nodes the orbs come from the left list's saga diamonds, and failing
            // those from the button badge, so the animation always has a source.
            if (origens.isEmpty()) {
                for (float[] pip : pipSaga.values()) {
                    origens.add(new float[]{pip[0], pip[1], 0.52f});
                }
                if (origens.isEmpty()) {
                    origens.add(new float[]{botaoX + botaoW - 11, botaoY + 8, 0.52f});
                }
            }
            // Orbes sobem de cada origem e convergem no ponto acima da trilha.
            if (agora < tForma + 0.1f) {
                // Five orbs per source, each starting 0.03 s after the last, rise 18 px over 0.35
                // s and then spiral into the gathering point by tForma.
                int k = 0;
                for (float[] origem : origens) {
                    for (int j = 0; j < 5; j++, k++) {
                        float inicio = origem[2] + 0.12f + j * 0.03f;
                        if (agora < inicio) continue;
                        float sobe = Mth.m_14036_((agora - inicio) / 0.35f, 0f, 1f);
                        float ox = origem[0] + (j - 2) * 6;
                        float oy = origem[1] - 14f - sobe * 18f - j * 3;
                        float voo = sai(Mth.m_14036_((agora - (inicio + 0.35f))
                                / Math.max(0.1f, tForma - inicio - 0.35f), 0f, 1f));
                        float ang = k * 0.9f + agora * 4f;
                        float raio = (1f - voo) * 22f;
                        estrelinha(graphics, ox + (centro[0] + Mth.m_14089_(ang) * raio - ox) * voo,
                                oy + (centro[1] + Mth.m_14031_(ang) * raio * 0.55f - oy) * voo, 0.95f);
                    }
                }
                // Timed from the first source only.
                som("orbs", origens.get(0)[2] + 0.45f, MainSounds.CHAMPIONS_ORBS_CONVERGE.get(),
                        0.5f, 1.1f);
            }
            // A esfera se forma e voa até o contador do botão.
            if (agora >= tForma - 0.1f && agora < tVoo1) {
                // The sphere grows over 0.35 s; after tVoo0 it flies to the badge on a curve that
                // lifts up to 22 px mid-flight and shrinks to 60% size.
                float raio = 9f * sai(Mth.m_14036_((agora - tForma + 0.1f) / 0.35f, 0f, 1f));
                float ex = centro[0];
                float ey = centro[1];
                float escala = 1f;
                if (agora >= tVoo0) {
                    float voo = Mth.m_14036_((agora - tVoo0) / (tVoo1 - tVoo0), 0f, 1f);
                    float curva = voo * voo;
                    float alvoX = botaoX + botaoW - 11;
                    float alvoY = botaoY + 8;
                    ex = centro[0] + (alvoX - centro[0]) * curva;
                    ey = centro[1] + (alvoY - centro[1]) * curva - Mth.m_14031_(voo * 3.1415927f) * 22f;
                    escala = 1f - 0.4f * voo;
                }
                for (int j = 0; j < 8 && agora < tVoo0; j++) {
                    float ang = j * 3.1415927f / 4f + agora * 2.5f;
                    estrelinha(graphics, ex + Mth.m_14089_(ang) * 22f, ey + Mth.m_14031_(ang) * 12f, 0.6f);
                }
                esfera(graphics, ex, ey, raio * escala, agora * 3.2f);
                som("esfera", tForma + 0.1f, MainSounds.DRAGONBALLS.get(), 0.55f, 1f);
            }
            // On arrival a 0.3 s burst of 14 short rays spreads around the badge.
            if (agora >= tVoo1 && agora < tVoo1 + 0.3f) {
                float k = (agora - tVoo1) / 0.3f;
                float bx = botaoX + botaoW - 11;
                float by = botaoY + 8;
                brilho(graphics, bx, by, 16f * (1f - k * 0.4f), 16770992, 0.9f * (1f - k));
                for (int j = 0; j < 14; j++) {
                    float ang = j * 3.1415927f / 7f;
                    linha(graphics, bx + Mth.m_14089_(ang) * (5f + 6f * k),
                            by + Mth.m_14031_(ang) * (5f + 6f * k), bx + Mth.m_14089_(ang) * (12f + 8f * k),
                            by + Mth.m_14031_(ang) * (12f + 8f * k), 1f,
                            FightScreen.argb(0.9f * (1f - k), OURO));
                }
                graphics.m_280262_();
            }
            som("pop", tVoo1, MainSounds.CHAMPIONS_EXPLOSION_POP.get(), 0.4f, 1.35f);
            som("tp", tVoo1 + 0.05f, MainSounds.TP_SHORT.get(), 0.6f, 1f);
            if (agora >= tCarimbo) {
                // The card fades out over 0.35 s starting 1.6 s after tCarimbo.
                float some = Mth.m_14036_(1f - (agora - tCarimbo - 1.6f) / 0.35f, 0f, 1f);
                int topo = areaTrilhaY0 - 26;
                int base = areaTrilhaY1 + 2;
                ChampionsMenuTheme.plate(graphics, cx + 2, topo, cw - 4, base - topo, 6,
                        FightScreen.argb(0.93f * some, 329741));
                graphics.m_280509_(cx + 10, topo + 1, cx + cw - 10, topo + 2, FightScreen.argb(0.6f * some, OURO));
                float entrada = Mth.m_14036_((agora - tCarimbo) / 0.18f, 0f, 1f);
                // After a skip the title appears at full size without the slam-in.
                float escala = pulou ? 1f : 1f + 0.6f * (1f - sai(entrada));
                float meioX = cx + cw / 2f;
                float meioY = topo + (base - topo) * 0.32f;
                MutableComponent titulo = l(up(t("missoes.ui.aba.resgatada")));
                float fit = FightScreen.fit(titulo, 2.5f, cw - 30);
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(meioX, meioY, 0f);
                graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(-0.06f));
                graphics.m_280168_().m_85841_(escala, escala, 1f);
                FightScreen.title(graphics, titulo, 0f, 0f, fit, 1f, OURO, 659222, some, cw - 30);
                graphics.m_280168_().m_85849_();
                if (!pulou && entrada < 1f) {
                    FightScreen.ring(graphics, meioX, meioY, 20f + 60f * entrada, 2f * (1f - entrada),
                            FightScreen.argb(0.6f * (1f - entrada) * some, OURO));
                }
                selo(graphics, meioX, topo + (base - topo) * 0.58f, 2f, some);
                // Receipt: place, quest count and total TP, joined by middle dots and upper-cased.
                MutableComponent recibo = l(onde + "  \u00b7  " + t(n == 1
                        ? "missoes.ui.aba.n_missao" : "missoes.ui.aba.n_missoes", n).getString()
                        .toUpperCase(Locale.ROOT) + "  \u00b7  +" + ChampionsNumberFormatApi.numFormat(total) + " TP");
                FightScreen.label(graphics,
                        ChampionsMenuTheme.fit(Minecraft.m_91087_().f_91062_, recibo, cw - 20),
                        meioX, topo + (base - topo) * 0.8f, 1f, TEXTO, -1, some);
                som("carimbo", tCarimbo, MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 0.5f, 1f);
            }
        }

        void desenharPolido(final GuiGraphics graphics, final Font fonte) {
            // Polished mode: the same orb gathering, then the sphere swells and bursts into sparks
            // that fly into the counter, ending on a larger card.
            float agora = agora();
            float[] centro = ponto();
            List<float[]> origens = new ArrayList<>();
            for (int indice : selos) {
                if (indice < posNos.length) {
                    origens.add(new float[]{posNos[indice][0], posNos[indice][1], tSelo(indice)});
                }
            }
            if (origens.isEmpty()) {
                for (float[] pip : pipSaga.values()) {
                    origens.add(new float[]{pip[0], pip[1], 0.52f});
                }
                if (origens.isEmpty()) {
                    origens.add(new float[]{botaoX + botaoW - 11, botaoY + 8, 0.52f});
                }
            }
            if (agora < tForma + 0.1f) {
                int k = 0;
                for (float[] origem : origens) {
                    for (int j = 0; j < 5; j++, k++) {
                        float inicio = origem[2] + 0.12f + j * 0.03f;
                        if (agora < inicio) continue;
                        float sobe = Mth.m_14036_((agora - inicio) / 0.35f, 0f, 1f);
                        float ox = origem[0] + (j - 2) * 6;
                        float oy = origem[1] - 14f - sobe * 18f - j * 3;
                        float voo = sai(Mth.m_14036_((agora - (inicio + 0.35f))
                                / Math.max(0.1f, tForma - inicio - 0.35f), 0f, 1f));
                        float ang = k * 0.9f + agora * 4f;
                        float raio = (1f - voo) * 22f;
                        estrelinha(graphics, ox + (centro[0] + Mth.m_14089_(ang) * raio - ox) * voo,
                                oy + (centro[1] + Mth.m_14031_(ang) * raio * 0.55f - oy) * voo, 0.95f);
                    }
                }
                som("orbs", origens.get(0)[2] + 0.45f, MainSounds.CHAMPIONS_ORBS_CONVERGE.get(),
                        0.5f, 1.1f);
            }
            // A esfera incha no ponto e estoura em faíscas.
            if (agora >= tForma - 0.1f && agora < tVoo0 + 0.12f) {
                float raio = 9.5f * sai(Mth.m_14036_((agora - tForma + 0.1f) / 0.35f, 0f, 1f));
                // From 0.15 s before tVoo0 the sphere swells up to 1.5 times by tVoo0 + 0.12, when
                // it stops being drawn.
                float incha = agora > tVoo0 - 0.15f ? 1f + 0.5f * ((agora - tVoo0 + 0.15f) / 0.27f) : 1f;
                raios(graphics, centro[0], centro[1], 26f + 8f * mag, 10, agora * 1.6f, 16762986, 0.22f);
                esfera(graphics, centro[0], centro[1], raio * incha, agora * 3.6f);
                som("esfera", tForma + 0.1f, MainSounds.DRAGONBALLS.get(), 0.55f, 1f);
            }
            // Burst flash at the gathering point for 0.35 s, tinted by the arc colour.
            if (agora >= tVoo0 && agora < tVoo0 + 0.35f) {
                float k = (agora - tVoo0) / 0.35f;
                brilho(graphics, centro[0], centro[1], 18f + 30f * k, cor, 0.55f * (1f - k));
                brilho(graphics, centro[0], centro[1], 10f + 16f * k, 16756800, 0.6f * (1f - k));
                FightScreen.ring(graphics, centro[0], centro[1], 8f + 34f * k, 2f * (1f - k),
                        FightScreen.argb(0.8f * (1f - k), OURO));
                graphics.m_280262_();
            }
            som("estoura", tVoo0, MainSounds.CHAMPIONS_EXPLOSION_POP.get(), 0.35f, 1.5f);
            // Sparks stop drawing after a skip; the counter's pulse follows the number that have
            // landed.
            if (agora >= tVoo0 && agora < tPop + 0.1f && !pulou) {
                int chegaram = faiscas(graphics, agora, tVoo0 + 0.02f, nFaiscas, 0.024f, 0.45f, centro[0],
                        centro[1], botaoX + botaoW / 2f, botaoY + botaoH / 2f, cor, 3);
                // Every second spark landing plays a tick whose pitch climbs from about 0.85
                // toward 1.55 as the count reaches nFaiscas.
                while (ouvidas < chegaram) {
                    ouvidas++;
                    if (ouvidas % 2 == 1) {
                        MissoesTela.somProprio("missoes_tp_tique", 0.42f, 0.85f + 0.7f * ouvidas / nFaiscas);
                    }
                }
            }
            // Larger amounts pop louder and lower.
            som("pop", tPop, MainSounds.CHAMPIONS_EXPLOSION_POP.get(), 0.35f + 0.25f * mag,
                    1.35f - 0.3f * mag);
            som("tp", tPop + 0.03f, MainSounds.TP_SHORT.get(), 0.75f, 1f);
            if (agora >= tCarimbo) {
                carimboPolido(graphics, fonte, agora - tCarimbo);
            }
        }

        /** Cartela final com título, esfera, selo e o recibo contando; `f` é o tempo desde o carimbo. */
        private void carimboPolido(final GuiGraphics graphics, final Font fonte, final float f) {
            // Fades in over the first 0.08 s and out over the last 0.4 s: with 2.7 s of card, at f
            // = 2.5 alpha is 0.5.
            float alfa = Mth.m_14036_((tFim - tCarimbo - f) / 0.4f, 0f, 1f) * Mth.m_14036_(f / 0.08f, 0f, 1f);
            if (alfa <= 0.01f) return;
            // The whole-saga card covers the centre panel from just under the header; the normal
            // one covers the trail area.
            int topo = sagaInteira ? y0 + 36 : areaTrilhaY0 - 26;
            int base = sagaInteira ? y0 + alt - 4 : areaTrilhaY1 + 2;
            long agoraMs = System.currentTimeMillis() % 100_000L;
            // The card shakes for its first 0.28 s, harder for larger amounts, unless skipped.
            float tremor = !pulou && f < 0.28f ? (1f - f / 0.28f) * (2f + 2.5f * mag) : 0f;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(Mth.m_14031_(agoraMs * 0.11f) * tremor,
                    Mth.m_14089_(agoraMs * 0.137f) * tremor * 0.6f, 0f);
            ChampionsMenuTheme.plate(graphics, cx + 2, topo, cw - 4, base - topo, 6,
                    FightScreen.argb(0.94f * alfa, 329741));
            graphics.m_280509_(cx + 10, topo + 1, cx + cw - 10, topo + 2, FightScreen.argb(0.75f * alfa, OURO));
            graphics.m_280509_(cx + 10, base - 2, cx + cw - 10, base - 1, FightScreen.argb(0.6f * alfa, cor));
            float meioX = cx + cw / 2f;
            float tituloY = topo + (base - topo) * (sagaInteira ? 0.2f : 0.26f);
            float esferaY = topo + (base - topo) * (sagaInteira ? 0.56f : 0.6f);
            // A flash and two expanding rings mark the card's arrival for 0.35 s.
            if (f < 0.35f && !pulou) {
                float k = f / 0.35f;
                brilho(graphics, meioX, esferaY, 60f + 60f * k, cor, 0.38f * (1f - k));
                FightScreen.ring(graphics, meioX, tituloY, 20f + 90f * k, 2.5f * (1f - k),
                        FightScreen.argb(0.7f * (1f - k) * alfa, OURO));
                FightScreen.ring(graphics, meioX, tituloY, 10f + 60f * k, 1.5f * (1f - k),
                        FightScreen.argb(0.6f * (1f - k) * alfa, cor));
                graphics.m_280262_();
            }
            raios(graphics, meioX, esferaY, (sagaInteira ? 58 : 40) + 4f * Mth.m_14031_(f * 3f),
                    sagaInteira ? 16 : 12, f * 0.7f, 16762986, 0.26f * alfa);
            brilho(graphics, meioX, esferaY, (sagaInteira ? 30 : 22) * (1f + 0.08f * Mth.m_14031_(f * 5f)),
                    16756800, 0.45f * alfa);
            esfera(graphics, meioX, esferaY, sagaInteira ? 15f : 11f, f * 1.8f);
            // Seven small spheres orbit the big one only on the whole-saga card.
            if (sagaInteira) {
                // Sete esferas em órbita quando a saga inteira fecha.
                for (int j = 0; j < 7; j++) {
                    float ang = f * 0.9f + j * 6.2831855f / 7f;
                    esfera(graphics, meioX + Mth.m_14089_(ang) * 52f, esferaY + Mth.m_14031_(ang) * 20f,
                            4.6f, f * 2f + j);
                }
            }
            MutableComponent titulo = l(up(t(sagaInteira
                    ? "missoes.ui.aba.saga_completa" : "missoes.ui.aba.resgatada")));
            float fit = FightScreen.fit(titulo, sagaInteira ? 2.8f : 2.5f, cw - 30);
            float entrada = Mth.m_14036_(f / 0.2f, 0f, 1f);
            // The title slams in from 1.8 times size over 0.2 s and settles at a slight tilt.
            float escala = pulou ? 1f : 1f + 0.8f * (1f - sai(entrada));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(meioX, tituloY, 0f);
            graphics.m_280168_()
                    .m_252781_(Axis.f_252403_.m_252961_(-0.06f * (pulou ? 1f : Math.min(1f, 0.4f + entrada))));
            graphics.m_280168_().m_85841_(escala, escala, 1f);
            FightScreen.title(graphics, titulo, 0f, 0f, fit, 1f, OURO, 659222, alfa, cw - 30);
            graphics.m_280168_().m_85849_();
            float largura = Minecraft.m_91087_().f_91062_.m_92852_(titulo) * fit;
            // Between 0.55 and 1.05 s a slanted shine band sweeps across the title, clipped to the
            // title box.
            if (f > 0.55f && f < 1.05f) {
                // Faixa de brilho atravessando o título.
                float faixaX = meioX - largura / 2f - 20f + (largura + 40f) * ((f - 0.55f) / 0.5f);
                recorte(graphics, Math.round(meioX - largura / 2f - 4f), Math.round(tituloY - 7f * fit),
                        Math.round(largura + 8f), Math.round(14f * fit));
                int apagado = FightScreen.argb(0f, 16770992);
                int aceso = FightScreen.argb(0.42f * alfa, 16770992);
                FightScreen.quad(graphics, faixaX - 10f, tituloY - 8f * fit, apagado, faixaX, tituloY - 8f * fit, aceso,
                        faixaX - 8f, tituloY + 8f * fit, aceso, faixaX - 18f, tituloY + 8f * fit, apagado);
                FightScreen.quad(graphics, faixaX, tituloY - 8f * fit, aceso, faixaX + 10f, tituloY - 8f * fit, apagado,
                        faixaX + 2f, tituloY + 8f * fit, apagado, faixaX - 8f, tituloY + 8f * fit, aceso);
                graphics.m_280262_();
                graphics.m_280618_();
            }
            MutableComponent subtitulo = l(sagaInteira ? sagaNome : onde);
            FightScreen.label(graphics,
                    ChampionsMenuTheme.fit(Minecraft.m_91087_().f_91062_, subtitulo, cw - 24),
                    meioX, tituloY + 9f * fit + 6f, 1f, cor, 659222, alfa);
            // At 0.45 s the seal bangs in beside the sphere from 2.2 times size, with a ring for
            // 0.4 s.
            if (f >= 0.45f) {
                float desde = f - 0.45f;
                float bate = pulou ? 1f
                        : 1f + 1.2f * (1f - sai(Mth.m_14036_(desde / 0.16f, 0f, 1f)));
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(meioX + (sagaInteira ? 70 : 52), esferaY + 6f, 0f);
                graphics.m_280168_().m_85841_(bate, bate, 1f);
                selo(graphics, 0f, 0f, 2f, alfa);
                graphics.m_280168_().m_85849_();
                if (!pulou && desde < 0.4f) {
                    FightScreen.ring(graphics, meioX + (sagaInteira ? 70 : 52), esferaY + 6f,
                            12f + 26f * (desde / 0.4f), 1.5f,
                            FightScreen.argb(0.45f * (1f - desde / 0.4f) * alfa, 13148272));
                }
            }
            // The receipt counts quests and TP from 0.5 to 1.1 s; with 4 quests at conta 0.6 it
            // shows 2 quests. Once full it brightens and pulses briefly.
            float conta = pulou ? 1f : sai(Mth.m_14036_((f - 0.5f) / 0.6f, 0f, 1f));
            int feitas = Math.round(n * conta);
            MutableComponent recibo = l(t(n == 1 ? "missoes.ui.aba.n_missao"
                    : "missoes.ui.aba.n_missoes", feitas).getString().toUpperCase(Locale.ROOT) + "  \u00b7  +"
                    + ChampionsNumberFormatApi.numFormat(parte(total, conta)) + " TP");
            FightScreen.label(graphics,
                    ChampionsMenuTheme.fit(Minecraft.m_91087_().f_91062_, recibo, cw - 20),
                    meioX, topo + (base - topo) * (sagaInteira ? 0.86f : 0.86f),
                    conta < 1f ? 1f : 1f + 0.12f * Math.max(0f, 1f - (f - 1.1f) / 0.3f),
                    conta < 1f ? TEXTO : 16770992, 659222, alfa);
            // Closes the shake transform opened at the start of the card.
            graphics.m_280168_().m_85849_();
            // Sounds are keyed, so each plays once as f passes its time.
            somP("fanfarra", tCarimbo, "missoes_fanfarra_saga", 0.85f, sagaInteira ? 0.94f : 1f);
            som("selo_bate", tCarimbo + 0.45f, MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 0.45f, 1.3f);
            som("brilho", tCarimbo + 0.6f, MainSounds.PIP_MENU.get(), 0.5f, 1.9f);
            som("soma", tCarimbo + 1.1f, MainSounds.TP_SHORT.get(), 0.55f, 1.15f);
            if (sagaInteira) {
                som("grande", tCarimbo + 0.2f, MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), 0.45f, 0.8f);
            }
        }
    }

    /** Resgate de uma missão só: faíscas saem do nó até o botão, que conta o TP. */
    private final class Resgate {
        /**
         * Single claim timeline: 6 to 16 sparks by amount, 0.03 s apart, each flying 0.48 s. With
         * mag 0 there are 6, so tPop = 0.06 + 0.15 + 0.48 + 0.04 = 0.73 s and tFim 1.88 s.
         */
        final long t0 = System.nanoTime();
        float extra;
        final BigInteger tp;
        final float mag;
        final float[] de;
        final int cor;
        final int n;
        final float voo = 0.48f;
        final float espaco = 0.03f;
        final float tPop;
        final float tFim;
        int ouvidas;
        boolean popTocado;
        boolean pulou;

        Resgate(final BigInteger tp, final float[] de, final int cor) {
            this.tp = tp;
            this.de = de;
            this.cor = cor;
            this.mag = SagasAbaNova.magnitude(tp);
            this.n = 6 + Math.round(10f * this.mag);
            this.tPop = 0.06f + (this.n - 1) * this.espaco + this.voo + 0.04f;
            this.tFim = this.tPop + 1.15f;
        }

        float agora() {
            return (System.nanoTime() - this.t0) / 1e9f + this.extra;
        }

        boolean acabou() {
            return agora() >= this.tFim;
        }

        /** Antes do pop, pula para ele; depois, encerra. */
        void pular() {
            // Before the pop jumps to it and marks the skip; after it, ends.
            float agora = agora();
            if (agora < this.tPop) {
                this.extra += this.tPop - agora;
                this.pulou = true;
            } else {
                this.extra += this.tFim - agora;
            }
        }

        void desenhar(final GuiGraphics graphics) {
            float agora = agora();
            // A flash and ring at the origin during the first 0.3 s.
            if (agora < 0.30f) {
                float k = agora / 0.30f;
                brilho(graphics, this.de[0], this.de[1], 12f + 14f * k, this.cor, 0.5f * (1f - k));
                FightScreen.ring(graphics, this.de[0], this.de[1], 10f + 20f * k, 1.5f * (1f - k),
                        FightScreen.argb(0.7f * (1f - k), SagasAbaNova.OURO));
                graphics.m_280262_();
            }
            float alvoX = SagasAbaNova.this.botaoX + SagasAbaNova.this.botaoW / 2f;
            float alvoY = SagasAbaNova.this.botaoY + SagasAbaNova.this.botaoH / 2f;
            // After a skip every spark counts as landed at once and the ticks stay silent.
            int prontos = this.pulou ? this.n
                    : faiscas(graphics, agora, 0.06f, this.n, this.espaco, this.voo,
                    this.de[0], this.de[1], alvoX, alvoY, this.cor, 7);
            while (this.ouvidas < prontos) {
                this.ouvidas++;
                if (!this.pulou && this.ouvidas % 2 == 1) {
                    MissoesTela.somProprio("missoes_tp_tique", 0.45f, 0.9f + 0.6f * this.ouvidas / this.n);
                }
            }
            // The pop and TP sounds play once, when the clock first passes tPop.
            if (agora >= this.tPop && !this.popTocado) {
                this.popTocado = true;
                MissoesTela.som(MainSounds.CHAMPIONS_EXPLOSION_POP.get(),
                        0.3f + 0.2f * this.mag, 1.45f - 0.25f * this.mag);
                MissoesTela.som(MainSounds.TP_SHORT.get(), 0.7f, 1f);
            }
        }

        /** Contador do resgate, subindo a partir da chegada da primeira faísca. */
        void contador(final GuiGraphics graphics, final Font fonte) {
            float agora = agora();
            // Counting starts when the first spark lands (0.06 + voo) and completes at tPop, with
            // the same 2.2 power curve as the batch counter.
            float inicio = 0.06f + this.voo;
            float umT = agora >= this.tPop ? 1f
                    : Mth.m_14036_((agora - inicio) / Math.max(0.05f, this.tPop - inicio), 0f, 1f);
            float expo = (float) Math.pow(umT, 2.2);
            float pulso = agora >= this.tPop ? Math.max(0f, 1f - (agora - this.tPop) / 0.35f) : 0.25f * (this.ouvidas % 2);
            float balanco = agora >= this.tPop && agora < this.tPop + 0.30f
                    ? (1f + 2.5f * this.mag) * (1f - (agora - this.tPop) / 0.30f) : 0f;
            float brilho = agora >= this.tPop ? Math.max(0f, 1f - (agora - this.tPop) / 0.45f) : 0f;
            float p = expo;
            desenharContador(graphics, fonte, SagasAbaNova.parte(this.tp, p), pulso, balanco, brilho, this.cor, this.mag);
        }
    }

    /** Easing do voo: sai firme e encosta devagar. */
    static float sai(final float t) {
        // Cubic ease-out: t 0.5 gives 1 - 0.125 = 0.875.
        float umT = 1f - t;
        return 1f - umT * umT * umT;
    }

    /** Fração de um BigInteger, truncada. */
    private static BigInteger parte(final BigInteger total, final float frac) {
        // Scales through BigDecimal so huge TP values keep their digits; negative fractions count
        // as 0 and the result is truncated, e.g. 1000 at 0.2176 gives 217.
        if (frac >= 1f) return total;
        return new BigDecimal(total)
                .multiply(BigDecimal.valueOf(Math.max(0f, frac)))
                .toBigInteger();
    }

    // ---------------- primitivas de desenho ----------------

    /** Linha grossa desenhada como um quad. */
    private static void linha(final GuiGraphics graphics, final float ax, final float ay,
                              final float bx, final float by, final float grossa, final int cor) {
        // Offsets both ends by half the thickness along the perpendicular; lines shorter than 0.01
        // px are skipped to avoid dividing by zero.
        float dx = bx - ax;
        float dy = by - ay;
        float comp = (float) Math.sqrt(dx * dx + dy * dy);
        if (comp < 0.01f) return;
        float nx = -dy / comp * grossa / 2f;
        float ny = dx / comp * grossa / 2f;
        FightScreen.quad(graphics, ax + nx, ay + ny, cor, bx + nx, by + ny, cor,
                bx - nx, by - ny, cor, ax - nx, ay - ny, cor);
    }

    private static void disco(final GuiGraphics graphics, final float cx, final float cy, final float r,
                              final int centro, final int borda) {
        // 24 slices, each a quad with the centre repeated, coloured centro at the middle and borda
        // at the rim.
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            double a0 = i * Math.PI * 2 / segs;
            double a1 = (i + 1) * Math.PI * 2 / segs;
            FightScreen.quad(graphics, cx, cy, centro,
                    cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, borda,
                    cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, borda,
                    cx, cy, centro);
        }
    }

    /** Brilho: círculo com alfa caindo até a borda. */
    private static void brilho(final GuiGraphics graphics, final float cx, final float cy, final float r,
                               final int cor, final float alpha) {
        // Near-transparent or tiny glows are skipped.
        if (alpha <= 0.01f || r <= 0.2f) return;
        disco(graphics, cx, cy, r, FightScreen.argb(alpha, cor), FightScreen.argb(0f, cor));
        graphics.m_280262_();
    }

    private static void losango(final GuiGraphics graphics, final float cx, final float cy, final float r, final int cor) {
        FightScreen.quad(graphics, cx, cy - r, cor, cx + r, cy, cor, cx, cy + r, cor, cx - r, cy, cor);
        graphics.m_280262_();
    }

    private static void estrela(final GuiGraphics graphics, final float cx, final float cy,
                                final float raioFora, final float raioDentro, final int cor) {
        // Five kites around the centre, tips at raioFora and waists at raioDentro, the first
        // pointing up.
        for (int i = 0; i < 5; i++) {
            double ang = -Math.PI / 2 + i * Math.PI * 2 / 5;
            double menos = ang - Math.PI / 5;
            double mais = ang + Math.PI / 5;
            FightScreen.quad(graphics, cx, cy, cor,
                    cx + (float) Math.cos(menos) * raioDentro, cy + (float) Math.sin(menos) * raioDentro, cor,
                    cx + (float) Math.cos(ang) * raioFora, cy + (float) Math.sin(ang) * raioFora, cor,
                    cx + (float) Math.cos(mais) * raioDentro, cy + (float) Math.sin(mais) * raioDentro, cor);
        }
        graphics.m_280262_();
    }

    /** Estrelinha com brilho, usada nas orbes da coleta. */
    private static void estrelinha(final GuiGraphics graphics, final float x, final float y, final float alpha) {
        brilho(graphics, x, y, 6f, 16767082, 0.5f * alpha);
        estrela(graphics, x, y, 3.2f, 1.3f, FightScreen.argb(alpha, 16773832));
    }

    /** Selo hexagonal do carimbo; `t` é o tempo desde que apareceu, `vis` a opacidade. */
    private static void selo(final GuiGraphics graphics, final float cx, final float cy,
                             final float t, final float vis) {
        // slam starts at 1.6 and settles to 1 over 0.35 s, scaling the hexagon and its star; the
        // ring fades out by 0.6 s.
        float slam = 1f + 0.6f * (1f - Math.min(1f, t / 0.35f));
        float raio = 12f * slam;

        if (t < 0.6f) {
            FightScreen.ring(graphics, cx, cy, 14f + t * 30f, 1.5f,
                    FightScreen.argb(Math.max(0f, 0.7f - t) * vis, SagasAbaNova.OURO));
        }
        brilho(graphics, cx, cy, 18f, SagasAbaNova.OURO, 0.25f * vis);

        int cartela = FightScreen.argb(0.97f * vis, 4592664);
        int contorno = FightScreen.argb(vis, SagasAbaNova.OURO);
        float[] vx = new float[6];
        float[] vy = new float[6];
        for (int i = 0; i < 6; i++) {
            // Starting at 30 degrees puts a vertex straight up and one straight down.
            double ang = Math.PI / 6 + i * Math.PI / 3;
            vx[i] = cx + (float) Math.cos(ang) * raio;
            vy[i] = cy + (float) Math.sin(ang) * raio;
        }
        // Hexágono cheio, em leque a partir do centro.
        for (int i = 0; i < 6; i++) {
            FightScreen.quad(graphics, cx, cy, cartela, vx[i], vy[i], cartela,
                    vx[(i + 1) % 6], vy[(i + 1) % 6], cartela, cx, cy, cartela);
        }
        for (int i = 0; i < 6; i++) {
            linha(graphics, vx[i], vy[i], vx[(i + 1) % 6], vy[(i + 1) % 6], 1.2f, contorno);
        }
        // Estrela de quatro pontas no meio.
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 2;
            double e = ang - Math.PI / 4;
            double d = ang + Math.PI / 4;
            float cruz = 6f * slam;
            float bojo = 1.6f * slam;
            FightScreen.quad(graphics, cx, cy, contorno,
                    cx + (float) Math.cos(e) * bojo, cy + (float) Math.sin(e) * bojo, contorno,
                    cx + (float) Math.cos(ang) * cruz, cy + (float) Math.sin(ang) * cruz, contorno,
                    cx + (float) Math.cos(d) * bojo, cy + (float) Math.sin(d) * bojo, contorno);
        }
        graphics.m_280262_();
    }

    private static void esfera(final GuiGraphics graphics, final float cx, final float cy,
                               final float r, final float giro) {
        // Spheres under half a pixel are skipped; otherwise glow, body, highlight, four rotating
        // stars and a small shine.
        if (r < 0.5f) return;
        brilho(graphics, cx, cy, r * 2.4f, 16756800, 0.55f);
        disco(graphics, cx, cy, r, -19398, -2530534);
        disco(graphics, cx - r * 0.3f, cy - r * 0.35f, r * 0.55f, -788532536, 16757818);
        for (int i = 0; i < 4; i++) {
            float ang = giro + i * 3.1415927f / 2f;
            float bx = cx + Mth.m_14089_(ang) * r * 0.38f;
            float by = cy + Mth.m_14031_(ang) * r * 0.3f;
            estrela(graphics, bx, by, r * 0.18f, r * 0.08f, -3006946);
        }
        disco(graphics, cx - r * 0.38f, cy - r * 0.45f, r * 0.16f, -1056964609, 16777215);
        graphics.m_280262_();
    }

    private static void visto(final GuiGraphics graphics, final float mx, final float my, final int cor) {
        // Two thick strokes forming a check centred near (mx, my).
        linha(graphics, mx - 3f, my + 0.5f, mx - 0.8f, my + 2.8f, 1.5f, cor);
        linha(graphics, mx - 1.4f, my + 2.8f, mx + 3.5f, my - 3f, 1.5f, cor);
        graphics.m_280262_();
    }

    private static void cadeado(final GuiGraphics graphics, final int x, final int y, final int cor) {
        int c = 0xff000000 | cor;
        graphics.m_280509_(x, y + 3, x + 7, y + 8, c);
        graphics.m_280509_(x + 1, y, x + 2, y + 3, c);
        graphics.m_280509_(x + 5, y, x + 6, y + 3, c);
        graphics.m_280509_(x + 1, y, x + 6, y + 1, c);
        graphics.m_280509_(x + 3, y + 5, x + 4, y + 7, -15721689);
    }

    /** Barra de rolagem que só aparece quando há o que rolar. */
    private static void barraRolagem(final GuiGraphics graphics, final int x, final int y,
                                     final int areaH, final float rolagem, final float maxima) {
        // Nothing is drawn without overflow or in areas of 8 px or less. The thumb is areaH² /
        // (areaH + max), at least 10 px: a 200 px area with 100 px to scroll gets a 133 px thumb.
        if (maxima <= 0.5f || areaH <= 8) return;
        graphics.m_280509_(x, y, x + 2, y + areaH, 1613971274);
        int h = Math.max(10, Math.round(areaH * areaH / (areaH + maxima)));
        int py = y + Math.round((areaH - h) * (rolagem / maxima));
        graphics.m_280509_(x, py, x + 2, py + h, -1062552887);
    }

    private void recorte(final GuiGraphics graphics, final int x, final int y, final int w, final int h) {
        // Negative sizes are treated as zero, so an area squeezed to nothing clips to an empty
        // rectangle.
        graphics.m_280262_();
        graphics.m_280588_(tela.tela(x), tela.tela(y),
                tela.tela(x + Math.max(0, w)), tela.tela(y + Math.max(0, h)));
    }

    private static MutableComponent t(final String chave, final Object... args) {
        // Translatable text passed through ChampionsMenuTheme.clean.
        return ChampionsMenuTheme.clean(Component.m_237110_(chave, args));
    }

    private static MutableComponent l(final String texto) {
        // Literal text; null becomes an empty string.
        return ChampionsMenuTheme.clean(Component.m_237113_(texto == null ? "" : texto));
    }

    private static String up(final Component texto) {
        // Root locale keeps upper-casing independent of the system language.
        return texto.getString().toUpperCase(Locale.ROOT);
    }

    private static boolean existe(final String chave) {
        return I18n.m_118936_(chave);
    }

    private static String compacto(final BigInteger valor) {
        return ChampionsExactDisplay.compact(valor);
    }

    private static List<String> quebra(final Font fonte, final String texto, final int largura, final int limite) {
        // Greedy wrap on single spaces: a word goes to a new line when the line would exceed the
        // width. Past the limit, the last kept line joins all remaining text and is cut to fit;
        // lines that are single over-long words are cut too. Blank or null text gives no lines.
        List<String> linhas = new ArrayList<>();
        if (texto == null || texto.isBlank()) return linhas;
        String atual = "";
        for (String palavra : texto.split(" ")) {
            String junta = atual.isEmpty() ? palavra : atual + " " + palavra;
            if (fonte.m_92852_(l(junta)) > largura && !atual.isEmpty()) {
                linhas.add(atual);
                atual = palavra;
            } else {
                atual = junta;
            }
        }
        if (!atual.isEmpty()) linhas.add(atual);
        if (linhas.size() > limite) {
            List<String> curto = new ArrayList<>(linhas.subList(0, limite));
            curto.set(limite - 1, ChampionsMenuTheme.fit(fonte,
                    l(String.join(" ", linhas.subList(limite - 1, linhas.size()))), largura).getString());
            return curto;
        }
        for (int i = 0; i < linhas.size(); i++) {
            if (fonte.m_92852_(l(linhas.get(i))) > largura) {
                linhas.set(i, ChampionsMenuTheme.fit(fonte, l(linhas.get(i)), largura).getString());
            }
        }
        return linhas;
    }

    /**
     * Start button rectangle from the last frame that drew one; desenhar clears it first.
     */
    private int[] iniciarRet;

    /** Onde o botão Iniciar está desenhado (x, y, w, h). */
    public int[] retanguloIniciar() {
        // Returns a copy so callers cannot change the stored rectangle; null when no start button
        // is shown.
        return this.iniciarRet == null ? null : this.iniciarRet.clone();
    }
}
