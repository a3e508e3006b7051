package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.api.artefatos.ArtefatosEquipEvent;
import com.dragonminez.champions.artefatos.net.ArtefatosCatalogoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSaldoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.BonusStats;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Integração do sistema com o ciclo do servidor.
 *
 * <p>Aplica os efeitos das peças equipadas como bônus no sistema de stats ({@link BonusStats}) e como modificadores de atributo, atende as ações da tela e
 * sincroniza o cliente.
 *
 * <p>Quando o sistema está desligado, os totais ficam vazios ⇒ todo fator vira exatamente {@code 1.0} ⇒ o bônus é <em>removido</em> do {@link BonusStats}
 * (sem deixar resíduo) e os modificadores de atributo voltam a zero.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosServico {

    private static final Logger LOG = LogUtils.getLogger();
    private static final Random RNG = new Random();
    private static final Gson GSON_REDE = new Gson();

    /**
     * Name-based UUIDs from fixed strings give the same id on every run. This lets modificador
     * find and replace its own modifier instead of stacking a new one after each restart.
     */
    static final UUID MOD_CHANCE_CRITICA =
            UUID.nameUUIDFromBytes("dmz:artefatos/chance_critica".getBytes(StandardCharsets.UTF_8));
    static final UUID MOD_DANO_CRITICO =
            UUID.nameUUIDFromBytes("dmz:artefatos/dano_critico".getBytes(StandardCharsets.UTF_8));

    /** A ordem importa só como ordem de escrita — não de cálculo, que é aditivo. */
    private static final List<String> ATRIBUTOS = List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");

    /** Tamanho do inventário principal: é só dele que o contexto lê e retira peças. */
    private static final int INVENTARIO = 36;

    // ===== Estado em memória =====

    /** O que aplicamos, anotado, para o {@code tick} detectar dessincronia sem recalcular as stats. */
    private static final Map<UUID, Esperado> ESPERADO = new HashMap<>();

    // Pagamento: no modo comando a ação só se executa se o script responder a tempo pelo
    // {@link #pagamento}. Sem economia registrada o comando não é chamado; com {@code exigir}
    // a ação é recusada, sem ele segue sem custo.
    private static final Map<String, Boolean> PAGAMENTOS = new HashMap<>();
    private static final Map<String, Map<String, Long>> SALDOS = new HashMap<>();
    private static volatile boolean saldoMudo;
    private static volatile boolean economiaRegistrada;
    private static volatile String economiaFonte = "";

    /** Ouvintes de equipar, por nome. */
    private static final Map<String, Consumer<String>> OUVINTES_EQUIPAR = new LinkedHashMap<>();

    private static final Map<String, Consumer<String>> OUVINTES_PROC = new LinkedHashMap<>();
    /** Último erro, para o painel de Integração. */
    static volatile String ultimoErro = "";

    private record Esperado(
            Map<String, Double> fatores, double chance, double danoCritico
    ) {}

    private ArtefatosServico() {}

    // ===== Vida do servidor =====

    @SubscribeEvent
    public static void subindo(ServerAboutToStartEvent event) {
        // Reload first, since publicarCores reads the current config.
        ArtefatosConfig.reload();
        publicarCores();
        // Each server start needs the script to register the economy again.
        economiaRegistrada = false;
        PAGAMENTOS.clear();
        // Sem o sistema de bosses neste build, os conjuntos de boss ficam ocultos.
        try {
            // LinkageError is caught as well as runtime errors, so a build without the bosses
            // classes still starts.
            BossesConfig.aoRecarregar(AO_RECARREGAR_BOSSES);
        } catch (RuntimeException | LinkageError ignorado) {
            LOG.debug("[Artefatos] sem o sistema de bosses: os conjuntos de boss ficam ocultos ({})", ignorado.toString());
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Clears per-player state so that a later server start in the same process begins empty.
        ESPERADO.clear();
        TAXA.clear();
        PAGAMENTOS.clear();
        economiaRegistrada = false;
    }

    /**
     * Publica as cores das raridades e dos conjuntos e os nomes das fontes para o texto dos itens. Roda a cada reload.
     */
    static void publicarCores() {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        Map<String, Integer> raridades = new HashMap<>();
        Map<String, Integer> conjuntos = new HashMap<>();
        for (ArtefatosConfig.Raridade r : cfg.raridades)
            raridades.put(r.id, Math.max(0, ArtefatosConfig.cor(r.cor)));
        for (ArtefatosConfig.Conjunto c : cfg.conjuntos)
            conjuntos.put(c.id, Math.max(0, ArtefatosConfig.cor(c.cor)));
        ArtefatosTexto.cores(raridades, conjuntos);
        ArtefatosTexto.fontes(nomesDasFontes(cfg));
    }

    /** {@code fonte_id → nome}, para o tooltip do item. Sem nome, usa a chave {@code artefatos.fonte.<tipo>}. */
    public static Map<String, String> nomesDasFontes(ArtefatosConfig.Values cfg) {
        Map<String, String> nomes = new HashMap<>();
        for (ArtefatosConfig.Fonte f : cfg.fontes)
            nomes.put(f.id, f.nome == null || f.nome.isEmpty() ? "artefatos.fonte." + f.tipo : f.nome);
        return nomes;
    }

    // ===== Sessão do jogador =====

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        try {
            ArtefatosConta conta = ArtefatosConta.ler(p);
            // Runs before aplicar so that ownership recorded in the registry matches the account
            // before effects are derived from it.
            conferirRegistro(p, conta);
            // Remove os bônus deixados pelo sistema antigo.
            StatsData chars = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            // Legacy bonuses are removed before aplicar writes the current ones.
            if (chars != null && limparLegado(chars.getBonusStats())) {
                LOG.info(
                        "[Artefatos] {}: bônus do sistema antigo ({}) removidos",
                        p.m_36316_().getName(), BONUS_LEGADO
                );
                NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
            }
            aplicar(p, conta);
            enviarCatalogo(p);
            sync(p, conta, /* completo */ true, false, null, null, null);
        } catch (RuntimeException e) {
            LOG.error("[Artefatos] login de {} falhou", p.m_36316_().getName(), e);
        }
    }

    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) reaplicar(p);
    }

    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) reaplicar(p);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending screen openings are not cleared here; tick drops them once due if the player is
        // gone.
        UUID id = event.getEntity().m_20148_();
        ArtefatosCombate.esquecer(id);
        ESPERADO.remove(id);
        TAXA.remove(id);
    }

    /** Tick do servidor em que a tela abre, por jogador. */
    private static final Map<UUID, Integer> ABRIR = new HashMap<>();

    /** Fonte pedida para abrir na tela de escolha. Ausente = tela comum. */
    private static final Map<UUID, String> ABRIR_ESCOLHA = new HashMap<>();

    /**
     * Abre a tela depois de {@code atraso} ticks do servidor (no máximo 100). 0 ou menos abre na hora.
     */
    public static void abrirDepois(ServerPlayer p, int atraso) {
        if (p == null) return;
        // Clears a pending choice request so that a plain open scheduled later isn't turned into a
        // choice screen by tick.
        ABRIR_ESCOLHA.remove(p.m_20148_());
        if (atraso <= 0) {
            abrir(p);
            return;
        }
        MinecraftServer server = p.m_20194_();
        // The delay is capped at 100, so 250 becomes now + 100. Without a server nothing is
        // scheduled.
        if (server != null) ABRIR.put(p.m_20148_(), server.m_129921_() + Math.min(100, atraso)); // tick absoluto
    }

    /**
     * Como {@link #abrirDepois}, mas abre a tela de escolha da fonte indicada.
     */
    public static void abrirEscolhaDepois(ServerPlayer p, String fonteId, int atraso) {
        if (p == null) return;
        if (atraso <= 0) {
            abrirEscolha(p, fonteId);
            return;
        }
        MinecraftServer server = p.m_20194_();
        if (server == null) return;
        int alvo = server.m_129921_() + Math.min(100, atraso);
        ABRIR.put(p.m_20148_(), alvo);
        // A null source is stored as "" so tick still opens the choice screen; abrirEscolha then
        // sends an empty key.
        ABRIR_ESCOLHA.put(p.m_20148_(), fonteId == null ? "" : fonteId);
    }

    /** Abre as telas atrasadas e confere, a cada 40 ticks, o que o {@link #aplicar} aplicou. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Abre as telas cujo atraso já venceu.
        if (!ABRIR.isEmpty()) {
            int agora = server.m_129921_();
            // Iterates a copy because due entries are removed from ABRIR inside the loop.
            for (var e : List.copyOf(ABRIR.entrySet())) {
                if (e.getValue() > agora) continue;
                ABRIR.remove(e.getKey());
                // Always removed, so whether an entry exists decides between the choice screen and
                // the plain one. Entries for players who are gone are dropped without opening
                // anything.
                String fonte = ABRIR_ESCOLHA.remove(e.getKey());
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                if (p != null && fonte != null) abrirEscolha(p, fonte);
                else if (p != null) abrir(p);
            }
        }

        // Runs only when the tick count modulo 40 equals 7, which is once every 40 ticks.
        if (server.m_129921_() % 40 != 7) return;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            try {
                // Only a mismatch triggers reaplicar, so stats are not recalculated every check.
                if (!confere(p)) reaplicar(p);
            } catch (RuntimeException e) {
                // One player's failure is recorded and the loop goes on with the others.
                ultimoErro = e.toString();
            }
        }
    }

    // ===== Aplicação dos efeitos ao jogador =====

    /** Reaplica os efeitos a partir da conta gravada. */
    static void reaplicar(ServerPlayer player) {
        try {
            aplicar(player, ArtefatosConta.ler(player));
        } catch (RuntimeException e) {
            LOG.warn("[Artefatos] reaplicar {} falhou: {}", player.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Recalcula e (re)aplica todos os efeitos derivados da conta: bônus de atributo no sistema de stats, modificadores de crítico e passivas de combate.
     */
    public static void aplicar(ServerPlayer p, ArtefatosConta conta) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        // Effects need both the config switch and RegrasGate permission; otherwise every factor
        // resets to 1.0.
        boolean ativo = cfg.ativo && RegrasGate.artefatosPermitidos(p);

        List<PecaArtefato> equipadas = equipadasValidas(cfg, conta);

        // Desligado ⇒ totais vazios ⇒ fatores = 1.0 ⇒ o BonusStats LIMPA (sem resíduo).
        Map<String, Double> porEfeito = ArtefatosRegras.porEfeito(cfg,
                ativo ? ArtefatosRegras.totais(cfg, equipadas) : Map.of());
        Map<String, Double> fatores = new LinkedHashMap<>();
        for (String s : ATRIBUTOS) {
            double m = porEfeito.getOrDefault(s, 0.0);
            // Clamped percent. The floor of -90 keeps the factor at 0.1 or more. For example, 25 →
            // 1.25 and -120 → -90 → 0.1. The ceiling comes from the config.
            m = Math.max(-90.0, Math.min(cfg.limites.atributoMax, m)); // em % aditivo
            // Near-zero totals snap to exactly 1.0, so the exact equality checks in escreverBonus
            // and confere remove the bonus instead of leaving a 1.0000001 entry.
            fatores.put(s, Math.abs(m) < 1e-9 ? 1.0 : 1.0 + (m / 100.0));
        }
        // Crit values are not clamped here; percent becomes a fraction, so 15 → 0.15.
        double chance = porEfeito.getOrDefault("chance_critica", 0.0) / 100.0;
        double danoCrit = porEfeito.getOrDefault("dano_critico", 0.0) / 100.0;

        // Aplica no sistema de stats (BonusStats).
        StatsData chars = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Progression is resent only when a bonus actually changed.
        if (chars != null && escreverBonus(chars.getBonusStats(), fatores))
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);

        // Crítico como modificadores de atributo:
        modificador(p, MainAttributes.CRIT_CHANCE.get(), MOD_CHANCE_CRITICA, "Artefatos: chance crítica", chance);
        modificador(p, MainAttributes.CRIT_DAMAGE.get(), MOD_DANO_CRITICO, "Artefatos: dano crítico", danoCrit);

        // Recorded after writing, so confere compares against what was just applied.
        ESPERADO.put(p.m_20148_(), new Esperado(fatores, chance, danoCrit));
        // Passives are empty while inactive, so combat effects are torn down too.
        ArtefatosCombate.reconstruir(p, conta, ativo
                ? ArtefatosRegras.passivasAtivas(cfg, ArtefatosRegras.contarConjuntos(cfg, equipadas))
                : List.of(), porEfeito);
    }

    /** Só conta o que está no seu slot <em>e</em> em um slot que existe — a config pode ter mudado. */
    static List<PecaArtefato> equipadasValidas(ArtefatosConfig.Values cfg, ArtefatosConta conta) {
        List<PecaArtefato> saida = new java.util.ArrayList<>();
        for (var e : conta.slots.entrySet()) {
            // A piece counts only when the slot key equals its own type and the config still
            // defines that slot.
            if (e.getKey().equals(e.getValue().tipo) && cfg.slot(e.getKey()) != null) saida.add(e.getValue());
        }
        return saida;
    }

    /**
     * Chaves de bônus do sistema antigo, removidas quando o jogador entra. O módulo nunca as usa.
     */
    static final List<String> BONUS_LEGADO = List.of(
            "champions_artifacts_flat", "champions_artifacts_percent");

    /**
     * DEF and STM stand in for RES, because legacy bonuses were stored per target stat.
     */
    private static final List<String> TODOS_STATS = List.of("STR", "SKP", "DEF", "STM", "VIT", "PWR", "ENE");

    static boolean limparLegado(BonusStats bs) {
        boolean mexeu = false;
        for (String stat : TODOS_STATS)
            for (String nome : BONUS_LEGADO)
                if (bs.hasBonus(stat, nome)) {
                    bs.removeBonus(stat, nome);
                    mexeu = true;
                }
        return mexeu;
    }

    /**
     * Escreve os fatores como bônus multiplicativos; fator {@code 1.0} remove o bônus. Devolve se algo mudou.
     */
    static boolean escreverBonus(BonusStats bs, Map<String, Double> fatores) {
        boolean mexeu = false;
        for (var e : fatores.entrySet()) {
            double fator = e.getValue();
            // RES atua sobre a defesa E o estamina com um único fator.
            List<String> alvos = e.getKey().equals("RES") ? List.of("DEF", "STM") : List.of(e.getKey());
            for (String alvo : alvos) {
                BonusStats.StatBonus existente = null;
                // If several entries share the name, the last one listed is the one compared.
                for (BonusStats.StatBonus b : bs.getBonuses(alvo))
                    if ("champions_artifacts".equals(b.name)) existente = b;

                // Exact comparison is enough because aplicar only ever produces exactly 1.0 for a
                // neutral stat.
                if (fator == 1.0) { // nunca deixar resíduo para trás
                    if (existente != null) {
                        bs.removeBonus(alvo, "champions_artifacts");
                        mexeu = true;
                    }
                    continue;
                }
                // Evita notificar a UI toda hora com o mesmo valor.
                if (existente != null && "*".equals(existente.operation) && existente.applyMultipliers
                        && Math.abs(existente.value - fator) <= 1e-9) continue;
                bs.addBonus(alvo, "champions_artifacts", "*", fator, true);
                mexeu = true;
            }
        }
        return mexeu;
    }

    /**
     * A zero value removes the modifier, and an equal value leaves it untouched. Otherwise the old
     * one is removed before adding, so only one modifier with this id exists.
     */
    private static void modificador(ServerPlayer p, Attribute attr, UUID id, String nome, double valor) {
        AttributeInstance inst = p.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier atual = inst.m_22111_(id);
        if (Math.abs(valor) < 1e-9) {
            if (atual != null) inst.m_22120_(id);
            return;
        }
        if (atual != null && Math.abs(atual.m_22218_() - valor) < 1e-9) return;
        if (atual != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, nome, valor, AttributeModifier.Operation.ADDITION));
    }

    static boolean confere(ServerPlayer p) {
        Esperado esp = ESPERADO.get(p.m_20148_());
        // No snapshot counts as a mismatch, so a player who was never applied gets reapplied by
        // tick.
        if (esp == null) return false;
        // Os bônus gravados no BonusStats ainda batem com o esperado?
        StatsData chars = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Without stats data only the crit modifiers are checked.
        if (chars != null) for (var e : esp.fatores().entrySet()) {
            for (String alvo : e.getKey().equals("RES") ? List.of("DEF", "STM") : List.of(e.getKey())) {
                BonusStats.StatBonus atual = null;
                for (BonusStats.StatBonus b : chars.getBonusStats().getBonuses(alvo))
                    if ("champions_artifacts".equals(b.name)) atual = b;
                boolean ok = e.getValue() == 1.0 ? atual == null
                        : atual != null && Math.abs(atual.value - e.getValue()) <= 1e-9;
                if (!ok) return false;
            }
        }
        return mod(p, MainAttributes.CRIT_CHANCE.get(), MOD_CHANCE_CRITICA, esp.chance())
                && mod(p, MainAttributes.CRIT_DAMAGE.get(), MOD_DANO_CRITICO, esp.danoCritico());
    }

    private static boolean mod(ServerPlayer p, Attribute attr, UUID id, double valor) {
        AttributeInstance inst = p.m_21051_(attr);
        // A player without this attribute counts as matching, mirroring modificador, which skips
        // such players.
        if (inst == null) return true;
        AttributeModifier atual = inst.m_22111_(id);
        return Math.abs(valor) < 1e-9 ? atual == null : atual != null && Math.abs(atual.m_22218_() - valor) < 1e-9;
    }

    // ===== Ações da tela =====

    /**
     * Toda ação da tela entra por aqui: taxa, sistema ligado e revisão são conferidos antes de executar.
     *
     * @param revisao a que a tela mostrou; desatualizada ⇒ recusa
     */
    public static void acao(
            ServerPlayer player, byte acao, String peca, String arg, int revisao
    ) {
        if (player == null || player.m_9232_()) return;
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConta conta = ArtefatosConta.ler(player);

        // Ação 0: só reenvia a conta inteira.
        if (acao == 0) {
            sync(player, conta, true, false, null, null, null);
            return;
        }
        // Fora do intervalo de ações conhecidas (1 a 10).
        if (acao < 0 || acao >= 11) {
            responder(player, conta, new ArtefatosAcoes.Res((byte) 1, acao, ""));
            return;
        }

        // The rate check comes before the active and revision checks, so refused and stale
        // requests also consume the budget.
        if (!taxa(player, cfg)) {
            responder(player, conta, new ArtefatosAcoes.Res((byte) 17, acao, peca));
            return;
        }
        if (!cfg.ativo) {
            responder(player, conta, new ArtefatosAcoes.Res((byte) 13, acao, peca));
            return;
        }
        // The screen must echo the current revision. Anything that bumps it (for example
        // fragmentos or limpar) invalidates actions already in flight.
        if (revisao != conta.revisao) {
            responder(player, conta, new ArtefatosAcoes.Res((byte) 15, acao, peca));
            return;
        }

        Set<String> mudados = new LinkedHashSet<>();
        Set<String> revelados = new LinkedHashSet<>();
        CtxJogador ctx = new CtxJogador(player, cfg);
        ArtefatosAcoes.Res r;
        try {
            r = ArtefatosAcoes.executar(ctx, cfg, conta, acao, peca == null ? "" : peca.trim(),
                            arg == null ? "" : arg.trim(), mudados, revelados);
        } catch (RuntimeException e) {
            // Em falha, relê a conta gravada e responde com erro, sem peças.
            LOG.error("[Artefatos] ação {} de {} falhou", acao, player.m_36316_().getName(), e);
            ultimoErro = e.toString();
            r = new ArtefatosAcoes.Res((byte) 1, acao, peca);
            // The in-memory account may be half-modified, so the stored one is reread and the
            // change sets are emptied before replying.
            conta = ArtefatosConta.ler(player);
            mudados.clear();
            revelados.clear();
        } finally {
            // Runs even on failure, so inventory slots already changed still reach the client.
            ctx.fechar();
        }
        sync(player, conta, false, false, mudados, revelados, r);
    }

    /** Responde só com o resultado, sem peças. */
    private static void responder(ServerPlayer p, ArtefatosConta conta, ArtefatosAcoes.Res r) {
        sync(p, conta, false, false, Set.of(), Set.of(), r);
    }

    /** Mais que {@code acoesPorSegundo} ações num segundo ⇒ recusa. */
    private static final Map<UUID, long[]> TAXA = new HashMap<>();

    /**
     * Fixed one-second window that starts with the first call after the previous window expired.
     * With acoesPorSegundo = 5, the sixth call inside the same second is refused. Refused calls
     * still raise the count. Wall-clock time is used.
     */
    private static boolean taxa(ServerPlayer player, ArtefatosConfig.Values cfg) {
        long agora = System.currentTimeMillis();
        long[] vals = TAXA.computeIfAbsent(player.m_20148_(), k -> new long[] {agora, 0});
        if (agora - vals[0] >= 1000L) {
            vals[0] = agora;
            vals[1] = 0L;
        }
        return ++vals[1] <= cfg.limites.acoesPorSegundo;
    }

    /** Em combate enquanto o cooldown {@code CombatTimer} estiver ativo. */
    static boolean emCombate(ServerPlayer p) {
        StatsData chars = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return chars != null && chars.getCooldowns().hasCooldown("CombatTimer");
    }

    /**
     * Executa uma ação fora da tela com a conta gravada, fecha o contexto e sincroniza o resultado.
     */
    static ArtefatosAcoes.Res acaoDireta(
            ServerPlayer player, java.util.function.BiFunction<CtxJogador, ArtefatosConta, ArtefatosAcoes.Res> fn,
            Set<String> mudados, Set<String> revelados
    ) {
        // Unlike acao, there is no rate, active or revision check here. An exception from fn
        // propagates after fechar and nothing is synced.
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConta c = ArtefatosConta.ler(player);
        CtxJogador ctx = new CtxJogador(player, cfg);
        ArtefatosAcoes.Res r;
        try {
            r = fn.apply(ctx, c);
        } finally {
            ctx.fechar();
        }
        sync(player, c, false, false, mudados, revelados, r);
        return r;
    }

    // ===== Fontes — a borda por onde o conteúdo CHEGA =====

    /**
     * Cria uma peça do conjunto, tipo e raridade indicados e a entrega ao jogador. Devolve {@code null} (e anota {@link #ultimoErro}) se algum deles for inválido.
     */
    public static PecaArtefato conceder(
            ServerPlayer player, String conjunto, String tipo, String raridade,
            PecaArtefato.Origem origem
    ) {
        return conceder(player, conjunto, tipo, raridade, origem, true);
    }

    public static PecaArtefato conceder(
            ServerPlayer player, String conjunto, String tipo, String raridade,
            PecaArtefato.Origem origem, boolean excitar
    ) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        String c = ArtefatosIds.id(conjunto);
        String t = ArtefatosIds.id(tipo);
        String r = ArtefatosIds.id(raridade);
        ArtefatosConfig.Conjunto cj = cfg.conjunto(c);
        if (cj == null || !cj.ativo) {
            ultimoErro = "conjunto desconhecido ou desativado: " + conjunto;
            return null;
        }
        if (t == null || !cj.pecas.contains(t)) {
            ultimoErro = "o conjunto " + c + " não tem a peça " + tipo
                         + " (peças: " + cj.pecas + ")";
            return null;
        }
        if (cfg.raridade(r) == null) {
            ultimoErro = "raridade desconhecida: " + raridade;
            return null;
        }
        PecaArtefato p = ArtefatosRegras.novaPeca(cfg, RNG, c, t, r, origem, UUID.randomUUID());
        entregar(player, cfg, p, "conceder", excitar);
        return p;
    }

    /**
     * Põe a peça na bolsa; se não couber, vai para o inventário como item ou, cheio este também, cai no chão.
     */
    static void entregar(ServerPlayer player, ArtefatosConfig.Values cfg, PecaArtefato peca, String ação) {
        entregar(player, cfg, peca, ação, false);
    }

    /**
     * The bag comes first. With excitar, the sync carries auxiliary action 100 and the piece id.
     */
    static void entregar(ServerPlayer player, ArtefatosConfig.Values cfg, PecaArtefato peca, String ação, boolean excitar) {
        ArtefatosConta conta = ArtefatosConta.ler(player);
        if (ArtefatosAcoes.entregarNaBolsa(new CtxJogador(player, cfg), cfg, conta, peca, ação)) {
            // The delta sync carries only the delivered piece.
            if (excitar) sync(player, conta, false, false, Set.of(peca.id), Set.of(), null, (byte) 100, peca.id);
            else sync(player, conta, false, false, Set.of(peca.id), Set.of(), null);
            return;
        }
        ItemStack destino = ArtefatoItem.stack(peca);
        // Recorded with state 1 for this player whether the item ends up in the inventory or on
        // the ground.
        ArtefatosRegistro.de(player.f_8924_).marcar(peca.id, (byte) 1, player.m_20148_());
        if (!player.m_150109_().m_36054_(destino)) {
            player.m_36176_(destino, false);
            LOG.warn("[Artefatos] bolsa e inventário de {} cheios: {} caiu no chão",
                     player.m_36316_().getName(), peca);
        }
    }

    /** Sorteia conjunto, tipo e raridade pela fonte e concede a peça. */
    public static PecaArtefato rolarFonte(ServerPlayer player, String fonteId) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConfig.Fonte fonte = cfg.fonte(fonteId);
        if (fonte == null || !fonte.ativo) {
            ultimoErro = "fonte desconhecida ou desativada: " + fonteId;
            return null;
        }
        ArtefatosConta conta = ArtefatosConta.ler(player);
        ArtefatosRegras.Escolha e = ArtefatosRegras.escolherDrop(
                cfg, fonte, conta.prefConjunto, conta.prefTipo, RNG);
        if (e == null) {
            ultimoErro = "nenhum conjunto ativo pode sair da fonte " + fonte.id;
            return null;
        }
        String conjunto = e.conjunto(), tipo = e.tipo();
        String raridade = ArtefatosRegras.rolarRaridade(cfg, fonte, RNG, conjunto);
        if (raridade == null) {
            ultimoErro = "a fonte " + fonte.id + " não tem raridade ativa";
            return null;
        }
        return conceder(player, conjunto, tipo, raridade, origemDe(fonte));
    }

    /** Mesmo que {@link #rolarFonte}. */
    public static PecaArtefato rolarDuelo(ServerPlayer player, String fonteId) {
        return rolarFonte(player, fonteId);
    }

    public static PecaArtefato.Origem origemDe(ArtefatosConfig.Fonte fonte) {
        return new PecaArtefato.Origem(fonte.id, fonte.tipo, fonte.detalhes, System.currentTimeMillis());
    }

    // ===== Pagamento (modo comando) =====

    /**
     * Marca a economia externa como registrada e volta a consultar o saldo.
     */
    public static void registrarEconomia(String fonte) {
        economiaRegistrada = true;
        saldoMudo = false;
        economiaFonte = fonte == null ? "" : fonte;
        LOG.info("[Artefatos] economia externa registrada por '{}'", economiaFonte);
    }

    public static boolean economiaRegistrada() { return economiaRegistrada; }

    public static String economiaFonte() { return economiaFonte; }

    /** Resposta do script ao comando de cobrança da operação {@code op}. */
    public static void pagamento(String op, boolean ok) {
        if (op != null && !op.isBlank()) PAGAMENTOS.put(op.trim(), ok);
    }

    /**
     * Cobra {@code custos} pela operação {@code op} pelo comando de cobrança e lê a resposta do script na mesma chamada. Sem resposta, a ação NÃO SE EXECUTA.
     */
    static byte cobrar(
            ServerPlayer player, ArtefatosConfig.Values cfg, Map<String, Long> custos,
            String acao, String peca, String op
    ) {
        // Nothing to charge means success, with no command run.
        if (custos.isEmpty()) return 0;
        ArtefatosConfig.Economia eco = cfg.economia;
        if (!economiaRegistrada || eco.comandoCobrar.isBlank())
            return eco.exigir ? (byte) 8 : 0;

        // Any stale answer for this op is dropped first. The script must call pagamento during the
        // command dispatch below, because the answer is read right after that call returns. A
        // later answer never lets this action run.
        PAGAMENTOS.remove(op);
        comando(player, eco.comandoCobrar, op, custos, acao, peca);
        Boolean resposta = PAGAMENTOS.remove(op);
        if (resposta == null) {
            LOG.warn("[Artefatos] o comando de cobrança não respondeu (op {}): confira o script e 'economia.comandoCobrar'",
                     op);
            return 8;
        }
        // Returns 0 when paid, 7 when the script refused, and 8 when there was no answer, no
        // economy, or no command while exigir is set.
        return resposta ? 0 : (byte) 7;
    }

    /** Resposta do script ao comando de saldo da operação {@code op}. */
    public static void saldo(String op, String texto) {
        if (op != null && !op.isBlank()) SALDOS.put(op.trim(), lerSaldos(texto));
    }

    /** {@code "coins:391110.40, gold:0"} → mapa. Trunca o decimal e ignora o que não for número; no máximo 16 moedas. */
    static Map<String, Long> lerSaldos(String texto) {
        // For example, "coins:391110.40, gold:0, x:-5" → coins=391110, gold=0. "-5" is skipped
        // because '-' is not a digit. A repeated name overwrites the earlier value.
        Map<String, Long> saida = new LinkedHashMap<>();
        if (texto == null) return saida;
        for (String parte : texto.split(",")) {
            int dois = parte.indexOf(':');
            // Parts with no colon, or with the colon first, are skipped, as is everything once 16
            // currencies are read.
            if (dois <= 0 || saida.size() >= 16) continue;
            String id = ArtefatosIds.id(parte.substring(0, dois).trim().toLowerCase(Locale.ROOT));
            String valor = parte.substring(dois + 1).trim();
            int ponto = valor.indexOf('.');
            if (ponto >= 0) valor = valor.substring(0, ponto);
            if (id == null || id.isEmpty() || valor.isEmpty() || !valor.chars().allMatch(Character::isDigit))
                continue;
            long saldo;
            try {
                saldo = Long.parseLong(valor);
            } catch (NumberFormatException transbordou) {
                // Digits too large for a long become Long.MAX_VALUE instead of being skipped.
                saldo = Long.MAX_VALUE;
            }
            saida.put(id, saldo);
        }
        return saida;
    }

    /**
     * As MOEDAS EXTERNAS citadas nos custos — só elas valem a consulta de saldo; {@code fragmentos} é local. <em>Vazio ⇒ não há o que perguntar</em>.
     */
    static Set<String> moedasExternas(ArtefatosConfig.Values cfg) {
        Set<String> moedas = new LinkedHashSet<>();
        if (cfg.custos == null) return moedas;
        // Only these three actions are scanned for external currencies.
        for (String acao : new String[] {"evoluir", "revelar", "rerrolar"}) {
            Map<String, Map<String, double[]>> porRaridade = cfg.custos.de(acao);
            if (porRaridade == null) continue;
            for (Map<String, double[]> porFragmentos : porRaridade.values())
                for (String moeda : porFragmentos.keySet())
                    if (!"fragmentos".equals(moeda)) moedas.add(moeda);
        }
        return moedas;
    }

    /**
     * Consulta o saldo das moedas externas pelo comando de saldo e lê a resposta do script na mesma chamada. Devolve {@code null} sem comando, sem moeda externa ou sem resposta; sem resposta, não consulta mais até o próximo {@link #registrarEconomia}.
     */
    static Map<String, Long> consultarSaldos(ServerPlayer player, ArtefatosConfig.Values cfg) {
        ArtefatosConfig.Economia eco = cfg.economia;
        // Returns null without running anything unless an economy is registered, the balance query
        // isn't muted, a command is set, and this is the server thread. The answer is only read
        // synchronously, so it can only be taken on that thread.
        if (player == null || !economiaRegistrada || saldoMudo || eco == null
            || eco.comandoSaldo == null || eco.comandoSaldo.isBlank()
            || !player.f_8924_.m_18695_()) return null; // só na thread do servidor

        Set<String> moedas = moedasExternas(cfg);
        if (moedas.isEmpty()) return null;
        // A fresh op per query, so one query can't take another's answer.
        String op = UUID.randomUUID().toString();
        SALDOS.remove(op); // uma resposta velha não pode valer por esta
        String cmd = eco.comandoSaldo.replace("{player}", player.m_36316_().getName())
                .replace("{uuid}", player.m_20148_().toString()).replace("{op}", op)
                .replace("{moedas}", String.join(",", moedas));
        try {
            player.f_8924_.m_129892_().m_230957_(player.f_8924_.m_129893_().m_81324_(), cmd);
        } catch (RuntimeException e) {
            LOG.warn("[Artefatos] comando de saldo '{}' falhou: {}", cmd, e.toString());
        }
        Map<String, Long> saldos = SALDOS.remove(op);
        if (saldos == null) {
            // A single silent query mutes all later balance queries, for every player, until
            // registrarEconomia runs again.
            saldoMudo = true; // até o próximo registrarEconomia
            LOG.warn("[Artefatos] o comando de saldo não respondeu: a tela segue sem o saldo até o script registrar a economia de novo (confira 'economia.comandoSaldo' e o 14_champions_artefatos.sk)");
            return null;
        }
        // An empty answer reads as "no balance" for the screen but does not mute later queries.
        return saldos.isEmpty() ? null : saldos;
    }

    /** Devolve a cobrança pelo comando de reembolso, se houver um. */
    static void reembolsar(
            ServerPlayer player, ArtefatosConfig.Values cfg, Map<String, Long> custos,
            String acao, String peca, String op
    ) {
        // Nothing is refunded when costs are empty or no refund command is set.
        if (custos.isEmpty() || cfg.economia.comandoReembolsar.isBlank()) return;
        comando(player, cfg.economia.comandoReembolsar, op, custos, acao, peca);
    }

    private static void comando(
            ServerPlayer player, String modelo, String op, Map<String, Long> custos,
            String acao, String peca
    ) {
        // Costs are formatted as "a:1,b:2" in the map's iteration order.
        StringBuilder par = new StringBuilder();
        for (var e : custos.entrySet())
            par.append(par.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
        // Placeholders are replaced literally; a template without {op} can never be matched to its
        // answer.
        String cmd = modelo
                .replace("{player}", player.m_36316_().getName())
                .replace("{uuid}", player.m_20148_().toString())
                .replace("{op}", op)
                .replace("{custos}", par.toString())
                .replace("{acao}", acao)
                .replace("{peca}", peca == null ? "" : peca);
        try {
            // A failing command is only logged. cobrar then sees no answer and refuses with 8.
            player.f_8924_.m_129892_().m_230957_(player.f_8924_.m_129893_().m_81324_(), cmd);
        } catch (RuntimeException e) {
            LOG.warn("[Artefatos] comando de economia '{}' falhou: {}", cmd, e.toString());
        }
    }

    // ===== Registro de identidades =====

    /**
     * Confere no registro cada peça da conta. Se o registro divergir (outro estado ou outro dono), a conta manda e a peça é marcada de novo como do jogador.
     */
    static void conferirRegistro(ServerPlayer p, ArtefatosConta conta) {
        ArtefatosRegistro r = ArtefatosRegistro.de(p.f_8924_);
        List<PecaArtefato> vivos = new java.util.ArrayList<>(conta.slots.values());
        vivos.addAll(conta.bolsa);
        for (PecaArtefato peca : vivos) {
            ArtefatosRegistro.Entrada e = r.entrada(peca.id);
            // Only state 0 with this player as owner is left alone. A missing entry or any other
            // state or owner is rewritten from the account.
            if (e != null && e.estado() == 0 && p.m_20148_().equals(e.dono()))
                continue; // consistente — o caso de sempre
            if (e != null)
                LOG.warn("[Artefatos] {} entrou com {} mas o registro dizia {} (dono {}): a conta manda",
                         p.m_36316_().getName(), peca, e.estado(), e.dono());
            r.marcar(peca.id, (byte) 0, p.m_20148_());
        }
    }

    /** Grava o fim de uma recarga nos dados persistentes do jogador. */
    static void gravarRecarga(ServerPlayer p, String chave, long fim) {
        CompoundTag raiz = p.getPersistentData();
        CompoundTag players = raiz.m_128469_("PlayerPersisted");
        CompoundTag a = players.m_128469_("dmz_artefatos");
        CompoundTag cd = a.m_128469_("cd");
        cd.m_128356_(chave, fim);
        a.m_128365_("cd", cd);
        players.m_128365_("dmz_artefatos", a);
        raiz.m_128365_("PlayerPersisted", players);
    }

    // ===== Pacote de sincronização =====

    /** Envia o catálogo inteiro, com a revisão da config. */
    static void enviarCatalogo(ServerPlayer p) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        NetworkHandler.sendToPlayer(new ArtefatosCatalogoS2C(ArtefatosConfig.revision(),
                catalogoJson(cfg)), p);
    }

    /**
     * O catálogo em JSON, com a lista {@code ocultos} dos conjuntos que a tela não deve mostrar ({@link ArtefatosRegras#ocultos}).
     */
    static String catalogoJson(ArtefatosConfig.Values cfg) {
        // The config serialized as-is, with any "ocultos" field replaced by the computed list, or
        // left out when that list is empty.
        JsonObject json = GSON_REDE.toJsonTree(cfg).getAsJsonObject();
        json.remove("ocultos");
        List<String> ocultos = ArtefatosRegras.ocultos(cfg, ArtefatosServico::bossHabilitado);
        if (!ocultos.isEmpty()) {
            JsonArray escondidos = new JsonArray();
            ocultos.forEach(escondidos::add);
            json.add("ocultos", escondidos);
        }
        return json.toString();
    }

    static boolean bossHabilitado(String boss) {
        try {
            return com.dragonminez.champions.bosses.config.BossesConfig.habilitado(boss);
        } catch (RuntimeException | LinkageError semBosses) {
            // A LinkageError is caught as well, so the catalog still builds when the bosses
            // classes are absent.
            return false; // sem o sistema de bosses, nenhum boss conta como habilitado
        }
    }

    /** Reenvia o catálogo a todos quando a config de bosses recarrega. */
    private static final Runnable AO_RECARREGAR_BOSSES = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Runnable reenviar = () -> {
            for (ServerPlayer p : server.m_6846_().m_11314_()) enviarCatalogo(p);
        };
        // Fora da thread do servidor, agenda nela.
        if (server.m_18695_()) reenviar.run();
        else server.execute(reenviar);
    };

    /** A abertura: a tela acorda. */
    public static void abrir(ServerPlayer p) {
        sync(p, ArtefatosConta.ler(p), true, true, null, null, null);
    }

    public static void abrirEscolha(ServerPlayer p, String fonteId) {
        ArtefatosConfig.Fonte f = fonteId == null || fonteId.isBlank() ? null : ArtefatosConfig.get().fonte(fonteId);
        // Ids longer than 40 characters, unknown sources and blank ids are all sent as "".
        String chave = f != null && f.id.length() <= 40 ? f.id : "";
        sync(p, ArtefatosConta.ler(p), true, true, null, null, null, (byte) 101, chave);
    }

    /**
     * Envia o saldo e um sync. {@code completo} (ou {@code mudados} nulo) traz TODA a conta e é marcado como tal; senão só vão as peças citadas.
     */
    static void sync(
            ServerPlayer p, ArtefatosConta conta, boolean completo, boolean abrirTela,
            Collection<String> mudados, Collection<String> revelados,
            ArtefatosAcoes.Res resultado
    ) {
        sync(p, conta, completo, abrirTela, mudados, revelados, resultado, (byte) 0, "");
    }

    static void sync(
            ServerPlayer p, ArtefatosConta conta, boolean completo, boolean abrirTela,
            Collection<String> mudados, Collection<String> revelados,
            ArtefatosAcoes.Res resultado,
            byte acaoAuxiliar, String pecaAuxiliar
    ) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        // A null change set forces a full sync even when completo is false.
        boolean total = completo || mudados == null;

        // Em delta só vão as peças citadas, lidas da conta atual; as que não estão mais na conta não vão.
        List<CompoundTag> itens = new java.util.ArrayList<>();
        if (total) {
            for (var e : conta.slots.entrySet()) itens.add(comSlot(e.getValue(), e.getKey()));
            for (PecaArtefato b : conta.bolsa) itens.add(comSlot(b, ""));
        } else {
            for (String id : mudados) {
                String slot = conta.onde(id);
                PecaArtefato viva = slot == null ? null : conta.achar(id);
                if (viva != null) itens.add(comSlot(viva, slot));
            }
        }
        List<String> recem = new java.util.ArrayList<>();
        // Revealed ids are sent only with a delta, never with a full sync.
        if (!total && revelados != null) recem.addAll(revelados);

        // Every sync runs the balance query, and the balance packet is sent before the sync
        // packet.
        Map<String, Long> saldos = consultarSaldos(p, cfg);
        NetworkHandler.sendToPlayer(new ArtefatosSaldoS2C(saldos != null,
                saldos == null ? Map.of() : saldos), p);
        NetworkHandler.sendToPlayer(new ArtefatosSyncS2C(
                total, abrirTela, economiaRegistrada || !cfg.economia.exigir,
                emCombate(p), conta.revisao, cfg.limites.bolsaCapacidade,
                cfg.limites.bolsaCapacidade + cfg.limites.bolsaExcedente, conta.fragmentos,
                conta.prefConjunto, conta.prefTipo, resultado != null,
                resultado == null ? 0 : resultado.codigo(),
                resultado == null ? acaoAuxiliar : resultado.acao(),
                resultado == null ? pecaAuxiliar == null ? "" : pecaAuxiliar : resultado.peca(),
                itens, recem), p);
    }

    private static CompoundTag comSlot(PecaArtefato peca, String slot) {
        CompoundTag t = peca.salvar();
        // Bag pieces are sent with slot "".
        t.m_128359_("slot", slot == null ? "" : slot);
        return t;
    }

    // ===== Interface para outros scripts/mods =====

    /** Avisa o barramento do Forge e os ouvintes de equipar. */
    static void evento(ServerPlayer p, String slot, String antes, String depois, String causa) {
        try {
            MinecraftForge.EVENT_BUS.post(new ArtefatosEquipEvent(p, slot, antes, depois, causa));
        } catch (RuntimeException e) {
            LOG.warn("[Artefatos] ouvinte do ArtefatosEquipEvent falhou: {}", e.toString());
        }
        // The JSON is built only when equip listeners exist; the Forge event is posted regardless.
        if (OUVINTES_EQUIPAR.isEmpty()) return;
        String json = "{\"jogador\":\"" + p.m_36316_().getName() + "\",\"uuid\":\""
                + p.m_20148_() + "\",\"slot\":\"" + slot + "\",\"antes\":\"" + antes
                + "\",\"depois\":\"" + depois + "\",\"causa\":\"" + causa + "\"}";
        avisar(OUVINTES_EQUIPAR, json);
    }

    /** Avisa os ouvintes de procs. */
    static void notificarProc(
            ServerPlayer p, String conjunto, String passiva, byte fase, String valor
    ) {
        if (OUVINTES_PROC.isEmpty()) return;
        avisar(OUVINTES_PROC, "{\"jogador\":\"" + p.m_36316_().getName() + "\",\"uuid\":\""
                + p.m_20148_() + "\",\"conjunto\":\"" + conjunto + "\",\"passiva\":\""
                + passiva + "\",\"fase\":" + fase + ",\"valor\":\""
                + (valor == null ? "" : valor) + "\"}");
    }

    private static void avisar(Map<String, Consumer<String>> ouvintes, String json) {
        // Um ouvinte com defeito é desligado, para não repetir o erro a cada evento.
        for (var e : List.copyOf(ouvintes.entrySet())) {
            try {
                e.getValue().accept(json);
            } catch (RuntimeException falhou) {
                ouvintes.remove(e.getKey());
                LOG.error("[Artefatos] ouvinte {} desligado depois de falhar", e.getKey(), falhou);
            }
        }
    }

    /** Inscreve um ouvinte de procs ({@code proc}) ou de equipar pelo nome {@code quem}. {@code null} cancela a inscrição. */
    static boolean ouvir(boolean proc, String quem, Consumer<String> ouvinte) {
        Map<String, Consumer<String>> m = proc ? OUVINTES_PROC : OUVINTES_EQUIPAR;
        if (quem == null || quem.isBlank()) return false;
        if (ouvinte == null) {
            m.remove(quem);
            return true;
        }
        // Registrar de novo SUBSTITUI; um ouvinte novo além de 16 é recusado.
        if (!m.containsKey(quem) && m.size() >= 16) return false;
        m.put(quem, ouvinte);
        return true;
    }

    // ===== Comandos admin =====

    /** Reaplica a TODOS e devolve quantos. */
    static int reaplicarTodos(MinecraftServer server) {
        publicarCores();
        int n = 0;
        // Counts every online player, including those whose reaplicar failed and was only logged.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            reaplicar(p);
            enviarCatalogo(p);
            sync(p, ArtefatosConta.ler(p), true, false, null, null, null);
            n++;
        }
        return n;
    }

    /** Evolui a peça como administrador. */
    static ArtefatosAcoes.Res evoluirAdmin(
            ServerPlayer p, String alvo, int niveis
    ) {
        LinkedHashSet<String> mudados = new LinkedHashSet<>();
        return acaoDireta(p, (cx, c) -> ArtefatosAcoes.evoluir(
                        cx, cx.cfg, c, alvo, Integer.toString(niveis), mudados, true),
                mudados, Set.of());
    }

    static ArtefatosAcoes.Res revelarAdmin(ServerPlayer p, String alvo) {
        LinkedHashSet<String> mudados = new LinkedHashSet<>();
        return acaoDireta(p, (cx, c) -> ArtefatosAcoes.revelar(
                        cx, cx.cfg, c, alvo, mudados, true), mudados, Set.of());
    }

    static ArtefatosAcoes.Res equiparAdmin(ServerPlayer p, String alvo) {
        LinkedHashSet<String> mudados = new LinkedHashSet<>();
        // Toggles: a piece in the bag is equipped, and anything else is unequipped.
        return acaoDireta(p, (cx, c) -> c.indiceNaBolsa(alvo) >= 0
                        ? ArtefatosAcoes.equipar(cx, cx.cfg, c, alvo, mudados)
                        : ArtefatosAcoes.desequipar(cx, cx.cfg, c, alvo, mudados),
                mudados, Set.of());
    }

    static int vestirAdmin(
            ServerPlayer p, String conjunto, String raridade, int nivel
    ) {
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConfig.Conjunto cj = cfg.conjunto(ArtefatosIds.id(conjunto));
        if (cj == null || !cj.ativo || cfg.raridade(ArtefatosIds.id(raridade)) == null) {
            ultimoErro = "conjunto/raridade inválidos";
            return -1;
        }
        int ok = 0;
        for (String tipo : cj.pecas) {
            PecaArtefato peca = ArtefatosRegras.novaPeca(cfg, RNG, cj.id, tipo, ArtefatosIds.id(raridade),
                    new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis()),
                    UUID.randomUUID());
            // Level clamped to 0 through the maximum for this piece.
            peca = peca.comNivel(Math.min(Math.max(0, nivel), ArtefatosRegras.nivelMax(cfg, peca)));
            // Reveals every available slot before delivery.
            while (ArtefatosRegras.revelacoesDisponiveis(cfg, peca) > 0)
                peca = ArtefatosRegras.revelar(cfg, RNG, peca);
            entregar(p, cfg, peca, "vestir");
            String id = peca.id;
            LinkedHashSet<String> mudados = new LinkedHashSet<>();
            // Equipping uses a context that never reports combat, so a fight doesn't block admin
            // dressing. Only pieces that were equipped are counted.
            if (acaoDireta(p, (cx, c) -> ArtefatosAcoes.equipar(
                    new CtxJogador(p, cfg) {
                @Override public boolean emCombate() { return false; }
                    }, cfg, c, id, mudados), mudados, Set.of()).ok()) ok++;
        }
        return ok;
    }

    static ArtefatosAcoes.Res preferenciaApi(ServerPlayer p, String tipo) {
        return acaoDireta(p, (cx, c) -> ArtefatosAcoes.preferencia(
                cx, cx.cfg, c, tipo), Set.of(), Set.of());
    }

    static boolean fragmentos(ServerPlayer p, long valor, boolean definiuNaoSomou) {
        // Recusa um saldo de fragmentos negativo.
        ArtefatosConta conta = ArtefatosConta.ler(p);
        long novo = definiuNaoSomou ? valor : conta.fragmentos + valor;
        // A result below zero is refused and nothing is stored.
        if (novo < 0) return false;
        conta.fragmentos = novo;
        // Bumping the revision makes screens that still show the old account refuse their next
        // action.
        conta.revisao++;
        conta.op(UUID.randomUUID().toString(), definiuNaoSomou ? "fragmentos=" : "fragmentos+",
                 Long.toString(valor), "ok");
        conta.gravar(p);
        sync(p, conta, false, false, Set.of(), Set.of(), null);
        return true;
    }

    /** Zera a conta e marca no registro as peças que estavam nela com o estado 2. */
    static void limpar(ServerPlayer p) {
        ArtefatosConta conta = ArtefatosConta.ler(p);
        ArtefatosRegistro r = ArtefatosRegistro.de(p.f_8924_);
        for (PecaArtefato ativa : conta.slots.values())
            r.marcar(ativa.id, (byte) 2, p.m_20148_());
        for (PecaArtefato ativa : conta.bolsa)
            r.marcar(ativa.id, (byte) 2, p.m_20148_());
        ArtefatosConta nova = new ArtefatosConta();
        // The revision keeps increasing, so old screens are still invalidated.
        nova.revisao = conta.revisao + 1;
        nova.gravar(p);
        // Applying the empty account removes every bonus and modifier.
        aplicar(p, nova);
        sync(p, nova, true, false, null, null, null);
    }

    // ===== O Contexto do jogador online =====

    /**
     * Contexto de {@link ArtefatosAcoes} para um jogador online: dá acesso ao saldo, ao inventário, ao registro e ao {@link ArtefatosEquipEvent}. A lógica de {@link ArtefatosAcoes} não enxerga
     * {@code ServerPlayer}.
     */
    static class CtxJogador implements ArtefatosAcoes.Ctx {

        final ServerPlayer player;
        final ArtefatosConfig.Values cfg;
        boolean inventarioMudou;

        CtxJogador(ServerPlayer player, ArtefatosConfig.Values cfg) {
            this.player = player;
            this.cfg = cfg;
        }

        @Override public UUID id() { return player.m_20148_(); }

        @Override public String nome() { return player.m_36316_().getName(); }

        @Override public boolean emCombate() { return ArtefatosServico.emCombate(player); }

        @Override
        public byte cobrar(
                Map<String, Long> custos, String acao, String peca, String op
        ) {
            return ArtefatosServico.cobrar(player, cfg, custos, acao, peca, op);
        }

        @Override
        public void reembolsar(
                Map<String, Long> custos, String acao, String peca, String op
        ) {
            ArtefatosServico.reembolsar(player, cfg, custos, acao, peca, op);
        }

        /** Saldo consultado no máximo uma vez por contexto, só quando pedido. */
        private Map<String, Long> saldos;
        /**
         * The flag also caches a null result, so a silent script is queried only once per context.
         */
        private boolean saldosLidos;

        @Override
        public Map<String, Long> saldos() {
            if (!saldosLidos) {
                saldosLidos = true;
                saldos = consultarSaldos(player, cfg);
            }
            return saldos;
        }

        @Override public ArtefatosRegistro registro() {
            return ArtefatosRegistro.de(player.f_8924_);
        }

        @Override public int inventarioTamanho() {
            // Only the first 36 main slots are read or cleared, even if the list is longer.
            return Math.min(INVENTARIO, player.m_150109_().f_35974_.size());
        }

        @Override public PecaArtefato inventario(int i) {
            ItemStack s = player.m_150109_().f_35974_.get(i);
            return ArtefatoItem.eArtefato(s) ? PecaArtefato.de(s) : null;
        }

        @Override public void tirarInventario(int i) {
            player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            inventarioMudou = true;
        }

        @Override public boolean darItem(PecaArtefato peca) {
            // A negative index means there is no free slot; the piece is then not given.
            int destino = player.m_150109_().m_36062_();
            if (destino < 0) return false; // inventário sem vaga livre
            player.m_150109_().m_6836_(destino, ArtefatoItem.stack(peca));
            inventarioMudou = true;
            return true;
        }

        @Override public void gravar(ArtefatosConta conta) { conta.gravar(player); }

        @Override public void aplicar(ArtefatosConta conta) { ArtefatosServico.aplicar(player, conta); }

        @Override
        public void evento(String slot, String antes, String depois, String causa) {
            ArtefatosServico.evento(player, slot, antes, depois, causa);
        }

        /** Se o inventário mudou, marca-o como alterado e sincroniza o menu do jogador. */
        void fechar() {
            // Marks the inventory changed and resyncs the open menu only when a slot was written.
            if (!inventarioMudou) return;
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        }
    }
}
