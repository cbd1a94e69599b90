package pl.dranetec.edziennik.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Nowy plik na zdjęcie z aparatu i jego adres content:// (FileProvider). */
fun newPhotoTarget(context: Context): Pair<File, Uri> {
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    val file = File.createTempFile("foto_", ".jpg", dir)
    return file to FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
