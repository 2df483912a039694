/*
 * Opens MainActivity against a local RpcStandIn and saves the drawn screen as a PNG.
 */
package app.eltabex.seekerquiet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import solana.rpc.RpcStandIn;

/**
 * The README's start command: Robolectric hosts the app, the RPC stand-in stands for Solana, and
 * MainActivity opens as the launcher would open it. Writes a screenshot; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        try (RpcStandIn rpc = RpcStandIn.start()) {
            // The endpoint property is set before the activity is built so that its RPC client
            // uses RpcStandIn, which closes when the try block ends.
            System.setProperty(MainnetRpcClient.ENDPOINT_PROPERTY, rpc.url());
            View screen = Robolectric.buildActivity(MainActivity.class).setup().get()
                    .getWindow().getDecorView();
            // The bitmap matches the decor view, which at w411dp-h891dp and xxhdpi (3×) is 1233 by
            // 2673 pixels; NATIVE graphics mode makes the draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and PNG, being lossless, ignores the
            // quality value of 100.
            File out = new File("target/main-screen.png");
            try (FileOutputStream file = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("Main screen: " + out.getAbsolutePath());
        }
    }
}
