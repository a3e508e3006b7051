package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.corposdivinos.CorposDivinosConfig;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.dragonminez.champions.corposdivinos.WhisTreinoApi;
import com.dragonminez.champions.corposdivinos.WhisTreinoEventos;
import com.dragonminez.champions.corposdivinos.logica.EspelhoForca;
import com.dragonminez.champions.sintonia.licoes.Sinal;
import com.dragonminez.champions.sintonia.logica.ConterRegras;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registration on the event bus is what delivers the three Whis events below.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PonteWhisG {

    /** Fator de vida aplicado ao Whis de treino. */
    static final String TAG_VIDA_FATOR = "DmzSintoniaVidaFator";

    /** evita inundar o log com a mesma falha da API de postura. */
    private static volatile boolean avisouPostura;

    private PonteWhisG() {}

    /** Invoca o Whis de treino sem fator de vida. */
    static LivingEntity invocar(ServerPlayer aluno, double visaoVidas) {
        return invocar(aluno, visaoVidas, 1.0);
    }

    /** Invoca o Whis à frente do aluno; {@code vidaAlvo > 1} multiplica o fator de vida do espelho de força. */
    static LivingEntity invocar(ServerPlayer aluno, double visaoVidas, double vidaAlvo) {
        try {
            // Only the horizontal direction is used. Looking straight up or down leaves a
            // near-zero vector, so +Z is used instead.
            Vec3 frente = aluno.m_20154_().m_82542_(1, 0, 1);
            if (frente.m_82556_() < 1.0E-6) frente = new Vec3(0, 0, 1);
            // The Whis appears 4 blocks ahead on the horizontal plane.
            Vec3 pos = aluno.m_20182_().m_82549_(frente.m_82541_().m_82490_(4.0));
            EspelhoForca.Regras regras = null;
            double blinda = 1.0;
            // Only a finite value above 1 enlarges life. NaN, infinity or values of 1 or less
            // leave the rules null.
            if (vidaAlvo > 1.0 && Double.isFinite(vidaAlvo)) {
                EspelhoForca.Regras base = CorposDivinosConfig.espelho();
                if (base != null && base.ligado) {
                    regras = EspelhoForca.Regras.ler(base.paraJson());
                    // The rules are rebuilt from the config's JSON and then get the multiplied
                    // factor. For example, a base of 2.0 with vidaAlvo 3 gives 6.0.
                    regras.fatorVida = base.fatorVida * vidaAlvo;
                    blinda = vidaAlvo;
                }
            }
            WhisCorpoEntity whis = WhisTreinoApi.invocar(aluno.m_284548_(), pos, aluno,
                    new WhisTreinoApi.Opcoes(true, true, regras, -1.0, -1.0, -1.0));
            // Marca o Whis como treino e guarda o fator de vida aplicado.
            if (whis != null) whis.getPersistentData().m_128379_(AlvoLeitor.TAG_TREINO, true);
            // The factor is stored only when it is above 1. postura divides the health pool back
            // by it.
            if (whis != null && blinda > 1.0) whis.getPersistentData().m_128347_(TAG_VIDA_FATOR, blinda);
            return whis;
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("[V15-R sintonia] Whis de treino indisponível: {}", e.toString());
            return null;
        }
    }

    /** Encerra o Whis da lição pela API ou o remove. */
    static void encerrar(LivingEntity whis) {
        if (whis == null) return;
        try {
            // Whis bodies end through the API. Other entities, or an API failure, fall through to
            // discarding the entity if it is still alive.
            if (whis instanceof WhisCorpoEntity w) {
                WhisTreinoApi.encerrar(w);
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // cai para a remoção crua abaixo
        }
        if (whis.m_6084_()) whis.m_146870_();
    }

    /** Mantém a postura do Whis enquanto ativa; caso contrário a solta. */
    static void postura(LivingEntity whis, double pontosCheios, boolean ativa) {
        if (whis == null || !whis.m_6084_()) return;
        // Inactive or non-positive points release the posture instead of keeping it.
        if (!ativa || pontosCheios <= 0.0) {
            soltarPostura(whis);
            return;
        }
        try {
            CompoundTag persistente = whis.getPersistentData();
            // The participant tag marks entities whose posture this class set. soltarPostura
            // clears only tagged ones.
            boolean novo = !persistente.m_128471_("ChampionsPostureParticipant");
            if (novo) persistente.m_128379_("ChampionsPostureParticipant", true);
            // Recalibra o máximo na primeira vez e depois a cada 20 tiques.
            if (novo || whis.f_19797_ % 20 == 0) {
                BigDecimal basePool;
                try {
                    basePool = com.dragonminez.common.numeric.ChampionsExactHealthService
                            .maximum(whis);
                } catch (RuntimeException ignored) {
                    basePool = null;
                }
                // Without a positive exact maximum, m_21233_ is used, floored at 1.
                if (basePool == null || basePool.signum() <= 0) {
                    basePool = BigDecimal.valueOf(Math.max(1.0, whis.m_21233_()));
                }
                // The life factor is divided out, so posture follows the unenlarged pool. For
                // example, a pool of 6000 with factor 3 gives 2000.
                double blinda = persistente.m_128459_(TAG_VIDA_FATOR);
                if (blinda > 1.0 && Double.isFinite(blinda)) {
                    basePool = basePool.divide(java.math.BigDecimal.valueOf(blinda),
                            java.math.MathContext.DECIMAL64);
                }
                java.math.BigDecimal cheio = ConterRegras.posturaWhis(basePool, pontosCheios);
                // The maximum changes only when ajustarPostura agrees, the posture is not broken
                // and no protection ticks remain.
                if (ConterRegras.ajustarPostura(ChampionsPostureService.maximum(whis), cheio)
                        && !ChampionsPostureService.isBroken(whis)
                        && ChampionsPostureService.protectionTicksRemaining(whis) <= 0L) {
                    ChampionsPostureService.setMaximum(whis, cheio);
                }
            }
            ChampionsPostureService.tick(whis);
        } catch (RuntimeException | LinkageError e) {
            // Only the first failure is logged for the whole run, since the flag is static and
            // never reset.
            if (!avisouPostura) {
                avisouPostura = true;
                LogUtils.getLogger().warn("[wh1 sintonia] postura do Whis: {}", e.toString());
            }
        }
    }

    /** Remove a postura do Whis, se ela foi marcada. */
    static void soltarPostura(LivingEntity whis) {
        if (whis == null || !whis.m_6084_()) return;
        if (whis.getPersistentData().m_128471_("ChampionsPostureParticipant")) {
            try {
                ChampionsPostureService.setMaximum(whis, BigDecimal.ZERO);
            } catch (RuntimeException | LinkageError ignored) {
                // a marca é removida abaixo de qualquer modo
            }
            // The tag is removed even when setMaximum fails.
            whis.getPersistentData().m_128473_("ChampionsPostureParticipant");
        }
    }

    /** Sem efeito. */
    static void desfazerPostura(LivingEntity whis) {
    }

    /** Sem efeito. */
    static void pressao(LivingEntity whis, int magnitude) {
    }

    private static SessaoSintonia sessaoDo(ServerPlayer aluno, LivingEntity whis) {
        SessaoSintonia s = aluno == null ? null : SintoniaServico.SESSOES.get(aluno.m_20148_());
        // The comparison is by identity, so events from any Whis other than the session's are
        // ignored.
        return s != null && s.whis == whis ? s : null;
    }

    // --- eventos do Whis de treino repassados à sessão do aluno. ---

    @SubscribeEvent
    public static void alunoTocou(WhisTreinoEventos.AlunoTocouWhis evento) {
        SessaoSintonia s = sessaoDo(evento.aluno(), evento.whis());
        if (s == null) return;
        SintoniaServico.sinal(evento.aluno(), s, Sinal.ACERTO_DADO, 0);
    }

    @SubscribeEvent
    public static void whisTocou(WhisTreinoEventos.WhisTocouAluno evento) {
        SessaoSintonia s = sessaoDo(evento.aluno(), evento.whis());
        if (s == null) return;
        double fracao = s.ehProva() ? SintoniaServico.cfg().prova.golpeForteFracao
                : SintoniaServico.cfg().licoes.golpeForteFracao;
        double vidaMax;
        try {
            vidaMax = com.dragonminez.common.numeric.ChampionsExactHealthService
                    .maximum(evento.aluno()).doubleValue();
        } catch (RuntimeException | LinkageError ignored) {
            vidaMax = evento.aluno().m_21233_();
        }
        // Golpe forte: dano a partir de uma fração da vida máxima do aluno (ou vida máxima desconhecida).
        boolean forte = !(vidaMax > 0) || evento.valor() >= vidaMax * fracao;
        SintoniaServico.sinal(evento.aluno(), s, forte ? Sinal.GOLPE_FORTE_TOMADO : Sinal.ACERTO_TOMADO, 0);
    }

    @SubscribeEvent
    public static void whisDesviou(WhisTreinoEventos.WhisDesviou evento) {
        SessaoSintonia s = sessaoDo(evento.aluno(), evento.whis());
        if (s == null) return;
        // Esquiva do Whis conta como atividade, não como acerto.
        SintoniaServico.sinal(evento.aluno(), s, Sinal.ATIVIDADE, 0);
    }
}
