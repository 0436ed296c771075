// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Map<InteractionHand, ItemStack> manos = new EnumMap<>(InteractionHand.class);
    private Component displayname;

    // sustituto: el real recibe ademas la posicion y el angulo de aparicion; level puede ser null (cliente)
    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    // el nombre visible sale del evento NameFormat, como en NeoForge
    public Component refreshDisplayName() {
        displayname = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
        return displayname;
    }

    public Component getDisplayName() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    // el chat del jugador sale por la salida estandar, una linea por mensaje; un enlace, con su direccion
    public void displayClientMessage(Component mensaje, boolean actionBar) {
        var clic = mensaje instanceof net.minecraft.network.chat.MutableComponent m ? m.getStyle().clickEvent() : null;
        System.out.println("[chat " + gameProfile.getName() + "] " + mensaje.getString()
                + (clic == null ? "" : " <" + clic.getValue() + ">"));
    }

    public void sendSystemMessage(Component mensaje) {
        displayClientMessage(mensaje, false);
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int nivel) {
        return getPermissionLevel() >= nivel;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public ItemStack getItemInHand(InteractionHand mano) {
        return manos.getOrDefault(mano, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand mano, ItemStack item) {
        manos.put(mano, item);
    }
}
