/*
 * Holds a fixed table of check definitions keyed by category and name, and maps free-form check
 * labels onto that table. The static block fills the table once through register; the lookups then
 * read it without changing it. normalizeName is the shared step that turns a label such as
 * "Speed-B (ground)" into a bare name, and categoryOf, find and categoryOfKey build on it.
 * validateConfig compares the table with the plugin's "checks" configuration in both directions
 * and logs each mismatch as a warning.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.CheckDefinition;
import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class CheckRegistry {

    /**
     * Release state stored on each definition. BETA appears here only on entries that are also
     * flagged experimental, and DISABLED_BY_DEFAULT appears on one experimental and one
     * non-experimental entry.
     */
    public enum Status {
        STABLE,
        BETA,
        DISABLED_BY_DEFAULT
    }

    /**
     * Keyed "category.name" in lower case, for example "combat.reach". LinkedHashMap keeps
     * registration order, which categoryOf relies on when a bare name is registered in more than
     * one category. It is only written from the static block, since register is private.
     */
    private static final Map<String, CheckDefinition> definitions = new LinkedHashMap<>();

    static {
        // The same name may appear under several categories (velocity, xray, scaffold, nofall,
        // badpackets, aimassist and others). Each becomes a separate entry because the category is
        // part of the key.
        register("airjump", "movement", "physics", false, Status.STABLE, "1.0");
        register("anchor", "movement", "physics", false, Status.STABLE, "1.0");
        register("antidisabler", "movement", "physics", false, Status.STABLE, "1.0");
        register("antilevitation", "movement", "physics", false, Status.STABLE, "1.0");
        register("antivoid", "movement", "physics", false, Status.STABLE, "1.0");
        register("autojump", "movement", "physics", false, Status.STABLE, "1.0");
        register("autoshift", "movement", "physics", false, Status.STABLE, "1.0");
        register("badpackets", "movement", "packet", false, Status.STABLE, "1.0");
        register("baritonees", "movement", "heuristic", true, Status.BETA, "0.1");
        register("baritonepattern", "movement", "heuristic", true, Status.BETA, "0.1");
        register("baritonesignals", "movement", "heuristic", true, Status.BETA, "0.1");
        register("bedleave", "movement", "physics", false, Status.STABLE, "1.0");
        register("blatantmove", "movement", "physics", false, Status.STABLE, "1.0");
        register("blink", "movement", "physics", false, Status.STABLE, "1.0");
        register("boatfly", "movement", "physics", false, Status.STABLE, "1.0");
        register("boatlongjump", "movement", "physics", false, Status.STABLE, "1.0");
        register("boatspeed", "movement", "physics", false, Status.STABLE, "1.0");
        register("bounce", "movement", "physics", false, Status.STABLE, "1.0");
        register("clicktp", "movement", "physics", false, Status.STABLE, "1.0");
        register("elytra", "movement", "physics", false, Status.STABLE, "1.0");
        register("elytrafly", "movement", "physics", false, Status.STABLE, "1.0");
        register("entityspeed", "movement", "physics", false, Status.STABLE, "1.0");
        register("extraelytra", "movement", "physics", false, Status.STABLE, "1.0");
        register("fastclimb", "movement", "physics", false, Status.STABLE, "1.0");
        register("fly", "movement", "physics", false, Status.STABLE, "1.0");
        register("groundspoof", "movement", "packet", false, Status.STABLE, "1.0");
        register("guimove", "movement", "physics", false, Status.STABLE, "1.0");
        register("highjump", "movement", "physics", false, Status.STABLE, "1.0");
        register("hopbias", "movement", "heuristic", true, Status.BETA, "0.1");
        register("hoverfly", "movement", "physics", false, Status.STABLE, "1.0");
        register("invalidsprint", "movement", "physics", false, Status.STABLE, "1.0");
        register("jesus", "movement", "physics", false, Status.STABLE, "1.0");
        register("longjump", "movement", "physics", false, Status.STABLE, "1.0");
        register("noclip", "movement", "collision", false, Status.STABLE, "1.0");
        register("nofall", "movement", "physics", false, Status.STABLE, "1.0");
        register("noslow", "movement", "physics", false, Status.STABLE, "1.0");
        register("noweb", "movement", "physics", false, Status.STABLE, "1.0");
        register("packetorder", "movement", "packet", false, Status.STABLE, "1.0");
        register("parkour", "movement", "physics", false, Status.STABLE, "1.0");
        register("pathing", "movement", "heuristic", false, Status.STABLE, "1.0");
        register("phase", "movement", "collision", false, Status.STABLE, "1.0");
        register("playerinput", "movement", "packet", false, Status.STABLE, "1.0");
        register("safewalk", "movement", "physics", false, Status.STABLE, "1.0");
        register("scaffold", "movement", "interaction", false, Status.STABLE, "1.0");
        register("simulation", "movement", "physics", false, Status.STABLE, "1.0");
        register("slippy", "movement", "physics", false, Status.STABLE, "1.0");
        register("sneak", "movement", "physics", false, Status.STABLE, "1.0");
        register("speed", "movement", "physics", false, Status.STABLE, "1.0");
        register("spider", "movement", "physics", false, Status.STABLE, "1.0");
        register("statisticalanomaly", "movement", "heuristic", false, Status.STABLE, "1.0");
        register("step", "movement", "physics", false, Status.STABLE, "1.0");
        register("strafe", "movement", "physics", false, Status.STABLE, "1.0");
        register("timer", "movement", "packet", false, Status.STABLE, "1.0");
        register("vehiclecontrol", "movement", "physics", false, Status.STABLE, "1.0");
        register("velocity", "movement", "physics", false, Status.STABLE, "1.0");
        register("vulcanjump", "movement", "physics", false, Status.STABLE, "1.0");
        register("waterpush", "movement", "physics", false, Status.DISABLED_BY_DEFAULT, "1.0");
        register("xray", "movement", "heuristic", false, Status.STABLE, "1.0");

        register("aimassist", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("aimlock", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("aimsnap", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("anchoraura", "combat", "heuristic", true, Status.BETA, "0.1");
        register("attackcooldown", "combat", "combat", false, Status.STABLE, "1.0");
        register("autoarmor", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autoblock", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autoclick", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autoclicker", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autoeat", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autosoup", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autotool", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autototem", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("autotrap", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("beddefender", "combat", "heuristic", true, Status.BETA, "0.1");
        register("clickpattern", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("criticals", "combat", "physics", false, Status.STABLE, "1.0");
        register("crystalaura", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("fastbow", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("fastbreak", "combat", "interaction", false, Status.STABLE, "1.0");
        register("fasteat", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("hitbox", "combat", "raytrace", false, Status.STABLE, "1.0");
        register("holefiller", "combat", "heuristic", true, Status.DISABLED_BY_DEFAULT, "0.1");
        register("inventorycombat", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("velocity", "combat", "physics", false, Status.STABLE, "1.0");
        register("badpackets", "combat", "packet", false, Status.STABLE, "1.0");
        register("killaura", "combat", "combat", false, Status.STABLE, "1.0");
        register("kolmogorovsmirnov", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("macedmg", "combat", "physics", false, Status.STABLE, "1.0");
        register("multiaura", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("potionspoof", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("reach", "combat", "raytrace", false, Status.STABLE, "1.0");
        register("rotationentropy", "combat", "heuristic", false, Status.STABLE, "1.0");
        register("wtap", "combat", "heuristic", false, Status.STABLE, "1.0");

        register("ackdebt", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("aimassist", "bedrock", "heuristic", false, Status.STABLE, "1.0");
        register("autoclicker", "bedrock", "heuristic", false, Status.STABLE, "1.0");
        register("fall", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("falsepositiveprotection", "bedrock", "heuristic", false, Status.STABLE, "1.0");
        register("fly", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("hitbox", "bedrock", "raytrace", false, Status.STABLE, "1.0");
        register("jitter", "bedrock", "heuristic", false, Status.STABLE, "1.0");
        register("jump", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("killaura", "bedrock", "combat", false, Status.STABLE, "1.0");
        register("noslow", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("reach", "bedrock", "raytrace", false, Status.STABLE, "1.0");
        register("speed", "bedrock", "physics", false, Status.STABLE, "1.0");
        register("step", "bedrock", "physics", false, Status.STABLE, "1.0");

        register("antireduceddebuginfo", "misc", "heuristic", false, Status.STABLE, "1.0");
        register("cinematic", "misc", "heuristic", false, Status.STABLE, "1.0");
        register("interact", "misc", "interaction", false, Status.STABLE, "1.0");
        register("inventory", "misc", "interaction", false, Status.STABLE, "1.0");
        register("macro", "misc", "heuristic", false, Status.STABLE, "1.0");
        register("pluginhider", "misc", "heuristic", false, Status.STABLE, "1.0");
        register("protocol", "misc", "packet", false, Status.STABLE, "1.0");
        register("ratelimit", "misc", "packet", false, Status.STABLE, "1.0");

        register("backtrack", "exploit", "packet", false, Status.STABLE, "1.0");
        register("duplicatepackets", "exploit", "packet", false, Status.STABLE, "1.0");
        register("pingspoof", "exploit", "packet", false, Status.STABLE, "1.0");
        register("payloadintegrity", "exploit", "packet", false, Status.STABLE, "1.0");
        register("simulationdrift", "exploit", "physics", false, Status.STABLE, "1.0");
        register("tickbase", "exploit", "packet", false, Status.STABLE, "1.0");

        register("airplace", "block", "interaction", false, Status.STABLE, "1.0");
        register("blockinteraction", "block", "interaction", false, Status.STABLE, "1.0");
        register("blockreach", "block", "raytrace", false, Status.STABLE, "1.0");
        register("breakdelay", "block", "interaction", false, Status.STABLE, "1.0");
        register("cheststealer", "block", "interaction", false, Status.STABLE, "1.0");
        register("fastplace", "block", "interaction", false, Status.STABLE, "1.0");
        register("ghosthand", "block", "raytrace", false, Status.STABLE, "1.0");
        register("hardnessnuker", "block", "interaction", false, Status.STABLE, "1.0");
        register("liquidairplace", "block", "interaction", false, Status.STABLE, "1.0");
        register("noswingbreak", "block", "packet", false, Status.STABLE, "1.0");
        register("nuker", "block", "interaction", false, Status.STABLE, "1.0");
        register("scaffold", "block", "interaction", false, Status.STABLE, "1.0");
        register("towerbuild", "block", "interaction", false, Status.STABLE, "1.0");
        register("xray", "block", "heuristic", false, Status.STABLE, "1.0");

        register("nofall", "damage", "physics", false, Status.STABLE, "1.0");
    }

    /**
     * Only static members exist, so instances are blocked.
     */
    private CheckRegistry() {
    }

    /**
     * Name and category are lower-cased with Locale.ROOT so keys do not depend on the server
     * locale. The type string is stored as given. putIfAbsent keeps the first definition for a
     * repeated category and name pair and silently ignores later ones.
     */
    private static void register(String name, String category, String type, boolean experimental, Status status, String version) {
        String cleanName = name.toLowerCase(Locale.ROOT);
        String cleanCategory = category.toLowerCase(Locale.ROOT);
        String key = cleanCategory + "." + cleanName;
        definitions.putIfAbsent(key, new CheckDefinition(cleanName, cleanCategory, type, experimental, status, version));
    }

    /**
     * The returned view is read-only, so callers cannot add or remove checks. It still iterates in
     * registration order.
     */
    public static Map<String, CheckDefinition> getDefinitions() {
        return Collections.unmodifiableMap(definitions);
    }

    /**
     * Any label collapses to a bare check name, and a null label becomes "unknown". Example:
     * "Speed-B (ground)" is lower-cased and trimmed to "speed-b (ground)", cut at " (" to
     * "speed-b", then cut at the first '-' to "speed".
     */
    public static String normalizeName(String checkType) {
        if (checkType == null) {
            return "unknown";
        }
        String normalized = checkType.toLowerCase(Locale.ROOT).trim();
        // Strip a trailing " (...)" detail and any "-variant" suffix
        int suffix = normalized.indexOf(" (");
        if (suffix >= 0) {
            normalized = normalized.substring(0, suffix);
        }
        int dash = normalized.indexOf('-');
        if (dash >= 0) {
            normalized = normalized.substring(0, dash);
        }
        // These names are themselves registered under movement, but this alias means
        // find("movement", "elytra") and find("movement", "extraelytra") both resolve to the
        // elytrafly entry.
        if (normalized.equals("elytra") || normalized.equals("extraelytra")) {
            return "elytrafly";
        }
        if (normalized.equals("blatant")) {
            return "blatantmove";
        }
        return normalized;
    }

    /**
     * The category is resolved in three tiers: a "bedrock" prefix, an exact registered name, then
     * a keyword guess. The result is never null.
     */
    public static String categoryOf(String checkType) {
        String normalized = normalizeName(checkType);
        // This test runs on the normalized name before the table lookup, so a label such as
        // "BedrockFly" maps to bedrock even though no entry has that name.
        if (normalized.startsWith("bedrock")) {
            return "bedrock";
        }
        // The first match in registration order wins. Movement checks were registered first, so
        // "velocity", "xray", "scaffold", "nofall" and "badpackets" resolve to movement, and
        // "aimassist" resolves to combat rather than bedrock.
        for (CheckDefinition def : definitions.values()) {
            if (def.getName().equals(normalized)) {
                return def.getCategory();
            }
        }
        // Unregistered names fall back to a keyword guess
        if (normalized.contains("reach") || normalized.contains("killaura") || normalized.contains("aim")
                || normalized.contains("click") || normalized.contains("critical") || normalized.contains("velocity")) {
            return "combat";
        }
        if (normalized.contains("packet") || normalized.contains("timer") || normalized.contains("protocol")
                || normalized.contains("tick") || normalized.contains("backtrack") || normalized.contains("payload")
                || normalized.contains("pingspoof")) {
            return "exploit";
        }
        if (normalized.contains("block") || normalized.contains("place") || normalized.contains("break")
                || normalized.contains("nuker") || normalized.contains("scaffold") || normalized.contains("xray")) {
            return "block";
        }
        // Anything matching no keyword lands here. That includes a null label, because "unknown"
        // contains none of the keywords.
        return "movement";
    }

    /**
     * Builds the same "category.name" key that register uses. The category is only lower-cased
     * while the check name goes through normalizeName, so "Combat" with "Reach-A" finds
     * "combat.reach". A null argument or an unregistered pair returns null.
     */
    public static CheckDefinition find(String category, String checkType) {
        if (category == null || checkType == null) {
            return null;
        }
        String key = category.toLowerCase(Locale.ROOT) + "." + normalizeName(checkType);
        return definitions.get(key);
    }

    /**
     * The threat key can force a combat category before the summary key is consulted. For example,
     * threat key "CPS_variance" becomes "cps_variance", which starts with "cps" and yields combat.
     * A null threat key skips this test.
     */
    public static String categoryOfKey(String summaryKey, String threatKey) {
        String prefix = threatKey != null ? threatKey.toLowerCase(Locale.ROOT) : null;
        if (prefix != null) {
            if (prefix.startsWith("yaw_offset")
                    || prefix.startsWith("pitch_offset")
                    || prefix.startsWith("cps")) {
                return "combat";
            }
        }
        // The fallback is categoryOf, so the summary key gets the same normalization, table lookup
        // and keyword guessing.
        return categoryOf(summaryKey);
    }

    /**
     * Without a plugin there is no configuration to read, so experimental checks count as not
     * allowed. A missing "experimental-checks.allow" setting also reads as false.
     */
    public static boolean experimentalChecksAllowed(Main plugin) {
        if (plugin == null) {
            return false;
        }
        return plugin.getConfig().getBoolean("experimental-checks.allow", false);
    }

    /**
     * Runs in three passes: first it counts enabled definitions and logs the total, then it warns
     * about definitions missing from the checks file, and finally it warns about configured
     * entries that have no definition. Only the logger is written; nothing is disabled or changed.
     */
    public static void validateConfig(Main plugin) {
        if (plugin == null) {
            return;
        }
        // The count covers category and name pairs, so a name registered under two categories
        // counts twice.
        int registered = definitions.size();
        int enabled = 0;
        for (CheckDefinition def : definitions.values()) {
            // Whether a check is enabled is decided by the plugin, per category and name.
            if (plugin.isCheckEnabled(def.getCategory(), def.getName())) {
                enabled++;
            }
        }
        plugin.getLogger().info("Check registry loaded: " + registered + " definitions, " + enabled + " enabled");

        // The comparison passes need the "checks" configuration. Without a config manager or that
        // file, only the summary line above is logged.
        FileConfiguration checksConfig = plugin.getConfigManager() != null ? plugin.getConfigManager().getConfiguration("checks") : null;
        if (checksConfig == null) {
            return;
        }

        for (CheckDefinition def : definitions.values()) {
            String path = def.getCategory() + "." + def.getName();
            // The path uses '.', so it addresses the nested key, for example "movement.speed" is
            // read as section movement, key speed.
            if (!checksConfig.contains(path)) {
                plugin.getLogger().warning("WARNING: check registered but not configured: " + path);
            }
        }

        // Only top-level keys are walked, and each is treated as a category whose direct children
        // are check names.
        for (String key : checksConfig.getKeys(false)) {
            // These two top-level keys are skipped because they are settings rather than
            // categories, so their children would otherwise be reported as unregistered checks.
            if ("buffer-decay".equals(key) || "planned-features".equals(key)) {
                continue;
            }
            ConfigurationSection section = checksConfig.getConfigurationSection(key);
            // A top-level key holding a plain value instead of a section has no children to
            // compare, so it is passed over.
            if (section == null) {
                continue;
            }
            for (String sub : section.getKeys(false)) {
                // find normalizes the configured name, so an entry such as "speed-b" under
                // movement matches movement.speed, and "elytra" matches elytrafly. Only names that
                // still miss after normalization produce a warning.
                CheckDefinition def = find(key, sub);
                if (def == null) {
                    plugin.getLogger().warning("WARNING: check configured but not registered: " + key + "." + sub);
                }
            }
        }
    }
}
