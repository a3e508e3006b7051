package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Gravador de câmera em modo livre: enquanto o enquadrador voa (criativo ou espectador), amostra
 * posição/olhar a cada 2 ticks, marca chaves nas batidas com /eventoadm camera marcar, e no
 * /eventoadm camera parar processa o caminho com o {@link EvCaminho} e grava em config
 * (cameraChegada).
 */
public final class EvGravador {

    /** Limite de gravação: a partir daí o jogador é avisado (não aborta — o que já gravou salva). */
    public static final int MAX_SEGUNDOS = 120;

    private EvGravador() {}

    static final class Gravacao {
        final List<EvCaminho.Chave> brutas = new ArrayList<>();
        int ticks;
        double fov = 70;
    }

    /**
     * Holds one recording per player UUID.
     */
    private static final Map<UUID, Gravacao> GRAVANDO = new HashMap<>();

    public static boolean gravando(ServerPlayer p) {
        return GRAVANDO.containsKey(p.m_20148_());
    }

    /** Inicia a gravação. Vazio = ok; senão, o motivo (não está em criativo/espectador). */
    public static String comecar(ServerPlayer p) {
        if (!p.m_7500_() && !p.m_5833_()) {
            return "grave em criativo ou espectador (o voo livre)";
        }
        // Starting again while already recording replaces the previous recording without saving
        // it.
        GRAVANDO.put(p.m_20148_(), new Gravacao());
        return "";
    }

    /** Marca uma chave rígida (manual) na pose atual. Vazio = ok; senão, o motivo. */
    public static String marcar(ServerPlayer p, double fov, int batida) {
        Gravacao g = GRAVANDO.get(p.m_20148_());
        if (g == null) return "não está gravando";
        // Zero or negative keeps the current FOV, which also applies to every later automatic
        // sample.
        if (fov > 0) g.fov = fov;
        g.brutas.add(chave(p, g, true, batida));
        return "";
    }

    static EvCaminho.Chave chave(ServerPlayer p, Gravacao g, boolean manual, int batida) {
        Vec3 olho = p.m_146892_();
        // Time in seconds at 20 ticks/s. Automatic samples carry beat -1; only manual keys keep
        // the beat given.
        return new EvCaminho.Chave(g.ticks / 20.0, olho.f_82479_, olho.f_82480_, olho.f_82481_,
                p.m_146908_(), p.m_146909_(), g.fov, 0, manual, manual ? batida : -1);
    }

