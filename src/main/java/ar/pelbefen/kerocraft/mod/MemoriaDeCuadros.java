/*
 * Keeps, per level, which image identifier each painting spot showed, keyed by block position and
 * facing, and saves it with the world as SavedData. de fetches or creates the level's single
 * instance, loading it through leer; recordar changes it and recordado answers lookups, such as
 * when a painting appears without an image.
 */
package ar.pelbefen.kerocraft.mod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Que imagen pinto cada marco, anclada al mundo: memoria por (bloque, cara)
 * → identificador, guardada con SavedData.
 */
public class MemoriaDeCuadros extends SavedData {

    private static final String NOMBRE = "kerocraft_cuadros";
    private final Map<String, String> porLugar = new HashMap<>();

    public static MemoriaDeCuadros de(ServerLevel nivel) {
        return nivel.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(MemoriaDeCuadros::new, MemoriaDeCuadros::leer),
            NOMBRE);
    }

    /**
     * A block at 10,64,-3 facing north gives "10,64,-3,north"; saved keys only match while this
     * format stays the same.
     */
    private static String clave(BlockPos donde, Direction hacia) {
        return donde.getX() + "," + donde.getY() + "," + donde.getZ() + "," + hacia.getName();
    }

    /** Recuerda (o con null o vacio olvida) la imagen de este marco. */
    public void recordar(BlockPos donde, Direction hacia, String imagen) {
        if (imagen == null || imagen.isEmpty()) porLugar.remove(clave(donde, hacia));
        else porLugar.put(clave(donde, hacia), imagen);
        // Without setDirty the change stays in memory and is not written at the next save.
        setDirty();
    }

    /** La imagen que este marco pinto (null = nunca se grabo). */
    public String recordado(BlockPos donde, Direction hacia) {
        return porLugar.get(clave(donde, hacia));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        CompoundTag lugares = new CompoundTag();
        porLugar.forEach(lugares::putString);
        tag.put("lugares", lugares);
        return tag;
    }

    private static MemoriaDeCuadros leer(CompoundTag tag, HolderLookup.Provider registros) {
        MemoriaDeCuadros m = new MemoriaDeCuadros();
        // A missing "lugares" tag gives an empty compound, so the memory starts empty.
        CompoundTag lugares = tag.getCompound("lugares");
        for (String k : lugares.getAllKeys()) m.porLugar.put(k, lugares.getString(k));
        return m;
    }
}
