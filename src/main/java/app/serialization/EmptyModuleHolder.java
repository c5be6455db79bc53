package app.serialization;

import kotlin.collections.MapsKt;
import kotlinx.serialization.modules.SerialModuleImpl;
import kotlinx.serialization.modules.SerializersModule;

public abstract class EmptyModuleHolder {
    /**
     * One shared module built from five empty maps, returned by every call to getEmpty.
     */
    private static final SerializersModule EMPTY = new SerialModuleImpl(MapsKt.emptyMap(), MapsKt.emptyMap(),
            MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap(), false);

    public static final SerializersModule getEmpty() {
        return EMPTY;
    }
}
