/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package cn.com.brineza.bouncycastle.jce.provider;

public class PKIXNameConstraintValidatorException
    extends Exception
{
    public PKIXNameConstraintValidatorException(
        String msg)
    {
        super(msg);
    }
}
