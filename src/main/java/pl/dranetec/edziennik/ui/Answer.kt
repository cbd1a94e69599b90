package pl.dranetec.edziennik.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Odpowiedź na punkt listy kontrolnej: wynik (ok / nok / na), opis usterki, zdjęcie. */
class Answer {
    var result by mutableStateOf<String?>(null)
    var comment by mutableStateOf("")
    var preview by mutableStateOf<Bitmap?>(null)
}
