package com.dragonminez.champions.mundo.hakai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Regras puras do Hakai: vetos, sentença, carga, selamento, restauração, volta e prêmios.
 */
public final class HakaiRegras {

    private HakaiRegras() {}

    public enum Fase { SENTENCA, CARGA, CICLO }

    /** Corpo destruído; volta depois de voltaHoras (ver voltasVencidas). */
    public static final class Destruido {
        public String corpo;
        public String nomeCorpo = "";
        public UUID autor;
        public UUID sessao;
        public long em;
    }

    public static final class Sentenca {
        public String corpo;          // idCorpo
        public String nomeCorpo = "";
        public String nomeAutor = "";
        public UUID autor;
        public long criadaEm;
        public long cargaDe;          // epoch ms em que a carga começa
        public double carga;          // segundos acumulados
        public Fase fase = Fase.SENTENCA;
        public UUID sessao;
        public boolean cargaAvisada;
    }

    public static final class Estado {
        /**
         * Insertion order is kept, so iterating follows the order sentences were cast.
         */
        public final Map<String, Sentenca> sentencas = new LinkedHashMap<>();
        /** autor → epoch fim da recarga. */
        public final Map<UUID, Long> recargas = new HashMap<>();
        /** corpos destruídos aguardando a volta (chave = idCorpo). */
        public final Map<String, Destruido> destruidos = new LinkedHashMap<>();
        public final Map<UUID, Integer> pendentes = new HashMap<>();
    }

    /** Foto do alvo para o veto. */
    public static final class Alvo {
        /** false = recusa "orbita". */
        public boolean existe = true;
        public boolean gerado;
        public boolean fixo;
        public boolean planetaDoDia;
        public boolean dominado;
        public boolean escudo;
        public boolean protegido;
        public boolean intacto = true;
        /** há gente na superfície. */
        public boolean genteNaSuperficie;
    }

    // ── Vetos ────────────────────────────────────────────────────────────────

    /** Nome do primeiro motivo de recusa, ou null = pode. */
    public static String alvo(Config c, Alvo a) {
        // The first matching check wins, so the order sets which reason is reported. A null target
        // counts as "orbita".
        if (a == null || !a.existe) return "orbita";
        if (a.fixo) return "fixo";
        if (a.planetaDoDia) return "planeta_do_dia";
        if (!a.gerado) return "nao_gerado";
        if (a.escudo) return "escudo";
        if (a.dominado) return "dominio";
        if (a.protegido) return "protegido";
        if (!a.intacto) return "nao_intacto";
        // Only "recusa" mode refuses bodies with people on them; "orbita" mode evacuates them
        // instead (see evacua).
        if ("recusa".equals(c.gente) && a.genteNaSuperficie) return "gente";
        return null;
    }

    /** Recarga restante do autor em ms (0 = livre). */
    public static long recargaRestanteMs(Config c, Estado e, UUID jogador, long agora) {
        Long ate = e.recargas.get(jogador);
        // An expired entry returns 0 but stays in the map.
        return ate == null ? 0L : Math.max(0L, ate - agora);
    }

    /** Bandeiras ativas = sentenças vivas. */
    public static int ativas(Estado e) {
        return e.sentencas.size();
    }

    /** Veto completo do lançamento: motivo de recusa, ou null = pode. */
    public static String podeLancar(Config c, Estado e, UUID jogador, long agora, String corpo,
                                     Alvo a, boolean caminhoOk, boolean degrauOk, boolean emOrbita) {
        if (!c.ligado) return "desligado";
        if (!caminhoOk) return "caminho";
        if (!degrauOk) return "degrau";
        // A blank corpo is reported the same as being out of orbit.
        if (!emOrbita || corpo == null || corpo.isBlank()) return "orbita";
        if (recargaRestanteMs(c, e, jogador, agora) > 0) return "recarga";
        // Allows at most one sentence per body and one per author.
        if (e.sentencas.containsKey(corpo)) return "ja";
        for (Sentenca s : e.sentencas.values()) {
            if (s.autor.equals(jogador)) return "ja"; // um por autor
        }
        // maxSimultaneas below 1 still allows one active sentence.
        if (ativas(e) >= Math.max(1, c.maxSimultaneas)) return "limite";
        // Target checks run last, so state refusals such as cooldown or limit take precedence.
        return alvo(c, a);
    }

    /** Assenta a sentença (a recarga conta do LANÇAMENTO, não do fim). */
    public static Sentenca lancar(Config c, Estado e, UUID jogador, String nomeAutor, String corpo,
                                  String nomeCorpo, long agora) {
        Sentenca s = new Sentenca();
        s.corpo = corpo;
        s.nomeCorpo = nomeCorpo == null ? corpo : nomeCorpo;
        s.autor = jogador;
        s.nomeAutor = nomeAutor == null ? "" : nomeAutor;
        s.criadaEm = agora;
        // With the default 300 s and agora 0, cargaDe is 300000.
        s.cargaDe = agora + c.sentencaSeg * 1000L;
        e.sentencas.put(corpo, s);
        // The default 20 h gives a cooldown of 72,000,000 ms from the launch.
        e.recargas.put(jogador, agora + c.recargaHoras * 3600_000L);
        return s;
    }

