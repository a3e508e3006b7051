/*
 * Client tab that turns the shared expeditions projection into a model, draws it through
 * ExpedicoesPintor and turns clicks into expedition requests sent to the server. Each draw call
 * does four things in order: it re-reads the model when the projection object changes, expires
 * stale local requests, advances any hold-to-send, and then stores the hit targets the painter
 * returns. Clicks are matched against the targets from the last drawn frame. Each request is a
 * keyed string in pedidos with a stable operation id from operacoes, so the same request is
 * dropped until a new projection arrives or ESPERA_MS passes.
 */
package com.dragonminez.champions.almas.expedicoes.cliente;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.cliente.tela.AlmasRetratos;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Aba Almas: expedições de almas por rotas com tempo real. */
@OnlyIn(Dist.CLIENT)
public final class ExpedicoesAba implements AlmasExtensaoCliente.Aba {

    /** Tempo segurando pra enviar. */
    static final long SEGURAR_MS = 1000L;

    /** Um pedido só local espera no máximo isso pelo servidor; passou disso ele some do "no ar". */
    static final long ESPERA_MS = 5000L;

    /**
     * How long a new server notice stays on screen, measured from the draw in which the new
     * projection was read.
     */
    static final long MENSAGEM_MS = 3200L;

    /**
     * Operation id sent with a request, plus the local time it was sent, used for expiry after
     * ESPERA_MS.
     */
    private record Pedido(String operacao, long em) {}

    /**
     * Mutable view state shared with the painter. The tab writes selection, hold progress and
     * pending keys here, and the painter reads it to draw.
     */
    private final ExpedicoesPintor.Estado estado = new ExpedicoesPintor.Estado();
    private final Map<String, Pedido> pedidos = new HashMap<>();
    /**
     * Hit targets from the previous draw. Both clicks and the hold check resolve against this
     * list, so it is empty until the first frame is drawn.
     */
    private List<ExpedicoesPintor.Alvo> alvos = List.of();
    private ExpedicoesModelo modelo = new ExpedicoesModelo();
    /**
     * Identity of the last projection object read. A different object, even with equal content,
     * triggers a full re-read.
     */
    private Object lido;
    private long segurandoDesde;
    private long mensagemAte;
    /**
     * Last notice id shown, so the same avisoOp repeated in later projections does not pop the
     * message again.
     */
    private String ultimoAviso = "";

    private void ler(JsonObject projecao, long agora) {
        Object fonte = AlmasClienteEstado.projecao;
        // The check compares the shared AlmasClienteEstado reference rather than the parameter, so
        // repeated draws with the same snapshot skip parsing.
        if (fonte == lido) return;
        lido = fonte;
        modelo = ExpedicoesModelo.ler(projecao);
        // Marks when this snapshot arrived, the base for counting remaining time locally.
        estado.chegouMs = agora;
        pedidos.clear();
        // A new snapshot drops every pending request and its operation id, so a later identical
        // request gets a fresh id.
        operacoes.clear();
        estado.noAr.clear();
        // Aviso novo do servidor vira mensagem curta.
        if (!modelo.avisoOp.isEmpty() && !modelo.avisoOp.equals(ultimoAviso)) {
            ultimoAviso = modelo.avisoOp;
            estado.mensagem = TextosMc.INSTANCIA.t(modelo.aviso);
            mensagemAte = agora + MENSAGEM_MS;
        }
    }

    @Override
    public void desenhar(GuiGraphics g, int x, int y, int w, int h,
                         int mouseX, int mouseY, float segundos, String almaId, JsonObject projecao) {
        long agora = System.currentTimeMillis();
        ler(projecao, agora);
        estado.agoraMs = agora;
        // Clears the message once MENSAGEM_MS has passed; with a message read at t=10000 it
        // disappears after t=13200.
        if (agora > mensagemAte) estado.mensagem = "";

        // "No ar" só existe enquanto há pedido local esperando resposta.
        pedidos.entrySet().removeIf(e -> {
            // A request sent 4999 ms ago is kept, while one sent 5000 ms ago is dropped along with
            // its "no ar" mark.
            if (agora - e.getValue().em() < ESPERA_MS) return false;
            estado.noAr.remove(e.getKey());
            return true;
        });
        // Also removes "no ar" keys with no pending request, for example those left after pedidos
        // was cleared by a new snapshot.
        Iterator<String> it = estado.noAr.iterator();
        while (it.hasNext()) {
            if (!pedidos.containsKey(it.next())) it.remove();
        }

        if (!estado.segurando.isEmpty()) atualizarSegurar(mouseX, mouseY, agora);

        alvos = ExpedicoesPintor.desenhar(new PincelGui(g, 1f, agora),
                TextosMc.INSTANCIA, AlmasRetratos.INSTANCIA,
                new ExpedicoesLayout(x, y, w, h), modelo, estado, mouseX, mouseY, segundos);
    }

