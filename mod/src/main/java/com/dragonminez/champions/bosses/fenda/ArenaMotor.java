package com.dragonminez.champions.bosses.fenda;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 Aplica os estados das peças da arena aos poucos. Um diário em disco guarda o estado das peças e o
 bloco original de cada posição mexida. Ele é atualizado antes do mundo, então o resgate sempre
 consegue desfazer uma troca que chegou a encostar no disco.
 */
public final class ArenaMotor {

    /** Acesso ao mundo da plataforma. */
    public interface Mundo {
        /**
         * Whatever `ler` returns is stored in the journal as the original block and is later
         * passed back to `por` unchanged.
         */
        String ler(int x, int y, int z);
        void por(int x, int y, int z, String bloco);
    }

    private final Path diario;
    private final String evento;
    private final Map<String, Integer> estados = new LinkedHashMap<>();
    /**
     * The first block seen at each position before the motor changed it. Entries are only added,
     * never overwritten, until a finished restoration clears them.
     */
    private final Map<Long, String> antes = new LinkedHashMap<>();
    /**
     * Every position each piece has ever queued. A shrink uses it to undo only what that piece
     * touched.
     */
    private final Map<String, Set<Long>> tocadas = new LinkedHashMap<>();
    /**
     * The queue is first in, first out, so a later op at the same position wins.
     */
    private final Deque<Op> fila = new ArrayDeque<>();
    /**
     * This is true from `restaurarTudo` until the `passo` that empties the queue, and `pedir`
     * refuses requests while it is set.
     */
    private boolean restaurando;

    public ArenaMotor(Path diario, String evento) {
        this.diario = diario;
        // A null event is stored as "", the same value `eventoDoDisco` returns when there is no
        // journal or it cannot be read.
        this.evento = evento == null ? "" : evento;
    }

    public int estado(String peca) { return estados.getOrDefault(peca, 0); }
    /**
     * This is the live map, not a copy, so changes made through it bypass the journal.
     */
    public Map<String, Integer> estados() { return estados; }
    public boolean ocioso() { return fila.isEmpty(); }
    public boolean restaurando() { return restaurando; }
    public int pendentes() { return fila.size(); }
    public int garantidas() { return antes.size(); }

    /** Pede que uma peça viva em certo estado. Não mexe blocos agora: enfileira o trabalho e garante que
     cada posição já é reversível. Pedidos vindos durante uma restauração são ignorados. */
    public boolean pedir(ArenaPecas.Peca p, int novo, Mundo m) throws IOException {
        if (p == null || restaurando) return false;
        // The request is clamped to the piece's range: asking for 7 on a piece with three states
        // (maximo 2) gives 2, and a negative value gives 0.
        int alvo = Math.max(0, Math.min(novo, p.maximo()));
        int atual = estado(p.id());
        if (alvo == atual) return false;

        // delta calculado inteiro ANTES de encostar numa posição
        List<Op> ops = new ArrayList<>();
        Set<Long> daPeca = tocadas.computeIfAbsent(p.id(), k -> new LinkedHashSet<>());
        if (alvo < atual) {
            // encolher: restaura só o que esta peça trocou; o que fica vem dos estados menores
            for (long pos : daPeca) ops.add(new Op(pos, antes.get(pos)));
            // State 0 is never applied as block changes. Going from 3 to 1 restores every touched
            // position and then re-queues state 1, which lands last because the queue is FIFO.
            for (int k = 1; k <= alvo; k++) delta(p.estados().get(k), ops);
        } else {
            // crescer: aplica só a diferença dos estados, não recoloca a peça inteira
            for (int k = atual + 1; k <= alvo; k++) delta(p.estados().get(k), ops);
        }

        Map<Long, String> novosAntes = new LinkedHashMap<>();
        for (Op o : ops) {
            // Every queued position is already in `antes`, so a position missing from it has not
            // been changed by the motor and `ler` returns its original block. Repeats within this
            // request are read once.
            if (antes.containsKey(o.pos) || novosAntes.containsKey(o.pos)) continue;
            novosAntes.put(o.pos, m.ler(x(o.pos), y(o.pos), z(o.pos)));
        }

        // o diário passa para o disco ANTES de qualquer bloco mudar. Se o servidor cair no meio da
        // troca, o resgate desfaz tudo usando exatamente estas linhas.
        if (!novosAntes.isEmpty() || !estados.containsKey(p.id())) {
            // The write uses copies, so if `gravar` throws, memory and queue stay as they were and
            // nothing is queued.
            Map<Long, String> tentativa = new LinkedHashMap<>(antes);
            tentativa.putAll(novosAntes);
            Map<String, Integer> est = new LinkedHashMap<>(estados);
            est.put(p.id(), alvo);
            gravar(diario, evento, est, tentativa);
        }

        antes.putAll(novosAntes);
        estados.put(p.id(), alvo);
        // Positions shared with other pieces are recorded too, so a later shrink of this piece
        // restores them as well.
        for (Op o : ops) daPeca.add(o.pos);
        fila.addAll(ops);
        return true;
    }

