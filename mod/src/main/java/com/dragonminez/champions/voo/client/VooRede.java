package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.voo.VooDash;
import com.dragonminez.champions.voo.VooDashConfig;
import com.dragonminez.champions.voo.VooEvento;
import com.dragonminez.champions.voo.VooRegras;
import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.champions.voo.network.VooS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A ponte de rede do voo no cliente. Manda ao servidor o que a física local produziu
 * (boost, hiper, ascensão, acrobacias, floreios, paredes, quicadas e o estado vivo) e
 * entrega a quem se registrou em {@link #ouvir} o que chega dos outros jogadores.
 * Estado remoto sem pacote novo por {@link #STALE} ticks é descartado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooRede {

    /**
     * Static-only class; never instantiated.
     */
    private VooRede() {
    }

    /**
     * O que a ponte entrega a quem pediu para ouvir. Os métodos com corpo padrão podem ser
     * ignorados por quem não precisa deles.
     */
    public interface Ouvinte {
        /**
         * boost and evento have no default body, so every listener must implement them.
         */
        void boost(int entidade, int fase, int motivo, Vec3 dir);

        /** Um evento de outro jogador, já remontado do pacote. */
        void evento(int entidade, VooEvento evento, float forca, Vec3 dir);

        /** O estado vivo (bank e bandeiras) de um jogador que não é o local. */
        default void estado(int entidade, float bank, int flags) {
        }

        /** Um momento (acrobacia, floreio, parede, quicada, ascensão) de outro jogador. */
        default void momento(int entidade, VooFisica.Evento e) {
        }

        /** A resposta do servidor ao pedido de ascensão do jogador local. */
        default void ascensao(boolean aceita, int motivo) {
        }

        /** A resposta do servidor ao pedido de hiper do jogador local. */
        default void hiper(int resultado, int motivo) {
        }

        /** Um dash de outro jogador. */
        default void dash(int entidade, int lado, int nivel, int modo, double[] dir, double[] ponto) {
        }

        /** A resposta do servidor ao dash do jogador local. */
        default void dashResposta(int resultado, int motivo) {
        }
    }

    public static void enviar(List<VooFisica.Rede> rede, List<VooFisica.Evento> eventos) {
        if (rede != null) {
            for (VooFisica.Rede r : rede) {
                if (r == null) continue;
                switch (r) {
                    case BOOST_LIGA -> boost(true);
                    case BOOST_DESLIGA -> boost(false);
                    case HIPER_LIGA -> hiper(true);
                    case HIPER_DESLIGA -> hiper(false);
                    // O lado, o chão e a herança saem do evento de preparo do mesmo frame, se houver.
                    case ASCENSAO -> {
                        // Without a preparo event in the frame, the request goes out as side +1,
                        // not from the ground, with no inherited acro.
                        VooFisica.Evento prep = preparo(eventos);
                        if (prep != null)
                            ascensao(prep.lado(), prep.chao(), prep.herda());
                        else
                            ascensao(+1, false, null);
                    }
                    default -> {
                    }
                }
            }
        }
        // Moments go out after the Rede commands of the same frame.
        if (eventos != null)
            for (VooFisica.Evento e : eventos)
                if (e != null) momento(e);
    }

    /**
     * Repassa um evento da física local pelo canal que cabe ao seu tipo.
     *
     * @return {@code false} se o tipo não é repassável ou não saiu pacote
     */
    public static boolean momento(VooFisica.Evento e) {
        // A switch on a null String throws, so a null type is rejected here.
        if (e == null || e.tipo() == null) return false;
        return switch (e.tipo()) {
            case "ACRO" -> acro(e.acro(), e.lado(), e.rumo());
            case "PAREDE" -> parede(e.modo(), e.forca(), e.normal(), e.ponto());
            // A null water flag counts as false.
            case "QUICA" -> quica(e.forca(), e.ponto(), Boolean.TRUE.equals(e.agua()));
            case "FLOREIO" -> floreio(e.floreio(), e.lado());
            case "BARREIRA", "FREIO", "GIRO_E", "GIRO_D", "DECOLAGEM", "POUSO", "SEM_KI", "HIPER" ->
                    evento(VooEvento.valueOf(e.tipo()), forca01(e.forca()), vec(e.dir()));
            default -> false;
        };
    }

    /** O último evento de preparo da ascensão na lista, ou {@code null}. */
    private static VooFisica.Evento preparo(List<VooFisica.Evento> eventos) {
        VooFisica.Evento achado = null;
        if (eventos != null)
            for (VooFisica.Evento e : eventos)
                if (e != null && "ASCENSAO_PREPARO".equals(e.tipo()))
                    achado = e;
        return achado;
    }

    /**
     * Pede o boost. Um pedido igual ao anterior não é reenviado.
     *
     * @return {@code false} se não saiu pacote
     */
    public static boolean boost(boolean ligar) {
        // pedido changes only when a packet actually leaves. While disconnected, the old value
        // stays, and the same request is tried again later.
        if (ligar == pedido || !conectado()) return false;
        pedido = ligar;
        NetworkHandler.sendToServer(VooC2S.boost(ligar));
        return true;
    }

    /**
     * Pede a ascensão, com o lado, se parte do chão e a acrobacia herdada.
     *
     * @return {@code false} se não saiu pacote
     */
    public static boolean ascensao(int lado, boolean chao, VooAcro.Herda herda) {
        if (!conectado()) return false;
        NetworkHandler.sendToServer(VooC2S.ascensao(lado, chao, herdaParaRede(herda)));
        return true;
    }

    /**
     * Pede ou corta o hiper. Um pedido igual ao anterior não é reenviado.
     *
     * @return {@code false} se não saiu pacote
     */
    public static boolean hiper(boolean pedir) {
        if (pedir == pedidoHiper || !conectado()) return false;
        pedidoHiper = pedir;
        NetworkHandler.sendToServer(VooC2S.hiper(pedir));
        return true;
    }

    /**
     * Repassa um evento do cliente ao servidor.
     *
     * @return {@code false} se o evento é do servidor, a rede não está de pé, ou o canal segurou
     */
    public static boolean evento(VooEvento e, float forca01, Vec3 dir) {
        // Events the server owns are never relayed from here.
        if (e == null || e.doServidor() || !conectado()) return false;
        if (!canal(VooRegras.canalDoEvento(e))) return false;
        Vec3 d = dir == null ? Vec3.f_82478_ : dir;
        NetworkHandler.sendToServer(VooC2S.evento(e, forca01, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_));
        return true;
    }

    /**
     * Repassa uma acrobacia desta máquina.
     *
     * @param tipo nome da acrobacia
     * @param lado ±1
     * @param rumo rumo da acrobacia ou {@code null} (sai vetor zero)
     * @return {@code false} se não saiu (tipo não repassável, lado inválido, rede morta, canal)
     */
    public static boolean acro(String tipo, int lado, double[] rumo) {
        int id = VooRegras.acroId(tipo);
        // Connection is checked before canal(), so a send that cannot leave does not start the
        // ACRO interval.
        if (!VooRegras.acroRepassavel(id) || !VooRegras.ladoValido(lado) || !conectado()) return false;
        if (!canal(VooRegras.Canal.ACRO)) return false;
        // Null or short arrays are sent as zeros.
        double[] r = rumo != null && rumo.length >= 3 ? rumo : new double[3];
        NetworkHandler.sendToServer(VooC2S.acro(id, lado, (float) r[0], (float) r[1], (float) r[2]));
        return true;
    }

    /**
     * Repassa um floreio desta máquina. Fora o canal da BROCA, todos passam também pelo
     * orçamento comum de floreios.
     */
    public static boolean floreio(String tipo, int lado) {
        int id = VooRegras.acroId(tipo);
        VooRegras.Canal c = VooRegras.canalDoFloreio(id);
        if (c == null || !VooRegras.floreioRepassavel(id, lado) || !conectado()) return false;
        boolean broca = c == VooRegras.Canal.BROCA;
        // Order matters: canal() records the send time as a side effect. The shared budget is
        // checked first so that a spent budget does not also use up the channel's interval.
        if (!broca && !FLOREIOS.cabe(tick)) return false;          // orçamento esgotado
        if (!canal(c)) return false;                                // segurado pelo canal
        // Budget is recorded only after both checks pass, so a floreio held by its channel costs
        // nothing from the budget.
        if (!broca) FLOREIOS.anotar(tick);                          // só o que saiu gasta orçamento
        NetworkHandler.sendToServer(VooC2S.floreio(id, lado));
        return true;
    }

    /**
     * Repassa um batido de parede desta máquina.
     *
     * @param modo   nome do modo de parede
     * @param forca  magnitude, limitada a 0..1 ao enviar
     * @param normal normal da parede ou {@code null}
     * @param ponto  ponto do batido ou {@code null} (usa a posição do jogador)
     */
    public static boolean parede(String modo, double forca, double[] normal, double[] ponto) {
        int m = VooRegras.modoParedeId(modo);
        VooRegras.Canal c = VooRegras.canalDaParede(m);
        if (c == null || !conectado()) return false;
        if (!canal(c)) return false;
        double[] n = normal != null && normal.length >= 3 ? normal : new double[3];
        double[] p = pontoOuCorpo(ponto);
        NetworkHandler.sendToServer(VooC2S.parede(m, forca01(forca),
                (float) n[0], (float) n[1], (float) n[2], p[0], p[1], p[2]));
        return true;
    }

    /**
     * Repassa uma quicada desta máquina.
     *
     * @param forca magnitude, limitada a 0..1 ao enviar
     * @param ponto ponto da quicada ou {@code null} (usa a posição do jogador)
     * @param agua  se quicou na água
     */
    public static boolean quica(double forca, double[] ponto, boolean agua) {
        // Short-circuit keeps canal() from marking the QUICA channel as used while disconnected.
        if (!conectado() || !canal(VooRegras.Canal.QUICA)) return false;
        double[] p = pontoOuCorpo(ponto);
        NetworkHandler.sendToServer(VooC2S.quica(forca01(forca), agua, p[0], p[1], p[2]));
        return true;
    }

    /**
     * Manda o estado vivo desta máquina, quando {@link VooRegras#deveMandarEstado} deixar.
     *
     * @param bankGraus bank atual (graus)
     * @param flags     bandeiras do estado
     * @return {@code false} se não saiu pacote
     */
    public static boolean estado(float bankGraus, int flags) {
        if (!conectado()) return false;
        int bank = VooRegras.bankParaByte(bankGraus);
        // Only the low eight bits of the flags travel.
        int f = flags & 0xFF;
        // Comparison uses the byte form of the bank, the same value that goes on the wire. The
        // last sent values change only when a packet leaves.
        if (!VooRegras.deveMandarEstado(bank, f, bankEnviado, flagsEnviadas, tick - tickEstado))
            return false;
        bankEnviado = bank;
        flagsEnviadas = f;
        tickEstado = tick;
        NetworkHandler.sendToServer(VooC2S.estado(bank, f));
        return true;
    }

    /** Limita a frequência por canal: passa só se o intervalo do canal já correu desde o último envio. */
    private static boolean canal(VooRegras.Canal c) {
        // Passing stamps the channel with the current tick, so each channel lets at most one send
        // through per interval.
        if (VooRegras.ticksDesde(tick, TICK_CANAL[c.ordinal()]) < c.intervalo) return false;
        TICK_CANAL[c.ordinal()] = tick;
        return true;
    }

    // --- o que chega ---

    /** Recebe um pacote do servidor, identificando o jogador local pela entidade do cliente. */
    public static void receber(VooS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is no own id to compare with, so the packet is dropped.
        if (msg == null || mc == null || mc.f_91074_ == null) return;
        receber(msg, mc.f_91074_.m_19879_());
    }

    /**
     * Trata um pacote conforme o tipo. Os eventos do próprio jogador já aconteceram nesta
     * máquina e não são entregues de novo; dele só contam as respostas.
     */
    static void receber(VooS2C msg, int idProprio) {
        int id = msg.entidade();
        boolean proprio = id == idProprio;
        switch (msg.tipo()) {
            case 0 -> {
                // sb reads a signed byte and ub an unsigned one.
                int fase = msg.sb(0);
                int motivo = msg.sb(1);
                Vec3 dir = dir(msg.f(0), msg.f(1), msg.f(2));
                // Own boost reply is kept as the last response. Another player's reply updates
                // their remote state. The listener is told in both cases.
                if (proprio)
                    ultimaResposta = new Resposta(fase, motivo, tick);
                else
                    boostRemoto(id, fase);
                avisar(o -> o.boost(id, fase, motivo, dir));
            }
            case 1 -> {
                VooEvento e = VooEvento.of(msg.ub(0));
                // Own events already ran on this machine.
                if (e == null || proprio) return;
                float forca = VooRegras.forcaDeByte((byte) msg.sb(1));
                Vec3 dir = dir(msg.f(0), msg.f(1), msg.f(2));
                avisar(o -> o.evento(id, e, forca, dir));
            }
            case 2 -> {
                if (proprio) return;
                // Bank is kept as the raw signed byte value from the packet.
                float bank = msg.sb(0);
                int flags = msg.ub(1) & 0xFF;
                Remoto r = REMOTOS.get(id);
                // Phase is kept from the previous state, because only boost packets (type 0) carry
                // it. The receive tick is refreshed.
                guardar(id, new Remoto(bank, flags, r == null ? 0 : r.fase(), tick));
                avisar(o -> o.estado(id, bank, flags));
            }
            case 3 -> ascensaoRecebida(id, proprio, msg);
            case 4 -> {
                String tipo = VooRegras.acroNome(msg.ub(0));
                int lado = msg.sb(1);
                // Floreios e acrobacias chegam no mesmo pacote.
                if (VooRegras.ehFloreio(msg.ub(0))) {
                    if (proprio || !VooRegras.floreioRepassavel(msg.ub(0), lado)) return;
                    VooFisica.Evento f = VooFisica.Evento.deFloreio(tipo, lado);
                    avisar(o -> o.momento(id, f));
                } else {
                    if (proprio || !VooRegras.acroRepassavel(msg.ub(0)) || !VooRegras.ladoValido(lado)) return;
                    // An exactly zero direction becomes a null rumo.
                    double[] rumo = vetorOuNull(msg.f(0), msg.f(1), msg.f(2));
                    VooFisica.Evento e = VooFisica.Evento.acrobacia(tipo, lado, rumo);
                    avisar(o -> o.momento(id, e));
                }
            }
            case 5 -> {
                String modo = VooRegras.modoParedeNome(msg.ub(0));
                if (proprio || modo == null) return;
                VooFisica.Evento e = VooFisica.Evento.parede(modo,
                        VooRegras.forcaDeByte((byte) msg.sb(1)), vetor(msg.f(0), msg.f(1), msg.f(2)),
                        new double[]{msg.d(0), msg.d(1), msg.d(2)});
                avisar(o -> o.momento(id, e));
            }
            case 6 -> {
                if (proprio) return;
                VooFisica.Evento e = VooFisica.Evento.quica(
                        VooRegras.forcaDeByte((byte) msg.sb(0)),
                        new double[]{msg.d(0), msg.d(1), msg.d(2)}, msg.ub(1) != 0);
                avisar(o -> o.momento(id, e));
            }
            case 7 -> {
                int resultado = msg.ub(0);
                int motivo = msg.ub(1);
                if (proprio) {
                    ultimaRespostaHiper = new RespostaHiper(resultado, motivo, tick);
                    avisar(o -> o.hiper(resultado, motivo));
                } else if (resultado == 1) {
                    // Hiper aceito de outro jogador: entrega o preparo.
                    avisar(o -> o.evento(id, VooEvento.HIPER_PREPARO, 1f, Vec3.f_82478_));
                }
            }
            case 8 -> {
                int lado = msg.ub(0);
                int nivel = msg.ub(1);
                int modo = msg.ub(2);
                // Levels above 3 and invalid sides are dropped. The mode passes unchecked.
                if (proprio || !VooDash.ladoValido(lado) || nivel > 3) return;
                double[] d = vetor(msg.f(0), msg.f(1), msg.f(2));
                double[] p = {msg.d(0), msg.d(1), msg.d(2)};
                avisar(o -> o.dash(id, lado, nivel, modo, d, p));
            }
            case 9 -> {
                if (!proprio) return;
                int resultado = msg.ub(0);
                int motivo = msg.ub(1);
                ultimaRespostaDash = new RespostaDash(resultado, motivo, tick);
                avisar(o -> o.dashResposta(resultado, motivo));
            }
            // Dash config applies whatever the entity id.
            case 10 -> configDash = ConfigDash.de(msg.ub(0), msg.f(0), msg.f(1), msg.f(2));
            default -> {
            }
        }
    }

    /**
     * Resposta de ascensão. Para o jogador local guarda a resposta e avisa; de outro jogador,
     * só se aceita, entrega o preparo agora e agenda a ascensão para depois do coil.
     */
    private static void ascensaoRecebida(int id, boolean proprio, VooS2C msg) {
        boolean aceita = msg.ub(0) == 1;
        if (proprio) {
            int motivo = msg.ub(1);
            ultimaAscensao = new RespostaAscensao(aceita, motivo, tick);
            avisar(o -> o.ascensao(aceita, motivo));
            return;
        }
        if (!aceita) return;
        int lado = VooRegras.ladoAscensao(msg.sb(2));
        // Only bit 0 of that byte says "from the ground".
        boolean chao = (msg.ub(3) & 1) != 0;
        VooAcro.Herda herda = herdaDaRede(msg.herda());
        double[] onde = {msg.d(0), msg.d(1), msg.d(2)};
        VooFisica.Evento preparo = new VooFisica.Evento("ASCENSAO_PREPARO", null,
                Double.NaN, null, null, lado, chao, null, null, onde, herda, null);
        avisar(o -> o.momento(id, preparo));
        VooAcro.Def def = VooAcro.def("ascensao");
        int coil = def == null ? 3 : def.coil();
        // At most one ascension is pending per player. A newer accepted one replaces the older.
        AGENDA.removeIf(a -> a.entidade() == id);
        // Due tick is now + coil + 1. With no "ascensao" definition, coil is 3, so a preparo
        // received at tick 100 gets its ASCENSAO delivered when the clock reaches 104.
        AGENDA.add(new Agendado(tick + coil + 1L, id,
                new VooFisica.Evento("ASCENSAO", new double[]{0, 1, 0}, 1.0, null,
                        null, lado, chao, null, null,
                        onde.clone(), herda, null)));
    }

    /** Atualiza a fase do boost de outro jogador; fora do boost, limpa as bandeiras 0x83. */
    private static void boostRemoto(int id, int fase) {
        Remoto r = REMOTOS.get(id);
        float bank = r == null ? 0f : r.bank();
        int flags = r == null ? 0 : r.flags();
        // Outside boost phases 1 and 2, bits 0x80, 0x02 and 0x01 are cleared. Clearing 0x80 turns
        // hiperRemoto off.
        if (fase != 1 && fase != 2) flags &= ~0x83;
        guardar(id, new Remoto(bank, flags, fase, tick));
    }

    /** Guarda o estado remoto; um estado sem boost, sem bandeiras e quase sem bank é removido. */
    private static void guardar(int id, Remoto r) {
        // An entry with nothing to show is removed rather than stored. The getters then fall back
        // to 0, so the map holds only players with live state.
        if (!r.boost() && r.flags() == 0 && Math.abs(r.bank()) < 0.5f)
            REMOTOS.remove(id);
        else
            REMOTOS.put(id, r);
    }

    private static void avisar(Consumer<Ouvinte> entrega) {
        // The volatile field is read once. A concurrent ouvir(null) then cannot clear it between
        // the null check and the call.
        Ouvinte o = ouvinte;
        if (o == null) return;
        try {
            entrega.accept(o);
        } catch (RuntimeException e) {
            // Um ouvinte com defeito não derruba a rede: registra só a primeira falha.
            if (!avisouErro) {
                avisouErro = true;
                LogUtil.error(Env.CLIENT, "entregas-voo: o ouvinte do voo falhou: {}", e.toString());
            }
        }
    }

    // --- a guarda ---

    /** Troca o ouvinte da rede. {@code null} desliga as entregas. */
    public static void ouvir(Ouvinte o) {
        ouvinte = o;
        // A new listener gets its own first failure logged.
        avisouErro = false;
    }

    /** O estado remoto de um jogador, ou {@code null} se não há ou se está velho demais. */
    public static Remoto remoto(int entidade) {
        Remoto r = REMOTOS.get(entidade);
        // Age is checked again on read, so the answer does not depend on the sweep in avancar().
        return r == null || tick - r.tickRecebido() > STALE ? null : r;
    }

    /** Se o jogador remoto está com o boost ligado. */
    public static boolean boostRemoto(int entidade) {
        Remoto r = remoto(entidade);
        return r != null && r.boost();
    }

    /** O bank do jogador remoto, ou 0 se não há estado. */
    public static float bankRemoto(int entidade) {
        Remoto r = remoto(entidade);
        return r == null ? 0f : r.bank();
    }

    /** As bandeiras do jogador remoto, ou 0 se não há estado. */
    public static int flagsRemoto(int entidade) {
        Remoto r = remoto(entidade);
        return r == null ? 0 : r.flags();
    }

    /** Se o jogador remoto está em hiper, com boost ligado ou a bandeira 1. */
    public static boolean hiperRemoto(int entidade) {
        Remoto r = remoto(entidade);
        // Hiper counts only with flag 128 plus either a boost phase or flag 1.
        return r != null && r.hiper() && (r.boost() || r.tem(1));
    }

    public static RespostaHiper ultimaRespostaHiper() {
        return ultimaRespostaHiper;
    }

    /** Se o jogador local pediu o hiper. */
    public static boolean pedindoHiper() {
        return pedidoHiper;
    }

    public static RespostaDash ultimaRespostaDash() {
        return ultimaRespostaDash;
    }

    /** A configuração do dash recebida do servidor; {@link ConfigDash#PADRAO} até a primeira. */
    public static ConfigDash configDash() {
        return configDash;
    }

    /** A última resposta sobre o boost, ou {@code null} se ainda não houve. */
    public static Resposta ultimaResposta() {
        return ultimaResposta;
    }

    /** A última resposta sobre a ascensão, ou {@code null} se ainda não houve. */
    public static RespostaAscensao ultimaAscensao() {
        return ultimaAscensao;
    }

    /** Se o jogador local pediu o boost. */
    public static boolean pedindoBoost() {
        return pedido;
    }

    /** O boost foi pedido e a última resposta do servidor o deu como ligado. */
    public static boolean boostConfirmado() {
        Resposta r = ultimaResposta;
        // Needs both the local request and a reply with phase 1 or 2.
        return pedido && r != null && r.ligado();
    }

    /** O relógio da ponte, em ticks do cliente. */
    public static long tick() {
        return tick;
    }

    /** Zera todo o estado da ponte. */
    public static void limpar() {
        REMOTOS.clear();
        AGENDA.clear();
        tick = 0;
        ultimaResposta = null;
        ultimaAscensao = null;
        ultimaRespostaHiper = null;
        ultimaRespostaDash = null;
        configDash = ConfigDash.PADRAO;
        pedidoHiper = false;
        pedido = false;
        // Starting a channel a quarter of Long.MIN_VALUE back makes the first send on each channel
        // pass the interval check. It is also far enough from the limit that subtracting it from
        // the tick cannot overflow a long.
        Arrays.fill(TICK_CANAL, Long.MIN_VALUE / 4);
        FLOREIOS.limpar();
        tickEstado = Long.MIN_VALUE / 4;
        flagsEnviadas = 0;
        bankEnviado = 0;
    }

    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances, so the clock moves once per client tick. It does not move
        // while there is no local player.
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91074_ == null) return;
        avancar();
    }

    /** Avança o relógio, descarta estados remotos velhos e entrega os eventos agendados que venceram. */
    static void avancar() {
        tick += 1L;

        // STALE is 40 client ticks, about two seconds at the usual 20 ticks per second.
        REMOTOS.values().removeIf(r -> tick - r.tickRecebido() > STALE);

        if (!AGENDA.isEmpty()) {
            // Due items are collected and removed first and delivered after the loop. The AGENDA
            // is never changed under its iterator, even if a delivery leads to new scheduling.
            List<Agendado> prontos = new ArrayList<>();
            Iterator<Agendado> it = AGENDA.iterator();
            while (it.hasNext()) {
                Agendado a = it.next();
                if (tick >= a.tick()) {
                    prontos.add(a);
                    it.remove();
                }
            }
            for (Agendado a : prontos) avisar(o -> o.momento(a.entidade(), a.evento()));
        }
    }

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    /** A entidade do jogador local foi recriada: descarta o que era do corpo anterior. */
    @SubscribeEvent
    public static void aoTrocarDeCorpo(ClientPlayerNetworkEvent.Clone event) {
        // Unlike limpar(), this keeps the clock, channel times, floreio budget and dash config.
        // Only per-body requests, replies and remote state are dropped.
        REMOTOS.clear();
        AGENDA.clear();
        ultimaResposta = null;
        ultimaAscensao = null;
        ultimaRespostaHiper = null;
        ultimaRespostaDash = null;
        pedidoHiper = false;
        pedido = false;
        flagsEnviadas = 0;
        bankEnviado = 0;
        tickEstado = Long.MIN_VALUE / 4;
    }

    private static boolean conectado() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91074_ != null && mc.m_91403_() != null;
    }

    /** Limita a força a 0..1; NaN vira 1. */
    static float forca01(double forca) {
        // Example: 1.7 becomes 1, -0.2 becomes 0, and NaN becomes 1.
        return Double.isNaN(forca) ? 1.0F : (float) Math.max(0.0, Math.min(1.0, forca));
    }

    /** O ponto dado, ou a posição do jogador local, ou a origem. */
    private static double[] pontoOuCorpo(double[] ponto) {
        // Arrays shorter than three fall back as well.
        if (ponto != null && ponto.length >= 3) return ponto;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null)
            return new double[]{mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_()};
        return new double[3];
    }

    static VooRegras.Herda herdaParaRede(VooAcro.Herda h) {
        // Acro name goes as its id on the wire. herdaDaRede maps it back to the name.
        return h == null ? null : VooRegras.Herda.de(VooRegras.acroId(h.tipo()), h.lado(), h.dur(), h.t0());
    }

    static VooAcro.Herda herdaDaRede(VooRegras.Herda h) {
        return h == null ? null : new VooAcro.Herda(VooRegras.acroNome(h.tipo()), h.lado(), h.dur(), h.t0());
    }

    private static Vec3 vec(double[] d) {
        return d != null && d.length >= 3 ? new Vec3(d[0], d[1], d[2]) : Vec3.f_82478_;
    }

    private static Vec3 dir(float x, float y, float z) {
        float[] d = VooRegras.direcao(x, y, z);
        return new Vec3(d[0], d[1], d[2]);
    }

    private static double[] vetor(float x, float y, float z) {
        float[] d = VooRegras.direcao(x, y, z);
        return new double[]{d[0], d[1], d[2]};
    }

    /** Como {@link #vetor}, mas {@code null} para o vetor zero. */
    private static double[] vetorOuNull(float x, float y, float z) {
        double[] v = vetor(x, y, z);
        return v[0] == 0.0 && v[1] == 0.0 && v[2] == 0.0 ? null : v;
    }

    /** Ticks sem pacote novo após os quais um estado remoto é descartado. */
    private static final int STALE = 40;

    /** Um momento de outro jogador a entregar no tick indicado. */
    private record Agendado(long tick, int entidade, VooFisica.Evento evento) {
    }

    private static final Map<Integer, Remoto> REMOTOS = new HashMap<>();
    private static final List<Agendado> AGENDA = new ArrayList<>();

    private static volatile Ouvinte ouvinte;

    /** O tick do último envio de cada canal. */
    private static final long[] TICK_CANAL = novoCanais();

    private static long tick;

    private static Resposta ultimaResposta;

    private static RespostaAscensao ultimaAscensao;

    private static RespostaHiper ultimaRespostaHiper;

    private static RespostaDash ultimaRespostaDash;

    /**
     * Written on receipt and read through configDash(), so the field is volatile.
     */
    private static volatile ConfigDash configDash = ConfigDash.PADRAO;

    /** Se o boost foi pedido. */
    private static boolean pedido;

    /** Se o hiper foi pedido. */
    private static boolean pedidoHiper;

    private static final VooRegras.Orcamento FLOREIOS = new VooRegras.Orcamento();

    private static boolean avisouErro;

    /** O último estado mandado: a base para decidir se o próximo sai. */
    private static long tickEstado = Long.MIN_VALUE / 4;

    private static int bankEnviado;

    private static int flagsEnviadas;

    private static long[] novoCanais() {
        long[] c = new long[VooRegras.Canal.values().length];
        Arrays.fill(c, Long.MIN_VALUE / 4);
        return c;
    }

    public record RespostaAscensao(boolean aceita, int motivo, long tick) {
    }

    public record RespostaHiper(int resultado, int motivo, long tick) {

        /** O resultado no formato da física, ou {@code null} se não é negado nem cortado. */
        public String paraFisica() {
            // 0 maps to "negado", 2 to "cortado", and any other result to null.
            return resultado == 0 ? "negado"
                    : resultado == 2 ? "cortado" : null;
        }
    }

    /** O estado vivo de outro jogador. */
    public record Remoto(float bank, int flags, int fase, long tickRecebido) {

        public boolean boost() {
            // Phases 1 and 2 count as boost on.
            return fase == 1 || fase == 2;
        }

        public boolean tem(int flag) {
            return (flags & flag) != 0;
        }

        public boolean hiper() {
            return tem(128);
        }
    }

    /** A resposta do servidor ao boost do jogador local. */
    public record Resposta(int fase, int motivo, long tick) {

        public boolean ligado() {
            return fase == 1 || fase == 2;
        }
    }

    /** A configuração do dash vinda do servidor, normalizada. */
    public record ConfigDash(boolean ligado, double kiPct, double forcaCombate, double escalaBusca) {

        /** A configuração usada até o servidor mandar a sua. */
        public static final ConfigDash PADRAO = new ConfigDash(true, 0.12, 1.35, 1.0);

        public static ConfigDash de(int bits, float ki, float forca, float escala) {
            VooDashConfig.Valores v = new VooDashConfig.Valores();
            v.dashEnabled = (bits & 1) != 0;
            v.dashKiCostPct = decimal(ki);
            v.combatDashForce = decimal(forca);
            v.searchDashDistanceScale = decimal(escala);
            v.normalizado();
            return new ConfigDash(v.dashEnabled, v.dashKiCostPct, v.combatDashForce, v.searchDashDistanceScale);
        }

        /** Arredonda o float da rede a seis casas; não finito vira NaN. */
        private static double decimal(float f) {
            // Rounds to six places, e.g. 0.12f (0.11999999731…) becomes 0.12. NaN and infinities
            // reach normalizado() as NaN.
            return Float.isFinite(f) ? Math.round(f * 1_000_000d) / 1_000_000d : Double.NaN;
        }
    }

    public record RespostaDash(int resultado, int motivo, long tick) {
        public String paraFisica() {
            // Every result other than 1 reads as "negado".
            return resultado == 1 ? "aceito" : "negado";
        }
    }
}
