package com.mitetro.peer

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn

/**
 * Two app instances for tests: each app is a per-process world under Robolectric, so the test
 * process is instance A and [RemoteInstance.start] boots instance B in a second JVM (about 15 s;
 * start it once per test class). A drives B through one-line commands: built-in ones (see
 * [SecondInstance.builtIn]) or any [RemoteAction] class by name. [Instance] holds what both sides
 * use in their own process.
 */
object Instance {
    const val TREE_AUTHORITY = "com.mitetro.peer.test.tree"
    val gson = Gson()
    /** Every `com.mitetro.peer.EVENT` broadcast since [record]: event name and payload. */
    val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    private var lastPump = System.nanoTime()
    private var treeRoot: File? = null

    /** Runs the main looper's work that is due by the wall clock (the engine's scope is Main). */
    fun pump() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((now - lastPump).coerceAtLeast(0)))
        lastPump = now
    }

    /** Pumps until [probe] gives a value other than null or false. */
    fun <T : Any> eventually(what: String, timeoutMs: Long = 60_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            val value = probe()
            if (value != null && value != false) return value
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Records this instance's engine broadcasts into [events]. */
    fun record(app: Application) {
        events.clear()
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events += intent.getStringExtra("event").orEmpty() to
                    JsonParser.parseString(intent.getStringExtra("payload") ?: "{}").asJsonObject
            }
        }, IntentFilter(PeerMultiTransferManager.ACTION_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** A SAF tree URI for folder [name] of this instance, served by [LocalTreeProvider]. */
    fun folder(app: Application, name: String): Uri {
        val root = treeRoot ?: Files.createTempDirectory("peer-tree").toFile().also { treeRoot = it }
        if (ContentProviderHolder.provider == null) {
            val info = ProviderInfo().apply { authority = TREE_AUTHORITY; exported = true }
            ContentProviderHolder.provider = Robolectric.buildContentProvider(LocalTreeProvider::class.java).create(info).get()
        }
        ContentProviderHolder.provider!!.root = root
        File(root, name).mkdirs()
        return DocumentsContract.buildTreeDocumentUri(TREE_AUTHORITY, name)
    }

    fun treeDir(tree: Uri): File = File(treeRoot!!, DocumentsContract.getTreeDocumentId(tree))

    /**
     * Signs this instance in through the app's API client and registers its device; gives the device
     * id. Engines left by an earlier test's Application are dropped first.
     */
    fun signIn(app: Application, email: String, password: String): String = runBlocking {
        resetSingletons()
        AndroidKeyStoreStandIn.install()
        val api = PeerApiClient()
        val identity = PeerIdentityStore(app)
        PeerSessionStore.getInstance(app).save(api.login(email, password, identity.getInstallationId(), "Test device"))
        api.registerDevice(PeerSessionStore.getInstance(app).accessToken(), identity, "Test device", "Robolectric")
            .get("device_id").asString
    }

    fun rows(app: Application): List<StoredTransfer> = PeerTransferStore.getInstance(app).all()

    /** Forgets the engines' singletons, which outlive a test's Application under Robolectric. */
    fun resetSingletons() {
        for (type in listOf(PeerMultiTransferManager::class, PeerTransferManager::class, PeerTransferStore::class, PeerSessionStore::class)) {
            val field = type.java.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? PeerMultiTransferManager)?.socket?.close()
            field.set(null, null)
        }
        ContentProviderHolder.provider = null
        treeRoot = null
    }

    private object ContentProviderHolder { var provider: LocalTreeProvider? = null }
}

/** The list's rows, after a layout pass. */
fun items(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    return (0 until list.childCount).map(list::getChildAt)
}

/** One step run inside instance B, by class name; must have a no-argument constructor. */
fun interface RemoteAction {
    fun run(app: Application, args: List<String>): String
}

/** Instance A's handle on instance B, a second JVM running [SecondInstance]. */
class RemoteInstance private constructor(private val process: Process, private val socket: Socket) : Closeable {
    private val input = socket.getInputStream().bufferedReader()
    private val output = socket.getOutputStream().bufferedWriter()

    /** Runs a built-in command or a [RemoteAction] class name in B; gives its result, throws its error. */
    fun call(action: String, vararg args: String): String {
        output.write(Instance.gson.toJson(listOf(action) + args) + "\n")
        output.flush()
        val reply = JsonParser.parseString(input.readLine() ?: throw AssertionError("Instance B ended")).asJsonObject
        reply.get("error")?.let { throw AssertionError("Instance B: ${it.asString}") }
        return reply.get("ok").asString
    }

    fun run(action: KClass<out RemoteAction>, vararg args: String) = call(action.java.name, *args)

    fun rows(): List<StoredTransfer> = Instance.gson.fromJson(call("rows"), Array<StoredTransfer>::class.java).toList()

