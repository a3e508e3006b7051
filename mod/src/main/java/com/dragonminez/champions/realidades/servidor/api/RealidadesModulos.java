package com.dragonminez.champions.realidades.servidor.api;

/**
 * Registro das implementações plugáveis. Cada {@code registrar} troca a impl da interface
 * (último registro vence); sem registro, vale o esboço de {@link Esbocos}.
 */
public final class RealidadesModulos {
    private RealidadesModulos() {
    }

    /**
     * Volatile, so a registration made on one thread is seen by readers on others without locking.
     */
    private static volatile RealidadesSalas salas;
    private static volatile RealidadesPrototipos prototipos;
    private static volatile RealidadesRegras regras;
    private static volatile RealidadesConteudo conteudo;

    /** Registra a implementação das salas. */
    public static void registrarSalas(RealidadesSalas impl) {
        // Passing null acts like never registering, and the stub is used again.
        salas = impl;
    }

    /** Registra a implementação dos protótipos. */
    public static void registrarPrototipos(RealidadesPrototipos impl) {
        prototipos = impl;
    }

    /** Registra a implementação das regras. */
    public static void registrarRegras(RealidadesRegras impl) {
        regras = impl;
    }

    /** Registra a implementação do conteúdo. */
    public static void registrarConteudo(RealidadesConteudo impl) {
        conteudo = impl;
    }

    // ---

    /** Salas — o registrado, ou o esboço se ninguém registrou. Nunca null. */
    public static RealidadesSalas salas() {
        // Reads the field once into a local, so a concurrent limpar() between the check and the
        // return cannot yield null.
        RealidadesSalas r = salas;
        return r != null ? r : Esbocos.SALAS;
    }

    /** Protótipos — o registrado, ou o esboço se ninguém registrou. Nunca null. */
    public static RealidadesPrototipos prototipos() {
        RealidadesPrototipos r = prototipos;
        return r != null ? r : Esbocos.PROTOTIPOS;
    }

    /** Regras — o registrado, ou o esboço se ninguém registrou. Nunca null. */
    public static RealidadesRegras regras() {
        RealidadesRegras r = regras;
        return r != null ? r : Esbocos.REGRAS;
    }

    /** Conteúdo — o registrado, ou o esboço se ninguém registrou. Nunca null. */
    public static RealidadesConteudo conteudo() {
        RealidadesConteudo r = conteudo;
        return r != null ? r : Esbocos.CONTEUDO;
    }

    /** Diagnóstico curto (quem está registrado + de que tipo). */
    public static String status() {
        return "salas=" + nome(salas)
                + " prototipos=" + nome(prototipos)
                + " regras=" + nome(regras)
                + " conteudo=" + nome(conteudo);
    }

    private static String nome(Object impl) {
        return impl == null ? "esboço" : impl.getClass().getSimpleName();
    }

    /** Volta tudo pro esboço. */
    public static void limpar() {
        // Only the registrations reset. Esbocos settings such as duracaoSalaMs keep their values.
        salas = null;
        prototipos = null;
        regras = null;
        conteudo = null;
    }
}
