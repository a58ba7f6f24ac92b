/*
 * Runtime-retained annotation giving a mapped field's byte offset, readable by reflection.
 */
package net.mivivel.mapped.ann;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MappedField {
    public int offset();
}
