/*
 * Builds tournament match cutscenes on the server and sends them to players as TorneioCenaS2C
 * packets. An intro or countdown is turned into NBT, registered in the shared AGENDA as a Cena,
 * and sent right away. Each Cena carries an Envio holding the server and the recipient UUIDs,
 * which enviar reads back later. On every server tick the agenda is polled, and each scene whose
 * fight moment has passed gets a type-3 packet and then runs its fight callback. The intro records
 * each match's sides in LADOS so that later countdown and round-stamp packets can list the
 * fighters. The stamp and champion scenes are sent directly without scheduling, and stopping the
 * server clears both the agenda and LADOS.
 */
package com.dragonminez.champions.torneio.cena;

import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
final class CenaServico {

    private CenaServico() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Para onde a cena sai: o servidor e quem a recebe.
     */
    private record Envio(MinecraftServer servidor, Set<UUID> publico) {
    }

    /**
     * Quem luta de que lado, guardado ao montar a intro para a contagem e o carimbo.
     */
    record Lados(String nomeA, List<UUID> a, String nomeB, List<UUID> b) {
    }

    /**
     * A agenda das cenas; quem dita o tempo é o servidor, no tique.
     */
    static final CenaAgenda AGENDA = new CenaAgenda();

    /**
     * Os lados de cada partida. Tem teto: passando de 64, o menos usado sai.
     */
    private static final Map<UUID, Lados> LADOS = new LinkedHashMap<>(16, 0.75f, true) {
        // The map is built access-ordered (third constructor argument true), so the reads in
        // contagem and carimbo also refresh an entry's place.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Lados> e) {
            // Checked after each put: when a 65th match is stored, the least recently accessed one
            // is dropped, and a later countdown or stamp for it goes out without side data.
            return size() > 64;
        }
    };

    /**
     * Monta a intro da partida e agenda a cena para lutadores e público. Sem pedido ou
     * servidor, a luta começa na hora.
     */
    static void intro(MinecraftServer servidor, TorneioCenas.IntroPedido p, Runnable aoLutar) {
        // With no request, match id or server there is nothing to schedule, so the fight callback
        // runs at once instead of waiting for a tick that would never come.
        if (p == null || p.partidaId() == null || servidor == null) {
            LOG.warn("[torneio] intro sem pedido/servidor: a luta começa na hora");
            rodar(aoLutar);
            return;
        }
        // Wall-clock milliseconds, the same clock tick passes to verificar, so due times in the
        // agenda compare consistently.
        long agora = System.currentTimeMillis();
        List<TorneioCenas.IntroLado> lados = p.lados() == null ? List.of() : p.lados();
        // The timeline is sized for at least two sides: three sides give 3, while one side or an
        // empty list gives 2.
        CenaLinha linha = CenaLinha.intro(Math.max(2, lados.size()));
        Set<UUID> lutadores = new LinkedHashSet<>();
        CompoundTag nbt = new CompoundTag();
        // montarIntro also fills lutadores as a side effect, and it fills LADOS only after the
        // whole NBT is built.
        try {
            // If this throws, nbt stays the empty tag created above, so the scene is still
            // scheduled and sent with no payload.
            nbt = montarIntro(p, linha, agora, lutadores);
        } catch (RuntimeException | LinkageError falha) {
            LOG.warn("[torneio] intro {}: a ficha falhou ({})", p.partidaId(), falha.toString());
            // Sem ficha, os lutadores ainda recebem a cena.
            for (TorneioCenas.IntroLado l : lados) {
                if (l == null || l.jogadores() == null) {
                    continue;
                }
                for (ServerPlayer j : l.jogadores()) {
                    if (j != null) {
                        // The set ignores duplicates, so fighters already added by a partial
                        // montarIntro run are not repeated.
                        lutadores.add(j.m_20148_());
                    }
                }
            }
        }
        // The audience starts from the fighters, so they always receive the scene; spectators who
        // also fight are not duplicated.
        Set<UUID> publico = new LinkedHashSet<>(lutadores);
        if (p.publico() != null) {
            for (ServerPlayer j : p.publico()) {
                if (j != null) {
                    publico.add(j.m_20148_());
                }
            }
        }
        // The Envio attachment is what enviar, pedirPular, cancelar and verificar later use to
        // find the server and the recipients.
        CenaAgenda.Cena c = new CenaAgenda.Cena(p.partidaId(), linha, agora, lutadores, aoLutar,
                new Envio(servidor, publico));
        // agendar returns the scene it displaced for the same match, if any, so the replacement
        // can be logged.
        avisarTroca(AGENDA.agendar(c));
        try {
            // Sending happens after scheduling, so a send failure cannot stop the callback from
            // running on the tick.
            enviar(c, CenaLinha.tipoIntro(p.comVersus()), nbt);
        } catch (RuntimeException | LinkageError falha) {
            // A cena já está agendada; o aoLutar roda no tique mesmo assim.
            LOG.warn("[torneio] intro {}: deixa não foi ({})", p.partidaId(), falha.toString());
        }
    }

    /**
     * A contagem antes da luta, para o público. Sem partida ou servidor, a luta começa na hora.
     */
    static void contagem(MinecraftServer servidor, UUID partidaId, Collection<ServerPlayer> publico, Runnable aoLutar) {
        if (partidaId == null || servidor == null) {
            rodar(aoLutar);
            return;
        }
        long agora = System.currentTimeMillis();
        CenaLinha linha = CenaLinha.contagem(800);
        Set<UUID> quem = new LinkedHashSet<>();
        if (publico != null) {
            for (ServerPlayer j : publico) {
                if (j != null) {
                    quem.add(j.m_20148_());
                }
            }
        }
        // Os lutadores guardados na intro; sem eles, vai o público.
        Lados ld;
        synchronized (LADOS) {
            ld = LADOS.get(partidaId);
        }
        Set<UUID> lutadores = new LinkedHashSet<>();
        if (ld != null) {
            lutadores.addAll(ld.a());
            lutadores.addAll(ld.b());
        }
        // Unlike the intro, the scene is given an empty fighter list and goes only to the passed
        // audience; stored fighters appear only inside the NBT.
        CenaAgenda.Cena c = new CenaAgenda.Cena(partidaId, linha, agora, List.of(), aoLutar,
                new Envio(servidor, quem));
        avisarTroca(AGENDA.agendar(c));
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        nbt.m_128405_("passo", linha.passo());
        // O instante do LUTEM!.
        nbt.m_128356_("lutarMs", c.lutarMs);
        // With no stored sides, for example after LADOS evicted the match, the audience list
        // stands in for the fighters.
        CenaNbt.uuids(nbt, "lutadores", lutadores.isEmpty() ? quem : lutadores);
        try {
            enviar(c, (byte) 2, nbt);
        } catch (RuntimeException | LinkageError falha) {
            LOG.warn("[torneio] contagem {}: deixa não foi ({})", partidaId, falha.toString());
        }
    }

    /**
     * Avisa quando uma cena nova substitui outra que ainda esperava o LUTEM!.
     */
    private static void avisarTroca(CenaAgenda.Cena velha) {
        // A displaced scene that already fired is not worth a warning; only one still waiting has
        // lost its callback.
        if (velha != null && velha.esperando()) {
            LOG.warn("[torneio] partida {}: cena nova antes do LUTEM! da anterior (o aoLutar da anterior não roda)",
                    velha.partida);
        }
    }

    /**
     * Monta o NBT da intro, lado por lado, e guarda os lados da partida.
     */
    private static CompoundTag montarIntro(TorneioCenas.IntroPedido p, CenaLinha linha, long agora, Set<UUID> lutadores) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        nbt.m_128405_("torneio", p.torneioId());
        nbt.m_128359_("rodada", TorneioIds.txt(p.tituloRodada(), 96));
        nbt.m_128405_("round", Math.max(1, p.round()));
        nbt.m_128405_("melhorDe", Math.max(1, p.melhorDe()));
        nbt.m_128379_("versus", p.comVersus());
        // The fight instant is computed from the same agora and timeline that intro hands to the
        // Cena.
        nbt.m_128356_("lutarMs", agora + linha.lutem());

        List<TorneioCenas.IntroLado> lados = p.lados() == null ? List.of() : p.lados();
        ListTag ls = new ListTag();
        List<Vec3> marcas = new ArrayList<>();
        // Nomes e jogadores dos lados 1 e 2, guardados para o carimbo.
        String[] nomes = new String[] { "", "" };
        // Only sides numbered 1 and 2 are kept for stamps; any further side appears only in the
        // intro NBT.
        List<List<UUID>> porLado = List.of(new ArrayList<UUID>(), new ArrayList<UUID>());
        for (int k = 0; k < lados.size(); k++) {
            TorneioCenas.IntroLado l = lados.get(k);
            // A null side is skipped, but k still advances, so with sides [null, X] where X has
            // lado 0, X becomes side 2.
            if (l == null || l.jogadores() == null) {
                continue;
            }
            CompoundTag lt = new CompoundTag();
            // Sem lado definido, vale a posição na lista.
            int lado = l.lado() > 0 ? l.lado() : k + 1;
            lt.m_128344_("lado", (byte) lado);
            lt.m_128405_("cor", CenaNbt.corDoLado(lado));
            ListTag js = new ListTag();
            List<String> nomesLado = new ArrayList<>();
            // The side's center is taken from its declared marks, not from where the players are
            // standing.
            Vec3 centro = centro(l.marcas());
            for (int i = 0; i < l.jogadores().size(); i++) {
                ServerPlayer j = l.jogadores().get(i);
                if (j == null) {
                    continue;
                }
                // Each player falls back to their current position and facing when the mark or yaw
                // list is missing, too short or null at that index.
                Vec3 marca = l.marcas() != null && i < l.marcas().size() && l.marcas().get(i) != null
                        ? l.marcas().get(i) : j.m_20182_();
                float yaw = l.yaws() != null && i < l.yaws().size() && l.yaws().get(i) != null
                        ? l.yaws().get(i) : j.m_146908_();
                // Com ponto de avanço, cada um parte dele, mantendo a posição relativa ao centro do lado.
                Vec3 inicio = l.pontoAvanco() == null ? marca
                        : (centro == null ? l.pontoAvanco() : l.pontoAvanco().m_82549_(marca.m_82546_(centro)));
                js.add(CenaFicha.de(j, marca, yaw, inicio));
                lutadores.add(j.m_20148_());
                nomesLado.add(j.m_36316_().getName());
                marcas.add(marca);
                if (lado == 1 || lado == 2) {
                    porLado.get(lado - 1).add(j.m_20148_());
                }
            }
            // If two entries resolve to the same side number, the last name wins while the player
            // lists of both accumulate.
            String nome = String.join(" & ", nomesLado);
            lt.m_128359_("nome", TorneioIds.txt(nome, 64));
            lt.m_128365_("jog", js);
            ls.add(lt);
            if (lado == 1 || lado == 2) {
                nomes[lado - 1] = nome;
            }
        }
        nbt.m_128365_("lados", ls);

        // Sem encontro dado, usa o centro das marcas.
        Vec3 encontro = p.encontro() != null ? p.encontro() : centro(marcas);
        if (encontro != null) {
            CenaNbt.vec(nbt, "encontro", encontro.f_82479_, encontro.f_82480_, encontro.f_82481_);
        }
        if (p.cameraAberta() != null) {
            CenaNbt.vec(nbt, "camera", p.cameraAberta().f_82479_, p.cameraAberta().f_82480_,
                    p.cameraAberta().f_82481_);
        }

        // Written only at the end, so a throw earlier leaves any previous entry for this match
        // unchanged.
        synchronized (LADOS) {
            LADOS.put(p.partidaId(),
                    new Lados(nomes[0], List.copyOf(porLado.get(0)), nomes[1], List.copyOf(porLado.get(1))));
        }
        return nbt;
    }

    /**
     * Averages only non-null points: (0,0,0), (4,2,0) and null give (2,1,0). An empty list or one
     * of only nulls gives null.
     */
    private static Vec3 centro(List<Vec3> ps) {
        if (ps == null || ps.isEmpty()) {
            return null;
        }
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (Vec3 v : ps) {
            if (v != null) {
                x += v.f_82479_;
                y += v.f_82480_;
                z += v.f_82481_;
                n++;
            }
        }
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Registra o pedido de pular de quem assiste e avisa a cena quando algo mudou.
     */
    static void pedirPular(UUID partidaId, ServerPlayer quem) {
        if (quem == null) {
            return;
        }
        // A null result means there was no scene for the match or nothing changed, so no packet is
        // needed.
        CenaAgenda.Cena c = AGENDA.pedirPular(partidaId, quem.m_20148_(), System.currentTimeMillis());
        if (c == null) {
            return;
        }
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        CenaNbt.uuids(nbt, "pedidos", c.pulo.quem());
        nbt.m_128405_("total", c.pulo.total());
        nbt.m_128379_("pulou", c.pulou);
        nbt.m_128356_("abertoMs", c.abertoMs);
        nbt.m_128356_("lutarMs", c.lutarMs);
        // Type 7 carries the full current vote state and the scene's times, so clients can redraw
        // it from this packet alone.
        enviar(c, (byte) 7, nbt);
    }

    /**
     * Cancela a cena da partida e avisa quem a recebia.
     */
    static void cancelar(UUID partidaId) {
        // Removal alone does not run the callback; only the type-6 notice goes to the scene's
        // recipients.
        CenaAgenda.Cena c = AGENDA.cancelar(partidaId);
        if (c == null) {
            return;
        }
        enviar(c, (byte) 6, new CompoundTag());
    }

    /**
     * O carimbo do fim de um round: o motivo, o lado vencedor e quem estava em cada lado.
     */
    static void carimbo(MinecraftServer servidor, UUID partidaId, Collection<ServerPlayer> publico,
            byte motivo, byte ladoVencedor, int round) {
        // The stamp is not scheduled, and it goes only to the given audience, not to the scene's
        // stored recipients.
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        nbt.m_128344_("motivo", motivo);
        nbt.m_128344_("vencedor", ladoVencedor);
        nbt.m_128405_("round", Math.max(1, round));
        Lados l;
        synchronized (LADOS) {
            l = partidaId == null ? null : LADOS.get(partidaId);
        }
        // Without stored sides, as after eviction or with no intro, the a and b tags are simply
        // omitted.
        if (l != null) {
            nbt.m_128365_("a", lado(l.nomeA(), l.a()));
            nbt.m_128365_("b", lado(l.nomeB(), l.b()));
        }
        long agora = System.currentTimeMillis();
        // The start and send times are both agora, since there is no scheduled scene behind this
        // packet.
        TorneioCenaS2C pkt = new TorneioCenaS2C((byte) 4, partidaId, agora, agora, nbt);
        if (publico != null) {
            for (ServerPlayer p : publico) {
                enviarPara(pkt, p);
            }
        }
    }

    /** Um lado do carimbo: o nome e quem eram. */
    private static CompoundTag lado(String nome, List<UUID> jogadores) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("nome", TorneioIds.txt(nome, 64));
        CenaNbt.uuids(t, "jog", jogadores);
        return t;
    }

    /**
     * A cena do campeão do torneio, para o público.
     */
    static void campeao(MinecraftServer servidor, int torneioId, String torneioNome,
            UUID campeao, String nomeCampeao, String tituloId, Collection<ServerPlayer> publico) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("v", 1);
        nbt.m_128405_("torneio", torneioId);
        nbt.m_128359_("nomeTorneio", TorneioIds.txt(torneioNome, 64));
        if (campeao != null) {
            nbt.m_128362_("campeao", campeao);
        }
        nbt.m_128359_("nome", TorneioIds.txt(nomeCampeao, 64));
        nbt.m_128359_("titulo", TorneioIds.txt(tituloId, 64));
        long agora = System.currentTimeMillis();
        // There is no match id here, so the id is a UUID whose low 64 bits are the tournament id:
        // id 3 gives new UUID(0, 3).
        TorneioCenaS2C pkt = new TorneioCenaS2C((byte) 5, new UUID(0L, torneioId), agora, agora, nbt);
        if (publico != null) {
            for (ServerPlayer p : publico) {
                enviarPara(pkt, p);
            }
        }
    }

    // =================================================================
    //  Relógio: quem dita o tempo é o servidor.
    // =================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Skipping an empty agenda avoids reading the clock on every tick.
        if (AGENDA.vazia()) {
            return;
        }
        verificar(System.currentTimeMillis());
    }

    private static void verificar(long agora) {
        // For each scene now due, the type-3 packet is sent before its callback runs. A failing
        // callback is caught in rodar, so the remaining due scenes still fire.
        for (CenaAgenda.Vencida v : AGENDA.vencidas(agora)) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("v", 1);
            nbt.m_128356_("lutarMs", v.cena().lutarMs);
            enviar(v.cena(), (byte) 3, nbt);
            rodar(v.aoLutar());
        }
    }

    /**
     * Limpa a agenda e os lados quando o servidor para.
     */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // Both the agenda and LADOS are cleared.
        AGENDA.limpar();
        synchronized (LADOS) {
            LADOS.clear();
        }
    }

    /**
     * Runtime exceptions from a callback are logged rather than thrown into the tick or the
     * caller; a null callback is ignored.
     */
    private static void rodar(Runnable r) {
        if (r == null) {
            return;
        }
        try {
            r.run();
        } catch (RuntimeException falha) {
            LOG.error("[torneio] aoLutar falhou", falha);
        }
    }

    private static void enviar(CenaAgenda.Cena c, byte tipo, CompoundTag nbt) {
        // A scene whose attachment is not an Envio, or whose server is null, is silently not sent.
        if (!(c.anexo instanceof Envio e) || e.servidor() == null) {
            return;
        }
        // The packet carries the scene's own start time alongside the current send time.
        TorneioCenaS2C pkt = new TorneioCenaS2C(tipo, c.partida, c.inicioMs, System.currentTimeMillis(), nbt);
        for (UUID u : e.publico()) {
            // Recipients are looked up by UUID at send time, so a player who has since left yields
            // null and is skipped.
            enviarPara(pkt, e.servidor().m_6846_().m_11259_(u));
        }
    }

    private static void enviarPara(TorneioCenaS2C pkt, ServerPlayer p) {
        // Null players, and those for which m_9232_ returns true, receive nothing.
        if (p == null || p.m_9232_()) {
            return;
        }
        try {
            // A failed send to one player is only logged at debug level, so the loop over the rest
            // continues.
            TorneioRede.paraJogador(pkt, p);
        } catch (RuntimeException falha) {
            LOG.debug("[torneio] deixa de cena não foi: {}", falha.toString());
        }
    }
}
