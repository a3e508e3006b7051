package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.api.novidades.ChampionsNovidadesApi;
import com.dragonminez.champions.natal.show.comum.NsNovidadesCalc;
import com.dragonminez.champions.natal.show.comum.NsShowReal;
import com.dragonminez.champions.novidades.NovidadesAbaServidor;
import com.dragonminez.champions.novidades.NovidadesCartoes;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A ponte do Natal com a aba Novidades ({@link NovidadesAbaServidor}): a cada segundo os cartões
 * do evento são recalculados pelo show real ({@link NatalShowServico#real()}) e a API só é chamada
 * quando algo muda. Falhas aqui não derrubam o servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NatalShowNovidades {

    private NatalShowNovidades() {
    }

    /** Fusível: com a propriedade em "false", os cartões não seguem o show. */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.natalshow.novidades", "true"));

    /** Os ids dos cartões do Natal. */
    static final String[] IDS = {"natal-show", "natal-ao-vivo", "natal-evento"};

    /**
     * The wall-clock instant of the next allowed sync; 0 allows one right away.
     */
    private static long proximo;
    /**
     * Set after the first failure, so the log gets a single warning until the server stops.
     */
    private static boolean avisou;
    /** O que está aplicado agora: id → campos. Só regrava quando muda. */
    private static Map<String, Map<String, Long>> aplicado = new LinkedHashMap<>();
    /** Os ids que a API aceitou por último. */
    private static Set<String> naApi = new LinkedHashSet<>();

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evt) {
        // Runs once per tick, at END only.
        if (!LIGADO || evt.phase != TickEvent.Phase.END || evt.getServer() == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        if (agora < proximo) {
            return;
        }
        // The next instant is set before syncing, so a failing sync is also retried at most once a
        // second.
        proximo = agora + 1000L;
        try {
            sincronizar(NatalShowServico.real(), NatalShowServico.agora());
        } catch (RuntimeException | LinkageError erro) {
            // Uma falha nos cartões não derruba o servidor; avisa uma vez só.
            if (!avisou) {
                avisou = true;
                NatalShowServico.LOG.warn("[NatalShow] os cartões do Natal na aba Novidades não seguem o show real agora: {}", erro.toString());
            }
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evt) {
        // The static state outlives the server in the same JVM. Clearing it makes the next server
        // start with nothing considered applied.
        aplicado = new LinkedHashMap<>();
        naApi = new LinkedHashSet<>();
        proximo = 0L;
        avisou = false;
    }

    /** As janelas dos cartões do Natal no arquivo de configuração da aba. */
    static Map<String, NsNovidadesCalc.Janela> doArquivo() {
        Map<String, NsNovidadesCalc.Janela> doArquivo = new LinkedHashMap<>();
        for (NovidadesCartoes.Cartao cartao : NovidadesAbaServidor.NUCLEO.config().cartoes()) {
            for (String id : IDS) {
                // Only cards whose id is in IDS are taken. If the config repeats an id, the last
                // card wins.
                if (id.equals(cartao.id())) {
                    doArquivo.put(id, new NsNovidadesCalc.Janela(cartao.inicio(), cartao.fim(), cartao.contagem()));
                }
            }
        }
        return doArquivo;
    }

    /** Aplica as edições calculadas nos cartões da API. Só fala com a API quando algo precisa mudar. */
    static void sincronizar(NsShowReal real, long agora) {
        NovidadesAbaServidor.Nucleo nucleo = NovidadesAbaServidor.NUCLEO;
        // With the tab turned off, nothing is expected, and the cards this class put in the API
        // get removed below.
        Map<String, Map<String, Long>> esperado = nucleo.aba()
                ? NsNovidadesCalc.edicoes(doArquivo(), real, agora)
                : new LinkedHashMap<>();
        boolean naApiEstranho = false;
        for (String id : naApi) {
            // A card we think is in the API but daApi no longer reports forces a full pass, even
            // when esperado has not changed.
            if (!nucleo.daApi(id)) {
                naApiEstranho = true;
            }
        }
        if (esperado.equals(aplicado) && !naApiEstranho) {
            return;
        }
        // Primeiro remove os cartões nossos que não são mais pedidos.
        for (String id : naApi) {
            if (!esperado.containsKey(id) && nucleo.daApi(id)) {
                String erro = ChampionsNovidadesApi.remover(id);
                if (!erro.isEmpty()) {
                    NatalShowServico.LOG.warn("[NatalShow] aba Novidades: remover {} = {}", id, erro);
                }
            }
        }
        Map<String, Map<String, Long>> aplicar = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> esp : esperado.entrySet()) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Long> campo : esp.getValue().entrySet()) {
                json.addProperty(campo.getKey(), campo.getValue());
            }
            String erro = ChampionsNovidadesApi.editar(esp.getKey(), json.toString());
            // An empty error string means the API accepted the edit. Only accepted ids go into
            // naApi.
            if (erro.isEmpty()) {
                aplicar.put(esp.getKey(), esp.getValue());
            } else {
                NatalShowServico.LOG.warn("[NatalShow] aba Novidades: editar {} {} = {}", esp.getKey(), json, erro);
            }
        }
        // Logs only when something is expected now or was applied before, so an idle Natal stays
        // silent.
        if (!esperado.isEmpty() || !aplicado.isEmpty()) {
            NatalShowServico.LOG.info("[NatalShow] aba Novidades: os cartões do Natal seguem o show ({}): {}",
                    real == null ? "sem agenda" : real.resumo(),
                    aplicar.isEmpty() ? "o arquivo" : aplicar.keySet());
        }
        aplicado = aplicar;
        // aplicado and naApi keep only what the API accepted, so a rejected card is retried.
        naApi = new LinkedHashSet<>(aplicar.keySet());
    }
}
