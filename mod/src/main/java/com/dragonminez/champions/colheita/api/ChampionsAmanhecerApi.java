/*
 * Gives commands and other events a single entry point into the Amanhecer service, its saved data
 * and its config. Each action first resolves the running server. Without one, it returns the
 * "servidor" key or a neutral value. Config changes edit the live config object in place, then go
 * through salvarConfig. That method saves and then pushes a fresh synchronization to the
 * participants at the service's current time. Read methods fall back to 0 or 0.0 when no server is
 * available.
 */
package com.dragonminez.champions.colheita.api;

import com.dragonminez.champions.colheita.servidor.AmanhecerAgendaArgs;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.colheita.servidor.ColheitaChefes;
import com.dragonminez.champions.colheita.servidor.ColheitaConfig;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fachada do Amanhecer para os comandos e para os outros eventos. Cada ação devolve {@code ""} no
 * sucesso e, na falha, a chave do erro ({@code "chave"} ou {@code "chave|argumento"}).
 */
public final class ChampionsAmanhecerApi {

    /**
     * Static-only holder; it is never instantiated.
     */
    private ChampionsAmanhecerApi() {
    }

    /**
     * Read fresh on every call, so it can be null before the server starts or after it stops.
     */
    static MinecraftServer servidor() {
        return AmanhecerServico.servidor();
    }

    /**
     * The trimmed text is tried as a UUID first, and only text that fails to parse is looked up as
     * a name. A well-formed UUID of an offline player therefore yields null without a name lookup.
     * Null server, null input or blank input also give null.
     */
    static ServerPlayer jogador(String nickOuUuid) {
        MinecraftServer srv = servidor();
        if (srv == null || nickOuUuid == null || nickOuUuid.isBlank()) return null;
        try {
            return srv.m_6846_().m_11259_(UUID.fromString(nickOuUuid.trim()));
        } catch (IllegalArgumentException naoUuid) {
            return srv.m_6846_().m_11255_(nickOuUuid.trim());
        }
    }

    /**
     * Null whenever there is no server; callers map that to "servidor" or to a zero reading.
     */
    static AmanhecerDados dados() {
        MinecraftServer srv = servidor();
        return srv == null ? null : AmanhecerDados.de(srv);
    }

    // ---------- leitura ----------

    /** O instante agendado (ms epoch), ou 0. */
    public static long t0Ms() {
        AmanhecerDados d = dados();
        return d == null ? 0L : d.t0Ms;
    }

    /** O nome da etapa em curso. */
    public static String etapa() {
        return AmanhecerServico.etapa().name();
    }

    /** O bloco do show em curso, ou "". */
    public static String bloco() {
        return AmanhecerServico.etapa().bloco();
    }

    /** Segundos dentro do bloco em curso. */
    public static double tBloco() {
        AmanhecerDados d = dados();
        // Measured against the service clock, not the system clock.
        return d == null ? 0.0 : AmanhecerServico.tBloco(d, AmanhecerServico.agora());
    }

    /** O show está passando. */
    public static boolean emShow() {
        return AmanhecerServico.etapa().show();
    }

    // ---------- agenda ----------

    public static String agendarEmMinutos(double minutos) {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor";
        // Minutes become milliseconds, rounded: 1.5 gives 90000 ms added to the current service
        // time.
        return AmanhecerServico.agendar(srv, AmanhecerServico.agora() + Math.round(minutos * 60_000.0), "admin");
    }

