package com.dragonminez.champions.bosses.fenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Cerebro puro da fenda.
 *
 * Esta classe nao toca em Minecraft nem em mundo: so guarda estado e decide.
 */
public final class SalaLogica {

    /** Estado de um jogador de verdade na sala. */
    public enum Estado {
        /** Alocado numa frente mas ainda nao chegou na sala. */
        A_CAMINHO,
        /** Lutando. */
        ATIVO,
        /** Caido: espera ser levantado ou perde uma vida quando o tempo acabar. */
        CAIDO,
        /** Fora da luta por ter caido vezes demais, ate a espera acabar. */
        ESPERA,
        /** Esgotou as vidas. */
        SEM_VIDAS,
        /** Caiu do servidor: o relogio da tolerancia corre. */
        DESCONECTADO,
        /** Saiu da sala. */
        FORA
    }

    /** O que aconteceu numa queda, devolvido ao chamador pra ele so mostrar o titulo. */
    public enum Queda {
        IGNORADA, CAIDO, PERDEU_VIDA, ESPERA, SEM_VIDAS, TODOS_CAIDOS
    }

    /** Resultado de uma reconexao. */
    public enum Volta {
        NADA, SALA, FORA
    }

    /** Sinalizadores de {@link #entrarTardio}. Saem pelo mesmo caminho das frentes (inteiros). */
    public static final int CHEIO = -1;
    public static final int CEDO = -2;

    /** Tudo o que da pra girar antes de comecar. */
    public static final class Regras {
        /** Vagas por frente. */
        public int porFrente = 40;
        /** Quantas frentes podem ficar abertas. */
        public int maxFrentes = 3;
        /** Vidas de cada um ao entrar. */
        public int vidas = 3;
        /** Vida extra de quem completou o preparo no anel. */
        public int vidaPreparo = 1;
        /** A partir dessa quantidade de quedas, perder uma vida vira espera cronometrada. */
        public int esperaDaQueda = 4;
        /** Tempo acumulado no anel pra completar o preparo. */
        public long preparoMs = 120_000L;
        /** Salto maximo entre duas leituras do anel que ainda conta. */
        public long anelSaltoMs = 5_000L;
        /** Tolerancia pra reconectar e voltar a sala. */
        public long toleranciaMs = 60_000L;
        /** Tempo caido antes da queda virar perda de vida. */
        public long caidoMs = 10_000L;
        /** Imunidade ao chegar na sala, ao ser levantado e ao reconectar. */
        public long protecaoMs = 3_000L;
        /** Duracao da espera. */
        public long esperaMs = 30_000L;
        /** Tempo minimo entre sair e entrar de novo. */
        public long reentradaMs = 3_000L;
        /** Imunidade ao voltar a luta. Negativo usa {@link #protecaoMs}. */
        public long protecaoVoltaMs = -1L;
        /** Quanto tempo fica poupado depois de voltar a luta. */
        public long treguaAlvoMs = 0L;

        /** Imunidade da volta, caindo no da entrada se nao tiver valor proprio. */
        long protecaoVolta() {
            // Zero means no immunity. Only a negative value falls back to protecaoMs.
            return protecaoVoltaMs < 0 ? protecaoMs : protecaoVoltaMs;
        }
        /** Quanto tempo fica fraco depois de ser levantado. */
        public long fraquezaLevantarMs = 0L;
        /** Quanto tempo fica fraco depois de voltar a luta. */
        public long fraquezaMs = 0L;
        /** Todos fora da luta, com alguem sem vidas, vira derrota. */
        public boolean wipe;
    }

    public static final class Membro {
        public final UUID id;
        /** Grupo com quem entrou. */
        public UUID grupo;
        /** Frente alocada. -1 = nenhuma ainda. */
        public int frente = -1;
        /** Indice da vaga dada a ele nessa frente. */
        public int vaga;
        public int vidas;
        public int quedas;
        /** Quantas vezes foi levantado. */
        public int levantadas;
        public Estado estado = Estado.A_CAMINHO;
        public Estado antes = Estado.ATIVO;
        /** Instante marcado na alocacao. */
        public long chegaMs;
        public long caidoAteMs;
        public long protegidoAteMs;
        /** Quando a espera termina. */
        public long esperaAteMs;
        public long desconectouMs;
        public long saiuMs;
        /** Ate quando fica poupado depois de voltar a luta. */
        public long poupadoAteMs;
        /** Ate quando esta fraco. */
        public long fracoAteMs;
        /** Entrou atrasado. */
        public boolean tardio;
        public int tentativas;

