/*
 * Registers the admin-only `/champions entrada` Brigadier tree and runs each of its subcommands
 * against the shared `EntradaConfig.atual()` object. Most handlers read their arguments, change or
 * replace a `Cenario`, check it with `EntradaConfig.erros` and persist through
 * `EntradaConfig.salvar()`. Commands that act on a scenario without naming it find it through
 * `editado`, which reads the per-admin `EDITANDO` map that `criar` and `ativar` fill. `editar`
 * bundles the apply-validate-store-save steps and then warns about camera keys beyond the view
 * range. `ok` and `falha` report to the command source and give Brigadier's result, 1 or 0.
 */
package com.dragonminez.champions.entrada.comando;

import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.EntradaConfig;
import com.dragonminez.champions.entrada.EntradaService;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /champions entrada <ação>}: cria, edita, ativa e testa os cenários da Entrada.
 * {@code palco} e {@code camera *} usam a posição e o ângulo do admin e gravam o
 * {@code entrada.json} na hora.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EntradaComando {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private EntradaComando() {}

    /** O cenário em edição de cada admin (por UUID), para os comandos de edição dispensarem nome. */
    private static final Map<UUID, String> EDITANDO = new HashMap<>();

    /**
     * The bus-subscriber annotation on the class wires this handler in, so the tree is added
     * whenever commands are registered.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        event.getDispatcher().register(arvore());
    }

    /**
     * Builds the whole tree, and is public so it can be registered from outside the event as well.
     * The permission check sits on the `entrada` node, so it gates every subcommand below it: a
     * player needs `EntradaPermissoes.admin`, and any other source needs permission level 2. The
     * argument types enforce the ranges before any handler runs, for example 0.1–120 seconds and
     * FOV 10–170 for a camera key, and n 1–64 for removal. A bare `camera adicionar` passes 4
     * seconds and FOV -1, which `adicionar` turns into the configured default.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> arvore() {
        return Commands.m_82127_("champions")
                .then(Commands.m_82127_("entrada")
                        .requires(fonte -> fonte.m_81373_() instanceof ServerPlayer p
                                ? EntradaPermissoes.admin(p) : fonte.m_6761_(2))
                        // ── Cenários ───────────────────────────────────────────────────────
                        .then(Commands.m_82127_("cenario")
                                .then(Commands.m_82127_("criar").then(Commands.m_82129_("nome", StringArgumentType.word())
                                        .executes(c -> criar(c))))
                                .then(Commands.m_82127_("usar").then(Commands.m_82129_("nome", StringArgumentType.word())
                                        .executes(c -> ativar(c, true))))
                                .then(Commands.m_82127_("parar").then(Commands.m_82129_("nome", StringArgumentType.word())
                                        .executes(c -> ativar(c, false))))
                                .then(Commands.m_82127_("apagar").then(Commands.m_82129_("nome", StringArgumentType.word())
                                        .executes(c -> apagar(c))))
                                .then(Commands.m_82127_("listar").executes(c -> listar(c))))
                        // ── Palco (grava o JSON na hora) ───────────────────────────────────
                        .then(Commands.m_82127_("palco").then(Commands.m_82127_("definir")
                                .executes(c -> palco(c))))
                        // ── Câmera ─────────────────────────────────────────────────────────
                        .then(Commands.m_82127_("camera")
                                .then(Commands.m_82127_("adicionar")
                                        .executes(c -> adicionar(c, 4f, -1f))
                                        .then(Commands.m_82129_("segundos", FloatArgumentType.floatArg(0.1f, 120f))
                                                .executes(c -> adicionar(c, FloatArgumentType.getFloat(c, "segundos"), -1f))
                                                .then(Commands.m_82129_("fov", FloatArgumentType.floatArg(10f, 170f))
                                                        .executes(c -> adicionar(c, FloatArgumentType.getFloat(c, "segundos"),
                                                                FloatArgumentType.getFloat(c, "fov"))))))
                                .then(Commands.m_82127_("remover").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> remover(c))))
                                .then(Commands.m_82127_("limpar").executes(c -> editar(c,
                                        _cen -> _cen.comCamera(List.of()), "caminho limpo")))
                                .then(Commands.m_82127_("listar").executes(c -> listarCamera(c)))
                                .then(Commands.m_82127_("orbita")
                                        .then(Commands.m_82129_("raio", FloatArgumentType.floatArg(1f, 128f))
                                                .then(Commands.m_82129_("altura", FloatArgumentType.floatArg(-32f, 64f))
                                                        .then(Commands.m_82129_("segundos", FloatArgumentType.floatArg(2f, 600f))
                                                                .executes(c -> orbita(c)))))))
                        // ── Música ─────────────────────────────────────────────────────────
                        .then(Commands.m_82127_("musica").then(Commands.m_82129_("faixa", StringArgumentType.greedyString())
                                .executes(c -> musica(c))))
                        .then(Commands.m_82127_("musicapadrao")
                                .executes(c -> verMusicaPadrao(c))
                                .then(Commands.m_82129_("faixa", StringArgumentType.greedyString())
                                        .executes(c -> musicaPadrao(c))))
                        // ── Ensaios do cenário em edição ───────────────────────────────────
                        .then(Commands.m_82127_("previsualizar").executes(c -> previsualizar(c)))
                        .then(Commands.m_82127_("testar").executes(c -> testar(c)))
                        // ── A luz e o soltar ───────────────────────────────────────────────
                        .then(Commands.m_82127_("soltar")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .executes(c -> soltar(c))))
                        .then(Commands.m_82127_("ligar").executes(c -> chave(c, true)))
                        .then(Commands.m_82127_("desligar").executes(c -> chave(c, false)))
                        .then(Commands.m_82127_("recarregar").executes(c -> recarregar(c)))
                );
    }

    /**
     * Creates a scenario whose stage is the admin's current dimension, position and yaw. The name
     * is lowercased before validation and the duplicate check, so `Arena` and `arena` are the same
     * scenario. The new scenario is not added to `ativos`, so it stays inactive, but it becomes
     * the admin's editing target. The source-player lookup is the call that can throw
     * `CommandSyntaxException` here.
     */
    private static int criar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer admin = c.getSource().m_81375_();
        String nome = StringArgumentType.getString(c, "nome").toLowerCase(Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        if (!EntradaConfig.nomeValido(nome)) return falha(c, "nome inválido (a-z, 0-9, _ e -, até 32)");
        if (cfg.cenarios.containsKey(nome)) return falha(c, "já existe: " + nome);
        Cenario novo = Cenario.novo(nome,
                admin.m_9236_().m_46472_().m_135782_().toString(),
                admin.m_20185_(), admin.m_20186_(), admin.m_20189_(), admin.m_146908_());
        // Validation runs before the put, so an invalid scenario never reaches the config or the
        // saved file.
        List<String> erros = EntradaConfig.erros(novo);
        if (!erros.isEmpty()) return falha(c, String.join("; ", erros));
        cfg.cenarios.put(nome, novo);
        EDITANDO.put(admin.m_20148_(), nome);
        EntradaConfig.salvar();
        return ok(c, "cenário '" + nome + "' criado com o palco aqui (inativo até 'cenario usar "
                + nome + "'); agora: camera adicionar / orbita");
    }

    /**
     * Turns a scenario on or off in `ativos` and, for a player source, also makes it that admin's
     * editing target. The reply lists every active name and notes the per-login draw once more
     * than one is active.
     */
    private static int ativar(CommandContext<CommandSourceStack> c, boolean ligar) {
        String nome = StringArgumentType.getString(c, "nome").toLowerCase(Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        if (!cfg.cenarios.containsKey(nome)) return falha(c, "não existe: " + nome);
        if (ligar) cfg.ativos.add(nome); else cfg.ativos.remove(nome);
        if (c.getSource().m_81373_() instanceof ServerPlayer p) EDITANDO.put(p.m_20148_(), nome);
        EntradaConfig.salvar();
        return ok(c, "'" + nome + "' " + (ligar ? "ativo" : "inativo")
                + "; ativos: " + cfg.ativos + (cfg.ativos.size() > 1 ? " (sorteio por login)" : ""));
    }

    /**
     * `remove` returning null is the existence check. Cleanup also drops the name from `ativos`
     * and removes every admin's `EDITANDO` entry that pointed to it, so `editado` falls back to
     * another scenario instead of a stale name.
     */
    private static int apagar(CommandContext<CommandSourceStack> c) {
        String nome = StringArgumentType.getString(c, "nome").toLowerCase(Locale.ROOT);
        EntradaConfig cfg = EntradaConfig.atual();
        if (cfg.cenarios.remove(nome) == null) return falha(c, "não existe: " + nome);
        cfg.ativos.remove(nome);
        EDITANDO.values().removeIf(nome::equals);
        EntradaConfig.salvar();
        return ok(c, "cenário '" + nome + "' apagado");
    }

    /**
     * One line per scenario: ● marks active and ○ inactive, followed by dimension, key count,
     * rounded duration and any own music.
     */
    private static int listar(CommandContext<CommandSourceStack> c) {
        EntradaConfig cfg = EntradaConfig.atual();
        if (cfg.cenarios.isEmpty()) return ok(c, "nenhum cenário (Entrada "
                + (cfg.ligada ? "ligada" : "desligada") + ")");
        StringBuilder sb = new StringBuilder("Entrada " + (cfg.ligada ? "ligada" : "desligada") + ":");
        for (Cenario cen : cfg.cenarios.values()) {
            sb.append("\n ").append(cfg.ativos.contains(cen.nome()) ? "● " : "○ ")
                    .append(cen.nome()).append(" · ").append(cen.dimensao())
                    .append(" · ").append(cen.camera().size()).append(" chaves (")
                    .append(Math.round(cen.duracao())).append(" s)")
                    .append(cen.musica().isEmpty() ? "" : " · " + cen.musica());
        }
        return ok(c, sb.toString());
    }

    /**
     * Moves the stage to the admin's spot. The dimension id is compared as a string, and the
     * overworld is refused. `editar` then validates and saves at once.
     */
    private static int palco(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        if ("minecraft:overworld".equals(dim))
            return falha(c, "o cenário precisa estar FORA do overworld");
        return editar(c, cen -> cen.comPalco(dim, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_()),
                "palco definido aqui");
    }

    /**
     * Appends one camera key at the admin's eye position with their yaw and pitch. The admin must
     * stand in the scenario's dimension, and the path is capped at 64 keys. A FOV of 0 or less
     * means the config's `fovPadrao`.
     */
    private static int adicionar(CommandContext<CommandSourceStack> c, float segundos, float fov)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Cenario cen = editado(c); if (cen == null) return 0;
        if (!cen.dimensao().equals(p.m_9236_().m_46472_().m_135782_().toString()))
            return falha(c, "vá para a dimensão do cenário (" + cen.dimensao() + ")");
        if (cen.camera().size() >= 64) return falha(c, "chaves demais (máx. 64)");
        Vec3 olhos = p.m_146892_();
        float fovReal = fov > 0 ? fov : EntradaConfig.atual().fovPadrao;
        // The key number in the reply comes from the size before the append: with 3 keys stored,
        // the message says `chave 4`.
        return editar(c, _cen -> _cen.comChave(new Cenario.Chave(olhos.f_82479_, olhos.f_82480_,
                        olhos.f_82481_, p.m_146908_(), p.m_146909_(), fovReal, segundos)),
                "chave " + (cen.camera().size() + 1) + " gravada (" + segundos + " s, FOV " + fovReal + ")");
    }

    /**
     * n is 1-based, and the argument range alone does not guarantee the key exists, so n is
     * checked against the real size. With 3 keys, n=2 removes index 1 from a copy of the list, and
     * that copy replaces the path through `editar`.
     */
    private static int remover(CommandContext<CommandSourceStack> c) {
        int n = IntegerArgumentType.getInteger(c, "n");
        Cenario cen = editado(c); if (cen == null) return 0;
        if (n > cen.camera().size()) return falha(c, "não há a chave " + n);
        // `nova.remove(n - 1)` takes an int, so it removes by position, not by value.
        List<Cenario.Chave> nova = new ArrayList<>(cen.camera()); nova.remove(n - 1);
        return editar(c, _cen -> _cen.comCamera(nova), "chave " + n + " removida");
    }

    /**
     * Prints every key numbered from 1, matching the n that `remove` expects.
     */
    private static int listarCamera(CommandContext<CommandSourceStack> c) {
        Cenario cen = editado(c); if (cen == null) return 0;
        StringBuilder sb = new StringBuilder(cen.nome() + ": " + cen.camera().size() + " chaves, "
                + Math.round(cen.duracao()) + " s");
        for (int i = 0; i < cen.camera().size(); i++) {
            Cenario.Chave k = cen.camera().get(i);
            // `Locale.ROOT` keeps a dot as the decimal separator whatever the server locale.
            sb.append(String.format(Locale.ROOT, "\n %d) %.1f %.1f %.1f · yaw %.0f pitch %.0f · FOV %.0f · %.1f s",
                    i + 1, k.x(), k.y(), k.z(), k.yaw(), k.pitch(), k.fov(), k.segundos()));
        }
        return ok(c, sb.toString());
    }

    /**
     * Replaces the whole camera path, not appending to it, with 8 keys that `EntradaConfig.orbita`
     * computes around the scenario, using the default FOV.
     */
    private static int orbita(CommandContext<CommandSourceStack> c) {
        float raio = FloatArgumentType.getFloat(c, "raio");
        float altura = FloatArgumentType.getFloat(c, "altura");
        float segundos = FloatArgumentType.getFloat(c, "segundos");
        return editar(c, cen -> cen.comCamera(EntradaConfig.orbita(cen, raio, altura, segundos, 8,
                        EntradaConfig.atual().fovPadrao)),
                "órbita: 8 chaves, raio " + raio + ", altura " + altura + ", " + segundos + " s por volta");
    }

    /**
     * `normalizarMusica` returns null for a track it rejects. An empty result means the scenario
     * has no music of its own.
     */
    private static int musica(CommandContext<CommandSourceStack> c) {
        String faixa = EntradaConfig.normalizarMusica(StringArgumentType.getString(c, "faixa").trim());
        if (faixa == null) return falha(c, "só sons do DMZ (dragonminez:menu_music_*)");
        return editar(c, cen -> cen.comMusica(faixa),
                faixa.isEmpty() ? "sem música própria" : "música: " + faixa);
    }

    /**
     * Sets the global fallback track. Typing `menu` in any case stores an empty string, which
     * stands for the menu playlist. Anything else goes through the same normalisation as
     * per-scenario music.
     */
    private static int musicaPadrao(CommandContext<CommandSourceStack> c) {
        String digitado = StringArgumentType.getString(c, "faixa").trim();
        String faixa = "menu".equalsIgnoreCase(digitado) ? ""
                : EntradaConfig.normalizarMusica(digitado);
        if (faixa == null) return falha(c, "só sons do DMZ (dragonminez:menu_music_*) ou 'menu'");
        EntradaConfig cfg = EntradaConfig.atual();
        cfg.musicaPadrao = faixa;
        EntradaConfig.salvar();
        return ok(c, faixa.isEmpty()
                ? "música padrão: a playlist do menu"
                : "música padrão: " + faixa + " (vale nos cenários sem música própria)");
    }

    /**
     * Read-only: shows the current default, with an empty value rendered as the menu playlist.
     */
    private static int verMusicaPadrao(CommandContext<CommandSourceStack> c) {
        String padrao = EntradaConfig.atual().musicaPadrao;
        return ok(c, "música padrão: " + (padrao.isEmpty() ? "a playlist do menu" : padrao)
                + " (a da entrega: dragonminez:menu_music_1)");
    }

    /**
     * Plays the editing scenario's camera path for the admin. It refuses an empty path, but
     * otherwise always plays; the distance check below only adds a hint to the reply.
     */
    private static int previsualizar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        Cenario cen = editado(c); if (cen == null) return 0;
        if (cen.camera().isEmpty()) return falha(c, "caminho vazio: camera adicionar / orbita");
        // `visao` is the same view-distance value that `editar` uses for its warning, shown here
        // in the hint.
        int visao = p.f_8924_.m_6846_().m_11312_();
        boolean mesma = cen.dimensao().equals(p.m_9236_().m_46472_().m_135782_().toString());
        // Perto = no máximo 2 chunks do palco, em cada eixo.
        boolean perto = mesma && Math.max(
                Math.abs(((int) Math.floor(p.m_20185_()) >> 4) - ((int) Math.floor(cen.x()) >> 4)),
                Math.abs(((int) Math.floor(p.m_20189_()) >> 4) - ((int) Math.floor(cen.z()) >> 4))) <= 2;
        EntradaService.previsualizar(p, cen);
        return ok(c, "tocando o caminho de '" + cen.nome() + "'"
                + (perto ? "" : " (fique perto do palco: longe dele os chunks do caminho não chegam; raio "
                + visao + ")"));
    }

    /**
     * Sends the admin through the Entrada as a new player would. Availability, meaning an active
     * scenario with the Entrada switched on, is checked first so that failure gets its own
     * message. A false result from `testar` covers the remaining refusals.
     */
    private static int testar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!EntradaService.disponivel())
            return falha(c, "sem cenário ativo (cenario usar <nome>) ou Entrada desligada");
        return EntradaService.testar(p)
                ? ok(c, "a Entrada como jogador novo (nada é gravado; no fim, volta para cá)")
                : falha(c, "já está na Entrada, ou a dimensão do cenário não existe");
    }

    /**
     * `liberar` returns null on success or a refusal reason otherwise. Only a success is logged,
     * naming the command source and the freed player.
     */
    private static int soltar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer alvo = EntityArgument.m_91474_(c, "jogador");
        String recusa = EntradaService.liberar(alvo);
        String nome = alvo.m_36316_().getName();
        if (recusa != null) return falha(c, nome + " não foi solto: " + recusa);
        LogUtils.getLogger().info(
                "[Entrada] {} soltou {} do Salão [SALAO-PRESO 1.4.1]",
                c.getSource().m_81368_(), nome);
        return ok(c, nome + " solto do Salão com o personagem ativo");
    }

    /**
     * Switches the global toggle and saves. Switching on is still accepted without an active
     * scenario, but the reply points that out.
     */
    private static int chave(CommandContext<CommandSourceStack> c, boolean ligada) {
        EntradaConfig.atual().ligada = ligada;
        EntradaConfig.salvar();
        return ok(c, "Entrada " + (ligada ? "ligada" : "desligada")
                + (ligada && !EntradaService.disponivel() ? " (mas sem cenário ativo)" : ""));
    }

    /**
     * Rereads the file and clears every editing target, because the old names may no longer exist.
     * Errors come back as warnings, and the reload has already taken effect either way.
     */
    private static int recarregar(CommandContext<CommandSourceStack> c) {
        List<String> erros = EntradaConfig.recarregar();
        EDITANDO.clear();
        return erros.isEmpty()
                ? ok(c, "entrada.json relido: " + EntradaConfig.atual().cenarios.size() + " cenários")
                : falha(c, "relido com avisos:\n " + String.join("\n ", erros));
    }

    // ─── Cenário em edição e helpers ───────────────────────────────────────────────────

    /**
     * O cenário em edição do admin; sem um válido, o primeiro ativo existente ou, sem ativos,
     * o primeiro cenário. Sem nenhum cenário, avisa e devolve null.
     */
    private static Cenario editado(CommandContext<CommandSourceStack> c) {
        EntradaConfig cfg = EntradaConfig.atual();
        // Non-player sources have no `EDITANDO` entry, so they always go through the fallback.
        String nome = c.getSource().m_81373_() instanceof ServerPlayer p ? EDITANDO.get(p.m_20148_()) : null;
        if (nome == null || !cfg.cenarios.containsKey(nome)) {
            // The fallback is the first active name that still exists, in the iteration order of
            // `ativos`, or else the first key of `cenarios`.
            nome = cfg.ativos.stream().filter(cfg.cenarios::containsKey).findFirst()
                    .orElse(cfg.cenarios.keySet().stream().findFirst().orElse(null));
        }
        // The warning is sent here, so callers only return 0 on null without a message of their
        // own.
        if (nome == null) { falha(c, "nenhum cenário: cenario criar <nome>"); return null; }
        return cfg.cenarios.get(nome);
    }

    /**
     * Shared write path. It applies `mudanca` to the current editing scenario, validates the
     * result, stores it under the result's name and saves. Nothing is stored or saved if
     * validation fails.
     */
    private static int editar(CommandContext<CommandSourceStack> c,
                              UnaryOperator<Cenario> mudanca, String resumo) {
        Cenario cen = editado(c); if (cen == null) return 0;
        Cenario novo = mudanca.apply(cen);
        List<String> erros = EntradaConfig.erros(novo);
        if (!erros.isEmpty()) return falha(c, String.join("; ", erros));
        EntradaConfig cfg = EntradaConfig.atual();
        cfg.cenarios.put(novo.nome(), novo);
        EntradaConfig.salvar();
        // Avisa das chaves além do raio de visão do servidor menos 2 chunks.
        int visao = c.getSource().m_81377_().m_6846_().m_11312_();
        List<Integer> fora = EntradaConfig.foraDoRaio(novo, visao);
        // Success and the warning are both sent. The warning uses `falha` for its red styling, but
        // its 0 is ignored, and the command still returns 1.
        ok(c, novo.nome() + ": " + resumo);
        if (!fora.isEmpty())
            falha(c, "AVISO: as chaves " + fora + " passam do raio de visão do servidor menos 2 chunks ("
                    + (visao - 2) + "): ali o cenário chega sem terreno. Aproxime do palco ou aumente o view-distance.");
        return 1;
    }

    /**
     * Sends the message in gold with the `[Entrada]` prefix and returns 1, Brigadier's success
     * count.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_288197_(() -> Component.m_237113_("[Entrada] " + msg).m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Sends the message as an error and returns 0, so the command counts as failed.
     */
    private static int falha(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_81352_(Component.m_237113_("[Entrada] " + msg));
        return 0;
    }
}
