/*
 * Reads the raw version resource as text and returns an empty string when nothing is read or an
 * IOException occurs.
 */
package app.dalnoro;

import android.content.Context;

import com.jieli.lib.dv.control.R;

import java.io.IOException;
import java.io.InputStream;

public class VersionReader {

    public static String readVersion(Context context) {
        InputStream inputStream = context.getResources()
                .openRawResource(R.raw.version);
        try {
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset; the finally block closes the stream on every path
            // through the try.
            byte[] buff = new byte[inputStream.available()];
            if (inputStream.read(buff) <= 0) return "";
            return new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                Logger.debug("===", "InputStream closed");
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
