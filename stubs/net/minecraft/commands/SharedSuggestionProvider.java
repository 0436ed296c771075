// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    // sugiere las opciones que empiezan con lo ya escrito
    static CompletableFuture<Suggestions> suggest(Iterable<String> opciones, SuggestionsBuilder builder) {
        String escrito = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String o : opciones) {
            // Only prefixes match here; the game also matches after '_'.
            if (o.toLowerCase(Locale.ROOT).startsWith(escrito)) builder.suggest(o);
        }
        return builder.buildFuture();
    }
}
