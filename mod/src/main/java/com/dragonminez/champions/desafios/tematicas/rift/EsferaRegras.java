package com.dragonminez.champions.desafios.tematicas.rift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** As regras da esfera, sem tocar no mundo: no pedestal ela espera alguém ficar perto por
 *  pegarSegundos; carregada, fica acima da cabeça e escapa se o portador sobe demais por tempo
 *  demais, sai da sala ou a carrega além do limite; passada, voa em linha até alguém a pegar ou
 *  ela bater; depois rola de volta ao pedestal. */
public final class EsferaRegras {

    public enum Estado { PEDESTAL, CARREGADA, PASSE, ROLANDO }

    public enum Tipo { PEGOU, PEGOU_PASSE, PASSOU, CAIU, ESCAPOU, VOLTOU }

    public record Evento(Tipo tipo, @Nullable UUID quem, String motivo) {}

    /** Um jogador da sala neste instante: onde pisa, a altura, a distância ao chão e se está em jogo. */
    public record Jogador(UUID id, Vec3 pes, double altura, double acimaDoChao, boolean emJogo) {
        Vec3 meio() { return pes.m_82520_(0, altura * 0.5, 0); }
    }

    /** Segundos após o passe em que quem passou ainda não pode pegar a esfera de volta. */
    static final double PASSE_PROPRIO = 0.6;
    /** Quanto acima da cabeça do portador a esfera fica. */
    public static final double ACIMA_DA_CABECA = 0.75;

    private final RiftConfig.Esfera cfg;
    private final Vec3 pedestal, centro;

    private Estado estado = Estado.PEDESTAL;
    private Vec3 pos;
    private @Nullable UUID portador, ultimoPortador;
    private double carregando;
    private double acima;                   // tempo contínuo acima de tetoAltura
    /**
     * Starts large so the former-carrier lockout in the rolling state is already expired before
     * anyone has held the sphere.
     */
    private double desdeQueSoltou = 999;
    private final Map<UUID, Double> noPedestal = new HashMap<>();

    private Vec3 vel = Vec3.f_82478_; private double voou, passeT; private @Nullable UUID passouQuem;
    private Vec3 rolaDe = Vec3.f_82478_; private double rola;

    public EsferaRegras(RiftConfig.Esfera cfg, Vec3 pedestal, Vec3 centro) {
        this.cfg = cfg; this.pedestal = pedestal; this.centro = centro; this.pos = pedestal;
    }

    public Estado estado() { return estado; }
    public boolean noPedestal() { return estado == Estado.PEDESTAL; }
    /** Está nas mãos de alguém, voando ou rolando de volta. */
    public boolean fora() { return estado != Estado.PEDESTAL; }
    public @Nullable UUID portador() { return estado == Estado.CARREGADA ? portador : null; }
    public Vec3 pos() { return pos; }
    public Vec3 pedestal() { return pedestal; }
    public double carregando() { return carregando; }

    /** 0..1 da barra: a espera no pedestal, a volta rolando ou o tempo carregada. */
    public double progresso() {
        return switch (estado) {
            // Shows the longest current wait. With pegarSegundos 2 and a best wait of 1.5, the bar
            // is 0.75. With nobody near, it is 0.
            case PEDESTAL -> Math.min(1, noPedestal.values().stream().mapToDouble(d -> d).max().orElse(0) / cfg.pegarSegundos());
            case ROLANDO -> Math.min(1, rola);
            case CARREGADA -> Math.min(1, carregando / cfg.carregarMax());
            default -> 0;
        };
    }
    /** 0..1 do tempo acima do teto em relação à tolerância. */
    public double alto() { return estado == Estado.CARREGADA && cfg.tetoGraca() > 0 ? Math.min(1, acima / cfg.tetoGraca()) : 0; }

    public List<Evento> tick(double dt, int passeAcertos, List<Jogador> jogadores) {
        List<Evento> out = new ArrayList<>();
        // A negative dt is treated as zero, so no timer ever runs backwards.
        if (dt < 0) dt = 0;
        desdeQueSoltou += dt;
        switch (estado) {
            case PEDESTAL -> pedestal(dt, jogadores, out);
            case CARREGADA -> carregada(dt, jogadores, out);
            case PASSE -> passe(dt, passeAcertos, jogadores, out);
            case ROLANDO -> rolando(dt, jogadores, out);
        }
        return out;
    }

