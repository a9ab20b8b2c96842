package si.fenrelor.next.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenrelor.next.stubs.BackofficeStandIn
import si.fenrelor.next.stubs.CardTerminalStandIn
import si.fenrelor.next.stubs.CompanyLookupStandIn
import si.fenrelor.next.stubs.FtpBackupServer
import si.fenrelor.next.stubs.FursStandIn
import stubs.printer.EscPosLanPrinter
import java.io.File

/**
 * The README's start command (not a test; run by name): MainActivity launched under Robolectric
 * with the stand-ins of stubs/ running (back office and company lookup on 443, FURS on 9002/9003,
 * card terminal on 7500, FTP on 6021, ESC/POS printer on 9100), and the screen it shows saved to
 * target/app-start.png with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val backoffice = BackofficeStandIn().alsoServe("ddv.inetis.com", CompanyLookupStandIn()).start()
        val furs = FursStandIn().start()
        val others = listOf(
            CardTerminalStandIn(port = 7500),
            FtpBackupServer(File("target/ftp"), "backup", "backup", 6021),
            EscPosLanPrinter(9100),
        )
        try {
            val activity = launchMainActivity()
            val welcome = activity.welcomeViewModel
            idleUntil { !welcome.activation.value.checking }
            activity.navHost.navController.currentDestination?.label?.let { println("Screen: $it") }

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/app-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            others.forEach { it.close() }
            furs.stop()
            backoffice.close()
        }
    }
}
