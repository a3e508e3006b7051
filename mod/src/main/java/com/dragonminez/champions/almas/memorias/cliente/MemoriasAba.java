/*
 * Each frame, desenhar rebuilds the model from the server projection, prunes pending collect
 * requests and passes the model, the reading index and the memories still waiting to
 * MemoriasPintor, keeping the click targets it returns. clicar walks those targets, so it only
 * reacts to what the last frame drew. Switching soul returns to the list and forgets pending
 * requests. Collect clicks are throttled per memory for ESPERA_MS, and a retry reuses the same
 * operation id.
 */
package com.dragonminez.champions.almas.memorias.cliente;

import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Aba Memórias do hub (Almas): chama o pintor {@link MemoriasPintor} com o modelo vindo da projeção
 *  do servidor. Mantém a leitura por alma, o controle de clique (ler/coletar/voltar) e o anti-spam das
 *  coletas; o desenho em si é do Pintor. */
@OnlyIn(Dist.CLIENT)
final class MemoriasAba implements AlmasExtensaoCliente.Aba {

    /**
     * Window in which a repeat collect for the same memory is ignored and that memory is shown as
     * sending.
     */
    private static final long ESPERA_MS = 5000L;

    private MemoriasModelo modelo = new MemoriasModelo();
    private List<MemoriasPintor.Alvo> alvos = List.of();
    private String almaAtual = "";
    private int leitura = 0;                                 // 0 = lista de memórias
    private final Map<Integer, Pedido> pedidos = new HashMap<>(); // n -> operação em espera

    @Override
    public void desenhar(GuiGraphics g, int x, int y, int w, int h,
                         int mouseX, int mouseY, float segundos, String almaId, JsonObject projecao) {
        // A null almaId counts as an empty id here, and any change of soul resets the reading and
        // the pending requests.
        if (!almaAtual.equals(almaId == null ? "" : almaId)) { almaAtual = almaId == null ? "" : almaId; leitura = 0; pedidos.clear(); }
        modelo = MemoriasModelo.ler(projecao, almaId);
        long agora = System.currentTimeMillis();
        Set<Integer> enviando = new HashSet<>();
        // Requests are kept only while their memory is still PRONTA; a collected or missing memory
        // drops its entry.
        pedidos.entrySet().removeIf(e -> {
            MemoriasModelo.Memoria m = modelo.memoria(e.getKey());
            return m == null || m.estado() != MemoriasModelo.Estado.PRONTA;
        });
        // A request sent 4200 ms ago is still sending; at 5000 ms it leaves this set but stays in
        // pedidos.
        pedidos.forEach((n, p) -> { if (agora - p.enviadoEm < ESPERA_MS) enviando.add(n); });
        alvos = MemoriasPintor.desenhar(new PincelGui(g, 1f, agora), TextosMc.INSTANCIA,
                new MemoriasLayout(x, y, w, h), modelo, leitura, mouseX, mouseY, enviando);
    }

    @Override
    public boolean clicar(double mouseX, double mouseY, String almaId) {
        // Targets come from the previous draw; before the first draw the list is empty. The first
        // matching target wins.
        for (MemoriasPintor.Alvo a : alvos) {
            if (!a.em(mouseX, mouseY)) continue;
            String id = a.id();
            if (id.equals("voltar")) { leitura = 0; som(); return true; }
            // For example, "ler:3" sets leitura to 3, while 0 means the list.
            if (id.startsWith("ler:")) { leitura = Integer.parseInt(id.substring(4)); som(); return true; }
            if (id.startsWith("coletar:")) { coletar(Integer.parseInt(id.substring(8))); return true; }
        }
        return false;
    }

    private void coletar(int n) {
        long agora = System.currentTimeMillis();
        Pedido p = pedidos.get(n);
        // Inside the window a second click is dropped with no sound.
        if (p != null && agora - p.enviadoEm < ESPERA_MS) return;
        // A retry after the window reuses the earlier id; only a first request builds one from 18
        // characters of a random UUID.
        String op = p != null ? p.operacao : "mem-" + UUID.randomUUID().toString().substring(0, 18);
        pedidos.put(n, new Pedido(op, agora));
        // The payload joins the active soul's definition and the memory index with "|", both taken
        // from the last drawn model.
        NetworkHandler.sendToServer(new AlmaAcaoC2S("memoria_coletar", modelo.definicao + "|" + n, op));
        som();
    }

    private static void som() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(MainSounds.CONFIRM_MENU.get(), 1.1f, 0.5f));
    }

    private record Pedido(String operacao, long enviadoEm) {}
}