        Membro(UUID id) {
            this.id = id;
        }

        /** Segura uma vaga na frente. */
        public boolean ocupa() {
            // A_CAMINHO, ATIVO, CAIDO, ESPERA and DESCONECTADO members with lives all hold a slot.
            return vidas > 0 && estado != Estado.FORA && estado != Estado.SEM_VIDAS;
        }

        public boolean naSala() {
            return estado == Estado.ATIVO || estado == Estado.CAIDO
                    || estado == Estado.ESPERA || estado == Estado.SEM_VIDAS;
        }

        public boolean lutando() {
            return estado == Estado.ATIVO;
        }
    }

    /** Um pedido de entrada. */
    public record Pedido(UUID id, UUID grupo) {}

    /** O que entrou e em qual frente, mais quem fica esperando uma vaga abrir. */
    public record Puxada(Map<UUID, Integer> alocados, List<UUID> fila) {}

    public final Regras regras;
    private final Map<UUID, Membro> membros = new LinkedHashMap<>();
    /** Entrou mas nao cabe em frente nenhuma. Ordem de chegada. */
    private final Set<UUID> fila = new LinkedHashSet<>();
    /** Por jogador: tempo acumulado no anel e o instante da ultima leitura. */
    private final Map<UUID, long[]> anel = new LinkedHashMap<>();
    /** Quantas vagas cada frente ja emitiu. */
    private final Map<Integer, Integer> vagasDadas = new LinkedHashMap<>();
    private int abertas;

    public SalaLogica(Regras regras) {
        // A null argument gives the default rules.
        this.regras = regras == null ? new Regras() : regras;
    }

    /** Id da instancia de uma frente da fenda, com o id da fenda saneado. */
    public static String instanciaId(String fendaId, int fichaId) {
        StringBuilder segura = new StringBuilder();
        for (char c : (fendaId == null ? "" : fendaId).toLowerCase(Locale.ROOT).toCharArray()) {
            // At most 56 characters are kept. Anything not an ASCII letter or digit becomes '_'.
            if (segura.length() >= 56) break;
            segura.append(c < 128 && Character.isLetterOrDigit(c) ? c : '_');
        }
        // This guarantees the id starts with a letter or digit.
        if (segura.isEmpty() || !Character.isLetterOrDigit(segura.charAt(0))) {
            segura.insert(0, 'e');
        }
        return "bosses_fenda:" + segura + "/f" + fichaId;
    }

    /** Ponto espalhado em volta do centro, derivado do id do jogador. */
    public static double[] pontoSeguro(double x, double y, double z, double raio, UUID id) {
        return pontoSeguro(x, y, z, raio, id, Double.NaN);
    }

    public static double[] pontoSeguro(double x, double y, double z, double raio, UUID id, double pisoY) {
        // The low 16 bits of the hash give an angle in [0, 2π), and bits 16 to 23 give a height
        // offset from -12 to +12. The same UUID always gets the same point.
        double angulo = (id.hashCode() & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        double dy = (id.hashCode() >>> 16 & 0xFF) / 255.0 * 24.0 - 12.0;
        return new double[]{x + Math.cos(angulo) * raio, acimaDoPiso(y + dy, pisoY), z + Math.sin(angulo) * raio};
    }

    /** Altura nunca abaixo do piso, quando o piso e conhecido. */
    public static double acimaDoPiso(double chaoY, double pisoY) {
        return Double.isFinite(pisoY) ? Math.max(chaoY, pisoY) : chaoY;
    }

    /** Se quem volta encontra a frente aberta: nao caida e lotada ou aplicada. */
    public static boolean abertaParaQuemVolta(boolean caida, boolean lotada, boolean aplicada) {
        return !caida && (lotada || aplicada);
    }

    /**
     * Corpo que a orbita evita.
     *
     * @param folga distancia minima do centro do corpo
     */
    public record Corpo(double x, double y, double z, double folga) {}

    /** Direcoes da orbita: as 26 do cubo, normalizadas. */
    private static final double[][] DIRECOES = direcoes();

    private static double[][] direcoes() {
        List<double[]> v = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0) {
                        double l = Math.sqrt(x * x + y * y + z * z);
                        v.add(new double[]{x / l, y / l, z / l});
                    }
        return v.toArray(new double[0][]);
    }

