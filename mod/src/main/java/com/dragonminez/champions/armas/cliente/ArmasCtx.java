package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.Mundo;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Fachada unica do que os efeitos do cliente enxergam: dados, corpos, camera, HUD e som. */
public final class ArmasCtx {

    /**
     * A single eager instance is shared by every client effect.
     */
    private static final ArmasCtx CTX = new ArmasCtx();

    private ArmasCtx() {}

    public static ArmasCtx get() { return CTX; }

    /** Preferencias de efeitos; cada campo nasce ligado. */
    public static final class Padrao {
        /**
         * These are volatile so that a toggle written on one thread is visible to the threads
         * reading it.
         */
        public volatile boolean rastroKi = true;
        public volatile boolean arrasto = true;
        public volatile boolean projeteis = true;
        public volatile boolean invocar = true;
    }

    public final Padrao padrao = new Padrao();

    /** Instante (nanoTime) ate quando a dessaturacao deve durar, e o estado suavizado dela. */
    private volatile long dessaturaAteNs;
    private float dessatura;
    private long dessaturaNs;

    public DadosArmas dados()                          { return ArmasCliente.dados(); }

    // === LEITORES
    /** O mundo de simulacao. */
    public Mundo mundo()                  { return ArmasPrevisao.mundo(); }

    /** O corpo de uma entidade. */
    public ArmasCorpo corpo(int entidade) { return ArmasCliente.corpo(entidade); }

    /** Todos os corpos da cena. */
    public Collection<ArmasCorpo> corpos() { return ArmasCliente.corpos(); }

    /** O corpo do jogador local. */
    public ArmasCorpo local()             { return ArmasCliente.corpoLocal(); }

    /** Estilo do corpo. */
    public String estiloDe(ArmasCorpo c)    { return ArmasCliente.estiloDe(c); }

    /** Id do estilo do corpo. */
    public String estiloIdDe(ArmasCorpo c)  { return ArmasCliente.estiloIdDe(c); }

    /** Variante da habilidade ativa quando o estilo e Ki ("lamina" se nao houver); null fora do Ki. */
    public String kiTipo(ArmasCorpo c) {
        // Null marks a non-Ki style. The "lamina" fallback applies only inside Ki.
        if (!"ki".equals(estiloDe(c))) return null;
        String v = ArmasCliente.campo(ArmasCliente.indiceAtivo(c.L), "variante");
        return v == null ? "lamina" : v;
    }

    /** Família da habilidade ativa, ou null. */
    public String familia(ArmasCorpo c) {
        // Null body or null L gives null, so no index lookup is made.
        return c == null || c.L == null ? null
                : ArmasCliente.campo(ArmasCliente.indiceAtivo(c.L), "familia");
    }

    /** Trauma de camera. */
    public void trauma(float t)                         { ArmasCamera.trauma(t); }

    /** Trauma de camera, informando se o jogador local participa. */
    public void trauma(float base, boolean participa)   { ArmasCamera.trauma(base, participa); }

    /** O jogador local e uma das entidades dadas, ou participa da cena com alguma delas? */
    public boolean participa(int... entidade) {
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        // Without a local player, nobody participates.
        if (eu == null) return false;
        for (int id : entidade)
            if (id >= 0 && (id == eu.m_19879_() || ArmasCenaCliente.participaLocal(id))) return true;
        return false;
    }

    /** Soco visual no FOV da camera. */
    public void socoFov(float fov)                      { ArmasCamera.socoFov(fov); }

    // === HUD
    /** Clarao/flash na tela. */
    public void clarao(float i)                         { ArmasHud.clarao(i); }

    /** Linhas de velocidade na tela. */
    public void linhas(float i)                         { ArmasHud.linhas(i); }

    /** Vinheta da borda da tela. */
    public void vinheta(float i)                        { ArmasHud.vinheta(i); }

    /** Pop de texto flutuante.
     *
     * @param cor cor do texto */
    public void pop(String t, int cor, int ms, float escala) { ArmasHud.pop(t, cor, ms, escala); }

    // === Feedback da arma na tela
    /** Agenda a dessaturacao. Mantem a mais longa se ja houver uma. */
    public void dessatura(int ms) {
        // The multiply is done in long, so large ms values do not overflow int. Max means a
        // shorter request never cuts a longer one. For example, if the screen is grey until
        // now+300ms and a call asks for 100ms, the deadline stays at now+300ms.
        dessaturaAteNs = Math.max(dessaturaAteNs, System.nanoTime() + ms * 1_000_000L);
    }
    /** Quando a dessaturacao agendada encerra (nanoTime). */
    public long dessaturaAte()  { return dessaturaAteNs; }

    /**
     * Estado da dessaturacao suavizada (0..1), avancado a cada chamada. Entra em ~60ms e sai em ~220ms.
     * @return o quanto a tela deve estar cinza agora
     */
    public float dessaturacao() {
        long agora = System.nanoTime();
        // On the first call dessaturaNs is still zero, so dt is 0 and nothing jumps. dt is capped
        // at 100ms, so after a long pause one step moves at most 100/220 ≈ 45% of the way out.
        float dt = dessaturaNs == 0 ? 0 : Math.min(100f, (agora - dessaturaNs) / 1_000_000f);
        dessaturaNs = agora;
        float quer = agora < dessaturaAteNs ? 1f : 0f;
        // Each call closes a fraction dt/60 of the gap while entering and dt/220 while leaving. At
        // 16ms per call that is about 27% and 7% of the remaining gap. A second call in the same
        // frame has dt near 0 and barely moves.
        dessatura += (quer - dessatura) * Math.min(1f, dt / (quer > 0 ? 60f : 220f));
        return dessatura;
    }

    /** Audio: som por id. */
    public boolean som(String id, float vol, float pitch, int delay, double x, double y, double z) {
        return ArmasSom.tocarId(id, vol, pitch, delay, x, y, z);
    }

    /** Audio: camada nomeada. */
    public void camada(String id, float tom, float vol, double x, double y, double z) {
        ArmasSom.camada(id, tom, vol, x, y, z);
    }

    /** Instancia das faiscas. */
    public ArmasFaiscas faiscas() { return ArmasFaiscas.INSTANCIA; }

    /** O relogio do cliente, em ms. */
    public double tempo() { return ArmasCliente.tempoMs(); }
}
