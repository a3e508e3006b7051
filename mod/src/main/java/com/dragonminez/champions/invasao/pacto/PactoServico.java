package com.dragonminez.champions.invasao.pacto;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ZonaPublica;
import com.dragonminez.champions.bosses.luta.ZonaServico;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoMusica;
import com.dragonminez.champions.invasao.InvasaoOuvinte;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * O Pacto de uma sala de invasão: jogadores se aliam por gesto (convite e aceite), aliados
 * levantam uns aos outros e somam um extra ao peso do sorteio; quem segura o gesto sobre um aliado
 * trai (rouba parte da parte dele e fica Marcado); quem bate em alguém muito mais fraco fica
 * Marcado por covardia; executar um Marcado paga vingança (ao traído) ou justiça (aos demais).
 * Valores nas seções "pacto", "traicao" e "caido" da config da sala.
 */
public final class PactoServico implements InvasaoOuvinte {

    public static final PactoServico INSTANCIA = new PactoServico();

    private static final String CHAVE = "pacto";

    /** Convite pendente de → para, com prazo. */
    record Convite(UUID de, UUID para, long ateMs) { }

    /** Gesto segurado sobre um aliado, para trair. */
    record Segurando(UUID alvo, long desdeMs, long ultimoMs) { }

    /** Estado do pacto de uma sala. */
    static final class Estado {
        /** A zona pública da sala (caído e execução). */
        ZonaPublica zona;
        /** Jogador → id do grupo. */
        final Map<UUID, Integer> grupo = new HashMap<>();
        int proximoGrupo = 1;
        /** Convites por convidado. */
        final Map<UUID, Convite> convites = new HashMap<>();
        /** Traidor → gesto segurado. */
        final Map<UUID, Segurando> segurando = new HashMap<>();
        /** Execuções em curso por executor. */
        final Map<UUID, ExecucaoPacto.Tentativa> execucoes = new HashMap<>();
        /** Marcados (traição ou covardia) → quem ele traiu (ou null). */
        final Map<UUID, UUID> marcados = new HashMap<>();
        /** "a|b" → último pacto desfeito entre os dois (ms). */
        final Map<String, Long> ultimoPar = new HashMap<>();
        /** Quem saiu por vontade própria → até quando os ex-aliados ficam protegidos dele. */
        final Map<UUID, Long> saiu = new HashMap<>();
        final Map<UUID, Set<UUID>> exAliados = new HashMap<>();
        /** "quem|caido" → último levantar pago (ms). */
        final Map<String, Long> levantarPar = new HashMap<>();
    }

    private PactoServico() { }

    /** O estado do pacto da sala. */
    static Estado de(InvasaoSala s) {
        return s.dado(CHAVE, Estado::new);
    }

