package com.dragonminez.champions.musica.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Mixer da trilha: abre e fecha vozes, faz o crossfade entre elas e abafa a mistura. */
final class MusicaMixer {

    /**
     * Lowest volume ever sent to the motor: aplicar clamps to it, and iniciar opens every voice at
     * it.
     */
    static final float PISO = 0.0001f;
    /**
     * Retry delay after an early unexpected drop, 5 s.
     */
    static final long TENTA_DE_NOVO_NS = 5_000_000_000L;
    /**
     * A voice alive longer than this (10 s) has its failures cleared, and a later drop retries
     * quickly.
     */
    static final long VIVA_NS = 10_000_000_000L;
    /**
     * Quick-resume delay, 250 ms.
     */
    static final long RETOMA_NS = 250_000_000L;
    /**
     * A drop within 3 s of a world change is treated as caused by the change.
     */
    static final long TROCA_NS = 3_000_000_000L;
    /**
     * A non-looped voice that drops outside a world change lingers this long (1 s), so a change
     * right after can still revive it through mundoTrocou.
     */
    static final long ESPERA_TROCA_NS = 1_000_000_000L;
    /**
     * Early drops allowed before the voice is abandoned; the fourth one ends it.
     */
    static final int MAX_FALHAS = 4;
    /**
     * How long a soundless non-looped voice may wait on an inaudible channel before it ends.
     */
    static final long FECHO_VENCE_NS = 3_000_000_000L;

    /** Ponte para tocar uma faixa. */
    interface Motor {
        /**
         * @param posicaoSegundos em segundos desde o início do arquivo
         * @return voz do motor, ou {@code null} se não conseguiu
         */
        Object iniciar(Pedido pedido, double posicaoSegundos);

        /** Volume bruto do motor (0..1). */
        void volume(Object voz, float valor);

        /**
         * False once the motor no longer plays the voice; fimNatural then tells a real end from a
         * drop.
         */
        boolean ativo(Object voz);

        /** Conclusão natural (fim do arquivo), e não uma parada pedida por nós. */
        boolean fimNatural(Object voz);

        void parar(Object voz);

        /** Canal da música audível. */
        boolean canalAudivel();
    }

    /** Um pedido de faixa. */
    record Pedido(String chave, String arquivo, float inicio, float lacoDe, float lacoAte,
                  float emenda, float volume, float entra, float sai, float abafo,
                  boolean emCena, boolean fecho, float atraso, float desce, float sobe) {

        /** Tem laço quando {@code lacoDe} é válido e {@code lacoAte} vem depois dele. */
        boolean laco() {
            return lacoDe >= 0 && lacoAte > lacoDe;
        }
    }

    /** Uma voz do motor. Guarda a posição da música. */
    static final class Voz {
        final Pedido p;
        Object som;
        /**
         * Fade position 0..1, mapped through amplitude.
         */
        double g;
        /**
         * Seconds for a full 0..1 fade.
         */
        double durFade;
        double abafo = 1.0;
        boolean saindo;
        /**
         * Set once sound was lost; later starts go to lacoDe and clamp durFade to 0.5..1.5 s.
         */
        boolean jaTocou;
        boolean acabou;
        long nasceuNs;
        /**
         * Earliest next start: 0 right after a start, Long.MAX_VALUE means no retry.
         */
        long proximaNs;

        /**
         * Posição atual da voz em segundos desde o início do arquivo.
         * Usada para retomar do ponto certo quando o motor cai.
         */
        double posicao(long agora) {
            // With posBase 10 and 5 s played, pos is 15; with a loop of 8..12 it wraps to 8 + (7 %
            // 4) = 11.
            double pos = posBase + Math.max(0.0, (agora - nasceuNs) / 1e9);
            if (p.laco() && pos >= p.lacoAte()) {
                pos = p.lacoDe() + (pos - p.lacoDe()) % (p.lacoAte() - p.lacoDe());
            }
            return pos;
        }
        /**
         * Long.MIN_VALUE means not waiting.
         */
        long esperaDesdeNs = Long.MIN_VALUE;
        int falhas;
        double posBase;
        /**
         * Negative means no resume point; iniciar consumes it.
         */
        double retomarDe = -1;
        /**
         * Marks that the last drop counted as a failure, so mundoTrocou can give it back once.
         */
        boolean falhaRecente;
        /**
         * A soundless voice ends after this instant.
         */
        long venceNs = Long.MAX_VALUE;

        Voz(Pedido p) {
            this.p = p;
            this.durFade = p.entra();
        }

        /** Curva seno — mantém a percepção de volume estável na crossfade. */
        float amplitude() {
            // g 0.5 gives sin(pi/4), about 0.707.
            return (float) Math.sin(g * Math.PI / 2);
        }
    }

