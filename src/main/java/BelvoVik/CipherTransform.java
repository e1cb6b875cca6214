package BelvoVik;

/**
 * A cipher run over data: whole blocks first, then the final part with its padding.
 */
interface CipherTransform {
    int processBlocks(byte[] data, int offset, int length, byte[] dst, int dstOff) throws Exception;

    byte[] processFinal(byte[] data, int offset, int length) throws Exception;
}