    private static String par(UUID a, UUID b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    // ---------- consultas ----------

    /** Os dois estão no mesmo pacto. */
    public static boolean aliados(InvasaoSala s, UUID a, UUID b) {
        if (s == null || a == null || b == null || a.equals(b)) return false;
        Estado e = s.dadoSe(CHAVE);
        if (e == null) return false;
        Integer ga = e.grupo.get(a);
        return ga != null && ga.equals(e.grupo.get(b));
    }

    /** Está Marcado (traição ou covardia). */
    public static boolean marcado(InvasaoSala s, UUID u) {
        Estado e = s == null ? null : s.dadoSe(CHAVE);
        return e != null && u != null && e.marcados.containsKey(u);
    }

    private static List<UUID> aliadosDe(Estado e, UUID u) {
        List<UUID> l = new ArrayList<>();
        Integer g = e.grupo.get(u);
        if (g == null) return l;
        for (var en : e.grupo.entrySet()) {
            if (g.equals(en.getValue()) && !en.getKey().equals(u)) l.add(en.getKey());
        }
        return l;
    }

    /** Nomes dos aliados do jogador na sala dele. */
    public static List<String> membros(ServerPlayer p) {
        List<String> l = new ArrayList<>();
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        if (s == null) return l;
        for (UUID u : aliadosDe(de(s), p.m_20148_())) l.add(s.nome(u));
        return l;
    }

    /** Peso extra no sorteio: uma fração da parte de cada aliado, com teto sobre a própria parte. */
    static double pesoExtra(InvasaoSala s, UUID u) {
        Estado e = s.dadoSe(CHAVE);
        if (e == null || e.marcados.containsKey(u)) return 0.0;
        double frac = s.num("pacto", "parteAliado", 0.10);
        double soma = 0.0;
        for (UUID a : aliadosDe(e, u)) soma += s.parteDe(a) * frac;
        return Math.min(soma, s.parteDe(u) * s.num("pacto", "parteTeto", 0.30));
    }

    // ---------- pacto ----------

    private static ServerPlayer jogador(InvasaoSala s, UUID u) {
        return u == null ? null : s.nivel().m_7654_().m_6846_().m_11259_(u);
    }

    private static UUID alvo(JsonObject j) {
        try {
            return j != null && j.has("alvo") ? UUID.fromString(j.get("alvo").getAsString()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void diz(ServerPlayer p, Component c) {
        if (p != null) p.m_213846_(c);
    }

    /** Gesto sobre um jogador: aceita o convite dele ou convida. */
    static void gesto(ServerPlayer p, JsonObject j) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        UUID u = alvo(j);
        if (s == null || u == null || !s.naZona(p)) return;
        ServerPlayer o = jogador(s, u);
        if (o == null || o == p || !s.naZona(o)) return;
        double alcance = s.num("pacto", "alcance", 6.0);
        if (p.m_20280_(o) > alcance * alcance) return;
        Estado e = de(s);
        if (e.marcados.containsKey(p.m_20148_()) || e.marcados.containsKey(u) || aliados(s, p.m_20148_(), u)) return;
        long agora = s.agoraMs();
        Convite dele = e.convites.get(p.m_20148_());
        if (dele != null && dele.de().equals(u) && agora <= dele.ateMs()) {
            aceitar(s, e, p, o);
            return;
        }
        Long antes = e.ultimoPar.get(par(p.m_20148_(), u));
        if (antes != null && agora - antes < (long) (s.num("pacto", "intervaloParS", 30.0) * 1000.0)) {
            diz(p, Component.m_237115_("invasao.pacto.espera").m_130940_(ChatFormatting.GRAY));
            return;
        }
        e.convites.put(u, new Convite(p.m_20148_(), u, agora + (long) (s.num("pacto", "aceitarS", 10.0) * 1000.0)));
        diz(o, Component.m_237110_("invasao.pacto.convite", p.m_36316_().getName()).m_130940_(ChatFormatting.AQUA));
        diz(p, Component.m_237110_("invasao.pacto.convidou", o.m_36316_().getName()).m_130940_(ChatFormatting.GRAY));
    }

    /** /pacto aceitar: aceita o convite pendente. */
    static boolean aceitarConvite(ServerPlayer p) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        if (s == null) return false;
        Estado e = de(s);
        Convite c = e.convites.get(p.m_20148_());
        if (c == null || s.agoraMs() > c.ateMs()) {
            e.convites.remove(p.m_20148_());
            diz(p, Component.m_237115_("invasao.pacto.semConvite"));
            return false;
        }
        ServerPlayer o = jogador(s, c.de());
        if (o == null || !s.naZona(o)) return false;
        return aceitar(s, e, p, o);
    }

    private static boolean aceitar(InvasaoSala s, Estado e, ServerPlayer p, ServerPlayer o) {
        e.convites.remove(p.m_20148_());
        if (e.marcados.containsKey(p.m_20148_()) || e.marcados.containsKey(o.m_20148_())) return false;
        int tamanho = Math.max(2, s.numInt("pacto", "tamanho", 6));
        Integer gp = e.grupo.get(p.m_20148_());
        Integer go = e.grupo.get(o.m_20148_());
        if (gp != null && go != null) return false; // cada um já tem o seu pacto
        int g = go != null ? go : gp != null ? gp : e.proximoGrupo++;
        UUID entra = go != null ? p.m_20148_() : gp != null ? o.m_20148_() : null;
        int n = 0;
        for (Integer x : e.grupo.values()) if (x == g) n++;
        if (n + (entra == null ? 2 : 1) > tamanho) {
            diz(p, Component.m_237115_("invasao.pacto.cheio"));
            return false;
        }
        e.grupo.put(p.m_20148_(), g);
        e.grupo.put(o.m_20148_(), g);
        for (UUID u : aliadosDe(e, p.m_20148_())) {
            diz(jogador(s, u), Component.m_237110_("invasao.pacto.entrou",
                    u.equals(o.m_20148_()) || p.m_20148_().equals(entra) ? p.m_36316_().getName() : o.m_36316_().getName()).m_130940_(ChatFormatting.AQUA));
        }
        diz(p, Component.m_237110_("invasao.pacto.com", String.join(", ", membros(p))).m_130940_(ChatFormatting.AQUA));
        return true;
    }

    /** Sai do pacto; por vontade própria, os ex-aliados ficam protegidos dele por um tempo. */
    static void sair(InvasaoSala s, Estado e, ServerPlayer p, boolean voluntario) {
        if (s == null || e == null || p == null) return;
        UUID u = p.m_20148_();
        List<UUID> ex = aliadosDe(e, u);
        if (e.grupo.remove(u) == null) return;
        long agora = s.agoraMs();
        for (UUID a : ex) {
            e.ultimoPar.put(par(u, a), agora);
            diz(jogador(s, a), Component.m_237110_("invasao.pacto.saiuOutro", p.m_36316_().getName()));
        }
        // um pacto de um só deixa de existir
        if (ex.size() == 1) e.grupo.remove(ex.get(0));
        if (voluntario) {
            e.saiu.put(u, agora + (long) (s.num("pacto", "saidaProtecaoS", 30.0) * 1000.0));
            e.exAliados.put(u, new LinkedHashSet<>(ex));
        }
        e.segurando.remove(u);
    }

    // ---------- traição ----------

    /** Segurando o gesto sobre um aliado: ao completar o tempo, trai. */
    static void segurando(ServerPlayer p, JsonObject j) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        UUID u = alvo(j);
        if (s == null || u == null || !aliados(s, p.m_20148_(), u)) return;
        Estado e = de(s);
        long agora = s.agoraMs();
        Segurando g = e.segurando.get(p.m_20148_());
        long janela = (long) (s.num("traicao", "janelaS", 5.0) * 1000.0);
        // outro alvo ou renovação atrasada demais recomeça a contagem
        if (g == null || !g.alvo().equals(u) || agora - g.ultimoMs() > Math.min(janela, 1000L)) {
            g = new Segurando(u, agora, agora);
        } else {
            g = new Segurando(u, g.desdeMs(), agora);
        }
        e.segurando.put(p.m_20148_(), g);
        if (agora - g.desdeMs() >= (long) (s.num("traicao", "segurarS", 2.0) * 1000.0)) {
            e.segurando.remove(p.m_20148_());
            trair(s, e, p, u);
        }
    }

    /** Soltou o gesto antes do tempo: nada acontece. */
    static void soltou(ServerPlayer p, JsonObject j) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        if (s != null) de(s).segurando.remove(p.m_20148_());
    }

