package com.dragonminez.champions.desafios.cliente;

import com.dragonminez.champions.api.musica.MusicaCenaS2C;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.desafios.rede.DsEstadoS2C;
import com.dragonminez.champions.desafios.rede.DsHudS2C;
import com.dragonminez.champions.desafios.rede.DsPedidoC2S;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.rede.DsResultadoS2C;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lado cliente do desafio: guarda o último {@link DsEstado}/{@link DsHud}, um anel das cues recentes
 * (cada uma com o tick em que chegou), a escolha aberta e o resultado, e repassa cada pacote recebido
 * aos ouvintes registrados.
 */
@OnlyIn(Dist.CLIENT)
public final class DsCliente {

    private DsCliente() {
    }

    /** Ouvinte do ciclo de vida do desafio. */
    public interface Ouvinte {
        /** Novo {@link DsEstado}. {@code aoEstado} roda também na fase {@code NENHUMA} (encerrou). */
        default void aoEstado(DsEstado antes, DsEstado agora) {
        }

        /** Novo {@link DsHud}. */
        default void aoHud(DsHud hud) {
        }

        /** Uma {@link DsCue} (chegou no tick {@code chegou}). */
        default void aoCue(DsCue cue, long chegou) {
        }

        /** A escolha aberta. Sem opções ⇒ fecha o overlay. */
        default void aoEscolha(DsEscolhaS2C escolha) {
        }

        /** O resultado do desafio, em JSON. */
        default void aoResultado(String json) {
        }

        /** Música de cena recebida do servidor. */
        default void aoMusica(MusicaCenaS2C musica) {
        }
    }

    /** Uma cue recebida com o tick em que chegou. */
    public record Recebida(DsCue cue, long chegou) {
    }

    /**
     * Copy-on-write lets a listener call ouvir or parar from inside a callback without breaking
     * the loop that is running it. Each dispatch walks the list as it was when the loop started.
     */
    private static final List<Ouvinte> OUVINTES = new CopyOnWriteArrayList<>();

    /**
     * estado and hud are never null: they start as VAZIO and are only ever replaced by whole
     * snapshots or by VAZIO again.
     */
    private static volatile DsEstado estado = DsEstado.VAZIO;
    private static volatile DsHud hud = DsHud.VAZIO;
    private static volatile @Nullable DsEscolhaS2C escolha;
    private static volatile String resultado = "";
    /**
     * -1000 is the value that limpar and fecharResultadoLocal write back; only this timestamp is
     * reset, so resultado can still hold text.
     */
    private static volatile long resultadoChegou = -1000L;

    /** Anel das cues recentes com o tick de recepção; descarta as mais velhas que {@code VIDA_RECENTE}. */
    private static final ArrayDeque<Recebida> RECENTES = new ArrayDeque<>();
    /**
     * The ring is trimmed only when a new cue arrives, so recentes() can still return entries
     * older than VIDA_RECENTE.
     */
    private static final int MAX_RECENTES = 64;
    private static final long VIDA_RECENTE = 100L;

    private static int seq;
    /**
     * Starts 1000 ticks in the past so the first request is never throttled.
     */
    private static long ultimoPedido = -1000L;
    private static final int RATELIMIT_TICKS = 5;

    // ---- ouvintes

    public static void ouvir(Ouvinte o) {
        // Null and an already registered listener are ignored, so each listener is called at most
        // once per packet.
        if (o != null && !OUVINTES.contains(o)) OUVINTES.add(o);
    }

    public static void parar(Ouvinte o) {
        OUVINTES.remove(o);
    }

    // ---- estado/HUD

    public static DsEstado estado() {
        return estado;
    }

    public static DsHud hud() {
        return hud;
    }

    public static @Nullable DsEscolhaS2C escolha() {
        return escolha;
    }

    public static String resultado() {
        return resultado;
    }

    public static long resultadoChegou() {
        return resultadoChegou;
    }

    /** Snapshot das cues recentes, da mais antiga para a mais nova. */
    public static List<Recebida> recentes() {
        // ArrayDeque is not thread-safe, so it is copied under the same lock the writers use. The
        // caller gets an immutable list.
        synchronized (RECENTES) {
            return List.copyOf(RECENTES);
        }
    }

    // ---- leitura prática para os HUDs

    /** World game time atual do cliente (o eixo das fases e do snapshot), ou 0 fora do mundo. */
    public static long agora() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    /** Tempo decorrido na fase atual em ticks (interpolado pelo {@code parcial}). */
    public static float tempoNaFase(float parcial) {
        // Clamped at 0 for when inicioFase is ahead of the local clock. Example: agora 200,
        // inicioFase 150, parcial 0.5 gives 50.5.
        return Math.max(0.0F, (agora() - estado.inicioFase()) + parcial);
    }

    /**
     * Progresso 0..1 da fase. Uma fase sem duração ({@code duracaoFase<=0}) devolve 1.0 para evitar
     * divisão por zero.
     */
    public static float progressoFase(float parcial) {
        int d = estado.duracaoFase();
        // Example: duracaoFase 100 and 50.5 ticks elapsed gives 0.505. Past the end it stays at 1.
        return d <= 0 ? 1.0F : Math.min(1.0F, tempoNaFase(parcial) / (float) d);
    }

    /** Há um desafio ativo. */
    public static boolean naCorrida() {
        return estado.ativa();
    }

    public static boolean cinematica() {
        return estado.ativa() && estado.emCena();
    }

