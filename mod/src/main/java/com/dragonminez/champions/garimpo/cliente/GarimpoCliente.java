package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.garimpo.rede.GarimpoAvisoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoCargaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoFxS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.rede.GarimpoResultadoS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache cliente do Garimpo: o último {@code EstadoS2C} recebido (com a hora local ancorada), o mapa
 * estático, o mundo do evento (componentes dinâmicos, snapshot completo + deltas), a carga do papel,
 * o resultado final e os avisos. Só o lado cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoCliente {

    private GarimpoCliente() {}

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");

    // ── estado ─────────────────────────────────────────────────────────────

    /** Último estado recebido; null até o primeiro estado ou após sair. */
    static GarimpoEstadoS2C estado;
    /** {@code serverNowMs − localNowMs} da última ancoragem (re-sincroniza a cada estado). */
    static long offset;
    /** Hora local do último estado recebido. */
    static long estadoMs;

    static final List<GarimpoPortaisS2C.Portal> portais = new ArrayList<>();
    static GarimpoMapaS2C mapa;

    /** Sequência e frente do último pacote de mundo aplicado (snapshot + deltas). */
    static long seqMundo = -1;
    static int frenteMundo;
    /** Estado de um veio no cliente, com os carimbos usados na animação. */
    static final class Veio {
        GarimpoMundoS2C.Veio r;
        /** Quando o último golpe baixou a vida. */
        long golpeMs;
        /** Quando a vida esgotou; -1 enquanto não. */
        long estouroMs = -1;
        /** Quando o seq da fratura mudou pela última vez. */
        long fraturaMudouMs;
        int fraturaSeqAnterior = -1;
        /** Alvo da sacudida + semente estável por veio. */
        double alvoX, alvoY, alvoZ;
        long semente;
    }

    static final Map<Integer, Veio> veios = new HashMap<>();
    static final GarimpoMundoS2C.Extratora[] extratoras = new GarimpoMundoS2C.Extratora[3];
    /** Quando cada extratora ejetou, por índice. */
    static final long[] extratoraEjetouMs = {-1, -1, -1};
    /** Quando cada extratora saiu do estado 0. */
    static final long[] extratoraDestravouMs = {-1, -1, -1};
    static final Map<Integer, GarimpoMundoS2C.Capsula> capsulas = new HashMap<>();
    /** Quando cada cápsula entregue foi vista pela primeira vez. */
    static final Map<Integer, Long> capsulaEntregueMs = new HashMap<>();
    static GarimpoMundoS2C.Katchin katchin;
    static long katchinQuebrouMs = -1;
    /** Quando a vida do Katchin caiu pela última vez. */
    static long katchinGolpeMs = -1;
    /** Quando o Katchin passou ao estado 2 (aberto). */
    static long katchinAbriuMs = -1;
    static final Map<Integer, GarimpoMundoS2C.Pedra> pedras = new HashMap<>();
    static GarimpoMundoS2C.Desabamento desabamento;
    /** Quando o desabamento chegou. */
    static long desabamentoRecebidoMs;
    static final Map<UUID, GarimpoMundoS2C.Marca> marcas = new HashMap<>();

    static GarimpoCargaS2C carga;
    /** Quando o objetivo atual começou. */
    static long objetivoDesdeMs;
    static int objetivoAnterior = -1;

    static GarimpoResultadoS2C resultado;
    static long resultadoMs = -1;
    static final long[] docaGuardouMs = {-1, -1, -1};
    static final long[] docaLancouMs = {-1, -1, -1};

    /** Aviso transitório da HUD. */
    static final class Aviso {
        String texto = "";
        int tom;
        long inicio, fim;
    }

    static final List<Aviso> avisos = new ArrayList<>();

    /** Texto de ganho flutuando numa posição do mundo. */
    static final class Ganho {
        String texto;
        int cor;
        long ms;
        double x, y, z;
    }

    static final List<Ganho> ganhos = new ArrayList<>();

    // ── relógio e estado de navegação ──────────────────────────────────────

    /** Hora local atual. */
    public static long agora() {
        return System.currentTimeMillis();
    }

    /** Converte um carimbo do servidor para a hora local; 0 vira 0. */
    public static long local(long carimboServidor) {
        // Zero or negative stamps stay 0, so an unset stamp is never shifted by the offset.
        return carimboServidor <= 0 ? 0 : carimboServidor - offset;
    }

    public static boolean temEvento() {
        return estado != null && estado.fase != 0 && estado.fase != 12;
    }

    /** Dimensão do garimpo ativa? */
    public static boolean naDimensao() {
        var mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return false;
        ResourceLocation id = mc.f_91073_.m_46472_().m_135782_();
        // This is true only for the dragonminez:garimpo level, and false while no level is loaded.
        return id.m_135827_().equals("dragonminez")
                && id.m_135815_().equals("garimpo");
    }

    public static int papel() {
        return estado == null ? 0 : estado.papel;
    }

    public static boolean flag(int bit) {
        return estado != null && (estado.flags & bit) != 0;
    }

    public static boolean cargaFlag(int bit) {
        return carga != null && (carga.flags & bit) != 0;
    }

    // ── rede → estado ──────────────────────────────────────────────────────

    static void receber(Object pacote) {
        // Um pacote que falhe ao ser aplicado é registrado e ignorado, sem derrubar o recebimento do resto.
        try {
            if (pacote instanceof GarimpoEstadoS2C p) estado(p);
            else if (pacote instanceof GarimpoPortaisS2C p) {
                portais.clear();
                portais.addAll(p.portais);
            } else if (pacote instanceof GarimpoMapaS2C p) mapa = p;
            else if (pacote instanceof GarimpoMundoS2C p) mundo(p);
            else if (pacote instanceof GarimpoCargaS2C p) carga(p);
            else if (pacote instanceof GarimpoFxS2C p) GarimpoFx.receber(p);
            else if (pacote instanceof GarimpoResultadoS2C p) {
                resultado = p;
                resultadoMs = agora();
            } else if (pacote instanceof GarimpoAvisoS2C p) aviso(p);
        } catch (RuntimeException ignorada) {
            LOG.warn("pacote do Garimpo ignorado ({}): {}",
                    pacote == null ? "null" : pacote.getClass().getSimpleName(), ignorada.toString());
        }
    }

    private static void estado(GarimpoEstadoS2C p) {
        // The offset is re-anchored on every state packet. Example: server sends 10000 while the
        // local clock reads 9400, so offset is 600 and a server stamp of 10500 maps to local 9900.
        offset = p.agoraServidorMs - System.currentTimeMillis();
        estadoMs = agora();
        // These are read before estado is replaced, because the checks below compare against the
        // previous event and role.
        String eventoAnterior = estado == null ? "" : estado.evento;
        int papelAnterior = estado == null ? 0 : estado.papel;
        estado = p;
        // Phases 0 and 12 are the same values temEvento treats as no event, so the world is also
        // dropped there.
        if (!eventoAnterior.equals(p.evento) || p.fase == 0 || p.fase == 12) {
            limparMundo();
        }
        // A role change only clears the world when the new role is 0 or 1.
        if (papelAnterior != p.papel && (p.papel == 0 || p.papel == 1)) {
            limparMundo();
        }
        // Flag 8 com o papel 3 abre o picker de cartões.
        if ((p.flags & 8) != 0 && p.papel == 3) {
            GarimpoHud.cartoesPedidos();
        }
    }

    private static void mundo(GarimpoMundoS2C p) {
        if (p.completo) {
            // Snapshot: zera tudo e aplica.
            limparMundo();
            // limparMundo resets seqMundo to -1, so seq and frente must be assigned after it;
            // later deltas are checked against these.
            seqMundo = p.seq;
            frenteMundo = p.frente;
        } else {
            // Delta: ignora frente de outro evento e seq duplicada/antiga.
            if (p.frente != frenteMundo || p.seq <= seqMundo) return;
            seqMundo = p.seq;
        }
        // Every entry in one packet shares this timestamp.
        long agora = agora();
        for (GarimpoMundoS2C.Entrada en : p.entradas) {
            // Entries are applied in order, so a removal followed by an update for the same id
            // recreates it.
            if (en instanceof GarimpoMundoS2C.Remover r) {
                remover(r.kindAlvo(), r.id());
            } else if (en instanceof GarimpoMundoS2C.Veio v) {
                Veio mem = veios.computeIfAbsent(v.id(), k -> {
                    Veio novo = new Veio();
                    // Example: id 5 gives 5 * 7919 + 13 = 39608.
                    novo.semente = k * 7919L + 13; // padrão + posição da sacudida, estáveis por veio
                    return novo;
                });
                // Queda da vida marca o golpe.
                if (mem.r != null && v.vida() < mem.r.vida()) mem.golpeMs = agora;
                // Mudança no seq da fratura reinicia a animação das rachaduras.
                if (mem.fraturaSeqAnterior != v.fraturaSeq()) {
                    mem.fraturaMudouMs = agora;
                    mem.fraturaSeqAnterior = v.fraturaSeq();
                }
                // The record is stored last because the two checks above compare against the
                // previous one; on first sight r is null, so no hit is marked.
                mem.r = v;
            } else if (en instanceof GarimpoMundoS2C.Extratora e) {
                // Indices outside 0..2 are ignored.
                if (e.idx() >= 0 && e.idx() < 3) {
                    // A first record for a slot has no previous state, so it never counts as
                    // unlocking.
                    GarimpoMundoS2C.Extratora anterior = extratoras[e.idx()];
                    // Transição do estado 0 para outro: destravou.
                    if (anterior != null && anterior.estado() == 0 && e.estado() != 0)
                        extratoraDestravouMs[e.idx()] = agora;
                    extratoras[e.idx()] = e;
                }
            } else if (en instanceof GarimpoMundoS2C.Capsula c) {
                capsulas.put(c.id(), c);
            } else if (en instanceof GarimpoMundoS2C.Katchin k) {
                if (katchin != null && k.vida() < katchin.vida()) katchinGolpeMs = agora;
                // A Katchin first seen already in state 2 also stamps the opening.
                if ((katchin == null || katchin.estado() < 2) && k.estado() == 2) katchinAbriuMs = agora;
                katchin = k;
            } else if (en instanceof GarimpoMundoS2C.Pedra pe) {
                pedras.put(pe.id(), pe);
            } else if (en instanceof GarimpoMundoS2C.Desabamento d) {
                desabamento = d;
                desabamentoRecebidoMs = agora;
            } else if (en instanceof GarimpoMundoS2C.Marca m) {
                // Keyed by player, so a newer mark replaces that player's previous one.
                marcas.put(m.jogador(), m);
            }
        }
    }

    private static void remover(int kindAlvo, int id) {
        // Only veins, capsules and stones can be removed by a delta; other kinds are ignored and
        // the rest are only dropped by limparMundo.
        switch (kindAlvo) {
            case 1 -> veios.remove(id);
            case 3 -> capsulas.remove(id);
            case 5 -> pedras.remove(id);
        }
    }

    private static void carga(GarimpoCargaS2C p) {
        // The timer restarts only when the objective or its argument changes; repeated cargas keep
        // it running.
        if (carga == null || carga.objetivo != p.objetivo || carga.objetivoArg != p.objetivoArg)
            objetivoDesdeMs = agora();
        carga = p;
    }

    private static void aviso(GarimpoAvisoS2C p) {
        // O aviso de soltar a cápsula tem tratamento próprio.
        if ("garimpo.aviso.solte_capsula".equals(p.chaveLang)) { GarimpoSoltar.avisar(); return; }
        String[] partes = p.partes();
        Object[] args = new Object[partes.length];
        // Argumentos que são chaves do garimpo saem traduzidos no idioma do cliente (ver traduzArg).
        for (int i = 0; i < partes.length; i++) args[i] = traduzArg(partes[i]);
        // This runs before the text is shown, so the HUD reacts even when the message repeats.
        if ("garimpo.aviso.doca_sem_ataque".equals(p.chaveLang)) GarimpoHud.recusaNaDoca();
        avisoLocal(Component.m_237110_(p.chaveLang, args).getString(), p.tom, p.duracaoMs);
    }

    /**
     * Traduz um argumento que seja uma chave {@code garimpo.*} conhecida pelo idioma atual; os demais
     * passam como estão e null vira vazio.
     */
    static String traduzArg(String s) {
        // Only garimpo.* keys present in the current language are translated; unknown ones show as
        // the raw key.
        if (s != null && s.startsWith("garimpo.") && Language.m_128107_().m_6722_(s))
            return Component.m_237115_(s).getString();
        return s == null ? "" : s;
    }

    // ── toasts ─────────────────────────────────────────────────────────────

    /** Aviso transitório no topo. Também o canal de mensagens que o server manda via {@link GarimpoAvisoS2C}. */
    static void avisoLocal(String texto, int tom, int duracaoMs) {
        long agora = agora();
        // Removing the identical text and re-adding it gives the repeat a fresh start and end.
        avisos.removeIf(a -> a.fim < agora || a.texto.equals(texto)); // mesma mensagem repetindo → só renova
        while (avisos.size() >= 2) avisos.remove(0);
        // After the trim at most one older warning remains, so no more than two show at once.
        Aviso a = new Aviso();
        a.texto = texto;
        a.tom = tom;
        a.inicio = agora;
        // A duration of zero or less becomes 3500 ms, and anything shorter than 1500 is raised to
        // it. Example: 800 becomes 1500.
        a.fim = agora + Math.max(1500, duracaoMs <= 0 ? 3500 : duracaoMs);
        avisos.add(a);
    }

    static void ganho(String texto, int cor, double x, double y, double z) {
        Ganho g = new Ganho();
        g.texto = texto;
        g.cor = cor;
        g.ms = agora();
        g.x = x;
        g.y = y;
        g.z = z;
        ganhos.add(g);
        // Only the eight newest gains are kept.
        if (ganhos.size() > 8) ganhos.remove(0);
    }

    // ── ciclo de vida ──────────────────────────────────────────────────────

    static void limparMundo() {
        // This clears only world components and their timestamps; portals, map, carga, result and
        // warnings survive and are cleared by limparTudo.
        veios.clear();
        capsulas.clear();
        capsulaEntregueMs.clear();
        pedras.clear();
        marcas.clear();
        for (int i = 0; i < 3; i++) {
            extratoras[i] = null;
            extratoraEjetouMs[i] = -1;
            extratoraDestravouMs[i] = -1;
            docaGuardouMs[i] = -1;
            docaLancouMs[i] = -1;
        }
        katchin = null;
        katchinAbriuMs = -1;
        katchinGolpeMs = -1;
        katchinQuebrouMs = -1;
        desabamento = null;
        seqMundo = -1;
        ganhos.clear();
    }

    static void limparTudo() {
        estado = null;
        offset = 0;
        portais.clear();
        mapa = null;
        carga = null;
        resultado = null;
        resultadoMs = -1;
        avisos.clear();
        limparMundo();
        GarimpoFx.limpar();
        GarimpoCenas.limpar();
        GarimpoHud.limpar();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        limparTudo();
        GarimpoRender.liberar();
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void cliente(FMLClientSetupEvent evento) {
            // enqueueWork defers registration to the main thread after the parallel setup event.
            evento.enqueueWork(() -> GarimpoRede.definirReceptorCliente(GarimpoCliente::receber));
        }
    }
}
