/*
 * Defines the server command tree that lets operators view and edit the countdown configuration
 * held by CtServico, registered under natalfinal contador when Forge fires its
 * command-registration event. Every editing branch funnels through muda, which applies a Mudanca
 * to a fresh config read from the current one's JSON, normalizes it, installs it in CtServico.cfg
 * and saves it, restoring the previous config if saving reports an error. Both sign locations,
 * praca and spawn, get an identical subtree built in one loop, and each change is followed by the
 * status lines from CtServico.status.
 */
package com.dragonminez.champions.natal.contador.servidor;

import com.dragonminez.champions.natal.contador.comum.CtConfig;
import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CtComandos {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CtComandos() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // Delegates to the dispatcher overload, which can also be called directly with any
        // dispatcher.
        registrar(event.getDispatcher());
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("contador")
                .executes(CtComandos::ver)
                .then(Commands.m_82127_("ver").executes(CtComandos::ver))
                .then(Commands.m_82127_("ligar").executes(c -> muda(c, config -> {
                    // Like every editing branch, this mutates only the working copy handed to it
                    // by muda; installing and saving happen afterwards in muda.
                    config.ligado = true;
                    return "§aContador LIGADO.";
                })))
                .then(Commands.m_82127_("desligar").executes(c -> muda(c, config -> {
                    config.ligado = false;
                    return "§eContador DESLIGADO (as placas e a linha somem de todos).";
                })))
                .then(Commands.m_82127_("data")
                        .then(Commands.m_82129_("quando", StringArgumentType.greedyString())
                                .executes(c -> data(c, false))))
                .then(Commands.m_82127_("reprise")
                        .then(Commands.m_82127_("nenhuma").executes(c -> muda(c, config -> {
                            // An empty reprise string stands for having no reprise.
                            config.reprise = "";
                            return "§eSem reprise.";
                        })))
                        .then(Commands.m_82129_("quando", StringArgumentType.greedyString())
                                .executes(c -> data(c, true))))
                .then(Commands.m_82127_("hud")
                        .then(Commands.m_82129_("modo", StringArgumentType.word())
                                .suggests((c, sug) -> {
                                    // Suggestions are only hints: word() accepts any token, which
                                    // is why the executor checks the value again.
                                    for (String m : new String[]{"natal", "sempre", "nao"}) sug.suggest(m);
                                    return sug.buildFuture();
                                })
                                .executes(c -> {
                                    String modo = StringArgumentType.getString(c, "modo");
                                    // Rejects anything outside the three suggested modes,
                                    // returning 0 through erro without touching the config.
                                    if (!modo.equals("natal") && !modo.equals("sempre") && !modo.equals("nao"))
                                        return erro(c, "use natal|sempre|nao");
                                    return muda(c, config -> {
                                        config.hud = modo;
                                        return "§aLinha da HUD: " + modo;
                                    });
                                })))
                .then(Commands.m_82127_("ornamento")
                        .then(Commands.m_82129_("modo", StringArgumentType.word())
                                .suggests((c, sug) -> {
                                    // The suggestion list comes from CtConfig.ORNAMENTOS, the same
                                    // array the executor validates against.
                                    for (String m : CtConfig.ORNAMENTOS) sug.suggest(m);
                                    return sug.buildFuture();
                                })
                                .executes(c -> {
                                    String modo = StringArgumentType.getString(c, "modo");
                                    // The error text is written separately from the array, so it
                                    // must be kept in step with CtConfig.ORNAMENTOS by hand.
                                    if (!Arrays.asList(CtConfig.ORNAMENTOS).contains(modo))
                                        return erro(c, "use floco_gelo|floco|gelo|nenhum");
                                    return muda(c, config -> {
                                        config.ornamento = modo;
                                        return "§aTopo da placa: " + modo;
                                    });
                                })))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // An empty return means the reload had nothing to report; any other text is
                    // shown as a warning.
                    String aviso = CtServico.recarregar();
                    ok(c, aviso.isEmpty() ? "§aRecarregado." : "§eRecarregado com aviso: " + aviso);
                    return 1;
                }))
                .then(Commands.m_82127_("teste")
                        .then(Commands.m_82129_("estado", StringArgumentType.word())
                                .suggests((c, sug) -> {
                                    // The parar option is added here beside the test states; the
                                    // chosen value goes to CtServico.testar unchecked, and
                                    // whatever string it returns is shown.
                                    for (String e : CtServico.ESTADOS_TESTE) sug.suggest(e);
                                    sug.suggest("parar");
                                    return sug.buildFuture();
                                })
                                .executes(c -> {
                                    ok(c, CtServico.testar(c.getSource().m_81375_(),
                                            StringArgumentType.getString(c, "estado")));
                                    return 1;
                                })));

        // Builds the same subtree for praca and spawn; each pass attaches a new placa literal to
        // raiz, and brigadier merges children with the same name, so both places end up under a
        // single placa node.
        for (String local : new String[]{"praca", "spawn"}) {
            LiteralArgumentBuilder<CommandSourceStack> no = Commands.m_82127_(local)
                    .then(Commands.m_82127_("aqui").executes(c -> {
                        // The player is read from the source once and captured by the lambda that
                        // runs inside muda.
                        ServerPlayer p = c.getSource().m_81375_();
                        return muda(c, config -> {
                            CtConfig.Placa pl = placa(config, local);
                            pl.dim = p.m_9236_().m_46472_().m_135782_().toString();
                            // Coordinates are rounded to one decimal, e.g. 12.34 becomes 123.4,
                            // rounds to 123 and is stored as 12.3.
                            pl.x = Math.round(p.m_20185_() * 10.0) / 10.0;
                            // Three is added before rounding, so the sign sits three blocks above
                            // the recorded height, as the confirmation message says.
                            pl.y = Math.round((p.m_20186_() + 3.0) * 10.0) / 10.0;
                            pl.z = Math.round(p.m_20189_() * 10.0) / 10.0;
                            pl.ligada = true;
                            return "§aPlaca " + local + " aqui (3 blocos acima de você).";
                        });
                    }))
                    .then(Commands.m_82127_("padrao").executes(c -> muda(c, config -> {
                        CtConfig.Placa pl = placa(config, local);
                        pl.dim = "";
                        // Clearing the dimension and all three coordinates means no custom
                        // position is stored, which the message describes as the default place for
                        // that sign.
                        pl.x = pl.y = pl.z = null;
                        return "§aPlaca " + local + " no lugar padrão ("
                                + (local.equals("praca") ? "o marcador " + pl.marcador : "o lugar da placa do Natal") + ").";
                    })))
                    .then(Commands.m_82127_("ligar").executes(c -> muda(c, config -> {
                        placa(config, local).ligada = true;
                        return "§aPlaca " + local + " ligada.";
                    })))
                    .then(Commands.m_82127_("desligar").executes(c -> muda(c, config -> {
                        placa(config, local).ligada = false;
                        return "§ePlaca " + local + " desligada.";
                    })))
                    .then(Commands.m_82127_("girar").executes(c -> muda(c, config -> {
                        // A null yaw means the sign turns toward whoever is looking at it instead
                        // of keeping a fixed direction.
                        placa(config, local).yaw = null;
                        return "§aPlaca " + local + " gira para quem olha.";
                    })))
                    .then(Commands.m_82127_("fixar").executes(c -> {
                        ServerPlayer p = c.getSource().m_81375_();
                        return muda(c, config -> {
                            // Adds 180 to the angle read from the player and rounds it to a whole
                            // number, e.g. 90.4 becomes 270.4 and is stored as 270.
                            placa(config, local).yaw = (double) Math.round(p.m_146908_() + 180f);
                            return "§aPlaca " + local + " fixa, de frente para onde você está olhando (duas faces).";
                        });
                    }))
                    .then(Commands.m_82127_("escala")
                            .then(Commands.m_82129_("n", DoubleArgumentType.doubleArg(0.2, 5.0))
                                    .executes(c -> muda(c, config -> {
                                        // The argument type enforces 0.2 to 5.0, so out-of-range
                                        // values are rejected by the parser before this runs.
                                        placa(config, local).escala = DoubleArgumentType.getDouble(c, "n");
                                        return "§aEscala da placa " + local + ": " + placa(config, local).escala;
                                    }))))
                    .then(Commands.m_82127_("altura")
                            .then(Commands.m_82129_("n", DoubleArgumentType.doubleArg(-20.0, 80.0))
                                    .executes(c -> muda(c, config -> {
                                        // Limited to -20 to 80 by the argument type; the message
                                        // calls this the offset above the default place.
                                        placa(config, local).altura = DoubleArgumentType.getDouble(c, "n");
                                        return "§aAltura da placa " + local + " sobre o lugar padrão: "
                                                + placa(config, local).altura;
                                    }))));
            raiz.then(Commands.m_82127_("placa").then(no));
        }

        // The whole contador tree hangs under natalfinal and behind its requires check, so every
        // subcommand shares that gate.
        d.register(Commands.m_82127_("natalfinal")
                .requires(s -> s.m_6761_(2))
                .then(raiz));
    }

    // --- mecânica -----------------------------------------------------------

    static CtConfig.Placa placa(CtConfig config, String local) {
        // Any name other than praca maps to the spawn sign.
        return local.equals("praca") ? config.praca : config.spawn;
    }

    /**
     * A change runs against the working config and returns the confirmation line that muda shows
     * if saving succeeds.
     */
    interface Mudanca {
        String aplicar(CtConfig config); // devolve a linha de confirmação
    }

    /** Copia a config atual, aplica a mudança, salva e aplica na hora; se salvar falhar, volta a anterior. */
    static int muda(CommandContext<CommandSourceStack> c, Mudanca mudanca) {
        // The working config is rebuilt from the JSON of the current one, so the Mudanca edits
        // that new object rather than CtServico.cfg.
        CtConfig config = CtConfig.ler(CtServico.cfg().json());
        String prticipe = mudanca.aplicar(config);
        // The current config is kept so it can be reinstalled if saving fails.
        CtConfig vigente = CtServico.cfg;
        // The new config is installed before salvar runs, so salvar works on the changed values.
        CtServico.cfg = config.normalizar();
        String erro = CtServico.salvar();
        // A result starting with §c counts as an error and rolls back; any other non-empty text is
        // a warning appended to the confirmation.
        if (erro.startsWith("§c")) {
            CtServico.cfg = vigente;
            // erro returns 0 as the command result, while a successful change returns 1.
            return erro(c, erro);
        }
        ok(c, prticipe + (erro.isEmpty() ? "" : " " + erro));
        for (String linha : CtServico.status()) ok(c, linha);
        return 1;
    }

    static int data(CommandContext<CommandSourceStack> c, boolean reprise) {
        // The greedy argument takes the rest of the line, and the surrounding spaces are trimmed
        // so that what gets stored matches what was parsed.
        String quando = StringArgumentType.getString(c, "quando").trim();
        // The text is checked with the current zone before any change, so an unreadable date never
        // reaches muda or the saved file.
        NatalShowAgenda.Resultado parse = NatalShowAgenda.interpretar(quando, CtServico.cfg().zonaId());
        if (!parse.ok()) return erro(c, "§c" + parse.detalhe());
        return muda(c, config -> {
            // The trimmed raw text is stored rather than the parsed time, while the confirmation
            // shows the parsed instant formatted in the config's zone.
            if (reprise) config.reprise = quando;
            else config.data = quando;
            return "§a" + (reprise ? "Reprise" : "Data") + ": "
                    + NatalShowAgenda.quando(parse.t0Ms(), config.zonaId());
        });
    }

    static int ver(CommandContext<CommandSourceStack> c) {
        // Only reads and prints status, so the bare contador command and ver never change
        // anything.
        for (String linha : CtServico.status()) ok(c, linha);
        return 1;
    }

    static void ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_288197_(() -> Component.m_237113_(msg), false);
    }

    /**
     * Sends the message as an error to the source and returns 0 so callers can return it directly
     * as the command result.
     */
    static int erro(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
