/*
 * Registers the admin-only `/champions entrada` command tree and implements each branch against
 * the shared `EntradaConfig`. Most scenario edits go through `editado`, which picks the target
 * scenario, and then `editar`, which builds a changed scenario, validates it with
 * `EntradaConfig.erros`, stores it, saves and warns about camera keys beyond the view distance.
 * Each player's current target is remembered in an in-memory map, which is updated by `criar` and
 * `ativar`, pruned by `apagar` and cleared by `recarregar`. Handlers report through `ok` (returns
 * 1) or `falha` (returns 0), and that value is the command's result.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /champions entrada ... — criar/apagar/ativar cenários e gravar o caminho da
 * câmera. Permissão: EntradaPermissoes.admin para jogadores, OP nível 2 para o resto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EntradaComando {

	/** Último cenário usado por cada jogador: a edição atua nele. */
	private static final Map<UUID, String> EDITANDO = new HashMap<>();

	private EntradaComando() {
	}

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent evento) {
		// Runs on every command registration event, so the tree is rebuilt each time commands are
		// registered.
		evento.getDispatcher().register(arvore());
	}

	/**
	 * Every branch hangs below `entrada`, so the single `requires` check guards them all.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> arvore() {
		return Commands.m_82127_("champions")
			.then(Commands.m_82127_("entrada")
				.requires(src -> {
					Entity entidade = src.m_81373_();
					// A player needs `EntradaPermissoes.admin`; any other source, such as the
					// console, falls back to the permission level 2 check below.
					if (entidade instanceof ServerPlayer jogador) {
						return EntradaPermissoes.admin(jogador);
					}
					return src.m_6761_(2);
				})
				.then(Commands.m_82127_("cenario")
					.then(Commands.m_82127_("criar")
						.then(Commands.m_82129_("nome", StringArgumentType.word())
							.executes(EntradaComando::criar)))
					.then(Commands.m_82127_("usar")
						.then(Commands.m_82129_("nome", StringArgumentType.word())
							.executes(ctx -> ativar(ctx, true))))
					.then(Commands.m_82127_("parar")
						.then(Commands.m_82129_("nome", StringArgumentType.word())
							.executes(ctx -> ativar(ctx, false))))
					.then(Commands.m_82127_("apagar")
						.then(Commands.m_82129_("nome", StringArgumentType.word())
							.executes(EntradaComando::apagar)))
					.then(Commands.m_82127_("listar").executes(EntradaComando::listar)))
				.then(Commands.m_82127_("palco").then(Commands.m_82127_("definir")
					.executes(EntradaComando::palco)))
				.then(Commands.m_82127_("camera")
					.then(Commands.m_82127_("adicionar")
						.executes(ctx -> adicionar(ctx, 4.0f, -1.0f))
						.then(Commands.m_82129_("segundos", FloatArgumentType.floatArg(0.1f, 120f))
							.executes(ctx -> adicionar(ctx, FloatArgumentType.getFloat(ctx, "segundos"), -1.0f))
							.then(Commands.m_82129_("fov", FloatArgumentType.floatArg(10f, 170f))
								.executes(ctx -> adicionar(ctx, FloatArgumentType.getFloat(ctx, "segundos"),
									FloatArgumentType.getFloat(ctx, "fov"))))))
					.then(Commands.m_82127_("remover")
						.then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
							.executes(EntradaComando::remover)))
					.then(Commands.m_82127_("limpar").executes(ctx -> editar(ctx,
						c -> c.comCamera(List.of()), "caminho limpo")))
					.then(Commands.m_82127_("listar").executes(EntradaComando::listarCamera))
					.then(Commands.m_82127_("orbita")
						.then(Commands.m_82129_("raio", FloatArgumentType.floatArg(1f, 128f))
							.then(Commands.m_82129_("altura", FloatArgumentType.floatArg(-32f, 64f))
								.then(Commands.m_82129_("segundos", FloatArgumentType.floatArg(2f, 600f))
									.executes(EntradaComando::orbita))))))
				.then(Commands.m_82127_("musica")
					.then(Commands.m_82129_("faixa", StringArgumentType.greedyString())
						.executes(EntradaComando::musica)))
				.then(Commands.m_82127_("musicapadrao")
					.executes(EntradaComando::verMusicaPadrao)
					.then(Commands.m_82129_("faixa", StringArgumentType.greedyString())
						.executes(EntradaComando::musicaPadrao)))
				.then(Commands.m_82127_("previsualizar").executes(EntradaComando::previsualizar))
				.then(Commands.m_82127_("testar").executes(EntradaComando::testar))
				.then(Commands.m_82127_("ligar").executes(ctx -> chave(ctx, true)))
				.then(Commands.m_82127_("desligar").executes(ctx -> chave(ctx, false)))
				.then(Commands.m_82127_("recarregar").executes(EntradaComando::recarregar)));
	}

	private static int criar(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer jogador = ctx.getSource().m_81375_();
		// Names are lowercased before validation and lookup, so `Arena` and `arena` refer to the
		// same key in every handler.
		String nome = StringArgumentType.getString(ctx, "nome").toLowerCase(Locale.ROOT);
		EntradaConfig cfg = EntradaConfig.atual();
		if (!EntradaConfig.nomeValido(nome)) {
			return falha(ctx, "nome inválido (a-z, 0-9, _ e -, até 32)");
		}
		if (cfg.cenarios.containsKey(nome)) {
			return falha(ctx, "já existe: " + nome);
		}
		// The stage starts at the player's position and yaw in their current dimension.
		Cenario novo = Cenario.novo(nome, jogador.m_9236_().m_46472_().m_135782_().toString(),
			jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), jogador.m_146908_());
		List<String> erros = EntradaConfig.erros(novo);
		if (!erros.isEmpty()) {
			return falha(ctx, String.join("; ", erros));
		}
		cfg.cenarios.put(nome, novo);
		// Makes the new scenario the player's edit target, so following camera commands apply to
		// it without naming it.
		EDITANDO.put(jogador.m_20148_(), nome);
		EntradaConfig.salvar();
		return ok(ctx, "cenário '" + nome + "' criado com o palco aqui (inativo até 'cenario usar "
			+ nome + "'); agora: camera adicionar / orbita");
	}

	private static int ativar(CommandContext<CommandSourceStack> ctx, boolean ligar) {
		String nome = StringArgumentType.getString(ctx, "nome").toLowerCase(Locale.ROOT);
		EntradaConfig cfg = EntradaConfig.atual();
		if (!cfg.cenarios.containsKey(nome)) {
			return falha(ctx, "não existe: " + nome);
		}
		if (ligar) {
			// Only the set of active names changes; the scenario itself is not validated or
			// altered here.
			cfg.ativos.add(nome);
		} else {
			cfg.ativos.remove(nome);
		}
		if (ctx.getSource().m_81373_() instanceof ServerPlayer jogador) {
			EDITANDO.put(jogador.m_20148_(), nome);
		}
		EntradaConfig.salvar();
		return ok(ctx, "'" + nome + "' " + (ligar ? "ativo" : "inativo") + "; ativos: " + cfg.ativos
			+ (cfg.ativos.size() > 1 ? " (sorteio por login)" : ""));
	}

	private static int apagar(CommandContext<CommandSourceStack> ctx) {
		String nome = StringArgumentType.getString(ctx, "nome").toLowerCase(Locale.ROOT);
		EntradaConfig cfg = EntradaConfig.atual();
		if (cfg.cenarios.remove(nome) == null) {
			return falha(ctx, "não existe: " + nome);
		}
		cfg.ativos.remove(nome);
		// Drops every player's pointer to the deleted name, so `editado` falls back for them
		// instead of finding a missing key.
		EDITANDO.values().removeIf(nome::equals);
		EntradaConfig.salvar();
		return ok(ctx, "cenário '" + nome + "' apagado");
	}

	private static int listar(CommandContext<CommandSourceStack> ctx) {
		EntradaConfig cfg = EntradaConfig.atual();
		if (cfg.cenarios.isEmpty()) {
			return ok(ctx, "nenhum cenário (Entrada " + (cfg.ligada ? "ligada" : "desligada") + ")");
		}
		StringBuilder sb = new StringBuilder("Entrada " + (cfg.ligada ? "ligada" : "desligada") + ":");
		for (Cenario cenario : cfg.cenarios.values()) {
			// A filled dot marks a name present in `ativos`, and a hollow one marks an inactive
			// scenario.
			sb.append("\n ").append(cfg.ativos.contains(cenario.nome()) ? "● " : "○ ")
				.append(cenario.nome())
				.append(" · ").append(cenario.dimensao())
				.append(" · ").append(cenario.camera().size()).append(" chaves (")
				.append(Math.round(cenario.duracao())).append(" s)")
				.append(cenario.musica().isEmpty() ? "" : " · " + cenario.musica());
		}
		return ok(ctx, sb.toString());
	}

	private static int palco(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer jogador = ctx.getSource().m_81375_();
		String dim = jogador.m_9236_().m_46472_().m_135782_().toString();
		// Compares the dimension id as a string. An overworld stage is refused here, while any
		// other dimension is passed to `editar` and its validation.
		if ("minecraft:overworld".equals(dim)) {
			return falha(ctx, "o cenário precisa estar FORA do overworld");
		}
		return editar(ctx, c -> c.comPalco(dim, jogador.m_20185_(), jogador.m_20186_(),
			jogador.m_20189_(), jogador.m_146908_()), "palco definido aqui");
	}

	private static int adicionar(CommandContext<CommandSourceStack> ctx, float segundos, float fov)
		throws CommandSyntaxException {
		ServerPlayer jogador = ctx.getSource().m_81375_();
		Cenario cenario = editado(ctx);
		if (cenario == null) {
			return 0;
		}
		// Keys are recorded from where the player stands, so they must be in the scenario's
		// dimension for the coordinates to mean anything.
		if (!cenario.dimensao().equals(jogador.m_9236_().m_46472_().m_135782_().toString())) {
			return falha(ctx, "vá para a dimensão do cenário (" + cenario.dimensao() + ")");
		}
		// Checked before building the key, so a 64-key path refuses a 65th key without creating
		// it.
		if (cenario.camera().size() >= 64) {
			return falha(ctx, "chaves demais (máx. 64)");
		}
		Vec3 olho = jogador.m_146892_();
		// An explicit FOV wins. The -1 default resolves to the config's current `fovPadrao`, which
		// is fixed into the key at that moment.
		float fovFinal = fov > 0 ? fov : EntradaConfig.atual().fovPadrao;
		// The number in the message is the size before appending. For example, with 3 keys the new
		// one is reported as key 4, matching its 1-based position.
		return editar(ctx, c -> c.comChave(new Cenario.Chave(
			olho.f_82479_, olho.f_82480_, olho.f_82481_,
			jogador.m_146908_(), jogador.m_146909_(), fovFinal, segundos)),
			"chave " + (cenario.camera().size() + 1) + " gravada (" + segundos + " s, FOV " + fovFinal + ")");
	}

	private static int remover(CommandContext<CommandSourceStack> ctx) {
		int n = IntegerArgumentType.getInteger(ctx, "n");
		Cenario cenario = editado(ctx);
		if (cenario == null) {
			return 0;
		}
		// `n` is 1-based and at least 1 by its argument range. For example, with 3 keys, `n`=4
		// fails here and `n`=2 removes list index 1.
		if (n > cenario.camera().size()) {
			return falha(ctx, "não há a chave " + n);
		}
		// Works on a copy because the scenario's list may be immutable, as `limpar` stores
		// `List.of()`. The copy then replaces the whole path.
		List<Cenario.Chave> restantes = new ArrayList<>(cenario.camera());
		restantes.remove(n - 1);
		return editar(ctx, c -> c.comCamera(restantes), "chave " + n + " removida");
	}

	private static int listarCamera(CommandContext<CommandSourceStack> ctx) {
		Cenario cenario = editado(ctx);
		if (cenario == null) {
			return 0;
		}
		StringBuilder sb = new StringBuilder(cenario.nome() + ": " + cenario.camera().size()
			+ " chaves, " + Math.round(cenario.duracao()) + " s");
		for (int i = 0; i < cenario.camera().size(); i++) {
			Cenario.Chave chave = cenario.camera().get(i);
			sb.append(String.format(Locale.ROOT,
				"\n %d) %.1f %.1f %.1f · yaw %.0f pitch %.0f · FOV %.0f · %.1f s",
				i + 1, chave.x(), chave.y(), chave.z(), chave.yaw(), chave.pitch(), chave.fov(),
				chave.segundos()));
		}
		return ok(ctx, sb.toString());
	}

	private static int orbita(CommandContext<CommandSourceStack> ctx) {
		float raio = FloatArgumentType.getFloat(ctx, "raio");
		float altura = FloatArgumentType.getFloat(ctx, "altura");
		float seg = FloatArgumentType.getFloat(ctx, "segundos");
		// Replaces the entire path with 8 generated keys. The orbit is built from the scenario `c`
		// given to the function, not from the player's position.
		return editar(ctx, c -> c.comCamera(EntradaConfig.orbita(c, raio, altura, seg, 8,
			EntradaConfig.atual().fovPadrao)), "órbita: 8 chaves, raio " + raio
			+ ", altura " + altura + ", " + seg + " s por volta");
	}

	private static int musica(CommandContext<CommandSourceStack> ctx) {
		String faixa = EntradaConfig.normalizarMusica(StringArgumentType.getString(ctx, "faixa").trim());
		// A null result from `normalizarMusica` means the track was rejected. An empty result is
		// accepted and clears the scenario's own music.
		if (faixa == null) {
			return falha(ctx, "só sons do DMZ (dragonminez:menu_music_*)");
		}
		return editar(ctx, c -> c.comMusica(faixa), faixa.isEmpty() ? "sem música própria" : "música: " + faixa);
	}

	private static int musicaPadrao(CommandContext<CommandSourceStack> ctx) {
		String bruto = StringArgumentType.getString(ctx, "faixa").trim();
		// The word `menu`, in any case, maps to an empty string, which the messages here treat as
		// the menu playlist.
		String faixa = "menu".equalsIgnoreCase(bruto) ? "" : EntradaConfig.normalizarMusica(bruto);
		if (faixa == null) {
			return falha(ctx, "só sons do DMZ (dragonminez:menu_music_*) ou 'menu'");
		}
		EntradaConfig.atual().musicaPadrao = faixa;
		EntradaConfig.salvar();
		return ok(ctx, faixa.isEmpty() ? "música padrão: a playlist do menu"
			: "música padrão: " + faixa + " (vale nos cenários sem música própria)");
	}

	private static int verMusicaPadrao(CommandContext<CommandSourceStack> ctx) {
		String faixa = EntradaConfig.atual().musicaPadrao;
		return ok(ctx, "música padrão: " + (faixa.isEmpty() ? "a playlist do menu" : faixa)
			+ " (a da entrega: dragonminez:menu_music_1)");
	}

	private static int previsualizar(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer jogador = ctx.getSource().m_81375_();
		Cenario cenario = editado(ctx);
		if (cenario == null) {
			return 0;
		}
		if (cenario.camera().isEmpty()) {
			return falha(ctx, "caminho vazio: camera adicionar / orbita");
		}
		int raioVisao = jogador.f_8924_.m_6846_().m_11312_();
		// Checks for the same dimension and a Chebyshev distance of at most 2 chunks. For example,
		// player x=100 gives chunk 6 and stage x=140 gives chunk 8, a gap of 2, so the player
		// counts as near. The arithmetic shift after `floor` keeps negative coordinates in the
		// right chunk.
		boolean perto = cenario.dimensao().equals(jogador.m_9236_().m_46472_().m_135782_().toString())
			&& Math.max(
				Math.abs(((int) Math.floor(jogador.m_20185_()) >> 4) - ((int) Math.floor(cenario.x()) >> 4)),
				Math.abs(((int) Math.floor(jogador.m_20189_()) >> 4) - ((int) Math.floor(cenario.z()) >> 4))) <= 2;
		// The preview always starts; `perto` only adds a hint to the reply.
		EntradaService.previsualizar(jogador, cenario);
		return ok(ctx, "tocando o caminho de '" + cenario.nome() + "'"
			+ (perto ? "" : " (fique perto do palco: longe dele os chunks do caminho não chegam; raio "
				+ raioVisao + ")"));
	}

	private static int testar(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer jogador = ctx.getSource().m_81375_();
		if (!EntradaService.disponivel()) {
			return falha(ctx, "sem cenário ativo (cenario usar <nome>) ou Entrada desligada");
		}
		// A false result covers two cases, a player already in the Entrada or a missing scenario
		// dimension, so the message names both.
		return EntradaService.testar(jogador)
			? ok(ctx, "a Entrada como jogador novo (nada é gravado; no fim, volta para cá)")
			: falha(ctx, "já está na Entrada, ou a dimensão do cenário não existe");
	}

	private static int chave(CommandContext<CommandSourceStack> ctx, boolean ligar) {
		// Only sets and saves the flag; enabling it with no active scenario is allowed and merely
		// noted in the reply.
		EntradaConfig.atual().ligada = ligar;
		EntradaConfig.salvar();
		return ok(ctx, "Entrada " + (ligar ? "ligada" : "desligada")
			+ (ligar && !EntradaService.disponivel() ? " (mas sem cenário ativo)" : ""));
	}

	private static int recarregar(CommandContext<CommandSourceStack> ctx) {
		List<String> avisos = EntradaConfig.recarregar();
		// Forgets every edit target, so after a reload each player resolves again through the
		// fallback in `editado`.
		EDITANDO.clear();
		// The config is reloaded even when warnings exist, but the command then reports failure
		// with result 0.
		return avisos.isEmpty()
			? ok(ctx, "entrada.json relido: " + EntradaConfig.atual().cenarios.size() + " cenários")
			: falha(ctx, "relido com avisos:\n " + String.join("\n ", avisos));
	}

	/** O último cenário do jogador; senão o primeiro ativo; senão o primeiro que houver. */
	private static Cenario editado(CommandContext<CommandSourceStack> ctx) {
		EntradaConfig cfg = EntradaConfig.atual();
		// Reuses a remembered name only while it still exists in `cenarios`. Otherwise it takes
		// the first existing name from `ativos`, then the first key of `cenarios`, each in that
		// collection's iteration order.
		String nome = ctx.getSource().m_81373_() instanceof ServerPlayer jogador
			? EDITANDO.get(jogador.m_20148_()) : null;
		if (nome == null || !cfg.cenarios.containsKey(nome)) {
			nome = cfg.ativos.stream().filter(cfg.cenarios::containsKey).findFirst()
				.orElse(cfg.cenarios.keySet().stream().findFirst().orElse(null));
		}
		if (nome == null) {
			// Sends the error itself, so callers only return 0 when they get null.
			falha(ctx, "nenhum cenário: cenario criar <nome>");
			return null;
		}
		return cfg.cenarios.get(nome);
	}

	private static int editar(CommandContext<CommandSourceStack> ctx,
				  UnaryOperator<Cenario> funcao, String feito) {
		Cenario cenario = editado(ctx);
		if (cenario == null) {
			return 0;
		}
		// `funcao` builds a new scenario from the current one. Nothing is stored until validation
		// passes, so a rejected edit leaves the config untouched.
		Cenario novo = funcao.apply(cenario);
		List<String> erros = EntradaConfig.erros(novo);
		if (!erros.isEmpty()) {
			return falha(ctx, String.join("; ", erros));
		}
		// Stored under the new scenario's own name, which replaces the old entry when the name is
		// unchanged. The edit target in `EDITANDO` is not touched.
		EntradaConfig.atual().cenarios.put(novo.nome(), novo);
		EntradaConfig.salvar();
		// Avisa das chaves além do view-distance do servidor.
		int raioVisao = ctx.getSource().m_81377_().m_6846_().m_11312_();
		// `foraDoRaio` receives the server view distance, while the warning below reports that
		// distance minus 2 chunks. For example, a view distance of 10 is reported as 8.
		List<Integer> fora = EntradaConfig.foraDoRaio(novo, raioVisao);
		ok(ctx, novo.nome() + ": " + feito);
		if (!fora.isEmpty()) {
			falha(ctx, "AVISO: as chaves " + fora + " passam do raio de visão do servidor menos 2 chunks ("
				+ (raioVisao - 2) + "): ali o cenário chega sem terreno. Aproxime do palco"
				+ " ou aumente o view-distance.");
		}
		// Always 1 once stored, because the out-of-range warning is advisory and its 0 is ignored.
		return 1;
	}

	private static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
		// Success replies are prefixed and shown in gold.
		ctx.getSource().m_288197_(() -> Component.m_237113_("[Entrada] " + msg).m_130940_(ChatFormatting.GOLD), false);
		return 1;
	}

	private static int falha(CommandContext<CommandSourceStack> ctx, String msg) {
		// Failure replies go through the source's error channel with the same prefix and return 0
		// as the command result.
		ctx.getSource().m_81352_(Component.m_237113_("[Entrada] " + msg));
		return 0;
	}
}
