package gr.selredex.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import gr.selredex.mobile.util.SecureSettings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host here, Robolectric (not a test; run it with `mvn test -Dtest=AppStart`):
 * the Application and the launcher activity from the manifest, with the ERP stand-in on 127.0.0.1
 * (user agent, password pa55, the contacts of stubs/erp-contacts.json) and the ERP address setting
 * pointed at it. The launcher is drawn to target/launcher.png. With -Dcall=<SIP address> the SIP
 * settings are saved too, the SIP service starts as the Application starts it, the linphone stand-in
 * delivers a call from that address and the call screen is drawn to target/call.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart : AppHarness() {
    @Test
    fun start() {
        val secure = SecureSettings(app)
        secure.save(secure.load().copy(erpBaseUrl = erp.baseUrl, erpUsername = "agent", erpPassword = "pa55"))
        println("ERP stand-in: ${erp.baseUrl}")

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launcher.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launcher).setup().get()
        draw(activity.window.decorView, "target/launcher.png")

        val from = System.getProperty("call") ?: return
        startApp()
        checkNotNull(Core.deliverIncomingCall(from)) { "Invalid SIP address: $from" }
        val call = openCallScreen()
        waitUntil { "Αναζήτηση πελάτη στο ERP…" !in call.window.decorView.texts() }
        draw(call.window.decorView, "target/call.png")
    }

    private fun draw(view: View, path: String) {
        waitUntil { true }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn: $path")
    }
}
