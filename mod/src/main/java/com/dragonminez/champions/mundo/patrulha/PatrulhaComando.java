/*
 * Registers the operator-only command tree admmundo patrulha when Forge fires
 * RegisterCommandsEvent, and hands each branch to the Patrulha classes that own config, rifts,
 * accounts and payments. Most branches that change state write a record through auditar, and every
 * branch ends in ok, which returns 1, or falha, which returns 0. Point commands edit
 * PatrulhaConfig.get().pontos in place and call PatrulhaConfig.salvar so the change persists.
 * pontos and conferir turn that list into chat text. simular runs an offline economy loop over
 * FendaCiclo with a seeded Random and never touches live rifts.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Comandos admin da Patrulha: /admmundo patrulha ... Só há dispatch, auditoria
 *  (MundoArquivos) e mensagens; a lógica fica nas classes da Patrulha. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PatrulhaComando {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PatrulhaComando() {}

    /**
     * The requires predicate sits on the root admmundo node, so it gates every subcommand below it
     * at once.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        // Each then nests a literal or argument node, and executes attaches the handler. Handlers
        // read an argument back by the exact name given to its node, so renaming a node means
        // renaming every getString or getInteger call that reads it.
        e.getDispatcher().register(Commands.m_82127_("admmundo").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("patrulha")

                .then(Commands.m_82127_("status").executes(c -> ok(c, PatrulhaServico.status())))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // carregar returns null on success and the error text otherwise. The audit on
                    // the next line is written whether or not the reload failed.
                    String err = PatrulhaConfig.carregar(FMLPaths.CONFIGDIR.get());
                    auditar(c, "recarregar", "");
                    return err == null ? ok(c, "config da Patrulha recarregada") : falha(c, err);
                }))

                // Pontos onde as fendas podem abrir.
                .then(Commands.m_82127_("ponto")
                        .then(Commands.m_82127_("listar").executes(c -> ok(c, pontos())))
                        .then(Commands.m_82127_("conferir")
                                .executes(c -> ok(c, conferir(c.getSource().m_81377_()))))
                        .then(Commands.m_82127_("padrao").executes(c -> {
                            // Completa os pontos de fábrica que faltam na lista.
                            int n = PatrulhaPontosPadrao.completar(PatrulhaConfig.get());
                            // Saving and auditing happen only when at least one point was added,
                            // so a repeat run with nothing missing neither rewrites the file nor
                            // logs anything.
                            if (n > 0) { PatrulhaConfig.salvar(); auditar(c, "ponto_padrao", String.valueOf(n)); }
                            return ok(c, n > 0 ? n + " ponto(s) de fábrica adicionado(s) (/admmundo patrulha ponto listar)"
                                    : "os pontos de fábrica já estão todos na lista");
                        }))
                        .then(Commands.m_82127_("remover")
                                .then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> {
                                    // The id is compared exactly as typed, without the lowercasing
                                    // that adicionarPonto applies when storing. An uppercase id
                                    // here therefore matches nothing.
                                    String id = StringArgumentType.getString(c, "id");
                                    // removeIf drops every entry with that id, not just the first.
                                    // The file is saved only when something was actually removed.
                                    boolean r = PatrulhaConfig.get().pontos.removeIf(p -> p.id.equals(id));
                                    if (r) { PatrulhaConfig.salvar(); auditar(c, "ponto_remover", id); }
                                    return ok(c, r ? "ponto " + id + " removido" : "ponto desconhecido"); })))
                        .then(Commands.m_82127_("adicionar")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("nome", StringArgumentType.greedyString())
                                                .executes(PatrulhaComando::adicionarPonto)))))

                // Diretor: abrir agora e forçar fases.
                .then(Commands.m_82127_("abrir")
                        .then(Commands.m_82129_("classe", StringArgumentType.word())
                                .executes(c -> abrir(c, null, null))
                                .then(Commands.m_82129_("modelo", StringArgumentType.word())
                                        .executes(c -> abrir(c, StringArgumentType.getString(c, "modelo"), null))
                                        .then(Commands.m_82129_("ponto", StringArgumentType.word())
                                                .executes(c -> abrir(c, StringArgumentType.getString(c, "modelo"),
                                                        StringArgumentType.getString(c, "ponto")))))))
                .then(Commands.m_82127_("fase")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("fase", StringArgumentType.word()).executes(c -> {
                                    // Whatever text forcarFase returns is shown through ok. A
                                    // refusal therefore reaches the admin as normal feedback and
                                    // the command still counts as a success.
                                    String r = PatrulhaDiretor.forcarFase(c.getSource().m_81377_(),
                                            StringArgumentType.getString(c, "id"),
                                            StringArgumentType.getString(c, "fase"), System.currentTimeMillis());
                                    // The audit records the id and phase as typed, after the call
                                    // has already run.
                                    auditar(c, "fase", StringArgumentType.getString(c, "id") + " "
                                            + StringArgumentType.getString(c, "fase"));
                                    return ok(c, r); }))))
                .then(Commands.m_82127_("concluir")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> {
                            // The audit is written before concluir runs, so the record exists even
                            // if the call throws.
                            auditar(c, "concluir", StringArgumentType.getString(c, "id"));
                            return ok(c, PatrulhaDiretor.concluir(c.getSource().m_81377_(),
                                    StringArgumentType.getString(c, "id"), System.currentTimeMillis())); })))
                // Chefe: resultado manual.
                .then(Commands.m_82127_("chefe")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("resultado", StringArgumentType.word()).executes(c -> {
                                    // Any value other than exactly vencer counts as a loss. For
                                    // example, perder and Vencer both give v = false.
                                    boolean v = "vencer".equals(StringArgumentType.getString(c, "resultado"));
                                    auditar(c, "chefe", StringArgumentType.getString(c, "id") + " " + v);
                                    return ok(c, PatrulhaDiretor.chefeAdmin(c.getSource().m_81377_(),
                                            StringArgumentType.getString(c, "id"), v, System.currentTimeMillis())); }))))
                .then(Commands.m_82127_("encerrar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("motivo", StringArgumentType.greedyString()).executes(c -> {
                                    // motivo is a greedy string, so it takes the rest of the line,
                                    // spaces included. It must stay the last argument of this
                                    // branch.
                                    auditar(c, "encerrar", StringArgumentType.getString(c, "id") + " "
                                            + StringArgumentType.getString(c, "motivo"));
                                    return ok(c, PatrulhaDiretor.encerrarAdmin(c.getSource().m_81377_(),
                                            StringArgumentType.getString(c, "id"),
                                            StringArgumentType.getString(c, "motivo"))); }))))

                // Jogador: estado + adulterações (mérito/compra) + pagamento.
                .then(Commands.m_82127_("jogador")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(c -> {
                            // Builds the same state JSON the service produces for the player. It
                            // then removes the loja field and adds the account, serialised by Gson
                            // reflection, under conta.
                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                            JsonObject o = PatrulhaServico.estado(p, System.currentTimeMillis());
                            o.remove("loja");
                            o.add("conta", new GsonBuilder().create()
                                    .toJsonTree(PatrulhaContas.conta(p.m_20148_())));
                            // The raw JSON is sent as a single chat line with no formatting.
                            return ok(c, o.toString()); })))
                .then(Commands.m_82127_("merito")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 100_000)).executes(c -> {
                                    // n is limited to 1..100000 by the argument type, so merit can
                                    // only be granted here, never taken away.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    int n = IntegerArgumentType.getInteger(c, "n");
                                    // The account is read back after the grant, so the reply shows
                                    // the new merit total and the rank computed from it.
                                    PatrulhaPagamentos.merito(c.getSource().m_81377_(), p.m_20148_(), p, n);
                                    auditar(c, "merito", p.m_36316_().getName() + " +" + n);
                                    return ok(c, p.m_36316_().getName() + ": mérito "
                                            + PatrulhaContas.conta(p.m_20148_()).merito
                                            + " (" + PatrulhaContas.patenteDe(p.m_20148_()) + ")"); }))))
                .then(Commands.m_82127_("ir")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    // An empty return means the trip went ahead; any other text is
                                    // the refusal reason. The audit writes foi for the empty case
                                    // so the log line is never blank.
                                    String m = PatrulhaIr.ir(p, StringArgumentType.getString(c, "id"), System.currentTimeMillis());
                                    auditar(c, "ir", p.m_36316_().getName() + " "
                                            + StringArgumentType.getString(c, "id") + " -> " + (m.isEmpty() ? "foi" : m));
                                    return ok(c, m.isEmpty() ? "IR: foi (rastreio ligado)" : "IR recusado: " + m
                                            + " (rastreio ligado)"); }))))
                .then(Commands.m_82127_("comprar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("item", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    // The purchase goes through the same acao path a player's own
                                    // request uses. Its outcome is then read from the msg field of
                                    // a fresh estado, with a dash shown when that field is absent.
                                    // This branch writes no audit record.
                                    PatrulhaServico.acao(p, "comprar", StringArgumentType.getString(c, "item"));
                                    JsonObject o = PatrulhaServico.estado(p, System.currentTimeMillis());
                                    return ok(c, "comprar " + StringArgumentType.getString(c, "item") + ": "
                                            + (o.has("msg") ? o.get("msg") : "-") + " | fragmentos="
                                            + o.get("fragmentos")); }))))
                .then(Commands.m_82127_("contribuir")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("objetivos", IntegerArgumentType.integer(0, 1000))
                                .then(Commands.m_82129_("dano", IntegerArgumentType.integer(0, 1000))
                                .then(Commands.m_82129_("suporte", IntegerArgumentType.integer(0, 1000))
                                .then(Commands.m_82129_("ativoSeg", IntegerArgumentType.integer(0, 36_000)).executes(c -> {
                                    // Each amount is added to what the participant already has
                                    // rather than replacing it. For example, objetivos 3 on an
                                    // existing 5 leaves 8, so repeating the command stacks.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    PatrulhaFenda f = PatrulhaDiretor.FENDAS.get(StringArgumentType.getString(c, "id"));
                                    // An unknown rift id stops the command before any participant
                                    // entry is fetched or changed.
                                    if (f == null) return falha(c, "fenda desconhecida");
                                    PatrulhaFenda.Parte pt = f.parte(p.m_20148_(), p.m_36316_().getName());
                                    pt.objetivos += IntegerArgumentType.getInteger(c, "objetivos");
                                    pt.dano += IntegerArgumentType.getInteger(c, "dano");
                                    pt.suporte += IntegerArgumentType.getInteger(c, "suporte");
                                    // Multiplying by 1000L keeps the sum in long arithmetic. The
                                    // maximum of 36000 seconds becomes 36,000,000 ms.
                                    pt.ativoMs += IntegerArgumentType.getInteger(c, "ativoSeg") * 1000L;
                                    // Membership is recomputed from the player at each call and
                                    // overwrites the stored flag.
                                    pt.patrulha = PatrulhaDiretor.membro(p);
                                    // Any support total above zero raises focos to at least 1,
                                    // while a higher existing value is kept.
                                    if (pt.suporte > 0) pt.focos = Math.max(pt.focos, 1);
                                    // marcar is called only after every field has been updated.
                                    PatrulhaDiretor.marcar();
                                    auditar(c, "contribuir", p.m_36316_().getName() + " " + f.id);
                                    return ok(c, p.m_36316_().getName() + " em " + f.id + ": obj=" + pt.objetivos
                                            + " dano=" + pt.dano + " sup=" + pt.suporte
                                            + " ativo=" + (pt.ativoMs / 1000) + "s membro=" + pt.patrulha); }))))))))
                .then(Commands.m_82127_("pagar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(c -> {
                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                            // The reply counts the pendentes left after the payment attempt, so a
                            // non-zero number means some entries are still unpaid.
                            PatrulhaPagamentos.tentarPagar(c.getSource().m_81377_(), p.m_20148_());
                            return ok(c, "pendentes de " + p.m_36316_().getName() + ": "
                                    + PatrulhaContas.conta(p.m_20148_()).pendentes.size()); })))

                // Simulação econômica: N semanas com perfis típicos de jogador; imprime a
                // distribuição de fragmentos.
                .then(Commands.m_82127_("simular")
                        .then(Commands.m_82129_("semanas", IntegerArgumentType.integer(1, 12))
                                .executes(c -> ok(c, simular(IntegerArgumentType.getInteger(c, "semanas"))))))));
    }

    /**
     * Normalises the id by lowercasing it with Locale.ROOT and replacing each character outside
     * a-z, 0-9 and _ with _. For example, Praça-1 becomes pra_a_1. The duplicate check runs on
     * this normalised form, so Ponto-A and ponto_a collide.
     */
    private static int adicionarPonto(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        String id = StringArgumentType.getString(c, "id").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        PatrulhaConfig cfg = PatrulhaConfig.get();
        if (cfg.ponto(id) != null) return falha(c, "já existe um ponto " + id);
        // O ponto vai para o chão sob o admin; recusa área de PvP, claim ou planeta de clã
        // e posições perto da borda do mundo.
        String dim = s.m_81372_().m_46472_().m_135782_().toString();
        // The source position is converted to block coordinates. chao is then asked for the ground
        // at that block's centre (+0.5 on x and z), starting from the block's y, and the result is
        // converted back to a block.
        BlockPos b = BlockPos.m_274446_(s.m_81371_());
        b = BlockPos.m_274446_(
                PatrulhaMundo.chao(s.m_81372_(), b.m_123341_() + 0.5, b.m_123343_() + 0.5, b.m_123342_()));
        // An empty reason means the spot is allowed. The reason pvp gets its own message, and any
        // other non-empty reason is reported as a claim or clan planet.
        String m = PatrulhaMundo.motivoPonto(dim, b);
        if (!m.isEmpty()) return falha(c, "recusado: " + ("pvp".equals(m)
                ? "área de PvP ativo" : "claim ou planeta de clã") + " — a Patrulha só abre em área pública");
        // The border check uses the same block-centre coordinates and the configured margin, so a
        // point inside the world but within the margin is refused too.
        if (!PatrulhaMundo.dentroBorda(s.m_81372_(), b.m_123341_() + 0.5, b.m_123343_() + 0.5,
                PatrulhaMundo.margemBorda()))
            return falha(c, "recusado: a menos de " + (int) PatrulhaMundo.margemBorda()
                    + " blocos da borda do mundo (ou fora dela)");
        PatrulhaConfig.Ponto p = new PatrulhaConfig.Ponto();
        p.id = id;
        p.nome = StringArgumentType.getString(c, "nome");
        p.dim = dim;
        // x and z are stored at the block centre and y at the block's own level. conferir relies
        // on this when it floors them back to compare blocks.
        p.x = b.m_123341_() + 0.5;
        p.y = b.m_123342_();
        p.z = b.m_123343_() + 0.5;
        // An empty or blank planet is left out of the reply text.
        p.planeta = PatrulhaMundo.corpoDe(p.dim, b);
        cfg.pontos.add(p);
        // The config is saved before the audit is written, and only after every check has passed.
        PatrulhaConfig.salvar();
        auditar(c, "ponto_adicionar", id + " " + p.dim + " " + b.m_123344_());
        return ok(c, "ponto " + id + " (" + p.nome + ") em " + p.dim + " " + b.m_123344_()
                + (p.planeta.isBlank() ? "" : " planeta " + p.planeta));
    }

    /**
     * The class must be exactly maior or menor, case included. A model is checked against the
     * config only when one was given. The point is not checked here and goes to PatrulhaDiretor as
     * typed.
     */
    private static int abrir(CommandContext<CommandSourceStack> c, String modelo, String ponto) {
        String classe = StringArgumentType.getString(c, "classe");
        if (!classe.equals("maior") && !classe.equals("menor")) return falha(c, "classe: maior | menor");
        if (modelo != null && PatrulhaConfig.get().modelo(modelo) == null)
            return falha(c, "modelos: " + modelos());
        String r = PatrulhaDiretor.abrir(c.getSource().m_81377_(), classe, modelo, ponto,
                true, System.currentTimeMillis());
        // String concatenation writes missing arguments as the text null. For example, abrir maior
        // alone logs maior null null -> followed by the result.
        auditar(c, "abrir", classe + " " + modelo + " " + ponto + " -> " + r);
        // "ok ..." = abriu; senão, o motivo.
        return r.startsWith("ok") ? ok(c, r) : falha(c, "não abriu: " + r);
    }

    /**
     * Coordinates are cast to int, which truncates toward zero rather than flooring. A stored x of
     * -10.5 therefore prints as -10.
     */
    private static String pontos() {
        StringBuilder sb = new StringBuilder("[Patrulha] pontos:");
        // The name goes through nomePonto with pt_br, and classes are appended only when the list
        // is non-empty.
        for (PatrulhaConfig.Ponto p : PatrulhaConfig.get().pontos) sb.append("\n ").append(p.id)
                .append(" \"").append(PatrulhaTextos.nomePonto("pt_br", p.nome)).append("\" ")
                .append(p.dim).append(' ').append((int) p.x).append(' ').append((int) p.y)
                .append(' ').append((int) p.z)
                .append(p.classes.isEmpty() ? "" : " " + p.classes);
        return sb.toString();
    }

    /** Confere cada ponto: se a fenda abre nele, se é realocada (e para onde) ou
     *  por que o ponto é pulado. */
    private static String conferir(MinecraftServer s) {
        StringBuilder sb = new StringBuilder("[Patrulha] conferência dos pontos (borda ")
                .append((int) PatrulhaMundo.margemBorda()).append(", raio ")
                .append(PatrulhaConfig.get().diretor.raioRealocar).append("):");
        int ruins = 0;
        for (PatrulhaConfig.Ponto p : PatrulhaConfig.get().pontos) {
            // The class chosen is menor only when classes is non-empty and lacks maior. For
            // example, an empty list gives maior, a list of just menor gives menor, and a list
            // with both gives maior.
            String classe = !p.classes.isEmpty() && !p.classes.contains("maior") ? "menor" : "maior";
            PatrulhaLocal.Lugar l = PatrulhaMundo.lugarFenda(PatrulhaMundo.nivel(s, p.dim), p, classe);
            sb.append("\n ").append(p.id).append(" (").append(classe).append(") ");
            // A point whose spot is not ok is counted, its reason is printed, and the loop moves
            // on with no coordinates shown.
            if (!l.ok()) { ruins++; sb.append("PULA: ").append(l.motivo()); continue; }
            // Stored x and z sit at block centres, so flooring them gives the configured block.
            // Any change of block in x or z is reported as a relocation, while a change in y alone
            // still counts as OK.
            if (l.x() != (int) Math.floor(p.x) || l.z() != (int) Math.floor(p.z))
                sb.append("REALOCA para ").append(l.x()).append(' ').append(l.y()).append(' ').append(l.z());
            else
                sb.append("OK em ").append(l.x()).append(' ').append(l.y()).append(' ').append(l.z());
        }
        // The closing hint is added only when at least one point would be skipped.
        if (ruins > 0) sb.append("\n").append(ruins)
                .append(" ponto(s) não abrem hoje: remova (/admmundo patrulha ponto remover <id>)"
                        + " ou crie outro no lugar certo (ponto adicionar)");
        return sb.toString();
    }

    /**
     * Lists each model as id(classe) followed by a space, which leaves a trailing space. It
     * returns an empty string when no models are configured.
     */
    private static String modelos() {
        StringBuilder sb = new StringBuilder();
        for (PatrulhaConfig.Modelo m : PatrulhaConfig.get().modelos)
            sb.append(m.id).append('(').append(m.classe).append(") ");
        return sb.toString();
    }

    /** Simulação econômica determinística (semente fixa): por semana, sorteia fendas pela
     *  cadência configurada e soma os fragmentos de cada perfil. Perfis: objetivo, dano,
     *  suporte, misto, afk, visitante. */
    static String simular(int semanas) {
        // FendaCiclo is built from the current config rules, so the simulation reflects whatever
        // values are loaded now.
        PatrulhaConfig c = PatrulhaConfig.get();
        FendaCiclo n = new FendaCiclo(c.regras());
        Random r = new Random(42);
        String[] perfis = {"objetivo", "dano", "suporte", "misto", "afk", "visitante"};
        Map<String, int[]> tot = new LinkedHashMap<>();
        // Each profile has two slots: slot 0 holds the running total, and slot 1 holds the largest
        // single-week total seen so far.
        for (String p : perfis) tot.put(p, new int[]{0, 0}); // soma, pior semana
        double intervalo = (c.diretor.intervaloMinMin + c.diretor.intervaloMaxMin) / 2.0;
        // Worked example: with a minimum of 60 and a maximum of 120, intervalo is 90 and porSemana
        // is round(10080/90) = 112. Every simulated week uses this same count.
        int porSemana = (int) Math.round(10080.0 / intervalo);
        int fendas = 0;
        for (int w = 0; w < semanas; w++) {
            Map<String, Integer> semana = new HashMap<>();
            for (int i = 0; i < porSemana; i++) {
                fendas++;
                // Rift ids restart at s0 each week. The type is MAIOR whenever the draw is below
                // chanceMaior.
                FendaCiclo.Fenda f = new FendaCiclo.Fenda("s" + i,
                        r.nextDouble() < c.diretor.chanceMaior
                                ? FendaCiclo.Tipo.MAIOR : FendaCiclo.Tipo.MENOR, "p", 0);
                // About a quarter of the rifts get eco set.
                f.eco = r.nextDouble() < 0.25;
                List<FendaCiclo.Participante> ps = new ArrayList<>();
                for (String p : perfis) {
                    // Each profile skips a rift with probability 0.45, which gives the roughly 55%
                    // participation the report states. Draws happen in a fixed order, so adding or
                    // reordering profiles changes every later draw.
                    if (r.nextDouble() < 0.45) continue; // não toca todo mundo toda fenda
                    // afk gets an active value of 30_000, against 600_000 for every other profile.
                    long at = "afk".equals(p) ? 30_000 : 600_000;
                    ps.add(switch (p) {
                        // nextInt bounds are exclusive. This gives 10–15 for objetivo, 40–59 for
                        // dano and 8–11 for suporte in their varying slots. Only visitante passes
                        // false as the last argument.
                        case "objetivo" -> new FendaCiclo.Participante(p, 10 + r.nextInt(6), 2, 2, at, true);
                        case "dano" -> new FendaCiclo.Participante(p, 2, 40 + r.nextInt(20), 0, at, true);
                        case "suporte" -> new FendaCiclo.Participante(p, 4, 3, 8 + r.nextInt(4), at, true);
                        case "misto" -> new FendaCiclo.Participante(p, 6, 15, 3, at, true);
                        case "afk" -> new FendaCiclo.Participante(p, 0, 0, 0, at, true);
                        default -> new FendaCiclo.Participante(p, 4, 8, 1, at, false); // visitante
                    });
                }
                // The running weekly totals are passed to recompensa before this rift's result is
                // merged into them.
                for (Map.Entry<String, Integer> e : n.recompensa(f, ps, semana).entrySet())
                    semana.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            for (String p : perfis) {
                // A profile that earned nothing this week counts as 0, which can still update the
                // maximum only upward.
                int v = semana.getOrDefault(p, 0);
                tot.get(p)[0] += v;
                tot.get(p)[1] = Math.max(tot.get(p)[1], v);
            }
        }
        StringBuilder sb = new StringBuilder("[Patrulha] simulação: ").append(semanas)
                .append(" semanas, ~").append(porSemana).append(" fendas/semana (")
                .append(fendas).append(" no total; cada perfil participa de ~55%). "
                        + "Fragmentos por semana (média / pior semana), teto ")
                .append(c.recompensas.tetoSemanal).append(':');
        // The average uses integer division. For example, 250 fragments over 3 weeks prints as 83.
        for (String p : perfis) sb.append("\n ").append(p).append(": ")
                .append(tot.get(p)[0] / semanas).append(" / ").append(tot.get(p)[1]);
        return sb.toString();
    }

    /**
     * Stores the value read from the command source under autor, along with the argument text. The
     * event is filed under category patrulha with an admin_ prefix.
     */
    private static void auditar(CommandContext<CommandSourceStack> c, String ev, String arg) {
        JsonObject a = new JsonObject();
        a.addProperty("autor", c.getSource().m_81368_());
        a.addProperty("arg", arg);
        MundoArquivos.auditar("patrulha", "admin_" + ev, a);
    }

    /**
     * The message is built inside a supplier. The return value of 1 is what every successful
     * branch hands back to Brigadier as the command result.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * The message is sent through m_81352_. The return value of 0 is what failing branches hand
     * back as the command result.
     */
    private static int falha(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
