/*
 * Runs the final countdown on the server. It loads and saves a JSON config. On every server tick
 * it delivers delayed first packets to players who just logged in. About once a second it rebuilds
 * the countdown packet through CtCalc and broadcasts it when its content changes or a minute has
 * passed. Players can take a three-minute private preview that replaces the real packet they
 * receive. All state is static: servidor lives between server start and stop, cfg is swapped by
 * recarregar, and every pacote call overwrites saida.
 */
package com.dragonminez.champions.natal.contador.servidor;

import com.dragonminez.champions.ambiente.comum.NatalPlacaCalc;
import com.dragonminez.champions.ambiente.servidor.NatalServico;
import com.dragonminez.champions.natal.contador.comum.CtCalc;
import com.dragonminez.champions.natal.contador.comum.CtConfig;
import com.dragonminez.champions.natal.contador.comum.CtPacote;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.dragonminez.champions.natal.show.servidor.CtPonteShow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CtServico {

    private CtServico() {}

    public static final Logger LOG = LoggerFactory.getLogger("DMZ/ContadorFinal");

    /**
     * Defaults to on; only the exact value "false", in any case, turns it off, and any other value
     * keeps it on. Both tique and enviar check it.
     */
    public static final boolean LIGADO_JVM = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.contadorFinal", "true"));

    /**
     * A broadcast happens at least this often even when the packet content has not changed.
     */
    static final long REENVIO_MS = 60_000;

    /**
     * The first packet after login waits two seconds, and tique delivers it.
     */
    static final long LOGIN_ATRASO_MS = 2_000;

    /**
     * Preview lifetime of 180000 ms, measured on the wall clock from Teste.inicio.
     */
    static final long TESTE_MS = 3 * 60_000;

    static MinecraftServer servidor;
    /**
     * Replaced as a whole by recarregar; salvar writes whatever is held here.
     */
    static volatile CtConfig cfg = new CtConfig().normalizar();
    /**
     * Last warning text from cfg.aviso(), shown by status; empty means no warning.
     */
    static String avisoConfig = "";

    /**
     * Wall-clock time of the last once-per-second step in tique.
     */
    static long ultimoPasso;

    static long ultimoEnvio;

    /**
     * Empty means "nothing sent yet". It forces a broadcast on the next step and suppresses the
     * change log line; recarregar, salvar and parou reset it.
     */
    static String assinatura = "";

    /**
     * Every pacote call overwrites it, including calls from status and previews, so it holds the
     * latest calculation and not necessarily what was broadcast.
     */
    static CtCalc.Saida saida = CtCalc.Saida.NADA;

    /**
     * Player UUID mapped to the wall-clock time at which that player's first packet is due.
     */
    static final Map<UUID, Long> LOGINS = new HashMap<>();

    /**
     * estado is the preview name, inicio is the wall-clock start used for expiry, and alvo is the
     * target on the show clock.
     */
    record Teste(String estado, long inicio, long alvo) {}

    static final Map<UUID, Teste> TESTES = new HashMap<>();

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal").resolve("contador_final.json");
    }

    public static CtConfig cfg() {
        return cfg;
    }

    public static CtCalc.Saida saida() {
        return saida;
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent event) {
        servidor = event.getServer();
        recarregar();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        servidor = null;
        LOGINS.clear();
        TESTES.clear();
        assinatura = "";
    }

    /**
     * A missing file is created with defaults and used. On any failure the previous cfg stays, the
     * error text is returned, and the warning and signature are not touched. On success it returns
     * the config warning, which is empty when there is none, and clears the signature so the next
     * step rebroadcasts.
     */
    public static String recarregar() {
        Path path = arquivo();
        try {
            if (!Files.exists(path)) {
                CtConfig inicial = new CtConfig().normalizar();
                gravar(inicial);
                cfg = inicial;
                LOG.info("[ContadorFinal] criei {} (data {} · reprise {})", path, inicial.data,
                        inicial.reprise.isBlank() ? "nenhuma" : inicial.reprise);
            } else {
                cfg = CtConfig.ler(Files.readString(path, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.error("[ContadorFinal] não li {} (fica a config anterior)", path, e);
            return "não li o arquivo: " + e.getMessage();
        }
        avisoConfig = cfg.aviso();
        if (!avisoConfig.isEmpty()) LOG.warn("[ContadorFinal] config: {}", avisoConfig);
        assinatura = "";
        return avisoConfig;
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the real file, so readers never see a
     * half-written file. If the filesystem refuses an atomic move, a plain replacing move is used.
     */
    static void gravar(CtConfig cfg) throws Exception {
        Path path = arquivo();
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, cfg.json(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception moveAtomicoFalhou) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns "" on a clean save, the warning prefixed with §e, or the error prefixed with §c.
     */
    static String salvar() {
        try {
            gravar(cfg);
        } catch (Exception e) {
            LOG.error("[ContadorFinal] não gravei a config", e);
            return "§cnão gravei o arquivo: " + e.getMessage();
        }
        avisoConfig = cfg.aviso();
        assinatura = "";
        return avisoConfig.isEmpty() ? "" : "§e" + avisoConfig;
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Schedules the first packet instead of sending it right away; tique sends it once
            // this time has passed.
            LOGINS.put(sp.m_20148_(), System.currentTimeMillis() + LOGIN_ATRASO_MS);
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops both the pending first packet and any preview for the leaving player.
        LOGINS.remove(event.getEntity().m_20148_());
        TESTES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, while a server is running and the -D switch is on.
        if (event.phase != TickEvent.Phase.END || servidor == null || !LIGADO_JVM) return;
        long now = System.currentTimeMillis();
        try {
            if (!LOGINS.isEmpty()) {
                // The iterator lets due entries be removed while looping. A player who is gone by
                // then is looked up as null and skipped.
                Iterator<Map.Entry<UUID, Long>> it = LOGINS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Long> e = it.next();
                    if (now < e.getValue()) continue;
                    it.remove();
                    ServerPlayer sp = servidor.m_6846_().m_11259_(e.getKey());
                    if (sp != null) enviar(sp, CtPonteShow.agora());
                }
            }
            // Login delivery above runs every tick; the rest is limited to once per 1000 ms.
            if (now - ultimoPasso < 1000) return;
            ultimoPasso = now;
            long agora = CtPonteShow.agora();
            CtPacote pacote = pacote(agora);
            String assinaturaNova = assinaturaDe(pacote);
            boolean mudou = !assinaturaNova.equals(assinatura);
            // Logs only real transitions, not the first packet after the signature was reset.
            if (mudou && !assinatura.isEmpty()) {
                LOG.info("[ContadorFinal] {} · {} · alvo {} ({})", pacote.fase, pacote.tipo,
                        pacote.alvo, saida.origem());
            }
            if (mudou || now - ultimoEnvio >= REENVIO_MS) {
                assinatura = assinaturaNova;
                ultimoEnvio = now;
                // enviar swaps in the preview packet for any player who has one.
                for (ServerPlayer sp : servidor.m_6846_().m_11314_()) enviar(sp, agora, pacote);
            }
            // When a preview expires, that player gets the real packet from the next broadcast on,
            // which can be up to REENVIO_MS later.
            if (!TESTES.isEmpty()) TESTES.values().removeIf(t -> now - t.inicio() > TESTE_MS);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[ContadorFinal] passo falhou: {}", e.toString());
        }
    }

    // Ignores the "agora" field so the signature only changes when the content does.
    static String assinaturaDe(CtPacote pacote) {
        // For example, {"agora":123,"ligado":true} becomes {"ligado":true}. This only matches when
        // a comma follows the digits.
        return pacote.json().replaceFirst("\"agora\":\\d+,", "");
    }

    /**
     * Builds a fresh real packet for one player, such as a new login or a player leaving a
     * preview.
     */
    static void enviar(ServerPlayer sp, long agora) {
        enviar(sp, agora, pacote(agora));
    }

    /**
     * An active preview takes precedence over padrao; the JSON goes out on network channel 12.
     */
    static void enviar(ServerPlayer sp, long agora, CtPacote padrao) {
        if (sp == null || !LIGADO_JVM) return;
        Teste teste = TESTES.get(sp.m_20148_());
        CtPacote pacote = teste == null ? padrao : teste(teste, agora);
        NatalRede.enviar(sp, 12, pacote.json());
    }

    /**
     * Side effect: it stores the calculation in saida. pacote.motor is true only when the engine
     * is present and cfg.seguirMotor is set. Signs are added only while the countdown is active.
     */
    public static CtPacote pacote(long agora) {
        CtConfig cfg = CtServico.cfg;
        CtCalc.Motor motor = CtPonteShow.motor();
        saida = CtCalc.calcular(agora, cfg.entrada(), motor);

        CtPacote pacote = new CtPacote();
        pacote.agora = agora;
        pacote.ligado = saida.ativa();
        pacote.fase = saida.fase();
        pacote.tipo = saida.tipo();
        pacote.alvo = saida.alvoMs();
        pacote.ate = saida.ateMs();
        pacote.motor = motor.presente() && cfg.seguirMotor;
        pacote.showMs = cfg.dataMs();
        pacote.repriseMs = cfg.repriseMs();
        pacote.zona = cfg.zonaId().getId();
        pacote.hud = cfg.hud;
        pacote.hudMin = cfg.hudTodoLugarMin;
        pacote.ornamento = cfg.ornamentoCodigo();
        if (pacote.ligado) placas(cfg, pacote);
        pacote.frase.putAll(cfg.frase);
        return pacote;
    }

    /**
     * The plaza sign may follow a show marker, while the spawn sign falls back to the Christmas
     * origin. A sign whose lugar is null is left out.
     */
    static void placas(CtConfig cfg, CtPacote pacote) {
        Object[] praca = lugar(cfg.praca, true);
        if (praca != null) {
            pacote.placas.add(new CtPacote.Placa("praca", (String) praca[0], (double) praca[1],
                    (double) praca[2], (double) praca[3], cfg.praca.escalaSegura(), cfg.praca.yawOuNaN()));
        }
        Object[] spawn = lugar(cfg.spawn, false);
        if (spawn != null) {
            pacote.placas.add(new CtPacote.Placa("spawn", (String) spawn[0], (double) spawn[1],
                    (double) spawn[2], (double) spawn[3], cfg.spawn.escalaSegura(), cfg.spawn.yawOuNaN()));
        }
    }

    /**
     * Valid preview names; the unknown-state message lists them together with "parar".
     */
    static final String[] ESTADOS_TESTE = {"dias", "dia", "hora", "dez", "minuto",
            "entrega", "vivo", "reprise", "lembra", "espera"};

    static String testar(ServerPlayer sp, String estado) {
        if ("parar".equals(estado)) {
            TESTES.remove(sp.m_20148_());
            enviar(sp, CtPonteShow.agora());
            return "§aprévia parada: você volta a ver o contador de verdade.";
        }
        long agora = CtPonteShow.agora();
        // Each case sets a target on the show clock. For example, "dias" is 12 d 4 h 21 min 40 s
        // ahead, "vivo" is one minute in the past, and "lembra" and "espera" are two minutes in
        // the past. Any other name yields -1.
        long alvo = switch (estado) {
            case "dias" -> agora + 12 * 86_400_000L + 4 * 3_600_000L + 21 * 60_000L + 40_000L;
            case "dia" -> agora + 23 * 3_600_000L + 41 * 60_000L + 9_000L;
            case "hora" -> agora + 42 * 60_000L + 10_000L;
            case "dez" -> agora + 4 * 60_000L + 57_000L;
            case "minuto" -> agora + 75_000L;
            case "entrega" -> agora + 68_000L;
            case "vivo" -> agora - 60_000L;
            case "reprise" -> agora + 21 * 3_600_000L + 30 * 60_000L;
            case "lembra", "espera" -> agora - 120_000L;
            default -> -1;
        };
        if (alvo < 0) return "§cestado desconhecido: use " + String.join("|", ESTADOS_TESTE) + "|parar";
        // The start uses the wall clock because expiry in tique compares against
        // System.currentTimeMillis.
        TESTES.put(sp.m_20148_(), new Teste(estado, System.currentTimeMillis(), alvo));
        enviar(sp, agora);
        return "§aprévia '" + estado + "' só para você por 3 min (§f/natalfinal contador teste parar§a volta ao real).";
    }

    /**
     * Starts from the real packet and overrides the fields that define a state. The engine flag is
     * set only for "entrega". ate is the target plus 10 min for most states, now plus 3 days for
     * "lembra", and now plus 10 min for "espera".
     */
    static CtPacote teste(Teste teste, long agora) {
        CtPacote pacote = pacote(agora);
        pacote.teste = true;
        pacote.ligado = true;
        pacote.alvo = teste.alvo();
        pacote.motor = "entrega".equals(teste.estado());
        pacote.tipo = "reprise".equals(teste.estado()) ? CtCalc.Tipo.REPRISE : CtCalc.Tipo.SHOW;
        pacote.fase = switch (teste.estado()) {
            case "vivo" -> CtCalc.Fase.AO_VIVO;
            case "lembra" -> CtCalc.Fase.LEMBRA;
            case "espera" -> CtCalc.Fase.ESPERA;
            default -> CtCalc.Fase.CONTA;
        };
        pacote.ate = switch (teste.estado()) {
            case "vivo" -> teste.alvo() + 10 * 60_000L;
            case "lembra" -> agora + 3 * 86_400_000L;
            case "espera" -> agora + 10 * 60_000L;
            default -> teste.alvo() + 10 * 60_000L;
        };
        // pacote already added signs when the real countdown was active, so they are cleared first
        // to avoid duplicates. They are then added back because the preview is always active.
        pacote.placas.clear();
        placas(cfg, pacote);
        return pacote;
    }

    /**
     * Returns {dimension, x, y, z} or null. A fixed point wins. Otherwise the plaza centres on the
     * marker block (+0.5 on x and z) with altura added to y, and the spawn uses the Christmas
     * origin, giving null when that is unset or fails.
     */
    public static Object[] lugar(CtConfig.Placa placa, boolean seguirMarcador) {
        if (placa == null || !placa.ligada) return null;
        if (placa.temPonto()) {
            return new Object[]{placa.dim, placa.x, placa.y, placa.z};
        }
        if (seguirMarcador) {
            Object[] marcador = CtPonteShow.marcador(placa.marcador);
            if (marcador == null) return null;
            return new Object[]{marcador[0], (double) marcador[1] + 0.5D,
                    (double) marcador[2] + placa.altura, (double) marcador[3] + 0.5D};
        }
        try {
            NatalPlacaCalc.Lugar spawn = NatalServico.lugarDaPlaca();
            if (spawn == null || spawn.dimensao() == null || spawn.dimensao().isBlank()) return null;
            return new Object[]{spawn.dimensao(), spawn.x(), spawn.y() + placa.altura, spawn.z()};
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Builds chat lines for the status command. Calling pacote here also updates saida.
     */
    static List<String> status() {
        List<String> o = new ArrayList<>();
        CtConfig cfg = CtServico.cfg;
        long agora = CtPonteShow.agora();
        CtPacote pacote = pacote(agora);
        ZoneId zona = cfg.zonaId();
        o.add("§b[Contador do GRANDE FINAL]§r " + (cfg.ligado ? "§aLIGADO" : "§cDESLIGADO")
                + (LIGADO_JVM ? "" : " §c(desligado pela chave -D)") + "§r · fase §e" + pacote.fase
                + "§r " + pacote.tipo + " · origem: " + saida.origem());
        o.add("data " + quando(cfg.dataMs(), zona) + " · reprise " + quando(cfg.repriseMs(), zona)
                + " · fuso " + zona.getId() + (avisoConfig.isEmpty() ? "" : " · §c" + avisoConfig));
        if (pacote.alvo > 0) {
            o.add("alvo " + quando(pacote.alvo, zona) + " · " + NatalShowAgenda.falta(pacote.alvo - agora)
                    + (pacote.ate > 0 ? " · até " + quando(pacote.ate, zona) : ""));
        }
        CtCalc.Motor motor = CtPonteShow.motor();
        o.add("motor do show final: " + (motor.presente()
                ? "§apresente§r (" + motor.real().resumo() + ")"
                : "§7ausente (conta pela data da config)")
                + (cfg.seguirMotor ? "" : " · §eseguirMotor=false"));
        for (CtPacote.Placa placa : pacote.placas) {
            o.add(String.format(Locale.ROOT, "placa %s: %s %.1f %.1f %.1f · escala %.2f%s",
                    placa.id(), placa.dim(), placa.x(), placa.y(), placa.z(), placa.esc(),
                    Float.isFinite(placa.yaw()) ? " · yaw " + placa.yaw() : " · gira para quem olha"));
        }
        // Repeats the lookup that placas did, so it can report which enabled sign has no location.
        if (cfg.praca.ligada && lugar(cfg.praca, true) == null) {
            o.add("§eplaca praca sem lugar: o marcador '" + cfg.praca.marcador + "' não existe ("
                    + CtPonteShow.erroMarcadores() + "); use /natalfinal contador placa praca aqui");
        }
        if (cfg.spawn.ligada && lugar(cfg.spawn, false) == null) {
            o.add("§eplaca spawn sem lugar (a origem do Natal não está definida);"
                    + " use /natalfinal contador placa spawn aqui");
        }
        // Counts online players whose client has the mod's network channel, against the total
        // online.
        int comCanal = 0;
        int total = 0;
        if (servidor != null) {
            for (ServerPlayer sp : servidor.m_6846_().m_11314_()) {
                total++;
                if (NatalRede.temCanal(sp)) comCanal++;
            }
        }
        o.add("hud: " + cfg.hud + " (todo lugar nos últimos " + cfg.hudTodoLugarMin + " min)"
                + " · jogadores com o canal: " + comCanal + "/" + total
                + " · lembrança " + cfg.lembrancaDias + " d · ornamento " + cfg.ornamento);
        return o;
    }

    static String quando(long ms, ZoneId zona) {
        // Zero or negative times, used for unset dates, print as "-".
        return ms <= 0 ? "-" : NatalShowAgenda.quando(ms, zona);
    }
}
