package com.dragonminez.champions.npc.falas.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.cliente.HerdeiroModelo;
import com.dragonminez.champions.herdeiro.cliente.HerdeiroTela;
import com.dragonminez.champions.npc.falas.FalasEnsinamentos;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * As falas que o mestre diz <b>ao abrir a árvore de técnicas</b> dele.
 *
 * <p>O pedido de abertura vira comando para o servidor; quando o quadro chega
 * de volta com a árvore pedida, a fala escolhida por
 * {@link FalasEnsinamentos#falaAoAbrir} aparece como aviso do mestre
 * ({@link HerdeiroTela#avisoDoMestre}).
 */
public final class EnsinamentosDoMestre {

    private EnsinamentosDoMestre() {
    }

    private static final Random RNG = new Random();

    /** Quanto o pedido de "abre o painel" pode demorar até o pacote chegar de volta. */
    static final long VALIDADE_MS = 8_000L;

    private record Pedido(String npcId, String arvore, long desdeMs) {
    }

    private static Pedido pedido;

    /** Liga junto com as falas dos deuses; desliga com {@code -Ddragonminez.champions.falasDeuses.ensinamentos=false}. */
    public static boolean ligado() {
        // Both switches must be on: turning off the general god-lines flag also turns off the
        // teaching lines, whatever this property says.
        return FalasDeusesCliente.ligado()
                && !"false".equals(System.getProperty("dragonminez.champions.falasDeuses.ensinamentos"));
    }

    /** Este NPC é mestre de alguma árvore (e as falas de ensinamentos estão ligadas)? */
    public static boolean abreEnsinamentos(String npcId) {
        return ligado() && FalasEnsinamentos.arvoreDoMestre(npcId) != null;
    }

    /** O jogador pediu o painel deste Deus — vira comando para o servidor. */
    public static boolean abrir(String npcId) {
        String arvore = FalasEnsinamentos.arvoreDoMestre(npcId);
        if (arvore == null || !ligado()) {
            return false;
        }
        // Only one request is held at a time. A newer click replaces the older one, along with its
        // tree and timestamp.
        pedido = new Pedido(npcId, arvore, System.currentTimeMillis());
        mandar("ensinamentos mestre " + npcId);
        return true;
    }

    /** O servidor confirmou a abertura: ele abriu exatamente este quadro? */
    public static void aoChegar(HerdeiroTela tela, HerdeiroModelo modelo) {
        // Read once into a local, so the checks and the later clearing act on the same request.
        Pedido pedido = EnsinamentosDoMestre.pedido;
        if (pedido == null || tela == null || modelo == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        // A stale request is dropped for good. A frame that arrives after 8 s never shows a line.
        if (agora - pedido.desdeMs() > VALIDADE_MS) {
            EnsinamentosDoMestre.pedido = null;
            return;
        }
        // Outra árvore: não é a abertura que pedimos, não toma o aviso e nem
        // consome o pedido.
        if (!pedido.arvore().equals(modelo.arvore)) {
            return;
        }
        // Cleared before choosing the line, so a failure below cannot make the same request fire
        // twice.
        EnsinamentosDoMestre.pedido = null;
        try {
            String chave = FalasEnsinamentos.falaAoAbrir(modelo.arvore, modelo.ativo, modelo.dorme,
                    modelo.doPosto(), estados(modelo), RNG);
            // An empty choice or a key with no translation shows nothing, rather than the raw key.
            if (chave == null || !I18n.m_118936_(chave)) {
                return;
            }
            String deus = FalasEnsinamentos.deusDaArvore(modelo.arvore);
            String texto = I18n.m_118938_("falasdeuses.formato",
                    I18n.m_118938_(FalasEnsinamentos.chaveNome(deus)),
                    I18n.m_118938_(chave));
            tela.avisoDoMestre(texto, agora + duracaoMs(texto));
        } catch (RuntimeException | LinkageError ignored) {
            // A fala é enfeite: nada disto pode derrubar a abertura do quadro.
        }
    }

    /** Quanto a fala fica no ar: cresce com o tamanho do texto, entre 5 e 12 segundos. */
    static long duracaoMs(String texto) {
        // Worked numbers: 50 chars gives 1500 + 3500 = 5000 ms; 100 chars gives 8500 ms. From 150
        // chars it stays at 12000 ms. Null counts as 0 and gets the 5 s floor.
        return Math.max(5_000L, Math.min(12_000L, 1_500L + (texto == null ? 0 : texto.length()) * 70L));
    }

    /**
     * O quadro como o mestre o vê: para cada técnica, se é raiz, o nível e se
     * está barrada por requisito, dias ou passivas.
     */
    static List<FalasEnsinamentos.NoEstado> estados(HerdeiroModelo modelo) {
        List<FalasEnsinamentos.NoEstado> estados = new ArrayList<>();
        for (HerdeiroArvore.No no : modelo.lista()) {
            List<HerdeiroModelo.Motivo> motivos = modelo.motivos(no.id());
            // Only these three reasons count as barred. Any other reason the model reports leaves
            // the flag false.
            boolean eraAlgo = motivos.contains(HerdeiroModelo.Motivo.REQUISITO)
                    || motivos.contains(HerdeiroModelo.Motivo.DIAS)
                    || motivos.contains(HerdeiroModelo.Motivo.PASSIVAS);
            estados.add(new FalasEnsinamentos.NoEstado(no.id(),
                    no.tipo() == HerdeiroArvore.Tipo.RAIZ, modelo.nivel(no.id()), eraAlgo));
        }
        return estados;
    }

    static void mandar(String comando) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) {
            return;
        }
        // The second send runs only when the first call returns false.
        if (!mc.f_91074_.f_108617_.m_246979_(comando)) {
            mc.f_91074_.f_108617_.m_246623_(comando);
        }
    }
}
