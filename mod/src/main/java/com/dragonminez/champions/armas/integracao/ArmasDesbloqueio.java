/*
 * Grants and removes weapon styles for players through three routes: a quest-completion handler, a
 * scan of each player's skill levels at login and on a tick cadence, and an operator-gated
 * /armasestilo command tree. registrarSkills writes a one-level cost entry for each enabled style
 * skill into the shared skills config and offers it under a configured master, so the skill can be
 * bought. The scan then turns a skill at level 1 or more into an unlocked style. Each grant here
 * goes through liberar, which leaves storage to ArmasEstilosJogador and sends a chat message only
 * for a new unlock. Enable flags and the quest, skill and style mappings come from ArmasConfig.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Unlocks weapon styles through skills, quests and admin commands. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasDesbloqueio {

    /**
     * Scan cadence: the tick handler scans players only when m_129921_() is a multiple of 40.
     */
    private static final int VARREDURA_TICKS = 40;
    /**
     * Keyword for the estilo argument, accepted like "all", that expands to every entry of
     * ArmasRegras.ESTILOS; it is suggested to users but is not itself a style.
     */
    private static final String TODOS = "todos";

    private ArmasDesbloqueio() {}

    // ---- Automatic registration: both skills in the shared config ----

    public static void registrarSkills(SkillsConfig config) {
        // A null config or a disabled feature leaves the shared config unchanged.
        if (config == null) return;
        ArmasConfig cfg = ArmasConfig.atual();
        if (!cfg.enabled) return;
        // Only these two styles get a purchasable skill; a style is skipped when its skill name is
        // null or blank, or when estiloLigado(estilo, false) reports it off.
        for (String estilo : new String[]{"relampago", "iai"}) {
            String skill = cfg.skillDe(estilo);
            String mestre = cfg.mestreDe(estilo);
            if (skill == null || skill.isBlank()) continue;
            if (!cfg.estiloLigado(estilo, false)) continue;
            // Default cost when the config gives none is 150000 for iai and 100000 for relampago.
            // putIfAbsent keeps any entry already stored under the same skill name, so an existing
            // cost list is not replaced.
            int custo = cfg.custoDe(estilo, "iai".equals(estilo) ? 150_000 : 100_000);
            // One level, available to all forms.
            config.getSkills().putIfAbsent(skill, new SkillsConfig.SkillCosts(
                    new ArrayList<>(List.of(custo)), new ArrayList<>(List.of("all"))));
            // The offer step runs even when the cost entry already existed, so a config that lacks
            // only the offer still gets it.
            if (mestre != null && !mestre.isBlank()) oferecer(config, mestre, skill);
        }
    }

    /** Offers the skill under the master if not offered. Yields if another master already offers it. */
    private static void oferecer(SkillsConfig config, String mestre, String skill) {
        // Case-insensitive search across every master's list; if any master, this one included,
        // already lists the skill, nothing is added.
        for (List<String> l : config.getSkillOfferings().values()) {
            if (l != null && l.stream().anyMatch(skill::equalsIgnoreCase)) return;
        }
        // Creates the master's list the first time it is needed.
        List<String> ofertas = config.getSkillOfferings()
                .computeIfAbsent(mestre, k -> new ArrayList<>());
        if (ofertas.stream().noneMatch(skill::equalsIgnoreCase)) ofertas.add(skill);
    }

    // ---- Liberar por missão ----

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMissao(DMZEvent.QuestCompletedEvent event) {
        ArmasConfig cfg = ArmasConfig.servidor();
        if (!cfg.enabled) return;
        // estiloDaMissao maps the quest key to a style; a quest with no mapping returns null and
        // is ignored.
        String estilo = cfg.estiloDaMissao(event.getQuestKey());
        if (estilo == null) return;
        // Origin stored with the unlock, e.g. "missao:" followed by the quest key.
        String origem = "missao:" + event.getQuestKey();
        if (event.getPlayer() != null) liberar(event.getPlayer(), estilo, origem);
        // Party members get the same style; the identity check skips the completing player, who
        // was handled just above.
        for (ServerPlayer p : event.getPartyMembers()) {
            if (p != null && p != event.getPlayer()) liberar(p, estilo, origem);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Scans at login, so a player who already has a style skill at level 1 gets the style
        // right away instead of at the next periodic scan.
        if (event.getEntity() instanceof ServerPlayer p) varrer(p);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so each tick count triggers at most one scan.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = event.getServer();
        // With VARREDURA_TICKS at 40, counts 0, 40, 80 scan and 41 does not.
        if (s == null || s.m_129921_() % VARREDURA_TICKS != 0) return;
        if (!ArmasConfig.servidor().enabled) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) varrer(p);
    }

    /** Unlocks each style whose skill the player has at level 1 or more. */
    private static void varrer(ServerPlayer p) {
        ArmasConfig cfg = ArmasConfig.servidor();
        if (!cfg.enabled) return;
        // Players with no stats capability or no created character are skipped.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
        for (String skill : cfg.skillsDeEstilo()) {
            // A level below 1 means the skill is not owned. Repeating this every scan is harmless
            // for chat, because liberar sends a message only when the unlock is new.
            if (d.getSkills().getSkillLevel(skill) < 1) continue;
            String estilo = cfg.estiloDaSkill(skill);
            if (estilo != null) liberar(p, estilo, "skill:" + skill);
        }
    }

    /** Returns true only if newly unlocked; announces with the style display name. */
    public static boolean liberar(ServerPlayer p, String estilo, String origem) {
        // Storage is handled by ArmasEstilosJogador.liberar; its true result is what triggers the
        // chat message.
        boolean novo = ArmasEstilosJogador.liberar(p, estilo, origem);
        if (novo) {
            p.m_213846_(Component.m_237110_("message.dragonminez.armas.estilo_liberado",
                    nomeDoEstilo(estilo)));
        }
        return novo;
    }

    public static net.minecraft.network.chat.Component nomeDoEstilo(String estilo) {
        // Builds the translatable key gui.dragonminez.armas.estilo.<estilo> and passes the raw id
        // as the second argument, e.g. key ...estilo.iai with "iai".
        return net.minecraft.network.chat.Component.m_264568_("gui.dragonminez.armas.estilo." + estilo, estilo);
    }

    // ---- Commands ----

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("armasestilo")
                .requires(src -> src.m_6761_(2))

                .then(Commands.m_82127_("liberar")
                        .then(Commands.m_82129_("jogadores", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("estilo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Stream.concat(Stream.of(ArmasRegras.ESTILOS),
                                                        Stream.of(TODOS)), b))
                                        .executes(c -> comandoLiberar(c, true)))))

                .then(Commands.m_82127_("revogar")
                        .then(Commands.m_82129_("jogadores", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("estilo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Stream.concat(Stream.of(ArmasRegras.ESTILOS),
                                                        Stream.of(TODOS)), b))
                                        .executes(c -> comandoLiberar(c, false)))))

                .then(Commands.m_82127_("resetar")
                        .then(Commands.m_82129_("jogadores", EntityArgument.m_91470_())
                                .executes(ArmasDesbloqueio::comandoResetar)))

                .then(Commands.m_82127_("ver")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(ArmasDesbloqueio::comandoVer)))

                .then(Commands.m_82127_("recarregar")
                        .executes(ArmasDesbloqueio::comandoRecarregar))

                .then(Commands.m_82127_("mao")
                        .then(Commands.m_82129_("estilo", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        Stream.concat(Stream.of(ArmasArma.idsDosEstilos())
                                                        .filter(ArmasArma::estiloDeArma),
                                                Stream.of("limpar", "none")), b))
                                .executes(c -> comandoMao(c, "FORCE"))
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Stream.of("FORCE", "ACCEPT", "NONE"), b))
                                        .executes(c -> comandoMao(c,
                                                StringArgumentType.getString(c, "modo")))))));
    }

    /** Concrete styles only (not keywords). Empty list means unknown style. */
    private static List<String> estilosDoPedido(String pedido) {
        if (TODOS.equals(pedido) || "all".equals(pedido)) return List.of(ArmasRegras.ESTILOS);
        return Stream.of(ArmasRegras.ESTILOS).anyMatch(pedido::equals)
                ? List.of(pedido) : List.of();
    }

    private static int comandoLiberar(CommandContext<CommandSourceStack> ctx, boolean liberar)
            throws CommandSyntaxException {
        Collection<ServerPlayer> alvos = EntityArgument.m_91477_(ctx, "jogadores");
        // Locale.ROOT lower-casing lets "IAI" match "iai" whatever the server locale is.
        String pedido = StringArgumentType.getString(ctx, "estilo").toLowerCase(java.util.Locale.ROOT);
        List<String> estilos = estilosDoPedido(pedido);
        // An unknown style stops the command before any player is touched, and the error lists the
        // valid styles.
        if (estilos.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "commands.dragonminez.armas.desconhecido", pedido,
                    String.join(", ", ArmasRegras.ESTILOS)));
            return 0;
        }
        // n counts only the liberar or revogar calls that returned true: two target players and
        // one style, with one player already changed, gives n = 1.
        int n = 0;
        // The origin records the command source's m_81368_() after the "comando:" prefix.
        String origem = "comando:" + ctx.getSource().m_81368_();
        for (ServerPlayer p : alvos) {
            for (String e : estilos) {
                if (liberar ? liberar(p, e, origem) : ArmasEstilosJogador.revogar(p, e)) n++;
            }
        }
        // Copied into a final local because the message lambda cannot capture n, which is
        // reassigned in the loop.
        int total = n;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                liberar ? "commands.dragonminez.armas.liberados" : "commands.dragonminez.armas.revogados",
                total, String.join(", ", estilos), alvos.size()), true);
        // Returns at least 1, so the command reports success even when nothing changed, while the
        // message still shows the real count of 0.
        return Math.max(1, n);
    }

    private static int comandoResetar(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Collection<ServerPlayer> alvos = EntityArgument.m_91477_(ctx, "jogadores");
        // Each target is reset without checking a result; the reply and return value are based on
        // the number of targets, with a minimum of 1.
        for (ServerPlayer p : alvos) ArmasEstilosJogador.resetar(p);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.dragonminez.armas.resetados", alvos.size()), true);
        return Math.max(1, alvos.size());
    }

    private static int comandoVer(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(ctx, "jogador");
        String lib = String.join(", ", ArmasEstilosJogador.liberadosIds(p));
        // Read as a two-slot array; an empty slot, like an empty unlocked list or an empty style
        // in use, is shown with the "nenhum" text.
        String[] par = ArmasEstilosJogador.equipadosIds(p);
        String uso = ArmasServico.estiloEmUso(p);
        var nada = Component.m_237115_("commands.dragonminez.armas.nenhum");
        var ligado = Component.m_237115_(ArmasConfig.ligado(p)
                ? "commands.dragonminez.armas.ligado" : "commands.dragonminez.armas.desligado");
        // The second argument is false here, so this reply differs from the liberar, revogar,
        // resetar and recarregar replies, which pass true.
        ctx.getSource().m_288197_(() -> Component.m_237110_("commands.dragonminez.armas.ver",
                p.m_36316_().getName(),
                lib.isEmpty() ? nada : Component.m_237113_(lib),
                par[0].isEmpty() ? nada : Component.m_237113_(par[0]),
                par[1].isEmpty() ? nada : Component.m_237113_(par[1]),
                uso.isEmpty() ? nada : Component.m_237113_(uso),
                ligado), false);
        return 1;
    }

    private static int comandoRecarregar(CommandContext<CommandSourceStack> ctx) {
        // Reloads first, then reads servidor(), so the reported state and rule counts come from
        // the newly loaded config.
        ArmasConfig.recarregar();
        boolean on = ArmasConfig.servidor().enabled;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.dragonminez.armas.recarregado",
                Component.m_237115_(on ? "commands.dragonminez.armas.ligado"
                        : "commands.dragonminez.armas.desligado"),
                ArmasConfig.servidor().regrasDeItem().size(),
                ArmasConfig.servidor().regrasDeTag().size()), true);
        return 1;
    }

    /** Sets or clears the weapon style on the held item stack. */
    private static int comandoMao(CommandContext<CommandSourceStack> ctx, String modo)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = ctx.getSource().m_81375_();
        String estilo = StringArgumentType.getString(ctx, "estilo").toLowerCase(java.util.Locale.ROOT);
        net.minecraft.world.item.ItemStack s = p.m_21205_();

        // limpar and clear strip the style. none stores a null style with mode NONE whatever mode
        // was given. Any other word is applied with the given mode, which is FORCE when the mode
        // argument is omitted.
        boolean limpar = "limpar".equals(estilo) || "clear".equals(estilo);
        boolean ok = limpar
                ? ArmasArma.limparPilha(s)
                : ArmasArma.porNaPilha(s, "none".equals(estilo) ? null : estilo,
                "none".equals(estilo) ? "NONE" : modo);

        // On a false result nothing is synced, and the error shows the style and mode that were
        // tried, e.g. "iai FORCE".
        if (!ok) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "commands.dragonminez.armas.mao_falhou", estilo + " " + modo));
            return 0;
        }
        // After a change the inventory's m_6596_() is called and ArmasEstilosJogador.enviar runs,
        // before the reply describes the stack's resulting profile.
        p.m_150109_().m_6596_();
        ArmasEstilosJogador.enviar(p);
        ctx.getSource().m_288197_(() -> limpar
                ? Component.m_237115_("commands.dragonminez.armas.mao_limpa")
                : Component.m_237110_("commands.dragonminez.armas.mao_ok",
                        ArmasArma.perfil(s).descrever()), false);
        return 1;
    }
}