    private final Motor motor;
    private Voz atual;
    /**
     * Fading-out voices. trocar and parar leave at most one here, so at most two voices sound.
     */
    private final List<Voz> saindo = new ArrayList<>(2);

    private Pedido proximo;
    private long proximoEmNs;

    /**
     * Long.MIN_VALUE makes the next passo use dt 0.
     */
    private long ultimoNs = Long.MIN_VALUE;

    private float nivelExplicito = 1f;
    private long nivelAteNs = Long.MIN_VALUE;
    /**
     * Holds nivelExplicito indefinitely. Otherwise it applies only until nivelAteNs.
     */
    private boolean nivelFixo;

    /** Instante da última troca de mundo. */
    private long trocaNs = Long.MIN_VALUE;
    /** Instante da última queda inesperada do som da voz atual. */
    private long quedaNs = Long.MIN_VALUE;

    MusicaMixer(Motor motor) {
        this.motor = motor;
    }

    /** O mundo trocou neste instante. Se a voz caiu pouco antes, a queda não conta como falha e a retomada é rápida. */
    void mundoTrocou(long agora) {
        trocaNs = agora;
        Voz voz = atual;
        if (voz == null || voz.acabou) {
            return;
        }
        // Only a drop up to TROCA_NS before this change is forgiven. Its failure is returned once
        // and the retry is pulled in to RETOMA_NS.
        if (voz.som == null && quedaNs != Long.MIN_VALUE && agora - quedaNs <= TROCA_NS) {
            if (voz.falhaRecente) {
                voz.falhas = Math.max(0, voz.falhas - 1);
                voz.falhaRecente = false;
            }
            voz.proximaNs = Math.min(voz.proximaNs, agora + RETOMA_NS);
            // Lifts the ESPERA_TROCA_NS expiry so a non-looped voice survives.
            voz.venceNs = Long.MAX_VALUE;
        }
    }

    /** Pede uma faixa. Com atraso, a troca fica agendada; pedidos de fecho trocam na hora. */
    void pedir(Pedido pedido, long agora) {
        // A new request replaces any pending one. Fecho requests ignore atraso.
        if (pedido.atraso() > 0 && !pedido.fecho()) {
            proximo = pedido;
            proximoEmNs = agora + (long) (pedido.atraso() * 1e9);
        } else {
            proximo = null;
            trocar(pedido);
        }
    }

    private void trocar(Pedido pedido) {
        // The same key is ignored unless fecho, which restarts even the same track.
        if (atual != null && atual.p.chave().equals(pedido.chave()) && !pedido.fecho()) {
            return;
        }
        Voz reusar = null;
        // A still-sounding fading voice with this key is taken back instead of reopened; the last
        // match wins.
        for (Voz v : saindo) {
            if (v.p.chave().equals(pedido.chave()) && !pedido.fecho() && v.som != null) {
                reusar = v;
            }
        }
        if (atual != null) {
            // The old voice fades out over the new track's entra, so both sides share one
            // duration. sair skips voices without sound.
            sair(atual, pedido.entra());
        }
        atual = null;
        if (reusar != null) {
            saindo.remove(reusar);
            // Fades back up from its current g, not from zero.
            reusar.saindo = false;
            reusar.durFade = pedido.entra();
            atual = reusar;
        } else {
            atual = new Voz(pedido);
        }
        // Older fading voices stop at once; only the newest stays.
        while (saindo.size() > 1) {
            derrubar(saindo.remove(0));
        }
    }

    void parar(float fadeOut) {
        proximo = null;
        if (atual != null) {
            sair(atual, fadeOut);
        }
        atual = null;
        while (saindo.size() > 1) {
            derrubar(saindo.remove(0));
        }
    }

    void abafar(float nivel, float emSegundos, long agora) {
        // Clamped to 0..1.
        nivelExplicito = Math.max(0f, Math.min(1f, nivel));
        // A non-positive duration below 1 holds the level until the next call. Level 1 with no
        // duration reopens fully.
        nivelFixo = emSegundos <= 0 && nivelExplicito < 1f;
        nivelAteNs = emSegundos > 0 ? agora + (long) (emSegundos * 1e9) : Long.MIN_VALUE;
    }

    /**
     * Stops everything with no fade and resets muffle and clock.
     */
    void limpar() {
        proximo = null;
        if (atual != null) {
            derrubar(atual);
        }
        atual = null;
        for (Voz v : saindo) {
            derrubar(v);
        }
        saindo.clear();
        nivelExplicito = 1f;
        nivelFixo = false;
        nivelAteNs = Long.MIN_VALUE;
        ultimoNs = Long.MIN_VALUE;
    }

