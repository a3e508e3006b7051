package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.api.EventoAoVivoEvento;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * A agenda do evento e a ponte entre o relógio real e a sessão: guarda o
 * estado, cria a sessão ao vivo na contagem, dispara as fases do PRE e os
 * comandos configurados, abre e fecha o reino e roda as sessões de teste.
 */
public final class EvAgenda {

    private EvAgenda() {}

    /** Estados da agenda. */
    public enum Estado {
        /** Nada agendado. */
        IDLE,
        /** T0 marcado, ainda longe da contagem. */
        AGENDADO,
        /** Dentro da janela de aviso. */
        CONTAGEM,
        /** A sessão principal está rodando. */
        AO_VIVO,
        /** Show terminou, reino aberto. */
        ABERTO,
        /** Reino fechado. */
        FECHADO
    }

    static Estado estado = Estado.IDLE;
    static EvRoteiro R;
    static EvTempos T;
    /**
     * Null when no live session exists.
     */
    static EvSessao aoVivo;
    static final List<EvSessao> testes = new ArrayList<>();
    /** Fases do PRE já disparadas nesta contagem. */
    static final Set<String> fasesFeitas = new HashSet<>();
    /**
     * Time on the agoraMs clock at which the destination chunks are released. 0 means none
     * pending.
     */
    static long chunksEm = 0;
    static String erroRoteiro = "";
    static final String[] FASES = {"convite", "sinos", "lua", "lanternas", "almas", "racha", "silencio", "fenda"};

    public static Estado estado() { return estado; }
    public static EvRoteiro roteiro() { return R; }
    public static EvTempos tempos() { return T; }
    public static EvSessao aoVivo() { return aoVivo; }
    public static List<EvSessao> testes() { return testes; }

    /** T0 em epoch ms (0 = sem agenda). */
    public static long t0() { return EvConfig.get().t0EpochMs; }

    /** O t do show agora, NaN se não há agenda. */
    public static double t() {
        long t0 = t0();
        return t0 == 0 ? Double.NaN : EvRelogioServidor.t(t0);
    }

    static void iniciar(MinecraftServer s) {
        EvConfig cfg = EvConfig.carregar();
        carregarRoteiro();
        EvDados d = EvDados.de(s);
        estado = Estado.IDLE;
        // An unknown saved name leaves IDLE.
        try { estado = Estado.valueOf(d.estado); } catch (IllegalArgumentException ignored) {}
        // Without a script the state is forced to IDLE, and the saved data is not rewritten.
        if (R == null) {
            estado = Estado.IDLE;
            return;
        }
        if (cfg.ativo && cfg.destino == null && !EvPraca.pronta(s)) {
            EvPraca.gerar(s, false);
        }
        // Recalcula o estado pelo relógio: a agenda pode ter corrido enquanto
        // o servidor estava desligado.
        if (cfg.t0EpochMs > 0 && (estado == Estado.AGENDADO || estado == Estado.CONTAGEM
                || estado == Estado.AO_VIVO || estado == Estado.IDLE)) {
            double t = EvRelogioServidor.t(cfg.t0EpochMs);
            // This range also covers t in [fim, fim+1), so a restart right at the end opens the
            // realm. Later than that, the realm is FECHADO only if a recorded window has already
            // expired.
            if (t >= T.teleporteDestino && t < T.fim + 1.0) {
                estado = Estado.ABERTO;
            } else if (t >= T.fim) {
                estado = d.abertoAte > 0 && System.currentTimeMillis() > d.abertoAte
                        ? Estado.FECHADO : Estado.ABERTO;
            } else if (estado == Estado.IDLE) {
                estado = Estado.AGENDADO;
            }
        }
        // fora da contagem e do show, os chunks do destino são soltos já no boot
        if (estado == Estado.ABERTO || estado == Estado.FECHADO || estado == Estado.IDLE) {
            EvDestino.soltar(s, null);
        }
        gravar(s);
    }

