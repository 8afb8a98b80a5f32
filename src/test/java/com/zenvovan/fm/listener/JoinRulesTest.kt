/*
 * Checks the pure join rules with no UI or network. It covers how FirebaseLookup reads Firestore
 * REST answers and short keys, and how Discovery picks among found hosts. It also covers
 * HostLocate's address order, ListenerApi's direct replies and error kinds, and TapUnlock's tap
 * counting. Each assertion builds its own input, so no state or call order links them.
 */
package com.zenvovan.fm.listener

import com.zenvovan.fm.listener.Discovery.Outcome
import com.zenvovan.fm.listener.FirebaseLookup.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinRulesTest {
    @Test
    fun firestoreAnswersAndShortKeys() {
        val body = """{"fields":{"enabled":{"booleanValue":true},"hostId":{"stringValue":"h1"},"brandName":{"stringValue":"B"}}}"""
        // A 200 with enabled true gives Found, the same body with false gives Disabled, and
        // non-JSON or a 503 gives Unavailable; NotFound is kept for 404.
        val found = FirebaseLookup.interpret(200, body) as Result.Found
        assertEquals("h1" to "B", found.doc.hostId to found.doc.brand.name)
        assertSame(Result.Disabled, FirebaseLookup.interpret(200, body.replace("true", "false")))
        assertTrue(FirebaseLookup.interpret(200, "<html>") is Result.Unavailable)
        assertSame(Result.NotFound, FirebaseLookup.interpret(404, ""))
        assertTrue(FirebaseLookup.interpret(503, "") is Result.Unavailable)
        val pub = """{"fields":{"hostId":{"stringValue":"h2"},"publicAddress":{"stringValue":"https://a.example"}}}"""
        // A public document with no enabled field counts as enabled and exposes publicAddress
        // through live, while one with no fields is Unavailable.
        val p = FirebaseLookup.interpretPublic(200, pub) as Result.Found
        assertTrue(p.doc.enabled && p.live?.publicAddress == "https://a.example")
        assertTrue(FirebaseLookup.interpretPublic(200, """{"fields":{}}""") is Result.Unavailable)
        assertSame(Result.NotFound, FirebaseLookup.interpretPublic(404, ""))

        // Spaces and dashes are dropped and letters upper-cased before the first six characters
        // are taken; in the next case I, O and L read as 1, 0 and 1.
        assertEquals("ZV7K2M", FirebaseLookup.shortIdOf(" zv7k-2m8h 3q9t-rw"))
        assertEquals("101ABC", FirebaseLookup.shortIdOf("IOLABC8H3Q9TRW"))
        assertNull(FirebaseLookup.shortIdOf("GOLD7Q4K"))
        // Changing only the last character of the valid key from W to U gives null, so the whole
        // fourteen characters are checked.
        assertNull(FirebaseLookup.shortIdOf("ZV7K2M8H3Q9TRU"))
    }

    @Test
    fun discoveryOutcomes() {
        val a = FoundHost("A", "http://a")
        val b = FoundHost("B", "http://b")
        fun st(u: String) = Station("direct:$u", u, "$u/live", "$u/v1/signals", "")
        // run passes each host's url to f instead of the real join call, so a lambda returns a
        // Station or throws to play each host's answer.
        fun run(vararg h: FoundHost, f: (String) -> Station) = Discovery.tryPasscode(h.toList(), "P") { u, _ -> f(u) }
        assertSame(Outcome.NoneFound, Discovery.tryPasscode(emptyList(), "P"))
        // Hosts sharing a url count once, and the first one is reported.
        assertEquals(Outcome.One(st(a.url), a), run(a, a.copy(name = "A again")) { st(it) })
        assertEquals(Outcome.Many(listOf(a to st(a.url), b to st(b.url))), run(a, b) { st(it) })
        // A host rejecting the passcode is skipped. If every host fails with the same network
        // error, Failed is returned, but a rejection mixed with a network error gives NoMatch.
        assertEquals(Outcome.One(st(b.url), b), run(a, b) { if (it == a.url) throw ApiError.BadPasscode() else st(it) })
        val down = ApiError.Network("down")
        assertEquals(Outcome.Failed(down), run(a, b) { throw down })
        assertSame(Outcome.NoMatch, run(a, b) { if (it == a.url) throw ApiError.BadPasscode() else throw down })
    }

    @Test
    fun hostCandidates() {
        val doc = PasscodeDoc(true, "h", StationBrand(null, null, null, null), listOf(""), "10.0.0.5:8787,ftp://x,192.168.1.2", null)
        val live = HostLiveDoc(listOf("10.0.0.5:8787", "bad host", "https://pub.example"), "https://pub.example", 8787)
        assertEquals(listOf("https://pub.example", "http://stored:1", "http://10.0.0.5:8787", "http://192.168.1.2"),
            HostLocate.candidates("stored:1", doc, live))
        assertEquals(emptyList<String>(), HostLocate.candidates(null, doc.copy(hostAddress = null), null))
        val many = doc.copy(hostAddress = (1..20).joinToString(",") { "10.0.0.$it" })
        // Twenty addresses are cut to twelve candidates.
        assertEquals(12, HostLocate.candidates(null, many, null).size)
    }

    @Test
    fun directAnswersAndLogoTaps() {
        assertEquals("S", ListenerApi.parseDirect("http://h:1", """{"":true,"station":"S"}""").name)
        assertTrue(runCatching { ListenerApi.parseDirect("http://h:1", """{"station":"S"}""") }.exceptionOrNull() is ApiError.BadPasscode)
        assertEquals(
            listOf(ErrorKind.WRONG_PASSCODE, ErrorKind.STATION_FULL, ErrorKind.RATE_LIMITED, ErrorKind.OFFLINE),
            listOf(ApiError.BadPasscode(), ApiError.Full(), ApiError.RateLimited(), ApiError.Network("x")).map { it.kind() })

        val t = TapUnlock()
        // The first six taps, each 600 ms apart, do not unlock.
        assertFalse((0..5).any { t.tap(it * 600L) })
        assertTrue(t.tap(3600)) // the 7th tap within 600 ms of the one before
        assertFalse(t.tap(3700)) // the run starts over after unlocking
        val u = TapUnlock()
        repeat(6) { u.tap(it * 100L) }
        assertFalse(u.tap(1101)) // a 601 ms gap restarts the count
    }
}