    /**
     * A proxima casa da orbita, evitando tocar nos corpos da sala.
     *
     * Varre cascas crescentes nas 26 direcoes a partir do offset, de dentro pra
     * fora, e devolve a primeira casa que nao encosta em nenhum corpo nem sai
     * dos limites do mundo em X/Z. Sem casa livre, fica na primeira casca em X.
     */
    public static double[] pontoDaOrbita(double anelX, double anelY, double anelZ,
                                         double caixaH, long offset, List<Corpo> corpos) {
        final double casca = 48;
        final double passo = 64;
        double raio = caixaH + casca;
        // The long is truncated to int, and floorMod keeps the start index between 0 and 25 even
        // for negative values.
        int canto = Math.floorMod((int) offset, DIRECOES.length);
        for (int camada = 0; camada < 8; camada++) {
            // Shells sit 64 apart starting at caixaH + 48. With caixaH 100 they are 148, 212, up
            // to 596.
            double alvo = raio + camada * passo;
            for (int i = 0; i < DIRECOES.length; i++) {
                // Each shell starts seven directions further on, so successive shells do not try
                // the same direction first.
                double[] d = DIRECOES[(canto + i + camada * 7) % DIRECOES.length];
                double x = anelX + d[0] * alvo;
                double y = anelY + d[1] * alvo;
                double z = anelZ + d[2] * alvo;
                if (livre(x, y, z, corpos)) return new double[]{x, y, z};
            }
        }
        // This fallback is not checked against the bodies.
        return new double[]{anelX + raio, anelY, anelZ};
    }

    private static boolean livre(double x, double y, double z, List<Corpo> corpos) {
        if (Math.abs(x) > 29_999_000 || Math.abs(z) > 29_999_000) return false;
        if (corpos != null) for (Corpo c : corpos) {
            double dx = c.x() - x, dy = c.y() - y, dz = c.z() - z;
            // Squared distances avoid a sqrt. A point exactly at folga counts as free.
            if (dx * dx + dy * dy + dz * dz < c.folga() * c.folga()) return false;
        }
        return true;
    }

    /** Se a altura alcanca o teto seguro. Sem teto conhecido, sempre serve. */
    public static boolean orbitaServe(double d, double tetoSeguro) {
        return !Double.isFinite(tetoSeguro) || d >= tetoSeguro;
    }

    public Membro membro(UUID id) {
        return membros.get(id);
    }

    public Collection<Membro> membros() {
        return membros.values();
    }

    public int abertas() {
        return abertas;
    }

    /** Acumula o tempo no anel desde a leitura passada. Saltos maiores que o teto nao contam. */
    public void anel(UUID id, long agora) {
        // The first reading only records the instant and adds no time.
        long[] l = anel.computeIfAbsent(id, i -> new long[]{0, agora});
        long d = agora - l[1];
        l[1] = agora;
        // Non-positive gaps and gaps over anelSaltoMs are dropped, but the instant still moves
        // forward. With anelSaltoMs 5000, readings at 0, 1000, 9000 and 10000 add 1000 + 1000 =
        // 2000.
        if (d > 0 && d <= regras.anelSaltoMs) l[0] += d;
    }

    public long anelMs(UUID id) {
        long[] l = anel.get(id);
        return l == null ? 0 : l[0];
    }

    /** Ganhou a vida do preparo. Conta pelo tempo acumulado no anel. */
    public boolean preparoFeito(UUID id) {
        return anelMs(id) >= regras.preparoMs;
    }

    public int naFrente(int frente) {
        int n = 0;
        for (Membro m : membros.values()) if (m.frente == frente && m.ocupa()) n++;
        return n;
    }

    public int lutadores() {
        int n = 0;
        for (Membro m : membros.values()) if (m.ocupa()) n++;
        return n;
    }

    public int dentro() {
        int n = 0;
        for (Membro m : membros.values()) if (m.naSala()) n++;
        return n;
    }

    private int livre(int frente) {
        return regras.porFrente - naFrente(frente);
    }

    public boolean temVaga() {
        if (abertas < regras.maxFrentes) return true;
        // Any front not yet opened counts as room.
        for (int f = 1; f <= abertas; f++) if (livre(f) > 0) return true;
        return false;
    }

