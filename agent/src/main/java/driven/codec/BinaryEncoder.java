package driven.codec;

/**
 * Methods to encode binary input data.
 */
public interface BinaryEncoder extends Encoder {
    /**
     * Byte-array form of encoding, which narrows the untyped Encoder contract.
     */
    public byte[] encode(final byte[] source) throws EncoderException;
}
