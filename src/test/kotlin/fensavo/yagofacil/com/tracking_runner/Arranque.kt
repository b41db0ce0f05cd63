package fensavo.yagofacil.com.tracking_runner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servidor.ServidorCarrera

/**
 * The start, not a test: with the stand-in race server up, it launches the manifest's launcher
 * activity as a phone would and, once the logo has loaded, saves its first screen as
 * target/pantalla.png. The README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Arranque {
    @Test
    fun arrancar() {
        ServidorCarrera().use {
            val activity = abrirLanzador()
            val logo = activity.findViewById<ImageView>(R.id.img_logo)
            esperar { logo.drawable != null }
            val pantalla = activity.window.decorView
            val bitmap = Bitmap.createBitmap(pantalla.width, pantalla.height, Bitmap.Config.ARGB_8888)
            pantalla.draw(Canvas(bitmap))
            FileOutputStream("target/pantalla.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