    private Membro novo(UUID id, UUID grupo) {
        Membro m = membros.computeIfAbsent(id, i -> {
            Membro n = new Membro(i);
            // The preparation life is granted only when the member is created. An existing member
            // keeps its lives on reentry, even after finishing preparation later.
            n.vidas = regras.vidas + (preparoFeito(i) ? regras.vidaPreparo : 0);
            return n;
        });
        m.grupo = grupo;
        return m;
    }

    private void alocar(Membro m, int frente, long agora, boolean tardio) {
        // A slot index is issued only on a change of front. vagasDadas only grows, so indexes are
        // never reused within a front.
        if (m.frente != frente) m.vaga = vagasDadas.merge(frente, 1, Integer::sum) - 1;
        m.frente = frente;
        m.estado = Estado.A_CAMINHO;
        m.chegaMs = agora;
        m.tardio = tardio;
        m.tentativas = 0;
        fila.remove(m.id);
        // abertas is the highest front ever allocated. Fronts are numbered from 1 and the count
        // never goes down.
        if (frente > abertas) abertas = frente;
    }

    /**
     * Distribui os pedidos entre as frentes, mantendo quem veio junto na mesma
     * frente quando cabe. Quem nao cabe em nenhuma vai pra fila.
     */
    public Puxada puxar(List<Pedido> pedidos, long agora) {
        Map<UUID, List<Pedido>> porGrupo = new LinkedHashMap<>();
        for (Pedido p : pedidos) {
            porGrupo.computeIfAbsent(p.grupo() == null ? p.id() : p.grupo(), k -> new ArrayList<>()).add(p);
        }
        int total = pedidos.size();
        // Fronts needed rounded up, capped at maxFrentes, at least 1, never below the fronts
        // already open. With 85 requests, porFrente 40 and maxFrentes 3: (85 + 39) / 40 = 3.
        int alvo = Math.max(abertas, Math.min(regras.maxFrentes, Math.max(1, (total + regras.porFrente - 1) / regras.porFrente)));
        int[] ocupacao = new int[alvo + 1];
        for (int f = 1; f <= alvo; f++) ocupacao[f] = naFrente(f);
        Map<UUID, Integer> alocados = new LinkedHashMap<>();
        List<List<Pedido>> grupos = new ArrayList<>(porGrupo.values());
        // Largest groups go first so they can still claim a front with room for all of them before
        // smaller groups fill it.
        grupos.sort(Comparator.<List<Pedido>>comparingInt(List::size).reversed());
        Set<UUID> naFila = new LinkedHashSet<>();
        for (List<Pedido> grupo : grupos) {
            // Positive only if one front fits the whole group. Otherwise each member is placed on
            // its own below, and the group may be split.
            int frentePreferida = maisVaziaZerada(ocupacao, grupo.size());
            for (Pedido p : grupo) {
                int candidata = frentePreferida > 0 ? frentePreferida : maisVaziaZerada(ocupacao, 1);
                if (candidata <= 0) { naFila.add(p.id()); continue; }
                ocupacao[candidata]++;
                alocados.put(p.id(), candidata);
            }
        }
        Map<UUID, Integer> finalizados = new LinkedHashMap<>();
        // Members are built in request order, not group order, so slot indexes follow the order of
        // the requests.
        for (Pedido p : pedidos) {
            Integer frente = alocados.get(p.id());
            if (frente == null) continue;
            Membro m = novo(p.id(), p.grupo());
            alocar(m, frente, agora, false);
            finalizados.put(p.id(), frente);
        }
        List<UUID> semVaga = new ArrayList<>();
        for (Pedido p : pedidos) if (naFila.contains(p.id())) { fila.add(p.id()); semVaga.add(p.id()); }
        return new Puxada(finalizados, semVaga);
    }

    /** Frente com mais vagas livres, desde que caibam ao menos {@code tamanhoBase}; -1 se nenhuma. */
    private int maisVaziaZerada(int[] ocupacao, int tamanhoBase) {
        int melhor = -1;
        // Starting at tamanhoBase - 1 means a front qualifies only with at least tamanhoBase free.
        // The strict > keeps the lowest front on ties. With tamanhoBase 5, porFrente 40 and
        // occupancy 36 and 35, front 2 is chosen.
        int livres = tamanhoBase - 1;
        for (int f = 1; f < ocupacao.length; f++) {
            int l = regras.porFrente - ocupacao[f];
            if (l > livres) { livres = l; melhor = f; }
        }
        return melhor;
    }

