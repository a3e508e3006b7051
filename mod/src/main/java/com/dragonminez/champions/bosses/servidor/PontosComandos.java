/*
 * Builds the "ponto" subcommand tree for /admbosses, which lists, inspects, tests, creates, moves
 * and edits entries of the point catalog. Reads go through PontosPublicos, and every edit is
 * handed to PontosEditor, whose Resultado is turned into chat feedback by resultado, ok and falha.
 * Before a position is saved, conferir must accept its Y. avisos then attaches non-blocking
 * warnings built from maisPerto, a dimension check and the ground report from medir. The testar
 * commands run medir on its own and print the same report in more detail.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.config.PontosEditor;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.galactic.GalacticService;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/** /admbosses ponto ...: edita o catálogo de pontos. */
public final class PontosComandos {
    private PontosComandos() {}

    /**
     * Largest height difference, in blocks, that medir still accepts as flat among the sampled
     * columns.
     */
    static final int DESNIVEL_MAX = 3;
    /**
     * Half-width of the flatness grid. With a step of 2 this gives offsets -6, -4 … 6, so 7×7 = 49
     * columns.
     */
    static final int RAIO_PLANO = 6;
    /**
     * Half-width of the liquid grid. With a step of 4 this gives offsets -16, -12 … 16, so 9×9 =
     * 81 samples.
     */
    static final int RAIO_AGUA = 16;

    /**
     * Reads the catalog on every suggestion request, so ids added or removed by other subcommands
     * show up at once.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS = (c, b) -> {
        for (PontosPublicos.Ponto p : PontosPublicos.todos()) b.suggest(p.id());
        return b.buildFuture();
    };
    /**
     * Offers "boss+invasao" as a ready-made combination. PontosEditor.lerUsos is what splits the
     * typed text into separate usages.
     */
    private static final SuggestionProvider<CommandSourceStack> USOS = (c, b) ->
            SharedSuggestionProvider.m_82970_(List.of("boss", "invasao", "patrulha", "setor",
                    "boss+invasao"), b);
    private static final SuggestionProvider<CommandSourceStack> USOS_FILTRO = (c, b) ->
            SharedSuggestionProvider.m_82970_(List.of("todos", "boss", "invasao", "patrulha", "setor"), b);
    /**
     * Suggests the dimension keys the running server has loaded, in their full string form.
     */
    private static final SuggestionProvider<CommandSourceStack> DIMS = (c, b) -> {
        for (ResourceKey<Level> k : c.getSource().m_81377_().m_129784_()) b.suggest(k.m_135782_().toString());
        return b.buildFuture();
    };

