/*
 * Holds an immutable exemption (its expiry time, a reason and the exemption types) and reports
 * time left from the system clock.
 */
package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;

public class ExemptionRecord
{
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis().
     */
    public final long expiresAt;
    public final String reason;
    public final NovaACAPI.ExemptionType[] exemptions;

    public ExemptionRecord(long expiresAt, String reason, NovaACAPI.ExemptionType[] exemptions)
    {
        this.expiresAt = expiresAt;
        this.reason = reason;
        this.exemptions = exemptions;
    }

    public long getRemainingMillis()
    {
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    public boolean isExpired()
    {
        // At exactly expiresAt the record is not yet expired, though getRemainingMillis already
        // returns 0.
        return expiresAt < System.currentTimeMillis();
    }
}
