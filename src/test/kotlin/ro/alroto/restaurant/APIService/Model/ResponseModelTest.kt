/*
 * Parses small JSON replies with Gson and checks two rules. First, only the exact lowercase type
 * "success" counts as success, while a differently cased or missing type does not. Second, the
 * message comes back with its HTML markup removed and entities decoded, or null when absent.
 */
package ro.alroto.restaurant.APIService.Model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseModelTest {

    private fun reply(json: String) = Gson().fromJson(json, ResponseModel::class.java)

    @Test
    fun onlyASuccessTypeIsASuccess() {
        assertTrue(reply("""{"type":"success"}""").isSuccess)
        assertFalse(reply("""{"type":"error"}""").isSuccess)
        assertFalse(reply("""{"type":"Success"}""").isSuccess)
        assertFalse(reply("{}").isSuccess)
    }

    @Test
    fun theMessageIsHtmlDecodedAndNullWhenAbsent() {
        assertEquals("Cont inexistent & blocat", reply("""{"message":"<p>Cont <b>inexistent</b> &amp; blocat</p>"}""").getMessage().trim())
        assertNull(reply("{}").getMessage())
    }
}
