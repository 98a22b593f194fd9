package cn.com.brineza.bouncycastle.x509;

import cn.com.brineza.bouncycastle.util.Selector;

import java.util.Collection;

/**
 * super class for all the X509 Store implementations.
 */
public abstract class X509StoreSpi
{

    /**
     * Initializes this <code>X509Store</code> engine with the specified
     * parameters.
     * 
     * @param parameters the parameters to init the class.
     */
    public abstract void engineInit(X509StoreParameters parameters);
    
    /**
     * Returns all objects that match the specified selector.
     * 
     * @param selector selector class.
     * @return a Collection of the objects which match the selector.
     */
    public abstract Collection engineGetMatches(Selector selector);   
}
