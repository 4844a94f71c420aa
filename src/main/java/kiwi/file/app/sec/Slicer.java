/*
 * Regroups incoming byte arrays of any size into chunks of exactly rs-17 bytes, carrying leftover
 * bytes across calls in partialChunk. flush emits the final short tail, if any, and then calls
 * requestNext. Example with rs=100 (chunk 83): a 200-byte input emits 83 and 83 and holds 34. A
 * following 60-byte input tops that up with 49, emits it, and holds 11.
 */
package kiwi.file.app.sec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Slicer implements Keychain.Transformer {

    int rs;
    ByteBuffer partialChunk;
    int chunkSize;
    /**
     * Count of bytes buffered in partialChunk; zero means the buffer is empty.
     */
    int offset;

    public Slicer(int rs) {
        this.rs = rs;
        //tag and cipher use only a fraction of the record size, we have to leave some space
        //todo instead of using the tag length here use the length from a test encrypt
        chunkSize = rs - 17;
        partialChunk = ByteBuffer.allocate(chunkSize);
        offset = 0;
    }

    /**
     * Clearing after every send keeps partialChunk and offset consistent for the next call.
     */
    private void send(byte[] data, WrappedController<byte[]> controller) {
        controller.onNext(data);
        ((Buffer) partialChunk).clear();
        offset = 0;


    }

    @Override
    public void transform(byte[] data, WrappedController<byte[]> controller) {

        int start = 0;
        // Leftover bytes are completed first so output order matches input order.
        if (offset > 0) {
            //handle partial;
            int partialLengthToConsume = Math.min(data.length, chunkSize - offset);
            partialChunk.put(data, 0, partialLengthToConsume);
            offset += partialLengthToConsume;
            start += partialLengthToConsume;

            if (offset == chunkSize) {
                ((Buffer) partialChunk).flip();
                byte[] nextPrepared = new byte[partialChunk.remaining()];
                partialChunk.get(nextPrepared);
                send(nextPrepared, controller);
            }
        }

        // The else branch only runs with an empty buffer, since a partial that stays unfilled has
        // already consumed all of data.
        while (start < data.length) {
            int remaining = data.length - start;
            if (remaining >= chunkSize) {
                byte[] nextPrepared = Arrays.copyOfRange(data, start, start + chunkSize);

                start += chunkSize;
                send(nextPrepared, controller);
            } else {
                byte[] nextIncomplete = Arrays.copyOfRange(data, start, start + remaining);
                start += nextIncomplete.length;
                ((Buffer) partialChunk).clear();
                partialChunk.put(nextIncomplete);
                offset = nextIncomplete.length;
            }
        }
    }

    @Override
    public void flush(WrappedController<byte[]> controller) {
        // Nothing is emitted when the input ended exactly on a chunk boundary.
        if (offset > 0) {
            ((Buffer) partialChunk).flip();
            byte[] nextPrepared = new byte[partialChunk.remaining()];
            partialChunk.get(nextPrepared);
            controller.onNext(nextPrepared);
        }
        controller.requestNext();
    }

    @Override
    public void start(WrappedController<byte[]> controller) {
        // Requests the first upstream item; without it the stream would never start.
        controller.requestNext();

    }
}
