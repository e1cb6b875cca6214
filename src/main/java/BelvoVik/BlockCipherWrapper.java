/*
 * Gives callers unchecked access to a CipherEngine and name-based forms of its integer settings.
 * Every setter and operation forwards to the engine and rethrows any BaseException as
 * RuntimeWrapperException. The name methods translate between the integer constants and
 * case-insensitive names such as "cbc". The constructor passes this object to the engine for both
 * callback arguments, so engine messages and progress arrive at notifyListener and notifyProgress.
 * Those two pass them to the listener when one is set.
 */
package BelvoVik;

import java.io.InputStream;
import java.io.OutputStream;

/**
* Wraps a TEA-family cipher engine and exposes its settings both as numeric
* values and as names.
*/
public class BlockCipherWrapper implements CipherCallback
{
/**
* Indicates the XXTEA algorithm.
*/
public static final int ALGORITHM_XXTEA = 0;
/**
* Indicates the XTEA algorithm.
*/
public static final int ALGORITHM_XTEA = 1;
/**
* Indicates the TEA algorithm.
*/
public static final int ALGORITHM_TEA = 2;

/**
* Indicates the cipher block chaining (CBC) encryption mode.
*/
public static final int MODE_CBC  = 0;
/**
* Indicates the electronic code book (ECB) encryption mode.
*/
public static final int MODE_ECB  = 1;
/**
* Indicates the output feedback (OFB) encryption mode.
*/
public static final int MODE_OFB  = 2;
/**
* Indicates the cipher feedback (CFB) encryption mode.
*/
public static final int MODE_CFB  = 3;
/**
* Indicates the CBC CipherText Stealing (CTS) encryption mode.
*/
public static final int MODE_CTS  = 4;
/**
* Indicates the 8-bit OFB encryption mode.
*/
public static final int MODE_8OFB = 5;

/**
* Indicates PKCS #7 padding.
*/
public static final int PADDING_PKCS7 = 0;
/**
* Indicates a padding scheme that pads zeros only.
*/
public static final int PADDING_ZEROS = 1;
/**
* Indicates no padding scheme.
*/
public static final int PADDING_NONE = 2;
/**
* Indicates ANSI X9.23 padding.
*/
public static final int PADDING_ANSIX923 = 3;
/**
* Indicates ISO 10126 padding.
*/
public static final int PADDING_ISO10126 = 4;

/**
 * Holds all cipher settings and state; the wrapper itself keeps only the listener besides this
 * reference.
 */
private CipherEngine       engine   = null;
/**
 * May be null, in which case engine messages and progress are dropped.
 */
private CipherListener listener = null;

public BlockCipherWrapper()
{
    // Starts with no listener, so events are discarded until setListener supplies one.
    this(null);
}

public BlockCipherWrapper(CipherListener listener)
{
    this.listener = listener;

    try
    {
        // The wrapper is handed to the engine twice, once for each callback parameter.
        this.engine   = new CipherEngine(this, this);

        // Apply the default settings while the initializing flag is raised
        engine.initializing = true;
        engine.setOptionFlag(false);
        engine.setAlgorithm(ALGORITHM_XXTEA);
        engine.setMode(MODE_CBC);

        // Key, IV and salt start as empty arrays and the string forms as empty strings, not null.
        engine.setKeyString("");
        engine.setKey(new byte[0]);
        engine.setIv(new byte[0]);
        engine.setSalt(new byte[0]);
        engine.setSaltString("");
        engine.setPassword("");
        engine.setFlag(false);

        engine.setPadding(PADDING_PKCS7);
        engine.setEnabled(false);
    }
    catch(BaseException ex)
    {
    }

    // Lowered after the defaults are applied, including when one of them threw and the empty catch
    // skipped the remaining ones.
    engine.initializing = false;
}

/**
 * Replaces the current listener; passing null stops forwarding.
 */
public void setListener(CipherListener listener)
{
    this.listener = listener;
}

public int getAlgorithm()
{
    return engine.getAlgorithm();
}

/**
 * Maps the engine's code to a name, e.g. 1 gives "XTEA". Any code outside 0 to 2 raises a
 * BaseException, which is rethrown as RuntimeWrapperException.
 */
public String getAlgorithmName()
{
    try
    {
        int algorithm = getAlgorithm();

        switch (algorithm)
        {
            case ALGORITHM_XXTEA: return "XXTEA";
            case ALGORITHM_XTEA:  return "XTEA";
            case ALGORITHM_TEA:   return "TEA";

            default:
                throw new BaseException("The Enum value '"+algorithm+"' is invalid.");
        }
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * Any BaseException from the engine becomes an unchecked RuntimeWrapperException, the same
 * conversion every try block in this class performs.
 */
public void setAlgorithm(int value)
{
    try
    {
        engine.setAlgorithm(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }

}

/**
 * Matching ignores case, so "xtea" selects ALGORITHM_XTEA. A null or unknown name raises
 * BaseException, which is wrapped the same way as engine errors.
 */
public void setAlgorithmName(String value)
{
    try
    {
        if (value == null)        throw new BaseException("The Enum string value can't be null.");
        else
        if      (value.equalsIgnoreCase("XXTEA")) setAlgorithm(ALGORITHM_XXTEA);
        else if (value.equalsIgnoreCase("XTEA"))  setAlgorithm(ALGORITHM_XTEA);
        else if (value.equalsIgnoreCase("TEA"))   setAlgorithm(ALGORITHM_TEA);
        else
            throw new BaseException("The Enum string value '"+value+"' is invalid.");
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public int getMode()
{
    return engine.getMode();
}

/**
 * Codes 0 to 5 map in order to CBC, ECB, OFB, CFB, CTS and 8OFB, e.g. MODE_CTS, 4, gives "CTS".
 */
public String getModeName()
{
    try
    {
        int mode = getMode();

        switch (mode)
        {
            case MODE_CBC:  return "CBC";
            case MODE_ECB:  return "ECB";
            case MODE_OFB:  return "OFB";
            case MODE_CFB:  return "CFB";
            case MODE_CTS:  return "CTS";
            case MODE_8OFB: return "8OFB";

            default:
                throw new BaseException("The Enum value '"+mode+"' is invalid.");
        }
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void setMode(int value)
{
    try
    {
        engine.setMode(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }

}

/**
 * Uses the same case-insensitive scheme as setAlgorithmName, e.g. "8ofb" selects MODE_8OFB.
 */
public void setModeName(String value)
{
    try
    {
        if (value == null)        throw new BaseException("The Enum string value can't be null.");
        else
        if      (value.equalsIgnoreCase("CBC")) setMode(MODE_CBC);
        else if (value.equalsIgnoreCase("ECB")) setMode(MODE_ECB);
        else if (value.equalsIgnoreCase("OFB")) setMode(MODE_OFB);
        else if (value.equalsIgnoreCase("CFB")) setMode(MODE_CFB);
        else if (value.equalsIgnoreCase("CTS")) setMode(MODE_CTS);
        else if (value.equalsIgnoreCase("8OFB"))setMode(MODE_8OFB);
        else
            throw new BaseException("The Enum string value '"+value+"' is invalid.");
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public String getKeyString()
{
    return engine.getKeyString();
}

public void setKeyString(String value)
{
    try
    {
       engine.setKeyString(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public byte[] getIvBytes()
{
    return engine.getIvBytes();
}

/**
 * Hands the engine a clone, so later changes to the caller's array do not reach the key. A null
 * argument is passed on as null.
 */
public void setKey(byte[] value)
{
    try
    {
        engine.setKey(value == null ? null : value.clone());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * The key becomes the array that ByteUtil.copyRange returns for bytes, pos and count, rather than
 * the caller's array itself.
 */
public void setKeyRange(byte[] bytes, int pos, int count)
{
    try
    {
        engine.setKey(ByteUtil.copyRange(bytes, pos, count));
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * String.getBytes uses the platform default charset, so non-ASCII text may give different key
 * bytes on different platforms. A null value throws NullPointerException, which is not wrapped.
 */
public void setKeyFromString(String value)
{
    try
    {
        engine.setKey(value.getBytes());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public byte[] getKey()
{
    return engine.getKey();
}

/**
 * Cloned like the key, so the caller keeps ownership of its array.
 */
public void setIv(byte[] value)
{
    try
    {
        engine.setIv(value == null ? null : value.clone());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void setIvRange(byte[] bytes, int pos, int count)
{
    try
    {
        engine.setIv(ByteUtil.copyRange(bytes, pos, count));
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * Converts the string with the same default-charset getBytes as setKeyFromString.
 */
public void setIvFromString(String value)
{
    try
    {
        engine.setIv(value.getBytes());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public byte[] getIv()
{
    return engine.getIv();
}

/**
 * Cloned the same way as the key and IV.
 */
public void setSalt(byte[] value)
{
    try
    {
        engine.setSalt(value == null ? null : value.clone());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void setSaltRange(byte[] bytes, int pos, int count)
{
    try
    {
        engine.setSalt(ByteUtil.copyRange(bytes, pos, count));
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * Uses default-charset conversion, as setKeyFromString does.
 */
public void setSaltFromString(String value)
{
    try
    {
        engine.setSalt(value.getBytes());
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public String getSaltString()
{
    return engine.getSaltString();
}

public void setSaltString(String value)
{
    try
    {
       engine.setSaltString(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public String getPassword()
{
    return engine.getPassword();
}

public void setPassword(String value)
{
    try
    {
       engine.setPassword(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public byte[] getRawBytes()
{
    return engine.getRawBytes();
}

public boolean isFlagSet()
{
    return engine.isFlagSet();
}

public void setFlag(boolean value)
{
    try
    {
        engine.setFlag(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public int getPadding()
{
    return engine.getPadding();
}

/**
 * Codes 0 to 4 map to PKCS7, ZEROS, NONE, ANSIX923 and ISO10126, e.g. 2 gives "NONE".
 */
public String getPaddingName()
{
    try
    {
        int padding = getPadding();

        switch (padding)
        {
            case PADDING_PKCS7:    return "PKCS7";
            case PADDING_ZEROS:    return "ZEROS";
            case PADDING_NONE:     return "NONE";
            case PADDING_ANSIX923: return "ANSIX923";
            case PADDING_ISO10126: return "ISO10126";

            default:
                throw new BaseException("The Enum value '"+padding+"' is invalid.");
        }
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void setPadding(int value)
{
    try
    {
        engine.setPadding(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }

}

/**
 * Matching ignores case, e.g. "iso10126" selects PADDING_ISO10126. Null or unknown names raise a
 * wrapped BaseException.
 */
public void setPaddingName(String value)
{
    try
    {
        if (value == null)        throw new BaseException("The Enum string value can't be null.");
        else
        if      (value.equalsIgnoreCase("PKCS7"))    setPadding(PADDING_PKCS7   );
        else if (value.equalsIgnoreCase("ZEROS"))    setPadding(PADDING_ZEROS   );
        else if (value.equalsIgnoreCase("NONE"))     setPadding(PADDING_NONE    );
        else if (value.equalsIgnoreCase("ANSIX923")) setPadding(PADDING_ANSIX923);
        else if (value.equalsIgnoreCase("ISO10126")) setPadding(PADDING_ISO10126);
        else
            throw new BaseException("The Enum string value '"+value+"' is invalid.");
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public boolean isEnabled()
{
    return engine.isEnabled();
}

public void setEnabled(boolean value)
{
    try
    {
        engine.setEnabled(value);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * Only BaseException is converted; any other runtime exception from the engine passes through
 * unchanged.
 */
public String processString(String input)
{
    try
    {
        return engine.processString(input);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void start()
{
    try
    {
        engine.start();
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * The finish argument goes to the engine together with the input chunk, and the engine's output
 * bytes are returned as they are.
 */
public byte[] encryptBytes(byte[] input, boolean finish)
{
    try
    {
        return engine.encryptBytes(input, finish);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void finish()
{
    try
    {
        engine.finish();
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public byte[] decryptBytes(byte[] input, boolean finish)
{
    try
    {
        return engine.decryptBytes(input, finish);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void reset()
{
    try
    {
        engine.reset();
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void processInputStream(InputStream stream)
{
    try
    {
        engine.processInputStream(stream);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

public void processOutputStream(OutputStream stream)
{
    try
    {
        engine.processOutputStream(stream);
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

/**
 * Does nothing when no engine exists, and otherwise wraps a failing dispose like the other calls.
 */
public void dispose()
{
    try
    {
        if (engine != null) engine.dispose();
    }
    catch(BaseException ex)
    {
        throw new RuntimeWrapperException(ex);
    }
}

// Engine events are forwarded to the listener, if one is set.
public void notifyListener(int level, String message)
{ 
    if (listener != null)
        listener.onMessage(level, message);
}

public void notifyProgress(long currentPosition, int percentage)
{ 
    if (listener != null)
        listener.onProgress(currentPosition, percentage);
}

}
