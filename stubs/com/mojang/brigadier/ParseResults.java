// Sustituto del juego (brigadier): solo lo que KeroCraft llama.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

// sustituto: lo leido hasta donde se pudo, con los errores de los hijos que no encajaron
public class ParseResults<S> {
    final S source;
    final Map<String, Object> arguments;
    final List<CommandNode<S>> nodes;
    final int start;
    final int end;
    final StringReader reader;
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(S source, Map<String, Object> arguments, List<CommandNode<S>> nodes, int start, int end,
                 StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.arguments = arguments;
        this.nodes = nodes;
        this.start = start;
        this.end = end;
        this.reader = reader;
        this.exceptions = exceptions;
    }
}
