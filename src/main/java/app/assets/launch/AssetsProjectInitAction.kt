package app.assets.launch

import b.a.h0
import kotlinx.coroutines.withContext

object AssetsProjectInitAction {
    suspend fun run() {
        // Suspends the caller until loadProject returns, running it on the dispatcher given by
        // h0.b_4.
        withContext(h0.b_4) {
            AssetsProject.loadProject()
        }
    }
}
