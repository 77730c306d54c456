/*
 * Decodes an arbitrary object, throwing DecoderException when decoding fails.
 */
package driven.codec;

public interface Decoder {
    Object decode(Object source) throws DecoderException;
}
