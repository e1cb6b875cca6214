package BelvoVik;

class RandomStreamGenerator
{

private int state1 = 0;
private int state2 = 0;
private int state3 = 0;
    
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
    state1 = 0x12345678;
    state2 = 0x23456789;
    state3 = 0x34567890;

    updateAll(seedBytes);
}

public byte nextByte()
{
    // The OR with 2 keeps b nonzero. nextByte reads only the low 16 bits of state3 and never
    // changes state.
    int b = (state3 & 0xFFFF) | 2;
    int u = b * (b ^ 1);
    return (byte) (u >> 8);

}

public void update(byte value)
{
    state1 = ChecksumUtil.update(state1, value);

    state2 = state2 + (state1 & 0xFF);
    
    state2 = (state2 * 0x8088405) + 1;

    state3 = ChecksumUtil.update(state3, (byte) (state2 >> 24));
}

public void updateAll(byte[] bytes)
{
    for(int i = 0; i < bytes.length; i++)
        update(bytes[i]);
}

}
