package cn.com.brineza.bouncycastle.x509.util;

import java.util.Collection;

/**
 * General interface of a stream parser for X.509 objects see
 * {@link java.security.cert.CertificateFactory CertificateFactory}
 */
public interface StreamParser
{
    /**
     * Read the next object from the stream.
     * <p>
     * If a object is fully parsed its returned. <br>
     * If no object can be parsed anymore <code>null</code> is returned.
     * </p>
     *
     * @return the next object in the stream, null if there are no more objects.
     * @throws StreamParsingException if the stream has corrupted data or an IO problem.
     */
    public Object read()
        throws StreamParsingException;
           
    /**
     * Returns all remaining objects in this stream. 
     * 
     * @return a Collection containing all objects left in the stream. 
     * Returns an empty collection if there are no objects left. 
     * @throws StreamParsingException if an object in the stream cannot be
     * parsed or a stream IO problem.
     */
    public Collection readAll()
        throws StreamParsingException;
}
