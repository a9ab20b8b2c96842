package si.fenrelor.next.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenrelor.next.ui.welcome.WelcomeViewModel
import java.io.File

/**
 * The README's start command (not a test: run it by name): MainActivity launched under
 * Robolectric with the stand-ins of stubs/ running, and the screen it shows saved to
 * target/app-start.png with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = launchMainActivity()
        val welcome = ViewModelProvider(activity.screen)[WelcomeViewModel::class.java]
        idleUntil { !welcome.activation.value.checking }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
