/*
 * Builds and runs the /arenas command tree on the server: capturing an arena model into a
 * per-player draft, managing saved models, inspecting and freeing arena slots, staff teleport and
 * test runs, and the help text. registrar wires each literal and argument to a static handler, and
 * every handler reports through the shared helpers responder, falhar, ok and linha, returning 1
 * for success and 0 for failure. Capture commands read and mutate the caller's Rascunho from
 * RascunhosServico, and any handler that changes it calls RascunhosServico.mudou afterwards. Saved
 * models are then read or changed through ModelosRepositorio, while runtime reservations go
 * through ArenasServico and VagasServico.
 */
package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.ArenasRegistro;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ArenasLixeira;
import com.dragonminez.champions.arenas.servidor.ArenasProtecao;
import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.arenas.servidor.ArenasServico;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.ReservaImpl;
import com.dragonminez.champions.arenas.servidor.VagasServico;
import com.dragonminez.champions.arenas.servidor.comunidade.ArenasComunidadeServico;
import com.dragonminez.champions.arenas.servidor.comunidade.ComunidadeComandos;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** O /arenas inteiro: captura de modelo, listas, vagas, teleporte de staff e a ajuda. */
public final class ArenasComandos {

    /**
     * Only static members exist; the private constructor keeps the class from being instantiated.
     */
    private ArenasComandos() {}

    // ===== sugestões =====
    private static final SuggestionProvider<CommandSourceStack> MODELOS =
            (c, b) -> SharedSuggestionProvider.m_82970_(ModelosRepositorio.ids(), b);
    /**
     * Like the other providers here, this is evaluated on each completion request, so suggestions
     * follow the live model, status, type and reservation lists rather than a snapshot taken at
     * registration.
     */
    private static final SuggestionProvider<CommandSourceStack> STATUS =
            (c, b) -> SharedSuggestionProvider.m_82970_(ArenasIds.STATUS, b);
    private static final SuggestionProvider<CommandSourceStack> TIPOS =
            (c, b) -> SharedSuggestionProvider.m_82970_(ArenasIds.TIPOS, b);
    /**
     * Only a fixed set of common comma-separated combinations is offered; the formatos handler
     * still parses whatever text is typed.
     */
    private static final SuggestionProvider<CommandSourceStack> FORMATOS =
            (c, b) -> SharedSuggestionProvider.m_82970_(List.of("1v1", "2v2", "ffa", "1v1,2v2",
                    "1v1,2v2,ffa"), b);
    /**
     * Suggests the ids of the reservations currently held in ArenasServico, for use with /arenas
     * liberar.
     */
    private static final SuggestionProvider<CommandSourceStack> RESERVAS =
            (c, b) -> SharedSuggestionProvider.m_82970_(ArenasServico.reservas().stream().map(ReservaImpl::id)
                    .toList(), b);
    /**
     * Suggestions come in this order: the next free entry names for side a, side b and ffa, then
     * the fixed names, then any marker the draft already has that is not yet in the list. When the
     * source is not a player or has no draft, the existing set is empty, so only the generated and
     * fixed names appear.
     */
    private static final SuggestionProvider<CommandSourceStack> NOMES =
            (c, b) -> {
                List<String> l = new ArrayList<>();
                Rascunho r = c.getSource().m_81373_() instanceof ServerPlayer p
                        ? RascunhosServico.de(p.m_20148_()) : null;
                Set<String> ja = r == null ? Set.of() : r.marcadores.keySet();
                l.add(ArenasNomes.proximaEntrada(ja, 'a'));
                l.add(ArenasNomes.proximaEntrada(ja, 'b'));
                l.add(ArenasNomes.proximaEntrada(ja, "ffa"));
                l.addAll(ArenasIds.FIXOS);
                for (String n : ja)
                    if (!l.contains(n)) l.add(n);
                return SharedSuggestionProvider.m_82970_(l, b);
            };
    /**
     * Offers only marker names already present in the caller's draft; a non-player source or a
     * caller without a draft gets no suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> MARCADOS =
            (c, b) -> {
                Rascunho r = c.getSource().m_81373_() instanceof ServerPlayer p
                        ? RascunhosServico.de(p.m_20148_()) : null;
                return SharedSuggestionProvider.m_82970_(r == null ? List.<String>of()
                        : r.marcadores.keySet(), b);
            };

    /**
     * Permission level 2 gates the capture, management, slot and teleport subcommands; sair and
     * the root help stay open to every source.
     */
    private static final Predicate<CommandSourceStack> OP =
            s -> s.m_6761_(2);