    /** Agenda em data (dd/MM/yyyy ou yyyy-MM-dd) e hora (HH:mm, com o fuso opcional depois). */
    public static String agendar(String data, String horaEFuso) {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor";
        // Slot 0 holds the time text and slot 1 the optional zone, where null means the configured
        // zone; a null argument is treated as empty.
        String[] hf = AmanhecerAgendaArgs.horaEFuso(horaEFuso == null ? "" : horaEFuso);
        LocalDate dia;
        try {
            // A slash selects day/month/year, otherwise ISO year-month-day. A null data throws
            // NullPointerException, which is caught here and returns "data|null".
            dia = data.contains("/") ? LocalDate.parse(data, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    : LocalDate.parse(data);
        } catch (RuntimeException e) {
            return "data|" + data;
        }
        LocalTime hora;
        try {
            hora = LocalTime.parse(hf[0]);
        } catch (RuntimeException e) {
            return "hora|" + hf[0];
        }
        ZoneId zona;
        try {
            // An unknown zone id becomes "fuso|" plus the given text.
            zona = hf[1] == null ? ColheitaConfig.get().zona() : ZoneId.of(hf[1]);
        } catch (RuntimeException e) {
            return "fuso|" + hf[1];
        }
        // The local date-time is resolved in the zone, so a time falling in a daylight-saving gap
        // is shifted forward by the length of the gap.
        long t0 = dia.atTime(hora).atZone(zona).toInstant().toEpochMilli();
        return AmanhecerServico.agendar(srv, t0, "admin");
    }

    public static String cancelar() {
        return AmanhecerServico.cancelar(servidor());
    }

    public static String pular() {
        return AmanhecerServico.pular(servidor());
    }

    public static String pularAte(String bloco) {
        return AmanhecerServico.pularAte(servidor(), bloco);
    }

    public static String forcar(String bloco) {
        return AmanhecerServico.forcar(servidor(), bloco);
    }

    public static String resetar() {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor";
        AmanhecerServico.resetar(srv);
        return "";
    }

    public static String recarregar() {
        // Reloading happens before syncing so clients receive the new values; without a server the
        // sync does nothing and the result is still "".
        AmanhecerConfig.carregar();
        sincronizar();
        return "";
    }

    public static String sortearSemente() {
        // The zero is ignored when the flag asks for a drawn seed; fixarSemente passes its own
        // number with the flag off.
        return AmanhecerServico.semente(servidor(), 0L, true);
    }

    public static String fixarSemente(long n) {
        return AmanhecerServico.semente(servidor(), n, false);
    }

    // ---------- volta e fecho ----------

    /** A volta do show passa a ser onde o admin está. */
    public static String voltaAqui(ServerPlayer p) {
        if (p == null) return "jogador";
        // Mutates the shared config instance, so the change is live even before salvarConfig
        // writes it.
        AmanhecerConfig.Volta v = AmanhecerConfig.get().voltaSpawn;
        v.mundo = p.m_9236_().m_46472_().m_135782_().toString();
        v.x = p.m_20185_();
        v.y = p.m_20186_();
        v.z = p.m_20189_();
        v.yaw = p.m_146908_();
        v.usarPosicao = true;
        return salvarConfig();
    }

    public static String voltaPadrao() {
        AmanhecerConfig.Volta v = AmanhecerConfig.get().voltaSpawn;
        // Copies the default fields one by one into the existing object, leaving its fecho
        // untouched.
        AmanhecerConfig.Volta padrao = new AmanhecerConfig.Volta();
        v.mundo = padrao.mundo;
        v.x = padrao.x;
        v.y = padrao.y;
        v.z = padrao.z;
        v.yaw = padrao.yaw;
        v.usarPosicao = false;
        return salvarConfig();
    }

    public static String fechoAqui(ServerPlayer p) {
        if (p == null) return "jogador";
        AmanhecerConfig.Fecho f = AmanhecerConfig.get().voltaSpawn.fecho;
        // Stores the position and yaw but no world, unlike voltaAqui.
        f.usar = true;
        f.x = p.m_20185_();
        f.y = p.m_20186_();
        f.z = p.m_20189_();
        f.giro = p.m_146908_();
        return salvarConfig();
    }

    public static String fechoPadrao() {
        AmanhecerConfig.Volta v = AmanhecerConfig.get().voltaSpawn;
        // Replaces the whole Fecho object with a default one, while fechoDesligar only clears the
        // usar flag.
        v.fecho = new AmanhecerConfig.Fecho();
        return salvarConfig();
    }

    public static String fechoDesligar() {
        AmanhecerConfig.get().voltaSpawn.fecho.usar = false;
        return salvarConfig();
    }

    /**
     * Returns "" in every case; a failed save is not reported through the key.
     */
    static String salvarConfig() {
        AmanhecerConfig.salvar();
        sincronizar();
        return "";
    }

    static void sincronizar() {
        MinecraftServer srv = servidor();
        if (srv == null) return;
        AmanhecerServico.sincronizar(srv, AmanhecerDados.de(srv), AmanhecerServico.participantes(srv),
                AmanhecerServico.agora(), true);
    }

    // ---------- Aurora, fichas e prêmios ----------

    /** Põe a Aurora na porcentagem pedida da meta (só durante a Aurora). */
    public static String auroraPercentual(double pct) {
        AmanhecerDados d = dados();
        if (d == null) return "servidor";
        // Only allowed during the AURORA stage; any other stage returns "fora".
        if (AmanhecerServico.etapa(d) != AmanhecerServico.Etapa.AURORA) return "fora";
        // pct is clamped to 0..100. With metaLumes 500, pct 40 gives 200 and pct 150 gives 500.
        d.lumes = d.metaLumes * Math.max(0.0, Math.min(100.0, pct)) / 100.0;
        d.m_77762_();
        sincronizar();
        return "";
    }

    /** Escreve a ficha de um jogador (teste). */
    public static String fichaTeste(String nome, double golpes, double lumes, double presencaSeg) {
        AmanhecerDados d = dados();
        if (d == null) return "servidor";
        ServerPlayer p = jogador(nome);
        if (p == null) return "jogador|" + nome;
        // Looked up by player UUID. The stored name is refreshed from the profile, and seconds
        // become milliseconds, so 2.5 becomes 2500.
        AmanhecerDados.Ficha f = d.fichaComOrdem(p.m_20148_());
        f.nome = p.m_36316_().getName();
        f.golpes = golpes;
        f.lumes = lumes;
        f.presencaMs = Math.round(presencaSeg * 1000.0);
        // Only flags the data as changed; unlike auroraPercentual, nothing is synchronized to
        // clients here.
        d.m_77762_();
        return "";
    }

    public static String premiar(String nome) {
        ServerPlayer p = jogador(nome);
        if (p == null) return "jogador|" + nome;
        // Reached only after jogador found a player, which requires a server, so servidor() is
        // non-null at this point.
        return AmanhecerServico.premiarManual(servidor(), p);
    }

    // ---------- testes ----------

    public static String vidaGuardiao(double pct) {
        AmanhecerServico.Etapa e = AmanhecerServico.etapa();
        // Only meaningful while either guardian fight runs; otherwise returns "sem_luta".
        if (e != AmanhecerServico.Etapa.GUARDIAO1 && e != AmanhecerServico.Etapa.GUARDIAO2) return "sem_luta";
        // The percentage becomes a fraction, so 25 becomes 0.25. A non-empty result is an error
        // text, wrapped as "vida|" plus that text.
        String r = ColheitaChefes.vida(pct / 100.0);
        return r.isEmpty() ? "" : "vida|" + r;
    }

    public static String gatilhoTeste() {
        return AmanhecerServico.gatilhoTeste(servidor());
    }

    public static String ensaio(double segundos) {
        return AmanhecerServico.ensaio(segundos);
    }

    public static String engasgo(int ms) {
        return AmanhecerServico.engasgo(ms);
    }
}
