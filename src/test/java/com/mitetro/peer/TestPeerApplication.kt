package com.mitetro.peer

/**
 * Robolectric's application for the tests (Test + the manifest's application name). Robolectric
 * makes a new Application for every test while the engines' singletons live on in the JVM, so
 * they are forgotten first, as a new process would start without them.
 */
class TestPeerApplication : PeerApplication() {
    override fun onCreate() {
        Instance.resetSingletons()
        super.onCreate()
    }
}
