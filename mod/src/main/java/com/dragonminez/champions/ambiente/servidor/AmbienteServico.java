package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.NatalPlacaCalc;
import com.dragonminez.champions.ambiente.rede.AmbienteS2C;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.avisos.AvisosGanchos;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.AmbienteZona;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.eventoaovivo.api.ChampionsEventoAoVivoApi;
import com.dragonminez.champions.eventoaovivo.servidor.EvCore;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.common.compat.WorldGuardCompat;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ambiente por jogador e contador.
 *
 * <p>Resolve o valor de cada jogador por esta ordem:
 * <ol>
 *   <li>zona do boss, quando as chaves estao ligadas</li>
 *   <li>preview individual do admin (expira sozinho)</li>
 *   <li>ambiente pessoal do jogador</li>
 *   <li>flag {@code dmz-ambience} da regiao onde o jogador esta</li>
 *   <li>ambiente global, por dimensao</li>
 *   <li>nada</li>
 * </ol>
 *
 * <h2>Envio esparso</h2>
 * So sai pacote quando o tema, a intensidade ou os bits MUDAM (ou quando o envio e forcado, no
 * login e no respawn); no tick os jogadores sao reavaliados em rodizio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmbienteServico {

    private AmbienteServico() {
    }

    /** Comando executado quando o contador zera (placeholders {tema} {preview} {fonte} {jogador} {alvo}). */
    public static volatile String comandoZero = "";
    /** Comando executado a cada marco cruzado (placeholders {segundos} {preview} {jogador} {tema}). */
    public static volatile String comandoMarco = "";

    /** Ultimo ambiente enviado a cada jogador. */
    static final Map<UUID, Enviado> ENVIADO = new HashMap<>();
    /** Preview individual do admin. Expira em epoch-ms. */
    static final Map<UUID, Preview> PREVIEW = new HashMap<>();
    /** Ambiente pessoal de cada jogador - vence a regiao e o global. */
    static final Map<UUID, AmbienteTema.Valor> PESSOAL = new HashMap<>();
    /** Preview do contador por jogador - um preview individual anula o compartilhado so pra ele. */
    static final Map<UUID, PreviewContador> PREVIEW_CONTADOR = new HashMap<>();
    /** Preview do contador que vale para TODOS (quem nao tem preview individual assiste este). */
    static PreviewContador previewContadorTodos;

    /**
     * Last packet sent, compared against the next to skip unchanged sends.
     */
    record Enviado(String tema, float k, int bits) {
    }

    /** Preview do contador: data fixa (epoch-ms) + tema. */
    record PreviewContador(long alvoMs, String tema) {
    }

    /**
     * Empty tema means remove the ambient during the preview; ateMs is epoch ms.
     */
    record Preview(String tema, float k, long ateMs) {
    }

    /**
     * Counts only END phases; drives the rotation and the log throttle.
     */
    private static long tick;
    /** Proxima retransmissao do contador. */
    private static long proximoRefresh;
    /** Ultimo alvo e ultimo restante VISTOS no tick - pra detectar troca de alvo e marcos cruzados.
     *  Sentinela em Long.MIN_VALUE. */
    private static long ultimoAlvo = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no previous sample; marcos needs two samples.
     */
    private static long ultimoRestante = Long.MIN_VALUE;
    /** Ultimo restante de cada preview por jogador + o compartilhado (sentinela como acima). */
    private static final Map<UUID, Long> PREVIEW_ULTIMO = new HashMap<>();
    private static long previewTodosUltimo = Long.MIN_VALUE;

    private static MinecraftServer servidor;

    /**
     * Servidor que esta rodando AGORA - ou null antes de subir / depois de parar.
     */
    public static MinecraftServer servidor() {
        return servidor;
    }

    @SubscribeEvent
    public static void iniciando(ServerStartingEvent event) {
        servidor = event.getServer();
        // Config is loaded before memory is cleared, so the clear uses the new session.
        AmbienteConfig.carregar();
        // estado de partida LIMPO: a memoria vive pela sessao do mundo
        limparMemoria();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        limparMemoria();
        servidor = null;
    }

    /** Zera todo o estado em memoria. */
    static void limparMemoria() {
        ENVIADO.clear();
        PREVIEW.clear();
        PREVIEW_CONTADOR.clear();
        PREVIEW_ULTIMO.clear();
        PESSOAL.clear();
        previewContadorTodos = null;
        previewTodosUltimo = Long.MIN_VALUE;
        ultimoAlvo = Long.MIN_VALUE;
        ultimoRestante = Long.MIN_VALUE;
        proximoRefresh = 0;
        NatalServico.limpar();
        AmanhecerPlaca.limpar();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        AmbienteComandos.registrar(event.getDispatcher());
        NatalComandos.registrar(event.getDispatcher());
    }

    /** Login: manda o contador e o ambiente atuais, com envio forcado. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dropping the record makes the first resolve a full send; the counter goes first so the
        // client has the target at once.
        ENVIADO.remove(player.m_20148_());
        // o contador precisa do alvo ja no primeiro quadro
        NetworkHandler.sendToPlayer(contadorPara(player, System.currentTimeMillis()), player);
        NatalServico.enviar(player);
        resolver(player, true);
    }

    /** Saiu: apaga o estado do jogador em todos os mapas desta classe. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        ENVIADO.remove(id);
        PREVIEW.remove(id);
        PREVIEW_CONTADOR.remove(id);
        PREVIEW_ULTIMO.remove(id);
        PESSOAL.remove(id);
    }

    /** Mudou de mundo: reavalia na hora, sem esperar o rodizio do tick. */
    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resolver(player, false);
            NatalServico.enviar(player);
        }
    }

    /** Renasceu: limpar o {@link #ENVIADO} forca um envio limpo. */
    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ENVIADO.remove(player.m_20148_());
            resolver(player, true);
            NatalServico.enviar(player);
        }
    }

    /** Rodizio do ambiente, do contador e dos previews. Protegido: uma falha aqui nao derruba o
     *  tick do servidor. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Refreshed every tick so servidor() follows the running server.
        servidor = server;
        tick++;
        AmbienteConfig config = AmbienteConfig.get();
        try {
            int intervalo = config.intervaloTicks;
            long fase = tick % intervalo;
            // rodizio: cada jogador e' reavaliado a cada "intervalo" ticks, sem pico de um tick so
            int i = 0;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // Player at list position i is resolved when i % intervalo == tick % intervalo.
                // With intervalo 20, position 3 runs on ticks 3, 23, 43..., so each player is seen
                // once every intervalo ticks while the list order holds. intervaloTicks must be at
                // least 1.
                if (i++ % intervalo == fase) resolver(player, false);
            }
            contadorTick(server, config);
            NatalServico.tick(server);
            AmanhecerPlaca.tick(server);
        } catch (RuntimeException | LinkageError erro) {
            // loga no maximo uma vez a cada 1200 ticks
            if (tick % 1200L == 1L) {
                AmbienteConfig.LOG.error("[Ambiente] tick failed", erro);
            }
        }
    }

    /**
     * Ambiente EFETIVO do jogador - a mesma resolucao usada no envio. Com o ambiente desligado
     * (fora da zona do boss) tudo e' nenhum.
     */
    public static AmbienteTema.Valor valorDe(ServerPlayer player) {
        AmbienteConfig config = AmbienteConfig.get();
        // The boss zone is checked before the ativo switch, so it applies even with the ambient
        // off.
        if (BossesChave.ligada()) {
            AmbienteTema.Valor zona = AmbienteZona.valor(player);
            if (zona != null) return zona;
        }
        if (!config.ativo || player == null) return AmbienteTema.Valor.NENHUM;
        Preview preview = PREVIEW.get(player.m_20148_());
        if (preview != null) {
            // An expired preview is removed only here, when the player is resolved, so with
            // rotation it can outlast ateMs by up to intervalo ticks.
            if (System.currentTimeMillis() < preview.ateMs()) {
                // tema vazio num preview = TIRAR o clima, nao virar automatico
                return preview.tema().isEmpty() ? AmbienteTema.Valor.NENHUM
                        : new AmbienteTema.Valor(preview.tema(), preview.k());
            }
            PREVIEW.remove(player.m_20148_());
        }
        AmbienteTema.Valor pessoal = PESSOAL.get(player.m_20148_());
        if (pessoal != null) return pessoal;
        AmbienteTema.Valor regiao = AmbienteTema.Valor.NENHUM;
        // Without WorldGuard the error is swallowed and the region stays NENHUM, so global can
        // still apply.
        try {
            regiao = AmbienteTema.analisar(WorldGuardCompat
                    .getAmbience(player.m_9236_(), player.m_20183_(), config.regioes));
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Global applies only when the region gave nothing and the player's dimension is listed,
        // e.g. "minecraft:overworld".
        if (regiao.vazio() && !config.global.isBlank() && config.globalDimensoes.contains(dimensaoDe(player.m_9236_()))) {
            regiao = AmbienteTema.analisar(config.global);
        }
        return regiao;
    }

    static void resolver(ServerPlayer player, boolean forcar) {
        if (player == null || player.f_8906_ == null) return;
        AmbienteConfig config = AmbienteConfig.get();
        AmbienteTema.Valor valor = valorDe(player);
        // Effective intensity: theme intensity times the config factor, e.g. 0.5 x 0.8 = 0.4.
        float k = (float) (valor.vazio() ? 0 : valor.intensidade() * config.intensidade);
        // intensidade desprezivel vira tema vazio
        String temaEnviado = k <= 0.001f ? "" : valor.tema();
        // tema longo demais: manda so a base
        if (temaEnviado.length() > 64) {
            temaEnviado = AmbienteTema.base(temaEnviado);
        }
        // bit 1 = jogador em preview do admin
        int bits = PREVIEW.containsKey(player.m_20148_()) ? 1 : 0;
        Enviado anterior = ENVIADO.get(player.m_20148_());
        // Changes under 0.01 in k are not resent (0.400 to 0.405 stays silent); forcar skips this
        // check.
        if (!forcar && anterior != null
                && anterior.tema().equals(temaEnviado)
                && Math.abs(anterior.k() - k) < 0.01f
                && anterior.bits() == bits) {
            return;
        }
        // The hook runs only when a packet actually goes out, before ENVIADO is updated.
        AvisosGanchos.ambiente(player, temaEnviado, k);
        ENVIADO.put(player.m_20148_(), new Enviado(temaEnviado, k, bits));
        NetworkHandler.sendToPlayer(new AmbienteS2C(temaEnviado, k,
                (float) config.luaYaw, (float) config.luaElev, (float) config.fadeSegundos, bits), player);
    }

    /** Dimensao canonica (como a config escreve). */
    static String dimensaoDe(Level level) {
        return level.m_46472_().m_135782_().toString();
    }

    /**
     * Manda o estado atual de novo pra todo mundo - apaga o ENVIADO e forca o envio.
     */
    public static void reenviarAmbiente(MinecraftServer server) {
        // Cleared even without a server, so the next resolve of each player resends.
        ENVIADO.clear();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) resolver(player, true);
    }

    /**
     * Preview do admin: forca um tema (e intensidade) so para ele, por X segundos. {@code segundos<=0}
     * cancela e volta ao resolver normal na hora.
     */
    public static void preview(ServerPlayer player, String tema, float k, double segundos) {
        if (segundos <= 0) {
            PREVIEW.remove(player.m_20148_());
        } else {
            // A null theme becomes "", which removes the ambient while the preview lasts; k is
            // clamped to 0..1 and 30 s gives now + 30000.
            PREVIEW.put(player.m_20148_(), new Preview(tema == null ? "" : tema,
                    Math.max(0f, Math.min(1f, k)), System.currentTimeMillis() + (long) (segundos * 1000)));
        }
        resolver(player, true);
    }

    /**
     * Define o ambiente pessoal do jogador. Com {@code null} ou vazio, remove.
     */
    public static void pessoal(ServerPlayer player, AmbienteTema.Valor valor) {
        if (valor == null || valor.vazio()) PESSOAL.remove(player.m_20148_());
        else PESSOAL.put(player.m_20148_(), valor);
        resolver(player, true);
    }

    /** O ambiente pessoal atual - ou {@code null} se nao houver. */
    public static AmbienteTema.Valor pessoal(ServerPlayer player) {
        return player == null ? null : PESSOAL.get(player.m_20148_());
    }

    // ========== o contador ==========

    /**
     * O alvo REAL do contador: o do Natal quando ele e' o dono; fonte "propria" usa a data propria;
     * fonte "show" usa sempre o t0 do show; nas outras, o t0 do show se o evento estiver vigente,
     * senao a data propria.
     */
    public static long alvoReal() {
        if (NatalServico.donoDoContador()) return NatalServico.alvoContador();
        AmbienteConfig.Contador c = AmbienteConfig.get().contador;
        if ("propria".equals(c.fonte)) return c.alvoMs;
        long show = t0DoShow("show".equals(c.fonte));
        // With fonte "show" and no t0 this returns 0, which turns the counter off instead of
        // falling back to alvoMs.
        return show > 0 || "show".equals(c.fonte) ? show : c.alvoMs;
    }

    /** Quem dirige o alvo de agora: "natal", "show" ou "propria" */
    public static String fonteAtual() {
        if (NatalServico.donoDoContador()) return "natal";
        AmbienteConfig.Contador c = AmbienteConfig.get().contador;
        if ("propria".equals(c.fonte)) return "propria";
        // Must make the same choice as alvoReal so status and the zero command report the source
        // that set the target.
        return !"show".equals(c.fonte) && t0DoShow(false) <= 0 ? "propria" : "show";
    }

    /** Data do show (t0 em ms) - zero quando nao ha t0, quando a API falha ou (sem {@code forcar})
     *  quando o evento nao esta em AGENDADO, CONTAGEM ou AO_VIVO */
    static long t0DoShow(boolean forcar) {
        try {
            long t0 = ChampionsEventoAoVivoApi.t0();
            if (t0 <= 0) return 0L;
            if (forcar) return t0;
            String estado = ChampionsEventoAoVivoApi.estado();
            return estado.equals("AGENDADO") || estado.equals("CONTAGEM")
                    || estado.equals("AO_VIVO") ? t0 : 0L;
        } catch (RuntimeException | LinkageError ignorado) {
            return 0L;
        }
    }

    /**
     * O pacote do contador para o jogador: preview (dele ou de todos), placa do amanhecer, placa do
     * Natal, contador configurado - ou desligado.
     */
    static ContadorS2C contadorPara(ServerPlayer player, long agora) {
        AmbienteConfig.Contador c = AmbienteConfig.get().contador;
        float yaw = c.yaw == null ? Float.NaN : c.yaw.floatValue();
        PreviewContador preview = player == null ? null : PREVIEW_CONTADOR.get(player.m_20148_());
        // An individual preview replaces the shared one for that player only.
        if (preview == null) preview = previewContadorTodos;
        // The preview is shown until its target plus posZeroSegundos: target T with 10 s stays
        // until T + 10000.
        if (preview != null && agora < preview.alvoMs() + c.posZeroSegundos * 1000L) {
            return new ContadorS2C(true, c.dimensao, c.x, c.y, c.z, (float) c.escala, yaw,
                    preview.alvoMs(), agora, preview.tema(), c.titulo, true, c.posZeroSegundos);
        }
        // Priority after previews: dawn board, Christmas board, configured counter, then off.
        ContadorS2C placa = AmanhecerPlaca.para(player);
        if (placa != null) return placa;
        long alvo = alvoReal();
        // The Christmas board shows even when the configured counter is off.
        if (NatalServico.donoDoContador()) {
            NatalPlacaCalc.Lugar onde = NatalServico.lugarDaPlaca();
            return new ContadorS2C(true, onde.dimensao(), onde.x(), onde.y(), onde.z(),
                    (float) c.escala, yaw, alvo, agora, "natal", "", false,
                    NatalServico.posZeroContador());
        }
        if (c.ativo && alvo > 0) {
            return new ContadorS2C(true, c.dimensao, c.x, c.y, c.z, (float) c.escala, yaw,
                    alvo, agora, c.tema, c.titulo, false, c.posZeroSegundos);
        }
        return ContadorS2C.desligado(agora);
    }

    /** Manda o contador atual pra todo mundo de uma vez. */
    public static void transmitirContador(MinecraftServer server) {
        if (server == null) return;
        long agora = System.currentTimeMillis();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(contadorPara(player, agora), player);
        }
        // Every broadcast pushes the periodic one back a full minute.
        proximoRefresh = agora + 60_000L; // retransmite a cada minuto
    }

    /**
     * Preview do contador: mostra a placa so pra {@code player} (ou pra TODO MUNDO quando null) por
     * X segundos. {@code segundos<=0} cancela.
     */
    public static void previewContador(MinecraftServer server, ServerPlayer player, double segundos, String tema) {
        AmbienteConfig.Contador c = AmbienteConfig.get().contador;
        String temaFinal = tema == null || tema.isBlank() ? c.tema : tema;
        if (segundos <= 0) {
            if (player != null) PREVIEW_CONTADOR.remove(player.m_20148_());
            else { previewContadorTodos = null; PREVIEW_CONTADOR.clear(); }
        } else {
            PreviewContador p = new PreviewContador(
                    System.currentTimeMillis() + (long) (segundos * 1000), temaFinal);
            // Dropping the last remaining time stops the first tick of the new preview from
            // comparing against a stale value from the previous one.
            if (player != null) { PREVIEW_CONTADOR.put(player.m_20148_(), p); PREVIEW_ULTIMO.remove(player.m_20148_()); }
            else { previewContadorTodos = p; previewTodosUltimo = Long.MIN_VALUE; }
        }
        transmitirContador(server);
    }

    /**
     * Um passo do contador (chamado do tick): retransmite quando o alvo muda, dispara marcos e o
     * zero UMA vez, trata os previews e expurga os expirados.
     */
    static void contadorTick(MinecraftServer server, AmbienteConfig config) {
        long agora = System.currentTimeMillis();
        AmbienteConfig.Contador c = config.contador;
        long alvoReal = alvoReal();
        boolean placaDoNatal = NatalServico.donoDoContador();
        boolean pronto = (c.ativo || placaDoNatal) && alvoReal > 0;

        // o alvo mudou: manda o contador novo pra todo mundo
        if (alvoReal != ultimoAlvo) {
            ultimoAlvo = alvoReal;
            // Reset the last remaining time, so a target change doesn't count as crossing every
            // milestone between the old and the new remaining time.
            ultimoRestante = Long.MIN_VALUE;
            transmitirContador(server);
        }
        if (pronto) {
            long restante = alvoReal - agora;
            // marcos so fora da placa do Natal
            if (ultimoRestante != Long.MIN_VALUE && !placaDoNatal) {
                marcos(server, c, ultimoRestante, restante, false, "", c.tema);
            }
            ultimoRestante = restante;
            // zeroDisparadoPara is saved to config, so the zero fires once per target even across
            // restarts; a new target (different ms value) arms it again.
            if (restante <= 0 && c.zeroDisparadoPara != alvoReal) {
                c.zeroDisparadoPara = alvoReal;
                AmbienteConfig.salvar();
                if (placaDoNatal) {
                    AmbienteConfig.LOG.info(
                            "[Natal] the board reached zero with no event: the final state stays, the text changes");
                } else if (-restante <= 120000L) {
                    zero(server, c.tema, false, fonteAtual(), "", alvoReal);
                } else {
                    // zero passado ha mais de 2 minutos: nao dispara atrasado
                    AmbienteConfig.LOG.info("[Ambiente] the countdown's zero passed {} s ago (server down?): skipped",
                            -restante / 1000L);
                }
                transmitirContador(server);
            }
        }
        PreviewContador previewTudo = previewContadorTodos;
        if (previewTudo != null) {
            long restante = previewTudo.alvoMs() - agora;
            if (previewTodosUltimo != Long.MIN_VALUE) {
                marcos(server, c, previewTodosUltimo, restante, true, "", previewTudo.tema());
                // A preview zero fires only on the step that goes from above zero to zero or
                // below. Nothing is persisted, so a preview whose previous sample was already past
                // zero never fires.
                if (previewTodosUltimo > 0 && restante <= 0) {
                    zero(server, previewTudo.tema(), true, "preview", "", previewTudo.alvoMs());
                }
            }
            previewTodosUltimo = restante;
            // The preview stays one second past the window contadorPara uses to show it. With
            // posZeroSegundos 10 it is dropped once restante < -11000, and the final broadcast
            // sends the real state.
            if (restante < -(c.posZeroSegundos * 1000L + 1000)) {
                previewContadorTodos = null;
                transmitirContador(server); // fim do preview global → volta pro estado real
            }
        }
        var it = PREVIEW_CONTADOR.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer dono = server.m_6846_().m_11259_(e.getKey());
            long restante = e.getValue().alvoMs() - agora;
            Long ultimo = PREVIEW_ULTIMO.get(e.getKey());
            String nomeDono = dono == null ? "" : dono.m_36316_().getName();
            if (ultimo != null) {
                marcos(server, c, ultimo, restante, true, nomeDono, e.getValue().tema());
                if (ultimo > 0 && restante <= 0) {
                    zero(server, e.getValue().tema(), true, "preview", nomeDono,
                            e.getValue().alvoMs());
                }
            }
            PREVIEW_ULTIMO.put(e.getKey(), restante);
            // A preview whose owner is offline is dropped too, and only the owner, if online, gets
            // a packet back to the real state.
            if (restante < -(c.posZeroSegundos * 1000L + 1000) || dono == null) {
                it.remove();
                PREVIEW_ULTIMO.remove(e.getKey());
                if (dono != null) NetworkHandler.sendToPlayer(contadorPara(dono, agora), dono); // volta pro real
            }
        }
        // Periodic rebroadcast, so clients that missed a packet catch up within a minute.
        if (agora >= proximoRefresh) transmitirContador(server);
    }

    /**
     * Executa o {@link #comandoMarco} para cada marco cruzado (anterior > marco >= restante).
     */
    static void marcos(MinecraftServer server, AmbienteConfig.Contador c, long anterior,
                       long restante, boolean preview, String jogador, String tema) {
        String tpl = comandoMarco;
        if (tpl == null || tpl.isBlank()) return;
        for (int marco : c.marcos) {
            long limiar = marco * 1000L;
            // A milestone fires when this step crosses it. Example: marcos [60, 10], anterior
            // 60500, restante 59950 fires 60 only. A jump past several milestones fires them all,
            // and one equal to anterior does not fire again.
            if (anterior > limiar && restante <= limiar) {
                executar(server, tpl.replace("{segundos}", Integer.toString(marco))
                        .replace("{preview}", Boolean.toString(preview))
                        .replace("{jogador}", jogador)
                        .replace("{tema}", tema));
            }
        }
    }

    /** Loga o zero e executa o {@link #comandoZero}, se houver. */
    static void zero(MinecraftServer server, String tema, boolean preview, String fonte, String jogador, long alvo) {
        AmbienteConfig.LOG.info("[Ambiente] countdown zero (theme {}, preview {}, source {})",
                tema, preview, fonte);
        String tpl = comandoZero;
        // The zero is always logged; the command is optional.
        if (tpl == null || tpl.isBlank()) return;
        executar(server, tpl.replace("{tema}", tema)
                .replace("{preview}", Boolean.toString(preview))
                .replace("{fonte}", fonte)
                .replace("{jogador}", jogador)
                .replace("{alvo}", Long.toString(alvo)));
    }

    /** Executa como o console do servidor (silenciado), tolerando uma barra a mais. */
    static void executar(MinecraftServer server, String comando) {
        String limpo = comando.trim();
        // Only one leading slash is removed.
        if (limpo.startsWith("/")) limpo = limpo.substring(1);
        if (limpo.isEmpty()) return;
        try {
            // Runs with the server's own command source, not as any player.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), limpo);
        } catch (RuntimeException erro) {
            AmbienteConfig.LOG.warn("[Ambiente] command failed: {} ({})", limpo, erro.toString());
        }
    }

    /** Chaves de bloqueio do personagem que impedem puxar o jogador */
    static final Set<String> BLOQUEIOS = Set.of(
            "scene", "fusion", "combat", "stunned", "dead", "loading");

    /**
     * Motivo pelo qual o jogador nao pode ser puxado agora. Vazio = pode.
     */
    public static String motivoNaoPuxar(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) return "offline";
        if (player.m_21224_() || player.m_21223_() <= 0f) return "morto";
        if (player.m_5833_()) return "espectador";
        try {
            // Each outside check has its own try, so one failing mod skips only that check; the
            // order decides which reason is reported.
            if (EvProtecoes.noShow(player))
                return "evento_ao_vivo";
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
            if (data != null) {
                String key = CharacterSlotGuards.blockKey(player, data);
                if (key != null && BLOQUEIOS.contains(key)) return key;
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            if (EvCore.marcadoPvp(player)) return "pvp";
        } catch (RuntimeException | LinkageError ignorado) {
        }
        return "";
    }

    /**
     * Puxa o jogador: resolve a dimensao, acha um assento livre proximo ao destino e teleporta com a
     * camera virada pro ponto. Devolve "" ou o motivo.
     */
    public static String puxar(ServerPlayer player, String dimensao, double x, double y, double z,
                               float yaw, int pessoas, double raio) {
        String motivo = motivoNaoPuxar(player);
        if (!motivo.isEmpty()) return motivo;
        // A null dimension is parsed as empty; no id or no loaded level gives "destino".
        ResourceLocation rl = ResourceLocation.m_135820_(dimensao == null ? "" : dimensao);
        ServerLevel level = rl == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
        // Non-finite coordinates are refused before any teleport.
        if (level == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return "destino";
        // pessoas is kept at zero or more and raio between 0 and 48.
        double[] assento = assento(level, player, x, y, z, Math.max(0, pessoas), Math.max(0, Math.min(48, raio)));
        // Exact equality means assento returned the centre, either the fallback or no offset.
        float destYaw = (assento[0] == x && assento[2] == z)
                ? yaw // caiu no centro exato: respeita o yaw pedido
                : (float) Math.toDegrees(Math.atan2(-(x - assento[0]), (z - assento[2]))); // olha pro ponto
        return EvJuntar.teleportar(player, level, assento[0], assento[1], assento[2], destYaw, 0f)
                ? "" : "falhou";
    }

    /**
     * Uma posicao livre pro jogador na espiral do angulo dourado ao redor do destino, testando
     * algumas alturas com chao firme. Sem lugar, devolve o proprio destino.
     */
    static double[] assento(ServerLevel level, ServerPlayer player,
                            double x, double y, double z, int pessoas, double raio) {
        // Zero people or a radius under half a block put everyone on the centre.
        if (raio < 0.5 || pessoas == 0) return new double[]{x, y, z}; // tudo no centro
        // Radius grows with the square root of the group: 4 people give 3.2, 100 give 16, capped
        // by raio.
        double r = Math.min(raio, 1.6 * Math.sqrt(pessoas)); // cresce na raiz quadrada do grupo
        // Each count lands at count x the golden angle (about 137.5 degrees), so successive counts
        // spread around the centre.
        double angulo = pessoas * 2.399963229728653; // o angulo dourado
        double cx = x + r * Math.sin(angulo);
        double cz = z + r * Math.cos(angulo);
        // Heights are tried closest first: 0, +1, -1, +2, -2, +3 from floor(y).
        for (int dy : new int[]{0, 1, -1, 2, -2, 3}) {
            double cy = Math.floor(y) + dy;
            if (!level.m_8055_(BlockPos.m_274561_(cx, cy - 1, cz)).m_60795_()
                    && level.m_45756_(player, player.m_6972_(player.m_20089_())
                    .m_20384_(cx, cy, cz))) {
                return new double[]{cx, cy, cz};
            }
        }
        // No free height found: the destination itself, unchecked.
        return new double[]{x, y, z};
    }

    /** Estado completo do ambiente e do contador, em texto */
    public static String status() {
        AmbienteConfig config = AmbienteConfig.get();
        AmbienteConfig.Contador c = config.contador;
        StringBuilder sb = new StringBuilder();
        sb.append("ambiente ").append(config.ativo ? "LIGADO" : "DESLIGADO")
                .append(" | flag dmz-ambience ")
                .append(WorldGuardCompat.ambienceFlagReady() ? "ok"
                        : WorldGuardCompat.available()
                                ? "AUSENTE (atualize o ChampionsCoreSkript)" : "sem WorldGuard")
                .append(" | regioes ").append(config.regioes)
                .append(" | global ").append(config.global.isBlank() ? "-" : config.global + " em " + config.globalDimensoes)
                .append(" | lua yaw ").append(Math.round(config.luaYaw)).append(" elev ").append(Math.round(config.luaElev))
                .append(" | por jogador ").append(PESSOAL.size());
        long alvoReal = alvoReal();
        boolean placaDoNatal = NatalServico.donoDoContador();
        sb.append("\ncontador ").append(c.ativo ? "LIGADO" : "DESLIGADO")
                .append(" | tema ").append(placaDoNatal
                        ? "natal (o pre-evento do Natal usa a placa agora: alvo = a data do Natal, sem comandos do Skript; config: "
                                + c.tema + ")"
                        : c.tema)
                .append(" | ").append(c.dimensao).append(String.format(Locale.ROOT, " %.1f %.1f %.1f", c.x, c.y, c.z))
                .append(" | escala ").append(c.escala)
                .append(" | ").append(c.yaw == null ? "vira para quem olha" : "yaw " + Math.round(c.yaw.doubleValue()))
                .append(" | fonte ").append(c.fonte).append(" -> ")
                .append(fonteAtual().equals("show") ? "show ao vivo (A NOITE ETERNA)" : "data propria");
        if (alvoReal > 0) {
            String data;
            try {
                // An invalid time zone falls back to the ISO instant in UTC.
                data = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        .withZone(ZoneId.of(c.fuso)).format(Instant.ofEpochMilli(alvoReal));
            } catch (RuntimeException e) {
                data = Instant.ofEpochMilli(alvoReal).toString();
            }
            // Integer division truncates toward zero, so 1.9 s left shows 1.
            long segundos = (alvoReal - System.currentTimeMillis()) / 1000L;
            sb.append("\nalvo ").append(data).append(" (").append(c.fuso).append(")")
                    .append(" | faltam ").append(segundos).append(" s")
                    .append(c.zeroDisparadoPara == alvoReal ? " | zero JA disparou" : "");
        } else {
            sb.append("\nalvo: nenhum");
        }
        sb.append("\nskript: zero ").append(comandoZero.isBlank() ? "-" : "'" + comandoZero + "'")
                .append(" | marcos ").append(comandoMarco.isBlank() ? "-" : "'" + comandoMarco + "'");
        return sb.toString();
    }

    /** Ids dos temas disponiveis. */
    static List<String> temas() {
        return new ArrayList<>(AmbienteTema.ids());
    }
}