    /** Um passo do mixer. */
    void passo(long agora, boolean mudoPorFoco, boolean autoAbafar) {
        // The first step gets dt 0, and a backward clock gives 0 too.
        double dt = ultimoNs == Long.MIN_VALUE ? 0 : Math.max(0.0, (agora - ultimoNs) / 1e9);
        ultimoNs = agora;

        // A due scheduled request switches before any volume is computed.
        if (proximo != null && agora >= proximoEmNs) {
            Pedido pendente = proximo;
            proximo = null;
            trocar(pendente);
        }

        boolean audivel = motor.canalAudivel();
        float abertura = !nivelFixo && agora >= nivelAteNs ? 1f : nivelExplicito;

        // Backward, because voices are removed by index.
        for (int i = saindo.size() - 1; i >= 0; i--) {
            Voz v = saindo.get(i);
            // Vozes saindo somem quando o motor as perde ou quando o fade chega a zero
            if (v.som != null && (!audivel || !motor.ativo(v.som))) {
                if (!audivel) {
                    derrubar(v);   // canal mudo: para a voz no motor
                } else {
                    v.som = null;  // o motor já largou a voz sozinho
                }
                v.acabou = true;
            }
            if (v.acabou || v.som == null) {
                saindo.remove(i);
                continue;
            }
            mover(v, dt, mudoPorFoco, autoAbafar, abertura);
            if (v.g <= 0) {
                derrubar(v);
                saindo.remove(i);
            } else {
                aplicar(v);
            }
        }

        Voz a = atual;
        if (a == null) {
            return;
        }
        // Runs before the expiry checks so a drop seen now schedules its retry first.
        conferirMotor(a, audivel, agora);
        // Voz sem som que passou do prazo de retomada acaba aqui
        if (a.som == null && agora > a.venceNs) {
            a.acabou = true;
        }
        if (a.acabou) {
            atual = null;
            return;
        }

        // On a silent channel a soundless non-looped voice waits at most FECHO_VENCE_NS; looped
        // voices wait indefinitely.
        if (a.som == null && !audivel && !a.p.laco()) {
            if (a.esperaDesdeNs == Long.MIN_VALUE) {
                a.esperaDesdeNs = agora;
            } else if (agora - a.esperaDesdeNs > FECHO_VENCE_NS) {
                a.acabou = true;
                atual = null;
                return;
            }
        }

        boolean recemNasceu = false;
        // The new voice gets its muffle target at once instead of easing toward it.
        if (a.som == null && audivel && agora >= a.proximaNs) {
            iniciar(a, agora);
            a.abafo = alvoAbafo(a, mudoPorFoco, autoAbafar, abertura);
            recemNasceu = true;
        }
        if (a.acabou) {
            atual = null;
            return;
        }
        if (a.som == null) {
            return;
        }

        // A voice started this step sends PISO first; its fade begins on the next step.
        if (!recemNasceu) {
            mover(a, dt, mudoPorFoco, autoAbafar, abertura);
        }
        aplicar(a);
    }

    /** Confere se o motor ainda toca a voz atual e agenda a retomada quando ela cai. */
    private void conferirMotor(Voz atual, boolean audivel, long agora) {
        if (atual.som == null) {
            return;
        }
        // Looped voices later restart from lacoDe. Non-looped ones end.
        if (!audivel) {
            motor.parar(atual.som);
            atual.som = null;
            atual.jaTocou = true;
            atual.g = 0;
            if (!atual.p.laco()) {
                atual.acabou = true;
            }
            return;
        }
        if (motor.ativo(atual.som)) {
            // Surviving past VIVA_NS clears earlier failures.
            if (agora - atual.nasceuNs > VIVA_NS) {
                atual.falhas = 0;
            }
            return;
        }
        // Ask before dropping the handle.
        boolean acabouDeVerdade = motor.fimNatural(atual.som);
        atual.som = null;
        if (acabouDeVerdade) {
            atual.acabou = true;
            return;
        }
        // Queda inesperada: guarda a posição para retomar dela
        atual.retomarDe = atual.posicao(agora);
        atual.jaTocou = true;
        atual.g = 0;
        atual.falhaRecente = false;
        quedaNs = agora;
        boolean troca = trocaNs != Long.MIN_VALUE && agora - trocaNs <= TROCA_NS;
        if (!atual.p.laco() && !troca) {
            // Faixa sem laço fora de uma troca: não tenta de novo e vence logo
            atual.proximaNs = Long.MAX_VALUE;
            atual.venceNs = agora + ESPERA_TROCA_NS;
        } else if (troca || agora - atual.nasceuNs >= VIVA_NS) {
            if (!troca) {
                atual.falhas = 0;
            }
            atual.proximaNs = agora + RETOMA_NS;
        } else if (++atual.falhas >= MAX_FALHAS) {
            atual.acabou = true;
        } else {
            atual.falhaRecente = true;
            atual.proximaNs = agora + TENTA_DE_NOVO_NS;
        }
    }

