package com.braritec.asrkb.store

import kotlinx.serialization.Serializable

// ==================== 数据模型 ====================

/**
 * 转录记录的来源标识
 *
 * 预设来源：
 * - "ime": 输入法
 * - "floating": 悬浮按钮
 * - "external": 外部调用
 * - "video": 视频转文字
 */
@Serializable(with = RecordSourceSerializer::class)
@JvmInline
value class RecordSource private constructor(val value: String) {

    // 直接返回原始来源字符串
    override fun toString(): String = value

    /**
     * The constructor is private, so values come only from these constants or normalize, which
     * keeps the string unchanged; equality compares the string, so normalize("ime") equals
     * IME_SOURCE.
     */
    companion object {
        /** 视频转文字 */
        val VIDEO_SOURCE: RecordSource = RecordSource("video")

        /** 输入法来源（IME） */
        @get:JvmName("getImeSource")
        val IME_SOURCE: RecordSource = RecordSource("ime")

        /** 悬浮按钮来源（Floating） */
        @get:JvmName("getFloatingSource")
        val FLOATING_SOURCE: RecordSource = RecordSource("floating")

        /** 外部调用来源（External） */
        val EXTERNAL_SOURCE: RecordSource = RecordSource("external")

        /**
         * 由 source 字符串创建来源标识（不做任何处理）
         */
        fun normalize(value: String): RecordSource = RecordSource(value)

        /** The source a record has when none is given: the keyboard. */
        fun defaultSource(): String = IME_SOURCE.value
    }
}
