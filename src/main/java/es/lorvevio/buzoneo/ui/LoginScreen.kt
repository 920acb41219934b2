package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The email and the box start from the remembered login; the button is off while loading.
 */
@Composable
fun LoginScreen(state: MainUiState, onLogin: (String, String, Boolean) -> Unit) {
    var email by remember { mutableStateOf(state.loginEmail) }
    var password by remember { mutableStateOf("") }
    var rememberUser by remember { mutableStateOf(state.rememberLogin) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Buzoneo", color = Ink, fontWeight = FontWeight.Bold, fontSize = 28.sp)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberUser, { rememberUser = it })
            Text("Recordar usuario", color = Ink)
        }
        Button({ onLogin(email.trim(), password, rememberUser) }, Modifier.fillMaxWidth(), enabled = !state.isLoading) {
            Text("Entrar")
        }
        if (state.isLoading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        state.error?.let { Notice(it, Red) }
    }
}
