/*
 * Runs a view-model operation for the activity and returns its result as text.
 */
package com.velrono.app

suspend fun callApi(activity: MainActivity, op: String, options: String): String {
    val data = activity.viewModel.runOperation(op, options)
    return data.toString()
}
