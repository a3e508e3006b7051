package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.coro.CoroinhaEntity;
import com.dragonminez.champions.bosses.executor.ExecutorApagadoEntity;
import com.dragonminez.champions.bosses.leviata.LeviataCriaEntity;
import com.dragonminez.champions.bosses.recorte.RecorteBonecoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroParafusoEntity;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decide se um boss das Sagas (corpo, capanga ou cria) recusa um efeito de controle,
 * uma reacao, uma cena ou uma ultimate, conforme as regras de {@link BossImunidadeRegras}
 * lidas pelo {@code bossId} do encontro ({@link EncontroPublico}).
 *
 * <p>Alem de decidir, conta os bloqueios (para o {@code /admbosses imunidade}), solta
 * faiscas no corpo, avisa o jogador na barra de acao e registra no log a primeira vez
 * de cada bloqueio. Qualquer erro na decisao responde {@code false}: o golpe passa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossImunidade {

    private BossImunidade() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Sentinela publica para "vitima nenhuma". */
    public static final UUID VITIMA_LIVRE = new UUID(7236574726346208115L, 6875986688534183936L);

    /**
     * Quem e o corpo da luta e o que ele e: o {@code bossId} que rege, se o encontro e
     * Universal, se e cria/capanga e se o encontro esta aberto.
     */
    record Alvo(LivingEntity corpo, String bossId, boolean universal, boolean cria, boolean aberto) {}

    /**
     * O alvo de regra daquela entidade, ou null se ela nao e boss, capanga nem cria de
     * um encontro (ou se e jogador, lado cliente ou a chave mestra esta desligada).
     */
    static Alvo alvo(Entity alvo) {
        // Parte de uma entidade com partes: a regra vale para o dono dela.
        if (alvo instanceof PartEntity<?> parte) {
            alvo = parte.getParent();
        }
        if (!(alvo instanceof LivingEntity ser) || alvo instanceof Player
                || ser.m_9236_() == null || ser.m_9236_().m_5776_()) return null;
        // With the master switch off every entity gets null, so every check in this class answers
        // false and nothing is blocked.
        if (!BossesChave.ligada()) return null;
        CompoundTag tag = ser.getPersistentData();
        // Ordem: corpo, depois capanga, e so entao a cria pela classe.
        if (tag.m_128441_("dmz_boss_corpo")) {
            ContextoEncontro encontro = EncontroPublico.doCorpo(ser.m_20148_());
            return encontro == null
                    ? null : new Alvo(ser, encontro.ev.bossId, encontro.universal(), false, encontro.ev.aberto);
        }
        if (tag.m_128441_("dmz_boss_capanga")) {
            ContextoEncontro encontro = EncontroPublico.doCapanga(ser.m_20148_());
            return encontro == null
                    ? null : new Alvo(ser, encontro.ev.bossId, encontro.universal(), true, false);
        }
        String bossId = criaDe(ser);
        // Spawn recognised only by class always counts as Universal and never as open.
        return bossId == null ? null : new Alvo(ser, bossId, true, true, false);
    }

    /** O boss a que uma cria pertence, ou null se ela nao e cria de boss nenhum. */
    static String criaDe(LivingEntity ser) {
        // A new spawn class needs an entry here, and the returned id must match the bossId the
        // rules are read under, or that spawn has no rule.
        if (ser instanceof CoroinhaEntity) return "coro";
        if (ser instanceof RecorteBonecoEntity) return "recorte";
        if (ser instanceof LeviataCriaEntity) return "leviata";
        if (ser instanceof ExecutorApagadoEntity) return "executor_vazio";
        if (ser instanceof RelojoeiroParafusoEntity) return "relojoeiro";
        return null;
    }

    /** O alvo tem a regra daquele tipo ativa agora? */
    private static boolean decide(Alvo alvo, BossImunidadeRegras.Regras regras, BossImunidadeRegras.Tipo tipo) {
        // A null target is never blocked.
        return alvo != null && BossImunidadeRegras.bloqueia(regras, alvo.universal(), alvo.cria(), alvo.aberto(), tipo);
    }

    /** Pergunta, sem registrar nada, se o alvo e imune aquele tipo. */
    public static boolean imune(Entity alvo, BossImunidadeRegras.Tipo tipo) {
        // Um erro na leitura nunca barra o golpe: responde false.
        try {
            // LinkageError is caught as well, so a class that fails to load lets the hit through
            // instead of breaking the event.
            Alvo a = alvo(alvo);
            return a != null && decide(a, BossImunidadeRegras.Regras.ler(a.bossId()), tipo);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Decide e, se bloquear, registra (contadores, faisca, barra, log). O registro tem
     * o proprio try: um erro nele nao muda a decisao ja tomada.
     *
     * @param origem quem atacou, para a faisca e o aviso na barra, ou null
     */
    public static boolean bloqueia(Entity alvo, BossImunidadeRegras.Tipo tipo, Entity origem) {
        // There are two separate try blocks: a failure while deciding lets the hit through, but
        // once the block is decided, a failure while recording still returns true.
        Alvo a;
        BossImunidadeRegras.Regras regras;
        try {
            a = alvo(alvo);
            if (a == null) return false;
            regras = BossImunidadeRegras.Regras.ler(a.bossId());
            if (!decide(a, regras, tipo)) return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
        try {
            registrar(a, regras, tipo, origem);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Bosses] imunidade: registro {}", e.toString());
        }
        return true;
    }

    /** O alvo recusa ultimates? */
    public static boolean ultimateBloqueada(Entity alvo) {
        try {
            Alvo a = alvo(alvo);
            return a != null && BossImunidadeRegras.ultimateBloqueada(BossImunidadeRegras.Regras.ler(a.bossId()),
                    a.universal(), a.cria());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Recusa a ultimate do jogador contra o alvo, contando e avisando, se a regra mandar. */
    public static boolean recusarUltimate(Entity alvo, ServerPlayer jogador) {
        Alvo a;
        BossImunidadeRegras.Regras regras;
        try {
            a = alvo(alvo);
            if (a == null) return false;
            regras = BossImunidadeRegras.Regras.ler(a.bossId());
            if (!BossImunidadeRegras.ultimateBloqueada(regras, a.universal(), a.cria())) return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
        // The warning has its own try, so the refusal stands even if counting or notifying fails.
        avisarUltimate(jogador, regras, a.bossId());
        return true;
    }

    /**
     * O primeiro encontro vivo cujas regras bloqueiam a ultimate deste jogador, levando
     * em conta se ele esta na luta e se o corpo esta dentro do alcance; ou null.
     */
    static ContextoEncontro lutaBloqueada(ServerPlayer jogador, double range) {
        // With range at zero or below, the body is never treated as near.
        if (jogador == null || !BossesChave.ligada()) return null;
        for (ContextoEncontro encontro : EncontroPublico.contextos()) {
            try {
                if (encontro.saindo) continue;
                // The distance test compares against range squared, so range 8 accepts up to 64.
                LivingEntity corpo = encontro.corpo();
                boolean perto = corpo != null && corpo.m_6084_() && corpo.m_9236_() == jogador.m_9236_()
                        && range > 0.0 && jogador.m_20280_(corpo) <= range * range;
                boolean naLuta = ContaServidor.naLuta(encontro.ev, jogador);
                // Only the first encounter whose rules refuse is returned; the order is that of
                // contextos().
                if (!BossImunidadeRegras.ultimateBloqueadaNaLuta(BossImunidadeRegras.Regras.ler(encontro.ev.bossId),
                        encontro.universal(), naLuta, perto)) continue;
                return encontro;
            } catch (RuntimeException | LinkageError e) {
                // uma luta com erro nao derruba a checagem das outras
            }
        }
        return null;
    }

    /** Recusa a ultimate do jogador quando ele nao tem alvo, pela luta em que esta. */
    public static boolean recusarUltimateNaLuta(ServerPlayer jogador, double range) {
        final ContextoEncontro encontro;
        try {
            encontro = lutaBloqueada(jogador, range);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
        if (encontro == null) return false;
        // If the body's own check does not refuse, the refusal is still reported under the
        // encounter's bossId. Only one of the two paths counts it.
        DBSagasEntity corpo = encontro.corpo();
        if (corpo != null && recusarUltimate(corpo, jogador)) {
            return true;
        }
        avisarUltimate(jogador, BossImunidadeRegras.Regras.ler(encontro.ev.bossId), encontro.ev.bossId);
        return true;
    }

    /** Conta a ultimate recusada e avisa o jogador (com intervalo) e o log (uma vez). */
    private static void avisarUltimate(ServerPlayer jogador, BossImunidadeRegras.Regras regras, String bossId) {
        try {
            long agora = System.currentTimeMillis();
            // The refusal is counted even when the player's warning is held back by the interval.
            ULT_RECUSADAS.incrementAndGet();
            ULT_POR_BOSS.merge(bossId, 1L, Long::sum);
            if (regras.aviso && jogador != null) {
                Long ultimoAviso = ULT_AVISO.get(jogador.m_20148_());
                // One warning per player every ULT_AVISO_MS (3 s), however often the ultimate is
                // tried.
                if (ultimoAviso == null || agora - ultimoAviso >= ULT_AVISO_MS) {
                    ULT_AVISO.put(jogador.m_20148_(), agora);
                    // Past 512 players, entries older than 60 s are dropped. They are far past the
                    // 3 s interval, so no pending warning is lost.
                    if (ULT_AVISO.size() > 512) ULT_AVISO.values().removeIf(t -> agora - t > 60_000L);
                    jogador.m_5661_(Component.m_237115_("bosses.imunidade.ultimate")
                            .m_130940_(ChatFormatting.GRAY), true);
                }
            }
            // The set is capped at 512 keys. Once it is full, no more first-time lines are logged
            // until zerar.
            if (regras.log && JA_LOGADO.size() < 512 && JA_LOGADO.add(bossId + "|ultimate")) {
                LOG.info("[Bosses] imunidade: {} recusou ultimate pela 1ª vez desde a subida{}", bossId,
                        jogador == null ? "" : " (de " + jogador.m_7755_().getString() + ")");
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Bosses] imunidade: registro da ultimate {}", e.toString());
        }
    }

    /** A ultimate contra este alvo comeca, mas sem dano? */
    public static boolean ultimateZerada(LivingEntity alvo) {
        try {
            Alvo a = alvo(alvo);
            return a != null && BossImunidadeRegras.ultimateZerada(BossImunidadeRegras.Regras.ler(a.bossId()),
                    a.universal(), a.cria());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Quais efeitos o controle rege, montado uma vez. */
    private static volatile Set<MobEffect> controle;

    /**
     * Lazy and unsynchronized: two threads may both build the set, but each builds the same
     * contents and the volatile field publishes a complete set.
     */
    private static Set<MobEffect> controle() {
        Set<MobEffect> pronto = controle;
        if (pronto != null) return pronto;
        Set<MobEffect> montado = new HashSet<>();
        montado.add(MobEffects.f_19597_);
        montado.add(MobEffects.f_19599_);
        montado.add(MobEffects.f_19620_);
        montado.add(MobEffects.f_19591_);
        montado.add(MobEffects.f_19610_);
        montado.add(MobEffects.f_19604_);
        montado.add(MobEffects.f_216964_);
        try {
            montado.add(MainEffects.STUN.get());
            montado.add(MainEffects.STAGGER.get());
            montado.add(MainEffects.KI_SLOW.get());
            montado.add(MainEffects.CANDY.get());
        } catch (RuntimeException e) {
            // Returning without caching means the next call retries until the mod effects can be
            // read.
            return montado; // registro ainda nao montou: fica so com os vanilla, sem guardar
        }
        return controle = montado;
    }

    /**
     * HIGHEST makes this listener run before lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void efeito(MobEffectEvent.Applicable evento) {
        LivingEntity vitima = evento.getEntity();
        // Players are never protected by this listener.
        if (vitima == null || vitima instanceof Player || vitima.m_9236_().m_5776_()) return;
        MobEffectInstance instancia = evento.getEffectInstance();
        if (instancia == null || !controle().contains(instancia.m_19544_())) return;
        // O stun conta como atordoar; os demais efeitos de controle, como efeito.
        if (bloqueia(vitima, instancia.m_19544_() == MainEffects.STUN.get()
                ? BossImunidadeRegras.Tipo.ATORDOAR : BossImunidadeRegras.Tipo.EFEITO, null)) {
            // DENY keeps the effect from being applied to the boss.
            evento.setResult(Event.Result.DENY);
        }
    }

    // --------------------------------------------------------------- registro

    /** Contadores desde a subida do servidor. */
    private static final EnumMap<BossImunidadeRegras.Tipo, AtomicLong> CONTA
            = new EnumMap<>(BossImunidadeRegras.Tipo.class);
    private static final Map<String, long[]> POR_BOSS = new LinkedHashMap<>();
    private static final Map<String, Long> ULTIMA = new HashMap<>();
    private static final Map<UUID, Long> FAISCA = new HashMap<>();
    private static final Map<UUID, Long> BARRA = new HashMap<>();
    private static final Set<String> JA_LOGADO = new HashSet<>();
    /**
     * It starts at zero, so the first logged block after startup also logs a summary.
     */
    private static long proximoResumoMs;
    private static long ultimoTotalLogado;

    static {
        for (BossImunidadeRegras.Tipo tipo : BossImunidadeRegras.Tipo.values()) {
            // Every Tipo gets a counter up front, so CONTA.get(tipo) is never null.
            CONTA.put(tipo, new AtomicLong());
        }
    }

    static final long DEDUP_MS = 1_000L;      // mesmo corpo, tipo e origem contam uma vez por intervalo
    static final long FAISCA_MS = 1_000L;     // intervalo das faiscas no corpo
    static final long BARRA_MS = 4_000L;      // intervalo do aviso na barra de acao
    static final long RESUMO_MS = 60_000L;    // intervalo do resumo no log
    static final long ULT_AVISO_MS = 3_000L;  // intervalo do aviso de ultimate recusada

    private static final AtomicLong ULT_RECUSADAS = new AtomicLong();
    private static final Map<String, Long> ULT_POR_BOSS = new LinkedHashMap<>();
    private static final Map<UUID, Long> ULT_AVISO = new HashMap<>();

    private static void registrar(Alvo alvo, BossImunidadeRegras.Regras regras,
                                  BossImunidadeRegras.Tipo tipo, Entity origem) {
        long agora = System.currentTimeMillis();
        // The key is body|type|attacker, with an empty attacker when there is no origin. Two
        // attackers hitting the same body within a second are each counted once.
        String chave = alvo.corpo().m_20148_() + "|" + tipo.id + "|" + (origem == null ? "" : origem.m_20148_());
        Long ultima = ULTIMA.get(chave);
        if (ultima != null && agora - ultima < DEDUP_MS) return;
        ULTIMA.put(chave, agora);
        // Past 4096 keys, entries older than 5 s (5 × DEDUP_MS) are dropped; a key that old no
        // longer suppresses anything.
        if (ULTIMA.size() > 4096) ULTIMA.values().removeIf(t -> agora - t > DEDUP_MS * 5);
        CONTA.get(tipo).incrementAndGet();
        // The array has one slot per Tipo, indexed by ordinal, so adding a Tipo widens only arrays
        // created afterwards.
        POR_BOSS.computeIfAbsent(alvo.bossId(), b -> new long[BossImunidadeRegras.Tipo.values().length])[tipo.ordinal()]++;

        // The attacker is warned only when both the rules and the type allow it. Logging depends
        // only on the rules.
        if (regras.aviso && tipo.avisa) avisar(alvo.corpo(), origem, agora);
        if (regras.log) logar(alvo, tipo, origem, agora);
    }

    /** Faiscas no corpo e aviso na barra de acao de quem atacou, cada um com seu intervalo. */
    private static void avisar(LivingEntity corpo, Entity origem, long agora) {
        Long ultimaFaisca = FAISCA.get(corpo.m_20148_());
        // Sparks are limited per body to one burst every FAISCA_MS.
        if ((ultimaFaisca == null || agora - ultimaFaisca >= FAISCA_MS)
                && corpo.m_9236_() instanceof ServerLevel nivel) {
            FAISCA.put(corpo.m_20148_(), agora);
            // Past 256 bodies, entries older than 10 s are dropped.
            if (FAISCA.size() > 256) FAISCA.values().removeIf(t -> agora - t > 10_000L);
            Vec3 onde = pontoDoAviso(corpo.m_20191_(), origem == null ? null : origem.m_146892_());
            nivel.m_8767_(ParticleTypes.f_175830_, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                    6, 0.25D, 0.25D, 0.25D, 0.06D);
        }
        if (origem instanceof ServerPlayer jogador) {
            Long ultimaBarra = BARRA.get(jogador.m_20148_());
            // This return ends the method, so it must remain the last step.
            if (ultimaBarra != null && agora - ultimaBarra < BARRA_MS) return;
            BARRA.put(jogador.m_20148_(), agora);
            if (BARRA.size() > 512) BARRA.values().removeIf(t -> agora - t > 60_000L);
            jogador.m_5661_(Component.m_237115_("bosses.imunidade.aviso")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Onde sai o aviso: o centro da caixa, ou, com a mira de quem acertou, um ponto na
     * direcao dela (na horizontal) junto a borda da caixa, na altura da mira limitada
     * a caixa.
     */
    static Vec3 pontoDoAviso(AABB caixa, Vec3 mira) {
        Vec3 centro = caixa.m_82399_();
        if (mira == null) return centro;
        // Height is held 0.3 inside the top and bottom of the box. With a box from 64 to 66 and
        // the aim at 70, y is 65.7. In a box under 0.6 tall, the lower bound wins.
        double y = Math.max(caixa.f_82289_ + 0.3D, Math.min(caixa.f_82292_ - 0.3D, mira.f_82480_));
        double x = mira.f_82479_ - centro.f_82479_;
        double z = mira.f_82481_ - centro.f_82481_;
        double distancia = Math.sqrt(x * x + z * z);
        // With the aim straight above or below the centre there is no horizontal direction, and
        // dividing by the distance would fail.
        if (distancia < 1.0E-4D) return new Vec3(centro.f_82479_, y, centro.f_82481_);
        // metade do maior lado da caixa, com folga, sem passar da propria mira
        double meia = Math.max(caixa.m_82362_(), caixa.m_82385_()) * 0.5D + 0.3D;
        double alcance = Math.min(distancia, meia);
        return new Vec3(centro.f_82479_ + x / distancia * alcance, y, centro.f_82481_ + z / distancia * alcance);
    }

    /** Loga o primeiro bloqueio de cada (boss, tipo) e, de tempos em tempos, o resumo. */
    private static void logar(Alvo alvo, BossImunidadeRegras.Tipo tipo, Entity origem, long agora) {
        if (JA_LOGADO.size() < 512 && JA_LOGADO.add(alvo.bossId() + "|" + tipo.id)) {
            LOG.info("[Bosses] imunidade: {} ({}) bloqueou {} pela 1ª vez desde a subida{}",
                    alvo.bossId(), alvo.cria() ? "cria" : (alvo.universal() ? "Universal" : "Mundial"),
                    tipo.id, origem == null ? "" : " (de " + origem.m_7755_().getString() + ")");
        }
        long total = total();
        // A summary is logged at most once per RESUMO_MS, and only if the total has changed since
        // the last one, so an idle server logs nothing.
        if (agora >= proximoResumoMs && total != ultimoTotalLogado) {
            proximoResumoMs = agora + RESUMO_MS;
            ultimoTotalLogado = total;
            LOG.info("[Bosses] imunidade: bloqueados desde a subida {} | {}", total, resumo());
        }
    }

    static long total() {
        // The total includes refused ultimates, which are not in CONTA.
        long soma = ULT_RECUSADAS.get();
        for (AtomicLong c : CONTA.values()) soma += c.get();
        return soma;
    }

    /** Os contadores de cada tipo e das ultimates recusadas, numa linha. */
    static String resumo() {
        StringBuilder texto = new StringBuilder();
        for (BossImunidadeRegras.Tipo tipo : BossImunidadeRegras.Tipo.values()) {
            texto.append(texto.length() == 0 ? "" : " ").append(tipo.id)
                 .append('=').append(CONTA.get(tipo).get());
        }
        texto.append(" ultimate_recusada=").append(ULT_RECUSADAS.get());
        return texto.toString();
    }

    /** Os bloqueios que este boss sofreu na subida, ou vazio se nao houve um so. */
    static String resumo(String bossId) {
        long[] contagem = POR_BOSS.get(bossId);
        Long recusada = ULT_POR_BOSS.get(bossId);
        StringBuilder texto = new StringBuilder();
        if (contagem != null) {
            for (BossImunidadeRegras.Tipo tipo : BossImunidadeRegras.Tipo.values()) {
                // Types with no blocks are left out, so a boss never blocked gives an empty
                // string.
                if (contagem[tipo.ordinal()] <= 0) continue;
                texto.append(texto.length() == 0 ? "" : " ").append(tipo.id)
                     .append('=').append(contagem[tipo.ordinal()]);
            }
        }
        if (recusada != null && recusada > 0) {
            texto.append(texto.length() == 0 ? "" : " ").append("ultimate_recusada=").append(recusada);
        }
        return texto.toString();
    }

    /** Zera os contadores; usado pelo {@code /admbosses imunidade zerar}. */
    static void zerar() {
        // Spark and bar intervals and the next summary time are not reset. Clearing JA_LOGADO
        // makes first-time lines appear again.
        for (AtomicLong c : CONTA.values()) c.set(0);
        POR_BOSS.clear();
        ULTIMA.clear();
        ULT_RECUSADAS.set(0);
        ULT_POR_BOSS.clear();
        ULT_AVISO.clear();
        JA_LOGADO.clear();
        // After zeroing, a total of 0 matches the stored value, so no summary is logged until
        // something is counted again.
        ultimoTotalLogado = 0;
    }

    /** A linha do comando para um boss. */
    static String estado(LivingEntity alvo) {
        // There is no try here. The command catches RuntimeException for each encounter.
        Alvo a = alvo(alvo);
        if (a == null) return "sem encontro";
        BossImunidadeRegras.Regras regras = BossImunidadeRegras.Regras.ler(a.bossId());
        // The "controle" label reflects the DESLOCAMENTO rule. "aberto" is shown only when
        // reaction is not blocked.
        return "controle "
                + (decide(a, regras, BossImunidadeRegras.Tipo.DESLOCAMENTO) ? "IMUNE" : "livre")
                + ", reação " + (decide(a, regras, BossImunidadeRegras.Tipo.REACAO) ? "IMUNE" : (a.aberto() ? "livre (aberto)" : "livre"))
                + ", cena " + (decide(a, regras, BossImunidadeRegras.Tipo.CENA) ? "IMUNE" : "livre")
                + ", ultimate " + (BossImunidadeRegras.ultimateBloqueada(regras, a.universal(), a.cria())
                    ? "BLOQUEADA" : (BossImunidadeRegras.ultimateZerada(regras, a.universal(), a.cria())
                    ? "começa, SEM dano" : "começa e fere"));
    }
}
