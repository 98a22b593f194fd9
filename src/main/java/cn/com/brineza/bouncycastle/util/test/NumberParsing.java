package cn.com.brineza.bouncycastle.util.test;

public final class NumberParsing
{
    private NumberParsing()
    {
    }

    /**
     * Decode a long from a hexadecimal String. <br>
     * The String may start with the 2 additional characters 0x.
     * 
     * @param longAsString A long in hexadecimal representation.
     * @return A long decoded from the string.
     */
    public static long decodeLongFromHex(final String longAsString)
    {
        // A prefix is recognised only by the 'x' at index 1, and then the first two characters are
        // skipped; for example, "0x1F" gives 31. Null input throws NullPointerException.
        if (longAsString.length() > 1 && (longAsString.charAt(1) == 'x' || longAsString.charAt(1) == 'X'))
        {
            return Long.parseLong(longAsString.substring(2), 16);
        }

        // Values above Long.MAX_VALUE, such as "FFFFFFFFFFFFFFFF", throw NumberFormatException
        // rather than wrapping.
        return Long.parseLong(longAsString, 16);
    }

    /**
     * Decode an int from a hexadecimal String. <br>
     * The String may start with the 2 additional characters 0x.
     * 
     * @param intAsString An int in hexadecimal representation.
     * @return An int decoded from the string.
     */
    public static int decodeIntFromHex(final String intAsString)
    {
        if (intAsString.length() > 1 && (intAsString.charAt(1) == 'x' || intAsString.charAt(1) == 'X'))
        {
            return Integer.parseInt(intAsString.substring(2), 16);
        }

        // "80000000" throws NumberFormatException; negative values need a minus sign, as in "-1".
        return Integer.parseInt(intAsString, 16);
    }
}
