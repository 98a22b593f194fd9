/*
 * Holds the inputs for an AEAD cipher: associated text, nonce and MAC size. The constructor only
 * chains the three setters. Each setter overwrites its field, so a spec can be changed after it is
 * built.
 */
package cn.com.brineza.bouncycastle.jce.spec;

import java.security.spec.AlgorithmParameterSpec;

public class AEADParameterSpec implements AlgorithmParameterSpec
{
    /**
     * The arrays are kept by reference, so later changes the caller makes to them show through the
     * getters.
     */
    private byte[]  associatedText;
    private byte[]  nonce;
    private int     macSize;

    public AEADParameterSpec(
        byte[]    associatedText,
        byte[]    nonce,
        int       macSize)
    {
        setAssociatedText(associatedText);
        setNonce(nonce);
        setMacSize(macSize);
    }

    public void setAssociatedText(
        byte[]    associatedText)
    {
        this.associatedText = associatedText;
    }

    public byte[] getAssociatedText()
    {
        return associatedText;
    }

    public void setNonce(
        byte[]    nonce)
    {
        this.nonce = nonce;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public void setMacSize(
        int     macSize)
    {
        this.macSize = macSize;
    }

    public int getMacSize()
    {
        return macSize;
    }
}
