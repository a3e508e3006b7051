package com.dragonminez.champions.trilhasaga;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.api.cajado.CajadoEvent;
import com.dragonminez.champions.avisos.Avisos;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TrilhaSagaCajado {

    private TrilhaSagaCajado() { }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/TrilhaSaga");

    public static final String PREFIXO = "cajado:";
    public static final String TREINO = "cajado:treino";
    /** Chave da inscrição nos avisos. */
    public static final String INSCRICAO = "trilha_saga_cajado";

    /** Chave de trilha da sessão: treino, ou exame de 1 a 3 (1 se não reconhecido). */
    static String chave(String tipo, String id) {
        // Any type other than exactly "exame", null included, is training, the same key as TREINO.
        if (!"exame".equals(tipo)) return PREFIXO + "treino";
        // Trims, then strips one leading "exame". "exame2" gives "cajado:exame2". "exame4", null
        // and blank all give "cajado:exame1".
        String n = id == null ? "" : id.trim().replaceFirst("^exame", "");
        return PREFIXO + "exame" + (n.matches("[1-3]") ? n : "1");
    }

    /** Sessão aberta por jogador: jogador → chave. */
    private static final Map<UUID, String> ABERTA = new ConcurrentHashMap<>();

    /** Sessão do Cajado começando: registra a chave e toca o momento "abre". */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void iniciando(CajadoEvent.Iniciando event) {
        if (event.isCanceled() || event.jogador() == null) return;
        String chave = chave(event.tipo(), event.id());
        // Recorded even when the moment has no rule or fails.
        ABERTA.put(event.jogador().m_20148_(), chave);
        TrilhaSaga.momento(event.jogador(), chave, "abre");
    }

    /** Nota do exame: toca o momento "nota" do nível. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void nota(CajadoEvent.ExameNota event) {
        if (event.jogador() == null) return;
        // The level goes through the same mapping, so a level outside 1–3 uses exame1. The open
        // session is not updated.
        TrilhaSaga.momento(event.jogador(), chave("exame", String.valueOf(event.nivel())), "nota");
    }

    /** Inscreve no aviso de fim de sessão do Cajado quando o servidor sobe. */
    @SubscribeEvent
    public static void ligou(ServerStartedEvent event) {
        String aviso = Avisos.inscrever(INSCRICAO, "cajado.sessao.terminou",
                TrilhaSagaCajado::fim);
        // A non-empty result is logged, and the track then ends only at its own limit.
        if (!aviso.isEmpty()) {
            LOG.warn("[TrilhaSaga] o fim da sessão do Cajado não vai parar a música ({}): "
                    + "ela sai sozinha no limite da faixa", aviso);
        }
    }

    @SubscribeEvent
    public static void desligou(ServerStoppingEvent event) {
        Avisos.cancelar(INSCRICAO);
        ABERTA.clear();
    }

    /** Fim da sessão: se a trilha ainda é a que a sessão abriu, toca
     *  "fecha" para o jogador ou, sem ele online, só esquece a faixa. */
    private static void fim(ChampionsAvisosApi.Aviso aviso) {
        try {
        // A malformed UUID throws and is only logged.
        UUID id = UUID.fromString(aviso.uuid());
        // The session is closed even when its track has already been replaced.
        String chave = ABERTA.remove(id);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(id);
        // Acts only if the current track still comes from this session's "abre" or its follow-ups.
        if (chave == null || !TrilhaSaga.tocaDe(id, chave, "abre")) return;
        if (player != null) TrilhaSaga.momento(player, chave, "fecha");
        else TrilhaSaga.esquecer(id);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[TrilhaSaga] cajado: {}", e.toString());
        }
    }

}