    /**
     * A bare "ponto" prints help. Each branch reads the id through the shared "id" argument name.
     * Without the literal "confirmar", remover only fails with an explanation, so a point is
     * deleted only when the extra word is typed. Both "criar <id> <usos>" and "criar <id> <usos>
     * aqui" go to criarAqui.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> arvore() {
        return Commands.m_82127_("ponto")
                .executes(c -> ajuda(c))
                .then(Commands.m_82127_("listar")
                        .executes(c -> listar(c, "", ""))
                        .then(Commands.m_82129_("uso", StringArgumentType.word()).suggests(USOS_FILTRO)
                                .executes(c -> listar(c, StringArgumentType.getString(c, "uso"), ""))
                                .then(Commands.m_82129_("dim", ResourceLocationArgument.m_106984_())
                                        .suggests(DIMS)
                                        .executes(c -> listar(c, StringArgumentType.getString(c, "uso"),
                                                ResourceLocationArgument.m_107011_(c, "dim").toString())))))
                .then(Commands.m_82127_("ver")
                        .then(id().executes(PontosComandos::ver)))
                .then(Commands.m_82127_("ir")
                        .then(id().executes(PontosComandos::ir)))
                .then(Commands.m_82127_("testar")
                        .then(Commands.m_82127_("aqui").executes(c -> testarAqui(c)))
                        .then(id().executes(PontosComandos::testar)))
                .then(Commands.m_82127_("recarregar")
                        .executes(c -> ok(c, "[bosses] " + PontosPublicos.recarregarAdmin(), true)))
                .then(Commands.m_82127_("setores-instalar")
                        .executes(c -> resultado(c, PontosEditor.instalarSetores())))
                .then(Commands.m_82127_("definir")
                        .then(id()
                                .then(Commands.m_82127_("aqui").executes(c -> moverAqui(c)))
                                .then(coords(c -> mover(c, false, false),
                                        c -> mover(c, true, false),
                                        c -> mover(c, true, true)))))
                .then(Commands.m_82127_("criar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("usos", StringArgumentType.string())
                                        .suggests(USOS)
                                        .executes(c -> criarAqui(c))
                                        .then(Commands.m_82127_("aqui").executes(c -> criarAqui(c)))
                                        .then(coords(c -> criar(c, false, false),
                                                c -> criar(c, true, false),
                                                c -> criar(c, true, true))))))
                .then(Commands.m_82127_("usos")
                        .then(id()
                                .then(Commands.m_82129_("lista", StringArgumentType.greedyString()).suggests(USOS)
                                        .executes(c -> resultado(c, PontosEditor.definirUsos(
                                                StringArgumentType.getString(c, "id"),
                                                PontosEditor.lerUsos(StringArgumentType.getString(c, "lista"))))))))
                .then(Commands.m_82127_("desativar")
                        .then(id().executes(c -> resultado(c,
                                PontosEditor.ativar(StringArgumentType.getString(c, "id"), false)))))
                .then(Commands.m_82127_("ativar")
                        .then(id().executes(c -> resultado(c,
                                PontosEditor.ativar(StringArgumentType.getString(c, "id"), true)))))
                .then(Commands.m_82127_("nome")
                        .then(id().then(Commands.m_82129_("chave", StringArgumentType.word())
                                .executes(c -> resultado(c, PontosEditor.nome(
                                        StringArgumentType.getString(c, "id"),
                                        StringArgumentType.getString(c, "chave")))))))
                .then(Commands.m_82127_("remover")
                        .then(id()
                                .executes(c -> falha(c, "remover apaga o ponto do arquivo (fica só no .bak). Para pausar use desativar. Para confirmar: /admbosses ponto remover "
                                        + StringArgumentType.getString(c, "id") + " confirmar"))
                                .then(Commands.m_82127_("confirmar")
                                        .executes(c -> resultado(c,
                                                PontosEditor.remover(StringArgumentType.getString(c, "id")))))));
    }

    /**
     * Builds a new "id" word argument with catalog suggestions each time it is called. This lets
     * every branch attach its own children while reading the value under the same name.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> id() {
        return Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS);
    }

    /**
     * Chains x y z, then an optional yaw limited to [-360, 360], then an optional dimension. Each
     * depth runs its own executor, so the caller knows which optional arguments exist and only
     * reads those. For example, "10 64 -5" runs xyz, and "10 64 -5 90" runs comYaw.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Double> coords(Exec xyz, Exec comYaw, Exec comDim) {
        return Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                .executes(xyz::run)
                                .then(Commands.m_82129_("yaw", FloatArgumentType.floatArg(-360f, 360f))
                                        .executes(comYaw::run)
                                        .then(Commands.m_82129_("dim", ResourceLocationArgument.m_106984_())
                                                .suggests(DIMS)
                                                .executes(comDim::run)))));
    }

    /**
     * Lets the branch lambdas throw CommandSyntaxException; the method references xyz::run and so
     * on adapt them to Brigadier executors.
     */
    @FunctionalInterface
    private interface Exec { int run(CommandContext<CommandSourceStack> c) throws CommandSyntaxException; }

