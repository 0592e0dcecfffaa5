/*
 * Holds one CompanionUpdater for the application and calls its shutdown when the ViewModel is
 * cleared.
 */
package xyz.daldatro.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class CompanionUpdaterViewModel(
  application: Application,
) : AndroidViewModel(application) {
  internal val updater = CompanionUpdater(application)

  override fun onCleared() {
    updater.shutdown()
    super.onCleared()
  }
}
