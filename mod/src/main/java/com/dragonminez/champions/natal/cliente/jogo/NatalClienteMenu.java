package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.natal.cliente.NatalClienteRede;
import com.dragonminez.champions.natal.cliente.menu.NatalDados;
import com.dragonminez.champions.natal.cliente.menu.NatalMaquina;
import com.dragonminez.champions.natal.cliente.menu.NatalMenuConfig;
import com.dragonminez.champions.natal.cliente.menu.NatalTextos;
import com.dragonminez.champions.natal.cliente.veios.NatalVeiosCliente;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado do menu de Natal no cliente e a recepcao dos pacotes do menu.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalClienteMenu {

    private NatalClienteMenu() {}

    /** dados do menu recebidos do servidor. */
    public static final NatalDados DADOS = new NatalDados();

    /** apresentacoes puladas, so em memoria. */
    static final CenaPulada PULADAS = new CenaPulada();

    /** cache da config do menu, relida do disco no maximo a cada 2s. */
    private static NatalMenuConfig cfg = new NatalMenuConfig();

    /**
     * MIN_VALUE never equals a real mtime or -1, so the first disk check always loads.
     */
    private static long cfgData = Long.MIN_VALUE;

    private static boolean ligado;

    /**
     * O jogador marcou "nao me avise mais" no portao: a confirmacao da vermelha e aceita direto.
     * Vale so ate sair do mundo e nunca e persistido.
     */
    static boolean portaoSemAviso;

    /** Registra o ouvinte de rede uma unica vez e repassa os pacotes que ja tinham chegado. */
    public static void ligar() {
        if (ligado) {
            return;
        }
        ligado = true;
        // The listener is installed before the replay, so packets are not lost between the two
        // steps.
        NatalClienteRede.ouvintes.put("menu", NatalClienteMenu::recebeu);
        /* repete o que chegou antes do ligar */
        NatalClienteRede.ultimo.forEach(NatalClienteMenu::recebeu);
    }

    /** Relogio do servidor. */
    public static long agora() {
        return NatalClienteRede.agoraServidor();
    }

    /** A config do menu, relida no maximo uma vez a cada 2s do disco. */
    public static NatalMenuConfig config() {
        long agora = System.currentTimeMillis();
        // cfgOlhado starts at 0, so the first call always reaches the disk.
        if (cfg != null && agora - cfgOlhado < 2000) {
            return cfg;
        }
        cfgOlhado = agora;
        try {
            Path p = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal_menu.json");
            // A missing file gives -1 and falls back to default config. A default config is built
            // only when the file state changes.
            long data = Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : -1;
            if (data != cfgData) {
                // cfgData is set before reading, so a file that fails to parse is not read again
                // until its modification time changes.
                cfgData = data;
                cfg = data < 0 ? new NatalMenuConfig() : NatalMenuConfig.ler(Files.readString(p, StandardCharsets.UTF_8));
            }
        } catch (Exception | LinkageError e) {
            // sem config legivel fica a ultima lida
        }
        return cfg;
    }

    private static long cfgOlhado;

    /** O floco so aparece com o menu ativo na config e quando os dados pedem. */
    public static boolean mostraFloco() {
        ligar();
        return config().ativo && DADOS.mostraFloco();
    }

    static void recebeu(Integer tipo, String json) {
        if (tipo == null || json == null) {
            return;
        }
        /* o cofre aberto, se houver, recebe as respostas */
        var cofre = (Minecraft.m_91087_().f_91080_ instanceof NatalCofreTela nc) ? nc : null;
        try {
            switch (tipo) {
                case 8 -> aviso(JsonParser.parseString(json).getAsJsonObject());
                case 9 -> anuncio(JsonParser.parseString(json).getAsJsonObject());
                case 10 -> NatalAbates.receber(json);
                case 11 -> NatalVeiosCliente.receber(json);
                case 7 -> {
                    var r = DADOS.bazarResultado(json);
                    if (r != null && cofre != null) {
                        // The middle field is passed as a boolean: true when non-empty.
                        cofre.maquina().onBazarResultado(r[0], !r[1].isEmpty(), r[2]);
                    }
                }
                case 2 -> {
                    var aberto = NatalDados.aberto(json);
                    if (aberto != null && cofre != null) {
                        cofre.abriu(aberto);
                    }
                }
                default -> {
                    // Every type not listed above goes to DADOS. Type 1 also refreshes the
                    // presents of an open vault using server time.
                    DADOS.receber(tipo, json);
                    if (tipo == 1 && cofre != null) {
                        cofre.maquina().onPresentes(DADOS, agora());
                    }
                }
            }
        } catch (RuntimeException e) {
            // pacote malformado e ignorado
        }
    }

    /** args vindos do servidor. Token que comeca com natal. e tem traducao e traduzido no cliente. */
    private static Object[] args(JsonObject o) {
        JsonArray arr = o.has("args") && o.get("args").isJsonArray() ? o.getAsJsonArray("args") : new JsonArray();
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < out.length; i++) {
            // A non-string element throws, and recebeu's catch drops the whole packet.
            String s = arr.get(i).getAsString();
            // Keys are translated only when they start with natal. and exist in the language.
            // Anything else is passed through as literal text.
            out[i] = s.startsWith("natal.") && I18n.m_118936_(s) ? I18n.m_118938_(s) : s;
        }
        return out;
    }

    private static void aviso(JsonObject o) {
        var mc = Minecraft.m_91087_();
        String tipo = o.has("tipo") ? o.get("tipo").getAsString() : "";
        if (tipo.equals("vermelha_confirmar")) {
            /* marcou "nao me avise mais" nesta sessao: aceita direto */
            if (portaoSemAviso) {
                // Request 3 "aceitar" is sent without showing the gate.
                NatalRede.pedir(3, "aceitar");
                return;
            }
            /* abre o portao se nao houver outra tela aberta */
            if (mc.f_91080_ == null || mc.f_91080_ instanceof NatalPortaoTela) {
                // Missing perda defaults to .5.
                mc.m_91152_(new NatalPortaoTela(o.has("perda") ? o.get("perda").getAsDouble() : .5));
            }
        } else if (tipo.equals("toast") && o.has("chave") && mc.f_91065_ != null) {
            // Item Coração equipado engole o recado.
            if (com.dragonminez.champions.natal.cliente.coracao.NatalCoracaoCliente.engole(o.get("chave").getAsString())) return;
            com.dragonminez.champions.client.EventoBarraAcao.mostrar(
                net.minecraft.network.chat.Component.m_237110_(o.get("chave").getAsString(), args(o)));
        }
    }

    private static void anuncio(JsonObject o) {
        var mc = Minecraft.m_91087_();
        /* Item Coração equipado engole o anuncio. */
        if (o.has("chave") && com.dragonminez.champions.natal.cliente.coracao.NatalCoracaoCliente.engole(o.get("chave").getAsString()))
            return;
        if (o.has("chave") && mc.f_91065_ != null) {
            com.dragonminez.champions.client.EventoBarraAcao.mostrar(net.minecraft.network.chat.Component.m_237110_(o.get("chave").getAsString(), args(o)));
        }
    }

    /* Limpa o estado da sessao ao sair do mundo. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut _e) {
        NatalDados vazio = new NatalDados();
        // DADOS is a shared final instance, so these fields are reset in place. proximaVirada
        // takes the default of a fresh NatalDados.
        DADOS.ativo = false;
        DADOS.fase = "DESLIGADO";
        DADOS.zona = "";
        DADOS.podeAbrir.clear();
        DADOS.itens.clear();
        DADOS.top.clear();
        DADOS.proximaVirada = vazio.proximaVirada;
        portaoSemAviso = false;
        NatalClienteRede.limpar();
    }

    /** Textos do menu pelo I18n do cliente. */
    public static final NatalTextos TEXTOS = new NatalTextos() {
        @Override
        public String t(String chave, Object... args) {
            return I18n.m_118938_(chave, args);
        }

        @Override
        public boolean tem(String chave) {
            return I18n.m_118936_(chave);
        }

        @Override
        public char milhar() {
            /* separador de milhar pelo idioma do jogo */
            String lang = Minecraft.m_91087_().m_91102_().m_264236_();
            // en gives a comma, fr a space, and every other language a period.
            return lang.startsWith("en") ? ',' : lang.startsWith("fr") ? ' ' : '.';
        }

        @Override
        public String data(long epoch) {
            // Day and month are formatted in the JVM default time zone. A new formatter is created
            // on each call.
            return new java.text.SimpleDateFormat("dd/MM").format(new java.util.Date(epoch));
        }
    };

    /** Apresentacoes puladas, marcadas por um dia. */
    static final NatalMaquina.Memoria MEMORIA = new NatalMaquina.Memoria() {
        @Override
        public boolean pulada(String chave) {
            return PULADAS.chavePulada(chave, System.currentTimeMillis());
        }

        @Override
        public void marcar(String chave) {
            // A mark expires 86,400,000 ms (24h) after now.
            PULADAS.marcarChave(chave, System.currentTimeMillis() + 86_400_000L, System.currentTimeMillis());
        }
    };

    /** Pedidos do menu ao servidor. */
    static final NatalMaquina.Envio ENVIO = new NatalMaquina.Envio() {
        @Override
        public void abrir(int slot) {
            // Request codes: 1 opens a slot, 0 queries presents, and 2 buys an item.
            NatalRede.pedir(1, Integer.toString(slot));
        }

        @Override
        public void ver(int id) {
            NatalRede.pedir(0, "presente:" + id);
        }

        @Override
        public void pedirPresentes() {
            NatalRede.pedir(0, "presentes");
        }

        @Override
        public void comprar(String item) {
            NatalRede.pedir(2, item);
        }
    };
}
