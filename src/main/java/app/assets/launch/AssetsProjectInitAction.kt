package app.assets.launch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AssetsProjectInitAction {
    suspend fun run() {
        // Suspends the caller until loadProject returns, running it on the IO dispatcher.
        withContext(Dispatchers.IO) {
            AssetsProject.loadProject()
        }
    }
}
