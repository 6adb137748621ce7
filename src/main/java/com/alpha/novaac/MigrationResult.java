package com.alpha.novaac;

/**
 * What one ConfigMigrator run changed: keys added (seeded check sections included), legacy files
 * deleted and check sections seeded.
 */
public final class MigrationResult {
    private final int keysAdded;
    private final int legacyFilesRemoved;
    private final int checksSeeded;

    public MigrationResult(int keysAdded, int legacyFilesRemoved, int checksSeeded) {
        this.keysAdded = keysAdded;
        this.legacyFilesRemoved = legacyFilesRemoved;
        this.checksSeeded = checksSeeded;
    }

    public boolean isChanged() {
        return keysAdded > 0 || legacyFilesRemoved > 0 || checksSeeded > 0;
    }

    public int getKeysAdded() {
        return keysAdded;
    }

    public int getLegacyFilesRemoved() {
        return legacyFilesRemoved;
    }

    public int getChecksSeeded() {
        return checksSeeded;
    }
}