    /** Tira a sentença; com devolverRecarga, a recarga do autor é liberada. */
    public static void encerrar(Estado e, String corpo, boolean devolverRecarga) {
        Sentenca s = e.sentencas.remove(corpo);
        // Returning the cooldown drops the author's whole cooldown entry.
        if (s != null && devolverRecarga) e.recargas.remove(s.autor);
    }

    // ── Relógio ──────────────────────────────────────────────────────────────

    /** Velocidade da carga: 1× só com o autor, +somaCargaPorAliado por aliado em órbita. */
    public static double ritmoCarga(Config c, int aliadosEmOrbita) {
        // Negative counts or bonus clamp to 0; two allies at 0.5 give a rate of 2.0.
        return 1.0 + Math.max(0, aliadosEmOrbita) * Math.max(0.0, c.somaCargaPorAliado);
    }

    public enum Passo { ESPERA, CARGA_ABERTA, CARREGANDO, PARADA, PRONTA, DISSIPOU }

    /**
     * Um tique de relógio de uma sentença. ESPERA: ciclo em curso ou carga ainda não começou.
     * CARGA_ABERTA: primeiro tique da carga. CARREGANDO: autor em órbita, carga crescendo. PARADA:
     * autor fora de órbita dentro da janela. PRONTA: carga completa. DISSIPOU: a janela da carga
     * passou sem o autor.
     */
    public static Passo avancar(Config c, Sentenca s, long agora, double dtSeg,
                                boolean autorEmOrbita, int aliadosEmOrbita) {
        // Sentences already in CICLO are no longer advanced here.
        if (s.fase == Fase.CICLO) return Passo.ESPERA;
        if (agora < s.cargaDe) return Passo.ESPERA;
        Passo p = Passo.CARREGANDO;
        // The change from SENTENCA to CARGA happens once; only that tick reports CARGA_ABERTA.
        if (s.fase == Fase.SENTENCA) {
            s.fase = Fase.CARGA;
            p = Passo.CARGA_ABERTA;
        }
        if (autorEmOrbita) {
            // Charge grows only while the author is in orbit and is kept when they leave. At the
            // default 8 s with rate 2.0, 4 s of presence completes it.
            s.carga += dtSeg * ritmoCarga(c, aliadosEmOrbita);
            // With the author present the window is never checked, so completion can come after
            // the window ends.
            return s.carga >= c.cargaSeg ? Passo.PRONTA : p;
        }
        // The window counts from cargaDe, not from the last presence. An absent author on the
        // opening tick still reports CARGA_ABERTA unless the window has already ended.
        return agora >= s.cargaDe + c.janelaCargaSeg * 1000L ? Passo.DISSIPOU : p == Passo.CARGA_ABERTA ? p : Passo.PARADA;
    }

    /** Percentual inteiro da carga. */
    public static int porcento(double feito, double total) {
        // A non-positive total counts as complete.
        if (total <= 0) return 100;
        // Floor and clamp to 0..100: 7 of 8 gives 87.
        return (int) Math.max(0, Math.min(100, Math.floor(feito * 100.0 / total)));
    }

    // ── Voto aberto ──────────────────────────────────────────────────────────

    /** A destruição conta só em sessão Hakai. */
    public static boolean soma(boolean sessaoHakai, boolean candidatoDestruicao) {
        return sessaoHakai && candidatoDestruicao;
    }

    // ── Selar / restaurar / volta ────────────────────────────────────────────

    /** Veto completo do selamento (sobre a sentença do idCorpo). */
    public static String podeSelar(Config c, Estado e, String corpo, boolean kaioshinOk,
                                    boolean degrauOk, boolean emOrbita) {
        if (!c.ligado) return "desligado";
        if (!kaioshinOk) return "caminho_kai";
        if (!degrauOk) return "degrau";
        if (!emOrbita || corpo == null) return "orbita";
        Sentenca s = e.sentencas.get(corpo);
        if (s == null) return "sem_sentenca";
        // A sentence can be sealed only before CICLO.
        if (s.fase == Fase.CICLO) return "tarde";
        return null;
    }

    /** Veto da restauração (pelo corpo destruído registrado). */
    public static String podeRestaurar(Config c, Estado e, String corpo, boolean kaioshinOk,
                                        boolean degrauOk, boolean emOrbita) {
        if (!c.ligado) return "desligado";
        if (!kaioshinOk) return "caminho_kai";
        if (!degrauOk) return "degrau";
        // Unlike launching, a missing destroyed record is reported before being out of orbit.
        if (corpo == null || !e.destruidos.containsKey(corpo)) return "sem_destruido";
        if (!emOrbita) return "orbita";
        return null;
    }

