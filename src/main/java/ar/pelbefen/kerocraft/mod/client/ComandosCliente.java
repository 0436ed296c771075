/*
 * Builds a client-side "kerocraft" command tree whose three subcommands, login, cuenta and logout,
 * each call the matching static method on CuentaCliente.
 */
package ar.pelbefen.kerocraft.mod.client;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Los comandos de la cuenta, registrados desde el cliente.
 */
public final class ComandosCliente {

    /**
     * Only static use; no instances.
     */
    private ComandosCliente() {}

    public static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kerocraft")
                .then(Commands.literal("login").executes(ctx -> {
                    CuentaCliente.login();
                    // Brigadier reads a positive return as success; the same value 1 is returned
                    // by all three subcommands.
                    return 1;
                }))
                .then(Commands.literal("cuenta").executes(ctx -> {
                    CuentaCliente.cuenta();
                    return 1;
                }))
                .then(Commands.literal("logout").executes(ctx -> {
                    CuentaCliente.logout();
                    return 1;
                })));
    }
}
