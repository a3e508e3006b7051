package com.dragonminez.champions.herdeiro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Herdeiro — as regras matemáticas da árvore e da economia, sem Minecraft.
 * A configuração e a GUI apenas alimentam estes números.
 */
public final class HerdeiroRegras {
    private HerdeiroRegras() {}

    /** Milissegundos em um dia. */
    public static final long DIA_MS = 86_400_000L;

    /** Estado de evolução de um jogador, em forma pura (mapas e números). */
    public static final class Estado {
        public boolean coroado;
        public int ordensGanhas;
        /** Continuidade acumulada no posto. */
        public long msNoPosto;
        /** nó → nível liberado. */
        public Map<String, Integer> nos = new HashMap<>();

        public int nivel(String no) {
            Integer v = nos.get(no);
            return v == null ? 0 : v;
        }
    }

    /** Epifanias do tempo: uma a cada N dias no posto, até o teto. */
    public static int epifaniasDoTempo(long msNoPosto, HerdeiroConfig.Economia e) {
        if (e.diasPorEpifania <= 0 || msNoPosto <= 0) return 0;
        int teto = Math.max(0, e.tetoEpifaniaTempo);
        // The division is done in double so dias × DIA_MS cannot overflow. With 2 days per
        // epiphany and 5 days in post, floor(2.5) gives 2, then the cap applies.
        return (int) Math.min(teto, Math.floor(msNoPosto / (e.diasPorEpifania * (double) DIA_MS)));
    }

    /** Total de epifanias ganhas. */
    public static int epifaniasGanhas(Estado s, HerdeiroConfig.Economia e) {
        if (s == null || !s.coroado) return 0;
        // Negative config values and a negative order count are clamped to 0, so none of them can
        // subtract epiphanies.
        int total = Math.max(0, e.epifaniaCoroacao)
                + Math.max(0, s.ordensGanhas) * Math.max(0, e.epifaniaPorOrdem)
                + epifaniasDoTempo(s.msNoPosto, e);
        return total;
    }

    /** Custo, em epifanias, de comprar o nível {@code nivelQueComprar} (1..) do nó. */
    public static int custo(HerdeiroArvore.No no, int nivelQueComprar, HerdeiroConfig.Economia e) {
        if (no == null || nivelQueComprar < 1) return 0;
        return switch (no.tipo()) {
            // A multi-level passive charges custoPassivaNivel for each level. A single-level
            // passive charges custoPassivaUnica once.
            case PASSIVA -> no.niveis() > 1 ? e.custoPassivaNivel : e.custoPassivaUnica;
            case TECNICA -> e.custoTecnica;
            case APICE -> e.custoApice;
            case RAIZ -> 0;
        };
    }

    /** Epifanias já gastas no estado. */
    public static int gasto(Estado s, HerdeiroConfig.Economia e) {
        int total = 0;
        for (Map.Entry<String, Integer> en : s.nos.entrySet()) {
            // A node id not found here arrives as null and costs 0, because custo returns 0 for
            // null.
            HerdeiroArvore.No no = HerdeiroArvore.noRegistrado(en.getKey());
            for (int n = 1; n <= en.getValue(); n++) total += custo(no, n, e);
        }
        return total;
    }

    /** Epifanias disponíveis para gastar agora (nunca negativo). */
    public static int disponivel(Estado s, HerdeiroConfig.Economia e) {
        return Math.max(0, epifaniasGanhas(s, e) - gasto(s, e));
    }

    /** Resultado da decisão "pode liberar?". */
    public enum Pode { OK, DESLIGADO, SEM_POSTO, OUTRA_ARVORE, NO_DESCONHECIDO, JA_NO_MAXIMO, FALTA_REQUISITO, SEM_EPIFANIA, APICE_DIAS, APICE_PASSIVAS }

