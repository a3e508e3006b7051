/*
 * Registers an operator command tree when Forge raises its command registration event, and sends
 * each subcommand to a static handler here. Handlers that change state work on copies of the
 * CasaSatan and NpcsSagaConfig configs and write those copies back. instalar checks the dimension,
 * stores the anchor, moves or returns Boo in the NPC config, reruns the NPC reload command, posts
 * an event and ends by calling conferir. remover clears the anchor, recarregar rereads the JSON,
 * schem copies the bundled schematic beside it and info prints paste steps. conferir returns its
 * pending count, which becomes the command result.
 */
package com.dragonminez.champions.sagarof.cenario;

import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** {@code /dmzsaga rof casa_satan ...} — instala/desfaz a casa do Mr. Satan (miss\u00e3o 16). */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CasaSatanComandos {

    private CasaSatanComandos() {}
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * P prefixes every chat message and log line from this class; C is the command prefix quoted
     * back in help text.
     */
    private static final String P = "[sf8] ";
    private static final String C = "/dmzsaga rof casa_satan ";

    /**
     * The y argument is limited to -64..320, so Brigadier rejects values outside that range before
     * instalar runs, while x and z accept any int.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzsaga")
                .requires(cs -> cs.m_6761_(2))
                .then(Commands.m_82127_("rof").requires(cs -> cs.m_6761_(2))
                        .then(Commands.m_82127_("casa_satan").requires(cs -> cs.m_6761_(2))
                                .then(Commands.m_82127_("instalar")
                                        .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("y", IntegerArgumentType.integer(-64, 320))
                                                        .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                                .executes(CasaSatanComandos::instalar)))))
                                .then(Commands.m_82127_("conferir").executes(CasaSatanComandos::conferir))
                                .then(Commands.m_82127_("remover").executes(CasaSatanComandos::remover))
                                .then(Commands.m_82127_("recarregar").executes(CasaSatanComandos::recarregar))
                                .then(Commands.m_82127_("info").executes(CasaSatanComandos::info))
                                .then(Commands.m_82127_("schem").executes(CasaSatanComandos::schem)))));
    }

    /**
     * ok sends normal feedback through the supplier call, passing false as its second argument.
     */
    private static void ok(CommandSourceStack src, String m) {
        src.m_288197_(() -> Component.m_237113_(m), false);
    }

    /**
     * falha reports the message as an error to the same source.
     */
    private static void falha(CommandSourceStack src, String m) {
        src.m_81352_(Component.m_237113_(m));
    }

    // ---------------------------------------------------------------- instalar

    private static int instalar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try {
            // Integer arguments are widened to doubles for the anchor; fmt floors them back for
            // display.
            double[] ancora = new double[]{
                    IntegerArgumentType.getInteger(ctx, "x"),
                    IntegerArgumentType.getInteger(ctx, "y"),
                    IntegerArgumentType.getInteger(ctx, "z")};
            ServerLevel level = src.m_81372_();
            // With no level the dimension is null, and motivoRecusa decides what that means; a
            // null reason means the install may proceed.
            String dimensao = level == null ? null : level.m_46472_().m_135782_().toString();

            // Changes go to a copy, so a refusal or exception before gravar leaves the live config
            // as it was.
            CasaSatan.Config c = CasaSatan.copia(CasaSatan.get());
            String recusa = RofCenarios.motivoRecusa(dimensao, c.mundoExigidoEfetivo(),
                    "a casa do Mr. Satan", "casa_satan");
            if (recusa != null) {
                falha(src, P + "Recusado: " + recusa + ".");
                return 0;
            }
            c.ativo = true;
            c.ancora = ancora;
            c.dimensao = dimensao;
            c.instaladoPor = src.m_81368_();
            c.instaladoEm = System.currentTimeMillis();
            // The config is saved here and again after the Boo step, because levarBoo and
            // devolverBoo receive c and the second save keeps whatever they set on it.
            CasaSatan.gravar(c);
            ok(src, P + "Casa do Mr. Satan: canto mínimo " + fmt(ancora) + " em " + dimensao
                    + " (rof_casa_satan.json gravado; o anterior ficou em .antes)");

            // If noMundo gives null, the move branch cannot run, and the only remaining path is
            // returning Boo when booNaCasa is false.
            double[] satan = CasaSatan.noMundo("boo"); // onde o Boo fica dentro da casa
            String boo = null;
            NpcsSagaConfig configNpcs = NpcsSagaConfig.copia(NpcsSagaConfig.get());
            // There are three cases: booNaCasa true with a known spot moves Boo; booNaCasa false
            // returns Boo, with a message only when devolverBoo reports true; otherwise nothing
            // more is written and no reload runs.
            if (c.booNaCasa && satan != null) {
                boo = CasaSatan.levarBoo(configNpcs, c, dimensao, satan, c.instaladoPor, c.instaladoEm)
                        + " (missão 16; o rastreador aponta para ele).";
            } else if (!c.booNaCasa && CasaSatan.devolverBoo(configNpcs, c, dimensao)) {
                boo = "booNaCasa está false: o Majin Boo voltou para onde estava.";
            }
            if (boo != null) {
                // The NPC config is written before the reload, so the reload command reads Boo's
                // new position.
                NpcsSagaConfig.gravar(configNpcs);
                CasaSatan.gravar(c);
                reaplicarNpcs(src);
                ok(src, P + boo);
            }

            LOG.info("[sf8] rof.casa_satan.instalada dimensao={} ancora={} por={}",
                    dimensao, fmt(ancora), c.instaladoPor);
            postar(new RofCenarioEvento.CasaSatanInstalada(dimensao, ancora, c.instaladoPor));
            // conferir's pending count is discarded here; a completed install always returns 1,
            // even with pending items.
            conferir(ctx); // o GM j\u00e1 vê o que falta (ex.: ligar os NPCs da saga)
            return 1;
        } catch (Exception e) {
            falha(src, P + "Falhou: " + e.getMessage());
            LOG.warn("[sf8] casa_satan instalar falhou", e);
            return 0;
        }
    }

    private static int remover(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try {
            CasaSatan.Config c = CasaSatan.copia(CasaSatan.get());
            // A missing anchor counts as success, so repeated remover calls just report this and
            // return 1.
            if (c.ancora == null) {
                ok(src, P + "a casa do Mr. Satan já não estava instalada (sem âncora).");
                return 1;
            }
            // The dimension is read before the anchor is cleared and is then handed to
            // devolverBoo.
            String dimensao = c.dimensaoEfetiva();
            c.ancora = null;
            NpcsSagaConfig configNpcs = NpcsSagaConfig.copia(NpcsSagaConfig.get());
            boolean voltou = CasaSatan.devolverBoo(configNpcs, c, dimensao);
            // The NPC file is rewritten, and the reload run, only when Boo was actually sent back.
            if (voltou) NpcsSagaConfig.gravar(configNpcs);
            CasaSatan.gravar(c);
            if (voltou) reaplicarNpcs(src);
            ok(src, P + "âncora da casa do Mr. Satan tirada (os blocos colados ficam no mundo)"
                    + (voltou ? "; o Majin Boo voltou para onde estava." : "."));
            postar(new RofCenarioEvento.CasaSatanRemovida(src.m_81368_()));
            return 1;
        } catch (Exception e) {
            falha(src, P + "Falhou: " + e.getMessage());
            return 0;
        }
    }

    /** Roda {@code dmzsaga npcs recarregar} em sil\u00eancio para os NPCs pegarem a nova posi\u00e7\u00e3o do Boo. */
    private static void reaplicarNpcs(CommandSourceStack src) {
        // The reload runs as the server's own command source rather than as the caller.
        src.m_81377_().m_129892_().m_230957_(
                src.m_81377_().m_129893_().m_81324_(), "dmzsaga npcs recarregar");
    }

    /**
     * Listener failures are caught and logged, so a bad listener cannot turn an already saved
     * install or removal into a command failure.
     */
    private static void postar(RofCenarioEvento evento) {
        try {
            MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[sf8] um ouvinte do RofCenarioEvento falhou: {}", e.toString());
        }
    }

    private static int recarregar(CommandContext<CommandSourceStack> ctx) {
        // carregar returns an empty string on success; any other text is shown as the problem. The
        // command result is conferir's count, so 0 means ready.
        String erro = CasaSatan.carregar();
        ok(ctx.getSource(), P + "rof_casa_satan.json recarregado"
                + (erro.isEmpty() ? "" : " (PROBLEMA: " + erro + "; ficou a config anterior)"));
        return conferir(ctx);
    }

    // --------------------------------------------------------------- info/copiar

    /** Copia o {@code rof_casa_satan.schem} do jar para a pasta {@code schem} ao lado do
     *  {@code rof_casa_satan.json} (via arquivo tempor\u00e1rio, trocado de uma vez). */
    private static int schem(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        final String recurso = "data/dragonminez/sagarof/rof_casa_satan.schem";
        // The resource is read from the class loader; null means it is absent from the jar, which
        // is reported rather than thrown.
        try (InputStream in = CasaSatanComandos.class.getClassLoader().getResourceAsStream(recurso)) {
            if (in == null) {
                falha(src, P + "falta " + recurso + " no jar.");
                return 0;
            }
            byte[] bytes = in.readAllBytes();
            // The parent folder is created first because the temporary file and the move both need
            // it.
            Files.createDirectories(destino().getParent());
            // The bytes go to a sibling .tmp file, and one move with REPLACE_EXISTING swaps it
            // over the target, so the target is never written piece by piece.
            Path tmp = destino().resolveSibling("rof_casa_satan.schem.tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, destino(), StandardCopyOption.REPLACE_EXISTING);
            ok(src, P + "rof_casa_satan.schem copiado para " + destino().toAbsolutePath()
                    + " (" + bytes.length + " bytes). Próximo passo: /dmzsaga rof casa_satan info.");
            return 1;
        } catch (Exception e) {
            falha(src, P + "Falhou: " + e.getMessage());
            return 0;
        }
    }

    private static Path destino() {
        // The path is built beside the JSON: if arquivo() is dir/rof_casa_satan.json, the result
        // is dir/schem/rof_casa_satan.schem.
        return CasaSatan.arquivo().resolveSibling("schem").resolve("rof_casa_satan.schem");
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Without readable paste data nothing useful can be printed, so info stops with the jar
        // error.
        CorporacaoMarcadores.Colagem colagem = CasaSatan.doJar();
        if (colagem == null) {
            falha(src, P + "colagem do jar ilegível: " + CasaSatan.erroDoJar());
            return 0;
        }
        String mundo = CasaSatan.get().mundoExigidoEfetivo();
        // tam holds the three paste dimensions in the order shown. yChao is printed as the offset
        // below the minimum corner to the world floor.
        int[] tam = colagem.tamanho();
        ok(src, P + "Casa do Mr. Satan: " + tam[0] + " x " + tam[1] + " x " + tam[2]
                + " blocos, " + colagem.pontos().size() + " pontos. Só em " + mundo + ".");
        ok(src, "  1) " + C + "schem tira o rof_casa_satan.schem do jar (vai para "
                + destino() + "); leve-o para a pasta de schematics do FAWE/WorldEdit;");
        ok(src, "  2) em " + mundo + ", fique NO BLOCO do canto mínimo (menor x, y e z; Y = "
                + "chão do mundo - " + colagem.yChao() + ");");
        ok(src, "  3) //schem load rof_casa_satan e //paste, SEM //rotate; 4) " + C
                + "instalar <x> <y> <z> com esse mesmo bloco.");
        // A null anchor means not installed; otherwise its vector and dimension are shown.
        CorporacaoConfig.Ancora a = CasaSatan.ancora();
        ok(src, "  agora: " + (a == null
                ? "NÃO instalada (a missão 16 usa o Boo dos NPCs da Terra)"
                : "instalada em " + fmt(a.vetor()) + " (" + a.dimensao() + ")"));
        return 1;
    }

    // ----------------------------------------------------------------- conferir

    /** Relat\u00f3rio de tudo que a casa precisa para funcionar: dimens\u00e3o, blocos e o Boo. */
    private static int conferir(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // faltas gets one tag per problem found, and its size is the return value, so 0 means
        // nothing pending.
        List<String> faltas = new ArrayList<>();
        CasaSatan.Config c = CasaSatan.get();
        CorporacaoMarcadores.Colagem colagem = CasaSatan.doJar();
        ok(src, P + "Casa do Mr. Satan — ativo: " + c.ativo
                + (CasaSatan.ultimoErro().isEmpty() ? "" : " | ERRO AO LER rof_casa_satan.json: "
                + CasaSatan.ultimoErro()));
        // Missing paste data adds a tag and skips the block checks below, because they need the
        // point list, but the anchor is still checked.
        if (colagem == null) {
            ok(src, "  colagem do jar: " + CasaSatan.erroDoJar());
            faltas.add("colagem");
        }
        CorporacaoConfig.Ancora a = c.resolver();
        if (a == null) {
            ok(src, "  âncora: NENHUMA (a missão 16 segue com o Boo dos NPCs da Terra). Veja "
                    + C + "info.");
            faltas.add("ancora");
        } else if (colagem != null) {
            ok(src, "  âncora: " + fmt(a.vetor()) + " em " + a.dimensao()
                    + (c.instaladoPor.isEmpty() ? "" : " (por " + c.instaladoPor + ")"));
            // An id that fails to parse gives null and is reported like a dimension the server
            // lacks.
            ResourceLocation dimId = ResourceLocation.m_135820_(a.dimensao());
            ServerLevel level = dimId == null ? null
                    : src.m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
            if (level == null) {
                ok(src, "  dimensão " + a.dimensao() + ": NÃO EXISTE neste servidor");
                faltas.add("dimensao");
            } else {
                int prontos = 0, fora = 0;
                List<String> trocados = new ArrayList<>();
                // Each named point is turned into a world position through the anchor. Positions
                // failing the level check are only counted in fora and not inspected.
                for (String nome : colagem.pontos().keySet()) {
                    double[] p = a.ponto(c.ponto(nome, colagem));
                    BlockPos bp = BlockPos.m_274561_(p[0], p[1], p[2]);
                    if (!level.m_46805_(bp)) { fora++; continue; }
                    // Ponto livre: o bloco vazio e, se n\u00e3o for no ar, espa\u00e7o em cima e ch\u00e3o embaixo.
                    boolean livre = vazio(level, bp) && (colagem.noAr(nome)
                            || vazio(level, bp.m_7494_()) && !vazio(level, bp.m_7495_()));
                    if (livre) prontos++;
                    else trocados.add(nome);
                }
                ok(src, "  pontos no mundo: " + prontos + " ok, " + trocados.size()
                        + " com problema, " + fora + " em área não carregada"
                        + (trocados.isEmpty() ? "" : ": " + String.join(", ", trocados)));
                // Because && binds before ||, pontos is pending when any point failed, or when
                // nothing was checked at all. If every point was unloaded, fora is above zero and
                // the tag is not added.
                if (!trocados.isEmpty() || prontos == 0 && fora == 0) faltas.add("pontos");

                boolean npcs = NpcsSagaConfig.get().ativo;
                // booOk is true whenever booNaCasa is false; otherwise it asks whether the NPC
                // config has Boo at the house spot in the anchor's dimension.
                boolean booOk = !c.booNaCasa
                        || CasaSatan.booNaCasa(NpcsSagaConfig.get(), a.dimensao(), CasaSatan.noMundo("boo"));
                // Disabled saga NPCs are named only after Boo is found outside the house, before
                // falling back to the reinstall hint.
                ok(src, "  Majin Boo: " + (!c.booNaCasa ? "a casa não mexe nele (booNaCasa false)"
                        : booOk ? "na cama da casa"
                        : !npcs ? "os NPCs da saga estão desligados (beerus_npcs.json, ativo false)"
                        : "FORA da casa (rode " + C
                                + "instalar de novo com o mesmo canto)"));
                if (!booOk) faltas.add("boo");
            }
        }
        ok(src, P + "TOTAL: " + faltas.size() + " pendência(s)"
                + (faltas.isEmpty() ? " (pronto)" : ": " + String.join(", ", faltas)));
        return faltas.size();
    }

    private static boolean vazio(ServerLevel level, BlockPos pos) {
        // A block counts as empty when its shape is empty or its top is at most 1/16 plus a small
        // tolerance. So a shape topping at 0.0625 passes, while a half-height shape at 0.5 fails.
        VoxelShape s = level.m_8055_(pos).m_60812_(level, pos);
        return s.m_83281_() || s.m_83297_(Direction.Axis.Y) <= 1.0 / 16.0 + 1.0E-4;
    }

    private static String fmt(double[] p) {
        // Each coordinate is floored to a long: -0.5 prints as -1 and 12.9 as 12.
        return (long) Math.floor(p[0]) + " " + (long) Math.floor(p[1]) + " " + (long) Math.floor(p[2]);
    }
}
