package com.dragonminez.champions.armas.sintonia;

import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aplica a Sintonia no servidor (autoritativo): calcula o efetivo da arma pelo portador
 * e pendura a diferenca num modificador do atributo de ataque.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasSintoniaServidor {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ ArmasSintonia");

    /** Identidades dos dois modificadores do atributo (estaveis, para nao acumular duplicatas). */
    public static final UUID MOD_SINTONIA = UUID.fromString("3b6f1a52-7c0e-4f1d-9a64-51e2c3d4a7b8");
    public static final UUID MOD_RESSONANCIA = UUID.fromString("8d2e4c17-0b9a-4e65-b3f2-6a1c9e7d5f30");

    /** Re-le a arma e o poder de quem nao mudou nada a cada X ticks. */
    private static final int A_CADA = 10;

    /** Le a variavel da Maestria no Skript no maximo 1x por 100 ticks de jogo. */
    private static final int MAESTRIA_A_CADA = 100;

    private ArmasSintoniaServidor() {
    }

    /**
     * Per-player state. -1 means no known maestria, and -2 means nothing has been sent to the
     * client yet.
     */
    private static final class Jogador {
        ItemStack item = ItemStack.f_41583_;
        int tick;
        int maestriaApi = -1;
        int maestriaSkript = -1;
        int maestriaEnviada = -2;
        /** Tempo de jogo da ultima leitura do Skript (Long.MIN_VALUE = reler na proxima consulta). */
        long lidaEm = Long.MIN_VALUE;
    }
    /**
     * Keyed by UUID, created on demand and removed on logout.
     */
    private static final Map<UUID, Jogador> J = new ConcurrentHashMap<>();
    /** Maestria guardada pelo nome (definida offline ou salva no logout). */
    private static final Map<String, Integer> MAESTRIA_POR_NOME = new ConcurrentHashMap<>();
    /**
     * Cached reflective method. null means not yet resolved or reset by a failure.
     */
    private static volatile Method skriptGet;

    /** Poder do portador em DANO BRUTO: o maior dano maximo que o stat da (melee, strike ou ki). */
    public static BigDecimal poder(StatsData s) {
        // Null stats give 0.
        if (s == null) return BigDecimal.ZERO;
        BigDecimal p = BigDecimal.ZERO;
        // Each getter is guarded on its own so one failure does not discard the others. The result
        // is never negative.
        try { p = p.max(s.getMaxMeleeDamageExact()); } catch (RuntimeException ignored) { }
        try { p = p.max(s.getMaxStrikeDamageExact()); } catch (RuntimeException ignored) { }
        try { p = p.max(s.getMaxKiDamageExact()); } catch (RuntimeException ignored) { }
        return p.max(BigDecimal.ZERO);
    }
    public static BigDecimal poder(Player p) {
        return poder(StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null));
    }

    /** Resultado do calculo para a arma na mao (usa a maestria conhecida no servidor). */
    public static ArmasSintonia.Resultado resultado(ServerPlayer p, boolean pvp) {
        ArmasSintonia.Config c = ArmasSintoniaConfig.atual();
        ArmasSintonia.Arma a = ArmasSintoniaItem.arma(c, p.m_21205_());
        return ArmasSintonia.calcular(c, a, new ArmasSintonia.Portador(maestria(p), poder(p)), pvp);
    }

    /**
     * Multiplicador que o atributo aplica em cima de um modificador +1 (o mesmo que o combate usa).
     * Assim o bonus fica exato: base x multiplicador = ATK efetivo.
     */
    static double multiplicador(AttributeInstance atk) {
        // So os multiplicadores (as somas nao entram no fator).
        java.util.List<AttributeModifier> pct = new java.util.ArrayList<>();
        for (AttributeModifier m : atk.m_22122_()) {
            // Only non-ADDITION modifiers make up the factor. The Sintonia modifier is itself an
            // ADDITION, so it never feeds back into the multiplier it is divided by.
            if (m.m_22217_() != AttributeModifier.Operation.ADDITION) pct.add(m);
        }
        // The factor is the result of evaluating a base of 1.0. A non-finite or non-positive value
        // becomes 0, which callers treat as "apply nothing".
        double v = ChampionsWeaponDamage.evaluate(1.0, pct).doubleValue();
        return Double.isFinite(v) && v > 0 ? v : 0.0;
    }

    /**
     * Aplica (ou desfaz) o modificador da Sintonia no dano do jogador. Idempotente.
     * Garante que o BONUS adicionado, sob o multiplicador real, produza o ALVO achatado.
     */
    public static ArmasSintonia.Resultado atualizar(ServerPlayer p) {
        AttributeInstance atk = p.m_21051_(Attributes.f_22281_);
        // The persistent modifier uses the PvP result. The PvE extra is handled separately by
        // ressonancia.
        ArmasSintonia.Resultado r = resultado(p, true);
        // Without the attribute, nothing is applied, but the result is still returned.
        if (atk == null) return r;

        double alvo = 0.0;
        if (r.estado() == ArmasSintonia.Estado.SINTONIZANDO) {
            double mult = multiplicador(atk);
            // O bonus soma sobre o dano NOMINAL do item (W), nao sobre o vanilla cru.
            BigDecimal w = ArmasSintoniaItem.nominal(p.m_21205_());
            if (mult > 0) {
                // With a multiplier of 0 the target stays 0, so no modifier is applied.
                alvo = r.efetivo().subtract(w).doubleValue() / mult;
            }
            // Only a reduction is ever applied: a positive or non-finite target becomes 0 and
            // removes the modifier. Example: effective 80, nominal W 100, multiplier 2 gives (80 -
            // 100) / 2 = -10, and -10 under the x2 factor takes 20 off, so 100 becomes 80.
            if (!Double.isFinite(alvo) || alvo > 0) alvo = 0.0; // so desconta, nunca soma
        }

        AttributeModifier atual = atk.m_22111_(MOD_SINTONIA);
        if (alvo == 0.0) {
            if (atual != null) atk.m_22120_(MOD_SINTONIA);
        } else if (atual == null || Double.compare(atual.m_22218_(), alvo) != 0) {
            // The old modifier with the same UUID is removed before the new one is added, so the
            // attribute holds only one Sintonia modifier.
            if (atual != null) atk.m_22120_(MOD_SINTONIA);
            atk.m_22118_(new AttributeModifier(MOD_SINTONIA,
                    "armas-sintonia: a arma rende pelo portador", alvo, AttributeModifier.Operation.ADDITION));
        }
        return r;
    }

    /** O modificador da Sintonia se ele ESTA aplicado agora. */
    public static AttributeModifier modificadorAtual(Player p) {
        AttributeInstance atk = p == null ? null : p.m_21051_(Attributes.f_22281_);
        return atk == null ? null : atk.m_22111_(MOD_SINTONIA);
    }

    /**
     * Ressonancia: o bonus de dano contra um alvo nao-jogador. Adicional — nao mexe no modificador da
     * Sintonia. {@code null} = sem bonus (fora da Ressonancia, PvP, ou ja ha um modificador de ressonancia).
     */
    public static AttributeModifier ressonancia(ServerPlayer p, LivingEntity alvo) {
        if (p == null || alvo == null) return null;
        if (alvo instanceof Player) return null;     // So PvE
        AttributeInstance atk = p.m_21051_(Attributes.f_22281_);
        // An existing resonance modifier means one is already in effect, so null is returned to
        // keep the bonus from stacking.
        if (atk == null || atk.m_22111_(MOD_RESSONANCIA) != null) return null;
        ArmasSintonia.Resultado r = resultado(p, false);
        if (r.estado() != ArmasSintonia.Estado.RESSOANDO) return null;
        double mult = multiplicador(atk);
        if (mult <= 0) return null;
        // Delta sobre o dano NOMINAL do item (W).
        double extra = (r.efetivo().subtract(ArmasSintoniaItem.nominal(p.m_21205_()))).doubleValue() / mult;
        // Only a positive delta yields a modifier. This method only builds it and never adds it to
        // the attribute, so the caller decides when it is applied and removed.
        if (!Double.isFinite(extra) || extra <= 0) return null;
        return new AttributeModifier(MOD_RESSONANCIA, "armas-sintonia: ressonancia (so PvE)", extra,
                AttributeModifier.Operation.ADDITION);
    }

    /** Maestria do jogador: a variavel do Skript vence; sem ela, a definida pela API; depois a guardada
     * pelo nome; sem nenhuma, 0. */
    public static int maestria(ServerPlayer p) {
        Jogador j = J.computeIfAbsent(p.m_20148_(), u -> new Jogador());
        // Le o Skript no maximo 1x por MAESTRIA_A_CADA ticks de jogo (ou se o tempo voltou).
        long agora = p.m_9236_().m_46467_();
        // The Long.MIN_VALUE test must come first. With it, "agora - lidaEm" is never computed
        // against MIN_VALUE, which would overflow. Time going backwards also forces a re-read.
        if (j.lidaEm == Long.MIN_VALUE
                || agora - j.lidaEm >= MAESTRIA_A_CADA
                || agora < j.lidaEm) {
            j.lidaEm = agora;
            j.maestriaSkript = lerSkript(p.m_20148_());
        }
        // Priority is Skript, then API, then the saved-by-name value, then 0. A value of -1 means
        // "no value" for both Skript and API.
        if (j.maestriaSkript >= 0) return j.maestriaSkript;
        if (j.maestriaApi >= 0) return j.maestriaApi;
        Integer porNome = MAESTRIA_POR_NOME.get(p.m_36316_().getName().toLowerCase(Locale.ROOT));
        return porNome != null ? porNome : 0;
    }

    /** Guarda a maestria pelo nome (vale tambem para quem esta OFFLINE) e aplica se o jogador estiver online. */
    public static void definirMaestria(String nome, int rank) {
        // The rank is clamped to 0..99. The name is lowercased with Locale.ROOT so lookups ignore
        // case and do not depend on the server locale.
        int v = Math.max(0, Math.min(99, rank));
        MAESTRIA_POR_NOME.put(nome.toLowerCase(Locale.ROOT), v);
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // An offline player only gets the by-name entry. An online player also gets the API value
        // and an immediate update.
        ServerPlayer p = s == null ? null : s.m_6846_().m_11255_(nome);
        if (p != null) definirMaestria(p, v);
    }

    /** Fixa a maestria (0 a 99) de um jogador. Vale SO quando o Skript nao responde (a variavel dele ganha). */
    public static void definirMaestria(ServerPlayer p, int rank) {
        Jogador j = J.computeIfAbsent(p.m_20148_(), u -> new Jogador());
        j.maestriaApi = Math.max(0, Math.min(99, rank));
        // The Skript value is read again on the next query, since it still takes precedence over
        // the API value just set.
        j.lidaEm = Long.MIN_VALUE;   // forca reler o Skript
        atualizar(p);
        enviarSeMudou(p, j);
    }

    // Depois de uma falha, espera 60s antes de tentar de novo.
    private static volatile long skriptFalhouEm = Long.MIN_VALUE;

    /** Le o rank da Maestria na variavel do Skript; -1 se nao houver valor ou o Skript nao estiver disponivel. */
    static int lerSkript(UUID uuid) {
        long agora = System.currentTimeMillis();
        // After a failure, lookups are skipped for 60 s, but only while no method is cached. Any
        // exception clears the cache, so this back-off applies again.
        if (skriptGet == null && skriptFalhouEm != Long.MIN_VALUE && agora - skriptFalhouEm < 60_000L) return -1;
        try {
            Method m = skriptGet;
            if (m == null) {
                // Le a variavel do Skript por REFLEXAO (so existe com Bukkit no mesmo servidor).
                Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
                Object pm = server.getClass().getMethod("getPluginManager").invoke(server);
                Object plugin = pm.getClass().getMethod("getPlugin", String.class).invoke(pm, "Skript");
                // A missing plugin starts the 60 s back-off but is not logged.
                if (plugin == null) { skriptFalhouEm = agora; return -1; }
                // The Skript classes are loaded through the plugin's own class loader, because
                // they are resolved from the plugin rather than from this mod.
                Class<?> vars = Class.forName("ch.njol.skript.variables.Variables", true, plugin.getClass().getClassLoader());
                Class<?> evento = Class.forName("org.bukkit.event.Event", true, plugin.getClass().getClassLoader());
                m = vars.getMethod("getVariable", String.class, evento, boolean.class);
                skriptGet = m;
            }
            // Returns -1 for a non-number, which lets the API value decide. A negative number is
            // clamped to 0.
            Object v = m.invoke(null, "cc.mastery::" + uuid + "::rank", null, false);
            if (!(v instanceof Number n)) return -1;     // sem valor: a API responde
            return Math.max(0, n.intValue());
        } catch (Throwable t) {
            // The log is written only on the first failure. skriptFalhouEm is never set back to
            // MIN_VALUE, so later failures stay silent.
            if (skriptFalhouEm == Long.MIN_VALUE) {
                LOG.info("[ArmasSintonia] Maestria do Skript indispon\u00edvel ({}); usando a API.", t.toString());
            }
            skriptFalhouEm = agora;
            skriptGet = null;
            return -1;
        }
    }

    // ------------------------- ciclo de vida -------------------------

    @SubscribeEvent
    public static void aoTick(TickEvent.PlayerTickEvent e) {
        // Runs only in the END phase and only for server-side players.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.m_9236_().m_5776_()) return;
        Jogador j = J.computeIfAbsent(p.m_20148_(), u -> new Jogador());
        ItemStack mao = p.m_21205_();
        // This is an identity comparison: a different stack object updates at once. Anything else
        // waits up to A_CADA (10) ticks.
        boolean trocou = mao != j.item;
        if (trocou || ++j.tick >= A_CADA) {
            j.tick = 0;
            j.item = mao;
            atualizar(p);
            enviarSeMudou(p, j);   // tambem detecta MUDANCA de maestria (Skript)
        }
    }

    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Jogador j = J.computeIfAbsent(p.m_20148_(), u -> new Jogador());
        j.lidaEm = Long.MIN_VALUE;           // forca reler a maestria
        // -2 never equals a rank, which is always 0 or more, so the next enviarSeMudou always
        // sends.
        j.maestriaEnviada = -2;
        enviarSeMudou(p, j);                 // envia a maestria ao cliente
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent e) {
        // The API rank is saved by lowercase name so it can be restored after the next login
        // through the by-name lookup.
        Jogador j = J.remove(e.getEntity().m_20148_());
        if (j != null && j.maestriaApi >= 0) {
            MAESTRIA_POR_NOME.put(e.getEntity().m_36316_().getName().toLowerCase(Locale.ROOT), j.maestriaApi);
        }
        AttributeInstance atk = e.getEntity().m_21051_(Attributes.f_22281_);
        // Both modifiers are removed here, so no bonus is left on the player after logout.
        if (atk != null) {                     // nao deixa bonus orfao no jogador
            atk.m_22120_(MOD_SINTONIA);
            atk.m_22120_(MOD_RESSONANCIA);
        }
    }

    /** Carrega o json ao subir o servidor. */
    @SubscribeEvent
    public static void aoSubir(ServerAboutToStartEvent e) {
        ArmasSintoniaConfig.carregar();
        LOG.info("[ArmasSintonia] config: ativo={} preset={} armas{}",
                ArmasSintoniaConfig.atual().ativo(), ArmasSintoniaConfig.atual().preset().size(),
                ArmasSintoniaConfig.ultimoErro().isEmpty() ? "" : " ERRO " + ArmasSintoniaConfig.ultimoErro());
    }

    private static void enviarSeMudou(ServerPlayer p, Jogador j) {
        int m = maestria(p);
        // Sends only when the rank differs from the last one sent.
        if (m == j.maestriaEnviada) return;
        j.maestriaEnviada = m;
        ArmasSintoniaRede.enviar(p, m);
    }

    /** Re-empurra a Sintonia de todo mundo: para ligar/desligar/ajustar ao vivo nao ficar preso ao lazy-tick. */
    public static void reenviarTodos(MinecraftServer s) {
        if (s == null) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            Jogador j = J.computeIfAbsent(p.m_20148_(), u -> new Jogador());
            // Resetting to -2 makes every online player get a send, even with an unchanged rank.
            j.maestriaEnviada = -2;   // forca o reenvio mesmo sem a maestria mudar
            atualizar(p);
            enviarSeMudou(p, j);
        }
    }

    // ------------------------- comandos (OP) -------------------------

    @SubscribeEvent
    public static void aoRegistrarComandos(RegisterCommandsEvent e) {
        // /armassintonia ver <jogador> | maestria <jogador> <rank> | ligar | desligar | recarregar
        e.getDispatcher().register(Commands.m_82127_("armassintonia")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("ver")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(ArmasSintoniaServidor::cmdVer)))
                // Liga/desliga sem mexer no arquivo a mao; grava no json.
                .then(Commands.m_82127_("ligar").executes(c -> cmdChave(c, true)))
                .then(Commands.m_82127_("desligar").executes(c -> cmdChave(c, false)))
                // Recarrega o json sem reboot e re-empurra a config para TODO mundo (nao usa o lazy-tick).
                .then(Commands.m_82127_("recarregar").executes(ArmasSintoniaServidor::cmdRecarregar))
                .then(Commands.m_82127_("maestria")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("rank", IntegerArgumentType.integer(0, 99))
                                        .executes(ArmasSintoniaServidor::cmdMaestria)))));
        // /setarmatier <tier> <raridade> | limpar  \u2014  grava a etiqueta na arma segura.
        e.getDispatcher().register(Commands.m_82127_("setarmatier")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("limpar").executes(ArmasSintoniaServidor::cmdLimparTier))
                .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 5))
                        .then(Commands.m_82129_("raridade", IntegerArgumentType.integer(0, 5))
                                .executes(ArmasSintoniaServidor::cmdSetTier))));
    }

    private static int cmdVer(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        c.getSource().m_288197_(() -> Component.m_237113_(descrever(p)), false);
        return 1;
    }

    /**
     * Relatorio do que a Sintonia ve e faz com o portador/arma agora: estado por modalidade (PvE e PvP),
     * poder, maestria, tier/raridade resolvidos, dano nominal, efetivo e o bonus aplicado no atributo.
     */
    public static String descrever(ServerPlayer p) {
        ArmasSintonia.Config cfg = ArmasSintoniaConfig.atual();
        ItemStack mao = p.m_21205_();
        ArmasSintonia.Arma a = ArmasSintoniaItem.arma(cfg, mao);
        ArmasSintonia.Resultado pve = resultado(p, false);
        ArmasSintonia.Resultado pvp = resultado(p, true);
        AttributeModifier mod = modificadorAtual(p);
        // Locale.ROOT keeps a dot as the decimal separator.
        String modStr = mod == null ? "nenhum" : String.format(Locale.ROOT, "%.3f", mod.m_22218_());
        return "\u00a7e[Sintonia] \u00a7f" + p.m_36316_().getName()
                + " \u00a77ativo=" + cfg.ativo() + " maestria=" + maestria(p)
                + " poder=" + poder(p).round(new MathContext(6)).toPlainString()
                + "\n\u00a77item=" + (mao.m_41619_() ? "-" : mao.m_41786_().getString())
                + " regra=" + ArmasSintoniaItem.ehArmaDaSintonia(mao)
                + " tier=" + a.tier() + " raridade=" + a.raridade()
                + " W=" + a.nominal().toPlainString()
                + (ArmasSintoniaItem.etiqueta(mao) != null ? " (etiqueta)" : "")
                + "\n\u00a77PvE: " + pve.estado() + " efetivo=" + pve.efetivo().round(new MathContext(6)).toPlainString()
                + " sintonia=" + String.format(Locale.ROOT, "%.4f", pve.sintonia())
                + " \u00b7 PvP: " + pvp.estado() + " efetivo=" + pvp.efetivo().round(new MathContext(6)).toPlainString()
                + " \u00b7 modificador=" + modStr;
    }

    private static int cmdChave(CommandContext<CommandSourceStack> c, boolean valor) {
        boolean ok = ArmasSintoniaConfig.gravarAtivo(valor);
        // Runs whether or not the write succeeded, so the players are re-checked either way.
        reenviarTodos(c.getSource().m_81377_());
        c.getSource().m_288197_(() -> Component.m_237113_(ok
                ? "\u00a7aSintonia das armas " + (valor ? "LIGADA" : "DESLIGADA (combate igual a antes)")
                        + " e gravada em armas_sintonia.json."
                : "\u00a7cN\u00e3o gravei: " + ArmasSintoniaConfig.ultimoErro()), true);
        return ok ? 1 : 0;
    }

    private static int cmdRecarregar(CommandContext<CommandSourceStack> c) {
        boolean ok = ArmasSintoniaConfig.carregar();
        reenviarTodos(c.getSource().m_81377_());   // reempurra a config para todos
        c.getSource().m_288197_(() -> Component.m_237113_(ok
                ? "§aarmas_sintonia.json recarregado: ativo=" + ArmasSintoniaConfig.atual().ativo()
                        + ", preset=" + ArmasSintoniaConfig.atual().preset().size() + " armas."
                : "§cArquivo inválido (mantida a config anterior): " + ArmasSintoniaConfig.ultimoErro()), true);
        return ok ? 1 : 0;
    }

    private static int cmdMaestria(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        int rank = IntegerArgumentType.getInteger(c, "rank");
        definirMaestria(p, rank);
        c.getSource().m_288197_(() -> Component.m_237113_(
                "§eMaestria da Sintonia de " + p.m_36316_().getName() + " = " + rank
                        + " §7(vale só quando o Skript não responde; agora: " + maestria(p) + ")"), true);
        return 1;
    }

    /** Fixa a ETIQUETA de tier/raridade na arma que o jogador segura. Nao mexe no item (dano/lore intactos). */
    private static int cmdSetTier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ItemStack s = p.m_21205_();
        if (s.m_41619_()) { c.getSource().m_81352_(Component.m_237113_("Segure a arma.")); return 0; }
        int tier = IntegerArgumentType.getInteger(c, "tier");
        int rar  = IntegerArgumentType.getInteger(c, "raridade");
        ArmasSintoniaItem.gravarEtiqueta(s, tier, rar);
        // Re-applied at once so the new tag takes effect without waiting for the tick.
        atualizar(p);   // o bonus anda na hora (tier novo muda o achatamento)
        c.getSource().m_288197_(() -> Component.m_237113_(
                "§aEtiqueta gravada: Tier " + tier + ", raridade " + rar + ". §7O dano e a lore do item não mudaram."), true);
        return 1;
    }

    private static int cmdLimparTier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ArmasSintoniaItem.apagarEtiqueta(p.m_21205_());
        atualizar(p);
        c.getSource().m_288197_(() -> Component.m_237113_(
                "§aEtiqueta removida: o tier volta a vir do preset/faixa."), true);
        return 1;
    }

}