    /**
     * @param arvoreAtual a que o jogador já se dedica ("" se sem posto), @param arvore a da página.
     */
    public static Pode podeLiberar(String arvoreAtual, String arvore, Estado s, String idNo, HerdeiroConfig.Valores cfg) {
        HerdeiroArvore.No no = HerdeiroArvore.no(idNo);
        // The order of checks decides which reason is reported. An unknown node, or one from
        // another page, wins over everything else.
        if (no == null || !no.arvore().equals(arvore)) return Pode.NO_DESCONHECIDO;
        // Only an explicit false in the node map disables the node. An absent entry counts as
        // enabled.
        if (!cfg.ativo || Boolean.FALSE.equals(cfg.nos.get(idNo))) return Pode.DESLIGADO;
        if (arvoreAtual == null || arvoreAtual.isEmpty() || s == null || !s.coroado) return Pode.SEM_POSTO;
        if (!arvoreAtual.equals(arvore)) return Pode.OUTRA_ARVORE;
        int atual = s.nivel(idNo);
        if (atual >= no.niveis()) return Pode.JA_NO_MAXIMO;
        if (atual == 0) {
            // Prerequisites are checked only for the first level. Later levels just need free
            // epiphanies.
            for (String req : no.requer()) if (s.nivel(req) < 1) return Pode.FALTA_REQUISITO;
        }
        if (no.tipo() == HerdeiroArvore.Tipo.APICE) {
            double minimo = cfg.economia.apiceDias * (double) DIA_MS;
            if (s.msNoPosto < minimo) return Pode.APICE_DIAS;
            int passivas = 0;
            // Counts passives of this same tree with at least level 1.
            for (HerdeiroArvore.No p : HerdeiroArvore.nos(arvore))
                if (p.tipo() == HerdeiroArvore.Tipo.PASSIVA && s.nivel(p.id()) >= 1) passivas++;
            if (passivas < cfg.economia.apicePassivas) return Pode.APICE_PASSIVAS;
        }
        // Charges the cost of the next level, atual + 1.
        if (disponivel(s, cfg.economia) < custo(no, atual + 1, cfg.economia)) return Pode.SEM_EPIFANIA;
        return Pode.OK;
    }

    /** Progresso de uma árvore: {liberados, total}. */
    public static int[] progresso(String arvore, Estado s) {
        int liberados = 0;
        int total = 0;
        for (HerdeiroArvore.No no : HerdeiroArvore.nos(arvore)) {
            total++;
            if (s != null && s.nivel(no.id()) >= 1) liberados++;
        }
        return new int[] {liberados, total};
    }

    /* ================= Recarga ================= */

    /**
     * Helper de cooldown genérico: mapa de "id|habilidade" → momento em que libera.
     * Puro (sem tempo de jogo) — quem chama passa o {@code agora}, assim a matemática é determinística.
     */
    public static final class Recargas {
        private final Map<String, Long> pronto = new HashMap<>();

        public boolean pronta(Object id, String habilidade, long agora) {
            // The key is the text of id joined with the ability by "|". limpar relies on that
            // prefix to drop every ability of one id.
            Long libera = pronto.get(id + "|" + habilidade);
            return libera == null || agora >= libera;
        }

        public long restanteMs(Object id, String habilidade, long agora) {
            Long libera = pronto.get(id + "|" + habilidade);
            return libera == null ? 0 : Math.max(0, libera - agora);
        }

        public void iniciar(Object id, String habilidade, long agora, double segundos) {
            // Seconds are rounded to milliseconds, so 1.5 s gives agora + 1500.
            pronto.put(id + "|" + habilidade, agora + Math.round(segundos * 1000));
        }

        public boolean tentar(Object id, String habilidade, long agora, double segundos) {
            // Never extends a cooldown that is still running.
            if (!pronta(id, habilidade, agora)) return false;
            iniciar(id, habilidade, agora, segundos);
            return true;
        }

        public void limpar(Object id) {
            String prefixo = id + "|";
            pronto.keySet().removeIf(k -> k.startsWith(prefixo));
        }