    private void pedestal(double dt, List<Jogador> jogadores, List<Evento> out) {
        pos = pedestal;
        // The map is rebuilt every tick. A player who is out of range, or out of play, for even
        // one tick loses all accumulated time.
        Map<UUID, Double> novo = new HashMap<>();
        UUID agarrou = null;
        for (Jogador j : jogadores) {
            if (!j.emJogo()) continue;
            double d = Math.hypot(j.pes().f_82479_ - pedestal.f_82479_, j.pes().f_82481_ - pedestal.f_82481_);
            // A player counts only within pegarRaio horizontally and within 2.5 vertically of the
            // point 0.9 below the pedestal.
            if (d > cfg.pegarRaio() || Math.abs(j.pes().f_82480_ - (pedestal.f_82480_ - 0.9)) > 2.5) continue;
            double t = noPedestal.getOrDefault(j.id(), 0.0) + dt;   // quem sai zera
            novo.put(j.id(), t);
            // If several players pass pegarSegundos on the same tick, the first in list order
            // takes the sphere.
            if (agarrou == null && t >= cfg.pegarSegundos()) agarrou = j.id();
        }
        noPedestal.clear(); noPedestal.putAll(novo);
        if (agarrou != null) { pegar(agarrou, jogadores); out.add(new Evento(Tipo.PEGOU, agarrou, "")); }
    }

    private void carregada(double dt, List<Jogador> jogadores, List<Evento> out) {
        Jogador t = de(jogadores, portador);
        if (t == null || !t.emJogo()) { soltar(Tipo.CAIU, "fora", out); return; }   // o portador sumiu ou saiu do jogo
        // The position is updated before any drop check, so a drop rolls from where the sphere is
        // on this tick.
        pos = t.pes().m_82520_(0, t.altura() + ACIMA_DA_CABECA, 0);                 // acima da cabeça
        carregando += dt;
        // Any tick at or below tetoAltura zeroes the count, so only continuous time counts. With
        // tetoGraca 1.5 and 0.5 ticks, the fourth tick above escapes, because only 2.0 is greater
        // than 1.5.
        if (t.acimaDoChao() > cfg.tetoAltura()) acima += dt; else acima = 0;
        if (acima > cfg.tetoGraca()) { soltar(Tipo.ESCAPOU, "alto", out); return; }
        double d = Math.hypot(t.pes().f_82479_ - centro.f_82479_, t.pes().f_82481_ - centro.f_82481_);
        if (d > cfg.raioSala()) { soltar(Tipo.ESCAPOU, "longe", out); return; }
        if (carregando >= cfg.carregarMax()) soltar(Tipo.ESCAPOU, "tempo", out);
    }

    private void passe(double dt, int passeAcertos, List<Jogador> jogadores, List<Evento> out) {
        passeT += dt;
        // passeAcertos is the number of steps this tick, and a negative value means none. The
        // range can overshoot by up to one step. With distance 10 and speed 3, the flight stops at
        // 12.
        for (int i = 0, n = Math.max(0, passeAcertos); i < n && voou < cfg.passeDistancia(); i++) {
            pos = pos.m_82549_(vel);                                  // um passo de vel por repetição
            voou += vel.m_82553_();
        }
        // Within PASSE_PROPRIO seconds the passer cannot catch their own pass, which keeps the
        // sphere from landing straight back in their hands.
        Jogador agarrou = encostou(jogadores, passeT < PASSE_PROPRIO ? passouQuem : null);
        // The catch is checked before range runs out, so a catch on the last step wins over
        // rolling.
        if (agarrou != null) { pegar(agarrou.id(), jogadores); out.add(new Evento(Tipo.PEGOU_PASSE, agarrou.id(), "")); return; }
        // The small tolerance absorbs rounding in the summed step lengths.
        if (voou >= cfg.passeDistancia() - 1e-6) rolar(pos);          // alcance esgotado: rola de volta
    }

