package com.dragonminez.champions.treinamentomental.api;

import com.dragonminez.champions.treinamentomental.comum.TmEconomia;
import com.dragonminez.champions.treinamentomental.comum.TmEscala;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.servidor.TmCatalogo;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.dragonminez.champions.treinamentomental.servidor.TmPagamento;
import com.dragonminez.champions.treinamentomental.servidor.TmRegistros;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigEconomia;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigGeral;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ponto de integração do Treinamento Mental com outros mods e com a automação.
 *
 * <p>Os valores de TP circulam como texto inteiro.
 */
public final class ChampionsTreinamentoMentalApi {

    private ChampionsTreinamentoMentalApi() {}

    // ---- Jogador e sessão ------------------------------------------------------------------

    private static MinecraftServer servidor() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // Returns null both when no server is running and when the check on the current server
        // fails, which the editor methods below report as being off the server thread. Every
        // public method turns that null into its empty, false or -1 result instead of touching
        // state.
        return s == null || !s.m_18695_() ? null : s;
    }

    private static ServerPlayer jogador(String nome) {
        MinecraftServer s = servidor();
        // Null or blank names never reach the player lookup. Other names are trimmed first, so "
        // Goku " finds the same player as "Goku".
        if (s == null || nome == null || nome.isBlank()) return null;
        return s.m_6846_().m_11255_(nome.trim());
    }

    private static TmSessao sessao(String nome) {
        ServerPlayer p = jogador(nome);
        return p == null ? null : TmServico.sessaoDe(p.m_20148_());
    }

    public static boolean ativo(String nome) { return sessao(nome) != null; }

    /** Estado vigente da sessão do jogador em JSON; vazio sem sessão. */
    public static String estadoJson(String nome) {
        TmSessao s = sessao(nome);
        // No session gives an empty string rather than "{}", so callers must check for emptiness
        // before parsing.
        if (s == null) return "";
        JsonObject j = new JsonObject();
        j.addProperty("sessao", s.id.toString());
        j.addProperty("fase", s.fase().name());
        j.addProperty("vilao", s.vilao.id);
        j.addProperty("nivel", s.nivel);
        j.addProperty("faseVilao", s.faseId());
        j.addProperty("vidaVilao", s.fracaoVilao());
        j.addProperty("foco", s.foco.valor());
        j.addProperty("focoMedio", s.foco.media());
        j.addProperty("ticksAtivos", s.ticksAtivos);
        j.addProperty("ticksLuta", s.ticksLuta);
        // This looks the player up again by name, so its value comes from a second session lookup,
        // not from the session held here.
        j.addProperty("tpPendente", tpPendente(nome));
        j.addProperty("furia", s.furia);
        j.addProperty("desafio", s.desafio == null ? "" : s.desafio.id);
        j.addProperty("desafioFeito", s.desafioFeito);
        return j.toString();
    }

    /** TP pendente da sessão em curso, em texto inteiro; "0" sem sessão. */
    public static String tpPendente(String nome) {
        TmSessao s = sessao(nome);
        return s == null ? "0" : s.pendente().toString();
    }

    public static String catalogoJson(String nome) {
        ServerPlayer p = jogador(nome);
        return p == null ? "" : TmCatalogo.json(p);
    }

    // ---- Configuração servida ---------------------------------------------------------------

    /** Identificadores dos vilões, separados por vírgula. */
    public static String vilaoIds() {
        // Gives an empty string both without a server and when no villains are loaded.
        return servidor() == null ? "" : String.join(",", TmDados.retrato().ids());
    }

    /** Perfil de um vilão em JSON; vazio se não existir. */
    public static String vilaoJson(String id) {
        VilaoDef v = TmDados.retrato().vilao(id);
        return v == null ? "" : TmDados.GSON.toJson(v);
    }

    /** Um arquivo de configuração do treino (p.ex. `geral`). */
    public static String configJson(String arquivo) {
        // Resolved through the same lookup as dotted paths, so a file name is treated as a
        // one-segment path.
        return servidor() == null || arquivo == null ? "" : TmDados.valor(arquivo);
    }

    /** Um caminho pontilhado qualquer (p.ex. `geral.nivelPadrao`) da configuração ao vivo. */
    public static String valor(String caminho) {
        return servidor() == null ? "" : TmDados.valor(caminho);
    }

    // ---- Controle ---------------------------------------------------------------------------

    /** Inicia um treino aplicando todas as recusas do jogo. */
    public static String iniciar(String nome, String vilao, String nivel) {
        ServerPlayer p = jogador(nome);
        // Without an online player, this returns the reason key
        // treinamento_mental.motivo.indisponivel. The false flag keeps all of the game's refusals
        // in force.
        return p == null ? "treinamento_mental.motivo.indisponivel" : TmServico.iniciar(p, vilao, nivel, false);
    }

    /** Inicia um treino no modo forçado do serviço. */
    public static String iniciarForcado(String nome, String vilao, String nivel) {
        ServerPlayer p = jogador(nome);
        return p == null ? "treinamento_mental.motivo.indisponivel" : TmServico.iniciar(p, vilao, nivel, true);
    }

    /** Encerra a sessão ativa com o resultado nomeado. */
    public static boolean parar(String nome, String resultado) {
        ServerPlayer p = jogador(nome);
        return p != null && TmServico.parar(p, TmResultado.porNome(resultado));
    }

    /** Abre a tela do treino para o jogador. */
    public static boolean abrirTela(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return false;
        TmServico.abrirTela(p);
        return true;
    }

    /** Ticks restantes de recarga global; -1 sem jogador, 0 liberado. Satura em Integer.MAX_VALUE. */
    public static int recargaRestante(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return -1;
        // recargaAte is in wall-clock milliseconds. Dividing by 50 gives ticks at 20 per second,
        // so 3000 ms left is 60 ticks. Integer division truncates, so under 50 ms left reports 0.
        long falta = (TmRegistros.de(p.m_20194_()).ficha(p.m_20148_()).recargaAte
                - System.currentTimeMillis()) / 50L;
        // A deadline already past gives a negative difference, which is clamped to 0. A far-future
        // deadline is capped at Integer.MAX_VALUE instead of wrapping around in the int cast.
        return (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, falta));
    }

    public static boolean limparRecarga(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return false;
        TmRegistros r = TmRegistros.de(p.m_20194_());
        r.ficha(p.m_20148_()).recargaAte = 0L;
        r.m_77762_();
        return true;
    }

    // ---- Registros --------------------------------------------------------------------------

    /** Registros do jogador em JSON; vazio sem jogador. */
    public static String recordesJson(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return "";
        TmRegistros.Ficha f = TmRegistros.de(p.m_20194_()).ficha(p.m_20148_());
        JsonObject j = new JsonObject();
        j.addProperty("entradas", f.entradas);
        j.addProperty("hojeTicks", f.ticksHoje);
        JsonObject r = new JsonObject();
        for (var e : f.recordes.entrySet()) {
            JsonObject x = new JsonObject();
            x.addProperty("melhorTicks", e.getValue().melhorTicks);
            x.addProperty("melhorNota", e.getValue().melhorNota);
            x.addProperty("vitorias", e.getValue().vitorias);
            x.addProperty("lutas", e.getValue().lutas);
            x.addProperty("primeiraPaga", e.getValue().primeiraPaga);
            r.add(e.getKey(), x);
        }
        j.add("recordes", r);
        return j.toString();
    }

    public static boolean limparRecordes(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return false;
        TmRegistros.de(p.m_20194_()).limparRecordes(p.m_20148_());
        return true;
    }

    /**
     * Multiplicador de bônus que o tempo diário do jogador concederia HOJE, pela configuração
     * vigente. -1 sem jogador.
     */
    public static double multiplicadorDiario(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return -1.0;
        TmConfigEconomia eco = TmDados.retrato().economia();
        long hoje = TmRegistros.de(p.m_20194_()).ticksHoje(p.m_20148_(), eco.diario.fusoHorario);
        // The minute bands become ticks at 1200 per minute (20 × 60). For example, 30 minutes
        // becomes 36000 ticks. The cast truncates fractional ticks.
        return TmEconomia.multiplicadorDiario(hoje, 0L,
                (long) (eco.diario.faixa1Minutos * 1200.0), (long) (eco.diario.faixa2Minutos * 1200.0),
                eco.diario.mult1, eco.diario.mult2, eco.diario.mult3);
    }

    // ---- Alavancas de teste/evento (servidor, chamar na thread principal) ---------------------

    /** Define o foco da sessão; falso sem sessão ou com valor não finito. */
    public static boolean definirFoco(String nome, double valor) {
        TmSessao s = sessao(nome);
        // NaN and infinite values are refused here and never reach the focus.
        if (s == null || !Double.isFinite(valor)) return false;
        s.foco.definir(valor);
        return true;
    }

    /** Ajusta a vida da fase do vilão vigente à fração dada; zerá-la avança a fase. */
    public static boolean definirVidaVilao(String nome, double fracao) {
        TmSessao s = sessao(nome);
        if (s == null || s.fase() != TmFase.LUTA || !Double.isFinite(fracao)) return false;
        MenteVilaoEntity v = s.vilaoEntidade();
        if (v == null) return false;
        // The fraction is clamped to [0.0001, 1], so the target never exceeds the phase maximum or
        // reaches zero. For example, a vidaFaseMax of 2000000 at 0.25 gives 500000.
        BigDecimal alvo = s.vidaFaseMax.multiply(BigDecimal.valueOf(Math.max(0.0001, Math.min(1.0, fracao))));
        if (ChampionsExactHealthService.isManaged(v)) {
            // The floor of 1 keeps the villain alive. Emptying the phase is left to the director
            // below.
            ChampionsExactHealthService.setCurrent(v, ExactNumericPolicy.normalizeComputedDecimal(alvo).max(BigDecimal.ONE));
        } else {
            // This branch uses the unclamped fraction, and the 1.0f floor keeps the entity alive.
            v.m_21153_(Math.max(1.0f, (float) (v.m_21233_() * fracao)));
        }
        // Any fraction at or below 0.0001, including zero and negatives, advances the phase, even
        // though the health itself stays at least 1.
        if (fracao <= 0.0001) s.diretor.zerou();
        return true;
    }

    /** Força um golpe pelo diretor da sessão. */
    public static boolean forcarGolpe(String nome, String golpe) {
        TmSessao s = sessao(nome);
        return s != null && s.diretor.forcar(golpe);
    }

    /** Zera a vida da fase do vilão na hora. */
    public static boolean pularFase(String nome) {
        TmSessao s = sessao(nome);
        if (s == null || s.fase() != TmFase.LUTA) return false;
        MenteVilaoEntity v = s.vilaoEntidade();
        // A missing entity still lets the director advance the phase.
        if (v != null) v.zerou(true);
        s.diretor.zerou();
        return true;
    }

    // ---- TP virtual -------------------------------------------------------------------------

    /** Define o modelo do comando usado no pagamento de TP; nulo vira vazio. */
    public static void definirComandoTp(String modelo) {
        // The template is stored trimmed, and null becomes empty.
        TmPagamento.comandoTp = modelo == null ? "" : modelo.trim();
    }

    public static String comandoTp() { return TmPagamento.comandoTp; }

    // ---- Editor de configuração (console, automação e GUI) ---------------------------------

    /** Relê todos os JSONs; verdadeiro quando não houve falhas. */
    public static boolean recarregar() {
        // True only with a server present and no failures returned by the reload.
        return servidor() != null && TmDados.carregar().isEmpty();
    }

    /** Grava um caminho pontilhado com um JSON de escalar/lista/objeto. @return vazio ou a falha. */
    public static String definirValor(String caminho, String valorJson, boolean salvar) {
        if (servidor() == null) return "fora da thread do servidor";
        return TmDados.definirValor(caminho, valorJson, salvar);
    }

    /** Substitui um arquivo inteiro (p.ex. `geral` ou `viloes.ginyu`). */
    public static String definirConfigJson(String arquivo, String json, boolean salvar) {
        if (servidor() == null) return "fora da thread do servidor";
        return TmDados.definirArquivo(arquivo, json, salvar);
    }

    /** Substitui a ficha de um vilão. */
    public static String definirVilaoJson(String id, String json, boolean salvar) {
        // Villain files are addressed as "viloes." plus the id, so the id becomes a path segment.
        return definirConfigJson("viloes." + id, json, salvar);
    }

    /**
     * Prévia em somente leitura da escala de uma luta para o jogador, em JSON.
     */
    public static String simular(String vilao, String nivel, String nome) {
        ServerPlayer p = jogador(nome);
        TmDados.Retrato r = TmDados.retrato();
        VilaoDef v = r.vilao(vilao);
        // Only the player and the villain are checked here. The level goes straight to the lookup.
        if (p == null || v == null) return "";
        TmConfigGeral.NivelDef nd = r.geral().nivel(nivel);
        BigDecimal ref = TmJogador.referencia(p, r.geral().fatorKi);
        BigDecimal vida = TmEscala.vidaTotal(ref, nd.golpes, v.estatisticas.vida);
        BigDecimal vidaJog = TmJogador.vidaMaxima(p);
        UnaryOperator<BigDecimal> mit = TmJogador.mitigacao(p);
        BigDecimal soco = TmEscala.brutoPara(vidaJog.multiply(BigDecimal.valueOf(nd.socoPct)), mit);
        BigInteger orc = TmCatalogo.orcamento(p);
        TmConfigEconomia.Bonus b = r.economia().bonus(nivel);
        JsonObject j = new JsonObject();
        j.addProperty("vilao", v.id);
        j.addProperty("nivel", nivel);
        // Decimal values are truncated toward zero and sent as integer text, which matches how TP
        // circulates.
        j.addProperty("referenciaJogador", ref.toBigInteger().toString());
        j.addProperty("vidaTotalVilao", vida.toBigInteger().toString());
        j.addProperty("vidaJogador", vidaJog.toBigInteger().toString());
        j.addProperty("socoVilaoBruto", soco.toBigInteger().toString());
        j.addProperty("orcamentoHora", orc.toString());
        j.addProperty("tpPorMinutoFocoMedio", TmEconomia.minutosVirtuais(orc, Math.round(852.0)).toString());
        j.addProperty("tpVitoria", TmEconomia.minutosVirtuais(orc, b.vitoria).toString());
        j.addProperty("tpPrimeiraVitoria", TmEconomia.minutosVirtuais(orc, b.primeira).toString());
        // The duration is sent in minutes as a decimal number, so 36000 ticks becomes 30.0.
        j.addProperty("duracaoMaxMin", nd.duracaoMaxTicks / 1200.0);
        return j.toString();
    }
}
