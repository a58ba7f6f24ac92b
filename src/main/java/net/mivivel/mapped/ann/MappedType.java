/*
 * Runtime-retained annotation declaring a type's sizeof value, readable through reflection.
 */
package net.mivivel.mapped.ann;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MappedType {
    public int sizeof();
}
