/*
 * Keeps the pending download queue as one JSON array of lectures under the _downloadQueue key.
 * Each operation reads the whole array, changes it in memory and writes it back whole through
 * DatabaseService.update. Adding a download also registers the lecture with its course.
 */
package com.evrato.mobile.data.service

import com.getcapacitor.Logger
import com.google.gson.Gson
import com.evrato.mobile.data.type.OCBLecture

object OCBDownloadService {
    const val dbDownloadQueueName = "_downloadQueue"

    @Throws
    fun addDownload(lecture: OCBLecture): MutableList<OCBLecture> {
        try {
            val downloads = getDownloads().toMutableList()
            // Appends without checking for an entry that already has the same id.
            downloads.add(lecture)

            // The course is saved before the queue, so its lectureIds gain lecture.id even if the
            // queue write fails afterwards.
            OCBCourseService.addLectureToCourse(lecture)

            DatabaseService.update(dbDownloadQueueName, downloads)

            return downloads
        } catch (e: Error) {
            Logger.error("[OCBDownload] addDownload: ${e.message}")
            throw e
        }
    }

    @Throws
    fun getDownloads(): List<OCBLecture> {
        try {
            return DatabaseService.get(dbDownloadQueueName)?.value?.let {
                val downloads = Gson().fromJson(it, Array<OCBLecture>::class.java)

                downloads.toMutableList()
            } ?: return emptyList()
        } catch (e: Error) {
            Logger.error("[OCBDownload] getDownloads: ${e.message}")
            throw e
        }
    }

    @Throws
    fun updateDownloads(lecture: OCBLecture): List<OCBLecture> {
        val downloads = getDownloads().toMutableList()

        val index = downloads.indexOfFirst { it.id == lecture.id }

        if (index == -1) {
            // Found no pending download with lecture.id
            return emptyList()
        }

        // Replaces the matched entry in place and keeps queue order; nothing is written when no
        // entry matched.
        downloads[index] = lecture

        DatabaseService.update(dbDownloadQueueName, downloads)

        return downloads
    }

    @Throws
    fun removeDownload(lectureId: Int): List<OCBLecture> {
        var downloads =
            getDownloads()
                .filter { it.id != lectureId }

        if (downloads.size <= 0) downloads = emptyList()

        // The queue is written back even when no entry had lectureId.
        DatabaseService.update(dbDownloadQueueName, downloads)


        return downloads
    }
}