    static void carregarRoteiro() {
        try {
            // An evento.json next to the config file takes priority over the one in the jar.
            Path sobre = EvConfig.arquivo().resolveSibling("evento.json");
            R = Files.exists(sobre)
                    ? EvRoteiro.lerArquivo(sobre) : EvRoteiro.doJar();
            if (R == null) {
                erroRoteiro = "o evento.json não está no jar (/assets/dragonminez/evento_ao_vivo/halloween_2026/evento.json)";
                EvLog.aviso(erroRoteiro);
                return;
            }
            T = new EvTempos(R);
            erroRoteiro = "";
            EvLog.info("roteiro {} carregado (hash {}; {} batidas; show até {} s)",
                    R.id, R.hash, R.beats.length, String.format("%.3f", R.fim));
        } catch (IOException | RuntimeException e) {
            R = null;
            erroRoteiro = "o evento.json não abriu: " + e;
            EvLog.erro("o evento.json não abriu", e);
        }
    }

    static void gravar(MinecraftServer s) {
        EvDados d = EvDados.de(s);
        d.estado = estado.name();
        // With tokens recorded, t0 stays the one the record was started with.
        if (d.fichas.isEmpty()) d.t0 = EvConfig.get().t0EpochMs;
        d.m_77762_();
    }

    static void parar(MinecraftServer s) {
        // Iterates over a copy so terminar can change the list.
        for (EvSessao x : new ArrayList<>(testes)) x.terminar(s, true);
        testes.clear();
        aoVivo = null;
        fasesFeitas.clear();
    }

    // ------------------------------------------------------------ tick