    /** Segurar enviar: 1s com a rota/moeda sob o mouse; soltar antes cancela. */
    private void atualizarSegurar(int mx, int my, long agora) {
        // If the button is released or the cursor leaves the held target, the hold resets without
        // sending.
        boolean ainda = Minecraft.m_91087_().f_91067_.m_91560_();
        boolean sobre = false;
        for (ExpedicoesPintor.Alvo a : alvos) {
            if (a.id().equals(estado.segurando) && a.em(mx, my)) sobre = true;
        }
        if (!ainda || !sobre) {
            estado.segurando = "";
            estado.segurandoF = 0f;
            return;
        }
        // Progress as a fraction of SEGURAR_MS; 500 ms into the hold gives 0.5.
        estado.segurandoF = (agora - segurandoDesde) / (float) SEGURAR_MS;
        if (estado.segurandoF < 1f) return;
        // Hold ids have the form "seg:<rota>:<moeda>", so "seg:r1:ouro" sends rota "r1" with moeda
        // "ouro".
        String[] partes = estado.segurando.split(":");
        estado.segurando = "";
        estado.segurandoF = 0f;
        enviar(partes[1], partes[2], agora);
    }

    private void enviar(String rota, String moeda, long agora) {
        String alma = estado.almaEscolhida;
        // Nothing is sent unless a soul was picked first through an "alma:" target.
        if (alma.isEmpty()) return;
        String chave = "enviar:" + alma + ":" + rota + ":" + moeda;
        // The same soul, route and currency combination is not resent while its earlier request is
        // pending.
        if (pedidos.containsKey(chave)) return;
        String op = operacao(chave, agora);
        NetworkHandler.sendToServer(new AlmaAcaoC2S("expedicao_enviar",
                "alma=" + alma + ";rota=" + rota + ";moeda=" + moeda, op));
        // Leaves send mode and clears the choice right away, without waiting for the server.
        estado.enviando = false;
        estado.almaEscolhida = "";
        som();
    }

    /** Uma operação por pedido, estável enquanto o mesmo pedido espera a confirmação local. */
    private final Map<String, String> operacoes = new HashMap<>();

    private String operacao(String chave, long agora) {
        // Reuses the id for a key seen before in this snapshot. Otherwise it builds "exp-" plus
        // the first 18 characters of a random UUID string.
        String op = operacoes.computeIfAbsent(chave, k -> "exp-" + UUID.randomUUID().toString().substring(0, 18));
        pedidos.put(chave, new Pedido(op, agora));
        return op;
    }

    @Override
    public boolean clicar(double mx, double my, String almaId) {
        long agora = System.currentTimeMillis();
        for (ExpedicoesPintor.Alvo a : alvos) {
            if (!a.em(mx, my)) continue;
            String id = a.id();
            if (id.equals("enviar")) {
                estado.enviando = true;
                som();
                return true;
            }
            if (id.equals("voltar")) {
                estado.enviando = false;
                estado.almaEscolhida = "";
                som();
                return true;
            }
            if (id.startsWith("alma:")) {
                estado.almaEscolhida = id.substring(5);
                som();
                return true;
            }
            if (id.startsWith("relato:")) {
                // Shifts the report index by the signed offset in the id and never lets it go
                // below 0; from 0, "relato:-1" stays 0.
                estado.relato = Math.max(0, estado.relato + Integer.parseInt(id.substring(7)));
                som();
                return true;
            }
            if (id.startsWith("gpag:")) {
                estado.paginaGrade = Math.max(0, estado.paginaGrade + Integer.parseInt(id.substring(5)));
                som();
                return true;
            }
            if (id.startsWith("seg:")) {
                // Only starts the hold. The send itself happens in atualizarSegurar during later
                // draws.
                estado.segurando = id;
                estado.segurandoF = 0f;
                segurandoDesde = agora;
                return true;
            }
            if (id.startsWith("receber:")) {
                // Clique não inventa nada: só avisa o servidor da partida que o cliente viu.
                String partida = id.substring(8);
                // The partida id itself is the pending key, so repeated clicks on the same collect
                // target send once per wait window.
                if (pedidos.containsKey(partida)) return true;
                estado.noAr.add(partida);
                NetworkHandler.sendToServer(new AlmaAcaoC2S("expedicao_receber", "partida=" + partida,
                        operacao(partida, agora)));
                som();
                return true;
            }
        }
        return false;
    }

    /**
     * Feedback sound played for each click that changes state or sends a request.
     */
    private static void som() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            // enqueueWork defers the registration to the main thread after parallel setup.
            e.enqueueWork(() -> AlmasExtensaoCliente.registrar("expedicoes", new ExpedicoesAba()));
        }
    }
}
