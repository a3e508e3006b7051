/*
 * Scores tier-two feats into a player's mastery. Forge handlers record, for each non-player
 * target, how much damage each player dealt to it, and they drop that record when the target dies;
 * logout drops the player's meter, and server stop clears everything. proeza combines the feat's
 * base points from its list position, the target read through AlvoLeitor and possibly promoted to
 * a saga target, party proximity and the player's share of damage on that target. It hands these
 * to the player's MedidorJogador, which decides the payment. Every change to the two static maps
 * happens inside a synchronized static method.
 */
package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.logica.Alvo;
import com.dragonminez.champions.sintonia.logica.MedidorJogador;
import com.dragonminez.champions.sintonia.logica.SintoniaConfig;
import com.dragonminez.champions.sintonia.servidor.AlvoLeitor;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.QuestPartyGuard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ProezasII {
    private ProezasII() {
    }

    /** PONTUACAO BASE DAS PROEZAS POR POSICAO, A MESMA TABELA DA FICHA PUBLICA. */
    public static final double[] BASE = {3, 4, 6};

    /** O RAIO DO GRUPO PADRAO. */
    public static final double RAIO_GRUPO = 32.0D;

    /**
     * Damage records whose last hit is older than this are pruned, but only when the table is
     * full.
     */
    static final long DANO_VALIDADE_MS = 60_000L;
    /**
     * The damage table tracks at most this many targets at once.
     */
    static final int DANO_MAX_ALVOS = 512;

    /**
     * One meter per player, created on the first scored feat and removed on logout or server stop.
     */
    private static final Map<UUID, MedidorJogador> MEDIDORES = new HashMap<>();
    /**
     * Damage records keyed by the target's id.
     */
    private static final Map<UUID, DanoAlvo> DANO = new HashMap<>();

    /**
     * Per-player damage against one target, the running total and the time of the last hit, which
     * is used for pruning.
     */
    static final class DanoAlvo {
        final Map<UUID, Double> por = new HashMap<>(4);
        double total;
        long ultimo;

        void somar(UUID jogador, double dano, long agora) {
            por.merge(jogador, dano, Double::sum);
            total += dano;
            ultimo = agora;
        }

        /**
         * The player's share of all recorded damage, for example 30 out of 120 gives 0.25; with no
         * damage recorded the result is NaN.
         */
        double fracao(UUID jogador) {
            return total > 0.0 ? por.getOrDefault(jogador, 0.0) / total : Double.NaN;
        }
    }

    /** REGRAS DO MEDIDOR A PARTIR DA CONFIG. */
    public static MedidorJogador.RegrasProeza regras(ConfigII cfg) {
        return new MedidorJogador.RegrasProeza(cfg.repeticao, cfg.pisoRepeticao,
                cfg.tetoPorLuta, cfg.fracaoGrupo);
    }

    /** PONTUACAO BASE DE UMA PROEZA PELA SUA POSICAO NO GRUPO; NAO CONHECIDA: 0. */
    public static double base(List<String> grupo, String proeza) {
        // Position 0 gives 3, position 1 gives 4 and position 2 gives 6; a missing feat or a later
        // position gives 0, and for duplicates indexOf takes the first position.
        if (grupo == null || proeza == null) return 0.0;
        int indice = grupo.indexOf(proeza);
        return indice < 0 || indice >= BASE.length ? 0.0 : BASE[indice];
    }

    /**
     * PONTUA UMA PROEZA DE UM JOGADOR CONTRA UM ALVO E SOMA OS PONTOS NA MAESTRIA.
     */
    public static synchronized MedidorJogador.PagamentoProeza proeza(ContextoDivino ctx,
                                                                     String proeza, UUID alvoId) {
        ServerPlayer jogador = ctx == null ? null : ctx.jogador();
        if (jogador == null) return MedidorJogador.PagamentoProeza.recusa(proeza, "sem_jogador");
        ConfigII cfg = ConfigII.servidor();
        if (!cfg.ativo) return MedidorJogador.PagamentoProeza.recusa(proeza, "desligado");
        // Feats only pay while the active tier is 2 and the player is not in training.
        if (DivinoServico.patamarAtivo(jogador.m_20148_()) != 2 || DivinoServico.emTreino(jogador)) {
            return MedidorJogador.PagamentoProeza.recusa(proeza, "fora_da_forma_ii");
        }
        // An unknown feat, or an active mechanic that is not a MecanicaDivinaII, gives a base of 0
        // and is refused.
        double base = DivinoServico.mecanicaAtiva(jogador.m_20148_())
                instanceof MecanicaDivinaII m ? base(m.proezas(), proeza) : 0.0;
        if (!(base > 0.0)) return MedidorJogador.PagamentoProeza.recusa(proeza, "proeza_desconhecida");
        long agora = DivinoServico.agora();
        Alvo alvo = null;
        // A missing or non-living target leaves alvo null, and scoring still goes on; only an
        // exception while reading the target refuses with "sem_alvo".
        LivingEntity vivo = alvoId == null ? null
                : jogador.m_284548_().m_8791_(alvoId) instanceof LivingEntity le ? le : null;
        SintoniaConfig sCfg = null;
        try {
            sCfg = Sintonia.cfg();
            alvo = vivo == null ? null : promoverSaga(jogador, vivo,
                    AlvoLeitor.ler(jogador, vivo, sCfg));
        } catch (RuntimeException | LinkageError ignorada) {
            return MedidorJogador.PagamentoProeza.recusa(proeza, "sem_alvo");
        }
        boolean grupo = emGrupo(jogador, cfg.raioGrupo);
        DanoAlvo danos = alvoId == null ? null : DANO.get(alvoId);
        // Without recorded damage on this target the fraction is NaN, and the meter receives it as
        // is.
        double fracao = danos == null ? Double.NaN : danos.fracao(jogador.m_20148_());
        // The meter is created on demand with the current time.
        MedidorJogador medidor = MEDIDORES.computeIfAbsent(jogador.m_20148_(),
                id -> new MedidorJogador(agora));
        MedidorJogador.PagamentoProeza pago = medidor.proeza(proeza, base, alvo, grupo,
                fracao, regras(cfg), sCfg, agora);
        // Refusals return here, so only counted payments add mastery or raise a notice.
        if (!pago.contou()) return pago;
        RacaDivina raca = ctx.raca();
        StatsData dados = Patamar2Servico.dados(jogador);
        // Mastery is added only when both stats and race are known.
        if (dados != null && raca != null) Patamar2Servico.somarMaestria(jogador, dados, raca, pago.pontos());
        // The notice is built only when someone listens; Locale.ROOT keeps the decimal point in
        // the two-decimal points text.
        if (Avisos.ouvindo("divino.proeza")) {
            Avisos.emitir("divino.proeza", jogador.m_20149_(),
                    jogador.m_36316_().getName(), "raca", raca == null ? "" : raca.id,
                    "proeza", proeza, "pontos", String.format(Locale.ROOT, "%.2f", pago.pontos()));
        }
        return pago;
    }

    /**
     * UM HOSTIL DE MISSAO SAGA VIRA ALVO SAGA/SUPER SO PARA QUEM PARTICIPA DA QUEST.
     */
    static Alvo promoverSaga(ServerPlayer jogador, LivingEntity alvo, Alvo base) {
        // Only a HOSTIL reading can be promoted. The target must be a quest enemy, its saga id
        // must pass MedidorJogador.sagaAlvo and the player must take part in the quest. The
        // promoted target keeps the power ratio and is keyed "missao:" plus the quest key. Any
        // failure returns the base reading unchanged.
        if (base == null || base.categoria() != Alvo.Categoria.HOSTIL) return base;
        try {
            if (!QuestPartyGuard.isQuestEnemy(alvo)) return base;
            CompoundTag dados = alvo.getPersistentData();
            if (!MedidorJogador.sagaAlvo(dados.m_128461_("dmz_saga_id"))
                    || !QuestPartyGuard.isParticipant(jogador, alvo)) return base;
            return new Alvo(Alvo.Categoria.SAGA_SUPER, base.razaoPoder(), 0,
                    "missao:" + dados.m_128461_("dmz_quest_key"));
        } catch (RuntimeException | LinkageError ignorada) {
            return base;
        }
    }

    /**
     * O GRUPO POR ALCANCE: ALGUM OUTRO MEMBRO DA PARTY, VIVO, FORA DO ESPECTADOR,
     * NA MESMA DIMENSAO E A ATE O TANTO DE BLOCOS.
     */
    static boolean emGrupo(ServerPlayer jogador, double alcance) {
        // A failing party lookup counts as not being in a group.
        try {
            for (ServerPlayer membro : PartyManager.getAllPartyMembers(jogador)) {
                if (membro == jogador || !membro.m_6084_() || membro.m_5833_()) continue;
                if (membro.m_9236_() != jogador.m_9236_()) continue;
                // The distance check is inclusive, so a member exactly at the range counts.
                if (membro.m_20270_(jogador) <= alcance) return true;
            }
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
        return false;
    }

    /** REGISTRA ATIVIDADE DO JOGADOR NO SEU MEDIDOR. */
    public static synchronized void atividade(UUID jogador, long agora) {
        // Activity only updates an existing meter; players who have not scored yet are ignored.
        MedidorJogador medidor = jogador == null ? null : MEDIDORES.get(jogador);
        if (medidor != null) medidor.atividade(agora);
    }

    /** QUANTO DO TETO POR LUTA AINDA RENDE. */
    public static synchronized double tetoRestante(UUID jogador) {
        MedidorJogador medidor = jogador == null ? null : MEDIDORES.get(jogador);
        MedidorJogador.RegrasProeza regras = regras(ConfigII.servidor());
        // A player without a meter still has the full per-fight cap.
        return medidor == null ? regras.tetoPorLuta() : medidor.proezaTetoRestante(regras);
    }

    /** QUEM BATE NO MOB ENTRA NO TOTAL DE DANO DO ALVO. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingDamageEvent e) {
        // Runs at LOWEST priority so it sees the amount left by earlier handlers, and it skips
        // canceled events.
        if (e.isCanceled()) return;
        // Nothing is recorded while no tier-two session is open.
        if (DivinoServico.sessoesII() == 0) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer jogador)) return;
        // Player targets are never recorded, so damage in PvP does not feed the damage fraction.
        if (e.getEntity() instanceof Player) return;
        float dano = e.getAmount();
        if (dano > 0.0F) {
            // The amount is capped at 1e30 before it is recorded.
            anotar(e.getEntity().m_20148_(), jogador.m_20148_(),
                    Math.min(dano, 1.0E30D), DivinoServico.agora());
        }
    }

    static synchronized void anotar(UUID alvo, UUID jogador, double dano, long agora) {
        // Null ids and amounts that are zero, negative, NaN or infinite are ignored.
        if (alvo == null || jogador == null || !(dano > 0.0) || !Double.isFinite(dano)) return;
        // When the table is full and the target is new, stale records are pruned first; if it is
        // still full, the hit is dropped. A target that is already tracked always keeps
        // accumulating.
        if (DANO.size() >= DANO_MAX_ALVOS && !DANO.containsKey(alvo)) {
            DANO.values().removeIf(d -> agora - d.ultimo > DANO_VALIDADE_MS);
        }
        if (DANO.size() >= DANO_MAX_ALVOS && !DANO.containsKey(alvo)) return;
        DANO.computeIfAbsent(alvo, id -> new DanoAlvo()).somar(jogador, dano, agora);
        // A recorded hit also counts as activity for the attacker's meter.
        MedidorJogador medidor = MEDIDORES.get(jogador);
        if (medidor != null) medidor.atividade(agora);
    }

    public static synchronized double fracaoDano(UUID alvo, UUID jogador) {
        DanoAlvo d = alvo == null ? null : DANO.get(alvo);
        return d == null ? Double.NaN : d.fracao(jogador);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent e) {
        // When no damage is recorded, the handler returns without taking the lock.
        if (e.isCanceled() || DANO.isEmpty()) return;
        esquecerAlvo(e.getEntity().m_20148_());
    }

    /** O ALVO MORREU: O DANO ANOTADO NELE E ESQUECIDO. */
    static synchronized void esquecerAlvo(UUID alvo) {
        DANO.remove(alvo);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout drops the player's meter but leaves their damage records on targets.
        esquecerJogador(e.getEntity().m_20148_());
    }

    static synchronized void esquecerJogador(UUID jogador) {
        MEDIDORES.remove(jogador);
    }

    /** FIM DE SERVER: SEM REPETICAO PRESA NA SESSAO SEGUINTE. */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Clearing both maps keeps repetition and damage from one server session out of the next.
        limpar();
    }

    public static synchronized void limpar() {
        MEDIDORES.clear();
        DANO.clear();
    }
}
