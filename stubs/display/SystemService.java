// Stand-in for the display's system service, which the device registers and which answers the
// broadcasts that Command sends. It keeps each intent it receives and, on TAKE_SCREENSHOT,
// writes its screen as a JPEG to the extra filePath.
package display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemService extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();
    public Bitmap screen;

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
        if (intent.getAction().equals("php.intent.action.TAKE_SCREENSHOT")) {
            File file = new File(intent.getStringExtra("filePath"));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
