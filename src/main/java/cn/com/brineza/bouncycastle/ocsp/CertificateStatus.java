package cn.com.brineza.bouncycastle.ocsp;

/**
 * GOOD is null, so a good status must be tested with == or a null check.
 */
public interface CertificateStatus
{
    /**
     * return code to signify that the certificate status is good.
     */
    public static final CertificateStatus GOOD = null;
}
