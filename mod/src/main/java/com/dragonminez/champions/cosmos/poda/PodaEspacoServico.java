/*
 * Registers the /admcosmos podar command tree and, when the server starts, prunes the space
 * dimension's region folder. Scheduling only writes a JSON marker into the mod's config folder.
 * The HIGHEST-priority ServerAboutToStartEvent handler finds that marker, runs podarNoBoot,
 * deletes the marker and saves a one-line outcome that the status subcommand prints later. With no
 * marker, boot only calls PodaEspacoAuto.noBoot; when the system property is false, the marker is
 * left in place and ignored. The read-only subcommands run on daemon threads and send their chat
 * lines back through server.execute, and ver and datas share the RODANDO flag.
 */
package com.dragonminez.champions.cosmos.poda;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.CosmosEmptyChunkSaves;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poda da region do espaço.
 *
 * {@code /admcosmos podar agendar} grava uma marca em JSON na pasta de config do mod; no próximo boot,
 * o serverAboutToStart de prioridade HIGHEST roda a poda ANTES dos mundos carregarem. A region original
 * não é apagada: vira {@code region-antiga-<data>}, que serve de rollback. Sem marca, o boot só chama a
 * checagem de {@link PodaEspacoAuto}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PodaEspacoServico {

    private PodaEspacoServico() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/CosmosPoda");

    /** Marca na pasta de CONFIG do mod: {@code {agendadoEm, por, dimensao}}. NÃO é CompoundTag de mundo. */
    static final String MARCA = "cosmos-poda.json";
    /**
     * Each boot that acts on the marker overwrites this file with a single OK or ERRO line, and
     * status echoes its non-blank lines.
     */
    static final String RESULTADO = "cosmos-poda-resultado.txt";
    /** -D para o operador desligar a poda no boot na marra, ex.: -Ddragonminez.cosmos.podaBoot=false */
    static final String PROP = "dragonminez.cosmos.podaBoot";

    /**
     * Pretty printing keeps the marker readable by hand, and disabling HTML escaping writes
     * characters such as < or = in names literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * One-slot guard shared by ver and datas: compareAndSet(false, true) lets only one of them run
     * at a time, and each worker clears the flag in finally, so a second request is refused rather
     * than queued.
     */
    private static final AtomicBoolean RODANDO = new AtomicBoolean();
    /**
     * Volatile because ver's stop check reads it from the worker thread.
     */
    private static volatile boolean pararVer;

    /**
     * The marker and result file are resolved here, outside the world folder, which is what lets
     * boot read them before any level loads.
     */
    static Path pastaConfig() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    /** <mundo>/dimensions/<ns>/<path> da dimensão do espaço. */
    static Path pastaEspaco(Path raizMundo) {
        // Falls back to dragonminez:space when the config is not loaded or its spaceDimension is
        // null.
        String dim = ChampionsCosmosConfig.get() != null && ChampionsCosmosConfig.get().spaceDimension != null
                ? ChampionsCosmosConfig.get().spaceDimension : "dragonminez:space";
        // Splits at the first colon only, and an id without a colon gets the minecraft namespace:
        // 'dragonminez:space' gives dimensions/dragonminez/space, while 'foo/bar' gives
        // dimensions/minecraft/foo/bar.
        String ns = dim.contains(":") ? dim.substring(0, dim.indexOf(':')) : "minecraft";
        String caminho = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        Path p = raizMundo.resolve("dimensions").resolve(ns);
        // Each slash-separated segment is resolved as its own directory level instead of passing
        // the raw string to resolve.
        for (String parte : caminho.split("/")) {
            p = p.resolve(parte);
        }
        return p;
    }

    // ===================== /admcosmos podar =====================

    @SubscribeEvent
    public static void comandos(final RegisterCommandsEvent e) {
        // The requires predicate sits on the root literal, so it gates every subcommand, the
        // read-only ones included; datas with no pasta word falls back to the region folder.
        e.getDispatcher().register(Commands.m_82127_("admcosmos")
                .requires(s -> s.m_6761_(4))
                .then(Commands.m_82127_("podar")
                        .then(Commands.m_82127_("ver").executes(PodaEspacoServico::ver))
                        .then(Commands.m_82127_("agendar").executes(PodaEspacoServico::agendar))
                        .then(Commands.m_82127_("cancelar").executes(PodaEspacoServico::cancelar))
                        .then(Commands.m_82127_("status").executes(PodaEspacoServico::status))
                        .then(Commands.m_82127_("datas").executes(c -> datas(c, "region"))
                                .then(Commands.m_82129_("pasta", StringArgumentType.word())
                                        .executes(c -> datas(c, StringArgumentType.getString(c, "pasta")))))));
    }

    static boolean pastaDeDatasValida(String nome) {
        // Checked before the name is resolved against the space folder: only region, entities, poi
        // or region-antiga- followed by letters, digits and dashes match, so a value like
        // region/../x is rejected and never reaches the filesystem.
        return nome != null && nome.matches("region|entities|poi|region-antiga-[A-Za-z0-9-]+");
    }

    /** /admcosmos podar datas [pasta]: datas da última gravação dos chunks, em segundo plano, sem escrita. */
    private static int datas(CommandContext<CommandSourceStack> c, String nome) {
        CommandSourceStack s = c.getSource();
        MinecraftServer server = s.m_81377_();
        if (!pastaDeDatasValida(nome)) {
            diz(s, "§cpasta inválida: use region, entities, poi ou region-antiga-<data>.");
            return 0;
        }
        Path esp = pastaEspaco(server.m_129843_(LevelResource.f_78182_));
        Path pasta = esp.resolve(nome);
        if (!Files.isDirectory(pasta)) {
            diz(s, "não achei " + pasta + ".");
            return 0;
        }
        // Taken only after the cheap checks, so an invalid folder never holds the flag; from here
        // the worker's finally is what releases it.
        if (!RODANDO.compareAndSet(false, true)) {
            diz(s, "já tem uma análise rodando; espere ela terminar.");
            return 0;
        }
        diz(s, "lendo só os cabeçalhos de " + nome + " em segundo plano (nada é escrito)...");
        Thread t = new Thread(() -> {
            try {
                // Reads only chunk headers; the stop supplier makes the scan end early as soon as
                // server.m_130010_() returns false.
                PodaEspaco.Datas d = PodaEspaco.datas(pasta, ZoneId.systemDefault(),
                        () -> !server.m_130010_());
                String txt = d.resumo(14) + '\n'
                        + "Cada chunk conta no dia da sua ÚLTIMA gravação. Com o conserto, a region só ganha chunks com construção.";
                // Output goes back to the server thread instead of being sent from the worker, and
                // splitting on newlines yields one chat message per line.
                server.execute(() -> {
                    for (String l : txt.split("\n")) {
                        diz(s, l);
                    }
                });
            } catch (IOException | RuntimeException e) {
                LOG.warn("[Poda] datas falhou", e);
                // The chat only gets the exception message; the stack trace goes to the log.
                server.execute(() -> diz(s, "§cfalhou: " + e.getMessage()));
            } finally {
                RODANDO.set(false);
            }
        }, "DMZ-PodaCosmos-datas");
        // A daemon thread does not keep the JVM alive at shutdown, and minimum priority leaves CPU
        // to the game loop.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return 1;
    }

    private static void diz(CommandSourceStack s, String t) {
        // Every reply carries the same colored prefix, so callers pass only the message text.
        s.m_288197_(() -> Component.m_237113_("§b[Poda do espaço] §f" + t), false);
    }

    /** /admcosmos podar ver: dry-run estimativo. Calcula a análise em segundo plano, só lendo, e manda o
     * resumo ao chat quando termina. */
    private static int ver(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        MinecraftServer server = s.m_81377_();
        // Unlike datas, ver takes the flag before checking the folder, which is why the
        // missing-region branch below must clear it itself.
        if (!RODANDO.compareAndSet(false, true)) {
            diz(s, "já tem uma análise rodando; espere ela terminar.");
            return 0;
        }
        Path esp = pastaEspaco(server.m_129843_(LevelResource.f_78182_));
        Path reg = esp.resolve("region");
        if (!Files.isDirectory(reg)) {
            // Without this reset the flag would stay set and every later ver or datas would be
            // refused.
            RODANDO.set(false);
            diz(s, "não achei " + reg + " (o espaço ainda não foi salvo?).");
            return 0;
        }
        diz(s, "analisando " + reg.getFileName() + " de " + esp + " em segundo plano (só leitura; o servidor segue normal)...");
        // Cleared before the worker starts so the stop check begins false.
        pararVer = false;
        Thread t = new Thread(() -> {
            try {
                // A one-element array lets the progress lambda keep the last reported percent
                // between calls.
                int[] ultimo = {-1};
                PodaEspaco.Resultado r = PodaEspaco.analisar(reg, esp.resolve("entities"),
                        (feitos, total) -> {
                            // Integer percent, with total 0 counted as done. Since ultimo starts
                            // at -1 and -1/10 is 0 in Java, 0 to 9 percent are never shown; the
                            // first message comes at 10, then one per new tens digit, and 100 is
                            // left to the final summary.
                            int pct = total == 0 ? 100 : feitos * 100 / total;
                            if (pct / 10 != ultimo[0] / 10 && pct < 100) {
                                ultimo[0] = pct;
                                server.execute(() -> diz(s, pct + "% (" + feitos + "/" + total + " arquivos)"));
                            }
                        },
                        () -> pararVer || !server.m_130010_());
                String txt = r.resumo() + (Files.isDirectory(esp.resolve("entities")) ? ""
                        : "\nSEM a pasta entities/: nada sairia (a poda no boot recusa).")
                        + "\nEstimativa com o servidor rodando (os .mca estão abertos). Nada foi escrito. Para podar: /admcosmos podar agendar e reinicie.";
                server.execute(() -> {
                    for (String l : txt.split("\n")) {
                        diz(s, l);
                    }
                });
            } catch (IOException | RuntimeException e) {
                LOG.warn("[Poda] análise falhou", e);
                server.execute(() -> diz(s, "§cfalhou: " + e.getMessage()));
            } finally {
                RODANDO.set(false);
            }
        }, "DMZ-PodaCosmos-ver");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return 1;
    }

    private static int agendar(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        JsonObject o = new JsonObject();
        // Boot only checks whether the marker file exists, so these fields are informational.
        o.addProperty("agendadoEm", LocalDateTime.now().toString());
        o.addProperty("por", s.m_81368_());
        o.addProperty("dimensao", ChampionsCosmosConfig.get().spaceDimension);
        try {
            Path m = pastaConfig().resolve(MARCA);
            // Creates the dragonminez config subfolder on first use.
            Files.createDirectories(m.getParent());
            // Overwrites any earlier marker, so scheduling twice still leads to a single run.
            Files.writeString(m, GSON.toJson(o) + '\n', StandardCharsets.UTF_8);
        } catch (IOException e) {
            diz(s, "§cnão consegui gravar a marca: " + e.getMessage());
            return 0;
        }
        diz(s, "AGENDADA. A poda roda no PRÓXIMO BOOT, antes de os mundos carregarem.");
        diz(s, "A region atual vira region-antiga-<data> (o rollback; o jogo nunca apaga). Cancelar: /admcosmos podar cancelar.");
        // The marker is written anyway; the warning only tells the operator that the next boot
        // will skip it.
        if (!podaBootLigada()) {
            diz(s, "§eATENÇÃO: este servidor sobe com -Ddragonminez.cosmos.podaBoot=false: a marca será ignorada.");
        }
        return 1;
    }

    private static int cancelar(CommandContext<CommandSourceStack> c) {
        try {
            // deleteIfExists reports whether a marker was present, which picks the reply; both
            // outcomes count as success.
            boolean tinha = Files.deleteIfExists(pastaConfig().resolve(MARCA));
            diz(c.getSource(), tinha ? "cancelada: a marca saiu; nada vai rodar no boot." : "não havia poda agendada.");
            return 1;
        } catch (IOException e) {
            diz(c.getSource(), "§cnão consegui apagar a marca: " + e.getMessage());
            return 0;
        }
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        MinecraftServer server = s.m_81377_();
        Path esp = pastaEspaco(server.m_129843_(LevelResource.f_78182_));
        // Shows whether a marker is pending and notes when the system property makes boot ignore
        // it.
        diz(s, "marca: " + (Files.exists(pastaConfig().resolve(MARCA)) ? "PENDENTE (roda no próximo boot)" : "nenhuma")
                + (podaBootLigada() ? "" : "  §e(-D" + PROP + "=false: ignorada)"));
        Path res = pastaConfig().resolve(RESULTADO);
        if (Files.exists(res)) {
            try {
                // The result file normally holds one line, but every non-blank line is printed
                // with the same prefix.
                for (String l : Files.readAllLines(res, StandardCharsets.UTF_8)) {
                    if (!l.isBlank()) {
                        diz(s, "último: " + l);
                    }
                }
            } catch (IOException e) {
                diz(s, "último resultado ilegível: " + e.getMessage());
            }
        } else {
            diz(s, "último resultado: nenhum");
        }
        diz(s, "não gravar chunk vazio do espaço: " + CosmosEmptyChunkSaves.resumo());
        diz(s, PodaEspacoAuto.resumo(pastaConfig()));
        // Folder sizes are summed on a separate daemon thread; it does not take RODANDO, so status
        // can run alongside ver or datas.
        Thread t = new Thread(() -> {
            StringBuilder b = new StringBuilder();
            // The glob picks every rollback folder left by earlier boots, each reported with its
            // size.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(esp, "region-antiga-*")) {
                for (Path p : ds) {
                    b.append(p.getFileName()).append(": ").append(PodaEspaco.humano(PodaEspaco.tamanhoPasta(p)))
                            .append(" (pode apagar quando o espaço estiver ok)\n");
                }
            } catch (IOException | RuntimeException e) {
                // A listing failure is noted in the text, and the sizes of the live folders below
                // are still reported.
                b.append("não consegui listar ").append(esp).append('\n');
            }
            b.append("entities hoje: ").append(PodaEspaco.humano(PodaEspaco.tamanhoPasta(esp.resolve("entities"))))
                    .append("  poi hoje: ").append(PodaEspaco.humano(PodaEspaco.tamanhoPasta(esp.resolve("poi")))).append('\n');
            b.append("region hoje: ").append(PodaEspaco.humano(PodaEspaco.tamanhoPasta(esp.resolve("region"))));
            String txt = b.toString();
            server.execute(() -> {
                for (String l : txt.split("\n")) {
                    diz(s, l);
                }
            });
        }, "DMZ-PodaCosmos-status");
        t.setDaemon(true);
        t.start();
        return 1;
    }

    // ===================== a poda no boot =====================

    static boolean podaBootLigada() {
        // Only the value false, in any case, turns boot pruning off; an unset property or any
        // other value such as no keeps it on.
        return !"false".equalsIgnoreCase(System.getProperty(PROP, "true"));
    }

    /**
     * Runs at HIGHEST priority so pruning happens before other about-to-start listeners. The
     * marker is deleted after podarNoBoot whatever the outcome, so a failed attempt is not retried
     * on the next boot, and its OK or ERRO line is saved to RESULTADO.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void boot(final ServerAboutToStartEvent e) {
        Path marca = pastaConfig().resolve(MARCA);
        // Without a marker only the automatic check runs, and RESULTADO is left untouched.
        if (!Files.exists(marca)) {
            // Sem marca a poda não roda; só a checagem automática.
            PodaEspacoAuto.noBoot(pastaEspaco(e.getServer().m_129843_(LevelResource.f_78182_)),
                    pastaConfig(), LocalDateTime.now());
            return;
        }
        // With the property off, the marker stays and no result is written, so the pruning is
        // still pending once the property is removed.
        if (!podaBootLigada()) {
            LOG.warn("[Poda] há poda agendada ({}), mas -D{}=false: ignorada (a marca fica).", marca, PROP);
            return;
        }
        String txt = podarNoBoot(pastaEspaco(e.getServer().m_129843_(LevelResource.f_78182_)), LocalDateTime.now());
        try {
            // Deleted even after an ERRO result; the operator has to schedule again.
            Files.deleteIfExists(marca);
        } catch (IOException x) {
            LOG.error("[Poda] não consegui apagar a marca {}", marca, x);
        }
        try {
            Files.writeString(pastaConfig().resolve(RESULTADO), txt + '\n', StandardCharsets.UTF_8);
        } catch (IOException x) {
            LOG.error("[Poda] não consegui gravar {}", RESULTADO, x);
        }
    }

    /**
     * A poda de fato, no boot: gera region-podada/ e troca pela region/. O original vira
     * region-antiga-<data> (NÃO some sozinho). Em falha, aborta, apaga a podada e devolve a linha de ERRO.
     */
    static String podarNoBoot(Path esp, LocalDateTime agora) {
        // Uses the standard rollback prefix that status lists with its region-antiga-* glob.
        return podarNoBoot(esp, agora, "region-antiga-");
    }

    /**
     * The steps run in order: validate, build region-podada, then PodaEspaco.trocar swaps it in
     * and moves the original to antiga. The yyyyMMdd-HHmmss stamp gives each run its own rollback
     * name, unless two runs start in the same second.
     */
    static String podarNoBoot(Path esp, LocalDateTime agora, String prefixoAntiga) {
        String data = agora.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path reg = esp.resolve("region");
        Path podada = esp.resolve("region-podada");
        Path antiga = esp.resolve(prefixoAntiga + data);
        long t0 = System.currentTimeMillis();
        LOG.info("[Poda] poda agendada do espaço em {}: começando (os mundos ainda não carregaram)", esp);
        // criei marks region-podada as this attempt's own; it is set only after confirming no
        // leftover exists, so the cleanup below never deletes a folder from an earlier attempt.
        boolean criei = false;
        try {
            if (!Files.isDirectory(reg)) {
                throw new IOException("não achei " + reg);
            }
            // A leftover region-podada aborts the run instead of being reused or overwritten.
            if (Files.exists(podada)) {
                throw new IOException("já existe " + podada.getFileName()
                        + " (sobra de outra tentativa?): apague ou renomeie à mão");
            }
            criei = true;
            int[] ultimo = {-1};
            PodaEspaco.Resultado r = PodaEspaco.gerar(reg, esp.resolve("entities"), podada,
                    (f, tot) -> {
                        int pct = tot == 0 ? 100 : f * 100 / tot;
                        // Unlike ver, 100 percent is logged as well, and with tot 0 the single
                        // call logs 100 at once; the first line otherwise comes at 10 percent.
                        if (pct / 10 != ultimo[0] / 10) {
                            ultimo[0] = pct;
                            LOG.info("[Poda] {}% ({}/{})", pct, f, tot);
                        }
                    });
            // Reached only after gerar has returned without throwing.
            PodaEspaco.trocar(reg, podada, antiga);
            // Newlines in the summary are replaced by spaces so the whole outcome fits on the one
            // line written to RESULTADO.
            String txt = "OK " + agora + " em " + (System.currentTimeMillis() - t0) / 1000 + " s. "
                    + r.resumo().replace('\n', ' ')
                    + " | escrito " + PodaEspaco.humano(r.bytesEscritos)
                    + " | rollback: " + antiga.getFileName() + " (apague quando quiser)";
            LOG.info("[Poda] {}", txt);
            return txt;
        } catch (IOException | RuntimeException e) {
            // Não derruba o boot: apaga a podada que esta tentativa criou, se a region ainda existe.
            LOG.error("[Poda] ABORTADA: a region original não foi trocada", e);
            // Deletes region-podada only if this attempt created it and region/ is still a
            // directory; when region/ is missing, region-podada stays on disk for manual handling.
            if (criei && Files.isDirectory(podada) && Files.isDirectory(reg)) {
                apagarPasta(podada);
            }
            // The ERRO line also goes to RESULTADO, where status shows it as the last result.
            return "ERRO " + agora + ": " + e.getMessage() + " | nada foi trocado; a region original está intacta";
        }
    }

    // ===================== utilitários =====================

    static void apagarPasta(Path p) {
        // Sorting in reverse order visits the deepest paths first, so each directory is already
        // empty when its turn comes; every failure is swallowed, so a partial delete leaves
        // remnants without any report.
        try (Stream<Path> s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> {
                try {
                    Files.deleteIfExists(f);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /** Copia o arquivo mantendo os atributos (como o mtime). */
    static void copiar(Path de, Path para) throws IOException {
        // Without REPLACE_EXISTING, Files.copy throws if the target already exists.
        Files.copy(de, para, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
