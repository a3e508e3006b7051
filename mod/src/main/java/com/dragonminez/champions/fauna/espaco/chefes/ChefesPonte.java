package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bosses.comum.Medalha;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tomadas pelas quais os Chefes falam com o resto da fauna do Espaco.
 *
 * <p>Cada tomada tem um default neutro (chave desligada, especie fechada,
 * config vazio, efeito, pagador e ouvinte silenciosos); instalar {@code null}
 * volta ao neutro.</p>
 */
public final class ChefesPonte {

    private ChefesPonte() {}

    /**
     * Um participante da luta grande: o jogador, a conta, o nome exibido, a
     * medalha, os golpes, quanto tempo esteve ativo e se a participacao foi cheia.
     */
    public record Premio(ServerPlayer jogador, String conta,
                         String nome, Medalha medalha,
                         double golpes, long ativoMs, boolean cheio) {}

    /**
     * A tomada da entrega: a luta grande terminou, com a especie, o lugar,
     * as partes e o instante.
     */
    @FunctionalInterface
    public interface Pagador {
        void lutaGrande(String especie, String lugar, List<Premio> partes, long agoraMs);
    }

    /**
     * A tomada do ouvido: um evento da jornada de um jogador com uma especie.
     */
    @FunctionalInterface
    public interface Ouvinte {
        void evento(ServerPlayer jogador, String especie, String evento);
    }

    /**
     * A tomada do efeito: envia um efeito curto do Chefe aos jogadores perto
     * de um ponto, dentro de um raio.
     */
    @FunctionalInterface
    public interface Efeito {
        void enviar(ServerLevel nivel, V3 perto, double raio, String nome,
                    String especie, int corpo, double x, double y, double z,
                    float a, float b, float c);
    }

    /**
     * Every tap is volatile so a value installed on one thread is seen by the threads reading it.
     */
    static volatile Efeito efeito = (n, p, r, nome, e, c, x, y, z, a, b, cc) -> {};

    /** Tomada do efeito. Null cai no neutro (nao faz nada). */
    public static void efeito(Efeito e) {
        efeito = e == null ? (n, p, r, nome, es, c, x, y, z, a, b, cc) -> {} : e;
    }

    /**
     * The neutral state is key off, no species enabled, empty config, never reduced, and silent.
     */
    static volatile BooleanSupplier chave = () -> false;
    static volatile Predicate<String> especie = id -> false;
    static volatile Supplier<JsonObject> config = JsonObject::new;
    static volatile BooleanSupplier reduzido = () -> false;
    /**
     * Unlike the other taps, the neutral permission lets every fight open.
     */
    static volatile BiPredicate<String, V3> podeAbrir = (lugar, pos) -> true;
    static volatile Consumer<String> fechou = lugar -> {};

    /** Tomada do aviso de que a luta fechou. Null cai no neutro (nao faz nada). */
    public static void fechou(Consumer<String> c) {
        fechou = c == null ? l -> {} : c;
    }
    static volatile Pagador pagador = (e, l, p, t) -> {};
    static volatile Ouvinte ouvinte = (p, e, ev) -> {};

    public static void chave(BooleanSupplier s) { chave = s == null ? () -> false : s; }
    public static void especie(Predicate<String> p) { especie = p == null ? id -> false : p; }
    public static void config(Supplier<JsonObject> s) { config = s == null ? JsonObject::new : s; }

    /** Tomada do modo reduzido. Null devolve neutro (nunca reduz). */
    public static void reduzido(BooleanSupplier s) {
        reduzido = s == null ? () -> false : s;
    }

    /** Tomada da permissao de abrir uma luta no lugar e posicao. Null deixa abrir livre. */
    public static void podeAbrir(BiPredicate<String, V3> p) {
        podeAbrir = p == null ? (l, pos) -> true : p;
    }

    public static void pagador(Pagador p) { pagador = p == null ? (e, l, x, t) -> {} : p; }
    public static void ouvinte(Ouvinte o) { ouvinte = o == null ? (p, e, ev) -> {} : o; }

    /**
     * The factory has no neutral value. Null keeps ligada() false.
     */
    static volatile FabricaCorpo fabrica = null;

    /**
     * Null is accepted as it is and switches the bosses off.
     */
    public static void fabrica(FabricaCorpo f) { fabrica = f; }

    // ---- consultas, sempre protegidas ----------------------------------

    static boolean ligada() {
        // Both the key and a factory are required. An exception from the key counts as off.
        try { return chave.getAsBoolean() && fabrica != null; }
        catch (RuntimeException | LinkageError falha) { return false; }
    }

    static boolean habilitada(String id) {
        // A predicate that throws counts as the species being disabled.
        try { return especie.test(id); }
        catch (RuntimeException | LinkageError falha) { return false; }
    }

    static JsonObject secao() {
        // A null or failing config yields a fresh empty object on each call.
        try { JsonObject o = config.get(); return o == null ? new JsonObject() : o; }
        catch (RuntimeException | LinkageError falha) { return new JsonObject(); }
    }
}
