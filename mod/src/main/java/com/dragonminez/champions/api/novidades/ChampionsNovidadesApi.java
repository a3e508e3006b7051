/*
 * Exposes a string-based facade over the news ("novidades") server core. Every call first checks
 * that it is on the expected thread and wraps the core call so that no exception escapes. Writes
 * and commands return a status string: "fora_da_thread" when off-thread, "erro" on an exception,
 * "" when the core returns null, and otherwise the core's own result. Reads return "", -1, 0 or
 * false instead. The three package-private suppliers decide the thread check, the core instance
 * and the reload action, and they can be swapped inside the package.
 */
package com.dragonminez.champions.api.novidades;

import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.novidades.NovidadesAbaServidor;
import com.dragonminez.champions.novidades.NovidadesServidor;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public final class ChampionsNovidadesApi {

    /**
     * Non-final so that code in the same package can replace the thread check, core or reload
     * step; every public method reads them at call time.
     */
    static BooleanSupplier naThread = ApiServidor::naThread;
    static Supplier<NovidadesAbaServidor.Nucleo> nucleo = () -> NovidadesAbaServidor.NUCLEO;
    static Supplier<String> recarregador = NovidadesServidor::carregar;

    private static NovidadesAbaServidor.Nucleo n() {
        return nucleo.get();
    }

    private ChampionsNovidadesApi() {
    }

    /**
     * A fixed number that callers can compare against to see which set of calls this API offers.
     */
    public static int versao() {
        return 2;
    }

    private static boolean fora() {
        // If the thread check itself throws, the call is treated as off-thread and refused.
        try {
            return !naThread.getAsBoolean();
        } catch (Throwable e) {
            return true;
        }
    }

    public static String adicionar(String json) {
        return fora() ? "fora_da_thread" : seguro(() -> n().adicionar(json));
    }

    public static String editar(String id, String json) {
        return fora() ? "fora_da_thread" : seguro(() -> n().editar(id, json));
    }

    public static String remover(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().remover(id));
    }

    public static String listar() {
        // Read calls use "" for both the off-thread case and failure, unlike the write calls,
        // which return "fora_da_thread" or "erro".
        return fora() ? "" : seguro(() -> n().listar(), "");
    }

    public static String obter(String id) {
        return fora() ? "" : seguro(() -> n().obter(id), "");
    }

    public static String recarregar() {
        if (fora()) {
            return "fora_da_thread";
        }
        return seguro(() -> {
            // The loader's returned string is dropped, so success always reports "".
            recarregador.get();
            return "";
        });
    }

    public static String forcarSelo(String id, String selo) {
        return fora() ? "fora_da_thread" : seguro(() -> n().forcarSelo(id, selo));
    }

    public static String marcarVisto(String id, String jogador) {
        return fora() ? "fora_da_thread" : seguro(() -> n().marcarVisto(id, jogador));
    }

    /**
     * -1 means off-thread or failure, which keeps it apart from a real count of 0.
     */
    public static int naoLidas(String jogador) {
        if (fora()) {
            return -1;
        }
        try {
            return n().naoLidas(jogador);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String abrir(String id, String jogador) {
        return fora() ? "fora_da_thread" : seguro(() -> n().abrirPara(id, jogador));
    }

    public static String tocarTrailer(String id, String jogador) {
        return fora() ? "fora_da_thread" : seguro(() -> n().tocarTrailer(id, jogador));
    }

    public static String resetarTrailer(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().resetarTrailer(id));
    }

    public static String estado(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().estado(id));
    }

    public static String aoAbrir(String id, Ouvinte ouvinte) {
        return fora() ? "fora_da_thread" : seguro(() -> n().aoAbrir(id, ouvinte));
    }

    public static String aoAcao(String id, Ouvinte ouvinte) {
        return fora() ? "fora_da_thread" : seguro(() -> n().aoAcao(id, ouvinte));
    }

    public static boolean parar(String id) {
        if (fora()) {
            return false;
        }
        try {
            return n().parar(id);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns 0 both when refused and on failure, so 0 does not prove that nothing was running.
     */
    public static int pararTodos() {
        if (fora()) {
            return 0;
        }
        try {
            return n().pararTodos();
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String abrirQuandoLivre(String id, String jogador) {
        return fora() ? "fora_da_thread" : seguro(() -> n().abrirQuandoLivre(id, jogador));
    }

    public static String fechar(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().fechar(id));
    }

    public static boolean temNovidade(String id) {
        // A -1 from novos, meaning off-thread or error, counts as "no news".
        return novos(id) > 0;
    }

    public static int novos(String id) {
        if (fora()) {
            return -1;
        }
        try {
            return n().novos(id);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static boolean apresentado(String id) {
        if (fora()) {
            return false;
        }
        try {
            return n().apresentado(id);
        } catch (Throwable e) {
            return false;
        }
    }

    public static String livre(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().livre(id));
    }

    public static String desmarcarVisto(String id, String selo) {
        // Delegates to forcarSelo with the given seal, so it follows the same thread check and
        // errors.
        return forcarSelo(id, selo);
    }

    public static String reiniciarLeva(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().reiniciarLeva(id));
    }

    public static String reiniciarLevaDeTodos(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().reiniciarLevaDeTodos(id));
    }

    public static String aoEntrar() {
        return fora() ? "" : seguro(() -> n().aoEntrarJson(), "");
    }

    public static String definirAoEntrar(String json, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().definirAoEntrar(json, opcional));
    }

    public static String abrirSozinha(boolean aberto) {
        // The boolean is concatenated straight into the JSON, which is fine because it prints only
        // as true or false. The same holds for the integer in atrasoAoEntrar.
        return definirAoEntrar("{\"abrirSozinha\":" + aberto + "}", false);
    }

    public static String atrasoAoEntrar(int segundos) {
        return definirAoEntrar("{\"atrasoSegundos\":" + segundos + "}", false);
    }

    public static String repeticaoAoEntrar(String valor) {
        // A null value is rejected before the thread check, so this call can return
        // "valor_invalido" even off-thread.
        if (valor == null) {
            return "valor_invalido";
        }
        // Built with JsonObject so that quotes or backslashes in the value are escaped, unlike
        // plain concatenation.
        JsonObject json = new JsonObject();
        json.addProperty("repeticao", valor);
        return definirAoEntrar(json.toString(), false);
    }

    public static String adicionar(String json, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().adicionar(json, opcional));
    }

    public static String editar(String id, String json, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().editar(id, json, opcional));
    }

    public static String remover(String id, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().remover(id, opcional));
    }

    public static String ligarCartao(String id, boolean ligado, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().ligar(id, ligado, opcional));
    }

    public static String fixarCartao(String id, boolean fixado, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().fixar(id, fixado, opcional));
    }

    public static String prioridadeCartao(String id, int prioridade, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().prioridade(id, prioridade, opcional));
    }

    public static String validadeCartao(String id, String inicioIso, String fimIso, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().validade(id, inicioIso, fimIso, opcional));
    }

    public static String contagemCartao(String id, String contagem, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> n().contagem(id, contagem, opcional));
    }

    public static String oferecerTrailer(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().oferecerTrailer(id));
    }

    public static String forcarTrailer(String id) {
        // Passes the literal "agora" in the player position of tocarTrailer.
        return tocarTrailer(id, "agora");
    }

    public static boolean viuTrailer(String id) {
        if (fora()) {
            return false;
        }
        try {
            return n().viuTrailer(id);
        } catch (Throwable e) {
            return false;
        }
    }

    public static String resetarTrailerDeTodos(String id) {
        return fora() ? "fora_da_thread" : seguro(() -> n().resetarTrailerDeTodos(id));
    }

    public static String trailer() {
        // The trailer getters and setters call NovidadesServidor statically and do not go through
        // the swappable core supplier.
        return fora() ? "" : seguro(NovidadesServidor::trailerJson, "");
    }

    public static String definirTrailer(String json, boolean opcional) {
        return fora() ? "fora_da_thread" : seguro(() -> NovidadesServidor.definirTrailer(json, opcional));
    }

    public static String trailerAutomatico(boolean automatico) {
        return definirTrailer("{\"autoplay\":" + automatico + "}", false);
    }

    public static String aoTrailer(String id, Ouvinte ouvinte) {
        return fora() ? "fora_da_thread" : seguro(() -> n().aoTrailer(id, ouvinte));
    }

    private static String seguro(Supplier<String> s) {
        return seguro(s, "erro");
    }

    /**
     * A null result becomes "". Any Throwable is logged under "DMZ/Novidades" and replaced by the
     * fallback, which is "erro" unless the caller supplies another.
     */
    private static String seguro(Supplier<String> s, String padrao) {
        try {
            String r = s.get();
            return r == null ? "" : r;
        } catch (Throwable e) {
            LoggerFactory.getLogger("DMZ/Novidades").warn("[Novidades] API: {}", e.toString());
            return padrao;
        }
    }

    /**
     * Callback interface passed to aoAbrir, aoAcao and aoTrailer; it receives the item id, an
     * event type, the player and a data string.
     */
    @FunctionalInterface
    public interface Ouvinte {
        void novidade(String id, String tipo, String jogador, String dados);
    }
}
