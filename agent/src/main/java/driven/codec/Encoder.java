/*
 * Encodes an arbitrary object, throwing EncoderException when encoding fails.
 */
package driven.codec;

public interface Encoder {
    Object encode(Object source) throws EncoderException;
}
