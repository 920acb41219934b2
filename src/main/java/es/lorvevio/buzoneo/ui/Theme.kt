package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Page = Color(0xFFF3F5F8)
val Ink = Color(0xFF17202A)
val Muted = Color(0xFF5F6B7A)
val Green = Color(0xFF1E8E4E)
val Blue = Color(0xFF1F5FBF)
val Red = Color(0xFFC62828)

/**
 * A white card with a bold title over its content.
 */
@Composable
fun CardBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            content()
        }
    }
}

/**
 * A small value over its label, tinted with the given colour.
 */
@Composable
fun MetricPill(value: String, label: String, color: Color) {
    Column(
        Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(value, color = color, fontWeight = FontWeight.Bold)
        Text(label, color = Muted, fontSize = 12.sp)
    }
}

/**
 * A message on a pale band of its colour.
 */
@Composable
fun Notice(message: String, color: Color) {
    Text(
        message,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(12.dp)
    )
}
