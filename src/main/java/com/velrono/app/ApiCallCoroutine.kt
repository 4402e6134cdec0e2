package com.velrono.app

suspend fun callApi(activity: MainActivity, path: String, body: String): String {
    // Exceptions from runOperation reach the caller unchanged.
    val data = activity.viewModel.runOperation(path, body)
    return data.toString()
}
