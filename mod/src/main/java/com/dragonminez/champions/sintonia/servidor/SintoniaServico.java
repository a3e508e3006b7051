/*
 * Runs the server side of the Sintonia system. Outside an exam, combat events and a four-tick
 * sweep feed each player's MedidorJogador, and the gains are announced to the player. Inside a
 * lesson or trial, the same events become Sinal inputs to a SessaoSintonia, and processar turns
 * its Saida outputs into messages, Whis moves and panel openings. A session opens through
 * iniciarLicao or iniciarProva, is stepped every server tick by passoSessao, and closes only
 * through terminar, which records wins, failures and waits in SintoniaEstado. Per-player state
 * lives in concurrent maps keyed by UUID and is dropped on logout.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.api.combat.WeaponFinisherEvent;
import com.dragonminez.champions.api.combat.WeaponParryEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.quest.beerus.PortaoRegistro;
import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.cajado.servidor.CajadoServico;
import com.dragonminez.champions.sintonia.licoes.Leitura;
import com.dragonminez.champions.sintonia.licoes.MaquinaLicao;
import com.dragonminez.champions.sintonia.licoes.MaquinaProva;
import com.dragonminez.champions.sintonia.licoes.Saida;
import com.dragonminez.champions.sintonia.licoes.Sinal;
import com.dragonminez.champions.sintonia.logica.AbaDados;
import com.dragonminez.champions.sintonia.logica.Alvo;
import com.dragonminez.champions.sintonia.logica.ConterRegras;
import com.dragonminez.champions.sintonia.logica.MedidorJogador;
import com.dragonminez.champions.sintonia.logica.Progressao;
import com.dragonminez.champions.sintonia.logica.SaborLinhagem;
import com.dragonminez.champions.sintonia.logica.Selo;
import com.dragonminez.champions.sintonia.logica.SintoniaConfig;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.logica.TipoAcao;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nucleo da Sintonia no servidor: medidores e sessoes por jogador, processo da maquina, pacotes ao
 * cliente e ganchos nos eventos DMZ de combate.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SintoniaServico {

    /**
     * Only static members; the class is never instantiated.
     */
    private SintoniaServico() {
    }

    /* ---------- estado por jogador ---------- */

    static final Map<UUID, MedidorJogador> MEDIDORES = new ConcurrentHashMap<>();
    /**
     * MEDIDORES holds one meter per player, created lazily by medidor. SESSOES holds at most one
     * running session per player. emSessao, sinal and every hook look sessions up here, and
     * terminar is the one place that removes an entry.
     */
    static final Map<UUID, SessaoSintonia> SESSOES = new ConcurrentHashMap<>();
    /** Ultima defesa perfeita de cada jogador (millis, alvo) - janela do contra-golpe. */
    private static final Map<UUID, long[]> DEFESA = new ConcurrentHashMap<>();
    /** Ultima finalizacao registrada por jogador (millis): dedup por golpe. */
    private static final Map<UUID, Long> FINALIZOU = new ConcurrentHashMap<>();
    /** Ultimo JSON de estado enviado (anti-spam de sync). */
    private static final Map<UUID, String> ULTIMO_ESTADO = new ConcurrentHashMap<>();
    /** Ultimo aviso de ganho na barra de acao por jogador (millis). */
    private static final Map<UUID, Long> ULTIMO_GANHO_MS = new ConcurrentHashMap<>();
    /** Raca divina vista na ultima verificacao (detecta troca de raca). */
    private static final Map<UUID, String> RACA = new ConcurrentHashMap<>();

    /** Dedup de finalizacao (golpes multi-hit / efeitos). */
    private static final long FINALIZACAO_DEDUP_MS = 2_000L;

    /**
     * Suffix on a lesson package that asks for a rehearsal. iniciarProva compares its mode to this
     * value without the leading '#', so the mode "ensaio" selects a rehearsal trial.
     */
    static final String ENSAIO = "#ensaio";

    /**
     * Wall-clock milliseconds used for every timestamp here: throttles, dedup windows, wait
     * deadlines and machine ticks all compare against it.
     */
    public static long agora() { return System.currentTimeMillis(); }

    static SintoniaConfig cfg() { return Sintonia.cfg(); }

    /* ---------- dados do jogador ---------- */

    static StatsData dados(ServerPlayer jogador) {
        // Null when the player is null or the capability is absent. Callers then find no
        // SintoniaEstado and skip the player.
        return jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
    }

    public static SintoniaEstado estado(StatsData d) {
        // Null data gives a null state, which every caller treats as nothing to do.
        return d == null ? null : d.getSintonia().estado();
    }

    public static String raca(StatsData d) {
        // Empty string when DivinoFormas finds no divine race. This value feeds the meter,
        // progression and the race-change check in tique.
        RacaDivina r = DivinoFormas.racaDe(d);
        return r == null ? "" : r.id;
    }

    static MedidorJogador medidor(ServerPlayer jogador) {
        // Creates the meter on first use, stamped with the current time. ocupado avoids calling
        // this for players without a meter, so a mere query does not create one.
        return MEDIDORES.computeIfAbsent(jogador.m_20148_(), id -> new MedidorJogador(agora()));
    }

    public static boolean emSessao(ServerPlayer jogador) {
        return jogador != null && SESSOES.containsKey(jogador.m_20148_());
    }

    public static String sessaoId(ServerPlayer jogador) {
        // Returns an empty string, not null, when there is no session. jsonEstado embeds this id
        // in the state it sends.
        SessaoSintonia s = jogador == null ? null : SESSOES.get(jogador.m_20148_());
        return s == null ? "" : s.id;
    }

    /* ---------- criterios fornecidos por outros sistemas ---------- */

    static boolean kiContido(StatsData d, SintoniaConfig c) {
        // Missing data counts as contained, so kiContido never penalizes a player whose stats
        // cannot be read.
        if (d == null) return true;
        try {
            // ConterRegras decides from the active form, the active stack form, ki charging, and
            // power release against conterLiberacaoMax. conter enforces the same cap.
            return ConterRegras.kiContido(emForma(d), d.getCharacter().getActiveStackFormData() != null,
                    d.getStatus().isChargingKi(), d.getResources().getPowerRelease(), c.dominio.conterLiberacaoMax);
        } catch (RuntimeException e) {
            return true; // falha de leitura nao pune o jogador: assume contido
        }
    }

    static boolean emForma(StatsData d) {
        return d != null && ConterRegras.emForma(d.getCharacter().hasActiveForm(),
                d.getStatus().isAndroidUpgraded(), d.getCharacter().getActiveForm());
    }

    /**
     * Selos com onda-bonus ja desbloqueada na arvore racial. Falha de leitura vira conjunto vazio.
     */
    static Set<Selo> bonus(StatsData d, SintoniaConfig c) {
        try {
            // A negative index means the player has no lineage race. Otherwise the index selects
            // the race from LinhagemIds.RACAS.
            int raca = LinhagemIds.racaDe(d);
            if (raca < 0) return EnumSet.noneOf(Selo.class);
            return SaborLinhagem.selos(LinhagemIds.RACAS[raca], d.getRacialTree().desbloqueadas(), c);
        } catch (RuntimeException | LinkageError e) {
            return EnumSet.noneOf(Selo.class);
        }
    }

    static int ramo(StatsData d, SintoniaConfig c) {
        try {
            // -1 means no branch: either there is no lineage race or the tree could not be read.
            return LinhagemIds.racaDe(d) < 0 ? -1 : SaborLinhagem.ramoVencedor(d.getRacialTree().desbloqueadas(), c);
        } catch (RuntimeException | LinkageError e) {
            return -1; // falha de leitura nao decide ramo
        }
    }

    // missao da saga identificada por numero
    static boolean missaoFeita(StatsData d, int numero, SintoniaConfig c) {
        try {
            // The quest id is the saga id, a colon and the number; for saga id "s" and number 3
            // the key is "s:3". Any read error reports the quest as not done.
            return d.getPlayerQuestData().isQuestCompleted(c.saga.id + ":" + numero);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /* ---------- MEDIDOR ---------- */

    /** Acao de golpe/contra/finalizacao/defesa: alimenta o medidor quando o jogador nao esta em sessao. */
    public static MedidorJogador.Resultado acao(ServerPlayer jogador, TipoAcao acao, String tag, LivingEntity alvo) {
        // Returns null whenever the action is ignored. That happens when Sintonia is off, the
        // player is null, an own or CajadoServico session is running, or no character has been
        // created.
        SintoniaConfig c = cfg();
        if (!c.ativo || jogador == null || emSessao(jogador) || CajadoServico.emSessao(jogador.m_20148_()))
            return null;
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        if (e == null || !d.getStatus().isHasCreatedCharacter()) return null;
        // AlvoLeitor classifies the target. MedidorJogador weighs the action using that class, ki
        // containment, race, bonus seals and the current time.
        Alvo alvoTipo = AlvoLeitor.ler(jogador, alvo, c);
        MedidorJogador.Resultado r = medidor(jogador).acao(acao, tag, alvoTipo, kiContido(d, c),
                e, raca(d), bonus(d, c), c, agora());
        // avisarGanho returns at once for null results or for results that did not count.
        avisarGanho(jogador, d, r);
        return r;
    }

    /** Troca de golpes fora de sessao: alimenta o medidor. */
    private static void troca(ServerPlayer jogador, LivingEntity alvo) {
        // Same gating as acao, except there is no created-character check. The exchange goes
        // through trocaPropria and is announced the same way.
        SintoniaConfig c = cfg();
        if (!c.ativo || jogador == null || emSessao(jogador) || CajadoServico.emSessao(jogador.m_20148_())) return;
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        if (e == null) return;
        avisarGanho(jogador, d,
                medidor(jogador).trocaPropria(AlvoLeitor.ler(jogador, alvo, c), e, raca(d),
                        bonus(d, c), c, agora()));
    }

    private static void avisarGanho(ServerPlayer jogador, StatsData d, MedidorJogador.Resultado r) {
        if (r == null || !r.contou()) return;
        SintoniaConfig c = cfg();
        SintoniaEstado e = estado(d);
        Component nome = Component.m_237115_("sintonia.selo." + r.selo().id);
        // A new mark always sends a message, plays the mark line and forces a full sync. This
        // branch never writes ULTIMO_GANHO_MS, so it does not delay the next ordinary gain notice.
        if (r.marcaNova()) {
            // marca nova sempre e avisada
            jogador.m_213846_(Component.m_237110_("sintonia.marca.nova", r.marcas(), nome));
            falaDaMarca(jogador, r.selo(), r.marcas());
            enviarEstado(jogador, true);
        } else {
            // entre marcas, avisa no maximo a cada 700ms para nao inundar a barra de acao
            long agora = agora();
            Long ultimo = ULTIMO_GANHO_MS.get(jogador.m_20148_());
            // Throttle example: if a gain was shown at 1000 ms, a gain at 1500 is dropped
            // silently. A gain at 1750 is shown and becomes the new reference.
            if (ultimo != null && agora - ultimo < 700L) return;
            ULTIMO_GANHO_MS.put(jogador.m_20148_(), agora);
            // Percent into the current mark. With pontosPorMarca 100 and 250 points, 250 % 100 =
            // 50, and 50 * 100 / 100 = 50.
            int pct = (int) Math.floor(e.pontos(r.selo()) % c.dominio.pontosPorMarca
                    * 100.0 / c.dominio.pontosPorMarca);
            // The gain is rounded with a floor of 1, so 0.3 still shows as 1. The mark shown is
            // the current count plus one, which is the mark being filled.
            jogador.m_5661_(Component.m_237110_("sintonia.ganho", nome,
                    Math.max(1, Math.round(r.ganho())), pct, e.marcas(r.selo(), c) + 1), true);
        }
    }

    /** Frase da marca recem-cruzada (1 a 3); a terceira tambem fecha o selo. */
    static void falaDaMarca(ServerPlayer alvo, Selo selo, int marcas) {
        // Only marks 1 to 3 have lines; any other count, a null target or a null seal is ignored.
        if (alvo == null || selo == null || marcas < 1 || marcas > 3) return;
        // Nothing is sent unless the presentation keys are active.
        if (!SintoniaApresentacao.chaves().ativo()) return;
        alvo.m_213846_(Component.m_237115_("sintonia.fala.marca." + selo.id + "." + marcas));
        // The third mark also sends the seal-complete line, after the mark line.
        if (marcas == 3) {
            alvo.m_213846_(Component.m_237115_("sintonia.fala.selo." + selo.id + ".completo"));
        }
    }

    /* ---------- GANCHOS DE COMBATE ---------- */

    /** Janela pos-defesa: acertos do mesmo alvo contam como contra-golpe. */
    private static void defendeu(ServerPlayer jogador, LivingEntity atacante, TipoAcao acao, String tag) {
        if (jogador == null) return;
        // For every defense, the time and the attacker's UUID hash (0 when there is no attacker)
        // are stored first, even in session. golpe later compares a hit against this pair.
        DEFESA.put(jogador.m_20148_(), new long[]{agora(), atacante == null ? 0 : atacante.m_20148_().hashCode()});
        SessaoSintonia sessao = SESSOES.get(jogador.m_20148_());
        // In a session, only attacks from the session's Whis matter. They become DEFESA_PERFEITA,
        // with extra 1 when the attacker was to the side, and nothing reaches the meter.
        if (sessao != null) {
            if (sessao.whis != null && atacante == sessao.whis) {
                sinal(jogador, sessao, Sinal.DEFESA_PERFEITA, lateral(jogador, atacante) ? 1 : 0);
            }
            return;
        }
        // Outside a session, CajadoServico gets the defense first. Only when it returns false does
        // the meter receive pressure, the action and an exchange, and only when there is an
        // attacker and Sintonia is on.
        if (!CajadoServico.defendeu(jogador, atacante, tag)) {
            if (atacante == null) return;
            SintoniaConfig c = cfg();
            if (!c.ativo) return;
            medidor(jogador).pressaoRecebida(AlvoLeitor.ler(jogador, atacante, c), agora(), c);
            acao(jogador, acao, tag, atacante);
            troca(jogador, atacante);
        }
    }

    /** Defesa lateral: no plano horizontal, o atacante esta a mais de 60 graus da frente do defensor. */
    static boolean lateral(ServerPlayer defensor, LivingEntity atacante) {
        // No attacker means not lateral.
        if (atacante == null) return false;
        Vec3 olho = defensor.m_20154_().m_82542_(1, 0, 1);
        Vec3 direcao = atacante.m_20182_().m_82546_(defensor.m_20182_()).m_82542_(1, 0, 1);
        // A near-zero facing or offset has no usable angle, so it counts as frontal.
        if (olho.m_82556_() < 1.0E-6 || direcao.m_82556_() < 1.0E-6) return false;
        // cosseno entre "para frente" e "para o atacante"
        double cos = olho.m_82541_().m_82526_(direcao.m_82541_());
        // An attacker directly beside gives cos 0 and one behind gives -1, both lateral. One 45
        // degrees off gives about 0.71, which is frontal.
        return cos < 0.5; // cos < 0.5 = mais de 60 graus da frente
    }

    /**
     * LOWEST priority lets other handlers cancel first; canceled blocks are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void parry(DMZEvent.PlayerBlockEvent event) {
        if (event.isCanceled() || !cfg().ativo) return;
        ServerPlayer defensor = event.getVictim();
        // A parry is a perfect defense and goes through defendeu. A plain block only adds received
        // pressure and an exchange, with no action credit, and only outside both kinds of session.
        if (event.isParry()) {
            defendeu(defensor, event.getAttacker(), TipoAcao.PARRY, "parry");
        } else if (defensor != null && event.getAttacker() != null
                && !emSessao(defensor) && !CajadoServico.emSessao(defensor.m_20148_())) {
            // bloqueio comum: pressao recebida
            medidor(defensor).pressaoRecebida(AlvoLeitor.ler(defensor, event.getAttacker(), cfg()),
                    agora(), cfg());
            troca(defensor, event.getAttacker());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void esquiva(DMZEvent.PlayerEvasionEvent event) {
        if (event.isCanceled() || !cfg().ativo) return;
        ServerPlayer jogador = event.getPlayer();
        // so conta se o Ki atual cobre o custo da esquiva
        StatsData d = dados(jogador);
        // The evasion counts only when current energy is at least the event's ki cost; with 40
        // energy and a cost of 50, nothing is recorded.
        if (d == null || d.getResources().getCurrentEnergyExact()
                .compareTo(BigDecimal.valueOf(event.getKiCost())) < 0) return;
        defendeu(jogador, event.getAttacker(), TipoAcao.ESQUIVA_PERFEITA, "esquiva");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void parryArma(WeaponParryEvent event) {
        // Only perfect weapon parries count, and only when the defender is a player.
        if (!cfg().ativo || !event.isPerfect()) return;
        if (event.getDefender() instanceof ServerPlayer jogador) {
            defendeu(jogador, event.getAttacker(), TipoAcao.PARRY_ARMA, "parry_arma");
        }
    }

    /** Esquiva/microdash perfeito relatado por outro sistema. */
    static void defesaPerfeitaExterna(ServerPlayer jogador, LivingEntity atacante, String tag) {
        if (!cfg().ativo) return;
        // The tag "microdash" maps to MICRODASH_PERFEITO. Any other tag, including null, maps to
        // ESQUIVA_PERFEITA.
        defendeu(jogador, atacante, "microdash".equals(tag)
                ? TipoAcao.MICRODASH_PERFEITO : TipoAcao.ESQUIVA_PERFEITA, tag);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void golpe(DMZEvent.DamageDealtEvent event) {
        if (!cfg().ativo) return;
        if (!(event.getAttacker() instanceof ServerPlayer jogador)) return;
        // Blocked or parried hits belong to the defense hooks and are never clean blows.
        if (event.getVictim() == null || event.isBlocked() || event.isParried()) return;
        if (emSessao(jogador)) return; // em sessao o medidor nao pontua
        LivingEntity alvo = event.getVictim();
        long[] defesa = DEFESA.get(jogador.m_20148_());
        // A counter needs the hit within contraJanelaMs of the last defense and on the same
        // attacker hash. With a 1500 ms window, a defense at 0 ms and a hit on that attacker at
        // 1200 ms counts.
        if (defesa != null && agora() - defesa[0] <= cfg().dominio.contraJanelaMs
                && defesa[1] == alvo.m_20148_().hashCode()) {
            DEFESA.remove(jogador.m_20148_()); // um contra-golpe por defesa
            acao(jogador, TipoAcao.CONTRA_GOLPE, "contra", alvo);
        }
        // Every qualifying hit is also credited as a clean blow and an exchange, whether or not it
        // was a counter.
        acao(jogador, TipoAcao.GOLPE_LIMPO, "limpo", alvo);
        troca(jogador, alvo);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postura(ChampionsPostureBreakEvent event) {
        if (!cfg().ativo) return;
        // A victim in session has the break flagged for the next step, and POSTURA_QUEBRADA is
        // signalled. A victim outside any session has the break recorded on the meter.
        if (event.target() instanceof ServerPlayer vitima) {
            SessaoSintonia sessao = SESSOES.get(vitima.m_20148_());
            if (sessao != null) {
                sessao.posturaQuebrouAgora = true; // lido no proximo passo da sessao
                sinal(vitima, sessao, Sinal.POSTURA_QUEBRADA, 0);
            } else if (!CajadoServico.emSessao(vitima.m_20148_())) {
                medidor(vitima).posturaQuebrada();
            }
        }
        // Breaking your own posture is ignored. In session, only breaking the Whis counts, with
        // KI_SOLTO sent first when ki was not contained. Outside a session it is a QUEBRA_POSTURA
        // action.
        if (event.attacker() instanceof ServerPlayer jogador && event.target() != null && event.target() != jogador) {
            SessaoSintonia sessao = SESSOES.get(jogador.m_20148_());
            if (sessao != null) {
                if (sessao.whis != null && event.target() == sessao.whis) {
                    if (!kiContido(dados(jogador), cfg())) sinal(jogador, sessao, Sinal.KI_SOLTO, 0);
                    sinal(jogador, sessao, Sinal.QUEBRA_POSTURA_WHIS, 1);
                }
            } else {
                acao(jogador, TipoAcao.QUEBRA_POSTURA, "postura", event.target());
            }
        }
    }

    /** Finalizacao, com dedup por jogador. */
    static void finalizou(ServerPlayer jogador, LivingEntity alvo) {
        if (!cfg().ativo || jogador == null || alvo == null) return;
        long agora = agora();
        Long ultimo = FINALIZOU.get(jogador.m_20148_());
        // Dedup example: a finisher at 0 ms counts, one at 1500 ms is ignored, and one at 2100 ms
        // counts. The timestamp is stored before the session check, so a finisher in session also
        // blocks the next two seconds.
        if (ultimo != null && agora - ultimo < FINALIZACAO_DEDUP_MS) return;
        FINALIZOU.put(jogador.m_20148_(), agora);
        SessaoSintonia s = SESSOES.get(jogador.m_20148_());
        // In session, only finishing the Whis signals FINALIZACAO; any other finisher is dropped.
        if (s != null) {
            if (s.whis != null && alvo == s.whis) sinal(jogador, s, Sinal.FINALIZACAO, 0);
            return;
        }
        acao(jogador, TipoAcao.FINALIZACAO, "finalizacao", alvo);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizacaoArma(WeaponFinisherEvent event) {
        if (event.isCanceled()) return;
        if (event.getAttacker() instanceof ServerPlayer jogador) finalizou(jogador, event.getVictim());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingDamageEvent event) {
        if (event.isCanceled() || !cfg().ativo) return;
        // Only damage taken outside both session kinds feeds the meter.
        if (!(event.getEntity() instanceof ServerPlayer jogador) || emSessao(jogador)
                || CajadoServico.emSessao(jogador.m_20148_())) return;
        // so conta dano vindo de outro ser vivo
        if (!(event.getSource().m_7639_() instanceof LivingEntity atacante) || atacante == jogador) return;
        SintoniaConfig c = cfg();
        MedidorJogador m = medidor(jogador);
        m.pressaoRecebida(AlvoLeitor.ler(jogador, atacante, c), agora(), c);
        // With golpeForteFracao 0.25 and an m_21233_ value of 40, damage of 10 or more also marks
        // a heavy hit taken.
        if (event.getAmount() >= jogador.m_21233_() * c.dominio.golpeForteFracao) m.golpeForteTomado();
    }

    /* ---------- SESSAO PROPRIA ---------- */

    /**
     * Inicia a licao do pacote; o sufixo ENSAIO abre um ensaio. Retorna null no sucesso ou a chave
     * de recusa.
     */
    public static String iniciarLicao(ServerPlayer jogador, String pacote) {
        SintoniaConfig c = cfg();
        if (!c.ativo) return "desligado";
        // "abc#ensaio" becomes "abc" before parsing. A rehearsal is refused when rehearsals are
        // disabled.
        boolean ensaio = pacote != null && pacote.endsWith(ENSAIO);
        if (ensaio) {
            pacote = pacote.substring(0, pacote.length() - ENSAIO.length());
            if (!c.guia.ensaio) return "ensaio_desligado";
        }
        Selo selo = Progressao.seloDe(pacote); int grau = Progressao.grauDe(pacote);
        // An unknown seal, or a grade outside 1 to 3, gives "desconhecida".
        if (selo == null || grau < 1 || grau > 3) return "desconhecida";
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        if (e == null || !d.getStatus().isHasCreatedCharacter()) return "sem_personagem";
        String ocupado = ocupado(jogador);
        // ocupado already returns the refusal key, so it is passed through unchanged.
        if (ocupado != null) return ocupado;
        Progressao.Situacao s = Progressao.licao(e, selo, grau, raca(d),
                id -> missaoFeita(d, id, c), c, agora());
        // A rehearsal may also run during ESPERA, the wait after a failure. Otherwise the refusal
        // is the lowercased state name; for example, ESPERA gives "espera".
        boolean ensaioValido = ensaio && (s.jogavel() || s.estado() == Progressao.Estado.ESPERA);
        if (!s.jogavel() && !ensaioValido) return s.estado().name().toLowerCase(Locale.ROOT);
        // SintoniaSala.levar returns a refusal key or null. From here on, a failure must return
        // the player from the room, as the Whis branch does.
        String sala = SintoniaSala.levar(jogador, pacote);
        if (sala != null) return sala;
        SintoniaEstado.Contagem cont = e.contagem(pacote);
        // ajuda comes from this package's failure count. It is passed to the machine and to the
        // Whis invocation, and announced as a percent; 0.15 shows as 15.
        double ajuda = Progressao.ajuda(cont.falhas, c);
        MaquinaLicao maquina = new MaquinaLicao(pacote, c, ajuda, agora());
        SessaoSintonia sessao = new SessaoSintonia(jogador.m_20148_(), pacote, maquina, null);
        sessao.whis = PonteWhisG.invocar(jogador, ajuda, ConterRegras.vidaWhis(pacote, c.licoes.vidaWhisFator));
        // Without a Whis, the player is returned from the room and no attempt is counted, because
        // tentativas is incremented only after this point.
        if (sessao.whis == null) { SintoniaSala.voltar(jogador, sessao, false); return "sem_whis"; }
        sessao.ensaio = ensaio;
        // Rehearsals never count as attempts.
        if (!ensaio) cont.tentativas++;
        // The session is registered before conter and the panel, so the next tick already steps
        // it.
        SESSOES.put(jogador.m_20148_(), sessao);
        if (selo == Selo.CONTER) conter(jogador, d, c); // Conter comeca com o ki contido
        if (sessao.usaPainel()) {
            // duracao da licao mais 30 s de folga
            sessao.painelAberto = PainelTreino.iniciar(jogador,
                    (c.licao(pacote).duracaoS + 30) * 1000L) == null;
        }
        jogador.m_213846_(Component.m_237110_("sintonia.licao.comeca",
                Component.m_237115_("sintonia.licao." + pacote + ".nome"),
                Component.m_237115_("sintonia.selo." + selo.id), grau));
        if (ajuda > 0) {
            jogador.m_213846_(Component.m_237110_("sintonia.licao.ajuda", Math.round(ajuda * 100)));
        }
        if (ensaio) jogador.m_213846_(Component.m_237115_("sintonia.guia.ensaio.comeca"));
        SintoniaApresentacao.abriu(jogador, sessao, ajuda);
        // A forced sync carries the new session id in the state.
        enviarEstado(jogador, true);
        return null;
    }

    /** Inicia a prova. Retorna null no sucesso ou a chave de recusa. */
    public static String iniciarProva(ServerPlayer jogador) { return iniciarProva(jogador, ""); }

    public static String iniciarProva(ServerPlayer jogador, String modo) {
        SintoniaConfig c = cfg();
        if (!c.ativo) return "desligado";
        // The mode "ensaio" selects a rehearsal; any other mode, including empty, is a counted
        // trial.
        boolean ensaio = ENSAIO.substring(1).equals(modo);
        if (ensaio && !c.guia.ensaio) return "ensaio_desligado";
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        if (e == null || !d.getStatus().isHasCreatedCharacter()) return "sem_personagem";
        String ocupado = ocupado(jogador);
        if (ocupado != null) return ocupado;
        Progressao.Situacao s = Progressao.prova(e, raca(d), c, agora());
        boolean ensaioValido = ensaio && (s.jogavel() || s.estado() == Progressao.Estado.ESPERA);
        // Trial refusals get a "prova_" prefix, for example "prova_espera".
        if (!s.jogavel() && !ensaioValido) return "prova_" + s.estado().name().toLowerCase(Locale.ROOT);
        String sala = SintoniaSala.levar(jogador, "prova");
        if (sala != null) return sala;
        // A trial session carries a MaquinaProva and no MaquinaLicao, and its Whis gets a help
        // factor of zero.
        SessaoSintonia sessao = new SessaoSintonia(jogador.m_20148_(), "prova", null,
                new MaquinaProva(c, agora()));
        sessao.whis = PonteWhisG.invocar(jogador, 0.0, ConterRegras.vidaWhis("prova", c.licoes.vidaWhisFator));
        if (sessao.whis == null) { SintoniaSala.voltar(jogador, sessao, false); return "sem_whis"; }
        sessao.ensaio = ensaio;
        if (!ensaio) e.prova.tentativas++;
        SESSOES.put(jogador.m_20148_(), sessao);
        jogador.m_213846_(Component.m_237115_("sintonia.prova.comeca"));
        if (ensaio) jogador.m_213846_(Component.m_237115_("sintonia.guia.ensaio.comeca"));
        SintoniaApresentacao.abriu(jogador, sessao, 0.0);
        enviarEstado(jogador, true);
        return null;
    }

    /** Desistencia do exame em curso. Retorna true se havia sessao. */
    public static boolean desistir(ServerPlayer jogador) {
        SessaoSintonia s = jogador == null ? null : SESSOES.get(jogador.m_20148_());
        if (s == null) return false;
        // Giving up goes through terminar with "desistiu", which counts as a failure only if the
        // session was in the fight.
        terminar(jogador, s, "desistiu");
        return true;
    }

    /** Retorna {@code null} se o jogador esta livre ou a chave de recusa. */
    public static String ocupadoPara(ServerPlayer jogador) {
        return ocupado(jogador);
    }

    /** So entra em exame com todo o resto recolhido. Retorna null se livre ou a chave de recusa. */
    static String ocupado(ServerPlayer jogador) {
        // Own and CajadoServico sessions are checked first, then an active fight on an existing
        // meter.
        if (emSessao(jogador) || CajadoServico.emSessao(jogador.m_20148_())) return "em_sessao";
        // consulta sem criar um medidor novo
        if (MEDIDORES.containsKey(jogador.m_20148_()) && medidor(jogador).emLuta(agora(), cfg())) return "em_luta";
        // sistemas opcionais: falha de leitura ou de ligacao nao bloqueia
        try {
            if (TmServico.sessaoDe(jogador.m_20148_()) != null) return "ocupado";
        } catch (RuntimeException | LinkageError ignored) { }
        try {
            if (DsService.corridaDe(jogador) != null) return "ocupado";
        } catch (RuntimeException | LinkageError ignored) { }
        try {
            if (BossFightService.emCena(jogador)) return "ocupado";
        } catch (RuntimeException | LinkageError ignored) { }
        return null;
    }

    /** Conter: destransforma, para de carregar Ki e limita a liberacao de poder. */
    static void conter(ServerPlayer jogador, StatsData d, SintoniaConfig c) {
        try {
            // Android-upgraded players revert through TransformationsHelper; other players clear
            // their active form. Then the stack form is cleared and ki charging stops.
            boolean suprema = emForma(d);
            if (suprema) {
                if (d.getStatus().isAndroidUpgraded()) {
                    TransformationsHelper.revertToBaseForm(jogador, d);
                } else {
                    d.getCharacter().clearActiveForm(jogador);
                }
            }
            if (d.getCharacter().hasActiveStackForm()) {
                d.getCharacter().clearActiveStackForm(jogador);
            }
            d.getStatus().setChargingKi(false);
            // Power release is capped, never raised: with a cap of 50, 80 becomes 50 and 30 stays
            // 30.
            if (d.getResources().getPowerRelease() > c.dominio.conterLiberacaoMax) {
                d.getResources().setPowerRelease(c.dominio.conterLiberacaoMax);
            }
        } catch (RuntimeException e) {
            // Errors are logged and swallowed, so a stats failure does not abort the exam or the
            // output being processed.
            LogUtils.getLogger().warn("[V15-R sintonia] conter: {}", e.toString());
        }
    }

    /* ---------- MAQUINA: sinais e processamento ---------- */

    static void sinal(ServerPlayer jogador, SessaoSintonia s, Sinal tipo, int extra) {
        // A signal to a finished or absent session is ignored. Otherwise the machine's outputs go
        // straight to processar.
        if (s == null || s.acabou()) return;
        processar(jogador, s, s.sinal(tipo, extra, agora()));
    }

    static void sinal(ServerPlayer jogador, Sinal tipo, int extra) {
        // Looks up the current session; when there is none, sinal receives null and ignores the
        // signal.
        sinal(jogador, SESSOES.get(jogador.m_20148_()), tipo, extra);
    }

    private static void processar(ServerPlayer jogador, SessaoSintonia sessao, List<Saida> saidas) {
        boolean algoMudou = false;
        // Trial lines use their own key prefix.
        String chavePrefixo = sessao.ehProva() ? "sintonia.fala.prova." : "sintonia.fala.";
        // com a apresentacao ativa, as mensagens de chat desta maquina ficam caladas
        boolean calarFalas = SintoniaApresentacao.calaFalas();
        for (Saida saida : saidas) {
            // Every output reaches SintoniaApresentacao before the chat handling below, even when
            // lines are silenced.
            SintoniaApresentacao.saida(jogador, sessao, saida);
            switch (saida.tipo()) {
                case FALA -> {
                    // a abertura de licao usa a chave propria da licao
                    boolean aberturaPorConta = !calarFalas && saida.chave().equals("abertura")
                            && !sessao.ehProva();
                    // For output key "abertura" in lesson "x", the key is
                    // "sintonia.fala.x.abertura". In a trial, the key is
                    // "sintonia.fala.prova.abertura".
                    if (!calarFalas) jogador.m_213846_(Component.m_237115_(aberturaPorConta
                            ? "sintonia.fala." + sessao.id + ".abertura" : chavePrefixo + saida.chave()));
                }
                case JANELA -> {
                    // Only b == 1 sends the "agora" title, and only when lines are not silenced.
                    // Every window output still marks the HUD as changed.
                    if (saida.b() == 1 && !calarFalas) jogador.f_8906_.m_9829_(
                            new ClientboundSetTitleTextPacket(
                                    Component.m_237115_("sintonia.fala.agora")));
                    algoMudou = true;
                }
                case RACHOU -> {
                    if (!calarFalas) jogador.m_213846_(Component.m_237110_("sintonia.prova.rachou",
                            Component.m_237115_("sintonia.prova.causa." + saida.chave()), saida.a()));
                    algoMudou = true;
                }
                case SELOU -> {
                    if (!calarFalas) jogador.m_213846_(Component.m_237110_("sintonia.prova.selou",
                            saida.a() + 1, saida.b()));
                    algoMudou = true;
                }
                case MOVIMENTO -> {
                    // a == 1: Conter comeca; a == 2: abre o painel de treino
                    if (saida.a() == 1) conter(jogador, dados(jogador), cfg());
                    if (saida.a() == 2) {
                        // With m3TempoMaxS 45, the panel gets (45 * 4 + 30) s, which is 210000 ms.
                        long duracao = (cfg().prova.m3TempoMaxS * 4L + 30L) * 1000L;
                        sessao.painelAberto = PainelTreino.iniciar(jogador, duracao) == null;
                    }
                    algoMudou = true;
                }
                // Posture undo and pressure act on the Whis only and leave the HUD flag untouched.
                case DESFAZ_POSTURA -> PonteWhisG.desfazerPostura(sessao.whis);
                case PRESSAO -> PonteWhisG.pressao(sessao.whis, saida.a());
                // Any other output type counts as a change.
                default -> algoMudou = true;
            }
        }
        if (algoMudou) sessao.ultimoHud = 0; // forca atualizacao ja no proximo tique
        // The session ends here once the machine reports acabou. The null reason means the machine
        // itself finished it.
        if (sessao.acabou()) terminar(jogador, sessao, null);
    }

    /** Encerra a sessao; motivoAborto null = fim pela propria maquina. */
    static void terminar(ServerPlayer jogador, SessaoSintonia sessao, String motivoAborto) {
        // emLuta is read before abortar is called, so the failure test uses the fight state at the
        // moment the abort arrived.
        boolean emLuta = sessao.emLuta();
        if (motivoAborto != null) sessao.abortar(motivoAborto);
        // A failure means no success and either the machine ended the session, or the player gave
        // up or left during the fight. Other reasons, such as "desligado" or "whis_caiu", never
        // count as failures.
        boolean falhou = !sessao.sucesso()
                && (motivoAborto == null || (emLuta && ("desistiu".equals(motivoAborto)
                || "saiu".equals(motivoAborto))));
        // The two-argument remove drops the entry only if it still maps to this exact session.
        SESSOES.remove(sessao.jogador, sessao);
        PonteWhisG.soltarPostura(sessao.whis);
        // despedir decides whether the Whis stays in the room; the Whis is ended only when it does
        // not. The player is returned from the room either way.
        boolean vivoNaSala = SintoniaApresentacao.despedir(jogador, sessao, motivoAborto);
        if (!vivoNaSala) PonteWhisG.encerrar(sessao.whis);
        if (sessao.painelAberto && jogador != null) PainelTreino.encerrar(jogador);
        SintoniaSala.voltar(jogador, sessao, vivoNaSala);
        // The cleanup above runs even for a player who is gone; recording results needs a
        // connected player.
        if (jogador == null) return; // saiu do servidor: nada a registrar
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        SintoniaConfig c = cfg();
        if (e == null) return;
        long agora = agora();
        // Rehearsals record nothing. They only send a pass or end message, mirror the skill, send
        // the final live packet and sync.
        if (sessao.ensaio) {
            jogador.m_213846_(Component.m_237115_(sessao.sucesso()
                    ? "sintonia.guia.ensaio.passou" : "sintonia.guia.ensaio.fim"));
            espelharSkill(jogador, d);
            vivo(jogador, sessao, true);
            enviarEstado(jogador, true);
            return;
        }
        // falha sem acao nenhuma nao conta tentativa
        if (falhou && c.guia.semAcaoNaoConta && semAcao(sessao)
                && (sessao.ehProva() || !"ki".equals(sessao.motivo()))) {
            int naoContou = 0;
            if (sessao.ehProva()) { e.prova.tentativas = Math.max(0, e.prova.tentativas - 1); }
            else {
                SintoniaEstado.Contagem cont = e.contagem(sessao.id); cont.tentativas = Math.max(0, cont.tentativas - 1);
            }
            jogador.m_213846_(Component.m_237115_("sintonia.guia.nao_contou"));
            vivo(jogador, sessao, true);
            enviarEstado(jogador, true);
            return;
        }
        if (sessao.ehProva()) {
            SintoniaEstado.ProvaReg r = e.prova;
            if (sessao.sucesso()) {
                // A win stores its time, the race and the sealed count, which Progressao later
                // uses to judge whether the trial is still valid.
                r.vencida = true;
                r.vencidaEm = agora;
                r.racaNaVitoria = raca(d);
                r.seladasNaVitoria = sessao.prova.seladas();
                jogador.m_213846_(Component.m_237115_("sintonia.prova.vitoria"));
            } else if (falhou) {
                r.falhas++;
                if (motivoAborto != null) r.desistencias++;
                // The movement index is clamped to 0..2, so 5 lands in slot 2 and -1 lands in slot
                // 0.
                r.falhasPorMovimento[Math.max(0, Math.min(2, sessao.prova.movimento()))]++;
                for (String causa : sessao.prova.causas()) r.rachaduras.merge(causa, 1, Integer::sum);
                // Only the very first trial failure can skip the wait, and only when
                // primeiraFalhaSemEsperaProva is on.
                if (c.guia.primeiraFalhaSemEsperaProva && r.falhas == 1) {
                    // primeira falha da prova sem espera
                    jogador.m_213846_(Component.m_237115_("sintonia.guia.primeira_livre"));
                } else {
                    // The wait is shown in minutes, rounded up: esperaFalhaS 90 gives (90 + 59) /
                    // 60 = 2, and 60 gives 1.
                    r.esperaAte = agora + c.prova.esperaFalhaS * 1000L;
                    jogador.m_213846_(Component.m_237110_("sintonia.prova.falha",
                            (c.prova.esperaFalhaS + 59) / 60));
                }
            }
        } else {
            SintoniaEstado.Contagem cont = e.contagem(sessao.id);
            if (sessao.sucesso()) {
                cont.vitorias++;
                e.passarGrau(sessao.licao.selo, sessao.licao.grau, raca(d));
                jogador.m_213846_(Component.m_237110_("sintonia.licao.vitoria",
                        Component.m_237115_("sintonia.selo." + sessao.licao.selo.id), sessao.licao.grau));
            } else if (falhou) {
                cont.falhas++;
                if (motivoAborto != null) cont.desistencias++;
                // An empty motive is recorded as "?". melhor keeps the highest progress reached
                // across failures.
                cont.motivos.merge(sessao.motivo().isEmpty() ? "?" : sessao.motivo(), 1, Integer::sum);
                cont.melhor = Math.max(cont.melhor, sessao.licao.progresso());
                // na primeira falha, sem espera
                if (c.guia.primeiraFalhaSemEspera && cont.falhas == 1) {
                    jogador.m_213846_(Component.m_237110_("sintonia.guia.primeira_livre_licao",
                            Component.m_237115_("sintonia.motivo." + sessao.motivo())));
                } else {
                    cont.esperaAte = agora + c.licoes.esperaFalhaS * 1000L;
                    jogador.m_213846_(Component.m_237110_("sintonia.licao.falha",
                            Component.m_237115_("sintonia.motivo." + sessao.motivo()),
                            (c.licoes.esperaFalhaS + 59) / 60));
                }
            }
        }
        // Every counted ending mirrors the skill, sends the final live packet and forces a state
        // sync.
        espelharSkill(jogador, d);
        vivo(jogador, sessao, true);
        enviarEstado(jogador, true);
    }

    /** Sessao abandonada quase sem ter sido jogada: nenhuma acao e quase nenhum progresso. */
    static boolean semAcao(SessaoSintonia s) {
        // Any recorded action keeps the session counted. Otherwise a trial is without action only
        // at movement 0, and a lesson only below 5% progress (0.05).
        if (s.acoes > 0) return false;
        return s.ehProva() ? s.prova.movimento() == 0 : s.licao.progresso() < 0.05;
    }

    /* ---------- TIQUE ---------- */

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        SintoniaConfig c = cfg();
        MinecraftServer server = event.getServer();
        if (server == null) return;
        if (!c.ativo) {
            // desligou no meio: encerra todas as sessoes
            if (!SESSOES.isEmpty()) {
                // Iterates over a copy because terminar removes entries from SESSOES during the
                // loop. "desligado" never counts as a failure.
                for (SessaoSintonia s : List.copyOf(SESSOES.values())) {
                    terminar(server.m_6846_().m_11259_(s.jogador), s, "desligado");
                }
            }
            return;
        }
        long agora = agora();
        // sessoes primeiro
        for (SessaoSintonia sessao : List.copyOf(SESSOES.values())) {
            ServerPlayer jogador = server.m_6846_().m_11259_(sessao.jogador);
            // A player no longer online ends the session as "saiu", with no stats recorded. A dead
            // or missing Whis ends it as "whis_caiu".
            if (jogador == null) { terminar(null, sessao, "saiu"); continue; }
            if (sessao.whis == null || !sessao.whis.m_6084_()) {
                terminar(jogador, sessao, "whis_caiu");
                continue;
            }
            passoSessao(jogador, sessao, c, agora);
        }
        // jogadores em geral a cada 4 ticks: medidor, espelho de skill e envio do estado
        int tick = server.m_129921_();
        // Per-player work runs only on ticks divisible by 4.
        if (tick % 4 != 0) return;
        for (ServerPlayer jogador : server.m_6846_().m_11314_()) {
            StatsData d = dados(jogador);
            SintoniaEstado e = estado(d);
            if (e == null || !d.getStatus().isHasCreatedCharacter()) continue;
            MedidorJogador m = medidor(jogador);
            // Movement is fed to the meter on these ticks even while a session runs.
            m.movimento(jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                    jogador.m_146908_(), jogador.m_146909_(), agora, c);
            if (!emSessao(jogador) && !CajadoServico.emSessao(jogador.m_20148_())) {
                if (m.emLuta(agora, c)) {
                    int markers = 0;
                    try { markers = ChampionsBattleMeterService.bars(jogador); } catch (RuntimeException | LinkageError ignored) { }
                    // kiFracao example: 300 of 1200 energy gives 0.25. A max of 0 gives 0 instead
                    // of dividing by zero.
                    double kiFracao = d.getMaxEnergy() > 0 ? d.getResources().getCurrentEnergy() / d.getMaxEnergy() : 0;
                    MedidorJogador.Resultado gerado = m.tique(agora, markers, emForma(d), kiFracao, e, raca(d),
                            bonus(d, c), c);
                    avisarGanho(jogador, d, gerado);
                } else m.tique(agora, 0, false, 0, e, "", null, c);
            }
            // a cada 100 ticks, espalhado por jogador: verifica troca de raca e reespelha a skill
            if (tick % 100 == Math.abs(jogador.m_20148_().hashCode()) % 25 * 4) {
                String raca = raca(d);
                // RACA.put returns the previous race. A first sighting (null) or a changed race
                // forces an immediate sync; otherwise EstadoReenvio decides whether to resend.
                if (!raca.equals(RACA.put(jogador.m_20148_(), raca))) {
                    enviarEstado(jogador, true); // mudou a raca: envia na hora
                } else {
                    enviarEstadoPeriodico(jogador);
                }
                espelharSkill(jogador, d);
            }
        }
    }

    private static void passoSessao(ServerPlayer jogador, SessaoSintonia s, SintoniaConfig c, long agora) {
        StatsData d = dados(jogador);
        // Stats that cannot be read end the session as "saiu".
        if (d == null) { terminar(jogador, s, "saiu"); return; }
        // postura do Whis so segura durante a luta, conforme a licao ou o movimento da prova
        PonteWhisG.postura(s.whis, c.licoes.posturaWhis,
                s.emLuta() && ConterRegras.posturaNaLicao(s.id, s.ehProva() ? s.prova.movimento() : -1));
        // passo de mais de 0,2 bloco no plano ou giro de mais de 3 graus conta como atividade
        double dx = jogador.m_20185_() - s.px, dz = jogador.m_20189_() - s.pz;
        // 0.04 is 0.2 squared, so the distance is compared without a square root. A NaN px marks
        // the first step, which always sets the baseline. Only moves during the fight send
        // ATIVIDADE.
        if (Double.isNaN(s.px) || dx * dx + dz * dz > 0.04
                || Math.abs(jogador.m_146908_() - s.pyaw) > 3.0f) {
            s.px = jogador.m_20185_(); s.py = jogador.m_20186_(); s.pz = jogador.m_20189_(); s.pyaw = jogador.m_146908_();
            if (s.emLuta()) sinal(jogador, s, Sinal.ATIVIDADE, 0);
        }
        // sinal de vigor zerado apenas na transicao
        boolean vigorZero = d.getResources().getCurrentStamina() <= 0f;
        // Only the change from stamina above 0 to 0 signals; staying at 0 does not repeat the
        // signal.
        if (vigorZero && !s.vigorZero) sinal(jogador, s, Sinal.VIGOR_ZERO, 0);
        s.vigorZero = vigorZero;
        if (s.acabou()) return; // um sinal pode ter terminado a sessao agora
        int markers = 0;
        try {
            markers = ChampionsBattleMeterService.bars(jogador);
        } catch (RuntimeException | LinkageError ignored) { /* leitura opcional nao altera o exame */ }
        // Only panel sessions are judged by PainelTreino. The posture flag set by the postura hook
        // is passed in, then cleared for this tick.
        Leitura.EstadoRaca estado = s.usaPainel()
                ? PainelTreino.avaliar(jogador, s.posturaQuebrouAgora) : Leitura.EstadoRaca.SEM_REGRA;
        s.posturaQuebrouAgora = false; // consumido neste tique
        // Five or more battle-meter bars becomes the first Leitura field.
        processar(jogador, s, s.tique(agora, new Leitura(markers >= 5, estado, kiContido(d, c))));
        // processar pode ter terminado a sessao: nao atualiza HUD de sessao encerrada
        if (SESSOES.get(jogador.m_20148_()) != s) return;
        // The HUD is sent at most every 500 ms. processar resets ultimoHud to 0 on any change, so
        // agora - 0 passes at once.
        if (agora - s.ultimoHud >= 500L) {
            s.ultimoHud = agora;
            if (!SintoniaApresentacao.calaBarra(s)) {
                jogador.m_5661_(Component.m_237110_(s.chaveHud(), s.hud(agora)), true);
            }
        }
        // The live packet is throttled inside vivo.
        vivo(jogador, s, false);
    }

    /** Pacote de sessao viva (throttle 250ms; fim sempre envia). */
    static void vivo(ServerPlayer jogador, SessaoSintonia s, boolean transicao) {
        long agora = agora();
        // Non-final packets go out at most every 250 ms, and only when the JSON differs from the
        // last one sent. transicao sets fim and skips both checks.
        if (!transicao && agora - s.ultimoVivo < 250L) return;
        JsonObject vivo = new JsonObject();
        vivo.addProperty("id", s.id);
        vivo.addProperty("fim", transicao);
        vivo.addProperty("sucesso", s.sucesso());
        vivo.addProperty("chave", s.chaveHud());
        JsonArray args = new JsonArray();
        for (Object arg : s.hud(agora)) args.add(String.valueOf(arg));
        vivo.add("hud", args);
        // Trials report movement, fill, open and sealed counts and the crack tolerance. Lessons
        // report progress, turn and slowness.
        if (s.ehProva()) {
            vivo.addProperty("fase", s.prova.fase().name());
            vivo.addProperty("movimento", s.prova.movimento());
            vivo.addProperty("enchimento", s.prova.enchimento());
            vivo.addProperty("abertas", s.prova.abertas());
            vivo.addProperty("seladas", s.prova.seladas());
            vivo.addProperty("toleradas", cfg().prova.rachadurasToleradas);
        } else {
            vivo.addProperty("fase", s.licao.fase().name());
            vivo.addProperty("progresso", s.licao.progresso());
            vivo.addProperty("virou", s.licao.virou());
            vivo.addProperty("lentidao", s.licao.lentidao);
        }
        String json = vivo.toString();
        // pacote igual ao ultimo nao e reenviado
        if (!transicao && json.equals(s.ultimoVivoJson)) return;
        s.ultimoVivo = agora;
        s.ultimoVivoJson = json;
        SintoniaRede.vivo(jogador, json);
    }

    /* ---------- espelhos passivos ---------- */

    /** Espelha a prova valida no nivel da skill da saga. */
    public static void espelharSkill(ServerPlayer jogador, StatsData d) {
        SintoniaConfig c = cfg();
        SintoniaEstado e = estado(d);
        if (!c.ativo || e == null) return;
        // The value is 1 when the trial is valid for the current race, else 0, so a race change
        // seen in tique can flip it.
        int valor = Progressao.provaValida(e, raca(d)) ? 1 : 0;
        Skills skills = d.getSkills();
        // An unchanged level returns early, so no sync packet is sent.
        if (skills.getSkillLevel(c.saga.skillProva) == valor) return;
        skills.setSkillLevel(c.saga.skillProva, valor);
        // prova valida garante ao menos o nivel 1 na skill
        Skill ramo = skills.getSkill(c.saga.skillProva);
        // If the skill is still below level 1, its max level is raised to at least 1 before level
        // 1 is set.
        if (valor == 1 && ramo != null && ramo.getLevel() < 1) {
            ramo.setMaxLevel(Math.max(1, ramo.getMaxLevel()));
            ramo.setLevel(1);
        }
        try {
            // Sync failures are swallowed; the level change stands.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(jogador), jogador);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /** Envia o estado ao proprio jogador. {@code force} ignora o anti-spam. */
    public static void enviarEstado(ServerPlayer jogador, boolean force) {
        if (jogador == null) return;
        String json = jsonEstado(jogador);
        // Without force, a JSON identical to the last one sent is skipped. Either way, a sent JSON
        // becomes the new reference for both send paths.
        if (!force && json.equals(ULTIMO_ESTADO.get(jogador.m_20148_()))) return;
        ULTIMO_ESTADO.put(jogador.m_20148_(), json);
        SintoniaRede.estado(jogador, json);
    }

    /** Reenvio periodico: so envia quando EstadoReenvio decide que o JSON deve ser reenviado. */
    static void enviarEstadoPeriodico(ServerPlayer jogador) {
        if (jogador == null) return;
        String json = jsonEstado(jogador);
        if (!EstadoReenvio.deveReenviar(ULTIMO_ESTADO.get(jogador.m_20148_()), json)) return;
        ULTIMO_ESTADO.put(jogador.m_20148_(), json);
        SintoniaRede.estado(jogador, json);
    }

    private static String jsonEstado(ServerPlayer jogador) {
        StatsData d = dados(jogador);
        SintoniaEstado e = estado(d);
        SintoniaConfig c = cfg();
        // When Sintonia is off or there is no state, the sent JSON only marks the system as
        // inactive.
        if (e == null || !c.ativo) return "{\"ativo\":false}";
        boolean rito = false;
        // A missing gate module leaves rito false.
        try { rito = SintoniaPortao.ritoFeito(d); } catch (RuntimeException | LinkageError ignored) { /* sem portao, sem rito */ }
        JsonObject dados = AbaDados.montar(e, raca(d), c, id -> missaoFeita(d, id, c), rito, bonus(d, c),
                ramo(d, c), sessaoId(jogador), agora());
        // 4o selo, vindo do cajado
        JsonObject selo4 = CajadoServico.seloJson(jogador);
        // selo4 is added only when CajadoServico returns one.
        if (selo4 != null) dados.add("selo4", selo4);
        return dados.toString();
    }

    /** Pedido da GUI (payload). Centraliza a resposta de recusa. */
    public static void pedido(ServerPlayer jogador, int tipo, String pacote) {
        String recusa = null;
        // tipo 0 syncs, 1 starts a lesson, 2 starts a trial (a null package becomes an empty
        // mode), and 3 gives up; other values are ignored.
        switch (tipo) {
            case 0 -> enviarEstado(jogador, true);
            case 1 -> recusa = iniciarLicao(jogador, pacote);
            case 2 -> recusa = iniciarProva(jogador, pacote == null ? "" : pacote);
            case 3 -> desistir(jogador);
            default -> { }
        }
        // Any refusal also forces a state sync after the message.
        if (recusa != null) {
            // chaves salas.* ja vem completas; as demais ganham o prefixo de recusa
            jogador.m_213846_(Component.m_237115_(recusa.startsWith("salas.")
                    ? recusa : "sintonia.recusa." + recusa));
            enviarEstado(jogador, true);
        }
    }

    /* ---------- CICLO DE VIDA ---------- */

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        StatsData d = dados(jogador);
        // Login stores the race as the baseline, so the first periodic check does not see a
        // change.
        RACA.put(jogador.m_20148_(), raca(d));
        espelharSkill(jogador, d);
        enviarEstado(jogador, true);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        SessaoSintonia s = SESSOES.get(jogador.m_20148_());
        // The session ends as "saiu" before the maps are cleared; this is a failure if the player
        // was in the fight.
        if (s != null) terminar(jogador, s, "saiu");
        UUID id = jogador.m_20148_();
        MEDIDORES.remove(id);
        DEFESA.remove(id);
        FINALIZOU.remove(id);
        ULTIMO_ESTADO.remove(id);
        ULTIMO_GANHO_MS.remove(id);
        RACA.remove(id);
    }

    @SubscribeEvent
    public static void morreu(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer jogador)) return;
        SessaoSintonia s = SESSOES.get(jogador.m_20148_());
        // Death ends the session as "saiu", the same as leaving.
        if (s != null) terminar(jogador, s, "saiu");
    }

    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        // mudar de mundo encerra a sessao como saida
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        SessaoSintonia s = SESSOES.get(jogador.m_20148_());
        if (s != null) terminar(jogador, s, "saiu");
    }

    @SubscribeEvent
    public static void sobe(ServerAboutToStartEvent event) {
        // The gate is registered before the server starts.
        SintoniaPortao.registrar();
    }

    @SubscribeEvent
    public static void subiu(ServerStartedEvent event) {
        // garante as skills do portao com o servidor ja no ar
        if (Sintonia.ativo()) try { PortaoRegistro.garantirSkills(); } catch (RuntimeException | LinkageError ignored) { }
    }

    @SubscribeEvent
    public static void para(ServerStoppingEvent event) {
        // Stopping ends every session as "desligado", which is never a failure, then clears the
        // sessions and meters.
        for (SessaoSintonia s : List.copyOf(SESSOES.values())) {
            terminar(event.getServer().m_6846_().m_11259_(s.jogador), s, "desligado");
        }
        SESSOES.clear();
        MEDIDORES.clear();
    }
}
