package es.lorvevio.buzoneo.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * A new file under cacheDir/photos/ for the camera to write, shared through the app's provider.
 */
fun createPhotoUri(context: Context): Uri {
    val file = File(context.cacheDir, "photos/${System.currentTimeMillis()}.jpg")
    file.parentFile?.mkdirs()
    return FileProvider.getUriForFile(context, "es.lorvevio.buzoneo.fileprovider", file)
}
