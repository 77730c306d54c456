package driven.codec;

/**
 * Methods to decode strings
 */
public interface StringDecoder extends Decoder {
    /**
     * String-specific overload, which sits alongside the Object form inherited from Decoder.
     */
    String decode(String source) throws DecoderException;
}
