package com.dragonminez.champions.bosses.coro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As regras do coro: reza, canto, silêncio e grito. Quem faz barulho no silêncio é ouvido e
 * recebe uma nota; no grito, quem ficou quieto pode abrir a boss.
 */
public final class CoroRegras {

    /**
     * Phases cycle REZA → CANTO → SILENCIO → GRITO → CANTO. REZA only happens at the start.
     */
    public enum Tempo { REZA, CANTO, SILENCIO, GRITO }
    public enum Tipo  { CANTO, SILENCIO, NOTA_TRAVA, NOTA_GOLPE, GRITO }

    /** O que aconteceu num passo. */
    public record Evento(Tipo tipo, String jogador, int quietos, int total,
                         boolean abre, boolean primeiro) {
        static Evento de(Tipo t) { return new Evento(t, "", 0, 0, false, false); }
        static Evento nota(Tipo t, String jogador) {
            return new Evento(t, jogador, 0, 0, false, false);
        }
    }

    /**
     * travaMs = golpeMs - notaTravaMs, so the lock comes before the strike whenever notaTravaMs is
     * non-negative.
     */
    private static final class Nota {
        final String jogador;
        final long travaMs;
        final long golpeMs;
        boolean travou;

        Nota(String jogador, long travaMs, long golpeMs) {
            this.jogador = jogador;
            this.travaMs = travaMs;
            this.golpeMs = golpeMs;
        }
    }

    /**
     * Categories must match exactly, case included.
     */
    public static final Set<String> BARULHOS =
            Set.of("ataque", "ki", "dash", "forma");

    private final CoroAjustes aj;

    private Tempo tempo = Tempo.REZA;
    private long  inicioMs;
    private long  fimMs;
    private int   cantos;

    // ── o estado da rodada em curso ──────────────────────────────────────────
    private final Set<String> ouvidos = new HashSet<>();

    // até quando cada jogador está sob o grito, e até quando está em cena
    private final Map<String, Long> gritoAte = new HashMap<>();
    private final Map<String, Long> cenaAte  = new HashMap<>();

    private final List<Nota> notas = new ArrayList<>();

    public CoroRegras(CoroAjustes aj, long agoraMs) {
        // A null ajustes falls back to PADRAO.
        this.aj = aj == null ? CoroAjustes.PADRAO : aj;
        this.inicioMs = agoraMs;
        this.fimMs = agoraMs + this.aj.rezaMs;
    }

    /** A fase atual. */
    public Tempo tempo() { return tempo; }
    public long inicioMs() { return inicioMs; }
    public long fimMs() { return fimMs; }

    public int cantos() { return cantos; }
    public CoroAjustes ajustes() { return aj; }

    // ── as janelas relativas ───────────────────────────────────────────────────

    /** Só dentro do silêncio, depois da folga de abertura e antes do fim. */
    private boolean naJanela(long agoraMs) {
        // Hearing window: from inicioMs + folgaMs, inclusive, up to fimMs, exclusive.
        return tempo == Tempo.SILENCIO && agoraMs < fimMs
                && agoraMs >= inicioMs + aj.folgaMs;
    }

    // ── o tempo passa ─────────────────────────────────────────────────────────

    /**
     * Avança as regras até {@code agoraMs}. As notas vêm primeiro; depois, se a fase acabou,
     * entra a próxima.
     */
    public List<Evento> passo(long agoraMs, int fase, Collection<String> presentes) {
        // The list is only allocated when something happens. Otherwise the immutable List.of() is
        // returned.
        List<Evento> out = null;

        if (!notas.isEmpty()) {
            for (Iterator<Nota> it = notas.iterator(); it.hasNext();) {
                Nota n = it.next();
                // a trava sai uma vez; a nota continua viva até o golpe
                if (!n.travou && agoraMs >= n.travaMs) {
                    n.travou = true;
                    (out == null ? (out = new ArrayList<>()) : out)
                            .add(Evento.nota(Tipo.NOTA_TRAVA, n.jogador));
                }
                if (agoraMs >= n.golpeMs) {
                    (out == null ? (out = new ArrayList<>()) : out)
                            .add(Evento.nota(Tipo.NOTA_GOLPE, n.jogador));
                    it.remove();
                }
            }
        }

        // Only one phase change happens per step, even if agoraMs skipped past several. The new
        // phase starts at agoraMs, not at the old fimMs.
        if (agoraMs >= fimMs) {
            if (out == null) out = new ArrayList<>();
            switch (tempo) {
                case REZA, GRITO -> {
                    // primeiro is true only for the very first song.
                    boolean primeiro = cantos == 0;
                    cantos++;
                    entrar(Tempo.CANTO, agoraMs, aj.canto(fase));
                    out.add(new Evento(Tipo.CANTO, "", 0, 0, false, primeiro));
                }
                case CANTO -> {
                    // ouvidos is cleared only on entering silence, so gritar can still count it
                    // afterwards.
                    ouvidos.clear();
                    entrar(Tempo.SILENCIO, agoraMs, aj.silencio(fase));
                    out.add(Evento.de(Tipo.SILENCIO));
                }
                case SILENCIO -> out.add(gritar(agoraMs, presentes));
            }
        }

        return out == null ? List.of() : out;
    }

