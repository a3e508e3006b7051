/*
 * Registers an operator command under dmzdivino that reports the tier-2 state, reloads the move
 * catalog, lists moves (optionally for one race) and plays a move on a named player. Forge calls
 * registrar when commands are registered, and it wires each literal to one static handler. The
 * handlers read LutaDivinaConfig.atual() and GolpesII.atual() on every run, so output follows the
 * latest reload. Each handler returns 1 or a count on success and 0 on failure, sending failures
 * to the source as error lines.
 */
package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.common.config.LutaDivinaConfig;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge finds registrar through this annotation because the method is static and marked with
 * SubscribeEvent.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LutaDivinaIIComando {

    private LutaDivinaIIComando() {
    }

    /** Registra {@code /dmzdivino lutadivina2} (nível 2) com {@code info}, {@code recarregar},
     *  {@code golpes [raca]} e {@code tocar <jogador> <golpe>}. */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        // The bare "golpes" literal passes an empty race, which the handler treats as no filter.
        // Suggestions for "golpe" come from LutaDivinaIIApi.golpes(), which returns an empty list
        // on error, so the suggestions simply disappear.
        evento.getDispatcher().register(Commands.m_82127_("dmzdivino")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("lutadivina2")
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> info(ctx.getSource())))
                        .then(Commands.m_82127_("recarregar")
                                .executes(ctx -> recarregar(ctx.getSource())))
                        .then(Commands.m_82127_("golpes")
                                .executes(ctx -> golpes(ctx.getSource(), ""))
                                .then(Commands.m_82129_("raca", StringArgumentType.word())
                                        .executes(ctx -> golpes(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "raca")))))
                        .then(Commands.m_82127_("tocar")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .then(Commands.m_82129_("golpe", StringArgumentType.word())
                                                .suggests((ctx, builder) ->
                                                        SharedSuggestionProvider.m_82970_(
                                                                LutaDivinaIIApi.golpes(), builder))
                                                .executes(ctx -> tocar(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "jogador"),
                                                        StringArgumentType.getString(ctx, "golpe")))))))
        );
    }

    /**
     * Builds a translatable message from the key, using the Portuguese text as the fallback. The
     * same args fill the %s slots in either form.
     */
    private static Component t(String chave, String padrao, Object... args) {
        return Component.m_264642_(chave, padrao, args);
    }

    /**
     * Always returns 1, even when a catalog error is reported below. The counts come from the
     * tier-2 forms and from the catalog that is loaded now.
     */
    static int info(CommandSourceStack src) {
        LutaDivinaConfig cfg = LutaDivinaConfig.atual();
        GolpesII golpes = GolpesII.atual();
        src.m_288197_(() -> t("lutadivina2.cmd.info",
                "Luta Divina II: ativa=%s, golpes=%s, estilos=%s, catálogo=%s, lógica=%s, ganchos EMENDA/FINTA=%s",
                LutaDivinaIIApi.ativa(), LutaDivinaII.golpesLigados(cfg),
                LutaDivinaIIApi.estilos().size(),
                golpes.golpes.size(), PortaLogicaII.temLogica(),
                GolpesIIServidor.fontesRegistradas()), false);
        // o último erro do catálogo, se houver
        String erro = GolpesII.ultimoErro();
        // A null or empty last error both mean no error, so no error line is sent.
        if (erro != null && !erro.isEmpty()) {
            src.m_81352_(t("lutadivina2.cmd.erro", "luta_divina2.json: %s", erro));
        }
        return 1;
    }

    /** Recarrega o catálogo e relata o erro, se houver. */
    static int recarregar(CommandSourceStack src) {
        // An empty string means success. If the reload throws, the API returns String.valueOf of
        // the message. A null message becomes "null", which is not empty and so still counts as a
        // failure.
        String erro = LutaDivinaIIApi.recarregar();
        if (erro.isEmpty()) {
            src.m_288197_(() -> t("lutadivina2.cmd.recarregado",
                    "Luta Divina II: números recarregados (%s golpes)", GolpesII.atual().golpes.size()), true);
            return 1;
        }
        src.m_81352_(t("lutadivina2.cmd.erro", "luta_divina2.json: %s", erro));
        return 0;
    }

    /**
     * Returns how many moves were listed, so a race with no moves gives 0 and the command fails.
     */
    static int golpes(CommandSourceStack src, String raca) {
        GolpesII golpes = GolpesII.atual();
        int n = 0;
        for (GolpesII.Golpe golpe : golpes.golpes.values()) {
            // The race filter ignores case: "Saiyan" and "saiyan" list the same moves.
            if (!raca.isEmpty() && !golpe.raca.equalsIgnoreCase(raca)) {
                continue;
            }
            n++;
            MutableComponent nome = Component.m_237115_(golpe.chaveTexto());
            src.m_288197_(() -> t("lutadivina2.cmd.golpe", "%s · %s (%s, %s) %s",
                    golpe.id, nome, golpe.raca, golpe.tipo, golpe.numeros), false);
            // linha extra com o tiro do motor, quando o golpe tem projétil
            if (golpe.motor.has("projetil")) {
                src.m_288197_(() -> t("lutadivina2.cmd.tiro", "   tiro do motor: %s",
                        golpe.tiroDoMotor), false);
            }
        }
        if (n == 0) {
            src.m_81352_(t("lutadivina2.cmd.nenhum", "Nenhum golpe para \"%s\"", raca));
        }
        return n;
    }

    /** Toca o golpe no jogador pelo nome, via {@link LutaDivinaIIApi#tocarGolpe}. */
    static int tocar(CommandSourceStack src, String nome, String golpe) {
        // Looks the player up by exact name among the online players. The result is null when
        // nobody with that name is online.
        ServerPlayer alvo = src.m_81377_().m_6846_().m_11255_(nome);
        if (alvo == null) {
            src.m_81352_(t("lutadivina2.cmd.semjogador", "Jogador não encontrado: %s", nome));
            return 0;
        }
        // A false result covers several cases: moves switched off, an unknown move, a move that
        // did not play, or an exception that the API swallowed.
        if (!LutaDivinaIIApi.tocarGolpe(alvo, golpe)) {
            src.m_81352_(t("lutadivina2.cmd.naotocou", "Não tocou: %s (golpe sem clipe solto ou desligado)", golpe));
            return 0;
        }
        src.m_288197_(() -> t("lutadivina2.cmd.tocou", "Tocou %s em %s", golpe, nome), true);
        return 1;
    }
}
