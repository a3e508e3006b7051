package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Câmera do espectador de uma partida de torneio durante a LUTA.
 * Três modos:
 * <ul>
 *   <li>0 LIVRE — sem override da câmera;</li>
 *   <li>1 SEGUIR — acompanha um lutador (+ / − troca o alvo);</li>
 *   <li>2 TRANSMISSÃO — câmera de TV via {@link DiretorTransmissao} (padrão).</li>
 * </ul>
 * Só roda numa partida de torneio já na LUTA (gate {@link #ativa}). Registra UM plano na
 * {@link FightCamera}, alimenta o diretor com lutadores e eventos (acerto/nocaute), e devolve
 * a câmera com {@code release} ao encerrar/sair da partida.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CameraEspectador {
    private CameraEspectador() {}

    /** Dono da direção da câmera do espectador na {@link FightCamera}. */
    static final Object DONO = new Object() { @Override public String toString() { return "torneio:espectador:camera"; } };
    static final int PRIO = 50;

    private static byte modo = 2;
    private static UUID alvo;
    private static UUID partida;
    private static DiretorTransmissao diretor;
    private static boolean dirigindo;
    /** Revisão do plano de SEGUIR: muda a cada troca de modo/alvo. */
    private static int planoSeguir = 1000;

    private static final List<double[]> MARCADORES = new ArrayList<>();
    private static final List<DiretorTransmissao.Evento> EVENTOS = new ArrayList<>();
    private static final Map<UUID, Integer> FERIDO = new HashMap<>();
    private static final Map<UUID, double[]> ANTES = new HashMap<>();
    private static final Map<UUID, Boolean> DE_PE = new HashMap<>();
    /**
     * Insertion order is kept, so cycling with + and − is stable between ticks. Values are {side,
     * standing 1/0}.
     */
    private static final Map<UUID, int[]> LUTADORES = new LinkedHashMap<>(); // [lado, de pé]

    // ===== gate =====
    /** Espectador (lado 0) de uma partida de torneio nas fases 1 a 5. */
    public static boolean ativa() {
        PartidaVista p = TorneioClienteEstado.partida();
        if (p == null || p.meuLado() != 0) return false;
        byte f = p.fase();
        return f == 1 || f == 2 || f == 3
                || f == 4 || f == 5;
    }

    // ===== superfície de controle (teclas) =====
    public static byte modo() { return modo; }

    public static void modo(byte novo) {
        if (novo != 0 && novo != 1 && novo != 2) return;
        if (novo == modo) return;
        modo = novo;
        // With no fighters known, alvo stays null and plano() returns no plan.
        if (modo == 1 && alvo == null) proximo(1);
        if (modo == 2) diretor = null; // o diretor é recriado no próximo tick
        // Any mode change gives the follow framing a new revision value.
        planoSeguir++; // revisão nova do plano
        PartidaVista p = TorneioClienteEstado.partida();
        // The new mode is reported as its decimal string, only while a match view exists.
        if (p != null) TorneioClienteEstado.enviar((byte) 13,
                p.torneioId(), Byte.toString(modo));
    }

    /** + : próximo lutador (assume SEGUIR). */
    public static void proximoAlvo() {
        proximo(1);
        // proximo() must run first: with no target, modo() would pick the first fighter itself and
        // the step would be applied twice.
        modo((byte) 1); // se já era SEGUIR, modo() é no-op
    }

    /** − : lutador anterior. */
    public static void alvoAnterior() {
        proximo(-1);
        modo((byte) 1);
    }

    // ===== estado pra UI =====
    public static UUID alvo() {
        if (modo == 1) return alvo;
        DiretorTransmissao d = diretor;
        return d == null || d.atual() == null || d.atual().alvos().isEmpty()
                ? null : d.atual().alvos().get(0);
    }

    public static String rotuloDoPlano() {
        if (modo == 0) return "torneio.cena.camera.livre";
        if (modo == 1) return "torneio.cena.camera.seguir";
        DiretorTransmissao d = diretor;
        if (d == null || d.atual() == null) return "torneio.cena.camera.aberto";
        return switch (d.atual().tipo()) {
            case ABERTO -> "torneio.cena.camera.aberto";
            case DUPLA -> "torneio.cena.camera.dupla";
            case CLOSE -> "torneio.cena.camera.close";
            case MARCADOR -> "torneio.cena.camera.marcador";
        };
    }

    // ===== alimentação =====
    static void intro(UUID partidaId, CompoundTag dados) {
        MARCADORES.clear();
        double[] cam = CenaNbt.vec(dados, "camera");
        if (cam != null) MARCADORES.add(cam);
        diretor = null; // a transmissão nasce na luta
    }

    static void carimbo(CompoundTag dados, long agoraMs) {
        // Only reasons 1 and 2 create an event, with the matching type. A winner of 0 means there
        // is no loser to target.
        byte motivo = dados.m_128445_("motivo");
        byte vencedor = dados.m_128445_("vencedor");
        int tipo = motivo == 1 ? 1
                : motivo == 2 ? 2 : -1;
        if (tipo < 0 || vencedor == 0) return;
        // Winner 1 means side b lost; any other non-zero winner means side a lost.
        String perdeu = vencedor == 1 ? "b" : "a";
        if (!dados.m_128425_(perdeu, 10)) return; // 10 = compound
        List<UUID> js = CenaNbt.uuids(dados.m_128469_(perdeu), "jog");
        if (!js.isEmpty()) // o PERDEDOR é o alvo do evento
            EVENTOS.add(new DiretorTransmissao.Evento(agoraMs, tipo, js.get(0), 1.0));
    }

    // ===== tick =====
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !ativa()) {
            soltar();
            return;
        }
        PartidaVista p = TorneioClienteEstado.partida();
        // partida starts null, so the first match seen also resets. p is non-null here because
        // ativa() passed.
        if (!p.partidaId().equals(partida)) { // partida nova: zera a transmissão
            partida = p.partidaId();
            diretor = null;
            alvo = null;
            FERIDO.clear();
            ANTES.clear();
            DE_PE.clear();
        }
        lutadores(p);
        long agora = System.currentTimeMillis();
        // posições atuais + eventos de dano/queda detectados neste tick
        Map<UUID, double[]> pos = new HashMap<>();
        for (var l : LUTADORES.entrySet()) {
            Player j = mc.f_91073_.m_46003_(l.getKey());
            if (j == null) continue;
            double[] agoraPos = {j.m_20185_(), j.m_20186_(), j.m_20189_()};
            pos.put(l.getKey(), agoraPos);
            int h = j.f_20916_;
            int hAntes = FERIDO.getOrDefault(l.getKey(), 0);
            double[] a = ANTES.get(l.getKey());
            // Force is the distance moved since the previous tick. On a first sighting it is 0,
            // and 0.3 is the floor.
            if (h > 0 && hAntes == 0) { // início de um dano: força pelo deslocamento desde o tick anterior
                double forca = a == null ? 0 : Math.sqrt(
                        Math.pow(agoraPos[0] - a[0], 2) + Math.pow(agoraPos[1] - a[1], 2) + Math.pow(agoraPos[2] - a[2], 2));
                EVENTOS.add(new DiretorTransmissao.Evento(agora, 0, l.getKey(), Math.max(forca, 0.3)));
            }
            // Stored after the check, so the next tick compares against this tick's values.
            FERIDO.put(l.getKey(), h);
            ANTES.put(l.getKey(), agoraPos);
            // lutador que passa de "de pé" para derrubado gera um evento de nocaute
            boolean dePe = l.getValue()[1] == 1;
            // put() returns the previous value. A fighter seen for the first time yields null and
            // never fires a knockout.
            Boolean antes = DE_PE.put(l.getKey(), dePe);
            if (antes != null && antes && !dePe)
                EVENTOS.add(new DiretorTransmissao.Evento(agora, 1, l.getKey(), 1.0));
        }
        if (modo == 2) {
            // Created lazily with the marker count. Nulling it elsewhere forces a fresh director
            // here.
            if (diretor == null) diretor = new DiretorTransmissao(MARCADORES.size());
            List<DiretorTransmissao.Lutador> ls = new ArrayList<>();
            for (var l : LUTADORES.entrySet())
                ls.add(new DiretorTransmissao.Lutador(l.getKey(), pos.get(l.getKey()),
                        l.getValue()[1] == 1, l.getValue()[0]));
            // The director gets an immutable copy, since EVENTOS is cleared right after.
            diretor.decidir(agora, ls, List.copyOf(EVENTOS));
        }
        // Events are dropped every tick, even outside broadcast mode. They never build up across
        // ticks.
        EVENTOS.clear();
        // If the target left the fighter list, indexOf gives −1 and proximo(1) lands on the first
        // fighter.
        if (modo == 1 && (alvo == null || !LUTADORES.containsKey(alvo))) proximo(1);
        boolean quer = modo != 0;
        // Registers the plan once and releases it only when going to free mode, not every tick.
        if (quer && !dirigindo) {
            FightCamera.directVisualOnly(DONO, PRIO, CameraEspectador::plano);
            dirigindo = true;
        } else if (!quer && dirigindo) {
            FightCamera.release(DONO);
            dirigindo = false;
        }
    }

    private static void lutadores(PartidaVista p) {
        LUTADORES.clear();
        // modo 2 ou partida com lista de lados: usa os lados; senão, os lados A e B
        if (p.modo() == 2 || !p.lados().isEmpty()) {
            // Sides are numbered from 1; 0 is the spectator side checked by ativa().
            for (int i = 0; i < p.lados().size(); i++) juntar(p.lados().get(i), i + 1);
        } else {
            juntar(p.a(), 1);
            juntar(p.b(), 2);
        }
    }

    private static void juntar(LadoVista l, int lado) {
        if (l == null) return;
        for (int i = 0; i < l.jogadores().size(); i++) {
            // A player with no entry in ativos counts as standing.
            boolean dePe = i >= l.ativos().size() || Boolean.TRUE.equals(l.ativos().get(i));
            LUTADORES.put(l.jogadores().get(i), new int[]{lado, dePe ? 1 : 0});
        }
    }

    private static void proximo(int passo) {
        List<UUID> ids = new ArrayList<>(LUTADORES.keySet());
        if (ids.isEmpty()) { alvo = null; return; }
        int i = alvo == null ? -1 : ids.indexOf(alvo);
        // floorMod wraps both ways. With 3 fighters, − from index 0 goes to index 2.
        alvo = ids.get(Math.floorMod(i + passo, ids.size()));
        planoSeguir++;
    }

    // ===== plano da câmera =====
    private static FightCamera.Plan plano(float agora, float parcial) {
        // FightCamera calls this between ticks, so the gate and mode are checked again here.
        if (!ativa() || modo == 0) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        Map<UUID, double[]> pos = new HashMap<>();
        Map<UUID, Float> yaws = new HashMap<>();
        for (UUID u : LUTADORES.keySet()) {
            Player j = mc.f_91073_.m_46003_(u);
            if (j == null) continue;
            // posição interpolada pelo partial tick, para a câmera acompanhar o frame
            Vec3 v = j.m_20318_(parcial);
            pos.put(u, new double[]{v.f_82479_, v.f_82480_, v.f_82481_});
            yaws.put(u, j.m_146908_());
        }
        if (pos.isEmpty()) return null;
        IntroPlanos.Plano p;
        if (modo == 1) {
            p = alvo == null ? null : EnquadramentoEspectador.seguir(pos.get(alvo),
                    yaws.getOrDefault(alvo, 0f), pos, planoSeguir);
        } else {
            // Falls back to 16:9 when the window height is 0.
            double aspecto = mc.m_91268_().m_85442_() > 0
                    ? (double) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : 16.0 / 9.0;
            IntroPlanos.Lente lente = new IntroPlanos.Lente(mc.f_91066_.m_231837_().m_231551_(),
                    mc.f_91066_.m_231925_().m_231551_(), aspecto);
            p = EnquadramentoEspectador.transmissao(diretor == null ? null : diretor.atual(),
                    pos, MARCADORES, lente);
        }
        if (p == null) return null;
        return new FightCamera.Plan(new Vec3(p.olho()[0], p.olho()[1], p.olho()[2]),
                new Vec3(p.foco()[0], p.foco()[1], p.foco()[2]), (float) p.fov(), p.plano(), 1f, 0f);
    }

    // ===== ciclo de vida =====
    private static void soltar() {
        if (dirigindo) {
            // Release failures are ignored so the state below is still reset.
            try { FightCamera.release(DONO); } catch (RuntimeException | LinkageError ignored) {}
            dirigindo = false;
        }
        // The reset runs once; later calls leave everything untouched until a new match is seen.
        if (partida != null) {
            partida = null;
            diretor = null;
            alvo = null;
            LUTADORES.clear();
            FERIDO.clear();
            ANTES.clear();
            DE_PE.clear();
            EVENTOS.clear();
        }
    }

    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        soltar();
        // Markers and mode survive soltar() between matches and are reset only on logout.
        MARCADORES.clear();
        modo = 2;
    }
}
