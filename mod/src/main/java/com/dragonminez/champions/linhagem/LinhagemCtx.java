package com.dragonminez.champions.linhagem;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Porta de ação que um efeito de nó usa para tocar o mundo: predicados e ações sobre o jogador, o oponente e o mundo.
 */
public interface LinhagemCtx {

    // ---- identidade e tempo ----
    ServerPlayer jogador();

    /**
     * Must be in 0 to 9, the indices of LinhagemIds.RACAS, or global() yields -1.
     */
    int raca();

    /**
     * Must be in 0 to 19 for global() to resolve; see LinhagemIds.no for the path and position
     * layout.
     */
    int no();

    default int global() {
        // Yields -1 when either index is out of range, so callers must not use the result as an
        // array index unchecked.
        return LinhagemIds.global(raca(), no());
    }

    LivingEntity oponente();

    boolean pvp();

    long agora();

    // ---- parâmetros e estado ----
    /** Parâmetro numérico do nó pela chave. */
    double f(String chave);

    /** Parâmetro arredondado ao inteiro mais próximo. */
    default int i(String chave) {
        // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. The long result is then
        // narrowed to int.
        return (int) Math.round(f(chave));
    }

    /** Parâmetro em segundos convertido em ticks. */
    default int ticks(String chaveSegundos) {
        // 20 ticks per second. For example, 1.5 s gives 30 ticks, and 0.07 s gives 1.4, which
        // rounds to 1.
        return (int) Math.round(f(chaveSegundos) * 20.0);
    }

    boolean emRecarga();

    int recargaRestante();

    void recarga(int ticks);

    default void recargaSegundos(String chave) {
        // The key is read as seconds, not ticks, and goes through the same rounding as ticks().
        recarga(ticks(chave));
    }

    boolean emRecarga(UUID id);

    void recarga(UUID id, int ticks);

    boolean emLuta();

    int tempoDeLuta();

    boolean usadoNaLuta(String chave);

    void usarNaLuta(String chave);

    // ---- estado por partida ----
    <T> T estado(Class<T> tipo, Supplier<T> padrao);

    // ---- carga (stacks) ----
    /** Acumula um stack de carga. */
    boolean ganharCarga();

    void cargas(int maximo, int janelaTicks);

    void janela(int tamanho, int ticks);

    // ---- leituras do combate ----
    double vida();

    double vigor();

    double ki();

    double vidaDe(LivingEntity alvo);

    double poder(LivingEntity alvo);

    LivingEntity alvoTravado();

    double distancia(LivingEntity alvo);

    boolean apanhouHa(int ticks);

    boolean errouHa(LivingEntity alvo, int ticks);

    boolean ehChefe(LivingEntity alvo);

    boolean saiuDeAtordoamentoHa(LivingEntity alvo, int ticks);

    boolean carregando();

    /** Id da técnica que o jogador carrega agora. */
    String tecnicaCarregando();

    // ---- ações sobre o jogador ----
    void curar(double fracaoVidaMaxima);

    void vigorMais(double fracao);

    void kiMais(double fracao);

    void kiSomar(BigDecimal quantia);

    boolean pagarVigor(BigDecimal quantia);

    /** Corta a pausa de regeneração do Vigor. */
    void semPausaVigor();

    /** Suspende a regeneração da guarda do alvo por {@code ticks}. */
    void semRegenGuarda(LivingEntity alvo, int ticks);

    /** Multiplica a regeneração da guarda do alvo por {@code fator} durante {@code ticks}. */
    void regenGuarda(LivingEntity alvo, double fator, int ticks);

    /** Impede a regeneração de vida do alvo por {@code ticks}. */
    void semRegenVida(LivingEntity alvo, int ticks);

    void custoFuga(LivingEntity alvo, double guardaRestante, int ticks);

    void semParry(LivingEntity alvo, int ticks);

    /** Cancela a carga de técnica do alvo. */
    void cancelarCarga(LivingEntity alvo);

    /** Garante a reação mínima média no alvo. */
    void reacaoMinimaMedia(LivingEntity alvo);

    /** Adianta em {@code fracao} a recarga de técnica mais longa do jogador. */
    void reduzirRecargaTecnica(double fracao);

    /** Adianta em {@code fracao} a recarga restante do nó {@code globalRef}. */
    void reduzirRecargaPassiva(int globalRef, double fracao);

    /** Abre a janela de contra-ataque contra o alvo. */
    void abrirContraAtaque(LivingEntity alvo);

    /** Invulnerabilidade por {@code ticks}. */
    void invulneravel(int ticks);

    /** Impede a cura de chegar ao jogador por {@code ticks}. */
    void semCura(int ticks);

    /** Carrega a barra de batalha do jogador. */
    void barraDeBatalha(int pontos);

