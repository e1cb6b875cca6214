package BelvoVik;

class RandomStreamGenerator
{

private int key0 = 0;
private int key1 = 0;
private int key2 = 0;
    
public RandomStreamGenerator()
{
}

public RandomStreamGenerator(byte[] seedBytes)
{
     seed(seedBytes);
}

/**
 * All three states are reset to fixed constants before the bytes are mixed in, so equal seeds
 * always give equal state.
 */
public void seed(byte[] seedBytes)
{
    key0 = 0x12345678;
    key1 = 0x23456789;
    key2 = 0x34567890;

    updateAll(seedBytes);
}

public byte nextByte()
{
    // The OR with 2 keeps b nonzero. nextByte reads only the low 16 bits of key2 and never
    // changes state.
    int b = (key2 & 0xFFFF) | 2;
    return (byte) ((b * (b ^ 1)) >> 8);

}

public void update(byte value)
{
    key0 = ChecksumUtil.update(key0, value);

    key1 = key1 + (key0 & 0xFF);
    
    key1 = (key1 * 0x8088405) + 1;

    key2 = ChecksumUtil.update(key2, (byte) (key1 >> 24));
}

public void updateAll(byte[] bytes)
{
    for(int i = 0; i < bytes.length; i++)
        update(bytes[i]);
}

}
