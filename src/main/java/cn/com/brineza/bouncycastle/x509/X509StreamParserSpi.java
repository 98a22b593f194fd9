package cn.com.brineza.bouncycastle.x509;

import cn.com.brineza.bouncycastle.x509.util.StreamParsingException;

import java.io.InputStream;
import java.util.Collection;

/**
 * generic Stream parser interface for X509 objects
 */
public abstract class X509StreamParserSpi
{
    /**
     * Initializes this <code>X509StreamParser</code> engine with the specified InputStream.
     * 
     * @param in the InputStream the parser class shall process.
     */
    public abstract void engineInit(InputStream in);
    
    /**
     * Read and return only one object of the support X509 objects types.
     * <p>
     * If the InputStream from the engine has no data
     * <code>null</code> will returned.
     * </p>
     * 
     * @return one object or <code>null</code>
     * @exception StreamParsingException if a parsing problem occurs.
     */
    public abstract Object engineRead() throws StreamParsingException;    
    
    /**
     * Returns a collection of only the support X509 objects types.
     * <p>
     * If the InputStream from the engine has no data
     * an empty <code>Collection</code> will returned.
     * </p>
     * 
     * @return a collection of X509 objects.
     * @exception StreamParsingException if the InputStream contains corrupt data or a IO problem.
     */
    public abstract Collection engineReadAll() throws StreamParsingException;    
}
