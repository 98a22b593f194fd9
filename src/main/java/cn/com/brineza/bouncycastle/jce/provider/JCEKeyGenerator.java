/*
 * Builds JCA KeyGenerator services by wrapping a CipherKeyGenerator engine. Each nested subclass
 * fixes an algorithm name, a default size in bits and the engine that makes the key bytes. An init
 * call hands the engine a SecureRandom and a size through KeyGenerationParameters.
 * engineGenerateKey then wraps whatever bytes the engine returns in a SecretKeySpec tagged with
 * the algorithm name. The uninitialised flag is the only state linking the two: if no init has
 * succeeded, key generation first initialises the engine itself with a new SecureRandom and the
 * default size.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.generators.DESKeyGenerator;
import cn.com.brineza.symmetric.SM1KeyGenerator;
import cn.com.brineza.symmetric.SM4KeyGenerator;
import cn.com.brineza.symmetric.SymmetricKeyGenerator;

public class JCEKeyGenerator
    extends KeyGeneratorSpi
{
    /**
     * Name given to every SecretKeySpec this object returns, for example "HMACSHA256" for the
     * HMACSHA256 subclass.
     */
    protected String                algName;
    protected int                   keySize;
    /**
     * Size in bits used when init is called without a size or not at all; only the constructor
     * sets it.
     */
    protected int                   defaultKeySize;
    /**
     * Supplies the raw key bytes; it must be initialised before generateKey is called, which
     * engineGenerateKey ensures through the uninitialised flag.
     */
    protected CipherKeyGenerator    engine;

    /**
     * Stays true until an init call on the engine returns normally; engineGenerateKey reads it to
     * decide whether to initialise the engine lazily.
     */
    protected boolean               uninitialised = true;

    protected JCEKeyGenerator(
        String              algName,
        int                 defaultKeySize,
        CipherKeyGenerator  engine)
    {
        this.algName = algName;
        this.keySize = this.defaultKeySize = defaultKeySize;
        this.engine = engine;
    }

    public void engineInit(
        AlgorithmParameterSpec  params,
        SecureRandom            random)
    throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("Not Implemented");
    }

    public void engineInit(
        SecureRandom    random)
    {
        // A null random leaves both the engine and the flag untouched, so the next
        // engineGenerateKey falls back to a fresh SecureRandom and defaultKeySize.
        if (random != null)
        {
            engine.init(new KeyGenerationParameters(random, defaultKeySize));
            uninitialised = false;
        }
    }

    public void engineInit(
        int             keySize,
        SecureRandom    random)
    {
        try
        {
            // The requested keySize goes to the engine as its strength in place of the default;
            // the random is passed on exactly as given.
            engine.init(new KeyGenerationParameters(random, keySize));
            // The flag is cleared only after init returns, so an engine that rejects the size
            // leaves the generator uninitialised.
            uninitialised = false;
        }
        catch (IllegalArgumentException e)
        {
            // The engine signals a bad size with IllegalArgumentException; it is rethrown with the
            // same message as InvalidParameterException, the unchecked exception that
            // KeyGenerator.init(int) callers expect.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public SecretKey engineGenerateKey()
    {
        // Lazy initialisation: new HMACSHA256() followed directly by generateKey first initialises
        // the engine with a new SecureRandom and strength 256.
        if (uninitialised)
        {
            engine.init(new KeyGenerationParameters(new SecureRandom(), defaultKeySize));
            uninitialised = false;
        }

        // Each call asks the engine for new bytes; the SecretKeySpec carries them under algName,
        // so the returned key's getAlgorithm() is that name.
        return new SecretKeySpec(engine.generateKey(), algName);
    }

    /**
     * the generators that are defined directly off us.
     */

    /**
     * DES
     */
    public static class DES
        extends JCEKeyGenerator
    {
        public DES()
        {
            // DES gets its own engine class rather than the plain CipherKeyGenerator, with 64 as
            // the default strength passed to it.
            super("DES", 64, new DESKeyGenerator());
        }
    }

    /**
     * RC2
     */
    public static class RC2
        extends JCEKeyGenerator
    {
        public RC2()
        {
            // RC2 and the generators below it up to HMACTIGER all use the plain CipherKeyGenerator
            // and differ only in name and default size.
            super("RC2", 128, new CipherKeyGenerator());
        }
    }

    /**
     * GOST28147
     */
    public static class GOST28147
        extends JCEKeyGenerator
    {
        public GOST28147()
        {
            super("GOST28147", 256, new CipherKeyGenerator());
        }
    }

    // HMAC Related secret keys..
  
    /**
     * MD2HMAC
     */
    public static class MD2HMAC
        extends JCEKeyGenerator
    {
        public MD2HMAC()
        {
            // HMAC defaults are given in bits: HMACMD2 here gets 128, while HMACSHA512 further
            // down gets 512.
            super("HMACMD2", 128, new CipherKeyGenerator());
        }
    }


    /**
     * MD4HMAC
     */
    public static class MD4HMAC
        extends JCEKeyGenerator
    {
        public MD4HMAC()
        {
            super("HMACMD4", 128, new CipherKeyGenerator());
        }
    }

    /**
     * MD5HMAC
     */
    public static class MD5HMAC
        extends JCEKeyGenerator
    {
        public MD5HMAC()
        {
            super("HMACMD5", 128, new CipherKeyGenerator());
        }
    }


    /**
     * RIPE128HMAC
     */
    public static class RIPEMD128HMAC
        extends JCEKeyGenerator
    {
        public RIPEMD128HMAC()
        {
            super("HMACRIPEMD128", 128, new CipherKeyGenerator());
        }
    }

    /**
     * RIPE160HMAC
     */
    public static class RIPEMD160HMAC
        extends JCEKeyGenerator
    {
        public RIPEMD160HMAC()
        {
            super("HMACRIPEMD160", 160, new CipherKeyGenerator());
        }
    }


    /**
     * HMACSHA1
     */
    public static class HMACSHA1
        extends JCEKeyGenerator
    {
        public HMACSHA1()
        {
            super("HMACSHA1", 160, new CipherKeyGenerator());
        }
    }

    /**
     * HMACSHA224
     */
    public static class HMACSHA224
        extends JCEKeyGenerator
    {
        public HMACSHA224()
        {
            super("HMACSHA224", 224, new CipherKeyGenerator());
        }
    }
    
    /**
     * HMACSHA256
     */
    public static class HMACSHA256
        extends JCEKeyGenerator
    {
        public HMACSHA256()
        {
            super("HMACSHA256", 256, new CipherKeyGenerator());
        }
    }
    
    /**
     * HMACSHA384
     */
    public static class HMACSHA384
        extends JCEKeyGenerator
    {
        public HMACSHA384()
        {
            super("HMACSHA384", 384, new CipherKeyGenerator());
        }
    }
    
    /**
     * HMACSHA512
     */
    public static class HMACSHA512
        extends JCEKeyGenerator
    {
        public HMACSHA512()
        {
            super("HMACSHA512", 512, new CipherKeyGenerator());
        }
    }
    
    /**
     * HMACTIGER
     */
    public static class HMACTIGER
        extends JCEKeyGenerator
    {
        public HMACTIGER()
        {
            super("HMACTIGER", 192, new CipherKeyGenerator());
        }
    }

    /**
     * SM4, its key bytes drawn from the device
     */
    public static class SM4
        extends JCEKeyGenerator
    {
        public SM4()
        {
            // SM4, SM1 and AES each use a dedicated engine class and default to 128, so calling
            // generateKey without init requests strength 128 from that engine.
            super("SM4", 128, new SM4KeyGenerator());
        }
    }

    /**
     * SM1, its key bytes drawn from the device
     */
    public static class SM1
        extends JCEKeyGenerator
    {
        public SM1()
        {
            super("SM1", 128, new SM1KeyGenerator());
        }
    }

    /**
     * AES, its key bytes drawn from the device
     */
    public static class AES
        extends JCEKeyGenerator
    {
        public AES()
        {
            super("AES", 128, new SymmetricKeyGenerator());
        }
    }
}