    /**
     * The root literal with no subcommand runs ajuda, and so does /arenas modelo on its own. The
     * modelo branch carries the OP requirement, so every capture and management child inherits it
     * without repeating requires.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("arenas")
                .executes(ArenasComandos::ajuda);

        // ---- /arenas modelo ... (captura: OP) ----
        LiteralArgumentBuilder<CommandSourceStack> modelo = Commands.m_82127_("modelo").requires(OP)
                .executes(ArenasComandos::ajuda);
        // Two executions share one handler: with only an id the display name is empty, and with a
        // trailing greedy argument the rest of the line becomes the name, spaces included.
        modelo.then(Commands.m_82127_("novo")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(c -> novo(c, ""))
                        .then(Commands.m_82129_("nome", StringArgumentType.greedyString())
                                .executes(c -> novo(c, StringArgumentType.getString(c, "nome"))))));
        modelo.then(Commands.m_82127_("editar")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MODELOS)
                        .executes(ArenasComandos::editar)));
        // The same corner subtree serves the model box, the floor regions and the limits; only the
        // Alvo passed in tells EdicaoAcoes which pair of corners to set.
        modelo.then(canto("canto", EdicaoAcoes.Alvo.MODELO));
        modelo.then(Commands.m_82127_("piso")
                .then(canto("canto", EdicaoAcoes.Alvo.PISO))
                .then(Commands.m_82127_("adicionar")
                        .executes(c -> responder(c,
                                EdicaoAcoes.pisoAdicionar(c.getSource().m_81375_()))))
                .then(Commands.m_82127_("remover")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1))
                                .executes(ArenasComandos::pisoRemover)))
                .then(Commands.m_82127_("limpar").executes(ArenasComandos::pisoLimpar)));
        modelo.then(Commands.m_82127_("limites")
                .then(canto("canto", EdicaoAcoes.Alvo.LIMITES))
                .then(Commands.m_82127_("padrao").executes(ArenasComandos::limitesPadrao)));
        // The two optional flags can be combined: "adicionar" alone, "exato" alone, or "adicionar
        // exato" maps to marcar(c, true, true). "exato adicionar" is not accepted because "exato"
        // takes no children.
        modelo.then(Commands.m_82127_("marcar")
                .then(Commands.m_82129_("nome", StringArgumentType.word()).suggests(NOMES)
                        .executes(c -> marcar(c, false, false))
                        .then(Commands.m_82127_("adicionar").executes(c -> marcar(c, true, false))
                                .then(Commands.m_82127_("exato").executes(c -> marcar(c, true, true))))
                        .then(Commands.m_82127_("exato").executes(c -> marcar(c, false, true)))));
        modelo.then(Commands.m_82127_("desmarcar")
                .then(Commands.m_82129_("nome", StringArgumentType.word()).suggests(MARCADOS)
                        .executes(ArenasComandos::desmarcar)));
        modelo.then(Commands.m_82127_("formatos")
                .then(Commands.m_82129_("lista", StringArgumentType.greedyString()).suggests(FORMATOS)
                        .executes(ArenasComandos::formatos)));
        modelo.then(Commands.m_82127_("tipo")
                .then(Commands.m_82129_("tipo", StringArgumentType.word()).suggests(TIPOS)
                        .executes(ArenasComandos::tipo)));
        modelo.then(Commands.m_82127_("nome")
                .then(Commands.m_82129_("nome", StringArgumentType.greedyString())
                        .executes(ArenasComandos::nome)));
        modelo.then(Commands.m_82127_("ver").executes(ArenasComandos::ver));
        modelo.then(Commands.m_82127_("salvar")
                .executes(c -> salvar(c, false))
                .then(Commands.m_82127_("rascunho").executes(c -> salvar(c, true))));
        modelo.then(Commands.m_82127_("cancelar").executes(ArenasComandos::cancelar));
        // ---- gerenciar (também OP) ----
        modelo.then(Commands.m_82127_("listar").executes(ArenasComandos::listar));
        modelo.then(Commands.m_82127_("info")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MODELOS)
                        .executes(ArenasComandos::info)));
        // The observation is optional, and a greedy string so it may contain spaces; leaving it
        // out passes an empty string, which clears any previous note.
        modelo.then(Commands.m_82127_("status")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MODELOS)
                        .then(Commands.m_82129_("status", StringArgumentType.word()).suggests(STATUS)
                                .executes(c -> status(c, ""))
                                .then(Commands.m_82129_("observacao", StringArgumentType.greedyString())
                                        .executes(c -> status(c, StringArgumentType.getString(c, "observacao")))))));
        modelo.then(Commands.m_82127_("remover")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MODELOS)
                        .executes(ArenasComandos::remover)));
        // Without a marker argument testar receives null and picks a default entry itself.
        modelo.then(Commands.m_82127_("testar")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(MODELOS)
                        .executes(c -> testar(c, null))
                        .then(Commands.m_82129_("marcador", StringArgumentType.word())
                                .executes(c -> testar(c, StringArgumentType.getString(c, "marcador"))))));
        raiz.then(modelo);

        // ---- runtime ----
        raiz.then(Commands.m_82127_("sair").executes(ArenasComandos::sair));
        raiz.then(Commands.m_82127_("vagas").requires(OP).executes(ArenasComandos::vagas));
        raiz.then(Commands.m_82127_("liberar").requires(OP)
                .then(Commands.m_82129_("reserva", StringArgumentType.word()).suggests(RESERVAS)
                        .executes(ArenasComandos::liberar)));
        raiz.then(Commands.m_82127_("bypass").requires(OP).executes(ArenasComandos::bypass));
        // The argument parser limits the slot index to 0..63 before ir runs.
        raiz.then(Commands.m_82127_("ir").requires(OP)
                .then(Commands.m_82129_("vaga", IntegerArgumentType.integer(0, 63))
                        .executes(ArenasComandos::ir)));
        raiz.then(Commands.m_82127_("ferramenta").requires(OP).executes(ArenasComandos::ferramenta));
        raiz.then(Commands.m_82127_("recarregar").requires(OP).executes(ArenasComandos::recarregar));

        // ---- comunidade ----
        ComunidadeComandos.registrar(raiz);

        // The community subcommands are attached to raiz on the previous line, before this call,
        // so they become part of the same registered tree.
        d.register(raiz);
    }

    /**
     * Builds "<literal> <n> [olhar | <pos>]" where n picks corner 1 or 2. The fonte value tells
     * the handler where the position comes from: 0 for the player's own block, 1 for the block
     * being looked at, 2 for the explicit position.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> canto(String literal, EdicaoAcoes.Alvo alvo) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 2))
                        .executes(c -> canto(c, alvo, 0))
                        .then(Commands.m_82127_("olhar").executes(c -> canto(c, alvo, 1)))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> canto(c, alvo, 2))));
    }

    /**
     * Example: "/arenas modelo canto 2 olhar" gives fonte 1, so pos is the block under the
     * crosshair and becomes corner 2 of the model box.
     */
    private static int canto(CommandContext<CommandSourceStack> c, EdicaoAcoes.Alvo alvo, int fonte)
            throws CommandSyntaxException {
        // Getting the player fails with a CommandSyntaxException when the source is not a player,
        // which is why these handlers declare it.
        ServerPlayer p = c.getSource().m_81375_();
        BlockPos pos = switch (fonte) {
            case 1 -> EdicaoAcoes.olhando(p);
            case 2 -> BlockPosArgument.m_264582_(c, "pos");
            default -> p.m_20183_();
        };
        // Only the "olhar" source can yield null, when EdicaoAcoes.olhando finds no block in view.
        if (pos == null) return falhar(c, "arenas.cmd.nao_olhando");
        return responder(c, EdicaoAcoes.canto(p, alvo, IntegerArgumentType.getInteger(c, "n"), pos));
    }

