package com.dragonminez.champions.colheita.api;

import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.colheita.servidor.ColheitaConfig;
import com.dragonminez.champions.colheita.servidor.ColheitaPremios;
import com.dragonminez.champions.colheita.servidor.ColheitaServico;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fachada do evento Colheita para chamadores externos. Cada método usa a mesma
 * lógica dos comandos do mod; devolve {@code ""} no sucesso e a MENSAGEM de erro
 * (exibível) se falhou.
 */
public final class ChampionsColheitaApi {

    /**
     * Static-only facade; the private constructor keeps it from being instantiated.
     */
    private ChampionsColheitaApi() {
    }

    // ---------- contexto compartilhado ----------

    static MinecraftServer servidor() {
        // Prefers the service's own server and falls back to the Forge lifecycle hook. The result
        // can still be null, and most callers turn that into "servidor indisponível" or a zero
        // result.
        MinecraftServer srv = ColheitaServico.servidor();
        return srv != null ? srv : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * Null or blank input yields null before any lookup.
     */
    static ServerPlayer jogador(String nickOuUuid) {
        MinecraftServer srv = servidor();
        if (srv == null || nickOuUuid == null || nickOuUuid.isBlank()) return null;
        java.util.UUID uuid;
        // A string that parses as a UUID is looked up only by UUID and never as a nick.
        try {
            uuid = java.util.UUID.fromString(nickOuUuid.trim());
        } catch (IllegalArgumentException ignorado) {
            // Not a UUID, so the trimmed text is treated as a nick.
            return srv.m_6846_().m_11255_(nickOuUuid.trim());
        }
        return srv.m_6846_().m_11259_(uuid);
    }

    static ColheitaConfig cfg() {
        return ColheitaConfig.get();
    }

    /** Persiste o ColheitaConfig, recarrega o mapa e sincroniza os jogadores. */
    static String salvar() {
        // Saving comes first and sync comes last, so players receive state built after the map
        // reload.
        ColheitaConfig.salvar();
        com.dragonminez.champions.colheita.servidor.ColheitaMapa.carregar();
        sync();
        return "";
    }

    /**
     * Without a server this does nothing. The bar is pushed once, then every player's personal
     * data is sent.
     */
    static void sync() {
        MinecraftServer srv = servidor();
        if (srv == null) return;
        ColheitaServico.sincronizarBarra(srv, true);
        for (ServerPlayer jogador : srv.m_6846_().m_11314_())
            ColheitaPremios.enviarPessoal(jogador, true);
    }

    // ---------- comandos externos e ciclo final publicado ----------

    /** Registra comandos do pagamento e dos gatilhos do encerramento. */
    public static void definirComandos(String premio, String faseFinal,
                                       String finalPronto, String finalEpilogo) {
        // Null becomes "" so later checks such as isBlank and equals on these fields never see
        // null.
        ColheitaPremios.comandoPremio = premio == null ? "" : premio;
        ColheitaServico.comandoEstagio = faseFinal == null ? "" : faseFinal;
        ColheitaServico.comandoPronto = finalPronto == null ? "" : finalPronto;
        ColheitaServico.comandoFinal = finalEpilogo == null ? "" : finalEpilogo;
    }

    /** O gatilho de final pronto já disparou. */
    public static boolean finalPronto() {
        MinecraftServer srv = servidor();
        // The final-cycle timestamps use 0 as "not set". Any positive value counts as fired,
        // started or finished.
        return srv != null && com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).finalProntoMs > 0L;
    }

