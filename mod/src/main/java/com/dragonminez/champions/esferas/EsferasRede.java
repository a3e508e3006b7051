/*
 * Defines the dragon-ball network messages and registers all five on a SimpleChannel: four sent
 * from server to client and Pedido sent from client to server. Each record's writer and reader
 * handle the fields in the same order and cap every list at the same size, so a reader uses up
 * exactly what its writer produced. Handlers queue work for the main thread. Client-bound ones
 * reach EsferasCliente only on the physical client, while Pedido passes the sending player and
 * chosen wish ids to EsferasServidor. Writers clip strings with cut so none goes over the length
 * the reader expects.
 */
package com.dragonminez.champions.esferas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/** Pacotes de rede das esferas. */
public final class EsferasRede {

    private EsferasRede() {
    }

    /**
     * Each message takes the next id from the supplier, so this registration order fixes the ids,
     * and both sides must run it in the same order to agree on them.
     */
    public static void registrar(SimpleChannel canal, IntSupplier id) {
        canal.messageBuilder(Queda.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Queda::ler).encoder(Queda::escrever).consumerMainThread(Queda::tratar).add();
        canal.messageBuilder(Radar.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Radar::ler).encoder(Radar::escrever).consumerMainThread(Radar::tratar).add();
        canal.messageBuilder(Menu.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Menu::ler).encoder(Menu::escrever).consumerMainThread(Menu::tratar).add();
        canal.messageBuilder(Pedido.class, id.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(Pedido::ler).encoder(Pedido::escrever).consumerMainThread(Pedido::tratar).add();
        canal.messageBuilder(Evento.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Evento::ler).encoder(Evento::escrever).consumerMainThread(Evento::tratar).add();
    }

    /**
     * The supplier returns r itself, so r runs only on the physical client and does nothing on a
     * dedicated server.
     */
    private static void cliente(Runnable r) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> r);
    }

    // ============================ helpers de lista ============================
    private static List<BlockPos> lerPosicoes(FriendlyByteBuf b, int max) {
        // The count is clamped to 0..max, so a negative count reads no positions.
        int n = Math.min(max, Math.max(0, b.m_130242_()));
        List<BlockPos> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(b.m_130135_());
        return out;
    }

    private static void escreverPosicoes(FriendlyByteBuf b, List<BlockPos> l, int max) {
        // Writes at most max positions, the same cap lerPosicoes applies, so each written position
        // is read back.
        int n = Math.min(max, l.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++) b.m_130064_(l.get(i));
    }

    // ============================ QUEDA (servidor → cliente) ============================
    /** Queda das esferas: dimensão, santuário de origem, destinos e duração. */
    public record Queda(String dimensao, BlockPos santuario, List<BlockPos> destinos, int duracaoMs) {

        static Queda ler(FriendlyByteBuf b) {
            // The dimension is read up to 128 chars, followed by at most 7 destinations. The
            // duration is clamped on read to 1000..60000 ms, so 500 becomes 1000 and 90000 becomes
            // 60000.
            return new Queda(b.m_130136_(128), b.m_130135_(), lerPosicoes(b, 7),
                    Math.max(1000, Math.min(60000, b.m_130242_())));
        }

        static void escrever(Queda p, FriendlyByteBuf b) {
            b.m_130072_(p.dimensao, 128);
            b.m_130064_(p.santuario);
            escreverPosicoes(b, p.destinos, 7);
            b.m_130130_(p.duracaoMs);
        }

        /**
         * The work is queued for the main thread, and the packet is marked handled right away.
         */
        static void tratar(Queda p, java.util.function.Supplier<NetworkEvent.Context> s) {
            s.get().enqueueWork(() -> cliente(() -> EsferasCliente.queda(p)));
            s.get().setPacketHandled(true);
        }
    }

    // ============================ RADAR (servidor -> cliente) ============================
    /** Estado do radar: sinais com estrelas e tipos, baús, descanso e queda em curso. */
    public record Radar(String conjunto, String dimensao, int[] estrelas, int[] tipos,
                        List<BlockPos> sinais, List<BlockPos> baus, long descansoMs, boolean caindo) {

        /**
         * Wire order: set name (32), dimension (128), signal count, then for each signal a star
         * byte, a type byte and a position, then the chest list, the rest time and the falling
         * flag.
         */
        static Radar ler(FriendlyByteBuf b) {
            String c = b.m_130136_(32);
            String d = b.m_130136_(128);
            int n = Math.min(7, Math.max(0, b.m_130242_()));
            int[] e = new int[n];
            int[] t = new int[n];
            List<BlockPos> s = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                e[i] = b.readByte();
                t[i] = b.readByte();
                s.add(b.m_130135_());
            }
            // Java evaluates arguments left to right, so the chest list, rest time and flag are
            // read in written order. A negative rest time becomes 0.
            return new Radar(c, d, e, t, s, lerPosicoes(b, 7), Math.max(0, b.readLong()), b.readBoolean());
        }

        static void escrever(Radar p, FriendlyByteBuf b) {
            b.m_130072_(p.conjunto, 32);
            b.m_130072_(p.dimensao, 128);
            // The same index runs over estrelas and tipos, so both arrays need at least as many
            // entries as the first seven signals.
            int n = Math.min(7, p.sinais.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) {
                b.writeByte(p.estrelas[i]);
                b.writeByte(p.tipos[i]);
                b.m_130064_(p.sinais.get(i));
            }
            escreverPosicoes(b, p.baus, 7);
            b.writeLong(p.descansoMs);
            b.writeBoolean(p.caindo);
        }

        static void tratar(Radar p, java.util.function.Supplier<NetworkEvent.Context> s) {
            s.get().enqueueWork(() -> cliente(() -> EsferasCliente.radar(p)));
            s.get().setPacketHandled(true);
        }
    }

    /** Um item do menu de desejos. */
    public record Desejo(String id, String categoria, String titulo, String descricao, String icone,
                         boolean liberado, String motivo, List<String> detalhes) {
    }

    /** Uma linha do catálogo: estrelas, tipo e onde a esfera fica. */
    public record Linha(int estrelas, String tipo, String onde) {
    }

    /** Estado completo do menu de desejos. */
    public record Menu(boolean escolhendo, int restanteMs, List<Desejo> desejos, List<Linha> esferas,
                       long descansoMs, List<String> historico, String conjunto, int vagas) {

        /** Forma curta com conjunto "earth" e uma vaga. */
        public Menu(boolean escolhendo, int restanteMs, List<Desejo> desejos, List<Linha> esferas,
                    long descansoMs, List<String> historico) {
            // Fills the last two fields with set "earth" and one slot.
            this(escolhendo, restanteMs, desejos, esferas, descansoMs, historico, "earth", 1);
        }

        /**
         * Caps on read: 48 wishes, 8 details per wish, 7 catalogue lines and 8 history entries.
         * The set name and slot count are read only when bytes remain, so a shorter payload gives
         * "earth" and 1. Slots are clamped to 1..3.
         */
        static Menu ler(FriendlyByteBuf b) {
            boolean esc = b.readBoolean();
            int rest = b.m_130242_();
            int n = Math.min(48, b.m_130242_());
            List<Desejo> d = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String id = b.m_130136_(48);
                String cat = b.m_130136_(16);
                String tit = b.m_130136_(160);
                String desc = b.m_130136_(600);
                String ic = b.m_130136_(200);
                boolean lib = b.readBoolean();
                String mot = b.m_130136_(300);
                int k = Math.min(8, b.m_130242_());
                List<String> det = new ArrayList<>(k);
                for (int j = 0; j < k; j++) det.add(b.m_130136_(300));
                d.add(new Desejo(id, cat, tit, desc, ic, lib, mot, det));
            }
            int m = Math.min(7, b.m_130242_());
            List<Linha> l = new ArrayList<>(m);
            for (int i = 0; i < m; i++) l.add(new Linha(b.readByte(), b.m_130136_(16), b.m_130136_(160)));
            long desc = b.readLong();
            int h = Math.min(8, b.m_130242_());
            List<String> hist = new ArrayList<>(h);
            for (int i = 0; i < h; i++) hist.add(b.m_130136_(200));
            String conj = b.isReadable() ? b.m_130136_(32) : "earth";
            int vag = b.isReadable() ? Math.max(1, Math.min(3, b.m_130242_())) : 1;
            return new Menu(esc, rest, d, l, Math.max(0, desc), hist, conj, vag);
        }

        static void escrever(Menu p, FriendlyByteBuf b) {
            b.writeBoolean(p.escolhendo);
            // A negative remaining time goes out as 0.
            b.m_130130_(Math.max(0, p.restanteMs));
            int n = Math.min(48, p.desejos.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) {
                Desejo d = p.desejos.get(i);
                // Each string is cut to the same limit the reader passes, so the write never goes
                // over it.
                b.m_130072_(cut(d.id, 48), 48);
                b.m_130072_(cut(d.categoria, 16), 16);
                b.m_130072_(cut(d.titulo, 160), 160);
                b.m_130072_(cut(d.descricao, 600), 600);
                b.m_130072_(cut(d.icone, 200), 200);
                b.writeBoolean(d.liberado);
                b.m_130072_(cut(d.motivo, 300), 300);
                int k = Math.min(8, d.detalhes.size());
                b.m_130130_(k);
                for (int j = 0; j < k; j++) b.m_130072_(cut(d.detalhes.get(j), 300), 300);
            }
            int m = Math.min(7, p.esferas.size());
            b.m_130130_(m);
            for (int i = 0; i < m; i++) {
                Linha l = p.esferas.get(i);
                b.writeByte(l.estrelas);
                b.m_130072_(cut(l.tipo, 16), 16);
                b.m_130072_(cut(l.onde, 160), 160);
            }
            b.writeLong(p.descansoMs);
            int h = Math.min(8, p.historico.size());
            b.m_130130_(h);
            for (int i = 0; i < h; i++) b.m_130072_(cut(p.historico.get(i), 200), 200);
            b.m_130072_(cut(p.conjunto, 32), 32);
            // Slots are clamped the same way as on read, so 5 goes out as 3 and 0 as 1.
            b.m_130130_(Math.max(1, Math.min(3, p.vagas)));
        }

        static void tratar(Menu p, java.util.function.Supplier<NetworkEvent.Context> s) {
            s.get().enqueueWork(() -> cliente(() -> EsferasCliente.menu(p)));
            s.get().setPacketHandled(true);
        }
    }

    /** Defesa contra string nula ou maior que o limite (o writeUtf lança EncoderException nesse caso). */
    static String cut(String s, int max) {
        // A null becomes an empty string, and longer text is cut to max chars; cut("abcdef", 4)
        // gives "abcd".
        return s == null ? "" : (s.length() <= max ? s : s.substring(0, max));
    }

    // ============================ PEDIDO (cliente → servidor) ============================
    /** Até 3 desejos, na ordem que o jogador quer. */
    public record Pedido(List<String> desejos) {

        /** Forma curta pra um desejo. */
        public Pedido(String desejo) {
            this(List.of(desejo));
        }

        static Pedido ler(FriendlyByteBuf b) {
            // At most 3 wish ids, each up to 48 chars; a negative count reads none.
            int n = Math.min(3, Math.max(0, b.m_130242_()));
            List<String> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) l.add(b.m_130136_(48));
            return new Pedido(l);
        }

        static void escrever(Pedido p, FriendlyByteBuf b) {
            int n = Math.min(3, p.desejos.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) b.m_130072_(cut(p.desejos.get(i), 48), 48);
        }

        static void tratar(Pedido p, java.util.function.Supplier<NetworkEvent.Context> s) {
            // The sender is captured from the context before the work is queued, then passed with
            // the wish list to EsferasServidor.pedido.
            ServerPlayer quem = s.get().getSender();
            s.get().enqueueWork(() -> EsferasServidor.pedido(quem, p.desejos));
            s.get().setPacketHandled(true);
        }
    }

    // ============================ EVENTO (servidor → cliente) ============================
    public enum Tipo {
        AVISO,
        FIM,
        PEGOU,
        DESEJO,
        RESULTADO,
        CANAL
    }

    /**
     * A general event whose two numbers and two texts are read by the client according to tipo.
     * The enum goes on the wire by ordinal, so reordering Tipo's constants changes what each value
     * means to the other side.
     */
    public record Evento(Tipo tipo, BlockPos pos, long a, long b, String texto, String texto2) {

        /**
         * The reader takes tipo, position, two longs, text (160) and text2 (32) in the same order
         * the writer uses.
         */
        static Evento ler(FriendlyByteBuf b) {
            return new Evento(b.m_130066_(Tipo.class), b.m_130135_(), b.readLong(), b.readLong(),
                    b.m_130136_(160), b.m_130136_(32));
        }

        static void escrever(Evento p, FriendlyByteBuf b) {
            b.m_130068_(p.tipo);
            b.m_130064_(p.pos);
            b.writeLong(p.a);
            b.writeLong(p.b);
            // Both texts are cut to their read limits, and a null becomes empty.
            b.m_130072_(cut(p.texto, 160), 160);
            b.m_130072_(cut(p.texto2, 32), 32);
        }

        static void tratar(Evento p, java.util.function.Supplier<NetworkEvent.Context> s) {
            s.get().enqueueWork(() -> cliente(() -> EsferasCliente.evento(p)));
            s.get().setPacketHandled(true);
        }
    }
}