    /** Estado do próprio jogador no HUD; null fora do mundo ou se não estiver na corrida. */
    @Nullable
    public static DsHud.Membro eu() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : hud.membro(mc.f_91074_.m_20148_());
    }

    /** Meu estado pessoal para travar o input (OK se não estou no HUD). */
    public static DsEstadoMembro meuEstado() {
        DsHud.Membro m = eu();
        return m == null ? DsEstadoMembro.OK : m.estado();
    }

    // ---- recepção

    public static void receber(DsEstadoS2C p) {
        // The previous snapshot is taken before the swap so listeners receive both.
        DsEstado antes = estado;
        DsEstado agora = DsEstado.de(p, agora());
        estado = agora;
        // Ending a run clears the HUD and the open choice but keeps resultado and the cue ring, so
        // the result can still be shown.
        if (agora.fase() == DsFase.NENHUMA) {
            hud = DsHud.VAZIO;
            escolha = null;
        }
        for (Ouvinte o : OUVINTES) {
            // Each listener is isolated: a RuntimeException is logged and the next listener still
            // runs. Errors are not caught.
            try {
                o.aoEstado(antes, agora);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    public static void receber(DsHudS2C p) {
        hud = DsHud.de(p, agora());
        // A local copy makes every listener get the same snapshot, even if another HUD packet
        // replaces the field meanwhile.
        DsHud h = hud;
        for (Ouvinte o : OUVINTES) {
            try {
                o.aoHud(h);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    public static void receber(DsCueS2C p) {
        // A packet without a cue is dropped entirely: nothing is stored and no listener is called.
        if (p.cue() == null) return;
        long t = agora();
        synchronized (RECENTES) {
            RECENTES.addLast(new Recebida(p.cue(), t));
            // Removes the oldest entries while there are more than 64, or while the oldest is
            // older than VIDA_RECENTE. With t=500, an entry from tick 399 (101 old) is dropped and
            // one from tick 400 is kept.
            while (RECENTES.size() > MAX_RECENTES
                    || (!RECENTES.isEmpty() && t - RECENTES.peekFirst().chegou() > VIDA_RECENTE)) {
                RECENTES.removeFirst();
            }
        }
        for (Ouvinte o : OUVINTES) {
            try {
                o.aoCue(p.cue(), t);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    public static void receber(DsEscolhaS2C p) {
        // An empty option list clears the stored choice, but listeners still get the packet so
        // they can close the overlay.
        escolha = p.opcoes().isEmpty() ? null : p;
        for (Ouvinte o : OUVINTES) {
            try {
                o.aoEscolha(p);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    public static void receber(DsResultadoS2C p) {
        resultado = p.json();
        resultadoChegou = agora();
        for (Ouvinte o : OUVINTES) {
            try {
                o.aoResultado(p.json());
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    public static void receber(MusicaCenaS2C p) {
        for (Ouvinte o : OUVINTES) {
            try {
                o.aoMusica(p);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    /** Zera todo o estado local; avisa os ouvintes se havia um desafio ativo. */
    public static void limpar() {
        DsEstado antes = estado;
        estado = DsEstado.VAZIO;
        hud = DsHud.VAZIO;
        escolha = null;
        resultado = "";
        resultadoChegou = -1000L;
        synchronized (RECENTES) {
            RECENTES.clear();
        }
        // Listeners hear about the reset only when a run was active. They receive (old, VAZIO).
        if (antes.ativa()) {
            for (Ouvinte o : OUVINTES) {
                try {
                    o.aoEstado(antes, estado);
                } catch (RuntimeException e) {
                    log(e);
                }
            }
        }
    }

    /** Esconde só o resultado pendente, sem avisar o servidor. */
    public static void fecharResultadoLocal() {
        // Only the timestamp is reset: resultado keeps its text and the server is not told.
        resultadoChegou = -1000L;
    }

    // ---- pedidos ao servidor (limitados a um a cada RATELIMIT_TICKS)

    private static boolean pedir(byte acao, String arg) {
        long t = agora();
        // A request is refused if it comes less than 5 ticks after the last one. If the clock went
        // backwards (another world, or 0 outside a world), it is allowed. Example: last 100, t 103
        // refused; t 105 sent; t 40 sent.
        if (t - ultimoPedido < RATELIMIT_TICKS && t >= ultimoPedido) return false;
        ultimoPedido = t;
        // seq is pre-incremented, so the first request carries 1. A null argument is sent as "".
        DsRede.paraServidor(new DsPedidoC2S(acao, arg == null ? "" : arg, ++seq));
        return true;
    }

    public static boolean escolher(String id) {
        // Each request sends its own action byte, 0 to 4. All of them return false when throttled
        // and do not retry.
        return pedir((byte) 0, id);
    }

    public static boolean pularCena() {
        return pedir((byte) 1, "");
    }

    /** Avisa o servidor que o jogador está pronto. */
    public static boolean pronto() {
        return pedir((byte) 2, "");
    }

    /** Pede ao servidor para fechar o resultado. */
    public static boolean fecharResultado() {
        return pedir((byte) 3, "");
    }

    public static boolean sair() {
        return pedir((byte) 4, "");
    }

    /** O id da corrida atual. */
    public static UUID corrida() {
        return estado.corrida();
    }

    private static void log(RuntimeException e) {
        LogUtils.getLogger().warn("[Desafios] ouvinte falhou", e);
    }
}
