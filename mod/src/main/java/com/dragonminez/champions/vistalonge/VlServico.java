package com.dragonminez.champions.vistalonge;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * O motor da Vista Longe no servidor. A cada tick: expira as vistas vencidas, avança a detecção de
 * extensão e o cache, e para cada jogador decide as vistas que o alcançam (região na mesma
 * dimensão, público), oferece o raio ao cliente ({@link VlRede.S2C} tipo {@link VlRede#OFERTA}),
 * espera o raio aceito ({@link VlRede.C2S} tipo {@link VlRede#ACEITE}) e então serve, pela fila de
 * prioridade e pelo balde de fichas, os chunks assados das regiões que o vanilla não rastreia.
 * Chunks que faltam no cache são pedidos ao {@link VlAssador}. Os chunks servidos ficam com o
 * jogador mesmo quando o vanilla os esqueceria ({@link #manterAoEsquecer}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VlServico {

    public static final Logger LOG = LogUtils.getLogger();

    /** {@code -Ddragonminez.champions.vistalonge.debug=true}: log de cada vista ligada e de cada oferta. */
    public static final boolean DEBUG = Boolean.getBoolean("dragonminez.champions.vistalonge.debug");
    /** {@code -Ddragonminez.champions.vistalonge.bench=true}: liga o {@code /vistalonge bench}. */
    public static final boolean BENCH = Boolean.getBoolean("dragonminez.champions.vistalonge.bench");

    /** Vistas por id, na ordem em que foram criadas. */
    public static final Map<String, VlVista> VISTAS = new LinkedHashMap<>();
    /** Estado de envio por jogador (e receptores falsos do bench). */
    static final Map<UUID, VlReceptor> REC = new ConcurrentHashMap<>();

    /** O servidor em curso; {@code null} fora dele. */
    public static volatile MinecraftServer servidor;

    /** Quantos chunks o bench de lag ainda segura, e até quando. */
    private static int lagMs;
    private static long lagAteMs;

    /** Quantos chunks cada jogador pode olhar na fila por tick (servidos ou não). */
    private static final int OLHAR_POR_TICK = 256;
    /** Chunks por tick para o pré-assado das vistas com {@code preassar}. */
    private static final int PREASSAR_POR_TICK = 64;
    /** Refaz a fila a cada 5 s, para reenviar o que mudou. */
    private static final long REFAZER_MS = 5_000L;

    private static int ticks;

    private VlServico() {
    }

    // ===================== estado geral =====================

    /** Motor ligado: a chave da JVM e o {@code ligado} do config. */
    public static boolean ativo() {
        return VlConfig.CHAVE_JVM && VlConfig.get().ligado;
    }

    /** Há algo no cache (os mixins só trabalham então). */
    public static boolean temCache() {
        return VlCache.algum;
    }

    /** Um bloco mudou em (x, z): o chunk assado fica sujo (pode vir de outra thread). */
    public static void blocoMudou(ServerLevel nivel, int x, int z) {
        VlCache.marcarSujo(nivel.m_46472_(), VlCalc.chave(x >> 4, z >> 4), false);
    }

    /**
     * O vanilla vai esquecer o chunk (cx, cz) deste jogador: {@code true} o mantém, quando o chunk
     * foi servido pela vista que segue ligada para ele.
     */
    public static boolean manterAoEsquecer(ServerPlayer jogador, int cx, int cz) {
        VlReceptor r = jogador == null ? null : REC.get(jogador.m_20148_());
        if (r == null || r.efetivo <= 0) return false;
        long k = VlCalc.chave(cx, cz);
        if (!r.nossos.contains(k)) return false;
        // Only once per chunk in a row is counted, so a chunk the vanilla retries is not counted
        // twice.
        if (r.ultimoMantido != k) {
            r.ultimoMantido = k;
            r.mantidos++;
        }
        return true;
    }

    /** Pacote do cliente: o raio aceito (e o motivo) ou o foco da câmera. */
    public static void recebido(ServerPlayer quem, VlRede.C2S c) {
        VlReceptor r = receptor(quem);
        long agora = System.currentTimeMillis();
        if (c.tipo() == VlRede.ACEITE) {
            int aceito = Math.max(0, Math.min(VlCalc.RAIO_TETO, c.a()));
            r.aceitePendente = aceito;
            r.aceitePendenteMotivo = c.b();
            r.aceito = aceito;
            r.aceiteMs = agora;
            r.refazer = true;
            if (DEBUG) LOG.info("[VistaLonge] {} aceitou raio {} (motivo {})", r.nome, aceito, c.b());
        } else if (c.tipo() == VlRede.FOCO) {
            // Integer.MIN_VALUE in a means the camera is back on the body.
            r.camX = c.a();
            r.camZ = c.b();
            r.focoMs = agora;
            r.refazer = true;
        }
    }

    private static VlReceptor receptor(ServerPlayer p) {
        return REC.computeIfAbsent(p.m_20148_(), id -> new VlReceptor(id, p.m_36316_().getName(), false));
    }

    // ===================== ciclo do servidor =====================

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent evento) {
        servidor = evento.getServer();
        String avisos = VistaLonge.recarregar();
        if (avisos != null && !avisos.isEmpty()) LOG.warn("[VistaLonge] config: {}", avisos);
        LOG.info("[VistaLonge] {}", status(servidor, ""));
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent evento) {
        VlAssador.limpar(evento.getServer());
        VlExtensao.limpar();
        VlCache.limpar();
        VISTAS.clear();
        REC.clear();
        servidor = null;
        lagMs = 0;
        lagAteMs = 0;
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        if (evento.getEntity() != null) REC.remove(evento.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        MinecraftServer server = evento.getServer();
        if (server == null) return;
        servidor = server;
        if (!ativo()) {
            if (!REC.isEmpty() || VlCache.algum) desligarTudo(server);
            return;
        }
        try {
            tickAtivo(server);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[VistaLonge] tick: {}", e.toString());
        }
        if (lagMs > 0) {
            // Bench only: holds the tick to see the budget react.
            if (System.currentTimeMillis() >= lagAteMs) {
                lagMs = 0;
            } else {
                try {
                    Thread.sleep(lagMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Motor desligado com estado vivo: avisa os clientes e solta tudo. */
    private static void desligarTudo(MinecraftServer server) {
        for (VlReceptor r : REC.values()) {
            ServerPlayer p = r.falso ? null : server.m_6846_().m_11259_(r.id);
            if (p != null && r.pedido > 0) {
                VlRede.enviar(p, new VlRede.S2C(VlRede.RAIO, r.dim == null ? "" : r.dim.m_135782_().toString(),
                        0, server.m_6846_().m_11312_(), VlRede.OPCAO_FIM, new int[0]));
            }
        }
        REC.clear();
        VlAssador.limpar(server);
        VlCache.limpar();
    }

    private static void tickAtivo(MinecraftServer server) {
        ticks++;
        VlConfig.Valores cfg = VlConfig.get();
        long agora = System.currentTimeMillis();
        long agoraNs = System.nanoTime();
        int base = server.m_6846_().m_11312_();

        // Vistas com prazo vencido desligam.
        for (VlVista v : List.copyOf(VISTAS.values())) {
            if (v.ligada && v.fimMs > 0 && agora >= v.fimMs) VistaLonge.desligar(v.id);
        }
        VlExtensao.tick();
        VlCache.assentarSujos(agora, cfg.atrasoReassarMs);

        // Receptores: jogadores de verdade e os falsos do bench.
        Set<UUID> vivos = new HashSet<>();
        List<ServerPlayer> jogadores = server.m_6846_().m_11314_();
        // The global bucket is split evenly per tick: globalPorSegundo / 20 tokens.
        double global = cfg.globalPorSegundo / 20.0 * cfg.rajadaTicks;
        for (ServerPlayer p : jogadores) {
            VlReceptor r = receptor(p);
            vivos.add(r.id);
            global = servir(server, cfg, r, p, p.m_284548_().m_46472_(),
                    p.m_146902_().f_45578_, p.m_146902_().f_45579_, base, agora, agoraNs, global);
        }
        for (Iterator<VlReceptor> it = REC.values().iterator(); it.hasNext(); ) {
            VlReceptor r = it.next();
            if (r.falso) {
                if (agora >= r.tFimNs) {
                    it.remove();
                    continue;
                }
                global = servir(server, cfg, r, null, r.dim, r.simX, r.simZ, base, agora, agoraNs, global);
            } else if (!vivos.contains(r.id)) {
                it.remove();
            }
        }

        VlAssador.tick(server, cfg, agora, preassar(cfg));

        // Once a second: the cache drops what is old, keeping the chunks of vistas still on.
        if (ticks % 20 == 0) {
            VlCache.podar(agora, cfg.esquecerMin * 60_000L, cfg.memoriaMaxMB * 1024L * 1024L, VlServico::fixo);
        }
    }

    /** O chunk é de alguma vista ligada (não sai do cache por idade). */
    private static boolean fixo(ResourceKey<Level> dim, Long k) {
        int x = VlCalc.x(k), z = VlCalc.z(k);
        for (VlVista v : VISTAS.values()) {
            if (v.ligada && dim.equals(v.dimKey) && v.regiao.contem(x, z)) return true;
        }
        return false;
    }

    /** O jogador está no público da vista? */
    private static boolean alcanca(VlVista v, ServerPlayer p, int cx, int cz, VlConfig.Valores cfg) {
        boolean ok = switch (v.publico) {
            case TODOS -> true;
            case LISTA -> p != null && v.jogadores.contains(p.m_20148_());
            case TAG -> p != null && p.m_19880_().contains(v.tag);
            case PERTO -> v.regiao.distancia(cx, cz) <= v.margem(cfg);
        };
        if (ok && v.filtro != null && p != null) {
            try {
                ok = v.filtro.test(p);
            } catch (RuntimeException e) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Um tick de um receptor: escolhe as vistas, oferece, aplica o raio aceito e serve a fila.
     * Devolve o que sobrou do balde global.
     */
    private static double servir(MinecraftServer server, VlConfig.Valores cfg, VlReceptor r, ServerPlayer p,
                                 ResourceKey<Level> dim, int cx, int cz, int base, long agora, long agoraNs,
                                 double global) {
        if (p != null && !VlRede.temCanal(p)) {
            // A client without the channel never gets an offer.
            r.semCanal = true;
            return global;
        }
        r.semCanal = false;

        List<VlVista> vistas = new ArrayList<>();
        for (VlVista v : VISTAS.values()) {
            if (v.ligada && v.dimKey != null && v.dimKey.equals(dim) && alcanca(v, p, cx, cz, cfg)) vistas.add(v);
        }
        vistas.sort(Comparator.comparingInt(VlVista::prioridade).reversed());
        StringBuilder sb = new StringBuilder();
        for (VlVista v : vistas) sb.append(v.assinatura()).append(';');
        String assinatura = sb.toString();
        String dimTexto = dim.m_135782_().toString();

        if (vistas.isEmpty()) {
            if (r.pedido > 0 && p != null) {
                VlRede.enviar(p, new VlRede.S2C(VlRede.RAIO, dimTexto, 0, base, VlRede.OPCAO_FIM, new int[0]));
            }
            esquecer(r);
            r.dim = dim;
            r.cx = cx;
            r.cz = cz;
            return global;
        }

        int pedido = 0;
        int prioridadeMax = Integer.MIN_VALUE;
        for (VlVista v : vistas) {
            pedido = Math.max(pedido, v.raio > 0 ? v.raio : cfg.raioMax);
            prioridadeMax = Math.max(prioridadeMax, v.prioridade);
        }
        pedido = VlCalc.pedidoDaVista(pedido, base);
        int opcoes = cfg.seguirCamera ? VlRede.OPCAO_SEGUIR_CAMERA : 0;

        // Oferta nova quando as vistas, a dimensão, o pedido ou a base mudam.
        if (!assinatura.equals(r.assinatura) || !dim.equals(r.dim) || pedido != r.pedido || base != r.base) {
            if (!dim.equals(r.dim)) esquecer(r);
            r.assinatura = assinatura;
            r.vistas = List.copyOf(vistas);
            r.dim = dim;
            r.pedido = pedido;
            r.base = base;
            r.prioridadeMax = prioridadeMax;
            r.refazer = true;
            r.ofertaMs = agora;
            r.ofertas++;
            r.t0Ns = agoraNs;
            r.tFimNs = r.falso ? r.tFimNs : 0L;
            if (r.falso) {
                r.aceito = pedido;
            } else {
                VlRede.enviar(p, new VlRede.S2C(VlRede.OFERTA, dimTexto, pedido, base, opcoes, caixas(vistas)));
                if (DEBUG) LOG.info("[VistaLonge] oferta a {}: raio {} base {} ({})", r.nome, pedido, base, assinatura);
            }
        }

        int efetivo = Math.min(r.aceito, r.pedido);
        if (efetivo <= base) efetivo = 0;
        if (efetivo != r.efetivo) {
            r.efetivo = efetivo;
            r.refazer = true;
            if (!r.falso) {
                VlRede.enviar(p, new VlRede.S2C(VlRede.RAIO, dimTexto, efetivo, base,
                        opcoes | (efetivo > 0 ? 0 : VlRede.OPCAO_FIM), new int[0]));
            }
        }
        if (efetivo <= 0) return global;

        // A fila é refeita quando o jogador anda 2+ chunks, o foco muda, a oferta muda ou a cada 5 s.
        boolean foco = r.camX != Integer.MIN_VALUE && cfg.seguirCamera;
        int ox = foco ? r.camX : cx, oz = foco ? r.camZ : cz;
        r.cx = cx;
        r.cz = cz;
        if (r.refazer || r.filaCamX == Integer.MIN_VALUE || VlCalc.cheb(ox, oz, r.filaCamX, r.filaCamZ) >= 2
                || agora - r.refeitaMs >= REFAZER_MS) {
            montarFila(r, cx, cz, ox, oz, base, efetivo);
            r.filaCamX = ox;
            r.filaCamZ = oz;
            r.refazer = false;
            r.refeitaMs = agora;
        }

        // Envio pelo balde do jogador e pelo global.
        r.balde.ajustar(cfg.porJogadorPorSegundo, Math.max(1.0, cfg.porJogadorPorSegundo / 20.0 * cfg.rajadaTicks));
        r.balde.encher(agoraNs);
        int olhados = 0;
        int pendentes = 0;
        while (r.filaPos < r.fila.length && r.fila[r.filaPos] == VlReceptor.FEITO) r.filaPos++;
        for (int i = r.filaPos; i < r.fila.length && olhados < OLHAR_POR_TICK; i++) {
            long k = r.fila[i];
            if (k == VlReceptor.FEITO) continue;
            olhados++;
            VlCache.Assado a = VlCache.get(dim, k);
            if (a == null || a.velho) {
                VlAssador.pedir(dim, k, r.filaOrdem[i]);
                pendentes++;
                if (a == null) continue;
            }
            if (r.versao.get(k) == a.versao) {
                r.fila[i] = VlReceptor.FEITO;
                continue;
            }
            if (!r.balde.tem() || global < 1.0) {
                r.engasgos++;
                break;
            }
            double custo = VlCalc.custo(a.cru);
            if (!r.falso) {
                p.f_8906_.m_9829_(a.pacote);
            }
            if (r.versao.containsKey(k)) r.reenvios++;
            r.versao.put(k, a.versao);
            r.nossos.add(k);
            r.clienteTem.add(k);
            r.balde.tirar(custo);
            global -= custo;
            a.usadoMs = agora;
            r.enviados++;
            r.bytesCru += a.cru;
            r.fila[i] = VlReceptor.FEITO;
        }
        r.pendentes = pendentes;
        while (r.filaPos < r.fila.length && r.fila[r.filaPos] == VlReceptor.FEITO) r.filaPos++;

        // Entrega completa: avisa uma vez por ciclo.
        if (!r.temFila() && r.tFimNs == 0L && !r.falso) {
            r.tFimNs = agoraNs;
            VlRede.enviar(p, new VlRede.S2C(VlRede.RAIO, dimTexto, efetivo, base, opcoes | VlRede.OPCAO_ENTREGUE,
                    new int[0]));
            LOG.info("[VistaLonge] {}: região entregue ({} chunks em {} ms)", r.nome, r.enviados,
                    (agoraNs - r.t0Ns) / 1_000_000L);
        }
        return global;
    }

    /**
     * A fila do receptor: os chunks das regiões das vistas dentro do raio efetivo em volta da
     * origem (câmera ou corpo), fora do que o vanilla já rastreia, mais o corredor até a região
     * quando o jogador está fora dela; ordenada por prioridade da vista e distância.
     */
    private static void montarFila(VlReceptor r, int cx, int cz, int ox, int oz, int base, int efetivo) {
        LongArrayList chaves = new LongArrayList();
        LongArrayList ordens = new LongArrayList();
        Set<Long> vistos = new HashSet<>();
        for (VlVista v : r.vistas) {
            VlRegiao g = v.regiao;
            int x0 = Math.max(g.minX(), ox - efetivo), x1 = Math.min(g.maxX(), ox + efetivo);
            int z0 = Math.max(g.minZ(), oz - efetivo), z1 = Math.min(g.maxZ(), oz + efetivo);
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    if (VlCalc.vanillaRastreia(cx, cz, x, z, base)) continue;
                    long k = VlCalc.chave(x, z);
                    if (!vistos.add(k)) continue;
                    chaves.add(k);
                    ordens.add(VlCalc.ordem(v.prioridade, VlCalc.cheb(ox, oz, x, z)));
                }
            }
            // Corredor: do jogador até a região, para a vista não chegar "solta" no horizonte.
            for (long k : VlCalc.corredor(cx, cz, g, base)) {
                int x = VlCalc.x(k), z = VlCalc.z(k);
                if (VlCalc.cheb(ox, oz, x, z) > efetivo || !vistos.add(k)) continue;
                chaves.add(k);
                ordens.add(VlCalc.ordem(v.prioridade, VlCalc.cheb(cx, cz, x, z)));
            }
        }
        Integer[] idx = new Integer[chaves.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, Comparator.comparingLong(ordens::getLong));
        long[] fila = new long[idx.length];
        long[] filaOrdem = new long[idx.length];
        for (int i = 0; i < idx.length; i++) {
            fila[i] = chaves.getLong(idx[i]);
            filaOrdem[i] = ordens.getLong(idx[i]);
        }
        r.fila = fila;
        r.filaOrdem = filaOrdem;
        r.filaPos = 0;
        r.corredor.clear();
        if (fila.length > 0) r.tFimNs = r.falso ? r.tFimNs : 0L;
    }

    /** As caixas das vistas para o cliente: 4 ints cada, no máximo {@link VlRede#REGIOES_MAX}. */
    private static int[] caixas(List<VlVista> vistas) {
        int n = Math.min(VlRede.REGIOES_MAX, vistas.size());
        int[] out = new int[n * 4];
        for (int i = 0; i < n; i++) {
            VlRegiao g = vistas.get(i).regiao;
            out[i * 4] = g.minX();
            out[i * 4 + 1] = g.minZ();
            out[i * 4 + 2] = g.maxX();
            out[i * 4 + 3] = g.maxZ();
        }
        return out;
    }

    /** O receptor larga a vista: tudo o que foi servido deixa de ser mantido. */
    private static void esquecer(VlReceptor r) {
        r.esquecidos += r.nossos.size();
        r.nossos.clear();
        r.clienteTem.clear();
        r.versao.clear();
        r.fila = new long[0];
        r.filaOrdem = new long[0];
        r.filaPos = 0;
        r.urgentes.clear();
        r.vistas = List.of();
        r.assinatura = "";
        r.pedido = 0;
        r.efetivo = 0;
        r.aceito = r.falso ? r.aceito : -1;
        r.filaCamX = Integer.MIN_VALUE;
        r.refazer = true;
    }

    /** Pré-assado: o cursor de cada vista ligada com {@code preassar} anda pela região. */
    private static List<Object[]> preassar(VlConfig.Valores cfg) {
        List<Object[]> tracados = new ArrayList<>();
        for (VlVista v : VISTAS.values()) {
            if (!v.ligada || !v.preassar || v.dimKey == null) continue;
            long total = v.regiao.chunks();
            int n = 0;
            while (v.cursor < total && n < PREASSAR_POR_TICK) {
                int x = v.regiao.minX() + (int) (v.cursor % v.regiao.largura());
                int z = v.regiao.minZ() + (int) (v.cursor / v.regiao.largura());
                tracados.add(new Object[]{v.dimKey, VlCalc.chave(x, z), VlCalc.ordem(v.prioridade, v.cursor)});
                v.cursor++;
                n++;
            }
            if (v.cursor >= total && v.cursorFimMs == 0L) v.cursorFimMs = System.currentTimeMillis();
        }
        return tracados;
    }

    // ===================== status =====================

    /** Resumo do motor (id vazio) ou de uma vista. */
    public static String status(MinecraftServer server, String id) {
        VlConfig.Valores cfg = VlConfig.get();
        if (id == null || id.isEmpty()) {
            int ligadas = 0;
            for (VlVista v : VISTAS.values()) if (v.ligada) ligadas++;
            int reais = 0, falsos = 0, enviados = 0;
            for (VlReceptor r : REC.values()) {
                if (r.falso) falsos++;
                else reais++;
                enviados += r.enviados;
            }
            return (ativo() ? "ligado" : "desligado") + " · " + VISTAS.size() + " vista(s), " + ligadas + " ligada(s)"
                    + " · " + reais + " receptor(es)" + (falsos > 0 ? " + " + falsos + " falso(s)" : "")
                    + " · " + enviados + " chunk(s) enviados"
                    + " · cache " + VlCache.total() + " chunk(s), "
                    + String.format(Locale.ROOT, "%.1f", VlCache.bytes() / (1024.0 * 1024.0)) + "/" + cfg.memoriaMaxMB + " MB"
                    + " · assados " + VlAssador.assados + ", cargas " + VlAssador.cargas
                    + (server == null ? " · sem servidor" : "")
                    + (VlConfig.erro() == null ? "" : " · config: " + VlConfig.erro());
        }
        VlVista v = VISTAS.get(id);
        if (v == null) return "vista não existe: " + id;
        StringBuilder b = new StringBuilder();
        b.append(v.id).append(": ").append(v.regiao.texto())
                .append(v.ligada ? " · ligada" : " · desligada")
                .append(v.fimMs > 0 ? " (até " + Math.max(0, (v.fimMs - System.currentTimeMillis()) / 1000) + " s)" : "")
                .append(" · público ").append(v.publico.name().toLowerCase(Locale.ROOT))
                .append(" · prio ").append(v.prioridade)
                .append(" · raio ").append(v.raio > 0 ? v.raio : cfg.raioMax)
                .append(" · origem ").append(v.origem);
        if (v.dimKey != null) {
            b.append(" · no cache ").append(VlCache.assadosEm(v.regiao, v.dimKey)).append("/").append(v.regiao.chunks());
        }
        int receptores = 0;
        for (VlReceptor r : REC.values()) if (r.vistas.contains(v)) receptores++;
        b.append(" · ").append(receptores).append(" receptor(es)");
        String ext = VlExtensao.estado(v.id);
        if (!ext.isEmpty()) b.append(" · ").append(ext);
        if (!v.aviso.isEmpty()) b.append(" · ").append(v.aviso);
        return b.toString();
    }

    // ===================== bench =====================

    /** Serializa n pacotes do cache e mede o tempo e os bytes. */
    public static String benchRede(int n) {
        List<VlCache.Assado> amostra = new ArrayList<>();
        for (VlCache.Dim d : VlCache.DIMS.values()) {
            for (VlCache.Assado a : d.assados.values()) {
                if (amostra.size() >= n) break;
                amostra.add(a);
            }
        }
        if (amostra.isEmpty()) return "cache vazio: ligue uma vista antes";
        long t0 = System.nanoTime();
        long bytes = 0;
        for (int i = 0; i < n; i++) {
            VlCache.Assado a = amostra.get(i % amostra.size());
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(a.cru));
            try {
                a.pacote.m_5779_(buf);
                bytes += buf.readableBytes();
            } finally {
                buf.release();
            }
        }
        long ns = System.nanoTime() - t0;
        return n + " pacote(s), " + bytes + " bytes em " + String.format(Locale.ROOT, "%.2f", ns / 1e6) + " ms ("
                + String.format(Locale.ROOT, "%.1f", bytes / (Math.max(1L, ns) / 1e9) / (1024 * 1024)) + " MB/s)";
    }

    /** n receptores falsos na vista {@code id}, espalhados em volta dela, por {@code segundos}. */
    public static String benchJogadores(MinecraftServer server, String id, int n, int segundos) {
        VlVista v = VISTAS.get(id);
        if (v == null) return "vista não existe: " + id;
        if (v.dimKey == null) return "sem dimensão";
        long fim = System.currentTimeMillis() + segundos * 1000L;
        java.util.Random rnd = new java.util.Random(id.hashCode());
        int raio = Math.max(v.regiao.largura(), v.regiao.altura()) / 2 + 16;
        int mx = (v.regiao.minX() + v.regiao.maxX()) / 2, mz = (v.regiao.minZ() + v.regiao.maxZ()) / 2;
        for (int i = 0; i < n; i++) {
            UUID uid = UUID.nameUUIDFromBytes(("vl-bench:" + id + ":" + i).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            VlReceptor r = new VlReceptor(uid, "bench" + i, true);
            r.dim = v.dimKey;
            r.simX = mx + rnd.nextInt(raio * 2 + 1) - raio;
            r.simZ = mz + rnd.nextInt(raio * 2 + 1) - raio;
            r.aceito = VlCalc.RAIO_TETO;
            // For fake receivers tFimNs holds the wall-clock end of the bench, in ms.
            r.tFimNs = fim;
            REC.put(uid, r);
        }
        return n + " receptor(es) falso(s) em " + id + " por " + segundos + " s (a vista precisa do público TODOS ou PERTO)";
    }

    /** Segura cada tick por {@code ms} durante {@code segundos}. */
    public static String benchLag(int ms, int segundos) {
        lagMs = Math.max(0, ms);
        lagAteMs = System.currentTimeMillis() + segundos * 1000L;
        return ms == 0 ? "lag desligado" : "lag de " + ms + " ms por tick por " + segundos + " s";
    }
}
