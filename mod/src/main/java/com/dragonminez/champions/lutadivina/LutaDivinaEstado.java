package com.dragonminez.champions.lutadivina;

import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.lutadivina.patamar2.LutaDivinaII;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Qual estilo de arma o jogador usa agora, decidido pela raça + grupo + forma
 * ativos e pelo visível. No servidor o visível sai da sessão; no cliente
 * vem de {@link #visivelCliente}.
 */
public final class LutaDivinaEstado {
    private LutaDivinaEstado() {}

    /** Hook do cliente: leitor do visível do lado do cliente. */
    public static volatile Function<LivingEntity, int[]>
            visivelCliente = e -> null;

    /** Estilo divino do atacante, ou {@code null}. */
    public static String estilo(LivingEntity ent) {
        if (!(ent instanceof Player player)) return null;
        final LutaDivinaConfig cfg = LutaDivinaConfig.atual();
        if (!cfg.ativa()) return null;
        // Tudo atrás de catch (RuntimeException | LinkageError), inclusive o
        // StatsProvider: uma falha aqui só registra o aviso e devolve null.
        try {
            final StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return null;
            final com.dragonminez.common.stats.character.Character character = data.getCharacter();
            if (character == null || !character.hasActiveForm()) return null;
            final int[] visivel = visivel(player);
            // Demon dentro do círculo usa o modo "circulo"; senão, o modo do patamar II.
            final String modoC20 = "demon".equalsIgnoreCase(character.getRaceName())
                    && dentroDoCirculo(player) ? "circulo" : LutaDivinaII.modo(player);
            return estiloPara(LutaDivinaDados.atual(), cfg,
                    character.getRaceName(), character.getActiveFormGroup(),
                    character.getActiveForm(), visivel, modoC20);
        } catch (RuntimeException | LinkageError e) {
            LutaDivinaAviso.uma("LutaDivinaEstado.estilo", e);
            return null;
        }
    }

    /** A {@link LutaDivinaDados.Forma} do estilo atual do portador, ou {@code null}. */
    public static LutaDivinaDados.Forma forma(LivingEntity ent) {
        final String e = estilo(ent);
        return e == null ? null : LutaDivinaDados.atual().formaDoEstilo(e);
    }

    /** Núcleo puro: mapeamento + config + um valor visível → estilo
     *  (valor negativo = sem visível). */
    public static String estiloPara(LutaDivinaDados dados, LutaDivinaConfig cfg,
            String raca, String grupo, String forma, int valorVisivel) {
        // Only a negative value means "no visible"; 0 is a real reading of slot 0.
        return estiloPara(dados, cfg, raca, grupo, forma,
                valorVisivel < 0 ? null : new int[]{valorVisivel});
    }

    /** Variante com o visível em vários slots, sem modo extra. */
    public static String estiloPara(LutaDivinaDados dados, LutaDivinaConfig cfg,
            String raca, String grupo, String forma, int[] visivel) {
        return estiloPara(dados, cfg, raca, grupo, forma, visivel, null);
    }

    /**
     * Variante com MODO extra: o modo entra no fim da cadeia de chaves
     * procuradas; se o JSON não tem essa variante, cai no estilo do estado
     * como antes.
     */
    public static String estiloPara(LutaDivinaDados dados, LutaDivinaConfig cfg,
            String raca, String grupo, String forma, int[] visivel, String modo) {
        if (dados == null || cfg == null || !cfg.ativa()) return null;
        final LutaDivinaDados.Forma mapeada = dados.formaDoDmz(raca, grupo, forma);
        // Formas do patamar II resolvem pelo próprio caminho.
        if (LutaDivinaII.ehII(mapeada)) return LutaDivinaII.estiloII(mapeada, cfg, visivel, modo);
        if (mapeada != null && cfg.racaAtiva(mapeada.racaDivina)) {
            String[] chaves = nomesDoEstado(mapeada.racaDivina, visivel, cfg.instintoPleno());
            // Estados paramétricos do JSON ("estadoParametros") entram na frente.
            if (cfg.estadosDaAssinatura()) chaves = comParametros(mapeada, visivel, chaves);
            final String[] ordem;
            // The mode goes last, so any matching state key wins over it.
            if (modo != null) {
                ordem = new String[chaves.length + 1];
                System.arraycopy(chaves, 0, ordem, 0, chaves.length);
                ordem[chaves.length] = modo;
            } else {
                ordem = chaves;
            }
            for (String chave : ordem) {
                // Com a flag desligada, as assinaturas são puladas.
                if (!cfg.estadosDaAssinatura() && ASSINATURAS.contains(chave)) continue;
                // variantes and estilos are parallel by index. Matching ignores case and the first
                // hit wins.
                for (int k = 0; k < mapeada.variantes.size(); k++) {
                    if (mapeada.variantes.get(k).equalsIgnoreCase(chave)) {
                        return mapeada.estilos.get(k);
                    }
                }
                // Variante composta "primeiraVariante+chave".
                if (!mapeada.variantes.isEmpty()) {
                    // For example, with variantes[0] "base" and key "poder", this searches for
                    // "base+poder".
                    final String combo = mapeada.variantes.get(0) + "+" + chave;
                    for (int k = 0; k < mapeada.variantes.size(); k++) {
                        if (mapeada.variantes.get(k).equalsIgnoreCase(combo)) {
                            return mapeada.estilos.get(k);
                        }
                    }
                }
            }
            // Forma numerada: o slot 0 (mínimo 1) escolhe o estado; as fixas usam 0.
            return mapeada.estiloDoEstado(
                    mapeada.numerado() ? Math.max(1, valor(visivel, 0)) : 0, null);
        }
        return null;
    }

    /**
     * Android: para cada entrada de "estadoParametros" cujo "sistema" é o
     * sistema dominante do visível e cujo mínimo de "celulas" é atingido,
     * põe a chave "sistema+entrada" antes das chaves recebidas. Sem nada a
     * acrescentar, devolve o array de entrada intacto.
     */
    static String[] comParametros(LutaDivinaDados.Forma mapeada, int[] visivel, String[] chaves) {
        if (mapeada == null || mapeada.bruto == null || visivel == null
                || !"android".equalsIgnoreCase(mapeada.racaDivina)) return chaves;
        final JsonElement mapa = mapeada.bruto.get("estadoParametros");
        if (mapa == null || !mapa.isJsonObject()) return chaves;
        // The limit of 3 is a slot count. It keeps the index within SISTEMAS (0..2).
        final int dominante = maior(visivel, LIMIAR_FIRMEZA);
        if (dominante < 0) return chaves;
        final String sistema = SISTEMAS[dominante];
        final List<String> extras = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : mapa.getAsJsonObject().entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            final JsonObject regra = e.getValue().getAsJsonObject();
            final boolean valida = regra.has("sistema") && regra.get("sistema").isJsonPrimitive()
                    && sistema.equalsIgnoreCase(regra.get("sistema").getAsString());
            if (!valida) continue;
            // Sem "celulas" a entrada nunca é atingida.
            final int celulas = regra.has("celulas") && regra.get("celulas").isJsonPrimitive()
                    ? regra.get("celulas").getAsInt() : Integer.MAX_VALUE;
            // Example: visible {1,4,2} gives "blindagem". An entry "x" with celulas 3 adds
            // "blindagem+x".
            if (valor(visivel, dominante) >= celulas) extras.add(sistema + "+" + e.getKey());
        }
        if (extras.isEmpty()) return chaves;
        // The extras keep the JSON object's entry order and come before every received key.
        final String[] movido = new String[extras.size() + chaves.length];
        for (int i = 0; i < extras.size(); i++) movido[i] = extras.get(i);
        for (int i = 0; i < chaves.length; i++) movido[extras.size() + i] = chaves[i];
        return movido;
    }

    /** Sistemas do Android, indexados por 0..2. */
    static final String[] SISTEMAS = {"ataque", "blindagem", "propulsao"};

    /** Chaves de assinatura, ignoradas quando os estados da assinatura estão desligados. */
    static final Set<String> ASSINATURAS = Set.of("chamaPlena", "instinto", "firmeza5", "arteCompleta");

    /**
     * 5 is the default minimum of slot 1 for "instinto".
     */
    static String[] nomesDoEstado(String raca, int[] visivel) {
        return nomesDoEstado(raca, visivel, 5);
    }

    /** Chaves de estado da raça para o visível; {@code pleno} é o mínimo do
     *  slot 1 para o "instinto" do Sphinxian. */
    static String[] nomesDoEstado(String raca, int[] visivel, int pleno) {
        if (visivel == null || visivel.length == 0 || raca == null) return new String[0];
        // Locale.ROOT: a chave do switch é inglês fixo; com o locale padrão do
        // host (tr, az...) "SAIYAN" viraria "saıyan" e nenhum caso casaria.
        return switch (raca.toLowerCase(Locale.ROOT)) {
            case "saiyan" -> {
                final int energia = valor(visivel, 0);
                // Only the exact values 2 and 4 count; 3 or 5 give no key.
                final boolean chama = energia == CHAMA_PLENA || energia == INTERIOR_PLENA;
                yield chama ? new String[]{"chamaPlena"} : new String[0];
            }
            case "namekian" -> // bit 2 do slot 1
                (valor(visivel, 1) & 2) != 0 ? new String[]{"poder"} : new String[0];
            case "majin" -> (valor(visivel, 1) & 1) != 0 ? new String[]{"inchado"} : new String[0];
            case "grays" -> {
                final int valor = valor(visivel, 0);
                // At 5 or more both keys come out, with "firmeza5" first so its variant wins.
                yield valor >= FIRMEZA_PLENA
                        ? new String[]{"firmeza5", "firmeza"} : valor >= LIMIAR_FIRMEZA
                        ? new String[]{"firmeza"} : new String[0];
            }
            case "android" -> {
                // Ties go to the lower index: {3,3,0} picks "ataque". A dominant value below 3
                // falls to "equilibrado".
                final int k = maior(visivel, LIMIAR_FIRMEZA);
                if (k < 0 || valor(visivel, k) < LIMIAR_CELULAS) {
                    yield new String[]{"equilibrado", "eq"}; // nenhum sistema com 3 células
                }
                final String sis = SISTEMAS[k];
                // These short aliases are in the same order as SISTEMAS.
                final String sga = new String[]{"atq", "bld", "prp"}[k];
                yield new String[]{sis, sga};
            }
            // Only the value 1 counts, not 1 or more.
            case "human" -> valor(visivel, 1) == 1
                    ? new String[]{"arteCompleta"} : new String[0];
            case "sphinxian" -> valor(visivel, 1) >= pleno
                    ? new String[]{"instinto"} : new String[0];
            case "bioandroid" -> {
                final int k = maior(visivel, LIMIAR_FIRMEZA);
                if (k < 0 ||
                        valor(visivel, k) < LIMIAR_TRILHA) {
                    yield new String[0];
                }
                // k comes from the first 3 slots, so it always indexes this 3-name array.
                yield new String[]{new String[]{"impacto", "energia", "quebra"}[k]};
            }
            default -> new String[0];
        };
    }

    /** Valor do slot, ou 0 se o visível é nulo ou o slot está fora do array. */
    private static int valor(int[] visivel, int slot) {
        return visivel != null && slot >= 0 && slot < visivel.length ? visivel[slot] : 0;
    }

    /** Índice do maior valor entre os primeiros {@code limiar} slots (empate
     *  fica com o menor índice); -1 se não há slot. */
    private static int maior(int[] visivel, int limiar) {
        int k = -1;
        // visivel must not be null; both callers check this before calling. An empty array returns
        // -1.
        for (int i = 0; i < Math.min(limiar, visivel.length); i++) {
            if (k < 0 || visivel[i] > visivel[k]) k = i;
        }
        return k;
    }

    /** Mínimo do sistema dominante do Bioandroid. */
    static final int LIMIAR_TRILHA = 2;

    /** Células mínimas do sistema dominante do Android. */
    static final int LIMIAR_CELULAS = 3;

    /** Firmeza dos Grays: valor 3 dá "firmeza"; valor 5 soma "firmeza5". */
    static final int LIMIAR_FIRMEZA = 3;
    static final int FIRMEZA_PLENA = 5;
    /** Valores do slot 0 do Saiyan que dão "chamaPlena". */
    static final int CHAMA_PLENA = 2;
    static final int INTERIOR_PLENA = 4;

    /** Hook do cliente: diz se a entidade está dentro do círculo. */
    public static volatile Predicate<LivingEntity> circuloCliente =
            e -> false;

    /** Se o jogador está dentro de uma marca de forma 1 do visível (no
     *  cliente, pelo {@link #circuloCliente}). */
    static boolean dentroDoCirculo(Player player) {
        // A failing client hook counts as outside.
        if (player.m_9236_().m_5776_()) { // cliente
            try {
                return circuloCliente.test(player);
            } catch (RuntimeException re) {
                return false;
            }
        }
        try {
            final SessaoDivina s =
                    DivinoServico
                            .sessao(player.m_20148_());
            final VisivelDados vis =
                    s == null ? null : s.ultimoVisivel;
            if (vis == null) return false;
            for (VisivelDados.Marca m : vis.marcas()) {
                // Only form-1 marks count. Height is ignored.
                if (m.forma() == 1 && dentro(player.m_20185_(), player.m_20189_(), m.x(), m.z(), m.raio())) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ex) {
            return false;
        } catch (LinkageError le) {
            return false;
        }
    }

    /** Ponto (px, pz) dentro do disco XZ; raio ≤ 0 nunca contém. */
    public static boolean dentro(double px, double pz, double cx, double cz, double raio) {
        final double dx = px - cx;
        final double dz = pz - cz;
        // The boundary counts as inside. Example: radius 2 with dx 1.2 and dz 1.6 gives 1.44 +
        // 2.56 = 4 ≤ 4, so the point is inside. A non-positive radius fails before any distance is
        // used.
        return raio > 0 && dx * dx + dz * dz <= raio * raio;
    }

    /** Último visível: no cliente pelo {@link #visivelCliente}, no servidor
     *  pela sessão; {@code null} se não há. */
    static int[] visivel(Player player) {
        if (player.m_9236_().m_5776_()) {
            try {
                return visivelCliente.apply(player);
            } catch (RuntimeException re) {
                return null;
            }
        }
        try {
            final SessaoDivina s =
                    DivinoServico
                            .sessao(player.m_20148_());
            final VisivelDados vis =
                    s == null ? null : s.ultimoVisivel;
            // The array from valores() is returned as is.
            return vis == null ? null : vis.valores();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

}
