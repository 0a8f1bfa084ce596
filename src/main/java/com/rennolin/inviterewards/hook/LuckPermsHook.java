/*
 * Gives and takes LuckPerms groups for the plug-in's rewards. tryLoad gets the LuckPerms API from
 * Bukkit's services manager and returns null when it is not registered, so callers must check for
 * null before use. Each change builds an inheritance node for the group name and hands it to
 * modifyUser.
 */
package com.rennolin.inviterewards.hook;

import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;

/** Group rewards through LuckPerms. Only created when the LuckPerms plugin is present. */
public final class LuckPermsHook {

    private final LuckPerms api;

    private LuckPermsHook(LuckPerms api) {
        this.api = api;
    }

    /** The hook, or null when LuckPerms has not registered its API. */
    public static LuckPermsHook tryLoad(Logger log) {
        LuckPerms api = Bukkit.getServicesManager().load(LuckPerms.class);
        if (api == null) {
            log.warning("LuckPerms is installed but its API is not registered - group rewards are off.");
            return null;
        }
        return new LuckPermsHook(api);
    }

    /** Adds the group to the user, online or not; modifyUser loads, changes and saves. */
    public void addGroup(UUID uuid, String group) {
        // modifyUser returns a future that is not waited on here, so addGroup can return before
        // the change is saved.
        api.getUserManager().modifyUser(uuid, user -> user.data().add(node(group)));
    }

    public void removeGroup(UUID uuid, String group) {
        // Removal uses a node built from the same group name, so it matches the node that addGroup
        // added.
        api.getUserManager().modifyUser(uuid, user -> user.data().remove(node(group)));
    }

    private InheritanceNode node(String group) {
        // A new node is built on every call; no node is cached between calls.
        return api.getNodeBuilderRegistry().forInheritance().group(group).build();
    }
}
