package cn.com.brineza.bouncycastle.x509;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;
import java.util.Set;

/**
 * This abstract class defines a checker class for checking attribute
 * certificates in the process of PKIX certification path validation. <p> A
 * implementing class of this abstract class must observe the following:
 * <ul>
 * <li>It's class must be thread-safe, i.e. mutable attributes must be
 * cloned.</li>
 * <li>The abstract methods must be implemented.</li>
 * <li>Is' the <code>clone</code> method overridden, <code>super.clone()</code>
 * must be called.</li>
 * <li>If any of the interfaces
 * <code>PKIXExtendedParameters</code> or
 * <code>{@link java.security.cert.PKIXParameters}</code> must be accessed,
 * these must be the extended version.</li>
 * </ul>
 */
public abstract class PKIXAttrCertChecker
    implements Cloneable
{
    /**
     * Returns a <code>Set</code> of <code>String</code>s containing the OID's
     * of extensions supported by this
     * <code>PKIXAttrCertChecker</code>.
     *
     * @return supported extensions
     */
    public abstract Set getSupportedExtensions();

    /**
     * Performs checks on the specified attribute certificate. Every
     * handled extension is removed from the
     * <code>unresolvedCritExts</code> collection.
     *
     * @param attrCert             The attribute certificate to be checked.
     * @param certPath             The certificate path which belongs to the
     *                             attribute certificate issuer public key certificate.
     * @param holderCertPath       The certificate path which belongs to the holder
     *                             certificate.
     * @param unresolvedCritExts   a <code>Collection</code> of
     *                             <code>String</code> OIDs containing the critical extension OIDs to
     *                             be checked
     * @throws CertPathValidatorException if the specified attribute certificate
     *                                    does not pass the check.
     */
    public abstract void check(X509AttributeCertificate attrCert,
                               CertPath certPath, CertPath holderCertPath,
                               Collection unresolvedCritExts)
        throws CertPathValidatorException;

    /**
     * Object.clone is protected and only makes a shallow copy. Redeclaring it public and abstract
     * lets callers copy any checker through this type, and forces each subclass to implement it.
     * Following the class rules, implementations call super.clone() and clone their mutable fields
     * so that copies share no state.
     */
    @Override
    public abstract Object clone();
}
