package com.dragonminez.champions.sagamotor.logica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Disputa de UMA etapa do choque, simulada em passos fixos de {@link #PASSO_MS}.
 *
 *   pressão(x) = pressao(faixa(x)) · alivio(t disputa) · alivioFalha^falhasAntes ·
 *                escala_grupo · fator_onda(se onda ativa)
 *   d x/dt     = k · ( forçaGrupo − pressão(x) )      [+ impulsos de dom, voz e impulso()]
 *   x → 1 vence ("recuou"); x → 0 falha ("esmagou"); tempoMax ou ninguém com força por semNinguemS → falha.
 *
 * A força do grupo é a soma das forças dos jogadores, da maior para a menor, ponderadas por regras.grupo.
 * No modo INTERCEPTA a força do grupo enche um acumulador até o limiar da etapa.
 * As ondas são sorteadas com seed própria (determinístico).
 */
public final class ChoqueDisputa {

    public enum Estado { ENTRA, DISPUTA, VITORIA, FALHA }
    /** Evento drenado pelo motor a cada avanço. */
    public record Evento(String tipo, long ms, UUID quem, double valor) { }
    /** Voz disparada quando a marca alcança a posição x. */
    public record Voz(double x, String fala, double impulso, boolean goku) { }

    public static final long PASSO_MS = 50L;
    /** Estado mutável de cada integrante dentro da etapa. */
    public static final class Jogador {
        boolean segura, caido, perto = true, segurou; double mira = 1;
        double carga, ritmo, forca;
        /**
         * domEm starts at a quarter of Long.MIN_VALUE so that "ms - domEm" in dom() cannot
         * overflow, and the first dom always passes the cooldown. ciclo starts at MIN_VALUE so
         * that the first touch never matches a cycle.
         */
        long ciclo = Long.MIN_VALUE, firmeAte = Long.MIN_VALUE; long domEm = Long.MIN_VALUE / 4; int doms;
        /** eficiência do último toque (-1 = nenhum toque ainda) */
        double ultimaEf = -1;
        /** últimas fases tocadas, para detectar toque robótico na mesma fase */
        final float[] amostras = new float[6]; int nAmostras, iAmostra;
        public double carga() { return carga; } public double ritmo() { return ritmo; } public double mira() { return mira; }
        public double forca() { return forca; } public boolean caido() { return caido; } public boolean segura() { return segura; }
        public boolean perto() { return perto; } public boolean segurou() { return segurou; }
        public boolean firme(long agora) { return agora < firmeAte; }
        public double ultimoToque() { return ultimaEf; }
    }

    /** Entrada enfileirada, aplicada em ordem de tempo e de chegada. */
    private record Entrada(long ms, int ordem, Runnable acao) { }

    private final ChoqueRegras regras;
    private final ChoqueRegras.Etapa etapa;
    private final long inicioMs;
    private final long origemRitmoMs;
    private final long fimInterceptaMs;
    private final int falhasAntes;
    private final List<Voz> vozes;
    private final boolean[] vozDada;
    private final Map<UUID, Jogador> jogadores = new LinkedHashMap<>();
    private final List<Entrada> fila = new ArrayList<>();
    private final List<Evento> eventos = new ArrayList<>();
    private int ordem; private long seed;

    private long tMs; private double x, acum, xMax; private Estado estado = Estado.ENTRA;
    private long disputaDesde = Long.MIN_VALUE, ninguemDesde = Long.MIN_VALUE;
    private long ondaAvisoDe = Long.MIN_VALUE, ondaDe = Long.MIN_VALUE, ondaAte = Long.MIN_VALUE, proximaOnda = Long.MAX_VALUE;
    /** se o início da onda atual já foi emitido como evento */
    private boolean ondaAnunciada = true;
    private double apoioForca; private long apoioAte = Long.MIN_VALUE;
    private int faixa; private double forcaGrupo; private double pressao; private double escala = 1;
    private final double[] historico = new double[6]; private int iHist;
    private String motivoFim = "";

    public ChoqueDisputa(ChoqueRegras regras, ChoqueRegras.Etapa etapa, long inicioMs, long fimInterceptaMs,
        int falhasAntes, double inicioX, List<Voz> vozes, long seed) {
        this.regras = regras; this.etapa = etapa; this.inicioMs = inicioMs; this.tMs = inicioMs; this.origemRitmoMs = inicioMs;
        this.fimInterceptaMs = fimInterceptaMs; this.falhasAntes = Math.max(0, falhasAntes);
        List<Voz> copia = new ArrayList<>(vozes == null ? List.of() : vozes);
        copia.sort((a, b) -> Double.compare(a.x(), b.x())); this.vozes = Collections.unmodifiableList(copia);
        this.vozDada = new boolean[copia.size()];
        this.seed = seed ^ 0x5DEECE66DL;
        // Only long stages keep a starting position. inicioX outside (0,1) falls back to
        // etapa.inicio(). A short stage starts at 0, so a step with pressure above the group force
        // ends it as "esmagou".
        this.x = etapa.longa() ? (inicioX > 0 && inicioX < 1 ? inicioX : etapa.inicio()) : 0.0;
        this.xMax = x; Arrays.fill(historico, x);
        // vozes já alcançadas na posição inicial não disparam
        for (int i = 0; i < copia.size(); i++) if (copia.get(i).x() <= x) vozDada[i] = true;
        if (etapa.longa() && etapa.ondas() != null) {
            // The first wave is warned after the entry time plus one random interval.
            proximaOnda = inicioMs + Math.round(etapa.entradaS() * 1000)
                + Math.round(1000 * entre(etapa.ondas().cadaDeS(), etapa.ondas().cadaAteS()));
        }
    }

    // ===================== Entradas (enfileiradas e aplicadas durante o avanço) =====================
    /** Atualiza segurar, queda, proximidade e mira (0..1) do jogador. */
    public void estado(UUID u, long ms, boolean segura, boolean caido, boolean perto, double mira) {
        enfileirar(ms, () -> { Jogador j = jogadores.computeIfAbsent(u, k -> new Jogador());
            j.segura = segura; j.caido = caido; j.perto = perto; j.mira = Math.max(0, Math.min(1, mira)); });
    }
    public void toque(UUID u, long ms, double alvo) { enfileirar(ms, () -> tocar(u, ms, alvo)); }
    public void impulso(long ms, double delta, String tipo) { enfileirar(ms, () -> empurrar(ms, delta, tipo)); }
    public void dom(UUID u, long ms) {
        enfileirar(ms, () -> {
            if (etapa.dom() == null) return;
            Jogador j = jogadores.computeIfAbsent(u, k -> new Jogador());
            if (j.doms >= etapa.dom().max()) return;
            if (ms - j.domEm < Math.round(etapa.dom().recargaS() * 1000)) return;
            j.doms++; j.domEm = ms; empurrar(ms, etapa.dom().impulso(), "dom");
        });
    }
    /**
     * A player who leaves loses charge, rhythm and doms, and comes back from zero.
     */
    public void sair(UUID u, long ms) { enfileirar(ms, () -> jogadores.remove(u)); }
    private void enfileirar(long ms, Runnable a) {
        if (estado == Estado.VITORIA || estado == Estado.FALHA) return;
        // Late input is clamped to the current time, so it applies at the next step instead of
        // being lost. ordem keeps arrival order between equal times. Input after the end is
        // dropped.
        fila.add(new Entrada(Math.max(ms, tMs), ordem++, a));
    }

    /** Avança até {@code ateMs} em passos de {@link #PASSO_MS}. Devolve os eventos novos. */
    public List<Evento> avancar(long ateMs) {
        fila.sort((u, v) -> u.ms() != v.ms() ? Long.compare(u.ms(), v.ms()) : Integer.compare(u.ordem(), v.ordem()));
        while (tMs + PASSO_MS <= ateMs && estado != Estado.VITORIA && estado != Estado.FALHA) {
            long t = tMs + PASSO_MS;
            while (!fila.isEmpty() && fila.get(0).ms() < t) fila.remove(0).acao().run();
            passo(tMs, PASSO_MS / 1000.0);
            tMs = t;
        }
        // Input still queued after the end is discarded.
        if (estado == Estado.VITORIA || estado == Estado.FALHA) fila.clear();
        if (eventos.isEmpty()) return List.of();
        List<Evento> out = new ArrayList<>(eventos); eventos.clear(); return out;
    }

    private void passo(long agora, double dt) {
        boolean onda = ondaAtiva(agora);
        // 1) carga/ritmo + agregação da força, da maior para a menor, ponderada por regras.grupo
        double[] forcas = new double[jogadores.size()];
        int n = 0; double soma = 0;
        for (Jogador j : jogadores.values()) {
            boolean s = j.segura && !j.caido;
            if (s && j.perto) j.segurou = true;
            // Charge also rises while the player is far away. For example, sobeS 2 gives +0.025
            // per 50 ms step, so 40 steps to full.
            j.carga = Math.max(0, Math.min(1, j.carga + (s ? dt / regras.carga.sobeS() : -dt / regras.carga.caiS())));
            // Rhythm halves every meiaVidaS seconds regardless of touches.
            j.ritmo *= Math.pow(0.5, dt / regras.ritmo.meiaVidaS());
            // ROMPE ignores aim.
            double mira = (etapa.modo() == ChoqueRegras.Modo.ROMPE) ? 1.0 : j.mira;
            double forca = (j.perto && !j.caido) ? mira * j.carga * (regras.base + j.ritmo) : 0.0;
            if (onda && agora < j.firmeAte && etapa.ondas() != null) forca *= etapa.ondas().firme();
            j.forca = forca; forcas[n++] = forca; soma += forca;
        }
        Arrays.sort(forcas, 0, n);
        double agregada = 0;
        for (int i = 0; i < n; i++) {
            double val = forcas[n - 1 - i];
            // Players beyond the length of grupo reuse its last weight, so grupo needs at least
            // one entry whenever anyone is present.
            double buff = i < regras.grupo.length ? regras.grupo[i] : regras.grupo[regras.grupo.length - 1];
            agregada += val * buff;
        }
        double maior = n == 0 ? 0 : forcas[n - 1];
        // Example: forces 0.8, 0.5, 0.3 with grupo {1, 0.5} give agregada 1.2 and a ratio of 1.5.
        // With escalaGrupo 0.4 that makes escala 1.2. If nobody pushes, escala stays 1.
        escala = maior <= 1e-9 ? 1.0 : 1.0 + regras.escalaGrupo * (agregada / maior - 1.0);
        forcaGrupo = agregada + ((agora < apoioAte) ? apoioForca : 0);
        // marca desde quando ninguém aplica força
        if (soma <= 1e-9) { if (ninguemDesde == Long.MIN_VALUE) ninguemDesde = agora; } else ninguemDesde = Long.MIN_VALUE;
        if (etapa.modo() == ChoqueRegras.Modo.INTERCEPTA) { passoIntercepta(agora, dt); return; }
        // ENTRA: sem pressão. Após entradaS, começa a DISPUTA.
        if (estado == Estado.ENTRA) { pressao = 0; if (agora - inicioMs >= Math.round(etapa.entradaS() * 1000)) {
            estado = Estado.DISPUTA; disputaDesde = agora; eventos.add(new Evento("disputa", agora, null, x)); } return; }
        // 2) onda: aviso, início e sorteio da próxima
        if (etapa.ondas() != null) {
            // The ondaAvisoDe < proximaOnda check allows one warning per drawn wave. The next wave
            // is drawn from the end of this one.
            if (agora >= proximaOnda && ondaAvisoDe < proximaOnda) {
                ondaAvisoDe = agora;
                ondaDe = agora + Math.round(etapa.ondas().avisoS() * 1000);
                ondaAte = ondaDe + Math.round(etapa.ondas().durS() * 1000);
                proximaOnda = ondaAte + Math.round(1000 * entre(etapa.ondas().cadaDeS(), etapa.ondas().cadaAteS()));
                ondaAnunciada = false;
                eventos.add(new Evento("onda_aviso", agora, null, (ondaDe - agora)));
            }
            if (!ondaAnunciada && ondaDe != Long.MIN_VALUE && agora >= ondaDe) {
                ondaAnunciada = true;
                eventos.add(new Evento("onda", agora, null, (ondaAte - ondaDe))); }
        }
        // 3) faixa + pressão + movimento
        double tDisp = (agora - disputaDesde) / 1000.0;
        int f = etapa.faixaDe(x);
        if (f != faixa) { faixa = f; eventos.add(new Evento("faixa", agora, null, f)); }
        // The failure relief compounds. For example, alivio 0.9 after 2 failures gives a factor of
        // 0.81.
        pressao = etapa.pressao()[f] * regras.alivio.fator(tDisp) * Math.pow(regras.falha.alivio(), falhasAntes)
            * escala * (ondaAtiva(agora) ? etapa.ondas().fator() : 1.0);
        mover(agora, etapa.k() * (forcaGrupo - pressao) * dt);
        if (estado == Estado.DISPUTA && ninguemDesde != Long.MIN_VALUE
                && agora - ninguemDesde >= Math.round(regras.falha.semNinguemS() * 1000)) fim(agora, Estado.FALHA, "ninguem");
        // Looks one step ahead, so the last step starts PASSO_MS before tempoMaxMs. For example,
        // with 60000 ms the dispute ends at disputaDesde + 59950.
        if (estado == Estado.DISPUTA && (agora + PASSO_MS - disputaDesde) >= etapa.tempoMaxMs()) fim(agora, Estado.FALHA, "tempo");
    }

    public long restanteMs(long agora) {
        if (etapa.modo() == ChoqueRegras.Modo.INTERCEPTA) return Math.max(0L, fimInterceptaMs - agora);
        if (disputaDesde == Long.MIN_VALUE) return etapa.tempoMaxMs();
        return Math.max(0L, disputaDesde + etapa.tempoMaxMs() - agora);
    }

    /** Etapa longa em disputa perto de falhar: marca abaixo de {@code limite}, menos de 15 s ou ninguém segurando há tempo. */
    public boolean perigo(long agora, double limite) {
        if (etapa.longa() && estado == Estado.DISPUTA) {
            // The "alone" warning comes 8 s before the failure. For example, semNinguemS 20 gives
            // 12 s, and values below 8 give 0.
            boolean sozinho = ninguemDesde != Long.MIN_VALUE
                && agora - ninguemDesde >= Math.round(Math.max(0.0, regras.falha.semNinguemS() - 8.0) * 1000);
            return x < limite || restanteMs(agora) < 15000L || sozinho;
        }
        return false;
    }

    /** INTERCEPTA: acumula a força do grupo até o limiar, sem pressão; falha ao passar de fimInterceptaMs. */
    private void passoIntercepta(long agora, double dt) {
        // INTERCEPTA has no ENTRA phase and enters DISPUTA on its first step.
        estado = Estado.DISPUTA;
        if (disputaDesde == Long.MIN_VALUE) disputaDesde = agora;
        pressao = 0;
        acum += forcaGrupo * dt;
        x = Math.min(1.0, acum / etapa.limiar());
        if (acum >= etapa.limiar()) { fim(agora, Estado.VITORIA, "cheio"); return; }
        // Fails when the next step would pass fimInterceptaMs.
        if (agora + PASSO_MS > fimInterceptaMs) fim(agora, Estado.FALHA, "tempo");
    }

    /** Move a marca, dispara as vozes alcançadas e verifica o fim da disputa. */
    private void mover(long agora, double delta) {
        x = Math.max(0, Math.min(1, x + delta));
        // A ring buffer of the last positions, read by velocidade().
        historico[iHist] = x; iHist = (iHist + 1) % historico.length;
        if (x > xMax) {                      // vozes da marca: disparam uma vez ao alcançar a posição
            xMax = x;
            for (int i = 0; i < vozes.size(); i++) {
                // Loops over every voice, not just the next one, so a big jump fires all voices it
                // passed.
                if (!vozDada[i] && !(vozes.get(i).x() > xMax)) {
                    vozDada[i] = true; Voz vz = vozes.get(i);
                    if (vz.goku() && etapa.goku() != null) {
                        apoioForca = etapa.goku().forca(); apoioAte = agora + Math.round(etapa.goku().duraS() * 1000);
                        eventos.add(new Evento("goku", agora, null, etapa.goku().duraS()));
                    } else eventos.add(new Evento("voz", agora, null, vz.impulso()));
                    // Only positive impulses move the marker, but the voice event is emitted
                    // anyway. xMax is not raised by the impulse, so voices it passes fire on the
                    // next rise.
                    if (vz.impulso() > 0) x = Math.min(1, x + vz.impulso());
                }
            }
        }
        // Impulses during ENTRA move the marker but never end the stage.
        if (estado != Estado.DISPUTA) return;
        if (x >= 1 - 1e-9) fim(agora, Estado.VITORIA, "recuou");
        else if (x <= 1e-9) fim(agora, Estado.FALHA, "esmagou");
    }

    /** Impulso pontual na marca. Na INTERCEPTA soma direto no acumulador. */
    private void empurrar(long agora, double delta, String tipo) {
        if (etapa.modo() == ChoqueRegras.Modo.INTERCEPTA) {
            // delta is a fraction of the threshold. For example, 0.1 with limiar 50 adds 5.
            // Reaching the threshold here only wins on the next step.
            acum = Math.max(0, acum + delta * etapa.limiar()); x = Math.min(1, acum / etapa.limiar());
            eventos.add(new Evento(tipo, agora, null, delta)); return;
        }
        eventos.add(new Evento(tipo, agora, null, delta));
        mover(agora, delta);
    }

    private void fim(long agora, Estado novo, String motivo) {
        estado = novo; motivoFim = motivo;
        eventos.add(new Evento(novo == Estado.VITORIA ? "vitoria" : "falha", agora, null, x));
    }

    // ===================== Toque: fase no ciclo de ritmo + anti-repetido =====================
    private void tocar(UUID u, long agora, double alvo) {
        Jogador j = jogadores.computeIfAbsent(u, k -> new Jogador());
        long periodo = regras.ritmo.periodoMs();
        // floorDiv keeps cycles correct for times before the origin. Only one touch counts per
        // period, and a repeat changes nothing, including the anti-robot samples.
        long ciclo = Math.floorDiv(agora - origemRitmoMs, periodo);
        if (ciclo == j.ciclo) { eventos.add(new Evento("repetido", agora, u, 0)); return; }
        j.ciclo = ciclo;
        // Uses only the fractional part. For example, 2.3 becomes 0.3 and -0.2 becomes 0.8.
        double fase = alvo - Math.floor(alvo);
        double efic = eficiencia(fase, regras.ritmo) * robo(j, fase);   // zona verde + toque robótico
        boolean verde = (fase >= regras.ritmo.verdeDe() && fase <= regras.ritmo.verdeAte());
        // A stumble cuts rhythm even when not holding, while the burst needs holding.
        if (!verde) j.ritmo *= (1.0 - regras.ritmo.tropeco());
        if (j.segura && !j.caido) j.ritmo += efic * regras.ritmo.burst();
        j.ultimaEf = efic;
        // Firmness lasts until the end of the current wave and needs an almost full charge.
        if (verde && ondaAtiva(agora) && j.carga >= 0.9 && etapa.ondas() != null) {
            j.firmeAte = ondaAte; eventos.add(new Evento("firme", agora, u, efic)); }
        eventos.add(new Evento(verde ? "verde" : "tropeco", agora, u, efic));
    }

    /** Eficiência do toque na fase 0..1: fora da zona verde vale {@code r.fora()}; dentro, vai de 0.6 nas
     *  bordas a 1.0 no centro. */
    public static double eficiencia(double fase, ChoqueRegras.Ritmo r) {
        if (fase < r.verdeDe() || fase > r.verdeAte()) return r.fora();
        double centro = (r.verdeDe() + r.verdeAte()) / 2.0, meia = (r.verdeAte() - r.verdeDe()) / 2.0;
        // Example: a green zone of 0.4..0.6 with phase 0.45 gives 0.6 + 0.4·0.5 = 0.8.
        return 0.6 + 0.4 * Math.max(0, 1.0 - Math.abs(fase - centro) / meia); // 0.6 na borda → 1.0 no centro
    }

    /** Fator anti-robô: 1.0 normalmente; 0.4 quando as últimas 6 fases tocadas variam menos de 0.02. */
    static double robo(Jogador j, double fase) {
        j.amostras[j.iAmostra] = (float) fase; j.iAmostra = (j.iAmostra + 1) % j.amostras.length;
        // The first six touches always return 1.0. From the seventh on, the buffer holds the last
        // six phases.
        if (j.nAmostras < j.amostras.length) { j.nAmostras++; return 1.0; }   // poucas amostras ainda: sem julgar
        float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
        for (float a : j.amostras) { mn = Math.min(mn, a); mx = Math.max(mx, a); }
        return (mx - mn) < 0.02f ? 0.4 : 1.0;                                 // fase estável → robô
    }
    /** Sorteio uniforme em [a, b) com gerador congruente linear de 64 bits. */
    private double entre(double a, double b) { seed = seed * 6364136223846793005L + 1442695040888963407L;
        // Uses the top 53 bits, so the fraction lies in [0,1).
        return a + (b - a) * (((seed >>> 11) * (1.0 / (1L << 53)))); }

    // ===================== Estado lido pelo motor =====================
    public Estado estado() { return estado; }
    public boolean acabou() { return estado == Estado.VITORIA || estado == Estado.FALHA; }
    public String motivoFim() { return motivoFim; }
    public double x() { return x; }
    public double xMax() { return xMax; }
    /**
     * historico[iHist] is the oldest of six positions, five steps back, so this is the speed over 0.25 s.
     */
    public double velocidade() { double old = historico[iHist]; return (x - old) / (((historico.length - 1) * PASSO_MS) / 1000.0); }
    public long tempoMs() { return tMs; }
    public long inicioMs() { return inicioMs; }
    /** Origem do ciclo de ritmo comum a todos os jogadores. */
    public long origemRitmoMs() { return origemRitmoMs; }
    /** Fase 0..1 do ciclo de ritmo no instante {@code agora}. */
    public double faseRitmo(long agora) { long p = regras.ritmo.periodoMs(); return (double) Math.floorMod(agora - origemRitmoMs, p) / p; }
    public double forcaGrupo() { return forcaGrupo; }
    public double pressao() { return pressao; }
    public int faixa() { return faixa; }
    public boolean ondaAtiva(long agora) { return ondaDe != Long.MIN_VALUE && agora >= ondaDe && agora < ondaAte; }
    /** Onda sorteada mas que ainda não começou. */
    public boolean ondaAvisando(long agora) { return ondaAvisoDe != Long.MIN_VALUE && agora >= ondaAvisoDe && agora < ondaDe; }
    public long ondaDe() { return ondaDe; }
    public long ondaAte() { return ondaAte; }
    public boolean apoioAtivo(long agora) { return agora < apoioAte; }
    public long apoioAte() { return apoioAte; }
    public ChoqueRegras.Etapa etapa() { return etapa; }
    public ChoqueRegras regras() { return regras; }
    public Jogador jogador(UUID u) { return jogadores.get(u); }
    /**
     * A read-only view, but the Jogador objects inside remain mutable.
     */
    public Map<UUID, Jogador> jogadores() { return Collections.unmodifiableMap(jogadores); }
    public double cheio() { return etapa.modo() == ChoqueRegras.Modo.INTERCEPTA ? Math.min(1, acum / etapa.limiar()) : x; }

    /** Progresso da etapa mapeado no trecho barraDe..barraAte da barra principal. */
    public double barra() { return etapa.barraDe() + (etapa.barraAte() - etapa.barraDe()) * Math.max(0, Math.min(1, x)); }
}
