package com.mitetro.peer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/** PersonalCloudActivity on A browsing, fetching from and uploading to B's shared folders; B in its own JVM. */
@RunWith(RobolectricTestRunner::class)
class PersonalCloudTest {
    companion object {
        private const val EMAIL = "cloud@example.org"
        private lateinit var server: StandInServer
        private lateinit var b: RemoteInstance
        private lateinit var bDevice: String

        @BeforeClass @JvmStatic fun boot() {
            server = StandInServer().start()
            System.setProperty("peer.server", server.url)
            b = RemoteInstance.start(server.url)
            Cloud.account(server, EMAIL)
            bDevice = b.call("signIn", EMAIL, "$EMAIL pw")
            b.call("start")
            b.run(Cloud.CloudHost::class)
        }

        @AfterClass @JvmStatic fun down() {
            b.close()
            server.close()
            System.clearProperty("peer.server")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var aDevice: String
    private var screen: ActivityController<PersonalCloudActivity>? = null

    @Before fun start() {
        aDevice = Cloud.startA(app, EMAIL)
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        Cloud.stopA()
    }

    /** B shares [folder] holding [files] with [allowed] ("*" all); gives its root id and directory. */
    private fun share(folder: String, allowed: String, vararg files: Pair<String, String>): Pair<String, File> =
        b.run(Cloud.Share::class, folder, allowed, *files.flatMap { listOf(it.first, it.second) }.toTypedArray())
            .split(" ").let { it[0] to File(it[1]) }

    /** Opens the cloud screen and browses B's root [rootName]. */
    private fun browse(rootName: String): Activity {
        val activity = Robolectric.buildActivity(PersonalCloudActivity::class.java).setup().also { screen = it }.get()
        activity.findViewById<android.view.View>(R.id.pickDeviceButton).performClick()
        Cloud.choose("Test device")
        Cloud.choose(rootName)
        return activity
    }

    private fun browseTexts(activity: Activity) = Cloud.texts(activity.findViewById<ViewGroup>(R.id.browseContainer))

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.personalCloudStatus).text.toString()

    @Test
    fun aBrowsesTheFolderBSharedWithItAndItsSubfolder() {
        share("Music", aDevice, "song.mp3" to "la la", "live/encore.ogg" to "encore")
        val activity = browse("Music")
        Cloud.row(activity, "live").performClick()
        Cloud.row(activity, "encore.ogg")
        assertEquals(listOf("Test device / Music / live", "Up", "Upload here", "encore.ogg"), browseTexts(activity))
        Cloud.row(activity, "Up").performClick()
        Cloud.row(activity, "song.mp3")
        assertEquals(listOf("Test device / Music", "Upload here", "live", "song.mp3"), browseTexts(activity))
    }
}
