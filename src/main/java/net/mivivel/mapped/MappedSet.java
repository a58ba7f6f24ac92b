/*
 * Base for a set of data mapped onto a ByteBuffer, with setup, size lookup and string form passed
 * to a helper. The size is looked up once per instance and then cached, with -1 meaning not yet
 * computed.
 */
package net.mivivel.mapped;

import i2306.MappedSetUtil;
import i2306.c61fb0d18f9;

import java.nio.ByteBuffer;

/**
 * Набор данных, отображаемый на ByteBuffer.
 */
public abstract class MappedSet {
	
    public MappedSet(ByteBuffer bb) {
        MappedSetUtil.init(this, bb);
    }

    // ///////////////////////////////////////// SIZEOF

    private int sizeofCached = -1;

    public int sizeof() {
        if (sizeofCached == -1)
            sizeofCached = sizeof(getClass());
        return sizeofCached;
    }

    public static int sizeof(Class<? extends MappedSet> onheapClass) {
        return MappedSetUtil.sizeof(onheapClass);
    }

    // ///////////////////////////////////////// MISC

    public void index(int index) {
        // Index positioning is refused unless a subclass overrides this.
        throw new UnsupportedOperationException(c61fb0d18f9.i230613af365173(""));
    }

    public String toDetailedString() {
        return MappedSetUtil.toString(this);
    }

    @Override
    public String toString() {
        return toDetailedString();
    }
}
