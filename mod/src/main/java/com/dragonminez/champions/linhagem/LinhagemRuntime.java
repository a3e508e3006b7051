package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Estado em memória da Linhagem no servidor: por jogador, por alvo e os efeitos que duram. */
public final class LinhagemRuntime {

    private LinhagemRuntime() {}

    /** Um alvo sem nada ativo e sem ser visto por este tempo é esquecido na poda. */
    private static final long ALVO_ESQUECE = 1200L;

    public static final Map<UUID, Jogador> JOGADORES = new HashMap<>();
    public static final Map<UUID, Alvo> ALVOS = new HashMap<>();
    public static final Map<UUID, Passou> PASSOU = new HashMap<>();
    public static final List<Desvio> DESVIOS = new ArrayList<>();
    public static final Map<Integer, Barreira> BARREIRAS = new HashMap<>();
    public static final Set<UUID> OCULTOS = new HashSet<>();
    public static final Map<String, Long> DERROTAS = new HashMap<>();
    public static final Map<String, Velocidade> VELOCIDADES = new HashMap<>();
    public static final Map<UUID, Medo> MEDOS = new HashMap<>();
    public static final Set<Queima> QUEIMAS = new HashSet<>();
    public static final Set<Zona> ZONAS = new HashSet<>();
    /** Recargas por alvo: "dono:global:alvo" -> tique em que acaba. */
    static final Map<String, Long> RECARGAS = new HashMap<>();

    // ---------- jogadores ----------

    /** O runtime do jogador, criado quando falta. */
    public static Jogador jogador(UUID id) {
        return JOGADORES.computeIfAbsent(id, Jogador::new);
    }

    public static Jogador jogadorSeExiste(UUID id) {
        return id == null ? null : JOGADORES.get(id);
    }

    // ---------- alvos ----------

    /** O estado do alvo, criado quando falta; marca quando foi visto. */
    public static Alvo alvo(UUID id, long agora) {
        Alvo a = ALVOS.computeIfAbsent(id, Alvo::new);
        a.visto = Math.max(a.visto, agora);
        return a;
    }

    public static Alvo alvoSeExiste(UUID id) {
        return id == null ? null : ALVOS.get(id);
    }

    // ---------- recargas por alvo ----------

    private static String chaveRecarga(UUID dono, int global, UUID alvo) {
        return dono + ":" + global + ":" + alvo;
    }

    public static boolean emRecarga(UUID dono, int global, UUID alvo, long agora) {
        if (dono == null || alvo == null) return false;
        Long ate = RECARGAS.get(chaveRecarga(dono, global, alvo));
        return ate != null && ate > agora;
    }

    public static void recarga(UUID dono, int global, UUID alvo, long ate, long agora) {
        if (dono == null || alvo == null || ate <= agora) return;
        RECARGAS.merge(chaveRecarga(dono, global, alvo), ate, Math::max);
    }

    // ---------- marcas ----------

    /** Tira as marcas vencidas; devolve cada uma com o id do alvo que a tinha. */
    public static List<Map.Entry<UUID, Marca>> vencerMarcas(long agora) {
        List<Map.Entry<UUID, Marca>> vencidas = new ArrayList<>();
        for (Alvo a : ALVOS.values()) {
            if (a.marcas.isEmpty()) continue;
            Iterator<Marca> it = a.marcas.values().iterator();
            while (it.hasNext()) {
                Marca m = it.next();
                if (m.ate() > agora) continue;
                it.remove();
                vencidas.add(new AbstractMap.SimpleImmutableEntry<>(a.id, m));
            }
        }
        return vencidas;
    }

    // ---------- limpeza ----------

    /** Zera o runtime de quem morreu, trocou de mundo, entrou ou teve a árvore refeita. */
    public static void limpar(UUID id) {
        if (id == null) return;
        JOGADORES.remove(id);
        ALVOS.remove(id);
        OCULTOS.remove(id);
        PASSOU.remove(id);
        MEDOS.values().removeIf(m -> id.equals(m.dono()));
        QUEIMAS.removeIf(q -> id.equals(q.dono()));
        ZONAS.removeIf(z -> id.equals(z.dono()));
        String prefixo = id + ":";
        RECARGAS.keySet().removeIf(k -> k.startsWith(prefixo));
    }

