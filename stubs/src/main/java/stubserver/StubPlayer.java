// Stand-in for the Paper server (stubs/): a player of the host, printing what reaches them.
package stubserver;

import java.util.HashMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StubPlayer implements Player {

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final ItemStack[] slots = new ItemStack[36];

    StubPlayer(StubServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StubServer.plain(message));
    }

    @Override
    public PlayerInventory getInventory() {
        return this::addItem;
    }

    @Override
    public World getWorld() {
        // The world here only prints each dropped item; the location is ignored and, unlike in
        // Paper, no item entity appears.
        return (location, item) -> server.print("[" + name + "] dropped at their feet: "
                + StubServer.describe(item));
    }

    @Override
    public Location getLocation() {
        return new Location();
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit. */
    private HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            for (boolean emptySlots : new boolean[] {false, true}) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    if (emptySlots ? slots[slot] != null : !item.isSimilar(slots[slot])) {
                        continue;
                    }
                    if (slots[slot] == null) {
                        slots[slot] = item.clone();
                        slots[slot].setAmount(0);
                    }
                    int moved = Math.min(left, item.getMaxStackSize() - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    left -= moved;
                }
            }
            ItemStack part = item.clone();
            if (left < item.getAmount()) {
                part.setAmount(item.getAmount() - left);
                // Unlike Paper, what fits is also printed to the console as received.
                server.print("[" + name + "] received " + StubServer.describe(part));
            }
            if (left > 0) {
                part = item.clone();
                part.setAmount(left);
                leftover.put(i, part);
            }
        }
        return leftover;
    }
}
