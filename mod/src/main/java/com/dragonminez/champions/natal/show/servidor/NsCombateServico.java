package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.natal.show.comum.NatalShowLinha;
import com.dragonminez.champions.natal.show.comum.NsCombateConfig;
import com.dragonminez.champions.natal.show.comum.NsCombateRegras;
import com.dragonminez.champions.natal.show.comum.NsCombateRoteiro;
import com.dragonminez.champions.natal.show.rede.NatalShowRede;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * O combate do show ao vivo, no servidor. A cada passo lê, no roteiro do bloco atual e da sua
 * parte, os golpes, as cargas e os comandos de levantar; no instante de impacto de cada golpe
 * resolve o acerto em cada participante ({@link NsCombateRegras#resolver}), baixa a vida, derruba
 * quem zera ({@link NsCaidoShow}) e manda o retorno ao jogador pelo canal de combate (4).
 *
 * <p>O servidor não recebe as teclas de esquiva do cliente, então a defesa que vale aqui é a
 * guarda de item (escudo levantado), quando o golpe aceita guarda. Os golpes valem para todo o
 * palco: as âncoras do roteiro só existem no cliente.
 */
public final class NsCombateServico {
    private NsCombateServico() {
    }

    /** Canal dos pacotes de combate. */
    static final int CANAL = 4;
    /** Golpes mais velhos que isto (s) ao entrar no bloco não são cobrados. */
    static final double ATRASO_MAX_S = 2.0;

    /** Uma fonte do roteiro neste instante: o bloco e o tempo dentro dele (s). */
    public record Fonte(AmShow.Bloco b, double t) {
    }

    /** Quem luta agora (participantes vivos do show ao vivo). */
    public static final Set<UUID> participantes = ConcurrentHashMap.newKeySet();

    /** Golpes, cargas e levantares já tratados: bloco@início#índice. */
    private static final Set<String> FEITOS = new HashSet<>();
    /** Sequência de golpes recebidos por jogador. */
    private static final Map<UUID, Integer> SEQ = new ConcurrentHashMap<>();

    private static volatile boolean ativo;
    private static volatile String blocoAtual = "";
    private static volatile int golpes, acertos, quedas, defesas;
    /** A carga aberta agora: início (s no bloco), duração e o tempo atual no bloco. */
    private static volatile double cargaIni = Double.NaN, cargaDur, cargaT;

    static NsCombateConfig c() {
        return NatalShowServico.cfg().combate;
    }

    /** O bloco do ponto e a sua parte vigente, cada um com o seu tempo. */
    public static List<Fonte> fontes(AmShow show, NatalShowLinha.Ponto p) {
        List<Fonte> out = new ArrayList<>();
        if (show == null || p == null || !p.aoVivo()) return out;
        AmShow.Bloco b = show.bloco(p.bloco());
        if (b == null) return out;
        out.add(new Fonte(b, p.t()));
        AmMotor.ParteS parte = AmMotor.parte(show, b, p.t(), null);
        if (parte != null && parte.id() != null) {
            AmShow.Bloco sub = show.bloco(parte.id());
            if (sub != null) out.add(new Fonte(sub, parte.t()));
        }
        return out;
    }

    /** Passo do combate, junto do passo do show. */
    static void passo(MinecraftServer server, NatalShowDados dados, NatalShowLinha.Ponto ponto, long agora,
                      long deltaMs, List<ServerPlayer> jogadores) {
        if (server == null || ponto == null || !ponto.aoVivo()) {
            if (ativo) encerrar(server, "fim");
            return;
        }
        List<Fonte> fontes = fontes(NatalShowServico.show, ponto);
        boolean temCombate = false;
        for (Fonte f : fontes) if (!NsCombateRoteiro.de(f.b()).vazio()) temCombate = true;
        String bloco = ponto.bloco() + "@" + ponto.blocoMs();
        if (!bloco.equals(blocoAtual)) {
            blocoAtual = bloco;
            cargaIni = Double.NaN;
            FEITOS.clear();
            // quem caiu no bloco anterior levanta com a troca de fase
            if (!NsCaidoShow.vazio()) NsCaidoShow.levantarEmOndas(server, "fase", 8);
        }
        if (!temCombate) {
            if (ativo) encerrar(server, "fase");
            return;
        }
        ativo = true;
        // participantes: quem está no show, vivo e jogando
        Set<UUID> agoraLutam = new HashSet<>();
        for (ServerPlayer sp : jogadores) {
            if (sp == null || sp.m_5833_() || sp.m_7500_() || !sp.m_6084_()) continue;
            if (dados != null && !dados.participa(sp.m_20148_())) continue;
            agoraLutam.add(sp.m_20148_());
        }
        participantes.retainAll(agoraLutam);
        participantes.addAll(agoraLutam);
        NsCaidoShow.podar(server);
        NsCaidoShow.drenar(server, 4);

        NsCombateConfig cfg = c();
        cargaIni = Double.NaN;
        for (Fonte f : fontes) {
            NsCombateRoteiro.DoBloco d = NsCombateRoteiro.de(f.b());
            String chave = f.b().id + "@" + ponto.blocoMs() + "#";
            for (NsCombateRoteiro.Golpe g : d.golpes()) {
                if (g.impacto() > f.t() || g.impacto() < f.t() - ATRASO_MAX_S) continue;
                if (!FEITOS.add(chave + "g" + g.idx())) continue;
                NsCombateRegras.Caido politica = g.caido() != null ? g.caido()
                        : NsCombateRoteiro.caidoEm(f.b(), f.t()) != null ? NsCombateRoteiro.caidoEm(f.b(), f.t()) : d.caido();
                double dano = Double.isFinite(g.dano()) ? g.dano() : d.dano();
                golpe(server, g, dano, politica, cfg, agora);
            }
            for (NsCombateRoteiro.Levantar l : d.levantares()) {
                if (l.t() > f.t() || l.t() < f.t() - ATRASO_MAX_S) continue;
                if (FEITOS.add(chave + "l" + l.idx())) NsCaidoShow.levantarEmOndas(server, "roteiro", 8);
            }
            for (NsCombateRoteiro.Carga ch : d.cargas()) {
                double fim = ch.fim() + NsCombateRoteiro.solta(ch, cfg);
                if (f.t() >= ch.t() && f.t() <= fim) {
                    cargaIni = ch.t();
                    cargaDur = fim - ch.t();
                    cargaT = f.t();
                }
            }
        }
        if (FEITOS.size() > 4096) FEITOS.clear();
    }

    /** Resolve um golpe em cada participante. */
    private static void golpe(MinecraftServer server, NsCombateRoteiro.Golpe g, double dano,
                              NsCombateRegras.Caido politica, NsCombateConfig cfg, long agora) {
        golpes++;
        for (UUID id : new ArrayList<>(participantes)) {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null || EstadoCaido.caido(sp) || EstadoCaido.protegido(sp)) continue;
            boolean guarda = g.defesa().aceitaGuarda() && sp.m_6117_();
            NsCombateRegras.Acao acao = guarda
                    ? new NsCombateRegras.Acao(false, false, true, false) : NsCombateRegras.Acao.NADA;
            NsCombateRegras.Saida s = NsCombateRegras.resolver(NsCaidoShow.fracao(sp), dano, acao, politica, cfg);
            int seq = SEQ.merge(id, 1, Integer::sum);
            boolean caiu = false;
            long ate = 0;
            if (s.cai()) {
                caiu = NsCaidoShow.derrubar(sp, cfg.caidoMaxMs);
                if (caiu) {
                    quedas++;
                    ate = EstadoCaido.fimMs(sp);
                }
            } else if (s.dano() > 0 || s.res() == NsCombateRegras.Res.DERRUBADO) {
                NsCaidoShow.porFracao(sp, s.vida());
            }
            if (s.dano() > 0) {
                NsCaidoShow.sentiu(sp);
                acertos++;
            } else {
                defesas++;
            }
            JsonObject j = new JsonObject();
            j.addProperty("k", "g");
            j.addProperty("r", s.res().id);
            j.addProperty("em", agora);
            j.addProperty("seq", seq);
            j.addProperty("caiu", caiu);
            if (caiu) j.addProperty("ate", ate);
            j.addProperty("quem", g.quem() == null ? "" : g.quem());
            j.addProperty("d", Math.round(s.dano() * 1000.0) / 1000.0);
            j.addProperty("v", Math.round(s.vida() * 1000.0) / 1000.0);
            NatalShowRede.paraJogador(sp, CANAL, j.toString());
        }
    }

    /** Estado do combate para o pacote do show; null fora de combate. */
    static JsonObject estadoJson(long agora) {
        if (!ativo) return null;
        NsCombateConfig cfg = c();
        JsonObject o = new JsonObject();
        o.addProperty("on", true);
        o.addProperty("agora", agora);
        o.addProperty("n", participantes.size());
        o.addProperty("emCena", !participantes.isEmpty());
        boolean tecla;
        try {
            tecla = BossesChave.ligada();
        } catch (RuntimeException | LinkageError erro) {
            tecla = false;
        }
        o.addProperty("lt", tecla);
        JsonObject j = new JsonObject();
        j.addProperty("a", cfg.desvioAntesMs);
        j.addProperty("d", cfg.desvioDepoisMs);
        j.addProperty("p", cfg.perfeitoAntesMs);
        j.addProperty("so", cfg.carga.soltaMs);
        j.addProperty("fc", cfg.carga.fracaoCheia);
        o.add("j", j);
        JsonObject ataque = new JsonObject();
        ataque.addProperty("tot", acertos);
        o.add("ataque", ataque);
        if (!Double.isNaN(cargaIni)) {
            JsonObject carga = new JsonObject();
            carga.addProperty("pct", cargaDur <= 0 ? 0 : Math.max(0, Math.min(1, (cargaT - cargaIni) / cargaDur)));
            carga.addProperty("n", participantes.size());
            o.add("carga", carga);
        }
        return o;
    }

    /** Fim do combate: levanta os caídos e esquece tudo. */
    static void encerrar(MinecraftServer server, String motivo) {
        boolean estava = ativo;
        ativo = false;
        cargaIni = Double.NaN;
        if (server != null) NsCaidoShow.levantarTodos(server, motivo);
        participantes.clear();
        FEITOS.clear();
        SEQ.clear();
        if ("limpar".equals(motivo) || "fim".equals(motivo)) {
            NsCaidoShow.esquecer();
            golpes = acertos = quedas = defesas = 0;
        }
        if (estava) NatalShowServico.LOG.info("[NatalShow] combate encerrado ({})", motivo);
    }

    /** Antes de levar alguém a outro lugar: quem está caído levanta primeiro. */
    static void antesDeLevar(ServerPlayer p) {
        if (p != null && NsCaidoShow.CAIDOS.contains(p.m_20148_())) NsCaidoShow.levantar(p, "levar");
    }

    /** Quem saiu do show deixa o combate (e levanta, se estava caído). */
    static void saiu(ServerPlayer p) {
        if (p == null) return;
        participantes.remove(p.m_20148_());
        SEQ.remove(p.m_20148_());
        if (NsCaidoShow.CAIDOS.contains(p.m_20148_())) NsCaidoShow.levantar(p, "saiu");
    }

    /** Uma linha de estado para o /natalshow status. */
    static String status() {
        return String.format(Locale.ROOT,
                "combate: %s · bloco %s · %d participante(s) · golpes %d · acertos %d · defesas %d · quedas %d · caídos agora %d",
                ativo ? "§aativo§r" : "parado", blocoAtual.isEmpty() ? "—" : blocoAtual, participantes.size(),
                golpes, acertos, defesas, quedas, NsCaidoShow.CAIDOS.size());
    }

    /** Avisa o jogador que ele levantou (por quem, se alguém o levantou). */
    static void avisarLevantou(ServerPlayer sp, String motivo, ServerPlayer por) {
        if (sp == null) return;
        JsonObject j = new JsonObject();
        j.addProperty("k", "q");
        j.addProperty("e", "levantou");
        j.addProperty("motivo", motivo == null ? "" : motivo);
        j.addProperty("por", por == null ? "" : por.m_36316_().getName());
        NatalShowRede.paraJogador(sp, CANAL, j.toString());
    }

    /** Avisa quem resgatou, com o total de resgates dele no show. */
    static void avisarResgate(ServerPlayer resgatador, ServerPlayer caido, int resgates) {
        if (resgatador == null) return;
        JsonObject j = new JsonObject();
        j.addProperty("k", "q");
        j.addProperty("e", "resgate");
        j.addProperty("quem", caido == null ? "" : caido.m_36316_().getName());
        j.addProperty("n", resgates);
        NatalShowRede.paraJogador(resgatador, CANAL, j.toString());
    }

    /** Projétil de ki de um participante, durante o combate, passa pelas proteções do evento. */
    public static boolean projetilLiberado(Entity ent) {
        if (!ativo || !(ent instanceof Projectile p)) return false;
        Entity dono = p.m_19749_();
        return dono != null && participantes.contains(dono.m_20148_());
    }
}
