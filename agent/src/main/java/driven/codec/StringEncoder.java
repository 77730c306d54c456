package driven.codec;

/**
 * Methods to encode strings
 */
public interface StringEncoder extends Encoder {
    /**
     * Encodes the code and returns a String
     *
     * @param source a String object to encode
     * @return A String the contains the encoded value
     * @throws EncoderException thrown if the Encoder encounters a failure condition during the encoding process.
     */
    String encode(final String source) throws EncoderException;
}