    /** Tick do servidor: amostra a cada 2 ticks e mostra o contador a cada 10 ticks. */
    static void tick(MinecraftServer s) {
        if (GRAVANDO.isEmpty()) return;
        Iterator<Map.Entry<UUID, Gravacao>> it = GRAVANDO.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Gravacao> e = it.next();
            ServerPlayer p = s.m_6846_().m_11259_(e.getKey());
            // The recording is dropped without saving when the player can't be found.
            if (p == null) {
                it.remove();
                continue;
            }
            Gravacao g = e.getValue();
            if (g.ticks >= MAX_SEGUNDOS * 20) continue; // no limite: sem amostras nem aviso
            g.ticks++;
            if (g.ticks % 2 == 0) g.brutas.add(chave(p, g, false, -1));
            if (g.ticks % 10 == 0) {
                // For example, 1300 ticks is 65 s, shown as 01:05.
                int sg = g.ticks / 20;
                p.m_5661_(Component.m_237113_(String.format(
                        "§6GRAVANDO §f%02d:%02d §7· %d chaves", sg / 60, sg % 60, g.brutas.size())), true);
            }
            if (g.ticks >= MAX_SEGUNDOS * 20) {
                p.m_213846_(Component.m_237113_("§eA gravação chegou a 120 s: "
                        + "/eventoadm camera parar"));
                // The clock stays at the limit, so the warning is sent once and no further
                // samples are added.
                g.ticks = MAX_SEGUNDOS * 20; // segura o relógio no limite
            }
        }
    }

    /**
     * Para a gravação e salva em cameraChegada; em seguida chama EvAgenda.caminhoMudou.
     * Devolve o resumo da gravação salva, ou o motivo da falha.
     */
    public static String parar(ServerPlayer p, EvRoteiro R) {
        // The recording is removed before it is validated, so a recording that is too short is
        // discarded and must be started over.
        Gravacao g = GRAVANDO.remove(p.m_20148_());
        if (g == null) return "não está gravando";
        // At one sample every 2 ticks, 4 samples is about 8 ticks of recording.
        if (g.brutas.size() < 4) return "gravação curta demais (" + g.brutas.size() + " amostras)";

        EvConfig cfg = EvConfig.get();
        EvDestino D = new EvDestino(cfg);
        EvTempos T = new EvTempos(R);
        List<Double> bs = new ArrayList<>();
        for (double b : R.batidas) {
            // Only beats in [revela, outro) are kept, rebased so that revela is zero. For example,
            // with revela 10 s, beat 12.5 becomes 2.5. The 1e-6 tolerance absorbs rounding at both
            // edges.
            if (b >= T.revela - 1e-6 && b < T.outro - 1e-6) bs.add(b - T.revela);
        }
        double[] batidas = bs.stream().mapToDouble(Double::doubleValue).toArray();
        // A positive configured distance wins; zero or negative falls back to the server-side
        // value.
        int vd = cfg.distanciaVisao > 0 ? cfg.distanciaVisao
                : p.f_8924_.m_6846_().m_11312_();
        // Alcance em blocos: distância de visão efetiva menos 2 chunks, no mínimo 32.
        int alcance = Math.max(32, (vd - 2) * 16);
        EvCaminho.Resultado r = EvCaminho.processar(g.brutas,
                new EvCaminho.Opcoes(new double[]{D.destino.x, D.destino.y, D.destino.z},
                        T.janelaChegada, batidas, alcance),
                D.solido(p.f_8924_));

        EvConfig.Camera c = new EvConfig.Camera();
        c.origem = "GRAVADA";
        // Snapshot do destino no momento da gravação.
        c.destino = new EvConfig.Destino(D.destino.dimensao, D.destino.x, D.destino.y,
                D.destino.z, D.destino.yaw, D.destino.pitch);
        c.janela = T.janelaChegada;
        for (EvCaminho.Chave k : r.chaves()) c.chaves.add(EvConfig.ChaveJ.de(k));
        EvCaminho.Relatorio rel = r.relatorio();
        c.relatorio.put("brutas", rel.brutas());
        c.relatorio.put("chaves", rel.chaves());
        c.relatorio.put("folgaCorrigida", rel.folgaCorrigida());
        c.relatorio.put("folgaRestante", rel.folgaRestante());
        c.relatorio.put("foraDaVisao", rel.foraDaVisao());
        c.relatorio.put("pinos", rel.pinos());
        c.gravadoEm = OffsetDateTime.now(ZoneId.of(cfg.fuso))
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        cfg.cameraChegada = c;
        // The config is saved before the agenda is notified, so caminhoMudou sees the new camera.
        EvConfig.salvar();
        EvAgenda.caminhoMudou(p.f_8924_);

        StringBuilder sb = new StringBuilder("câmera de chegada salva: ").append(rel.brutas())
                .append(" amostras → ").append(rel.chaves()).append(" chaves; ")
                .append(rel.pinos()).append(" pino(s); janela ")
                .append(String.format("%.3f", T.janelaChegada)).append(" s");
        if (rel.folgaCorrigida() > 0) sb.append("; folga corrigida em ")
                .append(rel.folgaCorrigida()).append(" ponto(s)");
        if (rel.folgaRestante() > 0) sb.append("; ").append(rel.folgaRestante())
                .append(" ponto(s) ainda encostam");
        if (rel.regravar()) sb.append(" — MAIS DE 5% encostou: regrave mais longe das paredes");
        if (rel.foraDaVisao() > 0) sb.append("; ").append(rel.foraDaVisao())
                .append(" chave(s) além da distância de visão (os chunks não chegam lá)");
        return sb.toString();
    }

    /** Apaga a cameraChegada, voltando à câmera genérica. */
    public static String limpar() {
        EvConfig cfg = EvConfig.get();
        boolean tinha = cfg.cameraChegada != null;
        cfg.cameraChegada = null;
        EvConfig.salvar();
        // The config is saved even when nothing was removed; an empty result means a camera
        // existed.
        return tinha ? "" : "não havia câmera gravada (a genérica já valia)";
    }

    /** Troca o destino salvo na câmera gravada pelo destino atual do config, sem regravar. */
    public static String mover() {
        EvConfig cfg = EvConfig.get();
        if (cfg.cameraChegada == null) return "não há câmera gravada";
        if (cfg.destino == null) return "não há destino configurado";
        cfg.cameraChegada.destino = new EvConfig.Destino(cfg.destino.dimensao, cfg.destino.x,
                cfg.destino.y, cfg.destino.z, cfg.destino.yaw, cfg.destino.pitch);
        EvConfig.salvar();
        return "";
    }

    /** Descarta a gravação em andamento do jogador. */
    static void sair(UUID id) {
        GRAVANDO.remove(id);
    }
}
