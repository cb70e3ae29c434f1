// Stand-in for Forge 47 (the host; not the real class): a registered value, there once its
// DeferredRegister has been registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;

public class RegistryObject<T> {
    private final Supplier<? extends T> supplier;
    private T value;

    RegistryObject(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    void register(Registry<? super T> registry, String id) {
        value = registry.register(id, supplier.get());
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry object not present");
        }
        return value;
    }
}
