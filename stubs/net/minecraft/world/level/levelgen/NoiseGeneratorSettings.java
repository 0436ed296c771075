// Sustituto del juego (Minecraft 1.21.1): de los ajustes de ruido, lo que usa el generador de ruido sustituto.
package net.minecraft.world.level.levelgen;

import ar.pelbefen.kerocraft.engine.json.Json;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps four of the game record's fields, and CODEC reads a name from the mod's own resources
 * rather than the game's registry. Of the router it decodes only final_density, and a missing file
 * throws IllegalArgumentException.
 */
public record NoiseGeneratorSettings(BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
        int seaLevel) {

    // sustituto: un nombre se lee de los datos del mod (data/<ns>/worldgen/noise_settings/<ruta>.json)
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = new Codec<>() {
        public Object encode(Holder<NoiseGeneratorSettings> valor) {
            return valor;
        }

        @SuppressWarnings("unchecked")
        public Holder<NoiseGeneratorSettings> decode(Object forma) {
            Map<String, Object> m = forma instanceof String id ? leer(ResourceLocation.tryParse(id)) : (Map<String, Object>) forma;
            return Holder.direct(new NoiseGeneratorSettings(bloque(m.get("default_block")), bloque(m.get("default_fluid")),
                    new NoiseRouter(DensityFunction.HOLDER_HELPER_CODEC.decode(Json.child(m, "noise_router").get("final_density"))),
                    ((Number) m.get("sea_level")).intValue()));
        }
    };

    private static Map<String, Object> leer(ResourceLocation id) {
        String ruta = "/data/" + id.getNamespace() + "/worldgen/noise_settings/" + id.getPath() + ".json";
        try (InputStream in = NoiseGeneratorSettings.class.getResourceAsStream(ruta)) {
            if (in == null) throw new IllegalArgumentException("no hay ajustes de ruido " + id);
            return Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // {"Name": id}: sus propiedades no se leen
    private static BlockState bloque(Object forma) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(Json.strOf(Json.obj(forma), "Name", ""))).defaultBlockState();
    }
}