    /** Reduz o próximo dano recebido pela fração {@code reducao}, válido por até {@code segundos}. */
    void escudo(double reducao, int segundos);

    /** Altera a velocidade do alvo pelo {@code fator} por {@code ticks}. */
    void velocidade(LivingEntity alvo, double fator, int ticks);

    // ---- posição, movimento e leituras do alvo ----
    net.minecraft.world.phys.Vec3 posicao();

    net.minecraft.world.phys.Vec3 posicaoDe(LivingEntity alvo);

    net.minecraft.world.phys.Vec3 olhar();

    net.minecraft.world.phys.Vec3 movimento();

    /** Ângulo entre o olhar do jogador e a direção até o alvo. */
    double angulo(LivingEntity alvo);

    int bloqueandoHa();

    boolean transformado(LivingEntity alvo);

    int contagemRacial();

    double guarda();

    int corDaAura(LivingEntity alvo);

    String arquetipo(LivingEntity alvo);

    String tipoKi(String idTecnica);

    List<String> efeitosNegativos(LivingEntity alvo);

    boolean tracoAtivo();

    int marcasMinhasEm(LivingEntity alvo);

    /** Diz, sem consumir nada, se o alvo tem pelo menos {@code minimo} marcas do jogador. */
    boolean temMarca(LivingEntity alvo, int minimo);

    LivingEntity ultimoAtacanteDe(LivingEntity alvo);

    List<LivingEntity> aliados(double raio);

    List<LivingEntity> inimigos(double raio);

    <T> T estadoDe(int globalRef, Class<T> tipo);

    // ---- ações sobre o alvo e o mundo ----
    void curarOutro(LivingEntity alvo, double fracaoVidaMaxima);

    boolean limparEfeito(LivingEntity alvo);

    void limparLentidao();

    /** Impede ataques por {@code ticks}. */
    void semAtacar(int ticks);

    /** Tira uma fração da guarda do alvo. */
    void danoGuarda(LivingEntity alvo, double fracao);

    /** Devolve uma fração da guarda do próprio jogador. */
    void restaurarGuarda(double fracao);

    void quebrarGuarda(LivingEntity alvo);

    void abrirFinalizacao(LivingEntity alvo);

    void stagger(LivingEntity alvo, int ticks);

    void enraizar(LivingEntity alvo, int ticks);

    void queimar(LivingEntity alvo, double fracaoVidaMaxima, int ticks);

    void zona(net.minecraft.world.phys.Vec3 centro, double raio, int ticks, BiConsumer<LinhagemCtx, LivingEntity> aCadaTick);

    void onda(double raio, double forca, double danoCentro);

    void empurrar(LivingEntity alvo, double forca);

    /** Move o jogador até o destino; devolve se conseguiu. */
    boolean passoPara(net.minecraft.world.phys.Vec3 destino);

    /** Ponto a {@code distancia} blocos atrás do alvo. */
    net.minecraft.world.phys.Vec3 atrasDe(LivingEntity alvo, double distancia);

    void drenarKi(LivingEntity alvo, double fracao, double cura);

    void escudoVida(double fracao, int ticks);

    void devolverProjetil(Entity projetil, double multiplicador);

    void destruirProjetil(Entity projetil);

    /** Projéteis em voo perto do jogador. */
    List<Entity> projeteisPerto(double raio);

    boolean projetilPequeno(Entity projetil);

    /** Guia o projétil até o alvo. */
    void guiar(Entity projetil, LivingEntity alvo);

    /** Multiplica a aceleração do projétil. */
    void acelerar(Entity projetil, double multiplicador);

    void prioridadeProjetil(Entity projetil, int segmentosNoTopo);

    /** Ergue uma barreira ao redor do jogador e devolve o id para desfazê-la. */
    int erguerBarreira(float raio, float altura, int durationTicks);

    boolean barreiraAtiva(int barreiraId);

    void desfazerBarreira(int barreiraId);

    void medo(LivingEntity alvo, int ticks);

    /** Credita o zenkai; devolve se houve algo a creditar. */
    boolean creditarZenkai();

    void estenderTraco(int ticks);

    void dashDoAlvo(LivingEntity alvo, double preferido, double recuo, int ticks);

    void cargaDoAlvo(LivingEntity alvo, double fracaoVidaMaxima, int ticks);

    void guardaRecebidaDe(LivingEntity alvo, double fracaoDaSoma, int ticks);

    void curaDoAlvo(LivingEntity alvo, double fracaoVidaMaxima, int ticks);

    /** Regeneração do alvo pela fração informada da capacidade máxima do recurso. */
    void regenDoAlvo(LivingEntity alvo, Recurso recurso, double fracaoDaMax, int ticks);

    boolean noAr(LivingEntity alvo);

    void cancelarIt(LivingEntity alvo);

    void morrer();

