/*
 * Plans the rooms of a realidade and builds each running room from that plan. planejar gets the
 * room list from Plano, using the current SalasConfig and the realidade's content. It then stores
 * the plan keys, the base room key and the challenge in the context's data map, under keys ending
 * in the realidade id. iniciar reads those entries back: criar picks the concrete Sala for each
 * TipoSala, and TESTE_CAMPO rebuilds itself on the stored base and challenge. Markers and the
 * world are created on first use and cached in the same map, so later rooms in the context reuse
 * them.
 */
package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.prototipos.PrototiposModulo;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.servidor.api.RealidadesSalas;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

/**
 * Fachada do pacote de salas: planeja as salas de uma realidade,
 * guarda o plano no contexto e monta cada {@link Sala} concreta
 * a partir do TipoSala e dos Marcadores.
 */
public final class SalasModulo implements RealidadesSalas {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final SalasModulo INSTANCIA = new SalasModulo();

    /**
     * Fábrica do mundo usado pelas salas. O padrão devolve o
     * adaptador sobre Minecraft ({@link MundoMc}); pode ser trocada.
     */
    public static volatile Function<SubidaContexto, Mundo> fabricaMundo = MundoMc::new;

    /**
     * Prefixes for entries in contexto.dados(). K_BASE, K_DESAFIO and K_PLANO get the realidade id
     * appended and K_MARC gets the scenario, so several realidades can share one map. K_MUNDO is a
     * single key per context.
     */
    static final String K_BASE = "rl2a.base.";
    static final String K_DESAFIO = "rl2a.desafio.";
    static final String K_PLANO = "rl2a.plano.";
    static final String K_MUNDO = "rl2a.mundo";
    static final String K_MARC = "rl2a.marc.";

    private SalasModulo() {
    }

    @Override
    public List<TipoSala> planejar(SubidaContexto contexto, String realidadeId, Random random) {
        SalasConfig config = SalasConfig.atual();
        ConteudoRealidade conteudo = ConteudoRealidade.de(realidadeId);
        Plano.Resultado plano = Plano.planejar(realidadeId, conteudo, config, random);
        String chaveId = realidadeId == null ? "" : realidadeId;
        // Stores the plan's keys rather than the TipoSala list; avisarSurpresa later reads this
        // entry as a List and uses entry 1.
        contexto.dados().put(K_PLANO + chaveId, Plano.chaves(plano.salas()));
        // Written only when the plan has a base; criar falls back to CONFRONTO when this entry is
        // absent.
        if (plano.base() != null) {
            contexto.dados().put(K_BASE + chaveId, plano.base().chave());
        }
        // Skipped when empty, so criar sees null and uses SEM_DANO.
        if (!plano.desafio().isEmpty()) {
            contexto.dados().put(K_DESAFIO + chaveId, plano.desafio());
        }
        return plano.salas();
    }

    @Override
    public SalaExecucao iniciar(SubidaContexto contexto, TipoSala tipo, int indice) {
        SalasConfig config = SalasConfig.atual();
        String realidadeId = contexto.realidadeId();
        ConteudoRealidade conteudo = ConteudoRealidade.de(realidadeId);
        Marcadores marcadores = marcadores(contexto);
        Mundo mundo = mundo(contexto);
        // Semente determinística por subida, realidade e índice da sala.
        Random random = new Random(contexto.semente() * 1000003L
                + realidadeId.hashCode() * 31L + indice);
        // Worked seed: semente 2, hash 10, indice 3 gives 2000006 + 310 + 3 = 2000319. Rebuilding
        // the same room therefore draws the same values, as long as the draws keep their order
        // inside the constructors.
        Sala sala = criar(contexto, mundo, config, marcadores, conteudo,
                random, tipo, indice);
        // Na primeira sala, avisa a próxima a quem tem o leitor de rota.
        if (indice == 1) {
            // The notice is sent only when room 1 starts, not on later rooms.
            avisarSurpresa(contexto, realidadeId);
        }
        return sala;
    }