    // ===== saída =====

    private static int responder(CommandContext<CommandSourceStack> c, EdicaoAcoes.Resposta r) {
        // A successful response goes to the caller only, since the broadcast flag is false; a
        // failure is sent as the source's failure message. The returned 1 or 0 becomes the
        // command's result.
        if (r.ok()) c.getSource().m_288197_(r::msg, false);
        else c.getSource().m_81352_(r.msg());
        return r.ok() ? 1 : 0;
    }

    /**
     * The key is resolved on the receiving side as a translatable component, with args filling its
     * placeholders.
     */
    private static int falhar(CommandContext<CommandSourceStack> c, String chave, Object... args) {
        c.getSource().m_81352_(Component.m_237110_(chave, args));
        return 0;
    }

    /**
     * The message is built in a supplier, so the green component is only created if the source
     * actually delivers success feedback.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String chave, Object... args) {
        c.getSource().m_288197_(() -> Component.m_237110_(chave, args).m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Sends an already built line as success feedback; used for multi-line output such as lists,
     * so no result value is returned.
     */
    private static void linha(CommandContext<CommandSourceStack> c, Component m) {
        c.getSource().m_288197_(() -> m, false);
    }

    /**
     * Returns null when the caller has no draft, and each caller must check for that before using
     * it. It throws when the source is not a player.
     */
    private static Rascunho rascunho(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return RascunhosServico.de(c.getSource().m_81375_().m_20148_());
    }

    /**
     * Formats one validation message as a bullet with the same colour on the marker and the text;
     * the message args become the translation arguments.
     */
    private static Component mensagem(ArenasValidacao.Mensagem m, ChatFormatting cor) {
        return Component.m_237113_(" • ").m_130940_(cor)
                .m_7220_(Component.m_237110_(m.chave(), m.args().toArray()).m_130940_(cor));
    }

    // ===== comandos =====