    /**
     * Always succeeds with 1, sending the usage summary only to the caller and not to the logged
     * broadcast.
     */
    private static int ajuda(CommandContext<CommandSourceStack> c) {
        ok(c, "[bosses] /admbosses ponto: listar [uso|todos] [dim] · ver <id> · ir <id> · testar <id>|aqui · definir <id> aqui|<x> <y> <z> [yaw] [dim] · criar <id> <usos> [aqui|<x> <y> <z> [yaw] [dim]] · usos <id> <lista> · desativar/ativar <id> · nome <id> <chave> · remover <id> confirmar · recarregar · setores-instalar. Usos: boss, invasao, patrulha, setor (junte com + ou vírgula entre aspas). Valem para o próximo sorteio/início.",
                false);
        return 1;
    }

    /**
     * Filters by usage and by exact dimension string; an empty string disables either filter. The
     * header counts the matches and the active ones among them against the whole catalog size. The
     * return value is the match count, so it is 0 when nothing matches.
     */
    private static int listar(CommandContext<CommandSourceStack> c, String uso, String dim) {
        String u = "todos".equals(uso) ? "" : uso;
        List<PontosPublicos.Ponto> todos = PontosPublicos.todos();
        int n = 0;
        int ativos = 0;
        List<String> linhas = new ArrayList<>();
        for (PontosPublicos.Ponto p : todos) {
            if (!u.isEmpty() && !p.usos().contains(u)) continue;
            if (!dim.isEmpty() && !dim.equals(p.dim())) continue;
            n++;
            if (p.ativo()) ativos++;
            linhas.add(linha(p));
        }
        ok(c, "[bosses] pontos" + (u.isEmpty() ? "" : " com uso " + u) + (dim.isEmpty() ? "" : " em " + dim)
                + ": " + n + " (" + ativos + " ativos) de " + todos.size() + " no catálogo", false);
        for (String l : linhas) ok(c, l, false);
        return n;
    }

    /**
     * Starts with a space so that ver can append it straight after "[bosses] ponto". Coordinates
     * go through num, so whole values print without decimals.
     */
    static String linha(PontosPublicos.Ponto p) {
        return " " + p.id() + " · " + p.dim() + " · " + num(p.x()) + " " + num(p.y())
                + " " + num(p.z()) + " · yaw " + num(p.yaw()) + " · "
                + String.join(",", p.usos()) + " · " + (p.ativo() ? "ativo" : "DESATIVADO");
    }

    /**
     * Only reports. A missing dimension, a point outside the world border and a nearby neighbour
     * are printed as notes, and the command still returns 1.
     */
    private static int ver(CommandContext<CommandSourceStack> c) {
        PontosPublicos.Ponto p = PontosPublicos.porId(StringArgumentType.getString(c, "id"));
        if (p == null)
            return falha(c, "ponto '" + StringArgumentType.getString(c, "id") + "' não existe (/admbosses ponto listar)");
        ok(c, "[bosses] ponto" + linha(p), false);
        ok(c, " nome: " + p.nomeKey()
                + (p.vagas().isEmpty() ? "" : " · vagas: " + String.join(",", p.vagas())), false);
        // nivel returns null for an unknown or unparseable dimension, which is reported instead of
        // running the border check.
        ServerLevel n = nivel(c.getSource().m_81377_(), p.dim());
        if (n == null) ok(c, " ATENÇÃO: a dimensão " + p.dim() + " não existe neste servidor; o ponto nunca é sorteado aqui", false);
        else if (!n.m_6857_().m_156093_(p.x(), p.z()))
            ok(c, " ATENÇÃO: fora da borda do mundo; o sorteio ignora este ponto", false);
        // maisPerto returns an empty string when no other point shares the dimension, so the line
        // is skipped.
        String vizinho = maisPerto(p.id(), p.dim(), p.x(), p.z());
        if (!vizinho.isEmpty()) ok(c, " " + vizinho, false);
        return 1;
    }

