package com.dragonminez.champions.novidades.cliente;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Máquina de estados, em Java puro, que decide quando perguntar e tocar o trailer e quando
 * perguntar e abrir a aba de Novidades ao entrar no mundo. O trailer vem antes da aba.
 */
public final class AoEntrarMaquina {

    /** O que o cliente deve fazer neste tique. */
    public enum Acao {
        NADA,
        PERGUNTAR_TRAILER,
        TOCAR_TRAILER,
        PERGUNTAR_ABA,
        ABRIR_ABA
    }

    public enum Trailer { DESCONHECIDO, PERGUNTADO, ESPERA, ADIADO, TOCANDO, RESOLVIDO }
    public enum Aba { ESPERANDO, PERGUNTADA, ESPERA, PRONTA, FEITA }

    /** Bloqueios que valem sempre, qualquer que seja a regra. */
    public static final List<String> FIXOS =
            List.of("tela", "entrada", "carregando");

    public static final List<String> TODOS =
            List.of("tela",
                    "entrada",
                    "carregando",
                    "cena",
                    "luta",
                    "instancia",
                    "espectador",
                    "show",
                    "morto",
                    "queda");

    /** Espera padrão depois que o mundo fica livre. */
    public static final long ATRASO_PADRAO_MS = 3_000L;
    /** Prazo pra responder a uma pergunta. */
    public static final long RESPOSTA_MS = 10_000L;
    /** Duração da espera depois de um adiamento. */
    public static final long ESPERA_MS = 20_000L;
    /** Falhas do trailer até desistir dele. */
    public static final int MAX_FALHAS = 2;

    private long atrasoMs = ATRASO_PADRAO_MS;
    private final Set<String> bloqueios = new LinkedHashSet<>(TODOS);
    private Trailer trailer = Trailer.DESCONHECIDO;
    private Aba aba = Aba.ESPERANDO;
    private long trailerAte;
    private long abaAte;
    /** Quando o mundo ficou livre; -1 enquanto não ficou. */
    private long livreDesde = -1L;
    private int falhas;
    private boolean pularAtraso;

    public Trailer trailer() {
        return trailer;
    }

    public Aba aba() {
        return aba;
    }

    public long atrasoMs() {
        return atrasoMs;
    }

    public Set<String> bloqueios() {
        return Set.copyOf(bloqueios);
    }

