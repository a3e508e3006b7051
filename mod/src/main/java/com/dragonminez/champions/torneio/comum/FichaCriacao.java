/*
 * Snapshot the server sends so the client can build the create-tournament screen. The canonical
 * constructor normalizes every field: texts are bounded, lists are capped and stripped of nulls by
 * Fio, and a null limites or taxa is replaced by a default so escrever can call them without
 * checks. The two shorter constructors chain into it, first with no pacotes and then with
 * LimitesTaxa.DESLIGADO. comTaxa rebuilds a copy with a given taxa. escrever and ler walk the
 * fields in one fixed order, and each list cap in ler equals the one in the constructor.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tudo que a tela precisa pra montar o "Criar Torneio": se pode criar, quais arenas,
 * habilidades (com categoria pra agrupar na UI), os limites e os problemas.
 *
 * <p>Traz também as regras vigentes em JSON, o código das regras, os pacotes de prêmio
 * e os limites da taxa.
 */
public record FichaCriacao(long agoraMs, boolean podeCriar, String bloqueio,
                           java.util.List<String> bloqueioArgs, long liberaEmMs, int ativos, int maxAtivos,
                           LimitesComunidade limites, java.util.List<BaseComunidade> bases,
                           java.util.List<ArenaOpcao> arenas, java.util.List<com.dragonminez.champions.regras.HabilidadeOpcao> habilidades,
                           java.util.List<Problema> problemas, int criadoId,
                           String regrasJson, String codigoRegras,
                           java.util.List<PacotePremio> pacotes, LimitesTaxa taxa) {

    /**
     * Caps pacotes both here in the constructor and in ler.
     */
    public static final int MAX_PACOTES = 16;

    public FichaCriacao {
        bloqueio = TorneioIds.txt(bloqueio, 96);
        // bloqueioArgs keeps at most 4 entries; a fifth is dropped, and ler never reads more than
        // 4 either.
        bloqueioArgs = Fio.textos(bloqueioArgs, 4, 64);
        limites = limites == null ? LimitesComunidade.VAZIO : limites;
        bases = Fio.copia(bases, 16);
        arenas = Fio.copia(arenas, 96);
        // The caps 16, 96 and 512 used here are the same numbers ler applies to each incoming
        // count.
        habilidades = Fio.copia(habilidades, 512);
        problemas = Fio.copia(problemas, 32);
        regrasJson = TorneioIds.txt(regrasJson, 4096);
        codigoRegras = TorneioIds.txt(codigoRegras, 16);
        pacotes = Fio.copia(pacotes, MAX_PACOTES);
        taxa = taxa == null ? LimitesTaxa.DESLIGADO : taxa;
    }

    /** Sem a taxa (fica desligada). */
    public FichaCriacao(long agoraMs, boolean podeCriar, String bloqueio,
                        java.util.List<String> bloqueioArgs, long liberaEmMs, int ativos, int maxAtivos,
                        LimitesComunidade limites, java.util.List<BaseComunidade> bases,
                        java.util.List<ArenaOpcao> arenas, java.util.List<com.dragonminez.champions.regras.HabilidadeOpcao> habilidades,
                        java.util.List<Problema> problemas, int criadoId,
                        String regrasJson, String codigoRegras, java.util.List<PacotePremio> pacotes) {
        // Passes LimitesTaxa.DESLIGADO explicitly, the same value the canonical constructor
        // substitutes for a null taxa.
        this(agoraMs, podeCriar, bloqueio, bloqueioArgs, liberaEmMs, ativos, maxAtivos, limites, bases, arenas,
                habilidades, problemas, criadoId, regrasJson, codigoRegras, pacotes, LimitesTaxa.DESLIGADO);
    }

    /** Sem os pacotes também. */
    public FichaCriacao(long agoraMs, boolean podeCriar, String bloqueio,
                        java.util.List<String> bloqueioArgs, long liberaEmMs, int ativos, int maxAtivos,
                        LimitesComunidade limites, java.util.List<BaseComunidade> bases,
                        java.util.List<ArenaOpcao> arenas, java.util.List<com.dragonminez.champions.regras.HabilidadeOpcao> habilidades,
                        java.util.List<Problema> problemas, int criadoId,
                        String regrasJson, String codigoRegras) {
        // Chains through the sixteen-argument constructor, so taxa also ends up as DESLIGADO.
        this(agoraMs, podeCriar, bloqueio, bloqueioArgs, liberaEmMs, ativos, maxAtivos, limites, bases, arenas,
                habilidades, problemas, criadoId, regrasJson, codigoRegras, java.util.List.of());
    }

    /** A mesma ficha com a taxa preenchida. */
    public FichaCriacao comTaxa(LimitesTaxa t) {
        // Goes through the canonical constructor, so a null t becomes LimitesTaxa.DESLIGADO.
        return new FichaCriacao(agoraMs, podeCriar, bloqueio, bloqueioArgs, liberaEmMs, ativos, maxAtivos, limites,
                bases, arenas, habilidades, problemas, criadoId, regrasJson, codigoRegras, pacotes, t);
    }

    /** Recusa imediata (sem catálogos). */
    public static FichaCriacao recusada(long agoraMs, String bloqueio, Object... args) {
        java.util.List<String> a = new java.util.ArrayList<>();
        // Each arg becomes its String.valueOf text, so a null element turns into "null", and a
        // null array leaves the list empty. For example, recusada(t, "x", 3, null) gives args
        // ["3", "null"].
        if (args != null) for (Object o : args) a.add(String.valueOf(o));
        // The result has podeCriar false, criadoId -1 and empty catalogs. Through the
        // fifteen-argument constructor it also gets no pacotes and taxa DESLIGADO.
        return new FichaCriacao(agoraMs, false, bloqueio, a, 0L, 0, 0, LimitesComunidade.VAZIO,
                java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of(), -1, "", "");
    }

    /**
     * Must read the exact sequence escrever writes; a mismatch in any field shifts every read
     * after it.
     */
    public static FichaCriacao ler(FriendlyByteBuf b) {
        long agora = b.readLong();
        boolean pode = b.readBoolean();
        String bloqueio = b.m_130136_(96);
        java.util.List<String> args = Fio.lerTextos(b, 4, 64);
        long libera = b.readLong();
        int ativos = b.m_130242_(), max = b.m_130242_();
        LimitesComunidade limites = LimitesComunidade.ler(b);
        // Each count goes through Math.min with the constructor's limit, which bounds the
        // preallocated ArrayList and the loop. The constructor then caps the list again.
        int nb = Math.min(b.m_130242_(), 16);
        java.util.List<BaseComunidade> bases = new java.util.ArrayList<>(nb);
        for (int i = 0; i < nb; i++) bases.add(BaseComunidade.ler(b));
        int na = Math.min(b.m_130242_(), 96);
        java.util.List<ArenaOpcao> arenas = new java.util.ArrayList<>(na);
        for (int i = 0; i < na; i++) arenas.add(ArenaOpcao.ler(b));
        int nh = Math.min(b.m_130242_(), 512);
        java.util.List<com.dragonminez.champions.regras.HabilidadeOpcao> habs = new java.util.ArrayList<>(nh);
        for (int i = 0; i < nh; i++) {
            // HabilidadeOpcao is read inline in escrever's order: id (64), nome (96), nomeChave,
            // categoria. Left-to-right argument evaluation keeps these reads in that order.
            habs.add(new com.dragonminez.champions.regras.HabilidadeOpcao(
                    b.m_130136_(64), b.m_130136_(96), b.readBoolean(), b.readByte()));
        }
        java.util.List<Problema> problemas = Problema.lerLista(b);
        int criado = b.m_130242_();
        String regras = b.m_130136_(4096);
        String codigo = b.m_130136_(16);
        int np = Math.min(b.m_130242_(), MAX_PACOTES);
        java.util.List<PacotePremio> pacotes = new java.util.ArrayList<>(np);
        for (int i = 0; i < np; i++) pacotes.add(PacotePremio.ler(b));
        // taxa comes last, matching escrever.
        LimitesTaxa taxa = LimitesTaxa.ler(b);
        return new FichaCriacao(agora, pode, bloqueio, args, libera, ativos, max, limites, bases, arenas, habs,
                problemas, criado, regras, codigo, pacotes, taxa);
    }

    /**
     * List sizes are written as they are, because the constructor has already capped them to what
     * ler accepts.
     */
    public void escrever(FriendlyByteBuf b) {
        b.writeLong(agoraMs);
        b.writeBoolean(podeCriar);
        b.m_130072_(bloqueio, 96);
        Fio.escreverTextos(b, bloqueioArgs, 64);
        b.writeLong(liberaEmMs);
        b.m_130130_(ativos);
        b.m_130130_(maxAtivos);
        limites.escrever(b);
        b.m_130130_(bases.size());
        for (BaseComunidade x : bases)
            x.escrever(b);
        b.m_130130_(arenas.size());
        for (ArenaOpcao x : arenas)
            x.escrever(b);
        b.m_130130_(habilidades.size());
        // Mirror of the inline read in ler; a change to one side needs the same change on the
        // other.
        for (com.dragonminez.champions.regras.HabilidadeOpcao h : habilidades) {
            b.m_130072_(h.id(), 64);
            b.m_130072_(h.nome(), 96);
            b.writeBoolean(h.nomeChave());
            b.writeByte(h.categoria());
        }
        Problema.escreverLista(b, problemas);
        b.m_130130_(criadoId);
        b.m_130072_(regrasJson, 4096);
        b.m_130072_(codigoRegras, 16);
        b.m_130130_(pacotes.size());
        for (PacotePremio p : pacotes) p.escrever(b);
        taxa.escrever(b);
    }
}
