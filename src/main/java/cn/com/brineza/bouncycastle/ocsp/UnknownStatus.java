/*
 * A CertificateStatus with no fields or behaviour; its type alone is the status.
 */
package cn.com.brineza.bouncycastle.ocsp;

public class UnknownStatus
    implements CertificateStatus
{
    public UnknownStatus()
    {
        // basic constructor
    }
}
