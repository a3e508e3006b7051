package com.dragonminez.champions.ultimates.divinas.familias.api;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.EmBreve;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.servidor.UltimatesDivinasEventos;
import com.dragonminez.champions.ultimates.divinas.familias.servidor.UltimatesDivinasServidor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** API das Ultimates Divinas: devolve valores simples e guarda o último erro em ultimoErro(). */
public final class ChampionsUltimatesDivinasApi {
    private ChampionsUltimatesDivinasApi() {
    }

    /** Último erro; vazio quando a última chamada deu certo. */
    private static volatile String ultimoErro = "";

    public static String ultimoErro() { return ultimoErro; }

    /** ids de todas as Ultimates Divinas, separados por vírgula. */
    public static String ids() {
        List<String> lista = new ArrayList<>();
        for (UltimatesDivinas.Ultimate u : UltimatesDivinas.todas()) lista.add(u.no());
        return ok(String.join(",", lista));
    }

    /** só as normais, separadas por vírgula. */
    public static String normais() {
        List<String> lista = new ArrayList<>();
        for (UltimatesDivinas.Ultimate u : UltimatesDivinas.normais()) lista.add(u.no());
        return ok(String.join(",", lista));
    }

    /** ids das que têm cena, separados por vírgula. */
    public static String comCena() {
        List<String> lista = new ArrayList<>();
        for (CenaDivina c : CenasDivinas.todas()) lista.add(c.definicao().id());
        return ok(String.join(",", lista));
    }

    /** true se id é Ultimate Divina da árvore divina. */
    public static boolean divina(String id) {
        // The id is passed without trimming or lowercasing, unlike tecnica, conceder and tem.
        return ok(UltimatesDivinas.daArvoreDivina(id));
    }

    /** família conhecida ou "" + erro. */
    public static String familia(String id) {
        // Only the membership check can fail; the family is then read with the id as given.
        if (ConfigUltimatesDivinas.no(id) == null) return erro("não é Ultimate Divina: " + id, "");
        return ok(ConfigUltimatesDivinas.get().familia(id));
    }

    /** id da técnica; "" se não existe. */
    public static String tecnica(String id) {
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(norm(id));
        return u == null ? erro("não é Ultimate Divina: " + id, "") : ok(u.tecnica());
    }

    public static boolean ligada() { return ok(ConfigUltimatesDivinas.get().ligada()); }

    public static boolean ativa(String id) { return ok(ConfigUltimatesDivinas.get().ativa(id)); }

    public static boolean pvpAtivo(String id) { return ok(ConfigUltimatesDivinas.get().pvpAtivo(id)); }

    public static double ato(boolean modoCena) { return ok(ConfigUltimatesDivinas.get().ato(modoCena)); }

    public static double choque(boolean modoCena) { return ok(ConfigUltimatesDivinas.get().choque(modoCena)); }

    /** lê qualquer caminho da config; "" + erro se não existe. */
    public static String valor(String caminho) {
        String texto = ConfigUltimatesDivinas.valor(caminho);
        return texto.isEmpty() ? erro("caminho não existe: " + caminho, "") : ok(texto);
    }

    /** grava um valor da config; salvar=true também grava na pasta. Avisa a árvore divina. */
    public static boolean definirValor(String caminho, String valor, boolean salvar) {
        // servidor() has already put the reason in ultimoErro.
        if (servidor() == null) return false;
        String erro = ConfigUltimatesDivinas.definirValor(caminho, valor);
        if (!erro.isEmpty()) return erro(erro, false);
        if (salvar) {
            String erroSalvar = ConfigUltimatesDivinas.salvar(UltimatesDivinasEventos.pasta());
            // At this point the new value is already live in memory and only writing to the folder
            // failed. The tree is still notified, then false is returned.
            if (!erroSalvar.isEmpty()) {
                avisarArvore();
                return erro("aplicado só na memória: " + erroSalvar, false);
            }
        }
        avisarArvore();
        return ok(true);
    }

