package com.rennolin.inviterewards.config;

import java.util.List;

/** A single item granted on a reward threshold. */
public record ItemSpec(String material, int amount, String name, List<String> lore) {}
