package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityShootBowEvent;

/**
 * FastBow Check
 * Detects shooting bow too fast (No Bow Delay / Fast Bow hack).
 * Default minimum draw time: 200ms
 */
public class FastBowCheck implements BaseCheck {

    // Minimum time in milliseconds between bow shots
    private static final long MIN_BOW_DRAW_TIME = 200; // 200ms

    // Maximum bow shots per second allowed
    private static final long MAX_SHOTS_PER_SECOND = 4;

    @Override
    public String getCheckName() {
        return "FastBow";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object eventObj) {
        // Only bow shot events are handled. Other event types are ignored.
        if (!(eventObj instanceof EntityShootBowEvent))
            return;
        EntityShootBowEvent event = (EntityShootBowEvent) eventObj;

        long now = System.currentTimeMillis();

        // Track bow draw force
        float force = event.getForce();
        // Shots under 0.2 force return before the timestamp update, so they neither count nor
        // reset the interval.
        if (force < 0.2)
            return; // Ignore uncharged shots

        // Check time since last bow shot; detect shooting faster than minimum draw time
        long lastBowShot = data.getLastBowShotTime();
        // A stored time of 0 means no charged shot yet. Two charged shots under 200 ms apart add
        // 2.
        if (lastBowShot > 0 && now - lastBowShot < MIN_BOW_DRAW_TIME) {
            data.incrementBuffer("FastBow", 2.0);

            if (data.getBuffer("FastBow") > 5) {
                Main.getInstance().sendAlert(player, "FastBow", "Shot too fast (diff=" + (now - lastBowShot) + "ms)", event);
                data.setBuffer("FastBow", 2.0);
            }
        } else {
            data.decrementBuffer("FastBow", 0.1);
        }

        // Interval is measured between consecutive shots of at least 0.2 force.
        data.setLastBowShotTime(now);
    }
}