    /**
     * Decide por onde um jogador entra depois do inicio.
     *
     * Quem ainda esta na sala fica na frente dele. Quem saiu ha pouco recebe
     * {@link #CEDO}. Sem vidas, volta pra frente antiga. Senao a prioridade e:
     * frente em que ele estava > frente do grupo > mais vaga > frente nova > fila.
     *
     * @return a frente (>=1) ou {@link #CHEIO}/{@link #CEDO}
     */
    public int entrarTardio(UUID id, UUID grupo, long agora, long reentradaEm) {
        Membro m = membros.get(id);
        if (m != null && m.estado != Estado.FORA) return m.frente;

        // Checked before lives, so members with no lives also wait out reentradaMs.
        if (m != null && agora - m.saiuMs < regras.reentradaMs) return CEDO;

        // Without lives, the member returns to the old front even if it is full. It holds no slot
        // (ocupa is false), and chegou will make it SEM_VIDAS.
        if (m != null && m.vidas <= 0) {
            int frenteLivre = m.frente >= 1 ? m.frente : Math.max(1, abertas);
            alocar(m, frenteLivre, reentradaEm, true);
            return frenteLivre;
        }

        int frente = escolher(grupo, m == null ? -1 : m.frente);
        // A new player is not registered as a member when every front is full. It is only queued.
        if (frente == CHEIO) { fila.add(id); return CHEIO; }
        m = novo(id, grupo);
        // chegaMs takes reentradaEm, not agora.
        alocar(m, frente, reentradaEm, true);
        return frente;
    }

    private int escolher(UUID grupo, int frenteAntiga) {
        // A frente antiga tem prioridade se ainda existe e cabe.
        if (frenteAntiga >= 1 && frenteAntiga <= abertas && livre(frenteAntiga) > 0) return frenteAntiga;

        if (grupo != null) {
            for (Membro m : membros.values()) {
                // A groupmate's front counts only while that mate still holds a slot and the front
                // has room. The first match in insertion order wins.
                if (grupo.equals(m.grupo) && m.ocupa() && livre(m.frente) > 0) return m.frente;
            }
        }

        // Mais vaga primeiro. Empate vai pra frente mais velha.
        int melhor = -1;
        int livres = 0;
        for (int f = 1; f <= abertas; f++) {
            int l = livre(f);
            if (l > livres) { livres = l; melhor = f; }
        }
        if (melhor != -1) return melhor;

        // A new front takes the next number. It only becomes counted in abertas once alocar runs.
        if (abertas < regras.maxFrentes) return abertas + 1;
        return CHEIO;
    }

    public List<UUID> fila() {
        return new ArrayList<>(fila);
    }

    public void enfileirar(UUID id) {
        fila.add(id);
    }

    public void tirarDaFila(UUID id) {
        fila.remove(id);
    }

    public int posicaoNaFila(UUID id) {
        int p = 1;
        for (UUID u : fila) {
            if (u.equals(id)) return p;
            p++;
        }
        return 0;
    }

    public void chegou(UUID id, long agora) {
        Membro m = membros.get(id);
        if (m == null || m.estado != Estado.A_CAMINHO) return;
        m.estado = m.vidas <= 0 ? Estado.SEM_VIDAS : Estado.ATIVO;
        m.protegidoAteMs = agora + regras.protecaoMs;
    }

    public Queda queda(UUID id, long agora, boolean comAliados) {
        Membro m = membros.get(id);
        // Falls inside the protection window are not counted in quedas.
        if (m == null || m.estado != Estado.ATIVO || agora < m.protegidoAteMs) return Queda.IGNORADA;
        // Every accepted fall counts, including ones later undone by levantou, so esperaDaQueda
        // compares total falls.
        m.quedas++;
        if (comAliados) {
            m.estado = Estado.CAIDO;
            m.caidoAteMs = agora + regras.caidoMs;
            return Queda.CAIDO;
        }
        // With wipe, the last one standing goes down while someone else is down. The life is lost
        // later through fimDoCaido, not now.
        if (regras.wipe && ninguemEmPe(m) && alguemNoChao(m)) {
            m.estado = Estado.CAIDO;
            m.caidoAteMs = agora + regras.caidoMs;
            return Queda.TODOS_CAIDOS;
        }
        return perderVida(m, agora);
    }