    private static void trair(InvasaoSala s, Estado e, ServerPlayer traidor, UUID vitima) {
        sair(s, e, traidor, false);
        e.marcados.put(traidor.m_20148_(), vitima);
        double roubado = 0.0;
        if (s.golpesProprios(traidor.m_20148_()) >= s.num("traicao", "golpesMinimos", 15.0)) {
            roubado = s.transferirParte(vitima, traidor.m_20148_(), s.num("traicao", "parteRoubada", 0.25));
        }
        ServerPlayer v = jogador(s, vitima);
        if (v != null) InvasaoMusica.abafar(v, "trair");
        JsonObject j = new JsonObject();
        j.addProperty("traidor", traidor.m_36316_().getName());
        j.addProperty("vitima", s.nome(vitima));
        j.addProperty("roubado", roubado);
        s.evento("traicao", j);
        for (ServerPlayer p : s.jogadores()) {
            diz(p, Component.m_237110_("invasao.pacto.traiu", traidor.m_36316_().getName(), s.nome(vitima))
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** Um golpe de jogador em jogador: covardia ou ataque ao ex-aliado protegido marcam o atacante. */
    static void golpePvp(ServerPlayer a, ServerPlayer b) {
        InvasaoSala s = InvasaoDiretor.salaDe(a);
        if (s == null || b == null || s != InvasaoDiretor.salaDe(b)) return;
        Estado e = de(s);
        UUID ua = a.m_20148_();
        UUID ub = b.m_20148_();
        if (e.marcados.containsKey(ua) || e.marcados.containsKey(ub)) return; // bater em Marcado é caça
        Long ate = e.saiu.get(ua);
        if (ate != null && s.agoraMs() <= ate && e.exAliados.getOrDefault(ua, Set.of()).contains(ub)) {
            e.marcados.put(ua, ub);
            diz(a, Component.m_237115_("invasao.pacto.marcado.saida").m_130940_(ChatFormatting.RED));
            return;
        }
        double razao = s.num("traicao", "covardiaRazao", 100.0);
        double pb = s.parteDe(ub);
        if (razao > 0 && s.parteDe(ua) >= razao * Math.max(1.0, pb)) {
            e.marcados.put(ua, null);
            diz(a, Component.m_237115_("invasao.pacto.marcado.covardia").m_130940_(ChatFormatting.RED));
        }
    }

    /** O caído foi levantado: quem levantou ganha a parte do papel (uma vez por par e intervalo). */
    static void levantou(InvasaoSala s, ServerPlayer quem, ServerPlayer caido) {
        if (s == null || quem == null || caido == null) return;
        Estado e = de(s);
        String k = quem.m_20148_() + "|" + caido.m_20148_();
        long agora = s.agoraMs();
        Long antes = e.levantarPar.get(k);
        if (antes != null && agora - antes < (long) (s.num("caido", "levantarParS", 120.0) * 1000.0)) return;
        e.levantarPar.put(k, agora);
        s.papel(quem, "levantar", s.num("parte", "levantar", 6.0));
    }

    /** O caído foi executado: executar um Marcado paga vingança (ao traído) ou justiça. */
    static void executado(InvasaoSala s, ServerPlayer quem, ServerPlayer caido) {
        if (s == null || quem == null || caido == null) return;
        Estado e = de(s);
        if (!e.marcados.containsKey(caido.m_20148_())) return;
        UUID traido = e.marcados.remove(caido.m_20148_());
        double frac = quem.m_20148_().equals(traido)
                ? s.num("traicao", "parteVinganca", 0.50) : s.num("traicao", "parteJustica", 0.25);
        s.transferirParte(caido.m_20148_(), quem.m_20148_(), frac);
        for (ServerPlayer p : s.jogadores()) {
            diz(p, Component.m_237110_(quem.m_20148_().equals(traido) ? "invasao.pacto.vinganca" : "invasao.pacto.justica",
                    quem.m_36316_().getName(), caido.m_36316_().getName()).m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Dano interrompe a execução que o jogador fazia. */
    static void interromperExecucao(ServerPlayer p) {
        InvasaoSala s = p == null ? null : InvasaoDiretor.salaDe(p);
        Estado e = s == null ? null : s.dadoSe(CHAVE);
        if (e != null) e.execucoes.remove(p.m_20148_());
    }

    /** Escreve o aviso de ação do jogador ("chave|arg" em texto, fração e cor). */
    static void prompt(JsonObject v, String chave, double frac, String cor) {
        JsonObject p = new JsonObject();
        p.addProperty("texto", chave);
        p.addProperty("frac", Math.max(0.0, Math.min(1.0, frac)));
        p.addProperty("cor", cor);
        v.add("prompt", p);
    }

    // ---------- ouvinte da sala ----------

    @Override
    public void aoComecar(InvasaoSala s) {
        Estado e = de(s);
        ZonaPublica z = new ZonaPublica("invasao:" + s.id(), s.nivel().m_46472_(), s.centro(), s.raio());
        z.quedaEmVezDeMorte = true;
        z.deOutroDiretor = true;
        z.extensao = new ExtensaoInvasao(s);
        e.zona = z;
        ZonaServico.abrir(z);
    }

    @Override
    public void aoFim(InvasaoSala s, String resultado) {
        Estado e = s.dadoSe(CHAVE);
        if (e != null && e.zona != null) ZonaServico.fechar(e.zona.id);
    }

    @Override
    public void aoTique(InvasaoSala s) {
        Estado e = s.dadoSe(CHAVE);
        if (e == null) return;
        long agora = s.agoraMs();
        e.convites.values().removeIf(c -> agora > c.ateMs());
        long janela = (long) (s.num("traicao", "janelaS", 5.0) * 1000.0);
        e.segurando.values().removeIf(g -> agora - g.ultimoMs() > janela);
        e.saiu.values().removeIf(ate -> agora > ate);
        ExecucaoPacto.tique(s, e);
    }

    @Override
    public void aoSair(InvasaoSala s, ServerPlayer p) {
        Estado e = s.dadoSe(CHAVE);
        if (e == null) return;
        sair(s, e, p, false);
        e.convites.remove(p.m_20148_());
        e.execucoes.remove(p.m_20148_());
    }

    @Override
    public void aoVoce(InvasaoSala s, ServerPlayer p, JsonObject v) {
        Estado e = de(s);
        UUID u = p.m_20148_();
        v.addProperty("marcado", e.marcados.containsKey(u));
        JsonArray ms = new JsonArray();
        for (UUID m : e.marcados.keySet()) ms.add(m.toString());
        v.add("marcados", ms);
        JsonArray pa = new JsonArray();
        double alcance = Math.max(16.0, s.num("pacto", "alcance", 6.0) * 4.0);
        for (UUID a : aliadosDe(e, u)) {
            ServerPlayer o = jogador(s, a);
            JsonObject j = new JsonObject();
            j.addProperty("uuid", a.toString());
            j.addProperty("nome", s.nome(a));
            j.addProperty("vida", o == null ? 0.0 : o.m_21223_() / Math.max(1.0F, o.m_21233_()));
            j.addProperty("caido", o != null && EstadoCaido.caido(o));
            j.addProperty("longe", o == null || !s.naZona(o) || o.m_20280_(p) > alcance * alcance);
            j.addProperty("traidor", e.marcados.containsKey(a));
            pa.add(j);
        }
        v.add("pacto", pa);
        if (ExecucaoPacto.prompt(s, e, p, v)) return;
        Segurando g = e.segurando.get(u);
        if (g != null) {
            double ms2 = Math.max(1.0, s.num("traicao", "segurarS", 2.0) * 1000.0);
            prompt(v, "invasao.prompt.trair", (s.agoraMs() - g.desdeMs()) / ms2, "vermelho");
            return;
        }
        Convite c = e.convites.get(u);
        if (c != null) prompt(v, "invasao.prompt.convite|" + s.nome(c.de()), 0.0, "azul");
    }
}