    /**
     * Monta a sala concreta de um tipo. O teste de campo roda
     * sobre a sala-base guardada no plano (cerco ou confronto).
     */
    static Sala criar(SubidaContexto contexto, Mundo mundo, SalasConfig config,
                      Marcadores marcadores, ConteudoRealidade conteudo,
                      Random random, TipoSala tipo, int indice) {
        // The switch covers each TipoSala. CERCO also gets a variant from SalaCerco.sortear, drawn
        // from the same random before the room is built.
        return switch (tipo) {
            case CONFRONTO -> new SalaConfronto(contexto, mundo, config,
                    marcadores, conteudo, random, tipo, indice);
            case CERCO -> new SalaCerco(contexto, mundo, config,
                    marcadores, conteudo, random, tipo, indice,
                    SalaCerco.sortear(config, random));
            case CACADA -> new SalaCacada(contexto, mundo, config,
                    marcadores, conteudo, random, tipo, indice);
            case ENCRUZILHADA -> new SalaEncruzilhada(contexto, mundo,
                    config, marcadores, conteudo, random, tipo, indice);
            case COFRE -> new SalaCofre(contexto, mundo, config,
                    marcadores, conteudo, random, tipo, indice);
            case CHEFE -> new SalaChefe(contexto, mundo, config,
                    marcadores, conteudo, random, tipo, indice);
            case TESTE_CAMPO -> {
                Object bruto = contexto.dados().get(K_BASE
                        + contexto.realidadeId());
                // Any stored key other than CERCO, or no key at all, gives a confronto room.
                TipoSala base = bruto == null ? TipoSala.CONFRONTO
                        : TipoSala.porChave(bruto.toString());
                Sala campo = base == TipoSala.CERCO
                        ? new SalaCerco(contexto, mundo, config,
                        marcadores, conteudo, random, tipo, indice,
                        SalaCerco.sortear(config, random))
                        : new SalaConfronto(contexto, mundo, config,
                        marcadores, conteudo, random, tipo, indice);
                Object desafio = contexto.dados().get(K_DESAFIO
                        + contexto.realidadeId());
                // Without a stored challenge the test defaults to no damage taken.
                String teste = desafio == null ? TesteCampo.SEM_DANO
                        : desafio.toString();
                // Seconds become milliseconds, e.g. duracaoS 12.5 gives 12500 ms; TesteCampo
                // raises anything under 5000 ms to 5000.
                campo.teste = new TesteCampo(campo, teste,
                        (long) (config.testeCampo.duracaoS * 1000.0));
                yield campo;
            }
        };
    }

    private static void avisarSurpresa(SubidaContexto contexto,
                                       String realidadeId) {
        Object p = contexto.dados().get(K_PLANO + realidadeId);
        // Returns early unless the plan was stored as a list with at least three entries, so short
        // plans get no notice.
        if (!(p instanceof List<?> lista) || lista.size() < 3) {
            return;
        }
        for (UUID jogador : contexto.jogadores()) {
            // Só quem tem o parâmetro do leitor de rota recebe o aviso.
            if (PrototiposModulo.param(contexto, jogador,
                    "leitor_rota", "mostraSurpresa", 0.0) <= 0.0) {
                continue;
            }
            // Each send has its own try, so one failure doesn't stop the notices to the remaining
            // players.
            try {
                // The payload names plan entry 1, the second room, under "sala2", timed from the
                // server clock.
                contexto.fx(jogador, new RealidadesFxS2C(FxTipo.SALA_AVISO,
                        "leitor_rota.surpresa", contexto.agoraServidorMs(),
                        4000, 0.0, 0.0, 0.0, 0.0F,
                        Sala.json("sala2", lista.get(1))));
            } catch (RuntimeException ignorada) {
                // falha no envio do FX é ignorada
            }
        }
    }

    /**
     * Marcadores do cenário: lidos uma vez e guardados no contexto.
     */
    public static Marcadores marcadores(SubidaContexto contexto) {
        // Cached per scenario, so the JSON is parsed once for each context and scenario.
        String chave = K_MARC + contexto.cenario();
        Object existente = contexto.dados().get(chave);
        if (existente instanceof Marcadores marcadores) {
            return marcadores;
        }
        Marcadores lidos = Marcadores.ler(contexto.marcadoresJson(),
                contexto.origem());
        contexto.dados().put(chave, lidos);
        return lidos;
    }

    static Mundo mundo(SubidaContexto contexto) {
        Object guardado = contexto.dados().get(K_MUNDO);
        if (guardado instanceof Mundo mundo) {
            return mundo;
        }
        // Uses whatever factory is set on first call; changing fabricaMundo later doesn't affect a
        // context that already cached its world.
        Mundo novo = fabricaMundo.apply(contexto);
        contexto.dados().put(K_MUNDO, novo);
        return novo;
    }
}
