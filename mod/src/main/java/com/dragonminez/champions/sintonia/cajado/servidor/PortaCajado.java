package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.CajadoPortas;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A ponte de {@link CajadoPortas.Cajado} até o cajado: traduz os pedidos recebidos em ações de
 * {@link CajadoServico} e em leituras do progresso do jogador. Não tem regra própria.
 */
public final class PortaCajado implements CajadoPortas.Cajado {

    /**
     * A single shared instance; the constructor is private.
     */
    private PortaCajado() {}

    public static final PortaCajado INSTANCIA = new PortaCajado();

    /** {@code N.M}: vira o exercício {@code N_M}, ou nível e rodada. */
    private static final Pattern DOIS = Pattern.compile("([1-9])\\.([1-9])");

    /** Exame: o nível ({@code 1..3}) e depois as opções {@code .capricho} e {@code .checkpoint}, nessa ordem. */
    private static final Pattern EXAME = Pattern.compile("([1-3])(\\.capricho)?(\\.checkpoint)?");

    // --- A leitura do pedido: pura, separada da ação ---

    /**
     * Um pedido lido: o tipo de sessão, o exercício, o nível, a rodada e as opções de capricho e checkpoint.
     */
    record Pedido(MaquinaCajado.Tipo tipo, String exercicio, int nivel, int rodada,
            boolean capricho, boolean checkpoint) {
    }

