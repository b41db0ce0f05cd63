// Stand-in for the race server behind carrera.example and api.example, which can't be reached
// here. It serves both hosts on 127.0.0.1:443 over HTTPS, inside the JVM that runs the app
// (Robolectric), with the key pair that prepare.sh makes: the runners' check-in and position
// updates, looked up in stubs/corredores.csv, and the logo stubs/icono-512.png.
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** A runner's latest position, and the host it was sent to. */
data class Posicion(val host: String, val latitud: Double, val longitud: Double)

class ServidorCarrera : AutoCloseable {
    /** Latest position by runner id. */
    val posiciones = ConcurrentHashMap<Int, Posicion>()
    val https: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    private val corredores = File("stubs/corredores.csv").readLines().drop(1).map { it.split(",") }

    init {
        val clave = "carrera".toCharArray()
        val claves = KeyStore.getInstance("PKCS12")
        File("target/servidor.p12").inputStream().use { claves.load(it, clave) }
        val gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        gestor.init(claves, clave)
        // Under Robolectric this is Conscrypt's TLS, as the app's; a SunJSSE server resets the connections.
        val tls = SSLContext.getInstance("TLS")
        tls.init(gestor.keyManagers, null, null)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/tracking/actualizar_ubicacion2.php") { actualizarUbicacion(it) }
        https.createContext("/tracking/icono-512.png") {
            if (it.requestMethod == "GET") responder(it, 200, "image/png", File("stubs/icono-512.png").readBytes())
            else responder(it, 405, "text/plain", byteArrayOf())
        }
        https.start()
    }

    private fun actualizarUbicacion(intercambio: HttpExchange) {
        if (intercambio.requestMethod != "POST") return responder(intercambio, 405, "text/plain", byteArrayOf())
        val respuesta = try {
            registrar(JSONObject(intercambio.requestBody.reader().readText()), intercambio.requestHeaders.getFirst("Host"))
        } catch (e: JSONException) {
            return responder(intercambio, 400, "text/plain", byteArrayOf())
        }
        responder(intercambio, 200, "application/json", respuesta.toString().toByteArray())
    }

    /** Keeps the runner's position when the cédula and PIN match one in stubs/corredores.csv. */
    private fun registrar(json: JSONObject, host: String): JSONObject {
        val cedula = json.getString("cedula")
        val pin = json.getString("pin")
        val posicion = Posicion(host, json.getDouble("latitud"), json.getDouble("longitud"))
        val corredor = corredores.find { it[0] == cedula }
        if (corredor == null || corredor[1] != pin) {
            val motivo = if (corredor == null) "Cédula no registrada" else "PIN incorrecto"
            return JSONObject().put("status", "error").put("message", motivo)
        }
        val id = corredor[2].toInt()
        posiciones[id] = posicion
        println("Corredor $id: $posicion")
        return JSONObject().put("status", "success").put("id_atleta", id)
    }

    fun responder(intercambio: HttpExchange, codigo: Int, tipo: String, cuerpo: ByteArray) {
        intercambio.responseHeaders.set("Content-Type", tipo)
        intercambio.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        intercambio.responseBody.use { it.write(cuerpo) }
    }

    override fun close() = https.stop(0)
}
