/*
 * Runs an immediate update check through Updater, suspending until it returns.
 */
package app.chanl.tv

import app.chanl.tv.update.Updater

suspend fun checkUpdatesNow() {
    Updater.checkNow()
}
