// Stand-in for Minecraft 1.20.1 (the host; not the real class): a "namespace:path" id.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // Unlike the game, which throws ResourceLocationException and accepts an empty namespace
        // or path, this stub throws IllegalArgumentException and rejects both.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Null for an invalid id; an id without a colon is in the minecraft namespace. */
    public static ResourceLocation m_135820_(String id) {
        int split = id.indexOf(':');
        try {
            return split < 0 ? new ResourceLocation("minecraft", id)
                    : new ResourceLocation(id.substring(0, split), id.substring(split + 1));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
