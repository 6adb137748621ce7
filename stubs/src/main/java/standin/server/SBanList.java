// Stand-in server (host side): the NAME ban list, kept in memory.
package standin.server;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

final class SBanList implements BanList<String> {
    /** One ban. */
    static final class Entry implements BanEntry<String> {
        final String reason;
        final Date expires;

        Entry(String reason, Date expires) {
            this.reason = reason;
            this.expires = expires;
        }

        boolean expired() {
            return expires != null && expires.before(new Date());
        }
    }

    private final Map<String, Entry> bans = new ConcurrentHashMap<>();

    @Override
    public BanEntry<String> addBan(String target, String reason, Date expires, String source) {
        // The source argument is ignored and the entry keeps only reason and expiry, whereas
        // Bukkit's ban list also records the source on the entry.
        Entry e = new Entry(reason, expires);
        bans.put(target.toLowerCase(Locale.ROOT), e);
        return e;
    }

    Entry get(String target) {
        Entry e = bans.get(target.toLowerCase(Locale.ROOT));
        if (e != null && e.expired()) {
            bans.remove(target.toLowerCase(Locale.ROOT));
            return null;
        }
        return e;
    }

    @Override
    public boolean isBanned(String target) {
        return target != null && get(target) != null;
    }

    @Override
    public void pardon(String target) {
        if (target != null) {
            bans.remove(target.toLowerCase(Locale.ROOT));
        }
    }
}
