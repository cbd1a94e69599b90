/*
 * Downloads an image through the view model's API and decodes it into a Bitmap.
 */
package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import pl.dranetec.edziennik.data.Images

suspend fun loadDeviceBitmap(vm: AppViewModel, url: String): Bitmap = Images.decode(vm.api.download(url))
