package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.cena.CenaPatamar2Catalogo;
import com.dragonminez.champions.divino.visual.cena.CenaPatamarCatalogo;
import com.dragonminez.champions.divino.visual.marca.CorpoHdCamada;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Aquecimento da cutscene de transformacao: antes do corte, prepara a camada HD da raca da forma
 * alvo e desenha um corpo de duble alguns quadros, recuado e reduzido na frente da camera.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoAquecer {

    /** Quadros de desenho mudo depois da camada HD. */
    static final int QUADROS_MUDOS = 3;
    /** Passo em que o aquecimento comeca. */
    static final int ESPERA = 0;
    /** Recuo do corpo ao longo do olhar da camera. */
    static final double ATRAS = 48.0;
    /** Escala do corpo desenhado. */
    static final float ESCALA = 0.02f;
    /** Distancia ao quadrado alem da qual sessoes de outros jogadores nao sao aquecidas. */
    static final double LONGE2 = 4096.0;

    private TransformacaoAquecer() {
    }

    private static final class Aq {
        final TransformacaoDuble.Corpo corpo;
        final RacaDivina raca;
        final AbstractClientPlayer ator;
        int passo;

        Aq(TransformacaoDuble.Corpo corpo, RacaDivina raca, AbstractClientPlayer ator) {
            this.corpo = corpo;
            this.raca = raca;
            this.ator = ator;
        }
    }

    // Aquecimentos em andamento, por id de sessao.
    private static final Map<Long, Aq> ATIVOS = new HashMap<>();
    // Sessoes ja avaliadas, com o resultado da avaliacao.
    private static final Map<Long, Boolean> AVALIADAS = new HashMap<>();
    private static final Vector3f OLHAR = new Vector3f();
    /** Aquecimentos concluidos. */
    private static int feitos;

    /**
     * Raca divina da forma alvo nos catalogos, ou null quando nao ha raca para essa forma.
     */
    public static RacaDivina racaDoAlvo(String raca, String grupo, String forma, boolean pilha) {
        // A stacked form or an empty group or form never gets a race.
        if (pilha || grupo == null || forma == null || grupo.isEmpty() || forma.isEmpty()) {
            return null;
        }
        RacaDivina r = CenaPatamarCatalogo.racaDaForma(raca, grupo, forma);
        if (r != null) {
            return r;
        }
        FormaII f2 = CenaPatamar2Catalogo.forma(raca, grupo, forma);
        return f2 == null ? null : f2.raca;
    }

    /** Nome da etapa correspondente ao passo. */
    public static String etapa(int passo) {
        // With ESPERA 0 and QUADROS_MUDOS 3: negative steps give espera, 0 gives camada_hd, 1 to 3
        // give desenho_mudo, and 4 or more give fim.
        return passo < ESPERA ? "espera" : passo == 0 ? "camada_hd" : passo <= QUADROS_MUDOS ? "desenho_mudo" : "fim";
    }

    public static int feitos() {
        return feitos;
    }

    // Avalia a sessao uma vez e, se houver raca para a forma alvo, monta o corpo do aquecimento.
    static void pedir(TransformacaoClient.Sessao sessao, Entity entity) {
        // Each session id is evaluated once until soltar or limpar clears the mark.
        if (AVALIADAS.containsKey(sessao.id)) {
            return;
        }
        if (!(entity instanceof AbstractClientPlayer ator)) {
            AVALIADAS.put(sessao.id, Boolean.FALSE);
            return;
        }
        TransformacaoDuble.Corpo corpo = null;
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, entity)
                    .orElse(null);
            // Returns without marking the session, so the next call tries again.
            if (dados == null) {
                // Stats ainda nao sincronizadas: nao conclui, tenta de novo na proxima chamada.
                return;
            }
            // Marked false before the checks, so every early return below leaves the session
            // evaluated without a warm-up.
            AVALIADAS.put(sessao.id, Boolean.FALSE);
            if (sessao.revelado && sessao.formaNoCorpo(entity)
                    && !TransformacaoDuble.substitui(sessao, 1f)) {
                return;
            }
            RacaDivina raca = racaDoAlvo(dados.getCharacter().getRaceName(), sessao.grupoAlvo, sessao.formaAlvo,
                    sessao.pilha);
            Minecraft mc = Minecraft.m_91087_();
            ClientLevel level = mc.f_91073_;
            if (raca == null || level == null) {
                return;
            }
            // LONGE2 is a squared distance: 4096 means 64 units from the camera. The session owner
            // is always warmed up.
            if (!sessao.dono
                    && mc.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_()) > LONGE2) {
                return;
            }
            CompoundTag aparencia = CharacterSlotSummaries.appearance(dados);
            // Name-based UUID, so the same entity and session id always give the same profile id.
            UUID id = UUID.nameUUIDFromBytes(
                    ("dragonminez-tf-aquecer:" + entity.m_20148_() + ":" + sessao.id)
                            .getBytes(StandardCharsets.UTF_8));
            corpo = ClientOnlyEntityIds.assign(new TransformacaoDuble.Corpo(level,
                    new GameProfile(id, ator.m_36316_().getName()), ator));
            // When the appearance cannot be applied, the body is released and the session stays
            // false.
            if (!corpo.aplicar(aparencia, sessao.grupoAlvo, sessao.formaAlvo, false)) {
                corpo.soltar();
                return;
            }
            corpo.aura(0f, 0.2f, false);
            ATIVOS.put(sessao.id, new Aq(corpo, raca, ator));
            // TRUE only once the body is registered in ATIVOS.
            AVALIADAS.put(sessao.id, Boolean.TRUE);
        } catch (RuntimeException | LinkageError t) {
            // Falha no aquecimento nao derruba a cena: marca como avaliada e registra.
            AVALIADAS.put(sessao.id, Boolean.FALSE);
            LogUtil.error(Env.CLIENT, "Transformation cutscene warm-up failed: {}", t.toString());
            if (corpo != null && !ATIVOS.containsKey(sessao.id)) {
                corpo.soltar();
            }
        }
    }

    static void soltar(TransformacaoClient.Sessao sessao) {
        // Clearing the mark lets the same session id be requested again.
        AVALIADAS.remove(sessao.id);
        Aq aq = ATIVOS.remove(sessao.id);
        if (aq != null) {
            aq.corpo.soltar();
        }
    }

    static void limpar() {
        for (Aq aq : ATIVOS.values()) {
            aq.corpo.soltar();
        }
        ATIVOS.clear();
        AVALIADAS.clear();
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        if (ATIVOS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Removal waits until after the loop so the map is not changed during iteration. Only one
        // finished entry leaves per frame. Any other finished entry leaves on a later frame, since
        // its step keeps growing.
        Long fim = null;
        for (Map.Entry<Long, Aq> e : ATIVOS.entrySet()) {
            Aq aq = e.getValue();
            // Advances once per frame: the HD layer at ESPERA, then the silent draws, then one
            // more frame to finish.
            int passo = aq.passo++;
            if (passo < ESPERA) {
                continue;
            }
            try {
                if (passo == ESPERA) {
                    CorpoHdCamada.raca(aq.raca);
                } else if (passo <= QUADROS_MUDOS) {
                    desenharMudo(mc, aq, event);
                } else {
                    fim = e.getKey();
                }
            } catch (RuntimeException | LinkageError t) {
                // A failure ends the warm-up the same way, so it is released and counted in feitos
                // too.
                fim = e.getKey();
                LogUtil.error(Env.CLIENT, "Transformation cutscene warm-up failed: {}", t.toString());
            }
        }
        if (fim != null) {
            Aq pronto = ATIVOS.remove(fim);
            if (pronto != null) {
                pronto.corpo.soltar();
                feitos++;
            }
        }
    }

    // Desenha o corpo congelado na pose do ator, recuado ATRAS ao longo do olhar e reduzido por ESCALA.
    private static void desenharMudo(Minecraft mc, Aq aq, RenderLevelStageEvent event) {
        Entity ator = aq.ator;
        // The step has already advanced, so frames skipped here still count toward the end.
        if (ator == null || ator.m_213877_()) {
            return;
        }
        float pt = event.getPartialTick();
        Vec3 ao = ator.m_20318_(pt);
        TransformacaoDuble.Corpo corpo = aq.corpo;
        float yaw = ator.m_146908_();
        // Congela o corpo na posicao e no yaw do ator, parado e sem animacao de passos.
        corpo.m_6034_(ao.f_82479_, ao.f_82480_, ao.f_82481_);
        corpo.f_19854_ = ao.f_82479_;
        corpo.f_19855_ = ao.f_82480_;
        corpo.f_19856_ = ao.f_82481_;
        corpo.f_19790_ = ao.f_82479_;
        corpo.f_19791_ = ao.f_82480_;
        corpo.f_19792_ = ao.f_82481_;
        corpo.m_146922_(yaw);
        corpo.f_19859_ = yaw;
        corpo.f_20883_ = yaw;
        corpo.f_20884_ = yaw;
        corpo.f_20885_ = yaw;
        corpo.f_20886_ = yaw;
        corpo.m_146926_(0f);
        corpo.f_19860_ = 0f;
        corpo.m_20256_(Vec3.f_82478_);
        corpo.m_6853_(true);
        corpo.f_19797_ = ator.f_19797_;
        corpo.f_267362_.m_267771_(0f);
        // Mantem a vida cheia.
        if (corpo.m_21223_() < corpo.m_21233_()) {
            corpo.m_21153_(corpo.m_21233_());
        }
        OLHAR.set(event.getCamera().m_253058_());
        PoseStack pilha = event.getPoseStack();
        MultiBufferSource.BufferSource vertices = mc.m_91269_().m_110104_();
        pilha.m_85836_();
        try {
            // The body moves ATRAS units against the camera look vector, then is scaled by ESCALA,
            // so a 2-unit-tall body is drawn 0.04 tall.
            pilha.m_85837_(-OLHAR.x() * ATRAS, -OLHAR.y() * ATRAS, -OLHAR.z() * ATRAS);
            pilha.m_85841_(ESCALA, ESCALA, ESCALA);
            mc.m_91290_().m_114384_(corpo, 0.0, 0.0, 0.0, yaw, pt, pilha,
                    vertices, 15728880);
            vertices.m_109911_();
        } catch (RuntimeException e) {
            // The same buffer call runs on the error path before rethrowing. The finally block
            // restores the stack on every path.
            vertices.m_109911_();
            throw e;
        } finally {
            pilha.m_85849_();
        }
    }
}