    /** Canal do selar/restaurar: acumula enquanto em órbita, zera fora dela. */
    public static boolean canal(double[] progresso, double dtSeg, boolean emOrbita, int segundos) {
        // Leaving orbit discards all progress. progresso is a one-slot holder the caller keeps
        // between ticks.
        if (!emOrbita) {
            progresso[0] = 0;
            return false;
        }
        progresso[0] += dtSeg;
        // With selarSeg 8 and 0.05 s ticks, 160 ticks in orbit complete the channel.
        return progresso[0] >= segundos;
    }

    // ── Ciclo ────────────────────────────────────────────────────────────────

    /** Move a sentença para os destruídos. */
    public static Destruido destruido(Estado e, Sentenca s, long agora) {
        Destruido d = new Destruido();
        d.corpo = s.corpo;
        d.nomeCorpo = s.nomeCorpo;
        d.autor = s.autor;
        d.sessao = s.sessao;
        d.em = agora;
        // The author's cooldown is left untouched.
        e.sentencas.remove(s.corpo);
        // Destroying the same body again replaces its record and restarts its return timer.
        e.destruidos.put(d.corpo, d);
        return d;
    }

    /** Volta agendada que venceu a janela. */
    public static List<String> voltasVencidas(Config c, Estado e, long agora) {
        // This only lists the bodies; removing them from destruidos is up to the caller.
        List<String> r = new ArrayList<>();
        for (Destruido d : e.destruidos.values()) {
            // The default 24 h is 86,400,000 ms.
            if (agora - d.em >= c.voltaHoras * 3600_000L) r.add(d.corpo);
        }
        return r;
    }

    /** Modo "orbita": evacua quando a sessão é a da sentença ou a do destruído do corpo. */
    public static boolean evacua(Config c, Estado e, String corpo, UUID sessao) {
        // Only "orbita" mode evacuates; a null body or session never does.
        if (!"orbita".equals(c.gente) || corpo == null || sessao == null) return false;
        Sentenca s = e.sentencas.get(corpo);
        if (s != null && sessao.equals(s.sessao)) return true;
        Destruido d = e.destruidos.get(corpo);
        return d != null && sessao.equals(d.sessao);
    }

    // ── Méritos ──────────────────────────────────────────────────────────────

    /** Regra de mérito: fonte, caminho a creditar, pontos e teto semanal, por ação. */
    public record Premio(String fonte, String caminho, int pontos, int teto) {}

    public static Premio premio(Config c, String acao) {
        return switch (acao) {
            case "destruir" -> new Premio(c.fonteDestruir, "hakaishin", c.premioDestruir, c.tetoDestruir);
            // Sealing shares the source and cap with restoring, so both draw from one weekly
            // limit.
            case "selar" -> new Premio(c.fonteRestaurar, "kaioshin", c.premioSelar, c.tetoRestaurar);
            case "restaurar" -> new Premio(c.fonteRestaurar, "kaioshin", c.premioRestaurar, c.tetoRestaurar);
            // An unknown action gives null.
            default -> null;
        };
    }

    /** Quanto do prêmio cabe no teto semanal restante da fonte. */
    public static int cabe(int pontos, int teto, int jaNaSemana) {
        // A source already at its cap gives 0. For example, 150 points with cap 300 and 200
        // already earned gives 100.
        return Math.max(0, Math.min(pontos, teto - jaNaSemana));
    }

    // ── Config ───────────────────────────────────────────────────────────────

    /** Configuração do Hakai com os valores padrão. */
    public static final class Config {
        public boolean ligado = true;
        public int degrau = 4;
        /** Mérito de cada degrau de proficiência. */
        public int[] meritoPorDegrau = {1000, 2000, 3500, 6000, 10000};

        public int sentencaSeg = 300;
        public int cargaSeg = 8;
        /** Janela da carga: sem o autor em órbita até o fim dela, a carga dissipa. */
        public int janelaCargaSeg = 120;
        public double somaCargaPorAliado = 0.5;

        public int recargaHoras = 20;
        public int maxSimultaneas = 2;

        /** Horas até a volta de um corpo destruído. */
        public int voltaHoras = 24;

        public int selarSeg = 8;
        public int restaurarSeg = 15;
        public double raioOrbitaRestaurar = 400.0;
        /** "orbita" (evacua) ou "recusa" (veto ao alvo com gente na superfície). */
        public String gente = "orbita";

        public int premioDestruir = 150;
        public int premioSelar = 100;
        public int premioRestaurar = 100;
        public int tetoDestruir = 300;
        public int tetoRestaurar = 300;
        public String fonteDestruir = "destruir";
        public String fonteRestaurar = "restaurar";

        public boolean anunciar = true;
    }
}
