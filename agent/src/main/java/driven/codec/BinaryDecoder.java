package driven.codec;

/**
 * Methods to decode binary input data.
 */
public interface BinaryDecoder extends Decoder {
    /**
     * Byte-array form of decoding, which narrows the untyped Decoder contract.
     */
    public byte[] decode(byte[] source) throws DecoderException;
}
