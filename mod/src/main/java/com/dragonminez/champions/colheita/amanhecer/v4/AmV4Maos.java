package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmMusicaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.comum.AmCombateCalc;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * As mãos da noite durante a aurora: agenda o domínio, adia os punhos da aurora enquanto ele dura e
 * guarda o início em {@link AmV4Dados} para quem voltar no meio.
 */
public final class AmV4Maos {

    private AmV4Maos() {}

    static AmV4Config.Maos cfg() { return AmV4Servidor.cfg().maos; }

    /** O bloco é o sobreposto pelas mãos, com a peça ligada e o bloco longo o bastante no eixo? */
    public static boolean minha(String bloco) {
        // A null block short-circuits before any config lookup.
        return bloco != null && AmV4Servidor.peca("maos") && bloco.equals(cfg().sobreposto)
                && AmV4Janelas.ehV4(AmShow.get(), bloco, cfg().compassos);
    }

    /** A duração do bloco sobreposto no eixo, em ms; sem ela, os compassos da config. */
    static long durMs() {
        // Fallback example: 8 compassos → 13.714 s → 13714 ms after rounding.
        return Math.round(AmV4Janelas.durSobreposto(AmShow.get(), cfg().sobreposto,
                cfg().compassos * 1.7142857142857142) * 1000);
    }

    /** O início do laço da música da aurora, ou 0 sem laço, sem dado ou em erro. */
    static double fase() {
        // Any runtime failure while reading the music data yields phase 0 rather than aborting the
        // schedule.
        try {
            AmMusicaCalc.Deixa dx = AmMusicaCalc.deixa(AmShow.get() == null ? null
                    : AmShow.get().bloco("aurora"));
            // Falls back to the "aurora" table entry when the axis block yields no cue.
            if (dx == null) dx = AmMusicaCalc.tabela("aurora");
            return (dx != null && dx.temLaco()) ? dx.lacoDe() : 0;
        } catch (RuntimeException ignored) { return 0; }
    }

    /** Agenda o domínio, avisa os participantes e devolve o seu início ({@code ep}). */
    public static long iniciar(MinecraftServer s, AmanhecerDados d, long agora) {
        AmV4Config.Maos k = cfg();
        long e = AmV4Calc.cabecaMs(d.etapaInicioMs, agora, fase(), 1.7142857142857142, k.antecedencia);
        long f = e + durMs();
        // These statics hold one domain per server. A new call overwrites the previous one.
        ep = e; fim = f; disparo = agora;
        // Salvo nos dados do mundo: quem voltar no meio vê o domínio de novo.
        AmV4Dados v = AmV4Dados.de(s);
        // Stored in world data so passo can rebuild ep/fim once the statics are cleared or lost.
        v.maosEp = e; v.m_77762_();
        // Os punhos da aurora esperam o domínio passar.
        int g = AmV4Ponte.adiarPunhosAurora(f + 1000);
        dominios++;
        JsonObject o = new JsonObject();
        o.addProperty("k", "maos"); o.addProperty("ep", e); o.addProperty("fim", f);
        AmV4Servidor.enviar(AmV4Ponte.participantes(s), o);
        AmV4Servidor.LOG.info("[Amanhecer/v4] the Hands of the Night at {} ({} ms after the 25%), until {}",
                e, e - agora, f);
        AmV4Servidor.obs("maos_agenda", e, f, agora, g);
        return e;
    }

