package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvCameraRegras;
import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * O destino da chegada (o configurado ou, sem ele, a praça): os pontos de pouso
 * conferidos em parcelas, a área de chunks a forçar e o caminho da câmera com o seu hash.
 */
public final class EvDestino {

    /** Limite de chunks forçados pela área de chegada. */
    public static final int MAX_CHUNKS = 225;
    /** Chunks a mais em volta da área de chegada. */
    public static final int FOLGA_CHUNKS = 2;

    /** Espaçamento mínimo entre pontos de chegada: menos que isso e pisam um no outro. */
    public static final double ENTRE_PONTOS = 1.5;
    /** Passo da espiral de Vogel, em blocos. */
    public static final double PASSO_ESPIRAL = 1.6;
    /** O ângulo de ouro, em rad. */
    public static final double ANGULO_AUREO = Math.PI * (3.0 - Math.sqrt(5.0));

    /** Raio interno da praça onde a espiral não põe pontos de pouso. */
    static final double PEDESTAL = 9.0;

    public final EvConfig.Destino destino;
    public final boolean praca;
    public final ResourceKey<Level> dim;

    // --- o resultado da preparação ---
    public final List<EvConfig.Ponto> pontos = new ArrayList<>();
    public double raio = 12.0;
    public EvCaminho.Caminho caminho;
    public byte origemCaminho = 1;
    public int hashCaminho;
    public final List<String> avisos = new ArrayList<>();
    public boolean pronto;

    // --- a preparação em parcelas ---
    private List<double[]> candidatos;
    private int proximo;
    private final Set<Long> forcadosAqui = new LinkedHashSet<>();