    /** Quem saiu do servidor: além do runtime, as derrotas contadas por ele ou sobre ele. */
    public static void esquecer(UUID id) {
        if (id == null) return;
        limpar(id);
        String s = id.toString();
        DERROTAS.keySet().removeIf(k -> k.contains(s));
        RECARGAS.keySet().removeIf(k -> k.endsWith(":" + s));
    }

    /** Servidor parado: nada sobrevive. */
    public static void limparTudo() {
        JOGADORES.clear();
        ALVOS.clear();
        PASSOU.clear();
        DESVIOS.clear();
        BARREIRAS.clear();
        OCULTOS.clear();
        DERROTAS.clear();
        VELOCIDADES.clear();
        MEDOS.clear();
        QUEIMAS.clear();
        ZONAS.clear();
        RECARGAS.clear();
    }

    /** Poda periódica do que já venceu. */
    public static void podar(long agora) {
        DERROTAS.values().removeIf(ate -> ate <= agora);
        RECARGAS.values().removeIf(ate -> ate <= agora);
        ALVOS.values().removeIf(a -> agora - a.visto > ALVO_ESQUECE && !a.ativo(agora));
    }

    /** O estado de um jogador com árvore. */
    public static final class Jogador {
        public final UUID id;

        // árvore
        public int raca = -1;
        public long desbloqueadas;
        public boolean suspensa;
        public Passiva[] ativas = new Passiva[0];
        /** Estado de cada nó ativo, pelo número do nó. */
        public final Map<Integer, Object> estados = new HashMap<>();

        // por nó
        public final int[] cargas = new int[LinhagemIds.NOS];
        public final int[] cargasMax = new int[LinhagemIds.NOS];
        public final long[] janelaAte = new long[LinhagemIds.NOS];
        public final int[] janelaTotal = new int[LinhagemIds.NOS];
        public final int[] recargaTotal = new int[LinhagemIds.NOS];
        public final long[] ultimaCarga = new long[LinhagemIds.NOS];

        // rede
        public boolean sujo = true;
        public List<LinhagemEstadoS2C.Entrada> enviado = List.of();
        public long enviadoTick = Long.MIN_VALUE / 2;

        // luta
        public boolean emLuta;
        public long inicioLuta;
        public UUID oponente;
        public UUID ultimoOponente;
        public long ultimaTroca = Long.MIN_VALUE / 2;
        public long ultimoGolpeRecebido = Long.MIN_VALUE / 2;
        /** Marcas de "uma vez por luta", por "nó:marca". */
        public final Set<String> naLuta = new HashSet<>();
        public boolean salvouNaLuta;
        public int travadoId = -1;

        // defesa
        public long invulneravelAte;
        public long semCuraAte;
        public BigDecimal escudoVida = BigDecimal.ZERO;
        public long escudoAte;
        public BigDecimal divida = BigDecimal.ZERO;
        public long dividaAte;

        // corpo oculto
        public long ocultoAte;
        public int ocultoGlobal = -1;
        public boolean ocultoEfeito;

        // ação e dash
        public AcaoChampions acao;
        public LivingEntity acaoAlvo;
        public long acaoTick;
        public Dash dash;
        public long dashTick = Long.MIN_VALUE / 2;
        public boolean dashExtraPendente;
        public long dashExtraTick = Long.MIN_VALUE / 2;
        public boolean ultimoDashExtra;

        // técnica disparada
        public String ultimaTecnica;
        public float ultimaCargaTecnica;
        public long ultimaTecnicaTick = Long.MIN_VALUE / 2;
        public long inicioCargaTecnica;
        public boolean ultimaCarregada;
        public double ultimaCargaFracao;
        public int ultimaCargaTicks;

        Jogador(UUID id) {
            this.id = id;
        }

        /** Fim da luta: esquece o oponente e o que era "uma vez por luta". */
        public void limparLuta() {
            emLuta = false;
            inicioLuta = 0L;
            oponente = null;
            naLuta.clear();
            salvouNaLuta = false;
            sujo = true;
        }
    }

