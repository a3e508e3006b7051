package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.champions.lutadivina.LutaDivinaEstado;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * A superfície pública do patamar 2 para outros módulos: presença, descoberta de estilos e
 * golpes, disparo de golpes e ouvintes. Todo método engole erros e devolve um valor neutro.
 */
public final class LutaDivinaIIApi {

    /** A versão desta API. */
    public static int versao() {
        return 2;
    }

    private LutaDivinaIIApi() {
    }

    /** Os ouvintes de golpes, por nome. */
    private static final Map<String, Ouvinte> OUVINTES = new ConcurrentHashMap<>();

    // -------------------------------------------------------------- a presença

    /** Se o patamar 2 está ativo: config ativa, JVM sem desligar e família {@code patamar2} ligada. */
    public static boolean ativa() {
        try {
            LutaDivinaConfig cfg = LutaDivinaConfig.atual();
            // A null config from atual() throws inside the try and yields false.
            return cfg.ativa() && !LutaDivinaII.desligadaNaJvm() && cfg.racaAtiva(LutaDivinaII.CHAVE_PATAMAR2);
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /** Se os golpes do patamar 2 estão ligados; consultado a cada chamada. */
    public static boolean golpesAtivos() {
        try {
            return LutaDivinaII.golpesLigados(LutaDivinaConfig.atual());
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    // ------------------------------------------------------- as gavetas da casa

    /** Os ids das formas do patamar 2. */
    public static List<String> estilos() {
        // The list is created before the try, so a failure mid-loop returns the ids found so far.
        List<String> ids = new ArrayList<>();
        try {
            for (LutaDivinaDados.Forma forma : LutaDivinaDados.atual().formas) {
                if (LutaDivinaII.ehII(forma)) {
                    ids.add(forma.id);
                }
            }
        } catch (RuntimeException | LinkageError fora) {
        }
        return ids;
    }

    /** Os ids de todos os golpes do catálogo. */
    public static List<String> golpes() {
        try {
            return new ArrayList<>(GolpesII.atual().golpes.keySet());
        } catch (RuntimeException | LinkageError fora) {
            return new ArrayList<>();
        }
    }

    /** Os golpes de uma raça, na ordem do catálogo. */
    public static List<String> golpesDaRaca(String raca) {
        List<String> ids = new ArrayList<>();
        try {
            // A null race is looked up as "".
            for (GolpesII.Golpe golpe : GolpesII.atual().daRaca(raca == null ? "" : raca)) {
                ids.add(golpe.id);
            }
        } catch (RuntimeException | LinkageError fora) {
        }
        return ids;
    }

    /** A chave de tradução do golpe; vazia se o golpe não existe. */
    public static String chaveTexto(String golpe) {
        try {
            GolpesII.Golpe g = GolpesII.atual().golpe(golpe);
            return g == null ? "" : g.chaveTexto();
        } catch (RuntimeException | LinkageError fora) {
            return "";
        }
    }

    /** Um número do golpe pela chave; {@code Double.NaN} quando ausente. */
    public static double numero(String golpe, String chave) {
        try {
            GolpesII.Golpe g = GolpesII.atual().golpe(golpe);
            Double v = g == null || chave == null ? null : g.numeros.get(chave);
            // NaN tells "absent" apart from 0. Callers must test with Double.isNaN, because NaN
            // never equals itself.
            return v == null ? Double.NaN : v;
        } catch (RuntimeException | LinkageError fora) {
            return Double.NaN;
        }
    }

    /** O {@code tiroDoMotor} do golpe quando o motor tem projétil; vazio caso contrário. */
    public static String tiroDoMotor(String golpe) {
        try {
            GolpesII.Golpe g = GolpesII.atual().golpe(golpe);
            return g == null || !g.motor.has("projetil") ? "" : g.tiroDoMotor;
        } catch (RuntimeException | LinkageError fora) {
            return "";
        }
    }

    /** Se o modo está aberto para o jogador agora. */
    public static boolean modoAberto(ServerPlayer jogador, String modo) {
        try {
            return jogador != null && NosLutaII.aberto(jogador.m_20148_(), modo, DivinoServico.agora());
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /** O estilo atual do jogador; vazio se não houver. */
    public static String estiloDe(ServerPlayer jogador) {
        try {
            String estilo = jogador == null ? null : LutaDivinaEstado.estilo(jogador);
            return estilo == null ? "" : estilo;
        } catch (RuntimeException | LinkageError fora) {
            return "";
        }
    }

    /** Se o estilo atual do jogador é de uma forma do patamar 2. */
    public static boolean emFormaII(ServerPlayer jogador) {
        try {
            return LutaDivinaII.ehEstiloII(LutaDivinaDados.atual(), estiloDe(jogador));
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /** Toca o golpe no jogador, se os golpes estão ligados. */
    public static boolean tocarGolpe(ServerPlayer jogador, String golpe) {
        try {
            // Short-circuit: with the golpes off, GolpesIIServidor is never called.
            return golpesAtivos() && GolpesIIServidor.tocarGolpe(jogador, golpe);
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /**
     * Delegates to NosLutaII only while the golpes are on; otherwise returns false.
     */
    public static boolean segurarCorrente(ServerPlayer jogador, int valor) {
        try {
            return golpesAtivos() && NosLutaII.segurarCorrente(jogador, valor);
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /**
     * Same rule as segurarCorrente: false while the golpes are off or on any error.
     */
    public static boolean fecharCorrente(ServerPlayer jogador, boolean valor) {
        try {
            return golpesAtivos() && NosLutaII.fecharCorrente(jogador, valor);
        } catch (RuntimeException | LinkageError fora) {
            return false;
        }
    }

    /** Recarrega o catálogo e devolve os erros; vazio quando não houve erro. */
    public static String recarregar() {
        try {
            return GolpesII.recarregar();
        } catch (RuntimeException | LinkageError fora) {
            // A null message becomes "null", so an exception never looks like success to callers
            // testing isEmpty.
            return String.valueOf(fora.getMessage());
        }
    }

    // ------------------------------------------------------- os ouvintes

    /** Registra um ouvinte pelo nome e devolve o nome; vazio se nome ou ouvinte faltarem. */
    public static String ouvir(String nome, Ouvinte ouvinte) {
        if (nome != null && ouvinte != null) {
            // Registering an existing name replaces the earlier listener.
            OUVINTES.put(nome, ouvinte);
            return nome;
        }
        return "";
    }

    /** Remove o ouvinte pelo nome. */
    public static boolean parar(String nome) {
        return nome != null && OUVINTES.remove(nome) != null;
    }

    /** Remove todos os ouvintes e devolve quantos havia. */
    public static int pararTodos() {
        int quantos = OUVINTES.size();
        OUVINTES.clear();
        return quantos;
    }

    /** Avisa cada ouvinte de um golpe; o erro de um ouvinte vai para o log e não para os outros. */
    static void avisarOuvintes(ServerPlayer jogador, String golpe, UUID alvo, boolean sinal, String extra) {
        if (OUVINTES.isEmpty() || jogador == null) {
            return;
        }
        String jogadorId = jogador.m_20148_().toString();
        String jogadorNome = jogador.m_36316_().getName();
        // Listeners never receive null: a missing target or extra is sent as "".
        String alvoId = alvo == null ? "" : alvo.toString();
        for (Map.Entry<String, Ouvinte> entrada : OUVINTES.entrySet()) {
            try {
                entrada.getValue().golpe(jogadorId, jogadorNome, golpe, alvoId, sinal, extra == null ? "" : extra);
            } catch (RuntimeException erro) {
                LogUtils.getLogger().warn("[LD2] ouvinte {}: {}", entrada.getKey(), erro.toString());
            }
        }
    }

    /** Quem escuta os golpes do patamar 2. */
    public interface Ouvinte {
        void golpe(String jogadorId, String jogadorNome, String golpe, String alvoId, boolean sinal, String extra);
    }
}