    /**
     * Every duration is at least 1 ms, so fimMs > agoraMs and a repeat step at the same instant
     * cannot advance again.
     */
    private void entrar(Tempo t, long agoraMs, long duracaoMs) {
        this.tempo = t;
        this.inicioMs = agoraMs;
        // toda fase dura pelo menos 1 ms
        this.fimMs = agoraMs + Math.max(1, duracaoMs);
    }

    private Evento gritar(long agoraMs, Collection<String> presentes) {
        int pres = 0, qui = 0;
        long ate = agoraMs + aj.gritoMs;
        // Only this shout's quiet players stay under the grito.
        gritoAte.clear();

        // A duplicate uid counts twice in both totals. A null presentes gives 0/0, which never
        // opens.
        if (presentes != null) {
            for (String uid : presentes) {
                pres++;
                if (ouvidos.contains(uid)) continue;
                qui++;
                gritoAte.put(uid, ate);
            }
        }

        entrar(Tempo.GRITO, agoraMs, aj.gritoMs);
        // abre quando há quietos e a fração deles alcança quietosAbre
        boolean abriu = qui > 0 && qui + 1e-9 >= pres * aj.quietosAbre;
        return new Evento(Tipo.GRITO, "", qui, pres, abriu, false);
    }

    // ── quem se mexeu, ouviu ──────────────────────────────────────────────────

    /** Uma ação do jogador; só as categorias de {@link #BARULHOS} são ouvidas. */
    public boolean acao(String uid, String categoria, long agoraMs) {
        if (uid == null || categoria == null || !BARULHOS.contains(categoria)) return false;
        return ouvir(uid, agoraMs);
    }

    /**
     * A coroinha denunciou o jogador.
     *
     * @return {@code true} se ele foi ouvido e ganhou uma nota.
     */
    public boolean dedoDuro(String uid, long agoraMs) {
        return uid != null && ouvir(uid, agoraMs);
    }

    private boolean ouvir(String uid, long agoraMs) {
        if (!naJanela(agoraMs)) return false;

        // Until cenaAte expires the player cannot be heard.
        Long ate = cenaAte.get(uid);
        if (ate != null && agoraMs < ate) return false;

        // Each player is heard at most once per silence, so a repeat gives no second note.
        if (!ouvidos.add(uid)) return false;

        // Example: with aviso 2000 and trava 500, the lock comes at +1500 and the strike at +2000.
        notas.add(new Nota(uid, agoraMs + aj.notaAvisoMs - aj.notaTravaMs,
                agoraMs + aj.notaAvisoMs));
        return true;
    }

    /**
     * Se o deslocamento conta como movimento: velocidade horizontal mais a subida, em blocos por
     * segundo, acima de {@code velMin}.
     */
    public static boolean mexeu(double dx, double dy, double dz, long dtMs, double velMin) {
        if (dtMs <= 0) return false;
        // Example: dx 3, dz 4, dy -1 over 1000 ms gives 5 blocks/s. Falling never counts.
        double blocosPorSeg = (Math.sqrt(dx * dx + dz * dz) + Math.max(0, dy)) * 1000.0 / dtMs;
        return blocosPorSeg > velMin;
    }

    // ── "em cena" ─────────────────────────────────────────────────────────────

    /** Marca o jogador como em cena até o fim da folga; enquanto isso ele não é ouvido. */
    public void emCena(String uid, long agoraMs) {
        if (uid != null) cenaAte.put(uid, agoraMs + aj.cenaFolgaMs);
    }

    /** Se o jogador ainda está sob o grito. */
    public boolean gritando(String uid, long agoraMs) {
        Long ate = gritoAte.get(uid);
        return ate != null && agoraMs < ate;
    }

    /** Se o jogador foi ouvido. Só vale dentro do silêncio. */
    public boolean ouvido(String uid) {
        return this.tempo == Tempo.SILENCIO && ouvidos.contains(uid);
    }

    public int ouvidos() { return ouvidos.size(); }

    // ── o que cada lugar recebe ──────────────────────────────────────────────

    /** Se a boss pode golpear agora. */
    public boolean podeGolpear(long agoraMs) {
        return switch (tempo) {
            case REZA   -> true;
            // Strikes stop semGolpeAntesMs before the song ends.
            case CANTO  -> fimMs - agoraMs > aj.semGolpeAntesMs;
            case GRITO, SILENCIO -> false;
        };
    }

    /** As bocas ficam abertas no canto e no grito. */
    public boolean bocasAbertas() {
        return tempo == Tempo.CANTO || tempo == Tempo.GRITO;
    }

    /** Mantém a reza por pelo menos mais 500 ms. */
    public void segurarReza(long agoraMs) {
        // This can only extend the prayer, never shorten it.
        if (tempo == Tempo.REZA) fimMs = Math.max(fimMs, agoraMs + 500L);
    }

    /** Encerra a reza agora. */
    public void acabarReza(long agoraMs) { if (tempo == Tempo.REZA) fimMs = Math.min(fimMs, agoraMs); }

    /** Descarta as notas pendentes. */
    public void pararNotas() { notas.clear(); }
}