    fun events(): List<Pair<String, JsonObject>> = JsonParser.parseString(call("events")).asJsonArray
        .map { it.asJsonArray.let { pair -> pair[0].asString to pair[1].asJsonObject } }

    override fun close() {
        runCatching { call("quit") }
        socket.close()
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        /** Boots B against the server at [server]; its output goes to target/instance-[name].log. */
        fun start(server: String, name: String = "b"): RemoteInstance {
            val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 180_000 }
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            val properties = System.getProperties().stringPropertyNames()
                .filter { it.startsWith("robolectric.") || it == "maven.repo.local" }
                .map { "-D$it=${System.getProperty(it)}" }
            val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "--add-opens", "java.base/java.io=ALL-UNNAMED") +
                properties + listOf("-Dpeer.server=$server", "-Dpeer.instance.port=${listener.localPort}",
                "-cp", classPath, "org.junit.runner.JUnitCore", SecondInstance::class.java.name)
            val process = ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(File("target/instance-$name.log")).start()
            val socket = try {
                listener.use { it.accept() }
            } catch (e: SocketTimeoutException) {
                process.destroyForcibly()
                throw AssertionError("Instance $name did not start; see target/instance-$name.log")
            }
            return RemoteInstance(process, socket.apply { soTimeout = 120_000 })
        }
    }
}

/** Instance B's entry: serves [RemoteInstance]'s commands until "quit", pumping its main looper. */
@RunWith(RobolectricTestRunner::class)
class SecondInstance {
    private val app = RuntimeEnvironment.getApplication()

    private val builtIn: Map<String, (List<String>) -> String> = mapOf(
        "signIn" to { a -> Instance.signIn(app, a[0], a[1]) },
        "start" to { _ -> PeerTransferEngineSelector.start(app); "" },
        "stop" to { _ -> PeerMultiTransferManager.getInstance(app).socket?.close(); "" },
        "userId" to { _ -> PeerMultiTransferManager.getInstance(app).authenticatedUserId?.toString().orEmpty() },
        "folder" to { a -> Instance.folder(app, a[0]).let { "$it ${Instance.treeDir(it)}" } },
        "rows" to { _ -> Instance.gson.toJson(Instance.rows(app)) },
        "events" to { _ -> Instance.gson.toJson(Instance.events.map { JsonArray().apply { add(it.first); add(it.second) } }) },
    )

    @Test
    fun serve() {
        Instance.record(app)
        Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("peer.instance.port")!!).use { socket ->
            socket.soTimeout = 20
            val input = socket.getInputStream().bufferedReader()
            val output = socket.getOutputStream().bufferedWriter()
            while (true) {
                Instance.pump()
                val line = try { input.readLine() ?: return } catch (_: SocketTimeoutException) { continue }
                val command = JsonParser.parseString(line).asJsonArray.map { it.asString }
                if (command[0] == "quit") return
                val reply = JsonObject()
                runCatching {
                    builtIn[command[0]]?.invoke(command.drop(1))
                        ?: (Class.forName(command[0]).getDeclaredConstructor().newInstance() as RemoteAction).run(app, command.drop(1))
                }.onSuccess { reply.addProperty("ok", it) }.onFailure { reply.addProperty("error", it.toString()) }
                output.write(reply.toString() + "\n")
                output.flush()
            }
        }
    }
}

/**
 * A Storage Access Framework tree over a local folder, so the app's DocumentFile code runs as on a
 * device: tree URIs `content://…/tree/<folder>`, document ids are paths under [root].
 */
class LocalTreeProvider : ContentProvider() {
    lateinit var root: File
    private val columns = arrayOf("document_id", "_display_name", "mime_type", "_size", "last_modified", "flags")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.pathSegments.last() == "children") File(root, id).list().orEmpty().map { "$id/$it" } else listOf(id)
        val wanted = projection ?: columns
        return MatrixCursor(wanted).apply {
            ids.map { it to File(root, it) }.filter { it.second.exists() }.forEach { (doc, file) ->
                val row = arrayOf<Any>(doc, file.name, if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream",
                    file.length(), file.lastModified(), DocumentsContract.Document.FLAG_SUPPORTS_WRITE or DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
                addRow(wanted.map { row.getOrNull(columns.indexOf(it)) })
            }
        }
    }

    /** DocumentsContract.createDocument and deleteDocument: creates the file or folder and answers its document URI, or deletes it. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == "android:deleteDocument") {
            File(root, DocumentsContract.getDocumentId(extras!!.getParcelable("uri", Uri::class.java)!!)).deleteRecursively()
            return Bundle()
        }
        if (method != "android:createDocument") return null
        val parent = extras!!.getParcelable("uri", Uri::class.java)!!
        val id = "${DocumentsContract.getDocumentId(parent)}/${extras.getString("_display_name")}"
        if (extras.getString("mime_type") == DocumentsContract.Document.MIME_TYPE_DIR) File(root, id).mkdirs() else File(root, id).createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