    /** Momento do final pronto; 0 quando inexistente. */
    public static long finalProntoMs() {
        MinecraftServer srv = servidor();
        return srv == null ? 0L : com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).finalProntoMs;
    }

    /** Origem registrada do final pronto. */
    public static String finalOrigem() {
        MinecraftServer srv = servidor();
        return srv == null ? "" : com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).finalOrigem;
    }

    /** O final já foi marcado como iniciado. */
    public static boolean finalIniciado() {
        MinecraftServer srv = servidor();
        return srv != null && com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).finalInicioMs > 0L;
    }

    /** O final já foi marcado como concluído. */
    public static boolean finalConcluido() {
        MinecraftServer srv = servidor();
        return srv != null && com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).finalFimMs > 0L;
    }

    /** Dispara o gatilho de final pronto com origem admin. */
    public static String forcarFinalPronto() {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        // dispararPronto returns false when the trigger had already fired, so a second call
        // changes nothing and points to the resend command.
        return ColheitaServico.dispararPronto(srv, "admin")
                ? "" : "o gatilho já tinha disparado (/noiteadm final reenviar)";
    }

    /** Reenvia a notificação do gatilho já disparado; não cria estado novo. */
    public static String reenviarGatilho() {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        com.dragonminez.champions.colheita.servidor.ColheitaDados d =
                com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv);
        // Resending needs an existing trigger. With finalProntoMs at 0 it refuses and notifies no
        // one.
        if (d.finalProntoMs == 0L) return "o gatilho ainda não disparou";
        ColheitaServico.notificarPronto(srv, d);
        return "";
    }

    /** Marca o início do final. */
    public static String marcarFinalIniciado() {
        MinecraftServer srv = servidor();
        return srv == null ? "servidor indisponível" : ColheitaServico.marcarFinalIniciado(srv);
    }

    /** Marca a conclusão do final. */
    public static String marcarFinalConcluido() {
        MinecraftServer srv = servidor();
        return srv == null ? "servidor indisponível" : ColheitaServico.marcarFinalConcluido(srv);
    }

    /** Reseta o estado do final. */
    public static String resetarFinal() {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        ColheitaServico.resetarFinal(srv);
        return "";
    }

    // ---------- leitura ----------

    /** Resumo do estado do evento. */
    public static String status() {
        return ColheitaServico.status();
    }

    /** Nome da fase atual do evento. */
    public static String fase() {
        return ColheitaServico.fase().name();
    }

    /** {@code true} se o evento está aberto. */
    public static boolean aberto() {
        return ColheitaServico.aberto();
    }

    /** Almas acumuladas pela comunidade na sessão. */
    public static long almas() {
        MinecraftServer srv = servidor();
        return srv == null ? 0 : com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).almas;
    }

    /** Meta configurada da barra de almas. */
    public static long meta() {
        return cfg().barra.meta;
    }

    /** Fração atual da barra. */
    public static double fracao() {
        return ColheitaServico.fracao();
    }

    /** Estágio de progressão atual (0..4). */
    public static int estagio() {
        return ColheitaServico.estagio();
    }

    /** Doces de um jogador (nick ou UUID). {@code 0} se desconhecido ou sem ficha. */
    public static long docesDe(String nickOuUuid) {
        MinecraftServer srv = servidor();
        java.util.UUID uuid = uuid(nickOuUuid);
        if (srv == null || uuid == null) return 0;
        com.dragonminez.champions.colheita.servidor.ColheitaDados.Ficha f =
                com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).fichas.get(uuid);
        return f == null ? 0 : f.doces;
    }

    /** Almas pessoais de um jogador (nick/UUID). {@code 0} se desconhecido ou sem ficha. */
    public static long almasDe(String nickOuUuid) {
        MinecraftServer srv = servidor();
        java.util.UUID uuid = uuid(nickOuUuid);
        if (srv == null || uuid == null) return 0;
        com.dragonminez.champions.colheita.servidor.ColheitaDados.Ficha f =
                com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).fichas.get(uuid);
        return f == null ? 0 : f.almas;
    }

    /** {@code true} se o jogador está online e no campo. */
    public static boolean noCampo(String nickOuUuid) {
        ServerPlayer jogador = jogador(nickOuUuid);
        return jogador != null && ColheitaServico.noCampo(jogador);
    }

    static java.util.UUID uuid(String nickOuUuid) {
        ServerPlayer jogador = jogador(nickOuUuid);
        if (jogador != null) return jogador.m_20148_();
        try { // offline com UUID é alvo válido para a ficha
            return java.util.UUID.fromString(nickOuUuid.trim());
        } catch (RuntimeException ignorado) {
            return null;
        }
    }

    // ---------- config & mapa ----------

    /** Relê a config e o mapa do disco e sincroniza. */
    public static String recarregar() {
        ColheitaConfig.carregar();
        com.dragonminez.champions.colheita.servidor.ColheitaMapa.carregar();
        sync();
        return "";
    }

    /**
     * Ancora o mapa no bloco do jogador, com a rotação em {@code graus}
     * arredondada a 0/90/180/270. O ponto é gravado na config; o erro do
     * carregamento volta aqui.
     */
    public static String mapaAncorar(String admin, int graus) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        ColheitaConfig.Mapa m = cfg().mapa;
        m.usar = true;
        m.dimensao = jogador.m_9236_().m_46472_().m_135782_().toString();
        m.x = jogador.m_146903_();
        m.y = jogador.m_146904_();
        m.z = jogador.m_146907_();
        // Rounds to the nearest quarter turn, then wraps into 0..270. For example, 135 gives 1.5,
        // which rounds to 2 and yields 180. -100 gives -1, which yields -90 and then 270. 400
        // gives 4, which yields 360 and then 0.
        m.rotacao = Math.floorMod(Math.round(graus / 90f) * 90, 360);
        ColheitaConfig.salvar();
        com.dragonminez.champions.colheita.servidor.ColheitaMapa.Estado e =
                com.dragonminez.champions.colheita.servidor.ColheitaMapa.carregar();
        sync();
        // The anchor is saved even when loading fails, so a non-empty result is a warning, not a
        // rollback.
        return e.erro().isEmpty() ? "" : "⚠ ancorado, mas: " + e.erro();
    }

    /**
     * Ancora o mapa na coordenada dada, com a rotação em {@code graus}
     * arredondada a 0/90/180/270. O ponto é gravado na config.
     */
    public static String mapaAncorarEm(String dimensao, int x, int y, int z,
                                       int graus) {
        ColheitaConfig.Mapa m = cfg().mapa;
        m.usar = true;
        m.dimensao = dimensao;
        m.x = x;
        m.y = y;
        m.z = z;
        m.rotacao = Math.floorMod(Math.round(graus / 90f) * 90, 360);
        ColheitaConfig.salvar();
        com.dragonminez.champions.colheita.servidor.ColheitaMapa.Estado e =
                com.dragonminez.champions.colheita.servidor.ColheitaMapa.carregar();
        sync();
        return e.erro().isEmpty() ? "" : "⚠ ancorado, mas: " + e.erro();
    }

    /** Recarrega o mapa do disco e sincroniza; devolve o erro do carregamento. */
    public static String mapaRecarregar() {
        com.dragonminez.champions.colheita.servidor.ColheitaMapa.Estado e =
                com.dragonminez.champions.colheita.servidor.ColheitaMapa.carregar();
        sync();
        return e.erro().isEmpty() ? "" : e.erro();
    }

    /** Desliga o mapa colado. */
    public static String mapaDesligar() {
        cfg().mapa.usar = false;
        return salvar();
    }

    /** Status do mapa colado em uma linha. */
    public static String mapaStatus() {
        return com.dragonminez.champions.colheita.servidor.ColheitaMapa.status();
    }

    /** Origem legível do mapa em uso. */
    public static String mapaOrigem() {
        return com.dragonminez.champions.colheita.servidor.ColheitaMapa.get().origem();
    }

    /**
     * Regiões do mapa em uso. Forma: {@code id|dimensao|x0|y0|z0|x1|y1|z1|flags}.
     */
    public static String[] mapaRegioes() {
        var e = com.dragonminez.champions.colheita.servidor.ColheitaMapa.get();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (var r : e.regioes()) {
            // All regions share the map's dimension. Fields are pipe-separated and there is one
            // string per region. With no regions the array is empty.
            out.add(r.id() + "|" + e.dimensao() + "|" + r.x0() + "|" + r.y0() + "|" + r.z0()
                    + "|" + r.x1() + "|" + r.y1() + "|" + r.z1() + "|" + r.flags());
        }
        return out.toArray(new String[0]);
    }

    /**
     * Teleporta o admin a um POI do mapa. Alvos: {@code retorno | portal | rei |
     * chegada | monumento}, {@code zona:<id>} (centro da zona, em base+2) ou
     * {@code cabine:<id>}. Alvo desconhecido cai na chegada.
     */
    public static String mapaIr(String admin, String alvo) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        // Carrying dragon balls blocks the teleport before any map or dimension lookup.
        if (com.dragonminez.champions.dragon.DragonCarrierGuard.recusarSaida(jogador))
            return "carrega esferas do dragão";
        var e = com.dragonminez.champions.colheita.servidor.ColheitaMapa.get();
        var dim = servidor().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(e.dimensao())));
        if (dim == null) return "dimensão ausente: " + e.dimensao();

        double x, y, z;
        // A null target means the arrival point. Lower-casing lets "ZONA:" and "Portal" match too.
        String qual = alvo == null ? "chegada" : alvo.trim().toLowerCase(java.util.Locale.ROOT);
        if (qual.startsWith("zona:")) {
            // substring(5) drops the "zona:" prefix. The id is compared in its lower-cased form.
            var zona = com.dragonminez.champions.colheita.servidor.ColheitaMapa.zona(qual.substring(5));
            if (zona == null) return "zona desconhecida";
            // Two blocks above the zone base, at its centre.
            x = zona.cx(); y = zona.base() + 2.0; z = zona.cz();
        } else if (qual.startsWith("cabine:")) {
            var todas = e.cabines();
            var c = todas.stream().filter(cc -> cc.id().equals(qual.substring(7)))
                    .findFirst().orElse(null);
            if (c == null) return "cabine desconhecida";
            x = c.x(); y = c.y(); z = c.z() + 2.0;
        } else {
            var p = switch (qual) {
                case "retorno" -> e.retorno();
                case "portal" -> e.portal();
                case "rei" -> e.rei();
                case "monumento" -> e.monumento();
                default -> e.chegada();
            };
            x = p.x(); y = p.y(); z = p.z();
            // "portal" e "rei" deslocam 16 blocos em Z a partir do ponto.
            if (qual.equals("portal") || qual.equals("rei")) z += 16;
        }
        jogador.m_8999_(dim, x, y, z, jogador.m_146908_(), jogador.m_146909_());
        return "";
    }

    // ---------- operação ----------

    /**
     * Força a FASE do evento. {@code auto} zera o forçado; {@code pronto},
     * {@code final} e {@code epilogo} acionam os passos do final; as demais
     * precisam ser uma fase conhecida.
     */
    public static String definirFase(String fase) {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        var d = com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv);
        // A null input becomes "", which valueOf rejects, so it ends in the list of phases.
        String novo = fase == null ? "" : fase.trim().toUpperCase(java.util.Locale.ROOT);
        if (novo.equals("AUTO")) {
            d.faseForcada = "";
        } else {
            // These three names run the final steps and return their results directly. They never
            // write faseForcada and never reach the sync below.
            if (novo.equals("PRONTO")) return forcarFinalPronto();
            if (novo.equals("FINAL")) return marcarFinalIniciado();
            if (novo.equals("EPILOGO")) return marcarFinalConcluido();
            // Only used to validate the name; valueOf throws for anything that is not an exact
            // constant of Fase.
            try { com.dragonminez.champions.colheita.servidor.ColheitaServico.Fase.valueOf(novo); }
            catch (IllegalArgumentException ruim) {
                return "fases: auto, desligado, ativo, pronto, final, epilogo, encerrado";
            }
            d.faseForcada = novo;
        }
        d.m_77762_();
        sync();
        return "";
    }

    /** Define o acúmulo de almas da barra (mínimo 0). */
    public static String barraDefinir(long almas) {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        var d = com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv);
        // Negative totals are clamped to 0. The announced stage below is only ever lowered here,
        // never raised.
        d.almas = Math.max(0, almas);
        // Se o acúmulo baixou o estágio, rebaixa o anunciado para que a subida
        // volte a ser anunciada.
        if (ColheitaCalc.estagioDa(fracao())
                < d.estagioAnunciado)
            d.estagioAnunciado = ColheitaCalc
                    .estagioDa(fracao());
        d.m_77762_();
        ColheitaServico.sincronizarBarra(srv, true);
        return "";
    }

    /** Soma almas ao acúmulo da barra (negativo desconta). */
    public static String barraSomar(long delta) {
        // A negative delta subtracts, but the result never drops below 0 because barraDefinir
        // clamps it.
        return barraDefinir(almas() + delta);
    }

    /** Define o acúmulo por PORCENTAGEM da meta (0..100). */
    public static String barraPercentual(double pct) {
        // The percentage is clamped to 0..100 and rounded to whole souls. For example, a goal of
        // 1000 at 12.5 gives 125, and 150 is treated as 100.
        double p = Math.max(0, Math.min(100, pct));
        return barraDefinir(Math.round(meta() * p / 100.0));
    }

    /** Muda a META da barra. Mínimo 1. */
    public static String barraMeta(long meta) {
        // Zero and negative goals are rejected before anything is saved.
        if (meta < 1) return "meta mínima 1";
        cfg().barra.meta = meta;
        return salvar();
    }

    /** Muda o MULTIPLICADOR de almas da barra (0 a 100). */
    public static String barraMultiplicador(double multiplicador) {
        // isFinite is needed because NaN fails both range comparisons and would otherwise be
        // accepted.
        if (!Double.isFinite(multiplicador) || multiplicador < 0 || multiplicador > 100)
            return "multiplicador de 0 a 100";
        cfg().barra.multiplicador = multiplicador;
        return salvar();
    }

    /** Liga/desliga o RITMO da barra. */
    public static String barraRitmo(boolean on) {
        cfg().barra.ritmo = on;
        return salvar();
    }

    /** Trava o ESTÁGIO de progressão ({@code -1} = auto pela barra; 0..4 = à mão). */
    public static String estagioForcado(int estagio) {
        // -1 is the only value below 0 that is accepted, and it means automatic.
        if (estagio < -1 || estagio > 4) return "estágio de 0 a 4 (ou auto)";
        cfg().barra.estagioForcado = estagio;
        return salvar();
    }

    /**
     * Posiciona o portal no ponto do jogador, virado para ele.
     * {@code altura} é o ajuste de Y.
     */
    public static String portalAqui(String admin, double altura) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        // Com o mapa colado, a âncora do portal vem do MARKERS.json.
        if (cfg().mapa.usar) return "com o mapa ancorado, o portal vem do MARKERS.json (ancoras.portal)";
        // Only allowed when the admin is in the event dimension, so the saved point belongs to
        // that world.
        if (!ColheitaServico.dimensaoDoCampo(jogador.m_9236_()))
            return "vá para a dimensão do evento (" + cfg().campo.dimensao + ")";
        var p = cfg().portal;
        p.x = jogador.m_20185_();
        p.y = jogador.m_20186_() + altura;
        p.z = jogador.m_20189_();
        // Face do portal = yaw + 180, normalizada a 0..360.
        p.yaw = (jogador.m_146908_() + 180f) % 360f;
        // Java's % keeps the sign of the dividend. For example, a yaw of -270 gives -90 % 360 =
        // -90, which this turns into 270.
        if (p.yaw < 0) p.yaw += 360f;
        return salvar();
    }

    /**
     * Monta o Campo embutido. Com o mapa colado, a montagem só ocorre com
     * {@code forcar}.
     */
    public static String campoGerar(boolean forcar) {
        MinecraftServer srv = servidor();
        if (srv == null) return "servidor indisponível";
        // Generating with the pasted map active requires forcar.
        if (cfg().mapa.usar && !forcar)
            return "o mapa colado está em uso (/noiteadm mapa desligar para o campo embutido)";
        int di = com.dragonminez.champions.colheita.servidor.ColheitaCampo.garantir(srv, forcar);
        // A negative return from garantir signals that the configured dimension does not exist.
        if (di < 0) return "a dimensão " + cfg().campo.dimensao + " não existe";
        return "";
    }

    // ---------- testes ----------

    /** Teleporta o jogador ao centro da 1ª zona do mapa montado. */
    public static String irAoCampo(String admin) {
        // Uses the first zone in list order. With no zones it stops before any teleport.
        var zonas = com.dragonminez.champions.colheita.servidor.ColheitaMapa.get().zonas();
        if (zonas.isEmpty()) return "sem zonas";
        return mapaIr(admin, "zona:" + zonas.get(0).id());
    }

    /** Teleporta o jogador para a chegada do mapa. */
    public static String irAChegada(String admin) {
        return mapaIr(admin, "chegada");
    }

    /** Remove os mobs do evento. Devolve quantos. */
    public static int limparMobs() {
        MinecraftServer srv = servidor();
        return srv == null ? 0 : com.dragonminez.champions.colheita.servidor.ColheitaMobs.limparTodos(srv);
    }

    /** Linha de estado de um jogador (nick/UUID): ficha + marco + nível justo. */
    public static String info(String nickOuUuid) {
        MinecraftServer srv = servidor();
        java.util.UUID uuid = uuid(nickOuUuid);
        if (srv == null || uuid == null) return "jogador desconhecido";
        var f = com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).fichas.get(uuid);
        if (f == null) return "sem ficha";
        ServerPlayer jogador = jogador(nickOuUuid);
        // Milestones and dailies are printed in binary, one bit per flag; for example 5 prints as
        // "101". The level and TP fields appear only when the player is online.
        return String.format(java.util.Locale.ROOT,
                "%s: doces %d (ganhos %d) | almas %d | abates hoje %d (total %d) | "
                        + "elites hoje %d | ceifadores hoje %d | giros %d (pity %d/%d) | "
                        + "marcos P %s C %s | diárias %s | cosméticos %s%s",
                f.nome, f.doces, f.docesGanhos, f.almas, f.abatesDia, f.abatesTotal,
                f.elitesDia, f.ceifadoresDia, f.giros, f.pityRara, f.pityLendaria,
                Long.toBinaryString(f.marcosP), Long.toBinaryString(f.marcosC),
                Integer.toBinaryString(f.diariasFeitas), f.ganhos,
                jogador == null ? ""
                        : " | nível justo " + com.dragonminez.champions.colheita.servidor.ColheitaMobs.nivelJusto(jogador, 1.3)
                        + " | TP/abate " + com.dragonminez.champions.colheita.servidor.ColheitaMobs.tpPorAbate(jogador));
    }

    /** Concede doces ao jogador online. */
    public static String doces(String nick, long valor, boolean daRoleta) {
        ServerPlayer jogador = jogador(nick);
        if (jogador == null) return "jogador offline";
        com.dragonminez.champions.colheita.servidor.ColheitaPremios.docesAdmin(jogador, valor, daRoleta);
        return "";
    }

    /** Soma almas pessoais ao jogador (mínimo 0). */
    public static String almasPessoais(String nick, long valor) {
        ServerPlayer jogador = jogador(nick);
        if (jogador == null) return "jogador offline";
        var d = com.dragonminez.champions.colheita.servidor.ColheitaDados.de(jogador.f_8924_);
        var f = d.ficha(jogador.m_20148_());
        // Works only for online players. A negative value subtracts, but never below 0.
        f.almas = Math.max(0, f.almas + valor);
        com.dragonminez.champions.colheita.servidor.ColheitaDados.de(jogador.f_8924_).m_77762_();
        com.dragonminez.champions.colheita.servidor.ColheitaPremios.enviarPessoal(jogador, false);
        return "";
    }

    /** Zera a ficha do evento de um jogador. */
    public static String resetar(String nickOuUuid) {
        MinecraftServer srv = servidor();
        java.util.UUID uuid = uuid(nickOuUuid);
        if (srv == null || uuid == null) return "jogador desconhecido";
        // Also works for an offline player given by UUID. Only an online player gets the refresh.
        com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).fichas.remove(uuid);
        com.dragonminez.champions.colheita.servidor.ColheitaDados.de(srv).m_77762_();
        ServerPlayer jogador = jogador(nickOuUuid);
        if (jogador != null) com.dragonminez.champions.colheita.servidor.ColheitaPremios.enviarPessoal(jogador, false);
        return "";
    }

    /**
     * Pagamentos de TESTE: espelha cada doce concedido no CHAT do servidor, sem
     * o Skript. Com o comando real já configurado, recusa (não duplicaria).
     */
    public static String testePagamentos(boolean on) {
        String eco = "say [colheita-teste] {jogador} {recurso} {quantidade} {id}";
        // Refuses only when a different non-blank command is set. Turning it off clears only the
        // echo, so a real command is never wiped here.
        if (on) {
            if (!com.dragonminez.champions.colheita.servidor.ColheitaPremios.comandoPremio.isBlank()
                    && !com.dragonminez.champions.colheita.servidor.ColheitaPremios.comandoPremio.equals(eco))
                return "o Skript já define o pagamento real";
            com.dragonminez.champions.colheita.servidor.ColheitaPremios.comandoPremio = eco;
        } else if (com.dragonminez.champions.colheita.servidor.ColheitaPremios.comandoPremio.equals(eco)) {
            com.dragonminez.champions.colheita.servidor.ColheitaPremios.comandoPremio = "";
        }
        return "";
    }

    /** Faz nascer um monstro perto do jogador (rank opcional: normal/elite/ceifador). */
    public static String testeMob(String admin, String rank) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        if (!com.dragonminez.champions.colheita.servidor.ColheitaServico.noCampo(jogador))
            return "vá para o Campo das Abóboras (/noiteadm campo ir)";
        // Rank inválido devolve erro.
        String rk = null;
        // A null or blank rank leaves rk null, so the spawn uses its default rank.
        if (rank != null && !rank.isBlank()) {
            rk = rank.trim().toLowerCase(java.util.Locale.ROOT);
            if (!rk.equals("elite") && !rk.equals("ceifador") && !rk.equals("normal"))
                return "rank: normal, elite, ceifador";
        }
        // A false return from the spawn means no free spot was found nearby.
        return com.dragonminez.champions.colheita.servidor.ColheitaMobs
                .nascerPara((ServerLevel) jogador.m_9236_(), jogador, rk) ? "" : "sem lugar livre perto";
    }

    /** Faz nascer um LACAIO por id (abobora, doce, tumulo, ...) perto do jogador. */
    public static String testeCriatura(String admin, String lacaio) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        if (!com.dragonminez.champions.colheita.criatura.ColheitaModelos.lacaio(lacaio))
            return "criaturas: abobora, espantalho, doce, tumulo, oco";
        // O nascimento usa a zona em que o jogador está, o tier dela e a ficha dele.
        var zona = com.dragonminez.champions.colheita.servidor.ColheitaServico.zona(jogador);
        if (zona == null) return "vá para uma zona de farm (/noiteadm campo ir)";
        var ficha = com.dragonminez.champions.colheita.servidor.ColheitaDados.de(jogador.f_8924_)
                .ficha(jogador.m_20148_());
        return com.dragonminez.champions.colheita.servidor.ColheitaMobs.nascerCriatura((ServerLevel) jogador.m_9236_(),
                jogador, zona, cfg().tier(zona.tier()), "normal", lacaio, ficha) ? "" : "sem lugar livre perto";
    }

    /** Inicia um chefe para o jogador. */
    public static String chefeIniciar(String admin, double extra) {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes
                .iniciar(servidor(), admin, extra);
    }

    /** Simula golpes no chefe vivo. */
    public static String chefeGolpes(String admin, double dano) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes.golpesTeste(jogador, dano);
    }

    /** Aplica um susto no jogador (nível limitado a 0..5). */
    public static String testeSusto(String admin, int fase) {
        ServerPlayer jogador = jogador(admin);
        if (jogador == null) return "jogador offline";
        // The level is clamped to 0..5. For example, 9 becomes 5 and -2 becomes 0.
        com.dragonminez.champions.colheita.servidor.ColheitaSustos
                .assustar(jogador, Math.max(0, Math.min(5, fase)));
        return "";
    }

    /** Força o chefe vivo a morrer na hora. */
    public static String chefeMatar() {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes.matar();
    }

    /** Cancela o chefe vivo. */
    public static String chefeCancelar() {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes
                .cancelar(servidor());
    }

    /** Linha de estado do chefe. */
    public static String chefeStatus() {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes.status();
    }

    /** Ajusta/consulta a VIDA do chefe vivo. */
    public static String chefeVida(double valor) {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes.vida(valor);
    }

    /** Força o próximo golpe do chefe vivo. */
    public static String chefeGolpe(String nome) {
        return com.dragonminez.champions.colheita.servidor.ColheitaChefes.forcar(nome);
    }

    /**
     * Tabela de CHANCES da roleta, calculada a partir dos pesos vivos: o
     * cabeçalho de custos e uma linha por raridade, com a chance normal e a do
     * giro garantido.
     */
    public static String chances() {
        var c = cfg();
        // The second argument picks the normal roll (0) or the guaranteed one (1).
        double[] geral = ColheitaCalc.chances(c.raridadesCalc(), 0);
        double[] garantido = ColheitaCalc.chances(c.raridadesCalc(), 1);
        StringBuilder out = new StringBuilder();
        out.append("custo ").append(c.roleta.custo).append(" / 10x ").append(c.roleta.custo10)
                .append(" | garantia rara a cada ").append(c.roleta.garantiaRaraCada)
                .append(", lendária a cada ").append(c.roleta.garantiaLendariaCada);
        // Assumes both arrays are indexed in the same order as roleta.raridades.
        for (int i = 0; i < c.roleta.raridades.size(); i++) {
            out.append(String.format(java.util.Locale.ROOT,
                    "\n%s: %.2f%% (giro garantido: %.2f%%) — %d prêmio(s)",
                    c.roleta.raridades.get(i).id, geral[i], garantido[i],
                    c.roleta.raridades.get(i).premios.size()));
        }
        return out.toString();
    }
}
