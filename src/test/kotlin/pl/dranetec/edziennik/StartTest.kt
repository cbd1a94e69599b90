package pl.dranetec.edziennik

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test fun withoutSessionShowsLogin() {
        launch()
        waitFor("Zaloguj się")
        compose.onAllNodesWithText("Zaloguj się")[0].assertIsDisplayed()
    }
}
