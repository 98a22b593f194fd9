/*
 * Implements the JCE Cipher SPI over a lightweight BlockCipher engine. baseEngine stays fixed
 * while the wrapping chain is rebuilt as mode and padding are chosen. engineSetMode replaces the
 * chain with a mode wrapper and sets ivLength, and engineSetPadding then rewraps the underlying
 * cipher with the requested padding. engineInit turns the key and parameter spec into
 * CipherParameters, generating an IV when encrypting without one. Update and doFinal pass data
 * through the GenericBlockCipher adapter, which hides whether the chain is buffered or AEAD. Mode
 * must be set before padding, because padding reads both the chain and modeName.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import cn.com.brineza.bouncycastle.crypto.BlockCipher;
import cn.com.brineza.bouncycastle.crypto.BufferedBlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.DataLengthException;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brineza.bouncycastle.crypto.engines.AESFastEngine;
import cn.com.brineza.bouncycastle.crypto.engines.DESEngine;
import cn.com.brineza.bouncycastle.crypto.engines.DESedeEngine;
import cn.com.brineza.bouncycastle.crypto.engines.GOST28147Engine;
import cn.com.brineza.bouncycastle.crypto.engines.RC2Engine;
import cn.com.brineza.bouncycastle.crypto.engines.TwofishEngine;
import cn.com.brineza.bouncycastle.crypto.modes.AEADBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.CCMBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.CFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.CTSBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.EAXBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.GCMBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.GOFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.OFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.OpenPGPCFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.PGPCFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.SICBlockCipher;
import cn.com.brineza.bouncycastle.crypto.paddings.BlockCipherPadding;
import cn.com.brineza.bouncycastle.crypto.paddings.ISO10126d2Padding;
import cn.com.brineza.bouncycastle.crypto.paddings.ISO7816d4Padding;
import cn.com.brineza.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.brineza.bouncycastle.crypto.paddings.TBCPadding;
import cn.com.brineza.bouncycastle.crypto.paddings.X923Padding;
import cn.com.brineza.bouncycastle.crypto.paddings.ZeroBytePadding;
import cn.com.brineza.bouncycastle.crypto.params.KeyParameter;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithIV;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithSBox;
import cn.com.brineza.bouncycastle.crypto.params.RC2Parameters;
import cn.com.brineza.bouncycastle.crypto.params.RC5Parameters;
import cn.com.brineza.bouncycastle.jce.spec.GOST28147ParameterSpec;
import cn.com.brineza.bouncycastle.util.Strings;
import cn.com.brineza.symmetric.SM1Engine;

public class JCEBlockCipher extends WrapCipherSpi
    implements PBE
{
    //
    // specs we can handle.
    //
    private Class[]                 availableSpecs =
                                    {
                                        RC2ParameterSpec.class,
                                        RC5ParameterSpec.class,
                                        IvParameterSpec.class,
                                        PBEParameterSpec.class,
                                        GOST28147ParameterSpec.class
                                    };
 
    /**
     * The bare engine that every mode chain is built on. engineSetMode always wraps this rather
     * than the current chain, so a second mode replaces the first instead of stacking on it.
     * engineGetBlockSize and the RC5 name checks read it too.
     */
    private BlockCipher             baseEngine;
    /**
     * The active chain, rebuilt by engineSetMode and engineSetPadding. Init, update and doFinal
     * all go through it, so both setters must run before engineInit to take effect.
     */
    private GenericBlockCipher      cipher;
    /**
     * The IV in effect, read by engineGetIV and engineGetParameters. engineInit overwrites it only
     * when new parameters carry or generate an IV, and otherwise leaves it as it was.
     */
    private ParametersWithIV        ivParam;

    /**
     * IV length in bytes. Zero means init neither checks a supplied IV's length nor generates one.
     * Nonzero means an IV is required and is made up when encrypting without one.
     */
    private int                     ivLength = 0;

    /**
     * Set by any padding other than NoPadding and WithCTS. engineInit then hands the caller's
     * SecureRandom to the chain.
     */
    private boolean                 padded;
    
    /**
     * PBE spec and algorithm name from the last init with a PBE key, kept so engineGetParameters
     * can rebuild parameters. Every init clears them.
     */
    private PBEParameterSpec        pbeSpec = null;
    private String                  pbeAlgorithm = null;
    
    /**
     * Upper-cased mode name, or null if engineSetMode was never called. engineSetPadding and
     * engineInit use it to detect AEAD and ECB.
     */
    private String                  modeName = null;

    protected JCEBlockCipher(
        BlockCipher engine)
    {
        baseEngine = engine;

        // With no mode set, the engine alone sits in a padded buffered chain, i.e. ECB with the
        // chain's default padding, and ivLength stays zero.
        cipher = new BufferedGenericBlockCipher(engine);
    }
        
    protected JCEBlockCipher(
        BlockCipher engine,
        int         ivLength)
    {
        baseEngine = engine;

        this.cipher = new BufferedGenericBlockCipher(engine);
        // The ivLength argument is in bits and stored in bytes: DESCBC passes 64, which becomes 8.
        this.ivLength = ivLength / 8;
    }

    protected JCEBlockCipher(
        BufferedBlockCipher engine,
        int                 ivLength)
    {
        // baseEngine takes the chain's underlying cipher, so a later engineSetMode builds on that
        // cipher rather than on the supplied buffered wrapper.
        baseEngine = engine.getUnderlyingCipher();

        this.cipher = new BufferedGenericBlockCipher(engine);
        this.ivLength = ivLength / 8;
    }

    public int engineGetBlockSize() 
    {
        return baseEngine.getBlockSize();
    }

    public byte[] engineGetIV() 
    {
        return (ivParam != null) ? ivParam.getIV() : null;
    }

    public int engineGetKeySize(
        Key     key) 
    {
        // Key size in bits from the encoded length, e.g. a 16-byte key reports 128.
        return key.getEncoded().length * 8;
    }

    public int engineGetOutputSize(
        int     inputLen) 
    {
        // Covers bytes the chain has already buffered as well as inputLen, with room for padding
        // or an AEAD tag, so the result can exceed inputLen.
        return cipher.getOutputSize(inputLen);
    }

    public AlgorithmParameters engineGetParameters() 
    {
        // Built lazily on the first call after an init, which clears it, and then cached until the
        // next init.
        if (engineParams == null)
        {
            if (pbeSpec != null)
            {
                try
                {
                    // PBE parameters are rebuilt from pbeSpec under the PBE algorithm name or OID.
                    // If the lookup or init fails, the method returns null rather than throwing.
                    engineParams = AlgorithmParameters.getInstance(pbeAlgorithm, BouncyCastleProvider.PROVIDER_NAME);
                    engineParams.init(pbeSpec);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
            else if (ivParam != null)
            {
                String  name = cipher.getUnderlyingCipher().getAlgorithmName();

                // Chained names carry the mode after a slash, e.g. AES/CBC, so only the part
                // before it is used to look up the parameter type.
                if (name.indexOf('/') >= 0)
                {
                    name = name.substring(0, name.indexOf('/'));
                }

                try
                {
                    engineParams = AlgorithmParameters.getInstance(name, BouncyCastleProvider.PROVIDER_NAME);
                    engineParams.init(ivParam.getIV());
                }
                catch (Exception e)
                {
                    // Unlike the PBE branch, a failed IV parameter lookup escapes as an unchecked
                    // exception.
                    throw new RuntimeException(e.toString());
                }
            }
        }

        return engineParams;
    }

    public void engineSetMode(
        String  mode)
        throws NoSuchAlgorithmException
    {
        // Upper-casing once makes every comparison below case-insensitive, so cbc and CBC behave
        // alike. The prefix tests accept suffixed names such as OFB64.
        modeName = Strings.toUpperCase(mode);

        if (modeName.equals("ECB"))
        {
            // ECB drops any IV requirement and rebuilds the padded chain on the bare engine.
            ivLength = 0;
            cipher = new BufferedGenericBlockCipher(baseEngine);
        }
        else if (modeName.equals("CBC"))
        {
            // CBC needs an IV of exactly one block: 8 bytes over an 8-byte engine, 16 over a
            // 16-byte one.
            ivLength = baseEngine.getBlockSize();
            cipher = new BufferedGenericBlockCipher(
                            new CBCBlockCipher(baseEngine));
        }
        else if (modeName.startsWith("OFB"))
        {
            ivLength = baseEngine.getBlockSize();
            // A numeric suffix gives the feedback size in bits, e.g. OFB8 parses 8 and OFB64
            // parses 64, while bare OFB feeds back a whole block at 8 times the block size in
            // bytes. A non-numeric suffix throws NumberFormatException out of this method.
            if (modeName.length() != 3)
            {
                int wordSize = Integer.parseInt(modeName.substring(3));

                cipher = new BufferedGenericBlockCipher(
                                new OFBBlockCipher(baseEngine, wordSize));
            }
            else
            {
                cipher = new BufferedGenericBlockCipher(
                        new OFBBlockCipher(baseEngine, 8 * baseEngine.getBlockSize()));
            }
        }
        else if (modeName.startsWith("CFB"))
        {
            ivLength = baseEngine.getBlockSize();
            // Same suffix rule as OFB: CFB8 feeds back 8 bits, and bare CFB uses the full block,
            // e.g. 128 bits over a 16-byte engine.
            if (modeName.length() != 3)
            {
                int wordSize = Integer.parseInt(modeName.substring(3));

                cipher = new BufferedGenericBlockCipher(
                                new CFBBlockCipher(baseEngine, wordSize));
            }
            else
            {
                cipher = new BufferedGenericBlockCipher(
                        new CFBBlockCipher(baseEngine, 8 * baseEngine.getBlockSize()));
            }
        }
        else if (modeName.startsWith("PGP"))
        {
            // modeName is already upper case, so the case-insensitive test matches any spelling of
            // PGPCFBwithIV. Every other PGP name builds the chain with inlineIV false.
            boolean inlineIV = modeName.equalsIgnoreCase("PGPCFBwithIV");

            ivLength = baseEngine.getBlockSize();
            cipher = new BufferedGenericBlockCipher(
                new PGPCFBBlockCipher(baseEngine, inlineIV));
        }
        else if (modeName.equalsIgnoreCase("OpenPGPCFB"))
        {
            // With ivLength zero, init neither requires nor generates an IV for this mode.
            ivLength = 0;
            cipher = new BufferedGenericBlockCipher(
                new OpenPGPCFBBlockCipher(baseEngine));
        }
        else if (modeName.startsWith("SIC"))
        {
            ivLength = baseEngine.getBlockSize();
            // Engines with blocks under 16 bytes are refused with IllegalArgumentException rather
            // than NoSuchAlgorithmException, so an 8-byte engine cannot use SIC.
            if (ivLength < 16)
            {
                throw new IllegalArgumentException("Warning: SIC-Mode can become a twotime-pad if the blocksize of the cipher is too small. Use a cipher with a block size of at least 128 bits (e.g. AES)");
            }
            cipher = new BufferedGenericBlockCipher(new BufferedBlockCipher(
                        new SICBlockCipher(baseEngine)));
        }
        else if (modeName.startsWith("CTR"))
        {
            ivLength = baseEngine.getBlockSize();
            // CTR builds the same counter chain as SIC without the block-size check. The counter
            // and GOFB chains sit in a plain BufferedBlockCipher, so no padding applies unless a
            // padding is chosen later.
            cipher = new BufferedGenericBlockCipher(new BufferedBlockCipher(
                        new SICBlockCipher(baseEngine)));
        }
        else if (modeName.startsWith("GOFB"))
        {
            ivLength = baseEngine.getBlockSize();
            cipher = new BufferedGenericBlockCipher(new BufferedBlockCipher(
                        new GOFBBlockCipher(baseEngine)));
        }
        else if (modeName.startsWith("CTS"))
        {
            ivLength = baseEngine.getBlockSize();
            // CTS over CBC. This chain is kept as it is when NoPadding is set later, because
            // wrapOnNoPadding is false for it.
            cipher = new BufferedGenericBlockCipher(new CTSBlockCipher(new CBCBlockCipher(baseEngine)));
        }
        else if (modeName.startsWith("CCM"))
        {
            ivLength = baseEngine.getBlockSize();
            // AEAD modes use the AEAD adapter. ivLength is set to the block size, but init skips
            // the IV length check when the mode name is exactly CCM, EAX or GCM.
            cipher = new AEADGenericBlockCipher(new CCMBlockCipher(baseEngine));
        }
        else if (modeName.startsWith("EAX"))
        {
            ivLength = baseEngine.getBlockSize();
            cipher = new AEADGenericBlockCipher(new EAXBlockCipher(baseEngine));
        }
        else if (modeName.startsWith("GCM"))
        {
            ivLength = baseEngine.getBlockSize();
            cipher = new AEADGenericBlockCipher(new GCMBlockCipher(baseEngine));
        }
        else
        {
            throw new NoSuchAlgorithmException("can't support mode " + mode);
        }
    }

    public void engineSetPadding(
        String  padding) 
    throws NoSuchPaddingException
    {
        // Upper-cased like the mode, so padding names match in any case.
        String  paddingName = Strings.toUpperCase(padding);

        if (paddingName.equals("NOPADDING"))
        {
            // NoPadding turns a padded chain into a plain buffered one over the same mode cipher,
            // so no padding bytes are added or removed. CTS and AEAD chains are left unchanged.
            if (cipher.wrapOnNoPadding())
            {
                cipher = new BufferedGenericBlockCipher(new BufferedBlockCipher(cipher.getUnderlyingCipher()));
            }
        }
        else if (paddingName.equals("WITHCTS"))
        {
            // WithCTS wraps the current mode cipher, e.g. CBC, in ciphertext stealing and drops
            // any padding.
            cipher = new BufferedGenericBlockCipher(new CTSBlockCipher(cipher.getUnderlyingCipher()));
        }
        else
        {
            padded = true;

            // Any padding other than NoPadding is refused once an AEAD mode name is set. If
            // engineSetMode was never called, isAEADModeName receives null and returns false.
            if (isAEADModeName(modeName))
            {
                throw new NoSuchPaddingException("Only NoPadding can be used with AEAD modes.");
            }
            else if (paddingName.equals("PKCS5PADDING") || paddingName.equals("PKCS7PADDING"))
            {
                // PKCS5 and PKCS7 both use the single-argument chain, i.e.
                // PaddedBufferedBlockCipher's default padding.
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher());
            }
            else if (paddingName.equals("ZEROBYTEPADDING"))
            {
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher(), new ZeroBytePadding());
            }
            else if (paddingName.equals("ISO10126PADDING") || paddingName.equals("ISO10126-2PADDING"))
            {
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher(), new ISO10126d2Padding());
            }
            else if (paddingName.equals("X9.23PADDING") || paddingName.equals("X923PADDING"))
            {
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher(), new X923Padding());
            }
            else if (paddingName.equals("ISO7816-4PADDING") || paddingName.equals("ISO9797-1PADDING"))
            {
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher(), new ISO7816d4Padding());
            }
            else if (paddingName.equals("TBCPADDING"))
            {
                cipher = new BufferedGenericBlockCipher(cipher.getUnderlyingCipher(), new TBCPadding());
            }
            else
            {
                throw new NoSuchPaddingException("Padding " + padding + " unknown.");
            }
        }
    }

    public void engineInit(
        int                     opmode,
        Key                     key,
        AlgorithmParameterSpec  params,
        SecureRandom            random) 
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        CipherParameters        param;
        
        // Per-init PBE and parameter state is cleared before the key check can throw, so even a
        // failed init leaves no earlier parameters to report.
        this.pbeSpec = null;
        this.pbeAlgorithm = null;
        this.engineParams = null;
        
        //
        // basic key check
        //
        if (!(key instanceof SecretKey))
        {
            // Only SecretKey instances pass. Every branch below except a PBE key with its own
            // parameters builds the key from key.getEncoded.
            throw new InvalidKeyException("Key for algorithm " + key.getAlgorithm() + " not suitable for symmetric enryption.");
        }
        
        //
        // for RC5-64 we must have some default parameters
        //
        if (params == null && baseEngine.getAlgorithmName().startsWith("RC5-64"))
        {
            // RC5-64 engines require an explicit spec, so a null spec is refused before any key is
            // built.
            throw new InvalidAlgorithmParameterException("RC5 requires an RC5ParametersSpec to be passed in.");
        }

        //
        // a note on iv's - if ivLength is zero the IV gets ignored (we don't use it).
        //
        if (key instanceof JCEPBEKey)
        {
            // A PBE key either carries ready-made parameters, whose salt and count are copied into
            // pbeSpec, or is derived here from a PBEParameterSpec. One of the two must be present.
            JCEPBEKey   k = (JCEPBEKey)key;
            
            if (k.getOID() != null)
            {
                pbeAlgorithm = k.getOID().getId();
            }
            else
            {
                pbeAlgorithm = k.getAlgorithm();
            }
            
            if (k.getParam() != null)
            {
                param = k.getParam();
                pbeSpec = new PBEParameterSpec(k.getSalt(), k.getIterationCount());
            }
            else if (params instanceof PBEParameterSpec)
            {
                pbeSpec = (PBEParameterSpec)params;
                // Derivation receives the key, the spec and the underlying cipher's algorithm
                // name.
                param = PBE.Util.makePBEParameters(k, params, cipher.getUnderlyingCipher().getAlgorithmName());
            }
            else
            {
                throw new InvalidAlgorithmParameterException("PBE requires PBE parameters to be set.");
            }

            // A derived IV is recorded so engineGetIV and engineGetParameters can report it, and
            // the IV step below is skipped.
            if (param instanceof ParametersWithIV)
            {
                ivParam = (ParametersWithIV)param;
            }
        }
        else if (params == null)
        {
            // With no spec only the raw key bytes are used. An IV mode then gets a generated IV on
            // encryption, or fails on decryption, in the IV step below.
            param = new KeyParameter(key.getEncoded());
        }
        else if (params instanceof IvParameterSpec)
        {
            if (ivLength != 0)
            {
                IvParameterSpec p = (IvParameterSpec)params;

                // The IV must be exactly ivLength bytes, e.g. 16 for CBC over a 16-byte engine.
                // The AEAD names are exempt, because their nonces may differ from the block size.
                if (p.getIV().length != ivLength && !isAEADModeName(modeName))
                {
                    throw new InvalidAlgorithmParameterException("IV must be " + ivLength + " bytes long.");
                }

                param = new ParametersWithIV(new KeyParameter(key.getEncoded()), p.getIV());
                ivParam = (ParametersWithIV)param;
            }
            else
            {
                // When ivLength is zero, an IV is refused for ECB but ignored if no mode was ever
                // set, leaving a bare KeyParameter.
                if (modeName != null && modeName.equals("ECB"))
                {
                    throw new InvalidAlgorithmParameterException("ECB mode does not use an IV");
                }
                
                param = new KeyParameter(key.getEncoded());
            }
        }
        else if (params instanceof GOST28147ParameterSpec)
        {
            GOST28147ParameterSpec    gost28147Param = (GOST28147ParameterSpec)params;

            // The GOST S-box is always applied. The spec's IV is added only if present and the
            // mode uses one.
            param = new ParametersWithSBox(
                       new KeyParameter(key.getEncoded()), ((GOST28147ParameterSpec)params).getSbox());

            if (gost28147Param.getIV() != null && ivLength != 0)
            {
                param = new ParametersWithIV(param, gost28147Param.getIV());
                ivParam = (ParametersWithIV)param;
            }
        }
        else if (params instanceof RC2ParameterSpec)
        {
            RC2ParameterSpec    rc2Param = (RC2ParameterSpec)params;

            // Effective key bits come from the RC2 spec. Its IV follows the same presence-and-mode
            // rule as GOST.
            param = new RC2Parameters(key.getEncoded(), ((RC2ParameterSpec)params).getEffectiveKeyBits());

            if (rc2Param.getIV() != null && ivLength != 0)
            {
                param = new ParametersWithIV(param, rc2Param.getIV());
                ivParam = (ParametersWithIV)param;
            }
        }
        else if (params instanceof RC5ParameterSpec)
        {
            RC5ParameterSpec    rc5Param = (RC5ParameterSpec)params;

            param = new RC5Parameters(key.getEncoded(), ((RC5ParameterSpec)params).getRounds());
            // The spec's word size must match the engine variant: 32 for RC5-32, 64 for RC5-64.
            // Any non-RC5 engine rejects the spec.
            if (baseEngine.getAlgorithmName().startsWith("RC5"))
            {
                if (baseEngine.getAlgorithmName().equals("RC5-32"))
                {
                    if (rc5Param.getWordSize() != 32)
                    {
                        throw new InvalidAlgorithmParameterException("RC5 already set up for a word size of 32 not " + rc5Param.getWordSize() + ".");
                    }
                }
                else if (baseEngine.getAlgorithmName().equals("RC5-64"))
                {
                    if (rc5Param.getWordSize() != 64)
                    {
                        throw new InvalidAlgorithmParameterException("RC5 already set up for a word size of 64 not " + rc5Param.getWordSize() + ".");
                    }
                }
            }
            else
            {
                throw new InvalidAlgorithmParameterException("RC5 parameters passed to a cipher that is not RC5.");
            }
            if ((rc5Param.getIV() != null) && (ivLength != 0))
            {
                param = new ParametersWithIV(param, rc5Param.getIV());
                ivParam = (ParametersWithIV)param;
            }
        }
        else
        {
            throw new InvalidAlgorithmParameterException("unknown parameter type.");
        }

        // The mode needs an IV but none was supplied. Encryption and wrapping get ivLength random
        // bytes. Decryption and unwrapping fail unless the underlying cipher's name contains
        // PGPCFB.
        if ((ivLength != 0) && !(param instanceof ParametersWithIV))
        {
            SecureRandom    ivRandom = random;

            // Falls back to a new SecureRandom when the caller passed none.
            if (ivRandom == null)
            {
                ivRandom = new SecureRandom();
            }

            if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE))
            {
                byte[]  iv = new byte[ivLength];

                ivRandom.nextBytes(iv);
                param = new ParametersWithIV(param, iv);
                ivParam = (ParametersWithIV)param;
            }
            else if (cipher.getUnderlyingCipher().getAlgorithmName().indexOf("PGPCFB") < 0)
            {
                throw new InvalidAlgorithmParameterException("no IV set when one expected");
            }
        }

        // Randomness is passed to the chain only for padded ciphers, and only when the caller gave
        // a SecureRandom.
        if (random != null && padded)
        {
            param = new ParametersWithRandom(param, random);
        }

        try
        {
            // Wrap and unwrap map to the same directions as encrypt and decrypt.
            switch (opmode)
            {
            case Cipher.ENCRYPT_MODE:
            case Cipher.WRAP_MODE:
                cipher.init(true, param);
                break;
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                cipher.init(false, param);
                break;
            default:
                throw new InvalidParameterException("unknown opmode " + opmode + " passed");
            }
        }
        catch (Exception e)
        {
            // Every failure inside the try, including the unknown-opmode exception, becomes an
            // InvalidKeyException carrying the original message.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public void engineInit(
        int                 opmode,
        Key                 key,
        AlgorithmParameters params,
        SecureRandom        random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec  paramSpec = null;

        if (params != null)
        {
            // Tries RC2, RC5, IV, PBE and GOST specs in that order and keeps the first one the
            // parameters can produce. Each failed conversion is swallowed, and the parameters are
            // rejected only when all of them fail.
            for (int i = 0; i != availableSpecs.length; i++)
            {
                try
                {
                    paramSpec = params.getParameterSpec(availableSpecs[i]);
                    break;
                }
                catch (Exception e)
                {
                    // try again if possible
                }
            }

            if (paramSpec == null)
            {
                throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
            }
        }

        engineInit(opmode, key, paramSpec, random);
        
        // Set after init, which cleared engineParams, so engineGetParameters returns the caller's
        // object instead of building one. With null params it stays null and is built lazily
        // later.
        engineParams = params;
    }

    public void engineInit(
        int                 opmode,
        Key                 key,
        SecureRandom        random) 
        throws InvalidKeyException
    {
        try
        {
            // Takes the null-spec path, so parameter errors such as a missing IV on decryption
            // surface as InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public byte[] engineUpdate(
        byte[]  input,
        int     inputOffset,
        int     inputLen) 
    {
        // Asks the chain how many output bytes this input will complete, so an array is allocated
        // only when some output is due.
        int     length = cipher.getUpdateOutputSize(inputLen);

        if (length > 0)
        {
                byte[]  out = new byte[length];

                int len = cipher.processBytes(input, inputOffset, inputLen, out, 0);

                // Nothing came out despite the estimate, so null is returned, as the Cipher
                // contract allows when there is no output.
                if (len == 0)
                {
                    return null;
                }
                else if (len != out.length)
                {
                    // Fewer bytes were produced than estimated, so the array is trimmed to len.
                    byte[]  tmp = new byte[len];

                    System.arraycopy(out, 0, tmp, 0, len);

                    return tmp;
                }

                return out;
        }

        // No output is due, but the input is still fed in so the chain buffers it. Null is passed
        // as the output array because nothing is written.
        cipher.processBytes(input, inputOffset, inputLen, null, 0);

        return null;
    }

    public int engineUpdate(
        byte[]  input,
        int     inputOffset,
        int     inputLen,
        byte[]  output,
        int     outputOffset)
        throws ShortBufferException
    {
        try
        {
            return cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
        }
        catch (DataLengthException e)
        {
            // The chain's output-too-short error is reported as ShortBufferException, the
            // exception this method declares.
            throw new ShortBufferException(e.getMessage());
        }
    }

    public byte[] engineDoFinal(
        byte[]  input,
        int     inputOffset,
        int     inputLen) 
        throws IllegalBlockSizeException, BadPaddingException
    {
        int     len = 0;
        // Sized by engineGetOutputSize, so it covers buffered bytes, the new input and room for
        // padding or a tag. Decryption usually produces less and is trimmed below.
        byte[]  tmp = new byte[engineGetOutputSize(inputLen)];

        // Zero-length input skips processBytes, and doFinal still flushes whatever the chain has
        // buffered.
        if (inputLen != 0)
        {
            len = cipher.processBytes(input, inputOffset, inputLen, tmp, 0);
        }

        try
        {
            len += cipher.doFinal(tmp, len);
        }
        catch (DataLengthException e)
        {
            // Input that cannot complete a block without padding surfaces as
            // IllegalBlockSizeException. Bad padding or a failed AEAD tag check surfaces as
            // BadPaddingException.
            throw new IllegalBlockSizeException(e.getMessage());
        }
        catch (InvalidCipherTextException e)
        {
            throw new BadPaddingException(e.getMessage());
        }

        // Returned as is when the estimate was exact, e.g. when encrypting with padding. Otherwise
        // the bytes are copied into an array of length len.
        if (len == tmp.length)
        {
            return tmp;
        }

        byte[]  out = new byte[len];

        System.arraycopy(tmp, 0, out, 0, len);

        return out;
    }

    public int engineDoFinal(
        byte[]  input,
        int     inputOffset,
        int     inputLen,
        byte[]  output,
        int     outputOffset) 
        throws IllegalBlockSizeException, BadPaddingException
    {
        int     len = 0;

        if (inputLen != 0)
        {
                // Writes straight into the caller's array, and doFinal's output then lands right
                // after the len bytes written here.
                len = cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
        }

        try
        {
            // Returns the total number of bytes written by both steps.
            return (len + cipher.doFinal(output, outputOffset + len));
        }
        catch (DataLengthException e)
        {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        catch (InvalidCipherTextException e)
        {
            throw new BadPaddingException(e.getMessage());
        }
    }

    private boolean isAEADModeName(
        String modeName)
    {
        // Exact matches on the upper-cased mode name only. Null gives false.
        return "CCM".equals(modeName) || "EAX".equals(modeName) || "GCM".equals(modeName);
    }

    /*
     * The ciphers that inherit from us.
     */

    /**
     * DES
     */
    static public class DES
        extends JCEBlockCipher
    {
        public DES()
        {
            // No IV length is given, so until a mode is set the cipher runs ECB with default
            // padding.
            super(new DESEngine());
        }
    }

    /**
     * DESCBC
     */
    static public class DESCBC
        extends JCEBlockCipher
    {
        public DESCBC()
        {
            // CBC is built into the engine passed in, and 64 bits becomes an 8-byte IV
            // requirement.
            super(new CBCBlockCipher(new DESEngine()), 64);
        }
    }

    /**
     *  GOST28147
     */
    static public class GOST28147
        extends JCEBlockCipher
    {
        public GOST28147()
        {
            super(new GOST28147Engine());
        }
    }
    
    static public class GOST28147cbc
        extends JCEBlockCipher
    {
        public GOST28147cbc()
        {
            super(new CBCBlockCipher(new GOST28147Engine()), 64);
        }
    }

    /**
     * RC2
     */
    static public class RC2
        extends JCEBlockCipher
    {
        public RC2()
        {
            super(new RC2Engine());
        }
    }

    /**
     * RC2CBC
     */
    static public class RC2CBC
        extends JCEBlockCipher
    {
        public RC2CBC()
        {
            super(new CBCBlockCipher(new RC2Engine()), 64);
        }
    }

    /**
     * PBEWithMD5AndDES
     */
    static public class PBEWithMD5AndDES
        extends JCEBlockCipher
    {
        public PBEWithMD5AndDES()
        {
            // No IV length is given, so init generates no IV. An IV reaches the chain only through
            // the PBE key's derived parameters.
            super(new CBCBlockCipher(new DESEngine()));
        }
    }

    /**
     * PBEWithMD5AndRC2
     */
    static public class PBEWithMD5AndRC2
        extends JCEBlockCipher
    {
        public PBEWithMD5AndRC2()
        {
            super(new CBCBlockCipher(new RC2Engine()));
        }
    }

    /**
     * PBEWithSHA1AndDES
     */
    static public class PBEWithSHA1AndDES
        extends JCEBlockCipher
    {
        public PBEWithSHA1AndDES()
        {
            super(new CBCBlockCipher(new DESEngine()));
        }
    }

    /**
     * PBEWithSHA1AndRC2
     */
    static public class PBEWithSHA1AndRC2
        extends JCEBlockCipher
    {
        public PBEWithSHA1AndRC2()
        {
            super(new CBCBlockCipher(new RC2Engine()));
        }
    }

    /**
     * PBEWithSHAAnd3-KeyTripleDES-CBC
     */
    static public class PBEWithSHAAndDES3Key
        extends JCEBlockCipher
    {
        public PBEWithSHAAndDES3Key()
        {
            super(new CBCBlockCipher(new DESedeEngine()));
        }
    }

    /**
     * PBEWithSHAAnd2-KeyTripleDES-CBC
     */
    static public class PBEWithSHAAndDES2Key
        extends JCEBlockCipher
    {
        public PBEWithSHAAndDES2Key()
        {
            super(new CBCBlockCipher(new DESedeEngine()));
        }
    }

    /**
     * PBEWithSHAAnd128BitRC2-CBC
     */
    static public class PBEWithSHAAnd128BitRC2
        extends JCEBlockCipher
    {
        public PBEWithSHAAnd128BitRC2()
        {
            super(new CBCBlockCipher(new RC2Engine()));
        }
    }

    /**
     * PBEWithSHAAnd40BitRC2-CBC
     */
    static public class PBEWithSHAAnd40BitRC2
        extends JCEBlockCipher
    {
        public PBEWithSHAAnd40BitRC2()
        {
            super(new CBCBlockCipher(new RC2Engine()));
        }
    }

    /**
     * PBEWithSHAAndTwofish-CBC
     */
    static public class PBEWithSHAAndTwofish
        extends JCEBlockCipher
    {
        public PBEWithSHAAndTwofish()
        {
            super(new CBCBlockCipher(new TwofishEngine()));
        }
    }

    /**
     * PBEWithAES-CBC
     */
    static public class PBEWithAESCBC
        extends JCEBlockCipher
    {
        public PBEWithAESCBC()
        {
            super(new CBCBlockCipher(new AESFastEngine()));
        }
    }

    /**
     * SM1, each block run on the device
     */
    static public class SM1
        extends JCEBlockCipher
    {
        public SM1()
        {
            // Same setup as DES: there is no IV length until engineSetMode picks a mode over
            // SM1Engine.
            super(new SM1Engine());
        }
    }

    /**
     * Common interface for buffered and AEAD chains, so the SPI can swap one for the other when
     * mode or padding changes.
     */
    static private interface GenericBlockCipher
    {
        public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;

        public boolean wrapOnNoPadding();

        public String getAlgorithmName();

        public BlockCipher getUnderlyingCipher();

        public int getOutputSize(int len);

        public int getUpdateOutputSize(int len);

        public int processByte(byte in, byte[] out, int outOff)
            throws DataLengthException;

        public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws DataLengthException;

        public int doFinal(byte[] out, int outOff)
            throws IllegalStateException, InvalidCipherTextException;
    }

    private static class BufferedGenericBlockCipher
        implements GenericBlockCipher
    {
        private BufferedBlockCipher cipher;

        /**
         * Takes a finished chain, such as the counter or CTS ones, without adding padding.
         */
        BufferedGenericBlockCipher(BufferedBlockCipher cipher)
        {
            this.cipher = cipher;
        }

        BufferedGenericBlockCipher(BlockCipher cipher)
        {
            // Wraps a bare or mode cipher with default padding. The three-argument form names the
            // padding instead.
            this.cipher = new PaddedBufferedBlockCipher(cipher);
        }

        BufferedGenericBlockCipher(BlockCipher cipher, BlockCipherPadding padding)
        {
            this.cipher = new PaddedBufferedBlockCipher(cipher, padding);
        }

        public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException
        {
            cipher.init(forEncryption, params);
        }

        public boolean wrapOnNoPadding()
        {
            // False only for a CTS chain, which engineSetPadding keeps when NoPadding is chosen.
            return !(cipher instanceof CTSBlockCipher);
        }

        public String getAlgorithmName()
        {
            return cipher.getUnderlyingCipher().getAlgorithmName();
        }

        public BlockCipher getUnderlyingCipher()
        {
            return cipher.getUnderlyingCipher();
        }

        public int getOutputSize(int len)
        {
            return cipher.getOutputSize(len);
        }

        public int getUpdateOutputSize(int len)
        {
            return cipher.getUpdateOutputSize(len);
        }

        public int processByte(byte in, byte[] out, int outOff) throws DataLengthException
        {
            return cipher.processByte(in, out, outOff);
        }

        public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws DataLengthException
        {
            return cipher.processBytes(in, inOff, len, out, outOff);
        }

        public int doFinal(byte[] out, int outOff) throws IllegalStateException, InvalidCipherTextException
        {
            return cipher.doFinal(out, outOff);
        }
    }

    private static class AEADGenericBlockCipher
        implements GenericBlockCipher
    {
        private AEADBlockCipher cipher;

        AEADGenericBlockCipher(AEADBlockCipher cipher)
        {
            this.cipher = cipher;
        }

        public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException
        {
            cipher.init(forEncryption, params);
        }

        public String getAlgorithmName()
        {
            return cipher.getUnderlyingCipher().getAlgorithmName();
        }

        public boolean wrapOnNoPadding()
        {
            // AEAD chains are never rewrapped on NoPadding, so the mode keeps its own tag
            // handling.
            return false;
        }

        public BlockCipher getUnderlyingCipher()
        {
            return cipher.getUnderlyingCipher();
        }

        public int getOutputSize(int len)
        {
            return cipher.getOutputSize(len);
        }

        public int getUpdateOutputSize(int len)
        {
            return cipher.getUpdateOutputSize(len);
        }

        public int processByte(byte in, byte[] out, int outOff) throws DataLengthException
        {
            return cipher.processByte(in, out, outOff);
        }

        public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws DataLengthException
        {
            return cipher.processBytes(in, inOff, len, out, outOff);
        }

        public int doFinal(byte[] out, int outOff) throws IllegalStateException, InvalidCipherTextException
        {
            return cipher.doFinal(out, outOff);
        }
    }
}
