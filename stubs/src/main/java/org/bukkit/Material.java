// Stand-in for the Bukkit API: the materials the plugin and its config.yml use, with their numeric ids.
package org.bukkit;

public enum Material {
    AIR(0), IRON_BLOCK(42), IRON_PICKAXE(257), DIAMOND(264), EMERALD(388), QUARTZ(406), GOLD_RECORD(2256),
    GREEN_RECORD(2257);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public static Material getMaterial(int id) {
        for (Material m : values()) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }
}
