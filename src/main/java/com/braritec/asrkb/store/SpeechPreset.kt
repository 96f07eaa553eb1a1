package com.braritec.asrkb.store

import kotlinx.serialization.Serializable

/**
 * 语音预设数据模型
 *
 * 用于存储用户自定义的语音预设配置
 * 每个预设包含ID、显示名称和实际内容
 */
@Serializable
data class SpeechPreset(
    val id: String,
    val name: String,
    val content: String
)