    /**
     * Lê o pedido sem agir. {@code null} se não casar nada (tipo desconhecido, id inválido).
     */
    static Pedido ler(int tipo, String id) {
        // A null id becomes empty, which no pattern matches, so the result is null.
        String bruto = id == null ? "" : id.trim();
        switch (tipo) {
            case 4 -> {
                Matcher dois = DOIS.matcher(bruto);
                // Only digits 1 to 9 are accepted: "2.3" becomes exercise "2_3". It is kept only
                // if CajadoIds.base accepts it.
                String exercicio = dois.matches() ? dois.group(1) + "_" + dois.group(2) : "";
                return CajadoIds.base(exercicio) ? new Pedido(MaquinaCajado.Tipo.EXERCICIO, exercicio, 0, 0, false, false) : null;
            }
            case 5 -> {
                Matcher e = EXAME.matcher(bruto);
                // The options must come in this order: "2.capricho.checkpoint" matches, but
                // "2.checkpoint.capricho" does not.
                return e.matches() ? new Pedido(MaquinaCajado.Tipo.EXAME, "", e.group(1).charAt(0) - '0', 0,
                        e.group(2) != null, e.group(3) != null) : null;
            }
            case 6 -> {
                Matcher dois = DOIS.matcher(bruto);
                if (!dois.matches()) return null;
                int nivel = dois.group(1).charAt(0) - '0';
                int rodada = dois.group(2).charAt(0) - '0';
                // The pattern allows digits up to 9, but level and round are limited to 3, so
                // "4.1" and "1.5" give null.
                return nivel <= 3 && rodada <= 3
                        ? new Pedido(MaquinaCajado.Tipo.RODADA, "", nivel, rodada, false, false)
                        : null;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Lê o pedido e, se válido, inicia a sessão no cajado; uma recusa é mostrada ao jogador.
     */
    static void receber(ServerPlayer player, int tipo, String id) {
        Pedido pedido = ler(tipo, id);
        // An unreadable pedido or a missing player does nothing and shows no message.
        if (player == null || pedido == null) return;
        String codigo = CajadoServico.iniciar(player, pedido.tipo(), pedido.exercicio(), pedido.nivel(), pedido.rodada(), pedido.capricho(), pedido.checkpoint());
        responder(player, codigo, CajadoTela.recusa(player, pedido.tipo(), pedido.exercicio(), pedido.nivel(), pedido.capricho(), codigo));
    }

    /**
     * Mostra a recusa ao jogador e atualiza a tela, se houve recusa.
     *
     * @return {@code true} se o código está vazio (sem recusa).
     */
    static boolean responder(ServerPlayer player, String disponivel, Component informe) {
        // An empty code means the session started. Only a non-empty code shows the refusal and
        // resends the screen.
        if (disponivel.isEmpty()) return true;
        player.m_5661_(informe, true);
        CajadoTela.enviar(player);
        return false;
    }

    // --- As capacidades (CajadoPortas.Cajado), cada uma uma leitura do estado/serviço do cajado ---

    @Override
    public boolean ativo() {
        return CajadoConfig.ligado();
    }

    @Override
    public String estadoJson(ServerPlayer player) {
        return CajadoTela.estado(player).toString();
    }

    private static SintoniaEstado estado(ServerPlayer player) {
        return SintoniaServico.estado(CajadoServico.dados(player));
    }

    private static RacaDivina raca(ServerPlayer player) {
        StatsData dados = CajadoServico.dados(player);
        return dados == null ? null : DivinoFormas.racaDe(dados);
    }

    @Override
    public int nivel(ServerPlayer player) {
        RacaDivina raca = raca(player);
        // Without a divine race the level is 0.
        return raca == null ? 0 : CajadoProgresso.nivel(estado(player), raca);
    }

    @Override
    public String nota(ServerPlayer player, int nivel) {
        RacaDivina raca = raca(player);
        NotaExame nota = raca == null ? null : CajadoProgresso.notaExame(estado(player), raca, nivel);
        // Without a race or a grade for that level the answer is an empty string.
        return nota == null ? "" : nota.id;
    }

    @Override
    public boolean exercicioFeito(ServerPlayer player, String id) {
        RacaDivina raca = raca(player);
        return raca != null && CajadoProgresso.exercicioFeito(estado(player), raca, id);
    }

    @Override
    public String iniciar(ServerPlayer player, String id) {
        // Ids 'demo_*' iniciam uma demonstração; os outros, um exercício.
        return CajadoServico.iniciar(player, id.startsWith("demo_") ? MaquinaCajado.Tipo.DEMONSTRACAO : MaquinaCajado.Tipo.EXERCICIO, id, 0, 0, false, false);
    }

    @Override
    public String iniciarExame(ServerPlayer player, int nivel, boolean capricho) {
        return CajadoServico.iniciar(player, MaquinaCajado.Tipo.EXAME, "", nivel, 0, capricho, false);
    }

    @Override
    public String treinoDeRodada(ServerPlayer player, int nivel, int rodada) {
        return CajadoServico.iniciar(player, MaquinaCajado.Tipo.RODADA, "", nivel, rodada, false, false);
    }

    @Override
    public boolean parar(ServerPlayer player) {
        return CajadoServico.parar(player);
    }

    @Override
    public String relatorioJson(ServerPlayer player) {
        JsonObject relatorio = CajadoServico.RELATORIO.get(player.m_20148_());
        // An empty string means there is no report for this player.
        return relatorio == null ? "" : relatorio.toString();
    }

    // --- Capricho da semana ---

    /** O servidor em curso; {@code null} se não houver. */
    private static MinecraftServer servidor() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    @Override
    public String caprichoDaSemana() {
        Capricho c = CaprichoSemana.daSemana(servidor());
        return c == null ? "" : c.id();
    }

    @Override
    public String definirCapricho(String id) {
        Capricho c = Capricho.porId(id);
        // The id is checked before the cajado's on/off state.
        if (c == null) return "id_invalido";
        if (!CajadoConfig.ligado()) return "cajado_desligado"; // sem cajado não mexe no capricho
        CaprichoSemana caprichos = CaprichoSemana.de(servidor());
        if (caprichos == null) return "cajado_indisponivel";
        long agora = CajadoServico.agora();
        CaprichoSemana.daSemana(servidor()); // garante o sorteio da semana antes de forçar
        caprichos.forcar(agora, c);
        CaprichoSemana.avisar(servidor(), c, agora);
        return "";
    }

    @Override
    public String conceder(ServerPlayer player, int nivel, NotaExame nota, String motivo) {
        StatsData dados = CajadoServico.dados(player);
        SintoniaEstado estado = SintoniaServico.estado(dados);
        // Grants need a created character, a divine race and form II, checked in that order. Each
        // failure returns its own code.
        if (estado == null || !dados.getStatus().isHasCreatedCharacter()) return "sem_personagem";
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null) return "sem_raca";
        if (!CajadoServico.temForma(dados, raca)) return "sem_forma_ii";
        // Os exames abaixo do nível pedido recebem a nota mínima; só sobe o que melhora a nota atual.
        for (int m = 1; m <= nivel; m++) {
            NotaExame atual = CajadoProgresso.notaExame(estado, raca, m);
            // Example: granting level 3 gives levels 1 and 2 PETISCO only where they have no grade
            // or a worse one. Level 3 gets the given grade only if it beats the current one.
            NotaExame creditada = m == nivel ? nota : NotaExame.PETISCO;
            if (atual == null || creditada.melhorQue(atual)) {
                int berco = CajadoProgresso.nivel(estado, raca); // nível antes da concessão
                CajadoProgresso.conceder(estado, raca, m, creditada);
                CajadoPremios.premiarExame(player, dados, estado, raca, m, creditada, berco, false);
            }
        }
        // The log records the grant even when no level improved.
        LogUtils.getLogger().info("[sf10 cajado] conceder {} exame {} {} ({})", player.m_36316_().getName(), nivel, nota.id, motivo);
        CajadoTela.enviar(player);
        SintoniaServico.enviarEstado(player, true);
        return "";
    }

    @Override
    public String definirExercicioJson(String id, String ex, String jogo, boolean salvar) {
        if (RacaDivina.porId(id) == null || ex == null || !CajadoIds.ID_EXERCICIO.matcher(ex).matches()) return "id_invalido";
        // The value is limited to 8192 characters; null is refused.
        if (jogo == null || jogo.length() > 8192) return "valor_invalido";
        // Stored under "exercicios.<race id>.<exercise id>".
        return CajadoConfig.definir("exercicios." + id + "." + ex, jogo, salvar);
    }

    @Override
    public String valor(String ref) {
        return CajadoConfig.valor(ref);
    }

    @Override
    public String definirValor(String ref, String jogo, boolean salvar) {
        return CajadoConfig.definir(ref, jogo, salvar);
    }

    @Override
    public String recarregar() {
        String r = CajadoConfig.recarregar();
        MinecraftServer sv = servidor();
        // Every online player's screen is resent whatever the reload returned.
        if (sv != null) for (ServerPlayer q : sv.m_6846_().m_11314_()) CajadoTela.enviar(q); // atualiza a tela de cada um
        return r;
    }
}
