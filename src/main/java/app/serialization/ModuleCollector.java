package app.serialization;

import app.functional.Function1;
import reflect.TypeKey;

import kotlinx.serialization.b_2;

public interface ModuleCollector {

    /**
     * Registers actualSerializer as the serializer for actualClass under the polymorphic base
     * baseClass.
     */
    void registerPolymorphic(TypeKey baseClass, TypeKey actualClass, b_2 actualSerializer);

    void registerSerializer(TypeKey forClass, Function1 provider);

    /**
     * provider supplies the fallback serializer for baseClass.
     */
    void registerDefault(TypeKey baseClass, Function1 defaultSerializerProvider);

}
