package cn.com.brineza.bouncycastle.x509;

/**
 * Marker interface for the parameters used to initialise an X509 store.
 */
public interface X509StoreParameters
{
}
