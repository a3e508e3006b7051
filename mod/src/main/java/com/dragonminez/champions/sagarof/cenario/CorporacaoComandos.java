/*
 * Registers an operator-only command tree under dmzsaga rof. Its handlers set or clear the Capsule
 * Corporation anchor in CorporacaoConfig, reload it, explain how to paste the schematic, copy the
 * .schem out of the jar, and audit the whole setup. Every change to the config is made on a copy
 * from CorporacaoConfig.copia and stored with gravar; a RofCenarioEvento is posted through postar
 * only after that succeeds. Both instalar and recarregar finish by running conferir, which counts
 * outstanding problems and reports a total. All chat output goes through ok and falha, and the
 * first line of each message carries the P prefix.
 */
package com.dragonminez.champions.sagarof.cenario;

import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.google.gson.Gson;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * {@code /dmzsaga rof corporacao ...} — a Corporação Cápsula na saga: instalar a âncora, conferir, remover,
 * recarregar, ver as instruções de colagem e tirar o {@code .schem} do jar. A âncora é gravada em
 * {@link CorporacaoConfig}; a identidade da colagem vem de {@link CorporacaoMarcadores}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CorporacaoComandos {
    /**
     * The class holds only static members and is never instantiated.
     */
    private CorporacaoComandos() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Prefix put on log lines and on the first line of each chat reply, so this feature's output
     * is easy to pick out.
     */
    private static final String P = "[sf8] ";

    /**
     * Comandos {@code /dmzsaga rof corporacao ...} e {@code /dmzsaga rof cenarios}, nível de operador.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // Each of the three outer levels repeats the permission-level-2 check. The argument types
        // bound y to -64..320 and leave x and z as any int, so out-of-range input is rejected
        // before instalar runs.
        event.getDispatcher().register(Commands.m_82127_("dmzsaga").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("rof").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("corporacao").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("instalar")
                                        .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("y", IntegerArgumentType.integer(-64, 320))
                                                        .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                                .executes(CorporacaoComandos::instalar)))))
                                .then(Commands.m_82127_("conferir").executes(CorporacaoComandos::conferir))
                                .then(Commands.m_82127_("remover").executes(CorporacaoComandos::remover))
                                .then(Commands.m_82127_("recarregar").executes(CorporacaoComandos::recarregar))
                                .then(Commands.m_82127_("info").executes(CorporacaoComandos::info))
                                .then(Commands.m_82127_("schem").executes(CorporacaoComandos::schem)))
                        .then(Commands.m_82127_("cenarios").requires(s -> s.m_6761_(2))
                                .executes(CorporacaoComandos::cenarios))));
    }

    private static void ok(CommandSourceStack s, String msg) {
        // Success feedback, built lazily from a supplier; falha sends the same plain text as an
        // error message instead.
        s.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private static void falha(CommandSourceStack s, String msg) {
        s.m_81352_(Component.m_237113_(msg));
    }

    // ------------------------------------------------------------------ instalar / remover

    /** {@code instalar <x> <y> <z>}: a coordenada onde o canto mínimo do {@code .schem} já foi colado. */
    private static int instalar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try {
            // Whole-block coordinates are stored as doubles; fmt floors them back to integers for
            // display.
            double[] ancora = new double[] {IntegerArgumentType.getInteger(ctx, "x"),
                    IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z")};
            ServerLevel nivel = src.m_81372_();
            // The dimension id is rendered as text of the form namespace:path, or null when the
            // source has no level. That value is what gets compared with the required world and
            // later saved.
            String dim = nivel == null ? null : nivel.m_46472_().m_135782_().toString();
            CorporacaoConfig cfg = CorporacaoConfig.get();
            // Recusa a instalação fora do mundo exigido.
            String recusa = RofCenarios.motivoRecusa(dim, cfg.mundoExigidoEfetivo());
            // Any non-null reason aborts with result 0 before anything is written to disk.
            if (recusa != null) {
                falha(src, P + "Recusado: " + recusa + ".");
                return 0;
            }
            String quem = src.m_81368_();
            // Fields are changed only on the copy, so the live config stays as it was until gravar
            // replaces it. If gravar throws, the catch below reports the failure and no event is
            // posted.
            CorporacaoConfig novo = CorporacaoConfig.copia(cfg);
            novo.ativo = true; // instalar também liga
            novo.ancora = ancora;
            novo.dimensao = dim;
            novo.instaladoPor = quem;
            // Installation time is stored in epoch milliseconds.
            novo.instaladoEm = System.currentTimeMillis();
            CorporacaoConfig.gravar(novo);
            ok(src, P + "Corporação Cápsula: canto mínimo " + fmt(ancora) + " em " + dim
                    + " (rof_corporacao.json gravado; o anterior ficou em .antes)");
            CorporacaoMarcadores.Colagem c = CorporacaoMarcadores.doJar();
            if (c != null) {
                // Worked example: with the anchor at y 60 and yChao 4, this line reports the floor
                // at Y 64. The sum is cast to long, which drops any fraction.
                ok(src, P + "o chão da colagem fica em Y " + (long) (ancora[1] + c.yChao())
                        + " (canto + yChao " + c.yChao() + ")");
            }
            LOG.info("{}rof.corporacao.instalada dimensao={} ancora={} por={}", P, dim, fmt(ancora), quem);
            // The event is posted only after the new file was written without an exception.
            postar(new RofCenarioEvento.CorporacaoInstalada(dim, ancora, quem));
            // The pending-item count returned by conferir is ignored, so a successful install
            // still returns 1 even when problems remain. Any exception in the steps above returns
            // 0 and logs the stack trace.
            conferir(ctx); // já mostra as pendências da instalação
            return 1;
        } catch (Exception e) {
            falha(src, P + "Falhou: " + e.getMessage());
            LOG.warn("{}corporacao instalar falhou", P, e);
            return 0;
        }
    }

    /** Apaga a âncora; os blocos colados ficam no mundo. */
    private static int remover(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try {
            CorporacaoConfig novo = CorporacaoConfig.copia(CorporacaoConfig.get());
            // Removing twice is harmless: with no anchor, it replies and returns 1 without writing
            // the file or posting an event.
            if (novo.ancora == null) {
                ok(src, P + "a Corporação Cápsula já não estava instalada (sem âncora).");
                return 1;
            }
            // Only the anchor is cleared; ativo, dimensao and instaladoPor keep their values in
            // the saved copy.
            novo.ancora = null;
            CorporacaoConfig.gravar(novo);
            String quem = src.m_81368_();
            ok(src, P + "âncora da Corporação Cápsula tirada (os blocos colados ficam no mundo; o anterior ficou em .antes).");
            LOG.info("{}rof.corporacao.removida por={}", P, quem);
            postar(new RofCenarioEvento.CorporacaoRemovida(quem));
            return 1;
        } catch (Exception e) {
            // Unlike instalar, a failure here is reported to the sender but not written to the
            // log.
            falha(src, P + "Falhou: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Publica no {@code MinecraftForge.EVENT_BUS} sem deixar um ouvinte quebrar o comando: uma falha de
     * ouvinte (inclusive {@link LinkageError}) vira só um {@code warn} no log.
     */
    private static void postar(RofCenarioEvento evento) {
        // Errors outside the caught types still propagate to the caller. The Exception catch
        // blocks in the command handlers do not catch them.
        try {
            MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("{}um ouvinte do RofCenarioEvento falhou: {}", P, e.toString());
        }
    }

    // ------------------------------------------------------------------ recarregar / info

    /** Relê o json do disco e refaz a conferência. */
    private static int recarregar(CommandContext<CommandSourceStack> ctx) {
        // An empty string means the reload worked; any other text is the error, and the message
        // states that the previous config stayed in effect.
        String err = CorporacaoConfig.carregar();
        CorporacaoMarcadores.esquecerJar(); // força reler a colagem do jar
        ok(ctx.getSource(), P + "rof_corporacao.json recarregado" + (err.isEmpty() ? "" : " (PROBLEMA: " + err + "; ficou a config anterior)"));
        // The command result is conferir's pending count, so 0 means everything is ready.
        return conferir(ctx);
    }

    /** O que está dentro do jar e como colar: tamanho, pontos, caminho do {@code .schem}, Y sugerido e estado. */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CorporacaoMarcadores.Colagem c = CorporacaoMarcadores.doJar();
        CorporacaoConfig cfg = CorporacaoConfig.get();
        // Despite its name, this variable holds the required world id; it is only placed into the
        // instructions below.
        String recusa = cfg.mundoExigidoEfetivo();

        // Without a readable colagem, nothing else is printed, because the size, point counts and
        // yChao all come from it.
        if (c == null) {
            falha(src, P + "colagem do jar ilegível: " + CorporacaoMarcadores.erroDoJar());
            return 0;
        }
        // The three sizes are printed in x, y, z order, and the text labels them as east, height
        // and south.
        int[] t = c.tamanho();
        ok(src, P + "Corporação Cápsula (" + c.id() + "): " + t[0] + " x " + t[1] + " x " + t[2]
                + " blocos (x leste, y, z sul), " + c.pontos().size() + " pontos ("
                + c.noAr().size() + " no ar). Só em " + recusa + ".");
        ok(src, "  .schem no jar: data/dragonminez/sagarof/rof_corporacao.schem"
                + (temNoJar("data/dragonminez/sagarof/rof_corporacao.schem") ? "" : " (FALTA NO JAR)")
                + ". Para tirar: /dmzsaga rof corporacao schem (vai para " + destinoSchem() + ").");
        ok(src, "  Como colar (FAWE/WorldEdit): 1) ponha o rof_corporacao.schem na pasta de schematics "
                + "do FAWE/WorldEdit; 2) em " + recusa + ", fique NO BLOCO que vai ser o canto mínimo (menor x, y e z); "
                + "3) //schem load rof_corporacao e //paste, SEM //rotate (o WEOffset é 0,0,0: o canto "
                + "mínimo cai nos seus pés); 4) /dmzsaga rof corporacao instalar <x> <y> <z> com esse mesmo bloco.");
        // Worked example: with yChao 3 and ground at 64, the text computes 64 - 3 and suggests
        // pasting with the feet at Y 61.
        ok(src, "  Y sugerido: o chão da colagem está na camada yChao = " + c.yChao()
                + " do .schem; para ele ficar no chão do mundo em G, cole com os pés em Y = G - " + c.yChao()
                + " (ex.: chão em 64 -> Y " + (64 - c.yChao()) + ").");
        CorporacaoConfig.Ancora a = cfg.resolver();
        // A null result from resolver is reported as not installed, and an empty instaladoPor is
        // shown as "?".
        ok(src, "  agora: " + (a == null ? "NÃO instalada"
                : "instalada em " + fmt(a.vetor()) + " (" + a.dimensao() + "), por " + (cfg.instaladoPor.isEmpty() ? "?" : cfg.instaladoPor)));
        return 1;
    }

    /** Para onde o {@code .schem} vai com o {@code /dmzsaga rof corporacao schem}. */
    private static Path destinoSchem() {
        // The copy goes into a "schem" folder next to the config file; for example, a config at
        // dir/rof_corporacao.json gives dir/schem/rof_corporacao.schem.
        return CorporacaoConfig.arquivo().getParent().resolve("schem")
                .resolve("rof_corporacao.schem");
    }

    private static boolean temNoJar(String caminho) {
        // Only checks that the resource exists through the class loader, without opening or
        // reading it.
        return CorporacaoComandos.class.getClassLoader().getResource(caminho) != null;
    }

    // ------------------------------------------------------------------ schem

    /**
     * Copia o {@code rof_corporacao.schem} do jar para a pasta {@code schem} ao lado da config e compara
     * o sha256 com o {@code hashSchem} do json da colagem. Escreve em {@code .tmp} e depois move por cima
     * do destino.
     */
    private static int schem(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try (InputStream in = CorporacaoComandos.class.getClassLoader()
                .getResourceAsStream("data/dragonminez/sagarof/rof_corporacao.schem")) {
            // The try-with-resources accepts a null stream, so this check returns 0 when the
            // resource is missing.
            if (in == null) {
                falha(src, P + "falta data/dragonminez/sagarof/rof_corporacao.schem no jar.");
                return 0;
            }
            // The whole file is read into memory once, and those same bytes are both written and
            // hashed, so the hash describes exactly the copy on disk.
            byte[] bytes = in.readAllBytes();
            Path destino = destinoSchem();
            Files.createDirectories(destino.getParent());
            // Writing to a .tmp sibling first and then moving it over the destination means the
            // final name never holds a half-written file. REPLACE_EXISTING overwrites an earlier
            // copy.
            Path tmp = destino.resolveSibling(destino.getFileName() + ".tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, destino, StandardCopyOption.REPLACE_EXISTING);
            String hashReal = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            CorporacaoMarcadores.Colagem c = CorporacaoMarcadores.doJar();
            // HexFormat.of produces lowercase hex, so the json value is lowercased before
            // comparing. When the colagem is unreadable, the hash is empty and the comparison is
            // left out of the message.
            String hashJson = c == null ? "" : c.hashSchem().toLowerCase(Locale.ROOT);
            // Only the first 16 hex characters of the 64-character digest are shown.
            ok(src, P + "rof_corporacao.schem copiado para " + destino.toAbsolutePath()
                    + " (" + bytes.length + " bytes, sha256 " + hashReal.substring(0, 16) + "…"
                    + (hashJson.isEmpty() ? "" : (hashJson.equals(hashReal) ? ", confere com o json" : ", DIFERENTE do hashSchem do json")) + ").");
            ok(src, "  Leve-o para a pasta de schematics do FAWE/WorldEdit e veja /dmzsaga rof corporacao info.");
            return 1;
        } catch (Exception e) {
            falha(src, P + "Falhou: " + e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ conferir

    /** Sufixo do total quando não há pendência. */
    private static final String PRONTO = "(pronto)";

    /**
     * Confere marcadores do jar, o {@code .schem}, a configuração, a âncora e (nas áreas carregadas) cada
     * ponto no mundo; devolve o número de pendências.
     */
    private static int conferir(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        List<String> pendencias = new ArrayList<>();
        CorporacaoConfig cfg = CorporacaoConfig.get();
        // The header shows the ativo flag and, when present, the last error from reading the json.
        ok(src, P + "Corporação Cápsula na saga — ativo: " + cfg.ativo
                + (CorporacaoConfig.ultimoErro().isEmpty() ? "" : " | ERRO AO LER rof_corporacao.json: " + CorporacaoConfig.ultimoErro()));

        CorporacaoMarcadores.Colagem c = CorporacaoMarcadores.doJar();
        if (c == null) {
            ok(src, "  colagem do jar: " + CorporacaoMarcadores.erroDoJar());
            // With no colagem, the per-point checks below are skipped, because they iterate its
            // points.
            pendencias.add("colagem");
        } else {
            // The colagem's point names are passed to RofCenarios.faltando under the key
            // "rof_corporacao"; any names it returns are printed and add a pending item.
            List<String> faltam = RofCenarios.faltando("rof_corporacao", c.pontos().keySet());
            ok(src, "  colagem do jar: " + c.pontos().size() + " pontos"
                    + (faltam.isEmpty() ? ", obrigatórios ok" : " -> FALTAM: " + String.join(", ", faltam)));
            if (!faltam.isEmpty()) {
                pendencias.add("marcadores");
            }
            // A dimension other than minecraft:survival_smp in the colagem json only prints a
            // warning and is not counted.
            if (!"minecraft:survival_smp".equals(c.dimensao())) {
                ok(src, "  aviso: o json da colagem diz dimensao '" + c.dimensao()
                        + "' (esperado minecraft:survival_smp)");
            }
        }
        if (!temNoJar("data/dragonminez/sagarof/rof_corporacao.schem")) {
            ok(src, "  .schem: FALTA data/dragonminez/sagarof/rof_corporacao.schem no jar");
            pendencias.add("schem");
        }

        // problemas receives c even when it is null. Each line not starting with "aviso" adds
        // another "config" entry, so three such lines count as three pending items in TOTAL.
        for (String p : cfg.problemas(c)) {
            ok(src, "  config: " + p);
            if (!p.startsWith("aviso")) {
                pendencias.add("config"); // avisos não contam como pendência
            }
        }

        CorporacaoConfig.Ancora a = cfg.resolver();
        // Without an anchor, no world check can run, so this returns early with "ancora" added.
        if (a == null) {
            ok(src, "  âncora: NENHUMA. Cole o rof_corporacao.schem (/dmzsaga rof corporacao info) "
                    + "e rode /dmzsaga rof corporacao instalar <x> <y> <z> em " + cfg.mundoExigidoEfetivo() + ".");
            pendencias.add("ancora");
            return fim(src, pendencias);
        }
        ok(src, "  âncora: " + fmt(a.vetor()) + " em " + a.dimensao()
                + (cfg.instaladoPor.isEmpty() ? "" : " (por " + cfg.instaladoPor + ")"));

        // A null id and a dimension the server lacks are both treated as a missing level.
        ResourceLocation dimId = ResourceLocation.m_135820_(a.dimensao());
        ServerLevel nivel = dimId == null ? null
                : src.m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
        if (nivel == null) {
            ok(src, "  dimensão " + a.dimensao() + ": NÃO EXISTE neste servidor");
            pendencias.add("dimensao");
        } else if (c != null) {
            // This local int shares the name of the ok method; Java keeps variables and methods
            // apart, so ok(src, ...) below still calls the method.
            int ok = 0;
            int foraDoMundo = 0;
            List<String> problemas = new ArrayList<>();
            for (String ponto : c.pontos().keySet()) {
                // A point whose world position comes back null is skipped without being counted as
                // ok, as a problem or as not loaded.
                double[] mundo = a.ponto(cfg.ponto(ponto, c));
                if (mundo == null) {
                    continue;
                }
                BlockPos bp = BlockPos.m_274561_(mundo[0], mundo[1], mundo[2]);
                // Positions in unloaded areas are counted separately, so nothing forces chunks to
                // load just to run this check.
                if (!nivel.m_46805_(bp)) {
                    // Ponto em área não carregada: não é defeito, só não dá para conferir agora.
                    foraDoMundo++;
                    continue;
                }
                // Pontos no ar só precisam do próprio bloco livre; os outros, de chão e de 2 blocos livres.
                if (c.noAr(ponto)) {
                    if (vazio(nivel, bp)) {
                        ok++;
                    } else {
                        problemas.add(ponto + "(dentro de bloco)");
                    }
                    continue;
                }
                // The floor test is the vazio test negated, applied to the block below the point.
                boolean temChao = !nivel.m_8055_(bp.m_7495_()).m_60812_(nivel, bp.m_7495_()).m_83281_();
                boolean limpo = vazio(nivel, bp) && vazio(nivel, bp.m_7494_());
                if (temChao && limpo) {
                    ok++;
                } else {
                    // When the floor is missing, only "(sem chão)" is reported, even if the two
                    // blocks above are also blocked.
                    problemas.add(ponto + (temChao ? "(sem 2 livres)" : "(sem chão)"));
                }
            }
            ok(src, "  pontos no mundo: " + ok + " ok, " + problemas.size() + " com problema, "
                    + foraDoMundo + " em área não carregada (vá até a Corporação e rode de novo)"
                    + (problemas.isEmpty() ? "" : ": " + String.join(", ", problemas)));
            // Worked example: if every point is in an unloaded area, ok is 0 but foraDoMundo is
            // above 0, so nothing is added. If no point was checked at all, with both counters at
            // 0, "pontos" is added.
            if (!problemas.isEmpty() || (ok == 0 && foraDoMundo == 0)) {
                pendencias.add("pontos");
            }
        }
        return fim(src, pendencias);
    }

    private static boolean vazio(Level nivel, BlockPos p) {
        return nivel.m_8055_(p).m_60812_(nivel, p).m_83281_();
    }

    /**
     * Returns the number of pending items; zero prints the PRONTO suffix instead of a list of
     * names.
     */
    private static int fim(CommandSourceStack src, List<String> pendencias) {
        ok(src, P + "TOTAL: " + pendencias.size() + " pendência(s)"
                + (pendencias.isEmpty() ? " " + PRONTO : ": " + String.join(", ", pendencias)));
        return pendencias.size();
    }

    // ------------------------------------------------------------------ cenarios

    /**
     * Diagnóstico de todas as arenas de {@link RofCenarios#ARENAS}: se o modelo de fábrica está no jar e na
     * pasta do mundo, e se os marcadores obrigatórios estão presentes; depois o estado das colagens da
     * Corporação e da Casa do Satan. Devolve quantas arenas estão prontas na pasta do mundo.
     */
    private static int cenarios(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ClassLoader cl = CorporacaoComandos.class.getClassLoader();
        // Folder in the world where each arena's factory model lives in its own subfolder named
        // after the zone.
        Path pasta = RofModelosFabrica.pasta(src.m_81377_());
        int prontos = 0;
        ok(src, P + "Arenas da saga (modelos de fábrica; pasta do mundo: " + pasta + "):");
        for (String zona : RofCenarios.ARENAS) {
            boolean doJar = RofModelosFabrica.noJar(zona, cl);
            Path zd = pasta.resolve(zona);
            // The world copy counts only when both estrutura.nbt and modelo.json are regular
            // files.
            boolean doMundo = Files.isRegularFile(zd.resolve("estrutura.nbt")) && Files.isRegularFile(zd.resolve("modelo.json"));
            String estado;
            try {
                // Prefers the world copy of modelo.json and falls back to the jar's copy; with
                // neither, json is null.
                String json = doMundo
                        ? Files.readString(zd.resolve("modelo.json"), StandardCharsets.UTF_8)
                        : (doJar ? recurso(cl, "data/dragonminez/salas/modelos/" + zona + "/modelo.json") : null);
                if (json == null) {
                    estado = "sem modelo.json";
                } else {
                    // Any failure here, whether I/O, parsing or a null inside the model, becomes
                    // this zone's status text, and the loop continues with the remaining arenas.
                    ModeloDados d = new Gson().fromJson(json, ModeloDados.class);
                    List<String> faltam = RofCenarios.faltando(zona, d.normalizar().marcadores.keySet());
                    estado = faltam.isEmpty() ? "marcadores ok (" + (doMundo ? "do mundo" : "do jar") + ")"
                            : "FALTAM " + faltam.size() + ": " + String.join(", ", faltam);
                    // An arena counts as ready only when its markers are complete and it came from
                    // the world folder; an arena found only in the jar never counts.
                    if (faltam.isEmpty() && doMundo) {
                        prontos++;
                    }
                }
            } catch (Exception e) {
                estado = "modelo.json ilegível: " + e.getMessage();
            }
            // "pasta incompleta" means the zone folder exists but lacks one of the two required
            // files.
            ok(src, "  " + zona + ": jar " + (doJar ? "sim" : "NÃO") + " | mundo "
                    + (doMundo ? "sim" : (Files.exists(zd) ? "pasta incompleta" : "não")) + " | " + estado);
        }
        // A colagem da Corporação não é uma arena, mas entra no mesmo relatório.
        ok(src, "  rof_corporacao (colagem): json " + (CorporacaoMarcadores.doJar() == null ? "NÃO (" + CorporacaoMarcadores.erroDoJar() + ")" : "sim")
                + " | .schem " + (temNoJar("data/dragonminez/sagarof/rof_corporacao.schem") ? "sim" : "NÃO")
                + " | " + (RofCenariosApi.corporacaoInstalada() ? "instalada em " + RofCenariosApi.dimensaoCorporacao()
                        : "não instalada (/dmzsaga rof corporacao info)"));
        // A Casa do Satan é a segunda colagem (missão 16).
        ok(src, "  rof_casa_satan (colagem, missão 16): json " + (CasaSatan.doJar() == null ? "NÃO (" + CasaSatan.erroDoJar() + ")" : "sim")
                + " | .schem " + (temNoJar("data/dragonminez/sagarof/rof_casa_satan.schem") ? "sim" : "NÃO")
                + " | " + (RofCenariosApi.casaSatanInstalada() ? "instalada em " + RofCenariosApi.dimensaoCasaSatan()
                        : "não instalada (/dmzsaga rof casa_satan info; a missão segue com o Boo dos NPCs da Terra)"));
        ok(src, P + prontos + "/" + RofCenarios.ARENAS.size()
                + " arenas prontas na pasta do mundo (as que faltam são copiadas do jar no próximo boot, se modelosDeFabrica estiver ligado).");
        // The command result is the number of arenas ready in the world folder.
        return prontos;
    }

    /**
     * Returns null for a missing resource; otherwise it returns the whole resource decoded as
     * UTF-8, and the stream is closed by the try block.
     */
    private static String recurso(ClassLoader cl, String caminho) throws IOException {
        try (InputStream in = cl.getResourceAsStream(caminho)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Flooring before the cast keeps negative values on the right block: -3.2 gives -4, whereas a
     * plain cast would give -3; 10.7 gives 10.
     */
    private static String fmt(double[] v) {
        return (long) Math.floor(v[0]) + " " + (long) Math.floor(v[1]) + " " + (long) Math.floor(v[2]);
    }
}
