package com.tortelio.restauEm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    /**
     * No layout is set: this activity only routes to MainActivity and closes, so it never shows a
     * screen of its own.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Decidir si el usuario está logueado
        val isLoggedIn = isLoggedIn()

        // 2. Iniciar MainActivity y pasarle el estado de la sesión
        if (isLoggedIn) {
            // Usuario logueado, iniciar directo en el portal
            startMainActivity(true)
        } else {
            // Usuario NO logueado, cargar el login
            startMainActivity(false)
        }

        // 3. IMPORTANTE: Cerrar esta actividad
        finish()
    }

    // Revisa SharedPreferences (la misma clave que en MainActivity)
    private fun isLoggedIn(): Boolean {
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install always starts at the login page.
        // MainActivity writes this same key.
        return sharedPref.getBoolean("IS_LOGGED_IN", false)
    }

    // Inicia MainActivity pasando el estado de la sesión
    private fun startMainActivity(isLoggedIn: Boolean) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Clave que usaremos para decirle a MainActivity qué URL cargar
            putExtra("IS_LOGGED_IN", isLoggedIn)
            // Limpiar la pila de actividades para que el usuario no pueda "volver" al splash
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }
}