    /**
     * Se nenhum outro esta em pe: ativo, a caminho, ou desconectado estando
     * ativo e com vidas.
     */
    private boolean ninguemEmPe(Membro quer) {
        for (Membro o : membros.values()) {
            if (o == quer) continue;
            if (o.estado == Estado.ATIVO || o.estado == Estado.A_CAMINHO) return false;
            // A disconnected member who was active with lives still counts as standing, since
            // reconnecting restores ATIVO.
            if (o.estado == Estado.DESCONECTADO && o.antes == Estado.ATIVO && o.vidas > 0) return false;
        }
        return true;
    }

    /** Se algum outro esta caido ou em espera. */
    private boolean alguemNoChao(Membro quer) {
        for (Membro o : membros.values()) {
            if (o == quer) continue;
            if (o.estado == Estado.CAIDO || o.estado == Estado.ESPERA) return true;
        }
        return false;
    }

    /** Ninguem mais na luta e ao menos um sem vidas. Condicao de derrota. */
    public boolean semNinguem() {
        if (!regras.wipe) return false;
        boolean ninguemSemVidas = false;
        for (Membro m : membros.values()) {
            if (m.estado == Estado.ATIVO || m.estado == Estado.CAIDO
                    || m.estado == Estado.ESPERA || m.estado == Estado.A_CAMINHO) return false;
            if (m.estado == Estado.DESCONECTADO && m.antes == Estado.ATIVO && m.vidas > 0) return false;
            // FORA members are ignored. With no members this returns false.
            if (m.estado == Estado.SEM_VIDAS) ninguemSemVidas = true;
        }
        return ninguemSemVidas;
    }

    /** Quem ainda tem vidas e esta ativo, caido ou em espera. */
    public List<UUID> sobreviventes() {
        List<UUID> vivos = new ArrayList<>();
        for (Membro m : membros.values()) {
            if (m.vidas > 0 && (m.estado == Estado.ATIVO || m.estado == Estado.CAIDO || m.estado == Estado.ESPERA)) vivos.add(m.id);
        }
        return vivos;
    }

    private void voltou(Membro m, long agora) {
        m.estado = Estado.ATIVO;
        m.protegidoAteMs = agora + regras.protecaoVolta();
        m.poupadoAteMs = agora + regras.treguaAlvoMs;
        m.fracoAteMs = agora + regras.fraquezaMs;
    }

    /** Se ainda esta poupado depois de voltar a luta. */
    public boolean poupado(UUID id, long agora) {
        Membro m = membros.get(id);
        return m != null && agora < m.poupadoAteMs;
    }

    /** O tempo caido acabou: perde uma vida. */
    public Queda fimDoCaido(UUID id, long agora) {
        Membro m = membros.get(id);
        if (m == null || m.estado != Estado.CAIDO) return Queda.IGNORADA;
        return perderVida(m, agora);
    }

    private Queda perderVida(Membro m, long agora) {
        m.vidas = Math.max(0, m.vidas - 1);
        if (m.vidas <= 0) {
            m.estado = Estado.SEM_VIDAS;
            return Queda.SEM_VIDAS;
        }
        // Checked after the lives, so the last life always gives SEM_VIDAS, even past the fall
        // threshold.
        if (m.quedas >= regras.esperaDaQueda) {
            m.estado = Estado.ESPERA;
            m.esperaAteMs = agora + regras.esperaMs;
            return Queda.ESPERA;
        }
        // Losing a life without a wait returns the member to the fight at once, with return
        // protection, truce and weakness.
        voltou(m, agora);
        return Queda.PERDEU_VIDA;
    }

    /** Foi levantado antes de perder a vida. */
    public boolean levantou(UUID id, long agora) {
        Membro m = membros.get(id);
        if (m == null || m.estado != Estado.CAIDO) return false;
        // Uses protecaoMs, not the return protection, and leaves quedas and poupadoAteMs as they
        // are.
        m.estado = Estado.ATIVO;
        m.levantadas++;
        m.protegidoAteMs = agora + regras.protecaoMs;
        // Nao fica poupado, so fraco por um tempo.
        m.fracoAteMs = agora + regras.fraquezaLevantarMs;
        return true;
    }