    /** Os blocos a regravar para ir a um estado: expande as caixas e os runs em operações bloco a bloco. */
    private static void delta(ArenaPecas.EstadoPeca e, List<Op> ops) {
        for (ArenaPecas.Troca t : e.trocas()) {
            for (int[] c : t.caixas()) {
                int x0 = Math.min(c[0], c[3]), x1 = Math.max(c[0], c[3]);
                int y0 = Math.min(c[1], c[4]), y1 = Math.max(c[1], c[4]);
                int z0 = Math.min(c[2], c[5]), z1 = Math.max(c[2], c[5]);
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++)
                        for (int x = x0; x <= x1; x++)
                            ops.add(new Op(pos(x, y, z), t.bloco()));
            }
            for (int[] r : t.runs())
                for (int i = 0; i < r[3]; i++)
                    ops.add(new Op(pos(r[0] + i, r[1], r[2]), t.bloco()));
        }
    }

    /** Executa até `orcamento` operações pendentes. Ao concluir uma restauração, limpa o estado das
     peças e apaga o diário. */
    public int passo(Mundo m, int orcamento) throws IOException {
        int n = 0;
        // A budget of zero or less places nothing but still checks whether a restoration has
        // finished.
        while (n < orcamento && !fila.isEmpty()) {
            Op o = fila.poll();
            m.por(x(o.pos), y(o.pos), z(o.pos), o.estado);
            n++;
        }
        // State is cleared and the journal deleted only after the last restore op is placed. A
        // crash before that leaves the file for `restaurarDoDisco`.
        if (restaurando && fila.isEmpty()) {
            antes.clear(); tocadas.clear(); estados.clear();
            restaurando = false;
            Files.deleteIfExists(diario);
        }
        return n;
    }

    /** Prepara todo o caminho de volta ao estado puro. O diário só é apagado no {@link #passo} final,
     ou já, se nada foi mexido. */
    public void restaurarTudo() throws IOException {
        // Pending ops are dropped, and every touched position is put back in the insertion order
        // of `antes`.
        fila.clear();
        for (Map.Entry<Long, String> e : antes.entrySet()) fila.add(new Op(e.getKey(), e.getValue()));
        restaurando = true;
        // If nothing was touched, the journal is deleted now, and the flag is cleared by the next
        // `passo`.
        if (antes.isEmpty()) Files.deleteIfExists(diario);
    }

    /**
     Desfaz o que um diário deixado em disco registra, e remove o próprio arquivo quando termina.
     Retorna quantas posições foram restauradas.
     */
    public static int restaurarDoDisco(Path diario, Mundo m) throws IOException {
        if (!Files.isRegularFile(diario)) return 0;
        JsonObject j;
        try {
            j = JsonParser.parseString(Files.readString(diario, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ruim) {
            // diário corrompido: falha com a causa em vez de engolir a exceção
            throw new IOException("diário ilegível: " + ruim, ruim);
        }
        JsonArray paleta = j.getAsJsonArray("paleta"), pos = j.getAsJsonArray("pos");
        int n = 0;
        // Entries are read in groups of four, and an incomplete trailing group is ignored.
        for (int i = 0; i + 3 < pos.size(); i += 4) {
            m.por(pos.get(i).getAsInt(), pos.get(i + 1).getAsInt(), pos.get(i + 2).getAsInt(),
                    paleta.get(pos.get(i + 3).getAsInt()).getAsString());
            n++;
        }
        // The file is deleted only after every position is placed, so an exception from `por`
        // leaves it in place for another attempt.
        Files.deleteIfExists(diario);
        return n;
    }

    /** O evento registrado no diário, sem acionar a restauração. */
    public static String eventoDoDisco(Path diario) throws IOException {
        if (!Files.isRegularFile(diario)) return "";
        try {
            JsonObject j = JsonParser.parseString(Files.readString(diario, StandardCharsets.UTF_8)).getAsJsonObject();
            return j.has("evento") ? j.get("evento").getAsString() : "";
        } catch (RuntimeException ruim) {
            // An unreadable journal reads as "no event", while `restaurarDoDisco` on the same file
            // throws an IOException.
            return "";
        }
    }

    private static void gravar(Path arquivo, String evento,
                               Map<String, Integer> estados, Map<Long, String> antes) throws IOException {
        // Forma compacta: uma paleta de blocos e, por posição, x, y, z e o índice do bloco na paleta.
        JsonObject j = new JsonObject();
        // This is the format version of the journal.
        j.addProperty("v", 1);
        j.addProperty("evento", evento);
        JsonObject est = new JsonObject();
        estados.forEach(est::addProperty);
        j.add("estados", est);
        Map<String, Integer> indice = new LinkedHashMap<>();
        JsonArray paleta = new JsonArray();
        JsonArray pos = new JsonArray();
        for (Map.Entry<Long, String> e : antes.entrySet()) {
            Integer i = indice.get(e.getValue());
            // Block names are deduplicated: {p1:"stone", p2:"air", p3:"stone"} gives a palette of
            // ["stone","air"] and pos indices 0, 1, 0.
            if (i == null) { i = indice.size(); indice.put(e.getValue(), i); paleta.add(e.getValue()); }
            long p = e.getKey();
            pos.add(x(p)); pos.add(y(p)); pos.add(z(p)); pos.add(i);
        }
        j.add("paleta", paleta);
        j.add("pos", pos);
        byte[] bytes = j.toString().getBytes(StandardCharsets.UTF_8);

        Files.createDirectories(arquivo.toAbsolutePath().getParent());
        // The temporary file sits in the same directory, so the atomic move renames within one
        // file store. A leftover .tmp from a crash is truncated by the next write.
        Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        // O conteúdo é forçado ao disco e só depois o nome final passa a existir, por troca atômica:
        // nunca fica um JSON truncado no lugar do diário.
        try (FileChannel c = FileChannel.open(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer b = ByteBuffer.wrap(bytes);
            while (b.hasRemaining()) c.write(b);
            c.force(true);
        }
        Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // posição empacotada: x 26 bits com sinal, z 26 bits com sinal e y 12 bits com sinal.
    static long pos(int x, int y, int z) {
        // x and z must fit in -33554432..33554431 and y in -2048..2047, otherwise they wrap.
        // pos(1, -1, 2) keeps y as 0xFFF, which `y()` reads back as -1.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }
    static int x(long p) { return (int) (p >> 38); }
    /**
     * The left then right shift sign-extends the low 12 bits.
     */
    static int y(long p) { return (int) (p << 52 >> 52); }
    static int z(long p) { return (int) (p << 26 >> 38); }
    private record Op(long pos, String estado) {}
}