        public void podar(long agora) {
            // Removing expired entries does not change any answer, since a missing key reads as
            // ready.
            pronto.values().removeIf(t -> t <= agora);
        }

        public int tamanho() {
            return pronto.size();
        }
    }

    /** Converte {@code segundos} em ticks a {@code tps} ticks/s (limitado a 1..20; 20 se não finito). Sempre ≥ 1. */
    public static int ticksDmz(double segundos, double tps) {
        double t = Double.isFinite(tps) ? Math.max(1.0, Math.min(20.0, tps)) : 20.0;
        // With tps 20, 0.5 s gives 10 ticks and 0.01 s gives ceil(0.2) = 1. NaN or infinite tps
        // uses 20.
        return Math.max(1, (int) Math.ceil(segundos * t));
    }

    /** Dá para pagar o custo em vida? (verdadeiro se a fração for 0 ou menos.) */
    public static boolean podePagar(double vidaAtual, double vidaMax, double fracao) {
        // The 1e-9 tolerance absorbs floating-point rounding at the exact limit. vidaMax ≤ 0 only
        // passes when fracao ≤ 0.
        return fracao <= 0 || (vidaMax > 0 && vidaAtual + 1e-9 >= vidaMax * fracao);
    }

    /* ================= Destruição ================= */

    /** Pilha de Ruínas de UM alvo. */
    public static final class Ruinas {
        public int n;
        /** Momento até o qual a pilha vale. */
        public long ateMs;
        /** Último golpe que subiu a pilha, para o intervalo mínimo. */
        public long ultimaMs = Long.MIN_VALUE / 4;

        /** Valor lido (zero se já expirou). */
        public int valor(long agora) {
            return agora >= ateMs ? 0 : n;
        }

        /**
         * Soma {@code ganho} ao valor VIGENTE e rearma o prazo (total novo, não renovação),
         * no teto e dentro do intervalo mínimo. Devolve a pilha resultante.
         */
        public int por(int ganho, long agora, boolean humano, HerdeiroConfig.Destruicao d) {
            // An expired stack restarts from zero, so the gain counts as a new total and does not
            // add to the expired value.
            if (agora >= ateMs) n = 0;
            // Only hits flagged as human respect the minimum interval and move ultimaMs. Inside
            // the interval the stack is returned without rearming the deadline. Starting ultimaMs
            // at Long.MIN_VALUE / 4 lets the first hit always pass without the subtraction
            // overflowing.
            if (humano && agora - ultimaMs < Math.round(d.ruinaIntervalo * 1000)) return n;
            if (humano) ultimaMs = agora;
            // The cap is at least 1 and negative gains are ignored. With ruinaMax 5, n 4 and ganho
            // 3, the stack becomes 5.
            n = Math.min(Math.max(1, d.ruinaMax), n + Math.max(0, ganho));
            ateMs = agora + Math.round(d.ruinaDuracao * 1000);
            return n;
        }

        /** Zera e devolve o que havia. */
        public int consumir(long agora) {
            int v = valor(agora);
            n = 0;
            ateMs = 0;
            return v;
        }
    }

    /**
     * Fração da vida do CHEFE que o Hakai toma ao nível dado — cresce com o bolo, até o teto.
     */
    public static double hakaiChefeFracao(int n, HerdeiroConfig.Destruicao d) {
        return Math.min(d.hakaiChefeMax, d.hakaiChefeBase + Math.max(0, n) * d.hakaiChefePorRuina);
    }

    /** Teto de vida do alvo da Desintegração por nível de Ruínas (0 = impossível). */
    public static double limiarDesintegracao(int n, HerdeiroConfig.Destruicao d) {
        // Any stack of 2 or more uses the level-II threshold.
        return n >= 2 ? d.desintegracaoLimiarII : (n == 1 ? d.desintegracaoLimiarI : 0);
    }

