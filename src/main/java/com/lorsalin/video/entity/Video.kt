/*
 * A quiz item whose answer state lives only in selectedAnswer, which is set through selectAnswer
 * and read back as isRight.
 */
package com.lorsalin.video.entity

/**
 * A quiz video: the clip, its question and two answers.
 */
class Video(
    var id: Long = 0,
    var playUrl: String? = null,
    var question: String? = null,
    var answers: List<String> = emptyList(),
    var rightAnswer: String? = null,
) {
    /**
     * The backing field is transient, so serializers that honor that flag leave the chosen answer
     * out.
     */
    @Transient
    var selectedAnswer: String? = null
        private set

    /**
     * Null until answered.
     */
    val isRight: Boolean?
        get() = selectedAnswer?.let { it == rightAnswer }

    fun selectAnswer(answer: String) {
        selectedAnswer = answer
    }
}
