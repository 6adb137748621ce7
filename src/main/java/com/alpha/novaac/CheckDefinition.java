package com.alpha.novaac;

import com.alpha.novaac.core.CheckRegistry;

/**
 * One registered check: its name and category (lowercased by CheckRegistry), the kind of check,
 * and how far along it is.
 */
public final class CheckDefinition {
    private final String name;
    private final String category;
    private final String type;
    private final boolean experimental;
    private final CheckRegistry.Status status;
    private final String version;

    public CheckDefinition(String name, String category, String type, boolean experimental, CheckRegistry.Status status, String version) {
        this.name = name;
        this.category = category;
        this.type = type;
        this.experimental = experimental;
        this.status = status;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
