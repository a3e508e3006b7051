/*
 * Turns a CompoundTag into bytes in memory, then passes them to ArquivoSeguro.gravar, so a failure
 * during serialization throws before the file is written.
 */
package com.dragonminez.champions.arquivos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class NbtSeguro {
    private NbtSeguro() {}

    public static byte[] bytes(CompoundTag tag) throws IOException {
        // 1024 is only the starting buffer size; it grows as the tag needs.
        var saida = new ByteArrayOutputStream(1024);
        NbtIo.m_128947_(tag, saida);
        return saida.toByteArray();
    }

    public static void gravar(Path arquivo, CompoundTag tag) throws IOException {
        ArquivoSeguro.gravar(arquivo, bytes(tag));
    }
}
