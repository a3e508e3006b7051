/*
 * Carries a server-to-client entrada update: a phase byte from SALAO to ERRO, together with the
 * scenario, slot, destination, error code and flags the client needs. Messages are built through
 * fase for phase changes or erro for failures. encode writes each nullable field as a presence
 * boolean followed by its value, and the buffer constructor reads everything back in the same
 * order. On receipt the handler queues EntradaClient.receber, and it only runs on the client side.
 */
package com.dragonminez.champions.entrada.net;

import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.client.EntradaClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public final class EntradaS2C {

    public static final byte SALAO = 0;
    public static final byte SELECAO = 1;
    public static final byte IDIOMA = 2;
    public static final byte CRIACAO = 3;
    public static final byte ENTRAR = 4;
    public static final byte CHEGOU = 5;
    public static final byte VOLTAR_AO_SALAO = 6;
    public static final byte ERRO = 7;

    /**
     * Error codes carried in motivoErro; every message built by fase uses SEM_ERRO.
     */
    public static final byte SEM_ERRO = 0;
    public static final byte BLOQUEADO = 1;
    public static final byte TROCA = 2;
    public static final byte CRIAR = 3;
    public static final byte DESLIGADA = 4;
    public static final byte FORA_DE_HORA = 5;

    public final byte fase;
    public final boolean primeiraVez;
    @Nullable
    public final Cenario cenario;
    public final int slot;
    @Nullable
    public final Vec3 destino;
    public final byte motivoErro;
    public final boolean entradaRapida;
    public final boolean voltouDoEsc;
    public final boolean previa;
    @Nullable
    public final Component motivo;
    public final boolean teste;

    /**
     * Ten-argument form; teste is always false here.
     */
    public EntradaS2C(byte fase, boolean primeiraVez, @Nullable Cenario cenario, int slot, @Nullable Vec3 destino,
                      byte motivoErro, boolean entradaRapida, boolean voltouDoEsc, boolean previa, @Nullable Component motivo) {
        this(fase, primeiraVez, cenario, slot, destino, motivoErro, entradaRapida, voltouDoEsc, previa, motivo, false);
    }

    public EntradaS2C(byte fase, boolean primeiraVez, @Nullable Cenario cenario, int slot, @Nullable Vec3 destino,
                      byte motivoErro, boolean entradaRapida, boolean voltouDoEsc, boolean previa, @Nullable Component motivo,
                      boolean teste) {
        this.fase = fase;
        this.primeiraVez = primeiraVez;
        this.cenario = cenario;
        this.slot = slot;
        this.destino = destino;
        this.motivoErro = motivoErro;
        this.entradaRapida = entradaRapida;
        this.voltouDoEsc = voltouDoEsc;
        this.previa = previa;
        this.motivo = motivo;
        this.teste = teste;
    }

    /**
     * Phase builder with no error code, previa false and no motivo; teste defaults to false.
     */
    public static EntradaS2C fase(byte fase, boolean primeiraVez, @Nullable Cenario cenario, int slot,
                                  @Nullable Vec3 destino, boolean rapida, boolean esc) {
        return fase(fase, primeiraVez, cenario, slot, destino, rapida, esc, false);
    }

    public static EntradaS2C fase(byte fase, boolean primeiraVez, @Nullable Cenario cenario, int slot,
                                  @Nullable Vec3 destino, boolean rapida, boolean esc, boolean teste) {
        return new EntradaS2C(fase, primeiraVez, cenario, slot, destino, SEM_ERRO, rapida, esc, false, null, teste);
    }

    /**
     * Error message: phase ERRO, slot -1, no scenario or destination, and all flags false.
     */
    public static EntradaS2C erro(byte motivoErro, @Nullable Component motivo) {
        return new EntradaS2C(ERRO, false, null, -1, null, motivoErro, false, false, false, motivo);
    }

    /**
     * Must mirror encode field for field; a boolean before cenario, destino and motivo says
     * whether that value follows.
     */
    public EntradaS2C(FriendlyByteBuf b) {
        this.fase = b.readByte();
        this.primeiraVez = b.readBoolean();
        this.cenario = b.readBoolean() ? Cenario.read(b) : null;
        this.slot = b.m_130242_();
        // Java evaluates constructor arguments left to right, so x, y and z are read in the order
        // encode wrote them.
        this.destino = b.readBoolean() ? new Vec3(b.readDouble(), b.readDouble(), b.readDouble()) : null;
        this.motivoErro = b.readByte();
        this.entradaRapida = b.readBoolean();
        this.voltouDoEsc = b.readBoolean();
        this.previa = b.readBoolean();
        this.motivo = b.readBoolean() ? b.m_130238_() : null;
        this.teste = b.readBoolean();
    }

    /**
     * When destino is present it costs one flag byte plus 24 bytes for three doubles; when it is
     * absent, only the flag byte is written.
     */
    public void encode(FriendlyByteBuf b) {
        b.writeByte(this.fase);
        b.writeBoolean(this.primeiraVez);
        b.writeBoolean(this.cenario != null);
        if (this.cenario != null) this.cenario.write(b);
        b.m_130130_(this.slot);
        b.writeBoolean(this.destino != null);
        if (this.destino != null) {
            b.writeDouble(this.destino.f_82479_);
            b.writeDouble(this.destino.f_82480_);
            b.writeDouble(this.destino.f_82481_);
        }
        b.writeByte(this.motivoErro);
        b.writeBoolean(this.entradaRapida);
        b.writeBoolean(this.voltouDoEsc);
        b.writeBoolean(this.previa);
        b.writeBoolean(this.motivo != null);
        if (this.motivo != null) b.m_130083_(this.motivo);
        b.writeBoolean(this.teste);
    }

    public static void handle(EntradaS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier keeps EntradaClient from being touched unless the code is running on
        // the client dist.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EntradaClient.receber(msg)));
        ctx.setPacketHandled(true);
    }
}
