/*
 * Keeps course records, stored as JSON under course:<uuid>, in step with lectures and the download
 * queue. Adding or removing a lecture rewrites the course's lectureIds. Each rewrite also folds in
 * the ids of queued downloads for the same course, then saves the record through updateCourse.
 */
package com.evrato.mobile.data.service

import com.getcapacitor.Logger
import com.evrato.mobile.data.type.OCBCourse
import com.evrato.mobile.data.type.OCBLecture

object OCBCourseService {
    fun getCourse(courseUuid: String): OCBCourse? {
        val data = DatabaseService.get("course:$courseUuid")
        if (data === null) return null

        // Throws if the stored row has a null value.
        return OCBCourse.fromJSONString(data.value!!)
    }

    @Throws
    fun updateCourse(course: OCBCourse): OCBCourse {
        if (getCourse(course.uuid) === null) throw Exception("[OCBCourseService] updateCourse: couldn't find course")

        DatabaseService.update("course:${course.uuid}", course)

        return course
    }

    @Throws
    fun addLectureToCourse(lecture: OCBLecture): OCBCourse {
        try {
            val pendingDownloadIds =
                OCBDownloadService
                    .getDownloads()
                    .filter { it.courseUuid == lecture.courseUuid }
                    .map { it.id }

            val course =
                getCourse(lecture.courseUuid)
                    ?: throw Exception("[OCBCourseService] addLectureToCourse: couldn't find course")

            // union drops duplicates and keeps first-seen order: lectureIds [1, 2], queued ids [3,
            // 2] and lecture 4 give [1, 2, 3, 4].
            course.lectureIds =
                course.lectureIds
                    .union(pendingDownloadIds)
                    .union(setOf(lecture.id))
                    .toList()

            updateCourse(course)

            return course
        } catch (e: Exception) {
            Logger.error(e.message)
            throw e
        }
    }

    @Throws
    fun removeLectureFromCourse(lecture: OCBLecture) {
        try {
            val pendingDownloadIds =
                OCBDownloadService
                    .getDownloads()
                    .filter { it.courseUuid == lecture.courseUuid }
                    .map { it.id }

            // When the course is missing, removal ends silently, whereas adding throws.
            val course = getCourse(lecture.courseUuid)
                ?: return

            // Queued ids are merged before filtering, so lectureIds [1, 2], queue [3] and removing
            // lecture 2 give [1, 3].
            course.lectureIds =
                course.lectureIds
                    .union(pendingDownloadIds)
                    .filter { it != lecture.id }

            updateCourse(course)
        } catch (e: Exception) {
            Logger.error(e.message)
            throw e
        }
    }
}
