/*
 * Keeps an AES-GCM key for this instance and runs periodic integrity checks from an asynchronous
 * Bukkit timer. The constructor creates the key and starts the timer, which calls tick; every
 * hundredth tick compares the canary with its starting value and scans the JVM launch arguments.
 * encrypt and decrypt share the key, so text sealed by one instance opens only in that same
 * instance. Every failure goes through reportViolation, which logs only the first one.
 * isCompromised reads the shared warned flag and canary.
 */
package com.alpha.novaac;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;

/**
 * Defensive integrity guard with anti-tamper measures
 */
public class IntegrityGuard {

    private final Main plugin;
    /**
     * Set by the first reportViolation, or by markTampered; once set, later reports are not
     * logged.
     */
    private final AtomicBoolean warned = new AtomicBoolean(false);
    private final byte[] key;
    private final SecureRandom random;
    private final AtomicInteger violations = new AtomicInteger(0);
    /**
     * Never reassigned here, so verifyCanary and isCompromised see a change only if something
     * outside these methods writes it.
     */
    private volatile long canary = INITIAL_CANARY;
    private static final int CHECK_INTERVAL = 100;
    private int tickCounter = 0;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String CIPHER_PREFIX = "gcm:";
    private static final long INITIAL_CANARY = 0x9E3779B97F4A7C15L;
    
    /**
     * Builds the random source before generateKey, which needs it, and then starts the timer.
     */
    public IntegrityGuard(Main plugin) {
        this.plugin = plugin;
        this.random = new SecureRandom();
        this.key = generateKey();
        init();
    }
    
    private byte[] generateKey() {
        byte[] keyBytes = new byte[32]; // 256-bit key for AES
        random.nextBytes(keyBytes);
        return keyBytes;
    }
    
    private void init() {
        scheduleChecks();
    }
    
    /**
     * Returns "gcm:" plus Base64 of IV followed by ciphertext with the 16-byte tag; for example, 5
     * ASCII characters give 12+5+16=33 bytes, 44 Base64 characters and 48 in total. A fresh IV per
     * call keeps equal texts from producing equal output. Failures return null.
     */
    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, parameterSpec);
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, payload, 0, iv.length);
            System.arraycopy(cipherText, 0, payload, iv.length, cipherText.length);
            return CIPHER_PREFIX + Base64.getEncoder().encodeToString(payload);
        } catch (Exception e) {
            reportViolation("ENCRYPTION_FAILURE");
            return null;
        }
    }
    
    /**
     * Null, a missing prefix, bad Base64, a wrong tag or any other failure returns null and
     * reports a reason.
     */
    public String decrypt(String encrypted) {
        try {
            if (encrypted == null || !encrypted.startsWith(CIPHER_PREFIX)) {
                reportViolation("UNSUPPORTED_CIPHER_FORMAT");
                return null;
            }

            byte[] data = Base64.getDecoder().decode(encrypted.substring(CIPHER_PREFIX.length()));
            // Rejects payloads with no bytes after the IV; anything shorter than 28 bytes still
            // fails later, in doFinal, because the tag is missing.
            if (data.length <= IV_LENGTH) {
                reportViolation("INVALID_CIPHER_TEXT");
                return null;
            }

            byte[] iv = new byte[IV_LENGTH];
            byte[] cipherText = new byte[data.length - IV_LENGTH];
            System.arraycopy(data, 0, iv, 0, iv.length);
            System.arraycopy(data, iv.length, cipherText, 0, cipherText.length);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, parameterSpec);
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            reportViolation("DECRYPTION_FAILURE");
            return null;
        }
    }
    
    /**
     * The timer calls this every 20 server ticks, so with CHECK_INTERVAL 100 the checks run on
     * calls 100, 200 and so on, about every 100 seconds at 20 ticks per second.
     */
    public void tick() {
        tickCounter++;
        if (tickCounter % CHECK_INTERVAL != 0) {
            return;
        }

        verifyCanary();
        checkDebugger();
    }

    private void checkDebugger() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Matches the JDWP agent option anywhere in the JVM's launch arguments.
        if (runtimeMXBean.getInputArguments().toString().contains("-agentlib:jdwp")) {
            reportViolation("DEBUGGER_DETECTED");
        }
    }
    
    /**
     * Each missing property reports separately, but only the first report is logged; user.dir is
     * checked for null only.
     */
    public void checkEnvironment() {
        try {
            String version = System.getProperty("java.version");
            if (version == null || version.isEmpty()) {
                reportViolation("JAVA_VERSION_MISSING");
            }
            String os = System.getProperty("os.name");
            if (os == null || os.isEmpty()) {
                reportViolation("OS_INFO_MISSING");
            }
            if (System.getProperty("user.dir") == null) {
                reportViolation("WORKING_DIR_MISSING");
            }
        } catch (SecurityException e) {
            reportViolation("SECURITY_MANAGER_RESTRICTION");
        }
    }
    
    private void scheduleChecks() {
        // Exceptions from tick are counted instead of reported, so they do not reach the
        // scheduler.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                tick();
            } catch (Exception e) {
                recordViolation();
            }
        }, 20L, 20L); // Run every second
    }

    private void recordViolation() {
        violations.incrementAndGet();
    }

    /**
     * compareAndSet lets exactly one caller log, even with the timer thread and other threads
     * calling at once.
     */
    public void reportViolation(String reason) {
        if (warned.compareAndSet(false, true)) {
            plugin.getLogger().warning("[NovaAC] Integrity warning: " + hashMessage(reason));
        }
    }
    
    private String hashMessage(String message) {
        // Polynomial hash of the reason, logged as hex instead of the plain text
        long hash = 1515138075L;
        for (char c : message.toCharArray()) {
            // Multiplies by 31 and adds the character, wrapping on long overflow, so the log shows
            // a fixed hex code per reason instead of its text.
            hash = ((hash << 5) - hash) + c;
        }
        return Long.toHexString(hash);
    }
    
    private void markTampered() {
        warned.set(true);
    }

    /**
     * A changed canary sets warned without logging, so any later reportViolation stays silent.
     */
    public boolean isCompromised() {
        if (canary != INITIAL_CANARY) {
            markTampered();
            return true;
        }
        return warned.get();
    }

    private boolean verifyCanary() {
        long expected = INITIAL_CANARY;
        long observed = canary;
        long diff = expected ^ observed;
        if (diff != 0L) {
            markTampered();
            return false;
        }
        return true;
    }

    /**
     * XORs each input byte with a value from a generator seeded by the eight big-endian bytes of
     * stage; output length equals input length.
     */
    public byte[] applyKeystream(byte[] input, long stage) {
        byte[] output = new byte[input.length];
        SecureRandom generator = new SecureRandom(new byte[] {
            (byte) (stage >> 56), (byte) (stage >> 48), (byte) (stage >> 40), (byte) (stage >> 32),
            (byte) (stage >> 24), (byte) (stage >> 16), (byte) (stage >> 8), (byte) stage
        });
        for (int i = 0; i < input.length; i++) {
            int keyByte = generator.nextInt(256);
            output[i] = (byte) (input[i] ^ keyByte);
        }
        return output;
    }

    public void runIntegrityCheck() {
        verifyCanary();
    }
}
