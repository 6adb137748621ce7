// Stand-in for the Bukkit API (a Material tag behind org.bukkit.Tag's constants; not part of the real API surface).
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** A fixed set of materials chosen by a rule. */
final class MaterialTag implements Tag<Material> {

    private final Set<Material> members = EnumSet.noneOf(Material.class);

    MaterialTag(Predicate<Material> rule) {
        for (Material m : Material.values()) {
            if (rule.test(m)) {
                members.add(m);
            }
        }
    }

    @Override
    public boolean isTagged(Material item) {
        return members.contains(item);
    }
}
