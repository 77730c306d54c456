/*
 * Converts PutItem records to bytes for the file-backed queue, and bytes back to PutItem records.
 * toStream writes two longs, four short strings and one long value string, and each string starts
 * with a presence byte; the data can go through a Snappy framed stream. from reads the same fields
 * in the same order through the same optional decompression, so both methods must keep the field
 * order and the flags in step. The plugin version, protocol version and API key are not written;
 * from fills them in from the converter's own fields.
 */
package driven.management.rest.writer.disk.ring;

import driven.common.metrics.Metrics;
import driven.common.util.StringUtil;
import driven.management.rest.DrivenPluginConfig;
import driven.management.rest.PutItem;
import driven.snappy.SnappyFramedInputStream;
import driven.snappy.SnappyFramedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class PutItemBinaryConverter implements FileObjectQueue.Converter<PutItem> {


    /**
     * Malformed or unmappable characters are replaced rather than raising an error, so a bad
     * string never stops an item from being encoded or decoded.
     */
    CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);


    /**
     * from and toStream both read these flags, so bytes written with compression on can only be
     * read by a converter that also has it on.
     */
    boolean useCompression = true;
    boolean verifyChecksums = true;

    String pluginVersion;
    String messagingProtocolVersion;
    String apiKey;

    public PutItemBinaryConverter(DrivenPluginConfig drivenPluginConfig) {
        this.pluginVersion = drivenPluginConfig.getPluginVersion();
        this.messagingProtocolVersion = drivenPluginConfig.getMessagingProtocolVersion();
        this.apiKey = drivenPluginConfig.getApiKey();
    }

    /**
     * Takes the three header values directly rather than from a config object; package-private.
     */
    PutItemBinaryConverter(String pluginVersion, String messagingProtocolVersion, String apiKey) {
        this.pluginVersion = pluginVersion;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.apiKey = apiKey;
    }

    @Override
    public PutItem from(byte[] bytes) throws IOException {
        InputStream byteInputStream = new ByteArrayInputStream(bytes);
        if (useCompression) {
            byteInputStream = new SnappyFramedInputStream(byteInputStream, verifyChecksums);
        }
        DataInputStream inputStream = new DataInputStream(byteInputStream);
        try {
            long timestamp = inputStream.readLong();
            long indexTimestamp = inputStream.readLong();
            String type = readNullOrString(inputStream);
            String key = readNullOrString(inputStream);
            String parentId = readNullOrString(inputStream);
            String scopeType = readNullOrString(inputStream);
            String value = readLargeNullOrString(inputStream);
            // The reads above must follow the write order in toStream exactly; changing one side
            // alone shifts every later field and corrupts the result.
            return PutItem.create(pluginVersion,
                    messagingProtocolVersion,
                    timestamp,
                    indexTimestamp,
                    type,
                    key,
                    parentId,
                    scopeType,
                    apiKey,
                    value);
        } finally {
            // Closing the data stream also closes the streams it wraps around the byte array.
            inputStream.close();
        }
    }

    @Override
    public void toStream(PutItem item, OutputStream byteOutputStream) throws IOException {
        if (useCompression) {
            byteOutputStream = new SnappyFramedOutputStream(byteOutputStream);
        }
        DataOutputStream outputStream = new DataOutputStream(byteOutputStream);

        outputStream.writeLong(item.getTimestamp());
        outputStream.writeLong(item.getIndexTimestamp());
        writeNullOrString(outputStream, item.getType());
        writeNullOrString(outputStream, item.getKey());
        writeNullOrString(outputStream, item.getParentId());
        writeNullOrString(outputStream, item.getScopeType());
        writeLargeNullOString(outputStream, item.getValue());

        // close() also closes the stream the caller passed in, so the caller cannot write more to
        // it after this method returns.
        outputStream.flush();
        outputStream.close();
        if (Metrics.isEnabled()) {
            // size() counts the bytes written into the DataOutputStream, which happens before any
            // compression, so the histogram records the uncompressed record size.
            Metrics.getPluginHistogram("buffer.ring.bytes.serialized").update(outputStream.size());
        }
    }

    /**
     * A 0 presence byte means null; any other value is followed by an int byte count and that many
     * UTF-8 bytes, which are decoded with replacement.
     */
    public String readLargeNullOrString(DataInputStream inputStream) throws IOException {
        if (inputStream.read() == 0) {
            return null;
        }
        int length = inputStream.readInt();
        byte[] bytes = new byte[length];
        inputStream.readFully(bytes, 0, length);
        return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Layout is a presence byte, a four-byte length and the UTF-8 bytes, so "hi" takes 1+4+2=7
     * bytes. An empty string is written as absent and reads back as null. The value uses this form
     * because writeUTF limits its encoded length to 65535 bytes.
     */
    private void writeLargeNullOString(DataOutputStream outputStream, String value) throws IOException {
        boolean isEmpty = StringUtil.isEmpty(value);
        outputStream.writeByte(isEmpty ? 0 : 1);
        if (isEmpty) {
            return;
        }
        ByteBuffer bytes = encoder.encode(CharBuffer.wrap(value.toCharArray()));
        int length = bytes.limit();
        outputStream.writeInt(length);
        outputStream.write(bytes.array(), 0, length);
    }

    public String readNullOrString(DataInputStream inputStream) throws IOException {
        if (inputStream.read() == 0) {
            return null;
        }
        return inputStream.readUTF();
    }

    /**
     * Layout is a presence byte, then writeUTF's two-byte length and modified UTF-8, so "abc"
     * takes 1+2+3=6 bytes. Null or empty takes a single 0 byte and reads back as null.
     */
    public void writeNullOrString(DataOutputStream outputStream, String value) throws IOException {
        boolean isEmpty = StringUtil.isEmpty(value);
        outputStream.writeByte(isEmpty ? 0 : 1);
        if (isEmpty) {
            return;
        }
        outputStream.writeUTF(value);
    }
}