    private static int ajuda(CommandContext<CommandSourceStack> c) {
        // Quem não é OP vê a ajuda comunitária. Quem é OP vê tudo.
        if (!c.getSource().m_6761_(2)) return ComunidadeComandos.ajuda(c);
        for (int i = 1; i <= 9; i++)
            linha(c, Component.m_237115_("arenas.ajuda." + i)
                    .m_130940_(i == 1 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        linha(c, Component.m_237115_("arenas.ajuda.10").m_130940_(ChatFormatting.GRAY));
        linha(c, Component.m_237115_("arenas.ajuda.11").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * The id is lowercased before validation, so "Ring" and "ring" name the same model.
     */
    private static int novo(CommandContext<CommandSourceStack> c, String nome)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        if (!ArenasNomes.idValido(id)) return falhar(c, "arenas.cmd.id_invalido", id);
        // Creating a draft for an id that is already saved is refused; changing a saved model goes
        // through editar instead.
        if (ModelosRepositorio.dados(id) != null) return falhar(c, "arenas.cmd.id_existe", id);
        // The old draft is read before RascunhosServico.novo replaces it, so its id can still be
        // named in the warning that it was swapped out.
        Rascunho velho = RascunhosServico.de(p.m_20148_());
        RascunhosServico.novo(p, id, nome);
        if (velho != null) linha(c, Component.m_237110_("arenas.cmd.rascunho_trocado",
                velho.id).m_130940_(ChatFormatting.GOLD));
        // The success message includes the id of the dimension the player is in when the draft is
        // created.
        return ok(c, "arenas.cmd.novo", id, p.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Rebuilds a draft from a saved model by turning every coordinate stored relative to the model
     * origin back into world coordinates at that origin. Models without a recorded world origin
     * cannot be edited this way.
     */
    private static int editar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        ModeloDados d = ModelosRepositorio.dados(id);
        if (d == null) return falhar(c, "arenas.cmd.modelo_nao_existe", id);
        if (d.origemMundo == null) return falhar(c, "arenas.cmd.sem_origem", id);
        Rascunho r = RascunhosServico.novo(p, id, d.nome);
        r.dim = d.origemMundo.dim;
        r.tipo = d.tipo;
        // Setting editando links the draft to the saved id it came from, unlike a draft started
        // with novo.
        r.editando = id;
        int ox = d.origemMundo.x, oy = d.origemMundo.y, oz = d.origemMundo.z;
        r.canto1 = new int[]{ox, oy, oz};
        // The box corners are inclusive, so the far corner is origin plus size minus one. Example:
        // origin (100, 64, 200) and size 10×5×8 give canto2 = (109, 68, 207).
        r.canto2 = new int[]{ox + d.tamX() - 1, oy + d.tamY() - 1, oz + d.tamZ() - 1};
        r.formatos = new ArrayList<>(d.formatos);
        // Each floor entry holds six ints, two corners as x, y, z; both corners are shifted by the
        // origin.
        for (int[] b : d.piso) r.piso.add(new int[]{b[0] + ox, b[1] + oy, b[2] + oz,
                b[3] + ox, b[4] + oy, b[5] + oz});
        // A null limits value in the model leaves the draft's limit corners unset, which keeps the
        // default limits.
        if (d.limites != null) {
            r.limitesCanto1 = new int[]{d.limites[0] + ox, d.limites[1] + oy, d.limites[2] + oz};
            r.limitesCanto2 = new int[]{d.limites[3] + ox, d.limites[4] + oy, d.limites[5] + oz};
        }
        // Each point is shifted into world coordinates through ModeloDados.Ponto.deslocado, and
        // every marker name keeps its full list of points.
        for (Map.Entry<String, List<ModeloDados.Ponto>> e : d.marcadores.entrySet()) {
            List<ModeloDados.Ponto> l = new ArrayList<>();
            for (ModeloDados.Ponto pt : e.getValue()) l.add(pt.deslocado(ox, oy, oz));
            r.marcadores.put(e.getKey(), l);
        }
        // Called only after every field is filled, so the draft is reported as changed once, in
        // its final state.
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.editando", id, d.origemMundo.dim, ox, oy, oz);
    }

    /**
     * n counts floor regions from 1; the argument type already rejects 0, and this check rejects
     * values past the end. Example: with 3 regions, n = 2 removes list index 1, and n = 4 fails,
     * reporting 4 and 3.
     */
    private static int pisoRemover(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        int n = IntegerArgumentType.getInteger(c, "n");
        if (n > r.piso.size()) return falhar(c, "arenas.cmd.piso_nao_existe", n, r.piso.size());
        r.piso.remove(n - 1);
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.piso_removido", n);
    }

    /**
     * Clears both the finished floor regions and any half-set corner pair, so the next floor
     * corner starts from scratch.
     */
    private static int pisoLimpar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        r.piso.clear();
        r.pisoCanto1 = null;
        r.pisoCanto2 = null;
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.piso_limpo");
    }

    /**
     * Nulling both limit corners removes the custom limits from the draft.
     */
    private static int limitesPadrao(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        r.limitesCanto1 = null;
        r.limitesCanto2 = null;
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.limites_padrao");
    }

    /**
     * All validation and draft changes happen in EdicaoAcoes.marcar; this method only reads the
     * name and forwards the two flags.
     */
    private static int marcar(CommandContext<CommandSourceStack> c, boolean adicionar, boolean exato)
            throws CommandSyntaxException {
        return responder(c, EdicaoAcoes.marcar(c.getSource().m_81375_(),
                StringArgumentType.getString(c, "nome"), adicionar, exato));
    }

    private static int desmarcar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        // The name is lowercased before removal, which matches the lowercased forms the marker
        // suggestions offer.
        String nome = StringArgumentType.getString(c, "nome").toLowerCase(Locale.ROOT);
        // Map.remove returns null when no marker had that name, and that null becomes the
        // not-found failure.
        if (r.marcadores.remove(nome) == null) return falhar(c, "arenas.cmd.marcador_nao_existe", nome);
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.desmarcado", nome);
    }

    /**
     * ArenasNomes.formatos parses the comma-separated list; a parse error arrives as
     * IllegalArgumentException and its message is shown to the caller.
     */
    private static int formatos(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        Set<String> fs;
        try {
            fs = ArenasNomes.formatos(StringArgumentType.getString(c, "lista"));
        } catch (IllegalArgumentException e) {
            return falhar(c, "arenas.cmd.formato_invalido", e.getMessage());
        }
        // A list that parses to nothing is also rejected, so the draft always keeps at least one
        // format.
        if (fs.isEmpty()) return falhar(c, "arenas.cmd.formato_invalido", "");
        // The set is copied into a new list, replacing the earlier formats instead of adding to
        // them.
        r.formatos = new ArrayList<>(fs);
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.formatos", String.join(", ", fs));
    }

    private static int tipo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        String t = StringArgumentType.getString(c, "tipo").toLowerCase(Locale.ROOT);
        // Only types listed in ArenasIds.TIPOS are accepted, after lowercasing.
        if (!ArenasIds.TIPOS.contains(t)) return falhar(c, "arenas.cmd.tipo_invalido", t);
        r.tipo = t;
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.tipo", t);
    }

    private static int nome(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        String n = StringArgumentType.getString(c, "nome").trim();
        // The name is trimmed and then cut to 48 characters; a 60-character name keeps its first
        // 48.
        r.nome = n.length() > 48 ? n.substring(0, 48) : n;
        RascunhosServico.mudou(p, r);
        return ok(c, "arenas.cmd.nome", r.nome);
    }

    /**
     * Prints a read-only summary of the draft. A blank name falls back to the id, and a missing
     * box or missing limits appear as a dash.
     */
    private static int ver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        Caixa cx = r.caixa();
        linha(c, Component.m_237110_("arenas.cmd.ver.titulo", r.id,
                r.nome.isBlank() ? r.id : r.nome, r.tipo, r.dim)
                .m_130940_(ChatFormatting.GOLD));
        linha(c, Component.m_237110_("arenas.cmd.ver.caixa",
                cx == null ? "—" : cx.tamX() + "×" + cx.tamY() + "×" + cx.tamZ(),
                String.join(", ", r.formatos)).m_130940_(ChatFormatting.GRAY));
        linha(c, Component.m_237110_("arenas.cmd.ver.piso", r.piso.size(),
                r.limites() == null ? "—" : r.limites().toString())
                .m_130940_(ChatFormatting.GRAY));
        List<String> nomes = new ArrayList<>(r.marcadores.keySet());
        linha(c, Component.m_237110_("arenas.cmd.ver.marcadores", nomes.size(),
                String.join(", ", nomes)).m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Drafts flagged as belonging to a player cannot be saved here. CapturaModelo.salvar does the
     * validation and the write, and this method only reports the outcome and clears the draft on
     * success.
     */
    private static int salvar(CommandContext<CommandSourceStack> c, boolean comoRascunho)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Rascunho r = rascunho(c);
        if (r == null) return falhar(c, "arenas.cmd.sem_rascunho");
        if (r.jogador) return falhar(c, "arenas.cmd.rascunho_de_jogador");
        CapturaModelo.Resultado res = CapturaModelo.salvar(p, r, comoRascunho);
        // mostradas counts every message seen, and exibidas counts the ones printed. Errors are
        // capped at 12 lines, and warnings fill up to 16 printed lines in total.
        int mostradas = 0;
        for (ArenasValidacao.Mensagem m : res.erros())
            if (mostradas++ < 12) linha(c, mensagem(m, ChatFormatting.RED));
        // Example: 15 errors and 3 warnings leave mostradas at 15 and exibidas at 12 after this
        // line. All three warnings still print (13, 14, 15 < 16), mostradas ends at 18, and the
        // footer reports 3 more.
        int exibidas = Math.min(mostradas, 12);
        for (ArenasValidacao.Mensagem m : res.avisos()) {
            mostradas++;
            if (exibidas < 16) {
                linha(c, mensagem(m, ChatFormatting.GOLD));
                exibidas++;
            }
        }
        if (mostradas > exibidas)
            linha(c, Component.m_237110_("arenas.cmd.mais_mensagens", mostradas - exibidas)
                    .m_130940_(ChatFormatting.GRAY));
        // Messages are printed before this check, so a failed save still shows why it failed.
        if (!res.ok()) return falhar(c, "arenas.cmd.nao_salvo", res.erros().size());
        ModeloDados d = res.salvo();
        // The draft is dropped only after a successful save; on failure it stays so it can be
        // corrected and saved again.
        RascunhosServico.apagar(p);
        return ok(c, "arenas.cmd.salvo", d.id, d.versao,
                d.tamX() + "×" + d.tamY() + "×" + d.tamZ(), res.blocos(),
                Component.m_237115_("arenas.status." + d.status));
    }

    private static int cancelar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        // Cancelling with no draft is reported as a failure rather than silently succeeding.
        if (RascunhosServico.de(p.m_20148_()) == null) return falhar(c, "arenas.cmd.sem_rascunho");
        RascunhosServico.apagar(p);
        return ok(c, "arenas.cmd.cancelado");
    }