    /** O que as passivas deixaram sobre uma entidade (jogador ou mob). */
    public static final class Alvo {
        public final UUID id;
        public long visto;

        // atordoamento
        public OrigemStun stun;
        public long stunAte;
        public UUID stunQuem;
        public long saiuStunTick = Long.MIN_VALUE / 2;

        // último erro de combate
        public ErroCombate erro;
        public long erroTick;

        /** Marcas por "dono:global". */
        public final Map<String, Marca> marcas = new HashMap<>();
        /** Sem parry contra cada atacante até o tique guardado. */
        public final Map<UUID, Long> semParry = new HashMap<>();
        /** Proteção contra limpeza, por passiva (global) até o tique guardado. */
        public final Map<Integer, Long> protegido = new HashMap<>();

        public long semRegenVidaAte;
        public long semRegenGuardaAte;
        public double regenGuardaFator = 1.0;
        public long regenGuardaAte;
        public final double[] regenFator = filled(Recurso.values().length);
        public final long[] regenAte = new long[Recurso.values().length];

        public double custoFugaFator = 1.0;
        public long custoFugaAte;
        public double fugaUnicaFator = 1.0;
        public long fugaUnicaAte;
        public UUID fugaUnicaDono;
        public int fugaUnicaGlobal = -1;

        public double dashDistanciaFator = 1.0;
        public double dashCustoFator = 1.0;
        public long dashAte;
        public double cargaFator = 1.0;
        public long cargaAte;
        public double guardaRecebidaFator = 1.0;
        public long guardaRecebidaAte;
        public double curaFator = 1.0;
        public long curaAte;

        // volta da guarda quebrada
        public double voltaFracao = 1.0;
        public int voltaSemRegen;
        public long voltaAte;

        Alvo(UUID id) {
            this.id = id;
        }

        /**
         * Protegido contra limpeza pela passiva {@code global}; com global negativo, por qualquer
         * uma.
         */
        public boolean protegido(int global, long agora) {
            if (global < 0) {
                for (long ate : protegido.values()) if (ate > agora) return true;
                return false;
            }
            Long ate = protegido.get(global);
            return ate != null && ate > agora;
        }

        /** Ainda há algo em curso sobre o alvo. */
        boolean ativo(long agora) {
            if (!marcas.isEmpty() || stun != null || protegido(-1, agora)) return true;
            for (long ate : semParry.values()) if (ate > agora) return true;
            for (long ate : regenAte) if (ate > agora) return true;
            return semRegenVidaAte > agora || semRegenGuardaAte > agora || regenGuardaAte > agora
                    || custoFugaAte > agora || fugaUnicaAte > agora || dashAte > agora || cargaAte > agora
                    || guardaRecebidaAte > agora || curaAte > agora || voltaAte > agora;
        }

        private static double[] filled(int n) {
            double[] v = new double[n];
            Arrays.fill(v, 1.0);
            return v;
        }
    }

    /** Marca de uma passiva num alvo; {@code donoId} é a entidade do dono. */
    public record Marca(UUID dono, int donoId, int global, int contagem, int max, long ate) {}

    /** Fração do golpe que furou a barreira neste tique. */
    public record Passou(UUID atacante, double fracao, long tick) {}

    /** Parte do dano desviada para um aliado, cobrada dele no fim do tique. */
    public record Desvio(UUID dono, BigDecimal valor) {}

    /** Barreira erguida por uma passiva. */
    public record Barreira(UUID dono, int global) {}

    /** Mudança de velocidade entregue a um alvo pela passiva {@code global}. */
    public record Velocidade(LivingEntity alvo, int global, double fator, long ate) {}

    /** Mob que foge do dono. */
    public record Medo(UUID dono, Mob mob, long ate) {}

    /** Queimadura: fração da vida máxima por segundo. */
    public record Queima(UUID dono, int global, LivingEntity alvo, double fracao, long ate) {}

    /** Zona de área de uma passiva. */
    public record Zona(UUID dono, int global, Level mundo, Vec3 centro, double raio, long ate,
                       BiConsumer<LinhagemCtx, LivingEntity> porTique) {}
}
