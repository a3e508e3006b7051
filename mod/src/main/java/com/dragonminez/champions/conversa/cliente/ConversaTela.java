/*
 * Runs the client conversation screen for an NPC. It builds a ConversaRoteiro.Contexto from quest
 * ids and player data and hands it to a ConversaCena, which owns the dialogue state. On each frame
 * the screen advances the scene by elapsed time, asks it for a ConversaPintor.Quadro, draws that
 * through PenaJogo and puts the live NPC model into the portrait slot. Keys, clicks, drags and the
 * wheel are converted to UI coordinates and passed to the scene. The scene answers with
 * ConversaModelo.Acao values, which executar turns into packets, sounds or other screens. The
 * static guardada and guardadaAte keep a pending server choice across reopenings, and a second
 * constructor builds a scripted journey screen marked by a non-null corpoId.
 */
package com.dragonminez.champions.conversa.cliente;

import com.dragonminez.champions.cabelov2.estudio.EstudioTela;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.npc.falas.cliente.EnsinamentosDoMestre;
import com.dragonminez.champions.npc.falas.cliente.FalasDeusesCliente;
import com.dragonminez.champions.planetabills.viagem.cliente.WhisViagemOpcao;
import com.dragonminez.champions.sagamotor.cliente.EscolhaTela;
import com.dragonminez.champions.sagamotor.cliente.TextoRacaCliente;
import com.dragonminez.champions.sagamotor.rede.SagaMotorC2S;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagarof.cliente.jogo.TreinoRepriseJogo;
import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.character.minigames.ControlGameScreen;
import com.dragonminez.client.gui.character.minigames.GravityGameScreen;
import com.dragonminez.client.gui.character.minigames.MemoryGameScreen;
import com.dragonminez.client.gui.character.minigames.PrecisionGameScreen;
import com.dragonminez.client.gui.character.minigames.RythmGameScreen;
import com.dragonminez.client.gui.character.minigames.UltimateChallenge;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.HTCDimension;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.jspecify.annotations.NonNull;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ConversaTela extends ScaledScreen {

    /**
     * Choice shared by every instance so that a reopened screen can resume it. It is cleared when
     * the server closes a choice with the same seq, or when the player answers an ESCOLHA action.
     */
    private static ConversaRoteiro.Escolha guardada;
    /**
     * Wall-clock deadline in milliseconds for reusing guardada. It is only compared in
     * escolhaPendente, and is set there and in receberEscolha.
     */
    private static long guardadaAte;

    private final String npcId;
    private final int entityId;

    /**
     * Null for NPC conversations and holds the full node id for journey screens. comRoteiro,
     * falandoCom, receberEscolha, recarregarOpcoes and m_7379_ test it to tell the two modes
     * apart, and entidade uses it to fetch the portrait body.
     */
    private final String corpoId;

    private final ConversaCena cena;
    private final PenaJogo pena = new PenaJogo();
    /**
     * Numeric input for NPC_PESO actions. It is rebuilt on every m_7856_ and stays hidden until
     * posicionarPeso finds a weight card.
     */
    private EditBox peso;

    /**
     * nanoTime of the previous frame. Zero marks the first frame, which then gets a dt of 0.
     */
    private long ultimoNs;
    /**
     * Starts as NaN so the first frame always reports the mouse as moved, because NaN never
     * compares equal.
     */
    private double ultimoMx = Double.NaN;
    private double ultimoMy = Double.NaN;
    /**
     * m_7856_ can run more than once on the same instance, and this flag keeps the opening sound
     * to the first run.
     */
    private boolean abriuSom;
    /**
     * Current drag target: 0 means none, 1 the card column scrollbar and 2 the quest sheet
     * scrollbar.
     */
    private int arrasto;

    /**
     * Returns the legacy QuestNPCDialogueScreen when the config turns the new screen off.
     * Otherwise it restores any pending choice for this NPC before building the screen.
     */
    public static Screen abrir(String npcId, List<String> ofertas, List<String> entregas,
                               List<String> andamento, boolean puloMestre, int entityId) {
        if (!ConversaConfig.telaNova()) {
            return new QuestNPCDialogueScreen(npcId, ofertas, entregas, andamento, puloMestre, entityId);
        }

        ConversaRoteiro.Escolha pendente = escolhaPendente(npcId);
        return new ConversaTela(npcId, ofertas, entregas, andamento, puloMestre, entityId, pendente);
    }

    /**
     * A server-side pending choice wins when its npc is empty or equals npcId and it has at least
     * two options. Its Components are flattened to strings, and the deadline is reset from prazoMs
     * with negatives clamped to 0; for example, prazoMs 5000 gives now + 5000. This branch does
     * not write guardada, because the constructor stores whatever is returned. Failing that, the
     * stored choice is reused only for the same NPC and before guardadaAte.
     */
    static ConversaRoteiro.Escolha escolhaPendente(String npcId) {
        EscolhaTela.Pendente servidor = EscolhaTela.pendente();
        if (servidor != null && (servidor.npc().isEmpty() || servidor.npc().equals(npcId))
                && servidor.opcoes().size() >= 2) {
            List<String> rotulos = new ArrayList<>();
            for (Component opcao : servidor.opcoes()) {
                rotulos.add(opcao.getString());
            }
            guardadaAte = System.currentTimeMillis() + Math.max(0L, servidor.prazoMs());
            return new ConversaRoteiro.Escolha(servidor.seq(), npcId, servidor.pergunta().getString(), rotulos);
        }
        if (guardada != null && guardada.npcId().equals(npcId) && System.currentTimeMillis() < guardadaAte) {
            return guardada;
        }
        return null;
    }

    public ConversaTela(String npcId, List<String> ofertas, List<String> entregas,
                        List<String> andamento, boolean puloMestre, int entityId,
                        ConversaRoteiro.Escolha escolhaRestaurada) {
        super(Component.m_237113_(nomeNpc(npcId)));
        this.npcId = npcId;
        this.entityId = entityId;
        this.corpoId = null;
        // The context copies the three id lists, so later changes to the caller's lists do not
        // reach the script.
        ConversaRoteiro.Contexto ctx = new ConversaRoteiro.Contexto();
        ctx.npcId = npcId;
        ctx.mestre = puloMestre;
        ctx.entidade = entityId;
        ctx.ofertas.addAll(ofertas);
        ctx.entregas.addAll(entregas);
        ctx.andamento.addAll(andamento);
        // Lets the script ask whether a translation key exists before using it.
        ctx.temChave = I18n::m_118936_;
        Minecraft baseMc = Minecraft.m_91087_();
        ctx.jogador = baseMc.f_91074_ == null ? "" : baseMc.f_91074_.m_7755_().getString();

        // Quest entries are added in the order offers, deliveries, in progress. Ids unknown to the
        // client registry are skipped.
        PlayerQuestData pmd = dadosMissao();
        adicionar(ctx, ofertas, ConversaModelo.Tipo.MISSAO, pmd);
        adicionar(ctx, entregas, ConversaModelo.Tipo.ENTREGA, pmd);
        adicionar(ctx, andamento, ConversaModelo.Tipo.ANDAMENTO, pmd);

        // Only a non-null choice overwrites guardada, so a stored choice that is still valid is
        // not wiped.
        if (escolhaRestaurada != null) guardada = escolhaRestaurada;

        // The stage is computed after the missions were added, so the god line sees the full quest
        // context.
        Component fala = FalasDeusesCliente.falaDaConversa(npcId, entityId, ConversaRoteiro.estagio(ctx));
        ctx.falaPropria = fala == null ? null : fala.getString();

        cena = new ConversaCena(ctx, new MundoJogo(), escolhaRestaurada,
                ConversaConfig.letrasPorSegundo(), ConversaConfig.digitacao(), ConversaConfig.reduzido());
    }

    public static ConversaTela daJornada(String noId, String rotuloEntrada, String rotulo, int cor,
                                         Function<String, ConversaModelo.No> mapa) {
        return new ConversaTela(noId, rotuloEntrada, rotulo, cor, mapa);
    }

    /**
     * An id such as "npc:whis" yields npcId "whis", while any other id, null included, yields
     * "jornada". corpoId keeps the whole id, prefix included. entityId -1 means no world entity is
     * ever looked up.
     */
    private ConversaTela(String noId, String rotuloEntrada, String rotulo, int cor,
                         Function<String, ConversaModelo.No> mapa) {
        super(Component.m_237113_(rotuloEntrada == null || rotuloEntrada.isBlank() ? "?" : rotuloEntrada));
        String id = noId == null ? "" : noId;
        this.npcId = id.startsWith("npc:") ? id.substring(4) : "jornada";
        this.entityId = -1;
        this.corpoId = id;
        ConversaRoteiro.Contexto ctx = new ConversaRoteiro.Contexto();
        ctx.npcId = this.npcId;
        ctx.temChave = I18n::m_118936_;
        Minecraft baseMc = Minecraft.m_91087_();
        ctx.jogador = baseMc.f_91074_ == null ? "" : baseMc.f_91074_.m_7755_().getString();
        cena = ConversaCena.comRoteiro(ctx, new MundoJogo(), mapa,
                ConversaConfig.letrasPorSegundo(), ConversaConfig.digitacao(), ConversaConfig.reduzido());
        String quem = m_96636_().getString();
        cena.q.nome = quem;
        cena.q.titulo = rotulo == null ? "" : rotulo;
        // A colour with zero alpha is made opaque: 0x3366FF becomes 0xFF3366FF, while 0x803366FF
        // stays as it is.
        cena.q.acento = (cor >>> 24) == 0 ? (cor | 0xFF000000) : cor;
        // The title is "?" whenever the label is null or blank, so it always has a first code
        // point to upper-case.
        cena.q.monograma = quem.substring(0, quem.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    public static boolean comRoteiro(Screen tela) {
        return tela instanceof ConversaTela ct && ct.corpoId != null;
    }

    static {
        // Registers the Whis travel extra when the class loads. The option appears only when
        // WhisViagemOpcao.aparece returns a state. Its action carries "ir" or "voltar", and it
        // becomes a locked option with a reason key when the state says it is locked.
        ConversaExtras.registrar("viagem_whis", new ConversaExtras.Fonte() {
            public void opcoes(String npcId, int entityId, boolean mestre,
                               List<ConversaModelo.Opcao> saida) {
                WhisViagemOpcao.Estado e = WhisViagemOpcao.aparece(npcId, entityId);
                if (e == null) return;
                ConversaModelo.Opcao opcao = ConversaModelo.Opcao
                        .de("viagem:whis", ConversaModelo.Tipo.VIAGEM, e.chaveRotulo(),
                                new ConversaModelo.Acao(ConversaModelo.Faz.EXTRA, "viagem_whis",
                                        e.ir() ? "ir" : "voltar", 0, 0))
                        .comDica(e.chaveDica());
                saida.add(e.travada() ? opcao.travada(e.chaveMotivo()) : opcao);
            }

            // Always returns true, so executar closes the conversation after travel is chosen.
            public boolean escolher(String npcId, int entityId, String extra) {
                WhisViagemOpcao.escolher(npcId, entityId);
                return true;
            }
        });
        // The replay registration is optional: runtime and linkage failures are swallowed so the
        // conversation screen still loads.
        try {
            TreinoRepriseJogo.registrarNoWhis();
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /**
     * Tries the quest NPC key, then the dialogue-lines key, then the conversation key, and cleans
     * the first one found. With no key it capitalises the first letter and turns underscores into
     * spaces, so "mestre_kame" becomes "Mestre kame". A null or empty id gives "?".
     */
    static String nomeNpc(String npcId) {
        String[] chaves = {
                "entity.dragonminez.questnpc." + npcId,
                "gui.dragonminez.lines." + npcId + ".name",
                "dmz_conversa.nome." + npcId
        };
        for (String chave : chaves) {
            if (I18n.m_118936_(chave)) return ConversaCena.limpar(I18n.m_118938_(chave));
        }
        return npcId == null || npcId.isEmpty() ? "?"
                : Character.toUpperCase(npcId.charAt(0)) + npcId.substring(1).replace('_', ' ');
    }

    private static void adicionar(ConversaRoteiro.Contexto ctx, List<String> ids,
                                  ConversaModelo.Tipo tipo,
                                  PlayerQuestData pmd) {
        for (String id : ids) {
            Quest mission = QuestRegistry.getClientQuest(id);
            if (mission == null) continue;
            // Only in-progress quests show a done/total count, and the other kinds get an empty
            // string.
            String progresso = tipo == ConversaModelo.Tipo.ANDAMENTO
                    ? progresso(mission, id, pmd) : "";
            ctx.missoes.add(new ConversaRoteiro.Entrada(id, tipo,
                    Component.m_237115_(mission.getTitle()).getString(), progresso));
        }
    }

    /**
     * Counts objectives whose saved progress has reached the required amount, treating a
     * requirement below 1 as 1. For example, three objectives with progress 5 of 5, 0 of 2 and 1
     * of 0 give "2/3". It returns "" with no player data or no objectives.
     */
    static String progresso(Quest mission, String id,
                             PlayerQuestData pmd) {
        if (pmd == null || mission.getObjectives() == null || mission.getObjectives().isEmpty()) return "";
        int feitos = 0;
        int total = mission.getObjectives().size();
        for (int i = 0; i < total; i++) {
            var objetivo = mission.getObjectives().get(i);
            if (pmd.getObjectiveProgress(id, i) >= Math.max(1, objetivo.getRequired())) feitos++;
        }
        return feitos + "/" + total;
    }

    /**
     * Returns null when there is no local player or the stats capability is absent.
     */
    static PlayerQuestData dadosMissao() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        return jogador == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(data -> data.getPlayerQuestData()).orElse(null);
    }

    /**
     * Matches only NPC conversations, never journey screens. A negative entityId matches any NPC
     * conversation.
     */
    public static boolean falandoCom(Screen atual, int entityId) {
        return atual instanceof ConversaTela t
                && t.corpoId == null
                && (entityId < 0 || t.entityId == entityId);
    }

    /**
     * Runs when the server closes choice seq. The stored copy is dropped only if its seq matches,
     * and the open scene is told only if it holds that seq. The race name is translated, or left
     * as "" when none is given.
     */
    public static void escolhaFechou(int seq, String nomeRaca) {
        if (guardada != null && guardada.seq() == seq) guardada = null;
        if (Minecraft.m_91087_().f_91080_ instanceof ConversaTela t
                && t.cena.temEscolha(seq)) {
            String raca = nomeRaca == null || nomeRaca.isEmpty() ? "" :
                    Component.m_237115_(TextoRacaCliente.chave(nomeRaca)).getString();
            t.cena.escolhaFechou(seq, raca);
        }
    }

    /**
     * Returns false, leaving the choice unshown here, unless the current screen is an NPC
     * conversation, there are at least two options and the npc id is empty or equals this
     * screen's. An accepted choice is stored with its deadline before it is pushed into the scene,
     * so closing and reopening can restore it.
     */
    public static boolean receberEscolha(int seq, String npcId, Component pergunta,
                                         List<Component> opcoes, long prazoMs) {
        if (!(Minecraft.m_91087_().f_91080_ instanceof ConversaTela t)
                || t.corpoId != null) return false;
        if (opcoes == null || opcoes.size() < 2) return false;
        if (npcId != null && !npcId.isEmpty() && !npcId.equals(t.npcId)) return false;
        List<String> rotulos = new ArrayList<>();
        for (Component opcao : opcoes) rotulos.add(opcao.getString());
        ConversaRoteiro.Escolha seta = new ConversaRoteiro.Escolha(seq, t.npcId,
                pergunta == null ? "" : pergunta.getString(), rotulos);
        guardada = seta;
        guardadaAte = System.currentTimeMillis() + Math.max(0L, prazoMs);
        t.cena.novaEscolha(seta);
        return true;
    }

    /**
     * Journey screens have no quest option list to refresh.
     */
    public void recarregarOpcoes() {
        if (corpoId != null) return;
        cena.recarregarOpcoes();
    }

    /**
     * Minimum UI width and height used by ScaledScreen scaling.
     */
    @Override
    protected int getMinGuiWidth() {
        return 400;
    }

    @Override
    protected int getMinGuiHeight() {
        return 250;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Text typed so far is carried from the old box into the new one, so running init again
        // keeps the player's input.
        String digitado = peso == null ? "" : peso.m_94155_();
        peso = new EditBox(f_96547_, 0, 0, 80, 10, Component.m_237119_());
        // Accepts at most six characters, and the filter lets only digits through, empty text
        // included.
        peso.m_94199_(6);
        peso.m_94153_(texto -> texto.matches("\\d*"));
        peso.m_94182_(false);
        peso.m_94202_(0xFFE4EDF3);
        peso.m_257771_(Component.m_237115_("dmz_conversa.peso.dica")
                .m_130948_(Style.f_131099_.m_178520_(0x6E7F8E)));
        peso.m_94144_(digitado);
        // Starts hidden, and posicionarPeso decides visibility on every frame.
        peso.f_93624_ = false;
        m_142416_(peso);

        if (!abriuSom) {
            abriuSom = true;
            som(MainSounds.UI_MENU_SWITCH.get(), 1.15F, 0.55F);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Lets the weight box update on each tick.
        if (peso != null) peso.m_94120_();
    }

    @Override
    public void m_88315_(@NonNull GuiGraphics gg, int mx, int my, float parcial) {
        long agora = System.nanoTime();
        // Frame time in seconds, capped at 0.25 so a long stall does not jump the animations. A
        // one-second hitch advances the scene by only 0.25.
        float dt = ultimoNs == 0 ? 0F : Math.min(0.25F, (agora - ultimoNs) / 1_000_000_000F);
        ultimoNs = agora;

        cena.passar(dt);

        // Raw mouse coordinates are converted to UI space before hit testing and before aiming the
        // model's gaze.
        double umx = toUiX(mx);
        double umy = toUiY(my);
        ConversaPintor.Quadro q = cena.quadro(getUiWidth(), getUiHeight());

        boolean mouseMoveu = umx != ultimoMx || umy != ultimoMy;
        ultimoMx = umx;
        ultimoMy = umy;
        // The scene gets the card under the cursor together with whether the pointer moved since
        // the last frame.
        cena.sobre(cena.cartaoEm(umx, umy), mouseMoveu);
        // Set before drawing so the painter knows a model exists. modelo clears it if rendering
        // the entity throws.
        q.comModelo = entidade() != null;

        beginUiScale(gg);
        pena.g = gg;

        // Background first, then the 3D model, then a pose pushed 200 units forward so the
        // foreground, the weight box and the widgets draw over the model.
        ConversaPintor.fundo(pena, q);
        modelo(gg, q, umx, umy);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(0, 0, 200);
        ConversaPintor.frente(pena, q);
        posicionarPeso(q);
        // Widgets receive rounded UI coordinates, because the UI scale is already active on the
        // pose.
        super.m_88315_(gg, (int) Math.round(umx), (int) Math.round(umy), parcial);
        gg.m_280168_().m_85849_();
        endUiScale(gg);
    }

    /**
     * Draws the entity inside the portrait frame, inset by 3 on each side. While the entry
     * animation runs the frame slides left: entrada 0 shifts it by -14 and entrada 1 by 0.
     */
    private void modelo(GuiGraphics gg, ConversaPintor.Quadro q,
                        double umx, double umy) {
        ConversaLayout L = q.l;
        LivingEntity alvo = entidade();
        if (L == null || !L.comRetrato || alvo == null) return;
        // Entities with a negative id have this field set from FightClock.now() on every frame.
        if (alvo.m_19879_() < 0) {
            alvo.f_19797_ = (int) FightClock.now();
        }
        ConversaLayout.Ret ret = L.retrato;
        float andando = -(1F - q.entrada) * 14F;
        float x0 = ret.x() + 3 + andando;
        float y0 = ret.y() + 3;
        float x1 = ret.direita() - 3 + andando;
        float y1 = ret.baixo() - 3;
        float h = y1 - y0;

        // Scales the model so its height covers 115% of the frame, with a model height below 0.5
        // treated as 0.5 and a scale of at least 8. A 100-high frame and a 2-high model give
        // round(57.5) = 58.
        int escala = Math.max(8, Math.round(h * 1.15F / Math.max(0.5F, MissoesRetratos.alturaModelo(alvo))));
        int centroX = Math.round((x0 + x1) / 2F);
        // The reference point sits 30% down the frame, and the drawn position moves further by the
        // eye offset times the scale. The gaze follows the mouse relative to the unshifted point.
        int peDefasado = Math.round(y0 + h * 0.30F);
        int peMot = Math.round(peDefasado + MissoesRetratos.olhosRetrato(alvo) * escala);

        EntityRenderDispatcher renderer = Minecraft.m_91087_().m_91290_();
        Entity camera = renderer.f_114359_;
        gg.m_280262_();
        // Clips the model to the frame in screen coordinates.
        gg.m_280588_(toScreenCoord(x0), toScreenCoord(y0), toScreenCoord(x1), toScreenCoord(y1));
        try {
            // Sem câmera durante o desenho do retrato; restaurada no finally
            renderer.f_114359_ = null;
            InventoryScreen.m_274545_(gg, centroX, peMot, escala,
                    (float) (centroX - umx), (float) (peDefasado - umy), alvo);
        } catch (RuntimeException emu) {
            q.comModelo = false;
        } finally {
            renderer.f_114359_ = camera;
            gg.m_280262_();
            gg.m_280618_();
        }
    }

    /**
     * Journey screens get their body from MissoesRetratos. Otherwise the entity is looked up by id
     * in the client level and returned only if it is a LivingEntity that passes m_6084_.
     */
    private LivingEntity entidade() {
        Minecraft mc = Minecraft.m_91087_();
        if (corpoId != null) return MissoesRetratos.corpo(corpoId);
        if (mc.f_91073_ == null || entityId < 0) return null;
        return mc.f_91073_.m_6815_(entityId) instanceof LivingEntity living && living.m_6084_()
                ? living : null;
    }

    /**
     * Shows the weight box only while the scene is in its weight state, a weight card index exists
     * and a layout is present. It is centred vertically on that card, inset 10 on each side of the
     * column, and focus is pulled to it.
     */
    private void posicionarPeso(ConversaPintor.Quadro q) {
        if (peso == null) return;
        boolean visivel = cena.noPeso() && q.entradaPeso >= 0 && q.l != null;
        peso.f_93624_ = visivel;
        if (!visivel) return;

        float yCarta = q.l.topoCartao(q.entradaPeso, q.rolagem);
        peso.m_252865_(Math.round(q.l.coluna.x() + 10F));
        peso.m_253211_(Math.round(yCarta + (q.l.cardH - 8) / 2F));
        peso.m_93674_(Math.round(q.l.coluna.w() - 20F));
        if (m_7222_() != peso) m_7522_(peso);
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {

        // Raw GLFW 256 (Escape) always goes to the default handling, even while typing.
        if (tecla == 256) return super.m_7933_(tecla, scan, mods);

        // While the weight box is visible and focused, Enter and keypad Enter (257, 335) submit
        // the weight. Up, Down and Tab (265, 264, 258) still navigate, and every other key goes to
        // the box.
        boolean digitando = peso != null && peso.f_93624_ && peso.m_93696_();
        if (digitando && (tecla == 257 || tecla == 335)) {
            executar(confirmarPeso());
            return true;
        }
        if (digitando && (tecla != 265 && tecla != 264 && tecla != 258)) {
            return super.m_7933_(tecla, scan, mods);
        }
        // Maps 1-9 on the main row or the keypad to option numbers 1-9, so keypad 3 becomes 3 and
        // any other key becomes 0.
        int numero = tecla >= GLFW.GLFW_KEY_1 && tecla <= GLFW.GLFW_KEY_9
                ? tecla - GLFW.GLFW_KEY_0
                : tecla >= GLFW.GLFW_KEY_KP_1 && tecla <= GLFW.GLFW_KEY_KP_9
                ? tecla - GLFW.GLFW_KEY_KP_1 + 1 : 0;
        if (numero > 0) {
            executar(cena.tecla(numero));
            return true;
        }
        switch (tecla) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> executar(cena.avancar());
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // The click sound plays only when the scene actually stepped back.
                if (cena.voltar()) som(MainSounds.PIP_MENU.get(), 0.9F, 0.5F);
            }
            case GLFW.GLFW_KEY_UP -> cena.mover(-1);
            case GLFW.GLFW_KEY_DOWN -> cena.mover(1);
            // Shift+Tab moves backwards.
            case GLFW.GLFW_KEY_TAB -> cena.mover((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
            // Page Up scrolls the speech by +1 and Page Down by -1.
            case GLFW.GLFW_KEY_PAGE_UP -> cena.rolarFala(1);
            case GLFW.GLFW_KEY_PAGE_DOWN -> cena.rolarFala(-1);
            // Unhandled keys fall back to the default handling, and the keys handled above always
            // report consumed.
            default -> {
                return super.m_7933_(tecla, scan, mods);
            }
        }
        return true;
    }

    /**
     * Chooses the first option on the current node whose action is NPC_PESO, and returns null if
     * there is none or no node.
     */
    private ConversaModelo.Acao confirmarPeso() {
        if (cena.no == null) return null;
        for (int i = 0; i < cena.no.opcoes.size(); i++) {
            if (cena.no.opcoes.get(i).acao().faz() == ConversaModelo.Faz.NPC_PESO) return cena.escolher(i);
        }
        return null;
    }

    /**
     * A null action from the scene is ignored. The quest and NPC actions each send their packet
     * before closing.
     */
    private void executar(ConversaModelo.Acao acao) {
        if (acao == null) return;
        Minecraft mc = Minecraft.m_91087_();
        switch (acao.faz()) {
            case FECHAR -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                m_7379_();
            }
            case MISSAO_ACEITAR -> {
                NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START,
                        acao.a(), ""));
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
                }
                m_7379_();
            }
            case MISSAO_ENTREGAR -> {
                NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.TURN_IN,
                        acao.a(), acao.b()));
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_216990_(MainSounds.UI_MENU_SWITCH.get());
                }
                m_7379_();
            }
            case NPC -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                // The three-argument packet is used only when the action carries a non-zero value.
                NetworkHandler.sendToServer(acao.v() != 0
                        ? new NPCActionC2S(acao.a(), acao.n(), acao.v())
                        : new NPCActionC2S(acao.a(), acao.n()));
                m_7379_();
            }
            case NPC_PESO -> {
                // The weight text is parsed by ConversaRoteiro.peso. A result of 0 or less plays a
                // short sound and keeps the screen open so the player can correct it.
                int peso = ConversaRoteiro.peso(this.peso == null ? "" : this.peso.m_94155_());
                if (peso <= 0) {
                    som(SoundEvents.f_12490_.m_203334_(), 0.6F, 0.35F);
                    return;
                }
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                NetworkHandler.sendToServer(new NPCActionC2S(acao.a(), acao.n(), peso));
                m_7379_();
            }
            case TELA_HABILIDADES -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                // Masters handled by EnsinamentosDoMestre close this screen before their own view
                // opens. The rest get MastersSkillsScreen with the current entity.
                if (EnsinamentosDoMestre.abreEnsinamentos(npcId)) {
                    m_7379_();
                    EnsinamentosDoMestre.abrir(npcId);
                    return;
                }
                mc.m_91152_(new MastersSkillsScreen(npcId, entidade()));
            }
            case TELA_MINIGAME -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                abrirMinigame(acao.a());
            }
            case TELA_ESTUDIO -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                // The studio opens only when the player's stats are available.
                StatsData data = estatisticas();
                if (data != null) {
                    mc.m_91152_(EstudioTela.abrir(null, data.getCharacter()));
                }
            }
            case ULTIMATE -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                new UltimateChallenge().start();
            }
            case ESCOLHA -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                // Sends the answer and forgets the stored choice, but stays open, because the
                // server reports the close through escolhaFechou.
                SagaMotorRede.enviarServidor(new SagaMotorC2S((byte) 1, acao.n(), acao.v()));
                guardada = null;
            }
            case EXTRA -> {
                som(MainSounds.PIP_MENU.get(), 1F, 0.6F);
                // Closes only when the extra's handler returns true.
                if (ConversaExtras.escolher(acao.a(), npcId, entityId, acao.b())) m_7379_();
            }
            default -> {
            }
        }
    }

    /**
     * Unknown minigame names do nothing.
     */
    private void abrirMinigame(String tipo) {
        Minecraft mc = Minecraft.m_91087_();
        switch (tipo) {
            case "rhythm" -> mc.m_91152_(new RythmGameScreen());
            case "control" -> mc.m_91152_(new ControlGameScreen());
            case "memory" -> mc.m_91152_(new MemoryGameScreen());
            case "precision" -> mc.m_91152_(new PrecisionGameScreen());
            case "gravity" -> mc.m_91152_(new GravityGameScreen());
            default -> {
            }
        }
    }

    private void som(SoundEvent evento, float volume, float tom) {
        // Sounds are skipped for a null event or when the config turns sounds off.
        if (evento == null || !ConversaConfig.sons()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(evento, volume, tom));
    }

    /**
     * Player stats, or null when there is no player or capability.
     */
    static StatsData estatisticas() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        return jogador == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        double umx = toUiX(mx);
        double umy = toUiY(my);
        ConversaPintor.Quadro q = cena.q;
        // A click on the visible weight box goes to the widget first, before any card hit test.
        if (peso != null && peso.f_93624_ && peso.m_5953_(umx, umy)) {
            return super.m_6375_(mx, my, botao);
        }

        if (botao == 0 && q.l != null) {
            // The card scrollbar counts only when there are more cards than fit, and its band sits
            // 3 units right of the column. The sheet scrollbar needs content taller than the sheet
            // minus 40, and its band sits 4 units inside. A hit starts the drag and jumps straight
            // to the click position.
            if (q.n > q.l.cartoesVisiveis && naBarra(q.l.coluna, umx, umy, 3)) {
                arrasto = 1;
                return arrastar(umy);
            }
            if (q.comFolha && q.folhaConteudo > q.l.folha.h() - 40 && naBarra(q.l.folha, umx, umy, -4)) {
                arrasto = 2;
                return arrastar(umy);
            }
        }
        if (botao == 0) {
            // Then a card click picks that option, and a click in the speech box advances.
            int cartao = cena.cartaoEm(umx, umy);
            if (cartao >= 0) {
                executar(cena.escolher(cartao));
                return true;
            }
            if (q.l != null && q.l.caixa.contem(umx, umy)) {
                executar(cena.avancar());
                return true;
            }
        }
        return super.m_6375_(mx, my, botao);
    }

    /**
     * Hit band 6 units wide around the panel's right edge plus the offset, from -2 to +4, for the
     * panel's full height. With right edge 300 and offset 3 it covers x 301 to 307. An empty panel
     * never hits.
     */
    private static boolean naBarra(ConversaLayout.Ret painel, double umx, double umy, float aDireita) {
        return !painel.vazio()
                && umx >= painel.direita() + aDireita - 2 && umx <= painel.direita() + aDireita + 4
                && umy >= painel.y() && umy < painel.baixo();
    }

    /**
     * Turns the mouse y into a fraction of the dragged panel's height, with the height floored at
     * 1 to avoid dividing by zero. With y 150, panel top 100 and height 200 the fraction is 0.25;
     * it is not clamped here.
     */
    private boolean arrastar(double umy) {
        ConversaLayout L = cena.q.l;
        if (L == null || arrasto == 0) return false;
        ConversaLayout.Ret painel = arrasto == 1 ? L.coluna : L.folha;
        float fracao = (float) ((umy - painel.y()) / Math.max(1, painel.h()));
        if (arrasto == 1) cena.arrastarCartoes(fracao);
        else cena.arrastarFolha(fracao);
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int botao, double dx, double dy) {
        // While a drag is active every motion event is consumed by it.
        if (arrastar(toUiY(my))) return true;
        return super.m_7979_(mx, my, botao, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // Releasing the button ends any drag and consumes the event.
        if (arrasto != 0) {
            arrasto = 0;
            return true;
        }
        return super.m_6348_(mx, my, botao);
    }

    /**
     * The wheel scrolls whichever region holds the cursor, checked in the order card column, sheet
     * (only if not empty), speech box.
     */
    @Override
    public boolean m_6050_(double mx, double my, double rolagem) {
        double umx = toUiX(mx);
        double umy = toUiY(my);
        ConversaLayout L = cena.q.l;
        if (L != null) {
            if (L.coluna.contem(umx, umy)) {
                cena.rolarCartoes(rolagem);
                return true;
            }
            if (!L.folha.vazio() && L.folha.contem(umx, umy)) {
                cena.rolarFolha(rolagem);
                return true;
            }
            if (L.caixa.contem(umx, umy)) {
                cena.rolarFala(rolagem);
                return true;
            }
        }
        return super.m_6050_(mx, my, rolagem);
    }

    @Override
    public void m_7379_() {
        // Guarda a escolha aberta para reabrir a conversa no mesmo ponto
        if (corpoId == null && !cena.esperandoEscolha()
                && cena.no != null && "escolha".equals(cena.no.id)) {
            guardada = cena.escolhaAtual();
        }
        super.m_7379_();
    }

    /**
     * Bridge the scene uses for translations, text widths, extra options, a snapshot of player
     * state and quest sheets.
     */
    private final class MundoJogo implements ConversaCena.Mundo {

        public String traduzir(String chave, Object... args) {
            return Component.m_237110_(chave, args).getString();
        }

        public boolean existe(String chave) {
            return I18n.m_118936_(chave);
        }

        public float largura(String texto) {
            return pena.largura(texto);
        }

        public List<ConversaModelo.Opcao> extras(String npcId, int entityId, boolean mestre) {
            return ConversaExtras.opcoes(npcId, entityId, mestre);
        }

        public ConversaRoteiro.Estado estado() {
            ConversaRoteiro.Estado e = new ConversaRoteiro.Estado();
            Minecraft mc = Minecraft.m_91087_();
            StatsData data = estatisticas();

            // The first minigame whose configured master name equals npcId, ignoring case, is
            // recorded. Settings that throw are skipped.
            for (String nome : ConversaRoteiro.MINIGAMES) {
                try {
                    if (ConfigManager.getTrainingConfig()
                            .getSettings(nome).getMasterName().equalsIgnoreCase(npcId)) { e.minigame = nome; break; }
                } catch (RuntimeException ignorado) {
                }
            }

            // Without stats or a player only the minigame field is filled.
            if (data == null || mc.f_91074_ == null) return e;
            // All player fields sit in one try, so an exception leaves that field and every later
            // one at its default.
            try {
                e.alinhamento = data.getResources().getAlignment();
                e.potencial = data.getSkills().getSkillLevel("potentialunlock");
                e.majin = data.getEffects().hasEffect("majin");
                RaceCharacterConfig raca = ConfigManager.getRaceCharacter(data.getCharacter().getRace());
                e.racaComCauda = raca != null && raca.getHasSaiyanTail();
                e.temCauda = data.getCharacter().isHasSaiyanTail();
                RaceCharacterConfig racaNome = ConfigManager.getRaceCharacter(data.getCharacter().getRaceName());
                e.geroElegivel = racaNome != null && racaNome.getFormSkillTpCosts("androidforms").length > 0;
                e.podeCabelo = HairManager.canUseHair(data.getCharacter());
                e.naSalaDoTempo = mc.f_91074_.m_9236_().m_46472_().equals(HTCDimension.HTC_KEY);
                e.temNuvem = mc.f_91074_.m_150109_().m_36063_(new ItemStack(MainItems.NUBE_ITEM.get()))
                        || mc.f_91074_.m_150109_().m_36063_(new ItemStack(MainItems.NUBE_NEGRA_ITEM.get()));
                e.senzuEmEspera = data.getCooldowns().hasCooldown("SenzuKarin");
                // The cooldown is divided by 20 to give seconds, so 300 gives 15.
                e.reviverSegundos = data.getCooldowns().hasCooldown("Revive")
                        ? (int) (data.getCooldowns().getCooldown("Revive") / 20F) : 0;
                e.dendeReset = ConfigManager.getServerConfig().getGameplay().isDendeProgressResetEnabled();
                e.daimaLiberada = data.getPlayerQuestData().getRewardChoices().completedQuests()
                        .contains("daima_saga:3");
            } catch (RuntimeException ignorado) {
            }
            return e;
        }

        public ConversaModelo.Folha folha(String id, ConversaModelo.Tipo estado) {
            Quest mission = QuestRegistry.getClientQuest(id);
            if (mission == null) return null;
            ConversaModelo.Folha folha = new ConversaModelo.Folha();
            folha.questId = id;
            folha.estado = estado;
            folha.titulo = Component.m_237115_(mission.getTitle()).getString();
            folha.descricao = Component.m_237115_(mission.getDescription()).getString();
            PlayerQuestData pmd = dadosMissao();
            List<QuestObjective> objetivos = mission.getObjectives();
            if (objetivos != null) {
                for (int i = 0; i < objetivos.size(); i++) {
                    QuestObjective objetivo = objetivos.get(i);
                    int pedido = Math.max(0, objetivo.getRequired());
                    // Offers always show 0. Deliveries without player data show the full
                    // requirement, and everything else shows saved progress or 0.
                    int atual = estado == ConversaModelo.Tipo.MISSAO ? 0
                            : estado == ConversaModelo.Tipo.ENTREGA && pmd == null ? pedido
                            : pmd == null ? 0 : pmd.getObjectiveProgress(id, i);
                    folha.objetivo(QuestTextFormatter.describeObjective(objetivo).getString(), atual, pedido);
                }
            }
            // Without player data the difficulty is NORMAL and rewards use that difficulty's
            // default multiplier.
            Difficulty dificuldade = pmd != null
                    ? pmd.getDifficulty() : Difficulty.NORMAL;
            boolean porDificuldade = QuestTextFormatter.hasRewardTiers(mission.getRewards());
            for (QuestTextFormatter.RewardGroup grupo : QuestTextFormatter
                    .groupRewardsByDifficulty(mission.getRewards(), false)) {
                // Groups that exclude the player's difficulty are marked locked, and header rows
                // are added only when the quest has tiered rewards.
                boolean bloqueada = !grupo.difficulties().contains(dificuldade);
                if (porDificuldade) {
                    folha.recompensa(QuestTextFormatter
                            .describeRewardDifficulties(grupo.difficulties()).getString(), true, bloqueada);
                }
                for (QuestReward recompensa : grupo.rewards()) {
                    float multi = pmd != null ? pmd.rewardMultiplierFor(recompensa) : dificuldade.questRewardMultiplier();
                    folha.recompensa(recompensa.getDescription(multi).getString(), false, bloqueada);
                }
            }
            return folha;
        }

    }

    /**
     * Draws for ConversaPintor with vanilla GuiGraphics, caching Components, char sequences and
     * widths per string. g must be set before each frame's drawing.
     */
    private static final class PenaJogo implements ConversaPintor.Pena {

        GuiGraphics g;

        private final Map<String, Component> textos = new HashMap<>();
        private final Map<String, FormattedCharSequence> sequencias = new HashMap<>();
        private final Map<String, Float> larguras = new HashMap<>();
        private final Datilo datilo = new Datilo();
        private Style estilo;

        private Component comp(String texto) {
            Style alvo = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
            // All three caches are cleared when the menu font changes, and again once more than
            // 600 texts are cached, to cap memory.
            if (!alvo.equals(estilo)) {
                estilo = alvo;
                textos.clear();
                sequencias.clear();
                larguras.clear();
            }
            if (textos.size() > 600) {
                textos.clear();
                sequencias.clear();
                larguras.clear();
            }
            Component pronto = textos.get(texto);
            if (pronto == null) {
                pronto = Component.m_237113_(texto).m_130948_(alvo);
                textos.put(texto, pronto);
            }
            return pronto;
        }

        public void quad(float x0, float y0, float x1, float y1, float x2, float y2,
                         float x3, float y3, int c0, int c1, int c2, int c3) {
            VertexConsumer buffer = g.m_280091_().m_6299_(RenderType.m_285907_());
            Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
            // Sinal da área decide a ordem dos vértices
            float soma = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1)
                    + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
            if (soma >= 0F) {
                ponto(buffer, pose, x0, y0, c0);
                ponto(buffer, pose, x3, y3, c3);
                ponto(buffer, pose, x2, y2, c2);
                ponto(buffer, pose, x1, y1, c1);
            } else {
                ponto(buffer, pose, x0, y0, c0);
                ponto(buffer, pose, x1, y1, c1);
                ponto(buffer, pose, x2, y2, c2);
                ponto(buffer, pose, x3, y3, c3);
            }
        }

        /**
         * Unpacks ARGB, so 0x80FF0000 gives red 255, green 0, blue 0, alpha 128.
         */
        private static void ponto(VertexConsumer buffer, Matrix4f pose,
                                  float x, float y, int cor) {
            buffer.m_252986_(pose, x, y, 0)
                    .m_6122_((cor >> 16) & 0xFF, (cor >> 8) & 0xFF, cor & 0xFF, (cor >>> 24) & 0xFF)
                    .m_5752_();
        }

        /**
         * Widths are measured with the styled Component and cached. Null or empty text is 0.
         */
        public float largura(String texto) {
            if (texto == null || texto.isEmpty()) return 0F;
            Float pronta = larguras.get(texto);
            if (pronta == null) {
                pronta = (float) Minecraft.m_91087_().f_91062_.m_92852_(comp(texto));
                larguras.put(texto, pronta);
            }
            return pronta;
        }

        /**
         * Translates to (x, y) but snaps the resulting screen position to the physical pixel grid.
         * The window factor from m_85449_ is at least 1, and a near-zero scale skips the
         * correction. With scale 1, x 10.3 and factor 2 it rounds 20.6 to 21, giving 10.5, so it
         * translates by 10.5.
         */
        private void pixel(float x, float y) {
            Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
            float sX = pose.m00(), sY = pose.m11();
            float eX = sX * x + pose.m30();
            float eY = sY * y + pose.m31();
            double fatorJanela = Math.max(1.0, Minecraft.m_91087_().m_91268_().m_85449_());
            float petoX = (float) (Math.round(eX * fatorJanela) / fatorJanela);
            float petoY = (float) (Math.round(eY * fatorJanela) / fatorJanela);
            g.m_280168_().m_252880_(x + (Math.abs(sX) > 1e-6F ? (petoX - eX) / sX : 0F),
                    y + (Math.abs(sY) > 1e-6F ? (petoY - eY) / sY : 0F), 0F);
        }

        public void texto(String texto, float x, float y, float escala, int cor, boolean sombra) {
            // Text with alpha below 8 is skipped, as it would barely show. The pose is always
            // popped, even if drawing throws.
            if (texto == null || texto.isEmpty() || cor >>> 24 < 8) return;
            g.m_280168_().m_85836_();
            try {
                pixel(x, y);
                g.m_280168_().m_85841_(escala, escala, 1F);
                g.m_280614_(Minecraft.m_91087_().f_91062_, comp(texto), 0, 0, cor, sombra);
            } finally {
                g.m_280168_().m_85849_();
            }
        }

        /**
         * Draws only the first letras code points through the shared Datilo, so calls must not
         * nest. Sequences are cached per string.
         */
        public void textoParcial(String texto, int letras, float x, float y, float escala, int cor, boolean sombra) {
            if (texto == null || texto.isEmpty() || letras <= 0 || cor >>> 24 < 8) return;
            FormattedCharSequence completo = sequencias.get(texto);
            if (completo == null) {
                completo = comp(texto).m_7532_();
                sequencias.put(texto, completo);
            }
            datilo.fonte = completo;
            datilo.limite = letras;
            g.m_280168_().m_85836_();
            try {
                pixel(x, y);
                g.m_280168_().m_85841_(escala, escala, 1F);
                g.m_280649_(Minecraft.m_91087_().f_91062_, datilo, 0, 0, cor, sombra);
            } finally {
                g.m_280168_().m_85849_();
            }
        }

        /**
         * Clips using only the pose's scale and translation, rounding each corner.
         */
        public void recorte(float x1, float y1, float x2, float y2) {
            Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
            float sX = pose.m00(), sY = pose.m11();
            g.m_280262_();
            g.m_280588_(Math.round(sX * x1 + pose.m30()), Math.round(sY * y1 + pose.m31()),
                    Math.round(sX * x2 + pose.m30()), Math.round(sY * y2 + pose.m31()));
        }

        public void semRecorte() {
            g.m_280262_();
            g.m_280618_();
        }
    }

    /**
     * Wraps a sequence so it emits at most limite code points. Each m_13731_ pass resets the
     * count, and m_6411_ returns false once it runs out, which stops the walk. A limit of 3 over
     * "Hello" yields "Hel".
     */
    private static final class Datilo implements FormattedCharSequence,
            FormattedCharSink {

        FormattedCharSequence fonte;
        FormattedCharSink alvo;
        int limite;
        int resto;

        public boolean m_13731_(@NonNull FormattedCharSink destino) {
            alvo = destino;
            resto = limite;
            return fonte.m_13731_(this);
        }

        public boolean m_6411_(int indice, @NonNull Style estilo, int codepoint) {
            if (resto <= 0) return false;
            resto--;
            return alvo.m_6411_(indice, estilo, codepoint);
        }
    }

}
