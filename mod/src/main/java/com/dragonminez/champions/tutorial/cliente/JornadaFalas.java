package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.tutorial.JornadaDados;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * As falas da guia no rodapé: uma fila de falas do roteiro, ditas uma de cada vez com o texto
 * aparecendo letra a letra, cada uma pelo tempo que o ritmo dá ao seu tamanho. Quando o objetivo
 * da jornada muda, as reações do anterior e as falas do novo entram na fila (cada uma uma vez por
 * sessão).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class JornadaFalas {

    /** Com quatro na fila, a mais antiga cai. */
    static final int MAX_FILA = 4;
    static final int LARGURA = 280;

    private record Linha(String id, Object[] args) {}

    private static final Deque<Linha> FILA = new ArrayDeque<>();
    private static final Set<String> VISTAS = new HashSet<>();
    private static Linha atual;
    private static long atualDesde;
    private static String objetivoAnterior = "";

    private JornadaFalas() {
    }

    public static JornadaDados dados() {
        return JornadaRoteiroCliente.dados();
    }

    /** Uma peça do roteiro está ligada, com as falas ligadas no roteiro e nas opções do jogador. */
    public static boolean ligada(String peca) {
        JornadaDados d = dados();
        return JornadaFalasOpcoes.ativa() && d.ligada("falas") && d.ligada(peca);
    }

    /** O objetivo atual da jornada, ou "" sem rastreio. */
    public static String objetivoAtual() {
        JornadaCliente.Retrato r = JornadaCliente.atual();
        return r == null || r.etapaId() == null ? "" : r.etapaId();
    }

    /** Uma fala mandada pelo servidor; os argumentos vêm separados por "|". */
    public static void doServidor(String id, String titulo, String args) {
        enfileirar(id, JornadaConversas.argumentos(args));
    }

    /** Põe a fala na fila, se ela existe no roteiro e as falas estão ligadas. */
    public static void enfileirar(String id, Object[] args) {
        if (id == null || id.isEmpty() || !ligada("falas") || !dados().falas.containsKey(id)) return;
        FILA.removeIf(l -> l.id().equals(id));
        if (FILA.size() >= MAX_FILA) FILA.pollFirst();
        FILA.addLast(new Linha(id, args == null ? new Object[0] : args.clone()));
    }

    /** Pula a fala no ar; false se não havia nenhuma. */
    public static boolean pularFala() {
        if (atual == null) return false;
        atual = null;
        return true;
    }

    /** Há uma fala no rodapé. */
    public static boolean ocupandoRodape() {
        return atual != null;
    }

    private static String texto(Linha l) {
        return JornadaRoteiroCliente.texto(l.id(), l.args());
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        String objetivo = objetivoAtual();
        if (!objetivo.equals(objetivoAnterior)) {
            if (ligada("falas")) {
                for (String fala : JornadaRoteiro.aoMudar(dados(), objetivoAnterior, objetivo, JornadaFalasOpcoes.curta(), VISTAS)) {
                    enfileirar(fala, new Object[0]);
                }
            }
            objetivoAnterior = objetivo;
        }
        long agora = System.nanoTime();
        if (atual != null) {
            int letras = JornadaRoteiro.tamanho(JornadaRoteiro.pedacos(texto(atual), dados().teclas));
            float segundos = JornadaRoteiro.duracao(letras, dados().ritmo);
            if (agora - atualDesde > (long) (segundos * 1_000_000_000L)) atual = null;
        }
        if (atual == null && !FILA.isEmpty()) {
            atual = FILA.pollFirst();
            atualDesde = agora;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post evento) {
        Linha linha = atual;
        Minecraft mc = Minecraft.m_91087_();
        if (linha == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        JornadaDados d = dados();
        GuiGraphics g = evento.getGuiGraphics();
        Font font = mc.f_91062_;
        List<JornadaRoteiro.Pedaco> pedacos = JornadaRoteiro.pedacos(texto(linha), d.teclas);
        int largura = Math.min(LARGURA, g.m_280182_() - 20);
        List<List<JornadaRoteiro.Pedaco>> linhas = JornadaTexto.linhas(font, pedacos, largura - 12);
        int altura = 18 + linhas.size() * JornadaTexto.LINHA;
        int x = (g.m_280182_() - largura) / 2;
        int y = g.m_280206_() - 64 - altura;
        float decorrido = (System.nanoTime() - atualDesde) / 50_000_000f;
        float alfa = Math.min(1f, decorrido / 4f);
        g.m_280509_(x, y, x + largura, y + altura, ((int) (alfa * 0xB0) << 24) | 0x0A0F16);
        g.m_280509_(x, y, x + 2, y + altura, ((int) (alfa * 0xFF) << 24) | (d.personagem.cor() & 0xFFFFFF));
        String nome = d.personagem.nome().isEmpty() ? "" : JornadaRoteiroCliente.texto(d.personagem.nome());
        g.m_280614_(font, Component.m_237113_(nome), x + 6, y + 4, ((int) (alfa * 0xFF) << 24) | (d.personagem.cor() & 0xFFFFFF), false);
        int limite = (int) (decorrido * d.ritmo.letrasPorTick());
        int ly = y + 16;
        for (List<JornadaRoteiro.Pedaco> l : linhas) {
            int feitas = JornadaTexto.desenhar(g, font, l, x + 6, ly, 0xE4ECF3, alfa, Math.max(0, limite));
            limite -= feitas;
            ly += JornadaTexto.LINHA;
        }
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        FILA.clear();
        VISTAS.clear();
        atual = null;
        objetivoAnterior = "";
    }
}
