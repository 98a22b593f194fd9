package cn.com.brineza.bouncycastle.util.io.pem;

/**
 * Base interface for a PEM object generator.
 */
public interface PemObjectGenerator
{
    /**
     * Generate a PemObject.
     *
     * @return a PemObject representing the object being written to the file.
     */
    public PemObject generate()
        throws PemGenerationException;
}
