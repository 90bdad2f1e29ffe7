package org.telbenor.rokucontrol

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneRokuCommandServiceTest {
    @Before
    fun setUp() = resetAppState()

    @Test
    fun createdServiceRestoresTheSavedDevice() {
        RokuControlHelper.init(RuntimeEnvironment.getApplication())
        RokuControlHelper.saveDevice("127.0.0.1", "AA:BB:CC:DD:EE:FF", "Living Room")
        resetAppState() // a new process: only roku_prefs remains

        Robolectric.buildService(PhoneRokuCommandService::class.java).create()

        assertEquals("127.0.0.1", RokuControlHelper.rokuIp)
        assertEquals("AA:BB:CC:DD:EE:FF", RokuControlHelper.rokuMac)
        assertEquals("Living Room", RokuControlHelper.rokuName)
    }
}