    /**
     * Without a configured destination, the praça's destination is used and praca becomes true,
     * which switches on the praça-only rules below. A dimension name that gives no
     * ResourceLocation falls back to minecraft:overworld.
     */
    public EvDestino(EvConfig cfg) {
        if (cfg.destino != null) {
            this.destino = cfg.destino;
            this.praca = false;
        } else {
            this.destino = EvPraca.destino();
            this.praca = true;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(destino.dimensao);
        this.dim = ResourceKey.m_135785_(Registries.f_256858_,
                rl == null ? new ResourceLocation("minecraft", "overworld") : rl);
    }

    /**
     * Falls back to the server's main level rather than returning null.
     */
    public ServerLevel nivel(MinecraftServer s) {
        ServerLevel l = s.m_129880_(dim);
        return l != null ? l : s.m_129783_();
    }

    /** Lista os problemas da configuração do destino, da câmera gravada e dos pontos de pouso. */
    public static List<String> conferir(MinecraftServer s, EvConfig cfg) {
        List<String> out = new ArrayList<>();
        if (cfg.destino == null) {
            out.add("sem destino configurado: a chegada vai para a Praça das Lanternas provisória (na dimensão do evento) com a câmera genérica");
        } else {
            ResourceLocation rl = ResourceLocation.m_135820_(cfg.destino.dimensao);
            if (rl == null || s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl)) == null) {
                out.add("o destino está numa dimensão que não existe: " + cfg.destino.dimensao);
            }
        }
        // The 0.01 per-axis tolerance and the dimension test match the check in montarCaminho.
        // Whatever is flagged here as stale is replaced there by the generic camera.
        if (cfg.cameraChegada != null && cfg.destino != null && cfg.cameraChegada.destino != null
                && (Math.abs(cfg.cameraChegada.destino.x - cfg.destino.x) > 0.01
                || Math.abs(cfg.cameraChegada.destino.y - cfg.destino.y) > 0.01
                || Math.abs(cfg.cameraChegada.destino.z - cfg.destino.z) > 0.01
                || !cfg.cameraChegada.destino.dimensao.equals(cfg.destino.dimensao))) {
            out.add("a câmera gravada está DESATUALIZADA (o destino mudou): vale a genérica até regravar ou /eventoadm camera mover");
        }
        // Under min(8, esperados) points, pontoDe reuses the list in rings around each point.
        if ("LISTA".equals(cfg.pouso.modo) && cfg.pouso.pontos.size() < Math.min(8, cfg.pouso.esperados)) {
            out.add("poucos pontos de pouso na LISTA (" + cfg.pouso.pontos.size()
                    + "): eles se repetem em anéis de 0,9 bloco");
        }
        if (EvDimensao.nivel(s) == null) {
            out.add("a dimensão do evento (dragonminez:evento) não carregou: falta o data/dragonminez/dimension/evento.json");
        }
        return out;
    }

    /** Chão firme e sem perigo embaixo, e três blocos livres de colisão e de fluido acima. */
    public static boolean chaoSeguro(ServerLevel lv, BlockPos pe) {
        // The block below needs a solid top face, no fluid and no dangerous type. The foot block
        // and the two above it need an empty collision shape and no fluid.
        BlockPos baixo = pe.m_7495_();
        BlockState b = lv.m_8055_(baixo);
        if (!b.m_60783_(lv, baixo, Direction.UP) || !b.m_60819_().m_76178_() || perigoso(b)) {
            return false;
        }
        for (int h = 0; h < 3; h++) {
            BlockPos q = pe.m_6630_(h);
            BlockState s = lv.m_8055_(q);
            if (!s.m_60812_(lv, q).m_83281_() || !s.m_60819_().m_76178_() || perigoso(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * These blocks and tags count as unsafe whether they would be stood on or stood in.
     */
    static boolean perigoso(BlockState b) {
        return b.m_60713_(Blocks.f_49991_) || b.m_60713_(Blocks.f_50450_)
                || b.m_60713_(Blocks.f_50128_) || b.m_60713_(Blocks.f_152499_)
                || b.m_204336_(BlockTags.f_13076_) || b.m_204336_(BlockTags.f_13087_)
                || b.m_60713_(Blocks.f_50685_) || b.m_60713_(Blocks.f_50070_)
                || b.m_60713_(Blocks.f_152588_);
    }

    /** O bloco do pé na coluna: logo acima do chão mais alto, sem contar folhas. */
    static BlockPos pe(ServerLevel lv, double x, double z) {
        // floor keeps negative coordinates in the right column: x = -0.5 gives -1, where a plain
        // cast gives 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        return new BlockPos(bx, lv.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz), bz);
    }

    // ================= chunks e dimensão =================

    public List<ChunkPos> areaDeChunks() {
        // Camera key x/z are read as offsets from the destination. The area must reach the
        // farthest key as well as the landing radius plus 8.
        double r = Math.max(raio, EvConfig.get().pouso.raio * 2.0) + 8.0;
        if (caminho != null) {
            for (EvCaminho.Chave c : caminho.chaves) {
                r = Math.max(r, Math.hypot(c.x, c.z));
            }
        }
        int cx = (int) Math.floor(destino.x) >> 4;
        int cz = (int) Math.floor(destino.z) >> 4;
        // Example: r = 28 gives ceil(1.75) + 2 = 4, so 9x9 = 81 chunks. MAX_CHUNKS = 225 is 15x15,
        // so only rc ≥ 8 gets trimmed.
        int rc = (int) Math.ceil(r / 16.0) + FOLGA_CHUNKS;
        List<ChunkPos> l = new ArrayList<>();
        for (int x = -rc; x <= rc; x++) {
            for (int z = -rc; z <= rc; z++) {
                l.add(new ChunkPos(cx + x, cz + z));
            }
        }
        if (l.size() > MAX_CHUNKS) {
            // The sort key is squared chunk distance from the centre chunk. List.sort is stable,
            // so ties keep the loop order.
            l.sort(Comparator.comparingInt(c -> (c.f_45578_ - cx) * (c.f_45578_ - cx) + (c.f_45579_ - cz) * (c.f_45579_ - cz)));
            avisos.add("a área da chegada passa de " + MAX_CHUNKS + " chunks: só os " + MAX_CHUNKS + " mais perto do centro ficam forçados");
            l = new ArrayList<>(l.subList(0, MAX_CHUNKS));
        }
        return l;
    }

    /** Força a área de chegada; chunks que outros já forçavam ficam de fora da nossa conta. */
    public static int forcar(MinecraftServer s, ServerLevel lv, List<ChunkPos> chunks) {
        EvDados d = EvDados.de(s);
        // The key is the dimension id as a string; soltar and soltarAlguns must use the same form.
        Set<Long> nossos = d.forcados.computeIfAbsent(lv.m_46472_().m_135782_().toString(), chave -> new LinkedHashSet<>());
        LongSet ja = lv.m_8902_();
        int n = 0;
        for (ChunkPos c : chunks) {
            long k = c.m_45588_();
            // Skipping these keeps soltar from ever unforcing a chunk this class did not claim.
            if (ja.contains(k) && !nossos.contains(k)) {
                continue; // já era forçado por outro que não nós: não reivindica
            }
            // n counts only calls that report a change. The chunk is recorded as ours either way.
            if (lv.m_8602_(c.f_45578_, c.f_45579_, true)) {
                n++;
            }
            nossos.add(k);
        }
        d.m_77762_();
        return n;
    }

    /** Solta os chunks que forçamos numa dimensão, ou em todas se {@code dim} for nulo. */
    public static int soltar(MinecraftServer s, String dim) {
        EvDados d = EvDados.de(s);
        int n = 0;
        // This iterates over a copy because entries are removed inside the loop. The record is
        // dropped even when its level can't be found, so those chunks are no longer tracked.
        for (Map.Entry<String, Set<Long>> e : new ArrayList<>(d.forcados.entrySet())) {
            if (dim != null && !dim.equals(e.getKey())) {
                continue; // só a dimensão pedida
            }
            var rl = ResourceLocation.m_135820_(e.getKey());
            ServerLevel lv = rl == null ? null : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
            if (lv != null) {
                for (long k : e.getValue()) {
                    ChunkPos c = new ChunkPos(k);
                    if (lv.m_8602_(c.f_45578_, c.f_45579_, false)) {
                        n++;
                    }
                }
            }
            d.forcados.remove(e.getKey());
        }
        d.m_77762_();
        return n;
    }

    /** Solta só os chunks dados, dos que forçamos na dimensão. */
    public static int soltarAlguns(MinecraftServer s, String dim, List<ChunkPos> chunks) {
        EvDados d = EvDados.de(s);
        // n counts removals from our record, not changes reported by the level. With no record or
        // no level, nothing is touched and 0 is returned.
        Set<Long> nossos = d.forcados.get(dim);
        ResourceLocation rl = ResourceLocation.m_135820_(dim);
        ServerLevel lv = rl == null ? null : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
        if (nossos == null || lv == null) {
            return 0;
        }
        int n = 0;
        for (ChunkPos c : chunks) {
            if (nossos.remove(c.m_45588_())) {
                lv.m_8602_(c.f_45578_, c.f_45579_, false);
                n++;
            }
        }
        d.m_77762_();
        return n;
    }

    // ================= o montador de pontos, em fatias =================

    /** Recomeça a montagem dos pontos de pouso: candidatos da LISTA ou de uma espiral. */
    public void comecarPontos(EvConfig cfg) {
        // Candidate layout: {x, y, z, yaw, 1 for LISTA / 0 for spiral}. A NaN y means "take it
        // from the terrain" and a NaN yaw means "face the destination". LISTA with an empty list
        // falls back to the spiral.
        this.candidatos = new ArrayList<>();
        this.proximo = 0;
        this.pontos.clear();
        if ("LISTA".equals(cfg.pouso.modo) && !cfg.pouso.pontos.isEmpty()) {
            for (EvConfig.Ponto p : cfg.pouso.pontos) {
                candidatos.add(new double[]{p.x, p.y, p.z, p.yaw, 1});
            }
        } else {
            double R = praca ? Math.min(cfg.pouso.raio, 14.0) : cfg.pouso.raio;
            espiral(R, praca ? PEDESTAL : 0.0);
        }
    }

    /**
     * Acrescenta candidatos de uma espiral de Vogel em volta do destino, só os com raio
     * entre {@code r0} e {@code R}.
     */
    void espiral(double R, double r0) {
        // n over-counts on purpose of the loop, and points past R are skipped. Example: R = 12
        // loops 177 times but keeps only i ≤ 55 (56 points). In the praça, R = 14 and r0 = 9 keep
        // i = 32..76. Since sin goes to x and cos to z, i = 0 lies toward +Z.
        int n = (int) Math.ceil(Math.PI * R * R / (PASSO_ESPIRAL * PASSO_ESPIRAL));
        for (int i = 0; i < n; i++) {
            double r = PASSO_ESPIRAL * Math.sqrt(i + 0.5);
            double a = i * ANGULO_AUREO;
            if (r > R || r < r0) {
                continue;
            }
            candidatos.add(new double[]{destino.x + r * Math.sin(a), Double.NaN, destino.z + r * Math.cos(a), Double.NaN, 0});
        }
    }

    /**
     * Confere até {@code orcamento} candidatos. No fim, {@code pontos} sai ordenado a partir
     * do centro (na praça, a frente +Z primeiro). Retorna TRUE quando acabou.
     */
    public boolean passoPontos(MinecraftServer s, EvConfig cfg, int orcamento) {
        if (candidatos == null) {
            comecarPontos(cfg);
        }
        ServerLevel lv = nivel(s);
        for (int k = 0; k < orcamento && proximo < candidatos.size(); k++) {
            double[] c = candidatos.get(proximo);
            int cx = (int) Math.floor(c[0]) >> 4;
            int cz = (int) Math.floor(c[2]) >> 4;
            // The chunk is requested and the step returns without advancing proximo, so the same
            // candidate is retried next call.
            if (!lv.m_7232_(cx, cz)) {
                lv.m_6325_(cx, cz);
                return false; // parou: o chunk carrega e a fila volta do mesmo lugar
            }
            proximo++;
            BlockPos pe = Double.isNaN(c[1]) ? pe(lv, c[0], c[2]) : BlockPos.m_274561_(c[0], c[1], c[2]);
            // In the praça, spiral points are kept only at foot height 64, the same height
            // pontoDaPraca uses. LISTA points are exempt.
            if (!chaoSeguro(lv, pe) || (praca && Double.isNaN(c[1]) && pe.m_123342_() != 64)) {
                continue;
            }
            // o espaçamento vale contra todos os pontos já aceitos, de qualquer fatia
            double x = c[0];
            double y = pe.m_123342_();
            double z = c[2];
            boolean longe = true;
            for (EvConfig.Ponto p : pontos) {
                // A candidate is rejected only when it is closer than 1.5 horizontally and also
                // within 3 vertically. Points on floors 3 or more apart may overlap.
                if ((p.x - x) * (p.x - x) + (p.z - z) * (p.z - z) < ENTRE_PONTOS * ENTRE_PONTOS && Math.abs(p.y - y) < 3.0) {
                    longe = false;
                    break;
                }
            }
            if (longe) {
                float yaw = Float.isNaN((float) c[3]) ? olhar(x, z) : (float) c[3];
                pontos.add(new EvConfig.Ponto(x, y, z, yaw));
            }
        }
        if (proximo < candidatos.size()) {
            return false;
        }
        // poucos pontos: a espiral cresce em anéis de 4 blocos até o teto; a LISTA não cresce
        int esperados = Math.min(cfg.pouso.esperados, Math.max(1, s.m_7416_()) * 2);
        // Growth is skipped whenever the mode is LISTA, even if the list was empty and the spiral
        // was used.
        if (pontos.size() < esperados && !"LISTA".equals(cfg.pouso.modo)) {
            // The last candidate is the outermost one, because the spiral radius grows with i.
            // Example with raio 12: rings end near 15.9, 19.9 and 23.8, then stop at the ceiling
            // 24.
            double Ratual = candidatos.isEmpty() ? cfg.pouso.raio
                    : Math.sqrt((candidatos.get(candidatos.size() - 1)[0] - destino.x) * (candidatos.get(candidatos.size() - 1)[0] - destino.x)
                    + (candidatos.get(candidatos.size() - 1)[2] - destino.z) * (candidatos.get(candidatos.size() - 1)[2] - destino.z));
            double teto = praca ? 16.0 : cfg.pouso.raio * 2.0;
            if (Ratual + 4.0 <= teto + 1e-6) {
                // Only the new ring is appended. proximo continues from it on the next call.
                espiral(Ratual + 4.0, Ratual + 0.01);
                return false;
            }
        }
        // na praça, os pontos fora da frente (+Z) pagam até 2 * PEDESTAL a mais
        if (praca) {
            // Key = r + 9·(1 − dz/r): straight ahead (+Z) costs r, the sides r + 9, behind r + 18.
            // A point 10 blocks behind (28) therefore comes after one 20 blocks ahead.
            pontos.sort(Comparator.comparingDouble(p -> {
                double dx = p.x - destino.x;
                double dz = p.z - destino.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                return r + PEDESTAL * (1.0 - (r < 1e-6 ? 1 : dz / r));
            }));
        } else {
            pontos.sort(Comparator.comparingDouble(p -> (p.x - destino.x) * (p.x - destino.x) + (p.z - destino.z) * (p.z - destino.z)));
        }
        if (pontos.isEmpty() && praca) {
            pontos.add(pontoDaPraca());
        }
        // This fallback point is not checked by chaoSeguro.
        if (pontos.isEmpty()) {
            BlockPos pe = pe(lv, destino.x, destino.z);
            pontos.add(new EvConfig.Ponto(destino.x, pe.m_123342_() + 2, destino.z, destino.yaw));
            avisos.add("nenhum ponto de pouso seguro: todos vão para o centro + 2 blocos acima do chão mais alto");
        }
        // raio never drops below 12. areaDeChunks, the chegada payload and the generic camera all
        // read it, so they must run after this returns true.
        this.raio = 12.0;
        for (EvConfig.Ponto p : pontos) {
            raio = Math.max(raio, Math.hypot(p.x - destino.x, p.z - destino.z));
        }
        return true;
    }

    /** O yaw que faz o corpo encarar o destino. */
    float olhar(double x, double z) {
        // Yaw 0 faces +Z and −90 faces +X. A point 5 blocks west of the destination gets −90.
        return (float) Math.toDegrees(Math.atan2(-(destino.x - x), destino.z - z));
    }

    // ================= o ponto de UM jogador =================

    /** O i-ésimo ponto da lista pronta; passando do fim, repete em anéis de 0,9 bloco. */
    public EvConfig.Ponto pontoDe(int i) {
        // With no points, the raw destination is returned unchecked.
        if (pontos.isEmpty()) {
            return new EvConfig.Ponto(destino.x, destino.y, destino.z, destino.yaw);
        }
        int n = pontos.size();
        EvConfig.Ponto p = pontos.get(i % n);
        int volta = i / n;
        if (volta == 0) {
            return p;
        }
        // Rounds 1–6 sit 0.9 away and rounds 7–12 sit 1.8 away, each round at a different angle. y
        // is kept, so these offsets are not ground-checked here.
        double a = volta * ANGULO_AUREO * 3.0;
        double r = 0.9 * Math.ceil(volta / 6.0);
        return new EvConfig.Ponto(p.x + r * Math.sin(a), p.y, p.z + r * Math.cos(a), p.yaw);
    }

    /** Re-checa um ponto na hora: se o chão mudou ou está ocupado, tenta os seguintes. */
    public EvConfig.Ponto revalidar(MinecraftServer s, int i, Predicate<EvConfig.Ponto> ocupado) {
        ServerLevel lv = nivel(s);
        // Tries up to one full pass of successive indices, wrapping into the rings. A null ocupado
        // skips the occupancy test.
        for (int k = 0; k < Math.max(1, pontos.size()); k++) {
            EvConfig.Ponto p = pontoDe(i + k);
            if (chaoSeguro(lv, BlockPos.m_274561_(p.x, p.y, p.z)) && (ocupado == null || !ocupado.test(p))) {
                return p;
            }
        }
        if (praca) {
            return pontoDaPraca();
        }
        BlockPos pe = pe(lv, destino.x, destino.z);
        return new EvConfig.Ponto(destino.x, pe.m_123342_() + 2, destino.z, destino.yaw);
    }

    /** Ponto de reserva na praça, logo além do pedestal, olhando para o centro. */
    EvConfig.Ponto pontoDaPraca() {
        // Sits 11.5 blocks toward +Z at height 64, the height the praça filter accepts.
        double x = destino.x, z = destino.z + PEDESTAL + 2.5;
        return new EvConfig.Ponto(x, 64.0, z, olhar(x, z));
    }

    // ================= a câmera =================

    /** A pergunta que a genérica testa ponto por ponto, com a dimensão do destino fixa. */
    public EvCaminho.Solido solido(MinecraftServer s) {
        // The level is resolved once and captured. Positions failing m_46805_ count as not solid.
        ServerLevel lv = nivel(s);
        return (x, y, z) -> {
            BlockPos p = new BlockPos(x, y, z);
            if (!lv.m_46805_(p)) {
                return false;
            }
            BlockState b = lv.m_8055_(p);
            return !b.m_60812_(lv, p).m_83281_();
        };
    }

    /** O caminho: a gravada (se coerente com ESTE destino) ou a genérica montada daqui. */
    public void montarCaminho(MinecraftServer s, EvConfig cfg, EvRoteiro R, EvTempos T) {
        int vd = cfg.distanciaVisao > 0 ? cfg.distanciaVisao : s.m_6846_().m_11312_();
        // vd is in chunks. Example: vd = 10 gives (10 − 2)·16 = 128 blocks; anything below 4
        // chunks gives 32.
        double vdMax = Math.max(32, (vd - 2) * 16);
        EvConfig.Camera c = cfg.cameraChegada;
        // A recorded camera needs at least 2 keys, the same dimension, and each coordinate within
        // 0.01 of this destination.
        boolean vale = c != null && c.chaves.size() >= 2 && c.destino != null
                && c.destino.dimensao.equals(destino.dimensao)
                && Math.abs(c.destino.x - destino.x) < 0.01 && Math.abs(c.destino.y - destino.y) < 0.01
                && Math.abs(c.destino.z - destino.z) < 0.01;
        if (vale) {
            List<EvCaminho.Chave> l = new ArrayList<>();
            for (EvConfig.ChaveJ k : c.chaves) {
                l.add(k.chave());
            }
            this.caminho = new EvCaminho.Caminho(l);
            this.origemCaminho = 0;
        } else {
            // a altura do pouso é a média dos pontos prontos menos a altura do destino
            double alturaPouso = 0;
            if (!pontos.isEmpty()) {
                double soma = 0;
                for (EvConfig.Ponto p : pontos) {
                    soma += p.y; // y do ponto É o chão onde o pé toca
                }
                // Example: points at y 65 and 66 with a destination at 64 give 1.5. With no points
                // this stays 0, so pontos must be ready first.
                alturaPouso = soma / pontos.size() - destino.y;
            }
            EvCaminho.Resultado r = EvCaminho.generica(new EvCaminho.OpcoesGenerica(
                    new double[]{destino.x, destino.y, destino.z}, destino.yaw, raio, alturaPouso,
                    T.janelaChegada, vdMax, parametrosGenerica(R)), solido(s));
            this.caminho = new EvCaminho.Caminho(r.chaves());
            this.origemCaminho = 1;
            if (r.relatorio().regravar()) {
                avisos.add("a câmera genérica encostou em " + r.relatorio().folgaCorrigida()
                        + " pontos (a build é fechada?)");
            }
        }
        // The same hash goes into the chegada payload and every caminho part.
        this.hashCaminho = EvCaminho.hash(caminho.chaves);
    }

    // ================= os payloads montados daqui =================

    public EvPacotes.EvChegadaS2C chegada(UUID sessao, EvConfig.Ponto p, int onda) {
        return new EvPacotes.EvChegadaS2C(sessao, destino.dimensao,
                destino.x, destino.y, destino.z, destino.yaw,
                p.x, p.y, p.z, p.yaw, (short) onda, (float) raio, hashCaminho, praca);
    }

    public List<EvPacotes.EvCaminhoS2C> partesDoCaminho() {
        List<EvPacotes.EvCaminhoS2C> out = new ArrayList<>();
        if (caminho == null) {
            return out;
        }
        List<EvCaminho.Chave> k = caminho.chaves;
        // 64 chaves por pacote
        int partes = Math.max(1, (k.size() + 64 - 1) / 64);
        for (int i = 0; i < partes; i++) {
            List<EvPacotes.ChaveFio> l = new ArrayList<>();
            for (int j = i * 64;
                 j < Math.min(k.size(), (i + 1) * 64); j++) {
                EvCaminho.Chave c = k.get(j);
                l.add(new EvPacotes.ChaveFio(c.t, c.x, c.y, c.z, (float) c.yaw, (float) c.pitch,
                        (float) c.fov, (float) c.rolagem, c.manual, (byte) c.batida));
            }
            out.add(new EvPacotes.EvCaminhoS2C(hashCaminho, origemCaminho, (byte) i, (byte) partes, l));
        }
        return out;
    }

    /** Os parâmetros da genérica vindos do plano "percurso" do roteiro, se houver. */
    static EvCameraRegras.Generica parametrosGenerica(EvRoteiro R) {
        // Returns null when there is no roteiro or no "generica" entry in its "percurso" plan.
        if (R == null) {
            return null;
        }
        JsonObject p = EvCameraRegras.plano(R, "percurso", Double.NaN);
        return p != null && p.has("generica") ? EvCameraRegras.Generica.de(p.get("generica")) : null;
    }
}
