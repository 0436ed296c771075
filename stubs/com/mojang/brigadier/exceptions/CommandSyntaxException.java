// Sustituto del juego (brigadier): solo lo que KeroCraft llama.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    // sustituto: el real se arma con un CommandExceptionType y un Message
    public CommandSyntaxException(String message) {
        super(message);
    }
}
