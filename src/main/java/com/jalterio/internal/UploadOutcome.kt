package com.jalterio.internal

/**
 * What an upload's answer means for the uploaded rows: delete them, keep them for a retry, or
 * drop them as permanently rejected.
 */
enum class UploadOutcome { SUCCESS, RETRY, DROP }
