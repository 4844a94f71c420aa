/*
 * Wraps an InputStream as an OkHttp RequestBody, so an upload streams its bytes into the request
 * instead of loading them into memory first.
 */
package kiwi.file.app;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RequestBodyUtil {
    /**
     * A request body that sends the stream's bytes, read once while the request is written.
     */
    public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the Okio source also closes the wrapped stream, so the body can be
                // written only once.
                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }
}