    private static void avisarArvore() {
        // Tree notification failures, including a missing or incompatible class, are swallowed so
        // the config change still reports its own result.
        try {
            ArvoreDivinaServico.ultimatesMudaram();
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }

    /** ids das "em breve", separados por vírgula. */
    public static String emBreve() {
        // Does not touch ultimoErro, so an earlier error survives this call.
        return String.join(",", EmBreve.todas());
    }

    /** recarrega a config; "" ok ou mensagem de erro. */
    public static String recarregar() {
        // With no usable server, the reason set by servidor() is returned, so the caller still
        // gets a non-empty message.
        if (servidor() == null) return ultimoErro;
        String erro = ConfigUltimatesDivinas.carregar(UltimatesDivinasEventos.pasta());
        // The load result is stored as is, so "" clears the error. The tree is notified even when
        // loading failed.
        ultimoErro = erro;
        avisarArvore();
        return erro;
    }

    /** concede a técnica de graça pela árvore de ultimates, com origem "divino". */
    public static boolean conceder(String jogador, String id) {
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(norm(id));
        if (u == null) return erro("não é Ultimate Divina: " + id, false);
        // On refusal the tree API's own last error is copied into ultimoErro.
        return ChampionsUltimateTreeApi.grantFree(jogador, u.tecnica(), "divino")
                ? ok(true) : erro(ChampionsUltimateTreeApi.lastError(), false);
    }

    /** true se o jogador tem a técnica na árvore. */
    public static boolean tem(String jogador, String id) {
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(norm(id));
        // Returns false both for an unknown id and for a technique not owned. An unknown id leaves
        // ultimoErro untouched.
        return u != null && ok(ChampionsUltimateTreeApi.owns(jogador, u.tecnica()));
    }

    /** motivo de não poder usar ("desligada", "forma2", "forma") ou "" quando pode. */
    public static String podeUsar(String jogador, String id) {
        ServerPlayer p = jogador(jogador);
        // The reason returned here is the lookup error, such as "jogador offline: x", never one of
        // the short codes below.
        if (p == null) return ultimoErro;
        String no = ConfigUltimatesDivinas.no(id);
        if (no == null || !ConfigUltimatesDivinas.get().ativa(no)) return ok("desligada");
        // exigeFormaII is checked first and, when set, decides alone; exigeForma is then never
        // consulted.
        if (ConfigUltimatesDivinas.get().sim(no, false, "exigeFormaII", false))
            return ok(UltimatesDivinasServidor.formaII(p) ? "" : "forma2");
        // exigeForma defaults to true only for nodes that are not normal ultimates, so normal ones
        // need no form unless the config says so.
        boolean exigeForma = ConfigUltimatesDivinas.get().sim(no, false, "exigeForma",
                UltimatesDivinas.normal(no) == null);
        if (exigeForma && !UltimatesDivinasServidor.emFormaDivina(p)) return ok("forma");
        return ok("");
    }

    /** true se o jogador está na forma II. */
    public static boolean formaII(String jogador) {
        ServerPlayer p = jogador(jogador);
        return p != null && ok(UltimatesDivinasServidor.formaII(p));
    }

    /** registra o aperto do jogador na cena atual. */
    public static boolean apertarAto(String jogador) {
        ServerPlayer p = jogador(jogador);
        return p != null && ok(ChampionsCinematicService
                .apertoNaCena(p, System.currentTimeMillis()));
    }

    /** resumo do estado da config e das cenas. */
    public static String estado() {
        ConfigUltimatesDivinas.Valores v = ConfigUltimatesDivinas.get();
        // ato and choque show the value for modoCena=false, then for true.
        return ok("ligada=" + v.ligada() + " ato=" + v.ato(false) + "/" + v.ato(true)
                + " choque=" + v.choque(false) + "/" + v.choque(true) + " " + v.choqueMs + "ms"
                + " cenas=" + CenasDivinas.todas().size()
                + " contexto=" + UltimatesDivinasServidor.contextoInstalado()
                + (ConfigUltimatesDivinas.ultimoErro().isEmpty() ? "" : " ERRO=" + ConfigUltimatesDivinas.ultimoErro()));
    }

    private static String norm(String id) {
        // null becomes "" so lookups miss instead of throwing; " Calmaria_Ultimate " becomes
        // "calmaria_ultimate".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static MinecraftServer servidor() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) {
            ultimoErro = "servidor parado";
            return null;
        }
        // Calls made off the server thread are refused here. Every method that needs the server or
        // a player then returns its empty value, with "fora da thread do servidor" in ultimoErro.
        if (!s.m_18695_()) {
            ultimoErro = "fora da thread do servidor";
            return null;
        }
        return s;
    }

    /** acha o jogador online por UUID ou por nome. */
    private static ServerPlayer jogador(String jogador) {
        MinecraftServer s = servidor();
        if (s == null) return null;
        if (jogador == null || jogador.isBlank()) {
            ultimoErro = "jogador vazio";
            return null;
        }
        String nome = jogador.trim();
        ServerPlayer p = null;
        try {
            // A UUID string is tried first. Any other text makes UUID.fromString throw and falls
            // through to the name lookup.
            p = s.m_6846_().m_11259_(UUID.fromString(nome));
        } catch (IllegalArgumentException ignorada) {
        }
        if (p == null) p = s.m_6846_().m_11255_(nome);
        if (p == null) ultimoErro = "jogador offline: " + nome;
        return p;
    }

    /** sucesso limpa o erro. */
    private static <T> T ok(T valor) {
        ultimoErro = "";
        return valor;
    }

    /** guarda a mensagem de erro e devolve o valor vazio. */
    private static <T> T erro(String mensagem, T vazio) {
        // A null message is stored as "", so ultimoErro() never returns null.
        ultimoErro = mensagem == null ? "" : mensagem;
        return vazio;
    }
}
