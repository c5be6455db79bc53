package app.serialization;

import app.functional.Function1;
import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;

public interface ModuleCollector {

    /**
     * Registers actualSerializer as the serializer for actualClass under the polymorphic base
     * baseClass.
     */
    void registerPolymorphic(KClass baseClass, KClass actualClass, KSerializer actualSerializer);

    void registerSerializer(KClass forClass, Function1 provider);

    /**
     * provider supplies the fallback serializer for baseClass.
     */
    void registerDefault(KClass baseClass, Function1 defaultSerializerProvider);

}
