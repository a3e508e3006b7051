/*
 * Implements the `/dmzsaga navio` admin commands (permission level 2) that install, move or remove
 * the ship anchor, reload its JSON config, inspect or reset a player's found spheres, and run a
 * readiness check. Changing commands copy the current `NavioSagaConfig`, edit the copy and write
 * it back with `gravar`. `instalar` can also relocate the NPCs through `NavioNpcs`. Install and
 * reload both end by running `conferir`. That check walks config problems, anchor, dimension,
 * world points, NPCs, the sphere mission, tracker, stages and the room's sky, then sums the
 * pending items in `fim`.
 */
package com.dragonminez.champions.sagasuper.navio;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.ceusala.servidor.CeuSalaConfig;
import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagasuper.itens.ItensDeCena;
import com.dragonminez.champions.sagasuper.npcs.NavioNpcs;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * {@code /dmzsaga navio ...} — instalar, ancora, remover, conferir, recarregar
 * e ver/zerar esferas. Exigem nível de permissão 2. Sem âncora, o conferir
 * só avisa o que falta em vez de estourar erro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NavioComandos {

	private NavioComandos() {
	}

	private static final Logger LOG = LogUtils.getLogger();

	@SubscribeEvent
	public static void registrar(RegisterCommandsEvent event) {
		// Builds the tree `dmzsaga navio <instalar|ancora> x y z`, `remover`, `conferir`,
		// `recarregar` and `esferas <jogador> <ver|zerar>`; the permission check on the root
		// covers every branch.
		event.getDispatcher().register(Commands.m_82127_("dmzsaga")
				.requires(stack -> stack.m_6761_(2))
				.then(Commands.m_82127_("navio")
						.then(Commands.m_82127_("instalar").then(xyz(true)))
						.then(Commands.m_82127_("ancora").then(xyz(false)))
						.then(Commands.m_82127_("remover").executes(NavioComandos::remover))
						.then(Commands.m_82127_("conferir").executes(NavioComandos::conferir))
						.then(Commands.m_82127_("recarregar").executes(NavioComandos::recarregar))
						.then(Commands.m_82127_("esferas")
								.then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
										.then(Commands.m_82127_("ver").executes(c -> esferas(c, false)))
										.then(Commands.m_82127_("zerar").executes(c -> esferas(c, true)))))));
	}

	/**
	 * {@code <x> <y> <z>} da âncora do navio. Com {@code comNpcs}, também leva
	 * os NPCs do lugar 'terra' para os pontos do navio.
	 */
	private static ArgumentBuilder<CommandSourceStack, ?> xyz(boolean comNpcs) {
		// The same x/y/z chain serves both `instalar` (comNpcs true) and `ancora` (false). Only y
		// is bounded, to -64..320; x and z accept any int.
		return Commands.m_82129_("x", IntegerArgumentType.integer())
				.then(Commands.m_82129_("y", IntegerArgumentType.integer(-64, 320))
						.then(Commands.m_82129_("z", IntegerArgumentType.integer())
								.executes(c -> instalar(c, comNpcs))));
	}

	/**
	 * Every report line goes through here as success feedback to the command source, so even
	 * warnings and pending items appear as normal output.
	 */
	private static void ok(CommandSourceStack s, String msg) {
		s.m_288197_(() -> Component.m_237113_(msg), false);
	}

	/**
	 * Maps an NPC id to its configured point under key "npc." + id as {x, y, z, yaw}. For example,
	 * id "abc" reads point "npc.abc", and an id with no point yields null.
	 */
	static Function<String, double[]> pontoNpc(NavioSagaConfig cfg) {
		return id -> {
			var p = cfg.ponto("npc." + id);
			return p == null ? null : new double[]{p.x(), p.y(), p.z(), p.yaw()};
		};
	}

	/**
	 * Returns 1 on success and 0 on any exception. The readiness count from `conferir` is not
	 * passed on.
	 */
	private static int instalar(CommandContext<CommandSourceStack> ctx, boolean comNpcs) {
		CommandSourceStack s = ctx.getSource();
		try {
			double x = IntegerArgumentType.getInteger(ctx, "x");
			double y = IntegerArgumentType.getInteger(ctx, "y");
			double z = IntegerArgumentType.getInteger(ctx, "z");
			double[] ancora = {x, y, z};
			// The dimension comes from the level the command runs in, not from an argument, so the
			// command must be run in the ship's dimension.
			String dim = s.m_81372_().m_46472_().m_135782_().toString();
			String quem = s.m_81368_();

			// Edits a copy of the live config, so nothing changes until `gravar` writes the whole
			// edited copy.
			NavioSagaConfig cfg = NavioSagaConfig.copia(NavioSagaConfig.get());
			cfg.ativo = true;
			cfg.ancora = ancora;
			cfg.dimensao = dim;
			cfg.instaladoPor = quem;
			cfg.instaladoEm = System.currentTimeMillis();
			NavioSagaConfig.gravar(cfg);

			ok(s, "[T7] ancora do navio: " + (int) x + " " + (int) y + " " + (int) z + " em " + dim
					+ " (navio_saga.json gravado; o anterior ficou em .antes)");
			// Only a warning: the anchor is saved even when y differs from 44.
			if (y != 44) {
				ok(s, "[T7] ATENCAO: o navio foi feito para Y 44 (linha d'agua em 62). Confira se a colagem foi mesmo em Y " + (int) y + ".");
			}
			if (comNpcs) {
				// Uses the anchor just saved and `pontoNpc(cfg)` from the same copy, so NPC
				// targets match the new anchor.
				NavioNpcs.Montagem m = NavioNpcs.instalar(s.m_81377_(), dim, ancora,
						NavioMarcadores.chavesNpc(), pontoNpc(cfg), quem);
				ok(s, "[T7] NPCs do lugar 'terra' nos pontos do navio: " + m.lugar().npcs.size()
						+ " (" + m.movidos() + " movidos, " + m.novos() + " novos"
						+ (m.mantidos() > 0 ? ", " + m.mantidos() + " mantidos onde estavam" : "") + "). "
						+ "beerus_npcs.json gravado (anterior em .antes).");
			}
			// Runs the full check right after installing so the operator sees what is still
			// missing.
			conferir(ctx);
			return 1;
		} catch (Exception e) {
			s.m_81352_(Component.m_237113_("Falhou: " + e.getMessage()));
			LOG.warn("[T7-NAVIO] instalar falhou", e);
			return 0;
		}
	}

	/**
	 * Clears the anchor and also turns off `usarAncoraDaS1`, so no anchor remains from either
	 * source; NPCs are left where they are.
	 */
	private static int remover(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack s = ctx.getSource();
		try {
			NavioSagaConfig cfg = NavioSagaConfig.copia(NavioSagaConfig.get());
			cfg.ancora = null;
			cfg.usarAncoraDaS1 = false;
			NavioSagaConfig.gravar(cfg);
			ok(s, "[T7] ancora tirada (e usarAncoraDaS1:false): as missoes voltam ao que eram na i16. "
					+ "Os NPCs ficam onde estao (/dmzsaga npcs remover terra os tira).");
			return 1;
		} catch (Exception e) {
			s.m_81352_(Component.m_237113_("Falhou: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * `carregar` returns an empty string on success, otherwise an error text while the previous
	 * config stays in use. The command's result is the pending count from `conferir`.
	 */
	private static int recarregar(CommandContext<CommandSourceStack> ctx) {
		String erro = NavioSagaConfig.carregar();
		CommandSourceStack s = ctx.getSource();
		ok(s, "[T7] navio_saga.json recarregado" + (erro.isEmpty() ? "" : " (PROBLEMA: " + erro + "; ficou a config anterior)"));
		return conferir(ctx);
	}

	private static int esferas(CommandContext<CommandSourceStack> ctx, boolean zerar) {
		CommandSourceStack s = ctx.getSource();
		try {
			ServerPlayer j = EntityArgument.m_91474_(ctx, "jogador");
			NavioSagaConfig cfg = NavioSagaConfig.get();
			// The mask is read before `zerar`, so the reset message still shows what the player
			// had. For example, mask 11 prints "1011" and, in `ver`, counts 3 found via
			// `bitCount`.
			int mascara = NavioEsferas.mascara(j, cfg.esferas.missao);
			if (zerar) {
				NavioEsferas.zerar(j);
				ok(s, "[T7] esferas de " + j.m_36316_().getName() + " zeradas (tinha a mascara "
						+ Integer.toBinaryString(mascara) + ").");
			} else {
				ok(s, "[T7] " + j.m_36316_().getName() + ": achadas " + Integer.bitCount(mascara)
						+ " de " + cfg.esferas.lista.size() + " (mascara "
						+ Integer.toBinaryString(mascara) + "), missao " + cfg.esferas.missao);
			}
			return 1;
		} catch (Exception e) {
			s.m_81352_(Component.m_237113_("Falhou: " + e.getMessage()));
			return 0;
		}
	}

	/** Relatório passo a passo do que falta. Devolve o nº de pendências (0 = pronto). */
	private static int conferir(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack s = ctx.getSource();
		List<String> pendencias = new ArrayList<>();
		NavioSagaConfig cfg = NavioSagaConfig.get();

		// `ultimoErro` is shown next to the active flag so a failed read is visible even though
		// the old config is in use.
		ok(s, "[T7] Navio Princesa Bulma na saga — ativo: " + cfg.ativo
				+ (NavioSagaConfig.ultimoErro().isEmpty() ? "" : " | ERRO AO LER navio_saga.json: " + NavioSagaConfig.ultimoErro()));
		for (String v : cfg.problemas()) {
			ok(s, "  config: " + v);
			// Problems starting with "aviso" are printed but not counted; every other one adds a
			// "config" pending item.
			if (!v.startsWith("aviso")) {
				pendencias.add("config");
			}
		}

		NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
		if (ancora == null) {
			ok(s, "  ancora: NENHUMA -> nada desta frente esta ligado (as missoes sao as da i16). Cole o navio e rode /dmzsaga navio instalar <x> <y> <z>.");
			// Returns early with exactly one pending item, "ancora". Config items collected above
			// are not included in that total.
			return fim(s, List.of("ancora"));
		}
		ok(s, "  ancora: " + fmt(ancora.vetor()) + " em " + ancora.dimensao() + " (de "
				+ (ancora.fonte().equals("s1") ? "lugar terra da s1, modo navio" : "navio_saga.json") + ")");

		ResourceKey<Level> chave = ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.m_135820_(ancora.dimensao()));
		// Null when the server has no level for that id; points then are not checked at all.
		ServerLevel level = s.m_81377_().m_129880_(chave);
		if (level == null) {
			ok(s, "  dimensao " + ancora.dimensao() + ": NAO EXISTE neste servidor");
			pendencias.add("dimensao");
		} else {
			// Só confere pontos em area carregada; os outros são contados à parte.
			int okPontos = 0;
			int emBranco = 0;
			List<String> problemas = new ArrayList<>();
			// Points checked: the arrival marker, the deck stage, the Shenlong marker and one
			// "npc." key per NPC marker.
			List<String> chaves = new ArrayList<>(List.of(cfg.chegada.marcador, "palco.conves", cfg.shenlong.marcador));
			for (String id : NavioMarcadores.chavesNpc()) {
				chaves.add("npc." + id);
			}
			for (String c : chaves) {
				double[] m = ancora.ponto(cfg.ponto(c));
				// A key the anchor cannot resolve is skipped without counting as ok, unloaded or
				// problem.
				if (m == null) {
					continue;
				}
				BlockPos p = BlockPos.m_274561_(m[0], m[1], m[2]);
				if (!level.m_46805_(p)) {
					emBranco++;
					continue;
				}
				// A standing point needs a block with collision right below it, plus two
				// collision-free blocks (the point and the one above). The label records which
				// condition failed.
				boolean pisavel = !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
				boolean livre = vazio(level, p) && vazio(level, p.m_7494_());
				if (pisavel && livre) {
					okPontos++;
				} else {
					problemas.add(c + (pisavel ? "(sem 2 livres)" : "(sem chao)"));
				}
			}
			// Cada esfera precisa estar num bloco livre.
			for (NavioEsferasRegras.Esfera e : NavioEsferasRegras.resolver(cfg, ancora)) {
				BlockPos p = BlockPos.m_274561_(e.x(), e.y(), e.z());
				if (!level.m_46805_(p)) {
					emBranco++;
				} else if (vazio(level, p)) {
					okPontos++;
				} else {
					problemas.add(cfg.esferas.lista.get(e.indice()).marcador + "(dentro de bloco)");
				}
			}
			ok(s, "  pontos no mundo: " + okPontos + " ok, " + problemas.size() + " com problema, "
					+ emBranco + " em area nao carregada (va ate o navio e rode de novo)"
					+ (problemas.isEmpty() ? "" : ": " + String.join(", ", problemas)));
			if (!problemas.isEmpty()) {
				pendencias.add("pontos");
			}
			// If no point was checked and none was unloaded, nothing resolved at all, and that
			// also counts as pending. This check only applies when no point had a problem, so
			// "pontos" is counted once.
			if (okPontos == 0 && emBranco == 0 && problemas.isEmpty()) {
				pendencias.add("pontos");
			}
		}

		// NPCs do navio, no lugar 'terra' da s1.
		List<String> npcFora = NavioNpcs.foraDoLugar(NpcsSagaConfig.get(), ancora.dimensao(), ancora.vetor(),
				NavioMarcadores.chavesNpc(), pontoNpc(cfg));
		// Shows in-place NPCs as total marker keys minus those reported out of place; for example,
		// 6 keys with 2 out gives "4/6".
		ok(s, "  NPCs do navio (lugar terra da s1): " + (NavioMarcadores.chavesNpc().size() - npcFora.size()) + "/"
				+ NavioMarcadores.chavesNpc().size()
				+ (npcFora.isEmpty() ? " no lugar" : " -> FORA DO LUGAR: " + String.join(", ", npcFora)
				+ " (rode /dmzsaga navio instalar ... de novo)"));
		if (!npcFora.isEmpty()) {
			pendencias.add("npcs");
		}

		// Looked up before the enabled check, but only used when spheres are on.
		Quest missao = QuestRegistry.getQuest(cfg.esferas.missao);
		if (!cfg.esferas.ativo) {
			ok(s, "  Esferas: DESLIGADAS (esferas.ativo:false) -> a missao conta a mochila (i16)");
		} else if (missao == null) {
			ok(s, "  Esferas: a missao " + cfg.esferas.missao + " nao esta carregada");
			pendencias.add("missao21");
		} else {
			List<NavioEsferasRegras.Esfera> noLugar = NavioEsferasRegras.resolver(cfg, ancora);
			int existem = noLugar.size();
			StringBuilder objs = new StringBuilder();
			boolean pede = false;
			for (int i = 0; i < missao.getObjectives().size(); i++) {
				var obj = missao.getObjectives().get(i);
				if (obj instanceof ItemObjective io) {
					int pedido = io.getRequired();
					// Compares each item objective with the spheres resolved for that objective
					// index. For example, "obj0 pede 7 / esferas 5" sets `pede`, because 5 < 7.
					int ha = NavioEsferasRegras.existem(noLugar, i);
					objs.append(" obj").append(i).append(" pede ").append(pedido)
							.append(" / esferas ").append(ha);
					if (ha < pedido) {
						pede = true;
					}
				}
			}
			ok(s, "  Esferas (" + cfg.esferas.missao + "): " + existem + " no lugar;" + objs
					+ (cfg.esferas.contarSoAsAchadas
					? (pede ? " -> NAO FECHA: conta a mochila ate corrigir a lista" : " -> conta as ACHADAS")
					: " -> conta a mochila (contarSoAsAchadas:false)")
					+ " | desenho " + ItensDeCena.desenhoEsferas(cfg.esferas.desenho)
					+ (cfg.esferas.darItem ? " | da " + ItensDeCena.itemEsferaId(cfg.esferas.item) : ""));
			// A shortfall counts as pending only when the mission counts found spheres; otherwise
			// it falls back to the backpack and is just reported.
			if (pede && cfg.esferas.contarSoAsAchadas) {
				pendencias.add("esferas");
			}
		}

		ok(s, "  rastreador: chegada " + (cfg.chegada.ativo
				? cfg.chegada.missoes + " -> " + cfg.chegada.marcador : "DESLIGADA")
				+ " | convidados " + (cfg.npcs.guiar ? cfg.npcs.missoes.size() + " missoes" : "DESLIGADO")
				+ " | Shenlong " + (cfg.shenlong.ativo ? cfg.shenlong.missoes + " -> " + cfg.shenlong.marcador : "DESLIGADO"));
		// Missing arrival missions are printed as warnings only and never become pending items.
		for (String m : cfg.chegada.missoes) {
			if (QuestRegistry.getQuest(m) == null) {
				ok(s, "    aviso: " + m + " nao esta carregada");
			}
		}

		// Palcos: precisam do bloco ligado aqui, dos palcos do saga_motor.json
		// e do bloco "palcos" em cada luta.
		boolean motor = SagaMotorConfig.palcos();
		for (String luta : cfg.palcos.lutas) {
			BossFightDef batalha = BossFightDefs.porId(luta);
			// A fight counts as stage-ready only if it exists, has extras and those extras contain
			// a "palcos" entry.
			boolean aqui = batalha != null && batalha.extras != null && batalha.extras.has("palcos");
			ok(s, "  palcos " + luta + ": " + (!cfg.palcos.ativo
					? "DESLIGADO aqui (palcos.ativo:false) -> o rel de hoje"
					: !motor
							? "saga_motor.json palcos:false -> nenhuma troca de palco"
							: !aqui
									? "a luta nao tem o bloco palcos (sobreposicao antiga?)"
									: "usa palco.conves/palco.ceu do navio quando a luta comeca a ate "
									+ (int) cfg.palcos.raioMax + " blocos do navio"));
			// Pending only when both local and engine stages are on but the fight lacks that
			// entry; disabled cases are just reported.
			if (cfg.palcos.ativo && motor && !aqui) {
				pendencias.add("palcos");
			}
		}

		// Confere se a sala do navio tem um visual de céu conhecido em ceu_salas.json.
		String visual = SalasApi.sala("navio_princesa_bulma")
				.map(d -> d.visual).orElse(null);
		boolean temCeu = visual != null && CeuSalaConfig.get().perfil(visual) != null;
		ok(s, "  sala navio_princesa_bulma (V3): " + (visual == null
				? "nao esta no catalogo de salas"
				: visual.isEmpty()
					? "SEM CEU (visual vazio): ponha \"visual\": \"entardecer\" na sala do salas.json (v15-NAVIO-NA-SAGA.md)"
					: "visual '" + visual + "' " + (temCeu ? "ok" : "DESCONHECIDO no ceu_salas.json")));
		if (visual != null && (visual.isEmpty() || !temCeu)) {
			pendencias.add("ceu");
		}

		// Printed every time and never counted, since it cannot be checked from here.
		ok(s, "  lembrete (nao da para conferir daqui): missao 26 precisa de build allow "
				+ "no circulo do ritual se a regiao do navio tiver WorldGuard (COLAR.md da t1, secao 6)");
		return fim(s, pendencias);
	}

	/**
	 * A position counts as free when its block state has no collision shape, not only when it
	 * holds air.
	 */
	private static boolean vazio(net.minecraft.world.level.Level level, BlockPos p) {
		var estado = level.m_8055_(p);
		return estado.m_60812_(level, p).m_83281_();
	}

	/**
	 * The returned count becomes the command result, so 0 means ready.
	 */
	private static int fim(CommandSourceStack s, List<String> pendencias) {
		ok(s, "[T7] TOTAL: " + pendencias.size() + " pendencia(s)"
				+ (pendencias.isEmpty() ? " (pronto)" : ": " + String.join(", ", pendencias)));
		return pendencias.size();
	}

	/**
	 * Floors each coordinate before printing; {-3.5, 64.0, 10.9} prints "-4 64 10".
	 */
	private static String fmt(double[] v) {
		return (long) Math.floor(v[0]) + " " + (long) Math.floor(v[1]) + " " + (long) Math.floor(v[2]);
	}
}
