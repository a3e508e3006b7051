package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.conversa.cliente.ConversaExtras;
import com.dragonminez.champions.conversa.cliente.ConversaModelo;
import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.diarias.cliente.DiariasTela;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.rewards.client.RewardChoiceClient;
import com.dragonminez.champions.tutorial.JornadaDados;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.MenuNavegacao;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ouve o sinal de conversa do roteiro e decide o que o jogador vê.
 *
 * <p>Dois caminhos. {@code curta} é uma fala de uma linha enfileirada nas falas. {@code abrir} é a tela de conversa de
 * verdade, que espera na fila até o jogador estar livre.</p>
 *
 * <p>A regra da fila: com quatro na fila a mais antiga cai, e qualquer uma morre em cinco minutos esperando. A mesma
 * conversa chegando de novo substitui o pedido anterior.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class JornadaConversas {

    /** Cinco minutos e a mensagem está velha demais para voltar. */
    static final long VELHO = 5L * 60L * 1_000_000_000L;

    /** Três segundos sem dano antes de abrir uma conversa. */
    static final long CALMA = 3L * 1_000_000_000L;

    /** Com quatro na fila, a mais antiga cai. */
    static final int MAX_FILA = 4;

    private JornadaConversas() {
    }

    public static void doServidor(String payload, String args) {
        String[] partes = separar(payload);
        // partes[1] is "rever" for a replay and "" otherwise.
        boolean rever = !partes[1].isEmpty();
        Object[] a = argumentos(args);
        JornadaDados dados = JornadaRoteiroCliente.dados();
        Rumo rumo = rumo(dados, partes[0], rever, JornadaFalasOpcoes.ativa(), JornadaFalasOpcoes.curta());
        if (rumo == Rumo.CURTA) {
            // The get cannot return null here, because rumo only answers CURTA when the
            // conversation exists.
            JornadaFalas.enfileirar(dados.conversas.get(partes[0]).curta(), a);
            return;
        }
        if (rumo != Rumo.ABRIR) return;
        // A mesma conversa chegando de novo substitui o pedido antigo.
        FILA.removeIf(p -> p.id().equals(partes[0]));
        // Evicting first keeps the queue at MAX_FILA entries or fewer after the add.
        if (FILA.size() >= MAX_FILA) FILA.pollFirst();
        FILA.addLast(new Pedido(partes[0], a, rever, System.nanoTime()));
    }

    public static boolean ocupada() {
        // This is true while anything is queued, even a request that will later expire or route to
        // nothing.
        return !FILA.isEmpty() || aberta();
    }

    static boolean aberta() {
        try {
            return ConversaTela.comRoteiro(Minecraft.m_91087_().f_91080_);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * O jogador pode escutar: sem tela aberta, com o HUD visível, sem dano recente, sem outra superfície por cima e sem
     * cena ou cartão em andamento.
     */
    static boolean livre(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return false;
        // This counts from the last tick on which the damage field was positive (see tick).
        if (System.nanoTime() - ultimoDano < CALMA) return false;
        try {
            if (TabListGate.hidesHud()) return false;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return false;
            // A tela de boas-vindas é uma superfície própria: a conversa não entra por cima dela.
            if (EntradaClient.boasVindasNaTela()) return false;
        } catch (RuntimeException | LinkageError ignored) {
            // Sem essas travas, valem as demais.
        }
        return !JornadaCenas.ocupada() && !JornadaCartoes.ocupado();
    }

    /** A cada tick: anota o último dano, descarta pedidos velhos e entrega o primeiro quando o jogador está livre. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        long agora = System.nanoTime();
        if (mc.f_91074_.f_20916_ > 0) ultimoDano = agora;
        if (FILA.isEmpty()) return;
        // Expiry runs before the free check, so requests age out even while the player is busy. A
        // request created at t is dropped after t + 300 s.
        FILA.removeIf(p -> agora - p.criado() > VELHO);
        if (FILA.isEmpty() || !livre(mc)) return;
        // At most one request is delivered per tick. Once the screen opens, livre stays false
        // until it closes.
        Pedido pedido = FILA.pollFirst();
        JornadaDados dados = JornadaRoteiroCliente.dados();
        // The route is recomputed at delivery, so option changes made while the request waited do
        // apply. A NADA result drops the request silently.
        Rumo rumo = rumo(dados, pedido.id(), pedido.rever(), JornadaFalasOpcoes.ativa(), JornadaFalasOpcoes.curta());
        if (rumo == Rumo.CURTA) {
            JornadaFalas.enfileirar(dados.conversas.get(pedido.id()).curta(), pedido.args());
        } else if (rumo == Rumo.ABRIR) {
            abrir(mc, dados, pedido);
        }
    }

    /** Abre a tela de conversa do pedido. */
    private static void abrir(Minecraft mc, JornadaDados dados, Pedido pedido) {
        String lingua = JornadaRoteiroCliente.lingua();
        // Bracketed keys resolve through JornadaCliente.tecla, so they show the key currently
        // bound.
        JornadaConversasRoteiro.Textos t = (id, a) -> JornadaRoteiro.comColchetes(dados.texto(id, lingua, a), dados.teclas, JornadaCliente::tecla);
        // realidades() runs each time a node is built, so card visibility follows the tab state
        // while the player navigates.
        Function<String, ConversaModelo.No> nos = no -> JornadaConversasRoteiro.no(dados, pedido.id(), no, t, pedido.args(), realidades());
        try {
            // An empty title is kept as "" rather than passed to the translator.
            String titulo = dados.personagem.titulo().isEmpty() ? "" : t.t(dados.personagem.titulo());
            mc.m_91152_(ConversaTela.daJornada(dados.personagem.corpo(), t.t(dados.personagem.nome()), titulo, dados.personagem.cor(), nos));
        } catch (RuntimeException e) {
            // A conversa quebrou: fica só o aviso no log.
            LogUtil.warn(Env.CLIENT, "Jornada: conversa {} nao abriu ({})", pedido.id(), e.toString());
        }
    }

    static boolean realidades() {
        try {
            return MenuNavegacao.visivel(BaseMenuScreen.MenuTabId.REALIDADES);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** O pedido: a conversa, os argumentos do texto, se é revisão e quando chegou. */
    record Pedido(String id, Object[] args, boolean rever, long criado) {
    }

    enum Rumo {
        NADA, CURTA, ABRIR
    }

    private static final ArrayDeque<Pedido> FILA = new ArrayDeque<>();
    private static long ultimoDano;

    static {
        // This registers when the class initializes. EXTRA actions tagged with FONTE are routed to
        // extra().
        ConversaExtras.registrar(JornadaConversasRoteiro.FONTE, new ConversaExtras.Fonte() {
            @Override
            public void opcoes(String fonte, int relacao, boolean premio, List<ConversaModelo.Opcao> saida) {
                // Nada a somar.
            }

            @Override
            public boolean escolher(String fonte, int relacao, String opcao) {
                return JornadaConversas.extra(opcao);
            }
        });
    }

    /** A peça do roteiro que liga ou desliga a conversa; vazio para as demais. */
    static String peca(String conversa) {
        // Only these conversations have a toggle. Any other id gives "", which makes rumo answer
        // NADA unless it is a replay.
        return switch (conversa == null ? "" : conversa) {
            case "chamada" -> "chamada";
            case "vitoria", "vitoria_sem" -> "vitoria";
            case "mapa" -> "mapa";
            default -> "";
        };
    }

    /**
     * O que fazer com a conversa. Revisão sempre abre. Fora disso, só segue se as falas estão ligadas e a peça também:
     * com preferência por curta vira fala curta (se houver), senão abre.
     */
    static Rumo rumo(JornadaDados dados, String conversa, boolean rever, boolean ligada, boolean preferenciaCurta) {
        JornadaDados.Conversa c = dados == null || conversa == null ? null : dados.conversas.get(conversa);
        if (c == null || !c.nos().containsKey("inicio")) return Rumo.NADA;
        // A replay skips both the toggles and the short-text preference.
        if (rever) return Rumo.ABRIR;
        String id = peca(conversa);
        if (!ligada || id.isEmpty() || !dados.ligada(id)) return Rumo.NADA;
        if (!preferenciaCurta) return Rumo.ABRIR;
        return c.curta().isEmpty() ? Rumo.NADA : Rumo.CURTA;
    }

    /** O {@code rever:} é o "Ouvir de novo": abre a conversa inteira independente do modo escolhido. */
    static String[] separar(String payload) {
        String id = payload == null ? "" : payload.strip();
        // "rever:" has 6 characters. Input is stripped first, so " rever:mapa" gives ["mapa",
        // "rever"].
        return id.startsWith("rever:") ? new String[] {id.substring(6), "rever"} : new String[] {id, ""};
    }

    /** Os argumentos do servidor, separados por {@code |}. */
    static Object[] argumentos(String args) {
        // The -1 limit keeps trailing empty fields, so "a||" gives three arguments. A null or
        // empty string gives none.
        return args == null || args.isEmpty() ? new Object[0] : args.split("\\|", -1);
    }

    /** O nó de cada etapa da conversa, montado a partir do espelho. */
    static Function<String, ConversaModelo.No> nos(JornadaDados dados, String conversa, Object[] args, JornadaConversasRoteiro.Textos t, BooleanSupplier realidades) {
        return no -> JornadaConversasRoteiro.no(dados, conversa, no, t, args, realidades.getAsBoolean());
    }

    /**
     * A aba de cada destino. Vazio para os destinos que abrem tela própria, {@code null} para os desconhecidos.
     */
    static String aba(String etapa, boolean ranqueada) {
        return switch (etapa == null ? "" : etapa) {
            case "sagas" -> "QUESTS";
            case "realidades" -> "REALIDADES";
            case "arena" -> ranqueada ? "RANQUEADA" : "TORNEIOS";
            case "desafios" -> "MINIGAMES";
            case "mundo" -> "MUNDO";
            // diarias and recompensas return "" here because abrirDestino opens them before
            // calling aba.
            case "diarias" -> "";
            case "recompensas" -> "";
            default -> null;
        };
    }

    /** Abre a tela do destino; false quando a aba está escondida ou o id não abre nada. */
    private static boolean abrirDestino(Minecraft mc, String aba) {
        // The realidades visibility check happens before the tab lookup.
        if ("realidades".equals(aba) && !realidades()) return false;
        if ("recompensas".equals(aba)) {
            RewardChoiceClient.open(null);
            return true;
        }
        if ("diarias".equals(aba)) {
            mc.m_91152_(new DiariasTela());
            return true;
        }
        boolean ranqueada;
        try {
            ranqueada = MenuNavegacao.visivel(BaseMenuScreen.MenuTabId.RANQUEADA);
        } catch (RuntimeException | LinkageError e) {
            ranqueada = false;
        }
        String nome = aba(aba, ranqueada);
        if (nome == null || nome.isEmpty()) return false;
        // valueOf relies on aba returning only MenuTabId constant names.
        BaseMenuScreen.MenuTabId id = BaseMenuScreen.MenuTabId.valueOf(nome);
        // Mundo pode estar escondida.
        if (id == BaseMenuScreen.MenuTabId.MUNDO && !MenuNavegacao.visivel(id)) return false;
        Screen tela = BaseMenuScreen.telaPara(id);
        if (tela == null) return false;
        mc.m_91152_(tela);
        return true;
    }

    static boolean extra(String opcao) {
        Minecraft mc = Minecraft.m_91087_();
        String o = opcao == null ? "" : opcao;
        if (o.equals("pular")) {
            // Skipping is confirmed through a chat command. Returns true.
            if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_("tutorial pular confirmar");
            return true;
        }
        if (o.equals("recompensas")) {
            RewardChoiceClient.open(null);
            return false;
        }
        // "abrir:" options return true only when the destination did not open. Any other option
        // returns false.
        return o.startsWith("abrir:") && !abrirDestino(mc, o.substring(6));
    }

    /** Ao sair do mundo, esvazia a fila e esquece o último dano. */
    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Clearing here keeps queued requests and the damage time from carrying over to the next
        // world.
        FILA.clear();
        ultimoDano = 0L;
    }

}