    // ---- corpo de projeção e cenas ----
    com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity corpo(String id);

    void cena(int td, LivingEntity alvo);

    void cena(int td, LivingEntity alvo, int df);

    /** Deixa uma marca do tipo {@code td} no alvo. */
    void marca(LivingEntity alvo, int td, int segsDuracao, int maxEmpilhe);

    /** Cena pontual ancorada numa posição. */
    void cena(int td, LivingEntity alvo, int df, net.minecraft.world.phys.Vec3 pos);

    void marcaSo(LivingEntity alvo, int td, int segsDuracao, int maxEmpilhe);

    void log(String dominio, String texto);

    // ---- valores exatos ----
    BigDecimal vidaMax();

    BigDecimal vidaAtual();

    BigDecimal kiMax();

    BigDecimal kiAtual();

    BigDecimal vigorMax();

    BigDecimal vigorAtual();

    BigDecimal guardaDe(LivingEntity alvo);

    BigDecimal guardaMaxDe(LivingEntity alvo);

    /** Fração da guarda do alvo (atual/máxima), limitada a [0, 1]; 0 se não há guarda máxima. */
    default double fracaoGuardaDe(LivingEntity e) {
        // A missing or non-positive maximum returns 0 before any division, so there is no
        // ArithmeticException on a zero divisor.
        BigDecimal max = guardaMaxDe(e);
        if (max == null || max.signum() <= 0) {
            return 0;
        }
        // Divides at 8 decimal places, HALF_EVEN, then clamps. For example, 30/120 gives 0.25, and
        // an overfilled 150/120 reads as 1.
        return Math.max(0, Math.min(1, guardaDe(e).divide(max, 8, java.math.RoundingMode.HALF_EVEN).doubleValue()));
    }

    /** Paga uma quantia fixa de Ki. */
    boolean pagarKi(BigDecimal quantia);

    /** Soma uma quantia fixa de Ki. */
    default void somarKi(BigDecimal quantia) {
        // This is just another name for kiSomar, so both entry points behave the same.
        kiSomar(quantia);
    }

    /** Soma uma quantia fixa de Vigor. */
    void somarVigor(BigDecimal quantia);

    /** Altera a velocidade do alvo pelo {@code fator} por {@code ticks}. */
    void velocidadeTicks(LivingEntity alvo, double fator, int ticks);

    /** Lentidão pelo canônico de velocidade, com o {@code fator} limitado a 1. */
    default void lentidaoTicks(LivingEntity alvo, double fator, int ticks) {
        // Factors above 1 become 1, so this call can only leave speed as is or lower it. Factors
        // below 1 pass through.
        velocidadeTicks(alvo, Math.min(1, fator), ticks);
    }

    // ---- dívida ----
    /** Grava um dreno de vida diferido por {@code duracaoTicks}. */
    void divida(BigDecimal vidaDiferida, int duracaoTicks);

    /** Dívida em fração da vida máxima do jogador. */
    default void dividaFracao(double fracaoVidaMax, int duracaoTicks) {
        // Zero, negative and NaN fractions record no debt, because NaN > 0 is false.
        if (fracaoVidaMax > 0) {
            // For example, vidaMax 400 with fraction 0.25 defers 100 health.
            divida(vidaMax().multiply(BigDecimal.valueOf(fracaoVidaMax)), duracaoTicks);
        }
    }

    /** Saldo da dívida. */
    BigDecimal dividaRestante();

    /** Cancela a dívida e devolve o saldo. */
    BigDecimal cancelarDivida();

    // ---- recargas ----
    /** Adianta em {@code fracao} todas as recargas de técnica do jogador. */
    void reduzirRecargaTodas(double fracao);

    /** Recarga restante em ticks de um nó pelo id global. */
    int recargaRestanteDe(int globalRef);

    boolean aliadoEmLuta(LivingEntity alvo);

    /** Marca do tipo {@code tipo} no alvo com a origem {@code tipoOrigem}. */
    void marcaPor(int tipo, LivingEntity alvo, int segsDuracao, int maxEmpilhe, int tipoOrigem);

    /** Torna a marca {@code tipo} do alvo não limpável. */
    void naoLimpavel(LivingEntity alvo, int tipo);

    /** Custo de fuga sem recarga. */
    void custoFugaUnico(LivingEntity alvo, double guardaAoFugir, int ticks);

    /** Diz se o custo de fuga único desse alvo ainda está ativo. */
    boolean custoFugaUnicoAtivo(LivingEntity alvo);

    /** Adia a volta do alvo à postura neutra. */
    void adiarVoltaPostura(LivingEntity alvo, double fracao, int ticksEquivalentes);

    /** Esconde o corpo de projeção por {@code ticks}. */
    void esconderCorpo(int ticks);

    /** Diz se o corpo de projeção continua oculto. */
    boolean corpoOculto();
}