    static void tick(MinecraftServer s) {
        EvGravador.tick(s);
        EvComandos.tick(s);
        // Iterates over a copy because finished tests are removed inside the loop.
        for (EvSessao x : new ArrayList<>(testes)) {
            x.tick(s, x.t());
            if (x.terminou) testes.remove(x);
        }
        // Tests keep ticking above even with no script or an inactive event.
        if (R == null || !EvConfig.get().ativo) return; // sem evento, o mundo segue normal
        EvConfig cfg = EvConfig.get();
        long agora = EvRelogioServidor.agoraMs();
        // The state is saved and broadcast only when this tick changed it.
        Estado antes = estado;
        // With no T0, t is NaN and every comparison below is false. AGENDADO never advances, and
        // AO_VIVO never reattaches or ends by time.
        double t = cfg.t0EpochMs > 0 ? EvRelogioServidor.t(cfg.t0EpochMs) : Double.NaN;
        switch (estado) {
            case AGENDADO:
                // Example: avisoSegundos=600 starts the countdown at t=-600.
                if (!Double.isNaN(t) && t >= -cfg.avisoSegundos) {
                    estado = Estado.CONTAGEM;
                }
                break;
            case CONTAGEM:
                fases(s, t);
                // a sessão nasce em t=-90, antes da virada
                if (t >= -90.0 && aoVivo == null) {
                    criarAoVivo(s);
                }
                if (t >= 0.0) {
                    estado = Estado.AO_VIVO;
                    comandos(s, "inicio");
                    if (aoVivo != null) {
                        MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Inicio(aoVivo));
                    }
                }
                break;
            case AO_VIVO:
                // restauração: reanexa a sessão pelo T0
                if (aoVivo == null && t < T.teleporteDestino) {
                    criarAoVivo(s);
                }
                if (aoVivo == null || aoVivo.terminou || t >= T.fim) {
                    abrir(s, false);
                }
                break;
            case ABERTO:
                EvDados d = EvDados.de(s);
                long ate = abertoAte(cfg, d);
                // passado o prazo depois de abrir, solta os chunks do destino
                if (chunksEm > 0 && agora >= chunksEm) {
                    EvDestino.soltar(s, null);
                    chunksEm = 0;
                }
                if (ate > 0 && agora >= ate) fechar(s);
                break;
            default:
                break;
        }
        // pré-carga até o T0
        if ((estado == Estado.AGENDADO || estado == Estado.CONTAGEM) && cfg.t0EpochMs > 0) {
            EvPreCarga.tick(s, cfg.t0EpochMs, t);
        }
        if (aoVivo != null) {
            aoVivo.tick(s, t);
            // a sessão terminou neste tick: abre o reino
            if (aoVivo.terminou && estado == Estado.AO_VIVO) {
                abrir(s, false);
            }
        }
        if (estado != antes) {
            gravar(s);
            enviarAgenda(s, null);
        }
    }

    /** Até quando o reino fica aberto: o valor do config tem prioridade
     *  sobre o salvo nos dados do mundo (0 = sem prazo). */
    static long abertoAte(EvConfig cfg, EvDados d) {
        // Any positive config value overrides the world data, even one already past.
        if (cfg.abertoAteEpochMs > 0) return cfg.abertoAteEpochMs;
        if (d.abertoAte > 0) return d.abertoAte;
        return 0;
    }


    static void criarAoVivo(MinecraftServer s) {
        if (R == null) return;
        aoVivo = new EvSessao(EvSessao.Modo.AO_VIVO, EvConfig.get().t0EpochMs, null, R);
        EvDados d = EvDados.de(s);
        // Same T0 with tokens already recorded means a restart of the same show, so the record
        // continues. Any other case starts a new record tied to this T0 and script hash.
        if (d.t0 == aoVivo.t0 && !d.fichas.isEmpty()) {
            d.sessao = aoVivo.id; // mesmo T0 com fichas já gravadas: é o mesmo show, o livro segue
            d.m_77762_();
        } else {
            d.novoShow(aoVivo.id, aoVivo.t0, R.hashInt);
        }
        EvLog.info("a sessão AO VIVO começou (T0 = {})",
                Instant.ofEpochMilli(aoVivo.t0));
    }

    /** Disparo tolerante: fase atrasada até 10 s ainda dispara; além disso,
     *  só é marcada como feita. */
    static void fases(MinecraftServer s, double t) {
        JsonObject pre = R.raiz.getAsJsonObject("PRE");
        if (pre == null || !pre.has("fases")) {
            return;
        }
        for (JsonElement e : pre.getAsJsonArray("fases")) {
            JsonObject f = e.getAsJsonObject();
            String id = f.get("id").getAsString();
            double tf = f.get("t").getAsDouble();
            // A phase is at most 10 s late when it fires. If the server first sees it 10 s or more
            // after its time (lag, restart, or a T0 set in the past), it is only marked done.
            // Example: for a phase at t=-300, a first check at t=-295 fires it, but one at t=-290
            // skips it.
            if (t >= tf + 10.0 && !fasesFeitas.contains(id)) {
                fasesFeitas.add(id); // atraso grande: pula, só marca
                continue;
            }
            // add returns false for an id already in the set, so each phase fires at most once per
            // countdown until fasesFeitas is cleared by agendar, cancelar or parar.
            if (t >= tf && fasesFeitas.add(id)) {
                comandos(s, id);
                MinecraftForge.EVENT_BUS.post(new EventoAoVivoEvento.Fase(aoVivo, id));
                if ("convite".equals(id)) {
                    // Rounded up to whole minutes. For example, t=-299 announces 5 min.
                    anunciar(s, "§6§lA NOITE ETERNA §r§7· O Baile do Rei das Abóboras começa em §f"
                            + (int) Math.ceil(-t / 60.0) + " min§7.");
                }
            }
        }
    }

    static void comandos(MinecraftServer s, String fase) {
        for (String c : EvConfig.get().comandos(fase)) {
            try {
                // A failing command is logged and the remaining commands of the phase still run.
                s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c);
            } catch (RuntimeException e) { // um comando inválido não derruba a fase
                EvLog.aviso("comando da fase {} falhou: {} ({})", fase, c, e.toString());
            }
        }
    }

    static void anunciar(MinecraftServer s, String msg) {
        s.m_6846_().m_240416_(Component.m_237113_(msg), false);
    }

    // ------------------------------------------------------------ comandos

    /**
     * Marca o T0 do show (e o fuso, se dado). Recusa enquanto um show está
     * rodando. Devolve "" ou os avisos do destino, ou o erro.
     */
    public static String agendar(MinecraftServer s, long t0, String fuso) {
        if (R == null) {
            return erroRoteiro.isEmpty() ? "sem roteiro" : erroRoteiro;
        }
        // Test sessions do not block scheduling.
        if (aoVivo != null && !aoVivo.terminou) {
            return "já há um show rodando (/eventoadm cancelar antes)";
        }
        EvConfig cfg = EvConfig.get();
        cfg.t0EpochMs = t0;
        if (fuso != null && !fuso.isBlank()) {
            cfg.fuso = fuso;
        }
        EvConfig.salvar(); // sobrevive ao reinício
        fasesFeitas.clear();
        double t = EvRelogioServidor.t(t0);
        // A T0 already inside the warning window, or in the past, goes straight to CONTAGEM. The
        // next tick then creates the session and, if t >= 0, goes live.
        estado = t >= -cfg.avisoSegundos ? Estado.CONTAGEM : Estado.AGENDADO;
        gravar(s);
        enviarAgenda(s, null);
        // diagnóstico do destino no retorno do comando
        StringBuilder ad = new StringBuilder();
        for (String a : EvDestino.conferir(s, cfg)) {
            ad.append("\n§e⚠ ").append(a);
        }
        return ad.toString();
    }

    /** {@code /eventoadm cancelar}: derruba o show agendado ou rodando. */
    public static String cancelar(MinecraftServer s) {
        // Only a running session or a pending T0 can be cancelled. An open realm is closed with
        // fechar instead.
        if (aoVivo == null && estado != Estado.AGENDADO && estado != Estado.CONTAGEM) {
            return "não há show agendado nem rodando";
        }
        if (aoVivo != null) {
            aoVivo.terminar(s, true);
        }
        aoVivo = null;
        EvConfig.get().t0EpochMs = 0;
        EvConfig.salvar(); // o cancelamento sobrevive ao reinício
        // Cancelling falls back to ABERTO if an earlier opening window has not expired yet.
        estado = reinoValido(s) ? Estado.ABERTO : Estado.IDLE;
        fasesFeitas.clear();
        EvDestino.soltar(s, null);
        EvPreCarga.limpar(); // o T0 sumiu
        gravar(s);
        enviarAgenda(s, null);
        return "";
    }

    /** (Re)abre o reino: chamado no término do show e pelo {@code /eventoadm abrir}. */
    public static void abrir(MinecraftServer s, boolean forcado) {
        if (aoVivo != null && !aoVivo.terminou) {
            aoVivo.terminar(s, false);
        }
        aoVivo = null;
        estado = Estado.ABERTO;
        EvDados d = EvDados.de(s);
        EvConfig cfg = EvConfig.get();
        // sem janela ainda, ou janela de outro T0: começa uma nova
        boolean outroShow = !forcado && cfg.t0EpochMs > 0
                && d.abertoDoT0 != cfg.t0EpochMs;
        if (d.abertoAte == 0 || outroShow) {
            // A future absolute date from the config wins. Otherwise the window is now plus
            // abertoDias days at 86,400,000 ms each. abertoDias may be fractional, so 0.5 gives 12
            // h.
            d.abertoAte = cfg.abertoAteEpochMs > System.currentTimeMillis()
                    ? cfg.abertoAteEpochMs
                    : System.currentTimeMillis()
                    + (long) (cfg.abertoDias * 86_400_000.0);
            d.abertoDoT0 = cfg.t0EpochMs;
        }
        d.m_77762_();
        ServerPlayerList.soltarPalco(s);
        // Released in tick's ABERTO branch. chunksEm is not saved, but a boot in ABERTO or FECHADO
        // already releases these chunks.
        chunksEm = EvRelogioServidor.agoraMs() + 60_000; // solta os chunks do destino um minuto depois
        comandos(s, "aberto");
        gravar(s);
        enviarAgenda(s, null);
    }

    /** Há uma janela de abertura registrada e ainda não vencida. */
    static boolean reinoValido(MinecraftServer s) {
        EvDados d = EvDados.de(s);
        long ate = abertoAte(EvConfig.get(), d);
        // abertoDoT0 is non-zero only after abrir ran with a T0 set.
        return d.abertoDoT0 != 0 && ate > System.currentTimeMillis();
    }

    /** O reino está aberto agora? */
    public static boolean reinoAberto(MinecraftServer s) {
        // A still-valid window keeps the realm open while the next show is only scheduled.
        return estado == Estado.ABERTO
                || (estado == Estado.AGENDADO && reinoValido(s));
    }

    public static void fechar(MinecraftServer s) {
        estado = Estado.FECHADO;
        EvDestino.soltar(s, null);
        comandos(s, "fechado");
        gravar(s);
        enviarAgenda(s, null);
    }

    /**
     * Sessão de teste a partir de {@code t} para os jogadores dados; não mexe
     * no T0. Devolve "" ou o motivo da recusa.
     */
    public static String teste(MinecraftServer s, double t, Set<UUID> publico) {
        if (R == null) {
            return erroRoteiro.isEmpty() ? "sem roteiro" : erroRoteiro;
        }
        // The requested start must be before the script's end.
        if (t >= R.fim) {
            return "t além do fim do show (" + String.format("%.1f", R.fim) + " s, o do roteiro)";
        }
        for (UUID u : publico) {
            if (aoVivo != null && aoVivo.participante(u) != null && !aoVivo.terminou) {
                return "um dos jogadores já está no show ao vivo";
            }
            for (EvSessao x : testes) {
                if (x.participante(u) != null) {
                    return "um dos jogadores já está num teste (/eventoadm cancelar teste)";
                }
            }
        }
        // The test T0 is set back so the session's t equals the requested t right now. Example:
        // t=120 gives now-120000, and t=-30 gives a T0 30 s ahead. Fractions of a millisecond are
        // cut off.
        long t0 = EvRelogioServidor.agoraMs() - (long) (t * 1000L);
        EvSessao x = new EvSessao(EvSessao.Modo.TESTE, t0, publico, R);
        testes.add(x);
        // a agenda do teste vai para os jogadores antes de entrarem na sessão
        for (UUID u : publico) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p == null) {
                continue;
            }
            // Test players get AO_VIVO with the test T0 and no warning window. enviarAgenda skips
            // them later, so this agenda is not overwritten by the real one.
            EvRede.paraJogador(new EvPacotes.EvAgendaS2C(R.hashInt,
                    (byte) Estado.AO_VIVO.ordinal(), t0, (long) (R.fim * 1000L), 0L,
                    EvConfig.get().fuso, EvConfig.get().pressagios.bits(),
                    false, 0L, EvConfig.get().ocultarChat,
                    EvConfig.get().fantasmasCompanheiros), p);
        }
        // This matches the live flow, where the session exists from t=-90. A test starting earlier
        // skips prep.
        if (t >= -90.0) {
            x.prep(s, t);
        }
        if (t >= -3.0) {
            x.ancoras = true;
        }
        for (UUID u : publico) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p != null) {
                x.entrar(s, p, t);
            }
        }
        return "";
    }

    public static boolean cancelarTeste(MinecraftServer s, UUID jogador) {
        for (EvSessao x : new ArrayList<>(testes)) {
            // Stops the first test that contains the player, either as a participant or in the
            // requested audience.
            if (x.participante(jogador) != null
                    || (x.publico != null && x.publico.contains(jogador))) {
                x.terminar(s, true);
                testes.remove(x);
                return true;
            }
        }
        return false;
    }

    /** O caminho mudou: repassa à sessão ao vivo e aos testes. */
    static void caminhoMudou(MinecraftServer s) {
        if (aoVivo != null) {
            aoVivo.caminhoMudou(s);
        }
        for (EvSessao x : testes) {
            x.caminhoMudou(s);
        }
    }

    // ------------------------------------------------------------ rede/consulta

    static EvPacotes.EvAgendaS2C agenda() {
        EvConfig c = EvConfig.get();
        // With no script, the hash and duration go out as 0.
        return new EvPacotes.EvAgendaS2C(R == null ? 0 : R.hashInt,
                (byte) estado.ordinal(), c.t0EpochMs,
                R == null ? 0 : (long) (R.fim * 1000L),
                c.avisoSegundos * 1000L, c.fuso, c.pressagios.bits(),
                estado == Estado.ABERTO, 0L, c.ocultarChat, c.fantasmasCompanheiros);
    }

    /** Manda a agenda a um jogador ou, sem destinatário, a todos fora de teste. */
    public static void enviarAgenda(MinecraftServer s, ServerPlayer so) {
        EvPacotes.EvAgendaS2C a = agenda();
        if (so != null) {
            EvRede.paraJogador(a, so);
            return;
        }
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            boolean emTeste = false;
            for (EvSessao x : testes) {
                if (x.participante(p.m_20148_()) != null) {
                    emTeste = true;
                }
            }
            if (!emTeste) {
                EvRede.paraJogador(a, p);
            }
        }
    }

    /** O {@code /eventoadm status}. */
    public static String status(MinecraftServer s) {
        EvConfig c = EvConfig.get();
        StringBuilder sb = new StringBuilder("§6[Evento] §festado §e" + estado);
        if (c.t0EpochMs > 0) {
            String quando = DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(c.fuso))
                    .format(Instant.ofEpochMilli(c.t0EpochMs));
            sb.append(" §7· T0 ").append(quando).append(" (").append(c.fuso)
                    .append(") · t = ").append(String.format("%.1f", t())).append(" s");
        }
        if (R == null) {
            sb.append("\n§c").append(erroRoteiro);
        } else {
            sb.append("\n§7roteiro ").append(R.id).append(" (").append(R.hash).append(")");
        }
        if (aoVivo != null) {
            sb.append("\n§7ao vivo: ").append(aoVivo.participantes.size()).append(" participantes")
                    .append(" · energia ").append(String.format("%.0f%%", aoVivo.M.energia * 100.0))
                    .append(" · almas ").append(aoVivo.M.almasAceitas).append("/").append(aoVivo.M.meta)
                    .append(" · voto ").append(aoVivo.M.votoDoces).append("×").append(aoVivo.M.votoOssos);
        }
        if (!testes.isEmpty()) {
            sb.append("\n§7testes: ").append(testes.size());
        }
        if (aoVivo != null) {
            sb.append("\n").append(aoVivo.sincronia());
        }
        if (estado == Estado.AGENDADO || estado == Estado.CONTAGEM) {
            sb.append("\n§7").append(EvPreCarga.diagnostico());
        }
        // uma linha de sincronia por teste
        for (EvSessao x : testes) {
            sb.append("\n§7[teste] ").append(x.sincronia());
        }
        sb.append("\n§7destino: ");
        sb.append(c.destino == null
                ? "Praça das Lanternas provisória (dimensão do evento)"
                : c.destino.dimensao + " " + (int) c.destino.x + " "
                + (int) c.destino.y + " " + (int) c.destino.z);
        sb.append(" · câmera: ").append(c.cameraChegada == null
                ? "genérica" : "gravada (" + c.cameraChegada.chaves.size() + " chaves)");
        for (String a : EvDestino.conferir(s, c)) {
            sb.append("\n§e⚠ ").append(a);
        }
        return sb.toString();
    }

    static final class ServerPlayerList {
        /** Solta os chunks do palco na dimensão do evento. */
        static void soltarPalco(MinecraftServer s) {
            EvDestino.soltarAlguns(s, EvDimensao.CHAVE.m_135782_().toString(), EvDimensao.chunksDoPalco());
        }
    }
}
