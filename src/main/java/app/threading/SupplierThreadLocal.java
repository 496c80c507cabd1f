/*
 * Gives each thread its own value, which supplier creates lazily on that thread's first get or
 * after a remove.
 */
package app.threading;

import java.util.function.Supplier;

public final class SupplierThreadLocal extends ThreadLocal {

    public final Supplier supplier;

    public SupplierThreadLocal(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    protected Object initialValue() {
        return supplier.get();
    }
}
