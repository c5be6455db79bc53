package app.serialization;

import kotlin.collections.h0_2;

public abstract class EmptyModuleHolder {
    /**
     * One shared module built from five empty maps, returned by every call to getEmpty.
     */
    private static final SerialModule EMPTY = new ModuleImpl(h0_2.h(), h0_2.h(),
            h0_2.h(), h0_2.h(), h0_2.h());

    public static final SerialModule getEmpty() {
        return EMPTY;
    }
}
