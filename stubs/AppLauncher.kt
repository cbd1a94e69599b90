// Stand-in host (not Android itself): runs e-dziennik in Robolectric as the Android launcher would start
// it, against the backend that supabase.properties names (the stand-in from stubs/ on this machine), and
// saves a picture of the screen to target/screenshots/launch.png. It signs nothing in by itself.
// Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.dranetec.edziennik.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test fun launch() {
        // What Android does before the first activity: the manifest's providers start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.dranetec.edziennik.androidx-startup")
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "pl.dranetec.edziennik.mlkitinitprovider")
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val f = File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("AppLauncher: ${f.absolutePath} ${bmp.width}x${bmp.height}")
            }
        }
    }
}