    // ===== gerenciar =====

    private static int listar(CommandContext<CommandSourceStack> c) {
        // Prints one line per saved model. The command result is the number of models, but an
        // empty repository returns 1 through ok.
        List<ModeloDados> l = ModelosRepositorio.todos();
        if (l.isEmpty()) return ok(c, "arenas.cmd.lista_vazia");
        linha(c, Component.m_237110_("arenas.cmd.lista", l.size()).m_130940_(ChatFormatting.GOLD));
        for (ModeloDados d : l)
            linha(c, Component.m_237110_("arenas.cmd.lista.linha", d.id, d.nome,
                    Component.m_237115_("arenas.tipo." + d.tipo),
                    Component.m_237115_("arenas.status." + d.status),
                    d.tamX() + "×" + d.tamY() + "×" + d.tamZ(),
                    String.join(",", d.formatos), d.versao)
                    .m_130940_(ChatFormatting.GRAY));
        return l.size();
    }

    /**
     * The timestamp is formatted with a fixed pattern and Locale.ROOT, so the output does not
     * depend on the server's locale.
     */
    private static int info(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        ModeloDados d = ModelosRepositorio.dados(id);
        if (d == null) return falhar(c, "arenas.cmd.modelo_nao_existe", id);
        SimpleDateFormat f =
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
        linha(c, Component.m_237110_("arenas.cmd.info.titulo", d.id, d.nome)
                .m_130940_(ChatFormatting.GOLD));
        linha(c, Component.m_237110_("arenas.cmd.info.linha1",
                Component.m_237115_("arenas.tipo." + d.tipo),
                Component.m_237115_("arenas.status." + d.status), d.versao, d.autor)
                .m_130940_(ChatFormatting.GRAY));
        // Entry counts are shown per side, a and b, followed by the total across all entries.
        linha(c, Component.m_237110_("arenas.cmd.info.linha2",
                d.tamX() + "×" + d.tamY() + "×" + d.tamZ(), String.join(", ", d.formatos),
                d.entradas('a'), d.entradas('b'), d.entradasTotal())
                .m_130940_(ChatFormatting.GRAY));
        linha(c, Component.m_237110_("arenas.cmd.info.linha3", d.piso.size(),
                d.limites == null ? "—" : d.caixaLimites().toString(), d.hash,
                f.format(new Date(d.atualizadoEm)))
                .m_130940_(ChatFormatting.GRAY));
        linha(c, Component.m_237110_("arenas.cmd.ver.marcadores", d.marcadores.size(),
                String.join(", ", d.marcadores.keySet())).m_130940_(ChatFormatting.GRAY));
        // The observation line appears only when the note is not blank.
        if (!d.observacao.isBlank())
            linha(c, Component.m_237110_("arenas.cmd.info.observacao", d.observacao)
                    .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * The status is checked against ArenasIds.STATUS before the model is touched.
     * ModelosRepositorio.alterar applies the status and the note together, and its false result
     * means no model has that id.
     */
    private static int status(CommandContext<CommandSourceStack> c, String obs) {
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        String st = StringArgumentType.getString(c, "status").toLowerCase(Locale.ROOT);
        if (!ArenasIds.STATUS.contains(st)) return falhar(c, "arenas.cmd.status_invalido", st);
        boolean ok = ModelosRepositorio.alterar(id, d -> {
            d.status = st;
            // Every status change also overwrites the observation; calling without a note clears
            // it.
            d.observacao = obs == null ? "" : obs;
        });
        if (!ok) return falhar(c, "arenas.cmd.modelo_nao_existe", id);
        return ok(c, "arenas.cmd.status", id, Component.m_237115_("arenas.status." + st));
    }

    /**
     * Removal is refused in order: first if any active reservation uses the model, naming the
     * first one found, then if any tournament still references it, and only then is the repository
     * asked to delete it.
     */
    private static int remover(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        for (ReservaImpl r : ArenasServico.reservas())
            if (r.modelo().id().equals(id))
                return falhar(c, "arenas.cmd.modelo_em_uso", id, r.id());
        // Modelo que algum torneio ainda usa não pode ser removido.
        List<String> usos = ChampionsArenasApi.usosDe(id);
        if (!usos.isEmpty())
            return falhar(c, "arenas.cmd.modelo_em_uso_torneio", id, String.join(", ", usos));
        if (!ModelosRepositorio.remover(id)) return falhar(c, "arenas.cmd.modelo_nao_existe", id);
        return ok(c, "arenas.cmd.removido", id);
    }

    /**
     * Reserves a slot for a test run of a saved model. The caller is moved in later by
     * OuvinteTeste once the slot is ready, so a successful result here only means the reservation
     * exists.
     */
    private static int testar(CommandContext<CommandSourceStack> c, String marcador)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        // A player already inside a reservation cannot start another test.
        if (ArenasServico.ondeEsta(p.m_20148_()) != null) return falhar(c, "arenas.cmd.ja_em_reserva");
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT);
        ModeloDados d = ModelosRepositorio.dados(id);
        if (d == null) return falhar(c, "arenas.cmd.modelo_nao_existe", id);
        // Default entry: "entrada.a.1" when the model has that point, otherwise whatever
        // ArenasNomes.entradaPadrao picks from the marker names, which may be null.
        if (marcador == null)
            marcador = d.ponto("entrada.a.1") != null ? "entrada.a.1" : ArenasNomes.entradaPadrao(d.marcadores.keySet());
        else
            marcador = marcador.toLowerCase(Locale.ROOT);
        // When no entry could be chosen, the error names "entrada.a.1" instead of showing a null
        // marker.
        if (marcador == null || d.ponto(marcador) == null)
            return falhar(c, "arenas.cmd.marcador_nao_existe", marcador == null ? "entrada.a.1" : marcador);
        // The reservation owner string carries a "teste:" prefix plus the player's name. The other
        // values are passed positionally, and their meaning is defined by ArenaOpcoes.
        ArenaOpcoes op = new ArenaOpcoes("teste:" + p.m_36316_().getName(), true, 3000, true, true, 60000L, true);
        Optional<ArenaReserva> r = ArenasServico.reservar(p.m_20194_(), id, op,
                new OuvinteTeste(p.m_20148_(), marcador), true);
        // An empty result is explained by whether the arenas system is switched on in the config:
        // enabled means no slot was free, disabled means the system is off.
        if (r.isEmpty())
            return falhar(c, ArenasConfig.get().ativo ? "arenas.cmd.sem_vaga" : "arenas.cmd.desligado");
        // The reservation is flagged as a test right after it is created, using the id it was
        // given.
        ArenasServico.marcarTeste(r.get().id());
        return ok(c, "arenas.cmd.testando", id, r.get().vaga(), r.get().id());
    }