    /** Quem cumpriu a espera volta a luta. */
    public List<Membro> fimDaEspera(long agora) {
        List<Membro> voltaram = new ArrayList<>();
        for (Membro m : membros.values()) {
            if (m.estado == Estado.ESPERA && agora >= m.esperaAteMs) {
                voltou(m, agora);
                voltaram.add(m);
            }
        }
        return voltaram;
    }

    public boolean protegido(UUID id, long agora) {
        Membro m = membros.get(id);
        return m != null && agora < m.protegidoAteMs;
    }

    /** Saiu por conta propria. Se estava caido, a queda vira uma vida perdida. */
    public Queda saiu(UUID id, long agora) {
        Membro m = membros.get(id);
        if (m == null || m.estado == Estado.FORA) return Queda.IGNORADA;
        Queda queda = Queda.IGNORADA;
        // Leaving while down costs the pending life. In any other state lives are unchanged.
        if (m.estado == Estado.CAIDO) {
            m.vidas = Math.max(0, m.vidas - 1);
            queda = m.vidas <= 0 ? Queda.SEM_VIDAS : Queda.PERDEU_VIDA;
        }
        m.estado = Estado.FORA;
        m.saiuMs = agora;
        return queda;
    }

    public void desconectou(UUID id, long agora) {
        Membro m = membros.get(id);
        // The member is taken out of the queue on every disconnect, even one with no member entry.
        fila.remove(id);
        if (m == null || m.estado == Estado.FORA || m.estado == Estado.DESCONECTADO) return;
        if (m.estado == Estado.A_CAMINHO) {
            m.estado = Estado.FORA;
            // Setting saiuMs one reentradaMs back means the CEDO check in entrarTardio (agora -
            // saiuMs < reentradaMs) is already passed, so a player who drops before arriving can
            // rejoin at once.
            m.saiuMs = agora - regras.reentradaMs;
            return;
        }
        // A disconnect while down costs the pending life immediately.
        if (m.estado == Estado.CAIDO) m.vidas = Math.max(0, m.vidas - 1);
        // Only ATIVO or SEM_VIDAS is remembered, so a member who was down or waiting comes back
        // active.
        m.antes = m.vidas <= 0 ? Estado.SEM_VIDAS : Estado.ATIVO;
        m.estado = Estado.DESCONECTADO;
        m.desconectouMs = agora;
    }

    /** Se um desconectado ainda pode voltar dentro da tolerancia. */
    public boolean podeVoltar(UUID id, long agora, boolean fendaEmCurso) {
        Membro m = membros.get(id);
        return m != null && m.estado == Estado.DESCONECTADO && fendaEmCurso
                && agora - m.desconectouMs <= regras.toleranciaMs;
    }

    public Volta reconectou(UUID id, long agora, boolean temChave) {
        Membro m = membros.get(id);
        if (m == null) return Volta.NADA;
        // Only a disconnected member changes state here. FORA reports FORA, and any other state
        // reports SALA.
        if (m.estado != Estado.DESCONECTADO) return m.estado == Estado.FORA ? Volta.FORA : Volta.SALA;
        // The tolerance is inclusive, as in podeVoltar. With toleranciaMs 60000, a reconnect
        // exactly 60000 later still returns to the room. toleranciaVencida uses >, so it does not
        // remove the member first.
        if (temChave && agora - m.desconectouMs <= regras.toleranciaMs) {
            m.estado = m.antes;
            m.protegidoAteMs = agora + regras.protecaoMs;
            return Volta.SALA;
        }
        m.estado = Estado.FORA;
        // Back-dated like the other forced exits, so reentry is not held by the cooldown.
        m.saiuMs = agora - regras.reentradaMs;
        return Volta.FORA;
    }

    /** Desconectados alem da tolerancia saem da sala, ja liberados pra reentrar. */
    public List<Membro> toleranciaVencida(long agora) {
        List<Membro> ausentes = new ArrayList<>();
        for (Membro m : membros.values()) {
            if (m.estado == Estado.DESCONECTADO && agora - m.desconectouMs > regras.toleranciaMs) {
                m.estado = Estado.FORA;
                // Back-dated by reentradaMs so the cooldown is already over for everyone removed
                // here.
                m.saiuMs = agora - regras.reentradaMs;
                ausentes.add(m);
            }
        }
        return ausentes;
    }

}