    private void rolando(double dt, List<Jogador> jogadores, List<Evento> out) {
        rola += dt / cfg.voltaSegundos();
        if (rola >= 1) { estado = Estado.PEDESTAL; pos = pedestal; rola = 1; noPedestal.clear();
            out.add(new Evento(Tipo.VOLTOU, null, "")); return; }
        // This eases from rolaDe to the pedestal. At rola 0.25 the sphere has covered 0.15625 of
        // the way, and at 0.5 it is halfway.
        pos = rolaDe.m_82549_(pedestal.m_82546_(rolaDe).m_82490_(suave(rola)));
        // Whoever last dropped or passed the sphere cannot take it back for recargaPortador
        // seconds, but everyone else can.
        Jogador agarrou = encostou(jogadores, desdeQueSoltou < cfg.recargaPortador() ? ultimoPortador : null);
        if (agarrou != null) { pegar(agarrou.id(), jogadores); out.add(new Evento(Tipo.PEGOU, agarrou.id(), "")); }
    }

    /** Um golpe forte no portador derruba a esfera. */
    public List<Evento> golpeForte(UUID causa) {
        List<Evento> out = new ArrayList<>();
        if (estado == Estado.CARREGADA && causa != null && causa.equals(portador))
            soltar(Tipo.CAIU, "golpe", out);
        return out;
    }

    /** O portador passa a esfera na direção da mira, com a inclinação vertical limitada. */
    public List<Evento> passar(UUID id, Vec3 mira) {
        List<Evento> out = new ArrayList<>();
        if (estado != Estado.CARREGADA || id == null || !id.equals(portador)) return out;
        Vec3 m = mira == null || mira.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : mira.m_82541_();
        // The vertical part is clamped to ±0.35. hr then rescales the horizontal part so the
        // direction stays unit length; at 0.35, hr is about 0.937.
        double inc = Math.max(-0.35, Math.min(0.35, m.f_82480_));   // teto de inclinação
        Vec3 h = new Vec3(m.f_82479_, 0, m.f_82481_);
        // A straight up or straight down aim has no horizontal part and falls back to the first
        // axis.
        if (h.m_82556_() < 1e-8) h = new Vec3(1, 0, 0); else h = h.m_82541_();
        double hr = Math.sqrt(1 - inc * inc);
        vel = new Vec3(h.f_82479_ * hr, inc, h.f_82481_ * hr).m_82490_(cfg.passeVelocidade());
        voou = 0; passeT = 0; passouQuem = id; ultimoPortador = id; desdeQueSoltou = 0;
        portador = null; carregando = 0; acima = 0;
        estado = Estado.PASSE;
        out.add(new Evento(Tipo.PASSOU, id, ""));
        return out;
    }

    /**
     * This only acts on a sphere in flight. A null point rolls it from the current position.
     */
    public void bateu(Vec3 onde) { if (estado == Estado.PASSE) rolar(onde == null ? pos : onde); }

    public void voltarJa() {
        estado = Estado.PEDESTAL; pos = pedestal; portador = null; noPedestal.clear();
    }

    private void pegar(UUID id, List<Jogador> jogadores) {
        estado = Estado.CARREGADA; portador = id; carregando = 0; acima = 0; noPedestal.clear();
        Jogador t = de(jogadores, id);
        // If the carrier is absent from the list, pos stays as it was, and the next tick drops the
        // sphere.
        if (t != null) pos = t.pes().m_82520_(0, t.altura() + ACIMA_DA_CABECA, 0);
    }
    private void soltar(Tipo motivo, String quando, List<Evento> out) {
        UUID era = portador; ultimoPortador = era; desdeQueSoltou = 0;
        portador = null; carregando = 0; acima = 0;
        rolar(pos);
        out.add(new Evento(motivo, era, quando));
    }
    private void rolar(Vec3 de) { estado = Estado.ROLANDO; rolaDe = de; rola = 0; vel = Vec3.f_82478_; }

    /** O jogador em jogo mais perto da esfera dentro de pegarPasseRaio, ignorando menosEste. */
    private @Nullable Jogador encostou(List<Jogador> jogadores, @Nullable UUID menosEste) {
        Jogador melhor = null; double dm = cfg.pegarPasseRaio();
        for (Jogador j : jogadores) {
            if (!j.emJogo() || j.id().equals(menosEste)) continue;
            double d = j.meio().m_82554_(pos);                        // distância até o meio do corpo
            // Using <= means that on equal distances the later player in the list wins.
            if (d <= dm) { dm = d; melhor = j; }
        }
        return melhor;
    }
    private static @Nullable Jogador de(List<Jogador> jogadores, @Nullable UUID id) {
        if (id == null) return null;
        for (Jogador j : jogadores) if (j.id().equals(id)) return j;
        return null;
    }

    /** Smoothstep: a esfera chega ao pedestal devagar. */
    static double suave(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
}