    /** A Desintegração pisa em quem? Vida sob o limiar, fora imortais e criativos. */
    public static boolean podeDesintegrar(boolean imortal, boolean criativo, double vidaAtual,
                                          double limiar) {
        return !imortal && !criativo && limiar > 0 && vidaAtual <= limiar + 1e-9;
    }

    /**
     * Simula a Implosão em cadeia (matemática pura).
     * Alvos cheios detonam e passam Ruínas aos vizinhos no raio; quem enche propaga no pulo seguinte.
     * Cada alvo detona no máximo uma vez. Devolve o total de Ruínas acumulado por índice.
     */
    public static int[] detonarEmCadeia(int[] ruinasIniciais, double[][] dist, HerdeiroConfig.Destruicao d) {
        int n = ruinasIniciais.length;
        int[] r = ruinasIniciais.clone();
        int[] ganho = new int[n];
        boolean[] detonou = new boolean[n];
        List<Integer> cheios = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The returned total includes the initial stacks, not just what the chain added.
            ganho[i] = r[i];
            if (r[i] >= d.ruinaMax) cheios.add(i);
        }
        int pulos = 0;
        // A pulos limit of 0 or less returns the initial stacks unchanged. Only targets that
        // became full in the previous jump detonate in the next one.
        while (pulos < Math.max(0, d.implosaoCadeiaPulos) && !cheios.isEmpty()) {
            List<Integer> proximos = new ArrayList<>();
            for (int i : cheios) {
                if (detonou[i]) continue;
                detonou[i] = true;
                for (int j = 0; j < n; j++) {
                    // dist must be n×n. Targets that already detonated take no more stacks, so
                    // each one blows at most once.
                    if (j == i || detonou[j] || dist[i][j] > d.implosaoCadeiaRaio) continue;
                    int antes = r[j];
                    r[j] = Math.min(d.ruinaMax, r[j] + d.implosaoCadeiaRuinas);
                    ganho[j] += r[j] - antes;
                    // A target is queued only on the step that fills it, so it never appears
                    // twice. With ruinaMax 3 and implosaoCadeiaRuinas 2, a neighbor at 2 gains 1
                    // and detonates on the next jump.
                    if (antes < d.ruinaMax && r[j] >= d.ruinaMax) proximos.add(j);
                }
            }
            cheios = proximos;
            pulos++;
        }
        return ganho;
    }

    /* ================= Anjo ================= */

    /**
     * Compasso do Anjo: barra de 0..{@code compassoMax} níveis por jogador.
     * O {@code agora} é SEMPRE passado de fora — a matemática não enxerga tick nem relógio.
     */
    public static final class Compasso {
        public int nivel;
        public int notas;
        public long ultimoAcertoMs = Long.MIN_VALUE / 4;
        /** Último ganho — a ociosidade conta a partir dele ou do último acerto, o que for mais recente. */
        public long ultimoGanhoMs = Long.MIN_VALUE / 4;
        /** Trava a barra no máximo — congela o decaimento. */
        public boolean travado;

        /**
         * Processa um acerto REAL do Anjo. Devolve se a janela estava aberta.
         * Na janela: soma nota; ao fechar o preço da nota, sobe o nível.
         */
        public boolean acerto(long agoraMs, HerdeiroConfig.Anjo a) {
            decair(agoraMs, a);
            // Delta is measured from the previous hit whether or not it scored. The hit is
            // recorded before the window check, so a miss also resets the rhythm. With janelaIni
            // 0.4 and janelaFim 0.9, hits 400 to 900 ms apart count.
            long delta = agoraMs - ultimoAcertoMs;
            ultimoAcertoMs = agoraMs;
            long ini = Math.round(a.janelaIni * 1000);
            long fim = Math.round(a.janelaFim * 1000);
            boolean dentro = delta >= ini && delta <= fim;
            if (dentro) {
                ultimoGanhoMs = agoraMs;
                notas++;
                // notasPorNivel is treated as at least 1, so a config of 0 levels up on every
                // note.
                if (notas >= Math.max(1, a.notasPorNivel)) {
                    notas = 0;
                    nivel = Math.min(a.compassoMax, nivel + 1);
                }
            }
            return dentro;
        }

        /** Processa uma técnica do Anjo: na janela (ou com a barra travada) sobe um nível direto. */
        public boolean tecnica(long agoraMs, HerdeiroConfig.Anjo a) {
            decair(agoraMs, a);
            long delta = agoraMs - ultimoAcertoMs;
            // A locked bar always accepts the technique, whatever the timing.
            boolean dentro = travado || (delta >= Math.round(a.janelaIni * 1000)
                    && delta <= Math.round(a.janelaFim * 1000));
            ultimoAcertoMs = agoraMs;
            if (dentro) {
                ultimoGanhoMs = agoraMs;
                nivel = Math.min(a.compassoMax, nivel + 1);
            }
            return dentro;
        }

        /** Decaimento preguiçoso: só conta quanto tempo de ociosidade excedeu a tolerância. */
        public void decair(long agoraMs, HerdeiroConfig.Anjo a) {
            // While locked the bar is pinned at the maximum, even if compassoMax changed.
            if (travado) { nivel = a.compassoMax; return; }
            // Idleness starts at the later of the last gain and the last hit. Both start at
            // Long.MIN_VALUE / 4 so this subtraction cannot overflow.
            long ocioso = agoraMs - Math.max(ultimoGanhoMs, ultimoAcertoMs);
            long apos = Math.round(a.decaiApos * 1000);
            long cada = Math.max(1, Math.round(a.decaiCada * 1000));
            if (ocioso > apos && nivel > 0) {
                long excedente = ocioso - apos;
                // The "1 +" drops a level as soon as idleness passes the tolerance. With decaiApos
                // 3 s, decaiCada 1 s and 5.5 s idle, excess is 2500 ms, so 3 levels fall.
                int quedas = (int) (1 + excedente / cada);
                int novo = Math.max(0, nivel - quedas);
                if (novo < nivel) {
                    nivel = novo;
                    notas = 0;
                    // ancora o relógio no fim do último degrau, sem dar crédito futuro
                    ultimoGanhoMs = agoraMs - apos - 1 + (cada - excedente % cada);
                }
            }
        }

        public boolean cheio(HerdeiroConfig.Anjo a) {
            return travado || nivel >= a.compassoMax;
        }

        public void gastar() {
            // Spending does nothing while the bar is locked.
            if (!travado) { nivel = 0; notas = 0; }
        }
    }

    /** Parcela do dano guardado que cai no alvo (0 = sem troco). */
    public static double danoGuardadoSolto(double guardado, double fracao) {
        return Math.max(0, guardado) * Math.max(0, fracao);
    }

    /** A vida MAIS ALTA entre as duas volta como cura. */
    public static double vidaDeVolta(double vidaVitima, double vidaAlvoCircular) {
        return Math.max(vidaVitima, vidaAlvoCircular);
    }

    /** O maior entre {@code vidaAlvoFraco} e {@code fracao} (limitada a 1). */
    public static double vidaSegundoPonteiro(double fracao, double vidaAlvoFraco) {
        return Math.max(vidaAlvoFraco, Math.min(1.0, fracao));
    }

    /** Retorno bruto; se {@code limitar}, no máximo {@code vidaMax * teto}. */
    public static double retribuicao(double bruto, boolean limitar, double vidaMax, double teto) {
        if (bruto <= 0) return 0;
        return limitar ? Math.min(bruto, vidaMax * teto) : bruto;
    }

    /** Excesso de cura vira escudo, até o teto da fração máxima. */
    public static double escudoDoExcesso(double vida, double vidaMax, double cura, double maxFrac, double escudoAtual) {
        double excesso = vida + Math.max(0, cura) - vidaMax;
        // With no excess the current shield is returned untouched. With vida 18, vidaMax 20 and
        // cura 5, the excess is 3.
        if (excesso <= 0) return escudoAtual;
        return Math.min(vidaMax * maxFrac, Math.max(0, escudoAtual) + excesso);
    }

    /** O escudo absorve primeiro, o resto segue. Devolve {restanteDoDano, escudoRestante}. */
    public static double[] absorver(double dano, double escudo) {
        if (escudo <= 0 || dano <= 0) return new double[] { dano, Math.max(0, escudo) };
        double consome = Math.min(dano, escudo);
        return new double[] { dano - consome, escudo - consome };
    }

    /** Verdadeiro a cada {@code intervalo} golpes. */
    public static boolean brotoDoGolpe(int golpe, int intervalo) {
        // With intervalo 4, only hits 4, 8, 12… return true.
        return intervalo > 0 && golpe > 0 && golpe % intervalo == 0;
    }

    /* ================= Alpha ================= */

    /** O alvo está dentro do cone frontal (origem, direção unitária, alcance, fov total)? */
    public static boolean noCone(double[] origem, double[] olhar, double[] pos, double fovGraus, double alcance) {
        double dx = pos[0] - origem[0], dy = pos[1] - origem[1], dz = pos[2] - origem[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d > alcance) return false;
        // A target at the origin counts as inside the cone. olhar must be unit length, or the dot
        // product stops being a cosine.
        if (d < 1e-6) return true;
        double dot = (dx * olhar[0] + dy * olhar[1] + dz * olhar[2]) / d;
        // The fov is the full angle, so 90° compares against cos 45° ≈ 0.707.
        return dot >= Math.cos(Math.toRadians(fovGraus / 2.0));
    }

    /** Distância do ponto ao segmento (horizontal), lado (+1/-1/0) e fração t∈[0,1]. */
    public static double[] segmento(double[] ini, double[] fim, double[] pto) {
        // Only x and z are used, so height is ignored.
        double dx = fim[0] - ini[0], dz = fim[2] - ini[2];
        double px = pto[0] - ini[0], pz = pto[2] - ini[2];
        double comp2 = dx * dx + dz * dz;
        // A segment with near-zero length projects onto its start, t = 0.
        double t = comp2 < 1e-9 ? 0 : Math.max(0, Math.min(1, (px * dx + pz * dz) / comp2));
        double cx = ini[0] + dx * t, cz = ini[2] + dz * t;
        double ox = pto[0] - cx, oz = pto[2] - cz;
        // The side is the sign of the 2D cross product, and 0 on the line.
        double lado = Math.signum(dx * pz - dz * px);
        return new double[] { Math.sqrt(ox * ox + oz * oz), lado, t };
    }

    /** Posição da i-ª chegada num círculo de raio dado (índice 0..n-1) — o primeiro ao centro. */
    public static double[] lugarNaChegada(int indice, int total, double raio) {
        if (indice <= 0) return new double[] { 0, 0 };
        // Indices 1..total-1 share the full circle. With total 5 and radius 2, index 1 is at (2,
        // 0) and index 2 at (0, 2).
        double ang = Math.PI * 2 * (indice - 1) / Math.max(1, total - 1);
        return new double[] { Math.cos(ang) * raio, Math.sin(ang) * raio };
    }

    /* ================= PvP ================= */

    /** O dano que passa por um golpe de habilidade em JOGADOR. */
    public static double danoPvp(double dano, double vidaMaxAlvo, HerdeiroConfig.Pvp pvp) {
        double bruto = Math.max(0, dano) * pvp.fatorDano;
        // A target with vidaMax ≤ 0 skips the per-hit cap and takes the full scaled damage.
        return vidaMaxAlvo > 0 ? Math.min(bruto, vidaMaxAlvo * pvp.tetoFracaoPorGolpe) : bruto;
    }

    /** A duração efetiva de uma trava/puxada aplicada a JOGADOR. */
    public static double controlePvp(double segundos, HerdeiroConfig.Pvp pvp) {
        return Math.min(segundos, pvp.controleSegundos);
    }
}