    private void iniciar(Voz voz, long agora) {
        // A saved resume point wins over both loop start and track start.
        double inicio = voz.retomarDe >= 0 ? voz.retomarDe
            : voz.jaTocou && voz.p.laco() ? voz.p.lacoDe() : voz.p.inicio(); // voz com laço que já tocou volta pelo início do laço
        Object som = motor.iniciar(voz.p, inicio);
        // Null from the motor ends the voice for good.
        if (som == null) {
            voz.acabou = true;
            return;
        }
        voz.som = som;
        voz.posBase = inicio;
        voz.retomarDe = -1;
        voz.nasceuNs = agora;
        voz.proximaNs = 0;
        voz.g = 0;
        if (voz.jaTocou) {
            // Restarts fade in over 0.5..1.5 s whatever entra asked; entra 4 gives 1.5.
            voz.durFade = Math.max(0.5, Math.min(voz.durFade, 1.5));
        }
        motor.volume(som, PISO);
    }

    private void mover(Voz voz, double dt, boolean mudoPorFoco, boolean autoAbafar, float abertura) {
        // dt 0.05 with durFade 2 moves g by 0.025. The 0.01 floor makes a zero fade finish in one
        // step.
        voz.g = aproxima(voz.g, voz.saindo ? 0 : 1, dt / Math.max(0.01, voz.durFade));
        float alvo = alvoAbafo(voz, mudoPorFoco, autoAbafar, abertura);
        // desce sets the pace when falling, sobe when rising.
        voz.abafo = aproxima(voz.abafo, alvo, dt / Math.max(0.01, alvo < voz.abafo ? voz.p.desce() : voz.p.sobe()));
    }

    private static float alvoAbafo(Voz voz, boolean mudoPorFoco, boolean autoAbafar, float abertura) {
        // Focus mute wins. Otherwise the lower of the explicit level and the track's abafo, the
        // latter only with autoAbafar outside emCena.
        return mudoPorFoco ? 0f : Math.min(abertura, autoAbafar && !voz.p.emCena() ? voz.p.abafo() : 1f);
    }

    private void aplicar(Voz voz) {
        // g 1, volume 0.8 and abafo 0.5 give 0.4.
        motor.volume(voz.som, Math.max(PISO, voz.amplitude() * voz.p.volume() * (float) voz.abafo));
    }

    private void sair(Voz voz, float seg) {
        // A soundless voice is not added to saindo.
        if (voz.som == null) {
            return;
        }
        voz.saindo = true;
        voz.durFade = seg;
        saindo.add(voz);
    }

    private void derrubar(Voz voz) {
        if (voz.som != null) {
            motor.parar(voz.som);
        }
        voz.som = null;
    }

    private static double aproxima(double de, double para, double passo) {
        // Moves by at most passo and never overshoots.
        return de < para ? Math.min(para, de + passo) : Math.max(para, de - passo);
    }

    boolean ocioso() {
        return atual == null && saindo.isEmpty() && proximo == null;
    }

    /** Voz audível agora, ou fade-out a caminho do silêncio. Pedido agendado não conta. */
    boolean tocando() {
        return (atual != null && atual.som != null) || !saindo.isEmpty();
    }

    /** Quantas vozes estão abertas no motor. */
    int vozes() {
        return (atual != null && atual.som != null ? 1 : 0) + saindo.size();
    }

    String chaveAtual() {
        // Empty string when there is no current voice.
        return atual == null ? "" : atual.p.chave();
    }

    Voz vozAtual() {
        return atual;
    }

    List<Voz> vozesSaindo() {
        // The live list, not a copy.
        return saindo;
    }

    String info() {
        StringBuilder sb = new StringBuilder();
        if (atual != null) {
            sb.append(String.format(Locale.ROOT, "atual=%s arq=%s g=%.3f abafo=%.3f som=%s",
                atual.p.chave(), atual.p.arquivo(), atual.g, atual.abafo, atual.som != null));
        } else {
            sb.append("atual=-");
        }
        for (Voz v : saindo) {
            sb.append(String.format(Locale.ROOT, " saindo=%s g=%.3f", v.p.chave(), v.g));
        }
        return sb.toString();
    }
}