    /** Ouvinte do teste: manda o staff pra entrada e avisa no chat. */
    private record OuvinteTeste(UUID staff, String marcador) implements ArenaOuvinte {

        /**
         * Looks the staff player up by UUID in the server's player list on every call, so it
         * returns null while that player is offline instead of holding a stale reference.
         */
        private ServerPlayer jogador(ArenaReserva r) {
            return r.nivel().m_7654_().m_6846_().m_11259_(staff);
        }

        /**
         * If the player is gone or entering at the marker fails, the reservation is released at
         * once so the slot is not left held with nobody in it.
         */
        @Override
        public void aoFicarPronta(ArenaReserva r) {
            ServerPlayer p = jogador(r);
            if (p != null && r.entrar(p, marcador)) {
                p.m_213846_(Component.m_237110_("arenas.teste.pronto",
                        r.modelo().id(), r.vaga()).m_130940_(ChatFormatting.GREEN));
            } else {
                if (p != null) p.m_213846_(Component.m_237110_("arenas.teste.falhou",
                        r.modelo().id()).m_130940_(ChatFormatting.RED));
                r.liberar();
            }
        }

        /**
         * The comparison is by reference, so a staff member who is the victim gets the message
         * once, not twice.
         */
        @Override
        public void aoGolpeLetal(ArenaReserva r, ServerPlayer vitima, LivingEntity atacante,
                                 DamageSource fonte) {
            // Avisa o staff e a vítima do golpe letal.
            ServerPlayer p = jogador(r);
            // With no attacking entity, the attacker part shows a dash.
            Component m = Component.m_237110_("arenas.teste.ko", vitima.m_36316_().getName(),
                    atacante == null ? "—" : atacante.m_7755_().getString())
                    .m_130940_(ChatFormatting.YELLOW);
            if (p != null) p.m_213846_(m);
            if (vitima != p) vitima.m_213846_(m);
        }