    /** Aplica as regras; o atraso fica entre 0 e 120 s e nome desconhecido não vira bloqueio. */
    public void regras(int atrasoSegundos, Collection<String> entregues) {
        // Clamp examples: 200 gives 120_000 ms, and -5 gives 0.
        atrasoMs = Math.max(0, Math.min(120, atrasoSegundos)) * 1000L;
        bloqueios.clear();
        bloqueios.addAll(FIXOS);
        if (entregues != null) {
            for (String b : entregues) {
                if (b != null && TODOS.contains(b.toLowerCase(Locale.ROOT))) {
                    bloqueios.add(b.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /** O que deste mundo, agora, segura o aviso. */
    public List<String> segurando(Collection<String> agora) {
        List<String> onde = new ArrayList<>();
        if (agora != null) {
            for (String b : agora) {
                // The match is exact, so current block names must be lowercase. Blocks not in the
                // rules are ignored, and duplicates count once.
                if (bloqueios.contains(b) && !onde.contains(b)) {
                    onde.add(b);
                }
            }
        }
        return onde;
    }

    /**
     * Um tique. {@code opcaoAba} diz se a opção de abrir a aba das Novidades está ligada;
     * desligada, a aba não é perguntada.
     */
    public Acao tique(long agora, Collection<String> agoraBloq, boolean opcaoAba) {
        // pergunta sem resposta no prazo: trailer resolvido.
        if (trailer == Trailer.PERGUNTADO && agora >= trailerAte) {
            trailer = Trailer.RESOLVIDO;
        }
        // espera acabou: pergunta de novo.
        if (trailer == Trailer.ESPERA && agora >= trailerAte) {
            trailer = Trailer.DESCONHECIDO;
        }
        if (aba == Aba.PERGUNTADA && agora >= abaAte) {
            aba = Aba.FEITA;
        }
        if (aba == Aba.ESPERA && agora >= abaAte) {
            aba = Aba.ESPERANDO;
        }

        // The deadlines above expire even while blocked. A block only stops new actions and resets
        // the free clock, so the delay counts from the last blocked tick: free since 10_000 with
        // 3_000 ms means the first action comes at 13_000.
        if (!segurando(agoraBloq).isEmpty()) {
            livreDesde = -1L;
            return Acao.NADA;
        }
        if (livreDesde < 0) {
            livreDesde = agora;
        }
        // pularAtraso is set only by a successful trailer of our own. It lets the tab come at once
        // and is cleared as soon as the tab branch runs.
        if (!pularAtraso && agora - livreDesde < atrasoMs) {
            return Acao.NADA;
        }

        // Trailer e Aba estão na fila, por essa ordem.
        switch (trailer) {
            case DESCONHECIDO -> {
                trailer = Trailer.PERGUNTADO; // aguarda resposta até o prazo
                trailerAte = agora + RESPOSTA_MS;
                return Acao.PERGUNTAR_TRAILER;
            }
            case ADIADO -> {
                // Marked TOCANDO before the client plays it; if playing fails, trailerAcabou moves
                // it on.
                trailer = Trailer.TOCANDO;
                return Acao.TOCAR_TRAILER;
            }
            // While the trailer is asked or playing, the tab waits: the trailer always goes first.
            case PERGUNTADO, TOCANDO -> {
                // aguardando a resposta ou o fim do trailer
            }
            // This also covers ESPERA, so the tab can be asked while a postponed trailer waits.
            default -> {
                // trailer resolvido ou em espera: vez da aba.
                if (aba == Aba.PRONTA) {
                    aba = Aba.FEITA;
                    pularAtraso = false;
                    return Acao.ABRIR_ABA;
                } else if (aba == Aba.ESPERANDO && opcaoAba) {
                    aba = Aba.PERGUNTADA;
                    abaAte = agora + RESPOSTA_MS;
                    return Acao.PERGUNTAR_ABA;
                }
                pularAtraso = false;
            }
        }
        return Acao.NADA;
    }

    public void trailerComecou() {
        trailer = Trailer.RESOLVIDO;
    }

    public void trailerTocando() {
        trailer = Trailer.TOCANDO;
    }

    public void trailerDispensado() {
        trailer = Trailer.RESOLVIDO;
    }

    public void trailerAdiado() {
        if (trailer == Trailer.RESOLVIDO) {
            return; // já resolvido: não volta pra fila
        }
        trailer = Trailer.ADIADO; // volta pra fila pra tocar assim que possível
    }

    /**
     * Fim do trailer. Com sucesso ele fica resolvido e, se era {@code nosso}, a aba não espera o
     * atraso; sem sucesso conta uma falha e, até {@link #MAX_FALHAS}, volta pra fila.
     */
    public void trailerAcabou(boolean sucesso, boolean nosso) {
        // This also resets on success; the wait is then skipped only through pularAtraso.
        livreDesde = -1L; // recomeça a contar o tempo livre
        if (sucesso) {
            trailer = Trailer.RESOLVIDO;
            if (nosso) {
                pularAtraso = true;
            }
        } else {
            falhas++;
            // With MAX_FALHAS = 2, the first failure goes to ADIADO for a retry and the second
            // gives up with RESOLVIDO.
            trailer = falhas >= MAX_FALHAS ? Trailer.RESOLVIDO : Trailer.ADIADO;
        }
    }

    /** Resposta à pergunta do trailer: 2 toca, 3 resolve sem tocar, 4 espera e pergunta de novo. */
    public void respostaTrailer(byte resposta, long agora) {
        switch (resposta) {
            case 2 -> {
                if (trailer != Trailer.TOCANDO) {
                    trailer = Trailer.ADIADO;
                    // A fresh "play" clears earlier failures. It is ignored while already TOCANDO.
                    falhas = 0;
                }
            }
            case 3 -> {
                if (trailer == Trailer.PERGUNTADO || trailer == Trailer.ESPERA
                        || trailer == Trailer.DESCONHECIDO) {
                    trailer = Trailer.RESOLVIDO;
                }
            }
            case 4 -> {
                if (trailer == Trailer.PERGUNTADO || trailer == Trailer.DESCONHECIDO) {
                    trailer = Trailer.ESPERA;
                    trailerAte = agora + ESPERA_MS;
                }
            }
            default -> {
                // resposta desconhecida: ignora
            }
        }
    }

    /**
     * Diz se conta como visto: sempre com {@code simulado}, senão só pelas ações esc, continuar e
     * shift+continuar.
     */
    public static boolean contaComoVisto(boolean simulado, String acao) {
        // Only these exact lowercase strings count; a null action counts as not seen.
        if (simulado) {
            return true;
        }
        String comando = acao == null ? "" : acao;
        return comando.equals("esc") || comando.equals("continuar") || comando.equals("shift+continuar");
    }

    /**
     * Resposta à pergunta da aba: 3 deixa a aba pronta pra abrir, 4 encerra a pergunta ou a
     * espera, 5 espera e pergunta de novo. Fora disso, nada muda.
     */
    public void respostaAba(byte resposta, long agora) {
        switch (resposta) {
            // Sets PRONTA from any state, even FEITA.
            case 3 -> aba = Aba.PRONTA;
            case 4 -> {
                if (aba == Aba.PERGUNTADA || aba == Aba.ESPERA) {
                    aba = Aba.FEITA;
                }
            }
            case 5 -> {
                if (aba == Aba.PERGUNTADA) {
                    aba = Aba.ESPERA;
                    abaAte = agora + ESPERA_MS;
                }
            }
            default -> {
                // resposta desconhecida: ignora
            }
        }
    }

    /**
     * Only a PRONTA tab is closed; every other state is left as it is.
     */
    public void fechar() {
        // aba pronta que não vai mais abrir: encerra
        if (aba == Aba.PRONTA) {
            aba = Aba.FEITA;
        }
    }

    /** A aba não abriu: fica pronta pro próximo momento livre. */
    public void abaNaoAbriu() {
        aba = Aba.PRONTA;
        livreDesde = -1L; // recomeça a contar o tempo livre
    }
}
