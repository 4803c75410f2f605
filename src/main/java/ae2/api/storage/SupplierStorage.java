/*
 * Forwards every MEStorage call to whatever storage the supplier gives at that moment, so a holder
 * can keep one object while the real storage comes and goes.
 */
package ae2.api.storage;

import ae2.api.config.Actionable;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;

import java.util.function.Supplier;

/**
 * A storage that asks the supplier for the real storage on every call, and is empty while the
 * supplier gives null (for example while the device is offline).
 */
public class SupplierStorage implements MEStorage {
    private final Supplier<MEStorage> supplier;

    public SupplierStorage(Supplier<MEStorage> supplier) {
        this.supplier = supplier;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        var storage = this.supplier.get();
        // With no storage nothing goes in, so callers see 0 whether they simulate or not.
        return storage == null ? 0 : storage.insert(what, amount, mode, source);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        var storage = this.supplier.get();
        return storage == null ? 0 : storage.extract(what, amount, mode, source);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        var storage = this.supplier.get();
        // Without a storage nothing is added, and out keeps whatever the caller had counted
        // before.
        if (storage != null) {
            storage.getAvailableStacks(out);
        }
    }
}