        /**
         * The reservation is released only when its last member leaves for a reason other than
         * disconnecting or the reservation itself being released.
         */
        @Override
        public void aoSair(ArenaReserva r, ServerPlayer jogador, SaidaMotivo motivo) {
            // Saiu sem ter deslogado e não sobrou ninguém: o teste acabou, libera a vaga.
            if (motivo != SaidaMotivo.DESCONECTOU && motivo != SaidaMotivo.LIBERADA && r.membros().isEmpty())
                r.liberar();
        }

        /**
         * Tells the staff player, if online, that the test slot was freed, whatever caused the
         * release.
         */
        @Override
        public void aoLiberar(ArenaReserva r) {
            ServerPlayer p = jogador(r);
            if (p != null) p.m_213846_(Component.m_237110_("arenas.teste.liberada",
                    r.modelo().id()).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Callers without level 2 permission are handled entirely by the community test exit, and each
     * of its messages is sent as success or failure by its own error flag.
     */
    private static int sair(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!c.getSource().m_6761_(2)) {
            // Quem não é OP sai pelo teste comunitário.
            boolean erro = false;
            for (MensagemVista m : ArenasComunidadeServico.sairDoTeste(p)) {
                // One error among the messages is enough to make the whole command return 0.
                erro |= m.erro();
                if (m.erro()) c.getSource().m_81352_(ArenasComunidadeServico.texto(m));
                else c.getSource().m_288197_(() -> ArenasComunidadeServico.texto(m), false);
            }
            return erro ? 0 : 1;
        }
        // OP path: leave the current reservation first. If the player is in none, or sair refuses,
        // fall back to the stored return point while inside the arenas dimension.
        ReservaImpl r = ArenasServico.ondeEsta(p.m_20148_());
        if (r != null && r.sair(p)) return ok(c, "arenas.cmd.saiu");
        // Fora de reserva, mas na dimensão das arenas: volta pelo retorno guardado.
        if (p.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO
                && ArenasRetorno.devolver(p))
            return ok(c, "arenas.cmd.saiu");
        return falhar(c, "arenas.cmd.fora");
    }

    /**
     * The header compares free slots with the configured maximum, and then each slot gets one
     * composed line. The command result is the number of slots listed.
     */
    private static int vagas(CommandContext<CommandSourceStack> c) {
        List<VagasServico.VagaVista> l = VagasServico.vistas();
        linha(c, Component.m_237110_("arenas.cmd.vagas", ArenasServico.vagasLivres(),
                ArenasConfig.get().maxVagas).m_130940_(ChatFormatting.GOLD));
        for (VagasServico.VagaVista v : l) {
            MutableComponent m = Component.m_237113_("#" + v.indice() + " ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237115_("arenas.vaga." + v.estado().name().toLowerCase(Locale.ROOT))
                            .m_130940_(ChatFormatting.AQUA));
            // The model hash is cut to its first six characters, or kept whole if shorter.
            // Example: "abcdef1234" is shown as "[abcdef]", and an empty hash adds no bracket.
            if (!v.modelo().isEmpty())
                m.m_7220_(Component.m_237113_(" " + v.modelo()
                        + (v.hash().isEmpty() ? "" : " [" + v.hash().substring(0, Math.min(6, v.hash().length())) + "]"))
                        .m_130940_(ChatFormatting.GRAY));
            if (v.suja())
                m.m_7220_(Component.m_237113_(" ")).m_7220_(
                        Component.m_237115_("arenas.vaga.suja").m_130940_(ChatFormatting.RED));
            if (!v.reserva().isEmpty())
                m.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237110_("arenas.cmd.vagas.reserva",
                        v.reserva(), v.dono(), v.membros()).m_130940_(ChatFormatting.YELLOW));
            linha(c, m);
        }
        return l.size();
    }

