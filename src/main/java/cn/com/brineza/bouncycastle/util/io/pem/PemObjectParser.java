package cn.com.brineza.bouncycastle.util.io.pem;

import java.io.IOException;

/**
 * General interface for parsers for objects encoded in PemObject objects.
 * <p>
 * Implementations of this should check the type string in the PemObject passed in,
 * and return null if the object type is not one it understands. In this way
 * a collection of parsers can be built up to read a variety of PEM objects from
 * a file.
 * </p>
 */
public interface PemObjectParser
{
    /**
     * Returning null for an unknown type lets a caller try the next parser in its collection.
     */
    public Object parseObject(PemObject obj)
        throws IOException;
}