    /** O domínio reserva este instante (com folga antes e depois) e a peça está ligada? */
    public static boolean reservado(long agora) {
        try {
            // The reserved span runs from 100 ms before disparo to 1500 ms after fim. Linkage
            // errors count as "not reserved".
            return ep > 0 && agora >= disparo - 100 && agora < fim + 1500
                    && AmV4Servidor.peca("maos");
        } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /** Passo por tick: fora da aurora, limpa; nela, recupera o domínio salvo e, enquanto ele dura,
     *  segue adiando os punhos da aurora. */
    public static void passo(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                             AmanhecerServico.Etapa e, List<ServerPlayer> part, long agora) {
        // Leaving the aurora clears only the statics. v.maosEp stays for estado.
        if (e != AmanhecerServico.Etapa.AURORA) { if (ep != 0) limpar(); return; }
        // Recupera o domínio salvo desta etapa.
        if (ep == 0 && v.maosEp > 0 && v.maosEp >= d.etapaInicioMs - 1000) {
            // The original trigger time is not saved, so disparo is rebuilt as 1 s before ep.
            ep = v.maosEp; disparo = ep - 1000; fim = ep + durMs();
        }
        if (ep <= 0 || agora >= fim || !AmV4Servidor.peca("maos")) return;
        AmV4Ponte.adiarPunhosAurora(fim + 1000);
    }

    /** Os jogadores dentro da arena da aurora (raio mais margem, até 60 blocos de altura). */
    static List<ServerPlayer> alvos(List<ServerPlayer> pl) {
        Vec3 c = AmanhecerLugares.arenaAurora();
        double r = AmV4Ponte.raioAurora() + cfg().margemRaio;
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : pl) {
            double dx = p.m_20185_() - c.f_82479_;
            double dz = p.m_20189_() - c.f_82481_;
            // Squared distances avoid a square root. The third coordinate must lie strictly within
            // 60 of the centre, above or below.
            if (dx * dx + dz * dz <= r * r && Math.abs(p.m_20186_() - c.f_82480_) < 60) l.add(p);
        }
        return l;
    }

    /** O sopro num jogador: empurra e, se configurado, apaga a luz. */
    static void sopro(MinecraftServer s, AmanhecerDados d, ServerPlayer p, long agora) {
        AmV4Config.Maos k = cfg();
        Vec3 de = AmV4Ponte.alvoRei(d, agora); // empurra a partir do rei...
        if (de == null) de = AmanhecerLugares.arenaAurora(); // ...ou, sem rei, do centro da arena.
        AmV4Ponte.empurrar(p, de, k.soproEmpurrao);
        if (k.soproApagaLuz) AmV4Ponte.apagarLuz(p, agora);
        empurrados++;
    }

    /** Soma os lumes por participante, limitados por {@link AmCombateCalc#lumes}. */
    static double salva(MinecraftServer s, AmanhecerDados d, int n) {
        AmV4Config.Maos k = cfg();
        double l = AmCombateCalc.lumes(n, k.lumesPorParticipante, d.metaLumes, k.tetoFracaoAurora);
        AmV4Ponte.somarLumes(d, l);
        // Rounds per call: three gifts of 0.4 add 0 to luzDada although 1.2 was given.
        luzDada += Math.round(l);
        return l;
    }

    /** O domínio salvo ({@code ep} e {@code fim}), ou {@code null} sem domínio. */
    static com.google.gson.JsonObject estado(AmV4Dados v) {
        if (v.maosEp <= 0) return null;
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("ep", v.maosEp);
        // fim is recomputed from the current duration, so it follows later config or axis changes.
        o.addProperty("fim", v.maosEp + durMs());
        return o;
    }

    static void limpar(){ disparo=0; fim=0; ep=0;}

    /**
     * 0 means no domain. status and reservado rely on that.
     */
    static long ep, fim, disparo;

    /** Contadores da sessão. */
    public static long dominios, empurrados, luzDada;

    static String status(AmV4Dados v) {
        if (!AmV4Servidor.peca("maos")) return "hands OFF (v3)";
        long agora = AmanhecerServico.agora();
        return String.format(Locale.ROOT, "hands: %s | domains %d, pushed %d, light given %d",
                ep == 0 ? "-" : agora < ep ? "scheduled" : agora < fim ? "DOME" : "done",
                dominios, empurrados, luzDada);
    }
}
