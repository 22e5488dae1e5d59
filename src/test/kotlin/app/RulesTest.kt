/*
 * Checks app rules without the UI: the token timeout scheduler on the main looper's virtual clock,
 * navigation held back while a status is busy, log masking, parsing of gateway form fields and
 * options, and the byte and header formatters. Time moves only through the shadow main looper's
 * idleFor, so the timeout checks do not depend on wall-clock time. LogMasker and WifiActionLambda
 * are built with numeric arguments taken as they stand. Each assertion gives the output expected
 * for that argument.
 */
package app

import android.os.Handler
import android.os.Looper
import app.installed.LogMasker
import app.timeout.TokenTimeoutScheduler
import app.wifi.WifiActionLambda
import callbacks.TaskCallback
import monitor.MonitorContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.profitsi.vpn.vpn.service.NativeVpnService
import scheduler.HandlerScheduler
import settings.Choice
import status.StatusInfo
import tokens.TimeoutToken
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun tokenExpiresAfterNinetyMinutesUnlessCancelled() {
        val expired = mutableListOf<TimeoutToken>()
        val scheduler = TokenTimeoutScheduler(HandlerScheduler(Handler(Looper.getMainLooper())), object : TaskCallback {
            override fun onTimeout(token: TimeoutToken) {
                expired += token
            }
        })
        // All three tokens start at time zero. cancelTimeout gets a new TimeoutToken equal to the
        // scheduled one, so tokens are matched by value.
        scheduler.scheduleTimeout(TimeoutToken("kept"))
        scheduler.scheduleTimeout(TimeoutToken("cancelled"))
        scheduler.scheduleTimeout(TimeoutToken("renewed"))
        scheduler.cancelTimeout(TimeoutToken("cancelled"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        // Scheduling renewed again at 30 minutes restarts its ninety-minute wait. It is now due at
        // 120 minutes, while kept stays due at 90.
        scheduler.scheduleTimeout(TimeoutToken("renewed"))
        // The clock is now at 90 minutes minus 1 ms, so nothing has expired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60).minusMillis(1))
        assertEquals(emptyList<TimeoutToken>(), expired)
        // One more minute passes the 90-minute mark, so only kept fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(listOf(TimeoutToken("kept")), expired)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        // Three more hours pass 120 minutes, so renewed fires as well; cancelled never does.
        assertEquals(listOf(TimeoutToken("kept"), TimeoutToken("renewed")), expired)
        // Once every timeout has run, no task is left pending: fired and cancelled tokens are both
        // removed.
        assertEquals(emptyMap<TimeoutToken, Runnable>(), scheduler.pendingTasks)
    }

    @Test
    fun navigationWaitsWhileBusy() {
        var navigations = 0
        val navigate = { navigations++ }
        // A bare StatusInfo and a MonitorContent that wraps one are both checked. busy = true
        // blocks navigation, and busy = false lets navigate run once each, for 2 in all.
        WifiActionLambda(5, StatusInfo(busy = true), navigate).invoke()
        WifiActionLambda(6, MonitorContent(StatusInfo(busy = true), emptyList()), navigate).invoke()
        assertEquals(0, navigations)
        WifiActionLambda(5, StatusInfo(busy = false), navigate).invoke()
        WifiActionLambda(6, MonitorContent(StatusInfo(busy = false), emptyList()), navigate).invoke()
        assertEquals(2, navigations)
    }

    @Test
    fun logLinesAreMaskedByEachPattern() {
        assertEquals(
            "<token>********</token> <password>********</password>",
            NativeVpnService.mask("<token>abc</token> <password>p w</password>"),
        )
        // In query-style text the user value is kept, while the password value and the quoted
        // token value are masked with their quotes kept.
        assertEquals("user=a&password=********&token='********'", NativeVpnService.mask("user=a&password=s3cret&token='t0k'"))
        assertEquals("authorization: ********", NativeVpnService.mask("authorization: Basic YWxhZGRpbg=="))
        assertEquals("Set-Cookie: webvpn=********; Secure", NativeVpnService.mask("Set-Cookie: webvpn=ABC123; Secure"))
        assertEquals("auth bearer ********", NativeVpnService.mask("auth bearer eyJhbGciOi"))
    }

    @Test
    fun gatewayPageParsesFieldsAndChoices() {
        val page = """
            <input type="hidden" name="next"><input name="username" label="User:"><input type="submit">
            <select name="group" label="Group"></select>
        """
        assertEquals(
            listOf("hidden:next", "text:username", "submit:", "select:group"),
            NativeVpnService.parseFields(page).map { LogMasker(19)(it) },
        )
        assertEquals(listOf(true, true, false, true), NativeVpnService.parseFields(page).map { LogMasker(13)(it) })
        // The page has a select but no option tags, so no choices are found.
        assertEquals(emptyList<Choice>(), NativeVpnService.parseChoices(page))
        val options = """<option value='a'>A &#38; B</option><option>&#x4C;ab</option><option value="">x</option>
            <option value="c" selected>C<b>!</b></option>"""
        // The selected option comes first, then the others in page order. Entities are decoded and
        // inner tags dropped. An option without a value takes its text as its id, and one with an
        // empty value is left out.
        assertEquals(
            listOf(Choice("c", "C!", true), Choice("a", "A & B", false), Choice("Lab", "Lab", false)),
            NativeVpnService.parseChoices(options),
        )
        assertEquals("C!→c (selected)", NativeVpnService.describeChoice(Choice("c", "C!", true)))
    }

    @Test
    fun bytesAndHeadersAreFormatted() {
        // -1 as a byte comes out as upper-case FF, while the other formatter gives lower-case 0a
        // for 10.
        assertEquals("FF", LogMasker(23)((-1).toByte()))
        assertEquals("0a", LogMasker(27)(10.toByte()))
        // Header names match regardless of case, so set-COOKIE is masked; other headers join their
        // values with commas.
        assertEquals("set-COOKIE=<masked>", LogMasker(22)(mapOf("set-COOKIE" to listOf("webvpn=x")).entries.first()))
        assertEquals("Accept=a,b", LogMasker(22)(mapOf("Accept" to listOf("a", "b")).entries.first()))
    }
}