    /**
     * The reservation id is matched exactly, without lowercasing, and releasing it goes through
     * the reservation's own liberar.
     */
    private static int liberar(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "reserva");
        Optional<ArenaReserva> r = ArenasServico.reserva(id);
        if (r.isEmpty()) return falhar(c, "arenas.cmd.reserva_nao_existe", id);
        r.get().liberar();
        return ok(c, "arenas.cmd.liberada", id);
    }

    /**
     * ArenasProtecao.alternar flips the caller's bypass and returns the new state, which picks the
     * on or off message.
     */
    private static int bypass(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        boolean on = ArenasProtecao.alternar(c.getSource().m_81375_());
        return ok(c, on ? "arenas.cmd.bypass_on" : "arenas.cmd.bypass_off");
    }

    /**
     * Teleporting into a slot requires the caller to already have bypass enabled through
     * ArenasProtecao.
     */
    private static int ir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!ArenasProtecao.livre(p)) return falhar(c, "arenas.cmd.precisa_bypass");
        int i = IntegerArgumentType.getInteger(c, "vaga");
        ServerLevel nivel = p.m_20194_().m_129880_(ChampionsArenasApi.DIMENSAO);
        if (nivel == null) return falhar(c, "arenas.cmd.sem_dimensao");
        // Vai ver a vaga: em cima do chão, na entrada do modelo se tiver um.
        Vec3 alvo = new Vec3(
                ArenasGrade.origemX(i) + 0.5, ArenasGrade.origemY(i) + 1.0, ArenasGrade.origemZ(i) + 0.5);
        float yaw = p.m_146908_();
        // The loop does not stop at the first match; a slot whose model has a default entry point
        // overrides the target with that point's offset from the slot origin and its yaw.
        for (VagasServico.VagaVista v : VagasServico.vistas())
            if (v.indice() == i && !v.modelo().isEmpty()) {
                ModeloDados d = ModelosRepositorio.dados(v.modelo());
                String n = d == null ? null : ArenasNomes.entradaPadrao(d.marcadores.keySet());
                ModeloDados.Ponto pt = n == null ? null : d.ponto(n);
                if (pt != null) {
                    alvo = new Vec3(ArenasGrade.origemX(i) + pt.x,
                            ArenasGrade.origemY(i) + pt.y, ArenasGrade.origemZ(i) + pt.z);
                    yaw = pt.yaw;
                }
            }
        // Se vem de fora da dimensão das arenas, guarda o retorno antes de ir.
        if (p.m_9236_().m_46472_() != ChampionsArenasApi.DIMENSAO)
            ArenasRetorno.escrever(p, ArenasRetorno.daqui(p, "", false));
        ArenasRetorno.teleportar(p, nivel, alvo, yaw, 0.0F);
        return ok(c, "arenas.cmd.foi", i);
    }

    /**
     * Gives one marker item; when the inventory cannot take it, the stack is dropped for the
     * player instead.
     */
    private static int ferramenta(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        ItemStack st = new ItemStack(ArenasRegistro.MARCADOR.get());
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        return ok(c, "arenas.cmd.ferramenta");
    }

    /**
     * Reload order is main config, community config, then all models. Reports are printed only
     * after all three have run, so one failure does not stop the others from loading.
     */
    private static int recarregar(CommandContext<CommandSourceStack> c) {
        String erro = ArenasConfig.carregar();
        // A config comunitária recarrega antes dos modelos.
        String erroCom = ArenasComunidadeConfig.carregar();
        List<String> falhas = ModelosRepositorio.carregarTudo();
        if (!erro.isEmpty())
            linha(c, Component.m_237110_("arenas.cmd.config_erro", erro).m_130940_(ChatFormatting.RED));
        for (String a : ArenasConfig.avisos())
            linha(c, Component.m_237113_(" • " + a).m_130940_(ChatFormatting.GOLD));
        // Scheduled after the main config reload and before the remaining reports are printed.
        ArenasLixeira.agendar();
        if (!erroCom.isEmpty())
            linha(c, Component.m_237110_("arenas.cmd.config_erro.mantida", "comunidade.json", erroCom)
                    .m_130940_(ChatFormatting.RED));
        for (String a : ArenasComunidadeConfig.avisos())
            linha(c, Component.m_237113_(" • comunidade.json: " + a).m_130940_(ChatFormatting.GOLD));
        for (String f : falhas)
            linha(c, Component.m_237113_(" • " + f).m_130940_(ChatFormatting.GOLD));
        // The success line reports how many model ids loaded and how many failed, even when some
        // config errors were printed above.
        return ok(c, "arenas.cmd.recarregado", ModelosRepositorio.ids().size(), falhas.size());
    }

}
