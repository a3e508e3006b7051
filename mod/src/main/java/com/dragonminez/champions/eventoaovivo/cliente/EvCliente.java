package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Estado do evento ao vivo no cliente — o roteiro (do .jar, evento.json), a agenda, a sessão, o
 * que o servidor anuncia, e os {@code tick} que dirigem o cenário.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvCliente {
    private EvCliente() {
    }

    static final Logger LOG = LogUtils.getLogger();

    private static EvRoteiro R;
    private static EvTempos T;
    private static boolean tentouRoteiro;

    // A agenda
    public static byte estado = 0;
    public static long t0Agenda = 0L;
    public static int roteiroServidor = 0;
    public static int pressagios = 0;
    public static boolean aberto;
    /** Se o chat fica oculto durante o evento, como manda a agenda do servidor. */
    public static boolean ocultarChat = true;
    /** Se os companheiros aparecem como fantasmas, como manda a agenda do servidor. */
    public static boolean fantasmasCompanheiros = false;

    // sessão
    /** A sessão atual, dada pelo servidor ({@code null} fora de sessão). */
    public static UUID sessao;
    public static byte modo = -1;           // -1 = sem sessão
    public static byte papel = 0;           // 1 = espectador
    public static byte grupo = 0;           // o grupo que o servidor conhece
    public static byte nivel = 1;
    public static long t0Sessao = 0L;
    public static int vaga = -1;
    public static int semente = 0;
    public static double tEntrada = 0.0;    // em segundos (o servidor manda em ms)

    // a vida no cenário
    public static EvPacotes.EvEstadoS2C estadoShow;
    /** Os estouros recebidos (guardam-se os 256 mais recentes). */
    public static final List<EvPacotes.Estouro> estouros = new ArrayList<>();
    /** Os atingidos do último estado recebido. */
    public static int[] atingidos = new int[0];
    /** As vagas vistas: eid → { vaga, grupo }. */
    public static final Map<Integer, int[]> vagas = new HashMap<>();
    /** A posição de cada entidade pela ordem das vagas, calculada aqui. */
    public static final Map<Integer, Integer> ranks = new HashMap<>();

    // as tuas marcas
    public static EvPacotes.EvChegadaS2C chegada;

    public static EvCaminho.Caminho caminho;
    private static final Map<Integer, EvPacotes.EvCaminhoS2C> partes = new HashMap<>();

    // o desfecho e a troca
    /** O modo do portal recebido do servidor (−1 nenhum). */
    public static byte portal = -1;
    public static double portalEm = 0.0;
    /** Depois do FIM da sessão. */
    public static boolean terminou;

    /** A amostra do quadro atual, calculada uma vez por quadro. */
    private static EvMotor.Amostra amostra;
    private static long amostraQuadro = -1L;
    private static long quadro = 0L;

    // O lado do voto escolhido pela posição local do jogador (0 = nenhum).
    private static byte grupoLocal;

    /**
     * The frame counter keys the cache in amostra(), so several calls in one frame share a sample.
     */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // Conta os quadros, no início de cada um.
        if (e.phase == TickEvent.Phase.START) quadro++;
    }

    /** O roteiro do cliente: lido do .jar (evento.json), uma só vez. {@code null} → o espetáculo não corre. */
    public static EvRoteiro roteiro() {
        // Only the first call tries to load: the flag is set before the read, so a missing or
        // broken evento.json is logged once and not retried on every call. Tempos exist only when
        // the roteiro loaded.
        if (R == null && !tentouRoteiro) {
            tentouRoteiro = true;
            try {
                R = EvRoteiro.doJar();
                if (R != null) T = new EvTempos(R);
            } catch (Exception e) {
                LOG.error("[EventoAoVivo] o evento.json do cliente não abriu", e);
            }
        }
        return R;
    }

    public static EvTempos tempos() {
        roteiro();
        return T;
    }

    /**
     * A origem do tempo-de-show que comanda agora: a da sessão ou a da agenda.
     */
    public static long t0() {
        // The session origin wins over the agenda's. Zero means "no origin" in both fields.
        return t0Sessao != 0L ? t0Sessao : t0Agenda;
    }

    /**
     * Tempo-de-show agora, pelo relógio (ou NaN sem origem).
     */
    public static double t() {
        long z = t0();
        // Callers must check for NaN. Comparisons with NaN are always false, so an unchecked NaN
        // silently fails every window test.
        return z == 0L ? Double.NaN : EvRelogio.t(z);
    }

    public static double tAlvo() {
        long z = t0();
        return z == 0L ? Double.NaN : EvRelogio.tAlvo(z);
    }

    /**
     * Verdadeiro com o show ativo, entre o início e o instante {@code outro} dos tempos.
     */
    public static boolean showDonoDoKi() {
        if (!ativo()) return false;
        EvTempos T = tempos();
        double t = t();
        return T != null && t >= 0.0 && t < T.outro;
    }

    /**
     * O espetáculo está a ser dado: há roteiro, origem de tempo, e o tempo cai na janela do
     * roteiro (um segundo antes do início até meio segundo depois do fim).
     */
    public static boolean ativo() {
        EvRoteiro r = roteiro();
        if (r == null || t0() == 0L || terminou) return false;
        double t = t();
        // Note that && binds tighter than ||. Example: with inicio 10 and fim 100, this is true
        // for t in [9, 100.5). Without a session, it needs modo below 0 and agenda estado 2 or
        // more.
        return !Double.isNaN(t) && t >= r.inicio - 1.0 && t < r.fim + 0.5
                && (sessao != null || modo < 0 && estado >= 2);
    }

    /**
     * Há uma sessão e ainda não terminou.
     */
    public static boolean emSessao() {
        return sessao != null && !terminou;
    }

    /**
     * O grupo a seguir agora: no corte do voto, o lado em que o jogador está na dimensão do
     * evento; fora dele, o grupo que o servidor mandou.
     */
    public static byte grupoAgora() {
        try {
            // Any failure falls back to the server's grupo, so a bad read never breaks the caller.
            if (!EvSync.LIGADO || !emSessao() || espectador() || !naDimensaoDoEvento()) return grupo;
            EvMotor.Amostra S = amostra();
            if (S == null || S.inter == null || !"voto".equals(S.inter.id())) {
                // Outside the vote cut the local choice is forgotten, so the next vote starts
                // fresh.
                grupoLocal = 0;
                return grupo;
            }
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p == null) return grupo;
            int l = EvPalco.ladoVoto(p.m_20185_() - EvIds.ORIGEM[0]);
            // A zero side keeps the last non-zero choice, so a player between the two sides does
            // not flicker back to the server group.
            if (l != 0) grupoLocal = (byte) l;
            return grupoLocal != 0 ? grupoLocal : grupo;
        } catch (RuntimeException e) {
            return grupo;
        }
    }

    // O mundo atual é a dimensão dragonminez:evento.
    public static boolean naDimensaoDoEvento() {
        net.minecraft.client.multiplayer.ClientLevel w = Minecraft.m_91087_().f_91073_;
        return w != null && "dragonminez".equals(w.m_46472_().m_135782_().m_135827_())
                && "evento".equals(w.m_46472_().m_135782_().m_135815_());
    }

    public static boolean espectador() {
        return papel == 1;
    }

    /**
     * A amostra deste instante, uma vez por quadro.
     */
    public static EvMotor.Amostra amostra() {
        EvRoteiro r = roteiro();
        if (r == null || !ativo()) return null;
        long q = quadro;
        // This is cached per render frame, counted by quadro(). The null check covers the first
        // call, when amostraQuadro and quadro could already match.
        if (q != amostraQuadro || amostra == null) {
            amostraQuadro = q;
            amostra = EvMotor.amostrar(r, t());
            // Aplica as paragens dos impactos ao tempo visual.
            amostra.tv = EvImpacto.tvComParada(amostra.tv, amostra.t);
        }
        return amostra;
    }

    /**
     * This path has no cache and no impact pauses, unlike amostra().
     */
    public static EvMotor.Amostra amostrar(double t) {
        EvRoteiro r = roteiro();
        return r == null ? null : EvMotor.amostrar(r, t);
    }

    // Os pacotes do servidor, já despachados por EvClienteRede
    static void agenda(EvPacotes.EvAgendaS2C m) {
        // Os pings só se reiniciam quando chega um t0 novo.
        boolean novo = m.t0() != t0Agenda;
        estado = m.estado();
        t0Agenda = m.t0();
        roteiroServidor = m.roteiro();
        pressagios = m.pressagios();
        aberto = m.aberto();
        ocultarChat = m.ocultarChat();
        fantasmasCompanheiros = m.fantasmas();
        if (novo) {
            EvRelogio.reiniciarPings();
            terminou = false;
        }

        EvRoteiro r = roteiro();
        // A server roteiro of 0 skips the check. A mismatch only warns; the local roteiro is still
        // used.
        if (r != null && m.roteiro() != 0 && m.roteiro() != r.hashInt)
            LOG.warn("[EventoAoVivo] o roteiro do servidor ({}) é outro que o do cliente ({}): atualize o pacote",
                    Integer.toHexString(m.roteiro()), r.hash);
    }

    static void sessao(EvPacotes.EvSessaoS2C m) {
        // The early return leaves every session field untouched.
        if (m.modo() == 3 || m.modo() == 4) {
            // Os modos 3 e 4 são de portal, não de sessão: só se guarda o modo e o instante.
            portal = m.modo();
            portalEm = EvRelogio.servidorMs();
            return;
        }
        // When there is no current session, any incoming session counts as new.
        boolean nova = !m.sessao().equals(sessao);
        sessao = m.sessao();
        modo = m.modo();
        t0Sessao = m.t0();
        vaga = m.vaga();
        papel = m.papel();
        semente = m.semente();
        grupo = m.grupo();
        nivel = m.nivel();
        // For example, 2500 ms becomes 2.5 s.
        tEntrada = m.tEntradaMs() / 1000.0;
        terminou = false;
        if (nova) {
            // Sessão nova: reiniciam-se os pings e limpa-se o que era da sessão anterior.
            EvRelogio.reiniciarPings();
            estouros.clear();
            partes.clear();
            caminho = null;
            chegada = null;
            EvEntrada.limpar();
        }
    }

    static void vagas(EvPacotes.EvVagasS2C m) {
        if (!m.sessao().equals(sessao)) return;
        // Only in a complete list is a negative vaga stored as is. In an incremental list it
        // removes the entity.
        if (m.completa()) vagas.clear();
        for (int i = 0; i < m.entidades().length; i++) {
            if (m.vagas()[i] < 0 && !m.completa()) {
                vagas.remove(m.entidades()[i]);           // vaga negativa → tira a entidade
            } else {
                vagas.put(m.entidades()[i], new int[]{m.vagas()[i], m.grupos()[i]});
            }
        }
        // Ranks are rebuilt from scratch, 0-based and ordered by ascending vaga. For example,
        // {7→3, 9→1, 4→5} gives 9→0, 7→1, 4→2. Equal vagas get an order that depends on HashMap
        // iteration.
        ranks.clear();
        vagas.entrySet().stream().sorted((a, b) -> Integer.compare(a.getValue()[0], b.getValue()[0]))
             .forEach(e -> ranks.put(e.getKey(), ranks.size()));
    }

    static void estado(EvPacotes.EvEstadoS2C m) {
        if (!m.sessao().equals(sessao)) return;
        // Um estado incremental mais velho que o atual é descartado.
        if (estadoShow != null && m.seq() < estadoShow.seq() && !m.completo()) return;
        estadoShow = m;
        // meuGrupo 0 means "unchanged" and keeps the current grupo.
        grupo = m.meuGrupo() != 0 ? m.meuGrupo() : grupo;
        nivel = m.nivel();
        estouros.addAll(m.estouros());
        while (estouros.size() > 256) estouros.remove(0);
        atingidos = m.atingidos();
        EvEntrada.estouros(m.estouros());
    }

    static void chegada(EvPacotes.EvChegadaS2C m) {
        if (m.sessao().equals(sessao)) chegada = m;
    }

    static void caminho(EvPacotes.EvCaminhoS2C m) {
        // Part 0 starts a new path and drops any buffered parts. Parts are then collected until
        // the count reaches the announced total.
        if (m.parte() == 0) partes.clear();
        partes.put((int) m.parte(), m);
        if (partes.size() < m.partes()) return;
        // Reconstruído: se falta uma parte ou o hash não bate → aborta.
        List<EvCaminho.Chave> l = new ArrayList<>();
        for (int i = 0; i < m.partes(); i++) {
            EvPacotes.EvCaminhoS2C p = partes.get(i);
            // Every part must carry the final part's hash. Otherwise the path is left as it was
            // and the buffer waits for more parts.
            if (p == null || p.hash() != m.hash()) return;
            for (EvPacotes.ChaveFio c : p.chaves())
                l.add(new EvCaminho.Chave(c.t(), c.x(), c.y(), c.z(), c.yaw(), c.pitch(), c.fov(), c.rolagem(),
                        c.manual(), c.batida()));
        }
        // Fewer than two keys cannot form a path, so the previous caminho stays.
        if (l.size() >= 2) caminho = new EvCaminho.Caminho(l);
    }

    static void fim(EvPacotes.EvFimS2C m) {
        // The null check comes first because the equals call is made on the packet's id.
        if (sessao == null || !m.sessao().equals(sessao)) return;
        terminou = true;

        // A música para com fade: mais curto com o motivo 1.
        EvMusica.parar(m.motivo() == 1 ? 0.8F : 3.0F);
        // O fim da sessão solta a câmara e os corpos.
        EvCamera.soltar();
        EvCorpo.soltarTudo();
        // With motivo 0 the session origin is kept, but terminou already stops ativo().
        if (m.motivo() != 0) t0Sessao = 0L; // o tempo volta para a agenda
        sessao = null;
        modo = -1;
        vaga = -1;
        vagas.clear();
        ranks.clear();
        estadoShow = null;
    }

    /**
     * O tick do cliente: o relógio e os passos do cenário.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        EvRoteiro r = roteiro();
        // A origem do evento conta com a agenda nos estados 1 a 3 ou com uma sessão.
        long t0Ev = (estado >= 1
                && estado <= 3) || sessao != null ? t0() : 0L;
        long t0x = 0L;
        // T0_EXTRA is polled only when the event has no origin of its own.
        if (t0Ev == 0L) {
            try {
                t0x = EvRelogio.T0_EXTRA.getAsLong();
            } catch (RuntimeException ignored) {
            } // a sondagem não pode travar o tick do cliente
        }
        // The clock is ticked even without a roteiro, so pings keep syncing. Cuts are passed only
        // with both a roteiro and an event origin.
        EvRelogio.tick(t0Ev != 0L ? t0Ev : t0x, r != null && t0Ev != 0L ? r.cortes : new double[0]);
        if (r == null) return;

        // One failing step skips the remaining steps for this tick only. The failure is logged
        // each tick it happens.
        try {
            EvMusica.passo();
            EvSom.tick();
            EvEntrada.tick();
            EvCorpo.tick();
            EvChegadaCliente.tick();
            diagnostico();

        } catch (RuntimeException falha) {
            LOG.error("[EventoAoVivo] tick do cliente", falha);
        }
    }

    /** Intervalo do log de sincronização, em ns (a propriedade vem em segundos; ≤ 0 desliga). */
    static final long LOG_NS = Long.getLong("dragonminez.champions.show.syncLog", 10L) * 1_000_000_000L;

    // O diagnóstico de sincronização, no máximo uma vez por LOG_NS, com o show ativo.
    static void diagnostico() {
        if (LOG_NS <= 0L || !ativo()) return;
        long n = System.nanoTime();
        // proximoLogNs starts at 0, so the first active tick with a non-negative nanoTime logs at
        // once.
        if (n < proximoLogNs) return;
        proximoLogNs = n + LOG_NS;

        LOG.info(
                "[EventoAoVivo] sync t={} alvo={} {} · música {} · {} · corpo derivas {} · limite cliente {} · segurou=vortice:{}ms,tunel:{}ms (pré-construção {}, graça {}, chegada: {})",
                String.format(Locale.ROOT, "%.2f", t()),
                String.format(Locale.ROOT, "%.2f", tAlvo()),
                EvRelogio.diagnostico(),
                EvMusica.diagnostico(),
                EvSom.diagnostico(),
                EvCorpo.derivas,
                EvEntrada.limitesCliente,
                EvPalcos.segurouVorticeMs(),
                EvVisual.segurouTunelMs(),
                EvChegadaCliente.preconstrucoes,
                EvChegadaCliente.gracas,
                EvChegadaCliente.motivo()
        );
    }

    private static long proximoLogNs;

    /** Ao sair do servidor, limpa todo o estado do evento. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        limpar();
    }

    /**
     * Fields are reset to the same values as their declarations. The music fade of 0.05 is far
     * shorter than either fade in fim().
     */
    static void limpar() {
        estado = 0;
        t0Agenda = 0;
        sessao = null;
        modo = -1;
        t0Sessao = 0;
        vaga = -1;
        estadoShow = null;
        estouros.clear();
        vagas.clear();
        ranks.clear();
        chegada = null;
        caminho = null;
        partes.clear();
        terminou = false;
        portal = -1;
        fantasmasCompanheiros = false;
        EvRelogio.limpar();
        EvMusica.parar(0.05f);
        EvCamera.soltar();
        EvCorpo.soltarTudo();
        EvEntrada.limpar();
    }
}
