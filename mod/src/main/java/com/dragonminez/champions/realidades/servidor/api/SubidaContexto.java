package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A fatia do estado de uma subida que as impls plugáveis usam. */
public interface SubidaContexto {

    /** Id da subida. */
    String subida();

    /** A rota atual. */
    Rota rota();

    /** Nome da instância. */
    String instancia();

    /** Id da dimensão da realidade. */
    String dimensao();

    /** Mundo da realidade. */
    ServerLevel nivel();

    /** Semente da subida. */
    long semente();

    /** Semana da subida. */
    String semana();

    /** Id da divergência ("" se não tem). */
    String divergencia();

    /** Se a subida é co-op. */
    boolean dupla();

    /** Os uuids do grupo. */
    List<UUID> jogadores();

    /** Quem do grupo está online agora. */
    List<ServerPlayer> online();

    /** Posição no itinerário. */
    int posicao();

    /** Id da realidade atual. */
    String realidadeId();

    /** Sala atual dentro da realidade. */
    int salaIndice();

    /** Tipo da sala atual. */
    TipoSala tipoSala();

    /** Cenário da realidade atual. */
    String cenario();

    /** Origem do mundo da realidade. */
    double[] origem();

    /** JSON dos marcadores do cenário. */
    String marcadoresJson();

    /** Tempo da subida agora. */
    long agoraMs();

    /** Tempo do servidor agora, em ms. */
    long agoraServidorMs();

    /** Nível de laboratório do membro. */
    int labNivel(UUID membro);

    /** MK atual do membro para o id dado. */
    int mk(UUID membro, String idOuEstilo);

    /** Protótipos do membro na subida: pares {id do protótipo, nível}. */
    List<String[]> prototiposDe(UUID membro);

    /** Manda um efeito visual a todo o grupo. */
    void fx(RealidadesFxS2C pacote);

    /** Manda um efeito visual a um jogador. */
    void fx(UUID destino, RealidadesFxS2C pacote);

    /** Registra uma queda do jogador. */
    void queda(ServerPlayer jogador, String causa);

    /** Dá vestígios ao grupo, com o motivo. */
    void somarVestigios(int v, String motivo);

    /** Pode nascer mais um inimigo agora? */
    boolean podeNascerInimigo();

    /** Registra um inimigo como vivo. */
    void registrarInimigo(UUID id);

    /** Um inimigo saiu do mundo. */
    void inimigoSaiu(UUID id);

    /** Quantos inimigos vivos o grupo tem agora. */
    int inimigosVivos();

    /** Teto de inimigos simultâneos. */
    int tetoInimigos();

    /** Atualiza o medidor da regra. */
    void regraMedidor(float valor);

    /** Próximo evento agendado da regra. */
    void regraProxima(long quandoMs);

    /** Pontos pra somar na subida. */
    void pontos(int v);

    // ---- grupo e contabilidade -----------------------------------------------

    /** Contabiliza o dano causado por um membro. */
    void danoCausado(UUID membro, double dano);

    /** Marca a subida como assistida. */
    void marcarAssistida(String motivo);

    /** Mapa de dados livre da subida. */
    Map<String, Object> dados();

    /** Dá um protótipo ao membro; true se deu. Default: false. */
    default boolean darPrototipo(UUID membro, String id, int nivel) {
        // The default gives nothing and returns false. Callers must check the result before
        // assuming the member got the prototype.
        return false;
    }

    /** Porta escolhida; true se aceita. Default: false. */
    default boolean portaEscolhida(int escolha) {
        // The default rejects every door choice, whatever the value of escolha.
        return false;
    }
}