    /**
     * The player lookup runs before the id lookup, so a source that is not a player fails here
     * with a syntax exception.
     */
    private static int ir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer jogador = c.getSource().m_81375_();
        PontosPublicos.Ponto p = PontosPublicos.porId(StringArgumentType.getString(c, "id"));
        if (p == null)
            return falha(c, "ponto '" + StringArgumentType.getString(c, "id") + "' não existe (/admbosses ponto listar)");
        ServerLevel n = nivel(c.getSource().m_81377_(), p.dim());
        if (n == null) return falha(c, "a dimensão " + p.dim() + " não existe neste servidor");
        // Uses the stored yaw with a pitch of 0, placing the caller exactly on the point so it can
        // be checked visually before running testar.
        jogador.m_8999_(n, p.x(), p.y(), p.z(), p.yaw(), 0.0f);
        return ok(c, "[bosses] você está no ponto " + p.id() + " (" + p.dim() + " " + num(p.x()) + " "
                + num(p.y()) + " " + num(p.z()) + ", yaw " + num(p.yaw())
                + "). Confira com /admbosses ponto testar " + p.id(), false);
    }

    /**
     * Tests the stored coordinates exactly as saved. Unlike the create and move paths, there is no
     * centering.
     */
    private static int testar(CommandContext<CommandSourceStack> c) {
        PontosPublicos.Ponto p = PontosPublicos.porId(StringArgumentType.getString(c, "id"));
        if (p == null)
            return falha(c, "ponto '" + StringArgumentType.getString(c, "id") + "' não existe (/admbosses ponto listar)");
        ServerLevel n = nivel(c.getSource().m_81377_(), p.dim());
        if (n == null) return falha(c, "a dimensão " + p.dim() + " não existe neste servidor");
        return relatar(c, p.id(), n, p.x(), p.y(), p.z());
    }

    /**
     * Uses the player's raw position, not centered. The name "aqui" also makes relatar skip its
     * "definir" suggestion, since there is no id to suggest for.
     */
    private static int testarAqui(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer j = c.getSource().m_81375_();
        return relatar(c, "aqui", j.m_284548_(), j.m_20185_(), j.m_20186_(), j.m_20189_());
    }

    // === relatório de chão ===
    record Chao(boolean seco, boolean plano, int topo, int desnivel, int aguaPerto,
                int amostrasAgua, List<String> problemas) {
        /**
         * Good only when the ground is dry, flat and no problem at all was recorded. Headroom and
         * surrounding-liquid complaints leave seco and plano untouched but still make the point
         * bad.
         */
        boolean bom() { return seco && plano && problemas.isEmpty(); }
    }

    /**
     * Builds the ground report in four passes: the column and the block under the point, the two
     * blocks of headroom, flatness over a 49-column grid, and liquid over an 81-sample grid. Each
     * pass adds readable problem strings rather than stopping early.
     */
    static Chao medir(ServerLevel n, double x, double y, double z) {
        // Uses floor rather than a cast so negative coordinates land in the correct block. For
        // example, -0.5 becomes -1, while a cast would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        List<String> prob = new ArrayList<>();
        int min = n.m_141937_();
        // topo is the heightmap value at this column ignoring leaves. A value at or below the
        // level's minimum means the column has nothing to stand on.
        int topo = n.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        boolean seco = true;
        if (topo <= min) {
            prob.add("vazio: não há bloco nenhum nesta coluna");
            seco = false;
        }
        // The block at Y-1 must be a solid floor. It is checked in order for liquid, then air,
        // then a firm upward face, and only the first failing check is reported.
        BlockPos baixo = new BlockPos(bx, by - 1, bz);
        BlockState sb = n.m_8055_(baixo);
        if (!sb.m_60819_().m_76178_()) {
            prob.add("o bloco de baixo (Y" + (by - 1) + ") é líquido: " + nomeBloco(sb));
            seco = false;
        } else if (sb.m_60795_()) {
            prob.add("o bloco de baixo (Y" + (by - 1) + ") é ar: o ponto está flutuando");
            seco = false;
        } else if (!sb.m_60783_(n, baixo, Direction.UP)) {
            prob.add("o bloco de baixo (Y" + (by - 1) + ") não é um piso firme: " + nomeBloco(sb));
            seco = false;
        }
        // Checks the feet and head blocks. Liquid clears seco, while a solid block only adds a
        // problem, so an obstructed but dry spot still counts as seco.
        for (int dy = 0; dy < 2; dy++) {
            BlockPos q = new BlockPos(bx, by + dy, bz);
            BlockState s = n.m_8055_(q);
            if (!s.m_60819_().m_76178_()) {
                prob.add("Y" + (by + dy) + " tem líquido (" + nomeBloco(s) + ")");
                seco = false;
            } else if (!s.m_60812_(n, q).m_83281_()) {
                prob.add("Y" + (by + dy) + " não está livre (" + nomeBloco(s)
                        + "): precisa de 2 de ar acima do chão");
            }
        }
        // Flags a point whose Y differs from the top of its column. For example, topo 70 with the
        // point at Y 72 is reported as floating, and with the point at Y 65 as buried.
        if (topo > min && topo != by)
            prob.add("o chão desta coluna está em Y" + topo + ", o ponto está em Y" + by
                    + (by > topo ? " (acima, flutuando)" : " (abaixo, enterrado ou em caverna)"));
        // Looks at the top block of the column. It is reported only while seco is still true, so a
        // liquid already logged above is not listed twice.
        BlockState superficie = n.m_8055_(new BlockPos(bx, n.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1, bz));
        if (!superficie.m_60819_().m_76178_() && seco)
            prob.add("a superfície desta coluna é líquida (" + nomeBloco(superficie) + ")");

        // Spread of the heightmap over the grid. For example, sampled heights from 64 to 68 give a
        // difference of 4, which exceeds DESNIVEL_MAX of 3, so the point is not flat.
        int hMin = Integer.MAX_VALUE;
        int hMax = Integer.MIN_VALUE;
        for (int dx = -RAIO_PLANO; dx <= RAIO_PLANO; dx += 2)
            for (int dz = -RAIO_PLANO; dz <= RAIO_PLANO; dz += 2) {
                int h = n.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx + dx, bz + dz);
                hMin = Math.min(hMin, h);
                hMax = Math.max(hMax, h);
            }
        int desnivel = hMax - hMin;
        boolean plano = desnivel <= DESNIVEL_MAX;
        if (!plano)
            prob.add("desnível de " + desnivel + " blocos num raio de " + RAIO_PLANO +
                    " (máx. " + DESNIVEL_MAX + ")");

        // Counts samples whose top block holds a fluid.
        int agua = 0;
        int amostras = 0;
        for (int dx = -RAIO_AGUA; dx <= RAIO_AGUA; dx += 4)
            for (int dz = -RAIO_AGUA; dz <= RAIO_AGUA; dz += 4) {
                amostras++;
                int h = n.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx + dx, bz + dz);
                if (!n.m_8055_(new BlockPos(bx + dx, h - 1, bz + dz)).m_60819_().m_76178_()) agua++;
            }
        // The threshold is a quarter of the samples. With 81 samples, 21 trigger the warning (84 ≥
        // 81) and 20 do not (80 < 81).
        if (agua * 4 >= amostras)
            prob.add("muita água/lava em volta: " + agua + " de " + amostras + " amostras num raio de " + RAIO_AGUA);
        return new Chao(seco, plano, topo, desnivel, agua, amostras, prob);
    }

    /**
     * Prints the summary line and then one line per problem. It returns 1 only for good ground, so
     * the command result can be checked.
     */
    private static int relatar(CommandContext<CommandSourceStack> c, String nome, ServerLevel n,
                               double x, double y, double z) {
        Chao r = medir(n, x, y, z);
        String onde = n.m_46472_().m_135782_() + " " + num(x) + " " + num(y) + " " + num(z);
        ok(c, "[bosses] testar " + nome + " (" + onde + "): " + (r.bom() ? "OK, chão seco e plano" : "PROBLEMA")
                + " · seco " + (r.seco() ? "sim" : "não") + " · plano " + (r.plano() ? "sim" : "não")
                + " (desnível " + r.desnivel() + ") · Y do topo " + r.topo()
                + " · água em volta " + r.aguaPerto() + "/" + r.amostrasAgua(), false);
        for (String p : r.problemas()) ok(c, " - " + p, false);
        // Suggests moving the point onto the column top only for a named point whose column is not
        // empty and whose floored Y differs from topo. The suggested X and Z are kept as given.
        if (!r.bom() && !"aqui".equals(nome) && r.topo() > n.m_141937_()
                && r.topo() != (int) Math.floor(y))
            ok(c, " sugestão, se o chão do topo for bom: /admbosses ponto definir " + nome
                    + " " + num(x) + " " + r.topo() + " " + num(z), false);
        return r.bom() ? 1 : 0;
    }

    /**
     * Falls back to the block's own string form if the registry lookup fails, so that building the
     * report never throws.
     */
    private static String nomeBloco(BlockState s) {
        try { return ForgeRegistries.BLOCKS.getKey(s.m_60734_()).toString(); }
        catch (RuntimeException | LinkageError e) { return s.m_60734_().toString(); }
    }

    // === setar ===
    private static int moverAqui(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The id must already exist; otherwise the message points to criar. The position is the
        // player's block centered on X and Z with Y floored, and the yaw is the player's. Java
        // evaluates arguments left to right, so the save runs before avisos is computed. The
        // warnings are appended to the reply but never block it.
        ServerPlayer j = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "id");
        if (PontosPublicos.porId(id) == null)
            return falha(c, "ponto '" + id + "' não existe (/admbosses ponto listar; para um novo use criar)");
        ServerLevel n = j.m_284548_();
        // For example, a player standing at 10.7, 64.3, -2.2 is saved as 10.5, 64, -2.5.
        double x = centro(j.m_20185_());
        double y = Math.floor(j.m_20186_());
        double z = centro(j.m_20189_());
        String e = conferir(n, y);
        if (!e.isEmpty()) return falha(c, e);
        return resultado(c, PontosEditor.mover(id, n.m_46472_().m_135782_().toString(),
                        x, y, z, j.m_146908_()),
                avisos(c, id, n, x, y, z));
    }

    /**
     * Without a typed dimension, the point's current dimension is used for the checks, and null is
     * passed to the editor for the dimension. The same happens for yaw when it is not typed. Typed
     * coordinates are saved as given, with no centering.
     */
    private static int mover(CommandContext<CommandSourceStack> c, boolean comYaw, boolean comDim) {
        String id = StringArgumentType.getString(c, "id");
        PontosPublicos.Ponto atual = PontosPublicos.porId(id);
        if (atual == null)
            return falha(c, "ponto '" + id + "' não existe (/admbosses ponto listar; para um novo use criar)");
        String dim = comDim ? ResourceLocationArgument.m_107011_(c, "dim").toString() : atual.dim();
        ServerLevel n = nivel(c.getSource().m_81377_(), dim);
        // semDim lists every loaded dimension, so the operator can copy a valid name.
        if (n == null) return falha(c, semDim(c, dim));
        double x = DoubleArgumentType.getDouble(c, "x");
        double y = DoubleArgumentType.getDouble(c, "y");
        double z = DoubleArgumentType.getDouble(c, "z");
        String e = conferir(n, y);
        if (!e.isEmpty()) return falha(c, e);
        Float yaw = comYaw ? FloatArgumentType.getFloat(c, "yaw") : null;
        return resultado(c, PontosEditor.mover(id, comDim ? dim : null, x, y, z, yaw),
                avisos(c, id, n, x, y, z));
    }

    // === criar ===
    private static int criarAqui(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Like moverAqui, this centers X and Z, floors Y and takes the player's yaw, but it does
        // not check whether the id already exists.
        ServerPlayer j = c.getSource().m_81375_();
        ServerLevel n = j.m_284548_();
        double x = centro(j.m_20185_());
        double y = Math.floor(j.m_20186_());
        double z = centro(j.m_20189_());
        return criarEm(c, n, x, y, z, j.m_146908_());
    }

    /**
     * Without a dimension argument, the point goes into the command source's own level. Without a
     * yaw it defaults to 0. Coordinates are used as typed.
     */
    private static int criar(CommandContext<CommandSourceStack> c, boolean comYaw, boolean comDim)
            throws CommandSyntaxException {
        ServerLevel n;
        if (comDim) {
            String dim = ResourceLocationArgument.m_107011_(c, "dim").toString();
            n = nivel(c.getSource().m_81377_(), dim);
            if (n == null) return falha(c, semDim(c, dim));
        } else n = c.getSource().m_81372_();
        return criarEm(c, n, DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"),
                DoubleArgumentType.getDouble(c, "z"), comYaw ? FloatArgumentType.getFloat(c, "yaw") : 0.0f);
    }

    /**
     * The Y is validated before the usage list is parsed. The reply adds the name key
     * "bosses.lugar.<id>" that the new point is announced with, and how to change it with the nome
     * subcommand.
     */
    private static int criarEm(CommandContext<CommandSourceStack> c, ServerLevel n,
                               double x, double y, double z, float yaw) {
        String id = StringArgumentType.getString(c, "id");
        String e = conferir(n, y);
        if (!e.isEmpty()) return falha(c, e);
        List<String> usos = PontosEditor.lerUsos(StringArgumentType.getString(c, "usos"));
        String aviso = avisos(c, id, n, x, y, z)
                + " Nome: bosses.lugar." + id
                + " (sem tradução mostra a chave; use /admbosses ponto nome " + id + " <chave existente>).";
        return resultado(c, PontosEditor.criar(id, usos, n.m_46472_().m_135782_().toString(),
                x, y, z, yaw), aviso);
    }

    /** Confere se o Y cabe no mundo; devolve vazio se couber, senão a mensagem de erro. */
    static String conferir(ServerLevel n, double y) {
        // The accepted range is [min, upper - 2]. NaN is rejected explicitly because every
        // comparison with NaN is false, so it would otherwise pass both bounds checks.
        int min = n.m_141937_();
        int max = n.m_151558_() - 2;
        if (Double.isNaN(y) || y < min || y > max)
            return "Y " + num(y) + " fora do mundo em " + n.m_46472_().m_135782_()
                    + " (de " + min + " a " + max + ")";
        return "";
    }

    /** Avisos (não impedem salvar): fora da borda, colado a outro ponto, dimensão errada
     * pro uso, chão ruim. */
    private static String avisos(CommandContext<CommandSourceStack> c, String id, ServerLevel n,
                                 double x, double y, double z) {
        // Each part starts with a space so it can be appended directly after the editor's message.
        StringBuilder s = new StringBuilder();
        String dim = n.m_46472_().m_135782_().toString();
        if (!n.m_6857_().m_156093_(x, z))
            s.append(" AVISO: fora da borda do mundo; o sorteio ignora.");
        String viz = maisPerto(id, dim, x, z);
        if (!viz.isEmpty()) s.append(" ").append(viz).append('.');
        // Warns unless GalacticService maps the dimension to a ground planet, or the dimension is
        // exactly "minecraft:survival_smp".
        if (GalacticService.groundPlanet(dim) == null && !"minecraft:survival_smp".equals(dim))
            s.append(" AVISO: ").append(dim)
                    .append(" não é chão da Terra nem de Namek; boss e invasão não sorteiam aqui.");
        // Runs the full ground report again at the new position. Its problems are joined with "; "
        // into a single clause.
        Chao r = medir(n, x, y, z);
        s.append(r.bom()
                ? " Chão: OK (seco e plano)."
                : " Chão: PROBLEMA (" + String.join("; ", r.problemas())
                        + "); confira com testar.");
        return s.toString();
    }

    /**
     * Finds the nearest other point in the same dimension using only horizontal distance, ignoring
     * Y, and skips the point's own id. For example, neighbours at (300, 400) and (200, 0) from the
     * origin lie 500 and 200 blocks away. The nearest, 200, is reported with the warning because
     * it is under 360.
     */
    static String maisPerto(String id, String dim, double x, double z) {
        PontosPublicos.Ponto melhor = null;
        double d = Double.MAX_VALUE;
        for (PontosPublicos.Ponto p : PontosPublicos.todos()) {
            if (p.id().equals(id) || !p.dim().equals(dim)) continue;
            double v = Math.hypot(p.x() - x, p.z() - z);
            if (v < d) {
                d = v;
                melhor = p;
            }
        }
        if (melhor == null) return "";
        return "mais perto: " + melhor.id() + " a " + Math.round(d) + " blocos"
                + (d < 360 ? " (AVISO: menos de 360, as reservas de zona se cruzam)" : "");
    }

    // === util ===
    private static ServerLevel nivel(MinecraftServer s, String dim) {
        // Returns null when there is no server or the name does not parse, so callers can treat
        // both the same as an unknown dimension.
        ResourceLocation rl = ResourceLocation.m_135820_(dim);
        return s == null || rl == null ? null
                : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    /**
     * Builds the failure text for an unknown dimension, followed by the comma-joined keys of every
     * loaded level.
     */
    private static String semDim(CommandContext<CommandSourceStack> c, String dim) {
        List<String> ex = new ArrayList<>();
        for (ResourceKey<Level> k : c.getSource().m_81377_().m_129784_())
            ex.add(k.m_135782_().toString());
        return "a dimensão " + dim + " não existe neste servidor. Existentes: " + String.join(", ", ex);
    }

    /**
     * Moves a coordinate to the middle of its block. For example, 10.7 gives 10.5 and -0.3 gives
     * -0.5.
     */
    private static double centro(double v) { return Math.floor(v) + 0.5; }

    /**
     * Prints whole numbers without decimals, for example 64.0 as "64", and everything else with
     * one decimal, for example 12.34 as "12.3". The 1e12 limit keeps huge values away from the
     * long cast. Locale.ROOT keeps the decimal separator a dot.
     */
    static String num(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e12) return Long.toString((long) v);
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Variant with no warnings appended.
     */
    private static int resultado(CommandContext<CommandSourceStack> c, PontosEditor.Resultado r) {
        return resultado(c, r, "");
    }

    /**
     * A failed result goes to falha and returns 0. A successful one sends the editor's message
     * plus the warnings as logged feedback and returns 1.
     */
    private static int resultado(CommandContext<CommandSourceStack> c, PontosEditor.Resultado r, String avisos) {
        if (!r.ok()) return falha(c, r.msg());
        return ok(c, "[bosses] " + r.msg() + avisos, true);
    }

    /**
     * registrar is forwarded to the feedback call. Edits pass true, while listings and reports
     * pass false. The method always returns 1, so success branches can return its value directly.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String t, boolean registrar) {
        c.getSource().m_288197_(() -> Component.m_237113_(t), registrar);
        return 1;
    }

    /**
     * Adds the "[bosses] " prefix itself and returns 0, so every error path yields a failed
     * command result.
     */
    private static int falha(CommandContext<CommandSourceStack> c, String t) {
        c.getSource().m_81352_(Component.m_237113_("[bosses] " + t));
        return 0;
    }
}
