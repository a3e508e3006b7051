/*
 * Registers the /ensinamentos command tree when commands are registered, and carries the handlers
 * for each branch. Player branches open the screen (optionally on a tree's tab or a master's tab),
 * try to unlock a node, or print status; op-2 branches reload config, simulate the door, adjust
 * bonus, reset, or fire a technique. Handlers read the player's current tree from
 * HerdeiroServico.posto and the account from HerdeiroDados. After a change they call
 * HerdeiroDados.marcar, reapply through HerdeiroServico.agora and push state through HerdeiroRede,
 * in that order.
 */
package com.dragonminez.champions.herdeiro;

import com.dragonminez.champions.npc.falas.FalasEnsinamentos;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ensinamentos: abrir a tela, liberar no, estado, e os comandos de admin (recarregar, simular,
 * epifania, zerar, usar).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HerdeiroComandos {

  private HerdeiroComandos() {
  }

  @SubscribeEvent
  public static void registrar(RegisterCommandsEvent event) {
    // With no argument the screen opens with no tab chosen (null tab).
    var raiz = Commands.m_82127_("ensinamentos")
        .executes(ctx -> abrir(ctx.getSource().m_81375_(), null));

    // One literal per entry of HerdeiroArvore.ARVORES, so a tree added to that list gets its own
    // tab subcommand; each lambda captures its own loop value.
    for (String arvore : HerdeiroArvore.ARVORES) {
      raiz.then(Commands.m_82127_(arvore)
          .executes(ctx -> abrir(ctx.getSource().m_81375_(), arvore)));
    }

    raiz.then(Commands.m_82127_("liberar")
        .then(Commands.m_82129_("no", StringArgumentType.word())
            .suggests((ctx, builder) -> {
              // Any exception while building suggestions, such as a source that is not a player,
              // is swallowed, so the client gets whatever was suggested so far instead of an
              // error.
              try {
                String arvore = HerdeiroServico.posto(ctx.getSource().m_81375_());
                // nos follows the via switch, so extra nodes are only suggested while it is on.
                for (HerdeiroArvore.No n : HerdeiroArvore.nos(arvore)) {
                  builder.suggest(n.id());
                }
              } catch (Exception ignored) {
              }
              return builder.buildFuture();
            })
            .executes(ctx -> liberar(ctx.getSource().m_81375_(),
                StringArgumentType.getString(ctx, "no")))));

    raiz.then(Commands.m_82127_("estado")
        .executes(ctx -> estado(ctx.getSource(), ctx.getSource().m_81375_())));

    // Abre a tela pela aba do mestre indicado.
    raiz.then(Commands.m_82127_("mestre")
        .then(Commands.m_82129_("npc", StringArgumentType.word())
            .suggests((ctx, builder) -> {
              builder.suggest("beerus");
              builder.suggest("whis");
              return builder.buildFuture();
            })
            .executes(ctx -> abrirPeloMestre(ctx.getSource().m_81375_(),
                StringArgumentType.getString(ctx, "npc")))));

    // Recarrega a config, procura a porta de novo e reaplica em todos os jogadores online. Op-2.
    raiz.then(Commands.m_82127_("recarregar")
        .requires(src -> src.m_6761_(2))
        .executes(ctx -> {
          HerdeiroConfig.carregar();
          HerdeiroPorta.procurar();
          // Reloading alone changes no player; each online player is reapplied so the new config
          // and door take effect at once.
          for (ServerPlayer jogador : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            HerdeiroServico.agora(jogador);
          }
          // Reports how many errors the reload left in HerdeiroConfig.erros().
          ctx.getSource().m_288197_(
              () -> Component.m_237110_("ensinamentos.srv.recarregado", HerdeiroConfig.erros().size()),
              true);
          return 1;
        }));

    // Simula a porta para um jogador, se a config permitir. Op-2.
    raiz.then(Commands.m_82127_("simular")
        .requires(src -> src.m_6761_(2))
        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
            .then(Commands.m_82129_("arvore", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                  for (String arvore : HerdeiroArvore.ARVORES) builder.suggest(arvore);
                  builder.suggest("nada");
                  return builder.buildFuture();
                })
                .executes(ctx -> {
                  // Checked before any argument is read, so a disabled simulation never touches
                  // the door state.
                  if (!HerdeiroConfig.get().simulacaoAdmin) {
                    ctx.getSource().m_81352_(Component.m_237115_("ensinamentos.srv.simulacao_desligada"));
                    return 0;
                  }
                  ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
                  // "nada" or any unknown style normalizes to "", which simulates no tree and is
                  // shown as "-".
                  String arvore = HerdeiroArvore.normalizar(StringArgumentType.getString(ctx, "arvore"));
                  HerdeiroPorta.Simulado anterior = HerdeiroPorta.simulado(jogador.m_20148_());
                  // Re-simulating the same tree keeps its start time; switching restarts it now,
                  // while ordens carry over either way. Example: anjo since T with 3 ordens, then
                  // simular criacao gives (criacao, now, 3).
                  long desdeMs = anterior != null && anterior.arvore().equals(arvore)
                      ? anterior.desdeMs() : System.currentTimeMillis();
                  int ordens = anterior == null ? 0 : anterior.ordens();
                  HerdeiroPorta.simular(jogador.m_20148_(), arvore, desdeMs, ordens);
                  // Reapplied right away so the simulated tree is used without waiting.
                  HerdeiroServico.agora(jogador);
                  ctx.getSource().m_288197_(
                      () -> Component.m_237110_("ensinamentos.srv.simulado",
                          jogador.m_36316_().getName(), arvore.isEmpty() ? "-" : arvore),
                      true);
                  return 1;
                }))));

    // Soma n ao bonus da arvore do posto do jogador, limitado a -999..999. Op-2.
    raiz.then(Commands.m_82127_("epifania")
        .requires(src -> src.m_6761_(2))
        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
            .then(Commands.m_82129_("n", IntegerArgumentType.integer(-99, 99))
                .executes(ctx -> {
                  ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
                  // Each call adds -99..99; the clamp below keeps the total in -999..999, e.g.
                  // bonus 950 plus 99 gives 999.
                  int dias = IntegerArgumentType.getInteger(ctx, "n");
                  HerdeiroDados.Conta conta = HerdeiroDados.existente(jogador.m_20148_());
                  String arvore = HerdeiroServico.posto(jogador);
                  // Only the tree of the current posto is changed; no account, or no entry for
                  // that tree, is refused as not an heir.
                  HerdeiroDados.Arvore a = conta == null ? null : conta.arvore(arvore);
                  if (a == null) {
                    ctx.getSource().m_81352_(Component.m_237110_("ensinamentos.srv.nao_herdeiro",
                        jogador.m_36316_().getName()));
                    return 0;
                  }
                  a.bonus = Math.max(-999, Math.min(999, a.bonus + dias));
                  HerdeiroDados.marcar();
                  HerdeiroRede.mandarEstado(jogador, false);
                  ctx.getSource().m_288197_(() -> Component.m_237110_("ensinamentos.srv.epifania_dada",
                      jogador.m_36316_().getName(), dias,
                      HerdeiroDados.disponivel(a, HerdeiroConfig.get().economia)), true);
                  return 1;
                }))));

    // Zera a conta, retira todas as tecnicas e reenvia o estado. Op-2.
    raiz.then(Commands.m_82127_("zerar")
        .requires(src -> src.m_6761_(2))
        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
            .executes(ctx -> {
              ServerPlayer jogador = EntityArgument.m_91474_(ctx, "jogador");
              // Data is zeroed before techniques are removed and state is recomputed, so the state
              // sent last reflects the empty account.
              HerdeiroDados.zerar(jogador.m_20148_());
              HerdeiroServico.retirarTodas(jogador, true);
              HerdeiroServico.agora(jogador);
              HerdeiroRede.mandarEstado(jogador, false);
              ctx.getSource().m_288197_(
                  () -> Component.m_237110_("ensinamentos.srv.zerado", jogador.m_36316_().getName()), true);
              return 1;
            })));

    // Usa a tecnica de um no e, se deu certo, aplica a recarga. Op-2.
    raiz.then(Commands.m_82127_("usar")
        .requires(src -> src.m_6761_(2))
        .then(Commands.m_82129_("no", StringArgumentType.word())
            .suggests((ctx, builder) -> {
              // tecnica() is true for every type but PASSIVA, so root and apex nodes are offered
              // too.
              for (HerdeiroArvore.No n : HerdeiroArvore.todos()) {
                if (n.tecnica()) builder.suggest(n.id());
              }
              return builder.buildFuture();
            })
            .executes(ctx -> {
              ServerPlayer jogador = ctx.getSource().m_81375_();
              String noId = StringArgumentType.getString(ctx, "no");
              // usar answers "ok" or a reason code; a reason goes to avisar, while success
              // computes the cooldown from HerdeiroRegrasCombate.recarga and applies it.
              String motivo = HerdeiroServico.usar(jogador, noId);
              if (!"ok".equals(motivo)) {
                HerdeiroServico.avisar(jogador, noId, motivo);
              } else {
                double recargaDmz = HerdeiroRegrasCombate.recarga(noId, HerdeiroConfig.get());
                HerdeiroServico.recargaDmz(jogador, noId, recargaDmz, true);
              }
              return "ok".equals(motivo) ? 1 : 0;
            })));

    event.getDispatcher().register(raiz);
  }

  private static int abrir(ServerPlayer jogador, String abas) {
    // With the feature off the player gets the standard message and the command fails with 0.
    if (!HerdeiroConfig.ativo()) {
      jogador.m_5661_(Component.m_237115_("ensinamentos.srv.desligado"), false);
      return 0;
    }
    // The built state is sent only to this player, with the chosen tab or null.
    HerdeiroRede.paraSi(jogador, HerdeiroRede.estado(jogador, abas, true, abas));
    return 1;
  }

  /** Abre a tela na aba do mestre; mestre desconhecido abre a tela sem aba escolhida. */
  static int abrirPeloMestre(ServerPlayer jogador, String npcId) {
    // An unknown master yields null and falls back to a plain open, which still shows the standard
    // off message if disabled.
    String arvore = FalasEnsinamentos.arvoreDoMestre(npcId);
    if (arvore == null) return abrir(jogador, null);
    // Only when off and the voice is on does the god refuse; off with the voice off falls through
    // to abrir and its standard message.
    if (!HerdeiroConfig.ativo() && FalasEnsinamentos.vozLigada()) {
      // Desligado: a recusa vem na voz do deus da arvore.
      String deus = FalasEnsinamentos.deusDaArvore(arvore);
      jogador.m_5661_(falaDoMestre(deus, FalasEnsinamentos.chaveMestre(deus, "desligado")), false);
      return 0;
    }
    return abrir(jogador, arvore);
  }

  /** Fala servida no chat com o rotulo do deus. */
  static Component falaDoMestre(String deus, String chaveFala) {
    // "bills" gets light purple, every other god aqua; the name is bold, the line italic, and the
    // whole message gray.
    ChatFormatting cor = "bills".equals(deus)
        ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA;
    return Component.m_237110_("falasdeuses.formato",
        Component.m_237115_(FalasEnsinamentos.chaveNome(deus)).m_130944_(cor, ChatFormatting.BOLD),
        Component.m_237115_(chaveFala).m_130940_(ChatFormatting.ITALIC))
        .m_130940_(ChatFormatting.GRAY);
  }

  /**
   * Tenta liberar um no. Avaliacao toda no servidor, nada de confiar nos dados do cliente. Recusa
   * responde na voz do deus quando ligada, senao com a mensagem padrao.
   */
  static int liberar(ServerPlayer jogador, String noId) {
    if (!HerdeiroConfig.ativo()) {
      jogador.m_5661_(Component.m_237115_("ensinamentos.srv.desligado"), false);
      return 0;
    }
    // no returns null for unknown ids and for extras while the via is off; the owning tree then
    // falls back to the posto, and podeLiberar decides the refusal.
    HerdeiroArvore.No no = HerdeiroArvore.no(noId);
    String source = HerdeiroServico.posto(jogador);
    HerdeiroDados.Conta conta = HerdeiroDados.existente(jogador.m_20148_());
    String dono = no == null ? source : no.arvore();
    HerdeiroDados.Arvore arvore = conta == null ? null : conta.arvore(dono);
    HerdeiroRegras.Pode pode = HerdeiroDados.podeLiberar(source, dono, arvore, noId, HerdeiroConfig.get());
    if (pode != HerdeiroRegras.Pode.OK) {
      // Estado atual, reenviado depois da recusa.
      HerdeiroEvento espelho = HerdeiroRede.estado(jogador, null, false, null);
      // A null voice key falls back to the key "ensinamentos.srv.pode." plus the lowercased Pode
      // name, which receives the node name and apiceDias.
      String fala = FalasEnsinamentos.vozLigada() ? FalasEnsinamentos.chaveRecusa(noId, pode.name()) : null;
      if (fala != null) {
        jogador.m_5661_(falaDoMestre(FalasEnsinamentos.deusDoNo(noId), fala), false);
      } else {
        jogador.m_5661_(Component.m_237110_(
            "ensinamentos.srv.pode." + pode.name().toLowerCase(Locale.ROOT),
            Component.m_237115_("ensinamentos.no." + noId),
            HerdeiroNumeros.fmt(HerdeiroConfig.get().economia.apiceDias)), true);
      }
      HerdeiroRede.paraSi(jogador, espelho);
      return 0;
    }
    // The value returned by liberar is reported as xp in the network event and both chat lines;
    // data is marked, reapplied and the new state sent before the chat lines.
    int xp = HerdeiroDados.liberar(arvore, noId);
    HerdeiroDados.marcar();
    HerdeiroServico.agora(jogador);
    HerdeiroRede.mandarLiberou(jogador, noId, xp);
    HerdeiroRede.mandarEstado(jogador, false);
    jogador.m_5661_(Component.m_237110_("ensinamentos.srv.liberou",
        Component.m_237115_("ensinamentos.no." + noId), xp,
        HerdeiroDados.disponivel(arvore, HerdeiroConfig.get().economia)), false);
    // The voice line depends on both the node and that xp value.
    String fala = FalasEnsinamentos.vozLigada() ? FalasEnsinamentos.chaveAprende(noId, xp) : null;
    if (fala != null) {
      jogador.m_5661_(falaDoMestre(FalasEnsinamentos.deusDoNo(noId), fala), false);
    }
    return 1;
  }

  private static int estado(CommandSourceStack origem, ServerPlayer jogador) {
    HerdeiroConfig.Valores cfg = HerdeiroConfig.get();
    String posto = HerdeiroServico.posto(jogador);
    // Empty posto prints "-"; door availability and the active flag print "ok" or "-".
    origem.m_288197_(() -> Component.m_237110_("ensinamentos.srv.estado.posto",
        posto.isEmpty() ? "-" : posto, HerdeiroPorta.disponivel() ? "ok" : "-",
        HerdeiroConfig.ativo() ? "ok" : "-"), false);
    HerdeiroDados.Conta conta = HerdeiroDados.existente(jogador.m_20148_());
    // With no account only the posto line is printed.
    if (conta == null) return 1;
    for (Map.Entry<String, HerdeiroDados.Arvore> ent : conta.arvores.entrySet()) {
      HerdeiroDados.Arvore a = ent.getValue();
      // Only crowned trees are listed; trees other than the posto get the sleeping marker.
      if (!a.s.coroado) continue;
      // Days are ms divided by 86,400,000, floored to tenths: 100,000,000 ms is 1.157 days and
      // prints 1.1.
      int[] nosAbertos = HerdeiroDados.progresso(ent.getKey(), a);
      // Dias no posto, truncados em uma casa decimal.
      origem.m_288197_(() -> Component.m_237110_("ensinamentos.srv.estado.arvore",
          Component.m_237115_("ensinamentos.arvore." + ent.getKey()),
          nosAbertos[0], nosAbertos[1],
          HerdeiroDados.disponivel(a, cfg.economia), HerdeiroDados.ganhas(a, cfg.economia),
          HerdeiroNumeros.fmt(Math.floor(a.s.msNoPosto / 86_400_000.0 * 10.0) / 10.0),
          ent.getKey().equals(posto) ? "" : Component.m_237115_("ensinamentos.srv.estado.dorme")), false);
    }
    return 1;
  }
}
