/*
 * Runs the sign-in form with a wrong and then the right password, and the reset form with an
 * invalid and then a real address.
 */
package pl.dranetec.edziennik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.dranetec.edziennik.data.SessionStore

/** Sign in, password reset link. */
class LoginTest : AppTest() {
    @Test fun signInWithEmailAndPassword() {
        launch()
        click("Zaloguj się")
        waitFor("Podaj e-mail i hasło")
        type("Adres e-mail", TECH)
        type("Hasło", "zle-haslo")
        click("Zaloguj się")
        waitFor("Nieprawidłowy e-mail lub hasło")
        replace("Hasło", PASSWORDS.getValue(TECH))
        click("Zaloguj się")
        waitFor("Alfa Logistyka Sp. z o.o.")
        assertEquals(TECH, SessionStore(ctx).loadSession()!!.email)
    }

    @Test fun passwordResetLink() {
        launch()
        click("Nie pamiętam hasła")
        type("Adres e-mail", "technik")
        click("Wyślij link")
        waitFor("Podaj adres e-mail, na który masz konto")
        replace("Adres e-mail", MANAGER)
        click("Wyślij link")
        waitFor("Jeśli konto $MANAGER istnieje")
        // recoveries records mails only for existing accounts, each as the email followed by the
        // redirect address.
        assertTrue(backend.recoveries.single().startsWith(MANAGER))
        click("Wróć do logowania")
        click("Nie pamiętam hasła")
        // A repeat for the same address within 60 seconds gets 429 from the backend, shown as
        // "Zbyt wiele prób".
        click("Wyślij link")
        waitFor("Zbyt wiele prób")
    }
}
