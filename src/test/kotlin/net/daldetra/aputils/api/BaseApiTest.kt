package net.daldetra.aputils.api

import net.daldetra.stubserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BaseApiTest {
    private val server = ApiServer().start()
    private lateinit var api: BaseApi

    @Before
    fun setUp() {
        api = BaseApi(RuntimeEnvironment.getApplication())
        api.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loginWithRightAndWrongPassword() {
        val user = api.login("ann@example.com", "trail-run-1")
        assertEquals(1L, user.id)
        assertEquals("Ann", user.firstName)
        assertTrue(user.termsAccepted)
        try {
            api.login("ann@example.com", "wrong")
            fail()
        } catch (e: ApiError) {
            assertTrue(e.isInvalidCredentials)
            assertEquals("Invalid email or password", e.message)
        }
    }
}
