/*
 * Declares a lookup that returns the stored objects a Selector accepts, or throws StoreException.
 */
package cn.com.brineza.bouncycastle.util;

import java.util.Collection;

public interface Store
{
    public Collection getMatches(Selector selector) throws StoreException;
}
